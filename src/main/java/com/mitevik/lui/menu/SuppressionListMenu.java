/*
 * Builds the suppression list pulldown: inherited download items, then items to add and import
 * entries, a separator, and items to delete one selected entry, several selected entries, entries
 * matched by the current filter, or all entries. prepareForDisplay shows the menu only for a user
 * with dataset access and the edit-suppression-list right, in the suppression list area, with
 * email address list view data in the session. Before delegating to the superclass, it also
 * records in inherited fields whether all addresses are shown and whether any are selected. Each
 * item then refines its own visibility, and every item except the filter deletion one sets
 * mEnabled to match it. Confirmation texts are read from the constructor's bundle once, except the
 * filter deletion text, which is formatted at display time with the filtered row count.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.EmailAddressListViewData;
import com.mitevik.lui.hosted.actions2.SuppressionListEntriesAction;
import com.mitevik.lui.hosted.actions2.SuppressionListImportEntriesAction;
import com.mitevik.lui.hosted.actions2.SuppressionListImportViewData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SuppressionListLeafThroughList;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.EmailAddressListSelectionState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.text.NumberFormat;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Menu for the application when the {@link ApplicationArea#SUPPRESSION_LIST}
 * area is selected and the user has
 * {@link com.mitevik.lui.model.it019.UserRightType#EDIT_SUPPRESSION_LIST_DATA}
 * permissions.
 */
@SuppressWarnings("serial")
public class SuppressionListMenu extends EmailAddressListMenu
{
    public static final String ID = "LUISuppressionListMenu";

    public static final String ADD_ENTRIES = "addEntries";
    public static final String IMPORT = "import";
    public static final String DELETE_SINGLE_SELECTED_ENTRY =
        "deleteSingleSelectedEntry";
    public static final String DELETE_SELECTED_ENTRIES = "deleteSelectedEntries";
    public static final String DELETE_ENTRIES_MATCHED_BY_FILTER =
        "deleteEntriesMatchedByFilter";
    public static final String DELETE_ALL_ENTRIES = "deleteAllEntries";



