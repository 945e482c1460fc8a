/*
 * Pulls tracked events from the Tracker over a ticketed socket and writes them to the main
 * database's events table, and also stores social events through a queue run on one background
 * thread. importEvents gets a ticket, sends a handshake, then reads one event record per
 * acknowledgement and passes only events newer than the last committed (file index, event ID)
 * position to handleEvent. handleEvent opens a transaction on the first valid event by entering
 * the gatekeeper, taking the insert mutex and preparing statements, then stages inserts and
 * per-variant counts and commits in chunks. Cleanup releases the statements, connection, mutex and
 * gate, and the next valid event reacquires them. insertEvent does the same count-or-delete and
 * insert work as a queued task, and both paths add to the static commit counter.
 */
package com.mitevik.lui.report;

import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SemaphoreWrapper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.EventsIDTable;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.trk.TrackingReferenceIDs;
import com.mitevik.trk.store.ActionEvent;
import com.mitevik.trk.store.ClickEvent;
import com.mitevik.trk.store.EventType;
import com.mitevik.trk.store.OpenUpEvent;
import com.mitevik.trk.store.TrackingEvent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Opens a connection to the Tracker and retrieves tracked events from it.
 * Inserts retrieved events into the main database.
 */
public class TrackingDataImporter {
  /** Highest value for random ID stored in events database for each event */
  public static final int MAX_RANDOM_ID = Integer.MAX_VALUE;

  /**
   * Non-null only while an import transaction is open; handleEvent uses null as the signal to
   * enter the gate, take the mutex and prepare statements.
   */
  private Connection mDBConnection;
  private PreparedStatement mStmtInsertEvent;
  private PreparedStatement mStmtDeleteEventsOfDeletedJobs;
  private PreparedStatement mStmtUpdateEventCounts;
  private PreparedStatement mStmtUpdateEventID;
  /**
   * Valid events staged since the last commit; reaching 1000 forces a commit.
   */
  private int mCommitCount;
  /**
   * Rows added to the current JDBC batch; the batch is flushed when this reaches 100.
   */
  private int mBatchCount;
  private boolean mIsBatchInsertSupported;
  /**
   * Position of the last committed event, updated only after a commit; importEvents skips any
   * event at or before it, so resent events are not stored twice.
   */
  private long mMaxCommittedEventFileIndex;
  private short mMaxCommittedEventID;
  /**
   * Events staged per (job ref, content variant ref) since the last count flush;
   * updateEventCountsAndIDInDB adds them to the jobs table and clears the map.
   */
  private final HashMap<VariantKey,Integer> mEventCountsPerJobRef = new HashMap<VariantKey,Integer>();
  /**
   * Set once INSERT_MUTEX is acquired, so cleanup releases the mutex at most once per acquisition.
   */
  private boolean mHasInsertMutex;
  /**
   * Job ref to job ID cache for open-up events; an empty string marks a job whose opens are not
   * registered in the social sharing counts.
   */
  private final HashMap<Integer,String> mJobRefToJobIDMapping = new HashMap<Integer,String>();

  /**
   * Stack trace text of the last reported exception, so a repeated failure is logged without
   * another notification.
   */
  private static String sLastLoggedErrorReason;
  /**
   * Created and started when the class loads; runs every insertEvent task one at a time in the
   * order queued.
   */
  private static final EventInserterThread sEventInserterThread = new EventInserterThread();
  /**
   * Volatile so getEventCommitCount reads the latest value without locking; writes go through the
   * synchronized incrementEventCommitCount.
   */
  private static volatile int sEventCommitCount;

  /** Timeout for reading from Tracker socket. */
  private static final int SOCKET_READ_TIMEOUT = 240000; // 4 minutes

  /**
   * Starts from the committed position passed in, so the first transfer skips events already
   * stored.
   */
  public TrackingDataImporter(long bfMaxCommittedEventFileIndex, short bfMaxCommittedEventID) {
    USER_AGENT_PARSER.getAndInitParser(LUIMain.sLogger);
    mMaxCommittedEventFileIndex = bfMaxCommittedEventFileIndex;
    mMaxCommittedEventID = bfMaxCommittedEventID;
  }

