/*
 * Turns the text of a legacy list header into a keyword-to-values map, and then into a
 * ListservListHeaderWrapper. The constructor splits the text into lines and runs each one through
 * a small character state machine. It records "KEYWORD= value,value" pairs in mKeywordValues,
 * gathers free-text lines as the description and tracks .HH ON/OFF hiding. A caller then runs
 * parseKeywordSemanticsForImport, verifyKeywordSemanticsForCompatibility or
 * makeKeywordValuesCompatible; each checks or rewrites the map and then calls
 * prepareListservListHeader. That method feeds the map through a fixed chain of per-keyword
 * translators that share mListHeader. Values the model cannot hold go to the header's custom
 * settings, and notes for the user collect in mImportMessages.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.ListservListDigestSettingsForm;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveIntervalType;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveViewableByType;
import com.mitevik.lui.hosted.model.it019.ListservListAttachmentsType;
import com.mitevik.lui.hosted.model.it019.ListservListBounceAutomation;
import com.mitevik.lui.hosted.model.it019.ListservListBounceHandlingType;
import com.mitevik.lui.hosted.model.it019.ListservListConfirmationType;
import com.mitevik.lui.hosted.model.it019.ListservListCustomHeaderSettings;
import com.mitevik.lui.hosted.model.it019.ListservListDigestSettings;
import com.mitevik.lui.hosted.model.it019.ListservListFileRotation;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListProbing;
import com.mitevik.lui.hosted.model.it019.ListservListReplyToType;
import com.mitevik.lui.hosted.model.it019.ListservListSizeUnitType;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.ListservListType;
import com.mitevik.lui.hosted.model.it019.ListservListVisibility;
import com.mitevik.lui.hosted.model.it019.ListservUserGroup;
import com.mitevik.lui.hosted.model.it019.ListservUserGroupList;
import com.mitevik.lui.hosted.model.it019.ListservUserRole;
import com.mitevik.lui.hosted.model.it019.MiscOption;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ListservListHeaderUtil;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Special parser which processes keywords from the header section
 * of a legacy ListServ file.  
 * Used in creating new ListservList instances during migration from ListServ.
 */
public class ListservListHeaderParser {
    
    
    /**
     * States of the per-line scanner: between words, inside an unquoted word, or inside a
     * double-quoted value whose spaces are kept.
     */
    private enum ParseState {
        LOOK_FOR_NEXT_WORD,
        LOOK_FOR_WORD_END,
        LOOK_FOR_CLOSING_QUOTE,
        SKIP_WHITESPACE
    }
    
    /**
     * Whether the scanner is looking for a keyword name or collecting values for the keyword just
     * found. Whitespace after a value drops it back to KEYWORD, so a later word on the same line
     * can start a new keyword.
     */
    private enum ParseMode {
        KEYWORD,
        VALUE;
    }
    
    /**
     * Carries the user messages that explain why a header was refused. The no-argument form is
     * thrown by verifyKeywordSemanticsForCompatibility, so its catchers get null from getMessages.
     */
    public static class ZXIncompatibleListHeaderException extends Exception {
        private final Vector<ZImportMessage> mMessages;
        
        public ZXIncompatibleListHeaderException(Vector<ZImportMessage> inTransferMessages) {
            mMessages = inTransferMessages;
        }
        
        public ZXIncompatibleListHeaderException() {
            mMessages = null;
        }
        
        /**
         * Returns null rather than an empty iterator when the exception was built without
         * messages, so callers must check before iterating.
         */
        public Iterator<ZImportMessage> getMessages() {
            return (mMessages != null) ? mMessages.iterator() : null;
        }
    }
    
    // these fields set during construction
    private final String mListName;
    /**
     * Taken from the raw header text by ListservListHeaderUtil, apart from the keyword scan, and
     * copied into every wrapper that prepareListservListHeader builds.
     */
    private final String mListTitle;
    /**
     * Values for each keyword, in the order they appeared on the header lines. A keyword repeated
     * on several lines appends to the same list. As an EnumMap it iterates keys in enum
     * declaration order, which getKeywords exposes.
     */
    private final EnumMap<ListservListHeaderKeyword,CaseIgnoringStringList> 
            mKeywordValues = new EnumMap<ListservListHeaderKeyword,CaseIgnoringStringList>(
                            ListservListHeaderKeyword.class);
    /**
     * May be null. The Notebook and Digest translators then skip comparing folders against the
     * hub's archive folder.
     */
    private final CacheScopeHubSettings mHubSettings;
    
    // these fields set during keyword parsing
    private ListservListHeaderWrapper mListHeader;
    /**
     * Set by parseKeywordSemanticsForImport when DBMS holds Yes among several values, or when
     * SUB_LISTS is present. It is set before the exception is thrown, so callers can still read it
     * after catching.
     */
    private boolean mListDBMSBacked;
    /**
     * Created only when the first message is added, so getmImportMessages returns null when
     * nothing was noted. Messages come from the Validate and Digest translators.
     */
    private Vector<ZImportMessage> mImportMessages;
    /**
     * Stays null until a description line is seen, and getListDescription returns null in that
     * case.
     */
    private StringBuilder mListDescription;
    /**
     * Switched on and off by "* .HH ON" and "* .HH OFF" lines and carried from line to line. Text
     * between them is kept out of the description, while keywords on those lines are still parsed.
     */
    private boolean mHeaderSectionHidden;
    /**
     * Cleared after the first line longer than two characters. The check runs before the clear, so
     * that line itself never enters the description.
     */
    private boolean mFirstNonBlankLine = true;
    
    
    /**
     * All scanning happens here, so the keyword map and the description are complete once the
     * constructor returns. The wrapper is built later by one of the semantic methods.
     */
    public ListservListHeaderParser(String inListName, String inListHeaderText,
                                    CacheScopeHubSettings inHubSettings) {
        mListName = inListName;
        mHubSettings = inHubSettings;
        mListTitle = ListservListHeaderUtil.getTitleFromHeader(inListHeaderText);
        
        // StringTokenizer merges consecutive CR and LF characters, so empty lines never reach
        // parseHeaderLine and never affect mFirstNonBlankLine. Example: "* Title\r\n\r\n* Send=
        // Public" yields just two lines.
        StringTokenizer st = new StringTokenizer(inListHeaderText, "\r\n");
        while (st.hasMoreTokens()) {
            parseHeaderLine(st.nextToken());
        }
    }

    /**
     * Null until prepareListservListHeader has run, directly or through one of the semantic
     * methods.
     */
    public ListservListHeaderWrapper getmListHeader() {
        return mListHeader;
    }

    public Vector<ZImportMessage> getmImportMessages() {
        return mImportMessages;
    }

