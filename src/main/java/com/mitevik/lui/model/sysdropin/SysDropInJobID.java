/*
 * Supplies the mailing job's ID as a simple system drop-in value. The ID is read once from the job
 * properties at construction, the drop-in is allowed in every context, and the value is
 * HTML-encoded on request.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;

import java.util.EnumSet;

/**
 * Declares the JobID sysdropin of the mailing
 */
public class SysDropInJobID extends SysDropInBaseSimple {

    private String mID;

    @Override
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> contextInformation) {
        // Replacement is allowed whatever the context, including a null context set.
        return true;
    }

    public SysDropInJobID(MailJobPropertiesForDropInValidation job) {
        this.mID = job.getmID();
    }

    @Override
    public boolean isEqualTo(Object dn2) {
        // Equality assumes the argument is also a SysDropInJobID; any other type makes the cast
        // throw ClassCastException.
        return this.mID.equals(((SysDropInJobID) dn2).mID);
    }

    @Override
    public String getReplacementContent(
        SysDropInBaseSimple sdi,
        CacheScope jobInfo,
        @Nullable SysDropInReplacer.ContentPart contentPart,
        boolean encodeHTML
    ) {
        return encodeHTML ? Util.encodeHTMLString(mID) : mID;
    }
}
