/*
 * Scans one HTML tag with a character-by-character state machine and records the tag name and each
 * attribute value with its position in the source text. The constructor walks the given range
 * once. It moves from the opening '<' to the tag name, then cycles through attribute name,
 * optional '=', and an unquoted or quoted value. Each finished value goes through
 * putAttributeValue into a table keyed by lowercased name. The static helpers find a tag around a
 * position or reduce a tag to a bare "<name>" form.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;

import java.util.Hashtable;

/**
 * Utility class for parsing a tag
 */
public class ParsedHTMLTag {
	
	/**
	 * Each state names what the scanner is waiting to see next.
	 */
	private enum ParseState {
		LOOK_FOR_TAG_BEGIN,
		LOOK_FOR_TAG_NAME,
		LOOK_FOR_TAG_NAME_END,
		LOOK_FOR_ATTRIBUTE_NAME,
		LOOK_FOR_ATTRIBUTE_NAME_END,
		LOOK_FOR_ATTRIBUTE_EQUALS,
		LOOK_FOR_ATTRIBUTE_VALUE,
		LOOK_FOR_ATTRIBUTE_VALUE_END,
		LOOK_FOR_ATTRIBUTE_VALUE_SINGLE_QUOTED_END,
		LOOK_FOR_ATTRIBUTE_VALUE_DOUBLE_QUOTED_END
	}
	
	public static class ZTagAttributeValue {
		
		public final int mIndexOfValueBegin;
		
		public final int mIndexAfterValueEnd;
		
		public final String mQuotedValue;
		
		public final String mValue;
		
		public ZTagAttributeValue(int indexOfValueBegin, int indexAfterValueEnd, String quotedValue) {
			mIndexOfValueBegin = indexOfValueBegin;
			mIndexAfterValueEnd = indexAfterValueEnd;
			mQuotedValue = quotedValue;
			
			// Only the first character is checked, and then one character is cut from each end, so
			// "'a b'" gives "a b" while abc stays abc.
			if (quotedValue.isEmpty() || quotedValue.charAt(0) != '\'' && quotedValue.charAt(0) != '"') {
				mValue = quotedValue;
			} else {
				mValue = quotedValue.substring(1, quotedValue.length() - 1);
			}
		}
		
		public boolean wasQuoted() {
			// A stripped value is two characters shorter than its quoted text, so the two strings
			// differ exactly when quotes were removed.
			return !mQuotedValue.equals(mValue);
		}
		
	}
	
	@Nullable
	public final String mTagName;
	
	public final int mTagStartIndex;
	
	public final int mTagEndIndex;
	
	/**
	 * Stays null until the first attribute is stored; both lookups treat null as no attributes.
	 */
	private Hashtable<String, ZTagAttributeValue> mAttributeValues;
	
	public ParsedHTMLTag(String htmlTag) {
		this(htmlTag, 0, htmlTag.length());
	}
	
