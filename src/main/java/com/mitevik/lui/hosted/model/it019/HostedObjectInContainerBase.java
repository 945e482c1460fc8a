package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;

import java.sql.SQLException;

/**
 * ListContainer'ized version of HostedObjectBase
 */
@Deprecated
public abstract class HostedObjectInContainerBase extends HostedObjectBase {
    static final long serialVersionUID = -7952937374500230407L;

    /**
     * Record's home container
     */
    private transient ListContainer mMyListContainer;

    /**
     * Get assigned {@code ListContainer}
     * @return always {@code null}
     */
    public synchronized com.mitevik.lui.hosted.model.it030.ListContainer getmMyListContainer() {
        return null;
    }

    /**
     * Initialize variables for {@code ListContainer}
     * @param listContainer assigned {@code ListContainer}
     * @throws SQLException in case of db error
     * @throws ZXObjectStoreException
     * @throws InternalServerException
     */
    public synchronized void initListAfterLoad(ListContainer listContainer) throws SQLException, ZXObjectStoreException, InternalServerException {
        // The field is transient, so after deserialization it stays null until this call sets it
        // again.
        mMyListContainer = listContainer;
    }

    @Override
    public synchronized boolean noAccessBecauseOfConversion() {
        // Access is denied if either this record or its home container is blocked by a conversion;
        // initListAfterLoad must have run first, because the container is dereferenced here.
        return super.noAccessBecauseOfConversion() || mMyListContainer.noAccessBecauseOfConversion();
    }
}
