/*
 * Serves the certificate page's steps, each of which runs its body through the inherited execute
 * wrapper. Every step and output getter relies on prepareBeforeExecute having set mAcmeMaster. The
 * account data (key pair and location) is read straight from the HUB's main registry under the HUB
 * component's application key, while groups, certificates and their states come from the master.
 * Each change to the master runs while RegistryHub.GATEKEEPER is entered and then returns
 * REDIRECT_TO_PAGE.
 */
package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.AcmeMasterImpl;
import com.mitevik.hub.HUBIni;
import com.mitevik.hub.Keys;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.acme.AcmeClient;
import com.mitevik.lib.acme.AcmeClientGroup;
import com.mitevik.lib.acme.AcmeHandler;
import com.mitevik.lib.acme.ZCertificateInfo;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;

import java.net.URI;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Action of the start page's certificates item (/application/certificateManagement_preparePage.action): the ACME
 * account of the HUB's ACME master (register, unregister), and the TLS certificates of each client group with
 * their states (create, retry or renew, revoke), all through AcmeMasterImpl. The ACME clients order and renew the
 * certificates in the background, so the page shows a certificate as pending until its client is done.
 */
public class CertificateManagementAction extends HUBStruts2ActionBase {

	/**
	 * Result names returned by the steps: PREPARE_PAGE by preparePage, REDIRECT_TO_PAGE by every
	 * step that changes the account or a certificate.
	 */
	public static final String
		PREPARE_PAGE		=	"preparePage"		,
		REDIRECT_TO_PAGE	=	"redirectToPage"	;

	/**
	 * Set by prepareBeforeExecute; the page is offered only while the master is ready.
	 */
	private AcmeMasterImpl mAcmeMaster;

	// Input
	private String mEmail;
	/**
	 * The group for create, which accepts it only while it is among the groups the master iterates
	 * (getGroups).
	 */
	private AcmeClientGroup mGroup;
	private String mMainHostName;
	private String mAdditionalHostNames;
	/**
	 * The optional subject fields default to "" and their setters map null to "", so
	 * createCertificate never gets null for them.
	 */
	private String mOrganization = "";
	private String mOrganizationalUnit = "";
	private String mLocality = "";
	private String mState = "";
	private String mCountry = "";
	/**
	 * Alias of the certificate that retry and revoke act on, passed to the master as posted.
	 */
	private String mAlias;

	@SkipValidation
	public String preparePage() {
		return execute(() -> {
			// A new certificate is for this server's host name unless the administrator names another
			mMainHostName = RegistryHub.sIniValues.getIniString(HUBIni.Entry.HOST_NAME, null);
			return PREPARE_PAGE;
		});
	}

