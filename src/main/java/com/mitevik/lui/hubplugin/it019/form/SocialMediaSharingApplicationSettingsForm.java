/*
 * Backs the form for editing one social media sharing application. It holds the application model
 * together with the raw type selection from the UI, validates the type, name, share URL and
 * uploaded icon, and writes the model to the HUB registry. The two sentinel selections (no choice
 * and other type) both leave the model's type null; any other selection is looked up as a
 * SocialMediaApplicationType constant by setmType. A ref of -1 marks an application that has not
 * been stored yet. storeInRegistry gives such an application a ref from a registry counter and
 * announces it to the account validator; readFromRegistry reloads the model by ref and derives the
 * selection back from its type.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingBase;

import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class SocialMediaSharingApplicationSettingsForm extends SocialSharingSettingsForm {

	/** If an entry with this value is send from the UI as a selection for the application type then no type is
	 * set (and none is stored in the registry).*/
	public static final String NO_CHOICE_VALUE = "-2";

	/** If an entry with this value is send from the UI as a selection for the application type then the application
	 * is treated as one of another, not listed type (no specific type is set).*/
	public static final String OTHER_TYPE_VALUE = "-1";

	/**
	 * Raw type selection as posted by the UI: one of the two sentinel values or the name of a
	 * SocialMediaApplicationType constant. It is kept separate from the model so that a no-choice
	 * selection can be reported as an error.
	 */
	private String mType;

	public SocialMediaSharingApplicationSettingsForm(int ref) {
		mApplication = new SocialMediaSharingApplication();
		((SocialMediaSharingApplication) mApplication).setRef(ref);
		// A new application (ref -1) starts with no choice, so the user has to pick a type. An
		// existing ref starts as other until readFromRegistry replaces it with the stored type.
		mType = ref == -1 ? NO_CHOICE_VALUE : OTHER_TYPE_VALUE;
	}

	public SocialMediaSharingApplicationSettingsForm() {
		this(-1);
	}

	/**
	 * The same errors object is passed through each check in turn. Header and footer messages are
	 * added only when at least one check has produced something.
	 */
	public ActionErrors validateSettings(String accountRegistryPath, ResourceBundle resources)
				throws ZXObjectStoreException, InvalidUsageException, InternalServerException, ZXRemoteException {

		ActionErrors errors = null;

		errors = validateApplicationType(errors, resources);
		errors = validateApplicationName(accountRegistryPath, errors);
		errors = validateShareURL(errors);

		// validate the icon image when upload is activated
		errors = validateAndProcessUploadedIconFile(errors);

		if (errors != null) {
			errors.add("header", new ActionError("plugin/LUI19/socialMediaSettings.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/socialMediaSettings.err.footer"));
		}

		return errors;
	}

	/**
	 * No choice gives an error plus a field marker, and other skips all checks. Any other value
	 * must resolve to an enum constant or InvalidUsageException is thrown. The stored applications
	 * are then scanned for one that already uses the same type.
	 */
	private ActionErrors validateApplicationType(ActionErrors errors, ResourceBundle resources)
				throws ZXObjectStoreException, InvalidUsageException, ZXRemoteException {

		if (NO_CHOICE_VALUE.equals(mType)) {
			errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.noTypeSelected"));
			errors = addError(errors, "mSelectedNetwork.mType", new ActionError("app.err.fieldMarker"));
		} else if (!OTHER_TYPE_VALUE.equals(mType)) {
			if (Util.safeValueOf(SocialMediaApplicationType.class, mType) == null) {
				throw new InvalidUsageException();
			}

			Integer ref = getRef();
			HUBReg hubReg = new HUBReg(RegistryHub.getMainRegistry());
			Vector<HUBReg.Entry> entries = hubReg.getEntries(HUBReg.Key.SOCIAL_MEDIA_APPLICATION);
			// The type is taken from the model, which setmType filled from the same selection
			// string.
			SocialMediaApplicationType type = mApplication.getType();

			for (HUBReg.Entry entry : entries) {
				Integer curRef = entry.nameAsInt();

				// Skipping the entry with this form's own ref keeps an unchanged application from
				// conflicting with its own stored copy.
				if (curRef.equals(ref) == false) {
					// if the new application type is not 'other' and not empty then make sure that there is no other application already
					// using this type
					if (type == ((SocialMediaSharingApplication) hubReg.get(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(curRef))).getType()) {
						// The message gets both the translated type and the translated "other"
						// label as arguments, looked up in the caller's locale bundle.
						String translatedType = resources.getString("plugin/LUI19/socialMediaSharingApplicationSettings.option.type." + type.toString());
						String translatedOther = resources.getString("plugin/LUI19/socialMediaSharingApplicationSettings.option.otherType");

						errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.typeAlreadyInUse", translatedType, translatedOther));
						errors = addError(errors, "mSelectedNetwork.mType", new ActionError("app.err.fieldMarker"));
						// Stopping at the first conflict adds the error and the field marker only
						// once.
						break;
					}
				}
			}
		}

		return errors;
	}

	protected ActionErrors validateShareURL(ActionErrors errors) {

		String shareURL = ((SocialMediaSharingApplication) mApplication).getShareURL();

		if (shareURL == null || shareURL.isEmpty()) {
			errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.missingShareURL"));
		} else {
			if (shareURL.startsWith("http://") == false && shareURL.startsWith("https://") == false) {
				errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.invalidShareURL"));
			}
		}


		return errors;
	}

	@Override
	protected boolean isNameAlreadyInUse(String name, String accountRegistryName)
				throws ZXObjectStoreException, ZXRemoteException {
		// A name must be unique across the other sharing applications and the forward-to-friend
		// application.
		return isSharingApplicationName(this, name) || ForwardToFriendSettingsForm.isForwardToFriendApplicationName(name);
	}

	/**
	 * Names are compared case-insensitively, so "Share" clashes with a stored "share". If the
	 * passed form is not a sharing application form, ref stays null, no entry is skipped and every
	 * stored name is compared.
	 */
	public static boolean isSharingApplicationName(SocialSharingSettingsForm ignoreApplicationSettigs, String name)
				throws ZXObjectStoreException, ZXRemoteException {

		if (name == null) {
			return false;
		}

		Integer ref = ignoreApplicationSettigs instanceof SocialMediaSharingApplicationSettingsForm ?
					  ((SocialMediaSharingApplicationSettingsForm) ignoreApplicationSettigs).getRef() : null;

		HUBReg hubReg = new HUBReg(RegistryHub.getMainRegistry());
		Vector<HUBReg.Entry> entries = hubReg.getEntries(HUBReg.Key.SOCIAL_MEDIA_APPLICATION);

		for (HUBReg.Entry entry : entries) {
			Integer curRef = entry.nameAsInt();

			if (curRef.equals(ref) == false) {
				if (name.equalsIgnoreCase(((SocialMediaSharingApplication) hubReg.get(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(curRef))).getName())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Reads the counter, starting at 500 when none is stored yet, and stores the next value. For
	 * example, the first call returns 500 and leaves 501 in the registry. The lock keeps
	 * concurrent callers in this JVM from getting the same ref.
	 */
	public static int getNextRef(HUBReg hubReg) throws ZXObjectStoreException, ZXRemoteException {
		synchronized (SOCIAL_MEDIA_APP_SYNC) {
			Integer ref = (Integer) hubReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_SOCIAL_MEDIA_SHARING_APPLICATION_REF_NO);
			if (ref == null) {
				ref = 500;
			}
			hubReg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_SOCIAL_MEDIA_SHARING_APPLICATION_REF_NO, ref + 1);

			return ref;
		}
	}

	@Override
	public void storeInRegistry(HUBReg hubReg, String accountRegistryName) throws ZXObjectStoreException, ZXRemoteException {
		// Ref allocation, unique id setup, the registry write and the validator notifications all
		// happen under one lock.
		synchronized (SOCIAL_MEDIA_APP_SYNC) {
			SocialMediaSharingApplication app = (SocialMediaSharingApplication) mApplication;
			boolean newApplication = false;

			// A ref of -1 means this application has never been stored.
			if (app.getRef() == -1) {
				app.setRef(getNextRef(hubReg));
				newApplication = true;
			}

			if (newApplication) {
				// The unique id is set up only for new applications, so an existing application
				// keeps its id.
				app.initUniqueId(hubReg);
			}

			hubReg.put(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(app.getRef()), mApplication);

			AccountValidatorServer validatorServer = AccountValidatorServer.getValidator();

			if (newApplication) {
				BackupAwareFileObjectStoreRegistry accountRegistry = RegistryHub.getAccountRegistry();

				// Each single-account subkey is parsed as an integer account ref; a non-numeric
				// subkey throws NumberFormatException. Groups are announced by name with a null
				// account ref.
				for (String accountRef : accountRegistry.getSubkeys("account.single", null)) {
					validatorServer.socialMediaApplicationWasAdded(null, Integer.parseInt(accountRef), app.getRef());
				}

				for (String groupName : accountRegistry.getSubkeys("account.group", null)) {
					validatorServer.socialMediaApplicationWasAdded(groupName, null, app.getRef());
				}
			} else {
				validatorServer.socialMediaApplicationWasChanged(app);
			}
		}
	}

	@Override
	public void readFromRegistry(HUBReg hubReg, String accountRegistryName) throws ZXObjectStoreException, ZXRemoteException {
		synchronized (SOCIAL_MEDIA_APP_SYNC) {
			// Replaces the model with the stored object for this ref. If the registry returns
			// anything other than a SocialMediaSharingApplication, mType is left as it was.
			mApplication = (SocialSharingBase) hubReg.get(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(Integer.valueOf(mApplication.getRef())));
			if (mApplication instanceof SocialMediaSharingApplication) {
				SocialMediaApplicationType type = ((SocialMediaSharingApplication) mApplication).getType();

				if (type != null) {
					mType = type.toString();
				} else {
					mType = OTHER_TYPE_VALUE;
				}
			}
		}
	}

	/**
	 * Removes only the registry entry; the account validator is not notified here.
	 */
	public void deleteFromRegistry(HUBReg hubReg) throws ZXObjectStoreException, ZXRemoteException {
		hubReg.delete(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(Integer.valueOf(mApplication.getRef())));
	}

	public int getRef() {
		return mApplication.getRef();
	}

	public String getmShareURL() {
		return ((SocialMediaSharingApplication) mApplication).getShareURL();
	}

	public void setmShareURL(String url) {
		((SocialMediaSharingApplication) mApplication).setShareURL(url);
	}

	public String getmType() {
		return mType;
	}

	/**
	 * Acts only when the value changes, compared null-safely. Sentinel values clear the model
	 * type. Any other string is resolved by constant name, and an unknown name yields the null
	 * result that validateApplicationType rejects.
	 */
	public void setmType(String type) {
		if (Util.areObjectsEqual(mType, type) == false) {
			mType = type;
			if (NO_CHOICE_VALUE.equals(mType) || OTHER_TYPE_VALUE.equals(mType)) {
				((SocialMediaSharingApplication) mApplication).setType(null);
			} else {
				((SocialMediaSharingApplication) mApplication).setType(Util.safeValueOf(SocialMediaApplicationType.class, type));
			}
		}
	}

}
