package com.mitevik.trk;

import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.store.ActionEvent;
import com.mitevik.trk.store.ClickEvent;
import com.mitevik.trk.store.EventQueue;
import com.mitevik.trk.store.EventType;
import com.mitevik.trk.store.OpenUpEvent;
import com.mitevik.trk.store.TrackingEvent;
import com.mitevik.trk.store.ZXTableException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

/**
 * Manages the communication socket used to send tracked events to the LUI applications.
 * Opens the server socket on the configured port and handles incoming connections one at a time.
 */
public class CommSocketManager extends Thread {
	/**
	 * Signal byte sent by LUI to acknowledge an event and request the next one.
	 */
	public final static byte SIGNAL_NEXT_EVENT = (byte)'U';
	
	/**
	 * Signals that there are currently no more events in the queue
	 */
	private final static byte SIGNAL_NO_MORE_EVENTS = (byte)-1; 
	
	/**
	 * Minimum time between two log entries when sending events to LUI. If this timespan is exceeded, an
	 * entry with the number of transferred events is written to the log file.
	 */
	private static final long WAIT_TIME_BETWEEN_TWO_LOG_ENTRIES = 10L * 60L * 1000L; // 10 minutes in ms
	
	/**
	 * Set on the first call of createCommSocketManager and never reset, so every later call fails.
	 */
	private static boolean sIsCreated;
	
	/**
	 * Creates a new comm socket manager, which will open the server socket and manage incoming
	 * connections.
	 * @param	pPort	The port on which this process will accept connections attempts from LUI.
	 * @return	An instance of this class.
	 * @throws	SingletonException	If the method was called more than once. Only one instance of this class may exist.
	 */
	public static CommSocketManager createCommSocketManager(int pPort) throws SingletonException {
		if (sIsCreated) throw new SingletonException("CommSocketManager may be instantiated only once");
		sIsCreated = true;
		return new CommSocketManager(pPort);
	}
	
	/**
	 * The port the next server socket binds to. A socket that is already open keeps its port until
	 * setmPort closes it.
	 */
	private int mPort;
	
	/**
	 * Server socket used to accept incoming connections from LUI.
	 */
	private ServerSocket mServerSocket;
	
	/**
	 * This is used by getTicket() to generate a random numeric ticket, and by isTicketInvalid() to verify the validity
	 * of a ticket.
	 */
	private Hashtable<Long, Long> mValidTickets = new Hashtable<Long, Long>();
	
	/**
	 * Used by getTicket().
	 */
	private Random mRandom = new SecureRandom();
	
	/**
	 * Holds the value from the most recent LUI connection that passed the ticket check. It is null
	 * until then.
	 */
	private String mSubscriberPagesServerContext;
	
	/**
	 * Instantiates a new communication socket manager and starts our own thread.
	 * @param	pPort	The port on which this process will accept connections attempts from LUI.
	 */
	private CommSocketManager(int pPort) {
		super("CommSocketManager");
		setmPort(pPort);
		// The thread is started only after mPort is set, so the first server socket binds to the
		// requested port.
		start();
	}
	
	public int getmPort() {
		return mPort;
	}

	public void setmPort(int pmPort) {
		// With assertions enabled, the assert expression replaces pmPort with the result of
		// instanceOffsetInt before it is stored. With assertions disabled, the given port is
		// stored unchanged.
		assert (pmPort = DevelopmentUtilLib.instanceOffsetInt(pmPort)) != -1;
		mPort = pmPort;
		// Null until run() has opened the first socket. Closing it makes the pending accept()
		// throw, and run() then opens a new socket on mPort.
		if(mServerSocket != null){
			try{
				mServerSocket.close();// this will make the socket-listener rebind the socket on the new port
			}
			catch(IOException|RuntimeException|Error e){}
		}
	}

	/**
	 * @return the mSubscriberPagesServerContext
	 */
	public String getmSubscriberPagesServerContext() {
		return mSubscriberPagesServerContext;
	}

	/**
	 * Loop that opens the server socket for each incoming connection and handles that connection.
	 */
	@Override
	public void run() {
		// The outer loop retries every minute when the socket cannot be created. The inner loop
		// serves one connection per freshly created server socket, so connections are never
		// handled in parallel.
		for (;;) {
			try {
				for (;;) {
					try (ServerSocket lSocket = createServerSocket()) {
						// Published so that setmPort can close it from another thread.
						mServerSocket = lSocket;
						try (Socket lLUISocket = lSocket.accept()) {
							handleConnection(lLUISocket);
						} catch (IOException e) {
							Tracker.sLogger.log("Tracker communication server socket got exception while waiting for client connection - possible change of port? Underlying problem was: " + Util.getStackTrace(e));
						} catch (RuntimeException | Error e) {
							Tracker.sLogger.logAndNotify("Error while transferring events to LUI: " + Util.getStackTrace(e));
						}
					}
				}
			} catch (IOException | RuntimeException | Error e) {
				Tracker.sLogger.log("Tracker communication server socket could not be created on port " + mPort + ". Trying again in 1 min. Underlying problem was: " + Util.getStackTrace(e));
				try { Thread.sleep(60 * 1000L); } catch (InterruptedException e1) {}
			}
		}
	}
	
