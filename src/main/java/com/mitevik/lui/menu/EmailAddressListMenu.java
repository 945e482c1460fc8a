/*
 * Abstract base for pulldown menus on email distribution list pages that offer download items. A
 * subclass constructs it with its own image and calls addDownloadMenuItems with resource keys and
 * download types. The two items added there link to a zip download and read the protected flags at
 * display time: the flags pick the first item's label, and the second item shows only when
 * addresses are selected.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import javax.servlet.jsp.PageContext;

/**
 * An implementation of the pulldown menu to download email distribution list.
 */
public abstract class EmailAddressListMenu extends PulldownMenu
{
    /**
     * Item identifiers returned by the getID overrides of the two download items.
     */
    public static final String      DOWNLOAD_ALL = "download",
                                    DOWNLOAD_SELECTED = "downloadSelected";

    /**
     * Display-state flags read by the download items. Nothing here assigns them, so they stay
     * false unless a subclass sets them before the items are prepared.
     */
    protected boolean               mShowingAllAddresses,
                                    mHasSelectedAddresses;

    protected EmailAddressListMenu(String menuPrefix, String image)
    {
        super(null, image, menuPrefix, true);
    }

    /**
     * Adds the two download items. Each URL is fixed here from the resource text of parentNameKey
     * and the download type; for example, name "recipients" and type T give
     * "/download/recipients.zip?type=T".
     */
    protected void addDownloadMenuItems(final LUIResources              res,
                                        final String                    menuPrefix,
                                        final String                    parentNameKey,
                                        final DownloadServlet.DownloadType dlType,
                                        final DownloadServlet.DownloadType selectedDlType,
                                        final String                    downloadAllKey,
                                        final String                    downloadMatchedKey,
                                        final String                    downloadSelectedKey)
    {
        // The text key is null at construction and is chosen in prepareForDisplay.
        addItem(new MenuItem(null,
                             "/download/" + res.getString(parentNameKey) + ".zip?type=" + dlType,
                             PulldownMenuItemBase.URLType.PAGE,
                             null,
                             null, // target
                             null, // name
                             "svg:menu.download",
                             menuPrefix)
        {
            public synchronized String getID()
            {
                return DOWNLOAD_ALL;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                // The label follows the current list: the matched-addresses key when only some
                // addresses are shown, and the all-addresses key otherwise.
                if (! mShowingAllAddresses)
                {
                    mTextKey = downloadMatchedKey;
                }
                else
                {
                    mTextKey = downloadAllKey;
                }
            }
        });
        // Uses the selected-download type and a fixed label; visibility depends only on whether
        // any addresses are selected.
        addItem(new MenuItem(downloadSelectedKey,
                             "/download/" + res.getString(parentNameKey) + ".zip?type=" + selectedDlType,
                             PulldownMenuItemBase.URLType.PAGE,
                             null,
                             null, // target
                             null, // name
                             "svg:menu.download",
                             menuPrefix)
        {
            public synchronized String getID()
            {
                return DOWNLOAD_SELECTED;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                // Replaces the base visibility outright instead of combining with it.
                mVisible = mHasSelectedAddresses;
            }
        });
    } // addDownloadMenuItems
} // EmailAddressListMenu
