package com.mitevik.lib.struts;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * This is a <tt>JSP</tt> tag for rendering an inline popup panel inside an
 * enclosing popup container. It can be styled using CSS.
 */
public final class InlinePopupPanelTag
    extends PopupDialogBaseTag
{
  // optional - CSS class of <tt>DIV</tt> layers used as dialog overlays
  private String mDialogClass;
  // optional - padding for the dialog popup in px 
  private int mDialogPadding = -1;

  /**
   * This method writes the opening markup of the panel and the <tt>DIV</tt>
   * that holds the panel body.
   */
  public int doStartTag()
      throws JspException
  {
    try
    {
      // Get reference to output stream
      JspWriter out = pageContext.getOut();

      // Get the enclosing <tt>PopupContainerTag</tt>
      PopupContainerTag containerTag = writeStartTagIntro(out);

      // Inherit dialog attributes from enclosing <tt>PopupContainerTag</tt>
      // if not set.
      String divStyles = "";
      // An attribute set on this panel wins over the enclosing container's. The attribute is
      // omitted when neither of them sets it.
      if (mDialogClass != null || containerTag.getDialogClass() != null)
      {
        divStyles = " class=\"" + (mDialogClass != null ? mDialogClass : containerTag.getDialogClass()) + "\"";
      }
      // mDialogStyle comes from the base tag and is inherited from the container the same way.
      if (mDialogStyle != null || containerTag.getDialogStyle() != null)
      {
        divStyles += " style=\"" + (mDialogStyle != null ? mDialogStyle : containerTag.getDialogStyle()) + "\"";
      }

      // CSS class style overlays for dialog
      out.println("<div style=\"display:table; padding:" + (mDialogPadding != -1 ? mDialogPadding : containerTag.getDialogPadding()) + "px\" id=\"popupTable" + mDivIdSuffix + "\"" + divStyles + ">");
    }
    catch (IOException ex)
    {
      throw new JspException("IOException in PopupDialogTag Start: " + ex);
    }

    // The body is rendered inside the open table div, which doEndTag closes.
    return EVAL_BODY_INCLUDE;
  }

  /**
   * This method closes the panel body <tt>DIV</tt> and writes the closing markup of the panel.
   */
  public int doEndTag()
      throws JspException
  {
    try
    {
      // Get reference to output stream
      JspWriter out = pageContext.getOut();

      // Must come before writeEndTagOutro so the panel div nests inside the outro markup.
      out.println("</div>");
      writeEndTagOutro(out);
    }
    catch (IOException ex)
    {
      throw new JspException("IOException in PopupDialogTag End: " + ex);
    }
    return EVAL_PAGE;
  }

  /**
   * sets CSS class of <tt>DIV</tt> layer used as a dialog overlay
   */
  public void setDialogClass(String dialogClass)
  {
    mDialogClass = dialogClass;
  }
  
  /**
   * sets padding (in px) for the table used to layout popup, overriding the setting of the enclosing popup container
   * @param dialogPadding
   */
  public void setDialogPadding(int dialogPadding)
  {
    // -1 means "inherit the container's padding", so a padding of -1 cannot be set explicitly.
    mDialogPadding = dialogPadding;
  }

}
