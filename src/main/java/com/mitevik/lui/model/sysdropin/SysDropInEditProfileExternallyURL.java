package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ExternalProfileEditForm;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.regex.Pattern;

public class SysDropInEditProfileExternallyURL
    extends SysDropInSubscriberAccessURL
{
    //editProfileExternally/<LIST_OR_GROUP_IDENTIFIER><containerOwner>:<containerSeqNo>[:<listId>]:<fields>/
    public static final String LIST_URL_PREFIX = "editProfileExternally/L-Soft.Hosted.List:";
    public static final String CONTAINER_URL_PREFIX = "editProfileExternally/L-Soft.Hosted.ListGroup:";
    public static final String OWNER_AND_CONTAINER_PATTERN = "(?<owner>[^/]+):(?<container>\\d+)";
    public static final String FIELD_LIST_GROUP_NAME_IN_PATTERN = "fields";
    public static final String FIELD_LIST_PATTERN = ":(?<" + FIELD_LIST_GROUP_NAME_IN_PATTERN + ">[^/]+)";

    public static final String CONTAINER_URL_PATTERN = Pattern.quote(CONTAINER_URL_PREFIX) + OWNER_AND_CONTAINER_PATTERN + FIELD_LIST_PATTERN;
    public static final Pattern PLACEHOLDER_CONTAINER_URL_PATTERN = Pattern.compile("http://" + CONTAINER_URL_PATTERN);
    /**
     * The list variant adds a list group between container and fields, so "...List:abc:12:L1:xyz"
     * gives list L1 and fields xyz after backtracking.
     */
    public static final String LIST_URL_PATTERN = Pattern.quote(LIST_URL_PREFIX) + OWNER_AND_CONTAINER_PATTERN + ':' + "(?<list>[^/]+)" + FIELD_LIST_PATTERN;
    public static final Pattern PLACEHOLDER_LIST_URL_PATTERN = Pattern.compile("http://" + LIST_URL_PATTERN);

    public static final String EDIT_PROFILE_PAGE = "/editProfileExternally.html";
    public static final String EDIT_PROFILE_CONTEXT_AND_PAGE = "/list" + EDIT_PROFILE_PAGE;

    private final String mPlaceholderURL;

    /**
     * Validation runs first, so an invalid field list throws DropInErrorsException before any
     * placeholder exists; the list id is inserted URL-encoded.
     */
    public SysDropInEditProfileExternallyURL(HostedListBase pList, String pFieldListEncodeFromPOST, String pRecipientEMailAddress)
        throws DropInElementCache.DropInErrorsException
    {
        ExternalProfileEditForm.validateEditProfileExternallyDropInForFieldList(pFieldListEncodeFromPOST, pList, pRecipientEMailAddress);
        mPlaceholderURL = "http://" + LIST_URL_PREFIX + CacheScope.encodeCacheScope(pList.getmOwner()) + ":" + pList.getListContainerSeqNo() + ":" + pList.getCustomizationId().getURLEncodedListId() + ":" + pFieldListEncodeFromPOST + "/";
    }

    public SysDropInEditProfileExternallyURL(ListContainer pGroup, String pFieldListEncodeFromPOST, String pRecipientEMailAddress)
        throws DropInElementCache.DropInErrorsException
    {
        ExternalProfileEditForm.validateEditProfileExternallyDropInForFieldList(pFieldListEncodeFromPOST, pGroup, pRecipientEMailAddress);

        mPlaceholderURL = "http://" + CONTAINER_URL_PREFIX + CacheScope.encodeCacheScope(pGroup.getmOwner()) + ":" + pGroup.getListContainerSeqNo() + ":" + pFieldListEncodeFromPOST + "/";
    }

    /**
     * These do not validate; the field list is only turned into user columns. The third argument
     * becomes the seqNo parameter, or marks a test delivery when null.
     */
    @NotNull
    public static String prepareListContainerURL(final ListContainer pGroup, String pFieldListEncodeFromPOST, String pRecipientEMailAddress)
    {
        return prepareURL(pGroup, ExternalProfileEditForm.getUserColumnsFromFieldList(pFieldListEncodeFromPOST, pGroup), pRecipientEMailAddress).toString();
    }

    @NotNull
    public static String prepareListURL(final HostedListBase pList, String pFieldListEncodeFromPOST, String pRecipientEMailAddress)
    {
        StringBuilder lURL;

        lURL = prepareURL(pList, ExternalProfileEditForm.getUserColumnsFromFieldList(pFieldListEncodeFromPOST, pList), pRecipientEMailAddress);

        // The URL is built first, and then a listserv list without mail merging raises an Error
        // instead of returning it.
        if (pList instanceof HostedListservList
            && !((HostedListservList)pList).getmListservListHeader().ismMailMerge()
           )
        {
            throw new Error("invalid list w/o mail merging");
        }

        return lURL.toString();
    }

    /**
     * Produces host +
     * "/list/editProfileExternally.html?mContainer=5&mOwner=o&list=7&fields=...&seqNo=42". The
     * list parameter appears only for HostedListBase contexts, and the container number comes from
     * the context's ListContainer.
     */
    private static StringBuilder prepareURL(final HostedObjectBase pContext, final UserColumns pUserColumns, final String pSeqNo)
    {
        StringBuilder lURL;
        ListContainer lGroup;

        lURL = new StringBuilder();
        lURL.append(HostedUtil.getSubscriberPagesServerProtocolAndHost(pContext))
            .append(EDIT_PROFILE_CONTEXT_AND_PAGE)
            .append("?");

        lGroup = pContext.getListContainer();
        lURL.append("mContainer").append('=').append(lGroup.getmSeqNo());
        lURL.append('&').append("mOwner").append('=').append(CacheScope.encodeCacheScope(pContext.getmOwner()));
        if (pContext instanceof HostedListBase)
        {
            lURL.append('&').append("list").append('=').append(pContext.getmSeqNo());
        }
        // The column encoding is shuffled and then URL-encoded, so the parameter value differs
        // from the raw encoding.
        lURL.append('&').append("fields").append('=').append(Util.encodeURLString(ExternalProfileEditForm.shuffleCharacters(ExternalProfileEditForm.encodeUserColumns(pUserColumns))));
        if (pSeqNo == null)
        {
            // no sequence number: test delivery
            lURL.append("&testDelivery");
        }
        else
        {
            lURL.append('&').append("seqNo");
            lURL.append("=").append(pSeqNo);
        }

        return lURL;
    }

    /**
     * Equality is by placeholder text, so the same target and field list make two drop-ins equal.
     */
    @Override
    public boolean isEqualTo(final Object pOther)
    {
        return mPlaceholderURL.equals(((SysDropInEditProfileExternallyURL)pOther).mPlaceholderURL);
    }

    @Override
    public String getReplacementContent(final SysDropInBaseSimple pStartedFor, final CacheScope pCacheScope, @Nullable final SysDropInReplacer.ContentPart pContentPart, final boolean pForPreviewOrTestSend)
    {
        // no replacement in URL
        return mPlaceholderURL;
    }
}
