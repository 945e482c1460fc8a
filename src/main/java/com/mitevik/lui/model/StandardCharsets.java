package com.mitevik.lui.model;

/**
 * An enum of standard charset options available in the UI.
 */
public enum StandardCharsets {
    ASCII ("US-ASCII", "app.label.charset.US-ASCII"), // 7-bit ASCII, a.k.a. ISO646-US, a.k.a. the Basic Latin block of the Unicode character set
    ISO8859_1 ("ISO-8859-1", "app.label.charset.ISO-8859-1"),
    ISO8859_2 ("ISO-8859-2", "app.label.charset.ISO-8859-2"),
    ISO8859_3 ("ISO-8859-3", "app.label.charset.ISO-8859-3"),
    ISO8859_4 ("ISO-8859-4", "app.label.charset.ISO-8859-4");

    /**
     * mName is the charset name as spelled for Java, e.g. "ISO-8859-1", which differs from the
     * constant name ISO8859_1. mDisplayNameKey is a bundle key.
     */
    public final String mName;
    public final String mDisplayNameKey;

    StandardCharsets(String pName, String pDisplayNameKey) {
        mName = pName;
        mDisplayNameKey = pDisplayNameKey;
    }
}
