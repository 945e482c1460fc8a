/*
 * Context menu for a subscriber list filtered by job activity. It adds a filtered-view submenu and
 * download items for delivered job recipients. At display time it shows itself only when the page
 * carries email-address list view data and the session holds the matching filter view data. From
 * that data it sets the inherited all-addresses and selection flags before the base class prepares
 * the items.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.actions2.EmailAddressListViewData;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import javax.servlet.jsp.PageContext;

/**
 * Context sensitive menu for "View subscribers that got a specific mailing of
 * job X".
 */
@SuppressWarnings("serial")
public class ViewSubscribersWithJobActivityMenu extends EmailAddressListMenu
{
  public static final String ID = "LUIViewSubscribersWithJobActivityMenu";

  public ViewSubscribersWithJobActivityMenu(User currentUser, String userAgent, LUIResources resources)
  {
    super(userAgent, null);

    // The filtered submenu receives the current user and this menu's ID.
    addItem(new FilteredViewSubscribersWithJobActivityMenu(currentUser, ID));
    addDownloadMenuItems(resources, ID
        ,
        "menu.subscribers.downloadRecipientsFilename"
        ,
        DownloadServlet.DownloadType.DELIVERED_JOB_RECIPIENTS
        ,
        DownloadServlet.DownloadType.DELIVERED_JOB_RECIPIENTS_SELECTION
        ,
        "menu.emailAddresses.downloadRecipients"
        ,
        "menu.emailAddresses.downloadMatchedRecipients"
        ,
        "menu.emailAddresses.downloadSelectedRecipients");

  }

  @Override
  public synchronized String getID()
  {
    return ID;
  }

  @Override
  public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
  {
    // Starts hidden, so every early return leaves the menu invisible.
    mVisible = false;

    if(pageContext.getAttribute(EmailAddressListViewData.PAGE_CONTEXT_KEY) == null)
    {
      return;
    }

    SubscribersFilterViewData filterViewData = (SubscribersFilterViewData) pageContext.getSession()
        .getAttribute(
            SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY.getFilterViewDataSessionKey());

    if (filterViewData != null) {

      // Exactly one custom search condition counts as showing all addresses; two or more
      // conditions mean a narrowed list.
      mShowingAllAddresses = filterViewData.getCustomSearchCondition().size() == 1;

      SubscribersOrMembersListSelectionState selectionState = SubscribersOrMembersListSelectionState
          .get(pageContext.getSession());
      // A single selected subscriber or more sets the flag.
      mHasSelectedAddresses = selectionState.getCountOfSelectedSubscribers() > 0;

      mVisible = true;
      // Runs only after both flags are set, and is skipped entirely when no filter view data
      // exists.
      super.prepareForDisplay(pageContext);
    }
  }
}
