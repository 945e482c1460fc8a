/*
 * Dispatches edits on the social media sharing settings page by the userAction request parameter.
 * ADD and SELECT_FOR_EDIT prepare the form and forward to the single-application page. DELETE
 * removes the referenced application. Any other action validates the form and stores it in the
 * registry, or rereads the registry if the request was cancelled. DELETE, save and cancel all
 * forward back to the list page.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingSettingsForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SocialMediaSharingSettingsAction extends ExceptionAwareAction {
    
    public static final String USER_ACTION = "userAction";
    public static final String SELECTED_MEDIA_APPLICATION_REF = "refOfMediaApplicationToSelect";
    
    /**
     * Constants are matched by name against the userAction parameter; SAVE_NETWORK has no branch
     * of its own here, so it takes the validate-and-store path.
     */
    public enum UserAction {
        SELECT_FOR_EDIT,
        DELETE,
        ADD,
        SAVE_NETWORK
    }

    public ActionForward performAction( ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response )
            throws
                IOException,
                ServletException,
                ActionUserInputException,
                ActionException,
                InternalServerException,
                InvalidUsageException,
                ZXObjectStoreException,
                ZXRemoteException {
        
        SocialMediaSharingSettingsForm smsForm = (SocialMediaSharingSettingsForm)form;
        // A result matching no constant, such as null, falls through to the save or cancel branch.
        UserAction userAction = Util.safeValueOf(UserAction.class, request.getParameter(USER_ACTION));
        if(userAction == UserAction.ADD) {
            smsForm.prepareNewApplicationForEdit();
            return mapping.findForward("socialMediaSharingApplicationSettings");
        }

        String refOfAppToChange = request.getParameter(SELECTED_MEDIA_APPLICATION_REF);
        if(userAction == UserAction.SELECT_FOR_EDIT) {
            // With no application reference, the forward-to-friend entry is selected for editing
            // instead.
            if(refOfAppToChange != null) {
                smsForm.selectApplicationForEdit(Integer.parseInt(refOfAppToChange));
            } else {
                smsForm.selectForwardToFriend();
            }
            return mapping.findForward("socialMediaSharingApplicationSettings");
        } else if(userAction == UserAction.DELETE) {
            // Delete needs the reference; a missing or non-numeric value makes parseInt throw
            // NumberFormatException.
            smsForm.deleteApplication(Integer.parseInt(refOfAppToChange));
        } else if(!isCancelled( request )) {
            ActionErrors errors = smsForm.validateSettings(request.getSession());
            // Any validation error aborts before storeInRegistry, so the registry keeps its
            // earlier values.
            if(errors != null && !errors.empty()) {
                throw new ActionUserInputException(errors);
            }
            smsForm.storeInRegistry();
        } else {
            // Cancel discards unsaved edits by rereading the registry, then passes -1 as the
            // selection.
            smsForm.readFromRegistry();
            smsForm.selectApplicationForEdit(-1);
        }
        return mapping.findForward("lui19SocialMediaSettings");
    }

}
