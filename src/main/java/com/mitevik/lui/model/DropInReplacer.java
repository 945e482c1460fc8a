package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.DropInElementReplacementResult;
import com.mitevik.lui.model.it019.DropInElementURL;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.PlainTextWithTrackedLinks;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.transformations.EscapeHTMLTags;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

/**
 * functionality to replace drop-ins
 */
public class DropInReplacer
{
    private Hashtable<String, HTMLBinary> mHTMLBinaries;

    /**
     * Names of drop-ins whose content is being expanded, innermost last. Every push is matched by
     * a pop, so the stack is empty between top-level calls. It is shared by all calls on this
     * instance.
     */
    private final Stack<String> mAlreadyUsedElements = new Stack<String>();

    private final String mOpeningTag;

    private final String mClosingTag;

    private SendableMailData mJobForSysDropInValidation;

    private final CacheScope mCacheScope;

    private final boolean mIsHTMLMail;

    /**
     * Used to escape content depending on the drop-in content type:
     * - NONE: Don't escape anything
     * - FOR_PLAIN_TEXT_PREVIEW: HTML-escape PRE regions
     * - FOR_HTML_DELIVERY: Convert plain-text drop-ins to correct HTML
     * - FOR_HTML_PREVIEW Escape HTML drop-ins, content still to be used for Preview purposes
     */
    private final PlainTextDropInEscapeMode mPlainTextDropInEscapeMode;

    private enum PlainTextDropInEscapeMode
    {
        NONE, FOR_PLAIN_TEXT_PREVIEW, FOR_HTML_DELIVERY, FOR_HTML_PREVIEW
    }

    private final HashMap<String, Boolean> mReplacedDropInsNotEmpty = new HashMap<>();

    /**
     * drop-in replacement for delivery
     * @param pJob the job
     * @param pCacheScope the user used as cache scope
     * @param pHTMLBinaries the global binaries hash table
     */
    public DropInReplacer(SendableMailData pJob, User pCacheScope, Hashtable<String, HTMLBinary> pHTMLBinaries) {
        mOpeningTag = pJob.getContentDropInOpeningTag();
        mClosingTag = pJob.getContentDropInClosingTag();
        mIsHTMLMail = pJob.isContentHTML();
        mCacheScope = pCacheScope;
        // Escapes only for HTML mail. No validation job is set here, so system drop-ins are not
        // validated.
        mPlainTextDropInEscapeMode = mIsHTMLMail ? PlainTextDropInEscapeMode.FOR_HTML_DELIVERY : PlainTextDropInEscapeMode.NONE;
        mHTMLBinaries = pHTMLBinaries;
    }

    /**
     * drop-in replacement for PlainText preview
     * @param openingTag the opening tag
     * @param closingTag the closing tag
     * @param pCacheScope the cache scope
     * @param pJobForSysDropInValidation the job to use to validate the system drop-ins
     * @param pForPreviewOfContent true: replacing drop-ins for a preview that uses, not just retrieves, the content
     */
    public DropInReplacer(String openingTag, String closingTag, CacheScope pCacheScope, SendableMailData pJobForSysDropInValidation, boolean pForPreviewOfContent) {
        mOpeningTag = openingTag;
        mClosingTag = closingTag;
        mIsHTMLMail = false;
        mCacheScope = pCacheScope;
        mJobForSysDropInValidation = pJobForSysDropInValidation;
        // mHTMLBinaries stays null with this constructor.
        mPlainTextDropInEscapeMode = pForPreviewOfContent ? PlainTextDropInEscapeMode.FOR_PLAIN_TEXT_PREVIEW : PlainTextDropInEscapeMode.NONE;
    }

    /**
     * drop-in replacement for HTML preview
     * @param openingTag the opening tag
     * @param closingTag the closing tag
     * @param pHTMLBinaries HTML binaries (can be null)
     * @param pCacheScope the cache scope
     * @param pJobForSysDropInValidation the job to use to validate the system drop-ins
     * @param pForPreviewOfContent true: replacing drop-ins for a preview that uses, not just retrieves, the content
     */
    public DropInReplacer(String openingTag, String closingTag, Hashtable<String, HTMLBinary> pHTMLBinaries, CacheScope pCacheScope, SendableMailData pJobForSysDropInValidation, boolean pForPreviewOfContent) {
        mOpeningTag = openingTag;
        mClosingTag = closingTag;
        mCacheScope = pCacheScope;
        mJobForSysDropInValidation = pJobForSysDropInValidation;
        mIsHTMLMail = true;
        // A null table becomes an empty one. Without preview the mode is FOR_HTML_DELIVERY, as for
        // delivery.
        mHTMLBinaries = pHTMLBinaries == null ? new Hashtable<String, HTMLBinary>() : pHTMLBinaries;
        mPlainTextDropInEscapeMode = pForPreviewOfContent ? PlainTextDropInEscapeMode.FOR_HTML_PREVIEW : PlainTextDropInEscapeMode.FOR_HTML_DELIVERY;
    }

