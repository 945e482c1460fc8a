/*
 * Keeps drop-in elements per cache scope on top of a generic cache base. It also holds the static
 * helpers and nested types used when drop-ins are expanded into HTML and when that expansion
 * fails. findHTMLBinaries reads allowed file and URL prefixes from the hub registry, takes an HTML
 * base href into account, collects inline binaries and throws if any of them is unresolved or
 * denied. Errors go into a DropInErrorsContainer keyed by DropInError: getErrorString renders them
 * as HTML with '{ordinal}' markers, and prepareMessage builds a fill-word array whose slots line
 * up with those markers. The exception types carry a container, its rendered text or lists of
 * binary names back to callers, and MultiDropInLock is the lock handed to the cache.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.User;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Scope-aware cache of DropInElementBase entries addressed by sequence numbers; the static helpers
 * and nested types below can be used without any instance.
 */
public class DropInElementCache extends CacheBase<DropInElementBase> {
    /**
     * Set only by the factory on its first call, so that every later factory call throws; the
     * public constructor neither reads nor sets it, and nothing resets it.
     */
    private static boolean sIsCreated = false;

    /**
     * Returns a new cache on the first call and throws SingletonException on each later call in
     * the same class loader, because the flag is static and stays true once set.
     */
    public static DropInElementCache createDropInElementCache() throws SingletonException {
        if (sIsCreated) {
            throw new SingletonException("DropInElementCache may be instantiated only once");
        }
        sIsCreated = true;

        return new DropInElementCache();
    }

    public DropInElementCache() {
        // Gives the base a sequence-number source backed by the DROP_IN registry key and its
        // NEXT_SEQ_NO entry, the shared MULTI_DROP_IN_LOCK and the element class.
        // MULTI_DROP_IN_LOCK is a static final of this class, so class initialization has set it
        // before any constructor runs.
        super(new CacheBase.SeqNoSynchronizer(LUIReg.Key.DROP_IN, LUIReg.Entry.NEXT_SEQ_NO), MULTI_DROP_IN_LOCK, DropInElementBase.class);
    }

    
    /**
     * Uses the same registry key that the constructor gives the sequence-number synchronizer, so
     * the entries and their counter are addressed through one key.
     */
    @Override
    @NotNull
    protected LUIReg.Key getBaseKey() {
        return LUIReg.Key.DROP_IN;
    }

    /**
     * Fixed label reported to the base class; it does not change with scope or instance.
     */
    @Override
    @NotNull
    protected String getMyName() {
        return "drop-in";
    }
    
    
    /**
     * Read drop-ins for scope
     * 
     * @return never null
     */
    public HashMap<String, DropInElementBase> getDropInsForScope(CacheScope pScope) throws InternalServerException {
        // A new map is built on each call, so changing it does not touch the cache, but its values
        // are the element objects returned by getEntry. Keys are element names, not sequence
        // numbers.
        HashMap<String, DropInElementBase> result = new HashMap<String, DropInElementBase>();
        // Walks sequence numbers in the order the base supplies. If two entries share a name, the
        // one visited later replaces the earlier one: seqNos 3 and 7 both named 'footer' leave
        // only the entry that comes last.
        Iterator<String> iter = getEntrySeqNosOrdered(pScope);
        while (iter.hasNext()){
            String seqNo = iter.next();
            DropInElementBase dropInElement = getEntry(pScope, seqNo);
            // A sequence number whose lookup yields null is skipped, so the map can hold fewer
            // entries than were listed. An empty scope gives an empty map, never null.
            if (dropInElement != null) {
            	result.put(dropInElement.getmName(), dropInElement);
            }
        }

        return result;
    }

