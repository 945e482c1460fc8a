/*
 * Builds the ordered list of workflow steps that a mail job's detail page walks through, one entry
 * per step. Each entry carries the detail name the page opens, an enabled or preset state, a click
 * script, a completion flag and two ready-to-emit HTML strings. With no job, the constructor fills
 * seven disabled placeholders. Otherwise it takes a read lock on the job and calls one helper per
 * step, skipping recipients, schedule and authorize for A/B split variant jobs. The helpers share
 * one pattern: job rights pick an edit or view detail name, the job's workflow step state and
 * automatic-definition flag decide enablement, and resource bundle messages, some wrapped by
 * getMissingText, form the summaries.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.PlainContent;
import com.mitevik.lui.model.it019.SenderInfo;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.TrackingMode;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStateType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.model.v06.UnsubscribeLink;
import com.mitevik.lui.model.v06.UnsubscribeLinks;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservSelectRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.templates.model.it028.TemplateSelectionDetails;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * The step list is filled once in the constructor and then exposed through iteration in display
 * order; no method shown adds or removes steps afterwards.
 */
public class JobWorkflowSteps implements Iterable<JobWorkflowSteps.ZStep> {

    /**
     * Placed between the parts of a multi-part summary, only in front of each later part, so a
     * summary never starts or ends with it.
     */
    private static final String SUMMARY_SEPARATOR = " | ";

    /**
     * An immutable value for one step row; its constructor is private, so the outer class creates
     * every instance.
     */
    public static class ZStep {

        /**
         * The detail name that the click script passes to selectJobDetail. It is an edit or view
         * name chosen by the user's rights, except for the schedule, test and authorize steps,
         * which use one fixed name each.
         */
        @NotNull
        public final String mJobDetail;

        /**
         * For jobs that exist, only the tracking step ever uses the preset variants. The other
         * helpers choose between ENABLED_NORMAL and DISABLED_NORMAL.
         */
        @NotNull
        public final StepEnabledState mEnabledState;

        /**
         * Whether the step's data counts as defined. The authorize step and every placeholder step
         * always report false.
         */
        public final boolean mIsComplete;

        /**
         * A JavaScript snippet for the row. Every helper starts it as an empty string and sets it
         * only together with an enabled state, so disabled rows always carry "".
         */
        @NotNull
        public final String mOnClick;

        /**
         * The main text line, already prepared for HTML output. Incomplete steps leave it empty,
         * and so do the test and authorize steps.
         */
        @NotNull
        public final String mEncodedStateInfo;

        /**
         * The secondary line. It can contain markup, such as the span from getMissingText, and
         * formatted messages whose parameters were encoded beforehand.
         */
        @NotNull
        public final String mEncodedStepSummary;

        /**
         * The parameter order differs from the field order: onClick comes before isComplete here.
         * Callers must pass the arguments in this order.
         */
        private ZStep(
                @NotNull String jobDetail,
                @NotNull StepEnabledState enabledState,
                @NotNull String onClick,
                boolean isComplete,
                @NotNull String encodedStateInfo,
                @NotNull String encodedStepSummary) {

            mJobDetail = jobDetail;
            mEnabledState = enabledState;
            mIsComplete = isComplete;
            mOnClick = onClick;
            mEncodedStateInfo = encodedStateInfo;
            mEncodedStepSummary = encodedStepSummary;
        }
    }

    /**
     * Combines two flags. mDisabled tells whether the row can be clicked. mPreset marks a tracking
     * step whose settings come from a preset rather than from user editing.
     */
    public enum StepEnabledState {
        ENABLED_NORMAL(false, false),
        DISABLED_NORMAL(true, false),
        ENABLED_PRESET(false, true),
        DISABLED_PRESET(true, true);

        public final boolean mDisabled;
        public final boolean mPreset;

        StepEnabledState(boolean disabled, boolean preset) {
            mDisabled = disabled;
            mPreset = preset;
        }
    }

    /**
     * Holds the steps in the order the page shows them.
     */
    private final Vector<ZStep> mSteps;

