/*
 * Turns a user's design stationery pair, with and without logo, or a user template into system
 * template files, in a development setup only. The constructor records the base folder and
 * browser, and prepare reads the selected explorer node and the stationery or template from the
 * session. The is* checks and the two HTML getters report on that state. setThumbnail must then
 * supply the PNG before convert writes a zip per item and a serialized object prefixed by the
 * thumbnail. convertStationeryHtmlCode turns the marker colors of a COLORS block into template
 * color markup and is shared by conversion, preview and the explorer.
 */
package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.TemplateColor;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontDefinitionWeb;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.SystemTemplate;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplate;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * View data for one conversion request; prepare fills either the stationery pair or mTemplate,
 * never both, and convert and the checks branch on mTemplate being non-null.
 */
public class UserTemplateToSystemTemplateViewData extends Struts2ViewData {
	/**
	 * Each constant pairs a marker color used in stationery HTML with a default area name and one
	 * role: text or background colors carry a CSS property and data attribute, link colors carry a
	 * link CSS class, and line colors carry neither. The constant name is also the key looked up
	 * in the COLORS block.
	 */
	private enum DesignStationeryConversionColor {
		SURROUND_TEXT(new Color(0x000099), "Surrounding Area", "color", "data-template-text-color", null),
		SURROUND_BACK(new Color(0xf6f6f6), "Surrounding Area", "background-color", "data-template-background-color", null),
		SURROUND_LINK(new Color(0x770077), "Surrounding Area", null, null, "surround"),
		HEADER_TEXT(new Color(0x00ff00), "Header", "color", "data-template-text-color", null),
		HEADER_BACK(new Color(0xaaaaaa), "Header", "background-color", "data-template-background-color", null),
		HEADER_LINK(new Color(0xff00ff), "Header", null, null, "header"),
		HEADER_LINE(new Color(0xff6666), "Header Line", null, null, null),
		ISSUE_TEXT(new Color(0x333333), "Issue", "color", "data-template-text-color", null),
		ISSUE_BACK(new Color(0xfafafa), "Issue", "background-color", "data-template-background-color", null),
		TOC_TEXT(new Color(0x444444), "Table of Content", "color", "data-template-text-color", null),
		TOC_BACK(new Color(0xFBFBFB), "Table of Content", "background-color", "data-template-background-color", null),
		MAIN_TEXT(new Color(0x000000), "Main Area", "color", "data-template-text-color", null),
		MAIN_BACK(new Color(0xffffff), "Main Area", "background-color", "data-template-background-color", null),
		MAIN_LINK(new Color(0xff9900), "Main Area", null, null, "main"),
		FOOTER_TEXT(new Color(0x00ffff), "Footer", "color", "data-template-text-color", null),
		FOOTER_BACK(new Color(0x888888), "Footer", "background-color", "data-template-background-color", null),
		FOOTER_LINK(new Color(0xffff00), "Footer", null, null, "footer"),
		FOOTER_LINE(new Color(0x88ff88), "Footer Line", null, null, null),
		BUTTON_TEXT(new Color(0xffffff), "Read More Button", "color", "data-template-text-color", null),
		BUTTON_BACK(new Color(0x007f18), "Read More Button", "background-color", "data-template-background-color", null),
		READMORE_TEXT(new Color(0xda121a), "Read More Link", "color", "data-template-text-color", null),
		TITLE_TEXT(new Color(0xFF0000), "Article Title", "color", "data-template-text-color", null),
		TOP_BOTTOM_LINE(new Color(0x8888ff), "Top/Bottom Line", null, null, null),
		SEPARATOR_LINE(new Color(0xeaeaea), "Separator Line", null, null, null),
		VARIOUS1_TEXT(new Color(0x994499), "Various 1", "color", "data-template-text-color", null),
		VARIOUS1_BACK(new Color(0xccccff), "Various 1", "background-color", "data-template-background-color", null);
		
		public final String mBareColorValue;
		public final String mAreaName;
		public final String mStyleName;
		public final String mDataAttribute;
		public final String mLinkCssClass;
		
		private DesignStationeryConversionColor(Color baseColor, String areaName, String style, String dataAttribute, String linkCssClass) {
			// Searches below are case-sensitive, so only HTML that writes the marker color in
			// lowercase is matched.
			mBareColorValue = GUIUtil.getBareHTMLColor(baseColor).toLowerCase();
			mAreaName = areaName;
			mStyleName = style;
			mDataAttribute = dataAttribute;
			mLinkCssClass = linkCssClass;
		}
		
