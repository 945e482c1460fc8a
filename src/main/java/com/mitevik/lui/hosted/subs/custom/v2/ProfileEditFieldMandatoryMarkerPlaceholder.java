/*
 * Writes the parent's mandatory-field marker when the current profile-edit field is mandatory, and
 * writes nothing otherwise. The render phase in the session's RepeatInfo decides: fake phases copy
 * their mFakeMandatory flag, the user-column phase checks the column definition, and every other
 * phase counts as optional. The parent given to the constructor has to be a
 * RepeatPlaceholderProfileFields, because writeContent casts it to fetch the marker.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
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

public class ProfileEditFieldMandatoryMarkerPlaceholder extends ProfileEditFieldPlaceholderBase
{
  /**
   * Arguments map by position as in the other field placeholders, with pTrim going to the base's
   * pRepeating slot and pParent kept in mParent.
   */
  public ProfileEditFieldMandatoryMarkerPlaceholder(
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

    final boolean lMandatory;

    if (lRenderPhase.mFake)
    {
      lMandatory = lRenderPhase.mFakeMandatory;
    }
    else if (lRenderPhase == RenderPhase.USER_COLUMNS)
    {
      //
      // mandatory only for required columns that aren't boolean or tracking permission
      //

      final UserColumnDefinition lColumn = lRepeatInfo.getUserColumn();

      // For example a REQUIRED text column gets the marker, while a REQUIRED BOOLEAN or
      // TRACKING_PERMISSION column, or a column with any other input type, does not.
      lMandatory =
           lColumn.getmInputType() == UserColumnInputType.REQUIRED
        && lColumn.getmType() != UserColumnDataType.BOOLEAN
        && lColumn.getmType() != UserColumnDataType.TRACKING_PERMISSION;
    }
    else
    {
      //
      // always optional
      //

      lMandatory = false;
    }

    if (lMandatory)
    {
      // The cast throws ClassCastException if mParent is not a RepeatPlaceholderProfileFields.
      pOut.write(((RepeatPlaceholderProfileFields)mParent).getMandatoryFieldMarker());
    }
  }
}