    /**
     * A null job yields seven placeholder steps. Otherwise four to seven steps are built,
     * depending on whether the job is an A/B split variant. InternalServerException can only come
     * from the content step helper.
     */
    public JobWorkflowSteps(
            @Nullable MailJob job,
            @NotNull User user,
            @NotNull ResourceBundle resourceBundle,
            @NotNull HttpSession session) throws InternalServerException {
        mSteps = new Vector<>();

        // Every placeholder is disabled with an empty click script and is incomplete. Its summary
        // is a required-style missing message, so the page shows the full workflow before any job
        // data exists.
        if (job == null) {
            // no job yet: all steps disabled
            mSteps.add(
                    new ZStep(
                            "editRecipients",
                            StepEnabledState.DISABLED_NORMAL,
                            "",
                            false,
                            "",
                            getMissingText(resourceBundle, "newJobs/workflow.msg.recipientsUndefined", true)));
            mSteps.add(
                    new ZStep(
                            "editContent",
                            StepEnabledState.DISABLED_NORMAL,
                            "",
                            false,
                            "",
                            getMissingText(resourceBundle, "newJobs/workflow.msg.contentUndefined", true)));
            // Even without a job, the user's tracking preset decides whether the tracking row is
            // marked as preset. A preset that forbids editing gives DISABLED_PRESET instead of
            // DISABLED_NORMAL.
            mSteps.add(
                    new ZStep(
                            "editTrackingDefinition",
                            TrackingInfo.isTrackingStepEditable(user.getTrackingPreset())
                                    ?
                                        StepEnabledState.DISABLED_NORMAL
                                    :
                                        StepEnabledState.DISABLED_PRESET,
                            "",
                            false,
                            "",
                            getMissingText(resourceBundle, "newJobs/workflow.msg.trackingUndefined", true)));
            mSteps.add(
                    new ZStep(
                            "editSender",
                            StepEnabledState.DISABLED_NORMAL,
                            "",
                            false,
                            "",
                            getMissingText(resourceBundle, "newJobs/workflow.msg.senderUndefined", true)));
            mSteps.add(
                    new ZStep(
                            "editSchedule",
                            StepEnabledState.DISABLED_NORMAL,
                            "",
                            false,
                            "",
                            getMissingText(resourceBundle, "newJobs/workflow.msg.scheduleUndefined", true)));
            mSteps.add(
                    new ZStep(
                            "testSend",
                            StepEnabledState.DISABLED_NORMAL,
                            "",
                            false,
                            "",
                            getMissingText(resourceBundle, "newJobs/workflow.msg.testUndefined", true)));
            // The authorize placeholder uses the plain authorize message, not a missing-text span,
            // matching what getAuthorizeStep shows for real jobs.
            mSteps.add(
                    new ZStep(
                            "authorizeSending",
                            StepEnabledState.DISABLED_NORMAL,
                            "",
                            false,
                            "",
                            resourceBundle.getString("newJobs/workflow.msg.authorizeSending")));
        } else {
            // The read lock is held while all helpers run, so every step sees the same job state.
            // Try-with-resources releases it even when a helper throws InternalServerException or
            // one of the Errors raised for unknown types.
            try(final Sync.Lock l = Sync.getReadLock(job)) {
                // Variant jobs omit recipients, schedule and authorize. A variant therefore yields
                // content, tracking, sender and test, while other jobs yield all seven steps in
                // the order recipients, content, tracking, sender, schedule, test, authorize.
                final boolean aIsABSplitVariant = job.isABSplitVariantJob();
                // When set, the content through authorize helpers treat their step as complete and
                // keep it from being enabled for editors. The recipients helper does not receive
                // this flag.
                final boolean aIsAutomaticallyDefined = job.ismSettingsDefinedAutomatically();

                // get rights for job and number formatter
                final UserRightType jobRights = user.getRightsForJob(job.getmID());
                // Taken from the session so that recipient counts and attachment sizes follow the
                // user's locale.
                final NumberFormat numberFormatter = LUIMain.getNumberFormatter(session);

                if (!aIsABSplitVariant) {
                    mSteps.add(getRecipientsStep(job, jobRights, resourceBundle, numberFormatter));
                }
                mSteps.add(getContentStep(job, jobRights, aIsAutomaticallyDefined, user.isMailAttachmentsAllowed(), resourceBundle, numberFormatter));
                mSteps.add(getTrackingStep(job, jobRights, aIsAutomaticallyDefined, resourceBundle));
                mSteps.add(getSenderStep(job, jobRights, aIsAutomaticallyDefined, resourceBundle, session));
                if (!aIsABSplitVariant) {
                    mSteps.add(getScheduleStep(job, jobRights, aIsAutomaticallyDefined, resourceBundle, session));
                }
                mSteps.add(getTestStep(job, jobRights, aIsAutomaticallyDefined, resourceBundle));
                if (!aIsABSplitVariant) {
                    mSteps.add(getAuthorizeStep(job, jobRights, aIsAutomaticallyDefined, resourceBundle));
                }
            }
        }
    }

    @Override
    @NotNull
    public Iterator<ZStep> iterator() {
        // Hands out the Vector's own iterator, so calling remove on it would change this object's
        // step list.
        return mSteps.iterator();
    }

