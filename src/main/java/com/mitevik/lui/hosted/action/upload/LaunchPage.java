/*
 * Final wizard step that applies the collected upload settings. It becomes enabled once the
 * mapping details page is complete. On entry it copies each uploaded date column's format into the
 * date validator of its mapped user column, and flags the cases in which leaveToRight must run. On
 * leaving, a recipients import hands its settings to the simple recipients form and redirects
 * away. Other imports must first settle an unresolved encoding question and may switch the list
 * container to Unicode.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadColumn;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.form.UserColumnsCreateInfo;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorDate;
import com.mitevik.lui.hosted.model.it030.HostedDataImportSettings;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappings;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LaunchPage
extends WizardPage {

    /**
     * Local forward name the wizard resolves to show this page.
     */
    public final static String LOCAL_FORWARD_NAME = "launch";

    public LaunchPage() {
        super(LOCAL_FORWARD_NAME);
    }

    @Override
    public boolean checkIfPageIsEnabled(HttpSession pSession,
            WizardForm pForm, WizardPage pThisPage) throws InternalServerException {

        // The page is always enabled while it is the current page; otherwise it depends on the
        // mapping details page being complete.
        return pThisPage == this || ImportWizardActionBase.MAPPING_DETAILS_PAGE.isPageComplete(pSession, pForm, pThisPage);
    }

    /**
     * Completion simply mirrors the enabled check.
     */
    @Override
    public boolean checkIfPageIsComplete(HttpSession pSession,
            WizardForm pForm, WizardPage pThisPage) throws InternalServerException {
        // launch page is only enabled under special circumstances,
        // and is hence always complete if it is enabled.
        return checkIfPageIsEnabled(pSession, pForm, pThisPage);
    }

    @Override
    public WizardNavigationTarget enterFromLeft(
            WizardPage pThisPage,
            WizardPage pEnterPage,
            WizardForm pForm,
            ActionMapping pMapping,
            HttpSession pSession,
            String pServletPath,
            MultiCompletionReporter pProgressReporter) throws ActionUserInputException, ActionException,
    InternalServerException, InvalidUsageException, ZXObjectStoreException {
        UploadSubscribersForm lvForm = (UploadSubscribersForm) pForm;

        if (lvForm.isCreateNewUserColumnsByUpload()) {
            UserColumnsCreateInfo lvUserColumnsCreateInfo = lvForm.getmUserColumnsCreateInfo();
            ImportColumnMappings lvImportColumnMappings = lvForm.getmImportColumnMappings();

            // Index i addresses both the create info columns and the mappings, so both lists must
            // be aligned index for index. For example, if column 2 is a non-ignored date, mapping
            // 2's user column index selects the validator that receives column 2's date format.
            for (int i = 0; i < lvUserColumnsCreateInfo.getColumnCount(); ++i) {
                UploadColumn lvColumn = lvUserColumnsCreateInfo.getmColumn(i);

                if (!lvColumn.isIgnored() && lvColumn.getmType().isDate()) {
                    // The cast assumes every date-typed mapped user column carries a
                    // UserColumnInputValidatorDate.
                    UserColumnInputValidatorDate lvValidator = (UserColumnInputValidatorDate) lvImportColumnMappings.getmUserColumns().getFromAll(lvImportColumnMappings.get(i).getUserColumnIndex()).getmInputValidator();

                    lvValidator.setmFormatPattern(lvColumn.getmDateFormat());
                }
            }

            // The encoding is problematic and the user has not yet decided whether to switch to
            // Unicode, so leaveToRight must run to raise the input error.
            if (
                    lvUserColumnsCreateInfo.isStandardEncodingProblematic()
                    &&
                    lvUserColumnsCreateInfo.isSwitchToUnicodeUndefined()
            ) {
                lvForm.setLeaveToRightCallNeededByPage( UploadWizardAction.LAUNCH_PAGE, true );
            }
        } else {
            // A recipients import needs leaveToRight to hand the settings over and redirect.
            if (lvForm.getmImportType( false ) == ImportType.SUBSCRIBERS_RECIPIENTS) {
                lvForm.setLeaveToRightCallNeededByPage( UploadWizardAction.LAUNCH_PAGE, true );
            }
        }

        // The base page does the normal entry work after the flags are set.
        return super.enterFromLeft(pThisPage, pEnterPage, pForm, pMapping, pSession, pServletPath, pProgressReporter);
    }

    @Override
    public WizardNavigationTarget leaveToRight(WizardPage pThisPage,
            WizardForm pForm, ActionMapping pMapping, HttpSession pSession,
            String pServletPath) throws ActionException,
            ActionUserInputException, InternalServerException,
            InvalidUsageException {
        UploadSubscribersForm lvForm = (UploadSubscribersForm) pForm;

        // This path skips the base leaveToRight and leaves the wizard by throwing
        // LeavePageException with a redirect.
        if (lvForm.getmImportType(false) == ImportType.SUBSCRIBERS_RECIPIENTS) {
            // Requires a SimpleHostedRecipientsForm under simpleHostedRecipientsForm in the
            // session.
            SimpleHostedRecipientsForm lvSimpleForm = (SimpleHostedRecipientsForm)pSession.getAttribute("simpleHostedRecipientsForm");

            lvSimpleForm.setListImportSettings(new HostedDataImportSettings(lvForm));

            throw new WizardAction.LeavePageException(new ActionForward(
                "/JSP/recipients/simpleHosted/sourceDetails.jsp", true
            ));
        }

        UserColumnsCreateInfo lvUserColumnsCreateInfo = lvForm.getmUserColumnsCreateInfo();
        // With no create info, both the encoding check and the Unicode switch are skipped.
        if (lvUserColumnsCreateInfo != null) {
            if (
                    lvUserColumnsCreateInfo.isStandardEncodingProblematic()
                    &&
                    lvUserColumnsCreateInfo.isSwitchToUnicodeUndefined()
            ) {
                // Blocks the step with a user-input error until the user decides about the
                // incompatible characters.
                throw new ActionUserInputException(
                        "hosted/upload/launch.err",
                        new ActionError("hosted/upload/launch.err.pleaseDecideAboutIncompatibleCharacters")
                );
            }

            // The switch is applied to the session's list container before the base leaveToRight
            // continues.
            if (lvUserColumnsCreateInfo.isSwitchToUnicode()) {
                ListContainer lvListContainer = (ListContainer)pSession.getAttribute( ListContainer.SESSION_KEY );
                lvListContainer.switchToUnicode();
            }
        }

        return super.leaveToRight(pThisPage, pForm, pMapping, pSession, pServletPath);
    }

}