    /** replace Drop-ins in content, not empty drop-ins reported
     *
     * @param pToReplace content sections in which to replace drop-ins
     * @param pContentText the content text, in case of a reportable error
     * @exception DropInElementCache.DropInReplacementException Thrown if drop-in replacement is not possible
     */
    public void doReplace(@NotNull StringBuilder pToReplace, @NotNull String pContentText) throws DropInElementCache.DropInReplacementException {
        doReplace(pToReplace, null, null, null, pContentText, null);
    }

    /** replace Drop-ins in content, not empty drop-ins reported
     *
     * @param pToReplace1 first content section in which to replace drop-ins
     * @param pToReplace2 second content section in which to replace drop-ins
     * @param pToReplace3 third content section in which to replace drop-ins
     * @param pContentText the content text, in case of a reportable error
     * @exception DropInElementCache.DropInReplacementException Thrown if drop-in replacement is not possible
     */
    public void doReplace(@Nullable StringBuilder pToReplace1, @Nullable StringBuilder pToReplace2, @Nullable StringBuilder pToReplace3, @NotNull String pContentText) throws DropInElementCache.DropInReplacementException {
        doReplace(pToReplace1, pToReplace2, pToReplace3, null, pContentText, null);
    }

    /** replace Drop-ins in content, not empty drop-ins reported
     *
     * @param pToReplace1 first content section in which to replace drop-ins
     * @param pToReplace2 second content section in which to replace drop-ins
     * @param pToReplace3 third content section in which to replace drop-ins
     * @param pToReplace4 4th content section in which to replace drop-ins, that is not rendered AFTER sending but still needs to be checked, to find and report errors
     * @param pContentText the content text, in case of a reportable error
     * @param pContentOverrides allows to use other content as the drop-in's content
     * @exception DropInElementCache.DropInReplacementException Thrown if drop-in replacement is not possible
     */
    public void doReplace(@Nullable StringBuilder pToReplace1, @Nullable StringBuilder pToReplace2, @Nullable StringBuilder pToReplace3, StringBuilder pToReplace4, @NotNull String pContentText, @Nullable HashMap<String, String> pContentOverrides) throws DropInElementCache.DropInReplacementException {
        // Loaded once and used for all four sections. Each section collects its own errors, so one
        // failing section does not stop the others. All errors are thrown together, with
        // pContentText, at the end.
        final HashMap<String, DropInElementBase> userDropIns = getUserDropIns();
        final DropInElementCache.DropInErrorsContainer dropInErrors = new DropInElementCache.DropInErrorsContainer();
        if (pToReplace1 != null) {
            try {
                // Only this section resolves local images, and only for HTML mail.
                replaceDropIns(pToReplace1, mOpeningTag, mClosingTag, mIsHTMLMail, mPlainTextDropInEscapeMode, 0, userDropIns, pContentOverrides);
            } catch (DropInElementCache.DropInErrorsException e) {
                dropInErrors.add(e.getDropInErrors());
            }
        }
        if (pToReplace2 != null) {
            try {
                // The second section never resolves local images, so HTML drop-ins in it become
                // text. It still uses the configured escape mode.
                replaceDropIns(pToReplace2, mOpeningTag, mClosingTag, false, mPlainTextDropInEscapeMode, 0, userDropIns, pContentOverrides);
            } catch (DropInElementCache.DropInErrorsException e) {
                dropInErrors.add(e.getDropInErrors());
            }
        }
        if (pToReplace3 != null) {
            try {
                // The third and fourth sections get no escaping.
                replaceDropIns(pToReplace3, mOpeningTag, mClosingTag, false, PlainTextDropInEscapeMode.NONE, 0, userDropIns, pContentOverrides);
            } catch (DropInElementCache.DropInErrorsException e) {
                dropInErrors.add(e.getDropInErrors());
            }
        }
        if (pToReplace4 != null) {
            try {
                replaceDropIns(pToReplace4, mOpeningTag, mClosingTag, false, PlainTextDropInEscapeMode.NONE, 0, userDropIns, pContentOverrides);
            } catch (DropInElementCache.DropInErrorsException e) {
                dropInErrors.add(e.getDropInErrors());
            }
        }
        // Only the preview constructors set a validation job, so delivery never validates system
        // drop-ins. Validation runs on the first two sections after replacement, so it examines
        // only tag pairs still in the text, such as unknown names starting with '*'.
        if (mJobForSysDropInValidation != null) {
            // even if the drop-in replacement resulted in other errors, do this check as well
            try {
                validateSysDropIns(pToReplace1, pToReplace2);
            } catch (DropInElementCache.DropInErrorsException e) {
                dropInErrors.add(e.getDropInErrors());
            }
        }
        if (dropInErrors.hasErrors()) {
            throw new DropInElementCache.DropInReplacementException(pContentText, dropInErrors);
        }
    }

