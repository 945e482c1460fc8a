/*
 * Fixed set of link location instances built on BaseType and looked up by name through
 * getTypeByName, with a private constructor so that new instances come only from the declared
 * constants. readResolve maps a deserialized "text" instance onto PLAIN, so that older stored
 * values read back as the plain-text location.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.BaseType;

/**
 * Represents location type of the tracked link.
 *
 *
 */
public class TrackedLinkLocationType extends BaseType {

    private static final long serialVersionUID = 6098708076440815127L;

    public static final TrackedLinkLocationType HTML = new TrackedLinkLocationType("html");

    public static final TrackedLinkLocationType PLAIN = new TrackedLinkLocationType("plain");

    @Deprecated
    public static final TrackedLinkLocationType MAIN = new TrackedLinkLocationType("main");

    private TrackedLinkLocationType(final String aName) {
        super(aName);
    }

    /**
     * During deserialization, map the legacy "text" into the correct plain text type object.
     */
    @Override
    protected Object readResolve() {
        TrackedLinkLocationType result = (TrackedLinkLocationType) super.readResolve();
        // Calls equals on the literal, so this check still works when the name is null.
        if ("text".equals(result.mName)) {
            result = PLAIN;
        }
        return result;
    }

    public static TrackedLinkLocationType getTypeByName(String aName) {
        return (TrackedLinkLocationType) getTypeByName(TrackedLinkLocationType.class, aName);
    }
}
