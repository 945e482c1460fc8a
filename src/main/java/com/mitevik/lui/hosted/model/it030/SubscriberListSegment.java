package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Named segment of a subscriber list. It holds a group of filter conditions plus a snapshot of the
 * list's user columns, which the conditions' column indexes refer to.
 */
public class SubscriberListSegment
    implements LoggingAwareObject, Serializable {

    private static final long serialVersionUID=-6310068145059930438L;

    /**
     * Contains human name of subscriber list segment.
     */
    private String mName;

    /**
     * Contains info about all user columns present and defined in subscriber list to which is
     * this segment assigned at time of last store of this segment or earlier.
     * See HostedListBase.
     */
    private ZUserColumnsInfo mInfoAboutFullUserColumns;

    /**
     * Contains actual mConditions which must be fulfilled by subscriber to be included in this segment.
     */
    private SubscribersFilterConditionGroup mConditions;

    /**
     * mName and mConditions stay null here. The copy constructor and all condition checks
     * dereference mConditions, so setConditions must run before them.
     */
    private SubscriberListSegment (
        ZUserColumnsInfo theInfoAboutFullUserColumns
    ) {
        super ();

        mInfoAboutFullUserColumns=theInfoAboutFullUserColumns;
    }

    /**
     * Creates a new segment of the given list with a unique name.
     */
    public SubscriberListSegment (
        HostedListBase theList,
        HttpSession theHttpSession
    ) {
        this (
            HostedUtil.getUserColumnsInfo (
                theList
            )
        );

        // The name is taken from the list and localized through the session's bundle, so it
        // differs from the names of the list's other segments.
        mName=theList.getUniqueNameForSubscriberListSegment (
            LUIMain.getBundle (
                theHttpSession
            )
        );
    }

    /**
     * Copy constructor; user columns info and conditions are cloned.
     */
    public SubscriberListSegment (
        SubscriberListSegment theSource
    ) {
        super ();

        mName=theSource.mName;

        // Both are cloned so that edits to the copy leave the source unchanged. The source must
        // have both set, otherwise this throws NullPointerException.
        mInfoAboutFullUserColumns=theSource.mInfoAboutFullUserColumns.clone();

        mConditions=theSource.mConditions.clone();
    }

    @Override
    public StringBuilder appendLogMessagePart (
        StringBuilder theBuilder
    ) {
        return null;
    }

    public String getName() {
        return mName;
    }

    public void renameTo(
        String theNewName
    ) {
        mName=theNewName;
    }

    /**
     * Checks the user columns used in conditions against the given list and repairs them if possible.
     * <p>
     * Returns true if the conditions are compatible with the list, false otherwise.
     */
    public boolean checkCompatibilityAndRepairIfPossible(
        HostedListBase theList,
        long theSeqNo
    ) throws InternalServerException {
        // A null result from the verification means compatible. The callback stores the whole list
        // and logs the segment's full path; this method persists nothing else.
        return mConditions.verifyCompatibilityAndRepairIfPossible(
            theList,
            //if the conditions had to be repaired, the list is stored
            () -> {
                theList.store ();

                LUIMain.sLogger.log(
                    theList,
                    "Segment \""
                        +
                    getFullPathName (
                        theList,
                        theSeqNo
                    )
                        +
                    "\": condition adapted to moved user columns, changes stored"
                );
            }
        ) == null;
    }

    /**
     * Same check as above against the given segments, membership area mode and user columns,
     * without storing anything.
     */
    public boolean checkCompatibilityAndRepairIfPossible (
        @NotNull HashMap<Long, SubscriberListSegment>
            theSegments,
        @NotNull MembershipAreaMode
            theMode,
        @NotNull ZUserColumnsInfo
            theColumns
    ) throws InternalServerException {
        // As in the overload above, a null result from the verification means compatible.
        return mConditions.verifyCompatibilityAndRepairIfPossible(
            theSegments,
            theMode,
            theColumns
        ) == null;
    }

    /**
     * Method checks if current definition of subscriber list segment refers to user columns actually existing in given subscribers list.
     * If so, reference to the subscribers list is then updated.
     * <p>
     * This method is used when subscribers list is copied
     *
     * @param theUserColumnsInfoOfAnotherList userColumnsInfo from another hosted object to which this segment was copied
     */
    public boolean checkAndUpdateColumnReferencesIfPossible (
        @NotNull ZUserColumnsInfo
            theUserColumnsInfoOfAnotherList,
        @Nullable int[]
            theOldColumnIndex2newColumnIndex
    ) {
        // Without a mapping, the column indexes stay as they are and only the column info is
        // replaced. With a mapping, all indexes are checked before any is updated, so a failed
        // check leaves both the conditions and the column info untouched.
        if ( theOldColumnIndex2newColumnIndex != null ) {
            if ( !mConditions.checkColumnIndexesAfterListCopy (
                    theOldColumnIndex2newColumnIndex
                )
            ) {
                return false;
            }

            mConditions.updateColumnIndexesAfterListCopy(
                theOldColumnIndex2newColumnIndex
            );
        }

        //copy of list might have different order of columns and for this reason also, the copy of user column's indexes is really needed
        mInfoAboutFullUserColumns=theUserColumnsInfoOfAnotherList.clone();

        return true;
    }

    /**
     * Method checks if all base segments exist.
     * <p>
     * <br>If true is returned, then everything is OK and segment definition can be persisted.
     */
    public boolean areAllBaseSegmentsValid (
        Vector<Long>
            theBaseSegmentListSeqNos
    ) {
        return
            mConditions
                .areAllBaseSegmentsValid (
                    theBaseSegmentListSeqNos
                );
    }

    /**
     * This method determine where in the folder structure is
     * the segment placed and creates a full path name
     * which looks like the following depending
     * on the level of folder nestedness:
     * <p>
     * Segment
     * <p>
     * FOLDER1/Segment
     * <p>
     * FOLDER1/FOLDER_Inner/Segment
     * <p>
     */
    public String getFullPathName (
        HostedListBase
            theList,
        long
            theSeqNo
    ) {
        // Example: a segment "Active" in folder "B" inside folder "A" yields "A/B/Active". With no
        // folders on the path, or when no path is returned, the result is just "Active".
        StringBuilder
            aBuilder
                =new StringBuilder();

        TreeViewTree
            aTree
                =theList.getListContainer().getmTree();

        LinkedList<TreeViewNode.BackupInfo>
            aPath
                =aTree.getPathForNode(
                aTree.getNodeSeqNoByContent (
                    new SubscribersListSegmentTreeNodeContent (
                        theList,
                        this,
                        theSeqNo
                    )
                )
            );

        if ( aPath != null ) {
            // Walked in reverse so the outermost folder comes first, as in
            // FOLDER1/FOLDER_Inner/Segment.
            Iterator<TreeViewNode.BackupInfo>
                aI
                    =aPath.descendingIterator();

            while ( aI.hasNext() ) {
                TreeViewNode.BackupInfo
                    aNode
                        =aI.next();

                // Nodes on the path that are not folders are skipped.
                if ( aNode.mContent instanceof SubscribersListSegmentFolderNodeContent) {
                    // A separator is written only between names, so the result never starts with a
                    // slash.
                    if ( aBuilder.length() > 0 ) {
                        aBuilder
                            .append('/');
                    }
                    aBuilder
                        .append(
                        ( (SubscribersListSegmentFolderNodeContent) aNode.mContent).getFolderName()
                    );
                }
            }

            // A slash precedes the segment name only if at least one folder name was written.
            if ( aBuilder.length() > 0 ) {
                aBuilder
                    .append('/');
            }
            aBuilder
                .append(
                mName
            );

            return aBuilder.toString();
        } else {
            return mName;
        }
    }

    /**
     * Returns the stored group itself, not a copy, so changes made through it affect this segment.
     */
    public SubscribersFilterConditionGroup getConditions() {
        return mConditions;
    }

    /**
     * Stores a clone of the given conditions.
     */
    public void setConditions(
        SubscribersFilterConditionGroup theConditions
    ) {
        // Cloned so that later changes to the caller's group do not alter this segment.
        // theConditions must not be null.
        mConditions=theConditions.clone();
    }

    /**
     * Method determines if this segment is allowed after hosted object is copied.
     */
    public boolean isAllowedAfterHostedObjectCopy(
        HostedObjectBase theObject
    ) {
        return mConditions.isAllowedAfterHostedObjectCopy(theObject);
    }

    /**
     * Thrown when a condition refers to a base segment the list no longer has. The message carries
     * the last known path name.
     */
    public static class SegmentNoLongerAvailableException
        extends Exception {

        public SegmentNoLongerAvailableException (
            String theDetailedMessage
        ) {
            super ( theDetailedMessage );
        }
    }
}
