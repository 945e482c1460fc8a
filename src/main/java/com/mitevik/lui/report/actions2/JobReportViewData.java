/*
 * Builds the view data for a job report settings page. prepareSettings copies the user's saved job
 * report settings, checks each selected mail job for the event kinds it can report, and drops or
 * fills in data source settings to match. It then copies those settings into page-bound fields and
 * builds the localized option list for every select control. The page writes its choices back
 * through the string or boolean setters, and applyDataSourcesSettings turns those fields into a
 * new data source definition inside the working settings. prepareSettings must run first, because
 * it sets mReportSettings, mSelectedJobs, the option lists and the DataSourcesDisplayList that
 * QuickReport builds from this object.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.TrackedElementsInfo;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.QuickReport;
import com.mitevik.lui.report.model.ReportResult;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.JobReportDataSourceDefinition;
import com.mitevik.lui.report.model.it012.JobReportDataSourceDefinition.ClickLocationAwareBundling;
import com.mitevik.lui.report.model.it012.JobReportSettings;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.trk.store.EventType;

import java.awt.Color;
import java.util.Collection;
import java.util.EnumMap;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Extends Struts2ViewData, whose mBundle supplies every localized label in the option lists and
 * the data source rows.
 */
public class JobReportViewData extends Struts2ViewData {

    /**
     * Working settings for the page: the clone() of the user's saved JobReportSettings, or a new
     * JobReportSettings when none is saved. Every data source change below goes through its
     * getDataSources() definition.
     */
    private JobReportSettings mReportSettings;

    /**
     * Job references taken from the selected job list. The availability scan loops over them, and
     * isSingleJobSelected checks their count.
     */
    private Collection<String> mSelectedJobs;

    /**
     * True when any selected job found in the job cache has more than one content variant.
     * Together with the job count, it decides which variant combination choices are offered.
     */
    private boolean mJobWithMultipleVariantsSelected;

    /**
     * Chooses, for each mail job, the content variant ref whose tracked elements are checked
     * during the availability scan.
     */
    private ViewMailJobVariantInfo mViewMailJobVariantInfo;

    /**
     * Option values are VariantCombination names, so the page submits a name that the settings
     * accept as a variant combination string.
     */
    private Vector<HTMLSelectOption> mAvailableJobSeparationTypeChoices;

    /**
     * Option value "true" separates data sources per device type and "false" combines them. The
     * "true" option exists only when mobile events are supported.
     */
    private Vector<HTMLSelectOption> mAvailableDeviceTypeSeparationTypeChoices;

    /**
     * Option value "false" counts original recipients only and "true" includes all forward levels,
     * matching isIncludeAllForwardLevels.
     */
    private Vector<HTMLSelectOption> mAvailableIncludeEventsChoices;

    /**
     * Per-event option lists. An empty value means no data source for that kind, "true" or "false"
     * choose separation, and bundling names choose click grouping, matching what the string
     * setters parse.
     */
    private Vector<HTMLSelectOption> mAvailableOpenRateTypeChoices;
    private Vector<HTMLSelectOption> mAvailableClickRateTypeChoices;
    private Vector<HTMLSelectOption> mAvailableOpenUpsTypeChoices;
    private Vector<HTMLSelectOption> mAvailableClicksTypeChoices;
    private Vector<HTMLSelectOption> mAvailableActionTrackingTypeChoices;
    private Vector<HTMLSelectOption> mAvailableForwardToFriendTypeChoices;
    private Vector<HTMLSelectOption> mAvailableShareIconClicksTypeChoices;
    private Vector<HTMLSelectOption> mAvailableSubscribesTypeChoices;
    private Vector<HTMLSelectOption> mAvailableUnsubscribesTypeChoices;
    /**
     * Filled only through setActionTags. prepareSettings leaves it as it is.
     */
    private Vector<ActionTrackingSettings.ZActionTrackingTagInfo> mActionTags;

    /**
     * Each *Supported flag is true if at least one selected job supports that kind. Each *_Page
     * field mirrors the settings for the form: primitive booleans use false for off, and Boolean
     * or bundling fields use null for no data source.
     */
    private boolean mOpenRateSupported;
    private boolean mOpenRateDataSourcesSelected_Page;
    private boolean mClickRateSupported;
    private boolean mClickRateDataSourcesSelected_Page;
    private boolean mOpenUpsSupported;
    /**
     * Null means no OpenUps data source. Otherwise the value is the per-social-media separation
     * flag read from the settings.
     */
    private Boolean mOpenUpsDataSourcesSelected_Page;
    private boolean mClicksSupported;
    /**
     * Null means no Clicks data source. Otherwise it holds the body-part bundling chosen for
     * clicks.
     */
    private JobReportDataSourceDefinition.ClickLocationAwareBundling mClicksDataSourcesBundling_Page;
    private boolean mActionTrackingSupported;
    /**
     * Null means no action tracking data source. Otherwise it holds the separate-per-action-id
     * flag.
     */
    private Boolean mActionTrackingDataSourcesSelection_Page;
    private boolean mForwardToFriendSupported;
    private boolean mForwardToFriendDataSourcesSelected_Page;
    private boolean mShareIconClicksSupported;
    /**
     * Same scheme as the Clicks bundling field, applied to share icon click settings.
     */
    private JobReportDataSourceDefinition.ClickLocationAwareBundling mShareIconClicksDataSourcesBundling_Page;
    private boolean mSubscribesSupported;
    /**
     * Null means no subscribes data source. Otherwise it holds the per-social-media separation
     * flag.
     */
    private Boolean mSubscribesDataSourcesSelection_Page;
    private boolean mUnsubscribesSupported;
    private boolean mUnsubscribesDataSourcesSelected_Page;

    /**
     * True when at least one selected job's send date passes the DataConverter mobile reporting
     * check. It gates the per-device-type option.
     */
    private boolean mMobileEventsSupported;

    private boolean mContentVariantsSeparately;

