/*
 * Filter condition that selects the subscribers belonging to another segment of the same list, or
 * those outside it when negated. It stores only the base segment's seq no and the path name known
 * when the condition was last stored. verifyAndPrepareForDelivery or
 * prepareBaseSegmentLiveCondition looks up the base segment's current conditions in the list and
 * holds them in a transient field. addConditionNodesToTree expands those held conditions into the
 * recipient tree, so one of the prepare methods must run on the same instance first. A clone or a
 * deserialized instance starts with that field empty.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.util.Collection;
import java.util.ResourceBundle;

@SuppressWarnings("Duplicates")
public class SubscribersFilterBaseSegmentCondition implements SubscribersFilterCondition {

    private static final long serialVersionUID = 1154073211844326049L;

    /**
     * Identifies this condition itself; the referenced segment is identified separately below.
     */
    private long mConditionSeqNo;

    /**
     * Key passed to getSubscriberListSegment on the list by every lookup here, and compared by
     * getSegmentConditionReferringToGivenBaseSegment.
     */
    private long mBaseSegmentSeqNo;

    /**
     * Contains last known full path name of the segment when this condition was stored last.
     * It is used when the base segment is no longer available.
     */
    private String mBaseSegmentFullPathName;

    /**
     * When the condition is prepared for delivery, the base segment's conditions are stored here
     * so they will be available in condition tree and subconditions evaluation.
     */
    private transient SubscribersFilterConditionGroup mBaseSegmentLiveConditionPreparedForDelivery;

    /**
     * When set, the tree gets a NOT_OR group above the base segment's conditions, and the
     * description uses the "not in segment" message.
     */
    private boolean
        mNegated;

    public SubscribersFilterBaseSegmentCondition(
        long
            theConditionSeqNo,
        long
            theBaseSegmentSeqNo,
        String
            theBaseSegmentFullPathName,
        boolean
            theNegated
    ){
        // Nothing here checks that the segment exists; a missing segment shows up only at lookup
        // time.
        mConditionSeqNo
            = theConditionSeqNo;
        mBaseSegmentSeqNo
            = theBaseSegmentSeqNo;
        mBaseSegmentFullPathName
            = theBaseSegmentFullPathName;
        mNegated
            = theNegated;
    }

    @Override
    public SubscribersFilterBaseSegmentCondition clone() {
        // Only the four stored fields are copied, not the prepared live conditions, so the clone
        // needs its own prepare call before tree building.
        return new SubscribersFilterBaseSegmentCondition(
            mConditionSeqNo,mBaseSegmentSeqNo,mBaseSegmentFullPathName,mNegated
        );
    }

    /**
     * Method determines if this condition is allowed after hosted object is copied.
     */
    @Override
    public boolean isAllowedAfterHostedObjectCopy(
        @NotNull HostedObjectBase theObject
    ){
        //check conditions on segments only in subscriber lists
        if ( ! ( theObject instanceof HostedListBase ) ) {
            // Segment references are checked only in subscriber lists; any other object rejects
            // the condition.
            return false;
        }

        HostedListBase
            aList
                =(HostedListBase) theObject;
        SubscriberListSegment
            aSegment
                =aList.getSubscriberListSegment ( mBaseSegmentSeqNo );

        if ( aSegment == null ) {
            // The target list has no segment with this seq no.
            return false;
        }

        //the base segment's own conditions must be allowed in the copied object too
        return aSegment.isAllowedAfterHostedObjectCopy( theObject );
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean isParameterSupported () {
        return false;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean isTimeZoneRelevant () {
        return false;
    }

    @Override
    public long getConditionSeqNo () {
        return mConditionSeqNo;
    }

    /**
     * Returns the seq no of the base segment this condition refers to.
     */
    @Override
    public long getBaseSegmentSeqNo() {
        return mBaseSegmentSeqNo;
    }

    /**
     * Returns the segment path at the time when the condition was last stored. Useful in case
     * the segment is no longer available.
     */
    public String getBaseSegmentFullPathName() {
        return mBaseSegmentFullPathName;
    }

    /**
     * Whether the segment condition is negated.
     */
    @Override
    public boolean isNegated() {
        return mNegated;
    }

    @Override
    public SubscribersFilterBaseSegmentCondition getSegmentConditionReferringToGivenBaseSegment ( long theBaseSegmentSeqNo )
    {
        // Matches only its own reference: with base seq no 42, asking for 42 returns this and
        // asking for 7 returns null. The base segment's own conditions are not searched.
        if ( mBaseSegmentSeqNo == theBaseSegmentSeqNo ) {
            return this;
        }

        return null;
    }

    /**
     * Loads the base segment's current conditions and prepares them for delivery.
     */
    public void verifyAndPrepareForDelivery(
        @NotNull Connection
            theConnection,
        boolean
            theIgnoreVouchersOnSubscriberImport,
        HostedObjectBase
            theListOrMailing
    ) throws
        InternalServerException,
        UrlRefNotFoundInSourceOfFollowUpJobException,
        SourceOfFollowUpJobWasDeletedException,
        SourceOfFollowUpJobYetUndeliveredException,
        SourceOfFollowUpJobNotPersonallyTrackedException,
        TrackedLinkNotFoundInSourceOfFollowUpJobException,
        SourceOfFollowUpJobNotSentToSameDatasetException,
        SubscriberListSegment
            .SegmentNoLongerAvailableException
    {
        // Cast without a check: a non-list object throws ClassCastException, while null passes
        // through and ends in the exception below.
        HostedListBase
            aList
                = (HostedListBase)theListOrMailing;

        SubscriberListSegment
            aListSegment
                = aList == null ? null : aList.getSubscriberListSegment( mBaseSegmentSeqNo );

        if ( aListSegment == null ) {
            // The stored path name becomes the message, because a segment that is gone has no
            // current path to compute.
            throw new SubscriberListSegment.SegmentNoLongerAvailableException(
                mBaseSegmentFullPathName
            );
        }

        // getConditions returns the segment's own group, not a copy, so the preparation below acts
        // on that live object.
        mBaseSegmentLiveConditionPreparedForDelivery
            = aListSegment.getConditions();

        // Preparing the group recurses into it, so base segment conditions nested inside are
        // resolved against the same list.
        mBaseSegmentLiveConditionPreparedForDelivery.verifyAndPrepareForDelivery(
            theConnection,theIgnoreVouchersOnSubscriberImport,aList
        );
    }

    /**
     * Resolves the base segment as verifyAndPrepareForDelivery does, but needs no connection and
     * runs no verification; it fills the same transient field for later tree building.
     */
    public void prepareBaseSegmentLiveCondition (
        HostedObjectBase
            theListOrMailing
    ) throws
        SubscriberListSegment
            .SegmentNoLongerAvailableException
    {
        HostedListBase
            aList
                = (HostedListBase)theListOrMailing;

        SubscriberListSegment
            aListSegment
                = aList == null ? null : aList.getSubscriberListSegment( mBaseSegmentSeqNo );

        if ( aListSegment == null ) {
            throw new SubscriberListSegment.SegmentNoLongerAvailableException(
                mBaseSegmentFullPathName
            );
        }

        mBaseSegmentLiveConditionPreparedForDelivery
            = aListSegment.getConditions();

        // Lets nested base segment conditions inside the fetched group fill their own live
        // conditions as well.
        mBaseSegmentLiveConditionPreparedForDelivery
            .prepareBaseSegmentLiveCondition(
            theListOrMailing
        );
    }

    /**
     * Adds the base segment's conditions to the tree, under a NOT_OR group if negated.
     */
    @Override
    public void addConditionNodesToTree(
        @NotNull HostedRecipientConditionTree
            theTree,
        @NotNull String
            theParentNodeId,
        @NotNull ZUserColumnsInfo
            theListUserColumnsInfo,
        @Nullable String
            theContentKey,
        boolean
            theNegated,
        @NotNull Connection
            theConnection,
        @Nullable Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback>
            theCleanupAfterProcessingCallbacks,
        long
            theActiveSendJobId
    ) throws
        TreeViewTree.NodeNotFoundException,
        TreeViewNode.AddChildNotSupportedException,
        TreeViewNode.ChildInvalidInParentException,
        InternalServerException
    {
        // Example: with mNegated set, a NOT_OR node is created under theParentNodeId, and its new
        // ID becomes the parent of every node the base conditions add. Without negation, those
        // nodes attach directly to theParentNodeId.
        String aParentNodeId = theParentNodeId;
        if ( mNegated ) {
            HostedRecipientConditionGroup
                aNotOr
                    = new HostedRecipientConditionGroup();
            aNotOr.setmType(HostedRecipientConditionGroup.GroupType.NOT_OR);
            aParentNodeId
                = theTree.createNode( theParentNodeId,aNotOr );
        }

        // Requires a prior prepare call. theNegated passes through unchanged, because this
        // condition's own negation is carried only by the NOT_OR node.
        mBaseSegmentLiveConditionPreparedForDelivery.addConditionNodesToTree(
            theTree,
            aParentNodeId,
            theListUserColumnsInfo,
            theContentKey,
            theNegated,
            theConnection,
            theCleanupAfterProcessingCallbacks,
            theActiveSendJobId
        );
    }

    /**
     * Returns the HTML-encoded full path name of the base segment.
     */
    @Override
    public String getConditionIntro(
        @NotNull ZUserColumnsInfo
            theListUserColumnsInfo,
        @NotNull ResourceBundle
            theBundle,
        @NotNull HostedObjectBase
            theListOrMailing
    ) {
        // Unchecked cast: the caller must pass a list.
        HostedListBase
            aList
                =(HostedListBase)theListOrMailing;
        SubscriberListSegment
            aSegment
                =aList.getSubscriberListSegment( mBaseSegmentSeqNo );

        // The segment's current path is preferred, so renames and moves show up. If the segment is
        // gone, the path stored with the condition is shown instead, and both cases are
        // HTML-encoded.
        return
            Util.encodeHTMLString(
                aSegment == null ? mBaseSegmentFullPathName : aSegment.getFullPathName(
                    aList,
                    mBaseSegmentSeqNo
                )
            );
    }

    @SuppressWarnings("Duplicates")
    @Override
    public String getDescription(
        @NotNull String
            theGroupIntro,
        @NotNull ResourceBundle
            theBundle,
        @NotNull CacheScope
            theMailingCacheScope,
        @NotNull SubscribersFilterCreateType
            theMailingSubscribersFilterCreateType,
        @NotNull SubscribersFilterConditionGroup.DescriptionType
            theDescriptionType,
        @NotNull HostedObjectBase
            theListOrMailing,
        boolean
            theIncludeDeletedSubconditions,
        String theDimensionResourceRefPrefix
    ) {
        // Only theGroupIntro and mNegated are used: mNegated picks one of two message keys, and
        // theGroupIntro fills its single argument.
        return mNegated
            ?   Util.format(
                    theBundle,
                    "hosted/subscribersList.msg.subscriberIsNotInSegment",
                    new Object[]{theGroupIntro}
                )
            :   Util.format(
                    theBundle,
                    "hosted/subscribersList.msg.subscriberIsInSegment",
                    new Object[]{theGroupIntro}
            );
    }
}
