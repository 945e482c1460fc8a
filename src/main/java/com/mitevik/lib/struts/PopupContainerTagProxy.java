package com.mitevik.lib.struts;

import javax.servlet.jsp.JspException;

/**
 * Proxy for the popup
 */
public final class PopupContainerTagProxy
    extends PopupContainerTag
{
	/**
	 * Set in doStartTag from the session, so every getter requires doStartTag to have run first.
	 * Because the proxy is itself a PopupContainerTag, nested dialog tags find it as their
	 * container, and the calls below reach the session container.
	 */
	private PopupContainerTag mMyPopupContainerTag;

	/**
	 * Handle the start of this tag
	 */
	public final int doStartTag()
		throws JspException
	{
		// search for the popup tag
		mMyPopupContainerTag = (PopupContainerTag)pageContext.getSession().getAttribute(PopupContainerTag.SESSION_KEY);

		// ensure that we found it
		if (mMyPopupContainerTag == null)
			throw new JspException("Error in PopupContainerTagProxy start tag: No PopupContainerTag found in session");

		// Unlike the container, this emits no script and does not reset the menu counter.
		// Numbering continues where the session container left off.
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Handle the end of this tag
	 */
	public final int doEndTag()
	{
		return EVAL_PAGE;
	}

	/**
	 * Get the next menu item in the tree
	 *
	 * @return the next menu number
	 */
	public final int getNextMenuNumber()
	{
		// This uses the session container's counter, so ids from proxy and container never
		// collide.
		return mMyPopupContainerTag.getNextMenuNumber();
	}

	/**
	 * Get the current menu number
	 *
	 * @return the current menu number (one less than next)
	 */
	public final int getCurrentMenuNumber()
	{
		return mMyPopupContainerTag.getCurrentMenuNumber();
	}

	/**
	 * Get the class for menus in this popup tree
	 *
	 * @return the menu class
	 */
	public final String getMenuClass()
	{
		// Style getters return the session container's values. Attributes set on the proxy itself
		// are stored in inherited fields but are never read through these getters.
		return mMyPopupContainerTag.getMenuClass();
	}

    /**
     * Get the style for menus in this popup tree
     *
     * @return the menu style
     */
    public final String getMenuStyle()
    {
        return mMyPopupContainerTag.getMenuStyle();
    }

	/**
	 * Get the popup/submenu menu item background class
	 *
	 * @return the popup/submenu item color class
	 */
	public final String getMenuItemBackgroundClass()
	{
		return mMyPopupContainerTag.getMenuItemBackgroundClass();
	}

	/**
	 * Get the popup/submenu menu item background style
	 *
	 * @return the popup/submenu item background style
	 */
	public final String getMenuItemBackgroundStyle()
	{
		return mMyPopupContainerTag.getMenuItemBackgroundStyle();
	}

	/**
	 * Get the popup/submenu menu item foreground class
	 *
	 * @return the popup/submenu item foreground class
	 */
	public final String getMenuItemForegroundClass()
	{
		return mMyPopupContainerTag.getMenuItemForegroundClass();
	}

	/**
	 * Get the popup/submenu menu item foreground style
	 *
	 * @return the popup/submenu item foreground style
	 */
	public final String getMenuItemForegroundStyle()
	{
		return mMyPopupContainerTag.getMenuItemForegroundStyle();
	}

	/**
	 * Get the popup/submenu menu link format
	 *
	 * @return the menu link format
	 */
	public final String getMenuLinkFormat()
	{
		return mMyPopupContainerTag.getMenuLinkFormat();
	}

    /**
     * Get the menu link class
     *
     * @return the menu link class
     */
    public final String getMenuLinkClass()
    {
        return mMyPopupContainerTag.getMenuLinkClass();
    }

	/**
	 * Get the popup/submenu menu hover link format
	 *
	 * @return the menu hover link format
	 */
	public final String getMenuHoverFormat()
	{
		return mMyPopupContainerTag.getMenuHoverFormat();
	}

	/**
	 * Get the popup/submenu menu active link format
	 *
	 * @return the menu active link format
	 */
	public final String getMenuActiveFormat()
	{
		return mMyPopupContainerTag.getMenuActiveFormat();
	}

	/**
	 * Get the popup/submenu menu visited link format
	 *
	 * @return the menu visited link format
	 */
	public final String getMenuVisitedFormat()
	{
		return mMyPopupContainerTag.getMenuVisitedFormat();
	}

	/**
	 * Get the popup/submenu menu separator class
	 *
	 * @return the popup/submenu menu separator class
	 */
	public final String getMenuSeparatorClass()
	{
		return mMyPopupContainerTag.getMenuSeparatorClass();
	}

	/**
	 * Get the padding to use in the menu
	 *
	 * @return the padding to use
	 */
	public final int getMenuPadding()
	{
		return mMyPopupContainerTag.getMenuPadding();
	}

    /**
     * Get the class for dialogs in this popup tree
     *
     * @return the dialog class
     */
    public final String getDialogClass()
    {
        return mMyPopupContainerTag.getDialogClass();
    }

    /**
     * Get the style for dialogs in this popup tree
     *
     * @return the dialog style
     */
    public final String getDialogStyle()
    {
        return mMyPopupContainerTag.getDialogStyle();
    }

    /**
     * Get the padding to use in dialogs
     *
     * @return the padding to use
     */
    public final int getDialogPadding()
    {
        return mMyPopupContainerTag.getDialogPadding();
    }
}