	public ParsedHTMLTag(CharSequence html, int tagBeginIndex, int tagEndIndex) {
		super();
		
		String tagName = null;
		int tagNameBeginIndex = -1;
		String attributeName = null;
		int attributeNameBeginIndex = -1;
		int attributeValueBeginIndex = -1;
		
		ParseState state = ParseState.LOOK_FOR_TAG_BEGIN;
		// Trace for <a href=x>: the '<' moves to the tag name, 'a' starts it and the space ends it
		// as "a". Then 'h' starts an attribute name, '=' ends it as "href", 'x' starts an unquoted
		// value and '>' stores "x". A name or value still open when the range ends is dropped.
		for (int index = tagBeginIndex; index < tagEndIndex; index++) {
			char c = html.charAt(index);
			switch (state) {
			case LOOK_FOR_ATTRIBUTE_NAME:
				if (!Character.isWhitespace(c)) {
					attributeNameBeginIndex = index;
					state = ParseState.LOOK_FOR_ATTRIBUTE_NAME_END;
				}
				break;
			case LOOK_FOR_ATTRIBUTE_NAME_END:
				if (c == '=') {
					attributeName = html.subSequence(attributeNameBeginIndex, index).toString();
					state = ParseState.LOOK_FOR_ATTRIBUTE_VALUE;
				} else if (Character.isWhitespace(c)) {
					attributeName = html.subSequence(attributeNameBeginIndex, index).toString();
					state = ParseState.LOOK_FOR_ATTRIBUTE_EQUALS;
				}
				break;
			case LOOK_FOR_ATTRIBUTE_EQUALS:
				if (c == '=') {
					state = ParseState.LOOK_FOR_ATTRIBUTE_VALUE;
				} else if (!Character.isWhitespace(c)) {
					// A non-'=' character after whitespace means the previous attribute had no
					// value. It is stored as empty at this index, and this character begins the
					// next name.
					putAttributeValue(attributeName, index, index, "");
					attributeNameBeginIndex = index;
					state = ParseState.LOOK_FOR_ATTRIBUTE_NAME_END;
				}
				break;
			case LOOK_FOR_ATTRIBUTE_VALUE:
				if (!Character.isWhitespace(c)) {
					attributeValueBeginIndex = index;
					switch (c) {
					case '\'':
						state = ParseState.LOOK_FOR_ATTRIBUTE_VALUE_SINGLE_QUOTED_END;
						break;
					case '"':
						state = ParseState.LOOK_FOR_ATTRIBUTE_VALUE_DOUBLE_QUOTED_END;
						break;
					default:
						state = ParseState.LOOK_FOR_ATTRIBUTE_VALUE_END;
					}
				}
				break;
			case LOOK_FOR_ATTRIBUTE_VALUE_END:
				if (Character.isWhitespace(c) || c == '>') {
					putAttributeValue(attributeName, attributeValueBeginIndex, index, html.subSequence(attributeValueBeginIndex, index).toString());
					state = ParseState.LOOK_FOR_ATTRIBUTE_NAME;
				}
				break;
			case LOOK_FOR_ATTRIBUTE_VALUE_SINGLE_QUOTED_END:
				// A backslash followed by the quote skips both characters, and the character after
				// them is then tested as a possible closing quote.
				if (c == '\\' && html.charAt(index + 1) == '\'') {
					// allow escaped quote charaters
					index += 2;
					c = html.charAt(index);
				}
				if (c == '\'') {
					// The end index is one past the closing quote, so the stored text keeps both
					// quotes.
					putAttributeValue(attributeName, attributeValueBeginIndex, index + 1, html.subSequence(attributeValueBeginIndex, index + 1).toString());
					state = ParseState.LOOK_FOR_ATTRIBUTE_NAME;
				}
				break;
			case LOOK_FOR_ATTRIBUTE_VALUE_DOUBLE_QUOTED_END:
				if (c == '\\' && html.charAt(index + 1) == '"') {
					// allow escaped quote charaters
					index += 2;
					c = html.charAt(index);
				}
				if (c == '"') {
					putAttributeValue(attributeName, attributeValueBeginIndex, index + 1, html.subSequence(attributeValueBeginIndex, index + 1).toString());
					state = ParseState.LOOK_FOR_ATTRIBUTE_NAME;
				}
				break;
			case LOOK_FOR_TAG_BEGIN:
				if (c == '<') {
					state = ParseState.LOOK_FOR_TAG_NAME;
				}
				break;
			case LOOK_FOR_TAG_NAME:
				if (!Character.isWhitespace(c)) {
					tagNameBeginIndex = index;
					state = ParseState.LOOK_FOR_TAG_NAME_END;
				}
				break;
			case LOOK_FOR_TAG_NAME_END:
				// Only whitespace or '>' ends the name, so <br/> yields the name "br/".
				if (Character.isWhitespace(c) || c == '>') {
					tagName = html.subSequence(tagNameBeginIndex, index).toString();
					state = ParseState.LOOK_FOR_ATTRIBUTE_NAME;
				}
				break;
			}
		}
		
		mTagStartIndex = tagBeginIndex;
		mTagEndIndex = tagEndIndex;
		mTagName = tagName;
	}
	
	private void putAttributeValue(String attributeName, int indexOfValueBegin, int indexAfterValueEnd, String quotedValue) {
		if (mAttributeValues == null) {
			mAttributeValues = new Hashtable<>();
		}
		
		// Keys are lowercased here but lookups use the name as given, so callers must pass
		// lowercase names; a repeated attribute replaces the earlier one.
		mAttributeValues.put(attributeName.toLowerCase(), new ZTagAttributeValue(indexOfValueBegin, indexAfterValueEnd, quotedValue));
	}
	
	public ZTagAttributeValue getAttributeValue(String attributeName) {
		if (mAttributeValues == null) {
			return null;
		}
		return mAttributeValues.get(attributeName);
	}
	
	public boolean hasAttribute(String attributeName) {
		return mAttributeValues != null && mAttributeValues.containsKey(attributeName);
	}
	
	@Nullable
	public static String getRawTag(String tag) {
		// Text not starting with '<', or with a space right after it, is not treated as a tag.
		if (!tag.startsWith("<") || tag.startsWith("< ")) {
			return null;
		}
		
		if (tag.startsWith("</")) {
			// Drops the last character, trims and adds '>' back, so "</div >" becomes "</div>";
			// any remaining space rejects the tag.
			String closingTagNoAttributes = tag.substring(0, tag.length() - 1).trim() + ">";
			if (closingTagNoAttributes.indexOf(' ') > -1) {
				return null;
			}
			
			return closingTagNoAttributes;
		}
		
		// Attributes are parsed but discarded; only the name is kept.
		ParsedHTMLTag parsed = new ParsedHTMLTag(tag);
		if (parsed.mTagName == null) {
			return null;
		} else {
			return "<" + parsed.mTagName + ">";
		}
	}
	
	/**
	 * Return parsed tag found to contain the given position
	 * @return parsed tag or {@code null}
	 */
	@Nullable
	public static ParsedHTMLTag getTagAtPosition(CharSequence html, int pos) {
		int tagStart = Util.lastIndexIn(html, '<', pos);
		if (tagStart > -1) {
			int tagEnd = Util.indexIn(html, '>', tagStart);
			// The '>' must lie at or after pos, so pos falls inside the tag; the +1 keeps the '>'
			// within the parsed range.
			if (tagEnd > tagStart && tagEnd >= pos) {
				return new ParsedHTMLTag(html, tagStart, tagEnd + 1);
			}
		}
		return null;
	}
}
