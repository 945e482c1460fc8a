/*
 * Immutable description of one archived mail job, holding the values passed in plus a short job ID
 * derived from the full one.
 */
package com.mitevik.lui.model;

public class ZArchivedJobInfo {
	public final String mArchiveFileName;
	public final int mArchiveVersion;
	public final String mOriInstanceID;
	public final String mFullJobID;
	public final String mJobID;
	public final String mOwnerName;
	public final String mOwnerGroup;
	public final String mTitle;
	public final long mArchiveDate;

	public ZArchivedJobInfo(
			String archiveFileName,
			int archiveVersion,
			String oriInstanceID,
			String fullJobID,
			String ownerName,
			String ownerGroup,
			String title,
			long archiveDate) {
		mArchiveFileName = archiveFileName;
		mArchiveVersion = archiveVersion;
		mOriInstanceID = oriInstanceID;
		mFullJobID = fullJobID;
		// Derived from the full ID through MailJobUtil, so mFullJobID must be assigned first.
		mJobID = MailJobUtil.getJobIDFromFullJobID(mFullJobID);
		mOwnerName = ownerName;
		mOwnerGroup = ownerGroup;
		mTitle = title;
		mArchiveDate = archiveDate;
	}
}
