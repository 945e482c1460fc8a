/*
 * Writes the HTML label for the profile-edit field that the surrounding repeat is currently on,
 * choosing what to write from the render phase in the session's RepeatInfo. Fake phases write a
 * canned bundle text for a mandatory or an optional field. The user-column phase points the label
 * at "controlProfileField" plus the column name and shows the column's encoded display name. Each
 * control phase uses a fixed target and the encoded label from that control's display details, and
 * the closing tag at the end is shared by all branches.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields.RenderPhase;
import com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields.RepeatInfo;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ProfileEditFieldLabelPlaceholder extends ProfileEditFieldPlaceholderBase
{
  /**
   * Arguments map by position onto the base constructor: escaped is false, trim is the literal
   * true, and the caller's pTrim fills the base's pRepeating slot.
   */
  public ProfileEditFieldLabelPlaceholder(
    final String pName
  , final String pDefaultStyleAttributes
  , final boolean pTrim
  , final BlockTagBase pCustomizedTag
  )
  {
    super(
      pName
    , false /* mEscaped */
    , true /* mTrim */
    , pDefaultStyleAttributes
    , pTrim
    , pCustomizedTag
    );
  }

  @Override
  public void writeContent(
    final JspWriter pOut
  , final PageBlockContentResolverBase pPageContentResolver
  , final ListContainer pContainer
  , final CustomizationId pCustId
  , final PageContext pPageContext
  )
      throws JspException, IOException
  {
    final RepeatInfo lRepeatInfo = this.getRepeatInfo(pPageContext);
    final RenderPhase lRenderPhase = lRepeatInfo.getRenderPhase();

    // Fake phases stand in for a field with no real data; mFakeMandatory picks the mandatory or
    // the optional sample text.
    if (lRenderPhase.mFake)
    {
      if (lRenderPhase.mFakeMandatory)
      {
        pOut.write(
          HostedUtil
            .getSubscriberPageBundle(pContainer)
            .getString("hosted/customization.msg.fakeCustomizationFieldLabelMandatory")
        );
      }
      else
      {
        pOut.write(
          HostedUtil
            .getSubscriberPageBundle(pContainer)
            .getString("hosted/customization.msg.fakeCustomizationFieldLabelOptional")
        );
      }
    }
    else
    {
      final String labelId;
      final String labelForValue;

      if (lRenderPhase == RenderPhase.USER_COLUMNS)
      {
        //
        // subscriber column
        //

        final UserColumnDefinition lColumn = lRepeatInfo.getUserColumn();

        // For a column named Phone the target is controlProfileFieldPhone, which is "control"
        // followed by the id that ProfileEditFieldStyleIdPlaceholder writes for the same column.
        labelId = "controlProfileField" + lColumn.getmName();

        pOut.write(
          "<label for=\"" + labelId + "\">"
          );

        labelForValue = Util.encodeHTMLString(lColumn.getmDisplayName());
        pOut.write(labelForValue);
      }
      else
      {
        //
        // control
        //

        labelId =
          lRenderPhase == RenderPhase.SUBSCRIPTION_STATUS_CONTROL ? "controlSubscriptionStatusField" :
            lRenderPhase == RenderPhase.SUBSCRIPTION_TYPE_CONTROL ? "controlSubscriptionTypeField" :
              lRenderPhase == RenderPhase.MAIL_HEADER_STYLE_CONTROL ? "controlMailHeaderStyleField" :
                lRenderPhase == RenderPhase.ACKNOWLEDGE_STYLE_CONTROL ? "controlAcknowledgeStyleField" :
                  lRenderPhase == RenderPhase.CONCEAL_CONTROL ? "controlConcealField" :
                    lRenderPhase == RenderPhase.LISTSERV_LIST_TOPICS ? "controlListTopicsField"
                      : null;

        // Both chains test the phases in the same order, so each control's target and label come
        // from matching branches, e.g. CONCEAL_CONTROL gives controlConcealField and the mLabel of
        // getConcealControlDisplayDetails().
        labelForValue =
          lRenderPhase == RenderPhase.SUBSCRIPTION_STATUS_CONTROL ? Util.encodeHTMLString(lRepeatInfo.getSubscriptionStatusControlDisplayDetails().mLabel) :
            lRenderPhase == RenderPhase.SUBSCRIPTION_TYPE_CONTROL ? Util.encodeHTMLString(lRepeatInfo.getSubscriptionTypeControlDisplayDetails().mLabel) :
              lRenderPhase == RenderPhase.MAIL_HEADER_STYLE_CONTROL ? Util.encodeHTMLString(lRepeatInfo.getMailHeaderStyleControlDisplayDetails().mLabel) :
                lRenderPhase == RenderPhase.ACKNOWLEDGE_STYLE_CONTROL ? Util.encodeHTMLString(lRepeatInfo.getAcknowledgeStyleControlDisplayDetails().mLabel) :
                  lRenderPhase == RenderPhase.CONCEAL_CONTROL ? Util.encodeHTMLString(lRepeatInfo.getConcealControlDisplayDetails().mLabel) :
                    lRenderPhase == RenderPhase.LISTSERV_LIST_TOPICS ? Util.encodeHTMLString(lRepeatInfo.getTopicsControlDisplayDetails().mLabel)
                      : null;

        pOut.write("<label for=\"" + labelId + "\">");
        pOut.write(labelForValue);
      }
    }

    // Written after every branch, closing the label opened in the user-column and control
    // branches.
    pOut.write("</label>");
  }
}
