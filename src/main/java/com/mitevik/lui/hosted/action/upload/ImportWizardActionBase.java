/*
 * Holds what all import wizards share: the six middle pages as static single instances, a usage
 * check and the cancel routing. The usage check requires the ADD_REMOVE right on the session's
 * list container and an upload form in the session. Cancel chooses between three exits depending
 * on the hosted list mode and the import type.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ImportWizardActionBase
extends WizardAction {

    /**
     * Static and final, so every subclass registers the very same page objects, as
     * ImportWizardAction does between its general and summary pages.
     */
    public final static TypePage TYPE_PAGE = new TypePage();
    public final static TypeDetailsPage TYPE_DETAILS_PAGE = new TypeDetailsPage();
    public final static SourcePage SOURCE_PAGE = new SourcePage();
    public final static ParseDetailsPage PARSE_DETAILS_PAGE = new ParseDetailsPage();
    public final static MapColumnsPage MAP_COLUMNS_PAGE = new MapColumnsPage();
    public final static MappingDetailsPage MAPPING_DETAILS_PAGE = new MappingDetailsPage();

    public ImportWizardActionBase() {
        super();
    }

    @Override
    public void verifyValidWizardUsage(HttpSession pSession)
            throws ActionException, InvalidUsageException,
            InternalServerException {
        // The container is read through the safe session accessor and passed straight to the
        // rights check.
        ListContainer lvListContainer = (ListContainer) LUIMain.getFromSessionSafely(pSession, ListContainer.SESSION_KEY);

        HostedListActionBase.verifyUserHasRight(pSession,
            ListContainerCollaboration.Right.ADD_REMOVE,
            lvListContainer);

        // The rights check runs first, so a user without the right fails before the missing form
        // is noticed.
        if (pSession.getAttribute("uploadSubscribersForm") == null)
            throw new InvalidUsageException();
    }

    /**
     * Checks in order: a hosted list defining its columns by import goes to the explorer, then a
     * recipients import returns to the simple recipients source page, and anything else uses the
     * cancel forward.
     */
    @Override
    public ActionForward doCancel(HttpServletRequest pRequest,
            WizardForm pForm, ActionMapping pMapping) {
        HttpSession lvSession = pRequest.getSession();
        HostedListBase lvList = (HostedListBase)lvSession.getAttribute(HostedListBase.SESSION_KEY);

        if (lvList != null && lvList.ismDefineColumnsByImport()) {
            return pMapping.findForward("explorer");
        }

        UploadSubscribersForm uploadSubscribersForm = (UploadSubscribersForm) pForm;
        if (uploadSubscribersForm.getmImportType( false) == ImportType.SUBSCRIBERS_RECIPIENTS) {
            // The true flag makes Struts send a redirect to the JSP rather than a forward.
            return new ActionForward("/JSP/recipients/simpleHosted/sourceDetails.jsp", true);
        }

        return pMapping.findForward("cancel");
    }

}
