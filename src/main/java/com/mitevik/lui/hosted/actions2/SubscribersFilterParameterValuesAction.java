/*
 * Builds and drives the model for editing a subscriber filter's parameter values. The model comes
 * from the filter consumer stored in the session under the create type's key. That consumer's
 * recipient source decides which leaf-through list supplies the earliest and latest subscribe
 * times, which are shown in the session's preferred time zone. The action methods then show the
 * input, reload the current condition, validate and mark errors, or flag the recipients wizard's
 * source details page.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.hosted.model.HostedListservListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.HostedRecipientListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.ListContainerMembersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.recipients.action.targetGroup.TargetGroupRecipientsWizardAction;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;

import java.time.ZonedDateTime;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SubscribersFilterParameterValuesAction extends LUIStruts2ModelDrivenAction<SubscribersFilterParameterValuesViewData>
{
	/**
	 * Returns the key declared by the condition group view data instead of one of its own.
	 */
	protected String getModelSessionKey()
	{
		return SubscribersFilterConditionGroupViewData.SESSION_KEY;
	}

	@Override
	protected SubscribersFilterParameterValuesViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
	{
		try
		{
			// The create type is read from the current request, and the remaining inputs come from
			// the action's own session, bundle and user.
			return createSubscribersFilterParameterValuesViewData(SubscribersFilterCreateType.getFromRequest(mRequest), mSession, mBundle, mCurrentUser);
		}
		catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException | JobResponseRecipients.OriginalJobDeletedException ex)
		{
			// A missing list, a missing dataset or a deleted original job all end model creation
			// the same way, and the specific cause is dropped.
			throw new Struts2ModelDrivenActionBase.GetModelAbortedException();
		}
	}

	public static SubscribersFilterParameterValuesViewData createSubscribersFilterParameterValuesViewData(SubscribersFilterCreateType createType, HttpSession session, ResourceBundle bundle, User currentUser)
		throws InternalServerException, HostedListBase.ListNotFoundException, JobResponseRecipients.OriginalJobDeletedException, InvalidUsageException, ListContainer.DatasetNotFoundException
	{
		SubscribersFilterCreateType.FilterConsumer filterConsumer = (SubscribersFilterCreateType.FilterConsumer)session.getAttribute(createType.mFilterConsumerSessionKey);
		HostedObjectRecipientsSource source = filterConsumer.getHostedObjectRecipientsSource();
		SubscribersLeafThroughList list;
		// A recipient-list source may resolve to a recipient list or a listserv list. Any hosted
		// list that is not a HostedRecipientList is cast to HostedListservList.
		if (source instanceof HostedRecipientListSource)
		{
			HostedListBase hostedList = source.getHostedList(currentUser);
			if (hostedList instanceof HostedRecipientList)
				list = new HostedRecipientListSubscribersLeafThroughList((HostedRecipientList)hostedList);
			else
				list = new HostedListservListSubscribersLeafThroughList((HostedListservList)hostedList);
		}
		else
		{
			// Every other source is read through its list container's members.
			ListContainer listContainer = source.getListContainer(currentUser);
			list = new ListContainerMembersLeafThroughList(listContainer);
		}
		TimeZone timeZone = TimeZoneUtil.getPreferredTimeZone(session);
		// The list's minimum and maximum subscribe times become the date bounds, expressed in the
		// user's preferred zone.
		ZonedDateTime earliest = CalendarUtil.createZonedDateTime(list.getMinSubscribeTime(), timeZone);
		ZonedDateTime latest = CalendarUtil.createZonedDateTime(list.getMaxSubscribeTime(), timeZone);
		MailJob mailJob = (MailJob)session.getAttribute(MailJob.SESSION_KEY);
		// With no mail job in the session, the view data receives a null job id.
		String mailJobId = mailJob == null ? null : mailJob.getmID();
		return new SubscribersFilterParameterValuesViewData(bundle, source, (SubscribersFilterParameterSettings)filterConsumer.getmParameterSettings(), session, earliest, latest, createType, mailJobId);
	}

	public String showInput()
	{
		return execute(() ->
		{
			return "input";
		});
	}

	public String reload()
	{
		return execute(() ->
		{
			// Runs the selected condition's post-submit hook so the dialog can be rebuilt from the
			// submitted values.
			mViewData.getCondition(mViewData.getConditionIndex()).doAfterSubmitForDialogReload();

			return "input";
		});
	}

	public String apply()
	{
		// Only marks the wizard form in the session so that its source details page needs its
		// leave-to-right call.
		return executeAjax((DataAjaxResult dataAjaxResult) ->
		{
			((TargetGroupRecipientsForm)mSession.getAttribute("targetGroupRecipientsForm"))
				.setLeaveToRightCallNeededByPage(TargetGroupRecipientsWizardAction.SOURCE_DETAILS_PAGE, true);
		});
	}

	public String showValidationErrors()
	{
		return execute(() ->
		{
			// Validation uses the session's time zone settings and applies the values. Each
			// returned error marks its field on this action, and the input view is returned
			// whether or not errors occurred.
			Vector<ZErrorInfo> errors = mViewData.validateAndApply(new ZTimeZoneSettings(mSession));
			if (!errors.isEmpty())
			{
				for (ZErrorInfo error : errors)
				{
					error.addErrorAndInputFieldMarkers(this);
				}
			}
			return "input";
		});
	}
}
