/*
 * Keeps an in-memory, paged view of the recipients that a subclass's getRecipientsIterator yields
 * for a hosted object, and writes the same recipients as a CSV download.
 * populateResultSetMemoryBufferAsynchronously starts a background thread that runs
 * populateResultSetMemoryBuffer. That method walks the iterator, turns each recipient into a map
 * from key to text, stores up to 1000 such rows and counts every match. Client polls call
 * getBufferBlock, which waits on a single-permit semaphore until the populating thread has stored
 * its first row or has finished, then copies the rows not yet handed out. Errors from the thread
 * are parked in a field and rethrown there. mRetrieveSync guards thread start and exit, per-row
 * buffering and aborts, and the user-column timestamp taken in the constructor is compared
 * afterwards to detect profile changes made elsewhere.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.LinebreakFilterOutputStream;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.LeafThroughList;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUILogger;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SingleValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.HostedObjectDatabaseColumnsInfo;
import com.mitevik.lui.model.TriggeredActionResult;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Subclasses supply the recipient iterator and the structure check. mFilteredResultRowCount,
 * mHasMoreRows, mResultValueKeys and getNumberOfRowsInSelectedBlock are inherited, not declared
 * here.
 */
public abstract class SubscribersLeafThroughList extends LUILeafThroughList {
    /**
     * Monitor for mRetrieveThread, for the thread's exit, for the buffering of each row and for
     * abortRetrieval, so status checks never see one of these changes half done.
     */
    private final Object mRetrieveSync = new Object();
    /**
     * One fair permit shared by the populating thread and getBufferBlock. The populating thread
     * takes it before resetting the buffer and gives it up after the first buffered row or when it
     * ends, so a reader blocks until there is a row or an outcome to see.
     */
    private final Semaphore mBufferBlockAccessMutex = new Semaphore(1, true);

    protected final HostedObjectBase mHostedObject;
    /**
     * Segments keyed by Long; this class only stores and returns the map.
     */
    private TreeMap<Long, SubscriberListSegment> mIncompatibleBaseSegments;
    public TreeMap<Long, SubscriberListSegment> getIncompatibleBaseSegments() {
        return mIncompatibleBaseSegments;
    }

    public void setIncompatibleBaseSegments(TreeMap<Long, SubscriberListSegment> value) {
        mIncompatibleBaseSegments = value;
    }
    public synchronized HostedObjectBase getmHostedObject() {
        return mHostedObject;
    }

    public long getMinSubscribeTime() {
        return mMinSubscribeTime;
    }

    public long getMaxSubscribeTime() {
        return mMaxSubscribeTime;
    }

    public long getUserColumnsTimeStamp() {
        return mOriginalContainerColumnsTimeStamp;
    }

    public String getSubscribeTimeColumnName() {
        return mHostedObject.getSubscribeTimeColumnName();
    }

    /**
     * The container's user-column time stamp, recorded when the columns are read (constructor).
     */
    protected long mOriginalContainerColumnsTimeStamp;
    protected long mSelectedSegmentSeqNo;
    protected SubscribersFilterConditionGroup mSelectedSegmentCondition;
    protected SubscribersFilterConditionGroup mCustomSearchCondition;
    protected HostedObjectDatabaseColumnsInfo mDatabaseColumnsInfo;
    /**
     * Holds at most 1000 rows, where slot i is the i-th recipient from the iterator; slots beyond
     * the number stored stay null.
     */
    protected HashMap<String, String>[] mResultSetMemoryBuffer;
    /**
     * Set from the hosted object's confirmed subscriber count, cast to int, at the start of each
     * population, and zeroed when the source is missing or the table no longer exists.
     */
    protected int mTotalResultRowCount;
    protected SQLOrderBy mOrderBy;
    protected long mMinSubscribeTime;
    protected long mMaxSubscribeTime;

    /**
     * Non-null exactly while a retrieval thread runs; it is written and read only inside
     * synchronized (mRetrieveSync) blocks.
     */
    private Thread mRetrieveThread;

    /**
     * Error raised by the asynchronous retrieval thread; it is reported to the caller on the next getBufferBlock() call.
     */
    private Throwable mErrorWhileTryingToPopulateMemoryBuffer;
    /**
     * Set by abortRetrieval() when the aborted preparation attempt should be restarted once the iterator has been closed.
     */
    private boolean mRestartRetrievalAfterAbort;
    /**
     * The iterator of the latest population. It is not cleared after being closed, so progress
     * reporting and abortRetrieval still see the last one.
     */
    private HostedRecipientsIterator mRecipientsIterator;
    /**
     * Number of buffered rows already copied out by getBufferBlock; reset to 0 whenever a
     * population starts.
     */
    private int mRowsAlreadyFetched;
    private int mBufferBlockFetchCount;
    protected final ZUserColumnsInfo mUserColumnsInfo;

