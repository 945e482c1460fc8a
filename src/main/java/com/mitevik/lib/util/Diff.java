package com.mitevik.lib.util;

import java.util.Vector;

/**
 * Implementation of diff algorithm
 *
 */
public class Diff {

    /**
     * Constructor.
     * Not instantiable; use the static methods.
     */
    private Diff() {
    }

    /**
     * Calculate the LCS (longest common subsequence) table for
     * the two arrays
     * @param oA1Lines  The first line array being compared
     * @param oA2Lines  The second line array being compared
     */
    private static int[][] lcsLength(
        Object[]    oA1Lines,
        Object[]    oA2Lines) {

        int[][]         liA1A2LCSLength;

        {
            int             liSizeA1;
            int             liSizeA2;


            liSizeA1 = oA1Lines.length;
            liSizeA2 = oA2Lines.length;

            // The extra row and column stay 0, so the [i+1] and [j+1] lookups at the ends stay in
            // bounds. Entry [i][j] is the LCS length of the suffixes starting at i and j. For
            // example, ["a","b"] against ["b"] gives [0][0] = 1.
            liA1A2LCSLength = new int [liSizeA1+1][];
            for (int llIndex = 0; llIndex <= liSizeA1; llIndex++) {
                liA1A2LCSLength[llIndex] = new int [liSizeA2+1];
            }

            for (int liA1 = liSizeA1-1; liA1 >= 0; liA1--) {
                for (int liA2 = liSizeA2-1; liA2 >= 0; liA2--) {
                    // A null element never matches anything, not even another null.
                    if ( (oA1Lines[liA1] == null) || (oA2Lines[liA2] == null) ) {
                        liA1A2LCSLength[liA1][liA2] = 0;
                    } else {
                        if (oA1Lines[liA1].equals(oA2Lines[liA2])) {
                            liA1A2LCSLength[liA1][liA2] =
                                1 + liA1A2LCSLength[liA1+1][liA2+1];
                        } else {
                            liA1A2LCSLength[liA1][liA2] =
                                Math.max(
                                    liA1A2LCSLength[liA1+1][liA2],
                                    liA1A2LCSLength[liA1][liA2+1]);
                        }
                    }
                }
            }
        }

        return liA1A2LCSLength;
    }


    /**
     * Calculate diff between two arrays
     *
     * Result is returned as an array. For each item in the result array the
     * value, an index in the first array, an index in the second array and a
     * diff type (unchanged, insertion, deletion) is stored. Unused entries at
     * the end of the array are null.
     *
     * @param oA1Lines          The first object array
     * @param oA2Lines          The second object array
     * @return      Array containing the ZDiffInfo for every difference,
     *              as well as matching items.
     */
    public static ZDiffInfo[]   uncondensedDiff(
        Object[]    oA1Lines,
        Object[]    oA2Lines) {

        ZDiffInfo[]     liDiffArray;
        int[][]         liA1A2LCSLength;


        // Calculate the LCS (longest common subsequence) table for
        // the two arrays
        liA1A2LCSLength = lcsLength(oA1Lines, oA2Lines);

        {
            int             liA1Index;
            int             liA2Index;
            int             liCurrentIndex;
            int             liSizeA1;
            int             liSizeA2;


            liSizeA1 = oA1Lines.length;
            liSizeA2 = oA2Lines.length;

            // In the worst case every element is deleted or inserted, which takes size1 + size2
            // slots. Unused slots at the end stay null.
            liDiffArray = new ZDiffInfo[liSizeA1+liSizeA2];

            liA1Index = 0;
            liA2Index = 0;
            liCurrentIndex = 0;

            // now follow the table path
            while ( (liA1Index < liSizeA1) && (liA2Index < liSizeA2) ) {
                // equals is called on the first array's element only, so a null there never counts
                // as unchanged.
                if (
                    (oA1Lines[liA1Index] != null) &&
                    (oA1Lines[liA1Index].equals(oA2Lines[liA2Index]))) {
                    liDiffArray[liCurrentIndex] =
                        new ZDiffInfo(
                            oA1Lines[liA1Index],
                            liA1Index,
                            liA2Index,
                            DiffType.UNCHANGED);
                    liA1Index++;
                    liA2Index++;
                } else if (
                    liA1A2LCSLength[liA1Index+1][liA2Index] >=
                    liA1A2LCSLength[liA1Index][liA2Index+1]) {
                    // On a tie, deletion wins, so a replaced run yields its deletions before its
                    // insertions, and condense relies on that order to form CHANGED. For example,
                    // ["a","x","c"] against ["a","y","c"] gives UNCHANGED a, DELETED x, INSERTED
                    // y, UNCHANGED c.
                    liDiffArray[liCurrentIndex] =
                        new ZDiffInfo(
                            oA1Lines[liA1Index],
                            liA1Index,
                            -1,
                            DiffType.DELETED);
                    liA1Index++;
                } else {
                    liDiffArray[liCurrentIndex] =
                        new ZDiffInfo(
                            oA2Lines[liA2Index],
                            -1,
                            liA2Index,
                            DiffType.INSERTED);
                    liA2Index++;
                }
                liCurrentIndex++;
            }

            // Once one array is exhausted, the rest of the other is appended; at most one of these
            // two loops does any work.
            while (liA1Index < liSizeA1) {
                liDiffArray[liCurrentIndex++] =
                    new ZDiffInfo(
                        oA1Lines[liA1Index],
                        liA1Index,
                        -1,
                        DiffType.DELETED);
                liA1Index++;
            }
            while (liA2Index < liSizeA2) {
                liDiffArray[liCurrentIndex++] =
                    new ZDiffInfo(
                        oA2Lines[liA2Index],
                        -1,
                        liA2Index,
                        DiffType.INSERTED);
                liA2Index++;
            }
        }

        return liDiffArray;
    }

