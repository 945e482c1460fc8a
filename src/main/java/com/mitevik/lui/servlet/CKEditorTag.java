/*
 * Renders a rich-text editor into a JSP page. The setters store the tag attributes in fields, and
 * doEndTag reads them to write, in order: the editor script includes, a host div holding a hidden
 * textarea, and one inline statement, ckEditor.init(new CKEditorSettings(...)). The static
 * getCKEditorInitScript builds that statement as a string of positional JavaScript arguments:
 * flags, fonts, HTML entities, color pickers, icon names, localized texts, UI colors, optional
 * hosted-attachment settings and landing pages. Callers without a tag instance, such as
 * getCKEditorInitScriptForEditableDesignTemplateBlocks, can therefore reuse it.
 * getRemovedWidgetPlugins turns a widget selection into the comma list of plugins to drop, and
 * getFormElementsToolbarStateFromPreferences supplies the toolbar state when no attribute gave
 * one.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.gui.UIColors;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.JavascriptTag;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.model.CustomTemplateStyles;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.CustomColorsList;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * JSP tag whose attributes are stored by the setters below and read only in doEndTag, so every
 * setter must have run before the end tag is processed. The widget selection and the preference
 * key have no default and must be set, because doEndTag dereferences both.
 */
public class CKEditorTag extends LUITagBase
{
		/**
		 * Name of the field that holds the HTML content; it becomes the third constructor
		 * argument, written between double quotes as given.
		 */
		private String mValueField;
	/**
	 * Defaults to true. It drives both the CSS display value of the host div and the visible flag
	 * in the settings.
	 */
	private boolean mVisible = true;

/**
 * False unless set; it is forwarded unchanged as the fifth settings argument.
 */
private boolean mReadOnly;

	/**
	 * False unless set; it is forwarded unchanged as the sixth settings argument.
	 */
	private boolean mStartDirty;

	/**
	 * Defaults to true for the tag, while the editable-design-block path always passes false for
	 * this setting.
	 */
	private boolean mFullPage = true;
	/**
	 * False unless set for the tag, while the editable-design-block path always passes true.
	 */
	private boolean mProtectBBLines;

	/**
	 * Null means the attribute was not given, and doEndTag then derives SHOW or HIDE from the user
	 * preferences. NONE can therefore only come from an explicit attribute value.
	 */
	private FormElementsToolbarState mFormElementsToolbar;

	/**
	 * A null or empty value is written into the script as a bare JavaScript null instead of a
	 * quoted string.
	 */
	private String mDropInOpeningTag;

	/**
	 * Null or empty is handled the same way as the opening tag and becomes a bare null argument.
	 */
	private String mDropInClosingTag;
	/**
	 * Serves two purposes: it selects the stored toolbar preference when mFormElementsToolbar is
	 * null, and its name is written into the settings. doEndTag always dereferences it.
	 */
	private PreferencesUser.Key mPrefKey;
	/**
	 * Read twice, first to render the widget script tags and then to derive the plugins to remove.
	 * getRemovedWidgetPlugins requires it to be non-null.
	 */
	private CodeMirrorTag.Widgets mWidgetsToInclude;
	/**
	 * Name of a client function written into the settings. When it is null, a bare null is written
	 * in its place.
	 */
	private String mOnChangeFunction;
	/**
	 * When false, the whole hosted-attachment settings argument is written as null.
	 */
	private boolean mHostedAttachmentsSupported;
	/**
	 * Extra fonts merged into the current user's font list through addAllNotPresent, only at the
	 * moment the init script asks for fonts.
	 */
	private FontList mAdditionalWebFonts;
	/**
	 * Handed on to ContentBaseForm.outputLandingPagesAsJavascript, which writes the final settings
	 * argument.
	 */
	private Supplier<LandingPages> mLandingPagesSupplier;

	/**
	 * Three states of the form elements toolbar button. The constant's name goes into the settings
	 * as a quoted string, so SHOW is written as "SHOW".
	 */
	public enum FormElementsToolbarState
	{
		NONE,
		SHOW,
		HIDE
	}

	/**
	 * Writes the whole editor in a fixed order: the base-path script, the script includes, the
	 * host markup, and finally the inline init script that uses all of them. Each of the three
	 * caught exception types is logged with its stack trace and rethrown wrapped in a
	 * JspException. On success, evaluation of the rest of the page continues.
	 */
	@Override
	public int doEndTag() throws JspException
	{
		// Runs before mBundle is read, because mBundle is passed on as the localized texts for the
		// widget script tags and the init script.
		initBundle();
		try
		{
			// The assert below changes ckeditorPath only as a side effect. With assertions
			// disabled the expression is never evaluated, so the path stays /ckeditor. With
			// assertions enabled and the property not equal to true, the first operand is true and
			// short-circuits the assignment. Only when the property equals true does the
			// assignment run, and because its value is non-null the assertion still passes.
			JspWriter out = pageContext.getOut();

			// Write CKE Editor initialization...

			String ckeditorPath = "/ckeditor";
			// The code version is only used with assertions enabled and the system property set
			assert !"true".equals(System.getProperty("mitevik.erlangen.useCKEditorCodeVersion"))
					|| (ckeditorPath = "/ckeditorCode/ckeditor") != null;

			// An explicit attribute wins. Otherwise the stored preference decides, and that can
			// only yield SHOW or HIDE.
			FormElementsToolbarState formElementsToolbar = mFormElementsToolbar;
			if (formElementsToolbar == null)
			{
				// Reads the session preferences with the same mPrefKey whose name is later passed
				// to the script.
				formElementsToolbar = getFormElementsToolbarStateFromPreferences(mPrefKey, pageContext.getSession());
			}

			// The request is passed on to getCKEditorInitScript, which looks up the user again
			// from the same session for the color settings.
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			// Fetched here so the font supplier lambda below can capture it as an effectively
			// final local variable.
			User user = LUIMain.getFromSessionSafely(request.getSession(), User.SESSION_KEY);
			out.write("<script type=\"text/javascript\">\r\n");
			// CKEditor reads the global CKEDITOR_BASEPATH when its core script loads, so this
			// assignment must come before the ckeditor.js include. With the default path the value
			// is /lui/ckeditor/.
			out.write("CKEDITOR_BASEPATH=\"/lui" + ckeditorPath + "/\";\r\n");
			out.write("</script>\r\n");

			// Every include is written before the inline init script further down, so the browser
			// has loaded these scripts by the time that script runs.
			JavascriptTag.render(pageContext, "/js/ckEditor.js");
			// The core script comes from the same ckeditorPath as the base path, so the
			// code-version switch moves both together.
			JavascriptTag.render(pageContext, ckeditorPath + "/ckeditor.js"); // use the common core (client and code version)
			JavascriptTag.render(pageContext, "/js/colorpicker.js");
			// Uses the same mWidgetsToInclude that getRemovedWidgetPlugins reads when the init
			// script is built.
			CodeMirrorTag.renderWidgetScriptTags(mWidgetsToInclude, true, pageContext, mBundle);

			// When mVisible is false the div is still written, only with display:none, so the
			// textarea inside it exists in either case.
			out.write("<div id=\"ckEditorDiv\" style=\"display:" + (mVisible ? "block" : "none") + ";\">\r\n");
			// Hidden with visibility rather than display, which keeps the textarea's layout space.
			// Its id is fixed, so the page holds one such editor per id.
			out.write("<textarea id=\"ckEditorEditField\" style=\"visibility: hidden;\"></textarea>\r\n");

			// Closes the host div before the inline script starts, so the markup above is already
			// parsed when that script runs.
			out.write("</div>\r\n");
			out.write("<script type=\"text/javascript\">\r\n");
			// Both block flags are false here, and styles is null, which makes the template-colors
			// argument null. The font supplier is a lambda, so the user's font list is loaded and
			// merged with mAdditionalWebFonts only when the builder calls get on it.
			out.write(getCKEditorInitScript(false, false, mValueField, mVisible, mReadOnly, mStartDirty, mFullPage,
					mProtectBBLines, mDropInOpeningTag, mDropInClosingTag, formElementsToolbar,
					() -> FontList.get(user).addAllNotPresent(mAdditionalWebFonts), null,
					getRemovedWidgetPlugins(mWidgetsToInclude), mOnChangeFunction, mHostedAttachmentsSupported,
					mLandingPagesSupplier, mPrefKey, mBundle, request));
			out.write("</script>\r\n");
		}
		catch (InvalidUsageException | InternalServerException | IOException e)
		{
			// Records the full stack trace before rethrowing. The JspException keeps the original
			// exception as its cause.
			LUIMain.sLogger.logAndNotify("Unable to write content for CodeMirror Editor: " + Util.getStackTrace(e));
			throw new JspException(e);
		}

		// EVAL_PAGE tells the container to go on processing the rest of the JSP after this tag.
		return EVAL_PAGE;
	}