	private ServerSocket createServerSocket() throws IOException {
		if (Tracker.getSSLFactoryProvider() != null) {
			Tracker.sLogger.log("Secured (SSL) Tracker communication server socket opened on port " + mPort);
			return Tracker.getSSLFactoryProvider().getSSLServerSocketFactory().createServerSocket(mPort);
		} else {
			Tracker.sLogger.log("Tracker communication server socket opened on port " + mPort);
			return new ServerSocket(mPort);
		}
	}
	
	private void handleConnection(Socket pSocket) {
		try {
			// LUI must send an 8-byte ticket, then a modified-UTF context string, then
			// SIGNAL_NEXT_EVENT. Any deviation ends the connection before anything is sent.
			Tracker.sLogger.log("Tracker communication socket received connection from " + ((InetSocketAddress)pSocket.getRemoteSocketAddress()).getHostString());
			
			DataInputStream lInputStream = new DataInputStream(pSocket.getInputStream());

			if (isTicketInvalid(lInputStream.readLong())) {
				Tracker.sLogger.log("Invalid ticket received from LUI, closing event transfer connection");
				return;
			}
			
			try { // binding mSubscriberPagesServerContext to the value read from the connection to LUI.
				this.mSubscriberPagesServerContext = lInputStream.readUTF();
			} catch (IOException eh) {
				Tracker.sLogger.log("Invalid subscriber page server context received from LUI, closing event transfer connection. Error was: " + Util.getStackTrace(eh));
				return;
			}
		
			final byte lFirstSignal = lInputStream.readByte();
			if (lFirstSignal != SIGNAL_NEXT_EVENT) {
				Tracker.sLogger.log("Invalid signal " + lFirstSignal + " received from LUI, closing event transfer connection");
				return;
			}

			EventQueue lQueue = EventQueue.getInstance();
			
			// This stream is buffered, so every write sequence below must be flushed before
			// waiting on LUI.
			DataOutputStream lOutputStream = new DataOutputStream(new BufferedOutputStream(pSocket.getOutputStream()));
			
			// Main transfer loop. It iterates over all available event files, starting with the earliest one, and transfers
			// each event to LUI, expecting the signal byte SIGNAL_NEXT_EVENT as acknowledgement of every transferred event.
			// The loop only ends when LUI closes the connection or sends an invalid signal; the resulting exceptions are
			// caught at the end of this method.
			
			long lCurrentFile = -1L;
			
			while (true) {
				final Long lNextFile = lQueue.getFirstEventFileIndex(lCurrentFile);
				if (lNextFile == null) {
					// no more events or files, signal this to LUI
					lOutputStream.writeByte(SIGNAL_NO_MORE_EVENTS);
					lOutputStream.flush();
					// wait for a new event file here.
					lQueue.waitForNextEventFile();
					// The queue is asked again from the same lCurrentFile, so a file created
					// during the wait is found.
					continue;
				}
				
				lCurrentFile = lNextFile;
				File lFile = new File(lQueue.getWorkFolder(), "EventsV3_" + lNextFile + ".dat");
				
				long lLogTime = System.currentTimeMillis();
				int lEventsSinceLastLogEntry = 0;
				
				RandomAccessFile lInputDataStream = null;
				boolean lDeleteFile = false;
				
				try {
					lInputDataStream = new RandomAccessFile(lFile, "r");
					CorruptedEventRecordException lFirstError = null;
					int lTotalErrorCount = 0;
					Tracker.sLogger.log("EventQueue File -> LUI: Starting to process event file " + lFile.getName());
					for (int i = 0;;) { // i is the index of the next event to transfer from this file.
						// Checked before the count is read. When the file is no longer current,
						// the count taken afterwards is its final one.
						boolean lCurrentFileIsStillBeingFilledUp = lQueue.isCurrentEventFile(lNextFile);
						int lEventCountInFile = lQueue.getEventCountInFile(lNextFile);
						// i is not reset between passes, so after a wait only the newly appended
						// events are sent.
						for (; i < lEventCountInFile; i++) {
							try {

								// The flag is false for the last event currently known, even if
								// more events get appended later.
								transferEvent(lInputDataStream, lOutputStream, lNextFile, i, i < (lEventCountInFile - 1));

								final byte lSecondSignal = lInputStream.readByte();
								if (lSecondSignal != SIGNAL_NEXT_EVENT) {
									Tracker.sLogger.log("Invalid signal " + lSecondSignal + " received from LUI, aborting event transfer");
									// The file is kept, so the next connection sends it again from
									// its first record.
									return;
								}
							
								lEventsSinceLastLogEntry++;
								if (System.currentTimeMillis() - lLogTime > WAIT_TIME_BETWEEN_TWO_LOG_ENTRIES) {
									Tracker.sLogger.log("EventQueue File -> LUI: Transferred " + lEventsSinceLastLogEntry + " events to LUI (since the last log entry)");
									lLogTime = System.currentTimeMillis();
									lEventsSinceLastLogEntry = 0;
								}
							
							} catch(CorruptedEventRecordException e) { // Corrupt event record, skip this entry and move on; errors are logged once the file is done.
								// For a corrupt record nothing is sent and no acknowledgement is
								// read.
								lTotalErrorCount++;
								if (lFirstError == null) lFirstError = e;
							}
						}
						
						if (lCurrentFileIsStillBeingFilledUp) {
							// Sent after each drained pass, so LUI sees the end of the data even
							// while the file is still open.
							lOutputStream.writeByte(SIGNAL_NO_MORE_EVENTS);
							lOutputStream.flush();
							// wait until further events are appended to this file
							lQueue.waitForNextEventInFileQueue(lNextFile, i);
							continue;
						}

						break;
					}
					if (lTotalErrorCount > 0) Tracker.sLogger.logAndNotify("Could not read " + lTotalErrorCount + " event records from file " + lFile.getAbsolutePath() + ". First error (at position " + lFirstError.mRecordPosition + "): " + Util.getStackTrace(lFirstError.getCause()));
					// Reached only once the file is no longer current and every record was either
					// sent or counted as corrupt.
					lDeleteFile = true;
				} catch (FileNotFoundException e) {
					if (lFile.exists()) { // File exists but we can't read it.
						Tracker.sLogger.logAndNotify("EventQueue: Error opening event file " + lFile.getAbsolutePath() + " for transfer to LUI - event transfer is suspended. Will try again in 10 minutes. Error was: " + Util.getStackTrace(e));
						// This blocks the open connection, and LUI receives nothing in the
						// meantime.
						try { Thread.sleep(10L * 60L * 1000L); } catch (InterruptedException e1) {} // Sleep 10 min
						lCurrentFile--; // Will try to read from this file again in the next loop iteration.
					} else {
						Tracker.sLogger.logAndNotify("EventQueue: Could not open event file " + lFile.getAbsolutePath() + ". File no longer exists.");
						lDeleteFile = true;
					}
				} finally {
					if (lInputDataStream != null) {
						try {
							lInputDataStream.close();
						} catch (Exception e) {
							Tracker.sLogger.logAndNotify("EventQueue: Error closing event file " + lFile.getAbsolutePath() + ". Error was: " + Util.getStackTrace(e));
						}
					}
				}
			
				if (lDeleteFile) {
					Tracker.sLogger.log("EventQueue File -> LUI: Event file " + lFile.getName() + " completely processed - deleting file.");
					try {
						// The file is deleted while holding the tracker gatekeeper.
						Tracker.GATEKEEPER.enter();
						lQueue.deleteFile(lFile, false);
					} finally {
						Tracker.GATEKEEPER.exit();
					}
				}
			
			}
		
		} catch (EOFException e) {
			// This is also how a connection ends when LUI simply disconnects.
			Tracker.sLogger.log("Connection unexpectedly closed while transferring events to LUI (EOFException)");
		} catch (IOException e) {
			Tracker.sLogger.logAndNotify("IOError while transferring events to LUI: " + Util.getStackTrace(e));
		}
	}
	
