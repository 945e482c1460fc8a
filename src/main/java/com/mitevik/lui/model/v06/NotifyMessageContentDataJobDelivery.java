/*
 * Builds a notification about a mail job's delivery, plus the resource keys, JSP paths and links
 * used to show it in the app, as a push notification and by email. The constructor sets ALERT or
 * MESSAGE severity from the job state. It copies the job's id, title, subject and sent-recipient
 * count, and formats the count and a send timestamp with the owner's preferences. The rendering
 * methods read only these stored fields and the inherited severity and formatter, so they never
 * touch the job again. Severity picks between failure and success message keys throughout. Whether
 * the job still exists is checked separately against the job cache.
 */
package com.mitevik.lui.model.v06;

import org.json.JSONException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.ExplorerShortCutJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class NotifyMessageContentDataJobDelivery extends NotifyMessageContentData {

    private static final long serialVersionUID = -5960173537557024575L;

    /**
     * the id of the MailJob of which a reference will remain if the job is deleted
     */
    public final String mJobId;
	
    /**
     * the title of the MailJob of which a reference will remain if the job is deleted
     */
    public final String mJobTitle;
    
    /**
     * the subject of the MailJob of which a reference will remain if the job is deleted
     */
	public final String mContentSubject;
	
	/**
	 * the delivered count 
	 */
    public final int mDeliveredCount;

    /**
     * the formatted delivered count 
     */
	public final String mFormattedDeliveredCount;
    
    /**
     * the send time for which a notification was created (in the users preference timezone)
     */
    public final String mSendTimeTimestamp;

    /**
     * Creates a NotifyMessagecontent for a given MailJob. 
     * {@link MailJob} 
     * @param aJob the job for which a notification is delivered
     * @throws NotificationOwnerDeletedException
     * 
     */
	public NotifyMessageContentDataJobDelivery(MailJob aJob)
			throws NotificationOwnerDeletedException {
		// Severity is fixed here: ALERT when the job state is FAILED or HANDLED_FAILED, MESSAGE
		// for every other state, and every later key choice depends on it.
		super(
				((aJob.getmState() == StateType.FAILED) || (aJob.getmState() == StateType.HANDLED_FAILED))
					?
					NotifySeverity.ALERT
					:
					NotifySeverity.MESSAGE
				, aJob.getmOwner());

		mJobId = aJob.getmID();
		mJobTitle = aJob.getmTitle();
		mDeliveredCount = aJob.getmSentRecipientsCount();
		// The subject comes from the most recent content variant, with user drop-ins already
		// replaced, so it is stored as final text.
		mContentSubject = aJob.getContentVariants().getSubjectWithUserDropInsReplaced(aJob.getMostRecentContentVariantRef());
		
		PreferencesUser preferences = PreferencesUser.getPreferences(mNotificationOwner);
		// The count is formatted once, using the owner's preferences with the default locale as
		// fallback, and stored as a string for push messages.
		mFormattedDeliveredCount = LUIMain.getNumberFormatter(preferences, Locale.getDefault()).format(mDeliveredCount);
		
		TimeZone lTimeZonePreference = TimeZoneUtil.getPreferredTimeZone(mNotificationOwner);
		Date lExecutionTime = aJob.getmSendDate();
		ZonedDateTime lSendTime;
		// Send time is chosen in order: the actual send date, else the scheduled send time, else
		// the authorize-send time; a job not yet sent and without a schedule therefore shows its
		// authorize-send time.
		if (lExecutionTime == null) {
			GregorianCalendar lScheduledSendTime = aJob.getmScheduleInfo().getmSendTime();
			// A missing schedule calendar is treated like a missing date, so the authorize-send
			// fallback handles both cases.
			Date lTemp = lScheduledSendTime == null? null: lScheduledSendTime.getTime();
			if (lTemp == null) {
				lSendTime = CalendarUtil.createZonedDateTime(aJob.getmAuthorizeSendData().mSendTime, lTimeZonePreference);
			} else {
				lSendTime = CalendarUtil.createZonedDateTime(lTemp.getTime(), lTimeZonePreference);
			}
		} else {
			lSendTime = CalendarUtil.createZonedDateTime(lExecutionTime.getTime(), lTimeZonePreference);
		}
		// The timestamp is stored already formatted in the owner's preferred time zone, so later
		// preference changes do not alter existing notifications.
		mSendTimeTimestamp = DateUtil.getDateTimeString(lSendTime, preferences, LUIMain.getDefaultBundle());
	}

	@Override
	public String getNotificationTitle(ResourceBundle aBundle) {
		return aBundle.getString("reports/jobDeliveryNotifyMessageBody.title.notification");
	}

	@Override
	public String getNotifyMessageDisplayJSPPath() {
        return "/JSP/reports/jobDeliveryNotifyMessageBody.jsp";
	}

	@Override
	public String getHTMLMailBodyJSP() {
    	return "/JSP/reports/jobDeliveryEmailContentBody.jsp";
    }
    @Override
    public String getPlainTextJSP() {
    	return "/JSP/reports/jobDeliveryEmailContentBodyPlain.jsp";
    }

	@Override
	public String getPushNotificationTitleText(ResourceBundle aBundle) {
        // Failed deliveries use a separate push title key.
        return aBundle.getString(mSeverity==NotifySeverity.ALERT ? "reports/jobDeliveryNotifyMessageBody.title.pushNotificationDeliveryFailed" : "reports/jobDeliveryNotifyMessageBody.title.pushNotification");
	}

	@Override
	public String getPushNotificationBodyText(ResourceBundle aBundle, String aInfoMessage) {
		// Message arguments are, in order: job title, job id, formatted delivered count and the
		// caller's info message.
		return Util.format(aBundle, mSeverity==NotifySeverity.ALERT ? "reports/jobDeliveryNotifyMessageBody.msg.pushNotificationDeliveryFailed" : "reports/jobDeliveryNotifyMessageBody.msg.pushNotification", new Object[] {mJobTitle, mJobId, mFormattedDeliveredCount, aInfoMessage});
	}

	@Override
	@NotNull
	public String getViewDetailsURL() {
    	// The job id is URL-encoded before going into the query string, and the link opens the
    	// SUMMARY tab.
    	return "/explorerNavigation_selectJob.action?job="+Util.encodeURLString(mJobId)+"&jobTab="+ViewJobPageType.SUMMARY;
    }

	@Override
	public boolean isReferencedObjectDeleted() {
		// Deleted means absent from the job cache; the stored fields still let the notification be
		// rendered.
		return !LUIMain.getJobCache().existsJob(mJobId);
	}

    
    //######################
    //overridden methods
    
    
    @Override
    @NotNull
	public String getNotifyEmailTitle(@NotNull ResourceBundle aBundle) {
		// The email title receives only the job id as its argument.
		return MessageFormat.format(aBundle.getString("reports/jobDeliveryEmailContentBody.title.notification"), mJobId);
	}
	@Override
    @NotNull
	public String getNotifyEmailMessage(boolean aShowSubject, @NotNull ResourceBundle aBundle) {
		StringBuilder lResult = new StringBuilder();
		
		// The failure text gets title and id; the success text also gets the count, formatted here
		// with the inherited formatter rather than the stored string.
		if (getNotifySeverity() == NotifySeverity.ALERT) {
			lResult.append(MessageFormat.format(aBundle.getString("reports/jobDeliveryEmailContentBody.msg.jobDeliveryFailed"), mJobTitle, mJobId));
		} else {
			lResult.append(MessageFormat.format(aBundle.getString("reports/jobDeliveryEmailContentBody.msg.jobDeliverySucceeded"), mJobTitle, mJobId, mNumberFormatter.format(mDeliveredCount)));
		}
		
		if (aShowSubject) {
			// The subject line is joined with an HTML break tag.
			lResult.append("<br>");
			lResult.append(getSubjectMessage(aBundle));
		}

		return lResult.toString();
	}
	@NotNull
	public String getSubjectMessage(@NotNull ResourceBundle aBundle) {
		return MessageFormat.format(aBundle.getString("reports/jobDeliveryEmailContentBody.msg.subject"), mContentSubject);
	}
	@Override
    @NotNull
	public String getNotifyEmailViewInMaestroKey(boolean aHTMLMail) {
		return aHTMLMail? "reports/jobDeliveryEmailContentBody.msg.viewInMaestroHTML": "reports/jobDeliveryEmailContentBody.msg.viewInMaestroPlain";
	}
	@Override
    @NotNull
	public String getNotifyEmailViewInMaestroURL(@NotNull User aUser) throws JSONException {
		// Email links open the job's REPORT tab, unlike getViewDetailsURL, which opens SUMMARY.
		return getNotifyEmailViewInMaestroURL(new ExplorerShortCutJob(mJobId, ViewJobPageType.REPORT), aUser);
	}
	@Override
    @NotNull
	public String getNotifyEMailExecutedAt(boolean aHTMLMail, @NotNull ResourceBundle aBundle) {
		// HTML mail gets the bare timestamp; plain text wraps it in the sendTimestamp message.
		return aHTMLMail? mSendTimeTimestamp: MessageFormat.format(aBundle.getString("reports/jobDeliveryEmailContentBody.msg.sendTimestamp"), mSendTimeTimestamp);
	}
}
