package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.HTMLBinary;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Utility class to simplify extracting images from HTML text.
 */
public abstract class HTMLBinaryUtil {

    /** the PJPEG image type */
    public static final String IMAGE_PJPEG = "image/pjpeg";

    /** the JPG image type */
    public static final String IMAGE_JPEG = "image/jpeg";

    /** the GIF image type */
    public static final String IMAGE_GIF = "image/gif";

    /** the PNG image type */
    public static final String IMAGE_PNG = "image/png";

    /** the X-PNG image type */
    public static final String IMAGE_X_PNG = "image/x-png";

    /** the CID prefix */
    public static final String CID_PREFIX = "L-Soft";

    /** the length of the CID prefix */
    public static final int CID_PREFIX_LENGTH = CID_PREFIX.length();

    /** compact CID prefix */
    public static final int COMPACT_PREFIX_LENGTH = ("Compact" + CID_PREFIX).length();

    /** the CID prefix used for Social Media cards. The new prefix is used to distinguish TabHTML and SocialMedia images. */
    public static final String SOCIAL_MEDIA_CID_PREFIX = CID_PREFIX + "SocialMedia";

    /**
     * Parses a text for images and extracts them into the supplied <code>HTMLBinary</code> Hashtable,
     * replacing the image source URL by a CID.
     *
     * @param htmlText The text to search.
     * @param imageProvider A provider that converts the image URLs into <code>HTMLImage</code> objects.
     * @param images The <code>Hashtable</code> in which the extracted images are placed, with the CID as the key.
     * @return The text with all images replaced by CIDs.
     */
    public static String findHTMLBinaries(String htmlText, InlineHTMLBinaryProvider imageProvider, Hashtable<String, HTMLBinary> images) {

        // call the "real" function
        return findHTMLBinaries(htmlText, imageProvider, images, null, null);
    }

    /**
     * Parses a text for images and extracts them into the supplied <code>HTMLBinary</code> Hashtable,
     * replacing the image source URL by a CID.
     * This version of the method also takes a Vector in which occurrences of images are counted.
     *
     * @param htmlText The text to search.
     * @param imageProvider A provider that converts the image URLs into <code>HTMLImage</code> objects.
     * @param htmlBinaries The <code>Hashtable</code> in which the extracted images are placed, with the CID as the key.
     * @param imageCIDs A <code>Vector</code> of <code>ZHTMLImageReference</code> objects in which images with the same file name
     *          are placed so that duplicate images can keep the same CID and occurrences can be counted. It will be initialized if
     *          <code>null</code> is supplied.
     * @param codeFragmentClass A class that is applied to tags whose image could not be extracted, may be <code>null</code>.
     * @return The text with all images replaced by CIDs.
     */
    public static String findHTMLBinaries(String htmlText, InlineHTMLBinaryProvider imageProvider, Hashtable<String, HTMLBinary> htmlBinaries, Vector<ZHTMLBinaryReference> imageCIDs, String codeFragmentClass) {

        // init vars
        int lastStart;

        // check supplied list of imageCIDs
        if (imageCIDs == null) {

            // A fresh Vector means duplicate counting still works within this call, but the caller
            // never sees the references collected.
            imageCIDs = new Vector<ZHTMLBinaryReference>();
        }

        // search for img tags
        lastStart = -1;
        // Each pass resumes after the previous match in the rewritten text. A replacement only
        // changes text after lastStart, so earlier positions stay valid. Matching is
        // case-insensitive, so "<IMG" is found too.
        while ((lastStart = Util.indexIn(htmlText, "<img", lastStart + 1, true)) != -1) {

            htmlText = extractBinary(htmlText, "src", lastStart, imageProvider, htmlBinaries, imageCIDs, codeFragmentClass);
        }

        // search for body tag
        lastStart = -1;
        while ((lastStart = Util.indexIn(htmlText, "<body", lastStart + 1, true)) != -1) {

            htmlText = extractBinary(htmlText, "background", lastStart, imageProvider, htmlBinaries, imageCIDs, codeFragmentClass);
        }

        // search for table tag
        lastStart = -1;
        while ((lastStart = Util.indexIn(htmlText, "<table", lastStart + 1, true)) != -1) {

            htmlText = extractBinary(htmlText, "background", lastStart, imageProvider, htmlBinaries, imageCIDs, codeFragmentClass);
        }

        // search for td tag
        lastStart = -1;
        while ((lastStart = Util.indexIn(htmlText, "<td", lastStart + 1, true)) != -1) {

            htmlText = extractBinary(htmlText, "background", lastStart, imageProvider, htmlBinaries, imageCIDs, codeFragmentClass);
        }

        // search for input tag
        lastStart = -1;
        while ((lastStart = Util.indexIn(htmlText, "<input", lastStart + 1, true)) != -1) {

            htmlText = extractBinary(htmlText, "src", lastStart, imageProvider, htmlBinaries, imageCIDs, codeFragmentClass);
        }

        // search for background url() references in styles
        lastStart = -1;
        // The CSS url() pass runs last. It finds every "background", including "background-image"
        // properties. Attributes already rewritten to "cid:" no longer contain "url(" and are
        // skipped.
        while ((lastStart = Util.indexIn(htmlText, "background", lastStart + 1, true)) != -1) {

            htmlText = extractBinary(htmlText, "url", lastStart, imageProvider, htmlBinaries, imageCIDs, codeFragmentClass);
        }

        return htmlText;
    }

