package com.mitevik.lib.util;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This is a derived version of StringTokenizer which does return
 * empty strings for each pair of delimiters with no characters
 * between them, as well as for a leading or trailing delimiter.
 * <p>
 * As additional feature, the tokenizer can trim the tokens returned.
 * See setTrim(boolean) for details.
 * <p>
 * Switching the delimiters with nextToken(String) is not supported.
 *
 * @see	java.util.StringTokenizer
 *
 *
 */
public class ExStringTokenizer extends StringTokenizer {
	private boolean mDoTrim;
	private String	mDelimiters;
	/**
	 * This flag is set when a trailing delimiter has been consumed and one more empty token is
	 * still owed.
	 */
	private boolean mLastEmpty;

	/**
	 * <p>Constructor.
	 * <p>
	 * This routine functions as if the contructor
	 * ExStringTokenizer(String, "\t\n\r") was called.
	 *
	 * @param	cString	String to be used as base string
	 */
	public ExStringTokenizer(String cString) {
		// The default delimiters leave out space, unlike those of StringTokenizer.
		this(cString, "\t\n\r");
	}

	/**
	 * <p>Constructor.
	 * <p>
	 * The uses the same behavior for the delimiters as the
	 * java.util.StringTokenizer(String, String) do.
	 *
	 * @param	cString	String to be used as base string
	 * @param	cDelim	delimiter characters
	 */
	public ExStringTokenizer(String cString, String cDelim) {
		// returnDelims is true, so delimiters come back as tokens; that is how empty fields are
		// detected. The inherited countTokens therefore counts delimiters too.
		super(cString, cDelim, true);
		mDelimiters = cDelim;
	}

	/**
	 * This method sets a flag that determines whether the returned tokens
	 * are trimmed. Trimming this tokens does <i>not</i> functions by the set
	 * delimiter, but by white space (and other characters that are up to
	 * java.lang.String.trim() implementation).
	 *
	 *
	 * @param	cTrim	true: tokens are trimmed<br>
	 * 					false: tokens are not trimmed
	 */
	public void setTrim(boolean cTrim) {
		mDoTrim = cTrim;
	}

	/**
	 * <p>Delimiter setter.
	 * <p>
	 * Switching the delimiters is not supported; this method will always
	 * throw an UnsupportedOperationException.
	 *
	 * @throws	UnsupportedOperationException	this method is not defined
	 */
	public String nextToken(String cDelim)
		throws NoSuchElementException {
		// This always throws, whatever cDelim is.
		throw new UnsupportedOperationException("Sorry, switching the delimiter is not supported.");
	}

	/**
	 * This method returns the next element from the string tokenizer.
	 * <p>
	 * Two adjacent delimiters, as well as a leading or trailing delimiter,
	 * result in an empty token.
	 */
	@Override
	public String nextToken()
		throws NoSuchElementException {
		if (mLastEmpty) {
			mLastEmpty = false;
			return "";
		}

		String cString;

		cString = super.nextToken();
		// return delimiter as empty
		if (cString.length() == 1 && mDelimiters.contains(cString)) {
			cString = "";

			if (!hasMoreTokens())
				mLastEmpty = true;
		}
		else if (hasMoreTokens()) {
			// skip delimiter
			super.nextToken();
			// only skip this to check if we have to set lastEmpty
			if (!hasMoreTokens())
				mLastEmpty = true;
		}

		// Trimming happens after empty-field detection, so a field of only whitespace becomes ""
		// but still counts.
		if (mDoTrim)
			cString = cString.trim();

		return cString;
	}

	/**
	 * <p>Corresponding to the Enumeration interface.
	 * <p>
	 * This method in fact calls the same code as the
	 * hasMoreTokens() method.
	 *
	 * @see	hasMoreTokens	checking routine
	 */
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	/**
	 * <p>Corresponding to the Enumeration interface.
	 * <p>
	 * This method in fact calls the same code as the
	 * nextToken() method.
	 *
	 * @see	nextToken	tokenizer routine
	 */
	public Object nextElement()
		throws NoSuchElementException {
		return nextToken();
	}

	/**
	 * <p>Superclass override.
	 * <p>
	 * Returns true if more elements are available.
	 */
	@Override
	public boolean hasMoreTokens() {
		// The owed trailing empty token counts as a further element.
		return mLastEmpty || super.hasMoreTokens();
	}
}
