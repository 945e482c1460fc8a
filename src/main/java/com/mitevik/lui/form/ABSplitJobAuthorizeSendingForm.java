package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.model.NotifyRecipientsEditor;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.ABSplitListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.StaggerableRecipients;
import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Reprezentuje formular pre potvrdenie schvalovania mailingu.
 *
 */
public class ABSplitJobAuthorizeSendingForm extends ABSplitJobSummaryForm {

    /** Nazov v kontexte. */
    public static final String NAME = "abSplitJobAuthorizeSendingForm";

    /** Jedinecna identifikacia rozposielacieho zoznamu. */
    private long mRecipientsTimestamp;

    // Main job
    /** Ci sa ide autorizovat hlavny job */
    private boolean mAuthorizeMainJob;
    /** Zakladne informacie o hlavnom jobe. */
    private AuthorizeSendingForm mMainJobDetails;

    /** FullID aktualne vybraneho jobu. */
    private String mSelectedFullJobId;

    /** Headre rozposielanych mailov. */
    protected Vector<String> mHeaderValues;

    /** Vzorovi prijemcovia rozposielanych mailov. */
    protected Vector<Vector<String>> mSampleRecipients;

    // variant jobs
    /** Zoznam identifikatorov nastavit variantov v jobe. */
    private final Vector<String> mJobIDs = new Vector<String>();
    /**
     * Holds the full ids in the same order as mJobIDs, so one tab index picks the same variant in
     * both lists.
     */
    private final Vector<String> mFullJobIDs = new Vector<String>();
    /** Zakladne informacie o variantoch v jobe. */
    private Hashtable<String, AuthorizeSendingForm> mJobDetails = new Hashtable<String, AuthorizeSendingForm>();

    /** Ci je uzivatel opravneny autorizovat s aktualnym stavom jobov */
    private boolean mAuthorizeSendingAllowed;

    /** Cas odoslania mailingu */
    private Date mScheduledSendDate;

    /** Casova zona casu odoslania takehoto planovaneho jobu. */
    private TimeZone mSendDateTimezone;

    /** Info o casovani odoslania emailu */
    private ScheduleType mScheduleType;

    /** Nastavenia staggered sendingu pri evenly time settingu */
    private ZStaggeredSendingSettings mStaggeredSendingSettings;

    /** Editor pre nastavenie notifikacnych prijemcov pri doruceni nastaveny pre hlavny job */
    private NotifyRecipientsEditor mDeliveryNotifyRecipientsEditor;

    /** Editor pre nastavenie notifikacnych prijemcov pri delivery statiscitkach nastaveny pre hlavny job */
    private NotifyRecipientsEditor mStatisticsNotifyRecipientsEditor;

    /** Konstruktor */
    public ABSplitJobAuthorizeSendingForm(ResourceBundle aResourceBundle) {
        super(aResourceBundle);
    }

