/*
 * Base for the edit forms of social sharing applications. It holds the SocialSharingBase being
 * edited, the uploaded icon file and the icon maintenance choice, and offers shared validation.
 * Validation methods take and return a possibly-null ActionErrors that addError creates on the
 * first error, so subclasses can chain the calls and treat null as "no errors". Subclasses supply
 * the name clash check and the registry reads and writes.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingBase;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

public abstract class SocialSharingSettingsForm {

	/**
	 * KEEP leaves the icon alone. DELETE clears it during validation. UPLOAD_NEW replaces it with
	 * the uploaded file if that file passes the checks.
	 */
	public enum IconMaintenance {
		KEEP,
		DELETE,
		UPLOAD_NEW
	}

	/** Synchronizes registry access for social media applications, e.g. when a new application ref has to be obtained. */
	public static final Object SOCIAL_MEDIA_APP_SYNC = new Object();

	/**
	 * The application being edited. Subclasses create it and may replace it when reading from the
	 * registry.
	 */
	protected SocialSharingBase mApplication;
	protected FormFile mIconFile;
	protected IconMaintenance mIconMaintenance = IconMaintenance.KEEP;

	protected abstract boolean isNameAlreadyInUse(String name, String accountRegistryName)
									throws ZXObjectStoreException, ZXRemoteException;

	/**
	 * A null or empty name is reported as missing; otherwise the subclass's clash check decides.
	 * Each error adds a message under "errors" plus a marker on the mSelectedNetwork.mName field.
	 */
	protected ActionErrors validateApplicationName(String regDomain, ActionErrors errors) throws ZXObjectStoreException, ZXRemoteException {

	    String value = mApplication.getName();

	    if (value == null || value.isEmpty()) {
			errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.missingName"));
			errors = addError(errors, "mSelectedNetwork.mName", new ActionError("app.err.fieldMarker"));
	    }	else {
	        if (isNameAlreadyInUse(value, regDomain)) {
				errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.nameAlreadyInUse", value));
				errors = addError(errors, "mSelectedNetwork.mName", new ActionError("app.err.fieldMarker"));
	        }
	    }

	    return errors;
	}

	/** @param errors The errors currently found. If they are null and a new error is found then this method
			will create a new object.
		@return Either the param errors (possibly enriched with new errors) or if the param errors are null and new
			errors were found, a fresh created object with 'mark fields' appended to the specific field set with
			a new error.*/
	protected ActionErrors validateAndProcessUploadedIconFile(ActionErrors errors) throws InternalServerException {
		// Only UPLOAD_NEW and DELETE act. KEEP returns errors unchanged.
		if (mIconMaintenance == IconMaintenance.UPLOAD_NEW) {
            if (mIconFile == null || mIconFile.getFileSize() == 0) {
				errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.missingOrInvalidIconFile"));
				errors = addError(errors, "mSelectedNetwork.mIconFile", new ActionError("app.err.fieldMarker"));
			} else if (mIconFile.getFileSize() > 100*1024) {
				errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.iconFileTooLarge"));
				errors = addError(errors, "mSelectedNetwork.mIconFile", new ActionError("app.err.fieldMarker"));
            } else {
			    try	{
					// The file is decoded to prove it is an image and to get its size. The icon
					// keeps the raw file bytes and content type along with the decoded width and
					// height. An IOException becomes an InternalServerException, but an unreadable
					// image becomes a user error carrying the cause message.
					BufferedImage bufferedImage = ServletUtil.readBufferedImage(mIconFile.getInputStream());
			        if (bufferedImage == null) {
						errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.noIconFoundInFile"));
		            } else {
		        		mApplication.setIcon(new SocialSharingIcon(
							mIconFile.getFileData(),
        					mIconFile.getContentType(),
        					bufferedImage.getWidth(),
        					bufferedImage.getHeight()
						));
					}
				} catch (IOException exception) {
					throw new InternalServerException("Error setting social sharing icon", exception);
				} catch (ServletUtil.UnableToReadBufferedImageException exception) {
					errors = addError(errors, "errors", new ActionError("plugin/LUI19/socialMediaSharingApplicationSettings.err.unableToProcessIconFile", exception.getCauseMessage()));
				}
			}
		} else if (mIconMaintenance == IconMaintenance.DELETE) {
			// Clears the in-memory icon during validation, even when other checks report errors.
			mApplication.setIcon(null);
		}

		return errors;
	}

	/**
	 * Creates the ActionErrors on first use, so callers must keep the returned object rather than
	 * the one they passed in.
	 */
	protected ActionErrors addError(ActionErrors errors, String fieldName, ActionError error) {
		if (errors == null) {
			errors = new ActionErrors();
		}

		errors.add(fieldName, error);

		return errors;
	}

	public abstract void readFromRegistry(HUBReg hubReg, String accountRegistryName) throws ZXObjectStoreException, ZXRemoteException;

	public abstract void storeInRegistry(HUBReg hubReg, String accountRegistryName) throws ZXObjectStoreException, ZXRemoteException;

	public String getmName() {
		return mApplication.getName();
	}

	public void setmName(String name) {
		mApplication.setName(name);
	}

	public FormFile getmIconFile() {
		return mIconFile;
	}

	public void setmIconFile(FormFile iconFile) {
		mIconFile = iconFile;
	}

	/**
	 * getIconRawBytes and getIconContentType dereference the icon, so callers can use this to
	 * check that one exists first.
	 */
	public boolean hasIcon() {
		return mApplication.getIcon() != null;
	}

	public byte[] getIconRawBytes() {
		return mApplication.getIcon().getIconData();
	}

	public String getIconContentType() {
		return mApplication.getIcon().getIconContentType();
	}

	public void setIcon(SocialSharingIcon socialSharingIcon) {
		mApplication.setIcon(socialSharingIcon);
	}

	public String getmIconMaintenance_String() {
		return mIconMaintenance.toString();
	}

	/**
	 * Enum.valueOf accepts only KEEP, DELETE or UPLOAD_NEW exactly. Any other string throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	public void setmIconMaintenance_String(String iconMaintenance) {
		mIconMaintenance = IconMaintenance.valueOf(iconMaintenance);
	}

	public void setmIconMaintenance(IconMaintenance iconMaintenance) {
		mIconMaintenance = iconMaintenance;
	}

	public boolean isUpload() {
		return mIconMaintenance == IconMaintenance.UPLOAD_NEW;
	}

	public boolean ismEnabledByDefault() {
		return mApplication.isEnabledByDefault();
	}

	public void setmEnabledByDefault(boolean enabledByDefault) {
		mApplication.setEnabledByDefault(enabledByDefault);
	}
}
