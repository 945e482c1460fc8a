package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.model.it019.CacheScope;

/**
 * Base class for recipient condition tree parameters representing user
 * parameters of type "selection list".
 */
@Deprecated
public abstract class HostedRecipCondParamDBSelectionListBase extends
        HostedRecipCondParamBase {
    /**
     * Keep this value unchanged so that instances already stored in serialized form can still be
     * read and converted to the V2 class.
     */
    static final long serialVersionUID = -4585137581312957814L;

    /**
     * This class never assigns the field. Its value is whatever Java serialization restored from
     * the stream.
     */
    private SelectionListSource mSelectionListSource;

    private CacheScope mCacheScope;

    /** Buffered list entries. */
    protected PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate> mBufferedListEntries;

    /**
     * Creates a new recipient condition tree parameter.
     * 
     * @param aParameterList
     *            recipient condition tree parameter list this parameter
     *            belongs to
     * @param aName
     *            name of the parameter to create
     * @param aLabel
     *            label of the parameter to create
     * @param aDescription
     *            description of the parameter to create
     * @param aValueType
     *            value type of the parameter to create
     */
    protected HostedRecipCondParamDBSelectionListBase(
            HostedRecipientConditionTreeParameterList aParameterList, String aName,
            String aLabel, String aDescription, UserParameterValueType aValueType) {
        super(aParameterList, aName, aLabel, aDescription, aValueType);
    }

    /**
     * Returns the list entries currently cached for this parameter.
     * 
     * @return list entries currently cached for this parameter
     */
    public PetrifiableVector<DBSelectionList.SelectionListEntryForUpdate> getmBufferedListEntries() {
        // May be null. Nothing in this class fills the field.
        return mBufferedListEntries;
    }

    /**
     * Returns the cache scope of the list entries.
     * 
     * @return cache scope of the list entries
     */
    public CacheScope getmCacheScope() {
        return mCacheScope;
    }

    /**
     * Returns the selection list to use as a source.
     * 
     * @return selection list for this parameter
     */
    public SelectionListSource getmSelectionListSource() {
        return mSelectionListSource;
    }
}
