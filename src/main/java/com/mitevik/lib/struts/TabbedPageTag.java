/*
 * Renders an HTML table whose first row holds up to seven tabs and whose second row holds the tag
 * body in a padded box. Attribute setters fill per-tab arrays indexed from zero. doStartTag walks
 * those indices and skips any tab without text, key or image. For each remaining tab it writes an
 * anchor with a label from static text or a resource key, plus an optional image or SVG icon.
 * doStartTag leaves a table cell open so the body is written inside it, and doEndTag closes that
 * cell, its row and the table.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.RequestUtils;

/**
 * A tag for displaying a row of tabs above a bordered content box.
 *
 * The "key#" attributes may be used to specify labels for the tabs from the current resources.
 *
 * It is also possible to put static text into the tabs with the "text#" attributes.
 *
 * Note that the keys will only be used if the texts are null or empty, in all other cases the text is output.
 *
 * In case the tab requires an image,
 * the "imgKey#" attribute may be used to choose an image from the current resources.
 * The resource value must be the path to the image, relative to the context path.
 * A value starting with "svg:" renders an SVG icon instead.
 */
public class TabbedPageTag extends TagSupport {
  /**
   * Maximum number of tabs.
   */
  public static final int MAX_TAB_COUNT = 7;
  /**
   * Per-tab arrays, each allocated with MAX_TAB_COUNT slots on the first non-empty value and
   * indexed by zero-based tab position; a null array or null slot means that attribute was not
   * given for the tab.
   */
  private String[] mImgKeys;
  private String[] mImgIds;
  private String[] mKeys;
  private String[] mTexts;
  private String[] mPages;
  private String[] mOnclicks;
  /**
   * One-based index of the highlighted tab; the default -1, like 0, matches no loop index, so no
   * tab is rendered as active.
   */
  private int mActive = -1;
  /**
   * Width and padding have defaults; passing null as width drops the width declaration from the
   * table style.
   */
  private String mOuterWidth = "100%";
  private String mOuterId;
  private String mOuterHeight;
  private String mOuterStyle;
  private String mInnerID;
  private String mPadding = "10px";
  private String mTopRightContent;
  /**
   * When true, only the tab row is written and the body is included in the top-right cell instead
   * of a bordered box.
   */
  private boolean mTopOnly;

