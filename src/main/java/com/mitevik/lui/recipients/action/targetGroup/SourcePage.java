/*
 * Runs the source step of a recipients wizard, in which the user picks a target group from a tree
 * of folders and groups. The chosen group is fetched from the target group cache and placed in a
 * details form that matches its kind. nodeSelected re-clones the group when the selection changes
 * or the cached copy is newer, and sets a flag that processRequest reads after base handling to
 * call prepareTargetGroup. cloneTargetGroupFromStore clears cached recipient previews, verifies
 * references and prepares parameters, marking the form incompatible on failure. For parameterless
 * DB lists whose source is not just-in-time, leaveToRight starts a progress-reported recipients
 * build whose success redirect brings the request back to processRequest's duplicate-elimination
 * branch.
 */
package com.mitevik.lui.recipients.action.targetGroup;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.TreeViewWizardPage;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.ListRecipientsProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.RecipientsTypeSwitchPage;
import com.mitevik.lui.recipients.form.TargetGroupCSVRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDBListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDatasetMembersRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedObjectRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupListservListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupListservSelectRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderNodeContent;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservSelect;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourcePage extends TreeViewWizardPage implements RecipientsTypeSwitchPage
{
	/**
	 * Serves as this page's name for the base class, as the mapping forward name, and as the
	 * currentPage value in the redirect built by leaveToRight.
	 */
	public static final String		LOCAL_FORWARD_NAME	= "source";

	/**
	 * Session attribute key under which nodeSelected stores a ready-made HTML error message when
	 * the selected group is incompatible.
	 */
	public static final String		TARGET_GROUP_SELECTION_ERROR = "targetGroupSelectionError";
	/**
	 * Request parameter whose presence makes processRequest re-clone the current group from the
	 * cache, keeping parameter values when the settings are unchanged.
	 */
	public static final String		GET_NEW_VERSION_OF_TARGET_GROUP = "getNewVersionOfTargetGroup";

	public SourcePage()
	{
		super(LOCAL_FORWARD_NAME, "targetGroupSelectionTree");
	}

	/**
	 * Handles three cases: a folder node records the folder and clears the group; a group node
	 * loads the group into a matching details form; any other node clears both.
	 */
	@Override
	public void nodeSelected(ActionForm fForm, TreeViewState.SelectedNode fNode, User fUser, boolean fReloadStructure)
			throws InvalidUsageException, InternalServerException
	{
		TargetGroupRecipientsForm f = (TargetGroupRecipientsForm) fForm;

		TreeViewNodeContent c = fNode.getmNodeContent();
		if (c instanceof TargetGroupFolderNodeContent)
		{
			f.setSelectedTargetGroupFolderSeqNo(fNode.getmNodeSeqNo());
			// With the group seq no cleared, checkIfPageIsComplete reports this step as not
			// complete.
			f.setmTargetGroupSeqNo(null);
		}
		else if (c instanceof TargetGroupNodeContent)
		{
			String targetGroupSeqNo = ((TargetGroupNodeContent) c).getTargetGroupSeqNo();
			HttpSession session = f.getSession();
			try
			{
				// The session's User attribute is cast to CacheScope and used as the cache scope
				// for the lookup.
				TargetGroupContainer targetGroup = LUIMain.getTargetGroupCache().getEntry(
						(CacheScope) session.getAttribute(User.SESSION_KEY),
						targetGroupSeqNo);
				TargetGroup tgroup = targetGroup.getmTargetGroup();
				TargetGroupDetailsForm details = f.getmTargetGroupDetails();
				// Set when the details form is replaced or the group is re-cloned; saved at the
				// end as the flag that makes processRequest call prepareTargetGroup.
				boolean updatePageFlow = false;
				if (tgroup instanceof TargetGroupDBList)
				{
					if (!(details instanceof TargetGroupDBListRecipientsDetailsForm))
					{
						details = new TargetGroupDBListRecipientsDetailsForm();
						f.setmTargetGroupDetails(details);
						updatePageFlow = true;
					}

					// Re-clones only when another group is selected or the cache holds a newer
					// version. For example, a form timestamp of 100 and a cache timestamp of 120
					// trigger a re-clone, while the same group at 100 keeps the form's copy and
					// its edits.
					if (!(targetGroup.getSeqNo().equals(f.getmTargetGroupSeqNo())) ||
							targetGroup.getmModificationTimestamp() > f.getmTargetGroupTimestamp())
					{
						// Passing false means any parameter values the user entered are reset
						// rather than copied back.
						cloneTargetGroupFromStore(f, targetGroup, false, session);
						
						//force fields to be re-obtained
						TargetGroupDBListRecipientsDetailsForm dform = (TargetGroupDBListRecipientsDetailsForm) details;
						// The group is read back from the details form, because
						// cloneTargetGroupFromStore installs it there.
						TargetGroup ntgroup = dform.getmTargetGroup();
						dform.setmRecipients((ListRecipientsPLOContainer) dform.getmRecipients().clone());
						// The sample recipients come from the preview recipients in the newly
						// installed group's headers, so the preview matches the current version.
						dform.getmRecipients().setmSampleRecipients(((ListHeaders) ntgroup.getmHeaders()).getmPreviewRecipients());
						
						updatePageFlow = true;
					}
				}
				else if (tgroup instanceof TargetGroupListservSelect)
				{
					if (!(details instanceof TargetGroupListservSelectRecipientsDetailsForm))
					{
						details = new TargetGroupListservSelectRecipientsDetailsForm();
						f.setmTargetGroupDetails(details);
						updatePageFlow = true;
					}

					if (!(targetGroup.getSeqNo().equals(f.getmTargetGroupSeqNo())) ||
							targetGroup.getmModificationTimestamp() > f.getmTargetGroupTimestamp())
					{
						cloneTargetGroupFromStore(f, targetGroup, false, session);
						updatePageFlow = true;
					}
				}
				else if (tgroup instanceof TargetGroupListservList)
				{
					if (!(details instanceof TargetGroupListservListRecipientsDetailsForm))
					{
						details = new TargetGroupListservListRecipientsDetailsForm();
						f.setmTargetGroupDetails(details);
						updatePageFlow = true;
					}

					if (!(targetGroup.getSeqNo().equals(f.getmTargetGroupSeqNo())) ||
							targetGroup.getmModificationTimestamp() > f.getmTargetGroupTimestamp())
					{
						cloneTargetGroupFromStore(f, targetGroup, false, session);
						updatePageFlow = true;
					}
				}
				else if (tgroup instanceof TargetGroupCSV)
				{
					// This branch never sets updatePageFlow, so selecting a CSV group does not
					// lead processRequest to call prepareTargetGroup.
					if (!(details instanceof TargetGroupCSVRecipientsDetailsForm))
					{
						details = new TargetGroupCSVRecipientsDetailsForm();
						f.setmTargetGroupDetails(details);
					}

					if (!(targetGroup.getSeqNo().equals(f.getmTargetGroupSeqNo())) ||
							targetGroup.getmModificationTimestamp() > f.getmTargetGroupTimestamp())
					{
						cloneTargetGroupFromStore(f, targetGroup, false, session);
						
						// Only a just-in-time CSV file gets its recipients container replaced by a
						// clone.
						if (((TargetGroupCSVRecipientsDetailsForm) details).getmCSVFile().isJustInTime())
						{
							//force headers to be re-obtained
							TargetGroupCSVRecipientsDetailsForm dform = (TargetGroupCSVRecipientsDetailsForm) details;
							dform.setmRecipients((ListRecipientsPLOContainer) dform.getmRecipients().clone());
						}
					}
				}
				else if (tgroup instanceof TargetGroupHostedRecipientList)
				{
					if (!(details instanceof TargetGroupHostedRecipientListRecipientsDetailsForm))
					{
						details = new TargetGroupHostedRecipientListRecipientsDetailsForm(session);
						f.setmTargetGroupDetails(details);
						updatePageFlow = true;
					}

					if (!(targetGroup.getSeqNo().equals(f.getmTargetGroupSeqNo())) ||
							targetGroup.getmModificationTimestamp() > f.getmTargetGroupTimestamp())
					{
						cloneTargetGroupFromStore(f, targetGroup, false, session);
						updatePageFlow = true;
					}
				}
				else if (tgroup instanceof TargetGroupDatasetMembers)
				{
					if (!(details instanceof TargetGroupDatasetMembersRecipientsDetailsForm))
					{
						details = new TargetGroupDatasetMembersRecipientsDetailsForm(session);
						f.setmTargetGroupDetails(details);
						updatePageFlow = true;
					}

					if (!(targetGroup.getSeqNo().equals(f.getmTargetGroupSeqNo())) ||
							targetGroup.getmModificationTimestamp() > f.getmTargetGroupTimestamp())
					{
						cloneTargetGroupFromStore(f, targetGroup, false, session);
						updatePageFlow = true;
					}
				}

				// Not reached when cloning throws; in that case cloneTargetGroupFromStore has
				// already set the seq no to null.
				f.setmTargetGroupSeqNo(targetGroupSeqNo);
				f.setMustPrepareTargetGroupWithParameters(updatePageFlow);
				// For a just-in-time source, the cached count and sample are cleared on every
				// selection, even when the group was not re-cloned.
				if (details instanceof ListRecipientsProvider && f.getSource() != null && f.getSource().isJustInTime())
				{
					((ListRecipientsProvider) details).getmRecipients().setmJustInTimeRecipientsCount(null);
					((ListRecipientsProvider) details).getmRecipients().setmSampleRecipients(null);
				}
			}
			catch (ListOrGroupFieldsNowIncompatibleException e)
			{
				// The message is the localized header, then the localized text for the error's
				// key, then closing markup; the page can show it from the session.
				LUIResources bundle = LUIMain.getBundle(session);
				String errMsg = bundle.getString("recipients.err.header") +
						bundle.getString(e.mActionError.getKey()) + "</ul></span>";
				f.getSession().setAttribute(TARGET_GROUP_SELECTION_ERROR, errMsg);
				// Leaves the details form with no group, so nothing stale from the incompatible
				// group is used later.
				f.getmTargetGroupDetails().setmTargetGroup(null);
			}
		}
		else
		{
			f.setSelectedTargetGroupFolderSeqNo(null);
			f.setmTargetGroupSeqNo(null);
		}
	}

	/**
	 * Returns the form's tree state, passing null to the form's getter.
	 */
	@Override
	public TreeViewState getTreeViewState(WizardForm fForm)
	{
		TargetGroupRecipientsForm f = (TargetGroupRecipientsForm) fForm;
		return f.getTreeViewState(null);
	}

	@Override
	public boolean checkIfPageIsEnabled(HttpSession fSession, WizardForm fForm, WizardPage fThisPage)
			throws InternalServerException
	{
		// This step is always enabled.
		return true;
	}

	/**
	 * Checks run in a fixed order: a recipients-type switch, then duplicate elimination, then a
	 * request for a new group version, and otherwise the base wizard handling.
	 */
	@Override
	public ActionForward processRequest(HttpServletRequest fRequest, HttpServletResponse fResponse,
			WizardForm fForm, ActionMapping fMapping)
			throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
	{
		// A non-null forward means the type switch has handled the request, so nothing else is
		// done.
		ActionForward forward = performSwitchIfNeeded(fRequest, fForm, fMapping);
		if (forward != null)
		{
			return forward;
		}

		TargetGroupRecipientsForm f = (TargetGroupRecipientsForm) fForm;

		HttpSession session = fRequest.getSession();
		// This parameter is present on the success redirect that leaveToRight builds once the
		// recipients build finishes.
		if (fRequest.getParameter(TargetGroupRecipientsWizardAction.ELIMINATE_DUPLICATES) != null)
		{
			//'Eliminate Duplicates' was clicked
			return TargetGroupRecipientsWizardAction.eliminateDuplicates(fMapping, fRequest, f);
		}
		else if (fRequest.getParameter(GET_NEW_VERSION_OF_TARGET_GROUP) != null)
		{
			try
			{
				CacheScope cacheScope = (CacheScope) session.getAttribute(User.SESSION_KEY);
				MailJob mailJob = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
				// Passing true keeps the user's parameter values when the stored parameter
				// settings equal the current ones.
				TargetGroup tg = cloneTargetGroupFromStore(f, LUIMain.getTargetGroupCache().getEntry(
						cacheScope, f.getmTargetGroupSeqNo()), true, session);
				// The clone and the log line run only when a group was actually installed in the
				// details form.
				if (tg != null)
				{
					LUIMain.sLogger.log(cacheScope, "Mail Job " + mailJob.getmID() +
							": CLONED Target Group via link in recipients wizard: '" +
							tg.getmGeneralInfo().getmName() + "' (" + f.getmTargetGroupSeqNo() + ")");
				}
				prepareTargetGroup(f);
				return fMapping.findForward(LOCAL_FORWARD_NAME);
			}
			catch (ListOrGroupFieldsNowIncompatibleException e)
			{
				// By this point the clone has already cleared the seq no and flagged the group as
				// incompatible; the error is passed to the user as an input error.
				throw new ActionUserInputException("recipients.err", e.mActionError);
			}
		}

		ActionForward forward1 = super.processRequest(fRequest, fResponse, fForm, fMapping);
		// Reads the flag saved by nodeSelected; prepareTargetGroup then records which page needs a
		// leave-to-right call.
		if (f.isMustPrepareTargetGroupWithParameters())
		{
			prepareTargetGroup(f);
		}
		return forward1;
	}

	/**
	 * Installs the cached group in the details form and returns the group the form then holds.
	 * Throws ListOrGroupFieldsNowIncompatibleException when its references no longer match.
	 */
	private TargetGroup cloneTargetGroupFromStore(TargetGroupRecipientsForm fForm, TargetGroupContainer fEntry,
			boolean fLeaveSelectedParameterValue, HttpSession fSession)
			throws InternalServerException, ListOrGroupFieldsNowIncompatibleException, InvalidUsageException
	{
		TargetGroup base = fEntry.getmTargetGroup();
		TargetGroup ntgroup;

		TargetGroupDetailsForm details = fForm.getmTargetGroupDetails();
		// Hosted object forms hold the count and sample themselves; other list providers hold them
		// on their recipients container.
		if (details instanceof TargetGroupHostedObjectRecipientsDetailsForm)
		{
			((TargetGroupHostedObjectRecipientsDetailsForm) details).setmJustInTimeRecipientsCount(null);
			((TargetGroupHostedObjectRecipientsDetailsForm) details).setmSampleRecipients(null);
		}
		else if (details instanceof ListRecipientsProvider)
		{
			((ListRecipientsProvider) details).getmRecipients().setmJustInTimeRecipientsCount(null);
			((ListRecipientsProvider) details).getmRecipients().setmSampleRecipients(null);
		}
		// The previous group is kept so its parameter settings can be compared with the new ones.
		TargetGroup x = details.getmTargetGroup();
		details.setmTargetGroup(base);

		// The group is read back from the form rather than using base, so all later steps act on
		// what the form actually holds.
		ntgroup = details.getmTargetGroup();

		try
		{
			// Cleared before verification, so a successful re-clone removes an earlier
			// incompatibility flag.
			fForm.setTargetGroupIsIncompatible(false);
			ntgroup.verifyExternalReferences(fSession, false);
			if (ntgroup instanceof TargetGroupWithParameters)
			{
				TargetGroupWithParameters n = (TargetGroupWithParameters) ntgroup;
				TargetGroupWithParameters o = (TargetGroupWithParameters) x;
				// True only when the caller asked to keep values, a previous group existed and the
				// settings are equal. For example, a new-version request with unchanged settings
				// copies values back, while nodeSelected always passes false, so values are reset.
				boolean copyValues = fLeaveSelectedParameterValue
						&& x != null
						&& n.getmParameterSettings().equals(
								o.getmParameterSettings());
				if (copyValues)
				{
					//set back parameter values (if compatible)
					n.setmParameterSettings((TargetGroupParameterSettings) o.getmParameterSettings().clone());
				}
				// Filter parameter values are prepared after any copy-back and before the reset.
				TargetGroupWithParameters.prepareSubscribersFilterParameterValues(fForm, fSession, n);
				if (!copyValues)
				{
					n.getmParameterSettings().resetParameterInput();
				}
			}
			// Recorded only on success; nodeSelected compares it with the cache's timestamp to
			// detect newer versions.
			fForm.setmTargetGroupTimestamp(fEntry.getmModificationTimestamp());
		}
		catch (ListOrGroupFieldsNowIncompatibleException e)
		{
			//null out selected group (summary page won't allow next)
			fForm.setmTargetGroupSeqNo(null);
			// The flag makes checkIfPageIsComplete return false for other pages, and the exception
			// is rethrown so callers can report it.
			fForm.setTargetGroupIsIncompatible(true);

			throw e;
		}
		return ntgroup;
	}

	/**
	 * Acts only on DB lists whose source is not just-in-time: a group with no parameters needs the
	 * leave-to-right call from this page, and a group with parameters needs it from the details
	 * page.
	 */
	private void prepareTargetGroup(TargetGroupRecipientsForm fForm)
	{
		TargetGroupDetailsForm details = fForm.getmTargetGroupDetails();
		TargetGroup targetGroup = details.getmTargetGroup();
		if (targetGroup instanceof TargetGroupDBList)
		{
			TargetGroupDBList dbList = (TargetGroupDBList) targetGroup;
			if (!dbList.getSource().isJustInTime())
			{
				TargetGroupParameterSettings settings = dbList.getmParameterSettings();
				if (settings.getParameterCount() == 0)
				{
					fForm.setLeaveToRightCallNeededByPage(TargetGroupRecipientsWizardAction.SOURCE_PAGE, true);
				}
				else
				{
					fForm.setLeaveToRightCallNeededByPage(TargetGroupRecipientsWizardAction.SOURCE_DETAILS_PAGE, true);
				}
			}
		}
	}

	/**
	 * For a parameterless DB list whose source is not just-in-time, starts building the final
	 * recipients under a progress reporter instead of navigating directly.
	 */
	@Override
	public WizardNavigationTarget leaveToRight(WizardPage fWizardPage, WizardForm fForm, ActionMapping fMapping,
			HttpSession fSession, String fBasePath) throws ActionException, ActionUserInputException,
			InternalServerException, InvalidUsageException
	{
		//perform duplicate elimination
		TargetGroupDetailsForm details = ((TargetGroupRecipientsForm) fForm).getmTargetGroupDetails();
		if (details instanceof TargetGroupDBListRecipientsDetailsForm)
		{
			TargetGroupDBList dbList = (TargetGroupDBList) details.getmTargetGroup();
			TargetGroupParameterSettings settings = dbList.getmParameterSettings();
			if (settings.getParameterCount() == 0)
			{
				if (!dbList.getSource().isJustInTime())
				{
					CacheScope cacheScope = (CacheScope) fSession.getAttribute(User.SESSION_KEY);
					// On failure, the progress reporter returns to this page's forward.
					ProgressReporter progRep = ((TargetGroupDBListRecipientsDetailsForm) details).createFinalRecipients(cacheScope);
					progRep.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, fMapping.findForward(LOCAL_FORWARD_NAME));
					// The reporter is stored in the session under its own key.
					fSession.setAttribute(ProgressReporter.SESSION_KEY, progRep);
					// Redirect back into this wizard so processRequest runs eliminateDuplicates.
					// For example, base path "/w" and target page name "summary" give
					// "/w?eliminateDuplicates=true&progressRunning=true&currentPage=source&linkTarget=summary".
					String successForward = fBasePath +
							"?" + TargetGroupRecipientsWizardAction.ELIMINATE_DUPLICATES + "=true&" +
							TargetGroupRecipientsWizardAction.PROGRESS_RUNNING + "=true&currentPage=" + LOCAL_FORWARD_NAME +
							"&linkTarget=" + fWizardPage.getmName();
					// The boolean argument makes the success forward a redirect rather than a
					// server-side forward.
					progRep.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, new ActionForward(successForward, true));
					return new WizardNavigationTarget(progRep, this);
				}
			}
		}
		// All other groups, and DB lists with parameters or a just-in-time source, use the base
		// navigation.
		return super.leaveToRight(fWizardPage, fForm, fMapping, fSession, fBasePath);
	}

	/**
	 * This page itself is always complete. For other pages, completion needs an enabled page, a
	 * compatible group and a non-empty group seq no.
	 */
	@Override
	public boolean checkIfPageIsComplete(HttpSession fSession, WizardForm fForm, WizardPage fWizardPage) throws InternalServerException
	{
		if (fWizardPage == this)
		{
			return true;
		}
		else if (!checkIfPageIsEnabled(fSession, fForm, fWizardPage))
		{
			return false;
		}
		TargetGroupRecipientsForm f = (TargetGroupRecipientsForm) fForm;
		if (f.isTargetGroupIncompatible())
		{
			return false;
		}
		
		TargetGroupDetailsForm form = f.getmTargetGroupDetails();
		TargetGroup tgroup = form.getmTargetGroup();

		TargetGroupParameterSettings parmSet = null;
		boolean isCompleted = f.getmTargetGroupSeqNo() != null && !f.getmTargetGroupSeqNo().isEmpty();
		if (tgroup instanceof TargetGroupWithParameters)
		{
			TargetGroupWithParameters wParm = (TargetGroupWithParameters) tgroup;
			parmSet = wParm.getmParameterSettings();
		}
		// When the group has parameter settings with zero or fewer parameters, the details form
		// must also be one of the five listed kinds. For example, a parameterless DB list with seq
		// no "42" is complete, but a CSV details form is not.
		if (parmSet != null && parmSet.getParameterCount() <= 0)
		{
			isCompleted = isCompleted && 
					(
					form instanceof TargetGroupListservSelectRecipientsDetailsForm ||
					form instanceof TargetGroupDatasetMembersRecipientsDetailsForm ||
					form instanceof TargetGroupHostedRecipientListRecipientsDetailsForm ||
					form instanceof TargetGroupListservListRecipientsDetailsForm ||
					form instanceof TargetGroupDBListRecipientsDetailsForm
					);
		}
		return isCompleted;
	}
}
