/*
 * Exposes a vector of report team members as indexed form properties, where role 0 is the executor
 * role and role 1 is the editor role. reset clears both roles on every member before the request
 * fills the form. As a result, only the members whose role boxes were submitted get those roles
 * set back to true, and every other member ends with both roles off. The form stays in the
 * session, and its writeObject refuses Java serialization outright.
 */
package com.mitevik.lui.report.form;

import com.mitevik.lui.form.CollaborationForm;
import com.mitevik.lui.report.model.ReportTeamCollaborationMember;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form is here to be saved in session.
 * It denies serialisation.
 */
public class ReportTeamCollaborationForm extends ActionForm implements CollaborationForm<ReportTeamCollaborationMember> {

	public static final String NAME = "reportTeamCollaborationForm";

	// Role indexes: 0 is the executor role, 1 is the editor role
	private Vector<ReportTeamCollaborationMember> mCollaboration = new Vector<ReportTeamCollaborationMember>();

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// An unchecked HTML checkbox sends no value, so without this clearing a role that was
		// switched off would stay on.
		for (int i = 0; i < mCollaboration.size(); i++) {
			ReportTeamCollaborationMember member = mCollaboration.elementAt(i);
			member.enableRole(0, false);
			member.enableRole(1, false);
		}
	}

	public int getCount() {
		return mCollaboration.size();
	}

	/**
	 * Each indexed accessor uses Vector.elementAt, so an index outside 0 to getCount()-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getName(int i) {
		return mCollaboration.elementAt(i).getmName();
	}

	public boolean getExecutorRole(int i) {
		return mCollaboration.elementAt(i).isRoleEnabled(0);
	}

	public void setExecutorRole(int i, boolean pExecutorRole) {
		mCollaboration.elementAt(i).enableRole(0, pExecutorRole);
	}

	public boolean getEditorRole(int i) {
		return mCollaboration.elementAt(i).isRoleEnabled(1);
	}

	public void setEditorRole(int i, boolean pEditorRole) {
		mCollaboration.elementAt(i).enableRole(1, pEditorRole);
	}

	/**
	 * This flag has no setter, so reset and request population leave it as the member holds it.
	 */
	public boolean getViewAllInScopeAllowed(int i) {
		return mCollaboration.elementAt(i).isViewAllInScopeAllowed();
	}

	@Override
	public Vector<ReportTeamCollaborationMember> getmCollaboration() {
		return mCollaboration;
	}

	@Override
	public void setmCollaboration(Vector<ReportTeamCollaborationMember> pCollaboration) {
		// The given vector itself becomes the form's list, with no copy, so later changes by the
		// caller show up here.
		mCollaboration = pCollaboration;
	}
	
	/**
	 * Java serialization calls this private hook, and the exception makes any attempt to serialize
	 * this form fail.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		throw new NotSerializableException("Do not serialize an ActionForm bean! (Not save for versioning.)");
	}
}
