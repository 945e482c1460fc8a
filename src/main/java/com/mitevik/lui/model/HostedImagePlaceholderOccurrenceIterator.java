/*
 * Finds each "L-Soft.Hosted.Image:" placeholder in a string and yields its image ID with start and
 * end offsets, in order of position. hasNext searches from the saved read offset and caches the
 * match, and next hands it out and clears it. So next must follow a hasNext that returned true, or
 * it throws.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.Util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class HostedImagePlaceholderOccurrenceIterator implements Iterator<HostedImagePlaceholderOccurrenceIterator.ZImagePlaceholderOccurrence> {

	public static class ZImagePlaceholderOccurrence {
		public final String mImageId;
		public final int mStartPosition;
		/**
		 * Exclusive end: the index of the quote, whitespace or string end that closed the ID. For
		 * src="L-Soft.Hosted.Image:42" it points at the closing quote.
		 */
		public final int mEndPosition;
		
		public ZImagePlaceholderOccurrence(String imageId, int startPosition, int endPosition) {
			mImageId = imageId;
			mStartPosition = startPosition;
			mEndPosition = endPosition;
		}
	}
	
	private String mSource;
	private int mCurrentReadOffset;
	private ZImagePlaceholderOccurrence mCurrent;
	
	public HostedImagePlaceholderOccurrenceIterator(String source) {
		mSource = source;
	}
	
	@Override
	public boolean hasNext() {
		while (mCurrent == null) {
			int offset = Util.indexIn(mSource, "L-Soft.Hosted.Image:", mCurrentReadOffset);
			if (offset > -1) {
				int startPosition = offset;
				offset += "L-Soft.Hosted.Image:".length();
				// the image id ends at a quote or whitespace
				while (offset < mSource.length()) {
					char c = mSource.charAt(offset);
					if (c == '"' || c == '\'' || Character.isWhitespace(c)) {
						break;
					}
					++offset;
				}
				String imageId = mSource.substring(startPosition + "L-Soft.Hosted.Image:".length(), offset);
				// Moves past the ID so the same marker is not found again.
				mCurrentReadOffset = offset;
				// An empty id is skipped and the search continues after it.
				if (!imageId.isEmpty()) {
					mCurrent = new ZImagePlaceholderOccurrence(imageId, startPosition, offset);
				}
			} else {
				break;
			}
		}
		return mCurrent != null;
	}

	@Override
	public ZImagePlaceholderOccurrence next() {
		if (mCurrent == null) {
			throw new NoSuchElementException();
		}
		ZImagePlaceholderOccurrence occurrence = mCurrent;
		mCurrent = null;
		return occurrence;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
