/*
 * Holds one target group's entry in the explorer tree: its sequence number (the cache key), its
 * display name and an enabled flag that picks the icon. When the node is opened,
 * prepareNodeForView loads the container from the target group cache into the session, then
 * verifyNodeReferencesBeforeView reads it back, checks the user's right and whether the entry
 * still exists, and prunes the tree if it is gone. Copying clones the target group through a form
 * for its concrete type, finds a free "copy of" name under a cache-wide lock, stores the clone and
 * points the new node at it. Removing and renaming are passed to the cache, and cache exceptions
 * become tree exceptions.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.form.TargetGroupCSVForm;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupListservListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupListservSelectForm;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class TargetGroupNodeContent
    extends NodeContent
    implements ExplorerTree.RenameableExplorerTreeViewNodeContent,
               ExplorerTree.ExplorerTreeViewNodeContent
{
    private static final long serialVersionUID = 8617801416412162836L;

    /**
     * Key of the target group in the target group cache; equality and every cache lookup in this
     * class go through it.
     */
    private String              mTargetGroupSeqNo;
    private String              mTargetGroupName;
    /**
     * True only when the target group's completion state was ENABLED at construction or at the
     * last update; it chooses between the two icon keys.
     */
    private boolean             mEnabled;

    /** Transient. Container of the target group, set when the node is viewed */
    protected transient TargetGroupContainer mTargetGroupContainer;

    //= Lifecycle ==============================================================
    public TargetGroupNodeContent(
        TargetGroupContainer entry,
        CacheScope scope)
      throws InternalServerException
    {
        // Copies key, name and enabled state from the cached container, so the node shows a
        // snapshot until update is called.
        this.mTargetGroupSeqNo = entry.getmSeqNo();
        this.mTargetGroupName  = entry.getmTargetGroup().getmGeneralInfo().getmName();
        // Any completion state other than ENABLED, in this scope, gives the disabled icon.
        this.mEnabled          = entry.getmTargetGroup().getCompletionState(scope) == TargetGroupCompletionStateType.ENABLED;
    }

    /**
     * Sets only key and name; mEnabled keeps its default false, so a node built here shows the
     * disabled icon until update runs.
     */
    public TargetGroupNodeContent(
        String seqNo,
        String name)
    {
        this.mTargetGroupSeqNo = seqNo;
        this.mTargetGroupName  = name;
    }

    //= Refresh procedure ==============================================================
    public void update(
        TargetGroup targetGroup,
        CacheScope scope)
      throws InternalServerException
    {
        // The sequence number is left alone; only the label and enabled state are refreshed from
        // the given target group.
        this.mTargetGroupName = targetGroup.getmGeneralInfo().getmName();
        this.mEnabled         = targetGroup.getCompletionState(scope) == TargetGroupCompletionStateType.ENABLED;
    }

    //= Standard stuff =========================================================
    public String getTargetGroupSeqNo()
    {
        return mTargetGroupSeqNo;
    }
    public String getTargetGroupName()
    {
        return mTargetGroupName;
    }

    public boolean hasContextMenu()
    {
        return true;
    }

    public boolean isDoubleClickStartsEdit()
    {
        return true;
    }

    //= Node visibility verification and cleanup ===============================
    public boolean isNodeAllowedForDrag()
    {
        return true;
    }

    /**
     * Verifies target group and current user rights.
     */
    @Override
    public String verifyNodeReferencesBeforeView(HttpSession session)
      throws InvalidUsageException,
             InternalServerException
    {
        // The session user is needed both for the rights check and for the cache's deleted-entry
        // test.
        User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

        // Read from the session rather than from mTargetGroupContainer; prepareNodeForView stores
        // it here just before calling this method, and it may be null.
        TargetGroupContainer container =
            (TargetGroupContainer) session.getAttribute(TargetGroupContainer.SESSION_KEY);

        // The global gatekeeper is entered first, then a write lock on the container, and both are
        // released in reverse order when the try blocks end.
        try(Gatekeeper gk = LUIMain.GATEKEEPER.enter())
        {
            try(Sync.Lock lk = Sync.getWriteLock(container))
            {
                ExplorerTreeViewState state = ExplorerTreeUtil.getTreeViewFromSession(session);
                // Rights are checked before existence, so a user without ADMIN_TARGETGROUPS gets
                // the insufficient-rights answer even when the group still exists.
                if (!user.hasUserRight(UserRightType.ADMIN_TARGETGROUPS))
                {
                    /* User has no more rights to administer target groups */
                    return state.handleInsufficientRights();
                }

                // Returning null means the node is valid; any non-null answer makes
                // prepareNodeForView throw NodeNotFoundException.
                if(container != null)
                {
                    /* Ok, here we have a target group selected. */
                    if(!LUIMain.getTargetGroupCache().isEntryDeleted(user, container))
                    {
                        return null;
                    }
                }

                /* Target group is gone. Remove the node from the tree. */
                try
                {
                    // The node removed is the tree state's selected node, and the pruned tree is
                    // saved for the user under that node's sequence number.
                    ExplorerTree tree = (ExplorerTree) state.getmTree();

                    String nodeSeqNo = state.getmSelectedNode().getmNodeSeqNo();
                    // Any failure while pruning is swallowed so that handleDeletedNode still
                    // supplies the treeview's answer.
                    tree.deleteNode(nodeSeqNo, session);
                    tree.saveForUser(user, nodeSeqNo);
                }
                catch (Throwable ignore){}

                /* Ok, get the treeview's answer to a missing node. */
                return state.handleDeletedNode();
            }//lk
        }//gk
    }

    @Override
    public void prepareExplorerFramePanes(
        User user,
        ExplorerFrameState state)
    {
        // A target group is shown in the top-right pane with an empty bottom pane.
        state.setTopRightPane(ExplorerPaneContents.TARGET_GROUP);
        state.setBottomPane(ExplorerPaneContents.EMPTY);
    }

    /**
     * Set up session attributes for the corresponding model bean children.
     */
    @Override
    public Sync.ReadWriteTarget prepareNodeForView(HttpSession session)
      throws InternalServerException,
             InvalidUsageException,
             TreeViewTree.NodeNotFoundException
    {
        // The session's user object, stored under User.SESSION_KEY, is passed to the cache as its
        // scope.
        mTargetGroupContainer =
            LUIMain.getTargetGroupCache().getEntry(
                (CacheScope) session.getAttribute(User.SESSION_KEY),
                mTargetGroupSeqNo);
        // Must happen before verification, which reads the container back from this same session
        // attribute.
        session.setAttribute(
            TargetGroupContainer.SESSION_KEY,
            mTargetGroupContainer);

        /* Verify node integrity */
        if(verifyNodeReferencesBeforeView(session) != null)
        {
            // A non-null verification result means insufficient rights or a deleted entry; both
            // surface to the caller as a missing node.
            throw new TreeViewTree.NodeNotFoundException();
        }

        LUIMain.sLogger.logSessionActivity(session, mTargetGroupContainer, "Selected");

        // Activity is logged and the application area switched only after verification succeeds.
        ApplicationArea.set(session, ApplicationArea.TARGET_GROUP);

        return null;
    }

    @Override
    public String toExplorerTreeJavaScriptProperties()
    {
        // Emits a fragment of JavaScript object properties, for example "myType" :
        // "TargetGroupNodeContent", with no supported child types and a null datasetSeqNo.
        return
            "\"myType\" : \""+this.getClass().getSimpleName()+"\"," +
            "\"supportedChildTypes\" : []," +
            "\"datasetSeqNo\" : null";
    }

    public void doBeforeRemoveNode(
        HttpSession session,
        String nodeSeqNo)
      throws InternalServerException,
             TreeViewNode.InnerContentException
    {
        // Without a session there is no user or cache scope, so the cached target group is left
        // untouched.
        if(session == null)
        {
            /* No session available, nothing to delete */
            return;
        }

        try
        {
            User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

            TargetGroupCache cache = LUIMain.getTargetGroupCache();

            // When the cache no longer has the entry, the node is removed without deleting
            // anything or logging.
            TargetGroupContainer candidate = cache.getEntry(
                (CacheScope) session.getAttribute(User.SESSION_KEY),
                mTargetGroupSeqNo);
            if (candidate != null)
            {
                cache.deleteEntry(user, candidate.getmSeqNo(), true, false);
                LUIMain.sLogger.logSessionActivity(session, candidate, "Target group deleted");
            }
        }
        catch (InvalidUsageException ex)
        {
            // Usage errors from the cache are wrapped so the tree sees one exception type for
            // inner-content problems.
            throw new TreeViewNode.InnerContentException(ex);
        }
    }

    public void deleteReferencedObjects(HttpSession session)
      throws InternalServerException,
             TreeViewNode.InnerContentException
    {
        // Always throws; target group removal goes through doBeforeRemoveNode instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNodeAllowedForCopy()
    {
        return true;
    }

    public void makeCompareAttributeUniqueInParent(TreeViewNode newNode,
                                                   TreeViewNode parentNode,
                                                   HttpSession session,
                                                   boolean leftPaneNode)
    {
        /* Nothing to do here */
    }

    public void copyInnerContentToNewNode(
        HttpSession session,
        TreeViewTree tree,
        String selectedNodeSeqNo,
        TreeViewNode newNode,
        String curNodeCompareAttribute)
      throws InternalServerException,
             InvalidUsageException,
             TreeViewNode.NodeCannotBeCopiedException
    {
        // The localized bundle supplies both the copy name formats and the alert text for failed
        // copies.
        LUIResources resources = LUIMain.getBundle(session);
        try
        {
            TargetGroupCache targetGroupCache = LUIMain.getTargetGroupCache();
            TargetGroupContainer srcTGContainer = targetGroupCache.getEntry(
                (CacheScope) session.getAttribute(User.SESSION_KEY),
                mTargetGroupSeqNo);

            // A source missing from the cache gives the same user-facing alert as a listserv
            // failure below.
            if (srcTGContainer == null)
            {
                throw new TreeViewNode.NodeCannotBeCopiedException(
                    resources.getString("explorer/navigationPane.alert.notAllTargetGroupsCopied"));
            }

            // Empty container that becomes the copy; it is also passed to the name-existence
            // check.
            TargetGroupContainer tgContainer = new TargetGroupContainer();

            User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
            TargetGroup tg = srcTGContainer.getmTargetGroup();
            TargetGroupForm form;
            // Each branch builds the form for the concrete target group type and gives it a clone;
            // any type not matched before the last branch is cast to TargetGroupListservSelect.
            if (tg instanceof TargetGroupCSV)
            {
                form = new TargetGroupCSVForm(user);
                form.setmTargetGroup((TargetGroupCSV) tg.clone());
            }
            else if (tg instanceof TargetGroupDBList)
            {
                form = new TargetGroupDBListForm(user);
                form.setmTargetGroup((TargetGroupDBList) tg.clone());
            }
            else if (tg instanceof TargetGroupListservList)
            {
                // The available listserv lists are refreshed before the clone is set; this call
                // can raise the listserv exceptions handled at the end of the method.
                form = new TargetGroupListservListForm(user);
                ((TargetGroupListservListForm) form).refreshAvailableListservLists(session);
                form.setmTargetGroup((TargetGroupListservList) tg.clone());
            }
            else if (tg instanceof TargetGroupHostedRecipientList)
            {
                form = new TargetGroupHostedRecipientListForm(session, resources);
                form.setmTargetGroup((TargetGroupHostedRecipientList) tg.clone());
            }
            else if (tg instanceof TargetGroupDatasetMembers)
            {
                form = new TargetGroupDatasetMembersForm(user, resources);
                form.setmTargetGroup((TargetGroupDatasetMembers) tg.clone());
            }
            else
            {
                form = new TargetGroupListservSelectForm(user);
                form.setmTargetGroup((TargetGroupListservSelect) tg.clone());
            }

            /*
             * Work on a clone here!
             * Do the copy inside the MULTI_TARGET_GROUP_LOCK to ensure consistent names
             */
            GeneralInfo genInfo = form.getmTargetGroup().getmGeneralInfo();
            // Naming trace for a source named "News": attempt 1 formats "News" and 1 with the
            // first-copy text; if taken, copyCount becomes 2 and the subsequent-copies text is
            // used for 2, 3 and so on until a free name is found.
            int copyCount = 1;
            String copyFormat = resources.getString("app.msg.copyOfForFirstCopy");
            // The lock is held across the existence check and the store, so two copies made at
            // once cannot both pick the same free name.
            try(Sync.Lock sl = Sync.getLock(TargetGroupCache.MULTI_TARGET_GROUP_LOCK, user))
            {
                while(true)
                {
                    String renamedTargetGroup =
                        Util.format(
                            copyFormat,
                            srcTGContainer.getmTargetGroup().getmGeneralInfo().getmName(),
                            copyCount);

                    // The loop ends only through break after a successful store, so it runs until
                    // an unused name is found or an exception escapes.
                    if(!targetGroupCache.existsEntryWithCompareAttribute(
                        user,
                        renamedTargetGroup,
                        tgContainer))
                    {
                        genInfo.setmName(renamedTargetGroup);
                        /* The copy starts out not allowed for recipients */
                        form.getmTargetGroup().setmAllowedForRecipients(false);
                        // Moves the prepared form, now with its new name and the recipients flag
                        // cleared, into the new container.
                        tgContainer.beanToModel(form);

                        TargetGroup newTG = tgContainer.getmTargetGroup();
                        // For CSV groups, the transient references on the copied raw file and
                        // recipient list are released before storing.
                        if(newTG instanceof TargetGroupCSV)
                        {
                            /* Perform cleanup of copied file */
                            PersistentLargeObject rawData = ((TargetGroupCSV) newTG).getmCSVFile().getmRawData();
                            if (rawData != null)
                            {
                                rawData.releaseTransientRef(LUIMain.sLogger);
                            }

                            ListRecipientsPLOContainer recipients = ((TargetGroupCSV) newTG).getmRecipients();
                            if(recipients != null)
                            {
                                recipients.releaseTransientRef();
                            }
                        }

                        // After the store, the container's sequence number and name are read below
                        // to point the new tree node at the copy.
                        tgContainer.store(user);
                        break;
                    }
                    else
                    {
                        copyCount++;
                        // The format text changes only once, on the move from the first attempt to
                        // the second; later attempts just raise the number.
                        if (copyCount == 2)
                        {
                            copyFormat = resources.getString("app.msg.copyOfForSubsequentCopies");
                        }
                    }
                }//while
            }//sl

            LUIMain.sLogger.logSessionActivity(session, tgContainer, "Target group created as copy");

            /* Point the new node at the stored copy */
            TargetGroupNodeContent tnc = (TargetGroupNodeContent) newNode.getmContent();
            // The new node's content is assumed to be a TargetGroupNodeContent; its key and label
            // are overwritten so it refers to the stored copy, not the source.
            tnc.mTargetGroupSeqNo = tgContainer.getmSeqNo();
            tnc.mTargetGroupName = tgContainer.getmTargetGroup().getmGeneralInfo().getmName();
        }
        catch (ActionFormModelBase.ModelExternallyModifiedException ignore)
        {
             // A concurrent change to the model during the copy is treated as a server error
             // rather than a user alert.
             throw new InternalServerException(
                "Unable to copy target group", ignore);
        }
        catch (ListservConnection.BadListservPasswordException ex)
        {
            // Every listserv failure, whatever its cause, shows the same
            // not-all-target-groups-copied alert.
            throw new TreeViewNode.NodeCannotBeCopiedException(
                resources.getString("explorer/navigationPane.alert.notAllTargetGroupsCopied"));
        }
        catch (ListservConnection.MissingListservPasswordException ex)
        {
            throw new TreeViewNode.NodeCannotBeCopiedException(
                resources.getString("explorer/navigationPane.alert.notAllTargetGroupsCopied"));
        }
        catch (ListservConnection.BadListservCommandException ex)
        {
            throw new TreeViewNode.NodeCannotBeCopiedException(
                resources.getString("explorer/navigationPane.alert.notAllTargetGroupsCopied"));
        }
        catch (ListservConnection.ListservIOException ex)
        {
            throw new TreeViewNode.NodeCannotBeCopiedException(
                resources.getString("explorer/navigationPane.alert.notAllTargetGroupsCopied"));
        }
        catch (ListservConnection.NoListservDefinedException ex)
        {
            throw new TreeViewNode.NodeCannotBeCopiedException(
                resources.getString("explorer/navigationPane.alert.notAllTargetGroupsCopied"));
        }
        catch (ZXObjectStoreException ex)
        {
            // Object store failures while storing the copy are reported as a server error.
            throw new InternalServerException(
                "Unable to copy target group", ex);
        }
    }

    public boolean isNodeAllowedForCopySubTree()
    {
        return true;
    }

    @Override
    public boolean isNodeAllowedForMove()
    {
        return true;
    }

    @Override
    public boolean isNodeCapableOfMoreChildren()
    {
        // Target group nodes are always leaves; the properties string above also lists no child
        // types.
        return false;
    }

    public int getOrderValue()
    {
        return 1;
    }

    @Override
    public String getImageKey(
        TreeViewState appState,
        String nodeSeqNo)
    {
        // The icon follows the cached enabled flag, so it can stay out of date until update is
        // called.
        if(mEnabled)
        {
            return "svg:tree.targetGroup";
        }
        return "svg:tree.targetGroupDisabled";
    }

    @Override
    public String getmLabel(ResourceBundle bundle)
    {
        return this.mTargetGroupName;
    }

    public void validateConsistencyWithParentContent(TreeViewNodeContent parentContent)
      throws TreeViewNode.ChildInvalidInParentException
    {
        // Allowed parents are an anchor of type TARGET_GROUPS, a target group folder, or the
        // folder tree's root; any other parent is rejected.
        if (parentContent instanceof ExplorerTreeAnchorNodeContent)
        {
            if (((ExplorerTreeAnchorNodeContent) parentContent).mAnchorType != ExplorerTreeAnchorType.TARGET_GROUPS)
            {
                throw new TreeViewNode.ChildInvalidInParentException(
                    "Wrong anchor type: " +
                    ((ExplorerTreeAnchorNodeContent) parentContent).mAnchorType);
            }
        }
        else if (!(parentContent instanceof TargetGroupFolderNodeContent) &&
                 !(parentContent instanceof TargetGroupFolderTree.RootNodeContent))
        {
            throw new TreeViewNode.ChildInvalidInParentException(parentContent);
        }
    }

    @Override
    public String getCompareAttribute()
    {
        // The tree compares siblings by name, which matches the cache's rule that names must be
        // unique.
        return this.mTargetGroupName;
    }

    @Override
    public Object clone()
    {
        // The clone carries only key and name, so its enabled flag starts false and its transient
        // container is not carried over.
        return new TargetGroupNodeContent(this.mTargetGroupSeqNo, this.mTargetGroupName);
    }

    @Override
    public boolean equals(Object o)
    {
        // Two nodes are equal when their sequence numbers match, whatever their names or enabled
        // state.
        if (!(o instanceof TargetGroupNodeContent))
        {
            return false;
        }
        // SequenceNo is unique
        return ((TargetGroupNodeContent) o).mTargetGroupSeqNo.equals(this.mTargetGroupSeqNo);
    }

    /**
     * Renames the target group.
     * Shares the informative exceptions given by the target group cache.
     */
    public void rename(
        String newName,
        User user,
        HttpSession session,
        boolean expectSwitchFlag)
      throws ExplorerTree.UnableToRenameException,
             TreeViewTree.NodeNotFoundException,
             InternalServerException,
             ExplorerTree.InvalidEmptyNameException
    {
        try
        {
            // The cache checks for a name clash and an empty name; a null result means no entry
            // has this sequence number.
            TargetGroupContainer existingTG =
                LUIMain.getTargetGroupCache().renameEntry(
                    this.getTargetGroupSeqNo(),
                    newName,
                    user);
            if (existingTG == null)
            {
                throw new TreeViewTree.NodeNotFoundException();
            }
            // The label is changed only after the cache has accepted the new name, so a failed
            // rename leaves the node as it was.
            this.mTargetGroupName = newName;
        }
        catch (CacheBase.EntryNameAlreadyExistsException ex)
        {
            // A duplicate name is reported with the alert key and the rejected name so the message
            // can quote it.
            throw new ExplorerTree.UnableToRenameException(
                "explorer/navigationPane.alert.targetGroupWithSameNameAlreadyExists",
                newName);
        }
        catch (CacheBase.InvalidEmptyEntryNameException ex)
        {
            // An empty name maps to the tree's own empty-name exception with the alert key for a
            // missing target group name.
            throw new ExplorerTree.InvalidEmptyNameException(
                "explorer/navigationPane.alert.targetGroupNameNotSupplied");
        }
    }
}
