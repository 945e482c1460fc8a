/*
 * Base for system drop-ins whose value differs per recipient. It holds the provider that fetches
 * each recipient's data, while subclasses turn that data into the merged text.
 */
package com.mitevik.lui.model.sysdropin;

public abstract class SysDropInRecipientSpecific extends SysDropInBase implements RecipientSpecificDataToMergeValueProcessor {
    private final RecipientSpecificDataProviderBase  mRecipientSpecificDataProvider;

    protected SysDropInRecipientSpecific(RecipientSpecificDataProviderBase  pRecipientSpecificDataProvider) {
        this.mRecipientSpecificDataProvider = pRecipientSpecificDataProvider;
    }

    public RecipientSpecificDataProviderBase getRecipientSpecificDataProvider() {
        return this.mRecipientSpecificDataProvider;

    }
}
