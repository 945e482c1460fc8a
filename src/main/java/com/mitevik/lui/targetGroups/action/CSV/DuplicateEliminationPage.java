/*
 * Runs the duplicate-removal step of the CSV target-group wizard. Moving forward splits the form's
 * recipients into unique and duplicate sets on a background thread. The split's progress reporter
 * is returned at once inside a navigation target, so the request does not wait for the split. The
 * thread stores the unique set as the final recipients, the duplicate set, and samples built from
 * the unique set in the form's recipients. In its finally block it marks the reporter complete,
 * and on a caught failure it first attaches the failure details.
 */
package com.mitevik.lui.targetGroups.action.CSV;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.CompletionReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.model.DuplicateRecipientsSplitter;
import com.mitevik.lui.targetGroups.action.DuplicateEliminationPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupCSVForm;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class DuplicateEliminationPage extends DuplicateEliminationPageBase {

	@Override
	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form,
			WizardPage page) throws InternalServerException {

		// Asking about itself returns true at once, so this page counts as enabled even when the
		// recipients-details page is not complete.
		return page == this || TargetGroupCSVWizardAction.RECIPIENTS_DETAILS_PAGE.isPageComplete(session, form, page);
	}

	@Override
	public WizardNavigationTarget leaveToRight(
		WizardPage page, 
		WizardForm form, 
		ActionMapping mapping, HttpSession session, String actionName
	) throws ActionUserInputException, InternalServerException {

		final TargetGroupCSVForm targetGroupForm = (TargetGroupCSVForm)form;
		
		// For a just-in-time source, null is returned, no split thread is started and the form's
		// final and duplicate recipients are left as they were.
		if(targetGroupForm.getmCSVFile().isJustInTime()){
			//duplicates cannot be removed from a just-in-time csv source
			return null;
		}

		final DuplicateRecipientsSplitter splitter = new DuplicateRecipientsSplitter(targetGroupForm);
		// The reporter is taken before the thread starts so that the same object can be returned
		// to the caller and completed by the thread.
		final CompletionReporter reporter = splitter.getProgressReporter();

		new Thread("TargetGroupCSVSplit"){
			@Override
			public void run(){
				// The listed checked exceptions are stored on the reporter as a failure message
				// and exception rather than thrown; other exceptions are not caught, but the
				// finally block still marks the reporter complete.
				try{
					// The split and the form updates run while holding a gatekeeper entry, which
					// try-with-resources releases even when the split throws.
					try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
						splitter.split();
	
						PersistentLargeObject finalRecipients = splitter.getmUniqueRecipients();
	
						targetGroupForm.getmRecipients().setmFinalRecipients(finalRecipients);
						targetGroupForm.getmRecipients().setmDuplicateRecipients(splitter.getmDuplicateRecipients());
						targetGroupForm.getmRecipients().createSampleRecipients(finalRecipients);
					}
				}catch(ExceptionAwareIterator.IteratorException | IOException | SQLException | InternalServerException | ZXObjectStoreException e){
					((ProgressReporter)reporter).setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to eliminate duplicates");
					((ProgressReporter)reporter).setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
				}finally{
					((ProgressReporter)reporter).setExternalComplete();
				}
			}
		}.start();

		// The caller gets this target while the thread may still be running; the reporter's
		// completion flag, set in the finally block, marks the end of the work.
		return new WizardNavigationTarget(reporter, this);
	}
}