    public boolean containsDropIn(String pTextToCheck, String pDropInName, @Nullable HashMap<String, String> pContentOverrides) throws DropInElementCache.DropInErrorsException, DropInElementCache.DropInReplacementException {
        return containsDropIn(pTextToCheck, mOpeningTag, mClosingTag, pDropInName, getUserDropIns(), pContentOverrides);
    }

    private HashMap<String, DropInElementBase> getUserDropIns() throws DropInElementCache.DropInReplacementException {
        final DropInElementCache cache = LUIMain.getDropInCache();
        try {
            return cache.getDropInsForScope(mCacheScope);
        } catch (InternalServerException e) {
            LUIMain.sLogger.logAndNotify(("Error when trying to load drop-ins in preparation for drop-in replacement: " + Util.getStackTrace(e)));
            // Logged with the stack trace, then rethrown carrying only a message key.
            throw new DropInElementCache.DropInReplacementException("dropIns/dropInReplacement.err.dropInLoadError");
        }
    }

    public Hashtable<String, HTMLBinary> getmHTMLBinaries() {
        return mHTMLBinaries;
    }

    /**
     * replace all drop-ins in the given string builder
     *
     * @param pToReplace the string builder to replace drop-ins in
     * @param pDropInOpeningTag opening tag of drop-ins
     * @param pDropInClosingTag closing tag of drop-ins
     * @param pReplaceRefToLocalImages replace references to local images
     * @param pEscapeMode escape plain-text drop-ins
     * @param pOffset when checking html, add this offset to positions between begin and end tag to references resolve correctly
     * @param userDropIns contains all eligible drop-ins for the job (user database drop-ins that are accessible)
     * @throws DropInElementCache.DropInErrorsException if there were errors
     */
    private void replaceDropIns(StringBuilder pToReplace, String pDropInOpeningTag, String pDropInClosingTag, boolean pReplaceRefToLocalImages, PlainTextDropInEscapeMode pEscapeMode, int pOffset, HashMap<String, DropInElementBase> userDropIns, @Nullable HashMap<String, String> pContentOverrides) throws DropInElementCache.DropInErrorsException {
        int openingTagLength = pDropInOpeningTag.length();
        int closingTagLength = pDropInClosingTag.length();
        int openingTagPos;
        // Starts below zero so the first search, at closingTagPos + closingTagLength, begins at 0.
        // After every skipped occurrence the search resumes past its closing tag, leaving that
        // occurrence in the text as it was.
        int closingTagPos = -closingTagLength;
        final DropInElementCache.DropInErrorsContainer dropInErrors = new DropInElementCache.DropInErrorsContainer();
        // The loop ends at the first opening tag with no closing tag after it. Text from that
        // point on is left unscanned.
        while ((openingTagPos = Util.indexIn(pToReplace, pDropInOpeningTag, closingTagPos + closingTagLength)) > -1 &&
            (closingTagPos = Util.indexIn(pToReplace, pDropInClosingTag, openingTagPos + openingTagLength)) > openingTagPos) {
            String dropInNameWithWhitespace = pToReplace.substring(openingTagPos + openingTagLength, closingTagPos);
            String dropInName = dropInNameWithWhitespace.trim(),
                contentBefore = pDropInOpeningTag + dropInNameWithWhitespace + pDropInClosingTag;
            if (dropInName.isEmpty()) {
                dropInErrors.addEmptyDropNamesFoundError(contentBefore);
                // Reported with the whole tag pair as text; the search resumes after its closing
                // tag.
                continue; // empty Drop-in names are bad
            }
            // is it a recursion?
            if (checkAndProcessRecursion(dropInName, contentBefore, dropInErrors)) {
                continue; // nothing to do
            }
            final DropInElementBase dropIn = getDropInForName(dropInName, contentBefore, userDropIns, dropInErrors);
            final DropInElementBase.ContentInfo dropInContent = getDropInContent(dropIn, dropInName, contentBefore, pContentOverrides, dropInErrors);
            if (dropInContent == null) {
                // unknown drop-in or an error that has already been recorded
                continue;
            }
            String dropInValue = dropInContent.mContent;
            // Recorded from the raw content, before HTML conversion, escaping and sub-drop-in
            // replacement. It is recorded even if a later error leaves this occurrence unreplaced.
            // A name used more than once keeps the value of its last occurrence.
            mReplacedDropInsNotEmpty.put(dropInName, !dropInValue.isEmpty());
            // resolve binaries of HTML drop-ins; replacement results are left as they are
            if (!(dropIn instanceof DropInElementReplacementResult) && dropIn.ismContainsHTML()) {
                //the drop-in may contain references to local images, either directly (documents) or indirectly (references to URLs, "../includes/image.gif")
                String baseURL = null;
                if (dropIn instanceof DropInElementURL) {
                    baseURL = dropInContent.mURL;
                }
                try {
                    dropInValue = DropInElementCache.findHTMLBinaries(mCacheScope, dropInValue, baseURL, dropIn.getBaseURL(dropInContent.mURL), mHTMLBinaries);
                } catch (DropInElementCache.UnresolvedBinariesException e) {
                    // The partly processed HTML is still used. Each non-empty category of failed
                    // binaries adds its own error, and both access-denied categories are reported
                    // as ACCESS_DENIED_BINARY.
                    dropInValue = e.mHTMLCode;
                    if (!e.mUnresolvedBinaries.isEmpty()) {
                        dropInErrors.addError(contentBefore, DropInElementCache.DropInError.UNRESOLVED_BINARY, dropInName + " (" + e.mUnresolvedBinaries + ")");
                    }
                    if (!e.mAccessDeniedBinaries.isEmpty()) {
                        dropInErrors.addError(contentBefore, DropInElementCache.DropInError.ACCESS_DENIED_BINARY, dropInName + " (" + e.mAccessDeniedBinaries + ")");
                    }
                    if (!e.mAccessDeniedAfterRedirectBinaries.isEmpty()) {
                        dropInErrors.addError(contentBefore, DropInElementCache.DropInError.ACCESS_DENIED_BINARY, dropInName + " (" + e.mAccessDeniedAfterRedirectBinaries + ")");
                    }
                }
            }
            // HTML drop-ins become text wherever the section does not resolve local images: in
            // plain-text mail, and always in the second, third and fourth sections. This happens
            // after binary resolution above.
            if (dropIn.ismContainsHTML() && !pReplaceRefToLocalImages) {
                dropInValue = ContentTransformationUtil.convertHTMLToText(dropInValue, false);
            }

            // Tested on the value after HTML-to-text conversion but before its sub-drop-ins are
            // replaced. The prefixes match case-insensitively.
            if (openingTagPos > 0 && pToReplace.charAt(openingTagPos - 1) != '\n' && (
                dropInValue.regionMatches(true, 0, ".BB", 0, 3) ||
                dropInValue.regionMatches(true, 0, ".EB", 0, 3) ||
                dropInValue.regionMatches(true, 0, ".ELSE", 0, 5) ||
                dropInValue.regionMatches(true, 0, ".*", 0, 2))) {
                // a value starting with one of these commands has to begin on a new line
                pToReplace.insert(openingTagPos, "\r\n");
                // The two inserted characters come before the tag, so both positions shift by 2 to
                // keep the replaced range on the tag pair.
                openingTagPos += 2;
                closingTagPos += 2;
            }
            // first look for all sub-drop-ins
            if (dropIn.getmOpeningTag() != null) {
                //in the current section, replace drop-in by drop-in
                mAlreadyUsedElements.push(dropInName);
                try {
                    final StringBuilder sb = new StringBuilder(dropInValue);
                    // Sub-drop-ins use the drop-in's own tags, not the outer ones. Only HTML
                    // drop-ins pass the escape mode down. A plain-text drop-in's whole value,
                    // nested results included, is escaped further below, and escaping its nested
                    // values here too would escape them twice. The offset adds up the position of
                    // each enclosing occurrence.
                    replaceDropIns(sb, dropIn.getmOpeningTag(), dropIn.getmClosingTag(), pReplaceRefToLocalImages, dropIn.ismContainsHTML() ? pEscapeMode : PlainTextDropInEscapeMode.NONE, pOffset + openingTagPos, userDropIns, pContentOverrides);
                    dropInValue = sb.toString();
                } catch (DropInElementCache.DropInErrorsException e) {
                    dropInErrors.add(e.getDropInErrors());
                    // The occurrence stays in the text unreplaced, and its name is already in
                    // mReplacedDropInsNotEmpty.
                    continue; // don't replace this one
                }
                finally {
                    // Popped in finally so the stack returns to its previous state even when the
                    // nested replacement throws.
                    mAlreadyUsedElements.pop();
                }
            }
            // Plain-text values are HTML-escaped only in the section that resolves local images.
            // Elsewhere only FOR_PLAIN_TEXT_PREVIEW escapes PRE regions, and the HTML modes leave
            // plain-text values unchanged.
            if (!dropIn.ismContainsHTML() && pEscapeMode != PlainTextDropInEscapeMode.NONE) {
                if (pReplaceRefToLocalImages) {
                    dropInValue = ContentTransformationUtil.escapePlainTextValueForHTML(dropInValue, dropIn.getmOpeningTag(), dropIn.getmClosingTag(), pEscapeMode == PlainTextDropInEscapeMode.FOR_HTML_PREVIEW);
                } else if (pEscapeMode == PlainTextDropInEscapeMode.FOR_PLAIN_TEXT_PREVIEW) {
                    dropInValue = EscapeHTMLTags.escapeTags(EscapeHTMLTags.Type.PRE, new StringBuilder(dropInValue)).toString();
                }
            }
            // Runs last, on the value about to be inserted, so links from nested drop-ins that
            // have no alias yet get this drop-in's name.
            dropInValue = postProcessValue(dropInValue, dropIn, pReplaceRefToLocalImages);
            int originalLength = pToReplace.length();
            pToReplace.replace(openingTagPos, closingTagPos + closingTagLength, dropInValue);
            // Moves closingTagPos so the next search starts right after the inserted value, so
            // inserted text is never rescanned with the outer tags. Take tags "[[" and "]]",
            // "a[[x]]b" and value "hi": openingTagPos is 1, closingTagPos is 4 and the length
            // changes by -3. closingTagPos becomes 1, and the next search starts at 3, just past
            // "hi".
            closingTagPos += pToReplace.length() - originalLength;
        }
        if (dropInErrors.hasErrors()) {
            throw new DropInElementCache.DropInErrorsException(dropInErrors);
        }
    }

