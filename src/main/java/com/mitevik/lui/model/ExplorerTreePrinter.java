package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.gui.TreeWithPrinter;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;

import java.util.Iterator;

public interface ExplorerTreePrinter extends TreeWithPrinter {

   /**
    * Return a node printer used for the specified tree. The returned node printer implements
    * dataset single list mode as follows: if a dataset is in single-list mode, just print its children in its place.
    */
   default TreeWithPrinter.NodePrinter getNodePrinter(TreeViewTree tree) {
      return (printer, seqNo, writer, request) -> {
         TreeViewNodeContent content = tree.getNodeContent(seqNo);
         // In single-list mode the dataset node itself is not printed. Its children are printed in
         // its place, one level higher. A dataset with no children prints nothing.
         if (content instanceof DatasetTreeAnchorNodeContent && ((DatasetTreeAnchorNodeContent)content).isDatasetSingleListMode()) {
            Iterator<String> i = tree.getChildSeqNos(seqNo);
            while (i.hasNext())
               printer.printNode(i.next(), writer, request, true);
         }
         else
            printer.printNode(seqNo, writer, request, true);
      };
   }

}