    /**
     * Figure out which inline binaries are referenced in <tt>pHTML</tt>.
     * 
     * @return the processed HTML code.
     * @throws UnresolvedBinariesException if there are unresolved or access-denied binaries
     */
    public static String findHTMLBinaries(CacheScope pScope, String pHTML, String pPlaceholder, String pRedirectURLParam, Hashtable<String,HTMLBinary> pResult) throws UnresolvedBinariesException {
        // Stays null when neither prefix setting exists at scope or at application level;
        // otherwise it becomes a list, which may be empty.
        Vector<String> allowedPrefixes = null;

        // The registry handle and the scope's key both come from LUIMain, and every prefix lookup
        // below tries this scope key first.
        HUBRegLocal hubRegLocal = LUIMain.getHubRegistry();
        HUBReg.Key key = LUIMain.getHubRegKey(pScope);
        // The scope-specific setting wins. The application-wide entry is read only when the scope
        // has none, and the two are never merged. The cast expects the stored value to be a
        // TreeSet; any other type fails with ClassCastException.
        TreeSet<String> allowedFilesPrefixes = (TreeSet<String>) hubRegLocal.get(key, HUBReg.Entry.DROP_IN_ALLOWED_FILES_PREFIXES);
        if (allowedFilesPrefixes == null){
            allowedFilesPrefixes = (TreeSet<String>) hubRegLocal.get(HUBReg.Key.APPLICATION, HUBReg.Entry.DROP_IN_ALLOWED_FILES_PREFIXES); 
        }
        // A set holding only '*' leaves the list empty but non-null, while a larger set is copied
        // whole with '*' included. For example, {'*'} adds nothing and {'*', '/data/'} adds both
        // strings.
        if(allowedFilesPrefixes != null) {
            allowedPrefixes = new Vector<String>();
            if(allowedFilesPrefixes.size() > 1 || 
                    (allowedFilesPrefixes.size() == 1 && !"*".equals(allowedFilesPrefixes.first()) )) {
                allowedPrefixes.addAll(allowedFilesPrefixes);
            }            
        }
        
        // URL prefixes use the same scope-then-application lookup and are appended after the file
        // prefixes to the same list, so the loader gets one combined list in which file entries
        // come first.
        TreeSet<String> allowedUrlPrefixes = (TreeSet<String>) hubRegLocal.get(key, HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES);
        if (allowedUrlPrefixes == null){
            allowedUrlPrefixes = (TreeSet<String>) hubRegLocal.get(HUBReg.Key.APPLICATION, HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES);
        }
        if (allowedUrlPrefixes != null) {
            if (allowedPrefixes == null) {
                allowedPrefixes = new Vector<String>();
            }
            if(allowedUrlPrefixes.size() > 1 || 
                    (allowedUrlPrefixes.size() == 1 && !"*".equals(allowedUrlPrefixes.first()) )) {
                allowedPrefixes.addAll(allowedUrlPrefixes);
            }
        }

        // Only the href of the first '<base' match, searched from the start of the HTML, is used.
        // baseURL stays null when there is no such tag, the extractor returns null, or extraction
        // throws.
        String baseURL = null;
        int indexBase = Util.indexIn(pHTML, "<base", 0, true);
        if (indexBase > -1) {
            // A broken base tag does not stop binary collection: HTMLBinaryException is swallowed
            // and processing continues with baseURL still null.
            try {
                HTMLBinaryUtil.ZURLInHTMLInfo slimURLInfo = HTMLBinaryUtil.extractURL(pHTML, "href", indexBase);
                if (slimURLInfo != null) {
                    baseURL = slimURLInfo.mURL;
                }
            } catch (HTMLBinaryUtil.HTMLBinaryException ex) {
                // ignore errors
            }
        }

        // Filled by HTMLBinaryUtil.findHTMLBinaries with references, each carrying a state and a
        // file name; the loop below reads only those two fields.
        Vector<ZHTMLBinaryReference> resolved = new Vector<ZHTMLBinaryReference>();
        // The loader gets the combined prefix list, the caller's placeholder and redirect
        // parameter, and the base URL, while pResult is passed straight through. The returned HTML
        // is both the success result and part of the exception on failure.
        String htmlCode = HTMLBinaryUtil.findHTMLBinaries(pHTML, new InlineHTMLBinaryLoader(allowedPrefixes, pPlaceholder, pRedirectURLParam, baseURL), pResult, resolved, "L-SoftUnreplacedPlaceholderError");
        StringBuilder unresolvedBinaries = new StringBuilder();
        StringBuilder accessDeniedBinaries = new StringBuilder();
        StringBuilder accessDeniedAfterRedirectBinaries = new StringBuilder();      
        // Sorts every non-valid reference into one of three lists; any state other than VALID and
        // the two access-denied states counts as unresolved. For example, a VALID, b
        // ACCESS_DENIED, c other, d ACCESS_DENIED give denied 'b, d' and unresolved 'c'.
        for (int i=0; i < resolved.size(); i++) {
            ZHTMLBinaryReference binRef = resolved.elementAt(i);
            if (binRef.mState == ZHTMLBinaryReference.State.ACCESS_DENIED) {
                // A separator is written before every name except the first, so each list is 'x,
                // y, z' with no leading or trailing comma.
                if (!accessDeniedBinaries.isEmpty()) {
                    accessDeniedBinaries.append(", ");
                }
                accessDeniedBinaries.append(binRef.mFilename);
            }
            else if (binRef.mState == ZHTMLBinaryReference.State.ACCESS_DENIED_AFTER_REDIRECT) {
                if (!accessDeniedAfterRedirectBinaries.isEmpty()) {
                    accessDeniedAfterRedirectBinaries.append(", ");
                }
                accessDeniedAfterRedirectBinaries.append(binRef.mFilename);
            }
            else if (binRef.mState != ZHTMLBinaryReference.State.VALID) {
                if(!unresolvedBinaries.isEmpty()) {
                    unresolvedBinaries.append(", ");
                }
                unresolvedBinaries.append(binRef.mFilename);
            }
        }
        
        // A single problem binary is enough to abort. The exception carries all three lists, each
        // an empty string when it has no names, plus the processed HTML.
        if (!unresolvedBinaries.isEmpty() || !accessDeniedBinaries.isEmpty() || !accessDeniedAfterRedirectBinaries.isEmpty()) {
            throw new UnresolvedBinariesException(htmlCode, unresolvedBinaries.toString(), accessDeniedBinaries.toString(), accessDeniedAfterRedirectBinaries.toString());
        }
        
        return htmlCode;
    }


