/*
 * Drives the wizard step where the user supplies parameter values for a parameterised target
 * group. All methods work on the same parameter settings held in the form's target group.
 * resetForm clears checkbox and multi-select values before a submit. enterFromLeft and
 * processRequest fill the action, link and social-media selection lists that depend on the chosen
 * source job. leaveToRight validates or applies the values and, for a database list that is not
 * just-in-time, starts building the recipients behind a progress reporter. The enabled and
 * complete checks require the source page to be complete first, except when enabled is decided by
 * a source-job requirement.
 */
package com.mitevik.lui.recipients.action.targetGroup;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.actions2.SubscribersFilterParameterValuesViewData;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.recipients.action.SourceDetailsPageBase;
import com.mitevik.lui.recipients.form.TargetGroupDBListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDatasetMembersRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedObjectRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.report.model.MediaRefCollection;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamActionSelect;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamLinkSelect;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamSocialMediaSelect;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSourceJobInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.SQLSourceDBListParameterList;
import com.mitevik.lui.targetGroups.model.it019.SourceJobRequirementsType;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterConditionChangeInfo;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;
import com.mitevik.lui.targetGroups.model.it019.UIElement;
import com.mitevik.lui.targetGroups.model.it019.UIElementCheckbox;
import com.mitevik.lui.targetGroups.model.it019.UIElementMultipleSelectionList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourceDetailsPage
	extends SourceDetailsPageBase
{
	/**
	 * Request parameter whose presence in processRequest means the user picked another source job,
	 * so the link and social-media lists must be rebuilt.
	 */
	public static final String SOURCE_JOB_ID = "sourceJobID";

	@Override
    public void resetForm(HttpServletRequest request,
                          WizardForm form,
                          ActionMapping mapping)
		throws ActionUserInputException
	{
        // Skipped when the request carries eliminateDuplicates or progressRunning, as the success
        // URL built in leaveToRight does. Those requests come back from the progress step rather
        // than from a form submit, so absent fields do not mean the user cleared them.
        if (request.getParameter("eliminateDuplicates") == null &&
            request.getParameter("progressRunning") == null)
        {
        	// Counts every UI element, whatever its type, so the index matches the indexed
        	// property name. For example, the third element is looked up as
        	// "mTargetGroupDetails.mTargetGroup.mParameterSettings.mUIElement[2].mBooleanValue".
        	int	i = 0;
            for (Iterator	it = ((TargetGroupWithParameters) (       // cast is always possible, this page is omitted if target group has no parameters
            			((TargetGroupRecipientsForm) form).getmTargetGroupDetails().getmTargetGroup())).getmParameterSettings().getUIElements()
                ; it != null && it.hasNext()
                ; i++)
            {
                UIElement	ui = (UIElement) it.next();

                // A browser does not send an unchecked checkbox, so a missing parameter is the
                // only sign that it was unticked.
                if (ui instanceof UIElementCheckbox &&
                	request.getParameter("mTargetGroupDetails.mTargetGroup.mParameterSettings.mUIElement[" + i + "].mBooleanValue") == null)
                {
                	((UIElementCheckbox) ui).setmBooleanValue(false);
                }

                // Likewise, a multiple selection with nothing chosen is not submitted, so its
                // selection is cleared when the parameter is absent.
                if (ui instanceof UIElementMultipleSelectionList &&
                	request.getParameter("mTargetGroupDetails.mTargetGroup.mParameterSettings.mUIElement[" + i + "].mSelectedEntryIndexes") == null)
                {
                	((UIElementMultipleSelectionList) ui).setmSelectedEntryIndexes(null);
                }
            }
        }
    }

	@Override
	public WizardNavigationTarget leaveToRight(WizardPage page,
										       WizardForm form,
										       ActionMapping mapping,
										       HttpSession session,
										       String forwardPath)
		throws ActionUserInputException,
			   InternalServerException,
			   ActionException,
			   InvalidUsageException
	{
		// These casts assume the page is only reached for a target group with parameters.
		final TargetGroupRecipientsForm		tgrf = (TargetGroupRecipientsForm) form;
		final TargetGroupDetailsForm		tgdf = tgrf.getmTargetGroupDetails();
		final TargetGroupParameterSettings	tgps = ((TargetGroupWithParameters) tgdf.getmTargetGroup()).getmParameterSettings();
		// Subscriber-filter settings are checked and applied only when changed; every other kind
		// of settings is validated on each leave.
		if (tgps instanceof SubscribersFilterParameterSettings)
		{
			SubscribersFilterParameterSettings	tgsfps = (SubscribersFilterParameterSettings) tgps;
			SubscribersFilterParameterValuesViewData	sfvd = tgsfps.getParameterValues();
			// Unchanged values were already applied on an earlier leave, so nothing is re-checked.
			if (sfvd.isChanged())
			{
				// The values are checked against the source's custom search condition and applied
				// only if valid. On failure an empty error list is thrown.
				if (!tgsfps.checkIfParameterValuesOkAndApply(
						 ((HostedObjectRecipientsSource) tgrf.getSource()).getCustomSearchCondition()))
				{
					throw new ActionUserInputException("", new ActionErrors());
				}
				// APPLY stores time zone settings built from the session; any other choice stores
				// null.
				if (sfvd.isTimeZoneMaintenanceRequired())
				{
					if (sfvd.getTimeZoneMaintenance() == SubscribersFilterParameterValuesViewData.TimeZoneMaintenance.APPLY)
					{
						((TargetGroupHostedObjectRecipientsDetailsForm) tgdf).setSubscribersFilterTimeZoneSettings(
							new ZTimeZoneSettings(session));
					}
					else
					{
						((TargetGroupHostedObjectRecipientsDetailsForm) tgdf).setSubscribersFilterTimeZoneSettings(
							null);
					}
				}
				// Changed filter values invalidate what the finish page prepared, so that page is
				// flagged to run its enter-from-left step again.
				tgrf.setEnterFromLeftCallNeededByPage(TargetGroupRecipientsWizardAction.FINISH_PAGE,
													  true);
				// Cleared last, so a failed check above leaves the flag set and the values are
				// checked again on the next attempt.
				sfvd.resetChangedFlag();
			}
		}
		else
		{
			// Parameter validation comes first; the source job event period checks below add their
			// errors to the same list.
			ActionErrors	errors = tgps.validateParameterInput(null);
			if (tgps instanceof HostedRecipientConditionTreeParameterList)
			{
				if (tgdf instanceof TargetGroupHostedRecipientListRecipientsDetailsForm)
				{
					errors = ((TargetGroupHostedRecipientListRecipientsDetailsForm) tgdf).
						 getmSourceJobEventPeriod().validate(errors);
				}
				else
				if (tgdf instanceof TargetGroupDatasetMembersRecipientsDetailsForm)
				{
					errors = ((TargetGroupDatasetMembersRecipientsDetailsForm) tgdf).
							 getmSourceJobEventPeriod().validate(errors);
				}
			}
			// A null or empty error list lets navigation continue.
			if (errors != null && !errors.empty())
			{
				throw new ActionUserInputException("recipients.err",
												   errors);
			}
		}
			
		final TargetGroup	tg = tgdf.getmTargetGroup();

		// Only database lists need recipients built at this point.
		if (tg instanceof TargetGroupDBList)
		{
			assert tgdf instanceof TargetGroupDBListRecipientsDetailsForm;
			// A list that is not just-in-time gets its final recipients built now. The returned
			// target shows progress instead of moving on directly.
			if (!tg.getSource().isJustInTime())
			{
				final User	user = (User) session.getAttribute(User.SESSION_KEY);
				ProgressReporter	progressReporter = ((TargetGroupDBListRecipientsDetailsForm) tgdf).createFinalRecipients(user);
				// Returns to this page with eliminateDuplicates and progressRunning set.
				// processRequest then delegates to duplicate elimination, and resetForm leaves the
				// form values alone. With forwardPath "/w.do" and page name "p" the URL is
				// "/w.do?eliminateDuplicates=true&progressRunning=true&currentPage=sourceDetails&linkTarget=p".
				String		url = forwardPath +"?eliminateDuplicates=true&progressRunning=true&currentPage=sourceDetails&linkTarget=" +page.getmName();
				// The second ActionForward argument asks Struts to redirect to the URL rather than
				// forward to it.
				progressReporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY,
											  new ActionForward(url,
															    true));
				return new WizardNavigationTarget(progressReporter,
												  this);
			}
			else // dispose sample recipients
			{
				// For just-in-time lists the sample recipients and their count, computed from the
				// old parameter values, are discarded.
				ListRecipientsPLOContainer	rc = ((TargetGroupDBListRecipientsDetailsForm)tgdf).getmRecipients();
				rc.setmSampleRecipients(null);
				rc.setmJustInTimeRecipientsCount(null);
			}
		}

		// Null is returned when no progress step is started.
		return null;
	}

	@Override
	public boolean checkIfPageIsEnabled(HttpSession session,
									    WizardForm form,
									    WizardPage page)
  		throws InternalServerException
	{
		// The base class must allow the page before any target-group specific test.
		if (super.checkIfPageIsEnabled(session,
							       	   form,
							           page))
		{
			final TargetGroup	tg = ((TargetGroupRecipientsForm) form).getmTargetGroupDetails().getmTargetGroup();
			if (tg instanceof TargetGroupWithParameters)
			{
				final TargetGroupParameterSettings	tgps = ((TargetGroupWithParameters) tg).getmParameterSettings();

				// A condition tree that needs a source job always shows the page, so the job can
				// be chosen. This path does not check source page completeness.
				if (tgps instanceof HostedRecipientConditionTreeParameterList &&
					((HostedRecipientConditionTreeParameterList) tgps).getmSourceJobRequirements() !=
						SourceJobRequirementsType.NO_JOB
				)
				{
					return true;
				}

				// A parameter needs the page unless it is subscriber-filter change info that the
				// recipients wizard may not change. One such parameter is enough, so the loop
				// stops at the first.
				boolean	bHasUINeededParameters = false;
				if (tgps.getParameterCount() > 0)
				{
					for (Iterator	it = tgps.getParameters()
								        ; it.hasNext()
								        ;)
							{
								UIElement	ui = (UIElement) it.next();
								if (!(ui instanceof SubscribersFilterConditionChangeInfo) ||
									((SubscribersFilterConditionChangeInfo) ui).isValueChangeableInRecipientsWizard())
								{
									bHasUINeededParameters = true;
									break;
								}
							}
				}
				// A subscriber filter with no editable parameters still needs the page when its
				// condition depends on time zones and its stored time zone settings differ from
				// the session's. The page is where APPLY or the alternative is chosen.
				if (!bHasUINeededParameters &&
					tgps instanceof SubscribersFilterParameterSettings)
				{
					SubscribersFilterConditionGroup	sfcg = ((HostedObjectRecipientsSource) tg.getSource()).getCustomSearchCondition();
					if (sfcg.isTimeZoneRelevant() && !sfcg.hasSameTimeZoneSettings(session))
					{
						bHasUINeededParameters = true;
					}
				}

				// Even with parameters to show, the page stays disabled until the source page is
				// complete.
				return bHasUINeededParameters &&
					TargetGroupRecipientsWizardAction.SOURCE_PAGE.isPageComplete(session,
																				 form,
																				 page);
			}
		}
		return false;
	}

	@Override
	protected boolean checkIfPageIsComplete(HttpSession session,
										    WizardForm form,
										    WizardPage page)
		throws InternalServerException
	{
		// Asked about itself, this page reports complete.
		if (page == this)
		{
			return true;
		}
		if (!TargetGroupRecipientsWizardAction.SOURCE_PAGE.isPageComplete(session,
													         		  	  form,
													         		  	  page))
		{
			return false;
		}
		final TargetGroup	tg = ((TargetGroupRecipientsForm) form).getmTargetGroupDetails().getmTargetGroup();
		// Without a target group the settings are null, so both parts of the final test are false
		// and the page is incomplete.
		final TargetGroupParameterSettings	tgps = tg != null?
					((TargetGroupWithParameters) tg).getmParameterSettings() :
					null;

		// Stays true unless a source job is required; then the job ID must be non-null and
		// non-empty.
		boolean	bSourceJobOk = true;
		if (tgps instanceof HostedRecipientConditionTreeParameterList &&
			((HostedRecipientConditionTreeParameterList) tgps).getmSourceJobRequirements() !=
				SourceJobRequirementsType.NO_JOB)
		{
			final String	sourceJobID =
				((HostedRecipientConditionTreeParameterList) tgps).getmSourceJobInfo().getmSourceJobID();
			bSourceJobOk = sourceJobID != null && !sourceJobID.isEmpty();
		}

		// Subscriber-filter settings count as complete once the source page is; their values are
		// checked when the page is left.
		return tgps instanceof SubscribersFilterParameterSettings ||
			   (tgps != null && tgps.areParameterValuesSupplied() && bSourceJobOk);
	}

	@Override
	public WizardNavigationTarget enterFromLeft(WizardPage page,
										   		WizardPage previousPage,
										   		WizardForm form,
										   		ActionMapping mapping,
										   		HttpSession session,
										   		String forwardPath,
										   		MultiCompletionReporter reporter)
		throws ActionUserInputException,
			   ActionException,
			   InternalServerException,
			   InvalidUsageException,
			   ZXObjectStoreException
	{
		final TargetGroup	tg = ((TargetGroupRecipientsForm) form).getmTargetGroupDetails().getmTargetGroup();
		// Only condition trees carry action selections that depend on the user's tracked actions.
		if (((TargetGroupWithParameters) tg).getmParameterSettings() instanceof HostedRecipientConditionTreeParameterList)
		{
			final HostedRecipientConditionTreeParameterList	tgps = (HostedRecipientConditionTreeParameterList)
																   ((TargetGroupWithParameters) tg).getmParameterSettings();
			
			if (tgps.getmSourceJobRequirements().mRequiresAction)
			{
				// Each entry pairs an action tag's name with its numeric ID as a string, in the
				// order the settings return the tags.
				SelectionList.Entries	entries = new SelectionList.Entries();
				try
				{
					ActionTrackingSettings		ats = ActionTrackingSettings.get((User) session.getAttribute(User.SESSION_KEY));
					for (Iterator it = ats.getActionTags(); it.hasNext();)
					{
						ActionTrackingTag	att = (ActionTrackingTag) it.next();
						entries.add(
							new SelectionListEntry(att.getmName(),
												   String.valueOf(att.getmID())));
					}
				}
				catch (ZXObjectStoreException e)
				{
					// A store failure while reading the action settings is reported as an internal
					// server error.
					throw new InternalServerException("Error trying to determine tracked actions",
													  e);
				}
				// Each action selector is reset before its list is replaced, so no earlier
				// selection survives.
				for (Iterator	it = tgps.getUIElements();
					 it != null && it.hasNext();)
				{
					Object	o = it.next();
					if (o instanceof HostedRecipCondParamActionSelect)
					{
						((HostedRecipCondParamActionSelect) o).resetValue();
						((HostedRecipCondParamActionSelect) o).setmActions(entries);
					}
				}
			}
		}

		// The base class still performs its own enter handling after the lists are filled.
		return super.enterFromLeft(page,
								   previousPage,
								   form,
								   mapping,
								   session,
								   forwardPath,
								   reporter);
	}

	@Override
	public ActionForward processRequest(HttpServletRequest request,
										HttpServletResponse response,
										WizardForm form,
										ActionMapping mapping)
		throws ActionException,
			   ActionUserInputException,
			   InvalidUsageException,
			   InternalServerException,
			   ZXObjectStoreException
	{
		// This branch returns without calling the base class's processRequest.
		if (request.getParameter("eliminateDuplicates") != null)
		{
			return TargetGroupRecipientsWizardAction.eliminateDuplicates(mapping,
																		 request,
																		 (TargetGroupRecipientsForm) form);
		}
		if (request.getParameter(SOURCE_JOB_ID) != null)
		{
			// user has changed source job, populate/reset selectable link and social media lists

			final HostedRecipientConditionTreeParameterList	tgps = (HostedRecipientConditionTreeParameterList)
				   ((TargetGroupWithParameters) ((TargetGroupRecipientsForm) form).getmTargetGroupDetails().getmTargetGroup()).getmParameterSettings();
			// The cast assumes a source job can only be chosen on a condition tree.
			final HostedRecipientConditionSourceJobInfo		siji = tgps.getmSourceJobInfo();
			// Link choices are built only when the condition needs clicks on tracked links.
			if (tgps.getmSourceJobRequirements().mRequiresClick)
			{
				SelectionList.Entries	entries = new SelectionList.Entries();
				String		sourceJobID = siji.getmSourceJobID();
				// An empty job ID skips the lookup, so the link selectors below get an empty list.
				if (!sourceJobID.isEmpty())
				{
					// A job missing from the cache is reported to the user as no longer existing.
					MailJob		job = LUIMain.getJobCache().getJob(sourceJobID);
					if (job == null)
					{
						throw new ActionUserInputException("recipients.err",
													 	   new ActionError("recipients.err.selectedJobNotExists"));
					}
					// The read lock is held while the job's state and tracked links are read; the
					// lock is released when the block ends.
					try (Sync.Lock lock = Sync.getReadLock(job))
					{
						// A deleted job is treated the same as a missing one.
						if (job.getmState() == StateType.DELETED)
						{
							throw new ActionUserInputException("recipients.err",
														 	   new ActionError("recipients.err.selectedJobNotExists"));
						}
						// Only links tracked in the content variant named by the source job info
						// are offered.
						Iterator	it = job.getContentVariants().getTrackedLinks(siji.getContentVariantRef()).iterator();
						try (Connection urlConn = LUIMain.getMainDBConnection();)
						{
							while (it.hasNext())
							{
								ZLinkInfo		li = (ZLinkInfo) it.next();
								// Each link is mapped to a URL reference using the job's recipient
								// headers. That reference becomes the entry's submitted value, and
								// its display text is the entry label.
								int		urlRef = URLTable.get().getURLRef(li,
																		  job.getRecipientsHeaders(),
																		  urlConn);
								// A negative reference means the link has no URL entry, which is
								// reported as a server error naming its URL and alias.
								if (urlRef < 0)
								{
									throw new InternalServerException("No url-ref found for link " +li.mUrl +" (" +li.mAlias +")");
								}

								entries.add(
									new SelectionListEntry(li.getDisplayRepresentation(),
														   String.valueOf(urlRef))
								);
							}
				        }
				        catch (SQLException e)
				        {
				        	// Database errors while resolving links become internal server errors;
				        	// the connection is closed by try-with-resources either way.
				        	throw new InternalServerException("Error trying to determine links for selected source job",
										   	   	   	   	   	  e);
				        }
					}
				}
				// Link selectors are reset and given the new list, even when it is empty.
				for (Iterator	it = tgps.getUIElements(); it != null && it.hasNext();)
				{
					Object	o = it.next();
					if (o instanceof HostedRecipCondParamLinkSelect)
					{
						((HostedRecipCondParamLinkSelect) o).resetValue();
						((HostedRecipCondParamLinkSelect) o).setmLinks(entries);
					}
				}
			}
			// Social-media choices follow the same job checks as links, with the media references
			// recorded for the job as the source.
			if (tgps.getmSourceJobRequirements().mRequiresSocialSharing)
			{
				SelectionList.Entries	entries = new SelectionList.Entries();
				String		sourceJobID = siji.getmSourceJobID();
				if (!sourceJobID.isEmpty())
				{
					MailJob		job = LUIMain.getJobCache().getJob(sourceJobID);
					if (job == null)
					{
						throw new ActionUserInputException("recipients.err",
													 	   new ActionError("recipients.err.selectedJobNotExists"));
					}
					try (Sync.Lock lock = Sync.getReadLock(job))
					{
						if (job.getmState() == StateType.DELETED)
						{
							throw new ActionUserInputException("recipients.err",
														 	   new ActionError("recipients.err.selectedJobNotExists"));
						}

						// The user's sharing settings supply the display name for each media
						// reference.
						User	user = (User) LUIMain.getFromSessionSafely(request.getSession(), User.SESSION_KEY);
						SocialMediaSharingSettings	socialMediaSharingSettings = LUIMain.getSocialMediaSettingsCache().getEntry(user);

						try (Connection urlConn = LUIMain.getMainDBConnection();)
				        {
				        	Vector 	sharingMediaRefs = MediaRefCollection.getSharingMediaRefs(sourceJobID, urlConn);

							// A null result leaves the list empty.
							if (sharingMediaRefs != null)
							{
								for (Integer mediaRef : (Vector<Integer>) sharingMediaRefs)
								{
									// e-mail is not offered for selection
									if(SocialMediaApplicationType.EMAIL.mRef == mediaRef.intValue())
										continue;

									// The entry value is the media reference; the label comes from
									// that application's sharing settings.
									SocialMediaSharingApplicationSettings sharingApplicationSettings = socialMediaSharingSettings.getSettingsBySharingApplicationRef(mediaRef);
									entries.add(
										new SelectionListEntry(sharingApplicationSettings.getDisplayName(),	String.valueOf(mediaRef)));
								}
							}
						}
				        catch (SQLException e)
				        {
				        	throw new InternalServerException("Error trying to determine links for selected source job",
										   	   	   	   	   	  e);
				        }
					}
			        catch (ZXObjectStoreException e)
			        {
			        	// Store errors from the job or the settings cache are reported with the
			        	// same message as the SQL failure.
			        	throw new InternalServerException("Error trying to determine links for selected source job",
									   	   	   	   	   	  e);
			        }
				}
				// As with links, each social-media selector is reset and given the rebuilt list.
				for (Iterator	it = tgps.getUIElements(); it != null && it.hasNext();)
				{
					Object	o = it.next();
					if (o instanceof HostedRecipCondParamSocialMediaSelect)
					{
						((HostedRecipCondParamSocialMediaSelect) o).resetValue();
						((HostedRecipCondParamSocialMediaSelect) o).setmLinks(entries);
					}
				}
			}
		}

		// Reached after a job change, or when neither special parameter is present.
		return super.processRequest(request,
								    response,
								    form,
								    mapping);
	}

	@Override
	public void prepareDisplayForExternalChanges(ActionMapping mapping,
												 WizardForm form,
												 HttpSession session)
		throws InternalServerException,
			   ActionUserInputException
	{
		// Groups without parameters have no selection lists to refresh.
		if (((TargetGroupRecipientsForm) form).getmTargetGroupDetails().getmTargetGroup() instanceof TargetGroupWithParameters)
		{
			final TargetGroupWithParameters	tgwp = (TargetGroupWithParameters)
				   ((TargetGroupRecipientsForm) form).getmTargetGroupDetails().getmTargetGroup();
			final TargetGroupParameterSettings		paramSettings = tgwp.getmParameterSettings();
			if (paramSettings.getParameterCount() > 0)
			{
				// SQL-based choice lists are read from the list's own database; condition trees
				// fill theirs from the main database.
				if (paramSettings instanceof SQLSourceDBListParameterList)
				{
					// The session's user object is used as the cache scope for the connection
					// settings lookup.
					final CacheScope				cc = (CacheScope) session.getAttribute(User.SESSION_KEY);
					final DatabaseConnectionSettings.Values	dbcv;
					final DatabaseSource	dbs = ((TargetGroupDBList) tgwp).getmDatabaseSource();
					try
					{
						// Values are resolved by the database source's connection sequence number.
						// A deleted connection raises ConnectionDeletedException, handled below.
						dbcv = LUIMain.getDatabaseConnectionSettingsCache().getVerifiedConnectionValues(cc, dbs.getDatabaseConnectionSeqNo());
						// Any non-JDBC connection is rejected and the user is sent back to the
						// source page.
						if (!(dbcv instanceof DatabaseConnectionValuesJDBC))		// SQL based choice attributes only possible with JDBC
						{
							throw new ActionUserInputException("recipients.err",
									   						   new ActionError("recipients.err.sqlLookupTablesOnlyPossibleWithJDBC"),
									   						   mapping.findForward("source"));
						}
						// Errors from filling the choice lists are returned, not thrown, and
						// checked next.
						ActionErrors	errors = ((SQLSourceDBListParameterList) paramSettings).populateChoiceAttributeSelectionLists(
                                   		 					(DatabaseConnectionValuesJDBC) dbcv,
                                   		 					null,
                                   		 					cc
                                   	);
						// On error the selected target group number is cleared before the user is
						// sent back to the source page.
						if (errors != null && !errors.empty())
						{
							((TargetGroupRecipientsForm) form).setmTargetGroupSeqNo(null);
							throw new ActionUserInputException("recipients.err",
									   						   errors,
									   						   mapping.findForward("source"));
						}
					}
					catch (DatabaseConnectionSettingsCache.ConnectionDeletedException e)
					{
						// A deleted connection also sends the user back to the source page, with
						// its own message.
						throw new ActionUserInputException("recipients.err",
								   						   new ActionError("recipients.err.recipientsDatabaseConnectionDeleted"),
								   						   mapping.findForward("source"));
					}
				}
				else if (paramSettings instanceof HostedRecipientConditionTreeParameterList)
				{
					((HostedRecipientConditionTreeParameterList) paramSettings).populateDBSelectionLists();
				}
			}
		}
	}

}