    /**
     * Inicializuje ho na zaklade modelu.
     * @throws InvalidUsageException ak bol pouzity nespravny scenar pouzitia
     */
    public void initJobData(ABSplitJob aABSplitJob, User aUser, HttpSession aSession) throws InternalServerException, InvalidUsageException {

        // The read lock is held over the whole initialization so the job, its recipients and its
        // variants are read together. It is released even when an exception is thrown.
        try (Sync.Lock lLock = Sync.getReadLock(aABSplitJob)) {

            // inicializacia sumarnych info
            super.initFromJob(aABSplitJob, aUser, aSession);

            // pridanie informacie o vzorove rozposielanych uzivatelov (len pri lokalnych mailoch)
            ABSplitRecipients lABSplitRecipient = (ABSplitRecipients) aABSplitJob.getmRecipients();
            // Headers and sample recipients are set only for list recipients. Otherwise they keep
            // their earlier value, which is null on a new form.
            if (lABSplitRecipient instanceof ABSplitListRecipients) {
                mHeaderValues = lABSplitRecipient.getmHeaders().getHeaderFields().getMergeFieldNames();
                mSampleRecipients = ((ABSplitListRecipients) lABSplitRecipient).getmSampleRecipients();
            }

            // zapamatanie si verzie rozposielacieho zoznamu
            mRecipientsTimestamp = lABSplitRecipient.getmModificationTimestamp();

            // Reset first so that re-initializing never keeps settings from an earlier job. For
            // target group recipients the settings come from the inner recipients.
            mStaggeredSendingSettings = null;
            if (lABSplitRecipient instanceof ABSplitTargetGroupRecipients) {

                ABSplitRecipients lInnerRecipients = ((ABSplitTargetGroupRecipients) lABSplitRecipient).getmInnerRecipients();
                if (lInnerRecipients instanceof StaggerableRecipients) {
                    mStaggeredSendingSettings = ((StaggerableRecipients) lInnerRecipients).getmStaggeredSendingSettings();
                }

            } else if (lABSplitRecipient instanceof StaggerableRecipients) {
                mStaggeredSendingSettings = ((StaggerableRecipients) lABSplitRecipient).getmStaggeredSendingSettings();
            }

            // vytvorenie podriadenych formularov pre rozne jobs
            mAuthorizeMainJob = !aABSplitJob.hasNewVariantJobs();
            mJobDetails = new Hashtable<String, AuthorizeSendingForm>();
            mJobIDs.clear();
            mFullJobIDs.clear();

            // vytvorenie editorov pre nastavenie notifikacnych prijemcov

            // ziskanie preferencii usera
            PreferencesUser lUserPrefs = PreferencesUser.getFromSession(aSession);

            // notifikacni prijemcovia pre delivery status
            mDeliveryNotifyRecipientsEditor =
                new NotifyRecipientsEditor(aUser, lUserPrefs, PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS);

            // notifikacni prijemcovia pre delivery statistiky
            mStatisticsNotifyRecipientsEditor =
                new NotifyRecipientsEditor(aUser, lUserPrefs, PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFY_RECIPIENTS);


            if (mAuthorizeMainJob) {

                MailJob lMainJob = aABSplitJob.getmMainJob();
                initSendInfo(lMainJob);
                // Authorizing requires the main job to be in state NEW and the user to hold the
                // AUTHORIZE right for it.
                mAuthorizeSendingAllowed = (lMainJob.getmState() == StateType.NEW) && User.checkRights(
                    UserRightType.AUTHORIZE,
                    aUser.getRightsForJob(lMainJob.getmID()));

                // The third argument is true when the schedule repeats, that is, when the repeat
                // type is not NORMAL.
                mDeliveryNotifyRecipientsEditor.initializeSelectedRecipients(
                    lMainJob.getmCustomDeliveryNotifyRecipients(),
                    lMainJob.isSendDeliveryNotificationsAlsoForRepeatedDelivery(),
                    lMainJob.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL
                );

                mStatisticsNotifyRecipientsEditor.initializeSelectedRecipients(
                    lMainJob.getmCustomStatisticsNotifyRecipients(),
                    lMainJob.isSendStatisticsNotificationsAlsoForRepeatedDelivery(),
                    lMainJob.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL
                );

                mMainJobDetails = new AuthorizeSendingForm(lMainJob, aUser, aSession, "explorer");
                mSelectedFullJobId = lMainJob.getmFullID();

            } else {

                mAuthorizeSendingAllowed = aABSplitJob.isReadyForVariantAuthorize();

                Iterator<MailJob> lVariantJobs = aABSplitJob.getVariantJobs();
                // Works as a flag. Send info and notify recipients are taken from the first NEW
                // variant only; later variants only add their details.
                int sendDataInitialized = 0;
                while (lVariantJobs.hasNext()) {
                    MailJob lVariantJob = lVariantJobs.next();

                    // Variants that are not NEW get no tab and no details.
                    if (lVariantJob.getmState() != StateType.NEW) {
                        continue;
                    }

                    if (sendDataInitialized == 0) {
                        // With individual variant delivery no send info is taken from a variant,
                        // so the schedule fields keep their current values.
                        if (!ismIndividualVariantDelivery()) {
                            initSendInfo(lVariantJob);
                        }
                        sendDataInitialized = 1;
                        mDeliveryNotifyRecipientsEditor.initializeSelectedRecipients(
                            lVariantJob.getmCustomDeliveryNotifyRecipients(),
                            lVariantJob.isSendDeliveryNotificationsAlsoForRepeatedDelivery(),
                            lVariantJob.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL
                        );
                        mStatisticsNotifyRecipientsEditor.initializeSelectedRecipients(
                            lVariantJob.getmCustomStatisticsNotifyRecipients(),
                            lVariantJob.isSendStatisticsNotificationsAlsoForRepeatedDelivery(),
                            lVariantJob.getmScheduleInfo().getmRepeatType() != DeliveryRepeatType.NORMAL
                        );
                    }

                    // Details are keyed by job id, while the two id lists keep the iteration order
                    // that tab indexes rely on.
                    mJobDetails.put(lVariantJob.getmID(), new AuthorizeSendingForm(lVariantJob, aUser, aSession, "explorer"));
                    mJobIDs.add(lVariantJob.getmID());
                    mFullJobIDs.add(lVariantJob.getmFullID());
                }

                // The first NEW variant starts selected. If no variant is NEW, the list is empty
                // and elementAt(0) throws ArrayIndexOutOfBoundsException.
                mSelectedFullJobId = mFullJobIDs.elementAt(0);

            }

        }
    }

