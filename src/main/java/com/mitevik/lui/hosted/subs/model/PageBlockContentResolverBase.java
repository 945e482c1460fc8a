/*
 * Turns layout text containing placeholder tags into finished page content, and validates
 * customized text by running the same replacement in validate-only mode. getContent works out the
 * page key and customization versions from the request. It then either builds the page fresh,
 * which happens in preview, or reads a per-instance cache filled with production content.
 * doReplacements scans for placeholder tags, resolves each one through the abstract hooks, and
 * copies the text between tags. It collects every kind of problem into one
 * PlaceholderReplacementException instead of stopping at the first. A static ticket table lets a
 * request hand its HTTP session to a later request that presents the ticket.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Subclasses supply the cache key, the customized page text, the placeholder lookup, duplicate
 * handling and the final content object; this class owns parsing, caching, error collection and
 * the one-time reset-and-retry.
 */
public abstract class PageBlockContentResolverBase {
    /**
     * Request parameter name; when the parameter is present at all, doReplacements returns the
     * input text unchanged after scanning, discarding any problems it collected.
     */
    public final static String SKIP_PLACEHOLDER_REPLACEMENT = PageBlockContentResolverBase.class.getSimpleName() + ".skipPlaceholderReplacement";
    /**
     * Request parameter name; only the value "true" (any case, per Boolean.parseBoolean) makes
     * page building skip customized content and use the default layout.
     */
    public final static String IGNORE_CUSTOMIZATION = PageBlockContentResolverBase.class.getSimpleName() + ".ignoreCustomization";
    public final static String TICKET_PARAM = "ticket";
    /**
     * Shared by all instances: maps a ticket from registerSession to its session until getSession
     * takes it or the purge drops it.
     */
    private final static Hashtable<String,HttpSession> SESSIONS = new Hashtable<>();

    /**
     * Holds no map until resetContent assigns one, and getContent's cache lookup needs it set;
     * resetContent swaps in a new empty map rather than clearing the old one.
     */
    private Hashtable<String,BlockContentBase> mContentBuffer;

    protected PageBlockContentResolverBase() {}

    /**
     * Chooses between the single-list and multi-list variant of a JSP page, using the boolean
     * passed to PageKey.byJspPage.
     */
    public static PageKey getPageKey(ListContainer pContainer, CustomizationId pCustId, String jsp_name, HttpServletRequest request) throws InternalServerException {
        CustomizationStatus status = DisplayPageAction.getCustomizationStatus(request);
        // A V2 default layout always uses the single-list variant, whatever the customization
        // status or list.
        if (pContainer.getDefaultLayoutVersion(PageTag.isDraftDefaultLayoutRequested(request)) == DefaultLayoutVersion.V2) {
            return PageKey.byJspPage(jsp_name, true);
        }
        // No customization status means live rendering; in that case, when a list is named, its
        // own two-step rule decides.
        if (status == null) {
            boolean singleListMode;
            // Without a list, the default container never counts as single-list, so for it the
            // two-step check is not run.
            if (pCustId == null) {
                singleListMode = pContainer != ListContainerBaseAction.DEFAULT_CONTAINER && HostedUtil.checkIfContainerRequiresTwoSteps(pContainer);
            } else {
                singleListMode = HostedUtil.checkIfListRequiresTwoSteps(pContainer.getList(pCustId), pContainer);
            }
            return PageKey.byJspPage(jsp_name, singleListMode);
        } else {
            // With a customization status, only the container-level two-step check decides, even
            // if a list id is given.
            return PageKey.byJspPage(jsp_name, HostedUtil.checkIfContainerRequiresTwoSteps(pContainer));
        }
    }

    /**
     * Consumes the ticket: removal means a second call with the same ticket returns null.
     */
    public static HttpSession getSession(String pTicket) {
        return SESSIONS.remove(pTicket);
    }

    /**
     * Ticket format is the session id, an underscore and the current millisecond count, such as
     * id_<millis>; two registrations of one session in the same millisecond yield the same ticket,
     * and the later put wins.
     */
    public static String registerSession(HttpSession session) {
        String tn = session.getId() + "_" + System.currentTimeMillis();
        // Expired entries are dropped on each registration, so the table does not keep growing
        // with dead sessions.
        purgeExpiredSessions();
        SESSIONS.put(tn, session);
        return tn;
    }

    /**
     * Iterates under the table's own lock, because Hashtable only locks single calls and a
     * concurrent put during iteration would make the iterator fail.
     */
    private static void purgeExpiredSessions() {
        long now = System.currentTimeMillis();
        synchronized (SESSIONS) {
            Iterator<Map.Entry<String,HttpSession>> it = SESSIONS.entrySet().iterator();
            while (it.hasNext()) {
                HttpSession s = it.next().getValue();
                try {
                    long lastAccessed = s.getLastAccessedTime();
                    int maxInactive = s.getMaxInactiveInterval();
                    // Timeout is in seconds and last access in milliseconds, hence the factor
                    // 1000; a session with interval 1800 last touched 1,900,000 ms ago is removed.
                    // A non-positive interval means no timeout, so such sessions stay.
                    if (maxInactive > 0 && now - lastAccessed > maxInactive * 1000L) it.remove();
                } catch (IllegalStateException e) {
                    // the session has already been invalidated
                    it.remove();
                }
            }
        }
    }

    /**
    * Wrapper for {@link #validateCustomContent(ActionErrors, String[], ListContainer, CustomizationInfoProvider, PlaceholderContainerTag, HttpServletRequest, CustomizationId)}
    * for single content.
    */
    public void validateCustomContent(ActionErrors pErrors, String pContent, ListContainer pContainer, CustomizationInfoProvider pInfoProvider, PlaceholderContainerTag pParentTag, HttpServletRequest pReq, CustomizationId pCustId) throws InternalServerException {
        // A cyclic-reference failure becomes an action error naming the placeholder, so callers of
        // this wrapper never see InvalidRecursiveReplacementException.
        try {
            validateCustomContent(pErrors, new String[]{pContent},pContainer, pInfoProvider, pParentTag, pReq, pCustId);
        } catch (InvalidRecursiveReplacementException e) {
            pErrors.add("errors", new ActionError("hosted/customization.err.invalidCyclicReferenceInPlaceholderValue", e.mPlaceholder));
        }
    }