    /**
     * Extracts one image from within HTMLText.
     *
     * @param htmlText The HTML text that contains the image.
     * @param tagArgName The tag argument that indicates the URL to parse.
     * @param lastStart The index after which to find the tag.
     * @param imageProvider The <code>InlineHTMLImageProvider</code> that maps the media URLs to images and loads them.
     * @param htmlBinaries The Hashtable in which to put found images, if not already there.
     * @param imageCIDs A list of the found images, including their references plus name and size.
     * @param codeFragmentClass A class that is applied to the tag if its image could not be extracted, if set.
     * @return The HTMLText with the image src replaced by a CID reference (may be unmodified if no image was found).
     */
    public static String extractBinary(String htmlText, String tagArgName, int lastStart, InlineHTMLBinaryProvider imageProvider, Hashtable<String, HTMLBinary> htmlBinaries, Vector<ZHTMLBinaryReference> imageCIDs, String codeFragmentClass) {

        HTMLBinary image;
        URL url;
        String imageCID;
        ZURLInHTMLInfo urlInfo = null;

        try {

            // get the URL from the image tag
            urlInfo = extractURL(htmlText, tagArgName, lastStart);

            // check if an image URL was found
            if (urlInfo == null) {

                return htmlText;
            }

            // skip references starting with # as these refer to an anchor tag
            if (!urlInfo.mURL.isEmpty() && urlInfo.mURL.charAt(0) == '#') {

                // Anchor references are not images. They are raised as an error so they are still
                // recorded and counted in imageCIDs and receive codeFragmentClass, rather than
                // being silently skipped.
                throw new HTMLBinaryException(ZHTMLBinaryReference.State.GENERAL_ERROR, null);
            }

            url = imageProvider.resolveURL(urlInfo.mURL);

            // leave URLs that can only be resolved remotely unchanged
            if (isResolvableRemotely(urlInfo.mURL, url, imageProvider.hasOverrideBaseURL())) {
                
                // Absolute remote URLs are left as they are and are not recorded in imageCIDs.
                return htmlText;
            }

            // load the image
            image = imageProvider.getBinary(url);
            // if no image was retrieved then leave the text unchanged
            if (image == null) {

                // Like remote URLs, an image the provider cannot load is left unchanged and is not
                // recorded.
                return htmlText;
            }

            // check if the image is already in the hashtable and thus has a CID
            if (!htmlBinaries.contains(image)) {

                // it isn't, so generate a new image ID
                imageCID = generateCID();

                // put the image into the hashtable
                htmlBinaries.put(imageCID, image);

                // add an entry for this image in the Vector
                imageCIDs.addElement(new ZHTMLBinaryReference(image.getmFilename(), imageCID, image.getSize(), ZHTMLBinaryReference.State.VALID));
            } else {

                // yes, just get its CID
                imageCID = getCIDForExistingBinary(image, htmlBinaries, imageCIDs);
            }

            // patch the text to contain the CID instead of the URL
            htmlText = htmlText.substring(0, urlInfo.mStart) + "cid:" + imageCID + htmlText.substring(urlInfo.mEnd);
        } catch (HTMLBinaryException e) {

            // catch any non serious error
            // put an entry for this image in the Vector
            ZHTMLBinaryReference ref = new ZHTMLBinaryReference(e.mURL != null ? e.mURL : (urlInfo == null ? "" : urlInfo.mURL), null, -1, e.mErrorState);

            // check if it's already in there
            if (!imageCIDs.contains(ref)) {

                imageCIDs.addElement(ref);
            } else {

                // increment the count of occurrences
                imageCIDs.elementAt(imageCIDs.indexOf(ref)).mCount++;
            }

            // we replace only images that actually have an image specified, so check for this
            if (codeFragmentClass != null && urlInfo != null) {

                // apply the codeFragmentClass since we don't want to remove the src attribute
                int pos = htmlText.indexOf('>', urlInfo.mEnd);

                // only mark the tag that contains the URL, not a later tag such as a closing style tag
                if (pos != -1 && htmlText.lastIndexOf('<', pos) < urlInfo.mStart) {

                    htmlText = htmlText.substring(0, pos) + " class=\"" + codeFragmentClass + "\"" + htmlText.substring(pos);
                }
            }
        }

        return htmlText;
    }

