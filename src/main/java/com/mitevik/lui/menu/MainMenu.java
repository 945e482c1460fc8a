/*
 * Builds the per-session menu tree: a root with no title that holds a top-level menu and a back
 * item. The top-level menu's items depend on whether the session's user is an admin. For
 * non-admins, its constructor also looks up the WA address and access URL into this object's
 * fields. The back item copies the page's back button and keeps it in the session between render
 * modes. While this object is bound to a session, an admin's Listserv menu is kept in a static
 * table so that updateListservForAdminMenus can refresh every bound admin menu.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.PageUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.struts.PulldownMenuTag;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.LUIBackButton;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.jsp.PageContext;

/**
 * This menu represents a virtual empty menu root. It contains the top-level menus as first-level menu items.
 *
 */
public class MainMenu extends PulldownMenu implements HttpSessionBindingListener
{
	/**
	 * Returned by getID of the root and passed to the top-level menu, the back item and the
	 * non-admin separator.
	 */
	public static final String ID = "LUIMainMenu";
	/**
	 * Given as the last constructor argument to every item the top-level menu adds.
	 */
	public static final String TOP_LEVEL_ID = "LUITopLevelMenu";
	public static final String BACK = "back";
	public static final String SWITCH_TO_HUB = "SwitchToHub"; 

	/**
	 * Class.toString gives "class " plus the full name, so the key is "SESSION#class
	 * com.mitevik.lui.menu.MainMenu".
	 */
	public static final String SESSION_KEY = "SESSION#" + MainMenu.class;

	/**
	 * Page-context attribute compared by identity with PulldownMenuTag.RenderMode.INITIAL to tell
	 * the initial render apart from later ones.
	 */
	public static final String RENDER_MODE_PAGE_CONTEXT_KEY = PulldownMenuTag.RenderMode.class + ".pageContextKey";
	/**
	 * Session attribute holding the LUIBackButton seen on the last initial render, or absent if
	 * there was none.
	 */
	public static final String RENDER_MODE_SESSION_KEY = PulldownMenuTag.RenderMode.class + ".sessionKey";

	/**
	 * Set from the hub settings in the non-admin branch of the TopLevelMenu constructor, or later
	 * through setCurrentWAAccessDataForAdmin.
	 */
	private String mWAAccessURL;
	private String mWAAccountAddress;
	/**
	 * Assigned only for admins; while it stays null, valueBound and valueUnbound do nothing.
	 */
	private AdminListservMenu mListservForAdminMenu;

	/**
	 * Hidden by default and shown only when a back button applies; it then takes over that
	 * button's action, action type, onClick and return area.
	 */
	private static class BackToMenuItem extends MenuItem
	{
		private final HttpSession mSession;
		private ApplicationArea mApplicationArea;

		BackToMenuItem(HttpSession session)
		{
			super(null, "", null, null, null, null, "svg:menu.back", ID);
			mSession = session;
		}

        @Override
        public synchronized String getID()
        {
            return BACK;
        }

        @Override
		public synchronized void menuItemClicked(HttpSession session, String itemParam)
			throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException, ZXRemoteException
		{
            // The area was copied from the back button in the last prepareForDisplay; if it is
            // null, the session's application area is left as it is.
            if (mApplicationArea != null)
            {
                ApplicationArea.set(session, mApplicationArea);
            }
            super.menuItemClicked(session, itemParam);
		}

