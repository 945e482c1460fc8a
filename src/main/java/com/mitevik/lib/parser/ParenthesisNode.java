/*
 * Formula node for a parenthesised sub-expression. It holds the separately parsed inner tree and
 * forwards the result, the result type and constness to it, so the parentheses only group and add
 * nothing to the value.
 */
package com.mitevik.lib.parser;

public class ParenthesisNode extends OperandNode
                             implements NodeWithChildTree {

    private FormulaTree mParenthesisTree;

    /**
     * Null until isConstant first runs, then holds the inner tree's answer.
     */
    private Boolean mParenthesisTreeIsConstant;

    public ParenthesisNode(FormulaTree parent, FormulaTree parenthesisTree,
                           FormulaNodeBase enclosingNode, int startIndex, int endIndex) {
        super(parent, enclosingNode, startIndex, endIndex);

        mParenthesisTree = parenthesisTree;
    }

    @Override
    protected Object calculateResult(FormulaCalculationInfo info) throws CalculateException {
        return mParenthesisTree.getResult(info);
    }

    @Override
    public Object getResultType() {
        return mParenthesisTree.getResultType();
    }

    /**
     * Returnerar true om det enda underlyggande formelträdet är konstat. Uträknade
     * värdet cashas m.h.a. mParenthesisTreeIsConstant igifall funktionen
     * anropas flera gånger.
     */
    @Override
    public boolean isConstant() {
        if (mParenthesisTreeIsConstant == null)
            mParenthesisTreeIsConstant = mParenthesisTree.isConstant();
        return mParenthesisTreeIsConstant;
    }

    @Override
    public FormulaTree getChildTree() {
        return mParenthesisTree;
    }


}
