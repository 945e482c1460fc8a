/*
 * Splits plain text into an unbroken run of text and URL snippets, so that links can take tracked
 * replacements while the other text is kept or HTML-encoded. The constructor first cuts out http
 * and https URLs and can mark each of them as tracked. It then cuts cid: URLs out of the text
 * snippets that remain. A URL is tracked only when it is wrapped in double quotes, and its
 * replacement drops those quotes. Callers may change a URLSnippet through its setters, then
 * rebuild the whole text with toModifiedOriginal or toFinalResult.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class encapsulates the parsing and tracking substitution of a plain text content. The content
 * will be parsed and a list of {@link PlainTextWithTrackedLinks.Snippet}s will be created.
 */
public class PlainTextWithTrackedLinks implements Iterable<PlainTextWithTrackedLinks.Snippet>
{
	/**
	 * These are the characters that may continue a URL, and isValidCharInRfc1738URL scans them one
	 * by one. A double quote is not listed, so it ends a URL, and '|' is accepted separately.
	 */
	private static final char[] VALID_CHARS_IN_RFC_1738_URL =
		("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		 "abcdefghijklmnopqrstuvwxyz" +
		 "0123456789-._~" +              // unreserved
		 ":/?#[]@!$&'()*+,;%=").toCharArray(); // reserved

	private enum Protocol
	{
		HTTP("http"),
		CID("cid");

		/**
		 * The token searched for in the text; isNoUrlAtPos then checks what has to follow it.
		 */
		public final String mSearchTokenInHTML;
		private Protocol(String pSearchTokenInHTML) { mSearchTokenInHTML = pSearchTokenInHTML; }
	};

	public static abstract class Snippet
	{
	    abstract String	getModifiedOriginal();
	    abstract String	getReplacement(boolean pHTML);
	    public String	getReplacement() { return getReplacement(false); }
	}

	public static class TextSnippet extends Snippet
	{
		private final String mText;
		public TextSnippet(String pText)
		{
			mText = pText;
		}
		@Override
        public String getModifiedOriginal() { return mText; }
		@Override
		public String getReplacement(boolean pHTML)
		{
			if (pHTML)
			{
				// The text is HTML-encoded first and then passed to
				// restoreMergeFieldsAfterHtmlEncoding, so that call sees the encoded form.
				StringBuilder lStringBuilder = new StringBuilder (mText);
				Util.encodeHTMLString(lStringBuilder);
                ContentTransformationUtil.restoreMergeFieldsAfterHtmlEncoding(lStringBuilder);
				return lStringBuilder.toString();
			}
			else
				return mText;
		}
	}

	public static class URLSnippet extends Snippet
	{
		private String  mURL;
		private String  mReplacement;
		public final boolean  mTracked;
		public URLSnippet(String pURL, boolean pTracked)
		{
			mURL            = pURL;
			mReplacement    = pTracked ? mURL.substring(1, mURL.length()-1) : mURL;
			mTracked        = pTracked;
		}
		@Override
		public String getModifiedOriginal() { return mURL; }
		/**
		 * The pHTML flag is ignored, so URLs are never HTML-encoded.
		 */
		@Override
        public String getReplacement(boolean pHTML) { return mReplacement; }
		public void setURL(String pURL) { mURL = pURL; }
		public void setReplacement(String pReplacement) { mReplacement = pReplacement; }
	}

	private final Vector<Snippet> mSnippets = new Vector<Snippet>();

	public PlainTextWithTrackedLinks(String pContent)
	{
		this(pContent, false);
	}

	/**
	 * HTTP URLs are split out first, then cid URLs only inside the remaining text snippets.
	 *
	 * @param pTrackAllLinks whether every HTTP URL is tracked (a plain text whose job tracks all its links), not
	 *                       only those in double quotes
	 */
	public PlainTextWithTrackedLinks(String pContent, boolean pTrackAllLinks)
	{
		mSnippets.addAll(splitTextIntoSnippets(pContent, Protocol.HTTP));
		// Wrapping an untracked URL in quotes means its modified original gains the quotes, while
		// its replacement, once URLSnippet strips them, is the URL as it was found.
		for (int i = 0; pTrackAllLinks && i < mSnippets.size(); i++) {
			if (mSnippets.get(i) instanceof URLSnippet && !((URLSnippet) mSnippets.get(i)).mTracked) {
				mSnippets.set(i, new URLSnippet('"' + mSnippets.get(i).getModifiedOriginal() + '"', true));
			}
		}

		// Split cid links out of the remaining text snippets
		for (int i = mSnippets.size() - 1; i >= 0; --i) {
			if (mSnippets.get(i) instanceof TextSnippet) {
				TextSnippet textSnippet = (TextSnippet) mSnippets.get(i);
				Vector<Snippet> temp = splitTextIntoSnippets(textSnippet.mText, Protocol.CID);
				// A lone TextSnippet result means no cid link was found, and the original snippet
				// then stays as it is.
				if (temp.size() > 1 || (temp.size() == 1 && temp.get(0) instanceof URLSnippet)) {
					mSnippets.remove(i);
					int n = i;
					for (Snippet snippet : temp) {
						mSnippets.add(n++, snippet);
					}
				}
			}
		}
	}

