package com.mitevik.lui.model;

import com.mitevik.lui.model.it019.HTMLBinary;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provider of embedded images being referenced from HTML source.  See subclass for description of different types
 * of binary providers.
 */
public abstract class InlineHTMLBinaryProvider
{
    private URL mOverrideBaseURL;

    /**
     * Creates the binary provider; the override base URL may be null.
     */
    protected InlineHTMLBinaryProvider(String iOverrideBaseURL) {
        // A malformed override URL is dropped silently, so resolution falls back to the subclass.
        if (iOverrideBaseURL != null) {
            try {
                mOverrideBaseURL = new URL(iOverrideBaseURL);
            }
            catch (MalformedURLException x) {}
        }
    }

    /**
     * Returns the binary for the given URL.
     */
    public abstract HTMLBinary getBinary(URL iURL) throws HTMLBinaryUtil.HTMLBinaryException;

    /**
     * Given a (possibly relative) link from the href= or src= attribute, create the appropriate URL.
     */
    public URL resolveURL(String iURL) throws HTMLBinaryUtil.HTMLBinaryException {
        try {
            // When set, the override base is used for every link instead of the subclass's
            // resolution.
            if (mOverrideBaseURL != null) {
                return new URL(mOverrideBaseURL, iURL);
            }

            return doResolveURL(iURL);
        }
        catch (MalformedURLException x) {
            // A link that cannot form a URL is reported as GENERAL_ERROR with no resolved name.
            throw new HTMLBinaryUtil.HTMLBinaryException(ZHTMLBinaryReference.State.GENERAL_ERROR, null);
        }
    }

    /**
     * Given a (possibly relative) link from the href= or src= attribute, create the appropriate URL.
     */
    protected abstract URL doResolveURL(String iURL) throws MalformedURLException;

    public boolean hasOverrideBaseURL() {
        return (mOverrideBaseURL != null);
    }
}
