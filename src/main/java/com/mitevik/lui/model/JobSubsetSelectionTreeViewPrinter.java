/*
 * Renders a tree of job-selection nodes as one HTML table per row and sends each row either as
 * JavaScript statements written to a JSP page or as numbered fields in an AJAX result. The two
 * public printTree overloads choose the output target and then delegate to the superclass's
 * printTree(request). Per row, printRowStart resets the shared buffer, the cell methods append
 * cells to it, and printRowEnd emits the row and advances mCurrentIndex. The constructor prepares
 * icon markup, the blank image URL and the DOM naming from the session bundle and the tree type.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewPrinter;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.SelectJobSubsetAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.action.DataSourceDefinitionJobCounter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class JobSubsetSelectionTreeViewPrinter extends TreeViewPrinter{
	/**
	 * Keys written to the AJAX result; per-row keys get the row index appended, so row 0's HTML is
	 * under "inner0".
	 */
	public static final String JOB_COUNT = "jobCount";
    public static final String COUNT = "count";
    public static final String SEQ_NO = "seqno";
    public static final String INNER_HTML = "inner";
    public static final String IS_OPEN = "isopen";
    public static final String PARENT_SEQ_NO = "parent";
    public static final String PARENTS_LIST = "parentsList";
    public static final String SELECTED = "selected";

	private final User mUser;
	
    private final String mTreeDOMElementIdPrefix;
    private final String mJavaScriptItemClassName;

    /**
     * printRowEnd writes to mOut when it is non-null and otherwise to mAjaxResult, so one of the
     * two must be set before printing.
     */
    protected JspWriter mOut;
    protected DataAjaxResult mAjaxResult;

    /**
     * Reused for every row; printRowStart clears it and printRowEnd reads it.
     */
    protected StringBuilder mCurrentInnerHtml = new StringBuilder();
    /**
     * Stays null for a row without an open/close cell and is then emitted as the text "null".
     */
    protected Boolean mCurrentIsOpen;
    /**
     * Counts emitted rows. It is never reset here, so printing twice with one instance continues
     * the numbering.
     */
    protected int mCurrentIndex;

    private ResourceBundle mBundle;
    private HttpServletResponse mResponse;

    protected String mBlankImage;
	private DataSourceDefinitionJobCounter mJobCounter;
    
    public JobSubsetSelectionTreeViewPrinter(
    		final HttpServletRequest request,
    		final HttpServletResponse response,
    		final TreeViewState state, 
    		DataSourceDefinitionJobCounter jobCounter, 
    		SelectJobSubsetAction.TreeType isComparisonTree) throws JspException, InvalidUsageException, InternalServerException {
        
    	super(state);
    	
        HttpSession session = request.getSession();
        mUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
        
        mResponse = response;

        // The bundle must be set before the icon tags below, since their keys are resolved through
        // resolveKey.
        mBundle = LUIMain.getBundle (session);
        
        StringWriter opensw = new StringWriter();
        IconTag.writeIconSvgTag ("tree.openImage", "treeView", null, "display:block", null, null, request, opensw, arg -> resolveKey(arg));
        mOpenImage = opensw.toString();

        StringWriter closesw = new StringWriter();
        IconTag.writeIconSvgTag ("tree.closedImage", "treeView", null, "display:block", null, null, request, closesw, arg -> resolveKey(arg));
        mClosedImage = closesw.toString();

        // Used as the spacer image for indent cells that have no image of their own.
        mBlankImage = encodePageUrl (resolveKey ("app.img.blank"));
        
        mJobCounter = jobCounter;
        
        // The tree type supplies the JavaScript object prefix used in ids and handlers and the
        // client item class, so two trees on one page stay apart.
        mTreeDOMElementIdPrefix = isComparisonTree.mTreeDOMElementId;
        mJavaScriptItemClassName = isComparisonTree.mJavaScriptItemClassName;
    }
    
	public void printTree (
    		final DataAjaxResult result,
    		final HttpServletRequest request)
    			throws IOException, JspException, InternalServerException {
    	this.mAjaxResult = result;
    	printTree(request);
        // After the traversal, mCurrentIndex equals the number of rows written, so the client
        // reads rows 0 to count-1.
        result.writeInt (COUNT, mCurrentIndex);
        result.writeLong (JOB_COUNT, getJobCount ());
    }
	
    protected void printIndentCell(
    		final String nodeName,
    		final String image,
    		final Boolean isOpen) {
    	
        // Only a non-null value is stored, so a later plain indent cell in the same row does not
        // clear the state set by a toggle cell.
        if (isOpen != null) {
            mCurrentIsOpen = isOpen;
        }
        mCurrentInnerHtml.append ("<td style=\"line-height:1px; vertical-align: middle; padding-top:1px; height:26px; width:12px\"");

        // Only toggle cells get the mousedown handler and an id of the form
        // prefix.node.openCloseCell.
        if(isOpen != null){
            mCurrentInnerHtml.append (" onmousedown=\"")
                    .append (mTreeDOMElementIdPrefix).append (".openCloseCell('")
                    .append (nodeName).append ("', event)\"");
            mCurrentInnerHtml.append (" id=\"")
                    .append (mTreeDOMElementIdPrefix).append ('.')
                    .append (nodeName).append (".openCloseCell\"");
        }

        mCurrentInnerHtml.append ('>');

        if (image != null) {
            mCurrentInnerHtml.append (image);
        } else {
            // A 12x1 blank image keeps the indent column at a fixed width when no image is given.
            mCurrentInnerHtml.append (getImage (mBlankImage, 12, 1));
        }
        mCurrentInnerHtml.append ("</td>");
    }
	
    protected void printIconCell(
    		final String id,
    		final String iconHtml,
    		final String tooltipText) {
    	
        mCurrentInnerHtml.append ("<td style=\"line-height:1px; vertical-align: middle; padding-top:1px; height:26px; width:24px\"");

        if (tooltipText != null) {
            mCurrentInnerHtml.append (" title=\"").append (tooltipText).append ('"');
        }

        mCurrentInnerHtml.append ('>');
        mCurrentInnerHtml.append (iconHtml);
        mCurrentInnerHtml.append ("</td>");
    }
    
    protected void printLabelCell(
    		final String id,
    		final String labelHtml,
    		final String tooltipText,
    		final int boundingWidth) {
    	
        mCurrentInnerHtml.append ("<td style=\"vertical-align: middle; white-space: nowrap;");
        
        // Root nodes get a bold label.
        if (mTreeViewState.getmTree().isRoot(id))
        	mCurrentInnerHtml.append (" font-weight: bold;");

        mCurrentInnerHtml.append ("\" id=\"")
                .append (mTreeDOMElementIdPrefix).append ('.')
                .append (id).append (".labelCell\"");

        if (tooltipText != null) {
            mCurrentInnerHtml.append (" title=\"").append (tooltipText).append ('"');
        }

        mCurrentInnerHtml.append ('>');
        mCurrentInnerHtml.append (labelHtml);
        mCurrentInnerHtml.append ("</td>");
    }
    
    protected void printRowEnd(String name) throws IOException, TreeViewTree.NodeNotFoundException {
        final TreeViewTree tree = mTreeViewState.getmTree();
        //get path for name
        final LinkedList<TreeViewNode.BackupInfo> parentsList = tree.getPathForNode(name);
        // A null path means the node is not in the tree.
        if (parentsList==null)
            throw new TreeViewTree.NodeNotFoundException();

        final StringBuilder allParents = new StringBuilder();
        // Builds a comma-delimited list of the node name followed by its path's sequence numbers
        // in list order. For example, node 7 with path entries 3 and 1 gives ",7,3,1,", so every
        // id has a comma on both sides.
        allParents.append(',').append(name).append(',');
        for(TreeViewNode.BackupInfo bi : parentsList){
            allParents.append(bi.mSeqNo).append(',');
        }

        // Closes the table opened in printRowStart.
        mCurrentInnerHtml.append("</tr></table>");
        
        final TreeViewNodeContent properties = tree.getNodeContent(name);
        
        if (mOut!=null) {
            // The node content is cast to ExplorerTree.ExplorerTreeViewNodeContent, so any other
            // content type fails here with a ClassCastException.
            mOut.println("var item = new "+mJavaScriptItemClassName+"(\""+
                    name+"\",\""+
                    Util.encodeStringForJavaScript(mCurrentInnerHtml.toString())+"\","+
                    mCurrentIsOpen+","+
                    mCurrentIndex+",\""+
                    tree.getParentSeqNo(name)+"\",\""+
                    allParents+"\","+mTreeViewState.isNodeSelected(name)+");"+
                    "item.mProperties = {"+((ExplorerTree.ExplorerTreeViewNodeContent)properties).toExplorerTreeJavaScriptProperties()+"};"+
                    mTreeDOMElementIdPrefix+".addItem(item);"
            );
        } else {
            // The same row data as the JavaScript branch, but stored as fields suffixed with the
            // current index.
            mAjaxResult.writeString(SEQ_NO + mCurrentIndex, name);
            mAjaxResult.writeString(IS_OPEN + mCurrentIndex, String.valueOf(mCurrentIsOpen));
            mAjaxResult.writeCData(INNER_HTML + mCurrentIndex, mCurrentInnerHtml.toString());
            mAjaxResult.writeString(PARENT_SEQ_NO + mCurrentIndex, tree.getParentSeqNo(name));
            mAjaxResult.writeString(PARENTS_LIST + mCurrentIndex, allParents.toString());
            mAjaxResult.writeBoolean(SELECTED + mCurrentIndex, mTreeViewState.isNodeSelected(name));

        }
        // The increment happens after emitting, so the keys of row n use index n.
        mCurrentIndex++;
    }
    
    public long getJobCount() throws JspException {
		try {
			// Without a counter the count is 1. Otherwise the state must be a
			// JobFolderSelectionTreeViewState, because its recursive flag is read.
			return mJobCounter == null ? 1L 
					: mJobCounter.getCount(
    				mTreeViewState.getmTree(),
    				mTreeViewState.getmSelectedNode(),
    				((JobFolderSelectionTreeViewState)mTreeViewState).isRecursive(), mUser);
		} catch (InternalServerException e) {
			// Logs the failure with its stack trace and rethrows it as a JspException.
			String message = "Error determining job count: "+Util.getStackTrace(e);
			LUIMain.sLogger.logAndNotify (null, mUser, message);
            throw new JspException(message, e);
		}
	}
    
    public void printTree (JspWriter out, HttpServletRequest httpRequest) throws IOException, JspException, InternalServerException {
        // Sets the JSP target; the AJAX branch in printRowEnd runs only while mOut is null.
        mOut = out;
        printTree(httpRequest);
    }
    
    @Override
    protected void printRowStart(String name, String parentName) throws IOException {
        // Resets per-row state so that nothing from the previous row leaks into this one.
        mCurrentIsOpen = null;
        mCurrentInnerHtml.setLength(0);
        // Opens the row's table with a fixed 8px leading spacer cell.
        mCurrentInnerHtml.append ("<table style='width:100%'><tr><td style='min-width:8px; width:8px;'></td>");
    }
    
    protected String resolveKey (final String key) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key.
        return mBundle.getString (key);
    }    
    
    /**
     * Encodes an URL
     * @param url URL starting with a slash (relative to the context root)
     */
    protected String encodePageUrl (final String url) {
        // Prefixes the "/lui" context path, so "/x.png" becomes "/lui/x.png", and lets the
        // response encode it, for example by adding a session id.
        return mResponse.encodeRedirectURL ("/lui"+url);
    }
	
    public int getmCurrentIndex() {
		return mCurrentIndex;
	}
}
