/*
 * Checks and prepares the SQL source step of a wizard that builds a target group from a
 * parameterised SQL statement. Both methods cast the form to reach the same target group, its SQL
 * source and its expression parameter list. populateForm re-derives parameter attributes from the
 * placeholders in the statement when the form has changed, and leaveToRight enforces the required
 * inputs before moving on. Any input problem becomes ActionErrors wrapped in an
 * ActionUserInputException that forwards back to the "source" mapping.
 */
package com.mitevik.lui.targetGroups.action.listservSelect;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.model.it019.ListservSelectHeaders;
import com.mitevik.lui.recipients.model.it019.SQLSourceListservSelect;
import com.mitevik.lui.targetGroups.action.SourcePageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterListForm;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservSelect;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SourcePage extends SourcePageBase
{
	/**
	 * Does nothing unless the form reports a change. The guard below re-parses only when tags,
	 * statement and quoting are all filled in, so incomplete input is left for leaveToRight to
	 * report rather than failing here.
	 */
	@Override
	public void populateForm(
		HttpServletRequest pHttpRequest,
		WizardForm pForm,
		ActionMapping pActionMapping
	)
	throws ActionUserInputException
	{
		///////////////////////////////////////////////////////
		
		ActionErrors												tErrors, tAttributeErrors;
		
		///////////////////////////////////////////////////////
   	 
  	 	TargetGroupWithParameterListForm					tForm;
 		TargetGroupListservSelect								tTargetGroup;
 		SQLSourceListservSelect									tSource;
 		ExpressionParameterList									tParameterList;

 		///////////////////////////////////////////////////////
		
		tErrors = null;
		
 		tForm = (TargetGroupWithParameterListForm)pForm;
 		tTargetGroup = (TargetGroupListservSelect)tForm.getmTargetGroup();
 		tParameterList = (ExpressionParameterList)tTargetGroup.getmParameterSettings();
		
		///////////////////////////////////////////////////////
		
		if (tForm.isChanged())
		{
			tSource = tTargetGroup.getmSQLSource();
			
			// With LDAP in use, empty quote and escaped-quote strings still allow parsing; without
			// LDAP both must be non-empty or the whole re-parse is skipped.
			if (
				(tParameterList.getmPlaceholderOpeningTag().length() > 0) &&	
				(tParameterList.getmPlaceholderClosingTag().length() > 0) &&
				(tSource.getmSQLStatement().length() > 0) &&
				(tSource.ismLDAPUsed() ||
				 ((tParameterList.getmQuote_String().length() > 0) && (tParameterList.getmEscapedQuote().length() > 0)))
			)
			{
				tAttributeErrors = null;
			
				try
				{
					// Passes the source's LDAP flag and its LDAP-state-changed flag through, so
					// the parse can react to LDAP being switched since the last pass.
					tAttributeErrors = tParameterList.createAttributesFromPlaceholderString(
						tSource.getmSQLStatement(),
						false,
						true,
						false,
						tSource.ismLDAPUsed(),
                        tSource.ismLDAPStateChanged()
					);
				}
				catch (ParameterList.IllegalDuplicateParameterException tIDPException)
				{
					// tErrors is created lazily, so staying null means no duplicate parameter was
					// found.
					if (tErrors == null)
					{
						tErrors = new ActionErrors();
					}
	
					tErrors.add(
						"errors",
						new ActionError(
							"targetGroups/listservSelect/source.err.illegalDuplicateAttributeContext",
							Util.encodeHTMLString(tIDPException.mParameterName)
						)
					);
	
					// A second entry under the statement's property marks the field itself,
					// alongside the message under "errors".
					tErrors.add(
						"mSQLStatement",
						new ActionError("targetGroups/listservSelect/source.err.fieldMarker")
					);
				}
				
				if ((tAttributeErrors != null) && (!tAttributeErrors.empty()))
				{
					Iterator tErrorIterator;
	
					// Only entries stored under the "errors" key are copied into tErrors; entries
					// under other keys stay in tAttributeErrors.
					tErrorIterator = tAttributeErrors.get("errors");
					while (tErrorIterator.hasNext())
					{
						if (tErrors == null)
						{
							tErrors = new ActionErrors();
						}

						tErrors.add("errors", (ActionError)tErrorIterator.next());
					}
				}

				// Throws if either collection holds anything, so a non-empty tAttributeErrors
				// aborts even when nothing was copied.
				if ((tErrors != null) || ((tAttributeErrors != null) && (!tAttributeErrors.empty())))
				{
					throw new ActionUserInputException(
						"targetGroups/listservSelect/source.err",
						tErrors,
						pActionMapping.findForward("source")
					);
				}
																
				// Runs only after a clean parse, resetting the selected attribute and the
				// parameter input against the newly built attributes.
				tForm.getmParameterListForm().initSelectedAttribute();
				tTargetGroup.getmParameterSettings().resetParameterInput();
			}
			// Cleared whenever the form changed, even when the guard skipped parsing, so a given
			// LDAP toggle is reported to the parser at most once.
			tSource.setmLDAPStateChanged(false);
		}
	}

	/**
	 * Collects every missing or conflicting input before throwing, so the user sees all problems
	 * at once instead of one per submit.
	 */
	@Override
	public WizardNavigationTarget leaveToRight(
		WizardPage pPage,
		WizardForm pForm,
		ActionMapping pActionMapping,
		HttpSession pSession,
		String pForwardName
	)
	throws ActionUserInputException
	{
		///////////////////////////////////////////////////////////////
		
		TargetGroupWithParameterListForm					tForm;
		TargetGroupListservSelect								tTargetGroup;
		ExpressionParameterList									tParameterList;
		ActionErrors												tErrors;
		String														tPlaceholderOpeningTag;
		String														tPlaceholderClosingTag;
		SQLSourceListservSelect									tSource;
		String														tSQLStatement;
		String														tQuote;
		String														tEscapedQuote;
		
		////////////////////////////////////////////////////////////////
		// Set Input Variables
		////////////////////////////////////////////////////////////////
		
		
 		tForm = (TargetGroupWithParameterListForm)pForm; 		
 		tTargetGroup = (TargetGroupListservSelect)tForm.getmTargetGroup();
 		tParameterList = (ExpressionParameterList)tTargetGroup.getmParameterSettings();
		tErrors = null;
		tPlaceholderOpeningTag = tParameterList.getmPlaceholderOpeningTag();
		tPlaceholderClosingTag = tParameterList.getmPlaceholderClosingTag();

		tSource = tTargetGroup.getmSQLSource();
		tSQLStatement = tSource.getmSQLStatement();
		tQuote = tParameterList.getmQuote_String(); 
		tEscapedQuote = tParameterList.getmEscapedQuote();
		
		//////////////////////////////////////////
		// Check for input errors
	    //////////////////////////////////////////
		
		if (tPlaceholderOpeningTag.length() == 0)
		{
			if (tErrors == null)
			{
				tErrors = new ActionErrors();
			}

			// Each missing value adds a message under "errors" plus a field marker under that
			// field's property path.
			tErrors.add(
				"errors",
				new ActionError("targetGroups/listservSelect/source.err.emptyPlaceholderOpeningTag")
			);
			
			tErrors.add(
				"mParameterList.mPlaceholderOpeningTag",
				new ActionError("targetGroups/listservSelect/source.err.fieldMarker")
			);
		}
		
		if (tPlaceholderClosingTag.length() == 0)
		{
			if (tErrors == null)
			{
				tErrors = new ActionErrors();
			}
	
			tErrors.add(
				"errors",
				new ActionError("targetGroups/listservSelect/source.err.emptyPlaceholderClosingTag")
			);
			
			tErrors.add(
				"mParameterList.mPlaceholderClosingTag",
				new ActionError("targetGroups/listservSelect/source.err.fieldMarker")
			);
		}
		
		if (tSQLStatement.length() == 0)
		{
			if (tErrors == null)
			{
				tErrors = new ActionErrors();
			}

			tErrors.add(
				"errors",
				new ActionError("targetGroups/listservSelect/source.err.emptySQLStatement")
			);
			
			tErrors.add(
				"mSQLSource.mSQLStatement",
				new ActionError("targetGroups/listservSelect/source.err.fieldMarker")
			);
		}

		// Quote checks need the statement and both tags, since they depend on a placeholder
		// actually appearing.
		if (
			(tSQLStatement.length() > 0) &&
			(tPlaceholderOpeningTag.length() > 0) &&
			(tPlaceholderClosingTag.length() > 0)
		)
		{
			int tIndex;

			// The closing tag is searched for only after the opening tag. For example, with "$$"
			// as both tags, "a $$b" finds the opening at index 2, but the search from index 4
			// finds no closing tag, so the quote settings are not required.
			tIndex = tSQLStatement.indexOf(tPlaceholderOpeningTag);
			// quote settings only matter when the statement contains a placeholder
			if (!tSource.ismLDAPUsed() && (tIndex > -1) && (tSQLStatement.indexOf(tPlaceholderClosingTag, tIndex + tPlaceholderOpeningTag.length()) > -1))
				{
					if (tQuote.length() == 0)
					{
						if (tErrors == null)
						{
							tErrors = new ActionErrors();
						}
		
						tErrors.add(
							"errors",
							new ActionError("targetGroups/listservSelect/source.err.emptyQuote")
						);

						tErrors.add(
							"mSQLSource.mQuote",
							new ActionError("targetGroups/listservSelect/source.err.fieldMarker")
						);
					}

					if (tEscapedQuote.length() == 0)
					{ 
						if (tErrors == null)
						{
							tErrors = new ActionErrors();
						}
		
						tErrors.add(
							"errors",
							new ActionError("targetGroups/listservSelect/source.err.emptyEscapedQuote")
						);

						tErrors.add(
							"mSQLSource.mEscapedQuote",
							new ActionError("targetGroups/listservSelect/source.err.fieldMarker")
						);
					}
					else
					if (tEscapedQuote.equals(tQuote))
					{
						if (tErrors == null)
						{
							tErrors = new ActionErrors();
						}

						tErrors.add(
							"errors",
							new ActionError("targetGroups/listservSelect/source.err.escapedQuoteEqualsOriginalQuote")
						);

						tErrors.add(
							"mSQLSource.mEscapedQuote",
							new ActionError("targetGroups/listservSelect/source.err.fieldMarker")
						);
					}
				}
		}
		
		//////////////////////////////////////////
		//check for errors
		//////////////////////////////////////////
		if (tErrors != null && !tErrors.empty())
		{
			throw new ActionUserInputException(
				"targetGroups/listservSelect/source.err",
				tErrors,
				pActionMapping.findForward("source")
			);
		}

		// Tells the parameter list form whether LDAP is in use before the quote values are
		// overwritten below.
		tForm.getmParameterListForm().setmLDAPUsed(tSource.ismLDAPUsed());
		if (tSource.ismLDAPUsed())
		{
			// With LDAP in use, any entered quoting is replaced by a double quote escaped with a
			// backslash, which is why the quote checks skip LDAP.
			tParameterList.setmQuote('"');
			tParameterList.setmEscapedQuote("\\\"");
		}
		
		((ListservSelectHeaders)tTargetGroup.getmHeaders()).setmEMailHeader("");
		((ListservSelectHeaders)tTargetGroup.getmHeaders()).setmNameHeader("");
		
		// Returns null rather than a navigation target once validation has passed.
		return null;
	}
}