    /**
    * Wrapper for {@link #validateCustomContent(ActionErrors, String[], ListContainer, CustomizationInfoProvider, PlaceholderContainerTag, HttpServletRequest, CustomizationId)}
    * for single content and with different signature.
    */
    public void validateCustomPlaceholderValue(ActionErrors pErrors, String pContent, ListContainer pContainer, CustomizationInfoProvider pInfoProvider, PlaceholderContainerTag pParentTag, HttpServletRequest pReq, CustomizationId pCustId) throws InternalServerException, InvalidRecursiveReplacementException {
        // Unlike validateCustomContent for one string, this lets
        // InvalidRecursiveReplacementException reach the caller.
        validateCustomContent(pErrors, new String[]{pContent},pContainer, pInfoProvider, pParentTag, pReq, pCustId);
    }

    /**
    * Validates custom subscriber content by attempting to replace placeholders.
    *
    * @param pErrors
    *       <code>ActionErrors</code> where errors from validation will be added
    * @param pContents
    *       <code>String</code> array of contents to validate
    * @param pParentTag
    *       if contents are for a placeholder which has child placeholder(s) pass the tag
    *       for parent placeholder, <code>null</code> otherwise
    */
    public void validateCustomContent(ActionErrors pErrors, String[] pContents, ListContainer pContainer, CustomizationInfoProvider pInfoProvider, PlaceholderContainerTag pParentTag, HttpServletRequest pReq, CustomizationId pCustId) throws InternalServerException, InvalidRecursiveReplacementException {
        // Converts the two reportable exception types into entries under the "errors" key; other
        // exceptions from validateContentList pass through.
        try {
            validateContentList(pContents, pContainer, pInfoProvider, pParentTag, pReq, pCustId);
        } catch (AttributeValidationException e) {

            // Only the errors stored under "errors" in the attribute exception are copied; other
            // keys are ignored.
            Iterator<ActionError> it = e.getErrors().get("errors");
            while (it.hasNext()) {
                pErrors.add("errors", it.next());
            }

        } catch (PlaceholderReplacementException e) {
            //make sure to add errors to AE if PE thrown
            e.appendActionErrors(pErrors, PlaceholderReplacementException.ValidationContext.STANDARD);
        }
    }

    /**
     * Validates every string before failing, so the user sees the problems of all contents at once
     * rather than only those of the first.
     */
    public void validateContentList(
            String[] pContents,
            ListContainer pContainer,
            CustomizationInfoProvider pInfoProvider,
            PlaceholderContainerTag pTag,
            HttpServletRequest pReq,
            CustomizationId pCustId) throws PlaceholderReplacementException, InternalServerException, AttributeValidationException, InvalidRecursiveReplacementException  {

        // Accumulator for all contents: the first exception caught becomes it, and later ones are
        // merged into it.
        PlaceholderReplacementException storedExc = null;
        for (String content : pContents) {
            try {
                // Runs in validate-only mode with the info provider and tag, so placeholders are
                // checked without producing final content.
                doReplacements(content, pContainer, false, null, pInfoProvider, pCustId, pTag, pReq, false, true);
            } catch (PlaceholderReplacementException e) {
                //if pe is already stored, join new info to existing instance
                if (storedExc != null) {
                    storedExc.joinWithErrorsFromPreviousException(e);
                } else {
                    //store new pe, else
                    storedExc = e;
                }
            } catch (DropInElementCache.DropInReplacementException e) {
                //convert die into pe and join with stored
                if (storedExc != null) {
                    storedExc.joinWithErrorsFromPreviousException(PlaceholderReplacementException.wrapDropInReplacementException(e));
                } else {
                    storedExc = PlaceholderReplacementException.wrapDropInReplacementException(e);
                }
            } catch (InvalidPlaceholderException e) {
                // Escalated to Error, so it is not reported as a validation message to the user.
                throw new Error(e);
            }
        }

        // Thrown only after the loop, carrying the merged problems of all contents; an attribute
        // or recursion exception above ends the loop at once instead.
        if (storedExc != null) throw storedExc;

    }

    /**
     * Synchronized on the instance, so the cache lookup and the fill cannot interleave with
     * resetContent.
     */
    public synchronized BlockContentBase getContent(ListContainer pContainer, CustomizationId pCustId, PlaceholderContainerTag pTag, HttpServletRequest pReq) throws InternalServerException {
        String uri = pReq.getRequestURI();
        // Takes everything after "/JSP/": for "/app/JSP/subscribe.jsp" it yields "subscribe.jsp";
        // without that marker indexOf gives -1 and the name starts at index 4.
        String jsp_name = uri.substring(uri.indexOf("/JSP/") + 5);
        PageKey page_key;

        try {
            page_key = getPageKey(pContainer, pCustId, jsp_name, pReq);

            // A missing page-body version falls back to the message-page version, but only for the
            // two message page keys.
            CustomizationVersion pageBodyCV = LayoutCustomization.getPageBodyCustomizationVersion(pReq);
            if (pageBodyCV == null && (page_key == PageKey.MESSAGE_PAGE_SINGLE_LIST || page_key == PageKey.MESSAGE_PAGE)) {
                pageBodyCV = LayoutCustomization.getMessagePageCustomizationVersion(pReq);
            }
            CustomizationVersion outerTemplateCV = LayoutCustomization.getOuterTemplateCustomizationVersion(pReq);
            CustomizationVersion listPageTemplateCV = LayoutCustomization.getListPagesTemplateCustomizationVersion(pReq);

            // The list-pages template version defaults to the page-body version when only the
            // latter is set.
            if (listPageTemplateCV == null && pageBodyCV != null) {
                listPageTemplateCV = pageBodyCV;
            }
            // With a customization status the page is built fresh with the request's versions and
            // never cached, so preview edits appear at once.
            if (DisplayPageAction.getCustomizationStatus(pReq) != null) {
                return getContentForPageAndProcessReplacements(pContainer, pCustId, page_key, pReq, pTag, pageBodyCV, listPageTemplateCV, outerTemplateCV);
            }
            // The prefix from the customization id keeps different lists' pages apart before the
            // subclass derives the final cache key.
            String url = CustomizationId.getKeyPrefix(pCustId) + jsp_name;
            String key = determineActualPageKey(pReq, pCustId, url, page_key);
            // On a miss the page is built from production versions only, so cached entries never
            // hold draft content.
            BlockContentBase bc = mContentBuffer.get(key);
            if (bc == null) {
                bc = getContentForPageAndProcessReplacements(pContainer, pCustId, page_key, pReq, pTag, CustomizationVersion.PRODUCTION, CustomizationVersion.PRODUCTION, CustomizationVersion.PRODUCTION);
                setContent(key, bc);
            }
            return bc;
        } catch (PlaceholderReplacementException | NetUtil.UnableToGetResponseFromURLException | InvalidPlaceholderException e) {
            throw new InternalServerException("Unable to get customized content for page " + jsp_name, e);
        }
    }

