/*
 * Common base for the profile-edit field placeholders: it forwards its constructor arguments
 * unchanged to RepeatInstancePlaceholderBase and lets subclasses read the RepeatInfo kept in the
 * HTTP session.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields.RepeatInfo;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

import javax.servlet.jsp.PageContext;

public abstract class ProfileEditFieldPlaceholderBase extends RepeatInstancePlaceholderBase
{
  protected ProfileEditFieldPlaceholderBase(
    final String pName
  , final boolean pEscaped
  , final boolean pTrim
  , final String pDefaultStyleAttributes
  , final boolean pRepeating
  , final BlockTagBase pCustomizedTag
  )
  {
    super(
      pName
    , pEscaped
    , pTrim
    , pDefaultStyleAttributes
    , pRepeating
    , pCustomizedTag
    );
  }

  /**
   * Reads the RepeatInfo stored under REPEAT_INFO_SESSION_KEY; the cast assumes that session
   * attribute holds a RepeatInfo.
   */
  protected RepeatInfo getRepeatInfo(final PageContext pPageContext)
  {
    return (RepeatInfo)pPageContext.getSession().getAttribute(RepeatPlaceholderProfileFields.REPEAT_INFO_SESSION_KEY);
  }
}
