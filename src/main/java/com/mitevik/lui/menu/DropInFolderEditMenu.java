/*
 * Builds the context menu for a drop-in folder, or for the drop-in folder anchor node, in the
 * explorer tree. It offers rename, cut, copy, two paste variants, clearing the cut/copy marker,
 * and delete. prepareForDisplay checks the session user and the selected node, then derives one
 * flag per action from the explorer tree state, including which kind of node is currently marked
 * for pasting. Each item's preparation keeps the base visibility and ANDs in its own flag, and the
 * two paste items also build their click script from the marked node number. A failed lookup or a
 * missing node hides the menu, and the base preparation runs only for a visible menu.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DropInFolderTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.DropInFolderNodeContent;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * An implementation of the pulldown menu for working with a drop-in folder.
 */
public class DropInFolderEditMenu extends PulldownMenu
{
    /**
     * Menu identifier, used as the parent ID of every item and separator.
     */
    public static final String ID = "LUIDropInFolderEditMenu";

    public static final String RENAME = "rename";
    public static final String CUT = "cut";
    public static final String COPY = "copy";
    public static final String PASTE_FOLDER = "pasteFolder";
    public static final String PASTE_DROP_IN = "pasteDropIn";
    public static final String CLEAR_MARKER = "clearMarker";
    public static final String DELETE = "delete";

    /**
     * Per-request action flags set in prepareForDisplay. Rename and delete are off for the anchor
     * node, and the other flags come from the tree state.
     */
    private boolean mEditAllowed,
                    mCutAllowed,
                    mCopyAllowed,
                    mPasteAllowed,
                    mDeleteAllowed;

    /**
     * After preparation at most one of these is non-null: the folder number when the marked node
     * is a drop-in parent, otherwise the drop-in number. Both are null when paste is not allowed.
     */
    private String mMarkedFolderNodeSeqNo,
                   mMarkedDropInNodeSeqNo;

