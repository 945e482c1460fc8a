/*
 * Builds the pull-down menu for a user template folder, or the user template anchor node, in the
 * content-template explorer, covering rename, enable or disable of templates, cut, copy, paste,
 * clearing the marker and delete. The constructor adds the entries once, as anonymous MenuItem
 * subclasses. The outer prepareForDisplay computes visibility from the session user, the
 * application area, the page context and the explorer tree state. It stores the permissions and
 * the marked node's number in fields that the entries read after the base prepareForDisplay is
 * called. Rename and delete are withheld on the anchor node, and paste is split into two entries
 * depending on whether the marked node is a folder.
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
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.templates.model.UserTemplateTreeAnchorNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateFolderNodeContent;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class UserTemplateFolderEditMenu
    extends
        PulldownMenu
    {
    /**
     * Passed to every entry and separator and returned by getID.
     */
    public static final String ID = "LUIUserTemplateFolderEditMenu";

    public static final String RENAME = "rename";
    public static final String CUT = "cut";
    public static final String COPY = "copy";
    public static final String PASTE_FOLDER = "pasteFolder";
    public static final String PASTE_TEMPLATE = "pasteTemplate";
    public static final String CLEAR_MARKER = "clearMarker";
    public static final String DELETE = "delete";
    public static final String ENABLE_ALL_TEMPLATES = "enable";
    public static final String DISABLE_ALL_TEMPLATES = "disable";

    /**
     * False on the anchor node, where rename is hidden.
     */
    private boolean mEditAllowed;
    private boolean mCutAllowed;
    private boolean mCopyAllowed;
    /**
     * True only when a node is marked and the selected node accepts a paste; it governs both paste
     * entries and the clear-marker entry.
     */
    private boolean mPasteAllowed;
    private boolean mDeleteAllowed;
    /**
     * When paste is allowed, exactly one of these two holds the marked node's number, chosen by
     * its tree node type; otherwise both are null.
     */
    private String mMarkedFolderNodeSeqNo;
    private String mMarkedTemplateNodeSeqNo;

    /**
     * Unlike UserTemplateEditMenu, this constructor needs no resources because none of its entries
     * asks for confirmation text.
     */
    public UserTemplateFolderEditMenu(
        final String menuID
        )
        {
        super(
            null,
            null,
            menuID,
            true
            );

        addItem(
            new MenuItem(
                "menu.userTemplateFolder.rename",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "startRenameOfSelectedNode(); return false",
                null,
                null,
                "svg:menu.rename",
                ID
                )
            {
            public synchronized String
            getID() { return (RENAME); };

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                // Hidden on the anchor node, since mEditAllowed is false there.
                mVisible = mVisible && mEditAllowed;
                }
            }
            );

        addItem(
            new PulldownMenuSeparator(
                ID
                )
            );

        // The enable and disable entries do not override prepareForDisplay, so once the menu is
        // visible they depend only on the base preparation, including on the anchor node.
        addItem(
            new MenuItem(
                "menu.userTemplateFolder.enable",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "return enableContentTemplate(true);",
                null,
                null,
                "svg:menu.unlock",
                ID
                )
            {
            public synchronized String
            getID() { return (ENABLE_ALL_TEMPLATES); };
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplateFolder.disable",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "return enableContentTemplate(false);",
                null,
                null,
                "svg:menu.lock",
                ID
                )
            {
            public synchronized String
            getID() { return (DISABLE_ALL_TEMPLATES); };
            }
            );

        addItem(
            new PulldownMenuSeparator(
                ID
                )
            );

        addItem(
            new MenuItem(
                "menu.userTemplateFolder.cut",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "markSelectedNodeForCut(); return false;",
                null,
                null,
                "svg:menu.cut",
                ID
                )
            {
            public synchronized String
            getID() { return (CUT); };

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                // Visibility only; mEnabled is left as the base preparation set it.
                mVisible = mVisible && mCutAllowed;
                }
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplateFolder.copy",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "markSelectedNodeForCopy(); return false;",
                null,
                null,
                "svg:menu.copy",
                ID
                )
            {
            public synchronized String
            getID() { return (COPY); };

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                mVisible = mVisible && mCopyAllowed;
                }
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplateFolder.pasteFolder",
                "",
                PulldownMenuItemBase.URLType.HREF,
                null,
                null,
                null,
                "svg:menu.paste",
                ID
                )
            {
            public synchronized String
            getID() { return (PASTE_FOLDER); };

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                // For a marked folder node "23", the onclick becomes pasteMarkedNodesHere("23");
                // return false.
                mVisible =
                    mVisible &&
                    mPasteAllowed &&
                    mMarkedFolderNodeSeqNo != null;

                if (mVisible)
                    mOnClick = "pasteMarkedNodesHere(\"" + mMarkedFolderNodeSeqNo + "\"); return false";
                }
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplateFolder.pasteTemplate",
                "",
                PulldownMenuItemBase.URLType.HREF,
                null,
                null,
                null,
                "svg:menu.paste",
                ID
                )
            {
            public synchronized String
            getID() { return (PASTE_TEMPLATE); };

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                // Shown instead of the folder paste entry when the marked node is not a folder,
                // because only one of the two marked numbers is ever set.
                mVisible =
                    mVisible &&
                    mPasteAllowed &&
                    mMarkedTemplateNodeSeqNo != null;

                if (mVisible)
                    mOnClick = "pasteMarkedNodesHere(\"" + mMarkedTemplateNodeSeqNo + "\"); return false";
                }
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplateFolder.clearMarker",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "clearCutCopyPasteState(); return false",
                null,
                null,
                "svg:menu.clearCutCopyState",
                ID
                )
            {
            public synchronized String
            getID() { return (CLEAR_MARKER); };

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                // Offered whenever a paste is possible, which means some node is marked.
                mVisible = mVisible && mPasteAllowed;
                }
            }
            );

        addItem(
            new PulldownMenuSeparator(
                ID
                )
            );

        addItem(
            new MenuItem(
                "menu.userTemplateFolder.delete",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "queryDeleteUserTemplateFolder(); return false",
                null,
                null,
                "svg:menu.delete",
                ID
                )
            {
            public synchronized String
            getID() { return (DELETE); }

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                // Hidden on the anchor node, since mDeleteAllowed is false there.
                mVisible = mVisible && mDeleteAllowed;
                }
            }
            );
        }

    public String
    getID()
        {
        return (ID);
        }

    /**
     * Recomputes visibility and every permission field on each call, then runs the base
     * preparation only for a visible menu.
     */
    public synchronized void
    prepareForDisplay(
        final PageContext pageContext
        )
        throws InternalServerException
        {
        // An InvalidUsageException or TreeViewTree.NodeNotFoundException thrown in this block
        // hides the menu instead of failing the page.
        try
            {
            final HttpSession
            session;

            final User
            user;

            final ExplorerTreeViewState
            treeViewState;

            final TreeViewNodeContent
            nodeContent;

            session = pageContext.getSession();

            user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

            treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);

            nodeContent = treeViewState.getmSelectedNode().getmNodeContent();

            final boolean
            isAnchor;

            // The anchor node gets this menu as well, but rename and delete are turned off for it
            // below.
            isAnchor = nodeContent instanceof UserTemplateTreeAnchorNodeContent;

            // Requires a non-admin user, an anchor or folder node, the content-template area, the
            // explorer-page marker in the page context, and the content-template right.
            mVisible =
                !user.isAdmin() &&
                (
                    isAnchor ||
                    nodeContent instanceof UserTemplateFolderNodeContent
                ) &&
                ApplicationArea.get(session) == ApplicationArea.CONTENT_TEMPLATE &&
                pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                user.hasUserRight(UserRightType.CONTENT_TEMPLATES);

            if (mVisible)
                {
                mEditAllowed = !isAnchor;
                mCutAllowed = treeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
                mCopyAllowed = treeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
                // Both a marked node and a selected node that may receive a paste are required.
                mPasteAllowed =
                    treeViewState.getmMarkedNode() != null &&
                    treeViewState.isSelectedNodeAllowedAsPasteTarget(true);
                // Cleared on each display so that a node marked earlier cannot leave a paste entry
                // showing.
                mMarkedFolderNodeSeqNo = null;
                mMarkedTemplateNodeSeqNo = null;
                if (mPasteAllowed)
                    {
                    final String
                    markedNodeSeqNo;

                    markedNodeSeqNo = treeViewState.getmMarkedNode().mNodeSeqNo;

                    // A marked node of type USER_TEMPLATE_PARENT goes to the folder paste entry;
                    // any other type goes to the template paste entry.
                    if (
                        treeViewState.getTypeOfNode(markedNodeSeqNo) ==
                        ExplorerTreeNodeType.USER_TEMPLATE_PARENT
                        )
                        mMarkedFolderNodeSeqNo = markedNodeSeqNo;
                    else
                        mMarkedTemplateNodeSeqNo = markedNodeSeqNo;
                    }

                mDeleteAllowed = !isAnchor;
                }
            }
        catch (
            InvalidUsageException |
            TreeViewTree.NodeNotFoundException e
            )
            {
            // menu is not visible

            mVisible = false;
            }

        // When hidden, the base preparation is skipped, so the entries' overrides are not reached
        // through this call.
        if (mVisible)
            super.prepareForDisplay(pageContext);
        }
    }
