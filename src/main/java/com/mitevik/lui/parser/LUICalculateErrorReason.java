/*
 * Adds three LUI-specific calculate error reasons and sends each to its own handler. handleError
 * picks the handler by comparing the exception's reason with the constants by identity, and passes
 * on the error's start and end indexes. Any other reason falls through to the inherited default
 * handling. Implementers supply the three handlers and decide what each returns.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;

/**
 * 
 * Error reasons specific to LUI
 */
public interface LUICalculateErrorReason
extends CalculateErrorReason
{
	//***     CONSTANTS     ***//
	
	public static final Reason SUBSTIME_FUNCTION_NOT_SUPPORTED_BY_RECIPIENT_TYPE = new Reason("subscribe time function not supported for recipient type");

	public static final Reason RESULT_OF_TYPE_SET_NOT_SUPPORTED = new Reason("set result not supported");

	/**
	 * This calculate error occurs when the string result of a formula is "too long".
	 */
	public static final Reason RESULT_TOO_LONG = new Reason("result too long");

	//***     INTERFACE     ***//
	
	@Override
	default public Object handleError(
		CalculateException inCalculateException
		)
	{
		// The == test matches only these exact constant instances, so a separately created Reason
		// with the same message would fall through to the default.
		if( inCalculateException.mReason == SUBSTIME_FUNCTION_NOT_SUPPORTED_BY_RECIPIENT_TYPE )
		{
			return handleSubsTimeFunctionNotSupportedByRecipientType(
				inCalculateException.mErrorStartIndex
				, inCalculateException.mErrorEndIndex
				);
		}
		else if( inCalculateException.mReason == RESULT_OF_TYPE_SET_NOT_SUPPORTED )
		{
			return handleResultOfTypeSetNotSupported(
				inCalculateException.mErrorStartIndex
				, inCalculateException.mErrorEndIndex
				);
		}
		else if( inCalculateException.mReason == RESULT_TOO_LONG )
		{
			return handleResultTooLong(
				inCalculateException.mErrorStartIndex
				, inCalculateException.mErrorEndIndex
				);
		}
		
		// Reached for every reason not listed above, including all reasons defined in the base
		// interface.
		return CalculateErrorReason.super.handleError(inCalculateException);
	}
	
	//***     METHODS TO IMPLEMENT     ***//
	
	public Object handleSubsTimeFunctionNotSupportedByRecipientType(
			int inErrorStartIndex
			, int inErrorEndIndex
			);
	
	public Object handleResultOfTypeSetNotSupported(
			int inErrorStartIndex
			, int inErrorEndIndex
			);
	
	public Object handleResultTooLong(
			int inErrorStartIndex
			, int inErrorEndIndex
			);

}
