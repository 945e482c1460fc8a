/*
 * Answers what the subscription state of one subscriber is on a given hosted list, caching each
 * list's answer by list key so that each list is queried at most once. Both public methods share
 * the same cache. A null list key switches to search mode, which walks every hosted list of the
 * container and calls the same method again for each one, so the per-list answers are cached along
 * the way.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;

public class ListSubscriptionStateCache
{
    public enum SubscriptionState
    {
        /** No profile found */
        NO_PROFILE_FOUND,
        /** A profile exists, but the subscriber isn't actively subscribed */
        NOT_ACTIVELY_SUBSCRIBED,
        /** Subscribed, but wants no mail */
        SUBSCRIBED_NOMAIL,
        /** Subscribed and wants mail */
        SUBSCRIBED_MAIL
    };

    private ListContainer mListContainer;
    private long mSubscriberSeqNo;
    /**
     * Keyed by list key and read and written by both methods, so a state stored by one method is
     * returned as it is by the other.
     */
    private Hashtable<String,SubscriptionState> mSubscriptionStates = new Hashtable<String,SubscriptionState>();

    public ListSubscriptionStateCache( ListContainer listContainer, SendableHostedRecipient hostedRecipient )
    {
        this.mListContainer = listContainer;
        // The sequence number is read once here; a negative value short-circuits every lookup to a
        // no-profile answer without touching the cache.
        this.mSubscriberSeqNo = hostedRecipient.getSubscriberSeqNo();
    }

    public SubscriptionState getSubscriptionState( String listKey, Connection conn ) throws InternalServerException
    {
        if (this.mSubscriberSeqNo < 0) {
            return SubscriptionState.NO_PROFILE_FOUND;
        }

        SubscriptionState subscriptionState = (listKey == null) ? null : this.mSubscriptionStates.get(listKey);

        if (subscriptionState != null) {
            return subscriptionState;
        }

        if (listKey != null) {
            HostedListBase list = this.mListContainer.getHostedList(listKey);
            if (list != null) {
                subscriptionState = list.getSubscriptionState( this.mSubscriberSeqNo, conn);
            }
            else {
                // A key with no matching list is cached as NO_PROFILE_FOUND here, whereas
                // isSubscribedAndWantsMail caches the same case as NOT_ACTIVELY_SUBSCRIBED.
                subscriptionState = SubscriptionState.NO_PROFILE_FOUND;
            }
            this.mSubscriptionStates.put(listKey, subscriptionState);
            return subscriptionState;
        }

        /* in search mode */
        Iterator<HostedListBase> listIt = this.mListContainer.getHostedLists();

        boolean hasProfile = false;
        while (listIt.hasNext()) {
            HostedListBase list = listIt.next();
            SubscriptionState state = getSubscriptionState(list.getmSeqNo(), conn);
            // Stops at the first list that wants mail; otherwise any list with a profile,
            // SUBSCRIBED_NOMAIL included, makes the combined result NOT_ACTIVELY_SUBSCRIBED, so
            // NO_PROFILE_FOUND plus SUBSCRIBED_NOMAIL gives NOT_ACTIVELY_SUBSCRIBED.
            if (state == SubscriptionState.SUBSCRIBED_MAIL)
                return SubscriptionState.SUBSCRIBED_MAIL;
            else if (state != SubscriptionState.NO_PROFILE_FOUND)
                hasProfile = true;
        }
        return hasProfile ? SubscriptionState.NOT_ACTIVELY_SUBSCRIBED : SubscriptionState.NO_PROFILE_FOUND;
    }

    public boolean isSubscribedAndWantsMail( String listKey, Connection conn ) throws InternalServerException
    {
        if (this.mSubscriberSeqNo < 0) {
            return false;
        }

        SubscriptionState subscriptionState = (listKey == null) ? null : this.mSubscriptionStates.get(listKey);

        if (subscriptionState != null) {
            return subscriptionState == SubscriptionState.SUBSCRIBED_MAIL;
        }

        if (listKey != null) {
            HostedListBase list = this.mListContainer.getHostedList(listKey);
            if (list != null) {
                subscriptionState = list.getSubscriptionState( this.mSubscriberSeqNo, conn);
            }
            else {
                subscriptionState = SubscriptionState.NOT_ACTIVELY_SUBSCRIBED;
            }
            this.mSubscriptionStates.put(listKey, subscriptionState);
            return subscriptionState == SubscriptionState.SUBSCRIBED_MAIL;
        }

        /* in search mode */
        Iterator<HostedListBase> listIt = this.mListContainer.getHostedLists();

        // Returns true as soon as any list reports SUBSCRIBED_MAIL, and lists after it are neither
        // queried nor cached.
        while (listIt.hasNext()) {
            HostedListBase list = listIt.next();
            if (isSubscribedAndWantsMail(list.getmSeqNo(), conn))
                return true;
        }
        return false;
    }
}
