/*
 * Gathers the subscribers to unsubscribe or delete, either from a recipients iterator or from a
 * SQL query, and hands them back as typed rows through one iterator. The first million rows are
 * held in a Vector, and any further rows are streamed into a PersistentLargeObject and read back
 * one at a time from its input stream. Subclasses choose the row type through the two createFrom
 * methods, one building a row from its values and one reading it back from the stream. The object
 * also keeps snapshots of the column layouts so callers can tell whether the profile structure
 * changed since the rows were collected. close() must be called to release the disk buffer.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.CompletionReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.hosted.action.FinishPageBase;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Base class for both generating successful details on unsubscription or deletion
 */
public abstract class SubscriberModifyDetails<T extends SubscriberModifyDetails.ZHostedObjectRowToModify> implements AutoCloseable {
	/**
	 * Since the source can have potentially millions of rows, we are using PLO to read records one by one rather then keeping them in Memory
	 * We'd still want to keep this amount of records in memory just in case, it will help for transfer to PLO
	 */
	private static final long	MAX_BUFFERED_ROWS = 1000000;

	/**
	 * Rows up to MAX_BUFFERED_ROWS, read by index in the order they arrived.
	 */
	private final Vector<T> mMemoryBuffer = new Vector<T>();
	private PersistentLargeObject mDiskBuffer;
	/**
	 * Position shared with the current RowsToModifyIterator; it starts at -1 until an iterator is
	 * created and is then the count of rows already returned.
	 */
	private long mCurrentRowForOutput = -1;
	/**
	 * Incremented by getNextFromResultSet and getNextFromSendableRecipient, so it also counts each
	 * row the disk iterator pulls, not just those kept in memory.
	 */
	private long mTotalRows;
	private DataInputStream mPLOIn;
	private UserColumns mListContainerColumnsClone;
	private UserColumns mListColumnsClone;

	/**
	 * Construct the rows to modify based on a set of recipients
	 * @param recipientsIterator
	 * @param listContainerColumns
	 * @param listColumns
	 * @throws InternalServerException
	 */
	protected SubscriberModifyDetails(
		final HostedRecipientsIterator recipientsIterator,
		final UserColumns listContainerColumns,
	 	final UserColumns listColumns
	) throws InternalServerException {
		// Snapshot the columns first so isProfileStructureChanged compares against the layout in
		// force when the rows were read.
		assignColumnsClones(listContainerColumns, listColumns);

		try {
			while (mTotalRows < MAX_BUFFERED_ROWS  && recipientsIterator.hasNext()) {
				mMemoryBuffer.add(getNextFromSendableRecipient(recipientsIterator.next()));
			}
			// The loop stops only at the cap or when the source runs out, so reaching the cap
			// means rows may remain; at exactly 1,000,000 source rows a disk buffer is still built
			// with nothing left to pull.
			if (mTotalRows == MAX_BUFFERED_ROWS) {
				mDiskBuffer = new PersistentLargeObject(
						new ExceptionAwareIterator<T>() {
							// One-row lookahead: hasNext fetches a row into mCurrent and next
							// hands it over and clears it, so repeated hasNext calls never skip a
							// row.
							private T mCurrent;

							@Override
							public boolean hasNext()
									throws IteratorException {
								if (mCurrent == null && recipientsIterator.hasNext()) {
									mCurrent = getNextFromSendableRecipient(recipientsIterator.next());
								}
								return mCurrent != null;
							}

							@Override
							public T next()
									throws IteratorException {
								if (mCurrent == null && !hasNext()) {
									throw new NoSuchElementException();
								}
								T object = mCurrent;
								mCurrent = null;
								return object;
							}
						},
						false); //isTransient
				// Held until close(), which calls releaseTransientRef.
				mDiskBuffer.lockTransientRef();
			}
		} catch (ExceptionAwareIterator.IteratorException | IOException | ZXObjectStoreException ex) {
			throw new InternalServerException("Unable to determine details for deletion", ex);
		}
	}

	protected void assignColumnsClones(final UserColumns listContainerColumns, final UserColumns listColumns) {
		// Own clones are kept and petrified so later changes to the caller's column objects do not
		// alter the snapshot.
		mListContainerColumnsClone = (UserColumns) listContainerColumns.clone();
		mListContainerColumnsClone.petrify();
		if (listColumns == null) {
			mListColumnsClone = null;
		} else {
			mListColumnsClone = (UserColumns) listColumns.clone();
			mListColumnsClone.petrify();
		}
	}

	/**
	 * Detect if the list container or list structure changed since our results were prepared
	 * @param listContainer current list container {@link ListContainer}
	 * @param list current list {@link HostedListBase}
	 * @return true if the list container or list structure changed, otherwise false
	 */
	public boolean isProfileStructureChanged(
		final ListContainer listContainer,
		final HostedListBase list
	) {

		boolean listSame = false;
		// A null list means only the list container is compared.
		if (list == null) {
			listSame = true;
		} else if (list.getmUserColumns().equals(mListColumnsClone)) {
			listSame = true;
		}

		//some list container columns can be attributed so we have to compare ignoring some attributes
		boolean listContainersSame = listContainer.getmUserColumns().equalsIgnoreAttributes(
			mListContainerColumnsClone,
			FinishPageBase.SUBSCRIBER_BULK_IMPORT_IGNORE_ATTRIBUTES);

		return !listSame || !listContainersSame;
	}

