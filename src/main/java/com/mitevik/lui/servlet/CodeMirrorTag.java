/*
 * Renders a CodeMirror-based code editor as a JSP tag, in two passes that share the fields of one
 * tag instance. doStartTag builds the toolbar item lists, writes the stylesheet and script
 * includes that the mode and options need, and opens the container div and toolbar. doEndTag
 * closes that markup, writes the hidden textarea, and then emits one script that passes positional
 * arguments to createCodeMirror(new CodeMirrorSettings(...)), including the toolbar items as JSON.
 * getTagStyle decides which of these pieces are written, so a subclass overriding it can emit only
 * the script, only the HTML, or a read-only syntax-coloured rendering. All setters must run before
 * doStartTag, and doStartTag must run before doEndTag, because the toolbar lists it builds are
 * read again at the end.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.JavascriptTag;
import com.mitevik.lib.struts.StyleSheetTag;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.IOException;
import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * The tag keeps its configuration and the toolbar lists in instance fields, which carry state from
 * doStartTag to doEndTag. The variable name doubles as the JavaScript variable and as the suffix
 * of the element ids div_, toolbar_ and editField_.
 */
public class CodeMirrorTag extends LUITagBase
{

	/**
	 * Besides being written quoted into the settings (for example 'HTML'), the mode picks the
	 * extra scripts: HTML loads the css, javascript, xml and htmlmixed modes with the overlay,
	 * closetag, matchtags and xml-fold addons, SQL loads the sql mode and overlay, and PLAIN loads
	 * nothing extra.
	 */
	public enum Mode 
	{
		PLAIN, 
		HTML,
		SQL
	}

	/**
	 * BOX and ROUNDED_BOX both add the tableframe class, ROUNDED_BOX also adds an 8px border
	 * radius, and the frame flag in the settings is true only for NONE.
	 */
	public enum Frame
	{
		NONE,
		BOX,
		ROUNDED_BOX
	}
	
	/**
	 * Any value other than NONE adds Design and Code buttons that call toggleEditor. INLINE also
	 * adds a second toolbar row for template block navigation and raises the toolbar height from
	 * 26 to 50 pixels.
	 */
	public enum CKEditorBuddy
	{
		NONE,
		NORMAL,
		INLINE
	}
	
	/**
	 * Chooses in doEndTag which two settings arguments are written: an image base URL (or null)
	 * and an array of RegExp objects (or null) for recognising image URLs in the text.
	 */
	public enum ImageMarkup
	{
		NONE,
		EMAIL,
		SUBSCRIBER_PAGE,
		STATIONERY,
		TEMPLATE
	}
	
	/**
	 * Each constant fixes which widget scripts are loaded; the constructor takes the flags in the
	 * order fluid, template block, button, switch box, YouTube. For example, FLUID_AND_BUTTON_ONLY
	 * loads widgets.js, button.js and the four fluid scripts.
	 */
	public enum Widgets
	{
		NONE(false, false, false, false, false),
		ALL(true, true, true, true, true),
		ALL_EXCEPT_TEMPLATE(true, false, true, true, true),
		FLUID_ONLY(true, false, false, false, false),
		FLUID_AND_BUTTON_ONLY(true, false, true, false, false),
		SWITCH_BOX_ONLY(false, false, false, true, false),
		YOU_TUBE_ONLY(false, false, false, false, true);
		
		public final boolean mIncludeFluidWidgets;
		public final boolean mIncludeTemplateBlockWidget;
		public final boolean mIncludeButtonWidget;
		public final boolean mIncludeSwitchBoxWidget;
		public final boolean mIncludeYouTubeWidget;
		
		Widgets(boolean includeFluidWidgets, boolean includeTemplateBlockWidget, boolean includeButtonWidget,
				boolean includeSwitchBoxWidget, boolean includeYouTubeWidget)
		{
			mIncludeFluidWidgets = includeFluidWidgets;
			mIncludeTemplateBlockWidget = includeTemplateBlockWidget;
			mIncludeButtonWidget = includeButtonWidget;
			mIncludeSwitchBoxWidget = includeSwitchBoxWidget;
			mIncludeYouTubeWidget = includeYouTubeWidget;
		}
	}
	
	
	
	/**
	 * FULL writes scripts, markup and the init call. SCRIPT_ONLY writes the includes and the
	 * settings script but no markup and no init call. HTML_ONLY writes only the markup.
	 * RUNMODE_ONLY skips the toolbar and colours mText into a target element.
	 */
	protected static enum TagStyle
	{
		FULL, SCRIPT_ONLY, HTML_ONLY, RUNMODE_ONLY
	}

	/**
	 * Every toolbar item is rendered twice: writeToPage emits its HTML inside the toolbar div, and
	 * appendAsJSON contributes an entry to the JSON object passed as the items setting.
	 */
	public abstract static class ToolbarItemBase
	{
		protected boolean mLeft;
		
		protected ToolbarItemBase(boolean left)
		{
			mLeft = left;
		}

		/**
		 * Called once per item, in list order, from doStartTag for the first row and from doEndTag
		 * for the second row.
		 */
		public abstract void writeToPage(String variableName, PageContext pageContext, ResourceBundle bundle)
			throws IOException;
		
		/**
		 * The comma flag tells the item whether a separator must come before its entry;
		 * toolbarItemsToJSON sets it once anything follows the opening brace.
		 */
		public abstract void appendAsJSON(StringBuilder sb, boolean comma);
		
	}
	
	/**
	 * Holds raw HTML that is printed verbatim, such as the toolbar message span.
	 */
	public static class GenericToolbarItem extends ToolbarItemBase
	{
		protected String mHtmlCode;
		
		public GenericToolbarItem(String htmlCode)
		{
			super(false);
			mHtmlCode = htmlCode;
		}

		@Override
		public void writeToPage(String variableName, PageContext pageContext, ResourceBundle bundle)
			throws IOException
		{
			pageContext.getOut().println(mHtmlCode);
		}
		
		/**
		 * Adds nothing to the JSON, so a generic item never changes the comma decision for the
		 * items after it.
		 */
		@Override
		public void appendAsJSON(StringBuilder sb, boolean comma)
		{
		}
		
	}
	

