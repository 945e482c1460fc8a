/*
 * Custom tag whose type attribute chooses which repeat placeholder createPlaceholder builds. Each
 * known type string maps to one placeholder class, which receives the tag's name, required flag,
 * description key, and the page tag's draft flag and block tag. setType must be called before
 * createPlaceholder, because a switch on a null String throws NullPointerException.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class RepeatPlaceholderTag extends PlaceholderBaseTag {

	private String mType;

	public RepeatPlaceholderTag() {
		this.mPlaceholderHasClosingCounterpart = true;
	}

	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag pParentTag) {
		switch(this.mType) {
			case "parentCategories":
				return new RepeatPlaceholderParentCategories(this.mName, this.mPlaceholderRequired, this.mDescriptionKey,
						this.mPageTag.isDraftBlockContentResolverNeeded(), this.mPageTag.getBlockTag());
			case "subCategories":
				return new RepeatPlaceholderSubCategories(this.mName, this.mPlaceholderRequired, this.mDescriptionKey,
						this.mPageTag.isDraftBlockContentResolverNeeded(), this.mPageTag.getBlockTag());
			case "lists":
				return new RepeatPlaceholderLists(this.mName, this.mPlaceholderRequired, this.mDescriptionKey,
						this.mPageTag.isDraftBlockContentResolverNeeded(), this.mPageTag.getBlockTag());
			case "listsForUnsubscribe":
				return new RepeatPlaceholderListsForUnsubscribe(this.mName, this.mPlaceholderRequired, this.mDescriptionKey,
						this.mPageTag.isDraftBlockContentResolverNeeded(), this.mPageTag.getBlockTag());
			case "listsForUnsubscribeConfirm":
				return new RepeatPlaceholderListsForUnsubscribeConfirm(this.mName, this.mPlaceholderRequired,
						this.mDescriptionKey, this.mPageTag.isDraftBlockContentResolverNeeded(), this.mPageTag.getBlockTag());
			// profileFields is the one type that also receives the parent tag's placeholder.
			case "profileFields":
				return new RepeatPlaceholderProfileFields(this.mName, this.mPlaceholderRequired, this.mDescriptionKey,
						pParentTag.getPlaceholder(), this.mPageTag.isDraftBlockContentResolverNeeded(), this.mPageTag.getBlockTag());
			default:
				// An unrecognised type yields null rather than an exception.
				return null;
		}
	}

	public void setType(String pType) {
		this.mType = pType;
	}
}
