/*
 * Node content for the delivery statistics report, which sits as a leaf in the explorer tree. It
 * describes itself to the tree script, sets the explorer frame to the delivery statistics pane
 * over an empty bottom pane, and, once prepared for view, sets the report overview preferences so
 * that the delivery statistics tab is shown and the tracking statistics tab is hidden.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.ReportsNodeContentBase;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class DeliveryStatisticsReportTreeNodeContent extends ReportsNodeContentBase
{
    public DeliveryStatisticsReportTreeNodeContent(int pIndexKeyValue)
    {
        super(pIndexKeyValue);
    }

    @Override
    public String toExplorerTreeJavaScriptProperties()
    {
        // Builds a fragment of JavaScript object properties without the enclosing braces; the
        // empty supportedChildTypes list matches the leaf behaviour, and datasetSeqNo is null.
        return "\"myType\" : \"" + getClass().getSimpleName() + "\",\"supportedChildTypes\" : [],\"datasetSeqNo\" : null";
    }

    @Override
    public synchronized String getImageKey(TreeViewState pState, String pNodeSeqNo)
    {
        return "svg:tree.systemReport";
    }

    @Override
    public void prepareExplorerFramePanes(User pUser, ExplorerFrameState pState)
    {
        pState.setTopRightPane(ExplorerPaneContents.DELIVERY_STATISTICS_REPORT);
        pState.setBottomPane(ExplorerPaneContents.EMPTY);
    }

    @Override
    public Sync.ReadWriteTarget prepareNodeForView(HttpSession pSession)
            throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException
    {
        super.prepareNodeForView(pSession);

        PreferencesUser aPreferences = PreferencesUser.getFromSession(pSession);

        // These two writes come after the superclass preparation, and together they leave exactly
        // one of the two overview tabs marked as shown.
        aPreferences.put(
                PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_TRACKING_STATISTICS,
                PreferencesUser.Entry.TAB_SHOWN,
                false
            );
        aPreferences.put(
                PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_DELIVERY_STATISTICS,
                PreferencesUser.Entry.TAB_SHOWN,
                true
            );

        // Returns null, so any target the superclass call returned is discarded.
        return null;
    }

    @Override
    public synchronized Object clone()
    {
        //special case: the content holds no per-instance state, so the same instance is returned.
        return this;
    }

    @Override
    public synchronized String getmLabel(ResourceBundle pBundle)
    {
        return pBundle.getString(
                "explorer/navigationPane.msg.deliveryStatistics"
            );
    }


    @Override
    public synchronized boolean isNodeCapableOfMoreChildren()
    {
        return false;   //node acts like a leaf
    }

    @Override
    public boolean equals(Object pOther)
    {
        // The index key is ignored here, so any two instances of this type compare equal, even
        // when their index keys differ.
        return pOther instanceof DeliveryStatisticsReportTreeNodeContent;
    }
}
