package com.mitevik.lib.servlet;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.store.EventDeviceType;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;

import nl.basjes.parse.useragent.UserAgentAnalyzer;

public class ServletUtil {
    /**
     * Windows linebreak (carriage return - line feed).
     */
    public static final String WINDOWS_LINEBREAK = "\r\n";
    /**
     * Line feed linebreak used for non-Windows clients.
     */
    public static final String OTHER_LINEBREAK = "\n";

    private ServletUtil() {
    }

    /**
     * Turns a "ASCII" string to UTF string. The low byte of each character is taken as a byte value, and the resulting bytes are
     * decoded as a UTF8 string.
     *
     * @param aString coded UTF8 string as a "ASCII" data type
     * @return readable UTF8 string
     */
    public static String decodePseudoUTFString(String aString) {
        // Each char is taken as one byte, as happens when UTF-8 bytes were read as ISO-8859-1.
        // Only the low 8 bits are kept, so any char above 0xFF loses its high byte.
        byte[] bytes = new byte[aString.length()];

        for(int i = 0; i < bytes.length; i++) {
            // The cast keeps the low byte only. For example, "Ã©" (0xC3, 0xA9) becomes the two
            // bytes that decode to "é".
            bytes[i] = (byte) aString.charAt(i);
        }

        // This constructor replaces invalid UTF-8 sequences with U+FFFD rather than throwing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Transforms given request parameter into enum with specified type. If parameter is not set, throws an Exception.
     *
     * <p>Examples:<br>request.getParameter("column")
     *
     * <p>Never returns null.
     *
     * @param aParamName   parameter name
     * @param <T>          enum type
     * @param aEnumClass   enum class (have to pass since can't cast to abstract enum type.
     * @param aHttpRequest request
     * @return T
     * @throws InvalidUsageException if request parameter is not set or enum instance is not found
     */
    @NotNull
    public static <T extends Enum<T>> T getRequestEnum(
        @NotNull final Class<T> aEnumClass,
        @NotNull final String aParamName,
        @NotNull final HttpServletRequest aHttpRequest
    ) throws InvalidUsageException {
        // Null here can only mean the parameter is absent, because an unknown value has already
        // thrown inside the optional variant.
        T result = getRequestEnumOptional(aEnumClass, aParamName, aHttpRequest);
        if (result == null) {
            throw new InvalidUsageException();
        }
        return result;
    }

    /**
     * Transforms given request parameter into enum with specified type. <p>Examples:<br>request.getParameter("column")
     *
     * <p>Can return null.
     *
     * @param aParamName   parameter name
     * @param <T>          enum type
     * @param aEnumClass   enum class (have to pass since can't cast to abstract enum type.
     * @param aHttpRequest request
     * @return T or null if there is no parameter
     * @throws com.mitevik.lib.struts.InvalidUsageException if enum instance is not found
     */
    @Nullable
    public static <T extends Enum<T>> T getRequestEnumOptional(
        @NotNull final Class<T> aEnumClass,
        @NotNull final String aParamName,
        @NotNull final HttpServletRequest aHttpRequest
    ) throws InvalidUsageException {

        String paramString = aHttpRequest.getParameter(aParamName);
        if (paramString == null) {
            // optional
            return null;
        }

        try {
            // The constant name must match exactly, including case. An empty value also fails and
            // becomes InvalidUsageException.
            return Enum.valueOf(aEnumClass, paramString);
        } catch (IllegalArgumentException e) {
            throw new InvalidUsageException();
        }
    }

    /**
     * @param aUserAgent user agent string
     * @return currently used client line feed
     */
    public static String determineClientLinebreak(String aUserAgent) {
        // Without a User-Agent header, the server's own line separator is used.
        if (aUserAgent == null) {
            return System.getProperty("line.separator");
        } else if (aUserAgent.toLowerCase().contains("windows")) {
            return WINDOWS_LINEBREAK;
        } else {
            return OTHER_LINEBREAK;
        }
    }

    /**
     * @param aHttpRequest servlet request
     * @return client line feed, determined from the user agent header of the request
     */
    public static String determineClientLinebreak(HttpServletRequest aHttpRequest) {
        return determineClientLinebreak(aHttpRequest.getHeader("user-agent"));
    }

    /**
     * Including get parameters (like FooServlet?id=56&op=z )
     *
     * @return  URL of this HTTP servlet including all o the GET parameters (like /lssp/FooServlet?id=56&op=z )
     */
    public static String getServletPathWithParams(HttpServletRequest aHttpRequest) {
        return aHttpRequest.getServletPath() + getRequestParams(aHttpRequest);
    }

    /**
     * @return  Returns GET parameters (like /lssp/FooServlet?id=a&op=z ) as a string starting with '?'.
     */
    public static String getRequestParams(HttpServletRequest aHttpRequest) {
        // Yields an empty string when there are no parameters, so appending it to a servlet path
        // leaves the path unchanged.
        StringBuilder s = new StringBuilder();

        boolean parameterNotSet = true;

        // Per the servlet API, this map also holds form body parameters of a POST, not only the
        // query string.
        Map<String,String[]> params = aHttpRequest.getParameterMap();
        for (String param : params.keySet()) {
            for (String value : params.get(param)) {
                // The first value gets '?' and every later one gets '&'. A parameter with several
                // values is written once per value.
                s.append(parameterNotSet ? '?' : '&');
                // An empty value writes the bare name, so "flag=" comes out as "flag".
                if (value.isEmpty()) {
                    s.append(param);
                } else {
                    // Only values are URL-encoded; names are appended as they stand.
                    s.append(param).append('=').append(Util.encodeURLString(value));
                }
                parameterNotSet = false;
            }
        }

        return s.toString();
    }

    /**
     * Appends a parameter to an url.
     *
     * <p>Example: addParamToURL("?param=val", "user", "value") returns: "?param=val&user=value" Example: addParamToURL("?param=val",
     * "flag", null) returns: "?param=val&flag"
     *
     * @param aURL              url
     * @param aParameterName    parameter name
     * @param aParameterValue   new parameter value
     * @return url with added parameter
     */
    public static String addParamToURL(String aURL, String aParameterName, String aParameterValue) {
        StringBuilder result = new StringBuilder(aURL);
        // Any '?' anywhere in the URL is taken as the start of an existing query.
        if (aURL.contains("?")) {
            result.append('&');
        } else {
            result.append('?');
        }

        result.append(aParameterName);
        // A null value appends only the name. A non-null value, even an empty one, appends '=' and
        // the encoded value.
        if (aParameterValue != null) {
            result.append('=').append(Util.encodeURLString(aParameterValue));
        }

        return result.toString();
    }

    /**
     * Try to read buffered image from specified stream. Will try all imageinputstream imageReaders until success.
     *
     * @param aStream input stream
     * @return BufferedImage
     * @throws UnableToReadBufferedImageException if raw image reading was not posslble or none of registered image readers did not accept
     *                                            the content.
     * @throws IOException
     */
    @NotNull
    public static BufferedImage readBufferedImage(InputStream aStream) throws UnableToReadBufferedImageException, IOException {
        BufferedImage bufferedImage = null;
        boolean imageIOReaderSupported = false;

        Throwable lastThrowable = null;
        // One stream is wrapped once and handed to every reader in turn.
        try (ImageInputStream iis = ImageIO.createImageInputStream(aStream)) {

            // Readers are tried in the order ImageIO lists them for this content, and the first
            // image read is returned.
            Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
            long startPosition = iis.getStreamPosition();
            while (iter.hasNext()) {
                // Set once any reader claims the content, so the end can tell "unsupported format"
                // apart from "decoding failed".
                imageIOReaderSupported = true;
                ImageReader imageReader = null;
                try {
                    imageReader = iter.next();
                    // seekForwardOnly is false so the stream can be rewound for each attempt,
                    // ignoreMetadata is true, and only image 0 is ever read.
                    iis.seek(startPosition);
                    imageReader.setInput(iis, false, true);

                    try {
                        bufferedImage = imageReader.read(0);
                        return bufferedImage;
                    } catch (Throwable reThrowable) {
                        lastThrowable = reThrowable;
                        iis.seek(startPosition);
                        imageReader.setInput(iis, false, true);
                        // try to set one of the image types as default param
                        ImageReadParam param = imageReader.getDefaultReadParam();
                        Iterator<ImageTypeSpecifier> imageTypes = imageReader.getImageTypes(0);
                        if (imageTypes.hasNext()){
                            imageTypes.next();  // skip the first type, the default read above has used it
                        }

                        // try supported image types while doing prior param update
                        while (imageTypes.hasNext()) {
                            ImageTypeSpecifier imageTypeSpecifier = imageTypes.next();

                            param.setDestinationType(imageTypeSpecifier);
                            try {
                                iis.seek(startPosition);
                                imageReader.setInput(iis, false, true);
                                bufferedImage = imageReader.read(0, param);
                                // A null result is not accepted; the next image type is tried
                                // instead.
                                if (bufferedImage != null) {
                                    return bufferedImage;
                                }
                            } catch (Throwable throwable) {
                                lastThrowable = throwable;
                            }
                        }

                    }
                } catch (Throwable throwable) {
                    lastThrowable = throwable;
                } finally {
                    // Each reader is disposed whether or not it produced the image, including on
                    // the return path.
                    if (imageReader != null) {
                        imageReader.dispose();
                    }
                }
            }
        }

        // No reader claimed the content, so the exception has no cause and getCauseMessage reports
        // "Unsupported image type".
        if (!imageIOReaderSupported) {
            throw new UnableToReadBufferedImageException();
        }
        // Only the last failure is kept as the cause; earlier ones are dropped.
        throw new UnableToReadBufferedImageException(lastThrowable);
    }

    /**
     * readBufferedImage method could not read image.
     */
    public static class UnableToReadBufferedImageException extends Exception {
        public UnableToReadBufferedImageException() {
        }

        public UnableToReadBufferedImageException(Throwable cause) {
            super(cause);
        }

        public String getCauseMessage() {
            Throwable cause = getCause();
            return cause != null ? cause.getMessage() : "Unsupported image type";
        }
    }

    /**
     * Parser is instantiated when first used.
     */
    public static class UserAgentParser {
        private final static String[] YAUAA_MOBILE_DEVICE_CLASSES = { "Mobile", "Phone", "Watch" };

        private UserAgentAnalyzer mUserAgentAnalyzer;

        /**
         * Initializes new or returns existing UserAgentParser analyser object.
         *
         * @return a UserAgentAnalyzer instance.
         */
        @NotNull
        public UserAgentAnalyzer getAndInitParser(EMailNotifyLogger aLog) {
            // Built once per UserAgentParser instance and reused afterwards. The logger is only
            // used on the first call.
            if (mUserAgentAnalyzer == null) {
                aLog.log("Initializing user agent parser...");

                UserAgentAnalyzer.UserAgentAnalyzerBuilder builder = UserAgentAnalyzer.newBuilder();

                builder.hideMatcherLoadStats();     // no matcher load statistics in the output
                // Only DeviceClass is extracted, the single field read below.
                builder.withFields("DeviceClass");
                // Keeps up to 10000 parsed user agents.
                builder.withCache(10000);

                mUserAgentAnalyzer = builder.build();

                aLog.log("User agent parser ready and cached.");
            }

            return mUserAgentAnalyzer;
        }

        /**
         * @param aUserAgent user agent string
         * @return  user agent device type
         */
        @NotNull
        public synchronized EventDeviceType parseDeviceTypeFromUserAgent(String aUserAgent, EMailNotifyLogger aLog) {
            String deviceClass = getAndInitParser(aLog).parse(aUserAgent).getValue("DeviceClass");

            boolean isMobileDevice = false;
            // Exact, case-sensitive match against the three class names. Any other class, such as
            // "Tablet" or "Desktop", gives OTHER.
            for (String deviceClassFilter : YAUAA_MOBILE_DEVICE_CLASSES) {
                if (deviceClass.equals(deviceClassFilter)) {
                    isMobileDevice = true;
                    break;
                }
            }

            return isMobileDevice ? EventDeviceType.MOBILE : EventDeviceType.OTHER;
        }
    }
}
