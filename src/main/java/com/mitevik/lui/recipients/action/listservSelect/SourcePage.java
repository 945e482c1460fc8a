/*
 * Source step of the listserv-select wizard; it counts as complete when it is the page being
 * shown, or when it is enabled and the ListservSelectRecipientsForm reports its source complete.
 */
package com.mitevik.lui.recipients.action.listservSelect;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.SourcePageBase;
import com.mitevik.lui.recipients.form.ListservSelectRecipientsForm;

import javax.servlet.http.HttpSession;

public class SourcePage extends SourcePageBase
{
	//	==================================================================================================================
	//

	public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// Calls checkIfPageIsEnabled directly, whereas RecipientsDetailsPage uses isPageEnabled;
		// the form cast is reached only after the enable check passes.
		return 	currentPage == this || 
				(
					checkIfPageIsEnabled(session, form, currentPage) &&
					((ListservSelectRecipientsForm)form).isSourceComplete()
				);
	}

	//	==================================================================================================================
	//
}
