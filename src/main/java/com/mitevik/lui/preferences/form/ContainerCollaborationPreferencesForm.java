/*
 * Preference form for default container collaboration. It holds a ContainerTeamCollaboration whose
 * members carry combined right values, read from and written to the
 * HOSTED__CONTAINER_COLLABORATION registry entry. initContainerCollaborationInfo walks the current
 * group and builds comma-separated name lists per right from the members already present. Group
 * members not yet present are added with default rights. reset hands the request and the
 * "mCollaboration." parameter prefix to the collaboration object before binding.
 */
package com.mitevik.lui.preferences.form;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.ContainerCollaborationMember;
import com.mitevik.lui.hosted.form.ContainerTeamCollaboration;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class ContainerCollaborationPreferencesForm extends PreferencesForm {

	public static final String NAME = "containerCollaborationPreferencesForm";

	// own form for team collaboration access
	private ContainerTeamCollaboration mCollaboration;

	/**
	 * Comma-separated names of users with the BROWSE right, and for the next three fields MODIFY,
	 * ADD_REMOVE and CUSTOMIZE. All four are null until initContainerCollaborationInfo runs.
	 */
	private String mBrowserList;
	private String mModifierList;
	private String mAdderAndRemoverList;
	private String mCustomizerList;

	public ContainerCollaborationPreferencesForm() {
		mCollaboration = new ContainerTeamCollaboration();
	}

	// PreferencesForm
	@SuppressWarnings("unchecked")
	@Override
	public void readFromRegistry(HttpSession session) {
		PreferencesUser preferencesUser = PreferencesUser.getFromSession(session);

		if (preferencesUser == null) {
			throw new IllegalArgumentException("Registry may not be null.");
		}

		// The registry maps each user reference to its combined right integer.
		Hashtable<Integer, Integer> registryCollaboration = (Hashtable<Integer, Integer>) preferencesUser
				.getDefaultEntry(PreferencesUser.Key.HOSTED__CONTAINER_COLLABORATION);

		SortedSet<ContainerCollaborationMember> coll = new TreeSet<>();

		if (registryCollaboration != null) {
			for (Enumeration<Integer> iter = registryCollaboration.keys(); iter.hasMoreElements();) {
				Integer ref = iter.nextElement();
				User user = LUIMain.getUserCache().getUser(ref);

				// References missing from the user cache are skipped, so the next storeInRegistry
				// drops them.
				if (user != null) {
					coll.add(new ContainerCollaborationMember(user, registryCollaboration.get(ref)));
				}
			}
		}

		// The collection is replaced entirely by the registry contents, not merged.
		mCollaboration.clear();
		mCollaboration.addAll(coll);
	}

	@Override
	public void storeInRegistry(PreferencesUser preferencesUser, PreferencesScope scope, HttpSession session) {
		Hashtable<Integer, Integer> registryCollaboration = new Hashtable<>();

		// Writes every member, including those that initContainerCollaborationInfo added with
		// default rights.
		for (ContainerCollaborationMember collabUser : mCollaboration) {
			Integer ref = collabUser.mUser.getmRef();
			Integer combinedRights = collabUser.getmCombinedRight();
			registryCollaboration.put(ref, combinedRights);
		}

		preferencesUser.putDefaultEntry(PreferencesUser.Key.HOSTED__CONTAINER_COLLABORATION, registryCollaboration);
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		mCollaboration.reset(request, "mCollaboration.");
	}

	// PreferencesForm
	@Override
	public String getPreferenceTypeForLog() {
		return "DatasetTeamCollaboration";
	}

	public void initContainerCollaborationInfo(User curUser) throws InternalServerException {
		try {
			Iterator<UserAccount> iter = LUIMain.getGroupMembers(curUser).iterator();

			StringBuilder browseBuf = new StringBuilder();
			StringBuilder modifyBuf = new StringBuilder();
			StringBuilder addAndRemoveBuf = new StringBuilder();
			StringBuilder customizeBuf = new StringBuilder();

			while (iter.hasNext()) {
				UserAccount curRow = iter.next();
				int ref = curRow.getmSeqNo();
				User userExists = LUIMain.getUserCache().getUser(ref);

				// Skips the current user and any reference missing from the user cache.
				if (userExists != null && ref != curUser.getmRef()) {
					ContainerCollaborationMember collabUser = mCollaboration.get(userExists);
					// Each right is tested on its own, so one user can appear in several of the
					// name lists.
					if (collabUser != null)
					{
						if (ListContainerCollaboration.Right.BROWSE.isContainedIn(collabUser.getmCombinedRight()))
							browseBuf.append(", ").append(curRow.getmUserName());
						if (ListContainerCollaboration.Right.MODIFY.isContainedIn(collabUser.getmCombinedRight()))
							modifyBuf.append(", ").append(curRow.getmUserName());
						if (ListContainerCollaboration.Right.ADD_REMOVE.isContainedIn(collabUser.getmCombinedRight()))
							addAndRemoveBuf.append(", ").append(curRow.getmUserName());
						if (ListContainerCollaboration.Right.CUSTOMIZE.isContainedIn(collabUser.getmCombinedRight()))
							customizeBuf.append(", ").append(curRow.getmUserName());
					}
					else
					{
						// A group member not yet in the collaboration is added: a dataset admin
						// with -1 as the right value, any other user through the single-argument
						// constructor. Such users are not in this call's name lists.
						if (HostedUtil.isDatasetAdmin(userExists))
						{
							mCollaboration.add(new ContainerCollaborationMember(userExists, -1));
						}
						else
						{
							mCollaboration.add(new ContainerCollaborationMember(userExists));
						}
					}
				}
			}

			// Every name is appended with a leading ", ", so substring(2) drops the first
			// separator: ", u1, u2" becomes "u1, u2". An empty buffer gives "".
			mBrowserList = (browseBuf.length() > 0) ? browseBuf.substring(2) : "";
			mModifierList = (modifyBuf.length() > 0) ? modifyBuf.substring(2) : "";
			mAdderAndRemoverList = (addAndRemoveBuf.length() > 0) ? addAndRemoveBuf.substring(2) : "";
			mCustomizerList = (customizeBuf.length() > 0) ? customizeBuf.substring(2) : "";
		} catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Could not get user list from hub, for collaboration list", e);
		}
	}

	public ContainerTeamCollaboration getmCollaboration() {
		return mCollaboration;
	}

	public String getmBrowserList() {
		return mBrowserList;
	}

	public String getmModifierList() {
		return mModifierList;
	}

	public String getmAdderAndRemoverList() {
		return mAdderAndRemoverList;
	}

	public String getmCustomizerList() {
		return mCustomizerList;
	}

}
