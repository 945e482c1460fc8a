package com.mitevik.lui.targetGroups.action.listservList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.targetGroups.action.RecipientsDetailsPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupListservListForm;

import javax.servlet.http.HttpSession;

/**
 * Wizard step that is enabled only once a LISTSERV list is selected. For mail-merge contribution
 * it also needs the earlier pages to be complete. For standard contribution the list must support
 * mail merge.
 */
public class RecipientsDetailsPage extends RecipientsDetailsPageBase
{
	/**
	 * Determines if the given page is enabled
	 * @see com.mitevik.lui.action.WizardPage#checkIfPageIsEnabled(javax.servlet.http.HttpSession, com.mitevik.lui.form.WizardForm, com.mitevik.lui.action.WizardPage)
	 */
	@Override
	public boolean checkIfPageIsEnabled(HttpSession aSession,
											WizardForm aForm,
											WizardPage aCurrentPage)
			throws
			InternalServerException
	{
		// The cast assumes the wizard always passes a TargetGroupListservListForm. Any other form
		// type throws ClassCastException.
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
			//we're using mail-merge...
			return isSourceDetailsPageAndParameterDefinitionComplete(aSession,
																	aListservListForm,
																	aCurrentPage);
		}
		//else...
		
		if(!aListservListInfo.ismMailMerge())
		{
			return false;//LISTSERV list is not configured for mail merge...
		}
		//else...
		
		if(aListservListInfo.getmTopics() == null ||
			aListservListInfo.getmTopics().length == 0)
		{
			// The list supports mail merge but defines no topics, so there is nothing to select
			// and no earlier page has to be complete.
			return true;
		}
		//else...
		
		//Topics specified in list: check if they've been selected...
		return isSourceDetailsPageAndParameterDefinitionComplete(aSession,
																aListservListForm,
																aCurrentPage);
	}

	/**
	 * Source Details must always be complete. Input Preview is also required, but only when
	 * specific topics were chosen and at least one parameter is defined.
	 */
	private boolean isSourceDetailsPageAndParameterDefinitionComplete(HttpSession aSession,
																		TargetGroupListservListForm listservListForm,
																		WizardPage aCurrentPage)
		throws
		InternalServerException
	{
		//has the Source Details page been completed?
			boolean isPageComplete = TargetGroupListservListWizardAction.SOURCE_DETAILS_PAGE.
				isPageComplete(aSession,
								listservListForm,
								aCurrentPage);
		
		if(!isPageComplete)
		{
			return false;
		}
		//else...
		
		if(listservListForm.getmListservList().getmListservListTopicsType() !=
			ListservListTopicsType.SPECIFIED_TOPICS)
		{
			//no specific topics selected: nothing more to check
			return true;
		}
		//else...
			
		if(listservListForm.getmParameterSettings().getParameterCount() == 0)
		{
			//no parameters specified: we don't require the XMLBuilder step:
			return true;
		}
		//else...
		
		//has the parameter definition been completed?
		isPageComplete = TargetGroupListservListWizardAction.INPUT_PREVIEW_PAGE.
							isPageComplete(aSession,
											listservListForm,
											aCurrentPage);
		
		return isPageComplete;
	}
	/**
	 * Determines if the given page is complete
	 * @see com.mitevik.lui.action.WizardPage#checkIfPageIsComplete(javax.servlet.http.HttpSession, com.mitevik.lui.form.WizardForm, com.mitevik.lui.action.WizardPage)
	 */
	@Override
	public boolean checkIfPageIsComplete(HttpSession aSession,
											WizardForm aForm,
											WizardPage aCurrentPage)
			throws
			InternalServerException
	{
		// This page counts as complete whenever it is enabled; none of its own fields are checked
		// separately.
		return checkIfPageIsEnabled(aSession,
									aForm,
									aCurrentPage);
	}

}
