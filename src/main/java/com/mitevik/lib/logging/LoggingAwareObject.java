package com.mitevik.lib.logging;

/**
 * An object that can contribute a description of itself to log messages.
 */
public interface LoggingAwareObject {
    /**
     * Appends a proper debug/logging message part related to this object.
     * @param pStringBuilder the string builder to append the message to.
     * @return the string builder.
     */
    public StringBuilder appendLogMessagePart(StringBuilder pStringBuilder);
}