    /**
     * <p>Prepares a piece of HTML code for its preview in the browser. Changes links in <tt>pHTML</tt> from <tt>cid:&lt;filename&gt;</tt>
     * format to the URL address of server module that returns the image contents.</p>
     * 
     * @param pHTML - the holder of HTML (looks like: &lt;span&gt;...&lt;img src="cid:path/picture.jpg"&gt;&lt;/span&gt;).
     * @param pHTMLBinaries - the map from name into the binary.
     * @param pSession - the HTTP session of user.
     */
    public static void prepareForPreview(StringBuilder pHTML, Hashtable<String,HTMLBinary> pHTMLBinaries, HttpSession pSession) {
        // Each match index i points at the opening quote before 'cid:', so the file name starts at
        // i+5 and runs up to the next quote. In src="cid:p.jpg" with that quote at 10, the name
        // spans 15 up to the closing quote at 20, giving 'p.jpg'.
        for (int i=-1; (i = Util.indexIn(pHTML, "\"cid:", i+1)) > -1; ) {
            int next = Util.indexIn(pHTML, '\"', i+1);
            // When no closing quote follows, i stays at the match and the loop searches again from
            // i+1, so each unterminated match is stepped over one character at a time.
            if (next > -1) {
                String filename = pHTML.substring(i+5, next);
                // Only names present in pHTMLBinaries are rewritten; cid references with unknown
                // names stay in the HTML unchanged.
                if (pHTMLBinaries.get(filename) != null) {
                    // replace placeholder
                    String serverContext = LUIMain.getServerContext((User)pSession.getAttribute(User.SESSION_KEY));
                    // Replacing from i+1 up to next keeps both quotes and swaps only the cid text.
                    // The new URL holds the session id and the URL-encoded file name as the cid
                    // parameter.
                    pHTML.replace(i+1, next, serverContext+"/dropInImage/image;jsessionid="+pSession.getId()+"?cid="+Util.encodeURLString(filename));
                }
                // i is set from the closing quote's position taken before the replacement, and the
                // loop's next search then starts at i+1.
                i = next+1;
            }
        }
    }
    
    
    /**
     * @param listservConditionReplacementException
     *          if not null, drop-in processing context is listserv condition validation test delivery
     */
    public static String prepareMessage(ResourceBundle pFillWords, String pMessage, ListservConditionReplacementException listservConditionReplacementException) {
        // One slot per DropInError ordinal, lining up with the '{ordinal}' markers that
        // getErrorString writes. A new enum constant therefore needs its own assignment below, or
        // its slot stays null.
        String[] fillWords = new String[DropInError.values().length];
        {
            String introFormulaDropInReplacement;
            // The intro depends on context. With no exception it is the system drop-in wording;
            // otherwise the exception's mForWidgetCondition picks the widget-condition wording or
            // the BB-condition wording.
            if(listservConditionReplacementException == null) {
                introFormulaDropInReplacement = pFillWords.getString("dropIns/dropInReplacement.err.introFormula.replacementForSystemDropIn");
            }
            else if(listservConditionReplacementException.mForWidgetCondition) {
                introFormulaDropInReplacement = pFillWords.getString("dropIns/dropInReplacement.err.introFormula.replacementForWidgetCondition");
            }
            else {
                introFormulaDropInReplacement = pFillWords.getString("dropIns/dropInReplacement.err.introFormula.replacementForBBCondition");
            }
            // Each type's text is formatted with the chosen intro as its only argument. Several
            // types share a key: UNRESOLVED_BINARY and both binary access-denied types use
            // introUnresolvedBinaries, and the two hosted-list recipient types share one key too.
            fillWords[DropInError.SERVER_ERROR.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introServerError", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.INVALID_NAME.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introNotExisting", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.NO_ACCESS.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introReadAccess", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.URL_PREFIX_NOT_ALLOWED.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.urlPrefixNotAllowed", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.MALFORMED_URL.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.malformedUrl", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.PAGE_NOT_FOUND.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.pageNotFound", new Object[]{introFormulaDropInReplacement});            
            fillWords[DropInError.FILE_PREFIX_NOT_ALLOWED.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.filePrefixNotAllowed", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FILE_NOT_FOUND.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.fileNotFound", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.DATABASE_CONNECTION_ACCESS.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introDatabaseConnectionAccess", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.UNRESOLVED_BINARY.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introUnresolvedBinaries", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.UNKNOWN_OR_UNSUPPORTED_USER_COLUMN.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introUnknownUserColumn", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.MISSING_REQUIRED_ATTRIBUTES.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introMissingAttributes", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.REPEATING_COLUMN_REFERENCES.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introRepeatingColumnReferences", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.RECURSION.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introRecursion", new Object[]{introFormulaDropInReplacement});            
            fillWords[DropInError.ACCESS_DENIED_BINARY.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introUnresolvedBinaries", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.ACCESS_DENIED_AFTER_REDIRECT_BINARY.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introUnresolvedBinaries", new Object[]{introFormulaDropInReplacement});            
            fillWords[DropInError.EMPTY_NAME.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introEmptyNames", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.INVALID_SYSTEM_NAME.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introSystemNotExisting", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.SYNTAX_ERROR.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introSystemDropInSyntaxError", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.RECIPIENTS_NEITHER_LISTSERV_LIST_NOR_HOSTED_RECIPIENTS.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introRecipientsNotListservListOrHostedRecipients", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.RECIPIENTS_NEITHER_HOSTED_LIST_NOR_DATASET_MEMBERS.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introRecipientsNotHostedList", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.HOSTED_LIST_NOT_FOUND.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introRecipientsNotHostedList", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.HLL_WITHOUT_MAILMERGING.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introRecipientsHLLWithoutMailMerging", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.MULTI_IS_EMPTY_INVALID_FOR_MANDATORY_FIELD.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introMultiValueIsEmptyInvalidForMandatoryField", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.LIST_NOT_OPEN_WITH_SUBSCRIBE_URL.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introListNotOpenWithSubscribeURL", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.MULTI_NOT_IN_HOSTED_LIST.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introMultiColumnNotInHostedList", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.MULTI_VALUE_LIST_ENTRY_NOT_FOUND.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introMultiValueListEntryNotFound", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.INCOMPLETE_HAS_CONTENT_DROP_IN.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introIncompleteHasContentDropIn", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.VIB_NOT_MIXABLE_WITH_MERGE_FUNCTIONS.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introVIBNotMixableWithMergeFunctions", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.VIB_NOT_MIXABLE_WITH_CONDITIONAL_BLOCKS.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introVIBNotMixableWithConditionalBlocks", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.SOCIAL_MEDIA_NOT_MIXABLE_WITH_MERGE_FUNCTIONS.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introSocialMediaNotMixableWithMergeFunctions", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.SOCIAL_MEDIA_NOT_MIXABLE_WITH_CONDITIONAL_BLOCKS.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introSocialMediaNotMixableWithConditionalBlocks", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.SOCIAL_MEDIA_NOT_USABLE_WITHOUT_ENABLED_APPLICATIONS.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introSocialMediaNotUsableWithoutEnabledSharingApplications", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_SECONDARY_COLUMN_DOES_NOT_EXIST.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnknownSecondaryColumn", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNEXPECTED_CHAR.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnexpectedChar", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNEXPECTED_NUMBER_TOKEN.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnexpectedNumberToken", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNEXPECTED_BOOLEAN_TOKEN.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnexpectedBooleanToken", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNEXPECTED_STRING_TOKEN.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnexpectedStringToken", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNEXPECTED_FUNCTION_TOKEN.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnexpectedFunctionToken", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNEXPECTED_OPERATOR_TOKEN.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnexpectedOperatorToken", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNEXPECTED_PARENTHESIS_TOKEN.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnexpectedParenthesisToken", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_STRING_NOT_PROPERLY_CLOSED.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaStringNotProperlyClosed", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_PARENTHESIS_NOT_PROPERLY_CLOSED.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaParenthesisNotProperlyClosed", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_ILLEGAL_OPERATOR_FOR_STRINGS.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaIllegalOperatorForStrings", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_ILLEGAL_OPERATOR_FOR_NUMBERS.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaIllegalOperatorForNumbers", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_ILLEGAL_OPERATOR_FOR_BOOLEANS.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaIllegalOperatorForBooleans", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_ILLEGAL_LITERAL_ARGUMENT.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaIllegalLiteralArgument", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_MISSING_RIGHT_OPERAND.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaMissingRightOperand", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_ARGUMENTS_MISSING.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaArgumentsMissing", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_ILLEGAL_NUMBER_OF_ARGUMENTS.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaIllegalNumberOfArguments", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_ILLEGAL_ARGUMENT_TYPE.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaIllegalArgumentType", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNKNOWN_FUNCTION.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnknownFunction", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNEXPECTED_FIELD_NAME_TOKEN.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnexpectedFieldNameToken", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNEXPECTED_OPTIONAL_FIELD_TOKEN.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaUnexpectedOptionalFieldToken", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_FIELD_DOES_NOT_EXIST.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaFieldDoesNotExist", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_FIELD_NAME_NOT_PROPERLY_CLOSED.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaFieldNameNotProperlyClosed", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_OPTIONAL_TOKEN_NOT_PROPERLY_CLOSED.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaOptionalTokenNotProperlyClosed", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_UNSUPPORTED_FIELD_TYPE.ordinal()] = Util.format(pFillWords,"dropIns/dropInReplacement.err.introUnsupportedFieldType", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_OPTIONAL_TEXT_FIELD_NOT_ALLOWED.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaOptionalTextFieldNotAllowed", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_OPTIONAL_NUMBER_FIELD_NOT_ALLOWED.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaOptionalNumberFieldNotAllowed", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_DEFAULT_MISSING_IN_OPTIONAL_CONTEXT.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaDefaultMissingInOptionalContext", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_MANDATORY_NOT_SUPPORTED_IN_OPTIONAL_CONTEXT.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaMandatoryFieldNotSupportedInOptionalContext", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_WRONG_DEFAULT_TYPE_IN_OPTIONAL_CONTEXT.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaWrongDefaultTypeInOptionalContext", new Object[]{introFormulaDropInReplacement});
            // This type reuses the same introUnsupportedFieldType key as
            // FORMULA_UNSUPPORTED_FIELD_TYPE, so both produce the same wording.
            fillWords[DropInError.FORMULA_FIELD_MUST_BE_SINGLE_OR_MULTIPLE_SELECT.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introUnsupportedFieldType", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.UNEXPECTED_SYSTEM_ERROR.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introUnexpectedSystemError", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_DIVISION_BY_ZERO.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaDivisionByZero", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_NUMBER_PARSE_ERROR.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaNumberParseError", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_DATE_PARSE_ERROR.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaDateParseError", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_STRING_INDEX_OUT_OF_RANGE.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaStringIndexOutOfRange", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_ILLEGAL_ARGUMENT.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaIllegalArgument", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_RESULT_OF_TYPE_SET_NOT_SUPPORTED.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaResultOfTypeSetNotSupported", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.FORMULA_RESULT_TOO_LONG.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaResultTooLong", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.MERGE_FIELDS_NOT_SUPPORTED_HERE.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaMergeFieldsNotSupportedByRecipientsType", new Object[]{introFormulaDropInReplacement});
            fillWords[DropInError.INVALID_MERGE_FIELD_NAME.ordinal()] = Util.format(pFillWords, "dropIns/dropInReplacement.err.introFormulaInvalidMergeFieldName", new Object[]{introFormulaDropInReplacement});
            // Unlike the slots above, this one gets the raw resource string, not one formatted
            // with the intro.
            fillWords[DropInError.FILL_WORD_PLACEHOLDER_INDEX.ordinal()] = pFillWords.getString("dropIns/dropInReplacement.err.fillWord");
        }
        // The cast hands the array over as the varargs array itself rather than as a single Object
        // element, so index n of fillWords becomes argument n.
        return Util.format(pMessage, (Object[])fillWords);
    }