    public SuppressionListMenu(String textKey, LUIResources bundle)
    {
        super(textKey, "svg:menu.suppressionList");

        // Adds the inherited download items, passing the list and selection download types
        // together with the filename and item text keys.
        addDownloadMenuItems(bundle, ID, "menu.subscribers.downloadSuppressedAddressesFilename",
                             DownloadServlet.DownloadType.EMAIL_ADDRESS_LIST,
                             DownloadServlet.DownloadType.EMAIL_ADDRESS_LIST_SELECTION,
                             "menu.emailAddresses.downloadAddresses",
                             "menu.emailAddresses.downloadMatchedAddresses",
                             "menu.emailAddresses.downloadSelectedAddresses");

        addItem(new MenuItem("menu.suppressionList.add",
                             "/hosted/suppressionList/" +
                             "listEntries_prepareForCreate.action",
                             PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                             "showBusy()", null, null,
                             "svg:menu.addAddressToSuppressionList", ID)
        {
            public synchronized String getID()
            {
                return ADD_ENTRIES;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                // Enabled simply mirrors visibility, so a shown item is clickable.
                mEnabled = mVisible;
            }



            public void menuItemClicked(HttpSession session, String itemID)
                throws InvalidUsageException, InternalServerException,
                       ActionException, ZXObjectStoreException,
                       ZXRemoteException
            {
                super.menuItemClicked(session, itemID);

                // After the superclass handles the click, the entries action's view data is
                // removed from the session, dropping whatever an earlier entries page left there.
                session.removeAttribute(SuppressionListEntriesAction.
                                        VIEW_DATA_SESSION_KEY);
            }
        });

        addItem(new MenuItem("menu.suppressionList.import",
                             "/hosted/suppressionList/" +
                             "listImportEntries_prepareForImport." +
                             "action",
                             PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                             "showBusy()", null, null,
                             "svg:menu.importAddressesInSuppressionList", ID)
        {
            public synchronized String getID()
            {
                return IMPORT;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                mEnabled = mVisible;
            }



            public void menuItemClicked(HttpSession session, String itemID)
                throws InvalidUsageException, InternalServerException,
                       ActionException, ZXObjectStoreException,
                       ZXRemoteException
            {
                super.menuItemClicked(session, itemID);

                /*
                 * If the import viewdata exists, clear out its message so that
                 * messages from a previous import don't reappear.
                 */
                SuppressionListImportViewData viewdata = (SuppressionListImportViewData)
                    session.getAttribute(SuppressionListImportEntriesAction.VIEW_DATA_SESSION_KEY);
                if (viewdata != null)
                {
                    viewdata.resetSQLMessage();
                }
            }
        });


        // A separator divides the add and import items from the delete items.
        addItem( new PulldownMenuSeparator(ID) );


        // The confirmation text is read from the bundle once, when the menu is built, and encoded
        // before being placed inside the single-quoted JavaScript literal; the handler returns
        // showBusyIf's result for the user's answer.
        addItem(new MenuItem("menu.suppressionList.deleteSelectedEntry",
                             "/hosted/suppressionList/" +
                             "listEntries_deleteSelectedAddresses." +
                             "action",
                             PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                             "return showBusyIf(confirm('" +
                             Util.encodeStringForJavaScript(bundle
                                 .getString(
                                     "menu.suppressionList.query.deleteSelectedEntry")) +
                             "'))",
                             null, null,
                             "svg:menu.deleteAddressFromSuppressionList", ID)
        {
            public synchronized String getID()
            {
                return DELETE_SINGLE_SELECTED_ENTRY;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);

                // Only visible if one email address selected.
                if (mVisible)
                {
                    // Exactly one selection shows this item; 0 hides it, and 2 or more hide it in
                    // favour of the plural item, which uses the same deleteSelectedAddresses
                    // action.
                    mVisible =
                        EmailAddressListSelectionState.get(pageContext.getSession()).
                            getCountOfSelectedEmailAddresses() == 1;
                }

                mEnabled = mVisible;
            }
        });


