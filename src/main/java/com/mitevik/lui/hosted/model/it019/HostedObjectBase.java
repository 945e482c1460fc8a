package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.form.UserColumnsChangeDetector;
import com.mitevik.lui.hosted.model.HostedObjectStructureChangeState;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.struts.action.ActionForm;

/**
 * Common base class of all model classes accessible to users.
 * <p>
 * Fields whose setter is private are immutable.
 *
 */

@Deprecated
public abstract class HostedObjectBase extends LUIActionFormModelBase implements Serializable, Sync.ReadWriteTarget {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = -8946579138595788306L;

    protected String mSeqNo;
    private CacheScope mOwner;
    protected String mName;
    private String mDescription;
    private String mPublicDescription;
    protected UserColumns mUserColumns;  //access only through getters
    protected long mUserColumnsTimeStamp;
    protected long mModificationTimestamp;
    // interface
    protected boolean mOpenForSubscribers;  //interface

    private boolean mClosedForMaintenance;

    protected HostedObjectTableWrapper mTableWrapper;
    protected boolean mRestrictedToSubscribedUsers;

    /** Turned on during structural operations such as column addition or rules
     * changing. While this object is being converted, it should not currently be
     * accessed by anybody.
     */
    private boolean mClosedForConversion;

    /**
     * Being transient, the join tree is null after deserialization.
     */
    private transient TableJoinTree mJoinTree;

    /** The table for this object's data has successfully been created. */
    protected transient boolean mTableCreated;

    public static final int MAX_STRING_COL_LENGTH = 100;

    public static final String LIST_TABLE_ALIAS = "list"; // alias of the list table in joins...

    public static final String CONTAINER_TABLE_ALIAS = "cont"; // ... and this one is for the container table.

    /** Sequence number suffix used for unconfirmed planned objects. */
    public static final String MAX_UNCONFIRMED_MARKER = ".9999999999999999999";

    public static final String DOMAIN = "Hosted";

// ------------------------------------------------------------------------------------------------------------

    @Override
    public synchronized void beanToModelStrict(ActionForm form) throws InternalServerException
    {
        // The form must implement UserColumnsChangeDetector, or this cast throws
        // ClassCastException. The check reads mUserColumns before super.beanToModelStrict runs, so
        // it compares the form against the columns held before this call.
        UserColumnsChangeDetector userColumnsChangeDetector = (UserColumnsChangeDetector) form;
        // the user columns timestamp is refreshed only when the form reports changed user columns
        if (userColumnsChangeDetector.isUserColumnsChanged(this.mUserColumns)) {
            this.mUserColumnsTimeStamp = System.currentTimeMillis();
        }

        super.beanToModelStrict(form);
    }

    public abstract HostedObjectStructureChangeState getChangeState();

    protected synchronized void prepareFormForFollowingTableConversion(HostedObjectBaseForm form) throws InternalServerException {
        // The current columns are handed to the form before the conversion replaces them.
        form.initializeNewUserColumnsAndDependingSettings(this.mUserColumns);
    }

    public synchronized String getmSeqNo() {
        return mSeqNo;
    }

    public synchronized CacheScope getmOwner() {
        return mOwner;
    }

    protected synchronized void setmOwner(CacheScope scope) {
        this.mOwner = scope;
    }

    /** Name under which this dataset is accessible for users. */
    public synchronized String getmName() {
        return this.mName;
    }

    protected synchronized void setmName(String name) {
        this.mName = name;
    }

    public synchronized String getmDescription() {
        return mDescription;
    }

    private synchronized void setmDescription(String description) {
        this.mDescription = description;
    }

    public synchronized String getmPublicDescription() {
        return mPublicDescription;
    }

    private synchronized void setmPublicDescription(String description) {
        this.mPublicDescription = description;
    }

    public synchronized UserColumns getmUserColumns() {
        return mUserColumns;
    }

    public synchronized long getmUserColumnsTimeStamp() {
        return mUserColumnsTimeStamp;
    }

    /** access suspended for modifications */
    public synchronized boolean ismClosedForConversion() {
        return mClosedForConversion;
    }

    /** Suspends access to this dataset while it is being converted. */
    public synchronized void closeForConversion() {
        mClosedForConversion = true;
    }

    public synchronized void openAfterConversion(Connection conn) throws SQLException {
        // The flag is cleared before the table check, so an SQLException from checkIsTableCreated
        // leaves the object open with its previous mTableCreated value. mTableWrapper must be
        // non-null here.
        this.mClosedForConversion = false;
        this.mTableCreated = this.mTableWrapper.checkIsTableCreated(conn);
    }

