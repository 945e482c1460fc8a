/*
 * Finds placeholders in a text one at a time. A placeholder starts with the opening tag followed
 * by "#" and ends at the closing tag that balances it, with every bare opening tag inside counted
 * as nesting. hasNext searches lazily and caches what it finds in mCurrent, so repeated calls
 * return the same occurrence until next hands it over and clears the cache. Each search starts
 * just after the previous closing tag. Each occurrence is split into a name, a body, the prefix
 * and suffix around #VALUE#, and the multi-repeat block and divider.
 */
package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.util.Util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates through the placeholder occurrences in the text.
 */
public class TemplatePlaceholderOccurrenceIterator
	implements Iterator<TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence> {
	// ---------------------------------------------------------------------------------------------
	// variables

	private String mSource;

	private String mOpeningTag;

	/**
	 * The opening tag plus "#". mOpeningLength holds the length of this string, so content offsets
	 * also skip the "#".
	 */
	private String mPlaceholderOpeningTag;

	private int mOpeningLength;

	private String mClosingTag;

	private int mClosingLength;

	/**
	 * Position of the last found closing tag; the search for the next placeholder starts after it.
	 */
	private int mCurrentClosingPos;

	private ZPlaceholderOccurrence mCurrent;
	
	// ---------------------------------------------------------------------------------------------
	// construction

	public TemplatePlaceholderOccurrenceIterator(
		final String text,
		final String opening,
		final String closing
	) {
		super();

		this.mSource = text;
		this.mOpeningTag = opening;
		this.mPlaceholderOpeningTag = this.mOpeningTag + "#";
		this.mOpeningLength = this.mPlaceholderOpeningTag.length();
		this.mClosingTag = closing;
		this.mClosingLength = this.mClosingTag.length();
		
		// Starts negative so that the first search, which begins at mCurrentClosingPos +
		// mClosingLength, starts at index 0.
		this.mCurrentClosingPos = - this.mClosingLength;
	}

	// ---------------------------------------------------------------------------------------------
	// iterator

	@Override
	public boolean hasNext() {
		if (this.mCurrent == null) {
			final int indexOfOpeningStart = Util.indexIn(
				this.mSource,
				this.mPlaceholderOpeningTag,
				this.mCurrentClosingPos + this.mClosingLength
			);

			if (indexOfOpeningStart > -1) {
				// find end tag
				int indexOfContentStart = indexOfOpeningStart + this.mOpeningLength;

				// Nesting depth: each opening tag, with or without "#", raises it and each closing
				// tag lowers it. With "{{" and "}}", in "{{#a x {{b}} y}}" the inner pair takes
				// the depth to 2 and back to 1, and the closing tag at index 14 brings it to zero.
				int count = 1;
				int counter = indexOfContentStart;

				int lastFindedClosingPosition = -1;
				while (count > 0 && counter < this.mSource.length()) {
					final String tmp = this.mSource.substring(counter);

					if (tmp.startsWith(this.mOpeningTag)) {
						++count;
						counter += this.mOpeningTag.length();
					}
					else if (tmp.startsWith(this.mClosingTag)) {
						--count;
						lastFindedClosingPosition = counter;
						counter += this.mClosingLength;
					}
					else {
						++counter;
					}
				}

				// count now should be equal to zero if all good
				if(count == 0) {
					this.mCurrentClosingPos = lastFindedClosingPosition;
				}

				if (this.mCurrentClosingPos > indexOfOpeningStart) {
					// cut out the name
					while (indexOfContentStart < this.mCurrentClosingPos
						&& !Character.isWhitespace(this.mSource.charAt(indexOfContentStart)))
					{
						++indexOfContentStart;
					}

					final String name = this.mSource.substring(indexOfOpeningStart + this.mOpeningLength, indexOfContentStart).trim();

					// skip whitespace after the name up to and including the first line break
					boolean firstChar = true;
					boolean textOnOpeningLine = false;
					while (indexOfContentStart < this.mCurrentClosingPos && firstChar) {
						char c = this.mSource.charAt(indexOfContentStart);

						if (!Character.isWhitespace(c)) {
							textOnOpeningLine = true;
							break;
						}

						if (c == '\r' || c == '\n') {
							firstChar = false;

							// remove the line break too
							indexOfContentStart += 1;

							// remove one more character (\n) if needed
							if (c == '\r' && indexOfContentStart < this.mCurrentClosingPos) {
								final char n = this.mSource.charAt(indexOfContentStart);

								if (n == '\n') {
									indexOfContentStart += 1;
								}
							}
						} else {
							indexOfContentStart += 1;
						}
					}

					final String fullContent = this.mSource.substring(indexOfContentStart, this.mCurrentClosingPos);

					// prepare content
					final String value = "#VALUE#";
					boolean containsValueKey = fullContent.contains(value);
					int valueIndex = - 1;

					String prefix = "", suffix = "";
					String multiRepeatBlock = "", multiRepeatDivider = "";

					if (containsValueKey) {
						// The last #VALUE# splits the body, so when there are two keys the prefix
						// keeps the first one. valueIndex is relative to fullContent.
						valueIndex = fullContent.lastIndexOf(value);

						prefix = fullContent.substring(0, valueIndex);
						suffix = fullContent.substring(valueIndex + value.length());
					}

					// This separator tag is itself a balanced opening and closing pair, so it does
					// not upset the depth count above. It is matched case-insensitively, and its
					// first match splits the body into the repeated block and the divider.
					final String separator = this.mOpeningTag + "#multi:separator" + this.mClosingTag;

					final String upperContent = fullContent.toUpperCase();

					if (upperContent.contains(separator.toUpperCase())) {
						int separatorPosInRegisterNeglectedFullContent = upperContent.indexOf(separator.toUpperCase());

						multiRepeatBlock = fullContent.substring(0, separatorPosInRegisterNeglectedFullContent);
						multiRepeatDivider = fullContent.substring(separatorPosInRegisterNeglectedFullContent + separator.length());
					}

					// prepare current
					this.mCurrent = new ZPlaceholderOccurrence(
						name,
						fullContent,
						prefix,
						suffix,
						multiRepeatBlock,
						multiRepeatDivider,
						indexOfContentStart,
						indexOfOpeningStart,
						this.mCurrentClosingPos + this.mClosingLength,
						valueIndex,
						!textOnOpeningLine || containsValueKey
						);
				}
			}
		}

		// A failed search leaves mCurrent null.
		return this.mCurrent != null;
	}

	@Override
	public ZPlaceholderOccurrence next() {
		// next does not search on its own, so without a preceding hasNext it throws even when
		// occurrences remain.
		if (this.mCurrent == null) {
			throw new NoSuchElementException();
		}

		final ZPlaceholderOccurrence result = this.mCurrent;
		// Clearing the cache lets the next hasNext search again from after this occurrence's
		// closing tag, which skips any placeholders nested inside it.
		this.mCurrent = null;
		
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	// ---------------------------------------------------------------------------------------------
	// inner class

	public static class ZPlaceholderOccurrence {
		public final String mName;
		public final String mFullContent;

		public final String mPrefix;
		public final String mSuffix;

		/**
		 * Both stay empty unless the body contains the multi separator tag.
		 */
		public final String mMultiRepeatBody;
		public final String mMultiRepeatSeparator;

		/**
		 * Absolute positions in the source: where the body starts, where the opening tag starts,
		 * and just past the closing tag.
		 */
		public final int mIndexOfContentStart;
		public final int mIndexOfOpeningStart;
		public final int mIndexAfterClosing;
		/**
		 * Offset of the last #VALUE# within mFullContent rather than the source, or -1 when there
		 * is none.
		 */
		public final int mIndexOfValueKey;
		
		/**
		 * True when the body began on a line of its own after the name, or when it contains
		 * #VALUE#.
		 */
		public final boolean mEmbeddedValueOk;

		public ZPlaceholderOccurrence(
			final String name,
			final String fullContent,
			final String prefix,
			final String suffix,
			final String multiRepeatBody,
			final String multiRepeatSeparator,
			final int indexOfContentStart,
			final int indexOfOpeningStart,
			final int indexAfterClosing,
			final int valueIndex,
			final boolean embeddedValueOk
		) {
			super();
			
			this.mName = name;
			this.mFullContent = fullContent;

			this.mPrefix = prefix;
			this.mSuffix = suffix;

			this.mMultiRepeatBody = multiRepeatBody;
			this.mMultiRepeatSeparator = multiRepeatSeparator;

			this.mIndexOfContentStart = indexOfContentStart;
			this.mIndexOfOpeningStart = indexOfOpeningStart;
			this.mIndexAfterClosing = indexAfterClosing;
			this.mIndexOfValueKey = valueIndex;
			
			this.mEmbeddedValueOk = embeddedValueOk;
		}
	}
}
