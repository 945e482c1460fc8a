package com.mitevik.lui.hosted.model.it030;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Null;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.function.BiConsumerXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForSubscriber;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerMemberModifyDetails;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.ProfileStructureChangedByOtherUserException;
import com.mitevik.lui.hosted.model.QueuableDoubleOptinConfirmationMailDelivery;
import com.mitevik.lui.hosted.model.SubscriberModifyDetails;
import com.mitevik.lui.hosted.model.SubscriberValuesModifier;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public class ListContainer
extends HostedObjectBase
implements CacheBase.CachedEntry, CustomizableObjectWithProfileFields {
    private volatile boolean mPasswordDefinedBySystem;
    private volatile String mCharset;

    public ZUpdateResult updateMember(ZMemberInfo member, Object[] pInsertOrUpdateUserAttribs, ZProfileChangeSourceDetails changeDetails, boolean pIgnoreUnknownUser, Connection conn) throws HostedUtil.ZXSeqNoNotInContainer, ZXObjectStoreException, SQLException, InternalServerException, HostedUtil.ZXAddressOnSuppressionListException, HostedUtil.ZXAddressAlreadyInContainer {
        assert (this.mTableCreated) : "Table has not been created yet";
        assert (ListContainer.checkIfDatabaseWriteAllowed(this));
        String memberOriginalAddress = (String)pInsertOrUpdateUserAttribs[0];
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            Object[] memberOldVals = this.getSubscriberValues(member.getSeqNo(), SubscriberValuesType.USER_ALL, cg.mConn);
            if (memberOldVals == null) {
                throw new HostedUtil.ZXSeqNoNotInContainer(member.getSeqNo());
            }
            ZMemberInfo memberInfo = this.getMemberInfo(memberOriginalAddress, cg.mConn);
            // A seqNo of -1 means no member holds this address. The update is refused only if
            // another member holds it.
            if (memberInfo.getSeqNo() != -1 && memberInfo.getSeqNo() != member.getSeqNo()) {
                throw new HostedUtil.ZXAddressAlreadyInContainer(memberOriginalAddress, memberInfo.getSeqNo());
            }
            if (LUIMain.getSuppressionListCache().getListForScope(this.getmOwner()).isAddressSuppressed(memberOriginalAddress, cg.mConn)) {
                throw new HostedUtil.ZXAddressOnSuppressionListException(memberOriginalAddress);
            }
            // Plain string order: a placeholder of "." plus digits, such as ".42", sorts at or
            // before this bound and counts as unconfirmed. An address starting with a letter or
            // digit sorts after it and counts as confirmed.
            boolean isReleaseConfirmed = ".9999999999999999999".compareTo((String)memberOldVals[0]) < 0;
            // Unconfirmed members are written with the placeholder "." + seqNo instead of the new
            // address, but only when pIgnoreUnknownUser is set.
            if (!(isReleaseConfirmed || !pIgnoreUnknownUser)) {
                pInsertOrUpdateUserAttribs[0] = "." + member.getSeqNo();
            }
            // A member flagged as manually changed (system column 5 equal to "true") is left
            // untouched unless the change source may overwrite manual changes. The result then
            // reports not updated, and nothing is written or committed here.
            if (!changeDetails.mChangeSource.allowsOverwriteOfManualChanges() && "true".equals(this.getSubscriberValues(member.getSeqNo(), SubscriberValuesType.SYSTEM, cg.mConn)[5])) {
                return new ZUpdateResult(isReleaseConfirmed, false);
            }
            Object[] systemColumnValues = new Object[this.mTableWrapper.getSystemColumns().length];
            systemColumnValues[0] = Null.NULL;
            // Stores the upper-cased form of whatever address is actually written, which may be
            // the placeholder.
            systemColumnValues[1] = ((String)pInsertOrUpdateUserAttribs[0]).toUpperCase();
            systemColumnValues[2] = Null.NULL;
            systemColumnValues[3] = Null.NULL;
            systemColumnValues[4] = Null.NULL;
            // The manual-change flag and upload ID are filled in only when the change source asks
            // for it. Otherwise they get Null.NULL like the other system columns.
            systemColumnValues[5] = changeDetails.mChangeSource.requireManualChangeFlagUpdate() ? changeDetails.mChangeSource.isManualChange() : Null.NULL;
            systemColumnValues[6] = changeDetails.mChangeSource.requireUploadIDUpdate() ? changeDetails.mChangeSource.getUploadID() : Null.NULL;
            systemColumnValues[7] = Null.NULL;
            this.mTableWrapper.updateSubscriberTableRow(this.getmCharset(), this.mUserColumns, pInsertOrUpdateUserAttribs, 0, systemColumnValues, this.getSeqNoColumnName(), member.getSeqNo(), cg.mConn);
            this.updateSubscriberMultiValues(member.getSeqNo(), pInsertOrUpdateUserAttribs, 0, cg.mConn);
            Iterator<HostedListBase> allLists = this.getHostedLists();
            while (allLists.hasNext()) {
                HostedListBase list = allLists.next();
                // Each list is read-locked only while that one list is updated, so no two list
                // locks are held at once.
                try (Sync.Lock l = Sync.getReadLock(list);){
                    ExposedHLLUserValuesForSubscriber listSpecificValue;
                    if (!list.isSubscribed(member.getSeqNo(), cg.mConn)) continue;
                    listSpecificValue = null;
                    // For an unconfirmed member of a LISTSERV list, the pending options from the
                    // double opt-in table are passed along.
                    if (!isReleaseConfirmed && list instanceof HostedListservList) {
                        ListservListSubscriberOptions pendingOptions = new ListservListSubscriberOptions(PendingDoubleOptinConfirmationsTableTask.getPendingOptionsValueForLISTSERVListSubscriber(member.getSeqNo(), this.mSeqNo, list.getmSeqNo(), cg.mConn));
                        listSpecificValue = new ExposedHLLUserValuesForSubscriber(pendingOptions);
                    }
                    // Receives the original address, while the values array may still hold the
                    // placeholder.
                    list.checkIfUpdateableAndUpdateSubscriberInList(member.getSeqNo(), memberOriginalAddress, pInsertOrUpdateUserAttribs, -1, listSpecificValue, false, ZProfileChangeSourceDetails.PROFILE_NEUTRAL_CHANGE, this.mUserColumns, this.getmOwner(), this.mCharset, cg.mConn);
                }
            }
            // Consent is logged only after the commit succeeds.
            cg.commit();
            LUIMain.sChangeLogger.logConsent(changeDetails, this, memberOriginalAddress, pInsertOrUpdateUserAttribs);
            ZUpdateResult zUpdateResult = new ZUpdateResult(isReleaseConfirmed, true);
            return zUpdateResult;
        }
        finally {
            // The caller's array gets the original address back on every exit, including the early
            // return and any exception, so the placeholder never leaks out.
            pInsertOrUpdateUserAttribs[0] = memberOriginalAddress;
        }
    }

    public void modifyColumnValueForFilteredMembers(HostedRecipientsIterator rowsToModify, SubscriberValuesModifier modifier, SubscriberModifyDetails.WriteableProgressReporter progressReporter, Connection conn) throws SQLException, InternalServerException, ZXObjectStoreException, ProfileStructureChangedByOtherUserException {
        assert (this.mTableCreated) : "Table has not been created yet";
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            ListContainerMemberModifyDetails rowsToModify2 = this.determineModifyDetails(rowsToModify);
            if (rowsToModify2 == null) {
                return;
            }
            this.modifyAccordingToModifyDetails(modifier, progressReporter, cg, rowsToModify2);
        }
        catch (ExceptionAwareIterator.IteratorException iEx) {
            throw new InternalServerException("Error updating members", iEx);
        }
    }

    public void modifyColumnValueForSelectedMembers(SubscribersOrMembersListSelectionState listSelection, SubscriberValuesModifier modifier, SubscriberModifyDetails.WriteableProgressReporter progressReporter, Connection conn) throws SQLException, InternalServerException, ZXObjectStoreException, ProfileStructureChangedByOtherUserException {
        assert (this.mTableCreated) : "Table has not been created yet";
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            ListContainerMemberModifyDetails rowsToModify;
            Connection streamingConn = null;
            try {
                SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
                // Some databases need a separate connection for streaming reads. Otherwise the
                // caller's connection is reused.
                if (dbPlugin.isExtraConnectionRequiredForStreamingAccess()) {
                    streamingConn = LUIMain.getMainDBConnection();
                    dbPlugin.prepareConnectionForStreamingAccess(streamingConn);
                } else {
                    streamingConn = cg.mConn;
                }
                rowsToModify = this.determineModifyDetails(listSelection, streamingConn);
            }
            finally {
                // Compared by reference, so only a separately obtained connection is released.
                // Errors on release are swallowed so they cannot hide an earlier exception.
                if (streamingConn != cg.mConn) {
                    try {
                        LUIMain.releaseMainDBConnection(streamingConn);
                    }
                    catch (Exception ex) {
                    }
                }
            }
            // Null means there is nothing to modify.
            if (rowsToModify == null) {
                return;
            }
            this.modifyAccordingToModifyDetails(modifier, progressReporter, cg, rowsToModify);
        }
        catch (ExceptionAwareIterator.IteratorException iEx) {
            throw new InternalServerException("Error updating members", iEx);
        }
    }

    private void modifyAccordingToModifyDetails(SubscriberValuesModifier modifier, SubscriberModifyDetails.WriteableProgressReporter progressReporter, ConnectionGetter cg, ListContainerMemberModifyDetails rowsToModify) throws ZXObjectStoreException, ExceptionAwareIterator.IteratorException, InternalServerException, SQLException, ProfileStructureChangedByOtherUserException {
        int iCounter;
        LUIMain.sLogger.log(this, "Updating " + rowsToModify.getmTotalRows() + " members in dataset");
        SubscriberModifyDetails.RowsToModifyIterator members = rowsToModify.iterator();
        iCounter = 0;
        // Rows are processed in batches of up to 1000, committing and releasing the locks after each batch
        memberLoop:
        while (members.hasNext()) {
            try (Sync.Lock l1 = Sync.getReadLock(this);
                 Sync.Lock l2 = this.getDatabaseWriteLock();){
                // Checked again for every batch, because the locks are dropped between batches and
                // the profile structure may change in the meantime.
                if (rowsToModify.isProfileStructureChanged(this, null)) {
                    throw new ProfileStructureChangedByOtherUserException();
                }
                try {
                    for (int i = 0; i < 1000 && members.hasNext(); ++i) {
                        // Checked before every row. Breaking out still runs the finally block, so
                        // rows already done in this batch are committed.
                        if (this.isMemberModifyToBeAborted(CompletionVerification.YES, ConversionVerification.NONE)) {
                            LUIMain.sLogger.log(this, "Aborting member update after " + iCounter + " members have been updated");
                            break memberLoop;
                        }
                        if (progressReporter != null) {
                            progressReporter.setProgress(members.getProgress());
                        }
                        ListContainerMemberModifyDetails.ZRowToModify rowToModify = (ListContainerMemberModifyDetails.ZRowToModify)members.next();
                        Object[] memberOldValues = this.getSubscriberValues(rowToModify.mSubscriberSeqNo, SubscriberValuesType.USER_ALL, cg.mConn);
                        if (memberOldValues != null) {
                            // The copy is sized to the current user column count and starts from
                            // the stored values, so the modifier sees every existing value.
                            Object[] memberNewValues = new Object[this.getUserColumnCount()];
                            System.arraycopy(memberOldValues, 0, memberNewValues, 0, memberOldValues.length);
                            modifier.modifyValues(memberNewValues, cg.mConn);
                            modifier.mergeAndCalculateContainerUserValues(this, rowToModify.mSubscriberSeqNo, memberOldValues, memberNewValues);
                            try {
                                this.updateMember(rowToModify.mSubscriberSeqNo, memberNewValues, ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, false, cg.mConn);
                            }
                            catch (HostedUtil.ZXSeqNoNotInContainer | HostedUtil.ZXAddressOnSuppressionListException ex) {
                                // Members deleted or suppressed since selection are logged and
                                // skipped. The batch goes on.
                                LUIMain.sLogger.log(this, "Unable to update member record for subscriber address " + memberOldValues[0] + ": was deleted or is now on suppression list");
                            }
                            catch (HostedUtil.ZXAddressAlreadyInContainer ex) {
                                throw new Error("Not supposed to happen");
                            }
                        }
                        ++iCounter;
                        // A progress line is logged every 10000 rows, e.g. after rows 10000, 20000
                        // and so on.
                        if (iCounter % 10000 != 0) continue;
                        LUIMain.sLogger.log(this, "Processed " + iCounter + " records during bulk modification, more to process. Please be patient...");
                    }
                }
                finally {
                    // Runs even when a row throws, so every row finished in the batch stays
                    // committed before the exception moves on.
                    cg.mConn.commit();
                    if (progressReporter != null) {
                        progressReporter.setProgress(members.getProgress());
                    }
                }
            }
            // Lets other threads take the locks just released before the next batch starts.
            Thread.yield();
        }
        LUIMain.sLogger.log(this, "Processed " + iCounter + " records during bulk modification, done.");
        if (progressReporter != null) {
            progressReporter.setComplete();
        }
        cg.mConn.commit();
    }

    public void changeMemberEMailAddress(long subscriberSeqNo, String newEMailAddress, Connection conn, int forwardUserID) throws HostedUtil.ZXSeqNoNotInContainer, HostedUtil.ZXAddressAlreadyInContainer, SQLException, InternalServerException, ListRecipients.InvalidZeroRecipientsException {
        String enteredUserID;
        boolean isSubscriberConfirmed;
        assert (ListContainer.checkIfDatabaseWriteAllowed(this));
        assert (this.mTableCreated) : "Table has not been created yet";
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            Object[] memberOldValues = this.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_SINGLE, cg.mConn);
            if (memberOldValues == null) {
                throw new HostedUtil.ZXSeqNoNotInContainer(subscriberSeqNo);
            }
            ZMemberInfo memberInfo = this.getMemberInfo(newEMailAddress, cg.mConn);
            if (memberInfo.getSeqNo() != -1 && memberInfo.getSeqNo() != subscriberSeqNo) {
                throw new HostedUtil.ZXAddressAlreadyInContainer(newEMailAddress, memberInfo.getSeqNo());
            }
            enteredUserID = newEMailAddress;
            // If the address differs only in letter case, nothing changes and nothing is
            // committed.
            if (enteredUserID.equalsIgnoreCase((String)memberOldValues[0])) {
                return;
            }
            isSubscriberConfirmed = ".9999999999999999999".compareTo((String)memberOldValues[0]) < 0;
            ZConfirmationInfo pendingConfirmation = PendingDoubleOptinConfirmationsTableTask.getConfirmationEntryForSubscriber(subscriberSeqNo, this.mSeqNo, cg.mConn);
            QueuableDoubleOptinConfirmationMailDelivery confirmationMessage;
            // Pending subscriber: the list-detail entries are moved off the old confirmation ID
            // (to null) before the old entry is deleted. After the new confirmation message
            // exists, they are moved to its ID.
            if (!isSubscriberConfirmed) {
                String oldPendingConfirmationID = PendingDoubleOptinConfirmationsTableTask.getInstance().changeConfirmationIDOfListDetailsEntries(pendingConfirmation.mConfirmationID, null, cg.mConn);
                PendingDoubleOptinConfirmationsTableTask.getInstance().deleteEntryForSubscriber(subscriberSeqNo, this.mSeqNo, cg.mConn);
                String subscriberFormulatedConversionData = pendingConfirmation.mForwardToFriendConversionData;
                confirmationMessage = new QueuableDoubleOptinConfirmationMailDelivery(cg.mConn, this.getmOwner(), this, subscriberSeqNo, enteredUserID, this.mPasswordDefinedBySystem, subscriberFormulatedConversionData, forwardUserID);
                PendingDoubleOptinConfirmationsTableTask.getInstance().changeConfirmationIDOfListDetailsEntries(oldPendingConfirmationID, confirmationMessage.getConfirmationID(), cg.mConn);
                // A system-defined password is replaced along with the address.
                if (this.mPasswordDefinedBySystem) {
                    this.changeMemberPassword(subscriberSeqNo, HostedUtil.createRandomPassword(), cg.mConn);
                }
            } else if (enteredUserID.equals(pendingConfirmation.mEMailAddress)) {
                confirmationMessage = PendingDoubleOptinConfirmationsTableTask.getInstance().getEntryForId(pendingConfirmation.mConfirmationID, cg.mConn);
            } else {
                // An existing pending confirmation for a different address is dropped before a new
                // one is created.
                if (pendingConfirmation.mEMailAddress != null) {
                    PendingDoubleOptinConfirmationsTableTask.getInstance().deleteEntryForSubscriber(subscriberSeqNo, this.mSeqNo, cg.mConn);
                }
                confirmationMessage = new QueuableDoubleOptinConfirmationMailDelivery(cg.mConn, this.getmOwner(), this, subscriberSeqNo, enteredUserID, this.mPasswordDefinedBySystem, null, forwardUserID);
            }
            // Sending happens before the commit. A failed send is pooled rather than thrown.
            NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(confirmationMessage, cg.mConn);
            cg.commit();
        }
    }

    public ZUpdateResult updateSubscriber(HostedListBase list, long pSubscriberSeqNo, Object[] pInsertOrUpdateValues, ExposedUserValues pInsertOrUpdateListSpecificAttribs, ZProfileChangeSourceDetails changeDetails, Connection conn, BiConsumerXA<String, String> onNewMatchingMailaddressLearnt) throws HostedUtil.ZXNotSubscribedToList, HostedUtil.ZXSeqNoNotInContainer, ZXObjectStoreException, SQLException, InternalServerException, HostedUtil.ZXSubscriberSeqNoChanged {
        // Wraps the seqNo as an unconfirmed ZMemberInfo.
        return this.updateSubscriber(list, new ZMemberInfo(pSubscriberSeqNo), pInsertOrUpdateValues, pInsertOrUpdateListSpecificAttribs, changeDetails, conn, onNewMatchingMailaddressLearnt);
    }

    public ZUpdateResult updateSubscriber(HostedListBase list, ZMemberInfo member, Object[] pInsertOrUpdateValues, ExposedUserValues pInsertOrUpdateListSpecificAttribs, ZProfileChangeSourceDetails changeDetails, Connection conn, BiConsumerXA<String, String> onNewMatchingMailaddressLearnt) throws HostedUtil.ZXNotSubscribedToList, HostedUtil.ZXSeqNoNotInContainer, ZXObjectStoreException, SQLException, InternalServerException, HostedUtil.ZXSubscriberSeqNoChanged {
        assert (this.mTableCreated) : "Table has not been created yet";
        assert (this.getHostedList(list.getmSeqNo()) == list);
        assert (ListContainer.checkIfDatabaseWriteAllowed(this));
        try (ConnectionGetter cg = new ConnectionGetter(conn);){
            boolean wasAlreadyConfirmed;
            boolean notificationRelevantChangesOccured;
            // Must be read before the arraycopy below overwrites index 0.
            String enteredUserID = (String)pInsertOrUpdateValues[0];
            Object[] memberOldVals = this.getSubscriberValues(member.getSeqNo(), SubscriberValuesType.USER_ALL, cg.mConn);
            if (memberOldVals == null) {
                // If the seqNo is gone but the address exists under another seqNo, the caller
                // learns the new seqNo through the exception.
                ZMemberInfo existingMemberInfo = this.getMemberInfo(enteredUserID, cg.mConn);
                if (existingMemberInfo.getSeqNo() == -1) {
                    throw new HostedUtil.ZXSeqNoNotInContainer(member.getSeqNo());
                }
                throw new HostedUtil.ZXSubscriberSeqNoChanged(enteredUserID, existingMemberInfo.getSeqNo());
            }
            wasAlreadyConfirmed = true;
            // A leading "." marks an unconfirmed placeholder address. The address entered is then
            // compared with the pending confirmation's address instead.
            if (((String)memberOldVals[0]).charAt(0) == '.') {
                ZConfirmationInfo pendingConfirmation = PendingDoubleOptinConfirmationsTableTask.getConfirmationEntryForSubscriber(member.getSeqNo(), this.mSeqNo, cg.mConn);
                // The callback fires only when it is non-null and the entered address differs,
                // ignoring case, from the known one.
                if (!(enteredUserID.equalsIgnoreCase(pendingConfirmation.mEMailAddress) || onNewMatchingMailaddressLearnt == null)) {
                    onNewMatchingMailaddressLearnt.accept(enteredUserID, pendingConfirmation.mEMailAddress);
                }
                wasAlreadyConfirmed = false;
            } else if (!(enteredUserID.equalsIgnoreCase((String)memberOldVals[0]) || onNewMatchingMailaddressLearnt == null)) {
                onNewMatchingMailaddressLearnt.accept(enteredUserID, (String)memberOldVals[0]);
            }
            if (!list.isSubscribed(member.getSeqNo(), cg.mConn)) {
                throw new HostedUtil.ZXNotSubscribedToList(enteredUserID, member.getSeqNo(), list.getmSeqNo());
            }
            // The caller's container-level values are overwritten with the stored ones, so only
            // list-specific values, starting at offset sizeOfAll(), can change here.
            System.arraycopy(memberOldVals, 0, pInsertOrUpdateValues, 0, memberOldVals.length);
            notificationRelevantChangesOccured = list.checkIfUpdateableAndUpdateSubscriberInList(member.getSeqNo(), enteredUserID, pInsertOrUpdateValues, this.mUserColumns.sizeOfAll(), pInsertOrUpdateListSpecificAttribs, false, changeDetails, this.mUserColumns, this.getmOwner(), this.mCharset, cg.mConn);
            cg.commit();
            return new ZUpdateResult(wasAlreadyConfirmed, notificationRelevantChangesOccured);
        }
    }

    /**
     * mWasAlreadyConfirmed tells whether the member was confirmed. mWasUpdated is false when
     * nothing was written.
     */
    public static class ZUpdateResult {
        public final boolean mWasAlreadyConfirmed;
        public final boolean mWasUpdated;

        public ZUpdateResult(boolean pWasAlreadyConfirmed, boolean pWasUpdated) {
            this.mWasAlreadyConfirmed = pWasAlreadyConfirmed;
            this.mWasUpdated = pWasUpdated;
        }
    }

    public static class ZConfirmationInfo {
        public final String mConfirmationID;
        public final long mSubscriberSeqNo;
        public final String mEMailAddress;
        public final String mForwardToFriendConversionData;
        public final String mUserValuesOfExternalProfileFieldChange;

        public ZConfirmationInfo(String pConfirmationID, long pSubscriberSeqNo, String pEMailAddress, String pForwardToFriendConversionData, String pUserValuesOfExternalProfileFieldChange) {
            this.mConfirmationID = pConfirmationID;
            this.mSubscriberSeqNo = pSubscriberSeqNo;
            this.mEMailAddress = pEMailAddress;
            this.mForwardToFriendConversionData = pForwardToFriendConversionData;
            this.mUserValuesOfExternalProfileFieldChange = pUserValuesOfExternalProfileFieldChange;
        }
    }

    /**
     * The one-argument constructor always sets mConfirmed to false.
     */
    public static class ZMemberInfo {
        public final boolean mConfirmed;
        private long mSeqNo;

        public ZMemberInfo(long pSeqNo) {
            this(pSeqNo, false);
        }

        public ZMemberInfo(long pSeqNo, boolean pConfirmed) {
            this.mSeqNo = pSeqNo;
            this.mConfirmed = pConfirmed;
        }

        public long getSeqNo() {
            return this.mSeqNo;
        }
    }
}
