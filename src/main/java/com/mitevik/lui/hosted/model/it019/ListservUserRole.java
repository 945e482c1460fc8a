/*
 * Lists the roles that a permission setting can name, and getHeaderValue turns each one into its
 * header keyword. The constants built with true set mFurtherInfoNeeded. Their text embeds the list
 * address passed in, and all other constants ignore that argument.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.NotNull;

public enum ListservUserRole
{
    ANYONE,
    POSTMASTER,
    POSTMASTERS,
    SUBSCRIBERS,
    SUBSCRIBERS_OF_LIST(true),
    OWNER,
    OWNER_OF_LIST(true),
    OWNERS,
    OWNERS_OF_LIST(true),
    SERVICE,
    SERVICE_OF_LIST(true),
    THIS_ADDRESS(true),
    EDITOR,
    EDITORS;

    /**
     * True for five constants: SUBSCRIBERS_OF_LIST, OWNER_OF_LIST, OWNERS_OF_LIST, SERVICE_OF_LIST
     * and THIS_ADDRESS. Only these use the listAddress argument of getHeaderValue.
     */
    public final boolean mFurtherInfoNeeded;

    private ListservUserRole()
    {
        this(false);
    }

    private ListservUserRole(boolean furtherInfoNeeded)
    {
        mFurtherInfoNeeded = furtherInfoNeeded;
    }

    @NotNull
    public String getHeaderValue(String listAddress)
    {
        switch(this)
        {
            case ANYONE:
                return "Public";
            case POSTMASTER:
                return "Postmaster";
            case POSTMASTERS:
                return "Postmasters";
            case SUBSCRIBERS:
                return "Private";
            case SUBSCRIBERS_OF_LIST:
                // Example: with listAddress "L1", SUBSCRIBERS_OF_LIST yields "(L1)", OWNER_OF_LIST
                // yields "Owner(L1)" and THIS_ADDRESS yields "L1".
                return "(" + listAddress + ")";
            case OWNER:
                return "Owner";
            case OWNER_OF_LIST:
                return "Owner(" + listAddress + ")";
            case OWNERS:
                return "Owners";
            case OWNERS_OF_LIST:
                return "Owners(" + listAddress + ")";
            case SERVICE:
                return "Service";
            case SERVICE_OF_LIST:
                return "Service(" + listAddress + ")";
            case THIS_ADDRESS:
                return listAddress;
            case EDITOR:
                return "Editor";
            case EDITORS:
                return "Editors";
        }

        // Reached only by a constant that has no case above, so a new constant added without a
        // matching case makes this method throw.
        throw new IncompatibleClassChangeError();
    }
}