    /**
     * Unlike the other helpers, this one ignores the workflow step state and the
     * automatic-definition flag. It reads the job's outer recipients, not the inner ones.
     */
    @NotNull
    private ZStep getRecipientsStep(
            @NotNull MailJob job,
            UserRightType jobRights,
            @NotNull ResourceBundle resourceBundle,
            @NotNull NumberFormat numberFormatter) {

        RecipientsBase recipients = job.getmOuterRecipients();

        // Decides the detail name. Users without the recipients right get the view detail.
        boolean hasRightsForUI = User.checkRights(UserRightType.RECIPIENTS, jobRights);
        // Whether the recipients are defined; this also makes the step openable for users without
        // the recipients right.
        boolean isComplete = recipients.ismComplete();
        
        // determine state
        String jobDetailState = hasRightsForUI ? "editRecipients" : "viewRecipients";
        StepEnabledState enabledState = StepEnabledState.DISABLED_NORMAL;
        String onClick = "";

        // An editor can open the step even while it is incomplete. A viewer can open it only once
        // the recipients are complete. With neither, the row stays disabled with no click script.
        if (hasRightsForUI || isComplete) {
            enabledState = StepEnabledState.ENABLED_NORMAL;
            onClick = "selectJobDetail('" + jobDetailState + "')";
        }

        // Incomplete recipients give an empty state line and a required-style missing message,
        // whatever the recipients type.
        if (!isComplete) {
            return new ZStep(
                    jobDetailState,
                    enabledState,
                    onClick,
                    false,
                    "",
                    getMissingText(resourceBundle, "newJobs/workflow.msg.recipientsUndefined", true));
        }

        // here: Recipients are defined

        String stateMFKey;
        // Stays empty for types that show no detail parameter, such as just-in-time sources or
        // listserv select.
        String stateMFParamString = "";

        // Each concrete recipients class picks a message key for the state line and, for most
        // classes, a formatted detail for the summary.
        if (recipients instanceof CSVListRecipients) {
            // A just-in-time CSV source shows no recipient count, only its own message.
            if (((CSVListRecipients)recipients).getSource().isJustInTime()) {
                stateMFKey = "newJobs/workflow.msg.csvJustInTime";
            } else {
                stateMFKey = "newJobs/workflow.msg.csv";
                // The count is formatted by the locale formatter, then HTML-encoded. With an
                // English-style formatter, 12345 becomes "12,345" before it is passed to the
                // recipientCount message.
                stateMFParamString =
                        Util.format(
                                resourceBundle,
                                "newJobs/workflow.msg.recipientCount",
                                Util.encodeHTMLString(numberFormatter.format(((CSVListRecipients)recipients).getmRecipientsCount())));
            }
        } else if (recipients instanceof TargetGroupRecipients) {
            // A target group wraps inner recipients. A simple-send hosted list or dataset is shown
            // by the source's name. Any other inner recipients are shown by the target group's own
            // name.
            Recipients inner = ((TargetGroupRecipients)recipients).getmInnerRecipients();
            // The list and dataset names come from getEncoded… methods of the source and are used
            // as returned. Only the target group name below is passed through encodeHTMLString
            // here.
            if (inner instanceof HostedRecipientListRecipients && ((HostedRecipientListRecipients)inner).getSource().isSimpleSend()) {
                stateMFKey = "newJobs/workflow.msg.sendToList";
                stateMFParamString =
                        Util.format(
                                resourceBundle,
                                "newJobs/workflow.msg.listName",
                                ((HostedRecipientListRecipients)inner).getmSource().getEncodedListName(job.getmOwner()));
            } else if (inner instanceof DatasetMembersRecipients && ((DatasetMembersRecipients)inner).getSource().isSimpleSend()) {
                stateMFKey = "newJobs/workflow.msg.sendToDataset";
                stateMFParamString =
                        Util.format(
                                resourceBundle,
                                "newJobs/workflow.msg.datasetName",
                                ((DatasetMembersRecipients)inner).getmSource().getEncodedContainerName(job.getmOwner()));
            } else {
                stateMFKey = "newJobs/workflow.msg.targetGroup";
                stateMFParamString =
                        Util.format(
                                resourceBundle,
                                "newJobs/workflow.msg.targetGroupName",
                                Util.encodeHTMLString(((TargetGroupRecipients)recipients).getmTargetGroup().getmGeneralInfo().getmName()));
            }
        } else if (recipients instanceof DBListRecipients) {
            // Database lists follow the same rule as CSV lists: just-in-time sources show no
            // count.
            if (((DBListRecipients)recipients).getSource().isJustInTime()) {
                stateMFKey = "newJobs/workflow.msg.dbListJustInTime";
            } else {
                stateMFKey = "newJobs/workflow.msg.dbList";
                stateMFParamString =
                        Util.format(
                                resourceBundle,
                                "newJobs/workflow.msg.recipientCount",
                                Util.encodeHTMLString(numberFormatter.format(((DBListRecipients)recipients).getmRecipientsCount())));
            }
        } else if (recipients instanceof ListservListRecipients) {
            // The listserv list name is HTML-encoded before it becomes the message parameter.
            stateMFKey = "newJobs/workflow.msg.listservList";
            stateMFParamString =
                    Util.format(
                            resourceBundle,
                            "newJobs/workflow.msg.listName",
                            Util.encodeHTMLString(((ListservListRecipients)recipients).getmListservList().getmListservListName()));
        } else if (recipients instanceof ListservSelectRecipients) {
            stateMFKey = "newJobs/workflow.msg.listservSelect";
        } else if (recipients instanceof JobResponseRecipients) {
            // The source job title is passed to the message as returned by
            // getSourceJobTitleForDisplay, without another encoding step here.
            stateMFKey = "newJobs/workflow.msg.jobResponse";
            stateMFParamString =
                    Util.format(
                            resourceBundle,
                            "newJobs/workflow.msg.sourceJob",
                            ((JobResponseRecipients)recipients).getmConditions().getSourceJobTitleForDisplay());
        } else {
            // Any other recipients class ends the whole constructor with an Error. The lock is
            // still released by the enclosing try-with-resources.
            throw new Error("Should not happen: Unknown recipients type");
        }

        // Reaching this point means the recipients are complete, which already enabled the row
        // above, so ENABLED_NORMAL and the onClick set there agree.
        return new ZStep(
                jobDetailState,
                StepEnabledState.ENABLED_NORMAL,
                onClick,
                true,
                resourceBundle.getString(stateMFKey),
                stateMFParamString);
    }

