package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.ContainerCollaborationForm;
import com.mitevik.lui.hosted.form.ContainerTeamCollaboration;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.ListContainer;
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
 * Handles all ajax actions resulting from the various controls on the container editing collaboration tab.
 */
public class ContainerCollaborationAction extends HostedListActionBase {
	/**
	 * The multi parameter picks the bulk action: "multiAll", "multiCopy", "multi-" followed by a
	 * right, or otherwise a user row index.
	 */
	public static final String MULTI_PARAM = "multi";
	public static final String MULTI_ALL = "multiAll";
	public static final String MULTI_START = "multi-";
	/**
	 * Each right constant is the prefix plus a Right value; handleMultiRight reads back the text
	 * after the first '-' with Right.valueOf.
	 */
	public static final String MULTI_ADD_REMOVE = MULTI_START + ListContainerCollaboration.Right.ADD_REMOVE;
	public static final String MULTI_MODIFY = MULTI_START + ListContainerCollaboration.Right.MODIFY;
	public static final String MULTI_BROWSE = MULTI_START + ListContainerCollaboration.Right.BROWSE;
	public static final String MULTI_CUSTOMIZE = MULTI_START + ListContainerCollaboration.Right.CUSTOMIZE;
	public static final String MULTI_COPY = "multiCopy";
	
