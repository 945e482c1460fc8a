/*
 * Carries selected session state across a request boundary by flattening it into a URL query
 * string and later restoring it from request parameters. sessionValuesToUrlParams derives the
 * values from the logged-in user, the list container, the hosted-list forms and the upload form in
 * the session, and writes them under keys named by SessionValue. urlParamsToSessionValues reads
 * those keys back and stores them as session attributes named by SessionValue.toString(), which
 * isGroupScope, isAdmin and getListContainer then read. Each key the writer emits is one the
 * reader looks for, so the two methods have to change together. The remaining helpers look up
 * request parameters by any object's toString().
 */
package com.mitevik.lui;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <p>The helper class for storing session values into URL parameters and retrieving them from there.</p>
 */
public abstract class HelpUtil {

    /**
     * Each constant's name, returned by the enum's default toString(), is used both as the URL
     * parameter key and as the session attribute name, so renaming a constant changes both at
     * once.
     */
    public enum SessionValue {
        USER_STATE,
        ORI_HOST_NAME,
        LIST_CONTAINER,
        HOSTED_LIST,
        SERVER_PROTOCOL_AND_HOST,
        IS_CREATE_USER_COLS_BY_UPLOAD,
        FILE_UPLOAD_FOLLOWS
        ;
    }

    /**
     * Derived from the User in sessionValuesToUrlParams, stored in the session by
     * urlParamsToSessionValues, and compared by identity in isGroupScope and isAdmin.
     */
    public enum UserState {
        SINGLE,
        GROUP,
        ADMIN
    }

    public enum GeneralParam {
        PAGE,
        PANE_NAME,
        HIDE_LINKS
    }

    public enum ContentEditorParam {
        STATE,
        MODE,
        TEMPLATE_COLORS,
        TEMPLATE_BORDER,
        TEMPLATE_FONT,
        TEMPLATE_BLOCK_PADDING,
        TEMPLATE_LOGO,
        TEMPLATE_LANGUAGE,
        TEMPLATE_EDITOR,
        TEMPLATE_TEST,
        MERGE_FIELDS,
        RSS_ABSTRACT
    }

    public enum EditorState {

        HTML,
        HTML_SOURCE,
        PLAIN_TEXT,
        HTML_TEXT_ALT,
        LANDING_PAGES;

    }

    /**
     * Value of the HOSTED_LIST parameter: CREATE_NEW when the session has no hosted list,
     * EDIT_ADVANCED when it has one together with a listserv list form, and EDIT_STANDARD
     * otherwise.
     */
    public enum ListType {
        CREATE_NEW,
        EDIT_STANDARD,
        EDIT_ADVANCED
    }

