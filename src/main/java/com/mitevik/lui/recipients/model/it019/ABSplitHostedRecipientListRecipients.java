/*
 * Holds the recipient state of an A/B split job whose recipients come from a hosted list: the list
 * source, headers, a persistent large object (PLO) with the prepared final recipients, merge info,
 * sample rows and staggered-sending settings. Changes are made under this object's write lock from
 * Sync, and the fields are volatile so getters read them without locking. The final recipients PLO
 * is reference-counted: setFinalRecipients locks a persistent reference on the new PLO before
 * releasing the old one, and the cleanup, release and data-protection paths can give that
 * reference back. createFinalRecipients passes the current source and a streaming connection to
 * createFinalHostedObjectRecipients, and validateBeforeSending checks the source against its
 * hosted list before delivery.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.IncompatibleOrMissingSourceJobException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.model.ABSplitHostedObjectAwareRecipients;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectCompatibilityVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.RejectionReason;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

public class ABSplitHostedRecipientListRecipients
	extends ABSplitRecipients
	implements StaggerableRecipients, ABSplitHostedObjectAwareRecipients, SendableRecipientsInfo
{
	private static final long serialVersionUID = 7817965162252859322L;

	private volatile ListHeaders mListHeaders;
	private volatile HostedRecipientListSource mSource;
	/**
	 * Carries one persistent reference taken by setFinalRecipients; null when nothing is prepared
	 * or after cleanup.
	 */
	private volatile PersistentLargeObject mFinalRecipients;
    private volatile ABSplitHostedRecipientMergeInfo mMergeInfo;
    /**
     * Cleared by cleanupJustInTimeRecipients; setmSourceInvalid marks the object modified only
     * when the value really changes.
     */
    private volatile boolean mSourceInvalid;
	private volatile ZJustInTimeRecipientsCount mJustInTimeRecipientsCount;
    /**
     * getmSampleRecipients hands out copies of these rows, so callers cannot alter the stored
     * samples.
     */
    private volatile Vector<Vector<String>> mSampleRecipients;
	private volatile ZStaggeredSendingSettings mStaggeredSendingSettings;
    
	public ABSplitHostedRecipientListRecipients(ABSplitJob parentJob)
	{
		super(parentJob);
	}
	
	@Override
    public boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary() throws InternalServerException
    {
		// The job's read lock keeps its state steady while the state check and the PLO release run
		// under this object's write lock.
		try (Sync.Lock lock1 = Sync.getReadLock(this.mMyJob);
				Sync.Lock lock2 = Sync.getWriteLock(this)
		)
	    {
            doBeforeDataProtectionCleanup();
            // Only a HANDLED job is cleaned up, and it reports true even when the PLO was already
            // null, so repeated calls succeed without touching the store.
            if (this.mMyJob.getJobState() == ABSplitJob.CombinedJobState.HANDLED)
            {
                if (this.mFinalRecipients != null)
                {
                    try
                    {
                        this.mFinalRecipients.releasePersistentRef(LUIMain.sLogger);
                    }
                    catch (ZXObjectStoreException e)
                    {
                        // The exception is thrown before the field is cleared, so the reference
                        // and sample rows stay in place and a later call can retry.
                        throw new InternalServerException("Unable to release recipients PLO reference", e);
                    }
                    this.mFinalRecipients = null;
                    setmSampleRecipients(null);
                    this.setModified();
                    LUIMain.sLogger.log(this.mMyJob, "Successfully cleaned up final recipients PLOs of A/B split job");
                }
                return true;
            }
            return false;
	    }
    }

	@Override
	public void release(Vector<ReleaseDemander> demanders, String userAgent) throws InternalServerException
	{
		// Unlike the data-protection path, a failed release here is only logged, so super.release
		// still runs.
		try(Sync.Lock lock2 = Sync.getWriteLock(this))
		{
			if (this.mFinalRecipients != null)
			{
				try
				{
					this.mFinalRecipients.releasePersistentRef(LUIMain.sLogger);
				}
				catch (ZXObjectStoreException e)
				{
					LUIMain.sLogger.log("Error releasing recipients PLO reference in model: " + e);
				}
			}

			super.release(demanders, userAgent);
		}
	}
	
	@Override
	public PersistentLargeObject getFinalRecipients()
	{
		return this.mFinalRecipients;
	}

	@Override
	public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateBeforeSending(User demander, boolean useDeepClone)
			throws
				InternalServerException,
				HostedListBase.ListNotFoundException,
				Recipients.ValidateBeforeSendingException,
				ListContainer.DatasetNotFoundException,
				SubscriberListSegment.SegmentNoLongerAvailableException
	{
		try(Sync.Lock lock = Sync.getWriteLock(this))
		{
			// The subscriber filter is prepared on the live source, and the compatibility check
			// then runs on a clone rather than on mSource.
			this.mSource.verifyAndPrepareSubscribersFilterForDelivery(!useDeepClone, demander);

			final HostedRecipientListSource localSource =
				(HostedRecipientListSource)this.mSource.clone();

			final HostedObjectCompatibilityVerificationResult verifyResult =
				localSource.verifyCompatibility(localSource.getmHostedList(demander), demander, null);

			final ExternalResourceVerificationResult externalResult =
				verifyResult.mExternalResourceVerificationResult;

			// Incompatible nodes escalate any other result to FULL_RESET_REQUIRED; the error info
			// is passed through unchanged in both branches.
			if (externalResult != ExternalResourceVerificationResult.FULL_RESET_REQUIRED
				&& verifyResult.containsIncompatibleNodes())
			{
				return new Pair<>(ExternalResourceVerificationResult.FULL_RESET_REQUIRED, verifyResult.mErrorInfo);
			}

			return new Pair<>(externalResult, verifyResult.mErrorInfo);
		}
		catch (IncompatibleOrMissingSourceJobException | JobResponseRecipients.OriginalJobDeletedException e)
		{
			throw new Recipients.ValidateBeforeSendingException(e);
		}
	}

	@Override
	public boolean hasRecipientNames(CacheScope cacheScope)
	{
		// Once merge info is set it answers from its captured name columns; otherwise the hosted
		// list is looked up, and a failed lookup counts as having no names.
		if (this.mMergeInfo != null)
			return this.mMergeInfo.hasRecipientNames();
		else
		{
			try
			{
				return this.mSource.getmHostedList(cacheScope).getmNameColumnIndexes() != null;
			}
			catch (InternalServerException | HostedListBase.ListNotFoundException e)
			{
				return false;
			}
		}
	}

	@Override
	public void replaceSourceJob(String oldID, MailJob newJob, CacheScope cacheScope) throws InternalServerException
	{
		this.mSource.replaceSourceJob(oldID, newJob, cacheScope);
	}

	@Override
	@Nullable
	public Collection<String> getSourceJobIDs(@Nullable CacheScope cacheScope)
		throws InternalServerException
	{
		return this.mSource.getSourceJobIDs(cacheScope);
	}

	@Override
	public RecipientsSource getmSource()
	{
		return this.mSource;
	}

	/**
	 * Callers must already hold the write lock, which is asserted when assertions are enabled; the
	 * source is petrified before it is published.
	 */
	private void setmSource(HostedRecipientListSource source)
	{
		assert Sync.hasWriteLock(this);

		source.petrify();
		this.mSource = source;
	}

	public void setmSourceInvalid(boolean sourceInvalid)
	{
		try(Sync.Lock lock = Sync.getWriteLock(this))
		{
			if (this.mSourceInvalid != sourceInvalid)
			{
				this.mSourceInvalid = sourceInvalid;
				this.mIsModified = true;
			}
		}
	}

	@Override
	public Headers getmHeaders()
	{
		return this.mListHeaders;
	}

	@Override
	public void setmHeaders(Headers headers)
	{
		try(Sync.Lock lock = Sync.getWriteLock(this))
		{
			// Headers are changed by altering the held object, not by passing null; the cast
			// throws ClassCastException for anything but ListHeaders.
			assert headers != null: "Do not set the container class to null. Instead, modify the member of the container class";

			headers.petrify();

			this.mListHeaders = (ListHeaders)headers;
		}
	}

	public ZJustInTimeRecipientsCount getmJustInTimeRecipientsCount()
	{
		return this.mJustInTimeRecipientsCount;
	}

	private void setmJustInTimeRecipientsCount(ZJustInTimeRecipientsCount justInTimeRecipientsCount)
	{
		assert Sync.hasWriteLock(this);
		this.mJustInTimeRecipientsCount = justInTimeRecipientsCount;
	}

	public Vector<Vector<String>> getmSampleRecipients()
	{
		// Reading the volatile field once means a concurrent set to null cannot take effect
		// halfway through the copy.
		final Vector<Vector<String>> sampleRecipients = this.mSampleRecipients;
		if (sampleRecipients == null)
		{
			return null;
		}
		else
		{
			@SuppressWarnings("unchecked")
			Vector<Vector<String>> samplesClone = (Vector<Vector<String>>)sampleRecipients.clone();
			// Each row is cloned as well as the outer vector, so a caller may edit, add or remove
			// cells or rows without affecting the stored samples.
			for (int i = 0; i < samplesClone.size(); ++i)
			{
				@SuppressWarnings("unchecked")
				Vector<String> sampleRow = (Vector<String>)samplesClone.elementAt(i).clone();
				samplesClone.setElementAt(sampleRow, i);
			}

			return samplesClone;
		}
	}

	private void setmSampleRecipients(Vector<Vector<String>> sampleRecipients)
	{
		assert Sync.hasWriteLock(this);
		this.mSampleRecipients = sampleRecipients;
	}

	@Override
	public HeaderUsageType getHeaderUsageType()
	{
		return HeaderUsageType.MAILMERGE;
	}

	/**
	 * With MAILMERGE header usage no bulk To field is built, so both parts are null.
	 */
	@Override
	public String getBulkToFieldNamePart()
	{
		return null;
	}

	@Override
	public String getBulkToFieldAddressPart()
	{
		return null;
	}

	@Override
	public boolean isTrackingTypeSupported(TrackingType trackingType)
	{
		return true;
	}

	@Override
	protected void cleanupJustInTimeRecipients(boolean undoReservation)
			throws InternalServerException
	{
		try(Sync.Lock lock = Sync.getWriteLock(this))
		{
			// The invalid flag is cleared even when no PLO is held; the fields are nulled before
			// the release, so a failed release still leaves no final recipients here.
			this.mSourceInvalid = false;

			final PersistentLargeObject finalRecipients = this.mFinalRecipients;
			if (finalRecipients != null)
			{
				this.mFinalRecipients = null;
				this.mMergeInfo = null;
				this.mIsModified = true;

				// When undoReservation is false, the reference is dropped from this object but not
				// released on the PLO.
				if (undoReservation)
				{
					try
					{
						finalRecipients.releasePersistentRef(LUIMain.sLogger);
					}
					catch (ZXObjectStoreException e)
					{
						throw new InternalServerException("Error releasing PLO", e);
					}
				}
			}
		}
	}

	@Override
	public void setMergeInfo(ABSplitHostedRecipientMergeInfo mergeInfo)
	{
		try(Sync.Lock lock = Sync.getWriteLock(this))
		{
			this.mMergeInfo = mergeInfo;
		}
	}

	@Override
	public ABSplitHostedRecipientMergeInfo getMergeInfo()
	{
		return this.mMergeInfo;
	}

	@Override
	public String getFullName(SendableRecipient recipient)
	{
		// Requires merge info to be set before it is called.
		return this.mMergeInfo.assembleFullName(recipient);
	}

	@Override
	public HostedObjectRecipientsSource getSource()
	{
		return this.mSource;
	}

	@Override
	public void setFinalRecipients(PersistentLargeObject finalRecipients) throws InternalServerException
	{
		try
		{
			try(Sync.Lock lock = Sync.getWriteLock(this))
			{
				PersistentLargeObject oldFinalRecipients = this.mFinalRecipients;
				// Passing the PLO already held is a no-op, so its reference count is not changed
				// twice.
				if (finalRecipients != oldFinalRecipients)
				{
					// The new PLO is locked before anything is replaced, so if locking throws, the
					// field and the old reference stay as they were.
					if (finalRecipients != null)
						finalRecipients.lockPersistentRef();

					this.mFinalRecipients = finalRecipients;

					if (oldFinalRecipients != null)
						oldFinalRecipients.releasePersistentRef(LUIMain.sLogger);

					this.setModified();
				}
			}
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Error when trying to lock persistent ref to PLO", e);
		}
	}

	@Override
	public void setRejectedRecipientsCount(RejectionReason rejectionReason, int cnt, User user)
	{
		try(Sync.Lock lock = Sync.getWriteLock(this))
		{
			// Counts of zero or less are ignored: nothing is stored on the job and nothing is
			// logged.
			if (cnt > 0)
			{
				this.mMyJob.setRejectedRecipientsCount(rejectionReason, cnt);
				LUIMain.sLogger.log(this.mMyJob, user, rejectionReason.getLogMessage(cnt));
			}
		}
	}

	@Override
	public void createFinalRecipients(@NotNull User demander, boolean forcePreparation)
			throws
                InternalServerException,
                ListRecipients.InvalidZeroRecipientsException,
                SourceOfFollowUpJobYetUndeliveredException,
                SourceOfFollowUpJobWasDeletedException,
                UrlRefNotFoundInSourceOfFollowUpJobException,
                TrackedLinkNotFoundInSourceOfFollowUpJobException,
                SourceOfFollowUpJobNotPersonallyTrackedException,
                SourceOfFollowUpJobNotSentToSameDatasetException
	{
		// try-with-resources closes the connection once building ends; any SQLException, including
		// one from opening or closing it, becomes InternalServerException.
		try(StreamingConnectionWrapper streamingConnection = new StreamingConnectionWrapper())
		{
			createFinalHostedObjectRecipients(
				demander,
				this.mSource,
				streamingConnection,
				forcePreparation
			);
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to create final recipients", e);
		}
	}

	@Override
	public ZStaggeredSendingSettings getmStaggeredSendingSettings()
	{
		return this.mStaggeredSendingSettings;
	}

	private void setmStaggeredSendingSettings(ZStaggeredSendingSettings staggeredSendingSettings)
	{
		assert Sync.hasWriteLock(this);
		this.mStaggeredSendingSettings = staggeredSendingSettings;
	}
}
