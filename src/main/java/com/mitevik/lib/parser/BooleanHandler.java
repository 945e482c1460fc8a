/*
 * Recognizes a case-insensitive true or false literal at a position and records it as a boolean
 * node in the tree.
 */
package com.mitevik.lib.parser;

/**
 * Checks if a constant boolean is to be handled
 *
 */
public class BooleanHandler implements SequenceHandler {

    public int handle(CharSequence s, int pos, FormulaTree myTree) throws ParseException {
        int startIndex = pos;
        // pos must be below the length, since this first read is unchecked.
        char c = s.charAt(pos++);
        c = Character.toLowerCase(c);
        if (c == 't') {
            // The length check guards the reads; for "tru" at 0, pos is 1 and 1+3 exceeds 3, so
            // nothing matches.
            if (pos + 3 <= s.length() && 'r' == Character.toLowerCase(s.charAt(pos++)) && 'u' == Character.toLowerCase(s.charAt(pos++)) && 'e' == Character.toLowerCase(s.charAt(pos++))) {
                myTree.addBooleanNode(true, startIndex, pos);
                return pos;
            }
        } else if (c == 'f') {
            if (pos + 4 <= s.length() && 'a' == Character.toLowerCase(s.charAt(pos++)) && 'l' == Character.toLowerCase(s.charAt(pos++)) && 's' == Character.toLowerCase(s.charAt(pos++)) && 'e' == Character.toLowerCase(s.charAt(pos++))) {
                myTree.addBooleanNode(false, startIndex, pos);
                return pos;
            }
        }
        // Returning the unchanged start signals that nothing was consumed.
        return startIndex;
    }
}