    /**
     * Returns the cache key for a page; equal keys share one cached BlockContentBase.
     */
    abstract protected String determineActualPageKey(HttpServletRequest pReq, CustomizationId pCustId, String pUrl, PageKey pPageKey);

    /**
     * Builds a page from customized or default layout. If replacement fails, it marks the
     * customization as incompatible for this page and version, clears the cache and tries once
     * more.
     */
    private synchronized BlockContentBase getContentForPageAndProcessReplacements(ListContainer pContainer, CustomizationId pCustId, PageKey pPageKey, HttpServletRequest pReq, PlaceholderContainerTag pTag,
            CustomizationVersion pPageBodyCV, CustomizationVersion pListPageTemplateCV, CustomizationVersion pOuterTemplateCV) throws NetUtil.UnableToGetResponseFromURLException, PlaceholderReplacementException, InvalidPlaceholderException,
            InternalServerException {

        // Allows one reset per call: after the first failure this is false, so a second failure is
        // rethrown instead of looping forever.
        boolean tryresetting = true;
        while (true) {
            try {
                String content = null;
                boolean isSingleListContainer = pContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE;
                // Customized content is read only when not ignored; a null result from
                // getContentForPage also leads to the default layout below.
                if (!Boolean.parseBoolean(pReq.getParameter(IGNORE_CUSTOMIZATION))) {
                    content = getContentForPage(pContainer, pCustId, pPageKey, pPageBodyCV, pListPageTemplateCV, pOuterTemplateCV, isSingleListContainer, pReq);
                }
                if (content == null) {
                    Boolean isPasswordByUser = null;
                    // The password flag is passed only for the first subscribe step pages;
                    // elsewhere it stays null.
                    if ( pPageKey == PageKey.SUBSCRIBE_PAGE_STEP1 || pPageKey == PageKey.SUBSCRIBE_PAGE_STEP1_SINGLE_LIST) {
                        isPasswordByUser = pContainer.ismPasswordDefinedBySystem();
                    }
                    content = LayoutCustomization.getDefaultLayoutForPage(pPageKey, pCustId, pReq, false, HostedUtil.getSubscriberPageLocale(pContainer), isPasswordByUser, pPageBodyCV, pListPageTemplateCV, pOuterTemplateCV,
                            pContainer.getDefaultLayoutVersion(PageTag.isDraftDefaultLayoutRequested(pReq)));
                }
                // Final rendering: no info provider and not validate-only, so placeholders produce
                // real content.
                return doReplacements(content, pContainer, false, null, null, pCustId, pTag, pReq, false, false);
            } catch (PlaceholderReplacementException ex) {
                // Finds the customization that holds this page: a hosted list's page layout when a
                // list id is given, otherwise the container's member-area customization.
                LayoutCustomization customization = null;
                if (pCustId != null) {
                    if (pCustId.mObjectType == CustomizationId.ObjectType.HOSTED_LIST) {
                        HostedListBase list = pContainer.getList(pCustId);
                        if (list != null) customization = list.getmListPagesLayout();
                    } else {
                        assert false : "Invalid object type";
                    }
                } else customization = pContainer.getmMemberAreaCustomization();
                // Retries only when this page and version were not already marked as reset;
                // otherwise the exception propagates.
                if (tryresetting && customization != null && !customization.isPageReset(pPageKey, pPageBodyCV)) {
                    tryresetting = false;
                    customization.markPageAsIncompatibleUnexpectedly(pPageKey, pPageBodyCV);
                    // Clears all cached pages, because cached entries may have been built from the
                    // customization just marked incompatible.
                    resetContent();
                    LUIMain.sLogger.logAndNotify(pContainer, pContainer.getmOwner(), "Unexpected incompatibility of customized page " + pPageKey.mJspPage + " (version: " + pPageBodyCV + ") detected. Problem was: " + Util.getStackTrace(ex));
                    // In preview the page is not retried here; the returned script reloads the top
                    // window, so the next request sees the marked customization.
                    if (DisplayPageAction.getCustomizationStatus(pReq) != null) {
                        return new BlockContentStringWrapper("<script>top.location.reload();</script>");
                    }
                } else {
                    // Reached on the second failure or when there is no customization to reset.
                    throw ex;
                }
            } catch (DropInElementCache.DropInReplacementException e) {
                // Final rendering sees these three exception types as internal errors, since no
                // user input is being validated.
                throw new InternalServerException("Unexpected drop-in replacement errors", e); // should not happen here
            } catch (InvalidRecursiveReplacementException e) {
                throw new InternalServerException("Unexpected drop-in replacement errors", e); // should not happen here
            } catch (AttributeValidationException e) {
                throw new InternalServerException("Unexpected drop-in replacement errors", e); // should not happen here
            }
        }

    }

    /**
     * Returns the customized text for the page and versions, or null to make the caller use the
     * default layout.
     */
    abstract protected String getContentForPage(ListContainer pContainer, CustomizationId pCustId, PageKey pPageKey, CustomizationVersion pPageBodyCV, CustomizationVersion pListPageTemplateCV, CustomizationVersion pOuterTemplateCV, boolean pIsSingleListContainer, HttpServletRequest pReq) throws InternalServerException, NetUtil.UnableToGetResponseFromURLException;

    /**
     * Synchronized like getContent, so a put cannot land in a map that resetContent is replacing.
     */
    private synchronized void setContent(String pKey, BlockContentBase pContent) {
        mContentBuffer.put(pKey, pContent);
    }

    /**
     * Replaces the whole cache map; readers already holding the old map keep it.
     */
    public synchronized void resetContent() {
        mContentBuffer = new Hashtable<>();
    }

