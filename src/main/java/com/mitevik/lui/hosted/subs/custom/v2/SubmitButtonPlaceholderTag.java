/*
 * JSP tag handler that collects button attributes through its setters and turns them into a
 * submit-button placeholder for the enclosing container. doStartTag records whether the current
 * request is a customization preview, and createPlaceholder passes the disabled-in-preview flag
 * only when both that attribute and the preview request hold. Setting a condition page-context key
 * switches the result from SubmitButtonPlaceholder to ConditionAwareSubmitButtonPlaceholder, which
 * receives the key as an extra argument.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import javax.servlet.jsp.JspException;

public class SubmitButtonPlaceholderTag extends PlaceholderBaseTag
   {
      protected String mButtonName;
      protected String mButtonStyleClass;
      protected String mDisabled; // can be simple true/false or dynamic variable
      protected boolean mDisabledInPreview;
      /**
       * Set from the request in doStartTag and read by createPlaceholder.
       */
      protected boolean mForCustomizationPreview;
      private String mConditionPageContextKey;

      public int doStartTag() throws JspException
      {
        // Evaluated on every start so that a reused tag instance reflects the current request
        // rather than an earlier one.
        mForCustomizationPreview = CustomizationActionBase.isRequestForCustomizationPreview(pageContext.getRequest());
        return super.doStartTag();
      }

      public PlaceholderBase createPlaceholder(final PlaceholderContainerTag container)
      {
        // The preview flag is an AND: disabledInPreview true on a normal request gives false, so
        // the button renders as a working submit; only a null key selects the plain placeholder.
        return mConditionPageContextKey == null ?
            new SubmitButtonPlaceholder(
                  mName, mButtonName, mButtonStyleClass, mDisabled, (mDisabledInPreview && mForCustomizationPreview), mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag()
            )
                : new ConditionAwareSubmitButtonPlaceholder(
                    mName, mConditionPageContextKey, mButtonName, mButtonStyleClass, mDisabled, (mDisabledInPreview && mForCustomizationPreview), mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag()
            );
      }

      public void setButtonName(final String buttonName)
      {
            mButtonName = buttonName;
      }

      public void setButtonStyleClass(final String buttonStyleClass)
      {
            mButtonStyleClass = buttonStyleClass;
      }

      public void setDisabled(final String disabled)
      {
            mDisabled = disabled;
      }

      public boolean isDisabledInPreview()
      {
            return mDisabledInPreview;
      }

      public void setDisabledInPreview(final boolean disabledInPreview)
      {
            mDisabledInPreview = disabledInPreview;
      }

      public void setConditionPageContextKey(String ck)
      {
        mConditionPageContextKey = ck;
      }
   }
