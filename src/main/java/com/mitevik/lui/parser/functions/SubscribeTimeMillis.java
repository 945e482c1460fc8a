/*
 * Implements a zero-argument formula function that returns the recipient's subscribe time as a
 * number. Construction rejects any argument tree. Calculation reads the recipient from the
 * MergeFieldCalculationInfo, accepts only a SendableHostedRecipient, and looks up the
 * SUBSCRIBE_TIME system merge value by its ordinal. Because it reports itself as non-constant, the
 * value is read at calculation time for the recipient currently in use.
 */
package com.mitevik.lui.parser.functions;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.FunctionArgumentNodeResult;
import com.mitevik.lib.parser.FunctionNode;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lui.parser.LUICalculateErrorReason;
import com.mitevik.lui.parser.MergeFieldCalculationInfo;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.util.Vector;

/**
 * The SubscribeTimeMillis() function: Returns the subscribe time system merge value of the
 * SendableHostedRecipient that this formula is applied to. It takes no arguments.
 */
public class SubscribeTimeMillis extends FunctionNode {
	
	public static final String FUNCTION_NAME = "SubscribeTimeMillis";

	public SubscribeTimeMillis(FormulaTree formulaTree, FormulaTree parent, FormulaNodeBase formulaParent, int startIndex, int endIndex) throws ParseException {
		super(formulaTree, parent, formulaParent, startIndex, endIndex);
		
		// A non-null parent tree is treated as arguments being present, which this function does
		// not take.
		if (parent != null) {
			throw new ParseException(ParseErrorReason.ILLEGAL_NUMBER_OF_ARGUMENTS, startIndex, endIndex);
		}
	}

	protected Object calculateFunction(Vector<FunctionArgumentNodeResult> args, FormulaCalculationInfo calculateInfo) throws CalculateException {
		MergeDataSupplier mergeDataSupplier = ((MergeFieldCalculationInfo) calculateInfo).getmRecipient();
		if (!(mergeDataSupplier instanceof SendableHostedRecipient)) {
			throw new CalculateException(
					LUICalculateErrorReason.SUBSTIME_FUNCTION_NOT_SUPPORTED_BY_RECIPIENT_TYPE,
					getmStartIndexOfToken(), getmEndIndexOfToken() );
		}
		// The system merge value is indexed by the enum constant's ordinal, so reordering the
		// SystemMergeField constants would change which value is read here.
		return ((SendableHostedRecipient)mergeDataSupplier).getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SUBSCRIBE_TIME.ordinal());
	}

	public boolean isConstant() {
		// It has to be calculated during runtime in order to access the current mergeDataSupplier.
		return false;
	}

	public Object getResultType(FormulaTree formulaTree) {
		return ResultType.NUMBER;
	}

}