    /**
     * Copies pContent into a builder, replacing each placeholder tag with the content its
     * placeholder defines. It then replaces system drop-ins and returns the result only if no
     * problem of any kind was collected. Recoverable errors for one tag are gathered and scanning
     * continues; a missing closing tag ends the scan, and a disallowed duplicate fails at once.
     */
    public BlockContentBase doReplacements(String pContent, ListContainer pContainer, boolean pIsSubDescription, PlaceholderBase pParent, CustomizationInfoProvider pInfoProvider, CustomizationId pCustId, PlaceholderContainerTag pTag, HttpServletRequest pReq, boolean pContentReplaceCalledFromInside, boolean pValidateOnly) throws PlaceholderReplacementException, InternalServerException, DropInElementCache.DropInReplacementException, InvalidPlaceholderException, InvalidRecursiveReplacementException, AttributeValidationException {
        StringBuilder sb = new StringBuilder();
        Hashtable<String,PlaceholderBase> placeholders_found = new Hashtable<>();
        Vector<ReplacementProblem> replacement_problems = new Vector<>();
        TreeSet<String> missing_required_tags = new TreeSet<>();
        TreeSet<String> unknown_placeholders = new TreeSet<>();
        TreeSet<String> unclosed_placeholders = new TreeSet<>();
        TreeSet<String> invalid_syntax_placeholders = new TreeSet<>();
        // Start tag that begins every placeholder; a placeholder with a body ends with the same
        // text after a slash, the name and "}}".
        String start_tag = "{{maestro:";
        String end_tag = "}}";
        final int endTagLen = end_tag.length();
        int pcont_length = pContent.length();
        // Starts at minus the end-tag length so the first search and the first copy both begin at
        // index 0; afterwards it points at the "}}" of the last tag consumed.
        int end_tag_pos = -endTagLen;
        int start_tag_pos;

        // The owner is the cache scope used both for the custom-logo check and for system drop-in
        // replacement.
        CacheScope cacheScope = pContainer.getmOwner();
        boolean companyLogoDefined = CustomDesignUtil.isCustomLogoDefined(cacheScope);

        try {
            // Each search starts just past the previous tag's end; for a tag at 3 whose "}}" is at
            // 17, the next search starts at 19.
            while ((start_tag_pos = pContent.indexOf(start_tag, end_tag_pos + endTagLen)) > -1) {
                BlockContentBase bcb = null;

                try {
                    // Copies the plain text between the previous tag and this one before the tag
                    // is handled.
                    sb.append(pContent, end_tag_pos + endTagLen, start_tag_pos);

                    boolean tag_closed = false;
                    boolean in_quotes = false;
                    int tag_end_tag_pos = start_tag_pos;
                    // Finds where this tag closes, ignoring "}}" and "{{" inside double quotes, so
                    // an attribute like title="a}}b" does not end the tag.
                    while (tag_end_tag_pos < pcont_length) {
                        if (pContent.charAt(tag_end_tag_pos) == end_tag.charAt(0) && tag_end_tag_pos < pcont_length - 1 && pContent.charAt(tag_end_tag_pos + 1) == end_tag.charAt(1) && !in_quotes) {
                            tag_closed = true;
                            break;
                        } else if (tag_end_tag_pos > start_tag_pos + 1 && pContent.charAt(tag_end_tag_pos) == start_tag.charAt(0) && tag_end_tag_pos < pcont_length - 1 && pContent.charAt(tag_end_tag_pos + 1) == start_tag.charAt(1) && !in_quotes) {
                            break;
                        } else if (pContent.charAt(tag_end_tag_pos) == '\"') {
                            in_quotes = !in_quotes;
                        }
                        ++tag_end_tag_pos;
                    }

                    // On success end_tag_pos is moved to this tag's "}}", so the tag text is not
                    // copied as plain text.
                    if (tag_closed) {
                        end_tag_pos = tag_end_tag_pos;
                        // The full tag text, from the start tag through the closing "}}".
                        String placeholder_tag = pContent.substring(start_tag_pos, tag_end_tag_pos + endTagLen);
                        String end_of_attribute_list_tag = "{{/maestro:";
                        int pos = placeholder_tag.indexOf(':') + 1;
                        StringBuilder name = new StringBuilder();
                        char ch;
                        // The name runs from after the first colon up to whitespace or the closing
                        // braces: for a tag whose text after the colon is logo size="2", the name
                        // is "logo".
                        while (pos < placeholder_tag.length() - endTagLen && !Character.isWhitespace(ch = placeholder_tag.charAt(pos++))) {
                            name.append(ch);
                        }
                        PlaceholderBase customizationPlaceholder = null;
                        PlaceholderContainerTag child_tag = null;

                        // Without a container tag there is no customized placeholder, and only
                        // resolvePlaceholder decides.
                        if (pTag != null) {
                            child_tag = pTag.getPlaceholderTag(name.toString());
                            try {
                                // here we're only interested in getting the customized placeholder
                                customizationPlaceholder = resolvePlaceholderFromTag(child_tag, pContentReplaceCalledFromInside, name, pContainer, companyLogoDefined);
                            } catch (SkipThisOccurrenceException e) {
                                // The tag is dropped: end_tag_pos already points past it, so it
                                // leaves no output and the scan moves on.
                                continue;
                            }
                        }

                        // Returns null for an unknown name, which is recorded below rather than
                        // thrown.
                        PlaceholderBase override = resolvePlaceholder(companyLogoDefined, name, placeholder_tag, customizationPlaceholder);

                        if (override != null) {
                            //a placeholder must not be used inside its own replacement
                            if (override.equals(pParent)) throw new InvalidRecursiveReplacementException(override.getNameForDisplay());
                            // A second occurrence of the same name is handed to the subclass,
                            // which may allow it, record a problem, or reject it as a duplicate.
                            if (placeholders_found.get(override.getmName()) != null) {
                                //placeholder already occurred in this content
                                validatePlaceholderFound(name, override);
                            }
                            placeholders_found.put(override.getmName(), override);

                            // Placeholders without body support are replaced by the tag alone; the
                            // parent passed on defaults to the placeholder itself at top level.
                            if (!override.isBodySupported()) {
                                bcb = override.defineReplacement(placeholder_tag, null, pIsSubDescription, this, pParent == null? override : pParent, child_tag, pContainer, pInfoProvider, pReq, pValidateOnly, pCustId);
                            } else {
                                // Builds the closing tag for this name, which is searched for from
                                // the start of the opening tag.
                                end_of_attribute_list_tag += name;
                                end_of_attribute_list_tag += "}}";
                                // start_tag_pos is reused to hold the closing tag's position, or
                                // -1 when there is none.
                                start_tag_pos = pContent.indexOf(end_of_attribute_list_tag, start_tag_pos);
                                if (start_tag_pos == -1) {
                                    // Without a closing tag, a required body ends the scan as
                                    // unclosed; an optional body is replaced from the tag alone,
                                    // and end_tag_pos stays at the opening tag's "}}".
                                    if (override.isBodyRequired()) {
                                        throw new MissingClosingTagForPlaceholderException(name.toString());
                                    } else {
                                        bcb = override.defineReplacement(placeholder_tag, null, pIsSubDescription, this, pParent == null ? override : pParent, child_tag, pContainer, pInfoProvider, pReq, pValidateOnly, pCustId);
                                    }
                                } else {
                                    // The body is the text between the opening tag's "}}" and the
                                    // closing tag.
                                    String body = pContent.substring(tag_end_tag_pos + endTagLen, start_tag_pos);
                                    // Points end_tag_pos at the closing tag's "}}", so the scan
                                    // and the next copy resume right after the closing tag.
                                    end_tag_pos = start_tag_pos + end_of_attribute_list_tag.length() - endTagLen;
                                    bcb = override.defineReplacement(placeholder_tag, body, pIsSubDescription, this, pParent, child_tag, pContainer, pInfoProvider, pReq, pValidateOnly, pCustId);
                                }

                                // Placeholders found inside the body also count for duplicates and
                                // for the required nested tag check.
                                if (bcb.getmPlaceholders() != null) {
                                    placeholders_found.putAll(bcb.getmPlaceholders());
                                }
                            }
                        } else {
                            // Unknown names are collected so all of them are reported together.
                            unknown_placeholders.add(name.toString());

                            // Scanning resumes two characters past this start tag, so the unknown
                            // tag's remaining text is treated as plain text.
                            end_tag_pos = start_tag_pos;
                        }
                    } else {
                        // report the unclosed placeholder up to the first whitespace
                        int syntax_error_end = start_tag_pos;
                        // Reports the unclosed text from the start tag up to the first whitespace,
                        // without going past where the close search stopped.
                        while (++syntax_error_end <= tag_end_tag_pos && syntax_error_end < pcont_length && !Character.isWhitespace(pContent.charAt(syntax_error_end))) {
                        }
                        String s = pContent.substring(start_tag_pos, syntax_error_end);
                        invalid_syntax_placeholders.add(s);
                        end_tag_pos = start_tag_pos;
                    }
                    // A null result (unknown, unclosed or skipped tags) adds nothing for the tag
                    // itself.
                    if (bcb != null) sb.append(bcb.getmContent());
                } catch (ZXUnableToReplacePlaceholderException e) {
                    // Problems from one tag are collected, and the loop continues with the next
                    // tag.
                    replacement_problems.addAll(e.mErrorDetails);
                } catch (PlaceholderReplacementException e) {
                    // A nested replacement failure merges all of its problem groups into this
                    // call's groups.
                    missing_required_tags.addAll(e.mMissingRequiredTags);
                    replacement_problems.addAll(e.mProblemsOfUnReplacedPlaceholders);
                    unknown_placeholders.addAll(e.mUnknownPlaceholders);
                    unclosed_placeholders.addAll(e.mUnclosedPlaceholders);
                    invalid_syntax_placeholders.addAll(e.mPlaceholdersWithSyntaxErrors);
                }
            }
        } catch (MissingClosingTagForPlaceholderException e) {
            // Caught outside the loop, so the scan stops here; the text after the last consumed
            // tag is still appended below, and the unclosed name makes the call fail.
            unclosed_placeholders.add(e.mTagName);
        } catch (DuplicatePlaceholderOccurrenceException e) {
            // A duplicate fails at once with all problems gathered so far, skipping drop-in
            // replacement.
            replacement_problems.add(new ReplacementProblem(AttributeValidationContext.DEFINE_REPLACEMENT, "hosted/customization.err.illegalDuplicatePlaceholder", e.mPlaceholderName));
            throw new PlaceholderReplacementException(replacement_problems, missing_required_tags, unknown_placeholders, unclosed_placeholders, invalid_syntax_placeholders, null);
        }

        // Returns the original text, not the replaced one, together with the placeholders found.
        if (pReq.getParameter(SKIP_PLACEHOLDER_REPLACEMENT) != null) return createBlockContent(pContent, placeholders_found);

        // Appends the text after the last consumed tag; while no tag has been consumed,
        // end_tag_pos is still negative and nothing is appended.
        if (end_tag_pos > -1) sb.append(pContent, end_tag_pos + endTagLen, pcont_length);
        // Covers content without any tag: the builder is still empty, so the whole input is used.
        if (sb.length() == 0) sb.append(pContent);

        try {
            // System drop-ins use the shorter "{{" and "}}" delimiters and are replaced in the
            // builder after the placeholders.
            SysDropInBaseSimple.replaceSimpleSystemDropIns(sb, "{{", "}}", null, cacheScope, null, SysDropInBaseSimple.LAYOUT_CUSTOMIZATION, "dropIns/dropInReplacement.err.replacement.edit", SysDropInReplacer.ContentPart.MAIN_BODY, true);
        } catch (Throwable t) {
            // Drop-in failures are ignored for the default container and rethrown for any other.
            if (pContainer != ListContainerBaseAction.DEFAULT_CONTAINER) {
                throw t;
            }
        }

        String result = sb.toString();
        // Adds nested tags that the container tag requires but that are missing from the
        // placeholders found, including those inside bodies.
        if (pTag != null) {
            Vector<String> rls = pTag.getMissingRequiredNestedTags(placeholders_found);
            if (rls != null) missing_required_tags.addAll(rls);
        }
        // Content is produced only when all five problem groups are empty.
        if (missing_required_tags.isEmpty() && replacement_problems.isEmpty() && unknown_placeholders.isEmpty() && unclosed_placeholders.isEmpty() && invalid_syntax_placeholders.isEmpty()) {
            return createBlockContent(result, placeholders_found);
        }
        // Drop-in errors are not part of this exception; they arrive as DropInReplacementException
        // from the call above.
        throw new PlaceholderReplacementException(replacement_problems, missing_required_tags, unknown_placeholders, unclosed_placeholders, invalid_syntax_placeholders, null);
    }

