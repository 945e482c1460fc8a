package com.mitevik.lui.hosted.model.it030;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerMemberModifyDetails;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.SubscriberModifyDetails;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is a cached container whose hosted lists share one subscriber table; the methods here
 * confirm and delete members and update the container and list counters.
 */
public class ListContainer extends HostedObjectBase
   implements CacheBase.CachedEntry, CustomizableObjectWithProfileFields
{
   /**
    * mCharset is used to decode stored e-mail addresses and subscriber values.
    */
   private volatile String                        mCharset;
   /**
    * mHostedListCache is transient, so it is not part of the serialized state.
    */
   private transient volatile HostedListCache     mHostedListCache;

   public static class ZConfirmationResult
   {
      /**
       * This is true when the subscriber was already confirmed, meaning the confirmation applied
       * an address change.
       */
      public final boolean      mWasAlreadyConfirmed;

      /**
       * The constructor is private, so results are created only by ListContainer.
       */
      private ZConfirmationResult(boolean wasAlreadyConfirmed)
      {
         mWasAlreadyConfirmed = wasAlreadyConfirmed;
      }
   }

   /**
    * Confirms a candidate subscriber or a pending e-mail address change.
    */
   public ZConfirmationResult confirmCandidateOrAddressChange(
      long pSubscriberSeqNo, String pConfirmedEMail, String pDropInUrl,
      String pConfirmationKey, String pUserAgent, String pIPAddress,
      Connection pConn) throws HostedUtil.ZXSeqNoNotInContainer, InternalServerException,
      HostedUtil.ZXAddressOnSuppressionListException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      try(ConnectionGetter cg = new ConnectionGetter(pConn))
      {
         // See if it's an e-mail address change first
         Object[] vals = getSubscriberValues(pSubscriberSeqNo, SubscriberValuesType.USER_ALL, cg.mConn);
         String oldUEMail = (String)vals[0];
         // From here on vals carries the confirmed address at index 0; the previous address is
         // kept in oldUEMail only for the address-change log.
         vals[0] = pConfirmedEMail;

         // Update the subscriber
         boolean theSubscriberWasPreviouslyConfirmed;

         // updateMember reports whether the subscriber was already confirmed; true means this
         // confirmation was an e-mail address change, not a new subscription.
         try
         {
            // Change the address
            theSubscriberWasPreviouslyConfirmed =
               updateMember(
                  pSubscriberSeqNo, vals,
                  ZProfileChangeSourceDetails.PROFILE_NEUTRAL_CHANGE, false, cg.mConn).mWasAlreadyConfirmed;
         }
         catch (HostedUtil.ZXAddressOnSuppressionListException esuppr)
         {
            // Can't update the subscriber because the e-mail address is present in the suppression list;
            // delete the pending confirmation record anyway and commit that.
            PendingDoubleOptinConfirmationsTableTask.getInstance().deleteConfirmationEntry(pConfirmationKey, cg.mConn);
            // The commit runs before the rethrow, so removing the pending confirmation entry is
            // persisted even though the subscriber itself is not updated.
            cg.commit();

            // Re-throw
            throw esuppr;
         }
         catch (HostedUtil.ZXAddressAlreadyInContainer eExcept)
         {
            // An address that is already in the container is not declared by this method, so it is
            // reported as an internal error.
            throw new InternalServerException("Error confirming subscriber", eExcept);
         }

         // Logging and notification
         if (theSubscriberWasPreviouslyConfirmed)
         {
            // Record change
            LUIMain.sChangeLogger.logAddressChange(
               new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_ADDRESS_CHANGE,
                   pUserAgent, pIPAddress), mSeqNo,
                  oldUEMail, pConfirmedEMail);

            // Safe to delete the confirmation entry now
            PendingDoubleOptinConfirmationsTableTask.getInstance().deleteConfirmationEntry(pConfirmationKey, cg.mConn);
            // An address change ends here, so list counts, consent logging, the drop-in event and
            // welcome mails are all skipped.
            cg.commit();

            // Enough, no more actions needed
            return new ZConfirmationResult(true);
         }

         // Log (including consents and values)
         LUIMain.sChangeLogger.log(
            new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_ADD, pUserAgent, pIPAddress),
               mSeqNo, pConfirmedEMail);
         LUIMain.sChangeLogger.logConsent(
            new ZProfileChangeSourceDetails(pUserAgent, pIPAddress), this, pConfirmedEMail, vals);
         //---------------------

         // Adjust confirmed/unconfirmed counts before committing
         adjustUnconfirmedSubscriberCount(cg.mConn, -1);
         // The subscriber moves from unconfirmed to confirmed, so one count goes down by 1 and the
         // other up by 1. Both changes are committed together with the list adjustments and the
         // entry deletion.
         adjustConfirmedSubscriberCount(cg.mConn, +1);

         // Adjust confirmed/unconfirmed params for list
         Iterator<HostedListBase> lists = getHostedLists();
         // Lists are collected here so the welcome mails can be sent after the commit rather than
         // inside the transaction.
         Vector<HostedListBase> subscribedLists = new Vector<HostedListBase>();

         while(lists.hasNext())
         {
            HostedListBase hl = lists.next();

            // Counts and logs are adjusted only for lists that hold a row for this subscriber.
            if (hl.subscriberRowExists(pSubscriberSeqNo, cg.mConn))
            {
               // Adjust list statistics
               hl.adjustConfirmedSubscriberCount(cg.mConn, +1);
               hl.adjustUnconfirmedSubscriberCount(cg.mConn, -1);

               // Log
               LUIMain.sChangeLogger.log(
                  new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_ADD, pUserAgent, pIPAddress), mSeqNo,
                     hl.getmSeqNo(), pConfirmedEMail);
               // The subscriber values are passed as a supplier that reads them on the same
               // connection.
               LUIMain.sChangeLogger.logConsent(
                  new ZProfileChangeSourceDetails(pUserAgent, pIPAddress), hl, pConfirmedEMail,
                     () -> hl.getSubscriberValues(pSubscriberSeqNo, SubscriberValuesType.USER_ALL, mUserColumns, mCharset, getmOwner(), cg.mConn),
                     () -> 0
               );
               //------------------

               subscribedLists.add(hl);
            }
         }

         // Delete the requested confirmation entry
         PendingDoubleOptinConfirmationsTableTask.getInstance().deleteConfirmationEntry(pConfirmationKey, cg.mConn);
         //----------

         SysDropInSubscribeURL.registerSubscribeEventAsync(pDropInUrl, pUserAgent, pIPAddress);

         // Now we can commit
         cg.commit();

         // v1 only - send some mails
         if (getDefaultLayoutVersion(false) == DefaultLayoutVersion.V1)
         {
            // Welcome mails are sent only for the V1 default layout, only after the commit, and
            // only for HostedRecipientList instances among the subscribed lists.
            for(HostedListBase hl : subscribedLists)
               if (hl instanceof HostedRecipientList)
                  ((HostedRecipientList)hl).sendLegacyV1LayoutWelcomeMail(pConfirmedEMail);
            // The container sends its own welcome mail after the list mails.
            sendLegacyV1LayoutWelcomeMail(pConfirmedEMail);
         }
         //----------

         return new ZConfirmationResult(false);
      }
      // Catch...
      catch(SQLException | ZXObjectStoreException eSQL)
      {
         // SQL and object store failures are both wrapped; the address-on-suppression-list case
         // leaves the method unwrapped.
         throw new InternalServerException("Unable to confirm candidate or address change", eSQL);
      }

   }


   /**
    * Erases all the members in the db for this container and its Lists.
    * Must hold at least read lock on this.
    */
   public void deleteAllMembers(
      @NotNull
      SubscriberModifyDetails.WriteableProgressReporter pWriteableProgressReporter,
      Connection pConn)
   throws ZXObjectStoreException, SQLException, InternalServerException
   {
      // Prepare change details and do main part

      ListContainerMemberModifyDetails lcmmd = null;

      try(ConnectionGetter cg = new ConnectionGetter(pConn))   // Get connection for later activities
      {
         // Get connection for deleting
         Connection cUse = null;

         try
         {
            SystemDatabasePlugin sdbp = LUIMain.getMainDBPlugin();

            // Some database plugins need a separate connection to stream the member set. Otherwise
            // the set is read on the same connection that performs the deletes.
            if (sdbp.isExtraConnectionRequiredForStreamingAccess())
            {
               // The extra connection is prepared for streaming before the modify details query
               // runs on it.
               cUse = LUIMain.getMainDBConnection();
               sdbp.prepareConnectionForStreamingAccess(cUse);
            }
            else
               cUse = cg.mConn;

            // Get details
            try(Sync.Lock lockv = Sync.getReadLock(this))
            {
               // determineModifyDetails takes the read lock again itself. Null means the table is
               // missing or the modification is to be aborted, and the method then returns without
               // committing anything.
               lcmmd = determineModifyDetails(getTotalSubscribersWhereSQL(), cUse);

               if (lcmmd == null)
                  return;
            }
            //-----------------
         }
         // Finally...
         finally
         {
            // Only a separately obtained connection is released; the caller's connection stays
            // open. Release failures are swallowed so they do not replace an earlier exception.
            if (cUse != cg.mConn)
               try { LUIMain.releaseMainDBConnection(cUse); } catch (Exception eIgnore) {}
         }
         // End connection for deleting

         // Perform the actual deletion

         try(Sync.Lock lockv = Sync.getReadLock(this))
         {
            // Do deletion
            deleteMemberSet(lcmmd, pWriteableProgressReporter, cg.mConn, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);

            // Now cleanup
            try(Sync.Lock lockWrite = getDatabaseWriteLock())
            {
               // Cleanup and its commit run under the database write lock, after all member
               // deletions have been committed batch by batch.
               cleanupAfterDelete(cg.mConn);
               cg.mConn.commit();
            }
         }
         //--------------------
      }
      finally
      {
         // The modify details are closed on every path, including an early return, and a failure
         // to close is ignored.
         if (lcmmd != null)
            try { lcmmd.close(); } catch (Exception eIgnore) {}
      }
   }

   /**
    * Ereases all the members in the db for this container and its Lists iff they
    * fullfill the filter condition.
    * Must hold at least read lock on this.
    *
    * @return The count of deleted members.
    */
   public long deleteFilteredMembers(
      String pWhereSubscriberTable, // containing "cont." - we go for all columns
      SubscriberModifyDetails.WriteableProgressReporter pWriteableProgressReporter,
      Connection pConn)
   throws ZXObjectStoreException, SQLException, InternalServerException
   {
      // Prepare change details and do main part

      ListContainerMemberModifyDetails lcmmd = null;

      try(ConnectionGetter cg = new ConnectionGetter(pConn))   // Get connection for later activities
      {
         // Get connection for deleting
         Connection cUse = null;

         try
         {
            // This connection selection works the same way as in deleteAllMembers.
            SystemDatabasePlugin sdbp = LUIMain.getMainDBPlugin();

            if (sdbp.isExtraConnectionRequiredForStreamingAccess())
            {
               cUse = LUIMain.getMainDBConnection();
               sdbp.prepareConnectionForStreamingAccess(cUse);
            }
            else
               cUse = cg.mConn;

            // Get details
            lcmmd = determineModifyDetails(pWhereSubscriberTable, cUse);

            // Nothing is deleted and nothing is committed when the table is missing or the
            // modification is to be aborted.
            if (lcmmd == null)
               return 0;
            //-----------------
         }
         // Finally...
         finally
         {
            // Only a separately obtained connection is released; the caller's connection stays
            // open.
            if (cUse != cg.mConn)
               try { LUIMain.releaseMainDBConnection(cUse); } catch (Exception eIgnore) {}
         }
         // End connection for deleting

         // Perform the actual deletion

         try(Sync.Lock lockv = Sync.getReadLock(this))
         {
            // Do deletion
            long cDel = deleteMemberSet(lcmmd, pWriteableProgressReporter, cg.mConn, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);

            // Now cleanup
            try(Sync.Lock lockWrite = getDatabaseWriteLock())
            {
               cleanupAfterDelete(cg.mConn);
               cg.mConn.commit();
            }

            // The count is returned only after the cleanup commit.
            return cDel;
         }
         //--------------------
      }
      finally
      {
         // The modify details are closed on every path, and a failure to close is ignored.
         if (lcmmd != null)
            try { lcmmd.close(); } catch (Exception eIgnore) {}
      }
   }

   /**
    * Ereases all the members obtained from the iterator in the db for this container and its Lists.
    * Must hold at least read lock on this.
    */
   public void deleteFilteredMembers(
      HostedRecipientsIterator pIterator,
      SubscriberModifyDetails.WriteableProgressReporter pWriteableProgressReporter,
      Connection pConn)
   throws ZXObjectStoreException, SQLException, InternalServerException
   {
      // Prepare change details and do main part

      ListContainerMemberModifyDetails lcmmd = null;

      // The rows come from the iterator, so no separate streaming connection is needed here.
      try(ConnectionGetter cg = new ConnectionGetter(pConn))   // Get connection for later activities
      {
         // Get details
         lcmmd = determineModifyDetails(pIterator);

         // Process

         if (lcmmd != null)
         {
            // Without modify details the method does nothing and commits nothing.
            try(Sync.Lock lockv = Sync.getReadLock(this))
            {
               // Do deletion
               deleteMemberSet(lcmmd, pWriteableProgressReporter, cg.mConn, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);

               // Now cleanup
               try(Sync.Lock lockWrite = getDatabaseWriteLock())
               {
                  // Cleanup and its commit run under the database write lock.
                  cleanupAfterDelete(cg.mConn);
                  cg.mConn.commit();
               }
            }
         }
         //--------------------
      }
      finally
      {
         // The modify details are closed on every path, and a failure to close is ignored.
         if (lcmmd != null)
            try { lcmmd.close(); } catch (Exception eIgnore) {}
      }
   }


   /**
    * Erases a single, selected, member from the database
    * for this container and its lists.
    * Returns the count of deleted records.
    * Must hold at least read lock on this.
    *
    * @return Count of deleted members.
    */
   public long deleteSingleMember(long pSeqNo, ZSubscriptionChangeSourceDetails pZSubscriptionChangeSourceDetails)
   throws SQLException, InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      long      cDeleted;

      // This method uses its own main DB connection, not one supplied by the caller, and the
      // connection is closed when the block ends.
      try(Connection conn = LUIMain.getMainDBConnection())
      {
         // Ask for currents
         ListContainerMemberModifyDetails.ZRowToModify z = determineRowToDelete(pSeqNo, conn);

         // If we are already deleted, return 0
         if (z == null)
            return 0;
         //--------

         // Delete
         cDeleted = deleteMember(z, conn, pZSubscriptionChangeSourceDetails);
         // The deletion is committed before cleanup, so a cleanup failure does not undo it.
         conn.commit();
         //---------

         // Now cleanup
         try(Sync.Lock lockWrite = getDatabaseWriteLock())
         {
            cleanupAfterDelete(conn);
            conn.commit();
         }
      }

      // deleteMember returns only 0 or 1, so this is 0 or 1 as well.
      return cDeleted;
   }

   /**
    * Erases a single, selected, member from the database for this container and its lists.
    * Returns the count of deleted records.
    * Must hold at least read lock on this.
    * This method does NOT perform a *complete* cleanup of the containing database after a delete. For the
    * that, which you will want to do eventually, call ListContainer:cleanupAfterDelete().
    *
    * @return The count of deleted members.
    */
   public long deleteSingleMemberWithoutCleanup(
      long pSeqNo, Connection pConn, ZSubscriptionChangeSourceDetails pDeletionDetails)
   throws InternalServerException, SQLException, ZXObjectStoreException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      SubscribersOrMembersListSelectionState smlss = new SubscribersOrMembersListSelectionState();
      // The selection holds just this one seqNo, so the IN list built by determineModifyDetails
      // has a single value.
      smlss.setSubscriberSelected(pSeqNo);

      try(
         ListContainerMemberModifyDetails lmmd =
            determineModifyDetails(smlss, pConn))
      {
         // Null also means the table is not created or the modification is to be aborted.
         if (lmmd == null)
            return 0; // Container is gone

         // Now, perform the actual deletion
         return deleteMemberSet(lmmd, null, pConn, pDeletionDetails);
      }
   }

   /**
    * Verifies that a certain subscriber is subscribed to any list
    * inside this container.
    */
   public boolean isSubscribedToAnyList(long pSubscriberSeqNo, Connection pConn)
         throws InternalServerException, SQLException
   {
      // The caller must already hold a lock on this, because the list cache is read without taking
      // one here.
      assert Sync.hasLock(this);

      // The method returns true at the first list that reports the subscriber, and false when
      // there are no lists.
      Iterator i = mHostedListCache.getListsIgnoreNameDuplicates();

      while (i.hasNext())
         if (((HostedListBase)i.next()).isSubscribed(pSubscriberSeqNo, pConn))
            return true;

      return false;
   }


   /**
    * Returns true if there is at least one list
    * inside this container that has a consent field.
    */
   public boolean hasListWithConsentField() throws InternalServerException
   {
      // This method takes the read lock itself, so the caller does not need to hold one.
      try(Sync.Lock lockRead = Sync.getReadLock(this))
      {
         Iterator<HostedListBase> i = mHostedListCache.getListsIgnoreNameDuplicates();

         while(i.hasNext())
            if (i.next().hasConsentField())
               return true;
      }

      return false;
   }


   /**
    * Determines a single record in the DB to be deleted.
    * If the record to delete disappeared in the meantime (like someone is doing some deletions)
    * null is returned.
    * Must hold at least read lock on this.
    *
    */
   public ListContainerMemberModifyDetails.ZRowToModify determineRowToDelete(
      long pSelectedMemberSeqNo, Connection pConn)
   throws InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      // First check - if the table doesn't exist, nobody can be subscribed,
      // hence we don't need to start.
      // Second check - if the modify details are not available
      if (!ismTableCreated() ||
         isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
         return null;

      // Query the single record by its seqNo

      String colset = "cont."+getSeqNoColumnName()+", cont."+getUEMailColumnName()
         +", cont."+getSubscribeTimeColumnName()+", cont."+getSubscriptionChangeSourceColumnName();
      // pSelectedMemberSeqNo is a long, so it is concatenated as a plain numeric literal.
      String where = "cont."+getSeqNoColumnName()+"="+pSelectedMemberSeqNo;

      // Execute
      try(Statement smt = pConn.createStatement())
      {
         ResultSet rdel = smt.executeQuery(getSubscriberAccessSQL(colset, where));

         if (rdel.next())
         {
            // Columns follow colset: 1 is seqNo, 2 is the e-mail address, 3 is the subscribe time
            // and 4 is the change source.
            String changeSourceStr = rdel.getString(4);
            SubscriptionChangeSource cs =
               Util.safeValueOf(SubscriptionChangeSource.class, changeSourceStr);

            // Only the first matching row is used.
            return
               new ListContainerMemberModifyDetails.ZRowToModify(
                  rdel.getLong(1), DBUtil.getStringCharsetSafe(rdel, 2, getmCharset()), rdel.getLong(3), cs);
         }
      }
      catch(SQLException eExcept)
      {
         throw new InternalServerException("Unable to determine row for deletion", eExcept);
      }

      // Fall through
      return null;
   }

   /**
    * Returns the ListContainerMemberModifyDetails for the container as a whole,
    * if the modifying operation is allowed. If not allowed, null is returned.
    * Must hold at least *readlock* on this.
    */
   public ListContainerMemberModifyDetails determineModifyDetails(String pWhereClause, Connection pConn)
   throws InternalServerException
   {
      // Completeness is required here, unlike determineRowToDelete, which ignores it for
      // single-row deletion.
      try(Sync.Lock lockv = Sync.getReadLock(this))
      {
         // First check - if the table doesn't exist, nobody can be subscribed,
         // hence we don't need to start.
         // Second check - if the modify details are not available
         if (!ismTableCreated() ||
            isMemberModifyToBeAborted(CompletionVerification.YES, ConversionVerification.NONE))
            return null;

         // Build the SQL set query string for the members to modify

         String colset = "cont."+getSeqNoColumnName()+",cont."+getUEMailColumnName()+",cont."+getSubscribeTimeColumnName()
            +",cont."+getSubscriptionChangeSourceColumnName();
         // pWhereClause is inserted as given, so it must refer to columns through the alias cont.,
         // as the column list does.
         String sqlGetSet = getSubscriberAccessSQL(colset, pWhereClause);

         return
            new ListContainerMemberModifyDetails(pConn, sqlGetSet, mCharset, mUserColumns, null);
      }
   }

   /**
    * Returns the ListContainerMemberModifyDetails for the container as a whole,
    * if the modifying operation is allowed. If not allowed, null is returned.
    * Must hold at least *readlock* on this.
    */
   protected ListContainerMemberModifyDetails determineModifyDetails(
      HostedRecipientsIterator pIterator)
   throws InternalServerException
   {
      // The same abort checks apply here as for the SQL-based variant.
      try(Sync.Lock lockv = Sync.getReadLock(this))
      {
         // First check - if the table doesn't exist, nobody can be subscribed,
         // hence we don't need to start.
         // Second check - if the modify details are not available
         if (!ismTableCreated() ||
            isMemberModifyToBeAborted(CompletionVerification.YES, ConversionVerification.NONE))
            return null;

         // Go
         return
            new ListContainerMemberModifyDetails(pIterator, mUserColumns, null);
         //----
      }
   }

   /**
    * Returns the ListContainerMemberModifyDetails for the container as a whole,
    * if the modifying operation is allowed. If not allowed, null is returned.
    * Must hold at least *readlock* on this.
    */
   public ListContainerMemberModifyDetails determineModifyDetails(
      SubscribersOrMembersListSelectionState pSubscribersListSelectionState, Connection pConn)
   throws InternalServerException
   {
      // The same abort checks apply here as for the SQL-based variant.
      try(Sync.Lock lockv = Sync.getReadLock(this))
      {
         // First check - if the table doesn't exist, nobody can be subscribed,
         // hence we don't need to start.
         // Second check - if the modify details are not available
         if (!ismTableCreated() ||
            isMemberModifyToBeAborted(CompletionVerification.YES, ConversionVerification.NONE))
            return null;

         // Build the SQL set query string for the selected members

         // Get string of selected members
         StringBuilder sbMemberNr = new StringBuilder("cont."+getSeqNoColumnName());
         sbMemberNr.append(" in (");
         // The selected seqNos are joined with commas into an IN list, for example "cont.X in
         // (5,9)".
         sbMemberNr.append(Util.collectionToSeparatedList(pSubscribersListSelectionState.getSelectedSubscriberSeqNos(false), ","));
         sbMemberNr.append(')');

         // Go
         String sqlGetSet = "select cont."+getSeqNoColumnName()+",cont."+getUEMailColumnName()+",cont."+getSubscribeTimeColumnName()
            +",cont."+getSubscriptionChangeSourceColumnName()+" from "+mTableWrapper.getmDatabaseTable().getName()+" cont where "+sbMemberNr+"";

         // The column order matches colset in determineRowToDelete, so rows are read the same way.
         return
            new ListContainerMemberModifyDetails(pConn, sqlGetSet, mCharset, mUserColumns, null);
      }
   }


   /**
    * Deletes all rows in the ZListContainerMemberModifyDetails. Abandons the deletion if at some point
    * an abandon condition occurs.
    * Must hold at least read lock on this.
    * @return Count of deleted members.
    */
   public long deleteMemberSet(ListContainerMemberModifyDetails pListContainerMemberModifyDetails,
      SubscriberModifyDetails.WriteableProgressReporter pWriteableProgressReporter,
      Connection pConn, ZSubscriptionChangeSourceDetails pDeletionDetails)
   throws ZXObjectStoreException, SQLException, InternalServerException
   {
      long      cDeleted = 0;

      // Prepare delete statements for the duration of the deletion
      try(HostedObjectBase.ZStatementsForDelete sd = prepareDeleteStatements(pConn))
      {
         // An iterator failure is wrapped only after the statements prepared above have been
         // closed.
         try
         {
            // A single-row deletion is not logged here.
            if (pListContainerMemberModifyDetails.getmTotalRows() > 1)
               LUIMain.sLogger.log(this, "Deleting "+pListContainerMemberModifyDetails.getmTotalRows()+" current members from dataset");

            // Do the loop
            SubscriberModifyDetails.RowsToModifyIterator rti = pListContainerMemberModifyDetails.iterator();
            // This counts processed rows, including those already deleted elsewhere. cDeleted
            // counts only the rows actually removed, so the two can differ.
            int      cDeletedStati = 0;

            // The label lets an abort inside the batch loop exit the whole deletion. Even after an
            // abort, the finally block commits the partial batch, and setComplete is still called
            // below.
            deleteLoop:
            while(rti.hasNext())
            {
               // Redo once for each microscopic period
               try(Sync.Lock lockv = Sync.getReadLock(this); Sync.Lock lockWrite = getDatabaseWriteLock())
               {
                  // Get the object
                  try
                  {
                     // Process 1000 all at once
                     for(int i = 0; rti.hasNext() && (i < 1000); ) // Part 2 of for loop in loop body
                     {
                        // See if we are still not to be modified
                        if (isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
                        {
                           LUIMain.sLogger.log(this, "Aborting member deletion after "+cDeleted+" members have been deleted");
                           // Rows already deleted in this batch are still committed by the finally
                           // block below.
                           break deleteLoop;
                        }

                        // Delete single row
                        cDeleted +=
                           deleteMember((ListContainerMemberModifyDetails.ZRowToModify)rti.next(), pConn, pDeletionDetails, sd);

                        // Set progress as we go
                        if (pWriteableProgressReporter != null)
                           pWriteableProgressReporter.setProgress(rti.getProgress());
                        //----

                        // Display a status that things are *NOT* stuck every 10,000 records
                        cDeletedStati++;
                        // This logs after every 10,000 processed rows, for example at 10000, 20000
                        // and so on.
                        if ((cDeletedStati % 10000) == 0)
                           LUIMain.sLogger.log(this, "Processed "+cDeletedStati+" records during bulk delete, more to process. Please be patient...");
                        //-------------------------

                        // Go to next record
                        i++;
                     }
                  }
                  finally
                  {
                     // Commit all the deletion stuff at regular intervals
                     pConn.commit();

                     // Report progress in a finally block so it gets executed at the end even if an abort was requested
                     if (pWriteableProgressReporter != null)
                        pWriteableProgressReporter.setProgress(rti.getProgress());
                     //----
                  }
               }

               // Some other treads can kick in here
               Thread.yield();
               //---------------
            }

            // Log
            if (cDeletedStati > 1)
               LUIMain.sLogger.log(this, "Processed "+cDeletedStati+" records during bulk deletion, done.");
            //------

            // Set complete
            if (pWriteableProgressReporter != null)
               pWriteableProgressReporter.setComplete();
            //----
         }
         catch (ExceptionAwareIterator.IteratorException eExcept)
         {
            // Batches committed before the iterator failed remain committed.
            throw new InternalServerException("Error deleting members", eExcept);
         }

      }

      // Finish
      return cDeleted;
   }

   /**
    * Deletes the row as indicated by the TRowToModify. Returns the count of deleted records.
    * Must hold at least read lock on this.
    *
    * @return Count of deleted members.
    */
   public long deleteMember(ListContainerMemberModifyDetails.ZRowToModify pRowToModify, Connection pConn, ZSubscriptionChangeSourceDetails pDeletionDetails)
   throws SQLException, InternalServerException
   {
      // New delete statements are prepared for each call; the bulk path in deleteMemberSet
      // prepares one set and reuses it for all rows.
      try(HostedObjectBase.ZStatementsForDelete sd = prepareDeleteStatements(pConn))
      {
         return deleteMember(pRowToModify, pConn, pDeletionDetails, sd);
      }
   }

   /**
    * Deletes the row as indicated by the TRowToModify. Returns the count of deleted records.
    * Must hold at least read lock on this.
    *
    * @return Count of deleted members.
    */
   public long deleteMember(ListContainerMemberModifyDetails.ZRowToModify pRowToModify, Connection pConn,
      ZSubscriptionChangeSourceDetails pDeletionDetails, HostedObjectBase.ZStatementsForDelete pZStatementsForDelete)
   throws SQLException, InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      int      iSeqNo = Integer.parseInt(mSeqNo);

      // See if we are still not to be modified
      if (isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
         return 0;
      //----

      //
      // Delete ourself from all pending DOI confirmations we might have
      PendingDoubleOptinConfirmationsTableTask.getInstance().deleteEntryForSubscriber(
         pRowToModify.mSubscriberSeqNo, mSeqNo, pConn);
      //

      // Remove the subscriber from all lists
      deleteSingleSubscriberFromAllLists(pRowToModify, pConn, pDeletionDetails);

      //
      // The actual delete
      HostedObjectBase.ZStatementsForDelete.DeleteResult dr = pZStatementsForDelete.performDelete(pRowToModify);
      //---------

      // If we didn't delete anything, get out
      if (dr == HostedObjectBase.ZStatementsForDelete.DeleteResult.WAS_ALREADY_DELETED)
         return 0;
      //----

      // Adjust unconfirmed/confirmed counters
      if (dr == HostedObjectBase.ZStatementsForDelete.DeleteResult.DELETED_CONFIRMED)
      {
         // Subscribe stats record, before adjusting the confirmed counter
         pZStatementsForDelete.insertSubscribeTimeStatsRecord(iSeqNo, pRowToModify, pDeletionDetails.mChangeSource, false);
         // The stats record is written before the confirmed counter goes down. Only a confirmed
         // deletion is logged, and any other deletion lowers the unconfirmed counter instead.
         // Pending confirmations and list memberships were already removed above, even if the row
         // turned out to be deleted already.
         adjustConfirmedSubscriberCount(pConn, -1);

         // Log
         LUIMain.sChangeLogger.log(
            pDeletionDetails, mSeqNo,
               pRowToModify.mUEMail);
      }
      else
         adjustUnconfirmedSubscriberCount(pConn, -1);

      // Delete multi-value mappings
      deleteMultiValueMappingsForSubscriber(pRowToModify.mSubscriberSeqNo, pConn);

      // Finally done
      return 1;
   }


   /**
    * Verifies that the hosted list or its container may not be modified
    * any longer. Reasons for this are: the found object were not complete,
    * access is blocked by a conversion, the object doesn't exist any longer
    * in the cache or the system is about to shut down.
    * The parameters govern under which circumstances to return true.
    */
   public boolean isMemberModifyToBeAborted(
         CompletionVerification pVerifyCompleteness, ConversionVerification pVerifyConversion)
      throws InternalServerException
   {
      // The caller must hold a lock on this. A deleted cache entry or a shutdown in progress
      // aborts the modification whatever the parameters are.
      assert Sync.hasLock(this);

      // Determine
      if (
         (pVerifyCompleteness == CompletionVerification.YES && !isCompletelyDefined()) ||
         (pVerifyConversion == ConversionVerification.NONE && noAccessBecauseOfConversionOfContainerOrList()) ||
         (pVerifyConversion == ConversionVerification.LIST_ONLY && noAccessBecauseOfConversion()))
         return true;

      // Return bits and pieces
      return
         LUIMain.getListContainerCache().isEntryDeleted(null, this)
      || LUIMain.sShutdownInProgress;
   }


   /**
    * Cleans up the database and drops the table iff there are no lists
    * and the subscriber count is 0; otherwise cleans up all lists.
    */
   public void cleanupAfterDelete(Connection pConn)
   throws SQLException, InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      // Now drop the actual table and cleanup information in the DB
      // if it is empty, drop the table
      if (mTableCreated &&
         mHostedListCache.getListCount() == 0 &&
         getTotalSubscriberCount(pConn) == 0)
         dropTableAndCleanupDatabase(pConn, false);
      else
         cleanupAllListsAfterSubscriberDelete(pConn);
   }

   /**
    * Will cleanup the lists created in the DB
    */
   public void cleanupAllListsAfterSubscriberDelete(Connection pConn)
   throws SQLException, InternalServerException
   {
      // Checks that database writes are allowed
      assert checkIfDatabaseWriteAllowed(this);
      //

      Iterator listsIgnoreDup = getHostedLists();
      // Cleanup is applied to every list, regardless of name duplicates.
      while(listsIgnoreDup.hasNext())
         ((HostedListBase)listsIgnoreDup.next()).cleanupAfterSubscriberDelete(pConn);
   }

   public void prepareForSubsequentImportWithNewColumns(UserColumns pNewUserColumns) throws InternalServerException
   {
      // Drop the table *before* applying the new columns
      try
      {
         // The table is dropped only if it was created, and always before the new columns are
         // applied.
         if (mTableCreated)
            dropTableAndCleanupDatabase(DummyConnection.GET_INTERNAL_CONNECTION, false);

         // Apply the new columns
         convertObjectNewUserColumns(pNewUserColumns);
      }
      catch(SQLException eExcept)
      {
         // A failure while dropping the table is wrapped.
         throw new InternalServerException("Error when applying new columns", eExcept);
      }
   }



}
