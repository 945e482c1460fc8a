/*
 * Drives the job list filter dialog for a single column, using a JobListFilterViewData that is
 * kept in the session under its SESSION_KEY. showInput prepares the view data for the selected
 * column from the session's JobList and the current user. validateAndApply checks the input
 * against that list's filter settings and marks every reported error on the form. reload simply
 * shows the current state again. Each of the three ends at the "input" result, so the dialog stays
 * open.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.v06.JobListColumn;

import java.util.Vector;

public class JobListFilterAction extends LUIStruts2ModelDrivenAction<JobListFilterViewData> {

	@Override
	protected JobListFilterViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
		return new JobListFilterViewData(mSession, mBundle);
	}

	@Override
	protected String getModelSessionKey() {
		return JobListFilterViewData.SESSION_KEY;
	}

	private JobListColumn mSelectedColumn;
	public void setSelectedColumn(String selectedColumn) {
		// Enum.valueOf throws IllegalArgumentException for a name that is not a JobListColumn
		// constant.
		this.mSelectedColumn = JobListColumn.valueOf(selectedColumn);
	}

	public String showInput() {
		return execute(() -> {
			JobList jobList = (JobList) LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
			mViewData.prepareForColumn(mSelectedColumn, jobList, mCurrentUser);
			return "input";
		});
	}

	public String reload() {
		return execute(() -> {
			return "input";
		});
	}
	
	public String validateAndApply() {
		return execute(() -> {
			JobList jobList = (JobList) LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);

			// Validation and applying the filter settings both run while the gatekeeper is held,
			// and it is released when the block exits.
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
				Vector<ZErrorInfo> vErrors = mViewData.validateAndApply(jobList.getFilterSettings());
				if (!vErrors.isEmpty()){
					// Each error adds its own error message and marks its input field on this
					// action, so the redisplayed form shows them all.
					for (ZErrorInfo errInfo : vErrors) {
						errInfo.addErrorAndInputFieldMarkers(this);
					}
				}
			}
			return "input";
		});
	}

}
