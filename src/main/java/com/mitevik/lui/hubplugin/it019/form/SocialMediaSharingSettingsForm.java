/*
 * Session form for the social sharing settings page. It keeps a form for every stored sharing
 * application plus the forward-to-friend form, and at most one of them is selected for editing.
 * readFromRegistry has to run first to fill the list and the forward-to-friend form. The select
 * and prepare methods then set the selection, and validateSettings and storeInRegistry act on it.
 * As a SessionImageServlet.ImageWriter it serves icons: the forward-to-friend icon when no
 * applicationRef parameter is given, otherwise the icon of the listed application with that ref.
 * Reads use the main registry, while stores and deletes go through a registry proxy for
 * mRegDomain.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.servlet.SessionImageServlet;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExtendablePropertyResourceBundle;
import com.mitevik.lui.HUBReg;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;

public class SocialMediaSharingSettingsForm extends SettingsSectionBaseForm implements SessionImageServlet.ImageWriter {

	/** The name of this form.*/
	static public final String NAME = "lui19SocialMediaSettingsForm";

	public static final String APPLICATION_REF_PARAM = "applicationRef";

	private ForwardToFriendSettingsForm mForwardToFriendSettings;
	/**
	 * Holds one form per stored sharing application, in registry entry order; newly stored
	 * applications are appended at the end.
	 */
	private Vector<SocialMediaSharingApplicationSettingsForm> mSharingApplicationList;

	// Either a forward to friend setting form or a social media sharing app setting form which belongs to a one
	// item in the mSharingApplicationList field.
	private SocialSharingSettingsForm mSelectedApplication;

	public SocialMediaSharingSettingsForm(String accountRegistryPath) {
		mRegDomain = accountRegistryPath;
	}

	/**
	 * A non-numeric applicationRef throws NumberFormatException, and a ref with no listed
	 * application returns null.
	 */
	public byte[] getImageRawBytes(HttpServletRequest request) {
		String value = request.getParameter(APPLICATION_REF_PARAM);

		if (value == null) {
			return mForwardToFriendSettings.getIconRawBytes();
		}

		int ref = Integer.parseInt(value);

		for (SocialMediaSharingApplicationSettingsForm app : mSharingApplicationList) {
			if (app.getRef() == ref) {
				return app.getIconRawBytes();
			}
		}

		return null;
	}

	public void writeImage(HttpServletRequest request, ServletOutputStream os) throws IOException {
		byte[] bytes = getImageRawBytes(request);

		// When there are no icon bytes, nothing is written.
		if (bytes != null) {
			os.write(bytes);
		}
	}

	/**
	 * Resolves the icon source the same way as getImageRawBytes.
	 */
	public String getImageContentType(HttpServletRequest request) {
		String value = request.getParameter(APPLICATION_REF_PARAM);

		if (value == null) {
			return mForwardToFriendSettings.getIconContentType();
		}

		int ref = Integer.parseInt(value);

		for (SocialMediaSharingApplicationSettingsForm app : mSharingApplicationList) {
			if (app.getRef() == ref) {
				return app.getIconContentType();
			}
		}

		return null;
	}

	/**
	 * Icon maintenance is reset to KEEP every time this form is selected.
	 */
	public void selectForwardToFriend() {
		mSelectedApplication = mForwardToFriendSettings;
		mSelectedApplication.setmIconMaintenance(SocialSharingSettingsForm.IconMaintenance.KEEP);
	}

	/**
	 * An unknown ref leaves the selection null, which validateSettings treats as nothing to
	 * validate.
	 */
	public void selectApplicationForEdit(int ref) {
		mSelectedApplication = get(ref);

		if (mSelectedApplication != null) {
			mSelectedApplication.setmIconMaintenance(SocialSharingSettingsForm.IconMaintenance.KEEP);
		}
	}

	public void prepareNewApplicationForEdit() {
		// A new form has ref -1, which storeInRegistry uses to recognise it as new and add it to
		// the list.
		mSelectedApplication = new SocialMediaSharingApplicationSettingsForm();
	}

	/**
	 * The entry is deleted from the registry before the form is removed from the list. An unknown
	 * ref changes nothing.
	 */
	public void deleteApplication(int ref) throws ZXObjectStoreException, ZXRemoteException {
		HUBReg hubReg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));

		for (int index = 0; index < mSharingApplicationList.size(); index++) {
			SocialMediaSharingApplicationSettingsForm app = mSharingApplicationList.elementAt(index);

			if (app.getRef() == ref) {
				app.deleteFromRegistry(hubReg);
				mSharingApplicationList.removeElementAt(index);
				break;
			}
		}
	}

	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		// The list and the forward-to-friend form are rebuilt from scratch, with one form per
		// stored entry, each read by its own ref.
		HUBReg hubReg = new HUBReg(RegistryHub.getMainRegistry());

		mForwardToFriendSettings = new ForwardToFriendSettingsForm();
		mForwardToFriendSettings.readFromRegistry(hubReg, mRegDomain);

		mSharingApplicationList = new Vector<SocialMediaSharingApplicationSettingsForm>();

		Vector<HUBReg.Entry> entries = hubReg.getEntries(HUBReg.Key.SOCIAL_MEDIA_APPLICATION);

		for (HUBReg.Entry entry : entries) {
			int ref = entry.nameAsInt();

			SocialMediaSharingApplicationSettingsForm social = new SocialMediaSharingApplicationSettingsForm(ref);
			social.readFromRegistry(hubReg, mRegDomain);
			mSharingApplicationList.add(social);
		}
	}

	public ActionErrors validateSettings(HttpSession session)
				throws ZXObjectStoreException, InvalidUsageException, InternalServerException, ZXRemoteException {

		if (mSelectedApplication == null) {
			return null;
		}

		if (mSelectedApplication instanceof SocialMediaSharingApplicationSettingsForm) {
			SocialMediaSharingApplicationSettingsForm mediaApp = (SocialMediaSharingApplicationSettingsForm) mSelectedApplication;

			// The Struts session locale chooses the bundle used for translated type names in the
			// error messages; without it the default locale is used.
			Locale locale = (Locale) session.getAttribute(Globals.LOCALE_KEY);
			ExtendablePropertyResourceBundle resources;

			if (locale != null) {
				resources = (ExtendablePropertyResourceBundle) ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", locale);
			} else {
				resources = (ExtendablePropertyResourceBundle) ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources");
			}

			return mediaApp.validateSettings(mRegDomain, resources);

		} else if (mSelectedApplication instanceof ForwardToFriendSettingsForm) {
			return ((ForwardToFriendSettingsForm) mSelectedApplication).validateSettings(mRegDomain);
		} else {
			throw new Error("Should never happen: Unknown application.");
		}
	}

	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		HUBReg hubReg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));

		// This is computed before storing because storeInRegistry assigns a ref, after which
		// getRef no longer returns -1.
		boolean newApplication = (mSelectedApplication instanceof SocialMediaSharingApplicationSettingsForm) &&
						   ((SocialMediaSharingApplicationSettingsForm) mSelectedApplication).getRef() == -1;

		mSelectedApplication.storeInRegistry(hubReg, mRegDomain);

		// this statement will be true when a new social media sharing application was added
		if (newApplication) {
			// The stored form joins the list and the selection is cleared, so a further store
			// cannot treat it as new again.
			mSharingApplicationList.add((SocialMediaSharingApplicationSettingsForm) mSelectedApplication);
			mSelectedApplication = null;
		}

	}

	public ForwardToFriendSettingsForm getmForwardToFriendSettings() {
		return mForwardToFriendSettings;
	}

	public Vector<SocialMediaSharingApplicationSettingsForm> getNetworkList() {
		// Returns the live list rather than a copy.
		return mSharingApplicationList;
	}

	private SocialMediaSharingApplicationSettingsForm get(int ref) {
		for (SocialMediaSharingApplicationSettingsForm network : mSharingApplicationList) {
			if (network.getRef() == ref) {
				return network;
			}
		}

		return null;
	}

	public SocialSharingSettingsForm getmSelectedNetwork() {
		return mSelectedApplication;
	}

	public boolean isForwardToFriendSelected() {
		return mSelectedApplication instanceof ForwardToFriendSettingsForm;
	}
}
