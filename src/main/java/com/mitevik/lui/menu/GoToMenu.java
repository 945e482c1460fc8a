/*
 * Builds the Go To pull-down menu. The constructor adds a fixed sequence of entries and
 * separators, and each entry is an anonymous MenuItem subclass pinned to one of the ID constants.
 * On each display, prepareForDisplay reads the logged-in User from the session into mCurrentUser
 * and then runs the inherited display step. The entries' own prepareForDisplay overrides read that
 * field to set visibility, enablement and, for several entries, whether a click forwards to an
 * admin action or runs a page script. Click handlers read the user from the session again and
 * update session state: the application area or, for admins, the current admin object list.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.AdminDropInList;
import com.mitevik.lui.model.AdminObjectList;
import com.mitevik.lui.model.AdminSenderProfileList;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.report.model.AdminReportList;
import com.mitevik.lui.report.model.DeliveredRecipientsReportResult;
import com.mitevik.lui.targetGroups.model.AdminTargetGroupList;
import com.mitevik.lui.templates.model.AdminTemplateList;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Entries are created once per menu instance in the constructor and then reused, so only their
 * display fields (mVisible, mEnabled, mTextKey, mAction, mActionType, mOnClick) change between
 * displays, and a field a branch does not assign keeps its value from an earlier display.
 */
public class GoToMenu extends PulldownMenu {

    /**
     * Returned by the menu's getID and passed as the last constructor argument of every entry and
     * separator, whatever id was given to the GoToMenu constructor.
     */
    public static final String ID = "LUIGoToMenu";
    
    /**
     * Fixed ids returned by the entries' getID overrides, one constant per entry; the string
     * values do not always match the constant names, for example TEMPLATES is "contentTemplates"
     * and LOOKUP_TABLES is "lookups".
     */
    public static final String DASHBOARD = "dashboard";
    public static final String DELIVERY_STATISTICS = "deliveryStatistics";
    public static final String SYSTEM_METRICS = "systemMetrics";
    public static final String MAIL_JOBS = "mailJobs";
    public static final String WAREHOUSE = "warehouse";
    public static final String LOOKUP_TABLES = "lookups";
    public static final String TARGET_GROUPS = "targetGroups";
    public static final String TEMPLATES = "contentTemplates";
    public static final String DROP_INS = "dropIns";
    public static final String SENDER_PROFILES = "senderProfiles";
    public static final String REPORTS = "reports";
    
    /**
     * Holds the user read from the session on each prepareForDisplay. The entries'
     * prepareForDisplay methods read it, so it reflects the user of the most recent display of
     * this menu instance.
     */
    private User mCurrentUser;

    /**
     * Built from the simple class name, so it evaluates to "GoToMenu.onExplorerPageContextKey".
     */
    public static final String ON_EXPLORER_PAGE_CONTEXT_KEY = GoToMenu.class.getSimpleName() + ".onExplorerPageContextKey";

