/*
 * Pages through a user's notification message archive in blocks of twenty and drops expired
 * entries from the archive as it goes. The constructor loads the first block, and loadNextEntries
 * replaces it with the next block, using the first entry not yet shown as the start marker. The
 * public methods are synchronized and share the current block, the start marker and the count of
 * entries shown in earlier blocks.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotifyMessageListEntry;
import com.mitevik.lui.model.v06.NotifyMessagesArchive;

import java.util.Iterator;
import java.util.Vector;

public class UserNotifyMessagesArchiveViewData {

    public static final String SESSION_KEY = UserNotifyMessagesArchiveViewData.class.getSimpleName() + ".sessionKey";

    private static final int BLOCK_SIZE = 20;

    private final int mUserRef;
    /**
     * Sum of the sizes of the blocks shown before the current one; for example, 40 while the third
     * block is shown.
     */
    private int mEntryCountOfPreviousBlocks;
    private Vector<NotifyMessageListEntry> mCurrentBlockEntries;
    /**
     * First valid entry past the current block, or null when there is none.
     */
    private NotifyMessageListEntry mNextBlockStartEntry;

    public UserNotifyMessagesArchiveViewData(User loggedUser) throws InternalServerException {
        mUserRef = loggedUser.getmRef();
        loadEntries(null);
    }

    public synchronized void loadNextEntries() throws InternalServerException {
        // With no start marker, both the current block and the count stay as they are.
        if (mNextBlockStartEntry != null) {
            loadEntries(mNextBlockStartEntry);
        }
        // else keep current block
    }

    private void loadEntries(NotifyMessageListEntry nextBlockStartEntry) throws InternalServerException {
        // Counts the block being replaced; the first load adds 0. A non-null marker needs
        // mCurrentBlockEntries to be set, and the constructor's load ensures that.
        final int lastLoadedEntryCount = nextBlockStartEntry == null ? 0 : mCurrentBlockEntries.size();
        final Vector<NotifyMessageListEntry> newCurrentBlockEntries = new Vector<>();
        NotifyMessageListEntry newNextBlockStartEntry = null;
        final NotifyMessagesArchive archive = NotifyMessagesArchive.getFromRegistry(mUserRef, false);
        if (archive != null) {
            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                if (!archive.isEmpty()) {
                    final Vector<NotifyMessageListEntry> expiredEntries = new Vector<>();
                    final long currentTimeStamp = System.currentTimeMillis();
                    for (NotifyMessageListEntry entry : archive) {
                        // An entry whose content data is null, or which may be deleted at its age,
                        // counts as expired; only entries reached before the loop breaks are
                        // checked.
                        if (entry.mNotifyMessageContentData == null
                            || entry.mNotifyMessageContentData.canBeDeleted(currentTimeStamp - entry.mAddedAtTimeStamp)) {
                            // expired
                            expiredEntries.add(entry);
                        } else {
                            // Skips entries ordered before the marker; once the first entry is
                            // taken the marker is nulled, so the remaining entries are not
                            // compared again.
                            if (nextBlockStartEntry != null && nextBlockStartEntry.compareTo(entry) > 0) {
                                // include just entries from nextBlockStartEntry on
                                continue;
                            }
                            // The 21st valid entry from the start becomes the next marker; for
                            // example, 45 valid entries give blocks of 20, 20 and 5.
                            if (newCurrentBlockEntries.size() >= BLOCK_SIZE) {
                                newNextBlockStartEntry = entry;
                                break;
                            } else {
                                newCurrentBlockEntries.add(entry);
                                nextBlockStartEntry = null;
                            }
                        }
                    }
                    // Expired entries are removed after the loop so the archive is not changed
                    // while it is iterated, and the archive is stored only when something was
                    // removed.
                    if (!expiredEntries.isEmpty()) {
                        // delete expired entities from archive
                        for (NotifyMessageListEntry entry: expiredEntries) {
                            archive.remove(entry);
                        }
                        archive.store();
                    }
                }
            }
        }

        mEntryCountOfPreviousBlocks += lastLoadedEntryCount;
        mCurrentBlockEntries = newCurrentBlockEntries;
        mNextBlockStartEntry = newNextBlockStartEntry;
    }

    public synchronized boolean isEmpty() {
        return mCurrentBlockEntries.isEmpty();
    }

    public synchronized Iterator<NotifyMessageListEntry> getEntries() {
        return mCurrentBlockEntries.iterator();
    }

    public synchronized boolean hasMoreEntries() {
        return mNextBlockStartEntry != null;
    }

    public synchronized int getEntryCountOfPreviousBlocks() {
        return mEntryCountOfPreviousBlocks;
    }

}