    /**
     * Expands nested placeholder content: pLast becomes the parent, so a placeholder used within
     * its own content is rejected as recursive.
     */
    protected static String getDescriptionWithReplacements(ListContainer pContainer, PageBlockContentResolverBase pBCR, String pContent, boolean pIsSubDescription, HttpServletRequest pReq, CustomizationId pCustId, PlaceholderBase pLast) throws PlaceholderReplacementException, InternalServerException, InvalidPlaceholderException, InvalidRecursiveReplacementException, AttributeValidationException {
        // A null description yields empty text without any replacement.
        if (pContent == null) return "";
        try {
            // Rendering mode without a tag or info provider; only the resulting text is kept, and
            // the placeholders found are discarded.
            return pBCR.doReplacements(pContent, pContainer, pIsSubDescription, pLast, null, pCustId, null, pReq, false, false).getmContent();
        } catch (DropInElementCache.DropInReplacementException e) {
            throw new InternalServerException("Unexpected drop-in replacement errors", e); // should not happen here
        }
    }



    ////////////////////////////////////////////////////////////////////////////// abstract methods

    /**
    * Creates page content after placeholders have been replaced in <code>pContent</code>, using
    * implementation specific data structures/ classes.
    */
    abstract public BlockContentBase createBlockContent(String pContent, Hashtable<String,PlaceholderBase> pPlaceholders);

