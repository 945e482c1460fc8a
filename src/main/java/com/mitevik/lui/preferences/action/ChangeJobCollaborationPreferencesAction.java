/*
 * Binds the shared collaboration-preference flow to job preferences and requires the CREATE right.
 */
package com.mitevik.lui.preferences.action;

import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.form.JobCollaborationPreferencesForm;

/**
 * Stellt Aktionen bereit, um die Job-TeamCollaboration-Einstellungen zu bearbeiten.
 *
 */
public class ChangeJobCollaborationPreferencesAction extends ChangeCollaborationPreferencesAction<JobCollaborationPreferencesForm>{
	
	/** Konstruktor */
	public ChangeJobCollaborationPreferencesAction() {
		// The two keys name the session slots for the preferences form and for its team
		// collaboration form.
		super(UserRightType.CREATE, "jobCollaborationPreferencesForm", JobCollaborationPreferencesForm::new,"teamCollaborationForm");
	}
}