    /**
     * Rows and per-type counts shown on the page. It is rebuilt at the end of prepareSettings and
     * by prepareDataSourcesDisplayList.
     */
    private DataSourcesDisplayList mDataSourcesDisplayList;

    /**
     * The bundle goes to Struts2ViewData and is read later as mBundle for every label.
     */
    public JobReportViewData(
        ResourceBundle bundle
    ) {
        super(bundle);
    }

    /**
     * Fills every field the page reads. selectedJobs, user and aMailJobVariantInfo are
     * dereferenced, so they must not be null. When preferencesUser is null, mReportSettings keeps
     * whatever value it already had, so it must already be set. InternalServerException comes from
     * building the data source list at the end.
     */
    public void prepareSettings(
        JobList selectedJobs,
        PreferencesUser preferencesUser,
        User user,
        ViewMailJobVariantInfo aMailJobVariantInfo
    ) throws InternalServerException {
        mViewMailJobVariantInfo = aMailJobVariantInfo;

        //очистим availability для того, чтобы корректно ее вычислить
        mOpenUpsSupported = false;
        // The support flags below are ORed across jobs, so they must start false. Open rate and
        // click rate are derived from them after the loop, so they need no reset here.
        mClicksSupported = false;
        mActionTrackingSupported = false;
        mForwardToFriendSupported = false;
        mShareIconClicksSupported = false;
        mSubscribesSupported = false;
        mUnsubscribesSupported = false;
        mMobileEventsSupported = false;

        // The settings are taken from the REPORT / JOB_REPORT_SETTINGS preference entry, and a new
        // JobReportSettings is used when that entry is absent.
        if(preferencesUser != null) {
            JobReportSettings originalSettings = (JobReportSettings)preferencesUser.get(
                PreferencesUser.Key.REPORT,
                PreferencesUser.Entry.JOB_REPORT_SETTINGS
            );
            if(originalSettings != null) {
                // The page edits the result of clone() instead of the object held by the
                // preferences.
                mReportSettings = (JobReportSettings)originalSettings.clone();
            }
            else {
                mReportSettings = new JobReportSettings();
            }
        }

        // Later setters on this definition change the data sources of mReportSettings in place,
        // because this reference is kept for the whole method.
        JobReportDataSourceDefinition dataSourceDefinition = mReportSettings.getDataSources();

        mSelectedJobs = selectedJobs.getSelectedJobs();

        // Jobs are resolved by reference through the shared job cache.
        final JobCache jc = LUIMain.getJobCache();

        // When the user has the open metric disabled, OpenUps is never checked and open rate is
        // derived as false.
        final boolean userOpenMetricEnabled = user.isOpenRateMetricEnabled();

        // Reset because this flag is also ORed across jobs.
        mJobWithMultipleVariantsSelected = false;

        // Проверить квинтэссенцию выбранных job'ов на возможность получения соответствующих статистик
        for (String jobRef : mSelectedJobs)
        {
            // A job missing from the cache adds nothing. If every job is missing, every support
            // flag stays false and the variant flag stays false.
            final MailJob mailJob = jc.getJob(jobRef);
            if (mailJob == null) continue;

            // The job's read lock stays held while its tracked elements, send date and content
            // variants are read. Try-with-resources releases it after each job, even on an
            // exception.
            try(Sync.Lock l = Sync.getReadLock(mailJob))
            {
                // Tracked element info is built for the content variant chosen for this job by the
                // variant info, not for all variants.
                final TrackedElementsInfo teInfo = new TrackedElementsInfo(
                    mailJob,
                    mViewMailJobVariantInfo.getSelectedContentVariantRef(mailJob)
                );

                // The forward-level setting comes from the working settings. It affects whether
                // isPossible counts events from forwarded copies.
                boolean includeAllForwardLevels = dataSourceDefinition.isIncludeAllForwardLevels();

                if(userOpenMetricEnabled){
                    mOpenUpsSupported = mOpenUpsSupported || teInfo.isPossible(EventType.OPEN_UP, includeAllForwardLevels);
                }

                // Because of ||, once a flag is true, isPossible is not called again for that
                // event type on later jobs.
                mClicksSupported = mClicksSupported || teInfo.isPossible(EventType.CLICK, includeAllForwardLevels);

                mActionTrackingSupported = mActionTrackingSupported || teInfo.isPossible(EventType.ACTION, includeAllForwardLevels);

                mForwardToFriendSupported = mForwardToFriendSupported || teInfo.isPossible(EventType.EMAIL_FORWARD, includeAllForwardLevels);

                mShareIconClicksSupported = mShareIconClicksSupported || teInfo.isPossible(EventType.SOCIAL_SHARE, includeAllForwardLevels);

                mSubscribesSupported = mSubscribesSupported || teInfo.isPossible(EventType.SOCIAL_SUBSCRIBE, includeAllForwardLevels);

                mUnsubscribesSupported = mUnsubscribesSupported || teInfo.isPossible(EventType.UNSUBSCRIBE, includeAllForwardLevels);

                // Mobile reporting support is judged only from the job's send timestamp in
                // milliseconds.
                mMobileEventsSupported = mMobileEventsSupported
                    || DataConverter.isTimestampAfterUpgradeToMobileReportingSupport(mailJob.getmSendDate().getTime());

                // A null ref array or one with a single entry counts as a single variant. For
                // example, refs {3, 4} set the flag.
                final int[] cvis = mailJob.getContentVariants().getAllContentVariantRefs();
                mJobWithMultipleVariantsSelected = mJobWithMultipleVariantsSelected || cvis != null && cvis.length > 1;
            }
        }

        // Example: with the open metric on and no clicks but unsubscribes possible, the result is
        // true. With the open metric off, it is always false, whatever the event flags are.
        mOpenRateSupported = userOpenMetricEnabled && (mClicksSupported || mShareIconClicksSupported || mSubscribesSupported || mUnsubscribesSupported);
        // Needs both kinds. For example, clicks possible but no share icon clicks gives false, so
        // the click rate settings are cleared below.
        mClickRateSupported = mClicksSupported && mShareIconClicksSupported;

        //если нет Open Rate, то удаляем из настроек Open Rate
        //если нет Click Rate - то удаляем из настроек Click Rate
        if (!mOpenRateSupported) {
            // Setting null removes the open rate data source, so a saved open rate choice is
            // dropped when it cannot be reported.
            dataSourceDefinition.setOpenRateDataSourcesSettings(null);

            //если настроек OpenUps нет, подставляем настройки по умолчанию
            if (mOpenUpsSupported && dataSourceDefinition.getOpenUpsDataSourcesSettings() == null) {
                // Gives OpenUps a default, created with flag false, when it is reportable but has
                // no saved settings.
                dataSourceDefinition.setOpenUpsDataSourcesSettings(new JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings(false));
            }
        }
        if (!mClickRateSupported) {
            dataSourceDefinition.setClickRateDataSourcesSettings(null);

            //если настроек Clicks нет, подставляем настройки по умолчанию
            if (mClicksSupported && dataSourceDefinition.getClicksDataSourcesSettings() == null) {
                // Default Clicks settings use BUNDLED when clicks are reportable but none are
                // saved.
                dataSourceDefinition.setClicksDataSourcesSettings(new JobReportDataSourceDefinition.ZClickDataSourceSettings(ClickLocationAwareBundling.BUNDLED));
            }

            //если настроек ShareClicks нет, подставляем настройки по умолчанию
            if (mShareIconClicksSupported && dataSourceDefinition.getShareIconClicksDataSourcesSettings() == null) {
                // Share icon clicks get the same BUNDLED default under the same condition.
                dataSourceDefinition.setShareIconClicksDataSourcesSettings(new JobReportDataSourceDefinition.ZClickDataSourceSettings(ClickLocationAwareBundling.BUNDLED));
            }
        }


        // Создать значения для отображения в HTML
        mOpenRateDataSourcesSelected_Page = dataSourceDefinition.getOpenRateDataSourcesSettings() != null;
        // From here on, the _Page fields mirror the adjusted definition. Settings without options
        // become presence flags, and those with one option become that value or null, so the form
        // preselects what is stored.
        mClickRateDataSourcesSelected_Page = dataSourceDefinition.getClickRateDataSourcesSettings() != null;

        final JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings openUpsDataSourcesSettings = dataSourceDefinition.getOpenUpsDataSourcesSettings();
        // Null here is rendered as "" by the getter, which selects the "no OpenUps" option.
        mOpenUpsDataSourcesSelected_Page = openUpsDataSourcesSettings == null
            ? null
            : openUpsDataSourcesSettings.mSeparatePerSocialMediaRef;

        final JobReportDataSourceDefinition.ZClickDataSourceSettings clicksDataSourcesSettings = dataSourceDefinition.getClicksDataSourcesSettings();
        // Null here is rendered as "", which selects the "no clicks" option.
        mClicksDataSourcesBundling_Page = clicksDataSourcesSettings == null
            ? null
            : clicksDataSourcesSettings.mBodyPartBundling;

        final JobReportDataSourceDefinition.ZActionTrackingDataSourceSettings actionTrackingDataSourcesSelection_Page = dataSourceDefinition.getActionTrackingDataSourcesSettings();
        // Unboxed later only after a null check, since null means no action tracking data source.
        mActionTrackingDataSourcesSelection_Page = actionTrackingDataSourcesSelection_Page == null
            ? null
            : actionTrackingDataSourcesSelection_Page.mSeparatePerActionId;

        mForwardToFriendDataSourcesSelected_Page = dataSourceDefinition.getForwardToFriendDataSourcesSettings() != null;

        final JobReportDataSourceDefinition.ZClickDataSourceSettings shareIconClicksDataSourcesSettings = dataSourceDefinition.getShareIconClicksDataSourcesSettings();
        mShareIconClicksDataSourcesBundling_Page = shareIconClicksDataSourcesSettings == null
            ? null
            : shareIconClicksDataSourcesSettings.mBodyPartBundling;

        final JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings subscribesDataSourcesSelection_Page = dataSourceDefinition.getSubscribesDataSourcesSettings();
        mSubscribesDataSourcesSelection_Page = subscribesDataSourcesSelection_Page == null
            ? null
            : subscribesDataSourcesSelection_Page.mSeparatePerSocialMediaRef;

        mUnsubscribesDataSourcesSelected_Page = dataSourceDefinition.getUnsubscribesDataSourcesSettings() != null;

        // The list is rebuilt on every call. The "false" (combine) option is always present, and
        // "true" is added first only when mobile events are supported.
        mAvailableDeviceTypeSeparationTypeChoices = new Vector<>();
        if(mMobileEventsSupported) {
            mAvailableDeviceTypeSeparationTypeChoices.add(
                new HTMLSelectOption(
                    Boolean.TRUE.toString(),
                    mBundle.getString("handledJobs/quickReport.msg.separateDataSourcesPerDeviceType")
                )
            );
        }
        mAvailableDeviceTypeSeparationTypeChoices.add(
            new HTMLSelectOption(
                Boolean.FALSE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.combineDataSourcesForAllDeviceTypes")
            )
        );

        mAvailableJobSeparationTypeChoices = new Vector<>();
        // Example: one job with two variants gives three choices and forces SELECTED_VARIANT_ONLY
        // into the settings, overriding the saved combination. Two jobs where any has several
        // variants give three per-job choices. No multi-variant job gives two choices.
        if (isSingleJobSelected() && mJobWithMultipleVariantsSelected) {
            mReportSettings.getDataSources().setVariantCombination_String(JobReportDataSourceDefinition.VariantCombination.SELECTED_VARIANT_ONLY.toString());
            mAvailableJobSeparationTypeChoices.add(new HTMLSelectOption(JobReportDataSourceDefinition.VariantCombination.SELECTED_VARIANT_ONLY.toString(), mBundle.getString("handledJobs/quickReport.msg.selectedVariant")));
            mAvailableJobSeparationTypeChoices.add(new HTMLSelectOption(JobReportDataSourceDefinition.VariantCombination.JOBS_AND_VARIANTS_SEPARATELY.toString(), mBundle.getString("handledJobs/quickReport.msg.separateVariantsOfJob")));
            mAvailableJobSeparationTypeChoices.add(new HTMLSelectOption(JobReportDataSourceDefinition.VariantCombination.JOBS_AND_VARIANTS_COMBINED.toString(), mBundle.getString("handledJobs/quickReport.msg.combineVariantsOfJob")));
        }
        else if (mJobWithMultipleVariantsSelected) {
            mAvailableJobSeparationTypeChoices.add(new HTMLSelectOption(JobReportDataSourceDefinition.VariantCombination.JOBS_AND_VARIANTS_SEPARATELY.toString(), mBundle.getString("handledJobs/quickReport.msg.separateDataSourcesPerJobVariantsSeparately")));
            mAvailableJobSeparationTypeChoices.add(new HTMLSelectOption(JobReportDataSourceDefinition.VariantCombination.JOBS_SEPARATELY_VARIANTS_COMBINED.toString(), mBundle.getString("handledJobs/quickReport.msg.separateDataSourcesPerJobVariantsCombined")));
            mAvailableJobSeparationTypeChoices.add(new HTMLSelectOption(JobReportDataSourceDefinition.VariantCombination.JOBS_AND_VARIANTS_COMBINED.toString(), mBundle.getString("handledJobs/quickReport.msg.combineDataSourcesForAllJobsAndVariants")));
        }
        else {
            mAvailableJobSeparationTypeChoices.add(new HTMLSelectOption(JobReportDataSourceDefinition.VariantCombination.JOBS_AND_VARIANTS_SEPARATELY.toString(), mBundle.getString("handledJobs/quickReport.msg.separateDataSourcesPerJob")));
            mAvailableJobSeparationTypeChoices.add(new HTMLSelectOption(JobReportDataSourceDefinition.VariantCombination.JOBS_AND_VARIANTS_COMBINED.toString(), mBundle.getString("handledJobs/quickReport.msg.combineDataSourcesForAllJobs")));
        }

        // Labels are looked up in the bundle. A missing key makes ResourceBundle.getString throw
        // MissingResourceException.
        mAvailableIncludeEventsChoices = new Vector<>();
        mAvailableIncludeEventsChoices.add(new HTMLSelectOption(Boolean.FALSE.toString(), mBundle.getString("handledJobs/quickReport.label.oriRecipientsOnly")));
        mAvailableIncludeEventsChoices.add(new HTMLSelectOption(Boolean.TRUE.toString(), mBundle.getString("handledJobs/quickReport.label.includeAllForwardLevels")));

        //тип Open Rate
        mAvailableOpenRateTypeChoices = new Vector<>();
        // Open rate is a plain on/off choice, bound to the boolean setter.
        mAvailableOpenRateTypeChoices.add(new HTMLSelectOption(Boolean.FALSE.toString(), mBundle.getString("handledJobs/quickReport.msg.noOpenRate")));
        mAvailableOpenRateTypeChoices.add(new HTMLSelectOption(Boolean.TRUE.toString(), mBundle.getString("handledJobs/quickReport.msg.openRate")));

        //Типы Click Rate
        mAvailableClickRateTypeChoices = new Vector<>();
        mAvailableClickRateTypeChoices.add(new HTMLSelectOption(Boolean.FALSE.toString(), mBundle.getString("handledJobs/quickReport.msg.noClickRate")));
        mAvailableClickRateTypeChoices.add(new HTMLSelectOption(Boolean.TRUE.toString(), mBundle.getString("handledJobs/quickReport.msg.clickRate")));

        //Типы сепарации OpenUps.
        mAvailableOpenUpsTypeChoices = new Vector<>();
        // With all forward levels included there are three options: none, "false" and "true".
        // Otherwise there are only none and one OpenUps option. The label shows as open rate when
        // open rate itself is unsupported.
        if (dataSourceDefinition.isIncludeAllForwardLevels()) {
            mAvailableOpenUpsTypeChoices.add(
                new HTMLSelectOption(
                    "",
                    mBundle.getString("handledJobs/quickReport.msg.noOpenUps")));
            mAvailableOpenUpsTypeChoices.add(
                new HTMLSelectOption(
                    Boolean.FALSE.toString(),
                    mBundle.getString(mOpenRateSupported
                        ? "handledJobs/quickReport.msg.openUps"
                        : "handledJobs/quickReport.msg.openRate"
                    )
                )
            );
            mAvailableOpenUpsTypeChoices.add(
                new HTMLSelectOption(
                    Boolean.TRUE.toString(),
                    mBundle.getString(mOpenRateSupported
                        ? "handledJobs/quickReport.msg.openUpsSeparate"
                        : "handledJobs/quickReport.msg.openRateSeparate"
                    )
                )
            );
        }
        else {
            mAvailableOpenUpsTypeChoices.add(
                new HTMLSelectOption(
                    "",
                    mBundle.getString("handledJobs/quickReport.msg.noOpenUps")));
            // The value carries the current selection. If the stored flag is true, the option
            // value is "true", so re-submitting keeps it. If it is null, the value is "false".
            mAvailableOpenUpsTypeChoices.add(
                new HTMLSelectOption(
                    mOpenUpsDataSourcesSelected_Page == null
                        ? Boolean.FALSE.toString()
                        : mOpenUpsDataSourcesSelected_Page.toString(),
                    mBundle.getString(mOpenRateSupported
                        ? "handledJobs/quickReport.msg.openUps"
                        : "handledJobs/quickReport.msg.openRate"
                    )
                )
            );
        }

        //Тип сепарации Clicks
        mAvailableClicksTypeChoices = new Vector<>();
        // The empty value means no clicks, and the other values are ClickLocationAwareBundling
        // names that setClicksDataSourcesBundling_Page parses with valueOf. The BUNDLED label
        // reads as click rate when click rate is unsupported.
        mAvailableClicksTypeChoices.add(
            new HTMLSelectOption(
                "",
                mBundle.getString("handledJobs/quickReport.msg.noClicks")));
        mAvailableClicksTypeChoices.add(
            new HTMLSelectOption(
                ClickLocationAwareBundling.BUNDLED.toString(),
                mBundle.getString(mClickRateSupported
                    ? "handledJobs/quickReport.msg.clicksBundled"
                    : "handledJobs/quickReport.msg.clickRate"
                )
            )
        );
        mAvailableClicksTypeChoices.add(
            new HTMLSelectOption(
                ClickLocationAwareBundling.SEPARATE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.clicksSeparate")));
        mAvailableClicksTypeChoices.add(
            new HTMLSelectOption(
                ClickLocationAwareBundling.ALIAS_ONLY.toString(),
                mBundle.getString("handledJobs/quickReport.msg.clicksSeparateByAlias")));
        mAvailableClicksTypeChoices.add(
            new HTMLSelectOption(
                ClickLocationAwareBundling.ALIAS_AND_URL.toString(),
                mBundle.getString("handledJobs/quickReport.msg.clicksSeparateByURLAndAlias")));

        //Тип сепарации ActionTracking
        mAvailableActionTrackingTypeChoices = new Vector<>();
        // Values are "", "false" and "true", matching how
        // setActionTrackingDataSourcesSelection_Page maps "" to null and the rest through
        // Boolean.valueOf.
        mAvailableActionTrackingTypeChoices.add(
            new HTMLSelectOption(
                "",
                mBundle.getString("handledJobs/quickReport.msg.noActionTracking")));
        mAvailableActionTrackingTypeChoices.add(
            new HTMLSelectOption(
                Boolean.FALSE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.actionTrackingBundled")));
        mAvailableActionTrackingTypeChoices.add(
            new HTMLSelectOption(
                Boolean.TRUE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.actionTrackingSeparate")));

        //Тип сепарации ForwardToFriend
        mAvailableForwardToFriendTypeChoices = new Vector<>();
        // There is no empty option, because forward-to-friend is bound to a primitive boolean
        // setter.
        mAvailableForwardToFriendTypeChoices.add(
            new HTMLSelectOption(
                Boolean.FALSE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.noForwardToFriend")));
        mAvailableForwardToFriendTypeChoices.add(
            new HTMLSelectOption(
                Boolean.TRUE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.forwardToFriend")));

        //Тип сепарации ShareIconClicks
        mAvailableShareIconClicksTypeChoices = new Vector<>();
        // Share icon clicks offer only none, BUNDLED and SEPARATE, so only those names reach the
        // bundling setter from this list.
        mAvailableShareIconClicksTypeChoices.add(
            new HTMLSelectOption(
                "",
                mBundle.getString("handledJobs/quickReport.msg.noShareIconClicks")
            )
        );
        mAvailableShareIconClicksTypeChoices.add(
            new HTMLSelectOption(
                ClickLocationAwareBundling.BUNDLED.toString(),
                mBundle.getString(mClickRateSupported
                    ? "handledJobs/quickReport.msg.shareIconClicksBundled"
                    : "handledJobs/quickReport.msg.clickRate"
                )
            )
        );

        mAvailableShareIconClicksTypeChoices.add(
            new HTMLSelectOption(
                ClickLocationAwareBundling.SEPARATE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.shareIconClicksSeparate")));

        //Тип сепарации Subscribes
        mAvailableSubscribesTypeChoices = new Vector<>();
        // Same three-value scheme as action tracking, parsed by
        // setSubscribesDataSourcesSelection_Page.
        mAvailableSubscribesTypeChoices.add(
            new HTMLSelectOption(
                "",
                mBundle.getString("handledJobs/quickReport.msg.noSubscribes")));
        mAvailableSubscribesTypeChoices.add(
            new HTMLSelectOption(
                Boolean.FALSE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.subscribesBundled")));
        mAvailableSubscribesTypeChoices.add(
            new HTMLSelectOption(
                Boolean.TRUE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.subscribesSeparate")));

        //Тип сепарации Unsubscribes
        mAvailableUnsubscribesTypeChoices = new Vector<>();
        // On/off only, bound to the primitive boolean setter.
        mAvailableUnsubscribesTypeChoices.add(
            new HTMLSelectOption(
                Boolean.FALSE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.noUnsubscribes")));
        mAvailableUnsubscribesTypeChoices.add(
            new HTMLSelectOption(
                Boolean.TRUE.toString(),
                mBundle.getString("handledJobs/quickReport.msg.unsubscribes")));

        // Runs last because QuickReport receives this object, after all fields above are set.
        prepareDataSourcesDisplayList(user);
    }

    public boolean isSingleJobSelected() {
        // False before prepareSettings has set the jobs, and false for zero or several selected
        // jobs.
        return mSelectedJobs != null && mSelectedJobs.size() == 1;
    }

    public boolean isJobWithMultipleVariantsSelected() {
        return mJobWithMultipleVariantsSelected;
    }

    public ViewMailJobVariantInfo getViewMailJobVariantInfo() {
        return mViewMailJobVariantInfo;
    }

    public Vector<HTMLSelectOption> getAvailableJobSeparationTypeChoices() {
        return mAvailableJobSeparationTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableDeviceTypeSeparationTypeChoices() {
        return mAvailableDeviceTypeSeparationTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableIncludeEventsChoices() {
        return mAvailableIncludeEventsChoices;
    }

    public Vector<HTMLSelectOption> getAvailableOpenRateTypeChoices() {
        return mAvailableOpenRateTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableClickRateTypeChoices() {
        return mAvailableClickRateTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableOpenUpsTypeChoices() {
        return mAvailableOpenUpsTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableClicksTypeChoices() {
        return mAvailableClicksTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableActionTrackingTypeChoices() {
        return mAvailableActionTrackingTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableForwardToFriendTypeChoices() {
        return mAvailableForwardToFriendTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableShareIconClicksTypeChoices() {
        return mAvailableShareIconClicksTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableSubscribesTypeChoices() {
        return mAvailableSubscribesTypeChoices;
    }

    public Vector<HTMLSelectOption> getAvailableUnsubscribesTypeChoices() {
        return mAvailableUnsubscribesTypeChoices;
    }

    public JobReportSettings getReportSettings() {
        return mReportSettings;
    }

    public Collection<String> getSelectedJobs() {
        return mSelectedJobs;
    }

    public DataSourcesDisplayList getDataSources() {
        return mDataSourcesDisplayList;
    }

    //OpenRate
    public boolean isOpenRateSupported() {
        return mOpenRateSupported;
    }
    public boolean isOpenRateDataSourcesSelected_Page() {
        return mOpenRateDataSourcesSelected_Page;
    }
    public void setOpenRateDataSourcesSelected_Page(boolean aOpenRateDataSourcesSelected) {
        mOpenRateDataSourcesSelected_Page = aOpenRateDataSourcesSelected;
    }

    //ClickRate
    public boolean isClickRateSupported() {
        return mClickRateSupported;
    }
    public boolean isClickRateDataSourcesSelected_Page() {
        return mClickRateDataSourcesSelected_Page;
    }
    public void setClickRateDataSourcesSelected_Page(boolean aClickRateDataSourcesSelected) {
        mClickRateDataSourcesSelected_Page = aClickRateDataSourcesSelected;
    }

    //OpenUps
    public boolean isOpenUpsSupported() {
        return mOpenUpsSupported;
    }
    public String getOpenUpsDataSourcesSelected_Page() {
        // Null maps to "" so the "none" option is selected. Otherwise the result is "true" or
        // "false".
        return mOpenUpsDataSourcesSelected_Page == null
            ? ""
            : String.valueOf(mOpenUpsDataSourcesSelected_Page);
    }
    public void setOpenUpsDataSourcesSelected_Page(String aOpenUpsDataSourcesSelection) {
        // The argument must not be null, since isEmpty is called on it. Boolean.valueOf gives true
        // only for "true" ignoring case, so "yes" becomes false.
        if(aOpenUpsDataSourcesSelection.isEmpty()) {
            mOpenUpsDataSourcesSelected_Page = null;
        }
        else {
            mOpenUpsDataSourcesSelected_Page = Boolean.valueOf(aOpenUpsDataSourcesSelection);
        }
    }

    //Clicks
    public boolean isClicksSupported() {
        return mClicksSupported;
    }
    public String getClicksDataSourcesBundling_Page() {
        // Null maps to "" for the "none" option. Otherwise the result is the enum name, for
        // example "BUNDLED".
        return mClicksDataSourcesBundling_Page == null
            ? ""
            : mClicksDataSourcesBundling_Page.toString();
    }
    public void setClicksDataSourcesBundling_Page(String aClicksDataSourcesBundling) {
        // The argument must not be null. Enum valueOf needs the exact constant name: "SEPARATE"
        // parses, while "separate" throws IllegalArgumentException.
        if(aClicksDataSourcesBundling.isEmpty()) {
            mClicksDataSourcesBundling_Page = null;
        }
        else {
            mClicksDataSourcesBundling_Page = ClickLocationAwareBundling.valueOf(aClicksDataSourcesBundling);
        }
    }

    //MobileEvents
    public boolean isMobileEventsSupported() {
        return mMobileEventsSupported;
    }

    //ActionTracking
    public boolean isActionTrackingSupported() {
        return mActionTrackingSupported;
    }
    public String getActionTrackingDataSourcesSelection_Page() {
        // Null maps to "" for the "none" option, and otherwise to "true" or "false".
        return mActionTrackingDataSourcesSelection_Page == null
            ? ""
            : String.valueOf(mActionTrackingDataSourcesSelection_Page);
    }
    public void setActionTrackingDataSourcesSelection_Page(String aActionTrackingDataSourcesSelection) {
        // "" clears the selection to null. Other strings go through Boolean.valueOf, so anything
        // but "true" in any case becomes false.
        if(aActionTrackingDataSourcesSelection.isEmpty()) {
            mActionTrackingDataSourcesSelection_Page = null;
        }
        else {
            mActionTrackingDataSourcesSelection_Page = Boolean.valueOf(aActionTrackingDataSourcesSelection);
        }
    }

    //ForwardToFriend
    public boolean isForwardToFriendSupported() {
        return mForwardToFriendSupported;
    }
    public boolean isForwardToFriendDataSourcesSelected_Page() {
        return mForwardToFriendDataSourcesSelected_Page;
    }
    public void setForwardToFriendDataSourcesSelected_Page(boolean aForwardToFriendDataSourcesSelection) {
        mForwardToFriendDataSourcesSelected_Page = aForwardToFriendDataSourcesSelection;
    }

    //ShareIconClicks
    public boolean isShareIconClicksSupported() {
        return mShareIconClicksSupported;
    }
    public String getShareIconClicksDataSourcesBundling_Page() {
        // Same mapping as the Clicks getter: null gives "" and otherwise the enum name.
        return mShareIconClicksDataSourcesBundling_Page == null
            ? ""
            : mShareIconClicksDataSourcesBundling_Page.toString();
    }
    public void setShareIconClicksDataSourcesBundling_Page(String aShareIconClicksDataSourcesBundling) {
        // Same parsing rules as setClicksDataSourcesBundling_Page, applied to share icon clicks.
        if(aShareIconClicksDataSourcesBundling.isEmpty()) {
            mShareIconClicksDataSourcesBundling_Page = null;
        }
        else {
            mShareIconClicksDataSourcesBundling_Page = ClickLocationAwareBundling.valueOf(aShareIconClicksDataSourcesBundling);
        }
    }

    //Subscribes
    public boolean isSubscribesSupported() {
        // Unlike the other flags, this one also reads the current forward-level setting. Example:
        // subscribes possible but original recipients only gives false.
        return mSubscribesSupported && mReportSettings.getDataSources().isIncludeAllForwardLevels();
    }
    public String getSubscribesDataSourcesSelection_Page() {
        return mSubscribesDataSourcesSelection_Page == null
            ? ""
            : String.valueOf(mSubscribesDataSourcesSelection_Page);
    }
    public void setSubscribesDataSourcesSelection_Page(String aSubscribesDataSourcesSelection) {
        // "" means no subscribes data source. Other strings go through Boolean.valueOf.
        if(aSubscribesDataSourcesSelection.isEmpty()) {
            mSubscribesDataSourcesSelection_Page = null;
        }
        else {
            mSubscribesDataSourcesSelection_Page = Boolean.valueOf(aSubscribesDataSourcesSelection);
        }
    }

    //Unsubscribes
    public boolean isUnsubscribesSupported() {
        return mUnsubscribesSupported;
    }
    public boolean isUnsubscribesDataSourcesSelected_Page() {
        // This flag is set from the saved settings in prepareSettings and then by the page.
        return mUnsubscribesDataSourcesSelected_Page;
    }
    public void setUnsubscribesDataSourcesSelected_Page(boolean aUnsubscribesDataSourcesSelection) {
        mUnsubscribesDataSourcesSelected_Page = aUnsubscribesDataSourcesSelection;
    }

    public Vector<ActionTrackingSettings.ZActionTrackingTagInfo> getActionTags() {
        return mActionTags;
    }
    /**
     * Stores the given vector reference as is.
     */
    public void setActionTags(Vector<ActionTrackingSettings.ZActionTrackingTagInfo> aActionTags) {
        mActionTags = aActionTags;
    }

    /**
     * Rebuilds the data source definition from the _Page fields and replaces it in
     * mReportSettings. A false flag or null selection leaves that source null, meaning off, and
     * any other value creates new settings from it. Variant combination, device-type separation
     * and forward levels are taken from the current definition. References to the old definition,
     * like the one held during prepareSettings, are not updated.
     */
    public void applyDataSourcesSettings() {
        JobReportDataSourceDefinition originalDataSources = mReportSettings.getDataSources();

        JobReportDataSourceDefinition.ZDataSourceSettingsBase openRateDataSourcesSettings = null;
        // Example: open rate checked on the page gives empty base settings, and unchecked gives
        // null.
        if (mOpenRateDataSourcesSelected_Page) {
            openRateDataSourcesSettings = new JobReportDataSourceDefinition.ZDataSourceSettingsBase();
        }

        JobReportDataSourceDefinition.ZDataSourceSettingsBase clickRateDataSourcesSettings = null;
        if (mClickRateDataSourcesSelected_Page) {
            clickRateDataSourcesSettings = new JobReportDataSourceDefinition.ZDataSourceSettingsBase();
        }

        JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings openUpsDataSourcesSettings = null;
        // Example: a selection of "true" becomes ZSocialMediaDataSourceSettings(true), and ""
        // (null) leaves OpenUps off.
        if(mOpenUpsDataSourcesSelected_Page != null) {
            openUpsDataSourcesSettings = new JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings(mOpenUpsDataSourcesSelected_Page);
        }

        JobReportDataSourceDefinition.ZClickDataSourceSettings clicksDataSourcesSettings = null;
        if(mClicksDataSourcesBundling_Page != null) {
            clicksDataSourcesSettings = new JobReportDataSourceDefinition.ZClickDataSourceSettings(mClicksDataSourcesBundling_Page);
        }

        JobReportDataSourceDefinition.ZActionTrackingDataSourceSettings actionTrackingDataSourcesSettings = null;
        if(mActionTrackingDataSourcesSelection_Page != null) {
            actionTrackingDataSourcesSettings = new JobReportDataSourceDefinition.ZActionTrackingDataSourceSettings(mActionTrackingDataSourcesSelection_Page);
        }

        JobReportDataSourceDefinition.ZDataSourceSettingsBase forwardToFriendDataSourcesSettings = null;
        if(mForwardToFriendDataSourcesSelected_Page) {
            forwardToFriendDataSourcesSettings = new JobReportDataSourceDefinition.ZDataSourceSettingsBase();
        }

        JobReportDataSourceDefinition.ZClickDataSourceSettings shareIconClicksDataSourcesSettings = null;
        if(mShareIconClicksDataSourcesBundling_Page != null) {
            shareIconClicksDataSourcesSettings = new JobReportDataSourceDefinition.ZClickDataSourceSettings(mShareIconClicksDataSourcesBundling_Page);
        }

        JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings subscribesDataSourcesSettings = null;
        if(mSubscribesDataSourcesSelection_Page != null) {
            subscribesDataSourcesSettings = new JobReportDataSourceDefinition.ZSocialMediaDataSourceSettings(mSubscribesDataSourcesSelection_Page);
        }

        JobReportDataSourceDefinition.ZDataSourceSettingsBase unsubscribeDataSourcesSettings = null;
        if(mUnsubscribesDataSourcesSelected_Page) {
            unsubscribeDataSourcesSettings = new JobReportDataSourceDefinition.ZDataSourceSettingsBase();
        }

        // The second constructor argument is passed as a fixed -1.
        mReportSettings.setDataSources(
            new JobReportDataSourceDefinition(
                originalDataSources.getVariantCombination(),
                -1,
                originalDataSources.isSeparatePerDeviceType(),
                originalDataSources.isIncludeAllForwardLevels(),
                openRateDataSourcesSettings,
                clickRateDataSourcesSettings,
                openUpsDataSourcesSettings,
                clicksDataSourcesSettings,
                actionTrackingDataSourcesSettings,
                forwardToFriendDataSourcesSettings,
                shareIconClicksDataSourcesSettings,
                subscribesDataSourcesSettings,
                unsubscribeDataSourcesSettings
            )
        );
    }

    /**
     * Display info for one data source row, with two flags set by DataSourcesDisplayList. They
     * show whether the row starts a new single-job group or a new combination of event kinds
     * compared with the row before it.
     */
    public static class ZDataSourceDetailsInfo
        extends ReportResult.ZDataSourceDisplayInfo {
        public final boolean mJobGroupChange;
        public final boolean mEventTypeChange;


        public ZDataSourceDetailsInfo(
            boolean aJobGroupChange,
            boolean aEventTypeChange,
            String mName,
            Color mColor
        ) {
            super(
                mName,
                mColor
            );

            mJobGroupChange = aJobGroupChange;
            mEventTypeChange = aEventTypeChange;
        }
    }

    /**
     * Inner, non-static class, because it passes the enclosing JobReportViewData and its mBundle
     * to QuickReport.
     */
    public class DataSourcesDisplayList {

        private final Vector<ZDataSourceDetailsInfo> mDataSources;

        /**
         * Number of data sources per type, as returned by QuickReport. The count getters read from
         * it.
         */
        private final EnumMap<QuickReport.DataSourceType, Integer> mDataSourceTypeCounts;

        public DataSourcesDisplayList(
            User user,
            ViewMailJobVariantInfo aMailJobVariantInfo
        ) throws InternalServerException {

            final Vector<ReportEventDataSource> dataSources = new Vector<>();
            // Fills dataSources in display order and returns the per-type counts. The second
            // argument is passed as null.
            mDataSourceTypeCounts = QuickReport.defineEventDataSources(
                dataSources,
                null,
                JobReportViewData.this,
                mBundle,
                user
            );

            mDataSources = new Vector<>();
            ReportEventDataSource previousDataSource = null;
            for (ReportEventDataSource currentDataSource : dataSources) {

                boolean jobGroupChange = false;
                boolean eventTypeChange = false;
                // The first row has nothing to compare with, so both of its flags stay false.
                if (previousDataSource != null) {

                    final int[] sjrs = previousDataSource.getSelectedJobRefs();
                    // Set only when the previous source covers exactly one job. For example,
                    // previous refs {5} and current first ref 7 give true, while previous refs {5,
                    // 6} give false whatever follows. The current source must have at least one
                    // job ref.
                    jobGroupChange =
                        sjrs.length == 1 && sjrs[0] != currentDataSource.getSelectedJobRefs()[0];

                    // True when any of the seven event-use flags differs. For example, going from
                    // a clicks-only source to an OpenUps-only source gives true.
                    eventTypeChange =
                        previousDataSource.ismUseOpenUpEvents() != currentDataSource.ismUseOpenUpEvents()
                            || previousDataSource.ismUseClickEvents() != currentDataSource.ismUseClickEvents()
                            || previousDataSource.ismUseActionEvents() != currentDataSource.ismUseActionEvents()
                            || previousDataSource.ismUseForwardToFriendEvents() != currentDataSource.ismUseForwardToFriendEvents()
                            || previousDataSource.ismUseShareIconClickEvents() != currentDataSource.ismUseShareIconClickEvents()
                            || previousDataSource.ismUseSubscribeEvents() != currentDataSource.ismUseSubscribeEvents()
                            || previousDataSource.ismUseUnsubscribeEvents() != currentDataSource.ismUseUnsubscribeEvents();
                }

                final ZDataSourceDetailsInfo dsrow = new ZDataSourceDetailsInfo(
                    jobGroupChange,
                    eventTypeChange,
                    currentDataSource.getmName(),
                    currentDataSource.getmColor()
                );
                mDataSources.add(dsrow);

                // Each row is compared only with the row directly before it.
                previousDataSource = currentDataSource;
            }
        }

        public Vector<ZDataSourceDetailsInfo> getRows() {
            return mDataSources;
        }

        /**
         * Each count getter unboxes the map value, so QuickReport must return an entry for every
         * type read here.
         */
        public int getOpenRateDataSourcesCount() {
            return mDataSourceTypeCounts.get(QuickReport.DataSourceType.OPEN_RATE);
        }

        public int getClickRateDataSourcesCount() {
            return mDataSourceTypeCounts.get(QuickReport.DataSourceType.CLICK_RATE);
        }

        public int getOpenUpsDataSourcesCount() {
            return mDataSourceTypeCounts.get(QuickReport.DataSourceType.OPEN_UPS);
        }

        public int getClicksDataSourcesCount() {
            return mDataSourceTypeCounts.get(QuickReport.DataSourceType.CLICKS);
        }

        public int getActionTrackingDataSourcesCount() {
            return mDataSourceTypeCounts.get(QuickReport.DataSourceType.ACTION_TRACKING);
        }

        public int getForwardToFriendDataSourcesCount() {
            return mDataSourceTypeCounts.get(QuickReport.DataSourceType.FORWARD_TO_FRIEND);
        }

        public int getShareIconClicksDataSourcesCount() {
            return mDataSourceTypeCounts.get(QuickReport.DataSourceType.SHARE_ICON_CLICKS);
        }

        public int getSubscribesDataSourcesCount() {
            return mDataSourceTypeCounts.get(QuickReport.DataSourceType.SUBSCRIBES);
        }

        public int getUnsubscribesDataSourcesCount() {
            return mDataSourceTypeCounts.get(QuickReport.DataSourceType.UNSUBSCRIBES);
        }

        public int getTotalCountOfDataSources() {
            // Adds up all per-type counts. For example, one open rate source and two click sources
            // give 3.
            int result = 0;
            for(int count : mDataSourceTypeCounts.values()) {
                result += count;
            }
            return result;
        }
    }
    /**
     * Can be called again to rebuild the rows and counts from the current settings. It uses the
     * variant info stored by the last prepareSettings.
     */
    public void prepareDataSourcesDisplayList(
        User user
    ) throws InternalServerException {
        mDataSourcesDisplayList = new DataSourcesDisplayList(
            user,
            mViewMailJobVariantInfo
        );
    }
}