    /**
     * Find the CID of an already found existing image, making sure that the image gets counted.
     */
    public static String getCIDForExistingBinary(HTMLBinary htmlBinary, Hashtable<String, HTMLBinary> imagesCIDHashtable, Vector<ZHTMLBinaryReference> imageCIDs) {

        // Stays "" only if no value equals htmlBinary. extractBinary calls this only after
        // contains() has found one.
        String imageCID = "";

        for (Iterator<String> imageCIDsIt = imagesCIDHashtable.keySet().iterator(); imageCIDsIt.hasNext();) {

            String currKey = imageCIDsIt.next();
            HTMLBinary currImage = imagesCIDHashtable.get(currKey);

            // This is a linear scan by equals. The first matching key is used, and the count is
            // raised on the first reference with the same file name rather than on the same CID.
            if (currImage.equals(htmlBinary)) {

                imageCID = currKey;

                // count this occurrence at the reference with the same filename
                for (Iterator<ZHTMLBinaryReference> imageCIDsIt2 = imageCIDs.iterator(); imageCIDsIt2.hasNext();) {

                    ZHTMLBinaryReference currCID = imageCIDsIt2.next();

                    // if we found the image in the list of CIDs
                    if (currCID.mFilename.equals(currImage.getmFilename())) {

                        // and count this occurrence of the image
                        currCID.mCount++;
                        break;
                    }
                }
                break;
            }
        }
        return imageCID;
    }

    /**
     * Generates a random CID for the supplied HTMLImage that is currently not used anywhere.
     *
     * @return A new, unique image CID.
     */
    @NotNull
    public static String generateCID() {

        return CID_PREFIX + generateImageID();
    }

    /**
     * Generates a random ID for the supplied HTMLImage that is currently not used anywhere.
     * This method should only be used if you want to be able to manually generate full CID strings
     * with the CID + prefix. In general you should use {@link HTMLBinaryUtil#generateCID()}.
     *
     * @return A new, unique image ID.
     */
    @NotNull
    public static String generateImageID() {

        // 256 random bits in base 36 give at most 50 digits. Leading zeros are dropped, so the
        // length varies. No check is made against CIDs already in use; uniqueness rests on the
        // size of the random value.
        return new BigInteger(256, Util.sRandom).toString(36);
    }

