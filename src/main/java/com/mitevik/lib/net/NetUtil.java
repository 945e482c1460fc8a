package com.mitevik.lib.net;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.SSLFactoryProvider;
import org.json.JSONObject;
import com.mitevik.lib.servlet.ParameterDecodingServletRequest;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.TreeViewActionBase;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.ParseException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.jasper.JspC;

/**
 * This class provides common functionality for network-related operations.
 */
public class NetUtil {

    /**
     * Set by the first createLocalRMIRegistryWithNamedSockets call and never reset.
     */
    private static Registry sLocalRMIRegistry;

    private NetUtil() {
        // Empty constructor, this class is meant for static methods only
    }

    /**
     * Checks if a given hostname is valid. <b>Note</b> that this method DOES NOT resolve hostnames, it only checks
     * if the hostname string could be a real hostname (matches with LDH).
     * @param hostname A hostname string to be checked
     * @return True if the hostname is valid, false otherwise.
     */
    public static boolean isValidHostName(String hostname) {
        // A null hostname throws NullPointerException here.
        return isValidHostName(hostname, 
                0, 
                hostname.length());
    }

    /**
     * Checks if a given hostname is valid. <b>Note</b> that this method DOES NOT resolve hostnames, it only checks
     * if the hostname string could be a real hostname (matches with LDH).
     * @param hostname A CharSequence containing a hostname to be checked
     * @param start A start position from which hostname is checked in the given CharSequence
     * @param end An end position to which hostname is checked in the given CharSequence
     * @return True if the hostname is valid, false otherwise.
     */
    public static boolean isValidHostName(String hostname, int start, int end) {
        char ltr;
        char last = 0;
        boolean firstLabel = true;
        for (int i = start; i < end; i++) {
            ltr = hostname.charAt(i);
            if (firstLabel) {
                // The first character of each label must be an ASCII digit (48-57) or letter
                // (65-90, 97-122). This also rejects a leading dot and two dots in a row.
                if (ltr < 48 || (ltr > 57 && ltr  < 65) || (ltr > 90 && ltr < 97) || ltr > 122) {
                    return false;
                }
                firstLabel = false;
            }
            else if (ltr == '.') {
                // A label may not end with '-', and the whole name may not end with '.'.
                if (last == '-' || i == end - 1) {
                    return false;
                }
                firstLabel = true;
            }
            else if ((ltr < 48 && ltr != 45) || (ltr > 57 && ltr < 65) || (ltr > 90 && ltr < 97) || ltr > 122) {
                // Later characters may also be '-' (45). Anything else, such as '_' or a non-ASCII
                // character, is rejected.
                return false;
            }
            last = ltr;
        }

        // An empty range is invalid, and the last character may not be '-'.
        return end > start && hostname.charAt(end-1) != '-';
    }
    
    /**
     * Checks if a given string contains a valid IP address (either an IPv4 or IPv6 address)<b>Note</b> that this method 
     * DOES NOT resolve hostnames, it only checks if the string could be a real IP address.
     * @param ipAddress The string containing the IP address to be checked for validity.
     * @return True if the IP address is valid, false otherwise.
     */
    public static boolean isValidIPAddress(String ipAddress) {
        return isValidIPAddress(ipAddress,
                0,
                ipAddress.length());
    }

