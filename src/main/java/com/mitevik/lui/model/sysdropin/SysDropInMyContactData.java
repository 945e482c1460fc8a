/*
 * Supplies one of the account's contact fields as a system drop-in, allowed in any non-null
 * context. The field's text is fetched once at construction, the website URL field is rejected by
 * an assertion, and equality compares only the field.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ContactData;
import com.mitevik.lui.model.it019.ContactField;

import java.util.EnumSet;

public class SysDropInMyContactData extends SysDropInBaseSimple {
    private final ContactField mContactField;
    private final String mReplacementText;

    @Override
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> contextInformation) {
        return contextInformation != null;
    }

    public SysDropInMyContactData(ContactField contactField, ContactData contactData) {
        // This check runs only when assertions are enabled.
        assert(contactField != ContactField.WEBSITE_URL);

        this.mContactField = contactField;
        this.mReplacementText = contactData.getReplacementText(mContactField);
    }

    @Override
    public String getReplacementContent(
        SysDropInBaseSimple sdi,
        CacheScope jobInfo,
        @Nullable SysDropInReplacer.ContentPart contentPart,
        boolean encodeHTML
    ) {

        // Raw text is returned when no encoding is wanted, so the multiline treatment below
        // applies only to HTML output.
        if (!encodeHTML) {
            return mReplacementText;
        }

        String s = Util.encodeHTMLStringNotNull(mReplacementText);
        // Multiline fields are encoded first, and then their whitespace is made visible in HTML.
        if (this.mContactField.mMultiline) {
            s = Util.makeWhitespaceViewable(s);
        }
        return s;
    }

    @Override
    public boolean isEqualTo(Object dn2) {
        SysDropInMyContactData myColor = (SysDropInMyContactData) dn2;
        return myColor.mContactField == this.mContactField;
    }

    /**
     * A name is reserved when it matches the drop-in name of any contact field.
     */
    public static boolean isReservedName(String currentDropInName) {
        return ContactField.getByDropInName(currentDropInName) != null;
    }
}
