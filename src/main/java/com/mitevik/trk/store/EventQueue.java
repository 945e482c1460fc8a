/*
 * Buffers tracking events in a bounded in-memory queue and has one background thread append them
 * to numbered event files in the work folder, starting a new file every MAX_EVENT_COUNT_IN_FILE
 * records. Producers call addToMemoryQueue; run drains the queue into processEventAndWriteToFile,
 * which writes a type byte plus a fixed-length row and may call startNewEventFile. The next file
 * index is persisted in NextFileIndex.dat so numbering continues across restarts, and construction
 * truncates partial trailing records and converts legacy data files first. Other code walks the
 * files through the index, count and wait methods, while a backup thread copies closed files and
 * shares deletion bookkeeping with deleteFile.
 */
package com.mitevik.trk.store;

import com.mitevik.lib.backup.ZXBackupException;
import com.mitevik.lib.io.FilenameFilterCombination;
import com.mitevik.lib.io.FilenameFilterStartsWith;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.Defaults;
import com.mitevik.trk.TRKIni;
import com.mitevik.trk.Tracker;
import com.mitevik.trk.store.dataConversion.v1.ActionEventV1;
import com.mitevik.trk.store.dataConversion.v1.ClickEventV1;
import com.mitevik.trk.store.dataConversion.v1.OpenUpEventV1;
import com.mitevik.trk.store.dataConversion.v2.ActionEventV2;
import com.mitevik.trk.store.dataConversion.v2.ClickEventV2;
import com.mitevik.trk.store.dataConversion.v2.OpenUpEventV2;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * Runs as the single writer thread; all file writes from the memory queue happen on this thread,
 * while the public query and wait methods are called from other threads and coordinate through the
 * static lock objects.
 */
public class EventQueue extends Thread {

	//singleton
	private final LinkedList<Pair<TrackingEvent, String>> mQueue;
	/**
	 * Upper bound on queued events; addToMemoryQueue blocks producers once the queue holds this
	 * many entries.
	 */
	private final int mMaxQueueLength;
	private final File mWorkFolder;
	
	/**
	 * File currently open for appending; replaced together with mEventFileIndex and
	 * mEventFileOutputStream in startNewEventFile.
	 */
	private File mEventFile;
	/**
	 * Index of the file being written; mNextEventFileIndex is always one higher once
	 * startNewEventFile has run, and that higher value is what NextFileIndex.dat holds.
	 */
	private long mEventFileIndex;
	private long mNextEventFileIndex;
	private DataOutputStream mEventFileOutputStream;
	/**
	 * Number of records written to the current file so far, reset to 0 on each new file; it
	 * doubles as the id the next record will get.
	 */
	private int mCurrentEventId;
	
	private BackupThread mBackupThread;
	/**
	 * Names of event files listed at backup start; deleteFile uses it so a file is removed only
	 * after both the backup and the other deleting caller have handled it.
	 */
	private final TreeSet<String> mFilesNotBackedUpAndNotTransferred = new TreeSet<String>();

	private static EventQueue sEventQueueSingleton;
	
	/**
	 * Guards mQueue; producers and the writer thread wait and notify on it.
	 */
	private static final Object MEMORY_QUEUE_SYNC = new Object();
	/**
	 * Guards writes to the current stream and mCurrentEventId, and wakes
	 * waitForNextEventInFileQueue after each record; when held together with
	 * FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC it is always taken first, as in
	 * processEventAndWriteToFile and startBackupThread.
	 */
	private static final Object FILE_QUEUE_EVENT_WRITE_SYNC = new Object(); 
	/**
	 * Guards switching to a new event file and deleting files, and wakes waitForNextEventFile when
	 * a new file has been opened.
	 */
	private static final Object FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC = new Object(); 
	private static final Object BACKUP_SYNC = new Object();

	public static final String NAME_PREFIX = "EventsV3_";
	public static final String NAME_SUFFIX = ".dat";
	public static final String NEXT_EVENT_FILE_INDEX_FILE = "NextFileIndex.dat";
	public static final String TEMP_SUFFIX = ".tmp";
	public static final short MAX_EVENT_COUNT_IN_FILE = 20000;
	/**
	 * One extra byte for the event type code written before each row; file lengths are divided by
	 * this value to count records and find partial tails.
	 */
	public static final int MAX_ROW_LENGTH_INCLUDING_TYPE = TrackingEvent.MAX_ROW_LENGTH + 1;
	/**
	 * waitForNextEventInFileQueue never returns sooner than this after a call that reaches its
	 * wait, and never waits longer than the maximum on the write notification itself.
	 */
	public static final long MINIMUM_WAIT_TIME_FOR_NEW_EVENT_IN_FILE_QUEUE = 5000L;
	public static final long MAX_WAIT_TIME_FOR_NEW_EVENT_IN_FILE_QUEUE = 180000L;

	/**
	 * Must be called once before getInstance; the constructor runs recovery and conversion
	 * synchronously and then starts the writer thread. The asserts only take effect when
	 * assertions are enabled.
	 */
	public static void initSingleton() throws InternalServerException {
		assert sEventQueueSingleton == null;
		sEventQueueSingleton = new EventQueue();
	}

