package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.SynchronizedMemoryCache;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.tables.ABSplitJobSummariesTable;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.FollowUpJobsTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.JobVariantsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.MailJobIDMappingTable;
import com.mitevik.lui.db.tables.ShortURLTable;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.NotificationMailContent;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponent;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.ZAuthorizeSendData;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListFilterSettings;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.MailJobVariantCollection;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.report.model.ReportCache;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpSession;

/**
 * Class holding a cache of MailJobs. Using the jobs loaded in the cache is a safe
 * way, because only one instance of each job is kept. This instance is synchronized on.
 *
 */
public class JobCache
{
  private static boolean sIsCreated = false;
	public static boolean sDatabaseReady;

  private final SynchronizedMemoryCache<String,MailJob> mJobs =
    new SynchronizedMemoryCache<>(MailJob.class);

  private final SynchronizedMemoryCache<String,MailJobSummary> mJobSummaries =
    new SynchronizedMemoryCache<>(MailJobSummary.class);

  private final SynchronizedMemoryCache<String,ABSplitJob> mABSplitJobs =
    new SynchronizedMemoryCache<>(ABSplitJob.class);

  private final SynchronizedMemoryCache<String,ABSplitJobSummary> mABSplitJobSummaries =
    new SynchronizedMemoryCache<>(ABSplitJobSummary.class);
	
  /**
   * This lock needs to be acquired when multiple jobs are locked writeable in one thread. Only (not
   * shared) acquire the lock (using {@link Sync#getLock(MultiLock, ProvidesMultiLockArguments[])}) *before*
   * acquiring the write lock for the jobs!
   */
  public static final MultiJobLock MULTI_JOB_LOCK = new MultiJobLock();

	protected JobCache()
	{
		// Every method that checks this flag throws DatabaseNotReadyException until the flag is
		// set to true elsewhere.
		sDatabaseReady = false;
	}

  /**
   * Factory method for the JobCache. Only one instance may be created.<br>
   * <br>
   * <i>Note: This method should not be used by accident; under normal conditions LUIMain.getJobCache()
   * should be used to obtain a reference to the job cache.</i>
   */
  public static JobCache createJobCache()
      throws SingletonException
  {
    // A second call throws an exception instead of creating another cache with separate job
    // instances.
    if (sIsCreated)
      throw new SingletonException("JobList may be instantiated only once");
    sIsCreated = true;
    return new JobCache();
  }

  /**
   * Only the four in-memory caches are cleared. The store and the database are not touched.
   */
  public void reset()
  {
    mJobs.clear();
    mJobSummaries.clear();
    mABSplitJobs.clear();
    mABSplitJobSummaries.clear();
  }

  /**
   * Check whether a MailJob with given id exists in the store.
   *
   * @param id of the MailJob to check (not null and not empty)
   * @return true if a MailJob with given id exists in the store, false else
   */
  public boolean existsJob( String id )
  {
    assert id != null && !id.isEmpty() : "id may not be empty";
    // Falls back to the store key "it.MailJob." plus the ID when the job is not cached.
    return mJobs.existsEntry( id, () -> LUIMain.getStore().contains( "it.MailJob." + id ) );
  }

  /**
   * Creates a new MailJob with given parameters. Default values are filled in for unspecified attributes.
   *
   * @param id specify the ID for the new job (will be persistent against settings in Java properties) (not empty)
   * @param title (not empty)
   * @param dueDate specify a due date to be set for new MailJob (may be null)
   * @param user the user that creates the job
   * @param owner the user that ultimately owns the job (must be mail editor or administrator)
   * @return a reference to the new created MailJob.
   * @throws SQLException
   */
  public MailJob createStandardMailJob( String id, String idPrefix, String title, String folderSeqNo, GregorianCalendar dueDate,
      int jobReportOption, User user, User owner ) throws SQLException, RecipientsType.RecipientsTypeRestrictionException,
      InternalServerException
  {
    return createJob( id, idPrefix, title, folderSeqNo, dueDate, jobReportOption, user, owner, null );
  }

  /**
   * Creates a new MailJob with given parameters for an A/B split job. Default values are filled in for unspecified attributes.
   *
   * @param id specify the ID for the new job (will be persistent against settings in Java properties) (not empty)
   * @param title (not empty)
   * @param dueDate specify a due date to be set for new MailJob (may be null)
   * @param user the user that creates the job
   * @param owner the user that ultimately owns the job (must be mail editor or administrator)
   * @return a reference to the new created MailJob.
   * @throws SQLException
   */
  public MailJob createABSplitVariantJob( String id, String idPrefix, String title, String folderSeqNo, GregorianCalendar dueDate,
      int jobReportOption, User user, User owner, ABSplitJob abSplitJob ) throws SQLException,
      RecipientsType.RecipientsTypeRestrictionException, InternalServerException
  {
    return createJob( id, idPrefix, title, folderSeqNo, dueDate, jobReportOption, user, owner, abSplitJob );
  }

  /**
   * Creates a new MailJob with given parameters. Default values are filled in for unspecified attributes.
   *
   * @param id specify the ID for the new job (will be persistent against settings in Java properties) (not empty)
   * @param idPrefix
   * @param title (not empty)
   * @param dueDate specify a due date to be set for new MailJob (may be null)
   * @param user the user that creates the job
   * @param owner the user that ultimately owns the job (must be mail editor or administrator)
   * @param abSplitJob if not null, the new job will be created as a variant of this A/B split job
   * @return a reference to the new created MailJob.
   * @throws SQLException
   */
  private MailJob createJob( String id, String idPrefix, String title, String folderSeqNo, GregorianCalendar dueDate,
      int jobReportOption, User user, User owner, ABSplitJob abSplitJob ) throws SQLException,
      RecipientsType.RecipientsTypeRestrictionException,
      InternalServerException
  {
    assert id != null;
    assert !id.isEmpty();
    assert title != null;
    assert !title.isEmpty();
    assert title.length() <= 255;
    assert owner != null;
    // A new ID must be unused by both mail jobs and A/B split jobs. These asserts run only with
    // assertions enabled.
    assert !existsJob( id );
		assert !existsABSplitJob( id );
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    // An empty prefix is stored as null, the same as no prefix.
    if( idPrefix != null && idPrefix.isEmpty() ) idPrefix = null;
    
    try
    {
      MailJob job = new MailJob( id, idPrefix, title, folderSeqNo, dueDate, jobReportOption, owner, abSplitJob );
      // The creation entry is added before the first store, so it is persisted with the job.
      job.addEntryToJournal( user, MailJobComponentLifeCycleEvent.JOB_CREATED, null, null );
      job.storeWithLogging( user );
      // The caches are filled only after the store succeeds, so a failed store leaves no cached
      // job.
      mJobs.put( id, job );
      mJobSummaries.put( id, new MailJobSummary( job ) );
      return job;
    }
    catch( ZXObjectStoreException e )
    {
      throw new InternalServerException( "Error creating job", e );
    }
  }

  /**
   * Copies a job with given parameters. Default values are filled in for unspecified attributes.
   *
   * @param originalJobID specify the original job to be copied
   * @param newJobID specify the ID for the new job (will be persistent against settings in Java properties) (not null, not empty)
   * @param idPrefix (may be null or empty)
   * @param title title for the copy of the job
   * @param folderSeqNo the folder sequence no for the copy (not null)
   * @param dueDate specify a due date to be set for new MailJob (may be null)
   * @param user the user that wants to copy the job and who will own the job
   * @return a reference to the new created MailJob.
   * @throws SQLException
   */
  public MailJob copyJobAsFreshJob( String originalJobID, String newJobID, String idPrefix, String title, String folderSeqNo,
      GregorianCalendar dueDate, User user )
      throws SQLException, RecipientsType.RecipientsTypeRestrictionException, InternalServerException,
      JobInStateBeingProcessedCannotBeCopiedException
  {
    return copyJob( originalJobID, newJobID, new ZCopyInfo( idPrefix, title, folderSeqNo, dueDate, user ) );
  }