	/**
	 * Implementation of perform.
	 */
	@Override
	public ActionForward performAction(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws

		IOException,
		ServletException,
		ActionException,
		ActionUserInputException,
		InternalServerException,
		InvalidUsageException {

		//check if the page was canceled
		if (isCancelled(request)) {

			return mapping.findForward("success");
		}

		HttpSession session = request.getSession();
		
		//check if we have a multi option
		String action = request.getParameter(MULTI_PARAM);
		
		//if there's no multi parameter, this is a regular submit
		if (action == null) {
			handleSubmit(mapping, (ContainerCollaborationForm) form, session);
						
			return mapping.findForward("success");
		}

		//otherwise handle the multi action
		
		
		ContainerTeamCollaboration collaboration = ((ContainerCollaborationForm) form).getmCollaboration();
		
		// Exact names are tested before the "multi-" prefix. "multiAll" and "multiCopy" contain no
		// hyphen, so they never reach the prefix branch. Any other value is parsed as an integer
		// row index, so a non-numeric value ends in NumberFormatException.
		if (action.equals(MULTI_ALL)) {
			handleMultiAll(collaboration);
		} else if (action.equals(MULTI_COPY)) {
			handleMultiCopy(mapping, (ContainerCollaborationForm) form, session);
		} else if (action.startsWith(MULTI_START)) {
			handleMultiRight(collaboration, action);
		} else {
			handleMultiUser(collaboration, action);
		}

		//we've made some change no matter which action we did
		((ContainerCollaborationForm) form).setmChanged(true);

		//re-render the ajaxified page
		ActionForward retVal = new ActionForward(mapping.getInput(), true);
		// Every multi action leaves the form marked changed, which is what makes a later submit
		// store it. The forward redirects back to the input page.
		return retVal;
	}
	
	/**
	 * Check for changes and store accordingly.
	 */
	private void handleSubmit(
		ActionMapping mapping,
		ContainerCollaborationForm form,
		HttpSession session) 
	throws
		ActionUserInputException,
		InvalidUsageException,
		ActionException,
		InternalServerException {
		
		User loggedUser = verifyUserHasRight(session, null, null);
		ListContainer container = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);

		//start operation
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
			Sync.Lock writeLock = Sync.getWriteLock(container);) {

			// Checked while holding the gatekeeper and the container's write lock, so the state
			// verified is the state that gets updated and stored.
			try {
				
				//first make sure that the list container exists and is unchanged
				verifyExistsAndHandleExceptions(
					container, 
					CompletionVerification.IGNORE, 
					ConversionVerification.IGNORE, 
					loggedUser, 
					mapping);
			
			} catch (HostedListActionException e) {
				throw new ActionException(new ActionError(e.mErrorType.mErrorKey), e.mErrorForward);
			}
			
			//store the collaboration only if it was changed
			if (form.ismChanged()) {
				// Nothing is written unless the changed flag is set.
				try {
					container.updateCollaboration(form);
					// Stored under the container owner, not the logged user.
					container.store(container.getmOwner());
				} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
					// A concurrent modification is reported as a user input error on the
					// collaboration tab, not as a server error.
					throw new ActionUserInputException("hosted/teamCollaboration.err", new ActionError(e.getMessageKey()));
				}
			}
		} //end of operation
	}
	
	/**
	 * Grants all rights to every user who is not a data admin; if all of them already had
	 * all rights, revokes all rights from them instead.
	 */
	public static void handleMultiAll(ContainerTeamCollaboration collaboration) {
		// Stays true only if every non-admin user already held all four rights. Each get must run
		// before its set, or the flag would always end true. With no non-admin users it stays true
		// and the revoke pass changes nothing.
		boolean all = true;
		for (int i = 0; i < collaboration.getCount(); i++) {
			if (!collaboration.isDataAdmin(i)) {
				all&=collaboration.getCustomize(i);
				collaboration.setCustomize(i,true);
				all&=collaboration.getAddRemove(i);
				collaboration.setAddRemove(i,true);
				all&=collaboration.getModify(i);
				collaboration.setModify(i,true);
				all&=collaboration.getBrowse(i);
				collaboration.setBrowse(i,true);
			}
		}
		// This second pass makes the grant a toggle: rights are revoked only when the first pass
		// found nothing to add.
		if (all) {
			for (int i = 0; i < collaboration.getCount(); i++) {
				if (!collaboration.isDataAdmin(i)) {
					collaboration.setCustomize(i,false);
					collaboration.setAddRemove(i,false);
					collaboration.setModify(i,false);
					collaboration.setBrowse(i,false);
				}
			}
		}
	}
	
	/**
	 * Copy the collaboration data from a specified source list container.
	 */
	private void handleMultiCopy(
		ActionMapping mapping,
		ContainerCollaborationForm form,
		HttpSession session) 
	throws
		InternalServerException,
		InvalidUsageException,
		ActionException {
		
		User loggedUser = verifyUserHasRight(session, null, null);

		String sourceSeqNo = form.getmSourceContainerSeqNo();
		if (sourceSeqNo == null) {
			throw new InvalidUsageException();
		}
		
		try {
			// A null entry from the cache is treated as invalid usage.
			ListContainer sourceContainer = LUIMain.getListContainerCache().getEntry(loggedUser, sourceSeqNo);
			if (sourceContainer == null) {
				throw new InvalidUsageException();
			}
			
			// Only the source gets a read lock; the edited container's changes are stored later,
			// by the submit.
			try (Sync.Lock readLock = Sync.getReadLock(sourceContainer);) {

				//first make sure that the source list container exists and is unchanged
				verifyExistsAndHandleExceptions(
					sourceContainer, 
					CompletionVerification.IGNORE, 
					ConversionVerification.IGNORE, 
					loggedUser, 
					mapping);
				
				// The timestamp is saved and put back around prepareCollaboration, so the copy
				// leaves the form's timestamp as it was.
				long modTimestamp = form.getmModificationTimestamp();
				
				//load collaboration into the form
				form.prepareCollaboration(loggedUser, sourceContainer.getmCollaboration());
				
				form.setmModificationTimestamp(modTimestamp);
			}
			
		} catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Error loading container", e);
		} catch (HostedListActionException e) {
			throw new ActionException(new ActionError(e.mErrorType.mErrorKey), e.mErrorForward);
		}
	}

	/**
	 * Grants the specified right, together with the rights it implies, to every user who is not
	 * a data admin. If all of them already had these rights, the specified right and the rights
	 * depending on it are revoked instead.
	 */
	public static void handleMultiRight(ContainerTeamCollaboration collaboration, String action) {
		// The text after the first '-' must be a Right constant name, or valueOf throws. For
		// "multi-X" the index is 5 and "X" is looked up.
		int level = action.indexOf('-');
		boolean all = true;
		ListContainerCollaboration.Right right = ListContainerCollaboration.Right.valueOf(action.substring(level+1));
		for (int i = 0; i < collaboration.getCount(); i++) {
			if (!collaboration.isDataAdmin(i)) {
				// CUSTOMIZE grants customize; ADD_REMOVE grants add/remove and modify; MODIFY
				// grants modify; every right also grants browse. Because the flag includes browse,
				// one user lacking it prevents the revoke.
				if (right==ListContainerCollaboration.Right.CUSTOMIZE) {
					all&=collaboration.getCustomize(i);
					collaboration.setCustomize(i,true);
				}
				if (right==ListContainerCollaboration.Right.ADD_REMOVE) {
					all&=collaboration.getAddRemove(i);
					collaboration.setAddRemove(i,true);
				}
				if (right==ListContainerCollaboration.Right.MODIFY 
					|| right==ListContainerCollaboration.Right.ADD_REMOVE) {
					
					all&=collaboration.getModify(i);
					collaboration.setModify(i,true);
				}
				all&=collaboration.getBrowse(i);
				collaboration.setBrowse(i,true);
			}
		}
		// Revoking also clears the rights that need this one: MODIFY clears add/remove too, and
		// BROWSE clears all four. Browse itself is cleared only for BROWSE.
		if (all) {
			for (int i = 0; i < collaboration.getCount(); i++) {
				if (!collaboration.isDataAdmin(i)) {
					if (right==ListContainerCollaboration.Right.CUSTOMIZE 
						|| right==ListContainerCollaboration.Right.BROWSE) {
						
						collaboration.setCustomize(i,false);
					}
					if (right==ListContainerCollaboration.Right.ADD_REMOVE 
						|| right==ListContainerCollaboration.Right.MODIFY
						|| right==ListContainerCollaboration.Right.BROWSE) {
						
						collaboration.setAddRemove(i,false);
					}
					if (right==ListContainerCollaboration.Right.MODIFY 
						|| right==ListContainerCollaboration.Right.BROWSE) {
						
						collaboration.setModify(i,false);
					}
					if (right==ListContainerCollaboration.Right.BROWSE) {
						collaboration.setBrowse(i,false);
					}
				}
			}
		}
	}
	
	/**
	 * Grants all rights to the user at the specified index; if the user already had all rights,
	 * revokes all of them instead.
	 */
	public static void handleMultiUser(ContainerTeamCollaboration collaboration, String action) {
		// Unlike the bulk handlers, this one does not skip data admins. A non-numeric value throws
		// NumberFormatException.
		int index = Integer.parseInt(action);
		boolean all = collaboration.getCustomize(index);
		collaboration.setCustomize(index,true);
		all&=collaboration.getAddRemove(index);
		collaboration.setAddRemove(index,true);
		all&=collaboration.getModify(index);
		collaboration.setModify(index,true);
		all&=collaboration.getBrowse(index);
		collaboration.setBrowse(index,true);
		if (all) {
			collaboration.setCustomize(index, false);
			collaboration.setAddRemove(index, false);
			collaboration.setModify(index, false);
			collaboration.setBrowse(index, false);
		}
	}
}
