/*
 * Builds the Help pulldown: a table-of-contents entry, a context-help entry, a separator and an
 * About entry, each reporting a constant ID. prepareForDisplay hides the whole menu while no User
 * is in the session and otherwise defers to the base class.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lui.model.it019.User;

import javax.servlet.jsp.PageContext;

public class HelpMenu
extends PulldownMenu
{
    public static final String ID = "LUIHelpMenu";
    
    public static final String TOC = "toc";
    public static final String CONTEXT_HELP = "contextHelp";
    public static final String ABOUT = "about";

    public HelpMenu(String inId)
    {
        // Unlike GoToMenu, this passes an icon and false to the base constructor.
        super(null, "svg:menu.help", inId, false);

        // Both help entries use a placeholder "dummy" action. The help() script does the work, and
        // its return false stops the link from being followed. The table of contents opens a fixed
        // page, while context help calls help() with no page.
        addItem(
            new MenuItem("menu.help.toc",
                "dummy",
                PulldownMenuItemBase.URLType.HREF,
                "help('/help/index.jsp'); return false;",
                null,
                null,
                "svg:menu.help",
                ID)
            {
                public synchronized String getID()
                {
                    return TOC;
                }
            });
        addItem(
            new MenuItem("menu.help.contextHelp",
                "dummy",
                PulldownMenuItemBase.URLType.HREF,
                "help(); return false;",
                null,
                null,
                "svg:menu.help",
                ID)
            {
                public synchronized String getID()
                {
                    return CONTEXT_HELP;
                }
            });

        // The separator is tied to inId, whereas the entries pass the static ID.
        addItem(new PulldownMenuSeparator(inId));

        addItem(
            new MenuItem("menu.help.about",
                "about",
                PulldownMenuItemBase.URLType.FORWARD,
                "showBusy()",
                null,
                null,
                "svg:menu.about",
                ID)
            {
                public synchronized String getID()
                {
                    return ABOUT;
                }
            });
    }

    public synchronized String getID() {
        return ID;
    }

    public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
    {
    	// This'll be a quick sanity check that User is initialized already.
    	// We do not want to display Help->About etc while on login page.
    	User theUserInfo = (User)inPageContext.getSession().getAttribute(User.SESSION_KEY);
    	if(theUserInfo==null) {
    		// Returns without calling super, so no base preparation runs for the entries.
    		this.mVisible = false;
    		return;
    	}
    	super.prepareForDisplay(inPageContext);
    }

}
