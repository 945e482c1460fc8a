/*
 * Declares a deprecated job navigation tree whose inner-content, label, image, clone and compare
 * callbacks all throw UnsupportedOperationException, so any caller reaching them fails at runtime.
 * PredefinedNode fixes the main nodes through sequence strings, while HelperNodeContent records a
 * helper node's type and order and refuses copy, subtree copy and move. Trees are kept in a static
 * cache keyed by string and shared by all instances; being a Hashtable, it synchronizes each call
 * and rejects null keys or values.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Navigation tree for jobs
 *
 */
@Deprecated
public class JobTree extends TreeViewTree {
    private static final long serialVersionUID = -6311128875970413323L;

    /**
     * "Internal" nodes that are to keep the main nodes in the order we want
     * and to hold node-specific values (like predefined labels, icons, etc.)
     */
    @Deprecated
    public enum PredefinedNode {
        /**
         * Each constant's sequence string is set once by the constructor and exposed through the
         * public final mNodeSeqNo, running from "0" for COMPACT_ROOT to "5" for COMPACT_REPORTS.
         */
        COMPACT_ROOT("0"),
        JOBS("1"),
        ALL_JOBS("2"),
        JOBS_BY_FOLDERS("3"),
        COMPACT_RECIPIENTS("4"),
        COMPACT_REPORTS("5");

        private PredefinedNode(String pSeqNo) {
            mNodeSeqNo = pSeqNo;
        }

        public final String mNodeSeqNo;
    }

    private boolean mForStandardUser;

    @Override
    public boolean isNodeHasInnerContent(String nodeId, HttpSession session) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNodesMayHaveInnerContent() {
        throw new UnsupportedOperationException();
    }

    /**
     * Declared to throw InnerContentException, yet it throws the unchecked
     * UnsupportedOperationException, which a catch of InnerContentException alone will not
     * intercept; the copy and move methods below behave the same.
     */
    public void deleteInnerContent(TreeViewNode pToBeDeletedNode,
            HttpSession pSession) throws TreeViewNode.InnerContentException {
                throw new UnsupportedOperationException();
            }

    public void copyInnerContentToNewNode(TreeViewNode pSourceNode,
            TreeViewNode pTargetNode, String pNewNodeId, HttpSession pSession)
            throws TreeViewNode.InnerContentException {
                throw new UnsupportedOperationException();
            }

    public void moveInnerContentToNewNode(TreeViewNode pMovedNode,
            TreeViewNode pTargetNode, TreeViewNode pDraggedNode, HttpSession pSession)
            throws TreeViewNode.InnerContentException {
                throw new UnsupportedOperationException();
            }

    private static class HelperNodeContent extends NodeContent {
        /**
         * Marks which type of "helper" node we have
         */
        private PredefinedNode mNodeType;

        /**
         * Defaults to true and isNodeCapableOfMoreChildren returns it directly, so a helper node
         * accepts further children unless this is set to false.
         */
        private boolean mAllowMoreChildren = true;

        /**
         * Defines the order for the "helper" nodes
         */
        private int mOrderValue;

        @Override
        public String getmLabel(ResourceBundle pResMgr) {
            throw new UnsupportedOperationException();
        }

        public String getImageKey(TreeViewState pTreeViewState, String pImageType) {
            throw new UnsupportedOperationException();
        }

        public void deleteReferencedObjects(HttpSession pSession)
                throws InternalServerException,
                TreeViewNode.InnerContentException {
                    throw new UnsupportedOperationException();
                }

        /**
         * The body is empty, so this check never throws ChildInvalidInParentException and a helper
         * node is accepted under any parent content.
         */
        public void validateConsistencyWithParentContent(
                TreeViewNodeContent pParentNodeContent) throws TreeViewNode.ChildInvalidInParentException {
        }

        @Override
        public String getCompareAttribute() {
            throw new UnsupportedOperationException();
        }

        /**
         * Helper nodes answer false for copy, subtree copy and move alike.
         */
        public boolean isNodeAllowedForCopy() {
            return false;
        }

        public boolean isNodeAllowedForCopySubTree() {
            return false;
        }

        public boolean isNodeAllowedForMove() {
            return false;
        }

        @Override
        public boolean isNodeCapableOfMoreChildren() {
            return mAllowMoreChildren;
        }

        @Override
        public Object clone() {
            throw new UnsupportedOperationException();
        }

        /**
         * Holds the int default 0 unless assigned, so helper nodes given no explicit order all
         * share the same value.
         */
        public int getOrderValue () {
            return mOrderValue;
        }
        private static final long serialVersionUID = 3311428869870422233L;
    }

    /**
     * Cache used for the JobTrees.
     */
    private static Hashtable<String, JobTree> sJobTreeCache = new Hashtable<String, JobTree>();
}