    /**
     * Checks if a given CharSequence contains a valid IP address (either an IPv4 or IPv6 address) <b>Note</b> that this 
     * method DOES NOT resolve hostnames, it only checks if the string could be a real IP address.
     * @param ipAddress A CharSequence containing the IP address to be checked for validity.
     * @param start A start position from which IP address is checked in the given CharSequence
     * @param end An end position to which IP address is checked in the given CharSequence
     * @return True if the IP address is valid, false otherwise.
     * @see NetUtil#isValidIPv6Address(String) 
     */
    public static boolean isValidIPAddress(String ipAddress, int start, int end) {
        // Any ParseException means invalid, and the parsed bytes are discarded.
        try {
            textIpAddressToBytes(ipAddress, start, end);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    /**
     * True only for text that parses to 16 bytes. IPv4 text and malformed text give false.
     */
    public static boolean isValidIPv6Address(String ipAddress) {
        return isValidIPv6Address(ipAddress, 0,
                ipAddress.length());
    }

    public static boolean isValidIPv6Address(String ipAddress, int start, int end) {
        try {
            return textIpAddressToBytes(ipAddress, 
                                        start, 
                                        end).length == 16;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Checks if given string is valid for baseURL preference.
     * @param baseURL special URL in the LUI preferences (http://host:[port]/)
     * @throws MalformedURLException in case given baseURL String is not a valid URL.
     */
    public static void validateBaseURL(String baseURL) throws MalformedURLException {
        // check valid URL

        if (baseURL.isEmpty()) { // No failure if it's empty, default will be used.
            return;
        }

        String hostAndPort;

        if (baseURL.startsWith("http://")) {
            hostAndPort = baseURL.substring(7);
        } else if (baseURL.startsWith("https://")) {
            hostAndPort = baseURL.substring(8);
        } else {
            hostAndPort = null;
        }
            
        // Check if http / https is supplied
        if (hostAndPort == null) {
            throw new MalformedURLException("Unsupported protocol");
        }

        int slashIndex = hostAndPort.indexOf('/');
        if (slashIndex > -1) {
            hostAndPort = hostAndPort.substring(0, slashIndex);
        }

        String port = null;
        // Find colon after the host part
        int portIndex = hostAndPort.lastIndexOf(':');
        if (portIndex > -1) {
            port = hostAndPort.substring(portIndex + 1);
            hostAndPort = hostAndPort.substring(0, portIndex);
        }

        boolean failedPort = false;
        try {
            if (port != null) {
                // An empty port after a trailing ':' fails parsing, and zero or negative ports are
                // rejected.
                failedPort = Integer.parseInt(port) <= 0;
            }
        } catch (NumberFormatException e) {
            failedPort = true;
        }
        if (failedPort) {
            throw new MalformedURLException("Illegal port number");
        }

        // A dotted IPv4 address passes because its labels are all digits. A bracketed IPv6 literal
        // does not.
        if (!isValidHostName(hostAndPort)) {
            throw new MalformedURLException("Invalid hostname");
        }
    }

    /**
     * The inet_pton functionality in Java
     * @param charSequence A string or another CharSequence comprising a presentation format IPv4 or IPv6 address
     * @return A bytearray of an IPv4 address (4 bytes) or an IPv6 address (16 bytes)
     * @throws ParseException
     */
    public static byte[] textIpAddressToBytes(CharSequence charSequence) throws ParseException {
        return textIpAddressToBytes(charSequence, 0, charSequence.length());
    }

    /**
     * The inet_pton functionality in Java
     * @param charSequence A string or another CharSequence comprising a presentation format IPv4 or IPv6 address
     * @param start A start position from which IP address is checked in the given CharSequence
     * @param end An end position to which IP address is checked in the given CharSequence
     * @return A bytearray of an IPv4 address (4 bytes) or an IPv6 address (16 bytes)
     * @throws ParseException
     */
    public static byte[] textIpAddressToBytes(CharSequence charSequence, int start, int end) throws ParseException {
        // An empty range is rejected before any scanning.
        if (start == end) {
            throw new ParseException("Incorrect IP-address syntax", 0);
        }
        byte[] bytes;
        char ltr;
        int i;
        for (i = start; i < end; i++) {
            ltr = charSequence.charAt(i);
            // The first '.' or ':' in the range decides the family. Text with a ':' before any '.'
            // is parsed as IPv6, and a dotted part later in it is rejected as a non-hex character.
            if(ltr == '.') {
                // Parse IPv4
                int segment = 0;
                int segmentNum = 0;
                bytes = new byte[4];
                for (int j = start; j < end; j++) {
                    ltr = charSequence.charAt(j);
                    if(ltr == '.') {
                        // Rejects a leading, trailing or doubled dot, a segment above 255, and a
                        // fourth dot.
                        if(segment > 255 || j == start || j == end-1 || charSequence.charAt(j-1) == '.' || segmentNum == 3) {
                            throw new ParseException("Incorrect IP-address syntax", 0);
                        }
                        // The cast keeps the low 8 bits, so 200 is stored as -56 and is read back
                        // with & 0xff.
                        bytes[segmentNum] = (byte) segment;
                        segment = 0;
                        segmentNum++;
                    }
                    else {
                        int num = ltr - '0';
                        if(num < 0 || num > 9) {
                            throw new ParseException("Incorrect IP-address syntax", 0);
                        }
                        segment = segment * 10 + num;
                    }
                }
                if(segment > 255 || segmentNum != 3) {
                    throw new ParseException("Incorrect IP-address syntax", 0);
                }
                bytes[segmentNum] = (byte) segment;
                return bytes;
            }
            else if (ltr == ':') {
                // Parse IPv6
                int colonCount = 0;
                for(int j = start; j < end; j++) {
                    if(charSequence.charAt(j) == ':') {
                        colonCount++;
                    }
                }
                // Bounds the separator count before any bytes are written, because the gap width
                // below is derived from it.
                if(colonCount < 2 || colonCount > 8) {
                    throw new ParseException("Incorrect IP-address syntax", 0);
                }
                int segment = 0;
                int segmentNum = 0;
                bytes = new byte[16];
                boolean gapUsed = false;
                for(int j = start; j < end; j++) {
                    ltr = charSequence.charAt(j);
                    if(ltr == ':') {
                        // With segmentNum at 7 the last group is being read, so another separator
                        // would leave no room to store it.
                        if(segment > 65535 || segmentNum == 7) {
                            throw new ParseException("Incorrect IP-address syntax", 0);
                        }
                        // A leading "::" also comes out right. The first ':' stores the empty
                        // segment as an explicit zero group and the gap adds the rest, so "::1"
                        // gives seven zero groups followed by 1.
                        if(j > 0 && charSequence.charAt(j-1) == ':') {
                            if(gapUsed) {
                                throw new ParseException("Incorrect IP-address syntax", 0);
                            }
                            gapUsed = true;
                            // Fills the groups that "::" stands for, 8 minus the colon count. For
                            // "1::2" (2 colons) group 0 holds 1, six zero groups follow and 2
                            // lands in group 7.
                            for(int k = 0; k < 8-colonCount; k++) {
                                bytes[segmentNum*2] = (byte) 0;
                                bytes[segmentNum*2+1] = (byte) 0;
                                segmentNum++;
                            }
                        }
                        else {
                            // Each group is stored big-endian, e.g. 0x20a0 becomes the bytes 0x20,
                            // 0xa0.
                            bytes[segmentNum*2] = (byte) ((segment >> 8) & 0xff);
                            bytes[segmentNum*2+1] = (byte) (segment & 0xff);
                            segmentNum++;
                        }
                        segment = 0;
                    }
                    else {
                        // Ltr must be a valid hex digit to enter this branch or the first character of an IPv6 zone identifier
                        ltr = Character.toLowerCase(ltr);
                        // A '%' is accepted only while the last group (index 7) is being read. The
                        // group value read so far is then stored below, and the zone text is not
                        // part of the result.
                        if(ltr < '0' || (ltr > '9' && ltr < 'a') || ltr > 'f') {
                            // Make sure it's not a zone identifier, an extended address like that is legal
                            // and we shouldn't throw an exception in that case
                            if(ltr == '%' && segmentNum == 7) {
                                // We found a zone identifier, the address is legal, but the text characters must be cut off
                                break;
                            }
                            else {
                                throw new ParseException("Incorrect IP-address syntax", 0);
                            }
                        }
                        // Digit value after lower-casing, e.g. 'B' gives 11.
                        segment = segment * 16 + (ltr < 'a' ? ltr - '0' : ltr - 'a' + 10);
                    }
                }
                if(segment > 65535) {
                    throw new ParseException("Incorrect IP-address syntax", 0);
                }
                bytes[segmentNum*2] = (byte) ((segment >> 8) & 0xff);
                bytes[segmentNum*2+1] = (byte) (segment & 0xff);
                return bytes;
            }
        }

        // Reached when the range holds neither '.' nor ':', e.g. "1234" or a plain hostname.
        throw new ParseException("Incorrect IP-address syntax", 0);
    }


    /**
     * The inet_ntop functionality in Java
     * @param bytes A bytearray of an IPv4 address (4 bytes) or an IPv6 address (16 bytes)
     * @return A presentation format IPv4 or IPv6 address
     */
    public static String byteIPAddressToText(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        // Any length other than 4 is read as IPv6 and needs at least 16 bytes.
        if(bytes.length == 4) { // This is IPv4
            builder.append(bytes[0] & 0xff)
                    .append('.')
                    .append(bytes[1] & 0xff)
                    .append('.')
                    .append(bytes[2] & 0xff)
                    .append('.')
                    .append(bytes[3] & 0xff);
        }
        else {
            for(int i = 0; i < 16; i += 2) {
                if(i > 0) {
                    builder.append(':');
                }
                // Groups print in lowercase hex without leading zeros or "::" compression, so ::1
                // prints as "0:0:0:0:0:0:0:1".
                builder.append(Integer.toHexString(((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff)));
            }
        }

        return builder.toString();
    }

    /**
     * Packs 4 address bytes big-endian into one int. IPv4IntToBytes does the reverse.
     */
    public static int IPv4BytesToInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 24
                | (bytes[1] & 0xff) << 16
                | (bytes[2] & 0xff) << 8
                | (bytes[3] & 0xff);
    }

    public static byte[] IPv4IntToBytes(int int4) {
        byte[] bytes = new byte[4];
        // Keeps the low 8 bits of each shift, so negative ints round-trip.
        bytes[0] = (byte)((int4 >> 24) & 0xff);
        bytes[1] = (byte)((int4 >> 16) & 0xff);
        bytes[2] = (byte)((int4 >> 8) & 0xff);
        bytes[3] = (byte)(int4 & 0xff);
        return bytes;
    }

    public static long[] IPv6BytesToTwoLongs(byte[] bytes) {
        // Each byte is widened to long before shifting, because an int shift distance is taken
        // modulo 32 and << 56 would act as << 24. The first long holds bytes 0-7 and the second
        // bytes 8-15, both big-endian.
        return new long[]{((long) (bytes[0] & 0xff)) << 56
                | ((long) (bytes[1] & 0xff)) << 48
                | ((long) (bytes[2] & 0xff)) << 40
                | ((long) (bytes[3] & 0xff)) << 32
                | ((long) (bytes[4] & 0xff)) << 24
                | ((long) (bytes[5] & 0xff)) << 16
                | ((long) (bytes[6] & 0xff)) << 8
                | ((long) (bytes[7] & 0xff)),
                    ((long) (bytes[8] & 0xff)) << 56
                | ((long) (bytes[9] & 0xff)) << 48
                | ((long) (bytes[10] & 0xff)) << 40
                | ((long) (bytes[11] & 0xff)) << 32
                | ((long) (bytes[12] & 0xff)) << 24
                | ((long) (bytes[13] & 0xff)) << 16
                | ((long) (bytes[14] & 0xff)) << 8
                | ((long) (bytes[15] & 0xff))};
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String RMI_REGISTRY_SOCKET_NAME = "RMI-Registry";

    /**
     * Creates an RMI Registry with named client socket factories. Use this method to create a connection to a
     * remote registry instead of using LocateRegistry.getRegistry directly.
     * @param host The hostname to where you want to connect
     * @param port The port to where you want to connect
     * @param sslFactoryProvider An SSL Factory Provider object that creates and configures SSL factories.
     *                           If SSL is not used, pass null as the third parameter.
     * @return The remote Registry object.
     * @throws RemoteException If for some reason connecting to the registry fails.
     */
    public static Registry getRemoteRMIRegistryWithNamedSockets(String host, int port,
                                                                SSLFactoryProvider sslFactoryProvider) 
            throws RemoteException {
        // Only whether a provider is given matters here. The provider object itself is not handed
        // to the socket factory.
        return LocateRegistry.getRegistry(host, port,
                new RMINamedClientSocketFactory(
                        RMI_REGISTRY_SOCKET_NAME, sslFactoryProvider != null));
    }

    /**
     * Creates an RMI Registry with named client and server socket factories. Use this method to create a Registry in
     * your application instead of using LocateRegistry.createRegistry directly.
     * @param port The port where you want to create your Registry
     * @param sslFactoryProvider An SSL Factory Provider object that creates and configures SSL factories.
     *                           If SSL is not used, pass null as the second parameter.
     * @return A handle to a local Registry instance.
     * @throws RemoteException If for some reason creating the registry fails.
     */
    public static Registry createLocalRMIRegistryWithNamedSockets(int port,
                                                                  SSLFactoryProvider sslFactoryProvider) 
            throws RemoteException {
        // Only the first call creates the registry. Later calls return it whatever port or
        // provider they pass.
        if (sLocalRMIRegistry == null) {
            sLocalRMIRegistry = LocateRegistry.createRegistry(port,
                    new RMINamedClientSocketFactory(
                            RMI_REGISTRY_SOCKET_NAME, sslFactoryProvider != null),
                    new RMINamedServerSocketFactory(
                            RMI_REGISTRY_SOCKET_NAME, sslFactoryProvider != null));
        }
        return sLocalRMIRegistry;
    }

    /**
     * @return A handle to the local registry, or null if no registry has been created.
     * @see NetUtil#createLocalRMIRegistryWithNamedSockets(int, SSLFactoryProvider)
     */
    public static Registry getLocalRMIRegistry() {
        return sLocalRMIRegistry;
    }

    /**
     * This convenience method first calls {@link NetUtil#getRemoteRMIRegistryWithNamedSockets}, then the method
     * Registry.lookup on that registry object.
     * @param host The hostname from which the remote object is requested
     * @param port The port to where you want to connect
     * @param name The name of the requested RMI object
     * @param sslFactoryProvider An SSL Factory Provider object that creates and configures SSL factories.
     *                           If SSL is not used, pass null as the fourth parameter.
     * @return A reference to the requested remote object
     * @throws RemoteException If for some reason looking up the object fails.
     * @throws NotBoundException If looking up of the requested object fails.
     * @see Registry#lookup(String)
     */
    public static Object lookupRMIObjectWithNamedSockets(String host, int port, String name,
                                                         SSLFactoryProvider sslFactoryProvider) 
            throws RemoteException, NotBoundException {
        return getRemoteRMIRegistryWithNamedSockets(host, port, sslFactoryProvider).lookup(name);
    }

    /**
     * This convenience method calls {@link NetUtil#lookupRMIObjectWithNamedSockets(String, int, String, SSLFactoryProvider)}
     * with values parsed from the URL.
     * @param url An RFC 2396 conformant rmi URI
     * @param sslFactoryProvider An SSL Factory Provider object that creates and configures SSL factories.
     *                           If SSL is not used, pass null as the second parameter.
     * @return A handle to the requested object
     * @throws RemoteException If for some reason looking up the object fails.
     * @throws NotBoundException If a requested object cannot be found with the returned Registry.
     * @throws MalformedURLException If the given rmi URI does not conform to the syntax.
     */
    public static Object lookupRMIObjectWithNamedSockets(String url, SSLFactoryProvider sslFactoryProvider)
            throws RemoteException, NotBoundException, MalformedURLException {
        ZParsedNamingURL data = parseURL(url);
        return lookupRMIObjectWithNamedSockets(data.mHost, data.mPort, data.mName, sslFactoryProvider);
    }

    /**
     * This convenience method calls {@link NetUtil#lookupRMIObjectWithNamedSockets(String, int, String, SSLFactoryProvider)}
     * with values parsed from the URL.
     * @param url An RFC 2396 conformant rmi URI
     * @param name The name of the requested remote object
     * @param sslFactoryProvider An SSL Factory Provider object that creates and configures SSL factories.
     *                           If SSL is not used, pass null as the third parameter.
     * @return A handle to the requested object
     * @throws RemoteException If looking up the object from the Registry fails.
     * @throws NotBoundException If a requested object cannot be found with the returned Registry
     * @throws MalformedURLException If the given rmi URI does not conform to the syntax.
     */
    public static Object lookupRMIObjectWithNamedSockets(String url, String name, SSLFactoryProvider sslFactoryProvider)
            throws RemoteException, NotBoundException, MalformedURLException {
        ZParsedNamingURL data = parseURL(url);
        return lookupRMIObjectWithNamedSockets(data.mHost, data.mPort, name, sslFactoryProvider);
    }

    /**
     * Parses an rmi URL into host, port and object name.
     * @param url the rmi URL to be parsed
     * @return parsed ZParsedNamingURL object
     * @throws MalformedURLException if the url is not a valid rmi URL
     */
    public static ZParsedNamingURL parseURL(String url) throws MalformedURLException {
        try {
            URI u = new URI(url);
            // Fragment, query and user info cannot be part of an RMI name, so each is rejected.
            if (u.getFragment() != null) {
                throw new MalformedURLException("invalid character, '#', in URL name: "+ url);
            } else if (u.getQuery() != null) {
                throw new MalformedURLException("invalid character, '?', in URL name: "+ url);
            } else if (u.getUserInfo() != null) {
                throw new MalformedURLException("invalid character, '@', in URL host: "+ url);
            } else {
                // if URL has scheme, it must be "rmi"
                String scheme = u.getScheme();
                // A URL without a scheme, such as "//host:1099/obj", is accepted.
                if (scheme != null && ! "rmi".equals(scheme)) {
                    throw new MalformedURLException("invalid URL scheme: "+ url);
                } else {
                    String name = u.getPath();
                    if (name != null) {
                        if (name.startsWith("/")) {
                            name = name.substring(1);
                        }
                        if (name.length() == 0) {
                            name = null;
                        }
                    }

                    // get host and port of URL
                    String host = u.getHost();
                    // A URI such as "//:2000/obj" has a registry-based authority, so both host and
                    // port are unset.
                    if (host == null) {
                        host = "";
                        int port = u.getPort();
                        if (port == -1) {
                            String auth = u.getAuthority();
                            if (auth != null) {
                                if (auth.startsWith(":")) {
                                    auth = "localhost" + auth;
                                    // Reparsing with "localhost" in front lets URI extract the
                                    // port, e.g. 2000, while host itself stays "".
                                    u = new URI(null, auth, null, null, null);
                                }
                            }
                        }
                    }

                    int port = u.getPort();

                    // assign default RMI port if none specified
                    if (port == -1) {
                        // 1099 is the standard RMI registry port.
                        port = Registry.REGISTRY_PORT;
                    }

                    return new ZParsedNamingURL(host, port, name);
                }
            }
        } catch (URISyntaxException ex) {
            // initCause returns Throwable, hence the cast back.
            throw (MalformedURLException)(new MalformedURLException("invalid URL string: " + url)).initCause(ex);
        }
    }

    /**
     * Immutable result of parseURL. mName may be null and mHost may be "".
     */
    public static class ZParsedNamingURL {
        public final String mHost;
        public final int mPort;
        public final String mName;

        ZParsedNamingURL(String host, int port, String name) {
            mHost = host;
            mPort = port;
            mName = name;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Tries to do a HTTP GET against the provided URL via an HttpURLConnection. If the response code for performing
     * a GET with the given URL is 200, e.g. everything is OK, then the returned result is converted to a String
     * object with the given character encoding and returned as a return value. If the connection fails for some reason,
     * an exception is thrown. Also a 404 or 500, etc error might throw an exception, just basically note that this
     * method only succeeds if the response code for GETting the url is 200 exactly.
     * @param url The URL you want to try getting. Must be an URL that accepts an HTTP GET request.
     * @param encoding the character encoding for decoding the response.
     * @return The response to the query as a String object.
     */
    @NotNull
    public static String getResultFromURL(@NotNull URL url, @NotNull String encoding) throws IOException, HttpURLConnectionException {
        return getResultFromURLConnection((HttpURLConnection) url.openConnection(), encoding, null);
    }

    /**
     * Tries to do a HTTP GET against the provided URL via an HttpURLConnection. If the response code for performing
     * a GET with the given URL is 200, e.g. everything is OK, then the returned result is converted to a String
     * object with the given character encoding and returned as a return value. If the connection fails for some reason,
     * an exception is thrown. Also a 404 or 500, etc error might throw an exception, just basically note that this
     * method only succeeds if the response code for GETting the url is 200 exactly.
     * @param connection The connection object you want to get data from. The GET request will be performed against it.
     * @param encoding the character encoding for decoding the response.
     * @return The response to the query as a String object.
     */
    @NotNull
    public static String getResultFromURLConnection(@NotNull HttpURLConnection connection, @NotNull String encoding)
            throws IOException, HttpURLConnectionException {
        return getResultFromURLConnection(connection, encoding, null);
    }

    /**
     * Get results from a POST request to given URL.
     * Tries to do a HTTP POST against the provided URL via an HttpURLConnection. Expects JSON data to be posted as the
     * JSON data object. If the response code for performing a POST with the given URL is 200, e.g. everything is OK,
     * then the returned result is converted to a String object with the given character encoding and returned as a
     * return value. If the connection fails for some reason, an exception is thrown. Also a 404 or 500, etc error might
     * throw an exception, just basically note that this method only succeeds if the response code is 200 exactly.
     *
     * @param url the URL from which results are retrieved.
     * @param encoding the character encoding for decoding response.
     * @param data JSON data to be posted to the request.
     * @return the response to the query as a String object.
     * @throws IOException in case of server error.
     * @throws HttpURLConnectionException in case HTTP status code is not 200 (=OKAY).
     */
    @NotNull
    public static String getResultFromURL(@NotNull URL url, @NotNull String encoding, JSONObject data) throws IOException, HttpURLConnectionException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);

        // Writing the body connects the request, and the stream is closed before the response code
        // is read.
        try(OutputStream os = conn.getOutputStream()) {
            // The body is always UTF-8, and the encoding parameter only decodes the response. A
            // null data throws NullPointerException here.
            byte[] input = data.toString().getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        return getResultFromURLConnection(conn, encoding, null);
    }

    /**
     * Reads the body of a 200 response in the given encoding. A null locale sends no
     * Accept-Language header.
     */
    @NotNull
    public static String getResultFromURLConnection(@NotNull HttpURLConnection connection, @NotNull String encoding,
                                                    Locale locale) throws IOException, HttpURLConnectionException {
        // Request headers must be set before getResponseCode connects. A locale can therefore only
        // be passed with a connection that is not yet connected, e.g. not after a body was
        // written.
        if (locale != null) {
            // Three-letter ISO codes are used, e.g. Locale.GERMANY gives "deu-DEU".
            String iso3lang = locale.getISO3Language();
            String iso3country = locale.getISO3Country();
            String acceptedLangs = iso3lang + "-" + iso3country;

            // Add locale to the request header
            connection.setRequestProperty("Accept-Language", acceptedLangs);
        }

        String errorMsg = null;
        // Any status other than exactly 200, including other 2xx codes, ends in
        // HttpURLConnectionException.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream inStream = connection.getInputStream()) {
                return IOUtil.readStringData(inStream, encoding);
            }
        } else {
            // The error stream may be null when the server sent no body.
            try (InputStream errorStream = connection.getErrorStream()) {
                if (errorStream != null) {
                    errorMsg = IOUtil.readStringData(errorStream, encoding);
                }
            } catch (IOException ignored) {
                // Reading the error body is best effort only
            }

            throw new HttpURLConnectionException(connection.getResponseCode(), connection.getResponseMessage(), errorMsg,
                    connection.getURL());
        }
    }

    /**
     * Returns Base64 encoded byte representation of the file located in the application context given by
     * a resource path. This is mainly used for embedding images straight into the HTML as an URL attribute,
     * so that you don't have to make a separate URL query to fetch the image.
     * @return Base64-encoded data of the image file
     * @throws InternalServerException If the IO fails
     */
    public static String getBase64ImageData(String resourcePath) throws InternalServerException {
        try {
            InputStream is = LUIMain.getContext().getResourceAsStream(resourcePath);
            return Base64.getEncoder().encodeToString(IOUtil.readByteData(is));
        } catch (IOException e) {
            throw new InternalServerException("Unable to retrieve bas64 image data for path " + resourcePath);
        }
    }

    /**
     * Loads a resource from the webapp context (like an image or configuration file) as a UTF-8 encoded string.
     * @param resourcePath The path to the data resource
     * @return The resource data contents as a string object
     * @throws IOException If the IO fails
     */
    public static String getTextFromResourcePath(String resourcePath) throws IOException {
        InputStream in = LUIMain.getContext().getResourceAsStream(resourcePath);
        return IOUtil.readStringData(in, "UTF-8");
    }

    /**
     * This method simulates "entering an URL into the address bar" in direct client-server architecture.
     * This method creates a fake web server request that executes a given JSP file on the server instance with the
     * given parameters, and returns its output.
     *
     * @param pageName the name of JSP file from which content is retrieved.
     * @param parameters the array containing pairs for name and value of the parameters to be added to JSP query.
     * @param request reference to the original {@link HttpServletRequest} from which the valid session as well as
     *      request parameters are fetched.
     * @param servletContext the servlet context.
     * @return the JSP page output as a String.
     * @throws InternalServerException if JSP page cannot be properly retrieved.
     */
    public static String getResultFromJSP(String pageName, InternalJSPRequest.Parameters parameters,
                                          @NotNull HttpServletRequest request, ServletContext servletContext,
                                          IconTag.SVGWriter svgWriter) throws InternalServerException {
        return getResultFromJSP(pageName, parameters, svgWriter, LoginAction.getLocale(request.getSession()),
                                request, servletContext);
    }

    /**
     * Retrieve result, i.e. the page content, of a JSP file.
     *
     * @param pageName name of the JSP file from which content is retrieved.
     * @param parameters array that specificies parameter (name, value) pairs to be added to the query.
     * @param svgWriter object that is passed to the servlet that allows JSPs to convert icons into SVG format.
     * @param locale requested locale for retrieving the page content.
     * @param servletContext servlet context to create JSP "servlet".
     * @return the page content as String.
     * @throws InternalServerException if JSP page cannot be properly retrieved.
     */
    public static String getResultFromJSP(String pageName, InternalJSPRequest.Parameters parameters,
                                          IconTag.SVGWriter svgWriter,
                                          Locale locale, @Nullable HttpServletRequest request,
                                          @NotNull ServletContext servletContext) throws InternalServerException {
        try {
            Servlet servlet = getServletForJSP(pageName, servletContext);

            SimpleWriteToStringResponse basicServletResponse = new SimpleWriteToStringResponse();

            servlet.service(new InternalJSPRequest(pageName, parameters, locale, svgWriter, request, servletContext),
                            basicServletResponse);

            // Each call initialises and destroys its own instance, so no servlet state carries
            // over between calls.
            servlet.destroy();

            return basicServletResponse.getStringWriter().toString();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException |
                 IllegalAccessException | ServletException | IOException | RuntimeException | Error e) {
            // RuntimeException and Error are wrapped as well, so callers only ever see
            // InternalServerException with the cause attached.
            throw new InternalServerException("Unable to get text for JSP path " + pageName, e);
        }
    }

    /**
     * Creates an instance of a HTTP servlet from class based on the JSP file name. In tomcat, this class/object
     * is created from JSP files after the first compilation and they are cached in the work directory.
     *
     * @param pageName name of the JSP file for which servlet is created.
     * @param servletContext servlet context to create JSP "servlet".
     * @return a servlet handling JSP file content.
     *
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ServletException
     */
    private static Servlet getServletForJSP(String pageName, ServletContext servletContext)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            ServletException, NoSuchMethodException, InvocationTargetException {
        // Build the generated JSP class name; the underscore in "_default" is encoded as "_005fdefault".
        String className = "org.apache.jsp" + pageName.replace('.', '_').replace('/', '.');
        // For example "/pages/tree.jsp" becomes "org.apache.jsp.pages.tree_jsp". pageName must
        // start with '/', or the package and class name run together.
        final String finalClassName = className.replace("_default", "_005fdefault");

        // jspClass stays null unless assertions are enabled, in which case the assert assigns the
        // development build. The comparison with NetUtil.class always holds because the result is
        // a JSP class or null, so the assert itself never fails.
        Class<?> jspClass = null;

        // Only runs with assertions enabled: recompiles the JSP when in development environment.
        assert (jspClass = getClassForJSPInDevelopment(pageName, finalClassName, servletContext)) != NetUtil.class;

        if (jspClass == null) {
            // Loaded through NetUtil's own class loader, so the compiled JSP class must be visible
            // to it.
            jspClass = Class.forName(finalClassName);
        }

        // A new servlet instance is created on every call, so the class needs a public no-argument
        // constructor.
        Servlet res =  (Servlet) jspClass.getDeclaredConstructor().newInstance();

        // The servlet is given only the context. Its name, init parameters and parameter names are
        // all null.
        res.init(new ServletConfig() {
            @Override
            public String getServletName() {
                return null;
            }

            @Override
            public ServletContext getServletContext() {
                return servletContext;
            }

            @Override
            public String getInitParameter(String name) {
                return null;
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return null;
            }
        });

        return res;
    }

    /**
     * In case we are in development environment, this method compiles the JSP file into a class, so that JSP updates
     * take effect immediately, and loads that class.
     * This is only called while assertions are enabled.
     * @return Class<?> returns class object to instantiate a servlet. Returns null if not in Development Environment.
     * @throws ClassNotFoundException
     */
    @Nullable
    private static Class<?> getClassForJSPInDevelopment(@NotNull String pageName, @NotNull final String className,
                                                        ServletContext servletContext) throws ClassNotFoundException {

        if (DevelopmentUtilLib.isDevelopmentEnvironment()) {
            // Both paths come from system properties. Sources are read from the webapp home plus
            // the context path, and classes go under the container's work directory.
            String tomcatHome = System.getProperty("catalina.base");
            String projectDir = System.getProperty("mitevik.erlangen.webapps.home");

            JspC jspCompiler = new JspC();
            String contextPath = servletContext.getContextPath();
            jspCompiler.setUriroot( projectDir + contextPath);
            jspCompiler.setOutputDir(tomcatHome + "/work" + contextPath);
            jspCompiler.setCompiler("modern");
            // This sets source and target Java VM for modern compiler
            jspCompiler.setCompilerSourceVM("17");
            jspCompiler.setCompilerTargetVM("17");
            // Compiles only the requested page, with caching off, and stops on the first compile
            // error.
            jspCompiler.setJspFiles(pageName);
            jspCompiler.setCaching(false);
            jspCompiler.setCompile(true);
            jspCompiler.setFailOnError(true);
            jspCompiler.execute();

            // A fresh loader is created on every call. A loader cannot define the same class
            // twice, so a reused one could not pick up a recompiled JSP.
            class TemporaryJspClassLoader extends ClassLoader {
                @Override
                public Class<?> loadClass(String name) throws ClassNotFoundException {
                    // Classes other than the compiled JSP are loaded the regular way
                    if (!name.startsWith(className)) {
                        // The prefix also matches nested classes of the JSP, e.g. className +
                        // "$1". All other classes go to the parent, which for the no-argument
                        // ClassLoader constructor is the system class loader.
                        return super.loadClass(name);
                    }

                    try {
                        // Same location JspC wrote to: the work directory, then the context path,
                        // then the package path.
                        String classPath = tomcatHome + "/work" + contextPath + "/" + name.replace(".", "/") + ".class";
                        File classFile = new File( classPath);
                        byte[] classData = IOUtil.readByteData(classFile);

                        return defineClass(name, classData, 0, classData.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException("Could not load class " + className, e);
                    }
                }
            }
            TemporaryJspClassLoader cl = new TemporaryJspClassLoader();
            return cl.loadClass(className);
        }
        return null;
    }

    /**
     * Obtains a local URL, does not conduct auto-detection for LRA. This method should only be used to access
     * internal pages and content and not auto-detection compatible pages in LRA mode. In LRA mode you should always
     * use auto-detection.
     * @param pageName page from which content is retrieved.
     * @param request reference to original request.
     * @param response reference to original response.
     * @param servletContext reference to servletContext.
     * @return the result of query as string.
     */
    public static String getResultFromURL(String pageName, HttpServletRequest request, HttpServletResponse response,
                                          ServletContext servletContext) throws UnableToGetResponseFromURLException {
        // The counter is copied only when the incoming request has one and the page does not
        // already carry it.
        String userSequenceCounter = request.getParameter("userActionSequenceCounter");
        if (userSequenceCounter != null && !pageName.contains("userActionSequenceCounter")) {
            // Add " session sequence number" into the query
            StringBuilder url = new StringBuilder(pageName);
            // For counter 5, "/tree.do" gives "/tree.do?userActionSequenceCounter=5" and
            // "/tree.do?a=1" gives "/tree.do?a=1&userActionSequenceCounter=5".
            url.append(pageName.contains("?") ? '&' : '?').append("userActionSequenceCounter=").append(userSequenceCounter);
            pageName = url.toString();
        }

        ByteArrayServletResponse byteArrayServletResponse =
                new ByteArrayServletResponse(true, response);
        String result = writeResultToResponse(pageName, request, servletContext, byteArrayServletResponse);

        // Resolve LRA redirects
        if (result.startsWith("$$$MITEVIK-REDIRECT$$$")) {
            // The redirect target carries the context path, which the dispatcher must not get.
            // With context "/app", "$$$MITEVIK-REDIRECT$$$/app/page.do" becomes "/page.do".
            String redirPage = result.substring("$$$MITEVIK-REDIRECT$$$".length()
                    + request.getContextPath().length()).trim();
            redirPage = response.encodeRedirectURL(redirPage);
            // The redirect target goes through the same counter handling and may redirect again.
            result = getResultFromURL(redirPage, request, response, servletContext);
        }
        return result;
    }

    /**
     * Returns "" instead of throwing when the request's sequence counter is not valid.
     */
    private static String writeResultToResponse(String pageName, HttpServletRequest request,
                                                ServletContext servletContext, ByteArrayServletResponse byteArrayServletResponse)
            throws UnableToGetResponseFromURLException {
        // Make sure querying a page is inside the current sequence number, may be redundant in certain scenarios
        if (TreeViewActionBase.isCounterInRequestValid(request)) {
            // Forward the original, undecoded request
            if (request instanceof ParameterDecodingServletRequest) {
                request = ((ParameterDecodingServletRequest) request).getOriginalRequest();
            }

            try {
                servletContext.getRequestDispatcher(pageName).forward(request, byteArrayServletResponse);
            } catch (ServletException | IOException e) {
                throw new UnableToGetResponseFromURLException(e);
            }
            if (byteArrayServletResponse.getmStatusCode() == 200) {
                return byteArrayServletResponse.getResult();
            } else if (byteArrayServletResponse.getmStatusMessage() != null) {
                // The status message is URL-decoded before it goes into the exception text.
                throw new UnableToGetResponseFromURLException(byteArrayServletResponse.getmStatusCode(),
                        Util.decodeURLString(byteArrayServletResponse.getmStatusMessage()));
            } else {
                // If a status message was not sent in the internal query, we clearly don't have any details
                // to report about the error, just the status code
                throw new UnableToGetResponseFromURLException(byteArrayServletResponse.getmStatusCode());
            }
        } else {
            return "";
        }
    }

    /**
     * An exception class that represents something that can go wrong when doing {@link #getResultFromURL(String, HttpServletRequest, HttpServletResponse, ServletContext)}.
     * This can happen when the query to the server fails or the queried page has a non-200 response code.
     */
    public static class UnableToGetResponseFromURLException extends Exception {
        public UnableToGetResponseFromURLException(Exception e) {
            super(e);
        }

        public UnableToGetResponseFromURLException(int httpErrorCode) {
            super("HTTP error code " + httpErrorCode + " received in URL response");
        }

        public UnableToGetResponseFromURLException(int httpErrorCode, String errorMessage) {
            super("HTTP error code " + httpErrorCode + " received in URL response, server-side problem was: " + errorMessage);
        }
    }

    /**
     * This method checks that two URLs are conforming to same requirements. The important part in LUI URLs is the
     * correct parameters in the query part. This method will parse them and then compare them.
     *
     * @param url1 first url to be checked.
     * @param url2 second url to be checked.
     * @return true if URLs are equal, false otherwise.
     */
    public static boolean areURLsEqual(URL url1, URL url2) {
        URL url1stripped = stripParameters(url1);
        URL url2stripped = stripParameters(url2);

        // The literal host strings are compared first, so differing hosts never reach URL.equals,
        // which may resolve host names. The query maps are compared last, so parameter order does
        // not matter.
        return (url1stripped.getHost().equals(url2stripped.getHost())) && (url1stripped.equals(url2stripped)) &&
                (parseURLParameters(url1.getQuery()).equals(parseURLParameters(url2.getQuery())));
    }

    /**
     * Adds session ID, in short - it's like the current session cookie appended into the URL string.
     * @param url The target URL.
     * @param mySession current session
     * @return url with the current JSESSION ID
     */

    public static String addSessionID(String url,  HttpSession mySession) {
        // An id already in the URL is kept, and mySession is only read otherwise.
        if (url.contains(";jsessionid=")) {
            return url;
        } else {
            int questionPlaceUrl = url.indexOf('?');
            String newURL;
            if (questionPlaceUrl == -1) {
                newURL = url + ";jsessionid=" + mySession.getId();
            } else {
                String prefix = url.substring(0, questionPlaceUrl);
                // The id goes before the query, e.g. "/p.do?x=1" becomes
                // "/p.do;jsessionid=<id>?x=1".
                prefix += ";jsessionid=" +mySession.getId() + url.substring(questionPlaceUrl);
                newURL = prefix;
            }

            return newURL;
        }
    }


    /**
     * Strips parameters from an URL, that is, returns a clone of the input where the query parameters have
     * been removed; the #hash part is kept. This is important so that the URLs can be compared without their
     * query parameters.
     * @param url input URL
     * @return output URL where the get query parameter part has been removed.
     */
    public static URL stripParameters(URL url) {
        StringBuilder res = new StringBuilder();

        res.append(url.getProtocol()).append(':');

        // A missing or empty authority adds no "//".
        if (url.getAuthority() != null && (!url.getAuthority().isEmpty())) {
            res.append("//").append(url.getAuthority());
        }

        if (url.getPath() != null) {
            res.append(url.getPath());
        }

        if (url.getRef() != null) {
            res.append('#').append(url.getRef());
        }

        try {
            // Rebuilt only from parts of a URL that already parsed.
            return new URL(res.toString());
        } catch (MalformedURLException e) {
            // It should never be possible to construct a malformed URL from an URL which didn't throw an exception..
            throw new Error(e);
        }
    }

    /**
     * Parses the URL query parameters into a keyset. This is useful for comparing URLs on basis of parameters, the
     * query string in parsed form is ordering independent.
     *
     * @param query the query entered in URL.
     * @return key-value pairs retrieved from query.
     */
    public static HashMap<String, String> parseURLParameters(String query) {
        HashMap<String, String> res = new HashMap<>();

        if (query != null) {
            // Empty tokens from "&&" are skipped, and values stay percent-encoded. A repeated key
            // keeps its last value.
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int eqPos = token.indexOf('=');
                // Only the first '=' splits, so "a=b=c" maps a to "b=c". A bare "a" maps to "",
                // the same as "a=".
                if (eqPos > -1) {
                    String key = token.substring(0, eqPos);
                    String value = token.substring(eqPos + 1);
                    res.put(key, value);
                } else {
                    // Just a single parameter with no value
                    res.put(token, "");
                }
            }
        }

        return res;
    }

    /**
     * Copies the query parameters of url into a Parameters object. A URL without a query gives an
     * empty one.
     */
    public static InternalJSPRequest.Parameters getParameters(@NotNull URL url) {
        HashMap<String, String> params = parseURLParameters(url.getQuery());

        InternalJSPRequest.Parameters res = new InternalJSPRequest.Parameters();
        for (String name : params.keySet()) {
            res.put(name, params.get(name));
        }
        return res;
    }

    /**
     * Gets all locally available IP addresses as strings.
     * @return Vector of IP addresses as Strings.
     */
    @NotNull
    public static Vector<String> getLocalIPAddresses(boolean includeIPv4, boolean includeIPv6) throws SocketException {
        Vector<String> addresses = new Vector<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            Enumeration<InetAddress> inetAddresses = interfaces.nextElement().getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress inetAddress = inetAddresses.nextElement();
                // Loopback addresses are never included, and passing false for both flags gives an
                // empty vector.
                if (!inetAddress.isLoopbackAddress()
                        && ((includeIPv4 && inetAddress instanceof Inet4Address)
                        || (includeIPv6 && inetAddress instanceof Inet6Address))
                    ) {
                    String ipAddress = inetAddress.getHostAddress();
                    // Cuts the zone suffix of a scoped IPv6 address, e.g. "fe80:0:0:0:1%2" becomes
                    // "fe80:0:0:0:1".
                    int indexOf = ipAddress.indexOf('%');
                    if (indexOf > -1) {
                        ipAddress = ipAddress.substring(0, indexOf);
                    }
                    addresses.add(ipAddress);
                }
            }
        }
        return addresses;
    }

    /**
     * Carries the status code, status text, any error body and the URL of a non-200 HTTP response.
     */
    public static class HttpURLConnectionException extends Exception {
        public final int mResponseCode;
        public final String mResponseMessage;
        public final String mErrorMessage;
        public final URL mURL;

        public HttpURLConnectionException(int responseCode, String responseMessage, String errorMessage, URL url) {
            mResponseCode = responseCode;
            mResponseMessage = responseMessage;
            mErrorMessage = errorMessage;
            mURL = url;
        }

        @Override
        public String getMessage() {
            // The error body is appended after a "---" line only when it is non-empty.
            return "Error " + mResponseCode + " (" + mResponseMessage + ") when accessing " + mURL +
                    ((mErrorMessage != null && !mErrorMessage.isEmpty()) ? ("\r\n---\r\n" + mErrorMessage) : "");
        }
    }
}
