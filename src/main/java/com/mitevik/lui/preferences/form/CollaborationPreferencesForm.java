/*
 * Base for preference forms that hold a user's default collaboration rights: a map from user
 * reference to UserRightType, loaded from a PreferencesUser entry and saved back as raw integers.
 * Subclasses supply the registry key, the log label, a factory for the collaboration form and a
 * creator for its members. readFromRegistry has to run before initTeamCollaborationForm, which
 * builds the form from the current group. storeInRegistry reads that form, so it needs
 * initTeamCollaborationForm to have run.
 */
package com.mitevik.lui.preferences.form;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.CollaborationForm;
import com.mitevik.lui.model.CollaborationMember;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.servlet.http.HttpSession;

public abstract class CollaborationPreferencesForm<F extends CollaborationForm<M>, M extends CollaborationMember>
		extends PreferencesForm {

	private final String mPreferenceTypeForLog;

	private final Supplier<F> mCollaborationFormSupplier;
	private final BiFunction<User, UserRightType, M> mCollabortionMemberCreator;

	private final PreferencesUser.Key mDefaultCollaborationKey;
	/**
	 * Rights per user reference. null until readFromRegistry runs; initTeamCollaborationForm and
	 * storeInRegistry replace it.
	 */
	private Hashtable<Integer, UserRightType> mDefaultCollaboration;

	/**
	 * Built by initTeamCollaborationForm and null before it runs.
	 */
	private F mCollaborationForm;

	protected CollaborationPreferencesForm(PreferencesUser.Key defaultCollaborationKey, String preferenceTypeForLog,
			Supplier<F> collaborationForm, BiFunction<User, UserRightType, M> collabortionMemberCreator) {

		mDefaultCollaborationKey = defaultCollaborationKey;
		mPreferenceTypeForLog = preferenceTypeForLog;
		mCollaborationFormSupplier = collaborationForm;
		mCollabortionMemberCreator = collabortionMemberCreator;
	}

	// PreferencesForm
	@Override
	public String getPreferenceTypeForLog() {
		return mPreferenceTypeForLog;
	}

	// PreferencesForm
	@SuppressWarnings("unchecked")
	@Override
	public void readFromRegistry(HttpSession session) {
		PreferencesUser preferencesUser = PreferencesUser.getFromSession(session);

		if (preferencesUser == null) {
			throw new IllegalArgumentException("Registry may not be null.");
		}

		// The map starts empty, so if the registry has no entry every group member later gets
		// NONE.
		mDefaultCollaboration = new Hashtable<>();

		// The registry stores rights as plain Integer values, which are wrapped in UserRightType
		// here.
		Hashtable<Integer, Integer> registryCollaboration
				= (Hashtable<Integer, Integer>) preferencesUser.getDefaultEntry(mDefaultCollaborationKey);

		if (registryCollaboration != null) {
			for (Enumeration<Integer> iter = registryCollaboration.keys(); iter.hasMoreElements();) {
				Integer ref = iter.nextElement();
				mDefaultCollaboration.put(ref, new UserRightType(registryCollaboration.get(ref)));
			}
		}
	}

	@Override
	public void storeInRegistry(PreferencesUser preferencesUser, PreferencesScope scope, HttpSession session) {
		// Both maps are rebuilt from the form, so any reference not in the form is dropped from
		// the stored entry.
		Hashtable<Integer, UserRightType> newDefaultCollaboration = new Hashtable<>();
		Hashtable<Integer, Integer> registryCollaboration = new Hashtable<>();

		for (M collabUser : mCollaborationForm.getmCollaboration()) {
			Integer ref = collabUser.getmRef();
			UserRightType rightType = new UserRightType(collabUser.getCombinedRoles());

			newDefaultCollaboration.put(ref, rightType);
			// Only the integer mValue is written to the registry.
			registryCollaboration.put(ref, rightType.mValue);
		}

		mDefaultCollaboration = newDefaultCollaboration;
		preferencesUser.putDefaultEntry(mDefaultCollaborationKey, registryCollaboration);
	}

	// Team collaboration form
	public void initTeamCollaborationForm(User curUser) throws InternalServerException {
		try {
			// The TreeSet orders members by their natural order, which fixes the order of the
			// form's list.
			SortedSet<M> coll = new TreeSet<>();
			Iterator<UserAccount> iter = LUIMain.getGroupMembers(curUser).iterator();
			Hashtable<Integer, UserRightType> newDefaultCollaboration = new Hashtable<>();
			while (iter.hasNext()) {
				int ref = iter.next().getmSeqNo();
				User user = LUIMain.getUserCache().getUser(ref);

				// Skips users missing from the user cache and skips the current user. If
				// readFromRegistry has not run, mDefaultCollaboration is null and the form ends up
				// empty.
				if (user != null && mDefaultCollaboration != null && ref != curUser.getmRef()) {
					UserRightType rightType = mDefaultCollaboration.get(ref);

					// A group member with no stored rights, such as one newly added to the group,
					// appears in the form with NONE.
					if (rightType == null)
						rightType = UserRightType.NONE;

					newDefaultCollaboration.put(ref, rightType);

					coll.add(mCollabortionMemberCreator.apply(user, rightType));

				}
			}

			// The map is replaced with one built from the current group, so rights for users who
			// left the group are dropped.
			mDefaultCollaboration = newDefaultCollaboration;

			mCollaborationForm = mCollaborationFormSupplier.get();
			mCollaborationForm.setmCollaboration(new Vector<>(coll));

		} catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Could not get user list from hub, for team collaboration list", e);
		}
	}

	public F getTeamCollaborationForm() {
		return mCollaborationForm;
	}

}
