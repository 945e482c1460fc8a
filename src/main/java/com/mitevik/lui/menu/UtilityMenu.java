/*
 * Builds the utility pulldown menu. The constructor adds a fixed list of items, each an anonymous
 * MenuItem with its own ID constant, and most of them override prepareForDisplay to decide
 * visibility from the signed-in user's admin status and rights. The menu's own prepareForDisplay
 * loads that user from the session into mCurrentUser and caches the scope-wide-settings right
 * before it delegates to the base class. The item overrides read those two fields, so this class
 * sets mCurrentUser only once that method has run. A development-only reload item is added through
 * an assertion.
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
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.EmailAddressReportAction;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ClassicListservListConversionSet;
import com.mitevik.lui.model.EmailAddressReport;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Utility list.
 */
@SuppressWarnings("serial")
public class UtilityMenu extends PulldownMenu
{
  /**
   * Identifier of this menu. Every item receives it as its final constructor argument, and getID
   * returns it.
   */
  public static final String ID = "LUIUtilityMenu";

  /**
   * Item IDs returned by the anonymous items' getID overrides, one constant per item.
   */
  public static final String CORPORATE_IDENTITY = "corporateIdentity";

  public static final String REFRESH_RESOURCES = "resources";
  public static final String PRINT_PAGE = "printPage";

  public static final String SOCIAL_MEDIA_SETTINGS = "socialMediaSettings";

  public static final String SUPPRESSION_LISTS = "suppressionLists";
  public static final String SUPPRESSION_LIST_ENTRIES = "suppressionListEntries";
  public static final String BOUNCE_PROCESSING = "bounces";
  public static final String ACTION_TRACKING = "actionTracking";
  public static final String EMAIL_ADDRESS_DATA_REPORT = "emailAddressDataReport";

  public static final String LIST_CONVERSIONS_OVERVIEW = "listConversionsOverview";

  public static final String DATABASE_CONNECTIONS = "databaseConnections";

  public static final String GROUP_USERS = "groupUsers";
  public static final String USER_RIGHTS = "userRights";

  /**
   * Assigned only in prepareForDisplay, from the session, and not from the constructor argument.
   * The item overrides dereference it.
   */
  private User mCurrentUser;
  /**
   * Cached result of hasUserRight(EDIT_SCOPE_WIDE_SETTINGS) for the session user, refreshed each
   * time this menu's prepareForDisplay succeeds.
   */
  private boolean mMayEditScopeWideSettings;

