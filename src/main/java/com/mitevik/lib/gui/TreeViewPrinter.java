package com.mitevik.lib.gui;

import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Renders a TreeViewTree row by row; subclasses supply the cell markup. Indentation state is kept
 * in mCellImageStack, so one instance prints one tree at a time.
 */
public abstract class TreeViewPrinter {

    protected final TreeViewState mTreeViewState;

    /**
     * Contains the info whether an indentation image(vertical line) needs to be drawn (then true)
     * or whether it's simply an indentation without vertical line (then false)
     */
    protected Stack<Boolean> mCellImageStack;

    /*
     * caches
     */
    protected String mClosedImage;

    protected String mOpenImage;

    //
    // Constants
    //

    public static final int IMAGE_WIDTH = 24;

    public static final int IMAGE_HEIGHT = 24;

    public static final int OPEN_CLOSE_WIDTH = 12;

    protected TreeViewPrinter(TreeViewState treeViewState) {
        mTreeViewState = treeViewState;
    }

    protected abstract void printRowStart(final String seqNodeNo, String rowClass) throws IOException, JspException;

    protected abstract void printRowEnd(final String seqNodeNo) throws IOException, TreeViewTree.NodeNotFoundException;

    protected abstract void printIndentCell(final String isParentSeqNo, final String imgUrl, final Boolean openOrClosed)
            throws IOException, JspException, InternalServerException;

    protected abstract void printIconCell(final String seqNodeNo, String imageUrl, String label) throws IOException, JspException;

    protected abstract void printLabelCell(final String seqNodeNo, final String node, String label, int depth)
            throws IOException, JspException;

    protected abstract String resolveKey(String key) throws InternalServerException;

    protected abstract String encodePageUrl(String url) throws MalformedURLException;

    protected void printTree(HttpServletRequest request) throws JspException, IOException, InternalServerException {
        // Locks the state, then the tree. Code taking both locks in the other order could deadlock
        // with this.
        synchronized (mTreeViewState) {
            TreeViewTree tree = mTreeViewState.getmTree();

            synchronized (tree) {
                TreeSet<String> rootChildrenToPrint = mTreeViewState.getRootChildSeqNosToShow();
                // null means the whole tree. Otherwise only root children whose seqNo is in the
                // set are printed. Each keeps the is-last flag of its position among all root
                // children, printed or not.
                if (rootChildrenToPrint != null) {
                    try {
                        Iterator<String> it = tree.getChildSeqNos(tree.getmRootSeqNo());
                        while (it.hasNext()) {
                            String childSeqNo = it.next();
                            if (rootChildrenToPrint.contains(childSeqNo)) {
                                printNode(childSeqNo, !it.hasNext(), request, false);
                            }
                        }
                    } catch (TreeViewTree.NodeNotFoundException e) {
                        assert false : "Can not happen because this method runs in a synchronize block on the tree";
                    }
                } else {
                    // print the whole tree starting at the root
                    printNode(tree.getmRootSeqNo(), null, request, false);
                }
            }
        }
    }

