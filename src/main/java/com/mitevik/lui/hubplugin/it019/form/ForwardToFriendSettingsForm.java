package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.model.ForwardToFriend;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingBase;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * The action form for the Forward to Friend plugin.
 */
public class ForwardToFriendSettingsForm extends SocialSharingSettingsForm {

	/**
	 * Initializes the application details with the appropriate default
	 * info.
	 */
	public ForwardToFriendSettingsForm() {
		// Starts from a default application; readFromRegistry replaces it with the stored entry, if there is one.
		mApplication = new ForwardToFriend(Defaults.FORWARD_TO_FRIEND_APPLICATION_NAME, null, true);
	}

	/**
	 * Validates the application name and the uploaded icon file for the
	 * given namespace, adding the header and footer messages on errors.
	 */
	public ActionErrors validateSettings(String namespace) throws ZXObjectStoreException,
			InternalServerException, ZXRemoteException {
		// The name check runs first, and its result is passed into the icon validation, which
		// returns the combined errors.
		ActionErrors errors = validateAndProcessUploadedIconFile(validateApplicationName(namespace, null));
		// Header and footer are added only when a non-null error collection comes back. A null
		// result is returned unchanged.
		if (errors != null) {
			errors.add("header", new ActionError("plugin/LUI19/socialMediaSettings.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/socialMediaSettings.err.footer"));				
		}

		return errors;
	}

	/**
	 * Synchronized. Get the latest socail media application specifications from the registry.
	 */
	@Override
	public void readFromRegistry(HUBReg reg, String namespace) throws ZXObjectStoreException, ZXRemoteException {
		// The shared lock keeps this read from interleaving with other reads or writes of social
		// media application entries that hold the same lock.
		synchronized(SOCIAL_MEDIA_APP_SYNC) {
			SocialSharingBase stored = (SocialSharingBase)reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.FORWARD_TO_FRIEND_APPLICATION);
			if (stored != null) {
				mApplication = stored;
			}
		}
	}

	/**
	 * Synchronized. Store the forward to friend application to the
	 * given registry.
	 */
	@Override
	public void storeInRegistry(HUBReg reg, String namespace) throws ZXObjectStoreException, ZXRemoteException {
		// Uses the same lock as readFromRegistry, so a store and a read of the application cannot
		// interleave.
		synchronized(SOCIAL_MEDIA_APP_SYNC) {
			reg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.FORWARD_TO_FRIEND_APPLICATION, mApplication);
		}
	}

	/**
	 * Delegates to SocialMediaSharingApplicationSettingsForm for checking all the social media
	 * sharing applications for a matching name. The namespace is ignored.
	 */
	@Override
	protected boolean isNameAlreadyInUse(String name, String namespace)
			throws ZXObjectStoreException, ZXRemoteException {
		// This form is passed along with the name, and the namespace plays no part in the check.
		return SocialMediaSharingApplicationSettingsForm.isSharingApplicationName(this, name);
	}
	
	/***************************************** STATIC UTILITIES *****************************************/
	
	/**
	 * Check the forward to friend application in the main registry for a match
	 * with the given name.
	 * 
	 * @param name The name to check.
	 * @return true if the given name matches the name of the forward-to-friend application previously
	 * 		   stored to the main registry.
	 */
	public static boolean isForwardToFriendApplicationName(String name) throws ZXObjectStoreException, ZXRemoteException {
		// Always reads from the main registry, not from a namespace or user registry.
		final HUBReg mainReg = new HUBReg(RegistryHub.getMainRegistry());
		ForwardToFriend forwardToFriendApp = (ForwardToFriend)mainReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.FORWARD_TO_FRIEND_APPLICATION);
		// The match ignores case. A missing stored application gives false, and a null name throws
		// only when an application is stored.
		if (forwardToFriendApp != null && name.equalsIgnoreCase(forwardToFriendApp.getName())) {
			return true;
		} else {
			return false;
		}
	}

}
