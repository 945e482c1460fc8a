/*
 * Accepts HTTP connections on one port and forwards ACME challenge GET requests to another host,
 * which is taken from the Referer header and must be on a fixed allow-list. The main loop accepts
 * each connection and reads its header on the listening thread. It rewrites the request line from
 * the Referer path and resolves the target. It then hands both sockets to a new
 * SimpleAcmeForwarder thread, which sends the header and copies the target's response back. Any
 * connection that is not handed off is closed in the main loop.
 */
package com.mitevik.lib.acme;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.TreeSet;

/**
 * Simple HTTP proxy that allows one port (80) to be forwarded to any other HTTP server to allow multiple servers to respond to ACME challenge requests.
 */
public class SimpleAcmeForwarder extends Thread {

    /**
     * Client connection; this thread owns it once started and closes it when run ends.
     */
    private Socket mFrom;
    /**
     * Connection to the target host on the target port; run closes it in the same way.
     */
    private Socket mTo;
    /**
     * Rewritten request header as ASCII bytes, sent to the target as it stands; only these bytes
     * are sent, no request body.
     */
    private byte[] mRequestData;

    /**
     * Each argument names a target host without the domain suffix. The loop only ends when
     * creating the listener fails or accept throws an error other than a reset.
     */
    public static void main(String... args) {
        // prepare list of allowed target hosts
        TreeSet<String> allowedHosts = new TreeSet<String>();
        // The suffix is appended directly, so it needs its leading dot, as in the default.
        String domain = System.getProperty("acmeforwarder.domain", ".company.example");
        int port = Integer.getInteger("acmeforwarder.port", 80);
        int targetPort = Integer.getInteger("acmeforwarder.targetPort", 80);
        for (String arg : args) {
            // Each argument is lowercased and given the domain suffix (acmeforwarder.domain). The Referer host is
            // matched against this set exactly and case-sensitively.
            allowedHosts.add(arg.toLowerCase() + domain);
        }
        System.out.println("Allowed target hosts:");
        for (String host : allowedHosts) {
            System.out.println(host);
        }

        // listen on port 80 (acmeforwarder.port)
        ServerSocket listener;
        try {
            listener = new ServerSocket(port);
            System.out.println("Listening on port " + port);
        }
        catch (IOException e) {
            System.out.println("Could not create ServerSocket on port " + port);
            return;
        }

        // main loop
        while (true) {

            Socket from;
            try {
                // wait for request
                from = listener.accept();
            }
            catch (IOException e) {
                // A reset reported by accept only skips that connection; any other accept error
                // ends main.
                if (e.getMessage() != null && e.getMessage().contains("reset by peer")) {
                    // ignore SocketException: Connection reset
                    continue;
                }

                // other exception, stop listening
                System.out.println("Error while waiting for socket requests");
                e.printStackTrace(System.out);
                return;
            }
            System.out.println("Request received, reading header");

            // main block
            Socket to = null;
            try {
                // read HTTP header from client
                String targetHost = null;
                // Collects every line after the request line, each ending in CRLF, including the
                // blank terminator line, so the forwarded header ends correctly when a blank line
                // was read.
                String header = "";
                try {
                    // HTTP server name is in the referer header:
                    // Referer: http://host.example/acme-challenge/<token>
                    BufferedReader fromReader = new BufferedReader(new InputStreamReader(from.getInputStream(), Charset.forName("ASCII")));
                    String requestLine = fromReader.readLine();
                    String line;
                    while ((line = fromReader.readLine()) != null) {
                        header += line + "\r\n";
                        if (line.isEmpty()) {
                            // finished reading header
                            break;
                        }
                        if (Util.startsWithIgnoreCase(line, "referer: ")) {
                            int httpPos = line.indexOf("http://");
                            int slashPos = line.indexOf('/', httpPos + "http://".length());
                            int challengePos = line.indexOf("acme-challenge/");
                            // Only a GET whose request line mentions acme-challenge and whose
                            // Referer has a host path before "acme-challenge/" picks a target;
                            // otherwise targetHost stays null and the request is not forwarded.
                            if (slashPos > -1 && challengePos > slashPos && requestLine != null
                                    && requestLine.startsWith("GET ") && requestLine.contains("acme-challenge")) {
                                // For the example Referer, targetHost becomes "web1.example", and
                                // "GET /acme-challenge HTTP/1.1" becomes "GET /acme-challenge/tok
                                // HTTP/1.1".
                                targetHost = line.substring(httpPos + "http://".length(), slashPos);

                                // replace "acme-challenge" in the request line by the referer's path from "acme-challenge/" on
                                requestLine = requestLine.replace("acme-challenge", line.substring(challengePos));

                                // put new GET line at top
                                header = requestLine + "\r\n" + header;
                            }
                        }
                    }
                }
                catch (IOException e) {
                    // continue with what has been read so far
                    System.out.println("ERROR - reading HTTP header");
                    e.printStackTrace(System.out);
                }

                // resolve hostname
                InetAddress targetAddress = null;
                // The exact string from the Referer must match an allow-list entry; a host that
                // differs only in case does not match.
                if (targetHost != null && allowedHosts.contains(targetHost)) {
                    try {
                        targetAddress = InetAddress.getByName(targetHost);
                    }
                    catch (UnknownHostException e) {
                        System.out.println("ERROR - resolving host: " + Util.getStackTrace(e));
                    }
                }

                if (targetAddress != null) {
                    System.out.println("Request for " + targetAddress);
                    try {
                        // open connection to server
                        to = new Socket(targetAddress, targetPort);
                        System.out.println("Success opening socket to target " + targetAddress + " on port " + targetPort);
                    }
                    catch (IOException e) {
                        System.out.println("ERROR - could not open socket to target " + targetAddress + " on port " + targetPort);
                        e.printStackTrace(System.out);
                    }

                    // Ownership of both sockets passes to the new thread. Nulling them keeps the
                    // finally block from closing connections that the thread still uses.
                    if (to != null) {
                        new SimpleAcmeForwarder(from, to, header.getBytes("ASCII")).start();
                        from = null;
                        to = null;
                    }
                }
                else {
                    System.out.println("No allowed host found in header. Host was: " + targetHost + "\r\nHeader:\r\n" + header);
                }
            }
            catch (UnsupportedEncodingException e) {
                // Charset.forName("ASCII") above and getBytes("ASCII") here rely on a charset that
                // every Java runtime must support.
                throw new Error(e); // ASCII needs to be supported
            }
            finally {
                // Closes a client whose request was rejected or could not be forwarded, so each
                // accepted socket is closed either here or by a forwarding thread.
                if (from != null) {
                    try {
                        from.close();
                    }
                    catch (IOException e) {
                        // ignore exception, already in cleanup
                    }
                }
                if (to != null) {
                    try {
                        to.close();
                    }
                    catch (IOException e) {
                        // ignore exception, already in cleanup
                    }
                }
            }
        }
    }

