/*
 * Moves the user from the recipient-list wizard into the listserv-list wizard when the request
 * carries the switch-to-advanced parameter. The page is enabled only when the recipient form
 * allows the switch and the general page is complete. On a switch it checks permission once per
 * form, then builds or refreshes the listserv form kept in the session under
 * "hostedListservListForm". It validates the list name and general info, then redirects to the
 * listserv wizard. Requests without the parameter get the base page handling.
 */
package com.mitevik.lui.hosted.action.recipientList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.HostedListWizardActionBase;
import com.mitevik.lui.hosted.action.listservList.ListservListWizardAction;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListTypePage extends WizardPage {

  public static final String LOCAL_FORWARD_NAME = "listType";

  /**
   * Request parameter that triggers the switch; its value is also stored on the listserv form as
   * its list-type page value.
   */
  public static final String ADVANCED_LIST_TYPE = "switchToAdvanced";

  public ListTypePage() {
    super(LOCAL_FORWARD_NAME);
  }

  @Override
  public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currPage)
      throws InternalServerException {
    return ((HostedRecipientListForm) form).isSwitchToAdvancedModeEnabled()
        && HostedListWizardActionBase.GENERAL_PAGE.checkIfPageIsComplete(session, form, currPage);
  }

  @Override
  protected boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currPage)
      throws InternalServerException {
    // Reports completion unconditionally, whatever the form holds.
    return true;
  }

  @Override
  public ActionForward processRequest(
      HttpServletRequest request,
      HttpServletResponse response,
      WizardForm form,
      ActionMapping mapping)
          throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException {
    // The gatekeeper is held for the whole request; try-with-resources releases it on every return
    // and throw.
    try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {

      String listInNewContainerParam = request.getParameter(ADVANCED_LIST_TYPE);
    
      // Only presence is tested, so any value, even an empty one, starts the switch.
      if (listInNewContainerParam != null) {
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute(User.SESSION_KEY);
        HostedRecipientListForm snForm = (HostedRecipientListForm) form;
        // A listserv form left from an earlier switch in this session is reused rather than
        // rebuilt.
        HostedListservListForm llForm = (HostedListservListForm) session.getAttribute("hostedListservListForm");

        // Make sure the user is allowed to create advanced lists (checked once per form)
        if (!snForm.isAdvancedListsPossibleCheckPerformed()){
          ActionForward failForward = ListContainer.verifyIfHLLsAllowed(mapping, user, session);
          if(failForward != null){
            return failForward;
          }
          // The flag is set once the check has passed, so a failed check runs again at the next switch.
          snForm.setAdvancedListsPossibleCheckPerformed(true);
        }

        if (llForm == null) {
          // First switch: the form is built from the recipient form. A user without a listname
          // suffix gets an ActionException rather than a user-input error.
          llForm = new HostedListservListForm(session, user, snForm);

          try {
            llForm.setmListnameSuffix(HostedListservList.getListnameSuffixForUser(user));
          } catch (HostedListservList.ListnameSuffixMissingException e) {
            ActionErrors errors = new ActionErrors();
            errors.add("errors", new ActionError("hosted/subscriberListGeneral.err.advancedDisallowedWhenSwitchingToAdvanced"));
            throw new ActionException("hosted.err", errors);
          }
          // Stored only once it has its suffix, so a refused switch leaves no form for the next one.
          session.setAttribute("hostedListservListForm", llForm);

          llForm.setListContainerType(snForm.getListContainerType());
        } else {
          // Later switch: bean properties of the recipient form and of its container settings are
          // copied onto the kept form. The container type is then forced to EXISTING instead of
          // being copied.
          ActionFormModelBase.beanToBean(snForm, llForm, LUIMain.sLogger);
          ActionFormModelBase.beanToBean(snForm.getContainerSettings(), llForm.getContainerSettings(), LUIMain.sLogger);
          llForm.setListForSingleListContainer(snForm.isListForSingleListContainer());
          llForm.setListContainerType(HostedListForm.ListContainerType.EXISTING);
          llForm.cloneColumnsToMoveOut(snForm);
        }

        if (llForm.isListInNewContainerOrStandaloneList()) {
          llForm.setmListservListHeader(llForm.getmListservListHeader());
        }

        // check if listname is allowed
        if (
            HostedListservList
              .isInvalidLISTSERVListName(llForm.getmName().toUpperCase(), llForm.getmListnameSuffix())
        ) {
          ActionErrors errors = new ActionErrors();
          errors.add(
              "errors",
              new ActionError(
                  "hosted/subscriberListGeneral.err.invalidListservListNameWhenSwitchingToAdvanced",
                  Util.encodeHTMLString(llForm.getmName().toUpperCase())
              ));
          throw new ActionUserInputException("hosted.err", errors);
        }

        // validateGeneralInfo may return null; both null and an empty result let the switch go on.
        ActionErrors errors = llForm.validateGeneralInfo(new ActionErrors());
        if (errors != null && !errors.empty()){
          throw new ActionUserInputException("hosted.err", errors);
        }

        snForm.setConvertBetweenListTypes(false);

        // Conversion is flagged on the listserv side unless the list already in the session is a
        // HostedListservList.
        llForm.setConvertBetweenListTypes(
          !(session.getAttribute(HostedListBase.SESSION_KEY) instanceof HostedListservList));

        llForm.setListType_Page(listInNewContainerParam);
        // Marks the listserv summary page as needing its leave-to-right call.
        llForm.setLeaveToRightCallNeededByPage(ListservListWizardAction.SUMMARY_PAGE, true);
        llForm.initSelectedTabIDs();

        // Redirect (second argument true) to the listserv wizard's navigate action, with the
        // general page as current page and the list-type page as link target.
        return new ActionForward(
            "/hosted/listservList/navigate.do?currentPage="
                + HostedListWizardActionBase.GENERAL_PAGE.getmName()
                + "&linkTarget="
                + ListservListWizardAction.LIST_TYPE_PAGE.getmName(),
            true);
      } else {
        return super.processRequest(request, response, form, mapping);
      }
    }
  }

}
