package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.StringProcessor;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

public abstract class SpecialFunctionWithMergeFieldArgumentHandlerBase extends SpecialFunctionHandlerBase {

	protected SpecialFunctionWithMergeFieldArgumentHandlerBase(@NotNull StringProcessor stringProcessor) {
		super(stringProcessor);
	}

	/**
	 * Contain the result of {@link SpecialFunctionWithMergeFieldArgumentHandlerBase#parseFunctionAndMergeFieldInfo(String, java.lang.CharSequence, int, FormulaTree)}.
	 */
	protected static class ZFunctionAndMergeFieldInfo extends 	ZFunctionInfo {
		public final int mCurrentIndexInParenthesis;
		@NotNull public final String mFieldName;

		/**
		 * mCurrentIndexInParenthesis is an index into the trimmed parenthesis content, not into
		 * the sequence.
		 */
		public ZFunctionAndMergeFieldInfo(@NotNull ZFunctionInfo zfuinfo, int currentIndexInParenthesis, @NotNull String fieldName) {
			super(zfuinfo.mStartIndex, zfuinfo.mCurrentIndex, zfuinfo.mClosingParenthesisIndex, zfuinfo.mParenthesisContent);
			mCurrentIndexInParenthesis = currentIndexInParenthesis;
			mFieldName = fieldName;
		}
	}


	/**
	 * Parses a special function whose argument starts with a merge field, in the format FUNCTION(&FieldName;...).
	 * 
	 * The function info is obtained as in {@link #parseFunctionInfo(String, CharSequence, int, FormulaTree)}. In addition:
	 * - mCurrentIndexInParenthesis : Index of the first ';' within mParenthesisContent.
	 * - mFieldName                 : The text between the leading '&' and that ';', in upper case.
	 * 
	 * It returns null when:
	 *           1. The function name does not match, which means it is not this function.
	 *
	 * It throws a ParseException when:
	 *           2. There is no parenthesis after the function name or it is not properly closed.
	 *           3. The parentheses are empty.
	 *           4. The content of the parentheses does not start with an '&'.
	 *           5. There is no ';' after the field name.
	 *           
	 * NOTE: The text after the ';' is not checked. It is up to the caller to deal with it.
	 */
	@Nullable
	protected ZFunctionAndMergeFieldInfo parseFunctionAndMergeFieldInfo(@NotNull String functionName, @NotNull CharSequence sequence, int startIndex, @NotNull FormulaTree tree) throws ParseException {
		ZFunctionInfo zfuinfo = parseFunctionInfo(functionName, sequence, startIndex, tree);
		if (zfuinfo == null) {
			return null;
		}
		
		// charAt(0) below cannot fail, because parseFunctionInfo already rejected empty content.
		int currentIndex = zfuinfo.mCurrentIndex;		
		
		// We need the argument to start with '&'
		if (zfuinfo.mParenthesisContent.charAt(0) != '&') {
			// The error marks the character right after '('.
			throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, currentIndex + 1 + tree.getmTokenIndexOffset(), currentIndex + 2 + tree.getmTokenIndexOffset());
		}
		
		// Search for the ';' that ends the field name; the rest of the content is left to the caller.
		int posSeparatorOrPosEndPlease = 1;
		// The scan starts at 1 to skip the '&' and stops at the first ';'. A ';' in the field name
		// is therefore impossible.
		while (posSeparatorOrPosEndPlease < zfuinfo.mParenthesisContent.length() && zfuinfo.mParenthesisContent.charAt(posSeparatorOrPosEndPlease) != ';') {
			posSeparatorOrPosEndPlease++;
		}

		// No ';' terminating the field name.
		if (posSeparatorOrPosEndPlease >= zfuinfo.mParenthesisContent.length()) {
			// Reached when the content runs out without a ';', e.g. "&Name".
			throw new ParseException(LUIParseErrorReason.FIELD_NAME_NOT_PROPERLY_CLOSED, currentIndex + 1 + tree.getmTokenIndexOffset(), -1);
		}

		// For content "&name;rest" the ';' is at 5 and the field name is "NAME". "&;rest" gives an
		// empty field name, which is not rejected here.
		String fieldName = zfuinfo.mParenthesisContent.substring(1, posSeparatorOrPosEndPlease).toUpperCase();

		// Done! Build the result on top of the ZFunctionInfo we got before.
		return new ZFunctionAndMergeFieldInfo(zfuinfo, posSeparatorOrPosEndPlease, fieldName);
	}


}