	protected SubscriberModifyDetails(
			final Connection dbConnection,
			final String sqlText,
			final String listContainerCharset,
		 	final UserColumns listContainerColumns,
		 	final UserColumns listColumns
	) throws InternalServerException {
		assignColumnsClones(listContainerColumns, listColumns);
		try (Statement stmt = dbConnection.createStatement()) {
			// rset is also read by the disk iterator below, so that iterator only works while stmt
			// is still open inside this try block.
			final ResultSet rset = stmt.executeQuery(sqlText);
			while (mTotalRows < MAX_BUFFERED_ROWS  && rset.next()) {
				// Result columns are read by position: 1 subscriber sequence number, 2 e-mail, 3
				// subscribe time, 4 change source.
				mMemoryBuffer.add(getNextFromResultSet(listContainerCharset, rset));
			}
			if (mTotalRows == MAX_BUFFERED_ROWS) {
				mDiskBuffer = new PersistentLargeObject(
						new ExceptionAwareIterator<T>() {
							private T mCurrent;

							@Override
							public boolean hasNext()
									throws IteratorException {
								try {
									if (mCurrent == null && rset.next()) {
										mCurrent = getNextFromResultSet(listContainerCharset, rset);
									}
									return mCurrent != null;
								} catch (SQLException
										| InternalServerException ex) {
									// hasNext may throw only IteratorException, so SQL and
									// decoding failures are wrapped; the constructor's catch turns
									// them into InternalServerException.
									throw new ExceptionAwareIterator.IteratorException(ex);
								}
							}

							@Override
							public T next()
									throws IteratorException {
								if (mCurrent == null && !hasNext()) {
									throw new NoSuchElementException();
								}
								T current = mCurrent;
								mCurrent = null;
								return current;
							}
						},
						false); //isTransient
				mDiskBuffer.lockTransientRef();
			}
		} catch (SQLException | ExceptionAwareIterator.IteratorException | IOException | ZXObjectStoreException ex) {
			throw new InternalServerException("Unable to determine details for deletion", ex);
		}
	}

	/**
	 * Progress holder whose values are set from outside and read through the CompletionReporter
	 * methods.
	 */
	public static class WriteableProgressReporter
	extends CompletionReporter {
		/**
		 * volatile so a value set on one thread is seen by threads that read the progress.
		 */
		private volatile double				mProgress	= 0;
		private volatile boolean				mComplete;

		public WriteableProgressReporter(final String name) {
			super(name, true);
		}

		public void setProgress(final double progress) {
			mProgress = progress;
		}

		public void setComplete() {
			mComplete = true;
		}

		@Override
		protected boolean isInternalComplete() {
			return mComplete;
		}

		@Override
		public synchronized double getProgress() {
			return mProgress;
		}

	}

