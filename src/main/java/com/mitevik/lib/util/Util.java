package com.mitevik.lib.util;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.function.BiFunctionXA;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Function;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  General utilities.
 *
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection", "MagicConstant", "unused", "UnusedReturnValue"})
public abstract class Util {


    /*_________________________________________________________________
     * Constructor
     */

    private Util() {
        // no implementation. No instances possible.
    }



    /*_________________________________________________________________
     * Types
     */

    /**
     * Signals that the search string has not been found in the partly delimited of exterior content of the string.
     */
    public static class MissingOrMisplacedDelimitersException extends Exception {

    }



    /*_________________________________________________________________
     * Attributes
     */

    public static Random sRandom;

    /**
     * The number of milliseconds in a minute.
     */
    public static final long MINUTES_TO_MILLIS_FACTOR = 1000 * 60;

    /**
     * The number of milliseconds in a hour.
     */
    public static final long HOURS_TO_MILLIS_FACTOR = 1000 * 60 * 60;

    /**
     * The number of milliseconds in a day.
     */
    public static final long DAYS_TO_MILLIS_FACTOR = 1000 * 60 * 60 * 24;

    static {
        sRandom = new SecureRandom();
    }



    /*_________________________________________________________________
     * Array manipulation
     */

    /**
     * Creates a new, larger array and copies all elements from the original array into it. So the
     * returned array has been grown by a number of places given.
     *
     * @param pOriginal the original array
     * @param pByElems  grow it by this number of places
     * @return the new, larger version of `pOriginal`
     */
    @NotNull
    public static Object[] growArray(@NotNull Object[] pOriginal, int pByElems) {
        Object[] result = new Object[pOriginal.length + pByElems];
        System.arraycopy(pOriginal, 0, result, 0, pOriginal.length);
        return result;
    }


    /**
     * Creates a new, smaller array and copies all elements from the original array into it. So the
     * returned array has been shrunk by a number of places given.
     *
     * @param pOriginal the original array
     * @param pByElems  shrink it by this number of places
     */
    @NotNull
    public static Object[] shrinkArray(@NotNull Object[] pOriginal, int pByElems) {
        Object[] result = new Object[pOriginal.length - pByElems];
        System.arraycopy(pOriginal, 0, result, 0, result.length);
        return result;
    }

    /**
     * Creates a `java.util.Vector` from an array.
     *
     * @param pArray the array from which the vector is constructed
     */
    @NotNull
    public static <T> Vector<T> arrayToVector(@NotNull T[] pArray) {
        Vector<T> result = new Vector<>();
        result.setSize(pArray.length);
        for (int i = 0; i < pArray.length; i++) {
            result.set(i, pArray[i]);
        }
        return result;
    }

