package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

public class ZProfileChangeSourceDetails
{
    /**
     * Never null; the two request fields are only filled for subscriber changes.
     */
    @NotNull public final ProfileChangeSource mChangeSource;
    /**
     * The IP address of the machine from which the subscriber's profile was changed.
     * Null if the change was not made by a subscriber.
     */
    @Nullable public final String mHttpRequestRemoteAddress;
    /**
     * The user agent of the browser from which the subscriber's profile was changed.
     * Null if the change was not made by a subscriber or the user agent is not known.
     */
    @Nullable public final String mHttpRequestUserAgent;

    /**
     * ZProfileChangeSourceDetails for the case if the manual change was initiated by an admin
     */
    public static final ZProfileChangeSourceDetails MANUAL_CHANGE_ADMIN =
        new ZProfileChangeSourceDetails(ProfileChangeSource.MANUAL_CHANGE_ADMIN);

    /**
     * ZProfileChangeSourceDetails for profile neutral changes
     */
    public static final ZProfileChangeSourceDetails PROFILE_NEUTRAL_CHANGE =
        new ZProfileChangeSourceDetails(ProfileChangeSource.PROFILE_NEUTRAL_CHANGE);

    /**
     * Creates a wrapper for a change that was not issued by a subscriber
     */
    public ZProfileChangeSourceDetails(@NotNull ProfileChangeSource src)
    {
        // Subscriber sources must use the address and user-agent constructor; this check only runs
        // with assertions enabled.
        assert src.isIssuedBySubscriber()==false;
        mChangeSource = src;
        mHttpRequestRemoteAddress = null;
        mHttpRequestUserAgent = null;
    }

    /**
     * Creates a wrapper for the change made by a subscriber
     * @param remoteAddress Remote address of the subscriber's request
     * @param userAgent User agent of the subscriber's request
     */
    public ZProfileChangeSourceDetails(@NotNull String remoteAddress, @Nullable String userAgent)
    {
        // Always recorded as a subscriber change; the remote address is required, while the user
        // agent may be null.
        mChangeSource = ProfileChangeSource.MANUAL_CHANGE_SUBSCRIBER;
        mHttpRequestRemoteAddress = remoteAddress;
        mHttpRequestUserAgent = userAgent;
    }
}
