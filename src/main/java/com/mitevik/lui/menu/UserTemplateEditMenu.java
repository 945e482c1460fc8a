/*
 * Builds the pull-down menu for a selected user template or user design stationery node in the
 * content-template explorer, and decides on each display which of its entries appear. The
 * constructor adds the entries once, as anonymous MenuItem subclasses that override getID and
 * mostly prepareForDisplay. The outer prepareForDisplay reads the session user, the explorer tree
 * state and the template object stored in the session, and records what it finds in the instance
 * fields. It then calls the base prepareForDisplay, and the entries' checks read those fields, so
 * the fields must be filled first.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;
import com.mitevik.lui.templates.action.EditTemplateAction;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class UserTemplateEditMenu
    extends
        PulldownMenu
    {
    /**
     * Passed to every entry and separator in this menu and returned by getID.
     */
    public static final String ID = "LUIUserTemplateEditMenu";

    /**
     * Item identifiers returned by the entries' getID overrides; rename, cut, copy and delete use
     * the same strings as UserTemplateFolderEditMenu, so they are not unique across menus.
     */
    public static final String EDIT = "edit";
    public static final String PROPERTIES = "properties";
    public static final String RENAME = "rename";
    public static final String DOWNLOAD = "download";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String CONVERT = "convert";
    public static final String CUT = "cut";
    public static final String COPY = "copy";
    public static final String DELETE = "delete";
    public static final String USER_TO_SYSTEM = "userToSystem"; // this is not a real user menu item;
                                                                // it is only visible in development environments

    private String mNodeSeqNo;
    /**
     * Type and sequence number of the selected user object; the edit, rename, properties, download
     * and convert entries hide themselves when it is null.
     */
    private TemplateCacheUtil.ZTypeAndSeqNo mTypeAndSeqNo;
    /**
     * Enable and disable are offered only when this is true; design stationery is always treated
     * as complete.
     */
    private boolean mTemplateComplete;
    /**
     * Picks which of enable or disable shows: their conditions are opposite on this flag, so at
     * most one of them is visible.
     */
    private boolean mTemplateEnabled;
    /**
     * Tree-state answers for the selected node, computed only when the menu is visible and read by
     * the cut and copy entries.
     */
    private boolean mCutAllowed;
    private boolean mCopyAllowed;
    /**
     * Read only by the entry that is added in development environments.
     */
    private boolean mUserToSystemAllowed;

    /**
     * The resources are used only here, to fetch the convert and delete confirmation texts, so
     * those texts are fixed for the life of the instance.
     */
    public UserTemplateEditMenu(
        final String menuID,
        final LUIResources resources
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
                "menu.userTemplate.edit",
                null,
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null,
                null,
                "svg:menu.editTemplate",
                ID
                )
            {
            public synchronized String
            getID() { return (EDIT); }

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                // Visible and enabled are tied: the entry shows only if the base preparation left
                // it visible and a type and sequence number were found.
                mVisible = mEnabled = mVisible && mTypeAndSeqNo != null;

                if (mVisible)
                    {
                    // The target depends on the object type; getSelectForEditAction throws Error
                    // for a type it does not handle.
                    mAction = getSelectForEditAction(mTypeAndSeqNo);

                    mActionURL = null;
                    }
                }
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplate.rename",
                "",
                PulldownMenuItemBase.URLType.HREF,
                "prepareForRenameTreeNode(); return false",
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

                mVisible = mEnabled = mVisible && mTypeAndSeqNo != null;
                }
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplate.properties",
                null,
                PulldownMenuItemBase.URLType.PAGE,
                "showBusy()",
                null,
                null,
                "svg:menu.templateProperties",
                ID
                )
            {
            public synchronized String
            getID() { return (PROPERTIES); };

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                mVisible = mEnabled = mVisible && mTypeAndSeqNo != null;

                if (mVisible)
                    {
                    // Design stationery goes to its own properties action, and every other type
                    // goes to the template properties action.
                    if (mTypeAndSeqNo.mType == TemplateCacheUtil.Type.DESIGN_STATIONERY)
                        mAction = "/templates/designStationeryProperties_prepareForEdit.action";
                    else
                        mAction = "/templates/templateProperties_prepareForEdit.action";
                    }

                mActionURL = null;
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
                "menu.userTemplate.enable",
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
            getID() { return (ENABLE); };

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                // Enable needs a complete template that is currently disabled; disable below needs
                // it enabled.
                mVisible = mEnabled = mVisible && mTemplateComplete && !mTemplateEnabled;
                }
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplate.disable",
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
            getID() { return (DISABLE); };

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                mVisible = mEnabled = mVisible && mTemplateComplete && mTemplateEnabled;
                }
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplate.download",
                null,
                PulldownMenuItemBase.URLType.PAGE,
                null,
                null,
                null,
                "svg:menu.download",
                ID
                )
            {
            public synchronized String
            getID() { return (DOWNLOAD); }

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                mVisible = mEnabled = mVisible && mTypeAndSeqNo != null;

                if (mVisible)
                    {
                    // mTypeAndSeqNo is concatenated as an object, so its toString form is sent as
                    // the number, not mSeqNo alone as in the edit action.
                    mAction = "/download?type=" + DownloadServlet.DownloadType.TEMPLATE +
                              "&no=" + mTypeAndSeqNo;

                    mActionURL = null;
                    }
                }
            }
            );

        // The confirmation text is encoded for JavaScript because it sits inside single quotes;
        // the onclick returns whatever showBusyIf returns for the confirm result.
        addItem(
            new MenuItem(
                "menu.userTemplate.convert",
                "/templates/designStationeryContent_convert.action",
                PulldownMenuItemBase.URLType.PAGE,
                "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(resources.getString("menu.userTemplate.query.convert")) + "'))",
                null,
                null,
                "svg:menu.convertTemplate",
                ID
                )
            {
            public synchronized String
            getID() { return (CONVERT); }

            public synchronized void
            prepareForDisplay(
                final PageContext pageContext
                )
                throws InternalServerException
                {
                super.prepareForDisplay(pageContext);

                // Only design stationery can be converted, so the entry is hidden for user
                // templates.
                mVisible =
                mEnabled =
                    mVisible &&
                    mTypeAndSeqNo != null &&
                    mTypeAndSeqNo.mType == TemplateCacheUtil.Type.DESIGN_STATIONERY;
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
                "menu.userTemplate.cut",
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

                // Cut and copy change only visibility and leave mEnabled as the base preparation
                // set it.
                mVisible = mVisible && mCutAllowed;
                }
            }
            );

        addItem(
            new MenuItem(
                "menu.userTemplate.copy",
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
            new PulldownMenuSeparator(
                ID
                )
            );

        addItem(
            new MenuItem(
                "menu.userTemplate.delete",
                null,
                PulldownMenuItemBase.URLType.PAGE,
                "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(resources.getString("menu.userTemplate.query.delete")) + "'))",
                null,
                null,
                "svg:menu.deleteTemplate",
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

                // Keyed on the tree node rather than the template: a node number "17" gives
                // "/explorerTreeView.do?action=delete&node=17".
                mVisible = mEnabled = mVisible && mNodeSeqNo != null;

                if (mVisible)
                    {
                    mAction =
                        "/explorerTreeView.do" +
                        "?action=delete" +
                        "&node=" + mNodeSeqNo;

                    mActionURL = null;
                    }
                }
            }
            );

        // Because the call sits inside assert, the development entries are added only when the JVM
        // runs with assertions enabled; the method returns true so the assertion never fails.
        assert addDevelopmentMenuItems();
        }

    private boolean
    addDevelopmentMenuItems(
        )
        {
        // Both the development-environment check and the system property are tested once, at
        // construction, not on each display.
        if (
            DevelopmentUtilLib.isDevelopmentEnvironment() &&
            System.getProperty("mitevik.erlangen.webapps.home") != null
            )
            {
            addItem(
                new PulldownMenuSeparator(
                    ID
                    )
                );

            addItem(
                new MenuItem(
                    "menu.userTemplate.userToSystem",
                    "/templates/userToSystem_showInput.action",
                    PulldownMenuItemBase.URLType.STRUTS2_ACTION,
                    "showBusy()",
                    null,
                    null,
                    null,
                    ID
                    )
                {
                public synchronized String
                getID() { return (USER_TO_SYSTEM); }

                public synchronized void
                prepareForDisplay(
                    final PageContext pageContext
                    )
                    throws InternalServerException
                    {
                    super.prepareForDisplay(pageContext);

                    // This replaces the base visibility instead of AND-ing with it, so once the
                    // menu shows, only mUserToSystemAllowed decides.
                    mVisible = mUserToSystemAllowed;
                    }
                }
                );
            }

        return (true);
        }

    public String
    getID()
        {
        return (ID);
        }

    /**
     * The menu starts hidden and becomes visible only when every access condition holds and the
     * session holds a user-owned object that matches the selected node's kind; only then are the
     * fields refreshed and the base preparation run.
     */
    public synchronized void
    prepareForDisplay(
        final PageContext pageContext
        )
        throws InternalServerException
        {
        try
            {
            final HttpSession
            session;

            final User
            user;

            final ExplorerTreeViewState
            treeViewState;

            final TreeViewState.SelectedNode
            selectedNode;

            session = pageContext.getSession();

            user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

            treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);

            selectedNode = treeViewState.getmSelectedNode();

            // Reset on each call so visibility from an earlier display does not carry over.
            mVisible = false;

            // Requires a non-admin user with the content-template right, the content-template
            // area, the explorer-page marker in the page context, and a selected node.
            if (
                !user.isAdmin() &&
                user.hasUserRight(UserRightType.CONTENT_TEMPLATES) &&
                ApplicationArea.get(session) == ApplicationArea.CONTENT_TEMPLATE &&
                pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
                selectedNode != null
                )
                {
                // The node's content type decides which session attribute is checked; if that
                // object is not the user subtype (for example a plain Template), the menu stays
                // hidden.
                if (selectedNode.getmNodeContent() instanceof UserTemplateNodeContent)
                    {
                    final Template
                    template;

                    template = (Template)session.getAttribute(Template.SESSION_KEY);

                    if (template instanceof UserTemplate)
                        {
                        final UserTemplate
                        userTemplate;

                        mVisible = true;

                        userTemplate = (UserTemplate)template;

                        mTypeAndSeqNo = new TemplateCacheUtil.ZTypeAndSeqNo(userTemplate);
                        mTemplateComplete = userTemplate.ismComplete();
                        mTemplateEnabled = userTemplate.ismEnabled();
                        // User templates may always use the development move; design stationery
                        // only when the node's compare attribute ends with "_Logo".
                        mUserToSystemAllowed = true;
                        }
                    }
                else if (selectedNode.getmNodeContent() instanceof UserDesignStationeryNodeContent)
                    {
                    final DesignStationery
                    designStationery;

                    designStationery = (DesignStationery)session.getAttribute(DesignStationery.SESSION_KEY);

                    if (designStationery instanceof UserDesignStationery)
                        {
                        final UserDesignStationery
                        userDesignStationery;

                        mVisible = true;

                        userDesignStationery = (UserDesignStationery)designStationery;

                        mTypeAndSeqNo = new TemplateCacheUtil.ZTypeAndSeqNo(userDesignStationery);
                        // There is no completeness flag for design stationery, so enable and
                        // disable depend only on its enabled flag.
                        mTemplateComplete = true;
                        mTemplateEnabled = userDesignStationery.ismEnabled();
                        mUserToSystemAllowed =
                            selectedNode.getmNodeContent().getCompareAttribute().endsWith("_Logo");
                        }
                    }

                if (mVisible)
                    {
                    // Node number and cut/copy permissions are read only for a visible menu; the
                    // delete, cut and copy entries depend on them.
                    mNodeSeqNo = selectedNode.getmNodeSeqNo();
                    mCutAllowed = treeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
                    mCopyAllowed = treeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
                    }
                }
            }
        catch (InvalidUsageException e)
            {
            // menu is not visible

            mVisible = false;
            }

        // When hidden, the base preparation is skipped, so the entries' prepareForDisplay
        // overrides are not reached through this call.
        if (mVisible)
            super.prepareForDisplay(pageContext);
        }

    /**
     * Returns the edit target for a type and sequence number; used by the edit entry and public
     * for callers elsewhere. For an expert template with sequence number 42 it builds
     * "/templates/edit.do?" + USER_ACTION + "=" + SELECT_FOR_EDIT + "&no=42".
     */
    public static String
    getSelectForEditAction(
        final TemplateCacheUtil.ZTypeAndSeqNo
            typeAndSeqNo
        )
        {
        String
        action;

        switch (typeAndSeqNo.mType)
            {
            case EXPERT_TEMPLATE:
                {
                action =
                    "/templates/edit.do" +
                    "?" + EditTemplateAction.USER_ACTION + "=" + EditTemplateAction.UserAction.SELECT_FOR_EDIT +
                    "&no=" + typeAndSeqNo.mSeqNo;

                break;
                }
            case DESIGN_STATIONERY:
                {
                // Design stationery uses a fixed action with no number in it.
                action = "/templates/designStationeryContent_prepareForEditContent.action";

                break;
                }
            default:
                {
                // Any other type throws an unchecked Error, which propagates out of the edit
                // entry's prepareForDisplay.
                throw (new Error());
                }
            }

        return (action);
        }
    }
