/*
 * Decides which pages and exposed list options must be refreshed when a listserv list's structure
 * changes, by comparing this state with an earlier one. Each method starts from the superclass
 * result for the user columns, which may be null. It adds to that result only when the topics
 * differ, when digest allowance changes, or when the archive has been switched on.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Vector;

public class HostedListservListStructureChangeState extends HostedObjectStructureChangeState
{
    private boolean mDigestAllowed;
    private boolean mArchiveEnabled;
    private ListservListTopics mTopics;

    /**
     * Records the list's topics and digest and archive flags alongside the user columns held by
     * the superclass, so a later state can be compared with this one.
     */
    public HostedListservListStructureChangeState(UserColumns userColumns,
                                                  ListservListTopics topics,
                                                  boolean digestAllowed,
                                                  boolean archiveEnabled)
    {
        super(userColumns);
        mTopics = topics;
        mDigestAllowed = digestAllowed;
        mArchiveEnabled = archiveEnabled;
    }

    public EnumSet<PageKey> getPagesAffectedByChange(HostedObjectStructureChangeState oldUserColumnsState)
    {
        EnumSet<PageKey> toReturn = super.getPagesAffectedByChange(oldUserColumnsState);
        // The old state must be of this same class; any other subtype makes this cast throw
        // ClassCastException.
        HostedListservListStructureChangeState compareTo = (HostedListservListStructureChangeState) oldUserColumnsState;
        if (!Util.areObjectsEqual(compareTo.mTopics, mTopics))
        {
            // A topic difference affects the profile edit page and both subscribe steps together.
            EnumSet<PageKey> addThese = EnumSet.of(PageKey.EDIT_PROFILE_PAGE,
                    PageKey.SUBSCRIBE_PAGE_STEP1, PageKey.SUBSCRIBE_PAGE_STEP2);
            if (toReturn == null)
            {
                toReturn = addThese;
            }
            else
            {
                // Adds into the set the superclass returned rather than into a copy.
                toReturn.addAll(addThese);
            }
        }
        // Digest allowance changed, or archive enabled here but not in the compared state?
        if ((compareTo.mDigestAllowed != mDigestAllowed) ||
                (mArchiveEnabled && !compareTo.mArchiveEnabled))
        {
            // Example: the old state allows digests and this one does not, so EDIT_PROFILE_PAGE is
            // added; switching the archive off alone adds nothing.
            if (toReturn == null)
            {
                toReturn = EnumSet.of(PageKey.EDIT_PROFILE_PAGE);
            }
            else
            {
                toReturn.add(PageKey.EDIT_PROFILE_PAGE);
            }
        }
        return toReturn;
    }

    public Collection<ExposedListOptionBase> getListOptionsAffectedByChange(StructureChangeState iOldUserColumnsState)
    {
        HostedListservListStructureChangeState oldUserColumnsState = (HostedListservListStructureChangeState) iOldUserColumnsState;
        Collection<ExposedListOptionBase> toReturn = super.getListOptionsAffectedByChange(oldUserColumnsState);
        // Digest allowance changed, or archive enabled here but not in the compared state?
        if ((oldUserColumnsState.mDigestAllowed != mDigestAllowed) ||
                (mArchiveEnabled && !oldUserColumnsState.mArchiveEnabled))
        {
            // The superclass may return null, so a Vector is created only when an option must be
            // added; otherwise null is passed back unchanged.
            if (toReturn == null) toReturn = new Vector<ExposedListOptionBase>();
            toReturn.add(ExposedListOption.SUBSCRIPTION_TYPE);
        }
        return toReturn;
    }
}
