package com.mitevik.utl.trans;

/**
 * Exception to notify that an invalid transkit file was specified
 */
public class InvalidTranskitFileException extends Exception {
    /**
     * Message states which check failed, such as a missing properties entry.
     */
    public InvalidTranskitFileException(String message) {
        super(message);
    }
}
