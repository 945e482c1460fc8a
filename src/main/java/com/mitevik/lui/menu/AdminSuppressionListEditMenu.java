/*
 * Builds the admin edit pulldown for a single suppression list: download items, rename, add,
 * import and copy entries, several delete variants, and delete-list. The menu's prepareForDisplay
 * decides visibility from the user and the application area. It also records whether the list
 * exists and whether any scope uses it. When visible, it reads the email-address view data and
 * selection state from the session, sets the inherited flags, and then calls
 * super.prepareForDisplay. Each item's prepareForDisplay calls its super version first and then
 * narrows or forces its own visibility and enabled state. It uses the menu's flags, the session's
 * selection count, or the filtered leaf-through list.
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
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hosted.model.SuppressionListLeafThroughList;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.EmailAddressListSelectionState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.text.NumberFormat;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Handles menu items for editing a suppression list in admin mode.
 *
 *
 */
public class AdminSuppressionListEditMenu
extends EmailAddressListMenu
{
	public static final String ID = "LUIAdminSuppressionListEditMenu";
	public static final String EDIT_NAME = "editName";
	public static final String ADD_ENTRIES = "addEntries";
	public static final String IMPORT = "import";
	public static final String COPY_FROM_OTHER = "copyFromOther";
	public static final String DELETE_SINGLE_SELECTED_ENTRY = "deleteSingleSelectedEntry";
	public static final String DELETE_SELECTED_ENTRIES = "deleteSelectedEntries";
	public static final String DELETE_ALL_ENTRIES = "deleteAllEntries";
	public static final String DELETE_ENTRIES_MATCHED_BY_FILTER = "deleteEntriesMatchedByFilter";
	public static final String DELETE_LIST = "deleteList";

    /**
     * Set true in prepareForDisplay for an existing suppression list.
     */
    private boolean mExistingList;

    /**
     * Set true in prepareForDisplay if the suppression list being edited is not used by any scope.
     */
    private boolean mUnusedList;

    protected AdminSuppressionListEditMenu(
        String pID,
        LUIResources pBundle)
    {
        // The second argument to EmailAddressListMenu is null here.
        super(pID, null);
        
		// Adds the inherited download items: all addresses, addresses matched by a filter, and
		// selected addresses. They use the two EMAIL_ADDRESS_LIST download types and the given
		// bundle keys for the file name and labels.
		addDownloadMenuItems(
			pBundle,
			ID,
			"menu.subscribers.downloadSuppressedAddressesFilename",	
			DownloadServlet.DownloadType.EMAIL_ADDRESS_LIST,
			DownloadServlet.DownloadType.EMAIL_ADDRESS_LIST_SELECTION,
			"menu.emailAddresses.downloadAddresses",
			"menu.emailAddresses.downloadMatchedAddresses",
			"menu.emailAddresses.downloadSelectedAddresses");

        addItem(
            new MenuItem(
                "menu.adminSuppressionList.rename",
                "/hosted/suppressionList/list_prepareForEdit.action",
                PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                "showBusy()",
                null,
                null,
                "svg:menu.rename",
                ID)
        {
            public synchronized String getID()
            {
                return EDIT_NAME;
            }

            public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
            throws InternalServerException
            {
                super.prepareForDisplay(pContext);
                // Rename shows only for a list that already exists, and stays hidden while
                // creating a new one.
                mVisible = mVisible && mExistingList;
                if (mVisible)
                {
                    // Forced enabled whenever visible, whatever the inherited preparation set.
                    mEnabled = true;
                }
            }
        });
        
        addItem(new PulldownMenuSeparator(ID));
        
        addItem(
            new MenuItem(
                "menu.adminSuppressionList.add",
                "/hosted/suppressionList/listEntries_prepareForCreate.action",
                PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                "showBusy()",
                null,
                null,
                "svg:menu.addAddressToSuppressionList",
                ID)
        {
            public synchronized String getID()
            {
                return ADD_ENTRIES;
            }

            public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
            throws InternalServerException
            {
                super.prepareForDisplay(pContext);
                if (mVisible)
                {
                    mEnabled = true;
                }
            }
            
            public void menuItemClicked(
            	HttpSession pSession,
                String pTargetURL)
            throws
            	InvalidUsageException,
            	InternalServerException,
            	ActionException,
            	ZXObjectStoreException,
            	ZXRemoteException
            {
                super.menuItemClicked(pSession, pTargetURL);
                // After the inherited click handling, the entries action's view data is dropped
                // from the session so the add page does not reuse earlier state.
                pSession.removeAttribute(SuppressionListEntriesAction.VIEW_DATA_SESSION_KEY);
            }
        });
        
        addItem(
            new MenuItem(
                "menu.adminSuppressionList.import",
                "/hosted/suppressionList/listImportEntries_prepareForImport.action",
                PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                "showBusy()",
                null,
                null,
                "svg:menu.importAddressesInSuppressionList",
                ID)
        {
            public synchronized String getID()
            {
                return IMPORT;
            }

            public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
            throws InternalServerException
            {
                super.prepareForDisplay(pContext);
                if (mVisible)
                {
                    mEnabled = true;
                }
            }
            
            public void menuItemClicked(
            	HttpSession pSession,
                String pTargetURL)
            throws
            	InvalidUsageException,
            	InternalServerException,
            	ActionException,
            	ZXObjectStoreException,
            	ZXRemoteException
            {
                super.menuItemClicked(pSession, pTargetURL);
                SuppressionListImportViewData importViewData = (SuppressionListImportViewData)pSession
                    .getAttribute(SuppressionListImportEntriesAction.VIEW_DATA_SESSION_KEY);
                // Import view data may not exist yet on a first import, so the SQL message is
                // reset only when it is present.
                if (importViewData != null)
                {
                    importViewData.resetSQLMessage();
                }
            }
        });
        
		addItem(
			new MenuItem(
				"menu.adminSuppressionList.copyFromOtherList",
				"/hosted/suppressionList/listCopyEntries_prepareForCopy.action",
				PulldownMenuItemBase.URLType.STRUTS2_ACTION,
				"showBusy()",
				null,
				null,
				"svg:menu.copyAddressesFromSuppressionList",
				ID)
		{
			public synchronized String getID()
			{
				return COPY_FROM_OTHER;
			}

			public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
			throws InternalServerException
			{
				super.prepareForDisplay(pContext);
				if (mVisible)
				{
					mEnabled = true;
				}
			}
		});
		
		addItem(new PulldownMenuSeparator(ID));
		
		addItem(
			new MenuItem(
				"menu.adminSuppressionList.deleteSelectedEntry",
				"/hosted/suppressionList/listEntries_deleteSelectedAddresses.action",
				PulldownMenuItemBase.URLType.STRUTS2_ACTION,
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(
					pBundle.getString("menu.suppressionList.query.deleteSelectedEntry")) + "'))",
				null,
				null,
				"svg:menu.deleteAddressFromSuppressionList",
				ID)
		{
			public synchronized String getID()
			{
				return DELETE_SINGLE_SELECTED_ENTRY;
			}

			public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
			throws InternalServerException
			{
				super.prepareForDisplay(pContext);
				// Visibility and enabled state come from the selection count alone. Exactly 1
				// selected address shows this singular item, 2 or more show the plural item below,
				// and 0 shows neither. The two items share one action URL.
				mVisible =
					EmailAddressListSelectionState.get(pContext.getSession()).
					getCountOfSelectedEmailAddresses() == 1;
				mEnabled = mVisible;
			}
		});
		
		addItem(
			new MenuItem(
			    "menu.adminSuppressionList.deleteSelectedEntries",
			    "/hosted/suppressionList/listEntries_deleteSelectedAddresses.action",
				PulldownMenuItemBase.URLType.STRUTS2_ACTION,
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(
					pBundle.getString("menu.suppressionList.query.deleteSelectedEntries")) + "'))",
				null,
				null,
				"svg:menu.deleteAddressFromSuppressionList",
				ID)
		{
			public synchronized String getID()
			{
				return DELETE_SELECTED_ENTRIES;
			}

			public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
			throws InternalServerException
			{
				super.prepareForDisplay(pContext);
				// Counterpart of the singular item: shown and enabled only when more than one
				// address is selected.
				mVisible =
					EmailAddressListSelectionState.get(pContext.getSession()).
					getCountOfSelectedEmailAddresses() > 1;
				mEnabled = mVisible;
			}
		});

		addItem(
            new MenuItem(
                "menu.adminSuppressionList.deleteEntriesMatchedByFilter",
                "/hosted/suppressionList/listEntries_deleteSubset.action",
                PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                null,
                null,
                null,
                "svg:menu.deleteSubsetFromSuppressionList",
                ID)
        {
            public synchronized String getID()
            {
                return DELETE_ENTRIES_MATCHED_BY_FILTER;
            }

            public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
            throws InternalServerException
            {
                super.prepareForDisplay(pContext);
                HttpSession session = pContext.getSession();
                // The formatter is taken from the session, so the count in the confirmation
                // follows the user's locale.
                NumberFormat numberFormatter = LUIMain.getNumberFormatter(session);
                
                // The leaf-through list is read under a literal session attribute name, and the
                // item depends on it holding an address filter.
                SuppressionListLeafThroughList leafThroughList = (SuppressionListLeafThroughList)session
                    .getAttribute("emailAddressesOnSuppressionList");

                // With a filter in place, the question embeds the filtered row count. For example,
                // 1234 matching rows would be formatted by the session's NumberFormat and passed
                // as the first argument to the bundle pattern.
                if (leafThroughList != null && leafThroughList.getAddressFilter() != null)
                {
                    mOnClick =
                        "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(
                        	Util.format(
                        		pBundle,
                                "menu.adminSuppressionList.query.deleteEntriesMatchedByFilter",
                                new Object[]
                                {
                                    numberFormatter.format(leafThroughList.getmFilteredResultRowCount())
                                })) + "'))";
                }
                else
                {
                    // Without a leaf-through list or without a filter there is no subset to
                    // delete, so the item is hidden.
                    mVisible = false;
                }
            }
        });
		
		// Built once at construction from the bundle passed in.
		String deleteAllOnClick =
			"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(
				pBundle.getString("menu.adminSuppressionList.query.deleteAllEntries")) + "'))";
		
		addItem(
		    new MenuItem(
		        "menu.adminSuppressionList.deleteAllEntries",
		        "/hosted/suppressionList/listEntries_deleteAll.action",
		        PulldownMenuItemBase.URLType.STRUTS2_ACTION,
		        deleteAllOnClick,
		        null,
		        null,
		        "svg:menu.deleteAllFromSuppressionList",
		        ID)
		{
		    public synchronized String getID()
		    {
		        return DELETE_ALL_ENTRIES;
		    }
		    
		    public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
		    throws InternalServerException
		    {
		        super.prepareForDisplay(pContext);
		        if (mVisible)
		        {
		            mEnabled = true;
		        }
		    }
		});
		
		String deleteListOnClick =
			"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(
				pBundle.getString("menu.adminSuppressionList.query.delete")) + "'))";
		
		addItem(
		    new MenuItem(
		        "menu.adminSuppressionList.delete",
		        "/hosted/suppressionList/list_delete.action",
		        PulldownMenuItemBase.URLType.STRUTS2_ACTION,
		        deleteListOnClick,
		        null,
		        null,
		        "svg:menu.deleteSuppressionList",
		        ID)
		{
		    public synchronized String getID()
		    {
		        return DELETE_LIST;
		    }
		    
		    public synchronized void prepareForDisplay(javax.servlet.jsp.PageContext pContext)
		    throws InternalServerException
		    {
		        super.prepareForDisplay(pContext);
		        // Deleting the whole list needs three things: inherited visibility, a stored list,
		        // and no scope that currently uses it.
		        mVisible = mVisible && mExistingList && mUnusedList;
		        if (mVisible)
		        {
		            mEnabled = true;
		        }
		    }
		});
    }

    @Override
	public String getID()
    {
        return ID;
    }
    
    /**
     * Only visible to admins when the current application area is suppression list.
     */
    public synchronized void prepareForDisplay(PageContext pContext)
    throws InternalServerException
    {
        // The session is fetched outside the try because it is also needed after the visibility
        // check.
        HttpSession session = pContext.getSession();
        
        try
        {
            User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
            SuppressionList suppressionList = (SuppressionList)LUIMain.getFromSessionSafely(session,
            	SuppressionList.ADMIN_SESSION_KEY);
            // A sequence number of 0 or more counts as an existing list; -1 fails the test.
            mExistingList = suppressionList.getmSeqNo() > -1;
            // A null result from the cache means no scopes use the list. The cache lookup can
            // throw the store and remote exceptions handled below.
            mUnusedList = SuppressionListCache.getScopesUsingSuppressionList(
            	suppressionList.getmSeqNo()) == null;
            // Visibility depends only on admin rights and the SUPPRESSION_LIST area. The two list
            // flags affect only individual items.
            mVisible = user.isAdmin() &&
                ApplicationArea.get(session) == ApplicationArea.SUPPRESSION_LIST;
        }
        catch (InvalidUsageException ex)
        {
            // An InvalidUsageException from the session lookups hides the menu without raising an
            // error.
            mVisible = false;
        }
        catch (ZXObjectStoreException e)
        {
            // Store and remote failures during the usage check are wrapped in
            // InternalServerException, keeping the cause.
            throw new InternalServerException("Unable to determine if suppression list is used", e);
        }
        catch (ZXRemoteException e)
        {
            throw new InternalServerException("Unable to determine if suppression list is used", e);
        }

        if (mVisible)
        {
            // state used by the shared email address list menu items
            EmailAddressListViewData viewData = (EmailAddressListViewData)session.getAttribute(
                EmailAddressListViewData.SESSION_KEY);
            
            if (viewData == null)
            {
                // Without view data the inherited flags cannot be computed, so the menu is hidden
                // and super.prepareForDisplay is skipped.
                mVisible = false;
                return;
            }
            
            // True only when the column filter type is SHOW_ALL.
            mShowingAllAddresses =
                viewData.getColumnFilterType() == EmailAddressListViewData.ColumnFilterType.SHOW_ALL;
            // Any nonzero selection count sets the flag, for example 1 or 250.
            mHasSelectedAddresses =
                EmailAddressListSelectionState.get(pContext.getSession()).getCountOfSelectedEmailAddresses() > 0;
            // Runs last so the inherited items see the flags just set for this request.
            super.prepareForDisplay(pContext);
        }
    }
}