	// binarySource=HTML_BODY&amp;cid=L-Soft[a-z\d]+&amp;
	// or binarySource=LANDING_PAGE&amp;cid=L-Soft[a-z\d]+&amp;
	// (must be in sync with HTMLPageServlet.BinarySource)
	private static final String URL_REGEXP_FOR_EMAIL_IMAGE = Pattern.compile("/lui/html;jsessionid=SESSION_ID\\?binarySource=("
							+ HTMLPageServlet.BinarySource.HTML_BODY
							+ "|" + HTMLPageServlet.BinarySource.LANDING_PAGE + ")&amp;cid=L-Soft[a-z\\d]+&amp;name=[^&]*&amp;").pattern();
		
	// (must be in sync with HTMLPageServlet.BinarySource.DESIGN_STATIONERY)
	private static final String URL_REGEXP_FOR_STATIONERY_IMAGE = Pattern.compile("/lui/html;jsessionid=SESSION_ID\\?binarySource="
							+ HTMLPageServlet.BinarySource.DESIGN_STATIONERY + "&amp;cid=L-Soft[a-z\\d]+&amp;name=[^&]*&amp;").pattern();
	
	// e.g. cid:L-Soft5671761908780310?&amp;name=#Style.gif&amp;
	private static final String URL_REGEXP_FOR_TEMPLATE_IMAGE  = Pattern.compile("cid:L-Soft[a-z\\d]+\\?&amp;name=[^&]*&amp;").pattern();
	
	// (must be in sync with HostedImageServlet.ImageType)
	private static final String URL_REGEXP_FOR_SUBSCRIBER_PAGE_IMAGE  = Pattern.compile("HOST_NAME\\?t="
			+ HostedImageServlet.ImageType.SUBSCRIBER_PAGE_EDIT_IMAGE
			+ "&amp;i=[a-z\\d]+&amp;name=[^&]*&amp;CST=[^&]*&amp;").pattern();

	/**
	 * Like the other URL patterns, this is compiled once when the class initialises, so a syntax
	 * error fails there, and pattern() keeps only the source text. doEndTag escapes that text into
	 * a JavaScript RegExp literal; this logo pattern has no SESSION_ID or HOST_NAME token and is
	 * passed unchanged.
	 */
	private static final String URL_REGEXP_FOR_SUBSCRIBER_PAGE_LOGO  = Pattern.compile("/list/img/logo\\?t="
			+ HostedImageServlet.ImageType.LOGO
			+ "&amp;s=[a-zA-Z\\d]*&amp;").pattern();

	//
	// PROPERTIES
	//

	private String mVariableName = "codeMirror";
	private Mode mMode = Mode.PLAIN;
	private boolean mVisible = true;
	/**
	 * Read-only removes the undo, redo and replace buttons and the image, colour and font buttons,
	 * and it stops the autocomplete scripts from loading.
	 */
	private boolean mIsReadOnly;
	/**
	 * Adds the find, previous and next buttons (plus replace when editable) and loads
	 * searchcursor.js.
	 */
	private boolean mIncludeFind; 
	/**
	 * The image, colour picker and font picker buttons appear only in HTML mode and only when the
	 * editor is editable.
	 */
	private boolean mIncludeImageButton;
	private boolean mIncludeColorPickerButton;
	private boolean mIncludeFontPickerButton;
	
	// mPreviewScript: if set, there will be Preview and Code buttons
	private String mPreviewScript;
	
	// mCKEditorBuddy: adds Design and Code buttons
	private CKEditorBuddy mCKEditorBuddy = CKEditorBuddy.NONE;
	
	private Frame mFrame = Frame.BOX;
	/**
	 * A single-line editor gets a fixed 30px height and no word-wrap or line-number toggles.
	 */
	private boolean mSingleLine;
	/**
	 * When set, doStartTag builds no toolbar lists and neither pass writes the toolbar div.
	 */
	private boolean mNoToolbar;
	/**
	 * Used for the stored line-number and wrapping preferences and sent by name as the prefKey
	 * argument. Its name is read for every tag style except RUNMODE_ONLY, so it must be set then.
	 */
	private PreferencesUser.Key mPrefKey;
	private boolean mHighlightTrackableLinks;
	private boolean mHighlightBBLines;
	private String mDropInOpeningTag;
	private String mDropInClosingTag;
	/**
	 * A value longer than two characters that starts with '/' is written into the script as is;
	 * any other value is turned into a quoted JavaScript array.
	 */
	private String mDropIns;
	/**
	 * A comma-separated list that doEndTag turns into a JavaScript array of double-quoted strings.
	 */
	private String mMergeFields;
	/**
	 * Either a comma-separated list, or "sessionVector:" followed by the name of a session
	 * attribute that holds a Vector of strings.
	 */
	private String mPlaceholders;
	private ImageMarkup mImageMarkup = ImageMarkup.NONE;
	private boolean mHostedAttachmentsSupported;
	private Widgets mWidgets = Widgets.NONE;
	private Supplier<LandingPages> mLandingPagesSupplier;
	/**
	 * A resource bundle key. When it is non-empty, placeholder.js is loaded and the textarea gets
	 * the HTML-encoded bundle text as its placeholder attribute.
	 */
	private String mPlaceholderTextKey;
	/**
	 * Inserted into a toolbar span as HTML, without encoding.
	 */
	private String mToolbarMessage;
	/**
	 * Written between single quotes into the settings without escaping.
	 */
	private String mValueField;
	/**
	 * Passed to init, which is called only for the FULL style.
	 */
	private boolean mAutoFocus = true;
	private boolean mStartDirty;
	
	// Load the show-hint and runmode addons respectively
	private boolean mIncludeAutoComplete;
	/**
	 * Loads runmode.js even when the style is not RUNMODE_ONLY; that style always loads it.
	 */
	private boolean mIncludeRunMode;
	
	/**
	 * Both of these are null until their setter runs; null means the user's stored preference is
	 * used, and that preference defaults to true.
	 */
	private Boolean mShowLineNumbers;
	private Boolean mEnableLineWrapping;
	
	//
	// RUNMODE_ONLY PROPERTIES
	//
	
	private String mText;
	/**
	 * The id of the element that receives the run-mode output. When it is null, doStartTag writes
	 * a div with the id variableName:runmodeTarget and doEndTag targets that div.
	 */
	private String mTarget;
	
