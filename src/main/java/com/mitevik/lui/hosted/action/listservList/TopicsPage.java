package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListTopic;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.ListservListType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TopicsPage extends WizardPage implements ListservListWizardAction.TypeDependentWizardPage
{

	// Local-Forward name
	public static final String LOCAL_FORWARD_NAME = "topics";

	// Action-Parms
	public static final String OPEN_CHANGE_CONFIRMATION_POPUP = "openChangeConfirmationPopup";
	public static final String ACCEPT_CHANGES = "acceptChanges";
	public static final String REVERT_CHANGES = "revertChanges";
	public static final String REVIEW_CHANGES = "reviewChanges";
	public static final String ADD = "add";
	public static final String SELECT = "select";
	public static final String DELETE = "delete";
	public static final String UP = "up";
	public static final String DOWN = "down";
	public static final String RESET = "reset";
	public static final String SEQ = "seqNo";

	/**
		Constructor.
	 */
	public TopicsPage()
	{
		super(LOCAL_FORWARD_NAME);
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.action.WizardPage#leaveToRight(com.mitevik.lui.action.WizardPage, com.mitevik.lui.form.WizardForm, org.apache.struts.action.ActionMapping, javax.servlet.http.HttpSession, java.lang.String)
	 */
	public WizardNavigationTarget leaveToRight(
		WizardPage pCurrentPage,
		WizardForm pForm,
		ActionMapping pMapping,
		HttpSession ps,
		String pAction)
		throws ActionException, ActionUserInputException,
			InternalServerException
	{

		// When the navigation target is this page itself, as REVIEW_CHANGES sets it, validation
		// and rename detection are skipped and the user stays on the page.
		if (pForm.getmNavigationTarget() != this)
		{

			// Validate the entered stuff that is about to be stored in the model.
			HostedListservListForm lForm = (HostedListservListForm) pForm;

			ListservListTopics lListTopics =
				lForm.getmListservListHeader().getmListTopics();

			ActionErrors lErrors = new ActionErrors();

			if (lListTopics != null)
			{
				lListTopics.validate(lErrors);
			}

			if (!lErrors.empty())
			{
				throw new ActionUserInputException(
					"hosted/listservList.err",
					lErrors,
					pMapping.findForward(LOCAL_FORWARD_NAME));
			}

			// Find topic names that have changed names (i.e. determine old and new topic names)
			ListservListTopics lListOfTopicsAsToms =
				lForm.getmListTopicsForReset();

			// Rename detection needs the snapshot taken on ACCEPT_CHANGES as well as the current
			// list. If either is null, nothing is compared and no confirmation is asked.
			if (lListOfTopicsAsToms != null && lListTopics != null)
			{
				// -- both the reset copy and the current topics exist

				PetrifiableVector lOldTopicNames = null;
				PetrifiableVector lNewTopicNames = null;

				boolean lNamesChanged = false;

				for (int i = 0; i < lListTopics.size(); i++)
				{
					ListservListTopic lCurrentTopic =
						lListTopics.elementAt(i);

					int lBitPosition = lCurrentTopic.getmBitPosition();

					// Topics at bit position -1 are skipped here and in REVERT_CHANGES. They are
					// looked up in the reset copy through getNewBitPosition on their bit position,
					// not through the loop index i.
					if (lBitPosition > -1)
					{
						// Look up the same topic in the reset copy via its bit position.

						String lOldName =
							lListOfTopicsAsToms
								.elementAt(
									lListOfTopicsAsToms.getNewBitPosition(
										lBitPosition))
										.
								getmName();
						String lNewName = lCurrentTopic.getmName();

						// The reset copy's entry must have a non-null name here.
						if (!lOldName.equals(lNewName))
						{
							lNamesChanged = true;
						}

						if (lOldTopicNames == null)
						{
							lOldTopicNames = new PetrifiableVector(String.class);
						}

						if (lNewTopicNames == null)
						{
							lNewTopicNames = new PetrifiableVector(String.class);
						}

						// Both vectors get an entry for every topic with a bit position, renamed
						// or not, so they stay index-aligned with each other and with the
						// bit-positioned topics in current list order.
						lOldTopicNames.addElement(lOldName);
						lNewTopicNames.addElement(lNewName);
					}
				}

				// We have collected the old and new names of the existing topics
				if (lNamesChanged)
				{
					// -- names have changed with respect to the current model instance


					lForm.setmOldTopicNames(lOldTopicNames);
					// If editing is not restricted, the name lists are only stored and navigation
					// continues without a popup.
					lForm.setmNewTopicNames(lNewTopicNames);

					// Need to have a confirmation first when editing is restricted
					if (lForm.isEditRestricted())
					{
						// Navigation is delayed until the change has been confirmed.
						lForm.setmDelayedNavigation(true);

						/*
						 Leave this page by redirecting back to it with the confirmation popup opened.
						 */
						throw new WizardAction.LeavePageException(new ActionForward(pMapping.findForward(LOCAL_FORWARD_NAME).getPath() + "?" + OPEN_CHANGE_CONFIRMATION_POPUP + "=true", true));
					}
				}
			}
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.action.WizardPage#processRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.mitevik.lui.form.WizardForm, org.apache.struts.action.ActionMapping)
	 */
	public ActionForward processRequest(
		HttpServletRequest pRequest,
		HttpServletResponse pResponse,
		WizardForm pForm,
		ActionMapping pMapping)
		throws ActionUserInputException, InvalidUsageException
	{

		HostedListservListForm lForm = (HostedListservListForm) pForm;
		ListservListHeaderWrapper lHeader = lForm.getmListservListHeader();

		// Fetch current list of topics
		ListservListTopics lListTopics = lHeader.getmListTopics();

		int lTopicIndex = 0;

		// Parameters are tested in this order and only the first one present is handled. A request
		// carrying both acceptChanges and add only accepts.
		if (pRequest.getParameter(ACCEPT_CHANGES) != null)
		{

			// Accepting. Cache current values so that later topic name changes
			// are detected against this state.

			if (lListTopics != null)
			{
				// The snapshot is a separate clone, so later edits to the live topic list do not
				// move the baseline for rename detection.
				lForm.setmListTopicsForReset((ListservListTopics) lListTopics.clone());
			}
			else{
				lForm.setmListTopicsForReset(null);
			}

			// Accepting returns no forward, unlike the other buffer commands.
			return null;
		}
		else if (pRequest.getParameter(REVERT_CHANGES) != null)
		{

			// Reverting changes by resetting all bean names to the stored
			// old topic names.

			ListservListTopic lTopic;

			// Names are restored in the same order and with the same bit-position filter that
			// leaveToRight used to build the old-name vector, so lTopicIndex pairs each topic with
			// its own old name. This needs the stored old names to be present; without topics
			// nothing is reverted.
			for (int i = 0; lListTopics != null && i < lListTopics.size(); i++)
			{

				lTopic = lListTopics.elementAt(i);

				if (lTopic.getmBitPosition() > -1)
				{
					lTopic.setmName(lForm.getmOldTopicNames().elementAt(lTopicIndex++));
				}
			}

			// We also have to reset lListTopics edit
			if (lListTopics != null)
			{
				lListTopics.resetEditBuffer();
			}

		}
		else if (pRequest.getParameter(REVIEW_CHANGES) != null)
		{

			// Stay on this page so the user can review the topic name changes.

			pForm.setmNavigationTarget(this);

		}
		else if (pRequest.getParameter(RESET) != null)
		{

			// Resetting the edit buffer means to reload the bean at the current index.
			if (lListTopics != null)
			{
				lListTopics.resetEditBuffer();
			}

		}
		else
		{

			// Apply current edit buffer when any change is going to be applied
			// to the current bean list (except RESET or one of the mutually
			// exclusive change buffer state management commands).
			if (lListTopics != null && lListTopics.getmListEditIndex() > -1)
			{
				// The pending edit is written back before SELECT, ADD, DELETE, UP or DOWN change
				// the edit index or the list. Otherwise the typed values would be dropped. The
				// four buffer commands above deliberately bypass this.
				lListTopics.applyEditBuffer();
			}


			// All changing actions now will apply the current edit buffer to
			// the current bean instance addressed by the current edit index (if > -1)

			// Determine which action is to be performed
			if (pRequest.getParameter(SELECT) != null)
			{

				// Retrieve bean reference of element with list index "lListIndex".
				int lListIndex = Integer.parseInt(pRequest.getParameter(SEQ));

				// A missing or non-numeric seqNo makes parseInt throw NumberFormatException before
				// this check.
				if (lListTopics == null || lListIndex < 0 || lListTopics.size() <= lListIndex)
				{
					throw new InvalidUsageException();
				}

				// Change current edit index
				lListTopics.setmListEditIndex(lListIndex);

				// Reload buffer with the current bean list entry
				lListTopics.resetEditBuffer();

			}
			else if (pRequest.getParameter(ADD) != null)
			{
				// At most 23 topics are allowed
				if (lListTopics != null && lListTopics.size() == 23)
				{
					throw new InvalidUsageException();
				}

				if (lListTopics == null)
				{
					// List does not exist. Create and assign to header again.
					lListTopics = new ListservListTopics();
					// The new list must be put on the header, otherwise the added topic would not
					// be part of the model.
					lHeader.setmListTopics(lListTopics);
				}

				lListTopics.addElementForEdit();
			}
			else if (pRequest.getParameter(DELETE) != null)
			{
				if (lListTopics != null)
				{
					lListTopics.deleteCurrentEntry();
					// An empty topic list is stored as null on the header, the same state as "no
					// topics". ADD creates a fresh list again.
					if (lListTopics.isEmpty())
					{
						lHeader.setmListTopics(null);
					}
				}
			}
			else if (pRequest.getParameter(UP) != null)
			{
				if (lListTopics != null)
				{
					lListTopics.moveCurrentEntry(false);
				}
			}
			else if (pRequest.getParameter(DOWN) != null)
			{
				if (lListTopics != null)
				{
					lListTopics.moveCurrentEntry(true);
				}
			}
			else
			{
				// No known action parameter: the edit buffer has been applied, but no forward is
				// returned.
				return null;
			}
		}

		// Every handled action except ACCEPT_CHANGES redisplays the topics page.
		return pMapping.findForward(LOCAL_FORWARD_NAME);
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.action.WizardPage#checkIfPageIsEnabled(javax.servlet.http.HttpSession, com.mitevik.lui.form.WizardForm, com.mitevik.lui.action.WizardPage)
	 */
	public boolean checkIfPageIsEnabled(
		HttpSession pSession,
		WizardForm pForm,
		WizardPage pLastCheckedPage)
		throws InternalServerException
	{

		// This page is enabled only when the page before it is complete: posting restrictions if
		// that page is enabled, otherwise list options.
		if (ListservListWizardAction.POSTING_RESTRICTIONS_PAGE.isPageEnabled(pSession, pForm, pLastCheckedPage))
		{
			return ListservListWizardAction.POSTING_RESTRICTIONS_PAGE.isPageComplete(pSession, pForm, pLastCheckedPage);
		}
		else
		{
			return ListservListWizardAction.LIST_OPTIONS_PAGE.isPageComplete(pSession, pForm, pLastCheckedPage);
		}
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.action.WizardPage#checkIfPageIsComplete(javax.servlet.http.HttpSession, com.mitevik.lui.form.WizardForm, com.mitevik.lui.action.WizardPage)
	 */
	public boolean checkIfPageIsComplete(
		HttpSession pSession,
		WizardForm pForm,
		WizardPage pLastCheckedPage)
		throws InternalServerException
	{

		// For topics, enabled means complete.
		return checkIfPageIsEnabled(pSession, pForm, pLastCheckedPage);
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.action.listservList.ListservListWizardAction.TypeDependentWizardPage#isPageEnabled(com.mitevik.lui.hosted.form.HostedListservListForm,
	 *  com.mitevik.lui.hosted.model.it019.ListservListType)
	 */
	public boolean isPageEnabled(
		HostedListservListForm pForm,
		ListservListType pListType)
	{

		// Same chain as checkIfPageIsEnabled, with a further fallback to the list type page when
		// list options is disabled.
		if (ListservListWizardAction.POSTING_RESTRICTIONS_PAGE.isPageEnabled(pForm, pListType))
		{
			return ListservListWizardAction.POSTING_RESTRICTIONS_PAGE.isPageComplete(pForm, pListType);
		}
		else
		{
			if (ListservListWizardAction.LIST_OPTIONS_PAGE.isPageEnabled(pForm, pListType))
			{
				return ListservListWizardAction.LIST_OPTIONS_PAGE.isPageComplete(pForm, pListType);
			}
			else
			{
				return ListservListWizardAction.LIST_TYPE_PAGE.isPageComplete(pForm, pListType);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.hosted.action.listservList.ListservListWizardAction.TypeDependentWizardPage#isPageComplete(com.mitevik.lui.hosted.form.HostedListservListForm, com.mitevik.lui.hosted.model.it019.ListservListType)
	 */
	public boolean isPageComplete(
		HostedListservListForm pForm,
		ListservListType pListType)
	{

		// For topics, enabled means complete.
		return isPageEnabled(pForm, pListType);
	}

}