  /**
   * Initiates the ticket process for tracked events. Retrieves all events not yet inserted into the database from ZX Tracker,
   * and inserts them into the LUI database.
   */
  public void importEvents() {
    // ticket[0] is sent back to the Tracker as the first value on the socket, and ticket[1] is the
    // port to connect to.
    long[] ticket;
    try {
      LUIMain.sLogger.log("TrackingEventManager opens event transfer connection. Asking for ticket at " + LUIMain.getTrackerWrapper().getRemoteHost() + ":" + LUIMain.getTrackerWrapper().getRMIPort());
      // A remote failure is only logged, without notification; other runtime failures go through
      // handleException so repeats are not re-notified.
      ticket = LUIMain.getTrackerWrapper().getTicket();
    } catch (ZXRemoteException e) {
      LUIMain.sLogger.log("TrackingEventManager could not connect to Tracker to initiate event transfer. Trying again in 1min.");
      return;
    } catch (RuntimeException | Error e1) {
      handleException(e1);
      return;
    }
    // The read loop has no normal exit, so the import ends only by an exception, such as end of
    // stream or a read blocked past SOCKET_READ_TIMEOUT; try-with-resources then closes the
    // socket.
    try (Socket sock = openSocketToTracker(ticket, LUIMain.getTrackerWrapper().getRemoteHost())) {
      sock.setSoTimeout(SOCKET_READ_TIMEOUT);

      DataOutputStream out = new DataOutputStream(sock.getOutputStream());
      // Handshake order is ticket value, server context string, then 'U'; the same 'U' is sent
      // after each record to ask for the next one.
      out.writeLong(ticket[0]);
      out.writeUTF(HostedUtil.getSubscriberPagesServerContext((CacheScope) null));
      out.writeByte('U');
      out.flush();

      LUIMain.sLogger.log("TrackingEventManager starts reading incoming data");
      DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
      while (true) {
        // A byte of -1 is not treated as an event code; it is skipped without sending an
        // acknowledgement.
        byte firstByte = in.readByte();
        if (firstByte == -1) {
          continue;
        }
        EventType eventType = EventType.fromCode(firstByte);
        if (eventType == null) {
          // An unknown code aborts the whole transfer, because the record length, and so the
          // stream position, can't be known.
          throw new InternalServerException("Unknown event type code " + firstByte + " in input stream from TRK");
        }
        // Record layout: type code, file index (long), event ID (short), the body read by the
        // event class, then a boolean saying whether more events follow.
        long eventFileIndex = in.readLong();
        short eventID = in.readShort();
        TrackingEvent trackingEvent;
        switch (eventType) {
          case OPEN_UP:
            trackingEvent = new OpenUpEvent(in);
            break;
          case CLICK:
            trackingEvent = new ClickEvent(in);
            break;
          case ACTION:
            trackingEvent = new ActionEvent(in);
            break;
          default:
            throw new Error();
        }
        boolean hasMoreEvents = in.readBoolean();

        if (trackingEvent.getUserID().isEmpty()) {
          // Blank recipient ID caused by garbled URL?
          LUIMain.sLogger.log(getClass().getSimpleName() + " skipped event record with missing recipient id, probably caused by garbled URL?.");
        }
        else if (trackingEvent.getUserID().length() != trackingEvent.getUserID().codePointCount(0, trackingEvent.getUserID().length())) {
          // Recipient ID contains characters outside the basic multilingual plane
          LUIMain.sLogger.log(getClass().getSimpleName() + " skipped event record with unsupported data in recipient id, probably caused by garbled URL?.");
        }
        else if ((eventFileIndex == mMaxCommittedEventFileIndex && eventID > mMaxCommittedEventID) || (eventFileIndex != mMaxCommittedEventFileIndex && eventFileIndex > mMaxCommittedEventFileIndex)) {
          // An event is new if it is in the committed file with a higher ID, or in a later file.
          // With committed position (5, 10): (5, 11) and (6, 0) are handled; (5, 10) and (4, 99)
          // are skipped.
          handleEvent(eventType, trackingEvent, hasMoreEvents, eventFileIndex, eventID);
        }
        // Every record is acknowledged, whether stored or skipped, so skipped records do not stall
        // the stream.
        out.writeByte('U');
        out.flush();
      }
    } catch (SQLException | IOException | InternalServerException | RuntimeException | Error e) {
      handleException(e);
    } finally {
      // Runs on every exit from the transfer, which is always through an exception, releasing the
      // connection, mutex and gate even if a transaction was still open.
      cleanupDatabaseConnectionAndInsertMutexAndGatekeeper();
    }
  }