    /**
     * Creates a {@link Vector} from an {@link Iterator}
     *
     * @param iterator the iterator from which the vector is constructed
     */
    @NotNull
    public static <T> Vector<T> iteratorToVector(@NotNull Iterator<T> iterator) {
        Vector<T> result = new Vector<>();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    /**
     * Returns true if <code>ds</code> contains <code>d</code>.
     */
    public static boolean contains(@Nullable long[] ds, long d) {
        if (ds != null) for (long i : ds) if (i == d) return true;
        return false;

    }

    /**
     * Returns true if <code>c</code> holds an element that equals <code>s</code> ignoring case
     * (a null collection holds nothing).
     */
    public static boolean containsIgnoreCase(@Nullable Collection<?> c, @Nullable String s) {
        if (c != null) for (Object o : c) if (o != null && o.toString().equalsIgnoreCase(s)) return true;
        return false;
    }
    /*_________________________________________________________________
     * Misc parsing
     */

    public static Integer parseInt(@Nullable String s) {
        return s == null ? null : Integer.parseInt(s);
    }

    /**
     * Like {@link String#compareTo(String)} but null-safe: null sorts before any non-null string,
     * two nulls are equal.
     */
    public static int compare(@Nullable String s1, @Nullable String s2) {
        if (areObjectsEqual(s1, s2)) return 0;
        if (s1 == null) return -1;
        if (s2 == null) return 1;
        //noinspection CompareToUsesNonFinalVariable
        return s1.compareTo(s2);
    }

    /**
     * Like {@link Objects#requireNonNullElse(Object, Object)} but also uses the default element if the non-null element is empty.
     */
    @NotNull
    public static String requireNonNullNonEmptyElse(@Nullable String element, @NotNull String defaultElement) {
        String value = Objects.requireNonNullElse(element, defaultElement);
        return value.isEmpty() ? defaultElement : value;
    }

    /*_________________________________________________________________
     * Platform and system environment
     */

    public static boolean isOSWindows() {
        return System.getProperty("os.name").contains("Windows");
    }

    public static int getLineNumberInString(@Nullable String text, int i1) {
        if (text == null || text.isEmpty()) return -1;
        int result = 0;
        for (int i = 0; i < i1; )
            if (text.charAt(i++) == '\n') result++;
        return result;
    }



    /*_________________________________________________________________
     * External program running
     */

    /**
     * Opens the default browser with the submitted URL.
     *
     * @param url the URL we want the default browser to open
     * @throws UnsupportedOperationException if OS isn't Windows
     */
    public static void openURL(@NotNull String url) {
        try {
            if (!isOSWindows()) {
                throw new UnsupportedOperationException("Not supported for OS other than Windows");
            }
            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
        } catch (java.io.IOException e) {
            // ignored
        }
    }



    /*_________________________________________________________________
     * String handling
     */

    /** Replaces the characters 'A' to 'Z' (US ASCII) with their lower case equivalent. */
    @NotNull
    public static String toLowerCaseASCIICharsOnly(@NotNull CharSequence pString) {
        final int length = pString.length();
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            final char c = pString.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                result.append((char) (c + 32));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Shrinks `pBuffer` to the part that is determined by the first occurrence of `pStartDelimiter` and the
     * last occurrence of `pEndDelimiter`; If one of the delimiters is missing or
     * `pEndDelimiter` doesn't follow after `pStartDelimiter` an exception is thrown.
     *
     * @param pBuffer         to shrink. In.
     * @param pStartDelimiter the delimiter with which the part starts. In. The first occurrence of it marks the beginning.
     * @param pEndDelimiter   the delimiter with which the part ends. In. The last occurrence of this one marks the end.
     * @param pInclusiveness  on which side of the delimiters the buffer is to be shrunk: inclusive (`true`)
     *                        or exclusive (`false`)?
     * @throws MissingOrMisplacedDelimitersException if the last occurrence of `pEndDelimiter` is before the first
     *                                               occurrence of `pStartDelimiter` or one of the delimiters is missing
     */
    public static void shrinkToPartWithin(@NotNull StringBuilder pBuffer, @NotNull String pStartDelimiter, @NotNull String pEndDelimiter, boolean pInclusiveness)
            throws MissingOrMisplacedDelimitersException {
        int startIndex = pBuffer.indexOf(pStartDelimiter);
        int endIndex = pBuffer.lastIndexOf(pEndDelimiter);
        if (startIndex < 0 || endIndex < 0 || endIndex < startIndex) throw new MissingOrMisplacedDelimitersException();
        if (pInclusiveness) {
            pBuffer.replace(endIndex + pEndDelimiter.length(), pBuffer.length(), "");
            pBuffer.replace(0, startIndex, "");
        } else {
            pBuffer.replace(endIndex, pBuffer.length(), "");
            pBuffer.replace(0, startIndex + pStartDelimiter.length(), "");
        }
    }

    /**
     * Returns the part before the first occurrence of `pStartDelimiter`
     * plus the part after the first occurrence of `pEndDelimiter`
     * if present; If one of the delimiters is missing or `pStartDelimiter`
     * doesn't occur before `pEndDelimiter` an exception is thrown.
     *
     * @param pBuffer         to shrink. In.
     * @param pStartDelimiter the delimiter with which the part starts. In. The first occurrence of it marks the beginning of the part to remove.
     * @param pEndDelimiter   the delimiter with which the part ends. In. The first occurrence of this one followed the start marks the end of the part to remove.
     * @param pInclusiveness1 are the start delimiters to be included? In.
     * @param pInclusiveness2 are the end delimiters to be included? In.
     * @throws MissingOrMisplacedDelimitersException if there is no occurrence of `pEndDelimiter` after the first
     *                                               occurrence of `pStartDelimiter` or one of the delimiters is missing
     */
    public static void removePartWithin(@NotNull StringBuilder pBuffer, @NotNull String pStartDelimiter, @NotNull String pEndDelimiter, boolean pInclusiveness1, boolean pInclusiveness2)
            throws MissingOrMisplacedDelimitersException {
        int startIndex = pBuffer.indexOf(pStartDelimiter);
        int endIndex = startIndex < 0 ? -1 : pBuffer.indexOf(pEndDelimiter, startIndex + pStartDelimiter.length());
        if (startIndex < 0 || endIndex < 0 || endIndex < startIndex) {
            throw new MissingOrMisplacedDelimitersException();
        }
        if (pInclusiveness1) {
            startIndex += pStartDelimiter.length();
        }
        if (!pInclusiveness2) {
            endIndex += pEndDelimiter.length();
        }

        pBuffer.replace(startIndex, endIndex, "");
    }

    /**
     * Shortens a text by only letting the beginning and end show and connecting the two using
     * an ellipsis.
     *
     * @param pText     the text to be shortened
     * @param pMaxChars the maximum number of characters this text can have after it's been modified
     * @param pEvenSize if this is larger than 0, then the same number of characters as in this number
     *                  are taken the end of the text and appended after the ellipsis.
     */
    @Nullable
    public static String createShortTextVersion(@Nullable String pText, int pMaxChars, int pEvenSize) {
        if (pText == null) return null;
        if (pText.length() <= pMaxChars) return pText;
        String result = pText.substring(0, pMaxChars - pEvenSize - 3) + "...";
        if (pEvenSize > 0) {
            result += pText.substring(pText.length() - pEvenSize);
        }
        return result;
    }

    public static String createIndexedTitle(@NotNull String pTitle, int pZDavItemIndex, int pTitleLengthSB) {
        final String SUFFIX = " (" + pZDavItemIndex + ")";
        return pTitle.length() > pTitleLengthSB - SUFFIX.length() ? createShortTextVersion(pTitle, pTitleLengthSB - SUFFIX.length(), 10) + SUFFIX : pTitle + SUFFIX;
    }

    /**
     * Return the number of elements in the iterator
     */
    public static int countIteratorElements(@NotNull Iterator<?> it) {
        int count = 0;
        while (it.hasNext()) {
            count++;
            it.next();
        }
        return count;
    }

    public static int countIteratorElements(@NotNull ExceptionAwareIterator<?> it) throws ExceptionAwareIterator.IteratorException {
        int result = 0;
        while (it.hasNext()) {
            result++;
            it.next();
        }
        return result;
    }

    /**
     * Return pNumber, rounded to pPlaces decimal places
     */
    public static double round(double pNumber, int pPlaces) {
        double factor = Math.pow(10, pPlaces);

        return (Math.round(pNumber * factor) / factor);
    }

    /**
     * Converts `pToParse` to double and returns the result. Both "." and "," can be used as decimal separator. If
     * any error occurs an exception is thrown. The result is also checked against `minValue` and `maxValue`.
     */
    public static double parseDoubleValueString(@NotNull String pToParse, double minValue, double maxValue) {
        pToParse = pToParse.replaceAll(",", ".");
        final double result = Double.parseDouble(pToParse);
        if (result < minValue || result > maxValue) throw new NumberFormatException();
        return result;
    }

    /**
     * Returns a hex code representation of this byte array.
     */
    public static String toHexString(@NotNull byte[] pArray) {
        StringBuilder result = new StringBuilder();
        for (byte b : pArray) result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    /**
     * Converts pList (containing separated and quoted word-like entries) into a string that can be used
     * by JavaScript as a field (array). I.e. [ "word1", "word2", ..., "wordZ" ].
     * If pQuoteChar is ", it's transformed to \".
     *
     * @param pList      to parse
     * @param pQuoteChar the quote character used to quote the entries of pList
     * @param pSeparator to use to separate the tokens
     * @throws ParseException if pList can't be parsed
     */
    @NotNull
    public static String convertToJavaScriptArrayString(@Nullable String pList, char pQuoteChar, char pSeparator) throws ParseException {
        if (pList == null || pList.isEmpty()) {
            return "null";
        }
        return convertToJavaScriptArrayString(splitQuoted(pList, pQuoteChar, pSeparator).iterator());
    }

    /**
     * Converts the entries of `it` into a string that can be used
     * by JavaScript as a field (array). I.e. [ "word1", "word2", ..., "wordZ" ].
     */
    @NotNull
    public static String convertToJavaScriptArrayString(@Nullable Iterator<String> it) {
        if (it == null || !it.hasNext()) return "null";
        StringBuilder result = new StringBuilder("[");
        boolean firstWord = true;
        while (it.hasNext()) {
            if (!firstWord) {
                result.append(',');
            }
            firstWord = false;
            result.append('\"').append(encodeStringForJavaScript(it.next())).append('\"');
        }
        result.append(']');
        return result.toString();
    }

    /**
     * Convenience method for reading request parameters where any error while reading
     * them is to be ignored.
     *
     * @param pRequest containing the parameter
     * @param pName    of the parameter
     * @return null when the parameter is malformed
     */
    @Nullable
    public static String getRequestParameterIgnoreError(@NotNull HttpServletRequest pRequest, @NotNull String pName) {
        try {
            return pRequest.getParameter(pName);
        } catch (Throwable t) {
            //empty
        }
        return null;
    }

    /**
     * Checks if pString is a valid Integer. An empty string results in pDefault.
     *
     * pString null not allowed!
     *
     * @throws NumberFormatException on invalid pString values
     */
    public static int getValidatedInteger(String pString, int pDefault, Integer pMinValue, Integer pMaxValue) throws NumberFormatException {
        if (pString.isEmpty()) return pDefault;
        int result = Integer.parseInt(pString);
        if (pMinValue != null && result < pMinValue) throw new NumberFormatException("Value too small");
        if (pMaxValue != null && result > pMaxValue) throw new NumberFormatException("Value too big");
        return result;
    }


    /**
     * Analyses `pContent` and returns a three-elements long string array with the first element containing
     * all characters up to and including the first opening tag having pTagname, the second element
     * the content up to (exclusive) the last closing tag with pTagname if any, and the third element
     * that closing tag and all the characters following it if any. The tagname is case insensitive.
     *
     * @param pContent   to be analyzed
     * @param pTagname   by which the analysis is to form the second part.
     */

    public static String[] splitAtTagBoundaries(String pContent, String pTagname) {
        int tagIndex = indexIn(pContent, "<" + pTagname, 0, true);
        tagIndex = tagIndex > -1 ? pContent.indexOf('>', tagIndex + 1) : -1;
        if (tagIndex > -1) {
            tagIndex++;
            int closedTagIndex = lastIndexIn(pContent, "</" + pTagname, Integer.MAX_VALUE, true);
            final String pre = pContent.substring(0, tagIndex);
            final String mid, post;
            if (closedTagIndex > -1) {
                post = pContent.substring(closedTagIndex);
                mid = pContent.substring(tagIndex, closedTagIndex);
            } else {
                post = "";
                mid = pContent.substring(tagIndex);
            }
            return new String[]{pre, mid, post};
        }

        return new String[]{"", pContent, ""};
    }

    /**
     * Returns the part of the `pBuffer` within `pStartDelimiter` and the
     * subsequent `pEndDelimiter`.
     *
     * @param pBuffer         our in param
     * @param pStartDelimiter the start
     * @param pEndDelimiter   the end
     * @param pInclusiveness  whether the delimiters are to be included in the result
     * @throws MissingOrMisplacedDelimitersException if one of the delimiters is missing or end is not after start
     */
    @NotNull
    public static String getPartWithin(@NotNull String pBuffer, @NotNull String pStartDelimiter, @NotNull String pEndDelimiter, boolean pInclusiveness) throws MissingOrMisplacedDelimitersException {
        StringBuilder tempBuffer = new StringBuilder(pBuffer);
        shrinkToPartWithin(tempBuffer, pStartDelimiter, pEndDelimiter, pInclusiveness);
        return tempBuffer.toString();
    }

    /**
     * Like `getPartWithin` but returns the exterior content
     */
    @NotNull
    public static String getOuterPart(@NotNull String pBuffer, @NotNull String pStartDelimiter, @NotNull String pEndDelimiter, boolean pInclusiveness1, boolean pInclusiveness2) throws MissingOrMisplacedDelimitersException {
        StringBuilder tempBuffer = new StringBuilder(pBuffer);
        removePartWithin(tempBuffer, pStartDelimiter, pEndDelimiter, pInclusiveness1, pInclusiveness2);
        return tempBuffer.toString();
    }

    /**
     * Splits off the left and the right side of the string at the first occurrence of the given delimiter.
     * The delimiter is case-sensitive.
     * @param pContent containing the one occurrence of the delimiter.
     * @param pDelimiter marks the split. Case-sensitive
     * @return [0] the part left of the first occurrence of pDelimiter, [1] the part right to that occurrence.
     * @throws MissingOrMisplacedDelimitersException if pDelimiter is missing
     */
    @NotNull
    public static String[] splitAtDelim(@NotNull String pContent, @NotNull String pDelimiter) throws MissingOrMisplacedDelimitersException {
        final String[] result = new String[2];
        int index = pContent.indexOf(pDelimiter);
        if (index < 0) throw new MissingOrMisplacedDelimitersException();
        result[0] = pContent.substring(0, index);
        result[1] = pContent.substring(index + pDelimiter.length());
        return result;
    }

    /*_________________________________________________________________
     * Object handling
     */

    /**
     * Compare two potentially null objects for equality. Arrays of long or int are compared by content.
     *
     * @param o1 ==null && o2==null will return true
     */
    public static boolean areObjectsEqual(@Nullable Object o1, @Nullable Object o2) {
        if ((o1 == null || o1 instanceof long[]) && (o2 == null || o2 instanceof long[]))
            return Arrays.equals(((long[]) o1), (long[]) o2);
        if ((o1 == null || o1 instanceof int[]) && (o2 == null || o2 instanceof int[]))
            return Arrays.equals(((int[]) o1), (int[]) o2);
        else
            return o1 != null && o1.equals(o2);
    }

    /**
     * Compare two potentially null strings for equality, ignoring case.
     *
     * @param one may be null
     * @param other must be a string or null
     */
    public static boolean areStringObjectsEqualIgnoreCase(@Nullable String one, @Nullable String other) {

        return one != null ? one.equalsIgnoreCase(other) : other == null;
    }

    /**
     * Compare two characters for equality.
     *
     * @param pChar1
     * @param pChar2
     * @param pIgnoreCase
     * @return true, iff pChar1 equals pChar2 when case is considered or not, whatever applies. In either case
     * accents are regarded.
     * @see Character#equals(Object)
     */
    public static boolean areCharsEqual(char pChar1, char pChar2, boolean pIgnoreCase) {
        if (pChar1 == pChar2) return true;
        // skip if not ignoring case: if we reached here, they differ
        if (!pIgnoreCase) return false;
        // check if characters differ in upper case
        char upperCase1 = Character.toUpperCase(pChar1);
        char upperCase2 = Character.toUpperCase(pChar2);
        if (upperCase1 == upperCase2) return true;
        // some characters only match when comparing the lower case of their upper case
        return Character.toLowerCase(upperCase1) == Character.toLowerCase(upperCase2);
    }


    /*_________________________________________________________________
     * Buffer manipulation
     */

    /** Replaces `pToReplace` at all its occurences in `pBuffer` with `pReplacement`. */

    @NotNull
    public static StringBuilder replaceStringBuilder(@NotNull StringBuilder pBuffer, @NotNull Pattern pToReplace, @NotNull String pReplacement) {
        Matcher m = pToReplace.matcher(pBuffer);
        int from = 0;
        while (from <= pBuffer.length() && m.find(from)) {
            int start = m.start();
            pBuffer.replace(start, m.end(), pReplacement);
            from = start + pReplacement.length();
            m.reset(pBuffer);
        }
        return pBuffer;
    }

    /**
     * Replaces `pToReplace` at all its occurrences in `pBuffer` with `pReplacement`.
     * Case is considered.
     *
     * @param pBuffer      where the replacements take place. In/Out.
     * @param pToReplace   is the string which is to be replaced by `pReplacement`. In.
     * @param pReplacement is replacing `pToReplace`. In.
     * @return pBuffer in any case
     */
    @NotNull
    public static StringBuilder replaceStringBuilder(@NotNull StringBuilder pBuffer, @Nullable String pToReplace, @Nullable String pReplacement) {
        return replaceStringBuilder(pBuffer, pToReplace, pReplacement, false);
    }

    /**
     * Replaces `pToReplace` at all its occurences in `pBuffer` with `pReplacement`.
     *
     * @param pBuffer        where the replacements take place. In/Out.
     * @param pToReplace     is the string which is to be replaced by `pReplacement`. In.
     * @param pReplacement   is replacing `pToReplace`. In.
     * @param pIgnoreCase whether uppercase and their lowercase equivalent are to be handled as equal
     * @return pBuffer in any case
     */
    @NotNull
    public static StringBuilder replaceStringBuilder(@NotNull StringBuilder pBuffer, @Nullable String pToReplace, @Nullable String pReplacement, boolean pIgnoreCase) {
        if (pToReplace != null) {
            // Finding all occurrences of pToReplace within pBuffer for replacing
            if (pReplacement == null) pReplacement = "";
            int tokenLength = pToReplace.length();
            int replacementLength = pReplacement.length();

            int startIndex = indexIn(pBuffer, pToReplace, 0, pIgnoreCase);
            while (startIndex != -1) {
                pBuffer.replace(startIndex, startIndex + tokenLength, pReplacement);
                startIndex = indexIn(pBuffer, pToReplace, startIndex + replacementLength, pIgnoreCase);
            }
        }
        return pBuffer;
    }

    /**
     * Deletes all occurrences of pCharToRemove in pString.
     *
     * @see #deleteChar(StringBuilder, char)
     */
    @NotNull
    public static String deleteChar(@NotNull String pString, char pCharToRemove) {
        return deleteChar(new StringBuilder(pString), pCharToRemove).toString();
    }

    /**
     * Deletes all occurrences of pCharToRemove in pBuffer.
     *
     * @param pBuffer       where the characters shall be deleted. I/O
     * @param pCharToRemove the character that's to be removed in each of its occurrences in pBuffer. In
     * @return pBuffer in any case
     */

    @NotNull
    public static StringBuilder deleteChar(@NotNull StringBuilder pBuffer, char pCharToRemove) {
        int i;

        for (i = 0; i < pBuffer.length(); /* i only advances when nothing has been removed */) {
            if (pBuffer.charAt(i) == pCharToRemove) {
                // We found a candidate for removing
                pBuffer.deleteCharAt(i);
            } else {
                // Advance to the next candidate for removing
                i++;
            }
        }

        return pBuffer;
    }

    /** Creates a string containing pAmount times pCharacter. */
    @NotNull
    public static String getCharSequence(char pCharacter, int pAmount) {
        StringBuilder result = new StringBuilder();
        for (; pAmount > 0; pAmount--) {
            result.append(pCharacter);
        }
        return result.toString();
    }

    /** Replies if `pBuffer` starts with `pToken` (case-insensitive). */

    public static boolean startsWithIgnoreCase(@NotNull CharSequence pBuffer, @NotNull String pToken) {
        return containsAtPositionIgnoreCase(pBuffer, pToken, 0);
    }

    /**
     * Replies if `pBuffer` ends with `pToken` (case-insensitive).
     */
    public static boolean endsWithIgnoreCase(@NotNull CharSequence pBuffer, @NotNull String pToken) {
        return containsAtPositionIgnoreCase(pBuffer, pToken, Math.max(0, pBuffer.length() - pToken.length()));
    }

    public static boolean containsAtPositionIgnoreCase(@NotNull CharSequence pBuffer, @NotNull String pToken, int pOffset) {
        return pBuffer.length() >= pOffset + pToken.length() && pToken.equalsIgnoreCase(pBuffer.subSequence(pOffset, pOffset + pToken.length()).toString());

    }

    /**
     * Returns the index within this string of the first occurrence of pChar.
     *
     * @param pBuffer   the string to be checked
     * @param pChar     whose first occurrence we're looking for. Case-sensitive.
     * @return the index of the first occurrence of pChar in pBuffer, or -1 if the pChar does not occur.
     */
    public static int indexIn(@NotNull CharSequence pBuffer, char pChar) {
        return indexIn(pBuffer, pChar, 0);
    }

    /**
     * Returns the index within this string of the first occurrence of pChar. The search starts at pFromIndex.
     *
     * @param pBuffer   the string to be checked
     * @param pChar     whose first occurrence after pFromIndex we're looking for. Case-sensitive.
     * @param pFromIndex where the search starts. Negative values are treated as 0.
     * @return the index of the first occurrence of pChar in pBuffer that is at pFromIndex or later, or -1 if the pChar does not occur.
     */

    public static int indexIn(@NotNull CharSequence pBuffer, char pChar, int pFromIndex) {
        return indexIn(pBuffer, pChar, pFromIndex, false);
    }

    /**
     * Returns the index within this string of the first occurrence of pChar. The search starts at pFromIndex.
     *
     * @param pBuffer         the string to be checked
     * @param pChar           whose first occurrence after pFromIndex we're looking for.
     * @param pFromIndex      where the search starts. Negative values are treated as 0.
     * @param pIgnoreCase so the case of pBuffer and of pToken are not respected
     * @return the index of the first occurrence of pChar in pBuffer that is at pFromIndex or later, or -1 if the pChar does not occur.
     */

    public static int indexIn(@NotNull CharSequence pBuffer, char pChar, int pFromIndex, boolean pIgnoreCase) {

        int length = pBuffer.length();
        if (pFromIndex < 0) {
            pFromIndex = 0;
        } else if (pFromIndex >= length) {
            return -1;
        }
        // Check each character in String for a character match
        for (int i = pFromIndex; i < length; i++) {
            if (areCharsEqual(pBuffer.charAt(i), pChar, pIgnoreCase)) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Returns the index within this string of the first occurrence of pToken.
     *
     * @param pBuffer the string to be checked
     * @param pToken  whose first occurrence we're looking for. Case-sensitive.
     * @return the index of the first occurrence of pToken in pBuffer, or -1 if the token does not occur.
     */
    public static int indexIn(@NotNull CharSequence pBuffer, @NotNull String pToken) {
        return indexIn(pBuffer, pToken, 0);
    }

    /**
     * Returns the index within this string of the first occurrence of pToken. The search starts at pFromIndex.
     *
     * @param pBuffer    the string to be checked
     * @param pToken     whose first occurrence after pFromIndex we're looking for. Case-sensitive.
     * @param pFromIndex where the search starts. Negative values are treated as 0.
     * @return the index of the first occurrence of pToken in pBuffer that is at pFromIndex or later, or -1 if the token does not occur.
     */

    public static int indexIn(@NotNull CharSequence pBuffer, @NotNull String pToken, int pFromIndex) {
        return indexIn(pBuffer, pToken, pFromIndex, false);
    }

    /**
     * Returns the index within this string of the first occurrence of pToken. The search starts at pFromIndex.
     *
     * @param pBuffer    the string to be checked
     * @param pToken     whose first occurrence after pFromIndex we're looking for.
     * @param pFromIndex where the search starts. Negative values are treated as 0.
     * @param pIgnoreCase so the case of pBuffer and of pToken are not respected
     * @return the index of the first occurrence of pToken in pBuffer that is at pFromIndex or later, or -1 if the token does not occur.
     */

    public static int indexIn(@NotNull CharSequence pBuffer, @NotNull String pToken, int pFromIndex, boolean pIgnoreCase) {


        // Record the length of the text block.
        final int textLength = pBuffer.length();
        final int tokenLength = pToken.length();

        // The last position for which it must be a match
        final int lastIdx = textLength - tokenLength;
        if (pFromIndex >= textLength) {
            // Only an empty token searched from 0 in an empty text matches here
            return textLength == 0 && pFromIndex == 0 && tokenLength == 0 ? 0 : -1;
        }
        if (pFromIndex < 0) pFromIndex = 0;

        // Check for the trivial case of a zero-length token. Then return pFromIndex at once.
        if (tokenLength == 0) return pFromIndex;

        char tokenFirstChar = pToken.charAt(0);

        int idx = pFromIndex;

        searchLoop:
        while (true) {
            while (idx <= lastIdx && !areCharsEqual(pBuffer.charAt(idx), tokenFirstChar, pIgnoreCase)) idx++;

            if (idx > lastIdx) return -1;

            // Great, we found the first character. Now look at the rest of pToken
            int value = idx + 1;
            int token = 1;
            final int end = value + tokenLength - 1;
            while (value < end) {
                if (!areCharsEqual(pBuffer.charAt(value++), pToken.charAt(token++), pIgnoreCase)) {
                    // Not matching: search for the first character again from the next position
                    idx++;
                    continue searchLoop;
                }
            }

            return idx;
        }
    }

    /**
     * Returns the index within `pBuffer` of the last occurrence of `pChar`.
     *
     * @param pBuffer   the string to be checked
     * @param pChar     whose first occurrence we're looking for. Case-sensitive.
     * @return the index of the last occurrence of `pChar` in `pBuffer`, or -1
     * if `pBuffer` does not contain `pChar`.
     */
    public static int lastIndexIn(@NotNull CharSequence pBuffer, char pChar) {
        return lastIndexIn(pBuffer, pChar, pBuffer.length() - 1);
    }

    /**
     * Returns the index within `pBuffer` of the last occurrence of `pChar` starting at
     * `pToIndex`.
     *
     * @param pBuffer   the string to be checked
     * @param pChar     whose first occurrence we're looking for.
     * @param pToIndex  where the last character is taken from for the search.
     * @return the index of the last occurrence of `pChar` ≤ `pToIndex` in `pBuffer`.
     * -1 if `pToIndex` is negative, or if `pBuffer` does not contain `pChar`.
     */
    public static int lastIndexIn(@NotNull CharSequence pBuffer, char pChar, int pToIndex) {
        return lastIndexIn(pBuffer, pChar, pToIndex, false);
    }

    /**
     * Returns the index within `pBuffer` of the last occurrence of `pChar` starting at
     * `pToIndex`.
     *
     * @param pBuffer   the string to be checked
     * @param pChar     whose first occurrence we're looking for.
     * @param pToIndex  where the last character is taken from for the search.
     * @param pIgnoreCase so the case of `pBuffer` and of `pToken` are not respected
     * @return the index of the last occurrence of `pChar` ≤ `pToIndex` in `pBuffer`.
     * -1 if `pToIndex` is negative, or if `pBuffer` does not contain `pChar`.
     */
    public static int lastIndexIn(@NotNull CharSequence pBuffer, char pChar, int pToIndex, boolean pIgnoreCase) {
        final int length = pBuffer.length();
        // Support for negative indexes, e.g. -1 as pFromIndex which is allowed for String#lastIndexOf(String)
        if (pToIndex < 0) return -1;

        if (pToIndex >= length) pToIndex = length - 1;

        for (int i = pToIndex; i >= 0; i--) {
            if (areCharsEqual(pBuffer.charAt(i), pChar, pIgnoreCase)) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Returns the index within `pBuffer` of the last occurrence of `pToken`.
     *
     * @param pBuffer the string to be checked
     * @param pToken  whose first occurrence we're looking for. Case-sensitive.
     * @return the index of the last occurrence of `pToken` in `pBuffer` if any
     * or `-1` if `pToken` couldn't be found.
     */
    public static int lastIndexIn(@NotNull CharSequence pBuffer, @NotNull String pToken) {
        return lastIndexIn(pBuffer, pToken, pBuffer.length() - pToken.length());
    }

    /**
     * Returns the index within `pBuffer` of the last occurrence of `pToken`
     * <= pToIndex.
     *
     * @param pBuffer  the string to be checked
     * @param pToken   whose first occurrence we're looking for. Case-sensitive.
     * @param pToIndex where the last occurrence of the token is to start at most. The token may be shorter than the remaining part of the string from this position.
     * @return the index of the last occurrence of `pToken` in `pBuffer` that starts at most at `pToIndex` if any or -1 if `pToken` couldn't be found.
     */
    public static int lastIndexIn(@NotNull CharSequence pBuffer, @NotNull String pToken, int pToIndex) {
        return lastIndexIn(pBuffer, pToken, pToIndex, false);
    }

    /**
     * Returns the index within `pBuffer` of the last occurrence of `pToken`
     * <= pToIndex.
     *
     * @param pBuffer         the string to be checked
     * @param pToken          whose first occurrence we're looking for.
     * @param pToIndex        where the last occurrence of the token is to start at most. The token may be shorter than the remaining part of the string from this position.
     * @param pIgnoreCase so the case of `pBuffer` and of `pToken` are not respected
     * @return the index of the last occurrence of `pToken` in `pBuffer` that starts at most at `pToIndex` if any or -1 if `pToken` couldn't be found.
     */

    public static int lastIndexIn(@NotNull CharSequence pBuffer, @NotNull String pToken, int pToIndex, boolean pIgnoreCase) {
        // shrink the valid start value if the last fits into the buffer
        int maxStart = pBuffer.length() - pToken.length();
        if (pToIndex < 0) return -1;
        if (pToIndex > maxStart) {
            pToIndex = maxStart;
        } else if (pToken.isEmpty()) {
            return pToIndex;
        }
        int tokenLengthMinusOne = pToken.length() - 1;
        char lastTokenChar = pToken.charAt(tokenLengthMinusOne);
        int index = tokenLengthMinusOne + pToIndex;
        searchLoop:
        while (true) {
            while (index >= tokenLengthMinusOne && !areCharsEqual(pBuffer.charAt(index), lastTokenChar, pIgnoreCase)) index--;
            if (index < tokenLengthMinusOne) return -1;
            int searchEnd = index - 1;
            int searchStart = searchEnd - tokenLengthMinusOne;
            int tokenIndex = tokenLengthMinusOne - 1;
            while (searchEnd > searchStart) {
                if (!areCharsEqual(pBuffer.charAt(searchEnd--), pToken.charAt(tokenIndex--), pIgnoreCase)) {
                    // Not matching: search for the last character again from the previous position
                    index--;
                    continue searchLoop;
                }
            }
            return searchStart + 1;
        }
    }

    /**
     * Returns the index of the first whitespace character found in pString.
     * See {@link Character#isWhitespace(char)} for which characters count.
     *
     * @param pString which is to be searched for a whitespace character
     */
    public static int indexOfWhitespace(String pString) {
        return indexOfWhitespace(pString, 0);
    }

    /**
     * Returns the index of the first whitespace character found in pString starting at or after pFromIndex.
     * See {@link Character#isWhitespace(char)} for which characters count.
     *
     * @param pString    which is to be searched for a whitespace character
     * @param pFromIndex where the search is to start. If this is negative 0 is taken.
     */
    public static int indexOfWhitespace(String pString, int pFromIndex) {
        int i = Math.max(0, pFromIndex);
        while (i < pString.length()) {
            if (Character.isWhitespace(pString.charAt(i))) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Return a stack trace for the current position.
     */
    @NotNull
    public static String getStackTrace() {
        StringWriter out = new StringWriter();
        try (final PrintWriter pw = new PrintWriter(out)) {
            new Exception("Stack trace").printStackTrace(pw);
        }
        return out.toString();
    }

    /**
     * Return a stack trace for the given exception.
     */
    @NotNull
    public static String getStackTrace(@NotNull Throwable pE) {
        StringWriter out = new StringWriter();
        try (final PrintWriter pw = new PrintWriter(out)) {
            if (pE instanceof InternalServerException) pw.print(((InternalServerException) pE).getLogMessagePreamble("Exception encountered"));
            pE.printStackTrace(pw);
            if (pE instanceof ServletException && ((ServletException) pE).getRootCause() != null) {
                pw.print("Caused by: ");
                ((ServletException) pE).getRootCause().printStackTrace(pw);
            }
        }
        return out.toString();
    }

    /**
     * Return a stack trace for a stack trace
     */

    @NotNull
    public static StringBuilder getStackTrace(@NotNull StackTraceElement[] pTraceElements) {
        StringBuilder result = new StringBuilder();
        for (StackTraceElement stackTraceElement : pTraceElements) {
            if (!result.isEmpty()) {
                result.append("\r\n");
            }
            result.append("\tat ");
            result.append(stackTraceElement.getClassName());
            result.append('.');
            result.append(stackTraceElement.getMethodName());
            result.append('(');

            String fName = stackTraceElement.getFileName();
            if (fName != null && stackTraceElement.getLineNumber() > -1) {
                result.append(fName);
                result.append(':');
                result.append(stackTraceElement.getLineNumber());
            } else {
                result.append("Unknown Source");
            }
            result.append(')');
        }

        return result;
    }

    /**
     * Returns the root cause of any throwable
     */
    public static Throwable getRootCause(Throwable pT) {
        Throwable cause;
        while ((cause = pT.getCause()) != null) {
            pT = cause;
        }
        return pT;
    }

    /**
     * Returns whether pCharacter is a problematic character in JavaScript code when put in literal strings.
     */
    public static boolean isProblematicUnicodeCharInJavaScript(char pCharacter) {
        return pCharacter == '<' || pCharacter < 0x20 || pCharacter == 0xad || pCharacter >= 0x600 && pCharacter <= 0x604 || pCharacter == 0x70f || pCharacter == 0x17b4 || pCharacter == 0x17b5 || pCharacter >= 0x200c && pCharacter <= 0x200f || pCharacter >= 0x2028 && pCharacter <= 0x202f || pCharacter >= 0x2060 && pCharacter <= 0x206f || pCharacter == 0xfeff || pCharacter >= 0xfff0;
    }

    /**
     * Returns a string encoded for including it in a string literal in JavaScript code. The escaped
     * characters are: 0x22 ('"'), 0x27 ('''), 0x5c ('\'), CR, LF and the problematic unicode characters.
     * The string is returned unmodified if there isn't any character needing an escape.
     */
    @Nullable
    public static String encodeStringForJavaScript(@Nullable String pString) {
        if (pString == null) return null;

        // Test if the string really contains any chars needing escaping so the
        // case of nothing to escape is quick.
        int unescapedStringLength = pString.length();
        boolean needsEncoding = false;
        int i;
        for (i = 0; i < unescapedStringLength; i++) {
            char currentChar = pString.charAt(i);

            if (currentChar == '\"' || currentChar == '\'' || currentChar == '\\' || currentChar == '\r' || currentChar == '\n' || isProblematicUnicodeCharInJavaScript(currentChar)) {
                needsEncoding = true;
                break;
            }
        }
        // Return the original String instance if no special characters were found
        if (!needsEncoding) return pString;
        // Now do the actual encoding
        StringBuilder buffer = new StringBuilder(pString);
        encodeStringForJavaScript(buffer, i, unescapedStringLength);
        return buffer.toString();
    }

    /**
     * Escapes special characters in pBuffer so it can be used as literal string in JavaScript code.
     *
     * @param pBuffer which is to be encoded and escaped. I/O.
     */
    public static void encodeStringForJavaScript(@NotNull StringBuilder pBuffer) {
        encodeStringForJavaScript(pBuffer, 0, pBuffer.length());
    }

    /**
     * Escapes special characters between pStart (inclusive) and pEnd (exclusive) in pBuffer
     * so it can be used as literal string in JavaScript code.
     *
     * @param pBuffer which is to be encoded and escaped. I/O.
     * @param pStart  start of the substring relevant for the encoding of the buffer
     */
    public static void encodeStringForJavaScript(@NotNull StringBuilder pBuffer, int pStart, int pEnd) {
        // We'd better work on a copy for the traversal because we're actually rewriting pBuffer
        String encodedAttribValue = pBuffer.toString();
        pBuffer.setLength(0);
        if (pStart > 0) pBuffer.append(encodedAttribValue, 0, pStart);
        // Now do the actual encoding
        for (int i = pStart; i < pEnd; i++) {
            char currentChar = encodedAttribValue.charAt(i);
            if (currentChar == '\"' || currentChar == '\'' || currentChar == '\\') {
                pBuffer.append('\\').append(currentChar);
            } else if (currentChar == '\r') {
                pBuffer.append("\\r");
            } else if (currentChar == '\n') {
                pBuffer.append("\\n");
            } else if (isProblematicUnicodeCharInJavaScript(currentChar)) {
                pBuffer.append("\\u").append(Integer.toString(0x100 + (currentChar >> 8 & 0xff), 16), 1, 3).append(Integer.toString(0x100 + (currentChar & 0xff), 16), 1, 3);
            } else pBuffer.append(currentChar);
        }
    }

    /**
     * Returns a string encoded for including it in an HTML attribute value in JavaScript code. Three problems
     * arise here:
     * - The string could get embedded in a JavaScript string literal.
     * - The string could use HTML literals for quot and apos which don't get recognized as such
     * because browsers only decode them when extracting the HTML attribute values from
     * tags, not when extracting the attribute values from the DOM structure to use them
     * in JavaScript code.
     * - The string could include the HTML angle brackets `<` and `>` which need to be encoded.
     * <p>
     * So this method does the following:
     * - It converts HTML angle brackets into "&lt;" and "&gt;".
     * - It converts the two string delimiters together with all known HTML-literals stands for them into
     * their escaped HTML equivalents preceded by a backslash.
     * - It escapes the backslashes, so that any backslash in the input stream seen by the JavaScript code as
     * single backslash only.
     * <p>
     * The disadvantage here is that the whole string is encoded this way, even if e.g. the problems relate to
     * '"' characters only. The advantage is that the method is easy to read and understand without having to
     * look deep for the reason of why which stuff is encoded how. And it's safe.
     */
    @Nullable
    public static String encodeStringForJavaScriptInHTMLAttribute(@Nullable String pString) {
        if (pString == null) return null;
        StringBuilder buffer = new StringBuilder(pString);
        encodeStringForJavaScriptInHTMLAttribute(buffer);
        return buffer.toString();
    }

    /**
     * Like   {@link #encodeStringForJavaScriptInHTMLAttribute(String)} but works on the passed-in buffer.
     *
     * @param pBuffer contains the string that's to be transformed in-place
     * @see #encodeStringForJavaScriptInHTMLAttribute(String)
     */
    public static void encodeStringForJavaScriptInHTMLAttribute(@NotNull StringBuilder pBuffer) {
        encodeHTMLString(pBuffer);
        encodeStringForJavaScript(pBuffer);
        replaceStringBuilder(pBuffer, "&quot;", "\\&#34;");
        replaceStringBuilder(pBuffer, "&#34;", "\\&#34;");
        replaceStringBuilder(pBuffer, "&#x22;", "\\&#34;");
        replaceStringBuilder(pBuffer, "&#x0022;", "\\&#34;");
        replaceStringBuilder(pBuffer, "&apos;", "\\&#39;");
        replaceStringBuilder(pBuffer, "&#39;", "\\&#39;");
        replaceStringBuilder(pBuffer, "&#x27;", "\\&#39;");
        replaceStringBuilder(pBuffer, "&#x0027;", "\\&#39;");
    }

    @NotNull
    public static String escapeForIdAttributeValue(@NotNull String string) {
        // as per the spec:
        // no leading digits, dots, hyphens or underscores allowed
        // first char must be a letter -> prefix it with "id"
        // ID and NAME tokens must begin with a letter ([A-Za-z]) and may be followed by any number of letters, digits ([0-9]), hyphens ("-"), underscores ("_"), colons (":"), and periods (".").
        // https://www.w3.org/TR/1999/REC-html401-19991224/types.html#h-6.2
        return "id" + string.replaceAll("[^-_:.a-zA-Z0-9]", "_");
    }

    /**
     * Returns a string encoded for entering or displaying it in HTML. The escaped characters are:
     * <ul>
     * <lh>Character -> HTML entity</lh>
     * <li>`<` -> `&lt;`</li>
     * <li>`>` -> `&gt;`</li>
     * <li>`&` -> `&amp;`</li>
     * <li>`"` -> `&#34;`</li>
     * <li>`'` -> `&#39;`</li>
     * </ul>
     * The string is returned unmodified if there isn't any character needing to be converted into an HTML entity.
     */
    @Nullable
    public static String encodeHTMLString(@Nullable String pString) {
        if (pString == null) return null;

        // Test if the string really contains any chars needing escaping so the
        // case of nothing to escape is quick.
        int unescapedStringLength = pString.length();
        boolean needsEncoding = false;
        char currentChar;
        int i;
        for (i = 0; i < unescapedStringLength; i++) {
            currentChar = pString.charAt(i);
            if (currentChar == '&' || currentChar == '<' || currentChar == '>' || currentChar == '\"' || currentChar == '\'') {
                needsEncoding = true;
                break;
            }
        }
        // Return the original String instance if no special characters were found
        if (!needsEncoding) return pString;

        // Now do the actual work: only replace the characters with an HTML code by
        // encoding HTML characters from 'int i' until the end of the buffer:
        StringBuilder buffer = new StringBuilder(pString);
        encodeHTMLString(buffer, i, unescapedStringLength);
        return buffer.toString();
    }

    public static @NotNull String encodeHTMLStringNotNull(@NotNull  String pString) {
        return encodeHTMLString(pString);
    }

    public static @NotNull String encodeHTMLStringHandleEmpty(@Nullable String pString) {
        String result = encodeHTMLString(pString);
        return result == null || result.isEmpty() ? "&nbsp;" : result;
    }

    @NotNull

    public static StringBuilder encodeHTMLString(@NotNull StringBuilder pBuffer) {
        return encodeHTMLString(pBuffer, 0, pBuffer.length());
    }

    @NotNull
    public static String encodeHTMLStringAndWhitespace(@NotNull String string) {
        return encodeHTMLStringAndWhitespace(new StringBuilder(string)).toString();
    }

    /**
     * like {@link #encodeHTMLString} but also takes care of line brakes and more than one
     * space chars following each other
     */
    @NotNull
    public static StringBuilder encodeHTMLStringAndWhitespace(@NotNull StringBuilder pBuffer) {
        return makeWhitespaceViewable(encodeHTMLString(pBuffer));
    }

    @NotNull
    public static StringBuilder makeWhitespaceViewable(@NotNull StringBuilder pBuffer) {
        if (pBuffer.indexOf("\r\n") > -1) {
            replaceStringBuilder(pBuffer, "\r\n", "<br/>");
        }
        if (pBuffer.indexOf("\n") > -1) {
            replaceStringBuilder(pBuffer, "\n", "<br/>");
        }
        if (pBuffer.indexOf("\r") > -1) {
            replaceStringBuilder(pBuffer, "\r", "<br/>");
        }
        if (pBuffer.indexOf("<br/>") > -1) {
            replaceStringBuilder(pBuffer, "<br/>", "<br/>\r\n");
        }
        escapeConsecutiveSpaces(pBuffer);

        return pBuffer;
    }

    @NotNull
    public static String makeWhitespaceViewable(@NotNull String string) {
        return makeWhitespaceViewable(new StringBuilder(string)).toString();
    }

    @NotNull
    public static StringBuilder escapeConsecutiveSpaces(@NotNull StringBuilder pBuffer) {
        // The following algorithm deals with:
        // - leading spaces, of which every second one is escaped
        // - internal and trailing spaces, of which runs of more than one get partially escaped,
        //   depending on whether they end the line
        if (pBuffer.length() < 2) {
            return pBuffer;
        }
        LineIterator lines = new LineIterator(pBuffer.toString());
        pBuffer.setLength(0);
        while (lines.hasNext()) {
            LineIterator.ZLine line = lines.next();
            int j = pBuffer.length();
            pBuffer.append(line.mText);
            // leading spaces
            boolean even = false;
            while (j < pBuffer.length() && pBuffer.charAt(j) == ' ') {
                if (even) {
                    pBuffer.replace(j, j + 1, "&nbsp;");
                    j += 5;
                }
                j++;
                even = !even;
            }
            // internal and trailing spaces
            int numberOfSpacesFound = 0;
            int startOfSpaces = 0;
            boolean spacesEnd;
            do {
                spacesEnd = j == pBuffer.length();
                if (!spacesEnd && pBuffer.charAt(j) == ' ') {
                    if (numberOfSpacesFound == 0) {
                        startOfSpaces = j;
                    }
                    numberOfSpacesFound++;
                } else {
                    // found all
                    if (numberOfSpacesFound > 1) {
                        do {
                            if ((numberOfSpacesFound % 2 != 0) == spacesEnd) {
                                pBuffer.replace(startOfSpaces, startOfSpaces + 1, "&nbsp;");
                                startOfSpaces += 5;
                                j += 5;
                            }
                            startOfSpaces++;
                            numberOfSpacesFound--;
                        }
                        while (numberOfSpacesFound > 0);
                    }
                    numberOfSpacesFound = 0;
                }
                j++;
            }
            while (!spacesEnd);
            if (line.mHasLinebreakAfter) pBuffer.append("\r\n");
        }
        return pBuffer;
    }

    @NotNull
    public static String escapeConsecutiveSpaces(@NotNull String string) {
        return escapeConsecutiveSpaces(new StringBuilder(string)).toString();
    }

    /**
     * Returns a string encoded for display like in HTML, but with HTML line break markers inserted so the URLs
     * can be broken along the line breaks rather than where they are reaching the right border.
     */
    @NotNull
    public static String prepareTextWithLongURLsForDisplay(@NotNull String string) {
        StringBuilder buffer = new StringBuilder();
        int lastBreakIndex = -1;
        final char LINE_BREAK_MARKER = '\u0000';
        final int AVOID_UNSEEABLE_URL_LINEBREAKS = 50;
        int charsSinceURLStart = 0;
        for (int i = 0; i < string.length(); i++) {
            final char c = string.charAt(i);
            // attempt to insert line breaks
            // - after 50 characters without a break once a break was inserted
            // - before each single '/'
            // - before '?' of CGI parameters
            // - before each '&' that doesn't start "&amp;"
            boolean unconditionalSpecialChar = c == '?' || c == '&' && (i > string.length() - 5 || string.charAt(i + 1) != 'a' || string.charAt(i + 2) != 'm' || string.charAt(i + 3) != 'p' || string.charAt(i + 4) != ';');

            if (lastBreakIndex > -1 && charsSinceURLStart == AVOID_UNSEEABLE_URL_LINEBREAKS || c == '/' && (i > string.length() - 2 || string.charAt(i + 1) != '/') && (i == 0 || string.charAt(i - 1) != '/') || unconditionalSpecialChar) {
                // test if current token has URL-typical special chars
                buffer.append(LINE_BREAK_MARKER);
                lastBreakIndex = i;
                charsSinceURLStart = 0;
            } else if (lastBreakIndex > -1) {
                charsSinceURLStart++;
            }
            buffer.append(c);
        }
        String result = encodeHTMLString(buffer.toString());
        assert result != null;
        StringBuilder resultBuf = new StringBuilder();
        for (int i = 0; i < result.length(); i++) {
            char ch = result.charAt(i);
            if (ch == LINE_BREAK_MARKER) {
                resultBuf.append("<wbr>&#x200b;</wbr>");
            } else resultBuf.append(ch);
        }
        return resultBuf.toString();
    }

    /**
     * Encodes pBuffer starting at pStart (inclusive) and continuing at most to pEnd (exclusive) for displaying its
     * content in HTML without having the HTML framework being messed up.
     */
    @NotNull

    public static StringBuilder encodeHTMLString(@NotNull StringBuilder pBuffer, int pStart, int pEnd) {
        // Now do the actual work: only replace the characters with an HTML code:

        for (int i = pStart; i < pEnd; i++) {
            // Encode the ones that we encode:
            switch (pBuffer.charAt(i)) {
                case '&' -> {
                    pBuffer.replace(i, i + 1, "&amp;");
                    i += 4;
                    pEnd += 4;
                }
                case '<' -> {
                    pBuffer.replace(i, i + 1, "&lt;");
                    i += 3;
                    pEnd += 3;
                }
                case '>' -> {
                    pBuffer.replace(i, i + 1, "&gt;");
                    i += 3;
                    pEnd += 3;
                }
                case '\"' -> {
                    pBuffer.replace(i, i + 1, "&#34;");
                    i += 4;
                    pEnd += 4;
                }
                case '\'' -> {
                    pBuffer.replace(i, i + 1, "&#39;");
                    i += 4;
                    pEnd += 4;
                }
            }
        }

        return pBuffer;
    }

    /**
     * Returns a string encoded for PCDATA in XML. The escaped characters are: '<', '"', '&' and '>' when it
     * follows "]]". Characters not allowed in XML are dropped, supplementary characters become character references.
     *
     * @param pString to be encoded plus escaped for including it in a PCDATA section of an XML file
     */
    public static @NotNull String encodeXMLString(@Nullable String pString) {
        if (pString == null) return "null";
        StringBuilder result = new StringBuilder();
        int i = 0;
        for (Integer c : (Iterable<Integer>) pString.codePoints()::iterator) {
            if (c == '&') {
                result.append("&amp;");
            } else if (c == '<') {
                result.append("&lt;");
            } else if (c == '\"') {
                result.append("&#34;");
            } else if (c == '>' && i >= 2 && pString.charAt(i - 2) == ']' && pString.charAt(i - 1) == ']') {
                result.append("&gt;");
            } else if ((c < 0x20 && c != 0x9 && c != 0xd && c != 0xa) || (c > 0xd7ff && c < 0xe000) || c > 0xfffd) {
                if (c >= 0x10000 && c <= 0x10ffff) result.append("&#").append(c).append(';');
            } else result.append((char) c.intValue());
            i++;
        }
        return result.toString();
    }

    /**
     * Returns `pValue` with the characters that are not allowed in XML removed. Supplementary characters
     * are written as character references.
     *
     * @param pValue to be sanitized
     */
    @NotNull
    public static String sanitizeXMLCData(@NotNull String pValue) {
        return appendSanitizedXMLCData(new StringBuilder(), pValue).toString();
    }

    /**
     * Appends `pValue` to `pBuffer` with the characters that are not allowed in XML removed. Supplementary
     * characters are written as character references.
     *
     * @param pBuffer to append to
     * @param pValue  to be sanitized
     */
    @NotNull
    public static StringBuilder appendSanitizedXMLCData(@NotNull StringBuilder pBuffer, @NotNull String pValue) {
        pValue.codePoints().forEach(c -> {
            if ((c < 0x20 && c != 0x9 && c != 0xd && c != 0xa) || (c > 0xd7ff && c < 0xe000) || c > 0xfffd) {
                if (c >= 0x10000 && c <= 0x10ffff) pBuffer.append("&#").append(c).append(';');
            } else {
                pBuffer.append((char) c);
            }
        });
        return pBuffer;
    }

    public static void writeSanitizedXMLCData(@NotNull String pValue, Writer pWriter) throws IOException {
        for (Integer c : (Iterable<Integer>) pValue.codePoints()::iterator) {
            if ((c < 0x20 && c != 0x9 && c != 0xd && c != 0xa) || (c > 0xd7ff && c < 0xe000) || c > 0xfffd) {
                if (c >= 0x10000 && c <= 0x10ffff) pWriter.write("&#" + c + ";");
            } else pWriter.write((char) c.intValue());
        }
    }

    /**
     * Returns a string encoded for a URL.
     */
    @NotNull
    public static String encodeURLString(@NotNull String pString) {
        return URLEncoder.encode(pString, StandardCharsets.UTF_8);
    }

    /**
     * Returns a string that was encoded for a URL decoded. I.e. the effect of encodeURLString() is undone.
     */
    @NotNull
    public static String decodeURLString(@NotNull String pString) {
        return URLDecoder.decode(pString, StandardCharsets.UTF_8);
    }

    /**
     * Breaks pDetailText into lines and joins them again with "<br>\r\n" between them, optionally
     * HTML-encoding each line.
     */
    @NotNull
    public static String createHTMLLinebreaks(@NotNull String pDetailText, boolean pEscapeHTML) {
        StringBuilder buf = new StringBuilder();
        BufferedReader r = new BufferedReader(new StringReader(pDetailText));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (!buf.isEmpty()) buf.append("<br>\r\n");
                if (pEscapeHTML) buf.append(encodeHTMLString(line));
                else buf.append(line);
            }
        } catch (IOException e) {
            throw new Error(e);
        }
        return buf.toString();
    }

    /**
     * Escapes pQuote in pString, i.e. replaces each instance of pQuote by two instances of pQuote.
     */
    @NotNull

    public static String escapeCSVQuote(@NotNull String pString, char pQuote) {
        if (pString.indexOf(pQuote) == -1) return pString;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < pString.length(); i++) {
            final char c = pString.charAt(i);
            result.append(c);
            if (c == pQuote) result.append(c);
        }
        return result.toString();
    }

    /**
     * Un-escapes pQuote in pString, i.e. replaces each instance of two instances of pQuote characters by one
     * instance of pQuote.
     */
    @NotNull
    public static String unescapeCSVQuote(@NotNull String pString, char pQuote) {
        if (pString.indexOf(pQuote) == -1) return pString;
        StringBuilder result = new StringBuilder();
        boolean skip = false;
        for (int i = 0; i < pString.length(); i++) {
            char c = pString.charAt(i);
            if (c != pQuote) {
                skip = false;
                result.append(c);
                continue;
            }
            if (!skip) {
                result.append(c);
                skip = true;
            } else skip = false;
        }
        return result.toString();
    }

    /**
     * Checks whether pEncoding is a supported encoding string.
     */
    public static boolean isEncodingSupported(@Nullable String pEncoding) {
        try {
            if (pEncoding != null) "Dummy_DoNotExcludeMe".getBytes(pEncoding);
            return true;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * Splits the tokens of the given string and return them as a Vector. Each token separated by
     * pSeparatorChar is an own field.
     *
     * @param pString        the string to be split into tokens
     * @param pSeparatorChar the character that separates the tokens. E.g. ',' or ';' or '\t'...
     * @return the tokens of pString
     */
    @NotNull
    public static Vector<String> splitSimple(@Nullable String pString, char pSeparatorChar) {
        Vector<String> result = new Vector<>();
        if (pString == null) {
            // in this case we say no tokens are to be returned
            return result;
        }
        int lastIndex = -1;
        while (true) {
            int index = pString.indexOf(pSeparatorChar, lastIndex + 1);
            if (index > -1) {
                result.add(pString.substring(lastIndex + 1, index));
                lastIndex = index;
            } else {
                // no more tokens in tail
                result.add(pString.substring(lastIndex + 1));
                return result;
            }
        }
    }

    /**
     * Splits the tokens of the given string and return them as a Vector.
     * Only if the complete token is surrounded by quotes, the token can contain the separatorChar too.
     * Example: The string `token1,"token,2","token ""test"" 3"`, will result in three tokens
     * 'token1', 'token,2', 'token "test" 3'.
     * <p>
     * See {@link #splitQuoted} for a stricter variant.
     *
     * @param pString         the string to be split into tokens
     * @param pContainedQuote the character by which the tokens are quoted. Must be the same for each and every token.
     * @param pSeparatorChar  the character that separates the tokens.
     * @return the separated tokens. The tokens are removed only the outer quotes (and converted any "" duplette into a "), but not trimmed!
     * @throws ParseException if a quoted token isn't closed or isn't followed by a separator
     */
    @NotNull
    public static Vector<String> splitQuotedSmart(@Nullable String pString, char pContainedQuote, char pSeparatorChar) throws ParseException {
        Vector<String> result = new Vector<>();
        if (pString == null) return result;
        int length = pString.length();
        // an empty string is a single empty field
        if (length == 0) {
            result.add("");
            return result;
        }
        // go through the entire string
        int index = 0;

        while (index < length) {

            if (pString.charAt(index) != pContainedQuote) {
                // unquoted token: up to the next separator
                int nextSeperator = pString.indexOf(pSeparatorChar, index);
                if (nextSeperator == -1) {
                    result.add(pString.substring(index));
                    // thats it
                    return result;
                } else {
                    result.add(pString.substring(index, nextSeperator));
                    if (nextSeperator == length - 1) result.add("");
                    // Skip the separator
                    index = nextSeperator + 1;
                    // restart the while-loop
                }
            } else {
                // We found a first quote in token,
                if (index == length - 1)
                    // it can't be another valid field if
                    throw new ParseException("quoted token not closed", length);
                // search end of field by quote not followed by quote
                int endOfToken = index + 1;
                boolean doubleQuoteFound = false;
                // Loop until the next single(!) quote sign
                for ( /* reuse endOfToken  = index + 1*/; endOfToken < length; endOfToken++) {
                    // We found a quote
                    if (pString.charAt(endOfToken) == pContainedQuote)
                        if (endOfToken == length - 1 || pString.charAt(endOfToken + 1) != pContainedQuote)
                            // and no quote follows, i.e. its the trailer
                            break;
                        else {
                            endOfToken++;
                            doubleQuoteFound = true;
                            // We skip over the next quote;
                            if (endOfToken == length - 1) {
                                // no end quote for field found
                                throw new ParseException("quoted token not closed", length);
                            }
                            // restart the for-loop for searching the next end quote
                            continue;
                        }
                    // no quote char
                    // quote is at end of string and there is no trailing quote of field
                    if (endOfToken == length - 1)
                        // no end quote for field found
                        throw new ParseException("quoted token not closed", length);
                }
                // cut out the quoted token without its ( being inner pairs of quotes converted) double quotes
                String aToken = pString.substring(index + 1, endOfToken);
                if (doubleQuoteFound) aToken = unescapeCSVQuote(aToken, pContainedQuote);
                result.add(aToken);
                if (endOfToken == length - 1)
                    // this is the end of the string
                    return result;
                if (pString.charAt(endOfToken + 1) != pSeparatorChar) {
                    // no next field, check if only a trailing space or a sequence of space (32 = blank) and TAB (9) and there is more tokens left
                    boolean isOnlyTrash = true;
                    for (index = endOfToken + 1; index < length; index++) {
                        char chr = pString.charAt(index);
                        // Check the trash-char if this special separatorChar we are seen them as trash too
                        boolean isTrash = chr == 32 || chr == 9 && pSeparatorChar != '\t';
                        if (!isTrash) {
                            isOnlyTrash = false;
                            break;
                        }
                    }

                    if (isOnlyTrash)
                        // There is only trash left (or nothing), thats ok at end of string
                        return result;
                    else
                        // There is something left without a separatorChar.
                        throw new ParseException("no separator after quoted token", index);
                }
                // Skip separator
                index = endOfToken + 2;
                // if separator is last char on string add an empty filed
                if (index == length) result.add("");
                // continue
            }
        }

        // string ended without a quote or a separatorChar, thats ok
        return result;
    }

    /**
     * Does the same as splitQuotedSmart, but more strictly.
     * Each token _must_ be quoted, the separator must be separator.
     * Example: The string `"token1","to ken2","te""kn""3"`, will result in three tokens
     * 'token1', 'to ken2', 'te"kn"3'.
     * <p>
     * Note: if pString == null then a vector of size zero is returned. If pString == "" a ParseException is thrown.
     *
     * @param pString         the string to be split into tokens
     * @param pContainedQuote the character by which the tokens are quoted. Must be the same for each and every token.
     * @param pSeparatorChar  the character that separates the tokens.
     * @return the separated tokens. The tokens are removed only the outer quotes (and converted any "" duplette into a "), but not trimmed!
     * @throws ParseException if a quote is missing, if a quoted token isn't closed or isn't followed by a separator, or the string is empty.
     */
    @NotNull
    public static Vector<String> splitQuoted(@Nullable String pString, char pContainedQuote, char pSeparatorChar) throws ParseException {
        Vector<String> result = new Vector<>();
        if (pString == null) return result;
        int length = pString.length();
        if (length == 0)
            // exception if no token is found
            throw new ParseException("Invalid zero length string", 0);
        // go through the entire string
        int index = 0;
        while (index < length) {
            if (pString.charAt(index) == pContainedQuote) {
                // on first quote of field
                if (index == length - 1)
                    // it can't be another valid field if
                    throw new ParseException("Quoted token not closed in <" + pString + ">", length);
                // search end of field by quote not followed by quote
                int endOfToken = index + 1;
                boolean doubleQuoteFound = false;
                // Loop until the next single(!) quote sign
                for ( /* reuse endOfToken  = index + 1*/; endOfToken < length; endOfToken++) {
                    // We found a quote
                    if (pString.charAt(endOfToken) == pContainedQuote)
                        if (endOfToken == length - 1 || pString.charAt(endOfToken + 1) != pContainedQuote) {
                            // and no quote follows, i.e. its the trailer
                            break;
                        } else {
                            endOfToken++;
                            doubleQuoteFound = true;
                            // We skip over the next quote;
                            if (endOfToken == length - 1) {
                                // no end quote for field found
                                throw new ParseException("Quoted token not closed in <" + pString + ">", length);
                            }
                            // restart the for-loop for searching the next end quote
                            continue;
                        }
                    // no quote char
                    // quote is at end of string and there is no trailing quote of field
                    if (endOfToken == length - 1)
                        // no end quote for field found
                        throw new ParseException("Quoted token not closed in <" + pString + ">", length);
                }
                // cut out the quoted token without its ( being inner pairs of quotes converted) double quotes
                String aToken = pString.substring(index + 1, endOfToken);
                if (doubleQuoteFound) aToken = unescapeCSVQuote(aToken, pContainedQuote);
                result.add(aToken);
                if (endOfToken == length - 1) {
                    // this is the end of the string
                    if (pString.charAt(index) == pSeparatorChar)
                        throw new ParseException("Illegal separator after final closing quote at pos " + index, index);
                    // thats it
                    return result;
                } else {
                    // after closing quotes
                    if (pString.charAt(endOfToken + 1) != pSeparatorChar) {
                        // no next field, check if only a trailing space or a sequence of space (32 = blank) and TAB (9) and there is more tokens left
                        boolean isOnlyTrash = true;
                        for (index = endOfToken + 1; index < length; index++) {
                            char chr = pString.charAt(index);
                            // Check the trash-char if this special separatorChar we are seen them as trash too
                            boolean isTrash = chr == 32 || chr == 9 && pSeparatorChar != '\t';
                            if (!isTrash) {
                                isOnlyTrash = false;
                                break;
                            }
                        }
                        if (isOnlyTrash) {
                            // There is only trash left (or nothing), thats ok at end of string
                            return result;
                        }
                        // There is something left without a separatorChar.
                        throw new ParseException("<" + pString + ">: Illegal character '" + pString.charAt(index) + "' after closing quote at pos " + index, index);
                    }
                    // Skip separator
                    index = endOfToken + 2;
                    // if separator is last char on string add an empty filed
                    if (index == length) result.add("");
                    // continue
                }
            } else {
                if (pString.charAt(index) == pSeparatorChar) {
                    // we found a separatorChar but no first quote
                    result.add("");
                    // skip over the double separatorChar
                    index++;
                    // if separatorChar is last char on string add an empty filed
                    if (index == length) result.add("");
                    // continue
                } else {
                    // not a first quote of field, not a separatorChar
                    throw new ParseException("Missing quote '" + pContainedQuote + "' at position " + index + " in <" + pString + ">", index);
                }
            }
        }

        // string ended with a quote or a separatorChar, thats ok
        return result;
    }

    /*________________________________________________________________
     * Bit handling
     */

    public static boolean isBitSet(int pInt, int pBit) {
        return ((pInt & (1 << pBit)) != 0);
    }

    public static int setBit(int pInt, int pBit, boolean pValue) {
        return pValue ? pInt | (1 << pBit) : pInt & ~(1 << pBit);
    }

    public static boolean isBitSet(long pInt, int pBit) {
        return ((pInt & (1L << pBit)) != 0);
    }

    public static long setBit(long pInt, int pBit, boolean pValue) {

        return pValue ? pInt | (1L << pBit) : pInt & ~(1L << pBit);
    }

    public static boolean booleanValue(@Nullable String pValue) {
        return "true".equalsIgnoreCase(pValue);
    }



    /*_________________________________________________________________
     * Collections helper
     */

    /**
     * Checks if any of the objects in `pObjects` is also contained in `pSet`.
     */
    public static boolean isSetIntersection(
            @NotNull Collection<?> pObjects,
            @NotNull Collection<?> pSet) {
        for (Object o : pObjects) {
            if (pSet.contains(o)) return true;
        }
        return false;
    }

    @NotNull
    public static String arrayToSeparatedList(@NotNull boolean[] array, char separator) {
        StringBuilder result = new StringBuilder();
        for (boolean b : array) {
            if (!result.isEmpty()) {
                result.append(separator);
            }
            result.append(b);
        }
        return result.toString();
    }

    @NotNull
    public static String arrayToSeparatedList(@NotNull double[] array, char separator) {
        StringBuilder result = new StringBuilder();
        for (double b : array) {
            if (!result.isEmpty()) {
                result.append(separator);
            }
            result.append(b);
        }
        return result.toString();
    }

    @NotNull
    public static String arrayToSeparatedList(@NotNull long[] array, char separator) {
        StringBuilder result = new StringBuilder();
        for (long l : array) {
            if (!result.isEmpty()) {
                result.append(separator);
            }
            result.append(l);
        }
        return result.toString();
    }

    @NotNull
    public static String arrayToSeparatedList(@NotNull int[] pArray, char separator) {
        StringBuilder result = new StringBuilder();
        for (int i : pArray) {
            if (!result.isEmpty()) {
                result.append(separator);
            }
            result.append(i);
        }
        return result.toString();
    }

    /**
     * Converts an array of strings into a string with the elements
     * separated by `pSeparator`.
     *
     * @param pArray     the array to be converted
     * @param pSeparator the string separating the elements of the array
     */
    @NotNull
    public static String arrayToSeparatedList(@Nullable String[] pArray, String pSeparator) {
        StringBuilder result = new StringBuilder();
        if (pArray != null) {
            for (int i = 0; i < pArray.length; i++) {
                if (i > 0) result.append(pSeparator);
                result.append(pArray[i]);
            }
        }
        return result.toString();
    }
    
    @NotNull
    public static String arrayToSeparatedAndQuotedList(@Nullable String[] pArray, String pSeparator, String pQuote) {
    	return arrayToSeparatedAndQuotedList(pArray, pSeparator, s -> pQuote + s + pQuote);
    }

    /**
     * Converts an array of strings into a string with the elements
     * separated by `pSeparator`, each element quoted by `pQuote`.
     *
     * @param pArray     the array to be converted
     * @param pSeparator the string separating the elements of the array
     * @param pQuote     the function which quotes each element of the array
     */
    @NotNull
    public static String arrayToSeparatedAndQuotedList(@Nullable String[] pArray, String pSeparator, Function<String, String> pQuote) {
        StringBuilder result = new StringBuilder();
        if (pArray != null) {
            for (int i = 0; i < pArray.length; i++) {
                if (i > 0) {
                    result.append(pSeparator);
                }
                result.append(pQuote.apply(pArray[i]));
            }
        }
        return result.toString();
    }

    /**
     * Converts an array of strings into a string whose elements are divided by
     * the separator string 'pSeparatorString' specified.
     * Like {@link #arrayToSeparatedList(String[], String)} but with the separator first.
     *
     * @param pArray     the array of strings to be converted
     * @param pSeparatorString the string separating the elements of the array
     * @return the string whose elements have been separated
     */
    @NotNull
    public static String arrayToSeparatedList(@Nullable String pSeparatorString, String...pArray) {
        return arrayToSeparatedList(pArray, pSeparatorString);
    }

    /**
     * Converts the contents of a <code>Collection</code> into a single line.
     *
     * @param pCollection the <code>Collection</code> to be converted
     * @param pSeparator  character separating the elements of the <code>Collection</code>
     */
    @NotNull
    public static String collectionToSeparatedList(@NotNull Collection<?> pCollection, String pSeparator) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Object elem : pCollection) {
            if (first) {
                first = false;
            } else {
                result.append(pSeparator);
            }
            result.append(elem);
        }
        return result.toString();
    }

    /**
     * Converts an array into a single line.
     *
     * @param pArray     the array to be converted
     * @param pTransformer to translate each array's element
     * @param pSeparator to separate the transformed array values
     */
    @NotNull
    public static String collectionToSeparatedList(@NotNull String[] pArray, BiFunctionXA<String, Integer, String> pTransformer, String pSeparator) throws InternalServerException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        int pos = -1;
        for (String elem : pArray) {
            pos++;
            String value = pTransformer.apply(elem, pos);
            if (value != null) {
                if (first) {
                    first = false;
                } else {
                    result.append(pSeparator);
                }
                result.append(value);
            }
        }
        return result.toString();
    }

    /**
     * Converts an collection into a single line.
     *
     * @param pCollection to be converted
     * @param pTransformer to translate each collection's element
     * @param pSeparator to separate the transformed collection values
     */
    @NotNull
    public static <T> String collectionToSeparatedList(@NotNull Collection<T> pCollection, BiFunctionXA<T, Integer, String> pTransformer, String pSeparator) throws InternalServerException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        int pos = -1;
        for (T elem : pCollection) {
            pos++;
            String value = pTransformer.apply(elem, pos);
            if (value != null) {
                if (first) {
                    first = false;
                } else {
                    result.append(pSeparator);
                }
                result.append(value);
            }
        }
        return result.toString();
    }


    /**
     * Sanatizes the zip entry name of characters, which are not allowed.
     * Have a look on {@link java.util.zip.ZipOutputStream#putNextEntry(java.util.zip.ZipEntry)} for more details.
     * */
    public static String sanitizeZipEntryName(String entryName){
        return entryName
                .replace(":", "_")
                .replace("*", "_")
                .replace("?", "_")
                .replace("|", "_")
                .replace("<", "_")
                .replace(">", "_")
                .replace("/", "_")
                .replace("\\", "_")
                .replace("\"", "_");
    }

    /**
     * Converts the contents of a <code>Collection</code> into a single line.
     *
     * @param pCollection the <code>Collection</code> to be converted
     * @param pSeparator  character separating the elements of the <code>Collection</code>
     * @param pQuote the character which has to be used to quote the separate elements of the
     *                  collection.
     */
    @NotNull
    public static String collectionToSeparatedList(@NotNull Collection<?> pCollection, char pSeparator, char pQuote) {
        StringBuilder result = new StringBuilder();
        for (Object o : pCollection) {
            if (!result.isEmpty()) {
                result.append(pSeparator);
            }
            result.append(pQuote).append(escapeCSVQuote(o.toString(), pQuote)).append(pQuote);
        }
        return result.toString();
    }

    /**
     * Converts the contents of an <code>Iterator</code> into a separated line.
     *
     * @param pIterator the <code>Iterator</code> to be converted
     * @param pSeparator  character separating the elements of the <code>Iterator</code>
     * @param pQuote the character which has to be used to quote the separate elements of the
     *                  iterator.
     */
    @NotNull
    public static String collectionToSeparatedList(@NotNull Iterator<?> pIterator, char pSeparator, char pQuote) {
        StringBuilder result = new StringBuilder();
        while (pIterator.hasNext()) {
            if (!result.isEmpty()) {
                result.append(pSeparator);
            }
            result.append(pQuote).append(escapeCSVQuote(pIterator.next().toString(), pQuote)).append(pQuote);
        }
        return result.toString();
    }

    /**
     * Concatenates the elements of the `pIterator` with the `pSeparator`.
     */
    @NotNull
    public static String collectionToSeparatedList(@NotNull Iterator<?> pIterator, String pSeparator) {
        StringBuilder result = new StringBuilder();
        while (pIterator.hasNext()) {
            if (!result.isEmpty()) {
                result.append(pSeparator);
            }
            result.append(pIterator.next().toString());
        }
        return result.toString();
    }

    /**
     * Provides a convenient way to produce a hash set from a hand-crafted list.
     * @param pInitialElements to be stuffed into the set.
     * @return a hash set containing the passed in elements if any
     */
    @SafeVarargs
    public static @NotNull <T> HashSet<T> asHashSet(T... pInitialElements) {
        HashSet<T> result = new HashSet<>();
        Collections.addAll(result, pInitialElements);
        return result;
    }

    
    @NotNull
    public static String collectionToSeparatedList(@NotNull Collection<?> pCollection, @NotNull String pSeparator, @Nullable String pQuote) {
        Iterator<?> it = pCollection.iterator();
        if (!it.hasNext()) return "";
        if (pQuote == null) pQuote = ""; else assert pQuote.length() == 1 : "quote too long";
        StringBuilder result = new StringBuilder();
        while (it.hasNext()) {
            if (!result.isEmpty()) result.append(pSeparator);
            result.append(pQuote).append(it.next().toString()).append(pQuote);
        }
        return result.toString();
    }
    
    @NotNull
    public static String collectionToSeparatedList(@NotNull String[] pCollection, @NotNull String pSeparator, @Nullable String pQuote) {
        if (pCollection.length == 0) return "";
        if (pQuote == null) pQuote = ""; else assert pQuote.length() == 1 : "quote too long";
        StringBuilder result = new StringBuilder();
        for (String string : pCollection) {
            if (!result.isEmpty()) result.append(pSeparator);
            result.append(pQuote).append(string).append(pQuote);
        }
        return result.toString();
    }

    /**
     * Like {@link #collectionToSeparatedList(String[], String, String)}.
     * <p>
     * To allow referencing the possible values of an enumeration class in a static context,
     * e.g. within a static class property.
     *
     * @param pEnumClass to obtain all possible enum values from.
     * @param pSeparator to separate the elements of the `pArray`
     * @param pQuote
     * @return the elements of the `pArray` joined by the `pSeparator`
     */
    @NotNull

    public static String collectionToSeparatedList(@NotNull Class<? extends Enum> pEnumClass, @NotNull String pSeparator, @Nullable String pQuote) {
        return collectionToSeparatedList(EnumSet.allOf(pEnumClass), pSeparator, pQuote);
    }

    /** Returns a copy of `pPossibleValues` without the deprecated constants. */
    @NotNull
    public static <T extends Enum<T>> EnumSet<T> nonDeprecatedConstants(@NotNull EnumSet<T> pPossibleValues) {
        var result = pPossibleValues.clone();
        if (!pPossibleValues.isEmpty()) result.removeIf(deprecatedConstants(pPossibleValues.iterator().next().getDeclaringClass())::contains);
        return result;
    }

    /**
     * Returns a set of enumeration constants that are not deprecated.
     */
    @NotNull

    public static <T extends Enum<T>> EnumSet<T> nonDeprecatedConstants(@NotNull Class<T> pEnumClass) {

        EnumSet<T> result = EnumSet.noneOf(pEnumClass);
        for (Field field : pEnumClass.getDeclaredFields()) {
            if (field.isEnumConstant() && !field.isAnnotationPresent(Deprecated.class)) result.add(Enum.valueOf(pEnumClass, field.getName()));
        }
        return result;
    }

    /** Returns a set of enumeration constants that are deprecated. */
    @NotNull

    public static <T extends Enum<T>> EnumSet<T> deprecatedConstants(@NotNull Class<T> pEnumClass) {
        EnumSet<T> result = EnumSet.noneOf(pEnumClass);
        for (Field field : pEnumClass.getDeclaredFields()) {
            if (field.isEnumConstant() && field.isAnnotationPresent(Deprecated.class)) result.add(Enum.valueOf(pEnumClass, field.getName()));
        }
        return result;
    }

    /** Replies if an enumeration constant is deprecated. */
    public static <T extends Enum<T>> boolean isDeprecatedEnumValue(@NotNull T pValue) {
        for (Field field : pValue.getClass().getDeclaredFields()) {
            if (field.isEnumConstant() && field.isAnnotationPresent(Deprecated.class) && Enum.valueOf(pValue.getClass(), field.getName()) == pValue) return true;
        }
        return false;
    }

    /**
     * Like {@link Enum#valueOf(Class, String)} but does not throw and additionally allows parameter pName to be null.
     *
     * @return null if the enum value doesn't exist
     */

    @Nullable
    public static <T extends Enum<T>> T safeValueOf(@NotNull Class<T> pEnum, @Nullable String pName) {
        try {
            return Enum.valueOf(pEnum, pName);
        } catch (NullPointerException | IllegalArgumentException ignored) {
            // empty
        }
        return null;
    }

    /**
     * Like {@link Enum#valueOf(Class, String)} but does not throw and additionally allows parameter pName to be null.
     *
     * @param pEnum         class of required enum value
     * @param pName         string of desired enum value
     * @param pDefaultValue default value to compute when string doesn't exist
     * @return pDefaultValue if.enum value doesn't exist
     */

    @NotNull
    public static <T extends Enum<T>> T safeValueOf(@NotNull Class<T> pEnum, @Nullable String pName, @NotNull T pDefaultValue) {
        T result = pName == null ? null : safeValueOf(pEnum, pName);
        return result == null ? pDefaultValue : result;
    }

    /**
     * Translates the value given to a translated string by using `pMessageBundle`
     * and substitutes the received parameters in.
     *
     * @param pMessageBundle providing the translation for `pToTranslate`
     * @param pToTranslate   to be used for getting the translation
     * @param pArguments arguments by which to replace argument placeholders in`pToTranslate`, if any
     * @return translated and substituted `pToTranslate`
     */

    @NotNull

    public static String format(@NotNull ResourceBundle pMessageBundle, @NotNull String pToTranslate, @Nullable Object... pArguments) {
        return MessageFormat.format(escapeMessageFormatPattern(pMessageBundle.getString(pToTranslate)), pArguments);
    }

    /**
     * Substitutes the received parameters in `pToTranslate`.
     *
     * @param pToTranslate already translated string
     * @param pArguments arguments by which to replace argument placeholders in`pToTranslate`, if any
     * @return `pToTranslate` with parameters substituted if any
     */

    @NotNull
    public static String format(@NotNull String pToTranslate, @Nullable Object... pArguments) {
        return MessageFormat.format(escapeMessageFormatPattern(pToTranslate), pArguments);
    }

    /**
     * Escapes single quotes ` ' ` in `pPattern` by doubling them, thus preserving single quotes, and quotes
     * each `{` that does not start a replacement parameter.
     * From Java doc of {@link MessageFormat} "Within a String, a pair of single quotes can be used to quote any
     * arbitrary characters except single quotes. For example, pattern string "'{0}'
     * represents string "{0}", not a FormatElement."
     *
     * @param pPattern to be adjusted
     * @return Adjusted MessageFormat pattern
     */

    @NotNull
    public static String escapeMessageFormatPattern(@NotNull String pPattern) {
        if (pPattern.indexOf('\'') == -1 && pPattern.indexOf('{') == -1) return pPattern;
        StringBuilder result = new StringBuilder();
        StringBuilder quoted = new StringBuilder("'");
        for (int i = 0; i < pPattern.length(); i++) {
            char next = pPattern.charAt(i);
            if (next == '{') {
                // If one or two digits followed by a } follow we have a parameter
                if (pPattern.length() > i + 2 && pPattern.charAt(i + 1) >= '0' && pPattern.charAt(i + 1) <= '9' && (pPattern.charAt(i + 2) == '}' || pPattern.length() > i + 3 && pPattern.charAt(i + 2) >= '0' && pPattern.charAt(i + 2) <= '9' && pPattern.charAt(i + 3) == '}')) {
                    if (quoted.length() > 1) {
                        result.append(quoted).append('\'');
                        quoted.setLength(1);
                    }
                    result.append('{');
                } else {
                    quoted.append('{');
                }
            } else {
                if (quoted.length() > 1) {
                    result.append(quoted).append('\'');
                    quoted.setLength(1);
                }
                if (next == '\'') result.append('\'').append('\'');
                else result.append(next);
            }
        }
        if (quoted.length() > 1) {
            result.append(quoted).append('\'');
            quoted.setLength(1);
        }
        return result.toString();
    }

    /**
     * Converts an StringTokenizer into a Vector by using its tokens.
     *
     * @param pTokenizer the StringTokenizer whose tokens are collected in a vector
     * @return a Vector with the tokens from `pTokenizer`
     */
    @NotNull
    public static Vector<String> tokensToVector(@NotNull StringTokenizer pTokenizer) {
        Vector<String> result = new Vector<>();
        while (pTokenizer.hasMoreTokens()) {
            result.add(pTokenizer.nextToken());
        }
        return result;
    }

    /**
     * Converts a separated list (e.g. comma separated) into a `TreeSet` instance by using each token
     * as a set element.
     *
     * @param pString  the string to be split into tokens
     * @param pSeparators the string consisting of the possible separators between the elements without any
     *               possible whitespace surrounding them, e.g. ",;"
     * @return the tokens of `pString`, or null if there are none
     */
    @Nullable
    public static TreeSet<String> separatedListToTreeSet(@Nullable String pString, @NotNull String pSeparators) {
        return separatedListToTreeSet(pString, pSeparators, false);
    }

    /**
     * Converts a separated list (e.g. comma separated) into a `TreeSet` instance by using each token
     * as a set element.
     *
     * @param pString  the string to be split into tokens
     * @param pSeparators the string consisting of the possible separators between the elements without any possible whitespace surrounding them, e.g. ",;"
     * @param pTokenTrim  if <code>true</code> each token is trimmed via {@link String#trim()}
     * @return the tokens of `pString`, or null if there are none
     */
    @Nullable
    public static TreeSet<String> separatedListToTreeSet(@Nullable String pString, @NotNull String pSeparators, boolean pTokenTrim) {
        if (pString == null) return null;
        TreeSet<String> result = new TreeSet<>();
        StringTokenizer tokenizer = new StringTokenizer(pString, pSeparators);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (pTokenTrim) result.add(token.trim());
            else result.add(token);
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Like {@link String#trim()} but for a {@link StringBuilder}.
     *
     * @param pBuffer I/O
     * @return same object as `pBuffer` in the last state
     */
    @NotNull
    public static StringBuilder trim(@NotNull StringBuilder pBuffer) {
        int start = 0;
        int length = pBuffer.length();
        while (start < length && Character.isWhitespace(pBuffer.charAt(start))) {
            start++;
        }
        if (start > 0) pBuffer.delete(0, start);

        final int oldLength = pBuffer.length();
        int end = oldLength - 1;
        while (end >= 0 && Character.isWhitespace(pBuffer.charAt(end))) {
            end--;
        }
        if (end < oldLength - 1) {
            pBuffer.delete(end + 1, oldLength);
        }
        return pBuffer;
    }

    @NotNull
    public static String replaceWhitespaceWithSpace(@NotNull String pString) {

        String trimmed = pString.trim();
        int length = trimmed.length();
        int i;
        boolean zWhitespacePending = false;
        StringBuilder result = new StringBuilder();
        for (i = 0; i < length; i++) {
            char next = trimmed.charAt(i);
            if (!Character.isWhitespace(next)) {
                result.append(next);
                zWhitespacePending = false;
            } else if (!zWhitespacePending) {
                result.append(' ');
                zWhitespacePending = true;
            }
        }
        return result.toString();
    }

    /**
     * Replaces `pToReplace` at all its occurrences in `pInput` with `pReplacement`.
     * <p>
     * Case is ignored.
     *
     * @param pInput the string where the replacements take place.
     * @param pToReplace is the string which is to be replaced by `pReplacement`. Case-insensitive.
     * @param pReplacement is replacing `pToReplace`. May be <code>null</code>.
     * @return new version of `pInput` with values replaced
     */
    @NotNull
    public static String replaceStringIgnoreCase(@NotNull String pInput, @Nullable String pToReplace, @Nullable String pReplacement) {
        return replaceStringBuilder(new StringBuilder(pInput), pToReplace, pReplacement, true).toString();
    }

    /**
     * Returns the effective resolution of the system timer in milliseconds calculated from five samples.
     * Lasts approx. half a second.
     *
     */
    public static long getSystemTimerResolution() {
        final int SAMPLES = 5;
        long start;
        long end;
        long sum = 0;

        for (int i = 0; i < SAMPLES; i++) {
            start = System.currentTimeMillis();
            do {
                end = System.currentTimeMillis();
            } while (end == start); // Do nothing
            sum += end - start;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // empty
            }
        }

        return Math.round((double) sum / (double) SAMPLES);
    }

    public static <T> void addToCollection(@NotNull Collection<T> pCollection, @NotNull Iterator<T> pIterator) {
        while (pIterator.hasNext()) pCollection.add(pIterator.next());
    }

    /** Converts an &-separated parameter string of key=value pairs into a Map. */
    @NotNull
    public static Map<String, String> paramStringToMap(@NotNull String pParamString) {
        Map<String, String> result = new Hashtable<>();
        for (StringTokenizer tokenizer = new StringTokenizer(pParamString, "&"); tokenizer.hasMoreTokens(); ) {
            String s = tokenizer.nextToken();
            int i = s.indexOf('=');
            result.put(s.substring(0, i), decodeURLString(s.substring(i + 1)));
        }
        return result;
    }

    /** Converts a Map into an &-separated parameter string of key=value pairs. */
    @NotNull
    public static String mapToParamString(@NotNull Map<String, String> pMap) {
        StringBuilder result = new StringBuilder();
        for (String key : pMap.keySet()) {
            if (!result.isEmpty()) result.append('&');
            result.append(key).append('=').append(encodeURLString(pMap.get(key)));
        }
        return result.toString();
    }

    /*________________________________________________________________
     * Misc
     */

    /**
     * Removes all trailing characters of pString whose code is at most that of a space,
     * i.e. trailing whitespace and control characters.
     *
     * @param pString the string whose trailing characters are to be removed.
     */
    @NotNull
    public static String trimTrailing(@NotNull String pString) {
        int index = pString.length();
        while (index > 0 && pString.charAt(index - 1) <= 32) {
            index--;
        }
        if (index < pString.length()) {
            return pString.substring(0, index);
        }
        return pString;
    }

    /**
     * Returns the index of the first occurrence of `pTag` in `pBuffer` that is not inside an
     * HTML comment, or `-1` if there is none.
     *
     * @param pTag
     * @param pBuffer
     */
    public static int findTagOutsideOfHTMLComment(String pTag, CharSequence pBuffer) {
        return findTagOutsideOfHTMLComment(pTag, pBuffer, 0);
    }

    /**
     * Returns the index of the first occurrence of `pTag` in `pBuffer` at or after `pStart` that is not inside an
     * HTML comment, or `-1` if there is none.
     *
     * @param pTag
     * @param pBuffer
     * @param pStart where to start searching, index is inclusive.
     */
    public static int findTagOutsideOfHTMLComment(@NotNull String pTag, @NotNull CharSequence pBuffer, int pStart) {
        int start = pStart;
        while (true) {
            // find tag pTag
            int indexOfIllegalTag = indexIn(pBuffer, pTag, start);
            if (indexOfIllegalTag == -1) {
                return -1;
            }

            // skip occurrences inside an HTML comment
            int commentIndex = lastIndexIn(pBuffer, "<!--", indexOfIllegalTag, true);
            if (commentIndex != -1) {
                int commentIndex2 = lastIndexIn(pBuffer, "-->", indexOfIllegalTag, true);
                if (commentIndex2 <= commentIndex) {
                    start = indexOfIllegalTag + pTag.length();
                    continue;
                }
            }
            return indexOfIllegalTag;
        }
    }

    /**
     * Converts the given integer number into a human readable letter string, using a-z as `digits`.
     */
    @NotNull
    public static String toLetterString(long pInt, int pRadix) {
        if (pRadix < 2 || pRadix > 26) {
            pRadix = 10;
        }
        char[] buf = new char[65];
        int charPos = 64;
        boolean negative = pInt < 0;
        if (!negative) {
            pInt = -pInt;
        }
        while (pInt <= -pRadix) {
            buf[charPos--] = (char) ('a' - pInt % pRadix);
            pInt = pInt / pRadix;
        }
        buf[charPos] = (char) ('a' - pInt);
        if (negative) {
            buf[--charPos] = '-';
        }
        return new String(buf, charPos, (65 - charPos));
    }


    @Nullable
    public static BigDecimal zeroAwareStripTrailingZeros(@Nullable BigDecimal value) {
        if (value == null) {
            return null;
        }
        return value.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : value.stripTrailingZeros();
    }

    /**
     * Returns the digest not as bytes but as {@link BigInteger} in radix 36, i.e. all digits and nearly
     * the whole US-ASCII alphabet.
     */
    @NotNull
    public static String digestAsString(@NotNull MessageDigest pDigest) {
        byte[] digest = pDigest.digest();
        if (digest[0] < 0) {
            byte[] positiveDigest = new byte[digest.length + 1];
            System.arraycopy(digest, 0, positiveDigest, 1, digest.length);
            digest = positiveDigest;
        }
        BigInteger digestValue = new BigInteger(digest);
        return digestValue.toString(36);
    }

    @NotNull
    public static String createRandomPassword(int pLength) {
        StringBuilder result = new StringBuilder();
        do {
            result.append(new BigInteger(128, sRandom).toString(36));
        } while (result.length() < pLength);
        return result.substring(0, pLength);
    }

    /**
     * Wraps the parameter in a regular expression-encoding \Q ... \E block,
     * protecting special characters inside the string.
     * The string can contain inner \E sequences, too.
     * <p>
     * Like:
     * {@linkplain Pattern#quote}.
     */
    @NotNull

    public static String wrapInRegularExpressionQEQuotes(@NotNull String pPattern) {
        String result = pPattern;
        // At each inner \E: let it close the quote, add an escaped backslash and reopen the quote before the E
        int index = -1;
        while ((index = pPattern.indexOf("\\E", index + 1)) > -1) {
            pPattern = pPattern.substring(0, index + 2) + "\\\\\\Q" + pPattern.substring(index + 1);
        }

        // Wrap in \Q...\E
        result = "\\Q" + pPattern + "\\E";
        return result;
    }

    /**
     * Collects the JAR file names for the specified attribute from the <code>MANIFEST.MF</code> of all JAR
     * files in any of the specified library directories.
     */
    @SafeVarargs
    @NotNull
    public static String getJARInfo(@NotNull String pManifestAttributeName, @NotNull Pair<ServletContext, String>... pLibDirectories) {
        TreeMap<String, TreeSet<String>> result = new TreeMap<>();
        for (Pair<ServletContext, String> libDirectory : pLibDirectories) {
            String realPath = libDirectory.mFirst.getRealPath(libDirectory.mSecond);
            if (realPath == null) continue;  // The folder lies outside what the container serves
            File dir = new File(realPath);

            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles((dir1, name) -> {
                    String nameLower = name.toLowerCase();
                    return nameLower.endsWith(".jar") || nameLower.endsWith(".zip");
                });
                if (files == null) continue;

                for (File file : files) {
                    try (JarInputStream jis = new JarInputStream(new FileInputStream(file))) {
                        Manifest jarManifest = jis.getManifest();
                        if (jarManifest != null) {
                            String manifestAttributeValue = jarManifest.getMainAttributes().getValue(pManifestAttributeName);
                            if (manifestAttributeValue != null) {
                                TreeSet<String> versions = result.computeIfAbsent(manifestAttributeValue, k -> new TreeSet<>((s1, s2) -> s1.substring(0, s1.length() - 4).toLowerCase().compareTo(s2.substring(0, s2.length() - 4).toLowerCase())));
                                versions.add(file.getName());
                            }
                        }
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }
        if (result.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String manifestAttribute : result.keySet()) {
            sb.append('[').append(manifestAttribute).append("]: ");
            boolean firstFileName = true;
            for (String firstJarFileName : result.get(manifestAttribute)) {
                if (firstFileName) {
                    firstFileName = false;
                } else {
                    sb.append(", ");
                }
                sb.append(firstJarFileName);
            }
            sb.append("; ");
        }
        return sb.toString();
    }

    public static @NotNull String getPlatform(String pPrefix) {
        StringBuilder buf = new StringBuilder();
        try {
            List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
            for (String s: arguments) if (s.toLowerCase().startsWith("-xm")) buf.append(buf.isEmpty() ? " (" : " ").append(s);
            if (!buf.isEmpty()) buf.append(')');
        } catch (SecurityException e) {
            // empty
        }
        return pPrefix + " platform: " + System.getProperty("java.vm.name") + ' ' + System.getProperty("java.vm.version") + " by " + System.getProperty("java.vm.vendor") + buf + " in '" + System.getProperty("java.home") + "' on " + System.getProperty("os.name") + " (" + System.getProperty("os.version") + ") " + System.getProperty("os.arch");
    }
}