  /**
   * Resources are read once here because both tab labels and image paths come from them; a missing
   * key makes ResourceBundle.getString throw MissingResourceException, which the catch below does
   * not handle.
   */
  public int doStartTag() throws JspException {
    ResourceBundle myLabels = StrutsUtil.getBundle(pageContext);

    try {
      JspWriter out = pageContext.getOut();
      out.print("<table style='");
      if (mOuterHeight != null) {
        out.print("height:"); out.print(mOuterHeight); out.print(";");
      }
      if (mOuterWidth != null) {
        out.print("width:"); out.print(mOuterWidth); out.print(";");
      }
      if (mOuterStyle != null) {
        out.print(mOuterStyle);
      }
      // Ends the style attribute and opens an id attribute; the quote printed next closes
      // whichever of the two is open.
      if (mOuterId != null) {
        out.print("' id='");
        out.print(mOuterId);
      }
      out.println("'>");
      out.print("<tr style='height:1px;'");
      // With an inner id, the tab row gets that id plus '_tabRow', so 'details' gives
      // 'details_tabRow'.
      if (mInnerID != null) {
        out.print(" id='" + mInnerID + "_tabRow'");
      }
      out.println(">");
      out.println("<td class='tabRow'>");
      // A tab is skipped only when it has no key, text or image; a page or onclick alone does not
      // make it visible.
      for (int c = 0; c < MAX_TAB_COUNT; c ++) {
        if (isTabHidden(c)) {
          continue;
        }

        // mActive is one-based, so setActive(2) matches c == 1, and that tab is written as a
        // tabActive anchor with no href or onclick.
        if (c == mActive - 1) {
          // Active tab, rendered without link
          out.print("<a class='tabActive'>");
        } else {
          out.print("<a class='tab'");
          // Add the href and onclick, unless they are empty
          if (mPages != null && mPages[c] != null) {
            // The page path is turned into a URL by Struts RequestUtils.computeURL.
            out.print(" href='"); out.print(RequestUtils.computeURL(pageContext, null, null, mPages [c], null, null, false)); out.print('\'');
          }
          if (mOnclicks != null && mOnclicks[c] != null) {
            // The script goes through Util.encodeHTMLString before being placed in the
            // single-quoted attribute.
            out.print(" onclick='"); out.print(Util.encodeHTMLString(mOnclicks[c])); out.print("'");
          }
          out.print('>');
        }

        // Check if theres static text or a key to display
        boolean textExists = (mTexts != null && mTexts[c] != null) || (mKeys != null && mKeys[c] != null);
        // Do the same for images
        boolean imageExists = mImgKeys != null && mImgKeys[c] != null;

        // Output the tab header text using whichever has been set
        if (textExists) {
          // Wrap any text in a span so that we can use css on it
          out.print("<span>"); out.print(mTexts != null && mTexts[c] != null ? mTexts[c] : myLabels.getString(mKeys[c])); out.print("</span>");
        }

        // A tab may carry both a label and an image; the image follows the label inside the same
        // anchor.
        if (imageExists) {
          HttpServletRequest myRequest = (HttpServletRequest) pageContext.getRequest();
          HttpServletResponse myResponse = (HttpServletResponse) pageContext.getResponse();
          // An 'svg:' value is not looked up in resources: the prefix is cut off, so 'svg:home'
          // passes 'home' to IconTag.writeIconSvgTag together with the optional image id.
          if (mImgKeys[c].startsWith("svg:")) {
            String svgId = mImgIds != null ? mImgIds[c] : null;
            IconTag.writeIconSvgTag(mImgKeys[c].substring(4), "tab", null, "vertical-align:middle", svgId, null, pageContext);
          } else {
            out.print("<img alt=''");
            if (mImgIds != null && mImgIds[c] != null) {
              out.print(" id='"); out.print(mImgIds[c]); out.print('\'');
            }
            // Other image keys name a resource holding a context-relative path; with context
            // '/app' and value '/img/tab.png' the src is '/app/img/tab.png', passed through
            // HttpServletResponse.encodeURL.
            out.print(" src='"); out.print(myResponse.encodeURL(myRequest.getContextPath() + myLabels.getString(mImgKeys[c]))); out.print("'>");
          }
        }

        out.print("</a>");
      }
      // The top-right cell opens when topOnly is set or top-right content exists; with topOnly it
      // stays open for the body and for doEndTag to close.
      if (mTopOnly || mTopRightContent != null) {
        out.println("</td>");
        out.println("<td class='tabTopRight'>");
        if (mTopRightContent != null) {
          out.println(mTopRightContent);
        }
      }
      // Without topOnly the tab row is closed and the body cell opened; it spans two columns only
      // when a top-right cell exists, keeping both rows at the same cell count.
      if (!mTopOnly) {
        out.println("</td>");
        out.println("</tr>");
        out.println("<tr>");
        out.print("<td class='tabBox' style='vertical-align:top; padding:"); out.print(mPadding);
        if (mInnerID != null) {
          out.print("' id='"); out.print(mInnerID);
        }
        out.print("'");
        if (mTopRightContent != null) {
          out.print(" colspan='2'");
        }
        out.print(">");
      }
      out.flush();
    } catch (IOException|InternalServerException e) {
      throw new JspException("IOException in TabbedRowTag Start: " + e);
    }
    // The body is written straight into whichever cell was left open.
    return EVAL_BODY_INCLUDE;
  }

  /**
   * Tells whether the tab has no key, text or image specified, and so should not be rendered.
   */
  private boolean isTabHidden(int idx) {
    return (mKeys == null || mKeys[idx] == null) &&
            (mTexts == null || mTexts[idx] == null) &&
            (mImgKeys == null || mImgKeys[idx] == null)
    ;
  }

  /**
   * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
   */
  public int doEndTag() throws JspException {
    // Closes the cell left open by doStartTag, either the body box or the top-right cell, then the
    // row and the table.
    try {
      JspWriter out = pageContext.getOut();
      out.println("</td>");
      out.println("</tr>");
      out.println("</table>");
    } catch (IOException e) {
      throw new JspException("IOException in TabbedRowTag End: " + e);
    }
    return EVAL_PAGE;
  }

  /**
   * @param active one-based index of the active tab
   */
  public void setActive(int active) {
    // Stored without a range check; a value above MAX_TAB_COUNT matches no tab.
    mActive = active;
  }

  public void setOuterTableID(String outerTableID) {
    mOuterId = outerTableID;
  }

  public void setOuterWidth(String outerWidth) {
    mOuterWidth = outerWidth;
  }

  public void setOuterHeight(String outerHeight) {
    mOuterHeight = outerHeight;
  }

  public void setOuterStyle(String outerStyle) { mOuterStyle = outerStyle; }

  /**
   * Null or empty keys are ignored, so they neither allocate the array nor clear a slot set
   * earlier.
   */
  private void setKey(int index, String key) {
    if (key != null && !key.isEmpty()) {
      if (mKeys == null) {
        mKeys = new String[MAX_TAB_COUNT];
      }
      mKeys[index] = key;
    }
  }

  /**
   * The numbered setters map one-based attribute names to zero-based slots, so key1 fills index 0.
   */
  public void setKey1(String key1) {
    setKey(0, key1);
  }

  public void setKey2(String key2) {
    setKey(1, key2);
  }

  public void setKey3(String key3) {
    setKey(2, key3);
  }

  public void setKey4(String key4) {
    setKey(3, key4);
  }

  public void setKey5(String key5) {
    setKey(4, key5);
  }

