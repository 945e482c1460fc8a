/*
 * Holds the outcome of a compatibility check: an external-resource result, whether incompatible
 * nodes were found, and error information.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lui.model.it019.ZErrorInfo;

public class HostedObjectCompatibilityVerificationResult {
	public final ExternalResourceVerificationResult mExternalResourceVerificationResult;
	/**
	 * Only non-final field, but nothing in the class changes it after construction.
	 */
	private boolean mIncompatibleNodesFound;
	public final ZErrorInfo mErrorInfo;

	public HostedObjectCompatibilityVerificationResult(ExternalResourceVerificationResult aExternalResourceVerificationResult, boolean aIncompatibleNodesFound,
    			ZErrorInfo aErrorInfo) {
		mExternalResourceVerificationResult = aExternalResourceVerificationResult;
		mIncompatibleNodesFound = aIncompatibleNodesFound;
		mErrorInfo = aErrorInfo;
	}

	public boolean containsIncompatibleNodes()
	{
		return mIncompatibleNodesFound;
	}

}
