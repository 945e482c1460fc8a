package com.mitevik.lib.struts;

import java.net.MalformedURLException;

import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * The PulldownMenuItemBase is the common base class for the PulldownMenu, PulldownMenuItem and PulldownMenuSeparator
 * classes. It represents only the elements common to items in PulldownMenus.
 */
public abstract class PulldownMenuItemBase {

    protected String mTextKey;

    protected String[] mTextMergeValues;
    protected String mIconURL;
    protected boolean mVisible;
    protected boolean mEnabled;
    protected String mParentMenuID;

    /**
     * Used to construct the full ID of a menu item (see getIdInParentMenu()).
     */
    public final static char ID_SEPARATOR = '_';

    /**
     * Selects how getURL() resolves a raw URL; HREF is handled by the default branch.
     */
    public enum URLType {HREF, PAGE, FORWARD, STRUTS2_ACTION};

    protected PulldownMenuItemBase(String textKey, String iconURL, String parentMenuID){
        mTextKey = textKey;
        mIconURL = iconURL;
        mParentMenuID = parentMenuID;
    }

    public abstract String getID();

    /**
     * Example: parent "file" and ID "open" give "file_open". A null parent ID gives "null_open".
     */
    public String getIdInParentMenu(){
        return mParentMenuID + ID_SEPARATOR + getID();
    }

    public String getParentMenuID(){
        return mParentMenuID;
    }

    /**
     * Computes the dynamic state of the menu component. The default implementation sets both the enabled flag and the
     * visible flag to true.
     * @throws InternalServerException
     */
    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
        // Subclasses that override this must call it or set both flags themselves; PulldownMenu
        // calls it, then recomputes mVisible.
        mVisible = true;
        mEnabled = true;
    }

    public synchronized String getTextKey(){
        return mTextKey;
    }

    public synchronized String[] getTextMergeValues(){
        return mTextMergeValues;
    }

    public synchronized boolean isVisible(){
        return mVisible;
    }

    public synchronized boolean isEnabled(){
        return mEnabled;
    }

    public synchronized boolean hasIconURL(){
        return mIconURL != null;
    }

    public synchronized String getIconURL(PageContext pageContext) throws MalformedURLException {
        if(mIconURL == null) return null;

        //The icon URL has two variations:
        // 1) SVG icon: If the icon starts with svg:, just return it as is, without prepending anything.
        // 2) page path: Otherwise, resolve it as a page through Struts.
        if(mIconURL.startsWith("svg:")) return mIconURL;
        else return getURL(pageContext, mIconURL, URLType.PAGE);
    }

    protected static String getURL(PageContext pageContext, String rawURL, URLType rawURLType) throws MalformedURLException {
        // A null rawURLType throws NullPointerException. Each Struts call passes exactly one of
        // forward, href or page.
        switch(rawURLType){
            case PAGE: return RequestUtils.computeURL(pageContext, null, null, rawURL, null, null, false); //Run it through Struts to do page modules
            case FORWARD: return RequestUtils.computeURL(pageContext, rawURL, null, null, null, null, false); //Run it through Struts to do local forwards
            case STRUTS2_ACTION: return Struts2Util.computeActionURL(pageContext, rawURL);
            default: return RequestUtils.computeURL(pageContext, null, rawURL, null, null, null, false); //Passed to Struts as an href, it's already an URL
        }
    }
}