    /**
    * Called when a placeholder with the same name has already been found in the same
    * doReplacements() invocation.
    *
    * @throws ZXUnableToReplacePlaceholderException
    * @throws DuplicatePlaceholderOccurrenceException
    */
    abstract public void validatePlaceholderFound(StringBuilder pName, PlaceholderBase pPlaceholder) throws ZXUnableToReplacePlaceholderException, DuplicatePlaceholderOccurrenceException;

    /**
    * Resolve placeholder for {@link ListContainer} replacement, using implementation specific
    * data structures/ classes.
    *
    * @param pSysLogoDefined
    *           <code>true</code> if system-level logo is defined
    * @param pName
    *           name of placeholder to resolve
    * @param pBegin
    *           begin tag of placeholder
    * @param pCustomizationPlaceholder
    *           placeholder resolved from the tag, or <code>null</code>
    * @return initialized placeholder instance
    * @throws AttributeValidationException
    */
    abstract public PlaceholderBase resolvePlaceholder(boolean pSysLogoDefined, StringBuilder pName, String pBegin, PlaceholderBase pCustomizationPlaceholder) throws AttributeValidationException;

    /**
    * Resolve placeholder for {@link ListContainer} replacement, using implementation specific
    * data structures/ classes.
    *
    * @param pTag
    *           tag of current placeholder
    * @param pContentReplaceCalledFromInside
    *           <code>true</code> if called from doReplacements() internally, i.e. from within content.
    * @param pName
    *           name of placeholder to resolve
    * @param pContainer
    *           list container with which content is associated
    * @return initialized placeholder instance
    * @throws SkipThisOccurrenceException
    */
    abstract public PlaceholderBase resolvePlaceholderFromTag(PlaceholderContainerTag pTag, boolean pContentReplaceCalledFromInside, StringBuilder pName, ListContainer pContainer, boolean sysLogoDefined) throws SkipThisOccurrenceException;




    ////////////////////////////////////////////////////////////////////////////// exceptions

    protected static class DuplicatePlaceholderOccurrenceException extends Exception {

        /**
         * Name reported in the illegal duplicate error message.
         */
        protected final String mPlaceholderName;

        public DuplicatePlaceholderOccurrenceException(String pPlaceholderName) {
            mPlaceholderName = pPlaceholderName;
        }

    }

    /**
     * Thrown when a placeholder that requires a body has no closing tag; doReplacements ends its
     * scan on it.
     */
    protected static class MissingClosingTagForPlaceholderException extends Exception {

        public final String mTagName;

        protected MissingClosingTagForPlaceholderException(String pTagName) {
            mTagName = pTagName;
        }

    }

    /**
     * Carries every kind of replacement problem in separate groups, so one exception can be merged
     * with others and rendered as grouped user errors or as one log line.
     */
    public static class PlaceholderReplacementException extends Exception {

        /**
         * Last exception merged in, returned by getCause.
         */
        private PlaceholderReplacementException mCause;
        public final Vector<ReplacementProblem> mProblemsOfUnReplacedPlaceholders;
        public final TreeSet<String> mMissingRequiredTags;
        public final TreeSet<String> mUnknownPlaceholders;
        public final TreeSet<String> mUnclosedPlaceholders;
        public final TreeSet<String> mPlaceholdersWithSyntaxErrors;
        public final TreeSet<String> mDropInsWithErrors;

        /**
         * The log message is built from the arguments before null ones are replaced with empty
         * collections.
         */
        public PlaceholderReplacementException(Vector<ReplacementProblem> pProblemsOfUnReplacedPlaceholders, TreeSet<String> pMissingRequiredTags, TreeSet<String> pUnknownPlaceholders, TreeSet<String> pUnclosedPlaceholders, TreeSet<String> pPlaceholdersWithSyntaxErrors, TreeSet<String> pDropInsWithErrors) {
            super(getMessageForLogFile(pProblemsOfUnReplacedPlaceholders, pMissingRequiredTags, pUnknownPlaceholders, pUnclosedPlaceholders, pPlaceholdersWithSyntaxErrors, pDropInsWithErrors));

            // The passed collections are kept as given, so the caller's collections and this
            // exception share them; null becomes an empty collection, so the methods below can
            // iterate without null checks.
            if (pProblemsOfUnReplacedPlaceholders != null) mProblemsOfUnReplacedPlaceholders = pProblemsOfUnReplacedPlaceholders;
            else mProblemsOfUnReplacedPlaceholders = new Vector<>();

            if (pMissingRequiredTags != null) mMissingRequiredTags = pMissingRequiredTags;
            else mMissingRequiredTags = new TreeSet<>();

            if (pUnknownPlaceholders != null) mUnknownPlaceholders = pUnknownPlaceholders;
            else mUnknownPlaceholders = new TreeSet<>();

            if (pUnclosedPlaceholders != null) mUnclosedPlaceholders = pUnclosedPlaceholders;
            else mUnclosedPlaceholders = new TreeSet<>();

            if (pPlaceholdersWithSyntaxErrors != null) mPlaceholdersWithSyntaxErrors = pPlaceholdersWithSyntaxErrors;
            else mPlaceholdersWithSyntaxErrors = new TreeSet<>();

            if (pDropInsWithErrors != null) mDropInsWithErrors = pDropInsWithErrors;
            else mDropInsWithErrors = new TreeSet<>();
        }