  /**
   * Constructs the list.
   *
   * @param currentUser
   *          The current user.
   */
  public UtilityMenu(User currentUser, String userAgent)
  {
    // Only the admin flag of the constructor's user reaches the base class; the user object itself
    // is not kept here.
    super("menu.utility.menuName", "svg:menu.utility", userAgent, currentUser.isAdmin());

    // The push-service submenu is added before every other item and is given this menu's ID.
    addItem(new PushServiceMenu(getID()));
    
    // Points at a Struts 2 action path rather than a forward name, with showBusy() passed as the
    // item's client-side script.
    addItem(new MenuItem(
        "menu.goTo.suppressionLists"
        ,
        "/hosted/suppressionList/list_showAll.action"
        ,
        URLType.STRUTS2_ACTION
        ,
        "showBusy()"
        ,
        null
        ,
        null
        ,
        "svg:menu.suppressionList",
        ID) {

          @Override
          public synchronized String getID()
          {
            return SUPPRESSION_LISTS;
          }

    		  @Override
          public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
          {
            super.prepareForDisplay(pageContext);
            // Keeps the base class's decision and narrows it to admins, so a non-admin never sees
            // this item.
            mVisible = mVisible && mCurrentUser.isAdmin();
            // The item is disabled whenever it is hidden.
            mEnabled = mVisible;
          }});

    addItem(new MenuItem(
            "menu.utility.socialMediaSettings"
            , 
            "socialMediaSettings"
            , 
            URLType.FORWARD
            , 
            "showBusy()"
            , 
            null
            , 
            null
            ,
            "svg:menu.socialMediaSettings",
            ID) {

      @Override
      public synchronized String getID() {
        return SOCIAL_MEDIA_SETTINGS;
      }
      
      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
              throws InternalServerException {
        super.prepareForDisplay(pageContext);
        // Overwrites whatever the base class chose: only non-admins who hold the scope-wide
        // settings right see it. For example, an admin with that right still does not.
        mVisible = !mCurrentUser.isAdmin()  && mMayEditScopeWideSettings;
        mEnabled = mVisible;
      }});
    
    addItem(new MenuItem(
        "menu.utility.corporateIdentityOverview"
        , 
        "corporateIdentity"
        ,
        URLType.FORWARD
        , 
        "showBusy()"
        , 
        null
        , 
        null
        ,
        "svg:menu.corporateIdentity",
        ID) {

      @Override
      public synchronized String getID() {
        return CORPORATE_IDENTITY;
      }

      
      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
              throws InternalServerException {
        super.prepareForDisplay(pageContext);
        // Same condition as the social media item, but mEnabled is left as the base class set it.
        mVisible = !mCurrentUser.isAdmin() && mMayEditScopeWideSettings;

      }});

    addItem(new MenuItem(
        "menu.utility.databaseConnections"
        ,
        "databaseConnections"
        ,
        URLType.FORWARD
        ,
        "showBusy()"
        ,
        null
        ,
        null
        ,
        "svg:menu.userDatabaseConnections",
        ID) {

          @Override
          public synchronized String getID()
          {
              return DATABASE_CONNECTIONS;
          }

          @Override
          public synchronized void prepareForDisplay(PageContext pageContext)
                  throws InternalServerException
          {
            super.prepareForDisplay(pageContext);
              // Ignores the base class result. Either being an admin or holding the scope-wide
              // right is enough, so an admin sees this item even without the right.
              mVisible = (mCurrentUser.isAdmin() || mMayEditScopeWideSettings);
              mEnabled = mVisible;
          }});
    
    addItem(new MenuItem(
            "menu.utility.actionTracking"
            ,
            "actionTracking"
            ,
            URLType.FORWARD
            ,
            "showBusy()"
            ,
            null
            ,
            null
            ,
            "svg:menu.actionTracking",
            ID) {

      @Override
      public synchronized String getID()
      {
        return ACTION_TRACKING;
      }

      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
              throws InternalServerException
      {
        super.prepareForDisplay(pageContext);
        // Shown to non-admins only, and only when ActionTrackingSettings reports action tracking
        // enabled for this user.
        mVisible = !mCurrentUser.isAdmin() && ActionTrackingSettings.isActionTrackingEnabled(mCurrentUser);
        mEnabled = mVisible;
      }});
    
    addItem(new MenuItem(
	        "menu.utility.suppressionList"
	        ,
	        "/hosted/suppressionList/listEntries_show.action"
	        ,
	        URLType.STRUTS2_ACTION
	        ,
	        "showBusy()"
	        ,
	        null
	        ,
	        null
	        ,
                "svg:menu.suppressionList",
                ID) {

	          @Override
	          public synchronized String getID()
	          {
	            return SUPPRESSION_LIST_ENTRIES;
	          }

	          @Override
	          public synchronized void prepareForDisplay(PageContext pageContext)
	                  throws InternalServerException
	          {
	            super.prepareForDisplay(pageContext);
	            // All three must hold: the base class left it visible, the user is not an admin,
	            // and the user has EDIT_SUPPRESSION_LIST_DATA. So an admin sees the suppression
	            // lists item above but never this entries item.
	            mVisible = mVisible
	                && !mCurrentUser.isAdmin()
	                && mCurrentUser.hasUserRight(UserRightType.EDIT_SUPPRESSION_LIST_DATA);
	            mEnabled = mVisible;
	          }});

    addItem(new MenuItem(
	        "menu.utility.bounceProcessing"
	        ,
	        "bounceRemovalSettings"
	        ,
	        URLType.FORWARD
	        ,
	        "showBusy()"
	        ,
	        null
	        ,
	        null
	        ,
                "svg:menu.bounceProcessing",
                ID) {

	          @Override
	          public synchronized String getID()
	          {
	            return BOUNCE_PROCESSING;
	          }

	          @Override
	          public synchronized void prepareForDisplay(PageContext pageContext)
	                  throws InternalServerException
	          {
	            super.prepareForDisplay(pageContext);
	  	        // Replaces the base class result with two checks on the user: the ADMIN_DATASETS
	  	        // right and dataset access according to HostedUtil. mEnabled is not touched here.
	  	        mVisible = mCurrentUser.hasUserRight(UserRightType.ADMIN_DATASETS) &&
	  	                   HostedUtil.canAccessDatasets(mCurrentUser) ;
	          }});
    
    addItem(new MenuItem(
            "menu.goTo.userList"
            , 
            "userList"
            , 
            URLType.FORWARD
            , 
            "showBusy()"
            , 
            null
            , 
            null
            ,
            "svg:menu.groupUsers", 
            ID) {

      @Override
      public synchronized String getID()
      {
        return GROUP_USERS;
      }

	      @Override
	      public synchronized void prepareForDisplay(PageContext pageContext)
              throws InternalServerException
	      {
          super.prepareForDisplay(pageContext);
          // Restricted to group admins on top of the base class decision.
          mVisible = mVisible && mCurrentUser.isGroupAdmin();
      }});

    addItem(new MenuItem(
	        "menu.goTo.userRights"
	        ,
	        "/groupAdministration/userRights_showInput.action"
	        ,
	        URLType.STRUTS2_ACTION
	        ,
	        "showBusy()"
	        ,
	        null
	        ,
	        null
	        ,
                "svg:menu.userRights", 
                ID) {

	          @Override
	          public synchronized String getID() {
		          return USER_RIGHTS;
	          }

	          @Override
	          public synchronized void prepareForDisplay(PageContext pageContext)
	                  throws InternalServerException
	          {
		          super.prepareForDisplay(pageContext);
		          // Same group-admin restriction as the user list item.
		          mVisible = mVisible && mCurrentUser.isGroupAdmin();
	          }});
    
    addItem(new MenuItem(
            "menu.utility.emailAddressDataReport"
            ,
            "emailAddressDataReport"
            ,
            URLType.FORWARD
            ,
            "showBusy()"
            ,
            null
            ,
            null
            ,
                "svg:menu.emailAddressReport", 
                ID) {

      @Override
      public synchronized String getID()
      {
        return EMAIL_ADDRESS_DATA_REPORT;
      }

      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
      throws InternalServerException
      {
        super.prepareForDisplay(pageContext);
        // Depends solely on the DATA_PROTECTION_OFFICER right and overrides the base class result.
        mVisible = mCurrentUser.hasUserRight(UserRightType.DATA_PROTECTION_OFFICER) ;
      }

      @Override
      public synchronized void menuItemClicked(HttpSession session, String actionType)
              throws InvalidUsageException, InternalServerException,
              ActionException, ZXObjectStoreException, ZXRemoteException
      {
          // A report from an earlier visit may already be stored in the session under the action's
          // key.
          EmailAddressReport oldReport = (EmailAddressReport)session.getAttribute(EmailAddressReportAction.REPORT_RESULT_SESSION_KEY);
          if(oldReport != null)
          {
              // Builds and runs a fresh report for the same address and stores it in place of the
              // old one, so reopening the page shows current data. When no report is stored,
              // nothing is run.
              EmailAddressReport resetedReport = new EmailAddressReport(session, mCurrentUser, oldReport.getAddress());
              resetedReport.execute();
              session.setAttribute(EmailAddressReportAction.REPORT_RESULT_SESSION_KEY, resetedReport);
          }
          // Delegates only after the refresh, so the regular click handling finds the new report
          // in the session.
          super.menuItemClicked(session, actionType);
      }

    });
    
    addItem(new MenuItem(
            "menu.goTo.listConversionsOverview"
            , 
            "/listConversion_showInput.action"
            , 
            URLType.STRUTS2_ACTION
            , 
            "showBusy()"
            , 
            null
            , 
            null
            ,
                "svg:menu.convertToHostedListservList", 
                ID) {

      @Override
      public synchronized String getID()
      {
        return LIST_CONVERSIONS_OVERVIEW;
      }
      
              

      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
              throws InternalServerException
      {
        super.prepareForDisplay(pageContext);
        // The item is shown only while a conversion set is present in the session; the set's
        // contents are not inspected.
        Object set = 
        pageContext.getSession().getAttribute(ClassicListservListConversionSet.SESSION_KEY);
        mVisible = (set != null);
      }

  });
    
    // Separates the print item from the feature items above it.
    addItem(new PulldownMenuSeparator(ID));

    // The empty HREF plus an onclick script that returns false makes the browser print without
    // following the link. There is no prepareForDisplay override, so visibility is left to the
    // base class.
    addItem(new MenuItem(
            "menu.utility.printPage"
            , 
            ""
            , 
            PulldownMenuItemBase.URLType.HREF
            , 
            "window.print(); return false;"
            , 
            null
            , 
            null
            ,
            "svg:menu.print",
            ID) {

      @Override
      public synchronized String getID()
      {
        return PRINT_PAGE;
      }
    });

    // Runs only when Java assertions are enabled. The method always returns true, so the assertion
    // never fails; with assertions off, no development item is added.
    assert addDevelopmentMenuItem();
  }

