/*
 * Builds a target group from the result bars a user picks in a subscriber demographics report,
 * then sets the session up for the next step. The constructor stores the hosted object and report
 * result and keeps its own copy of the demographics condition. The indexed setters for selected
 * columns and bar indexes write into that copy. prepareTargetGroupFormOrMailJobFormInSession then
 * turns the copy into a target group and fills in its name and description from the resource
 * bundle. Depending on the create type, it puts a target group form or the target group itself
 * into the session and returns the name of the page to show next.
 */
package com.mitevik.lui.report.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CreateNewJobViewData;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedObjectDemographicsCondition;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.report.action.DemographicsReportCreateType;
import com.mitevik.lui.report.model.SubscriberDemographicsReportResult;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * Form with input for selection of criteria for valid values, page: selectDemographicsReportResultBars
 */
public class SelectDemographicsReportResultBarsForm extends ActionForm {

	public static final String NAME = "selectDemographicsReportResultBarsForm";

	private HostedObjectBase mHostedObject;

	private SubscriberDemographicsReportResult mReportResult;

	private HostedObjectDemographicsCondition mDemographicsCondition;


	public SelectDemographicsReportResultBarsForm(HostedObjectBase pHostedObject,
			SubscriberDemographicsReportResult pReportResult,
			HostedObjectDemographicsCondition pDemographicsCondition) {
		mHostedObject = pHostedObject;
		mReportResult = pReportResult;
		// Cloning means that selections made on this form change only the form's copy, not the
		// caller's condition; a null condition starts a new empty one.
		mDemographicsCondition = pDemographicsCondition == null
				? new HostedObjectDemographicsCondition() : (HostedObjectDemographicsCondition) pDemographicsCondition.clone();
	}

	public SubscriberDemographicsReportResult getReportResult() {
		return mReportResult;
	}

	public HostedObjectDemographicsCondition getmDemographicsCondition() {
		return mDemographicsCondition;
	}

	public String[] getmSelectedColumns() {
		return mDemographicsCondition.getmSelectedColumns();
	}

	/**
	 * The selected columns and bar indexes live only in the condition copy, which is what
	 * prepareTargetGroupFormOrMailJobFormInSession reads.
	 */
	public void setmSelectedColumns(String[] pSelectedColumns) {
		mDemographicsCondition.setmSelectedColumns(pSelectedColumns);
	}

	public int[] getmSelectedIndexes() {
		return mDemographicsCondition.getmSelectedResultBarIndexes();
	}

	public void setmSelectedIndexes(int[] pSelectedIndexes) {
		mDemographicsCondition.setmSelectedResultBarIndexes(pSelectedIndexes);
	}

	public HostedObjectBase getmHostedObject() {
		return mHostedObject;
	}

	public String prepareTargetGroupFormOrMailJobFormInSession(HttpSession pSession,
			DemographicsReportCreateType pCreateType)
			throws InternalServerException, HostedListBase.ListNotFoundException,
			ListContainer.DatasetNotFoundException, SQLException, InvalidUsageException,
			HostedRecipientListSource.SelectedHostedListIncompleteException,
			DatasetMembersSource.SelectedDatasetIncompleteException {
		// The last argument is true only when the caller asked for a target group, as opposed to a
		// mail job, an A/B split or a simple recipients edit.
		TargetGroupWithParameters targetGroup = mDemographicsCondition.createTargetGroupFromDemographicsSelection(
				pSession, mReportResult, mHostedObject,
				pCreateType == DemographicsReportCreateType.TARGET_GROUP);
		// Two typed variables let each branch call the class-specific setmTargetGroup and
		// prepareForUser before the shared TargetGroupHostedObjectForm steps run.
		TargetGroupHostedRecipientListForm createdTargetGroupForm;
		TargetGroupDatasetMembersForm createdTargetGroupForm2;

		GeneralInfo generalInfo = targetGroup.getmGeneralInfo();
		ResourceBundle bundle = LUIMain.getBundle(pSession);
		User user = (User) LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY);
		String subscribersFromList;
		String nameKeyForDemographics = null;
		String descriptionKeyForDemographics = null;
		// The source cast follows the hosted object type: a ListContainer must yield a
		// DatasetMembersSource and anything else a HostedRecipientListSource, otherwise a
		// ClassCastException follows.
		if (mHostedObject instanceof ListContainer) {
			subscribersFromList = ((DatasetMembersSource) targetGroup.getSource()).getSubscriberSubsetDescription(user, bundle);
			nameKeyForDemographics = "hosted/listContainerDemographics.msg.createdFromDemographicsReport";
			descriptionKeyForDemographics = "hosted/listContainerDemographics.msg.membersOfDatasetWithCondition";
		} else {
			subscribersFromList = ((HostedRecipientListSource) targetGroup.getSource()).getSubscriberSubsetDescription(user, bundle);
			nameKeyForDemographics = "hosted/listDemographics.msg.createdFromDemographicsReport";
			// A simple recipients edit gets the shorter description text; the target group, mail
			// job and A/B split cases get the text that names the list.
			descriptionKeyForDemographics = pCreateType ==  DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS
					? "hosted/listDemographics.msg.subscribersWithCondition"
					: "hosted/listDemographics.msg.subscribersOfListWithCondition";
		}