	/**
	 * @param valueField the field where the HTML content can be stored
	 * @param dropInOpeningTag dropin tag (the opening tag only)
	 * @param dropInClosingTag dropin tag (the closing tag only)
	 * @param prefKey preference key
	 * @param formElementsToolbar show toolbar button for form elements, hide toolbar button for form elements
	 * @param styles styles supplying the fonts and the template colors
	 * @param onChangeFunction function to call when a change occurs
	 * @param hostedAttachmentsSupported hosted attachments supported for this area?
	 * @param landingPagesSupplier landing pages supplier
	 * @param r localized texts
	 * @return the init script to initialize the CKEditor in edit-able blocks
	 * @throws InternalServerException for serious internal server errors
	 * @throws InvalidUsageException in case of invalid usage
	 */
	public static String getCKEditorInitScriptForEditableDesignTemplateBlocks(String valueField, String dropInOpeningTag,
			String dropInClosingTag, FormElementsToolbarState formElementsToolbar, CustomTemplateStyles styles,
			String onChangeFunction, boolean hostedAttachmentsSupported, Supplier<LandingPages> landingPagesSupplier,
			PreferencesUser.Key prefKey, LUIResources r, HttpServletRequest request)
			throws InternalServerException, InvalidUsageException
	{
		// Fixed choices for editable design blocks: both block flags and protectBBLines are true,
		// and the editor is visible, not read-only, not start-dirty and not a full page. Fonts and
		// template colors both come from styles. The bound method reference styles::getFontList is
		// evaluated at once, so a null styles throws a NullPointerException here.
		// ALL_EXCEPT_TEMPLATE decides which widget plugins are removed.
		return getCKEditorInitScript(true, true, valueField, true, false, false, false, true, dropInOpeningTag,
				dropInClosingTag, formElementsToolbar, styles::getFontList, styles,
				getRemovedWidgetPlugins(CodeMirrorTag.Widgets.ALL_EXCEPT_TEMPLATE), onChangeFunction,
				hostedAttachmentsSupported, landingPagesSupplier, prefKey, r, request);
	}