        @Override
		public synchronized void prepareForDisplay(PageContext pageContext)
			throws InternalServerException
		{
			super.prepareForDisplay(pageContext);
			// Reset on every display, so the item stays hidden unless a back button is found
			// below.
			mVisible = false;
			LUIBackButton backButton;
			// On the initial render the page's own back button decides, and the session is updated
			// so that later renders of the same page give the same result.
			if (pageContext.getAttribute(RENDER_MODE_PAGE_CONTEXT_KEY) == PulldownMenuTag.RenderMode.INITIAL)
			{
				backButton = (LUIBackButton) PageUtil.getBackButton(pageContext);
				if (backButton != null)
				{
					// if a back button access is returned by PageUtil.getBackButton, the back button on the page
					// is shown. Therefore, the back button must also be shown in the menu. Therefore, its state
					// must be stored in the session.
					mSession.setAttribute(RENDER_MODE_SESSION_KEY, backButton);
				}
				else
				{
					// no back button is displayed on the page of this request. No back menu item must be shown.
					mSession.removeAttribute(RENDER_MODE_SESSION_KEY);
				}
			}
			else
			{
				// In other render modes the button stored by the last initial render is reused;
				// this is null if none was stored.
				backButton = (LUIBackButton) mSession.getAttribute(RENDER_MODE_SESSION_KEY);
			}
			// if a back button is displayed on the page, a back menu item must also be displayed in the menu and
			// it must have identical parameters as the back menu item.
			if (backButton != null)
			{
				mVisible = true;
				mAction = backButton.getAction();
				mActionType = backButton.getActionType();
				mOnClick = backButton.getOnClick();
				mApplicationArea = backButton.getReturnToArea();
                // With no action, the item becomes an empty href and the click handler ends with
                // "return false", so the link is not followed. For example, an onClick of
                // "goBack()" becomes "goBack(); return false".
                if (mAction == null)
                {
                    mAction = "";
                    mActionType = PulldownMenuItemBase.URLType.HREF;
                    mOnClick += "; return false";
                }
				// Clears any action URL left over from an earlier display.
				mActionURL = null;
			}
		}
	}

