/*
 * Renders a tree view kept in the HTTP session as a series of one-row HTML tables, one per node,
 * whose cells carry onclick handlers that send the node id and a select, open or close action. At
 * the end of the tag it finds the TreeViewState, either directly or through a StateHolder, and can
 * lock on a named session object while doing so. It renders the open and closed SVG icons into
 * strings and hands them, with the action settings, to a JSP printer. Both printers share a base
 * that builds each row in a reusable StringBuilder through the row-start, cell and row-end
 * overrides. The JSP printer writes each finished row to the page, while the abstract Ajax printer
 * appends rows to a content buffer that is later stored in a DataAjaxResult.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.gui.TreeViewPrinter;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.RequestUtils;

public final class TreeViewTag extends TagSupport {
	/**
	 * Marker inside the run-instead-of script that is replaced with the URL-encoded action URL, so
	 * the script can carry out the action itself instead of the page navigating.
	 */
	public static final String ACTION_URL_PLACEHOLDER = "##ACTION##";

	/**
	 * Not set as a tag attribute; initTag looks it up on every render.
	 */
	private TreeViewState mTreeViewState;
	/**
	 * Name of a session attribute used as a lock; when null, rendering runs without
	 * synchronization.
	 */
	private String mSynchronizerName;
	private String mTreeName;
	/**
	 * When null, mTreeName names the session attribute holding the TreeViewState; otherwise this
	 * names a StateHolder session attribute and mTreeName is passed to it.
	 */
	private String mTreeHolder;
	private String mActionHref;
	private String mActionPage;
	/**
	 * When set, it takes precedence over mActionPage and is resolved through the Struts message
	 * resources each time an onclick is built.
	 */
	private String mActionPageKey;
	private String mWidth;
	/**
	 * JavaScript object whose location.href is assigned on click; initTag defaults it to
	 * "document".
	 */
	private String mActionLocationParent;
	private String mRunBeforeActionScript;
	private String mRunInsteadOfActionScript;
	
	/**
	 * The tag body is never evaluated; all output is produced in doEndTag.
	 */
	public int doStartTag() {
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		if (mSynchronizerName == null) {
			renderTreeView();
		} else {
			// A missing lock object is an error rather than a reason to render unlocked, so a
			// misspelled name fails fast.
			Object sync = pageContext.getSession().getAttribute(mSynchronizerName);
			if (sync == null) {
				throw new JspException("Synchronize object " + mSynchronizerName + " not found in session.");
			}
			// Rendering holds this object's monitor, so it is serialized with any other code that
			// synchronizes on the same session object.
			synchronized (sync) {
				renderTreeView();
			}
		}
		return EVAL_PAGE;
	}

	/**
	 * Passed as the key resolver to IconTag; it wraps the Struts JspException so failures surface
	 * as InternalServerException.
	 */
	private String resolveKey(String key) throws InternalServerException {
		try {
			return RequestUtils.message(pageContext, null, null, key);
		} catch (JspException e) {
			throw new InternalServerException("Unable to resolve key " + key, e);
		}
	}
	
	private void renderTreeView() throws JspException {
		try {
			initTag();
			StringWriter buf = new StringWriter();
			// Each icon is written into its own buffer and then taken as a string, because the
			// printer receives icon markup as strings, not as a writer.
			IconTag.writeIconSvgTag("tree.openImage", "treeView", null, "display:block", null, null, (HttpServletRequest)pageContext.getRequest(), buf, this::resolveKey);
			String openImage = buf.toString();

			buf = new StringWriter();
			IconTag.writeIconSvgTag("tree.closedImage", "treeView", null, "display:block", null, null, (HttpServletRequest)pageContext.getRequest(), buf, this::resolveKey);
			String closedImage = buf.toString();
			
			new TreeViewTagJspPrinter(
					mTreeViewState,
					closedImage,
					openImage,
					pageContext, 
					mActionPageKey,
					mActionPage,
					mActionHref,
					mActionLocationParent,
					mWidth,
					mRunBeforeActionScript,
					mRunInsteadOfActionScript
			).printTree(pageContext.getOut(), (HttpServletRequest)pageContext.getRequest());
		} catch (IOException | InternalServerException e) {
			// Both I/O and key-resolution failures become a JspException whose message carries the
			// full stack trace text.
			throw new JspException("IOException in TreeViewTag End: "+Util.getStackTrace(e));
		}
	}

	private void initTag() throws JspException {
		HttpSession session = pageContext.getSession();
		if (mTreeHolder == null) {
			// The cast fails with ClassCastException if the attribute holds some other type.
			mTreeViewState = (TreeViewState)session.getAttribute(mTreeName);
			if (mTreeViewState == null) {
				throw new JspException("Treeview object " + mTreeName + " not found in session.");
			}
		} else {
			StateHolder holder = (StateHolder)session.getAttribute(mTreeHolder);
			if (holder == null) {
				throw new JspException("Tree view holder " + mTreeHolder + " not found in session.");
			}
			mTreeViewState = holder.getTreeViewState(mTreeName);
			if (mTreeViewState == null) 
				throw new JspException("No tree view object with name " + mTreeName + " returned by tree view holder named " + mTreeHolder);
		}
		// The script is trimmed and given a trailing semicolon so that the action statement
		// appended after it is separate JavaScript; for example " save() " becomes "save();".
		// Normalizing is idempotent, so "save();" stays as it is.
		if (mRunBeforeActionScript != null) {
			mRunBeforeActionScript = mRunBeforeActionScript.trim();
			if (!mRunBeforeActionScript.isEmpty() && mRunBeforeActionScript.charAt(mRunBeforeActionScript.length()-1) != ';')
				mRunBeforeActionScript += ";";
		} else {
			// An empty string keeps the concatenation in getOnClick from printing the word null.
			mRunBeforeActionScript = "";
		}
		if (mActionLocationParent == null) {
			mActionLocationParent = "document";
		}
	}

	public String getTreeName() {
		return mTreeName;
	}

	public void setTreeName(String aStrutsTreeName) {
		mTreeName = aStrutsTreeName;
	}

	public String getTreeHolder() {
		return mTreeHolder;
	}

	public void setTreeHolder(String aStateHolderName) {
		mTreeHolder = aStateHolderName;
	}

	public void setSynchronizerName(String aSynchronizerName) {
		mSynchronizerName = aSynchronizerName;
	}

	public String getWidth() {
		return mWidth;
	}

	public void setWidth(String aWidth) {
		mWidth = aWidth;
	}

	public void setRunBeforeActionScript(String aRunBeforeActionScript) {
		mRunBeforeActionScript = aRunBeforeActionScript;
	}

	public void setRunInsteadOfActionScript(String aRunInsteadOfActionScript) {
		mRunInsteadOfActionScript = aRunInsteadOfActionScript;
	}

	public void setActionLocationParent(String aActionLocationParent) {
		mActionLocationParent = aActionLocationParent;
	}

	public void setActionHref(String aActionHref) {
		mActionHref = aActionHref;
	}

	public String getActionPage() {
		return mActionPage;
	}

	public void setActionPage(String aActionPage) {
		mActionPage = aActionPage;
	}

	public void setActionPageKey(String aActionPageKey) {
		mActionPageKey = aActionPageKey;
	}

	/**
	 * Writes each row straight to the JSP output as soon as the row is complete.
	 */
	private static class TreeViewTagJspPrinter extends TreeViewTagPrinterBase {
		private JspWriter mOut;
		private PageContext mPageContext;
		private String mActionPageKey;
		private String mActionHref;
		private String mActionLocationParent;
		
		private TreeViewTagJspPrinter(
				TreeViewState aTreeViewState,
				String aClosedImage,
				String aOpenImage,
				PageContext aPageContext, 
				String aActionPageKey,
				String aActionPage,
				String aActionHref,
				String aActionLocationParent,
				String aWidth,
				String aRunBeforeActionScript,
				String aRunInsteadOfActionScript
		) {
			super(aTreeViewState, aClosedImage, aOpenImage, aActionPage, aWidth, aRunBeforeActionScript, aRunInsteadOfActionScript);
			mPageContext = aPageContext;
			mActionPageKey = aActionPageKey;
			mActionHref = aActionHref;
			mActionLocationParent = aActionLocationParent;
		}

		
		/**
		 * A null open state means a click on the row itself (select), while true and false come
		 * from the expander cell and mean close and open. For page "tree.do?x=1", node "n5" and an
		 * open node, the navigation branch produces a URL ending "?x=1&node=n5&action=close" and
		 * the handler " document.location.href='...';" when the before-script is empty.
		 */
		@Override
		protected String getOnClick(
				String aNodeId,
				Boolean aIsOpen
		) throws 
			MalformedURLException,
			JspException 
		{
			String action;
			if (aIsOpen == null) {
				action = "select";
			} else if (aIsOpen) {
				action = "close";
			} else {
				action = "open";
			}
			String page;
			// The key is resolved again for each node, so every node's handler uses the current
			// message-resource value.
			if (mActionPageKey != null) {
				page = RequestUtils.message(mPageContext, null, null, mActionPageKey);
			} else {
				page = mActionPage;
			}
			if (mRunInsteadOfActionScript == null) {
				// Only this branch passes the page through Struts URL computation, together with
				// mActionHref; the script branch below uses the page text as given.
				String url = RequestUtils.computeURL(mPageContext, null, mActionHref, page, null, null, true);
				// A query separator is chosen by whether the URL already has a query string: '&'
				// if it does, '?' if it does not.
				url += ((url.indexOf('?') > -1)?"&":"?") + "node=" + aNodeId + "&action=" + action;
				return mRunBeforeActionScript+" "+mActionLocationParent+".location.href='"+url+"';";
			} else {
				String url = page + ((page.indexOf('?') > -1)?"&":"?") + "node=" + aNodeId + "&action=" + action;
				return mRunBeforeActionScript+" "+mRunInsteadOfActionScript.replace(ACTION_URL_PLACEHOLDER, Util.encodeURLString(url));
			}
		}

		/**
		 * The writer must be stored before delegating, because printRowEnd prints to mOut for
		 * every row.
		 */
		public void printTree (
			JspWriter aOut, 
			HttpServletRequest aRequest
		) throws
			InternalServerException,
			IOException,
			JspException 
		{
			mOut = aOut;
			printTree(aRequest);
		}
		
		@Override
		protected String resolveKey(String key) throws InternalServerException {
			try {
				return RequestUtils.message(mPageContext, null, null, key);
			} catch (JspException e) {
				throw new InternalServerException("Unable to resolve key " + key, e);
			}
		}
		
		@Override
		protected void printRowEnd(String aNodeId) 
			throws IOException 
		{
			super.printRowEnd(aNodeId);
			// The base method has just closed the row table, so a complete row is emitted in one
			// print.
			mOut.print(mRowContent);
		}

		@Override
		protected String encodePageUrl(String aUrl) throws MalformedURLException {
			// Lets Struts turn a context-relative page such as an image path into a full URL.
			return RequestUtils.computeURL(mPageContext, null, null, aUrl, null, null, true);
		}
	}
	
	/**
	 * Lets one session object serve several trees by name; a null return makes initTag fail with a
	 * JspException.
	 */
	static public interface StateHolder {
		TreeViewState getTreeViewState(String aStrutsTreeName);
	}
	
	/**
	 * Builds the tree as a string for an Ajax response; mContent is not created here, so a
	 * subclass must assign it before rows are printed.
	 */
	public static abstract class TreeViewTagAjaxPrinter	extends TreeViewTagPrinterBase {
		protected StringBuilder mContent;
		protected ResourceBundle mBundle;
		protected HttpServletResponse mResponse;
		protected String mContext;
		
		protected TreeViewTagAjaxPrinter(
				TreeViewState aTreeViewState, 
				HttpServletResponse aResponse, 
				ResourceBundle aBundle,
				String aContext, 
				String aClosedImage,
				String aOpenImage,
				String aActionPage,
				String aWidth,
				String aRunBeforeActionScript,
				String aRunInsteadOfActionScript
		) {
			super(aTreeViewState, aClosedImage, aOpenImage, aActionPage, aWidth, aRunBeforeActionScript, aRunInsteadOfActionScript);
			mResponse = aResponse;
			mBundle = aBundle;
			mContext = aContext;
		}

		protected void writeToAjaxResult(DataAjaxResult aResult) {
			aResult.writeString(CONTENT, mContent.toString());
		}

		/**
		 * Always takes the script path, so mRunInsteadOfActionScript and mActionPage must be
		 * non-null, and the before-script is used exactly as given, without the normalizing done
		 * in initTag.
		 */
		@Override
		protected String getOnClick(
				String aNodeId,
				Boolean aIsOpen
		) throws 
			MalformedURLException,
			JspException 
		{
			String action;
			if (aIsOpen == null) {
				action = "select";
			} else if (aIsOpen) {
				action = "close";
			} else {
				action = "open";
			}
			String url = mActionPage + ((mActionPage.indexOf('?') > -1)?"&":"?") + "node=" + aNodeId + "&action=" + action;
			return mRunBeforeActionScript+" "+mRunInsteadOfActionScript.replace(ACTION_URL_PLACEHOLDER, Util.encodeURLString(url));
		}
		
		@Override
		protected String resolveKey(String key) {
			// ResourceBundle.getString throws MissingResourceException for an unknown key.
			return mBundle.getString(key);
		}
		
		@Override
		protected void printRowEnd(String aNodeId) 
				throws IOException 
		{
			super.printRowEnd(aNodeId);
			mContent.append(mRowContent);
		}

		@Override
		protected String encodePageUrl(String aUrl) {
			// The context prefix makes the URL absolute, and encodeRedirectURL may add session
			// tracking to it.
			return mResponse.encodeRedirectURL(mContext + aUrl);
		}

		public static final String CONTENT = "content";
	}
	
	private static abstract class TreeViewTagPrinterBase extends TreeViewPrinter {

		/**
		 * One buffer is reused for every row; printRowStart clears it and printRowEnd finishes it
		 * before the subclass emits it.
		 */
		protected StringBuilder mRowContent;
		protected String mActionPage;
		protected String mWidth;
		protected String mRunBeforeActionScript;
		protected String mRunInsteadOfActionScript;
		/**
		 * Computed once per row in printRowStart and reused by the leading, trailing, icon and
		 * label cells, so a click anywhere except the expander selects the node.
		 */
		protected String mOnClickForSelect;
		/**
		 * Maximum depth of the whole tree, used to size the label cell's colspan.
		 */
		protected int mTreeDepth;
		
		protected TreeViewTagPrinterBase(
				TreeViewState aTreeViewState,
				String aClosedImage,
				String aOpenImage,
				String aActionPage,
				String aWidth,
				String aRunBeforeActionScript,
				String aRunInsteadOfActionScript
		) {
			super(aTreeViewState);
			mRowContent = new StringBuilder();
			mClosedImage = aClosedImage;
			mOpenImage = aOpenImage;
			mActionPage = aActionPage;
			mWidth = aWidth;
			mRunBeforeActionScript = aRunBeforeActionScript;
			mRunInsteadOfActionScript = aRunInsteadOfActionScript;
			// mTreeViewState is set by the superclass constructor, so it is available here after
			// super() returns.
			mTreeDepth = mTreeViewState.getmTree().getTreeDepth();
		}

		protected abstract String getOnClick(
				String aNodeId,
				Boolean aIsOpen
		) throws 
			MalformedURLException,
			JspException;
		
		@Override
		protected void printRowStart(String aNodeId, String aCssClass) 
			throws 
				IOException,
				JspException
		{
			mOnClickForSelect = getOnClick(aNodeId, null);
			mRowContent.setLength(0);
			mRowContent.append(
				"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"");
			if (mWidth != null)
				mRowContent.append(" width=\"").append(mWidth).append('"');
			if (aCssClass != null)
				mRowContent.append(" class=\"").append(aCssClass).append('"');
			mRowContent.append(">\r\n");
			mRowContent.append("\t<tr>\r\n");
			mRowContent.append("\t\t<td");
			if (mOnClickForSelect != null)
				mRowContent.append(" onclick=\"").append(mOnClickForSelect).append('"');
			// A spacer cell that still selects the node when clicked.
			mRowContent.append(">&nbsp;&nbsp;</td>\r\n");
		}

		@Override
		protected void printRowEnd(String aNodeId)
				throws IOException {
			mRowContent.append("\t\t<td");
			if (mOnClickForSelect != null)
				mRowContent.append(" onclick=\"").append(mOnClickForSelect).append('"');
			mRowContent.append(">&nbsp;&nbsp;</td>\r\n");
			mRowContent.append("\t</tr>\r\n");
			mRowContent.append("</table>\r\n");
		}

		@Override
		protected void printIndentCell(
				String aNodeId, 
				String aImage,
				Boolean aIsOpen
		) throws 
			IOException,
			JspException, 
			InternalServerException 
		{
			// Unlike the other cells, this cell's handler carries the node's open state, so it
			// toggles the node instead of selecting it.
			String onClick = getOnClick(aNodeId, aIsOpen);
			mRowContent.append("\t\t<td style=\"vertical-align: middle; padding-top:1px; padding-bottom:1px; width:12px;\"");
			if (onClick != null)
				mRowContent.append(" onclick=\"").append(onClick).append('"');
			mRowContent.append('>');
			if (aImage != null)
				mRowContent.append(aImage);
			else
				mRowContent.append(getImage(
					encodePageUrl(resolveKey("app.img.blank")),
					12,
					1));
			mRowContent.append("</td>\r\n");
		}

		@Override
		protected void printIconCell(
				String aNodeId,
				String aImage, 
				String aIconToolTip
		) {
			mRowContent.append("\t\t<td");
			if (aIconToolTip != null)
				mRowContent.append(" title=\"").append(aIconToolTip).append('"');
			mRowContent.append(" style=\"vertical-align: middle; padding-top:1px; padding-bottom:1px; width:24px;\"");
			if (mOnClickForSelect != null)
				mRowContent.append(" onclick=\"").append(mOnClickForSelect).append('"');
			mRowContent.append('>');
			if (aImage != null)
				mRowContent.append(aImage);
			mRowContent.append("</td>\r\n");
		}

		@Override
		protected void printLabelCell(
				String aNodeId,
				String aLabel, 
				String aLabelToolTip,
				int aDepth) {
			mRowContent.append("\t\t<td");
			if (aLabelToolTip != null)
				mRowContent.append(" title=\"").append(aLabelToolTip).append('"');
			mRowContent.append(" width=\"100%\"");
			// The label spans the columns left over below this depth so that all rows line up;
			// with tree depth 5 and a node at depth 2, colspan is 3. A value of 1 or less adds no
			// attribute.
			int colspan = mTreeDepth - aDepth;
			if (colspan > 1)
				mRowContent.append(" colspan=\"").append(colspan).append('"');
			mRowContent.append(" style=\"white-space: nowrap;  padding-top:1px; padding-bottom:1px;\"");
			if (mOnClickForSelect != null)
				mRowContent.append(" onclick=\"").append(mOnClickForSelect).append('"');
			mRowContent.append('>');
			if (aLabel != null)
				mRowContent.append(aLabel);
			mRowContent.append("</td>\r\n");
		}

	}
}