		final String descriptionFormat = bundle.getString(descriptionKeyForDemographics);
		// Only the non-target-group cases keep this bundle name, because the TARGET_GROUP branch
		// below blanks it.
		generalInfo.setmName(bundle.getString(nameKeyForDemographics));
		// The description text gets two arguments: the hosted object's name first and the
		// subscriber subset description second.
		generalInfo.setmDescription(Util.format(descriptionFormat, new Object[]{mHostedObject.getmName(), subscribersFromList}));

		String nextStepPage;
		if (pCreateType == DemographicsReportCreateType.TARGET_GROUP) {
			generalInfo.setmName("");//make sure the generated default name is not applied
			TargetGroupHostedObjectForm targetGroupForm;
			String targetGroupFormName;
			if (mHostedObject instanceof ListContainer) {
				// A ListContainer gets a dataset members form and the editDataset page; any other
				// hosted object gets a hosted recipient list form and the editHostedRecipientList
				// page.
				targetGroupForm = createdTargetGroupForm2 = new TargetGroupDatasetMembersForm(user, bundle);
				createdTargetGroupForm2.setmTargetGroup(targetGroup);
				createdTargetGroupForm2.prepareForUser(pSession);
				targetGroupFormName = "targetGroupDatasetMembersForm";
				nextStepPage = "editDataset";
			} else {
				targetGroupForm = createdTargetGroupForm = new TargetGroupHostedRecipientListForm(pSession, bundle);
				createdTargetGroupForm.setmTargetGroup(targetGroup);
				createdTargetGroupForm.prepareForUser(pSession);
				targetGroupFormName = "targetGroupHostedRecipientListForm";
				nextStepPage = "editHostedRecipientList";
			}
			targetGroupForm.setmCreatedFromSubscriberDemographicsReport(true);
			targetGroupForm.setConditionType(TargetGroupHostedObjectForm.ConditionType.CONDITION_TREE);
			// The form goes into the session under the name that matches its branch, and the
			// session is switched to the target group area. Any TargetGroupContainer stored in the
			// session is also cleared.
			pSession.setAttribute(targetGroupFormName, targetGroupForm);
			ApplicationArea.set(pSession, ApplicationArea.TARGET_GROUP);
			pSession.removeAttribute(TargetGroupContainer.SESSION_KEY);
		} else if (pCreateType == DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS) {
			// A SimpleHostedRecipientsForm must already be in the session under
			// "simpleHostedRecipientsForm"; if it is missing, getAttribute returns null and the
			// next line throws a NullPointerException.
			SimpleHostedRecipientsForm newHostedRecipientsForm = (SimpleHostedRecipientsForm)
					pSession.getAttribute("simpleHostedRecipientsForm");
			// The form's own condition copy is passed on, so the recipients form gets exactly the
			// columns and bars selected here.
			newHostedRecipientsForm.applyDemographicsCondition(getmDemographicsCondition());
			newHostedRecipientsForm.getmTargetGroupDetails().setmTargetGroup(targetGroup);
			nextStepPage = "simpleHRLSourceDetailsPage";
		} else if (pCreateType == DemographicsReportCreateType.MAIL_JOB) {
			pSession.setAttribute(CreateNewJobViewData.RECIPIENTS_TARGET_GROUP_SESSION_KEY, targetGroup);
			nextStepPage = "createMailJobFromSubscriberDemographicsReport";
		} else {//ABSplit
			pSession.setAttribute(CreateNewJobViewData.RECIPIENTS_TARGET_GROUP_SESSION_KEY, targetGroup);
			nextStepPage = "createABSplitJobFromSubscriberDemographicsReport";
		}
		// The caller gets back a page name to move to, not a path.
		return nextStepPage;
	}

}