  /**
   * Copies a job with given parameters. Default values are filled in for unspecified attributes.
   *
   * @param originalJobID specify the original job to be copied
   * @param newJobID specify the ID for the new job (will be persistent against settings in Java properties) (not null, not empty)
   * @param info information about the copy
   * @return a reference to the new created MailJob.
   * @throws SQLException
   */
  public MailJob copyJob( String originalJobID, String newJobID, ZCopyInfo info )
      throws SQLException, RecipientsType.RecipientsTypeRestrictionException,
      InternalServerException, JobInStateBeingProcessedCannotBeCopiedException
  {
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    MailJob originalJob = getJob( originalJobID );
    if( originalJob == null ) throw new InternalServerException(
      "Error while trying to copy a job: Could not load original job " + originalJobID );
    
    // MULTI_JOB_LOCK is taken before the job's write lock, the order required by the
    // MULTI_JOB_LOCK documentation.
    try( Sync.Lock global = Sync.getLock( MULTI_JOB_LOCK, info.mUser ) )
    {
    
      try( Sync.Lock local = Sync.getWriteLock( originalJob ) )
      {
        if( originalJob.getmState() == StateType.BEING_PROCESSED )
          throw new JobInStateBeingProcessedCannotBeCopiedException();
        
        RecipientsBase baseRecipients = originalJob.getmRecipients();
        if( baseRecipients != null && !baseRecipients.getmRecipientsType().getRestrictionForStandardMailJob(
          info.mUser ).mAlwaysAllowed )
          throw new RecipientsType.RecipientsTypeRestrictionException();
        
        // store modifications of original job
        boolean wasModified = originalJob.isModified();
        // Setting the flag forces store(newJobID) to write the original's complete current state
        // under the new ID. That stored copy is then loaded as a separate instance by getJob
        // below.
        originalJob.setModified();
        originalJob.store( newJobID );
        // restore modification status
        if( wasModified ) originalJob.setModified();

        // The summary row for the new ID has to exist before getJob(newJobID) below. From data
        // conversion version 14 on, getJob looks up the owner in the summaries table and returns
        // null when no row is found.
        MailJobSummary.copyFromJob( originalJob, newJobID, info.mUser, info.mFolderSeqNo );
        
        MailJob job = getJob( newJobID );
        if( job == null ) throw new InternalServerException(
          "Error while trying to copy a job: Could not load new job " + newJobID );
        
        // init
        Content content = job.getmContent();
        
        // Private fields of MailJob, ScheduleInfo and TestSendInfo are reset by name through
        // reflection. Renaming or retyping any of them compiles fine but fails at runtime with the
        // Error thrown below. A wrong setter such as setInt on a non-int field throws
        // IllegalArgumentException, which is not caught here.
        try
        {
          Field field;
          
          // The copy was loaded from data stored from the original, so identity, tracking and
          // send-related fields still hold the original's values until they are overwritten here.
          field = MailJob.class.getDeclaredField( "mID" );
          field.setAccessible( true );
          field.set( job, newJobID );
          
          field = MailJob.class.getDeclaredField( "mCreatorInstanceID" );
          field.setAccessible( true );
          field.set( job, LUIMain.getInstanceID() );
          
          field = MailJob.class.getDeclaredField( "mTrackerJobRef" );
          field.setAccessible( true );
          // -1 is the "no reference" value, the same value deleteJob uses for a job ref that has
          // no row in the jobs table.
          field.setInt( job, -1 );
          
          field = MailJob.class.getDeclaredField( "mSendDate" );
          field.setAccessible( true );
          field.set( job, null );
        
          field = MailJob.class.getDeclaredField( "mResumeSendingInfo" );
          field.setAccessible( true );
          field.set( job, null );
          
          field = MailJob.class.getDeclaredField( "mExportOrigin" );
          field.setAccessible( true );
          field.set( job, null );

          field = MailJob.class.getDeclaredField( "mViewInBrowserPassword" );
          field.setAccessible( true );
          field.set( job, null );
          
          field = MailJob.class.getDeclaredField( "mShortURLIds" );
          field.setAccessible( true );
          field.set( job, null );
          
          field = ScheduleInfo.class.getDeclaredField( "mAutoRepeatRevokeAuthorizationInfo" );
          field.setAccessible( true );
          field.set( job.getmScheduleInfo(), null );
          
          TestSendInfo testSendInfo = job.getmTestSendInfo();
          
          field = TestSendInfo.class.getDeclaredField( "mTrackerJobRef" );
          field.setAccessible( true );
          field.setInt( testSendInfo, -1 );
          
          field = TestSendInfo.class.getDeclaredField( "mWasSentSuccessfully" );
          field.setAccessible( true );
          field.setBoolean( testSendInfo, false );

          // cleanup content
          job.getmContent().cleanupAfterCopy();

          // init schedule
          ScheduleInfo schedule = job.getmScheduleInfo();
          job.setmDeliveryTriggerToken( null );
          
          field = MailJob.class.getDeclaredField( "mOwner" );
          field.setAccessible( true );
          field.set( job, info.mUser );
          
          field = MailJob.class.getDeclaredField( "mReImportedJob" );
          field.setAccessible( true );
          field.set( job, Boolean.FALSE );
          
          job.setmAutoRepeatChainID( null );

          field = MailJob.class.getDeclaredField( "mAutoRepeatPosInChain" );
          field.setAccessible( true );
          field.setInt( job, 0 );
          
          field = TestSendInfo.class.getDeclaredField( "mTestSendResult" );
          field.setAccessible( true );
          field.set( testSendInfo, "" );
          
          field = TestSendInfo.class.getDeclaredField( "mSendResultMessage" );
          field.setAccessible( true );
          field.set( testSendInfo, null );
          
          field = TestSendInfo.class.getDeclaredField( "mTestConfirmationRequired" );
          field.setAccessible( true );
          field.setBoolean( testSendInfo, false );
          
          field = TestSendInfo.class.getDeclaredField( "mTestSendingThreadTimestamp" );
          field.setAccessible( true );
          field.setLong( testSendInfo, -1L );
          
          // A triggered schedule loses its send time. A complete timed schedule whose send time is
          // already in the past is marked as not defined, while a future send time is kept.
          if( schedule.getmScheduleType() == ScheduleType.TRIGGERED )
          {
            field = ScheduleInfo.class.getDeclaredField( "mSendTime" );
            field.setAccessible( true );
            field.set( schedule, null );
          }
          if( schedule.getmScheduleType() == ScheduleType.TIMED && schedule.ismComplete() )
          {
            GregorianCalendar now = new GregorianCalendar();
            if( now.after( schedule.getmSendTime() ) )
            {
              field = ScheduleInfo.class.getDeclaredField( "mScheduleDefined" );
              field.setAccessible( true );
              field.setBoolean( schedule, false );
            }
          }
          schedule.setmExtendedDeliveryStopDate( null );
          
          field = ScheduleInfo.class.getDeclaredField( "mExtendedDeliverySendLog" );
          field.setAccessible( true );
          field.set( schedule, null );
          
          // A repeated delivery is turned into an extended one with drop-ins resolved dynamically.
          // The extended stop date and send log were cleared just above.
          if( schedule.getmRepeatType() == DeliveryRepeatType.REPEATED )
          {
            field = ScheduleInfo.class.getDeclaredField( "mRepeatType" );
            field.setAccessible( true );
            field.set( schedule, DeliveryRepeatType.EXTENDED );
            
            field = ScheduleInfo.class.getDeclaredField( "mResolveDropInsDynamically" );
            field.setAccessible( true );
            field.set( schedule, true );
          }
          
          // nullify journal and database component
          field = MailJobComponent.class.getDeclaredField( "mJournal" );
          field.setAccessible( true );
          field.set( job, null );
          field.set( job.getmOuterRecipients(), null );
          field.set( job.getmRecipients(), null );
          // content was fetched before cleanupAfterCopy, and its attachments are used again after
          // this block.
          field.set( content, null );
          field.set( job.getmSender(), null );
          field.set( job.getmTrackingInfo(), null );
          field.set( job.getmTestSendInfo(), null );
          field.set( job.getmScheduleInfo(), null );
          
          // remove statistics
          field = MailJob.class.getDeclaredField( "mBufferedEventCounts" );
          field.setAccessible( true );
          field.set( job, null );
          
          field = MailJob.class.getDeclaredField( "mUnsubscribeCount" );
          field.setAccessible( true );
          field.set( job, null );
          
          // reset mail job variants
          field = MailJob.class.getDeclaredField( "mContentVariants" );
          field.setAccessible( true );
          field.set( job, new MailJobVariantCollection() );
        }
        catch( IllegalAccessException | NoSuchFieldException e )
        {
          // this call should always work!
          throw new Error( e );
        }
        job.setmTitle( info.mTitle );
        job.setmIDPrefix( info.mIDPrefix );
        job.setmDueDate( info.mDueDate );
        job.setmSentRecipientsCount( 0 );
        
        job.setmBounceStatistics( null );
        job.setmSendFailureDescription( null );
        
        job.resetRejectedRecipientsCount();
        
        // lock references to external files
        Vector<MailAttachment> attachments = content.getmAttachments();
        // The copy refers to the same attachment and hosted attachment files as the original, so
        // each persistent reference is locked once more for the new job.
        for( int idx = 0; idx < attachments.size(); idx++ )
        {
          attachments.elementAt( idx ).lockPersistentRef();
        }
        for( HostedAttachment hostedAttachment : content.getmHostedAttachments().values() )
        {
          hostedAttachment.lockPersistentRef();
        }
          
        // change recipient settings to allow selecting all possible recipients
        RecipientsBase outerRecipients = job.getmOuterRecipients();
        outerRecipients.cleanupAfterCopy();
        if( outerRecipients instanceof JobResponseRecipients )
        {
          JobResponseRecipients responseRecipients = (JobResponseRecipients)outerRecipients;
          
          responseRecipients.getmConditions().initAfterCopy();
        }
        else if( outerRecipients instanceof TargetGroupRecipients )
        {
          TargetGroupRecipients tgRecipients = (TargetGroupRecipients)outerRecipients;
          try
          {
            // Filtering is applied only when the hosted object is still reachable for the copying
            // user. The listed exceptions just leave the target group unfiltered.
            if( tgRecipients.getmSource() instanceof SimpleHostedRecipientsSource simpleSource
                && simpleSource.getHostedObject( info.mUser ) != null )
            {
              simpleSource.applyFilterConditionAsTargetGroupDescription(
                info.mUser, tgRecipients.getmTargetGroup(), false );
            }
          }
          catch( HostedListBase.ListNotFoundException | JobResponseRecipients.OriginalJobDeletedException
              | ListContainer.DatasetNotFoundException e )
          {
            // nothing to do, either of these exceptions suppress filtering
          }
        }

        job.updateSourceFollowUpRowsInDB( info.mUser, DummyConnection.GET_INTERNAL_CONNECTION );
        
        // Re-imported job-response jobs get new recipients, test send info and tracking info. Only
        // the test send subject and test line are carried over from the old test send info.
        if( originalJob.ismReImportedJob() && job.getmRecipients().getmRecipientsType() == RecipientsType.JOB_RESPONSE )
        {
          // re-imported job response jobs get fresh recipients, test send and tracking settings
          job.setmRecipients( new JobResponseRecipients( job ) );
          try
          {
            String subject = job.getmTestSendInfo().getmSubject();
            String category = job.getmTestSendInfo().getmTestLine();
            
            Field field = MailJob.class.getDeclaredField( "mTestSendInfo" );
            field.setAccessible( true );
            field.set( job, new TestSendInfo( job, category, subject ) );
            
            field = MailJob.class.getDeclaredField( "mTrackingInfo" );
            field.setAccessible( true );
            field.set( job, new TrackingInfo( job, info.mUser ) );
          }
          catch( IllegalAccessException | NoSuchFieldException e )
          {
            // this call should always work!
            throw new Error( e );
          }
        }
        
        // The state is reset after all fields are cleaned, so the journal entry and the stored job
        // already show the copy as NEW.
        job.setmState( StateType.NEW );
        
        User creator = job.getmOwner();
        job.addEntryToJournal(
          creator, MailJobComponentLifeCycleEvent.JOB_COPIED, originalJob.getmID(),
          Util.encodeHTMLString( originalJob.getmTitle() ) );
        
        job.getmTrackingInfo().cleanupAfterCopy( creator );
        if( job.getmRecipients().getmOnDemandDeliverySettings() != null )
        {
          job.getmRecipients().setmOnDemandDeliverySettings( new ZOnDemandDeliverySettings() );
        }
        
        // Without setModified, the reflective changes above might not be written by
        // storeWithLogging.
        job.setModified();
        job.storeWithLogging( info.mUser );
  
        // mJobs already holds the new job, because getJob(newJobID) cached it, so only the summary
        // cache is filled here.
        mJobSummaries.put( newJobID, new MailJobSummary( job ) );
        
        // Rights are initialized from the original job after the copy has been stored and its
        // summary cached.
        job.initUserRightsDuringJobCopy( originalJobID );
        
        LUIMain.sLogger.log( job, info.mUser, "Successfully copied settings from original job with ID " + originalJobID );
        
        return job;
      }
    }
    catch( ZXObjectStoreException e )
    {
      throw new InternalServerException( "Error creating auto repeat clone", e );
    }
  }

  /**
   * To be thrown in {@link #copyJob(String, String, ZCopyInfo)}, if the job that should be copied is in the BEING_PROCESSED state. In this case
   * copying a job is not possible.
   *
   * A/B-split jobs with at least one variant in this state cannot be copied either.
   *
   */
  public static class JobInStateBeingProcessedCannotBeCopiedException extends Exception
  {
  }

