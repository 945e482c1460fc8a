package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.struts.util.RequestUtils;

/**
 * This is a lightweight alternative to the Struts <tt>html:link</tt> tag. This is a simpler tag for generating links
 * that open other pages.
 * <p/>
 * LinkTag extends EnableAwareTag so that disabled link text can be optionally rendered. Use the <tt>layerid</tt>
 * attribute so that a hidden layer is also rendered containing text to show when the link is disabled.
 */
public final class LinkTag extends EnableAwareTag
{

  // optional - value of a global forward defined in struts-config.xml
  private String mForward;
  // optional - URL for the hyperlink (incl leading slash)
  private String mHRef;
  // optional - context-relative path of the resource for the hyperlink (no leading slash)
  private String mPage;
  // link's onclick attribute handler
  private String mOnclick;
  // link's targetid parameter, used for Ajax actions
  private String mTargetID;
  // optional - number of &amp;nbsp; that are used to 'pad' the link, to align with buttons
  // that may appear next to it in the same column.
  private int mSpacepadding;

  /**
   * This method generates the hyperlink tags and values.
   *
   * @exception javax.servlet.jsp.JspException if something goes wrong
   */
  public int doStartTag()
      throws JspException
  {
    // Rejects a tag with none of forward, href and page set, and a tag with all three set.
    if (((mForward == null) && (mHRef == null) && (mPage == null)) //
        || ((mForward != null) && (mHRef != null) && (mPage != null)))
    {
      throw new JspException("Specify exactly one of \"forward\" or \"href\" or \"page\"");
    }

    try
    {
      JspWriter out = pageContext.getOut();

      // layer rendering
      if (mLayerID != null)
      {
        // The outer relative wrapper lets the enabled layer sit over the disabled text written in
        // doEndTag. Visibility starts from mEnabled, and the layer id lets script toggle it.
        out.println("<div style=\"position:relative; display:inline-block\">");
        out.println("<div id=\"" + mLayerID + "\" style=\"position:absolute; visibility:" + (mEnabled ? "visible" : "hidden") + "; top:0; left:0; z-index:1\">");
      }

      // write out spaces to move hyperlink text to the right - good for keeping link in alignment
      // with different looking buttons in adjacent table columns.
      for (int i = 0; i < mSpacepadding; i++)
      {
        // Zero or negative padding writes nothing.
        out.print("&nbsp;");
      }

      // open the hyperlink, use a different href based on whether or not this is an Ajax action
      out.print("<a href=\"");
      if (mTargetID == null)
      {
        out.print(RequestUtils.computeURL(pageContext, mForward, mHRef, mPage, null, null, true));
      }
      else
      {
        // render javascript link to call execute() action that would update results on page
        out.print("javascript:new CustomLinkAjaxAction('");
        // With a target id, the link runs CustomLinkAjaxAction with the URL and the target id
        // instead of navigating.
        out.print(
            RequestUtils.computeURL(pageContext, mForward, mHRef, mPage, null, null, true));
        out.print("','");
        out.print(mTargetID);
        out.print("').triggerAction()");
      }
      out.print('"');

      // An empty onclick counts as absent. The handler is HTML-encoded because it sits inside a
      // double-quoted attribute.
      if (mOnclick != null && !mOnclick.isEmpty())
      {
        out.print(" onclick=\"" + Util.encodeHTMLString(mOnclick) + "\"");
      }
      out.print(">");

      // write out the link's descriptive name; the tag body is used only when neither key nor text is set
      if (mKey != null)
      {
        out
            .print(RequestUtils.message(pageContext, null, null, mKey));
        // The key takes precedence over the text, and either one skips the body.
        return SKIP_BODY;
      }
      else if (mText != null)
      {
        out.print(Util.encodeHTMLString(mText));
        return SKIP_BODY;
      }
      // With neither key nor text, the tag body supplies the link text.
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException ex)
    {
      throw new JspException("IOException in LinkTag Start: " + ex);
    }
  }

  /**
   * This method terminates the hyperlink tags opened by doStartTag(). If rendering of a disabled link is enabled using
   * the layerid attribute, then it will add the text or descriptive name for the disabled link.
   *
   * @exception javax.servlet.jsp.JspException if something goes wrong
   */
  public int doEndTag()
      throws JspException
  {
    try
    {
      JspWriter out = pageContext.getOut();

      // terminate the <a> tag
      out.print("</a>");

      // write out spaces to move hyperlink text to the right
      for (int i = 0; i < mSpacepadding; i++)
      {
        out.print("&nbsp;");
      }
      out.println();

      // Closes the enabled layer, writes the disabled text in normal flow beneath it, then closes
      // the outer wrapper.
      if (mLayerID != null)
      {
        // terminate visible div layer
        out.println("</div>");

        // write out the disabled link tab (use outside div layer)
        String disabledLinkClass = mDisabledClass != null ? mDisabledClass : "disabledLink";

        // write out spaces to move hyperlink text to the right
        for (int i = 0; i < mSpacepadding; i++)
        {
          // Same padding as the link, so the disabled text lines up under it.
          out.print("&nbsp;");
        }

        out.print("<span class=\"" + disabledLinkClass + "\">");
        // The disabled text repeats the key or text but not the tag body.
        if (mKey != null)
        {
          out
              .print(RequestUtils
                  .message(pageContext, null, null, mKey));
        }
        else
        {
          out.print(Util.encodeHTMLString(mText));
        }
        out.print("</span>");

        // write out spaces to move hyperlink text to the right
        for (int i = 0; i < mSpacepadding; i++)
        {
          out.print("&nbsp;");
        }

        out.println();

        // terminate hidden div layer
        out.println("</div>");
      }
    }
    catch (IOException ex)
    {
      throw new JspException("IOException in LinkTag End: " + ex);
    }
    return EVAL_PAGE;
  }

  /**
   * Sets the <tt>forward</tt> attribute of the tag.
   *
   * @param forward value defined in <tt>struts-config.xml</tt>
   */
  public void setForward(String forward)
  {
    mForward = forward;
  }

  /**
   * Sets the <tt>href</tt> attribute of the tag.
   *
   * @param hRef URL for the hyperlink.
   */
  public void setHref(String hRef)
  {
    mHRef = hRef;
  }

  /**
   * Sets the <tt>page</tt> attribute of the tag.
   *
   * @param page context-relative path of the resource.
   */
  public void setPage(String page)
  {
    mPage = page;
  }

  /**
   * Sets the <tt>onclick</tt> attribute of the tag.
   *
   * @param onclick the handler for onclick event
   */
  public void setOnclick(String onclick)
  {
    mOnclick = onclick;
  }

  /**
   * Sets the <tt>spacepadding</tt> attribute of the tag.
   *
   * @param spaces number of spaces to add to the start of the hyperlink text
   */
  public void setSpacepadding(int spaces)
  {
    // Number of &nbsp; written on each side of the link text, and also around the disabled text.
    mSpacepadding = spaces;
  }

  /**
   * Sets the <tt>targetid</tt> parameter, if the action should update the results on an already loaded page.
   * When set, the rendered link will invoke a JS AJAX action
   */
  public void setTargetid(String targetID)
  {
    mTargetID = targetID;
  }
}