    public synchronized boolean noAccessBecauseOfConversion() {
        // Conversion is the only condition checked here; maintenance closure is covered by
        // noAccessBecauseOfMaintenance.
        return this.ismClosedForConversion();
    }

    public synchronized long getmModificationTimestamp() {
        return mModificationTimestamp;
    }

    public synchronized HostedObjectTableWrapper getmTableWrapper() {
        return mTableWrapper;
    }

    public synchronized boolean ismTableCreated() {
        return mTableCreated;
    }

    public synchronized boolean ismOpenForSubscribers() {
        return mOpenForSubscribers;
    }

    private synchronized void setmOpenForSubscribers(boolean openForSubscribers) {
        this.mOpenForSubscribers = openForSubscribers;
    }

    public synchronized boolean ismRestrictedToSubscribedUsers() {
        return mRestrictedToSubscribedUsers;
    }

    /** Set this in conjunction with the open-for-all setting to
     * achieve controlled subscription access.
     */
    private synchronized void setmRestrictedToSubscribedUsers(boolean restrictedToSubscribers) {
        this.mRestrictedToSubscribedUsers = restrictedToSubscribers;
    }

    public synchronized boolean ismClosedForMaintenance() {
        return mClosedForMaintenance;
    }

    private synchronized void setmClosedForMaintenance(boolean closedForMaintenance) {
        this.mClosedForMaintenance = closedForMaintenance;
    }

    /** Returns true where this object is closed directly or indirectly: closed for
     * maintenance or conversion, its owner scope disabled, or all datasets closed
     * for maintenance in the HUB registry.
     */
    public synchronized boolean noAccessBecauseOfMaintenance() {
        // Local flags are checked first, and the registry is consulted only when none of them
        // closes the object. mOwner must be set, or this throws NullPointerException.
        if (this.ismClosedForMaintenance() ||
                this.noAccessBecauseOfConversion() ||
                this.mOwner.isScopeDisabled())
            return true;

        Boolean closedForMaintenance =
                (Boolean) LUIMain.getHubRegistry().get(
                        HUBReg.Key.APPLICATION,
                        HUBReg.Entry.ALL_DATASETS_CLOSED_FOR_MAINTENANCE);
        // A missing registry entry counts as not closed.
        return (closedForMaintenance != null) && closedForMaintenance.booleanValue();
    }

    /** Replaces the subscriber's selections of all multi-value columns by the given values;
     * empty selections of non-required columns are stored as the -1 sentinel.
     */
    public synchronized void updateSubscriberMultiValues(long subscriberId, Object[] values, int offset, Connection conn) throws SQLException {
        handleSubscriberMultiValues(false, values, offset, subscriberId, conn);
    }

    private synchronized void handleSubscriberMultiValues(boolean being0Inserted, Object[] values, int offset, long subscriberId,
                                                          Connection conn) throws SQLException {
        for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
            UserColumnDefinition col = mUserColumns.getFromAll(i);
            if (col.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                MultiValueSelectionListSource.MappingTable table = ((MultiValueSelectionListSource) col.getmSelectionListSource()).getmMappingTable();
                // Entries are addressed by offset plus the index among all user columns, so values
                // must hold at least offset + sizeOfAll() entries. For example, with offset 3 the
                // column at index 2 reads values[5]. Entries for multi-value columns must be
                // long[] or null.
                long[] selectedElementIds = (long[]) values[offset + i];
                if ((selectedElementIds == null || selectedElementIds.length == 0) &&
                                col.getmInputType() != UserColumnInputType.REQUIRED)
                //placeholder/sentinel for "no selection"
                {
                    // Only non-required columns get the -1 sentinel. A required column with no
                    // selection passes its null or empty array on unchanged.
                    selectedElementIds = new long[]{-1};
                }
                // The insert path runs only when being0Inserted is true;
                // updateSubscriberMultiValues always passes false, so it always replaces.
                if (being0Inserted) table.insertSelectionsOfSubscriber(subscriberId, selectedElementIds, conn);
                else table.replaceSelectionsOfSubscriber(subscriberId, selectedElementIds, conn);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------

    public synchronized int getUserColumnCount() {
        // This counts all user columns, the same count that sizes the value layout used by
        // handleSubscriberMultiValues.
        return this.mUserColumns.sizeOfAll();
    }

}// HostedObjectBase