        addItem(new MenuItem("menu.suppressionList.deleteSelectedEntries",
                             "/hosted/suppressionList/" +
                             "listEntries_deleteSelectedAddresses." +
                             "action",
                             PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                             "return showBusyIf(confirm('" +
                             Util.encodeStringForJavaScript(bundle
                                 .getString(
                                     "menu.suppressionList.query.deleteSelectedEntries")) +
                             "'))",
                             null, null,
                             "svg:menu.deleteAddressFromSuppressionList", ID)
        {
            public synchronized String getID()
            {
                return DELETE_SELECTED_ENTRIES;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);

                // Only visible if more than one email address selected.
                if (mVisible)
                {
                    // With 3 selected, this item shows and the single-entry one is hidden; with 1
                    // it is the reverse. The two items differ only in confirmation text and
                    // visibility.
                    mVisible =
                        EmailAddressListSelectionState.get(pageContext.getSession()).
                            getCountOfSelectedEmailAddresses() > 1;
                }

                mEnabled = mVisible;
            }
        });

        // No onclick is given at construction because the confirmation needs the filtered row
        // count, so prepareForDisplay builds it on each display.
        addItem(new MenuItem("menu.suppressionList.deleteEntriesMatchedByFilter",
                             "/hosted/suppressionList/" +
                             "listEntries_deleteSubset." +
                             "action",
                             PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                             null,
                             null, null,
                             "svg:menu.deleteSubsetFromSuppressionList", ID)
        {
            public synchronized String getID()
            {
                return DELETE_ENTRIES_MATCHED_BY_FILTER;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                if (mVisible)
                {
                    HttpSession session = pageContext.getSession();

                    NumberFormat nf = LUIMain.getNumberFormatter(session);

                    // The leaf-through list is looked up under a literal session key; without it,
                    // or without an active address filter, there is nothing matched to delete and
                    // the item hides.
                    SuppressionListLeafThroughList lt =
                        (SuppressionListLeafThroughList)
                            session.getAttribute("emailAddressesOnSuppressionList");
                    if (lt == null || lt.getAddressFilter() == null)
                    {
                        mVisible = false;
                    }
                    else
                    {
                        // The filtered row count is formatted with the session's number formatter
                        // and passed as the only message argument, so 1234 rows may read as 1,234
                        // depending on the locale.
                        mOnClick =
                            "return showBusyIf(confirm('" +
                            Util.encodeStringForJavaScript(
                                Util.format(bundle,
                                            "menu.adminSuppressionList.query." +
                                            "deleteEntriesMatchedByFilter",
                                            new Object[]
                                            {nf.format(lt.getmFilteredResultRowCount())
                                            }))
                            + "'))";
                    }
                }
            }
        });

        // Delete all carries a fixed confirmation from the bundle and no condition beyond the
        // menu's own visibility.
        addItem(new MenuItem("menu.suppressionList.deleteAllEntries",
                             "/hosted/suppressionList/" +
                             "listEntries_deleteAll.action",
                             PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                             "return showBusyIf(confirm('" +
                             Util.encodeStringForJavaScript(bundle
                                 .getString("menu.suppressionList.query.deleteAllEntries"))
                             + "'))", null,
                             null,
                             "svg:menu.deleteAllFromSuppressionList", ID)
        {
            public synchronized String getID()
            {
                return DELETE_ALL_ENTRIES;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                mEnabled = mVisible;
            }
        });
    }



    public synchronized String getID()
    {
        return ID;
    }



    /**
     * In order for us to appear, the application area must be
     * {@link ApplicationArea#SUPPRESSION_LIST} and the user must have
     * {@link com.mitevik.lui.model.it019.UserRightType#EDIT_SUPPRESSION_LIST_DATA}.
     */
    public synchronized void prepareForDisplay(PageContext pageContext)
        throws InternalServerException
    {
        HttpSession session = pageContext.getSession();

        User user = (User) session.getAttribute(User.SESSION_KEY);
        // The null check comes first, so a missing user hides the menu before any right is checked
        // on it.
        mVisible = (user != null) &&
                   HostedUtil.canAccessDatasets(user) &&
                   (user.hasUserRight(UserRightType.
                                      EDIT_SUPPRESSION_LIST_DATA));

        ApplicationArea appArea = ApplicationArea.get(session);
        // The area check runs after the user checks and can only narrow mVisible.
        if (mVisible && ApplicationArea.SUPPRESSION_LIST != appArea)
        {
            mVisible = false;
        }
        if (mVisible)
        {
            EmailAddressListViewData viewData = (EmailAddressListViewData)
                    session.getAttribute(EmailAddressListViewData.SESSION_KEY);
            // Without email address list view data the menu hides and returns before reading
            // selection state or preparing the superclass.
            if (viewData == null)
            {
                mVisible = false;
                return;
            }
            // mShowingAllAddresses is true only for the SHOW_ALL column filter; it and
            // mHasSelectedAddresses are inherited fields set here on each display.
            mShowingAllAddresses = (viewData.getColumnFilterType() ==
                               EmailAddressListViewData.ColumnFilterType.
                               SHOW_ALL);

            EmailAddressListSelectionState selectionState =
                EmailAddressListSelectionState.get(pageContext.getSession());
            // Any selection counts: 0 gives false, while 1 or more gives true.
            mHasSelectedAddresses =
                selectionState.getCountOfSelectedEmailAddresses() > 0;
            if (mVisible)
            {
                // Delegation comes last so the superclass sees both flags already set.
                super.prepareForDisplay(pageContext);
            }
        }
    }
}