    // classes for error messages display and assembling
    public enum DropInError {
        SERVER_ERROR("internal server error"),
        INVALID_NAME("unknown drop-in"),
        NO_ACCESS("access denied"),
        URL_PREFIX_NOT_ALLOWED("URL prefix not allowed in HUB"),
        MALFORMED_URL("malformed URL"),
        PAGE_NOT_FOUND("page not found"),
        FILE_PREFIX_NOT_ALLOWED("file prefix not allowed in HUB"),
        FILE_NOT_FOUND("file not found"),
        DATABASE_CONNECTION_ACCESS("database connection error"),
        UNRESOLVED_BINARY("unresolved binary"),
        RECURSION("invalid recursion"),
        ACCESS_DENIED_BINARY("binary access denied"),
        ACCESS_DENIED_AFTER_REDIRECT_BINARY("binary access denied after redirect"),
        EMPTY_NAME("empty name"),
        INVALID_SYSTEM_NAME("reserved name"),
        SYNTAX_ERROR("syntax error"),
        RECIPIENTS_NEITHER_LISTSERV_LIST_NOR_HOSTED_RECIPIENTS("recipients neither classic LISTSERV nor hosted"),
        RECIPIENTS_NEITHER_HOSTED_LIST_NOR_DATASET_MEMBERS("recipients not hosted"),
        UNKNOWN_OR_UNSUPPORTED_USER_COLUMN("unknown/unsupported user column"),
        HOSTED_LIST_NOT_FOUND("subscriber list not found"),
        HLL_WITHOUT_MAILMERGING("LISTSERV list without mail-merge"),
        LIST_NOT_OPEN_WITH_SUBSCRIBE_URL("subscriber list not open for subscribes"),
        MULTI_IS_EMPTY_INVALID_FOR_MANDATORY_FIELD("invalid isEmpty for mandatory field"),
        MULTI_NOT_IN_HOSTED_LIST("invalid multi for non-hosted list"),
        MULTI_VALUE_LIST_ENTRY_NOT_FOUND("multi value, entry not found"),
        INCOMPLETE_HAS_CONTENT_DROP_IN("HasContent incomplete"),
        VIB_NOT_MIXABLE_WITH_MERGE_FUNCTIONS("invalid ViB, using merge functions"),
        VIB_NOT_MIXABLE_WITH_CONDITIONAL_BLOCKS("invalid ViB, with .BB"),
        SOCIAL_MEDIA_NOT_MIXABLE_WITH_MERGE_FUNCTIONS("invalid SocialMedia with merge functions"),
        SOCIAL_MEDIA_NOT_MIXABLE_WITH_CONDITIONAL_BLOCKS("invalid SocialMedia with .BB"),
        SOCIAL_MEDIA_NOT_USABLE_WITHOUT_ENABLED_APPLICATIONS("invalid SocialMedia (all media disabled)"),
        MISSING_REQUIRED_ATTRIBUTES("missing required attributes"),
        REPEATING_COLUMN_REFERENCES("repeating column references"),
        /**
         * Constants from here to the end use the no-argument constructor, so their list prefix
         * falls back to the constant's own name.
         */
        FORMULA_UNEXPECTED_CHAR,
        FORMULA_UNEXPECTED_NUMBER_TOKEN,
        FORMULA_UNEXPECTED_BOOLEAN_TOKEN,
        FORMULA_UNEXPECTED_STRING_TOKEN,
        FORMULA_UNEXPECTED_FUNCTION_TOKEN,
        FORMULA_UNEXPECTED_OPERATOR_TOKEN,
        FORMULA_UNEXPECTED_PARENTHESIS_TOKEN,
        FORMULA_STRING_NOT_PROPERLY_CLOSED,
        FORMULA_PARENTHESIS_NOT_PROPERLY_CLOSED,
        FORMULA_ILLEGAL_OPERATOR_FOR_STRINGS,
        FORMULA_ILLEGAL_OPERATOR_FOR_NUMBERS,
        FORMULA_ILLEGAL_OPERATOR_FOR_BOOLEANS,
        FORMULA_ILLEGAL_LITERAL_ARGUMENT,
        FORMULA_MISSING_RIGHT_OPERAND,
        FORMULA_ARGUMENTS_MISSING,
        FORMULA_ILLEGAL_NUMBER_OF_ARGUMENTS,
        FORMULA_ILLEGAL_ARGUMENT_TYPE,
        FORMULA_UNKNOWN_FUNCTION,
        FORMULA_UNEXPECTED_FIELD_NAME_TOKEN,
        FORMULA_UNEXPECTED_OPTIONAL_FIELD_TOKEN,
        FORMULA_FIELD_DOES_NOT_EXIST,
        FORMULA_FIELD_NAME_NOT_PROPERLY_CLOSED,
        FORMULA_OPTIONAL_TOKEN_NOT_PROPERLY_CLOSED,
        FORMULA_UNSUPPORTED_FIELD_TYPE,
        FORMULA_OPTIONAL_TEXT_FIELD_NOT_ALLOWED,
        FORMULA_OPTIONAL_NUMBER_FIELD_NOT_ALLOWED,
        FORMULA_DEFAULT_MISSING_IN_OPTIONAL_CONTEXT,
        FORMULA_MANDATORY_NOT_SUPPORTED_IN_OPTIONAL_CONTEXT,
        FORMULA_WRONG_DEFAULT_TYPE_IN_OPTIONAL_CONTEXT,
        FORMULA_FIELD_MUST_BE_SINGLE_OR_MULTIPLE_SELECT,
        FORMULA_SECONDARY_COLUMN_DOES_NOT_EXIST,
        UNEXPECTED_SYSTEM_ERROR,
        FORMULA_DIVISION_BY_ZERO,
        FORMULA_NUMBER_PARSE_ERROR,
        FORMULA_DATE_PARSE_ERROR,
        FORMULA_STRING_INDEX_OUT_OF_RANGE,
        FORMULA_ILLEGAL_ARGUMENT,
        FORMULA_RESULT_OF_TYPE_SET_NOT_SUPPORTED,
        FORMULA_RESULT_TOO_LONG,
        MERGE_FIELDS_NOT_SUPPORTED_HERE,
        INVALID_MERGE_FIELD_NAME,
        FILL_WORD_PLACEHOLDER_INDEX;

