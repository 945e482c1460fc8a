package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it019.HostedObjectTableConversion;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Special thread type to handle re-calculation of subscriber values (derived fields)
 * on a list container or a list.
 *
 * Started or run after "bean to model" to perform the re-calculation.
 *
 * Only one re-calculation per thread ID is registered at any point in time. Registering
 * a new thread for an ID that already has a registered thread cancels the earlier one.
 *
 * A re-calculation aborts when its source is deleted, closed for conversion or changed
 * by another user. If a table conversion is active, it will be restarted when the
 * conversion is done; if another re-calculation is active, it may be resumed when
 * that one is done.
 *
 * The thread ID is split in: registry key of the list container and the list entry.
 * For a container thread, the ID is just the container entry name.
 */
public class SubscriberValuesRecalculationThread extends Thread {

	/**
	 * Synchronisation object for registration's.
	 */
	private static final Object REGISTER_SYNC = new Object();

	/**
	 * Map of all currently active re-calculation threads. Key is the thread ID,
	 * see {@link #mID}.
	 */
	private static final Hashtable<String, SubscriberValuesRecalculationThread> REGISTERED_THREADS
	 = new Hashtable<String, SubscriberValuesRecalculationThread>();


	/**
	 * List container or list to recalculate values for.
	 */
	private final HostedObjectBase mSubscriberSource;

	/**
	 * Persistent registry key. Will be LUIReg.Key.SUBSCRIBER_VALUES_RECALC for list containers,
	 * and LUIReg.Key.SUBSCRIBER_VALUES_RECALC + [list container seq no] for lists.
	 */
	private final LUIReg.Key mRegKey;

	/**
	 * Persistent registry entry. Entry will be list container or list seq no.
	 */
	private final LUIReg.Entry mRegEntry;

	/**
	 * Full ID of thread. For list container thread, this is just the registry entry name
	 * of the container. For list thread, it is the full registry key, followed by the
	 * \u0006 separator character and then the registry entry of the list.
	 */
	private final String mID;


	/**
	 * Cancelled flag. This is set in situations where the thread is in conflict with
	 * another thread. In those cases, the actual work will be handled by another thread,
	 * and the current thread will abort quietly.
	 */
	private volatile boolean mCancelled;


	/**
	 * Modification timestamp of the subscriber source, as given when the thread
	 * is started. Processing aborts if the source has been modified since.
	 */
	private long mModelModificationTimestamp;

	/**
	 * Mapping of list seq no to model modification
	 * time of that list container's lists. This
	 * allowes us to detect when another user changes
	 * info while we work.
	 */
	private final TreeMap<String, Long> mListModificationTimestamps
	 = new TreeMap<String, Long>();

	/**
	 * Modification timestamp for list container, captured when this thread is started.
	 * Used when processing a list; processing aborts if the list container has been
	 * modified since.
	 */
	private long mListContainerModificationTimestamp;

	/**
	 * Thread to resume after self is done. Only used if
	 * another thread aborted because of our work.
	 */
	private SubscriberValuesRecalculationThread mThreadToResumeAfterRun;


	/**
	 * Number of processed rows. Will be left at 0 until actual
	 * processing starts.
	 */
	private int mProcessedCount;


	/**
	 * Create a new list container or list re-calculation thread. The thread
	 * will not start.
	 */
	public SubscriberValuesRecalculationThread(HostedObjectBase hostedObject) {
		super(SubscriberValuesRecalculationThread.class.getSimpleName()  + ":" + hostedObject.getmName()
		 + " (" + hostedObject.getmSeqNo() + ")");

		mSubscriberSource
		 = hostedObject;

		mRegEntry
		 = LUIReg.Entry.make(hostedObject.getmSeqNo());

		if (hostedObject instanceof HostedListBase) {
			mRegKey
			 = LUIReg.Key.SUBSCRIBER_VALUES_RECALC.subkey(hostedObject.getListContainerSeqNo());

			mID
			 = mRegKey.mFullKey + "\u0006" + mRegEntry;

		} else {
			mRegKey
			 = LUIReg.Key.SUBSCRIBER_VALUES_RECALC;

			mID
			 = mRegEntry.mName;
		}
	}


	/**
	 * See {@link #runAfterBeanToModel(long)}.
	 */
	public void startAfterBeanToModel(long modelModificationTimestamp)
	 throws InternalServerException {

		mModelModificationTimestamp
		 = modelModificationTimestamp;

		captureDependentModificationTimestamps();

		if (!mCancelled) {
			// start async
			super.start();
		}
	}