    /**
     * Builds the summary as subject, body state, unsubscribe link state and optional attachment
     * info, in that order and joined by the separator. The state line names the content kind.
     */
    @NotNull
    private ZStep getContentStep(
            @NotNull MailJob job,
            UserRightType jobRights,
            boolean aIsAutomaticallyDefined,
            boolean isMailAttachmentsAllowed,
            @NotNull ResourceBundle resourceBundle,
            @NotNull NumberFormat numberFormatter) throws InternalServerException {

        Content content = job.getmContent();
        boolean hasRightsForUI = User.checkRights(UserRightType.CONTENT, jobRights);
        String jobDetailState = hasRightsForUI ? "editContent" : "viewContent";
        // The automatic-definition flag alone is enough to mark content complete, regardless of
        // what the content holds.
        boolean isComplete = aIsAutomaticallyDefined || content.ismComplete();

        // definedStr is plain text, while undefinedStr is wrapped in the required-missing span, so
        // the page can style the missing parts.
        String definedStr = resourceBundle.getString("newJobs/workflow.msg.defined");
        String undefinedStr = getMissingText(resourceBundle, "newJobs/workflow.msg.undefined", true);

        StepEnabledState enabledState = StepEnabledState.DISABLED_NORMAL;
        String onClick = "";

        // The row is enabled only when the job's content step state is not DISABLED. An editor
        // additionally needs the content not to be defined automatically; a viewer needs it to be
        // complete. For example, an editor on an automatically defined job gets a disabled row,
        // while a viewer on the same job gets an enabled one.
        if (job.getWorkflowStepState(WorkflowStepType.CONTENT) != WorkflowStateType.DISABLED &&
                (hasRightsForUI ? !aIsAutomaticallyDefined : isComplete)) {
            enabledState = StepEnabledState.ENABLED_NORMAL;
            onClick = "selectJobDetail('" + jobDetailState + "')";
        }

        StringBuilder summaryStr = new StringBuilder();

        // Subject
        String subject = content.getmSubject();
        // A null or empty subject shows the required-missing text. Otherwise the subject is
        // HTML-encoded before formatting.
        summaryStr.append(
                Util.format(
                        resourceBundle,
                        "newJobs/workflow.msg.subjectState",
                        subject == null || subject.isEmpty() ? undefinedStr : Util.encodeHTMLString(subject)));

        String stateInfoMFKey;
        // With a template selected, the body state depends only on whether the placeholder values
        // are complete, not on the HTML or text itself.
        final TemplateSelectionDetails presetName = content.getmSelectedTemplate();
        if (presetName != null) {
            // For templates, unfinished placeholder values are shown with the incomplete message,
            // wrapped in the required-missing span.
            String undefinedNotRequiredStr = getMissingText(resourceBundle, "newJobs/workflow.msg.incomplete", true);

            if (content instanceof HTMLContent) {
                // HTML
                summaryStr.append(SUMMARY_SEPARATOR);
                // Whether alt text is part of the content is taken from the template's flag here,
                // not from the content's alt text field.
                if (presetName.ismHasAltText()) {
                    stateInfoMFKey = "newJobs/workflow.msg.htmlWithAltText";
                    summaryStr.append(Util.format(resourceBundle,"newJobs/workflow.msg.htmlAndAltTextState",
                            content.ismPlaceholderValuesComplete() ? definedStr : undefinedNotRequiredStr));
                } else {
                    stateInfoMFKey = "newJobs/workflow.msg.htmlOnly";
                    summaryStr.append(
                            Util.format(
                                    resourceBundle, "newJobs/workflow.msg.htmlCodeState",
                                    content.ismPlaceholderValuesComplete() ? definedStr : undefinedNotRequiredStr));
                }
            } else {
                // Text
                stateInfoMFKey = "newJobs/workflow.msg.plainText";
                summaryStr.append(SUMMARY_SEPARATOR);
                summaryStr.append(
                        Util.format(
                                resourceBundle,
                                "newJobs/workflow.msg.textState",
                                content.ismPlaceholderValuesComplete() ? definedStr : undefinedNotRequiredStr));
            }
        } else {
            // no template: check the content itself
            if (content instanceof HTMLContent) {
                // Without a template, the content itself is checked. The HTML counts as undefined
                // when isEmptyHtmlPage reports it empty.
                HTMLContent htmlContent = (HTMLContent) content;
                String htmlCode = htmlContent.getHTMLCode();
                summaryStr.append(SUMMARY_SEPARATOR);
                summaryStr.append(
                        Util.format(resourceBundle, "newJobs/workflow.msg.htmlCodeState", HTMLContent.isEmptyHtmlPage(htmlCode) ? undefinedStr : definedStr));
                String altText = htmlContent.getmAltText();
                // A null alt text means HTML only, so no alt-text part is added. An empty alt text
                // still means HTML with alt text, but shown as undefined.
                if (altText == null) {
                    stateInfoMFKey = "newJobs/workflow.msg.htmlOnly";
                } else {
                    stateInfoMFKey = "newJobs/workflow.msg.htmlWithAltText";
                    summaryStr.append(SUMMARY_SEPARATOR);
                    summaryStr.append(
                            Util.format(resourceBundle, "newJobs/workflow.msg.altTextState", altText.isEmpty() ? undefinedStr : definedStr));
                }
            } else {
                // Any content that is not HTMLContent is cast to PlainContent here and again in
                // the unsubscribe check below.
                PlainContent plainContent = (PlainContent) content;
                String text = plainContent.getmText();
                stateInfoMFKey = "newJobs/workflow.msg.plainText";
                summaryStr.append(SUMMARY_SEPARATOR);
                summaryStr.append(
                        Util.format(resourceBundle, "newJobs/workflow.msg.textState", text == null || text.isEmpty() ? undefinedStr : definedStr));
            }
        }

        // Unsubscribe link and position
        final Integer unsubscribeRefId = content.getmUnsubscribeLinkRef();
        // The unsubscribe label is followed directly, without a separator, either by the
        // missing-location messages or by the link description.
        summaryStr.append(SUMMARY_SEPARATOR);
        summaryStr.append(resourceBundle.getString("newJobs/workflow.msg.unsubscribeLink"));

        // check that position is correct
        if (content instanceof HTMLContent) {
            final HTMLContent htmlContent = (HTMLContent) content;
            final String htmlCode = htmlContent.getHTMLCode();
            final String altText = htmlContent.getmAltText();

            boolean htmlOk = true;

            // The check uses the content's own drop-in opening and closing tags, so it follows
            // whatever delimiters this content is configured with.
            if (!SysDropInBase.containsSystemDropIn(htmlCode, SysDropIn.UNSUBSCRIBE_URL, content.getmDropInOpeningTag(), content.getmDropInClosingTag())) {
                final String missingInHTMLStr = resourceBundle.getString("newJobs/workflow.msg.missingInHTML");
                summaryStr.append(missingInHTMLStr);
                htmlOk = false;
            }

            // Alt text is checked only when present. If both the HTML and the alt text lack the
            // unsubscribe URL, the two messages are joined with ", ".
            if (altText != null && !SysDropInBase.containsSystemDropIn(altText, SysDropIn.UNSUBSCRIBE_URL, content.getmDropInOpeningTag(), content.getmDropInClosingTag())) {
                final String missingInAltStr = resourceBundle.getString("newJobs/workflow.msg.missingInAlt");
                if (!htmlOk) {
                    summaryStr.append(", ");
                }
                summaryStr.append(missingInAltStr);
                htmlOk = false;
            }

            // The link itself is described only when every present body contains the unsubscribe
            // drop-in. Otherwise the missing-location messages stand alone.
            if (htmlOk) {
                // position is okay
                if (unsubscribeRefId == null) {
                    // A null reference means no link has been chosen and -1 selects the standard
                    // link. Any other value is looked up among the owner's custom links.
                    final String unsubscribeNotConfiguredStr = resourceBundle.getString("newJobs/workflow.msg.notConfigured");
                    summaryStr.append(unsubscribeNotConfiguredStr);
                } else if (unsubscribeRefId.intValue() == -1) {
                    final String defaultStr = resourceBundle.getString("newJobs/workflow.msg.standardUnsubscribe");
                    summaryStr.append(defaultStr);
                } else {
                    // this is a custom link
                    final UnsubscribeLink link = UnsubscribeLinks.get(job.getmOwner(), unsubscribeRefId);
                    // An id that the owner's link list does not contain is shown as not
                    // configured, the same as a null reference.
                    if (link == null) {
                        final String unsubscribeNotConfiguredStr = resourceBundle.getString("newJobs/workflow.msg.notConfigured");
                        summaryStr.append(unsubscribeNotConfiguredStr);
                    } else {
                        // The custom link's name is HTML-encoded before it is appended.
                        summaryStr.append(Util.encodeHTMLString(link.mName));
                    }
                }
            }
        } else {
            final PlainContent plainContent = (PlainContent) content;
            final String text = plainContent.getmText();

            // Plain content has only one body, so one missing message replaces the link
            // description.
            if (!SysDropInBase.containsSystemDropIn(text, SysDropIn.UNSUBSCRIBE_URL, content.getmDropInOpeningTag(), content.getmDropInClosingTag())) {
                final String missingInTextStr = resourceBundle.getString("newJobs/workflow.msg.missingInText");
                summaryStr.append(missingInTextStr);
            } else {
                if (unsubscribeRefId == null) {
                    final String unsubscribeNotConfiguredStr = resourceBundle.getString("newJobs/workflow.msg.notConfigured");
                    summaryStr.append(unsubscribeNotConfiguredStr);
                } else if (unsubscribeRefId.intValue() == -1) {
                    final String defaultStr = resourceBundle.getString("newJobs/workflow.msg.standardUnsubscribe");
                    summaryStr.append(defaultStr);
                } else {
                    // this is a custom link: its name, as for HTML content (none for a job without owner, as an imported one)
                    final UnsubscribeLink link = job.getmOwner() == null ? null : UnsubscribeLinks.get(job.getmOwner(), unsubscribeRefId);
                    // A job without an owner skips the lookup, so its custom links show as not
                    // configured; otherwise an unknown id is handled as in the HTML branch.
                    summaryStr.append(link == null ? resourceBundle.getString("newJobs/workflow.msg.notConfigured") : Util.encodeHTMLString(link.mName));
                }
            }

        }

        // attachments
        final Vector attachments = content.getmAttachments();
        // Existing attachments show their count and total display size. With no attachments, a "no
        // attachments" note appears only if the user may add attachments; otherwise the attachment
        // part is left out, separator included.
        if (attachments != null && !attachments.isEmpty()) {
            // there are attachments attached
            summaryStr.append(SUMMARY_SEPARATOR);
            summaryStr.append(
                    Util.format(
                            resourceBundle,
                            "newJobs/workflow.msg.attachmentsState",
                            attachments.size(),
                            MailAttachment.getSizeForDisplay(attachments, numberFormatter)));
        } else if (isMailAttachmentsAllowed) {
            // attachments allowed but no attachment defined right now
            summaryStr.append(SUMMARY_SEPARATOR);
            summaryStr.append(resourceBundle.getString("newJobs/workflow.msg.noAttachments"));
        }

        // Every branch above assigns stateInfoMFKey, so the state line is always one of the
        // HTML-only, HTML-with-alt-text or plain-text messages.
        return new ZStep(
                jobDetailState,
                enabledState,
                onClick,
                isComplete,
                resourceBundle.getString(stateInfoMFKey),
                summaryStr.toString());
    }