	public String register() {
		return execute(() -> {
			// A stored key pair means an account exists, so a second register is treated as
			// invalid usage rather than as a form error.
			if (isRegistered()) {
				throw new InvalidUsageException();
			}
			// setEmail trims, so an address of only spaces arrives here empty and is reported as
			// missing.
			if (mEmail == null || mEmail.isEmpty()) {
				addActionError(getText("certificates.err.missingEMail"));
				addFieldError("email", getText("app.err.fieldMarker"));
				throw new StepFailedException();
			}
			// The gatekeeper is held only around the master call and is released by
			// try-with-resources even when the call throws.
			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				mAcmeMaster.registerLetsEncrypt(mEmail);
			}
			return REDIRECT_TO_PAGE;
		});
	}

	public String unregister() {
		return execute(() -> {
			// Both stored parts are needed to rebuild the AcmeHandler that unregisters the
			// account; when either is missing there is no account to remove.
			KeyPair keyPair = getStored(Keys.ENTRY_ACME_USER_KEY_PAIR);
			URI location = getStored(Keys.ENTRY_ACME_USER_LOCATION);
			if (keyPair == null || location == null) {
				throw new InvalidUsageException();
			}
			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				mAcmeMaster.unregisterLetsEncrypt(new AcmeHandler(keyPair, location));
			}
			return REDIRECT_TO_PAGE;
		});
	}

	public String create() {
		return execute(() -> {
			// contains compares against a freshly built list, so a posted group that the master no
			// longer offers is rejected as invalid usage.
			if (!isRegistered() || mGroup == null || !getGroups().contains(mGroup)) {
				throw new InvalidUsageException();
			}
			if (mMainHostName == null || mMainHostName.isEmpty()) {
				addActionError(getText("certificates.err.missingHostName"));
				addFieldError("mainHostName", getText("app.err.fieldMarker"));
				throw new StepFailedException();
			}
			Vector<String> additionalHostNames = new Vector<>();
			for (String hostName : (mAdditionalHostNames == null ? "" : mAdditionalHostNames).split("[\\s,;]+")) {
				if (!hostName.isEmpty() && !hostName.equalsIgnoreCase(mMainHostName) && !additionalHostNames.contains(hostName)) {
					additionalHostNames.add(hostName);
				}
			}
			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				// When there are no extra names, null is passed instead of an empty list.
				mAcmeMaster.createCertificate(mGroup, mMainHostName, additionalHostNames.isEmpty() ? null : additionalHostNames,
						mOrganization, mOrganizationalUnit, mLocality, mState, mCountry);
			}
			catch (ZXObjectStoreException | ZXRemoteException e) {
				// Registry and remote failures become an internal server error, while input errors
				// were already reported on the form above.
				throw new InternalServerException("Error creating certificate", e);
			}
			return REDIRECT_TO_PAGE;
		});
	}

	public String retry() {
		return execute(() -> {
			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				mAcmeMaster.retryCertificate(mAlias);
			}
			return REDIRECT_TO_PAGE;
		});
	}

	public String revoke() {
		return execute(() -> {
			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				mAcmeMaster.revokeCertificate(mAlias);
			}
			return REDIRECT_TO_PAGE;
		});
	}

	@Override
	public void prepareBeforeExecute() throws InvalidUsageException {
		mAcmeMaster = RegistryHub.getAcmeMaster();
		// As the menu item: only while all ACME clients have registered and can be reached
		if (mAcmeMaster == null || !mAcmeMaster.isReady()) {
			throw new InvalidUsageException();
		}
	}

	/**
	 * The generic return type lets the caller's target type decide the cast, so a stored value of
	 * another type fails with ClassCastException at the caller.
	 */
	private <T> T getStored(String aEntry) throws InternalServerException {
		try {
			return RegistryHub.getMainRegistry().get(RegistryHub.COMPONENT_NAME, Keys.KEY_APPLICATION, aEntry);
		}
		catch (ZXObjectStoreException e) {
			throw new InternalServerException("Error reading ACME account data", e);
		}
	}

	///////////////////////////////// Output of the page /////////////////////////////////

	/**
	 * @return whether the master holds an ACME account (its key pair), which ordering certificates needs
	 */
	public boolean isRegistered() throws InternalServerException {
		return getStored(Keys.ENTRY_ACME_USER_KEY_PAIR) != null;
	}

	/**
	 * Null while no account location is stored.
	 */
	public URI getAccountLocation() throws InternalServerException {
		return getStored(Keys.ENTRY_ACME_USER_LOCATION);
	}

	public Vector<AcmeClientGroup> getGroups() {
		Vector<AcmeClientGroup> groups = new Vector<>();
		// The master is iterable over its client groups; a new Vector is built on each call, so
		// callers see the groups as of that call.
		for (AcmeClientGroup group : mAcmeMaster) {
			groups.add(group);
		}
		return groups;
	}

	public Vector<ZCertificateInfo> getCertificates(AcmeClientGroup aGroup) {
		Vector<ZCertificateInfo> certificates = new Vector<>();
		Iterator<ZCertificateInfo> it = mAcmeMaster.getCertificates(aGroup);
		// A null iterator from the master gives an empty list.
		while (it != null && it.hasNext()) {
			certificates.add(it.next());
		}
		return certificates;
	}

	/**
	 * @return the states of the group's certificates, by alias, as the group's client reports them
	 */
	public HashMap<String, AcmeClient.ZCertificateStateInfo> getCertificateStates(AcmeClientGroup aGroup) throws InternalServerException {
		try {
			return mAcmeMaster.getCertificateStates(aGroup);
		}
		catch (ZXRemoteException e) {
			// A failed remote call becomes an InternalServerException.
			throw new InternalServerException("Error reading certificate states", e);
		}
	}

	///////////////////////////////// Input /////////////////////////////////

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String aEmail) {
		// Surrounding spaces are dropped; null stays null, which register reports as missing.
		mEmail = aEmail == null ? null : aEmail.trim();
	}

	public AcmeClientGroup getGroup() {
		return mGroup;
	}

	public void setGroup(AcmeClientGroup aGroup) {
		mGroup = aGroup;
	}

	public String getMainHostName() {
		return mMainHostName;
	}

	public void setMainHostName(String aMainHostName) {
		// Trimmed and lowercased; create's duplicate filtering relies on the additional names
		// getting the same treatment.
		mMainHostName = aMainHostName == null ? null : aMainHostName.trim().toLowerCase();
	}

	public String getAdditionalHostNames() {
		return mAdditionalHostNames;
	}

	public void setAdditionalHostNames(String aAdditionalHostNames) {
		// Lowercased like the main name, so contains in create also finds repeats that differed
		// only in case.
		mAdditionalHostNames = aAdditionalHostNames == null ? null : aAdditionalHostNames.trim().toLowerCase();
	}

	public String getOrganization() {
		return mOrganization;
	}

	public void setOrganization(String aOrganization) {
		mOrganization = aOrganization == null ? "" : aOrganization.trim();
	}

	public String getOrganizationalUnit() {
		return mOrganizationalUnit;
	}

	public void setOrganizationalUnit(String aOrganizationalUnit) {
		mOrganizationalUnit = aOrganizationalUnit == null ? "" : aOrganizationalUnit.trim();
	}

	public String getLocality() {
		return mLocality;
	}

	public void setLocality(String aLocality) {
		mLocality = aLocality == null ? "" : aLocality.trim();
	}

	public String getState() {
		return mState;
	}

	public void setState(String aState) {
		mState = aState == null ? "" : aState.trim();
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String aCountry) {
		mCountry = aCountry == null ? "" : aCountry.trim();
	}

	public String getAlias() {
		return mAlias;
	}

	public void setAlias(String aAlias) {
		// Not trimmed, unlike the other inputs.
		mAlias = aAlias;
	}
}
