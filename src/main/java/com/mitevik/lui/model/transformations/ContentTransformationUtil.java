package com.mitevik.lui.model.transformations;

import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.LineIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.servlet.HTMLPageServlet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.jsoup.nodes.Document;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Parser;
import org.jsoup.select.NodeTraversor;

public class ContentTransformationUtil
{
	public final static String UNREPLACED_PLACEHOLDER_STYLE = "L-SoftUnreplacedPlaceholderError";
	public final static String LINK_HIGHLIGHT_STYLE = "L-SoftLinkHighlight";
	public final static String IMAGE_HIGHLIGHT_STYLE = "L-SoftImageHighlight";
	public final static String CONDITION_HIGHLIGHT_STYLE = "L-SoftConditionHighlight";
	public final static String CONDITION_HIGHLIGHT_IF_OPENING_TAG = "<div class='" + CONDITION_HIGHLIGHT_STYLE + "'><div><span>";
	public final static String CONDITION_HIGHLIGHT_ELSE_OPENING_TAG = "<div class='" + CONDITION_HIGHLIGHT_STYLE + " L-SoftConditionHighlightElse'><div><span>";
	public final static String CONDITION_HIGHLIGHT_END_OPENING_TAG = "<div class='" + CONDITION_HIGHLIGHT_STYLE + " L-SoftConditionHighlightEnd'><div><span>";
	public final static String CONDITION_HIGHLIGHT_CLOSING_TAG = "</span></div></div>";
	public final static String CLICK_RATE_LINK_ID = "MiteVikLinkID";
	public final static String CLICK_RATE_PIN_DIV_ID = "MiteVikPinDivID";
	public final static String CLICK_RATE_PIE_STYLE = "L-SoftClickRatePie";

	public final static String MAKE_ALL_LINKS_TARGET_BLANK =
		"let allATags = document.getElementsByTagName(\"a\"); "
		+ "for (let i = 0; i < allATags.length; i++) allATags[i].target = \"_blank\"";

	public final static String MAKE_ALL_EXTERNAL_LINKS_TARGET_BLANK =
			"let allATags = document.getElementsByTagName(\"a\"); "
			+ "for (let i = 0; i < allATags.length; i++) { if (allATags[i].href.indexOf(\"{0}\") != 0) allATags[i].target = \"_blank\" }";

	public final static String DATA_MITEVIK_ONCLICK = "data-mitevik-click-replacement";
	public final static String DATA_MITEVIK_ONMOUSEOVER = "data-mitevik-mouseover-replacement";
	public final static String DATA_MITEVIK_ONMOUSEOUT = "data-mitevik-mouseout-replacement";

	public static final Pattern MY_WEBSITE_URL_PATTERN = Pattern.compile(Pattern.quote("{{" + SysDropIn.MY_WEBSITE_URL.mName) + "[\\s|\\t|\\r\\n]+(aTagOpen|aTagClose|aTagOpenNotTracked)[\\s|\\t|\\r\\n]*" + Pattern.quote("}}"));

	private static final String[] HTML_ON_EVENT_ATTRIBUTES = new String[] {
			"onabort", //A resource loading has been aborted.
			"onafterprint", //Events of the type beforeprint or afterprint occur before and after, respectively, a printing operation
			"onanimation", //Every CSS animation event, e.g. onanimationstart.
			"onauxclick", //A non-primary button of a pointing device has been pressed and released on an element.
			"onbefore", //Every event named before..., e.g. onbeforeinput or onbeforetoggle.
			"onbeforeprint",
			"onbeforeunload", //The browser window is about to unload its resources.
			"onbegin", //An SVG animation has begun.
			"onblur", //An element has lost focus .
			"oncancel", //A user has signalled the desire to abort the current operation.
			"oncanplay", //The user agent can play the media, but estimates that not enough data has been loaded to play the media up to its end without having to stop for further buffering of content.
			"onchange", //The change event is fired for <input>, <select>, and <textarea> elements when a change to the element's value is committed by the user.
			"onclick", //A click occurred on this element.
			"onclose", //A WebSocket connection has been closed.
			"oncommand",
			"oncontentvisibilityautostatechange",
			"oncontext", //oncontextmenu, oncontextlost and oncontextrestored.
			"oncopy",
			"oncuechange", //A TextTrackCue has changed.
			"oncut",
			"ondblclick",
			"ondrag",
			"ondrop",
			"ondurationchange", //The duration attribute has been updated.
			"onemptied", //The media has become empty; for example, this event is sent if the media has already been loaded (or partially loaded), and the HTMLMediaElement.load method is called to reload it.
			"onend", //An SVG animation has ended.
			"onended", //Playback has stopped because the end of the media was reached.
			"onerror", //A resource failed to load.
			"onfocus", //An element has received focus (does not bubble).
			"onformdata",
			"onfullscreen", //onfullscreenchange and onfullscreenerror.
			"ongesture", //The touch gesture events, e.g. ongesturestart.
			"ongotpointercapture",
			"onhashchange",
			"oninput", //The value of an element changes or the content of an element with the attribute contenteditable is modified.
			"oninvalid", //A submittable element has been checked and doesn't satisfy its Source constraints.
			"onkeydown",
			"onkeypress",
			"onkeyup",
			"onlanguagechange",
			"onload", //A resource and its dependent resources have finished loading.
			"onlostpointercapture",
			"onmessage",
			"onmousedown",
			"onmouseenter", //A pointing device is moved onto the element that has the listener attached.
			"onmouseleave", //A pointing device is moved off the element that has the listener attached.
			"onmousemove", //A pointing device is moved over an element.
			"onmouseout", //A pointing device is moved off the element that has the listener attached or off one of its children.
			"onmouseover", //A pointing device is moved onto the element that has the listener attached or onto one of its children.
			"onmouseup",
			"onmousewheel",
			"onoffline",
			"ononline",
			"onpagehide",
			"onpagereveal",
			"onpageshow",
			"onpageswap",
			"onpaste",
			"onpause", //A request to pause play has been acted upon.
			"onplay", //Playback has begun.
			"onpointer", //Every pointer event, e.g. onpointerdown.
			"onpopstate",
			"onprogress", //Fires periodically as the browser loads a resource.
			"onratechange",
			"onreadystatechange",
			"onrejectionhandled",
			"onrepeat", //An SVG animation has repeated.
			"onreset", //A form has been reset.
			"onresize",
			"onscroll", //An element's scrollbar has been scrolled.
			"onsearch",
			"onsecuritypolicyviolation",
			"onseeked", //A seek operation completed.
			"onseeking", //A seek operation began.
			"onselect", //Some text is selected in an element.
			"onshow", //A contextmenu event was fired on/bubbled to an element that has a contextmenu attribute
			"onslotchange",
			"onstalled", //The user agent is trying to fetch media data, but data is unexpectedly not forthcoming.
			"onstorage",
			"onsubmit", //A form has been submitted for validation.
			"onsuspend", //Media data loading has been suspended.
			"ontimeupdate", //The time indicated by the currentTime attribute has been updated.
			"ontoggle",
			"ontouch", //Every touch event, e.g. ontouchstart.
			"ontransition", //Every CSS transition event, e.g. ontransitionend.
			"onunhandledrejection",
			"onunload",
			"onvisibilitychange",
			"onvolumechange",
			"onwaiting", //Playback has stopped, but the user agent expects that it will continue once the media data is available.
			"onwebkit", //Every WebKit-prefixed event, e.g. onwebkitanimationend.
			"onwheel"
	};

	/**
	 * "javascript:" and "vbscript:" as a browser reads them in an attribute value: each character may also be a numeric
	 * character reference (the colon also {@code &colon;}), and tabs and line breaks between them, plain or as
	 * references, are dropped.
	 */
	private static final Pattern JAVASCRIPT_SCHEME = getScriptSchemePattern("javascript:");
	private static final Pattern VBSCRIPT_SCHEME = getScriptSchemePattern("vbscript:");