    /**
     * Scans one line character by character. A word followed by '=' (directly or after spaces)
     * that names a known keyword switches to value mode. Each value then ends at ',', at
     * whitespace, at a closing ')' or at the end of the line, and is appended to that keyword's
     * list. Example: "* Send= Editor,Hold Review= Owners" records Send as [Editor, Hold] and
     * Review as [Owners]. A line that ends inside a non-keyword word is a candidate description
     * line.
     */
    private void parseHeaderLine(String inHeaderLine) {
        int length = inHeaderLine.length();
        int i = 0, wordStart = 0;
        ParseMode parseMode = ParseMode.KEYWORD;
        ParseState parseState = ParseState.LOOK_FOR_NEXT_WORD;
        // Reset for each line, so values never attach to a keyword found on an earlier line.
        ListservListHeaderKeyword keyword = null;

        // The keyword lookahead can also move i, letting the loop jump past spaces and the '=' in
        // one step.
        while (i < length) {
            char c = inHeaderLine.charAt(i);
            switch (parseState) {
                case LOOK_FOR_NEXT_WORD:
                    // Leading '*' marks and whitespace between words are skipped, so the comment
                    // prefix of header lines never becomes part of a word.
                    if ((c == '*') || Character.isWhitespace(c)) {
                        break;
                    }
                    
                    wordStart = i;
                    // A quoted value is taken whole, spaces included, up to the next double quote.
                    if (c == '"') {
                        parseState = ParseState.LOOK_FOR_CLOSING_QUOTE;
                        break;
                    }
                    
                    parseState = ParseState.LOOK_FOR_WORD_END;
                    break;
                case LOOK_FOR_WORD_END:
                    if (Character.isWhitespace(c)) {
                        if (parseMode == ParseMode.KEYWORD) {
                            // whitespace after a word in keyword mode may be the end
                            // of a keyword, such as "KEYWORD1 =", so we look ahead past
                            // the whitespace and see whether an '=' follows
                            int j = i;
                            do {
                                // Past the end of the line the lookahead yields '\0'. That is not
                                // whitespace, so the loop stops.
                                c = (++j < length) ? inHeaderLine.charAt(j) : '\0';
                            } while (Character.isWhitespace(c));
                            
                            if (c == '=') {
                                try {
                                    keyword = ListservListHeaderKeyword.byNameIgnoreCase(
                                        inHeaderLine.substring(wordStart, i));
                                    parseMode = ParseMode.VALUE;
                                    
                                    // Moves the cursor onto the '='. The increment at the bottom
                                    // of the loop then steps past it, so the '=' never starts a
                                    // value.
                                    i = j;
                                }
                                catch (ListservListHeaderKeyword.InvalidKeywordNameException e) { /* not a keyword */ }
                            }
                        }
                        else {
                            // In value mode whitespace ends the current value and returns to
                            // keyword mode. Later words on the line are then tested as keywords
                            // instead of being added as more values.
                            registerValueForKeyword(keyword,
                                                    inHeaderLine.substring(wordStart, i));
                            parseMode = ParseMode.KEYWORD;
                        }
                        // On both paths the next character that is not '*' or whitespace starts a
                        // fresh word.
                        parseState = ParseState.LOOK_FOR_NEXT_WORD;
                        break;
                    }
                    
                    // An '=' directly after the word, as in "Send=", is the compact keyword form.
                    // An unknown name is swallowed by the catch, and the '=' then just extends the
                    // current word.
                    if ((c == '=') && (parseMode == ParseMode.KEYWORD)) {
                        try {
                            keyword = ListservListHeaderKeyword.byNameIgnoreCase(inHeaderLine.substring(wordStart, i));
                            
                            parseMode = ParseMode.VALUE;
                            parseState = ParseState.LOOK_FOR_NEXT_WORD;
                            break;
                        }
                        catch (ListservListHeaderKeyword.InvalidKeywordNameException e) { /* not a keyword */ }
                    }
                    else if ((c == ',') && (parseMode == ParseMode.VALUE)) {
                        // A comma ends one value and leaves the scanner in value mode, so the next
                        // word joins the same keyword.
                        registerValueForKeyword(keyword, inHeaderLine.substring(wordStart, i));
                        parseState = ParseState.LOOK_FOR_NEXT_WORD;
                        break;
                    }
                    else if ((c == ')') && 
                                (parseMode == ParseMode.VALUE) && 
                                (keyword != ListservListHeaderKeyword.TOPICS)) {
                        // a closing parenthesis ends the value, including it,
                        // except for Topics, whose values may contain parentheses
                        if (inHeaderLine.charAt(wordStart) == ',') {
                            // The comma after a ')' value is not consumed, so the next word starts
                            // on that comma and it is dropped here. Example: "Delay(4),Max(4)"
                            // first records "Delay(4)", then the word ",Max(4)" is recorded as
                            // "Max(4)".
                            registerValueForKeyword(keyword, inHeaderLine.substring(wordStart+1, i+1));
                        }
                        else {
                            registerValueForKeyword(keyword, inHeaderLine.substring(wordStart, i+1));
                        }
                        parseState = ParseState.LOOK_FOR_NEXT_WORD;
                        break;
                    }
                    // Any other character simply extends the current word.
                    break;
                case LOOK_FOR_CLOSING_QUOTE:
                    if (c == '"') {
                        // Quoted text is kept only if a keyword was already found earlier on this
                        // line. It is stored without its quotes and does not change the mode.
                        if (keyword != null) {
                            registerValueForKeyword(keyword, inHeaderLine.substring(wordStart+1, i));
                        }
                        parseState = ParseState.LOOK_FOR_NEXT_WORD;
                        break;
                    }
                    break;
            }
            
            ++i;
        }
        
        // At the end of the line, a word still in progress is either the keyword's last value or,
        // in keyword mode, plain text. Lines that end in whitespace, in '*' or inside an unclosed
        // quote finish in another state and record nothing here.
        if (parseState == ParseState.LOOK_FOR_WORD_END) {
            if (parseMode == ParseMode.VALUE) {
                registerValueForKeyword(keyword, inHeaderLine.substring(wordStart, i));
            }
            else if (inHeaderLine.startsWith("* .HH ON")) {
                // The .HH lines are matched with startsWith on the exact text, so spacing and case
                // must be exactly as written.
                mHeaderSectionHidden = true;
            }
            else if (inHeaderLine.startsWith("* .HH OFF")) {
                mHeaderSectionHidden = false;
            }
            else if (! mHeaderSectionHidden) {
                // for List Description, we make sure not to pick up that
                // line which is always the first line, be it blank
                // or be it the actual "* list title" line
                if (! mFirstNonBlankLine) {
                    if (mListDescription == null) {
                        mListDescription = new StringBuilder();
                    }
                    // Drops the first two characters, the "* " lead-in of a header line. Example:
                    // "* Discussion of widgets" adds "Discussion of widgets" followed by CRLF.
                    String descLine = inHeaderLine.substring(2);
                    if (! descLine.isEmpty()) {
                        mListDescription.append(descLine).append("\r\n");
                    }
                }
            }
        }
        
        // Uses the raw line length, so a bare "*" or "* " line leaves the flag set, and the title
        // skip still waits for a real line.
        if (inHeaderLine.length() > 2) {
            mFirstNonBlankLine = false;
        }
    }

    /**
     * Returns the live map, not a copy. Changes made through it are seen by later calls to the
     * semantic methods.
     */
    public EnumMap<ListservListHeaderKeyword, CaseIgnoringStringList> getmKeywordValues() {
        return mKeywordValues;
    }

    /**
     * Creates the value list for a keyword on first use. Duplicate values are kept as separate
     * entries.
     */
    private void registerValueForKeyword(ListservListHeaderKeyword inKeyword, String inValue) {
        CaseIgnoringStringList valuesForKeyword = mKeywordValues.get(inKeyword);
        if (valuesForKeyword == null) {
            mKeywordValues.put(inKeyword, (valuesForKeyword = new CaseIgnoringStringList()));
        }
        valuesForKeyword.add(inValue);
    }
    
    /**
     * Iterates in enum declaration order, because the map is an EnumMap.
     */
    public Iterator<ListservListHeaderKeyword> getKeywords() {
        return mKeywordValues.keySet().iterator();
    }
    
    public boolean containsKeyword(ListservListHeaderKeyword inKeyword) {
        return mKeywordValues.containsKey(inKeyword);
    }
    
    public int countOfKeywords() {
        return mKeywordValues.size();
    }
    
    public String getmTitle() {
        return mListTitle;
    }
    
    /**
     * Trimming removes the CRLF added after the last description line, along with any surrounding
     * spaces.
     */
    public String getListDescription() {
        return (mListDescription == null) ? null : mListDescription.toString().trim();
    }

    public boolean ismListDBMSBacked() {
        return mListDBMSBacked;
    }

    /**
     * Scans the keywords and values and makes sure there's nothing illegal there.
     * Also sets the flag indicating DBMS Backed, if we find all the right stuff.
     * Importantly populates the <code>ListservListHeaderWrapper</code> object
     * which we will use to populate the ListservList object being created for
     * migration ops. 
     * @throws ZXIncompatibleListHeaderException - thrown if this header cannot be
     *      processed due to the presence of some keywords
     */
    public void parseKeywordSemanticsForImport() 
            throws ZXIncompatibleListHeaderException {
        // Problems are collected rather than thrown one at a time, so the caller gets every reason
        // for refusal in a single exception.
        Vector<ZImportMessage> illegalStuff = null;
        
        // A header in which the scanner found no keyword at all cannot be imported.
        if (mKeywordValues.isEmpty()) {
            illegalStuff = new Vector<ZImportMessage>();
            illegalStuff.add(new ZImportMessage("hosted/listservList/migrate.err.unableToImportListHeader", mListName));
            throw new ZXIncompatibleListHeaderException(illegalStuff);
        }
        
        // Walks every enum constant but flags only LIST_ID, NEW_LIST and PEERS. Each one present
        // adds its own message naming the keyword.
        ListservListHeaderKeyword [] listSpecificKeywords = ListservListHeaderKeyword.values();
        for (ListservListHeaderKeyword kwd : listSpecificKeywords) {
            if (mKeywordValues.get(kwd) != null) {
                if ((kwd == ListservListHeaderKeyword.LIST_ID)
                    || (kwd == ListservListHeaderKeyword.NEW_LIST)
                    || (kwd == ListservListHeaderKeyword.PEERS)) {
                    
                    if (illegalStuff == null) {
                        illegalStuff = new Vector<ZImportMessage>();
                    }
                    illegalStuff.add(new ZImportMessage("hosted/listservList/migrate.err.unableToImportListHeaderWithThisKeyword", 
                                                        mListName, kwd.mName));
                }
            }
        }
        
        CaseIgnoringStringList values = mKeywordValues.get(ListservListHeaderKeyword.DBMS);
        // Only a DBMS entry with more than one value and Yes first counts. A lone "Yes" is not
        // treated as DBMS-backed here.
        if ((values != null) && (values.size() > 1)) {
            if ("Yes".equalsIgnoreCase(values.elementAt(0))) {
                mListDBMSBacked = true;
                if (illegalStuff == null) {
                    illegalStuff = new Vector<ZImportMessage>();
                }
                illegalStuff.add(new ZImportMessage("hosted/listservList/migrate.msg.unableToImportDBMSBackedList",
                                                    mListName));
            }
        }
        
        // SUB_LISTS marks the list as DBMS-backed as well and refuses the import with its own
        // message.
        if (mKeywordValues.get(ListservListHeaderKeyword.SUB_LISTS) != null) {
            mListDBMSBacked = true;
            if (illegalStuff == null) {
                illegalStuff = new Vector<ZImportMessage>();
            }
            illegalStuff.add(new ZImportMessage("hosted/listservList/migrate.msg.unableToImportListWithSubLists",
                                                mListName));
        }

        // Refuses lists whose MISC_OPTIONS values contain the RESPECT_EMAIL_CASE constant name,
        // tested through CaseIgnoringStringList.contains.
        if (((values = mKeywordValues.get(ListservListHeaderKeyword.MISC_OPTIONS)) != null)
            && values.contains(MiscOption.RESPECT_EMAIL_CASE.name())) {
            if (illegalStuff == null) {
                illegalStuff = new Vector<ZImportMessage>();
            }
            illegalStuff.add(new ZImportMessage("hosted/listservList/migrate.msg.unableToImportListWithRespectEmailCase",
                                                mListName));
        }
        
        if (illegalStuff != null) {
            throw new ZXIncompatibleListHeaderException(illegalStuff);
        }
        
        // Reached only when nothing was flagged, so mListHeader is built only for headers accepted
        // here.
        prepareListservListHeader();
    }