        /**
         * Short English label used in plain-text error details; null for constants declared
         * without one.
         */
        private final String mDropInsListPrefixMessage;

        DropInError() {
            mDropInsListPrefixMessage = null;
        }

        DropInError(final String pDropInsListPrefixMessage) {
            mDropInsListPrefixMessage = pDropInsListPrefixMessage;
        }

        /**
         * RECURSION gives 'Drop-Ins with invalid recursion'. FORMULA_UNEXPECTED_CHAR has no label,
         * so it gives 'Drop-Ins with FORMULA_UNEXPECTED_CHAR', because this enum does not override
         * toString.
         */
        public String getDropInsListPrefix() {
            return "Drop-Ins with " + (mDropInsListPrefixMessage == null ? this.toString() : (mDropInsListPrefixMessage));
        }
    }

    /**
     * One error occurrence: the drop-in text it was found in and an optional detail message.
     * compareTo decides what a TreeSet treats as a duplicate.
     */
    public static class ZDropInError implements Comparable<ZDropInError> {
        public final String mDropInText;
        /**
         * May be null if all info about the error is provided by dropin error type
         */
        public final String mDropInError;

        public ZDropInError(String pDropInText, String pDropInError) {
            mDropInText = pDropInText;
            mDropInError = pDropInError;
        }

