/*
 * Saves one added or edited selection list entry, taken from the form and list kept in the
 * session, and afterwards refreshes the cached list. After the user's rights are verified, the
 * work runs inside the global gatekeeper. Under a write lock on the list, it rejects a list the
 * cache reports as deleted. Unless the request was cancelled, it then updates the existing entry
 * or adds a new one in the main database and commits. Model exceptions become user-input or
 * internal-server errors, and the connection is released in every case. Buffer reset and
 * derived-field recalculation run only after the lock is released.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.SelectionListEditValueForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SelectedSelectionListNotFoundException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Adds or modifies one entry in a selection list.
 * 
 * Forward: explorer
 */
public class SelectionListEditValueAction extends HostedListActionBase {
    public ActionForward performAction(ActionMapping mapping,
                                       ActionForm      form,
                                       HttpServletRequest  request,
                                       HttpServletResponse response)
            throws IOException,
                   ServletException,
                   ActionException,
                   ActionUserInputException,
                   InvalidUsageException,
                   InternalServerException,
                   SelectedSelectionListNotFoundException {

        HttpSession session = request.getSession();

        User user = verifyUserHasRight(session, null, null);
        
        // The gatekeeper is held for the whole action, including the derived-field recalculation
        // after the lock is released.
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
        	
	        // The form comes from the session attribute, not the form argument, so state such as
	        // the overwrite flag carries over between submissions.
	        SelectionListEditValueForm ownForm = (SelectionListEditValueForm)session.getAttribute("selectionListEditValueForm");
	        
	        DBSelectionList selectionList = (DBSelectionList)session.getAttribute(DBSelectionList.SESSION_KEY);
	    
	        // set when an existing entry was modified, so derived fields get recalculated
	        boolean needsValidation = false;
	    
	        DBSelectionList.SelectionListEntryForUpdate selectedEntry = null;
	
	        // The lock covers the deleted check, the database write and the commit. The later
	        // buffer reset and recalculation run outside it.
	        try (Sync.Lock selectionListWriteLock = Sync.getWriteLock(selectionList)) {
		        
		        // A list deleted from the cache fails here, before any connection is taken or the
		        // entry is read.
		        if (LUIMain.getSelectionListCache().isEntryDeleted(user, selectionList)) {
		            throw new SelectedSelectionListNotFoundException(mapping);
		        }
		        
		    	selectedEntry = ownForm.getmSelectedEntry();
		
	            // The connection stays null when the request is cancelled or no connection was
	            // obtained, and the finally block passes it to the release call either way,
	            // ignoring any failure there.
	            Connection conn = null;
	
		        try {
		            // we will update the list in the database, or will remove it from the cache to force a refresh
		            if (!isCancelled(request)) {
		            	try {
			            	conn = LUIMain.getMainDBConnection();
		                    Vector listValues = selectionList.getmValues();
		        
		    	            // if a valid index of an existing value was passed, assume it was an
		    	            // update operation. Else add a new value.
		    	            try {
		    		            // An in-range index means an edit, otherwise an add. With 5
		    		            // values, indexes 0 to 4 update and -1 or 5 add.
		    		            if (ownForm.getmEditIndex() > -1 && ownForm.getmEditIndex() < listValues.size()) {
		
		    	                    // attempt to persist the modification if any values were actually modified 
		    	            		if (ownForm.getmSelectedEntry().isChanged()) {
		    	                        // The overwrite flag is set by an earlier failed attempt
		    	                        // on this same session form. With it, the three-argument
		    	                        // update persists despite a mismatch, and any remaining
		    	                        // mismatch is treated as an internal error.
		    	                        if (ownForm.ismOverwriteAsynchronousModification()) {
		                                    // if overwrite was requested, allow the changes to be persisted to the DB, even when there is mismatch
		    	                            try {
		    	                                selectionList.updateListEntry(selectedEntry, conn, true);
		                                    } catch (DBSelectionList.ZXPreviousDisplayValueModifiedException ex) {
		                                        throw new InternalServerException("Error changing selection list value", ex);
		                                    } catch (DBSelectionList.ZXEntryNotFoundException ex) {
				            		            throw new InternalServerException("Error changing selection list value", ex);
		                                    } catch (DBSelectionList.ZXListFullException ex) {
		                                        throw new ActionUserInputException("hosted/selectionList.err",
		                                                   new ActionError("hosted/selectionList.err.unableToAddEntryDueToFullList"));
		                                    }
		                                } else {
		                                    try {
		                                        selectionList.updateListEntry(selectedEntry, conn);
		                                    } catch (DBSelectionList.ZXPreviousDisplayValueModifiedException ex) {
		                                        // Setting the flag before reporting the conflict
		                                        // lets the user's next submission of the same entry
		                                        // overwrite the concurrent change.
		                                        ownForm.setmOverwriteAsynchronousModification(true);
		                                        throw new ActionUserInputException("hosted/selectionList.err",
		                                                   new ActionError("hosted/selectionList.err.entrySelectedForUpdateFoundModified"));
		                                    } catch (DBSelectionList.ZXEntryNotFoundException ex) {
		                                        ownForm.setmOverwriteAsynchronousModification(true);
		                                        throw new ActionUserInputException("hosted/selectionList.err",
		                                                   new ActionError("hosted/selectionList.err.entrySelectedForUpdateNotFound"));
		                                    }
		    	                        }
		    	                        
		    	                        // This is reached only after an update has succeeded, so a
		    	                        // new entry never triggers recalculation.
		    	                        needsValidation = true;
		    	                    }
		                        } else {
		                            try {
		                                selectionList.addListEntry(selectedEntry, conn);
		                            } catch (DBSelectionList.ZXDuplicateDisplayValueException ex) {
		                                throw new ActionUserInputException("hosted/selectionList.err",
		                                           new ActionError("hosted/selectionList.err.newEntryFoundAsDuplicate"));
		                            } catch (DBSelectionList.ZXListFullException ex) {
		                                throw new ActionUserInputException("hosted/selectionList.err",
		                                           new ActionError("hosted/selectionList.err.unableToAddEntryDueToFullList"));
		                            }
		                        }
		    	            } catch (DBSelectionList.ZXDisplayValueEmptyException ex) {
		    		            throw new ActionUserInputException("hosted/selectionList.err",
		    		                       new ActionError("hosted/selectionList.err.invalidEmptySelectionListEntry"));
		    	            } catch (HostedUtil.ZXValueNotSupportedInCharsetException ex) {
		    	                throw new ActionUserInputException("hosted/selectionList.err",
		    	                           new ActionError("hosted/selectionList.err.entryTextNotSupportedInCharsetOfList", 
		    	                                           Util.encodeHTMLString(ex.mOffendingValue),
		    	                                           selectionList.getmCharset()));
		    	            } catch (HostedUtil.ZXValueTooLongException ex) {
		    	                // For single-byte charsets only the maximum length is reported.
		    	                // Otherwise both the offending length and the maximum are passed
		    	                // to the message.
		    	                if (ex.mSingleByteCharset)
		    		                throw new ActionUserInputException("hosted/selectionList.err",
		    		                           new ActionError("hosted/selectionList.err.selectionListEntryTooLong",
		    		                                           ex.mMaxLength));
		    	                else
		    		                throw new ActionUserInputException("hosted/selectionList.err",
		    		                           new ActionError("hosted/selectionList.err.selectionListEntryTooLongMaxUnknown",
		    		                                           ex.mOffendingLength,
		    		                                           ex.mMaxLength));
		    	            }
		
	                        // Any exception above skips the commit, and the connection is then
	                        // released in finally without it.
	                        conn.commit();
		            	} catch (DBSelectionList.ZXDuplicateDisplayValueException ex) {
		    		        throw new ActionUserInputException("hosted/selectionList.err",
		    		                   new ActionError("hosted/selectionList.err.newEntryFoundAsDuplicate"));
	                    }
		            } // if not canceled
		        } catch (SQLException ex) {
		            throw new InternalServerException("Error changing selection list value", ex);
		        } finally {
		            try {
		                LUIMain.releaseMainDBConnection(conn);
		            } catch (Exception ignored) {
		            }
		        }
	        } // exclusive selection list write lock
	        
	        // This is reached only when nothing was thrown inside the locked block. A cancelled
	        // request leaves the cached list as it was.
	        if (!isCancelled(request))
	        	resetContentBuffers(user, selectionList); // refresh the cached selection list.

            // Derived fields of referencing objects are recalculated only after a changed existing
            // entry was saved.
            if (needsValidation)
                selectionList.recalculateDerivedFieldsOfReferencedObjects(user);
        }

        // Both success and cancel forward to the explorer, and every failure leaves as an
        // exception instead.
        return mapping.findForward("explorer");
    }
}