    /**
     * Checks if the given drop-in is identical to one of the drop-ins that are already being used.
     * Such a recursion is stopped.
     * @param pDropInName name of the drop-in to replace
     * @param pCurrentContentText current content for display in error messages
     * @param pDropInErrors container that receives recursion errors
     * @return true: There is a recursion
     */
    private boolean checkAndProcessRecursion(String pDropInName, String pCurrentContentText, DropInElementCache.DropInErrorsContainer pDropInErrors) {
        // Fires only for names whose content is currently being expanded. The name is pushed just
        // to build the chain and then popped, so the stack is unchanged on return. For a
        // containing b containing a, the chain is "a {N} b {N} a", where N is the ordinal of
        // FILL_WORD_PLACEHOLDER_INDEX.
        if (mAlreadyUsedElements.contains(pDropInName)) {
            mAlreadyUsedElements.push(pDropInName);
            StringBuilder recursionText = new StringBuilder();
            for (int i = 0; i < mAlreadyUsedElements.size(); i++) {
                if (!recursionText.isEmpty()) {
                    recursionText.append(" {").append(DropInElementCache.DropInError.FILL_WORD_PLACEHOLDER_INDEX.ordinal()).append("} ");
                }
                recursionText.append(mAlreadyUsedElements.elementAt(i));
            }
            pDropInErrors.addError(pCurrentContentText, DropInElementCache.DropInError.RECURSION, recursionText.toString());
            mAlreadyUsedElements.pop();
            return true;
        }
        return false;
    }

