/*
 * Drives the source-details step of the LISTSERV list target-group wizard: it decides when the
 * step can be reached and when it is finished, checks the field markers before moving forward, and
 * turns submitted request data into parameter settings on the form. In distribute (mail-merge)
 * mode the work centres on the placeholder opening and closing tags and the conditions string,
 * which populateForm parses into attributes. In the other modes it builds a topics selection list
 * from the chosen topics. RecipientsDetailsPage and SummaryPage read this page's state through the
 * shared SOURCE_DETAILS_PAGE instance.
 */
package com.mitevik.lui.targetGroups.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.targetGroups.action.SourceDetailsPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupListservListForm;
import com.mitevik.lui.targetGroups.form.TopicsParameterSettingsForm;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameterMultipleSelect;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameterSettings;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SourceDetailsPage extends SourceDetailsPageBase
{
	/**
	 * The page is enabled only once list information is present. It is then always enabled in
	 * distribute mode, and otherwise only when the list defines at least one topic. Example: a
	 * standard list whose topics array is empty gives false, so the step is not offered.
	 */
	@Override
	public boolean checkIfPageIsEnabled(
			HttpSession aSession,
			WizardForm aForm,
			WizardPage aCurrentPage)
	throws
			InternalServerException
	{
		TargetGroupListservListForm aListservListForm =
			(TargetGroupListservListForm) aForm;
		
		ListservListInfo aListservListInfo =
			aListservListForm.getmListservListInfo();
		
		if(aListservListInfo == null)
		{
			return false;//no list selected
		}
		//else...

		if(aListservListForm.getmListservList().getmListContributionType() == 
			ListContributionType.DISTRIBUTE)
		{
			//we're using mail-merge
			return true;
		}
		
		return (aListservListInfo.getmTopics() != null &&
					aListservListInfo.getmTopics().length > 0);
	}

	/**
	 * A page that is not the current one counts as complete only if two things hold: the settings
	 * suit the contribution type, and checkIfPageIsEnabled also holds.
	 */
	@Override
	public boolean checkIfPageIsComplete(
			HttpSession aSession,
			WizardForm aForm,
			WizardPage aCurrentPage)
	throws
			InternalServerException
	{
		// Returns true whenever this page is the current one, before any setting is looked at.
		if(aCurrentPage == this)
		{
			return true;
		}
		//else...
		TargetGroupListservListForm anActiveForm =
			(TargetGroupListservListForm) aForm;
		ListservListSettings aListservList = anActiveForm.getmListservList();
		
		boolean isCorrectTopicsTypeAndMailMergeFieldMarkersSet = false;
		
		// With a standard contribution, only the SPECIFIED_TOPICS choice asks for more, namely at
		// least one selected topic. That choice with a null or empty selection makes the page
		// incomplete, and every other topics type passes.
		if(aListservList.getmListContributionType() ==
			ListContributionType.STANDARD)
		{
			isCorrectTopicsTypeAndMailMergeFieldMarkersSet =
				!(aListservList.getmListservListTopicsType() ==
								ListservListTopicsType.SPECIFIED_TOPICS &&
					(aListservList.getmSelectedTopics() == null ||
					aListservList.getmSelectedTopics().length <= 0));
		}
		else
		{
			// Any other contribution type reads the field markers from the target group's
			// parameter settings. The casts assume a TargetGroupListservList whose settings are a
			// ParameterList; anything else throws ClassCastException.
			ParameterList aParameterList = (ParameterList)
				((TargetGroupListservList) anActiveForm.getmTargetGroup()).getmParameterSettings();
			
			String anOpeningFieldMarker =
				aParameterList.getmPlaceholderOpeningTag();
			
			String aClosingFieldMarker =
				aParameterList.getmPlaceholderClosingTag();
			
			//field markers are only required when conditions are given
			isCorrectTopicsTypeAndMailMergeFieldMarkersSet =
				anActiveForm.getmListservList().getmListservListConditions().length() == 0 ||
				(anOpeningFieldMarker.length() > 0 && aClosingFieldMarker.length() > 0);
		}
		
		//are the page contents complete?
		//the Source page is complete and...
		return isCorrectTopicsTypeAndMailMergeFieldMarkersSet &&
				checkIfPageIsEnabled(aSession, aForm, aCurrentPage);
	}

	/**
	 * When moving right in distribute mode, both field markers must be non-empty, and any error
	 * sends the user back to the sourceDetails forward. Other modes go straight to the base class
	 * navigation.
	 */
	@Override
	public WizardNavigationTarget leaveToRight(WizardPage aCurrentPage,
			WizardForm aForm,
			ActionMapping aMapping,
			HttpSession aSession, 
			String aButtonName)
	throws
			ActionException,
			ActionUserInputException,
			InternalServerException,
			InvalidUsageException
	{
		
		TargetGroupListservListForm anActiveForm =
			(TargetGroupListservListForm) aForm;
		
		if(anActiveForm.getmListservList().getmListContributionType() ==
			ListContributionType.DISTRIBUTE)
		{
			//we're doing a mail-merge
			ParameterList aParameterList = (ParameterList)
				((TargetGroupListservList) anActiveForm.getmTargetGroup()).getmParameterSettings();
			
			String anOpeningFieldMarker =
				aParameterList.getmPlaceholderOpeningTag();
			
			String aClosingFieldMarker =
				aParameterList.getmPlaceholderClosingTag();
		
			// Errors are collected rather than thrown at the first check, so a missing opening
			// marker and a missing closing marker are reported together. Each one adds a general
			// message plus a message tied to its own input field.
			ActionErrors aMissingFieldErrors = new ActionErrors();
			
			if(anOpeningFieldMarker.length() == 0)
			{
				aMissingFieldErrors.add("errors",
										new ActionError("targetGroups/listservList/sourceDetails.err.missingOpeningTag"));
				aMissingFieldErrors.add("mParameterList.mPlaceholderOpeningTag",
										new ActionError("targetGroups/listservList/sourceDetails.err.fieldMarker"));
			}
			
			if(aClosingFieldMarker.length() == 0)
			{
				aMissingFieldErrors.add("errors",
										new ActionError("targetGroups/listservList/sourceDetails.err.missingClosingTag"));
				aMissingFieldErrors.add("mParameterList.mPlaceholderClosingTag",
										new ActionError("targetGroups/listservList/sourceDetails.err.fieldMarker"));
			}
			
			if(!aMissingFieldErrors.empty())
			{
				throw new ActionUserInputException("targetGroups/listservList/sourceDetails.err",
						aMissingFieldErrors,
						aMapping.findForward("sourceDetails"));
			}
		}//if
		
		// Reached only when both markers are present or the list is not in distribute mode.
		return super.leaveToRight(aCurrentPage,
				aForm,
				aMapping,
				aSession, 
				aButtonName);
	}
	/**
	 * Unticked check-boxes send no request parameter, so an absent parameter means the user
	 * cleared them. Selected topics become null, and list options fall back to
	 * DEFAULT_LIST_OPTIONS, instead of keeping stale values.
	 */
	@Override
	public void resetForm(HttpServletRequest aRequest, WizardForm aForm, ActionMapping aMapping)
	throws
		ActionUserInputException
	{
		//set the variables corresponding to check-boxes
		if(aRequest.getParameter("mListservList.mSelectedTopics") == null)
		{
			((TargetGroupListservListForm) aForm).getmListservList().setmSelectedTopics(null);
		}
		
		if(aRequest.getParameter("mListservList.mListservListOptions") == null)
		{
			((TargetGroupListservListForm) aForm).getmListservList().setmListservListOptions(ListservListSettings.DEFAULT_LIST_OPTIONS);
		}
	}
	
	/**
	 * Does nothing unless the form reports a change. In distribute mode it parses the conditions
	 * string for placeholders between the field markers and rebuilds the attributes, throwing
	 * ActionUserInputException with the collected errors if that fails. In the other modes it
	 * wraps the selected topics in a new multiple-select topics parameter.
	 */
	@Override
	public void populateForm(HttpServletRequest aRequest, WizardForm aForm, 
            ActionMapping aMapping)
	throws
		ActionUserInputException
	{
		//set up the TopicsParameterSettings variables
		TargetGroupListservListForm anActiveForm =
			(TargetGroupListservListForm) aForm;
		
		if(!anActiveForm.isChanged())
		{
			return;
		}
		//else...
		
		if(anActiveForm.getmListservList().getmListContributionType() ==
			ListContributionType.DISTRIBUTE)
		{
			//mail-merge: first parse out the placeholder parameters specified by
			// the user and add the associated attributes to the list...
			
			ExpressionParameterList aParameterList =
				(ExpressionParameterList) ((TargetGroupListservList) anActiveForm.getmTargetGroup()).getmParameterSettings();

			String anOpeningFieldMarker = aParameterList.getmPlaceholderOpeningTag();
			
			String aClosingFieldMarker = aParameterList.getmPlaceholderClosingTag();
		
			String aPlaceholder = anActiveForm.getmListservList().getmListservListConditions();
			
			ActionErrors aParseErrors = null;
			
			// Parsing needs both markers; if either is empty the conditions are left unparsed
			// here, and leaveToRight reports the missing marker.
			if(anOpeningFieldMarker.length() > 0 &&
				aClosingFieldMarker.length() > 0)
			{
				//only parse if has opening and closing field marker
				ActionErrors aNewParseErrors = null;
				try
				{
					// The five boolean flags are positional and their meaning lies in
					// createAttributesFromPlaceholderString, so change them only with that method
					// in view.
					aNewParseErrors =
						aParameterList.createAttributesFromPlaceholderString(aPlaceholder,
																		false,
																		false,
																		true,
																		false,
																		false
																		);
				}
				catch(ParameterList.IllegalDuplicateParameterException anIDPE)
				{
					// A duplicate parameter name stops parsing and leaves aNewParseErrors null.
					// The name is HTML-encoded before it goes into the message, and the error is
					// also attached to the conditions field.
					if(aParseErrors == null)
					{
						aParseErrors = new ActionErrors();
					}
					//else again...
                    aParseErrors.add("errors",
                                     new ActionError("targetGroups/listservList/source.err.illegalDuplicateAttributeContext",
                                        Util.encodeHTMLString(anIDPE.mParameterName)));
                    aParseErrors.add("mListservList.mListservListConditions",
                                     new ActionError("targetGroups/listservList/sourceDetails.err.fieldMarker"));
                    
				}//catch
				
				// Only entries stored under the "errors" property are copied into the collected
				// errors before throwing.
				if(aNewParseErrors != null && !aNewParseErrors.empty())
				{
					for(Iterator anErrorsIter = aNewParseErrors.get("errors"); anErrorsIter.hasNext(); )
					{
						if(aParseErrors == null)
						{
							aParseErrors = new ActionErrors();
						}
						//else again....
						aParseErrors.add("errors",
										(ActionError) anErrorsIter.next());
					}//for
					
					throw new ActionUserInputException("targetGroups/listservList/sourceDetails.err",
														aParseErrors,
														aMapping.findForward("sourceDetails"));
				}//if
				
				// Reached after a duplicate-parameter failure, which leaves no parse result for
				// the check above to throw.
				if(aParseErrors != null)
				{
					throw new ActionUserInputException("targetGroups/listservList/sourceDetails.err",
														aParseErrors,
														aMapping.findForward("sourceDetails"));
				}
				
				//never reuse attribute selections or old header line/name column selections
				anActiveForm.getmParameterListForm().initSelectedAttribute();
				
				// The parameter input is cleared because the attributes it referred to were just
				// rebuilt.
				anActiveForm.getmParameterSettings().resetParameterInput();
				
				if(anActiveForm.getmHeaders().getmHeaderUsageType() == HeaderUsageType.IGNORE)
				{
					//we're not using a header line or a name column so clear all selections
					anActiveForm.resetHeaders();
				}
				
				SelectionList aSelectionList = anActiveForm.getmParameterListForm().getmSelectionList();
				// The selection list may be null, so its edit buffer is reset only when one
				// exists.
				if(aSelectionList != null)
                {
                    aSelectionList.getValues().resetEditBuffer();
				}
			}//if
		}//if
		else
		{
			// not mail-merge: set up TopicsParameterMultipleSelect from the selected topics...
			
			String[] aSelectedTopics = anActiveForm.getmListservList().getmSelectedTopics();
			
			// Needs both a non-null topic selection and a topics parameter in use. The cast
			// assumes the parameter settings are TopicsParameterSettings, which SourcePage
			// installs for non-distribute lists.
			if(aSelectedTopics != null && 
				((TopicsParameterSettings) anActiveForm.getmParameterSettings()).ismTopicsParameterUsed())
			{//only prepare if we need to...
				//set up TopicsParameterSettings variables
				SelectionList aSelectionList = new SelectionList();
				SelectionList.Entries aSelectionListEntries = aSelectionList.getValues();
				// Each selected topic becomes one entry whose value and label are the same topic
				// string. Example: topics A and B give the entries A/A and B/B.
				for(int anIndex = 0; anIndex < aSelectedTopics.length; anIndex++)
				{
					SelectionListEntry anEntry = new SelectionListEntry(aSelectedTopics[anIndex],
																		aSelectedTopics[anIndex]);
					aSelectionListEntries.add(anEntry);
				}//for
				
				// Checked only when Java assertions are enabled. The size must be strictly below
				// the maximum, so a list of exactly the maximum size already fails it.
				assert aSelectionListEntries.size() < aSelectionList.getMaxSelectionListSize() :
								"Too many topics for selection list!";
				
				// The new parameter replaces the topics parameter on the settings. The settings
				// form's parameter type is then set from it so the two match.
				TopicsParameterMultipleSelect aTopicsParameter = new TopicsParameterMultipleSelect(aSelectionList);
				
				//never reuse previous selections
				aTopicsParameter.getmSelectionList().getValues().resetEditBuffer();
	            
	            ((TopicsParameterSettings) anActiveForm.getmParameterSettings()).setTopicsParameter(aTopicsParameter);
	            
				((TopicsParameterSettingsForm) anActiveForm.getmParameterSettingsForm()).setmParameterType(aTopicsParameter.getType());
			}//if
		}//else
	}

}
