/*
 * Base for list actions. It lets a caller that already holds the list's lock check that the
 * container still returns a list for that seqNo, and raises list-not-found with a back URL when it
 * does not. It also defines shared keys for showing or hiding the advanced subscription options.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import javax.servlet.http.HttpServletRequest;

public abstract class ListBaseAction extends ListContainerBaseAction {
    public static final String HIDE_ADVANCED_SUBSCRIPTION_OPTIONS = "hideAdvancedSubscriptionOptions";
    public static final String SHOW_ADVANCED_SUBSCRIPTION_OPTIONS = "showAdvancedSubscriptionOptions";

    public static final String ADVANCED_SUBSCRIPTION_OPTIONS_VISIBLE = ListBaseAction.class.getSimpleName() + ".advancedSubscriptionOptionsVisible";

    protected void checkListStillExists(HostedListBase dbList, HttpServletRequest request) throws SubscriberActionException, InternalServerException {
        assert Sync.hasLock(dbList);

        ListContainer container = dbList.getListContainer();
        HostedListBase dbListAfterLock = container.getHostedList(dbList.getmSeqNo());
        if (dbListAfterLock == null) {
            throw new SubscriberActionException(MessageDetails.LIST_NOT_FOUND, getBackURL(request, container));
        }
    }
}
