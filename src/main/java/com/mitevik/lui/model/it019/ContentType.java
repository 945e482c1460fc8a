/*
 * Two named content types ordered so HTML comes first: compareTo subtracts order indexes, so
 * HTML.compareTo(PLAIN) is 0 - 1 = -1.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.BaseType;

public class ContentType extends BaseType {
    static final long serialVersionUID = -4719611616490304960L;
    public static final ContentType PLAIN = new ContentType("plain", 1);
    public static final ContentType HTML = new ContentType("html", 0);
    protected transient int mOrderIndex;

    private ContentType(String inName, int order_index) {
        super(inName);
        this.mOrderIndex = order_index;
    }

    public static ContentType getTypeByName(String in_name) {
        // Delegates the name lookup to BaseType, passing this class to pick among content types.
        return (ContentType) getTypeByName(ContentType.class, in_name);
    }

    public int compareTo(Object arg0) {
        return this.mOrderIndex - ((ContentType) arg0).mOrderIndex;
    }
}
