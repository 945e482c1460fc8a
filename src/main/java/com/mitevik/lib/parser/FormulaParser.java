/*
 * Turns formula text into a FormulaTree by scanning from left to right and offering each
 * non-whitespace position to an ordered list of sequence handlers. The first handler that moves
 * the position forward wins and has added its node to the tree. After the scan, the parser checks
 * that a trailing operator has a right operand and asks a root operator node to validate operand
 * types. The getResult helpers parse the text afresh on every call and then evaluate the new tree.
 */
package com.mitevik.lib.parser;

import java.util.Vector;

/**
 * This is the starting point of the formula parser, it can create the parse tree from a formula expression.
 * It also implements all methods needed for a single parse and evaluate run over the tree.
 *
 */
public class FormulaParser {
    /**
     * Handlers are tried in insertion order: numbers, booleans, string literals, operators,
     * parentheses and, last, function names.
     */
    private Vector<SequenceHandler> mSequenceHandlers = new Vector<SequenceHandler>();
    protected StringProcessor mStringProcessor;

    public FormulaParser(FunctionProvider functionProvider, StringProcessor stringProcessor) {
        mStringProcessor = stringProcessor;

        mSequenceHandlers.add(new NumberHandler());
        mSequenceHandlers.add(new BooleanHandler());
        mSequenceHandlers.add(new StringLiteralHandler(mStringProcessor));
        mSequenceHandlers.add(new OperatorHandler());
        // The parenthesis and function handlers receive this parser, so nested expressions are
        // parsed with the same handler list.
        mSequenceHandlers.add(new ParenthesisHandler(mStringProcessor, this));
        mSequenceHandlers.add(new FunctionHandler(functionProvider, mStringProcessor, this));
    }

    protected void addSequenceHandler(SequenceHandler handler) {
        // Inserts the new handler just before the last one, so it runs after every built-in
        // handler except the function handler, which stays last.
        mSequenceHandlers.add(mSequenceHandlers.size() - 1, handler);
    }

    public FormulaTree parse(CharSequence s) throws ParseException {
        return parse(s, 0, s.length(), false);
    }

    public FormulaTree parse(CharSequence s, int startIndexOfToken, int endIndexOfToken) throws ParseException {
        return parse(s, startIndexOfToken, endIndexOfToken, false);
    }

    /**
     * startIndexOfToken is the offset of s within the whole formula. Positions inside s count from
     * 0, and the offset is added only when reporting errors. For example, an unexpected character
     * at sPos 3 in a sub-expression starting at 10 is reported as the span 13 to 14. The scan runs
     * over the whole of s.
     */
    FormulaTree parse(CharSequence s, int startIndexOfToken, int endIndexOfToken, boolean isFunctionParameterTree) throws ParseException {
        FormulaTree resultTree = createTree(startIndexOfToken, endIndexOfToken, isFunctionParameterTree);
        int sPos = 0;
        while (sPos < s.length()) {
            // Skip whitespace
            while (sPos < s.length() && Character.isWhitespace(s.charAt(sPos))) {
                sPos++;
            }
            if (sPos >= s.length()) {
                break;
            }

            boolean inputSkipped = false;
            for (SequenceHandler handler : mSequenceHandlers) {
                // A handler signals no match by returning a position no greater than sPos, which
                // lets the next handler try.
                int handledPos = handler.handle(s, sPos, resultTree);
                if (handledPos > sPos) {
                    sPos = handledPos;
                    inputSkipped = true;
                    break;
                }
            }
            if (!inputSkipped) {
                // No handler consumed anything, so the error covers the single character at the
                // current position.
                throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, sPos + startIndexOfToken, sPos + startIndexOfToken + 1);
            }
        }
        if (resultTree.mCurrentNode instanceof OperatorNode) {
            if (((OperatorNode) resultTree.mCurrentNode).getmRight() == null) {
                // A tree whose current node is an operator still lacking a right side means the
                // text ended right after an operator. The start index given is the last character
                // of s, shifted by the offset.
                throw new ParseException(ParseErrorReason.MISSING_RIGHT_OPERAND, s.length() - 1 + startIndexOfToken, -1);
            }
        }
        // Operand types are checked only when the root is an operator, after the whole tree has
        // been built.
        if (resultTree.mRoot instanceof OperatorNode) {
            ((OperatorNode) resultTree.mRoot).validateOperandTypes();
        }
        return resultTree;
    }

    /**
     * Subclasses can override this to supply their own FormulaTree type, while the scan stays the
     * same.
     */
    protected FormulaTree createTree(int startIndexOfToken, int endIndexOfToken, boolean isFunctionParameterTree) {
        return new FormulaTree(startIndexOfToken, endIndexOfToken, isFunctionParameterTree);
    }




    /**
     * Parses on every call, with no reuse of trees, so evaluating the same text repeatedly repeats
     * the parse as well.
     */
    public Object getResult(CharSequence s, FormulaCalculationInfo calculationInfo) throws ParseException, CalculateException {
        return parse(s).getResult(calculationInfo);
    }

    public long getResultAsLong(CharSequence s, FormulaCalculationInfo calculationInfo) throws ParseException, CalculateException {
        return parse(s).getResultAsLong(calculationInfo);
    }

    public boolean getResultAsBoolean(CharSequence s, FormulaCalculationInfo calculationInfo) throws ParseException, CalculateException {
        return parse(s).getResultAsBoolean(calculationInfo);
    }

    public String getResultAsString(CharSequence s, FormulaCalculationInfo calculationInfo) throws ParseException, CalculateException {
        return parse(s).getResultAsString(calculationInfo);
    }

}
