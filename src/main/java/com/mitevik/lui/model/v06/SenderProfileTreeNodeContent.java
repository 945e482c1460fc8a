/*
 * Tree node content for one sender profile, keeping only its seq no and displayed title; the seq
 * no is the key used to fetch the live SenderProfile from the profile cache whenever an operation
 * needs it. Removal deletes the cached entry under a write lock, copying builds a new profile
 * through a form bean and stores it under a generated unique title, and renaming goes through the
 * cache and then refreshes the local fields. For viewing, prepareNodeForView puts the profile into
 * the session and then calls verifyNodeReferencesBeforeView, which checks it against this node's
 * seq no, the user's profile right and the cache's deletion state. Equality is by seq no only,
 * while the label and compare attribute are the title.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.SenderProfileForm;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.ProfileCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.res.LUIResources;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class SenderProfileTreeNodeContent extends NodeContent implements ExplorerTree.RenameableExplorerTreeViewNodeContent, ExplorerTree.ExplorerTreeViewNodeContent {
	private static final long serialVersionUID = 4056844298149242388L;
	// -------------------------------------------------------------------------
    // private properties
    // -------------------------------------------------------------------------
    /**
     * related entity seq no
     */
    private String mSenderProfileSeqNo;
    /**
     * value displayed to the user - displayed title
     */
    private String mSenderProfileTitle;

    // -------------------------------------------------------------------------
    // constructor
    // -------------------------------------------------------------------------
    private SenderProfileTreeNodeContent(String aSeqNo, String aTitle) {
        mSenderProfileSeqNo = aSeqNo;
        mSenderProfileTitle = aTitle;
    }
    
    // -------------------------------------------------------------------------
    // constructor
    // -------------------------------------------------------------------------
    /**
     * creates a new tree node for the given sender profile
     */
    public SenderProfileTreeNodeContent(SenderProfile aProfile) {
        // Seq no and title are copied once at creation; later changes in the cache show up here
        // only after update() is called.
        this(aProfile.getmSeqNo(), aProfile.getmTitle());
    }
    
    // -------------------------------------------------------------------------
    // getters
    // -------------------------------------------------------------------------
    public String getSenderProfileSeqNo() {
        return mSenderProfileSeqNo;
    }
    
    // -------------------------------------------------------------------------
    // ExplorerTreeViewNodeContent implementation
    // -------------------------------------------------------------------------
    @Override
    public boolean hasContextMenu() {
        return true;
    }

    @Override
    public boolean isNodeAllowedForDrag() {
        return true;
    }
    
    @Override
    public boolean isDoubleClickStartsEdit() {
        return true;
    }
    
    /**
     * Left empty: this content never adjusts its own title on a name clash, and copies get a
     * distinct title in copyInnerContentToNewNode instead.
     */
    @Override
    public void makeCompareAttributeUniqueInParent(TreeViewNode newChild, TreeViewNode oldChild, HttpSession session, boolean userConfirmedRename) {
    }

    /**
     * takes over title and seq no from the given sender profile
     */
    public void update(SenderProfile aProfile) {
        // Both fields are overwritten; rename and copyInnerContentToNewNode call this so the node
        // points at the profile they produced.
        mSenderProfileTitle = aProfile.getmTitle();
        mSenderProfileSeqNo = aProfile.getmSeqNo();
    }

    @Override
    public void doBeforeRemoveNode(HttpSession aSession, String aNodeKey) throws TreeViewNode.InnerContentException, InternalServerException {
        // With no session there is no user to scope the cache lookup, so the method returns
        // without touching the cache.
        if (aSession == null) {
            // without a session nothing is deleted
            return;
        }
        try {
            // Every path after this call, including the early returns below, runs through the
            // finally block that calls exit().
            LUIMain.GATEKEEPER.enter();
            User user = (User) LUIMain.getFromSessionSafely(aSession, User.SESSION_KEY);
            ProfileCache cache = LUIMain.getProfileCache();
            SenderProfile aProfile = cache.getEntry(user, mSenderProfileSeqNo);
            if (aProfile == null) {
                // already gone
                return;
            }

        	// The deletion state is checked again under the profile's write lock, because another
        	// request may delete the entry between getEntry and taking the lock; in that case
        	// nothing more is done or logged.
        	try (Sync.Lock l = Sync.getWriteLock(aProfile)) {
            	if (cache.isEntryDeleted(user, aProfile)) {
            	    return;
            	}
            	cache.deleteEntry(user, aProfile.getmSeqNo(), true, false);
            	LUIMain.sLogger.logSessionActivity(aSession, "Deleted sender profile with seq-no " + aProfile.getmSeqNo());
            }
        }
        catch (InvalidUsageException e) {
            // Usage errors from the cache are wrapped so callers of node removal see them as an
            // inner-content failure.
            throw new TreeViewNode.InnerContentException(e);
        }
        finally {
        	LUIMain.GATEKEEPER.exit();
        }
    }

    @Override
	public void deleteReferencedObjects(HttpSession aSession) throws InternalServerException, TreeViewNode.InnerContentException {
    	// nothing is referenced
	}

	@Override
    public boolean isNodeAllowedForCopy() {
        return true;
    }

    @Override
    public boolean isNodeAllowedForCopySubTree() {
        return true;
    }

    @Override
    public void copyInnerContentToNewNode(HttpSession session, TreeViewTree tree, String srcNodeKey, TreeViewNode newNode, String parentKey) throws InternalServerException, InvalidUsageException {
        // The copy is built in three steps: read the cached source into a form, build a fresh
        // SenderProfile from that form, then give it a free title and store it.
        User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
        ProfileCache cache = LUIMain.getProfileCache();
        SenderProfile aProfile = cache.getEntry(user, mSenderProfileSeqNo);
        
        // A source profile that is no longer in the cache cannot be copied.
        if (aProfile == null) {
            throw new InvalidUsageException();
        }
        
        // create a temporary clone for form
        SenderProfileForm aForm = new SenderProfileForm();
        aProfile.modelToBean(aForm);

        // The new SenderProfile starts from the source title only and is then filled from the
        // form, so it is a separate model object from the cached original.
        aProfile = new SenderProfile(aProfile.getmTitle());
        
        // copy the form data into the new model object
        aProfile.beanToModelStrict(aForm);

        String uniqueName = null;
        // The per-user multi-profile lock is held across the name search, the store and the cache
        // insertion, so no other holder of this lock can add an entry in between.
        try (Sync.Lock lock = Sync.getLock(ProfileCache.MULTI_PROFILE_LOCK, user)) {
            LUIResources bundle = LUIMain.getBundle(session);
            String translationString = bundle.getString("app.msg.copyOfForFirstCopy");
            // Example: the first attempt formats "app.msg.copyOfForFirstCopy" with the title and
            // 1. If that name is taken, count becomes 2 and the pattern switches to
            // "app.msg.copyOfForSubsequentCopies", and 3, 4 and so on follow. The loop has no
            // upper bound and ends only when a name is free.
            int count = 1;
            do {
                uniqueName = Util.format(translationString, new Object[] {aProfile.getmTitle(), Integer.valueOf(count)});
                
                if (!cache.existsEntryWithCompareAttribute(user, uniqueName, aProfile)) {
                    break;
                }
                count++;
                if (count == 2) {
                    translationString = bundle.getString("app.msg.copyOfForSubsequentCopies");
                }
            } while (true);
            
            // update form with new unique name
            aForm.setmTitle(uniqueName);
            
            // update model object with new unique name
            aProfile.beanToModelStrict(aForm);
            // The profile is persisted before it is added to the cache, so the cache only receives
            // a stored object.
            aProfile.store(user);

            // finally update cache
            cache.addEntryToCache(aProfile, user);
        }

        // clone() kept the source's seq no and title in the new node's content, so it is rewritten
        // here to refer to the copy.
        SenderProfileTreeNodeContent content = (SenderProfileTreeNodeContent) newNode.getmContent();
        content.update(aProfile);
    }


    @Override
    public boolean isNodeAllowedForMove() {
        return true;
    }

    @Override
    public boolean isNodeCapableOfMoreChildren() {
        // A sender profile is a leaf, which matches the empty supportedChildTypes list in
        // toExplorerTreeJavaScriptProperties.
        return false;
    }

    @Override
    public int getOrderValue() {
        return 1;
    }

    @Override
    public void validateConsistencyWithParentContent(TreeViewNodeContent parentContent) throws TreeViewNode.ChildInvalidInParentException {
        // Allowed parents are an anchor of type SENDER_PROFILES, a sender-profile folder, or the
        // sender-profile folder tree root; any other parent content is rejected.
        if (parentContent instanceof ExplorerTreeAnchorNodeContent) {
            if (((ExplorerTreeAnchorNodeContent) parentContent).mAnchorType != ExplorerTreeAnchorType.SENDER_PROFILES) {
                throw new TreeViewNode.ChildInvalidInParentException("Wrong anchor type: " + ((ExplorerTreeAnchorNodeContent) parentContent).mAnchorType);
            }
        }
        else if ((!(parentContent instanceof SenderProfileFolderNodeContent)) && (!(parentContent instanceof SenderProfileFolderTree.RootNodeContent))) {
            throw new TreeViewNode.ChildInvalidInParentException(parentContent);
        }
    }

    // -------------------------------------------------------------------------
    // ExplorerTreeViewNodeContent implementation
    // -------------------------------------------------------------------------
    
    /**
     * verifies if the object(s) referenced by the
     * node still exist and the user has sufficient rights to view them;
     * returns null or an error message URL
     */
    @Override
    public String verifyNodeReferencesBeforeView(HttpSession aSession) throws InvalidUsageException, InternalServerException {
        // This stays null and is returned only when every check below passes.
        String errorMessageURL = null;
        User aUser = (User) LUIMain.getFromSessionSafely(aSession, User.SESSION_KEY);
        SenderProfile aProfile = (SenderProfile) aSession.getAttribute(SenderProfile.SESSION_KEY);
        // The profile in the session is placed there by prepareNodeForView; if it belongs to a
        // different seq no, the session and this node disagree, and that is treated as a usage
        // error.
        if (aProfile != null && !aProfile.getmSeqNo().equals(mSenderProfileSeqNo)) {
            throw new InvalidUsageException();
        }

        // Missing rights are reported before existence is checked, so a user without the profiles
        // right never learns whether the profile was deleted.
        if (!aUser.hasUserRight(UserRightType.PROFILES)) {
            ExplorerTreeViewState aTree = ExplorerTreeUtil.getTreeViewFromSession(aSession);
            return aTree.handleInsufficientRights();
        }

        // A null session profile means the cache no longer had the entry, so it is handled as a
        // deleted node.
        if (aProfile == null) {
            ExplorerTreeViewState aTree = ExplorerTreeUtil.getTreeViewFromSession(aSession);
            return aTree.handleDeletedNode();
        }
        
        // The deletion flag is read under the profile's write lock so it cannot change while it is
        // being checked.
        try (Sync.Lock lock = Sync.getWriteLock(aProfile)) {
            if (LUIMain.getProfileCache().isEntryDeleted(aUser, aProfile)) {
                ExplorerTreeViewState aTree = ExplorerTreeUtil.getTreeViewFromSession(aSession);
                return aTree.handleDeletedNode();
            }
        }

        return errorMessageURL;
    }

    @Override
    public void prepareExplorerFramePanes(User currentUser, ExplorerFrameState frameState) {
        frameState.setTopRightPane(ExplorerPaneContents.SENDER_PROFILE);
        frameState.setBottomPane(ExplorerPaneContents.EMPTY);
    }

    @Override
    public Sync.ReadWriteTarget prepareNodeForView(HttpSession session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
        // retrieve object to show from the profile cache
        CacheScope scope = (CacheScope) session.getAttribute(User.SESSION_KEY);
        SenderProfile aProfile = LUIMain.getProfileCache().getEntry(scope, mSenderProfileSeqNo);
        // The profile is stored in the session before verification because
        // verifyNodeReferencesBeforeView reads it from there; it may be null here.
        session.setAttribute(SenderProfile.SESSION_KEY, aProfile);

        String errorMessageURL = verifyNodeReferencesBeforeView(session);
        
        if (errorMessageURL != null) {
            // Any error URL from verification is discarded, and the failure is reported as a
            // missing node instead.
            throw new TreeViewTree.NodeNotFoundException();
        }

        LUIMain.sLogger.logSessionActivity(session, aProfile, "Selected");
        ApplicationArea.set(session, ApplicationArea.SENDER_PROFILE);

        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toExplorerTreeJavaScriptProperties() {
        // For this class the result is "\"myType\" :
        // \"SenderProfileTreeNodeContent\",\"supportedChildTypes\" : [],\"datasetSeqNo\" : null".
        return "\"myType\" : \"" + getClass().getSimpleName()
             + "\",\"supportedChildTypes\" : [" + "]"
             + ",\"datasetSeqNo\" : null";
    }

    // -------------------------------------------------------------------------
    // NodeContent implementation
    // -------------------------------------------------------------------------
    @Override
    public String getmLabel(ResourceBundle bundle) {
        // The bundle is ignored, which is why getCompareAttribute can pass null.
        return mSenderProfileTitle;
    }

    @Override
    public String getImageKey(TreeViewState treeState, String nodeKey) {
        return "svg:tree.senderProfile";
    }

    @Override
    public String getCompareAttribute() {
        return getmLabel(null);
    }

    @Override
    public Object clone() {
        // The copy keeps the same seq no, so it is equal to this content until update() changes
        // the seq no.
        return new SenderProfileTreeNodeContent(mSenderProfileSeqNo, mSenderProfileTitle);
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof SenderProfileTreeNodeContent) {
            SenderProfileTreeNodeContent sptnc = (SenderProfileTreeNodeContent) o;
            // Only the seq no counts; two contents with different titles but the same seq no are
            // equal.
            return sptnc.mSenderProfileSeqNo.equals(mSenderProfileSeqNo);
        }
        else {
            return false;
        }
    }


    // -------------------------------------------------------------------------
    // RenameableExplorerTreeViewNodeContent implementation
    // -------------------------------------------------------------------------

    @Override
    public void rename(String newName, User user, HttpSession session, boolean userConfirmedRename) throws ExplorerTree.UnableToRenameException, TreeViewTree.NodeNotFoundException, InternalServerException, ExplorerTree.InvalidEmptyNameException {
        try {
            ProfileCache cache = LUIMain.getProfileCache();
            // A null result from the cache means no profile with this seq no exists for the user.
            SenderProfile sp = cache.renameEntry(getSenderProfileSeqNo(), newName, user);
            if (sp == null) {
                throw new TreeViewTree.NodeNotFoundException();
            }
            update(sp);
        }
        catch (CacheBase.EntryNameAlreadyExistsException e) {
            // Cache name errors are mapped to resource keys for the alert shown to the user; the
            // duplicate case also carries the rejected name.
            throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.senderProfileWithSameNameAlreadyExists", newName);
        }
        catch (CacheBase.InvalidEmptyEntryNameException e) {
            throw new ExplorerTree.InvalidEmptyNameException("explorer/navigationPane.alert.senderProfileNameNotSupplied");
        }
    }
}
