package com.mitevik.lui.servlet;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.LocatorImpl;
import com.steadystate.css.parser.SACParserCSS3;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.select.Selector;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.Locator;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

public class CSSInliner
implements ErrorHandler {

	public final static String DO_NOT_INLINE = "data-do-not-inline";

	private String mInlinedHTML;			// Inlined HTML.
	protected HTMLPage mHTMLPage;			// The HTML page object.
	private final Vector<String> mParseMessages = new Vector<>();				// Error messages while parsing.
	private final Vector<String> mFatalErrors = new Vector<>();					// Fatal errors while parsing.

	private SACParserCSS3 mParser;

	/**
	 * Leave this protected-level constructor to allow subclass initialization without parsing the input HTML
	 */
	protected CSSInliner() {
	}
	
	private CSSInliner(String iInHTML, @Nullable CacheScope iOwner)
	throws InternalServerException, IOException, NetUtil.HttpURLConnectionException {
		mParser = new SACParserCSS3();

		CSSOMParser lParser = new CSSOMParser(mParser);
		lParser.setErrorHandler(this);

		org.jsoup.nodes.Document lDocument = prepareDocument(iInHTML, lParser, iOwner);
		mInlinedHTML = lDocument.html();
	}

	/**
	 * @param iOutBuff Mail data to inline and restore merge fields in.
	 */
	public static StringBuilder getInlinedCodeIfPossible(SendableMailData iSendableMailData, StringBuilder iOutBuff)
	throws InternalServerException, MessageForUserException {
		try {
			CacheScope lOwner = iSendableMailData.getmOwner();
			CSSInliner lCSSInliner = new CSSInliner(iOutBuff.toString(), lOwner);

			try {
				if (lCSSInliner.hasFatalErrors()) {
					throw new MessageForUserException(
							"app.err.sendExceptionCSSInliner",
							new String[] {
									"<ul><li>" + lCSSInliner.getFatalErrors("</li><li>") + "</li></ul>"
							}
					);
				}

				if (lCSSInliner.hasParseMessages()) {
					LUIMain.sLogger.log(
							iSendableMailData,
							lOwner,
							lCSSInliner.getClass().getSimpleName() + " reported messages while parsing," +
									" inlining was performed nonetheless." +
									" Messages were:" + "\r\n" +
									lCSSInliner.getParseMessages()
					);
				}

				StringBuilder lSb = new StringBuilder(lCSSInliner.mInlinedHTML);
				/* HTML entity encode the contents of LISTSERV conditional lines.
				 * The search position is adjusted for the change in length caused by each replacement.
				 */
				Matcher unsafeLineMatch = LISTSERV_CONDITION_LINE_PATTERN.matcher(lSb);
				for (int currentIndex = 0; unsafeLineMatch.find(currentIndex); ) {
					int matchEndOriginal = unsafeLineMatch.end();
					int lengthOriginal = lSb.length();
					ContentTransformationUtil.replaceHTMLCharacterReferences(
							lSb,
							unsafeLineMatch.start("line"),
							unsafeLineMatch.end("line"),
							null
					);
					currentIndex = matchEndOriginal - (lengthOriginal - lSb.length());
				}
				// Restore merge field identifiers after HTML entity encoding.
				ContentTransformationUtil.restoreMergeFieldsAfterHtmlEncoding(lSb);

				return lSb;
			}
			finally {
				LUIMain.sLogger.log(
						iSendableMailData,
						lOwner,
						lCSSInliner.getClass().getSimpleName() + " finished processing HTML."
				);
			}
		}
		catch (IOException | NetUtil.HttpURLConnectionException | RuntimeException | Error e) {
			throw new InternalServerException("Error while trying to inline CSS", e);
		}
	}

	@Override
	public void warning(CSSParseException iException) {
		String lWarningMessage = iException.getMessage()
				+ " at line " + iException.getLineNumber() + ", col " + iException.getColumnNumber();
		if (!mParseMessages.contains(lWarningMessage)) mParseMessages.add(lWarningMessage);
  	}

	@Override
	public void error(CSSParseException iException) {
		String lErrorMessage = iException.getMessage()
				+ " at line " + iException.getLineNumber() + ", col " + iException.getColumnNumber();
		if (!mParseMessages.contains(lErrorMessage)) mParseMessages.add(lErrorMessage);
	}

	@Override
	public void fatalError(CSSParseException iException) {
		String lFatalErrorMessage = iException.getMessage()
				+ " at line " + iException.getLineNumber() + ", col " + iException.getColumnNumber();
		if (!mFatalErrors.contains(lFatalErrorMessage)) mFatalErrors.add(lFatalErrorMessage);
	}

	public boolean hasParseMessages() {
		return !mParseMessages.isEmpty();
	}

	public String getParseMessages() {
		return Util.collectionToSeparatedList(mParseMessages, "\r\n");
	}

	public boolean hasFatalErrors() {
		return !mFatalErrors.isEmpty();
	}

	public String getFatalErrors(String iSeparator) {
		return Util.collectionToSeparatedList(mFatalErrors, iSeparator);
	}

	public HTMLPage getHTMLPage() {
		return mHTMLPage;
	}

	private Locator getLocator() {
		return new LocatorImpl(null, mParser.token == null ? 0 : mParser.token.beginLine, mParser.token == null ? 0 : mParser.token.beginColumn);
	}

	/**
	 * Collects the CSS of all style and linked style sheet elements, inlines the supported rules into the style attributes
	 * of the matching elements, and places the remaining rules in a style element at the top of the body.
	 */
	protected org.jsoup.nodes.Document prepareDocument(final String iDocString, CSSOMParser iCSSParser, @Nullable CacheScope iOwner)
	throws InternalServerException, IOException, NetUtil.HttpURLConnectionException {
		org.jsoup.nodes.Document lDocument = ContentTransformationUtil.parseHtmlAsJSoup(iDocString);
		lDocument.outputSettings().prettyPrint(false);

		String lSubscriberPageHostedContextPrefix = iOwner == null ? null : HostedUtil.getSubscriberPagesServerContext(iOwner);
		String lLuiContextPrefix = iOwner == null ? null : LUIMain.getServerContext(iOwner);

		StringBuilder lCSS = new StringBuilder();
		for (Element lNode : lDocument.getAllElements()) {
			if (lNode.hasAttr(DO_NOT_INLINE)) {
				lNode.removeAttr(DO_NOT_INLINE);
				continue;
			}

			final String lNodeName = lNode.tagName();
			if ("style".equals(lNodeName)) {
				lCSS.append(lNode.html());
				lNode.remove();
				continue;
			}

			if ("link".equals(lNodeName)
					&& lNode.attr("rel").toUpperCase().contains("STYLESHEET")) {
				String lHref = lNode.attr("href");
				try {
					// Local linked style sheets are obtained locally rather than through the network.
					String lStyleSheetResult;
					URL lUrl = new URL(lHref);
					String lLocalPath = null;
					ServletContext lServletContext = null;
					if (lSubscriberPageHostedContextPrefix != null
							&& lHref.startsWith(lSubscriberPageHostedContextPrefix)) {
						lLocalPath = lUrl.getPath().substring("/list".length());
						lServletContext = LUIMain.getListContext();
					}
					else if (lLuiContextPrefix != null
							&& lHref.startsWith(lLuiContextPrefix)) {
						lLocalPath = lUrl.getPath().substring("/lui".length());
						lServletContext = LUIMain.getContext();
					}
					if (lLocalPath != null) {
						InternalJSPRequest.Parameters lParameters = NetUtil.getParameters(lUrl);

						if (lLocalPath.endsWith(".jsp")) {
							lStyleSheetResult = NetUtil.getResultFromJSP(
									lLocalPath,
									lParameters,
									SvgUtil.SVG_AS_PNG_IMG_WRITER,
									null,
									null,
									lServletContext
							);
						}
						else {
							assert lParameters.isEmpty();
							try (InputStream lStyleSheetStream = lServletContext.getResourceAsStream(lLocalPath)) {
								lStyleSheetResult = IOUtil.readStringData(lStyleSheetStream, "UTF-8");
							}
						}
					}
					else {
						lStyleSheetResult = NetUtil.getResultFromURL(lUrl, "UTF-8");
					}
					lCSS.append(lStyleSheetResult);

					lNode.remove(); // Only removed once the style sheet has been read successfully.
				} catch (MalformedURLException e) {
					// This URL wasn't valid.
					mParseMessages.add("Error reading linked style sheet: " + e.getMessage() + " (this style sheet was not inlined).");
				} catch (ClassCastException e) {
					// Something else was wrong.
					mFatalErrors.add("Error reading linked style sheet: " + lHref + ", possibly because of an invalid URL (this style sheet was not inlined).");
				} catch (NetUtil.HttpURLConnectionException e) {
					// Something else was wrong.
					mFatalErrors.add(
							"Error reading linked style sheet: " + e.mURL + "; " + e.getMessage()
							+ ", possibly because of a redirect from http:// to https:// (this style sheet was not inlined)."
					);
				}
			}
		}

		InputSource iInputSource = new InputSource(new StringReader(lCSS.toString()));
		CSSStyleSheet lStyleSheet = iCSSParser.parseStyleSheet(iInputSource, null, null);
		CSSRuleList lCSSRuleList = lStyleSheet.getCssRules();
		// Calculate matching CSS rules per element first, and apply them afterwards.
		HashMap<Element, StylesCollector> lHTMLElementStyleRelations = new HashMap<>();
		// All "inline style" elements that must be processed after lHTMLElementStyleRelations has been built:
		HashMap<ZElementKeyWrapper, String> lElementsWithInlineStyleMutations = new HashMap<>();
		TreeSet<Integer> lInlinedRuleIndexes = new TreeSet<>();
		for (int i = 0; i < lCSSRuleList.getLength(); i++) {
			CSSRule lRule = lCSSRuleList.item(i);

			// Working with CSS style rules only.
			if (lRule instanceof CSSStyleRule) {
				CSSStyleRule lStyleRule = (CSSStyleRule)lRule;
				String lSelectorText = lStyleRule.getSelectorText();
				Vector<CSSStyleSelector> lStyleSelectors = new Vector<>();
				String[] lStyleParts = lSelectorText.split(",");
				boolean lUnsupportedPseudoClassEncountered = false;
				for (String lPart: lStyleParts) {
					try {
						lStyleSelectors.add(new CSSStyleSelector(lPart));
					}
					catch (UnsupportedPseudoClassException e) {
						lUnsupportedPseudoClassEncountered = true;
					}
				}
				if (!lUnsupportedPseudoClassEncountered) {
					lInlinedRuleIndexes.add(i);
				}

				for (CSSStyleSelector lSelector : lStyleSelectors) {
					try {
						org.jsoup.select.Elements lElements;
						try {
							lElements = lDocument.select(lSelector.mSelectorText);
						} catch (IllegalArgumentException e) {
							continue;
						}
						for (Element lElement : lElements) {
							if ("style".equals(lElement.tagName())) continue;
							ZElementKeyWrapper lElementKey = new ZElementKeyWrapper(lElement);
							if (!lElementsWithInlineStyleMutations.containsKey(lElementKey)) {
								lElementsWithInlineStyleMutations.put(lElementKey, null);
							}
							StylesCollector lElementStylesCollector = lHTMLElementStyleRelations.computeIfAbsent(
									lElement, (Element e) -> new StylesCollector());
							lElementStylesCollector.addCSSStyles(lSelector, lStyleRule.getStyle());
						}
					} catch (Selector.SelectorParseException e) {
						if (!e.getMessage().contains("unexpected token at ':")) throw e;
						// else skip, unsupported pseudo-element
					}
				}
			}
		}

		// Build inline styles for all elements that must receive them:
		for (ZElementKeyWrapper lElementKey: lElementsWithInlineStyleMutations.keySet()) {
			StylesCollector lStyleCollector = lHTMLElementStyleRelations.get(lElementKey.mElement);
			lElementsWithInlineStyleMutations.put(
					lElementKey,
					lStyleCollector.getAsText(lElementKey.mElement.attr("style"))
			);
		}
		// Actually set CSS style attributes to all elements that must receive them:
		for (ZElementKeyWrapper lElementKey : lElementsWithInlineStyleMutations.keySet()) {
			lElementKey.mElement.attr("style", lElementsWithInlineStyleMutations.get(lElementKey));
		}

		// Place unsupported (pseudo) code at the top of the body, as <style> elements:
		if (lInlinedRuleIndexes.size() < lCSSRuleList.getLength()) {
			Element lBodyElement = lDocument.body();
			Element lStyleElement = new Element(Tag.valueOf("style"), "");
			lStyleElement.appendChild(new TextNode("\r\n"));

			for (int i = 0; i < lCSSRuleList.getLength(); i++) {
				if (!lInlinedRuleIndexes.contains(i)) {
					lStyleElement.appendChild(new TextNode(lCSSRuleList.item(i).toString() + "\r\n"));
				}
			}

			Vector<Element> lInsertChildrenWith = new Vector<>();
			lInsertChildrenWith.add(lStyleElement);
			lBodyElement.insertChildren(0, lInsertChildrenWith);
		}

		return lDocument;
	}

	/* Collects the CSS styles matching one element, keeping for each style name the value of the highest specificity. */
	private class StylesCollector {
		private final HashMap<String,String> mStyleValues = new HashMap<>();
		private final Vector<String> mStyleNamesOrdered = new Vector<>();
		private final HashMap<String,CSSStyleSpecificity> mStyleSpecificities = new HashMap<>();

		private void addCSSStyles(CSSStyleSelector iSelector, CSSStyleDeclaration iDeclaration) {
			for (int i = 0; i < iDeclaration.getLength(); i++) {
				String lName = iDeclaration.item(i);
				String lValue = iDeclaration.getPropertyValue(lName);
				boolean lImportant = !iDeclaration.getPropertyPriority(lName).isEmpty();
				if (lImportant) {
					addImportant(lName, lValue, iSelector.mSpecificity);
				}
				else {
					add(lName, lValue, iSelector.mSpecificity);
				}
			}
		}

		private void addImportant(String iName, String iValue, CSSStyleSpecificity iSpecificity) {
			CSSStyleSpecificity lImportantSpec = new CSSStyleSpecificity(iSpecificity);
			lImportantSpec.mImportant = true;
			add(iName, iValue, lImportantSpec);
		}

		private void add(String iName, String iValue, CSSStyleSpecificity iSpecificity) {
			CSSStyleSpecificity lValueSpecificity = mStyleSpecificities.get(iName);
			if (lValueSpecificity == null || iSpecificity.compareTo(lValueSpecificity) >= 0) {
				mStyleSpecificities.put(iName, iSpecificity);
				mStyleValues.put(iName, iValue);
				mStyleNamesOrdered.remove(iName);
				mStyleNamesOrdered.add(iName);
			}
		}

		/* Merges the collected styles with the element's existing inline style text. */
		public String getAsText(String iStyleSheetText) {
			String[] lDeclarations = iStyleSheetText.split(";");

			HashMap<String,String> lInlineStyles = new HashMap<>();
			Vector<String> lInlineStylesOrder = new Vector<>();
			for (String lDeclaration : lDeclarations) {
				lDeclaration = lDeclaration.trim();
				if (lDeclaration.isEmpty()) continue;
				int lValueIndex = lDeclaration.indexOf(':');
				if (lValueIndex > 0) {
					String lName = lDeclaration.substring(0, lValueIndex).trim();
					String lValue = lValueIndex >= lDeclaration.length() - 1 ? null : lDeclaration.substring(lValueIndex + 1);
					if (lValue != null) {
						lInlineStyles.put(lName, lValue);
						lInlineStylesOrder.remove(lName);
						lInlineStylesOrder.add(lName);
					}
					else {
						warning(new CSSParseException(
								"Error in inline style declaration '" + iStyleSheetText + "'."
										+ " (Missing value for style attribute '" + lName + "', removed from HTML.)",
								getLocator()
						));
					}
				}
				else {
					warning(new CSSParseException(
							"Error in inline style declaration '" + iStyleSheetText + "'."
									+ " (No valid attribute:value separator found in attribute '" + lDeclaration.trim() + "', removed from HTML.)",
							getLocator()
					));
				}
			}

			// Put all non-important styles first.
			StringBuilder lInlinedStyle = new StringBuilder();

			for (String lStyleName : mStyleNamesOrdered) {
				if (!mStyleSpecificities.get(lStyleName).mImportant
						&& !lInlineStyles.containsKey(lStyleName)
				) {
					lInlinedStyle.append(lStyleName).append(':').append(mStyleValues.get(lStyleName)).append(';');
				}
			}

			for (String lStyleName : lInlineStylesOrder) {
				String lInlineStyle = lInlineStyles.get(lStyleName);
				if (!lInlineStyle.contains("!important")) {
					CSSStyleSpecificity lSpecificity = mStyleSpecificities.get(lStyleName);
					if (lSpecificity == null || !lSpecificity.mImportant) {
						lInlinedStyle.append(lStyleName).append(':').append(lInlineStyle).append(';');
					}
				}
			}

			// Then the important styles of the style sheets, unless overridden by an important inline style.
			for (String lStyleName : mStyleNamesOrdered) {
				CSSStyleSpecificity lSpecificity = mStyleSpecificities.get(lStyleName);
				if (lSpecificity.mImportant) {
					String lInlineStyle = lInlineStyles.get(lStyleName);
					if (lInlineStyle != null && lInlineStyle.contains("!important")) continue;
					lInlinedStyle.append(lStyleName).append(':').append(mStyleValues.get(lStyleName)).append(';');
				}
			}

			for (String lStyleName : lInlineStylesOrder) {
				String lInlineStyle = lInlineStyles.get(lStyleName);
				if (lInlineStyle.contains("!important")) {
					// Important inline styles come last, with the !important marker removed.
					String lPlainStyle = lInlineStyle.replace("!important", "");
					lInlinedStyle.append(lStyleName).append(':').append(lPlainStyle).append(';');
				}
			}

			return lInlinedStyle.toString();
		}
	}

	/**
	 * Wrapper class for jsoup Element objects, to be used as HashMap keys by identity while the elements are mutated.
	 */
	private static class ZElementKeyWrapper {
		public final Element mElement;

		private ZElementKeyWrapper(Element iElement) {
			mElement = iElement;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(mElement);
		}

		@Override
		public boolean equals(Object iOther) {
			if (!(iOther instanceof ZElementKeyWrapper)) return false;
			return mElement == ((ZElementKeyWrapper)iOther).mElement;
		}
	}

	/**
	 * CSS style selector, coupled with some specificity information and also encapsulating logic to check existence
	 * of unsupported "pseudo" element/class selectors.
	 */
	private static class CSSStyleSelector {
		private final String mSelectorText;
		private final CSSStyleSpecificity mSpecificity;

		private CSSStyleSelector(String iSelectorText) throws UnsupportedPseudoClassException {
			mSelectorText = iSelectorText.trim();
			mSpecificity = new CSSStyleSpecificity(null);

			// Tokenize while ignoring escaped characters possibly present in class or id selectors, like literal spaces or colons.
			StringTokenizer lTokenizer = new StringTokenizer(processSelector(mSelectorText), " +~>");
			while(lTokenizer.hasMoreTokens()) {
				mSpecificity.calculate(lTokenizer.nextToken().trim(), true);
			}
		}

		/**
		 * Replaces escaped spaces, colons and a few other delimiter characters with underscore characters (_, U+005F),
		 * and removes the contents of unescaped square brackets (keeping the opening bracket).
		 */
		private static String processSelector(String iSelectorText) {
			StringBuilder lFramed = new StringBuilder();
			for (int i = 0; i < iSelectorText.length(); i++) {
				char lChar = iSelectorText.charAt(i);
				if (lChar == '.' || lChar == '#' || lChar == ':' || lChar == '>' || lChar == '+' || lChar == '~' || lChar == '*') {
					if (i > 0 && iSelectorText.charAt(i - 1) == '\\') {
						// Escaped: count as one character
						lChar = '_';
					}
				}
				else if (lChar == '[') {
					if (i > 0 && iSelectorText.charAt(i - 1) == '\\') {
						// Escaped: count as one character
						lChar = '_';
					}
					else {
						// Skip any part of this selector piece enclosed by unescaped square brackets
						for (; i < iSelectorText.length() && iSelectorText.charAt(i) != ']'; i++) {}
					}
				}
				else if (lChar == ' ') {
					// Look back over up to 6 hex digits of an escaped character code, or directly for an escaped space.
					int lookbackIndex = 1;
					while (lookbackIndex <= 7) {
						if (i - lookbackIndex < 0 || "0123456789abcdefABCDEF".indexOf(iSelectorText.charAt(i - lookbackIndex)) == -1) {
							if (i - lookbackIndex >= 0 && iSelectorText.charAt(i - lookbackIndex) == '\\') {
								// Escaped: count as one character
								lChar = '_';
							}
							break;
						}
						lookbackIndex++;
					}
				}
				lFramed.append(lChar);
			}
			return lFramed.toString();
		}

		@Override
		public String toString() {
			return mSpecificity.toString();
		}
	}

	private static final String[] UNSUPPORTED_PSEUDO_CLASSES = new String[] {
			":active",
			":focus",
			":hover",
			":link",
			":visited",
			":after",
			":backdrop",
			":before",
			":first-letter",
			":first-line",
			":selection"
	};

	private static class CSSStyleSpecificity
	implements Comparable<CSSStyleSpecificity> {
		/**
		 * The level of importance
		 */
		private boolean mImportant;

		/**
		 * The 'inline' level of specificity. The specificity of a declaration
		 * associated with an inline-level specificity always outweighs a
		 * declaration associated with a document-level specificity.
		 */
		private boolean mInline;

		/**
		 * The ID level of specificity.
		 */
		private int mIDLevelSpecificity;

		/**
		 * The class level of specificity.
		 */
		private int mClassLevelSpecificity;

		/**
		 * The element level of specificity.
		 */
		private int mElementLevelSpecificity;

		private CSSStyleSpecificity(CSSStyleSpecificity iSpecificity) {
			if (iSpecificity != null) {
				mImportant = iSpecificity.mImportant;
				mInline = iSpecificity.mInline;
				mIDLevelSpecificity = iSpecificity.mIDLevelSpecificity;
				mClassLevelSpecificity = iSpecificity.mClassLevelSpecificity;
				mElementLevelSpecificity = iSpecificity.mElementLevelSpecificity;
			}
		}

		/**
		 * Calculates the specificity of the specified fragment.
		 *
		 * @param iSelectors The selector.
		 */
		private void calculate(String iSelectors, boolean iIsElementSpecified)
		throws UnsupportedPseudoClassException {
			if (iSelectors.isEmpty() || "*".equals(iSelectors)) {
				return;
			}

			for (String lPseudoClass : CSSInliner.UNSUPPORTED_PSEUDO_CLASSES) {
				if (iSelectors.contains(lPseudoClass)) {
					throw new UnsupportedPseudoClassException();
				}
			}

			int lIDPos = iSelectors.indexOf('#');
			if (lIDPos > -1) {
				mIDLevelSpecificity++;
				calculate(iSelectors.substring(0, lIDPos), iIsElementSpecified);
				calculate(iSelectors.substring(lIDPos + 1), false);
				return;
			}

			int lClassPos = iSelectors.indexOf('.');
			if (lClassPos == -1) {
				lClassPos = iSelectors.indexOf(':');
			}
			if (lClassPos == -1) {
				lClassPos = iSelectors.indexOf('[');
			}
			if (lClassPos > -1) {
				mClassLevelSpecificity++;
				calculate(iSelectors.substring(0, lClassPos), iIsElementSpecified);
				calculate(iSelectors.substring(lClassPos + 1), false);
				return;
			}

			// No id and no class left: element name (e.g: A, FONT, etc.)
			if (iIsElementSpecified) {
				mElementLevelSpecificity++;
			}
		}

		@Override
		public int compareTo(@NotNull CSSStyleSpecificity iSpecificity) {
			if (mImportant != iSpecificity.mImportant) {
				return mImportant ? 1 : -1;
			}
			if (mInline != iSpecificity.mInline) {
				return mInline ? 1 : -1;
			}
			if (mIDLevelSpecificity != iSpecificity.mIDLevelSpecificity) {
				return mIDLevelSpecificity > iSpecificity.mIDLevelSpecificity ? 1 : -1;
			}
			if (mClassLevelSpecificity != iSpecificity.mClassLevelSpecificity) {
				return mClassLevelSpecificity > iSpecificity.mClassLevelSpecificity ? 1 : -1;
			}
			if (mElementLevelSpecificity != iSpecificity.mElementLevelSpecificity) {
				return mElementLevelSpecificity > iSpecificity.mElementLevelSpecificity ? 1 : -1;
			}
			return 0;
		}

		@Override
		public String toString() {
			return (mImportant ? "1," : "0,")
					+ (mInline ? "1," : "0,")
					+ mIDLevelSpecificity
					+ "," + mClassLevelSpecificity
					+ "," + mElementLevelSpecificity;
		}
	}

	private static class UnsupportedPseudoClassException
	extends Exception {
	}

	/**
	 * Matches LISTSERV conditional lines (starting with .BB or .*) in the HTML.
	 */
	private static final Pattern LISTSERV_CONDITION_LINE_PATTERN = Pattern.compile("(\r\n|\r|\n)\\.(BB|\\*)(?<line>[^\r\n]+)", Pattern.CASE_INSENSITIVE);
}
