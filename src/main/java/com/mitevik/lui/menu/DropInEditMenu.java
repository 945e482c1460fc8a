/*
 * Builds the context menu for a single drop-in selected in the explorer tree, with edit, rename,
 * cut, copy and delete items split into groups by separators. prepareForDisplay uses the session
 * user, the application area and the tree's selected node to decide whether the menu shows at all.
 * When it does, the method stores the node number, the drop-in number, the scope ID and the cut,
 * copy and explorer-page flags. The items read these fields in their own preparation to set their
 * visibility and build their action URLs, so the menu's preparation must run first. The base
 * preparation runs only while the menu is visible.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.DropInTreeNodeContent;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * An implementation of the pulldown menu for working with a drop-in
 * as a whole.
 */
public class DropInEditMenu extends PulldownMenu
{
    /**
     * Menu identifier, used as the parent ID of every item and separator.
     */
    public static final String ID = "LUIDropInEditMenu";

    public static final String EDIT = "edit";
    public static final String RENAME = "rename";
    public static final String CUT = "cut";
    public static final String COPY = "copy";
    public static final String DELETE = "delete";

    /**
     * Values captured from the session during prepareForDisplay; the node number feeds the delete
     * action, and the drop-in number and scope ID feed the edit action.
     */
    private String  mScopeID,
                    mDropInSeqNo,
                    mNodeSeqNo; // for edit & delete


    /**
     * mOnExplorer is true only when the page context carries the explorer-page attribute; cut and
     * copy also need the tree's permission on top of that.
     */
    private boolean mOnExplorer,
                    mCutAllowed,
                    mCopyAllowed;

    public DropInEditMenu(String menuPrefix, LUIResources res)
    {
        super(null, null, menuPrefix, true);

        // The edit item has no fixed URL; its action is filled in for each request from the
        // selected drop-in.
        addItem(new MenuItem("menu.dropIn.edit",
                             null,
                             PulldownMenuItemBase.URLType.PAGE,
                             "showBusy()",
                             null,  // target
                             null,  // name
                             "svg:menu.editDropIn",
                             ID)
        {
            public synchronized String getID()
            {
                return EDIT;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                mVisible = mOnExplorer;
                if (mVisible)
                {
                    // Example: drop-in number 42 and scope S give
                    // "/dropIns/selectDropIn.do?no=42&owner=" followed by S in URL-encoded form.
                    mAction = getSelectForEditAction(mDropInSeqNo, mScopeID);
                    mActionURL = null;
                }
            }
        });
        // Rename runs a client-side script and returns false so the browser does not follow the
        // empty link; it is shown only on the explorer page.
        addItem(new MenuItem("menu.dropIn.rename",
                             "",
                             PulldownMenuItemBase.URLType.HREF,
                             "prepareForRenameTreeNode(); return false",
                             null, // target
                             null, // name
                             "svg:menu.rename",
                             ID)
        {
            public synchronized String getID()
            {
                return RENAME;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                mVisible = mOnExplorer;
            }
        });
        addItem(new PulldownMenuSeparator(ID));
        addItem(new MenuItem("menu.dropIn.cut",
                             "",
                             PulldownMenuItemBase.URLType.HREF,
                             "markSelectedNodeForCut(); return false;",
                             null, // target
                             null, // name
                             "svg:menu.cut",
                             ID)
        {
            public synchronized String getID()
            {
                return CUT;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                // Keeps the base visibility and also requires cut permission, and that permission
                // is already false away from the explorer page.
                mVisible = mVisible && mCutAllowed;
            }
        });
        addItem(new MenuItem("menu.dropIn.copy",
                             "",
                             PulldownMenuItemBase.URLType.HREF,
                             "markSelectedNodeForCopy(); return false;",
                             null, // target
                             null, // name
                             "svg:menu.copy",
                             ID)
        {
            public synchronized String getID()
            {
                return COPY;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                // Same rule as cut, but for the tree's COPY marker.
                mVisible = mVisible && mCopyAllowed;
            }
        });
        addItem(new PulldownMenuSeparator(ID));
        // The confirmation text is read from the resources once, at construction, and escaped so
        // it can sit inside the single-quoted JavaScript string.
        addItem(new MenuItem("menu.dropIn.delete",
                             null,
                             PulldownMenuItemBase.URLType.PAGE, // action is set in prepareForDisplay
                             "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(res.getString("menu.dropIn.query.delete")) + "'))",
                             null, // target
                             null, // name
                             "svg:menu.deleteDropIn",
                             ID)
        {
            public synchronized String getID()
            {
                return DELETE;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                if (mVisible)
                {
                    // Delete targets the selected tree node number rather than the drop-in number;
                    // for example, node 7 gives "/explorerTreeView.do?action=delete&node=7".
                    mAction = "/explorerTreeView.do?action=delete&node=" + mNodeSeqNo;
                    mActionURL = null;
                }
            }
        });
    } // ctor


    /**
     * Shared helper that builds the select-for-edit action. The drop-in number is inserted as
     * given, and only the scope ID is URL-encoded.
     */
    public static String getSelectForEditAction(String dropInSeqNo, String scopeID)
    {
        return "/dropIns/selectDropIn.do?no=" + dropInSeqNo + "&owner=" + Util.encodeURLString(scopeID);
    }


    public String getID()
    {
        return ID;
    }

    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
    {
        try
        {
            HttpSession sn = pageContext.getSession();
            User us = (User) LUIMain.getFromSessionSafely(sn, User.SESSION_KEY);
            DropInElementBase dropIn = (DropInElementBase) LUIMain.getFromSessionSafely(sn, DropInElementBase.SESSION_KEY);
            ExplorerTreeViewState explorerTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(sn);
            TreeViewState.SelectedNode selNode = explorerTreeViewState.getmSelectedNode();

            // All four conditions must hold: a non-admin user, the drop-in application area, a
            // selected node whose content is a drop-in, and the DROP_INS right. The null check
            // comes before the content access, so having no selection simply hides the menu.
            mVisible = (! us.isAdmin()) &&
                       ApplicationArea.get(sn) == ApplicationArea.DROP_IN && // on right application area?
                       selNode != null && selNode.getmNodeContent() instanceof DropInTreeNodeContent &&
                       us.hasUserRight(UserRightType.DROP_INS);
            if (mVisible)
            {
                // Filled only when the menu is visible, and used by the items' action URLs and
                // visibility rules.
                mNodeSeqNo = selNode.getmNodeSeqNo();
                mScopeID = us.getScopeID();
                mDropInSeqNo = dropIn.getmSeqNo();
                mOnExplorer = pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null;
                // Cut maps to the tree's MOVE marker and copy to its COPY marker; both are false
                // whenever the page is not the explorer.
                mCutAllowed = mOnExplorer && explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
                mCopyAllowed = mOnExplorer && explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
            }
        }
        catch (InvalidUsageException iuEx)
        {
            // An InvalidUsageException from any of the session lookups hides the menu.
            mVisible = false;
        }
        // The base preparation is called only for a visible menu, after all the fields above have
        // been set.
        if (mVisible)
        {
            super.prepareForDisplay(pageContext);
        }
    } // prepareForDisplay
} // DropInEditMenu
