/*
 * Recipient-specific drop-in whose ForwardToFriendDataProvider string is used unchanged as the
 * merge value, with every instance counting as an equal processor to every other.
 */
package com.mitevik.lui.model.sysdropin;

public class SysDropInForwardToFriendData
    extends SysDropInRecipientSpecific
{
    public SysDropInForwardToFriendData()
    {
        super(new ForwardToFriendDataProvider());
    }

    @Override
    public String getProcessedMergeValue(final RecipientSpecificData pRecipientSpecificData)
    {
        return ((RecipientSpecificDataString)pRecipientSpecificData).mValue;
    }

    @Override
    public boolean isLogicallyEqualProcessor(final RecipientSpecificDataToMergeValueProcessor pOther)
    {
        return pOther instanceof SysDropInForwardToFriendData;
    }
}
