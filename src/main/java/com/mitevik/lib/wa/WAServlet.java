/*
 * Runs a script from the web application's WEB-INF/cgi directory, or from a configured root, as a
 * CGI/1.1 child process for each GET or POST request. The request's data is passed in environment
 * variables and its body on standard input. doGet builds the environment from COMMON_ENV plus
 * request fields and headers, starts the process and drains its error stream on a daemon thread.
 * HTTPHeaderInputStream ends the output at the first empty line, so the header lines can be read
 * as text and copied to the response before the remaining raw bytes are copied as the body. init
 * must set mCGIRoot before any request is served.
 */
package com.mitevik.lib.wa;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.servlet.TomcatStarter;
import com.mitevik.lib.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class WAServlet extends HttpServlet {

    /**
     * Base environment copied into every request's environment. It is filled once in the static
     * block and only read afterwards.
     */
    private static final Hashtable<String, String> COMMON_ENV =
        new Hashtable<String, String>(3);

    static {
        COMMON_ENV.put("SERVER_SOFTWARE", "L-Soft Tomcat");
        COMMON_ENV.put("GATEWAY_INTERFACE", "CGI/1.1");
        if (Util.isOSWindows()) {
            // The child gets only the variables in the env array, so SystemRoot is copied from
            // this process's environment on Windows.
            COMMON_ENV.put("SystemRoot", System.getenv().get("SystemRoot"));
        }
    }

    /**
     * Absolute directory that script paths are resolved against. It is set once in init.
     */
    private String mCGIRoot;

    public WAServlet() {
        super();
    }

    public void init() throws ServletException {
        super.init();
        mCGIRoot = getServletContext().getRealPath("/");
        // A real path of "/srv/app" becomes "/srv/app/", and after the next step
        // "/srv/app/WEB-INF/cgi".
        if (mCGIRoot.charAt(mCGIRoot.length() - 1) != File.separatorChar) {
            mCGIRoot = mCGIRoot + File.separator;
        }
        mCGIRoot = mCGIRoot + "WEB-INF" + File.separator + "cgi";
        if (TomcatStarter.sIniValues != null) {
            // An ini entry named "WA-CGIRoot." plus the context's display name replaces the
            // computed path, which is passed as the fallback.
            mCGIRoot = TomcatStarter.sIniValues.getIniString(
                "WA-CGIRoot." + getServletContext().getServletContextName(),
                mCGIRoot);
        }
    }

    protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws IOException {
        doGet(pRequest, pResponse);
    }

    protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws IOException {
        String servletPath = pRequest.getServletPath();
        // A servlet path of "/x.cgi" resolves to the file "x.cgi" directly under mCGIRoot.
        File cgiFile = new File(mCGIRoot, servletPath.substring(1)); // remove first '/'
        // A missing path or a directory gives a bare 404 with no body.
        if (!cgiFile.isFile()) {
            pResponse.setStatus(404);
            return;
        }

        String scriptName = pRequest.getContextPath() + pRequest.getServletPath();
        // Hashtable rejects null values, so every possibly-null request value goes through
        // nullToEmpty first.
        Hashtable env = new Hashtable();
        env.putAll(COMMON_ENV);
        String queryString = pRequest.getQueryString();
        env.put("QUERY_STRING", nullToEmpty(queryString));
        // With context "/wa", servlet path "/x.cgi" and query "a=1", this gives "/wa/x.cgi?a=1";
        // without a query it gives "/wa/x.cgi".
        env.put(
            "REQUEST_URI",
            scriptName + (queryString != null ? "?" + queryString : ""));
        env.put("SCRIPT_NAME", scriptName);
        env.put("SERVER_NAME", pRequest.getServerName());
        env.put("SERVER_PROTOCOL", pRequest.getProtocol());
        env.put("SERVER_PORT", String.valueOf(pRequest.getServerPort()));
        env.put("REQUEST_METHOD", pRequest.getMethod());
        env.put("PATH_INFO", servletPath);
        env.put("PATH_TRANSLATED", getServletContext().getRealPath(servletPath));
        env.put("REMOTE_HOST", pRequest.getRemoteHost());
        env.put("REMOTE_ADDR", pRequest.getRemoteAddr());
        env.put("AUTH_TYPE", nullToEmpty(pRequest.getAuthType()));
        env.put("REMOTE_USER", nullToEmpty(pRequest.getRemoteUser()));
        env.put("CONTENT_TYPE", nullToEmpty(pRequest.getContentType()));
        // An unknown or zero content-length is passed as an empty value.
        int contentLength = pRequest.getContentLength();
        env.put("CONTENT_LENGTH", (contentLength <= 0) ? "" : String.valueOf(contentLength));
        Enumeration headerNames = pRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String header = ((String) headerNames.nextElement()).toUpperCase();
            // Avoid exposing WA to the username and password of the user:
            if (!"AUTHORIZATION".equalsIgnoreCase(header)
                && !"PROXY-AUTHORIZATION".equalsIgnoreCase(header)) {
                // A header "user-agent" becomes HTTP_USER_AGENT. A repeated name keeps one value,
                // and getHeader returns only the first value.
                env.put("HTTP_" + header.replace('-', '_'), pRequest.getHeader(header));
            }
        }

        // The script runs with no arguments and only the env entries, with its own directory as
        // the working directory.
        Process cgiProcess = Runtime.getRuntime().exec(
            new String[] { cgiFile.getCanonicalPath() },
            hashToStringArray(env),
            cgiFile.getParentFile());
        // The error output is read in the background so the CGI never blocks on a full pipe.
        final InputStream cgiProcessErrors = cgiProcess.getErrorStream();
        Thread errorReader = new Thread() {
            public void run() {
                try {
                    while (cgiProcessErrors.read() != -1) {
                        // discard
                    }
                }
                catch (IOException ioe) {
                    // stream closed: nothing more to read
                }
            }
        };
        // Daemon, so this reader never keeps the JVM alive after the process output is gone.
        errorReader.setDaemon(true);
        errorReader.start();

        // Pass the request body to the CGI only if its length is known
        if (contentLength > 0) {
            BufferedOutputStream cgiProcessInput = new BufferedOutputStream(cgiProcess.getOutputStream());
            try {
                IOUtil.copyStreams(pRequest.getInputStream(), cgiProcessInput);
            }
            catch (IOException ioe) {
                // A failed body copy kills the child before the error is rethrown.
                cgiProcess.destroy();
                throw ioe;
            }
            finally {
                // Closing stdin gives the script end-of-file on its input.
                cgiProcessInput.close();
            }
        }
        InputStream cgiProcessOutput = cgiProcess.getInputStream();

        // The wrapper reports end of stream right after the blank line, so the BufferedReader
        // cannot read ahead into body bytes, which stay in cgiProcessOutput for the copy below.
        BufferedReader cgiHeadersReader =
            new BufferedReader(
                new InputStreamReader(new HTTPHeaderInputStream(cgiProcessOutput)));
        String line;
        while ((line = cgiHeadersReader.readLine()) != null) {
            // Ignore status lines like "HTTP/1.1 200 OK":
            if (line.startsWith("HTTP")) {
                continue;
            }

            // "Content-Type: text/html" splits into "Content-Type" and "text/html"; lines without
            // a colon are dropped.
            int separatorIndex = line.indexOf(':');
            if (separatorIndex >= 0) {
                String headerName = line.substring(0, separatorIndex).trim();
                String headerValue = line.substring(separatorIndex + 1).trim();
                if ("location".equalsIgnoreCase(headerName)) {
                    // redirect with "See Other":
                    pResponse.setStatus(303);
                }
                // addHeader is used, so headers the script repeats reach the client as several
                // values.
                pResponse.addHeader(headerName, headerValue);
            }
            // else: ignore invalid headers
        }

        // Copy the body, then wait until the CGI process has terminated
        while (true) {
            try {
                try {
                    // On later passes the stream is already at its end, so this copy and the drain
                    // return at once.
                    IOUtil.copyStreams(cgiProcessOutput, pResponse.getOutputStream());
                }
                finally {
                    while (cgiProcessOutput.read() != -1) {
                        // consume the rest
                    }
                }

                // exitValue throws IllegalThreadStateException while the child is still running,
                // which leads to a 500 ms wait and another pass.
                cgiProcess.exitValue();
                return;
            }
            // process still running: wait and retry
            catch (IllegalThreadStateException itse) {
                try { Thread.sleep(500); } catch (InterruptedException ie) {}
            }
        }
    }

    /**
     * Transforms a hash table into a String array where
     * each key/value is represented as a "key=value" string.
     */
    private String[] hashToStringArray(Hashtable pHash) throws NullPointerException {
        // Entries come out in Hashtable enumeration order, which is not insertion order.
        String[] envArray = new String[pHash.size()];
        Enumeration keys = pHash.keys();
        int i = 0;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) pHash.get(key);
            envArray[i++] = key + "=" + value;
        }
        return envArray;
    }

    private String nullToEmpty(String pString) {
        return (pString == null) ? "" : pString;
    }

    /**
     * Passes bytes through unchanged and tracks the last line-break bytes read. After the first
     * empty line it reports end of stream without reading further.
     */
    private static class HTTPHeaderInputStream extends InputStream {

        private InputStream mInput;
        private State mState;

        HTTPHeaderInputStream(InputStream pInput) {
            super();
            mInput = pInput;
            mState = State.STATE_CHARACTER;
        }

        /**
         * "A\r\n\r\n" runs CHARACTER, FIRST_CR, FIRST_LF, SECOND_CR, HEADER_END; the final '\n' is
         * still returned, and every later call returns -1. "A\n\n" ends the same way after
         * CHARACTER and FIRST_LF.
         */
        public int read() throws IOException {
            if (mState == State.STATE_HEADER_END) {
                return -1;
            }

            // A real end of input (-1) falls to the last branch and is returned as is.
            int c = mInput.read();

            if (c == '\n') {
                switch (mState) {
                case STATE_CHARACTER:
                    mState = State.STATE_FIRST_LF;
                    break;
                case STATE_FIRST_CR:
                    mState = State.STATE_FIRST_LF;
                    break;
                case STATE_FIRST_LF:
                case STATE_SECOND_CR:
                    // empty line: end of header
                    mState = State.STATE_HEADER_END;
                    break;
                }
            }
            else if (c == '\r') {
                switch (mState) {
                case STATE_CHARACTER:
                    mState = State.STATE_FIRST_CR;
                    break;
                case STATE_FIRST_CR:
                    // two consecutive CRs: end of header
                    mState = State.STATE_HEADER_END;
                    break;
                case STATE_FIRST_LF:
                    mState = State.STATE_SECOND_CR;
                    break;
                case STATE_SECOND_CR:
                    // two consecutive CRs (not part of regular CR LF-sequence);
                    // state remains the same
                    break;
                }
            }
            else {
                mState = State.STATE_CHARACTER;
            }

            return c;
        }

    }

    /**
     * STATE_CHARACTER means the last byte was not a line break. STATE_HEADER_END is final.
     */
    public enum State {

        STATE_CHARACTER,
        STATE_FIRST_CR,
        STATE_FIRST_LF,
        STATE_SECOND_CR,
        STATE_HEADER_END;

    }

}