    /**
     * Follows the content step's enablement rule, but a tracking setup that cannot be edited turns
     * the row into a preset row whose click only shows an alert.
     */
    @NotNull
    private ZStep getTrackingStep(
            @NotNull MailJob job,
            UserRightType jobRights,
            boolean aIsAutomaticallyDefined,
            @NotNull ResourceBundle resourceBundle) {

        final TrackingInfo trackingInfo = job.getmTrackingInfo();
        final boolean hasRightsForUI = User.checkRights(UserRightType.TRACKING, jobRights);
        final String jobDetailState = hasRightsForUI ? "editTrackingDefinition" : "viewTracking";
        final boolean isComplete = aIsAutomaticallyDefined || trackingInfo.ismComplete();
        // Read from the job's own tracking info, unlike the placeholder case, which reads the
        // user's preset.
        final boolean trackingStepEditable = trackingInfo.isTrackingStepEditable();

        // The baseline disabled state already carries the preset flag, so a non-editable setup
        // stays marked as preset even when the row is disabled.
        StepEnabledState enabledState = trackingStepEditable
                ? StepEnabledState.DISABLED_NORMAL
                : StepEnabledState.DISABLED_PRESET;
        String onClick = "";

        if (job.getWorkflowStepState(WorkflowStepType.TRACKING) != WorkflowStateType.DISABLED &&
                (hasRightsForUI ? !aIsAutomaticallyDefined : isComplete)) {
            if (!trackingStepEditable) {
                // preset: only show an alert
                enabledState = StepEnabledState.ENABLED_PRESET;
                // The alert message is encoded for a JavaScript string inside an HTML attribute,
                // because it is embedded between single quotes within the onclick value.
                onClick = "alert('" + Util.encodeStringForJavaScriptInHTMLAttribute(resourceBundle.getString("newJobs/workflow.alert.tracking.preset")) + "')";
            } else {
                // enabled
                enabledState = StepEnabledState.ENABLED_NORMAL;
                onClick = "selectJobDetail('" + jobDetailState + "')";
            }
        }

        // With tracking off, the state line says so and the summary is empty. Type and link mode
        // are not examined.
        if (!trackingInfo.isTrackingOn()) {
            // tracking off
            return new ZStep(
                    jobDetailState,
                    enabledState,
                    onClick,
                    isComplete,
                    resourceBundle.getString("newJobs/workflow.msg.trackingDisabled"),
                    "");
        }

        // tracking on
        String trackingTypeStr;

        final TrackingType type = trackingInfo.getmType();

        // The four known types each map to a message. Personal tracking splits on whether
        // permission is checked at send time. Any other value, including null, gives a
        // required-style unknown-type message.
        if (type == TrackingType.ANONYMOUS) {
            trackingTypeStr = resourceBundle.getString("newJobs/workflow.msg.anonymousTracking");
        } else if (type == TrackingType.BLIND) {
            trackingTypeStr = resourceBundle.getString("newJobs/workflow.msg.blindTracking");
        } else if (type == TrackingType.UNIQUE) {
            trackingTypeStr = resourceBundle.getString("newJobs/workflow.msg.uniqueTracking");
        } else if (type == TrackingType.PERSONAL) {
            if (!trackingInfo.ismPermissionBasedAtSendtime()) {
                trackingTypeStr = resourceBundle.getString("newJobs/workflow.msg.personalTracking");
            } else {
                trackingTypeStr = resourceBundle.getString("newJobs/workflow.msg.permissionBasedPersonalTracking");
            }
        } else {
            trackingTypeStr = getMissingText(resourceBundle, "newJobs/workflow.msg.trackingTypeUnknown", true);
        }

        // The chosen type text becomes the parameter of the trackingType message, which forms the
        // first summary part.
        trackingTypeStr =
                Util.format(
                        resourceBundle,
                        "newJobs/workflow.msg.trackingType",
                        trackingTypeStr);

        // Link tracking
        String trackingLinkTypeStr;
        final TrackingMode mode = trackingInfo.getmTrackingMode();
        // Any mode other than automatic links, including null, is reported as user-defined link
        // tracking.
        if (mode == TrackingMode.ON_AUTOMATIC_LINKS) {
            trackingLinkTypeStr = resourceBundle.getString("newJobs/workflow.msg.automaticLinkTracking");
        } else {
            trackingLinkTypeStr = resourceBundle.getString("newJobs/workflow.msg.userDefinedLinkTracking");
        }

        trackingLinkTypeStr =
                Util.format(
                        resourceBundle,
                        "newJobs/workflow.msg.linkTracking",
                        trackingLinkTypeStr);

        // summary str
        final String summary = trackingTypeStr + SUMMARY_SEPARATOR + trackingLinkTypeStr;

        // Example: with unique tracking and automatic links, the summary is the formatted type
        // part, the separator and the formatted link part.
        return new ZStep(
                jobDetailState,
                enabledState,
                onClick,
                isComplete,
                resourceBundle.getString("newJobs/workflow.msg.trackingEnabled"),
                summary);
    }

