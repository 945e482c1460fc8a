/*
 * Holds the editor state for an HTML stationery design and converts its markup between the stored
 * form and an editable form. initContent reads the design from the session and rewrites it for
 * editing: it turns image CIDs into viewable URLs, strips the paragraph margin styles and wraps
 * each editable block in marker divs. saveContent undoes this, numbers the block markers and
 * either stores the existing stationery or creates a new one and adds it to the explorer tree. The
 * two methods share mHTMLPage, mBaseURL, mFontList and mWebFonts, so initContent has to run before
 * saveContent or the accessors.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DesignStationeryViewData extends Struts2ViewData {
	/**
	 * Wrapper for the currently edited stationery design.
	 * Can be {@code blank}.
	 *
	 */
	private HTMLPage mHTMLPage;
	/**
	 * Context path plus "/html?", encoded by the response; initContent uses it as the prefix for
	 * viewable image URLs and saveContent uses it to find those URLs again and turn them back into
	 * CIDs.
	 */
	private String mBaseURL;


	/**
	 * Whether drop-ins are used.
	 */
	private boolean mUseDropIns;

	/**
	 * Drop-in opening tag, e.g. {{ or {@code null} if {@linkplain #mUseDropIns} is {@code false}.
	 */
	private String mDropInOpeningTag;
	/**
	 * Drop-in closing tag, e.g. }} or {@code null} if {@linkplain #mUseDropIns} is {@code false}.
	 */
	private String mDropInClosingTag;


	/**
	 * Taken from the stored stationery; a new design always starts with false.
	 */
	private boolean mCodeProtectionEnabled;

	/**
	 * The user's font list, extended in initContent with the design's web fonts that it does not
	 * already contain.
	 */
	@NotNull
	private FontList mFontList;
	/**
	 * Web fonts used by the design; recomputed from the HTML whenever the code is set or saved.
	 */
	@Nullable
	private FontList mWebFonts;
	private boolean mShowTemplateGalleryForNewsletterFrame;

	public static final String SESSION_KEY = DesignStationeryViewData.class.getSimpleName() + ".sessionKey";
	
	/**
	 * Drops the top margin of the first paragraph and the bottom margin of the last paragraph
	 * inside elements with these classes; it is removed on load and inserted into the head on
	 * save, so the editor never sees it and saves do not stack copies.
	 */
	private static final String PARAGRAPH_MARGIN_STYLES = "<style>"
			+ ".mitevik-template-no-before-margin>p:first-child {margin-top: 0;}" + '\n'
			+ ".mitevik-template-no-after-margin>p:last-child {margin-bottom: 0;}" + "</style>";

	/**
	 * mHTMLPage stays null here until initContent runs.
	 */
	public DesignStationeryViewData(ResourceBundle bundle, User user) {
		super(bundle);
		this.mFontList = FontList.get(user);
	}

	public void initContent(HttpSession session, HttpServletRequest request, HttpServletResponse response, User user)
			throws InternalServerException {
		mBaseURL = response.encodeURL(request.getContextPath() + "/html?");

		// No stationery in the session means a blank new design, which later gets user-preference
		// defaults.
		DesignStationery stationery = (DesignStationery) session.getAttribute(DesignStationery.SESSION_KEY);
		StringBuilder sb;
		if (stationery == null) {
			mHTMLPage = new HTMLPage();
			mCodeProtectionEnabled = false;

			sb = new StringBuilder();
		} else {
			mHTMLPage = new HTMLPage(stationery.getmHTMLPage());
			mCodeProtectionEnabled = stationery.isCodeProtectionEnabled();

			sb = new StringBuilder(mHTMLPage.getmHTMLCode());
			ContentTransformationUtil.upgradeOldDesignAndBlankTemplateStyles(sb);
			ContentTransformationUtil.convertCIDsToViewableURLs(mHTMLPage.getBinaryCIDs(), mBaseURL,
					HTMLPageServlet.BinarySource.DESIGN_STATIONERY, sb, new HTMLPageServlet.CIDConverter(mHTMLPage));

			// Removed here because saveContent inserts the style block again.
			Util.replaceStringBuilder(sb, PARAGRAPH_MARGIN_STYLES, "");

			this.mWebFonts = stationery.getmWebFonts();
		}
		initDropInSettings(stationery, user);
		// Runs after the branch above so that the web fonts of an existing design are merged into
		// the list.
		mFontList = FontList.get(user).addAllNotPresent(mWebFonts);

		/* add editable block markers into stationery */
		Util.replaceStringBuilder(sb, DesignStationery.BLOCK_START_TAG_WITH_INCOMPLETE_DIV_PATTERN,
				"<div class=\"designStationery-editableBlock\">"
						+ "<!--block-start--><div class=\"designStationery-editableBlock-content\"");
		// Closes the content div and the outer wrapper, so each block ends up nested as wrapper >
		// content div.
		Util.replaceStringBuilder(sb, DesignStationery.BLOCK_END_TAG_PATTERN, "</div><!--block-end--></div>");
		// The start replacement leaves the content div's tag open, so the rest of the original tag
		// follows it; for an original ` class="red">` this joins the two class attributes into
		// `class="designStationery-editableBlock-content red">`.
		Util.replaceStringBuilder(sb, "designStationery-editableBlock-content\" class=\"",
				"designStationery-editableBlock-content ");

		// true converts the button widgets to their editable form; saveContent passes false to
		// reverse this.
		HTMLContent.convertButtonWidgetTags(sb, true);
		mHTMLPage.setmHTMLCode(sb.toString());
		
		this.mShowTemplateGalleryForNewsletterFrame = false;
	}

	public void saveContent(HttpSession session, User user, ResourceBundle bundle)
			throws InvalidUsageException, InternalServerException {
		// Undoes the editing transformations of initContent in reverse order before the HTML is
		// stored.
		StringBuilder sb = new StringBuilder(mHTMLPage.getmHTMLCode());
		
		ContentTransformationUtil.convertInlineImageURLsToCIDs(sb, mBaseURL, false);

		/* remove editable block markers */
		Util.replaceStringBuilder(sb, "<div class=\"designStationery-editableBlock\">", "");
		ContentTransformationUtil.removeClassName(sb, "designStationery-editableBlock-content");
		// Drops the close of the outer wrapper div; the content div, now without its class, keeps
		// its own closing tag.
		Util.replaceStringBuilder(sb, "<!--block-end--></div>", "<!--block-end-->");

		HTMLContent.convertButtonWidgetTags(sb, false);

		/* add block number into block markers */
		int number = 1;
		// Numbers the start/end marker pairs in document order, e.g. the first pair becomes
		// <!--block-start:1--> … <!--block-end:1-->. The end side is edited first so that the
		// length changes there do not move index.
		for (int index = -1; (index = sb.indexOf("<!--block-start-->", index + 1)) > -1;) {
			int endTagIndex = sb.indexOf("<!--block-end-->", index);
			// A start marker with no end marker after it stays unnumbered and does not use up a
			// number.
			if (endTagIndex > index) {

				String endMarker = MessageFormat.format("<!--block-end:{0}-->", number);
				sb.replace(endTagIndex, endTagIndex + "<!--block-end-->".length(), endMarker);
				
				// Walks back from the end marker and deletes the whitespace that comes right
				// before it.
				int spaceIndex = endTagIndex - 1;
				while (Character.isWhitespace(sb.charAt(spaceIndex))) {
					sb.deleteCharAt(spaceIndex--);
				}
				

				String startMarker = MessageFormat.format("<!--block-start:{0}-->", number);
				sb.replace(index, index + "<!--block-start-->".length(), startMarker);
				// Skips past the new start marker and deletes the whitespace that follows it.
				int lastAppendedIndex = index + startMarker.length();
				
				spaceIndex = lastAppendedIndex;
				while (Character.isWhitespace(sb.charAt(spaceIndex))) {
					sb.deleteCharAt(spaceIndex);
				}
				
				// Looks the end marker up again because the deletions above have moved it.
				endTagIndex = sb.indexOf(endMarker, index);
				spaceIndex = index;
				// Removes one tab after each newline inside the block, so "\n\t\t<p>" becomes
				// "\n\t<p>"; endTagIndex shrinks with each deletion to keep the bound on this
				// block.
				while ((spaceIndex = sb.indexOf("\n\t", spaceIndex + 1)) != -1 && spaceIndex <= endTagIndex) {
					sb.deleteCharAt(spaceIndex + 1);
					endTagIndex--;
				}
				
				spaceIndex = index;
				while ((spaceIndex = sb.indexOf("\r\t", spaceIndex + 1)) != -1 && spaceIndex <= endTagIndex) {
					sb.deleteCharAt(spaceIndex + 1);
					endTagIndex--;
				}
				number++;
			}
		}

		ContentTransformationUtil.insertIntoHead(sb, PARAGRAPH_MARGIN_STYLES);
		
		mHTMLPage.setmHTMLCode(sb.toString());
		// Binaries that the final HTML no longer references are dropped before storing.
		mHTMLPage.removeUnnecessaryBinaries();
		this.mWebFonts = mFontList.getWebFontsInUse(sb);

		try {
			// Null means the design was never saved, so a new user stationery is created.
			UserDesignStationery userStationery = (UserDesignStationery) session
					.getAttribute(DesignStationery.SESSION_KEY);
			if (userStationery == null) {
				{
					PreferencesUser userPreferences = PreferencesUser.getPreferences(user);
					// New templates get the default name from the bundle and the user's drop-in
					// tags and charset, falling back to "{{", "}}" and ISO-8859-1.
					userStationery = TemplateCacheUtil.createUserStationery(
							bundle.getString("templates/editUserTemplate.msg.newTemplateName"), mHTMLPage, mWebFonts,
							true, userPreferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_OPENING_TAG,
									"{{"),
							userPreferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_CLOSING_TAG,
									"}}"),
							userPreferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__CHARSET,
									"ISO-8859-1"),
							true, false, user);
				}

				// put new template into Template browser tree
				UserDesignStationeryNodeContent nodeContent = new UserDesignStationeryNodeContent(userStationery);
				ExplorerTreeViewState tree = ExplorerTreeUtil.getTreeViewFromSession(session);
				TreeViewState.SelectedNode selectedNode = tree.getmSelectedNode();
				ExplorerTree treeModel = (ExplorerTree) tree.getmTree();
				String parentNodeSeqNo;
				// The parent is the selected template folder, the parent of a selected template,
				// or else the user-templates anchor.
				if (tree.getSelectedNodeType() == ExplorerTreeNodeType.USER_TEMPLATE_PARENT) {
					parentNodeSeqNo = selectedNode.getmNodeSeqNo();
				} else if (tree.getSelectedNodeType() == ExplorerTreeNodeType.USER_TEMPLATE) {
					parentNodeSeqNo = treeModel.getParentSeqNo(selectedNode.getmNodeSeqNo());
				} else {
					parentNodeSeqNo = treeModel.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_TEMPLATES);
				}
				tree.selectNode(treeModel.createNode(parentNodeSeqNo, nodeContent));
				treeModel.saveForUser(user, tree.getmSelectedNode().getmNodeSeqNo());
				// From here on the session holds the new stationery, so later saves take the store
				// branch below.
				session.setAttribute(DesignStationery.SESSION_KEY, userStationery);

				LUIMain.sLogger.logSessionActivity(session, userStationery, "New template created");
			} else {
				userStationery.setmHTMLPage(mHTMLPage);
				userStationery.setmWebFonts(mWebFonts);
				userStationery.store(user);
				LUIMain.sLogger.log(userStationery, "Template content saved");
			}
		} catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException
				| TreeViewNode.AddChildNotSupportedException e) {
			// Tree failures while adding the node are reported as a server error.
			throw new InternalServerException("Error saving template content", e);
		}
	}

	/**
	 * A new design always uses drop-ins with the user's preferred tags; an existing one copies its
	 * settings, and both tags are null when drop-ins are off.
	 */
	private void initDropInSettings(DesignStationery stationery, User user) {
		if (stationery == null) {
			final PreferencesUser preferences = PreferencesUser.getPreferences(user);
			mUseDropIns = true;
			mDropInOpeningTag = preferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_OPENING_TAG,
					"{{");
			mDropInClosingTag = preferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_CLOSING_TAG,
					"}}");
		} else {
			mUseDropIns = stationery.ismUseDropIns();
			if (mUseDropIns) {
				mDropInOpeningTag = stationery.getmDropInOpeningTag();
				mDropInClosingTag = stationery.getmDropInClosingTag();
			} else {
				mDropInOpeningTag = null;
				mDropInClosingTag = null;
			}
		}
	}

	public String getStationeryHTMLCode() {
		return mHTMLPage.getmHTMLCode();
	}

	/**
	 * Strips the charset meta tag from submitted code and recomputes the web fonts in use from it.
	 */
	public void setStationeryHTMLCode(String stationeryHTMLCode) {
		stationeryHTMLCode = HTMLPage.removeCharsetMetaTag(stationeryHTMLCode);
		mHTMLPage.setmHTMLCode(stationeryHTMLCode);
		this.mWebFonts = this.mFontList.getWebFontsInUse(stationeryHTMLCode);
	}

	public boolean isCodeProtectionEnabled() {
		return mCodeProtectionEnabled;
	}

	public HTMLPage getHTMLPage() {
		return mHTMLPage;
	}

	public boolean isUseDropIns() {
		return mUseDropIns;
	}

	public void setUseDropIns(boolean mUseDropIns) {
		this.mUseDropIns = mUseDropIns;
	}

	public String getDropInOpeningTag() {
		return mDropInOpeningTag;
	}

	/**
	 * No check against mUseDropIns is made here, so the tags can be non-null while drop-ins are
	 * off.
	 */
	public void setDropInOpeningTag(String mDropInOpeningTag) {
		this.mDropInOpeningTag = mDropInOpeningTag;
	}

	public String getDropInClosingTag() {
		return mDropInClosingTag;
	}

	public void setDropInClosingTag(String mDropInClosingTag) {
		this.mDropInClosingTag = mDropInClosingTag;
	}
	
	@Nullable
	public FontList getWebFonts()
	{
		return mWebFonts;
	}
	
	@NotNull
	public FontList getFontList()
	{
		return this.mFontList;
	}
	
	public boolean isShowTemplateGalleryForNewsletterFrame() {
		return mShowTemplateGalleryForNewsletterFrame;
	}

	/**
	 * initContent always resets this flag to false.
	 */
	public void setShowTemplateGalleryForNewsletterFrame(boolean mShowTemplateGalleryForNewsletterFrame) {
		this.mShowTemplateGalleryForNewsletterFrame = mShowTemplateGalleryForNewsletterFrame;
	}
}
