/*
 * Placeholder that replaces itself with the subscribe base URL of the list's owner, obtained from
 * SysDropInSubscribeURL. defineReplacement uses only the list container, so attributes, the
 * request, preview mode and the customization id have no effect on the output. The constructor
 * passes false as the second base-class flag and forwards the required flag, description key,
 * draft resolver need and block tag from its caller.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;

import javax.servlet.http.HttpServletRequest;

public class F2FSubscribeURLPlaceholder 
	extends CustomPlaceholderBase 
{

	protected F2FSubscribeURLPlaceholder(
		String name,
		boolean required, 
		String descriptionKey, 
		boolean isDraftBlockContentResolverNeeded, 
		BlockTagBase blockTag
	) 
	{
		super(name, false, required, descriptionKey, isDraftBlockContentResolverNeeded, blockTag);
	}

	@Override
	protected BlockContentBase defineReplacement(
		ParsedAttributesBase attributes,
		PageBlockContentResolverBase blockContentResolver,
		PlaceholderBase placeholder,
		String placeholderComment, 
		boolean required,
		PlaceholderContainerTag containerTag,
		ListContainer list, 
		CustomizationInfoProvider customizationInfoProvider,
		HttpServletRequest request, 
		boolean isRequestForPreview, 
		CustomizationId customizationId
	)
	throws 
		ZXUnableToReplacePlaceholderException, 
		PageBlockContentResolverBase.PlaceholderReplacementException, 
		PageBlockContentResolverBase.InvalidPlaceholderException, 
		InternalServerException, 
		InvalidRecursiveReplacementException, 
		AttributeValidationException, 
		DropInElementCache.DropInReplacementException 
	{

		// list must be non-null, since getmOwner is called on it. The URL string goes into the
		// block content exactly as getSubscribeBaseURL returns it, with the true flag passed
		// through unchanged, and this method applies no encoding.
		BlockContent rv =
			new BlockContent(
				SysDropInSubscribeURL.getSubscribeBaseURL(list.getmOwner(), true)
			)
			;

		return rv;

	}

	

}
