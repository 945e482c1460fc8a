/*
 * Builds a listserv menu whose items come from the hub registry. updateItems clears the menu and
 * adds one ListservMenu per interface-link key, in the sort order of the registry keys. It runs
 * from the constructor and can be called again to rebuild. prepareForDisplay hides the menu when
 * the registry yielded no items.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;

import java.util.TreeSet;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

//****************************************************************************

public class
AdminListservMenu
extends PulldownMenu
{
    public static final String ID

 = "LUIAdminListservMenu";

//----------------------------------------------------------------------------

public
AdminListservMenu(
    final HttpSession hs,
    final String userAgentID)
{
    super("menu.listserv.menuName", "svg:menu.listserv", userAgentID, false);

    updateItems(hs);
}

//----------------------------------------------------------------------------

public synchronized String
getID()
    {
    return ID;
    }

//----------------------------------------------------------------------------

public synchronized void
prepareForDisplay(
    final PageContext pContext)
    throws
        InternalServerException
    {
    // With no interface links registered, the menu is hidden and its items are not prepared.
    if  (!getItems().hasNext())
        {
        mVisible = false;
        }
    else
        {
        super.prepareForDisplay(pContext);
        }
    }

//----------------------------------------------------------------------------

public synchronized void
updateItems(
    final HttpSession hs)
    {
    // Clearing first makes repeated calls replace the items instead of appending duplicates.
    removeAllItems();

    final HUBRegLocal hubReg = LUIMain.getHubRegistry();

    // Copying the subkeys into a TreeSet orders the items by the keys' natural ordering.
    final TreeSet<HUBReg.Key> entries = new TreeSet<>(hubReg.getSubkeys(HUBReg.Key.INTERFACE_LINKS));

    for (final HUBReg.Key keyLink : entries)
        {
        // The last subkey serves as the service name, which also keys the admin mapping entry that
        // supplies the link text.
        final String serviceName = keyLink.getLastSubkey();
        final String linkURL = (String)hubReg.get(keyLink, HUBReg.Entry.INTERFACE_LINK_URL);
        final String linkText = (String)hubReg.get(HUBReg.Key.ADMIN_MAPPINGS,
            HUBReg.Entry.make(serviceName));

        addItem(new ListservMenu(serviceName, linkURL, linkText, hs, ID));
        }
    }

}
