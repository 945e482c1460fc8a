/*
 * Builds a pulldown menu for the subscribers filtered by mail job activity, offering to create a
 * standard or an A/B split mail job from them. The menu's visibility is decided on each display
 * from the filter view data held in the session under the key of
 * SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY. Each item is visible only when
 * the current user has the needed rights. A click on either item runs the base click handling and
 * then has AllSubscribersMenu prepare the session for job creation from that same filter type.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * A menu for the filtered recipients of a mail job, offering to create mail jobs for them.
 */
public class FilteredViewSubscribersWithJobActivityMenu extends ManageSubscribersMenu {

    /**
     * Returned by getID() and passed to both items as their last constructor argument.
     */
    public static final String ID = "LUIFilteredViewSubscribersWithActivityMenu";

    /* IDs of menu items */
    public static final String DOWNLOAD = "downloadFiltered";
    public static final String CREATE_MAIL_JOB = "createJob";
    public static final String CREATE_AB_SPLIT_JOB = "createABSplit";

    public FilteredViewSubscribersWithJobActivityMenu(final User currentUser, String actionName) {
        super("menu.filteredRecipientsOfMailJob",
            actionName,
            "svg:menu.filteredSubscribers");

        // Forwards to the action that creates a standard mail job.
        addItem(new MenuItem("menu.subscribers.createMailJob",
            "createMailJobFromSubscriberDemographicsReport",
            PulldownMenuItemBase.URLType.FORWARD,
            "showBusy()",
            null,
            null,
            "svg:menu.newStandardJob",
            ID) {

            public synchronized String getID() {
                return CREATE_MAIL_JOB;
            }

            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                super.prepareForDisplay(pageContext);

                // Set after super.prepareForDisplay, so the user's CREATE right decides visibility
                // whatever the base call left in mVisible.
                mVisible = currentUser.hasUserRight(UserRightType.CREATE);
            }

            public synchronized void menuItemClicked(HttpSession session, String queryString)
                throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException, ZXRemoteException {

                // The base handling runs first; the helper then prepares the session for the
                // job-creation forward.
                super.menuItemClicked(session, queryString);

                AllSubscribersMenu.prepareForCreateMailJobAndHandleExceptions(
                    session,
                    false,
                    SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY);
            }
        });
        // Forwards to the A/B split creation action, but prepares the session exactly as the
        // standard job item does.
        addItem(new MenuItem("menu.subscribers.createABSplitJob",
            "createABSplitJobFromSubscriberDemographicsReport",
            PulldownMenuItemBase.URLType.FORWARD,
            "showBusy()",
            null,
            null,
            "svg:menu.newABSplitJob",
            ID) {

            public synchronized String getID() {
                return CREATE_AB_SPLIT_JOB;
            }

            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                super.prepareForDisplay(pageContext);

                // Both conditions must hold: a user with CREATE but without A/B split permission
                // does not see this item.
                mVisible = currentUser.hasUserRight(UserRightType.CREATE)
                    && currentUser.isABSplitJobsAllowed();
            }

            public synchronized void menuItemClicked(HttpSession session, String queryString)
                throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException, ZXRemoteException {

                super.menuItemClicked(session, queryString);

                AllSubscribersMenu.prepareForCreateMailJobAndHandleExceptions(
                    session,
                    false,
                    SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY);
            }
        });
    }

    public synchronized String getID() {
        return ID;
    }

    /**
     * Check that the SubscribersFilterViewData exists and holds a non-empty filter for the menu.
     */
    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
        // Reset on every display because mVisible is a field that keeps the previous display's
        // value; without this, one hidden display would hide the menu for good.
        mVisible = true;

        final HttpSession session = pageContext.getSession();
        // The view data is looked up under the key for this filter type; with no filter view in
        // the session the menu is hidden.
        SubscribersFilterViewData viewData = (SubscribersFilterViewData)session.getAttribute(SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY.getFilterViewDataSessionKey());
        if (viewData == null) {
            mVisible = false;
            return;
        }

        HostedObjectBase hob = viewData.getmHostedObject();
        if (hob == null) { // Safeguard
            return;
        }
        // Hidden when the table is not created, when there are no confirmed subscribers (a count
        // of 0 hides it), or when conversion blocks access.
        if (hob.ismTableCreated() == false
            || hob.getConfirmedSubscriberCount() == 0
            || hob.noAccessBecauseOfConversion()) {

            mVisible = false;
            return;
        }

        SubscribersLeafThroughList leafList = viewData.getmLeafList();
        if (leafList == null
            || viewData.getCustomSearchCondition().isEmpty(leafList.getUserColumnsInfo())) {

            return;
        }

        // Only a view that passes every check reaches the base preparation.
        mVisible = true;
        super.prepareForDisplay(pageContext);
    }
}