    /**
     * Throws if the header holds keywords incompatible with the given DBMS values,
     * otherwise prepares the list header.
     */
    public void verifyKeywordSemanticsForCompatibility(CaseIgnoringStringList inCompatibilityReliantKeywordValues)
            throws ZXIncompatibleListHeaderException {
        
        // An empty map here is treated as a programming error, not as an incompatible header, so
        // it throws Error instead of the checked exception.
        if (mKeywordValues.isEmpty()) {
            throw new Error("Not supposed to happen");
        }
        
        // Any of these four keywords makes the header incompatible. The exception carries no
        // messages.
        for (ListservListHeaderKeyword kwd : 
                    EnumSet.of(ListservListHeaderKeyword.LIST_ID,
                                ListservListHeaderKeyword.NEW_LIST, 
                                ListservListHeaderKeyword.PEERS,
                                ListservListHeaderKeyword.SUB_LISTS)) {
            if (mKeywordValues.get(kwd) != null) {
                throw new ZXIncompatibleListHeaderException();
            }
        }

        // The header's DBMS values must match the supplied list as a whole, as judged by
        // Util.areObjectsEqual.
        if (! Util.areObjectsEqual(mKeywordValues.get(ListservListHeaderKeyword.DBMS),
                                    inCompatibilityReliantKeywordValues)) {
            throw new ZXIncompatibleListHeaderException();
        }
        
        if (mKeywordValues.get(ListservListHeaderKeyword.SUB_LISTS) != null) {
            throw new ZXIncompatibleListHeaderException();
        }
        
        // RESPECT_EMAIL_CASE among the misc options also makes the header incompatible.
        CaseIgnoringStringList values = mKeywordValues.get(ListservListHeaderKeyword.MISC_OPTIONS);
        if ((values != null) && (values.contains(MiscOption.RESPECT_EMAIL_CASE.name()))) {
            throw new ZXIncompatibleListHeaderException();
        }
        
        prepareListservListHeader();
    }

    /**
     * Scrubs the keyword values, leaving just the ones compatible with
     * the provided values.
     */
    public void makeKeywordValuesCompatible(CaseIgnoringStringList inCompatibilityReliantKeywordValues) {
        // Same empty-map guard as in verifyKeywordSemanticsForCompatibility.
        if (mKeywordValues.isEmpty()) {
            throw new Error("Not supposed to happen");
        }
        
        // Removes the four keywords instead of refusing the header, so the final sweep in
        // prepareListservListHeader never sees them.
        for (ListservListHeaderKeyword kwd : 
                    EnumSet.of(ListservListHeaderKeyword.LIST_ID,
                                ListservListHeaderKeyword.NEW_LIST, 
                                ListservListHeaderKeyword.PEERS,
                                ListservListHeaderKeyword.SUB_LISTS)) {
            mKeywordValues.remove(kwd);
        }
        
        // Stores the supplied list object itself as the DBMS values. If it is null, the key
        // remains with a null value, so containsKeyword still reports DBMS.
        mKeywordValues.put(ListservListHeaderKeyword.DBMS, inCompatibilityReliantKeywordValues);
        
        CaseIgnoringStringList values = mKeywordValues.get(ListservListHeaderKeyword.MISC_OPTIONS);
        if (values != null) {
            // Edits the stored list in place. If RESPECT_EMAIL_CASE was the only option, the
            // keyword is removed entirely, so no empty custom entry appears later.
            values.remove(MiscOption.RESPECT_EMAIL_CASE.name());
            
            if (values.isEmpty()) {
                mKeywordValues.remove(ListservListHeaderKeyword.MISC_OPTIONS);
            }
            else {
                mKeywordValues.put(ListservListHeaderKeyword.MISC_OPTIONS, values);
            }
        }
        
        prepareListservListHeader();
    }

    /**
     * Builds a fresh wrapper on every call and discards any earlier one. Each translator marks the
     * keywords it owns in keywordsProcessed. Afterwards, every unmarked keyword whose edit type is
     * neither INTERNAL_OR_STRIP nor FULLY_EXPOSED has its raw values copied into the custom
     * settings.
     */
    public void prepareListservListHeader() {
        mListHeader = new ListservListHeaderWrapper();
        mListHeader.setmTitle(mListTitle);
        
        // use this list of keywords to track all the keywords we've handled
        // when we've caught up, scan the rest of the keywords and register
        // their values
        Vector<ListservListHeaderKeyword> keywordsProcessed = new Vector<ListservListHeaderKeyword>();
        
        // Must come before parseSenderKeyword, which reads the list type this step sets.
        parseListTypeRelatedKeywords(keywordsProcessed);
        // Settles the owner addresses first, because the Reply-To half compares an address against
        // the first owner found.
        parseOwnerAndReplyToKeywords(keywordsProcessed);
        parseNotebookKeyword(keywordsProcessed);
        parseReviewKeyword(keywordsProcessed);
        parseConfidentialKeyword(keywordsProcessed);
        parseErrorsToKeyword(keywordsProcessed);
        parseChangeLogKeyword(keywordsProcessed);
        parseLanguageKeyword(keywordsProcessed); 
        parseNotifyKeyword(keywordsProcessed); 
        parseDigestKeyword(keywordsProcessed); 
        parseMailMergeKeyword(keywordsProcessed); 
        parseAckKeyword(keywordsProcessed); 
        parseAutoDeleteKeyword(keywordsProcessed); 
        parseAttachmentsKeyword(keywordsProcessed); 
        parseSizelimKeyword(keywordsProcessed); 
        parseDailyThresholdKeyword(keywordsProcessed); 
        parseSenderKeyword(keywordsProcessed); 
        parseTopicsKeyword(keywordsProcessed);
        parseValidateKeyword(keywordsProcessed);
        parseDefaultOptionsKeyword(keywordsProcessed);
        parseSubjectTagKeyword(keywordsProcessed);
        parseMiscOptionsKeyword(keywordsProcessed);
        parseTranslateKeyword(keywordsProcessed);
        
        // Keywords with the INTERNAL_OR_STRIP or FULLY_EXPOSED edit type that no translator
        // handled are left out of the wrapper.
        for (ListservListHeaderKeyword kwd : ListservListHeaderKeyword.values()) {
            if ((kwd.mEditType != ListservListHeaderKeyword.EditType.INTERNAL_OR_STRIP) 
                    && (kwd.mEditType != ListservListHeaderKeyword.EditType.FULLY_EXPOSED)
                    && (! keywordsProcessed.contains(kwd))) {
                CaseIgnoringStringList values = mKeywordValues.get(kwd);
                if (values != null) {
                    registerCustomValuesForKeyword(kwd, values);
                }
            }
        }
    }

    /*
     * Sender may just be "None" or "List" if plain, or, if it has additional 
     * values only those values can go in the Advanced list
     */
    private void parseSenderKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList senderVals = mKeywordValues.get(ListservListHeaderKeyword.SENDER);
        