  /**
   * Deletes the MailJob with given id.
   *
   * Also updates the ProfileCatalog and drops the MailJob profile table and delivery stats table.
   *
   * @param jobID id of the MailJob
   * @param forceDelete if true, the job will be deleted, even if an error occurs, otherwise an error aborts the delete operation
   * @throws InternalServerException
   */
  public void deleteJob( String jobID, boolean forceDelete, User user )
      throws SQLException, ExceptionAwareIterator.IteratorException, InternalServerException,
      MailJobUtil.IncorrectJobStateException
  {
		assert jobID != null && !jobID.isEmpty() : "id may not be empty";
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    LUIMain.sLogger.log( user, "Job deletion of job " + jobID + " in progress" );
    
    Collection<String> followUpJobIDs = null;

    // With forceDelete, a job that fails to load stays null, and the database rows and files are
    // removed by ID alone. Without forceDelete, the load error is rethrown, and a missing job
    // returns without changes.
    MailJob job = null;
    try
    {
      job = getJob( jobID );
    }
    catch( InternalServerException | Error | RuntimeException e )
    {
      if( !forceDelete ) throw e;
      LUIMain.sLogger.logAndNotify( user, "Unable to load job for job deletion. Job will be deleted anyway. " +
        "Proceeding with forced delete.\r\nOriginal error was: " + Util.getStackTrace( e ) );
    }
    // with forceDelete the database entries are removed even if the job could not be loaded
    if( job == null && !forceDelete ) return;
    try( Sync.Lock global = Sync.getLock( MULTI_JOB_LOCK, job == null ? null : user ) )
    {
      try( Sync.Lock local = Sync.getWriteLock( job ) )
      {
        if( job != null )
        {
          StateType state = job.getmState();
          if( state == StateType.DELETED ) return;
          // Processing or paused jobs are refused even with forceDelete, unlike load errors. An
          // already deleted job returns silently, so repeated deletes do nothing.
          if( state == StateType.BEING_PROCESSED || state == StateType.SENDING_PAUSED )
            throw new MailJobUtil.IncorrectJobStateException( job, state );
        }
        
        // -1 means no row of that kind was found. A full_job_id starting with "TEST" identifies
        // the test-send ref, and any other row the real send ref. If several rows of one kind
        // exist, the last one read wins.
        int deleteTestJobRef = -1;
        int deleteJobRef = -1;
        MailJobUtil.ZProfileTableDeleteInfo profileDeleteInfo;
        String rootJobIdOfChainToUpdate;
        
        try( Connection mainDBConnection = LUIMain.getMainDBConnection() )
        {
          try( PreparedStatement get = mainDBConnection.prepareStatement( 
            "select ref, full_job_id from " + JobsTable.name() + " where job_id=?" ) )
          {
            get.setString( 1, jobID );
            ResultSet refs = get.executeQuery();
            while( refs.next() )
            {
              String fullJobId = refs.getString( 2 );
              if( fullJobId.startsWith( "TEST" ) ) deleteTestJobRef = refs.getInt( 1 );
              else deleteJobRef = refs.getInt( 1 );
            }
          }
            
          // Reports and tracking events are touched only if at least one ref exists. The missing
          // one is passed as -1.
          if( deleteJobRef != -1 || deleteTestJobRef != -1 )
          {
            if( job != null && job.getmOwner() != null )
            {
              // remove associated reports
              ReportCache.deleteJobRefFromReports( deleteJobRef, job.getmOwner() );
              ReportCache.deleteJobRefFromReports( deleteTestJobRef, job.getmOwner() );
            }
            
            String exportInstanceId = null;
            int exportJobRef = -1;
            if( job != null && job.getmExportOrigin() != null )
            {
              exportInstanceId = job.getmExportOrigin().getmTRKInstanceID();
              exportJobRef = job.getmExportOrigin().getmJobRef();
            }
            LUIMain.getTrackingEventManager().deleteJob( deleteJobRef, deleteTestJobRef, exportInstanceId, exportJobRef );
            
            // find referenced URLs in the job_url_map table
            Vector<Integer> urlRefs = new Vector<>();
            // URL refs are collected before their map rows are deleted, so afterwards it can be
            // checked which URLs are still used by other jobs.
            try( PreparedStatement selectUrlRefs = mainDBConnection.prepareStatement( 
              "select distinct url_ref from " + JobURLMapTable.name() + " where job_ref=? or job_ref=?" ) )
            {
              selectUrlRefs.setInt( 1, deleteJobRef );
              selectUrlRefs.setInt( 2, deleteTestJobRef );
              ResultSet urlRefsRs = selectUrlRefs.executeQuery();
              while( urlRefsRs.next() )
              {
                urlRefs.add( urlRefsRs.getInt( 1 ) );
              }
            }
            
            if( !urlRefs.isEmpty() )
            {
              try( PreparedStatement deleteJobUrlRefs = mainDBConnection.prepareStatement(
                "delete from " + JobURLMapTable.name() + " where job_ref=? or job_ref=?" ) )
              {
                deleteJobUrlRefs.setInt( 1, deleteJobRef );
                deleteJobUrlRefs.setInt( 2, deleteTestJobRef );
                deleteJobUrlRefs.executeUpdate();
              }

              // now remove all URLs from the list that are referenced by other jobs now
              Vector<Integer> urlsToDelete = new Vector<>( urlRefs );
              // The IN lists are built in chunks of at most 100 literal integers. For example, 250
              // refs give three queries with 100, 100 and 50 values.
              final int maxInClauseParameters = 100;
              for( int i = 0; i < urlRefs.size(); i += maxInClauseParameters )
              {
                // check the URLs in batches for remaining references
                StringBuilder bld = new StringBuilder();
                for( int j = i; j < i + maxInClauseParameters && j < urlRefs.size(); j++ )
                {
                  if( !bld.isEmpty() ) bld.append( ',' );
                  bld.append( urlRefs.elementAt( j ) );
                }
                
                try( PreparedStatement selectCount = mainDBConnection.prepareStatement(
                  "select distinct url_ref from " + JobURLMapTable.name() + " where url_ref in (" + bld + ")" ) )
                {
                  ResultSet rs = selectCount.executeQuery();
                  // Any url_ref still present in the map table after this job's rows were removed
                  // belongs to another job and is kept.
                  while( rs.next() )
                  {
                    int usedUrlRef = rs.getInt( 1 );
                    urlsToDelete.removeElement( usedUrlRef );
                  }
                }
              }

              // Only URLs that no other job references are removed from the URL table, in the same
              // 100-value chunks.
              if( !urlsToDelete.isEmpty() )
              {
                // delete all URLs that aren't used by other jobs from the url table
                for( int i = 0; i < urlsToDelete.size(); i += maxInClauseParameters )
                {
                  StringBuilder bld = new StringBuilder();
                  for( int j = i; j < i + maxInClauseParameters && j < urlsToDelete.size(); j++ )
                  {
                    if( !bld.isEmpty() ) bld.append( ',' );
                    bld.append( urlsToDelete.elementAt( j ) );
                  }
  
                  try( PreparedStatement deleteUrlRefs = mainDBConnection.prepareStatement(
                    "delete from " + URLTable.name() + " where ref in (" + bld + ")" ) )
                  {
                    deleteUrlRefs.executeUpdate();
                  }
                }
              }
            }
          }
          
          try( PreparedStatement deleteSocialMediaApplicationsMapEntry = mainDBConnection.prepareStatement(
            "delete from " + JobSocialMediaApplicationsMapTable.name() + " where job_id=?" ) )
          {
            deleteSocialMediaApplicationsMapEntry.setString( 1, jobID );
            deleteSocialMediaApplicationsMapEntry.executeUpdate();
          }

          // ... delete from jobs
          try( PreparedStatement deleteJobDBEntry = mainDBConnection.prepareStatement(
            "delete from " + JobsTable.name() + " where job_id=? " ) )
          {
            deleteJobDBEntry.setString( 1, jobID );
            deleteJobDBEntry.executeUpdate();
          }
          
          // statistics and profiles
          // (will be deleted in the background later on)
          profileDeleteInfo = MailJobUtil.deleteProfileCatalogEntryForJob( jobID, -1, mainDBConnection );
          
          try( PreparedStatement deleteJobSummaryDBEntry = mainDBConnection.prepareStatement(
            "delete from " + JobSummariesTable.name() + " where job_id=?" ) )
          {
            deleteJobSummaryDBEntry.setString( 1, jobID );
            deleteJobSummaryDBEntry.executeUpdate();
          }
          
          try( PreparedStatement deleteJobVariantDBEntry = mainDBConnection.prepareStatement(
            "delete from " + JobVariantsTable.name() + " where " + JobVariantsTable.Col.JOB_ID + "=?" ) )
          {
            deleteJobVariantDBEntry.setString( 1, jobID );
            deleteJobVariantDBEntry.executeUpdate();
          }
          
          try( PreparedStatement deleteJobRightsEntry = mainDBConnection.prepareStatement(
            "delete from " + JobRightsTable.name() + " where job_id=?" ) )
          {
            deleteJobRightsEntry.setString( 1, jobID );
            deleteJobRightsEntry.executeUpdate();
          }

          // Follow-up IDs must be read before removeJobFromAutoRepeatChain runs, because that
          // method deletes every follow-up row in which this job appears on either side. Read
          // afterwards, the list would always be empty. With a null job, no follow-up jobs are
          // refreshed at the end of deleteJob.
          if( job != null )
          {
            followUpJobIDs = job.getFollowUpJobIDs( mainDBConnection );
          }
          else
          {
            followUpJobIDs = null;
          }
          
          // A non-null result is the ID of the job that became chain root. Its summary is
          // refreshed after the commit.
          rootJobIdOfChainToUpdate = removeJobFromAutoRepeatChain( job, mainDBConnection );

          try( PreparedStatement deleteSocialSharingCountsDBEntry = mainDBConnection.prepareStatement(
              "delete from " + SocialSharingCountsTable.name() + " where job_id=?" ) )
          {
            deleteSocialSharingCountsDBEntry.setString( 1, jobID );
            deleteSocialSharingCountsDBEntry.executeUpdate();
          }
          
          try( PreparedStatement deleteShortURLDBEntry = mainDBConnection.prepareStatement(
            "delete from " + ShortURLTable.name() + " where job_id=?" ) )
          {
            deleteShortURLDBEntry.setString( 1, jobID );
            deleteShortURLDBEntry.executeUpdate();
          }

          // The ID mapping is kept when the job has a view-in-browser URL, and it is also kept
          // when the job could not be loaded.
          if( job != null )
          {
            if( job.getmViewInBrowserUrl() == null )
            {
              try( PreparedStatement deleteJobIdMappingDBEntry = mainDBConnection.prepareStatement(
                "delete from " + MailJobIDMappingTable.name() + " where job_id=?" ) )
              {
                deleteJobIdMappingDBEntry.setString( 1, jobID );
                deleteJobIdMappingDBEntry.executeUpdate();
              }
            }
          }
          
          // All deletes above run on mainDBConnection and are committed together here, before any
          // file or cache cleanup.
          mainDBConnection.commit();
        } // end of try-with-ressources
        
        // An obsolete profile table is queued for dropping, and the remaining stats are removed
        // for all tables (-1). Otherwise only the returned table index is cleaned.
        if( profileDeleteInfo.mIsObsolete )
        {
          // delete all statistics and profiles that are not yet deleted for the job
          ProfileAndDeliveryStatsDeleteThread.addProfileTableForDrop( profileDeleteInfo.mTableIndex );
          MailJobUtil.deleteDeliveryStatsAndProfilesForJob( jobID, -1 );
        }
        else
        {
          MailJobUtil.deleteDeliveryStatsAndProfilesForJob( jobID, profileDeleteInfo.mTableIndex );
        }
        
        // now delete the job itself
        try
        {
          if( rootJobIdOfChainToUpdate != null )
          {
            // update other jobs from auto repeat chain in this thread, not in a worker thread
            updateJobSummary( rootJobIdOfChainToUpdate, DummyConnection.GET_INTERNAL_CONNECTION );
          }
          
          // Delivery triggers are unregistered only for jobs that are not in the handled list.
          if( job != null && job.getmState().mMatchingJobList != JobListType.HANDLED )
          {
            // job was not yet sent, so unregister any delivery triggers
            String deliveryTriggerToken = job.getmDeliveryTriggerToken();
            if( deliveryTriggerToken != null )  ExternallyTriggeredAction.unRegisterAction( deliveryTriggerToken );
          }
          
          boolean deletePerformed = false;
         
          if( job != null )
          {
            // An authorized job is taken off the send queue before it is marked DELETED.
            if( job.getmState() == StateType.AUTHORIZED ) LUIMain.getSendQueue().removeJob( job );
            job.setmState( StateType.DELETED );
            try
            {
              // If release fails, deletePerformed stays false and the files are removed by ID
              // below.
              job.release( new Vector<ReleaseDemander>() );
              deletePerformed = true;
              LUIMain.sLogger.log( job, user, "Job deleted (event and statistics deletion may continue " +
                "in the background)" );
            }
            catch( InternalServerException e )
            {
              // the job files are removed by the forced deletion below
              LUIMain.sLogger.logAndNotify( job, user, "Error during deletion of job: " + Util.getStackTrace( e ) );
            }
          }
            
          // This path also runs when the job could not be loaded at all.
          if( !deletePerformed )
          {
            // try hard deletion to clean up leftover files, directories etc.
            try
            {
              MailJobUtil.removeMailJobFiles( jobID );
              LUIMain.sLogger.log( user, "Job " + jobID + " forcefully deleted (event and statistics deletion may continue " +
                "in the background)" );
            }
            catch( ZXObjectStoreException e1 )
            {
              // very bad, but nothing more we can do here
              LUIMain.sLogger.logAndNotify( user, "Error during forced deletion of job " + jobID + ": " +
                Util.getStackTrace( e1 ) );
            }
          }

          // The cache entries are removed even after a forced delete, so a later getJob does not
          // return a stale instance.
          mJobs.remove( jobID );
          mJobSummaries.remove( jobID );
        }
        catch( ZXObjectStoreException e )
        {
          throw new InternalServerException( "Error deleting job", e );
        }
      } // end of local write lock
    } // end of global lock
    
    // This runs after both locks are released. getJob may take MULTI_JOB_LOCK for each follow-up
    // job it has to load, and deleted follow-ups are skipped.
    if( followUpJobIDs != null )
    {
      // update source list for all follow-up jobs that might have changed by removing this job as source of this follow-up job
      for( String followUpJobID : followUpJobIDs )
      {
        MailJob followUpJob = getJob( followUpJobID );
        if( followUpJob != null && followUpJob.getmState() != StateType.DELETED )
        {
          followUpJob.updateHostedObjectsForJobResponse();
        }
      }
    }
  }
  
