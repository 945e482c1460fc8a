/*
 * Renders an explorer tree view one row at a time, either as JavaScript statements written to a
 * JSP page or as indexed fields of an AJAX result, depending on which output the entry method set.
 * Each row's HTML is collected in a shared buffer: printRowStart clears it and opens a table, the
 * indent, icon and label cell methods append cells, and printRowEnd closes the table and emits the
 * row with its parents, selection and permission flags before advancing the row index. Before
 * printing, the root children shown are limited according to the current explorer section. The
 * constructor prebuilds the open and closed icon markup and the blank spacer URL from the
 * session's resource bundle.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewPrinter;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * Server-side printer of an {@link ExplorerTree}
 */
public class ExplorerTreeViewPrinter
    extends TreeViewPrinter
{
    /**
     * JSP only output
     */
    protected JspWriter mOut;
    /**
     * AJAX only ouput
     */
    protected DataAjaxResult mAjaxResult;

    /**
     * Holds only the current row's HTML, because printRowStart truncates it to zero length before
     * each row; printRowEnd reads it before the next row reuses it.
     */
    protected StringBuilder mCurrentInnerHtml = new StringBuilder();

    /**
     * Stays null unless an indent cell passes a non-null open state; null is emitted as the
     * JavaScript literal null in JSP output and as the string "null" in AJAX output.
     */
    protected Boolean mCurrentIsOpen;
    /**
     * Counts emitted rows. It starts at zero when the printer is built and is never reset here. In
     * JSP output it becomes orderValue, and in AJAX output it is the key suffix. For example, the
     * third row gets keys such as seqno2.
     */
    protected int mCurrentIndex;

    private ResourceBundle mBundle;
    private HttpServletResponse mResponse;

    /**
     * Encoded URL of the blank image, drawn 12 by 1 as a spacer in indent cells that have no image
     * of their own.
     */
    protected String mBlankImage;

    /**
     * The output arguments of the ajax call
     */
    public final static String COUNT = "count";
    /**
     * In JSP output these are property names of the object pushed to treeData. In AJAX output each
     * is suffixed with the row index, except COUNT.
     */
    public final static String SEQ_NO = "seqno";
    public final static String INNER_HTML = "inner";
    public final static String IS_OPEN = "isopen";
    public final static String PARENT_SEQ_NO = "parent";
    public final static String PARENTS_LIST = "parentsList";
    public final static String SELECTED = "selected";
    public final static String HAS_CONTEXT_MENU = "hasContextMenu";
    public final static String IS_MOVE_ALLOWED = "isMoveAllowed";
    public final static String IS_COPY_ALLOWED = "isCopyAllowed";
    public final static String IS_DRAG_ALLOWED = "isDragAllowed";
    public final static String DOUBLE_CLICK_STARTS_EDIT = "doubleClickStartsEdit";
    public final static String PROPERTIES = "properties";
    public final static String ORDER_VALUE = "orderValue";

    public ExplorerTreeViewPrinter(
        final HttpServletRequest request,
        final HttpServletResponse response
    ) throws MalformedURLException, InvalidUsageException, InternalServerException
    {
        // Uses the default explorer session key; subclasses can pass another key to print a tree
        // state kept under a different attribute.
        this(request, response, ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY);
    }
    protected ExplorerTreeViewPrinter(
        final HttpServletRequest request,
        final HttpServletResponse response,
        final String sessionKey
    ) throws InvalidUsageException, InternalServerException
    {
        // The tree state is read from the session and cast, so the attribute under sessionKey must
        // be a TreeViewState.
        super((TreeViewState) LUIMain.getFromSessionSafely(request.getSession(), sessionKey));
        mResponse = response;
        // mBundle has to be assigned before the icons are built, because the key resolver lambdas
        // passed below call resolveKey, which reads it.
        mBundle = LUIMain.getBundle(request.getSession());
        StringWriter writer = new StringWriter();
        IconTag.writeIconSvgTag("tree.openImage", "treeView", null, "display:block", null, null, request, writer,
            key -> resolveKey(key));
        mOpenImage = writer.toString();
        // A fresh writer keeps the open icon's markup out of the closed icon string.
        writer = new StringWriter();
        IconTag.writeIconSvgTag("tree.closedImage", "treeView", null, "display:block", null, null, request, writer,
            key -> resolveKey(key));
        mClosedImage = writer.toString();
        // The key is resolved to an application-relative path, then prefixed and encoded by
        // encodePageUrl.
        mBlankImage = encodePageUrl(resolveKey("app.img.blank"));
    }

    /**
     * JSP INTERFACE METHOD
     *
     * Prints the current tree to the jsp output stream
     */
    public void printTree(JspWriter out, HttpServletRequest request)
        throws IOException,
            JspException,
            InternalServerException
    {
        // A non-null mOut makes printRowEnd write JavaScript instead of AJAX fields.
        mOut = out;
        printTree(request);
    }

    /**
     * Restricts the shown root children to the anchors of the current
     * explorer section (or to none of them for other sections) and prints the tree.
     */
    @Override
    protected void printTree(HttpServletRequest request)
        throws JspException,
        IOException,
        InternalServerException
    {
        try{
            ExplorerSection currentSection = ExplorerSection.get(mTreeViewState.getmSession());
            // A sorted set, so the same sequence number returned by two getters is kept once.
            TreeSet<String> rootChildSeqNoToShow = new TreeSet<String>();
            // For example, in the mail jobs section only the jobs-by-folders anchor is passed as a
            // visible root child.
            if(currentSection == ExplorerSection.MAIL_JOBS){
                rootChildSeqNoToShow.add(
                    ((ExplorerTree)mTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS));
                mTreeViewState.setRootChildSeqNosToShow(rootChildSeqNoToShow);
            }else if(currentSection == ExplorerSection.REPORTS){
                //Statistics node
                rootChildSeqNoToShow.add(
                    ((ExplorerTree)mTreeViewState.getmTree()).getTrackingStatisticsReportNodeSeqNo()
                );
                rootChildSeqNoToShow.add(
                    ((ExplorerTree)mTreeViewState.getmTree()).getDeliveryStatisticsReportNodeSeqNo()
                );
                //User reports node
                rootChildSeqNoToShow.add(
                        ((ExplorerTree)mTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_REPORTS));
                mTreeViewState.setRootChildSeqNosToShow(rootChildSeqNoToShow);
            }else if(currentSection == ExplorerSection.WAREHOUSE){
                rootChildSeqNoToShow.add(
                    ((ExplorerTree)mTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DATASETS));
                mTreeViewState.setRootChildSeqNosToShow(rootChildSeqNoToShow);
            }else if(currentSection == ExplorerSection.TARGET_GROUPS){
                rootChildSeqNoToShow.add(
                    ((ExplorerTree)mTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.TARGET_GROUPS));
                mTreeViewState.setRootChildSeqNosToShow(rootChildSeqNoToShow);
            }else if(currentSection == ExplorerSection.LOOKUP_TABLES){
                rootChildSeqNoToShow.add(
                    ((ExplorerTree)mTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.LOOKUP_TABLES));
                mTreeViewState.setRootChildSeqNosToShow(rootChildSeqNoToShow);
            }else if(currentSection == ExplorerSection.CONTENT_TEMPLATES){
                rootChildSeqNoToShow.add(
                    ((ExplorerTree)mTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_TEMPLATES));
                rootChildSeqNoToShow.add(
                    ((ExplorerTree)mTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.SYSTEM_TEMPLATES));
                mTreeViewState.setRootChildSeqNosToShow(rootChildSeqNoToShow);
            }else if(currentSection == ExplorerSection.DROP_INS){
                rootChildSeqNoToShow.add(
                    ((ExplorerTree)mTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DROP_INS));
                mTreeViewState.setRootChildSeqNosToShow(rootChildSeqNoToShow);
            }else if(currentSection == ExplorerSection.SENDER_PROFILES){
                rootChildSeqNoToShow.add(
                                        ((ExplorerTree)mTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.SENDER_PROFILES));
                mTreeViewState.setRootChildSeqNosToShow(rootChildSeqNoToShow);
            }else{
                // Sections not listed pass null instead of a set; how null is treated is decided
                // by the tree state.
                mTreeViewState.setRootChildSeqNosToShow(null);
            }
            super.printTree(request);
        }catch(TreeViewTree.NodeNotFoundException notFoundEx){
            throw new JspException(notFoundEx);
        }

    }

    /**
     * AJAX INTERFACE METHOD
     *
     * Prints the current tree of visible nodes
     */
    public void printTree(DataAjaxResult result, HttpServletRequest request)
        throws IOException,
            JspException,
            InternalServerException
    {
        // Output goes to the AJAX result only while mOut is null, so this printer must not have
        // printed to a JSP before.
        mAjaxResult = result;
        printTree(request);
        // After printing, mCurrentIndex equals the number of rows. For example, three rows give
        // count 3 with key suffixes 0 to 2.
        mAjaxResult.writeInt(COUNT, mCurrentIndex);
    }

    protected void printRowStart(String seqNo, String iconResourceName) {
        mCurrentIsOpen = null;
        mCurrentInnerHtml.setLength(0);
        // Opens the row table with a fixed 5px leading spacer cell. Every later cell method
        // appends to this table until printRowEnd closes it.
        mCurrentInnerHtml.append("<table style='width:100%;'><tr><td style='min-width:5px; width:5px;'></td>");
    }

    protected void printIndentCell(String seqNo, String image, Boolean isOpen) {
        // Only non-null states overwrite the row's state. For example, indent cells called with
        // null, null, true leave the row open-state true.
        if(isOpen != null){
            mCurrentIsOpen = isOpen;
        }
        mCurrentInnerHtml.append("<td style='line-height:1px; vertical-align: middle; padding-top:1px;' class='explorerTreeOpenCloseCell'");
        if(isOpen != null){
            // Only the cell that carries an open state gets an id, which makes it addressable per
            // sequence number.
            mCurrentInnerHtml.append(" id='explorerTree.").append(seqNo).append(".openCloseCell'");
        }
        mCurrentInnerHtml.append('>');
        if(image != null){
            mCurrentInnerHtml.append(image);
        }else{
            // A missing image is replaced by the blank spacer, so each indent cell still takes
            // width.
            mCurrentInnerHtml.append(getImage(mBlankImage, 12, 1));
        }
        mCurrentInnerHtml.append("</td>");
    }

    protected void printIconCell(String seqNo, String image, String title) {
        mCurrentInnerHtml.append("<td style='line-height:1px; vertical-align: middle; padding-top:1px;' class='explorerTreeIconCell'");
        mCurrentInnerHtml.append(" id='explorerTree.").append(seqNo).append(".iconCell'");
        if(title != null){
            mCurrentInnerHtml.append(" title='").append(title).append('\'');
        }
        mCurrentInnerHtml.append('>');
        mCurrentInnerHtml.append(image);
        mCurrentInnerHtml.append("</td>");
    }

    protected void printLabelCell(String seqNo, String label, String labelTooltipText, int numberOfElementsInside) {
        mCurrentInnerHtml.append("<td style='vertical-align: middle; white-space: nowrap;");
        // Anchor content is looked up for every label. The label is bold only when the node is an
        // anchor and exactly one element is inside. An anchor with 2 elements stays normal weight.
        ExplorerTreeAnchorNodeContent anc = (ExplorerTreeAnchorNodeContent) ((ExplorerTree)mTreeViewState.getmTree()).getAnchorNodeContent(seqNo);
        if(anc != null && numberOfElementsInside == 1){
            mCurrentInnerHtml.append(" font-weight: bold;");
        }
        mCurrentInnerHtml.append("' id='explorerTree.").append(seqNo).append(".labelCell'");
        if(labelTooltipText != null){
            mCurrentInnerHtml.append(" title='").append(labelTooltipText).append('\'');
        }
        mCurrentInnerHtml.append('>');
        mCurrentInnerHtml.append(label);
        mCurrentInnerHtml.append("</td>");
    }

    protected void printRowEnd(String seqNo)
        throws IOException, TreeViewTree.NodeNotFoundException
    {
        TreeViewTree tree = mTreeViewState.getmTree();
        // A null path means the sequence number is not in the tree, and the row is aborted with
        // NodeNotFoundException.
        LinkedList<TreeViewNode.BackupInfo> parentNodeBackupInfos = tree.getPathForNode(seqNo);
        if(parentNodeBackupInfos == null){
            throw new TreeViewTree.NodeNotFoundException();
        }
        StringBuilder parentsList = new StringBuilder();
        // Builds ",seq,p1,p2,..." with commas on both ends, so a search for ",3," finds node 3
        // without matching 13. The parents follow the order returned by getPathForNode.
        parentsList.append(',').append(seqNo).append(',');
        for(TreeViewNode.BackupInfo pb : parentNodeBackupInfos){
            parentsList.append(pb.mSeqNo).append(',');
        }
        mCurrentInnerHtml.append("</tr></table>");
        // Assumes every node content in this tree is an ExplorerTreeViewNodeContent; its
        // permission flags and properties feed both outputs.
        ExplorerTree.ExplorerTreeViewNodeContent content = (ExplorerTree.ExplorerTreeViewNodeContent) tree.getNodeContent(seqNo);
        String props = content.toExplorerTreeJavaScriptProperties();
        if(mOut != null){
            // String values go through Util.encodeStringForJavaScript before being quoted. The
            // properties string is placed unencoded inside braces, so it must already be valid
            // object-literal content.
            mOut.println(
                "treeData.push({" +
                    ORDER_VALUE + ":" + mCurrentIndex + "," +
                    SEQ_NO + ":'" + Util.encodeStringForJavaScript(seqNo) + "'," +
                    IS_OPEN + ":" +
                    mCurrentIsOpen + "," +
                    INNER_HTML + ":'" + Util.encodeStringForJavaScript(mCurrentInnerHtml.toString()) + " '," +
                    PARENT_SEQ_NO + ":'" + Util.encodeStringForJavaScript(tree.getParentSeqNo(seqNo)) + " '," +
                    PARENTS_LIST + ":'" + Util.encodeStringForJavaScript(parentsList.toString()) + " '," +
                    SELECTED + ":" + mTreeViewState.isNodeSelected(seqNo) + "," +
                    HAS_CONTEXT_MENU + ":" + content.hasContextMenu() + "," +
                    IS_MOVE_ALLOWED + ":" + content.isNodeAllowedForMove() + "," +
                    IS_COPY_ALLOWED + ":" + content.isNodeAllowedForCopy() + "," +
                    IS_DRAG_ALLOWED + ":" + content.isNodeAllowedForDrag() + "," +
                    DOUBLE_CLICK_STARTS_EDIT + ":" + content.isDoubleClickStartsEdit() + "," +
                    PROPERTIES + ":{" + props +
                "}});");
        }else{
            // The same values as the JSP branch, but stored as separate fields whose keys carry
            // the row index. The inner HTML is written as CDATA and orderValue is not written.
            mAjaxResult.writeString(SEQ_NO + mCurrentIndex, seqNo);
            mAjaxResult.writeString(IS_OPEN + mCurrentIndex, String.valueOf(mCurrentIsOpen));
            mAjaxResult.writeCData(INNER_HTML + mCurrentIndex, mCurrentInnerHtml.toString());
            mAjaxResult.writeString(PARENT_SEQ_NO + mCurrentIndex, tree.getParentSeqNo(seqNo));
            mAjaxResult.writeString(PARENTS_LIST + mCurrentIndex, parentsList.toString());
            mAjaxResult.writeBoolean(SELECTED + mCurrentIndex, mTreeViewState.isNodeSelected(seqNo));
            mAjaxResult.writeBoolean(HAS_CONTEXT_MENU + mCurrentIndex, content.hasContextMenu());
            mAjaxResult.writeBoolean(IS_MOVE_ALLOWED + mCurrentIndex, content.isNodeAllowedForMove());
            mAjaxResult.writeBoolean(IS_COPY_ALLOWED + mCurrentIndex, content.isNodeAllowedForCopy());
            mAjaxResult.writeBoolean(IS_DRAG_ALLOWED + mCurrentIndex, content.isNodeAllowedForDrag());
            mAjaxResult.writeBoolean(DOUBLE_CLICK_STARTS_EDIT + mCurrentIndex, content.isDoubleClickStartsEdit());
            mAjaxResult.writeString(PROPERTIES + mCurrentIndex, "{" + props + "}");
        }
        // Incremented only after a row is fully emitted, so each row's keys and orderValue share
        // one index, and the final value counts the rows.
        mCurrentIndex++;
    }

    protected String resolveKey(String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key, so icon and
        // image keys must exist in the session bundle.
        return mBundle.getString(key);
    }

    protected String encodePageUrl(String url) {
        // Prefixes the context path to an application-relative URL. For example, "/x" becomes
        // "/lui/x" before the response encodes it.
        return mResponse.encodeRedirectURL("/lui" + url);
    }

}
