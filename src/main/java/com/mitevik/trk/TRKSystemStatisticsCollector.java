package com.mitevik.trk;

import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.io.ZXObjectStoreException;

public interface TRKSystemStatisticsCollector {
    final static String REQUEST_STATISTICS_FILENAME = FileObjectStore.encodeKeyToFilename("SystemStatistics\u0006RequestStatistics") + ".s";

    public void addRequest(long responseTimeInMillis);
    public void storeRequestStatistics() throws ZXObjectStoreException;
}