        /**
         * Orders by drop-in text, then by message, with null before any non-null. Equal texts with
         * equal or both-null messages compare as 0 and collapse into one TreeSet entry. For
         * example, ('a', null) sorts before ('a','x'), which sorts before ('a','y').
         */
        @Override
        public int compareTo(@NotNull ZDropInError z) {
            // first, sort by mDropInText
            {
                int compareValue = mDropInText.compareTo(z.mDropInText);
                if (compareValue != 0) {
                    return compareValue;
                }
            }
            // if mDropInText equal, sort by mDropInError
            if (mDropInError == null && z.mDropInError == null) {
                return 0;
            }
            if (mDropInError == null) {
                // just for not to cause NPE if they must be sorted
                return -1;
            }
            if (z.mDropInError == null) {
                // just for not to cause NPE if they must be sorted
                return 1;
            }
            return mDropInError.compareTo(z.mDropInError);
        }
    }

    public static class DropInErrorsContainer {
        /**
         * For each error type, the occurrences recorded so far. A key appears only when something
         * is added under it, and every path adds at least one element, so a present set is never
         * empty.
         */
        private EnumMap<DropInError,TreeSet<ZDropInError>> mDropInErrors;

        public DropInErrorsContainer() {
            mDropInErrors = new EnumMap<DropInError, TreeSet<ZDropInError>>(DropInError.class);
        }

        /**
         * Creates the set for the type on first use. Adding the same text with the same message
         * twice leaves a single entry.
         */
        public void addError(String pDropInText, DropInError pDropInError, String pErrorMessage) {
            mDropInErrors.computeIfAbsent(pDropInError, key -> new TreeSet<>()).add(new ZDropInError(pDropInText, pErrorMessage));
        }

        /**
         * Records the text with an empty-string message rather than null, so both renderers treat
         * it as a present message.
         */
        public void addEmptyDropNamesFoundError(String pDropInText) {
            mDropInErrors.computeIfAbsent(DropInError.EMPTY_NAME, key -> new TreeSet<ZDropInError>());
            mDropInErrors.get(DropInError.EMPTY_NAME).add(new ZDropInError(pDropInText, ""));
        }