    private SimpleAcmeForwarder(Socket from, Socket to, byte[] requestData) {
        mFrom = from;
        mTo = to;
        mRequestData = requestData;
    }

    @Override
    public void run() {
        try {
            // send header and forward target server's response
            try {
                System.out.println("Sending Header:");
                System.out.println(new String(mRequestData, "ASCII"));
                System.out.println("--------------");
                // The header goes to the target first; the response is only read after the flush,
                // so the target gets the whole request before the copy starts.
                OutputStream os = mTo.getOutputStream();
                os.write(mRequestData);
                os.flush();
                System.out.println("Finished sending header to target");

                os = mFrom.getOutputStream();
                // The target's response is written to the client as it arrives, without parsing.
                IOUtil.copyStreams(mTo.getInputStream(), os);
                os.flush();
                System.out.println("Finished sending response to client");
            }
            catch (IOException e) {
                System.out.println("Error while transferring data: " + Util.getStackTrace(e));
            }
        }

        finally {
            // Both sockets are closed whether or not the transfer failed, so each handed-off
            // connection is released when this thread ends.
            try {
                mFrom.close();
            }
            catch (IOException e) {
                // ignore exception, already in cleanup
            }
            try {
                mTo.close();
            }
            catch (IOException e) {
                // ignore exception, already in cleanup
            }
        }
    }

}
