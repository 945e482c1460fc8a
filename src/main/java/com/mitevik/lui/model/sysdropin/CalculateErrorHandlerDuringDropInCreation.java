package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DropInElementCache.DropInError;
import com.mitevik.lui.model.DropInElementCache.DropInErrorsException;
import com.mitevik.lui.parser.LUICalculateErrorReason;

/**
 * Turns each calculation error callback of a formula drop-in into a DropInErrorsException whose
 * text shows the whole drop-in with the faulty span wrapped in a textmarker span, like
 * ParseErrorHandlerDuringDropInCreation does for parse errors. The handlers return the exception,
 * so the caller decides whether to throw. Error kinds that only the parser reports (tokens of a
 * set, operators for sets) and the subscribe time functions, which are not calculated while a
 * drop-in is created, throw UnsupportedOperationException.
 */
public class CalculateErrorHandlerDuringDropInCreation implements LUICalculateErrorReason
{
	private int mFormulaOffset;
	private String mDropInText;
	private String mDropInPlaceholder;

	public CalculateErrorHandlerDuringDropInCreation(String parsedDropInPlaceholder, String dropInText)
	{
		mDropInPlaceholder = parsedDropInPlaceholder;
		mDropInText = dropInText;

		// Calculation offsets count from the start of the formula, so the "*Calc" prefix and
		// the whitespace after it are skipped.
		mFormulaOffset = mDropInText.startsWith(SysDropIn.CALCULATE.mName) ? SysDropIn.CALCULATE.mName.length() : 0;
		while (Character.isWhitespace(mDropInText.charAt(mFormulaOffset)))
		{
			++mFormulaOffset;
		}
	}

	/**
	 * start and end are relative to the formula; an end of -1 marks everything from start to the
	 * end of the text.
	 */
	private String getDropInTextWithErrorHighlighted(int start, int end)
	{
		start += mFormulaOffset;
		end = (end == -1 ? mDropInText.length() : end + mFormulaOffset);
		return
				Util.encodeHTMLString(mDropInText.substring(0, start))
				+ "<span class=\"textmarker\">"
				+ Util.encodeHTMLString(mDropInText.substring(start, end))
				+ "</span>"
				+ Util.encodeHTMLString(mDropInText.substring(end));
	}

	private DropInErrorsException createException(DropInError error, int start, int end)
	{
		return new DropInErrorsException(mDropInPlaceholder, error, getDropInTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleSystemError(int start, int end)
	{
		return createException(DropInError.UNEXPECTED_SYSTEM_ERROR, start, end);
	}

	@Override
	public Object handleDivisionByZero(int start, int end)
	{
		return createException(DropInError.FORMULA_DIVISION_BY_ZERO, start, end);
	}

	@Override
	public Object handleIllegalOperatorForStrings(int start, int end)
	{
		return createException(DropInError.FORMULA_ILLEGAL_OPERATOR_FOR_STRINGS, start, end);
	}

	@Override
	public Object handleIllegalOperatorForBooleans(int start, int end)
	{
		return createException(DropInError.FORMULA_ILLEGAL_OPERATOR_FOR_BOOLEANS, start, end);
	}

	@Override
	public Object handleIllegalOperatorForNumbers(int start, int end)
	{
		return createException(DropInError.FORMULA_ILLEGAL_OPERATOR_FOR_NUMBERS, start, end);
	}

	@Override
	public Object handleIllegalOperatorForSets(int start, int end)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object handleIllegalArgumentType(int start, int end)
	{
		return createException(DropInError.FORMULA_ILLEGAL_ARGUMENT_TYPE, start, end);
	}

	@Override
	public Object handleUnexpectedStringToken(int start, int end)
	{
		return createException(DropInError.FORMULA_UNEXPECTED_STRING_TOKEN, start, end);
	}

	@Override
	public Object handleUnexpectedBooleanToken(int start, int end)
	{
		return createException(DropInError.FORMULA_UNEXPECTED_BOOLEAN_TOKEN, start, end);
	}

	@Override
	public Object handleUnexpectedNumberToken(int start, int end)
	{
		return createException(DropInError.FORMULA_UNEXPECTED_NUMBER_TOKEN, start, end);
	}

	@Override
	public Object handleUnexpectedSetToken(int start, int end)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object handleNumberParseError(int start, int end)
	{
		return createException(DropInError.FORMULA_NUMBER_PARSE_ERROR, start, end);
	}

	@Override
	public Object handleDateParseError(int start, int end)
	{
		return createException(DropInError.FORMULA_DATE_PARSE_ERROR, start, end);
	}

	@Override
	public Object handleStringIndexOutOfRange(int start, int end)
	{
		return createException(DropInError.FORMULA_STRING_INDEX_OUT_OF_RANGE, start, end);
	}

	@Override
	public Object handleIllegalArgument(int start, int end)
	{
		return createException(DropInError.FORMULA_ILLEGAL_ARGUMENT, start, end);
	}

	@Override
	public Object handleSubsTimeFunctionNotSupportedByRecipientType(int start, int end)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Object handleResultOfTypeSetNotSupported(int start, int end)
	{
		return createException(DropInError.FORMULA_RESULT_OF_TYPE_SET_NOT_SUPPORTED, start, end);
	}

	@Override
	public Object handleResultTooLong(int start, int end)
	{
		return createException(DropInError.FORMULA_RESULT_TOO_LONG, start, end);
	}
}
