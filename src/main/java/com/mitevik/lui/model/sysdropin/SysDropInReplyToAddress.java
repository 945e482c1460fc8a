/*
 * Supplies the reply-to address of a sending as a system drop-in, allowed only with access to
 * sender information.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;

import java.util.EnumSet;

/**
 * Declares the replyTo address for the sending
 *
 */
public class SysDropInReplyToAddress extends SysDropInBaseSimple {

    private String mReplyTo;

    @Override
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> contextInformation) {
        // A null context, or one without SENDER_INFO, refuses replacement.
        return contextInformation != null && contextInformation.contains(JobModelPropertyAccess.SENDER_INFO);
    }

    public SysDropInReplyToAddress(MailJobPropertiesForDropInValidation job) {
        this.mReplyTo = job.getSenderReplyToAddress();
        // A null or empty reply-to address falls back to the sender address.
        if (mReplyTo == null || mReplyTo.length() == 0) {
            mReplyTo = job.getSenderAddress();
        }
    }

    @Override
    public boolean isEqualTo(Object dn2) {
        // Equality compares the resolved address, so a job whose reply-to equals its sender
        // matches a job with no reply-to set.
        return this.mReplyTo.equals(((SysDropInReplyToAddress) dn2).mReplyTo);
    }

    @Override
    public String getReplacementContent(
        SysDropInBaseSimple sdi,
        CacheScope jobInfo,
        @Nullable SysDropInReplacer.ContentPart contentPart,
        boolean encodeHTML
    ) {
        // The address is returned unencoded, whatever encodeHTML says.
        return mReplyTo;
    }
}
