/*
 * Loads images referenced from HTML so they can be embedded inline, resolving relative links
 * against a base URL built in the constructor. getBinary() opens the URL and can be restricted by
 * a list of allowed prefixes. In that mode, file URLs are canonicalised first and HTTP redirects
 * are followed by hand, so every hop is checked again. The body is read fully into memory and kept
 * only if the final URL ends in a GIF, JPEG or PNG extension; other extensions give null.
 * doResolveURL() and isBinaryPathAllowed() supply link resolution and the prefix test.
 */
package com.mitevik.lui.model;

import com.mitevik.lui.model.it019.HTMLBinary;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Vector;

/**
 * Tries to access binary link's URL when binary is embedded in the HTML source through an IMG tag.
 */
public class InlineHTMLBinaryLoader extends InlineHTMLBinaryProvider {
    /**
     * Null disables every access check in getBinary(). Prefixes are compared as plain string
     * prefixes: against a canonical file path for file URLs, and against the full external URL
     * otherwise.
     */
    private Vector<String>  mAllowedPrefixes;
    /**
     * Stays null when no base was given or the base could not be parsed. doResolveURL() then only
     * accepts absolute links.
     */
    private URL             mBaseURL;


    /**
     * Constructor.
     *
     * @param iBasePath        'Base' path file or URL to resolve relative links against. May be null.
     * @param iOverrideBaseURL base URL that takes precedence when resolving links. May be null.
     */
    public InlineHTMLBinaryLoader(String iBasePath, String iOverrideBaseURL) {
        this(null, null, iBasePath, iOverrideBaseURL);
    }