	/**
	 * @param templateBlocks whether to include template blocks
	 * @param editableBlocks whether to include the editable design template blocks
	 * @param valueField the field where the HTML content can be stored
	 * @param visible is the field visible?
	 * @param readOnly is the field read only?
	 * @param startDirty Make all changes to the field be considered content changes to prevent them from being
	 *        accidentally ignored
	 * @param fullPage whether to generate and handle a complete HTML page
	 * @param protectBBLines whether to protect BB lines
	 * @param dropInOpeningTag dropin tag (the opening tag only)
	 * @param dropInClosingTag dropin tag (the closing tag only)
	 * @param formElementsToolbar show toolbar button for form elements, hide toolbar button for form elements
	 * @param fontSupplier supplies the current web fonts for use by CKEditor
	 * @param styles style definitions, if any
	 * @param removeWidgetPlugins name of the widget plugins to remove (e.g. "templateblock,fluidbutton")
	 * @param onChangeFunction function to call when a change occurs
	 * @param hostedAttachmentsSupported whether hosted attachments are supported
	 * @param landingPagesSupplier supplier of the landing pages
	 * @param prefKey the preference key
	 * @param r localized texts
	 * @return the init script
	 * @throws InternalServerException for serious internal server errors
	 * @throws InvalidUsageException in case of invalid usage
	 */
	public static String getCKEditorInitScript(boolean templateBlocks, boolean editableBlocks, String valueField,
			boolean visible, boolean readOnly, boolean startDirty, boolean fullPage, boolean protectBBLines,
			String dropInOpeningTag, String dropInClosingTag, FormElementsToolbarState formElementsToolbar,
			Supplier<FontList> fontSupplier, CustomTemplateStyles styles, String removeWidgetPlugins,
			String onChangeFunction, boolean hostedAttachmentsSupported, Supplier<LandingPages> landingPagesSupplier,
			PreferencesUser.Key prefKey, LUIResources r, HttpServletRequest request)
			throws InternalServerException, InvalidUsageException
	{

		// The method builds one JavaScript statement whose constructor arguments are positional.
		// Each section appended below is one argument, and optional ones are written as a bare
		// null rather than left out, so every later argument keeps its position; adding, removing
		// or reordering a section changes every position after it. The default here is the
		// unquoted literal null, and the assert below replaces it with a quoted plugin list under
		// the same assertion and property conditions as in doEndTag.
		String usedPlugins = "null";
		// The plugin list is only passed for the code version (assertions enabled and the system property set)
		assert !"true".equals(System.getProperty("mitevik.erlangen.useCKEditorCodeVersion"))
				|| (usedPlugins = "\"codemode,designmode,fluidcontentbox,fluidimagebox,fluidimagecontentbox,fluidtwocolumnlayout,fluidbutton,fluidswitchbox,formelementstoolbar,templateblock,basicstyles,bidi,blockquote,button,clipboard,colorbutton,colordialog,contextmenu,dialog,dialogadvtab,dialogui,div,docprops,enterkey,entities,fakeobjects,find,floatingspace,floatpanel,font,format,forms,horizontalrule,htmlwriter,image,indent,indentlist,justify,lineutils,link,list,listblock,liststyle,magicline,menu,newpage,notification,panel,panelbutton,pastefromword,pastetext,removeformat,richcombo,selectall,sharedspace,showblocks,showborders,specialchar,stylescombo,tab,table,tableresize,tableselection,tabletools,toolbar,undo,widget,widgetselection,wysiwygarea\"") != null;

		// Locale.getLanguage returns an empty string when the locale has no language, as
		// Locale.ROOT does. That case falls back to en, while a German locale yields de unchanged.
		String language = r.getLocale().getLanguage();

		if (language.isEmpty()) // default
		{
			language = "en";
		}

		StringBuilder result = new StringBuilder();

		// Arguments one and two are the block flags and argument three is the quoted valueField.
		// Arguments four to eight are the visible, readOnly, startDirty, fullPage and
		// protectBBLines flags as bare true or false literals.
		result.append("ckEditor.init(new CKEditorSettings(");
		result.append(templateBlocks).append(',');
		result.append(editableBlocks).append(',');
		result.append('"').append(valueField).append("\",");
		result.append(visible).append(',');
		result.append(readOnly).append(',');
		result.append(startDirty).append(',');
		result.append(fullPage).append(',');
		result.append(protectBBLines).append(',');
		// Argument nine is the quoted language. Argument ten is the plugin list, either a bare
		// null or the quoted list set by the assert. In argument eleven a null removeWidgetPlugins
		// becomes an empty quoted string, not null.
		result.append('"').append(language).append("\",");
		result.append(usedPlugins).append(',');
		result.append('"').append(removeWidgetPlugins != null ? removeWidgetPlugins : "").append("\",");
		// Argument twelve is the enum name in double quotes, for example "HIDE". StringBuilder
		// would turn a null state into the text null inside the quotes.
		result.append('"').append(formElementsToolbar).append("\",");
		// Argument thirteen. The supplier is invoked only here, so any font loading done inside
		// the caller's lambda happens at this point. The text returned by getFontsForCKEditor is
		// inserted without further quoting.
		result.append(fontSupplier.get().getFontsForCKEditor()).append(',');
		// Argument fourteen puts the escaped preference key name in single quotes, and prefKey
		// must be non-null.
		result.append('\'').append(Util.encodeStringForJavaScript(prefKey.mName)).append("',");
		// Arguments fifteen and sixteen follow the same rule: null or empty becomes a bare null,
		// and anything else becomes an escaped, double-quoted string.
		result.append(dropInOpeningTag == null || dropInOpeningTag.isEmpty() ? "null," : "\""
				+ Util.encodeStringForJavaScript(dropInOpeningTag) + "\",");
		result.append(dropInClosingTag == null || dropInClosingTag.isEmpty() ? "null," : "\""
				+ Util.encodeStringForJavaScript(dropInClosingTag) + "\",");

		// Argument seventeen is an object literal that maps each HTML entity name to its
		// character. The character is written as its numeric code, so for an entity whose
		// character is an ampersand the pair reads "name": String.fromCharCode(38).
		result.append('{');

		// Add first the html entities
		Iterator<String> entities = ContentTransformationUtil.getHTMLEntities();
		// Walks the entities in the iterator's order. The builder adds no entries beyond those the
		// iterator returns.
		while (entities.hasNext())
		{
			String entity = entities.next();
			result.append('\"').append(entity).append("\": String.fromCharCode(") // fromCharCode to get the entity character
					.append((int) ContentTransformationUtil.getHTMLEntityChar(entity)).append(')');

			// Commas go only between pairs, so the last pair has none and an empty iterator gives
			// just {}.
			if (entities.hasNext())
			{
				result.append(',');
			}
		}
		result.append("},");

		// Argument eighteen is a fixed integer literal. Argument nineteen then opens a
		// double-quoted string into which the color picker helper writes its init script, closed
		// again after the call.
		result.append(14).append(',');
		result.append('"');
		// Looked up from the request's session. The user is passed to the color picker script and
		// also used to load the personal colors below.
		User user = LUIMain.getFromSessionSafely(request.getSession(), User.SESSION_KEY);
		// Writes directly into result, not into a separate string, so the script lands inside the
		// open quote. The arguments are the picker name, container id, the number 250, a light
		// grey theme color, true, the user and the localized texts.
		ColorPickerTag.appendColorPickerInitScript(
				result,
				"colorpicker",
				"ckEditorColorpickerContainer",
				250,
				UIColors.Theme.GREY_LIGHT2.mHTMLColor,
				true,
				user,
				r);
		result.append("\",");

		// Argument twenty carries the template colors. They are written only when styles exist,
		// report customizable colors and return a non-null color set. The two other cases each
		// write a bare null to keep the position.
		if (styles != null && styles.hasAnyCustomizableColors())
		{
			// A TreeSet iterates in its sort order, so the template color swatches always come out
			// in the same order for the same set.
			TreeSet<String> thumbnailColors = styles.getCurrentlyUsedColors();
			if (thumbnailColors != null)
			{
				result.append('"');
				// The label is escaped because it ends up inside the surrounding double-quoted
				// argument, where an unescaped quote would end the string early.
				ColorPickerTag.appendCustomColorsScript(
						result,
						"colorpicker",
						"templateColors",
						Util.encodeStringForJavaScript(r.getString("colorPicker.label.templateColors")),
						thumbnailColors.iterator(),
						true,
						false);

				result.append("\",");
			}
			else
			{
				result.append("null,");
			}
		}
		else
		{
			result.append("null,");
		}

		// Argument twenty-one, the user's personal colors, follows the same pattern: a quoted
		// color script when loadCustomColors returns a list, and a bare null when it returns null.
		CustomColorsList personalColors = CustomDesignUtil.loadCustomColors(user);
		if (personalColors != null)
		{
			result.append('"');
			ColorPickerTag.appendCustomColorsScript(
					result,
					"colorpicker",
					"personalColors",
					Util.encodeStringForJavaScript(r.getString("colorPicker.label.personalColors")),
					personalColors,
					true,
					false);
			result.append("\",");
		}
		else
		{
			result.append("null,");
		}

		// Argument twenty-two is the name of the change callback in double quotes, or a bare null.
		if (onChangeFunction != null)
		{
			result.append('"').append(onChangeFunction).append("\",");
		}
		else
		{
			result.append("null,");
		}

		// Argument twenty-three is an object holding the icon text color and the icon names for
		// the clone, delete, condition, image replace, video replace, image resize and
		// edit-button-URL actions. Each name is resolved through IconTag from a resource key and
		// then escaped.
		result.append('{');

		result.append("\"iconColor\":\"").append(UIColors.Main.Text.PRIMARY_INVERTED.mHTMLColor).append("\",");
		result.append("\"cloneIconName\":\"").append(
				Util.encodeStringForJavaScript(IconTag.getResolvedIconName("content.templateBlockClone", r::getString)))
				.append("\",");
		result.append("\"deleteIconName\":\"").append(
				Util.encodeStringForJavaScript(IconTag.getResolvedIconName("content.templateBlockDelete", r::getString)))
				.append("\",");
		result.append("\"conditionIconName\":\"").append(
				Util.encodeStringForJavaScript(IconTag.getResolvedIconName("content.templateWidgetCondition", r::getString)))
				.append("\",");
		result.append("\"imageReplaceIconName\":\"").append(
				Util.encodeStringForJavaScript(IconTag.getResolvedIconName("content.templateImageReplace", r::getString)))
				.append("\",");
		result.append("\"videoReplaceIconName\":\"").append(
				Util.encodeStringForJavaScript(IconTag.getResolvedIconName("content.templateVideoReplace", r::getString)))
				.append("\",");
		result.append("\"imageResizeIconName\":\"").append(
				Util.encodeStringForJavaScript(IconTag.getResolvedIconName("content.templateImageResize", r::getString)))
				.append("\",");

		// As the last property, this entry ends with a closing quote instead of a comma, so the
		// object literal has no trailing comma.
		result.append("\"editButtonUrlIconName\":\"").append(
				Util.encodeStringForJavaScript(IconTag.getResolvedIconName("content.templateEditButtonUrl", r::getString)))
				.append('\"');

		result.append("},");

		// Argument twenty-four is the nested text object. Its groups are general, image, link,
		// newpage, widget, templateblock and the six fluid widget groups, and each maps a client
		// key to a localized, JavaScript-escaped string from r. Inside every group all entries but
		// the last end with a comma.
		result.append('{');
		result.append("\"general\":{");

		// To add a text, insert an entry before a group's last one. To append after the last
		// entry, move the closing-quote-without-comma ending to the new last entry instead.
		result.append("\"pleaseSelect\":\"").append(Util.encodeStringForJavaScript(r.getString("app.msg.pleaseSelect")))
				.append("\",");

		// The client key fontDefaultLabel reads ckEditor.script.defaultFont, while the separate
		// defaultFont key further down reads ckEditor.label.defaultFont.
		result.append("\"fontDefaultLabel\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.script.defaultFont"))).append("\",");

		result.append("\"design\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.design")))
				.append("\",");

		result.append("\"code\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.code")))
				.append("\",");

		result.append("\"showFormElementsToolbar\":\"").append(
				Util.encodeStringForJavaScript(r.getString("ckEditor.label.showFormElementsToolbar"))).append("\",");

		result.append("\"spellCheckNoteTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.spellCheckNoteTitle")))
				.append("\",");

		result.append("\"spellCheckNote\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.spellCheckNote"))).append("\",");

		result.append("\"spellCheckNoteMac\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.spellCheckNoteMac")))
				.append("\",");

		result.append("\"cloneWidget\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.cloneWidget"))).append("\",");

		result.append("\"deleteWidget\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.deleteWidget"))).append("\",");

		result.append("\"widgetCondition\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.widgetCondition"))).append("\",");

		result.append("\"replaceImage\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.replaceImage"))).append("\",");

		result.append("\"replaceVideo\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.replaceVideo"))).append("\",");

		result.append("\"resizeImage\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.resizeImage"))).append("\",");

		result.append("\"resizeVideoThumbnail\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.resizeVideoThumbnail")))
				.append("\",");

		result.append("\"cloneTemplateBlock\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.cloneTemplateBlock"))).append("\",");

		result.append("\"deleteTemplateBlock\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.deleteTemplateBlock")))
				.append("\",");

		result.append("\"editButtonUrl\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.editButtonUrl")))
				.append("\",");

		result.append("\"deleteButton\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.deleteButton"))).append("\",");

		result.append("\"reallyDeleteTemplateBlock\":\"").append(
				Util.encodeStringForJavaScript(r.getString("ckEditor.confirm.reallyDeleteTemplateBlock")))
				.append("\",");

		result.append("\"reallyDeleteWidgetBlock\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.confirm.reallyDeleteWidgetBlock")))
				.append("\",");

		result.append("\"reallyDeleteButton\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.confirm.reallyDeleteButton")))
				.append("\",");

		result.append("\"note\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.note")))
				.append("\",");

		result.append("\"innerPadding\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.innerPadding"))).append("\",");

		result.append("\"outerPadding\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.outerPadding"))).append("\",");

		result.append("\"paddingLeft\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.paddingLeft"))).append("\",");

		result.append("\"paddingRight\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.paddingRight"))).append("\",");

		result.append("\"paddingTop\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.paddingTop"))).append("\",");

		result.append("\"paddingBottom\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.paddingBottom"))).append("\",");

		result.append("\"choose\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.choose"))).append("\",");

		result.append("\"borderPlacement\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.borderPlacement"))).append("\",");

		result.append("\"borderWidth\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.borderWidth"))).append("\",");

		result.append("\"borderStyle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.borderStyle"))).append("\",");

		result.append("\"borderColor\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.borderColor"))).append("\",");

		result.append("\"textColor\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.textColor"))).append("\",");

		result.append("\"backgroundColor\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.backgroundColor"))).append("\",");

		// The border placement option texts follow, from none through leftAndRight, then the
		// border style names from solid through outset.
		result.append("\"none\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.none")))
				.append("\",");
		result.append("\"surround\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.surround")))
				.append("\",");
		result.append("\"topOnly\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.topOnly")))
				.append("\",");
		result.append("\"bottomOnly\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.bottomOnly")))
				.append("\",");
		result.append("\"leftOnly\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.leftOnly")))
				.append("\",");
		result.append("\"rightOnly\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.rightOnly")))
				.append("\",");
		result.append("\"topAndBottom\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.topAndBottom")))
				.append("\",");
		result.append("\"leftAndRight\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.leftAndRight")))
				.append("\",");

		result.append("\"solid\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.solid")))
				.append("\",");
		result.append("\"dotted\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.dotted")))
				.append("\",");
		result.append("\"dashed\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.dashed")))
				.append("\",");
		result.append("\"double\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.double")))
				.append("\",");
		result.append("\"groove\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.groove")))
				.append("\",");
		result.append("\"ridge\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.ridge")))
				.append("\",");
		result.append("\"inset\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.inset")))
				.append("\",");
		result.append("\"outset\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.outset")))
				.append("\",");

		// These title texts share the general group with labels and alerts. The group has no
		// sub-grouping, so every key in it must be unique.
		result.append("\"image\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.image")))
				.append("\",");
		result.append("\"fluid\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.fluid")))
				.append("\",");
		result.append("\"layout\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.layout")))
				.append("\",");
		result.append("\"captionAndLink\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.captionAndLink")))
				.append("\",");
		result.append("\"contentBox\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.contentBox")))
				.append("\",");
		result.append("\"widgetBox\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.widgetBox")))
				.append("\",");
		result.append("\"template\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.template")))
				.append("\",");
		result.append("\"condition\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.condition")))
				.append("\",");
		result.append("\"actionUrl\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.actionUrl")))
				.append("\",");
		result.append("\"style\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.style")))
				.append("\",");
		result.append("\"imageCaption\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.imageCaption"))).append("\",");
		result.append("\"ofParentWidth\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.ofParentWidth"))).append("\",");
		// The validation alert texts from here on are grouped only by their ckEditor.alert
		// resource prefix.
		result.append("\"mustBeColorValue\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.mustBeColorValue"))).append("\",");
		result.append("\"mustBeColorValueOrEmpty\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.mustBeColorValueOrEmpty")))
				.append("\",");
		result.append("\"mustBeNumber\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.mustBeNumber"))).append("\",");
		result.append("\"mustBePositiveNumber\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.mustBePositiveNumber"))).append("\",");
		result.append("\"transparentColor\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("colorPicker.label.transparentColor"))).append("\",");
		result.append("\"invalidMaxPercentage\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.invalidMaxPercentage"))).append("\",");
		result.append("\"ckeClassNotAllowed\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.ckeClassNotAllowed"))).append("\",");
		result.append("\"textStyle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.textStyle"))).append("\",");
		result.append("\"bold\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.bold")))
				.append("\",");
		result.append("\"italic\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.italic")))
				.append("\",");
		result.append("\"underline\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.underline")))
				.append("\",");
		result.append("\"textAlign\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.textAlign")))
				.append("\",");
		result.append("\"inherit\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.inherit")))
				.append("\",");
		result.append("\"left\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.left")))
				.append("\",");
		result.append("\"center\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.center")))
				.append("\",");
		result.append("\"right\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.right")))
				.append("\",");
		result.append("\"justify\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.justify")))
				.append("\",");
		result.append("\"font\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.font")))
				.append("\",");
		result.append("\"sizeRelative\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.sizeRelative")))
				.append("\",");
		result.append("\"fontSizeRelative\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fontSizeRelative")))
				.append("\",");
		result.append("\"defaultFont\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.defaultFont")))
				.append("\",");
		result.append("\"widgetName\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.widgetName"))).append("\",");
		result.append("\"showAdvanced\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.showAdvanced"))).append("\",");
		// Last entry of the general group, so it closes with a bare quote and the next line ends
		// the group.
		result.append("\"hideAdvanced\":\"").append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.hideAdvanced")))
				.append('"');

		result.append("},");

		// The client keys keep their image names, while several resource keys they read cover both
		// images and videos.
		result.append("\"image\":{");

		result.append("\"imageDialogTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.imageOrVideoDialogTitle")))
				.append("\",");

		result.append("\"includeInTxtAlternative\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.includeInTxtAlternative")))
				.append("\",");

		result.append("\"imageInfo\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.imageOrVideoInfo")))
				.append("\",");

		result.append("\"selectImage\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.selectImageOrVideo")))
				.append("\",");

		result.append("\"clickToSelectImage\":\"").append(
				Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.clickToSelectImageOrVideo")))
				.append("\",");

		result.append("\"noCurrentImage\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.noCurrentImageOrVideo")))
				.append("\",");

		result.append("\"currentImageImported\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.currentImageImported")))
				.append("\",");

		result.append("\"currentImageExternal\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.currentImageExternal")))
				.append("\",");

		result.append("\"currentImageVideo\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.currentImageVideo")))
				.append("\",");

		result.append("\"currentImageLogo\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.currentImageLogo")))
				.append("\",");

		result.append("\"currentImageWidgetDefault\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.currentImageWidgetDefault")))
				.append("\",");

		result.append("\"properties\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.image.imageOrVideoProperties")))
				.append('"');

		result.append("},");

		// Link dialog texts for the website URL, landing page and attachment options. The
		// attachment upload limit texts sit in the hosted-attachment argument instead.
		result.append("\"link\":{");
		result.append("\"noLink\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.noLink"))).append("\",");
		result.append("\"pleaseSelectAnchor\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.pleaseSelectAnchor"))).append("\",");
		result.append("\"websiteUrlOption\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.websiteUrlOption"))).append("\",");
		result.append("\"websiteUrlNote\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.websiteUrlNote"))).append("\",");
		result.append("\"landingPageOption\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.landingPageOption"))).append("\",");
		result.append("\"selectLandingPage\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.selectLandingPage"))).append("\",");
		result.append("\"trackThisLink\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.trackThisLink"))).append("\",");
		result.append("\"pleaseSelectLandingPage\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.pleaseSelectLandingPage"))).append("\",");
		result.append("\"noLandingPages\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.noLandingPages"))).append("\",");
		result.append("\"landingPageDeleted\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.landingPageDeleted"))).append("\",");
		result.append("\"attachmentOption\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.attachmentOption"))).append("\",");
		result.append("\"selectAttachment\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.selectAttachment"))).append("\",");
		result.append("\"pleaseSelectAttachment\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.pleaseSelectAttachment"))).append("\",");
		result.append("\"noAttachments\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.noAttachments"))).append("\",");
		result.append("\"uploadAttachment\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.uploadAttachment"))).append('"');
		result.append("},");

		// The only entry in this group, so it has no trailing comma.
		result.append("\"newpage\":{");
		result.append("\"confirm\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.confirm.newpage"))).append('"');
		result.append("},");

		// The last two menu texts come from content/editContent resource keys instead of ckEditor
		// keys.
		result.append("\"widget\":{");
		result.append("\"propertiesEditableBlock\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.propertiesEditableBlock"))).append("\",");
		result.append("\"propertiesWidget\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.propertiesWidget"))).append("\",");
		result.append("\"templateOptionsIntro\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.templateOptionsIntro"))).append("\",");
		result.append("\"cloneable\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.cloneable"))).append("\",");
		result.append("\"deletable\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.deletable"))).append("\",");
		result.append("\"imageReplaceable\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.imageReplaceable"))).append("\",");
		result.append("\"textEditable\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.textEditable"))).append("\",");
		result.append("\"conditionallyShowHide\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.conditionallyShowHide"))).append("\",");
		result.append("\"conditionForShow\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.conditionForShow"))).append("\",");
		result.append("\"conditionEditable\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.conditionEditable"))).append("\",");
		result.append("\"conditionReadMore\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.conditionReadMore"))).append("\",");
		result.append("\"conditionMustNotBeEmpty\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.conditionMustNotBeEmpty"))).append("\",");
		result.append("\"conditionMustNotBeEmptyTemplate\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.widget.conditionMustNotBeEmptyTemplate"))).append("\",");
		result.append("\"menuItemEdit\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("content/editContent.msg.widgetMenu.edit"))).append("\",");
		result.append("\"menuItemRemoveKeepContent\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("content/editContent.msg.widgetMenu.removeKeepContent"))).append('"');
		result.append("},");

		// Texts for the template block dialog, ending with the alert about nested editable blocks.
		result.append("\"templateblock\":{");
		result.append("\"dialogTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.templateblock.dialogTitle")))
				.append("\",");
		result.append("\"beforeMargin\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.templateblock.beforeMargin")))
				.append("\",");
		result.append("\"afterMargin\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.templateblock.afterMargin")))
				.append("\",");
		result.append("\"editableCannotBeNested\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.templateblock.editableCannotBeNested"))).append('"');
		result.append("},");

		// Texts for the fluid content box dialog: explanations, alignment and width labels,
		// padding labels and shadow texts.
		result.append("\"fluidContentBox\":{");
		result.append("\"dialogTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.fluidContentBox.dialogTitle")))
				.append("\",");
		result.append("\"fluidExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidContentBox.fluidExplanation")))
				.append("\",");
		result.append("\"contentWidthExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidContentBox.contentWidthExplanation")))
				.append("\",");
		result.append("\"widgetWidthExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidContentBox.widgetWidthExplanation")))
				.append("\",");
		result.append("\"withWidgetBox\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidContentBox.withWidgetBox")))
				.append("\",");
		result.append("\"withoutWidgetBox\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidContentBox.withoutWidgetBox")))
				.append("\",");
		result.append("\"leftAligned\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.leftAligned")))
				.append("\",");
		result.append("\"centerAligned\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.centerAligned")))
				.append("\",");
		result.append("\"rightAligned\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.rightAligned")))
				.append("\",");
		result.append("\"width\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.width")))
				.append("\",");
		result.append("\"defaultWidth\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.defaultWidth")))
				.append("\",");
		result.append("\"maxWidth\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.maxWidth")))
				.append("\",");
		result.append("\"widthInOutlook\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidContentBox.widthInOutlook")))
				.append("\",");
		result.append("\"inner\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.inner")))
				.append("\",");
		result.append("\"outer\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.outer")))
				.append("\",");
		result.append("\"classNames\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.classNames")))
				.append("\",");
		result.append("\"shadow\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidContentBox.shadow")))
				.append("\",");
		result.append("\"shadowExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidContentBox.shadowExplanation")))
				.append('"');
		result.append("},");

		// The fluid image box group reuses several client key names from the content box group.
		// They stay apart on the client only because they sit under a different group key.
		result.append("\"fluidImageBox\":{");
		result.append("\"dialogTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.fluidImageBox.dialogTitle")))
				.append("\",");
		result.append("\"fluidExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageBox.fluidExplanation")))
				.append("\",");
		result.append("\"imageWidthExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageBox.imageWidthExplanation")))
				.append("\",");
		result.append("\"widgetWidthExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageBox.widgetWidthExplanation")))
				.append("\",");
		result.append("\"withWidgetBox\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageBox.withWidgetBox")))
				.append("\",");
		result.append("\"withoutWidgetBox\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageBox.withoutWidgetBox")))
				.append("\",");
		result.append("\"leftAligned\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.leftAligned")))
				.append("\",");
		result.append("\"centerAligned\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.centerAligned")))
				.append("\",");
		result.append("\"rightAligned\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.rightAligned")))
				.append("\",");
		result.append("\"width\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.width")))
				.append("\",");
		result.append("\"defaultWidth\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.defaultWidth")))
				.append("\",");
		result.append("\"outlookWidth\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.outlookWidth")))
				.append("\",");
		result.append("\"maxWidth\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.maxWidth")))
				.append("\",");
		result.append("\"maxWidthNote\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageBox.maxWidthNote")))
				.append("\",");
		result.append("\"widthInOutlook\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageBox.widthInOutlook")))
				.append("\",");
		result.append("\"imageAltText\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.imageAltText")))
				.append("\",");
		result.append("\"includeInTxtAlternative\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.includeInTxtAlternative")))
				.append("\",");
		result.append("\"imageTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.imageTitle")))
				.append("\",");
		result.append("\"includeCaption\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.includeCaption")))
				.append("\",");
		result.append("\"leaveWidthEmptyForImageWidth\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.fluidImageBox.leaveWidthEmptyForImageWidth")))
				.append("\",");
		result.append("\"leaveOutlookWidthEmptyForDefaultWidth\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.fluidImageBox.leaveOutlookWidthEmptyForDefaultWidth")))
				.append("\",");
		result.append("\"advancedWidthInOutlook\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidImageBox.advancedWidthInOutlook")))
				.append("\",");
		result.append("\"advancedWidthInOutlookNote\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageBox.advancedWidthInOutlookNote")))
				.append("\",");
		result.append("\"advancedWidthInOutlookLeaveEmpty\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.fluidImageBox.advancedWidthInOutlookLeaveWidthEmpty")))
				.append('"');
		result.append("},");

		// A short group: the dialog title, an explanation in two parts, and the surround choices.
		result.append("\"fluidImageContentBox\":{");
		result.append("\"dialogTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.fluidImageContentBox.dialogTitle")))
				.append("\",");
		result.append("\"fluidExplanationPart1\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageContentBox.fluidExplanationPart1")))
				.append("\",");
		result.append("\"fluidExplanationPart2\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageContentBox.fluidExplanationPart2")))
				.append("\",");
		result.append("\"surround\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageContentBox.surround")))
				.append("\",");
		result.append("\"noSurround\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidImageContentBox.noSurround")))
				.append('"');
		result.append("},");

		// Texts for the two-column layout dialog, including the fixed split choices of fifty,
		// thirty-three and sixty-seven percent plus a custom option.
		result.append("\"fluidTwoColumnLayout\":{");
		result.append("\"dialogTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.fluidTwoColumnLayout.dialogTitle")))
				.append("\",");
		result.append("\"leftColumn\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.fluidTwoColumnLayout.leftColumn")))
				.append("\",");
		result.append("\"rightColumn\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.fluidTwoColumnLayout.rightColumn")))
				.append("\",");
		result.append("\"fluidExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.fluidExplanation")))
				.append("\",");
		result.append("\"behaviorInOutlook\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.behaviorInOutlook")))
				.append("\",");
		result.append("\"behaviorInIncompatibleClients\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.behaviorInIncompatibleClients")))
				.append("\",");
		result.append("\"forceOutlook\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidTwoColumnLayout.forceOutlook")))
				.append("\",");
		result.append("\"widgetWidthExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.widgetWidthExplanation")))
				.append("\",");
		result.append("\"leftOnTop\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.leftOnTop")))
				.append("\",");
		result.append("\"leftAtBottom\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.leftAtBottom")))
				.append("\",");
		result.append("\"leftWidthExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.leftWidthExplanation")))
				.append("\",");
		result.append("\"rightWidthExplanation\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.rightWidthExplanation")))
				.append("\",");
		result.append("\"layout\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.layout")))
				.append("\",");
		result.append("\"percent50\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.percent50")))
				.append("\",");
		result.append("\"percent33\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.percent33")))
				.append("\",");
		result.append("\"percent67\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.percent67")))
				.append("\",");
		result.append("\"percentCustom\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidTwoColumnLayout.percentCustom")))
				.append("\",");
		result.append("\"leftInner\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidTwoColumnLayout.leftInner")))
				.append("\",");
		result.append("\"leftOuter\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidTwoColumnLayout.leftOuter")))
				.append("\",");
		result.append("\"rightInner\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidTwoColumnLayout.rightInner")))
				.append("\",");
		result.append("\"rightOuter\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidTwoColumnLayout.rightOuter")))
				.append("\",");
		result.append("\"padding\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidTwoColumnLayout.padding")))
				.append('"');
		result.append("},");

		// Texts for the button widget dialog. The plugin behind it is named fluidbutton in
		// getRemovedWidgetPlugins.
		result.append("\"fluidWidgetButton\":{");
		result.append("\"dialogTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.fluidWidgetButton.dialogTitle")))
				.append("\",");
		result.append("\"actionUrl\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidWidgetButton.actionUrl")))
				.append("\",");
		result.append("\"editable\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidWidgetButton.editable")))
				.append("\",");
		result.append("\"notEditable\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidWidgetButton.notEditable")))
				.append("\",");
		result.append("\"resetStyles\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidWidgetButton.resetStyles")))
				.append("\",");
		result.append("\"align\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidWidgetButton.align")))
				.append("\",");
		result.append("\"roundedCorners\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidWidgetButton.roundedCorners")))
				.append("\",");
		result.append("\"defaultLabel\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidWidgetButton.defaultLabel")))
				.append('"');
		result.append("},");

		// Texts for the switch box dialog, with a name and a description for each of its two
		// types.
		result.append("\"fluidSwitchBox\":{");
		result.append("\"dialogTitle\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.title.fluidSwitchBox.dialogTitle")))
				.append("\",");
		result.append("\"conditionLabel\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.label.fluidSwitchBox.condition")))
				.append("\",");
		result.append("\"typeOptional\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.option.fluidSwitchBox.typeOptional")))
				.append("\",");
		result.append("\"typeTrueFalse\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.option.fluidSwitchBox.typeTrueFalse")))
				.append("\",");
		result.append("\"typeOptionalDescription\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidSwitchBox.typeOptional")))
				.append("\",");
		result.append("\"typeTrueFalseDescription\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidSwitchBox.typeTrueFalse")))
				.append("\",");
		result.append("\"conditionMustNotBeEmpty\":\"")
				.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.fluidSwitchBox.conditionMustNotBeEmpty")))
				.append('"');
		// As the last group, this one closes with a bare brace, and the following line then closes
		// the whole text object.
		result.append('}');

		result.append("},"); // end of last item of the texts JSON

		// Argument twenty-five carries UI colors: the primary background as its hex value, and the
		// grayshade color as a bare HTML color plus its opacity.
		result.append('{');
		// Primary background color
		result.append("\"backgroundPrimary\":\"").append(UIColors.Main.Background.PRIMARY.mHexValue).append("\",");
		// Grey shade color and opacity
		result.append("\"grayshadeColor\":\"").append(GUIUtil.getBareHTMLColor(UIColors.GRAYSHADE.mColor)).append("\",");
		// The divisor 255. makes this floating-point division, mapping alpha 0 to 255 onto 0 to 1,
		// so 51 becomes 0.2. Integer division would give 0 for every alpha below 255.
		result.append("\"grayshadeOpacity\":").append(UIColors.GRAYSHADE.mColor.getAlpha() / 255.).append(',');

		result.append("},");

		// Argument twenty-six, the hosted-attachment settings, is an object only when supported
		// and a bare null otherwise.
		if (hostedAttachmentsSupported)
		{
			result.append('{');
			// The URL template keeps its {0} placeholder unresolved in the script, since only
			// escaping is applied.
			result.append("\"genericUrl\":\"")
					.append(Util.encodeStringForJavaScript("http://download/?L-Soft.Hosted.Attachment:{0}/"))
					.append("\",");
			// Reuses the server-side placeholder pattern on the client by wrapping its escaped
			// source text in new RegExp with single quotes.
			result.append("\"urlRegExp\":new RegExp('")
					.append(Util.encodeStringForJavaScript(HostedAttachment.PLACEHOLDER_URL_PATTERN.pattern()))
					.append("'),");

			result.append("\"defaultDisplayText\":\"")
					.append(Util.encodeStringForJavaScript(HostedAttachment.getDownloadLinkDefaultDisplayText(r)))
					.append("\",");
			// Maps each client key to a fixed name. Two of them differ from their keys:
			// sectionContentID maps to contentID and sectionContent maps to newContent.
			result.append("\"resultKeys\":{");
			result.append("\"uploadError\":\"").append("uploadError").append("\",");
			result.append("\"attachmentList\":\"").append("attachmentList").append("\",");
			result.append("\"maxFileSize\":\"").append("maxFileSize").append("\",");
			result.append("\"maxFileSizeForDisplay\":\"").append("maxFileSizeForDisplay").append("\",");
			result.append("\"remainingCount\":\"").append("remainingCount").append("\",");
			result.append("\"sectionContentID\":\"").append("contentID").append("\",");
			result.append("\"sectionContent\":\"").append("newContent").append('\"');
			result.append("},");
			// Localized upload limit texts and alerts. They close with a bare brace, and the next
			// line closes the hosted-attachment object.
			result.append("\"uploadLimits\":{");
			result.append("\"multipleFurtherAttachmentsAllowed\":\"")
					.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.multipleFurtherAttachmentsAllowed")))
					.append("\",");
			result.append("\"oneFurtherAttachmentAllowed\":\"")
					.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.oneFurtherAttachmentAllowed")))
					.append("\",");
			result.append("\"noFurtherAttachmentsAllowed\":\"")
					.append(Util.encodeStringForJavaScript(r.getString("ckEditor.msg.link.noFurtherAttachmentsAllowed")))
					.append("\",");
			result.append("\"alertMaxAttachmentSizeExceeded\":\"")
					.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.link.maxAttachmentSizeExceeded")))
					.append("\",");
			result.append("\"alertNoFurtherAttachmentUploads\":\"")
					.append(Util.encodeStringForJavaScript(r.getString("ckEditor.alert.link.noFurtherAttachmentUploads")))
					.append('"');
			result.append('}');
			result.append("},");
		}
		else
		{
			result.append("null,");
		}

		// Add the landing pages as JavaScript value
		ContentBaseForm.outputLandingPagesAsJavascript(landingPagesSupplier, result::append, false);

		// Closes both the constructor call and the ckEditor.init call, ending the statement with
		// CRLF like the lines doEndTag writes.
		result.append("));\r\n");

		return result.toString();
	}

	/**
	 * Maps the boolean FORM_ELEMENTS_TOOLBAR preference stored under key to SHOW when true and
	 * HIDE when false, with false passed as the last argument of get. NONE is never returned. The
	 * preferences come from the given session through PreferencesUser.getFromSession.
	 */
	public static FormElementsToolbarState getFormElementsToolbarStateFromPreferences(PreferencesUser.Key key,
			HttpSession session)
	{
		PreferencesUser prefs = PreferencesUser.getFromSession(session);
		return prefs.get(key, PreferencesUser.Entry.FORM_ELEMENTS_TOOLBAR, false) ? FormElementsToolbarState.SHOW
				: FormElementsToolbarState.HIDE;
	}

	public void setValueField(String valueField)
	{
		// Stored as given and passed to the script between double quotes.
		mValueField = valueField;
	}

	public void setVisible(boolean visible)
	{
		// Stored only. doEndTag applies it to both the div display style and the settings flag.
		mVisible = visible;
	}

	public void setReadOnly(boolean readOnly)
	{
		mReadOnly = readOnly;
	}

	public void setStartDirty(boolean startDirty)
	{
		mStartDirty = startDirty;
	}

	public void setFullPage(boolean scan)
	{
		// Stores the full-page flag. The parameter name scan has no other use here.
		mFullPage = scan;
	}

	public void setProtectBBLines(boolean protectBBLines)
	{
		mProtectBBLines = protectBBLines;
	}

	public void setFormElementsToolbar(FormElementsToolbarState formElementsToolbar)
	{
		// A null value, the field's default, makes doEndTag fall back to the user preferences.
		mFormElementsToolbar = formElementsToolbar;
	}

	public void setDropInOpeningTag(String dropInOpeningTag)
	{
		// A null or empty value later becomes a bare null in the script.
		mDropInOpeningTag = dropInOpeningTag;
	}

	public void setDropInClosingTag(String dropInClosingTag)
	{
		mDropInClosingTag = dropInClosingTag;
	}

	public void setPrefKey(PreferencesUser.Key prefKey)
	{
		// Must be set before doEndTag, which reads the preference and writes the key's name.
		mPrefKey = prefKey;
	}

	public void setWidgetsToInclude(CodeMirrorTag.Widgets widgetsToInclude)
	{
		// Must be set before doEndTag, because getRemovedWidgetPlugins requires a non-null
		// selection.
		mWidgetsToInclude = widgetsToInclude;
	}

	public void setOnChangeFunction(String onChangeFunction)
	{
		mOnChangeFunction = onChangeFunction;
	}

	public void setHostedAttachmentsSupported(boolean hostedAttachmentsSupported)
	{
		mHostedAttachmentsSupported = hostedAttachmentsSupported;
	}

	public void setAdditionalWebFonts(FontList additionalWebFonts)
	{
		// The fonts are merged only when the font supplier built in doEndTag runs, not when this
		// setter is called.
		mAdditionalWebFonts = additionalWebFonts;
	}

	public void setLandingPagesSupplier(Supplier<LandingPages> landingPagesSupplier)
	{
		// Stored until doEndTag passes the supplier on unchanged to the script builder.
		mLandingPagesSupplier = landingPagesSupplier;
	}

	/**
	 * @return the name of the widget plugins to remove (e.g. "templateblock,fluidbutton")
	 */
	@NotNull
	public static String getRemovedWidgetPlugins(@NotNull CodeMirrorTag.Widgets widgets)
	{
		// Builds a comma list with one part for each excluded widget group. A separator is added
		// only when something already precedes it. For example, excluding the template block and
		// button widgets while keeping the fluid widgets gives templateblock,fluidbutton.
		// Including everything gives an empty string, never null.
		StringBuilder plugins = new StringBuilder();
		if (!widgets.mIncludeTemplateBlockWidget)
		{
			plugins.append("templateblock");
		}
		if (!widgets.mIncludeButtonWidget)
		{
			plugins.append(plugins.isEmpty() ? "" : ",").append("fluidbutton");
		}
		if (!widgets.mIncludeFluidWidgets)
		{
			// Excluding the fluid widgets removes five plugins at once, written as one fixed comma
			// list.
			plugins.append(plugins.isEmpty() ? "" : ",")
					.append("fluidcontentbox,fluidimagebox,fluidimagecontentbox,fluidtwocolumnlayout,fluidswitchbox");
		}

		return plugins.toString();
	}
}