        /**
         * Merges another container type by type, skipping FILL_WORD_PLACEHOLDER_INDEX. Duplicate
         * occurrences collapse under TreeSet rules, and the other container is only read.
         */
        public void add(DropInErrorsContainer pDropInErrorsContainer) {
            for (DropInError e : DropInError.values()) {
                if (e != DropInError.FILL_WORD_PLACEHOLDER_INDEX) {
                    if (pDropInErrorsContainer.mDropInErrors.get(e) != null) {
                        mDropInErrors.computeIfAbsent(e, key -> new TreeSet<>());
                        mDropInErrors.get(e).addAll(pDropInErrorsContainer.mDropInErrors.get(e));
                    }
                }
            }
        }

        /**
         * True as soon as any type has a set, which, given that sets are only created alongside an
         * entry, means at least one error was recorded.
         */
        public boolean hasErrors() {
            for (TreeSet<ZDropInError> errors: mDropInErrors.values()) {
                if (errors != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds HTML per type in ordinal order: the '{ordinal}' marker, an ordered list, and each
         * distinct non-null message as an item, with items separated by ';<br/>'. Returns null,
         * not an empty string, when nothing was recorded.
         */
        public String getErrorString() {
            StringBuilder errorMessage = new StringBuilder();

            TreeSet<String> previousErrors = new TreeSet<String>();
            
            for (DropInError dropInError : DropInError.values()) {
                if (dropInError == DropInError.FILL_WORD_PLACEHOLDER_INDEX) {
                    continue;
                }
                if (mDropInErrors.get(dropInError) != null) {
                    // The '{ordinal}' marker stays literal here; prepareMessage later supplies the
                    // intro text for the same index.
                    errorMessage.append('{').append(dropInError.ordinal()).append("}<ol style='padding-left:20px'>");
                    Iterator<ZDropInError> errorValues = mDropInErrors.get(dropInError).iterator();
                    boolean comaRequired = false;
                    // Deduplication is per type: a message found under two drop-in texts is
                    // printed once, but can appear again under another type. RECURSION with
                    // ('a','x'), ('b','x'), ('c','y') renders '{10}' followed by items x and y
                    // only.
                    previousErrors.clear();
                    while (errorValues.hasNext()) {
                        // Only the message is rendered; the occurrence's drop-in text does not
                        // appear in this output.
                        String error = errorValues.next().mDropInError;
                        if(error != null && !previousErrors.contains(error)) {
                            if (comaRequired) {
                                errorMessage.append(";<br/>");
                            }
                            errorMessage.append("<li><span class='emphasis'>").append(error).append("</span>");
                            comaRequired = true;
                            previousErrors.add(error);
                        }
                    }
                    errorMessage.append("</ol>");
                }
            }
            if (!errorMessage.isEmpty()) {
                return errorMessage.toString();
            }
            return null;
        }

        /**
         * Plain-text counterpart of getErrorString, used by the exception's toString. Each type
         * becomes its list prefix, ': ', and its distinct messages joined by '; '. The RECURSION
         * case above gives 'Drop-Ins with invalid recursion: x; y'. Returns null when nothing was
         * recorded.
         */
        public String getErrorDetails() {
            StringBuilder errorMessage = new StringBuilder();
            
            TreeSet<String> previousErrors = new TreeSet<String>();            

            for (DropInError dropInError : DropInError.values()) {
                if (dropInError == DropInError.FILL_WORD_PLACEHOLDER_INDEX) {
                    continue;
                }
                if (mDropInErrors.get(dropInError) != null) {
                    errorMessage.append(dropInError.getDropInsListPrefix()).append(": ");
                    Iterator<ZDropInError> errorValues = mDropInErrors.get(dropInError).iterator();
                    boolean comaRequired = false;
                    previousErrors.clear();
                    while (errorValues.hasNext()) {
                        String error = errorValues.next().mDropInError;
                        if(error != null && !previousErrors.contains(error)) {
                            if (comaRequired) {
                                errorMessage.append("; ");
                            }
                            errorMessage.append(error);
                            comaRequired = true;
                            previousErrors.add(error);
                        }
                    }
                }
            }
            if (!errorMessage.isEmpty()) {
                return errorMessage.toString();
            }
            return null;
        }

        /**
         * Distinct drop-in texts across all types in first-seen order: types by ordinal, and
         * within a type in compareTo order. Each insert does a linear contains scan on the Vector.
         */
        public Iterator<String> getDropInsWithErrors() {
            Vector<String> dropInNames = new Vector<String>();
            for (TreeSet<ZDropInError> errors: mDropInErrors.values()) {
                if (errors != null) {
                    for (ZDropInError val: errors) {
                        if (!dropInNames.contains(val.mDropInText)) {
                            dropInNames.add(val.mDropInText);
                        }
                    }
                }
            }
            return dropInNames.iterator();
        }
    }

    /**
     * Marks a failed replacement during a condition test delivery. The flag picks the message key
     * here and, through prepareMessage, the intro wording.
     */
    public static class ListservConditionReplacementException extends DropInReplacementException {

        public final boolean mForWidgetCondition;

        public ListservConditionReplacementException(DropInErrorsContainer pDropInErrorsContainer, boolean pForWidgetCondition) {
            super(pForWidgetCondition ? "dropIns/dropInReplacement.err.replacement.testDeliveryWidgetCondition" : "dropIns/dropInReplacement.err.replacement.testDeliveryBBCondition", pDropInErrorsContainer);
            mForWidgetCondition = pForWidgetCondition;
        }

    }

    /**
     * Carries a message key and, optionally, an errors container and an HTML merge value that is
     * either rendered from the container or passed in directly.
     */
    public static class DropInReplacementException extends Exception {
        /**
         * the key of the error message
         */
        @NotNull
        private final String mMessageKey;

        private final String mHTMLSafeMergeValue;

        private final DropInErrorsContainer mErrorsContainer;

        /**
         * Use this constructor
         * if there is no need to pass drop-ins processing results (drop-ins with errors) to the callee
         */
        public DropInReplacementException(@NotNull String pMessageKey) {
            // The String cast selects the key-plus-merge-value constructor, because a bare null
            // would match both two-argument constructors and fail to compile as ambiguous.
            this(pMessageKey, (String) null);
        }

        /**
         * Use this constructor
         *      if there are drop-ins to be returned to the callee of the method processing them
         */
        public DropInReplacementException(@NotNull String pMessageKey, DropInErrorsContainer pErrorsContainer) {
            // The merge value is rendered once, here. Errors added to the container later do not
            // change it, but toString reads the container again each time.
            super(pMessageKey);
            mMessageKey = pMessageKey;
            mErrorsContainer = pErrorsContainer;
            if (mErrorsContainer != null) {
                mHTMLSafeMergeValue = mErrorsContainer.getErrorString();
            }
            else {
                mHTMLSafeMergeValue = null;
            }
        }

        public DropInReplacementException(@NotNull String pMessageKey, String pHTMLSafeMergeValue) {
            super(pMessageKey);
            mMessageKey = pMessageKey;
            mHTMLSafeMergeValue = pHTMLSafeMergeValue;
            mErrorsContainer = null;
        }

        @Override
        public String toString() {
            // Without a container this is the standard Throwable text built from the message key.
            // With a container it is the plain-text details, which are null if the container is
            // empty.
            if (mErrorsContainer == null) {
                return super.toString();
            }
            return mErrorsContainer.getErrorDetails();
        }

        @NotNull
        public String getMessageKey() {
            return mMessageKey;
        }

        public String getHTMLSafeMergeValue() {
            return mHTMLSafeMergeValue;
        }

        public DropInErrorsContainer getmErrorsContainer() {
            return mErrorsContainer;
        }
    }

    /**
     * Has no message key; it only carries an errors container, either one it was given or one
     * built around a single error.
     */
    public static class DropInErrorsException extends Exception {
        private final DropInErrorsContainer mDropInErrorsContainer;

        public DropInErrorsException(DropInErrorsContainer pDropInErrorsContainer) {
            mDropInErrorsContainer = pDropInErrorsContainer;
        }

        /**
         * Builds a container holding exactly one recorded error.
         */
        public DropInErrorsException(String pDropInText, DropInError pDropInError, String pErrorMessage) {
            mDropInErrorsContainer = new DropInErrorsContainer();
            mDropInErrorsContainer.addError(pDropInText, pDropInError, pErrorMessage);
        }

        public DropInErrorsContainer getDropInErrors() {
            return mDropInErrorsContainer;
        }
    }

    /**
     * Holds the processed HTML and three comma-separated lists of binary names; a list is an empty
     * string when no binary fell into it.
     */
    public static class UnresolvedBinariesException extends Exception {
        public final String mHTMLCode;
        public final String mUnresolvedBinaries;
        public final String mAccessDeniedBinaries;
        public final String mAccessDeniedAfterRedirectBinaries;

        public UnresolvedBinariesException(String pHTMLCode, String pUnresolvedBinaries, String pAccessDeniedBinaries, String pAccessDeniedAfterRedirectBinaries) {
            mHTMLCode = pHTMLCode;
            mUnresolvedBinaries = pUnresolvedBinaries;
            mAccessDeniedBinaries = pAccessDeniedBinaries;
            mAccessDeniedAfterRedirectBinaries = pAccessDeniedAfterRedirectBinaries;
        }
    }

    /**
     * Lock handed to the drop-in cache, which also declares which lock classes count as lower
     * level when deadlocks are checked.
     */
    public static class MultiDropInLock extends ScopeAwareMultiLock {

        /**
         * The check sits inside an assert, so it runs only when assertions are enabled. If it
         * returns false an AssertionError is raised; otherwise the method does nothing.
         */
        public void detectPossibleDeadlock(Sync.LockedObjectList pLockedObjectListForThread, boolean pExceptionRequired) {
            assert Sync
                    .checkNoLowerLevelLockWarnings("DropInElementCache.MULTI_DROP_IN_LOCK",
                            pLockedObjectListForThread, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);
        }

        /**
         * Filled once in the static block: the drop-in element and user classes plus the classes
         * those two list as their own lower-level locks.
         */
        public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES;
        static {
            LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(DropInElementBase.class, User.class);

            LOWER_LEVEL_LOCK_CLASSES.addAll(DropInElementBase.LOWER_LEVEL_LOCK_CLASSES);
            LOWER_LEVEL_LOCK_CLASSES.addAll(User.LOWER_LEVEL_LOCK_CLASSES);
        }
    }

    /**
     * Single shared instance that the constructor passes to the base class.
     */
    public static final MultiDropInLock MULTI_DROP_IN_LOCK = new MultiDropInLock();

    /**
     * A public character constant. The '*' wildcard checked in findHTMLBinaries is compared as a
     * string literal, not through this constant.
     */
    public static final char SYSTEM_DROP_IN_START_CHAR = '*';

}
