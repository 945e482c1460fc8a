/*
 * Handles the wizard step where the user picks a LISTSERV list and its contribution type.
 * checkIfPageIsComplete asks only for a non-empty list name. On a changed form, populateForm
 * replaces the target group's parameter settings and header usage to match the contribution type,
 * discarding earlier selections. leaveToRight resets the list settings, refreshes the headers from
 * the list when list information is present, and turns each LISTSERV or hosted-list failure into a
 * user-input, action or server error before handing off to the base navigation.
 */
package com.mitevik.lui.targetGroups.action.listservList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListHeaders;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.targetGroups.action.SourcePageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupListservListForm;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameterSettings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

/**
 * Source page of the ListservList TargetGroup wizard.
 */
public class SourcePage
extends
	SourcePageBase
 {
	
	/**
	 * Don't allow continuation from this page unless list name specified
	 * @param aSession
	 * @param aForm
	 * @param aCurrentPage
	 * @return boolean indicating if the page is complete
	 */
	@Override
	public boolean checkIfPageIsComplete(HttpSession aSession, 
							             WizardForm aForm,  
							             WizardPage aCurrentPage)
	{	
		// The current page always counts as complete; for any other page the list name must be
		// non-empty.
		return aCurrentPage == this || 
				!((TargetGroupListservListForm) aForm).getmListservList().getmListservListName().isEmpty();
	}

	@Override
	public void populateForm(HttpServletRequest aRequest, WizardForm aForm, 
                                     ActionMapping aMapping)
    throws
    	ActionUserInputException,
    	InternalServerException
	{
		// Only a changed form triggers the reset, so revisiting the page without edits keeps the
		// parameter settings and header choices.
		if(aForm.isChanged())
		{
			TargetGroupListservListForm anActiveForm =
				(TargetGroupListservListForm) aForm;
			TargetGroupListservList aTargetGroupListservList =
				(TargetGroupListservList) anActiveForm.getmTargetGroup();
			ListservListSettings aListservList = aTargetGroupListservList.getmListservList();
			ListContributionType aListContributionType = aListservList.getmListContributionType();
			
			ListservListHeaders aListservHeaders =
				(ListservListHeaders) anActiveForm.getmListservHeaders();
			
			// Switching to distribute installs a new expression parameter list, uses mail-merge
			// headers, clears the conditions and restores the default list options, so nothing set
			// under the other mode carries over.
			if(aListContributionType == ListContributionType.DISTRIBUTE)
			{
				//change to mail-merge
				aTargetGroupListservList.setmParameterSettings(new ExpressionParameterList('\"', "\"\""));
				
				aListservHeaders.setmHeaderUsageType(HeaderUsageType.MAILMERGE);
				
				aListservList.setmListservListConditions("");
				
				aListservList.setmListservListOptions(ListservListSettings.DEFAULT_LIST_OPTIONS);
			}
			else
			{
				//reset parameter settings and previous topic selection
				aTargetGroupListservList.setmParameterSettings(new TopicsParameterSettings());
				aListservList.setmSelectedTopics(null);
				// Header usage follows the list's own mail-merge flag. Without list information
				// the header usage is left as it was.
				if(anActiveForm.getmListservListInfo() != null)
				{
					//we actually have some LISTSERV list information...
					if(anActiveForm.getmListservListInfo().ismMailMerge())
					{
						aListservHeaders.setmHeaderUsageType(HeaderUsageType.MAILMERGE);
					}
					else
					{
						aListservHeaders.setmHeaderUsageType(HeaderUsageType.IGNORE);
					}
				}//if
			}//else
		}//if
	}
	
	@Override
	public WizardNavigationTarget leaveToRight(WizardPage aCurrentPage, 
            WizardForm aForm, ActionMapping aMapping, HttpSession aSession, 
            String aButtonName)
    throws
    	ActionException,
    	ActionUserInputException,
    	InternalServerException,
    	InvalidUsageException
	{
		TargetGroupListservListForm anActiveForm =
			(TargetGroupListservListForm) aForm;
		
		ListservListSettings aListservList = ((TargetGroupListservList) anActiveForm.getmTargetGroup()).getmListservList();
		ListservListHeaders aListservHeaders =
			(ListservListHeaders) anActiveForm.getmListservHeaders();
		
		// Runs on every move to the right, before any LISTSERV access below.
		aListservList.resetKeepListAndContributionType();
		
		try
		{
			// The header refresh needs list information. It first removes the additional merge
			// fields, then updates the name column and header from the list, which may raise the
			// exceptions caught below.
			if(anActiveForm.getmListservListInfo() != null)
			{
				aListservHeaders.removeAdditionalMergeFields();
	
				//always update name column attributes and header according to list
				anActiveForm.refreshNameHeaderAccordingToList();
			}
		}
		catch(ListservConnection.NoListservDefinedException aNLDE)
		{
			// A missing LISTSERV definition carries its own ActionException, which is rethrown as
			// is.
			throw aNLDE.getActionException();
		}
		catch(ZXListNotFoundAtLISTSERVException anLNTAE)
		{
			// A selected list that no longer exists is reported as a user-input error rather than
			// a server error.
			throw new ActionUserInputException("recipients.err",
											   new ActionError("targetGroups/listservList/source.err.selectedListDeletedAtLISTSERV"));
		}
		catch(ListservConnection.ListservIOException anLIOE)
		{
			// I/O failures and bad-command failures are logged, with the full stack trace, against
			// the session's activity backlog before an error is shown. Password failures and a
			// missing list are not logged.
			LUIMain.sLogger.logAndNotify(ExceptionAwareAction.getLoggingAwareObject(aSession),
										"Error trying to get list header from LISTSERV: " + Util.getStackTrace(anLIOE),
										(ActivityBacklog) aSession.getAttribute(SessionActivityBacklog.SESSION_KEY));
			throw new ActionException("recipients.err",
									  new ActionError("app.err.unableToTalkToLISTSERV"));
		}
		catch(ListservConnection.BadListservCommandException aBLCE)
		{
			LUIMain.sLogger.logAndNotify(ExceptionAwareAction.getLoggingAwareObject(aSession),
									    "Error trying to get list header from LISTSERV: " + Util.getStackTrace(aBLCE),
										(ActivityBacklog) aSession.getAttribute(SessionActivityBacklog.SESSION_KEY));
			throw new ActionException("recipients.err",
										new ActionError("targetGroups/listservList/source.err.errorGettingHeaderFromLISTSERV"));
		}
		catch(ListservConnection.MissingListservPasswordException aMLPE)
		{
			throw new ActionUserInputException("recipients.err",
					  new ActionError("targetGroups/listservList/source.err.noLISTSERVPassword"));
		}
		catch(ListservConnection.BadListservPasswordException aBLPE)
		{
			throw new ActionUserInputException("recipients.err",
					  new ActionError("targetGroups/listservList/source.err.incorrectLISTSERVPassword"));
		}
		catch (HostedListBase.ListNotFoundException | ZXObjectStoreException e)
		{
			// A failed hosted-list lookup becomes an internal server error that keeps the original
			// exception as its cause.
			throw new InternalServerException("Unable to access hosted list", e);
		}
		
		return super.leaveToRight(aCurrentPage,
				aForm,
				aMapping,
				aSession, 
				aButtonName);
	}
}
