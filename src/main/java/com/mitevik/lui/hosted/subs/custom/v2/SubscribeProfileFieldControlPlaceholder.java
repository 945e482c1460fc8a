/*
 * Supplies the value and error mark of one profile field on the subscribe completion form.
 * getColumnValue looks up the form bean named by getFormName in the page context, asks it whether
 * the current repeat column is marked for an input error, fetches the column value, and wraps both
 * in a ZColumnValue.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeCompleteSubscriptionForm;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * This is a type of field in the Subscribe profile
 */
public class SubscribeProfileFieldControlPlaceholder extends ProfileEditFieldControlPlaceholder
{
      protected SubscribeProfileFieldControlPlaceholder(final String pName, final String pDescriptionKey, final boolean pDraftResolverNeeded, final BlockTagBase blockTag)
      {
            super(pName, false, true, pDescriptionKey, pDraftResolverNeeded, blockTag);
      }

      protected ZColumnValue getColumnValue(
            final PageContext ctx,
            final RepeatPlaceholderProfileFields.RepeatInfo ri,
            final UserColumnDefinition colDef
            ) throws JspException
      {
            // Struts finds the bean by name in the page context; the cast requires it to be this
            // form type.
            final OutsideSubscribeCompleteSubscriptionForm csf = (OutsideSubscribeCompleteSubscriptionForm) RequestUtils.lookup(ctx, getFormName(), null);

            final boolean mark = csf.isColumnMarkedForInputError(ri.getUserColumn());
            // The value is fetched by the repeat's current column index, while the error mark uses
            // the column object itself.
            final Object value = csf.getmUserColumnValue(ri.getmCurrentColumnIndex());

            return new ZColumnValue(value, mark);
      }

      /**
       * The lookup above reads whatever bean this returns, so overriding it changes the source
       * form.
       */
      protected String getFormName()
      {
            return "completeSubscriptionForm";
      }
}
