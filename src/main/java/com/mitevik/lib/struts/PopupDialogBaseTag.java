package com.mitevik.lib.struts;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.RequestUtils;

/**
 * Base class for popup dialog tags
 */
public abstract class PopupDialogBaseTag
    extends EnableAwareTag
{
    protected String mDialogStyle; // style of dialog DIV
    protected boolean mAutoOpen; // whether to automatically open the popup (via JS after HTML content)
    protected String mOnOpenDialog; // Javascript to execute when the popup is opened
    protected String mOnCloseDialog; // Javascript to execute when the popup is closed

    /**
     * When set, this replaces the generated menu number as the element id suffix.
     */
    private String mPopupDialogId;

    /**
     * Element id suffix shared by the popup div, the hover link and the handler registrations.
     */
    protected String mDivIdSuffix;

    /**
     * Write the first part of the start tag
     *
     * @param out the writer to write to
     * @return the enclosing popup container
     * @throws IOException on write errors
     * @throws JspException if both or neither of key and text are given for a layer
     */
    protected PopupContainerTag writeStartTagIntro(final JspWriter out)
            throws IOException, JspException
    {
        // When a layer is requested, exactly one of key and text must be given. Zero or two both
        // fail.
        if (mLayerID != null)
        {
            int count = 0;

            if (mKey != null)
                count++;
            if (mText != null)
                count++;

            if (count != 1)
                throw new JspException("Specify either a key or the text for the link and the layer text.");
        }

        // This requires an enclosing PopupContainerTag or proxy. A number is consumed only when no
        // explicit dialog id is set.
        final PopupContainerTag popupContainerParent = getPopupContainerParent();

        if (mPopupDialogId != null)
            mDivIdSuffix = mPopupDialogId;
        else
            mDivIdSuffix = String.valueOf(popupContainerParent.getNextMenuNumber());

        // check to see if there is an overriding disabled style
        final String dc = mDisabledClass != null ? mDisabledClass : "disabledLink";

        // A relative wrapper stacks an absolutely placed hover link over a disabled-styled span
        // with the same text. The link layer is visible only when enabled. Hovering marks the
        // dialog as modal.
        if (mLayerID != null)
        {
            out.println("<div style=\"position:relative; display:inline-block\">");
            out.println("<div id=\"" + mLayerID + "\" style=\"position:absolute; visibility:" + (mEnabled ? "visible" : "hidden") + "; top:0; left:0\">");
            out.print("	<a href=\"\" onclick=\"return false\" onmouseover=\"popupOverActionLink='" + mDivIdSuffix + "'; popupIsModal=true\" onmouseout=\"popupOverActionLink= -1\">");
            out.print(mKey != null ? RequestUtils.message(pageContext, null, null, mKey) : Util.encodeHTMLString(mText));
            out.println("</a>");
            out.println("</div>");
            out.print("	<span class=\"" + dc + "\">");
            if (mKey != null)
                out.print(RequestUtils.message(pageContext, null, null, mKey));
            else
                out.print(Util.encodeHTMLString(mText));
            out.println("</span>");
            out.println("</div>");
        }

        // the outer popup container
        out.println("<div id='" + PopupContainerTag.POPUP_MENU_NAME + mDivIdSuffix + "' style='position:absolute; visibility:hidden; z-index:32001; left:0; top:0;'><div>");

        // Both divs opened here are closed by writeEndTagOutro. No whitespace separates them, so
        // the inner div is the firstChild that doPopupOpen styles for modals.
        return popupContainerParent;
    }

    /**
     * Get the closest popup container parent for this tag
     */
    @NotNull
    protected PopupContainerTag getPopupContainerParent()
    {
        Tag parent;

        // The tag must be nested inside a PopupContainerTag or a subclass. The loop stops only
        // when it finds one.
        for (parent = getParent(); !(parent instanceof PopupContainerTag); parent = parent.getParent())
        {
        }

        return (PopupContainerTag)parent;
    }

    /**
     * Write the outro for the end tag
     *
     * @param out the writer to write to
     */
    protected void writeEndTagOutro(final JspWriter out)
            throws IOException
    {
        // This closes the two divs opened by writeStartTagIntro.
        out.println("</div></div>");

        out.println("<script>");

        // The popup div is moved to the end of body. It is removed first, so the lookup that
        // follows finds only an older element with the same id, which is then dropped. Afterwards
        // doPopupOpen's getElementById resolves to this one.
        out.println("var elem = document.getElementById('" + PopupContainerTag.POPUP_MENU_NAME + mDivIdSuffix + "');");
        out.println("elem.parentNode.removeChild(elem);");
        out.println("var duplicate = document.getElementById('" + PopupContainerTag.POPUP_MENU_NAME + mDivIdSuffix + "');");
        out.println("if (duplicate != null)");
        out.println("	duplicate.parentNode.removeChild(duplicate);");
        out.println("document.body.appendChild(elem);");

        // This only defines doAutoOpenPopup and sets isAutoOpenPopup; this tag does not call the
        // function. It opens the popup as a modal, so missing coordinates are never used for
        // positioning.
        if (mAutoOpen)
        {
            out.println("function doAutoOpenPopup()");
            out.println("{");
            out.println("popupOverActionLink='" + mDivIdSuffix + "';");
            out.println("popupIsModal = true;");
            out.println("doPopupOpen();");
            out.println("}");
            out.println("isAutoOpenPopup = true;");
        }

        if (mOnOpenDialog != null)
        {
            // Open handlers are keyed by id, so a later dialog with the same id replaces the
            // earlier handler.
            out.println("if (popupOpenHandlers == null)");
            out.println("	popupOpenHandlers = {};");
            out.println("popupOpenHandlers['" + mDivIdSuffix + "'] = {");
            out.println("callback: function(popupMenuId) {" + mOnOpenDialog + "},");
            out.println("popupMenuId: '" + mDivIdSuffix + "'");
            out.println("};");
        }

        if (mOnCloseDialog != null)
        {
            // Close handlers are appended, never replaced. A repeated id therefore adds another
            // entry, and all entries run on every close.
            out.println("if (popupCloseHandlers == null)");
            out.println("	popupCloseHandlers = [];");
            out.println("popupCloseHandlers.push({");
            out.println("callback: function(popupMenuId) {" + mOnCloseDialog + "},");
            out.println("popupMenuId: '" + mDivIdSuffix + "'");
            out.println("});");
        }

        out.println("</script>");
    }

    /**
     * Set the dialog style to use
     * 
     * @param dialogStyle the dialog style to use
     */
    public void setDialogStyle(final String dialogStyle)
    {
        mDialogStyle = dialogStyle;
    }

    /**
     * Set whether to auto open
     *
     * @param autoOpen whether to automatically open the popup (after the HTML content has loaded)
     */
    public void setAutoOpen(final boolean autoOpen)
    {
        mAutoOpen = autoOpen;
    }

    /**
     * Set the script to execute when the dialog is opened
     *
     * @param onOpenDialog the function to execute when the dialog is opened
     */
    public void setOnOpenDialog(final String onOpenDialog)
    {
        mOnOpenDialog = onOpenDialog;
    }

    /**
     * Set the script to execute when the dialog is closed
     *
     * @param onCloseDialog the function to execute when the dialog is closed
     */
    public void setOnCloseDialog(final String onCloseDialog)
    {
        mOnCloseDialog = onCloseDialog;
    }

    /**
     * Instead of having this tag generate an ID based on its parent need to
     * reference the popup dialog id in JS
     *
     * @param popupDialogId the ID to use for the popup
     */
    public void setPopupDialogId(final String popupDialogId)
    {
        // An explicit id does not consume a menu number. A duplicate id on the page removes the
        // earlier popup div when this one is written.
        mPopupDialogId = popupDialogId;
    }
}
