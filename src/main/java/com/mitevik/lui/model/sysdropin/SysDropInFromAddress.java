/*
 * Simple drop-in that substitutes the job's sender address, read once in the constructor, and is
 * replaced only where sender info is offered.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;

import java.util.EnumSet;

public class SysDropInFromAddress
    extends SysDropInBaseSimple
{
    private String mFrom;

    /**
     * A null property set counts as not allowed.
     */
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> pJobModelProperties)
    {
        return pJobModelProperties != null
            && pJobModelProperties.contains(JobModelPropertyAccess.SENDER_INFO);
    }

    public SysDropInFromAddress(MailJobPropertiesForDropInValidation pMailJobPropertiesForValidation)
    {
        mFrom = pMailJobPropertiesForValidation.getSenderAddress();
    }

    @Override
    public boolean isEqualTo(final Object pOther)
    {
        // Equality is by sender address alone, so the same address from two jobs compares equal in
        // the recursion check.
        return mFrom.equals(((SysDropInFromAddress)pOther).mFrom);
    }

    @Override
    public String getReplacementContent(final SysDropInBaseSimple pStartedFor, final CacheScope pCacheScope, @Nullable final SysDropInReplacer.ContentPart pContentPart, final boolean pForPreviewOrTestSend)
    {
        return mFrom;
    }
}
