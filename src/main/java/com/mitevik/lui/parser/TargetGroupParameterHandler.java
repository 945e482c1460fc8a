package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.SequenceHandler;
import com.mitevik.lib.util.Util;

/**
 * A handler that is used by the parser to find TargetGroup parameter placeholders, delimited by the
 * configured opening and closing tags, in the formula and to add them as nodes to the formula tree.
 */
public class TargetGroupParameterHandler implements SequenceHandler {
	private String mOpeningTag;
	private String mClosingTag;

	public TargetGroupParameterHandler(String openingTag, String closingTag) {
		mOpeningTag = openingTag;
		mClosingTag = closingTag;
	}
	
	/**
	 * If a placeholder starts at startIndex, adds a parameter node for it and returns the index after its
	 * closing tag. Otherwise startIndex is returned. An unclosed placeholder is an error.
	 */
	public int handle(CharSequence sequence, int startIndex, FormulaTree formulaTree) throws ParseException {
		// First check for valid opening tag.
		for (int i = 0; i < mOpeningTag.length(); i++) {
			// Returning startIndex unchanged means "no placeholder here". This also covers a
			// sequence that ends partway through the opening tag.
			if (startIndex + i >= sequence.length() || mOpeningTag.charAt(i) != sequence.charAt(startIndex + i))
				return startIndex;
		}
		
		// The search starts after the opening tag, so tags that are equal or overlap cannot match
		// the opening tag itself. With "{{" and "}}", "{{x}}" at 0 finds the close at 3.
		int closingTagIndex = Util.indexIn(sequence, mClosingTag, startIndex + mOpeningTag.length());
		if (closingTagIndex == -1) {
			throw new ParseException(LUIParseErrorReason.TARGET_GROUP_PARAMETER_NOT_PROPERLY_CLOSED, startIndex, -1);
		}
		
		// endIndex is exclusive and points past the closing tag: 3 + 2 = 5 in the example above.
		// The cast fails for any tree that is not a LUIFormulaTree.
		int endIndex = closingTagIndex + mClosingTag.length();
		((LUIFormulaTree) formulaTree).addTargetGroupParameterNode(startIndex, endIndex);
		
		return endIndex;
	}
}