    /**
     * Tells whether the URL can only be resolved remotely and must therefore be left unchanged.
     *
     * @param originalURLString The URL as specified in the HTML file, before being resolved.
     * @param originalURL The resolved URL to check.
     * @param overrideBaseURL Indicates whether the provider has an override base URL set.
     * @return Whether the URL can only be fetched from a remote server.
     */
    private static boolean isResolvableRemotely(String originalURLString, URL originalURL, boolean overrideBaseURL) {
        
        // Only http, https and ftp count as remote. Other protocols, such as file, are always
        // loaded and embedded.
        if (!"http".equals(originalURL.getProtocol()) && !"https".equals(originalURL.getProtocol()) && !"ftp".equals(originalURL.getProtocol())) {
            
            // not a URL that can be fetched remotely
            return false;
        }

        // With an override base URL, every remote-protocol URL is left in the text, including ones
        // that were relative in the HTML.
        if (!overrideBaseURL) {
            
            try {
             
                // A relative value such as "img/a.png" has no protocol, so it fails to parse and
                // is embedded. Only a value that parses and names the same file as the resolved
                // URL counts as absolute.
                URL baseURL = new URL(originalURLString);

                // the URL was already absolute in the text only if resolving did not change it
                return baseURL.sameFile(originalURL);
            } catch (MalformedURLException e) {
                
                // not a valid absolute URL, so not resolvable remotely
                return false;
            }
        } else {
            
            return true;
        }
    }

    /**
     * Extracts the URL from the supplied HTML String at the start of the URL.
     *
     * This method tries to do a reasonably good job in identifying a URL, but should not be regarded as in any
     * way "error-free" or exhaustive. Commented-out tags are supported to a certain extent (see below).
     *
     * @param html The HTML text with the URL.
     * @param tag The attribute (or "url" for CSS url() references) which contains the URL.
     * @param start The start index for searching for the URL.
     * @return Information about the URL found.
     */
    public static ZURLInHTMLInfo extractURL(String html, String tag, int start) throws HTMLBinaryException {

        return extractURL(html, tag, start, false);
    }

