/*
 * Registers the listserv list wizard's pages in navigation order, builds the wizard bar shown over
 * them, and handles finish and cancel. On finish, a MultiCompletionReporter is placed in the
 * session first. Navigation to the finish page then runs inside the global gatekeeper and a fixed
 * chain of locks: the per-user multi-container lock, then the container write lock, then the list
 * write lock when a list exists. The forward that results is not returned directly; it is stored
 * on the reporter as its success forward, and the caller is sent to the "progress" forward.
 * Imported lists are routed to "migrate" on both finish and cancel.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.HostedListWizardActionBase;
import com.mitevik.lui.hosted.action.SubscriberListProfileFieldsPage;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it019.ListservListType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListservListWizardAction extends HostedListWizardActionBase {
	/**
	 * These pages are static singletons shared by every wizard instance, and other pages query
	 * them directly; PostingRestrictionsPage, for example, checks LIST_OPTIONS_PAGE and
	 * LIST_TYPE_PAGE.
	 */
	public static final ListTypePage LIST_TYPE_PAGE = new ListTypePage();
	public static final ListOptionsPage LIST_OPTIONS_PAGE = new ListOptionsPage();
	public static final PostingRestrictionsPage POSTING_RESTRICTIONS_PAGE = new PostingRestrictionsPage();
	public static final TopicsPage TOPICS_PAGE = new TopicsPage();
	public static final SubscriberListProfileFieldsPage PROFILE_FIELDS_PAGE = new SubscriberListProfileFieldsPage();
	public static final SummaryPage SUMMARY_PAGE = new SummaryPage();
	public static final FinishPage FINISH_PAGE = new FinishPage();

	/**
	 * The order of the addNavigationPage calls sets the page order. PROFILE_FIELDS_DETAILS_PAGE
	 * and GENERAL_PAGE are not declared in this class, so they come from the inherited type.
	 */
	public ListservListWizardAction() {
		addNavigationPage(LIST_TYPE_PAGE);
		addNavigationPage(LIST_OPTIONS_PAGE);
		addNavigationPage(POSTING_RESTRICTIONS_PAGE);
		addNavigationPage(TOPICS_PAGE);
		addNavigationPage(PROFILE_FIELDS_PAGE);
		addNavigationPage(PROFILE_FIELDS_DETAILS_PAGE);
		addNavigationPage(SUMMARY_PAGE);
		setFinishPage(FINISH_PAGE);
	}

	/**
	 * Starts the bar with GENERAL_PAGE, which the constructor does not register as a navigation
	 * page. The descriptor is tied to the "hostedListservListForm" form and to the navigate.do
	 * path. It replaces any earlier descriptor under the session key, and the same object is
	 * returned.
	 */
	public static WizardAction.WizardBarContentDescriptor prepareSessionForWizardBar(HttpSession session) {
		Vector vector = new Vector();
		vector.add(new WizardAction.ZWizardBarPageLinkData("hosted/subscriberListGeneral.link.wizardBar", GENERAL_PAGE));
		vector.add(
				new WizardAction.ZWizardBarPageLinkData("hosted/listservList/listType.link.wizardBar", LIST_TYPE_PAGE));
		vector.add(new WizardAction.ZWizardBarPageLinkData("hosted/listservList/listOptions.link.wizardBar", LIST_OPTIONS_PAGE));
		vector.add(new WizardAction.ZWizardBarPageLinkData("hosted/listservList/postingRestrictions.link.wizardBar", POSTING_RESTRICTIONS_PAGE));
		vector.add(new WizardAction.ZWizardBarPageLinkData("hosted/listservList/topics.link.wizardBar", TOPICS_PAGE));
		vector.add(new WizardAction.ZWizardBarPageLinkData(
				"hosted/subscriberListProfileFields.link.wizardBar.profileFields", PROFILE_FIELDS_PAGE));
		vector.add(new WizardAction.ZWizardBarPageLinkData("hosted/subscriberListProfileFieldsDetails.link.wizardBar",
				PROFILE_FIELDS_DETAILS_PAGE));
		vector.add(new WizardAction.ZWizardBarPageLinkData("hosted/listservList/summary.link.wizardBar", SUMMARY_PAGE));
		WizardAction.WizardBarContentDescriptor descriptor = new WizardAction.WizardBarContentDescriptor(vector, session, "hostedListservListForm",
				"/hosted/listservList/navigate.do", false);

		session.setAttribute(WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY, descriptor);

		return descriptor;
	}

	@Override
	protected ActionForward finishWizard(WizardPage currentPage,
			ActionMapping mapping,
			WizardForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws InvalidUsageException, ZXObjectStoreException, ActionException,
			InternalServerException, ActionUserInputException {
		// The reporter goes into the session before the gatekeeper or any lock is taken, so it
		// already exists while the save is running.
		MultiCompletionReporter reporter = new MultiCompletionReporter("hosted/listservList.msg.savingListSettings");
		HttpSession session = request.getSession();
		HostedListForm listForm = (HostedListForm)form;

		session.setAttribute(ProgressReporter.SESSION_KEY, reporter);

		// Try-with-resources releases the gatekeeper and every nested lock, even when navigation
		// throws.
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			HostedListBase hostedList = (HostedListBase)session.getAttribute(HostedListBase.SESSION_KEY);
			User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			ListContainer listContainer;

			// For a new container or a standalone list, the container comes from the session's
			// hosted list, or is null when there is no list. Otherwise the container is read from
			// the session under ListContainer.SESSION_KEY.
			if (listForm.isListInNewContainerOrStandaloneList()) {
				listContainer = hostedList == null? null : hostedList.getListContainer();
			} else {
				listContainer = (ListContainer)LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
			}
			// Locks are taken in a fixed order: the user's multi-container lock, then the
			// container write lock, then the list write lock. Keep this order when adding locks.
			try (Sync.Lock masterContainerLock = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, user);
					Sync.Lock containerWriteLock = Sync.getWriteLock(listContainer)) {
				ActionForward actionForward;

				// An existing list is also write-locked during navigation. A new list has no
				// object to lock yet.
				if (hostedList != null) {
					try (Sync.Lock listWriteLock = Sync.getWriteLock(hostedList)) {
						actionForward = normalNavigation(
								currentPage,
								getmFinishPage(),
								mapping,
								listForm,
								session,
								request.getServletPath(),
								reporter);
					}
				} else {
					actionForward = normalNavigation(
							currentPage,
							getmFinishPage(),
							mapping,
							listForm,
							session,
							request.getServletPath(),
							reporter);
					// For an imported list, navigation and saving still run first. Only the
					// forward that results is replaced with "migrate".
					if (((HostedListservListForm)listForm).getmImportSettingsForm().ismImportedList()) {
						actionForward = mapping.findForward("migrate");
					}
				}
				// The forward to use after completion is stored on the reporter. It is not
				// returned to Struts.
				reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, actionForward);
			}
		}
		// The forward comes from the reporter, with the "progress" mapping as its argument.
		return reporter.getCompletionForward(mapping.findForward("progress"));
	}

	/**
	 * Lets a page or tab report whether it is complete or enabled for a given list type.
	 * PostingRestrictionsPage uses it to ask its tabs and the earlier pages.
	 */
	public interface TypeDependentWizardPage {
		boolean isPageComplete(HostedListservListForm form, ListservListType type);
		boolean isPageEnabled(HostedListservListForm form, ListservListType type);
	}

	@Override
	public ActionForward doCancel(HttpServletRequest request, WizardForm form, ActionMapping mapping)
			throws InternalServerException {
		// An imported list returns to "migrate" instead of going through the inherited cancel
		// handling.
		if (((HostedListservListForm)form).getmImportSettingsForm().ismImportedList()) {
			return mapping.findForward("migrate");
		}
		return super.doCancel(request, form, mapping);
	}

}