  /**
   * FOR INTERNAL USE ONLY!
   * 
   * The method removes the job from the auto repeat chain(s) it is assigned to, if any. It also removes it
   * from all follow up linked tables in the DB.<br>
   * <br>
   * <i>This method does not fully clean up a job, so its use is restricted to cases where it is called in the context
   * of deleting a job directly or as part of deleting an A/B-split job!</i>
   *
   * @param job mail job to remove
   * @param connection database connection to use
   * @return ID of the new root job of the chain, if the removed job was the root, otherwise null
   */
  public String removeJobFromAutoRepeatChain( MailJob job, Connection connection ) throws InternalServerException, SQLException
  {
    // A null job, from a forced delete without a loaded job, leaves its chain and follow-up rows
    // unchanged.
    if( job == null ) return null;
    
    String newRootId = null;
    
    // Read before the follow-up rows are deleted at the end of this method.
    Collection<String> followUpJobIds = job.getFollowUpJobIDs( connection );
      
      // delete from auto chain ...
    String autoRepeatChainId = null;
    boolean isChainRootJob = false;
    
    try( PreparedStatement deleteAutoRepeatChainDBEntry = connection.prepareStatement(
      "select is_root, chain_id from " + AutoRepeatInfoTable.name() + " where job_id=?" ) )
    {
      deleteAutoRepeatChainDBEntry.setString( 1, job.getmID() );
      ResultSet result = deleteAutoRepeatChainDBEntry.executeQuery();
      if( result.next() )
      {
        isChainRootJob = result.getBoolean( 1 );
        autoRepeatChainId = result.getString( 2 );
      }
    }
    
    // Only the first follow-up job and the first source job that share this chain are looked up.
    // Their rows are rewritten once this job's chain entry is gone.
    if( autoRepeatChainId != null )
    {
      MailJob sourceJob = null;
      MailJob followUpJob = null;
      
      Collection<String> sourceJobIds = job.getSourceJobIDs( job.getmOwner(), connection );
      
      try( PreparedStatement getChainIdpreparedStatement = connection.prepareStatement(
        "select chain_id from " + AutoRepeatInfoTable.name() + " where job_id=?" ) )
      {
        for( String followUpID : followUpJobIds )
        {
          getChainIdpreparedStatement.setString( 1, followUpID );
          ResultSet rs = getChainIdpreparedStatement.executeQuery();
          if( rs.next() && autoRepeatChainId.equals( rs.getString( 1 ) ) )
          {
            followUpJob = getJob( followUpID );
            break;
          }
          rs.close();
        }

        if( sourceJobIds != null )
        {
          for( String sourceID : sourceJobIds )
          {
            getChainIdpreparedStatement.setString( 1, sourceID );
            ResultSet rs = getChainIdpreparedStatement.executeQuery();
            if( rs.next() && autoRepeatChainId.equals( rs.getString( 1 ) ) )
            {
              sourceJob = getJob( sourceID );
              break;
            }
            rs.close();
          }
        }
      }
      
      // The entry is deleted before the minimum position is queried, so the removed job cannot be
      // picked as the new root.
      AutoRepeatInfoTable.get().deleteJobEntry( connection,  job.getmID() );
      
      // deleted the root job of a chain?
      if( isChainRootJob )
      {
        boolean aminPosQueryExecuted;
        int minPosInChain;

        try( PreparedStatement getMinPosInChainDBEntry = connection.prepareStatement(
          "select min(pos_in_chain) from " + AutoRepeatInfoTable.name() + " where chain_id=?" ) )
        {
          getMinPosInChainDBEntry.setString( 1, autoRepeatChainId );

          ResultSet result = getMinPosInChainDBEntry.executeQuery();
          result.next();
          minPosInChain = result.getInt( 1 );
          // min() over no remaining rows still returns one row, holding NULL. wasNull then means
          // the chain is empty and gets no new root. For example, removing root 0 from positions
          // 0, 1 and 2 makes position 1 the root.
          aminPosQueryExecuted = !result.wasNull();
        }
        if( aminPosQueryExecuted )
        {
          String minPosJobId;

          // get new root job
          try( PreparedStatement getMinPosInChainJobIDDBEntry = connection.prepareStatement(
            "select job_id from " + AutoRepeatInfoTable.name() + " where chain_id=? and pos_in_chain=?" ) )
          {
            getMinPosInChainJobIDDBEntry.setString( 1, autoRepeatChainId );
            getMinPosInChainJobIDDBEntry.setInt( 2, minPosInChain );
            
            ResultSet result = getMinPosInChainJobIDDBEntry.executeQuery();
            // A row must exist, because the minimum position was just found for this chain.
            result.next();
            minPosJobId = result.getString( 1 );
          }

          // update new root job
          try( PreparedStatement updateChainRootDBEntry = connection.prepareStatement(
            "update " + AutoRepeatInfoTable.name() + " set is_root=? where job_id=?" ) )
          {
            updateChainRootDBEntry.setBoolean( 1, true );
            updateChainRootDBEntry.setString( 2, minPosJobId );
            updateChainRootDBEntry.executeUpdate();
          }
          
          // we should update this job
          newRootId = minPosJobId;
        }
      }
      
      if( sourceJob != null ) sourceJob.updateSourceFollowUpRowsInDB( job.getmOwner(), connection );
      if( followUpJob != null ) followUpJob.updateSourceFollowUpRowsInDB( job.getmOwner(), connection );
    }
    
    // Rows are removed whether this job is the source or the follow-up.
    try( PreparedStatement deleteJobFollowUpEntry = connection.prepareStatement(
        "delete from " + FollowUpJobsTable.name() + " where " + FollowUpJobsTable.Col.JOB_ID +
        "=? or " + FollowUpJobsTable.Col.FOLLOWUP_JOB_ID + " = ?" ) )
    {
      deleteJobFollowUpEntry.setString( 1, job.getmID() );
      deleteJobFollowUpEntry.setString( 2, job.getmID() );
      deleteJobFollowUpEntry.executeUpdate();
    }
    
    return newRootId;
  }

  /**
   * Imports an archived MailJob from an archive file.
   *
   * @param id id of MailJob
   * @param entryName name of the content master file inside the archive
   * @param file the archive file to open
   * @param password
   * @param info information about archived job (<b>not modified</b> by this call)
   * @param user creator to be set to MailJob
   * @return reference to loaded MailJob
   * @throws java.io.IOException if an I/O error occurs while reading the archive file
   * @throws java.sql.SQLException if a database error occurs
   * @throws InternalServerException if MailJob file could not be saved
   */
  public MailJob importArchivedJob( String id, String entryName, ZipFile file,
      String password, ZArchivedJobInfo info, User user )
      throws IOException, SQLException, InternalServerException, ZXObjectStoreException
  {
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    ZipEntry entry = file.getEntry( entryName );
    if( entry == null )
      throw new IOException( "ZipEntry " + entryName + " not found" );
    
    JobArchiveInputStream in = null;
    MailJob job = null;
    
    try
    {
      in = new JobArchiveInputStream( file.getInputStream( entry ), password, info, true );
      // The cache is passed to the archive reader, which gets access to the loaded jobs.
      job = MailJob.readFromArchive( in, id, mJobs, user );
    }
    finally
    {
      if( in != null ) in.close();
    }
    
    // If storing or caching throws, the half-imported job is removed from both caches, marked
    // DELETED and released, and the exception still propagates.
    boolean jobStored = false;
    try
    {
      job.setModified();
      job.storeWithLogging( user );

      mJobs.put( job.getmID(), job );
      mJobSummaries.put( job.getmID(), new MailJobSummary( job ) );
      jobStored = true;
    }
    finally
    {
      if( !jobStored )
      {
        // if anything fails here, the job is an incomplete mess, so we try to clean that mess up
        mJobs.remove( job.getmID() );
        mJobSummaries.remove( job.getmID() );
        job.setmState( StateType.DELETED );
        job.release( new Vector<ReleaseDemander>() ); 
      }
    }

    return job;
  }
  
  /**
   * Creates a new, persistent summary entry for the job that has the passed-in ID.
   * 
   * @param jobID ID of the job that should get a summary (not null, not empty)
   * @param connection database connection to use
   * @throws InternalServerException if the job or its summary could not be loaded
   */
  public void updateJobSummary( String jobID, Connection connection ) throws InternalServerException
  {
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    MailJob job = getJob( jobID );
    if( job == null ) throw new InternalServerException(
      "Error during update of job summary: Could not find job " + jobID );
    
    updateJobSummary( job, connection );
  }
  
  /**
   * Creates a new, persistent summary entry for the passed-in job.
   * 
   * @param job job that should get a summary (not null)
   * @param connection database connection to use
   * @throws InternalServerException if the job or its summary could not be loaded
   */
  public void updateJobSummary( final @NotNull MailJob job, Connection connection ) throws InternalServerException
  {
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    MailJobSummary jobSummary = getJobSummary( job.getmID(), connection );
    if( jobSummary == null ) throw new InternalServerException(
      "Error during update of job summary: Could not find job summary " + job.getmID() );
    
    try
    {
      jobSummary.initFromJobAndUpdateDB( job, connection );
    }
    catch( SQLException e )
    {
      throw new InternalServerException( "Unable to update job summary", e );
    }
  }
  