	/**
	 * A non-static inner class, so its constructor can fill the outer menu's WA fields and
	 * mListservForAdminMenu.
	 */
	private class TopLevelMenu extends PulldownMenu
	{
		private TopLevelMenu(final HttpSession session)
		{
			super(null, "svg:menu.main", MainMenu.ID, false);
			// The user must already be in the session under User.SESSION_KEY; isAdmin is called on
			// it without a null check.
			final User currentUser = (User) session.getAttribute(User.SESSION_KEY);

			// befüllen mit menuitems
			this.addItem(new MenuItem("menu.switchToHub", "/switchToHUB.do", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, "svg:menu.listserv", TOP_LEVEL_ID)
            {
                @Override
                public synchronized String getID()
                {
                    return SWITCH_TO_HUB;
                }

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
				{
					// Visibility is worked out again on every display from the user captured at
					// construction.
					super.prepareForDisplay(pageContext);
        			// only admin users may see this menu item
        			mVisible = currentUser.isAdmin();
				}
			});
			this.addItem(new GoToMenu(TOP_LEVEL_ID));
			// Only non-admins get a separator after the GoTo menu.
			if (!currentUser.isAdmin())
			{
				this.addItem(new PulldownMenuSeparator(MainMenu.ID));
			}
            this.addItem(new CreateMenu(currentUser, TOP_LEVEL_ID)); // 'Create' menu
            this.addItem(new UtilityMenu(currentUser, TOP_LEVEL_ID)); // 'Utility' menu

            // list management start
        	if (currentUser.isAdmin())
        	{
                // Kept in a field so that valueBound and valueUnbound can register and remove it.
                mListservForAdminMenu = new AdminListservMenu(session, TOP_LEVEL_ID);
                this.addItem(mListservForAdminMenu);
            }
        	else
        	{
                // Cleared first, so both stay null when WA access is not allowed.
                mWAAccountAddress = null;
                mWAAccessURL = null;
                CacheScopeHubSettings settings = new CacheScopeHubSettings(currentUser);
                // Stays -1 when the lookup throws, so a failed lookup is handled like an account
                // the Hub does not manage.
                int identitySeqNo = -1;
                try
                {
                    identitySeqNo = LUIMain.getAccountValidator().getIdentitySeqNo(currentUser.getmRef());
                }
                catch (ZXObjectStoreException | ZXRemoteException e)
                {
                    // nothing to do
                }
                if (settings.ismWAAccessAllowed())
                {
                    HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
                    // A negative number selects the account-to-WA-address mapping. Otherwise the
                    // identity number is the key into the identity mappings.
                    if (identitySeqNo < 0) // not (yet) managed by Hub ?
                    {
                        mWAAccountAddress = (String) hubRegistry.get(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS, HUBReg.Entry.make(currentUser.getmRef()));
                    }
                    else // managed by Hub ?
                    {
                        mWAAccountAddress = (String) hubRegistry.get(HUBReg.Key.IDENTITY_MAPPINGS, HUBReg.Entry.make(Integer.valueOf(identitySeqNo)));
                    }
                    mWAAccessURL = settings.getmWAAccessURL();
                    // The Listserv menu is added only when an access URL exists; the account
                    // address passed with it may still be null.
                    if (mWAAccessURL != null)
                    {
                        this.addItem(new ListservMenu(null, mWAAccessURL, mWAAccountAddress, session, TOP_LEVEL_ID));
                    }
                }
        	}
            // Closes the list management section for both admins and non-admins.
            this.addItem(new PulldownMenuSeparator(TOP_LEVEL_ID, true));
            // list management end

            LUIResources bundle = LUIMain.getBundle(session);

				// Admins get the admin list editors; all other users get the per-object edit
				// menus.
				if (currentUser.isAdmin())
        	{
				this.addItem(new AdminJobListEditMenu(TOP_LEVEL_ID));
				this.addItem(new AdminTargetGroupListEditMenu(TOP_LEVEL_ID));
				this.addItem(new AdminSuppressionListEditMenu(TOP_LEVEL_ID, bundle));
                this.addItem(new AdminSuppressionListOverviewEditMenu(TOP_LEVEL_ID));
                this.addItem(new AdminUserTemplateListEditMenu(TOP_LEVEL_ID));
                this.addItem(new AdminDropInListEditMenu(TOP_LEVEL_ID));
                this.addItem(new AdminSenderProfileListEditMenu(TOP_LEVEL_ID));
                this.addItem(new AdminReportListEditMenu(TOP_LEVEL_ID));
        	}
        	else
        	{
            	this.addItem(new MailJobsEditMenu(currentUser, TOP_LEVEL_ID, bundle));
            	this.addItem(new ContentEditMenu(TOP_LEVEL_ID));
				this.addItem(new ABSplitJobEditMenu(TOP_LEVEL_ID, bundle));
            	this.addItem(new ReportFolderEditMenu(TOP_LEVEL_ID));
            	this.addItem(new ReportEditMenu(TOP_LEVEL_ID, bundle));
                this.addItem(new JobReportDownloadMenu(TOP_LEVEL_ID));
				this.addItem(new SystemReportEditMenu(currentUser, TOP_LEVEL_ID));
            	this.addItem(new ReportDataSourceEditMenu(TOP_LEVEL_ID, bundle));
				this.addItem(new ViewSubscribersWithJobActivityMenu(currentUser, TOP_LEVEL_ID, bundle));
				this.addItem(new DatasetsTreeAnchorNodeMenu(TOP_LEVEL_ID));
				this.addItem(new DatasetEditMenu(currentUser, TOP_LEVEL_ID, bundle));
            	this.addItem(new ListCategoryEditMenu(TOP_LEVEL_ID));
            	this.addItem(new SuppressionListMenu(TOP_LEVEL_ID, bundle));
            	this.addItem(new HostedListEditMenu(currentUser, TOP_LEVEL_ID, bundle));
            	this.addItem(new CustomizationWorkflowActionsMenu(TOP_LEVEL_ID, bundle));
            	this.addItem(new SubscriberPagesMenu(TOP_LEVEL_ID));
            	this.addItem(new SelectionListFolderEditMenu(TOP_LEVEL_ID));
				this.addItem(new SelectionListEditMenu(TOP_LEVEL_ID, bundle));
                this.addItem(new TargetGroupFolderEditMenu(TOP_LEVEL_ID));
                this.addItem(new TargetGroupEditMenu(TOP_LEVEL_ID, bundle));
                this.addItem(new UserTemplateFolderEditMenu(TOP_LEVEL_ID));
                this.addItem(new UserTemplateEditMenu(TOP_LEVEL_ID, bundle));
                this.addItem(new TemplateEditorMenu(TOP_LEVEL_ID));
                this.addItem(new SystemTemplateFolderEditMenu(TOP_LEVEL_ID));
                this.addItem(new SystemTemplateEditMenu(TOP_LEVEL_ID));
                this.addItem(new DropInFolderEditMenu(TOP_LEVEL_ID));
                this.addItem(new DropInEditMenu(TOP_LEVEL_ID, bundle));
                this.addItem(new SenderProfileFolderEditMenu(TOP_LEVEL_ID));
                this.addItem(new SenderProfileEditMenu(TOP_LEVEL_ID, bundle));
        	}
		}

