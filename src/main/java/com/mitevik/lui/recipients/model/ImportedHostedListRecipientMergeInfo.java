/*
 * Serves the merge data of an imported hosted list by reading fields of a HostedObjectInfo built
 * once from the list, user and job detail id. Most getters return one field directly; full names,
 * selection list values and recipient rows are produced by overloads that take those fields as
 * explicit arguments. Most methods synchronize on this instance, while the system column getters,
 * the lookup SQL getter, row creation and the tracking permission index do not.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ImportedHostedListRecipientMergeInfo implements HostedRecipientMergeInfo {

	private HostedObjectInfo mHostedObjectInfo;
	
	/**
	 * Any SQLException or InternalServerException raised while building the object info
	 * propagates, so no half-built instance is returned.
	 */
	public ImportedHostedListRecipientMergeInfo(@NotNull HostedListBase pHostedList, @NotNull User pUser, int pJobDetailID) throws SQLException, InternalServerException {
		mHostedObjectInfo = new HostedObjectInfo(pHostedList, pUser, pJobDetailID);
	}

	@Override
	public synchronized String getSelectionListColumnName(int pColumnIndex) {
		// Lists without multi columns yield null for every index rather than failing.
		return mHostedObjectInfo.mMultiColumnNames == null ? null : mHostedObjectInfo.mMultiColumnNames.get(pColumnIndex);
	}
	
	@Override
	public String getSysColumnName(int pColumnIndex) {
		// An index outside the system columns makes Vector.elementAt throw.
		return mHostedObjectInfo.mSystemColumnNames.elementAt(pColumnIndex);
	}
	
	@Override
	public synchronized String assembleFullName(SendableRecipient pRecipient) {
		// Name parts are picked by the stored name column indexes.
		return assembleFullName(pRecipient, mHostedObjectInfo.mNameColumnIndexes);
	}

	@Override
	public synchronized String getSeqNoOfLookupTableWithSecondaryValues(int pColumnIndex) {
		return mHostedObjectInfo.mSeqNosOfLookupTablesWithSecondaryValues.get(pColumnIndex);
	}
	
	@Override
	public synchronized Hashtable<String, Integer> getSecondaryColumnIndexPositions(String pSelectedValue) {
		// A value with no entry yields null from the table lookup.
		return mHostedObjectInfo.mSecondaryColumnIndexPositions.get(pSelectedValue);
	}
	
	@Override
	public synchronized Hashtable<String, Vector<String>> getSecondaryValues(String pSelectedValue) {
		return mHostedObjectInfo.mSingleValueSelectionListsSecondaryValues.get(pSelectedValue);
	}
	
	@Override
	public synchronized Hashtable<String, String> getSelectionListValues(int pSelectionListSeqNo) {
		return getSelectionListValues(mHostedObjectInfo.mMultiColumnSelectionListSeqNos, mHostedObjectInfo.mSelectionListValues, pSelectionListSeqNo);
	}
	
	@Override
	public synchronized boolean hasRecipientNames() {
		// Names exist only when name column indexes were found for the list.
		return mHostedObjectInfo.mNameColumnIndexes != null;
	}
	
	@Override
	public int getSysColumnCount() {
		return mHostedObjectInfo.mSystemColumnNames.size();
	}
	
	@Override
	public synchronized int getMergeValueCount() {
		return mHostedObjectInfo.mMergeValueCount;
	}
	
	@Override
	public synchronized int getMultiFieldOffset() {
		return mHostedObjectInfo.mMultiValueOffset;
	}
	
	@Override
	public Vector<String> getmLookupTableSqls() {
		// Returns the stored vector itself, not a copy, so changes made by a caller are seen by
		// this instance.
		return mHostedObjectInfo.mLookupTableSqls;
	}

	@Override
	public ParsedRecipientRow createRecipientRow(SendableHostedRecipient pSendableHostedRecipient, Vector<PreparedStatement> pLookupTableStatements) throws SQLException {
		// The multi column names decide which values of the recipient are parsed into the row.
		return createRecipientRow(pSendableHostedRecipient, mHostedObjectInfo.mMultiColumnNames, pLookupTableStatements);
	}

	@Override
	public int getTrackingPermissionUserValueIndex() {
		return mHostedObjectInfo.mTrackingPermissionUserValueIndex;
	}
}