    /**
     * The state line shows the sender, and the summary shows the reply-to address plus an optional
     * bounce-handling part controlled by a user preference.
     */
    @NotNull
    private ZStep getSenderStep(
            @NotNull MailJob job,
            UserRightType jobRights,
            boolean aIsAutomaticallyDefined,
            @NotNull ResourceBundle resourceBundle,
            HttpSession session) {

        final SenderInfo senderInfo = job.getmSender();
        final boolean hasRightsForUI = User.checkRights(UserRightType.SENDER_DEFINITION, jobRights);
        final String jobDetailState = hasRightsForUI ? "editSender" : "viewSender";
        // The automatic-definition flag alone makes the sender step complete.
        final boolean isComplete = aIsAutomaticallyDefined || senderInfo.ismComplete();

        StepEnabledState enabledState = StepEnabledState.DISABLED_NORMAL;
        String onClick = "";

        // Same enablement rule as the content and tracking steps, checked against the sender step
        // state and the sender-definition right.
        if (job.getWorkflowStepState(WorkflowStepType.SENDER) != WorkflowStateType.DISABLED &&
                (hasRightsForUI ? !aIsAutomaticallyDefined : isComplete)) {
            // enabled
            enabledState = StepEnabledState.ENABLED_NORMAL;
            onClick = "selectJobDetail('" + jobDetailState + "')";
        }

        // An incomplete sender gives an empty state line and a required-style missing message; no
        // addresses are read in that case.
        if (!isComplete) {
            return new ZStep(
                    jobDetailState,
                    enabledState,
                    onClick,
                    false,
                    "",
                    getMissingText(resourceBundle, "newJobs/workflow.msg.senderUndefined", true));
        }

        // fetch encoded parts
        final String encodedSenderAddress = Util.encodeHTMLString(senderInfo.getmAddress());
        // This check runs only when Java assertions are enabled.
        assert encodedSenderAddress != null;

        // The name may come back null or empty; the display line below falls back to the address
        // alone.
        final String encodedSenderName = Util.encodeHTMLString(senderInfo.getmName());

        final String encodedReplyToAddress;
        final String replyToAddress = senderInfo.getmReplyToAddress();
        // A missing reply-to address uses the not-required style because the sender step can be
        // complete without it.
        if (replyToAddress == null || replyToAddress.isEmpty()) {
            encodedReplyToAddress = getMissingText(resourceBundle, "newJobs/workflow.msg.replyToAddressUndefined", false);
        } else {
            encodedReplyToAddress = Util.encodeHTMLString(replyToAddress);
        }

        final String replyToDisplay =
                Util.format(resourceBundle, "newJobs/workflow.msg.replyToAddress", encodedReplyToAddress);

        // check, if the bounce handling option should be displayed in the page
        String bounceDisplay = null;
        // Hidden preference with default false; the bounce part of the summary appears only when
        // it is set. The value is read as Boolean, so it must be stored as one.
        final boolean showBounceOption =
                PreferencesUser.getFromSession(session).getDefaultEntry(
                PreferencesUser.Key.HIDDEN__CUSTOM_BOUNCE_HANDLING_OPTION_SHOWN, false);
        // The whole bounce part is built only when the preference is set. Otherwise bounceDisplay
        // stays null and nothing is appended.
        if (showBounceOption) {
            final String encodedBounceAddress;
            final String bounceAddress = senderInfo.getmBounceAddress();
            // Automatic bounce handling is shown when no bounce address is set, or for list posts:
            // a listserv list with STANDARD contribution, or a hosted recipient list whose source
            // is a standard post. The casts depend on getRecipientsType matching the class of
            // getmRecipients.
            if (bounceAddress == null || bounceAddress.isEmpty() ||
                    // ignore bounce address for list posts
                    (job.getRecipientsType() == RecipientsType.LISTSERV_LIST &&
                            ((ListservListRecipients)job.getmRecipients()).getmListservList().getmListContributionType() == ListContributionType.STANDARD) ||
                    (job.getRecipientsType() == RecipientsType.HOSTED_RECIPIENT_LIST &&
                     ((HostedRecipientListRecipients)job.getmRecipients()).getSource().isStandardPost())) {
                encodedBounceAddress = resourceBundle.getString("newJobs/workflow.msg.automaticBounceHandling");
            } else {
                // Otherwise the encoded bounce address becomes the parameter of the
                // manual-handling message.
                encodedBounceAddress = Util.format(
                        resourceBundle,
                        "newJobs/workflow.msg.manualBounceHandling",
                        Util.encodeHTMLString(bounceAddress));
            }
            bounceDisplay = Util.format(resourceBundle, "newJobs/workflow.msg.bounceHandling", encodedBounceAddress);
        }

        // Both parts are already HTML-encoded, so the angle brackets are written as entities.
        // Example: name "A" and address "a@x" give "A &lt;a@x&gt;". Without a name, only the
        // address is shown.
        final String escapedSenderAndAddress =
                encodedSenderName != null && !encodedSenderName.isEmpty()
                        ? encodedSenderName + " &lt;" + encodedSenderAddress + "&gt;"
                        : encodedSenderAddress;

        // Example summary with the bounce option shown: the formatted reply-to part, then the
        // separator, then the formatted bounce-handling part.
        return new ZStep(
                jobDetailState,
                enabledState,
                onClick,
                true,
                escapedSenderAndAddress,
                replyToDisplay + (bounceDisplay != null ? SUMMARY_SEPARATOR + bounceDisplay : ""));
    }

