/*
 * Parses a LISTSERV error report into per-keyword entries pairing the rejected value with its
 * messages, collected in mErrors. The constructor reads the report line by line. A line of the
 * form "* KEYWORD=value" opens a block, and the following error, warning or indented lines gather
 * into it. addErrorForKeyword stores each finished block under its keyword.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.hosted.model.it030.HostedListservList;

import java.util.EnumMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * - ZXListKeywordsFoundInvalidByLISTSERVException:
 *
 *   This exception is thrown if LISTSERV reports that the header keywords contain
 *   invalid values.
 */
public class ZXListKeywordsFoundInvalidByLISTSERVException extends HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException
{
    /**
     * One reported problem: the rejected value, plus the block's message lines, each trimmed and
     * ending in CR LF.
     */
    public static class ZKeywordValueError
    {
        /** Wrong value causing error */
        public final String mWrongValue;

        /** Error message */
        public final String mErrorMessage;

        /** Creates an error entry */
        public ZKeywordValueError(String pWrongVal, String pErrMsg)
        {
            mWrongValue = pWrongVal;
            mErrorMessage = pErrMsg;
        }
    }

    /** Introduction text for error message of LISTSERV */
    public static final String INTRO = "The following problems have been detected in the list header:";

    /** List errors and missing fields */
    public final EnumMap<ListservListHeaderKeyword, Vector<ZKeywordValueError>> mErrors = new EnumMap<ListservListHeaderKeyword, Vector<ZKeywordValueError>>(ListservListHeaderKeyword.class);

    public ZXListKeywordsFoundInvalidByLISTSERVException(String pMsg)
    {
        super(pMsg);

        // Tokenizing on both CR and LF returns no empty tokens, so blank lines never close a
        // keyword block.
        StringTokenizer msgLines = new StringTokenizer(pMsg, "\r\n");
        StringBuffer    value;
        ListservListHeaderKeyword field = null;
        // While lineIsKeyword is true, field, wrongValue and value hold the open block until it is
        // flushed.
        boolean         lineIsKeyword = false;
        String          wrongValue = null;
        value = new StringBuffer();
        for (; msgLines.hasMoreTokens(); )
        {
            String  line = msgLines.nextToken();
            if (line.startsWith("* "))
            {
                // A new keyword line first flushes the previous block, so each block becomes its
                // own entry.
                if (lineIsKeyword)
                {
                    addErrorForKeyword(field, wrongValue, value.toString());
                    value = new StringBuffer();
                }

                // Keyword line has the form "* KEYWORD=value"
                int pos = line.indexOf('=');
                // For "* KEYWORD=abc", keywordName is "KEYWORD" and wrongValue is "abc".
                String keywordName = line.substring("* ".length(), pos);
                try
                {
                    field = ListservListHeaderKeyword.byName(keywordName);
                } catch (ListservListHeaderKeyword.InvalidKeywordNameException e)
                {
                    // An unrecognised keyword name ends parsing with an Error.
                    throw new Error();
                }
                wrongValue = line.substring(pos + 1);

                lineIsKeyword = true;
            }
            else if (lineIsKeyword)
            {
                // Only lines starting with "Error: ", "Warning: " or seven spaces belong to the
                // block. Any other line closes it and is itself dropped.
                if (!line.startsWith("Error: ") && !line.startsWith("Warning: ") && !line.startsWith("       "))
                {
                    addErrorForKeyword(field, wrongValue, value.toString());
                    value = new StringBuffer();
                    lineIsKeyword = false;
                }
                else
                {
                    value.append(line.trim()).append("\r\n");
                }
            }
        }
        // Flushes a block still open when the report ends.
        if (lineIsKeyword)
        {
            addErrorForKeyword(field, wrongValue, value.toString());
        }
    }

    private void addErrorForKeyword(ListservListHeaderKeyword pKeyword, String pWrongValue, String pErrorMsg)
    {
        // A keyword reported more than once gets all its entries in one Vector, in report order.
        Vector<ZKeywordValueError> fieldErrors = mErrors.get(pKeyword);
        if (fieldErrors == null)
        {
            fieldErrors = new Vector<ZKeywordValueError>();
            mErrors.put(pKeyword, fieldErrors);
        }

        fieldErrors.add(new ZKeywordValueError(pWrongValue, pErrorMsg));
    }
}
