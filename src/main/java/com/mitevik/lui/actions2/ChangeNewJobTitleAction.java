/*
 * Struts2 action for the dialog that sets titles for a newly created job, using
 * ChangeNewJobTitleViewData as its model. showTitleDialog fills the view data from the session and
 * opens the dialog, and cancel clears the pending job in the session's JobList. apply checks the
 * main title and every variant title. It then either writes an HTML error message into the Ajax
 * result, or applies the titles inside the GATEKEEPER section and reports which job to scroll to.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobList;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ChangeNewJobTitleAction
extends LUIStruts2ModelDrivenAction<ChangeNewJobTitleViewData >{
	
	public static final String VALIDATION_ERROR_MESSAGE = "validationErrorMessages";
	public static final String ID_OF_JOB_TO_SCROLL_TO = "idOfJobToScrollTo";
	
	//==================== Overrides 'LUIStruts2ModelDrivenAction' =======================================

	@Override
	protected String getModelSessionKey() {
		return ChangeNewJobTitleViewData.SESSION_KEY;
	}

	@Override
	protected ChangeNewJobTitleViewData createNewViewData() 
	throws InternalServerException
	, Struts2ModelDrivenActionBase.GetModelAbortedException {
		
		return new ChangeNewJobTitleViewData(mBundle);
	}

	//=========================== Own business logic ====================================
	
	public String showTitleDialog() {
		return execute( () -> {
				mViewData.modelToView(mSession);
				return "jobTitleDialog";
			}
		);
	}
	
	public String cancel()
	throws Exception {
		return executeAjax( (aDataAjaxResult) -> {
				JobList jobList = (JobList) LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
				// Clearing the pending job in the job list discards the title change.
				jobList.setmNewJobForTitleChange( null );
			}
		);
	}

	public String apply()
	throws Exception {
		return executeAjax( (aDataAjaxResult) -> {
				boolean validInputForAllJobs = mViewData.getJobTitleInfo().isValid();
				
				// A null map means the job has no variants, and the mail-job error texts are
				// chosen below.
				Map<Integer, ChangeNewJobTitleViewData.JobTitleInfo> variantJobsTitleInfo = mViewData.getVariantJobsTitleInfo();
				if( variantJobsTitleInfo != null ) {
					// The loop stops at the first invalid variant, once the main title is already
					// invalid, or when the map is empty.
					for( Iterator<ChangeNewJobTitleViewData.JobTitleInfo> iter = variantJobsTitleInfo.values().iterator(); validInputForAllJobs && iter.hasNext(); ) {
						validInputForAllJobs = iter.next().isValid();
					}
				}
				
				if( !validInputForAllJobs ) {
					StringBuilder errorMessages = new StringBuilder( "<span class='error'>" );
					if( variantJobsTitleInfo == null ) {
						errorMessages.append( getText("explorer/newJobTitleDialog.err.introMailJob") );
						errorMessages.append( "<ul>" );
						errorMessages.append( getText("explorer/newJobTitleDialog.err.illegalTitleMailJob", String.valueOf( 255 )) );
					} else {
						errorMessages.append( getText("explorer/newJobTitleDialog.err.introABSplitJob") );
						errorMessages.append( "<ul>" );
						errorMessages.append( getText("explorer/newJobTitleDialog.err.illegalTitleABSplitJob", String.valueOf( 255 )) );
					}
					errorMessages.append( "</ul></span>" );
					aDataAjaxResult.writeString(VALIDATION_ERROR_MESSAGE, errorMessages.toString());
				} else {
					try {
						// viewToModel and the job-list update run between enter and exit, and the
						// finally block runs exit even when either call throws.
						LUIMain.GATEKEEPER.enter();
						
						mViewData.viewToModel(mCurrentUser);
						JobList jobList = (JobList) LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
						
						jobList.doAfterNewJobWithChangedTitleReady(mSession);
						// The first selected job's ID is written under the same key as
						// ID_OF_JOB_TO_SCROLL_TO. Nothing is written when no job is selected.
						Collection<String> selectedJobs = jobList.getSelectedJobs();
						if (selectedJobs != null && !selectedJobs.isEmpty()) {
							aDataAjaxResult.writeString("idOfJobToScrollTo", selectedJobs.iterator().next());
						}
					} finally {
						LUIMain.GATEKEEPER.exit();
					}
				}
			}
		);
	}
}
