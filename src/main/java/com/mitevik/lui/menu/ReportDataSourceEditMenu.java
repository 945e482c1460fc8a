/*
 * Builds the context menu for a report data source selected in the explorer tree: edit, rename and
 * change-colour entries, a report download submenu, move up and down, cut and copy, and delete.
 * prepareForDisplay inspects the session's ExplorerTreeViewState, decides whether the selected
 * node is a data source the user may edit, and caches the node's sequence number, data source ID,
 * target indices and cut/copy permissions in private fields. The anonymous item classes read those
 * fields in their own prepareForDisplay to set visibility, actions and onclick scripts, so the
 * fields are filled before super.prepareForDisplay runs, and that call happens only when the menu
 * is visible.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ReportDataSourceTreeNodeContent;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class ReportDataSourceEditMenu
    extends PulldownMenu
{
    //////////////////////////////////////////////////////////////////////////
    //                              Constants                               //
    //////////////////////////////////////////////////////////////////////////

    public static final String ID = "LUIReportDataSourceEditMenu";

    /**
     * Item IDs, each returned by the getID override of one entry.
     */
    public static final String EDIT = "edit";
    public static final String RENAME = "rename";
    public static final String CHANGE_COLOR = "changeColor";
    public static final String MOVE_UP = "moveUp";
    public static final String MOVE_DOWN = "moveDown";
    public static final String CUT = "cut";
    public static final String COPY = "copy";
    public static final String DELETE = "delete";

    //////////////////////////////////////////////////////////////////////////
    //                               Members                                //
    //////////////////////////////////////////////////////////////////////////

    // Properties of selected node
    private String      mNodeSeqNo;
    /**
     * Inserted as the first argument of the changeDataSourceIndex(...) onclick call built by the
     * move items.
     */
    private String      mDataSourceID;
    /**
     * True when the page context carries GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY; edit, rename and
     * change colour are shown only then, and move, cut and copy are disabled otherwise.
     */
    private boolean     mOnExplorer;
    /**
     * Target position for the move items, or -1 when that move is not possible; -1 hides the
     * corresponding item.
     */
    private int         mNewIndexForMoveUp;
    private int         mNewIndexForMoveDown;
    /**
     * Results of the tree state's marker-type checks, MOVE for cut and COPY for copy, forced to
     * false off the explorer page.
     */
    private boolean     mCutAllowed;
    private boolean     mCopyAllowed;

    //////////////////////////////////////////////////////////////////////////
    //                               Methods                                //
    //////////////////////////////////////////////////////////////////////////

    protected ReportDataSourceEditMenu(
        final String iPageID, LUIResources iResources)
    {
        super(null,  null, iPageID, true);

        addItem(new MenuItem(
            "menu.reportDataSource.edit",
            null,
            PulldownMenuItemBase.URLType.PAGE,
            "showBusy()",
            null,
            null,
            "svg:menu.editReportDataSource",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return EDIT;
                }


                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                    throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);
                    // Assigns rather than combines, so the base visibility is replaced by the
                    // on-explorer flag.
                    mVisible = mOnExplorer;
                    if (mVisible)
                    {
                        // Reopens the explorer tree view in edit mode for the selected node; a
                        // node sequence number of 12 gives
                        // /explorerTreeView.do?action=prepare&mode=edit&node=12.
                        mAction =
                            "/explorerTreeView.do" +
                            "?action=prepare&mode=edit&node=" +
                            mNodeSeqNo;
                        mActionURL = null;
                    }
                }
            }
        );
        // The HREF items have an empty URL and act only through their onclick script, which
        // returns false so the browser does not follow the link.
        addItem(new MenuItem(
            "menu.reportDataSource.rename",
            "",
            PulldownMenuItemBase.URLType.HREF,
            "prepareForRenameTreeNode(); return false",
            null,
            null,
            "svg:menu.rename",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return RENAME;
                }

                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                    throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);
                    mVisible = mOnExplorer;
                }
            }
        );
        addItem(new PulldownMenuSeparator(ID));
        addItem(new MenuItem(
            "menu.reportDataSource.changeColor",
            "",
            PulldownMenuItemBase.URLType.HREF,
            "prepareForChangeDataSourceColor(); return false",
            null,
            null,
            "svg:menu.changeReportDataSourceColor",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return CHANGE_COLOR;
                }


                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                    throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);
                    mVisible = mOnExplorer;
                }
            }
        );
        // Nested download submenu registered under this menu's ID with its own label key.
        addItem(new TrackingStatisticsReportDownloadMenu(ID, "menu.report.download"));
        addItem(new PulldownMenuSeparator(ID));
        addItem(new MenuItem(
            "menu.reportDataSource.moveUp",
            "",
            PulldownMenuItemBase.URLType.HREF,
            null,
            null,
            null,
            "svg:menu.moveUp",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return MOVE_UP;
                }


                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                    throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);
                    // Example: with dataSourceID 7 and dataSourceIndex 2, mNewIndexForMoveUp is 1
                    // and the onclick becomes 'changeDataSourceIndex(7,1); return false;'; at
                    // index 0 the value is -1 and the item is hidden.
                    mVisible = mNewIndexForMoveUp > -1;
                    if (mVisible)
                    {
                        mOnClick =
                            "changeDataSourceIndex("+
                                mDataSourceID+","+mNewIndexForMoveUp+
                            "); return false;";
                    }
                }
            }
        );
        addItem(new MenuItem(
            "menu.reportDataSource.moveDown",
            "",
            PulldownMenuItemBase.URLType.HREF,
            null,
            null,
            null,
            "svg:menu.moveDown",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return MOVE_DOWN;
                }
                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                    throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);
                    // Hidden when the selected data source is already last among its parent's
                    // children, which prepareForDisplay signals with -1.
                    mVisible = mNewIndexForMoveDown > -1;
                    if (mVisible)
                    {
                        mOnClick =
                            "changeDataSourceIndex("+
                                mDataSourceID+","+mNewIndexForMoveDown+
                            "); return false;";
                    }
                }
            }
        );
        addItem(new PulldownMenuSeparator(ID));
        // Cut and copy only run a marking script in the page; whether they appear depends on the
        // MOVE and COPY marker checks cached in prepareForDisplay.
        addItem(new MenuItem(
            "menu.reportDataSource.cut",
            "",
            PulldownMenuItemBase.URLType.HREF,
            "markSelectedNodeForCut(); " +
                "return false;",
            null,
            null,
            "svg:menu.cut",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return CUT;
                }
                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                    throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);
                    mVisible = mCutAllowed;
                }
            }
        );
        addItem(new MenuItem(
            "menu.reportDataSource.copy",
            "",
            PulldownMenuItemBase.URLType.HREF,
            "markSelectedNodeForCopy(); " +
                "return false;",
            null,
            null,
            "svg:menu.copy",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return COPY;
                }
                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                    throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);
                    mVisible = mCopyAllowed;
                }
            }
        );
        addItem(new PulldownMenuSeparator(ID));
        // The confirmation text is looked up in iResources once, when the menu is constructed, and
        // escaped for JavaScript by Util.encodeStringForJavaScript; the result of confirm is
        // passed to showBusyIf and returned from the handler.
        addItem(new MenuItem(
            "menu.reportDataSource.delete",
            null,
            PulldownMenuItemBase.URLType.PAGE,
            "return showBusyIf("+
                "confirm('"+
                    Util.encodeStringForJavaScript(
                        iResources.getString(
                            "menu.reportDataSource.query.delete"))+
                "'))",
            null,
            null,
            "svg:menu.deleteReportDataSource",
                ID
            )
            {
                @Override
                public synchronized String getID()
                {
                    return DELETE;
                }
                @Override
                public synchronized void prepareForDisplay(PageContext iPageContext)
                    throws InternalServerException
                {
                    super.prepareForDisplay(iPageContext);
                    // Keeps the base visibility and, when shown, targets the explorer delete
                    // action for the cached node sequence number.
                    if (mVisible)
                    {
                        mAction =
                            "/explorerTreeView.do" +
                            "?action=delete&node=" +
                            mNodeSeqNo;
                        mActionURL = null;
                    }
                }
            }
        );
    }

    @Override
    public String getID()
    {
        return ID;
    }

    @Override
    public synchronized void prepareForDisplay(PageContext iPageContext)
        throws InternalServerException
    {
        HttpSession session = iPageContext.getSession();
        // The user is read with a plain getAttribute, while the tree state below goes through
        // getFromSessionSafely, whose InvalidUsageException is caught and hides the menu.
        User        user    =
            (User)session.getAttribute(User.SESSION_KEY);
        try
        {
            ExplorerTreeViewState   treeViewState   =
                (ExplorerTreeViewState)
                    LUIMain.getFromSessionSafely(
                        session,
                        ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY);
            TreeViewState.SelectedNode  selectedNode    =
                treeViewState.getmSelectedNode();

            // Starts hidden so that any check failing below, including a missing selection, leaves
            // the menu off and skips super.prepareForDisplay.
            mVisible = false;
            // Edit report data source only if data source is selected node
            if (selectedNode != null &&
                selectedNode.getmNodeContent() instanceof
                    ReportDataSourceTreeNodeContent)
            {
                ReportDataSourceTreeNodeContent nodeContent =
                    (ReportDataSourceTreeNodeContent)
                        selectedNode.getmNodeContent();

                // Edit report data source only if user has the right
                // to edit the report data source's report
                if (user.hasRightForReport(
                    nodeContent.getReportID(), UserRightType.EDIT_REPORT))
                {
                    mVisible = true;
                    // The explorer flag comes from the page context rather than the session, so
                    // the same selection can yield different items on different pages.
                    mOnExplorer =
                        iPageContext.getAttribute(
                            GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY)
                                != null;
                    // The node sequence number feeds the edit and delete URLs.
                    mNodeSeqNo = selectedNode.getmNodeSeqNo();
                    int dataSourceIndex =
                        nodeContent.getDataSourceIndex();
                    mDataSourceID = nodeContent.getDataSourceID();
                    if (mOnExplorer)
                    {
                        // The parent's children count is used as the number of data sources, and
                        // an unknown sequence number raises NodeNotFoundException, which hides the
                        // whole menu. Example: with 4 children and dataSourceIndex 3, move up
                        // targets 2 and move down is -1 because 3 is not below 3; at index 0 move
                        // up is -1.
                        TreeViewTree        treeView        =
                            treeViewState.getmTree();
                        TreeViewNode        parentNode      =
                            treeView.getValidatedNode(
                                treeView.getParentSeqNo(mNodeSeqNo));

                        // Allow moving up if not first data source
                        mNewIndexForMoveUp =
                            (dataSourceIndex > 0) ?
                                (dataSourceIndex - 1) :
                                -1;

                        // Allow moving down if not last data source
                        mNewIndexForMoveDown =
                            (dataSourceIndex < parentNode.getChildrenCount() - 1) ?
                                (dataSourceIndex + 1) :
                                -1;

                        // Cut maps to the MOVE marker type and copy to COPY, each checked
                        // separately on the tree state.
                        mCutAllowed =
                            treeViewState.isSelectedNodeAllowedForMarkerType(
                                TreeViewState.MarkerType.MOVE);
                        mCopyAllowed =
                            treeViewState.isSelectedNodeAllowedForMarkerType(
                                TreeViewState.MarkerType.COPY);
                    }
                    else
                    {
                        // Off the explorer page every positional and clipboard action is disabled,
                        // leaving delete and the download submenu to their own visibility.
                        mNewIndexForMoveUp = -1;
                        mNewIndexForMoveDown = -1;
                        mCutAllowed = false;
                        mCopyAllowed = false;
                    }
                }
            }
        }
        catch(InvalidUsageException iue)
        {
            // A failed session lookup hides the menu instead of failing the page.
            mVisible = false;
        }
        catch(TreeViewTree.NodeNotFoundException nnfe)
        {
            // A parent node that cannot be resolved also hides the menu.
            mVisible = false;
        }

        if (mVisible)
        {
            // Items are prepared only after every cached field for this selection is set, because
            // their prepareForDisplay overrides read those fields.
            super.prepareForDisplay(iPageContext);
        }
    }
}
