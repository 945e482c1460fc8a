/*
 * Represents one user template as a leaf node in the explorer tree, keeping a copy of the
 * template's sequence number, name, content type and enabled state. Tree actions call back into
 * it: removing the node deletes the template's cache entry, copying duplicates the template
 * through TemplateCacheUtil and refreshes the new node, and renaming renames the cache entry and
 * refreshes this node. Viewing puts the template and a filled EditTemplateForm into the HTTP
 * session. prepareNodeForView must store the template in the session before it calls
 * verifyNodeReferencesBeforeView, because that check reads the template back from the session.
 */
package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.form.ViewMode;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class UserTemplateNodeContent extends NodeContent
        implements ExplorerTree.RenameableExplorerTreeViewNodeContent, ExplorerTree.ExplorerTreeViewNodeContent {

    private static final long serialVersionUID = 7163487531272473177L;

    /**
     * Key for every TemplateCache lookup made by this node, and the only field that equals
     * compares.
     */
    private String mTemplateSeqNo;

    private String mName;

    private TemplateContentType mContentType;

    /**
     * Holds enabled-and-complete, not just enabled, so an incomplete template gets the disabled
     * icon.
     */
    private boolean mEnabled;

    public UserTemplateNodeContent(String seqNo, String name, TemplateContentType contentType, boolean pEnabled) {
        mTemplateSeqNo = seqNo;
        mName = name;
        mContentType = contentType;
        mEnabled = pEnabled;
    }

    public UserTemplateNodeContent(UserTemplate userTemplate) {
        // Like update, this constructor treats the node as enabled only when the template is both
        // enabled and complete.
        this(userTemplate.getmSeqNo(), userTemplate.getmName(), userTemplate.getmContentType(), userTemplate.ismEnabled() && userTemplate.ismComplete());
    }

    public String getTemplateSeqNo() {
        return mTemplateSeqNo;
    }

    public void makeCompareAttributeUniqueInParent(TreeViewNode parent, TreeViewNode child, HttpSession session, boolean simulateOnly) {
        /* Intentionally empty. */
    }

    /**
     * Called after copy and rename so the label, compare attribute, icon and cache key match the
     * template returned by the cache.
     */
    public void update(UserTemplate userTemplate) {
        mTemplateSeqNo = userTemplate.getmSeqNo();
        mName = userTemplate.getmName();
        mContentType = userTemplate.getmContentType();
        mEnabled = userTemplate.ismEnabled() && userTemplate.ismComplete();
    }

    @Override
    public boolean hasContextMenu() {
        return true;
    }

    @Override
    public boolean isDoubleClickStartsEdit() {
        return true;
    }

    public void doBeforeRemoveNode(HttpSession session, String treeViewSubKey) throws TreeViewNode.InnerContentException, InternalServerException {
        // With no session there is no user to look up, so the cache is left untouched.
        if (session == null) {
            return;
        }
        // The gatekeeper entry covers the lookup and the delete together and is closed by
        // try-with-resources, including when an exception escapes.
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
            TemplateCache cache = TemplateCache.getInstance();
            UserTemplate userTemplate = cache.getEntry(user, mTemplateSeqNo);
            // A template already missing from the cache is neither deleted nor logged, so removing
            // its node still succeeds.
            if (userTemplate != null) {
                cache.deleteEntry(user, mTemplateSeqNo, true, false);
                LUIMain.sLogger.logSessionActivity(session, userTemplate, "Deleted");
            }
        } catch (InvalidUsageException e) {
            // Cache usage errors reach the tree as an InnerContentException.
            throw new TreeViewNode.InnerContentException(e);
        }
    }

    public void deleteReferencedObjects(HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException {
    }

    @Override
    public boolean isNodeAllowedForDrag() {
        return true;
    }

    @Override
    public boolean isNodeAllowedForCopy() {
        return true;
    }

    public boolean isNodeAllowedForCopySubTree() {
        return true;
    }

    /**
     * Works from the cached template for this node's sequence number, not from this node's own
     * fields.
     */
    public void copyInnerContentToNewNode(HttpSession httpSession, TreeViewTree treeViewTree, String absoluteNodeID, TreeViewNode newNode, String idNewNode) throws InternalServerException, InvalidUsageException {

        User user = (User) LUIMain.getFromSessionSafely(httpSession, User.SESSION_KEY);

        TemplateCache cache = TemplateCache.getInstance();

        UserTemplate oldTemplate = cache.getEntry(user, mTemplateSeqNo);
        // The copy gets its own cache entry, and the user's resource bundle is passed along with
        // it.
        UserTemplate newTemplate = TemplateCacheUtil.copyUserTemplate(oldTemplate, user, LUIMain.getBundle(httpSession));

        ((UserTemplateNodeContent) newNode.getmContent()).update(newTemplate);
    }

    @Override
    public boolean isNodeAllowedForMove() {
        return true;
    }

    @Override
    public boolean isNodeCapableOfMoreChildren() {
        // Leaf node, which matches the empty supportedChildTypes list written for the tree script.
        return false;
    }

    public int getOrderValue() {
        return 1;
    }

    /**
     * Allowed parents are an anchor of type USER_TEMPLATES, a template folder or the template tree
     * root. An anchor of any other type fails with "Wrong anchor type: " plus that type, and any
     * other parent fails with the parent in the exception.
     */
    public void validateConsistencyWithParentContent(TreeViewNodeContent parentContent) throws TreeViewNode.ChildInvalidInParentException {
        if (parentContent instanceof ExplorerTreeAnchorNodeContent) {
            if (((ExplorerTreeAnchorNodeContent) parentContent).mAnchorType != ExplorerTreeAnchorType.USER_TEMPLATES) {
                throw new TreeViewNode.ChildInvalidInParentException("Wrong anchor type: " +
                        ((ExplorerTreeAnchorNodeContent) parentContent).mAnchorType);
            }
        } else if (!(parentContent instanceof UserTemplateFolderNodeContent) && !(parentContent instanceof UserTemplateTree.RootNodeContent)) {
            throw new TreeViewNode.ChildInvalidInParentException(parentContent);
        }
    }

    @Override
    public String verifyNodeReferencesBeforeView(HttpSession httpSession) throws InvalidUsageException, InternalServerException {
        User user = (User) LUIMain.getFromSessionSafely(httpSession, User.SESSION_KEY);
        UserTemplate template = (UserTemplate) LUIMain.getFromSessionSafely(httpSession, Template.SESSION_KEY);
        // The session template must belong to this node, or the call counts as invalid usage.
        if (!template.getmSeqNo().equals(mTemplateSeqNo)) {
            throw new InvalidUsageException();
        }

        // Checked before the lock is taken, so a user without the right never locks the template.
        if (!user.hasUserRight(UserRightType.CONTENT_TEMPLATES)) {
            return ExplorerTreeUtil.getTreeViewFromSession(httpSession).handleInsufficientRights();
        }

        // The deleted-entry check runs while this template's write lock is held, and the lock is
        // released on return.
        try (Sync.Lock nodeLock = Sync.getWriteLock(template)) {
            TemplateCache cache = TemplateCache.getInstance();
            if (cache.isEntryDeleted(user, template)) {
                return ExplorerTreeUtil.getTreeViewFromSession(httpSession).handleDeletedNode();
            }
            return null;
        }
    }

    @Override
    public void prepareExplorerFramePanes(User user, ExplorerFrameState frameState) {
        frameState.setTopRightPane(ExplorerPaneContents.TEMPLATE_PREVIEW);
        frameState.setBottomPane(ExplorerPaneContents.EMPTY);
    }

    @Override
    public Sync.ReadWriteTarget prepareNodeForView(HttpSession httpSession) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {

        // Any DesignStationery held in the session is removed before the template is put there.
        httpSession.removeAttribute(DesignStationery.SESSION_KEY);

        User user = (User) LUIMain.getFromSessionSafely(httpSession, User.SESSION_KEY);

        /*
         * The user template must be loaded into the session in order to be available for the GUI.
         */
        TemplateCache cache = TemplateCache.getInstance();
        // Stored before the verify call below, which reads the template from the session under
        // Template.SESSION_KEY.
        UserTemplate template = cache.getEntry(user, mTemplateSeqNo);
        httpSession.setAttribute(Template.SESSION_KEY, template);

        // Any non-null result, whether from missing rights or a deleted template, is reported to
        // the tree as a missing node.
        if (verifyNodeReferencesBeforeView(httpSession) != null) {
            throw new TreeViewTree.NodeNotFoundException();
        }

        assert template != null;//otherwise #verifyNodeReferencesBeforeView throws the exception

        /* the new object needs the current user information */
        EditTemplateForm editTemplateForm = new EditTemplateForm(
                ViewMode.EDIT_USER_TEMPLATE,
                user
        );

        /* now the model to bean data transfer is safe to do */
        template.modelToBean(editTemplateForm);

        /* and finally, set the object in the session */
        httpSession.setAttribute("templateForm", editTemplateForm);

        // Logging and setting the application area happen only after the form is in the session.
        // The method returns null in place of a lock target.
        LUIMain.sLogger.logSessionActivity(httpSession, template, "Selected");

        ApplicationArea.set(httpSession, ApplicationArea.CONTENT_TEMPLATE);
        return null;
    }

    @Override
    public String toExplorerTreeJavaScriptProperties() {
        // Builds a JSON-style fragment, for example "myType" :
        // "UserTemplateNodeContent","supportedChildTypes" : [],"datasetSeqNo" : null.
        return "\"myType\" : \"" + getClass().getSimpleName() + "\"," +
                "\"supportedChildTypes\" : []," +
                "\"datasetSeqNo\" : null";
    }

    @Override
    public String getmLabel(ResourceBundle resourceBundle) {
        // The template name is shown as stored, and the resource bundle is not used.
        return mName;
    }

    @Override
    public String getImageKey(TreeViewState pState, String pNodeId) {
        if (mEnabled) {
            return "svg:tree.contentTemplate";
        } else {
            return "svg:tree.contentTemplateDisabled";
        }
    }

    @Override
    public String getCompareAttribute() {
        // Sibling comparison uses the template name, the same value as the label.
        return mName;
    }

    @Override
    public Object clone() {
        // Creates a node with the same four values. The strings and the content type object are
        // shared, not copied.
        return new UserTemplateNodeContent(mTemplateSeqNo, mName, mContentType, mEnabled);
    }

    @Override
    public boolean equals(Object o) {
        // Two nodes are equal when their classes match and their sequence numbers match, even if
        // their names or enabled states differ.
        return (this.getClass() == o.getClass() && ((UserTemplateNodeContent) o).mTemplateSeqNo.equals(mTemplateSeqNo));
    }

    @Override
    public void rename(String newName, User user, HttpSession session, boolean renameTreeNode) throws ExplorerTree.UnableToRenameException, TreeViewTree.NodeNotFoundException, InternalServerException {
        try {
            // The rename goes through the cache first, and this node is refreshed only if a
            // template comes back.
            UserTemplate template = TemplateCacheUtil.renameUserTemplate(getTemplateSeqNo(), newName, user);
            if (template == null) {
                /*
                 * The template could already have been deleted.
                 */
                throw new TreeViewTree.NodeNotFoundException();
            }
            update(template);
        } catch (CacheBase.EntryNameAlreadyExistsException eanaee) {
            // A duplicate name is reported with this message key and the rejected name, and the
            // node is left unchanged.
            throw new ExplorerTree.UnableToRenameException(
                    "explorer/navigationPane.alert.userTemplateWithSameNameAlreadyExists",
                    newName
            );
        }
    }
}
