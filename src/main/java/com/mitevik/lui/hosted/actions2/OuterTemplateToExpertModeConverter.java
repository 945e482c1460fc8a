package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.subs.custom.v2.CustomizableStyleSheet;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.v06.ZFontInfo;

/**
 * Conversion from modes mOuterTemplate (i.e. full HTML source of page or email) to Expert Mode (i.e.
 * full HTML source of page body).
 *
 */
public class OuterTemplateToExpertModeConverter
  implements CustomizationModeConverter
{
  private String mConvertedBody;

  /**
   * Make sure all defaultCss and notificationMailDefaultCss placeholders are replaced
   * by concrete CSS code.
   * @param actualContent source code
   * @param pageColors see {@link CustomizableStyleSheet#getCss(PageStyleColors, ZFontInfo)}
   * @param fontInfo see {@link CustomizableStyleSheet#getCss(PageStyleColors, ZFontInfo)}
   */
  public OuterTemplateToExpertModeConverter(@NotNull CustomizationEditBufferHTML.HtmlSource actualContent, @NotNull PageStyleColors pageColors, @NotNull ZFontInfo fontInfo)
  {
    // Upper-casing makes the tag check below case-insensitive, so "<html", "<Html" and "<HTML" all
    // count as a full document.
    String actualUpperCaseContent = actualContent.getBody().toUpperCase();

    // A body without any html, head or body tag is a bare fragment and is wrapped in prefix and
    // suffix; a full document is taken as it stands.
    boolean containsNoHeadHtmlOrBody = !(actualUpperCaseContent.contains("<HTML") || actualUpperCaseContent.contains("<HEAD") || actualUpperCaseContent.contains("<BODY"));

    String resolvedPrefix;
    if (containsNoHeadHtmlOrBody)
    {
      // Only one kind of placeholder is replaced, and defaultCss is checked first; both are filled
      // with the same CSS.
      if (actualContent.getPrefix().contains("{{maestro:defaultCss}}"))
      {
        resolvedPrefix = actualContent.getPrefix().replace("{{maestro:defaultCss}}", CustomizableStyleSheet.getCss(pageColors, fontInfo));
      }
      else if (actualContent.getPrefix().contains("{{maestro:notificationMailDefaultCss}}"))
      {
        resolvedPrefix = actualContent.getPrefix().replace("{{maestro:notificationMailDefaultCss}}", CustomizableStyleSheet.getCss(pageColors, fontInfo));
      }
      else
      {
        resolvedPrefix = actualContent.getPrefix();
      }
    }
    else
    {
      //prefix is unused in this case, leave it untouched
      resolvedPrefix = actualContent.getPrefix();
    }

    if (containsNoHeadHtmlOrBody)
    {
      // The wrapped text is post-processed in place before it becomes the converted body.
      StringBuilder totalText = new StringBuilder(resolvedPrefix + actualContent.getBody() + actualContent.getSuffix());
      LayoutCustomization.postProcessSourceCode(totalText);
      mConvertedBody = totalText.toString();
    }
    else
    {
      mConvertedBody = actualContent.getBody();
    }
  }

  @Override
  public String getConvertedBody()
  {
    return mConvertedBody;
  }

  @Override
  public String getPrefix()
  {
    // Expert mode holds the whole source in the body, so prefix and suffix are always empty.
    return "";
  }

  @Override
  public String getSuffix()
  {
    return "";
  }

  @Override
  public boolean isExpertModeAfterConversion()
  {
    return true;
  }
}