  /**
   * Add an item for development to reload resources.
   *
   * @return always true, so that it can be called within an assertion.
   */
  private boolean addDevelopmentMenuItem()
  {
    // Second gate: even with assertions on, the items are added only in a development environment.
    if (DevelopmentUtilLib.isDevelopmentEnvironment()) {
      addItem(new PulldownMenuSeparator(ID));

      // Unlike the other items, this one uses URLType.PAGE and has no icon.
      addItem(new MenuItem(
          "menu.utility.reloadResourceBundle"
          ,
          "/reloadResourceBundle_execute.action"
          ,
          PulldownMenuItemBase.URLType.PAGE
          ,
          "showBusy()"
          ,
          null
          ,
          null
          ,
          null
          ,
          ID) {

        @Override
        public synchronized String getID()
        {
          return REFRESH_RESOURCES;
        }
      });
    }

    // Returned on both branches so the calling assertion holds.
    return true;
  }

  @Override
  public synchronized String getID()
  {
    return ID;
  }

	@Override
	public synchronized void prepareForDisplay(PageContext pageContext)
			throws InternalServerException {

    try {
      // The user is re-read on every display, so the item checks follow whoever is in the session
      // at that moment.
      mCurrentUser = (User)LUIMain.getFromSessionSafely(pageContext.getSession(), User.SESSION_KEY);
      mMayEditScopeWideSettings = mCurrentUser.hasUserRight(UserRightType.EDIT_SCOPE_WIDE_SETTINGS);
      // Called only after both fields are assigned, because the item overrides read them.
      super.prepareForDisplay(pageContext);
    } catch (InvalidUsageException e) {
      // If the session lookup throws InvalidUsageException, the menu is hidden and the base class
      // preparation is skipped.
      mVisible = false;
    }
	}

}
