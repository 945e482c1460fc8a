/*
 * Produces the landing-page parameter hash for one recipient of a mail job. The constructor stores
 * the job ID and the job's landing pages. When the job has landing pages, it also stores the
 * indexes of the merge fields they use. Each call then passes the recipient's values for those
 * fields into the hash.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;

import java.sql.Connection;
import java.util.Set;

public class LandingPageParamsHashRecipientSpecificDataProvider extends RecipientSpecificDataProviderBase
{
	private final LandingPages mLandingPages;
	private final int mPageID;
	private Set<Integer> mMergeFieldsIndexes;
	private final String mJobID;

	public LandingPageParamsHashRecipientSpecificDataProvider(int pPageID, MailJobPropertiesForDropInValidation pMailJob)
	{
		super("LandingPageParamsHashAdditionalDataProvider:"+pPageID);

		this.mPageID = pPageID;
		mLandingPages = pMailJob.getContentLandingPages();
		if (mLandingPages != null)
		{
			// Only the index set (the map's keys) is kept; it stays null when the job has no
			// landing pages.
			mMergeFieldsIndexes = mLandingPages.getMergeFieldsInUse(pMailJob).mergeFields().keySet();
		}
		mJobID = pMailJob.getmID();
	}

	@Override
	public RecipientSpecificData getForRecipient(SendableMailData pMail, int pReferenceArrayIndex, MergeDataSupplier pRecipient, String pSelectedVersion, Connection pConnection)
	{
		if(mMergeFieldsIndexes == null)
		{
			// Without landing pages there is nothing to hash, so the result is an empty string.
			return new RecipientSpecificDataString("");
		}

		// A null version falls back to "DEF", so recipients without a selected version all hash
		// with the same version value.
		return new RecipientSpecificDataString(mLandingPages.getParameterHash(mPageID, mJobID, pSelectedVersion != null ? pSelectedVersion : "DEF", mMergeFieldsIndexes.stream(), i -> {
			Object mergeValue = pRecipient.getMergeValue(i);
			// Missing merge values become "", so a null value and an empty value give the same
			// hash input.
			return mergeValue == null ? "" : String.valueOf(mergeValue);
		}));
	}
}
