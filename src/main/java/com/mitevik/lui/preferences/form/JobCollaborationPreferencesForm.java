/*
 * Binds the generic collaboration preferences form to job team collaboration, passing the job
 * collaboration key, a log name and constructors for form and member types.
 */
package com.mitevik.lui.preferences.form;

import com.mitevik.lui.form.TeamCollaborationForm;
import com.mitevik.lui.model.TeamCollaborationMember;
import com.mitevik.lui.preferences.PreferencesUser.Key;

public class JobCollaborationPreferencesForm extends CollaborationPreferencesForm<TeamCollaborationForm, TeamCollaborationMember> {
	public static final String NAME = "jobCollaborationPreferencesForm";

	public JobCollaborationPreferencesForm() {
		super(Key.JOB__COLLABORATION, "DefaultJobTeamCollaboration", TeamCollaborationForm::new, TeamCollaborationMember::new);
	}
}