	/**
	 * Method meant to be called after "bean to model". The method will
	 * synchronously perform the re-calculation of the subscriber values.
	 *
	 * Value re-calculation will not be performed if the thread has been
	 * cancelled.
	 */
	public void runAfterBeanToModel(long modelModificationTimestamp)
	 throws InternalServerException {

		mModelModificationTimestamp
		 = modelModificationTimestamp;

		captureDependentModificationTimestamps();

		if (!mCancelled) {
			// run synchronously
			run();
		}
	}

	/**
	 * Capture dependent record timestamps.
	 */
	private void captureDependentModificationTimestamps()
	 throws InternalServerException {

		if (mSubscriberSource instanceof ListContainer) {
			Iterator it
			 = ((ListContainer) mSubscriberSource).getHostedLists();

			while (it.hasNext()) {
				HostedListBase list
				 = (HostedListBase) it.next();

				if (list != null) {
					mListModificationTimestamps.put(list.getmSeqNo(),
					 list.getmModificationTimestamp());
				}
			}

		} else {
			mListContainerModificationTimestamp
			 = mSubscriberSource.getListContainer().getmModificationTimestamp();
		}
	}


	public void run() {

		LUIMain.sLogger.log(mSubscriberSource,
		 "Subscriber value recalculation: Derived fields changed, must recalculate values for all subscribers"
		);

		Throwable th
		 = null;

		long now
		 = System.currentTimeMillis();

		mProcessedCount
		 = 0;

		ListContainer container
		 = mSubscriberSource.getListContainer();


		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()){
			/*
			 * Get local copy of all subscribers we should re-calculate values for, so
			 * the number of rows is known /before/ we start processing.
			 */
			SubscriberModifyDetails details;

			try (Connection c = LUIMain.getMainDBConnection()) {

				LUIMain.sLogger.log(mSubscriberSource,
				 "Subscriber value recalculation: Buffering subscriber information for subsequent updates." +
				 " Please be patient..."
				);

				if (mSubscriberSource instanceof HostedListBase) {
					HostedListBase list
					 = (HostedListBase) mSubscriberSource;

					details = list.determineModifyDetails(
					 list.getTotalSubscribersWhereSQL(),
					 c,
					 container.getUEMailColumnName(),
					 container.getmCharset()
					);

				} else {
					details = container.determineModifyDetails(
					 container.getTotalSubscribersWhereSQL(),
					 c
					);
				}
			}

			try (Connection u = LUIMain.getMainDBConnection()) {
				if (details != null && details.getmTotalRows() > 1) {
					LUIMain.sLogger.log(mSubscriberSource,
					 "Subscriber value recalculation: Buffer ready, start processing " +
					 details.getmTotalRows() + " total current records. Please be patient..."
					);
				}

				SubscriberModifyDetails.RowsToModifyIterator rows = details == null
				 ? null
				 : details.iterator();

				try {
					// batch after batch until there are no more data
					while (rows != null) {
						// batch handles commit internally
						performBatch(
						 rows,
						 now,
						 u
						);
						if (mProcessedCount % 10000 == 0) {
							LUIMain.sLogger.log(mSubscriberSource,
							 "Subscriber value recalculation: Processed " + mProcessedCount +
							 " records, more to process. Please be patient..."
							);
						}
					}
				} catch (NoMoreSubscriberDataException ex) {
					// stop processing when done
				}

				LUIMain.sLogger.log(mSubscriberSource,
				 "Subscriber value recalculation: Done, derived fields are now up-to-date." +
				 " " + mProcessedCount + " records processed."
				);

				if (mThreadToResumeAfterRun != null) {
					// this will resume-execute the thread (synced, not async)
					mThreadToResumeAfterRun.run();
				}
			}
		}

		catch (SourceClosedForConversionException | SourceDeletedException ex) {
			HostedObjectTableConversion conv
			 = TableConverterV2.Converter.getActiveConversion(mSubscriberSource);

			handleAbortByActiveConversion(conv);
		}

		catch (ModelHasBeenChangedException ex) {
			HostedObjectTableConversion conv
			 = TableConverterV2.Converter.getActiveConversion(ex.mChangedModel);

			if (conv != null) {
				handleAbortByActiveConversion(conv);

			} else {
				handleAbortByActiveOtherRecalculation(ex.mChangedModel);
			}
		}

		catch (SQLException ex) {
			// only a failure if the source still exists and is not being converted
			if(mSubscriberSource.ismTableCreated() && !mSubscriberSource.ismClosedForConversion()) {
				th = ex;
			}
		}

		catch (ZXObjectStoreException | InternalServerException | Error |
		 RuntimeException | ExceptionAwareIterator.IteratorException ex) {

			th
			 = ex;
		}

