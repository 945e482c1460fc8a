/*
 * Represents one hosted list as a node in the explorer tree, caching the list's seqNo, display
 * name, container name and a few mode flags so the tree can label, compare, draw and serialize the
 * node without loading the list. Operations that change the real list (rename, copy, delete,
 * segment cleanup) look the container up in LUIMain's list container cache by the cached seqNos,
 * work under Sync locks or the gatekeeper, and then store the container. update and
 * updateAfterContainerCopy refresh the cached fields after such changes. Node identity for equals
 * and hashCode is the pair of container seqNo and list seqNo, not the name.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.HostedListBaseTreeNodeContent;
import com.mitevik.lui.hosted.model.HostedListWarehouseTreeInfoProvider;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXUnableToRenameWhileSubscribersExistException;
import com.mitevik.lui.model.DatasetsTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.HostedObjectWarehouseTreeNodeContentBase;
import com.mitevik.lui.model.it019.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Node content is built from a HostedListBase once; afterwards every field is a snapshot that only
 * the setters, update, rename, the copy path and updateAfterContainerCopy change.
 */
public class HostedListWarehouseTreeNodeContent 
extends HostedObjectWarehouseTreeNodeContentBase
implements ExplorerTree.RenameableExplorerTreeViewNodeContent
, ExplorerTree.ComparableExplorerTreeViewNodeContent
, HostedListBaseTreeNodeContent
, HostedListWarehouseTreeInfoProvider
{
    
	private static final long serialVersionUID = -8098409069075753150L;
	
	/**
	 * Identifies the list inside its container; equals and hashCode use it together with the
	 * container seqNo, and copy and container-copy rewrite it to point at the new list.
	 */
	private String mListSeqNo;
	
    //REDUNDANT:
    protected String mListContainerName;
	
	//REDUNDANT:
	private String mListName;
	
	//REDUNDANT:
    private transient boolean mDatasetSingleListMode;
    
    // Redundant state
    private transient boolean mClassicLISTSERVList;
    
    // Redundant state
    private transient boolean mRevertToOriginalImportedClassicListservListPossible;
	
	/**
	 * Takes a snapshot of the list: single-list mode is true only when the container's membership
	 * area mode is SINGLE, and the classic flag is true only for a HostedListservList.
	 */
	public HostedListWarehouseTreeNodeContent(HostedListBase pArgResource)
	{
		// The container seqNo handed to the base class is what getListContainerSeqNo and the
		// inherited mListContainerSeqNo return later in this class.
		super(pArgResource.getListContainerSeqNo());
		mListContainerName = pArgResource.getListContainer().getmName();
		mListSeqNo = pArgResource.getmSeqNo();
		mListName = pArgResource.getDisplayName();
		mDatasetSingleListMode = pArgResource.getListContainer().getMembershipAreaMode() == MembershipAreaMode.SINGLE;
		mClassicLISTSERVList = pArgResource instanceof HostedListservList;
		// The && short-circuits, so the cast runs only for a HostedListservList; any other list
		// type leaves the revert flag false.
		mRevertToOriginalImportedClassicListservListPossible = 
		        (pArgResource instanceof HostedListservList) 
		         && ((HostedListservList)pArgResource).isRevertToOriginalImportedClassicListservListPossible();
	}
	
    //----- Copy constructor -----
	protected HostedListWarehouseTreeNodeContent(HostedListWarehouseTreeNodeContent pArgResourceToCopy)
	{
		// Copies every field, transient flags included, so a clone keeps the same rendering and
		// delete behaviour as its source.
		super(pArgResourceToCopy.mListContainerSeqNo);
		mListContainerName = pArgResourceToCopy.mListContainerName;
		mListSeqNo = pArgResourceToCopy.mListSeqNo;
		mListName = pArgResourceToCopy.mListName;
		mDatasetSingleListMode = pArgResourceToCopy.mDatasetSingleListMode;
		mClassicLISTSERVList = pArgResourceToCopy.mClassicLISTSERVList;
		mRevertToOriginalImportedClassicListservListPossible = pArgResourceToCopy.mRevertToOriginalImportedClassicListservListPossible;
	}

	/**
	 * The flags are transient, so after Java deserialization they read false; these setters let
	 * callers set them again.
	 */
	public void setDatasetSingleListMode(boolean pArgDatasetSingleListMode) 
	{
		mDatasetSingleListMode = pArgDatasetSingleListMode;
	}
	
	public void setRevertToOriginalImportedClassicListservListPossible(boolean pArgVal) 
	{
		mRevertToOriginalImportedClassicListservListPossible = pArgVal;
	}
	
	public void setClassicLISTSERVList(boolean pArgVal)
	{
	    mClassicLISTSERVList = pArgVal;
	}
	
	//TreeViewNodeContent

    @Override
    public synchronized Object clone()
    {
        // Uses the copy constructor instead of super.clone; every field is a String or boolean, so
        // the clone can be changed without affecting this node.
        return new HostedListWarehouseTreeNodeContent(this);
    }
	
    /**
     * The underlying list is removed in doBeforeRemoveNode, so nothing is done here.
     */
    public synchronized void deleteReferencedObjects(HttpSession pArgSession)
    throws InternalServerException
    , TreeViewNode.InnerContentException
    {
    	//do nothing on purpose - hosted list is deleted from its container!
    }

	public String getListContainerName() 
	{
		return mListContainerName;
	}
	
	@Override
	public long getSegmentSeqNo() 
	{
		// A list node itself refers to no segment, so it reports -1 instead of a segment seqNo.
		return -1;
	}
    public synchronized int getOrderValue() {
    	return 1;
    }	
	
    
    @Override
    public boolean hasContextMenu()
    {
    	return true;
    }
    
    @Override
    public boolean isNodeAllowedForDrag()
    {
    	return true;
    }
    
    /**
     * Double-click does not open inline editing; renaming goes through rename.
     */
    @Override
    public boolean isDoubleClickStartsEdit()
    {
    	return false;
    }
    
	public boolean isDatasetSingleListMode() 
	{
		return mDatasetSingleListMode;
	}

	@Override
	public String verifyNodeReferencesBeforeView(HttpSession pArgSession) 
	throws InvalidUsageException, InternalServerException 
	{
		// The true flag is passed through to the base class check unchanged.
		return verifyHostedObjectNodeReferences(pArgSession,
			true
		);
	}

	@Override
	public void prepareExplorerFramePanes(
		User pArgUser
		, ExplorerFrameState pArgState
	)
	{
		// Shows the hosted list pane at the top right and clears the bottom pane.
		pArgState.setTopRightPane(ExplorerPaneContents.HOSTED_LIST);
		pArgState.setBottomPane(ExplorerPaneContents.EMPTY);
	}
	
	@Override
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession pArgSession) 
	throws InternalServerException
	, InvalidUsageException
	, TreeViewTree.NodeNotFoundException
	{
		// The lock target returned by the base helper is handed back unchanged, so the caller
		// keeps responsibility for it.
		Sync.ReadWriteTarget retval = prepareHostedObjectNodeForView(
			pArgSession
			, getListContainerSeqNo()
			, getListSeqNo()
			, false
		);
		// Resets the session's subscriber or member selection state to this container and list
		// before the view is drawn.
		SubscribersOrMembersListSelectionState.get(pArgSession).prepareForView(
			mListContainerSeqNo, mListSeqNo, -1
		);
		return retval;
	}
	
	@Override
	public String createNewChild(
	    HttpServletRequest pArgRequest
	    , TreeViewState pArgState
        , String pArgNodeType 
    ) throws TreeViewNode.AddChildNotSupportedException
    , TreeViewTree.NodeNotFoundException
    , InvalidUsageException
    , TreeViewNode.ChildInvalidInParentException
	{
	    // Only the type "folder", compared case-insensitively, is supported; every other type ends
	    // in InvalidUsageException.
	    if ("folder".equalsIgnoreCase(pArgNodeType)) {
	        return createNewSegmentFolder(pArgRequest, pArgState, mListContainerSeqNo, mListSeqNo);
	    }
	    throw new InvalidUsageException();
	}

    /**
     * Static so callers can create a segment folder for any container and list seqNo pair, not
     * just this node's.
     */
    public static String createNewSegmentFolder(
        HttpServletRequest pArgRequest
        , TreeViewState pArgState
        , String listContainerSeqNo
        , String listSeqNo
    ) throws TreeViewNode.ChildInvalidInParentException
    , TreeViewTree.NodeNotFoundException
    , TreeViewNode.AddChildNotSupportedException
    {
        ResourceBundle bundle = LUIMain.getBundle(pArgRequest.getSession());
        // The base name comes from the session's resource bundle, so it is localized.
        String callerDefaultName = bundle.getString("explorer/navigationPane.msg.defaultNameOfNewSubscriberListSegmentFolder");
        String name = callerDefaultName;
        int i = 1;
        // Loops until a name is free: each DuplicateSiblingCompareAttributeException moves to the
        // next numbered name, while every other exception leaves the method.
        while (true) {
            SubscribersListSegmentFolderNodeContent folder = new SubscribersListSegmentFolderNodeContent(name, listContainerSeqNo, listSeqNo);
            try {
                return pArgState.createChildOfSelectedNode(folder);
            } catch (TreeViewNode.DuplicateSiblingCompareAttributeException dscae) {
                ++i;
            }
            // Example: with base name N, the tries are N, then N (2), then N (3); i starts at 1
            // and is incremented before the first numbered name is built.
            name = callerDefaultName + " (" + i + ")";
        }
    }
	
	@Override
	public String toExplorerTreeJavaScriptProperties() 
	{
		// Emits a comma-separated property fragment with no surrounding braces; the seqNos are
		// written unquoted, and the type strings come from class simple names, so renaming those
		// classes changes what the client receives.
		return "\"myType\" : \"" + HostedListWarehouseTreeNodeContent.class.getSimpleName() + "\"," +
			"\"supportedChildTypes\" : [\"" + SubscribersListSegmentFolderNodeContent.class.getSimpleName() + "\",\"" + SubscribersListSegmentTreeNodeContent.class.getSimpleName() + "\"], " +
			"\"datasetSeqNo\" : " + getListContainerSeqNo() + ", " + 
			"\"listSeqNo\" : " + getListSeqNo() + ", " +
			"\"isSingleList\" : " + isDatasetSingleListMode()
		;
	}

    /**
     * Rejects empty names, renames the list through its container, refreshes the cached fields,
     * and maps container-level failures onto UnableToRenameException with an alert key and the
     * trimmed name.
     */
    @Override
    public void rename(String pArgNewName, User pArgUser, HttpSession pArgSession, boolean pArgJustConfirmed)
    throws ExplorerTree.UnableToRenameException
    , TreeViewTree.NodeNotFoundException
    , InternalServerException
    , ExplorerTree.InvalidEmptyNameException
    , HostedListservList.ListnameSuffixMissingException
    , ZXRenameOfRevertableHLLRequiresConfirmationException
    , ExplorerTree.RenameRequiresConfirmationException
    {
        // A null name is treated as empty, and trimming means a name made only of whitespace is
        // rejected as well.
        String newName = pArgNewName==null ? "" : pArgNewName.trim();
        if (newName.isEmpty()) {
            throw new ExplorerTree.InvalidEmptyNameException("explorer/navigationPane.alert.listNameNotSupplied");
        }
        try {
            HostedListBase theList = null;
            String containerSeqNo = getListContainerSeqNo();
            // The container is looked up through the cache for this user; if it is no longer
            // there, the node is reported as not found.
            ListContainer container = LUIMain.getListContainerCache().getEntry(pArgUser, containerSeqNo);
            if (container==null) {
                throw new TreeViewTree.NodeNotFoundException();
            }
            if (container.getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
                // In SINGLE mode the container and its only list are renamed together, and the
                // callback also renames the container's welcome email job if one exists.
                theList = DatasetTreeAnchorNodeContent.renameContainerAndSingleList(
                    containerSeqNo
                    , newName
                    , pArgUser
                    , renamedContainer -> {
                        renamedContainer.renameWelcomeEmailJobIfExists(LUIMain.getBundle(pArgSession));
                    }
                );
                if (theList!=null) {
                    // The container name changed too, so the cached container name is refreshed
                    // here; update below refreshes only the list fields.
                    mListContainerName = theList.getListContainer().getmName();
                }

            } else {
                String listSeqNo = getListSeqNo();
                // For a container with several lists only the list is renamed; pArgJustConfirmed
                // is passed on so confirmation-required exceptions can reach the caller.
                theList = container.renameHostedList(listSeqNo, newName, pArgUser, pArgJustConfirmed); 
            }
            if (theList==null) {
                throw new TreeViewTree.NodeNotFoundException();
            }
            // Refreshes the display name and the classic flag, which getImageKey reads.
            update(theList);
        }
        catch (ListContainer.HostedListNameAlreadyExistsInThisContainerException hlnblcibce) {
            // Each container-level failure becomes an UnableToRenameException that carries its own
            // alert key and the new name.
            throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.hostedListWithSameNameAlreadyExists", newName);
        }
        catch (ListservListHeaderParser.ZXIncompatibleListHeaderException listservListHeaderParser) {
            throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.unableToRenameIncompatibleList", newName);
        } 
        catch (ZXConflictingListFoundException ZXConflictingListFound) {
            throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.listservListWithSameNameAlreadyExists", newName);
        }
        catch (ZXUnableToRenameWhileSubscribersExistException ZXUnableToRenameWhileSubscribersExist) {
            throw new ExplorerTree.UnableToRenameException("explorer/navigationPane.alert.unableToRenameWhileSubscribersExist", newName);
        }
    }
	
    @Override
    public synchronized String getImageKey(TreeViewState state, String myNodeSeqNo) {
        // The icon follows the classic flag, so it changes only after the flag is updated, for
        // example by update after a rename.
        return mClassicLISTSERVList ? 
            "svg:tree.listservList" 
          : "svg:tree.subscriberList"
        ;
    }
	
	@Override
	public boolean isNodeAllowedForCopy() {
		return true;
	}
	
	public boolean isNodeAllowedForCopySubTree() {
        return true;
	}
	
	/**
	 * Copies the underlying list inside its own container and points the new tree node's content
	 * at the copy; every failure is turned into a tree exception.
	 */
	public void copyInnerContentToNewNode(HttpSession session, TreeViewTree tree, String thisNodeSeqNo
    , TreeViewNode newNode, String newNodeSeqNo) throws InternalServerException, InvalidUsageException
    , TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeCopiedException {
	    
        try {
            // The acting user is read from the session and is later used for the cache lookup, the
            // existence check, the copy and the store.
            User user = (User) LUIMain.getFromSessionSafely(
                session
                , User.SESSION_KEY
            );
            // A container missing from the cache raises ListContainerHasBeenDeletedException,
            // which the outer catch turns into InnerContentException.
            ListContainer container = LUIMain.getListContainerCache().getEntry(user, mListContainerSeqNo);
            if (container==null) {
                 throw new HostedListActionBase.ListContainerHasBeenDeletedException(null);
            }
            // The rights check runs before any lock is taken.
            HostedListActionBase.verifyUserHasRight(session, null, container);
            // The container write lock is held for the whole copy and store, and the list read
            // lock is nested inside it; cleanupSegmentsTreeAfterListCopy takes its locks in the
            // same container-then-list order.
            try (Sync.Lock lockContainerW = Sync.getWriteLock(container)) {
                // The assertion is checked only when assertions are enabled; it holds the claim
                // that lets the code below set mDatasetSingleListMode to false.
                assert container.getMembershipAreaMode()!=MembershipAreaMode.SINGLE;
                HostedListActionBase.verifyExists(
                    container
                    , CompletionVerification.YES
                    , ConversionVerification.NONE
                    , user
                );
                HostedListBase thisList = container.getHostedList(mListSeqNo);
                if (thisList==null) {
                     throw new HostedListActionBase.ListHasBeenDeletedException(null);
                }
                try (Sync.Lock lockListR = Sync.getReadLock(thisList)) {
                    HostedListActionBase.verifyExists(
                        thisList
                        , CompletionVerification.IGNORE
                        , ConversionVerification.NONE
                    );
                    ResourceBundle bundle = LUIMain.getBundle(session);
                    // The copy is added to the same container, so the new node keeps this node's
                    // container seqNo and container name.
                    HostedListBase newList = thisList.copyToSameContainer(user, bundle);
                    // The container is not in SINGLE mode (see assertion above).
                    HostedListWarehouseTreeNodeContent newNodeContent = (HostedListWarehouseTreeNodeContent) newNode.getmContent();
                    newNodeContent.mListSeqNo = newList.getmSeqNo();
                    newNodeContent.mListName = newList.getDisplayName();
                    newNodeContent.mDatasetSingleListMode = false;
                    // The container is stored while its write lock is still held, so the new list
                    // is persisted before other writers see the container.
                    container.store(user);
                    LUIMain.sLogger.logSessionActivity(session, newList
                        , "Subscriber list copied successfully from source list '" 
                          + mListName + "'"
                    );
                }
                catch (HostedListActionBase.ListNowClosedForAdminException lncfae) {
                    // Closed-for-admin on the source list is not mapped to a tree exception here;
                    // it is rethrown as an Error.
                    throw new Error("Not supposed to happen", lncfae);
                }
             }
        } catch (HostedListActionBase.ListNowInvalidException lnie) {
            // Invalid-list and closed-container cases give the user-facing notAllListsCopied
            // message, while deleted container or list and any other ActionException become
            // InnerContentException; the specific catches must stay ahead of the ActionException
            // catch.
            throw new TreeViewNode.NodeCannotBeCopiedException(
                LUIMain.getBundle(session).getString("explorer/navigationPane.alert.notAllListsCopied")
            );
        } catch (HostedListActionBase.ListContainerNowClosedForAdminException lcncfae) {
            throw new TreeViewNode.NodeCannotBeCopiedException(
                LUIMain.getBundle(session).getString("explorer/navigationPane.alert.notAllListsCopied")
            );
        } catch (HostedListActionBase.ListContainerHasBeenDeletedException lchbde) {
            throw new TreeViewNode.InnerContentException(lchbde);
        } catch (HostedListActionBase.ListHasBeenDeletedException lchbde) {
            throw new TreeViewNode.InnerContentException(lchbde);
        } catch (ActionException ae) {
            throw new TreeViewNode.InnerContentException(ae);
        }
    }
	
    public synchronized String getListName() {
    	return mListName;
    }
	
    @Override
    public synchronized String getmLabel(ResourceBundle pArgBundle) {
		// The label is the cached list name, which setCompareAttribute can change without renaming
		// the list itself.
		return getListName();
	}
	
	//ComparableExplorerTreeViewNodeContent
	@Override
	public synchronized void setCompareAttribute(String pArgCompareAttribute) {
		// Changes only the cached name used for sibling comparison and the label; the underlying
		// list is not renamed here.
		mListName = pArgCompareAttribute;
	}

	@Override
	public synchronized String getCompareAttribute() {
		return getListName();
	}
	
	@Override
	public synchronized String getListSeqNo() 
	{
		return mListSeqNo;
	}

	@Override
	public void update(HostedListBase pArgList) 
	{
		// Only the name and the classic flag are refreshed; the container name, mode and revert
		// flag keep their snapshot values.
		mListName = pArgList.getDisplayName();
        mClassicLISTSERVList = pArgList instanceof HostedListservList;
	}

	//Object
	@Override
	public int hashCode() 
	{
		// Matches equals, which compares the same two seqNos; example: hashes h1 and h2 give
		// 3*h1+h2, wrapping on int overflow.
		return 3 * getListContainerSeqNo().hashCode() + mListSeqNo.hashCode();
	}

	@Override
	public synchronized boolean isNodeAllowedForMove() 
	{
		return true;
	}
	
	@Override
	public synchronized boolean isNodeCapableOfMoreChildren() 
	{
		return true;
	}
	
	/**
	 * Deletes the underlying list from the session's active container before the tree node is
	 * removed, and logs whether the list was still there.
	 */
	public synchronized void doBeforeRemoveNode(HttpSession pArgSession, String pArgNodeSeqNoToBeRemoved) throws InternalServerException {
		// Without a session or an active container the node is removed with no change to any list.
		if (pArgSession == null) {
			return;
		}
		ListContainer activeContainer = (ListContainer) pArgSession.getAttribute(ListContainer.SESSION_KEY);
		if (activeContainer==null) {
			return;
		}
		// The assertion, when enabled, checks that the session's active container is the one this
		// node belongs to.
		assert getListContainerSeqNo().equals(activeContainer.getmSeqNo()) : "Invalid selected list";
		LUIMain.sLogger.logSessionActivity(pArgSession, activeContainer
			, "Trying to delete hosted list with seqNo '" + mListSeqNo + "'."
		);
		// The delete and the store both run inside the gatekeeper block, which is closed by
		// try-with-resources.
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			// The third argument is the inverse of the revert flag captured at construction or set
			// through the setter.
			boolean theListWasNotAlreadyGone = activeContainer.checkIfHostedListExistsAndDelete(
				mListSeqNo
				, true
				, ! mRevertToOriginalImportedClassicListservListPossible
			);
			if (theListWasNotAlreadyGone) {
				// The session's current hosted list attribute is cleared only when a list was
				// actually deleted.
				pArgSession.removeAttribute(HostedListBase.SESSION_KEY);
				LUIMain.sLogger.logSessionActivity(pArgSession, activeContainer
			    	, "Hosted list with seqNo '" + mListSeqNo + "' deleted."
			    );
			} else {
                LUIMain.sLogger.logSessionActivity(pArgSession, activeContainer
                    , "Hosted list with seqNo '" + mListSeqNo + "' no longer found"
                        + " - no need to delete it."
                );   				
			}
			// The container is stored under its owner in both branches, including when the list
			// was already gone.
			activeContainer.store(activeContainer.getmOwner());
		}
	}
	
    /**
     * Allows four parent kinds; under a list container warehouse node the container seqNo must
     * match unless the parent reports null, and any other parent type is rejected.
     */
    public synchronized void validateConsistencyWithParentContent(TreeViewNodeContent parentContent) 
    throws TreeViewNode.ChildInvalidInParentException 
    {
        if (parentContent instanceof DatasetsTreeAnchorNodeContent) {
        }
        else if (parentContent instanceof ListContainerWarehouseTreeNodeContent) {
            String datasetSeqNo = ((ListContainerWarehouseTreeNodeContent) parentContent).getListContainerSeqNo();
            if (datasetSeqNo!=null && ! datasetSeqNo.equals(getListContainerSeqNo())) {
                throw new TreeViewNode.ChildInvalidInParentException(parentContent);
            }
        }
        else if (parentContent instanceof HostedObjectCategoryNodeContent) {
        }
        else if (parentContent instanceof DatasetTreeAnchorNodeContent) {
        }
        else {
            throw new TreeViewNode.ChildInvalidInParentException(parentContent);
        }
    }

    public void makeCompareAttributeUniqueInParent(
        TreeViewNode pArgTree
        , TreeViewNode pArgNodeToKeepUnaltered
        , HttpSession pArgSession
        , boolean pArgJustConfirmed
    )
    throws 
    InternalServerException 
    {
        // Delegates to the shared ExplorerTree routine, which receives the tree, the node to keep
        // unaltered, the session and the confirmation flag.
        ExplorerTree.makeCompareAttributeUniqueInParent(pArgTree, pArgNodeToKeepUnaltered, pArgSession, pArgJustConfirmed);
    }

    @Override
    public synchronized boolean equals(Object obj) {
        // Two nodes are equal when their container seqNos and list seqNos match; the name and
        // flags are ignored, and Util.areObjectsEqual is used for the comparisons.
        return (obj instanceof HostedListWarehouseTreeNodeContent)
            && Util.areObjectsEqual(getListContainerSeqNo(), ((HostedListWarehouseTreeNodeContent) obj).getListContainerSeqNo())
            && Util.areObjectsEqual(getListSeqNo(), ((HostedListWarehouseTreeNodeContent) obj).getListSeqNo())
        ;
    }

    @Override
    public void updateAfterContainerCopy(
        @NotNull ListContainer newContainer
        , @NotNull HashMap<String, String> oldNewSubscriberListSegmentSeqNosMap
    ) 
    throws InternalServerException
    {
        // The base class updates its own state for the new container first; the cached list fields
        // are then rebuilt from that container.
        super.updateAfterContainerCopy(newContainer, oldNewSubscriberListSegmentSeqNosMap);
        // The old list seqNo is looked up in oldNewSubscriberListSegmentSeqNosMap and replaced by
        // the mapped value.
        mListSeqNo = oldNewSubscriberListSegmentSeqNosMap.get(mListSeqNo);
        mListName = newContainer.getHostedList(mListSeqNo).getDisplayName();
        mListContainerName = newContainer.getmName();
        // The mode is read again from the new container and not copied from the old snapshot.
        mDatasetSingleListMode = newContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE;
    }

    public void cleanupSegmentsTreeAfterListCopy(@NotNull Iterator<TreeViewNode> pArgSegmentsTree, @NotNull User pArgOwner)
    throws TreeViewNode.InnerContentException 
    {
        // Removes segment nodes whose segments no longer exist in the copied list,
        // then stores the list and the container.
        
        if (! pArgSegmentsTree.hasNext()) { return; }
        // A missing container or list returns quietly, with nothing removed or stored.
        try {
            ListContainer container = LUIMain.getListContainerCache().getEntry(pArgOwner, mListContainerSeqNo);
            if (container==null) { return; }
            // Write locks on the container and then the list are held while the list, the tree and
            // the container are changed and stored.
            try (Sync.Lock clw = Sync.getWriteLock(container)) {
                HostedListBase list = container.getHostedList(mListSeqNo);
                if (list==null) { return; }
                try (Sync.Lock llw = Sync.getWriteLock(list)) {
                    // bleef collects the segment nodes to remove; the list and the container are
                    // stored only when at least one node was found.
                    Vector<TreeViewNode> bleef = new Vector<TreeViewNode>();
                    cleanupSegmentNodesRecursiveAfterListCopy(pArgSegmentsTree, list, bleef);
                    if (! bleef.isEmpty()) {
                        // The list is stored before its tree nodes are removed, using the
                        // container seqNo and the container's user columns.
                        list.store(pArgOwner, container.getmSeqNo(), container.getmUserColumns());
                        TreeViewTree hmt = container.getmTree();
                        for (TreeViewNode segmentNode : bleef) {
                            // Each node is detached from its parent and also removed from the
                            // tree's seqNo hashtable so later lookups do not find it.
                            segmentNode.removeFromParent();
                            hmt.removeNodeFromUnderlyingHashtable(segmentNode.getmSeqNo());
                        }
                        container.store(pArgOwner);
                    }
                }
            }
        } catch (InternalServerException ise) {
            throw new TreeViewNode.InnerContentException(ise);
        }
    }

    /**
     * Depth-first walk: segment nodes whose segment seqNo is not found in the list are collected,
     * and any other node is descended into; collected nodes are removed only after the walk, not
     * while the iterators are still going over the children.
     */
    private static void cleanupSegmentNodesRecursiveAfterListCopy(
        @NotNull Iterator<TreeViewNode> pArgSegmentNodesIterator
        , @NotNull HostedListBase pArgSegmentListToCleanUp
        , @NotNull Vector<TreeViewNode> pArgBleef
    ) {
        while (pArgSegmentNodesIterator.hasNext()) {
            TreeViewNode segmentNode = pArgSegmentNodesIterator.next();
            TreeViewNodeContent content = segmentNode.getmContent();
            if (content instanceof SubscribersListSegmentTreeNodeContent) {
                SubscribersListSegmentTreeNodeContent segmentTreeNodeContent = (SubscribersListSegmentTreeNodeContent) content;
                if (pArgSegmentListToCleanUp.getSubscriberListSegment(segmentTreeNodeContent.getSegmentSeqNo())==null) {
                    pArgBleef.add(segmentNode);
                }
            } else {
                cleanupSegmentNodesRecursiveAfterListCopy(segmentNode.getChildren(), pArgSegmentListToCleanUp, pArgBleef);
            }
        }
    }
    
}