    /**
     * Get drop-in content or an override content
     * @param pDropIn drop-in; if null, no content is returned
     * @param pOverrideKey name of the override content
     * @param pCurrentContentText current content for display in error messages
     * @param pContentOverrides optional content overrides, map is keyed by Drop-in names; ignored if empty
     * @param pDropInErrors container that collects errors
     * @return drop-in content info with at least the text content field filled in, and optionally the URL
     */
    private DropInElementBase.ContentInfo getDropInContent(@Nullable DropInElementBase pDropIn, @NotNull String pOverrideKey, @NotNull String pCurrentContentText, @Nullable HashMap<String, String> pContentOverrides, @NotNull DropInElementCache.DropInErrorsContainer pDropInErrors) {
        if (pDropIn != null) {
            //override all content?
            String value = pContentOverrides == null ? null : pContentOverrides.get(pOverrideKey);
            if (value != null) {
                return new DropInElementBase.ContentInfo(value, null);
            }

            // Any failure below is recorded under this name and null is returned, so the caller
            // leaves the occurrence in place.
            try {
                return pDropIn.getContent(mCacheScope);
            } catch (DropInElementBase.ExternalFileAccessException e) {
                pDropInErrors.addError(pCurrentContentText, e.mDropInError, pOverrideKey + " (" + Util.encodeHTMLString(e.mFilePath) + ")");
            } catch (IOException e) {
                pDropInErrors.addError(pCurrentContentText, DropInElementCache.DropInError.NO_ACCESS, pOverrideKey + " (" + e.getMessage() + ")");
            } catch (InternalServerException e) {
                e.logException(LUIMain.sLogger, "Error getting content of drop-in");
                pDropInErrors.addError(pCurrentContentText, DropInElementCache.DropInError.NO_ACCESS, pOverrideKey + " (" + e.getMessage() + ")");
            } catch (HostAndPortNotOnUserDatabaseWhiteListException | DatabaseConnectionSettingsCache.ConnectionDeletedException e) {
                pDropInErrors.addError(pCurrentContentText, DropInElementCache.DropInError.DATABASE_CONNECTION_ACCESS, pOverrideKey);
            }
        }
        return null;
    }

