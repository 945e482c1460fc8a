/*
 * Represents a folder node in the target group explorer tree, identified only by its folder name.
 * That name serves as compare attribute, label, equality key and the sole state copied by clone.
 * Folders may sit only under another folder or the target group tree root, and the client is told
 * they accept folders and target group nodes as children. Viewing needs the ADMIN_TARGETGROUPS
 * right, otherwise the node is reported as not found. New child folders get a localized default
 * name, with a counter suffix added until the tree accepts it as unique among siblings.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

	public class TargetGroupFolderNodeContent 
		extends NodeContent 
		implements 
		ExplorerTree.ExplorerTreeViewNodeContentWithChildren,
		ExplorerTree.ExplorerTreeViewFolderNodeContent
	{
		/**
		 * Do not change!
		 */
		private static final long serialVersionUID = -3895347296386016126L;

		
		public 
		TargetGroupFolderNodeContent(String pFolderName)
		{
			mFolderName = pFolderName;
		}
		

		private String mFolderName;
		
		
		public void
		setFolderName(String pFolderName) 
		{
			mFolderName = pFolderName;
		}
		
		
		public String
		getFolderName() 
		{
			return mFolderName;
		}
		

		/**
		 * A folder holds only its name, so deleting it leaves no other stored object behind.
		 */
		public void
		deleteReferencedObjects(HttpSession pSes)
			throws  InternalServerException,
					TreeViewNode.InnerContentException
		{
			// no objects referenced by nodes
		}

		
		public boolean 
		hasContextMenu()
		{
			return true;
		}
		
	    public boolean
	    isNodeAllowedForDrag()
	    {
	        return true;
	    }
	    
	    public boolean
	    isDoubleClickStartsEdit()
	    {
	        return false;
	    }
	    
	    public boolean
	    isNodeAllowedForCopy()
	    {
	        return true;
	    }

	    public boolean
	    isNodeAllowedForCopySubTree()
	    {
	        return true;
	    }

	    public boolean
	    isNodeAllowedForMove()
	    {
	        return true;
	    }

	    public boolean
	    isNodeCapableOfMoreChildren()
	    {
	        return true;
	    }
	    
	    public int 
	    getOrderValue() 
	    {
	    	// Every folder returns the same order value, so this value never ranks one folder
	    	// above another.
	    	return 0;
	    }
	    
	
		public void
		makeCompareAttributeUniqueInParent(
			TreeViewNode pNode, 
			TreeViewNode pParent, 
			HttpSession pSes, 
			boolean pImmediateReject
		) 
			throws InternalServerException
		{
	        // Sibling name uniqueness is left entirely to the shared explorer tree logic.
	        ExplorerTree.makeCompareAttributeUniqueInParent(pNode, pParent, pSes, pImmediateReject);
		}

	
		public void
		validateConsistencyWithParentContent(TreeViewNodeContent pParent)
			throws TreeViewNode.ChildInvalidInParentException
		{
			// Rejects any parent that is neither a folder nor the target group tree root, so
			// folders cannot be nested under target group nodes.
			if (
				!(pParent instanceof TargetGroupFolderNodeContent)
				&& !(pParent instanceof TargetGroupFolderTree.RootNodeContent)
			)
			{
				throw new TreeViewNode.ChildInvalidInParentException(pParent);
			}
		}


		public String
        verifyNodeReferencesBeforeView(HttpSession pSes)
            throws InvalidUsageException,
                    InternalServerException
        {
            // The session's user must hold ADMIN_TARGETGROUPS; a null return means the view may
            // proceed.
            if (
				!((User) LUIMain.getFromSessionSafely(pSes, User.SESSION_KEY)).hasUserRight(
					UserRightType.ADMIN_TARGETGROUPS
				)
			)
            {
            	// Without the right, the result of the tree view's insufficient-rights handling is
            	// returned and callers treat any non-null value as refusal.
            	return ExplorerTreeUtil.getTreeViewFromSession(pSes).handleInsufficientRights(); 
            }
            return null;
        }

	
		public void
		prepareExplorerFramePanes(User pUser, ExplorerFrameState pState) 
	    {
	        pState.setTopRightPane(ExplorerPaneContents.TARGET_GROUP_FOLDER);
	        pState.setBottomPane(ExplorerPaneContents.EMPTY);
	    }

	
		public Sync.ReadWriteTarget
		prepareNodeForView(HttpSession pSes) 
    		throws  InternalServerException, 
    				InvalidUsageException, 
    				TreeViewTree.NodeNotFoundException
		{
	        // A refused rights check is turned into NodeNotFoundException, so the folder is
	        // treated as absent rather than forbidden.
	        if (
	            this.verifyNodeReferencesBeforeView(pSes)
	            != null
	        )
	        {
	            throw new TreeViewTree.NodeNotFoundException();
	        }
	        
	        // A folder has no shared object to lock while it is viewed, so no lock target is
	        // returned.
	        return null;
	    }

	
		public String
	    toExplorerTreeJavaScriptProperties()
	    {
	        // Builds object members without braces, for example "myType" :
	        // "TargetGroupFolderNodeContent","supportedChildTypes" :
	        // ["TargetGroupFolderNodeContent","TargetGroupNodeContent"],"datasetSeqNo" : null; the
	        // dataset number is null because folders belong to no dataset.
	        return
	            "\"myType\" : \"" 
	            + this.getClass().getSimpleName()
	            + "\","
	            + "\"supportedChildTypes\" : [\"" 
	            + this.getClass().getSimpleName()
	            + "\",\"" 
	            + TargetGroupNodeContent.class.getSimpleName()
	            + "\"],"
	            + "\"datasetSeqNo\" : null"
	            ;
	    }
	    
		public String
	    getmLabel(ResourceBundle pBundle)
	    {
	        return this.getFolderName();
	    }

		public String
	    getImageKey(TreeViewState pState, String pNodeKey)
	    {
			// Open and closed folders use different icons, chosen from the tree state for this
			// node key.
			if (pState.isNodeOpen(pNodeKey))
			{
		        return "svg:tree.targetGroupFolderOpen";
			}
			else
			{
		        return "svg:tree.targetGroupFolder";
			}
	    }
	    

		public String
	    getCompareAttribute()
	    {
	        return mFolderName;
	    }
	    
	
		public void
	    setCompareAttribute(String pCompareAttribute)
	    {
	        // Renaming through the compare attribute changes label, equality and clone result
	        // together, since all read mFolderName.
	        this.setFolderName(pCompareAttribute);
	    }
	    
	
		public Object
	    clone()
	    {
	        // A clone shares only the name string, which is immutable.
	        return new TargetGroupFolderNodeContent(this.mFolderName);
	    }

		
		public boolean
	    equals(Object pObj)
	    {
	        if (!(pObj instanceof TargetGroupFolderNodeContent))
	        {
	            return false;
	        }
	        
	        TargetGroupFolderNodeContent content = (TargetGroupFolderNodeContent) pObj;
	        
	        // Equality is a case-sensitive comparison of folder names; the class of pObj must be
	        // this type or a subclass.
	        return content.mFolderName.equals(this.mFolderName);
	    }

		
		public String
	    createNewChild(HttpServletRequest pRequest, TreeViewState pState, String pNodeKey)
	        throws  TreeViewNode.AddChildNotSupportedException,
	                TreeViewTree.NodeNotFoundException,
	                TreeViewNode.ChildInvalidInParentException
	    {
	        // The new folder is added under the node currently selected in pState, not necessarily
	        // under pNodeKey.
	        return TargetGroupFolderNodeContent.createUniquelyNamedTargetGroupFolderNode(pRequest,  pState);
	    }
		
		public static String
	    createUniquelyNamedTargetGroupFolderNode(HttpServletRequest pRequest, TreeViewState pState)
	        throws  TreeViewTree.NodeNotFoundException,
	                TreeViewNode.AddChildNotSupportedException,
	                TreeViewNode.ChildInvalidInParentException
	    {
	        ResourceBundle bundle = 
	            (ResourceBundle) 
	            LUIMain.getBundle(pRequest.getSession());
	        
	        String baseName = 
	            bundle.getString("explorer/navigationPane.msg.defaultNameOfNewTargetGroupFolder");
	        
	        
	        String curFolderName = baseName;
	        // The counter starts at 1 and is raised before its first use, so the first renamed
	        // attempt carries 2.
	        int curInternalSeqNo = 1;
	        String rval;
	        while (true)
	        {
	            TargetGroupFolderNodeContent node = new TargetGroupFolderNodeContent(curFolderName);
	            
	            try
	            {
	                // Adding a child under the selected node is the uniqueness test; a duplicate
	                // sibling name throws and the loop retries.
	                rval = pState.createChildOfSelectedNode(node);
	                break;
	            }
	            catch (TreeViewNode.DuplicateSiblingCompareAttributeException e)
	            {
	            	++curInternalSeqNo;
	                // Example with base name B: tries B, then "B (2)", then "B (3)" until one is
	                // accepted; other exceptions end the loop and propagate.
	                curFolderName = baseName + " (" + curInternalSeqNo + ")";
	            }
	        }
	        
	        return rval;
	    }
	}