  /**
   * Retrieves the MailJob with given id from the cache or loads it from the file system if necessary.
   *
   * @see #existsJob(java.lang.String) existJob
   * @param id id of the MailJob
   * @return a reference to the MailJob
   * @throws InternalServerException
   */
  public MailJob getJob( String id )
  		throws InternalServerException
  {
    // try to load A/B-split job first, if id is a variant id
    final ABSplitJob referencedABSplitJob;
    // For a variant ID, the parent A/B split job is loaded first. If the parent is missing, the
    // variant counts as missing even when it exists in the store.
    if( id != null && ABSplitJob.isVariantJobID( id ) )
		{
			String parentJobID = ABSplitJob.getParentABSplitJobID( id );
			referencedABSplitJob = getABSplitJob( parentJobID );
			if( referencedABSplitJob == null ) return null;
		}
		else referencedABSplitJob = null;

		// early exit to avoid holding global lock for non-existing operation
		MailJob job;
		// A cached job is returned without any DB query or lock.
		job = mJobs.getIfInMemory( id );
		if( job != null ) return job;
    
    // we cannot acquire the global lock later on in the process as the DB query requires
    // a read lock on the user to perform its work
    // if the entry is in the cache, no lock will need to or will be acquired, so the
    // following is OK
    final User jobOwner;
    final String jobGroupName;
    
    // From conversion version 14, the owner comes from the summaries table, and from version 22
    // the folder does as well. No summary row means null is returned without touching the store.
    if( DataConverter.getDataConversionVersion() >= 14 )
    {
      String getUserQuery;
      if( DataConverter.getDataConversionVersion() >= 22 )
      {
        getUserQuery = "select owner_ref, folder from " + JobSummariesTable.name() + " where job_id = ?";
      }
      else
      {
        getUserQuery = "select owner_ref from " + JobSummariesTable.name() + " where job_id = ?";
      }
      try(
        Connection dbc = LUIMain.getMainDBConnection();
        PreparedStatement psInner = dbc.prepareStatement( getUserQuery ) )
      {
        psInner.setString( 1, id );
        ResultSet rsInner = psInner.executeQuery();
        if( !rsInner.next() ) return null;
        
        int ownerRef = rsInner.getInt( 1 );
        // A NULL owner_ref yields a null owner, which is also passed to the lock below.
        jobOwner = rsInner.wasNull() ? null : LUIMain.getUserCache().getUser( ownerRef );
        jobGroupName = DataConverter.getDataConversionVersion() >= 22 ? rsInner.getString( 2 ) : null;
      }
      catch( SQLException e )
      {
        throw new InternalServerException( "DB error when trying to load mail job with id " + id, e );
      }
    }
    else
    {
      jobOwner = null;
      jobGroupName = null;
    }
    
    // The lock is taken before the loader runs, so loading never happens without MULTI_JOB_LOCK.
    try( Sync.Lock global = Sync.getLock( MULTI_JOB_LOCK, jobOwner ) )
    {
      // The loader runs only if the ID is not cached. A null result from loadJob is returned as
      // is.
      return mJobs.get( id, ( sem ) -> {
        MailJob job2 = MailJob.loadJob( id, sem, jobOwner, jobGroupName );
        
        if( job2 != null )
        {
	        RecipientsBase recipients = job2.getmRecipients();
	        if( referencedABSplitJob != null )
	        {
	          if( recipients instanceof ABSplitJobVariantRecipients )
	          {
	            ( (ABSplitJobVariantRecipients)recipients ).initParentRecipients(
	              (ABSplitRecipients)referencedABSplitJob.getmRecipients() );
	          }
	        }
	        if( recipients instanceof Recipients )
	        {
            // The parent A/B split job, which may be null, is write-locked before the variant job.
            try( Sync.Lock lab1 = Sync.getWriteLock( referencedABSplitJob );
                 Sync.Lock lj1 = Sync.getWriteLock( job2 ) )
            {
              ( (Recipients)recipients ).updateHostedObjectsForJobResponse();
            }
	        }
        }
        return job2;
      } );
    }
  }

  /**
   * Retrieves a summary of the MailJob with given id from the database (if necessary).
   *
   * @param id id of the MailJob for which a summary should be returned
   * @return a reference to the MailJob summary or {@code null} if the summary could not be found
   * @see #getJobSummary(java.sql.ResultSet)
   */
  public MailJobSummary getJobSummary( String id, Connection connection )
  {
		assert id != null && !id.isEmpty() : "id may not be empty";
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    try
    {
      // An SQL or server error is logged and yields null. A missing summary yields null silently.
      // Both cases look the same to the caller.
      return mJobSummaries.get( id, ( sem ) -> {
        try
        {
          return new MailJobSummary( id, connection );
        }
        catch( SQLException | InternalServerException e )
        {
          LUIMain.sLogger.logAndNotify(
            "Unable to get summary for job with ID " + id + ": " + Util.getStackTrace( e ) );
          return null;
        }
        catch( MailJobSummary.MailJobSummaryNotFoundException e )
        {
          return null;
        }
      } );
    }
    catch( InternalServerException e )
    {
      // The loader catches its own exceptions, so an InternalServerException from the cache is
      // treated as impossible.
      throw new Error( e ); // should never happen here
    }
  }
  
  /**
   * Retrieves a summary of a MailJob from a ResultSet with results from a query on the jobs summaries
   * table. The job ID is read from the first column.
   *
   * @see #getJobSummary(java.lang.String, java.sql.Connection) getJobSummary(String, Connection)
   * @param rs result set for the summary
   * @return a reference to the MailJob summary
   */
  public MailJobSummary getJobSummary( ResultSet rs )
  {
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    try
    {
      // The job ID is read from column 1. If that summary is already cached, the rest of the row
      // is not read.
      final String searchedID = rs.getString( 1 );

      return mJobSummaries.get( searchedID, ( sem ) -> {
        try
        {
          return new MailJobSummary( rs );
        }
        catch( SQLException | InternalServerException e )
        {
          LUIMain.sLogger.logAndNotify(
            "Unable to get summary for job with ID " + searchedID + ": " + Util.getStackTrace( e ) );
          return null;
        }
      } );
    }
    catch( SQLException e )
    {
      LUIMain.sLogger.logAndNotify(
        "Unable to retrieve job summary from result set: " + Util.getStackTrace( e ) );
      return null;
    }
    catch( InternalServerException e )
    {
      throw new Error( e ); // should not happen here
    }
  }
  
  /**
   * Checks whether an A/B split job with the given ID exists in the store.
   * 
   * @param id ID of the A/B split job to find
   * @return true if a A/B split job with this ID is present
   */
  public boolean existsABSplitJob( String id )
	{
    // The store is checked directly, with no cache lookup and no check on the ID.
    return LUIMain.getStore().contains( "it.ABSplitJob." + id );
	}
  
  /**
   * Returns the A/B split job with given ID. If the A/B split does not currently exist in
   * memory it will be loaded.
   * 
   * @param id the ID of the job to load
   * @return reference to the loaded job or null if a job with the passed ID could not be found
   * @throws InternalServerException if the job could not be loaded
   */
  public ABSplitJob getABSplitJob( String id ) throws InternalServerException
  {
  	assert id != null && !id.isEmpty() : "id may not be empty";

    return mABSplitJobs.get( id, ( sem) -> ABSplitJob.loadJob( id, sem ) );
  }

  /**
   * Returns the A/B split parent job of the passed-in mail jobs. If the A/B split does not currently
   * exist in memory it will be loaded.
   * 
   * @param job the A/B split variant job whose parent should be loaded
   * @return reference to the loaded job or null if the passed-in job is no A/B split variant job or
   *   a job with the passed ID could not be found
   * @throws InternalServerException if an error occurs while trying to obtain the id of the A/B split job
   */
	public ABSplitJob getParentABSplitJob( MailJob job ) throws InternalServerException
	{
		String parentJobID = ABSplitJob.getParentABSplitJobID( job, false );
		if( parentJobID == null ) return null;
		
		return getABSplitJob( parentJobID );
	}
	
  /**
   * Creates a new, persistent summary entry for the A/B split job that has the passed-in ID.
   * 
   * @param id ID of the A/B split job that should get a summary (not null, not empty)
   * @throws InternalServerException if the A/B split job or its summary could not be loaded
   */
	public void updateABSplitJobSummary( String id ) throws InternalServerException
	{
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    ABSplitJob absplitJob = getABSplitJob( id );
    if( absplitJob == null ) throw new InternalServerException(
    	"Error during update of A/B-split job summary: Could not find A/B-split job " + id );
    
    ABSplitJobSummary absplitJobSummary = getABSplitJobSummary( id );
    if( absplitJobSummary == null ) throw new InternalServerException(
    	"Error during update of A/B-split job summary: Could not find A/B-split job summary " + id );
    
    try
    {
    	absplitJobSummary.initFromJobAndUpdateDB( absplitJob );
    }
    catch( SQLException e )
    {
      throw new InternalServerException( "Unable to update job summary", e );
    }
	}
	
  /**
   * Retrieves a summary of the A/B split job with given id from the database.
   *
   * @param id id of the MailJob for which a summary should be returned (not null, not empty)
   * @return a reference to the A/B split job summary
   */
	public ABSplitJobSummary getABSplitJobSummary( String id )
  {
		assert id != null && !id.isEmpty() : "id may not be empty";
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();

    try
    {
      return mABSplitJobSummaries.get( id, ( sem ) -> {
        try
        {
          return new ABSplitJobSummary( id );
        }
        catch( SQLException e )
        {
          LUIMain.sLogger.logAndNotify( "Job summary for " + id + " not found in DB: " + Util.getStackTrace( e ) );
          return null;
        }
        catch( ABSplitJobSummary.SummaryNotFoundException e )
        {
          return null;
        }
      } );
    }
    catch( InternalServerException e )
    {
      throw new Error( e ); // should never happen here
    }
  }

