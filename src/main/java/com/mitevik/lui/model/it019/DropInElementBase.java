/*
 * Abstract base for drop-in elements. It holds the fields every drop-in shares (sequence number,
 * name, description, tags, save date, modification timestamp), while subclasses supply the content
 * and the form conversion. Changes run under the Sync write lock on the instance, and the private
 * setters assert that lock. The three-argument beanToModel rejects stale forms by timestamp, then
 * either updates this object and calls store, or swaps in a new instance of the form's subtype and
 * drops the old cache entry. store assigns a sequence number on first save and registers the
 * object per scope. moveToNewScope rebuilds the folder path in the target tree, makes the name
 * unique there and moves the tree node.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.form.EditDropInBaseForm;
import com.mitevik.lui.form.EditDropInFileForm;
import com.mitevik.lui.form.EditDropInTextForm;
import com.mitevik.lui.form.EditDropInURLForm;
import com.mitevik.lui.form.ModelFormBase;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobListOrderBy;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.v06.DropInFolderNodeContent;
import com.mitevik.lui.model.v06.DropInFolderTree;
import com.mitevik.lui.model.v06.DropInTreeNodeContent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * As a CacheBase.CachedEntry, the cache reaches this object through store, delete, getSeqNo and
 * the name-based compare attribute. The abstract clone forces each subclass to return a copy of
 * its own type.
 */
public abstract class DropInElementBase extends LUIActionFormModelBase implements CacheBase.CachedEntry, LoggingAwareObject, Cloneable {
    private static final long serialVersionUID = 7571909435925833891L;

    /**
     * The 5L keeps the product in long arithmetic: 5 * 1024 * 1024 * 1024 = 5,368,709,120, which
     * is more than int can hold. It caps the character count in getContentFromReader.
     */
    protected static final long MAX_FILE_READ_SIZE = 5L * 1024 * 1024 * 1024;

    /**
     * Stays null until the first store call draws a number from the drop-in cache's synchronizer.
     */
    private volatile String mSeqNo;
    private volatile String mName;
    private volatile String mDescription;
    private volatile boolean mContainsHTML;
    private volatile String mOpeningTag;
    private volatile String mClosingTag;
    private volatile Date mSaveDate;

    /**
     * Milliseconds since the epoch. It is set on each in-place edit and rename, and beanToModel
     * compares it with the form's copy to detect concurrent edits.
     */
    private volatile long mModificationTimestamp;

    /**
     * Transient, so deserialization leaves it null; readObject creates a fresh lock.
     */
    private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

    /**
     * Class.toString yields "class " followed by the fully qualified class name, so the key is
     * fixed per class.
     */
    public static final String SESSION_KEY = DropInElementBase.class.toString();

    protected DropInElementBase(final String name, final String description) {
        mName = name;
        mDescription = description;
    }

    protected DropInElementBase(final String name, final String description, final String openingTag,
                                final String closingTag) {
        mName = name;
        mDescription = description;
        mOpeningTag = openingTag;
        mClosingTag = closingTag;
    }

    /**
     * Copies every field, including the sequence number, so the copy keeps the original's cache
     * identity. The save date is cloned so the copy does not share the mutable Date, and the copy
     * gets its own lock from the field initializer.
     */
    protected DropInElementBase(final DropInElementBase other) {
        mSeqNo = other.mSeqNo;
        mName = other.mName;
        mDescription = other.mDescription;
        mContainsHTML = other.mContainsHTML;
        mOpeningTag = other.mOpeningTag;
        mClosingTag = other.mClosingTag;
        mSaveDate = (other.mSaveDate != null) ? (Date) other.mSaveDate.clone() : null;
        mModificationTimestamp = other.mModificationTimestamp;
    }

    /**
     * Narrows the return type to DropInElementBase; subclasses implement it through the copy
     * constructor.
     */
    @Override
    protected abstract DropInElementBase clone();

