/*
 * Struts2 model-driven action behind the dialog that edits one condition group of a subscribers
 * filter. createNewViewData chooses the view-data class. For an existing condition it checks a
 * base-segment sequence number first, then a system column, and falls back to a user column. For a
 * new condition it decides by the uniqueKeyForColumn request parameter. Each handler runs inside
 * execute and returns "input", and the handlers that change the group refresh its intro message.
 * validateAndApply clears the list selection state and turns every returned error into an action
 * error formatted as a list item.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.Vector;

public class SubscribersFilterConditionGroupAction extends LUIStruts2ModelDrivenAction<SubscribersFilterConditionGroupViewData> {

	/**
	 * the index of the condition in the list of parent conditions that we
	 * want to edit. 
	 */
	private int mIndexInListOfParentConditions = -1;

	protected String getModelSessionKey() {
		return SubscribersFilterConditionGroupViewData.SESSION_KEY;
	}

	@Override
	protected SubscribersFilterConditionGroupViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
		
		SubscribersFilterCreateType tCreateType = SubscribersFilterCreateType.getFromRequest(mRequest);
		// The session must hold this attribute under the create type's key, because it is
		// dereferenced on the next line.
		SubscribersFilterViewData tSubscribersFilterViewData = (SubscribersFilterViewData) mSession.getAttribute(tCreateType.getFilterViewDataSessionKey());
		SubscribersLeafThroughList tList = tSubscribersFilterViewData.getmLeafList();   // in case of an empty segment we might not have any leaf list

		ZonedDateTime tEarliest;
		ZonedDateTime tLatest;
		TimeZone tTimeZone = TimeZoneUtil.getPreferredTimeZone(mSession);
		// With a leaf list, the date range spans its minimum and maximum subscribe times in the
		// preferred time zone. Without one, both ends are set to the current time.
		if (tList != null) {
			tEarliest = CalendarUtil.createZonedDateTime(tList.getMinSubscribeTime(), tTimeZone);
			tLatest = CalendarUtil.createZonedDateTime(tList.getMaxSubscribeTime(), tTimeZone);
		}
		else {
			tEarliest = CalendarUtil.createZonedDateTime(System.currentTimeMillis(), tTimeZone);
			tLatest =  CalendarUtil.createZonedDateTime(System.currentTimeMillis(), tTimeZone);
		}

		MailJob tMailJob = (MailJob) mSession.getAttribute(MailJob.SESSION_KEY);
		String tMailJobId = tMailJob == null ? null : tMailJob.getmID();

		// Decides between an edit and a new condition from the filter view data. The
		// mIndexInListOfParentConditions field plays no part here.
		int tConditionIndex = tSubscribersFilterViewData.getConditionIndex();
		
		if (tConditionIndex > -1) {
			// its not a new condition
			SubscribersFilterCondition tParentCondition = tSubscribersFilterViewData.getSelectedSegmentCondition().getCondition(tConditionIndex);
			
			long tBaseSegmentSeqNo = tParentCondition.getBaseSegmentSeqNo();
			// A base-segment sequence number of 0 or more takes precedence over any column the
			// condition might also report.
			if (tBaseSegmentSeqNo > -1) {
				// this filter group defines a Base Segment

				return new SubscribersFilterBaseSegmentConditionGroupViewData(
						mBundle, 
						mSession, 
						mCurrentUser,
						tCreateType, 
						tSubscribersFilterViewData.getInfoAboutUserColumns(), 
						tEarliest, 
						tLatest,
						tConditionIndex,
						tBaseSegmentSeqNo,
						tMailJobId);
			}
			
			LeafThroughListSystemColumn tLeafThroughListSystemColumn = tParentCondition.getLeafThroughListSystemColumn();
			// SEQ_NO selects the activity group view. That view re-reads the same session
			// attribute already held in tSubscribersFilterViewData.
			if (tLeafThroughListSystemColumn == LeafThroughListSystemColumn.SEQ_NO) {
				// the filter group defines a Subscribe-Time-range condition
				return new SubscribersActivityConditionGroupViewData(
						mSession, 
						mCurrentUser, 
						(SubscribersFilterViewData) mSession.getAttribute(tCreateType.getFilterViewDataSessionKey()), 
						tCreateType,
						tMailJobId);
			}
			else if (tLeafThroughListSystemColumn != null) {
				// the filter group defines some condition on a system column = non-user column
				return new HostedListColumnConditionGroupViewData(
						mBundle, 
						mSession,
						tLeafThroughListSystemColumn, 
						tEarliest, 
						tLatest, 
						mCurrentUser,
						tCreateType, 
						tSubscribersFilterViewData.getInfoAboutUserColumns(), 
						tConditionIndex);
			}

			// Reached only when the condition has neither a base segment nor a system column. The
			// user column is resolved by its index across all user columns.
			UserColumnDefinition tUserColumn = tSubscribersFilterViewData.getInfoAboutUserColumns().mUserColumns.getFromAll(tParentCondition.getUserColumnIndex());
			return new HostedListColumnConditionGroupViewData(
					mBundle, 
					mSession, 
					tUserColumn, 
					tParentCondition.getUserColumnIndex(), 
					tEarliest, 
					tLatest,
					mCurrentUser, 
					tCreateType, 
					tSubscribersFilterViewData.getInfoAboutUserColumns(), 
					tConditionIndex);
		}
		else {
			// a new condition
			
			String tUniqueKeyForColumn = mRequest.getParameter("uniqueKeyForColumn");
			// When the column key is absent, the dialog creates a base-segment group. It uses the
			// index set through setIndexInListOfParentConditions, which is -1 by default and means
			// a new condition. It takes the sequence number from the filter view data.
			if (tUniqueKeyForColumn == null) {
				// this filter group defines a Base Segment
				return new SubscribersFilterBaseSegmentConditionGroupViewData(
						mBundle, 
						mSession, 
						mCurrentUser, 
						tCreateType, 
						tSubscribersFilterViewData.getInfoAboutUserColumns(), 
						tEarliest, 
						tLatest,
						mIndexInListOfParentConditions,
						tSubscribersFilterViewData.getBaseSegmentSeqNo(),
						tMailJobId);
			}
			
			// A null result means the key names a user column, which the final branch handles.
			LeafThroughListSystemColumn tLeafThroughListSystemColumn = tSubscribersFilterViewData.getSystemColumn(tUniqueKeyForColumn);
			if (tLeafThroughListSystemColumn == LeafThroughListSystemColumn.SEQ_NO) {
				// the filter group defines a Subscribe-Time-range condition
				return new SubscribersActivityConditionGroupViewData(
						mSession, 
						mCurrentUser, 
						(SubscribersFilterViewData) mSession.getAttribute(tCreateType.getFilterViewDataSessionKey()), 
						tCreateType,
						tMailJobId);
			}
			else if (tLeafThroughListSystemColumn != null) {
				// the filter group defines some condition on a system column = non-user column
				return new HostedListColumnConditionGroupViewData(
						mBundle, 
						mSession,
						tLeafThroughListSystemColumn, 
						tEarliest, 
						tLatest, 
						mCurrentUser,
						tCreateType, 
						tSubscribersFilterViewData.getInfoAboutUserColumns(), 
						-1);
			}

			// i.e., we want to create a condition group on a user column
			UserColumnDefinition tUserColumn = tSubscribersFilterViewData.getUserColumn(tUniqueKeyForColumn);
			// Passes -1 as the index so that the new group counts as not yet placed in the parent.
			return new HostedListColumnConditionGroupViewData(
					mBundle, 
					mSession, 
					tUserColumn, 
					tSubscribersFilterViewData.getUserColumnIndex(tUniqueKeyForColumn), 
					tEarliest, 
					tLatest,
					mCurrentUser, 
					tCreateType, 
					tSubscribersFilterViewData.getInfoAboutUserColumns(), 
					-1);
		}
	}

	public void setIndexInListOfParentConditions(int pIndexInListOfParentConditions) {
		mIndexInListOfParentConditions = pIndexInListOfParentConditions;
	}

	public String showInput() {
		// Re-renders the dialog without touching the view data.
		return execute(() -> "input");
	}
	
	public String addCondition() {
		return execute(() -> {
			mViewData.addCondition();
			mViewData.refreshIntroMessage();
			return "input";
		});
	}
	
	public String deleteCondition() {
		return execute(() -> {
			// Removes the condition at the view data's current condition index. The same index is
			// used by reload.
			mViewData.deleteCondition(mViewData.getConditionIndex());
			mViewData.refreshIntroMessage();
			return "input";
		});
	}

	public String reload() {
		return execute(() -> {
			// Lets the current condition react to a dialog reload before the intro text is
			// rebuilt.
			mViewData.getCondition(mViewData.getConditionIndex()).doAfterSubmitForDialogReload();
			mViewData.refreshIntroMessage();
			return "input";
		});
	}
	
	public String validateAndApply() {
		return execute(() -> {
			Vector<ZErrorInfo> tErrors = mViewData.validateAndApply(new ZTimeZoneSettings(mSession));
			// The selection state is cleared whether or not validation produced errors.
			SubscribersOrMembersListSelectionState.get(mSession).clear();
			// A null or empty error list leaves no markers and the dialog shows the same input
			// view.
			if (tErrors != null && !tErrors.isEmpty()) {
				for (ZErrorInfo tError : tErrors) {
					tError.addErrorAndInputFieldMarkers(this);
				}
			}
			
			return "input";
		});
	}
	
	@Override
	public void addActionError(String pErrorMessage) {
		// make sure that every condition error message is formatted as a list item
		if (!pErrorMessage.startsWith("<li>")) {
			// For example, "Invalid date" becomes "<li>Invalid date", while a message that already
			// starts with "<li>" is passed on unchanged.
			pErrorMessage = "<li>" + pErrorMessage;
		}
		
		super.addActionError(pErrorMessage);
	}
	
	public String selectOperator() {
		// Answers with an OK Ajax result. This method itself changes nothing in the view data.
		return executeAjax(DataAjaxResult::writeOk);
	}
}
