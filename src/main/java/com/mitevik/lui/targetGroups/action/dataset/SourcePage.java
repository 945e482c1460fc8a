/*
 * Handles the source step of the dataset-members target group wizard. On leaving to the right, if
 * the user viewed a dataset other than the selected one, it looks that dataset up in the list
 * container cache and, under its read lock, resets the target group to an empty subscribers filter
 * over it. Otherwise it resets the recipient source to the target group's current parameter
 * settings. In both cases it then resets the compatibility verification flag.
 */
package com.mitevik.lui.targetGroups.action.dataset;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.targetGroups.action.SourcePageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

public class SourcePage extends SourcePageBase {
	
	@Override
	public boolean checkIfPageIsComplete(
			HttpSession session,
			WizardForm form, WizardPage thePage) throws InternalServerException {
		// Asked about itself the page counts as complete; otherwise the source must be complete
		// and the page enabled.
		return (thePage == this) ||
			(((TargetGroupForm)form).isSourceComplete() && isPageEnabled(session, form, thePage));
	}


	@Override
	public WizardNavigationTarget leaveToRight(
		WizardPage thePage,
		WizardForm form,
		ActionMapping mapping,
		HttpSession session,
		String leaveStatusCategory
	) throws ActionException, ActionUserInputException, InternalServerException {
		TargetGroupDatasetMembersForm datasetForm = (TargetGroupDatasetMembersForm)form;
		DatasetMembersSource recipientSource = datasetForm.getDatasetSource();
		TargetGroupDatasetMembers targetGroup = (TargetGroupDatasetMembers)datasetForm.getmTargetGroup();
		HostedObjectSubsetSelectionViewData selectionData = datasetForm.getSubsetSelection();
		String viewedDatasetId = selectionData.getViewedContainerSeqNo();

		User user = (User)session.getAttribute(User.SESSION_KEY);
		// The switch runs only for a non-null, non-empty viewed ID that differs from the selected
		// object.
		if(viewedDatasetId != null && !viewedDatasetId.isEmpty() && datasetForm.isViewedObjectDifferentFromSelectedObject()) {
			try {
				ListContainer datasetInfo = LUIMain.getListContainerCache().getEntry(user, viewedDatasetId);
				if(datasetInfo == null) {
					// A dataset missing from the cache, or one no longer completely defined, is
					// reported to the user as no longer available.
					throw new ActionUserInputException(new ActionError("targetGroups/dataset.err.datasetNoLongerAvailable"));
				}
				// The read lock covers every read of the dataset below, and try-with-resources
				// releases it even when an error is thrown.
				try(Sync.Lock readLock = Sync.getReadLock(datasetInfo)) {
					if(!datasetInfo.isCompletelyDefined()) {
						throw new ActionUserInputException(new ActionError("targetGroups/dataset.err.datasetNoLongerAvailable"));
					}
					
					((TargetGroupWithParameters)datasetForm.getmTargetGroup()).setmParameterSettings(new SubscribersFilterParameterSettings());
					// With fresh subscribers-filter settings stored, the tree is emptied, the
					// custom condition cleared, the columns taken from the new dataset and the
					// type forced to subscribers filter before the selection is applied.
					recipientSource.
						prepareEmptyConditionTree(
							null,
							false
						);
					recipientSource.setCustomSearchCondition(null, false);
					datasetForm.setInfoAboutColumnsInDataset(
						HostedUtil.getUserColumnsInfo(datasetInfo));
					datasetForm.setConditionType(TargetGroupHostedObjectForm.ConditionType.SUBSCRIBERS_FILTER);
					selectionData.setCustomSubscribersSearchCondition(null);
					selectionData.setSelectedSegmentsFilteringCondition(null);
					selectionData.applySelectedDataset(session, targetGroup);
					selectionData.setViewedObjectName(datasetInfo.getmName());
					targetGroup.setmHeaders(ListContainer.determineHeaders(datasetInfo, null));
				}
			} catch(DatasetMembersSource.SelectedDatasetIncompleteException e) {
				// An incomplete selected dataset becomes a user error that names the container.
				throw new ActionUserInputException(
					new ActionError("targetGroups/dataset.err.datasetNowIncomplete",
						recipientSource.getEncodedContainerName(user))
				);
			}
		} else {
			// With no dataset switch, the source is reset to the settings the target group already
			// has.
			recipientSource.reset(targetGroup.getmParameterSettings());
		}
		datasetForm.resetCompatibilityVerificationFlag();
		return null;
	}
}
