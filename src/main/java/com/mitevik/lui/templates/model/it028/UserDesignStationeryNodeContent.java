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
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Node Content for Design Stationery Tree View Nodes
 */
public class UserDesignStationeryNodeContent
	extends NodeContent
	implements
		ExplorerTree.RenameableExplorerTreeViewNodeContent,
		ExplorerTree.ExplorerTreeViewNodeContent
{

	//-----------------------------------------------------------------------
	// Fields
	//-----------------------------------------------------------------------

	/**
	 * Serial identifier.
	 */
	private static final long serialVersionUID = -6953752451778307296L;

	/**
	 * @serial SeqNo of the corresponding UserDesignStationery object in the
	 * Cache.
	 */
	private String mStationerySeqNo;

	/**
	 * The display name, used as both the tree label and the compare attribute.
	 */
	private String mName;

	/**
     * Flag indicating the enabled status of this Design Stationery
     */
    private boolean mEnabled;

	//-----------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------

	public UserDesignStationeryNodeContent(
		final String stationerySeqNo,
		final String name,
		final boolean isEnabled
	) {
		this.mStationerySeqNo = stationerySeqNo;
		this.mName = name;
		this.mEnabled = isEnabled;
	}

    public boolean isEnabled() {
        return this.mEnabled;
    }

    /**
	 * Standard constructor
	 */
	public UserDesignStationeryNodeContent(
		final UserDesignStationery stationery
	) {
        // This is a snapshot of the stationery when the node is made. It is refreshed only through
        // update().
        this(
        	stationery.getSeqNo(),
	       	stationery.getmName(),
            stationery.ismEnabled()
		);
	}

	//-----------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------

	/**
	 * Answer the SEQ NO of the stationery
	 */
	public String getStationerySeqNo() {

		return this.mStationerySeqNo;

	}

	public void makeCompareAttributeUniqueInParent(
        TreeViewNode node,
        TreeViewNode parentNode,
		HttpSession session,
		boolean doCompareLowerCased
	) {
	}

	/**
	 * Takes over seqNo, name and enabled status from the given stationery.
	 */
	public void update(UserDesignStationery stationery) {
		this.mStationerySeqNo = stationery.getSeqNo();
		this.mName = stationery.getmName();
        this.mEnabled = stationery.ismEnabled();

	}

	@Override
	public boolean hasContextMenu() {

		return true;

	}


	/**
	 * Should return true if nodes with this node content support double-click,
	 * and caught by <code>ExplorerTree.doDoubleClickOnNode</code> and act upon
	 * a double click on this node
	 */
	@Override
	public boolean isDoubleClickStartsEdit() {

		return true;

	}
   /**
	 * Deletes the stationery from the cache before its node is removed.
	 */
	public void doBeforeRemoveNode(
        HttpSession session,
        String trigger
    ) throws TreeViewNode.InnerContentException, InternalServerException {
        	// Nothing to do without a session
	        if (session == null) {
	            // Without a session there is no user, so nothing is deleted and the node removal
	            // goes ahead.
	            return;
	        }

	        // Get the user
			try ( final Gatekeeper gate = LUIMain.GATEKEEPER.enter(); ) {
				final User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
				// Delete the stationery
				final DesignStationeryCache cache = DesignStationeryCache.getInstance();
				// Only an entry still in the cache is deleted and logged. A missing entry is
				// skipped silently.
				final UserDesignStationery stationery = cache.getEntry(user, this.getStationerySeqNo());
				if (stationery != null) {
					cache.deleteEntry(user, this.getStationerySeqNo(), true, false);
					LUIMain.sLogger.logSessionActivity(session, stationery, "Deleted");
				}
			}
			catch (InvalidUsageException iue) {
				// The usage error is wrapped so that the tree reports it as a node content
				// failure.
				throw new TreeViewNode.InnerContentException(iue);
			}
    }

	public void deleteReferencedObjects(
        HttpSession session
    ) throws InternalServerException, TreeViewNode.InnerContentException {
        // Nothing to delete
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
	 * Copies the stationery and points the new node at the copy.
	 *
	 * @throws InvalidUsageException
	 * @throws InternalServerException
	 */
	public void copyInnerContentToNewNode(
		final HttpSession session,
		final TreeViewTree nodeTree,
		final String templateTreeViewNodeContentClassName,
		final TreeViewNode newTemplateTreeViewNode,
		final String svnVersionUID
	) throws InternalServerException, InvalidUsageException {
		final User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		final UserDesignStationery designStationeryTemplate = DesignStationeryCache.getInstance().getEntry(
			user,
			this.getStationerySeqNo()
		);

		// If the source stationery is no longer cached, nothing is copied and the new node keeps
		// its content unchanged.
		if (designStationeryTemplate != null) {
			// After copying, the new node is pointed at the copy's seqNo, name and status. Its
			// content must be a UserDesignStationeryNodeContent.
			final UserDesignStationery newTemplate = TemplateCacheUtil.copyUserStationery(
				designStationeryTemplate,
				user,
				LUIMain.getBundle(session)
			);

			((UserDesignStationeryNodeContent)newTemplateTreeViewNode.getmContent()).update(newTemplate);
		}
	}

	@Override
	public boolean isNodeAllowedForMove() {

		return true;

	}

	@Override
	public boolean isNodeCapableOfMoreChildren() {

		// Stationery nodes are always leaves.
		return false;

	}

	/**
	 * Hardcoded value for folders and templates
	 */
	public int getOrderValue() {

		return 1;

	}

	public void validateConsistencyWithParentContent(final TreeViewNodeContent parentContent) throws TreeViewNode.ChildInvalidInParentException {

		// Under an anchor, only the USER_TEMPLATES anchor is accepted. Folder and root parents are
		// accepted as they are, and any other parent is rejected.
		if (parentContent instanceof ExplorerTreeAnchorNodeContent) {

			final ExplorerTreeAnchorNodeContent anchorNodeContent = (ExplorerTreeAnchorNodeContent)parentContent;

			if (anchorNodeContent.mAnchorType != ExplorerTreeAnchorType.USER_TEMPLATES) {

				throw new TreeViewNode.ChildInvalidInParentException(
					"Wrong anchor type: " + anchorNodeContent.mAnchorType
				);

			}
		}
		else if (
			parentContent instanceof UserTemplateFolderNodeContent
			||
			parentContent instanceof UserTemplateTree.RootNodeContent
		) {
			// Insert other OK type parents here
		}
		else {
			// Tree corruption?
			throw new TreeViewNode.ChildInvalidInParentException(parentContent);

		}
	}

	/**
     * Checks that the session holds this stationery, the user has the
     * required right and the stationery has not been deleted.
     */
    @Override
    public String verifyNodeReferencesBeforeView(
        final HttpSession session
    ) throws InvalidUsageException, InternalServerException {

		// Get the user from the session
		final User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		final UserDesignStationery stationery = (UserDesignStationery) LUIMain.getFromSessionSafely(
			session,
			DesignStationery.SESSION_KEY
		);// Check that the correct design stationery is in the session
		// The session must hold the stationery for this node, matched by seqNo. Otherwise the view
		// is refused.
		if (this.mStationerySeqNo.equals(stationery.getSeqNo()) == false) {
			throw new InvalidUsageException();
		}

		// Verify user right
		if (!user.hasUserRight(UserRightType.CONTENT_TEMPLATES)) {
			// A missing right gives an error page forward rather than an exception.
			return  "/JSP/errorJSP.jsp?errorConfirmForward=home&errorMessageKey=app.err.insufficientRights";
		}

		// The lock on the stationery is held while the cache is asked whether the entry was
		// deleted.
		try ( Sync.Lock writeLock = Sync.getWriteLock(stationery); ) {
			// Check if the stationery has been deleted and whenever that's the case
			// let the tree view handle the deleted node
			if (DesignStationeryCache.getInstance().isEntryDeleted(user, stationery)) {
				return ExplorerTreeUtil.getTreeViewFromSession(session).handleDeletedNode();
			} else {
				// null means the view may go ahead.
				return null;
			}
		}

    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareExplorerFramePanes(
        User user,
        final ExplorerFrameState state
    ) {
		// Set the main pane to display the preview (model)
		state.setTopRightPane(ExplorerPaneContents.TEMPLATE_PREVIEW);
		state.setBottomPane(ExplorerPaneContents.EMPTY);
	}

	/**
	 * Order matters here. Any template is removed first, and the stationery is put into the
	 * session before verification, because verifyNodeReferencesBeforeView reads it from there. Any
	 * non-null result, either the error page or the deleted-node handling, ends in
	 * NodeNotFoundException, and the stationery stays in the session.
	 */
	@Override
	public Sync.ReadWriteTarget prepareNodeForView(
        final HttpSession session
    ) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {

	    // Ensure that there is no template in the session
	    session.removeAttribute(Template.SESSION_KEY);

		// Get the user from the session
		final User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		
		// Get the stationery from the cache
		final UserDesignStationery stationery = DesignStationeryCache.getInstance().getEntry(
			user,
			this.getStationerySeqNo()
		);

		
		// Store it in the session
		session.setAttribute(DesignStationery.SESSION_KEY, stationery);

		// Verify references
		if (this.verifyNodeReferencesBeforeView(session) != null) {
			throw new TreeViewTree.NodeNotFoundException();
		}
		
		LUIMain.sLogger.logSessionActivity(session, stationery, "Selected");
		
	    ApplicationArea.set(session, ApplicationArea.CONTENT_TEMPLATE);
			    
		// No lock target is handed back to the caller.
		return null;
	}

	/**
	 * Answers the type, no supported child types and a <code>null</code> datasetSeqNo.
	 */
	@Override
	public String toExplorerTreeJavaScriptProperties()
	{
		// For example, the result is "myType" :
		// "UserDesignStationeryNodeContent","supportedChildTypes" : [],"datasetSeqNo" : null with
		// no enclosing braces, so the caller embeds it in an object.
		final StringBuilder sb = new StringBuilder();
		sb.append("\"myType\" : \"");
		sb.append(this.getClass().getSimpleName());
		sb.append("\",");
		sb.append("\"supportedChildTypes\" : [],");
		sb.append("\"datasetSeqNo\" : ");
		sb.append("null");
		return sb.toString();
	}

	@Override
	public String getmLabel(ResourceBundle bundle) {

		return this.mName;

	}

    @Override
    public String getImageKey(TreeViewState treeViewState, String datasetVersion) {
        // Disabled stationery gets its own icon key.
        return this.mEnabled
                ? "svg:tree.contentTemplate"
                : "svg:tree.contentTemplateDisabled";
    }

    @Override
	public String getCompareAttribute() {

		return this.mName;

	}

	/**
	 * Just does a shallow copy
	 */
	@Override
	public Object clone() {

		// All fields are strings or a boolean, so a shallow copy gives an independent node
		// content.
		return new UserDesignStationeryNodeContent(this.mStationerySeqNo, this.mName, this.mEnabled);

	}

	@Override
	public boolean equals(final Object otherObject) {

		// Equality looks only at the runtime class and the seqNo. Name and enabled status are
		// ignored.
		return (
			// Make sure the runtime types are the same
			this.getClass() == otherObject.getClass()
			&&
			// Compare the inner content
			((UserDesignStationeryNodeContent)otherObject).mStationerySeqNo.equals(this.mStationerySeqNo)
		);

	}

	@Override
	public void rename(
		final String newLabel,
		final User user,
		final HttpSession session,
		final boolean requireUnique
	) throws ExplorerTree.UnableToRenameException, TreeViewTree.NodeNotFoundException, InternalServerException {

		try
		{
			// A null result means the stationery is gone. A duplicate name surfaces as
			// EntryNameAlreadyExistsException and becomes UnableToRenameException with the message
			// key and the label.
			final UserDesignStationery designStationery = TemplateCacheUtil.renameUserStationery(this.getStationerySeqNo(), newLabel, user);

			if (designStationery == null) {
				throw new TreeViewTree.NodeNotFoundException();
			}

			// The label and status are refreshed from the renamed stationery, which may differ
			// from newLabel.
			this.update(designStationery);
		}
		catch (CacheBase.EntryNameAlreadyExistsException enaee) {
			throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.userTemplateWithSameNameAlreadyExists", newLabel);
		}
	}


}
