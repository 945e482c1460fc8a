/*
 * Queues one double-opt-in confirmation mail for a subscriber of a list container and keeps a
 * matching row in the pending-confirmations table. The public constructor inserts that row under a
 * fresh confirmation id. The package constructor rebuilds a delivery from an id that is already
 * stored. prepareForDelivery must run before getMailContent: it checks that the container, the row
 * and the subscriber still exist and that the row has not expired, then builds either a
 * subscription mail or an address-change mail and sets mDeliveryToBeProcessed. Afterwards
 * doAfterDelivery restarts the expiry window, while doAfterDeliveryFailure either deletes the row
 * and the member or marks the row for retry.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.tables.PendingConfirmationsTable;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.QueuableNotificationMailDelivery;
import com.mitevik.lui.model.SimpleMailData;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class QueuableDoubleOptinConfirmationMailDelivery extends QueuableNotificationMailDelivery
{

   /**
    * Epoch milliseconds after which the pending row counts as expired, as read from or written to
    * the table; MUST_RETRY_EMAIL_DELIVERY_TIMESTAMP means no expiry.
    */
   private long mExpirationTime;
   private ListContainer mContainer;
   private CacheScope mScope;
   private long mSubscriberSeqNo;
   /**
    * Built only by prepareForDelivery, so it stays null until then and after any early return
    * there.
    */
   private ListContainerMailData mConfirmationMail;
   /**
    * Only the public constructor sets this; the package constructor leaves it false, so rebuilt
    * deliveries never reset the password.
    */
   private boolean mMustResetPassword;
   
   /**
    * Stored as the expiration after a failed send; prepareForDelivery skips its expiry check for
    * this value, so the row is delivered again no matter how much time has passed.
    */
   public static final long MUST_RETRY_EMAIL_DELIVERY_TIMESTAMP = Long.MAX_VALUE;
   

   /**
    * Writes and commits the pending row before the object is used, and wraps any SQL failure in
    * InternalServerException. Column order: id, container seq no, subscriber seq no, address,
    * upper-cased address, expiration, two scope columns, admin description, associated list seq
    * no.
    */
   public QueuableDoubleOptinConfirmationMailDelivery(
      Connection conn, 
      CacheScope scope, 
      ListContainer container, 
      long subscriberSeqNo,
      String toAddress,
      boolean mustResetPassword,
      String descriptionForAdmin,
      int listSeqNoAssociatedProfileUpdate) throws
         InternalServerException
   {
      super(PendingDoubleOptinConfirmationsTableTask.getInstance().getUnusedConfirmationId(HostedUtil.createRandomToken()));
      mScope = scope;
      mContainer = container;
      mSubscriberSeqNo = subscriberSeqNo;
      mToAddress = toAddress;
      mMustResetPassword = mustResetPassword;
      try(
            ConnectionGetter batchConnGetter = new ConnectionGetter(conn);
            PreparedStatement addPendingStmt = batchConnGetter.mConn.prepareStatement(
               "insert into " + PendingConfirmationsTable.name() +
               " values (?,?,?,?,?,?,?,?,?,?)");
         )
      {
         addPendingStmt.setString(1, getKey().mID);
         // The container seq no is held as a string; parseInt throws NumberFormatException if it
         // is not numeric.
         addPendingStmt.setInt(2, Integer.parseInt(container.getmSeqNo()));
         addPendingStmt.setLong(3, subscriberSeqNo);
         addPendingStmt.setString(4, toAddress);
         addPendingStmt.setString(5, toAddress.toUpperCase());
         // The ini value is in hours; with the default of 48 this adds 3600000 * 48 = 172,800,000
         // ms, two days, to the current time.
         addPendingStmt.setLong(6, System.currentTimeMillis() + 
            (3600000 * LUIMain.sIniValues.getIniLong(LUIIni.Entry.CONFIRM_EXPIRATION, 48)));
         // DBUtil fills columns 7 and 8 from the scope.
         DBUtil.setLuiIDFromScope(scope, addPendingStmt, 7, 8);
         if(descriptionForAdmin != null)
         {
            addPendingStmt.setString(9, descriptionForAdmin);
         }
         else
         {
            addPendingStmt.setNull(9, LUIMain.getMainDBPlugin().getTypeForSetNull(JDBCPluginDataType.STRING));
         }
         // Any value below zero means no associated list and is stored as SQL NULL.
         if(listSeqNoAssociatedProfileUpdate > -1)
         {
            addPendingStmt.setInt(10, listSeqNoAssociatedProfileUpdate);
         }
         else
         {
            addPendingStmt.setNull(10, LUIMain.getMainDBPlugin().getTypeForSetNull(JDBCPluginDataType.INT));
         }
         addPendingStmt.executeUpdate();
         batchConnGetter.commit();
      }
      catch(SQLException e)
      {
         throw new InternalServerException("Unable to create entry for double-optin confirmation", e);
      }
   }

   /**
    * Rebuilds a delivery for an existing confirmation id without touching the database.
    */
   QueuableDoubleOptinConfirmationMailDelivery(
      CacheScope scope,
      ListContainer container, 
      long subscriberSeqNo,
      String confirmationID,
      String toAddress)
   {
      super(confirmationID);
      mScope = scope;
      mContainer = container;
      mSubscriberSeqNo = subscriberSeqNo;
      mToAddress = toAddress;
   }


   /**
    * Builds the mail only while the pending row is still valid, and leaves mDeliveryToBeProcessed
    * false whenever it returns early.
    */
   public void prepareForDelivery(Connection conn) throws
      InternalServerException
   {
      // Cleared first so that each early return below leaves the delivery marked as not to be
      // processed.
      mDeliveryToBeProcessed = false;
      // The cache is checked under the container's read lock; if the container has been deleted,
      // mContainer is cleared and nothing is sent.
      try(Sync.Lock lock = Sync.getReadLock(mContainer))
      {
         if(LUIMain.getListContainerCache().isEntryDeleted(mScope, mContainer))
         {
            mContainer = null;
            return;
         }
      }
      try(
            PreparedStatement loadStmt = conn.prepareStatement("select expiration_time, list_seq_no from " +
               PendingConfirmationsTable.name() + " where id=?");
         )
      {
         loadStmt.setString(1, getKey().mID);
         ResultSet rs = loadStmt.executeQuery();
         // No row for this id means there is nothing left to confirm.
         if(!rs.next())
         {
            return;
         }
         mExpirationTime = rs.getLong(1);
         // A row holding the retry sentinel passes; any other expiration earlier than now, such as
         // one set two days ago with the default setting, ends the method.
         if(mExpirationTime != MUST_RETRY_EMAIL_DELIVERY_TIMESTAMP)
         {
            if(mExpirationTime < System.currentTimeMillis())
            {
               return;
            }
         }
         // The first subscriber value is read as the address currently stored for the subscriber.
         String toAddress = (String)
            mContainer.getSubscriberValues(
               mSubscriberSeqNo, SubscriberValuesType.ALL, conn)[0];
         ExPropertyResourceBundle subscriberPageBundle = HostedUtil.getSubscriberPageBundle(mContainer);
         String subscriberPagesServerContext = HostedUtil.getSubscriberPagesServerContext(mContainer);
         NotificationMailPlaceholderValues placeholders;
         // A stored address beginning with "." selects the subscription branch. Any other address
         // selects the address-change branch, where mToAddress is the pending new address and
         // toAddress is the original.
         boolean confirmAdd = toAddress.startsWith(".");
         // getInt returns 0 for a NULL list_seq_no, so the lookup of "0" is discarded by the
         // wasNull check that follows.
         HostedListBase confirmAddLogicalList = mContainer.getHostedList(String.valueOf(rs.getInt(2))); //may be null
         if(rs.wasNull())
         {
            confirmAddLogicalList = null;
         }
         try
         {
            DefaultLayoutVersion layoutVersion = mContainer.getDefaultLayoutVersion(false);
            if(confirmAdd)
            {
               ListContainerNotificationMailType mType;
               // Example choices: V1 without multiple mode gives the single-list type; V1 in
               // multiple mode gives member-area join without a list, or list subscription with
               // one; other layouts always give list subscription.
               if(layoutVersion == DefaultLayoutVersion.V1)
               {
                  if(mContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
                  {
                     mType = ListContainerNotificationMailType.CONFIRM_SUBSCRIPTION_SINGLE_LIST;
                     try
                     {
                        confirmAddLogicalList = mContainer.getListForSingleListMode();
                     }
                     catch(ListContainer.RequiredListForSingleListModeNotFoundException e)
                     {
                        // Outside multiple mode the container is expected to have its single list,
                        // so a missing one is raised as an Error rather than an
                        // InternalServerException.
                        throw new Error("Not supposed to happen", e);
                     }
                  }
                  else
                  {
                     if(confirmAddLogicalList == null)
                     {
                        mType = ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN;
                     }
                     else
                     {
                        mType = ListContainerNotificationMailType.CONFIRM_LIST_SUBSCRIPTION;
                     }
                  }
               }
               else
               {
                  mType = ListContainerNotificationMailType.CONFIRM_LIST_SUBSCRIPTION;
                  if(mContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
                  {
                     try
                     {
                        confirmAddLogicalList = mContainer.getListForSingleListMode();
                     }
                     catch(ListContainer.RequiredListForSingleListModeNotFoundException e)
                     {
                        throw new Error("Not supposed to happen", e);
                     }
                  }
               }
               placeholders = new NotificationMailPlaceholderValues(mType, mContainer, false);
               // Without a logical list, the list-name placeholders fall back to the container
               // name.
               if(confirmAddLogicalList == null)
               {
                  if(mType == ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN)
                  {
                     placeholders.put(NotificationMailPlaceholder.DATASET_NAME, mContainer.getmName());
                     placeholders.put(NotificationMailPlaceholder.LIST_NAME, mContainer.getmName());
                  }
                  else
                  {
                     placeholders.put(NotificationMailPlaceholder.LIST_NAME, mContainer.getmName());
                  }
               }
               else
               {
                  placeholders.put(NotificationMailPlaceholder.LIST_NAME, confirmAddLogicalList.getmName());
               }
               placeholders.put(NotificationMailPlaceholder.CONFIRM_LINK, getKey().mID);
               mConfirmationMail = new ListContainerMailData(mContainer, mType, subscriberPageBundle, subscriberPagesServerContext);
               // The member gets a new random password, committed with the commit below; the new
               // password is not added to the placeholders here.
               if(mMustResetPassword)
               {
                  String newPassword = HostedUtil.createRandomPassword();
                  mContainer.changeMemberPassword(mSubscriberSeqNo, newPassword, conn);
               }
               placeholders.put(NotificationMailPlaceholder.SUBSCRIBER_ADDRESS, mToAddress);
               // LIST_OR_GROUP_NAME is set only when the placeholder set of this mail type knows
               // it.
               if(placeholders.isKnownPlaceholder(NotificationMailPlaceholder.LIST_OR_GROUP_NAME))
               {
                  placeholders.put(NotificationMailPlaceholder.LIST_OR_GROUP_NAME, mContainer.getListOrGroupNameForDisplay());
               }
            }
            else
            {
               if(mContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE)
               {
                  // The placeholder type follows the membership mode only; the mail type chosen
                  // below also depends on the layout version.
                  placeholders = new NotificationMailPlaceholderValues(ListContainerNotificationMailType.CONFIRM_ADDRESS_CHANGE, mContainer, false);
               }
               else
               {
                  placeholders = new NotificationMailPlaceholderValues(ListContainerNotificationMailType.CONFIRM_ADDRESS_CHANGE_SINGLE_LIST, mContainer, false);
               }
               placeholders.put(NotificationMailPlaceholder.LIST_OR_GROUP_NAME, mContainer.getListOrGroupNameForDisplay());
               placeholders.put(NotificationMailPlaceholder.SUBSCRIBER_ADDRESS, toAddress);
               placeholders.put(NotificationMailPlaceholder.PENDING_ADDRESS, mToAddress);
               placeholders.put(NotificationMailPlaceholder.ORIGINAL_ADDRESS, toAddress);
               placeholders.put(NotificationMailPlaceholder.CONFIRM_LINK, getKey().mID);
               ListContainerNotificationMailType mType;
               // For layouts other than V1 the mail type is always CONFIRM_ADDRESS_CHANGE, even
               // when the placeholders were built for the single-list variant.
               if(layoutVersion == DefaultLayoutVersion.V1)
               {
                  if(mContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
                  {
                     mType = ListContainerNotificationMailType.CONFIRM_ADDRESS_CHANGE_SINGLE_LIST;
                  }
                  else
                  {
                     mType = ListContainerNotificationMailType.CONFIRM_ADDRESS_CHANGE;
                  }
               }
               else
               {
                  mType = ListContainerNotificationMailType.CONFIRM_ADDRESS_CHANGE;
               }
               mConfirmationMail = new ListContainerMailData(mContainer, mType, subscriberPageBundle, subscriberPagesServerContext);
            }
            // Content is resolved against the logical list when one is known, otherwise against
            // the container.
            mConfirmationMail.prepareForDelivery(
               confirmAddLogicalList == null ? mContainer : confirmAddLogicalList, 
               placeholders);
            // Commits the password change made above before the delivery is marked as ready.
            conn.commit();
         }
         catch(NotificationMailPlaceholderValues.UnknownPlaceholderException | PageBlockContentResolverBase.InvalidPlaceholderException | PageBlockContentResolverBase.UnknownPlaceholderException | PageBlockContentResolverBase.PlaceholderReplacementException e)
         {
            throw new InternalServerException("Unable to send confirmation e-mail", e);
         }
         catch(HostedUtil.ZXSeqNoNotInContainer e)
         {
            //subscriber is no longer in the container; nothing to send
            return;
         }
         // Reached only after the mail was built and committed without an exception.
         mDeliveryToBeProcessed = true;
      }
      catch(SQLException e)
      {
         throw new InternalServerException("Unable to check if delivery still needed", e);
      }
   }


   /**
    * Looks up the container owner through the user cache and wraps store failures in
    * InternalServerException.
    */
   public User getUser() throws 
      InternalServerException
   {
      try
      {
         return LUIMain.getUserCache().getUserForScope(mContainer.getmOwner());
      }
      catch(ZXObjectStoreException e)
      {
         throw new InternalServerException(e);
      }
   }


   public SimpleMailData getMailContent()
   {
      return mConfirmationMail;
   }


   public String getConfirmationID()
   {
      return getKey().mID;
   }


   /**
    * Under the gatekeeper, restarts the expiry window from the time of sending, which also
    * replaces a retry sentinel left by an earlier failure.
    */
   public void doAfterDelivery()
   {
      try(Gatekeeper hGK = LUIMain.GATEKEEPER.enter())
      {
         setExpirationToTimestamp(System.currentTimeMillis() + 
            (3600000 * LUIMain.sIniValues.getIniLong(LUIIni.Entry.CONFIRM_EXPIRATION, 48)));
      }
   }

   /**
    * When removePendingUser is true, the pending row and the member are deleted; otherwise the row
    * is kept and marked for retry. Errors are logged and reported, never thrown.
    */
   public void doAfterDeliveryFailure(boolean removePendingUser)
   {
      try(Gatekeeper hGK = LUIMain.GATEKEEPER.enter())
      {
         if(removePendingUser)
         {
            try(Connection conn = LUIMain.getMainDBConnection())
            {
               // The row deletion is committed before the member is removed, so a failure in
               // deleteSingleMember leaves the row already gone.
               PendingDoubleOptinConfirmationsTableTask.getInstance().deleteConfirmationEntry(getKey().mID, conn);
               conn.commit();
               mContainer.deleteSingleMember(mSubscriberSeqNo, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
            }
            catch(SQLException | InternalServerException e)
            {
               LUIMain.sLogger.logAndNotify(mContainer, mScope, "Unable to delete confirmation entry after delivery failure, error was: " + Util.getStackTrace(e));
            }
         }
         else
         {
            // The sentinel keeps the next prepareForDelivery from treating the row as expired.
            setExpirationToTimestamp(MUST_RETRY_EMAIL_DELIVERY_TIMESTAMP);
         }
      }
   }


   /**
    * Updates the field and then the row; failures are only logged and reported, so the field can
    * differ from what the table holds.
    */
   private void setExpirationToTimestamp(long ts)
   {
      try(Connection conn = LUIMain.getMainDBConnection())
      {
         mExpirationTime = ts;
         PendingDoubleOptinConfirmationsTableTask.getInstance().setConfirmationExpirationTime(
            getKey().mID, mExpirationTime, conn);
         conn.commit();
      }
      catch(SQLException | InternalServerException e)
      {
         LUIMain.sLogger.logAndNotify(mContainer, mScope, "Unable to set confirmation expiration time, error was: " + Util.getStackTrace(e));
      }
   }
}
