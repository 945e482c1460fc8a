/*
 * Shows a read-only, filtered view of a datasets tree from which a list container can be picked as
 * a copy source, and renders that view for the browser. The constructor installs a node filter
 * that keeps only anchor nodes for other list containers that are found in the cache and use the
 * current default layout. The nested Printer builds each row's HTML in one reused buffer:
 * printRowStart clears it, the cell methods append to it, and printRowEnd emits it. The row goes
 * out either as a JavaScript FolderItem statement to a JSP writer or as indexed entries in an ajax
 * result, depending on which printTree overload was called.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewPrinter;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.FilteredReadOnlyTree;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class HostedObjectCopySourceSelectionTree extends FilteredReadOnlyTree {
    /**
     * Creates a new instance of HostedObjectCopySourceSelectionTree
     */
    public HostedObjectCopySourceSelectionTree(final CacheScope parent, final String curListContainerSeqID, DatasetsTree original) {
        super(original);
        // Only other list containers using the current default layout are shown.
        mNodeContentFilter = nodeTreeNodeSeqNo -> {
            try {
                if (curListContainerSeqID.equals(nodeTreeNodeSeqNo))
                    return false;
                TreeViewNodeContent nodeContent = getNodeContent(nodeTreeNodeSeqNo);
                if (!(nodeContent instanceof DatasetTreeAnchorNodeContent)) {
                    return false;
                }
                String treeNodeSeqNo = ((DatasetTreeAnchorNodeContent) nodeContent).getListContainerSeqNo();
                // The cache is queried by the anchor's own container seq no; a null result hides
                // the node.
                ListContainer listContainer = LUIMain.getListContainerCache().getEntry(parent,
                        treeNodeSeqNo);
                return listContainer != null &&
                        listContainer.getDefaultLayoutVersion(true) == DefaultLayoutVersion.CURRENT;
            }
            catch (TreeViewTree.NodeNotFoundException e) {
                return false;
            } catch (InternalServerException e) {
                return false;
            }
        };
    }

    /**
     * Returns the root node content of the full tree.
     */
    public TreeViewNodeContent getRootNodeContent() {
        return mFullTree.getRootNodeContent();
    }

    /**
     * Prints the tree either as JavaScript to a page or into an ajax result.
     */
    public static class Printer extends TreeViewPrinter {
        // Keys written to the ajax result.
        public static final String COUNT = "count";
        public static final String SEQ_NO = "seqno";
        public static final String INNER_HTML = "inner";
        public static final String IS_OPEN = "isopen";
        public static final String PARENT_SEQ_NO = "parent";
        public static final String PARENTS_LIST = "parentsList";
        public static final String SELECTED = "selected";
        public static final String VALID_COPY_SOURCE = "validCopySource";

        /**
         * Each printTree overload sets one of mOut and mAjaxResult and clears the other, and
         * printRowEnd picks its output by testing mOut.
         */
        protected JspWriter mOut;
        protected DataAjaxResult mAjaxResult;
        /**
         * Holds the HTML of the row being built; it is reused across rows and emptied by
         * printRowStart.
         */
        protected StringBuilder mCurrentInnerHtml = new StringBuilder();
        /**
         * Null until an indent cell with a known open state is printed, so a row without one
         * reports null in both outputs.
         */
        protected Boolean mCurrentIsOpen;
        /**
         * Incremented once per printRowEnd; it numbers the ajax keys and is written as the ajax
         * count.
         */
        protected int mCurrentIndex;
        private HttpServletResponse mResponse;

        protected String mBlankImage;
        private ResourceBundle mBundle;

        public Printer(TreeViewState treeViewState,
                       HttpServletResponse response,
                       ResourceBundle bundle,
                       HttpServletRequest request) throws InternalServerException {
            super(treeViewState);
            mResponse = response;
            mBundle = bundle;
            StringWriter sw = new StringWriter();
            // The open and closed icons are rendered once here as SVG markup strings, with their
            // keys resolved through the bundle, so every row can reuse them.
            IconTag.writeIconSvgTag("tree.openImage", "treeView", null,
                    "display:block", null, null, request,
                    sw, this::resolveKey);
            mOpenImage = sw.toString();

            sw = new StringWriter();
            IconTag.writeIconSvgTag("tree.closedImage", "treeView", null,
                    "display:block", null, null, request,
                    sw, this::resolveKey);
            mClosedImage = sw.toString();

            // The blank image URL is resolved and encoded once, because printIndentCell needs it
            // for every indent cell that has no image of its own.
            mBlankImage = encodePageUrl(resolveKey("app.img.blank"));
        }

        public void printTree(JspWriter print,
                              HttpServletRequest request) throws InternalServerException {
            try {
                // Clearing mAjaxResult while setting mOut makes printRowEnd write JavaScript to
                // the page.
                mAjaxResult = null;
                mOut = print;
                this.printTree(request);
            }
            catch (JspException e) {
                throw new InternalServerException("Error writing tree to page", e);
            }
            catch (IOException e) {
                throw new InternalServerException("Error writing tree to page", e);
            }
        }

        public void printTree(DataAjaxResult dar, HttpServletRequest request) throws InternalServerException {
            try {
                mAjaxResult = dar;
                mOut = null;
                this.printTree(request);
                // Once all rows are written, count lets the client read the keys suffixed 0 to
                // count minus one.
                mAjaxResult.writeInt(COUNT, mCurrentIndex);
            }
            catch (JspException e) {
                throw new InternalServerException("Error writing tree to ajax result", e);
            }
            catch (IOException e) {
                throw new InternalServerException("Error writing tree to ajax result", e);
            }
        }

        protected void printIndentCell(String treeNodeSeqNo, String img,
                                       Boolean isOpen) {
            // Only a cell with a known open state updates the row's open flag and gets the
            // datasetsTree.<seqno>.openCloseCell id.
            if (isOpen != null)
                mCurrentIsOpen = isOpen;
            mCurrentInnerHtml.append("<td style=\"vertical-align: middle; padding-top:1px; height:26px; width:12px;\"");
            if (isOpen != null)
                mCurrentInnerHtml.append(" id=\"datasetsTree.").append(treeNodeSeqNo).append(".openCloseCell\"");
            mCurrentInnerHtml.append('>');
            // A null image falls back to the blank image, so the indent cell is never empty.
            if (img != null)
                mCurrentInnerHtml.append(img);
            else
                mCurrentInnerHtml.append(getImage(mBlankImage, 12, 1));
            mCurrentInnerHtml.append("</td>");
        }

        protected void printIconCell(String treeNodeSeqNo, String inner,
                                     String tooltip) {
            mCurrentInnerHtml.append("<td style=\"vertical-align: middle; padding-top:1px; height:26px; width:24px;\"");
            if (tooltip != null)
                mCurrentInnerHtml.append(" title=\"").append(tooltip).append('"');
            mCurrentInnerHtml.append('>');
            mCurrentInnerHtml.append(inner);
            mCurrentInnerHtml.append("</td>");
        }

        protected void printLabelCell(String treeNodeSeqNo, String inner,
                                      String tooltip, int indentLevel) {
            mCurrentInnerHtml.append("<td style=\"white-space: nowrap; vertical-align: middle;");
            // The root label is shown bold, matching the extra top margin that printRowStart gives
            // the root row.
            if (mTreeViewState.getmTree().isRoot(treeNodeSeqNo)) mCurrentInnerHtml.append(" font-weight: bold;");
            mCurrentInnerHtml.append("\" id=\"datasetsTree.").append(treeNodeSeqNo).append(".labelCell\"");
            if (tooltip != null)
                mCurrentInnerHtml.append(" title=\"").append(tooltip).append('"');
            mCurrentInnerHtml.append('>');
            mCurrentInnerHtml.append(inner);
            mCurrentInnerHtml.append("</td>");
        }

        protected void printRowEnd(String treeNodeSeqNo) throws IOException, TreeViewTree.NodeNotFoundException {
            HostedObjectCopySourceSelectionTree tree = (HostedObjectCopySourceSelectionTree) mTreeViewState.getmTree();
            // A null path means the node is not in this tree, and the row is aborted with
            // NodeNotFoundException.
            LinkedList<TreeViewNode.BackupInfo> path = tree.getPathForNode(treeNodeSeqNo);
            if (path == null)
                throw new TreeViewTree.NodeNotFoundException();
            StringBuilder parentsList = new StringBuilder();
            // Example: node 7 whose path holds 3 and 1 gives ,7,3,1,; because every seq no is
            // wrapped in commas, a search for ,3, cannot match part of 13.
            parentsList.append(',').append(treeNodeSeqNo).append(',');
            for (TreeViewNode.BackupInfo bi : path) parentsList.append(bi.mSeqNo).append(',');

            // Closes the row and table opened by printRowStart.
            mCurrentInnerHtml.append("</tr></table>");

            TreeViewNodeContent content = tree.getNodeContent(treeNodeSeqNo);
            // The recipient repository root cannot be used as a copy source.
            final boolean validCopySource = !(content instanceof RecipientRepositoryRootTreeRootNodeContent);

            String parentSeqNo = tree.getParentSeqNo(treeNodeSeqNo);
            if (mOut != null) {
                // In page mode each row becomes one statement that creates a FolderItem, sets its
                // properties from the node content and adds it to datasetsTree; the content must
                // be an ExplorerTreeViewNodeContent, or the cast throws ClassCastException.
                mOut.println("var item = new FolderItem(" +
                        "\"" + treeNodeSeqNo + "\"," +
                        "\"" + Util.encodeStringForJavaScript(mCurrentInnerHtml.toString()) + "\"," +
                        mCurrentIsOpen + "," +
                        mCurrentIndex + "," +
                        "\"" + parentSeqNo + "\"," +
                        "\"" + parentsList.toString() + "\"," +
                        mTreeViewState.isNodeSelected(treeNodeSeqNo) + "," +
                        validCopySource + "" +
                        ");" +
                        "item.mProperties = {" +
                        ((ExplorerTree.ExplorerTreeViewNodeContent) content).toExplorerTreeJavaScriptProperties() +
                        "};" +
                        "datasetsTree.addItem(item);");
            }
            else {
                // In ajax mode each value is written under its key with the row index appended,
                // such as seqno0 and inner0 for the first row; the parent entry is skipped when
                // the node has no parent.
                mAjaxResult.writeString(SEQ_NO + mCurrentIndex, treeNodeSeqNo);
                mAjaxResult.writeString(IS_OPEN + mCurrentIndex, String.valueOf(mCurrentIsOpen));
                mAjaxResult.writeCData(INNER_HTML + mCurrentIndex, mCurrentInnerHtml.toString());
                if (parentSeqNo != null) {
                    mAjaxResult.writeString(PARENT_SEQ_NO + mCurrentIndex, parentSeqNo);
                }
                mAjaxResult.writeString(PARENTS_LIST + mCurrentIndex, parentsList.toString());
                mAjaxResult.writeBoolean(SELECTED + mCurrentIndex, mTreeViewState.isNodeSelected(treeNodeSeqNo));
                mAjaxResult.writeBoolean(VALID_COPY_SOURCE + mCurrentIndex, validCopySource);
            }
            // Advanced after either output, so the next row gets the next key suffix and position.
            mCurrentIndex++;
        }

        protected void printRowStart(String treeNodeSeqNo, String img) {
            // Clears the state left by the previous row before any cell is appended.
            mCurrentIsOpen = null;
            mCurrentInnerHtml.setLength(0);
            mCurrentInnerHtml.append("<table style=\"");
            if (mTreeViewState.getmTree().isRoot(treeNodeSeqNo))
                mCurrentInnerHtml.append("margin-top:8px; ");
            mCurrentInnerHtml.append("width:100%;\"><tr><td style=\"min-width:8px; width:8px;\"></td>");
        }

        protected String resolveKey(String pKey) {
            return mBundle.getString(pKey);
        }

        protected String encodePageUrl(String pUrl) {
            // Prefixes /lui and passes the path through encodeRedirectURL, which may append the
            // session id.
            return mResponse.encodeRedirectURL("/lui" + pUrl);
        }

        public int getmCurrentIndex() {
            return mCurrentIndex;
        }
    }
}
