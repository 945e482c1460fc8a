/*
 * Defines a PublicHostedObjectWebsiteSubMenu whose only additions are fixing both constructor
 * flags to false and reporting its own constant ID.
 */
package com.mitevik.lui.menu;

public class PublicListGroupWebsiteSubMenu
    extends PublicHostedObjectWebsiteSubMenu
{

    //////////////////////////////////////////////////////////////////////////
    //                              Constants                               //
    //////////////////////////////////////////////////////////////////////////

    public static final String ID = "LUIPublicListGroupWebsiteSubMenu";

    //////////////////////////////////////////////////////////////////////////
    //                               Methods                                //
    //////////////////////////////////////////////////////////////////////////

    public PublicListGroupWebsiteSubMenu(
        final String iUserID)
    {
        super(
            iUserID,
            false,
            false);
    }


    /**
     * Returns the class constant rather than a per-instance value, so every instance of this
     * submenu reports the same ID.
     */
    @Override
    public synchronized String getID()
    {
        return ID;
    }
    
}