	/**
   * Deletes an A/B split job.<br>
   * <br>
   * This method also obsoletes and drops all job profile tables and removes corresponding
   * entries from the profile catalog, if any.
   *
   * @param id id of the A/B split job (not empty)
   * @param forceDelete if true, the job will be deleted, even if an error occurs, otherwise an error aborts the delete operation
	 * @throws InternalServerException if a ZXObjectStoreException occurs while trying to load the A/B split job or
   *   a DB error occurs
   * @throws MailJobUtil.IncorrectJobStateException if the A/B split job or one of its variants was in an incorrect state for deletion, only
	 * 	 possible if @e forceDelete is set to false
   */
  public void deleteABSplitJob( String id, boolean forceDelete, User deleter )
  		throws InternalServerException, MailJobUtil.IncorrectJobStateException
  {
  	assert id != null && !id.isEmpty() : "id may not be empty";
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    LUIMain.sLogger.log( deleter, "Job deletion of a/b-split job " + id + " in progress" );
    
    // Variant IDs are collected before locking, ignoring rights, so variants the deleter cannot
    // see are deleted too.
    JobListFilterSettings listFilterSettings = new JobListFilterSettings( id );

		// ignore rights here, we absolutely want all variant jobs for deletion
		Iterator<String> it = getJobs(
			null, null, new ZCacheScopeFilterSettings( JobFilterType.IGNORE_RIGHTS ), listFilterSettings, null, -1, -1 );

		Vector<String> variantJobIds = new Vector<>();
		while( it.hasNext() )
    {
			variantJobIds.add( it.next() );
    }
		
		ABSplitJob absplitJob = null;
    try
    {
			absplitJob = getABSplitJob( id );
			
			if( absplitJob != null )
      {
      	String deliveryTriggerToken = absplitJob.getmDeliveryTriggerToken();
      	if( deliveryTriggerToken != null )
        {
        	// if this job is triggered, we have to remove the trigger
        	ExternallyTriggeredAction.unRegisterAction( deliveryTriggerToken );
        }
      }
		}
		catch( Error | RuntimeException | InternalServerException | ZXObjectStoreException e )
    {
			// Load errors abort unless forceDelete is set, in which case they are only logged and
			// the deletion continues by ID.
			if( !forceDelete ) throw ( e instanceof InternalServerException ) ?
				(InternalServerException)e : new InternalServerException( "Error getting job from cache", e );
			
			LUIMain.sLogger.logAndNotify( deleter, "Error when getting job for delete: " + Util.getStackTrace( e ) );
		}
		if( absplitJob == null && !forceDelete ) return;

		try( Sync.Lock global = Sync.getLock( MULTI_JOB_LOCK, deleter ) )
    {
      try( Sync.Lock local = Sync.getWriteLock( absplitJob ) )
      {
    		if( absplitJob != null )
        {
        	if( absplitJob.isDeleted() )
            return;

        	// Busy variants block the deletion even with forceDelete. The exception carries no
        	// job, only the state.
        	if( absplitJob.hasJobInState( StateType.BEING_PROCESSED ) )
            throw new MailJobUtil.IncorrectJobStateException( null, StateType.BEING_PROCESSED );
        	if( absplitJob.hasJobInState( StateType.SENDING_PAUSED ) )
            throw new MailJobUtil.IncorrectJobStateException( null, StateType.SENDING_PAUSED );
        	
        	// let the absplit job know that it's about to be deleted, to avoid trouble with variants
        	// that attempt to access the A/B split job while it is deleted
        	absplitJob.markAsDeleted();
        	
        	// release A/B split job, not the variants
        	absplitJob.release();
        }


				// The summary row is deleted first, which hides the job from lists while its
				// variants are deleted.
				try( Connection conn = LUIMain.getMainDBConnection();
						 PreparedStatement stmtDel = conn.prepareStatement(
						 	"delete from " + ABSplitJobSummariesTable.name() + " where job_id=?" ) )
				{
					// first, let's delete the A/B-split job summary entry, so that the job will be hidden when deleting the variant jobs
					stmtDel.setString( 1, id );
					stmtDel.executeUpdate();
					stmtDel.close();

					Hashtable<String,Throwable> errors = null;

					// errors are collected, so the delete is attempted for all variants and the
					// errors are reported at the end
					for( String variantJobId : variantJobIds )
					{
						try
						{
							// Each variant is deleted through deleteJob. Every Throwable,
							// including Errors, is collected so that all variants are attempted,
							// and the errors are only reported at the end.
							deleteJob( variantJobId, forceDelete, deleter );
						}
						catch( Throwable e )
						{
							if( errors == null ) errors = new Hashtable<>();
							errors.put( variantJobId, e );
						}
					}
							
					conn.commit();
					
					if( errors != null )
					{
						StringBuilder bld = new StringBuilder();
						for( String jobId : errors.keySet() )
						{
							if( !bld.isEmpty() ) bld.append( "\r\nNext error is:\r\n\r\n" );
							bld.append( "Unable to delete job part with id '" ).append( jobId ).
								append( "'. Error was:\r\n" ).append( Util.getStackTrace( errors.get( jobId ) ) );
						}
						LUIMain.sLogger.logAndNotify( deleter, "Unable to delete some parts of A/B split job with ID " + id + ", details follow.\r\n\r\n" + bld );
					}
				}
				catch( SQLException e )
				{
					throw new InternalServerException( "Unable to delete A/B split job", e );
				}
      }
    }
		
		// The store entry is deleted only for a loaded job. Otherwise its files are removed by ID.
		if( absplitJob != null )
    {
			try
      {
				LUIMain.getStore().delete( "it.ABSplitJob." + id );
			}
			catch( ZXObjectStoreException e )
      {
				throw new InternalServerException( "Unable to delete A/B split job", e );
			}
			LUIMain.sLogger.log( absplitJob, deleter, "A/B split job deleted" );
		}
		else
    {
			try
      {
				MailJobUtil.removeABSplitJobFiles( id );
				LUIMain.sLogger.log( deleter,  "Job forcefully deleted" );
			}
			catch( ZXObjectStoreException e1 )
      {
				// very bad, but nothing more we can do here
				LUIMain.sLogger.logAndNotify( deleter, "Error during forced deletion of job: " + Util.getStackTrace( e1 ) );
			}
			LUIMain.sLogger.log( deleter, "Leftover parts of A/B split job with ID " + id + " deleted" );
		}
		
    // remove A/B-split job from memory
		mABSplitJobs.remove( id );
		mABSplitJobSummaries.remove( id );
  }

	
	/**
   * Creates a new A/B split job.
   *
   * @param id unique ID to be assigned to the new A/B split job (not empty)
   * @param auto see {@link com.mitevik.lui.model.it019.ABSplitJob#ABSplitJob(String, String, String, String, boolean, User, User) ABSplitJob.ABSplitJob()} constructor
   * @param creator the user that creates the job
   * @param owner the user that owns the job
   * @return a reference to the new A/B split job
   * @throws SQLException if a DB error occurs
   * @throws InternalServerException if an error occurs while this method attempts to create and store
 	 *   the new job
   * @throws RecipientsTypeRestrictionException if recipients settings depending on the recipient type do
   *   not allow for the creation of A/B-split jobs
   */
	public ABSplitJob createABSplitJob( String id, String idPrefix, String title, String folderSeqNo, boolean auto, User creator, User owner )
			throws SQLException, RecipientsType.RecipientsTypeRestrictionException, InternalServerException
  {
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    if( idPrefix != null && idPrefix.isEmpty() ) idPrefix = null;
		try
    {
  		ABSplitJob job = new ABSplitJob( id, idPrefix, title, folderSeqNo, auto, creator, owner );
  		job.addEntryToJournal( creator, MailJobComponentLifeCycleEvent.JOB_CREATED, null, null );
      // The job is dirty, so the store lock is needed. The caches are filled only after the store
      // succeeds.
      job.store( creator, true /* we'll need store lock, job is dirty */);
      mABSplitJobs.put( id, job );
      mABSplitJobSummaries.put( id, new ABSplitJobSummary( job ) );
      return job;
  	}
  	catch( ZXObjectStoreException e )
    {
  		throw new InternalServerException( "Error creating A/B-split job", e );
  	}
  }

  /**
   * Copies a job with given parameters. Default values are filled in for unspecified attributes.
   *
   * @param originalID specify the original A/B split job to be copied
   * @param newID specify the ID for the new job (will be persistent against settings in Java properties) (not null, not empty)
   * @param info information about the copy
   * @param resourceBundle locale dependent strings to be used in the copy process
   * @param copiedJobs mapping from the old job ID to the freshly copied job, may be null
   *   if not needed; initiator is responsible to <i>initialize</i> a fresh mapping before
   *   passing it to the method
   * @return a reference to the new created A/B split job.
   * @throws SQLException if a DB error occurs
   * @throws InternalServerException if an error occurs
   * @throws JobInStateBeingProcessedCannotBeCopiedException if one of the variants within the A/B split job
   *   to be copied was in the BEING_PROCESSED state
   */
  public ABSplitJob copyABSplitJob( String originalID, String newID, ZCopyInfo info, ResourceBundle resourceBundle,
  			HashMap<String,MailJob> copiedJobs )
      throws SQLException, RecipientsType.RecipientsTypeRestrictionException, InternalServerException, 
        JobInStateBeingProcessedCannotBeCopiedException
  {
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    ABSplitJob originalJob = getABSplitJob( originalID );
    if( originalJob == null ) throw new InternalServerException(
      "Error while trying to copy a job: Could not load original job " + originalID );
    
    try( Sync.Lock global = Sync.getLock( MULTI_JOB_LOCK, info.mUser ) )
    {
      try( Sync.Lock local = Sync.getWriteLock( originalJob ) )
      {
        ABSplitRecipientsBase recipients = originalJob.getmRecipients();
        if( recipients != null && !recipients.getmRecipientsType().getRestrictionForABSplitJob(
          info.mUser ).mAlwaysAllowed )
          throw new RecipientsType.RecipientsTypeRestrictionException();
        boolean wasModified = originalJob.isModified();
        originalJob.setModified();
        originalJob.store( newID );
        if( wasModified ) originalJob.setModified();

        ABSplitJob job = getABSplitJob( newID );
        if( job == null ) throw new InternalServerException(
          "Error while trying to copy a job: Could not load new job " + newID );

        job.setRestOfModelMainJobCopySourceID( null );
        job.setMessageBodyMainJobCopySourceID( null );
        job.setMainJobUnchangedCopy( true );

        // copy all jobs and set the master job
        MailJob newMain = null;
        Vector<MailJob> newVariants = new Vector<>();

        try( Sync.Lock writeLock = Sync.getWriteLock( job ) )
        {
          MailJob oldMain = originalJob.getmMainJob();
          if( oldMain != null )
          {
            String mainJobID = oldMain.getmID();
            // The copy keeps the old ID's suffix from the first '#'. For example, "OLD#2" copied
            // to "NEW" becomes "NEW#2". An ID without '#' makes substring(-1) throw
            // StringIndexOutOfBoundsException.
            newMain = copyJob( mainJobID, newID + mainJobID.substring( mainJobID.indexOf( '#' ) ),
              getABVariantCopyInfo( info, oldMain, resourceBundle ) );
            // Settings count as automatic exactly when the copied A/B split job has auto-select
            // settings.
            newMain.setmSettingsDefinedAutomatically( job.getmAutoSelectSettings() != null );

            info.mUser.setRightsForJob( newMain.getmID(), UserRightType.ROLE_AB_CREATOR );

            if( copiedJobs != null ) copiedJobs.put( oldMain.getmID(), newMain );
          }
          else
          {
            newMain = null;
          }

          Iterator<MailJob> it = originalJob.getVariantJobs();
          while( it.hasNext() )
          {
            MailJob oldJob = it.next();
            String variantID = oldJob.getmID();
            String newVariantID = newID + variantID.substring( variantID.indexOf( '#' ) );
            MailJob newJob = copyJob( variantID, newVariantID, getABVariantCopyInfo( info, oldJob, resourceBundle ) );

            if( copiedJobs != null ) copiedJobs.put( variantID, newJob );

            newVariants.add( newJob );

            info.mUser.setRightsForJob( newVariantID, UserRightType.ROLE_AB_CREATOR );
          }
        } // end of lock for variant job IDs list!
        catch( JobInStateBeingProcessedCannotBeCopiedException e )
        {
          // inform caller that we are deleting everything!
          LUIMain.sLogger.log( originalJob, "Unable to copy A/B-split job, because at least one of the variant jobs was in the BEING_PROCESSED state. Cleaning up already created variants." );

          // we can reuse the code to delete got A/B split jobs and their variants for clean up
          try
          {
            if( newMain != null ) deleteJob( newMain.getmID(), true, info.mUser );
            for( MailJob variant : newVariants )
            {
              deleteJob( variant.getmID(), true, info.mUser );
            }
            deleteABSplitJob( newID, true, info.mUser );
          }
          catch( ExceptionAwareIterator.IteratorException
              | MailJobUtil.IncorrectJobStateException e1 )
          {
            LUIMain.sLogger.logAndNotify( "Error cleaning up partially created A/B-split job " +
                "after copying the job had to be aborted because one of the variants was in the BEING_PROCESSED state: " + Util.getStackTrace( e1 ) );
          }
          throw e;
        }

        try
        {
          Field field = ABSplitJob.class.getDeclaredField( "mID" );
          field.setAccessible( true );
          field.set( job, newID );

          field = ABSplitJob.class.getDeclaredField( "mMainJob" );
          field.setAccessible( true );
          field.set( job, newMain );

          field = ABSplitJob.class.getDeclaredField( "mMainJobID" );
          field.setAccessible( true );
          field.set( job, newMain == null ? null : newMain.getmID() );

          // The sorted TreeSet and TreeMap hold the new variants keyed by their new IDs, replacing
          // the original's references that came from the stored data.
          TreeSet<String> variantID = new TreeSet<>();
          TreeMap<String,MailJob> variants = new TreeMap<>();
          for( MailJob variant : newVariants )
          {
            variantID.add( variant.getmID() );
            variants.put( variant.getmID(), variant );
          }

          field = ABSplitJob.class.getDeclaredField( "mVariantJobIDs" );
          field.setAccessible( true );
          field.set( job, variantID );

          field = ABSplitJob.class.getDeclaredField( "mVariantJobs" );
          field.setAccessible( true );
          field.set( job, variants );

          field = ABSplitJob.class.getDeclaredField( "mReImportedJob" );
          field.setAccessible( true );
          field.set( job,  Boolean.FALSE );
          
          job.setmDeliveryTriggerToken( null );
          
          field = ABSplitJob.class.getDeclaredField( "mJournal" );
          field.setAccessible( true );
          field.set( job, null );

          field = ABSplitRecipientsBase.class.getDeclaredField( "mJournal" );
          field.setAccessible( true );
          field.set( job.getmRecipients(), null );
        }
        catch( Exception e )
        {
          // should never happen
          throw new Error( "should not happen", e );
        }

        // overwrite title & prefix
        job.getmRecipients().cleanupAfterCopy();
        job.setmTitle( info.mTitle );
        job.setmIDPrefix( info.mIDPrefix );
        job.resetRejectedRecipientsCount();
        
        job.setModified();
        job.addEntryToJournal( info.mUser, MailJobComponentLifeCycleEvent.JOB_COPIED, originalJob.getmID(),
            Util.encodeHTMLString( originalJob.getmTitle() ) );
        job.store( info.mUser, true /* needs storeLock, job is dirty! */ );

        try( Sync.Lock lab1 = Sync.getWriteLock( job ) )
        {
          MailJob mainJob = job.getmMainJob();
          if( mainJob != null ) mainJob.updateSourceFollowUpRowsInDB( info.mUser, DummyConnection.GET_INTERNAL_CONNECTION );
        }
        
        // mABSplitJobs already holds the job from getABSplitJob(newID), so only the summary cache
        // is filled.
        mABSplitJobSummaries.put( newID, new ABSplitJobSummary( job ) );
        LUIMain.sLogger.log( job, info.mUser, "A/B split job copied from previous job with id '" + originalID + "'" );

        return job;
      }
    }
    catch( ZXObjectStoreException e )
    {
      throw new InternalServerException( "Error copying A/B-split job", e );
    }
  }