  public void setKey6(String key6) {
    setKey(5, key6);
  }

  public void setKey7(String key7) {
    setKey(6, key7);
  }

  /**
   * Static text wins over a key for the same tab, since rendering reads the key only when the text
   * slot is null.
   */
  private void setText(int index, String text) {
    if (text != null && !text.isEmpty()) {
      if (mTexts == null) {
        mTexts = new String[MAX_TAB_COUNT];
      }
      mTexts[index] = text;
    }
  }

  public void setText1(String text1) {
    setText(0, text1);
  }

  public void setText2(String text2) {
    setText(1, text2);
  }

  public void setText3(String text3) {
    setText(2, text3);
  }

  public void setText4(String text4) {
    setText(3, text4);
  }

  public void setText5(String text5) {
    setText(4, text5);
  }

  public void setText6(String text6) {
    setText(5, text6);
  }

  public void setText7(String text7) {
    setText(6, text7);
  }

  /**
   * A page only adds an href to a tab that is shown through a key, text or image.
   */
  private void setPage(int index, String page) {
    if (page != null && !page.isEmpty()) {
      if (mPages == null) {
        mPages = new String[MAX_TAB_COUNT];
      }
      mPages[index] = page;
    }
  }

  public void setPage1(String page1) {
    setPage(0, page1);
  }

  public void setPage2(String page2) {
    setPage(1, page2);
  }

  public void setPage3(String page3) {
    setPage(2, page3);
  }

  public void setPage4(String page4) {
    setPage(3, page4);
  }

  public void setPage5(String page5) {
    setPage(4, page5);
  }

  public void setPage6(String page6) {
    setPage(5, page6);
  }

  public void setPage7(String page7) {
    setPage(6, page7);
  }

  private void setOnclick(int index, String onclick) {
    if (onclick != null && !onclick.isEmpty()) {
      if (mOnclicks == null) {
        mOnclicks = new String[MAX_TAB_COUNT];
      }
      mOnclicks[index] = onclick;
    }
  }

  public void setOnclick1(String onclick1) {
    setOnclick(0, onclick1);
  }

  public void setOnclick2(String onclick2) {
    setOnclick(1, onclick2);
  }

  public void setOnclick3(String onclick3) {
    setOnclick(2, onclick3);
  }

  public void setOnclick4(String onclick4) {
    setOnclick(3, onclick4);
  }

  public void setOnclick5(String onclick5) {
    setOnclick(4, onclick5);
  }

  public void setOnclick6(String onclick6) {
    setOnclick(5, onclick6);
  }

  public void setOnclick7(String onclick7) {
    setOnclick(6, onclick7);
  }

  /**
   * An image key alone is enough to make a tab visible.
   */
  private void setImgKey(int index, String imgKey) {
    if (imgKey != null && !imgKey.isEmpty()) {
      if (mImgKeys == null) {
        mImgKeys = new String[MAX_TAB_COUNT];
      }
      mImgKeys[index] = imgKey;
    }
  }

  public void setImgKey1(String imgKey1) {
    setImgKey(0, imgKey1);
  }

  public void setImgKey2(String imgKey2) {
    setImgKey(1, imgKey2);
  }

  public void setImgKey3(String imgKey3) {
    setImgKey(2, imgKey3);
  }

  public void setImgKey4(String imgKey4) {
    setImgKey(3, imgKey4);
  }

  public void setImgKey5(String imgKey5) {
    setImgKey(4, imgKey5);
  }

  public void setImgKey6(String imgKey6) {
    setImgKey(5, imgKey6);
  }

  public void setImgKey7(String imgKey7) {
    setImgKey(6, imgKey7);
  }

  /**
   * An image id becomes the id of the img element or is passed to the SVG icon writer.
   */
  private void setImgId(int index, String imgId) {
    if (imgId != null && !imgId.isEmpty()) {
      if (mImgIds == null) {
        mImgIds = new String[MAX_TAB_COUNT];
      }
      mImgIds[index] = imgId;
    }
  }

  public void setImgId1(String imgId1) { setImgId(0, imgId1); }

  public void setImgId2(String imgId2) { setImgId(1, imgId2); }

  public void setImgId3(String imgId3) { setImgId(2, imgId3); }

  public void setImgId4(String imgId4) { setImgId(3, imgId4); }

  public void setImgId5(String imgId5) { setImgId(4, imgId5); }

  public void setImgId6(String imgId6) { setImgId(5, imgId6); }

  public void setImgId7(String imgId7) { setImgId(6, imgId7); }

  public void setTopRightContent(String topRightContent) {
    mTopRightContent = topRightContent;
  }

  public void setInnerID(String id) {
    mInnerID = id;
  }

  /**
   * Boolean.parseBoolean yields true only for 'true' in any letter case; null or other text gives
   * false.
   */
  public void setTopOnly(String str) {
    mTopOnly = Boolean.parseBoolean(str);
  }

  public void setPadding(String padding) {
    mPadding = padding;
  }
}
