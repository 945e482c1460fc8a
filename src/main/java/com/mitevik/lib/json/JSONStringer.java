package com.mitevik.lib.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * This version of JSONWriter uses a StringWriter as backend target.
 *
 */
public class JSONStringer extends JSONWriter {
    public JSONStringer()
    {
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONWriter instance. It will return <code>null</code> if the writer
     * is not in the done state.
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Returns null until the writer reaches the done mode 'd', so a partially written document
        // is never returned.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
