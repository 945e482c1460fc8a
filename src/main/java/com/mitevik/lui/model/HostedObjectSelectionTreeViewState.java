/*
 * Extends the selection-aware tree view state with a selection mode and a classic list name. In
 * SELECTED_LIST_OR_GROUP mode, the actual target is taken from the currently selected tree node.
 * The state becomes either a localized description through a resource bundle or a
 * ZWarehouseObjectFilter, where -1 marks an unset sequence number. A static overload builds the
 * same description from a stored filter, resolving the container and list through the list
 * container cache.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.ZWarehouseObjectFilter;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class HostedObjectSelectionTreeViewState extends SelectionAwareTreeViewState
{
    public enum SelectionState
    {
        NOT_RESTRICTED,
        NO_SUBSCRIBER_LIST,
        SELECTED_LIST_OR_GROUP,
        SELECTED_CLASSIC_LIST
    }

    /**
     * Starts unrestricted, so getWarehouseObjectFilter returns null until a state is applied or
     * set.
     */
    private SelectionState mSelectionState = SelectionState.NOT_RESTRICTED;
    private String mSelectedClassicListservList;

    public HostedObjectSelectionTreeViewState(TreeViewTree tree, HttpSession session, ResourceBundle bundle)
    {
        super(tree, session, bundle);
    }

    public SelectionState getSelectionState()
    {
        return (mSelectionState);
    }

    public void setSelectionState(SelectionState selectionState)
    {
        mSelectionState = selectionState;
    }

    public void setSelectedClassicListservList(String classicListservName)
    {
        mSelectedClassicListservList = classicListservName;
    }

    public String getSelectedClassicListservList()
    {
        return (mSelectedClassicListservList);
    }

    @Override
    public void applyState(SelectionAwareTreeViewState tcs)
    {
        // Copies only these two fields. The cast fails with a ClassCastException if the argument
        // is another subtype.
        setSelectionState(((HostedObjectSelectionTreeViewState)tcs).getSelectionState());
        setSelectedClassicListservList(((HostedObjectSelectionTreeViewState)tcs).getSelectedClassicListservList());
    }

    @Override
    public void applyState(String key)
    {
        // Passes NOT_RESTRICTED as the fallback value for a key that does not name a constant.
        setSelectionState(Util.safeValueOf(SelectionState.class, key, SelectionState.NOT_RESTRICTED));
    }

    @Override
    public String getSelectionInfo(ResourceBundle bundle) throws InvalidUsageException
    {
        final SelectionState selectionState = getSelectionState();
        if (selectionState == SelectionState.NOT_RESTRICTED)
        {
            return(bundle.getString("reports/jobSelectionSubset.msg.warehouseIgnored"));
        }
        if (selectionState == SelectionState.SELECTED_CLASSIC_LIST)
        {
            // Classic-list mode without a list name yields no description rather than a message
            // with an empty name.
            if (mSelectedClassicListservList == null || mSelectedClassicListservList.isEmpty())
            {
                return null;
            }
            return (Util.format(bundle, "reports/jobSelectionSubset.msg.jobsSentToList", new Object[]{mSelectedClassicListservList}));
        }
        if (selectionState == SelectionState.NO_SUBSCRIBER_LIST)
        {
            return (bundle.getString("reports/jobSelectionSubset.msg.noSubscriberList"));
        }
        // Reached only in SELECTED_LIST_OR_GROUP mode. A selected node is needed here; any content
        // type other than the two checked below gives null.
        final TreeViewNodeContent nodeContent = getmSelectedNode().getmNodeContent();
        if (nodeContent instanceof HostedListWarehouseTreeNodeContent)
        {
            return (Util.format(bundle, "reports/jobSelectionSubset.msg.jobsSentToList", new Object[]{nodeContent.getmLabel(bundle)}));
        }
        else if (nodeContent instanceof DatasetTreeAnchorNodeContent)
        {
            return (Util.format(bundle, "reports/jobSelectionSubset.msg.jobsSentToDataset", new Object[]{nodeContent.getmLabel(bundle)}));
        }

        return(null);
    }

    public static String getSelectionInfo(ResourceBundle bundle, ZWarehouseObjectFilter warehouseObjectFilter, User user) throws InternalServerException
    {
        if (warehouseObjectFilter == null)
        {
            return(bundle.getString("reports/jobSelectionSubset.msg.warehouseIgnored"));
        }
        // A classic list name takes precedence over the sequence numbers. This matches the filter
        // from getWarehouseObjectFilter, which sets both numbers to -1 in that case.
        if (warehouseObjectFilter.mClassicListservListName != null)
        {
            return (Util.format(bundle, "reports/jobSelectionSubset.msg.jobsSentToList", new Object[]{warehouseObjectFilter.mClassicListservListName}));
        }
        // A container number of -1 with no classic name is what NO_SUBSCRIBER_LIST produces, (-1,
        // -1, null), so the round trip yields the same message.
        if (warehouseObjectFilter.mListContainerSeqNo == -1)
        {
            return (bundle.getString("reports/jobSelectionSubset.msg.noSubscriberList"));
        }
        final ListContainer listContainer;
        listContainer = LUIMain.getListContainerCache().getEntry(user, String.valueOf(warehouseObjectFilter.mListContainerSeqNo));
        // A container that the cache does not return falls back to the "ignored" text instead of
        // failing.
        if (listContainer == null)
        {
            return(bundle.getString("reports/jobSelectionSubset.msg.warehouseIgnored"));
        }
        // A list number above -1 names one list inside the container. Otherwise the whole
        // container is described as a dataset.
        if (warehouseObjectFilter.mListSeqNo > -1)
        {
            final HostedListBase list = listContainer.getHostedList(String.valueOf(warehouseObjectFilter.mListSeqNo));
            if (list == null)
            {
                return (bundle.getString("reports/jobSelectionSubset.msg.warehouseIgnored"));
            }
            return (Util.format(bundle, "reports/jobSelectionSubset.msg.jobsSentToList", new Object[]{list.getmName()}));
        }
        return(Util.format(bundle, "reports/jobSelectionSubset.msg.jobsSentToDataset", new Object[]{listContainer.getmName()}));
    }

    public ZWarehouseObjectFilter getWarehouseObjectFilter()
    {
        if (getSelectionState() == SelectionState.NOT_RESTRICTED)
        {
            return null;
        }
        else if (getSelectionState() == SelectionState.SELECTED_CLASSIC_LIST)
        {
            return new ZWarehouseObjectFilter(-1, -1, mSelectedClassicListservList);
        }
        else if (getSelectionState() == SelectionState.NO_SUBSCRIBER_LIST)
        {
            return new ZWarehouseObjectFilter(-1, -1, null);
        }
        else
        {
            final TreeViewNodeContent ntc = getmSelectedNode().getmNodeContent();
            if (ntc instanceof HostedListWarehouseTreeNodeContent)
            {
                // The node stores sequence numbers as strings. Integer.parseInt throws
                // NumberFormatException if one is not numeric.
                return new ZWarehouseObjectFilter(Integer.parseInt(((HostedListWarehouseTreeNodeContent)ntc).getListContainerSeqNo()), Integer.parseInt(((HostedListWarehouseTreeNodeContent)ntc).getListSeqNo()), null);
            }
            else
            {
                // Any node content that is not a list node is cast to a dataset anchor. That gives
                // a container-wide filter with list number -1.
                return new ZWarehouseObjectFilter(Integer.parseInt(((DatasetTreeAnchorNodeContent)ntc).getListContainerSeqNo()), -1, null);
            }
        }
    }
}
