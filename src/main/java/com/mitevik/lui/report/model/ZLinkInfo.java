/*
 * Describes one tracked link by URL, alias, link text, location and list position. It builds a
 * display string that skips empty parts. It offers two equality checks: one compares URL, alias
 * and location, the other only URL and alias.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.TrackedLink;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;

public class ZLinkInfo
{
    public final String mUrl;
    public final String mAlias;
    public final String mLinkText;
    /** may be null */
    public final TrackedLinkLocationType mLinkLocation;
    /**
     * Carried for callers; neither equality check nor the display string uses it.
     */
    public final int mListPositionInLocation;

    public ZLinkInfo(String url, String alias, String linkText, TrackedLinkLocationType linkLocation, int listPositionInLocation)
    {
        mUrl = url;
        mAlias = alias;
        mLinkText = linkText;
        mLinkLocation = linkLocation;
        mListPositionInLocation = listPositionInLocation;
    }

    public ZLinkInfo(TrackedLink trackedLink, int listPositionInLocation)
    {
        // Copies the TrackedLink's URL, alias, text and location, and adds the position supplied
        // by the caller.
        this(trackedLink.getmURL(), trackedLink.getmAlias(), trackedLink.getLinkText(), trackedLink.getmLinkLocation(), listPositionInLocation);
    }

    public String getDisplayRepresentation()
    {
        // Example: text Buy, alias shop, URL u gives "Buy": shop - u, while empty text and alias
        // give just u. A null URL appends the string null, as StringBuilder does.
        StringBuilder sb = new StringBuilder();
        if (this.mLinkText!=null && !this.mLinkText.isEmpty())
        {
            sb.append('\"').append(this.mLinkText).append("\": ");
        }
        if (this.mAlias!=null && !this.mAlias.isEmpty())
        {
            sb.append(this.mAlias).append(" - ");
        }
        sb.append(this.mUrl);
        return sb.toString();
    }

    public boolean hasLinkText()
    {
        // Same null-or-empty test as the display string, so this is true exactly when the quoted
        // text part would be shown.
        return this.mLinkText!=null && !this.mLinkText.isEmpty();
    }

    /** Compares URL, alias and location, each of which may be null */
    public boolean isSameLink(ZLinkInfo otherObj)
    {
        if (otherObj==null)
        {
            return false;
        }
        // The location is compared by reference, not equals; link text and list position do not
        // take part.
        return
        Util.areObjectsEqual(otherObj.mUrl, this.mUrl)
        && Util.areObjectsEqual(otherObj.mAlias,this.mAlias)
        && otherObj.mLinkLocation==this.mLinkLocation;
    }

    /** Compares URL and alias only, each of which may be null */
    public boolean isSameUrlAndAlias(ZLinkInfo otherObj)
    {
        if (otherObj==null)
        {
            return false;
        }
        // Ignores location, so the same URL and alias in two different locations match here but
        // not in isSameLink.
        return
        Util.areObjectsEqual(otherObj.mUrl, this.mUrl)
        && Util.areObjectsEqual(otherObj.mAlias,this.mAlias);
    }
}
