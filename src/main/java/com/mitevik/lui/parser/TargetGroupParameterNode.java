/*
 * Marks a target group parameter placeholder in the formula tree; it reports a constant NUMBER
 * result but cannot be calculated.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.OperandNode;
import com.mitevik.lib.parser.ResultType;

/**
 * A dummy FormulaNode that holds a TargetGroupParameter to be processed later.
 */
public class TargetGroupParameterNode extends OperandNode {

	public TargetGroupParameterNode(FormulaTree formulaTree, FormulaNodeBase parent, int startIndex, int endIndex) {
		super(formulaTree, parent, startIndex, endIndex);
	}

	protected Object calculateResult(FormulaCalculationInfo calculationInfo) throws CalculateException {
		// This is unchecked rather than a CalculateException, so callers that catch only
		// CalculateException will not handle it.
		throw new UnsupportedOperationException("Formulas with parameters "
				+ "still in them can not be calculated!");
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	public Object getResultType() {
		return ResultType.NUMBER;
	}

}
