/*
 * Handles report team-collaboration preferences with the report variant's right, session keys and
 * form type. It adds a "multi" request that changes rights directly on the report collaboration
 * form.
 */
package com.mitevik.lui.preferences.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.form.ReportCollaborationPreferencesForm;
import com.mitevik.lui.report.action.ReportTeamCollaborationAction;
import com.mitevik.lui.report.form.ReportTeamCollaborationForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Stellt Aktionen bereit, um die Report-TeamCollaboration-Einstellungen zu bearbeiten.
 *
 */
public class ChangeReportCollaborationPreferencesAction extends ChangeCollaborationPreferencesAction<ReportCollaborationPreferencesForm> {
	
	/** Konstruktor */
	public ChangeReportCollaborationPreferencesAction() {
		// Requires CREATE_REPORT, and keeps the collaboration form under its own session key,
		// separate from the job variant's.
		super(UserRightType.CREATE_REPORT, "reportCollaborationPreferencesForm", ReportCollaborationPreferencesForm::new,"reportTeamCollaborationForm");
	}

	@Override
	public ActionForward performAction(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {

		String qtMultiParam = request.getParameter("multi");
		// A "multi" request must carry the report collaboration form itself, not the preferences
		// form. It returns to the input page without storing, and the inherited prepare and save
		// steps are not run.
		if (qtMultiParam != null) {
			if(!(form instanceof ReportTeamCollaborationForm))
				throw new InvalidUsageException();

			ReportTeamCollaborationAction.handleMultiRightChange(qtMultiParam, (ReportTeamCollaborationForm)form);
			return mapping.findForward(INPUT);
		} else {
			// Without "multi" the inherited flow applies: a prepare request loads the form from
			// the registry, and a save checks the submitted form and stores it.
			return super.performAction(mapping, form, request, response);
		}
	}
}
