/*
 * Names the page templates of a list's member area. Each constant carries its resource key,
 * whether it is an outer page template, the subscribe mode it applies to, and its content
 * placeholder, if any. createFromOld maps constants of the older enum with the same names onto
 * these.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lui.hosted.model.ContentPlaceholder;

public enum TemplateKey
{
	//
	// Constants
	//

	LIST_SUBSCRIBE_TEMPLATE(
		"subscribeTemplate",
		false,
		TwoStepMode.SINGLE_ONLY,
		ContentPlaceholder.SUBSCRIBE
	),
	LIST_SUBSCRIBE_STEP1_TEMPLATE(
		"subscribeStep1Template",
		false,
		TwoStepMode.TWO_STEP_ONLY,
		ContentPlaceholder.SUBSCRIBE
	),
	LIST_SUBSCRIBE_STEP2_TEMPLATE(
		"subscribeStep2Template",
		false,
		TwoStepMode.TWO_STEP_ONLY,
		ContentPlaceholder.SUBSCRIBE_STEP2
	),
	EDIT_LIST_PROFILE_TEMPLATE(
		"editListProfileTemplate",
		false,
		TwoStepMode.BOTH,
		ContentPlaceholder.PROFILE_FIELDS
	),
	UNSUBSCRIBE_LIST_TEMPLATE(
		"unsubscribeListTemplate",
		false,
		TwoStepMode.BOTH,
		ContentPlaceholder.UNSUBSCRIBE_LIST
	),
	CONTAINER_TEMPLATE(
		"defaultHeaderFooter",
		true,
		TwoStepMode.BOTH,
		null
	),
	
	@Deprecated
	SINGLE_LIST_CONTAINER_TEMPLATE(
		"singleListDefaultHeaderFooter",
		true,
		TwoStepMode.BOTH,
		null
	),
	@Deprecated
	LINKED_LIST_SUBSCRIBE_TEMPLATE(
		"subscribeLinkedListTemplate",
		false,
		TwoStepMode.BOTH,
		null
	);

	/**
	 * The subscribe flow a template belongs to. For example, LIST_SUBSCRIBE_STEP1_TEMPLATE is
	 * TWO_STEP_ONLY, while EDIT_LIST_PROFILE_TEMPLATE is BOTH.
	 */
	public static enum TwoStepMode
	{
		BOTH,
		SINGLE_ONLY,
		TWO_STEP_ONLY
	}

	public final String mResourceKeyName;
	/**
	 * True only for CONTAINER_TEMPLATE and SINGLE_LIST_CONTAINER_TEMPLATE, the two header/footer
	 * keys. Both also have a null placeholder.
	 */
	public final boolean mOuterPageTemplate;
	public final TwoStepMode mTwoStepMode;
	/**
	 * Null for the container templates and for LINKED_LIST_SUBSCRIBE_TEMPLATE.
	 */
	public final ContentPlaceholder mV2ContentPlaceholder;

	private TemplateKey
	(
		final String pResourceKeyName,
		final boolean pOuterPageTemplate,
		final TwoStepMode pTwoStepMode,
		final ContentPlaceholder pV2ContentPlaceholder
	)
	{
		this.mResourceKeyName = pResourceKeyName;
		this.mOuterPageTemplate = pOuterPageTemplate;
		this.mTwoStepMode = pTwoStepMode;
		this.mV2ContentPlaceholder = pV2ContentPlaceholder;
	}

	/**
	 * Migration handler converting an old template key.
	 * @param pOldKey Old key to be converted.
	 * @return New equivalent template key.
	 */
	public static TemplateKey createFromOld(final com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.TemplateKey pOldKey)
	{
		// Each case returns the constant of the same name. SINGLE_LIST_CONTAINER_TEMPLATE is never
		// produced here.
		switch(pOldKey)
		{
			case LIST_SUBSCRIBE_TEMPLATE:             return LIST_SUBSCRIBE_TEMPLATE;
			case LIST_SUBSCRIBE_STEP1_TEMPLATE:       return LIST_SUBSCRIBE_STEP1_TEMPLATE;
			case LIST_SUBSCRIBE_STEP2_TEMPLATE:       return LIST_SUBSCRIBE_STEP2_TEMPLATE;
			case LINKED_LIST_SUBSCRIBE_TEMPLATE:      return LINKED_LIST_SUBSCRIBE_TEMPLATE;
			case UNSUBSCRIBE_LIST_TEMPLATE:           return UNSUBSCRIBE_LIST_TEMPLATE;
			case EDIT_LIST_PROFILE_TEMPLATE:          return EDIT_LIST_PROFILE_TEMPLATE;
			case CONTAINER_TEMPLATE:                  return CONTAINER_TEMPLATE;
			// Any old constant without a case above, including null (which fails earlier in the
			// switch), stops the migration rather than mapping to a default.
			default:                                  throw new Error();
		}
	}
}
