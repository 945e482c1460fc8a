/*
 * Builds the pulldown menu for subscribers matched by the subscribers filter on the explorer page,
 * in one variant for datasets and one for lists. The menu's prepareForDisplay reads the hosted
 * object and the filter view data from the session. It stores the list container and the matched
 * row count in fields, and it shows the menu only when every check passes. Each anonymous item
 * then sets its own visibility from the user's rights, the stored list container and the
 * dataset-or-list flag. The download and delete items build their URLs, and the delete item its
 * confirmation, from those fields at display time. The Create Segment item turns the current
 * filter into a new segment under write locks and selects the segment's node in the explorer tree.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterBaseSegmentCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.text.NumberFormat;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class FilteredSubscribersMenu extends ManageSubscribersMenu {

    /* The two IDs for this class: one for datasets, one for lists. */
    public static final String ID_FOR_DATASET = "LUIFilteredMembersMenu";
    public static final String ID_FOR_LIST = "LUIFilteredSubscribersMenu";

    /* IDs of menu items */
    public static final String MANAGE_SUBSCRIPTIONS = "manage";
    public static final String CREATE_SEGMENT = "createSegment";
    public static final String CREATE_MAIL_JOB = "createJob";
    public static final String CREATE_AB_SPLIT_JOB = "createABSplit";

    /**
     * Set once in the constructor from forDataset; getID returns it, and every item is given it as
     * its group ID.
     */
    private String mID;
    /**
     * Number of rows the filter matched, taken from the leaf list in prepareForDisplay; the delete
     * item puts it in its confirmation text.
     */
    private int mFilteredResultRowCount;
    /**
     * Shared with the items: prepareForDisplay sets it, and the items' prepareForDisplay reads it
     * for the rights checks, so it must be set before they run.
     */
    private ListContainer mListContainer;

    /**
     * The final parameters are captured by the anonymous items and used when they are displayed
     * and clicked, not only at construction.
     */
    public FilteredSubscribersMenu(final User currentUser, String actionName, final boolean forDataset, final LUIResources bundle) {
        // No text key is passed here; prepareForDisplay sets mTextKey from the type of the
        // selected tree node.
        super(null,
            actionName,
            "svg:menu.filteredSubscribers");

        mID = forDataset ? ID_FOR_DATASET : ID_FOR_LIST;

        addItem(new MenuItem("menu.subscribers.modify",
            "/hosted/modifyColumnValues_prepareForModify.action?modifySelectedValues=false",
            PulldownMenuItemBase.URLType.PAGE,
            null,
            null,
            null,
            "svg:menu.modifySubscribers",
            mID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return "modify";
            }

            @Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                super.prepareForDisplay(pageContext);

                // Overrides whatever visibility the base preparation set: the item shows only if
                // the user has the MODIFY right on the stored list container.
                mVisible = mListContainer.hasRight(currentUser,
                    ListContainerCollaboration.Right.MODIFY);
            }
        });
        // Starts with an empty URL; the real action is set in prepareForDisplay because it depends
        // on forDataset and the bundle.
        addItem(new MenuItem("menu.subscribers.download",
            "",
            PulldownMenuItemBase.URLType.PAGE,
            null,
            null,
            null,
            "svg:menu.download",
            mID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return "download";
            }

            @Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                super.prepareForDisplay(pageContext);

                mVisible = mListContainer.hasRight(currentUser,
                    ListContainerCollaboration.Right.BROWSE);

                // The URL is rebuilt on each display in which the user may browse, and it differs
                // only in the download type: members matched in a dataset or subscribers matched
                // in a list.
                if (mVisible) {
                    if (forDataset) {
                        mAction = "/download/" + bundle.getString("menu.subscribers.downloadSubscribersFilename") + ".zip?type=" + DownloadServlet.DownloadType.LIST_CONTAINER_MEMBERS_MATCHED_BY_FILTER;
                    }
                    else {
                        mAction = "/download/" + bundle.getString("menu.subscribers.downloadSubscribersFilename") + ".zip?type=" + DownloadServlet.DownloadType.LIST_SUBSCRIBERS_MATCHED_BY_FILTER;
                    }
                    mActionURL = null;
                }
            }
        });
        addItem(new MenuItem("menu.subscribers.manageSubscriptions",
            "/hosted/listContainer/memberListSubscriptions_prepare.action",
            PulldownMenuItemBase.URLType.PAGE,
            null,
            null,
            null,
            "svg:menu.editSubscriptions",
            mID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return MANAGE_SUBSCRIPTIONS;
            }

            @Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                super.prepareForDisplay(pageContext);

                // Shown only for datasets, and only when the user may add and remove members of
                // the container.
                mVisible = mListContainer.hasRight(currentUser,
                    ListContainerCollaboration.Right.ADD_REMOVE)
                    && forDataset;
            }
        });
        /*
         * Create Segment: offered for lists only, when the user may administer datasets and
         * creating subscriber lists is enabled for the scope.
         */
        addItem(new MenuItem("menu.subscribers.createSegment",
            "explorer",
            PulldownMenuItemBase.URLType.FORWARD,
            "showBusy()",
            null,
            null,
            "svg:menu.newSubscriberListSegment",
            mID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return CREATE_SEGMENT;
            }

            @Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                super.prepareForDisplay(pageContext);

                mVisible = !forDataset
                    && currentUser.hasUserRight(UserRightType.ADMIN_DATASETS)
                    && currentUser.isCreateSubscriberListsEnabledForScope();
            }

            @Override
            public synchronized void menuItemClicked(HttpSession session, String queryString)
                throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException, ZXRemoteException {

                // The base click handling runs first, then the filter is saved as a segment before
                // the forward to the explorer page.
                super.menuItemClicked(session, queryString);

                saveCurrentSubscribersFilterAsSegment(session);
            }
        });
        // Adds the inherited send-on-demand item with this menu's ID, placed before the first
        // separator.
        addSendOnDemandMenuItem(currentUser, forDataset, false, mID, bundle);

        addItem(new PulldownMenuSeparator(mID));

        addItem(new MenuItem("menu.subscribers.createMailJob",
            "createMailJobFromSubscriberDemographicsReport",
            PulldownMenuItemBase.URLType.FORWARD,
            "showBusy()",
            null,
            null,
            "svg:menu.newStandardJob",
            mID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return CREATE_MAIL_JOB;
            }

            @Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                super.prepareForDisplay(pageContext);

                // Creating a standard mail job needs only the CREATE right.
                mVisible = currentUser.hasUserRight(UserRightType.CREATE);
            }

            @Override
            public synchronized void menuItemClicked(HttpSession session, String queryString)
                throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException, ZXRemoteException {

                super.menuItemClicked(session, queryString);

                // Prepares job creation from the filter stored under the NONE filter type, the
                // same session key prepareForDisplay checks.
                AllSubscribersMenu.prepareForCreateMailJobAndHandleExceptions(
                    session,
                    false,
                    SubscribersFilterCreateType.NONE);
            }
        });
        addItem(new MenuItem("menu.subscribers.createABSplitJob",
            "createABSplitJobFromSubscriberDemographicsReport",
            PulldownMenuItemBase.URLType.FORWARD,
            "showBusy()",
            null,
            null,
            "svg:menu.newABSplitJob",
            mID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return CREATE_AB_SPLIT_JOB;
            }

            @Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                super.prepareForDisplay(pageContext);

                // An A/B split job also needs the account to allow A/B split jobs; apart from that
                // and the forward name, it is handled like the standard job item.
                mVisible = currentUser.hasUserRight(UserRightType.CREATE)
                    && currentUser.isABSplitJobsAllowed();
            }

            @Override
            public synchronized void menuItemClicked(HttpSession session, String queryString)
                throws InvalidUsageException, InternalServerException, ActionException, ZXObjectStoreException, ZXRemoteException {

                super.menuItemClicked(session, queryString);

                AllSubscribersMenu.prepareForCreateMailJobAndHandleExceptions(
                    session,
                    false,
                    SubscribersFilterCreateType.NONE);
            }
        });

        addItem(new PulldownMenuSeparator(mID));

        // The action and the confirmation handler are both filled in at display time from the
        // current row count.
        addItem(new MenuItem("menu.subscribers.delete",
            "",
            PulldownMenuItemBase.URLType.PAGE,
            null,
            null,
            null,
            "svg:menu.deleteSubscribers",
            mID) {

            @SuppressWarnings("UnusedDeclaration")
            public synchronized String getID() {
                return "delete";
            }

            @Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
                super.prepareForDisplay(pageContext);
                mVisible = mListContainer.hasRight(currentUser,
                    ListContainerCollaboration.Right.ADD_REMOVE);
                if (mVisible) {
                    final HttpSession session = pageContext.getSession();
                    NumberFormat numberFormatter = LUIMain.getNumberFormatter(session);

                    // Datasets and lists use different delete parameters and different
                    // confirmation message keys; only users with the ADD_REMOVE right see the
                    // item.
                    if (forDataset) {
                        mAction = "/hostedList/deleteSubscribers.do?matchedByFilterFromContainer=true";
                        mActionURL = null;
                        // The count is formatted with the session's number formatter and inserted
                        // into the localized message. The message is then encoded for JavaScript
                        // so that it can sit inside the single-quoted confirm string. Cancelling
                        // the dialog returns false and blocks the link.
                        mOnClick = "return showBusyIf(confirm('" +
                            Util.encodeStringForJavaScript(
                                Util.format(LUIMain.getBundle(session),
                                    "menu.listContainer.query.deleteFilteredMembers",
                                    new Object[]{numberFormatter.format(mFilteredResultRowCount)}
                                )
                            ) +
                            "'))";
                    }
                    else {
                        mAction = "/hostedList/deleteSubscribers.do?matchedByFilterFromList=true";
                        mActionURL = null;
                        mOnClick = "return showBusyIf(confirm('" +
                            Util.encodeStringForJavaScript(
                                Util.format(LUIMain.getBundle(session),
                                    "menu.hostedList.query.deleteFilteredSubscribers",
                                    new Object[]{numberFormatter.format(mFilteredResultRowCount)}
                                )
                            ) +
                            "'))";
                    }
                }
            }
        });
    }

    @Override
    public synchronized String getID() {
        return mID;
    }

    /**
     * Show this menu only on the explorer page, when the session holds a non-empty subscribers filter
     * that matched at least one subscriber and a dataset, list or segment node is selected.
     */
    @Override
    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
        // Starts hidden so that each early return below leaves the menu hidden and its items
        // unprepared.
        mVisible = false;

        final HttpSession session = pageContext.getSession();
        // Looks for a list or segment first and falls back to a dataset container; if neither is
        // in the session, the menu stays hidden.
        HostedObjectBase hostedObject =  (HostedObjectBase) session.getAttribute(HostedListBase.SESSION_KEY);
        if (hostedObject == null) {
            hostedObject = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
            if (hostedObject == null) {
                return;
            }

        }
        // Stored before the remaining checks, so it holds the current object's container even when
        // the menu ends up hidden.
        mListContainer = hostedObject.getListContainer();

        // Hidden when off the explorer page, when the object has no table, when it has zero
        // confirmed subscribers or when a conversion blocks access.
        if (pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) == null
            || hostedObject.ismTableCreated() == false
            || hostedObject.getConfirmedSubscriberCount() == 0
            || hostedObject.noAccessBecauseOfConversion()) {

            return;
        }

        // The filter data is the one stored under the NONE filter type, which the job-creation
        // items use as well.
        SubscribersFilterViewData viewData = (SubscribersFilterViewData)session.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
        if (viewData == null) {
            return;
        }
        SubscribersLeafThroughList leafList = viewData.getmLeafList();
        // A missing leaf list, or a filter with no conditions for the current user columns, hides
        // the menu.
        if (leafList == null
            || viewData.getCustomSearchCondition().isEmpty(leafList.getUserColumnsInfo())) {

            return;
        }
        mFilteredResultRowCount = leafList.getmFilteredResultRowCount();
        // A filter that matched no rows hides the menu, so the delete confirmation never shows a
        // count of zero.
        if (mFilteredResultRowCount == 0) {
            return;
        }

        // Set the menu text according to the type of node the selected node is.
        try {
            ExplorerTreeNodeType selectedNodeType = ExplorerTreeUtil.getTreeViewFromSession(session).getSelectedNodeType();
            if (selectedNodeType == ExplorerTreeNodeType.DATASET) {
                mTextKey = "menu.filteredContainerSubscribers";
            }
            else if (selectedNodeType == ExplorerTreeNodeType.LIST) {
                mTextKey = "menu.filteredListSubscribers";
            }
            else if (selectedNodeType == ExplorerTreeNodeType.SEGMENT) {
                mTextKey = "menu.filteredSegmentSubscribers";
            }
            else {
                // Other node types, such as folders, hide the menu.
                return;
            }
        } catch (InvalidUsageException e) {
            // If the tree view state cannot be taken from the session, the menu stays hidden.
            return;
        }

        mVisible = true;
        super.prepareForDisplay(pageContext);
    }

    /**
     * Saves the subscribers filter held in the session as a new segment of the list, saves the tree
     * for the user and selects the new segment's node.
     *
     * @param session
     * @throws InternalServerException
     * @throws InvalidUsageException
     */
    private static void saveCurrentSubscribersFilterAsSegment(HttpSession session) throws InternalServerException, InvalidUsageException {

        SubscribersFilterViewData viewData = (SubscribersFilterViewData)session.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
        // Without filter data, nothing is saved, but the click's forward to the explorer page
        // still happens.
        if (viewData == null) {
            return;
        }
        SubscribersLeafThroughList subscribersLeafThroughList = viewData.getmLeafList();

        // Save the selected node state for later use while refreshing the tree.
        ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
        ExplorerTree tree = (ExplorerTree)treeViewState.getmTree();
        final TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
        // The selected node and its sequence number are captured before the segment is created;
        // the new segment is created relative to this node, and the number is passed to
        // saveForUser.
        final String currentSelectedNodeSeqNo = selectedNode.getmNodeSeqNo();

        // The leaf list's hosted object is cast to a list; this item is visible only when
        // forDataset is false.
        HostedListBase list = (HostedListBase)subscribersLeafThroughList.getmHostedObject();
        try {
            // Enters the gatekeeper and then takes write locks on the container and on the list,
            // in that order; try-with-resources releases them in reverse order after the tree has
            // been saved.
            try (
                Gatekeeper gtk = LUIMain.GATEKEEPER.enter();
                Sync.Lock pLck = Sync.getWriteLock(list.getListContainer());
                Sync.Lock sLck = Sync.getWriteLock(list)) {

                final SubscribersFilterConditionGroup conditionGroup;
                final long segmentSeqNo = viewData.getSelectedSegmentSeqNo();
                // A sequence number of 0 or more means the filter was restricted to an existing
                // segment, and a negative one means no segment was chosen.
                if (segmentSeqNo > -1) {
                    // Construct a composite condition, consisting of a segment and the existing condition.
                    conditionGroup = new SubscribersFilterConditionGroup(
                        SubscribersFilterConditionGroup.Operator.AND,
                        viewData.getInfoAboutUserColumns(),
                        new ZTimeZoneSettings(session));

                    SubscriberListSegment segment = list.getSubscriberListSegment(segmentSeqNo);
                    // If segment 7 no longer exists, the group holds only the filter condition and
                    // is still ANDed.
                    if (segment != null) {
                        conditionGroup.add(
                            new SubscribersFilterConditionGroup(
                                SubscribersFilterConditionGroup.Operator.OR,
                                viewData.getInfoAboutUserColumns(),
                                new SubscribersFilterBaseSegmentCondition(
                                    viewData.getCustomSearchCondition().getMaxConditionSeqNo() + 1, // Generate a new condition sequence number
                                    segmentSeqNo,
                                    segment.getFullPathName(list, segmentSeqNo),
                                    false)));
                    }
                    conditionGroup.add(viewData.getCustomSearchCondition()); // Restricts the segment's subscribers to those matched by the filter
                }
                else {
                    // Without a segment, the filter's own condition group is used directly.
                    conditionGroup = viewData.getCustomSearchCondition();
                }
                // The user's time zone preferences are applied to the condition before the segment
                // is created from it.
                conditionGroup.applyTimeZoneUserPreferences(session);

                // Creating the segment returns the node content, which is then looked up to get
                // the new node's sequence number in the tree.
                String nodeSeqNo = tree.getNodeSeqNoByContent(
                    conditionGroup.createSubscriberListSegment(
                        list,
                        session,
                        selectedNode));
                // The tree is saved with the earlier selected node's number before the selection
                // moves to the new segment's node.
                tree.saveForUser((User)session.getAttribute(User.SESSION_KEY), currentSelectedNodeSeqNo);
                treeViewState.selectNode(nodeSeqNo);
            }
        } catch (
            TreeViewTree.NodeNotFoundException |
            TreeViewNode.ChildInvalidInParentException |
            TreeViewNode.AddChildNotSupportedException e) {

            // The tree errors from finding and adding the node are turned into an
            // InternalServerException.
            throw new InternalServerException("Unable to create segment", e);
        }
    }
}
