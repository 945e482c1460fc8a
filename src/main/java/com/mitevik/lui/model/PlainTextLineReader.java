/*
 * Reads text one line at a time through a BufferedReader wrapped around the given stream reader.
 */
package com.mitevik.lui.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlainTextLineReader implements LineReader {
    
    private final BufferedReader mReader;
    
    public PlainTextLineReader(InputStreamReader isr) {
        
        mReader = new BufferedReader(isr);
    }

    @Override
    public String readLine() throws IOException {
        // Returns null once the stream is exhausted.
        return mReader.readLine();
    }

    @Override
    public void close() throws IOException {
        mReader.close();
    }
}