  /**
   * Imports an archived A/B split job from an archive.
   * 
   * @param id id of A/B split job
   * @param file the archive file from which the A/B split job should be loaded and its variants
   * @param password
   * @param info information about archived job (not modified by this call)
   * @param creator user that was responsible for the import of the A/B split job (will be added as
   *   owner of A/B and variants jobs)
   * @param jobList job list that contains the job from which this A/B split job was originally
   *   created as variant (may be null as variant ID may not be restored)
   * @return reference to loaded A/B split job
   * @throws InternalServerException if error occurs while loading or storing A/B split job
   */
  public ABSplitJob importArchivedABSplitJob( String id, ZipFile file, String password, ZArchivedJobInfo info,
  		Administrator creator, JobList jobList )
  				throws InternalServerException
  {
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    
    ABSplitJob absplitJob;
    try
    {
      absplitJob = ABSplitJob.readFromArchive( id, file, password, info, creator, jobList );

    	boolean abSplitJobStoreFailed = false;
    	try
      {
	      absplitJob.setModified();
	      absplitJob.addEntryToJournal( creator, MailJobComponentLifeCycleEvent.JOB_FROM_ARCHIVE, null, null );
	      absplitJob.store( creator, true /* we need the store lock, job is dirty! */ );
	      mABSplitJobs.put( absplitJob.getmID(), absplitJob );
				mABSplitJobSummaries.put( absplitJob.getmID(), new ABSplitJobSummary( absplitJob ) );
      }
      catch( SQLException | ZXObjectStoreException e )
      {
      	abSplitJobStoreFailed = true;
      	throw new InternalServerException( "Error during A/B split job import", e );
      }
      finally
      {
      	// the complete A/B split job will be deleted, if storing it failed
      	if( abSplitJobStoreFailed )
        {
					// When storing fails, the partly imported job is force-deleted and released.
					// An exception from this cleanup replaces the one thrown above.
					deleteABSplitJob( absplitJob.getmID(), true, creator );
					absplitJob.release();
      	}
      }
    }
    catch( IOException | MailJobUtil.IncorrectJobStateException |
    		JobDataRecreator.AutoRepeatJobAlreadyImportedException e )
    {
      throw new InternalServerException( "Error during A/B split job import", e );
    }
    
    return absplitJob;
  }

  /**
   * Retrieve all new (= not yet handled) jobs for the user stored in ZCacheScopeFilterSettings.
   *
   * Note: Use the jobs returned with care, it is recommended to use getJobs() instead.
   *
   * @param orderByClause
   * @param settings
   * @return
   */
  public static Iterator<String> getNewJobs( JobListOrderBy orderByClause, final ZCacheScopeFilterSettings settings )
  		throws InternalServerException
  {
    return getJobs( JobListType.NEW, orderByClause, settings, null, null, -1, -1 );
  }

  /**
   * Retrieve all unhandled jobs for the user stored in ZCacheScopeFilterSettings.
   *
   * Note: Use the jobs returned with care, it is recommended to use getJobs() instead.
   *
   * @param orderByClause
   * @param settings
   * @return
   */
  public static Iterator<String> getUnhandledJobs( JobListOrderBy orderByClause, final ZCacheScopeFilterSettings settings )
  		throws InternalServerException
  {
    return getJobs( JobListType.UNHANDLED, orderByClause, settings, null, null, -1, -1 );
  }

  /**
   * Retrieve all handled jobs for the user stored in ZCacheScopeFilterSettings.
   *
   * Note: Use the jobs returned with care, it is recommended to use getJobs() instead.
   *
   * @param orderByClause
   * @param settings
   * @return
   */
  public static Iterator<String> getHandledJobs( JobListOrderBy orderByClause, final ZCacheScopeFilterSettings settings )
  		throws InternalServerException
  {
    return getHandledJobs( orderByClause, settings, -1, -1 );
  }

  /**
   * Retrieve all handled jobs for the user stored in ZCacheScopeFilterSettings but only from a
   * given offset and with a given limit.<br>
   * <br>
   * <i>A negative value for either of the arguments will be interpreted as wanting no LIMIT clause
   * at all.</i>
   *
   * Note: Use the jobs returned with care, it is recommended to use getJobs() instead.
   *
   * @param orderByClause
   * @param scopeFilterSettings
   * @param offset
   * @param nrOfRecords
   * @return
   */
  public static Iterator<String> getHandledJobs( JobListOrderBy orderByClause, final ZCacheScopeFilterSettings scopeFilterSettings,
  		final long offset, final long nrOfRecords ) throws InternalServerException
  {
    return getJobs( JobListType.HANDLED, orderByClause, scopeFilterSettings, null, null, offset, nrOfRecords );
  }

	/**
	 * Retrieve all jobs.
	 *
	 * Note: Use the jobs returned with care, it is recommended to use getJobs() instead.
	 *
	 * @param scopeFilterSettings
	 * @return
	 * @throws InternalServerException
	 */
  public static Iterator<String> getJobs( ZCacheScopeFilterSettings scopeFilterSettings )
  		throws InternalServerException
  {
    return getJobs( (JobListType)null, (JobListOrderBy)null, scopeFilterSettings, (JobListFilterSettings)null,
    	(ZJobFolderFilterSettings)null, -1, -1 );
  }
  
  /**
   * Retrieve type-dependent jobs. Jobs are filtered according to the user rights specified in <code>settings</code>,
   * e.g.<br>
   * <br>
   * <div style="margin-left: 1em;">
   *   - jobs viewable/editable by the current user<br>
   *   - all jobs (yes, includes jobs owned by AdminUsers!)<br>
   *   - only special jobs<br>
   * </div>
   * <br>
   * Also, jobs may be filtered on name pattern (username) or mask (UI).<br>
   * <br>
   * <i>A negative value for either of the arguments will be interpreted as wanting no LIMIT clause
   * at all.</i>
   * 
   * @param jobListType specify whether returned jobs shall be new, unhandled or handled jobs
   * @param orderByClause order jobs according to one of the attributes specified in
   *   {@link com.mitevik.lui.model.JobListOrderBy JobListOrderBy} interface
   * @param scopeFilterSettings settings for scope tree, see {@link com.mitevik.lui.model.it019.ZCacheScopeFilterSettings ZCacheScopeFilterSettings}
   *   class
   * @param filterSettings settings for UI filter, see {@link com.mitevik.lui.model.v06.JobListFilterSettings JobListFilterSettings}
   *   class
   * @param folderFilterSettings settings for folder selection filter, see {@link com.mitevik.lui.model.it019.ZJobFolderFilterSettings
   *   ZJobFolderFilterSettings} class
   * @param offset offset of first loaded record
   * @param nrOfRecords number of job records to be loaded
   * @return List of jobs (List of Strings with job IDs)
   * @throws InternalServerException
   */
  public static Iterator<String> getJobs( JobListType jobListType, JobListOrderBy orderByClause,
      ZCacheScopeFilterSettings scopeFilterSettings,
      JobListFilterSettings filterSettings, ZJobFolderFilterSettings folderFilterSettings,
      long offset, long nrOfRecords )
      throws InternalServerException
  {
    // Negative offset or count means no limit. The iterator is created immediately, but reading is
    // left to its use.
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    return new JobIterator( jobListType, orderByClause, scopeFilterSettings,
      filterSettings, folderFilterSettings, offset, nrOfRecords );
  }
  
