/*
 * Supplies the name of a list or list container as a system drop-in, allowed only when the
 * selected recipient list is accessible. Each constructor reads the name from a different source,
 * and the value is HTML-encoded on request.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;

public class SysDropInListName extends SysDropInBaseSimple {
    private String mName;

    @Override
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> contextInformation) {
        // Replacement requires a non-null context that includes SELECTED_RECIPIENT_LIST.
        return contextInformation != null && contextInformation.contains(JobModelPropertyAccess.SELECTED_RECIPIENT_LIST);
    }

    public SysDropInListName(String name) {
        this.mName = name;
    }

    public SysDropInListName(HostedListBase object) {
        this.mName = object.getmName();
    }

    public SysDropInListName(ListContainer container) {
        this.mName = container.getmName();
    }

    public SysDropInListName(CustomizationInfoProvider listInfo) {
        this.mName = listInfo.getHostedObjectName();
    }
    @Override
    public boolean isEqualTo(Object sdi) {
        // Equality is by name only; the argument must be a SysDropInListName or the cast fails.
        return this.mName.equals(((SysDropInListName) sdi).mName);
    }

    @Override
    public String getReplacementContent(SysDropInBaseSimple sdi, CacheScope jobInfo, @Nullable SysDropInReplacer.ContentPart contentPart, boolean encodeHTML) {
        // The stored name is returned as is unless the caller asks for HTML encoding.
        return encodeHTML ? Util.encodeHTMLString(mName) : mName;
    }
}