    /**
     * The schedule step has a single detail name. It is enabled only with a non-DISABLED schedule
     * step state, the schedule right and no automatic definition, so unlike content, a complete
     * schedule does not open it for users without the right.
     */
    @NotNull
    private ZStep getScheduleStep(
            @NotNull MailJob job,
            UserRightType jobRights,
            boolean aIsAutomaticallyDefined,
            @NotNull ResourceBundle resourceBundle,
            @NotNull HttpSession session) {

        final ScheduleInfo scheduleInfo = job.getmScheduleInfo();
        // only one right defined; full editing on page
        // but the step is only enabled, if job is in a state where scheduling is possible
        String jobDetailState = "editSchedule";
        boolean isComplete = aIsAutomaticallyDefined || scheduleInfo.ismComplete();

        StepEnabledState enabledState = StepEnabledState.DISABLED_NORMAL;
        String onClick = "";

        if (job.getWorkflowStepState(WorkflowStepType.SCHEDULE) != WorkflowStateType.DISABLED &&
                User.checkRights(UserRightType.SCHEDULE, jobRights) &&
                !aIsAutomaticallyDefined) {
            // enabled
            enabledState = StepEnabledState.ENABLED_NORMAL;
            onClick = "selectJobDetail('" + jobDetailState + "')";
        }

        // An incomplete schedule gives an empty state line and a required-style missing message.
        if (!isComplete) {
            return new ZStep(
                    jobDetailState,
                    enabledState,
                    onClick,
                    false,
                    "",
                    getMissingText(resourceBundle, "newJobs/workflow.msg.scheduleUndefined", true));
        }

        // get schedule text
        String scheduleTextStr;
        // The three supported schedule types each produce a state line. A timed send shows its
        // send time formatted for the session and HTML-encoded. Any other type throws an Error
        // that ends the constructor.
        if (scheduleInfo.getmScheduleType() == ScheduleType.IMMEDIATELY) {
            scheduleTextStr = resourceBundle.getString("newJobs/workflow.msg.sendImmediately");
        } else if (scheduleInfo.getmScheduleType() == ScheduleType.TRIGGERED) {
            scheduleTextStr = resourceBundle.getString("newJobs/workflow.msg.sendTriggered");
        } else if (scheduleInfo.getmScheduleType() == ScheduleType.TIMED) {
            scheduleTextStr =
                    Util.format(
                            resourceBundle,
                            "newJobs/workflow.msg.sendAt",
                            Util.encodeHTMLString(DateUtil.getDateTimeString(
                                    scheduleInfo.getmSendTime().getTimeInMillis(),
                                    session)));
        } else {
            throw new Error("Should never happen: Unsupported schedule type");
        }

        // Only repeating deliveries get a summary. A NORMAL repeat type falls through to the empty
        // summary at the end.
        if (scheduleInfo.getmRepeatType() != DeliveryRepeatType.NORMAL) {
            String autoRepeatTypeStr;
            // Triggered repeats use a fixed message. Other repeats show either an open-ended
            // message, when no end time is set, or the formatted repeat-until time.
            if (scheduleInfo.getmScheduleType() == ScheduleType.TRIGGERED) {
                autoRepeatTypeStr = resourceBundle.getString("newJobs/workflow.msg.autoRepeatTriggered");
            } else if (scheduleInfo.getmRepeatUntil() == null) {
                // open-ended
                autoRepeatTypeStr = resourceBundle.getString("newJobs/workflow.msg.autoRepeatOpenEnded");
            } else {
                autoRepeatTypeStr =
                        Util.format(
                                resourceBundle,
                                "newJobs/workflow.msg.autoRepeatUntil",
                                Util.encodeHTMLString(DateUtil.getDateTimeString(
                                        scheduleInfo.getmRepeatUntil().getTimeInMillis(),
                                        session)));
            }

            // The chosen repeat description becomes the parameter of the autoRepeatType message.
            autoRepeatTypeStr =
                    Util.format(
                            resourceBundle,
                            "newJobs/workflow.msg.autoRepeatType",
                            autoRepeatTypeStr);

            String autoRepeatIntervalStr = "";
            // Triggered repeats get no interval part. For the others, the interval is prefixed
            // with the separator so it follows the repeat type.
            if (scheduleInfo.getmScheduleType() != ScheduleType.TRIGGERED) {
                // The size and the unit's string form are joined with a space, so a size of 2
                // gives "2 " followed by the unit text, then the whole string is HTML-encoded.
                autoRepeatIntervalStr =
                        Util.encodeHTMLString(
                                scheduleInfo.getmAutoRepeatIntervalSize() + " " + scheduleInfo.getmAutoRepeatIntervalUnit());
                autoRepeatIntervalStr =
                        Util.format(
                                resourceBundle,
                                "newJobs/workflow.msg.autoRepeatInterval",
                                autoRepeatIntervalStr);
                autoRepeatIntervalStr = SUMMARY_SEPARATOR + autoRepeatIntervalStr;
            }

            // The summary is the repeat type, optionally followed by the separator and the
            // interval.
            return new ZStep(
                    jobDetailState,
                    enabledState,
                    onClick,
                    true,
                    scheduleTextStr,
                    autoRepeatTypeStr + autoRepeatIntervalStr);
        }

        // A one-time delivery has no summary line.
        return new ZStep(
                jobDetailState,
                enabledState,
                onClick,
                true,
                scheduleTextStr,
                "");
    }

