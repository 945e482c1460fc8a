/*
 * Form state for administering a recipient repository. It is built from a summary whose user,
 * owner, group flag and cache scope are passed to the cached-element base form. The summary is
 * kept in a final public field. The other fields are plain properties: container, hosted list and
 * selection list sequence numbers, a stand-alone flag, the current and previous archive locations,
 * and a custom-location flag.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.hosted.model.RecipientRepositorySummary;

public class RecipientRepositoryForm
	extends CachedElementAdminBaseForm {
	// =============================================================================================
	// STATIC AND CONSTANT DATA
	// =============================================================================================
	public static final String SESSION_KEY = "recipientRepositoryAdministrationForm";
	// =============================================================================================
	// INSTANCE DATA
	// =============================================================================================
	public final RecipientRepositorySummary mSummary;
	private String mContainerSeqNo;
	private String mHostedListSeqNo;
	private String mSelectionListSeqNo;
	private boolean mStandAloneList;
	/**
	 * Like the current location and mUseCustomLocation, this is not touched by reset, so it keeps
	 * its value across a form reset.
	 */
	private String mPreviousListArchiveLocation;
	private String mListArchiveLocation;
	private boolean mUseCustomLocation;
	// =============================================================================================
	// CONSTRUCTORS
	// =============================================================================================

	public RecipientRepositoryForm(RecipientRepositorySummary paramSummary) {
		// Passes whether caching is disabled for the summary's scope; a null summary or a null
		// cache scope throws NullPointerException before mSummary is set.
		super(paramSummary.mUserID, paramSummary.mOwnerName, paramSummary.mOwnerIsGroup, paramSummary.getCacheScope()
			.isScopeDisabled());
		this.mSummary = paramSummary;
	}
	// =============================================================================================
	// ACCESSORS

	public String getContainerSeqNo() {
		return mContainerSeqNo;
	}

	public void setContainerSeqNo(String string) {
		mContainerSeqNo = string;
	}

	public String getHostedListSeqNo() {
		return mHostedListSeqNo;
	}

	public void setHostedListSeqNo(String string) {
		mHostedListSeqNo = string;
	}

	public String getSelectionListSeqNo() {
		return mSelectionListSeqNo;
	}

	public void setSelectionListSeqNo(String string) {
		mSelectionListSeqNo = string;
	}

	public boolean isStandAloneList() {
		return mStandAloneList;
	}

	public void setStandAloneList(boolean b) {
		mStandAloneList = b;
	}

	public String getListArchiveLocation() {
		return mListArchiveLocation;
	}

	public void setListArchiveLocation(String string) {
		mListArchiveLocation = string;
	}

	public boolean isUseCustomLocation() {
		return mUseCustomLocation;
	}

	public void setUseCustomLocation(boolean b) {
		mUseCustomLocation = b;
	}

	public String getPreviousListArchiveLocation() {
		return mPreviousListArchiveLocation;
	}

	public void setPreviousListArchiveLocation(String string) {
		mPreviousListArchiveLocation = string;
	}
	// =============================================================================================
	// METHODS
	// =============================================================================================

	public void reset() {
		// Only the three sequence numbers and the stand-alone flag are cleared; the summary,
		// archive locations and custom-location flag keep their values.
		mContainerSeqNo = null;
		mHostedListSeqNo = null;
		mSelectionListSeqNo = null;
		mStandAloneList = false;
	}
}
