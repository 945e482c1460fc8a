/*
 * JSP tag that declares a cancel button placeholder. Setters take the style class, the
 * preview-disabled flag and an optional condition key, and createPlaceholder picks a
 * condition-aware or plain placeholder from them. The preview-disabled flag takes effect only when
 * the current request is a customization preview.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import javax.servlet.jsp.JspException;

public class CancelButtonPlaceholderTag extends PlaceholderBaseTag {

	protected String mButtonStyleClass;
	protected boolean mDisabledInPreview;
	/**
	 * When set, a ConditionAwareCancelButtonPlaceholder is built with this key; null gives a plain
	 * CancelButtonPlaceholder.
	 */
	private String mConditionPageContextKey;
	protected boolean mForCustomizationPreview;

	public CancelButtonPlaceholderTag() {
		// The fixed name ties the tag to the placeholder name the base class declares.
		setName(CancelButtonPlaceholderBase.NAME);
	}

	@Override
	public int doStartTag() throws JspException {
		// Recomputed on every start tag, so a reused tag instance reflects the current request.
		mForCustomizationPreview = CustomizationActionBase.isRequestForCustomizationPreview(pageContext.getRequest());
		return super.doStartTag();
	}

	@Override
	public PlaceholderBase createPlaceholder(PlaceholderContainerTag reciever) {
		PlaceholderBase res;
		if (mConditionPageContextKey != null) {
			// Both branches pass the same arguments apart from the condition key. Disabled in
			// preview needs both the attribute and a preview request, so true on an ordinary page
			// request becomes false.
			res = new ConditionAwareCancelButtonPlaceholder(
				mConditionPageContextKey,
				mButtonStyleClass,
				mDisabledInPreview && mForCustomizationPreview,
				mPlaceholderRequired,
				mDescriptionKey,
				mPageTag.isDraftBlockContentResolverNeeded(),
				mPageTag.getBlockTag()
			);
		} else {
			res = new CancelButtonPlaceholder(
				mButtonStyleClass,
				mDisabledInPreview && mForCustomizationPreview,
				mPlaceholderRequired,
				mDescriptionKey,
				mPageTag.isDraftBlockContentResolverNeeded(),
				mPageTag.getBlockTag()
			);
		}
		return res;
	}

	public void setButtonStyleClass(String buttonStyleClass) {
		mButtonStyleClass = buttonStyleClass;
	}

	public boolean isDisabledInPreview() {
		return mDisabledInPreview;
	}

	public void setDisabledInPreview(boolean disabledInPreview) {
		mDisabledInPreview = disabledInPreview;
	}

	public void setConditionPageContextKey(String conditionPageContextKey) {
		mConditionPageContextKey = conditionPageContextKey;
	}

}
