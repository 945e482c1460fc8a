package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

/**
 * Additional information provided depending on the Subscription change source.
 */
public class ZSubscriptionChangeSourceDetails
{
    /**
     * Kind of change source.
     */
    @NotNull
    public final SubscriptionChangeSource mChangeSource;

    /**
     * Remote IP address.
     */
    @Nullable
    public final String mHttpRequestRemoteAddress;

    /**
     * Client information.
     */
    @Nullable
    public final String mUserAgent;

    /**
     * Additional details for Subscriptions added by an administrator.
     */
    public static final ZSubscriptionChangeSourceDetails ADMIN_ADD = new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.ADMIN_ADD);

    /**
     * Additional details for Subscriptions deleted by an administrator.
     */
    public static final ZSubscriptionChangeSourceDetails ADMIN_DELETE = new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.ADMIN_DELETE);

    /**
     * Additional details for Subscriptions changed by an E-Mail address change by an administrator.
     */
    public static final ZSubscriptionChangeSourceDetails ADMIN_ADDRESS_CHANGE = new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.ADMIN_ADDRESS_CHANGE);

    /**
     * Additional details for Subscriptions removed automatically.
     */
    public static final ZSubscriptionChangeSourceDetails AUTO_DELETE = new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.AUTO_DELETE);

    /**
     * For change sources that carry no request data, so address and user agent stay null. The
     * shared constants above are built this way.
     */
    public ZSubscriptionChangeSourceDetails(@NotNull SubscriptionChangeSource pChangeSource)
    {
        mChangeSource               = pChangeSource;
        mHttpRequestRemoteAddress   = null;
        mUserAgent                  = null;
    }

    /**
     * For changes that come in with an HTTP request: the caller's remote address and an optional
     * user agent string.
     */
    public ZSubscriptionChangeSourceDetails(@NotNull SubscriptionChangeSource pChangeSource, @NotNull String pHttpRequestRemoteAddress, @Nullable String pUserAgent)
    {
        // Request details only fit changes issued by the subscriber. This check runs only when
        // assertions are enabled.
        assert pChangeSource.mIssuedBySubscriber;

        mChangeSource               = pChangeSource;
        mHttpRequestRemoteAddress   = pHttpRequestRemoteAddress;
        mUserAgent                  = pUserAgent;
    }
}