  /**
   * See {@link #getJobs(JobListType, JobListOrderBy, ZCacheScopeFilterSettings, JobListFilterSettings, ZJobFolderFilterSettings, long, long) getJobs()}
   * for additional explanation on arguments. This version retrieves full job summaries from the DB efficiently for use in a multi form (compare classes
   * MailJobSummary, List3EntryIterator and JobListForm).<br>
   * <br>
   * Note that it is not necessarily intended that any of the usual JobIterator methods are used to navigate through the list!
   *
   * @param orderByClause Order the jobs by this clause in the retrieved list
   * @param scopeFilterSettings Settings for scope tree, see {@link com.mitevik.lui.model.it019.ZCacheScopeFilterSettings ZCacheScopeFilterSettings}
   * @param filterSettings Settings for UI filter, see {@link com.mitevik.lui.model.v06.JobListFilterSettings JobListFilterSettings} class
   * @param folderFilterSettings Settings for folder selection filter, see {@link com.mitevik.lui.model.it019.ZJobFolderFilterSettings ZJobFolderFilterSettings} class
   * @param offset start position for the retrieved clause
   * @param nrOfRecords number of records to retrieve
   * @param performanceCorrection
   * @param session
   * @param jobID
   * @return
   * @throws InternalServerException
   */
  public static JobListRows getJobSummaries( JobListOrderBy orderByClause,
      ZCacheScopeFilterSettings scopeFilterSettings,
      JobListFilterSettings filterSettings, ZJobFolderFilterSettings folderFilterSettings,
      long offset, long nrOfRecords, boolean performanceCorrection, HttpSession session,
      String jobID )
      throws InternalServerException, InvalidUsageException
  {
    if( !sDatabaseReady ) throw new DatabaseNotReadyException();
    return new JobListRows( orderByClause, scopeFilterSettings, filterSettings,
      folderFilterSettings, offset, nrOfRecords, performanceCorrection, session, jobID );
  }

	/**
	 * Gets the number of jobs of given type for given user and with given attributes.
	 *
	 * @param jobListType specify whether returned number of jobs shall be new, unhandled or handled jobs
	 * @param scopeFilterSettings
	 * @param filterSettings
	 * @param folderFilterSettings
	 * @param connection
	 * @return
	 * @throws SQLException
	 * @throws InternalServerException
	 */
  public static long getJobCount( JobListType jobListType, ZCacheScopeFilterSettings scopeFilterSettings,
      JobListFilterSettings filterSettings, ZJobFolderFilterSettings folderFilterSettings,
      Connection connection ) throws SQLException, InternalServerException
  {
    // The given connection is used through ConnectionGetter. Counting distinct job IDs avoids
    // counting a job once per joined row. 0 is returned if no row comes back.
    try( ConnectionGetter cg = new ConnectionGetter( connection ) )
    {
	    try( PreparedStatement s = JobIteratorBase.getJobSelectStatement(
	        "count(distinct summaries.job_id)", jobListType, scopeFilterSettings, filterSettings,
	        folderFilterSettings, -1, -1, cg.mConn, true, false, null, true ) )
      {
		    ResultSet rs = s.executeQuery();
		    if( rs.next() )
          return rs.getLong( 1 );
      }
    }
    return 0;
  }
  
  /**
   * Get ABVariantCopyInfo as ZCopyInfo for the variant job with ID oldJobId from the main copy info.
   * 
   * @param mainCopyInfo info for A/B job copy
   * @param oldVariant variant job that should be copied
   * @param resourceBundle locale-dependent strings to use to create a meaningful name for the variant job
   * @return info for the single variant job's copy to be used in copyJob()
   */
  private static ZCopyInfo getABVariantCopyInfo( ZCopyInfo mainCopyInfo, MailJob oldVariant, ResourceBundle resourceBundle )
  {
    // Prefix, folder, due date and user come from the main copy info, while the title is derived
    // from the variant's own title.
    return new ZCopyInfo( mainCopyInfo.mIDPrefix, MailJob.createTitle(
      resourceBundle, "app.msg.copyOfForFirstCopy", oldVariant.getmTitle() ), mainCopyInfo.mFolderSeqNo,
      mainCopyInfo.mDueDate, mainCopyInfo.mUser );
  }
  
  /**
	 * Retrieve all of the A/B split jobs from the cache.
	 * 
	 * @param secondBatchMode if true the list of A/B-split jobs returned will include A/B-split jobs
	 * 	in 2nd batch mode only, otherwise only original A/B-split jobs will be returned
	 */
	public static ExceptionAwareIterator<String> getABSplitJobs(
			JobListType jobListType, boolean secondBatchMode, ZCacheScopeFilterSettings scopeFilterSettings )
	 	throws InternalServerException
	{
		if( !sDatabaseReady ) throw new DatabaseNotReadyException();
		return new ABSplitJobIterator( jobListType, secondBatchMode, scopeFilterSettings );
	}
  
  /**
   * Creates the initial mail job used to send the welcome mail.
   * The write locks on the job and the container are held while the job is initialized.
   * 
   * @param container destination mailing list (used to initialize sender etc.) (not null)
   * @param nmc display mail content (not null)
   * @param folderSeqNo destination mail job folder, null for root folder (may be null)
   * @param creator user who requested the notification (not null)
   * @param bundle bundle with strings to generate a meaningful title in a visitor's locale (not null)
   * @return the new welcome mail job
   * @throws InternalServerException if creating the job failed
   */
  @Nullable
  public MailJob createWelcomeMailJob(@NotNull ListContainer container, @NotNull NotificationMailContent nmc,
      @Nullable String folderSeqNo, @NotNull User creator, @NotNull ResourceBundle bundle) throws InternalServerException,
      InvalidImageException
  {
    try
    {
      if( folderSeqNo == null )
      {
        // A null folder means the root folder of the creator's job scope tree.
        folderSeqNo = ScopeSharedTreeType.JOBS.get( creator ).getmRootSeqNo();
      }
      
      String title = MailJob.createTitle( bundle,
           "hosted/customization/customizationOverview.msg.welcomeMailJobTitle", container.getmName() );

      // create standard mail job
      MailJob job = createStandardMailJob( MailJobUtil.getNewJobID(), null, title, folderSeqNo, null, 0, creator, creator );

      // The job is locked before the container, and both stay locked until the summary is updated.
      try( Sync.Lock lj = Sync.getWriteLock( job ) )
      {
        try( Sync.Lock lc = Sync.getWriteLock( container ) )
        {
          creator.setRightsForJob( job.getmID(), UserRightType.ROLE_CREATOR );

          job.initializeRecipientsForWelcomeMailJob( container, creator, bundle );
          
          // this will give the NotificationMailContent that is passed to us the correct attributes
          StringBuilder sb = new StringBuilder( nmc.getmHTMLBody() );
          HTMLContent.convertButtonWidgetTags( sb, false );
          nmc = (NotificationMailContent)nmc.clone();
          nmc.setmHTMLBody( sb.toString() );
          HTMLContent hc = new HTMLContent( job, nmc, container );
          hc.prepareUnsubscribeRefForHostedOrClassicLISTSERV();
          job.setmContent( hc );

          TrackingInfo ti = job.getmTrackingInfo();
          PreferencesUser prefs = PreferencesUser.getPreferences( creator );
          ti.initializeForWelcomeMailJob( prefs, creator.getTrackingPreset() );
          LUIMain.sLogger.log( ti, creator, "Tracking settings for welcome mail job" );
          
          job.getmScheduleInfo().initializeForWelcomeMailJob();
          
          String senderAddress = null;
          String senderName = null;
          senderAddress = container.getAdministrationMailFromAddress();
          senderName = container.getAdministrationMailFromName();
          // A missing sender address or name falls back to fixed default values.
          job.getmSender().initializeForWelcomeMailJob( 
            senderAddress == null ? "sender-address@list" : senderAddress,
            senderName == null ? "" : senderName );

          job.getmTestSendInfo().initializeForWelcomeMailJob( creator );
  
          // the welcome mail job is pre-authorized, so the creator doesn't need to authorize it for sending
          job.setmAuthorizeSendData( new ZAuthorizeSendData( System.currentTimeMillis(), creator.getmRef() ) );
          
          // mark the job as sent
          job.setmState( StateType.HANDLED_OK );
          job.setmSendDate( new Date() );
          
          // create tracking info for the job, otherwise open and click events won't be attributed
          // to this job!
          job.setmTrackerJobRef( JobsTable.get().registerOrUpdateTrackingInfoForJob(
            job.getmTrackerJobRef(), job.getmID(), job.getmFullID(), job.getmSendDate().getTime(),
            job.getTrackingType() ) );
          
          job.setModified();
          job.storeWithLogging( creator );

          // The summary is updated after the job has been stored, so it shows the final state.
          updateJobSummary( job, DummyConnection.GET_INTERNAL_CONNECTION );
        }
      }

      return job;
    }
    catch( RecipientsType.RecipientsTypeRestrictionException | SQLException | ZXObjectStoreException
        | ZXRemoteException e )
    {
      throw new InternalServerException( "Error creating new welcome mail job", e );
    }
  }
  
  public void renameMailJob(@NotNull String jobID, @NotNull String newTitle) throws InternalServerException
  {
    MailJob job = getJob( jobID );
    // isDeleted is checked again under the write lock below, because a concurrent delete can occur
    // between the two checks.
    if( job == null || job.isDeleted() ) return;
    
    try( Sync.Lock writeLock = Sync.getWriteLock( job ) )
    {
      if( job.isDeleted() ) return;
      
      try( Connection conn = LUIMain.getMainDBConnection() )
      {
        job.setmTitle( newTitle );
        job.store();
        // The store and the summary update both complete before the commit, and any error is
        // rethrown as InternalServerException.
        updateJobSummary( job, conn );
        conn.commit();
      }
      catch( ZXObjectStoreException | SQLException e )
      {
        throw new InternalServerException( "Error renaming mail job " + jobID, e );
      }
    }
  }
  
  public static class MultiJobLock
  extends ScopeAwareMultiLock
  {
    @Override
    public void detectPossibleDeadlock( Sync.LockedObjectList locks, boolean readLocked )
    {
      // The check runs only when assertions are enabled. It reports job or A/B split locks held
      // while MULTI_JOB_LOCK is being acquired.
      assert Sync.checkNoLowerLevelLockWarnings(
        "JobCache.MULTI_JOB_LOCK", locks, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger );
    }

    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES =
      Util.asHashSet( MailJob.class, ABSplitJob.class );
    static
    {
      // Lower-level lock classes of both job types are added, so their locks are also reported
      // when held before MULTI_JOB_LOCK.
      LOWER_LEVEL_LOCK_CLASSES.addAll( MailJob.LOWER_LEVEL_LOCK_CLASSES_FOR_MAIL_JOB );
      LOWER_LEVEL_LOCK_CLASSES.addAll( ABSplitJob.LOWER_LEVEL_LOCK_CLASSES );
    }
  }

  /**
   * Being unchecked, this can be thrown at the start of public methods that do not declare it.
   */
  public static class DatabaseNotReadyException
  extends RuntimeException
  {
    public DatabaseNotReadyException()
    {
      super( "Sorry, database currently not accessible" );
    }
  }

  /**
   * Thrown if a job was asked for that could not be found.
   */
  public static class JobNotFoundException extends Exception
  {
    public JobNotFoundException( String reason )
    {
      super( reason );
    }
  }
  
  public static class ZJobOwnerInfo
  {
    public final String mKey;
    public final String mGroupName;
    public final String mDisplayName;
    
    public ZJobOwnerInfo( String key, String groupName, String displayName )
    {
      mKey = key;
      mGroupName = groupName;
      mDisplayName = displayName;
    }
  }
}
