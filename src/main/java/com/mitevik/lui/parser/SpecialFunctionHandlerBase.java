package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.SequenceHandler;
import com.mitevik.lib.parser.StringProcessor;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

public abstract class SpecialFunctionHandlerBase implements SequenceHandler {

	@NotNull protected StringProcessor mStringProcessor;

	protected SpecialFunctionHandlerBase(@NotNull StringProcessor stringProcessor) {
		mStringProcessor = stringProcessor;
	}

	/**
	 * Parses a special function call as contained in the given input sequence starting at startIndex.
	 * 
	 * For example, when given the following input sequence (assuming the function name is 'ProbeForFutureUse'):

	 *   ProbeForFutureUse(&'Account Name')
	 *   ^

	 * then the resulting ZFunctionInfo has:
	 * - mStartIndex set to the position of the start of the function name ('^' in the example above).
	 * - mCurrentIndex set to the position of the opening parenthesis right after the function name.
	 * - mClosingParenthesisIndex set to the position of the matching closing parenthesis.
	 * - mParenthesisContent set to the trimmed contents of the parentheses ("&'Account Name'" in the example).
	 * 
	 * When there are any errors in the parsing a ParseException is thrown. In case the function is not recognized null is returned.
	 * 
	 * The content of the parentheses is trimmed, so an argument cannot start or end with spaces.
	 */
	@Nullable
	protected ZFunctionInfo parseFunctionInfo(@NotNull String functionName, @NotNull CharSequence sequence, int startIndex, @NotNull FormulaTree tree) throws ParseException {
		// The scan starts one past startIndex because that character is taken to be the first
		// letter of the name. Only letters are collected, so with "ProbeForFutureUse(" at 0 the
		// loop stops at the '(' with currentIndex 17.
		int currentIndex = startIndex + 1; // The first character is part of the name.

		while (currentIndex < sequence.length() && Character.isLetter(sequence.charAt(currentIndex)))
			currentIndex++;

		// The whole run of letters must equal the name. A longer name sharing the prefix, like
		// "ProbeForFutureUseX(", returns null instead of matching.
		if (!functionName.equals(sequence.subSequence(startIndex, currentIndex).toString()))
			return null; // Not the function we're looking for.

		// Error positions add the tree's token index offset so they point into the full formula,
		// not this sequence.
		if (currentIndex >= sequence.length() || sequence.charAt(currentIndex) != '(') {
			// We don't allow spaces between function name and arguments.
			throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndex + tree.getmTokenIndexOffset(), currentIndex + tree.getmTokenIndexOffset());
		}

		// Detect the string between the parentheses.
		int closingParenthesisPosition = SequenceHandler.getIndexOfMatchingClosingBrace(sequence, currentIndex, tree.getmTokenIndexOffset(), '(', ')', mStringProcessor);
		// A result of -1 means no matching ')' was found before the end.
		if (closingParenthesisPosition == -1) {
			throw new ParseException(ParseErrorReason.PARENTHESIS_NOT_PROPERLY_CLOSED, currentIndex + tree.getmTokenIndexOffset(), -1);
		}

		// Check for the empty parenthesis.
		String insideParens = sequence.subSequence(currentIndex + 1, closingParenthesisPosition).toString().trim();
		// Content made only of spaces trims to empty and counts as missing arguments.
		if (insideParens.isEmpty()) {
			throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING, startIndex + tree.getmTokenIndexOffset(), 1 + closingParenthesisPosition + tree.getmTokenIndexOffset());
		}

		// Done! Build the result.
		return new ZFunctionInfo(startIndex, currentIndex, closingParenthesisPosition, insideParens);
	}
	
	/**
	 * Get the argument of a ToString(...) function call.
	 * 
	 * @throws ParseException
	 *             When the format is not good.
	 * 
	 * @return The parenthesis content of the function.
	 */
	@NotNull
	protected String getToStringFunctionArgument(String function, int startIndex, int offset, FormulaTree formulaTree) throws ParseException {
		// 1: Error if rest is not a ToString(...) item.
		if (!function.startsWith("ToString(")) {
			// The error marks the single character at startIndex + 1, shifted by both offsets.
			throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, startIndex + 1 + offset + formulaTree.getmTokenIndexOffset(), startIndex + 2 + offset + formulaTree.getmTokenIndexOffset());
		}
		if (!function.endsWith(")")) {
			throw new ParseException(ParseErrorReason.PARENTHESIS_NOT_PROPERLY_CLOSED, startIndex + formulaTree.getmTokenIndexOffset(), -1);
		}

		// Skips "ToString(" (1 + 8 = 9 characters) and the final ')'. For "ToString(abc)" this
		// takes 9 to 12, giving "abc".
		String argument = function.substring(1 + "ToString".length(), function.length() - 1);

		// Error for arguments with weird sequences.
		if (argument.isEmpty() || argument.contains("\"") || argument.contains(")")) {
			throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, startIndex + 1 + offset + formulaTree.getmTokenIndexOffset(), startIndex + 2 + offset + formulaTree.getmTokenIndexOffset());
		}
		
		return argument;
	}


	/**
	 * Container holding the start index of a function call, the index of the opening parenthesis after its name,
	 * the index of its closing parenthesis and the content of the parentheses.
	 */
	protected static class ZFunctionInfo {
		/**
		 * All indices are positions in the parsed sequence and do not include the tree's token
		 * index offset.
		 */
		public final int mStartIndex;
		public final int mCurrentIndex;
		public final int mClosingParenthesisIndex;
		@NotNull public final String mParenthesisContent;
	
		public ZFunctionInfo(int startIndex, int currentIndex, int closingParenthesisIndex, @NotNull String content) {
			mStartIndex = startIndex;
			mCurrentIndex = currentIndex;
			mClosingParenthesisIndex = closingParenthesisIndex;
			mParenthesisContent = content;
		}
	}
}
