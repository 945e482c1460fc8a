package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.report.model.ZLinkInfo;

import java.io.Serializable;

/**
 * Model bean for a tracked link.
 */
public class TrackedLink implements Serializable, Cloneable {

    private static final long serialVersionUID = -3606330400038555941L;

    private String mAlias;

    private final String mURL;

    private final TrackedLinkLocationType mLinkLocation;

    private String mLinkText;

    /**
     * Legacy position-based link ID, superseded by the alias attribute.
     */
    @Deprecated
    private int mPos;

    /**
     * Copy constructor.
     *
     * @param aTrackedLink source object to copy.
     */
    public TrackedLink(TrackedLink aTrackedLink) {
        // Goes through the full constructor, so mPos is not copied and the copy's legacy ID is 0.
        this(aTrackedLink.getmAlias(), aTrackedLink.getmURL(), aTrackedLink.getLinkText(), aTrackedLink.getmLinkLocation());
    }

    public TrackedLink(ZLinkInfo aZLinkInfo) {
        this(aZLinkInfo.mAlias, aZLinkInfo.mUrl, aZLinkInfo.mLinkText, aZLinkInfo.mLinkLocation);
    }

    /**
     * Constructor receiving all parameters. The alias is trimmed.
     *
     * @param aAlias the link alias, <code>(1..U)</code>.
     * @param aLinkLoc location of the link <code>(h/p)</code>.
     * @param aURL the target of the link <code>(1..U)</code>.
     * @param aLinkText the text contained by the tag that creates the link.
     */
    public TrackedLink(String aAlias, String aURL, String aLinkText, TrackedLinkLocationType aLinkLoc) {
        // The alias is trimmed and null stays null. Unlike setmAlias, an empty alias stays empty
        // here.
        mAlias = aAlias != null ? aAlias.trim() : null;
        mURL = aURL;
        mLinkText = aLinkText;
        mLinkLocation = aLinkLoc;
    }

    /**
     * Generates a link information text: <code>"[Alias]" ([LinkText])</code>, or <code>"[LinkText]"</code>
     * if there is no alias.
     *
     * @param aAlias link alias, may be <code>null</code> or empty
     * @param aLinkText link text
     *
     * @return the link info text
     */
    public static String getURLInfoWithLinkText(String aAlias, String aLinkText) {
        // Example: ("home", "Click") gives "home" (Click) with the alias quoted. (null, "Click")
        // or ("", "Click") gives "Click" quoted.
        boolean hasAlias = (aAlias != null) && !aAlias.isEmpty();
        StringBuilder result = new StringBuilder();
        result.append('"');
        if (hasAlias) {
            result.append(aAlias).append("\" (");
        }
        result.append(aLinkText);
        if (hasAlias) {
            result.append(')');
        } else {
            result.append('"');
        }
        return result.toString();
    }

    /**
     * Invokes <code>Object.clone()</code>.
     *
     * @return a clone of this instance.
     */
    @Override
    public Object clone() {
        try {
            // Shallow copy; the clone shares the String and location objects and keeps mPos.
            return super.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            assert false : "should never happen";
            return null;
        }
    }

    public String getmAlias() {
        return mAlias;
    }

    public void setmAlias(String aAlias) {
        // An empty alias becomes null. A blank alias such as "  " is trimmed to an empty string,
        // not null.
        if ((aAlias != null) && aAlias.isEmpty()) {
            aAlias = null;
        }
        this.mAlias = aAlias != null ? aAlias.trim() : null;
    }

    public String getmURL() {
        return mURL;
    }

    public boolean hasLinkText() {
        return (mLinkText != null) && !mLinkText.isEmpty();
    }

    public String getLinkText() {
        return mLinkText;
    }

    public void setLinkText(String aLinkText) {
        mLinkText = aLinkText;
    }

    public TrackedLinkLocationType getmLinkLocation() {
        return mLinkLocation;
    }

    /**
     * Forwards to {@link #getDisplayStyleSuffix(TrackedLinkLocationType)} with this link's location.
     *
     * @return display style suffix character, 'h' for HTML links, 'p' otherwise.
     */
    public char getDisplayStyleSuffix() {
        return getDisplayStyleSuffix(mLinkLocation);
    }

    /**
     * Is the same, if the URL and the alias are identical.
     */
    public boolean isSameLink(TrackedLink aTrackedLink) {
        if (aTrackedLink == null) {
            return false;

        } else {
            // Compares URL and alias only, not the location. The ZLinkInfo overload below also
            // compares the location.
            return Util.areObjectsEqual(aTrackedLink.mURL, mURL)
                && Util.areObjectsEqual(aTrackedLink.mAlias, mAlias);
        }
    }

    public boolean isSameLink(ZLinkInfo aLinkInfo) {
        if (aLinkInfo == null) {
            return false;

        } else {
            return
                Util.areObjectsEqual(aLinkInfo.mUrl, mURL)
                && Util.areObjectsEqual(aLinkInfo.mAlias, mAlias)
                && (aLinkInfo.mLinkLocation == mLinkLocation);
        }
    }

    /**
     * Static implementation of the core functionality, used in other places too.
     */
    public static char getDisplayStyleSuffix(TrackedLinkLocationType aLinkLocation) {
        // Any location other than HTML, including PLAIN, MAIN and null, gives 'p'.
        if (aLinkLocation == TrackedLinkLocationType.HTML) {
            return 'h';

        } else {
            return 'p';
        }
    }

    /**
     * @return the legacy position-based ID of the link.
     */
    public int getLegacyPre11LinkId() {
        // No shown constructor or setter assigns mPos, so it is 0 unless restored by
        // deserialization.
        return mPos;
    }
}
