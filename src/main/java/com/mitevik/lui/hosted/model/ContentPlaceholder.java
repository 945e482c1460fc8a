/*
 * Each placeholder stores a name and derives matching double-brace opening and closing tags from
 * it, the closing tag marked with a slash. Text between the tags marks a region of content. Two
 * entries are deprecated.
 */
package com.mitevik.lui.hosted.model;

public enum ContentPlaceholder
{
	SUBSCRIBE("subscribeControls"),
	SUBSCRIBE_LINKED_LIST("subscribeLinkedListControls"),
	UNSUBSCRIBE_LIST("unsubscribeListControls"),
	SUBSCRIBE_STEP2("subscribeStep2Controls"),
	@Deprecated DISABLED_SUBSCRIBE("disabledSubscribeControls"),
	@Deprecated DISABLED_SUBSCRIBE_STEP2("disabledSubscribeStep2Controls"),
	PROFILE_FIELDS("profileFields"),
	EXTERNALLY_EDITED_PROFILE_FIELDS("externallyEditedProfileFields");

	public final String mName;

	public final String mOpeningTag;

	public final String mClosingTag;

	private ContentPlaceholder(String name)
	{
		mName = name;
		mOpeningTag = "{{maestro:"+mName+"}}";
		mClosingTag = "{{/maestro:"+mName+"}}";
	}
}