  /**
   * Compares the full stack trace text with the last reported one, so a failure that keeps
   * recurring notifies once and is then only logged.
   */
  private static void handleException(Throwable e) {
    String reason = Util.getStackTrace(e);
    if (!Util.areObjectsEqual(reason, sLastLoggedErrorReason)) {
      LUIMain.sLogger.logAndNotify("TrackingEventManager encountered exception: " + reason);
      sLastLoggedErrorReason = reason;
    }
    else {
      LUIMain.sLogger.log("TrackingEventManager encountered exception (same exception as before).");
    }
  }

  private Socket openSocketToTracker(long[] ticket, String hostName) throws IOException {
    // The port comes from the ticket and the host from the tracker wrapper; an SSL socket is used
    // when a factory provider is configured, a plain socket otherwise.
    int port = (int) ticket[1];
    if (LUIMain.getSSLFactoryProvider() != null) {
      LUIMain.sLogger.log("TrackingEventManager opening secure SSL socket to " + hostName + ":" + port);
      return LUIMain.getSSLFactoryProvider().getSSLSocketFactory().createSocket(hostName, port);
    }
    else {
      LUIMain.sLogger.log("TrackingEventManager opening socket to " + hostName + ":" + port);
      return new Socket(hostName, port);
    }
  }

  /**
   * Inserts a new social media event into the events access log database.
   * <p /><strong>THREAD SAFE</strong>
   * @param eventType - Type of social event.
   * @param numberOfEvents - How many social events to insert.
   * @param jobRef - Reference to the job.
   * @param contentVariantRef - Reference to the content variant whose advanced social sharing code was clicked.
   * @param recipientIDAsSpecifiedInSocialLink - User ID that was specified on the {@code Post this to X} link.
   * @param clickTime - Time the click occurred.
   * @param clickIP - IP address of the phone/PC from doing the click.
   * @param applicationTypeRef - Reference of application type where post in was shared.
   * @param itemBodyType - Type of item body that was clicked (optional).
   * @param userAgent - User Agent String (optional).
   * @throws InternalServerException
   */
  public static void insertEvent(final EventType eventType, final int numberOfEvents, final int jobRef, final int contentVariantRef, final ZRecipientID recipientIDAsSpecifiedInSocialLink,
      final long clickTime, final String clickIP, final int applicationTypeRef, final TrackingReferenceIDs.BodyType itemBodyType, final String userAgent)
  throws InternalServerException {
    // Only queues the work and returns; the database work runs later on the inserter thread, so
    // SQL and interrupt failures there are logged and notified, not thrown to the caller.
    sEventInserterThread.addEvent(new Runnable() {
      @Override public void run() {
        // Resources open in order (gate, insert mutex, connection, statement) and close in
        // reverse, so the gate and mutex are held through the update and the commit. The mutex
        // keeps this apart from an open import transaction.
        try (
          Gatekeeper gate = LUIMain.GATEKEEPER.enter();
          SemaphoreWrapper insertMutex = new SemaphoreWrapper(TrackingEventManager.INSERT_MUTEX);
          Connection con = LUIMain.getMainDBConnection();
          PreparedStatement stmtUpdateEventCounts = con.prepareStatement("update " + JobsTable.name() + " set event_count = event_count + ? where ref = ?" + (contentVariantRef > -1 ? " and content_variant_ref = ?" : ""))) {
          SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
          // The job row's count grows by numberOfEvents in one update, not once per row.
          stmtUpdateEventCounts.setInt(1, numberOfEvents);
          stmtUpdateEventCounts.setInt(2, jobRef);
          // A test send's view has no variant (-1), and its test job has only the base row.
          if (contentVariantRef > -1) {
            stmtUpdateEventCounts.setInt(3, contentVariantRef);
          }
          // If no job row was updated, the job or its variant row is gone, so its events are
          // deleted instead of inserted.
          if (stmtUpdateEventCounts.executeUpdate() == 0) {
            // The delete uses the same optional variant filter as the count update, so it matches
            // the rows that update would have covered.
            try (PreparedStatement stmtDeleteEventsOfDeletedJobs = con.prepareStatement("delete from " + EventsTable.name() + " where job_ref=?" + (contentVariantRef > -1 ? " and content_variant_ref = ?" : ""))) {
              stmtDeleteEventsOfDeletedJobs.setInt(1, jobRef);
              if (contentVariantRef > -1) {
                stmtDeleteEventsOfDeletedJobs.setInt(2, contentVariantRef);
              }
              stmtDeleteEventsOfDeletedJobs.executeUpdate();
            }
          }
          else {
            // All parameters are set once and the statement is run numberOfEvents times, so the
            // rows are identical, including the random ID. Example: 3 gives three rows and
            // event_count + 3.
            try (PreparedStatement stmtInsertEvent = con.prepareStatement(EventsTable.get().getTableDefinition().getInsertSQL())) {
              stmtInsertEvent.setInt(EventsTable.Col.JOB_REF.getJDBCIndex(), jobRef);
              stmtInsertEvent.setInt(EventsTable.Col.CONTENT_VARIANT_REF.getJDBCIndex(), contentVariantRef);
              // Math.random() is in [0, 1), so after rounding the random ID lies between 0 and
              // MAX_RANDOM_ID and fits in an int.
              stmtInsertEvent.setInt(EventsTable.Col.RANDOM_ID.getJDBCIndex(), (int) Math.round(TrackingDataImporter.MAX_RANDOM_ID * Math.random()));
              // For social events the URL_REF column holds the application type ref.
              stmtInsertEvent.setInt(EventsTable.Col.URL_REF.getJDBCIndex(), applicationTypeRef);
              stmtInsertEvent.setString(EventsTable.Col.RECIPIENT_ID.getJDBCIndex(), recipientIDAsSpecifiedInSocialLink.mID);
              if (itemBodyType != null) {
                stmtInsertEvent.setByte(EventsTable.Col.BODY_TYPE.getJDBCIndex(), (byte)itemBodyType.mTypeCode);
              }
              else {
                stmtInsertEvent.setNull(EventsTable.Col.BODY_TYPE.getJDBCIndex(), plugin.getTypeForSetNull(JDBCPluginDataType.POSITIVE_BYTE));
              }
              stmtInsertEvent.setLong(EventsTable.Col.EVENT_TIME.getJDBCIndex(), clickTime);
              stmtInsertEvent.setString(EventsTable.Col.CLIENT_ADDRESS.getJDBCIndex(), clickIP);
              stmtInsertEvent.setByte(EventsTable.Col.EVENT_TYPE.getJDBCIndex(), eventType.mCode);
              // A forward level is stored only when positive; zero or below is stored as SQL NULL.
              if (recipientIDAsSpecifiedInSocialLink.mForwardLevel > 0) {
                stmtInsertEvent.setInt(EventsTable.Col.FORWARD_LEVEL.getJDBCIndex(), recipientIDAsSpecifiedInSocialLink.mForwardLevel);
              }
              else {
                stmtInsertEvent.setNull(EventsTable.Col.FORWARD_LEVEL.getJDBCIndex(), plugin.getTypeForSetNull(JDBCPluginDataType.INT));
              }
              stmtInsertEvent.setString(EventsTable.Col.PROFILE_ID.getJDBCIndex(), recipientIDAsSpecifiedInSocialLink.mProfileID);
              // The device type comes from parsing the user agent string with the shared parser.
              stmtInsertEvent.setByte(EventsTable.Col.DEVICE_TYPE.getJDBCIndex(), USER_AGENT_PARSER.parseDeviceTypeFromUserAgent(userAgent, LUIMain.sLogger).mByteCode);

              for (int i = 0; i < numberOfEvents; i++) {
                stmtInsertEvent.executeUpdate();
              }
            }
          }
          // One commit covers the count update with either the inserts or the delete; the counter
          // grows by numberOfEvents in both cases.
          con.commit();
          TrackingDataImporter.incrementEventCommitCount(numberOfEvents);
        } catch (SQLException e) {
          LUIMain.sLogger.logAndNotify("Unable to insert social event into events database table: " + Util.getStackTrace(e));
        } catch (InterruptedException e) {
          LUIMain.sLogger.logAndNotify("Interrupted while waiting for event insert mutex: " + Util.getStackTrace(e));
        }
      }
    });
  }