    /**
     * The test step's completion comes from the test info or the automatic-definition flag, but a
     * missing test result still returns an incomplete row.
     */
    @NotNull
    private ZStep getTestStep(
            @NotNull MailJob job,
            UserRightType jobRights,
            boolean aIsAutomaticallyDefined,
            @NotNull ResourceBundle resourceBundle) {

        final TestSendInfo testSendInfo = job.getmTestSendInfo();
        final String jobDetailState = "testSend";
        // Used only when a result string exists; without one the row is reported incomplete even
        // for automatically defined jobs.
        final boolean isComplete = aIsAutomaticallyDefined || testSendInfo.ismComplete();

        StepEnabledState enabledState = StepEnabledState.DISABLED_NORMAL;
        String onClick = "";

        // Same enablement rule as the schedule step, using the test-send right.
        if (job.getWorkflowStepState(WorkflowStepType.TEST_SEND) != WorkflowStateType.DISABLED &&
                User.checkRights(UserRightType.TEST_SEND, jobRights) &&
                !aIsAutomaticallyDefined) {
            // enabled
            enabledState = StepEnabledState.ENABLED_NORMAL;
            onClick = "selectJobDetail('" + jobDetailState + "')";
        }

        final String testResult = testSendInfo.getmTestSendResult();
        // A null or empty result means no test has been recorded yet, shown as a required-style
        // missing message.
        if (testResult == null || testResult.isEmpty()) {
            // result not yet present
            return new ZStep(
                    jobDetailState,
                    enabledState,
                    onClick,
                    false,
                    "",
                    getMissingText(resourceBundle, "newJobs/workflow.msg.testUndefined", true));
        }

        // short info string about test result
        final String resultStr;
        // Only the three result strings "later", "notOK" and "OK" are recognized. Any other value
        // throws an Error that ends the constructor.
        if (testResult.equals("later")) {
            resultStr = resourceBundle.getString("newJobs/workflow.msg.testUnknown");
        } else if (testResult.equals("notOK")) {
            resultStr = resourceBundle.getString("newJobs/workflow.msg.testFailed");
        } else if (testResult.equals("OK")) {
            resultStr = resourceBundle.getString("newJobs/workflow.msg.testPassed");
        } else {
            throw new Error("Should not happen: Unknown test result");
        }

        // The result message goes into the summary; the state line stays empty.
        return new ZStep(
                jobDetailState,
                enabledState,
                onClick,
                isComplete,
                "", // no main info
                Util.format(resourceBundle, "newJobs/workflow.msg.testResult", resultStr));
    }

    /**
     * The authorize step never reports completion and has no state line. Its summary is the same
     * authorize message as the placeholder.
     */
    @NotNull
    private ZStep getAuthorizeStep(
            @NotNull MailJob job,
            UserRightType jobRights,
            boolean aIsAutomaticallyDefined,
            @NotNull ResourceBundle resourceBundle) {

        // information and button to authorize stored here,
        // but the step is only enabled, if the workflow state allows it

        String jobDetailState = "authorizeSending";

        StepEnabledState enabledState = StepEnabledState.DISABLED_NORMAL;
        String onClick = "";

        // Same enablement rule as the schedule and test steps, using the authorize right.
        if (job.getWorkflowStepState(WorkflowStepType.AUTHORIZE) != WorkflowStateType.DISABLED &&
                User.checkRights(UserRightType.AUTHORIZE, jobRights) &&
                !aIsAutomaticallyDefined) {
            // enabled
            enabledState = StepEnabledState.ENABLED_NORMAL;
            onClick = "selectJobDetail('" + jobDetailState + "')";
        }

        return new ZStep(
                jobDetailState,
                enabledState,
                onClick,
                false,
                "",
                resourceBundle.getString("newJobs/workflow.msg.authorizeSending"));
    }

    /**
     * Wraps a bundle message in a span whose class tells required from optional. The message is
     * inserted as stored, without encoding. For example, required true gives a span with class
     * missingRequired around the message text.
     */
    @NotNull
    private static String getMissingText(
            @NotNull ResourceBundle resourceBundle,
            @NotNull String mfKey,
            boolean required) {
        return "<span class=\"" + (required ? "missingRequired" : "missingNotRequired") + "\">" +
                resourceBundle.getString(mfKey) +
                "</span>";
    }
}
