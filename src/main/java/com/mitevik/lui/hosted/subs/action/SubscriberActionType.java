/*
 * Lists subscriber actions that are checked against a container's access settings; each has three
 * flags saying whether it is forbidden for a non-public container, a restricted container or a
 * restricted list, and RequestPasswordAction passes EXT_REQUEST_PASSWORD to
 * verifyContainerAllowsMemberAction.
 */
package com.mitevik.lui.hosted.subs.action;

public enum SubscriberActionType
{
    EXT_LOGIN(true, false, false),
    EXT_REQUEST_PASSWORD(true, false, false),
    EXT_JOIN_CONTAINER(true, true, false),
    EXT_SUBSCRIBE_TO_LIST(true, true, true),
    EXT_LIST_UNSUBSCRIBE(true, false, false),
    EXT_PROFILE_CHANGE(true, true, true),
    /**
     * This is the only constant that is not forbidden on a non-public container.
     */
    EXT_FORWARD_TO_FRIEND(false, false, false),
    EXT_ACCESS_SUBSCRIBER_AREA(true, true, true),

    INT_ACCESS_MEMBER_AREA(true, false, false),
    INT_SUBSCRIBE_TO_LIST(true, false, true),
    INT_EDIT_LIST_PROFILE(true, false, false);

    private SubscriberActionType(
        boolean forbiddenForNonPublicContainer,
        boolean forbiddenForRestrictedContainer,
        boolean forbiddenForRestrictedList)
    {
        mForbiddenForNonPublicContainer =
            forbiddenForNonPublicContainer;
        mForbiddenForRestrictedContainer =
            forbiddenForRestrictedContainer;
        mForbiddenForRestrictedList =
            forbiddenForRestrictedList;
    }

    public final boolean mForbiddenForNonPublicContainer;
    public final boolean mForbiddenForRestrictedContainer;
    public final boolean mForbiddenForRestrictedList;
}
