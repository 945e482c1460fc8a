/*
 * Collaboration preferences form for reports. It passes the REPORT__COLLABORATION key, a default
 * entry name and constructor references for report forms and members to the generic base.
 */
package com.mitevik.lui.preferences.form;

import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.form.ReportTeamCollaborationForm;
import com.mitevik.lui.report.model.ReportTeamCollaborationMember;

public class ReportCollaborationPreferencesForm extends CollaborationPreferencesForm<ReportTeamCollaborationForm, ReportTeamCollaborationMember>
{
	public static final String NAME = "reportCollaborationPreferencesForm";

	
	public ReportCollaborationPreferencesForm()
	{
		super(PreferencesUser.Key.REPORT__COLLABORATION, "DefaultReportTeamCollaboration", ReportTeamCollaborationForm::new, ReportTeamCollaborationMember::new);
	}
	 
}
