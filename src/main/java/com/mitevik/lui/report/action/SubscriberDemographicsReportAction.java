/*
 * Serves the subscriber demographics report actions, routing each request by servlet path to
 * column editing, condition editing, or creating a target group or mail job from the selected
 * bars. Column editing with a "cols" parameter updates the session's report result, starts a
 * Top100Thread on a main database connection and forwards to a progress page; without it the
 * request forwards straight on. Per-user preferences store, for each hosted object's seqNo, the
 * selected columns and the reverse sort flag in Hashtables under a key chosen by the object's
 * type. SQLExceptions from the edit paths are reported as InternalServerException.
 */
package com.mitevik.lui.report.action;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.report.form.SelectDemographicsReportResultBarsForm;
import com.mitevik.lui.report.model.SubscriberDemographicsReportResult;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SubscriberDemographicsReportAction extends ExceptionAwareAction
{
	/**
	 * Request parameter holding column codes separated by ';'.
	 */
	public static final String COLUMNS_PARAM = "cols";
	/**
	 * Read only when "cols" is also present; Boolean.parseBoolean turns any value other than
	 * "true" (any case) into false.
	 */
	public static final String REVERSE_SORT_PARAM = "sort";
	/**
	 * Session key of a Boolean that the two-argument handleEdit casts and unboxes to choose
	 * between a maximized report page and the explorer.
	 */
	public static final String MAXIMIZED_COMPACT_REPORT_SHOWN = SubscriberDemographicsReportAction.class.getSimpleName() + 
							".maximizedCompactReportShown";
	public static final String SECONDARY_COLUMN_LABEL_SEPARATOR = ":";
	
	@Override
	public ActionForward performAction(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws IOException, ServletException, ActionException,
			ActionUserInputException, InternalServerException, InvalidUsageException
	{
		try
		{
			// A cancelled request returns to the report view without changing the result or the
			// preferences.
			if (isCancelled(aRequest))
			{
				return aMapping.findForward("view");
			}
			else if (aRequest.getServletPath().endsWith("/edit.do"))
			{
				return handleEdit(aMapping, aRequest);
			}
			else if (aRequest.getServletPath().endsWith("/editDemographicsCondition.do"))
			{
				// Condition editing always returns to "view", and the three-argument handleEdit
				// skips storing preferences for this path.
				return handleEdit(aMapping, aRequest, "view");
			}
			else if (aRequest.getServletPath().endsWith("/createJobOrTargetGroup.do"))
			{
				return handleCreateJobOrTargetGroup(aMapping, aRequest, aForm);
			}
			else
			{
				return aMapping.findForward("view");
			}
		}
		catch (SQLException ex)
		{
			throw new InternalServerException("Unable to determine subscriber demographics report result", ex);
		}
	}
	
	/**
	 * The form prepares either a target group form or a mail job form in the session, depending on
	 * the create type read from the request, and names the forward to use. A list or dataset that
	 * became incomplete yields an error carrying its HTML-encoded name plus the explorer forward,
	 * while a missing list or dataset silently returns to the explorer.
	 */
	private ActionForward handleCreateJobOrTargetGroup(ActionMapping aMapping, HttpServletRequest aRequest, ActionForm aForm) throws InternalServerException, InvalidUsageException, ActionException
	{
		SelectDemographicsReportResultBarsForm lcForm = (SelectDemographicsReportResultBarsForm) aForm;
		
		try
		{
			String lcMappingPointFormName = lcForm.prepareTargetGroupFormOrMailJobFormInSession(aRequest.getSession(), DemographicsReportCreateType.getFromRequest(aRequest));
			return aMapping.findForward(lcMappingPointFormName);
		}
		catch (HostedRecipientListSource.SelectedHostedListIncompleteException e)
		{
			throw new ActionException(new ActionError("hosted/listDetails.err.listNowIncomplete", 
																	 Util.encodeHTMLString(lcForm.getmHostedObject().getmName())), 
												 aMapping.findForward("explorer"));
		}
		catch (DatasetMembersSource.SelectedDatasetIncompleteException e)
		{
			throw new ActionException(new ActionError("hosted/listContainerInfo.err.datasetNowIncomplete", 
																	 Util.encodeHTMLString(lcForm.getmHostedObject().getmName())), 
												 aMapping.findForward("explorer"));
		}
		catch (HostedListBase.ListNotFoundException e)
		{
			return aMapping.findForward("explorer");
		}
		catch (ListContainer.DatasetNotFoundException e)
		{
			return aMapping.findForward("explorer");
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to create target group or mail job from subscriber demographics report", e);
		}
	}
	
	/**
	 * Picks the forward used when no "cols" parameter arrives: with the maximized report shown, a
	 * HostedListBase in the session selects the recipient list page and otherwise the dataset
	 * page; if it is not shown, the explorer is used.
	 */
	private ActionForward handleEdit(ActionMapping aMapping, HttpServletRequest aRequest) throws InvalidUsageException, SQLException, InternalServerException
	{
		HttpSession lcSession = aRequest.getSession();
		String lcForward;

		if ((Boolean) LUIMain.getFromSessionSafely(lcSession, MAXIMIZED_COMPACT_REPORT_SHOWN))
		{
			if (lcSession.getAttribute(HostedListBase.SESSION_KEY) != null)
			{
				lcForward = "maximizedRecipientListDemographicsReport";
			}
			else
			{
				lcForward = "maximizedDatasetDemographicsReport";
			}
		}
		else
		{
			lcForward = "explorer";
		}
		return handleEdit(aMapping, aRequest, lcForward);
	}

	/**
	 * The gatekeeper is held for the whole method and released in the finally block on every exit.
	 * Result and hosted object come from the session form when present, else from the
	 * session-stored result, with the session user passed as its CacheScope.
	 */
	private ActionForward handleEdit(ActionMapping aMapping, HttpServletRequest aRequest, String aForward) throws SQLException, InternalServerException
	{
		try
		{
			LUIMain.GATEKEEPER.enter();
			SubscriberDemographicsReportResult lcResult;
			HostedObjectBase lcHostedObject;
			HttpSession lcSession = aRequest.getSession();
			
			SelectDemographicsReportResultBarsForm lcForm = (SelectDemographicsReportResultBarsForm) lcSession.
						getAttribute("selectDemographicsReportResultBarsForm");
			if (lcForm != null)
			{
				lcResult = lcForm.getReportResult();
				lcHostedObject = lcForm.getmHostedObject();
			}
			else
			{
				lcResult = (SubscriberDemographicsReportResult) lcSession.getAttribute(SubscriberDemographicsReportResult.SESSION_KEY);
				lcHostedObject = lcResult.getHostedObject((CacheScope) lcSession.getAttribute(User.SESSION_KEY));
			}

			
			String lcColumnCodes = aRequest.getParameter(COLUMNS_PARAM);
			if (lcColumnCodes != null)
			{
				// StringTokenizer skips empty tokens, so "a;;b" gives countTokens 2 and the array
				// ["a","b"] with no empty slots.
				StringTokenizer t = new StringTokenizer(lcColumnCodes, ";");
				String[] lcColumns = new String[t.countTokens()];
				int i = 0;
				while (t.hasMoreTokens())
					lcColumns[i++] = t.nextToken();
				
				lcResult.setmSelectedColumns(lcColumns);
				
				if (aRequest.getParameter(REVERSE_SORT_PARAM) != null)
				{
					lcResult.setmReverseSorting(Boolean.parseBoolean(aRequest.getParameter(REVERSE_SORT_PARAM)));
				}
				
				// The connection is released in the finally block right after the thread is built
				// and before it starts; a failing release is ignored so it cannot hide the result.
				ExConnection lcMainDBConnection = null;
				SubscriberDemographicsReportResult.Top100Thread lcThread;
				try
				{
					lcMainDBConnection = LUIMain.getMainDBConnection();
					lcThread = new SubscriberDemographicsReportResult.Top100Thread(lcResult, aMapping, aRequest, lcHostedObject, 
							aForward, lcMainDBConnection);
					
					if (!aRequest.getServletPath().endsWith("/editDemographicsCondition.do"))
					{
						// preferences are not updated when editing a demographics condition
						storeSelectedColumnsInPreferences(lcSession, lcHostedObject, lcColumns, lcResult.ismReverseSorting());
					}
				}
				finally
				{
					try
					{
						LUIMain.releaseMainDBConnection(lcMainDBConnection);
					}
					catch (Exception e)
					{
						// ignore
					}
				}
				
				// The completion reporter decides the forward, given the "progress" forward as its
				// argument.
				lcThread.start();
				return lcThread.getmCompletionReporter().getCompletionForward(aMapping.findForward("progress"));
			}
			else
			{
				// Without column codes nothing is changed and the chosen forward is used as is.
				return aMapping.findForward(aForward);
			}
		}
		finally
		{
			LUIMain.GATEKEEPER.exit();
		}
	}
	
	/**
	 * Returns null both when no table exists for the key and when the table has no entry for this
	 * seqNo.
	 */
	public static String[] readSelectedColumnsFromPreferences(HttpSession aSession, HostedObjectBase aHostedObject)
	{
		PreferencesUser lcPreferences = PreferencesUser.getFromSession(aSession);
		Hashtable lcColumnsForIDs = (Hashtable) lcPreferences.get(
																							getRegKey(aHostedObject), 
																							PreferencesUser.Entry.SELECTED_REPORT_COLUMNS);
		return (lcColumnsForIDs == null) ? null : (String[]) lcColumnsForIDs.get(aHostedObject.getmSeqNo());
	}
	
	public static Boolean readSortOrderFromPreferences(HttpSession aSession, HostedObjectBase aHostedObject)
	{
		PreferencesUser lcPreferences = PreferencesUser.getFromSession(aSession);
		Hashtable lcOrdersForIDs = (Hashtable) lcPreferences.get(
																							getRegKey(aHostedObject), 
																							PreferencesUser.Entry.REVERSE_REPORT_SORT_ORDER);
		return (lcOrdersForIDs == null) ? null : (Boolean) lcOrdersForIDs.get(aHostedObject.getmSeqNo());
	}

	/**
	 * A ListContainer (dataset) maps to the dataset key; every other hosted object maps to the
	 * list key.
	 */
	private static PreferencesUser.Key getRegKey(HostedObjectBase aHostedObject)
	{
		return (aHostedObject instanceof ListContainer) ? 
			PreferencesUser.Key.REPORT__SETTINGS__DATASET_DEMOGRAPHICS : 
			PreferencesUser.Key.REPORT__SETTINGS__LIST_DEMOGRAPHICS;
	}
	
	/**
	 * Missing tables are created and put into the preferences before the seqNo entries are
	 * written; an existing entry for the same seqNo is overwritten.
	 */
	private static void storeSelectedColumnsInPreferences(HttpSession aSession, HostedObjectBase aHostedObject, String[] aColumns, 
			boolean aReverseSvertingInReport)
	{
		PreferencesUser lcPreferences = PreferencesUser.getFromSession(aSession);
		
		Hashtable lcColumnsForIDs = (Hashtable) lcPreferences.get(
																							getRegKey(aHostedObject), 
																							PreferencesUser.Entry.SELECTED_REPORT_COLUMNS);
		
		Hashtable lcOrdersForIDs = (Hashtable) lcPreferences.get(
				getRegKey(aHostedObject), 
				PreferencesUser.Entry.REVERSE_REPORT_SORT_ORDER);

		if (lcColumnsForIDs == null)
		{
			lcColumnsForIDs = new Hashtable();
			lcPreferences.put(
					getRegKey(aHostedObject), 
					PreferencesUser.Entry.SELECTED_REPORT_COLUMNS, lcColumnsForIDs);
		}
		
		if (lcOrdersForIDs == null)
		{
			lcOrdersForIDs = new Hashtable();
			lcPreferences.put(
					getRegKey(aHostedObject), 
					PreferencesUser.Entry.REVERSE_REPORT_SORT_ORDER, lcOrdersForIDs);
		}

		lcColumnsForIDs.put(aHostedObject.getmSeqNo(), aColumns);
		lcOrdersForIDs.put(aHostedObject.getmSeqNo(), aReverseSvertingInReport);
	}
	
	/**
	 * Removes the object's seqNo from both tables and deletes a table's whole entry once it
	 * becomes empty, so no empty tables stay in the preferences.
	 */
	public static void deletePreferencesForHostedObject(PreferencesUser aUsersPreferences, HostedObjectBase aHostedObject)
	{
		PreferencesUser.Key lcKey = getRegKey(aHostedObject);
		
		Hashtable lcOrdersForIDs = (Hashtable) aUsersPreferences.get(
														lcKey, 
														PreferencesUser.Entry.REVERSE_REPORT_SORT_ORDER);
		if (lcOrdersForIDs != null)
		{
			lcOrdersForIDs.remove(aHostedObject.getmSeqNo());
			if (lcOrdersForIDs.isEmpty())
			{
				aUsersPreferences.deleteEntry(lcKey, PreferencesUser.Entry.REVERSE_REPORT_SORT_ORDER);
			}
		}

		Hashtable lcColumnsForIDs = (Hashtable) aUsersPreferences.get(
				lcKey, 
				PreferencesUser.Entry.SELECTED_REPORT_COLUMNS);
		if (lcColumnsForIDs != null)
		{
			lcColumnsForIDs.remove(aHostedObject.getmSeqNo());
			if (lcColumnsForIDs.isEmpty())
			{
				aUsersPreferences.deleteEntry(lcKey, PreferencesUser.Entry.SELECTED_REPORT_COLUMNS);
			}
		}
	}
}