    /**
     * checks if it comes across a drop-in with this name
     *
     * @param pTextToCheck content to check
     * @param pDropInOpeningTag opening tag of drop-ins
     * @param pDropInClosingTag closing tag of drop-ins
     * @param pDropInName name to check
     * @param userDropIns contains all eligible drop-ins for the job (user database drop-ins that are accessible)
     * @param pContentOverrides optional content overrides, map is keyed by Drop-in names; ignored if empty
     * @return true: there is a drop-in with this name
     * @throws DropInElementCache.DropInErrorsException if there were errors
     */
    private boolean containsDropIn(String pTextToCheck, String pDropInOpeningTag, String pDropInClosingTag, String pDropInName, HashMap<String, DropInElementBase> userDropIns, @Nullable HashMap<String, String> pContentOverrides) throws DropInElementCache.DropInErrorsException {
        int openingTagLength = pDropInOpeningTag.length();
        int closingTagLength = pDropInClosingTag.length();
        int openingTagPos;
        int closingTagPos = -closingTagLength;
        final DropInElementCache.DropInErrorsContainer dropInErrors = new DropInElementCache.DropInErrorsContainer();
        while ((openingTagPos = Util.indexIn(pTextToCheck, pDropInOpeningTag, closingTagPos + closingTagLength)) > -1 &&
            (closingTagPos = Util.indexIn(pTextToCheck, pDropInClosingTag, openingTagPos + openingTagLength)) > openingTagPos) {
            String dropInNameWithWhitespace = pTextToCheck.substring(openingTagPos + openingTagLength, closingTagPos);// name between begin and end mark
            String dropInName = dropInNameWithWhitespace.trim();
            // Names are compared before any lookup, so a match returns true even if errors were
            // collected for earlier occurrences. Those errors are thrown only when no match is
            // found.
            if (pDropInName.equals(dropInName)) {
                return true;
            }
            String contentBefore = pDropInOpeningTag + dropInNameWithWhitespace + pDropInClosingTag;
            // is it a recursion?
            if (checkAndProcessRecursion(dropInName, contentBefore, dropInErrors)) {
                continue; // nothing to do
            }
            DropInElementBase dropIn;
            // Empty and unknown names yield no content and are skipped without an error, unlike in
            // replaceDropIns.
            if (dropInName.isEmpty()) {
                dropIn = null;
            } else {
                dropIn = userDropIns.get(dropInName);
            }
            final DropInElementBase.ContentInfo dropInContent = getDropInContent(dropIn, dropInName, contentBefore, pContentOverrides, dropInErrors);
            if (dropInContent == null) {
                // unknown drop-in or an error that has already been recorded
                continue;
            }
            String dropInValue = dropInContent.mContent;
            // dropIn is not null here, because content is only returned for a known drop-in.
            // Nested errors are collected and the search goes on.
            if (dropIn.getmOpeningTag() != null) {
                // search the drop-in's own content as well
                mAlreadyUsedElements.push(dropInName);
                try {
                    if (containsDropIn(dropInValue, dropIn.getmOpeningTag(), dropIn.getmClosingTag(), pDropInName, userDropIns, pContentOverrides)) {
                        return true;
                    }
                } catch (DropInElementCache.DropInErrorsException e) {
                    dropInErrors.add(e.getDropInErrors());
                }
                finally {
                    mAlreadyUsedElements.pop();
                }
            }
        }
        if (dropInErrors.hasErrors()) {
            throw new DropInElementCache.DropInErrorsException(dropInErrors);
        }
        return false;
    }