    /**
     * Returns the query string with no leading '?' or '&'; USER_STATE and SERVER_PROTOCOL_AND_HOST
     * always come first, so every later part can start with '&'. Example: an admin with no
     * container, forms or hosted list gives
     * "USER_STATE=ADMIN&SERVER_PROTOCOL_AND_HOST=<encoded>&HOSTED_LIST=CREATE_NEW".
     */
    public static String sessionValuesToUrlParams(final HttpSession session) {
        final StringBuilder lResult = new StringBuilder();
        final UserState lCurrentUserState;

        // the user state is always recalculated from the logged-in user
        final User lUser = (User) session.getAttribute(User.SESSION_KEY);
        // A missing user falls back to SINGLE, the same as a user that is neither admin nor group
        // scope; admin is checked first, so it wins when both flags hold.
        if (lUser != null) {
            if (lUser.isAdmin()) {
                lCurrentUserState = UserState.ADMIN;
            } else if (lUser.isGroupScope()) {
                lCurrentUserState = UserState.GROUP;
            } else {
                lCurrentUserState = UserState.SINGLE;
            }
        } else {
            lCurrentUserState = UserState.SINGLE;
        }
        // Only the server value is URL-encoded; the enum names written here consist of letters and
        // underscores and need no encoding.
        lResult.append(SessionValue.USER_STATE).append('=').append(lCurrentUserState)
                .append('&')
                .append(SessionValue.SERVER_PROTOCOL_AND_HOST).append('=').append(Util.encodeURLString(LUIMain.getServerProtocolAndHost(lUser)));

        final ListContainer lListContainer = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
        if (lListContainer != null) {
            // Written as "<seqNo>/<encoded scope>"; getListContainer splits at the first '/', so
            // the sequence-number part must not contain one.
            lResult.append('&').append(SessionValue.LIST_CONTAINER).append('=').append(lListContainer.getmSeqNo())
                    .append('/').append(Util.encodeURLString(CacheScope.encodeCacheScope(lListContainer.getmOwner())));
        }

        final HostedListBase lHostedList = (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
        final HostedListservListForm lHostedListservListForm = (HostedListservListForm) session.getAttribute("hostedListservListForm");
        final HostedRecipientListForm lHostedRecipientListForm = (HostedRecipientListForm) session.getAttribute("hostedRecipientListForm");
        final boolean lDefineColumnsByImport;
        // When both forms are in the session, the listserv list form's flag takes priority over
        // the recipient list form's.
        if (lHostedListservListForm != null) {
            lDefineColumnsByImport = lHostedListservListForm.ismDefineColumnsByImport();
        } else if (lHostedRecipientListForm != null) {
            lDefineColumnsByImport = lHostedRecipientListForm.ismDefineColumnsByImport();
        } else {
            lDefineColumnsByImport = false;
        }
        // The reader only checks that the parameter is present, so it carries no value.
        if (lDefineColumnsByImport) {
            // flag parameter without a value
            lResult.append('&').append(SessionValue.FILE_UPLOAD_FOLLOWS);
        }

        if (lHostedList != null) {
            // edit list
            lResult.append('&').append(SessionValue.HOSTED_LIST).append('=')
                    .append(lHostedListservListForm != null ? ListType.EDIT_ADVANCED : ListType.EDIT_STANDARD);
        } else {
            // create list
            lResult.append('&').append(SessionValue.HOSTED_LIST).append('=')
                    .append(ListType.CREATE_NEW);
        }

        final UploadSubscribersForm lUploadSubscribersForm = (UploadSubscribersForm) session.getAttribute("uploadSubscribersForm");
        // A missing upload form counts as false, so the flag is then not emitted.
        final boolean lCreateNewUserColumnsByUpload = lUploadSubscribersForm != null && lUploadSubscribersForm.isCreateNewUserColumnsByUpload();
        if (lCreateNewUserColumnsByUpload) {
            lResult.append('&').append(SessionValue.IS_CREATE_USER_COLS_BY_UPLOAD);
        }

        // note: add any new value here
        return lResult.toString();
    }

    // stores the session values found in the URL parameters into the session; returns whether any value was set
    public static boolean urlParamsToSessionValues(final HttpServletRequest pRequest, final HttpSession pSession) {

        // Becomes true as soon as any known parameter is present, even when its value is invalid.
        // For example, USER_STATE=FOO sets no attribute but the method still returns true.
        // Attributes are never removed here, so values from earlier calls survive when their
        // parameter is absent.
        boolean lSetSessionValues = false;

        final String lUserState = pRequest.getParameter(SessionValue.USER_STATE.toString());
        if (lUserState != null) {
            // if the value is invalid, no user state is set at all
            final UserState lState = Util.safeValueOf(UserState.class, lUserState);
            if (lState != null) {
                pSession.setAttribute(SessionValue.USER_STATE.toString(), lState);
            }
            lSetSessionValues = true;
        }

        final String lServerProtocolAndHost = pRequest.getParameter(SessionValue.SERVER_PROTOCOL_AND_HOST.toString());
        if (lServerProtocolAndHost != null) {
            // getParameter returns the decoded value, which undoes the encoding applied by
            // sessionValuesToUrlParams.
            pSession.setAttribute(SessionValue.SERVER_PROTOCOL_AND_HOST.toString(), lServerProtocolAndHost);
            lSetSessionValues = true;
        }

        final String lListContainer = pRequest.getParameter(SessionValue.LIST_CONTAINER.toString());
        if (lListContainer != null) {
            // The raw "seqNo/scope" text is stored, and getListContainer resolves it on each call.
            pSession.setAttribute(SessionValue.LIST_CONTAINER.toString(), lListContainer);
            lSetSessionValues = true;
        }

        final String lHostedList = pRequest.getParameter(SessionValue.HOSTED_LIST.toString());
        if (lHostedList != null) {
            // Unlike USER_STATE, whatever safeValueOf returns is stored without a null check.
            pSession.setAttribute(SessionValue.HOSTED_LIST.toString(), Util.safeValueOf(ListType.class, lHostedList));
            lSetSessionValues = true;
        }

        final String lIsCreateUserColumnsByUpload = pRequest.getParameter(SessionValue.IS_CREATE_USER_COLS_BY_UPLOAD.toString());
        if (lIsCreateUserColumnsByUpload != null) {
            // Presence alone stores Boolean.TRUE; the parameter's value is ignored.
            pSession.setAttribute(SessionValue.IS_CREATE_USER_COLS_BY_UPLOAD.toString(), true);
            lSetSessionValues = true;
        }

        final String lFileUploadFollows = pRequest.getParameter(SessionValue.FILE_UPLOAD_FOLLOWS.toString());
        if (lFileUploadFollows != null) {
            pSession.setAttribute(SessionValue.FILE_UPLOAD_FOLLOWS.toString(), true);
            lSetSessionValues = true;
        }

        // note: add any new value here
        return lSetSessionValues;
    }

    /**
     * Enum constants are singletons, so == is enough here; an absent attribute or one that is not
     * a UserState yields false.
     */
    public static boolean isGroupScope(final HttpSession pSession) {
        return pSession.getAttribute(SessionValue.USER_STATE.toString()) == UserState.GROUP;
    }

    public static boolean isAdmin(final HttpSession pSession) {
        return pSession.getAttribute(SessionValue.USER_STATE.toString()) == UserState.ADMIN;
    }

    /**
     * Splits the stored text at the first '/' into the cache key before it and the encoded scope
     * after it. Returns null when the attribute is absent, when the scope cannot be decoded, or
     * when the cache lookup throws InternalServerException.
     */
    public static ListContainer getListContainer(final HttpSession pSession) {
        final String lListContainer = (String) pSession.getAttribute(SessionValue.LIST_CONTAINER.toString());
        if (lListContainer != null) {
            final int lSeparatorPosition = lListContainer.indexOf('/');
            final CacheScope lCacheScope = CacheScope.decodeCacheScope(lListContainer.substring(lSeparatorPosition + 1));
            if (lCacheScope != null) {
                try {
                    return LUIMain.getListContainerCache().getEntry(lCacheScope, lListContainer.substring(0, lSeparatorPosition));
                } catch (final InternalServerException pIgnored) {
                    // no list container in this case
                }
            }
        }
        return null;
    }

    /**
     * Parsing and falling back to pDefault are both left to Util.safeValueOf.
     */
    public static <T extends Enum<T>> T getRequestParameter(final HttpServletRequest pRequest, final Object pParam, final Class<T> pType, final T pDefault) {
        return Util.safeValueOf(pType, pRequest.getParameter(pParam.toString()), pDefault);
    }

    /**
     * pDefault is used only when the parameter is absent; a parameter that is present but empty is
     * returned as is.
     */
    public static String getRequestParameter(final HttpServletRequest pRequest, final Object pParam, final String pDefault) {
        final String lParam = pRequest.getParameter(pParam.toString());
        return lParam == null ? pDefault : lParam;
    }

    public static boolean hasRequestParameter(final HttpServletRequest pRequest, final Object pParam) {
        return pRequest.getParameter(pParam.toString()) != null;
    }

    /**
     * Requires an exact, case-sensitive "true", so "TRUE" or a flag parameter with no value gives
     * false.
     */
    public static boolean isRequestParameterTrue(final HttpServletRequest pRequest, final Object pParam) {
        return "true".equals(pRequest.getParameter(pParam.toString()));
    }
}