	public static EventQueue getInstance() {
		assert sEventQueueSingleton != null;
		return sEventQueueSingleton;
	}

	private EventQueue() throws InternalServerException {
		super("EventQueue");
		mQueue = new LinkedList<Pair<TrackingEvent, String>>();
		mMaxQueueLength = Tracker.sIniValues.getIniInteger(TRKIni.Entry.MAX_EVENT_QUEUE_LENGTH, Defaults.MAX_EVENT_QUEUE_LENGTH);
		mWorkFolder = new File(Tracker.getWorkFolder());
		
		//Pruefe, ob File "NextFileIndex.dat.tmp" existiert. Wenn ja, und 
		//"NextFileIndex.dat" existiert auch schon, loesche das .tmp, 
		//anderfalls rename das .tmp nach .dat
		File nextFileIndexFileTmp = new File(mWorkFolder, NEXT_EVENT_FILE_INDEX_FILE + TEMP_SUFFIX);
		// Recovers from an interrupted index update in startNewEventFile: if the .dat still exists
		// the replace never got as far as deleting it, so the temporary copy is dropped; if only
		// the .tmp exists, the crash happened between delete and rename, so the .tmp is completed.
		if (nextFileIndexFileTmp.exists()) {
			File nextEventFileIndexFile = new File(mWorkFolder, NEXT_EVENT_FILE_INDEX_FILE);
			if (nextEventFileIndexFile.exists()) {
				if (!nextFileIndexFileTmp.delete()) throw new InternalServerException("Could not delete file " + nextFileIndexFileTmp.getAbsolutePath());
			} else {
				if (!nextFileIndexFileTmp.renameTo(nextEventFileIndexFile)) throw new InternalServerException("Could not rename file " + nextFileIndexFileTmp.getAbsolutePath() + " to " + nextEventFileIndexFile.getName());
			}
		}
		
		File[] filesInWorkFolder = mWorkFolder.listFiles(new FilenameFilterStartsWith(NAME_PREFIX, NAME_SUFFIX));
		mNextEventFileIndex = -1;
		if (filesInWorkFolder != null) {
			for (File eventFile : filesInWorkFolder) {
				String eventFileName = eventFile.getName();
				// Takes the digits between the first '_' and the first '.', e.g. EventsV3_42.dat
				// yields 42.
				long eventFileIndex = Long.parseLong(eventFileName.substring(eventFileName.indexOf('_') + 1, eventFileName.indexOf('.')));
				mNextEventFileIndex = Math.max(mNextEventFileIndex, eventFileIndex);

				try
				{
					// A crash can leave a partially written record at the end; cutting the file
					// back to whole records keeps every later read aligned.
					truncateFile(eventFile);
				} catch (IOException e) {
					throw new InternalServerException("Error while trying to truncate file " + eventFile.getAbsolutePath(), e);
				}
			}
		}

		// Existing files win over the stored index: with files 3 and 7 present the index becomes
		// 8, so the new file can never overwrite a file still on disk.
		if (mNextEventFileIndex > -1) {
			//es wurden bereits event files gefunden; bei denen konnen wir noch welche gefunden haben,
			//die schon gebackupt wurden oder auch die letzte (aktuelle) file ist bzw. deren index ist;
			//wir muessen also auch den naechst hoehere index hernehmen
			++mNextEventFileIndex;
		} else {
			try(DataInputStream nextEventFileIndexFileInputStream = 
					new DataInputStream(new FileInputStream(new File(mWorkFolder, NEXT_EVENT_FILE_INDEX_FILE)))) {
				// Only reached when no event file exists; a missing index file means a fresh start
				// at 0, so the first file is EventsV3_0.dat and 1 is persisted.
				mNextEventFileIndex = nextEventFileIndexFileInputStream.readLong();
			} catch (FileNotFoundException e) {
				//die datei gibt es noch nicht; muss erst noch angelegt werden
				mNextEventFileIndex = 0;
			} catch (IOException e) {
				throw new InternalServerException("EventQueue: Unable to read file " + NEXT_EVENT_FILE_INDEX_FILE, e);
			}
		}
		
		// Must run before convertOldData, which writes converted events through
		// mEventFileOutputStream.
		startNewEventFile();

		//Alte Daten konvertieren; braucht den bereits geoeffneten Event-File-Stream
		convertOldData();
		
		// Started last so the writer thread never runs alongside the conversion, which writes to
		// the same stream from the constructing thread.
		this.start();
	}