        /**
         * Copies the names of the drop-ins with errors into the drop-in group; all other groups
         * stay empty.
         */
        public static PlaceholderReplacementException wrapDropInReplacementException(DropInElementCache.DropInReplacementException e) {
            TreeSet<String> tree = new TreeSet<>();
            Iterator<String> it = e.getmErrorsContainer().getDropInsWithErrors();
            while (it.hasNext()) {
                tree.add(it.next());
            }
            return new PlaceholderReplacementException(null, null, null, null, null, tree);
        }

        /**
         * Adds the other exception's items to this one's collections; the sets drop duplicate
         * names, while the problem vector keeps repeats.
         */
        public void joinWithErrorsFromPreviousException(PlaceholderReplacementException e) {
            mProblemsOfUnReplacedPlaceholders.addAll(e.mProblemsOfUnReplacedPlaceholders);
            mMissingRequiredTags.addAll(e.mMissingRequiredTags);
            mUnknownPlaceholders.addAll(e.mUnknownPlaceholders);
            mUnclosedPlaceholders.addAll(e.mUnclosedPlaceholders);
            mPlaceholdersWithSyntaxErrors.addAll(e.mPlaceholdersWithSyntaxErrors);
            mDropInsWithErrors.addAll(e.mDropInsWithErrors);
            // Only the most recently joined exception is kept as the cause.
            mCause = e;
        }

        /**
         * Makes the merged exception visible in stack traces even though it was not passed to the
         * constructor.
         */
        @Override
        public Throwable getCause() {
            if (mCause != null) return mCause;
            return super.getCause();
        }

        /**
         * Picks the suffix for the intro message keys, so one problem list can be worded per
         * target such as a mail subject.
         */
        public enum ValidationContext {
            STANDARD,
            MAIL_SUBJECT,
            HTML_MAIL,
            TEXT_ALTERNATIVE
        }

        /**
         * Each non-empty group adds an intro error, one error per item and an end error; only the
         * intro key gets the context suffix. Two unknown names under MAIL_SUBJECT give the
         * ".subject" intro, two item errors and the plain end error.
         */
        public void appendActionErrors(ActionErrors pActionErrors, ValidationContext pContext) {
            String resourceKeySuffix;
            // STANDARD falls to the default branch, so its keys have no suffix.
            switch (pContext) {
            case MAIL_SUBJECT:
                resourceKeySuffix = ".subject";
                break;
            case HTML_MAIL:
                resourceKeySuffix = ".html";
                break;
            case TEXT_ALTERNATIVE:
                resourceKeySuffix = ".plain";
                break;
            default:
                resourceKeySuffix = "";
            }

            // Groups are always added in this order: missing, unreplaceable, unknown, unclosed,
            // syntax errors, drop-ins.
            if (!mMissingRequiredTags.isEmpty()) {
                pActionErrors.add("errors", new ActionError("hosted/customization.err.missingRequiredPlaceholdersIntro" + resourceKeySuffix));
                for (String tag : mMissingRequiredTags) {
                    pActionErrors.add("errors", new ActionError("hosted/customization.err.missingRequiredPlaceholder", tag));
                }
                pActionErrors.add("errors", new ActionError("hosted/customization.err.missingRequiredPlaceholdersEnd"));
            }

            if (!mProblemsOfUnReplacedPlaceholders.isEmpty()) {
                pActionErrors.add("errors", new ActionError("hosted/customization.err.unreplaceablePlaceholdersIntro" + resourceKeySuffix));
                for (int k = 0; k < mProblemsOfUnReplacedPlaceholders.size(); ++k) {
                    // Unreplaceable problems supply their own message and arguments through
                    // ReplacementProblem.
                    pActionErrors.add("errors", mProblemsOfUnReplacedPlaceholders.elementAt(k).getActionError());
                }
                pActionErrors.add("errors", new ActionError("hosted/customization.err.unreplaceablePlaceholdersEnd"));
            }

            if (!mUnknownPlaceholders.isEmpty()) {
                pActionErrors.add("errors", new ActionError("hosted/customization.err.unknownPlaceholdersIntro" + resourceKeySuffix));
                for (String placeholder : mUnknownPlaceholders) {
                    // User-typed names are HTML-encoded before being shown; missing tag names
                    // above are not encoded.
                    pActionErrors.add("errors", new ActionError("hosted/customization.err.unknownPlaceholder", Util.encodeHTMLString(placeholder)));
                }
                pActionErrors.add("errors", new ActionError("hosted/customization.err.unknownPlaceholdersEnd"));
            }

            if (!mUnclosedPlaceholders.isEmpty()) {
                pActionErrors.add("errors", new ActionError("hosted/customization.err.unclosedTagsIntro" + resourceKeySuffix));
                for (String placeholder : mUnclosedPlaceholders) {
                    pActionErrors.add("errors", new ActionError("hosted/customization.err.unclosedTag", Util.encodeHTMLString(placeholder)));
                }
                pActionErrors.add("errors", new ActionError("hosted/customization.err.unclosedTagsEnd"));
            }

            if (!mPlaceholdersWithSyntaxErrors.isEmpty()) {
                pActionErrors.add("errors", new ActionError("hosted/customization.err.placeholdersWithErrorsIntro" + resourceKeySuffix));
                for (String placeholder : mPlaceholdersWithSyntaxErrors) {
                    pActionErrors.add("errors", new ActionError("hosted/customization.err.placeholderWithErrors", Util.encodeHTMLString(placeholder)));
                }
                pActionErrors.add("errors", new ActionError("hosted/customization.err.placeholdersWithErrorsEnd"));
            }
            if (!mDropInsWithErrors.isEmpty()) {
                pActionErrors.add("errors", new ActionError("hosted/customization.err.dropInsWithErrorsIntro" + resourceKeySuffix));
                for (String dropIn : mDropInsWithErrors) {
                    pActionErrors.add("errors", new ActionError("hosted/customization.err.dropInWithErrors", Util.encodeHTMLString(dropIn)));
                }
                pActionErrors.add("errors", new ActionError("hosted/customization.err.dropInsWithErrorsEnd"));
            }
        }

