package com.mitevik.lib.struts;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Wrapper tag for popup and submenus
 */
public class PopupContainerTag
    extends TagSupport
{
    /**
     * Class.toString() yields "class " plus the full class name, so the key is stable.
     * PopupContainerTagProxy reads the container back under this same key. Each container start
     * overwrites the previous one for the whole session.
     */
    public static final String SESSION_KEY = PopupContainerTag.class.toString();

    /**
     * These three values match the global variable names that doStartTag writes literally into its
     * script. Change them together.
     */
    public static final String POPUP_OVER_ACTION_LINK_NAME = "popupOverActionLink";
    public static final String POPUP_ALIGNMENT_NAME = "popupAlignment";
    public static final String POPUP_VERTICAL_ALIGNMENT_NAME = "popupVerticalAlignment";
    /**
     * Popup element ids are this prefix plus the menu number or dialog id, for example
     * "popupMenu3". The generated script builds the same ids by string concatenation.
     */
    public static final String POPUP_MENU_NAME = "popupMenu";
    public static final String POPUP_ACTION_LINK_NAME = "popupActionLinkSpan";
    public static final String POPUP_TABLE_NAME = "popupTable";

    /**
     * doStartTag resets this to -1, so the first getNextMenuNumber call returns 0. Before
     * doStartTag the field default of 0 makes the first call return 1.
     */
    private int mCurrentMenuNumber;
    /**
     * Name of a page JavaScript function. It is written into the script as a call, with true when
     * a modal opens and false when closePopup hides a modal.
     */
    private String mVisibilityListener;

    private String mMenuClass;
    private String mMenuStyle;
    private String mMenuItemBackgroundClass;
    private String mMenuItemBackgroundStyle;
    private String mMenuItemForegroundClass;
    private String mMenuItemForegroundStyle;
    private String mMenuSeparatorClass;
    private String mMenuLinkClass;
    private String mMenuLinkFormat;
    private String mMenuHoverFormat;
    private String mMenuActiveFormat;
    private String mMenuVisitedFormat;
    private int mMenuPadding;

    private String mDialogClass;
    private String mDialogStyle;
    private int mDialogPadding;

    /**
     * Handle the start of this tag
     */
    public int doStartTag()
        throws JspException
    {
        // The link class and the link formats are mutually exclusive. This check runs before the
        // session attribute is set, so a rejected tag is never visible to proxies.
        if (mMenuLinkClass != null && (mMenuLinkFormat != null || mMenuActiveFormat != null || mMenuHoverFormat != null || mMenuVisitedFormat != null))
        {
            throw new JspException("Define either 'menuLinkClass' OR any or all of 'menuLinkFormat', 'menuActiveFormat', 'menuHoverFormat' or 'menuVisitedFormat'");
        }

        // put this tag into the session
        pageContext.getSession().setAttribute(SESSION_KEY, this);

        try
        {
            final JspWriter out = pageContext.getOut();

            // The whole script is emitted on every container start. Its globals and functions are
            // page-wide, so a second container on the same page redefines them and resets popup
            // state.
            out.println("<script>");

            // -1 means the pointer is over no action link. Otherwise this holds the menu number or
            // dialog id used as the element id suffix.
            out.println("var popupOverActionLink = -1;");
            out.println("var popupVisible = null;");
            out.println("var popupAlignment = 'left';");
            out.println("var popupVerticalAlignment = 'top';");
            out.println("var popupIsModal = false;");
            out.println("var popupAlignedToMouse = false;");
            // doPopupOpen sets this flag, and doPopupClose skips its work while it is set and then
            // clears it. So exactly one close call after an open is ignored.
            out.println("var popupDoNotClose = false;");
            out.println("var popupLinkSpan = null;");
            out.println("var popupTable = null;");
            // Open handlers form an object keyed by popup id, and only the matching one runs.
            // Close handlers form an array, and every entry runs on any close.
            out.println("var popupOpenHandlers = null;");
            out.println("var popupCloseHandlers = null;");
            out.println("var popupResizeObserver = null;");

            out.println("function doPopupOpen(eventX, eventY)");
            out.println("{");
            // Opening does nothing unless the pointer is over an action link.
            out.println("	if (popupOverActionLink != -1) {");
            out.println("		if (popupVisible != null) {");
            // While a modal is visible, another popup can never replace it.
            out.println("			if (popupIsModal)");
            out.println("				return;");
            out.println("			popupVisible.style.visibility = 'hidden';");
            out.println("			popupVisible.style.opacity = 0;");
            out.println("		}");
            out.println("		popupVisible = document.getElementById('" + POPUP_MENU_NAME + "' + popupOverActionLink);");
            out.println("		popupTable = document.getElementById('" + POPUP_TABLE_NAME + "' + popupOverActionLink);");
            // Modals are not anchored to a link, and doPopupPosition returns early for them. The
            // span lookup is only needed for non-modal popups.
            out.println("		if (!popupIsModal)");
            out.println("			popupLinkSpan = document.getElementById('" + POPUP_ACTION_LINK_NAME + "' + popupOverActionLink);");
            // Position is set before the popup becomes visible, so it never shows at its previous
            // location.
            out.println("		doPopupPosition(eventX, eventY);");
            out.println("		popupVisible.style.visibility = 'visible';");
            out.println("		popupVisible.style.opacity = 1;");
            out.println("		if (popupIsModal) {");
            // A modal covers the full viewport. Its first child, the inner div written by
            // writeStartTagIntro, is centred with 50% offsets and a -50% translate.
            out.println("			popupVisible.style.left = '0';");
            out.println("			popupVisible.style.top = '0';");
            out.println("			popupVisible.style.width = '100%';");
            out.println("			popupVisible.style.height = '100%';");
            out.println("			popupVisible.firstChild.style.position = 'absolute';");
            out.println("			popupVisible.firstChild.style.left = '50%';");
            out.println("			popupVisible.firstChild.style.top = '50%';");
            out.println("			popupVisible.firstChild.style.transform = 'translate(-50%, -50%)';");
            out.println("			popupVisible.firstChild.setAttribute('data-translate-center', 'true');");
            out.println("			if (typeof(ResizeObserver) != 'undefined') {");
            // On every resize the centring is reapplied and the computed offset is read back. An
            // offset that is not an even number is replaced by a rounded pixel value. For example,
            // width 301 gives -150.5, which becomes "-151px". Odd whole offsets are also
            // rewritten, but with the same value.
            out.println("				popupResizeObserver = new ResizeObserver(function() {");
            out.println("					popupVisible.firstChild.style.transform = 'translate(-50%, -50%)';");
            out.println("					let matrix = new DOMMatrix(window.getComputedStyle(popupVisible.firstChild).transform);");
            out.println("					if (matrix.m41 % 2 || matrix.m42 % 2)");
            out.println("						popupVisible.firstChild.style.transform = 'translate(' + matrix.m41.toFixed(0) + 'px,' + matrix.m42.toFixed(0) + 'px)';");
            out.println("				});");
            out.println("				popupResizeObserver.observe(popupVisible.firstChild);");
            out.println("			}");
            // The listener is only notified in the modal branch.
            if (mVisibilityListener != null)
                out.println("			" + mVisibilityListener + "(true);");
            out.println("		}");
            // This flag makes the next doPopupClose a no-op, so a close fired by the same
            // interaction does not hide the popup just opened.
            out.println("		popupDoNotClose = true;");
            out.println("		if (popupOpenHandlers != null && popupOpenHandlers[popupOverActionLink] != null)");
            out.println("			popupOpenHandlers[popupOverActionLink].callback(popupOpenHandlers[popupOverActionLink].popupMenuId);");
            out.println("	}");
            out.println("}");

            out.println("function doPopupClose()");
            out.println("{");
            // Modals are closed only through closePopup, which clears popupIsModal first.
            out.println("	if (popupVisible != null && !popupIsModal && !popupDoNotClose) {");
            out.println("		popupVisible.style.visibility = 'hidden';");
            out.println("		popupVisible.style.opacity = 0;");
            // The closed popup is parked off-screen at left -10000px as well as hidden.
            out.println("		popupVisible.style.top = 0;");
            out.println("		popupVisible.style.left = '-10000px';");
            out.println("		var popupCurrentlyOpen = popupOverActionLink;");
            out.println("		popupOverActionLink = -1;");
            out.println("		popupVisible = null;");
            out.println("		if (popupResizeObserver) {");
            out.println("			popupResizeObserver.disconnect();");
            out.println("			popupResizeObserver = null;");
            out.println("		}");
            // Every registered close handler runs, whichever popup closed. Each handler receives
            // its own popupMenuId.
            out.println("		if (popupCloseHandlers != null) {");
            out.println("			for (var popupCloseHandlerIndex = 0; popupCloseHandlerIndex < popupCloseHandlers.length; popupCloseHandlerIndex++) {");
            out.println("				if (popupCloseHandlers[popupCloseHandlerIndex] != null)");
            out.println("					popupCloseHandlers[popupCloseHandlerIndex].callback(popupCloseHandlers[popupCloseHandlerIndex].popupMenuId);");
            out.println("			}");
            out.println("		}");
            out.println("	}");
            // The flag is cleared even when nothing was closed, so only one close is ever
            // suppressed.
            out.println("	popupDoNotClose = false;");
            out.println("}");

            out.println("function doPopupPosition(eventX, eventY)");
            out.println("{");
            out.println("	if (popupVisible != null && !popupIsModal) {");
            out.println("		if (popupAlignedToMouse) {");
            // A clientWidth or clientHeight of 0 falls back to the offset size.
            out.println("			var windowWidth = document.body.clientWidth == 0 ? document.body.offsetWidth : document.body.clientWidth;");
            out.println("			var windowHeight = document.body.clientHeight == 0 ? document.body.offsetHeight : document.body.clientHeight;");
            // The popup is shifted to stay inside the body, then clamped at 0. For example, with
            // windowHeight 600, a table 200 high and eventY 500, eventY becomes 400.
            out.println("			if (eventY + popupTable.offsetHeight > windowHeight)");
            out.println("				eventY = windowHeight - popupTable.offsetHeight");
            out.println("			if (eventX + popupTable.offsetWidth > windowWidth)");
            out.println("				eventX = windowWidth - popupTable.offsetWidth");
            out.println("			popupVisible.style.top = Math.max(0, eventY) + 'px';");
            out.println("			popupVisible.style.left = Math.max(0, eventX) + 'px';");
            out.println("		}");
            out.println("		else {");
            out.println("			var obj = popupLinkSpan;");
            out.println("			var valueTop = 0;");
            out.println("			var valueLeft = 0;");
            // Offsets are summed from the link span up through its offset parents. The walk stops
            // at the first relative or absolute element, whose own offset is not added. If neither
            // currentStyle nor getComputedStyle exists, no element stops the walk.
            out.println("			while (obj != null) {");
            out.println("				var objPosition;");
            out.println("				if (obj.currentStyle)");
            out.println("				    objPosition = obj.currentStyle['position'];");
            out.println("				else if (window.getComputedStyle)");
            out.println("				    objPosition = window.getComputedStyle(obj, null).position;");
            out.println("				if (objPosition == 'relative' || objPosition == 'absolute')");
            out.println("				    break;");
            out.println("				valueTop += obj.offsetTop;");
            out.println("				valueLeft += obj.offsetLeft;");
            out.println("				obj = obj.offsetParent;");
            out.println("			}");
            // 'top', the default, needs no adjustment. With a span 20 high and a table 100 high,
            // 'bottom' adds -80, 'middle' adds -40 and 'below' adds +20.
            out.println("			if (popupVerticalAlignment == 'bottom')");
            out.println("				valueTop += popupLinkSpan.offsetHeight - popupTable.offsetHeight;");
            out.println("			else if (popupVerticalAlignment == 'middle')");
            out.println("				valueTop += (popupLinkSpan.offsetHeight - popupTable.offsetHeight) / 2;");
            out.println("			else if (popupVerticalAlignment == 'below')");
            out.println("				valueTop += popupLinkSpan.offsetHeight;");
            out.println("			popupVisible.style.top = valueTop + 'px';");
            // 'left', the default, needs no adjustment. 'right' aligns the right edges and
            // 'center' centres the table on the span.
            out.println("			if (popupAlignment == 'right')");
            out.println("				valueLeft += popupLinkSpan.offsetWidth - popupTable.offsetWidth;");
            out.println("			else if (popupAlignment == 'center')");
            out.println("				valueLeft += (popupLinkSpan.offsetWidth - popupTable.offsetWidth) / 2;");
            out.println("			popupVisible.style.left = valueLeft + 'px';");
            out.println("		}");
            out.println("	}");
            out.println("}");

            // A pageYOffset of 0 is falsy, so a zero offset falls through to the document element
            // and then to the body.
            out.println("function getPopupScrollTop()");
            out.println("{");
            out.println("	if (window.pageYOffset)");
            out.println("		return window.pageYOffset;");
            out.println("	else if (window.document.documentElement && window.document.documentElement.scrollTop)");
            out.println("		return window.document.documentElement.scrollTop;");
            out.println("	else if (window.document.body)");
            out.println("		return window.document.body.scrollTop;");
            out.println("}");

            out.println("function getPopupScrollLeft()");
            out.println("{");
            out.println("	if (window.pageXOffset)");
            out.println("		return window.pageXOffset;");
            out.println("	else if (window.document.documentElement && window.document.documentElement.scrollLeft)");
            out.println("		return window.document.documentElement.scrollLeft;");
            out.println("	else if (window.document.body)");
            out.println("		return window.document.body.scrollLeft;");
            out.println("}");

            // closePopup must be used to close a modal. Clearing popupIsModal lets doPopupClose
            // proceed, though popupDoNotClose can still block it. The listener receives false only
            // if the popup was modal.
            out.println("function closePopup()");
            out.println("{");
            if (mVisibilityListener != null)
            {
                out.println("	if (popupIsModal)");
                out.println("		" + mVisibilityListener + "(false);");
            }
            out.println("	popupIsModal = false;");
            out.println("	doPopupClose();");
            out.println("}");

            out.println("</script>");

            // reset the menu number for submenus
            mCurrentMenuNumber = -1;
        }
        catch (IOException e)
        {
            throw new JspException("IOException in PopupContainerTag Start: " + e);
        }

        return EVAL_BODY_INCLUDE;
    }

    /**
     * Get the next menu number in this popup
     *
     * @return the next menu number in the menu
     */
    public int getNextMenuNumber()
    {
        // Pre-increment returns the new value: 0, 1, 2 and so on after a reset. Proxies delegate
        // here, so numbers stay unique across the container and its proxies.
        return ++mCurrentMenuNumber;
    }

    /**
     * Get the current menu number
     *
     * @return the current menu number (one less than next)
     */
    public int getCurrentMenuNumber()
    {
        // Returns the last number handed out, or -1 if none has been handed out since doStartTag.
        return mCurrentMenuNumber;
    }

    /**
     * Get the class for menus in this popup tree
     *
     * @return the menu class
     */
    public String getMenuClass()
    {
        return mMenuClass;
    }

    /**
     * Set the class to use for menus
     *
     * @param classType the class to use
     */
    public void setMenuClass(String classType)
    {
        mMenuClass = classType;
    }

    /**
     * Get the style for menus in this popup tree
     *
     * @return the menu style
     */
    public String getMenuStyle()
    {
        return mMenuStyle;
    }

    /**
     * Set the style to use for menus
     *
     * @param style the style to use
     */
    public void setMenuStyle(String style)
    {
        mMenuStyle = style;
    }

	/**
	 * Get the popup/submenu menu item background class
	 *
	 * @return the popup/submenu item color class
	 */
	public String getMenuItemBackgroundClass()
	{
		return mMenuItemBackgroundClass;
	}

	/**
	 * Set the class for the menu item background
	 *
	 * @param menuItemBackgroundClass the class to use
	 */
	public void setMenuItemBackgroundClass(String menuItemBackgroundClass)
	{
		mMenuItemBackgroundClass = menuItemBackgroundClass;
	}

	/**
	 * Get the popup/submenu menu item background style
	 *
	 * @return the popup/submenu item background style
	 */
	public String getMenuItemBackgroundStyle()
	{
		return mMenuItemBackgroundStyle;
	}

	/**
	 * Set the style for the menu item background
	 *
	 * @param menuItemBackgroundStyle the style to use
	 */
	public void setMenuItemBackgroundStyle(String menuItemBackgroundStyle)
	{
		mMenuItemBackgroundStyle = menuItemBackgroundStyle;
	}

	/**
	 * Get the popup/submenu menu item foreground class
	 *
	 * @return the popup/submenu item foreground class
	 */
	public String getMenuItemForegroundClass()
	{
		return mMenuItemForegroundClass;
	}

	/**
	 * Set the class for the menu item foreground
	 *
	 * @param menuItemForegroundClass the class to use
	 */
	public void setMenuItemForegroundClass(String menuItemForegroundClass)
	{
		mMenuItemForegroundClass = menuItemForegroundClass;
	}

	/**
	 * Get the popup/submenu menu item foreground style
	 *
	 * @return the popup/submenu item foreground style
	 */
	public String getMenuItemForegroundStyle()
	{
		return mMenuItemForegroundStyle;
	}

	/**
	 * Set the style for the menu item foreground
	 *
	 * @param menuItemForegroundStyle the style to use
	 */
	public void setMenuItemForegroundStyle(String menuItemForegroundStyle)
	{
		mMenuItemForegroundStyle = menuItemForegroundStyle;
	}

	/**
	 * Get the popup/submenu menu link format
	 *
	 * @return the menu link format
	 */
	public String getMenuLinkFormat()
	{
		return mMenuLinkFormat;
	}

	/**
	 * Set the menu link format
	 *
	 * @param menuLinkFormat the style to use
	 */
	public void setMenuLinkFormat(String menuLinkFormat)
	{
		mMenuLinkFormat = menuLinkFormat;
	}

    /**
     * Get the menu link class
     *
     * @return the menu link class
     */
    public String getMenuLinkClass()
    {
        return mMenuLinkClass;
    }

    /**
     * Set the menu link to use
     *
     * @param menuLinkClass the menu link class to use
     */
    public void setMenuLinkClass(final String menuLinkClass)
    {
        mMenuLinkClass = menuLinkClass;
    }

	/**
	 * Get the popup/submenu menu hover link format
	 *
	 * @return the menu hover link format
	 */
	public String getMenuHoverFormat()
	{
		return mMenuHoverFormat;
	}

	/**
	 * Set the menu hover link format
	 *
	 * @param menuHoverFormat the style to use
	 */
	public void setMenuHoverFormat(String menuHoverFormat)
	{
		mMenuHoverFormat = menuHoverFormat;
	}

	/**
	 * Get the popup/submenu menu active link format
	 *
	 * @return the menu active link format
	 */
	public String getMenuActiveFormat()
	{
		return mMenuActiveFormat;
	}

	/**
	 * Set the menu active link format
	 *
	 * @param menuActiveFormat the style to use
	 */
	public void setMenuActiveFormat(String menuActiveFormat)
	{
		mMenuActiveFormat = menuActiveFormat;
	}

	/**
	 * Get the popup/submenu menu visited link format
	 *
	 * @return the menu visited link format
	 */
	public String getMenuVisitedFormat()
	{
		return mMenuVisitedFormat;
	}

	/**
	 * Set the menu visited link format
	 *
	 * @param menuVisitedFormat the style to use
	 */
	public void setMenuVisitedFormat(String menuVisitedFormat)
	{
		mMenuVisitedFormat = menuVisitedFormat;
	}

    /**
     * Get the padding to use in the menu
	 *
     * @return the padding to use
     */
    public int getMenuPadding()
    {
        return mMenuPadding;
    }

    /**
     * Set the padding to use for menus
     *
     * @param padding the padding
     */
    public void setMenuPadding(int padding)
    {
        mMenuPadding = padding;
    }

    /**
     * Get the popup/submenu menu separator
     *
     * @return the popup/submenu menu separator
     */
    public String getMenuSeparatorClass()
    {
        return mMenuSeparatorClass;
    }

    /**
     * Set the menu separator to use
     *
     * @param menuSeparatorClass the menu separator to use
     */
    public void setMenuSeparatorClass(final String menuSeparatorClass)
    {
        mMenuSeparatorClass = menuSeparatorClass;
    }

    /**
     * Get the class for dialogs in this popup tree
     *
     * @return the dialog class
     */
    public String getDialogClass()
    {
        return mDialogClass;
    }

    /**
     * Set the class to use for dialogs
     *
     * @param classType the class to use
     */
    public void setDialogClass(String classType)
    {
        mDialogClass = classType;
    }

    /**
     * Get the style for dialogs in this popup tree
     *
     * @return the dialog style
     */
    public String getDialogStyle()
    {
        return mDialogStyle;
    }

    /**
     * Set the style to use for dialogs
     *
     * @param style the style to use
     */
    public void setDialogStyle(String style)
    {
        mDialogStyle = style;
    }

    /**
     * Get the padding to use in dialogs
	 *
     * @return the padding to use
     */
    public int getDialogPadding()
    {
        return mDialogPadding;
    }

    /**
     * Set the padding to use for dialogs
     *
     * @param padding the padding
     */
    public void setDialogPadding(int padding)
    {
        mDialogPadding = padding;
    }

    /**
     * Set the visibility listener to call when a modal is displayed or hidden
     *
     * @param visibilityListener the visibility listener
     */
    public void setVisibilityListener(final String visibilityListener)
    {
        mVisibilityListener = visibilityListener;
    }
}
