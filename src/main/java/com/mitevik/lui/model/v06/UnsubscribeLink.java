package com.mitevik.lui.model.v06;

import java.io.Serializable;

/**
 * ATV model wrapper for a link to which users
 * will be directed for unsubscribing.
 */
public class UnsubscribeLink implements Serializable
{
    private static final long serialVersionUID = -3641968166918594676L;

    public final String mName;
    public final String mURL;
    public final String mDescription;

    /**
     * Constructs a new unsubscribe link.
     *
     * @param aName is the name of the link.
     * @param aURL is the url that users will go to.
     * @param description is a description for the link, specified by administrator.
     */
    public UnsubscribeLink(String aName, String aURL, String description) {
        // All fields are final, so a link cannot change after construction.
        mName = aName;
        mURL = aURL;
        mDescription = description;
    }

    /**
     * Returns true if other is an
     * UnsubscribeLink that equals this one.
     *
     * @param other is the object to compare against.
     * @return <code>true</code> if the objects are the same.
     */
    @Override
    public boolean equals(Object other) {
        // A null argument fails instanceof, so equals(null) returns false.
        if (!(other instanceof UnsubscribeLink)) {
            return false;
        }
        UnsubscribeLink l = (UnsubscribeLink) other;
        // Every field is compared with equals, so a null name, URL or description on this instance
        // throws NullPointerException here.
        return mName.equals(l.mName) && mURL.equals(l.mURL) && mDescription.equals(l.mDescription);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mName, mURL, mDescription);
    }
}