    /**
     * Extracts the URL from the supplied HTML String at the start of the URL.
     *
     * This method tries to do a reasonably good job in identifying a URL, but should not be regarded as in any
     * way "error-free" or exhaustive. Commented-out tags are supported to a certain extent (see below).
     *
     * @param html The HTML text with the URL.
     * @param tag The attribute (or "url" for CSS url() references) which contains the URL.
     * @param start The start index for searching for the URL.
     * @param ignoreCommentBlocks Whether to skip the checks that a url() reference is inside a tag or a style
     *          element and not inside a CSS comment.
     * @return Information about the URL found.
     */
    public static ZURLInHTMLInfo extractURL(String html, String tag, int start, boolean ignoreCommentBlocks) throws HTMLBinaryException {

        int startIdx;
        int endIdx;

        // For CSS references, endIdx is the closing ')', which bounds the URL value instead of a
        // tag's '>'.
        if ("url".equals(tag)) {

            // find the position
            startIdx = Util.indexIn(html, tag, start, true);

            // check if found
            if (startIdx == -1) {

                return null;
            }

            // find the closing parenthesis
            // start from the position at which the search should start
            endIdx = html.indexOf(')', start);

            // if the URL start is after the end of the (separate) style
            if (startIdx > endIdx) {

                // indicate that no url was found
                return null;
            }

            /*
             * The following text also contains the "style" word, but is no style tag:
             * 
             * <div style="position:absolute; top:235px; height:0px;" id="id2000558b"><img style="border:none;" src="InsertControl.png" top-resource="InsertNews.png" hover-resource="InsertNews_h.png"></div>
             * <script  type="text/javascript">initAbsoluteBox('id2000558b', 15, 422);</script>
             */
            // find the attribute separator
            int eqIdx = html.indexOf('=', start);
            // check if this is actually an attribute of a tag
            if (eqIdx > -1 && eqIdx < startIdx) {

                // if not, don't continue handling this link
                return null;
            }

            // skip whitespaces between "url" and the opening parenthesis
            for (startIdx = startIdx + tag.length(); Character.isWhitespace(html.charAt(startIdx)); startIdx++) {

                // do nothing
            }

            // "url" must be followed by an opening parenthesis
            if (html.charAt(startIdx) != '(') {

                return null;
            }

            // skip whitespaces after the opening parenthesis
            for (startIdx = startIdx + 1; Character.isWhitespace(html.charAt(startIdx)); startIdx++) {

                // do nothing
            }

            if (!ignoreCommentBlocks) {

                // find the nearest tag bracket before the search start
                int tagIdx;
                // A '<' found first means the url() is inside a tag, for example in a style
                // attribute. A '>' found first means it is in text after a tag.
                for (tagIdx = start - 1; tagIdx >= 0 && html.charAt(tagIdx) != '<' && html.charAt(tagIdx) != '>'; tagIdx--) {

                    // do nothing
                }

                if (tagIdx < 0) {

                    return null;
                }

                if (html.charAt(tagIdx) == '<') {

                    // inside a tag: the next bracket after the url() must close that tag
                    int afterIdx;
                    for (afterIdx = endIdx + 1; afterIdx < html.length() && html.charAt(afterIdx) != '<' && html.charAt(afterIdx) != '>'; afterIdx++) {

                        // do nothing
                    }

                    if (afterIdx >= html.length() || html.charAt(afterIdx) == '<') {

                        return null;
                    }
                } else {

                    // after the end of a tag: that tag must open a style element
                    tagIdx--;
                    for (; tagIdx >= 0 && html.charAt(tagIdx) != '<' && html.charAt(tagIdx) != '>'; tagIdx--) {

                        // do nothing
                    }

                    // In element text, the url() is only accepted when the preceding tag is a
                    // style start tag and the next tag after ')' closes that style element.
                    if (tagIdx < 0 || html.charAt(tagIdx) == '>' || !Util.startsWithIgnoreCase(html.substring(tagIdx), "<style")) {

                        return null;
                    }

                    // and the next tag after the url() must close the style element
                    int afterIdx;
                    for (afterIdx = endIdx + 1; afterIdx < html.length() && html.charAt(afterIdx) != '<' && html.charAt(afterIdx) != '>'; afterIdx++) {

                        // do nothing
                    }

                    if (afterIdx >= html.length() || html.charAt(afterIdx) == '>' || !Util.startsWithIgnoreCase(html.substring(afterIdx), "</style")) {

                        return null;
                    }
                }

                // If the URL (start) is in a css comment then don't use this URL
                int lastCommentStart = html.lastIndexOf("/*", startIdx);

                if (lastCommentStart > -1) {

                    int commentEnd = html.indexOf("*/", lastCommentStart);
                    int scriptOrStyleEnd = Util.indexIn(html, "</style>", lastCommentStart, true);
                    if (((commentEnd == -1) || (commentEnd > startIdx)) && ((scriptOrStyleEnd == -1 || (scriptOrStyleEnd > startIdx)))) {
                        // the URL is commented out, so ignore it
                        return null;
                    }
                }
            }
        } else {

            // find the tag pos
            startIdx = start;
            // find the closing bracket
            endIdx = html.indexOf('>', start);

            // endIdx is the first '>' after the tag start. The attribute must occur before it, or
            // nothing is returned.
            boolean foundStartIdx = false;
            do {

                // look for the attribute
                startIdx = Util.indexIn(html, tag, startIdx + 1, true);

                // stop if we're already after the end of the current tag
                // have to check both the startIdx and the index of the char before that, to ensure that
                // there is a space before the opening of the URL - otherwise a matching character string inside
                // a URL (like ".../bfo?openagent&...") will let us incorrectly return a URL again.
                if (startIdx == -1 || startIdx > endIdx) {

                    return null;
                }

                // a match that is only the end of a longer name or a part of a value is skipped
                if (!(Character.isWhitespace(html.charAt(startIdx - 1)) || html.charAt(startIdx - 1) == '"' || html.charAt(startIdx - 1) == '\'')) {

                    continue;
                }

                // skip whitespaces before the '=' sign until the attribute is found
                for (startIdx = startIdx + tag.length(); Character.isWhitespace(html.charAt(startIdx)); startIdx++) {

                    // do nothing
                }

                // check if successful
                if (html.charAt(startIdx) == '=') {

                    foundStartIdx = true;
                }
            } while (!foundStartIdx);

            // skip whitespaces after the '=' sign
            for (startIdx = startIdx + 1; Character.isWhitespace(html.charAt(startIdx)); startIdx++) {

                // do nothing
            }
        }

        // If the URL (start) is in an html comment then don't use this URL
        int lastCommentStart = html.lastIndexOf("<!--", startIdx);

        if (lastCommentStart > -1) {

            int commentEnd = html.indexOf("-->", lastCommentStart);
            // A "<!--" before the URL with no "-->" between them means the URL is commented out.
            // This check applies to both attributes and url() references.
            if ((commentEnd == -1) || (commentEnd > startIdx)) {

                // the URL is commented out, so ignore it
                return null;
            }
        }

        int urlEndIdx;

        // now startIdx is the first character of the attribute value
        // find closing quote (the part between the quotes is the URL)
        if (html.charAt(startIdx) == '"' || html.charAt(startIdx) == '\'') {

            // The value runs to the next matching quote of the same kind, and the pre-increment
            // excludes the opening quote. The closing quote must lie within the tag, or within the
            // parentheses for url().
            urlEndIdx = html.indexOf(html.charAt(startIdx), ++startIdx);

            // check if successful
            if (urlEndIdx == -1 || urlEndIdx > endIdx) {

                // invalid HTML text because either there is no closing quote or the closing quote is past the end of the current tag
                throw new HTMLBinaryException(ZHTMLBinaryReference.State.INVALID_HTML, null);
            }
        } else {

            // no quotes found, so find first space or the end of the tag (the end of the URL)
            urlEndIdx = html.indexOf(' ', startIdx);

            // An unquoted value ends at the first space, or at the '>' or ')' when no space comes
            // before it. For example, src=a.png> yields "a.png".
            if (urlEndIdx == -1 || urlEndIdx > endIdx) {

                // no whitespace or a whitespace beyond the end of the current tag found, assume the URL extends till the end of the current tag
                urlEndIdx = endIdx;
            }

            // check if successful
            if (urlEndIdx == startIdx) {

                // An unquoted value that is empty, as in src=>, is reported as invalid HTML rather
                // than returned as "".
                throw new HTMLBinaryException(ZHTMLBinaryReference.State.INVALID_HTML, null);
            }
        }

        // return the calculated start and end index
        return new ZURLInHTMLInfo(html.substring(startIdx, urlEndIdx), startIdx, urlEndIdx);
    }

    /**
     * Convenience class to store information about one URL found in the HTML text.
     */
    public static class ZURLInHTMLInfo {

        /** the start index of the URL value in the HTML text */
        public final int mStart;

        /** the end index of the URL value in the HTML text */
        public final int mEnd;

        /** the URL */
        public final String mURL;

        /**
         * Constructor.
         *
         * @param URL The URL.
         * @param start The start index of the URL value in the HTML text.
         * @param end The end index of the URL value in the HTML text.
         */
        public ZURLInHTMLInfo(String URL, int start, int end) {

            mStart = start;
            mEnd = end;
            mURL = URL;
        }
    }

    /**
     * The exception thrown by the extractBinary method.
     */
    public static class HTMLBinaryException extends Exception {

        /** the error state */
        public final ZHTMLBinaryReference.State mErrorState;

        /** the url that caused the error */
        public final String mURL;

        /**
         * Constructor.
         *
         * @param errorState the <code>ZHTMLBinaryReference.State</code> representing the current error
         * @param url the URL which caused the error
         */
        public HTMLBinaryException(ZHTMLBinaryReference.State errorState, String url) {

            super();
            mErrorState = errorState;
            mURL = url;
        }
    }
}
