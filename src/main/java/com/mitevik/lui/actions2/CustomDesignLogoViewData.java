/*
 * Holds the state of the custom logo form: the chosen upload mode, the uploaded file with its
 * content type and name, the logo URL, the page URL to search, and the candidate logo URLs found
 * there with the index of the one picked. Each UploadType builds all of its element IDs and
 * message keys from its submit method name, so a view can draw one block for each entry of
 * getAvailableUploadTypes. reset puts every field back to the value it starts with, ready for a
 * new edit.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Util;

import java.io.File;
import java.util.ResourceBundle;

public class CustomDesignLogoViewData
    extends Struts2ViewData
{
    /**
     * Used in three places: the starting value of mUploadType, reset, and the fallback in
     * setUploadType_String.
     */
    private static final CustomDesignLogoViewData.UploadType DEFAULT_UPLOAD_TYPE = CustomDesignLogoViewData.UploadType.UPLOAD_LOCAL_FILE;

    public static enum UploadType {
        /**
         * The input names match this class's logo, logoURL and searchPageURL properties, and the
         * submit method names match action methods of CustomDesignLogoAction.
         */
        UPLOAD_LOCAL_FILE("logo", "uploadLocalFile"),
        LOAD_FROM_URL("logoURL", "loadFromURL"),
        SEARCH_ON_WEB_PAGE("searchPageURL", "searchOnWebPage");

        // ############################## Data

        public final String mBlockID;

        public final String mTitleKey;

        public final String mIntroKey;

        public final String mInputID;

        public final String mInputName;

        public final String mSubmitID;

        public final String mSubmitKey;

        public final String mOptionKey;

        public final String mSubmitMethod;

        // ############################## Constructors

        UploadType(final String theInputName, final String theSubmitMethod) {
            mInputName = theInputName;
            mSubmitMethod = theSubmitMethod;

            // Every derived value comes from the submit method name; for LOAD_FROM_URL this gives
            // "loadFromURLBlockID" and "customDesign/customLogo.title.loadFromURL".
            mBlockID = mSubmitMethod + "BlockID";
            mTitleKey = "customDesign/customLogo.title." + mSubmitMethod;
            mIntroKey = "customDesign/customLogo.msg." + mSubmitMethod;
            mInputID = mSubmitMethod + "InputID";
            mSubmitID = mSubmitMethod + "ButtonID";
            mSubmitKey = "customDesign/customLogo.caption." + mSubmitMethod;
            mOptionKey = "customDesign/customLogo.option." + mSubmitMethod;
        }

    }

    private CustomDesignLogoViewData.UploadType mUploadType = CustomDesignLogoViewData.DEFAULT_UPLOAD_TYPE;

    /**
     * CustomDesignLogoAction builds its LogoContainer from this file and mLogoContentType. It
     * reads the file's own name, not mLogoFileName, when it falls back to the extension.
     */
    private File mLogoFile;

    private String mLogoContentType;

    /**
     * Only used in error messages and cleared by otherLogo; it never decides the image type.
     */
    private String mLogoFileName;

    private String mLogoURL;

    private String mSearchPageURL;

    /**
     * Filled by searchOnWebPage from a TreeSet, so the URLs come out sorted and without
     * duplicates.
     */
    private String[] mPossibleLogoURLs;

    /**
     * pickLogo uses this value as a direct index into mPossibleLogoURLs; -1 is the starting value,
     * before anything is chosen.
     */
    private int mSelectedURLIndex = -1;

    // ############################## Constructors

    public CustomDesignLogoViewData(final ResourceBundle theRB) {
        super(
            theRB);
    }

    // ################################################## Methods
    // ##################################################

    /**
     * This method is called from the CustomDesignLogoAction onto its view data in order to create clean and empty
     * view data in the session.
     * 
     * @see CustomDesignLogoAction#prepareForEdit()
     */
    public void reset() {
        // Clears only the form fields; the resource bundle passed to the constructor stays in
        // place.
        mUploadType = DEFAULT_UPLOAD_TYPE;
        mLogoFile = null;
        mLogoContentType = null;
        mLogoFileName = null;
        mLogoURL = null;
        mSearchPageURL = null;
        mPossibleLogoURLs = null;
        mSelectedURLIndex = -1;
    }

    // ################################################## Properties
    // ##################################################

    public UploadType getUploadType() {
        return mUploadType;
    }

    public void setUploadType(final UploadType value) {
        mUploadType = value;
    }

    /**
     * @see #setUploadType_String(String)
     */
    public String getUploadType_String() {
        // Gives the constant name, for example "LOAD_FROM_URL", the form of value that
        // setUploadType_String takes back.
        return mUploadType.toString();
    }

    /**
     * Sets the upload type by its name. Illegal values fall back to the default upload type.
     * 
     * @param theStepTypeString
     * Name of the {@link UploadType}
     */
    public void setUploadType_String(String theStepTypeString) {
        mUploadType =
            Util.safeValueOf(
                UploadType.class,
                theStepTypeString,
                DEFAULT_UPLOAD_TYPE); // Safe!
    }

    public File getLogo() {
        return mLogoFile;
    }

    public void setLogo(final File theLogo) {
        mLogoFile = theLogo;
    }

    public String getLogoContentType() {
        return mLogoContentType;
    }

    public void setLogoContentType(final String theContentType) {
        mLogoContentType = theContentType;
    }

    public String getLogoFileName() {
        return mLogoFileName;
    }

    public void setLogoFileName(final String theLogoFileName) {
        mLogoFileName = theLogoFileName;
    }

    public String getLogoURL() {
        return mLogoURL;
    }

    public void setLogoURL(final String theLogoURL) {
        mLogoURL = theLogoURL;
    }

    public String getSearchPageURL() {
        return mSearchPageURL;
    }

    public void setSearchPageURL(final String theSearchPageURL) {
        mSearchPageURL = theSearchPageURL;
    }

    public String[] getPossibleLogoURLs() {
        return mPossibleLogoURLs;
    }

    public void setPossibleLogoURLs(final String[] thePossibleLogoURLs) {
        mPossibleLogoURLs = thePossibleLogoURLs;
    }

    public int getSelectedURLIndex() {
        return mSelectedURLIndex;
    }

    public void setSelectedURLIndex(final int theSelectedURLIndex) {
        mSelectedURLIndex = theSelectedURLIndex;
    }

    public UploadType[] getAvailableUploadTypes() {
        // Declaration order sets the order of the blocks: local file, then URL, then web page
        // search.
        return UploadType.values();
    }

}
