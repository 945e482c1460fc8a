/*
 * Supplies a tree node for a linked list, with fixed answers to the tree's questions about
 * dragging, moving, copying, children and context menus. The list name is the node's identity: it
 * serves as label, compare attribute, equality key and hash, so it must be non-null. The only
 * constructor copies another instance, and clone relies on it. Parent validation accepts three
 * content types, and the explorer properties string reports the class name and the container
 * sequence number.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.HostedObjectWarehouseTreeNodeContentBase;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Tree node content representing a linked Listserv list.
 * 
 * Immutable.
 */
@Deprecated
public class LinkedListservListWarehouseTreeNodeContent 
   extends HostedObjectWarehouseTreeNodeContentBase
{

   /**
    * Never reassigned after construction.
    */
   private String mListName;
   private String mListDescription;

   public LinkedListservListWarehouseTreeNodeContent(final LinkedListservListWarehouseTreeNodeContent pOther)
   {
      // The base class receives the list container sequence number taken from the source node.
      super(pOther.getListContainerSeqNo());
      mListName = pOther.mListName;
      mListDescription = pOther.mListDescription;
   }

   @Override
   public synchronized Object clone()
   {
      // Clones through the copy constructor rather than Object.clone.
      return new LinkedListservListWarehouseTreeNodeContent(this);
   }

   public String getListName()
   {
      return mListName;
   }

   public String getListDescription()
   {
      return mListDescription;
   }

   @Override
   public synchronized String getmLabel(final ResourceBundle pBundle)
   {
      // The label ignores the resource bundle and is always the raw list name.
      return mListName;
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

   @Override
   public boolean isDoubleClickStartsEdit()
   {
      return false;
   }

   @Override
   public synchronized String getCompareAttribute()
   {
      return mListName;
   }

   public synchronized int getOrderValue()
   {
      // Every instance reports the same order value.
      return 1;
   }

   @Override
   public synchronized String getImageKey(final TreeViewState pState,
                                          final String pTreeNodePrefix)
   {
      // The same image key is returned whatever the tree state or prefix.
      return "svg:hosted.listservList";
   }

   @Override
   public boolean isNodeAllowedForCopy()
   {
      return false;
   }

   public boolean isNodeAllowedForCopySubTree()
   {
      return false;
   }

   public void deleteReferencedObjects(final HttpSession pSession) 
      throws InternalServerException, TreeViewNode.InnerContentException
   {
      //nothing references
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

   public synchronized void validateConsistencyWithParentContent(final TreeViewNodeContent pParentContent)
      throws TreeViewNode.ChildInvalidInParentException
   {
      // Only the three listed content types are accepted as parents; any other value, including
      // null (instanceof is false for null), throws.
      if (pParentContent instanceof ListContainerWarehouseTreeNodeContent == false 
          && pParentContent instanceof HostedObjectCategoryNodeContent == false 
          && pParentContent instanceof DatasetTreeAnchorNodeContent == false)
      {
         throw new TreeViewNode.ChildInvalidInParentException(pParentContent);
      }
   }

   @Override
   public String verifyNodeReferencesBeforeView(final HttpSession pSession)
      throws InvalidUsageException, InternalServerException
   {
      // Returns null for every session.
      return null;
   }

   @Override
   public void prepareExplorerFramePanes(final User pUser, 
                                         final ExplorerFrameState pState)
   {
      //do nothing
   }

   @Override
   public synchronized boolean equals(final Object pO)
   {
      // Equality uses the list name alone, so two nodes with the same name under different
      // containers compare equal.
      return pO instanceof LinkedListservListWarehouseTreeNodeContent 
             && mListName.equals(((LinkedListservListWarehouseTreeNodeContent) pO).mListName);
   }

   @Override
   public synchronized int hashCode()
   {
      // Hashes the same field equals compares, which keeps hashing consistent with equality.
      return mListName.hashCode();
   }

   @Override
   public String toExplorerTreeJavaScriptProperties()
   {
      // Builds three comma-separated key/value pairs without enclosing braces, e.g. "myType" :
      // "LinkedListservListWarehouseTreeNodeContent", "supportedChildTypes" : [], "datasetSeqNo" :
      // 12 for sequence number 12.
      return "\"myType\" : \"" + this.getClass().getSimpleName() + "\"," +
             "\"supportedChildTypes\" : []," +
             "\"datasetSeqNo\" : " + this.getListContainerSeqNo();
   }

   private static final long serialVersionUID = -5099318712200392574L;

}