		finally {
			unregister(th);
		}
	}

	/**
	 * Abort because the model has been changed while this thread was
	 * working. If another registered thread works on the changed model,
	 * it will resume us when done.
	 *
	 * If no such thread is found, we log an "aborted and NOT resumed"
	 * message, since there is no-one /to/ resume for us.
	 */
	protected void handleAbortByActiveOtherRecalculation(HostedObjectBase anotherModel) {
		boolean recalcWillBePostponed
		 = false;

		synchronized (REGISTERED_THREADS) {
			for (SubscriberValuesRecalculationThread another : REGISTERED_THREADS.values()) {
				if (another == this || another.mSubscriberSource != anotherModel &&
				 another.mSubscriberSource != mSubscriberSource) {
					continue;
				}

				if (another.mSubscriberSource != mSubscriberSource) {
					// other thread works on the changed model, make sure we get continued
					another.mThreadToResumeAfterRun = this;

					LUIMain.sLogger.log(mSubscriberSource,
					 "Derived field re-calculation aborted. Will be restarted when done with value recalculation for '" +
					 another.mSubscriberSource.getmName() + "' (" + another.mSubscriberSource.getmSeqNo() + ")"
					);
				}
				else {
					// we had two or more threads on the same model
					// the newest will continue, only need an abort message here

					LUIMain.sLogger.log(mSubscriberSource,
					 "Derived field re-calculation aborted. Replaced by another recalculation thread started later."
					);
				}

				recalcWillBePostponed
				 = true;

				// done analyzing, cannot be another willing to resume for us
				break;
			}

			if (!recalcWillBePostponed) {
				LUIMain.sLogger.log(mSubscriberSource,
				 "Derived field re-calculation aborted after " + mProcessedCount +
				 " processed records. Will NOT be resumed, some records may be unprocessed!"
				);
			}
		}
	}

	/**
	 * Table conversion active, hook us up so we're re-triggered
	 * after the conversion is done.
	 */
	protected void handleAbortByActiveConversion(HostedObjectTableConversion activeConversion) {
		if (activeConversion != null) {

			try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
				activeConversion.resumeSubscriberValueRecalculationWhenDone(
				 mSubscriberSource
				);

				LUIMain.sLogger.log(mSubscriberSource,
				 "Derived field re-calculation aborted. Will be restarted when done with table conversion."
				);

			} catch (InternalServerException ex) {
				LUIMain.sLogger.logAndNotify(mSubscriberSource,
				 "Unable to trigger postponed derived field recalculation: " +
				 Util.getStackTrace(ex));
			}

		} else {
			// no active conversion: the list/group has been changed or
			// deleted by another user

			LUIMain.sLogger.log(mSubscriberSource,
			 "(Safely) aborted re-calculation of subscriber values because " +
			 "list/group has been changed or deleted by another user"
			);
		}
	}


	/**
	 * Local exception type, used when end of data set is met.
	 */
	private static class NoMoreSubscriberDataException
	 extends Exception {
	}


	private static class ModelHasBeenChangedException
	 extends Exception {

		private final HostedObjectBase mChangedModel;

		private ModelHasBeenChangedException(HostedObjectBase changedModel) {
			mChangedModel
			 = changedModel;
		}
	}


	/**
	 * Single batch of subscribers to re-calculate values for.
	 */
	private void performBatch(
	 SubscriberModifyDetails <?> .RowsToModifyIterator rows, long now, Connection conn)
	 throws SQLException, SourceDeletedException, SourceClosedForConversionException,
	 InternalServerException, ZXObjectStoreException, NoMoreSubscriberDataException,
	 ModelHasBeenChangedException, ExceptionAwareIterator.IteratorException {

		ListContainer container
		 = mSubscriberSource.getListContainer();

		int batchCount
		 = 0;

		try (Sync.Lock mr = Sync.getReadLock(container);
		 Sync.Lock r = container == mSubscriberSource ? null : Sync.getReadLock(mSubscriberSource)
		) {
			verifyModelStillAvailableForRecalculation();

			try (Sync.Lock lw = container.getDatabaseWriteLock()) {
				while (batchCount < 1000) {
					long nextSubscriber
					 = getNextSeqNoAbortIfNecessary(rows);

					if (mSubscriberSource instanceof HostedListBase) {
						updateListValuesForDerivedFields(
						 now, conn, (HostedListBase) mSubscriberSource, nextSubscriber
						);

					} else {
						updateContainerValuesForDerivedFields(
						 now, conn, container, nextSubscriber
						);
					}
					batchCount
					 ++;
				}
			}

			finally {
				// commit also when the batch ends by exception
				conn.commit();
				// increase processed count even if batch failed midway, none
				// of these will be seen by us again (unless we crash and
				// crash-restart, which retries all of them)
				mProcessedCount
				 += batchCount;
			}
		}
	}

	/**
	 * Handle updating container values with change of derived fields.
	 */
	public static void updateContainerValuesForDerivedFields(
	 long now,
	 Connection conn,
	 ListContainer container,
	 long subscriber)
	 throws SQLException, InternalServerException, ZXObjectStoreException {

		assert (ListContainer.checkIfDatabaseWriteAllowed(container));

		UserColumns uc
		 = container.getmUserColumns();

		int n = uc.sizeOfAll();

		Object values[]
		 = container.getSubscriberValues(subscriber, SubscriberValuesType.USER_ALL, conn);

		if (values != null) {
			SubscriberValues sv
			 = new SubscriberValues(uc, n);

			sv.setmSubscriberSeqNo(
			 subscriber
			);

			for (int f = 0; f < values.length; f ++) {
				sv.setValue(f, values[f]);
			}

			try {
				container.updateMember(
				 subscriber,
				 sv.getCalculatedValues(
				  SubscriberValues.CalculationType.CONTAINER_ALL,
				  now,
				  conn),
				 ZProfileChangeSourceDetails.PROFILE_NEUTRAL_CHANGE,
				 false,
				 conn);
			}

			catch (HostedUtil.ZXSeqNoNotInContainer |
			 HostedUtil.ZXAddressAlreadyInContainer |
			 HostedUtil.ZXAddressOnSuppressionListException ex2) {
				// we allow these to be ignored
			}
		}
	}


	/**
	 * Handle updating list values with change of derived fields.
	 */
	public static void updateListValuesForDerivedFields(
	 long now,
	 Connection conn,
	 HostedListBase model,
	 long subscriber)
	 throws SQLException, InternalServerException, ZXObjectStoreException {

		ListContainer container
		 = model.getListContainer();

		UserColumns uc
		 = container.getmUserColumns();

		int n = uc.sizeOfAll();

		Object values[]
		 = container.getSubscriberValues(subscriber, SubscriberValuesType.USER_SINGLE,
		  DummyConnection.GET_INTERNAL_CONNECTION);

		if (values != null) {
			String address
			 = (String) values[0];

			values
			 = model.getSubscriberValues
			 (
			  subscriber,
			  SubscriberValuesType.USER_ALL,
			  uc,
			  container.getmCharset(),
			  container.getmOwner(),
			  conn);

			if (values != null) {
				SubscriberValues sv
				 = new SubscriberValues(HostedUtil.joinUserColumns(model), n);

				sv.setValue(0, address);
				for (int f = 0; f < values.length; f ++) {
					sv.setValue(n + f, values[f]);
				}

				try {
					container.updateSubscriber(
					 model,
					 subscriber,
					 sv.getCalculatedValues(
					  SubscriberValues.CalculationType.LIST_ALL,
					  now,
					  conn),
					 null,
					 ZProfileChangeSourceDetails.PROFILE_NEUTRAL_CHANGE,
					 conn,
					 null);
				}

				catch (HostedUtil.ZXNotSubscribedToList |
				 HostedUtil.ZXSubscriberSeqNoChanged |
				 HostedUtil.ZXSeqNoNotInContainer ex) {
					// we allow these to be ignored
				}
			}
		}
	}


	/**
	 * Get next subscriber to re-calculate. Aborts us if due to.
	 */
	private long getNextSeqNoAbortIfNecessary(SubscriberModifyDetails <?> .RowsToModifyIterator rows)
	 throws NoMoreSubscriberDataException, SourceDeletedException, SourceClosedForConversionException,
	 ModelHasBeenChangedException, InternalServerException, ExceptionAwareIterator.IteratorException {

		verifyModelStillAvailableForRecalculation();

		if (!mCancelled && rows.hasNext()) {
			return rows.next().mSubscriberSeqNo;
		}
		throw new NoMoreSubscriberDataException();
	}


	/**
	 * Common-code checks for "model no longer available", when that
	 * happens we stop recalculating values (no function without model).
	 */
	private void verifyModelStillAvailableForRecalculation()
	 throws SourceDeletedException, SourceClosedForConversionException, ModelHasBeenChangedException,
	  InternalServerException {

		if (!mSubscriberSource.ismTableCreated()) {
			throw new SourceDeletedException();
		}

		if (mSubscriberSource.ismClosedForConversion()) {
			throw new SourceClosedForConversionException();
		}

		if (mSubscriberSource.getmModificationTimestamp() > mModelModificationTimestamp) {
			throw new ModelHasBeenChangedException(mSubscriberSource);
		}

		if (mSubscriberSource instanceof ListContainer) {
			ListContainer c
			 = (ListContainer) mSubscriberSource;

			for (Map.Entry<String, Long> e : mListModificationTimestamps.entrySet()) {
				HostedListBase l
				 = c.getHostedList(e.getKey());

				if (l != null) {
					if (l.getmModificationTimestamp() > e.getValue()) {
						mListModificationTimestamps.put(
						 l.getmSeqNo(), l.getmModificationTimestamp()
						);

						throw new ModelHasBeenChangedException(l);
					}
				}
			}
		}

		else if (mSubscriberSource.getListContainer().getmModificationTimestamp() >
		 mListContainerModificationTimestamp) {

			mListContainerModificationTimestamp
			 = mSubscriberSource.getListContainer().getmModificationTimestamp();

			throw new ModelHasBeenChangedException(
			 mSubscriberSource.getListContainer()
			);
		}
	}


	/**
	 * Register thread, must be run before start. An earlier registered thread
	 * with the same ID is cancelled; otherwise a pending marker is stored in
	 * the registry if requested.
	 */
	public void register(boolean doItRRC)
	 throws ZXObjectStoreException {
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			synchronized(REGISTER_SYNC) {
				SubscriberValuesRecalculationThread existing
				 = REGISTERED_THREADS.put(mID, this);

				if (existing != null) {
					existing.mCancelled
					 = true;

				} else if (doItRRC) {
					LUIMain.getRegistry().put(mRegKey, mRegEntry, true);
				}
			}
		}
	}


	/**
	 * Unregister thread. Must be run as part of exit in thread's
	 * run method.
	 */
	private void unregister(Throwable th) {
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			synchronized (REGISTER_SYNC) {
				if(!mCancelled) {
					REGISTERED_THREADS.remove(mID);

					if (th != null) {
						// when exception exists, never remove pending entry!
						LUIMain.sLogger.logAndNotify(mSubscriberSource,
						 "Recalculation has failed, will be retried after system restart: " +
						 Util.getStackTrace(th));

					} else {
						// successful completion, try to remove pending entry
						try {
							LUIMain.getRegistry().delete(mRegKey, mRegEntry);

						} catch (Exception ex) {
							// pending marker remains in registry
							LUIMain.sLogger.logAndNotify(mSubscriberSource,
							 "Recalculation complete, but unable to remove pending marker: " +
							 Util.getStackTrace(ex));
						}
					}
				}
			}
		}

	}


	/**
	 * Restart any pending threads found in the registry.
	 */
	public static void restartPendingThreads()
	 throws InternalServerException {
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			synchronized (REGISTER_SYNC) {

				LUIReg reg = LUIMain.getRegistry();

				Vector <LUIReg.Entry> lists
				 = reg.getEntries(LUIReg.Key.SUBSCRIBER_VALUES_RECALC);

				ListContainerCache cache
				 = LUIMain.getListContainerCache();

				for (LUIReg.Entry e : lists) {
					ListContainer model = cache.getEntry(null, e.mName);
					if (model == null) {
						// Container is gone
						reg.delete(LUIReg.Key.SUBSCRIBER_VALUES_RECALC, e);

					} else {
						SubscriberValuesRecalculationThread t =
						 new SubscriberValuesRecalculationThread(model);

						REGISTERED_THREADS.put(t.mID, t);

						t.startAfterBeanToModel(model.getmModificationTimestamp());
					}
				}

				for (LUIReg.Key k : reg.getSubkeys(LUIReg.Key.SUBSCRIBER_VALUES_RECALC)) {
					for (LUIReg.Entry e : reg.getEntries(k)) {
						ListContainer model = cache.getEntry(
						 null, k.getLastSubkey());

						if (model == null) {
							// Container is gone
							reg.delete(k, e);

						} else {
							HostedListBase list
							 = model.getHostedList(e.mName);

							if (list == null) {
								// List is gone
								reg.delete(k, e);

							} else {
								SubscriberValuesRecalculationThread t =
								 new SubscriberValuesRecalculationThread(list);

								REGISTERED_THREADS.put(t.mID, t);

								t.startAfterBeanToModel(list.getmModificationTimestamp());
							}
						}
					}
				}

			}
		} catch (ZXObjectStoreException ex) {
			throw new InternalServerException(ex);
		}
	}


	/**
	 * Local exception type, used when the source has been deleted.
	 */
	private static class SourceDeletedException
	 extends Exception {
	}


	private static class SourceClosedForConversionException
	 extends Exception {

	}
}