	// LISTS
	private Vector<Pair<String,String>> mKeyboardShortcuts;
	/**
	 * Built in doStartTag and read again in doEndTag by toolbarItemsToJSON.
	 */
	private Vector<ToolbarItemBase> mToolbarItemsFirstRow;
	/**
	 * Non-null only for the INLINE buddy. doEndTag writes it below a horizontal line, after any
	 * body content.
	 */
	private Vector<ToolbarItemBase> mToolbarItemsSecondRow;
	
	/**
	 * Passed to the script only when both markers are non-null; otherwise the two arguments are
	 * null,null.
	 */
	private String mNoIndentBlockStartMarker;
	private String mNoIndentBlockEndMarker;
	
	/**
	 * Toolbar div heights in pixels for one row and for the two-row INLINE layout.
	 */
	public final static int TOOLBAR_1_ROW_HEIGHT = 26;
	public final static int TOOLBAR_2_ROW_HEIGHT = 50;

	/**
	 * Hook that selects which parts of the editor are written; this class always writes
	 * everything.
	 */
	protected TagStyle getTagStyle(
			)
	{
		return TagStyle.FULL;
	}

	/**
	 * initBundle runs first because renderWidgetScriptTags and the toolbar items need mBundle. It
	 * returns EVAL_BODY_INCLUDE, so body output such as nested toolbar tags lands inside the
	 * toolbar div, which is still open at that point.
	 */
	@Override
	public int doStartTag(
		) throws JspException
	{
		initBundle();

		try
		{
			JspWriter out = pageContext.getOut();
			TagStyle tagStyle = getTagStyle();
			
			// WRITE TOOLBAR BUTTONS
			
			if (!mNoToolbar && tagStyle != TagStyle.RUNMODE_ONLY)
			{
				// The lists are rebuilt on every start, and the second row is reset to null so
				// that only an INLINE buddy recreates it.
				mToolbarItemsFirstRow = new Vector<ToolbarItemBase>();
				mToolbarItemsSecondRow = null;
				// All buttons share one sprite image; each button's offset picks its icon, for
				// example "0 -240px" for preview.
				String iconUrl = RequestUtils.computeURL(pageContext, null, null, "/codemirror/theme/icons.png", null, null, true);
				if (mPreviewScript != null)
				{
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mPreviewScript, iconUrl, "0 -240px", "codemirror.tooltip.preview", "codemirror.label.preview", "showPreview", true, false, false, false));
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(null, iconUrl, "0 -176px", "codemirror.tooltip.code", "codemirror.label.code", "codeMode", true, true, false, false));
				}
				if (mCKEditorBuddy != CKEditorBuddy.NONE)
				{
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".toggleEditor();", iconUrl, "0 -160px", "codemirror.tooltip.design", "codemirror.label.design", "designMode", true, false, false, false));
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(null, iconUrl, "0 -176px", "codemirror.tooltip.code", "codemirror.label.code", "codeMode", true, true, false, false));
				}
				// A separator is added only when buttons precede it, so the row never opens with a
				// separator before Select all.
				if (!mToolbarItemsFirstRow.isEmpty())
				{
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarSeparatorTag.Separator(true));
				}
				// Select all is always present, even for read-only editors.
				mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".selectAll();", iconUrl, "0 0", "codemirror.tooltip.selectAll", null, "selectAll", true, false, false, false));
				if (!mIsReadOnly)
				{
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarSeparatorTag.Separator(true));
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".undo();", iconUrl, "0 -16px", "codemirror.tooltip.undo", null, "undo", true, false, false, false));
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".redo();", iconUrl, "0 -32px", "codemirror.tooltip.redo", null, "redo", true, false, false, false));
				}
				if (mIncludeFind)
				{
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarSeparatorTag.Separator(true));
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".clearSearch(); " + mVariableName + ".doSearch();", iconUrl, "0 -48px", "codemirror.tooltip.find", null, "find", true, false, false, false));
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".findNext(true);", iconUrl, "0 -64px", "codemirror.tooltip.findPrevious", null, "findPrevious", true, false, false, true));
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".findNext(false);", iconUrl, "0 -80px", "codemirror.tooltip.findNext", null, "findNext", true, false, false, true));
					if (!mIsReadOnly)
					{
						mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".replace();", iconUrl, "0 -96px", "codemirror.tooltip.replace", null, "replace", true, false, false, false));
					}
				}
				if (!mIsReadOnly && mMode == Mode.HTML && (mIncludeImageButton || mIncludeColorPickerButton || mIncludeFontPickerButton))
				{
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarSeparatorTag.Separator(true));
					if (mIncludeImageButton)
					{
						mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button("imageDialog.openCodeMirror();", iconUrl, "0 -144px", "codemirror.tooltip.image", null, "image", true, false, false, false));
					}
					if (mIncludeColorPickerButton)
					{
						mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button("openCodeMirrorColorPicker(" + mVariableName + ");", iconUrl, "0 -272px", "codemirror.tooltip.colorCode", null, "colorPicker", true, false, false, false));
					}
					if (mIncludeFontPickerButton)
					{
						mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button("openCodeMirrorFontPicker(" + mVariableName + ");", iconUrl, "0 -288px", "codemirror.tooltip.fontFamily", null, "fontPicker", true, false, false, false));
					}
				}
				// The wrap and line-number toggles call toggleOption with the CodeMirror option
				// names.
				if (!mSingleLine)
				{
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarSeparatorTag.Separator(true));
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".toggleOption('lineWrapping');", iconUrl, "0 -112px", "codemirror.tooltip.wordWrap", null, "lineWrapping", true, false, false, false));
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".toggleOption('lineNumbers');", iconUrl, "0 -128px", "codemirror.tooltip.lineNumbers", null, "lineNumbers", true, false, false, false));
				}
				if (mToolbarMessage != null)
				{
					mToolbarItemsFirstRow.add(new CodeMirrorToolbarSeparatorTag.Separator(true));
					mToolbarItemsFirstRow.add(new GenericToolbarItem("<span class='cm-toolbarButtonLeft cm-toolbarTextLeft'>" + mToolbarMessage + "</span>"));
				}
				// The INLINE row holds the previous/next template block buttons and an empty span
				// whose id the script can fill with a message.
				if (mCKEditorBuddy == CKEditorBuddy.INLINE)
				{
					mToolbarItemsSecondRow = new Vector<ToolbarItemBase>();
					mToolbarItemsSecondRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".nextBlock(-1);", iconUrl, "0 -208px", "codemirror.tooltip.previousTemplateBlock", null, "previousBlock", true, false, false, false));
					mToolbarItemsSecondRow.add(new CodeMirrorToolbarButtonTag.Button(mVariableName + ".nextBlock(1);", iconUrl, "0 -192px", "codemirror.tooltip.nextTemplateBlock", null, "nextBlock", true, false, false, false));
					mToolbarItemsSecondRow.add(new GenericToolbarItem("<span class='cm-toolbarButtonLeft cm-toolbarTextLeft' id='templateBlockMessage_" + mVariableName + "'></span>"));
				}
			}
			
			// WRITE SCRIPT AND STYLESHEET TAGS
			
			if (tagStyle != TagStyle.HTML_ONLY)
			{			
				// The core CodeMirror library is loaded before the mode and addon scripts, which
				// register themselves on it.
				StyleSheetTag.render(pageContext, "/codemirror/lib/codemirror.css");
				StyleSheetTag.render(pageContext, "/codemirror/theme/lui.css.jsp");
				JavascriptTag.render(pageContext, "/codemirror/lib/codemirror.js");
				JavascriptTag.render(pageContext, "/js/codemirror.js");
				JavascriptTag.render(pageContext, "/codemirror/mode/lui/lui.js");
				JavascriptTag.render(pageContext, "/codemirror/addon/edit/trailingspace.js");
				
				if (mMode == Mode.HTML)
				{
					JavascriptTag.render(pageContext, "/codemirror/mode/css/css.js");
					JavascriptTag.render(pageContext, "/codemirror/mode/javascript/javascript.js");
					JavascriptTag.render(pageContext, "/codemirror/mode/xml/xml.js");
					JavascriptTag.render(pageContext, "/codemirror/mode/htmlmixed/htmlmixed.js");
					JavascriptTag.render(pageContext, "/codemirror/addon/mode/overlay.js");
					JavascriptTag.render(pageContext, "/codemirror/addon/edit/closetag.js");
					JavascriptTag.render(pageContext, "/codemirror/addon/edit/matchtags.js");
					JavascriptTag.render(pageContext, "/codemirror/addon/fold/xml-fold.js");
				}
				else if (mMode == Mode.SQL)
				{
					JavascriptTag.render(pageContext, "/codemirror/mode/sql/sql.js");
					JavascriptTag.render(pageContext, "/codemirror/addon/mode/overlay.js");					
				}
				
				// Hints load only for editable editors; HTML mode adds the css, html and xml hint
				// providers.
				if (!mIsReadOnly && mIncludeAutoComplete)
				{
					JavascriptTag.render(pageContext, "/codemirror/addon/hint/show-hint.js");
					if (mMode == Mode.HTML)
					{
						JavascriptTag.render(pageContext, "/codemirror/addon/hint/css-hint.js");
						JavascriptTag.render(pageContext, "/codemirror/addon/hint/html-hint.js");
						JavascriptTag.render(pageContext, "/codemirror/addon/hint/xml-hint.js");
					}
				}

				if (mPlaceholderTextKey != null && !mPlaceholderTextKey.isEmpty())
				{
					JavascriptTag.render(pageContext, "/codemirror/addon/display/placeholder.js");
				}
				
				if (mIncludeFind)
				{
					JavascriptTag.render(pageContext, "/codemirror/addon/search/searchcursor.js");
				}

				if (mIncludeRunMode || tagStyle == TagStyle.RUNMODE_ONLY)
				{
					JavascriptTag.render(pageContext, "/codemirror/addon/runmode/runmode.js");
				}
				
				// The do-not-edit warning is suppressed for RUNMODE_ONLY, where nothing is
				// editable.
				renderWidgetScriptTags(mWidgets, tagStyle != TagStyle.RUNMODE_ONLY, 
						pageContext, mBundle); // writeWarning = FALSE IF RUNMODE ONLY
			}
			
			// WRITE THE TEXT AREA (OR A DIV FOR RUN MODE)
			
			if (tagStyle == TagStyle.FULL || tagStyle == TagStyle.HTML_ONLY)
			{
				// The container div is hidden with display:none when mVisible is false, but it is
				// still written.
				out.print("<div id='div_");
				out.print(mVariableName);
				out.print("' style='display:");
				out.print(mVisible ? "block;" : "none;");

				if (mSingleLine)
				{
					out.print("height:30px;");
				}

				if (mFrame == Frame.ROUNDED_BOX)
				{
					out.print("border-radius:8px;");
				}
				out.print("background-color:#fff; overflow:hidden;'");
				if (mFrame == Frame.ROUNDED_BOX || mFrame == Frame.BOX)
				{
					out.print(" class='tableframe'");
				}
				out.println(">");
				
				if (!mNoToolbar)
				{
					// The toolbar div is left open here and closed in doEndTag after the body and
					// the second row.
					out.println("<div style='height: " + (mCKEditorBuddy == CKEditorBuddy.INLINE ? TOOLBAR_2_ROW_HEIGHT : TOOLBAR_1_ROW_HEIGHT)
						+ "px' class='cm-toolbar' id='toolbar_" + mVariableName + "'>");
					if (mToolbarItemsFirstRow != null)
					{
						for (ToolbarItemBase item: mToolbarItemsFirstRow)
						{
							item.writeToPage(mVariableName, pageContext, mBundle);
						}
					}
				}
			}
			else if (tagStyle == TagStyle.RUNMODE_ONLY && mTarget == null) 
			{
				// Written only when no target id was given; doEndTag sends its output to this div.
				out.println("<div id='" + mVariableName + ":runmodeTarget' class='CodeMirror cm-s-default cm-s-lui' style='background-color: inherit; height: inherit;'></div>");
			} 
		}
		catch (IOException io)
		{
			// Write failures are logged with the stack trace and rethrown as JspException.
			LUIMain.sLogger.logAndNotify("Unable to write content for CodeMirror Editor: " + Util.getStackTrace(io));
			throw new JspException(io);
		}

		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Closes the markup opened in doStartTag, then writes the settings script. The session User
	 * feeds the subscriber-page image URL, the secure-protocol flag and the default-image host.
	 */
	@Override
	public int doEndTag(
		) throws JspException
	{
		try
		{
			HttpSession session = pageContext.getSession();
			User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			JspWriter out = pageContext.getOut();
			TagStyle tagStyle = getTagStyle();
			
			// END THE TOOLBAR AND THE TEXT AREA

			if (tagStyle == TagStyle.FULL || tagStyle == TagStyle.HTML_ONLY)
			{
				if (!mNoToolbar)
				{
					if (mToolbarItemsSecondRow != null)
					{
						out.println("<span class='cm-toolbarHorizontalLine'></span>");
						for (ToolbarItemBase item: mToolbarItemsSecondRow)
						{
							item.writeToPage(mVariableName, pageContext, mBundle);
						}
					}	
					// Closes the toolbar div that doStartTag opened.
					out.println("</div>");
				}
				
				// The textarea is hidden; the script looks it up by the id editField_ plus the
				// variable name.
				out.print("<textarea id='editField_");
				out.print(mVariableName);
				out.print("' style='visibility: hidden;'");
				if (mPlaceholderTextKey != null && !mPlaceholderTextKey.isEmpty())
				{
					out.print(" placeholder='");
					out.print(Util.encodeHTMLString(mBundle.getString(mPlaceholderTextKey)));
					out.print("'");
				}
				out.println("></textarea>");		
				out.println("</div>");
			}
			
			// MORE SCRIPTS
			
			if (tagStyle != TagStyle.HTML_ONLY)
			{
				// The image base URL is used only by the SUBSCRIBER_PAGE image markup.
				String imageBaseUrl = HostedUtil.getSubscriberPagesServerContext(user) + "/img/pic";
				PreferencesUser pref = PreferencesUser.getFromSession(session);

				out.println("<script type='text/javascript'>");
				// Localized strings needed by the client script are emitted ahead of the editor
				// construction.
				ScriptTextTag.writeString(out, "codemirror.msg.personalizedLogo", mBundle);
				ScriptTextTag.writeString(out, "codemirror.msg.defaultImage", mBundle);
				ScriptTextTag.writeString(out, "codemirror.msg.deletedLandingPage", mBundle);
				ScriptTextTag.writeString(out, "codemirror.msg.templateBlock", mBundle);
				ScriptTextTag.writeString(out, "codemirror.msg.clickToReplaceImage", mBundle);
				ScriptTextTag.writeString(out, "codemirror.msg.clickToReplaceVideo", mBundle);
				ScriptTextTag.writeString(out, "codemirror.msg.clickToEditCondition", mBundle);
				ScriptTextTag.writeString(out, "codemirror.label.find", mBundle);
				ScriptTextTag.writeString(out, "codemirror.label.caseSensitive", mBundle);
				ScriptTextTag.writeString(out, "codemirror.label.replaceWhat", mBundle);
				ScriptTextTag.writeString(out, "codemirror.label.replaceWith", mBundle);
				ScriptTextTag.writeString(out, "codemirror.label.replaceAll", mBundle);
				ScriptTextTag.writeString(out, "codemirror.label.replaceOccurence", mBundle);
				ScriptTextTag.writeString(out, "codemirror.label.yes", mBundle);
				ScriptTextTag.writeString(out, "codemirror.label.no", mBundle);
				ScriptTextTag.writeString(out, "codemirror.label.stop", mBundle);
				ScriptTextTag.writeString(out, "codemirror.msg.todo", mBundle);
				
				// The arguments are positional and each ends with a comma except the landing-pages
				// one, so adding, removing or reordering an argument here must be matched in the
				// CodeMirrorSettings constructor.
				out.print("var " + mVariableName + "=createCodeMirror(new CodeMirrorSettings(");
				out.print("'" + session.getId() + "',"); // sessionId
				out.print("'" + mValueField + "',"); // valueField
				out.print("'" + mVariableName + "',"); // variable
				
				out.print(mVisible + ","); // visible
				out.print("'" + mMode + "',"); // mode
				out.print(mStartDirty + ","); // startDirty
				out.print("'" + mCKEditorBuddy + "',"); // buddy
				out.print(mIsReadOnly + ","); // readOnly
				// RUNMODE_ONLY always sends false. Otherwise an explicit setShowLineNumbers value
				// wins, and failing that the preference under mPrefKey is used, defaulting to
				// true; with no setter call and no stored preference this prints "true,".
				out.print((tagStyle == TagStyle.RUNMODE_ONLY)? "false,": ((mShowLineNumbers != null? mShowLineNumbers: pref.get(mPrefKey, PreferencesUser.Entry.LINE_NUMBERS, true)) + ",")); // lineNumbers
				// Same order of precedence as line numbers, except that RUNMODE_ONLY sends null.
				out.print((tagStyle == TagStyle.RUNMODE_ONLY)? "null,": ((mEnableLineWrapping != null? mEnableLineWrapping: pref.get(mPrefKey, PreferencesUser.Entry.LINE_WRAPPING, true)) + ",")); // lineWrapping
				out.print(mIncludeFind + ","); // find
				out.print(mIncludeAutoComplete + ","); // autocomplete

				out.print(mIncludeImageButton + ","); // image
				out.print(mHighlightTrackableLinks + ","); // highlightTrackableLinks
				out.print(mHighlightBBLines + ","); // highlightBBLines
				// True when the editor has no frame, not when it has one.
				out.print((mFrame == Frame.NONE) + ","); // frame
				out.print(mSingleLine + ","); // singleLine
				out.print(mNoToolbar + ","); // noToolbar
				out.print(toolbarItemsToJSON() + ","); // items
				out.print((mWidgets != Widgets.NONE) + ","); // usesWidgets
				// RUNMODE_ONLY sends null; every other style reads mPrefKey.mName.
				out.print((tagStyle == TagStyle.RUNMODE_ONLY)? "null,": ("'" + Util.encodeStringForJavaScript(mPrefKey.mName) + "',")); // prefKey
				out.print((mDropInOpeningTag != null && !mDropInOpeningTag.isEmpty())? "'" + Util.encodeStringForJavaScript(mDropInOpeningTag) + "',": "null,"); // dropInOpeningTag
				out.print((mDropInClosingTag != null && !mDropInClosingTag.isEmpty())? "'" + Util.encodeStringForJavaScript(mDropInClosingTag) + "',": "null,"); // dropInClosingTag
				out.print(Util.convertToJavaScriptArrayString(mMergeFields, '"', ',') + ",");
				if (mDropIns != null && mDropIns.length() > 2 && mDropIns.charAt(0) == '/')
				{
					out.print(mDropIns + ",");
				}
				else
				{
					out.print(Util.convertToJavaScriptArrayString(mDropIns, '"', ',') + ",");
				}
				// "sessionVector:" is 14 characters long, so "sessionVector:myList" reads
				// attribute "myList". The attribute is removed after it is read, so a second
				// render gets null for it.
				if (mPlaceholders != null && mPlaceholders.startsWith("sessionVector:"))
				{
					final String placeholdersKey = mPlaceholders.substring(14);
					@SuppressWarnings("unchecked")
					Vector<String> placeholderValues = (Vector<String>)session.getAttribute(placeholdersKey);
					out.print((placeholderValues == null? "null": Util.convertToJavaScriptArrayString(placeholderValues.iterator())) + ",");
					session.removeAttribute(placeholdersKey);
				}
				else
				{
					out.print(Util.convertToJavaScriptArrayString(mPlaceholders, '"', ',') + ",");
				}
				
				// KEYBOARD SHORTCUTS (optional array of commands)
				
				if (tagStyle != TagStyle.RUNMODE_ONLY && mKeyboardShortcuts != null && !mKeyboardShortcuts.isEmpty())
				{
					// Writes an object literal mapping key names to commands; the first flag keeps
					// a comma from coming before the first pair.
					out.print("{");
					boolean first = true;
					String userAgent = ((HttpServletRequest)pageContext.getRequest()).getHeader("user-agent");
					// For Mac user agents, "Ctrl" in a key name is changed to "Cmd", so "Ctrl-S"
					// becomes "Cmd-S".
					boolean isMac = (userAgent != null && (Util.indexIn(userAgent, "mac", 0, true) > -1));
					for (Pair<String,String> shortcut: mKeyboardShortcuts)
					{
						if (first == false)
						{
							out.print(",");
						}
						out.print("'"); // INSIDE QUOTES!
						// On a Mac, Ctrl shortcuts use Cmd instead
						out.print(Util.encodeStringForJavaScript(isMac? shortcut.mFirst.replace("Ctrl", "Cmd"): shortcut.mFirst));
						out.print("':'"); // INSIDE QUOTES!
						out.print(Util.encodeStringForJavaScript(shortcut.mSecond));
						out.print("'"); // INSIDE QUOTES!
						first = false;
					}
					out.print("},");
				}
				else
				{
					// Shortcuts are sent as null for RUNMODE_ONLY even if some were added.
					out.print("null,");
				}

				// LUI HREF VALIDATION
				
				out.print(LUIMain.isSecureProtocolUsed(user) + ",");

				// LUI MODE CONFIG
				
				out.print((mNoIndentBlockStartMarker != null && mNoIndentBlockEndMarker != null)? "'" + mNoIndentBlockStartMarker + "','" + mNoIndentBlockEndMarker + "'," : "null,null,");
				
				// image markup
				switch (mImageMarkup)
				{
					case EMAIL:
						out.print("'/lui/html;jsessionid=" + session.getId() + "',");
						out.print('[');
						// SESSION_ID is replaced by the real session id before escaping. The
						// pattern matches "&amp;"-escaped URLs as they appear in HTML source.
						out.print("new RegExp('" + Util.encodeStringForJavaScript(URL_REGEXP_FOR_EMAIL_IMAGE.replace("SESSION_ID", session.getId())) + "', 'g')");
						out.print(',');
						out.print("new RegExp('" + Util.encodeStringForJavaScript(LUIMain.getServerProtocolAndHost(user).replace(".", "\\.") + "(/lui/images/default(2|3|2_640|3_640|4_640|Logo).png)") + "', 'g')");
						out.print("],");
						break;
					// SESSION_ID is replaced by the real session id before escaping, as it is for
					// EMAIL.
					case STATIONERY:
						out.print("'/lui/html;jsessionid=" + session.getId() + "',");
						out.print('[');
						out.print("new RegExp('" + Util.encodeStringForJavaScript(URL_REGEXP_FOR_STATIONERY_IMAGE.replace("SESSION_ID", session.getId())) + "', 'g')");
						out.print("],");
						break;
					// HOST_NAME is replaced by the image base URL with its dots escaped, so that
					// they match literally in the regular expression.
					case SUBSCRIBER_PAGE:
						out.print("'" + Util.encodeStringForJavaScript(imageBaseUrl) + "',");
						out.print('[');
						out.print("new RegExp('" + Util.encodeStringForJavaScript(URL_REGEXP_FOR_SUBSCRIBER_PAGE_IMAGE.replace("HOST_NAME", imageBaseUrl.replace(".", "\\."))) + "', 'g')");
						out.print(',');
						out.print("new RegExp('" + Util.encodeStringForJavaScript(URL_REGEXP_FOR_SUBSCRIBER_PAGE_LOGO) + "', 'g')");
						out.print("],");
						break;
					// Template images are cid: references, so no base URL is sent.
					case TEMPLATE:
						out.print("null,");
						out.print('[');
						out.print("new RegExp('" + Util.encodeStringForJavaScript(URL_REGEXP_FOR_TEMPLATE_IMAGE) + "', 'g')");
						out.print("],");
						break;
					case NONE:
						out.print("null,null,");
						break;
					default:
						break;
				}
				
				// HOSTED ATTACHMENTS
				
				if (mHostedAttachmentsSupported)
				{
					// Sends a URL template with a {0} slot plus the hosted-attachment placeholder
					// pattern, as an object literal.
					out.print("{");
					out.print("\"genericUrl\":\"");
					out.print(Util.encodeStringForJavaScript("http://download/?L-Soft.Hosted.Attachment:{0}/"));
					out.print("\",");
					out.print("\"urlRegExp\":new RegExp(\"");
					out.print(Util.encodeStringForJavaScript(HostedAttachment.PLACEHOLDER_URL_PATTERN.pattern()));
					out.print("\", \"g\")");
					out.print("},");
				}
				else
				{
					out.print("null,");
				}
				
				// LANDING PAGES
				
				ContentBaseForm.outputLandingPagesAsJavascript(mLandingPagesSupplier, text -> {
						// The callback cannot throw the checked IOException, so a write failure
						// inside it is dropped instead of becoming a JspException.
						try
						{
							out.print(text);
						}
						catch (IOException e)
						{
							// Ignore
						}
					}, true);
				
				// Closes both the CodeMirrorSettings constructor and the createCodeMirror call.
				out.println("));");

				// Only FULL initialises the editor; SCRIPT_ONLY just creates the variable.
				if (tagStyle == TagStyle.FULL)
				{
					out.println(mVariableName + ".init(" + mAutoFocus + ");");
				}
				else if (tagStyle == TagStyle.RUNMODE_ONLY)
				{
					// The text is escaped for a JavaScript string and coloured into mTarget, or
					// into the default runmodeTarget div when no target was given.
					out.print(mVariableName + ".writeWithSyntaxColoring('");
					out.print(Util.encodeStringForJavaScript(mText));
					out.print("', '" + (mTarget != null? mTarget: (mVariableName + ":runmodeTarget")) + "');");
				}
				out.println("</script>");
			}
		}
		catch (IOException io)
		{
			LUIMain.sLogger.logAndNotify("Unable to write content for CodeMirror Editor: " + Util.getStackTrace(io));
			throw new JspException(io);
		} 
		catch (ParseException e)
		{
			// ParseException and InvalidUsageException come from the calls in the script section;
			// like IO errors, they are logged and wrapped.
			LUIMain.sLogger.logAndNotify("Unable to write content for CodeMirror Editor: " + Util.getStackTrace(e));
			throw new JspException(e);
		}
		catch (InvalidUsageException e)
		{
			LUIMain.sLogger.logAndNotify("Unable to write content for CodeMirror Editor: " + Util.getStackTrace(e));
			throw new JspException(e);
		}

		return EVAL_PAGE;
	}
	
	/**
	 * Returns "null" when neither list exists, for example with mNoToolbar set; otherwise it
	 * returns one brace-enclosed object holding the entries from both rows.
	 */
	private String toolbarItemsToJSON(
		)
	{
		if (mToolbarItemsFirstRow == null && mToolbarItemsSecondRow == null)
		{
			return "null";
		}
		StringBuilder sb = new StringBuilder(); 
		sb.append('{');
		if (mToolbarItemsFirstRow != null)
		{
			for (ToolbarItemBase item: mToolbarItemsFirstRow)
			{
				// The first entry sees a length of 1 (just "{") and gets no comma; once any item
				// has appended something, every later item is told to add one.
				item.appendAsJSON(sb, sb.length() > 1);
			}
		}	
		if (mToolbarItemsSecondRow != null)
		{
			for (ToolbarItemBase item: mToolbarItemsSecondRow)
			{
				item.appendAsJSON(sb, sb.length() > 1);
			}
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Creates the list on first use and keeps pairs in the order added. A key added twice is
	 * written twice, and in a JavaScript object literal the later entry takes effect.
	 */
	public void addKeyboardShortcut(
			String key,
			String command
		)
	{
		if (mKeyboardShortcuts == null)
		{
			mKeyboardShortcuts = new Vector<Pair<String, String>>();
		}
		mKeyboardShortcuts.add(new Pair<String, String>(key, command));
	}
	
	// SETTERS
	
	public void setVariableName(
		String variableName
		)
	{
		mVariableName = variableName;
	}
	
	public void setValueField(
			String valueField
			)
	{
		mValueField = valueField;
	}
	
	public void setPlaceholderTextKey(
			String textKey
		)
	{
		mPlaceholderTextKey = textKey;
	}
	
	public void setVisible(
		boolean visible
		)
	{
		mVisible = visible;
	}

	public void setAutoFocus(
		boolean contentFocus
		)
	{
		mAutoFocus = contentFocus;
	}

	public void setStartDirty(
			boolean startDirty
		)
	{
		mStartDirty = startDirty;
	}	
	
	public void setMode(
		Mode mode
		)
	{
		mMode = mode;
	}

	public void setPreviewScript(
		String previewScript
		)
	{
		mPreviewScript = previewScript;
	}

	/**
	 * Null is stored as NONE, so the other code never sees a null buddy.
	 */
	public void setCkEditorBuddy(
			CKEditorBuddy buddy
		)
	{
		if (buddy == null)
		{
			mCKEditorBuddy = CKEditorBuddy.NONE;
		}
		else
		{
			mCKEditorBuddy = buddy;
		}
	}
	
	public void setReadOnly(
		boolean readOnly
		)
	{
		mIsReadOnly = readOnly;
	}

	public void setIncludeFind(
		boolean includeFind
		)
	{
		mIncludeFind = includeFind;
	}
	
	public void setIncludeAutoComplete(
			boolean includeAutoComplete
		)
	{
		mIncludeAutoComplete = includeAutoComplete;
	}

	public void setIncludeRunMode(
			boolean runMode
		)
	{
		mIncludeRunMode = runMode;
	}
	
	public void setIncludeImageButton(
		boolean includeImageButton
		)
	{
		mIncludeImageButton = includeImageButton;
	}
	
	public void setIncludeColorPickerButton(
			boolean includeColorPickerButton
		)
	{
		mIncludeColorPickerButton = includeColorPickerButton;
	}
	
	public void setIncludeFontPickerButton(
			boolean includeFontPickerButton
		)
	{
		mIncludeFontPickerButton = includeFontPickerButton;
	}

	/**
	 * Once called, the value overrides the user's preference, because the field is no longer null.
	 */
	public void setShowLineNumbers(
			boolean showLineNumbers
		)
	{
		mShowLineNumbers = showLineNumbers;
	}

	public void setEnableLineWrapping(
			boolean enableLineWrapping
		)
	{
		mEnableLineWrapping = enableLineWrapping;
	}
	
	public void setFrame(
		Frame frame
		)
	{
		mFrame = frame;
	}
	
	public void setHighlightTrackableLinks(
		boolean highlightTrackableLinks
		)
	{
		mHighlightTrackableLinks = highlightTrackableLinks;
	}

	public void setHighlightBBLines(
			boolean highlightBBLines
		)
	{
		mHighlightBBLines = highlightBBLines;
	}
	
	public void setDropInOpeningTag(
			String dropInOpeningTag
		)
	{
		mDropInOpeningTag = dropInOpeningTag;
	}
	
	public void setDropInClosingTag(
			String dropInClosingTag
		)
	{
		mDropInClosingTag = dropInClosingTag;
	}
	
	public void setDropIns(
			String dropIns
		)
	{
		mDropIns = dropIns;
	}
	
	public void setMergeFields(
			String mergeFields
		)
	{
		mMergeFields = mergeFields;
	}
	
	public void setPlaceholders(
		String placeholders
		)
	{
		mPlaceholders = placeholders;
	}

	public void setImageMarkup(
			ImageMarkup imageMarkup
		)
	{
		mImageMarkup = imageMarkup;
	}
	
	public void setHostedAttachmentsSupported(
		boolean supported
		)
	{
		mHostedAttachmentsSupported = supported;
	}

	/**
	 * An empty marker is stored as null, which suppresses both markers; a null argument throws
	 * NullPointerException at isEmpty.
	 */
	public void setNoIndentBlockStartMarker(
			String marker
		)
	{
		mNoIndentBlockStartMarker = marker.isEmpty()? null: marker;
	}

	public void setNoIndentBlockEndMarker(
			String marker
		)
	{
		mNoIndentBlockEndMarker = marker.isEmpty()? null: marker;
	}
	
	public void setWidgets(
			Widgets widgets
		)
	{
		mWidgets = widgets;
	}

	public void setSingleLine(
			boolean singleLine
		)
	{
		mSingleLine = singleLine;
	}
	
	public void setNoToolbar(
			boolean noToolbar
		)
	{
		mNoToolbar = noToolbar;
	}
	
	public void setPrefKey(
			PreferencesUser.Key prefKey
		)
	{
		mPrefKey = prefKey;
	}
	
	public void setToolbarMessage(
			String toolbarMessage
		)
	{
		mToolbarMessage = toolbarMessage;
	}
	
	/**
	 * Read only in the RUNMODE_ONLY style, as the text to colour.
	 */
	public void setText(
			String text
		)
	{
		mText = text;
	}
	
	public void setTarget(
			String target
		)
	{
		mTarget = target;
	}
	
	public void setLandingPagesSupplier(
			Supplier<LandingPages> landingPagesSupplier
		)
	{
		mLandingPagesSupplier = landingPagesSupplier;
	}
	
	/**
	 * Writes nothing for NONE; otherwise widgets.js comes first, followed by the scripts each flag
	 * selects. SWITCH_BOX_ONLY, for example, yields widgets.js, switchBox.js and, when
	 * writeWarning is set, the do-not-edit warning text.
	 */
	public static void renderWidgetScriptTags(
			@NotNull Widgets widgets,
			boolean writeWarning,
			@NotNull PageContext pageContext,
			@NotNull ResourceBundle bundle
		) throws JspException, IOException
	{
		if (widgets != Widgets.NONE)
		{
			JavascriptTag.render(pageContext, "/js/widgets/widgets.js");
			if (widgets.mIncludeTemplateBlockWidget)
			{
				JavascriptTag.render(pageContext, "/js/widgets/templateBlock.js");
			}
			if (widgets.mIncludeYouTubeWidget)
			{
				JavascriptTag.render(pageContext, "/js/widgets/youTube.js");
			}
			if (widgets.mIncludeButtonWidget)
			{
				JavascriptTag.render(pageContext, "/js/widgets/button.js");
			}
			if (widgets.mIncludeSwitchBoxWidget)
			{
				JavascriptTag.render(pageContext, "/js/widgets/switchBox.js");
			}
			if (widgets.mIncludeFluidWidgets)
			{
				JavascriptTag.render(pageContext, "/js/widgets/contentBox.js");
				JavascriptTag.render(pageContext, "/js/widgets/imageBox.js");
				JavascriptTag.render(pageContext, "/js/widgets/imageContentBox.js");
				JavascriptTag.render(pageContext, "/js/widgets/twoColumnLayout.js");
			}
			if (writeWarning && (widgets.mIncludeFluidWidgets || widgets.mIncludeSwitchBoxWidget))
			{
				JspWriter out = pageContext.getOut();
				out.println("<script>");
				out.print("WidgetTag.sDoNotEditWarningText = '");
				out.print(Util.encodeStringForJavaScript(bundle.getString("codemirror.msg.doNotEditHere")));
				out.println("';");
				out.println("</script>");
			}
		}
	}
	
	/**
	 * Builds script tags into a string rather than the page, with fixed /lui paths. widgets.js is
	 * appended for every value, including NONE, and switchBox.js and the warning are appended only
	 * when the fluid widgets are.
	 */
	public static void appendWidgetScriptTags(
			@NotNull StringBuilder sb, 
			@NotNull Widgets widgets,
			@NotNull ResourceBundle bundle
		)
	{
		sb.append("<script type='text/javascript'"
				).append(" src='/lui/js/widgets/widgets.js'>"
				).append("</script>\r\n");
		if (widgets.mIncludeTemplateBlockWidget)
		{
			sb.append("<script type='text/javascript'"
					).append(" src='/lui/js/widgets/templateBlock.js'>"
					).append("</script>\r\n");
		}
		if (widgets.mIncludeYouTubeWidget)
		{
			sb.append("<script type='text/javascript'"
					).append(" src='/lui/js/widgets/youTube.js'>"
					).append("</script>\r\n");
		}
		if (widgets.mIncludeButtonWidget)
		{
			sb.append("<script type='text/javascript'"
					).append(" src='/lui/js/widgets/button.js'>"
					).append("</script>\r\n");
		}
		if (widgets.mIncludeFluidWidgets)
		{
			sb.append("<script type='text/javascript'"
					).append(" src='/lui/js/widgets/contentBox.js'>"
					).append("</script>\r\n");
			sb.append("<script type='text/javascript'"
					).append(" src='/lui/js/widgets/imageBox.js'>"
					).append("</script>\r\n");
			sb.append("<script type='text/javascript'"
					).append(" src='/lui/js/widgets/imageContentBox.js'>"
					).append("</script>\r\n");
			sb.append("<script type='text/javascript'"
					).append(" src='/lui/js/widgets/twoColumnLayout.js'>"
					).append("</script>\r\n");
			sb.append("<script type='text/javascript'"
					).append(" src='/lui/js/widgets/switchBox.js'>"
					).append("</script>\r\n");
			// The warning script goes into the builder, not pageContext, so the caller decides
			// where it ends up.
			sb.append("<script type='text/javascript'>"); // not writing pageContext
			sb.append("WidgetTag.sDoNotEditWarningText = '");
			sb.append(Util.encodeStringForJavaScript(bundle.getString("codemirror.msg.doNotEditHere")));
			sb.append("';");
			sb.append("</script>\r\n");
		}
	}
	
}