        // Keeps Sender as a custom value unless it is a single value matching the plain setting
        // for the list type: None for announcement lists, List for all others. An absent Sender
        // also reaches registerCustomValuesForKeyword, which then records an empty entry. Example:
        // a discussion list with "Sender= List" records nothing, while "Sender= List,X" is kept as
        // custom.
        if ((senderVals == null) 
            || (senderVals.size() > 1)
            || ((mListHeader.getmListType() == ListservListType.ANNOUNCEMENT) 
                && (! senderVals.contains("None")))
            || ((mListHeader.getmListType() != ListservListType.ANNOUNCEMENT) 
                && (! senderVals.contains("List")))) {
            registerCustomValuesForKeyword(ListservListHeaderKeyword.SENDER, senderVals);
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.SENDER);
    }

    /*
     * Notebook values are Yes/No, then the archive folder name,
     * then the archive frequency, then the access levels
     */
    private void parseNotebookKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        
        // Values are positional: index 0 is Yes/No, 1 the archive folder, 2 the frequency, and 3
        // onward the access levels. notebookValIdx tracks the position.
        CaseIgnoringStringList notebookVals = mKeywordValues.get(ListservListHeaderKeyword.NOTEBOOK);        
        if (notebookVals != null) {
            
            int notebookValIdx = 0;
            ListservUserGroup accessLevel;
            ListservUserGroupList advancedAccessLevels = null; 
             
            for (String val : notebookVals) {
                if (notebookValIdx == 0) {
                    if (! "Yes".equalsIgnoreCase(val)) {
                        // Notebook: No means that there's no archiving taking place
                        mListHeader.setmArchiveIntervalType(ListservListArchiveIntervalType.NONE);
                        break;
                    }
                }
                else if (notebookValIdx == 1) {
                    // if this list has its own archive location, register that fact
                    // - only if the root folder doesn't match what we would specify
                    String folderToMatch = 
                        ((mHubSettings != null) && mHubSettings.ismUseListservArchives()) 
                        ? mHubSettings.getmListservArchiveFolder() : null;
                    // Without hub archive settings, any folder value counts as a custom archive
                    // location.
                    if (folderToMatch == null) {
                        mListHeader.setCustomArchiveLocation(val);
                    }
                    else {
                        // Both sides are lowercased and backslashes turned into slashes before
                        // comparing, so "D:\Lists\Abc" and "d:/lists/abc" count as the same
                        // folder.
                        String nodeNameToMatch = 
                            ListservListArchiveIntervalType.getArchiveFolderNameForList(
                                folderToMatch, mListName);
                        // fix up with lower case compare
                        String nodeNameToMatchLC = 
                            nodeNameToMatch.toLowerCase().replace('\\', '/');
                        String valLC = 
                            val.toLowerCase().replace('\\', '/');
                        if (! valLC.equals(nodeNameToMatchLC)) {
                            mListHeader.setCustomArchiveLocation(val);
                        }
                    }
                }
                else if (notebookValIdx == 2) {
                    // register the archive frequency
                    if (ListservListArchiveIntervalType.SINGLE_FILE.mNotebookFrequencyForListHeader.equalsIgnoreCase(val)) {
                        mListHeader.setmArchiveIntervalType(ListservListArchiveIntervalType.SINGLE_FILE);
                    }
                    else if (ListservListArchiveIntervalType.ONE_PER_MAILING.mNotebookFrequencyForListHeader.equalsIgnoreCase(val)) {
                        mListHeader.setmArchiveIntervalType(ListservListArchiveIntervalType.ONE_PER_MAILING);
                    }
                    else if (ListservListArchiveIntervalType.WEEKLY.mNotebookFrequencyForListHeader.equalsIgnoreCase(val)) {
                        mListHeader.setmArchiveIntervalType(ListservListArchiveIntervalType.WEEKLY);
                    }
                    else if (ListservListArchiveIntervalType.MONTHLY.mNotebookFrequencyForListHeader.equalsIgnoreCase(val)) {
                        mListHeader.setmArchiveIntervalType(ListservListArchiveIntervalType.MONTHLY);
                    }
                    else if (ListservListArchiveIntervalType.YEARLY.mNotebookFrequencyForListHeader.equalsIgnoreCase(val)) {
                        mListHeader.setmArchiveIntervalType(ListservListArchiveIntervalType.YEARLY);
                    }
                }
                else {
                    // register the access level - is this everyone, or advanced?
                    if (ListservUserRole.ANYONE.getHeaderValue(null).equalsIgnoreCase(val)) {
                        mListHeader.setmArchiveViewableByType(ListservListArchiveViewableByType.ANYONE);
                        mListHeader.setmAdvancedArchiveAccessLevels(null);
                    }
                    else if ((accessLevel = parseAccessLevel(val)) != null) {
                        // Values parseAccessLevel cannot resolve are ignored. Recognized ones
                        // accumulate into one list, which is applied after the loop.
                        if (advancedAccessLevels == null) {
                            advancedAccessLevels = new ListservUserGroupList();
                        }
                        advancedAccessLevels.add(accessLevel);
                    }
                }
                
                ++notebookValIdx;
            }
            
            if (advancedAccessLevels != null) {
                // we've detected this to be an advanced notebook
                mListHeader.setmAdvancedArchiveAccessLevels(advancedAccessLevels);
            }
            else if (mListHeader.getmArchiveIntervalType() != ListservListArchiveIntervalType.NONE) {
                // access is not advanced and archiving takes place,
                // so the archives are viewable by subscribers only
                mListHeader.setmArchiveViewableByType(ListservListArchiveViewableByType.SUBSCRIBERS_ONLY);
            }
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.NOTEBOOK);
    }

    /*
     * Review if set to anything other than Owners can be represented by a custom value
     */
    private void parseReviewKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList reviewVals = mKeywordValues.get(ListservListHeaderKeyword.REVIEW);        
        // Only a single-valued Review is examined. Owners is left unrecorded, and any other level,
        // recognized or not, is kept as custom. With several values nothing is recorded, and
        // because REVIEW is marked processed, the final sweep skips it too.
        if ((reviewVals != null) && (reviewVals.size() == 1)) {
            ListservUserGroup reviewLevel = parseAccessLevel(reviewVals.elementAt(0));
            if ((reviewLevel == null) || (reviewLevel.getmUserRole() != ListservUserRole.OWNERS)) {
                registerCustomValuesForKeyword(ListservListHeaderKeyword.REVIEW, reviewVals);
            }
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.REVIEW);
    }

    /*
     * these values are simple and can be encoded in the list model
     */
    private void parseDefaultOptionsKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList defOptVals = mKeywordValues.get(ListservListHeaderKeyword.DEFAULT_OPTIONS);        
        if (defOptVals != null) {
            // Relies on getmDefaultOptions returning an object on a freshly built wrapper. The raw
            // values are interpreted by updateFromQueriedValues.
            mListHeader.getmDefaultOptions().updateFromQueriedValues(defOptVals);
        }

        
        inKeywordsProcessed.add(ListservListHeaderKeyword.DEFAULT_OPTIONS);
    }

    private void parseMiscOptionsKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList miscOptionsVals = mKeywordValues.get(ListservListHeaderKeyword.MISC_OPTIONS);        
        if (miscOptionsVals != null) {
            for (String optionName : miscOptionsVals) {
                // Names that resolve() cannot match are skipped. Each known option sets its own
                // fields on the wrapper.
                MiscOption option = MiscOption.resolve(optionName);
                if (option != null) {
                    option.applyToHeader(mListHeader);
                }
            }
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.MISC_OPTIONS);
    }

    private void parseTranslateKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.TRANSLATE);        
        // Any "Yes" among the values, not only the first, turns the flag on.
        if ((vals != null) && vals.contains("Yes")) {
            mListHeader.setmSubjectTagAddedForIETFHDRSubscribers(true);
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.TRANSLATE);
    }

    private void parseSubjectTagKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.SUBJECT_TAG);
        if (vals != null) {
            // Only the first value becomes the subject tag. Further values are ignored.
            mListHeader.setmCustomSubjectTag(vals.elementAt(0));
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.SUBJECT_TAG);
    }

    /*
     * Confidential: Yes, Service or No map to the list visibility
     */
    private void parseConfidentialKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.CONFIDENTIAL);        
        // Only a single Yes, Service or No is mapped. Other or multiple values leave the
        // visibility as the new wrapper has it.
        if ((vals != null) && (vals.size() == 1)) {
            String singleValue = vals.elementAt(0);
            if ("Yes".equalsIgnoreCase(singleValue)) {
                // hide completely
                mListHeader.setmVisibility(ListservListVisibility.PRIVATE);
            }
            else if ("Service".equalsIgnoreCase(singleValue)) {
                mListHeader.setmVisibility(ListservListVisibility.SERVICE);
            }
            else if ("No".equalsIgnoreCase(singleValue)) {
                // show publicly
                mListHeader.setmVisibility(ListservListVisibility.PUBLIC);
            }
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.CONFIDENTIAL);
    }

    private void parseValidateKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.VALIDATE);
        // The flags record which Validate words appeared, and valuesSummary keeps the values as
        // seen for the import message.
        boolean isNoValidation = false, isValidationSilent = false,
                isRequireSendCommandByConfirm = false,
                isNoPassword = false;
        StringBuilder valuesSummary = new StringBuilder();
        if (vals != null) {
            for (String val : vals) {
                if (valuesSummary.length() > 0) {
                    valuesSummary.append(", ");
                }
                valuesSummary.append(val);
                
                if ("No".equalsIgnoreCase(val)) {
                    isNoValidation = true;
                    // do not carry on looking for other values for this keyword
                    break;
                }
                else if ("Yes".equalsIgnoreCase(val)) {
                    isValidationSilent = true;
                }
                else if ("Confirm".equalsIgnoreCase(val)) {
                    isRequireSendCommandByConfirm = true;
                }
                else if ("NoPW".equalsIgnoreCase(val)) {
                    isNoPassword = true;
                }
            }
        }
        
        // Unless Confirm is present without No or NoPW, nothing is carried over and a message
        // records the original values. An absent Validate keyword also produces this message, with
        // an empty summary. Example: "Validate= Yes" lacks Confirm and yields a message with
        // summary "Yes". "Yes,Confirm" records nothing, while "Confirm" alone goes to the custom
        // branch below.
        if (isNoValidation || (! isRequireSendCommandByConfirm) || isNoPassword) {
            // these settings are not carried over; we make no changes
            // but record the value that appears there
            
            if (mImportMessages == null) {
                mImportMessages = new Vector<ZImportMessage>();
            }
            
            mImportMessages.add(
                new ZImportMessage("hosted/listservList/migrate.msg.validateKeywordChangedToYesConfirm", 
                                   mListName, valuesSummary.toString()));
        }
        else if (! isValidationSilent 
                    && (vals != null) 
                    && ((vals.size() > 1) || (! "Yes".equalsIgnoreCase(vals.elementAt(0))))) {
            // this CAN have a value that we can register as a custom header
            registerCustomValuesForKeyword(ListservListHeaderKeyword.VALIDATE, vals);
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.VALIDATE);
    }

    private void parseErrorsToKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.ERRORS_TO);        
        if (vals != null) {
            ListservUserGroupList errorsTo = null;
            for (String val : vals) {
                // parseMonitorAddress returns null for values it cannot resolve, and that null is
                // still added, so the list keeps one entry per value.
                ListservUserGroup nextGroup = parseMonitorAddress(val);
                if (errorsTo == null) {
                    errorsTo = new ListservUserGroupList();
                }
                errorsTo.add(nextGroup);
            }
            
            mListHeader.setmErrorsToRecipients(errorsTo);
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.ERRORS_TO);
    }

    private void parseChangeLogKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.CHANGE_LOG);
        if (vals != null) {
            // The first value decides logging. A first value other than No sets a rotation only
            // when exactly two values are present; otherwise the rotation stays unset.
            String committedLevel = vals.elementAt(0);
            if ("No".equalsIgnoreCase(committedLevel)) {
                mListHeader.setmChangeLogRotation(ListservListFileRotation.NO_FILE);
            }
            else if (vals.size() == 2) {
                String rotationLevel = vals.elementAt(1);
                if ("Single".equalsIgnoreCase(rotationLevel)) {
                    mListHeader.setmChangeLogRotation(ListservListFileRotation.SINGLE_UNROTATED_FILE);
                }
                else if ("Yearly".equalsIgnoreCase(rotationLevel)) {
                    mListHeader.setmChangeLogRotation(ListservListFileRotation.YEARLY_ROTATED);
                }
                else if ("Monthly".equalsIgnoreCase(rotationLevel)) {
                    mListHeader.setmChangeLogRotation(ListservListFileRotation.MONTHLY_ROTATED);
                }
                else if ("Weekly".equalsIgnoreCase(rotationLevel)) {
                    mListHeader.setmChangeLogRotation(ListservListFileRotation.WEEKLY_ROTATED);
                }
                else if ("Daily".equalsIgnoreCase(rotationLevel)) {
                    mListHeader.setmChangeLogRotation(ListservListFileRotation.DAILY_ROTATED);
                }
            }
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.CHANGE_LOG);
    }
    
    /*
     * Given a value corresponding to a permitted access level,
     * return an object wrapping the appropriate role and (where applicable)
     * email address or list name.
     * If the value does not correspond to any of these choices, null is returned.
     */
    private ListservUserGroup parseAccessLevel(String inAccessValue) {
        ListservUserGroup accessLevel = null;
        
        // A valid mail address is taken as a single address before any role name is tried.
        if (MailUtil.isValidMailAddress(inAccessValue)) {
            return new ListservUserGroup(ListservUserRole.THIS_ADDRESS, inAccessValue);
        }
        
        int valueIdx = inAccessValue.indexOf('(');
        if (valueIdx > -1) {
            // The text between the first '(' and the final character is the list name, so the
            // value is expected to end with ')'. Example: "Owners(ABC-L)" gives the list name
            // "ABC-L". The whole value must then equal, ignoring case, the header form that each
            // role builds for that name.
            String listName = inAccessValue.substring(valueIdx+1, inAccessValue.length() - 1);
            
            if (ListservUserRole.OWNER_OF_LIST.getHeaderValue(listName).equalsIgnoreCase(inAccessValue)
                || ListservUserRole.OWNERS_OF_LIST.getHeaderValue(listName).equalsIgnoreCase(inAccessValue)) {
                // Singular and plural owner forms both map to OWNERS_OF_LIST here.
                // parseMonitorAddress keeps them apart.
                accessLevel = new ListservUserGroup(ListservUserRole.OWNERS_OF_LIST, listName);
            }
            else if (ListservUserRole.SUBSCRIBERS_OF_LIST.getHeaderValue(listName).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.SUBSCRIBERS_OF_LIST, listName);
            }
            else if (ListservUserRole.SERVICE_OF_LIST.getHeaderValue(listName).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.SERVICE_OF_LIST, listName);
            }
        }
        else {
            // we may have a keyword (or we may have something we can simply ignore)
            if (ListservUserRole.OWNER.getHeaderValue(null).equalsIgnoreCase(inAccessValue)
                    || ListservUserRole.OWNERS.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                // Singular and plural forms collapse to one plural role, and the same holds for
                // postmasters and editors below.
                accessLevel = new ListservUserGroup(ListservUserRole.OWNERS);
            }
            else if (ListservUserRole.POSTMASTER.getHeaderValue(null).equalsIgnoreCase(inAccessValue)
                    || ListservUserRole.POSTMASTERS.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.POSTMASTERS);
            }
            else if (ListservUserRole.SERVICE.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.SERVICE);
            }
            else if (ListservUserRole.SUBSCRIBERS.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.SUBSCRIBERS);
            }
            else if (ListservUserRole.EDITOR.getHeaderValue(null).equalsIgnoreCase(inAccessValue)
                    || ListservUserRole.EDITORS.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.EDITORS);
            }
            else if (ListservUserRole.ANYONE.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.ANYONE);
            }
        }
        
        // Null when nothing matched, including a parenthesized value that names no known role.
        return accessLevel;
    }


    /*
     * Like the access levels resolved for Notebook, monitor addresses are either
     * email addresses or special addresses, which we represent
     * with the standard User Groups.
     * 
     * Anything we don't understand yields null
     */
    private ListservUserGroup parseMonitorAddress(String inAccessValue) {
        ListservUserGroup accessLevel = null;
        
        if (MailUtil.isValidMailAddress(inAccessValue)) {
            return new ListservUserGroup(ListservUserRole.THIS_ADDRESS, inAccessValue);
        }

        int valueIdx = inAccessValue.indexOf('(');
        if (valueIdx > -1) {
            // Same list-name extraction as in parseAccessLevel, but each singular or plural role
            // keeps its own constant, and editors and Anyone are not recognized here.
            String listName = inAccessValue.substring(valueIdx+1, inAccessValue.length() - 1);
            
            if (ListservUserRole.OWNER_OF_LIST.getHeaderValue(listName).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.OWNER_OF_LIST, listName);
            }
            else if (ListservUserRole.OWNERS_OF_LIST.getHeaderValue(listName).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.OWNERS_OF_LIST, listName);
            }
            else if (ListservUserRole.SUBSCRIBERS_OF_LIST.getHeaderValue(listName).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.SUBSCRIBERS_OF_LIST, listName);
            }
            else if (ListservUserRole.SERVICE_OF_LIST.getHeaderValue(listName).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.SERVICE_OF_LIST, listName);
            }
        }
        else {
            // we may have a keyword (or we may have something we can simply ignore)
            if (ListservUserRole.OWNER.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.OWNER);
            }
            else if (ListservUserRole.OWNERS.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.OWNERS);
            }
            else if (ListservUserRole.POSTMASTER.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.POSTMASTER);
            }
            else if (ListservUserRole.POSTMASTERS.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.POSTMASTERS);
            }
            else if (ListservUserRole.SERVICE.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.SERVICE);
            }
            else if (ListservUserRole.SUBSCRIBERS.getHeaderValue(null).equalsIgnoreCase(inAccessValue)) {
                accessLevel = new ListservUserGroup(ListservUserRole.SUBSCRIBERS);
            }
        }
        
        return accessLevel;
    }

    /*
     * Digest: No or Digest: Yes correspond to our "is Digest" setting
     * Other "Digest: <whatever>" values
     * imply non-standard digest settings, and are transferred over to the
     * Digest Settings object
     */
    private void parseDigestKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList digestVals = mKeywordValues.get(ListservListHeaderKeyword.DIGEST);        
        if (digestVals != null) {
            // Positional like Notebook: index 0 is Yes/No, 1 the digest location, and 2 onward are
            // schedule and option words. Order matters, because a time value is read against the
            // interval set by an earlier word.
            int valueIdx = 0;
            for (String val : digestVals) {
                if (valueIdx == 0) {
                    // Anything but Yes first turns digests off and stops the loop. The
                    // standard-settings check after the loop still runs.
                    if (! "Yes".equalsIgnoreCase(val)) {
                        mListHeader.setmDigest(false);
                        break;
                    }
                    mListHeader.setmDigest(true);
                }
                else if (valueIdx == 1) {
                    // "Same" means there is no custom digest location;
                    // otherwise, if the location doesn't match what we would specify,
                    // record that digests now go to the archive location
                    if ((mHubSettings != null) && (! "Same".equalsIgnoreCase(val))) {
                        String nodeNameToMatchLC = 
                            ListservListArchiveIntervalType.getArchiveFolderNameForList(
                                mHubSettings.getmListservArchiveFolder(), mListName)
                                .toLowerCase().replace('\\', '/');
                        String valLC = 
                            val.toLowerCase().replace('\\', '/');
                        if (! valLC.equals(nodeNameToMatchLC)) {
                            if (mImportMessages == null) {
                                mImportMessages = new Vector<ZImportMessage>();
                            }
                            // The location itself is not stored; only a message naming the old
                            // location is kept.
                            mImportMessages.add(
                                new ZImportMessage("hosted/listservList/migrate.msg.listDigestsNowAtArchiveLocation", 
                                                   mListName, val));
                        }
                    }
                }
                else {
                    ListservListDigestSettings digestSettings = 
                        mListHeader.getmDigestSettings();
                    // The settings object is created on the first schedule word and shared by the
                    // words after it.
                    if (digestSettings == null) {
                        mListHeader.setmDigestSettings((digestSettings = new ListservListDigestSettings()));
                    }
                    
                    // Daily, Weekly, Monthly set the calendar interval;
                    // otherwise, the value is interpreted according to the calendar interval
                    if ("Daily".equalsIgnoreCase(val)) {
                        digestSettings.setmCalendarIntervalType(ListservListDigestSettings.CalendarIntervalType.HOUR_OF_DAY);
                    }
                    else if ("Weekly".equalsIgnoreCase(val)) {
                        digestSettings.setmCalendarIntervalType(ListservListDigestSettings.CalendarIntervalType.DAY_OF_WEEK);
                    }
                    else if ("Monthly".equalsIgnoreCase(val)) {
                        digestSettings.setmCalendarIntervalType(ListservListDigestSettings.CalendarIntervalType.DAY_OF_MONTH);
                    }
                    else if ("BOTTOM_BANNER".equalsIgnoreCase(val)) {
                        digestSettings.setmBottomBannerAdded(true);
                    }
                    else if (val.toUpperCase().startsWith("SIZE")) {
                        int size = -1;
                        if (val.contains("(")) {
                            try {
                                // Reads the digits between '(' and the final character. Example:
                                // "SIZE(500)" gives 500. "SIZE" without parentheses, or with
                                // non-digits, leaves size at -1, so nothing is set.
                                size = 
                                    Integer.parseInt(val.substring(val.indexOf('(')+1, val.length() -1));
                            }
                            catch (NumberFormatException e) { /* do nothing, we didn't manage to find the size */ }
                        }
                        
                        if (size > -1) {
                            digestSettings.setmMaxSize(size);
                        }
                    }
                    else if (digestSettings.getmCalendarIntervalType() == ListservListDigestSettings.CalendarIntervalType.HOUR_OF_DAY) {
                        // get the numeric part
                        // we do this by looking for the first colon, if there is one
                        String hourVal =
                            val.contains(":") ? val.substring(0, val.indexOf(':')) : val; 
                        // Only the hour part is checked and the minutes are forced to zero.
                        // Example: "16:30" becomes "16:00" and "7" becomes "7:00". A non-numeric
                        // hour is dropped.
                        try {
                            Integer.parseInt(hourVal);
                            digestSettings.setmWhen(hourVal + ":00");
                        }
                        catch (NumberFormatException e) { /* do nothing, there's nothing we can use */ }
                                 
                    }
                    else if (digestSettings.getmCalendarIntervalType() == ListservListDigestSettings.CalendarIntervalType.DAY_OF_MONTH) {
                        // Day-of-month values must parse as an integer and are stored unchanged.
                        try {
                            Integer.parseInt(val);
                            digestSettings.setmWhen(val);
                        }
                        catch (NumberFormatException e) { /* do nothing, there's nothing we can use */ }
                                 
                    }
                    else {
                        // take the value as-is, with a capital first letter
                        if (val.length() > 1) {
                            // Example: "MONDAY" becomes "Monday". One-character values are
                            // ignored.
                            digestSettings.setmWhen(Character.toUpperCase(val.charAt(0)) + val.substring(1).toLowerCase());
                        }
                    }
                }
                    
                ++valueIdx;
            }
            
            // Settings that match the standard form are dropped, so the wrapper carries digest
            // settings only when they differ from it.
            if (ListservListDigestSettingsForm.isStandard(mListHeader.getmDigestSettings())) {
                // if at the end, it has become standard again, set it to null
                mListHeader.setmDigestSettings(null);
            }
            
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.DIGEST);
    }

    /**
     * Public and static, so it can be used without a parser instance. True only when the list is
     * present and its first value is Yes; later values are not looked at.
     */
    public static boolean isMailMergeYes(CaseIgnoringStringList inMailMergeValues) {
        return ((inMailMergeValues != null) 
                    && ("Yes".equalsIgnoreCase(inMailMergeValues.elementAt(0))));
    }
    
    private void parseMailMergeKeyword(Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList values = mKeywordValues.get(ListservListHeaderKeyword.MAIL_MERGE);
        
        // Always sets the flag, so a missing MAIL_MERGE keyword sets it to false.
        mListHeader.setmMailMerge(isMailMergeYes(values));
        inKeywordsProcessed.add(ListservListHeaderKeyword.MAIL_MERGE);
    }

    private void parseAckKeyword(Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.ACK);
        if (vals != null) {
            // all values are kept as a custom header
            registerCustomValuesForKeyword(ListservListHeaderKeyword.ACK, vals);
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.ACK);
    }

    /*
     * Auto-delete is a set of values.
     * The first value is either No or Yes
     * If it is Yes, moving on down the values
     * there is an indicator of the automation degree
     * then up to three MAX, DELAY or PROBE clauses
     * Anything other than MAX, DELAY, PROBE we ignore
     */
    private void parseAutoDeleteKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList autoDeleteVals = mKeywordValues.get(ListservListHeaderKeyword.AUTO_DELETE);
        if (autoDeleteVals != null) {
            int valueIdx = 0;
            // Value 0 must be Yes and value 1 is the automation degree. The post-increments step
            // valueIdx past both. A degree matching none of the three constants leaves the
            // automation setting unchanged.
            if ("Yes".equalsIgnoreCase(autoDeleteVals.elementAt(valueIdx++))) {
                String automationDegree = autoDeleteVals.elementAt(valueIdx++);
                if (ListservListBounceAutomation.MANUAL.mValueForHeader
                        .equalsIgnoreCase(automationDegree)) {
                    mListHeader.setmBounceAutomation(ListservListBounceAutomation.MANUAL);
                }
                else if (ListservListBounceAutomation.SEMI_AUTO.mValueForHeader
                        .equalsIgnoreCase(automationDegree)) {
                    mListHeader.setmBounceAutomation(ListservListBounceAutomation.SEMI_AUTO);
                }
                else if (ListservListBounceAutomation.FULL_AUTO.mValueForHeader
                        .equalsIgnoreCase(automationDegree)) {
                    mListHeader.setmBounceAutomation(ListservListBounceAutomation.FULL_AUTO);
                }
                
                int delayVal = -1, maxVal = -1, probeVal = -1;
                // Looks at no more than the next three values. The first DELAY, MAX and PROBE each
                // fill their slot, and a repeat or any other word still uses up one of the three
                // turns. Digits between '(' and the last character are parsed, and non-numeric
                // text throws NumberFormatException out of prepareListservListHeader.
                for (int i=0; i < 3; ++i) {
                    if (valueIdx < autoDeleteVals.size()) {
                        String autoDeleteInstr = autoDeleteVals.elementAt(valueIdx++);
                        if ((delayVal == -1) && (autoDeleteInstr.toUpperCase().startsWith("DELAY"))) {
                            delayVal = Integer.parseInt(
                                            autoDeleteInstr.substring(
                                                autoDeleteInstr.indexOf('(')+1, 
                                                autoDeleteInstr.length()-1)); 
                        }
                        else if ((maxVal == -1) && (autoDeleteInstr.toUpperCase().startsWith("MAX"))) {
                            maxVal = Integer.parseInt(
                                            autoDeleteInstr.substring(
                                                autoDeleteInstr.indexOf('(')+1, 
                                                autoDeleteInstr.length()-1)); 
                        }
                        else if ((probeVal == -1) && (autoDeleteInstr.toUpperCase().startsWith("PROBE"))) {
                            probeVal = Integer.parseInt(
                                            autoDeleteInstr.substring(
                                                autoDeleteInstr.indexOf('(')+1, 
                                                autoDeleteInstr.length()-1)); 
                        }
                    }
                }
                
                // if DELAY is not specified, it defaults to 4
                if (delayVal == -1) {
                    mListHeader.setmAutoDeleteDelay(4);
                }
                else {
                    mListHeader.setmAutoDeleteDelay(delayVal);
                }
                
                // if MAX is not specified, it defaults to 100
                if (maxVal == -1) {
                    mListHeader.setmAutoDeleteMax(100);
                }
                else {
                    mListHeader.setmAutoDeleteMax(maxVal);
                }

                // delay 0 with max 1 means bounces are deleted immediately
                if ((mListHeader.getmAutoDeleteMax() == 1) 
                        && (mListHeader.getmAutoDeleteDelay() == 0)) {
                    mListHeader.setmBounceHandlingType(ListservListBounceHandlingType.DELETE_BOUNCES_IMMEDIATELY);
                }
                else if ((mListHeader.getmAutoDeleteMax() > -1) 
                        || (mListHeader.getmAutoDeleteDelay() > -1)) {
                    // Delay and max now always hold a value (defaults 4 and 100), so this branch
                    // applies whenever either is non-negative. Example: Delay(2),Max(1) gives
                    // delayed deletion, while Delay(0),Max(1) took the branch above.
                    mListHeader.setmBounceHandlingType(ListservListBounceHandlingType.DELAYED_BOUNCE_DELETE);
                }
                // Without a PROBE clause the default probing is kept. Probe(0) turns probing off,
                // and any other number turns it on with that interval.
                if (probeVal == -1) {
                    mListHeader.setmProbing(ListservListProbing.DEFAULT);
                }
                else if (probeVal == 0) {
                    mListHeader.setmProbing(ListservListProbing.NONE);
                }
                else {
                    mListHeader.setmProbing(ListservListProbing.YES);
                    mListHeader.setmProbeInterval(probeVal);
                }
            }
        }
        
        inKeywordsProcessed.add(ListservListHeaderKeyword.AUTO_DELETE);
    }

    /*
     * Attachments: No or Attachments: Yes map directly to our corresponding setting
     * Attachments: No Filter maps to our cut-off option
     * Attachments: Yes <rest of line> we will stick in a Custom Header
     * Attachments: No <rest of line> we will also stick in a Custom Header
     */
    private void parseAttachmentsKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList attachmentsVals = mKeywordValues.get(ListservListHeaderKeyword.ATTACHMENTS);
        if (attachmentsVals != null) {
            if ("Yes".equalsIgnoreCase(attachmentsVals.elementAt(0))) {
                if (attachmentsVals.size() == 1) {
                    mListHeader.setmAttachmentsType(ListservListAttachmentsType.ALL_ALLOWED);
                }
                else {
                    registerCustomValuesForKeyword(ListservListHeaderKeyword.ATTACHMENTS, attachmentsVals);
                }
            }
            else if ("No".equalsIgnoreCase(attachmentsVals.elementAt(0))) {
                if (attachmentsVals.size() == 1) {
                    mListHeader.setmAttachmentsType(ListservListAttachmentsType.REJECT_POSTING);
                }
                else if ((attachmentsVals.size() == 2) 
                            && ("Filter".equalsIgnoreCase(attachmentsVals.elementAt(1)))) {
                    mListHeader.setmAttachmentsType(ListservListAttachmentsType.CUT_OFF);
                }
                else {
                    registerCustomValuesForKeyword(ListservListHeaderKeyword.ATTACHMENTS, attachmentsVals);
                }
            }
            else {
                    // A first value other than Yes or No is also kept as custom.
                    registerCustomValuesForKeyword(ListservListHeaderKeyword.ATTACHMENTS, attachmentsVals);
            }
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.ATTACHMENTS);
    }

    /*
     * Sizelim is a number of lines, or a number followed by K or M
     */
    private void parseSizelimKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.SIZELIM);
        if (vals != null) {
            // Only the first value counts, and uppercasing lets "64k" match like "64K". Examples:
            // "64K" is 64 kilobytes, "2M" is 2 megabytes and "1000" is 1000 lines. A non-numeric
            // number part throws NumberFormatException to the caller.
            String sizeVal = vals.elementAt(0).toUpperCase();
            if (sizeVal.endsWith("K")) {
                int size = Integer.parseInt(sizeVal.substring(0, sizeVal.length() - 1));
                mListHeader.setmMessageSizeLimit(size);
                mListHeader.setmSizeLimitUnits(ListservListSizeUnitType.KILOBYTES);
            }
            else if (sizeVal.endsWith("M")) {
                int size = Integer.parseInt(sizeVal.substring(0, sizeVal.length() - 1));
                mListHeader.setmMessageSizeLimit(size);
                mListHeader.setmSizeLimitUnits(ListservListSizeUnitType.MEGABYTES);
            }
            else {
                int size = Integer.parseInt(sizeVal);
                mListHeader.setmMessageSizeLimit(size);
                mListHeader.setmSizeLimitUnits(ListservListSizeUnitType.LINES);
            }
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.SIZELIM);
    }

    /*
     * Daily-Threshold is the daily limit per list, optionally followed
     * by the daily limit per subscriber
     */
    private void parseDailyThresholdKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.DAILY_THRESHOLD);
        if (vals != null) {
            // Both numbers must parse as integers, or NumberFormatException propagates. Values
            // past the second are ignored.
            int perList = Integer.parseInt(vals.elementAt(0));
            mListHeader.setmDailyMessagesPerList(perList);
            if (vals.size() > 1) {
                int perSubscriber = Integer.parseInt(vals.elementAt(1));
                mListHeader.setmDailyMessagesPerSubscriber(perSubscriber);
            }
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.DAILY_THRESHOLD);
    }

    private void parseTopicsKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.TOPICS);
        if (vals != null) {
            // The whole value list is handed over. For Topics the scanner does not end a value at
            // ')', so parentheses stay inside the values.
            mListHeader.setmListTopics(new ListservListTopics(vals));
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.TOPICS);
    }

    /*
     * Language goes into a few different places depending on (as usual) the value
     */
    private void parseLanguageKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.LANGUAGE);
        if (vals != null) {
            // as we go down the list of values, always last-man-wins
            // (this only becomes an issue if settings are contrary)
            for (String val : vals) {
                if ("EXCHANGE".equalsIgnoreCase(val)) {
                    // EXCHANGE sets the removal flag to false rather than true.
                    mListHeader.setmMicrosoftExchangeAttachmentsRemoved(false);
                }
                else if ("NoHTML".equalsIgnoreCase(val)) {
                    mListHeader.setmHTMLPartRemovedAndPureHTMLRejected(true);
                }
                else if ("HTML".equalsIgnoreCase(val)) {
                    mListHeader.setmAdminMessagesUseHTML(true);
                }
                else {
                    // Any unrecognized word is taken as a custom template name. If there are
                    // several, the last one is kept.
                    mListHeader.setmCustomLanguageTemplate(val);
                }
            }
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.LANGUAGE);
    }

    /*
     * Notify is Yes, No or an address to notify
     */
    private void parseNotifyKeyword(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        CaseIgnoringStringList vals = mKeywordValues.get(ListservListHeaderKeyword.NOTIFY);
        if (vals != null) {
            // Only the first value is used. A value that is neither Yes, No nor a valid address
            // leaves both notify settings unchanged.
            String notifyVal = vals.elementAt(0);
            if ("Yes".equalsIgnoreCase(notifyVal)) {
                mListHeader.setmNotify(true);
                mListHeader.setmCustomNotifyAddress(null);
            }
            else if ("No".equalsIgnoreCase(notifyVal)) {
                mListHeader.setmNotify(false);
                mListHeader.setmCustomNotifyAddress(null);
            }
            else if (MailUtil.isValidMailAddress(notifyVal)) {
                mListHeader.setmNotify(true);
                mListHeader.setmCustomNotifyAddress(notifyVal);
            }
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.NOTIFY);
    }

    /*
     * Derives the list type and related settings from the Send, Editor
     * and Moderator keywords:
     *      Send= Private [Confirm] -> Free Discussion List (members only)
     *      Send= Public [Confirm] -> Free Discussion List (public)
     *      Send= Editor [Confirm] [Hold] -> Moderated Discussion List
     *          if all editors are valid addresses, otherwise Advanced
     *      anything unrecognized -> Advanced
     *      no recognized type -> Announcement
     */
    private void parseListTypeRelatedKeywords(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        
        // One flag per recognized Send word. Only presence matters, not the order in which the
        // words appear.
        boolean isSendPrivate = false, isSendPublic = false, 
                isSendEditor = false, isSendHold = false, isSendConfirm = false,
                isSendAll = false, isSendNonMember = false, isSendAdvanced = false;
        // Valid addresses listed in Send collect here. They become additional senders for private
        // and announcement lists, and under Send= Editor they route the list to Advanced.
        CaseIgnoringStringList moderatorAddresses = null;
        CaseIgnoringStringList sendVals = mKeywordValues.get(ListservListHeaderKeyword.SEND);
        if (sendVals != null) {
            for (String val : sendVals) {
                if ("Editor".equalsIgnoreCase(val)) {
                    isSendEditor = true;
                }
                else if ("Hold".equalsIgnoreCase(val)) {
                    isSendHold = true;
                }
                else if ("Confirm".equalsIgnoreCase(val)) {
                    isSendConfirm = true;
                }
                else if ("Non-Member".equalsIgnoreCase(val)) {
                    isSendNonMember = true;
                }
                else if ("All".equalsIgnoreCase(val)) {
                    isSendAll = true;
                }
                else if ("Private".equalsIgnoreCase(val)) {
                    isSendPrivate = true;
                }
                else if ("Public".equalsIgnoreCase(val)) {
                    isSendPublic = true;
                }
                else {
                    // a valid email address is an additional sender,
                    // anything else makes this an Advanced list
                    if (MailUtil.isValidMailAddress(val)) {
                        if (moderatorAddresses == null) {
                            moderatorAddresses = new CaseIgnoringStringList();
                        }
                        moderatorAddresses.add(val);
                    }
                    else {
                        isSendAdvanced = true;
                    }
                }
            }
        }

        boolean isModeratorAny = false;
        CaseIgnoringStringList moderatorVals = mKeywordValues.get(ListservListHeaderKeyword.MODERATOR);
        if (moderatorVals != null) {
            // Only the presence of All is recorded here. The moderator values themselves are
            // handled in the branches below.
            if (moderatorVals.contains("All")) {
                isModeratorAny = true;
            } 
        }

        // the editors are verified only if all of them are valid addresses
        CaseIgnoringStringList editorVals = mKeywordValues.get(ListservListHeaderKeyword.EDITOR);
        // Null when Editor is absent or holds no valid address. Otherwise it is the valid subset,
        // whose size is compared with the original list.
        CaseIgnoringStringList verifiedEditors = removeInvalidAddresses(editorVals);
        boolean isEditorCollectionVerified = 
            ((editorVals != null) && (verifiedEditors != null) && (editorVals.size() == verifiedEditors.size()));
        // Set for every list type: Hold present sets the approval-forwarding requirement to false,
        // and Hold absent sets it to true.
        mListHeader.setmRequireMessageForwardForApproval(! isSendHold);
        
        // Branch order sets precedence: an unrecognized Send word makes the list Advanced, then
        // Editor with all-valid editors, then Public, then Private, and otherwise Announcement.
        // Example: "Send= Public,Confirm" gives a public free-discussion list with confirmation
        // type ALL.
        if (isSendAdvanced) {
            // this is an Advanced list
            mListHeader.setmListType(ListservListType.ADVANCED);
            
            registerCustomValuesForKeyword(ListservListHeaderKeyword.SEND, sendVals);
            registerEditors(editorVals, isEditorCollectionVerified);
            registerModerators(moderatorVals, isModeratorAny);
        }
        else if (isSendEditor && isEditorCollectionVerified) {
            // Moderated handling applies only when Send named no addresses. Otherwise the list
            // becomes Advanced in the else branch.
            if (moderatorAddresses == null) {
                // this may be a Moderated Discussion List
                mListHeader.setmListType(ListservListType.MODERATED_DISCUSSION);
                
                if (isSendConfirm) {
                    // With Confirm: Non-Member alone gives NON_MEMBERS, All alone gives ALL, and
                    // neither gives ALLOWED_POSTERS. Both together set nothing, leaving the
                    // wrapper's value as it is.
                    if (isSendNonMember || isSendAll) {
                        if (isSendNonMember && (! isSendAll)) {
                            mListHeader.setmConfirmationType(ListservListConfirmationType.NON_MEMBERS);
                        }
                        else if (! isSendNonMember) {
                            mListHeader.setmConfirmationType(ListservListConfirmationType.ALL);
                        }
                    }
                    else {
                        mListHeader.setmConfirmationType(ListservListConfirmationType.ALLOWED_POSTERS);
                    }
                }
                else {
                    mListHeader.setmConfirmationType(ListservListConfirmationType.NOBODY);
                }

                int moderatorCount = 0;
                PetrifiableVector<String> additionalAllowedSenders = new PetrifiableVector<String>(String.class);
                // Example: editors A, B and C with no Moderator keyword give moderator A and
                // additional senders B and C. moderatorCount is then 1, so postings are not sent
                // to all moderators.
                if (moderatorVals == null) {
                    // the first editor becomes the moderator, the rest are additional senders
                    String listownerAddress = editorVals.elementAt(0);
                    mListHeader.setmModeratorAddresses(listownerAddress);
                    moderatorCount = 1;
                    
                    boolean ignoredFirstValue = false;
                    for (String val : editorVals) { 
                        if (ignoredFirstValue) {
                            additionalAllowedSenders.add(val);
                        }
                        ignoredFirstValue = true;
                    }
                }
                else {
                    // Every Moderator value, All included, is joined and counted first. Editors
                    // not listed as moderators become additional senders. A listed editor is
                    // appended only if its text is not already in the joined string, compared in
                    // upper case.
                    StringBuilder moderatorChoiceBuilder = new StringBuilder();
                    for (String val : moderatorVals) {
                        if (moderatorChoiceBuilder.length() > 0) {
                            moderatorChoiceBuilder.append(", ");
                        }
                        moderatorChoiceBuilder.append(val);
                        ++moderatorCount;
                    }
                    
                    for (String val : editorVals) {
                        if (! moderatorVals.contains(val)) {
                            additionalAllowedSenders.add(val);
                        }
                        else if (! moderatorChoiceBuilder.toString().toUpperCase()
                                                .contains(val.toUpperCase())) {
                            if (moderatorChoiceBuilder.length() > 0) {
                                moderatorChoiceBuilder.append(", ");
                            }
                            moderatorChoiceBuilder.append(val);
                            ++moderatorCount;
                        }
                    }
                    mListHeader.setmModeratorAddresses(moderatorChoiceBuilder.toString());
                }
                
                if (! additionalAllowedSenders.isEmpty()) {
                    mListHeader.setmAdditionalSenders(additionalAllowedSenders);
                }
                
                // Moderator= All with more than one moderator sends postings to all of them
                if (isModeratorAny && (moderatorCount > 1)) {
                    mListHeader.setmSendPostingsToAllModerators(true);
                }
            }
            else {
                // this is an Advanced list, in other words
                mListHeader.setmListType(ListservListType.ADVANCED);
                
                registerCustomValuesForKeyword(ListservListHeaderKeyword.SEND, sendVals);
                // Editors reach this branch only when all are valid addresses, so they are stored
                // as plain addresses.
                registerEditors(editorVals, true);
                registerModerators(moderatorVals, isModeratorAny);
            }
        }
        else if (isSendPublic) {
            mListHeader.setmListType(ListservListType.FREE_DISCUSSION);
            mListHeader.setmPublicDiscussion(true);
            
            if (isSendConfirm) {
                if (isSendNonMember) {
                    mListHeader.setmConfirmationType(ListservListConfirmationType.NON_MEMBERS);
                }
                else {
                    mListHeader.setmConfirmationType(ListservListConfirmationType.ALL);
                }
            }
            else {
                mListHeader.setmConfirmationType(ListservListConfirmationType.NOBODY);
            }
            
            registerModerators(moderatorVals, isModeratorAny);
        }
        else if (isSendPrivate) {
            mListHeader.setmListType(ListservListType.FREE_DISCUSSION);
            
            // Addresses named in Send become the extra allowed senders.
            registerAdditionalSenders(moderatorAddresses);

            if (isSendConfirm) {
                mListHeader.setmConfirmationType(ListservListConfirmationType.ALL);
            }
            else {
                mListHeader.setmConfirmationType(ListservListConfirmationType.NOBODY);
            }
            
            registerModerators(moderatorVals, isModeratorAny);
        }
        else {
            // fallback: we didn't find a list type, so this is an announcement list
            mListHeader.setmListType(ListservListType.ANNOUNCEMENT);
            
            // As on private lists, Confirm maps to ALL. The Non-Member and All words have no
            // effect here.
            if (isSendConfirm) {
                mListHeader.setmConfirmationType(ListservListConfirmationType.ALL);
            }
            else {
                mListHeader.setmConfirmationType(ListservListConfirmationType.NOBODY);
            }
            
            registerAdditionalSenders(moderatorAddresses);
        }
        
        // All three keywords are marked even when a branch stored nothing for them, so the sweep
        // in prepareListservListHeader never copies them.
        inKeywordsProcessed.add(ListservListHeaderKeyword.SEND);
        inKeywordsProcessed.add(ListservListHeaderKeyword.EDITOR);
        inKeywordsProcessed.add(ListservListHeaderKeyword.MODERATOR);
    }

    private void parseOwnerAndReplyToKeywords(
            Vector<ListservListHeaderKeyword> inKeywordsProcessed) {
        
        /*
         * owner keyword may include Quiet:, which is kept
         * along with the owner addresses
         * the first owner address is remembered as the list owner
         */
        boolean isOwnerVerified = true; 
        // Builds the owner string as "A, B"; a "Quiet:" value is kept in its position among the
        // addresses.
        StringBuilder ownerAddressesBuilder = new StringBuilder();
        CaseIgnoringStringList ownerVals = mKeywordValues.get(ListservListHeaderKeyword.OWNER);
        String listowner = null;
        if (ownerVals != null) {
            for (String val : ownerVals) {
                if (MailUtil.isValidMailAddress(val)) {
                    if (ownerAddressesBuilder.length() > 0) {
                        ownerAddressesBuilder.append(", ");
                    }
                    else {
                        // The first address becomes the list owner only if nothing, not even
                        // Quiet:, was appended before it. "Quiet:, X" leaves listowner null.
                        listowner = val;
                    }
                    ownerAddressesBuilder.append(val);
                }
                else if ("Quiet:".equalsIgnoreCase(val)) {
                    if (ownerAddressesBuilder.length() > 0) {
                        ownerAddressesBuilder.append(", ");
                    }
                    ownerAddressesBuilder.append(val);
                }
                else {
                    // A single unrecognized value sends the whole Owner list to the custom
                    // settings and leaves the owner addresses unset.
                    isOwnerVerified = false;
                }
            }
        }
        
        // An absent Owner keyword still counts as verified and sets an empty owner string.
        if (isOwnerVerified) {
            mListHeader.setmOwnerAddresses(ownerAddressesBuilder.toString());
        }
        else {
            registerCustomValuesForKeyword(ListservListHeaderKeyword.OWNER, ownerVals);
        }
        inKeywordsProcessed.add(ListservListHeaderKeyword.OWNER);

        /*
         * Reply-To values may be Both, List, Sender, an email address,
         * Ignore or Respect
         * Sender wins over List, which wins over Both, which wins over an address;
         * an address equal to the list owner means the owner
         */
        boolean isReplyToIgnored = false, 
        isReplyToList = false, isReplyToSender = false, 
        isReplyToBoth = false;
        String replyToEmailAddress = null;
        CaseIgnoringStringList replyToVals = mKeywordValues.get(ListservListHeaderKeyword.REPLY_TO);        
        if (replyToVals != null) {
            for (String val : replyToVals) {
                if (MailUtil.isValidMailAddress(val)) {
                    // With several addresses the last one wins. Ignore and Respect likewise follow
                    // whichever was seen last.
                    replyToEmailAddress = val;
                }
                else if ("Ignore".equalsIgnoreCase(val)) {
                    isReplyToIgnored = true;
                }
                else if ("Respect".equalsIgnoreCase(val)) {
                    isReplyToIgnored = false;
                }
                else if ("List".equalsIgnoreCase(val)) {
                    isReplyToList = true;
                }
                else if ("Sender".equalsIgnoreCase(val)) {
                    isReplyToSender = true;
                }
                else if ("Both".equalsIgnoreCase(val)) {
                    isReplyToBoth = true;
                }
            }
        }
        
        if (isReplyToSender) {
            mListHeader.setmReplyToType(ListservListReplyToType.SENDER);
        }
        else if (isReplyToList) {
            mListHeader.setmReplyToType(ListservListReplyToType.LIST);
        }
        else if (isReplyToBoth) {
            mListHeader.setmReplyToType(ListservListReplyToType.BOTH);
        }
        else if (replyToEmailAddress != null) {
            // Uses case-sensitive equals, so an address that differs from the owner only in case
            // becomes SPECIFIC_EMAIL.
            if (replyToEmailAddress.equals(listowner)) {
                mListHeader.setmReplyToType(ListservListReplyToType.OWNER);
            }
            else {
                mListHeader.setmReplyToType(ListservListReplyToType.SPECIFIC_EMAIL);
                mListHeader.setmReplyToAddress(replyToEmailAddress);
            }
        }
        // if none of the known values were found, the reply-to type is left unset
        
        mListHeader.setmReplyToIgnored(isReplyToIgnored);
        inKeywordsProcessed.add(ListservListHeaderKeyword.REPLY_TO);
    }

    /**
     * Returns the valid mail addresses in their original order. It returns null when the input is
     * null or no value is valid, never an empty list.
     */
    private CaseIgnoringStringList removeInvalidAddresses(CaseIgnoringStringList inVals) {
        CaseIgnoringStringList verifiedVals = null;
        if (inVals != null) {
            for (String val : inVals) {
                if (MailUtil.isValidMailAddress(val)) {
                    if (verifiedVals == null) {
                        verifiedVals = new CaseIgnoringStringList();
                    }
                    verifiedVals.add(val);
                }
            }
        }
        return verifiedVals;
    }

    /**
     * Copies the addresses into a PetrifiableVector for the wrapper. A null input leaves the
     * additional senders untouched.
     */
    private void registerAdditionalSenders(CaseIgnoringStringList inSendVals) {
        if (inSendVals != null) {
            PetrifiableVector<String> additionalSenders = new PetrifiableVector<String>(String.class);
            additionalSenders.addAll(inSendVals);
            mListHeader.setmAdditionalSenders(additionalSenders);
        }
    }

    /**
     * When verified, the editors are joined as "A, B" into the editor addresses; otherwise all raw
     * values go to the custom settings. Callers pass true only with non-null editor values,
     * because verification requires them.
     */
    private void registerEditors(CaseIgnoringStringList editorVals, boolean isEditorsVerified) {
        if (isEditorsVerified) {
            StringBuilder editorsSummary = new StringBuilder();
            for (String val : editorVals) {
                if (editorsSummary.length() > 0) {
                    editorsSummary.append(", ");
                }
                editorsSummary.append(val);
            }
            mListHeader.setmEditorAddresses(editorsSummary.toString());
        }
        else {
            registerCustomValuesForKeyword(ListservListHeaderKeyword.EDITOR, editorVals);
        }
    }

    private void registerModerators(
            CaseIgnoringStringList inModeratorVals, boolean inIsModeratorAny) {
        // All is a flag, not an address, so it is skipped and not counted; the rest are joined
        // with ", ". "Moderator= All" alone sets an empty address string.
        if (inModeratorVals != null) {
            int count = 0;
            StringBuilder moderatorsSummary = new StringBuilder();
            for (String val : inModeratorVals) {
                if ("All".equalsIgnoreCase(val)) {
                    // this value is passed in as inIsModeratorAny
                }
                else {
                    if (moderatorsSummary.length() > 0) {
                        moderatorsSummary.append(", ");
                    }
                    moderatorsSummary.append(val);
                    ++count;
                }
            }
            mListHeader.setmModeratorAddresses(moderatorsSummary.toString());

            // Moderator= All with more than one moderator sends postings to all of them
            if (inIsModeratorAny && (count > 1)) {
                mListHeader.setmSendPostingsToAllModerators(true);
            }
        }
    }

    /**
     * Usable only while mListHeader exists, that is, from prepareListservListHeader onward. The
     * custom settings are created on first use. Null values still create an empty entry for the
     * keyword through initEmptyValuesForKeyword.
     */
    private void registerCustomValuesForKeyword(ListservListHeaderKeyword inKeyword, 
                                                CaseIgnoringStringList inValues) {
        ListservListCustomHeaderSettings customSettings = mListHeader.getmCustomSettings();
        if (customSettings == null) {
            customSettings = new ListservListCustomHeaderSettings();
            mListHeader.setmCustomSettings(customSettings);
        }
        
        if (inValues != null) {
            for (String val : inValues) {
                customSettings.addValueForKeyword(inKeyword, val); 
            }
        }
        else {
            customSettings.initEmptyValuesForKeyword(inKeyword);
        }
    }

    /**
     * A user message given as a resource key plus text values to merge into it. The varargs array
     * is stored as passed, without a copy.
     */
    public static class ZImportMessage {
        public final String mResourceKey;
        public final String [] mMergeValues;
        
        public ZImportMessage(String inResourceKey, String... inMergeValues) {
            mResourceKey = inResourceKey;
            mMergeValues = inMergeValues;
        }
    }

}
