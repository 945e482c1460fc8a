/*
 * Holds the form state for copying suppression list entries into the list being viewed: the chosen
 * source list number, whether the copy adds to or replaces the target's entries, and any exception
 * recorded when the copy was launched. The source number starts at -2, which isReadyForLaunch
 * treats as nothing chosen yet. getAvailableSuppressionLists builds the choices for that field,
 * with "-2" as its first key for the select prompt. The copy mode can be set either as the enum or
 * by its constant name.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.it030.SuppressionListUpdateType;
import com.mitevik.lui.hubplugin.it019.model.ZSuppressionList;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

public class SuppressionListCopyViewData extends SuppressionListViewData {
	private SuppressionListUpdateType mUpdateType;
	private int mSourceSeqNo;
	private InternalServerException mExceptionDuringLaunch;

	public SuppressionListCopyViewData(SuppressionList list, ResourceBundle bundle) {
		super(bundle, list);
		// ADD is the default mode until the form sets another.
		mUpdateType = SuppressionListUpdateType.ADD;
		// -2 means no source list selected yet
		mSourceSeqNo = -2;
	}

	public int getSourceSeqNo() {
		return mSourceSeqNo;
	}

	public void setSourceSeqNo(int sourceSeqNo) {
		mSourceSeqNo = sourceSeqNo;
	}

	public SuppressionListUpdateType getCopyMode() {
		return mUpdateType;
	}

	public void setCopyMode(SuppressionListUpdateType updateType) {
		mUpdateType = updateType;
	}

	public String getCopyMode_String() {
		return mUpdateType.toString();
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for a name that matches no constant and
	 * NullPointerException for null.
	 */
	public void setCopyMode_String(String copyModeName) {
		mUpdateType = SuppressionListUpdateType.valueOf(copyModeName);
	}

	public boolean isAddUpdate() {
		return (mUpdateType == SuppressionListUpdateType.ADD);
	}

	public boolean isReplaceUpdate() {
		return (mUpdateType == SuppressionListUpdateType.REPLACE);
	}

	/**
	 * Any number above -2 counts as a choice, so -1 (the default list) is a valid source.
	 */
	public boolean isReadyForLaunch() {
		return (mSourceSeqNo > -2);
	}

	/**
	 * LinkedHashMap keeps insertion order, so the prompt comes first, then the default list, then
	 * the cache's lists in the order the cache returns them. The target list (the inherited
	 * mSuppressionListSeqNo) is left out, so a list cannot be its own source. For example, with
	 * list 7 as the target the keys are "-2", "-1", and then every cached list except 7.
	 */
	public Map<String, String> getAvailableSuppressionLists() throws ZXObjectStoreException, ZXRemoteException {
		Vector allLists = LUIMain.getSuppressionListCache().getAvailableSuppressionLists();

		LinkedHashMap listNames = new LinkedHashMap();
		listNames.put("-2", mBundle.getString("hosted/suppressionList.msg.pleaseSelect"));

		// -1 is the default suppression list
		if (mSuppressionListSeqNo != -1) {
			// The default list is only offered when the target is not itself the default list.
			listNames.put("-1", "<" + mBundle.getString("hosted/suppressionList.msg.defaultSuppressionList") + ">");
		}

		for (int idx = 0; idx < allLists.size(); idx++) {
			ZSuppressionList list = (ZSuppressionList) allLists.elementAt(idx);
			if (list.mSeqNo != mSuppressionListSeqNo) {
				listNames.put(String.valueOf(list.mSeqNo), list.mName);
			}
		}

		return listNames;
	}

	public InternalServerException getExceptionDuringLaunch() {
		return mExceptionDuringLaunch;
	}

	public void setExceptionDuringLaunch(InternalServerException launchException) {
		mExceptionDuringLaunch = launchException;
	}
}