    /**
     * defaultReadObject restores only the non-transient fields, so without the next step the lock
     * would be null after loading from a stream.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        mAccessLock = new ReentrantReadWriteLock();
    }

    public ReentrantReadWriteLock getAccessLock() {
        return mAccessLock;
    }

    /**
     * Produces for example "DropInElementText 'Footer' (42)"; before the first store the number
     * appears as "null".
     */
    @Override
    public StringBuilder appendLogMessagePart(final StringBuilder sb) {
        sb.append(getClass().getSimpleName());
        sb.append(" '");
        sb.append(mName);
        sb.append('\'');
        sb.append(" (");
        sb.append(mSeqNo);
        sb.append(')');
        return sb;
    }

    /**
     * Returns the content of the drop-in.
     *
     * @return the content of the drop-in.
     */
    public abstract ContentInfo getContent(final CacheScope scope)
        throws IOException, InternalServerException,
        DatabaseConnectionSettingsCache.ConnectionDeletedException,
        HostAndPortNotOnUserDatabaseWhiteListException,
        ExternalFileAccessException;

    /**
     * <p>Base URL of this drop-in; subclasses may override, the default is null.</p>
     */
    public String getBaseURL(String host) {
        return null;
    }

    /**
     * <p>Goes through a stream and adds each character into a StringBuilder,
     * reading at most MAX_FILE_READ_SIZE characters.</p>
     *
     * @param aReader the reader tied to the actual data to parse
     * @return the drop-in content as a String
     */
    public static String getContentFromReader(Reader aReader) throws IOException {
        StringBuilder content = new StringBuilder();
        // Reads one char at a time until read returns -1 or the cap is reached. Anything beyond
        // MAX_FILE_READ_SIZE characters is dropped without notice, and an empty reader gives "".
        for(long i =0; i< MAX_FILE_READ_SIZE; i++){
            int symbol = aReader.read();
            if(symbol <0){
                break;
            }
            content.append((char) symbol);
        }
        return content.toString();
    }


    /**
     * Subclasses implement this by calling the three-argument version with a flag saying whether
     * the form matches their own type, as DropInElementDB does with EditDropInDBForm.
     */
    public abstract DropInElementBase beanToModel(final ActionForm actionForm, final User pCaller)
        throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException, InvalidUsageException;


    /**
     * Holds the write lock for the whole call, so the timestamp check, the field update and the
     * store happen as one step for other lock users.
     */
    public DropInElementBase beanToModel(final ActionForm actionForm, final User pCaller, final boolean dbIsUsed)
        throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException,
        InvalidUsageException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            final ModelFormBase beanValues = (ModelFormBase) actionForm;

            // Example: a form loaded when the model stood at 1000, while another edit has since
            // moved the model to 2000. Since 1000 < 2000 the edit is rejected, and the form takes
            // 2000 so an informed resubmit passes this check.
            if (beanValues.getmModificationTimestamp() < getmModificationTimestamp()) {
                beanValues.setmModificationTimestamp(getmModificationTimestamp());
                throw new ActionFormModelBase.ModelExternallyModifiedException("dropIns/editDropIn.err.externallyModified");
            }