  /**
   * Stages one event in the current transaction, then flushes the batch, pending counts and
   * position and commits when a threshold, the last event, or a waiting backup requires it.
   */
  private void handleEvent(EventType eventType, TrackingEvent trackingEvent, boolean hasMoreEvents, long eventFileIndex, short eventID) throws SQLException, InternalServerException {
    // Only 4-byte (IPv4) or 16-byte (IPv6) client addresses are stored; an event with any other
    // length is not inserted but can still trigger a flush or commit of staged work.
    if ((trackingEvent.getClientIPAddress().length == 4) || (trackingEvent.getClientIPAddress().length == 16)) {
      countEventForContentVariant(trackingEvent.getJobRef(), trackingEvent.getContentVariantRef());
      ZRecipientID recipientID = ZRecipientID.fromRawID(trackingEvent.getUserID());

      SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();

      // The first valid event after a cleanup opens the transaction: the gate is entered first,
      // then the mutex is taken, then the connection and statements are prepared.
      if (mDBConnection == null) {
        LUIMain.GATEKEEPER.enter();
        try {
          TrackingEventManager.INSERT_MUTEX.acquire();
          mHasInsertMutex = true;
        } catch (InterruptedException e) {
          throw new InternalServerException("Interrupted while waiting for event insert mutex");
        }
        mDBConnection = LUIMain.getMainDBConnection();
        // Batch support is checked once per connection and decides which flush path is used below.
        mIsBatchInsertSupported = LUIMain.getMainDBPlugin().isBatchInsertSupported(mDBConnection);
        mStmtInsertEvent = mDBConnection.prepareStatement(EventsTable.get().getTableDefinition().getInsertSQL());
        // Both statements always filter on the content variant ref, because imported events always
        // carry one.
        mStmtDeleteEventsOfDeletedJobs = mDBConnection.prepareStatement("delete from " + EventsTable.name() + " where job_ref=? and content_variant_ref = ?");
        mStmtUpdateEventCounts = mDBConnection.prepareStatement("update " + JobsTable.name() + " set event_count = event_count + ? where ref = ? and content_variant_ref = ?");
        mStmtUpdateEventID = mDBConnection.prepareStatement("update " + EventsIDTable.name() + " set file_id=?, event_id=?");
      }
      // Parameters go on the shared statement; in batch mode addBatch captures the values set for
      // this event.
      mStmtInsertEvent.setInt(EventsTable.Col.JOB_REF.getJDBCIndex(), trackingEvent.getJobRef());
      mStmtInsertEvent.setInt(EventsTable.Col.CONTENT_VARIANT_REF.getJDBCIndex(), trackingEvent.getContentVariantRef());
      mStmtInsertEvent.setInt(EventsTable.Col.RANDOM_ID.getJDBCIndex(), (int) Math.round(TrackingDataImporter.MAX_RANDOM_ID * Math.random()));
      mStmtInsertEvent.setString(EventsTable.Col.RECIPIENT_ID.getJDBCIndex(), recipientID.mID);
      mStmtInsertEvent.setLong(EventsTable.Col.EVENT_TIME.getJDBCIndex(), trackingEvent.getTime());
      mStmtInsertEvent.setString(EventsTable.Col.CLIENT_ADDRESS.getJDBCIndex(), NetUtil.byteIPAddressToText(trackingEvent.getClientIPAddress()));
      if (recipientID.mForwardLevel > 0) {
        mStmtInsertEvent.setInt(EventsTable.Col.FORWARD_LEVEL.getJDBCIndex(), recipientID.mForwardLevel);
      }
      else {
        mStmtInsertEvent.setNull(EventsTable.Col.FORWARD_LEVEL.getJDBCIndex(), plugin.getTypeForSetNull(JDBCPluginDataType.INT));
      }
      mStmtInsertEvent.setString(EventsTable.Col.PROFILE_ID.getJDBCIndex(), recipientID.mProfileID);
      mStmtInsertEvent.setByte(EventsTable.Col.DEVICE_TYPE.getJDBCIndex(), trackingEvent.getDeviceType().mByteCode);

      // Open-ups store the email application ref with no body type and update the social view
      // counts; clicks store their URL ref and body type; actions store their action ID in
      // URL_REF.
      switch (eventType) {
        case OPEN_UP:
          mStmtInsertEvent.setInt(EventsTable.Col.URL_REF.getJDBCIndex(), SocialMediaApplicationType.EMAIL.mRef);
          mStmtInsertEvent.setNull(EventsTable.Col.BODY_TYPE.getJDBCIndex(), plugin.getTypeForSetNull(JDBCPluginDataType.POSITIVE_BYTE));
          mStmtInsertEvent.setByte(EventsTable.Col.EVENT_TYPE.getJDBCIndex(), EventType.OPEN_UP.mCode);
          updateEmailViews(trackingEvent.getJobRef(), trackingEvent.getContentVariantRef(), recipientID);
          break;
        case CLICK:
          mStmtInsertEvent.setInt(EventsTable.Col.URL_REF.getJDBCIndex(), ((ClickEvent) trackingEvent).mURLRef);
          mStmtInsertEvent.setByte(EventsTable.Col.BODY_TYPE.getJDBCIndex(), ((ClickEvent)trackingEvent).mBodyType);
          mStmtInsertEvent.setByte(EventsTable.Col.EVENT_TYPE.getJDBCIndex(), EventType.CLICK.mCode);
          break;
        case ACTION:
          mStmtInsertEvent.setInt(EventsTable.Col.URL_REF.getJDBCIndex(), ((ActionEvent) trackingEvent).mActionID);
          mStmtInsertEvent.setNull(EventsTable.Col.BODY_TYPE.getJDBCIndex(), plugin.getTypeForSetNull(JDBCPluginDataType.POSITIVE_BYTE));
          mStmtInsertEvent.setByte(EventsTable.Col.EVENT_TYPE.getJDBCIndex(), EventType.ACTION.mCode);
          break;
        default:
          throw new Error();
      }

      mCommitCount++;
    }
    else if (mDBConnection == null) {
      // invalid client address and no open transaction: skip without opening the database
      return;
    }
    
    // A closed gatekeeper means a backup is waiting; flushing and committing now lets it take the
    // gate.
    boolean isBackupWaiting = LUIMain.GATEKEEPER.isClosed();
    if (mIsBatchInsertSupported) {
      if ((trackingEvent.getClientIPAddress().length == 4) || (trackingEvent.getClientIPAddress().length == 16)) {
        mStmtInsertEvent.addBatch();
        mBatchCount++;
      }
      // The batch is flushed every 100 valid events, on the last event, or when a backup is waiting.
      if (isBackupWaiting || !hasMoreEvents || mBatchCount >= 100) {
        // After each batch flush the pending counts and the event position are written in the same
        // transaction as the rows.
        mStmtInsertEvent.executeBatch();
        mStmtInsertEvent.clearBatch();
        mBatchCount = 0;
        updateEventCountsAndIDInDB(eventFileIndex, eventID);
      }
    }
    else if ((trackingEvent.getClientIPAddress().length == 4) || (trackingEvent.getClientIPAddress().length == 16)) {
      // Without batching, each insert is followed right away by the count and position update.
      mStmtInsertEvent.executeUpdate();
      updateEventCountsAndIDInDB(eventFileIndex, eventID);
    }

    // Example with batching: the 1000th valid event also brings mBatchCount to 100, so counts and
    // position are flushed just before this commit.
    if (isBackupWaiting || !hasMoreEvents || mCommitCount >= 1000) {
      mDBConnection.commit();
      mCommitCount = 0;
      // A commit here adds one to the counter, however many events it covers.
      TrackingDataImporter.incrementEventCommitCount(1);
      // The in-memory position moves only after the commit, so it matches the position stored with
      // the rows.
      mMaxCommittedEventFileIndex = eventFileIndex;
      mMaxCommittedEventID = eventID;

      if (isBackupWaiting || !hasMoreEvents) {
        // Make sure to allow backup to start if waiting to take gate
        if (isBackupWaiting && hasMoreEvents) {
          LUIMain.sLogger.log("TrackingEventManager: Backup started while tracking event import transaction was active - committing and leaving gate to give backup priority");
        }
        // After a threshold commit the connection stays open for the next chunk; it is released
        // only on the last event or when a backup waits.
        cleanupDatabaseConnectionAndInsertMutexAndGatekeeper();
      }
    }
  }

