/*
 * Remembers, per HTTP session, which content variant the user picked for each mail job, keyed by
 * job ID. The session instance is created on first access through get. The lookup methods fall
 * back to the job's most recent variant when nothing was chosen. getSelectableContentVariants
 * builds the option list for a selector, marking the current choice and sometimes adding an
 * upcoming-send option with reference -1.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class ViewMailJobVariantInfo {

	private static final String SESSION_KEY = ViewMailJobVariantInfo.class.getSimpleName() + ".sessionKey"; //$NON-NLS-1$

	/**
	 * Creates the instance and stores it under SESSION_KEY on the first call, so later calls in
	 * the same session share one map.
	 */
	@NotNull
	public static ViewMailJobVariantInfo get(HttpSession session) {
		ViewMailJobVariantInfo thisResult = (ViewMailJobVariantInfo) session.getAttribute(SESSION_KEY);
		if (thisResult == null) {
			thisResult = new ViewMailJobVariantInfo();
			session.setAttribute(SESSION_KEY, thisResult);
		}
		return thisResult;
	}

	@NotNull
	public static Integer getSelectedContentVariantRef(
			HttpSession session,
			MailJob mailJob) {
		return get(session).getSelectedContentVariantRef(mailJob);
	}

	/**
	 * Maps a job ID to the chosen content variant reference; -1 denotes the upcoming-send option
	 * offered by getSelectableContentVariants.
	 */
	private final HashMap<String, Integer> mSelectedContentVariants = new HashMap<>();

	public MailJobVariant getSelectedContentVariant(MailJob mailJob) {
		Integer selectedRef = mSelectedContentVariants.get(mailJob.getmID());
		if (selectedRef == null) {
			selectedRef = mailJob.getMostRecentContentVariantRef();
		}
		return mailJob.getContentVariants().getVariant(selectedRef);
	}

	@NotNull
	public Integer getSelectedContentVariantRef(MailJob mailJob) {
		Integer selectedRef = getSelectedContentVariantRef(mailJob.getmID());
		if (selectedRef == null) {
			return mailJob.getMostRecentContentVariantRef();
		}
		return selectedRef;
	}

	/**
	 * Null when no choice is stored for that job; unlike the MailJob overload, there is no
	 * fallback here.
	 */
	@Nullable
	public Integer getSelectedContentVariantRef(String mailJobID) {
		return mSelectedContentVariants.get(mailJobID);
	}
	public void setSelectedContentVariantRef(MailJob mailJob, int contentRef) {
		mSelectedContentVariants.put(mailJob.getmID(), contentRef);
	}

	public Vector<SelectionEntry> getSelectableContentVariants(MailJob mailJob, HttpSession session, ResourceBundle resourceBundle) {
		Vector<SelectionEntry> vSelectionEntries = new Vector<SelectionEntry>();

			Iterator<Map.Entry<Integer, MailJobVariant>> i = mailJob.getContentVariants().getVariants();

			// Unboxed to int, so the Integer keys below are compared by value.
			int selectedRef = getSelectedContentVariantRef(mailJob);

			while (i.hasNext()) {
				final Map.Entry<Integer, MailJobVariant> entry = i.next();
				// Inserting at index 0 reverses the iteration order of the variants in the result.
				vSelectionEntries.insertElementAt(
						new SelectionEntry(entry.getKey(), entry.getValue().getTitle(mailJob.getmOwner(), resourceBundle), entry.getKey() == selectedRef),
						0);
			}

		// figure out whether to add selection entry even if there are already displayed options
		ScheduleInfo scheduleInfo = mailJob.getmScheduleInfo();

		// The upcoming option is added only for a job that was handled OK, has active auto-repeat
		// delivery, and has a schedule that resolves drop-ins dynamically.
		if (mailJob.getmState() == StateType.HANDLED_OK
				&& mailJob.isActiveAutoRepeatDelivery()
				&& scheduleInfo.ismResolveDropInsDynamically()) {

			final String labelFormat;
			final Object [] labelFormatArgs;

			final ZonedDateTime nextAutoRepeatSendTime = scheduleInfo.getNextExtendedDeliverySendTime();
			// Triggered schedules get a fixed label. Other schedules need a known next send time,
			// formatted for the session; otherwise no option is added.
			if (scheduleInfo.getmScheduleType() == ScheduleType.TRIGGERED) {
				labelFormat = resourceBundle.getString("handledJobs/quickReport.msg.upcomingWhenTriggered");
				labelFormatArgs = null;
			} else if (nextAutoRepeatSendTime != null) {
				labelFormat = resourceBundle.getString("handledJobs/quickReport.msg.upcomingAt");
				labelFormatArgs = new Object[] {
						DateUtil.getDateTimeString(nextAutoRepeatSendTime, session)
				};
			} else {
				labelFormat = null;
				labelFormatArgs = null;
			}
			if (labelFormat != null) {
				// Placed first, above all variants, and marked selected when the stored reference
				// is -1.
				vSelectionEntries.insertElementAt(
						new SelectionEntry(-1, labelFormatArgs != null ? Util.format(labelFormat, labelFormatArgs) : labelFormat, selectedRef == -1),
						0);
			}
		}

		return vSelectionEntries;
	}


	public record SelectionEntry(int contentVariantRef, String displayText, boolean selected) {
	}

}
