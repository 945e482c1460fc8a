package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.parser.LUICalculateErrorReason;

/**
 * Turns a calculation error of a formula merge field, met while the message for one recipient is
 * built during sending, into a MessageForUserException that stops the delivery. The message names
 * the kind of error, the recipient and the formula with the faulty span wrapped in a textmarker
 * span.
 */
public class CalculateErrorHandlerDuringSending implements LUICalculateErrorReason
{
	/**
	 * Message with the error kind, the recipient address and the highlighted formula.
	 */
	public static final String MESSAGE_KEY = "app.err.sendExceptionFormulaCalculation";

	private final String mFormulaText;
	private final String mRecipientAddress;

	public CalculateErrorHandlerDuringSending(String formulaText, String recipientAddress)
	{
		mFormulaText = formulaText;
		mRecipientAddress = recipientAddress;
	}

	/**
	 * start and end are relative to the formula; an end of -1 marks everything from start to the
	 * end of the text.
	 */
	private String getFormulaTextWithErrorHighlighted(int start, int end)
	{
		if (end == -1)
			end = mFormulaText.length();
		return
				Util.encodeHTMLString(mFormulaText.substring(0, start))
				+ "<span class=\"textmarker\">"
				+ Util.encodeHTMLString(mFormulaText.substring(start, end))
				+ "</span>"
				+ Util.encodeHTMLString(mFormulaText.substring(end));
	}

	private MessageForUserException createException(Reason reason, int start, int end)
	{
		return new MessageForUserException(MESSAGE_KEY, reason.toString(), Util.encodeHTMLString(mRecipientAddress),
			getFormulaTextWithErrorHighlighted(start, end));
	}

	@Override
	public Object handleSystemError(int start, int end)
	{
		return createException(SYSTEM_ERROR, start, end);
	}

	@Override
	public Object handleDivisionByZero(int start, int end)
	{
		return createException(DIVISION_BY_ZERO, start, end);
	}

	@Override
	public Object handleIllegalOperatorForStrings(int start, int end)
	{
		return createException(ILLEGAL_OPERATOR_FOR_STRINGS, start, end);
	}

	@Override
	public Object handleIllegalOperatorForBooleans(int start, int end)
	{
		return createException(ILLEGAL_OPERATOR_FOR_BOOLEANS, start, end);
	}

	@Override
	public Object handleIllegalOperatorForNumbers(int start, int end)
	{
		return createException(ILLEGAL_OPERATOR_FOR_NUMBERS, start, end);
	}

	@Override
	public Object handleIllegalOperatorForSets(int start, int end)
	{
		return createException(ILLEGAL_OPERATOR_FOR_SETS, start, end);
	}

	@Override
	public Object handleIllegalArgumentType(int start, int end)
	{
		return createException(ILLEGAL_ARGUMENT_TYPE, start, end);
	}

	@Override
	public Object handleUnexpectedStringToken(int start, int end)
	{
		return createException(UNEXPECTED_STRING_TOKEN, start, end);
	}

	@Override
	public Object handleUnexpectedBooleanToken(int start, int end)
	{
		return createException(UNEXPECTED_BOOLEAN_TOKEN, start, end);
	}

	@Override
	public Object handleUnexpectedNumberToken(int start, int end)
	{
		return createException(UNEXPECTED_NUMBER_TOKEN, start, end);
	}

	@Override
	public Object handleUnexpectedSetToken(int start, int end)
	{
		return createException(UNEXPECTED_SET_TOKEN, start, end);
	}

	@Override
	public Object handleNumberParseError(int start, int end)
	{
		return createException(NUMBER_PARSE_ERROR, start, end);
	}

	@Override
	public Object handleDateParseError(int start, int end)
	{
		return createException(DATE_PARSE_ERROR, start, end);
	}

	@Override
	public Object handleStringIndexOutOfRange(int start, int end)
	{
		return createException(STRING_INDEX_OUT_OF_RANGE, start, end);
	}

	@Override
	public Object handleIllegalArgument(int start, int end)
	{
		return createException(ILLEGAL_ARGUMENT, start, end);
	}

	@Override
	public Object handleSubsTimeFunctionNotSupportedByRecipientType(int start, int end)
	{
		return createException(SUBSTIME_FUNCTION_NOT_SUPPORTED_BY_RECIPIENT_TYPE, start, end);
	}

	@Override
	public Object handleResultOfTypeSetNotSupported(int start, int end)
	{
		return createException(RESULT_OF_TYPE_SET_NOT_SUPPORTED, start, end);
	}

	@Override
	public Object handleResultTooLong(int start, int end)
	{
		return createException(RESULT_TOO_LONG, start, end);
	}
}