    /**
     * Constructor.
     *
     * @param iAllowedPrefixes list of allowed file path prefixes, null means no restriction
     * @param iBaseURL         'Base' URL to resolve relative links against. May be null.
     * @param iBasePath        'Base' path file or URL to resolve relative links against. May be null.
     * @param iOverrideBaseURL base URL that takes precedence when resolving links. May be null.
     */
    public InlineHTMLBinaryLoader(Vector<String> iAllowedPrefixes, String iBaseURL, String iBasePath, String iOverrideBaseURL) {
        super(iOverrideBaseURL);
        mAllowedPrefixes = iAllowedPrefixes;
        assert (iBaseURL == null || iBaseURL.startsWith("http://") || iBaseURL.startsWith("https://") || iBaseURL.startsWith("ftp://"));

        if (iBasePath != null || iBaseURL != null) {
            try {
                if (iBaseURL == null) {
                    if (iBasePath.startsWith("file:")) {
                        mBaseURL = new URL(iBasePath);
                    } else {
                        mBaseURL = new URL("file://" + iBasePath);
                    }
                } else {
                    mBaseURL = new URL(iBaseURL);
                }
            } catch (MalformedURLException x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Tries to obtain the given binary from the given source, to be displayed inline in the HTML document.
     *
     * @return    the binary or null
     */
    @Override
    public HTMLBinary getBinary(URL iURL) throws HTMLBinaryUtil.HTMLBinaryException {
        boolean                 lResolved = false;
        byte[]                  lData;
        InputStream             lIS = null;
        ByteArrayOutputStream   lOS;
        String                  lFileName, lMIMEType;
        URLConnection           lConn;
        int                     lOffset, lReadLength, lContentLength, lResponseCode;
        String                  lResolvedName = iURL.toExternalForm();

        try {
            // Without prefixes the URL is opened directly with default redirect handling. The
            // branch below checks the name before each connection.
            if (mAllowedPrefixes != null) {
                boolean lFileProtocol = false;
                HashSet<String> lVisited = new HashSet<String>();

                if ("file".equals(iURL.getProtocol())) {
                    // A file link is refused when the base is not itself a file URL, so a document
                    // based on a non-file URL cannot reach local files.
                    if (mBaseURL != null && !"file".equals(mBaseURL.getProtocol())) {
                        throw new HTMLBinaryUtil.HTMLBinaryException(ZHTMLBinaryReference.State.ACCESS_DENIED, null);
                    }
                    String  lPath;
                    File lFile;
                    String  lAuthority;

                    lPath         = URLDecoder.decode(iURL.getFile(), "ISO8859_1");
                    lAuthority    = iURL.getAuthority();
                    if (lAuthority != null && !lAuthority.isEmpty()) {
                        String  lLetter;
                        int     lIndex;

                        // a '|' in the authority stands for the drive letter colon
                        lIndex = lAuthority.indexOf('|');
                        // Example: authority "C|" with path "/img/a.gif" gives "C:/img/a.gif". An
                        // authority holding ":" is used as is, and any other authority is taken as
                        // a network host, giving "//host/path".
                        if (lIndex > -1) {
                            lLetter = lAuthority.substring(0, lIndex) + ':' + lAuthority.substring(lIndex + 1);
                            lFile = new File(lLetter + lPath);
                        } else {
                            if (lAuthority.contains(":")) {
                                lFile = new File(lAuthority + lPath);
                            } else {
                                lFile = new File("//" + lAuthority + lPath);
                            }
                        }
                    } else {
                        lFile = new File(lPath);
                    }

                    // The path is first decoded as ISO-8859-1, e.g. "%20" becomes a space. The
                    // canonical path then resolves ".." before the prefix check. iURL is rebuilt from
                    // that canonical path, so the file opened is the one checked.
                    lPath = lFile.getCanonicalPath();
                    lResolvedName = lPath;
                    iURL = new File(lPath).toURI().toURL();
                    lFileProtocol = true;
                }
                // Each pass checks the current name, connects, and then either stops or follows
                // one redirect. lResolved marks that a redirect was taken, which selects
                // ACCESS_DENIED_AFTER_REDIRECT and reports the redirected name.
                while (true) {
                    if (!isBinaryPathAllowed(lResolvedName, lFileProtocol)) {
                        throw new HTMLBinaryUtil.HTMLBinaryException((lResolved ? ZHTMLBinaryReference.State.ACCESS_DENIED_AFTER_REDIRECT : ZHTMLBinaryReference.State.ACCESS_DENIED), (lResolved ? lResolvedName : null));
                    }

                    lConn = iURL.openConnection();
                    // Automatic following is switched off so that no redirect target is fetched
                    // before it passes the prefix check.
                    if (lConn instanceof HttpURLConnection) {
                        ((HttpURLConnection) lConn).setInstanceFollowRedirects(false);
                    }
                    lConn.setUseCaches(false);
                    lConn.connect();
                    if (lConn instanceof HttpURLConnection) {
                        lResponseCode = ((HttpURLConnection) lConn).getResponseCode();
                        // Only 301, 302 and 303 are followed. Any other response code ends the
                        // loop, and its body is read below.
                        if (lResponseCode == HttpURLConnection.HTTP_MOVED_PERM
                                || lResponseCode == HttpURLConnection.HTTP_MOVED_TEMP
                                || lResponseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                            String lLocation = lConn.getHeaderField("Location");
                            ((HttpURLConnection) lConn).disconnect();
                            // Location is resolved against the current URL, so relative targets
                            // work. lVisited rejects a target seen before, ending redirect cycles
                            // with an IOException. The file-protocol case folding no longer
                            // applies after a redirect.
                            iURL = new URL(iURL, lLocation);
                            lResolvedName = iURL.toExternalForm();
                            lResolved = true;
                            if (!lVisited.add(lResolvedName)) {
                                throw new IOException("Redirect loop: " + lResolvedName);
                            }
                            lFileProtocol = false;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                lConn = iURL.openConnection();
                lConn.setUseCaches(false);
                lConn.connect();
            }
            lContentLength = lConn.getContentLength();
            lIS = lConn.getInputStream();
            // getContentLength() returns -1 when the length is unknown; the stream is then read in
            // 8 KB chunks until it ends. Otherwise exactly that many bytes are read, and an early
            // end throws EOFException, which is reported as GENERAL_ERROR.
            if (lContentLength <= -1) {
                byte[]  lBuf;

                lOS = new ByteArrayOutputStream();
                lBuf = new byte[8192];
                do {
                    lReadLength = lIS.read(lBuf);
                    if (lReadLength <= 0) {
                        break;
                    }
                    lOS.write(lBuf, 0, lReadLength);
                } while (true);
                lOS.flush();
                lData = lOS.toByteArray();
            } else {
                lData = new byte[lContentLength];
                lOffset = 0;
                do {
                    lReadLength = lIS.read(lData, lOffset, lData.length - lOffset);
                    if (lReadLength < 0) {
                        throw new EOFException("Unexpected end of stream");
                    }
                    lOffset += lReadLength;
                    if (lOffset >= lData.length) {
                        break;
                    }
                } while (true);
                lIS.close();
            }

            // The type comes only from the extension of the final URL after redirects. For
            // example, ".../logo.JPE" is lower-cased and gives image/jpeg. The bytes themselves
            // are not inspected.
            lFileName = iURL.getFile().toLowerCase();
            if (lFileName.endsWith(".gif")) {
                lMIMEType = "image/gif";
            } else if (lFileName.endsWith(".jpg") || lFileName.endsWith(".jpeg") || lFileName.endsWith(".jpe")) {
                lMIMEType = "image/jpeg";
            } else if (lFileName.endsWith(".png")) {
                lMIMEType = "image/png";
            } else {
                return null;
            }

            return new HTMLBinary(lResolvedName, lMIMEType, lData);
        } catch (IOException x) {
            // Every I/O failure maps to GENERAL_ERROR, including malformed redirect targets,
            // redirect loops and short reads.
            throw new HTMLBinaryUtil.HTMLBinaryException(ZHTMLBinaryReference.State.GENERAL_ERROR, (lResolved ? lResolvedName : null));
        } finally {
            if (lIS != null) {
                try {
                    lIS.close();
                } catch (IOException x) {
                    // ignored
                }
            }
        }
    }

    @Override
    public URL doResolveURL(String iURL) throws MalformedURLException {
        // Relative links are resolved against mBaseURL when it exists. Without one, iURL must be
        // absolute or MalformedURLException is thrown.
        if (mBaseURL != null) {
            return new URL(mBaseURL, iURL);
        } else {
            return new URL(iURL);
        }
    }

    private boolean isBinaryPathAllowed(String iPath, boolean iFileProtocol) {
        if (mAllowedPrefixes == null) {
            return true;
        } else {
            boolean lCaseInsensitive;

            // Case is folded only for canonical file paths when the OS name contains "Windows",
            // where file names ignore case. For example, prefix "C:\Mail\" then accepts
            // "c:\mail\a.gif". URLs, and paths on other systems, compare case-sensitively.
            lCaseInsensitive = iFileProtocol && System.getProperty("os.name").contains("Windows");
            if (lCaseInsensitive) {
                iPath = iPath.toLowerCase();
            }

            for (String lPrefix: mAllowedPrefixes) {
                if (lCaseInsensitive) {
                    lPrefix = lPrefix.toLowerCase();
                }
                if (iPath.startsWith(lPrefix)) {
                    return true;
                }
            }

            return false;
        }
    }
}