    /**
     * Condense the diff array by enumerating situations where a deletion
     * is immediately followed by an insertion. Create a "changed" situation
     * in these cases.
     * Deleted or inserted values that have a matching counterpart elsewhere
     * in the array are marked as MOVED.
     *
     * @param   liDiffArray     original diff array, must be non-null
     * @return                  condensed diff array
     */
    public static ZDiffInfo[]   condense(
        ZDiffInfo[]     liDiffArray) {

        Vector<Object>      liVector;
        boolean[]           liArrayFilled;


        liVector = new Vector<>();
        // liArrayFilled marks entries already consumed, either emitted or absorbed as the partner
        // of a CHANGED or MOVED entry. Consumed entries are skipped and never emitted twice.
        liArrayFilled = new boolean[liDiffArray.length];
        {
            int liArrayIndex;

            liArrayIndex = 0;
            while (liArrayIndex < liDiffArray.length) {
                /*
                 * All following unchanged have to be mapped
                 * as they are
                 */
                while (
                    (liArrayIndex < liDiffArray.length) &&
                    (liDiffArray[liArrayIndex] != null) &&
                    (liDiffArray[liArrayIndex].mDiffType == DiffType.UNCHANGED) ) {
                    // A null slot stops this loop; null slots only occur in the unused tail of the
                    // array.
                    liVector.addElement(liDiffArray[liArrayIndex++]);
                }

                if (liArrayIndex < liDiffArray.length) {
                    ZDiffInfo           liDiffInfo;
                    int                 liNextIndex;

                    liDiffInfo      = liDiffArray[liArrayIndex];

                    // Null slots and consumed entries are dropped; only the index advances.
                    if (
                        (liDiffInfo != null) &&
                        (!liArrayFilled[liArrayIndex])) {
                        if (liDiffInfo.mDiffType == DiffType.DELETED) {
                            /*
                             * Skip all following deleted entries
                             */
                            for (
                                liNextIndex = liArrayIndex;
                                (liNextIndex < liDiffArray.length) &&
                                (
                                    (liArrayFilled[liNextIndex]) ||
                                    (
                                        (liDiffArray[liNextIndex] != null) &&
                                        (liDiffArray[liNextIndex].mDiffType == DiffType.DELETED)));
                                liNextIndex++) {
                                ; // ignore
                            }

                            // The first unconsumed entry after the run of deletions decides the
                            // pairing. If it is an insertion, this deletion becomes CHANGED and
                            // takes the inserted value and second index, while keeping its first
                            // index. With DELETED a, DELETED b, INSERTED c, INSERTED d, a pairs
                            // with c, and then b pairs with d, because c is already consumed.
                            if (
                                (liNextIndex < liDiffArray.length) &&
                                (liDiffArray[liNextIndex] != null) &&
                                (liDiffArray[liNextIndex].mDiffType ==
                                    DiffType.INSERTED)) {
                                // Referred line is scanned in any case
                                liDiffInfo.mValue = liDiffArray[liNextIndex].mValue;
                                liDiffInfo.mIndexInSecond =
                                    liDiffArray[liNextIndex].mIndexInSecond;
                                liDiffInfo.mDiffType = DiffType.CHANGED;
                                liArrayFilled[liNextIndex] = true;
                            } else {
                                /* Scan for moved */
                                for (
                                    liNextIndex = liArrayIndex;
                                    (liNextIndex < liDiffArray.length) &&
                                    (
                                        (liArrayFilled[liNextIndex]) ||
                                        (
                                            (liDiffArray[liNextIndex] != null) &&
                                            (liDiffArray[liNextIndex].mDiffType != DiffType.INSERTED)));
                                    liNextIndex++) {
                                    ; // ignore
                                }
                                // Only the first unconsumed insertion is compared, so a matching
                                // value further on is not found. A null slot ends the search.
                                if (
                                    (liNextIndex < liDiffArray.length) &&
                                    (liDiffArray[liNextIndex] != null) &&
                                    (liDiffInfo.mValue != null) &&
                                    (liDiffInfo.mValue.equals(liDiffArray[liNextIndex].mValue))) {
                                    // Referred line is scanned in any case
                                    liDiffInfo.mIndexInSecond =
                                        liDiffArray[liNextIndex].mIndexInSecond;
                                    liDiffInfo.mDiffType = DiffType.MOVED;
                                    liArrayFilled[liNextIndex] = true;
                                } // else stays to be DELETED
                            }
                        } else if (liDiffInfo.mDiffType == DiffType.INSERTED) {
                            /*
                             * Check for moved
                             */
                            for (
                                liNextIndex = liArrayIndex;
                                (liNextIndex < liDiffArray.length) &&
                                (
                                    (liArrayFilled[liNextIndex]) ||
                                    (
                                        (liDiffArray[liNextIndex] != null) &&
                                        (liDiffArray[liNextIndex].mDiffType != DiffType.DELETED)));
                                liNextIndex++) {
                                ; // ignore
                            }
                            // The search runs forward only and compares only the first unconsumed
                            // deletion. The matched deletion is consumed, so it is not emitted on
                            // its own.
                            if (
                                (liNextIndex < liDiffArray.length) &&
                                (liDiffArray[liNextIndex] != null) &&
                                (liDiffInfo.mValue != null) &&
                                (liDiffInfo.mValue.equals(liDiffArray[liNextIndex].mValue))) {
                                // Referred line is scanned in any case
                                liDiffArray[liNextIndex].mIndexInSecond =
                                    liDiffInfo.mIndexInSecond;
                                liDiffInfo = liDiffArray[liNextIndex];
                                liDiffInfo.mDiffType = DiffType.MOVED;
                                liArrayFilled[liNextIndex] = true;
                            } // else stays to be INSERTED
                        }
                        // Each remaining non-null entry is emitted exactly once, in array order.
                        liVector.addElement(liDiffInfo);
                        liArrayFilled[liArrayIndex] = true;
                    }
                    liArrayIndex++;
                }
            }
        }

        // The result has no null slots; its length is the number of emitted entries.
        liDiffArray = new ZDiffInfo[liVector.size()];
        liVector.toArray(liDiffArray);

        return liDiffArray;
    }


