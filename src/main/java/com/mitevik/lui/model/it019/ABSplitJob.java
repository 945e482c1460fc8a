/*
 * Models an A/B split mailing: one parent object that owns several variant MailJobs, an optional
 * main job and one shared recipients object. Variant and main job IDs are the parent ID, a "#" and
 * a letter suffix drawn from a per-job counter. The job is persisted through store() under
 * STORE_KEY_PREFIX plus its ID, and the recipients are stored under their own key. loadJob and
 * readFromArchive rebuild the transient job references and recipients through initAfterLoad.
 * Mutations run under Sync write locks on this object, which must be taken before the locks of its
 * recipients, variant jobs or their components, as detectPossibleDeadlock checks.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.PLOCreator;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.SelfDeletingTempFile;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.SynchronizedMemoryCache;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.ConsumerXA;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.actions2.JobListAction;
import com.mitevik.lui.actions2.JobOverviewReportAction;
import com.mitevik.lui.form.MailJobJournalFilterForm;
import com.mitevik.lui.form.ScheduleInfoForm;
import com.mitevik.lui.menu.ParentJobInfo;
import com.mitevik.lui.model.ArchivedMailJobImporter;
import com.mitevik.lui.model.JobArchiveInputStream;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobDataRecreator;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.MailJobArchiveOutputStream;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.TrackingMetricAvailabilityInfo;
import com.mitevik.lui.model.TrackingMetricAvailabilityState;
import com.mitevik.lui.model.ZArchivedJobInfo;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.RejectionReason;
import com.mitevik.lui.recipients.model.it019.ABSplitCSVListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitCopyRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitDBListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ABSplitJob extends LUIActionFormModelBase implements ArchivableJob, AbstractJob, Serializable, ParentJobInfo
{
  private static final long serialVersionUID = -8319254866889490399L;

  /**
   * Prepended to a job ID to form the object-store key that store(String) writes and loadJob
   * reads; loadJob reads the recipients under a separate "it.ABSplitRecipients." key.
   */
  public static final String STORE_KEY_PREFIX = "it.ABSplitJob.";

  /**
   * getJobState only ever returns NEW, UNHANDLED or HANDLED; the two HANDLED_AND_* values come
   * only from getVariantJobState, which reports handled variants mixed with new or unhandled ones.
   */
  public static enum CombinedJobState
  {
    NEW, UNHANDLED, HANDLED, HANDLED_AND_NEW, HANDLED_AND_UNHANDLED
  }

  /**
   * Built from Class.toString(), so the key text starts with "class " followed by the fully
   * qualified class name and then "#SESSION_KEY".
   */
  public static final String SESSION_KEY = ABSplitJob.class + "#SESSION_KEY";

  /**
   * Shared by every instance: a fair semaphore with a single permit, so at most one
   * initFinalRecipients split runs in the process at a time, and waiting threads get the permit in
   * arrival order.
   */
  public static final Semaphore VARIANT_SPLIT_MUTEX = new Semaphore(1, true);

  /**
   * Separates the parent ID from the variant suffix, as in "1234#B". The static helpers split on
   * its last occurrence, while readFromArchive splits on its first.
   */
  public static final String VARIANT_JOB_ID_SEPERATOR = "#";

  /**
   * isDeleteVariantJobAllowed refuses a delete once the variant count is at or below this value,
   * and the constructor creates exactly this many variants.
   */
  public static final int MINIMUM_VARIANT_JOB_COUNT = 2;

  /**
   * Default share of the final recipients reserved for the main job. getRecipientsCountsPerJob
   * gives (100 minus this) percent to the variants, and createMixedFinalPLO routes each recipient
   * to the main job with this probability.
   */
  public static final int MINIMUM_MAIN_JOB_RECIPIENTS_PERCENTAGE = 75;

  /**
   * Default upper bound on the recipients per variant when a main job exists; it is applied only
   * in the estimate in getRecipientsCountsPerJob.
   */
  public static final int MAXIMUM_SAMPLING_JOB_RECIPIENTS_COUNT = 1000;

  /**
   * Per-job overrides of the two defaults above. Their setters do no range check, so a value
   * outside 0..100 flows unchanged into the split arithmetic.
   */
  private volatile int mMinimumMainJobRecipientsPercentage = MINIMUM_MAIN_JOB_RECIPIENTS_PERCENTAGE;

  private volatile int mMaximumSamplingJobRecipientsCount = MAXIMUM_SAMPLING_JOB_RECIPIENTS_COUNT;

  /**
   * Dirty flag for the job object itself. store(String) writes only when it is set and clears it
   * before the put, so the serialized copy always carries false.
   */
  private volatile boolean mIsModified;

  private volatile long mModificationTimestamp;

  /**
   * Created lazily by addEntryToJournal. A null journal means no entries, and getJournalEntries
   * then returns null instead of an empty iterator.
   */
  private volatile Vector<MailJobComponentJournalEntry> mJournal;

  private volatile String mID;

  /**
   * Transient like the folder number below. initAfterLoad restores both from the first variant job
   * after deserialization.
   */
  private transient volatile String mIDPrefix;

  private volatile String mTitle;

  private transient volatile String mFolderSeqNo;

  /**
   * Counter that createMailJob turns into letter suffixes. It is only incremented, so removing a
   * variant never frees its letter, and the main job draws from the same counter.
   */
  private volatile int mNextVariantSeqNo;

  /**
   * IDs of the variant jobs; persisted so that mVariantJobs can be restored after loading
   */
  @Deprecated
  private volatile TreeSet<String> mVariantJobIDs;

  /**
   * ID to MailJob map of all variant jobs
   */
  private transient volatile TreeMap<String, MailJob> mVariantJobs;

  /**
   * Persisted ID of the main job, null when there is none. loadJob resolves it through the job
   * cache into mMainJob, and isDeleteVariantJobAllowed refuses this ID.
   */
  private volatile String mMainJobID;

  /**
   * ID of the source job for the message body of the main job
   */
  private volatile String mMessageBodyMainJobCopySourceID;

  /**
   * ID of the source job for the rest of the model of the main job
   */
  private volatile String mRestOfModelMainJobCopySourceID;
  
  /**
   * the main job, null if this split job has none
   */
  private transient volatile MailJob mMainJob;

  /**
   * Its setter calls setModified(), which marks the recipients dirty as well, not only this
   * object.
   */
  private volatile boolean mMainJobUnchangedCopy;

  /**
   * settings for automatic selection of the best variant job, null if not used
   */
  private volatile AutoSelectSettings mAutoSelectSettings;

  /**
   * Set by readFromArchive on every imported job and persisted with the job.
   */
  private volatile boolean mReImportedJob;

  /**
   * Transient: the recipients are stored separately through their own store() and are reattached
   * by initAfterLoad.
   */
  private transient volatile ABSplitRecipientsBase mRecipients;

  /**
   * Transient, as are the threshold and the two due dates below. initAfterLoad copies them from
   * the first variant and the main job, and updateVariantJobInfos pushes them back into those
   * jobs.
   */
  private transient volatile boolean mKeepTestDeliveryState;

  private transient volatile int mAutoArchiveThreshold;

  /**
   * Due date that addVariantJob hands to each new variant and that updateVariantJobInfos applies
   * to every variant.
   */
  private transient volatile GregorianCalendar mVariantJobsDueDate;

  /**
   * Still null while the constructor runs, so a main job created there starts without a due date.
   */
  private transient volatile GregorianCalendar mMainJobDueDate;

  /**
   * true once the job has been marked as deleted
   */
  private transient volatile boolean mIsDeleted;

  /**
   * In shared delivery this is the token the single external trigger is registered under. In
   * individual delivery createNewDeliveryTriggerToken stores here the token stem shared by the
   * per-job tokens.
   */
  private volatile String mDeliveryTriggerToken;

  /**
   * When false, addVariantJob copies the first variant's schedule into each new variant, and
   * removing the main job copies that schedule into it.
   */
  private volatile boolean mIndividualVariantDelivery;

  /**
   * Rejection counts recorded at split-job level, per reason, and null when none are recorded.
   * getRejectedRecipientsCount adds each job's own count to these.
   */
  private volatile EnumMap<RejectionReason, Integer> mRejectedRecipientsCount;

  /**
   * Transient and recreated in readObject, because the lock is not carried through serialization.
   */
  private transient volatile ReentrantReadWriteLock mAccessLock;

  /**
   * Lock classes ranked below this job's lock. The static block adds the recipients' own
   * lower-level classes, so those rank below the job too.
   */
  public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(ABSplitRecipientsBase.class);
  static
  {
    LOWER_LEVEL_LOCK_CLASSES.addAll(ABSplitRecipientsBase.LOWER_LEVEL_LOCK_CLASSES);
  }

  /**
   * Creates the recipients first, then two variants, then optionally the main job, so the variants
   * get suffixes A and B and the main job gets C.
   */
  public ABSplitJob(String pID, String pIDPrefix, String pTitle, String pFolderSeqNo, boolean pCreateMainJob, User pUser, User pOwner) throws InternalServerException,
      RecipientsType.RecipientsTypeRestrictionException
  {
    // Created before any Sync lock is taken on this object below.
    mAccessLock = new ReentrantReadWriteLock();

    mID = pID;
    mIDPrefix = pIDPrefix;
    mTitle = pTitle;
    mFolderSeqNo = pFolderSeqNo;
    mNextVariantSeqNo = 0;

    mIsModified = true;

    mVariantJobIDs = new TreeSet<String>();

    mVariantJobs = new TreeMap<String, MailJob>();

    // The recipients type comes from the owner's preferences. When no name is stored, or the
    // lookup yields null, Defaults.RECIPIENT_TYPE is used.
    String defaultRecipientsType = (String)PreferencesUser.getPreferences(pOwner).getDefaultEntry(PreferencesUser.Key.JOB__RECIPIENTS__TYPE);
    RecipientsType recipientsType = defaultRecipientsType != null ? RecipientsType.getTypeByName(defaultRecipientsType) : null;
    if (recipientsType == null)
    {
      recipientsType = Defaults.RECIPIENT_TYPE;
    }
    // First asks for the first type enabled for A/B splits with the extra flag set. If that throws
    // a restriction exception, it retries without the flag, and a second failure leaves the
    // constructor.
    try
    {
      recipientsType = recipientsType.getFirstEnabledForABSplitJob(pOwner, true);
    }
    catch (RecipientsType.RecipientsTypeRestrictionException e)
    {
      recipientsType = recipientsType.getFirstEnabledForABSplitJob(pOwner);
    }
    ABSplitRecipientsBase newRecipients;
    // For target-group recipients, the declared method initEmptyInnerRecipients is called
    // reflectively while the recipients' write lock is held. Any reflection failure is rethrown as
    // an Error.
    if (recipientsType == RecipientsType.TARGET_GROUP)
    {
      newRecipients = new ABSplitTargetGroupRecipients(this);
      try (Sync.Lock hlock_recipients = Sync.getWriteLock(newRecipients))
      {
        Method meth = ABSplitTargetGroupRecipients.class.getDeclaredMethod("initEmptyInnerRecipients");
        meth.setAccessible(true);
        meth.invoke(newRecipients);
      }
      catch (SecurityException | IllegalArgumentException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
      {
        throw new Error(e);
      }
    }
    else if (recipientsType == RecipientsType.LUI_DB)
    {
      newRecipients = new ABSplitDBListRecipients(this);
    }
    else if (recipientsType == RecipientsType.JOB_RESPONSE)
    {
      newRecipients = new ABSplitJobResponseRecipients(this);
    }
    else if (recipientsType == RecipientsType.SIMPLE_HOSTED)
    {
      // For the simple hosted type, target-group recipients are configured through a form holding
      // a hosted recipient list with empty general info. They are then marked incomplete under the
      // outer lock first and the inner lock second.
      newRecipients = new ABSplitTargetGroupRecipients(this);
      TargetGroupRecipientsForm form = new TargetGroupRecipientsForm(null);
      TargetGroupHostedRecipientListRecipientsDetailsForm recipientDetails = new TargetGroupHostedRecipientListRecipientsDetailsForm(null);
      try
      {
        recipientDetails.setmTargetGroup(new TargetGroupHostedRecipientList(new GeneralInfo("", ""), false));
        form.setmTargetGroupDetails(recipientDetails);
        newRecipients.beanToModel(form, pOwner, false);
        try (Sync.Lock recipientsLock = Sync.getWriteLock(newRecipients);
             Sync.Lock innerRecipientsLock = Sync.getWriteLock(((ABSplitTargetGroupRecipients)newRecipients).getmInnerRecipients()))
        {
          newRecipients.setmComplete(false);
        }
      }
      catch (ActionFormModelBase.ModelExternallyModifiedException e)
      {
        throw new InternalServerException("Unable to prepare recipients for new mail job", e);
      }
    }
    else
    {
      // Any type not matched above falls back to CSV list recipients.
      newRecipients = new ABSplitCSVListRecipients(this);
    }
    // Set before the variants are created; setmRecipients also marks the job modified.
    setmRecipients(newRecipients);

    // The counter starts at 0, so these two variants get the suffixes A and B.
    addVariantJob(pUser, pOwner);
    addVariantJob(pUser, pOwner);

    // AutoSelectSettings are created only together with a main job, so a split job built without
    // one has null settings.
    if (pCreateMainJob)
    {
      mMainJob = createMailJob(this, pUser, pOwner, mMainJobDueDate);
      mMainJobID = mMainJob.getmID();
      try
      {
        mMainJob.updateSourceFollowUpRowsInDB(pUser, DummyConnection.GET_INTERNAL_CONNECTION);
      }
      catch (SQLException e)
      {
        throw new InternalServerException("Unable to create A/B split job");
      }
      mAutoSelectSettings = new AutoSelectSettings();
    }
  }

  /**
   * Returns a URL only when the session's selected job ID contains the separator and its parent
   * split job is in the job cache. For example, "1234#A" is checked against parent "1234"; every
   * other case returns null.
   */
  public static String getReturnURLForPotentialVariantJob(HttpServletRequest pRequest) throws InternalServerException
  {
    HttpSession session = pRequest.getSession();
    String selectedJobID = (String)session.getAttribute(JobListAction.INITIALLY_SELECTED_VARIANT_SESSION_KEY);
    if (selectedJobID != null)
    {
      String abSplitID = getParentABSplitJobID(selectedJobID);
      ABSplitJob abSplitJob = abSplitID == null ? null : LUIMain.getJobCache().getABSplitJob(abSplitID);
      if (abSplitJob != null)
      {
        // selected job is a variant of an existing A/B split job: return to its parent job
        return "/jobList_selectABSplitParentJob.action?selectedJobID=" + Util.encodeURLString(selectedJobID);
      }
    }
    return null;
  }

  /**
   * Restores the persisted fields and a new lock only. The variant map, the main job and the
   * recipients stay null until initAfterLoad fills them.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    mAccessLock = new ReentrantReadWriteLock();
  }

  public ReentrantReadWriteLock getAccessLock()
  {
    return mAccessLock;
  }

  /**
   * Returns null when the store holds no entry for the ID. Otherwise the job is placed into the
   * loading entry before its main and variant jobs are resolved through the job cache.
   */
  public static ABSplitJob loadJob(String pJobID, SynchronizedMemoryCache.LoadingEntry<ABSplitJob> pLoadingEntry) throws InternalServerException
  {
    ABSplitJob job;
    try
    {
      job = (ABSplitJob)LUIMain.getStore().get(STORE_KEY_PREFIX + pJobID);
      if (job != null)
      {
        pLoadingEntry.mValue = job;
        ABSplitRecipientsBase recipients = (ABSplitRecipientsBase)LUIMain.getStore().get("it.ABSplitRecipients." + pJobID);

        // This callback runs after the recipients are attached and before initAfterLoad reads the
        // first variant, which needs mVariantJobs filled.
        initAfterLoad(job, recipients, null, loadedJob -> {
          JobCache jobCache = LUIMain.getJobCache();

          // A main or variant job that the cache cannot supply aborts the load with an
          // InternalServerException naming that job.
          if (loadedJob.mMainJobID != null)
          {
            loadedJob.mMainJob = jobCache.getJob(loadedJob.mMainJobID);
            if (loadedJob.mMainJob == null)
            {
              throw new InternalServerException("Unable to load main split job variant " + loadedJob.mMainJobID
                                                + " for A/B split job with id " + loadedJob.mID);
            }
          }

          loadedJob.mVariantJobs = new TreeMap<String, MailJob>();
          // Walks the persisted, sorted ID set, so the rebuilt map has the same keys in the same
          // order.
          for (String variantJobID : loadedJob.mVariantJobIDs)
          {
            MailJob variantJob = jobCache.getJob(variantJobID);
            if (variantJob == null)
            {
              throw new InternalServerException("Unable to load split job variant " + variantJobID + " for A/B split job with id " + loadedJob.mID);
            }
            loadedJob.mVariantJobs.put(variantJobID, variantJob);
          }
        });
      }
    }
    catch (IOException | ClassNotFoundException | ZXObjectStoreException e)
    {
      throw new InternalServerException("Unable to load AB-Split job with id " + pJobID, e);
    }

    return job;
  }

  /**
   * Attaches and initialises the recipients under the job's write lock, then runs the caller's
   * callback, which must fill mVariantJobs and mMainJob. It then copies the transient settings
   * from the lowest-keyed variant and from the main job. At least one variant is required, because
   * firstKey() on an empty TreeMap throws NoSuchElementException.
   */
  private static void initAfterLoad(@NotNull ABSplitJob pJob,
                                    @NotNull ABSplitRecipientsBase pRecipients,
                                    @Nullable JobArchiveInputStream pStream,
                                    @Nullable ConsumerXA<ABSplitJob> pPreRecipientsInitProcessing) throws InternalServerException,
                                                                                                   IOException,
                                                                                                   ClassNotFoundException
  {
    try (Sync.Lock hlock_job = Sync.getWriteLock(pJob))
    {
      pJob.mRecipients = pRecipients;
      pJob.mRecipients.initAfterLoad(pJob, pStream);
    }

    if (pPreRecipientsInitProcessing != null)
    {
      pPreRecipientsInitProcessing.accept(pJob);
    }

    MailJob firstJob = pJob.mVariantJobs.get(pJob.mVariantJobs.firstKey());
    pJob.mVariantJobsDueDate = firstJob.getmDueDate();
    pJob.mFolderSeqNo = firstJob.getmFolderSeqNo();
    pJob.mIDPrefix = firstJob.getmIDPrefix();
    pJob.mKeepTestDeliveryState = firstJob.ismKeepTestDeliveryState();
    pJob.mAutoArchiveThreshold = firstJob.getmAutoArchiveThreshold();
    if (pJob.mMainJob != null)
    {
      // The main job counts as automatically defined exactly when auto-select settings exist.
      pJob.mMainJob.setmSettingsDefinedAutomatically(pJob.getmAutoSelectSettings() != null);
      pJob.mMainJobDueDate = pJob.mMainJob.getmDueDate();
    }
  }

  /**
   * Read AB-Split job from stream. Read recipients are initialized.
   *
   * @return read AB-Split job
   */
  public static ABSplitJob readFromArchive(String pEntryName,
                                           ZipFile pZipFile,
                                           String pFailedImportEntriesPrefix,
                                           ZArchivedJobInfo pZArchivedJobInfo,
                                           Administrator pAdministrator,
                                           JobList pJobList) throws InternalServerException, JobDataRecreator.AutoRepeatJobAlreadyImportedException, IOException
  {
    // The entry holds two serialized objects, the job and then its recipients, in the order
    // writeToArchive writes them.
    ZipEntry entry = pZipFile.getEntry(pEntryName);
    if (entry == null)
    {
      throw new IOException("ZipEntry " + pEntryName + " not found");
    }

    ABSplitJob job;
    try (JobArchiveInputStream inStr = new JobArchiveInputStream(pZipFile.getInputStream(entry),
                                                                 pFailedImportEntriesPrefix,
                                                                 pZArchivedJobInfo,
                                                                 true);)
    {
      // read object
      job = (ABSplitJob)inStr.readObject();

      // Marks the copy as re-imported; this flag is persisted with it.
      job.mReImportedJob = true;

      // The archived ID is offered to getNewJobID only when restoring into the same instance.
      // Otherwise null is passed and a new ID is assigned.
      job.mID = MailJobUtil.getNewJobID(inStr.isRestoreOfJobFromThisInstance() ? job.getmID() : null);

      // Read second, matching writeToArchive, which writes the job object before its recipients.
      ABSplitRecipientsBase recipients = (ABSplitRecipientsBase)inStr.readObject();

      // Declared outside the inner try so that the finally block can delete the variants already
      // imported when a later step fails.
      TreeSet<String> variantJobIDs = new TreeSet<String>();

      boolean somethingFailed = false;

      try (Connection pMDBConn = LUIMain.getMainDBConnection())
      {
        TreeMap<String, MailJob> variantJobs = new TreeMap<String, MailJob>();

        for (String oldVariantJobID : job.mVariantJobIDs)
        {
          // Keeps the suffix from the first separator onward and replaces the parent part. An
          // archived "77#B" imported as job "91" becomes "91#B", and it is imported from its entry
          // under the old ID.
          String newVariantJobID = job.getmID() + oldVariantJobID.substring(oldVariantJobID.indexOf(VARIANT_JOB_ID_SEPERATOR));
          MailJob variantJob = new ArchivedMailJobImporter(pZipFile, pFailedImportEntriesPrefix, pZArchivedJobInfo, pAdministrator,
                                                           pJobList).doImport(newVariantJobID, oldVariantJobID, pMDBConn);
          variantJobIDs.add(newVariantJobID);
          variantJobs.put(newVariantJobID, variantJob);
        }
        job.mVariantJobIDs = variantJobIDs;

        MailJob mainJob = null;
        // The main job is re-keyed the same way, and mMainJobID is switched to the new ID only
        // after its import succeeds.
        if (job.mMainJobID != null)
        {
          String newJobID = job.getmID() + job.mMainJobID.substring(job.mMainJobID.indexOf(VARIANT_JOB_ID_SEPERATOR));
          mainJob = new ArchivedMailJobImporter(pZipFile, pFailedImportEntriesPrefix, pZArchivedJobInfo, pAdministrator, pJobList).doImport(newJobID, job.mMainJobID, pMDBConn);
          job.mMainJobID = newJobID;
        }

        // init job, setting the imported main and variant jobs
        MailJob finalMainJob = mainJob;
        // The callback hands the freshly imported jobs to initAfterLoad in place of the cache
        // lookups that loadJob uses.
        initAfterLoad(job, recipients, inStr, pJob -> {
          pJob.mMainJob = finalMainJob;
          pJob.mVariantJobs = variantJobs;
        });

        // Iterates with the main job first, linking each job's variant recipients to the parent
        // recipients and refreshing its summary in the database.
        Iterator<MailJob> jobsIt = job.getJobs();
        JobCache jobCache = LUIMain.getJobCache();
        while (jobsIt.hasNext())
        {
          MailJob tmpJob = jobsIt.next();
          ((ABSplitJobVariantRecipients)tmpJob.getmRecipients()).initParentRecipients((ABSplitRecipients)job.getmRecipients());

          // update job summary of all jobs
          jobCache.updateJobSummary(tmpJob, pMDBConn);
        }

        // list recipients - convert to V042 compatible if imported from older version
        if (recipients instanceof ABSplitTargetGroupRecipients)
        {
          TargetGroup tg = ((ABSplitTargetGroupRecipients)recipients).getmTargetGroup();
          if (tg instanceof TargetGroupDBList)
          {
            ABSplitRecipients irecipients = ((ABSplitTargetGroupRecipients)recipients).getmInnerRecipients();
            // Archives older than version 7 have their database-list target group and inner
            // recipients converted. Newer archives imported from another instance have the
            // database connection sequence number reset, and same-instance restores are left as
            // they are.
            if (pZArchivedJobInfo.mArchiveVersion < 7)
            {
              ((TargetGroupDBList)tg).convertToV42(null, null);
              if (irecipients instanceof ABSplitDBListRecipients)
              {
                ((ABSplitDBListRecipients)irecipients).convertToV42(null, null);
              }
            }
            else
            {
              if (!inStr.isRestoreOfJobFromThisInstance())
              {
                if (irecipients instanceof ABSplitDBListRecipients)
                {
                  DatabaseSource dbSource = ((ABSplitDBListRecipients)irecipients).getmDatabaseSource();
                  if (dbSource != null)
                  {
                    dbSource.resetConnectionSeqNoAfterRestoreFromArchive();
                  }
                }
              }
            }
          }
        }
        else if (recipients instanceof ABSplitDBListRecipients)
        {
          if (pZArchivedJobInfo.mArchiveVersion < 7)
          {
            ((ABSplitDBListRecipients)recipients).convertToV42(null, null);
          }
          else
          {
            if (!inStr.isRestoreOfJobFromThisInstance())
            {
              DatabaseSource dbSource = ((ABSplitDBListRecipients)recipients).getmDatabaseSource();
              if (dbSource != null)
              {
                dbSource.resetConnectionSeqNoAfterRestoreFromArchive();
              }
            }
          }
        }
      }
      catch (InternalServerException | JobDataRecreator.AutoRepeatJobAlreadyImportedException pEx)
      {
        // Only these exceptions and the IOException/SQLException branch below set the flag that
        // triggers cleanup. Any other exception leaves the inner try without deleting imported
        // jobs.
        somethingFailed = true;
        throw pEx;
      }
      catch (IOException | SQLException e)
      {
        somethingFailed = true;
        throw new InternalServerException("Error during A/B split job import", e);
      }
      finally
      {
        // Deletes every variant imported so far and the main job ID. Errors during this cleanup
        // are only logged, so the original exception still propagates.
        if (somethingFailed)
        {
          JobCache jobCache = LUIMain.getJobCache();
          try
          {
            Iterator<String> variantJobIDsIt = variantJobIDs.iterator();
            while (variantJobIDsIt.hasNext())
            {
              String jobID = variantJobIDsIt.next();
              jobCache.deleteJob(jobID, true, pAdministrator);
            }
            if (job.mMainJobID != null)
            {
              jobCache.deleteJob(job.mMainJobID, true, pAdministrator);
            }
          }
          catch (SQLException | ExceptionAwareIterator.IteratorException | MailJobUtil.IncorrectJobStateException pEx)
          {
            LUIMain.sLogger.log("Error while trying to delete job after error during A/B-split import." +
                                " Error during delete was:\r\n" + Util.getStackTrace(pEx));
          }
        }
      }
    }
    catch (ClassNotFoundException e)
    {
      // Only the message of the class-not-found error is carried into the IOException.
      throw new IOException("Could not read job from archive, class not found: " + e);
    }
    return job;
  }

  /**
   * The flag is transient, so it reads false again after the job is reloaded from the store.
   */
  public boolean isDeleted()
  {
    return mIsDeleted;
  }

  public void markAsDeleted()
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      mIsDeleted = true;
    }
  }

  public boolean ismReImported()
  {
    return mReImportedJob;
  }

  /**
   * The creator role on the first variant decides for the whole split job.
   */
  public boolean canBeArchivedByThisUser(User pUser)
  {
    return pUser.hasRightForJob(getFirstVariantJob().getmID(), UserRightType.ROLE_CREATOR);
  }

  public boolean isVisibleToDisabledScope()
  {
    return getFirstVariantJob().isVisibleToDisabledScope();
  }

  /**
   * Adds the split-level counts for every reason to each job's own count, main job included. For
   * example, split-level counts 3 and 2 plus jobs reporting 1, 0 and 4 give 10.
   */
  public int getRejectedRecipientsCount()
  {
    EnumMap<RejectionReason, Integer> rejectedRecipientsCount = mRejectedRecipientsCount;
    int sum = 0;
    if (rejectedRecipientsCount != null)
    {
      Iterator<Integer> it = rejectedRecipientsCount.values().iterator();
      while (it.hasNext())
      {
        sum += it.next();
      }
    }

    Iterator<MailJob> jobsIt = getJobs();
    while (jobsIt.hasNext())
    {
      MailJob job = jobsIt.next();
      sum += job.getRejectedRecipientsCount();
    }

    return sum;
  }

  /**
   * A reason missing from the split-level map contributes 0, and each job's count for the reason
   * is then added.
   */
  public int getRejectedRecipientsCount(RejectionReason pReason)
  {
    EnumMap<RejectionReason, Integer> rejectedRecipientsCount = mRejectedRecipientsCount;
    int count = 0;
    if (rejectedRecipientsCount != null)
    {
      Integer tmpCount = rejectedRecipientsCount.get(pReason);
      if (tmpCount != null)
      {
        count = tmpCount.intValue();
      }
    }

    Iterator<MailJob> jobsIt = getJobs();
    while (jobsIt.hasNext())
    {
      MailJob job = jobsIt.next();
      count += job.getRejectedRecipientsCount(pReason);
    }

    return count;
  }

  /**
   * The assertion allows each reason to be set once between resets. A new map is published through
   * the volatile field only after the put; an existing map is changed in place.
   */
  public void setRejectedRecipientsCount(RejectionReason pReason, int pCount)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      assert mRejectedRecipientsCount == null || !mRejectedRecipientsCount.containsKey(pReason) : "Illegal existing rejected recipients " +
                                                                                                  "count for reason: " + pReason;
      EnumMap<RejectionReason, Integer> rejectedRecipientsCount = mRejectedRecipientsCount;
      if (rejectedRecipientsCount == null)
      {
        rejectedRecipientsCount = new EnumMap<RejectionReason, Integer>(RejectionReason.class);
      }
      rejectedRecipientsCount.put(pReason, pCount);
      mRejectedRecipientsCount = rejectedRecipientsCount;
      mIsModified = true;
    }
  }

  /**
   * Marks the job modified only when there was a map to clear.
   */
  public void resetRejectedRecipientsCount()
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (mRejectedRecipientsCount != null)
      {
        mRejectedRecipientsCount = null;
        mIsModified = true;
      }
    }
  }

  public String getmID()
  {
    return mID;
  }

  public String getmIDPrefix()
  {
    return mIDPrefix;
  }

  public void setmIDPrefix(String pIDPrefix)
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      mIDPrefix = pIDPrefix;
    }
  }

  /**
   * With prefix "NL" and ID "1234" this gives "NL-1234", and with no prefix just "1234".
   */
  public String getmFullID()
  {
    String idPrefix = mIDPrefix;
    return idPrefix != null ? idPrefix + "-" + mID : mID;
  }

  public String getmTitle()
  {
    return mTitle;
  }

  /**
   * The modified flag is raised only when the title differs from the current one.
   */
  public void setmTitle(String pTitle)
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      mIsModified |= !mTitle.equals(pTitle);
      mTitle = pTitle;
    }
  }

  public String getmFolderSeqNo()
  {
    return mFolderSeqNo;
  }

  public void setmFolderSeqNo(String pFolderSeqNo)
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      mFolderSeqNo = pFolderSeqNo;
    }
  }

  /**
   * A null user is journaled as "admin", and every entry is tagged as a JOB component. The
   * modified flag is not touched, so the entry is written only when a later change marks the job
   * dirty.
   */
  public void addEntryToJournal(User pUser, MailJobComponentLifeCycleEvent pLifeCycleEvent, String pLocalizedMessageKey, String pLocalizationParameters)
  {
    try (Sync.Lock lock = Sync.getWriteLock(this))
    {
      Vector<MailJobComponentJournalEntry> journal = mJournal;
      if (journal == null)
      {
        journal = new Vector<MailJobComponentJournalEntry>();
      }
      journal.add(new MailJobComponentJournalEntry(System.currentTimeMillis(), (pUser == null) ? "admin" : pUser.getUserInfoTextForLogging(),
                                                  MailJobComponentType.JOB, pLifeCycleEvent, pLocalizedMessageKey, pLocalizationParameters));
      mJournal = journal;
    }
  }

  /**
   * Returns null rather than an empty iterator when no journal exists.
   */
  public Iterator<MailJobComponentJournalEntry> getJournalEntries()
  {
    Vector<MailJobComponentJournalEntry> journal = mJournal;
    return journal == null ? null : journal.iterator();
  }

  /**
   * Merges the job's and the recipients' journals under the read lock, filtered through
   * MailJobUtil. A null filter is passed through unchanged, and null is returned when no entry
   * remains.
   */
  public TreeSet<MailJobComponentJournalEntry> getFullJournal(MailJobJournalFilterForm pFilter)
  {
    try (Sync.Lock Hlock = Sync.getReadLock(this))
    {
      // Entries are ordered by timestamp, with ties broken by object identity, so entries with the
      // same timestamp are kept.
      TreeSet<MailJobComponentJournalEntry> result = new TreeSet<MailJobComponentJournalEntry>(
          Comparator.comparingLong((MailJobComponentJournalEntry o) -> o.mTimestamp).thenComparingInt(System::identityHashCode));
      MailJobUtil.addEntriesToJournal(result, getJournalEntries(), pFilter);
      MailJobUtil.addEntriesToJournal(result, mRecipients.getJournalEntries(), pFilter);

      return result.isEmpty() ? null : result;
    }
  }

  /**
   * Duplicate user strings collapse in the sorted set, and an empty journal yields an empty set,
   * not null.
   */
  public TreeSet<String> getUserStringsFromJournal()
  {
    TreeSet<String> result = new TreeSet<String>();
    TreeSet<MailJobComponentJournalEntry> fullJournal = getFullJournal(null);
    if (fullJournal != null)
    {
      for (MailJobComponentJournalEntry entry : fullJournal)
      {
        result.add(entry.mUserInfo);
      }
    }
    return result;
  }

  /**
   * Lists JOB when the job has journal entries and RECIPIENTS when the recipients do, always in
   * that order.
   */
  public Vector<MailJobComponentType> getComponentTypesFromJournal()
  {
    try (Sync.Lock Hlock = Sync.getReadLock(this))
    {
      Vector<MailJobComponentType> result = new Vector<MailJobComponentType>();
      if (getJournalEntries() != null)
      {
        result.add(MailJobComponentType.JOB);
      }
      if (mRecipients.getJournalEntries() != null)
      {
        result.add(MailJobComponentType.RECIPIENTS);
      }

      return result;
    }
  }

  public int getmMinimumMainJobRecipientsPercentage()
  {
    return mMinimumMainJobRecipientsPercentage;
  }

  /**
   * Marks the job modified only on an actual change; the same pattern is used by the
   * sampling-count setter below.
   */
  public void setmMinimumMainJobRecipientsPercentage(int pMinimumMainJobRecipientsPercentage)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (mMinimumMainJobRecipientsPercentage != pMinimumMainJobRecipientsPercentage)
      {
        mIsModified = true;
        mMinimumMainJobRecipientsPercentage = pMinimumMainJobRecipientsPercentage;
      }
    }
  }

  public int getmMaximumSamplingJobRecipientsCount()
  {
    return mMaximumSamplingJobRecipientsCount;
  }

  public void setmMaximumSamplingJobRecipientsCount(int pMaximumSamplingJobRecipientsCount)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (mMaximumSamplingJobRecipientsCount != pMaximumSamplingJobRecipientsCount)
      {
        mIsModified = true;
        mMaximumSamplingJobRecipientsCount = pMaximumSamplingJobRecipientsCount;
      }
    }
  }

  public ABSplitRecipientsBase getmRecipients()
  {
    return mRecipients;
  }

  /**
   * Always marks the job modified, even when the same recipients object is set again.
   */
  public void setmRecipients(ABSplitRecipientsBase pRecipients)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      mIsModified = true;
      mRecipients = pRecipients;
    }
  }

  /**
   * Returns a live iterator in key order and takes no lock itself. Keys compare as strings, so
   * "1234#AA" sorts between "1234#A" and "1234#B".
   */
  public Iterator<MailJob> getVariantJobs()
  {
    return mVariantJobs.values().iterator();
  }

  /**
   * Starts from every statistics type and removes any type that some variant reports as
   * NOT_SUPPORTED, so a type survives only if all variants support it.
   */
  public EnumSet<StatisticsType> getAvailableStatisticsTypes(User authenticatedUser) throws InternalServerException
  {
    EnumSet<StatisticsType> sset = EnumSet.allOf(StatisticsType.class);

    Iterator<MailJob> jobsIt = getVariantJobs();
    while (jobsIt.hasNext())
    {
      MailJob job = jobsIt.next();
      TrackingMetricAvailabilityInfo availInfo = new TrackingMetricAvailabilityInfo(job, authenticatedUser, job.getMostRecentContentVariantRef());

      for (StatisticsType statisticsType : StatisticsType.values())
      {
        if (availInfo.getState(statisticsType) == TrackingMetricAvailabilityState.NOT_SUPPORTED)
        {
          sset.remove(statisticsType);
        }
      }
    }

    return sset;
  }

  /**
   * @return variants that are triggerable
   */
  public @NotNull Vector<MailJob> getTriggerableVariants()
  {
    // Each variant is write-locked while its state and schedule type are read, so both values come
    // from one locked moment.
    Vector<MailJob> result = new Vector<MailJob>();
    Iterator<MailJob> varIt = getVariantJobs();
    while (varIt.hasNext())
    {
      MailJob job = varIt.next();
      try (Sync.Lock hlockRefresh = Sync.getWriteLock(job))
      {
        if (job.getmState() == StateType.AUTHORIZED && job.getmScheduleInfo().getmScheduleType() == ScheduleType.TRIGGERED)
        {
          result.add(job);
        }
      }
    }
    return result;
  }

  /**
   * Returns the variant with the lowest key, or null only when there are no variants.
   */
  public MailJob getFirstVariantJob()
  {
    Map.Entry<String, MailJob> firstEntry = mVariantJobs.firstEntry();
    return firstEntry != null ? firstEntry.getValue() : null;
  }

  public MailJob getVariantJob(String pJobID)
  {
    return mVariantJobs.get(pJobID);
  }

  public MailJob getFirstVariantJobWithState(StateType pState)
  {
    try (Sync.Lock rLock = Sync.getReadLock(this))
    {
      Iterator<MailJob> jobsIt = getVariantJobs();
      while (jobsIt.hasNext())
      {
        MailJob job = jobsIt.next();
        if (job.getmState() == pState)
        {
          return job;
        }
      }

      return null;
    }
  }

  public MailJob getmMainJob()
  {
    return mMainJob;
  }

  /**
   * Yields the main job first and then the variants. The read lock covers only building the
   * iterator, not the iteration that follows.
   */
  public Iterator<MailJob> getJobs()
  {
    try (Sync.Lock rLock = Sync.getReadLock(this))
    {
      return mMainJob == null ? getVariantJobs() : new IteratorChain<>(new OneElementIterator<>(mMainJob), getVariantJobs());
    }
  }

  public boolean hasJobInState(StateType pState)
  {
    Iterator<MailJob> jobsIt = getJobs();
    while (jobsIt.hasNext())
    {
      MailJob job = jobsIt.next();
      if (job.getmState() == pState)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Both checks go by the job list that each job's state maps to, over the main job and all
   * variants.
   */
  public boolean hasJobInSubstateOfUnhandled()
  {
    Iterator<MailJob> jobsIt = getJobs();
    while (jobsIt.hasNext())
    {
      MailJob job = jobsIt.next();
      if (job.getmState().mMatchingJobList == JobListType.UNHANDLED)
      {
        return true;
      }
    }
    return false;
  }

  public boolean hasJobInSubstateOfHandled()
  {
    Iterator<MailJob> jobsIt = getJobs();
    while (jobsIt.hasNext())
    {
      MailJob job = jobsIt.next();
      if (job.getmState().mMatchingJobList == JobListType.HANDLED)
      {
        return true;
      }
    }
    return false;
  }

  public StateType getMainJobState()
  {
    MailJob mainJob = mMainJob;
    return mainJob == null ? null : mainJob.getmState();
  }

  /**
   * Reads the main job and the variant map, then re-reads mMainJob and retries until it has not
   * changed in between.
   */
  public CombinedJobState getJobState()
  {
    while (true)
    {
      MailJob lMainJob = mMainJob;
      TreeMap<String, MailJob> lVariantJobs = mVariantJobs;
      // NEW wins over UNHANDLED. A main job that is not NEW and not in the handled list counts as
      // unhandled. The variant scan stops at the first variant that is NEW or not handled, so
      // variants [unhandled, NEW] give UNHANDLED while [NEW, unhandled] give NEW.
      if (lMainJob == mMainJob)
      {
        boolean foundNew = false;
        boolean foundUnhandled = false;
        if (lMainJob != null)
        {
          if (lMainJob.getmState() == StateType.NEW)
          {
            foundNew = true;
          }
          else if (lMainJob.getmState().mMatchingJobList != JobListType.HANDLED)
          {
            foundUnhandled = true;
          }
        }
        Iterator<MailJob> varIt = lVariantJobs.values().iterator();
        while(varIt.hasNext())
        {
          MailJob job = varIt.next();
          if (job.getmState() == StateType.NEW)
          {
            foundNew = true;
            break;
          }
          if (job.getmState().mMatchingJobList != JobListType.HANDLED)
          {
            foundUnhandled = true;
            break;
          }
        }
        return foundNew ? CombinedJobState.NEW : foundUnhandled ? CombinedJobState.UNHANDLED : CombinedJobState.HANDLED;
      }
    }
  }

  /**
   * Each flag records only whether at least one variant falls into that group. Handled combined
   * with new gives HANDLED_AND_NEW, taking precedence over handled with unhandled. Without handled
   * variants, any unhandled gives UNHANDLED; otherwise, including an empty map, the result is NEW.
   */
  public CombinedJobState getVariantJobState()
  {
    int newFound = 0;
    int unhandledFound = 0;
    int handledFound = 0;
    Iterator<MailJob> varIt = mVariantJobs.values().iterator();
    while(varIt.hasNext())
    {
      MailJob job = varIt.next();
      if (job.getmState() == StateType.NEW)
      {
        newFound = 1;
      }
      else if (job.getmState().mMatchingJobList == JobListType.HANDLED)
      {
        handledFound = 1;
      }
      else
      {
        unhandledFound = 1;
      }
    }

    if (handledFound == 1)
    {
      if (newFound == 1)
      {
        return CombinedJobState.HANDLED_AND_NEW;
      }
      if (unhandledFound == 1)
      {
        return CombinedJobState.HANDLED_AND_UNHANDLED;
      }
      return CombinedJobState.HANDLED;
    }
    if (unhandledFound == 1)
    {
      return CombinedJobState.UNHANDLED;
    }
    return CombinedJobState.NEW;
  }

  public boolean hasNewVariantJobs()
  {
    Iterator<MailJob> varIt = mVariantJobs.values().iterator();
    while(varIt.hasNext())
    {
      MailJob job = varIt.next();
      if (job.getmState() == StateType.NEW)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * True only when at least one variant is NEW, no NEW variant has its AUTHORIZE step disabled,
   * and no variant sits in the unhandled list. Handled variants are ignored.
   */
  public boolean isReadyForVariantAuthorize()
  {
    boolean foundNew = false;
    Iterator<MailJob> varIt = mVariantJobs.values().iterator();
    while(varIt.hasNext())
    {
      MailJob job = varIt.next();
      if (job.getmState() == StateType.NEW)
      {
        if (job.getWorkflowStepState(WorkflowStepType.AUTHORIZE) == WorkflowStateType.DISABLED)
        {
          // other variant not ready for authorize
          return false;
        }
        foundNew = true;
      }
      else if (job.getmState().mMatchingJobList == JobListType.UNHANDLED)
      {
        // variant already running
        return false;
      }
    }
    return foundNew;
  }

  /**
   * Requires a main job whose AUTHORIZE step is INCOMPLETE and no NEW variants. With auto-select a
   * delivery type must also be set; without auto-select the main job's SCHEDULE step must be
   * COMPLETE.
   */
  public boolean isReadyForMainJobAuthorize()
  {
    return mMainJob != null && mMainJob.getWorkflowStepState(WorkflowStepType.AUTHORIZE) == WorkflowStateType.INCOMPLETE && !hasNewVariantJobs()
           && ((mAutoSelectSettings != null && mAutoSelectSettings.mDeliveryType != null) || (mAutoSelectSettings == null && mMainJob.getWorkflowStepState(
        WorkflowStepType.SCHEDULE) == WorkflowStateType.COMPLETE));
  }

  /**
   * Suffixes use bijective base 26. Tracing 27: 27 % 26 = 1 inserts 'B', then 27 / 26 - 1 = 0
   * inserts 'A', then -1 stops, giving "AB". In the same way 0 gives "A", 25 gives "Z", 26 gives
   * "AA" and 702 gives "AAA".
   */
  private MailJob createMailJob(ABSplitJob pABSplitJob, @NotNull User pUser, @NotNull User pOwner, GregorianCalendar pDueDate) throws InternalServerException,
      RecipientsType.RecipientsTypeRestrictionException
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      mIsModified = true;

      StringBuilder variantJobID = new StringBuilder();
      // The counter advances before the job is created, so a failed creation still consumes its
      // suffix.
      int seqNo = mNextVariantSeqNo++;
      while (seqNo >= 0)
      {
        variantJobID.insert(0, (char)('A' + seqNo % 26));
        seqNo = seqNo / 26 - 1;
      }

      String fullJobID = mID + VARIANT_JOB_ID_SEPERATOR + variantJobID;
      try
      {
        MailJob variantJob = LUIMain.getJobCache().createABSplitVariantJob(fullJobID, mIDPrefix, mTitle, mFolderSeqNo, pDueDate,
                                                                           mAutoArchiveThreshold, pUser, pOwner, pABSplitJob);
        // The owner gets the A/B creator role directly for the first job of the split, or when the
        // acting user is not group-scoped. Otherwise the new job copies the rights of the main
        // job, or of the first variant if there is no main job.
        if ((mMainJob == null && mVariantJobs.isEmpty()) || !pUser.isGroupScope())
        {
          pOwner.setRightsForJob(fullJobID, UserRightType.ROLE_AB_CREATOR);
        }
        else
        {
          // copy rights from an existing job of this split job
          variantJob.copyRightsFromOther(mMainJob != null ? mMainJob : getFirstVariantJob());
        }
        return variantJob;
      }
      catch (SQLException e)
      {
        throw new InternalServerException("Error creating A/B-Split variant job", e);
      }
    }
  }

  /**
   * Registers the job both in the persisted ID set and in the transient map; removeVariantJob
   * keeps the two in step the same way.
   */
  private MailJob addVariantJob(@NotNull User pUser, @NotNull User pOwner) throws InternalServerException, RecipientsType.RecipientsTypeRestrictionException
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      MailJob variantJob = createMailJob(this, pUser, pOwner, mVariantJobsDueDate);
      mVariantJobIDs.add(variantJob.getmID());
      mVariantJobs.put(variantJob.getmID(), variantJob);
      return variantJob;
    }
  }

  /**
   * The new variant is owned by the first variant's owner. In shared delivery, the first variant's
   * schedule is copied into it through a form round trip under the new variant's write lock. No
   * maximum variant count is enforced here.
   */
  public void addVariantJob(User pUser, HttpSession pSession) throws InternalServerException, RecipientsType.RecipientsTypeRestrictionException
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      MailJob firstVariant = getFirstVariantJob();

      MailJob newVariant = addVariantJob(pUser, firstVariant.getmOwner());
      if (!mIndividualVariantDelivery)
      {
        // if not individual variant delivery, reuse current schedule
        ScheduleInfoForm form = new ScheduleInfoForm(pSession);
        try
        {
          firstVariant.getmScheduleInfo().modelToBean(form);
          form.setmChanged(true);
          try (Sync.Lock hlockS = Sync.getWriteLock(newVariant))
          {
            newVariant.getmScheduleInfo().beanToModel(form, pUser, false);
          }
        }
        catch (ActionFormModelBase.ModelExternallyModifiedException e)
        {
          throw new InternalServerException("Unable to add variant job", e);
        }
      }
    }
  }

  public int getVariantJobCount()
  {
    return mVariantJobs.size();
  }

  /**
   * Refused for the main job's ID, for IDs that are not variants, and when only two variants
   * remain. With three variants one delete is allowed; with two, the next is refused.
   */
  public boolean isDeleteVariantJobAllowed(String pJobID)
  {
    return !(pJobID.equals(mMainJobID) || mVariantJobs.size() <= MINIMUM_VARIANT_JOB_COUNT || !mVariantJobs.containsKey(pJobID));
  }

  public boolean existsVariantJobID(String pJobID)
  {
    return mVariantJobs.containsKey(pJobID);
  }

  /**
   * Only drops the ID from this object's collections; the MailJob itself is left alone. An unknown
   * ID returns early without marking the job modified.
   */
  public void removeVariantJob(String pJobID)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (!mVariantJobs.containsKey(pJobID))
      {
        return;
      }
      mVariantJobIDs.remove(pJobID);
      mVariantJobs.remove(pJobID);
      mIsModified = true;
    }
  }

  public void store(User pUser, boolean pLog) throws ZXObjectStoreException
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      store(mID);

      if (pLog)
      {
        LUIMain.sLogger.log(this, pUser, "job stored successfully");
      }
    }
  }

  /**
   * Writes under the prefix plus pJobID, with mID swapped to pJobID during the put, so the stored
   * copy carries that ID. The original ID is restored in the finally block.
   */
  public void store(String pJobID) throws ZXObjectStoreException
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (mIsModified)
      {
        // Cleared before the put so the serialized copy is clean. Any failure sets the flag again,
        // so the next store call retries.
        mIsModified = false;
        String jobIDBckup = mID;
        mID = pJobID;
        try
        {
          LUIMain.getStore().put(STORE_KEY_PREFIX + pJobID, this);
        }
        catch (ZXObjectStoreException | RuntimeException e)
        {
          mIsModified = true;
          throw e;
        }
        finally
        {
          mID = jobIDBckup;
        }
      }
      // Called on every store, whether or not the job object itself was written.
      mRecipients.store(pJobID);
    }
  }

  /**
   * Marks this job, its recipients and, for target-group recipients, their inner recipients as
   * modified.
   */
  public void setModified()
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      mIsModified = true;
      mRecipients.setModified();

      if (mRecipients instanceof ABSplitTargetGroupRecipients)
      {
        if (((ABSplitTargetGroupRecipients)mRecipients).getmInnerRecipients() != null)
        {
          ((ABSplitTargetGroupRecipients)mRecipients).getmInnerRecipients().setModified();
        }
      }
    }
  }

  /**
   * True when either the job or its recipients report a change.
   */
  public boolean isModified()
  {
    return mIsModified || mRecipients.isModified();
  }

  /**
   * Appends, for example, "ABSplitJob NL-1234", or just "ABSplitJob 1234" when no prefix is set.
   */
  public StringBuilder appendLogMessagePart(StringBuilder pLogMessage)
  {
    pLogMessage.append(getClass().getSimpleName());
    pLogMessage.append(' ');
    if(mIDPrefix != null)
    {
      pLogMessage.append(mIDPrefix);
      pLogMessage.append('-');
    }
    pLogMessage.append(mID);
    return pLogMessage;
  }

  /**
   * Passes a fresh empty demander list to the recipients; a split job with no recipients releases
   * nothing.
   */
  public void release() throws InternalServerException
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (mRecipients != null)
      {
        mRecipients.release(new Vector<ReleaseDemander>());
      }
    }
  }

  /**
   * @return the mMainJobDueDate
   */
  public GregorianCalendar getmMainJobDueDate()
  {
    return mMainJobDueDate;
  }

  /**
   * @param pMainJobDueDate the mMainJobDueDate to set
   */
  public void setmMainJobDueDate(GregorianCalendar pMainJobDueDate)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      mMainJobDueDate = pMainJobDueDate;
    }
  }

  public boolean ismKeepTestDeliveryState()
  {
    return mKeepTestDeliveryState;
  }

  public void setmKeepTestDeliveryState(boolean mKeepTestDeliveryState)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      this.mKeepTestDeliveryState = mKeepTestDeliveryState;
    }
  }

  public int getmAutoArchiveThreshold()
  {
    return mAutoArchiveThreshold;
  }

  public void setmAutoArchiveThreshold(int pAutoArchiveThreshold)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      mAutoArchiveThreshold = pAutoArchiveThreshold;
    }
  }

  /**
   * @return the mVariantJobsDueDate
   */
  public GregorianCalendar getmVariantJobsDueDate()
  {
    return mVariantJobsDueDate;
  }

  /**
   * @param pVariantJobsDueDate the mVariantJobsDueDate to set
   */
  public void setmVariantJobsDueDate(GregorianCalendar pVariantJobsDueDate)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      mVariantJobsDueDate = pVariantJobsDueDate;
    }
  }

  /**
   * Applies the split-level settings and the chosen delivery mode to all jobs under this job's
   * write lock. It can create a main job, turn the existing main job into a variant, and reset
   * every variant's schedule when the delivery mode flips; each changed job is stored and its
   * summary refreshed.
   */
  public void updateVariantJobInfos(JobCache pJobCache,
                                    User pUser,
                                    boolean pUseMainJob,
                                    boolean pIndividualVariantDelivery,
                                    HttpSession pSession) throws InternalServerException, ZXObjectStoreException,
                                                                 RecipientsType.RecipientsTypeRestrictionException
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      // Both backups capture the state before any change, so later branches can compare old and
      // new.
      boolean mainJobBackup = (mMainJobID != null);
      boolean individualDeliveryBackup = mIndividualVariantDelivery;
      setmIndividualVariantDelivery(pIndividualVariantDelivery);

      // An existing main job gets the split-level prefix, folder, main due date, test-delivery
      // flag and threshold, and is stored. A missing one is created with the first variant's owner
      // as its owner.
      if (pUseMainJob)
      {
        if (mainJobBackup)
        {
          try (Sync.Lock hlockMainJob = Sync.getWriteLock(mMainJob))
          {
            mMainJob.setmIDPrefix(mIDPrefix);
            mMainJob.setmFolderSeqNo(mFolderSeqNo);
            mMainJob.setmDueDate(mMainJobDueDate);
            mMainJob.setmKeepTestDeliveryState(mKeepTestDeliveryState);
            mMainJob.setmAutoArchiveThreshold(mAutoArchiveThreshold);

            mMainJob.storeWithLogging(pUser);

            pJobCache.updateJobSummary(mMainJob, DummyConnection.GET_INTERNAL_CONNECTION);
          }
        }
        else
        {
          User jobListUser = getFirstVariantJob().getmOwner();
          mMainJob = createMailJob(this, pUser, jobListUser, mMainJobDueDate);
          mMainJobID = mMainJob.getmID();
        }
      }
      else if (mainJobBackup)
      {
        // main job not used anymore. Convert main job into a variant job
        try
        {
          // In shared delivery, the former main job first takes over the first variant's schedule
          // so that it matches the other variants.
          if (!pIndividualVariantDelivery)
          {
            ScheduleInfoForm form = new ScheduleInfoForm(pSession);
            getFirstVariantJob().getmScheduleInfo().modelToBean(form);
            form.setmChanged(true);

            try (Sync.Lock hlockS = Sync.getWriteLock(mMainJob))
            {
              // The form is given the target schedule's own modification timestamp before
              // beanToModel, whose rejection surfaces as ModelExternallyModifiedException.
              form.setmModificationTimestamp(mMainJob.getmScheduleInfo().getmModificationTimestamp());
              mMainJob.getmScheduleInfo().beanToModel(form, pUser, false);
            }
          }
        }
        catch (ActionFormModelBase.ModelExternallyModifiedException e)
        {
          throw new InternalServerException("Unable to add variant job", e);
        }
        // The former main job keeps its ID, so a split with main job "1234#C" afterwards has a
        // variant keyed "1234#C". The main job fields and its due date are then cleared.
        mMainJobID = mMainJob.getmID();
        mVariantJobIDs.add(mMainJobID);
        mVariantJobs.put(mMainJobID, mMainJob);
        mMainJobID = null;
        mMainJob = null;
        mMainJobDueDate = null;
        mIsModified = true;
      }

      try
      {
        ScheduleInfoForm form = null;
        // The form is created only when the delivery mode flipped. One blank form is reused for
        // every variant, with its timestamp reset for each one.
        if (individualDeliveryBackup != pIndividualVariantDelivery)
        {
          form = new ScheduleInfoForm(pSession);
        }
        
        // Covers only the variants, including a former main job moved in above; an existing main
        // job was updated separately.
        Iterator<MailJob> jobsIt = mVariantJobs.values().iterator();
        while (jobsIt.hasNext())
        {
          MailJob job = jobsIt.next();
          try (Sync.Lock hlockJob = Sync.getWriteLock(job))
          {
            job.setmIDPrefix(mIDPrefix);
            job.setmFolderSeqNo(mFolderSeqNo);
            job.setmDueDate(mVariantJobsDueDate);
            job.setmKeepTestDeliveryState(mKeepTestDeliveryState);
            job.setmAutoArchiveThreshold(mAutoArchiveThreshold);

            if (form != null)
            {
              // if switching between individual/shared delivery, reset the schedule
              form.setmChanged(true);

              form.setmModificationTimestamp(job.getmScheduleInfo().getmModificationTimestamp());
              job.getmScheduleInfo().beanToModel(form, pUser, false);
              job.getmScheduleInfo().setIncomplete();
            }
            job.storeWithLogging(pUser);

            pJobCache.updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);
          }
        }
      }
      catch (ActionFormModelBase.ModelExternallyModifiedException e)
      {
        throw new InternalServerException("Unable to update variant job", e);
      }
    }
  }

  public long getmModificationTimestamp()
  {
    return mModificationTimestamp;
  }

  public void setmModificationTimestamp(long mModificationTimestamp)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      this.mModificationTimestamp = mModificationTimestamp;
    }
  }

  /**
   * Serialised by the global semaphore and skipped once the split is complete. The recipients are
   * prepared first, then the multi-job lock and this job's write lock are taken in that order, the
   * split runs, and the job is stored with logging.
   */
  public void initFinalRecipients(@NotNull User pModifierUser) throws SplitException, InternalServerException
  {
    boolean acquired = false;
    try
    {
      // The flag is set only after acquire returns, so an interrupt while waiting does not release
      // a permit that was never taken.
      VARIANT_SPLIT_MUTEX.acquire();
      acquired = true;

      ABSplitRecipients recipients = (ABSplitRecipients)mRecipients;
      if (!recipients.ismSplitCompleted())
      {
        recipients.prepareFinalRecipients(pModifierUser, true);
        try (Sync.Lock hlockJobList = Sync.getLock(JobCache.MULTI_JOB_LOCK, pModifierUser);
             Sync.Lock hlock = Sync.getWriteLock(this))
        {
          splitFinalRecipientsAmongVariants(getJobs(), pModifierUser);
          store(pModifierUser, true);
        }
      }
    }
    catch (InterruptedException e)
    {
      throw new InternalServerException("Interrupted while waiting for mutex", e);
    }
    catch (ZXObjectStoreException e)
    {
      throw new InternalServerException("Unable to split variant recipients", e);
    }
    finally
    {
      if (acquired)
      {
        VARIANT_SPLIT_MUTEX.release();
      }
    }
  }

  /**
   * Recurses once per job, write-locking each job and then its recipients. When the iterator is
   * exhausted every job is locked, main job first, and the split runs; the locks are then released
   * in reverse order as the recursion unwinds.
   */
  private void splitFinalRecipientsAmongVariants(Iterator<MailJob> pJobsIterator, User pUser) throws SplitException, ZXObjectStoreException
  {
    assert Sync.hasWriteLock(this);

    if (pJobsIterator.hasNext())
    {
      MailJob job = pJobsIterator.next();
      try (Sync.Lock hlock = Sync.getWriteLock(job);
           Sync.Lock hlockRecipients = Sync.getWriteLock(job.getmRecipients()))
      {
        splitFinalRecipientsAmongVariants(pJobsIterator, pUser);
      }
    }
    else
    {
      ((ABSplitRecipients)mRecipients).splitFinalRecipientsAmongVariants(pUser);
      // The recipients are stored with logging right after the split, while every job lock is
      // still held.
      mRecipients.store(pUser, true);
    }
  }

  /***
   * @return list of mail job IDs and their target recipient count. Null for copy recipients or if the final recipient count is not known yet.
   */
  public Hashtable<String, Long> getRecipientsCountsPerJob()
  {
    // Returns the split result when the split is complete, and an estimate otherwise. Copy
    // recipients and an unknown final count, reported as negative, both give null.
    try (Sync.Lock hlockRead = Sync.getReadLock(this))
    {
      if (mRecipients instanceof ABSplitCopyRecipients)
      {
        return null;
      }

      final long recipientsCount = ((ABSplitRecipients)mRecipients).getFinalRecipientsCount();
      if (recipientsCount < 0)
      {
        // no information yet on recipient count - don't determine variant recipient count yet
        return null;
      }

      Hashtable<String, Long> result = new Hashtable<String, Long>();

      // Handled jobs report the count actually sent; all others report the count held by their
      // variant recipients.
      if (mRecipients.ismSplitCompleted())
      {
        Iterator<MailJob> jobsIt = getJobs();
        while (jobsIt.hasNext())
        {
          MailJob job = jobsIt.next();

          if (job.getmState().mMatchingJobList == JobListType.HANDLED)
          {
            // use the sent recipients count of handled jobs
            result.put(job.getmID(), Long.valueOf(job.getmSentRecipientsCount()));
          }
          else
          {
            result.put(job.getmID(), ((ABSplitJobVariantRecipients)job.getmRecipients()).getmRecipientsCount());
          }
        }
      }
      else
      {
        int variantCount = getVariantJobCount();
        long variantRecipients = recipientsCount;
        if (getmMainJob() != null)
        {
          // With 10,000 recipients, 75 percent and 3 variants: 10000 × 25 / 100 / 3 = 833 in
          // integer arithmetic. That is under the cap of 1,000, so the variants share 2,499 and
          // the main job gets the remaining 7,501.
          long testJobRecipientCount =
              recipientsCount * (100 - getmMinimumMainJobRecipientsPercentage()) / 100 / variantCount;
          testJobRecipientCount = Math.min(testJobRecipientCount, getmMaximumSamplingJobRecipientsCount());

          variantRecipients = variantCount * testJobRecipientCount;
        }

        // Without a main job the whole count is spread: 10 recipients over 3 variants gives 3 each
        // with a remainder of 1.
        long targetRecipientsPerVariantJob = variantRecipients / variantCount;

        // distribute the remainder among the first variant jobs, one recipient each
        long undistributedRecipients = variantRecipients - variantCount * targetRecipientsPerVariantJob;

        Iterator<MailJob> varIt = getVariantJobs();

        // Sorts the IDs so that the remainder goes to the lowest IDs first.
        TreeSet<String> jobIDs = new TreeSet<String>();

        while (varIt.hasNext())
        {
          MailJob job = varIt.next();
          jobIDs.add(job.getmID());
        }
        Iterator<String> jobIDsIt = jobIDs.iterator();
        while(jobIDsIt.hasNext())
        {
          String jobID = jobIDsIt.next();
          // The post-decrement compares before decrementing, so with a remainder of 1 only the
          // first ID gets the extra recipient: 4, 3, 3.
          result.put(jobID, Long.valueOf(targetRecipientsPerVariantJob + (undistributedRecipients-- > 0 ? 1 : 0)));
        }

        if (getmMainJob() != null)
        {
          // whatever is left goes to the main job
          result.put(getmMainJob().getmID(), recipientsCount - variantRecipients);
        }
      }

      return result;
    }
  }

  public String getmDeliveryTriggerToken()
  {
    return mDeliveryTriggerToken;
  }

  /**
   * The comparison is null-safe, so clearing the token or setting it for the first time both count
   * as a change.
   */
  public void setmDeliveryTriggerToken(String pDeliveryTriggerToken)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      mIsModified |= !Util.areObjectsEqual(mDeliveryTriggerToken, pDeliveryTriggerToken);
      mDeliveryTriggerToken = pDeliveryTriggerToken;
    }
  }

  /**
   * Re-registers the external trigger actions under new tokens. In individual mode each triggered
   * job with a registered action gets its own token built on one shared stem. In shared mode the
   * single action is re-registered, and nothing happens when none is registered.
   */
  public void createNewDeliveryTriggerToken() throws ZXObjectStoreException
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      // Iterates the main job first and then the variants, skipping jobs that are not triggered or
      // have no registered action.
      if (mIndividualVariantDelivery)
      {
        String sharedToken = null;
          
        Iterator<MailJob> varIt = getJobs();
        while (varIt.hasNext())
        {
          MailJob job = varIt.next();
          try (Sync.Lock hlockJob = Sync.getWriteLock(job))
          {
            if (job.getmScheduleInfo().getmScheduleType() != ScheduleType.TRIGGERED)
            {
              continue;
            }
            String currentToken = job.getmDeliveryTriggerToken();
            TriggerableAction oldAction = ExternallyTriggeredAction.getAction(currentToken);
            if (oldAction == null)
            {
              continue;
            }
            ExternallyTriggeredAction.unRegisterAction(currentToken);
            
            String nextToken;
            // The first processed job gets a fresh registration with its suffix, and the stem of
            // that token becomes the shared prefix. Later jobs reuse the stem as stem + "-" +
            // their suffix, and each job is stored.
            if (sharedToken == null)
            {
              nextToken = ExternallyTriggeredAction.registerAction(oldAction, getVariantABSplitJobIDSuffix(job.getmID()));
              sharedToken = ExternallyTriggeredAction.getActionTokenWithoutSuffix(nextToken);
            }
            else
            {
              nextToken = sharedToken
                          + "-"
                          + (getVariantABSplitJobIDSuffix(job.getmID()));
              ExternallyTriggeredAction.updateRegisteredAction(nextToken, oldAction);
            }
            job.setmDeliveryTriggerToken(nextToken);
            job.store();
          }
        }
        // Stays null when no job had a registered action, which also clears the split-level token.
        setmDeliveryTriggerToken(sharedToken);
      }
      else
      {
        // Returns before store(mID) when no action is registered, so nothing is written.
        TriggerableAction oldAction = ExternallyTriggeredAction.getAction(mDeliveryTriggerToken);
        if (oldAction == null)
          return;
        ExternallyTriggeredAction.unRegisterAction(mDeliveryTriggerToken);
        setmDeliveryTriggerToken(ExternallyTriggeredAction.registerAction(oldAction, null));
      }
      // Writes the job only when the token change marked it modified.
      store(mID);
    }
  }

  public boolean ismIndividualVariantDelivery()
  {
    return mIndividualVariantDelivery;
  }

  /**
   * Marks the job modified only on an actual change; updateVariantJobInfos relies on this setter
   * when it switches modes.
   */
  public void setmIndividualVariantDelivery(boolean pIndividualVariantDelivery)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (mIndividualVariantDelivery != pIndividualVariantDelivery)
      {
        mIsModified = true;
        mIndividualVariantDelivery = pIndividualVariantDelivery;
      }
    }
  }

  public AutoSelectSettings getmAutoSelectSettings()
  {
    return mAutoSelectSettings;
  }

  /**
   * Does nothing when the settings are equal. Otherwise it changes the main job's schedule type,
   * flags the main job, stores it, refreshes its summary, and then stores this job without
   * logging, under the main job and schedule write locks.
   */
  public void initAutoSelect(AutoSelectSettings pAutoSelectSettings, User pAutomaticSetter) throws InternalServerException, ZXObjectStoreException
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (Util.areObjectsEqual(mAutoSelectSettings, pAutoSelectSettings))
      {
        return;
      }
      try (Sync.Lock hlockMainJob = Sync.getWriteLock(mMainJob))
      {
        com.mitevik.lui.model.v06.ScheduleInfo mainJobSchedule = mMainJob.getmScheduleInfo();
        try (Sync.Lock hlockSchedule = Sync.getWriteLock(mainJobSchedule))
        {
          try
          {
            // Triggered delivery maps to TRIGGERED and any other delivery type to TIMED_AUTO.
            // Clearing the settings falls back to the setter's preferred schedule type or
            // Defaults.SCHEDULE_TYPE.
            ScheduleType scheduleType;
            if (pAutoSelectSettings != null)
            {
              scheduleType = pAutoSelectSettings.mDeliveryType == AutoSelectSettings.DeliveryType.TRIGGERED ? ScheduleType.TRIGGERED : ScheduleType.TIMED_AUTO;
            }
            else
            {
              scheduleType = PreferencesUser.getPreferences(pAutomaticSetter).getDefaultEntry(PreferencesUser.Key.JOB__SCHEDULE__TYPE,
                                                                                              Defaults.SCHEDULE_TYPE);
            }
            // The field is written reflectively, bypassing the schedule's setters; a missing field
            // or failed access becomes an Error.
            Field mScheduleTypeField = com.mitevik.lui.model.v06.ScheduleInfo.class.getDeclaredField("mScheduleType");
            mScheduleTypeField.setAccessible(true);
            mScheduleTypeField.set(mainJobSchedule, scheduleType);
          }
          catch (NoSuchFieldException | IllegalAccessException e)
          {
            throw new Error("should not happen", e);
          }
  
          mMainJob.setmSettingsDefinedAutomatically(pAutoSelectSettings != null);
          mMainJob.setModified();
          mMainJob.store();
  
          LUIMain.getJobCache().updateJobSummary(mMainJob, DummyConnection.GET_INTERNAL_CONNECTION);
  
          mAutoSelectSettings = pAutoSelectSettings;
          mIsModified = true;
  
          // Stores without logging, after mAutoSelectSettings and the modified flag are updated.
          store(pAutomaticSetter, false);
        }
      }
    }
  }

  /**
   * Requires settings with a statistics type that every variant supports.
   */
  public boolean isAutoSelectPossible(User pUser) throws InternalServerException
  {
    AutoSelectSettings autoSelectSettings = mAutoSelectSettings;
    return autoSelectSettings != null && autoSelectSettings.mStatisticsType != null
           && isStatisticsTypeSupported(autoSelectSettings.mStatisticsType, pUser);
  }

  /**
   * Read-locks this job and then each variant in turn, returning false at the first variant that
   * reports the type as NOT_SUPPORTED.
   */
  public boolean isStatisticsTypeSupported(StatisticsType pStatisticsType, User pUser) throws InternalServerException
  {
    try (Sync.Lock hlock = Sync.getReadLock(this))
    {
      Iterator<MailJob> jobIt = getVariantJobs();
      while (jobIt.hasNext())
      {
        MailJob job = jobIt.next();
        try (Sync.Lock subhlock = Sync.getReadLock(job))
        {
          if (job.getmTrackingInfo().getAvailabilityState(pStatisticsType, pUser, job.getMostRecentContentVariantRef()) == TrackingMetricAvailabilityState.NOT_SUPPORTED)
          {
            return false;
          }
        }
      }

      return true;
    }
  }

  /**
   * True only for the main job's ID, and only while auto-select settings exist.
   */
  public boolean isSettingsDefinedAutomatically(String pJobID)
  {
    if (mAutoSelectSettings == null)
    {
      return false;
    }
    MailJob mainJob = mMainJob;
    return mainJob != null && mainJob.getmID().equals(pJobID);
  }

  /**
   * Compares the variants by the configured metric, holding the gatekeeper and this job's read
   * lock. An empty variant map makes the first next() throw NoSuchElementException.
   */
  public MailJob determineBestVariant() throws InternalServerException
  {
    try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
         Sync.Lock hlock = Sync.getReadLock(this))
    {
      assert mAutoSelectSettings != null;

      Iterator<MailJob> jobIt = getVariantJobs();

      // The first variant starts as the best. Only a strictly higher value replaces it, so ties
      // keep the earlier variant in key order.
      MailJob bestJob = jobIt.next();

      // Tracking data for every variant is fetched on behalf of the first variant's owner.
      User user = bestJob.getmOwner();

      JobOverviewReportAction.ZJobTrackingData trackingData = JobOverviewReportAction.getJobTrackingData(bestJob.getmID(), 0, user);
      switch (mAutoSelectSettings.mStatisticsType)
      {
        case CLICK_RATE:
          double bestRate = trackingData.getClickRate();
          while (jobIt.hasNext())
          {
            MailJob job = jobIt.next();
            assert job.getJobState().mMatchingJobList == JobListType.HANDLED || job.getJobState() == StateType.FAILED;
            double clickRate = JobOverviewReportAction.getJobTrackingData(job.getmID(), 0, user).getClickRate();
            // Double.compare ranks NaN above every number, so a NaN rate would be chosen as the
            // best.
            if (Double.compare(bestRate, clickRate) < 0)
            {
              bestJob = job;
              bestRate = clickRate;
            }
          }
          break;
        case VIEW_RATE:
          double bestRateVR = trackingData.getOpenRate();
          while (jobIt.hasNext())
          {
            MailJob job = jobIt.next();
            assert job.getJobState().mMatchingJobList == JobListType.HANDLED || job.getJobState() == StateType.FAILED;
            double viewRate = JobOverviewReportAction.getJobTrackingData(job.getmID(), 0, user).getOpenRate();
            if (Double.compare(bestRateVR, viewRate) < 0)
            {
              bestJob = job;
              bestRateVR = viewRate;
            }
          }
          break;
        // Share counts come from each job's own tracking info rather than from the report data
        // used for the two rates.
        case SHARE_COUNT:
          int shareCount = bestJob.getmTrackingInfo().getTotalShareCount(bestJob.getMostRecentContentVariantRef());
          while (jobIt.hasNext())
          {
            MailJob job = jobIt.next();
            assert job.getJobState().mMatchingJobList == JobListType.HANDLED || job.getJobState() == StateType.FAILED;
            int totalShareCount = job.getmTrackingInfo().getTotalShareCount(job.getMostRecentContentVariantRef());
            if (shareCount < totalShareCount)
            {
              bestJob = job;
              shareCount = totalShareCount;
            }
          }
          break;
        default:
          throw new Error("Illegal statistics type");
      }

      return bestJob;
    }
  }

  public String getMessageBodyMainJobCopySourceID()
  {
    return mMessageBodyMainJobCopySourceID;
  }

  /**
   * Like the other copy-source and unchanged-copy setters, this calls setModified(), which also
   * marks the recipients dirty.
   */
  public void setMessageBodyMainJobCopySourceID(String pMessageBodyMainJobCopySourceID)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (!Util.areObjectsEqual(mMessageBodyMainJobCopySourceID, pMessageBodyMainJobCopySourceID))
      {
        mMessageBodyMainJobCopySourceID = pMessageBodyMainJobCopySourceID;
        setModified();
      }
    }
  }

  public String getRestOfModelMainJobCopySourceID()
  {
    return mRestOfModelMainJobCopySourceID;
  }

  public void setRestOfModelMainJobCopySourceID(String pRestOfModelMainJobCopySourceID)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (!Util.areObjectsEqual(mRestOfModelMainJobCopySourceID, pRestOfModelMainJobCopySourceID))
      {
        mRestOfModelMainJobCopySourceID = pRestOfModelMainJobCopySourceID;
        setModified();
      }
    }
  }

  public boolean isMainJobId(String pJobID)
  {
    return mMainJob != null && Util.areObjectsEqual(mMainJob.getmID(), pJobID);
  }

  public boolean isMainJobUnchangedCopy()
  {
    return mMainJobUnchangedCopy;
  }

  public void setMainJobUnchangedCopy(boolean pMainJobUnchangedCopy)
  {
    try (Sync.Lock hlock = Sync.getWriteLock(this))
    {
      if (mMainJobUnchangedCopy != pMainJobUnchangedCopy)
      {
        mMainJobUnchangedCopy = pMainJobUnchangedCopy;
        setModified();
      }
    }
  }
  
  /**
   * Writes the job and then its recipients under the read lock. Transient references such as the
   * variant jobs are not serialized here; readFromArchive imports those from their own entries by
   * ID.
   */
  @Override
  public void writeToArchive(MailJobArchiveOutputStream pStream) throws IOException
  {
    try (Sync.Lock hlock = Sync.getReadLock(this))
    {
      pStream.writeObject(this);
      mRecipients.writeToArchive(pStream);
    }
  }

  /**
   * True for any ID containing "#", including the main job's, which createMailJob builds the same
   * way.
   */
  public static boolean isVariantJobID(String pJobID)
  {
    return pJobID.contains(VARIANT_JOB_ID_SEPERATOR);
  }

  /**
   * Takes the text after the last separator: "1234#AB" gives "AB", and an ID without a separator
   * gives null.
   */
  public static String getVariantABSplitJobIDSuffix(String pJobID)
  {
    int pos = pJobID.lastIndexOf(VARIANT_JOB_ID_SEPERATOR);
    return pos < 0 ? null : pJobID.substring(pos + 1);
  }

  /**
   * Takes the text before the last separator: "1234#AB" gives "1234", and an ID without a
   * separator gives null.
   */
  public static String getParentABSplitJobID(String pJobID)
  {
    int pos = pJobID.lastIndexOf(VARIANT_JOB_ID_SEPERATOR);
    return pos < 0 ? null : pJobID.substring(0, pos);
  }

  /**
   * Chooses between the job's full ID and its plain ID before splitting off the suffix.
   */
  public static String getParentABSplitJobID(MailJob pJob, boolean pUseFullID)
  {
    return getParentABSplitJobID(pUseFullID ? pJob.getmFullID() : pJob.getmID());
  }

  @Override
  public String getMainJobID()
  {
    return mMainJobID;
  }

  public boolean isIndividualVariantDelivery()
  {
    return ismIndividualVariantDelivery();
  }

  /**
   * A processed main job allows reopening only if it FAILED. An unhandled main job with
   * auto-select falls through to the variant check, where any NEW or unhandled variant blocks
   * reopening and at least one FAILED variant is required.
   */
  public boolean isReopenPossible()
  {
    StateType mainJobState = mMainJob != null ? mMainJob.getmState() : null;
    if (mainJobState != null && mainJobState != StateType.NEW && (mainJobState.mMatchingJobList != JobListType.UNHANDLED || mAutoSelectSettings == null))
    {
      // main job already processed -> reopen is only possible if main job has failed
      return mainJobState == StateType.FAILED;
    }

    boolean hasFailed = false;
    Iterator<MailJob> jobsIt = getVariantJobs();
    while (jobsIt.hasNext())
    {
      MailJob job = jobsIt.next();
      StateType jobState = job.getmState();
      if (jobState == StateType.FAILED)
      {
        hasFailed = true;
      }
      else if (jobState == StateType.NEW || jobState.mMatchingJobList == JobListType.UNHANDLED)
      {
        // at least one variant job not yet finished - cannot reopen
        return false;
      }
    }

    return hasFailed;
  }

  /**
   * Requires that not every job is handled and that the recipients split has completed.
   */
  public boolean isClosePossible()
  {
    return getJobState() != CombinedJobState.HANDLED && isSplitCompleted();
  }

  public boolean isMainJobAuthorized()
  {
    return mMainJob != null && mMainJob.getJobState() == StateType.AUTHORIZED;
  }

  public boolean isSplitCompleted()
  {
    ABSplitRecipientsBase recipients = mRecipients;
    return recipients != null && recipients.ismSplitCompleted();
  }

  /**
   * Carries the split job ID and the minimum count for the caller that reports the refused
   * removal.
   */
  public static class MinimumVariantJobCountReachedException extends Exception
  {
    public final int mMinimumCount;

    public final String mABSplitJobID;

    public MinimumVariantJobCountReachedException(String pABSplitJobID, int pMinimumCount)
    {
      mABSplitJobID = pABSplitJobID;
      mMinimumCount = pMinimumCount;
    }
  }

  /**
   * One constructor per accepted cause type, so only these failures can be wrapped as a split
   * failure.
   */
  public static class SplitException extends Exception
  {
    public SplitException(MessageForUserException pMfEx)
    {
      super(pMfEx);
    }

    public SplitException(ExceptionAwareIterator.IteratorException pEx)
    {
      super(pEx);
    }

    public SplitException(InternalServerException pEx)
    {
      super(pEx);
    }

    public SplitException(ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException pEx)
    {
      super(pEx);
    }

    public SplitException(ListRecipients.InvalidZeroRecipientsException pEx)
    {
      super(pEx);
    }

    public SplitException(ZXObjectStoreException pEx)
    {
      super(pEx);
    }

    public SplitException(DatasetMembersSource.SelectedDatasetIncompleteException pEx)
    {
      super(pEx);
    }

    public SplitException(HostedRecipientListSource.SelectedHostedListIncompleteException pEx)
    {
      super(pEx);
    }
  }

  /**
   * Randomly routes each recipient into one temp file per variant, plus a last file for the main
   * job, counting per file. The files are then appended to one large object, and every temp file
   * is closed in the finally block.
   */
  public PersistentLargeObject createMixedFinalPLO(ExceptionAwareIterator<? extends PersistentLargeObject.StorableObject> pRecipientsIt) throws IOException,
                                                                                                                    ExceptionAwareIterator.IteratorException,
                                                                                                                    ZXObjectStoreException
  {
    int variantCount = mVariantJobs.size();
    // The main job's file, when present, takes the last index, after all the variant indexes.
    SelfDeletingTempFile[] tmpRemoteFiles = new SelfDeletingTempFile[variantCount + (mMainJob != null ? 1 : 0)];
    try
    {
      for (int i = 0; i < tmpRemoteFiles.length; i++)
      {
        tmpRemoteFiles[i] = new SelfDeletingTempFile("absplit-plomix", null);
      }

      DataOutputStream[] privRecipOutStreams = new DataOutputStream[tmpRemoteFiles.length];

      long[] recipientCounts = new long[tmpRemoteFiles.length];
      try
      {
        for (int i = 0; i < privRecipOutStreams.length; i++)
        {
          privRecipOutStreams[i] = new DataOutputStream(new FileOutputStream(tmpRemoteFiles[i]));
        }

        // write recipients
        while (pRecipientsIt.hasNext())
        {
          PersistentLargeObject.StorableObject so = pRecipientsIt.next();
          int streamIndex;
          // nextInt(100) < 75 is true for 75 of the 100 values, so each recipient goes to the main
          // job with that probability. Otherwise a variant is picked uniformly; the split is
          // random, so actual counts differ from the estimate in getRecipientsCountsPerJob.
          if (mMainJob != null && Util.sRandom.nextInt(100) < mMinimumMainJobRecipientsPercentage)
          {
            // recipient is for main job
            streamIndex = privRecipOutStreams.length - 1;
          }
          else
          {
            streamIndex = Util.sRandom.nextInt(variantCount);
          }
          // The count for a file rises only after its write succeeds.
          so.write(privRecipOutStreams[streamIndex]);
          recipientCounts[streamIndex]++;
        }
      }
      finally
      {
        // Every opened stream is closed before the files are read back; a close failure is logged
        // and notified, not thrown.
        for (DataOutputStream out : privRecipOutStreams)
        {
          if (out != null)
          {
            try
            {
              out.close();
            }
            catch (IOException e)
            {
              LUIMain.sLogger.logAndNotify("Error closing temp file output stream: " + Util.getStackTrace(e));
            }
          }
        }
      }

      PLOCreator ploc = new PLOCreator(false);
      // Reads the files from the last index down, so the main job's recipients come first,
      // followed by the variants in reverse order.
      for (int i = tmpRemoteFiles.length - 1; i >= 0; i--)
      {
        try (InputStream inStr = new FileInputStream(tmpRemoteFiles[i]))
        {
          ploc.write(inStr, recipientCounts[i]);
        }
      }
      return ploc.getPLO();
    }
    finally
    {
      // Runs on success and on failure; each close failure is logged as a deletion error and does
      // not hide the primary exception.
      for (SelfDeletingTempFile file : tmpRemoteFiles)
      {
        if (file != null)
        {
          try
          {
            file.close();
          }
          catch (IOException e)
          {
            LUIMain.sLogger.logAndNotify("Error deleting temp file: " + Util.getStackTrace(e));
          }
        }
      }
    }
  }

  /**
   * Runs when this job is about to be locked. It logs a warning with a stack trace for each held
   * recipients object whose owning split job is unlocked, and for each held job or component
   * belonging to this split, then adds Sync's same-level check. The final assert fails only when
   * Java assertions are enabled.
   */
  public void detectPossibleDeadlock(Sync.LockedObjectList pCurrentThreadLocks, boolean pAssert)
  {
    boolean ok = true;

    // check locks of other ABSplitRecipientsBase objects - locking must first lock the ABSplitJob of the recipients!
    Iterator<ABSplitRecipientsBase> otherAbSplitRecipientsIt = pCurrentThreadLocks.getLockedObjectsOfClass(ABSplitRecipientsBase.class);
    // A recipients lock is fine only while its owning split job is also held; the warning text
    // differs when that owner is this job.
    while (otherAbSplitRecipientsIt.hasNext())
    {
      ABSplitRecipientsBase otherRecipients = otherAbSplitRecipientsIt.next();
      if (!Sync.hasLock(otherRecipients.getmMyJob()))
      {
        if (otherRecipients.getmMyJob() == this)
        {
          LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock ABSplitJob " + mID + ", while already holding lock of " +
                                       otherRecipients.getClass().getName() + " of the same ABSplitJob.\r\n" +
                                       "To resolve this: Must lock the ABSplitJob before locking any of its ABSplitRecipientsBase.\r\n" +
                                       Util.getStackTrace());
        }
        else
        {
          LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock ABSplitJob " + mID + ", while already holding lock of " +
                                       otherRecipients.getClass().getName() + " of other ABSplitJob " + otherRecipients.getmMyJob().getmID() +
                                       ", without holding lock of that other ABSplitJob.\r\n" +
                                       "To resolve this: Must lock the ABSplitJob that owns the already locked ABSplitRecipientsBase, before locking its ABSplitRecipientsBase(s) and then this ABSplitJob.\r\n" +
                                       Util.getStackTrace());
        }
        ok = false;
      }
    }

    // check locks of variant MailJobs and MailJobComponents - locking must first lock the ABSplitJob
    Iterator<MailJobComponent> otherMailJobComponentsIt = pCurrentThreadLocks.getLockedObjectsOfClass(MailJobComponent.class);
    while (otherMailJobComponentsIt.hasNext())
    {
      MailJobComponent otherComponent = otherMailJobComponentsIt.next();
      MailJob job = otherComponent.getmMyJob();
      // Components without a job and jobs whose IDs lack the separator are skipped. The main job's
      // ID also contains "#", so its locks are checked too.
      if (job == null || !isVariantJobID(job.getmID()))
      {
        // not a variant job
        continue;
      }
      // Only jobs whose parent ID equals this job's ID are checked; variants of other split jobs
      // are skipped.
      if (!mID.equals(job.getParentABSplitJobID()))
      {
        // variant of other split job
        continue;
      }

      if (otherComponent instanceof MailJob)
      {
        LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock ABSplitJob " + mID + ", while already holding lock of its variant " +
                                     "MailJob " + ((MailJob) otherComponent).getmID() + "." +
                                     "\r\nTo resolve this: Must lock the ABSplitJob before locking any of its variant MailJobs or their " +
                                     "MailJobComponents.\r\n" +
                                     Util.getStackTrace());
      }
      else
      {
        LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock ABSplitJob " + mID + ", while already holding lock of " +
                                     otherComponent.getClass().getName() + " of its variant MailJob " + otherComponent.getmMyJob().getmID() +
                                     "." +
                                     "\r\nTo resolve this: Must lock the ABSplitJob before locking any of its variant MailJobs or their " +
                                     "MailJobComponents.\r\n" +
                                     Util.getStackTrace());
      }
      ok = false;
    }

    // Combines Sync's same-level lock check for this class, given JobCache.MULTI_JOB_LOCK, with
    // the two checks above.
    ok &= Sync.checkNoSameLevelLockWarnings(pCurrentThreadLocks, ABSplitJob.class, JobCache.MULTI_JOB_LOCK, LUIMain.sLogger);

    assert ok;
  }

}
