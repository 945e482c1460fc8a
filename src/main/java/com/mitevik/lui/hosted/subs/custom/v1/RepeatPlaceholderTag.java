/*
 * Tag handler that maps its type attribute to one of six repeat placeholder classes. Each receives
 * the tag's name, required flag and description key, plus the page tag's draft flag and block tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class RepeatPlaceholderTag extends PlaceholderBaseTag
{
	private String mType;

	public RepeatPlaceholderTag()
	{
		// Set for every instance, so this tag always has a closing counterpart.
		mPlaceholderHasClosingCounterpart = true;
	}

	public PlaceholderBase createPlaceholder(PlaceholderContainerTag controlTag)
	{
		// A switch on a null String throws NullPointerException, so setType must be called before
		// this method.
		switch (mType)
		{
			case "parentCategories":
				return new RepeatPlaceholderParentCategories(mName, mPlaceholderRequired, mDescriptionKey,
						mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
			case "subCategories":
				return new RepeatPlaceholderSubCategories(mName, mPlaceholderRequired, mDescriptionKey,
						mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
			case "lists":
				return new RepeatPlaceholderLists(mName, mPlaceholderRequired, mDescriptionKey,
						mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
			case "listsForUnsubscribe":
				return new RepeatPlaceholderListsForUnsubscribe(mName, mPlaceholderRequired, mDescriptionKey,
						mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
			case "listsForUnsubscribeConfirm":
				return new RepeatPlaceholderListsForUnsubscribeConfirm(mName, mPlaceholderRequired, mDescriptionKey,
						mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
			// Only this type also receives the placeholder of the enclosing control tag.
			case "profileFields":
				return new RepeatPlaceholderExternallyEditedProfileFields(mName, mPlaceholderRequired, mDescriptionKey,
						controlTag.getPlaceholder(), mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
		}
		// Any type string not matched above yields no placeholder.
		return null;
	}

	public void setType(String i_Type)
	{
		mType = i_Type;
	}
}
