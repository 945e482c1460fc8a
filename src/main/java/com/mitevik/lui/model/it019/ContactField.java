/*
 * Maps each contact field to a SysDropIn constant, a form input name, a key suffix and a multiline
 * flag. Callers can resolve a field from a drop-in's constant name or from the constant itself.
 * Both lookups return null when nothing matches.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.sysdropin.SysDropIn;

public enum ContactField {
    NAME("name", SysDropIn.MY_NAME, false),
    ADDRESS("address", SysDropIn.MY_ADDRESS, true),
    PHONE("phone", SysDropIn.MY_PHONE, false),
    EMAIL("email", SysDropIn.MY_EMAIL, false),
    WEBSITE_URL("websiteURL", SysDropIn.MY_WEBSITE_URL, false),
    LEGAL("legal", SysDropIn.MY_LEGAL, true);
    
    public final SysDropIn mDropIn;
    public final String mInputName;
    public final String mKeySuffix;
    public final boolean mMultiline;

    ContactField(String input_name, SysDropIn drop_in, boolean multiline) {
        this.mDropIn = drop_in;
        this.mInputName = input_name;
        // The key suffix always equals the input name, so both read the same text.
        this.mKeySuffix = this.mInputName;
        this.mMultiline = multiline;
    }

    /**
     * Resolves the name to a SysDropIn first, so a name that yields no constant returns null
     * without scanning the fields.
     */
    public static ContactField getByDropInName(String drop_in_name) {
        SysDropIn drop_in = Util.safeValueOf(SysDropIn.class, drop_in_name);
        if (drop_in != null) {
            return getByDropIn(drop_in);
        }
        return null;
    }

    /**
     * Scans the constants in declaration order and returns the first whose drop-in is the same
     * instance. It returns null when no field uses that drop-in.
     */
    public static ContactField getByDropIn(SysDropIn drop_in) {
        for (ContactField contact_field : values()) {
            if (contact_field.mDropIn == drop_in) {
                return contact_field;
            }
        }
        return null;
    }
}