    public GoToMenu(String inId) {
        // The inId argument reaches the superclass here, but this class's getID returns ID rather
        // than inId.
        super(null , null, inId, true);

        // Entries are added in display order: dashboard, a separator, the two admin reports,
        // another separator, then mail jobs, reports, warehouse, target groups, lookup tables,
        // templates, drop-ins and sender profiles.
        addItem(
            new MenuItem("menu.goTo.dashboard",
                "home",
                PulldownMenuItemBase.URLType.FORWARD,
                null,
                null,
                null,
                "svg:menu.dashboard",
                ID)
            {

                // Each entry overrides getID to return its constant, so its id is the fixed string
                // whatever the base class would otherwise report.
                @Override
                public synchronized String getID() {
                    return DASHBOARD;
                }

            });
        // Separators get the same parent ID as the items, splitting the dashboard from the report
        // entries and those from the job and object entries.
        addItem(new PulldownMenuSeparator(ID));
        addItem(
            new MenuItem("menu.goTo.systemMetrics",
                "systemMetrics",
                PulldownMenuItemBase.URLType.FORWARD,
                "showBusy()",
                null,
                null,
                "svg:menu.systemMetricsReport",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return SYSTEM_METRICS;
                }

                @Override
                public synchronized void menuItemClicked(HttpSession inSession, String inAction) throws InvalidUsageException, InternalServerException,
                	ActionException, ZXObjectStoreException, ZXRemoteException {
                	
                	// The base click handling runs first, and the application area is switched to
                	// SYSTEM_REPORT only after it returns without throwing.
                	super.menuItemClicked(inSession, inAction);
                	
                	ApplicationArea.set(inSession, ApplicationArea.SYSTEM_REPORT);
                }

                @Override
                public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
                {
                    super.prepareForDisplay(inPageContext);
                    // Enablement and visibility both follow admin status, so a non-admin gets a
                    // hidden, disabled entry. mCurrentUser must already have been set by the
                    // menu's prepareForDisplay, or this call throws NullPointerException.
                    mEnabled = mCurrentUser.isAdmin();
                    mVisible = mCurrentUser.isAdmin();
                }
            });
        addItem(
            new MenuItem("menu.goTo.deliveryStatistics",
                "handledJobsDeliveryStatistics",
                PulldownMenuItemBase.URLType.FORWARD,
                "showBusy()",
                null,
                null,
                "svg:menu.deliveryStatisticsReport",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return DELIVERY_STATISTICS;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
                {
                    super.prepareForDisplay(inPageContext);
                    // Always enabled; only visibility depends on the user, and only admins see the
                    // entry.
                    mEnabled=true;
                    mVisible = mCurrentUser.isAdmin();
                }

                @Override
                public synchronized void menuItemClicked(HttpSession inSession, String inAction) throws InvalidUsageException, InternalServerException,
                	ActionException, ZXObjectStoreException, ZXRemoteException {
                	
                	super.menuItemClicked(inSession, inAction);
                	
                	// Clears any stored delivered-recipients report result before switching to the
                	// system report area, so no earlier result is left in the session when the
                	// statistics page opens.
                	inSession.removeAttribute(DeliveredRecipientsReportResult.SESSION_KEY);
                	ApplicationArea.set(inSession, ApplicationArea.SYSTEM_REPORT);
                }
            });
        addItem(new PulldownMenuSeparator(ID));
        // The action is empty with type HREF: the showMailJobs script does the navigation, and the
        // trailing return false in the handler stops the browser from following the link itself.
        addItem(
            new MenuItem("menu.goTo.mailJobs",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "showMailJobs(); return false",
                null,
                null,
                "svg:menu.jobsOverview",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return MAIL_JOBS;
                }

            });
        addItem(
            new MenuItem("menu.goTo.reports",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "showBusy()",
                null,
                null,
                "svg:menu.reports",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return REPORTS;
                }
                
                @Override
                public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
                {
                    super.prepareForDisplay(inPageContext);
                    // Only refines an entry the base display left visible. Admins get a forward to
                    // reportsAdmin with showBusy. Non-admins with report access get the
                    // showReports script. Anyone else gets the entry hidden, so a non-admin
                    // without report access ends with mVisible false even though the base set it
                    // true.
                    if (mVisible)
                    {
                        if (mCurrentUser.isAdmin())
                        {
                            mAction = "reportsAdmin";
                            mActionType = URLType.FORWARD;
                            mOnClick = "showBusy()";
                        }
                        else if (mCurrentUser.hasAccessToReports())
                        {
                            mOnClick = "showReports(); return false";
                        }
                        else
                        {
                            mVisible = false;
                        }
                    }
                }

				/**
				 * For admins, makes the admin report list the current admin object list and clears its selection.
				 */
				public void menuItemClicked(HttpSession inSession, String inAction) throws InvalidUsageException, InternalServerException,
						ActionException, ZXObjectStoreException, ZXRemoteException {

					super.menuItemClicked(inSession, inAction);

					// The decision uses the user stored in the session at click time, not
					// mCurrentUser, which holds the user of the most recent display of this menu.
					User theUser = (User) LUIMain.getFromSessionSafely(inSession, User.SESSION_KEY);
					if (theUser.isAdmin()) {
						// Stores the report list's session key, not the list itself, under the
						// current-list key, so the current admin list is found indirectly through
						// that key.
						inSession.setAttribute(AdminObjectList.CURRENT_ADMIN_OBJECT_LIST_SESSION_KEY, AdminReportList.SESSION_KEY);

						AdminReportList theAdminReportList = (AdminReportList) inSession.getAttribute(AdminReportList.SESSION_KEY);
						// The first admin click in a session creates and stores the list; later
						// clicks reuse the stored instance.
						if (theAdminReportList == null) {
							theAdminReportList = new AdminReportList();
							inSession.setAttribute(AdminReportList.SESSION_KEY, theAdminReportList);
						} else {

							// reset session object
							theAdminReportList.setSelectedObjects(null);
						}
					}

				}

            });
        // The text key is null here because prepareForDisplay chooses it on each display where the
        // entry is visible, one key for admins and another for other users.
        addItem(
            new MenuItem(null,
                "",
                PulldownMenuItemBase.URLType.HREF,
                "showBusy()",
                null,
                null,
                "svg:menu.listContainers",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return WAREHOUSE;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
                {
                    super.prepareForDisplay(inPageContext);
                    // Visibility is recomputed from the user and replaces whatever the base
                    // display set. The entry shows for admins, or for users that
                    // HostedUtil.canAccessDatasets accepts; for anyone else the text, action and
                    // click fields are left untouched.
                    mVisible = mCurrentUser.isAdmin() || HostedUtil.canAccessDatasets(mCurrentUser);
                    if (mVisible)
                    {
                        if (mCurrentUser.isAdmin())
                        {
                            mTextKey = "menu.goTo.adminSubscriberWarehouse";
                            mAction = "recipientRepositoryListAdmin";
                            mActionType = URLType.FORWARD;
                            mOnClick = "showBusy()";
                        }
                        else
                        {
                            // need to explicitly set text, action and on click method
                            // to that values given here
                            // else a previous setting could stay
                            mTextKey = "menu.goTo.subscriberWareHouse";
                            mAction = "";
                            mActionType = URLType.HREF;
                            mOnClick = "showWarehouse(); return false";
                        }
                    }
                }

                @Override
                public synchronized void menuItemClicked(HttpSession inSession, String inAction) throws InvalidUsageException, InternalServerException,
                	ActionException, ZXObjectStoreException, ZXRemoteException {
                	
                	super.menuItemClicked(inSession, inAction);
                	
                	User theUser = (User) LUIMain.getFromSessionSafely(inSession, User.SESSION_KEY);
                	// Only admins switch the application area to DATASET; for other users the
                	// click does nothing beyond the base handling.
                	if ( theUser.isAdmin() ) {
                		ApplicationArea.set(inSession, ApplicationArea.DATASET);
                	}
                }
                
            });
        addItem(
            new MenuItem("menu.goTo.targetGroups",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "showBusy()",
                null,
                null,
                "svg:menu.targetGroups",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return TARGET_GROUPS;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
                {
                    super.prepareForDisplay(inPageContext);
                    // Like the warehouse entry, this overrides the base visibility: admins, or
                    // users holding the ADMIN_TARGETGROUPS right, see it.
                    mVisible = mCurrentUser.isAdmin() || mCurrentUser.hasUserRight(UserRightType.ADMIN_TARGETGROUPS);
                    if (mVisible)
                    {
                        // Both branches assign action type, action and click script, so the
                        // entry's target depends only on the current user and not on an earlier
                        // display. An admin forwards to targetGroupsAdmin; other visible users run
                        // showTargetGroups.
                        if (mCurrentUser.isAdmin())
                        {
                            mActionType = URLType.FORWARD;
                            mAction = "targetGroupsAdmin";
                            mOnClick = "showBusy()";
                        }
                        else
                        {
                            mActionType = URLType.HREF;
                            mAction = "";
                            mOnClick = "showTargetGroups(); return false";
                        }
                    }
                }

				/**
				 * For admins, makes the admin target group list the current admin object list and clears its selection.
				 */
				public void menuItemClicked(HttpSession inSession, String inAction) throws InvalidUsageException, InternalServerException,
						ActionException, ZXObjectStoreException, ZXRemoteException {

					super.menuItemClicked(inSession, inAction);

					// The user is taken from the session at click time.
					User theUser = (User) LUIMain.getFromSessionSafely(inSession, User.SESSION_KEY);
					if (theUser.isAdmin()) {
						inSession.setAttribute(AdminObjectList.CURRENT_ADMIN_OBJECT_LIST_SESSION_KEY, AdminTargetGroupList.SESSION_KEY);

						AdminTargetGroupList theAdminTargetGroupList = (AdminTargetGroupList) inSession.getAttribute(AdminTargetGroupList.SESSION_KEY);
						if (theAdminTargetGroupList == null) {
							theAdminTargetGroupList = new AdminTargetGroupList();
							inSession.setAttribute(AdminTargetGroupList.SESSION_KEY, theAdminTargetGroupList);
						} else {

							// reset session object
							theAdminTargetGroupList.setSelectedObjects(null);
						}
					}

				}
            });
        addItem(
            new MenuItem("menu.goTo.lookupTables",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "showLookupTables(); return false",
                null,
                null,
                "svg:menu.lookupTable",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return LOOKUP_TABLES;
                }
                
                @Override
                public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
                {
                    super.prepareForDisplay(inPageContext);
                    // Shown only when the base display left it visible, the user is not an admin
                    // and holds ADMIN_DATASETS. An admin with that right still does not see it,
                    // because admins reach data through the warehouse entry's admin action.
                    mVisible = mVisible && !mCurrentUser.isAdmin() && mCurrentUser.hasUserRight(UserRightType.ADMIN_DATASETS);
                }

            });
        // Text key is null because prepareForDisplay picks either the admin or the user template
        // key whenever the entry stays visible.
        addItem(
            new MenuItem(null,
                "",
                PulldownMenuItemBase.URLType.FORWARD,
                "showBusy()",
                null,
                null,
                "svg:menu.contentTemplates",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return TEMPLATES;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
                {
                    super.prepareForDisplay(inPageContext);
                    if (mVisible)
                    {
                        // Admins forward to templatesAdmin. Non-admins need the CONTENT_TEMPLATES
                        // right to get the showTemplates script with type HREF; without it the
                        // entry is hidden.
                        if (mCurrentUser.isAdmin())
                        {
                            mTextKey = "menu.goTo.templatesAdmin";
                            mAction = "templatesAdmin";
                            mActionType = URLType.FORWARD;
                            mOnClick = "showBusy()";
                        }
                        else
                        {
                            if (mCurrentUser.hasUserRight(UserRightType.CONTENT_TEMPLATES))
                            {
                                mTextKey = "menu.goTo.templatesUser";
                                mOnClick = "showTemplates(); return false;";
                                mActionType = URLType.HREF;
                            }
                            else
                            {
                                mVisible = false;
                            }
                        }
                    }
                }

				/**
				 * For admins, makes the admin template list the current admin object list and clears its selection.
				 */
				public void menuItemClicked(HttpSession inSession, String inAction) throws InvalidUsageException, InternalServerException,
						ActionException, ZXObjectStoreException, ZXRemoteException {

					super.menuItemClicked(inSession, inAction);

					User theUser = (User) LUIMain.getFromSessionSafely(inSession, User.SESSION_KEY);
					if (theUser.isAdmin()) {
						inSession.setAttribute(AdminObjectList.CURRENT_ADMIN_OBJECT_LIST_SESSION_KEY, AdminTemplateList.SESSION_KEY);

						AdminTemplateList theAdminTemplateList = (AdminTemplateList) inSession.getAttribute(AdminTemplateList.SESSION_KEY);
						if (theAdminTemplateList == null) {
							theAdminTemplateList = new AdminTemplateList();
							inSession.setAttribute(AdminTemplateList.SESSION_KEY, theAdminTemplateList);
						} else {

							// reset session object
							theAdminTemplateList.setSelectedObjects(null);
						}
					}
				}

            });
        // The URL type is null at construction; a visible entry gets FORWARD for admins or HREF
        // for users with the DROP_INS right during prepareForDisplay.
        addItem(
            new MenuItem("menu.goTo.dropIns",
                "",
                null,
                "showBusy()",
                null,
                null,
                "svg:menu.dropIns",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return DROP_INS;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
                {
                    super.prepareForDisplay(inPageContext);
                    if (mVisible)
                    {
                        // Admins forward to dropInsAdmin with showBusy. A non-admin with DROP_INS
                        // gets the showDropIns script, and a non-admin without it gets a hidden
                        // entry.
                        if (mCurrentUser.isAdmin())
                        {
                            mAction = "dropInsAdmin";
                            mActionType = URLType.FORWARD;
                            mOnClick = "showBusy()";
                        }
                        else
                        {
                            if (mCurrentUser.hasUserRight(UserRightType.DROP_INS))
                            {
                                mOnClick = "showDropIns(); return false;";
                                mActionType = URLType.HREF;
                            }
                            else
                            {
                                mVisible = false;
                            }
                        }
                    }                    
                }

				/**
				 * For admins, makes the admin drop-in list the current admin object list and clears its selection.
				 */
				public void menuItemClicked(HttpSession inSession, String inAction) throws InvalidUsageException, InternalServerException,
						ActionException, ZXObjectStoreException, ZXRemoteException {

					super.menuItemClicked(inSession, inAction);

					User theUser = (User) LUIMain.getFromSessionSafely(inSession, User.SESSION_KEY);
					if (theUser.isAdmin()) {
						inSession.setAttribute(AdminObjectList.CURRENT_ADMIN_OBJECT_LIST_SESSION_KEY, AdminDropInList.SESSION_KEY);

						AdminDropInList theAdminDropInList = (AdminDropInList) inSession.getAttribute(AdminDropInList.SESSION_KEY);
						if (theAdminDropInList == null) {
							theAdminDropInList = new AdminDropInList();
							inSession.setAttribute(AdminDropInList.SESSION_KEY, theAdminDropInList);
						} else {

							// reset session object
							theAdminDropInList.setSelectedObjects(null);
						}
					}
				}

            });
        // As with drop-ins, the URL type starts null and is set in prepareForDisplay for each
        // visible case.
        addItem(
            new MenuItem("menu.goTo.senderProfiles",
                "",
                null,
                "showBusy()",
                null,
                null,
                "svg:menu.senderProfiles",
                ID)
            {

                @Override
                public synchronized String getID() {
                    return SENDER_PROFILES;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
                {
                    super.prepareForDisplay(inPageContext);
                    if (mVisible)
                    {
                        // Admins forward to senderProfilesAdmin. Non-admins need the PROFILES
                        // right for the showSenderProfiles script; otherwise the entry is hidden.
                        if (mCurrentUser.isAdmin())
                        {
                            mAction = "senderProfilesAdmin";
                            mActionType = URLType.FORWARD;
                        }
                        else
                        {
                            if (mCurrentUser.hasUserRight(UserRightType.PROFILES))
                            {
                                mOnClick = "showSenderProfiles(); return false;";
                                mActionType = URLType.HREF;
                            }
                            else
                            {
                                mVisible = false;
                            }
                        }
                    }                    
                }

				/**
				 * For admins, makes the admin sender profile list the current admin object list and clears its selection.
				 */
				public void menuItemClicked(HttpSession inSession, String inAction) throws InvalidUsageException, InternalServerException,
						ActionException, ZXObjectStoreException, ZXRemoteException {

					super.menuItemClicked(inSession, inAction);

					User theUser = (User) LUIMain.getFromSessionSafely(inSession, User.SESSION_KEY);
					if (theUser.isAdmin()) {
						inSession.setAttribute(AdminObjectList.CURRENT_ADMIN_OBJECT_LIST_SESSION_KEY, AdminSenderProfileList.SESSION_KEY);

						AdminSenderProfileList theAdminSenderProfileList = (AdminSenderProfileList) inSession.getAttribute(AdminSenderProfileList.SESSION_KEY);
						if (theAdminSenderProfileList == null) {
							theAdminSenderProfileList = new AdminSenderProfileList();
							inSession.setAttribute(AdminSenderProfileList.SESSION_KEY, theAdminSenderProfileList);
						} else {

							// reset session object
							theAdminSenderProfileList.setSelectedObjects(null);
						}
					}
				}

            });
    }

    /**
     * Returns the class constant rather than the id passed to the constructor.
     */
    public synchronized String getID() {
        return ID;
    }

    public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException {

        try {

            // The user must be stored before the inherited display step, because the entries'
            // prepareForDisplay overrides dereference mCurrentUser.
            mCurrentUser =(User) LUIMain.getFromSessionSafely(inPageContext.getSession(), User.SESSION_KEY);
            
            super.prepareForDisplay(inPageContext);

        }
        catch (InvalidUsageException e) {

            // If the user cannot be read, the whole menu is hidden and the inherited display step
            // is skipped. mCurrentUser keeps whatever value it had from an earlier display, or
            // null on the first one.
            mVisible = false;
        }

    }

}
