/*
 * Represents a binary operator in a formula tree and evaluates it from its two operand subtrees.
 * The parser creates the node with the operator and its token span, then attaches the operands
 * through setmLeft and setmRight. validateOperandTypes checks operand types against the operator
 * at parse time, and calculateResult computes the value at evaluation time. The separator operator
 * is handled apart from all others: instead of combining values it gathers operand results, or
 * operand types in getResultType, into a Vector of argument entries.
 * getImmediateSeparatorNodeChildren flattens a chain of separators into its argument nodes.
 */
package com.mitevik.lib.parser;

import java.util.Vector;

public class OperatorNode extends FormulaNodeBase {

    /**
     * Fixed at construction and no setter exists, so the operator a node applies never changes.
     */
    private Operator mOperator;
    /**
     * Null after construction until the parser calls the setters; calculateResult and isConstant
     * read both operands without null checks, so they must be set first.
     */
    private FormulaNodeBase mLeft;
    private FormulaNodeBase mRight;

    /**
     * Cached constness of each operand, where null means not yet computed. The setters do not
     * clear these, so operands must be in place before isConstant is first called.
     */
    private Boolean mLeftIsConstant;
    private Boolean mRightIsConstant;

    /**
     * The operator token's start and end indices become this node's span, which is reported for
     * errors about the operator itself or its left operand.
     */
    public OperatorNode(Operator operator, FormulaTree parent,
                        FormulaNodeBase enclosingNode, int operatorStartIndex,
                        int operatorEndIndex) {
        super(parent, enclosingNode, operatorStartIndex, operatorEndIndex);

        mOperator = operator;
    }