  /**
   * Each close and release swallows any Throwable, so this can run when no transaction was opened
   * or after handleEvent has already cleaned up.
   */
  private void cleanupDatabaseConnectionAndInsertMutexAndGatekeeper() {
    try { mStmtInsertEvent.close(); } catch (Throwable e) {}
    try { mStmtDeleteEventsOfDeletedJobs.close(); } catch (Throwable e) {}
    try { mStmtUpdateEventCounts.close(); } catch (Throwable e) {}
    try { mStmtUpdateEventID.close(); } catch (Throwable e) {}
    try { LUIMain.releaseMainDBConnection(mDBConnection); } catch (Throwable e) {}
    // Null makes handleEvent reacquire the gate, mutex and statements on the next valid event.
    mDBConnection = null;
    if (mHasInsertMutex) {
      TrackingEventManager.INSERT_MUTEX.release();
      mHasInsertMutex = false;
    }
    // We are outside main DB transaction so allow backup to take gate
    if (LUIMain.GATEKEEPER.isInside(Thread.currentThread())) {
      LUIMain.GATEKEEPER.exit();
    }
  }

  private void countEventForContentVariant(int jobRef, int contentVariantRef) {
    // Example: three events for job 7, variant 0 leave the key (7, 0) mapped to 3.
    VariantKey key = new VariantKey(jobRef, contentVariantRef);
    Integer noOfEvents = mEventCountsPerJobRef.get(key);
    mEventCountsPerJobRef.put(key, noOfEvents == null ? 1 : noOfEvents + 1);
  }