		/**
		 * Returns the first space-separated word of this constant's property, or null if the
		 * property is absent. Example: HEADER_TEXT=336699 Big Header gives 336699.
		 */
		public String getColorForTemplate(Properties properties) {
			String color = properties.getProperty(name());
			if(color == null) {
				return null;
			}
			// Text may appear after color code, remove it.
			color = color.trim();
			int first = color.indexOf(' ');
			return first == -1 ? color : color.substring(0, first);
		}
		
		/**
		 * Falls back to mAreaName when the property is absent or has no space. Example:
		 * HEADER_TEXT=336699 Big Header gives Big Header, while HEADER_TEXT=336699 gives Header.
		 */
		public String getAreaName(Properties properties) {
			String color = properties.getProperty(name());
			if(color == null) {
				return mAreaName;
			}
			// Text after the color code is used as the area name.
			color = color.trim();
			int first = color.indexOf(' ');
			return first == -1 ? mAreaName : color.substring(first + 1);
		}
	}
	/**
	 * Rewrites stationery HTML in place in a fixed order: read and drop the COLORS block, insert
	 * web fonts, optionally shorten image URLs, tag marker colors, swap them for template colors,
	 * add link styles, mark a shadow box, add the main class to block divs, and optionally replace
	 * tips. Without a COLORS block the HTML is left unchanged.
	 */
	private static void convertStationeryHtmlCode(StringBuilder sbHtml, FontList fontList, boolean bConvertImageURLs, 
			boolean bReplaceTips) {
		try {
			// First, get the <!--COLORS:
			int pos = sbHtml.indexOf("<!--COLORS");
			if(pos == -1) {
				System.err.println("No <!--COLORS--> block found, not converting to system template code");
				return;
			}
			int end = sbHtml.indexOf("-->", pos);
			// The properties are the lines between the end of the COLORS line and the closing -->,
			// for example HEADER_TEXT=336699 Big Header on its own line.
			String colorsBlock = sbHtml.substring(sbHtml.indexOf("\n", pos), end);
			// No need to keep the block, though.
			sbHtml.delete(pos, sbHtml.indexOf("\n", end) + 1);
			Properties props = new Properties();
			props.load(new StringReader(colorsBlock));
			// Insert the web font block.
			if(fontList != null) {
				StringBuilder sbWebFonts = new StringBuilder();
				sbWebFonts.append("<!-- WEBFONT -->");
				sbWebFonts.append(fontList.getWebFontLinkTags(true));
				Iterator<?> webFontIter = fontList.getWebFonts();
				while(webFontIter.hasNext()) {
					FontDefinitionWeb fontDefinitionWeb = (FontDefinitionWeb) webFontIter.next();
					// Each web font becomes one marker of the form
					// WEBFONT:name#fallbacks#default#url, which convertDesignStationery splits on
					// '#' to rebuild the font definitions.
					sbWebFonts.append("<!-- WEBFONT:");
					sbWebFonts.append(fontDefinitionWeb.getFontName()).append('#');
					sbWebFonts.append(fontDefinitionWeb.getFallbackList()).append('#');
					sbWebFonts.append(fontDefinitionWeb.getDefaultFallback()).append('#');
					sbWebFonts.append(fontDefinitionWeb.getFontURL()).append("-->");
				}
				sbWebFonts.append("<!-- /WEBFONT -->");
				sbHtml.insert(pos, sbWebFonts);
			}
			if(bConvertImageURLs) {
				// We also convert image tags to the "/lui/images" directory.
				int ofs = -1;
				while((ofs = sbHtml.indexOf(".png", ofs + 1)) != -1) {
					int slash = sbHtml.lastIndexOf("/", ofs);
					int start = sbHtml.lastIndexOf("http", slash);
					// Only an absolute URL directly in front of the image name is converted.
					if(start == -1 || !sbHtml.substring(start, slash).matches("https?://[^\\s\"'()<>]*")) {
						continue;
					}
					// up until the next /, but not including it!
					int oldLength = sbHtml.length();
					sbHtml.replace(start, slash, "/lui/images");
					// Shifting ofs by the length change makes the next search start just past the
					// same .png.
					ofs += (sbHtml.length() - oldLength);
				}
			}
			// Then, find all colors.
			Arrays.stream(DesignStationeryConversionColor.values()).filter(c -> c.mStyleName != null)
			.forEachOrdered(c -> {
				// The lookbehind keeps color: from matching inside background-color:. Example:
				// style="color: #000099" becomes data-template-text-color="Surrounding Area"
				// style="color: #000099" when SURROUND_TEXT has no area text.
				Matcher m = Pattern.compile("(?<!-)" + c.mStyleName + ":\\s*#" + c.mBareColorValue)
						.matcher(sbHtml);
				int start = 0;
				// find(start) resets the matcher and rereads the builder, so the insertion is
				// seen; start moves past the match by the inserted length.
				while(m.find(start)) {
					int oldLength = sbHtml.length();
					sbHtml.insert(sbHtml.lastIndexOf("style=", m.start()), c.mDataAttribute + "=\"" + c.getAreaName(props) + "\" ");
					start = m.end() + (sbHtml.length() - oldLength);
				}
			});
			Arrays.stream(DesignStationeryConversionColor.values()).filter(c -> c.mStyleName == null && c.mLinkCssClass == null)
			.forEachOrdered(c -> {
				String withHash = "#" + c.mBareColorValue;
				int start = -1;
				while((start = sbHtml.indexOf(withHash, start + 1)) != -1) {
					int oldLength = sbHtml.length();
					sbHtml.insert(start, "/*color:" + c.getAreaName(props) + "*/");
					// Advancing by the inserted length puts start on the same '#', and the next
					// search begins one past it.
					start += (sbHtml.length() - oldLength);
				}
			});
			// Finally, replace the found colors with the template colors, marked so they are not replaced again.
			for(DesignStationeryConversionColor c : DesignStationeryConversionColor.values()) {
				// A constant without a property keeps its marker value, still marked. The \0 after
				// # splits the hex so a later constant cannot match it: if HEADER_TEXT maps to
				// 000000, MAIN_TEXT, whose marker is 000000 and which comes later, would otherwise
				// replace it again.
				String templateColor = Objects.requireNonNullElse(c.getColorForTemplate(props), c.mBareColorValue);
				// Text and background colors are replaced only in the property:#hex form; link and
				// line colors wherever #hex occurs.
				if(c.mStyleName != null) {
					Util.replaceStringBuilder(sbHtml, Pattern.compile("(?<!-)" + c.mStyleName + ":\\s*#" + c.mBareColorValue), 
							c.mStyleName + ":#\0" + templateColor);
				}
				else {
					Util.replaceStringBuilder(sbHtml, "#" + c.mBareColorValue, "#\0" + templateColor);
				}
			}
			// A hardcoded shadow color from templates
			Util.replaceStringBuilder(sbHtml, "#939393", TemplateColor.getShadowedBackgroundColor(0x55, 
					"#" + Objects.requireNonNullElse(DesignStationeryConversionColor.SURROUND_BACK.getColorForTemplate(props),
							DesignStationeryConversionColor.SURROUND_BACK.mBareColorValue)).replace("#", "#\0"));
			// Remove the markers again.
			Util.replaceStringBuilder(sbHtml, "\0", "");
			// Build the link color style block.
			StringBuilder sbLinkStyleBlock = new StringBuilder("<style type='text/css'>\n");
			Arrays.stream(DesignStationeryConversionColor.values()).filter(c -> c.mLinkCssClass != null)
			.forEachOrdered(c -> {
				// Only the color code of the property value is used here, without the area name.
				String color = c.getColorForTemplate(props);
				if(color != null) {
					sbLinkStyleBlock.append('.').append(c.mLinkCssClass).append(" a {color: /*linkColor:")
							.append(c.getAreaName(props)).append("*/#").append(color).append(";}\n");
				}
			});
			sbLinkStyleBlock.append("</style>\n");
			sbHtml.insert(pos, sbLinkStyleBlock);
			// Within a SHADOW_BOX pair, the shadow attribute goes before the first
			// data-template-background-color after the opening marker, which the tagging step
			// above provides.
			pos = sbHtml.indexOf("<!--SHADOW_BOX-->");
			if(pos > -1) {
				// Add a data-fluid-content-box-shadow="0" before the data-template-background-color.
				sbHtml.insert(sbHtml.indexOf("data-template-background-color", pos), 
						"data-fluid-content-box-shadow=\"0\" ");
				// The end marker goes before the second-to-last </tbody> ahead of the closing
				// marker: the inner lastIndexOf finds the last one, the outer the one before it.
				sbHtml.insert(sbHtml.lastIndexOf("</tbody>", sbHtml.lastIndexOf("</tbody>", 
						sbHtml.indexOf("<!--/SHADOW_BOX-->")) - 1), "<!--fluid-contentBox-shadowEnd-->");
				Util.replaceStringBuilder(sbHtml, "<!--SHADOW_BOX-->", "");
				Util.replaceStringBuilder(sbHtml, "<!--/SHADOW_BOX-->", "");
			}
			// Group 1 is either the class attribute or, through the (?!class) branch, an empty
			// match right after the whitespace, so group(1) is never null and its start is where a
			// new attribute goes. Example: a div with style="x" gets class="main" before it, and
			// class="mitevikBox" becomes class="main mitevikBox".
			Matcher fluidCSSMatcher = Pattern.compile("<!--block-start:[0-9]+-->\\s*<div\\s+(class=\"([^\"]+)\"|(?!class))")
					.matcher(sbHtml);
			int start = 0;
			while(fluidCSSMatcher.find(start)) {
				int oldLength = sbHtml.length();
				// A div without a class gets class="main". A div whose classes all start with
				// "mitevik" gets "main" prepended. Any other class list is left unchanged.
				if(fluidCSSMatcher.group(1).isEmpty()) {
					sbHtml.insert(fluidCSSMatcher.start(1), "class=\"main\" ");
				}
				else {
					Vector<String> classes = Util.tokensToVector(new StringTokenizer(fluidCSSMatcher.group(2), " "));
					if(classes.stream().allMatch(cls -> cls.startsWith("mitevik"))) {
						sbHtml.insert(fluidCSSMatcher.start(1) + "class=\"".length(), "main ");
					}
				}
				// As in the other loops, start skips the inserted text so the same div is not
				// matched twice.
				start = fluidCSSMatcher.end() + (sbHtml.length() - oldLength);
			}
			if(bReplaceTips) {
				// Remove the website link placeholders and replace the "Tips" paragraphs with placeholder text.
				Util.replaceStringBuilder(sbHtml, "{{*MyWebsiteURL aTagOpen}}", "");
				Util.replaceStringBuilder(sbHtml, "{{*MyWebsiteURL aTagOpenNotTracked}}", "");
				Util.replaceStringBuilder(sbHtml, "{{*MyWebsiteURL aTagClose}}", "");
				replaceTipsWithLoremIpsum(sbHtml);
			}
		}
		catch(IOException e) {
			throw new Error(e); // Should never happen.
		}
	}
	/**
	 * Replaces each Tips paragraph, up to the next </div>, with lorem ipsum text; an occurrence
	 * with no </div> after it is left. The one-sentence version is used when the next Article Text
	 * or either of the two before it is the tail of Center Article Text.
	 */
	public static void replaceTipsWithLoremIpsum(StringBuilder sbHtml) {
		int ofs = -1;
		while((ofs = sbHtml.indexOf("<p><b>Tips", ofs + 1)) != -1) {
			int end = sbHtml.indexOf("</div>", ofs);
			if(end > -1) {
				// Find the surrounding "Article Text" texts.
				int pos = sbHtml.indexOf("Article Text", ofs);
				int lastPos = sbHtml.lastIndexOf("Article Text", ofs);
				int lastLastPos = lastPos >= 1 ? sbHtml.lastIndexOf("Article Text", lastPos - 1) : -1;
				// Center plus a space is seven characters, so Center Article Text at 100 puts
				// Article Text at 107, and 107 - 7 equals the found start.
				boolean isCenterArticleText = (pos >= 7 && pos - 7 == sbHtml.lastIndexOf("Center Article Text", 
						pos)) || (lastPos >= 7 && lastPos - 7 == sbHtml.lastIndexOf("Center Article Text", lastPos)) || 
						(lastLastPos >= 7 && lastLastPos - 7 == sbHtml.lastIndexOf("Center Article Text", lastLastPos));
				int oldLength = sbHtml.length();
				sbHtml.replace(ofs, end, isCenterArticleText ? "<p>Lorem ipsum dolor sit amet, consectetur adipiscing elit.</p>" : 
						"<p>Lorem ipsum dolor sit amet, consectetur adipiscing elit. Donec at ipsum et sapien ultricies " + 
						"faucibus aliquam nec eros. Proin sit amet enim tristique magna tempus imperdiet. Morbi sapien justo, " + 
						"adipiscing eget sagittis.</p>");
				ofs += (sbHtml.length() - oldLength);
			}
		}
	}
	/**
	 * Converts colors and link styles only, without fonts, image URLs or tips, and only in the
	 * development environment with the webapps home property; the result is always true.
	 */
	public static boolean prepareDesignStationeryAsSystemTemplateInExplorerPreview(StringBuilder sbHtml) {
		if(DevelopmentUtilLib.isDevelopmentEnvironment() && System.getProperty("mitevik.erlangen.webapps.home") != null) {
			convertStationeryHtmlCode(sbHtml, null, false, false);
		}
		return true;
	}
	private boolean mIsChrome;
	/**
	 * Parent of the webapps home; every Templates and webapps/lui path is resolved against it, and
	 * it stays null outside that setup.
	 */
	private File mBaseFolder;
	/**
	 * Parent of the selected explorer node; its compare attribute serves as the design template
	 * folder name.
	 */
	private TreeViewNode mParentNode;
	/**
	 * Logo and no-logo variants of one stationery, paired by the _Logo name suffix in prepare;
	 * either stays null when no partner sibling exists.
	 */
	private UserDesignStationery mStationeryWithLogo;
	private UserDesignStationery mStationeryNoLogo;
	/**
	 * Read from the session only when the session holds no stationery.
	 */
	private UserTemplate mTemplate;
	/**
	 * PNG bytes from setThumbnail, written ahead of every serialized object.
	 */
	private byte[] mThumbnailPngData;
	private HttpSession mSession;
	/**
	 * mBaseFolder, the parent of the webapps home, and the Chrome check are set only in the
	 * development environment with "mitevik.erlangen.webapps.home" present.
	 */
	public UserTemplateToSystemTemplateViewData(ResourceBundle bundle, HttpServletRequest request) {
		super(bundle);
		mSession = request.getSession();
		if(DevelopmentUtilLib.isDevelopmentEnvironment()) {
			String homeStr = System.getProperty("mitevik.erlangen.webapps.home");
			if(homeStr != null) {
				mBaseFolder = new File(homeStr).getParentFile();
			}
			String userAgent = request.getHeader("user-agent");
			// A plain substring test on the user-agent header; false when the header is missing or
			// outside development.
			mIsChrome = userAgent != null && userAgent.contains("Chrome/");
		}
	}
	/**
	 * Resets all three sources first so nothing from an earlier call survives. A stationery in the
	 * session wins; its partner is searched among the siblings by compare attribute, e.g. Spring
	 * pairs with Spring_Logo, and loaded from DesignStationeryCache.
	 */
	public void prepare(HttpSession session, User user) throws InternalServerException, InvalidUsageException,
	TreeViewTree.NodeNotFoundException {
		ExplorerTreeViewState state = ExplorerTreeUtil.getTreeViewFromSession(session);
		TreeViewState.SelectedNode node = state.getmSelectedNode();
		String sIDParent = state.getmTree().getParentSeqNo(node.getmNodeSeqNo());
		mParentNode = state.getmTree().getNode(sIDParent);
		mStationeryWithLogo = null;
		mStationeryNoLogo = null;
		mTemplate = null;
		UserDesignStationery userDesignStationery = (UserDesignStationery) session.getAttribute(DesignStationery.SESSION_KEY);
		if(userDesignStationery != null) {
			DesignStationeryCache cache = DesignStationeryCache.getInstance();
			if(userDesignStationery.getmName().endsWith("_Logo")) {
				mStationeryWithLogo = userDesignStationery;
				// Get the matching non-logo stationery from the siblings.
				Iterator<?> children = mParentNode.getChildren();
				while(children.hasNext()) {
					TreeViewNodeContent content = ((TreeViewNode)children.next()).getmContent();
					if(content instanceof UserDesignStationeryNodeContent && (content.getCompareAttribute() + "_Logo")
							.equals(userDesignStationery.getmName())) {
						mStationeryNoLogo = cache.getEntry(user, ((UserDesignStationeryNodeContent) content).getStationerySeqNo());
						break;
					}
				}
			}
			else {
				mStationeryNoLogo = userDesignStationery;
				// Get the matching logo stationery from the siblings.
				Iterator<?> children = mParentNode.getChildren();
				while(children.hasNext()) {
					TreeViewNodeContent content = ((TreeViewNode)children.next()).getmContent();
					if(content instanceof UserDesignStationeryNodeContent && (userDesignStationery.getmName() + "_Logo")
							.equals(content.getCompareAttribute())) {
						mStationeryWithLogo = cache.getEntry(user, ((UserDesignStationeryNodeContent) content).getStationerySeqNo());
						break;
					}
				}
			}
		}
		else {
			mTemplate = (UserTemplate) session.getAttribute(Template.SESSION_KEY);
		}
	}
	/**
	 * A template takes precedence; otherwise the stationery pair from prepare is converted.
	 * setThumbnail must have been called first, since each written file starts with the thumbnail.
	 */
	public void convert(CacheScope scope) throws IOException, InternalServerException {
		if(mTemplate != null) {
			convertTemplate(scope);
		}
		else {
			convertDesignStationery(scope);
		}
	}
	/**
	 * Handles the no-logo variant first, then the logo one. For each it writes the download zip
	 * into Templates/Design Templates/<folder>, converts the HTML with image URLs pointed at
	 * /lui/images, pulls the web font block back out into a FontList and serializes a new
	 * DesignStationery.
	 */
	private void convertDesignStationery(CacheScope scope) throws IOException {
		String noLogoName = mStationeryNoLogo.getmName();
		String parentNodeFolderName = mParentNode.getmContent().getCompareAttribute();
		Vector<UserDesignStationery> userDesignStationeries = new Vector<>();
		userDesignStationeries.add(mStationeryNoLogo);
		userDesignStationeries.add(mStationeryWithLogo);
		for(UserDesignStationery userDesignStationery : userDesignStationeries) {
			String fileName = userDesignStationery.getmName() + ".zip";
			File dir = new File(mBaseFolder, "Templates/Design Templates/" + parentNodeFolderName);
			try(FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
					ZipOutputStream zos = new ZipOutputStream(fos)) {
				userDesignStationery.writeToDownload(zos, scope);
			}
			// Write the serialized system template, parsing out the web fonts and colors.
			StringBuilder sbHtml = new StringBuilder(userDesignStationery.getmHTMLPage().getmHTMLCode());
			convertStationeryHtmlCode(sbHtml, userDesignStationery.getmWebFonts(), true, false);
			String html = sbHtml.toString();
			Hashtable<String, HTMLBinary> binaries = new Hashtable<>();
			HTMLPage page = userDesignStationery.getmHTMLPage();
			for(String cid : page.getBinaryCIDs()) {
				binaries.put(cid, page.getBinary(cid));
			}
			int pos;
			FontList fontList = null;
			// The markers come from convertStationeryHtmlCode, so this block exists only when the
			// stationery had a font list; it is cut out of the HTML and carried by the FontList
			// instead.
			if((pos = html.indexOf("<!-- WEBFONT -->")) > -1) {
				int end = html.indexOf("<!-- /WEBFONT -->");
				String webFonts = html.substring(pos, end).trim();
				html = html.substring(0, pos) + html.substring(end + "<!-- /WEBFONT -->".length());
				Vector<FontDefinition> fontDefinitions = new Vector<>();
				pos = -1;
				while((pos = webFonts.indexOf("<!-- WEBFONT:", pos + 1)) > -1) {
					StringTokenizer st = new StringTokenizer(webFonts.substring(pos + "<!-- WEBFONT:".length(), 
							webFonts.indexOf("-->", pos)), "#");
					// Fields come in the order written there: name, fallback list, default
					// fallback enum name, URL.
					String fontName = st.nextToken();
					String fallbackList = st.nextToken();
					// A null fallback list was appended as the text null, so that text turns back
					// into null.
					if("null".equals(fallbackList)) {
						fallbackList = null;
					}
					FontDefinition.Fallback defaultFallback = FontDefinition.Fallback.valueOf(st.nextToken());
					String fontURL = st.nextToken();
					fontDefinitions.add(new FontDefinitionWeb(fontName, fallbackList, defaultFallback, fontURL));
				}
				fontList = new FontList(fontDefinitions);
			}
			page = new HTMLPage(html, binaries);
			boolean isLogoTemplate = userDesignStationery.getmName().endsWith("_Logo");
			// Both files are named after the no-logo stationery, with _Logo added for the logo
			// variant; Spring gives keys Spring.s and Spring_Logo.s before encoding.
			String serialFileName = FileObjectStore.encodeKeyToFilename(noLogoName + (isLogoTemplate ? "_Logo" : "") + ".s");
			// The folder is the parent node's compare attribute in upper case, e.g. Newsletters
			// gives NEWSLETTERS.
			File serialFile = new File(mBaseFolder, "webapps/lui/WEB-INF/contentTemplates/" + 
					mParentNode.getmContent().getCompareAttribute().toUpperCase());
			// Thumbnail first, then the serialized object.
			serializeObjectWithThumbnail(new File(serialFile, serialFileName), mThumbnailPngData, 
					new DesignStationery(noLogoName, page, fontList, isLogoTemplate, true, "{{", "}}", 
							"AUTO-YES-UTF-8", true));
		}
	}
	/**
	 * Writes the template zip into its Newsletters folder, builds a SystemTemplate from the
	 * template and the language property files found there, and serializes it into CLICK_AND_FILL
	 * under its encoded template ID.
	 */
	private void convertTemplate(CacheScope scope) throws IOException, InternalServerException {
		// Write the zip with HTML code and binaries to the template's directory.
		File dir = new File(mBaseFolder, "Templates/System Templates/Newsletters/" + mTemplate.getmName());
		try(FileOutputStream fos = new FileOutputStream(new File(dir, mTemplate.getmName() + ".zip"));
				ZipOutputStream zos = new ZipOutputStream(fos)) {
			mTemplate.writeToDownload(zos, scope);
		}
		// Now, collect the language property files of the template from that directory.
		File[] propertyFiles = dir.listFiles((f, n) -> n.startsWith(mTemplate.getmName() + "_") && n.endsWith(".properties"));
		assert propertyFiles != null;
		HashMap<String, File> resourceBundleFiles = new HashMap<>();
		for(File file : propertyFiles) {
			String name = file.getName();
			// Two-letter language code before ".properties"
			resourceBundleFiles.put(name.substring(name.length() - 13, name.length() - 11), file);
		}
		SystemTemplate systemTemplate = new SystemTemplate(mTemplate, resourceBundleFiles);
		// Write the serialized object into the CLICK_AND_FILL content templates directory.
		String serialFileName = FileObjectStore.encodeKeyToFilename(systemTemplate.getTemplateID()) + ".s";
		File serialFile = new File(mBaseFolder, "webapps/lui/WEB-INF/contentTemplates/CLICK_AND_FILL");
		// Thumbnail first, then the serialized object.
		serializeObjectWithThumbnail(new File(serialFile, serialFileName), mThumbnailPngData, systemTemplate);
	}
	public boolean isFeatureEnabled() {
		// Only available in the development environment with "mitevik.erlangen.webapps.home" set.
		return mBaseFolder != null;
	}
	/**
	 * Stationeries qualify only under an Announcements or Newsletters folder; templates always
	 * qualify.
	 */
	public boolean isInProperFolder() {
		if(mTemplate != null) {
			return true;
		}
		String parentNodeFolderName = mParentNode.getmContent().getCompareAttribute();
		return "Announcements".equals(parentNodeFolderName) || "Newsletters".equals(parentNodeFolderName);
	}
	/**
	 * Requires the de, en and sv property files beside the template in its Newsletters folder;
	 * stationeries need none.
	 */
	public boolean isLanguageFilesPresent() {
		if(mTemplate != null) {
			File dir = new File(mBaseFolder, "Templates/System Templates/Newsletters/" + mTemplate.getmName());
			return dir.exists() && new File(dir, mTemplate.getmName() + "_de.properties").exists() && 
					new File(dir, mTemplate.getmName() + "_en.properties").exists() && 
					new File(dir, mTemplate.getmName() + "_sv.properties").exists();
		}
		return true;
	}
	public boolean isChrome() {
		return mIsChrome;
	}
	public boolean isNoLogo() {
		return mStationeryNoLogo != null;
	}
	public boolean isWithLogo() {
		return mStationeryWithLogo != null;
	}
	public boolean isTemplate() {
		return mTemplate != null;
	}
	/**
	 * True when every file a conversion would write is either absent or writable.
	 */
	public boolean isWriteable() {
		if(mTemplate != null) {
			// Check the zip and serialized binary files.
			File templateParent = new File(mBaseFolder, "Templates/System Templates/Newsletters/" + mTemplate.getmName());
			File zipFile = new File(templateParent, mTemplate.getmName() + ".zip");
			if(zipFile.exists() && !zipFile.canWrite()) {
				return false;
			}
			// The template ID is computed for the language set de, en and sv, the same three that
			// isLanguageFilesPresent requires.
			File serialFile = new File(new File(mBaseFolder, "webapps/lui/WEB-INF/contentTemplates/CLICK_AND_FILL"), 
					FileObjectStore.encodeKeyToFilename(SystemTemplate.getTemplateID(mTemplate.getmName(), 
					Arrays.asList(new String[] {"de", "en", "sv"}))) +
					".s");
			return !serialFile.exists() || serialFile.canWrite();
		}
		String parentNodeFolderName = mParentNode.getmContent().getCompareAttribute();
		File zipFile = new File(mBaseFolder, "Templates/Design Templates/" + parentNodeFolderName + "/" + mStationeryNoLogo.getmName() + ".zip");
		if(zipFile.exists() && !zipFile.canWrite()) {
			return false;
		}
		zipFile = new File(mBaseFolder, "Templates/Design Templates/" + parentNodeFolderName + "/" + mStationeryWithLogo.getmName() + ".zip");
		if(zipFile.exists() && !zipFile.canWrite()) {
			return false;
		}
		File serialFile = new File(mBaseFolder, "webapps/lui/WEB-INF/contentTemplates/" + parentNodeFolderName.toUpperCase() + "/" + 
				FileObjectStore.encodeKeyToFilename(mStationeryNoLogo.getmName() + ".s"));
		if(serialFile.exists() && !serialFile.canWrite()) {
			return false;
		}
		// This uses the logo stationery's own name, which equals the no-logo name plus _Logo
		// because prepare pairs them that way, matching the name convertDesignStationery builds.
		serialFile = new File(mBaseFolder, "webapps/lui/WEB-INF/contentTemplates/" + parentNodeFolderName.toUpperCase() + "/" + 
				FileObjectStore.encodeKeyToFilename(mStationeryWithLogo.getmName() + ".s"));
		return !serialFile.exists() || serialFile.canWrite();
	}
	public String getNoLogoHtml() {
		return getHtml(false);
	}
	public String getWithLogoHtml() {
		return getHtml(true);
	}
	/**
	 * Converts without touching image URLs but with tips replaced, adds a margin and outline style
	 * to the head, and points cid references at the preview servlet URL with the session id. A
	 * no-logo page without a logo partner keeps its cid references.
	 */
	private String getHtml(boolean withLogo) {
		UserDesignStationery stationery = withLogo ? mStationeryWithLogo : mStationeryNoLogo;
		HTMLPage page = stationery.getmHTMLPage();
		StringBuilder sbHtml = new StringBuilder(page.getmHTMLCode());
		// Convert the stationery to system template code.
		convertStationeryHtmlCode(sbHtml, stationery.getmWebFonts(), false, true);
		ContentTransformationUtil.insertIntoHead(sbHtml, "<style>html { margin-right: 20px !important; } body { overflow-y: scroll; " +
				"outline: 2px dotted #999; }</style>"); 
		HTMLPageServlet.CIDConverter cidConverter = new HTMLPageServlet.CIDConverter();
		String binaryPath = "/lui/html;jsessionid=" + mSession.getId() + "?";
		if(withLogo) {
			for(String cid : page.getBinaryCIDs()) {
				Util.replaceStringBuilder(sbHtml, "cid:" + cid, cidConverter.convertCIDToViewableURL(binaryPath, 
						HTMLPageServlet.BinarySource.DESIGN_STATIONERY_PREVIEW, cid, true));
			}
		}
		else if(mStationeryWithLogo != null) {
			// Map the CIDs of this page to the binaries of the logo stationery, in the same order.
			String cidHtmlCode = mStationeryWithLogo.getmHTMLPage().getmHTMLCode();
			String logoHtmlCode = page.getmHTMLCode();
			int cidPos = -1;
			int logoCIDPos = -1;
			while((cidPos = cidHtmlCode.indexOf("cid:", cidPos + 1)) > -1) {
				// A cid runs from after cid: to the next double quote.
				String cid = cidHtmlCode.substring(cidPos + 4, cidHtmlCode.indexOf('"', cidPos));
				logoCIDPos = logoHtmlCode.indexOf("cid:", logoCIDPos + 1);
				String logoCID = logoHtmlCode.substring(logoCIDPos + 4, logoHtmlCode.indexOf('"', logoCIDPos));
				Util.replaceStringBuilder(sbHtml, "cid:" + logoCID, cidConverter.convertCIDToViewableURL(binaryPath, 
						HTMLPageServlet.BinarySource.DESIGN_STATIONERY_PREVIEW, cid, true));
			}
		}
		return sbHtml.toString();
	}
	public void setThumbnail(String base64Thumbnail) {
		// Standard Base64 alphabet; malformed input throws IllegalArgumentException and leaves the
		// previous thumbnail in place.
		mThumbnailPngData = Base64.getDecoder().decode(base64Thumbnail);
	}
	/**
	 * File layout: an int byte count, the PNG bytes, then a Java serialization stream of the
	 * object; a reader must take them in that order.
	 */
	private static void serializeObjectWithThumbnail(File file, byte[] thumbnailPngData, Serializable object) throws IOException {
		try(ExFileOutputStream fout = new ExFileOutputStream(file)) {
			IOUtil.writeInt(fout, thumbnailPngData.length);
			fout.write(thumbnailPngData);
			// Flushes the raw bytes before ObjectOutputStream writes its stream header to the same
			// file stream.
			fout.flush();
			try(ObjectOutputStream oout = new ObjectOutputStream(fout)) {
				oout.writeObject(object);
			}
		}
	}
}
