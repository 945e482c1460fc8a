/*
 * Applies the segment choice from an advanced segments dialog to a recipients form kept in the
 * session. save picks the form in one of two ways. With no target group form name in the view
 * data, it uses the session attribute "simpleHostedRecipientsForm". Otherwise it uses the session
 * attribute with that name. It then resolves the hosted list for the current user, builds the
 * segment condition from the view data and stores it on the form's subset selection. A segment
 * that has vanished becomes an action error and the segment choices are reloaded. A list or
 * dataset that has vanished aborts with an ActionException.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;

import org.apache.struts.action.ActionError;

public class AdvancedSegmentsSelectionAction extends LUIStruts2ModelDrivenAction<AdvancedSegmentsSelectionViewData>
{
	protected String getModelSessionKey()
	{
		return AdvancedSegmentsSelectionViewData.SESSION_KEY;
	}

	@Override
	protected AdvancedSegmentsSelectionViewData createNewViewData()
		throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
	{
		// Throws on every call, so this action never builds its view data here; it only works on
		// view data found under SESSION_KEY.
		throw new UnsupportedOperationException();
	}

	public String save()
	{
		return execute(() ->
		{
			HostedObjectRecipientsSource hostedObjectRecipientsSource = null;
			HostedObjectSubsetSelectionViewData subsetSelection = null;
			// The form name was set earlier by toView; null means the simple hosted recipients
			// form.
			String targetGroupFormName = mViewData.getTargetGroupFormName();

			if (targetGroupFormName == null)
			{
				SimpleHostedRecipientsForm simpleHostedRecipientsForm = (SimpleHostedRecipientsForm)mSession.getAttribute("simpleHostedRecipientsForm");
				hostedObjectRecipientsSource = simpleHostedRecipientsForm.getHostedObjectRecipientsSource();
				subsetSelection = simpleHostedRecipientsForm.getSubsetSelection();
			}
			else
			{
				TargetGroupHostedObjectForm targetGroupHostedObjectForm = (TargetGroupHostedObjectForm)mSession.getAttribute(targetGroupFormName);
				hostedObjectRecipientsSource = targetGroupHostedObjectForm.getHostedObjectRecipientsSource();
				subsetSelection = targetGroupHostedObjectForm.getSubsetSelection();
			}

			HostedListBase hostedList = null;

			try
			{
				hostedList = (HostedListBase)hostedObjectRecipientsSource.getHostedObject(mCurrentUser);

				// createSegmentsCondition can throw before the next line runs, so the success flag
				// only turns true once the new condition is on the subset selection.
				subsetSelection.setSelectedSegmentsFilteringCondition(mViewData.createSegmentsCondition(hostedList));

				mViewData.setSettingsAppliedSuccessfully(true);
			}
			catch (SubscriberListSegment.SegmentNoLongerAvailableException e)
			{
				addActionError(getText("recipients/simpleHosted.err.selectedSegmentNoLongerAvailable", e.getMessage()));
				// Rebuilds the choices from the current list, so a deleted segment is no longer
				// offered when the dialog is shown again.
				mViewData.reloadAvailableSegments(hostedList);
			}
			catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException e)
			{
				throw new ActionException("recipients/simpleHosted.err", new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable"));
			}
			catch (JobResponseRecipients.OriginalJobDeletedException e)
			{
				throw new Error("Not supposed to happen");
			}

			// Success and a missing segment both end at "input"; the settingsAppliedSuccessfully
			// flag in the view data tells them apart.
			return "input";
		});
	}
}