    /**
     * For a TIMED schedule the date and time zone come from the schedule's send time. Otherwise
     * the zone is null, and the date comes from the authorize send data as epoch milliseconds.
     * Without that data the date keeps its previous value.
     */
    private void initSendInfo(MailJob aMailJob) {
        mScheduleType = aMailJob.getmScheduleInfo().getmScheduleType();
        if (mScheduleType == ScheduleType.TIMED) {
            mScheduledSendDate = aMailJob.getmScheduleInfo().getmSendTime().getTime();
            mSendDateTimezone = aMailJob.getmScheduleInfo().getmSendTime().getTimeZone();
        } else {
            if (aMailJob.getmAuthorizeSendData() != null) {
                mScheduledSendDate = new Date(aMailJob.getmAuthorizeSendData().mSendTime);
            }
            mSendDateTimezone = null;
        }
    }

    /**
     * Vrati poziciu aktivneho tabu v zozname vid. metodu getFullJobIDs.
     */
    public int getmSelectedVariantTab() {
        // In main job mode there is a single tab at index 0.
        if (mAuthorizeMainJob) {
            return 0;
        }
        // Returns -1 when the selected full id is not in the list.
        return mFullJobIDs.indexOf(mSelectedFullJobId);
    }

    /**
     * Nastavi aktivny tab mailu.
     * @param newSelectedTabIndex nova pozicia aktivneho tabu
     */
    public void setmSelectedVariantTab(int newSelectedTabIndex) {
            // The index must be valid for mFullJobIDs; otherwise ArrayIndexOutOfBoundsException is
            // thrown.
            mSelectedFullJobId = mFullJobIDs.elementAt(newSelectedTabIndex);
    }

    /**
     * Vrati vzorove rozposielane maily.
     * @return formular (aj formularove polia) je READ ONLY
     */
    public Vector<Vector<String>> getmSampleRecipients() {
        return mSampleRecipients;
    }

    /**
     * Vrati headre rozposielanych mailov.
     * @return formular (aj formularove polia) je READ ONLY
     */
    public Vector<String> getmHeaderValues() {
        return mHeaderValues;
    }

    /**
     * Vrati jedinecnu identifikaciu rozposielacieho zoznamu.
     */
    public long getmRecipientsTimestamp() {
        return mRecipientsTimestamp;
    }

    /**
     * Vrati zoznam prijemcov notifikacie pri doruceni.
     */
    public Vector<NotifyRecipient> getDeliveryNotifyRecipients() {
        // Delegates to the editor, which exists only after initJobData has run.
        return mDeliveryNotifyRecipientsEditor.getSelectedRecipients();
    }