	/**
	 * Reads one event from the event queue file and writes it to the communication socket.
	 * 
	 * @param pRos	The event file to read from. Its cursor position is changed by this method.
	 * @param pDos	The DataOutputStream to use.
	 * @param pFileIndex	Will be written on the pDos (for ACK & SN)
	 * @param pEventIndex	The number of the event that is to be processed.
	 * @param pMoreEventsComing	Whether further events of the current batch follow this one.
	 * @throws IOException If writing to the socket fails.
	 * @throws CorruptedEventRecordException If the event record could not be read from the file.
	 */
	private void transferEvent(RandomAccessFile pRos, DataOutputStream pDos, long pFileIndex, int pEventIndex, boolean pMoreEventsComing) throws IOException, CorruptedEventRecordException {
		// Read the event from the queue file.
		EventType lEventType;
		TrackingEvent lEvent;
		// Records have a fixed length, so event 3 starts at byte 3 *
		// MAX_ROW_LENGTH_INCLUDING_TYPE. The long cast keeps the product from overflowing int.
		try {
			// Position of the event record
			pRos.seek((long) pEventIndex * EventQueue.MAX_ROW_LENGTH_INCLUDING_TYPE);
			// Decode
			lEventType = EventType.fromCode(pRos.readByte());
			// RuntimeExceptions and Errors from decoding become CorruptedEventRecordException.
			// IOExceptions from the file are not wrapped and end the whole connection.
			if (lEventType == null) throw new Error("null type");
			switch (lEventType) {
				case OPEN_UP: lEvent = new OpenUpEvent(pRos); break;
				case CLICK: lEvent = new ClickEvent(pRos); break;
				case ACTION: lEvent = new ActionEvent(pRos); break;
				default: throw new Error("Unknown type " + lEventType);
			}
		} catch (RuntimeException | Error e) {
			throw new CorruptedEventRecordException(e, (long) pEventIndex * EventQueue.MAX_ROW_LENGTH_INCLUDING_TYPE);
		}

		// Write it to the communication socket.
		pDos.writeByte(lEventType.mCode);
		// Wire record order is: type code, file index, event index, event body, more-events flag.
		pDos.writeLong(pFileIndex);
		// Only the low 16 bits of the event index are written.
		pDos.writeShort(pEventIndex);
		lEvent.write(pDos);
		pDos.writeBoolean(pMoreEventsComing);
		// Flushed per event because LUI acknowledges each event before the next one is sent.
		pDos.flush();
	}
	
	
	/**
	 * Removes obsolete jobs from the TRK jobs table. Illegal refs are logged and ignored.
	 * @param	pJobRefs	An array of job refs to delete.
	 * @throws	IOException	If deletion of a row in the jobs table failed.
	 */
	public void deleteJob(int... pJobRefs) throws IOException {
		try {
			Tracker.GATEKEEPER.enter();
			for (int lJobRef: pJobRefs) {
				// Entries of -1 are skipped without logging.
				if (lJobRef == -1) continue;
				try {
					Tracker.sJobsTable.deleteRow(lJobRef);
					Tracker.sLogger.log("Deleted job with ref " + lJobRef + " from TRK");
				} catch (IllegalArgumentException e) {
					Tracker.sLogger.log("TRK tried to delete job with ref " + lJobRef + " - ignored because of illegal ref (may have been deleted earlier)");
					continue;
				} catch (ZXTableException e) {
					throw new IOException("Error deleting job with ref " + lJobRef + ": " + Util.getStackTrace(e));
				}
			}
		} finally {
			Tracker.GATEKEEPER.exit();
		}
	}
	
	
	/**
	 * Generates a ticket and returns it for use in communication with the LUI.
	 */
	public long getTicket() {
		// Expired tickets are purged each time a ticket is issued, so the table only holds tickets
		// requested within the last 10 s.
		synchronized (mValidTickets) {
			Iterator<Long> lIter = mValidTickets.keySet().iterator();
			while (lIter.hasNext()) {
				Long lTicket = lIter.next();
				if (mValidTickets.get(lTicket) < System.currentTimeMillis()) lIter.remove(); // Getting rid of expired tickets.
			}
		}
		Long lTicket;
		do {
			lTicket = mRandom.nextLong();
		} while (mValidTickets.containsKey(lTicket)); // Never hand out a ticket that is currently valid.
		
		// Write ticket into validtickets hashtable
		mValidTickets.put(lTicket, System.currentTimeMillis() + 10L * 1000L); // 10s validity from now
		return lTicket;
	}
	

	/**
	 * Verifies previously assigned tickets. A ticket can only be used once.
	 * @param pTicket	The ticket received from LUI.
	 * @return False if the ticket is a valid ticket assigned not more than 10s ago, true if not.
	 */
	private boolean isTicketInvalid(long pTicket) {
		Long lExpirationTime = mValidTickets.get(pTicket);
		if (lExpirationTime == null) return true;

		// The ticket is removed before the expiry check, so it is consumed even when it turns out
		// to be expired.
		mValidTickets.remove(pTicket);
		// A ticket whose expiry time equals the current time counts as expired.
		return lExpirationTime <= System.currentTimeMillis();
	}
	
	/**
	 * Signals an event record that could not be read from an event file.
	 */
	private static class CorruptedEventRecordException extends Exception {
		public final long mRecordPosition;
		private CorruptedEventRecordException(Throwable pCause, long pRecordPosition) {
			super(pCause);
			mRecordPosition = pRecordPosition;
		}
	}
	
}
