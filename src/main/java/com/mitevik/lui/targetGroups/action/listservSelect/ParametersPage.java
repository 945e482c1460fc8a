/*
 * Decides whether the parameters step of the listserv select wizard may be shown. The step is
 * enabled whenever it is checked with itself or the source page as parent. Otherwise it needs a
 * complete source page, at least one parameter, and either LDAP use or non-empty quote and escaped
 * quote strings.
 */
package com.mitevik.lui.targetGroups.action.listservSelect;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.model.it019.SQLSourceListservSelect;
import com.mitevik.lui.targetGroups.action.ParametersPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterListForm;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;

import javax.servlet.http.HttpSession;

public class ParametersPage extends ParametersPageBase
{
	@Override				
	protected boolean checkIfPageIsEnabled(
		HttpSession pSession,
		WizardForm pForm,
		WizardPage pParentPage
	)
	throws InternalServerException
	{
		///////////////////////////////////////////////////////
		
		if ((this == pParentPage) || (TargetGroupListservSelectWizardAction.SOURCE_PAGE == pParentPage))
		{
			// Returning here, before the casts below, means checks made from the source page never
			// read the parameter list or the source.
			return true;
		}
		
		///////////////////////////////////////////////////////
   	 
  	 	TargetGroupWithParameterListForm					tForm;
 		SQLSourceListservSelect									tSource;
 		ExpressionParameterList									tParameterList;

 		tForm = (TargetGroupWithParameterListForm)pForm;
 		tSource = (SQLSourceListservSelect)tForm.getmTargetGroup().getSource();
 		tParameterList = (ExpressionParameterList)tForm.getmParameterSettings();
		
		///////////////////////////////////////////////////////

		return (TargetGroupListservSelectWizardAction.SOURCE_PAGE.isPageComplete(pSession, pForm))
				   &&
				   (tParameterList.getParameterCount() > 0)
				   &&		
				   (
					(tSource.ismLDAPUsed()) ||
					((tParameterList.getmQuote_String().length() > 0) && (tParameterList.getmEscapedQuote().length() > 0))
				   );
	}
}
