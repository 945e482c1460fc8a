package com.mitevik.lui.model;

import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class ListservListHeaderUtil {
    private ListservListHeaderUtil() {
    }
    

    public static CaseIgnoringStringList getTopicsFromHeader(final String listheader){
        final ListservListHeaderParser parser = new ListservListHeaderParser(null, listheader, null);
        return parser.getmKeywordValues().get(ListservListHeaderKeyword.TOPICS);
    }
    
    public static String getTitleFromHeader(final String listheader) {
        
        // Lines are split on both CR and LF, so CRLF, CR-only and LF-only headers all work.
        final StringTokenizer st = new StringTokenizer(listheader, "\r\n");
        while (st.hasMoreTokens()) {
            final String keywordAndValue = st.nextToken().trim();
            // The first line starting with "* " that has text after it gives the title. A bare "*
            // " is skipped, and an empty string is returned when nothing matches.
            if (keywordAndValue.startsWith("* ") && keywordAndValue.length() > 2) {
                return keywordAndValue.substring(2).trim();
            }
        }
        
        return "";
    }
    
    public static boolean isMailMergeYes(final String listheader) {
        // The whole header is upper-cased, so both keyword and value match case-insensitively.
        // Only the first MAIL-MERGE entry decides.
        final Iterator<String> mailMergeEntries = getHeaderEntries(listheader.toUpperCase(), "* MAIL-MERGE=");
        return  mailMergeEntries.hasNext() && "YES".equals(mailMergeEntries.next());
    }
    
    public static Iterator<String> getHeaderEntries(final String iListHeader, final String iKeyword) {
        final Vector<String> entries = new Vector<String>();
        // Starting at -1 makes the first search begin at index 0.
        int searchFrom = -1;
        int startIdx;
        int endIdx;
        // Each search continues after the end of the previous entry's line
        while (-1 < (startIdx = iListHeader.indexOf(iKeyword, searchFrom + 1))) {
            // An entry ends at the next CR. Failing that it ends at the next LF, or at the end of
            // the text.
            endIdx = iListHeader.indexOf('\r', startIdx);
            if (endIdx == -1) {
                endIdx = iListHeader.indexOf('\n', startIdx);
                if (endIdx == -1) {
                    endIdx = iListHeader.length();
                }
            }
            final String entry = iListHeader.substring(
                startIdx + iKeyword.length(), 
                endIdx
            ).trim();
            // Keywords with only blanks after them are dropped. For example, "* MAIL-MERGE=
            // Yes\r\n" yields "Yes".
            if (entry.length() > 0) {
                entries.add(entry);
            }
            // The next search starts after this entry's line end, so repeated keywords are
            // collected in order.
            searchFrom = endIdx;
        }
        
        return entries.iterator();
    }
    
    /**
     * Retrieves the name column for the list from its current list header.
     * @param iListName
     * @param iConnector
     * @return the value of NAME() in the DBMS keyword if DBMS is set to Yes, or
     *  NAME otherwise
     * @throws ListservConnection.ListservIOException
     * @throws ListservConnection.NoListservDefinedException
     * @throws ZXListNotFoundAtLISTSERVException
     * @throws ListservConnection.BadListservPasswordException
     * @throws ListservConnection.BadListservCommandException
     * @throws ListservConnection.MissingListservPasswordException
     */
    public static String getNameHeaderForList(final String iListName, final UserLevelListservConnector iConnector) 
        throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, ZXListNotFoundAtLISTSERVException,
        ListservConnection.BadListservPasswordException, ListservConnection.BadListservCommandException, ListservConnection.MissingListservPasswordException {
        final ListservListInfo header = iConnector.getListHeaderFromAdminListserv(iListName);
        return getNameFromListInfo(header);
    }

    public static String getNameFromListInfo(final ListservListInfo iHeader) {
        final CaseIgnoringStringList dbmsValues =
            iHeader.getValuesForKeyword(ListservListHeaderKeyword.DBMS);
        boolean answerYes = false;
        // The NAME(...) column is used only when the DBMS values also include Yes. Otherwise, or
        // without DBMS, the result is "NAME".
        String nameStr = "NAME";
        if (dbmsValues != null) {
            for (final Iterator<String> i = dbmsValues.iterator(); i.hasNext();) {
                final String value = i.next();
                if ("Yes".equalsIgnoreCase(value)) {
                    answerYes = true;
                }
                else if (value.toUpperCase().startsWith("NAME(")) {
                    final int closeParen = value.indexOf(')');
                    // For example, "NAME(FULLNAME)" yields "FULLNAME".
                    nameStr = value.substring("NAME(".length(), closeParen);
                }
            }
            if (!answerYes || nameStr == null) {
                nameStr = "NAME";
            }
        }

        return nameStr;
    }

    /**
     * Looks for the presence and value of the header "Maestro-List-ID: " in the list header.  Returns its value if found, null otherwise.
     * @param iListHeader
     * @return the list ID, or null if the header is absent
     */
    public static String parseIDFromListHeader(final String iListHeader) {
        final String keyWord = "Maestro-List-ID: ";
        final int idStart = iListHeader.indexOf(keyWord);
        
        if (idStart < 0) {
            return null;
        }
        
        final int valueStart = idStart + keyWord.length();
        // The value runs up to the next CRLF after the keyword. Failing that it runs up to the
        // next LF, or to the end of the text.
        int valueEnd = iListHeader.indexOf("\r\n", valueStart);
        if (valueEnd == -1) {
            valueEnd = iListHeader.indexOf('\n', valueStart);
            if (valueEnd == -1) {
                valueEnd = iListHeader.length();
            }
        }
        return iListHeader.substring(valueStart, valueEnd);
    }
}