    /**
     * Wrapper to get "uncondensed/condensed diff" in one call
     */
    public static ZDiffInfo[]   condensedDiff(
        Object[]    oA1Lines,
        Object[]    oA2Lines) {

        return condense(uncondensedDiff(oA1Lines, oA2Lines));
    }

    /**
     * Wrapper to get a line-wise diff directly from two strings
     */
    public static ZDiffInfo[]   linewiseStringDiff(
        String      oA1,
        String      oA2) {

        ZDiffInfo[]         liDiffArray;
        Vector<String>      liA1Vector;
        Vector<String>      liA2Vector;
        ExStringTokenizer   oA1Tokens;
        ExStringTokenizer   oA2Tokens;


        // A null string gives an empty list, so every line of the other string shows up as
        // inserted or deleted.
        liA1Vector = new Vector<>();
        if (oA1 != null) {
            String          oTokenValue;

            // ExStringTokenizer returns empty tokens, so blank lines count and a trailing "\n"
            // adds a final empty line. For example, "a\n\nb\n" gives ["a","","b",""].
            oA1Tokens = new ExStringTokenizer(oA1, "\n");
            while (oA1Tokens.hasMoreTokens()) {
                oTokenValue = oA1Tokens.nextToken();
                // Stripping one trailing "\r" makes CRLF and LF text compare line by line as
                // equal.
                if (oTokenValue.endsWith("\r")) {
                    oTokenValue = oTokenValue.substring(0, oTokenValue.length()-1);

                }
                liA1Vector.addElement(oTokenValue);
            }
        }

        liA2Vector = new Vector<>();
        if (oA2 != null) {
            String          oTokenValue;

            oA2Tokens = new ExStringTokenizer(oA2, "\n");
            while (oA2Tokens.hasMoreTokens()) {
                oTokenValue = oA2Tokens.nextToken();
                if (oTokenValue.endsWith("\r")) {
                    oTokenValue = oTokenValue.substring(0, oTokenValue.length()-1);

                }
                liA2Vector.addElement(oTokenValue);
            }
        }

        liDiffArray = Diff.condensedDiff(liA1Vector.toArray(), liA2Vector.toArray());

        return liDiffArray;
    }
}
