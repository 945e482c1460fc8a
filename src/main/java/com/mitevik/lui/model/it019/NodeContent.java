/*
 * Chooses a tree-view row's CSS class from two node flags: a node marked for a move gets the cut
 * classes, and selection adds the selected variant, giving four outcomes.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;

public abstract class NodeContent extends TreeViewNodeContent 
{      
   static final long serialVersionUID = 3573804545433849040L;
      
   public String getRowClass(TreeViewState treeViewState, String nodeID) 
   {
      if ( treeViewState.isNodeMarked(nodeID, TreeViewState.MarkerType.MOVE) )
      {
         return treeViewState.isNodeSelected(nodeID) ? "treeViewCutSelected" : "treeViewCut";
      }            
      return treeViewState.isNodeSelected(nodeID) ? "treeViewSelected" : "treeView"; 
   }
}
