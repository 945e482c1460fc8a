/*
 * Textarea placeholder for the forward-to-friend user message. Its default text is the preamble
 * string from the list's subscriber page bundle. The constructor fixes the two base-class flags to
 * true and false and forwards everything else.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

import java.util.ResourceBundle;

public class F2FUserMessagePlaceholder
	extends TextareaPlaceholderBase
{

	public F2FUserMessagePlaceholder(
		String name,
		String formToken, 
		String propertyToken,
		boolean required, 
		String emptyValuePlaceholderText, 
		String defaultAttributes,
		String descriptionKey, 
		boolean isDraftBlockContentResolverNeeded,
		BlockTagBase blockTag
	)
	{
		super(
			name,
			true, 
			false, 
			required, 
			descriptionKey, 
			isDraftBlockContentResolverNeeded, 
			blockTag, 
			formToken,
			propertyToken, 
			defaultAttributes, 
			emptyValuePlaceholderText
		);
	}

	@Override
	protected String getDefaultValue(
		ListContainer list, 
		CustomizationId customizationId
	)
	throws InternalServerException 
	{
		
		// The bundle is chosen per list, so the default text follows that list's subscriber page
		// bundle. getString throws MissingResourceException if the key is absent.
		ResourceBundle r = 
			HostedUtil.getSubscriberPageBundle(list);

		String rv =
			r.getString("hosted/subs/forwardToFriend.msg.defaultForwardToFriendPreamble")
			;

		return rv;
	}

}
