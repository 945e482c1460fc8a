package com.mitevik.lui.form;

import com.mitevik.lui.model.it019.BounceInfo;

import org.apache.struts.action.ActionForm;

/**
 * Contains options for the download of the bounce information.
 *
 */
public class BounceDownloadForm extends ActionForm { //CHK_COMPONENTS_OK - just a utility class
	public static final String NAME = "bounceDownloadForm";

	/**
	 * All entries start false, so nothing is selected until the request sets reasons explicitly.
	 */
	private boolean[] mBounceReasonsSelected; //index refers to the "ordinal" of enum BounceReason

	private boolean mIncludeBounceDetails;

	public BounceDownloadForm() {
		super();

		// The array length is fixed at construction to the enum's size. An index outside 0..size-1
		// throws ArrayIndexOutOfBoundsException.
		mBounceReasonsSelected = new boolean[BounceInfo.BounceReason.values().length];
	}

	public boolean getmBounceReasonsSelected(int idx) {
		return mBounceReasonsSelected[idx];
	}

	public void setmBounceReasonsSelected(int idx, boolean pSelected) {
		mBounceReasonsSelected[idx] = pSelected;
	}

	public boolean getmIncludeBounceDetails() {
		return mIncludeBounceDetails;
	}

	public void setmIncludeBounceDetails(boolean pIncludeBounceDetails) {
		mIncludeBounceDetails = pIncludeBounceDetails;
	}
}
