package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.ResourceBundle;

import javax.servlet.jsp.PageContext;

/**
 * Base class for subscriber menus. The constants are the IDs of their items.
 */
public abstract class ManageSubscribersMenu extends PulldownMenu
{
	public static final String MODIFY = "modify";
	public static final String DOWNLOAD = "download";
	public static final String DELETE = "delete";
	public static final String SEND_WELCOME_MAIL = "sendWelcomeMail";


	protected ManageSubscribersMenu(String name, String parentID, String icon)
	{
		super(name, icon, parentID, false);
	}

	/**
	 * The boolean is appended as "true" or "false" to the action's query string.
	 */
	protected void addSendOnDemandMenuItem(final User currentUser, final boolean forDataset, final boolean sendToManuallySelectedSubscribers, String parentMenuID, final ResourceBundle bundle)
	{
		// The confirmation text is encoded for JavaScript because it sits inside single quotes.
		// showBusy runs only when the user confirms.
		this.addItem(new MenuItem("menu.subscribers.sendWelcomeMail", "/hosted/listContainer/sendWelcomeMail_sendJob.action?sendToManuallySelectedSubscribers=" + sendToManuallySelectedSubscribers, PulldownMenuItemBase.URLType.PAGE, "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.subscribers.confirm.sendWelcomeMail")) + "'))", null, null, "svg:menu.welcomeMail", parentMenuID)
		{
			@Override
            public synchronized String getID()
			{
				return SEND_WELCOME_MAIL;
			}

			@Override
            public synchronized void prepareForDisplay(final PageContext pageContext) throws InternalServerException
			{
				super.prepareForDisplay(pageContext);
				final HostedListBase hostedList = (HostedListBase) pageContext.getSession().getAttribute(HostedListBase.SESSION_KEY);
				// only show if all the following conditions are fulfilled:
				// - a user is logged in and is not an admin
				// - we are not in a dataset
				// - we have a list and it is open for subscribers
				// - the current user has admin privileges for datasets
				// - the list has a welcome mail job set up and this job has not been deleted yet
				if ((currentUser == null) || currentUser.isAdmin() || forDataset || (hostedList == null) || !hostedList.getListContainer().ismOpenForSubscribers())
				{
					mVisible = false;
					return;
				}
				// The cheap checks above return early, so the job cache is only consulted for an
				// open list of a non-admin outside a dataset.
				final String welcomeMailJobId = hostedList.getListContainer().getWelcomeMailJobId();
				// A null job ID skips the cache lookup and hides the item.
				final MailJob welcomeMailJob = (welcomeMailJobId == null) ? null : LUIMain.getJobCache().getJob(welcomeMailJobId);
				mVisible = currentUser.hasUserRight(UserRightType.ADMIN_DATASETS) && (welcomeMailJob != null) && !welcomeMailJob.isDeleted();
			}
		});
	}
}
