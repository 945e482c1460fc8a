/*
 * Each constant names one kind of folder tree that is stored per cache scope in the LUIMain
 * registry, under a key derived from the constant's base key. get looks in an in-memory cache
 * first, then in the registry, and finally builds a new tree through the creation function and
 * stores it. saveForUser and deleteForScope keep the registry and the cache in step.
 * integrateIntoNewScope merges an old scope's tree into a new scope's, then deletes or empties the
 * old tree. The instance methods lock on their constant, so each tree type serializes its own
 * access.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareFunction;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JobFolderTree;
import com.mitevik.lui.model.v06.DropInFolderTree;
import com.mitevik.lui.model.v06.ReportFolderTree;
import com.mitevik.lui.model.v06.SenderProfileFolderTree;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderTree;
import com.mitevik.lui.templates.model.it028.UserTemplateTree;

public enum ScopeSharedTreeType {
    LOOKUP_TABLES(
            LUIReg.Key.LOOKUP_TABLES_TREE,
            "Lookup Tables Folder Tree",
            LookupTableFolderTree::new,
            true),
    REPORTS(
            LUIReg.Key.REPORT_TREE,
            "Report Folder Tree",
            ReportFolderTree::new,
            true),
    /**
     * JOBS is the only constant whose migration flag is false.
     */
    JOBS(
            LUIReg.Key.JOB_FOLDER_TREE,
            "Job Folder Tree",
            // The scope is not used for job folder trees
            (unused -> new JobFolderTree()),
            false),
    USER_TEMPLATES(
            LUIReg.Key.TEMPLATE_TREE,
            "User Templates Folder Tree",
            UserTemplateTree::new,
            true),
    TARGET_GROUPS(
            LUIReg.Key.TARGET_GROUP_TREE,
            "Target Groups Folder Tree",
            TargetGroupFolderTree::new,
            true),
    DROP_INS(
            LUIReg.Key.DROP_IN_TREE,
            "Drop-In Folder Tree",
            DropInFolderTree::new,
            true),
    SENDER_PROFILES(
            LUIReg.Key.SENDER_PROFILE_TREE,
            "Sender Profile Folder Tree",
            SenderProfileFolderTree::new,
            true);

    /**
     * Called with the scope only when neither the cache nor the registry holds a tree for that
     * scope.
     */
    private final ExceptionAwareFunction<CacheScope, TreeViewTree> mTreeCreationFunction;
    private final boolean mMigrationRestoreAfterNodeContentsRestored;

    public final LUIReg.Key mBaseKey;
    public final String mNameForLogging;

    /**
     * One cache per constant, keyed by scope; when an entry is missing here, get falls back to the
     * registry.
     */
    private final SoftRefHashtable<CacheScope, TreeViewTree> mTreeCache = new SoftRefHashtable<>();

    private ScopeSharedTreeType(
            LUIReg.Key pBaseKey,
            String pNameForLogging,
            ExceptionAwareFunction<CacheScope, TreeViewTree> pTreeCreationFunction,
            boolean pMigrationRestoreAfterNodeContentsRestored)
    {
        mBaseKey = pBaseKey;
        mNameForLogging = pNameForLogging;
        mTreeCreationFunction = pTreeCreationFunction;
        mMigrationRestoreAfterNodeContentsRestored = pMigrationRestoreAfterNodeContentsRestored;
    }


    /**
     * The registry entry is removed first, so if that delete throws, the cached tree stays in
     * place.
     */
    public synchronized void deleteForScope(CacheScope pScope)
    throws ZXObjectStoreException {
        LUIMain.getRegistry().delete(
                mBaseKey.subkeyForScope(pScope),
                LUIReg.Entry.TREE);
        mTreeCache.remove(pScope);
    }

    /**
     * The merged new tree is saved before the old scope is touched, so its folders are already
     * stored if the later delete or save fails. A failed delete surfaces as
     * InternalServerException.
     */
    public void integrateIntoNewScope(
            CacheScope pOldScope,
            CacheScope pNewScope,
            boolean pDeleteOldScope)
    throws InternalServerException
    {
        // One lock is held across the whole sequence; get, saveForUser and deleteForScope lock on
        // the same constant, and Java monitors are reentrant.
        synchronized (this) {
            TreeViewTree oldTree = get(pOldScope);
            TreeViewTree userTree = get(pNewScope);

            // Add folders of the old scope tree to the new scope tree
            userTree.integrateTree(oldTree, pOldScope);

            // Save new scope tree immediately
            saveForUser(pNewScope, userTree);

            try {
                if (pDeleteOldScope) {
                    deleteForScope(pOldScope);
                } else {
                    // Empty the old scope tree but keep it
                    oldTree.removeAllChildrenKeepReferencedObjects(oldTree.getmRootSeqNo());
                    saveForUser(pOldScope, oldTree);
                }
            } catch (TreeViewTree.NodeNotFoundException nnfe) {
                // The root sequence number comes from the same tree, so a missing node is treated
                // as impossible here.
                throw new Error("Should not happen here");
            } catch (ZXObjectStoreException oose) {
                throw new InternalServerException("Unable to delete old scope tree", oose);
            }
        }
    }

    /**
     * Example: the first call for a scope misses both cache and registry, creates a tree and
     * stores it in both, and a second call is served from the cache. The cast to T is unchecked,
     * so a caller expecting the wrong subtype gets a ClassCastException where the result is
     * assigned.
     */
    public synchronized <T extends TreeViewTree> T get(@NotNull CacheScope pScope)
    throws InternalServerException
    {
        LUIReg.Key key = mBaseKey.subkeyForScope(pScope);
        TreeViewTree tree = mTreeCache.getRefObject(pScope);
        if (tree == null) {
            LUIReg reg = LUIMain.getRegistry();
            try {
                tree = (TreeViewTree) reg.get(key, LUIReg.Entry.TREE);
                if (tree == null) {
                    tree = mTreeCreationFunction.apply(pScope);
                    // Stored at once, so after the cache entry is lost, later lookups load this
                    // same tree from the registry.
                    reg.put(key, LUIReg.Entry.TREE, tree);
                }
            } catch (ZXObjectStoreException e) {
                throw new InternalServerException("Error getting " + mNameForLogging, e);
            }

            mTreeCache.putRefObject(pScope, tree);
        }

        @SuppressWarnings("unchecked")
        T t = (T)tree;

        return t;
    }

    /**
     * The registry is written before the cache, so a failed put leaves the cached tree unchanged.
     */
    public synchronized void saveForUser(CacheScope pScope, TreeViewTree pTree)
    throws InternalServerException
    {
        try {
            LUIMain.getRegistry().put(mBaseKey.subkeyForScope(pScope), LUIReg.Entry.TREE, pTree);
            mTreeCache.putRefObject(pScope, pTree);
        } catch (ZXObjectStoreException e) {
            throw new InternalServerException("Unable to save drop-in folder tree", e);
        }
    }


    /**
     * Walks all seven constants in declaration order and stops at the first exception, leaving the
     * later tree types undeleted for that scope.
     */
    public static void deleteAllForScope(CacheScope pScope)
    throws ZXObjectStoreException {
        for (ScopeSharedTreeType t : ScopeSharedTreeType.values()) {
            t.deleteForScope(pScope);
        }
    }
}
