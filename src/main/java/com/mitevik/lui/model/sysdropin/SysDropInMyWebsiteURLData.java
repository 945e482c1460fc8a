package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ContactData;
import com.mitevik.lui.model.it019.ContactField;

import java.util.EnumSet;

public class SysDropInMyWebsiteURLData extends SysDropInBaseSimple {
    private final String mReplacementText;
    private final boolean mForceNoEscapeHTML;

    @Override
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> contextInformation) {
        return contextInformation != null;
    }

    /**
     * The trimmed additionalTag decides the output: an opening link tag, a tracked or untracked
     * variant, a closing tag, or (for null or any other value) the plain URL.
     */
    public SysDropInMyWebsiteURLData(ContactData contactData, String additionalTag) {
        boolean websiteURLDefined = contactData.isValueDefined(ContactField.WEBSITE_URL);
        String normalizedAdditionalTag = additionalTag == null ? null : additionalTag.trim();

        // When no website URL is defined, each tag form produces an empty string and escaping is
        // not turned off. Opening and closing tags therefore vanish together.
        if ("aTagOpenNotTracked".equals(normalizedAdditionalTag)) {
            this.mReplacementText = websiteURLDefined ? "<a data-mitevik-do-not-track=\"true\" href=\"" + Util.encodeHTMLString(contactData.getReplacementText(ContactField.WEBSITE_URL)) + "\">" : "";
            // "raw" mode is necessary for starting of an A tag - otherwise the generated tag would be HTML escaped
            this.mForceNoEscapeHTML = websiteURLDefined;
        } else if ("aTagOpen".equals(normalizedAdditionalTag)) {
            this.mReplacementText = websiteURLDefined ? "<a href=\"" + Util.encodeHTMLString(contactData.getReplacementText(ContactField.WEBSITE_URL)) + "\">" : "";
            // "raw" mode is necessary for starting of an A tag - otherwise the generated tag would be HTML escaped
            this.mForceNoEscapeHTML = websiteURLDefined;
        } else if ("aTagClose".equals(normalizedAdditionalTag)) {
            this.mReplacementText = websiteURLDefined ? "</a>" : "";
            // "raw" mode is necessary for ending of an A tag - otherwise the generated tag would be HTML escaped
            this.mForceNoEscapeHTML = websiteURLDefined;
        } else {
            // The plain URL text is escaped later according to the caller's encodeHTML.
            this.mReplacementText = contactData.getReplacementText(ContactField.WEBSITE_URL);
            this.mForceNoEscapeHTML = false;
        }
    }

    @Override
    public String getReplacementContent(
        SysDropInBaseSimple sdi,
        CacheScope jobInfo,
        @Nullable SysDropInReplacer.ContentPart contentPart,
        boolean encodeHTML
    ) {
        // The text is returned raw when raw mode is forced or the caller did not ask for encoding.
        if (!mForceNoEscapeHTML && encodeHTML) {
            return Util.encodeHTMLString(mReplacementText);
        }
        return mReplacementText;
    }

    @Override
    public boolean isEqualTo(Object dn2) {
        SysDropInMyWebsiteURLData myColor = (SysDropInMyWebsiteURLData) dn2;
        // Equality compares the generated text, so the open, close and plain forms of the same URL
        // are different drop-ins. Null text is handled on both sides.
        return Util.areObjectsEqual(myColor.mReplacementText, this.mReplacementText);
    }
}
