/*
 * Renders a string value, or a set of string-compatible values, as one delimited string no longer
 * than a given maximum length. The constructor checks the argument count (2 to 8) and the declared
 * types at parse time. calculateFunction checks the evaluated values again, fills in defaults for
 * omitted optional arguments, quotes each value through SetToString.quoteValue and builds the text
 * one element at a time with addToResult. Before accepting an element, addToResult reserves room
 * for a trailing "more" marker. Once an element no longer fits, it appends that marker and the
 * loop stops.
 */
package com.mitevik.lib.parser.functions;

import com.mitevik.lib.parser.CalculateErrorReason;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionArgumentNodeResultType;
import com.mitevik.lib.parser.FunctionNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.SetBase;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class SetToStringWithMaxLen extends FunctionNode {

	public static final String FUNCTION_NAME = "SetToStringWithMaxLen";

    /**
     * Token inside the replacement text that addToResult swaps for a count of elements, so a
     * replacement such as " and #COUNT more" can report how many were left out.
     */
    private static final String MORE_COUNT_PLACEHOLDER = "#COUNT";

	public SetToStringWithMaxLen(FormulaTree aTree,
			FormulaTree aArgumentsTree, FormulaNodeBase aFormulaTreeNode,
			int aStartIndexOfToken, int aEndIndexOfToken)
	throws ParseException {
		super(aTree, aArgumentsTree, aFormulaTreeNode, aStartIndexOfToken,
				aEndIndexOfToken);

		// With no argument list the call is rejected at parse time, since the value and the
		// maximum length are both required.
		if (aArgumentsTree == null) {
			throw new ParseException(ParseErrorReason.ARGUMENTS_MISSING,
					aStartIndexOfToken, aEndIndexOfToken);
		}

		Vector resultTypes = (Vector) aArgumentsTree.getResultType();
		// Positions are fixed: 0 value or set, 1 maximum length, 2 replacement, 3 empty
		// replacement, 4 splitter, 5 quotes string, 6 include-nulls flag, 7 escape sequence.
		if (resultTypes.size() < 2 || resultTypes.size() > 8) {
			throw new ParseException(
					ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS,
					aStartIndexOfToken, aEndIndexOfToken);
		}

		FunctionArgumentNodeResultType argumentType = (FunctionArgumentNodeResultType) resultTypes
				.elementAt(0);
		if (!ResultType.isStringCompatibleType(argumentType.mType)
				&& !ResultType.isStringCompatibleSetType(argumentType.mType)) {
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
		}

		argumentType = (FunctionArgumentNodeResultType) resultTypes.elementAt(1);
		if (!ResultType.isNumberType(argumentType.mType)) {
			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
		}

		// Each optional argument is checked only when all earlier ones are present, which is why
		// the checks nest; position 6 must be boolean and every other optional one
		// string-compatible.
		if (resultTypes.size() >= 3) {
    		argumentType = (FunctionArgumentNodeResultType) resultTypes
    				.elementAt(2);
    		if (!ResultType.isStringCompatibleType(argumentType.mType)) {
    			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
    					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
    		}

    		if (resultTypes.size() >= 4) {
        		argumentType = (FunctionArgumentNodeResultType) resultTypes
        				.elementAt(3);
        		if (!ResultType.isStringCompatibleType(argumentType.mType)) {
        			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
        					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
        		}

        		if (resultTypes.size() >= 5) {
            		argumentType = (FunctionArgumentNodeResultType) resultTypes
            				.elementAt(4);
            		if (!ResultType.isStringCompatibleType(argumentType.mType)) {
            			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
            					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
            		}

            		if (resultTypes.size() >= 6) {
                		argumentType = (FunctionArgumentNodeResultType) resultTypes
                				.elementAt(5);
                		if (!ResultType.isStringCompatibleType(argumentType.mType)) {
                			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
                		}

                		if (resultTypes.size() >= 7) {
                    		argumentType = (FunctionArgumentNodeResultType) resultTypes
                    				.elementAt(6);
                    		if (!ResultType.isBooleanType(argumentType.mType)) {
                    			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                    					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
                    		}

                    		if (resultTypes.size() == 8) {
                        		argumentType = (FunctionArgumentNodeResultType) resultTypes
                        				.elementAt(7);
                        		if (!ResultType.isStringCompatibleType(argumentType.mType)) {
                        			throw new ParseException(ParseErrorReason.ILLEGAL_ARGUMENT_TYPE,
                        					argumentType.mStartIndexOfToken, argumentType.mEndIndexOfToken);
                        		}
                    		}
                		}
            		}
        		}
    		}
		}

	}

	/**
	 * Method to calculate function
	 *
	 */
	@Override
	protected Object calculateFunction(
			Vector<FunctionArgumentNodeResult> aArgumentsResult,
			FormulaCalculationInfo aFormulaCalculationInfo)
	throws CalculateException {

		// get arguments
		FunctionArgumentNodeResult argument = aArgumentsResult.elementAt(0);
		FunctionArgumentNodeResult maxLenArgument = aArgumentsResult.elementAt(1);
		if (!ResultType.isNumber(maxLenArgument.mResult)) {
			throw new CalculateException(
					CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
					maxLenArgument.mStartIndexOfToken, maxLenArgument.mEndIndexOfToken);
		}
		// The Long is narrowed to int, and a negative value is lifted to 0.
		int maxLen1 = (int) ((Long) maxLenArgument.mResult).longValue();
		int maxLen = Math.max(0, maxLen1);
		// A non-positive maximum returns an empty string at once, before the optional arguments
		// are read, so the empty replacement is not applied in this case.
		if (maxLen <= 0) {
			return "";
		}

		// defaults
		String replacement = "...";
		String emptyReplacement = "";
		String splitter = ",";
		String quotesString = null;
		Boolean includeNulls = true;
		String escapeSequence = null;

		if (aArgumentsResult.size() >= 3) {

			FunctionArgumentNodeResult replacementArgument = aArgumentsResult.elementAt(2);
			if (!ResultType.isStringCompatible(replacementArgument.mResult)) {
				throw new CalculateException(
						CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
						replacementArgument.mStartIndexOfToken, replacementArgument.mEndIndexOfToken);
			}

			replacement = replacementArgument.mResult.toString();

			if (aArgumentsResult.size() >= 4) {
				FunctionArgumentNodeResult emptyReplacementArgument = aArgumentsResult.elementAt(3);
				if (!ResultType.isStringCompatible(emptyReplacementArgument.mResult)) {
					throw new CalculateException(
							CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
							emptyReplacementArgument.mStartIndexOfToken, emptyReplacementArgument.mEndIndexOfToken);
				}

				emptyReplacement = emptyReplacementArgument.mResult.toString();

				if (aArgumentsResult.size() >= 5) {
					FunctionArgumentNodeResult splitterArgument = aArgumentsResult.elementAt(4);
					if (!ResultType.isStringCompatible(splitterArgument.mResult)) {
						throw new CalculateException(
								CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
								splitterArgument.mStartIndexOfToken, splitterArgument.mEndIndexOfToken);
					}

					splitter = splitterArgument.mResult.toString();

					if (aArgumentsResult.size() >= 6) {
						FunctionArgumentNodeResult quotesStringArgument = aArgumentsResult.elementAt(5);
						if (!ResultType.isStringCompatible(quotesStringArgument.mResult)) {
							throw new CalculateException(
									CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
									quotesStringArgument.mStartIndexOfToken, quotesStringArgument.mEndIndexOfToken);
						}

						quotesString = quotesStringArgument.mResult.toString();

						if (aArgumentsResult.size() >= 7) {
							FunctionArgumentNodeResult includeNullsArgument = aArgumentsResult.elementAt(6);
							if (!ResultType.isBoolean(includeNullsArgument.mResult)) {
								throw new CalculateException(
										CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
										includeNullsArgument.mStartIndexOfToken, includeNullsArgument.mEndIndexOfToken);
							}

							includeNulls = (Boolean) includeNullsArgument.mResult;

							if (aArgumentsResult.size() == 8) {
								FunctionArgumentNodeResult escapeSequenceArgument = aArgumentsResult.elementAt(7);
								if (!ResultType.isStringCompatible(escapeSequenceArgument.mResult)) {
									throw new CalculateException(
											CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
											escapeSequenceArgument.mStartIndexOfToken, escapeSequenceArgument.mEndIndexOfToken);
								}

								escapeSequence = escapeSequenceArgument.mResult.toString();
							}
						}
					}
				}
			}
		}

		// convert argument to string
		String result;

		// A plain string is tested first; it is quoted but never checked against the maximum
		// length.
		if (ResultType.isStringCompatible(argument.mResult)) {
			// single value is only quoted
		    result = SetToString.quoteValue(argument.mResult.toString(), splitter, quotesString, includeNulls, escapeSequence);
		}
		else if (ResultType.isStringCompatibleSet(argument.mResult)) {
		    StringBuilder resultBuffer = new StringBuilder();

			// get elements in initial order if the set keeps it
			Collection elements = ((SetBase) argument.mResult)
			.getmElemsInInitialOrder();
			Iterator iterator;
            int elementsCount;
			// The set's initial order is used when the set supplies it, otherwise the set's own
			// iteration order; the count is taken from the same source, so the remainder matches
			// the elements walked.
			if (elements != null) {
				iterator = elements.iterator();
                elementsCount = elements.size();
			} else {
				iterator = ((SetBase) argument.mResult).iterator();
                elementsCount = ((SetBase) argument.mResult).size();
			}

        		while (iterator.hasNext()) {
        			String value = iterator.next().toString();
        			value = SetToString.quoteValue(value, splitter, quotesString, includeNulls, escapeSequence);
        			// elementsCount-- passes the number of elements not yet added, the current one
        			// included, then decrements it; for three elements the calls get 3, 2 and 1.
        			if (!addToResult(resultBuffer, value, maxLen, elementsCount--, replacement, splitter)) {
        				//stop!
                        break;
        			}
        		}
    		result = resultBuffer.toString();
		}
		else {
		throw new CalculateException(
				CalculateErrorReason.ILLEGAL_ARGUMENT_TYPE,
				argument.mStartIndexOfToken, argument.mEndIndexOfToken);

		}

		// Covers an empty set or a value that quotes to nothing; an empty set with
		// emptyReplacement "none" returns "none".
		if (result.isEmpty()) {
		    result = emptyReplacement;
		}

		return result;

	}

    /**
     * return true if current 'result' string is not overflown if adding 'value' string.
     */
    private boolean addToResult(StringBuilder result, String value, int maxLen, int remainder, String replacement, String splitter) {
        // Before accepting a value, the method checks that the value, its leading splitter and a
        // marker for the elements still after it would all fit, so a later stop has room for that
        // marker; the last element (remainder 1) needs no marker.
        String remainderString;
        if (remainder == 1) {
            remainderString = "";
        }
        else {
            // remainder - 1 counts the elements after this one, and #COUNT in the marker is filled
            // with that number.
            remainderString = replacement.replace(MORE_COUNT_PLACEHOLDER, String.valueOf(remainder - 1));
        }
        // Example with "a", "bb", "ccc", maxLen 6, splitter "," and replacement "...": "a" needs
        // 0+1+3=4 and fits, giving "a"; "bb" needs 1+2+3=6, and 1+6=7 exceeds 6, so the marker is
        // appended and the result is "a...".
        int newTotalValueSize = 0
            + (result.length() > 0 ? splitter.length() : 0)
            + value.length()
            + remainderString.length()
            ;

        if (result.length() + newTotalValueSize <= maxLen) {
            if (result.length() > 0) {
                result.append(splitter);
            }
            result.append(value);
            return true;
        }
        else {
            // stop
            result.append(replacement.replace(MORE_COUNT_PLACEHOLDER, String.valueOf(remainder)));
            // On stop, the marker counting the current and all later elements is appended right
            // after the last accepted value, without a splitter. The previous step reserved room
            // for this same marker, so it can only overflow when the very first value does not
            // fit; then it is cut to maxLen, so "..." with maxLen 2 gives "..".
            if (result.length() > maxLen) {
                result.setLength(maxLen);
            }

            return false;
        }
    }

	/**
	 * Method to get function result type
	 *
	 */
	@Override
	public Object getResultType(FormulaTree aTree) {
		return ResultType.STRING;
	}

}