  public void updateEventCountsAndIDInDB(long fileIndex, short eventID) throws SQLException {
    // When no job row matches, the events for that job variant are deleted instead, including rows
    // inserted earlier in this transaction.
    for (VariantKey key : mEventCountsPerJobRef.keySet()) {
      mStmtUpdateEventCounts.setInt(1, mEventCountsPerJobRef.get(key));
      mStmtUpdateEventCounts.setInt(2, key.mJobRef);
      mStmtUpdateEventCounts.setInt(3, key.mContentVariantRef);
      if (mStmtUpdateEventCounts.executeUpdate() == 0) {
        mStmtDeleteEventsOfDeletedJobs.setInt(1, key.mJobRef);
        mStmtDeleteEventsOfDeletedJobs.setInt(2, key.mContentVariantRef);
        mStmtDeleteEventsOfDeletedJobs.executeUpdate();
      }
    }
    mEventCountsPerJobRef.clear();
    // The update has no where clause, so it sets the position on every row of the events ID table.
    mStmtUpdateEventID.setLong(1, fileIndex);
    mStmtUpdateEventID.setShort(2, eventID);
    mStmtUpdateEventID.executeUpdate();
  }

  private void updateEmailViews(int jobRef, int contentVariantRef, ZRecipientID recipientID) throws InternalServerException {
    // The job ID is looked up once per job ref for this importer, and every later open-up for that
    // job uses the cached result.
    String jobID = mJobRefToJobIDMapping.get(jobRef);
    if (jobID == null) {
      // Lookup job ID and send date from DB
      try (PreparedStatement stmt = mDBConnection.prepareStatement(
        "select summary.job_id, summary.send_date from " + JobSummariesTable.name() + " summary, " + JobsTable.name() + " jobs " +
        "where jobs.ref = ? and jobs.content_variant_ref = ? and jobs.full_job_id = summary.full_job_id and summary.state=?")) {
        stmt.setInt(1, jobRef);
        stmt.setInt(2, contentVariantRef);
        stmt.setString(3, StateType.HANDLED_OK.toString());
        // Only the first row is used; a job that is not HANDLED_OK, or was sent before the
        // cut-off, is cached as an empty string.
        ResultSet tr = stmt.executeQuery();
        if (tr.next() && DataConverter.isTimestampAfterUpgradeToNewSocialMediaTrackingEvents(tr.getLong(2))) {
          jobID = tr.getString(1);
        }
        else {
          // job not handled OK or sent before the upgrade to new social media tracking events - ignore view/open-up
          jobID = "";
        }
      } catch (SQLException e) {
        // A lookup failure aborts the import through importEvents' exception handling.
        throw new InternalServerException("Error reading job ID and send date", e);
      }
      mJobRefToJobIDMapping.put(jobRef, jobID);
    }
    if (!jobID.isEmpty()) {
      // Registered on the importer's connection, so the count is committed together with the event
      // rows.
      SocialSharingCountsTable.get().registerEvent(EventType.OPEN_UP, 1, jobID, contentVariantRef, recipientID,
          SocialMediaApplicationType.EMAIL.mRef, mDBConnection);
    }
  }

