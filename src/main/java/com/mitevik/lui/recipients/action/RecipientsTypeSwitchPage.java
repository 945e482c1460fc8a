/*
 * Mixin for wizard pages that switch the recipients source type. performSwitchIfNeeded reads the
 * main "recipientsForm" from the session and, when the switch parameter is present, takes that
 * form's current recipients type. It then finds or creates the session-scoped form for that type,
 * makes it the main form carrying the type and the previous restriction checker, and returns the
 * forward for that type's page. Each type-specific form is created once per session under its own
 * attribute name and then reused. Listserv-list and hosted forms are loaded for the user before
 * being stored. A null return means no switch was made.
 */
package com.mitevik.lui.recipients.action;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.form.ListservSelectRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public interface RecipientsTypeSwitchPage
{
	/**
	 * Only the presence of this parameter is used; its value is never read beyond the null check.
	 */
	public static final String SWITCH_RECIPIENTS_TYPE = "switchRecipientsType";

	default ActionForward performSwitchIfNeeded( HttpServletRequest inRequest, WizardForm inForm, ActionMapping inMapping ) throws ActionException, InvalidUsageException, InternalServerException
	{
		String _targetRTStr = inRequest.getParameter(SWITCH_RECIPIENTS_TYPE);

		HttpSession _session = inRequest.getSession();

		// The main form must already be in the session, because its restriction checker is read
		// below whether or not a switch happens.
		RecipientsFormBase _recipientsForm = (RecipientsFormBase)_session.getAttribute("recipientsForm");

		// With the parameter present, the target is the type recorded on the current main form;
		// with it absent, the target is null, every branch is skipped and null is returned.
		RecipientsType _targetRT = (_targetRTStr == null) ? null : _recipientsForm.getmRecipientsType();

		final RecipientsType.RestrictionsChecker _rc = _recipientsForm.getmRecipientsRestrictions();

		// The session user is used to build and prepare whichever new form is needed.
		User _user = (User)LUIMain.getFromSessionSafely(_session,User.SESSION_KEY);
		
		// Each branch asserts that the incoming form is not already of the target type, so the
		// call is a real switch; the checks run only when assertions are enabled.
		if( _targetRT == RecipientsType.CSV )
		{
			assert !(inForm instanceof CSVListRecipientsForm) : "Invalid call to action, make sure " +
				"that the recipients type is actually being changed!";

			RecipientsFormBase _csvForm;	
			// Created on the first switch to CSV and cached under "csvListRecipientsForm", so
			// later switches reuse the same instance and its state.
			if( _session.getAttribute("csvListRecipientsForm") == null )
			{
				_csvForm = new CSVListRecipientsForm(_user);
				_session.setAttribute("csvListRecipientsForm",_csvForm);
			}
			else
			{
				_csvForm = (RecipientsFormBase)_session.getAttribute("csvListRecipientsForm");
			}
			
			prepareSessionAndMainForm(_session,_csvForm,_targetRT,_rc);

			return inMapping.findForward("recipientsCSV");
		}
		else if( _targetRT == RecipientsType.LISTSERV_LIST )
		{
			assert !(inForm instanceof ListservListRecipientsForm) : "Invalid call to action, make sure " +
				"that the recipients type is actually being changed!";

			RecipientsFormBase _ListservForm;
			// A new listserv form loads the user's available lists before it is cached; any
			// failure maps to an ActionException and nothing is stored, so the next switch tries
			// again.
			if( _session.getAttribute("listservListRecipientsForm") == null )
			{
				_ListservForm = new ListservListRecipientsForm(_user);
				try
				{
					((ListservListRecipientsForm)_ListservForm).refreshAvailableListservLists(_user);
				}
				catch( ListservConnection.NoListservDefinedException exc )
				{
					throw exc.getActionException();
				}
				catch( ListservConnection.MissingListservPasswordException exc )
				{
					throw new ActionException("recipients.err", new ActionError("app.err.noLISTSERVPassword"));
				}
				catch( ListservConnection.BadListservPasswordException exc )
				{
					throw new ActionException("recipients.err", new ActionError("app.err.incorrectLISTSERVPassword"));
				}
				catch( ListservConnection.ListservIOException exc )
				{
					// Only I/O failures are logged and notified, with the stack trace and the
					// session's activity backlog, before the generic error is raised.
					LUIMain.sLogger.logAndNotify(_user,"Error when refreshing available listserv lists: " + Util.getStackTrace(exc),(ActivityBacklog)inRequest.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));
					throw new ActionException("recipients.err", new ActionError("app.err.unableToTalkToLISTSERV"));
				}
				_session.setAttribute("listservListRecipientsForm",_ListservForm);
			}
			else
			{
				_ListservForm = (RecipientsFormBase)_session.getAttribute("listservListRecipientsForm");
			}

			prepareSessionAndMainForm(_session,_ListservForm,_targetRT,_rc);

			return inMapping.findForward("recipientsListservList");			
		}
		else if( _targetRT == RecipientsType.SIMPLE_HOSTED )
		{
			assert !(inForm instanceof SimpleHostedRecipientsForm) : "Invalid call to action, make sure " +
				"that the recipients type is actually being changed!";

			RecipientsFormBase _hostedForm;
			if( _session.getAttribute("simpleHostedRecipientsForm") == null )
			{
				// The hosted form is prepared for the user before caching, and a list-not-found or
				// dataset-not-found exception from preparation is turned into an Error rather than
				// a user message.
				_hostedForm = new SimpleHostedRecipientsForm(_session);
				try
                		{
					((SimpleHostedRecipientsForm)_hostedForm).prepareForUser(_user,_session);
                		}
                		catch( HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException exc )
                		{
                    			throw new Error("not supposed to happen");
                		}
				_session.setAttribute("simpleHostedRecipientsForm",_hostedForm);
			}
			else
			{
				_hostedForm = (RecipientsFormBase)_session.getAttribute("simpleHostedRecipientsForm");
			}

			prepareSessionAndMainForm(_session,_hostedForm,_targetRT,_rc);

			return inMapping.findForward("recipientsSimpleHosted");
		}
		else if( _targetRT == RecipientsType.TARGET_GROUP )
		{
			// This assertion passes whenever the incoming form is a SimpleHostedRecipientsForm,
			// and also for any form that is not a TargetGroupRecipientsForm.
			assert (inForm instanceof SimpleHostedRecipientsForm) || !(inForm instanceof TargetGroupRecipientsForm) : "Invalid call to action, make sure " +
				"that the recipients type is actually being changed!";

			RecipientsFormBase _hostedForm;
			if( _session.getAttribute("targetGroupRecipientsForm") == null )
			{
				_hostedForm = new TargetGroupRecipientsForm(_session);
				try
                		{
					((TargetGroupRecipientsForm)_hostedForm).prepareForUser(_user,_session);
                		}
                		catch( HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException exc )
                		{
                    			throw new Error("not supposed to happen");
                		}
				_session.setAttribute("targetGroupRecipientsForm",_hostedForm);
			}
			else
			{
				_hostedForm = (RecipientsFormBase)_session.getAttribute("targetGroupRecipientsForm");
			}

			prepareSessionAndMainForm(_session,_hostedForm,_targetRT,_rc);

			return inMapping.findForward("recipientsTargetGroup");
		}
		else if( _targetRT == RecipientsType.LUI_DB )
		{
			assert !(inForm instanceof DBListRecipientsForm) : "Invalid call to action, make sure " +
				"that the recipients type is actually being changed!";

			RecipientsFormBase _dbForm;
			if( _session.getAttribute("dbListRecipientsForm") == null )
			{
				_dbForm = new DBListRecipientsForm(_user);
				_session.setAttribute("dbListRecipientsForm",_dbForm);
			}
			else
			{
				_dbForm = (RecipientsFormBase)_session.getAttribute("dbListRecipientsForm");
			}

			prepareSessionAndMainForm(_session,_dbForm,_targetRT,_rc);

			return inMapping.findForward("recipientsDBList");
		}
		else if( _targetRT == RecipientsType.LISTSERV_SELECT )
		{
			assert !(inForm instanceof ListservSelectRecipientsForm) : "Invalid call to action, make sure " +
				"that the recipients type is actually being changed!";

			RecipientsFormBase _listservSelectForm;
			if( _session.getAttribute("listservSelectRecipientsForm") == null )
			{
				_listservSelectForm = new ListservSelectRecipientsForm();
				_session.setAttribute("listservSelectRecipientsForm",_listservSelectForm);
			}
			else
			{
				_listservSelectForm = (RecipientsFormBase)_session.getAttribute("listservSelectRecipientsForm");
			}

			prepareSessionAndMainForm(_session,_listservSelectForm,_targetRT,_rc);

			return inMapping.findForward("recipientsListservSelect");
		}
		else if( _targetRT == RecipientsType.JOB_RESPONSE )
		{
			assert !(inForm instanceof JobResponseRecipientsForm) : "Invalid call to action, make sure " +
				"that the recipients type is actually being changed!";

			RecipientsFormBase _jobResponseForm;
			if( _session.getAttribute("jobResponseRecipientsForm") == null )
			{
				// The job-response form is built from the session's resource bundle and the user's
				// subscriber-pages server context rather than from the user object.
				_jobResponseForm = new JobResponseRecipientsForm(LUIMain.getBundle(_session),HostedUtil.getSubscriberPagesServerContext(_user));
				_session.setAttribute("jobResponseRecipientsForm",_jobResponseForm);
			}
			else
			{
				_jobResponseForm = (RecipientsFormBase)_session.getAttribute("jobResponseRecipientsForm");
			}

			prepareSessionAndMainForm(_session,_jobResponseForm,_targetRT,_rc);

			return inMapping.findForward("recipientsJobResponse");
		}
		else
		{
			// Reached when the parameter is absent or the type has no branch; null tells the
			// caller that no switch was made.
			return null;
		}
	}

	/**
	 * Makes the given form the session's "recipientsForm" and sets on it the new type and the
	 * restriction checker taken from the previous main form, so the restrictions follow the user
	 * across type switches.
	 */
	default public void prepareSessionAndMainForm( HttpSession inSession, RecipientsFormBase inForm, RecipientsType inNewRecipientsType, RecipientsType.RestrictionsChecker inRestrictionsChecker )
	{
		inSession.setAttribute("recipientsForm",inForm);
		inForm.setmRecipientsType(inNewRecipientsType);
		inForm.setmRecipientsRestrictions(inRestrictionsChecker);
	}
}
