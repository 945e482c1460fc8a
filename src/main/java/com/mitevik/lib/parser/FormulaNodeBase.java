/*
 * Holds what every tree node shares: its tree, its parent, the token's start and end indexes and a
 * cached result. Subclasses supply calculateResult, getResultType and isConstant. getResult
 * recalculates non-constant nodes on every call and calculates constant nodes once.
 */
package com.mitevik.lib.parser;

/**
 * Base class for all nodes in the formula tree
 *
 */
public abstract class FormulaNodeBase {
    private FormulaTree mMyTree;
    private FormulaNodeBase mParent;
    private int mStartIndexOfToken;
    private int mEndIndexOfToken;
    private Object mBufferedResult;

    protected FormulaNodeBase(FormulaTree myTree, FormulaNodeBase parent, int startIndexOfToken, int endIndexOfToken) {
        mMyTree = myTree;
        mParent = parent;
        mStartIndexOfToken = startIndexOfToken;
        mEndIndexOfToken = endIndexOfToken;
    }

    protected abstract Object calculateResult(FormulaCalculationInfo calculationInfo) throws CalculateException;

    public abstract Object getResultType();

    public abstract boolean isConstant();

    public Object getResult(FormulaCalculationInfo calculationInfo) throws CalculateException {
        // null doubles as "not yet computed", so a constant node whose calculateResult returns
        // null is recalculated on every call.
        if (mBufferedResult == null) {
            if (!isConstant()) {
                return calculateResult(calculationInfo);
            } else {
                // Caching happens only for constant nodes, so a value that depends on the
                // calculation info is never reused across calls.
                mBufferedResult = calculateResult(calculationInfo);
            }
        }
        return mBufferedResult;
    }

    public FormulaTree getmMyTree() {
        return mMyTree;
    }

    public FormulaNodeBase getmParent() {
        return mParent;
    }

    public int getmStartIndexOfToken() {
        return mStartIndexOfToken;
    }

    public int getmEndIndexOfToken() {
        return mEndIndexOfToken;
    }

}
