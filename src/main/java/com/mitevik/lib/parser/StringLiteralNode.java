/*
 * Leaf operand node carrying a string literal; its value is the stored text whatever the
 * calculation info, it is constant, and its static type is STRING.
 */
package com.mitevik.lib.parser;

public class StringLiteralNode extends OperandNode
{

    public final String mString;

    public StringLiteralNode(FormulaTree inTree, String inString,
        FormulaNodeBase inParent, int inStartIndex, int inEndIndex)
    {
       super(inTree, inParent, inStartIndex, inEndIndex);
        mString = inString;
    }

    @Override
    protected Object calculateResult(FormulaCalculationInfo calculationInfo) throws CalculateException
    {
        return mString;
    }

    @Override
    public boolean isConstant()
    {
        // a StringLiteralNode is a terminal node, i.e. can be
        // directly calculated
        return true;
    }

    @Override
    public Object getResultType()
    {
        return ResultType.STRING;
    }
}
