/*
 * JSP tag that collects submit-button attributes through its setters, records in doStartTag
 * whether the request is for a customization preview, and builds the placeholder in
 * createPlaceholder. createPlaceholder reads that preview flag, so its result reflects the preview
 * state only once doStartTag has run. A non-null condition page-context key switches the result to
 * ConditionAwareSubmitButtonPlaceholder, which also receives the key.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import javax.servlet.jsp.JspException;

public class SubmitButtonPlaceholderTag
extends PlaceholderBaseTag
{
	protected String mButtonName;
	protected String mButtonStyleClass;
	protected String mDisabled;
	/**
	 * Optional; null selects the plain SubmitButtonPlaceholder in createPlaceholder.
	 */
	private String mConditionPageContextKey;
	protected boolean mDisabledInPreview;
	protected boolean mForCustomizationPreview;
	
	@SuppressWarnings("deprecation")
	@Override
	public int doStartTag()
	throws JspException
	{
		// Stored before delegating to the base tag, so the flag is already set for any placeholder
		// built during or after that call.
		mForCustomizationPreview = CustomizationActionBase.isRequestForCustomizationPreview(pageContext.getRequest());
		return super.doStartTag();
	}

	@SuppressWarnings("deprecation")
	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag pContainer)
	{
		// The preview-disabled value passed on is true only when the attribute asks for it and the
		// request is a preview. For example, disabledInPreview=true on a normal page still yields
		// a working button.
		return mConditionPageContextKey==null?
			new SubmitButtonPlaceholder(
				mName,
				mButtonName,
				mButtonStyleClass,
				mDisabled,
				mDisabledInPreview && mForCustomizationPreview,
				mPlaceholderRequired,
				mDescriptionKey,
                mPageTag.isDraftBlockContentResolverNeeded(),
				mPageTag.getBlockTag()
			)
			:
			new ConditionAwareSubmitButtonPlaceholder(
				mName,
				mConditionPageContextKey,
				mButtonName,
				mButtonStyleClass,
				mDisabled,
				mDisabledInPreview && mForCustomizationPreview,
				mPlaceholderRequired,
				mDescriptionKey,
                mPageTag.isDraftBlockContentResolverNeeded(),
				mPageTag.getBlockTag()
			)
		;
	}
	
	public void setButtonName(String pButtonName) {
		mButtonName = pButtonName;
	}
	
	public void setButtonStyleClass(String pButtonStyleClass) {
		mButtonStyleClass = pButtonStyleClass;
	}

	public void setDisabled(String pDisabled) {
		mDisabled = pDisabled;
	}

	public boolean isDisabledInPreview() {
		return mDisabledInPreview;
	}

	public void setDisabledInPreview(boolean pDisabledInPreview) {
		mDisabledInPreview = pDisabledInPreview;
	}

	public void setConditionPageContextKey(String pPageContextKey) {
		mConditionPageContextKey = pPageContextKey;
	}
}
