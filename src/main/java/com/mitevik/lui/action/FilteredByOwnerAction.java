package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.form.CacheScopeFilterForm;
import com.mitevik.lui.model.AdminObjectList;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.JobListColumn;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is a "filtered" replacement for a forward. It runs the filter form
 * and then forwards to the real action according to the parameter "fw". If the filter setting
 * has changed, the current active master object (i.e., job, admin object, ...) is deselected.
 *
 */
public class FilteredByOwnerAction extends ExceptionAwareAction {

	/**
	 * The key for the forward parameter.
	 */
	public static final String FORWARD = "fw";

	/** {@inheritDoc} */
	@Override
	public ActionForward performAction (ActionMapping inMapping,
			ActionForm inForm,
			HttpServletRequest inRequest,
			HttpServletResponse inResponse)

	throws IOException, ServletException, ActionException, InternalServerException, InvalidUsageException {
		// Without the fw parameter there is no forward target, so the request is invalid usage.
		String strForward = inRequest.getParameter (FORWARD);
		if (strForward == null) {
			throw new InvalidUsageException();
		}

		HttpSession session = inRequest.getSession();
		User user = (User) session.getAttribute (User.SESSION_KEY);
		// A session without a user is invalid usage. A non-admin gets an insufficient-rights
		// error.
		if (user == null) {
			throw new InvalidUsageException();
		}
		if (!user.isAdmin()) {
			throw new ActionException(new ActionError("app.err.insufficientRights"));
		}
		CacheScopeFilterForm theForm = (CacheScopeFilterForm) inForm;
		// State is reset only when the filter changed, so repeating a request with the same filter
		// keeps the selection.
		if (theForm.isChanged()) {
			// reset the owner filter of the job list and the admin object selection
			JobList jobList = (JobList) session.getAttribute (JobList.SESSION_KEY);
			if (jobList != null) {
				jobList.getFilterSettings().setFilterForColumn (JobListColumn.OWNER, null);
			}

			// The list is found indirectly: the session holds the attribute name of the current
			// list under CURRENT_ADMIN_OBJECT_LIST_SESSION_KEY.
			AdminObjectList adminObjectList =
				(AdminObjectList) session.getAttribute ((String) session.getAttribute (AdminObjectList.CURRENT_ADMIN_OBJECT_LIST_SESSION_KEY));

			if (adminObjectList != null) {
				adminObjectList.setSelectedObjects (null);
			}
			// Clearing the flag stops the next request from resetting again.
			theForm.setChanged (false);
			PreferencesUser persistentPreferences = PreferencesUser.getFromSession(session);
			String strSelectedOwner = theForm.getOwnerKeyFromScopeFilter();
			// A null owner deletes the stored scope filter instead of storing null.
			if (strSelectedOwner == null) {
				persistentPreferences.deleteEntry (PreferencesUser.Key.REPORT, PreferencesUser.Entry.SCOPE_FILTER_KEY);
			}
			else {
				persistentPreferences.put (PreferencesUser.Key.REPORT, PreferencesUser.Entry.SCOPE_FILTER_KEY, strSelectedOwner);
			}
		}
		return inMapping.findForward (strForward);
	}
}
