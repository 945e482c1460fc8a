package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.form.TestSendWrapperBase;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;

import java.util.EnumSet;
import java.util.regex.Pattern;

public class SysDropInForwardToFriendURL
    extends SysDropInBaseSimple
{
    /**
     * Unlike the edit-profile patterns, the container group accepts any run without '/', not only
     * digits, and the dots are escaped by hand.
     */
    public static final String URL_PATTERN = "forwardToFriend/L-Soft\\.Hosted\\.List:(?<owner>[^/]+):(?<container>[^/]+)";
    public static final Pattern PLACEHOLDER_URL_PATTERN = Pattern.compile("http://" + URL_PATTERN);
    public static final String FORWARD_TO_FRIEND_PAGE = "/forwardToFriend.html";
    public static final String FORWARD_TO_FRIEND_CONTEXT_AND_PAGE = "/list" + FORWARD_TO_FRIEND_PAGE;
    private final String mURL;

    public SysDropInForwardToFriendURL(final HostedListBase pContext)
    {
        this(pContext.getListContainer());// the whole group is used
    }

    public SysDropInForwardToFriendURL(final ListContainer pContext)
    {
        // The trailing slash closes the placeholder, and because only the container is used, two
        // lists of one container give equal placeholders and therefore equal drop-ins.
        mURL = "http://forwardToFriend/L-Soft.Hosted.List:" + CacheScope.encodeCacheScope(pContext.getmOwner()) + ":" + pContext.getSeqNo() + "/";
    }

    public static String getForwardToFriendURL(final MailJobPropertiesForDropInValidation pMailJobPropertiesForValidation, final HostedListBase pList)
    {
        return getForwardToFriendURL(pMailJobPropertiesForValidation,pList.getListContainer());
    }

    /**
     * Produces, for example, "...?mContainer=5&mOwner=o&test&d=". The "&test" part is added only
     * when the job properties are a TestSendWrapperBase, and the URL always ends with an empty d
     * parameter.
     */
    public static String getForwardToFriendURL(final MailJobPropertiesForDropInValidation pMailJobPropertiesForValidation, final ListContainer pContainer)
    {
        StringBuilder lForwardToFriendURL = new StringBuilder();

        lForwardToFriendURL.append(HostedUtil.getSubscriberPagesServerProtocolAndHost(pContainer))
            .append(SysDropInForwardToFriendURL.FORWARD_TO_FRIEND_CONTEXT_AND_PAGE)
            .append("?")
            .append("mContainer").append('=').append(pContainer.getmSeqNo())
            .append("&").append("mOwner").append('=').append(CacheScope.encodeCacheScope(pContainer.getmOwner()))
            .append(pMailJobPropertiesForValidation instanceof TestSendWrapperBase ? "&test" : "")
            .append("&d=");

        return lForwardToFriendURL.toString();
    }

    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> pJobModelProperties)
    {
        return true;
    }

    @Override
    public String getReplacementContent(SysDropInBaseSimple pStartedFor, CacheScope pCacheScope, @Nullable SysDropInReplacer.ContentPart pContentPart, boolean pForPreviewOrTestSend)
        throws InternalServerException, InvalidRecursiveReplacementException, DropInElementCache.DropInReplacementException
    {
        return mURL;// no replacement needed inside URL
    }

    @Override
    public boolean isEqualTo(Object pOther)
    {
        return mURL.equals(((SysDropInForwardToFriendURL)pOther).mURL);
    }
}
