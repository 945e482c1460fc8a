/*
 * Wizard page for the recipient details step of a target group. processRequest first offers each
 * request to the header field AJAX handling and only falls through to normal wizard processing
 * when that yields no result. populateForm merges submitted header fields into the list headers
 * before the inherited population runs. Completeness for other pages depends on the target group's
 * headers and on this page being enabled.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.FormWithDuplicateEliminationDetails;
import com.mitevik.lui.form.FormWithListHeaders;
import com.mitevik.lui.form.HeaderFieldsEditForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.HeaderFieldsEditPage;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class RecipientsDetailsPageBase extends WizardPage implements HeaderFieldsEditPage {
    public static final String LOCAL_FORWARD_NAME = "recipientsDetails";

    protected RecipientsDetailsPageBase() {
        super(LOCAL_FORWARD_NAME);
    }

    @Override
    public ActionForward processRequest(final HttpServletRequest pRequest, final HttpServletResponse pResponse,
                                        final WizardForm pForm, final ActionMapping pMapping)
            throws ActionException, ActionUserInputException, InvalidUsageException,
                   InternalServerException, ZXObjectStoreException {
        // handle AJAX header field modification requests
        DataAjaxResult result = getResultForHeaderFieldEditRequest(pRequest, pForm);
        // A non-null result means the request was a header field edit that has already been
        // handled.
        if (result != null) {
            // send asynchronous response to AJAX request
            AjaxActionBase.writeResultToResponse(pResponse, result);
            // The AJAX response is already written, so returning null tells Struts not to forward
            // to any page.
            return null;
        }
        else {
            return super.processRequest(pRequest, pResponse, pForm, pMapping);
        }
    }

    @Override
    public void populateForm(final HttpServletRequest pRequest, final WizardForm pForm, final ActionMapping pMapping)
            throws ActionUserInputException, InternalServerException, InvalidUsageException {
        // the forms over the list server's lists keep list server headers, not list headers
        if (pForm instanceof FormWithListHeaders && ((TargetGroupForm) pForm).getmTargetGroup().getmHeaders() instanceof ListHeaders) {
            final ListHeaders listHeaders = ((FormWithListHeaders) pForm).getmListHeaders();
            // Because of short-circuiting, the header fields are applied only for a
            // HeaderFieldsEditForm. Duplicate elimination details are reset only when applying
            // reports a change to ignored fields and the form carries such details.
            if (pForm instanceof HeaderFieldsEditForm && listHeaders.applyHeaderFields(
                    ((HeaderFieldsEditForm) pForm).getHeaderFields()) ==
                    ListHeaders.HeaderFieldsApplyResult.IGNORED_FIELDS_CHANGED &&
                    pForm instanceof FormWithDuplicateEliminationDetails) {
                ((FormWithDuplicateEliminationDetails) pForm).getmDuplicateEliminationDetails().reset();
            }
        }

        // The header fields are applied before the inherited population of the form.
        super.populateForm(pRequest, pForm, pMapping);
    }

    @Override
    protected boolean checkIfPageIsComplete(final HttpSession pSession, final WizardForm pForm, final WizardPage pPage)
            throws InternalServerException {
        // A page asking about itself always counts as complete; otherwise the headers must be
        // complete and the page enabled.
        return pPage == this || (((TargetGroupForm) pForm).getmTargetGroup().getmHeaders().isComplete() &&
                isPageEnabled(pSession, pForm, pPage));
    }
}
