/*
 * Handles the first CSV step, where the source file is chosen. A request carrying the
 * selectCSVFile parameter is forwarded to the "select" mapping, and every other request goes to
 * the base class. The page reports complete when asked about itself, or when it is enabled and the
 * form marks its source as complete.
 */
package com.mitevik.lui.targetGroups.action.CSV;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.SourcePageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupCSVForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourcePage extends SourcePageBase {

	public static final String SELECT_CSV_FILE = "selectCSVFile";

	@Override
	public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage page)
		throws InternalServerException
	{

		// && binds tighter than ||, so this reads page == this || (enabled && source complete);
		// asking about itself always yields true.
		return page == this || checkIfPageIsEnabled(session, form, page) && ((TargetGroupCSVForm)form).isSourceComplete();
	}

	@Override
	public ActionForward processRequest(
		HttpServletRequest request, 
		HttpServletResponse response, 
		WizardForm form, 
		ActionMapping mapping
	) 
		throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException 
	{
		// Only the parameter's presence matters: any value, even an empty one, selects the
		// forward.
		if (request.getParameter(SELECT_CSV_FILE) != null) {
			return mapping.findForward("select");
		}
		
		return super.processRequest(request, response, form, mapping);
	}

}
