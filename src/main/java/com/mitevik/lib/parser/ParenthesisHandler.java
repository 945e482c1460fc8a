/*
 * Recognises a parenthesised group at a given position in a formula string and parses its inner
 * text as a formula of its own through the shared FormulaParser. The resulting tree is attached to
 * the enclosing tree as a parenthesis node. As one SequenceHandler, it consumes nothing when no
 * '(' is at the position and returns the position unchanged.
 */
package com.mitevik.lib.parser;

/**
 * This class handles parenthesises ("(...)")
 */
public class ParenthesisHandler implements SequenceHandler {

    private StringProcessor mStringProcessor;
    private FormulaParser mParser;

    public ParenthesisHandler(StringProcessor stringProcessor, FormulaParser parser) {
        mStringProcessor = stringProcessor;
        mParser = parser;
    }

    /**
     * If the char in sequence at startIndex is a '(', the enclosed sequence is parsed
     * into a parenthesis node and the index after the matching ')' is returned.
     * Otherwise startIndex is returned.
     */
    @Override
    public int handle(CharSequence sequence, int startIndex, FormulaTree parent)
                                                                         throws ParseException {
        int index = startIndex;

        // Indices in sequence are relative; adding the parent's token index offset gives the
        // absolute positions used by errors and by the inner tree.
        if (sequence.charAt(startIndex) == '(') {
            int indexOfMatchingClosingBracket =
                                  SequenceHandler.getIndexOfMatchingClosingBrace(sequence,
                                                                                 startIndex,
                                                                                 parent.getmTokenIndexOffset(),
                                                                                 '(', ')',
                                                                                 mStringProcessor);
            // An unmatched '(' is reported at its absolute position, with -1 as the end index.
            if (indexOfMatchingClosingBracket == -1)
                throw new ParseException(ParseErrorReason.PARENTHESIS_NOT_PROPERLY_CLOSED,
                                         startIndex + parent.getmTokenIndexOffset(),
                                         -1);
            else { // -1 is not returned
                // The inner text excludes both brackets. With offset 10, '(' at 2 and ')' at 6,
                // the inner sequence covers indices 3 to 5 and is parsed with offset 13 and length
                // 3. The node then spans 2 to 7 of sequence, and 7 is returned.
                CharSequence parenthesisSequence =
                    sequence.subSequence(startIndex + 1,
                                         indexOfMatchingClosingBracket);
                parent.addParenthesisNode(mParser.parse(parenthesisSequence,
                                                        startIndex + 1 +
                                                        parent.getmTokenIndexOffset(),
                                                        indexOfMatchingClosingBracket -
                                                        startIndex - 1),
                                          sequence, startIndex,
                                          indexOfMatchingClosingBracket + 1);
                index = indexOfMatchingClosingBracket + 1;
            }
        }

        return index;
    }

}
