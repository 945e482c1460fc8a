/*
 * Keeps a user's archived notification messages in the application registry, stored under a
 * per-user entry. getFromRegistry loads the archive and can create it, transferAllFromInbox moves
 * the inbox's entries in and prunes old ones, and store and delete write or remove the registry
 * copy. The mutating methods are synchronized on the archive.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class NotifyMessagesArchive
        extends NotifyMessagesList {

    private static final long serialVersionUID = -967078004691240342L;

    public NotifyMessagesArchive(int pUserRef) {
        super(pUserRef);
    }

    private static LUIReg.Key getStoreKey() {
        return LUIReg.Key.USER_NOTIFY_MESSAGES_ARCHIVE;
    }

    /**
     * Returns null when no archive is stored and pCreateNonPersistent is false; otherwise a
     * missing archive is created and stored at once before it is returned.
     */
    public static synchronized NotifyMessagesArchive getFromRegistry(int pUserRef, boolean pCreateNonPersistent)
        throws InternalServerException {

        LUIReg.Key lStoreKey = getStoreKey();
        LUIReg.Entry lStoreEntry = getStoreEntry(pUserRef);

        try {
            NotifyMessagesArchive lResult = (NotifyMessagesArchive) LUIMain.getRegistry().get(lStoreKey, lStoreEntry);
            if (lResult == null && pCreateNonPersistent) {
                lResult = new NotifyMessagesArchive(pUserRef);
                lResult.store();
            }
            return lResult;
        }
        catch (ZXObjectStoreException lEx) {
            throw new InternalServerException(
                "Could not access registry to read notify messages archive for user with ref " + pUserRef,
                lEx);
        }
    }

    public synchronized void transferAllFromInbox(NotifyMessagesInbox pInbox, HttpSession pSession)
            throws InternalServerException {
        // The caller must already hold the inbox's lock, so the inbox cannot change between addAll
        // and clear.
        assert Thread.holdsLock(pInbox);

        // Delete all archived messages older than the beginning of the third previous month:
        addAll(pInbox);
        pInbox.clear();
        // The threshold comes from the current time in the session's preferred zone, rounded with
        // roundOffToMonth and then moved back three months; entries added before it are dropped.
        GregorianCalendar lDeletionThreshold = new GregorianCalendar(TimeZoneUtil.getPreferredTimeZone(pSession));
        CalendarUtil.roundOffToMonth(lDeletionThreshold);
        lDeletionThreshold.add(Calendar.MONTH, -3);
        Vector<NotifyMessageListEntry> lDeletionCandidates = new Vector<>();
        for (NotifyMessageListEntry lEntry: this) {
            if (lEntry.mAddedAtTimeStamp < lDeletionThreshold.getTimeInMillis()) {
                lDeletionCandidates.add(lEntry);
            }
        }
        // Candidates are collected first and removed in a second pass, so the archive is not
        // changed while it is being iterated.
        for (NotifyMessageListEntry lEntry: lDeletionCandidates) {
            remove(lEntry);
        }

        // The merge and pruning persist only through this store call, and the emptied inbox is not
        // stored here.
        store();
    }

    public synchronized void store()
            throws InternalServerException {
        try {
            LUIMain.getRegistry().put(getStoreKey(), getStoreEntry(mUserRef), this);
        }
        catch (ZXObjectStoreException lEx) {
            throw new InternalServerException(
                    "Unable to store notify messages inbox for user with ref " + mUserRef, lEx);
        }
    }

    public synchronized void delete()
            throws ZXObjectStoreException {
        // Removes only the registry copy; the in-memory archive keeps its entries.
        LUIMain.getRegistry().delete(getStoreKey(), getStoreEntry(mUserRef));
    }
}
