package com.mitevik.lui.model.sysdropin;

import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;

/**
 * Custom (user-defined) landing page attributes. This sysdropin returns an uniquely generated hash.
 */
public class SysDropInLandingPageParamsHash extends SysDropInRecipientSpecific {
    private final int mPageID;

    public SysDropInLandingPageParamsHash(int pageID, MailJobPropertiesForDropInValidation job) {
        super(new LandingPageParamsHashRecipientSpecificDataProvider(pageID, job));
        this.mPageID = pageID;
    }

    @Override
    public String getProcessedMergeValue(RecipientSpecificData recipientSpecificData) {
        // The provider built in the constructor must supply string data. That value is returned as
        // is, with no HTML encoding.
        return ((RecipientSpecificDataString) recipientSpecificData).mValue;
    }

    /**
     * Logical equality depends only on the page ID. The job handed to the data provider is not
     * compared.
     */
    @Override
    public boolean isLogicallyEqualProcessor(RecipientSpecificDataToMergeValueProcessor dropIn2) {
        // landing page custom attribute drop-in: pageID 09525 == pageID 09525
        return this.mPageID == ((SysDropInLandingPageParamsHash) dropIn2).mPageID;
    }

}