    public DropInFolderEditMenu(String menuPrefix)
    {
        super(null, null, menuPrefix, true);

        // Rename starts in-place renaming through a script, and returning false stops the browser
        // from following the empty link.
        addItem(new MenuItem("menu.dropInFolder.rename",
                             "",
                             PulldownMenuItemBase.URLType.HREF,
                             "startRenameOfSelectedNode(); return false",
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
                // Needs both the base visibility and an editable node, meaning any selected folder
                // except the anchor.
                mVisible = mVisible && mEditAllowed;
            }
        });
        addItem(new PulldownMenuSeparator(ID));
        addItem(new MenuItem("menu.dropInFolder.cut",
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
                // Cut depends on the tree allowing the selected node to take the MOVE marker.
                mVisible = mVisible && mCutAllowed;
            }
        });
        addItem(new MenuItem("menu.dropInFolder.copy",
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
                // Copy depends on the tree allowing the selected node to take the COPY marker.
                mVisible = mVisible && mCopyAllowed;
            }
        });
        
        // Paste item for a marked folder. Its click script is null at construction and is built
        // for each request.
        addItem(new MenuItem("menu.dropInFolder.pasteFolder",
                             "",
                             PulldownMenuItemBase.URLType.HREF,
                             null,
                             null, // target
                             null, // name
                             "svg:menu.paste",
                             ID)
        {
            public synchronized String getID()
            {
                return PASTE_FOLDER;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                // Example: with paste allowed and marked folder node 17, this item shows with
                // onclick pasteMarkedNodesHere("17"); return false, while the drop-in paste item
                // stays hidden.
                mVisible = mVisible && mPasteAllowed && mMarkedFolderNodeSeqNo != null;
                if (mVisible)
                {
                    mOnClick = "pasteMarkedNodesHere(\"" + mMarkedFolderNodeSeqNo + "\"); return false";
                }
            }
        });
        // Works like the folder paste item, but for a marked node that is not a drop-in parent, so
        // at most one of the two paste items is visible.
        addItem(new MenuItem("menu.dropInFolder.pasteDropIn",
                             "",
                             PulldownMenuItemBase.URLType.HREF,
                             null,
                             null, // target
                             null, // name
                             "svg:menu.paste",
                             ID)
        {
            public synchronized String getID()
            {
                return PASTE_DROP_IN;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                mVisible = mVisible && mPasteAllowed && mMarkedDropInNodeSeqNo != null;
                if (mVisible)
                {
                    mOnClick = "pasteMarkedNodesHere(\"" + mMarkedDropInNodeSeqNo + "\"); return false";
                }
            }
        });
        // Clearing the marker is offered whenever paste is allowed, and paste in turn requires a
        // marked node.
        addItem(new MenuItem("menu.dropInFolder.clearMarker",
                             "",
                             PulldownMenuItemBase.URLType.HREF,
                             "clearCutCopyPasteState(); return false",
                             null, // target
                             null, // name
                             "svg:menu.clearCutCopyState",
                             ID)
        {
            public synchronized String getID()
            {
                return CLEAR_MARKER;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                mVisible = mVisible && mPasteAllowed;
            }
        });

        addItem(new PulldownMenuSeparator(ID));
                // Delete goes through a client-side query script and is hidden for the anchor
                // node.
                addItem(new MenuItem("menu.dropInFolder.delete",
                             "",
                             PulldownMenuItemBase.URLType.HREF,
                             "queryDeleteDropInFolder(); return false",
                             null, // target
                             null, // name
                             "svg:menu.delete",
                             ID)
        {
            public synchronized String getID()
            {
                return DELETE;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                mVisible = mVisible && mDeleteAllowed;
            }
        });
    } // ctor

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
            ExplorerTreeViewState explorerTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(sn);
            TreeViewNodeContent content = explorerTreeViewState.getmSelectedNode().getmNodeContent();
            // The anchor node is accepted alongside ordinary folder nodes so the menu still
            // appears for it, but with rename and delete turned off.
            boolean anchor = content instanceof DropInFolderTreeAnchorNodeContent;

            // Requires a non-admin user with the DROP_INS right whose selected node is a drop-in
            // folder or the anchor.
            mVisible = (! us.isAdmin()) &&
                       (anchor || content instanceof DropInFolderNodeContent) &&
                       us.hasUserRight(UserRightType.DROP_INS);
            if (mVisible)
            {
                mEditAllowed = ! anchor;
                mCutAllowed = explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
                mCopyAllowed = explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
                // Paste needs a marked node and a selected node that the tree accepts as a paste
                // target. The null check on the marked node guards the sequence-number read below.
                mPasteAllowed = explorerTreeViewState.getmMarkedNode() != null &&
                                explorerTreeViewState.isSelectedNodeAllowedAsPasteTarget(true);
                // Cleared on every visible preparation so a paste item never carries a node number
                // from an earlier request.
                mMarkedFolderNodeSeqNo = mMarkedDropInNodeSeqNo = null;
                if (mPasteAllowed)
                {
                    String markedNodeSeqNo = explorerTreeViewState.getmMarkedNode().mNodeSeqNo;

                    // The marked node's type chooses the paste item: DROP_IN_PARENT means a folder
                    // was marked, and any other type goes to the drop-in paste item.
                    if (explorerTreeViewState.getTypeOfNode(markedNodeSeqNo) == ExplorerTreeNodeType.DROP_IN_PARENT)
                    {
                        mMarkedFolderNodeSeqNo = markedNodeSeqNo;
                    }
                    else
                    {
                        mMarkedDropInNodeSeqNo = markedNodeSeqNo;
                    }
                }
                mDeleteAllowed = ! anchor;
            }
        }
        catch (InvalidUsageException | TreeViewTree.NodeNotFoundException iuEx)
        {
            // A failed session lookup, or a node that the tree cannot find, hides the menu.
            mVisible = false;
        }
        // The base preparation runs only when the menu is visible, after every flag has been set.
        if (mVisible)
        {
            super.prepareForDisplay(pageContext);
        }
    } // prepareForDisplay
} // DropInFolderEditMenu