    protected SubscribersLeafThroughList(HostedObjectBase pHostedObject) {
        mHostedObject = pHostedObject;
        // The column info and its timestamp are captured once, here;
        // isProfileStructureUnchanged(ListContainer) later compares the container's current
        // timestamp with this value.
        mUserColumnsInfo = HostedUtil.getUserColumnsInfo(mHostedObject);
        mOriginalContainerColumnsTimeStamp = mHostedObject.getListContainer().getmUserColumnsTimeStamp();
    }

    public synchronized void applySelectedSegmentCondition(SubscribersFilterConditionGroup pValue, long seqNo) {
        // Stores the result of cloneSubscribersFilterConditionGroup instead of pValue itself, so a
        // null argument becomes an empty AND group; the segment number is stored alongside it.
        mSelectedSegmentCondition = cloneSubscribersFilterConditionGroup(pValue);
        mSelectedSegmentSeqNo = seqNo;
    }

    public synchronized void applyCustomSearchCondition(SubscribersFilterConditionGroup pValue) {
        mCustomSearchCondition = cloneSubscribersFilterConditionGroup(pValue);
    }

    /**
     * Never returns null. Null input gives a new AND group with default settings. An empty group
     * gives a new AND group that keeps only its time zone id and its Sunday-first flag. Any other
     * group is cloned.
     */
    public SubscribersFilterConditionGroup cloneSubscribersFilterConditionGroup(SubscribersFilterConditionGroup pValue) {
        SubscribersFilterConditionGroup result;
        if (pValue == null) {
            result = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, mUserColumnsInfo);
        } else if (pValue.isEmpty()) {
            result = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, mUserColumnsInfo, pValue.getTimeZoneId(), pValue.isSundayFirstDayOfWeek());
        } else {
            result = pValue.clone();
        }
        return result;
    }

    public synchronized SubscribersFilterConditionGroup getSelectedSegmentCondition() {
        return mSelectedSegmentCondition;
    }

    public SubscribersFilterConditionGroup getCustomSearchCondition() {
        return mCustomSearchCondition;
    }

    public long getSelectedSegmentSeqNo() {
        return mSelectedSegmentSeqNo;
    }

    public synchronized int getmFilteredResultRowCount() {
        return mFilteredResultRowCount;
    }

    public synchronized int getmTotalResultRowCount() {
        return mTotalResultRowCount;
    }

    public synchronized int getIteratorProgressCount() {
        // Returns 0 before the first population; afterwards it reports the inner count of the last
        // iterator, even once that iterator is closed.
        return mRecipientsIterator == null ? 0 : mRecipientsIterator.getInnerCount();
    }

    @Override
    public synchronized String getEntry(int pIndex, ZResultValueKey pColumnKey) {
        // pIndex must be below 1000 and name a stored row. A higher index throws
        // ArrayIndexOutOfBoundsException, and an unfilled slot throws NullPointerException. A
        // system column whose value was null has no entry in the row map, so null is returned.
        return mResultSetMemoryBuffer[pIndex].get(pColumnKey.mUniqueKey);
    }

    public int getBufferBlockFetchCount() {
        return mBufferBlockFetchCount;
    }

    public int getRowsAlreadyFetched() {
        return mRowsAlreadyFetched;
    }

    /**
     * Determine whether the user columns underlying this leaf through list haven't changed.
     *
     * @return leaf through list is unchanged
     */
    public abstract boolean isProfileStructureUnchanged();

    public SQLOrderBy getOrderBy() {
        return mOrderBy;
    }

    public synchronized void setOrderBy(final SQLOrderBy pOrderBy) {
        if (pOrderBy != null) {
            // Stores a new SQLOrderBy built from pOrderBy rather than the caller's instance; null
            // clears the ordering.
            mOrderBy = new SQLOrderBy(pOrderBy);
        } else {
            mOrderBy = null;
        }
    }

    /**
     * By synchronizing on mRetrieveSync, it's ensured that no existence checks are done while the retrieval thread is exiting.
     */
    public void populateResultSetMemoryBufferAsynchronously(final User user, final LUIResources labels, SubscribersFilterCreateType filterCreateType) {
        synchronized (mRetrieveSync) {
            // Only one retrieval thread runs at a time. A call made while one is busy is ignored,
            // arguments included; a rerun is possible only through the restart flag of
            // abortRetrieval.
            if (mRetrieveThread == null) {
                mRetrieveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            populateResultSetMemoryBuffer(user, labels, filterCreateType);
                        } catch (LeafThroughList.LeafingException e) {
                            // For a LeafingException only its cause is kept, e.g. a
                            // ProfileStructureChangedByOtherUserException, and getBufferBlock
                            // wraps it again. Any other throwable, such as
                            // InvalidCyclicSegmentReferenceException or the
                            // InternalServerException from an interrupted wait, is stored as it
                            // is.
                            mErrorWhileTryingToPopulateMemoryBuffer = e.getCause();
                        } catch (Throwable e) {
                            mErrorWhileTryingToPopulateMemoryBuffer = e;
                        } finally {
                            synchronized (mRetrieveSync) {
                                // Clearing the field under the lock makes
                                // isServerSideBufferComplete and isClientFetchComplete report done
                                // only after population, including any restart, has returned.
                                mRetrieveThread = null;
                            }
                            // The permit is normally already released by
                            // populateResultSetMemoryBuffer's own finally block; this check keeps
                            // it from staying held once the thread ends.
                            if (mPopulatingThreadHasBlockAccessMutex) {
                                mBufferBlockAccessMutex.release();
                                mPopulatingThreadHasBlockAccessMutex = false;
                            }
                        }
                    }
                });
                mRetrieveThread.start();
            }
        }
    }

    /**
     * When a preparation attempt is currently busy, abort it gracefully and optionally set the preparation attempt to restart, once the retrieve thread has exited.
     */
    public void abortRetrieval(boolean pRestartAfterAbort) {
        synchronized (mRetrieveSync) {
            // Rely on the logic in populateResultSetMemoryBuffer() to clean up all variables
            if (mRetrieveThread != null && mRecipientsIterator != null) {
                mRestartRetrievalAfterAbort = pRestartAfterAbort;
                // The counters are zeroed at once so status readers see an empty result. The
                // populating thread detects the abort after closing the iterator and starts again
                // if the flag was set.
                mRecipientsIterator.abort();
                mFilteredResultRowCount = 0;
                mHasMoreRows = false;
            }
        }
    }

    public boolean isServerSideBufferComplete() {
        synchronized (mRetrieveSync) {
            // True whenever no retrieval thread exists, whether it finished, failed or was never
            // started.
            return mRetrieveThread == null;
        }
    }

    /**
     * Test if the server side has nothing to fetch or has errored out
     * -or-
     * the client side has fetched all rows that the server side wants to let through
     */
    public boolean isClientFetchComplete() {
        synchronized (mRetrieveSync) {
            // Example: with the thread gone, a selected block of 5 rows and 5 rows fetched, this
            // is true; with 3 rows fetched it stays false until getBufferBlock has copied the
            // other 2.
            return (mRetrieveThread == null && mRowsAlreadyFetched >= getNumberOfRowsInSelectedBlock())
                    || mErrorWhileTryingToPopulateMemoryBuffer != null;
        }
    }

    /**
     * Returns the rows buffered since the previous call, acquiring mBufferBlockAccessMutex first.
     */
    public HashMap<String, String>[] getBufferBlock()
            throws LeafThroughList.LeafingException,
            InvalidCyclicSegmentReferenceException {
        try {
            // The flag prevents acquiring the permit twice. Acquiring waits while the populating
            // thread still holds the permit it took before its first row.
            if (!mBlockBufferAccessThreadHasBlockAccessMutex) {
                try {
                    mBufferBlockAccessMutex.acquire();
                    mBlockBufferAccessThreadHasBlockAccessMutex = true;
                } catch (InterruptedException e) {
                    throw new LeafThroughList.LeafingException(new InternalServerException("Interrupted when trying to acquire mutex", e));
                }
            }
            // A stored error is cleared so it is reported only once.
            // InvalidCyclicSegmentReferenceException is rethrown as it is. An error whose cause is
            // a LeafingException rethrows that cause, and anything else is wrapped in a new
            // LeafingException.
            if (mErrorWhileTryingToPopulateMemoryBuffer != null) {
                Throwable e = mErrorWhileTryingToPopulateMemoryBuffer;
                mErrorWhileTryingToPopulateMemoryBuffer = null;
                if (e instanceof InvalidCyclicSegmentReferenceException) {
                    throw (InvalidCyclicSegmentReferenceException) e;
                }
                if ((e.getCause() instanceof LeafThroughList.LeafingException)) {
                    throw (LeafThroughList.LeafingException) e.getCause();
                } else {
                    throw new LeafThroughList.LeafingException(e);
                }
            }
            HashMap<String, String>[] resultRows;
            // Example: a selected block of 8 rows with 5 already fetched gives 3 rows, copied from
            // buffer indexes 5 to 7, after which mRowsAlreadyFetched is 8. A result of 0 or less
            // returns null and does not count a fetch.
            int rowsToGet = getNumberOfRowsInSelectedBlock() - mRowsAlreadyFetched;
            if (rowsToGet <= 0) {
                return null;
            }
            resultRows = new HashMap[rowsToGet];
            for (int i = 0; i < rowsToGet; i++) {
                // Each returned row is a new map filled through getEntry, one value per inherited
                // result value key, so callers do not share maps with the buffer.
                resultRows[i] = new HashMap<>();
                for (ZResultValueKey key : mResultValueKeys) {
                    resultRows[i].put(key.mUniqueKey, getEntry(mRowsAlreadyFetched + i, key));
                }
            }
            mRowsAlreadyFetched += rowsToGet;
            mBufferBlockFetchCount++;
            return resultRows;
        } finally {
            // The permit is returned after every call, including a null return or a thrown error,
            // so later calls and a restarted population can acquire it.
            if (mBlockBufferAccessThreadHasBlockAccessMutex) {
                mBufferBlockAccessMutex.release();
                mBlockBufferAccessThreadHasBlockAccessMutex = false;
            }
        }
    }

    /**
     * Each flag records whether its side holds the single permit right now, so each acquisition is
     * released exactly once.
     */
    private boolean mPopulatingThreadHasBlockAccessMutex;
    private boolean mBlockBufferAccessThreadHasBlockAccessMutex;

    /**
     * Populate the memory buffer using retrieve restrictions.
     * The mutex mBufferBlockAccessMutex is held until the first row has been buffered, so that getBufferBlock()
     * does not read the buffer before then. An aborted attempt is restarted if abortRetrieval() requested it.
     *
     * @throws LeafThroughList.LeafingException
     * @throws InternalServerException
     * @throws InvalidCyclicSegmentReferenceException
     */
    @Override
    public void populateResultSetMemoryBuffer(final User user,
                                              LUIResources labels,
                                              SubscribersFilterCreateType filterCreateType)
            throws LeafThroughList.LeafingException,
            InternalServerException,
            InvalidCyclicSegmentReferenceException {
        // Wait on mutex.
        try {
            // The flag is still set when a restart runs before any row was buffered, and the check
            // lets that recursive call keep the permit it already holds.
            if (!mPopulatingThreadHasBlockAccessMutex) {
                try {
                    mBufferBlockAccessMutex.acquire();
                    mPopulatingThreadHasBlockAccessMutex = true;
                } catch (InterruptedException e) {
                    throw new InternalServerException("Interrupted when trying to acquire mutex", e);
                }
            }

            try (StreamingConnectionWrapper mainStreamingConnection = new StreamingConnectionWrapper()) {
                // The buffer and counters are reset while the permit is held, so a concurrent
                // getBufferBlock waits until the new result has a first row or the population has
                // ended.
                mResultSetMemoryBuffer = new HashMap[1000];
                mRowsAlreadyFetched = 0;
                mBufferBlockFetchCount = 0;
                mFilteredResultRowCount = 0;
                mHasMoreRows = false;
                // The total ignores filtering; the filtered count below counts every row that the
                // iterator returns.
                mTotalResultRowCount = (int) mHostedObject.getConfirmedSubscriberCount();

                try {
                    PreferencesUser userPreferences = PreferencesUser.getPreferences(user);

                    mRecipientsIterator = getRecipientsIterator(user, mainStreamingConnection, filterCreateType);
                    while (mRecipientsIterator.hasNext()) {
                        // next() and the buffer write share mRetrieveSync, so abortRetrieval
                        // cannot reset the count halfway through storing a row.
                        synchronized (mRetrieveSync) {
                            SendableHostedRecipient recip = mRecipientsIterator.next();
                            // Only the first 1000 rows are stored, and later ones just raise the
                            // count. Example: 1500 matches leave 1000 buffered rows,
                            // mFilteredResultRowCount at 1500 and mHasMoreRows true.
                            if (mFilteredResultRowCount < 1000) {
                                mResultSetMemoryBuffer[mFilteredResultRowCount] = getRowFromSendableRecipient(recip, false, user, mainStreamingConnection.asNonStreaming(), userPreferences, labels);
                            } else {
                                mHasMoreRows = true;
                            }
                            mFilteredResultRowCount++;
                        }
                        // After the first row the permit is given up so a waiting getBufferBlock
                        // can read; later iterations find the flag cleared and skip this step.
                        if (mPopulatingThreadHasBlockAccessMutex) {
                            mBufferBlockAccessMutex.release();
                            mPopulatingThreadHasBlockAccessMutex = false;
                        }
                    }
                } catch (ProfileStructureChangedByOtherUserException
                        | SubscriberListSegment.SegmentNoLongerAvailableException e) {
                    throw new LeafThroughList.LeafingException(e);
                } catch (IncompatibleOrMissingSourceJobException e) {
                    // Only a new ZIncompatibleSourceJobException travels on as the cause, not the
                    // exception caught here.
                    throw new LeafThroughList.LeafingException(new ZIncompatibleSourceJobException());
                } catch (ZHostedObjectClosedBecauseOfConversionException e) {
                    throw new LeafThroughList.LeafingException(e);
                } finally {
                    // The iterator is closed before the abort flag is checked. A requested restart
                    // runs recursively in this same thread, so mRetrieveThread stays set. The
                    // restart flag is cleared first so that one abortRetrieval call causes at most
                    // one restart.
                    if (mRecipientsIterator != null) {
                        mRecipientsIterator.close();
                        if (mRecipientsIterator.checkIfAbortedAndResetAbortFlag()) {
                            if (mRestartRetrievalAfterAbort) {
                                mRestartRetrievalAfterAbort = false;
                                populateResultSetMemoryBuffer(user, labels, filterCreateType);
                            }
                        }
                    }
                }
                // Check, before committing, if stored user columns haven't changed with respect to the selected recipient list.
                try (Sync.Lock myListContainerLock = Sync.getReadLock(getmMyListContainer());
                     Sync.Lock myBodyLock = Sync.getReadLock(mHostedObject)) {
                    // Also runs after a restart has returned, with read locks on the container and
                    // on the hosted object, so the comparison is not made while either is being
                    // changed under a write lock.
                    if (!isProfileStructureUnchanged()) {
                        //Don't bother aborting... just register that the profile fields have changed.
                        throw new LeafThroughList.LeafingException(new ProfileStructureChangedByOtherUserException());
                    }
                }
            } catch (SQLException e) {
                // Something happened that broke the SQL connection? Check if this hosted object was not deleted.
                try (Sync.Lock myListContainerLock = Sync.getReadLock(getmMyListContainer());
                     Sync.Lock myBodyLock = Sync.getReadLock(mHostedObject)) {
                    // The table no longer existing means either deletion, reported as
                    // ZHostedObjectWasDeletedException, or an empty result. If the table exists, a
                    // user-column change is reported before the SQLException itself.
                    if (!mHostedObject.ismTableCreated()) {
                        //Check if the hosted object was deleted.
                        if (mHostedObject instanceof ListContainer) {
                            // A container is checked against the container cache; any other hosted
                            // object is checked by looking up its sequence number in its
                            // container.
                            if (LUIMain.getListContainerCache().isEntryDeleted(mHostedObject.getmOwner(), (ListContainer) mHostedObject)) {
                                //Yes it was... Embed this exception for further inspection.
                                throw new LeafThroughList.LeafingException(new ZHostedObjectWasDeletedException());
                            }
                        } else {
                            try {
                                if (getmMyListContainer().getHostedList(mHostedObject.getmSeqNo()) == null) {
                                    throw new LeafThroughList.LeafingException(new ZHostedObjectWasDeletedException());
                                }
                            } catch (InternalServerException e1) {
                                throw new LeafThroughList.LeafingException(e1);
                            }
                        }
                        // Otherwise, set the result row count to zero.
                        mFilteredResultRowCount = 0;
                        mTotalResultRowCount = 0;
                    } else if (!isProfileStructureUnchanged()) {
                        //Not deleted... check if user columns have changes.
                        throw new LeafThroughList.LeafingException(new ProfileStructureChangedByOtherUserException());
                    } else {
                        //Not deleted and no changed user columns, so legitimate SQlException.
                        throw new LeafThroughList.LeafingException(e);
                    }
                }
            } catch (InternalServerException
                    | ZXObjectStoreException
                    | ExceptionAwareIterator.IteratorException e) {
                // An interrupted acquire happens before this try-with-resources, so its
                // InternalServerException escapes unwrapped rather than through this handler.
                throw new LeafThroughList.LeafingException(e);
            } catch (HostedListBase.ListNotFoundException
                    | HostedRecipientListSource.SelectedHostedListIncompleteException
                    | ListContainer.DatasetNotFoundException
                    | DatasetMembersSource.SelectedDatasetIncompleteException
                    | HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException e) {
                // Missing dataset/list: count = 0
                mFilteredResultRowCount = 0;
                // A missing list, dataset or source table is not treated as an error: both counts
                // become 0 and no exception is thrown.
                mTotalResultRowCount = 0;
            } catch (JobResponseRecipients.OriginalJobDeletedException e) {
                // An Error bypasses the LeafingException handling of callers; the asynchronous
                // thread still stores it as a Throwable.
                throw new Error("Not supposed to happen");
            }
        } finally {
            // Releases the permit when no row was ever buffered, e.g. an empty result or a failure
            // before the first row, so getBufferBlock stops waiting.
            if (mPopulatingThreadHasBlockAccessMutex) {
                mBufferBlockAccessMutex.release();
                mPopulatingThreadHasBlockAccessMutex = false;
            }
        }
    }

    /**
     * Subclasses produce the recipients to list. The caller closes the returned iterator, and
     * per-row lookups use the non-streaming view of the same connection wrapper.
     */
    public abstract HostedRecipientsIterator getRecipientsIterator(final User pCurrentUser,
                                                                   final StreamingConnectionWrapper pMainStreamingConnection,
                                                                   final SubscribersFilterCreateType filterCreateType)
            throws InternalServerException,
            ZXObjectStoreException,
            HostedListBase.ListNotFoundException,
            ListContainer.DatasetNotFoundException,
            DatasetMembersSource.SelectedDatasetIncompleteException,
            JobResponseRecipients.OriginalJobDeletedException,
            SQLException,
            HostedRecipientListSource.SelectedHostedListIncompleteException,
            HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException,
            ProfileStructureChangedByOtherUserException,
            ZHostedObjectClosedBecauseOfConversionException,
            InvalidCyclicSegmentReferenceException,
            SourceOfFollowUpJobWasDeletedException,
            SourceOfFollowUpJobYetUndeliveredException,
            TrackedLinkNotFoundInSourceOfFollowUpJobException,
            UrlRefNotFoundInSourceOfFollowUpJobException,
            SourceOfFollowUpJobNotPersonallyTrackedException,
            SourceOfFollowUpJobNotSentToSameDatasetException,
            SubscriberListSegment.SegmentNoLongerAvailableException;

    /**
     * Builds one display row keyed by each result value key's unique key, rendering user columns
     * by type and system columns from the recipient's system merge values; both calls in this
     * class pass the user as pCacheScope. When the quoting flag is true, multi-value items
     * containing a comma or an apostrophe are escaped with escapeCSVQuote and wrapped in
     * apostrophes; both calls in this class pass false.
     */
    protected synchronized HashMap<String, String> getRowFromSendableRecipient(SendableHostedRecipient recip,
                                                                               boolean pEncloseStringsInQuotesAndDoubleQuotesDoubleQuotes,
                                                                               final CacheScope pCacheScope,
                                                                               final Connection pConnection,
                                                                               final PreferencesUser pUserPreferences,
                                                                               final LUIResources pLabels)
            throws SQLException,
            ZXObjectStoreException,
            InternalServerException {
        HashMap<String, String> result = new HashMap<>();
        for (ZResultValueKey key : getResultValueKeys(pLabels)) {
            UserColumnDefinition userCol = key.mUserColumn;
            UserColumnDataType userColType;
            if (userCol != null) {
                userColType = userCol.getmType();
                if (userColType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                    MultiValueSelectionListSource.ZSelectedValuesInfo selectedValuesInfo = recip.getSelectedMultiValues(mUserColumnsInfo.mUserColumns, userCol, pCacheScope, pConnection);
                    // When the default is marked selected and only one sequence number is
                    // selected, the cell is empty; otherwise the selected values are joined with
                    // commas, e.g. two values a and b give a,b.
                    if (selectedValuesInfo.mDefaultSelected &&
                            selectedValuesInfo.mSelectedSeqNos.size() == 1) {
//Only the default value is selected: display no value
                        result.put(key.mUniqueKey, "");
                    } else {
                        StringBuilder resultStr = new StringBuilder();
//Display current selection, actual selection, no language key needed.
                        for (int i = 0; i < selectedValuesInfo.mSelectedValues.size(); i++) {
                            if (i > 0) {
                                resultStr.append(',');
                            }
                            String v = selectedValuesInfo.mSelectedValues.elementAt(i);
                            if (pEncloseStringsInQuotesAndDoubleQuotesDoubleQuotes && (v.indexOf(',') > -1 || v.indexOf('\'') > -1)) {
                                v = "'" + Util.escapeCSVQuote(v, '\'') + "'";
                            }
                            resultStr.append(v);
                        }
                        result.put(key.mUniqueKey, resultStr.toString());
                    }
                } else if (userColType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                    SingleValueSelectionListSource selectionListSource = (SingleValueSelectionListSource) userCol.getmSelectionListSource();
                    // Get selection list (if any) from the cache.
                    DBSelectionList selectionList = LUIMain.getSelectionListCache().getEntry(pCacheScope, selectionListSource.getmSelectionListSeqNo());
                    // The display text comes from the entry fetched with key -1L from the cached
                    // selection list; it is null when no list is cached or no entry comes back.
                    DBSelectionList.SelectionListEntryForUpdate entry = selectionList == null ? null : selectionList.getListEntry(-1L, pConnection);
                    String listEntryDisplayText = entry == null ? null : entry.getDisplayText();
                    Object listEntryValue = recip.getMergeValue(mUserColumnsInfo.mUserColumns.indexOfSingle(userCol));
                    // A merge value equal to that display text gives an empty cell; any other
                    // value is shown as text, and null is shown as empty.
                    if (Util.areObjectsEqual(listEntryDisplayText, listEntryValue)) {
//Display selection lists using current language UNLESS a discrete value has been set.
                        result.put(key.mUniqueKey, "");
                    } else {
                        result.put(key.mUniqueKey, listEntryValue == null ? "" : String.valueOf(listEntryValue));
                    }
                } else {
                    Object mergeValue = recip.getMergeValue(mUserColumnsInfo.mUserColumns.indexOfSingle(userCol));
                    if (mergeValue == null) {
                        result.put(key.mUniqueKey, "");
                    } else {
                        result.put(key.mUniqueKey, String.valueOf(mergeValue));
                    }
                }
            } else {
                // System values are looked up by the ordinal of the key's system merge field. A
                // null value adds no entry at all, so the row map lacks that key.
                Object systemMergeValue = recip.getSystemMergeValue(key.mSystemMergeField.ordinal());
                if (systemMergeValue != null) {
                    // Subscribe times are numeric values formatted as date-time text; every other
                    // system value goes through String.valueOf.
                    if (key.mLeafThroughListSystemColumn == LeafThroughListSystemColumn.SUBSCRIBE_TIME) {
// Display the full date in an appropriate date/time format.
                        if (pUserPreferences != null) {
//If a user object was passed in, format the date according to its preferences
                            result.put(key.mUniqueKey, DateUtil.getDateTimeString(((Number) systemMergeValue).longValue(), pUserPreferences, pLabels));
                        } else {
//Otherwise expect DB representation in GMT
                            result.put(key.mUniqueKey, DateUtil.getDateTimeString(CalendarUtil.createZonedDateTime(((Number) systemMergeValue).longValue(), TimeZone.getTimeZone("GMT")), false, false, ":", pLabels));
                        }
                    } else {
                        result.put(key.mUniqueKey, String.valueOf(systemMergeValue));
                    }
                }
            }
        }
        return result;
    }

    public synchronized ListContainer getmMyListContainer() {
        return mHostedObject.getListContainer();
    }

    public ZUserColumnsInfo getUserColumnsInfo() {
        return mUserColumnsInfo;
    }

    public synchronized void writeDownloadableResult(ZipOutputStream pOutputStream,
                                                     HttpServletRequest pRequest,
                                                     String pEncoding,
                                                     SubscribersOrMembersListSelectionState pSubscriberStates)
            throws IOException,
            ZXObjectStoreException {
        // The locale and the user come from the session, the inner file name from the resource
        // bundle and the line break from the request; the work is then delegated.
        HttpSession pSession = pRequest.getSession();
        LUIResources labels = LUIMain.getBundle(LoginAction.getLocale(pSession));
        User currentUser = (User) pSession.getAttribute(User.SESSION_KEY);
        writeDownloadableResult(pOutputStream, labels.getString("hosted.msg.downloadInnerFilename"), pEncoding, ServletUtil.determineClientLinebreak(pRequest), labels, pSession, currentUser, pSubscriberStates);
    }

    public synchronized void writeDownloadableResult(ZipOutputStream pOutputStream,
                                                     String pFileName,
                                                     String pEncoding,
                                                     String pLineBreak,
                                                     LUIResources labels,
                                                     HttpSession pSession,
                                                     User pCurrentUser,
                                                     SubscribersOrMembersListSelectionState pSubscriberStates)
            throws IOException,
            ZXObjectStoreException {
        // The CSV becomes the zip's only entry. finish writes the remaining zip data without
        // closing pOutputStream.
        pOutputStream.putNextEntry(new ZipEntry(pFileName));
        writeDownloadableResult(pOutputStream, pEncoding, pLineBreak, labels, pSession, pCurrentUser, pSubscriberStates);
        pOutputStream.closeEntry();
        pOutputStream.finish();
    }

    /**
     * These exceptions carry no message. ZIncompatibleSourceJobException and
     * ZHostedObjectWasDeletedException reach callers as causes of the LeafingException that
     * populateResultSetMemoryBuffer throws.
     */
    public static class ZIncompatibleSourceJobException extends Exception {
    }

    public static class ZContainerWasDeletedException extends Exception {
    }

    public static class ZListWasDeletedException extends Exception {
    }

    public static class ZHostedObjectWasDeletedException extends Exception {
    }

    public static class ZHostedObjectClosedBecauseOfConversionException extends Exception {
    }

    /**
     * Thrown by getRecipientsIterator and passed on without wrapping by
     * populateResultSetMemoryBuffer and getBufferBlock; the download maps it to its own message
     * key.
     */
    public static class InvalidCyclicSegmentReferenceException extends Exception {
        public InvalidCyclicSegmentReferenceException(String pMessage) {
            super(pMessage);
        }
    }

    public synchronized void writeDownloadableResult(OutputStream pOutputStream,
                                                     String pEncoding,
                                                     String pLineBreak,
                                                     LUIResources labels,
                                                     HttpSession pSession,
                                                     User pCurrentUser,
                                                     SubscribersOrMembersListSelectionState pSubscriberStates)
            throws UnsupportedEncodingException,
            ZXObjectStoreException {
        // The writer chain encodes text in pEncoding and sends it through
        // LinebreakFilterOutputStream with the client's line break; an unknown encoding throws
        // UnsupportedEncodingException before anything is written.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new LinebreakFilterOutputStream(pOutputStream, pLineBreak), pEncoding));
        boolean prependComma = false;
        Vector<ZResultValueKey> allColumns = getResultValueKeys(labels);

        // The header lists every visible column name in double quotes, separated by commas, e.g.
        // "A","B".
        for (ZResultValueKey key : allColumns) {
            if (key.mValueHidden) {
                continue;
            }
            if (prependComma) {
                out.print(",\"");
            } else {
                out.print("\"");
            }
            prependComma = true;
            out.print(key.mName);
            out.print("\"");
        }
        out.println();

        try (StreamingConnectionWrapper mainStreamingConnection = new StreamingConnectionWrapper()) {
            HostedRecipientsIterator recipientsIterator;
            try {
                // Failures the user should see as a message become AbortDownloadException carrying
                // a resource key. The header has already been written, so that message is appended
                // below it.
                recipientsIterator = getRecipientsIterator(pCurrentUser, mainStreamingConnection, SubscribersFilterCreateType.NONE);
            } catch (IncompatibleOrMissingSourceJobException e) {
                throw new AbortDownloadException("hosted.err.invalidSourceJobReferenceEncounteredWhileDownloading");
            } catch (ProfileStructureChangedByOtherUserException e) {
                throw new AbortDownloadException("hosted.err.profileFieldsChangedWhileDownloading");
            } catch (ZHostedObjectClosedBecauseOfConversionException e) {
                throw new AbortDownloadException("hosted.err.conversionInProgress");
            } catch (InvalidCyclicSegmentReferenceException e) {
                throw new AbortDownloadException("hosted.err.cyclicReferenceEncounteredWhileDownloading");
            } catch (SubscriberListSegment.SegmentNoLongerAvailableException e) {
                throw new AbortDownloadException("hosted.err.deletedSegmentEncounteredWhileDownloading");
            }
            PreferencesUser userPreferences = PreferencesUser.getPreferences(pCurrentUser);
            try {
                while (recipientsIterator.hasNext()) {
                    SendableHostedRecipient recip = recipientsIterator.next();
                    // A null selection state downloads every recipient; otherwise only recipients
                    // whose subscriber sequence number is selected are written.
                    if (pSubscriberStates == null ||
                            pSubscriberStates.isSubscriberSelected(recip.getSubscriberSeqNo())) {
                        HashMap<String, String> nextRow = getRowFromSendableRecipient(recip, false, pCurrentUser, mainStreamingConnection.asNonStreaming(), userPreferences, labels);
                        // Here prependComma means the opposite of its use in the header loop: true
                        // marks the first visible cell, which gets no leading comma.
                        prependComma = true;
                        for (ZResultValueKey key : allColumns) {
                            if (key.mValueHidden) {
                                continue;
                            }
                            if (prependComma) {
                                prependComma = false;
                            } else {
                                out.print(",");
                            }
                            out.print("\"");
                            // Every cell is escaped with escapeCSVQuote for the double quote and
                            // then enclosed in double quotes.
                            out.print(Util.escapeCSVQuote(nextRow.get(key.mUniqueKey), '"'));
                            out.print("\"");
                        }
                        out.println();
                    }
                }
            } finally {
                recipientsIterator.close();
            }
        } catch (ExceptionAwareIterator.IteratorException | SQLException e) {
            // SQL and iterator failures are logged with the hosted object and the user, plus the
            // session's activity backlog when a session exists. An error line is then appended,
            // because part of the file has already been written.
            ActivityBacklog activityBacklog = null;
            if (pSession != null) {
                activityBacklog = (ActivityBacklog) pSession.getAttribute(SessionActivityBacklog.SESSION_KEY);
            }
            LUIMain.sLogger.logAndNotify(mHostedObject, pCurrentUser, "Error creating downloaded file: " + Util.getStackTrace(e), activityBacklog);
            out.println();
            // Without a resource bundle, the error line is TriggeredActionResult.FAILED printed as
            // text.
            if (labels != null) {
                out.println(labels.getString("hosted.err.errorCreatingDownload"));
            } else {
                out.println(TriggeredActionResult.FAILED);
            }
        } catch (InternalServerException e) {
            ActivityBacklog activityBacklog = null;
            if (pSession != null) {
                activityBacklog = (ActivityBacklog) pSession.getAttribute(SessionActivityBacklog.SESSION_KEY);
            }
            // InternalServerException writes its own log entry through logException instead of
            // logAndNotify.
            e.logException(
                    LUIMain.sLogger,
                    activityBacklog,
                    LUILogger.getMessage(mHostedObject, pCurrentUser, "Error creating downloaded file"));
            out.println();
            if (labels != null) {
                out.println(labels.getString("hosted.err.errorCreatingDownload"));
            } else {
                out.println(TriggeredActionResult.FAILED);
            }
        } catch (HostedListBase.ListNotFoundException | HostedRecipientListSource.SelectedHostedListIncompleteException | ListContainer.DatasetNotFoundException | DatasetMembersSource.SelectedDatasetIncompleteException | HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException e) {
        } catch (JobResponseRecipients.OriginalJobDeletedException e) {
            throw new Error("Not supposed to happen");
        } catch (AbortDownloadException e) {
            out.println();
            if (labels != null) {
                out.println(labels.getString(e.mMessageKey));
            } else {
                out.println(TriggeredActionResult.FAILED);
            }
        }
        // This point is also reached after a missing list, dataset or source table was caught with
        // no output, leaving only what was written so far. The writer is flushed, not closed.
        out.flush();
    }

    /**
     * Carries a resource key for the message written into the download; it is thrown and caught
     * only inside writeDownloadableResult.
     */
    private static class AbortDownloadException extends Exception {
        private final String mMessageKey;

        private AbortDownloadException(String pMessageKey) {
            super(pMessageKey);
            mMessageKey = pMessageKey;
        }
    }

    /**
     * @return true if the container's user columns haven't changed since they were read (constructor).
     */
    protected boolean isProfileStructureUnchanged(ListContainer pContainer) {
        // The check is exact equality between the container's current user-column timestamp and
        // the one recorded in the constructor.
        return mOriginalContainerColumnsTimeStamp == pContainer.getmUserColumnsTimeStamp();
    }

    public boolean isAdditionalUserConditionEmpty() {
        // A null condition, or one that is empty with respect to the user columns, counts as
        // empty.
        return mCustomSearchCondition == null || mCustomSearchCondition.isEmpty(mUserColumnsInfo);
    }
}