	private static Pattern getScriptSchemePattern(String scheme)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : scheme.toCharArray())
		{
			if (regex.length() > 0)
			{
				regex.append("(?:[\\t\\n\\r]|&#0*(?:9|10|13);?|&#x0*[9ad];?|&tab;|&newline;)*");
			}
			char upper = Character.toUpperCase(c);
			regex.append("(?:").append(Pattern.quote(String.valueOf(c)))
				.append("|&#0*(?:").append((int) c).append('|').append((int) upper).append(");?")
				.append("|&#x0*(?:").append(Integer.toHexString(c)).append('|').append(Integer.toHexString(upper)).append(");?")
				.append(c == ':' ? "|&colon;)" : ")");
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

    private static final Hashtable<String, Character> HTML_ENTITIES;

    static
    {
        HTML_ENTITIES = new Hashtable<>();
        HTML_ENTITIES.put("&nbsp;", ' ');
        HTML_ENTITIES.put("&iexcl;", '¡');
        HTML_ENTITIES.put("&cent;", '¢');
        HTML_ENTITIES.put("&pound;", '£');
        HTML_ENTITIES.put("&curren;", '¤');
        HTML_ENTITIES.put("&yen;", '¥');
        HTML_ENTITIES.put("&brvbar;", '¦');
        HTML_ENTITIES.put("&sect;", '§');
        HTML_ENTITIES.put("&uml;", '¨');
        HTML_ENTITIES.put("&copy;", '©');
        HTML_ENTITIES.put("&ordf;", 'ª');
        HTML_ENTITIES.put("&laquo;", '«');
        HTML_ENTITIES.put("&not;", '¬');
        HTML_ENTITIES.put("&shy;", '\u00ad');
        HTML_ENTITIES.put("&reg;", '®');
        HTML_ENTITIES.put("&macr;", '¯');
        HTML_ENTITIES.put("&deg;", '°');
        HTML_ENTITIES.put("&plusmn;", '±');
        HTML_ENTITIES.put("&sup2;", '²');
        HTML_ENTITIES.put("&sup3;", '³');
        HTML_ENTITIES.put("&acute;", '´');
        HTML_ENTITIES.put("&micro;", 'µ');
        HTML_ENTITIES.put("&para;", '¶');
        HTML_ENTITIES.put("&middot;", '·');
        HTML_ENTITIES.put("&cedil;", '¸');
        HTML_ENTITIES.put("&sup1;", '¹');
        HTML_ENTITIES.put("&ordm;", 'º');
        HTML_ENTITIES.put("&raquo;", '»');
        HTML_ENTITIES.put("&frac14;", '¼');
        HTML_ENTITIES.put("&frac12;", '½');
        HTML_ENTITIES.put("&frac34;", '¾');
        HTML_ENTITIES.put("&iquest;", '¿');
        HTML_ENTITIES.put("&Agrave;", 'À');
        HTML_ENTITIES.put("&Aacute;", 'Á');
        HTML_ENTITIES.put("&Acirc;", 'Â');
        HTML_ENTITIES.put("&Atilde;", 'Ã');
        HTML_ENTITIES.put("&Auml;", 'Ä');
        HTML_ENTITIES.put("&Aring;", 'Å');
        HTML_ENTITIES.put("&AElig;", 'Æ');
        HTML_ENTITIES.put("&Ccedil;", 'Ç');
        HTML_ENTITIES.put("&Egrave;", 'È');
        HTML_ENTITIES.put("&Eacute;", 'É');
        HTML_ENTITIES.put("&Ecirc;", 'Ê');
        HTML_ENTITIES.put("&Euml;", 'Ë');
        HTML_ENTITIES.put("&Igrave;", 'Ì');
        HTML_ENTITIES.put("&Iacute;", 'Í');
        HTML_ENTITIES.put("&Icirc;", 'Î');
        HTML_ENTITIES.put("&Iuml;", 'Ï');
        HTML_ENTITIES.put("&ETH;", 'Ð');
        HTML_ENTITIES.put("&Ntilde;", 'Ñ');
        HTML_ENTITIES.put("&Ograve;", 'Ò');
        HTML_ENTITIES.put("&Oacute;", 'Ó');
        HTML_ENTITIES.put("&Ocirc;", 'Ô');
        HTML_ENTITIES.put("&Otilde;", 'Õ');
        HTML_ENTITIES.put("&Ouml;", 'Ö');
        HTML_ENTITIES.put("&times;", '×');
        HTML_ENTITIES.put("&Oslash;", 'Ø');
        HTML_ENTITIES.put("&Ugrave;", 'Ù');
        HTML_ENTITIES.put("&Uacute;", 'Ú');
        HTML_ENTITIES.put("&Ucirc;", 'Û');
        HTML_ENTITIES.put("&Uuml;", 'Ü');
        HTML_ENTITIES.put("&Yacute;", 'Ý');
        HTML_ENTITIES.put("&THORN;", 'Þ');
        HTML_ENTITIES.put("&szlig;", 'ß');
        HTML_ENTITIES.put("&agrave;", 'à');
        HTML_ENTITIES.put("&aacute;", 'á');
        HTML_ENTITIES.put("&acirc;", 'â');
        HTML_ENTITIES.put("&atilde;", 'ã');
        HTML_ENTITIES.put("&auml;", 'ä');
        HTML_ENTITIES.put("&aring;", 'å');
        HTML_ENTITIES.put("&aelig;", 'æ');
        HTML_ENTITIES.put("&ccedil;", 'ç');
        HTML_ENTITIES.put("&egrave;", 'è');
        HTML_ENTITIES.put("&eacute;", 'é');
        HTML_ENTITIES.put("&ecirc;", 'ê');
        HTML_ENTITIES.put("&euml;", 'ë');
        HTML_ENTITIES.put("&igrave;", 'ì');
        HTML_ENTITIES.put("&iacute;", 'í');
        HTML_ENTITIES.put("&icirc;", 'î');
        HTML_ENTITIES.put("&iuml;", 'ï');
        HTML_ENTITIES.put("&eth;", 'ð');
        HTML_ENTITIES.put("&ntilde;", 'ñ');
        HTML_ENTITIES.put("&ograve;", 'ò');
        HTML_ENTITIES.put("&oacute;", 'ó');
        HTML_ENTITIES.put("&ocirc;", 'ô');
        HTML_ENTITIES.put("&otilde;", 'õ');
        HTML_ENTITIES.put("&ouml;", 'ö');
        HTML_ENTITIES.put("&divide;", '÷');
        HTML_ENTITIES.put("&oslash;", 'ø');
        HTML_ENTITIES.put("&ugrave;", 'ù');
        HTML_ENTITIES.put("&uacute;", 'ú');
        HTML_ENTITIES.put("&ucirc;", 'û');
        HTML_ENTITIES.put("&uuml;", 'ü');
        HTML_ENTITIES.put("&yacute;", 'ý');
        HTML_ENTITIES.put("&thorn;", 'þ');
        HTML_ENTITIES.put("&yuml;", 'ÿ');
        HTML_ENTITIES.put("&fnof;", 'ƒ');
        HTML_ENTITIES.put("&Alpha;", 'Α');
        HTML_ENTITIES.put("&Beta;", 'Β');
        HTML_ENTITIES.put("&Gamma;", 'Γ');
        HTML_ENTITIES.put("&Delta;", 'Δ');
        HTML_ENTITIES.put("&Epsilon;", 'Ε');
        HTML_ENTITIES.put("&Zeta;", 'Ζ');
        HTML_ENTITIES.put("&Eta;", 'Η');
        HTML_ENTITIES.put("&Theta;", 'Θ');
        HTML_ENTITIES.put("&Iota;", 'Ι');
        HTML_ENTITIES.put("&Kappa;", 'Κ');
        HTML_ENTITIES.put("&Lambda;", 'Λ');
        HTML_ENTITIES.put("&Mu;", 'Μ');
        HTML_ENTITIES.put("&Nu;", 'Ν');
        HTML_ENTITIES.put("&Xi;", 'Ξ');
        HTML_ENTITIES.put("&Omicron;", 'Ο');
        HTML_ENTITIES.put("&Pi;", 'Π');
        HTML_ENTITIES.put("&Rho;", 'Ρ');
        HTML_ENTITIES.put("&Sigma;", 'Σ');
        HTML_ENTITIES.put("&Tau;", 'Τ');
        HTML_ENTITIES.put("&Upsilon;", 'Υ');
        HTML_ENTITIES.put("&Phi;", 'Φ');
        HTML_ENTITIES.put("&Chi;", 'Χ');
        HTML_ENTITIES.put("&Psi;", 'Ψ');
        HTML_ENTITIES.put("&Omega;", 'Ω');
        HTML_ENTITIES.put("&alpha;", 'α');
        HTML_ENTITIES.put("&beta;", 'β');
        HTML_ENTITIES.put("&gamma;", 'γ');
        HTML_ENTITIES.put("&delta;", 'δ');
        HTML_ENTITIES.put("&epsilon;", 'ε');
        HTML_ENTITIES.put("&zeta;", 'ζ');
        HTML_ENTITIES.put("&eta;", 'η');
        HTML_ENTITIES.put("&theta;", 'θ');
        HTML_ENTITIES.put("&iota;", 'ι');
        HTML_ENTITIES.put("&kappa;", 'κ');
        HTML_ENTITIES.put("&lambda;", 'λ');
        HTML_ENTITIES.put("&mu;", 'μ');
        HTML_ENTITIES.put("&nu;", 'ν');
        HTML_ENTITIES.put("&xi;", 'ξ');
        HTML_ENTITIES.put("&omicron;", 'ο');
        HTML_ENTITIES.put("&pi;", 'π');
        HTML_ENTITIES.put("&rho;", 'ρ');
        HTML_ENTITIES.put("&sigmaf;", 'ς');
        HTML_ENTITIES.put("&sigma;", 'σ');
        HTML_ENTITIES.put("&tau;", 'τ');
        HTML_ENTITIES.put("&upsilon;", 'υ');
        HTML_ENTITIES.put("&phi;", 'φ');
        HTML_ENTITIES.put("&chi;", 'χ');
        HTML_ENTITIES.put("&psi;", 'ψ');
        HTML_ENTITIES.put("&omega;", 'ω');
        HTML_ENTITIES.put("&thetasym;", 'ϑ');
        HTML_ENTITIES.put("&upsih;", 'ϒ');
        HTML_ENTITIES.put("&piv;", 'ϖ');
        HTML_ENTITIES.put("&bull;", '•');
        HTML_ENTITIES.put("&hellip;", '…');
        HTML_ENTITIES.put("&prime;", '′');
        HTML_ENTITIES.put("&Prime;", '″');
        HTML_ENTITIES.put("&oline;", '‾');
        HTML_ENTITIES.put("&frasl;", '⁄');
        HTML_ENTITIES.put("&weierp;", '℘');
        HTML_ENTITIES.put("&image;", 'ℑ');
        HTML_ENTITIES.put("&real;", 'ℜ');
        HTML_ENTITIES.put("&trade;", '™');
        HTML_ENTITIES.put("&alefsym;", 'ℵ');
        HTML_ENTITIES.put("&larr;", '←');
        HTML_ENTITIES.put("&uarr;", '↑');
        HTML_ENTITIES.put("&rarr;", '→');
        HTML_ENTITIES.put("&darr;", '↓');
        HTML_ENTITIES.put("&harr;", '↔');
        HTML_ENTITIES.put("&crarr;", '↵');
        HTML_ENTITIES.put("&lArr;", '⇐');
        HTML_ENTITIES.put("&uArr;", '⇑');
        HTML_ENTITIES.put("&rArr;", '⇒');
        HTML_ENTITIES.put("&dArr;", '⇓');
        HTML_ENTITIES.put("&hArr;", '⇔');
        HTML_ENTITIES.put("&forall;", '∀');
        HTML_ENTITIES.put("&part;", '∂');
        HTML_ENTITIES.put("&exist;", '∃');
        HTML_ENTITIES.put("&empty;", '∅');
        HTML_ENTITIES.put("&nabla;", '∇');
        HTML_ENTITIES.put("&isin;", '∈');
        HTML_ENTITIES.put("&notin;", '∉');
        HTML_ENTITIES.put("&ni;", '∋');
        HTML_ENTITIES.put("&prod;", '∏');
        HTML_ENTITIES.put("&sum;", '∑');
        HTML_ENTITIES.put("&minus;", '−');
        HTML_ENTITIES.put("&lowast;", '∗');
        HTML_ENTITIES.put("&radic;", '√');
        HTML_ENTITIES.put("&prop;", '∝');
        HTML_ENTITIES.put("&infin;", '∞');
        HTML_ENTITIES.put("&ang;", '∠');
        HTML_ENTITIES.put("&and;", '∧');
        HTML_ENTITIES.put("&or;", '∨');
        HTML_ENTITIES.put("&cap;", '∩');
        HTML_ENTITIES.put("&cup;", '∪');
        HTML_ENTITIES.put("&int;", '∫');
        HTML_ENTITIES.put("&there4;", '∴');
        HTML_ENTITIES.put("&sim;", '∼');
        HTML_ENTITIES.put("&cong;", '≅');
        HTML_ENTITIES.put("&asymp;", '≈');
        HTML_ENTITIES.put("&ne;", '≠');
        HTML_ENTITIES.put("&equiv;", '≡');
        HTML_ENTITIES.put("&le;", '≤');
        HTML_ENTITIES.put("&ge;", '≥');
        HTML_ENTITIES.put("&sub;", '⊂');
        HTML_ENTITIES.put("&sup;", '⊃');
        HTML_ENTITIES.put("&nsub;", '⊄');
        HTML_ENTITIES.put("&sube;", '⊆');
        HTML_ENTITIES.put("&supe;", '⊇');
        HTML_ENTITIES.put("&oplus;", '⊕');
        HTML_ENTITIES.put("&otimes;", '⊗');
        HTML_ENTITIES.put("&perp;", '⊥');
        HTML_ENTITIES.put("&sdot;", '⋅');
        HTML_ENTITIES.put("&lceil;", '⌈');
        HTML_ENTITIES.put("&rceil;", '⌉');
        HTML_ENTITIES.put("&lfloor;", '⌊');
        HTML_ENTITIES.put("&rfloor;", '⌋');
        HTML_ENTITIES.put("&lang;", '〈');
        HTML_ENTITIES.put("&rang;", '〉');
        HTML_ENTITIES.put("&loz;", '◊');
        HTML_ENTITIES.put("&spades;", '♠');
        HTML_ENTITIES.put("&clubs;", '♣');
        HTML_ENTITIES.put("&hearts;", '♥');
        HTML_ENTITIES.put("&diams;", '♦');
        HTML_ENTITIES.put("&quot;", '"');
        HTML_ENTITIES.put("&amp;", '&');
        HTML_ENTITIES.put("&lt;", '<');
        HTML_ENTITIES.put("&gt;", '>');
        HTML_ENTITIES.put("&OElig;", 'Œ');
        HTML_ENTITIES.put("&oelig;", 'œ');
        HTML_ENTITIES.put("&Scaron;", 'Š');
        HTML_ENTITIES.put("&scaron;", 'š');
        HTML_ENTITIES.put("&Yuml;", 'Ÿ');
        HTML_ENTITIES.put("&circ;", 'ˆ');
        HTML_ENTITIES.put("&tilde;", '˜');
        HTML_ENTITIES.put("&ensp;", '\u2002');
        HTML_ENTITIES.put("&emsp;", '\u2003');
        HTML_ENTITIES.put("&thinsp;", '\u2009');
        HTML_ENTITIES.put("&zwnj;", '\u200c');
        HTML_ENTITIES.put("&zwj;", '\u200d');
        HTML_ENTITIES.put("&lrm;", '\u200e');
        HTML_ENTITIES.put("&rlm;", '\u200f');
        HTML_ENTITIES.put("&ndash;", '–');
        HTML_ENTITIES.put("&mdash;", '—');
        HTML_ENTITIES.put("&lsquo;", '‘');
        HTML_ENTITIES.put("&rsquo;", '’');
        HTML_ENTITIES.put("&sbquo;", '‚');
        HTML_ENTITIES.put("&ldquo;", '“');
        HTML_ENTITIES.put("&rdquo;", '”');
        HTML_ENTITIES.put("&bdquo;", '„');
        HTML_ENTITIES.put("&dagger;", '†');
        HTML_ENTITIES.put("&Dagger;", '‡');
        HTML_ENTITIES.put("&permil;", '‰');
        HTML_ENTITIES.put("&lsaquo;", '‹');
        HTML_ENTITIES.put("&rsaquo;", '›');
        HTML_ENTITIES.put("&euro;", '€');
    }

    public enum ReservedChar
    {
        AMP,    // '&' escaped character
        LT,     // '<' escaped character
        GT,     // '>' escaped character
        NBSP,   // escaped character (non-breaking space)
        BEGIN_MARKER,
        END_MARKER;

        public final char mValue = (char)(ordinal() + 1);
    }

    public static record ReplacementChar( String oriChar, String htmlText, String asciiReplacement, String unicodeReplacement)
    {
    	public ReplacementChar( char theChar, String theHTMLText, ReservedChar escaperValue)
    	{
            this( String.valueOf( theChar), theHTMLText, String.valueOf( escaperValue.mValue), String.valueOf( (char)(escaperValue.mValue + 57857)));
    	}
    }

    public static final ReplacementChar AMP = new ReplacementChar( '&', "&amp;", ReservedChar.AMP);
    public static final ReplacementChar LT = new ReplacementChar( '<', "&lt;", ReservedChar.LT);
    public static final ReplacementChar GT = new ReplacementChar( '>', "&gt;", ReservedChar.GT);
    public static final String BEGIN_MARKER = String.valueOf( ReservedChar.BEGIN_MARKER.mValue);
    public static final String END_MARKER = String.valueOf( ReservedChar.END_MARKER.mValue);


	private ContentTransformationUtil()
	{
		// prevent instantiation of class
	}

	public static String convertHTMLToText(String htmlText, boolean prependNewLineOnParagraphs)
	{
		return convertHTMLToText( htmlText, prependNewLineOnParagraphs, false);
	}

	public static String convertHTMLToText(String htmlText, boolean prependNewLineOnParagraphs,
		boolean useLongAltText)
	{
		return convertHTMLToText(htmlText, prependNewLineOnParagraphs, true, useLongAltText);
	}

	public static String convertHTMLToText(String htmlText, boolean prependNewLineOnParagraphs,
		boolean trimResult, boolean useLongAltText)
	{
		return convertHTMLToText(new StringBuilder(htmlText), prependNewLineOnParagraphs, trimResult, useLongAltText).toString();
	}
	
	public static StringBuilder convertHTMLToText( StringBuilder htmlText, boolean prependNewLineOnParagraphs, boolean trimResult)
	{
		return convertHTMLToText( htmlText, prependNewLineOnParagraphs, trimResult, false);
	}

	public static StringBuilder convertHTMLToText(StringBuilder htmlText, boolean prependNewLineOnParagraphs,
			boolean trimResult, boolean useLongAltText)
	{
		//Filter out remaining {{myWebsite.url aTagOpen/aTagClose/aTagOpenNotTracked}} tags
		String cleanedHTMLText = MY_WEBSITE_URL_PATTERN.matcher(htmlText).replaceAll("");
		Document jsoup = parseHtmlAsJSoup(cleanedHTMLText);
		HTMLWidgetCodeToPlainAltTextGenerator generator = new HTMLWidgetCodeToPlainAltTextGenerator( useLongAltText);
		NodeTraversor.traverse(generator, jsoup);
		StringBuilder result = generator.getResult();
		if (trimResult) {
			Util.trim(result);
		}

		if( prependNewLineOnParagraphs)
			result.insert( 0, "\r\n");
		
		return result;
	}

    public static Document parseHtmlAsJSoup(String anHtml)
    {
        Parser parser = Parser.htmlParser();
        parser.settings(new ParseSettings(true, true));
        return parser.parseInput(anHtml, "");
    }

    /**
     * Replaces HTML entity references (e.g. &nbsp;) with the corresponding characters.
     * @param html
     *  HTML with entities references in it.
     * @param entities
     *  names of entities which are not to be replaced, may be null
     * @return
     *  HTML with the entity references replaced.
     */
    public static String replaceHTMLCharacterReferences(String html, Collection<String> entities)
    {
            StringBuilder result = new StringBuilder(html);
            replaceHTMLCharacterReferences(result, 0, result.length(), entities);
            return result.toString();
    }

    /**
     * Replaces HTML entity references (e.g. &nbsp;) with the corresponding characters.
     * @param html
     *  HTML with entities references in it.
     * @param entities
     *  names of entities which are not to be replaced, may be null
     */
    public static void replaceHTMLCharacterReferences(StringBuilder html, Collection<String> entities)
    {
            replaceHTMLCharacterReferences(html, 0, html.length(), entities);
    }

    /**
     * Replaces HTML entity references (e.g. &nbsp;) with the corresponding characters in the given
     * {@link StringBuilder}.
     * @param html
     *  HTML with entities references in it.
     * @param start
     *  start index
     * @param end
     *  end index
     * @param entities
     *  names of entities which are not to be replaced, may be null
     */
    public static void replaceHTMLCharacterReferences(StringBuilder html, int start, int end, Collection<String> entities)
    {
        int pos = start - 1;
        while ((pos = html.indexOf("&", pos + 1)) > -1 && pos < end)
        {
            int semicolonPos = html.indexOf(";", pos);

            if (semicolonPos > pos)
            {
                String entity = null;
                String potentialEntity = html.substring(pos, semicolonPos + 1);
                if (potentialEntity.startsWith("&#x") || potentialEntity.startsWith("&#X"))
                {
                    try
                    {
                        entity = new String(Character.toChars(Integer.parseInt(potentialEntity.substring(3, potentialEntity.length() - 1), 16)));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // not actually an entity ID
                    }
                }
                else if (potentialEntity.startsWith("&#"))
                {
                    try
                    {
                        entity = new String(Character.toChars(Integer.parseInt(potentialEntity.substring(2, potentialEntity.length() - 1))));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // not actually an entity ID
                    }
                }
                else if (entities == null || !Util.containsIgnoreCase(entities, html.substring(pos + 1, semicolonPos)))
                {
                    Character mapped = HTML_ENTITIES.get(potentialEntity);
                    entity = mapped == null ? null : mapped.toString();
                }

                if (entity != null)
                {
                    html.replace(pos, semicolonPos + 1, entity.toString());
                    end -= (semicolonPos + 1 - pos - entity.length());
                }
            }
        }
    }

    /**
     * @param test String to check if is an HTML entity.
     * @return True if the given String is an HTML entity.
     */
    public static boolean isHTMLEntity(String test)
    {
        return HTML_ENTITIES.get(test) != null;
    }

    /**
     * @return Iterator of keys for HTML_ENTITIES.
     */
    public static Iterator<String> getHTMLEntities()
    {
        return HTML_ENTITIES.keySet().iterator();
    }

    public static Character getHTMLEntityChar(String name)
    {
        return HTML_ENTITIES.get(name);
    }

    /**
     * Converts the given HTML into content than can be displayed in a browser page.
     * E.g. CIDs will be converted into URLs, inline JavaScript will be disabled.
     *
     * @param html
     *              HTML source code to be converted.
     * @param cids
     *              Collection of CIDs used in the HTML source code.
     * @param source
     *              Source of binary items, required to retrieve attachment binaries.
     * @param pageURL
     *              Base URL which will be used to construct URLs in the resulting code.
     * @throws InternalServerException Thrown in case of an internal error.
     */
	public static void convertHTMLToViewableCode( StringBuilder html, Collection<String> cids, HTMLPageServlet.BinarySource source, String pageURL, HttpServletResponse response, CacheScope cacheScope) throws InternalServerException
	{
	    // Disable inline JavaScript.
	    disableJavascript(html);

	    //Convert CIDs into URLs.
	    //"/html?" is appended so that the resulting URL already contains a '?'.
	    String baseURL = LUIMain.getServerProtocolAndHost(cacheScope) + response.encodeURL(pageURL + "/html?");
	    convertCIDsToViewableURLs( cids, baseURL, source, html, new HTMLPageServlet.CIDConverter());

		// Make sure imported resources are unavailable.
		//
		disabledAllInvalidHTMLReferences(html);
	}

	/**
     * Disables JavaScript of the given HTML code.
     *
     * @param html HTML source code.
     */
	public static String disableJavascript(String html)
    {
		return disableJavascript(new StringBuilder(html)).toString();
    }

	/**
     * Disables JavaScript of the given HTML code.
     *
     * @param html HTML source code.
     */
	public static StringBuilder disableJavascript(StringBuilder html)
    {
        Util.replaceStringBuilder(html, "<script", "&lt;script", true);
        Util.replaceStringBuilder(html, "</script", "&lt;/script", true);

        for (String attribute : HTML_ON_EVENT_ATTRIBUTES)
        {
            Util.replaceStringBuilder(html, attribute, "on-disabled", true);
        }

        Util.replaceStringBuilder(html, JAVASCRIPT_SCHEME, "disabled-javascript-");
        Util.replaceStringBuilder(html, VBSCRIPT_SCHEME, "disabled-vbscript-");

        return html;
    }

    /**
     * Changes references to CIDs into URLs.
     *
     * @param cids CIDs referenced by the given HTML code.
     * @param URILeader
     *              Leader to which the title of the binary will be attached.
     * @param source
     *              Source of binary items, required to retrieve attachment binaries.
     * @param html HTML source code.
     * @param converter Used to convert CIDs into URLs.
     * @throws InternalServerException Thrown in case of an internal error.
     */
	public static void convertCIDsToViewableURLs(Collection<String> cids, String URILeader, HTMLPageServlet.BinarySource source, StringBuilder html, CidToURLConverter converter)
                                                 throws InternalServerException
    {
        if (cids != null)
        {
            // Loop through the CIDs and replace them with links to the HTMLPageServlet.
            for (String cid: cids)
            {
                String link = converter.convertCIDToViewableURL(URILeader, source, cid, true);
                int cidStringLength = cid.length() + 4;
                int lastMatchEnd;
                int matchStart = -1;
                String cidString = "cid:" + cid;
                while ((lastMatchEnd = Util.indexIn(html, cidString, matchStart + 1)) > -1)
                {
                    html.replace(lastMatchEnd, lastMatchEnd + cidStringLength, link);
                    matchStart = lastMatchEnd + link.length();
                }
            }
        }
    }

    /**
     * Replaces inline image URLs starting with the given URL by "cid:" references,
     * taking the CID from the "cid=" parameter of the URL.
     *
     * @param stringBuilder HTML source code.
     * @param urlToFind start of the inline image URLs.
     * @param replaceEncodedAmp
     *              true if the parameters in the URL are separated by "&amp;", false if they are separated by "&amp;amp;".
     */
    public static void convertInlineImageURLsToCIDs(StringBuilder stringBuilder, String urlToFind, boolean replaceEncodedAmp)
    {
        int searchIndex = 0;
        while ((searchIndex = stringBuilder.indexOf(urlToFind, searchIndex)) > -1)
        {
            int endIndex1 = stringBuilder.indexOf("\"", searchIndex);
            int endIndex2 = stringBuilder.indexOf("'", searchIndex);
            int endIndex3 = stringBuilder.indexOf(" ", searchIndex);
            int endIndex4 = stringBuilder.indexOf(">", searchIndex);
            int endIndex = Math.min((endIndex1 == -1 ? Integer.MAX_VALUE : endIndex1),(Math.min((endIndex2 == -1 ? Integer.MAX_VALUE : endIndex2),
                    Math.min((endIndex3 == -1 ? Integer.MAX_VALUE : endIndex3),(endIndex4 == -1 ? Integer.MAX_VALUE : endIndex4)))));
            if (endIndex != Integer.MAX_VALUE)
            {
                String replStr = stringBuilder.substring(searchIndex, endIndex);
                int cidIndex = replStr.indexOf("cid=");
                if (cidIndex == -1)
                {
                    searchIndex++;
                    continue; // not actually an inline image URL
                }
                int endIndex5 = replStr.indexOf(replaceEncodedAmp ? "&" : "&amp;", cidIndex);
                if (endIndex5 == -1)
                {
                    searchIndex++;
                    continue; // not actually an inline image URL
                }
                String cid = replStr.substring(cidIndex + 4, endIndex5);
                stringBuilder.replace(searchIndex, endIndex, "cid:" + cid);
            }
            else
                break;
        }
    }

    /**
     * Upgrades BlankTemplate styles which might have been used in old BlankTemplates.
     * <ul>
     *  <li>
     *      Old designs have comments like:
     *      <code>&lt;!--block-start:&lt;block-id&gt; div-id--&gt;</code>.
     *      The method removes the part "div-id".
     *  </li>
     *  <li>
     *      Old designs have styles with comments like:
     *      <code>/**blockClassXXX L-SoftBody XXX-0* /</code>
     *      Remove the entire comment.
     *  </li>
     *  <li>
     *      Some old designs have the comments
     *      <code>/*styles-start* /</code>
     *      and
     *      <code>/*styles-end* /</code>
     *      around the style block.
     *      Remove these comments.
     *  </li>
     * </ul>
     *
     * @param result
     *  block in which comments will be deleted
     * @return
     *  the upgraded {@link StringBuilder#toString()}
     */
    public static String upgradeOldDesignAndBlankTemplateStyles(StringBuilder result)
    {
        if (result.indexOf("/*blockClassBody") > -1)
        {
            // remove "div-id"
            int index = -1;
            String prefix = "<!--block-start:";
            while ((index = result.indexOf(prefix, index + 1)) > -1)
            {
                int startIndex = result.indexOf(" ", index + prefix.length());
                int endIndex = result.indexOf("-->", index + prefix.length());
                if (endIndex > startIndex)
                {
                    result.delete(startIndex, endIndex);
                }
            }

            // remove style annotations
            int startIndex;
            while ((startIndex = result.indexOf("/*blockClass")) > -1)
            {
                int endIndex = result.indexOf("*/", startIndex + 12);
                result.delete(startIndex, endIndex + 2);
            }
            Util.replaceStringBuilder(result, "/*styles-start*/", "");
            Util.replaceStringBuilder(result, "/*styles-end*/", "");
        }
        return result.toString();
    }

    /**
     * Prefixes URLs of images and other loaded resources with a dummy URL unless they are
     * absolute http/https URLs, CIDs, data URLs, hosted images or autoImage URLs.<br>
     * E.g. <code>src='images/abc.gif'</code> will be changed into <code>src='http://0.0.0.0/images/abc.gif'</code>,
     * but <code>src='cid:123'</code> will remain <code>src='cid:123'</code>.
     * Nothing is changed if the HTML code contains a <code>&lt;base</code> tag.
     *
     * @param result
     *  HTML source code.
     */
    public static void disabledAllInvalidHTMLReferences(StringBuilder result)
    {
        if (Util.indexIn(result, "<base", 0, true) > -1)
        {
            // relative references are resolved against the base URL
            return;
        }

        disableInvalidHTMLReferences( result, "<img ", "src");
        disableInvalidHTMLReferences( result, "<body ", "background");
        disableInvalidHTMLReferences( result, "<table ", "background");
        disableInvalidHTMLReferences( result, "<td ", "background");
        disableInvalidHTMLReferences( result, "<input ", "src");
        disableInvalidHTMLReferences( result, "<bgsound ", "src");
        disableInvalidHTMLReferences( result, "<frame ", "src");
        disableInvalidHTMLReferences( result, "<iframe ", "src");

        disableInvalidHTMLReferences( result, "background", "url");
    }

    /**
     * Disables HTML references to resources which aren't available
     * (e.g. by prefixing the URL with a dummy link).
     *
     * @param result HTML source code.
     * @param startTag
     *             Start tag, e.g. "&lt;img ".
     * @param attributeName
     * 			   attribute name, e.g. "src".
     */
    public static void disableInvalidHTMLReferences(StringBuilder result, String startTag, String attributeName)
    {
        int startIndex = -1;
        while ((startIndex = Util.indexIn(result, startTag, startIndex + 1, true)) > -1)
        {
            // Note that startIndex is now the index in front of the current image tag, e.g. '<img' .
            // If "url", extract the url from the CSS code.
            if ("url".equals(attributeName))
            {
                try {
                	HTMLBinaryUtil.ZURLInHTMLInfo	urlInHTMLInfo = HTMLBinaryUtil.extractURL( result.toString(), attributeName, startIndex);
                	if (urlInHTMLInfo != null)
                	{
                		disableInvalidUrl(urlInHTMLInfo.mURL, result, urlInHTMLInfo.mStart);
                		startIndex = urlInHTMLInfo.mEnd;
                	} else
                		continue; // no URL here, continue behind this match
                } catch (HTMLBinaryUtil.HTMLBinaryException bExc) {
                	break;
                }
            } else {
	            int endIndex = result.indexOf(">", startIndex);
	            if (endIndex != -1)
	            {
	                ParsedHTMLTag html = new ParsedHTMLTag(result, startIndex, endIndex + 1);
	                ParsedHTMLTag.ZTagAttributeValue srcURL = html.getAttributeValue(attributeName);
	                if (srcURL != null)
	                {
	                    // Don't unquote it; use the info that says where the unquoted value is
	                    int	startIndexOfValue = srcURL.mIndexOfValueBegin;
	                    String url	= srcURL.mValue;
	                    if (srcURL.wasQuoted())
	                    	++startIndexOfValue;	// skip the opening quote
	                    disableInvalidUrl(url, result, startIndexOfValue);
	                }
	                startIndex = endIndex;
	            }
	            else
	            	break;
            }
        }
    }

    private static void disableInvalidUrl( String url, StringBuilder result, int startIndexOfValue)
    {
        if (!Util.startsWithIgnoreCase(url, "http://") && !Util.startsWithIgnoreCase(url, "https://")
        		&& !Util.startsWithIgnoreCase(url, "cid:")
        		&& !Util.startsWithIgnoreCase(url, "data:")
        		&& !Util.startsWithIgnoreCase(url, "L-Soft.Hosted.Image:")
        		&& !Util.startsWithIgnoreCase(url, "/lui/images/autoImage"))
        {
        	result.insert(startIndexOfValue, "http://0.0.0.0/");
        }
    }

	/**
	 * Inserts a &lt;meta http-equiv="Content-Type"...&gt; tag declaring the given character set
	 * behind the &lt;head&gt; tag, or if there is none, behind the &lt;html&gt; tag,
	 * or if there is none either, at the start of the HTML code.
	 *
	 * @param htmlText HTML source code.
	 * @param charSet The character set of the content.
	 */
	public static void insertCharsetMetaTag( StringBuilder htmlText, String charSet)
	{
		int indexAt = -1;
		int headStart = Util.indexIn(htmlText, "<head", 0, true);
		if( headStart > -1)
		{
			indexAt = htmlText.indexOf( ">", headStart);	// Follow header to its close tag
		}

		if( indexAt == -1)
		{
			int htmlStart = Util.indexIn(htmlText, "<html", 0, true);	// otherwise, the start of the html should be ok
			if( htmlStart > -1)
				indexAt = htmlText.indexOf( ">", htmlStart);
		}

		++indexAt;	// Go one after this close tag so that we can insert the meta tag

		htmlText.insert( indexAt, "\"/>\r\n");
		htmlText.insert( indexAt, charSet);
		htmlText.insert( indexAt, "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=");
	}

    /**
     * Inserts a piece of HTML source code in front of the <b>&lt;/head&gt;</b> tag of the given HTML code.<br>
     * If no <b>&lt;/head&gt;</b> tag can be found, the code will be added in front of the <b>&lt;body&gt;</b> tag.<br>
     * If no <b>&lt;body&gt;</b> tag can be found, the code will be added at the start of the HTML code.<br>
     *
     * @param html HTML source code.
     * @param anInsertion Content that will be inserted.
     */
	public static void insertIntoHead(@NotNull StringBuilder html, @NotNull String anInsertion)
    {
        int insertIndex = Util.indexIn(html, "</head", 0, true);
        if (insertIndex == -1)
        {
            insertIndex = Util.indexIn(html, "<body", 0, true);
            if (insertIndex == -1)
                insertIndex = 0;
        }
        html.insert(insertIndex, anInsertion);
    }

    /**
     * Inserts a piece of HTML source code behind the <b>&lt;body/&gt;</b> tag of the given HTML code.<br>
     * If no <b>&lt;body&gt;</b> tag can be found, the code will be added behind the <b>&lt;html&gt;</b> tag.<br>
     * If no <b>&lt;html&gt;</b> tag can be found, the code will be added at the <b>start</b> of the HTML code.
     *
     * @param html HTML source code.
     * @param anInsertion Content that will be inserted.
     */
    public static void insertIntoBody(@NotNull StringBuilder html, @NotNull String anInsertion)
    {
        int insertIndex = Util.indexIn(html, "<body", 0, true);
        if (insertIndex == -1)
        {
            insertIndex = Util.indexIn(html, "<html", 0, true);
        }
        if (insertIndex > -1)
        {
            insertIndex = Util.indexIn(html, '>', insertIndex);
        }
        ++insertIndex;
        html.insert(insertIndex, anInsertion);
    }

    public static void escapeNBSPs( StringBuilder text)
    {
        Util.replaceStringBuilder(text, "&nbsp;", String.valueOf( ReservedChar.NBSP.mValue));
    }

    public static void unescapeNBSPs( StringBuilder text)
    {
        Util.replaceStringBuilder(text, String.valueOf( ReservedChar.NBSP.mValue), "&nbsp;");
    }
    
    public static void unescapeNBSPsWithSpace( StringBuilder text)
    {
        Util.replaceStringBuilder(text, String.valueOf( ReservedChar.NBSP.mValue), " ");
    }

    /**
     * Highlights all merge fields in a given text with error highlighting.
     *
     * @param text text to be modified
     * @param replaceHTMLBlanks whether matches inside of HTML tags are skipped
     * @param mergeFields collection of merge fields
     * @param wrapQuestionMarkBefore string in front of a merge field, e.g. '[?'
     * @param wrapQuestionMarkAfter string behind a merge field, e.g. '?]'
     */
    public static void decorateUnreplacedPlaceholders( StringBuilder text, boolean replaceHTMLBlanks, Iterator<String> mergeFields, String wrapQuestionMarkBefore, String wrapQuestionMarkAfter)
    {
        // Iterate through all merge fields and put each into "&lt;span&gt;...&lt;/span&gt;".
        while ( mergeFields.hasNext())
        {
            String mergeField = mergeFields.next();
            if( text.indexOf( mergeField) == -1)
            {
                mergeField = EscapeHTMLTags.escapeTags(EscapeHTMLTags.Type.PRE_POST, new StringBuilder( mergeField)).toString();
                if( text.indexOf( mergeField) == -1)
                    mergeField = Util.makeWhitespaceViewable( mergeField);
            }
            Pattern mergeFieldPattern;
            if( wrapQuestionMarkBefore != null && !mergeField.startsWith(wrapQuestionMarkBefore))
                mergeFieldPattern = Pattern.compile(Util.wrapInRegularExpressionQEQuotes(wrapQuestionMarkBefore) +"\\s*"+ Util.wrapInRegularExpressionQEQuotes(mergeField) +"\\s*"+ Util.wrapInRegularExpressionQEQuotes(wrapQuestionMarkAfter));
            else
                mergeFieldPattern = Pattern.compile(Util.wrapInRegularExpressionQEQuotes(mergeField));
            Matcher fieldMatcher = mergeFieldPattern.matcher( text);
            int searchFrom = 0;

            while( fieldMatcher.find( searchFrom))
            {
                if( replaceHTMLBlanks)
                {
                    int j;
                    boolean firstCharEscaped = false;
                    for( j=fieldMatcher.start() - 1;j>=0;j--)
                    {
                        char current = text.charAt( j);
                        if( current == '<')
                        {
                            firstCharEscaped = true;
                            break;
                        }
                        else if( current == '>')
                        {
                            break;
                        }
                    }
                    if( firstCharEscaped)
                    {
                        searchFrom = fieldMatcher.end();
                        continue;
                    }
                }
                int prevLength = text.length();
                text.insert( fieldMatcher.end(), "</span>");
                text.insert( fieldMatcher.start(), "<span class=\"" + UNREPLACED_PLACEHOLDER_STYLE + "\">");

                searchFrom = fieldMatcher.end() + text.length() - prevLength;
            }
        }
    }

    /**
     * Removes all HTML code up to and including the first &lt;head&gt; tag, or if no
     * &lt;head&gt; tag is found, up to and including the first &lt;html&gt; tag.<br>
     * Typically used to cut the header of HTML documents which one wants to use as fragment.
     *
     * @param htmlDocument
     */
    public static void removeHeadAndHtmlTags(StringBuilder htmlDocument)
    {
        // Find first "<head>" or "<html>".
        int pos = Util.indexIn(htmlDocument, "<head>", 0, true);
        // If no <head> tag found, try to cut the header using a <html> tag.
        if (pos == -1)
        {
            pos = Util.indexIn(htmlDocument, "<html>", 0, true);
        }

        // No <head> or <html> tag found -> remove nothing.
        if (pos == -1)
        {
            pos = 0;
        }
        else
        {
            // Otherwise, remove everything until and including the tag.
            pos += 6;
        }

        // Delete part up to and including the tag.
        htmlDocument.delete(0, pos);
    }

    /**
     * Removes all HTML comments (&lt;!-- ... --&gt;) from the given String.
     *
     * @param htmlSource StringBuilder containing the HTML source, which will be cleaned.
     */
    public static void removeHtmlComments(StringBuilder htmlSource)
    {
         int posCommentBegin = 0;
         while( (posCommentBegin = htmlSource.indexOf("<!--", posCommentBegin)) > -1)
         {
            int posCommentEnd = htmlSource.indexOf("-->", posCommentBegin);
            if( posCommentEnd > posCommentBegin)
            {
                  htmlSource.delete(posCommentBegin, posCommentEnd + 3);
            }
            else // unterminated comment, skip its start
               posCommentBegin += "<!--".length();
          }
    }

    /**
     * Removes all occurrences of an attribute of the form <tt>attributeName="value"</tt>
     * (preceded by whitespace) from the given HTML code.
     *
     * @param result HTML source code.
     * @param attributeName Attribute to be deleted.
     */
    public static void removeDataAttribute(StringBuilder result, String attributeName)
    {
        if (result.indexOf(attributeName) > -1)
        {
        	// Remove ALL attributes.
        	// The easiest way to do this is to use a regular expression.
        	//
        	Pattern pattern = Pattern.compile("\\s" +attributeName +"\\s*=\\s*\"[^\"]*\"");
        	Util.replaceStringBuilder(result, pattern, "");
        }
    }

    /**
     * Replaces all characters that cannot be represented in the given character set with numeric character references.
     *
     * @param stringBuilder text to be converted
     * @param charset character set to be used to determine which characters to be encoded
     */
    public static void convertInvalidCharsToNumericEntities(StringBuilder stringBuilder, String charset)
    {
        LUIMain.Encoding resultEnc = LUIMain.Encoding.getByCharsetName(charset);
        if( resultEnc != null)
        {
            int i = 0;
            while(i < stringBuilder.length())
            {
                char theChar = stringBuilder.charAt(i);
                if( !resultEnc.mEncoder.canEncode( theChar))
                {
                    int codePoint = stringBuilder.codePointAt(i);
                    String replStr = "&#"+ codePoint +";";
                    stringBuilder.replace( i, i + Character.charCount(codePoint), replStr);
                    i += replStr.length();
                }
                else
                {
                    i++;
                }
            }
        }
     }

    /**
 	 * Removes a single class name from class attributes in the form class="..."
 	 *
 	 * @param body HTML code to be modified
 	 * @param classNameToRipOut contains the class to remove
 	 */
 	public static void removeClassName( StringBuilder body, String classNameToRipOut)
 	{
 	     Pattern pattern = Pattern.compile("(\"\\s*|\\s+)" + classNameToRipOut + "(\\s*\"|\\s+)");
 	     Matcher matcher = pattern.matcher(body);
 	     int searchFrom = 0;
 	     while( matcher.find( searchFrom))
 	     {
	          String larginSpace = matcher.group(1);
	          String targetSpace = matcher.group(2);
            if( larginSpace == null || targetSpace == null)
            {
                searchFrom = matcher.end();
            }
            else
            {
	          char larginStartChar = larginSpace.isEmpty() ? '\0' : larginSpace.charAt(0);
	          char targetEndChar = targetSpace.isEmpty() ? '\0' : targetSpace.charAt(targetSpace.length() - 1);
	          if (larginStartChar == '"' && targetEndChar == '"')
	          {
	               // only class name in tag
	               // remove all
	               body.delete(matcher.start(1) + 1, matcher.end(2) - 1);
	               // if there is "class=""" in the tag, we can remove the whole thing
	               int attrIndex = matcher.start();
	               if (attrIndex >= 6)
	               {
	                    attrIndex -= 6;
	                    if ("class=\"\"".equals(body.substring(attrIndex, attrIndex + 8)))
	                    {
	                         // remove whole attribute
	                         body.delete(attrIndex, attrIndex + 8);
	                         // remove following spaces
	                         while (Character.isWhitespace(body.charAt(attrIndex)))
	                              body.deleteCharAt(attrIndex);

	                         char tagEnd = body.charAt(attrIndex);
	                         if (tagEnd == '>')     // remove spaces in front of the tag end
	                              while (attrIndex > 0 && Character.isWhitespace(body.charAt(attrIndex - 1)))
	                                   body.deleteCharAt(--attrIndex);
	                    }
	               }
	          }
	          else
	          {
	               // class name is used before or after other class, keep quotes
	               if (targetEndChar != '"' && targetEndChar != '\0')
	                    // class name followed by whitespace: remove it with the trailing whitespace
	                    body.delete(matcher.start(1) + (larginStartChar == '\0' ? 0 : 1), matcher.end(2));
	               else
	                    // class name at the end of the value: remove it with the leading whitespace
	                    body.delete(matcher.start(1), matcher.end(2) - (targetEndChar == '"' ? 1 : 0));
	          }
	          searchFrom = matcher.start();
            }
	          if (searchFrom >= body.length())
	               break;
	          matcher.reset();
 	    }
   }

	/**
	 * Encodes the JSON for usage in a URL.
	 *
	 * Double curly brackets are kept unencoded.
	 *
	 * @param json The JSON object to encode
	 * @return the JSON encoded for URL usage
	 */
	public static String encodeJSONForURL( JSONObject json)
	{
		String resultString = json.toString();

    StringBuilder resultBuffer = new StringBuilder();
    char[] resultChars = resultString.toCharArray();
    for( char curChar : resultChars)
    {
      switch (curChar)
      {
        case '"':
          resultBuffer.append("%22");
          break;
        case ':':
          resultBuffer.append("%3A");
          break;
        case '{':
          resultBuffer.append("%7B");
          break;
        case '}':
          resultBuffer.append("%7D");
          break;
        default:
          resultBuffer.append(curChar);
      }
    }

		resultString = resultBuffer.toString();

		//finally restore two opening and two closing curly brackets
		resultString = resultString.replace( "%7B%7B", "{{");
		resultString = resultString.replace( "%7D%7D", "}}");

		return resultString;
	}
	
	public static void convertPlainToViewableHTML( StringBuilder asSentMessage)
	{
	    char c;    
	    
	    // Find http, https and ftp URLs delimited by whitespace, quotes or angle brackets and mark them.
	    int index = 0;
	    Vector<String> asLenStarts = new Vector<>(); // URLs in the order of their markers
        while (index < asSentMessage.length())
        {
            c = asSentMessage.charAt( index);
            if( (Character.isWhitespace( c) || c == '"' || c == '<' || c == '>'))
            {
                int begin = index, end = -1;
                index++;
                while( index < asSentMessage.length())
                {
                    char c2 = asSentMessage.charAt( index);
                    if( Character.isWhitespace( c2) || c2 == '"' || c2 == '<' || c2 == '>')
                    {
                        end = index;
                        break;
                    }
                    index++;
                }
                if( end != -1)
                {
                    if( end > begin + 1)
                    {
                        try {
                            String url = asSentMessage.substring( begin + 1, end);
                            String protocol = new URL( url).getProtocol();

                            if( "http".equalsIgnoreCase( protocol) || "https".equalsIgnoreCase( protocol) || "ftp".equalsIgnoreCase( protocol))
                            {
                            	asSentMessage.insert( begin + 1, BEGIN_MARKER);
                                asSentMessage.insert( end + 1, END_MARKER);
                                asLenStarts.add( url);
                            }
                        } catch( MalformedURLException e)
                        {
                            // ignore malformed URLs                                
                        }
                    }
                    index = end - 1;
                }
            }
            index++;
        }

		Util.encodeHTMLStringAndWhitespace( asSentMessage);
		// Replace the markers by links.
		int searchBeginIndex = -1, searchEndIndex;
		for( String asOriStartEnd : asLenStarts)
		{
		    searchBeginIndex = asSentMessage.indexOf( BEGIN_MARKER, searchBeginIndex + 1);
		    searchEndIndex = asSentMessage.indexOf( END_MARKER, searchBeginIndex + 1);

			asSentMessage.replace( searchBeginIndex, searchBeginIndex + 1, "<a href=\"");
			asSentMessage.insert( searchBeginIndex + 9, asOriStartEnd);
			asSentMessage.insert( searchBeginIndex + 9 + asOriStartEnd.length(), "\">");
			// the end marker moved behind the inserted "<a href=\"", URL and "\">"
			searchBeginIndex = searchEndIndex + (10 + asOriStartEnd.length());
			asSentMessage.replace( searchBeginIndex, searchBeginIndex + 1, "</a>");
			searchBeginIndex += 3;
		}

    	asSentMessage.insert( 0, "<html><head></head><body><span style=\"font-family:monospace\">\r\n");
    	asSentMessage.append( "\r\n</span></body></html>");

	}
	
	/**
	 * After the HTML encoding was applied on a text, the merge fields have their '&amp;' encoded as "&amp;amp;".
	 * This restores the '&amp;' of merge fields, leaving encoded HTML entities alone.
	 * @param	text - HTML encoded text
	 * @return	supplied text with "&amp;amp;" in front of merge fields replaced by '&amp;'
	 */
	public static String restoreMergeFieldsAfterHtmlEncoding( String text)
	{
		return restoreMergeFieldsAfterHtmlEncoding( new StringBuilder( text)).toString();
	}
	
	public static StringBuilder restoreMergeFieldsAfterHtmlEncoding(StringBuilder text)
	{
		int	textIndexOfEnc = 0;
		final String encAmp = ContentTransformationUtil.AMP.htmlText();
		final int encAmpLen = encAmp.length();
		int maxLen = text.length();
		while( textIndexOfEnc < maxLen && (textIndexOfEnc = text.indexOf( encAmp, textIndexOfEnc)) > -1)
		{
			String tagName = null;
			for(int i=textIndexOfEnc+encAmpLen; i<maxLen; i++)
			{
				char c = text.charAt( i);
				boolean ending = (c == ';') || Character.isWhitespace( c);
				if( ending || i == maxLen -1)
				{
					tagName = text.substring( textIndexOfEnc + encAmpLen, ending || i < maxLen -1 ? i : maxLen).toLowerCase();
					break;
				}
			}
			// Ignore a leading '*'
			String sysDropInName = tagName;
			if( tagName != null && !sysDropInName.isEmpty() && tagName.charAt( 0) == '*')
			{
				sysDropInName = tagName.substring( 1);
			}
			if( tagName != null && !sysDropInName.isEmpty() && !ContentTransformationUtil.isHTMLEntity( "&" + tagName + ";") &&
			(Headers.indexOfFirstInvalidMergeFieldChar( sysDropInName.toUpperCase()) == -1 || sysDropInName.startsWith("urlencode(") || sysDropInName.startsWith( "ticket_url(")))
			{
				text.replace( textIndexOfEnc, textIndexOfEnc + encAmpLen, "&");
				maxLen -= encAmpLen-1;
			} else
				textIndexOfEnc += encAmpLen;	// To avoid testing again the same '&'
		}
		return text;
	}

	/**
	 * Escapes a plain text value for HTML; BB lines are kept, CALCULATE drop-ins get their expression wrapped into HTMLEncode(..., true).
	 */
	public static String escapePlainTextValueForHTML( String text, final String dropInStart, final String dropInEnd, boolean escapeCalcTags)
	{
		return escapeTextBBLineAndCalcDropInAware( new StringBuilder( text), dropInStart, dropInEnd,
			(result, curLine, bbInfo) -> result.append( curLine).append( "\r\n"),
			result -> result.append( "<br/>\r\n"),
			(result, curText) -> {
				StringBuilder escapedText = new StringBuilder( curText);
				Util.encodeHTMLString( escapedText);
				restoreMergeFieldsAfterHtmlEncoding( escapedText);
				Util.makeWhitespaceViewable( escapedText);
				result.append( escapedText);
			},
			(result, curText) -> {
				StringBuilder calcText = new StringBuilder( curText);
				// wrap the expression, skipping surrounding whitespace
				int exprStart;
				for( exprStart = dropInStart.length() + SysDropIn.CALCULATE.mName.length(); Character.isWhitespace( calcText.charAt( exprStart)); exprStart++) {}
				calcText.insert( exprStart, "HTMLEncode(");
				int exprEnd;
				for( exprEnd = calcText.length() - dropInEnd.length(); Character.isWhitespace( calcText.charAt( exprEnd - 1)); exprEnd--) {}
				calcText.insert( exprEnd, ", true)");
				if( escapeCalcTags)
				{
					EscapeHTMLTags.escapeTags( EscapeHTMLTags.Type.PRE, calcText);
					Util.makeWhitespaceViewable( calcText);
					escapeNBSPs( calcText);
				}
				result.append( calcText);
			}).toString();
	}
	
    @FunctionalInterface
    public interface BBLineEscaper
    {
        void escape( StringBuilder result, LineIterator.ZLine curLine, BBLineInfo bbInfo);
    }

    @FunctionalInterface
    public interface LinebreakEscaper
    {
        void escape( StringBuilder result);    // expected to append a line break
    }

    @FunctionalInterface
    public interface NormalTextEscaper
    {
        void escape( StringBuilder result, String curText);    // expected to append the escaped text
    }

    @FunctionalInterface
    public interface CalcTextEscaper
    {
        void escape( StringBuilder result, String curText);    // expected to append the escaped text
    }

    public interface CidToURLConverter
    {
        String convertCIDToViewableURL( @NotNull String uriLeader, @Nullable HTMLPageServlet.BinarySource source, @NotNull String cid, boolean forPreview) throws InternalServerException;
    }

    public enum BBConditionType
    {
        LISTSERV,        // LISTSERV BB condition in the condition stack
        WIDGET,            // Widget condition in the condition stack
        NONE                // no condition in the condition stack
    }

    /**
     * This class is used by the BB escaper {@link #escapeTextBBLineAndCalcDropInAware(StringBuilder, String, String, BBLineEscaper, LinebreakEscaper, NormalTextEscaper, CalcTextEscaper)}
     * to remember the current BB condition context.
     */
    public static class BBLineInfo
    {
        public BBConditionType mNextConditionType = BBConditionType.LISTSERV;   // the type of condition that the next BB condition must have
        public Stack<String> mConditions = new Stack<String>();

    }

    public static StringBuilder escapeTextBBLineAndCalcDropInAware(StringBuilder result, final String dropInStart, final String dropInEnd, BBLineEscaper bbLineEscaper, LinebreakEscaper linebreakEscaper, NormalTextEscaper nonCalcEscaper, CalcTextEscaper calcEscaper)
    {
         StringBuilder escapedTextPart = new StringBuilder();
         final String calcStart = dropInStart + SysDropIn.CALCULATE.mName;

         LineIterator lineIt = new LineIterator(result.toString());
         result.setLength(0);
         BBLineInfo bbInfo = new BBLineInfo();
         while (lineIt.hasNext())
         {
            LineIterator.ZLine curLine = lineIt.next();

            if (curLine.mText.regionMatches(true, 0, ".BB", 0, 3) ||
                curLine.mText.regionMatches(true, 0, ".EB", 0, 3) ||
                curLine.mText.regionMatches(true, 0, ".ELSE", 0, 5) ||
                curLine.mText.regionMatches(true, 0, ".*", 0, 2))
            {
                 // BB lines and comment lines are handled by the BB line escaper
                  bbLineEscaper.escape(result, curLine, bbInfo);
            }
            else
            {
                 // text line
                 int searchStart = 0;
                 while (true)
                 {
                  	int calcIndex = curLine.mText.indexOf(calcStart, searchStart);
                  	if (calcIndex == -1)
                  	{
                  		 // rest of the line is in plain text
                          escapedTextPart.setLength(0);
                          escapedTextPart.append(curLine.mText.substring(searchStart));
                          nonCalcEscaper.escape(result, escapedTextPart.toString());
                          break;
                  	}

                  	int calcEndIndex = curLine.mText.indexOf(dropInEnd, calcIndex + calcStart.length());
                  	if (calcEndIndex == -1) {
                          // rest of the line is in plain text
                          escapedTextPart.setLength(0);
                          escapedTextPart.append(curLine.mText.substring(searchStart));
                          nonCalcEscaper.escape(result, escapedTextPart.toString());
                          break;
                      }

                  	{
                          // escape part up to the start of the CALCULATE drop-in
                          escapedTextPart.setLength(0);
                          escapedTextPart.append(curLine.mText.substring(searchStart, calcIndex));
                          nonCalcEscaper.escape(result, escapedTextPart.toString());
                  	}
                  	{
                          // escape the CALCULATE drop-in including its end
                          escapedTextPart.setLength(0);
                          escapedTextPart.append(curLine.mText.substring(calcIndex, calcEndIndex + dropInEnd.length()));
                          calcEscaper.escape(result, escapedTextPart.toString());
                  	}

                  	searchStart = calcEndIndex + dropInEnd.length();
                 }
                 if (curLine.mHasLinebreakAfter)
                   linebreakEscaper.escape(result);
            }
         }

         return result;
    }
}