	/**
	 * Keeps its position and stream in the enclosing object's fields, so creating a new iterator
	 * resets output to the first row.
	 */
	public class RowsToModifyIterator
	implements ExceptionAwareIterator<T> {

		private T mCurrent;

		private boolean mEndDetected;

		protected RowsToModifyIterator()
				throws ZXObjectStoreException {
			mCurrentRowForOutput = 0;
			if (mDiskBuffer != null) {
				// A stream is opened only when rows overflowed to disk; otherwise iteration ends
				// after the memory buffer.
				mPLOIn = new DataInputStream(mDiskBuffer.getInputStream()); //will be closed even if there wasnt any iterations, e.g. random EOFException
			}
		}

		@Override
		public boolean hasNext()
				throws IteratorException {
			if (mCurrent == null) {
				// Set once the end or an error is reached, so later calls return at once without
				// touching the buffers.
				if (mEndDetected) {
					return false;
				}
				try {
					// Memory rows come first by index; the cast is within range while the index is
					// inside the buffer, which holds at most 1,000,000 rows.
					if ((int)mCurrentRowForOutput < mMemoryBuffer.size()) {
						mCurrent = mMemoryBuffer.elementAt((int)mCurrentRowForOutput);
					} else if (mPLOIn != null) {
						mCurrent = createFrom(mPLOIn);
					}
				} catch (EOFException ex) {
					finishWork();
				} catch (IOException ioex) {
					// Other read failures close the stream before being rethrown, so the stream is
					// not left open.
					finishWork();
					throw new ExceptionAwareIterator.IteratorException(ioex);
				}
			}
			final boolean hasRow = mCurrent != null;
			if (!hasRow) {
				finishWork();
			}
			return hasRow;
		}

		public double getProgress() {
			// Example: after 250 of 1000 rows this returns 0.25; with zero total rows the double
			// division gives NaN.
			return ((double)mCurrentRowForOutput) / mTotalRows;
		}

		@Override
		public T next()
				throws IteratorException {
			if (mCurrent == null && !hasNext()) {
				throw new NoSuchElementException();
			}
			T object = mCurrent;
			mCurrent = null;
			// Counted only when a row is handed out, which moves the memory index and the progress
			// figure forward.
			++mCurrentRowForOutput;
			return object;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		private void finishWork() {
			closePLOInputStream();
			mEndDetected = true; //we do it to make hasNext fast
		}

	}

	public SubscriberModifyDetails<T>.RowsToModifyIterator iterator()
			throws ZXObjectStoreException {
		return new RowsToModifyIterator();
	}

	public long getmTotalRows() {
		return mTotalRows;
	}

	private T getNextFromResultSet(
		final String listContainerCharset,
		final ResultSet resultSet
	) throws SQLException, InternalServerException {
		++mTotalRows;
		// Parsed into the enum with Util.safeValueOf; the same call restores the value read from
		// disk.
		final String changeSource = resultSet.getString(4);
		SubscriptionChangeSource subscribeSource = Util.safeValueOf(SubscriptionChangeSource.class, changeSource);
		//WARNING!! Do not change it to hardcoded UTF8 or whatever else, it should be list container's charset!!!
		final T result = createFrom(
			resultSet.getLong(1),
			DBUtil.getStringCharsetSafe(resultSet, 2, listContainerCharset),
			resultSet.getLong(3),
			subscribeSource);
		return result;
	}

	private T getNextFromSendableRecipient(final SendableHostedRecipient recipient) {
		++mTotalRows;
		final String changeSource = (String) recipient.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SUBSCRIPTION_CHANGE_SOURCE.ordinal());
		SubscriptionChangeSource subscribeSource = Util.safeValueOf(SubscriptionChangeSource.class, changeSource);
		final T result = createFrom(
			recipient.getSubscriberSeqNo(),
			recipient.getAddress().toUpperCase(),
			(Long) recipient.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME.ordinal()),
			subscribeSource);
		return result;
	}

	/**
	 * Override to construct specific objects
	 */
	abstract T createFrom(
		long subscriberSeqNo,
		String uEMail,
		long subscribeTimeMillis,
		SubscriptionChangeSource subscribeSource
	);

	/**
	 * Override for restoring from PLO InputStream, has to be paired with ZHostedObjectRowToModify(DataInputStream in)
	 * @throws IOException
	 */
	abstract T createFrom(final DataInputStream in)
			throws IOException;

	/**
	 * Row to modify, storable in a PLO
	 */
	public static class ZHostedObjectRowToModify implements PersistentLargeObject.StorableObject {

		public final long mSubscriberSeqNo;
		public final String mUEMail;
		public final long mSubscribeTimeMillis;
		public final SubscriptionChangeSource mSubscribeSource;


		public ZHostedObjectRowToModify(
			final long subscriberSeqNo,
			final String uEMail,
			final long subscribeTimeMillis,
			final SubscriptionChangeSource subscribeSource
		) {
			super();
			mSubscriberSeqNo = subscriberSeqNo;
			mUEMail = uEMail;
			mSubscribeTimeMillis = subscribeTimeMillis;
			mSubscribeSource = subscribeSource;
		}

		/**
		 * Constructor for restoring from PLO InputStream
		 * @param in
		 * @throws IOException
		 */
		public ZHostedObjectRowToModify(final DataInputStream in)
				throws IOException {
			mSubscriberSeqNo = in.readLong();
			// writeUTF and readUTF use modified UTF-8 with a two-byte length, so an e-mail
			// encoding to more than 65535 bytes cannot be written.
			mUEMail = in.readUTF();
			mSubscribeTimeMillis = in.readLong();
			String source = in.readUTF();
			mSubscribeSource = Util.safeValueOf(SubscriptionChangeSource.class, source);
		}

		@Override
		public void write(final DataOutputStream out)
				throws IOException {
			out.writeLong(mSubscriberSeqNo);
			out.writeUTF(mUEMail);
			out.writeLong(mSubscribeTimeMillis);
			// A null source is stored as an empty string, which the restoring constructor passes
			// to Util.safeValueOf.
			if (mSubscribeSource != null) {
				out.writeUTF(mSubscribeSource.toString());
			} else {
				out.writeUTF("");
			}
		}
	}

	private void closePLOInputStream() {
		if (mPLOIn != null) {
			try {
				// Failures on close are ignored because the stream is discarded either way.
				mPLOIn.close();
			} catch(Exception ex) {
				//good bye
			}
		}
		// Cleared so repeated calls from the iterator and from close() do nothing.
		mPLOIn = null;
	}

	@Override
	public void close()
			throws ZXObjectStoreException {
		closePLOInputStream();
		if (mDiskBuffer != null) {
			// Balances the lockTransientRef taken in the constructor when rows spilled to disk.
			mDiskBuffer.releaseTransientRef(LUIMain.sLogger);
		}
	}
}
