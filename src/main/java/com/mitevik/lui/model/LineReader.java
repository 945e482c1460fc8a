package com.mitevik.lui.model;

import java.io.IOException;

/**
 * Source of text that is read line by line and can be closed.
 */
public interface LineReader {
    String readLine() throws IOException;

    void close() throws IOException;
}
