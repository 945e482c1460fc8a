/*
 * Serves the single-field subscriber demographics report as a model-driven Struts 2 action. Its
 * SingleFieldDemographicsReportViewData lives in the session under SESSION_KEY, so a selection
 * made on one request is seen by the next. Entry points build or reuse that view data and refresh
 * the pie chart breakdown. They then turn the selection into a target group, which goes to the
 * target group editor, the new mail or A/B split job pages, or an existing simple hosted
 * recipients form. The lambda-based handlers run through execute and rewrap checked lookup and
 * store failures as InternalServerException.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.CreateNewJobViewData;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedObjectDemographicsCondition;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.report.action.DemographicsReportCreateType;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.sql.SQLException;

public class SingleFieldDemographicsReportAction extends LUIStruts2ModelDrivenAction<SingleFieldDemographicsReportViewData> {

	@Override
	protected SingleFieldDemographicsReportViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
		// Reuses view data already in the session. Only when none is there is a new one built from
		// the request's create type and stored, so later requests such as reloadPieChart and
		// execute work on the same instance.
		mViewData = (SingleFieldDemographicsReportViewData) mSession.getAttribute(SingleFieldDemographicsReportViewData.SESSION_KEY);
		if(mViewData == null) {
			try {
				mViewData = new SingleFieldDemographicsReportViewData(mSession, mBundle, DemographicsReportCreateType.getFromRequest(mRequest));
			} catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException e) {
				throw new InternalServerException("Error preparing view data", e);
			}
			mSession.setAttribute(SingleFieldDemographicsReportViewData.SESSION_KEY, mViewData);
		}
		return mViewData;
	}

	@Override
	protected String getModelSessionKey() {
		return SingleFieldDemographicsReportViewData.SESSION_KEY;
	}

	public String dispatchToInput() {
		return execute(() -> {
			// An entry from the reports starts anew: the breakdown of the dataset or list selected now, no value
			// selected (the session's view data may be of another one, or of the recipients wizard). It is kept only
			// when editing an existing simple hosted recipients condition, so that condition's values stay selected.
			DemographicsReportCreateType createType = DemographicsReportCreateType.getFromRequest(mRequest);
			if (createType != DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS) {
				try {
					mViewData = new SingleFieldDemographicsReportViewData(mSession, mBundle, createType);
				} catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException e) {
					throw new InternalServerException("Error preparing view data", e);
				}
				// Storing the fresh instance replaces whatever the session held, so
				// createNewViewData returns it on following requests.
				mSession.setAttribute(SingleFieldDemographicsReportViewData.SESSION_KEY, mViewData);
			}
			return "input";
		});
	}

	public String reloadPieChart() {
		return execute(() -> {
			try {
				// Recomputes only when the view data marks the breakdown as outdated: the
				// currently selected column is selected again by its name, then the breakdown is
				// determined from it. Otherwise the existing breakdown is rendered as is.
				if (mViewData.isBreakdownOutdated()) {
					String selectedColumnName = mViewData.getSelectedColumnName();
					mViewData.selectUserColumn(mSession, selectedColumnName);
					mViewData.determineDemographicBreakdown(mSession);
				}
				return "pieChart";
			} catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException e) {
				throw new InternalServerException("TODO: Message for log file", e);
			}
		});
	}

	public String execute() {
		// Dispatches on the create type stored in the view data: EDIT_SIMPLE_HOSTED_RECIPIENTS
		// edits an existing condition, and every other value, null included, creates a job or
		// target group.
		if (mViewData.getmCreateType() == DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS) {
			return editDemographicsConditionOfMailJob();
		} else {
			return createJobOrTargetGroup();
		}
	}

	public String createJobOrTargetGroup() {
		return execute(() -> {
			try {
				DemographicsReportCreateType createType = mViewData.getmCreateType();
				// One target group is built from the view data's selection and is used by every
				// create type below.
				TargetGroup targetGroup = mViewData.createTargetGroup(mSession);

				if (createType == DemographicsReportCreateType.TARGET_GROUP) {
					// The name is set empty, so the target group reaches the editor unnamed.
					targetGroup.getmGeneralInfo().setmName("");

					TargetGroupHostedObjectForm targetGroupForm;
					String targetGroupSessionKey;
					String navigationToken;
					// Picks the editor by the built group's type: a hosted recipient list group
					// gets the list form prepared with the session, and anything else gets the
					// dataset members form built with the current user. Each branch also fixes the
					// session key the form is stored under and the redirect result.
					if (targetGroup instanceof TargetGroupHostedRecipientList) {
						TargetGroupHostedRecipientListForm hostedRecipientListForm = new TargetGroupHostedRecipientListForm(mSession, mBundle);
						targetGroupForm = hostedRecipientListForm;
						hostedRecipientListForm.setmTargetGroup(targetGroup);
						((TargetGroupHostedRecipientListForm)targetGroupForm).prepareForUser(mSession);
						targetGroupSessionKey = "targetGroupHostedRecipientListForm";
						navigationToken = "redirectToEditHRLTargetGroup";
					} else {
						TargetGroupDatasetMembersForm datasetMembersForm = new TargetGroupDatasetMembersForm(mCurrentUser, mBundle);
						targetGroupForm = datasetMembersForm;
						targetGroupForm.setmTargetGroup(targetGroup);
						((TargetGroupDatasetMembersForm)targetGroupForm).prepareForUser(mSession);
						targetGroupSessionKey = "targetGroupDatasetMembersForm";
						navigationToken = "redirectToEditDatasetTargetGroup";
					}
					// Both forms open in condition tree mode and are flagged as created from the
					// demographics report.
					targetGroupForm.setConditionType(TargetGroupHostedObjectForm.ConditionType.CONDITION_TREE);
					targetGroupForm.setmCreatedFromSubscriberDemographicsReport(true);

					mSession.setAttribute(targetGroupSessionKey, targetGroupForm);
					// Drops any TargetGroupContainer from the session and switches the application
					// area to target groups before redirecting to the editor.
					mSession.removeAttribute(TargetGroupContainer.SESSION_KEY);
					ApplicationArea.set(mSession, ApplicationArea.TARGET_GROUP);
					return navigationToken;
				} else {
					// For jobs, the target group is passed in the session under
					// CreateNewJobViewData's recipients target group key. ABSPLIT_JOB leads to the
					// A/B split page, and any other type leads to the mail job page.
					mSession.setAttribute(CreateNewJobViewData.RECIPIENTS_TARGET_GROUP_SESSION_KEY, targetGroup);
					if (createType == DemographicsReportCreateType.ABSPLIT_JOB) {
						return "redirectToCreateNewABSplitJob";
					} else {
						return "redirectToCreateMailJobPage";
					}
				}
			} catch (ZXObjectStoreException
					| JobResponseRecipients.OriginalJobDeletedException
					| DatasetMembersSource.SelectedDatasetIncompleteException
					| HostedRecipientListSource.SelectedHostedListIncompleteException
					| SQLException
					| HostedListBase.ListNotFoundException
					| ListContainer.DatasetNotFoundException e) {
				throw new InternalServerException("Unable to prepare job or target group based on single field subscriber demographics breakdown", e);
			}
		});
	}

	public String editDemographicsConditionOfMailJob() {
		return execute(() -> {
			HostedObjectDemographicsCondition demographicsCondition = mViewData.getDemographicsCondition();
			try {
				HostedObjectBase hostedObject = mViewData.getHostedObject(mSession);
				// Builds the target group from the single-field selection for the hosted object
				// the view data refers to.
				TargetGroupWithParameters targetGroup = demographicsCondition.createTargetGroupFromSingleFieldDemographicsSelection(mSession, mViewData, hostedObject, false);
				GeneralInfo generalInfo = new GeneralInfo();
				String nameResKey = "hosted/listDemographics.msg.createdFromDemographicsReport";
				String descriptionResKey = "hosted/listDemographics.msg.subscribersOfListWithCondition";
				// Name and description come from the resource bundle. The description template is
				// filled with the hosted object's name and then the source's subscriber subset
				// description.
				generalInfo.setmName(mBundle.getString(nameResKey));
				String condDesc = ((HostedObjectRecipientsSource)targetGroup.getSource()).getSubscriberSubsetDescription(mCurrentUser, mBundle);
				generalInfo.setmDescription(Util.format(mBundle.getString(descriptionResKey), hostedObject.getmName(), condDesc));
				targetGroup.setmGeneralInfo(generalInfo);
				// The simple hosted recipients form must already be in the session under this key.
				// It receives the condition first, then the target group carrying the general info
				// set above.
				SimpleHostedRecipientsForm form = (SimpleHostedRecipientsForm)mSession.getAttribute("simpleHostedRecipientsForm");
				form.applyDemographicsCondition(demographicsCondition);
				form.getmTargetGroupDetails().setmTargetGroup(targetGroup);

				return "redirectToSimpleHostedRecipientsSourceDetailsPage";
			} catch (InternalServerException
					| SQLException
					| ZXObjectStoreException
					| JobResponseRecipients.OriginalJobDeletedException
					| HostedListBase.ListNotFoundException
					| ListContainer.DatasetNotFoundException
					| HostedRecipientListSource.SelectedHostedListIncompleteException
					| DatasetMembersSource.SelectedDatasetIncompleteException e) {
				// An InternalServerException from the steps above is caught here too and wrapped
				// again with this message.
				throw new InternalServerException("Unable to create target group for single field demographics selection", e);
			}
		});
	}

	public String toggleBetweenAdvancedAndStandardDemographicsReport() {
		return execute(() -> {
			try {
				DemographicsReportCreateType createType = DemographicsReportCreateType.getFromRequest(mRequest);
				// Toggles the advanced/standard choice for the request's create type, which may be
				// null, before the result is chosen.
				SingleFieldDemographicsReportViewData.toggleAdvancedDemographicsReportShown(mSession, createType);
				// A create type in the request returns editDemographicsCondition. Without one, a
				// request lacking maximizedPage goes to the explorer. A maximized page picks the
				// list or the dataset report frame by whether the hosted object is a
				// HostedListBase.
				if (createType != null) {
					return "editDemographicsCondition";
				} else if (mRequest.getParameter("maximizedPage") == null) {
					return "explorer";
				} else if (mViewData.getHostedObject(mSession) instanceof HostedListBase) {
					return "explorerFrameRecipientListDemographicsReport";
				} else {
					return "explorerFrameDatasetDemographicsReport";
				}
			} catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException | InternalServerException e) {
				throw new InternalServerException("Unable to switch to advanced demographics report", e);
			}
		});
	}
}