	@Override
	public void run() {
		try {
			// Timestamp of the last notification for unexpected errors, used to send at most one
			// every 600000 ms while the loop keeps running.
			long lastEmailTime = 0;
			try {
				while (true) {
					Pair<TrackingEvent, String> eventAndUserAgent;
					boolean isLast;
					synchronized (MEMORY_QUEUE_SYNC) {
						while (mQueue.isEmpty()) {
							MEMORY_QUEUE_SYNC.wait();
						}
						
						eventAndUserAgent = mQueue.removeFirst();
						// The stream is flushed only when this event empties the queue, so bursts
						// are written in buffered batches and a quiet queue still leaves
						// everything on disk.
						isLast = mQueue.isEmpty();
						// Wakes producers blocked in addToMemoryQueue because the queue now has
						// room.
						MEMORY_QUEUE_SYNC.notifyAll();
					}
					
					// The Gatekeeper is entered around each write and closed by try-with-resources
					// even when the write throws.
					try(Gatekeeper gate = Tracker.GATEKEEPER.enter()) {
						processEventAndWriteToFile(eventAndUserAgent, isLast);
					} catch (InternalServerException e) {
						// An InternalServerException means a new event file or the index file
						// could not be set up, so writing stops and the loop is left for the
						// discard mode below.
						e.logException(Tracker.sLogger, "EventQueue: Error during events collection (events no longer written to file)");
						break;
					} catch (Throwable e) {
						long time = System.currentTimeMillis();
						if (time - lastEmailTime > 600000) { //hoechstens alle 10 Minuten
							Tracker.sLogger.logAndNotify("EventQueue: Error during events collection: " + Util.getStackTrace(e));
							lastEmailTime = time;
						}
					}
				}
			} catch (Throwable e) {
				Tracker.sLogger.logAndNotify("EventQueue: Error during events collection (events no longer written to file): " + Util.getStackTrace(e));
			}
			// From here on events are dropped: the queue is emptied and producers are woken each
			// time, so addToMemoryQueue never blocks forever after writing has stopped.
			synchronized (MEMORY_QUEUE_SYNC) {
				while(true) {
					mQueue.clear();
					MEMORY_QUEUE_SYNC.notifyAll();
					MEMORY_QUEUE_SYNC.wait();
				}
			}
		} catch (Throwable e) {
			//Falls ueberhaupt etwas Uebles schief geht, dann wollen wir wenigstens eine Benachrichtigung haben
			Tracker.sLogger.logAndNotify("EventQueue: Error during events collection (events collection is aborted): " + Util.getStackTrace(e));
		}
	}
	
	/**
	 * Blocks the caller while the queue is full; an interrupt is swallowed and the size is checked
	 * again, so the method returns only after the event is queued or the writer has cleared the
	 * queue.
	 */
	public void addToMemoryQueue(TrackingEvent pEvent, String pRawUserAgentString) {
		synchronized (MEMORY_QUEUE_SYNC) {
			while (mQueue.size() >= mMaxQueueLength) {
				try {MEMORY_QUEUE_SYNC.wait();} catch (InterruptedException ie) {}
			}
			mQueue.add(new Pair<TrackingEvent, String>(pEvent, pRawUserAgentString));
			MEMORY_QUEUE_SYNC.notifyAll();
		}
	}

	/**
	 * Used by the conversion of old data, where there is no raw user agent string to parse.
	 */
	private void processEventAndWriteToFile(TrackingEvent pEvent, boolean pIsLast) throws InternalServerException {
		processEventAndWriteToFile(new Pair<TrackingEvent, String>(pEvent, null), pIsLast);
	}

	/**
	 * Writes one record to the current file and counts it, starting a new file after
	 * MAX_EVENT_COUNT_IN_FILE records; the caller must be the writer thread or the constructor,
	 * since both use the same stream.
	 */
	private void processEventAndWriteToFile(Pair<TrackingEvent, String> pEventAndUserAgent, boolean pIsLast) throws InternalServerException {
		synchronized (FILE_QUEUE_EVENT_WRITE_SYNC) {
			try {
				//User Agent parsen, wenn nicht schon geschehen
				if (pEventAndUserAgent.mSecond != null) pEventAndUserAgent.mFirst.parseRawUserAgentString(pEventAndUserAgent.mSecond);
				
				//Nun Typ und das (evtl geaenderte) TrackingEvent-Object schreiben
				mEventFileOutputStream.write(pEventAndUserAgent.mFirst.getType().mCode);
				pEventAndUserAgent.mFirst.writeWithFixedLength(mEventFileOutputStream);
				
				if (pIsLast) mEventFileOutputStream.flush();
				// Waiters only wake after this synchronized block is left, so they already see the
				// incremented mCurrentEventId.
				FILE_QUEUE_EVENT_WRITE_SYNC.notifyAll();
				mCurrentEventId++;
				// With 20000 records per file, the record that brings the count to 20000 closes
				// the file and the next record goes to a new one.
				if (mCurrentEventId >= MAX_EVENT_COUNT_IN_FILE) startNewEventFile();
			} catch (IOException e) {
				Tracker.sLogger.logAndNotify("Error while writing to EventQueue file " + mEventFile.getAbsolutePath() + ": " + Util.getStackTrace(e));
				// Kept before startNewEventFile replaces mEventFile, so the failed file can still
				// be truncated afterwards.
				File problemEventFile = mEventFile;
				
				//File schliessen, neue anfangen und das File von vorhin truncaten wie nach einem crash
				startNewEventFile();
				try {
					truncateFile(problemEventFile);
				} catch (IOException e1) {
					Tracker.sLogger.log("Error while trying to truncate file " + problemEventFile.getAbsolutePath() + ": " + Util.getStackTrace(e1));
					//Nicht schwerwiegend: kein aerger, wenn wir das nicht hinbekommen. Also nicht melden.
				}
			}
		}
	}

