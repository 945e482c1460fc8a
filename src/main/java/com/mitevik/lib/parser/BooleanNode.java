/*
 * Leaf node for a constant boolean: it reports type BOOLEAN and is constant, so
 * FormulaNodeBase.getResult computes its value once and then returns the cached value.
 */
package com.mitevik.lib.parser;

/**
 * Node representing a constant boolean
 *
 */
public class BooleanNode extends OperandNode {
    private Boolean mBoolean;

    public BooleanNode(FormulaTree myTree, boolean number, FormulaNodeBase parent, int startIndexOfToken, int endIndexOfToken) {
        super(myTree, parent, startIndexOfToken, endIndexOfToken);
        mBoolean = number;
    }

    protected Object calculateResult(FormulaCalculationInfo calculationInfo) throws CalculateException {
        return mBoolean;
    }

    public Object getResultType() {
        return ResultType.BOOLEAN;
    }

    @Override
    public boolean isConstant() {
        return true;
    }
}