  /**
   * Value key for per-variant counts: equals and hashCode both use the two refs, so events for the
   * same pair share one map entry, and compareTo orders by job ref, then variant ref.
   */
  private static class VariantKey implements Comparable<VariantKey> {
    private final int mJobRef;
    private final int mContentVariantRef;

    VariantKey(int jobRef, int contentVariantRef) {
      mJobRef = jobRef;
      mContentVariantRef = contentVariantRef;
    }

    @Override
    public int compareTo(VariantKey o) {
      int cmp = Integer.compare(mJobRef, o.mJobRef);
      return cmp != 0 ? cmp : Integer.compare(mContentVariantRef, o.mContentVariantRef);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof VariantKey)) {
        return false;
      }
      VariantKey other = (VariantKey) o;
      return mJobRef == other.mJobRef && mContentVariantRef == other.mContentVariantRef;
    }

    @Override
    public int hashCode() {
      // Example: (2, 5) gives 31 * 2 + 5 = 67.
      return 31 * mJobRef + mContentVariantRef;
    }
  }

  public static int getEventCommitCount() {
    return TrackingDataImporter.sEventCommitCount;
  }

  /**
   * Synchronized so increments from the import thread and the inserter thread are not lost.
   */
  public static synchronized void incrementEventCommitCount(int count) {
    TrackingDataImporter.sEventCommitCount += count;
  }

  /**
   * Starts itself in its constructor and runs queued tasks one at a time; each task is removed
   * under the lock and run outside it, so addEvent is not blocked while a task runs.
   */
  private static class EventInserterThread extends Thread {
    private final Vector<Runnable> mInserters = new Vector<Runnable>();

    private EventInserterThread() {
      super("EventInserterThread");
      start();
    }

    @Override public void run() {
      LUIMain.sLogger.log("Event inserter thread started");
      try {
        while (true) {
          Runnable action = null;
          synchronized(this) {
            if (mInserters.isEmpty()) {
              // After a wake-up the loop checks the queue again before taking a task.
              wait();
            }
            else {
              action = mInserters.remove(0);
            }
          }
          if (action != null) {
            action.run();
          }
        }
      } catch (InterruptedException e) {
        // An interrupt while waiting ends the thread, and any tasks still queued are never run.
        LUIMain.sLogger.log("Event inserter thread terminated");
      }
    }

    private synchronized void addEvent(Runnable task) {
      // Appends to the end of the queue, so tasks run in the order added.
      mInserters.add(task);
      notifyAll();
    }
  }

  /**
   * Shared by the import path and insertEvent; the constructor initializes it with the main
   * logger.
   */
  public static final ServletUtil.UserAgentParser USER_AGENT_PARSER = new ServletUtil.UserAgentParser();
}
