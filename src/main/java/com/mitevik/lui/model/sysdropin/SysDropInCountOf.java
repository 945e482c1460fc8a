/*
 * Deprecated recipient-specific drop-in that yields the number of entries in the recipient's data
 * vector as a decimal string. One constructor queries through a standard-job multi-select provider
 * with a cache seed and value column. The other builds a
 * MultiSelectABSplitJobRecipientSpecificDataProvider from the subquery alone.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.model.DropInElementCache;

@Deprecated
public class SysDropInCountOf
    extends SysDropInRecipientSpecific
{
    public SysDropInCountOf(String pSubQuery, String pPreventReadingCacheSeed, HostedObjectBase pContext, String pValueSelectColumn)
        throws DropInElementCache.DropInErrorsException, InternalServerException
    {
        super(new MultiSelectStandardJobRecipientSpecificDataProvider(pSubQuery, pPreventReadingCacheSeed, null, pValueSelectColumn, pContext, null)); 
    }

    public SysDropInCountOf(String pSubQuery)
    {
        super(new MultiSelectABSplitJobRecipientSpecificDataProvider(pSubQuery));
    }

    @Override
    public String getProcessedMergeValue(RecipientSpecificData pRecipientSpecificData)
    {
        return String.valueOf(((RecipientSpecificDataVector)pRecipientSpecificData).size());
    }

    @Override
    public boolean isLogicallyEqualProcessor(RecipientSpecificDataToMergeValueProcessor pOther)
    {
        // Any two instances count as equal processors, whatever their subquery.
        return pOther instanceof SysDropInCountOf;// TODO check PreventReadingCacheSeed
    }
}
