/*
 * Derives attachment size and count limits from the hub settings of a cache scope.
 * Integer.MAX_VALUE in the settings marks the count as unlimited.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.it019.CacheScope;

public class AttachmentUploadLimits
{
	public final long mMaxFileSize;
	public final String mMaxFileSizeForDisplay;
	public final boolean mIsNumberOfAttachmentsLimited;
	private final int mMaxNumberOfAttachments;

	public AttachmentUploadLimits(@NotNull CacheScope pCacheScope, int pCurrentNumberOfAttachments)
	{
		CacheScopeHubSettings settings = new CacheScopeHubSettings(pCacheScope);
		mMaxFileSize = settings.getmMaxAttachmentSize();
		mMaxFileSizeForDisplay = settings.getmMaxAttachmentSizeForDisplay();
		int maxNumberOfAttachments = settings.getMaxNumberOfAttachmentsPerMail();
		mIsNumberOfAttachmentsLimited = maxNumberOfAttachments != Integer.MAX_VALUE;
		// Example: a maximum of 10 with 3 attachments already present leaves 7.
		mMaxNumberOfAttachments = maxNumberOfAttachments - pCurrentNumberOfAttachments;
	}

	public int getRemainingNumberOfAttachments(int pNumberOfUploadedAttachments)
	{
		// Continuing the example, 5 uploads leave 2, and 9 uploads give 0 rather than -2.
		return Math.max(0, mMaxNumberOfAttachments - pNumberOfUploadedAttachments);
	}
}
