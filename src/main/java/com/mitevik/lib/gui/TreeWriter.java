package com.mitevik.lib.gui;

import com.mitevik.lib.struts.InternalServerException;

import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Subclasses supply only writeNodeDetails. The traversal and locking are fixed here.
 */
public abstract class TreeWriter {


    /**
     * @param tree
     * @param bundle
     */
    protected TreeWriter(TreeViewTree tree, ResourceBundle bundle) {
        mTree = tree;
        mBundle = bundle;
    }

    private final TreeViewTree mTree;
    private ResourceBundle mBundle;

    /**
     * Unified exception to be thrown for all sorts of write exceptions.
     * 
     */
    public static class UnableToWriteTreeException
    extends Exception
    {
	/**
	 * Wraps the underlying cause so writeTree can rethrow it as an InternalServerException.
	 */
	public UnableToWriteTreeException(Throwable ex) {
            super(ex);
        }
    }

    /**
     * This method traverses the node tree and writes the tree by calling all node write
     * methods on the writer tree object.
     * 
     * @throws InternalServerException
     */
    public void writeTree()
        throws InternalServerException
    {
        // The tree is locked for the whole traversal so no node can vanish between listing
        // children and writing them.
        synchronized (mTree) {
            try {
                // The root is written with a null parent.
                this.writeNode(mTree.getmRootSeqNo(), null);
            } catch (UnableToWriteTreeException e) {
                throw new InternalServerException("Unable to write tree", e);
            }
        }
    }


    /**
     * This method traverses the node tree and writes whatever needs to be written for the node (like layout
     * and label) and the content of the node itself. Thereafter it walks down the children
     * of the node so that their layout, label and contents are written.
     * 
     * @param nodeSeqNo
     * @param parentNodeSeqNo
     * @throws UnableToWriteTreeException
     */
    private void writeNode( String nodeSeqNo, String parentNodeSeqNo )
        throws UnableToWriteTreeException
    {
        try {
	        // Make sure we have a node label if this is set to null
            String nodeLabel = mTree.getNodeLabel( nodeSeqNo, mBundle );
            // A null label becomes "" so writeNodeDetails never receives null.
            if ( nodeLabel == null ) {
                nodeLabel = "";
            }
            // Pre-order: a node's details are written before any of its children, so an
            // implementation may rely on the parent already being written.
            this.writeNodeDetails( nodeSeqNo, parentNodeSeqNo, nodeLabel );

            // Write children
            if ( mTree.hasChildren( nodeSeqNo ) ) {
                Iterator childSeqNos = mTree.getChildSeqNos(nodeSeqNo);
	            while (childSeqNos.hasNext()) {
                    String childSeqNo = (String) childSeqNos.next();
	                writeNode(childSeqNo, nodeSeqNo);
                }
            }
        } catch (TreeViewTree.NodeNotFoundException e) {
            // Relies on the tree lock taken in writeTree. This holds only when writeNode is
            // reached from there.
            assert false : "Can not happen because this method runs in a synchronize block on the tree";
        }
    }

    /**
     * The method for writing out the details of a node in a real implementation.
     * 
     * @param nodeSeqNo
     * @param parentNodeSeqNo
     * @param nodeLabel
     */
    protected abstract void writeNodeDetails(String nodeSeqNo, String parentNodeSeqNo, String nodeLabel)
        throws TreeWriter.UnableToWriteTreeException;

}
