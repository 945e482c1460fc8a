/*
 * Loads and saves the bounce removal settings for users allowed to use the recipient list
 * repository who are also dataset admins; anyone else gets an insufficient-rights error, and a
 * request without a session user is rejected. A request carrying the edit parameter fills a
 * session-held form with the current settings and shows the edit page. Any other request that is
 * not cancelled stores the submitted settings in the registry and, when removal was just switched
 * off, deletes the bounce statistics for the user's scope.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.form.BounceRemovalSettingsForm;
import com.mitevik.lui.hosted.model.BounceRemovalTask;
import com.mitevik.lui.hosted.model.BouncedAddressRemover;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * LUI action for performing actions on Bounce Removal Settings.
 * <p>
 */
public class BounceRemovalSettingsAction extends ExceptionAwareAction {
	
	/**
	 * Request parameter indicating that the bounce settings are to be edited.
	 */
	public static final String SELECT_FOR_EDIT = "editBounceSettings";

	
	/* (non-Javadoc)
	 * @see com.mitevik.lui.action.ExceptionAwareAction#performAction(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward performAction(ActionMapping inMapping,
									   ActionForm inForm,
									   HttpServletRequest inRequest,
									   HttpServletResponse inResponse)
	throws InternalServerException, IOException, ServletException,
			ActionUserInputException, ActionException, InvalidUsageException, ZXObjectStoreException {
		HttpSession			theSession	= inRequest.getSession();
		User				theUser		= (User) theSession.getAttribute(User.SESSION_KEY);
		
		// With no user in the session there is no scope for the rights check or the registry
		// calls, so the request is rejected first.
		if (theUser == null) {
		    throw new InvalidUsageException();
		}
		
		if(HostedUtil.isRecipientListRepositoryEnabled(theUser) && HostedUtil.isDatasetAdmin(theUser)) {
			if(inRequest.getParameter(SELECT_FOR_EDIT) != null) {
				// The form lives under a fixed session key and is created on first use;
				// initBounceSettings refills it on each edit request, so the page shows the stored
				// values rather than earlier unsaved input.
				BounceRemovalSettingsForm	theForm
					= (BounceRemovalSettingsForm) theSession.getAttribute("bounceRemovalSettingsForm");
				if (theForm == null) {
					theForm = new BounceRemovalSettingsForm();
					theSession.setAttribute("bounceRemovalSettingsForm", theForm);
				}
				theForm.initBounceSettings(theUser);
				
				return inMapping.findForward("edit");
			} else if(!isCancelled(inRequest)) {
				try (Gatekeeper theGatekeeper = LUIMain.GATEKEEPER.enter()) {
					// The old settings are read before the new ones are stored, because the check
					// below needs the state from before this save.
					BouncedAddressRemover.ZBounceProcessingSettings	theOldSettings	= BouncedAddressRemover.readBounceSettingsFromRegistry(theUser);
					BouncedAddressRemover.ZBounceProcessingSettings	theNewSettings	= ((BounceRemovalSettingsForm) inForm).getmBounceSettings();
					
					BouncedAddressRemover.storeBounceSettingsInRegistry(theUser, theNewSettings);
					
					// Statistics are deleted only on a change from on to off; saving with removal
					// still off, or turning it on, keeps them.
					if (!theNewSettings.mRemoveBounces && theOldSettings.mRemoveBounces) {
						// Bounce removal has just been disabled. Also remove any previous bounce statistics.
						BounceRemovalTask.removeBounceStatisticsForScope(theUser);
					}
				}
				
				return inMapping.findForward("success");
			}
		} else {
			throw new ActionException(new ActionError("app.err.insufficientRights"));
		}
		
		// Reached only for a cancelled request, which stores nothing.
		return inMapping.findForward("success");
	}
}
