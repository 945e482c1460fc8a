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

/**
 * Node content used for the tracking statistics report in the navigation pane.
 */

public class TrackingStatisticsReportTreeNodeContent extends ReportsNodeContentBase
	{

	/**
	 * Constructor.
	 *
	 * @param parentNodeDatasetSeqNo value passed on to the base class
	 */

	public TrackingStatisticsReportTreeNodeContent(int parentNodeDatasetSeqNo)
		{
		super(parentNodeDatasetSeqNo);
		}


	

	
	/**
	 * Returns the key for the image to use in the tree.
	 *
	 * @param treeState tree state
	 * @param expandKey expand key in current use
	 *
	 * @return image key
	 */

	@Override
	synchronized public String getImageKey(TreeViewState treeState, String expandKey)
		{
		return "svg:tree.systemReport";
		}






	/**
	 * Returns a JSON-like string of the node-specific properties.
	 *
	 * @return JavaScript string
	 */

	@Override
	public String toExplorerTreeJavaScriptProperties()
		{
		// Advertises no child types and a null dataset, which agrees with
		// isNodeCapableOfMoreChildren returning false.
		return "\"myType\" : \"" +  getClass().getSimpleName() + "\""
				+ ",\"supportedChildTypes\" : []"
				+ ",\"datasetSeqNo\" : null";
		}

	
	
	
	
	
	

	
	/**
	 * Sets the contents of the explorer frame panes for this node.
	 *
	 * @param user user that is logged in
	 * @param frameState explorer frame state which we will update
	 */

	@Override
	public void prepareExplorerFramePanes(User user, ExplorerFrameState frameState)
		{
		// The tracking statistics report fills the top right pane, and the bottom pane is left
		// empty.
		frameState.setTopRightPane(ExplorerPaneContents.TRACKING_STATISTICS_REPORT);
		frameState.setBottomPane(ExplorerPaneContents.EMPTY);
		}








	@Override
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException
		{
		// After the base preparation, the user's preferences show the tracking statistics tab and
		// hide the delivery statistics tab. Returning null gives no read/write target.
		super.prepareNodeForView(session);
		PreferencesUser prefsUser = PreferencesUser.getFromSession(session);
		prefsUser.put(PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_TRACKING_STATISTICS, PreferencesUser.Entry.TAB_SHOWN, true);
		prefsUser.put(PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_DELIVERY_STATISTICS, PreferencesUser.Entry.TAB_SHOWN, false);
		return null;
		}

	
	
	
	
	
	
	
	/**
	 * Returns this object itself; no copy is made.
	 * @return this object
	 */

	@Override
	synchronized public Object clone()
		{
		return this;
		}
	
	






	@Override
	synchronized public String getmLabel(ResourceBundle bundle)
		{
		return bundle.getString("explorer/navigationPane.msg.trackingStatistics");
		}






	@Override
	synchronized public boolean isNodeCapableOfMoreChildren()
		{
		return false;
		}






	@Override
	public boolean equals(Object o)
		{
		// Any two instances are equal, regardless of the dataset sequence number passed to the
		// constructor.
		return o instanceof TrackingStatisticsReportTreeNodeContent;
		}

	}
