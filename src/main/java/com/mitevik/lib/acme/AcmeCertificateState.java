/*
 * Lists certificate states, each flagging whether the certificate is usable and whether a retry
 * may be attempted.
 */
package com.mitevik.lib.acme;

public enum AcmeCertificateState {

	OK(true, false),
	PENDING(false, false),
	CREATE_FAILED(false, true),
	REFRESH_PENDING(false, false),
	REFRESH_FAILED(false, true),
	/**
	 * Unlike other failures, this allows no retry.
	 */
	LOAD_FAILED(false, false),
	EXPIRED(false, true);

	private AcmeCertificateState(boolean pValid, boolean pRetryPossible) {
		mValid = pValid;
		mRetryPossible = pRetryPossible;
	}

	public final boolean mValid;
	public final boolean mRetryPossible;

}