    /**
     * find the drop-in by name and reports a DropInError.INVALID_NAME if there is no such drop-in
     *
     * @param pDropInName The name of the drop-in to find
     * @param pCurrentContentText current content for display in error messages
     * @param userDropIns eligible drop-ins (user drop-ins in accessible user databases)
     * @param pDropInErrors container for collecting errors
     * @return a drop-in or null if there is none
     */
    @Nullable
    protected DropInElementBase getDropInForName(String pDropInName, String pCurrentContentText, HashMap<String, DropInElementBase> userDropIns, DropInElementCache.DropInErrorsContainer pDropInErrors) {
        DropInElementBase d = userDropIns.get(pDropInName);
        if (d == null) {
            // Unknown names starting with '*' are not reported, and replaceDropIns then leaves
            // them in the text. pDropInName must be non-empty; callers skip empty names first.
            if (pDropInName.charAt(0) != '*') {
                pDropInErrors.addError(pCurrentContentText, DropInElementCache.DropInError.INVALID_NAME, pDropInName);
            }
            return null;
        }
        return d;
    }

    /**
     * Replaces the HREF tags in links in the already replaced content.
     *
     * @param pDropInValue the Drop-in value to process
     * @param pDropIn the Drop-in that needs to be used to determine the URL
     * @param pAlreadyReplacedLocalImageHrefs true: href's for local images have already been replaced AND converted to URL
     * @return the modified HTML code if there were replacements
     */
    @NotNull
    protected String postProcessValue(@NotNull String pDropInValue, @NotNull DropInElementBase pDropIn, boolean pAlreadyReplacedLocalImageHrefs) {
        // Plain-text path: tracked links for which Content.getURLAndAlias returns null get the
        // drop-in name as alias, written in quotes as URL|name.
        if (!pAlreadyReplacedLocalImageHrefs) {
            // normal Drop-in insertion in a plain-text message
            final PlainTextWithTrackedLinks message = new PlainTextWithTrackedLinks(pDropInValue);
            for (PlainTextWithTrackedLinks.Snippet snippet: message) {
                if (snippet instanceof PlainTextWithTrackedLinks.URLSnippet && ((PlainTextWithTrackedLinks.URLSnippet) snippet).mTracked) {
                    PlainTextWithTrackedLinks.URLSnippet urlSnippet = (PlainTextWithTrackedLinks.URLSnippet) snippet;
                    final String URL = urlSnippet.getReplacement(false);
                    final HTMLContent.URLAndAlias scratch = Content.getURLAndAlias(URL);
                    if (scratch == null) {
                        //link was not replaced, set alias
                        urlSnippet.setURL("\"" + URL + "|" + pDropIn.getmName() + "\"");
                    }
                }
            }
            return message.toModifiedOriginal();
        }
    
        // HTML path: the same alias is appended to the href values of a and area tags.
        // OutputDocument replaces by positions in the unchanged source, so several replacements do
        // not shift one another.
        final Source source = new Source(pDropInValue);
        OutputDocument outputDocument = new OutputDocument(source);
        //find all start tags of A elements and replace their tracking info
        for (StartTag startTag : source.getAllStartTags("a")) {
            replaceHrefInTag(pDropIn, outputDocument, startTag);
        }
        //find all start tags of AREA elements and replace their tracking info
        for (StartTag startTag : source.getAllStartTags("area")) {
            replaceHrefInTag(pDropIn, outputDocument, startTag);
        }
        return outputDocument.toString();
    }

    private void replaceHrefInTag(@NotNull DropInElementBase pDropIn, OutputDocument outputDocument, StartTag startTag) {
        final Attribute href = startTag.getAttributes().get("href");
        final Segment hrefValue = href == null ? null : href.getValueSegment();
        if (hrefValue == null) {
            return;
        }
        // we have the actual URL string
        // -> change to tracking-info
        final String URL = hrefValue.toString();
        if (Content.getURLAndAlias(URL) == null) {
            outputDocument.replace(hrefValue.getBegin(), hrefValue.getEnd(), URL + "|" + pDropIn.getmName());
        }
    }

    @Nullable
    public HashMap<String, Boolean> getReplacedDropInsNotEmpty()
    {
        if (mReplacedDropInsNotEmpty.isEmpty()) {
            return null;
        }
        // A copy, so callers cannot change this instance's record. Returns null rather than an
        // empty map when nothing was replaced.
        return new HashMap<>(mReplacedDropInsNotEmpty);
    }