	@NotNull
	private Vector<Snippet> splitTextIntoSnippets(String plain, Protocol protocol) {
		Vector<Snippet> result = new Vector<>();
		int lOpeningHttp = -1;
		int lSnippetStart = 0;
		// Each search resumes one character past the last hit, including hits that were rejected.
		while ((lOpeningHttp = Util.indexIn(plain, protocol.mSearchTokenInHTML, lOpeningHttp+1, true)) > -1)
		{
			// skip matches inside the URL found last
			if (lOpeningHttp < lSnippetStart)
				continue;
			if (isNoUrlAtPos(plain, protocol, lOpeningHttp))
				continue;

			// A URL that no terminating character follows runs to the end of the text.
			int lUrlEnd         = plain.length();
			boolean lIsQuoted   = false;
			boolean lIsEnclosedInPipes = false;
			// A pipe is kept inside the URL and never ends it.
			for (int i = lOpeningHttp+1; i < plain.length(); ++i)
			{
				char lChar = plain.charAt(i);
				if (lChar == '|')
				{
					continue;
				}
				if (lChar == '"' || !isValidCharInRfc1738URL(lChar))
				{
					// Both flags are set only when a terminator is found, so a URL that runs to
					// the end of the text is never tracked.
					lIsQuoted = lChar == '"';
					lIsEnclosedInPipes = lOpeningHttp > 0 && plain.charAt(lOpeningHttp-1) == '"';
					lUrlEnd = i;
					break;
				}
			}
			{
				// We may have found an URL at [lOpeningHttp;  lUrlEnd]
				int quotLenOpening = lIsEnclosedInPipes ? 1 : 0;
				int quotLenClosing = lIsQuoted ? 1 : 0;
				if (lOpeningHttp > lSnippetStart + quotLenOpening)
					result.add(new TextSnippet(plain.substring(lSnippetStart, lOpeningHttp - quotLenOpening)));
				String lUrlCandidate = plain.substring(lOpeningHttp - quotLenOpening, lUrlEnd + quotLenClosing);
				if (!lUrlCandidate.isEmpty())
					result.add(
						new URLSnippet(lUrlCandidate, lIsEnclosedInPipes && lIsQuoted)
	                );
				// The next text starts right after any closing quote, so the snippets cover the
				// whole input with no gaps and no overlap.
				lSnippetStart = lUrlEnd + quotLenClosing;
			}
		}
		if (lSnippetStart < plain.length())
			result.add(new TextSnippet(plain.substring(lSnippetStart)));

		return result;
	}

	private static boolean isValidCharInRfc1738URL(char pChar)  {
		for (char validChar : VALID_CHARS_IN_RFC_1738_URL)	{
			if (pChar == validChar)
				return true;
		}
		return false;
	}

	private static boolean isNoUrlAtPos(String plain, Protocol protocol, int lOpeningHttp) {
		int lengthProtocolTag = protocol.mSearchTokenInHTML.length();
		if (protocol == Protocol.HTTP) {
			//check for http:// and https://
			return lOpeningHttp + lengthProtocolTag != plain.indexOf("://", lOpeningHttp + lengthProtocolTag) &&
				   lOpeningHttp + lengthProtocolTag != Util.indexIn(plain, "s://", lOpeningHttp + lengthProtocolTag, true);
		}
		else {
			//'cid' should be followed by ':'
			return lOpeningHttp + lengthProtocolTag != plain.indexOf(':', lOpeningHttp + lengthProtocolTag);
		}
	}

	@Override
	public Iterator<Snippet> iterator()
	{
		return mSnippets.iterator();
	}

	/**
	 * Because the snippets cover the whole input, this rebuilds the input unchanged unless links
	 * were forced to be tracked or URLs were changed through the setters.
	 */
	public String toModifiedOriginal()
	{
		StringBuilder lContent = new StringBuilder();
		for (Snippet lSnippet : this)
			lContent.append(lSnippet.getModifiedOriginal());
		return lContent.toString();
	}

	/**
	 * Text snippets are HTML-encoded on request, while URL snippets give their replacement
	 * unchanged.
	 */
	public String toFinalResult(boolean pHTML)
	{
		StringBuilder lContent = new StringBuilder();
		for (Snippet lSnippet : this)
			lContent.append(lSnippet.getReplacement(pHTML));
		return lContent.toString();
	}
}
