/*
 * Defines the recipient list wizard: the pages it navigates, the wizard bar shown to the user, and
 * the finish step that saves the list. The constructor registers the list-type, profile-fields,
 * profile-fields-details and summary pages and sets the finish page. prepareSessionForWizardBar
 * builds the bar from the form's flags and stores it in the session. finishWizard puts a progress
 * reporter into the session, takes locks on the list container and the list, runs the normal
 * navigation to the finish page, and returns the reporter's completion forward.
 */
package com.mitevik.lui.hosted.action.recipientList;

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
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RecipientListWizardAction extends HostedListWizardActionBase {

  /**
   * Static page instances shared by every instance of this action and referenced by the wizard bar
   * built below.
   */
  public static final ListTypePage LIST_TYPE_PAGE = new ListTypePage();

  public static final SummaryPage SUMMARY_PAGE = new SummaryPage();

  public static final FinishPage FINISH_PAGE = new FinishPage();

  /**
   * Registers the pages this wizard navigates between and the page that finishing leads to.
   */
  public RecipientListWizardAction() {
    addNavigationPage(LIST_TYPE_PAGE);
    addNavigationPage(PROFILE_FIELDS_PAGE);
    addNavigationPage(PROFILE_FIELDS_DETAILS_PAGE);
    addNavigationPage(SUMMARY_PAGE);

    setFinishPage(FINISH_PAGE);
  }

  /**
   * Builds the wizard bar entries in display order, then both stores the descriptor in the session
   * under the wizard bar key and returns it. With advanced mode enabled the bar has eight entries:
   * general, list type, profile fields, profile details, three listserv entries, then summary.
   * Otherwise it has four: general, profile fields, profile details and summary.
   */
  public static WizardAction.WizardBarContentDescriptor prepareSessionForWizardBar(
      HttpSession session, HostedListForm form) {
    Vector items = new Vector();
    items.add(new WizardAction.ZWizardBarPageLinkData("hosted/subscriberListGeneral.link.wizardBar", GENERAL_PAGE));
    if (form.isSwitchToAdvancedModeEnabled()) {
      items.add(
          new WizardAction.ZWizardBarPageLinkData("hosted/listservList/listType.link.wizardBar", LIST_TYPE_PAGE));
      // The profile-fields label depends on whether the option to create columns by file upload is
      // shown; both branches make the same choice.
      items.add(
          new WizardAction.ZWizardBarPageLinkData(
              form.isShowCreateColumnsViaFileUploadOption()
                  ? "hosted/subscriberListProfileFields.link.wizardBar.subscriberData" 
                  : "hosted/subscriberListProfileFields.link.wizardBar.profileFields" , 
              PROFILE_FIELDS_PAGE));
      items.add(
          new WizardAction.ZWizardBarPageLinkData(
              "hosted/subscriberListProfileFieldsDetails.link.wizardBar",
              PROFILE_FIELDS_DETAILS_PAGE));
      // These three entries are built from a label alone, with no page attached, unlike the
      // others.
      items.add(
          new WizardAction.ZWizardBarPageLinkData("hosted/listservList/listOptions.link.wizardBar"));
      items.add(
          new WizardAction.ZWizardBarPageLinkData("hosted/listservList/postingRestrictions.link.wizardBar"));
      items.add(
          new WizardAction.ZWizardBarPageLinkData("hosted/listservList/topics.link.wizardBar"));
    } else {
      items.add(
          new WizardAction.ZWizardBarPageLinkData(
              form.isShowCreateColumnsViaFileUploadOption()
                  ? "hosted/subscriberListProfileFields.link.wizardBar.subscriberData" 
                  : "hosted/subscriberListProfileFields.link.wizardBar.profileFields" , 
              PROFILE_FIELDS_PAGE));
      items.add(
          new WizardAction.ZWizardBarPageLinkData(
              "hosted/subscriberListProfileFieldsDetails.link.wizardBar",
              PROFILE_FIELDS_DETAILS_PAGE));
    }
    items.add(new WizardAction.ZWizardBarPageLinkData("hosted/recipientList/summary.link.wizardBar", SUMMARY_PAGE));

    // Ties the bar to the recipient list form in the session and to this wizard's navigate path.
    WizardAction.WizardBarContentDescriptor wizardBarContent =
        new WizardAction.WizardBarContentDescriptor(
            items, session, "hostedRecipientListForm", "/hosted/recipientList/navigate.do", false);

    session.setAttribute(
        WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY, wizardBarContent);

    return wizardBarContent;
  }

  @Override
  protected ActionForward finishWizard(
      WizardPage currPage,
      ActionMapping mapping,
      WizardForm form,
      HttpServletRequest request,
      HttpServletResponse response)
          throws InvalidUsageException, ActionUserInputException, InternalServerException, ActionException, ZXObjectStoreException {
    // The reporter is stored in the session and given the error forward before any saving starts,
    // so a failure during saving already has somewhere to go.
    MultiCompletionReporter reporter =
        new MultiCompletionReporter("hosted/recipientList.msg.savingListSettings");

    HttpSession session = request.getSession();
    session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
    reporter.setAttribute(
        ProgressReporter.FAILURE_FORWARD_KEY, mapping.findForward("error"));

    ListContainer listContainer;
    HostedListBase listContainee;
    try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
      // save the list under a multi-operation progress reporter

      HostedListForm listForm = (HostedListForm) form;
      User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

      // The list being edited, or null when the session holds none.
      listContainee = (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
      // For a new container or a standalone list, the container is taken from the list itself, and
      // it is null when there is no list; otherwise the existing container is read from the
      // session.
      if (listForm.isListInNewContainerOrStandaloneList()) {
        listContainer = listContainee == null
            ? null
            : listContainee.getListContainer();
      } else {
        listContainer = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
      }

      // Locks are taken in a fixed order: the per-user multi-container lock, then the container
      // write lock, then the list write lock. try-with-resources releases them in reverse order,
      // also when navigation throws.
      try (Sync.Lock containerLock = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, user);
          Sync.Lock containerWriteLock = Sync.getWriteLock(listContainer)
      ) {
         ActionForward completionForward;
        // With no list in the session there is no list to lock, so navigation runs under the
        // container locks only.
        if (listContainee != null) {
          try (Sync.Lock listWriteLock = Sync.getWriteLock(listContainee)) {
            // Moves from the current page to the finish page, reporting progress to the reporter;
            // the returned forward becomes the success destination.
            completionForward = normalNavigation(
                currPage, getmFinishPage(), mapping, listForm, session, request.getServletPath(),
                reporter);
          }
        } else {
          completionForward = normalNavigation(
              currPage, getmFinishPage(), mapping, listForm, session, request.getServletPath(),
              reporter);
        }

        reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, completionForward);
      }
    }

    // Returns the reporter's completion forward, with the "progress" mapping passed in as the
    // argument.
    return reporter.getCompletionForward(mapping.findForward("progress"));
  }

}