    @NotNull
    public DropInNotEmptyChecker getDropInNotEmptyChecker()
    {
        // Passes the live map. If nothing has been replaced yet, the returned checker always
        // answers false, even after later replacements.
        return getDropInNotEmptyChecker(mReplacedDropInsNotEmpty);
    }

    public interface DropInNotEmptyChecker
    {
        boolean isPresentAndNotEmpty(String pDropInName);
    }

    private void validateSysDropIns(StringBuilder pToReplace1, StringBuilder pToReplace2) throws DropInElementCache.DropInErrorsException {
        final DropInElementCache.DropInErrorsContainer dropInErrors = new DropInElementCache.DropInErrorsContainer();
        if (pToReplace1 != null) {
            try {
                validateSysDropIns(pToReplace1);
            } catch (DropInElementCache.DropInErrorsException e) {
                dropInErrors.add(e.getDropInErrors());
            }
        }
        if (pToReplace2 != null) {
            try {
                validateSysDropIns(pToReplace2);
            } catch (DropInElementCache.DropInErrorsException e) {
                dropInErrors.add(e.getDropInErrors());
            }
        }
        if (dropInErrors.hasErrors()) {
            throw new DropInElementCache.DropInErrorsException(dropInErrors);
        }
    }

    private void validateSysDropIns(StringBuilder pToReplace) throws DropInElementCache.DropInErrorsException {
        int openingTagLength = mOpeningTag.length();
        int closingTagLength = mClosingTag.length();
        // Both tags must be non-empty, because the next search starts openingTagLength past the
        // last match and would not move on with an empty tag.
        if (openingTagLength >= 1 && closingTagLength >= 1) {
            int openingTagPos = -openingTagLength;
            int closingTagPos;
            final DropInElementCache.DropInErrorsContainer dropInErrors = new DropInElementCache.DropInErrorsContainer();
            // Unlike replaceDropIns, this search advances past each opening tag, not past the
            // closing tag. An opening tag with no closing tag after it is skipped and the search
            // continues.
            while ((openingTagPos = Util.indexIn(pToReplace, mOpeningTag, openingTagPos + openingTagLength)) > -1) {
                closingTagPos = Util.indexIn(pToReplace, mClosingTag, openingTagPos + openingTagLength);
                if (closingTagPos > openingTagPos) {
                    // Two forms of the same usage are built. One is trimmed, with NBSPs turned
                    // into spaces and PRE escaping undone. The other is untrimmed, POST-escaped,
                    // and wrapped in the tags again before being passed on.
                    StringBuilder dropInUsage = new StringBuilder().append(pToReplace, openingTagPos + openingTagLength, closingTagPos);
                    ContentTransformationUtil.unescapeNBSPsWithSpace(dropInUsage);
                    EscapeHTMLTags.escapeTags(EscapeHTMLTags.Type.UNDO_PRE, dropInUsage);
                    Util.trim(dropInUsage);

                    StringBuilder dropInUsageDelivery = new StringBuilder().append(pToReplace, openingTagPos + openingTagLength, closingTagPos);
                    ContentTransformationUtil.unescapeNBSPs(dropInUsageDelivery);
                    EscapeHTMLTags.escapeTags(EscapeHTMLTags.Type.POST, dropInUsageDelivery);
                    try {
                        SysDropInBase.validateSystemDropInSyntax(mOpeningTag + dropInUsageDelivery + mClosingTag, dropInUsage.toString(), mJobForSysDropInValidation, mCacheScope);
                    } catch (DropInElementCache.DropInErrorsException e) {
                        dropInErrors.add(e.getDropInErrors());
                    }
                }
            }
            if (dropInErrors.hasErrors()) {
                throw new DropInElementCache.DropInErrorsException(dropInErrors);
            }
        }
    }

    @NotNull
    public static DropInNotEmptyChecker getDropInNotEmptyChecker(@Nullable HashMap<String, Boolean> pReplacedDropInsNotEmpty)
    {
        if (pReplacedDropInsNotEmpty == null || pReplacedDropInsNotEmpty.isEmpty()) {
            return new DropInNotEmptyChecker() {
                @Override
                public boolean isPresentAndNotEmpty(String pDropInName) {
                    return false;
                }
            };
        }
        // Checks containsKey first so get never unboxes null for an absent name. The map is
        // captured, not copied, so later replacements are visible.
        return pDropInName -> pReplacedDropInsNotEmpty.containsKey(pDropInName) && pReplacedDropInsNotEmpty.get(pDropInName);
    }
}
