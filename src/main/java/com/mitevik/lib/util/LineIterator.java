/*
 * Splits a char sequence into lines on '\n', drops a '\r' just before it, and records whether each
 * line ended with a break. The next line is read ahead into mNextLine, so hasNext only tests it
 * for null, and next hands it out and reads the following one.
 */
package com.mitevik.lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates lines in a given char sequence
 */
public class LineIterator implements Iterator<LineIterator.ZLine> {

    private CharSequence mText;
    private ZLine mNextLine;
    /**
     * Start of the next unread line; after the last line it points past the end of the text.
     */
    private int mIndex;

    public LineIterator(CharSequence text) {
        mText = text;
        if (mText != null) {
            // Empty text still yields one empty line without a break, while null text yields none.
            if (mText.length() == 0) {
                mNextLine = new ZLine("", false);
            } else {
                mNextLine = readLine();
            }
        }
    }

    @Override
    public boolean hasNext() {
        return mNextLine != null;
    }

    @Override
    public ZLine next() {
        if (mNextLine == null) {
            throw new NoSuchElementException();
        }
        ZLine result = mNextLine;
        mNextLine = readLine();
        return result;
    }

    private ZLine readLine() {
        ZLine result;
        int str_len = mText.length();
        if (this.mIndex >= str_len) {
            return null;
        }
        int endIdx = this.mIndex;
        while (endIdx < str_len) {
            if (mText.charAt(endIdx) == '\n') {
                break;
            }
            ++endIdx;
        }
        if (endIdx < str_len) {
            // i.e. the '\n' exists
            if (endIdx > this.mIndex && mText.charAt(endIdx - 1) == '\r') {
                result = new ZLine(mText.subSequence(this.mIndex, endIdx - 1).toString(), true);
            } else {
                result = new ZLine(mText.subSequence(this.mIndex, endIdx).toString(), true);
            }
        } else {
            // Reached the end without linebreak
            result = new ZLine(mText.subSequence(this.mIndex, str_len).toString(), false);
        }
        // Skips the '\n'. For "a\n" this gives 2, the length, so the next call returns null and no
        // empty trailing line follows.
        this.mIndex = endIdx + 1;
        return result;
    }

    /**
     * Line of the text with information if it was linebreaked
     */
    public static class ZLine {

        public final String mText;
        public final boolean mHasLinebreakAfter;

        public ZLine(String text, boolean isLinebreaked) {
            mText = text;
            mHasLinebreakAfter = isLinebreaked;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

}
