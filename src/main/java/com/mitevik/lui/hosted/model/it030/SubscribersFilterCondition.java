/*
 * Defines one subscriber filter condition: it renders itself as text from resource bundles, adds
 * nodes under a given parent in a recipient condition tree, and reports flags such as parameter
 * and time-zone support. Default methods return neutral values (-1, null, false) or do nothing, so
 * implementers override only what applies to them. A condition that must keep database resources
 * open while the tree is used registers a CleanupAfterProcessingCallback in the collection passed
 * to addConditionNodesToTree, so the caller can release them afterwards.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.ResourceBundle;

public interface SubscribersFilterCondition extends Serializable, Cloneable {

    // clones via the implementing class's copy constructor
    public default Object clone() {
        // Only a constructor whose single parameter is exactly the runtime class is found, and
        // setAccessible lets a non-public copy constructor be used; if none exists,
        // NoSuchMethodException falls through to the generic catch below.
        try {
            Class c = getClass();
            Constructor copyConstructor = c.getDeclaredConstructor( c );
            copyConstructor.setAccessible( true );
            return copyConstructor.newInstance( this );

        } catch (InvocationTargetException e) {
            // An exception thrown inside the copy constructor arrives wrapped, so a
            // RuntimeException is rethrown unchanged and a checked cause is wrapped instead.
            Throwable cause = e.getCause();
            if( cause instanceof RuntimeException ) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException( cause );

        } catch (Exception e) {
            // Any other reflective failure becomes a RuntimeException whose message carries the
            // stack trace text, not the original exception as its cause.
            throw new RuntimeException( "Error during clone: " + Util.getStackTrace( e ) );
        }
    }

    public boolean isParameterSupported();

    public boolean isTimeZoneRelevant();

    public long getConditionSeqNo();

    public boolean isAllowedAfterHostedObjectCopy( @NotNull HostedObjectBase targetHostedObject );

    /**
     * -1 serves as "no base segment", the same sentinel getUserColumnIndex uses for "no column".
     */
    public default long getBaseSegmentSeqNo() {
        return -1;
    }

    /**
     * @return index of the user column this condition refers to, or -1 if none
     */
    public default int getUserColumnIndex() {
        return -1;
    }

    /**
     * Does nothing by default, for conditions that hold no column index that a column move could
     * shift.
     */
    public default void updateColumnIndexAfterMove( int tupleIndex ) {

    }

    public default LeafThroughListSystemColumn getLeafThroughListSystemColumn() {
        return null;
    }

    public default boolean isNegated() {
        return false;
    }

    public default SubscribersFilterBaseSegmentCondition getSegmentConditionReferringToGivenBaseSegment(
        long baseSegmentSeqNo ) {

        return null;
    }

    public String getConditionIntro(
        ZUserColumnsInfo targetHostedObjectColumnDefs,
        ResourceBundle subscribersListFilterResourceBundle,
        HostedObjectBase currentHostedObject
    ) throws InternalServerException;

    public String getDescription(
        String query_n_description,
        ResourceBundle subscribersListFilterResourceBundle,
        CacheScope cacheScope,
        SubscribersFilterCreateType createType,
        SubscribersFilterConditionGroup.DescriptionType descriptionType,
        HostedObjectBase currentHostedObject,
        boolean inFunctionScannerParameter,
        String functionScannerLabel_n_paren ) throws InternalServerException;

    public void addConditionNodesToTree(
        HostedRecipientConditionTree tree,
        String parentRef,
        ZUserColumnsInfo columnsInfo,
        String tableName,
        boolean adHoc,
        Connection conn,
        Collection<CleanupAfterProcessingCallback> cleanupCallbacks,
        long referencePointForBounceInfoUpdate ) throws TreeViewTree.NodeNotFoundException,
        TreeViewNode.AddChildNotSupportedException,
        InternalServerException,
        TreeViewNode.ChildInvalidInParentException;

    /**
     * Callback handed back from addConditionNodesToTree; it may fail with SQLException while
     * releasing resources.
     */
    public interface CleanupAfterProcessingCallback {

        public void callback() throws SQLException;

    }

}