    /**
     * @param seqNodeNo
     * @param isCurrentLastChild specifies whether or not this node is the last of its siblings. It
     *        is not necessary to know this while the root node is being printed, in which case the
     *        value null is allowed. This is the only time when null is permitted.
     * @throws JspException
     * @throws IOException
     */
    public void printNode(final String seqNodeNo, final Boolean isCurrentLastChild, HttpServletRequest request,
            boolean suppressDelegation) throws JspException, IOException, InternalServerException {
        try {
            TreeViewTree tree = mTreeViewState.getmTree();

            if (!suppressDelegation) {
                // A tree-specific printer takes over the node. It can call back with
                // suppressDelegation true so this method prints without delegating again.
                TreeWithPrinter.NodePrinter nodePrinter = tree.getNodePrinter(tree);
                if (nodePrinter != null) {
                    nodePrinter.delegateToPrinter(this, seqNodeNo, isCurrentLastChild, request);
                    return;
                }
            }

            // The root starts a fresh stack and pushes nothing, so it prints with no indentation.
            // Every other node pushes one entry, so the stack size equals the depth below the
            // root.
            if (tree.getmRootSeqNo().equals(seqNodeNo)) {
                // indicates that this is the beginning of the starting node
                mCellImageStack = new Stack<Boolean>();
            } else {
                assert isCurrentLastChild != null : "call this method with null only if printing the root node";
                // Needed when printing starts at root children instead of at the root.
                if (mCellImageStack == null) {
                    mCellImageStack = new Stack<Boolean>();
                }
                mCellImageStack.push(isCurrentLastChild);
            }

            boolean isOpen = mTreeViewState.isNodeOpen(seqNodeNo);
            String label = tree.getNodeLabel(seqNodeNo, mTreeViewState.getmBundle());

            if (label != null) {
                // Encoded before getContent wraps the label in &nbsp;, so those entities are not
                // escaped. A null label becomes "".
                label = Util.encodeHTMLString(label);
            }

            if (label == null) {
                label = "";
            }

            String iconKey = tree.getNodeContent(seqNodeNo).getImageKey(mTreeViewState, seqNodeNo);
            String imageUrl = null;
            String imageRef;

            if (iconKey != null && iconKey.startsWith("svg:")) {
                StringWriter writer = new StringWriter();
                // Strips the four-character "svg:" prefix: "svg:folder" gives "folder".
                String iconName = iconKey.substring(4);

                IconTag.writeIconSvgTag(iconName, "treeView", null, "display:block", null, null, request, writer, this::resolveKey);
                imageRef = writer.toString();
            } else {
                if (iconKey != null) {
                    iconKey = resolveKey(iconKey);
                    imageUrl = encodePageUrl(iconKey);
                }
                // With no icon key, imageUrl stays null and getImage returns "".
                imageRef = getImage(imageUrl);
            }
            boolean isLeaf = !tree.hasChildren(seqNodeNo);
            String rowClass = tree.getNodeContent(seqNodeNo).getRowClass(mTreeViewState, seqNodeNo);
            printRow(seqNodeNo, label, rowClass, isOpen, isLeaf, imageRef);
            if (isOpen && !isLeaf) {
                Iterator<String> it = tree.getChildSeqNos(seqNodeNo);
                while (it.hasNext()) {
                    String childNodeNo = it.next();
                    // Only the last child gets true, and that flag is pushed for its subtree.
                    printNode(childNodeNo, !it.hasNext(), request, false);
                }
            }

            // leave the indentation level of this node
            if (!mCellImageStack.isEmpty()) {
                // Pairs with the push above. The root pushed nothing, so the guard keeps its pop
                // from throwing EmptyStackException.
                mCellImageStack.pop();
            }
        } catch (TreeViewTree.NodeNotFoundException e) {
            assert false : "Can not happen because this method runs in a synchronize block on the tree";
        }
    }

    /**
     * @param seqNodeNo
     * @param label String label
     * @param rowClass
     * @param isOpen
     * @param isLeaf
     * @param imageRef
     * @throws IOException
     * @throws JspException
     * @throws TreeViewTree.NodeNotFoundException
     */
    private void printRow(final String seqNodeNo, final String label, String rowClass, final boolean isOpen, final boolean isLeaf,
            String imageRef) throws IOException, JspException, TreeViewTree.NodeNotFoundException, InternalServerException {
        printRowStart(seqNodeNo, rowClass);

        int nrIndents = mCellImageStack.size();

        // With nrIndents 2, a leaf gets one blank cell plus a blank parent cell, two in all. An
        // inner node gets one blank cell plus the open/close cell. The root gets no indent cells
        // and no toggle, even with children.
        if (nrIndents != 0) {

            // print the indentation cells
            for (int i = 0; i < nrIndents - 1; ++i) {
                printIndentCell(seqNodeNo, null, null);
            }

            // print the parent indentation
            printIndentCell(seqNodeNo, isLeaf ? null : (isOpen ? mOpenImage : mClosedImage), isLeaf ? null : isOpen);
        }

        printIconCell(seqNodeNo, imageRef, label);

        String content = getContent(label);

        printLabelCell(seqNodeNo, content, label, nrIndents);

        printRowEnd(seqNodeNo);
    }

    /**
     * @param name
     * @return
     */
    protected String getImage(final String name) {
        return getImage(name, null, null);
    }

    /**
     * @param image
     * @param width
     * @param height Can be null if width is null.
     * @return
     */
    protected String getImage(final String image, final Integer width, final Integer height) {
        String img;
        // A missing image renders as an empty string, not as an img tag.
        if (image == null) {
            img = "";
        } else if (width == null) {
            img = "<img src=\"" + image + "\" style=\"border:0;\">";
        } else {
            // Height must be given whenever width is; this is checked only with assertions
            // enabled.
            assert height != null;
            img = "<img src=\"" + image + "\" style=\"border:0; width:" + width + "px; height:" + height + "px;\">";
        }
        return img;
    }

    protected String getContent(final String label) {
        // A non-empty label is padded with non-breaking spaces: "A" becomes "&nbsp;A&nbsp;".
        if (label == null || label.isEmpty()) {
            return "";
        } else {
            return "&nbsp;" + label + "&nbsp;";
        }
    }
}