    /**
     * Vrati editor pre prijemcov pri delivery status.
     */
    public NotifyRecipientsEditor getDeliveryNotifyRecipientsEditor() {
        return mDeliveryNotifyRecipientsEditor;
    }

    /**
     * Vrati zoznam prijemcov delivery statistik.
     */
    public Vector<NotifyRecipient> getStatisticsNotifyRecipients() {
        return mStatisticsNotifyRecipientsEditor.getSelectedRecipients();
    }

    /**
     * Vrati editor pre prijemcov pri delivery statistiky.
     */
    public NotifyRecipientsEditor getStatisticsNotifyRecipientsEditor() {
        return mStatisticsNotifyRecipientsEditor;
    }

    /**
     * Vrati FullID aktualne vybraneho jobu.
     */
    public String getmSelectedFullJobId() {
        return mSelectedFullJobId;
    }

    /**
     * Vrati zakladne udaje o mailingu, ktoreho cislo
     * zalozky je zadane.
     * @param aJobTabNumber cislo zalozky mailingu
     * @return formular (aj formularove polia) je READ ONLY
     */
    public AuthorizeSendingForm getmJobDetails(int aJobTabNumber) {
        // In main job mode the tab number is ignored and the main job details are returned.
        if (mAuthorizeMainJob) {
            return mMainJobDetails;
        }
        // The tab index is turned into a job id through mJobIDs, which shares its order with
        // mFullJobIDs.
        return mJobDetails.get(mJobIDs.elementAt(aJobTabNumber));
    }

    public AuthorizeSendingForm getmJobDetails(String aJobID) {
        if (mAuthorizeMainJob) {
            return mMainJobDetails;
        }
        return mJobDetails.get(aJobID);
    }

    /**
     * Vrati zoznam identifikatorov vnutorne pouzitelnych mailings v jobe
     * @return formular (aj formularove polia) je READ ONLY
     */
    public Enumeration<String> getJobIDs() {
        return mJobIDs.elements();
    }

    /**
     * Vrati zoznam identifikatorov vnutorne pouzitelnych mailings v jobe
     * @return formular (aj formularove polia) je READ ONLY
     */
    public Enumeration<String> getFullJobIDs() {
        return mFullJobIDs.elements();
    }

    /**
     * Vrati pocet variant mailingov v A/B/SPLIT jobe
     * @return pocet variant mailingov v A/B/SPLIT jobe
     */
    public int getCountOfVariantJobs() {
        return mJobIDs.size();
    }

    /**
     * Vrati variant ci sa ide autorizovat hlavny mailing.
     * @return variant ci sa ide autorizovat mainMailing
     */
    public boolean ismAuthorizeMainJob() {
        return mAuthorizeMainJob;
    }

    /**
     * Vrati udaje o sendingu hlavneho jobu.
     * @return formular (aj formularove polia) je READ ONLY
     */
    public AuthorizeSendingForm getmMainJobDetails() {
        return mMainJobDetails;
    }

    /**
     * Vrati typ casovania odoslania jobu.
     */
    public ScheduleType getmScheduleType() {
        return mScheduleType;
    }

    /**
     * Vrati cas odoslania planovaneho jobu.
     */
    public Date getmScheduledSendDate() {
        return mScheduledSendDate;
    }

    /**
     *  <code>TimeZone</code> casu ktory je zapisany v <code>getmScheduledSendDate()</code>
     */
    public TimeZone getmSendDateTimezone() {
        return mSendDateTimezone;
    }

    /**
     * Computed in initJobData from the job state and the user's rights.
     */
    public boolean ismAuthorizeSendingAllowed() {
        return mAuthorizeSendingAllowed;
    }

    /**
     * Vrati nastavenia staggered sendingu pri evenly time delivery
     */
    public ZStaggeredSendingSettings getmStaggeredSendingSettings() {
        return mStaggeredSendingSettings;
    }
}
