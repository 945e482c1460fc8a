/*
 * Defines a remote RMI interface for managing certificates: callers pass the certificate list with
 * a user key pair and identity URI, retry or revoke certificates with the same credentials, and
 * read back serializable state snapshots keyed by string.
 */
package com.mitevik.lib.acme;

import java.io.Serializable;
import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.List;

public interface AcmeClient extends Remote {

	void setCertificateList(List<ZCertificateInfo> pCertConfigValues, KeyPair pUserKeyPair, URI pUserIdentityUri) throws RemoteException;

	void retryCertificate(String pServerName, KeyPair pUserKeyPair, URI pUserIdentityUri) throws RemoteException;

	void revokeAllCertificates(KeyPair pUserKeyPair, URI pUserIdentityUri) throws RemoteException;

	HashMap<String, ZCertificateStateInfo> getCertificateStates() throws RemoteException;

	class ZCertificateStateInfo implements Serializable {

		private static final long serialVersionUID = 3354068719769950289L;

		public final AcmeCertificateState mState;
		/**
		 * Boxed so it can be null; the failure constructor always leaves it null.
		 */
		public final Long mValidUntil;
		public final ZCertificateFailureDetails mFailureDetails;

		public ZCertificateStateInfo(AcmeCertificateState pState, Long pValidUntil) {
			mState = pState;
			mValidUntil = pValidUntil;
			mFailureDetails = null;
		}

		/**
		 * Always records CREATE_FAILED, so any other state, failed or not, goes through the first
		 * constructor, which leaves the details null.
		 */
		public ZCertificateStateInfo(ZCertificateFailureDetails pFailureDetails) {
			mState = AcmeCertificateState.CREATE_FAILED;
			mValidUntil = null;
			mFailureDetails = pFailureDetails;
		}
	}

	class ZCertificateFailureDetails implements Serializable {

		private static final long serialVersionUID = -1218632498930321820L;

		public final String mFinalStatus;
		public final String mFailureMessage;
		
		/**
		 * Copies only the status and message fields, not the exception itself.
		 */
		public ZCertificateFailureDetails(AcmeHandler.AcmeClientHandlingException pRootCauseException) {
			mFinalStatus = pRootCauseException.mStatus;
			mFailureMessage = pRootCauseException.mFailureMessage;
		}
	}

}
