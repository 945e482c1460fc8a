/*
 * Runs a hosted list's post-load initialisation once a table conversion set has finished, by
 * overriding the parent set's after-conversion hook. The constructor passes the conversion runs to
 * the parent and keeps the container and list, and doAfterConversion then calls initListAfterLoad
 * on that list under the container's write lock.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;

import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Derived from a {@link com.mitevik.lui.hosted.model.it019.TableConversionSet}, it is used to
 * perform initListAfterLoad() on a list after the conversion
 */
@Deprecated
public class TableConversionSetToStandaloneMode extends TableConversionSet {
    private static final long serialVersionUID = 3134721138563608306L;

    private final com.mitevik.lui.hosted.model.it030.ListContainer mListContainer;
    private final com.mitevik.lui.hosted.model.it030.HostedListBase mHostedList;

    public TableConversionSetToStandaloneMode(Vector<TableConversionRun> aConversions,
            com.mitevik.lui.hosted.model.it030.ListContainer aListContainer,
            com.mitevik.lui.hosted.model.it030.HostedListBase aHostedList) {
        super(aConversions);
        mListContainer = aListContainer;
        mHostedList = aHostedList;
    }

    @Override
    public void doAfterConversion(HttpSession aSession) throws InternalServerException {
        // The container's write lock is held for the whole initialisation and is released by
        // try-with-resources even if initListAfterLoad throws.
        try (Sync.Lock lLock = Sync.getWriteLock(mListContainer)) {
            mHostedList.initListAfterLoad(mListContainer);
        }
    }
}