	/**
	 * Closes the current stream, advances the index, persists the new next index with a
	 * write-verify-replace sequence and opens the new file; every step that fails throws, since
	 * continuing could reuse a file index.
	 */
	private void startNewEventFile() throws InternalServerException {
		synchronized (FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC) {
			if (mEventFileOutputStream != null) {
				try {
					Tracker.sLogger.log("EventQueue Mem -> File: Closing events collection file: " + mEventFile.getName());
					// Closing flushes the buffered records; a failure is only reported so that the
					// switch to a new file still goes ahead.
					mEventFileOutputStream.close();
				} catch (IOException e) {
					Tracker.sLogger.logAndNotify("EventQueue: Unable to close stream for file " + mEventFile.getAbsolutePath() + ": " + Util.getStackTrace(e));
				}
			}
			
			// Example: with mNextEventFileIndex at 8 the new file is EventsV3_8.dat and 9 is
			// written to NextFileIndex.dat.
			mEventFileIndex = mNextEventFileIndex;
			++mNextEventFileIndex;
			
			//Schreibe mNextEventFileIndex nach "NextFileIndex.dat.tmp",
			//aus diesem File lesen und ueberpruefen, dass es richtig ist,
			//ggf. das alte File loeschen, tmp-file nach "NextFileIndex.dat" umbenennen
			File nextEventFileIndexFileTmp = new File(mWorkFolder, NEXT_EVENT_FILE_INDEX_FILE + TEMP_SUFFIX);
			try(DataOutputStream nextEventFileIndexFileOutputStream = 
					new DataOutputStream(new FileOutputStream(nextEventFileIndexFileTmp))) {
				nextEventFileIndexFileOutputStream.writeLong(mNextEventFileIndex);
			} catch (IOException e) {
				throw new InternalServerException("EventQueue: Unable to write to file " + NEXT_EVENT_FILE_INDEX_FILE + TEMP_SUFFIX, e);
			}

			//Doppelt pruefen
			try(DataInputStream nextEventFileIndexFileInputStream = 
					new DataInputStream(new FileInputStream(nextEventFileIndexFileTmp))) {
				long nextEventFileIndex = nextEventFileIndexFileInputStream.readLong();
				if (nextEventFileIndex != mNextEventFileIndex) throw new InternalServerException("Event Queue: Incorrect value " + nextEventFileIndex + 
						" (expected: " + mNextEventFileIndex + ") read from file " + NEXT_EVENT_FILE_INDEX_FILE + TEMP_SUFFIX + " while double checking");
			} catch (IOException e) {
				throw new InternalServerException("Event Queue: Error reading from file " + NEXT_EVENT_FILE_INDEX_FILE + TEMP_SUFFIX + " while double checking", e);
			}
			
			File currentNextEventFileIndexFile = new File(mWorkFolder, NEXT_EVENT_FILE_INDEX_FILE);
			// The old file is removed before the rename because renameTo onto an existing file is
			// not guaranteed to succeed on every platform; the constructor handles a crash in
			// between.
			if (currentNextEventFileIndexFile.exists()) {
				if (!currentNextEventFileIndexFile.delete()) throw new InternalServerException("Could not delete file " + currentNextEventFileIndexFile.getAbsolutePath());
			}
			
			if (!nextEventFileIndexFileTmp.renameTo(currentNextEventFileIndexFile)) throw new InternalServerException("Could not rename file " + nextEventFileIndexFileTmp.getAbsolutePath() + " to " + currentNextEventFileIndexFile.getName());
			
			mEventFile = new File(mWorkFolder, NAME_PREFIX + mEventFileIndex + NAME_SUFFIX);

			Tracker.sLogger.log("EventQueue Mem -> File: Starting new events collection file: " + mEventFile.getName());

			// Reset before the stream is opened so the count and file stay paired for readers
			// waiting on the write lock.
			mCurrentEventId = 0;
			try {
				mEventFileOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mEventFile)));
			} catch (FileNotFoundException e) {
				throw new InternalServerException("EventQueue: Unable to open stream into file " + mEventFile.getAbsolutePath(), e);
			}
			// Wakes callers of waitForNextEventFile.
			FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC.notifyAll();
		}
	}
	
	/**
	 * Lets callers tell whether a file may still grow; any other existing index belongs to a
	 * closed file.
	 */
	public boolean isCurrentEventFile(long pFileIndex) {
		synchronized (FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC) {
			return pFileIndex == mEventFileIndex;
		}
	}

	/**
	 * For the current file the stream is flushed so that its on-disk content matches the in-memory
	 * count; for other files the count is derived from size, e.g. a length of 40 rows of
	 * MAX_ROW_LENGTH_INCLUDING_TYPE bytes yields 40, and a partial tail is dropped by the integer
	 * division.
	 */
	public int getEventCountInFile(long pFileIndex) throws IOException {
		synchronized (FILE_QUEUE_EVENT_WRITE_SYNC) {
			if (pFileIndex == mEventFileIndex) {
				mEventFileOutputStream.flush();
				return mCurrentEventId;
			}
		}
		return (int) (new File(mWorkFolder, NAME_PREFIX + pFileIndex + NAME_SUFFIX).length() / MAX_ROW_LENGTH_INCLUDING_TYPE);
	}

	/**
	 * Returns at once when pFileIndex is not the current file; pFileIndex must not be null, since
	 * it is unboxed for the comparison.
	 */
	public void waitForNextEventInFileQueue(Long pFileIndex, int pEventId) {
		long time = System.currentTimeMillis();
		synchronized (FILE_QUEUE_EVENT_WRITE_SYNC) {
			if (pFileIndex != mEventFileIndex) {
				return;
			}

			// Waits only if the caller has already seen every record in the file, i.e. pEventId
			// equals the current count; otherwise new data is available.
			if (pEventId == mCurrentEventId) {
				try {FILE_QUEUE_EVENT_WRITE_SYNC.wait(MAX_WAIT_TIME_FOR_NEW_EVENT_IN_FILE_QUEUE);} catch (InterruptedException ie) {}
			}
		}

		//minimal MINIMUM_WAIT_TIME_FOR_NEW_EVENT_IN_FILE_QUEUE bis zur Rueckkehr warten; dann sind wir sicher, dass die gerade kommenden Events zusammen in eine Datei
		//geschrieben werden und nicht wieder eine neue angefangen wird
		long diff = System.currentTimeMillis() - time;
		// Example: if a record arrived after 1200 ms, the caller sleeps another 3800 ms before
		// returning.
		if (diff < MINIMUM_WAIT_TIME_FOR_NEW_EVENT_IN_FILE_QUEUE) try {Thread.sleep(MINIMUM_WAIT_TIME_FOR_NEW_EVENT_IN_FILE_QUEUE - diff);} catch (InterruptedException ie) {}
	}

	/**
	 * Returns after the next new file is opened or after the maximum wait, whichever comes first;
	 * callers cannot tell which and must check the state again.
	 */
	public void waitForNextEventFile() {
		synchronized (FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC) {
			try {FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC.wait(MAX_WAIT_TIME_FOR_NEW_EVENT_IN_FILE_QUEUE);} catch (InterruptedException ie) {}
		}
	}

	/**
	 * Returns the smallest event file index greater than pAfterIndex, or null if there is none;
	 * e.g. files 4, 5 and 9 with pAfterIndex 5 give 9, and -1 gives the oldest file.
	 */
	public Long getFirstEventFileIndex(long pAfterIndex) {
		File[] filesInWorkFolder;
		synchronized (FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC) {
			// Listing under the create/delete lock keeps the listing from running in the middle of
			// a file switch or deletion.
			filesInWorkFolder = mWorkFolder.listFiles(new FilenameFilterStartsWith(NAME_PREFIX, NAME_SUFFIX));
		}

		Long firstFileIndex = null;
		if (filesInWorkFolder != null) {
			for (File eventFile : filesInWorkFolder) {
				String eventFileName = eventFile.getName();
				long eventFileIndex = Long.parseLong(eventFileName.substring(eventFileName.indexOf('_') + 1, eventFileName.indexOf('.')));
				if (eventFileIndex <= pAfterIndex) continue;
				if (firstFileIndex == null) {
					firstFileIndex = eventFileIndex;
				} else {
					if (firstFileIndex > eventFileIndex) firstFileIndex = eventFileIndex;
				}
			}
		}
		return firstFileIndex;
	}
	
	public File getWorkFolder() {
		return mWorkFolder;
	}

	/**
	 * Example: if a record were 100 bytes, a 1050-byte file has 50 trailing bytes and is cut to
	 * 1000; a length that is an exact multiple is left untouched.
	 */
	private void truncateFile(File pEventFile) throws IOException {
		long trailing = pEventFile.length() % MAX_ROW_LENGTH_INCLUDING_TYPE;
		if (trailing > 0) {
			Tracker.sLogger.log("Found event file " + pEventFile.getAbsolutePath() + " with invalid length (" + trailing + " bytes too many) - truncating...");
			try (RandomAccessFile raf = new RandomAccessFile(pEventFile, "rw")) {
				raf.setLength(pEventFile.length() - trailing);
			}
		}
	}
	
	/**
	 * A file recorded at backup start needs two calls: the first, whether from the backup or
	 * elsewhere, only removes its name from the pending set, and the second actually deletes it.
	 * Files not in the set are deleted at once.
	 */
	public void deleteFile(File pFile, boolean pDeletedByBackup){
		synchronized (FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC) {
			String fileName = pFile.getName();
			if (mFilesNotBackedUpAndNotTransferred.contains(fileName)) {
				mFilesNotBackedUpAndNotTransferred.remove(fileName);
				if (pDeletedByBackup == false) Tracker.sLogger.log("EventQueue File -> LUI: Event file " + fileName + " not deleted immediately, because it is still pending for backup");
			} else {
				if (!pFile.delete()) {
					Tracker.sLogger.log("Unable to delete file " + pFile.getAbsolutePath());
				} else {
					if (pDeletedByBackup == true) Tracker.sLogger.log("EventQueue File -> LUI: Event file " + fileName + " was already processed by event transfer, has now been deleted by backup");
				}
			}
		}
	}

	/**
	 * Rewrites events from three older on-disk formats into the current file format, each record
	 * upgraded step by step through the intermediate versions; every old file is deleted
	 * afterwards even if reading it failed partway, so conversion is attempted only once.
	 */
	private void convertOldData() throws InternalServerException {
		//Check for transfer when V0
		boolean convertedV0 = false;
		File[] oldV0FilesInWorkFolder = mWorkFolder.listFiles(new FilenameFilterCombination(
				new FilenameFilter[] {new FilenameFilterStartsWith("AppendTable_", ".dat"),
				new FilenameFilterStartsWith("ArchivedAppendTable_", ".dat")}));
		// V0 files carry no type byte per record, so the event type is derived from the file name.
		if (oldV0FilesInWorkFolder != null && oldV0FilesInWorkFolder.length > 0) {
			Tracker.sLogger.log("Converting V0 data to new format");
			int numFile = 0;
			for (File v0Datafile : oldV0FilesInWorkFolder) {
				numFile++;
				String str = v0Datafile.getName();
				EventType eventType;
				if (str.contains("TRK_OPEN_UPS")) {
					eventType = EventType.OPEN_UP;
				} else if (str.contains("TRK_CLICKS")) {
					eventType = EventType.CLICK;
				} else {
					eventType = EventType.ACTION;
				}
				try(DataInputStream v0Stream = new DataInputStream(new FileInputStream(v0Datafile))) {
					try {
						if (str.startsWith("Archived")) {
							// Archived files begin with a leading int that is skipped before the
							// first record.
							v0Stream.readInt();
						}		
						// Reading stops only when a conversion step hits end of stream and throws
						// EOFException; write failures are handled inside
						// processEventAndWriteToFile, so an IOException reaching the outer catch
						// comes from reading.
						while (true) {
							switch (eventType) {
							case OPEN_UP : processEventAndWriteToFile(OpenUpEvent.convertFromOld(OpenUpEventV2.convertFromOld(OpenUpEventV1.convertFromOld(v0Stream))), false); break;
							case CLICK : processEventAndWriteToFile(ClickEvent.convertFromOld(ClickEventV2.convertFromOld(ClickEventV1.convertFromOld(v0Stream))), false); break;
							case ACTION : processEventAndWriteToFile(ActionEvent.convertFromOld(ActionEventV2.convertFromOld(ActionEventV1.convertFromOld(v0Stream))), false); break;
							}
						}
					} catch (EOFException efe) {
						//za stream ends here
						mEventFileOutputStream.flush();
					}
				} catch (IOException e) {
					Tracker.sLogger.logAndNotify("Error during conversion of old event data file, continuing conversion with subsequent files. Was reading event from file " + v0Datafile.getAbsolutePath() + ": " + Util.getStackTrace(e));
					//klappt nicht, weil (welchem Grunde auch immer) - aber wir werden auf jeden Fall das File loeschen,
					//und einen Mail aussenden. So wissen wir, dass wir was klaeren muessen, aber wir sammeln schon mal... 
				}
				if (!v0Datafile.delete()) Tracker.sLogger.logAndNotify("Error during conversion of old event data file, continuing conversion with subsequent files. Error was: Could not delete file " + v0Datafile.getAbsolutePath());
				// Logs progress every tenth file, skipping the last one because the summary line
				// below reports it.
				if (numFile % 10 == 0 && numFile != oldV0FilesInWorkFolder.length) Tracker.sLogger.log(numFile + " files (of " + oldV0FilesInWorkFolder.length + ") converted.");
			}
			Tracker.sLogger.log(numFile + " files (of " + oldV0FilesInWorkFolder.length + ") converted.");
			for (File fileToDelete : new File[] {
					new File(mWorkFolder, "FileTable_TRK_AGENTS.dat"),
					new File(mWorkFolder, "FileTable_TRK_AGENTSVersion.dat"),
					new File(mWorkFolder, "FileTableTOC_TRK_AGENTS.dat"),
					new File(mWorkFolder, "AppendTableVersion_TRK_OPEN_UPS.dat"),
					new File(mWorkFolder, "AppendTableVersion_TRK_CLICKS.dat"),
					new File(mWorkFolder, "AppendTableVersion_TRK_ACTIONS.dat")}) {
				if (fileToDelete.exists()) {
					if (!fileToDelete.delete()) Tracker.sLogger.logAndNotify("Error during conversion of old event data file, continuing conversion with subsequent files. Error was: Could not delete file " + fileToDelete.getAbsolutePath());				
				}
			}


			Tracker.sLogger.log("V0 Data conversion complete (last event file was " + NAME_PREFIX + mEventFileIndex + NAME_SUFFIX +
					") - events will now be transferred to LUI. This may take a while, please be patient!");
			convertedV0 = true;
		}

		//Check for transfer when V1
		File[] oldV1FilesInWorkFolder = mWorkFolder.listFiles(new FilenameFilterStartsWith("Events_", ".dat"));
		// Unlike V0, V1 and V2 files store a type code byte before each record.
		if (oldV1FilesInWorkFolder != null && oldV1FilesInWorkFolder.length > 0) {
			Tracker.sLogger.log("Converting V1 data to new format");
			int numFile = 0;
			for (File v1DataFile : oldV1FilesInWorkFolder) {
				numFile++;
				try(DataInputStream v1Stream = new DataInputStream(new FileInputStream(v1DataFile))) {
					try {
						while (true) {
							EventType eventType = EventType.fromCode(v1Stream.readByte());
							//dieses komische sich herueberhangeln stellt sicher, dass wir im "Fehlerfalle" auch nochmal an die
							//EOFException kommen - grrrr, ansonsten kommt man ueber readByte hinaus...
							if (eventType == null) continue;
							switch (eventType) {
							case OPEN_UP : processEventAndWriteToFile(OpenUpEvent.convertFromOld(OpenUpEventV2.convertFromOld(OpenUpEventV1.readFromV1Stream(v1Stream))), false); break;
							case CLICK : processEventAndWriteToFile(ClickEvent.convertFromOld(ClickEventV2.convertFromOld(ClickEventV1.readFromV1Stream(v1Stream))), false); break;
							case ACTION : processEventAndWriteToFile(ActionEvent.convertFromOld(ActionEventV2.convertFromOld(ActionEventV1.readFromV1Stream(v1Stream))), false); break;
							default :
								//Fehler! das kann nicht vorkommen!
								throw new Error();
							}
						}
					} catch (EOFException efe) {
						//za stream ends here
						mEventFileOutputStream.flush();
					}
				} catch (IOException e) {
					Tracker.sLogger.logAndNotify("Error during conversion of old event data file, continuing conversion with subsequent files. Was reading event from file " + v1DataFile.getAbsolutePath() + ": " + Util.getStackTrace(e));
					//klappt nicht, weil (welchem Grunde auch immer) - aber wir werden auf jeden Fall das File loeschen,
					//und einen Mail aussenden. So wissen wir, dass wir was klaeren muessen, aber wir sammeln schon mal... 
				}
				
				if (!v1DataFile.delete()) Tracker.sLogger.logAndNotify("Error during conversion of old event data file, continuing conversion with subsequent files. Error was: Could not delete file " + v1DataFile.getAbsolutePath());
				if (numFile % 10 == 0 && numFile != oldV1FilesInWorkFolder.length) Tracker.sLogger.log(numFile + " files (of " + oldV1FilesInWorkFolder.length + ") converted.");
			}	
			Tracker.sLogger.log(numFile + " files (of " + oldV1FilesInWorkFolder.length + ") converted.");
		}

		//Check for transfer when V2
		File[] oldV2FilesInWorkFolder = mWorkFolder.listFiles(new FilenameFilterStartsWith("EventsV2_", ".dat"));
		if (oldV2FilesInWorkFolder != null && oldV2FilesInWorkFolder.length > 0) {
			Tracker.sLogger.log("Converting V2 data to new format");
			int numFile = 0;
			for (File v2DataFile : oldV2FilesInWorkFolder) {
				numFile++;
				try(DataInputStream v2Stream = new DataInputStream(new FileInputStream(v2DataFile))) {
					try {
						while (true) {
							EventType eventType = EventType.fromCode(v2Stream.readByte());
							//dieses komische sich herueberhangeln stellt sicher, dass wir im "Fehlerfalle" auch nochmal an die
							//EOFException kommen - grrrr, ansonsten kommt man ueber readByte hinaus...
							if (eventType == null) continue;
							switch (eventType) {
							case OPEN_UP : processEventAndWriteToFile(OpenUpEvent.convertFromOld(OpenUpEventV2.readFromV2Stream(v2Stream)), false); break;
							case CLICK : processEventAndWriteToFile(ClickEvent.convertFromOld(ClickEventV2.readFromV2Stream(v2Stream)), false); break;
							case ACTION : processEventAndWriteToFile(ActionEvent.convertFromOld(ActionEventV2.readFromV2Stream(v2Stream)), false); break;
							default :
								//Fehler! das kann nicht vorkommen!
								throw new Error();
							}
						}
					} catch (EOFException efe) {
						//za stream ends here
						mEventFileOutputStream.flush();
					}
				} catch (IOException e) {
					Tracker.sLogger.logAndNotify("Error during conversion of old event data file, continuing conversion with subsequent files. Was reading event from file " + v2DataFile.getAbsolutePath() + ": " + Util.getStackTrace(e));
					//klappt nicht, weil (welchem Grunde auch immer) - aber wir werden auf jeden Fall das File loeschen,
					//und einen Mail aussenden. So wissen wir, dass wir was klaeren muessen, aber wir sammeln schon mal... 
				}
				
				if (!v2DataFile.delete()) Tracker.sLogger.logAndNotify("Error during conversion of old event data file, continuing conversion with subsequent files. Error was: Could not delete file " + v2DataFile.getAbsolutePath());
				if (numFile % 10 == 0 && numFile != oldV2FilesInWorkFolder.length) Tracker.sLogger.log(numFile + " files (of " + oldV2FilesInWorkFolder.length + ") converted.");
			}	
			Tracker.sLogger.log(numFile + " files (of " + oldV2FilesInWorkFolder.length + ") converted.");
		}
		for (File fileToDelete : new File[] {
				new File(mWorkFolder, "FileTable_TRK_REDIRECTS.dat"),
				new File(mWorkFolder, "FileTable_TRK_REDIRECTSVersion.dat"),
				new File(mWorkFolder, "FileTableTOC_TRK_REDIRECTS.dat")}) {
			if (fileToDelete.exists()) {
				if (!fileToDelete.delete()) Tracker.sLogger.logAndNotify("Error during conversion of old event data file, continuing conversion with subsequent files. Error was: Could not delete file " + fileToDelete.getAbsolutePath());				
			}
		}
		// Closes the file holding converted V0 events so new live events start in a file of their
		// own.
		if (convertedV0) {
			startNewEventFile();
		}
	}

	/**
	 * Prepares a backup of the event files and hands the copying to a BackupThread; only one
	 * backup may run at a time, and a second call throws until the running one has finished.
	 */
	public void startBackupThread(TRKBackupSlave pBackupSlave, File pBackupFolder) throws ZXBackupException {
		synchronized (BACKUP_SYNC) {
			if (mBackupThread != null) {
				throw new ZXBackupException("Backup for EventQueue already running");
			}

			File[] activeEventFiles;
			try {
				// Both locks are taken in the same order processEventAndWriteToFile uses, so
				// neither thread can hold one while waiting for the other.
				synchronized (FILE_QUEUE_EVENT_WRITE_SYNC) {
				synchronized (FILE_QUEUE_FILE_CREATE_OR_DELETE_SYNC) {
					//Zuerst NextFileIndex.dat ins Backup-Verzeichnis kopieren
					IOUtil.copyFile(new File(mWorkFolder, NEXT_EVENT_FILE_INDEX_FILE), new File(pBackupFolder, NEXT_EVENT_FILE_INDEX_FILE));
	
					// Listed before the switch to a new file, so the list includes the file being
					// written, which startNewEventFile then closes; the new file is not part of
					// this backup.
					activeEventFiles = mWorkFolder.listFiles(new FilenameFilterStartsWith(NAME_PREFIX, NAME_SUFFIX));

					startNewEventFile();
					// Replaces any names left from an earlier backup, so each listed file now
					// needs both the backup and one other deleteFile call before it is removed.
					mFilesNotBackedUpAndNotTransferred.clear();
					if (activeEventFiles != null) {
						for (File activeEventFile : activeEventFiles) {
							mFilesNotBackedUpAndNotTransferred.add(activeEventFile.getName());
						}
					}
				}
				}
			} catch (InternalServerException | IOException e) {
				throw new ZXBackupException("Error preparing event files for backup", e);
			}
			
			mBackupThread = new BackupThread(pBackupSlave, pBackupFolder, activeEventFiles);
			mBackupThread.start();
		}
	}
	
	/**
	 * Copies the files listed at backup start into the backup folder and reports the outcome to
	 * the backup slave; it relies on those files being closed, which startBackupThread ensures.
	 */
	private class BackupThread extends Thread {
		private final TRKBackupSlave mBackupSlave;
		private final File mBackupFolder;
		private final File[] mFiles;
		
		private BackupThread(TRKBackupSlave pBackupSlave, File pBackupFolder, File[] pFiles) {
			super("EventQueueBackupThread");
			mBackupSlave = pBackupSlave;
			mBackupFolder = pBackupFolder;
			mFiles = pFiles;
		}

		@Override
		public void run() {
			File fileToBackup = null;
			try {
				try {
					for (File file : mFiles) {
						fileToBackup = file;
						// Empty files are not copied but are still passed to deleteFile so their
						// pending entry is handled.
						if (file.length() > 0) IOUtil.copyFile(file, new File(mBackupFolder, file.getName()));
						deleteFile(file, true);
					}
					mBackupSlave.endBackup(true, "EventQueue: " + mFiles.length + " files plus " + NEXT_EVENT_FILE_INDEX_FILE + " successfully backed up.");
				} catch (IOException e) {
					// fileToBackup names the file being processed when the copy failed; files
					// after it are neither copied nor passed to deleteFile.
					mBackupSlave.endBackup(false, "Error during backup of event queue files (" + fileToBackup + "):\r\n" + Util.getStackTrace(e));
				}
			} finally {
				//Im finally, damit der laufende Backup auch bei ungefangenen Exceptions zurueckgesetzt wird
				synchronized (BACKUP_SYNC) {
					mBackupThread = null;
				}
			}
		}
	}
}
