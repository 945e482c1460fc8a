/*
 * Turns formula parse errors reported through the LUIParseErrorReason callbacks into
 * DropInErrorsException objects for one drop-in. The constructor records the placeholder and the
 * full drop-in text, and works out once where the formula begins inside that text. Each handler
 * gets start and end positions that count from the formula. It shifts them by that offset and
 * builds an HTML fragment of the whole drop-in text, with the failing span wrapped in a textmarker
 * span. Handlers return the exception as their result rather than throwing it. The three callbacks
 * with no drop-in error throw UnsupportedOperationException instead.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DropInElementCache.DropInError;
import com.mitevik.lui.model.DropInElementCache.DropInErrorsException;
import com.mitevik.lui.parser.LUIParseErrorReason;

public class ParseErrorHandlerDuringDropInCreation implements LUIParseErrorReason
{
	/**
	 * Index in mDropInText where the formula starts. It is added to every start and end the parser
	 * reports, because the parser's positions count from the formula and not from the drop-in
	 * text.
	 */
	private int mFormulaOffset;
	/**
	 * Full drop-in text as written, including any *Calc prefix; the highlight HTML is cut from it.
	 */
	private String mDropInText;
	/**
	 * Passed unchanged as the first argument of every DropInErrorsException built here.
	 */
	private String mDropInPlaceholder;

	public ParseErrorHandlerDuringDropInCreation(String parsedDropInPlaceholder, String dropInText)
	{
		mDropInPlaceholder = parsedDropInPlaceholder;
		mDropInText = dropInText;

		// When the text begins with the CALCULATE name "*Calc", the formula starts after those
		// five characters; otherwise it starts at index 0. For "*Calc  a+b" the offset is 5 here
		// and becomes 7 after the loop below.
		mFormulaOffset = mDropInText.startsWith(SysDropIn.CALCULATE.mName) ? SysDropIn.CALCULATE.mName.length() : 0;

		// Skips the whitespace between the name and the formula. The loop stops only at a
		// non-whitespace character, so the text needs one at or after the offset; otherwise charAt
		// throws StringIndexOutOfBoundsException.
		while (Character.isWhitespace(mDropInText.charAt(mFormulaOffset)))
		{
			++mFormulaOffset;
		}
	}

	/**
	 * Builds the HTML shown for an error from three parts: the text before the error, the error
	 * text inside a span with class textmarker, and any text after it. Each part is HTML-encoded
	 * on its own, so only the added span tags stay markup. An end of -1 marks everything from
	 * start to the end of the text. With offset 7 in "*Calc  a+b", start 1 and end 2 become 8 and
	 * 9, so only the "+" is highlighted.
	 */
	private String getDropInTextWithErrorHighlighted(int start, int end)
	{
		start += mFormulaOffset;

		if (end == -1)
		{
			return
					Util.encodeHTMLString(mDropInText.substring(0, start))
					+ "<span class=\"textmarker\">"
					+ Util.encodeHTMLString(mDropInText.substring(start))
					+ "</span>";
		}
		else
		{
			end += mFormulaOffset;

			return
					Util.encodeHTMLString(mDropInText.substring(0, start))
					+ "<span class=\"textmarker\">"
					+ Util.encodeHTMLString(mDropInText.substring(start, end))
					+ "</span>"
					+ Util.encodeHTMLString(mDropInText.substring(end));
		}
	}

	/**
	 * The three callbacks starting here have no DropInError to map to. Reaching any of them throws
	 * UnsupportedOperationException instead of producing an error object.
	 */
	@Override
	public Object handleSubstimeFunctionNotSupportedInDerivationRule(int start, int end)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object handleTargetGroupParameterNotProperlyClosed(int start, int end)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object handleUnexpectedTargetGroupParameterToken(int start, int end)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Like every mapped handler below, returns a new DropInErrorsException holding the
	 * placeholder, the matching DropInError and the highlighted text. Nothing is thrown here, so
	 * the caller decides whether to throw it.
	 */
	public Object handleUnexpectedChar(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNEXPECTED_CHAR,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleUnexpectedNumberToken(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNEXPECTED_NUMBER_TOKEN,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleUnexpectedBooleanToken(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNEXPECTED_BOOLEAN_TOKEN,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleUnexpectedStringToken(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNEXPECTED_STRING_TOKEN,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleUnexpectedFunctionToken(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNEXPECTED_FUNCTION_TOKEN,
			getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleUnexpectedFieldNameToken(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNEXPECTED_FIELD_NAME_TOKEN,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleUnexpectedOperatorToken(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNEXPECTED_OPERATOR_TOKEN,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleUnexpectedParenthesisToken(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNEXPECTED_PARENTHESIS_TOKEN,
			getDropInTextWithErrorHighlighted(start, end));
	}

	/**
	 * If the parser passes end -1 here, the highlight runs from start to the end of the drop-in
	 * text.
	 */
	public Object handleStringNotProperlyClosed(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_STRING_NOT_PROPERLY_CLOSED,
			getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleFieldNameNotProperlyClosed(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_FIELD_NAME_NOT_PROPERLY_CLOSED,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleParenthesisNotProperlyClosed(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_PARENTHESIS_NOT_PROPERLY_CLOSED,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleIllegalOperatorForStrings(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_ILLEGAL_OPERATOR_FOR_STRINGS,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleIllegalOperatorForNumbers(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_ILLEGAL_OPERATOR_FOR_NUMBERS,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleIllegalOperatorForBooleans(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_ILLEGAL_OPERATOR_FOR_BOOLEANS,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleIllegalLiteralArgument(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_ILLEGAL_LITERAL_ARGUMENT,
			getDropInTextWithErrorHighlighted(start, end));
	}

	/**
	 * Most handlers map to the DropInError named after the method with a FORMULA_ prefix; the few
	 * whose constant is named differently are noted where they occur.
	 */
	public Object handleMissingRightOperand(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_MISSING_RIGHT_OPERAND,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleArgumentsMissing(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_ARGUMENTS_MISSING,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleIllegalNumberOfArguments(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_ILLEGAL_NUMBER_OF_ARGUMENTS,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleIllegalArgumentType(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_ILLEGAL_ARGUMENT_TYPE,
			getDropInTextWithErrorHighlighted(start, end));
	}

	public Object handleUnknownFunction(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNKNOWN_FUNCTION,
			getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleFieldDoesNotExist(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_FIELD_DOES_NOT_EXIST,
			getDropInTextWithErrorHighlighted(start, end));
	}

	/**
	 * Maps to FORMULA_FIELD_MUST_BE_SINGLE_OR_MULTIPLE_SELECT, which drops the second "Select"
	 * from the method's wording.
	 */
	@Override
	public Object handleFieldMustBeSingleSelectOrMultipleSelect(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_FIELD_MUST_BE_SINGLE_OR_MULTIPLE_SELECT,
			getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleUnsupportedFieldType(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNSUPPORTED_FIELD_TYPE,
			getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleOptionalTextFieldNotAllowed(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_OPTIONAL_TEXT_FIELD_NOT_ALLOWED,
			getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleOptionalNumberFieldNotAllowed(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_OPTIONAL_NUMBER_FIELD_NOT_ALLOWED,
			getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleSecondaryColumnDoesNotExist(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_SECONDARY_COLUMN_DOES_NOT_EXIST,
			getDropInTextWithErrorHighlighted(start, end));
	}

	/**
	 * Maps to INVALID_MERGE_FIELD_NAME, one of the two constants here without the FORMULA_ prefix.
	 */
	@Override
	public Object handleInvalidMergeFieldName(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.INVALID_MERGE_FIELD_NAME,
			getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleUnexpectedOptionalFieldToken(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_UNEXPECTED_OPTIONAL_FIELD_TOKEN,
			getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleDefaultMissingInOptionalContext(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_DEFAULT_MISSING_IN_OPTIONAL_CONTEXT,
			getDropInTextWithErrorHighlighted(start, end));
	}


	/**
	 * Maps to FORMULA_MANDATORY_NOT_SUPPORTED_IN_OPTIONAL_CONTEXT, whose name says NOT_SUPPORTED
	 * where the method says NotAllowed.
	 */
	@Override
	public Object handleMandatoryFieldNotAllowedInOptionalContext(int start, int end)
	{
		return new DropInErrorsException(
				mDropInPlaceholder,
				DropInError.FORMULA_MANDATORY_NOT_SUPPORTED_IN_OPTIONAL_CONTEXT,
				getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleWrongDefaultTypeInOptionalContext(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_WRONG_DEFAULT_TYPE_IN_OPTIONAL_CONTEXT,
			getDropInTextWithErrorHighlighted(start, end));
	}

	/**
	 * Maps to FORMULA_OPTIONAL_TOKEN_NOT_PROPERLY_CLOSED, which leaves FIELD out of the method's
	 * wording.
	 */
	@Override
	public Object handleOptionalFieldTokenNotProperlyClosed(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.FORMULA_OPTIONAL_TOKEN_NOT_PROPERLY_CLOSED,
			getDropInTextWithErrorHighlighted(start, end));
	}

	/**
	 * Maps to MERGE_FIELDS_NOT_SUPPORTED_HERE, the second constant without the FORMULA_ prefix.
	 * The recipient type is not passed on; the exception holds only the placeholder, the error and
	 * the highlighted text.
	 */
	@Override
	public Object handleFormulaWithFieldsNotSupportedByRecipientType(int start, int end)
	{
		return new DropInErrorsException(
			mDropInPlaceholder,
			DropInError.MERGE_FIELDS_NOT_SUPPORTED_HERE,
			getDropInTextWithErrorHighlighted(start, end));
	}
}
