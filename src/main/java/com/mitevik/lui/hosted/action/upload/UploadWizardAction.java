/*
 * Wires the pages of the subscriber upload wizard in order and builds the wizard bar. The
 * constructor fixes the page sequence from type to launch and sets the results page as the finish
 * page. prepareSessionForWizardBar reads the form from the session and stores a bar descriptor
 * back into it. finishWizard navigates from the current page to that finish page. The bar can only
 * be prepared once the form is in the session under uploadSubscribersForm.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.ImportType;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UploadWizardAction extends ImportWizardActionBase
    {
    public static final String ACTION_NAME = "/hostedList/uploadSubscribers.do";
    
    /**
     * These pages are static and shared by all instances; the launch page is both the last
     * navigation page and an entry in the wizard bar.
     */
    public static final LaunchPage LAUNCH_PAGE = new LaunchPage();
    public final static ResultsPage FINISH_PAGE = new ResultsPage();
    
    public UploadWizardAction()
        {
        // Registration order defines the wizard's navigation order, so the type steps come before
        // source and launch is last.
        addNavigationPage(TYPE_PAGE);
        addNavigationPage(TYPE_DETAILS_PAGE);
        addNavigationPage(SOURCE_PAGE);
        addNavigationPage(PARSE_DETAILS_PAGE);
        addNavigationPage(MAP_COLUMNS_PAGE);
        addNavigationPage(MAPPING_DETAILS_PAGE);
        addNavigationPage(LAUNCH_PAGE);
        
        setFinishPage(FINISH_PAGE);
        }

    public static void prepareSessionForWizardBar(HttpSession aSession)
        {
        Vector<WizardAction.ZWizardBarPageLinkData> linksData = new Vector<WizardAction.ZWizardBarPageLinkData>();
        
        // The form must already be stored under this session key, because its mode and import type
        // shape every link below.
        UploadSubscribersForm lForm = (UploadSubscribersForm)aSession.getAttribute("uploadSubscribersForm");
        
        // In the mode that creates new user columns by upload, both type steps are left out of the
        // bar, matching TypePage, which disables itself in that mode.
        if (!lForm.isCreateNewUserColumnsByUpload()) //     /hostedList/uploadSubscribers.do(.type)
            {
            linksData.add(new WizardAction.ZWizardBarPageLinkData("hosted/upload.link.type", TYPE_PAGE));
            linksData.add(new WizardAction.ZWizardBarPageLinkData("hosted/upload.link.typeDetails", TYPE_DETAILS_PAGE));
            }
       
        linksData.add(new WizardAction.ZWizardBarPageLinkData("hosted/upload.link.source", SOURCE_PAGE));
        linksData.add(new WizardAction.ZWizardBarPageLinkData("hosted/upload.link.parseDetails", PARSE_DETAILS_PAGE));
        // The same two pages get different label keys depending on whether file columns become new
        // user columns or are mapped to existing ones.
        linksData.add(new WizardAction.ZWizardBarPageLinkData(lForm.isCreateNewUserColumnsByUpload()?"hosted/upload.link.fileColumns":"hosted/upload.link.mapColumns", MAP_COLUMNS_PAGE));
        linksData.add(new WizardAction.ZWizardBarPageLinkData(lForm.isCreateNewUserColumnsByUpload()?"hosted/upload.link.fileColumnDetails":"hosted/upload.link.mappingDetails", MAPPING_DETAILS_PAGE));
        // The launch step is labelled as an import summary only for the SUBSCRIBERS_RECIPIENTS
        // import type, which is compared by identity.
        linksData.add(new WizardAction.ZWizardBarPageLinkData(lForm.getmImportType(false) == ImportType.SUBSCRIBERS_RECIPIENTS ? "hosted/upload.link.importSummary" : "hosted/upload.link.launch", LAUNCH_PAGE));
        
        // Linking in the bar is restricted when the import type does not upload immediately.
        boolean restrictedLinking = !lForm.getmImportType(false).mUploadNow;
        aSession.setAttribute(WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
                new WizardAction.WizardBarContentDescriptor(linksData, aSession, "uploadSubscribersForm", "/hostedList/uploadSubscribers.do", restrictedLinking));
        }
    
    @Override
    protected ActionForward finishWizard(
            WizardPage aPage,
            ActionMapping aMapping,
            WizardForm formBase,
            HttpServletRequest aRequest,
            HttpServletResponse aResponse)
                    throws
                    ActionUserInputException,
                    ActionException,
                    InternalServerException,
                    InvalidUsageException,
                    ZXObjectStoreException
        {
        HttpSession session = aRequest.getSession();
    
        // normalNavigation from the current page to the finish page supplies the forward; the
        // final argument is passed as null.
        ActionForward target = normalNavigation(
                aPage,
                getmFinishPage(),
                aMapping,
                formBase,
                session,
                aRequest.getServletPath(),
                null);
        
        return target;
        }
    }