		@Override
        public String getID()
		{
			return TOP_LEVEL_ID;
		}
	}

	/**
	 * Constructs the menu.
	 *
	 * @param session The current session.
	 */
	public MainMenu(final HttpSession session)
	{
		super(null, null, null, false);

		// The TopLevelMenu constructor sets the WA fields and mListservForAdminMenu, so they are
		// filled by the time this constructor returns.
		this.addItem(new TopLevelMenu(session));
		this.addItem(new BackToMenuItem(session));
	}

    @Override
	public synchronized String getID()
	{
		return MainMenu.ID;
	}

    public synchronized String getmWAAccountAddress()
    {
        return mWAAccountAddress;
    }

    public synchronized String getmWAAccessURL()
    {
        return mWAAccessURL;
    }

    /**
     * Overwrites the values found at construction; it shares the object lock with the two getters.
     */
    public synchronized void setCurrentWAAccessDataForAdmin(String mWAAccessURL, String mWAAccountAddress)
    {
        this.mWAAccessURL = mWAAccessURL;
        this.mWAAccountAddress = mWAAccountAddress;
    }

    // list management start
	private static final Hashtable<AdminListservMenu, HttpSession> LISTSERV_FOR_ADMIN_MENUS = new Hashtable<>();

    /**
     * Called by the servlet container when this menu is stored as a session attribute. Only admin
     * menus are entered, with the session that their updateItems calls need.
     */
    @Override
    public synchronized void valueBound(HttpSessionBindingEvent event)
    {
        if (mListservForAdminMenu != null)
        {
            LISTSERV_FOR_ADMIN_MENUS.put(mListservForAdminMenu, event.getSession());
        }
    }

    /**
     * Called when the attribute is removed or the session ends, so a discarded admin menu is no
     * longer refreshed.
     */
    @Override
    public synchronized void valueUnbound(HttpSessionBindingEvent event)
    {
        if (mListservForAdminMenu != null)
        {
            LISTSERV_FOR_ADMIN_MENUS.remove(mListservForAdminMenu);
        }
    }

    /**
     * Copies the table while holding its monitor, which Hashtable's own methods also lock on. The
     * updateItems calls then run on the copy without that lock, so binding and unbinding during
     * the loop cannot disturb the iteration.
     */
    public static void updateListservForAdminMenus()
    {
        Hashtable<AdminListservMenu, HttpSession> snapshot;
        synchronized (LISTSERV_FOR_ADMIN_MENUS)
        {
            snapshot = new Hashtable<>(LISTSERV_FOR_ADMIN_MENUS);
        }
        for (Map.Entry<AdminListservMenu, HttpSession> entry : snapshot.entrySet())
        {
            entry.getKey().updateItems(entry.getValue());
        }
    }
    // list management end
}