        /**
         * Joins items with ", " and groups with "; ". Problems come first, as "name (errorKey)",
         * and the other groups are marked with a label in parentheses: an unknown "foo" and an
         * unclosed "bar" give the intro followed by "foo (unknown); bar (unclosed)".
         */
        private static String getMessageForLogFile(Vector<ReplacementProblem> pProblemsOfUnReplacedPlaceholders, TreeSet<String> pMissingRequiredTags, TreeSet<String> pUnknownPlaceholders, TreeSet<String> pUnclosedPlaceholders, TreeSet<String> pPlaceholdersWithSyntaxErrors, TreeSet<String> pDropInsWithErrors) {
            String intro = "Unable to replace placeholders and/or drop-ins: ";

            StringBuilder sb = new StringBuilder(intro);

            if (pProblemsOfUnReplacedPlaceholders != null && !pProblemsOfUnReplacedPlaceholders.isEmpty()) {
                for (int k = 0; k < pProblemsOfUnReplacedPlaceholders.size(); ++k) {
                    if (k > 0) {
                        sb.append(", ");
                    }
                    pProblemsOfUnReplacedPlaceholders.elementAt(k).appendToMessage(sb);
                }
            }

            if (pMissingRequiredTags != null && !pMissingRequiredTags.isEmpty()) {
                // A separator is needed only once something follows the intro, which a length
                // greater than the intro shows.
                if (sb.length() > intro.length()) {
                    sb.append("; ");
                }
                sb.append(Util.collectionToSeparatedList(pMissingRequiredTags, ", ")).append(" (missing)");
            }

            if (pUnknownPlaceholders != null && !pUnknownPlaceholders.isEmpty()) {
                if (sb.length() > intro.length()) {
                    sb.append("; ");
                }
                sb.append(Util.collectionToSeparatedList(pUnknownPlaceholders, ", ")).append(" (unknown)");
            }

            if (pUnclosedPlaceholders != null && !pUnclosedPlaceholders.isEmpty()) {
                if (sb.length() > intro.length()) {
                    sb.append("; ");
                }
                sb.append(Util.collectionToSeparatedList(pUnclosedPlaceholders, ", ")).append(" (unclosed)");
            }

            if (pPlaceholdersWithSyntaxErrors != null && !pPlaceholdersWithSyntaxErrors.isEmpty()) {
                if (sb.length() > intro.length()) {
                    sb.append("; ");
                }
                sb.append(Util.collectionToSeparatedList(pPlaceholdersWithSyntaxErrors, ", ")).append(" (syntax error)");
            }

            if (pDropInsWithErrors != null && !pDropInsWithErrors.isEmpty()) {
                if (sb.length() > intro.length()) {
                    sb.append("; ");
                }
                sb.append(Util.collectionToSeparatedList(pDropInsWithErrors, ", ")).append(" (drop-in error)");
            }

            return sb.toString();
        }

    }

    /**
     * Thrown by resolvePlaceholderFromTag to make doReplacements drop this tag occurrence.
     */
    public static class SkipThisOccurrenceException extends Exception {}

    public static class InvalidPlaceholderException extends Exception {

        public InvalidPlaceholderException(String pName) {
            super(pName);
        }

        public InvalidPlaceholderException(String pName, Throwable pCause) {
            super(pName, pCause);
        }

    }

    /**
     * Holds a list of replacement problems; it takes the list as given, without copying it.
     */
    public static class UnreplaceablePlaceholdersException extends Exception {

        public final Vector<ReplacementProblem> mReplacementProblems;

        public UnreplaceablePlaceholdersException(Vector<ReplacementProblem> pReplacementProblems) {
            mReplacementProblems = pReplacementProblems;
        }

    }

    /**
     * Pairs a cause with the message page type it concerns.
     */
    public static class ResetCustomizedMessageException extends Exception {

        public final SubscriberMessagePageType mType;

        public ResetCustomizedMessageException(SubscriberMessagePageType pMessageType, Throwable pCause) {
            super(pCause);
            mType = pMessageType;
        }

    }

    public static class UnknownPlaceholderException extends Exception {

        public UnknownPlaceholderException(String pPlaceholderName) {
            super(pPlaceholderName);
        }

    }

    /**
     * One problem with one placeholder: a message key, the placeholder's name and up to three
     * values for the message.
     */
    public static class ReplacementProblem {

        /**
         * Only DEFINE_REPLACEMENT adds the placeholder name as a prefix to the user message.
         */
        private final AttributeValidationContext mValidationContext;

        private final String mErrorKey;

        public final String mPlaceholderName;

        public final Object[] mMergeValues;

        /**
         * The varargs array is stored as passed, and its length decides which ActionError
         * constructor is used.
         */
        public ReplacementProblem(AttributeValidationContext pValidationContext, String pErrorKey, String pPlaceholderName, Object... pMergeValues) {
            mValidationContext = pValidationContext;
            mErrorKey = pErrorKey;
            mPlaceholderName = pPlaceholderName;
            mMergeValues = pMergeValues;
        }

        /**
         * The prefix is always message argument 0, and the merge values follow as arguments 1 to
         * 3.
         */
        public ActionError getActionError() {
            // The prefix shows the placeholder as an emphasized tag before the message; for other
            // contexts it is empty.
            String prefix = mValidationContext == AttributeValidationContext.DEFINE_REPLACEMENT ? "<span class=\"emphasis\">{{maestro:" + mPlaceholderName + "}}</span>: " : "";
            if (mMergeValues != null && mMergeValues.length > 0) {
                // Checked only with assertions on; with two merge values the message receives
                // prefix, first and second value.
                assert mMergeValues.length <= 3 : "More than 3 merge values";
                if (mMergeValues.length == 3) return new ActionError(mErrorKey, prefix, mMergeValues[0], mMergeValues[1], mMergeValues[2]);
                else if (mMergeValues.length == 2) return new ActionError(mErrorKey, prefix, mMergeValues[0], mMergeValues[1]);
                else return new ActionError(mErrorKey, prefix, mMergeValues[0]);
            } else return new ActionError(mErrorKey, prefix);
        }

        /**
         * Log form is the placeholder name and the message key, e.g. "logo (some.key)", with no
         * merge values.
         */
        public void appendToMessage(StringBuilder pMessageBuilder) {
            pMessageBuilder.append(mPlaceholderName);

            pMessageBuilder.append(" (").append(mErrorKey).append(')');
        }

    }



    ////////////////////////////////////////////////////////////////////////////// internal placeholders classes

    public static interface InfoPlaceholderBase {
        public String getName();
    }

    /**
     * Each constant maps to the name that getName returns.
     */
    public static enum InfoPlaceholder implements InfoPlaceholderBase {
        SUBSCRIBER_ADDRESS("subscriberAddress"),
        CUSTOM_VALUE("customValue");

        private InfoPlaceholder(String pName) {
            mName = pName;
        }

        public final String mName;

        @Override
        public String getName() {
            return mName;
        }
    }


}