    @Override
    protected Object calculateResult(FormulaCalculationInfo info) throws CalculateException {
        // Both operands are evaluated before the operator is examined, so every operator, the
        // separator included, evaluates both sides.
        Object leftResult = mLeft.getResult(info);
        Object rightResult = mRight.getResult(info);

        if (mOperator == Operator.SEPARATOR) {
            Vector<FunctionArgumentNodeResult> argumentResults;
            // When the left operand is itself a separator, its result is already a Vector of
            // arguments, and the right argument is appended to that same Vector. For a left-nested
            // chain (a , b) , c the inner node yields [a, b] and this node returns [a, b, c].
            if (leftResult instanceof Vector) {
                argumentResults = (Vector<FunctionArgumentNodeResult>) leftResult;
            } else {
                // A plain left operand starts a new argument list. Each entry keeps its operand's
                // token span so later argument errors can point at it.
                argumentResults = new Vector<>();
                argumentResults.add(new FunctionArgumentNodeResult(leftResult,
                                                                  mLeft.getmStartIndexOfToken(),
                                                                  mLeft.getmEndIndexOfToken()));
            }
            argumentResults.add(new FunctionArgumentNodeResult(rightResult,
                                                               mRight.getmStartIndexOfToken(),
                                                               mRight.getmEndIndexOfToken()));
            return argumentResults;
        } else {
            // Every non-separator operator needs a value on both sides; a null result is reported
            // as a system error at the operator.
            if (leftResult == null || rightResult == null)
                throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR,
                                             getmStartIndexOfToken(),
                                             getmEndIndexOfToken());

            // Static result types drive the dispatch below, and types that are only known at
            // runtime are resolved from the computed value. For example, a
            // RUNTIME_NUMBER_OR_STRING operand whose value passes ResultType.isNumber becomes
            // NUMBER, otherwise STRING.
            ResultType leftResultType = (ResultType) mLeft.getResultType();
            ResultType rightResultType = (ResultType) mRight.getResultType();
            if (leftResultType == ResultType.RUNTIME_NUMBER_OR_STRING)
                leftResultType = ResultType.isNumber(leftResult) ? ResultType.NUMBER :
                                                                   ResultType.STRING;
            else if (leftResultType == ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING)
                leftResultType = ResultType.isNumberSet(leftResult) ? ResultType.SET_NUMBER :
                                                                      ResultType.SET_STRING;
            if (rightResultType == ResultType.RUNTIME_NUMBER_OR_STRING)
                rightResultType = ResultType.isNumber(rightResult) ? ResultType.NUMBER :
                                                                     ResultType.STRING;
            else if (rightResultType == ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING)
                rightResultType = ResultType.isNumberSet(rightResult) ? ResultType.SET_NUMBER :
                                                                        ResultType.SET_STRING;

            // Stays null if no branch below produces a value; the check after the switch turns
            // that into a system error.
            Object operationResult = null;

            // Dispatch first on the left type, then on the right type. A left type the operator
            // does not accept fails with an ILLEGAL_OPERATOR_FOR_* error spanning this node. An
            // unacceptable right operand fails with an UNEXPECTED_*_TOKEN error spanning the right
            // operand.
            switch (leftResultType) {
            case STRING:
                if (!mOperator.isAllowedOperandType(leftResultType))
                    throw new CalculateException(CalculateErrorReason.ILLEGAL_OPERATOR_FOR_STRINGS,
                                                 getmStartIndexOfToken(),
                                                 getmEndIndexOfToken());
                switch (rightResultType) {

                case STRING:
                case NUMBER:
                    // A number on the right is converted with toString so the string form of eval
                    // is used; for "a" and 5 the call receives "a" and "5".
                    operationResult = mOperator.eval((String) leftResult,
                                                     rightResult.toString());
                    break;

                case BOOLEAN:
                    throw new CalculateException(CalculateErrorReason.UNEXPECTED_BOOLEAN_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());

                // A string combined with a set of either kind lifts both sides to string sets,
                // provided the operator accepts the right-hand set type.
                case SET_STRING:
                case SET_NUMBER:
                    if (!mOperator.isAllowedOperandType(rightResultType))
                        throw new CalculateException(CalculateErrorReason.UNEXPECTED_SET_TOKEN,
                                                     mRight.getmStartIndexOfToken(),
                                                     mRight.getmEndIndexOfToken());
                    operationResult = mOperator.eval(StringSet.valueOf(leftResult),
                                                     StringSet.valueOf(rightResult));
                    break;
                }

                break;

            case NUMBER:
                if (!mOperator.isAllowedOperandType(leftResultType))
                    throw new CalculateException(CalculateErrorReason.ILLEGAL_OPERATOR_FOR_NUMBERS,
                                                 getmStartIndexOfToken(),
                                                 getmEndIndexOfToken());
                switch (rightResultType) {

                case STRING:
                    if (!mOperator.isAllowedOperandType(rightResultType))
                        throw new CalculateException(CalculateErrorReason.UNEXPECTED_STRING_TOKEN,
                                                     mRight.getmStartIndexOfToken(),
                                                     mRight.getmEndIndexOfToken());
                    // Here the left number is turned into its string form instead, mirroring the
                    // STRING–NUMBER case.
                    operationResult = mOperator.eval(leftResult.toString(), (String) rightResult);
                    break;

                case NUMBER:
                    // Any ArithmeticException from numeric evaluation is reported as
                    // DIVISION_BY_ZERO at the operator's span.
                    try {
                        operationResult = mOperator.eval((Number) leftResult,
                                                         (Number) rightResult);
                    } catch (ArithmeticException ae) {
                        throw new CalculateException(CalculateErrorReason.DIVISION_BY_ZERO,
                                                     getmStartIndexOfToken(),
                                                     getmEndIndexOfToken());
                    }
                    break;

                case BOOLEAN:
                    throw new CalculateException(CalculateErrorReason.UNEXPECTED_BOOLEAN_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());

                case SET_STRING:
                    if (!mOperator.isAllowedOperandType(rightResultType))
                        throw new CalculateException(CalculateErrorReason.UNEXPECTED_SET_TOKEN,
                                                     mRight.getmStartIndexOfToken(),
                                                     mRight.getmEndIndexOfToken());
                    // A scalar number joins a set by being wrapped in the set type of the right
                    // operand: StringSet for SET_STRING, NumberSet for SET_NUMBER.
                    operationResult = mOperator.eval(StringSet.valueOf(leftResult),
                                                     (StringSet) rightResult);
                    break;

                case SET_NUMBER:
                    if (!mOperator.isAllowedOperandType(rightResultType))
                        throw new CalculateException(CalculateErrorReason.UNEXPECTED_SET_TOKEN,
                                                     mRight.getmStartIndexOfToken(),
                                                     mRight.getmEndIndexOfToken());
                    operationResult = mOperator.eval(NumberSet.valueOf(leftResult),
                                                     (NumberSet) rightResult);
                    break;
                }
                break;

            // Booleans combine only with booleans; any other right type is rejected at the right
            // operand's position.
            case BOOLEAN:
                if (!mOperator.isAllowedOperandType(leftResultType))
                    throw new CalculateException(CalculateErrorReason.ILLEGAL_OPERATOR_FOR_BOOLEANS,
                                                 getmStartIndexOfToken(),
                                                 getmEndIndexOfToken());
                switch (rightResultType) {

                case STRING:
                    throw new CalculateException(CalculateErrorReason.UNEXPECTED_STRING_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());

                case NUMBER:
                    throw new CalculateException(CalculateErrorReason.UNEXPECTED_NUMBER_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());

                case BOOLEAN:
                    operationResult = mOperator.eval((Boolean) leftResult,
                                                     (Boolean) rightResult);
                    break;

                case SET_STRING:
                case SET_NUMBER:
                    throw new CalculateException(CalculateErrorReason.UNEXPECTED_SET_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());
                }
                break;

            case SET_STRING:
                if (!mOperator.isAllowedOperandType(leftResultType))
                    throw new CalculateException(CalculateErrorReason.ILLEGAL_OPERATOR_FOR_SETS,
                                                 getmStartIndexOfToken(),
                                                 getmEndIndexOfToken());
                // A string-set left operand absorbs every non-boolean right operand by converting
                // it with StringSet.valueOf.
                switch (rightResultType) {

                case STRING:
                case NUMBER:
                case SET_STRING:
                case SET_NUMBER:
                    operationResult = mOperator.eval((StringSet) leftResult,
                                                     StringSet.valueOf(rightResult));
                    break;

                case BOOLEAN:
                    throw new CalculateException(CalculateErrorReason.UNEXPECTED_BOOLEAN_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());
                }
                break;

            case SET_NUMBER:
                if (!mOperator.isAllowedOperandType(leftResultType))
                    throw new CalculateException(CalculateErrorReason.ILLEGAL_OPERATOR_FOR_SETS,
                                                 getmStartIndexOfToken(),
                                                 getmEndIndexOfToken());
                // A number set stays numeric only against numbers or number sets. Against strings
                // or string sets, both sides become string sets.
                switch (rightResultType) {

                case STRING:
                case SET_STRING:
                    operationResult = mOperator.eval(StringSet.valueOf(leftResult),
                                                     StringSet.valueOf(rightResult));
                    break;

                case NUMBER:
                case SET_NUMBER:
                    operationResult = mOperator.eval((NumberSet) leftResult,
                                                     NumberSet.valueOf(rightResult));
                    break;

                case BOOLEAN:
                    throw new CalculateException(CalculateErrorReason.UNEXPECTED_BOOLEAN_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());
                }
                break;
            } // switch (leftResultType)

            if (operationResult == null)
                throw new CalculateException(CalculateErrorReason.SYSTEM_ERROR,
                                             getmStartIndexOfToken(),
                                             getmEndIndexOfToken());
            else
                return operationResult;

        } // if (mOperator == Operator.SEPARATOR) ... else
    } // calculateResult()

    /**
     * Static counterpart of calculateResult, used for parse-time type checks and for the types of
     * function arguments.
     */
    @Override
    public Object getResultType() {
        assert mLeft != null || mRight != null;

        // An operator that declares a fixed mOperationResultType yields that type regardless of
        // the operand types.
        if (mOperator.mOperationResultType != null)
            return mOperator.mOperationResultType;
        else {
            Object leftResultType = mLeft != null ? mLeft.getResultType() : null;
            Object rightResultType = mRight != null ? mRight.getResultType() : null;

            // For separators the type mirrors calculateResult: a Vector of per-argument types,
            // either extended from a left separator's Vector or started from the left operand.
            // Other operators take the smallest common type of both operand types via
            // ResultType.getSmallestCommonTypeForTypes.
            if (mOperator == Operator.SEPARATOR) {
                Vector<FunctionArgumentNodeResultType> argumentResultTypes;
                if (leftResultType instanceof Vector)

                    // Then mLeft is itself part of a sequence of separators and
                    // the vector has already been created by it:

                    argumentResultTypes = (Vector<FunctionArgumentNodeResultType>) leftResultType;
                else {
                    assert mLeft != null;

                    argumentResultTypes = new Vector<>();
                    argumentResultTypes.add(new FunctionArgumentNodeResultType((ResultType)
                                                                                    leftResultType,
                                                                               mLeft.getmStartIndexOfToken(),
                                                                               mLeft.getmEndIndexOfToken()));
                }
                assert mRight != null;

                argumentResultTypes.add(new FunctionArgumentNodeResultType((ResultType)
                                                                                rightResultType,
                                                                           mRight.getmStartIndexOfToken(),
                                                                           mRight.getmEndIndexOfToken()));
                return argumentResultTypes;

            } else // mOperator != Operator.SEPARATOR
                return ResultType.getSmallestCommonTypeForTypes((ResultType) leftResultType,
                                                                (ResultType) rightResultType);
        } // if (mOperator.mOperationResultType != null) ... else

    }

    /**
     * Returnerar true om vänster och högeroperanden båda är konstanta. Uträknade
     * värdena cashas m.h.a. mLeftIsConstant/mRightIsConstant igifall funktionen
     * anropas flera gånger.
     */
    @Override
    public boolean isConstant() {
        // Both caches are filled before the && is evaluated, so the right operand is queried even
        // when the left is not constant.
        if (mLeftIsConstant == null)
            mLeftIsConstant = mLeft.isConstant();
        if (mRightIsConstant == null)
            mRightIsConstant = mRight.isConstant();
        return (mLeftIsConstant && mRightIsConstant);
    }

    /**
     * Parse-time check of each operand's static type against the operator, descending recursively
     * into OperatorNode operands. Separator nodes skip the type check but still recurse, so
     * operators inside argument lists are checked. A rejected left operand is reported as
     * ILLEGAL_OPERATOR_FOR_* at the operator's span, and a rejected right operand as
     * UNEXPECTED_*_TOKEN at that operand's span. Only the NUMBER, BOOLEAN and STRING types lead to
     * an exception here.
     */
    public void validateOperandTypes() throws ParseException {
        if (mLeft != null) {
            // Check mLeft, unless mOperator == Operator.SEPARATOR
            if (mOperator != Operator.SEPARATOR) {
                ResultType resultType = (ResultType) mLeft.getResultType();
                if (!mOperator.isAllowedOperandType(resultType))
                    if (resultType == ResultType.NUMBER)
                        throw new ParseException(ParseErrorReason.ILLEGAL_OPERATOR_FOR_NUMBERS,
                                                 getmStartIndexOfToken(),
                                                 getmEndIndexOfToken());
                    else if (resultType == ResultType.BOOLEAN)
                        throw new ParseException(ParseErrorReason.ILLEGAL_OPERATOR_FOR_BOOLEANS,
                                                 getmStartIndexOfToken(),
                                                 getmEndIndexOfToken());
                    else if (resultType == ResultType.STRING)
                        throw new ParseException(ParseErrorReason.ILLEGAL_OPERATOR_FOR_STRINGS,
                                                 getmStartIndexOfToken(),
                                                 getmEndIndexOfToken());
            }

            // Recursion follows only OperatorNode children; other node kinds are not visited from
            // here.
            if (mLeft instanceof OperatorNode)
                ((OperatorNode) mLeft).validateOperandTypes();
        }

        if (mRight != null) {
            // Check mRight
            if (mOperator != Operator.SEPARATOR) {
                ResultType resultType = (ResultType) mRight.getResultType();
                if (!mOperator.isAllowedOperandType(resultType))
                    if (resultType == ResultType.NUMBER)
                        throw new ParseException(ParseErrorReason.UNEXPECTED_NUMBER_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());
                    else if (resultType == ResultType.BOOLEAN)
                        throw new ParseException(ParseErrorReason.UNEXPECTED_BOOLEAN_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());
                    else if (resultType == ResultType.STRING)
                        throw new ParseException(ParseErrorReason.UNEXPECTED_STRING_TOKEN,
                                                 mRight.getmStartIndexOfToken(),
                                                 mRight.getmEndIndexOfToken());
            }

            if (mRight instanceof OperatorNode)
                ((OperatorNode) mRight).validateOperandTypes();
        }
    }

    public Operator getmOperator() {
        return mOperator;
    }

    public FormulaNodeBase getmLeft() {
        return mLeft;
    }

    public void setmLeft(FormulaNodeBase left) {
        this.mLeft = left;
    }

    public FormulaNodeBase getmRight() {
        return mRight;
    }

    public void setmRight(FormulaNodeBase right) {
        this.mRight = right;
    }

    /**
     * Flattens a separator chain into its argument nodes in left-to-right order. A non-separator
     * node adds itself. A separator recurses into OperatorNode operands and adds any other operand
     * directly. For a separator whose operands are a leaf a and a non-separator operator node n,
     * the list is [a, n].
     */
    private void collectImmediateSeparatorNodeChildren(Vector<FormulaNodeBase> children) {
        if (mOperator != Operator.SEPARATOR)
            children.add(this);
        else {
            if (mLeft instanceof OperatorNode)
                ((OperatorNode) mLeft).collectImmediateSeparatorNodeChildren(children);
            else
                children.add(mLeft);

            if (mRight instanceof OperatorNode)
                ((OperatorNode) mRight).collectImmediateSeparatorNodeChildren(children);
            else
                children.add(mRight);
        }
    }

    /**
     * Children emanating only through SEPARATOR node edges.
     */
    public Vector<FormulaNodeBase> getImmediateSeparatorNodeChildren() {
        // Called on a non-separator node, the list holds just this node.
        Vector<FormulaNodeBase> children = new Vector();
        collectImmediateSeparatorNodeChildren(children);
        return children.isEmpty() ? null : children;
    }

}
