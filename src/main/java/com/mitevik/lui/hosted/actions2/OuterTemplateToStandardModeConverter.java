package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Util;

/**
 * Conversion from mode mOuterTemplate (i.e. full HTML source of page or email) to mode StandardLayout.
 *
 */
public class OuterTemplateToStandardModeConverter
  implements CustomizationModeConverter
{
  private String mPrefix; //everything until <BODY>
  private String mConvertedBody;
  private String mSuffix; //</BODY> and after

  public OuterTemplateToStandardModeConverter(String outerTemplate, CustomizationEditBufferHTML.HtmlSource actualContent)
  {
    //use outerTemplate only for extracting prefix and suffix
    String[] outerTemplatePieces = Util.splitAtTagBoundaries(outerTemplate, "body");
    // Pieces 0, 1 and 2 are the text before, inside and after the tag, so the split must return at
    // least three entries.
    mPrefix = outerTemplatePieces[0];
    String outerTemplateSuffix = outerTemplatePieces[2];

    //use actualContent only for extracting fragment
    String actualContentWithoutHtml = Util.splitAtTagBoundaries(actualContent.getBody(), "html")[1];
    // The body is unwrapped twice, first from html and then from body, so only the body's inner
    // content remains.
    mConvertedBody = Util.splitAtTagBoundaries(actualContentWithoutHtml, "body")[1];

    mSuffix = outerTemplateSuffix;
  }

  @Override
  public String getConvertedBody()
  {
    return mConvertedBody;
  }

  @Override
  public String getPrefix()
  {
    return mPrefix;
  }

  @Override
  public String getSuffix()
  {
    return mSuffix;
  }

  @Override
  public boolean isExpertModeAfterConversion()
  {
    return false;
  }
}
