package com.mitevik.lui.actions2;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.servlet.FileUploadErrorAwareAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.TreeSet;

import javax.imageio.IIOException;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

@SuppressWarnings({
    "Duplicates",
    "WeakerAccess"
})
public class CustomDesignLogoAction
    extends LUIStruts2ModelDrivenAction<CustomDesignLogoViewData>
    implements FileUploadErrorAwareAction
{
    public static final String SETTINGS_SESSION_KEY = CustomDesignLogoAction.class.getSimpleName() + ".sessionKey";

    /**
     * Session key to use for storing the logo container.
     */
    public static final String LOGO_SESSION_KEY = CustomDesignLogoAction.class + "#LOGO";

    private static final String LOGO_PICKER = "logoPicker";

    protected String getModelSessionKey() {
        return SETTINGS_SESSION_KEY;
    }

    @Override
    protected CustomDesignLogoViewData createNewViewData() {
        return new CustomDesignLogoViewData(LUIMain.getBundle(mSession));
    }



    public String cancelPick() {
        return "redirectToInput";
    }

    public String showInput() {
        return execute(
            () -> "input");
    }

    /**
     * Overriden in order to filter off the ugly key-specific translation of file-upload errors.
     * 
     * @see com.mitevik.lui.servlet.FileUploadErrorAwareAction#addFileUploadError(java.lang.String, java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public void addFileUploadError(String aFieldName, String aFileName, String aField, String aFileSize) {
        /*
         * HACK: Prepend with "li" is because of CSS, so that the dot appears in front of it.
         */
        addActionError("<li>" + getText(aField, aFileSize));
    }

    /**
     * Returns <code>false</code> so that the action is not executed any further once a file upload error occurred.
     * 
     * @see com.mitevik.lui.servlet.FileUploadErrorAwareAction#isContinueExecutingActionAfterError()
     */
    @Override
    public boolean isContinueExecutingActionAfterError() {
        return false;
    }

    // ################################################## Action buttons
    // ##################################################

    public String prepareForEdit() {
        return execute(
            () -> {
                mSession.removeAttribute(LOGO_SESSION_KEY);
                mViewData.reset();

                return "redirectToInput";
            });
    }

    public String otherLogo() {
        return execute(
            () -> {
                mSession.removeAttribute(LOGO_SESSION_KEY);
                mViewData.setLogoFileName("");
                mViewData.setLogoURL("");
                mViewData.setSearchPageURL("");

                return "redirectToInput";
            });
    }

    public String uploadLocalFile() {
        return execute(
            () -> {
                try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                    // Create a new logo container from the uploaded file and store it in the session
                    if (mViewData.getLogo() != null) {
                        mSession.setAttribute(
                            LOGO_SESSION_KEY,
                            new LogoContainer(
                                mViewData.getLogo(),
                                mViewData.getLogoContentType()));
                    }
                }
                catch (IOException ex) {
                    throw new InternalServerException(
                        "Unable to save uploaded logo file",
                        ex);
                }
                catch (InvalidImageException ex) {
                    // Invalid image file
                    if (ex.mWasUploadedDiskFile) {
                        addActionError(
                            getText(
                                "customDesign/customLogo.err.invalidLogoFile",
                                mViewData.getLogoFileName()));
                    }
                    else {
                        addActionError(
                            getText(
                                "customDesign/customLogo.err.invalidLogoURL",
                                mViewData.getLogoFileName()));
                    }
                    throw new Struts2Action.StepFailedException();
                }
                catch (ServletUtil.UnableToReadBufferedImageException ex) {
                    // The image data could not be decoded
                    addActionError(
                        getText(
                            "customDesign/customLogo.err.unableToProcessLogoFile",
                            mViewData.getLogoFileName(),
                            ex.getCauseMessage()));
                }

                return "redirectToInput";
            });
    }

    public String loadFromURL() {
        return execute(
            () -> {
                try {
                    try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                        // Load the logo from the given URL and store it in the session
                        if (mViewData.getLogoURL() != null) {
                            mSession.setAttribute(
                                LOGO_SESSION_KEY,
                                new LogoContainer(
                                    mViewData.getLogoURL()));
                        }
                    }
                }
                catch (MalformedURLException | UnknownHostException | FileNotFoundException | SocketTimeoutException ex) { // MalformedURLException must go first since it extends IOException
                    // Erroneous (non-legal) user logo URL
                    addActionError(
                        getText(
                            "customDesign/customLogo.err.invalidLogoURL",
                            mViewData.getLogoURL()));
                    throw new Struts2Action.StepFailedException();
                }
                catch (IOException ex) {
                    throw new InternalServerException(
                        "Unable to save loaded logo file",
                        ex);
                }
                catch (InvalidImageException ex) {
                    // The URL did not deliver a valid image
                    if (ex.mWasUploadedDiskFile) {
                        // Image file
                        addActionError(
                            getText(
                                "customDesign/customLogo.err.invalidLogoFile",
                                mViewData.getLogoURL()));
                    }
                    else {
                        // Image URL
                        addActionError(
                            getText(
                                "customDesign/customLogo.err.invalidLogoURL",
                                mViewData.getLogoURL()));
                    }
                    throw new Struts2Action.StepFailedException();
                }
                catch (ServletUtil.UnableToReadBufferedImageException ex) {
                    // The image data loaded from the URL could not be decoded
                    addActionError(
                        getText(
                            "customDesign/customLogo.err.unableToProcessDataFromLogoURL",
                            mViewData.getLogoURL(),
                            ex.getCauseMessage()));
                    throw new Struts2Action.StepFailedException();
                }

                return "redirectToInput";
            });
    }

    public String pickLogo() {
        mViewData.setLogoURL(
            mViewData
                .getPossibleLogoURLs()[mViewData.getSelectedURLIndex()]);

        return loadFromURL();
    }

    public String searchOnWebPage() {
        return execute(
            () -> {
                String url = mViewData.getSearchPageURL();
                if (url == null) {
                    addActionError(getText("customDesign/customLogo.err.missingSearchPage"));
                    throw new Struts2Action.StepFailedException();
                }

                // Read the page source code
                String html;
                try {
                    html = CustomDesignUtil.getSourceCode(url);
                }
                catch (Struts2Action.StepFailedException ex) {
                    addActionError(getText("customDesign/customLogo.err.errorReadingSearchPage", url));
                    throw ex;
                }

                // The page base URL and root URL
                String baseURL = CustomDesignUtil.getBaseURL(
                    url,
                    html);
                String rootURL = CustomDesignUtil.getRootURL(baseURL);

                TreeSet<String> possibleLogoURLs = new TreeSet<>();

                // Find the image file references that are IMG tags and background references (likely)
                extractImageURLs(
                    html,
                    possibleLogoURLs,
                    baseURL,
                    rootURL,
                    false);

                // Find ref-ced style sheets and scan those for likely logo files
                for (String styleSheetURL : CustomDesignUtil.extractStyleSheetURLs(
                    html,
                    baseURL,
                    rootURL)) {
                    try {
                        extractImageURLs(
                            CustomDesignUtil.getSourceCode(styleSheetURL),
                            possibleLogoURLs,
                            CustomDesignUtil.getBaseURL(
                                styleSheetURL,
                                ""),
                            rootURL,
                            true);
                    }
                    catch (Struts2Action.StepFailedException ex) {
                        // We do not abort just because of a style sheet. Ignore broken ones and move on.
                    }
                }

                mViewData.setPossibleLogoURLs(
                    possibleLogoURLs.toArray(new String[0]));

                return LOGO_PICKER;
            });
    }

    public String save() {
        return execute(
            () -> {
                try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                    LogoContainer container = (LogoContainer) mSession.getAttribute(LOGO_SESSION_KEY);
                    if (container == null) {
                        return "redirectToInput";
                    }

                    /*
                     * Before setting the value, find out if this value is going to replace an old one, or is it the
                     * first time we set it?
                     */
                    if (!CustomDesignUtil.isCustomLogoDefined(mCurrentUser)) {
                        /*
                         * First time we set the custom logo. Reset all page block buffers so that the logo shows up.
                         */
                        LUIMain.getListContainerCache().resetAllPageBlockContentBuffers(mCurrentUser);
                    }

                    CustomDesignUtil.setCustomLogo(
                        mCurrentUser,
                        container.getmPLO());

                    // Remove logo from session as there is nothing to upload now
                    mSession.removeAttribute(LOGO_SESSION_KEY);
                }

                return "corporateIdentity";
            });
    }

    public String delete() {
        return execute(
            () -> {
                try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                    mSession.removeAttribute(LOGO_SESSION_KEY);

                    /*
                     * The page block buffers only need to be reset if a custom logo was defined to begin with.
                     */
                    if (CustomDesignUtil.isCustomLogoDefined(mCurrentUser)) {
                        LUIMain.getListContainerCache().resetAllPageBlockContentBuffers(mCurrentUser);
                    }

                    CustomDesignUtil.deleteCustomLogo(mCurrentUser);
                }

                return "corporateIdentity";
            });
    }

    public String cancel() {
        return execute(
            () -> {
                // If logo has been uploaded to the session then just delete the value in the session.
                mSession.removeAttribute(LOGO_SESSION_KEY);
                return "corporateIdentity";
            });
    }

    // ################################################## Utilities
    // ##################################################

    /**
     * Extracts and adds to the given set image URLs that could be likely URLs of logo files.
     * 
     * @param theHTML
     * The HTML to extract URLs from
     * 
     * @param theURLSet
     * Set to add extracted URLs to
     * 
     * @param theBaseURl
     * Page/CSS base URL that all relative URLs are defined relative to
     * 
     * @param theRootURL
     * Page root URL, computed from the base URL.
     * 
     * @param isStyleSheet
     * <code>true</code> if scanning a style sheet, otherwise it is <code>false</code>
     */
    public static void extractImageURLs(
        final String theHTML,
        final TreeSet<String> theURLSet,
        final String theBaseURl,
        final String theRootURL,
        final boolean isStyleSheet) {

        int imgIdx = -1;

        /*
         * Scan the HTML as per specific tags and find all the references to likely image files.
         */
        if (!isStyleSheet) {
            // Not a style-sheet, so use the HTML tags rules

            // img src="URL"
            while ((imgIdx = Util.indexIn(
                theHTML,
                "<img", // Must search for tag
                imgIdx + 1,
                true)) != -1) // Scan IMG tags
            {
                extractImageURL(
                    theHTML,
                    "src", // Search for attribute
                    imgIdx,
                    theURLSet,
                    theBaseURl,
                    theRootURL,
                    false);
            }

            // body background="URL"
            while ((imgIdx = Util.indexIn(
                theHTML,
                "<body", // Must search for tag
                imgIdx + 1,
                true)) != -1) // Scan BODY tags
            {
                extractImageURL(
                    theHTML,
                    "background",
                    imgIdx,
                    theURLSet,
                    theBaseURl,
                    theRootURL,
                    false);
            }

            // table background="URL"
            while ((imgIdx = Util.indexIn(
                theHTML,
                "<table", // Must search for tag
                imgIdx + 1,
                true)) != -1) // Scan TABLE tags
            {
                extractImageURL(
                    theHTML,
                    "background",
                    imgIdx,
                    theURLSet,
                    theBaseURl,
                    theRootURL,
                    false);
            }

            // td background="URL"
            while ((imgIdx = Util.indexIn(
                theHTML,
                "<td", // Must search for tag
                imgIdx + 1,
                true)) != -1) // Scan TD tags
            {
                extractImageURL(
                    theHTML,
                    "background",
                    imgIdx,
                    theURLSet,
                    theBaseURl,
                    theRootURL,
                    false);
            }

            // input src="URL"
            while ((imgIdx = Util.indexIn(
                theHTML,
                "<input", // Must search for tag
                imgIdx + 1,
                true)) != -1) // Scan INPUT tags
            {
                extractImageURL(
                    theHTML,
                    "src",
                    imgIdx,
                    theURLSet,
                    theBaseURl,
                    theRootURL,
                    false);
            }
        }

        /*
         * background: url(...). We simply find occurrences of "background" and search for a URL after them. This also
         * applies to styles embedded directly with "style" attributes or directly into the HTML page.
         */
        while ((imgIdx = Util.indexIn(
            theHTML,
            "background",
            imgIdx + 1,
            true)) != -1) // Scan for background....
        {
            extractImageURL(
                theHTML,
                "url",
                imgIdx,
                theURLSet,
                theBaseURl,
                theRootURL,
                isStyleSheet);
        }
    }

    /**
     * Subroutine that uses {@link HTMLBinaryUtil} to search the given HTML for the URL of the given attribute and adds
     * it, made absolute, to the given set.
     */
    private static void extractImageURL(
        final String theHTML,
        final String theURLAttribute,
        final int theStartIdx,
        final TreeSet<String> theURLSet,
        final String theBaseURl,
        final String theRootURL,
        final boolean isStyleSheet) {

        try {
            HTMLBinaryUtil.ZURLInHTMLInfo imgInfo = HTMLBinaryUtil.extractURL(
                theHTML, // HTML to use
                theURLAttribute, // Attribute to use
                theStartIdx, // Place to get the attribute from
                isStyleSheet); // Style sheet?

            if (imgInfo != null) {
                try {
                    theURLSet.add(
                        CustomDesignUtil.getAbsoluteURL(
                            imgInfo.mURL, // Possibly invalid, found in the source
                            theBaseURl,
                            theRootURL));
                }
                catch (URISyntaxException ex) {
                    // Does not look like a valid URL. Ignore it and go on.
                }
            }
        }
        catch (HTMLBinaryUtil.HTMLBinaryException ex) {
            // An occurrence that cannot be parsed is simply ignored.
        }
    }

    /**
     * Determines the MIME type of the image from the content type, or from the file name extension if the content
     * type is not a supported image type.
     * 
     * @throws InvalidImageException
     * if the image type cannot be determined
     */
    private static String determineImageType(
        final String theFileName,
        final String theContentType,
        final boolean wasUploadedDiskFile)
        throws InvalidImageException {

        if ("image/jpeg".equalsIgnoreCase(theContentType) || "image/pjpeg".equalsIgnoreCase(theContentType)
            || "image/gif".equalsIgnoreCase(theContentType) || "image/png".equalsIgnoreCase(theContentType)
            || "image/x-png".equalsIgnoreCase(theContentType))
        {
            return theContentType;
        }
        else if (Util.endsWithIgnoreCase(theFileName, ".jpg") || Util.endsWithIgnoreCase(theFileName, ".jpe")) {
            return "image/jpeg";
        }
        else if (Util.endsWithIgnoreCase(theFileName, ".pjpg")) {
            return "image/pjpeg";
        }
        else if (Util.endsWithIgnoreCase(theFileName, ".gif")) {
            return "image/gif";
        }
        else if (Util.endsWithIgnoreCase(theFileName, ".png")) {
            return "image/png";
        }
        else {
            // Bad file type
            throw new InvalidImageException(wasUploadedDiskFile);
        }
    }

    // ################################################## Class LogoContainer
    // ##################################################

    /**
     * Container for the logo kept in the session while it is being uploaded or loaded. The image data is held in a
     * {@link PersistentLargeObject}.
     */
    public static class LogoContainer
        implements HttpSessionBindingListener
    {
        private PersistentLargeObject mPLO;

        /**
         * @throws InvalidImageException
         * if the file is not a valid image
         */
        public LogoContainer(
                final File theLogo,
                final String theContentType)
            throws IOException,
            InvalidImageException,
            ServletUtil.UnableToReadBufferedImageException,
            ZXObjectStoreException {

            String lMIMEType = determineImageType(
                theLogo.getName(),
                theContentType,
                true);

            // Validate the file before we read image data
            try (FileInputStream fis = new FileInputStream(theLogo)) {
                if (ServletUtil.readBufferedImage(fis) == null) {
                    throw new InvalidImageException(true);
                }
            }
            catch (IIOException ex) {
                // Bad image format
                throw new InvalidImageException(true);
            }

            // Read the content binary data and save it into the persistent large object
            try (FileInputStream fis = new FileInputStream(theLogo)) {
                mPLO = new PersistentLargeObject(fis, false, lMIMEType);
                mPLO.lockTransientRef();
            }
        }

        /**
         * @throws InvalidImageException
         * if the URL does not deliver a valid image
         */
        public LogoContainer(
                final String theURLString)
            throws IOException,
            InvalidImageException,
            ServletUtil.UnableToReadBufferedImageException,
            ZXObjectStoreException {

            // Load the image from the created URL; find out the file type from the URL also
            URL url = new URL(
                theURLString);
            if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
                throw new MalformedURLException("Unsupported logo URL protocol: " + url.getProtocol());
            }
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(5000);
            urlConn.setReadTimeout(5000);

            String lMIMEType;
            try {
                lMIMEType = determineImageType(
                    url.getFile(),
                    urlConn.getContentType(),
                    false);
            }
            catch (InvalidImageException ex) {
                ((HttpURLConnection) urlConn).disconnect();
                throw ex;
            }
            catch (RuntimeException ex) {
                throw new InvalidImageException(false);
            }

            try (InputStream lIn = urlConn.getInputStream()) {
                // Read the content binary data into memory
                // WARNING: Here we may risk running out of memory...
                byte[] imageData = IOUtil.readByteData(lIn);

                // Validate the image; do so before we persist the data
                if (ServletUtil.readBufferedImage(new ByteArrayInputStream(imageData)) == null) {
                    throw new InvalidImageException(false);
                }

                // Save the content binary data into the persistent large object
                mPLO = new PersistentLargeObject(new ByteArrayInputStream(imageData), false, lMIMEType);
                mPLO.lockTransientRef();
            }
            catch (IIOException ex) {
                // Bad image format
                throw new InvalidImageException(false);
            }
        }

        /**
         * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
         */
        public void valueBound(final HttpSessionBindingEvent theEvent) {
        }

        /**
         * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
         */
        @Override
        public void valueUnbound(final HttpSessionBindingEvent theEvent) {
            if (LoginAction.isUserSwitchActive(theEvent.getSession())) {
                // Nothing to do while a user switch is active.
                return;
            }

            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                mPLO.releaseTransientRef(LUIMain.sLogger);
            }
            catch (ZXObjectStoreException ex) {
                LUIMain.sLogger
                    .logAndNotify("Unable to release transient ref of PLO: " + mPLO.getBinaryKey() + ": " + Util.getStackTrace(ex));
            }
        }

        public PersistentLargeObject getmPLO() {
            return this.mPLO;
        }
    }

}
