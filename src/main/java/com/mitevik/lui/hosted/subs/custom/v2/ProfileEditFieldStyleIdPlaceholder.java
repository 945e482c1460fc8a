/*
 * Writes a plain identifier, with no markup around it, for the profile-edit field the repeat is
 * currently on, picked by the render phase in the session's RepeatInfo. Fake phases write a canned
 * bundle text, the user-column phase writes USER_COLUMN_ID_PREFIX plus the column name, and each
 * control phase writes its own constant. A phase that matches none of the branches produces no
 * output.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields.RenderPhase;
import com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields.RepeatInfo;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ProfileEditFieldStyleIdPlaceholder extends ProfileEditFieldPlaceholderBase
{
  /**
   * Each id here, with "control" in front, equals the label target that
   * ProfileEditFieldLabelPlaceholder writes for the same phase, e.g. ConcealField and
   * controlConcealField.
   */
  public static final String USER_COLUMN_ID_PREFIX = "ProfileField";
  public static final String SUBSCRIPTION_STATUS_ID = "SubscriptionStatusField";
  public static final String SUBSCRIPTION_TYPE_ID = "SubscriptionTypeField";
  public static final String MAIL_HEADER_STYLE_ID = "MailHeaderStyleField";
  public static final String ACKNOWLEDGE_STYLE_ID = "AcknowledgeStyleField";
  public static final String CONCEAL_ID = "ConcealField";
  public static final String LIST_TOPICS_ID = "ListTopicsField";

  /**
   * Arguments map by position onto the base: escaped false, trim true, and pTrim in the pRepeating
   * slot; pParent is kept in mParent.
   */
  public ProfileEditFieldStyleIdPlaceholder(
    final String pName
  , final String pDefaultStyleAttributes
  , final PlaceholderBase pParent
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

    mParent = pParent;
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

    // Fake phases get one sample id whether the sample field is mandatory or optional.
    if (lRenderPhase.mFake)
    {
      pOut.write(
        HostedUtil
          .getSubscriberPageBundle(pContainer)
          .getString("hosted/customization.msg.fakeCustomizationFieldID")
      );
    }
    else if (lRenderPhase == RenderPhase.USER_COLUMNS)
    {
      //
      // subscriber column
      //

      final UserColumnDefinition lColumn = lRepeatInfo.getUserColumn();
      // A column named Phone yields ProfileFieldPhone, matching the label target
      // controlProfileFieldPhone.
      pOut.write(USER_COLUMN_ID_PREFIX + lColumn.getmName());
    }
    else if (lRenderPhase == RenderPhase.SUBSCRIPTION_STATUS_CONTROL)
    {
      //
      // control
      //

      pOut.write(SUBSCRIPTION_STATUS_ID);
    }
    else if (lRenderPhase == RenderPhase.SUBSCRIPTION_TYPE_CONTROL)
    {
      //
      // control
      //

      pOut.write(SUBSCRIPTION_TYPE_ID);
    }
    else if (lRenderPhase == RenderPhase.MAIL_HEADER_STYLE_CONTROL)
    {
      //
      // control
      //

      pOut.write(MAIL_HEADER_STYLE_ID);
    }
    else if (lRenderPhase == RenderPhase.ACKNOWLEDGE_STYLE_CONTROL)
    {
      //
      // control
      //

      pOut.write(ACKNOWLEDGE_STYLE_ID);
    }
    else if (lRenderPhase == RenderPhase.CONCEAL_CONTROL)
    {
      //
      // control
      //

      pOut.write(CONCEAL_ID);
    }
    else if (lRenderPhase == RenderPhase.LISTSERV_LIST_TOPICS)
    {
      // LISTSERV_LIST_TOPICS is the last phase tested; any phase not listed falls through with
      // nothing written.
      pOut.write(LIST_TOPICS_ID);
    }
  }

}