            // A false flag means the form is for another drop-in type. A fresh instance of the
            // form's type is built, with DropInElementDB as the fallback for any other form.
            if (!dbIsUsed) {
                DropInElementBase dropIn;

                if (actionForm instanceof EditDropInTextForm) {
                    dropIn = new DropInElementText(null, null);
                } else if (actionForm instanceof EditDropInFileForm) {
                    dropIn = new DropInElementFile(null, null);
                } else if (actionForm instanceof EditDropInURLForm) {
                    dropIn = new DropInElementURL(null, null);
                } else {
                    dropIn = new DropInElementDB(null, null);
                }

                ((EditDropInBaseForm) actionForm).setmModificationTimestamp(dropIn.getmModificationTimestamp());

                // Removes the old entry by its sequence number. The replacement starts with a null
                // mSeqNo, so if it is stored it draws a new number.
                LUIMain.getDropInCache().deleteEntry(pCaller, mSeqNo, true, false);

                return dropIn.beanToModel(actionForm, pCaller);
            }
            {
                // The timestamp is bumped before the form is applied and stored, so any form still
                // open with the old value fails the check above.
                mModificationTimestamp = System.currentTimeMillis();

                // The caller is passed to store as the cache scope, so the saved entry lands under
                // that user's registry key.
                super.beanToModelStrict(actionForm);

                store(pCaller);
                return this;
            }
        }
    }


    /**
     * Returns (job ID column, title) pairs for authorized or still-deliverable jobs whose content
     * refers to this drop-in's current name, newest send date first.
     */
    public Collection<Pair<String, String>> getUpcomingJobsContainingDropIn(final User pCaller,
                                                                            final HttpSession session)
        throws InternalServerException,
        DropInElementCache.DropInReplacementException,
        DropInElementCache.DropInErrorsException {
        // Group-wide visibility needs both a group-scoped caller and VIEW_ALL_IN_SCOPE. Otherwise
        // the second query joins the rights table and keeps only jobs where the caller's VIEW_JOB
        // bit is set.
        final boolean viewAllInGroup = pCaller.isGroupScope()
            && pCaller.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE);
        final String sql;
        // Selects jobs in the caller's group that are AUTHORIZED, or HANDLED_OK and either on
        // active on-demand delivery or past-stop-date-extended. The second column is the full or
        // short job ID, depending on the session preference.
        if (viewAllInGroup) {
            sql = "select "
                + JobSummariesTable.Col.JOB_ID + ", "
                + (JobListOrderBy.isUserPreferenceShowFullJobID(session) ? JobSummariesTable.Col.FULL_JOB_ID : JobSummariesTable.Col.JOB_ID) + ", "
                + JobSummariesTable.Col.TITLE
                + " from " + JobSummariesTable.name()
                + " where " + JobSummariesTable.Col.OWNER_GROUP + " = ?"
                + " and ("
                + JobSummariesTable.Col.STATE + " = ?"
                + " or " + JobSummariesTable.Col.STATE + " = ? and ("
                + JobSummariesTable.Col.ACTIVE_ON_DEMAND_DELIVERY + " = ? OR "
                + JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE + " > ?))"
                + " order by " + JobSummariesTable.Col.SEND_DATE + " desc";
        } else {
            sql = "select summaries." + JobSummariesTable.Col.JOB_ID + ", "
                + "summaries." + (JobListOrderBy.isUserPreferenceShowFullJobID(session) ? JobSummariesTable.Col.FULL_JOB_ID : JobSummariesTable.Col.JOB_ID)
                + ", summaries." + JobSummariesTable.Col.TITLE
                + " from " + JobSummariesTable.name() + " summaries, " + JobRightsTable.name() + " rights"
                + " where (summaries." + JobSummariesTable.Col.STATE + " = ?"
                + " or summaries." + JobSummariesTable.Col.STATE + " = ? and"
                + " (summaries." + JobSummariesTable.Col.ACTIVE_ON_DEMAND_DELIVERY + " = ? OR "
                + "summaries." + JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE + " > ?))"
                + " and summaries." + JobSummariesTable.Col.JOB_ID + " = rights." + JobRightsTable.Col.JOB_ID
                + " and rights." + JobRightsTable.Col.USER_REF + " = " + pCaller.getmRef()
                + " and " + LUIMain.getMainDBPlugin().getBitTestString("rights." + JobRightsTable.Col.JOB_RIGHT,
                Integer.toString(UserRightType.VIEW_JOB.mValue)) + " > 0"
                + " order by " + JobSummariesTable.Col.SEND_DATE + " desc";
        }

        // Filled in query order, so the newest-first sort carries over to the result.
        final Collection<Pair<String, String>> result = new Vector<Pair<String, String>>();

        try (Connection con = LUIMain.getMainDBConnection()) {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                // The group parameter appears only in the group query, so the running index shifts
                // the four shared parameters one place right there; the binding order must match
                // the placeholder order in both SQL strings.
                int index = 1;

                if (viewAllInGroup) {
                    stmt.setString(index++, pCaller.getmGroup());
                }
                stmt.setString(index++, StateType.AUTHORIZED.toString());
                stmt.setString(index++, StateType.HANDLED_OK.toString());
                stmt.setBoolean(index++, true);
                // The current time is compared with the extended delivery stop date, so only jobs
                // whose extension has not yet expired count.
                stmt.setLong(index++, System.currentTimeMillis());

                try (ResultSet rs = stmt.executeQuery()) {
                    final JobCache jobCache = LUIMain.getJobCache();

                    while (rs.next()) {
                        final String jobRef = rs.getString(1);
                        final String fullJobRef = rs.getString(2);
                        final String jobTitle = rs.getString(3);

                        // Rows are matched against the job cache; jobs it does not return are
                        // skipped.
                        final MailJob toCheck = jobCache.getJob(jobRef);

                        // Only jobs that resolve drop-ins at send time are scanned; other jobs are
                        // not checked at all.
                        if (toCheck != null
                            && toCheck.getmScheduleInfo().ismResolveDropInsDynamically()) {
                            final DropInReplacer replacer =
                                new DropInReplacer(toCheck, pCaller, new Hashtable<String, HTMLBinary>());
                            {
                                final Content mailJobContent = toCheck.getmContent();

                                String checkString;

                                // HTML content is searched in its HTML code and alternative text
                                // together. Any other content type is cast to PlainContent and its
                                // text searched.
                                if (mailJobContent instanceof HTMLContent) {
                                    final HTMLContent htmlContent = (HTMLContent) mailJobContent;

                                    checkString = htmlContent.getHTMLCode() + htmlContent.getmAltText();
                                } else {
                                    checkString = ((PlainContent) mailJobContent).getmText();
                                }
                                // The match uses mName, so renaming the drop-in changes which jobs
                                // are reported.
                                if (replacer.containsDropIn(checkString, mName, null)) {
                                    result.add(new Pair<String, String>(fullJobRef, jobTitle));
                                }
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // SQL failures are wrapped, so callers see only InternalServerException for database
            // errors.
            throw new InternalServerException(e);
        }
        return result;
    }


    @Nullable
    public String getmSeqNo() {
        return mSeqNo;
    }


    @NotNull
    public String getmName() {
        return mName;
    }


    /**
     * Like the other private setters, it asserts the write lock is held; with assertions off,
     * nothing enforces this.
     */
    private void setmName(@NotNull final String name) {
        assert Sync.hasWriteLock(this);

        mName = name;
    }

    @Nullable
    public String getmDescription() {
        return mDescription;
    }


    private void setmDescription(@Nullable final String description) {
        assert Sync.hasWriteLock(this);

        mDescription = description;
    }


    public boolean ismContainsHTML() {
        return mContainsHTML;
    }


    private void setmContainsHTML(final boolean containsHTML) {
        assert Sync.hasWriteLock(this);

        mContainsHTML = containsHTML;
    }


    @Nullable
    public String getmOpeningTag() {
        return mOpeningTag;
    }


    private void setmOpeningTag(@Nullable final String openingTag) {
        assert Sync.hasWriteLock(this);

        mOpeningTag = openingTag;
    }


    @Nullable
    public String getmClosingTag() {
        return mClosingTag;
    }


    private void setmClosingTag(@Nullable final String closingTag) {
        assert Sync.hasWriteLock(this);

        mClosingTag = closingTag;
    }


    @Nullable
    public Date getmSaveDate() {
        return mSaveDate;
    }

    public long getmModificationTimestamp() {
        return mModificationTimestamp;
    }

    @Override
    public void moveToNewScope(@NotNull final CacheScope oldScope, @NotNull final CacheScope newScope)
        throws InternalServerException {
        // Callers must hold the cache-wide multi-drop-in lock and this object's write lock; the
        // renaming further down depends on the latter.
        assert Sync.hasLock(DropInElementCache.MULTI_DROP_IN_LOCK);
        assert Sync.hasWriteLock(this);

        final DropInFolderTree sourceTree = (DropInFolderTree) ScopeSharedTreeType.DROP_INS.get(oldScope);

        // The node is found by its content, and the result can be null if this drop-in has no node
        // in the source tree. In that case no folder path is copied and the node goes under the
        // target root.
        final String oldNodeSeqNo =
            sourceTree.getNodeSeqNoByContent(new DropInTreeNodeContent(this));

        LinkedList<TreeViewNode.BackupInfo> tmpInnerPath = null;
        if (oldNodeSeqNo != null) {
            tmpInnerPath = sourceTree.getPathForNode(oldNodeSeqNo);
        }
        final LinkedList<TreeViewNode.BackupInfo> innerPath = tmpInnerPath;

        final DropInFolderTree targetTree =
            (DropInFolderTree) ScopeSharedTreeType.DROP_INS.get(newScope);
        String nodeSeqNo = targetTree.getmRootSeqNo();

        try {
            if (innerPath != null) {
                // recreate the folder path of the drop-in in the target tree, reusing existing folders
                for (int i = innerPath.size() - 1; i >= 0; i--) {
                    final TreeViewNodeContent nodeContent = innerPath.get(i).mContent;

                    if (nodeContent instanceof DropInFolderNodeContent) {
                        final DropInFolderNodeContent folderNodeContent = (DropInFolderNodeContent) nodeContent;

                        String targetNodeSeqNo = null;
                        // A child folder with an equal folder name is reused (the first match
                        // wins); otherwise a node holding the same content object is created under
                        // the current node.
                        for (final Iterator<String> childIter = targetTree.getChildSeqNos(nodeSeqNo);
                             childIter.hasNext(); ) {

                            final String childSeqNo = childIter.next();

                            final TreeViewNodeContent childNodeContent =
                                targetTree.getNodeContent(childSeqNo);
                            if (childNodeContent instanceof DropInFolderNodeContent
                                && ((DropInFolderNodeContent) childNodeContent).getFolderName()
                                .equals(folderNodeContent.getFolderName())) {
                                targetNodeSeqNo = childSeqNo;
                                break;
                            }
                        }

                        if (targetNodeSeqNo != null) {
                            nodeSeqNo = targetNodeSeqNo;
                        } else {
                            nodeSeqNo = targetTree.createNode(nodeSeqNo, nodeContent);
                        }
                    }
                }
            }

            // Example: if "Footer" exists in the new scope, it tries "Footer_2", then "Footer_3",
            // and so on. The name changes only when the plain name was taken.
            int counter = 1;

            final DropInElementCache dropInCache = LUIMain.getDropInCache();

            while (true) {
                // name of this drop-in in the new scope
                String nameInScope = getmName();
                if (counter > 1) {
                    nameInScope += "_" + counter;
                }

                if (!dropInCache.existsEntryWithCompareAttribute(newScope, nameInScope)) {
                    if (counter > 1) {
                        setmName(nameInScope);
                    }
                    break;
                }

                counter++;
            }
            {
                // The node is added and the target tree saved before the source node is deleted
                // and that tree saved.
                targetTree.createNode(nodeSeqNo, new DropInTreeNodeContent(this));
                targetTree.getTreeType().saveForUser(newScope, targetTree);

                sourceTree.deleteNode(oldNodeSeqNo, null);
                sourceTree.getTreeType().saveForUser(oldScope, sourceTree);
            }
        } catch (final TreeViewTree.NodeNotFoundException
            | TreeViewNode.ChildInvalidInParentException
            | TreeViewNode.AddChildNotSupportedException
            | TreeViewNode.NodeCannotBeDeletedException
            | TreeViewNode.InnerContentException e) {
            // These tree errors are treated as impossible here and rethrown unchecked, so no
            // checked exception reaches the caller.
            throw new Error("Not supposed to happen", e);
        }
    }

    /**
     * Removing a base drop-in needs no extra cleanup; only the lock precondition is checked.
     */
    @Override
    public void delete(final boolean pForced) throws InternalServerException {
        assert Sync.hasWriteLock(this);
        // no action required
    }

    /**
     * The cache checks name uniqueness against this value, as existsEntryWithCompareAttribute does
     * in moveToNewScope.
     */
    @NotNull
    @Override
    public String getCompareAttribute() {
        return mName;
    }

    /**
     * Unlike renameCompareAttribute, this sets the name without bumping the timestamp or storing.
     */
    @Override
    public void makeUniqueCompareAttribute(@NotNull final String invalidPrefix, @NotNull final String expectedPrefix) {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            mName = invalidPrefix + expectedPrefix;
        }
    }

    /**
     * Bumps the timestamp and stores, so edit forms opened before the rename are rejected as
     * externally modified.
     */
    @Override
    public void renameCompareAttribute(@NotNull final String compareAttr, @NotNull final CacheScope scope)
        throws InternalServerException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            setmName(compareAttr);

            mModificationTimestamp = System.currentTimeMillis();
            store(scope);
        }
    }

    @Nullable
    @Override
    public String getSeqNo() {
        return getmSeqNo();
    }

    /**
     * The sequence number is assigned only once. The save date is refreshed on every call, and the
     * registry entry is keyed by scope and sequence number, so storing again overwrites the same
     * slot.
     */
    @Override
    public CacheBase.CachedEntry store(@NotNull final CacheScope scope) throws InternalServerException {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            try {
                if (mSeqNo == null) {
                    mSeqNo = LUIMain.getDropInCache().mSeqNoSynchronizer.getNextSeqNo();
                }

                mSaveDate = new java.util.Date();

                LUIMain.getRegistry().put(LUIReg.Key.DROP_IN.subkeyForScope(scope),
                    LUIReg.Entry.make(mSeqNo),
                    this);

                return this;
            } catch (ZXObjectStoreException e) {
                // Object-store failures are wrapped with the drop-in's name for the message.
                throw new InternalServerException("Could not store drop-in " + mName, e);
            }
        }
    }

    /**
     * Immutable result of getContent: the text plus an optional URL, which DropInElementDB sets to
     * null.
     */
    public static class ContentInfo implements Serializable {
        private static final long serialVersionUID = 7550779620457162172L;

        public final String mContent;
        public final String mURL;

        public ContentInfo(final String content, final String url) {
            mContent = content;
            mURL = url;
        }
    }

    /**
     * Both checks always run because &= does not short-circuit, so both warnings are logged before
     * the assertion fails. The same-level check names this class and the cache's multi-drop-in
     * lock.
     */
    public void detectPossibleDeadlock(@NotNull final Sync.LockedObjectList lockedLowerLevel,
                                       final boolean consideringUnderlyingLocks) {
        boolean ok =
            Sync.checkNoLowerLevelLockWarnings("DropInElementBase",
                lockedLowerLevel,
                LOWER_LEVEL_LOCK_CLASSES,
                LUIMain.sLogger);
        ok &= Sync.checkNoSameLevelLockWarnings(lockedLowerLevel,
            DropInElementBase.class,
            DropInElementCache.MULTI_DROP_IN_LOCK,
            LUIMain.sLogger);

        assert ok;
    }

    /**
     * Empty, so no class counts as a lower lock level for drop-ins, and holding any such lock can
     * trigger the warning check.
     */
    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES =
        Collections.emptySet();

    /**
     * Exception that describes errors related to reading an external file of a drop-in.
     */
    public static abstract class ExternalFileAccessException extends Exception {
        /**
         * General info about this error
         */
        @NotNull
        public final DropInElementCache.DropInError mDropInError;

        /**
         * Key for an error message shown when previewing the drop-in
         */
        @NotNull
        public final String mPreviewErrorKey;

        /**
         * Path of the file that triggered the error
         */
        @NotNull
        public final String mFilePath;

        /**
         * Subclasses provide the error details; the three values are stored as given.
         */
        protected ExternalFileAccessException(@NotNull final DropInElementCache.DropInError dropInError,
                                              @NotNull final String previewErrorKey,
                                              @NotNull final String filePath) {
            mDropInError = dropInError;
            mPreviewErrorKey = previewErrorKey;
            mFilePath = filePath;
        }
    }
}
