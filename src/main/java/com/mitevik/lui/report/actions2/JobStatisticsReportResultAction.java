/*
 * Serves the job statistics report page. It keeps the session-held selection trees, the overview
 * JobList and the report results in sync with the report's period settings. Dialog-preparation
 * methods copy the configured folder or warehouse filter into the tree states, and the Ajax
 * handlers copy tree selections, owner keys and sort orders back into the settings and then
 * persist them. The drill-down hooks read fields filled in by the setters at the bottom, so those
 * setters must run before the hooks. When a drill-down flag or source is set, its hook fixes the
 * period to the matching row's send times and switches aggregation to job details.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.SelectJobSubsetAction;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.HostedObjectSelectionTreeViewState;
import com.mitevik.lui.model.JobFolderSelectionTreeViewState;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.SelectionAwareTreeViewState;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.DeliveredRecipientsReportResult;
import com.mitevik.lui.report.model.JobStatisticsReportResult;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings;
import com.mitevik.lui.report.model.SystemReportResult;
import com.mitevik.lui.report.model.TrackingStatisticsReportResult;
import com.mitevik.lui.report.model.ZWarehouseObjectFilter;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.SystemReportOrderByType;

import java.time.ZonedDateTime;

public abstract class JobStatisticsReportResultAction extends
	SystemReportResultAction <JobStatisticsReportResult, JobStatisticsReportResultSettings>
{
	/**
	 * field for private use to store the owner key (e.g. "G_MyGroup") 
	 * selected by the user
	 */
	private String mOwnerKey;

	// drill-down settings
	
	protected String mDrillDownSourceGroup; // may be provided as action setter
	/**
	 * When true, checkAndDoDrillDownFromHostedList builds its row key from the container and list
	 * numbers below.
	 */
	private boolean mDrillDownFromList;
	/**
	 * Drill-down flag for a classic list, identified only by the name in the next field; that name
	 * is also copied into the warehouse filter by the hosted-list drill-down.
	 */
	private boolean mDrillDownFromClassicList;
	private String mDrillDownClassicListservListName;
	/**
	 * When true, checkAndDoDrillDownFolder narrows the settings to the folder in the next field;
	 * if the folder is left null, the row key and folder setting are null too.
	 */
	private boolean mDrillDownFromFolder;
	private String mDrillDownFolderSeqNo = null;
	/**
	 * The value -1 means no container; the hosted-list drill-down then skips the cache and keys
	 * the row by the current user's scope.
	 */
	private int mDrillDownSourceListContainerSeqNo = -1; // may be provided as action setter
	/**
	 * The value -1 means no single list, so the drill-down targets the whole container and no list
	 * name is looked up.
	 */
	private int mDrillDownListSeqNo  = -1; // may be provided as action setter
	/**
	 * The value -1 means no user; the scope drill-down uses the group only while this stays -1, so
	 * a user reference wins when both are set.
	 */
	private int mDrillDownSourceUserRef = -1; // may be provided as action setter

	/**
	 * The constructor does nothing; all state comes from field defaults and the setters.
	 */
	public JobStatisticsReportResultAction()
	{
	}
	
	/**
	 * Admins skip the tree syncing entirely; both roles get the same view name.
	 */
	public String prepareWarehouseObjectSettingsDialog() {
		return this.execute(() -> {
			if (!this.mCurrentUser.isAdmin()) {
				// The cast assumes the session key holds a HostedObjectSelectionTreeViewState; the
				// tree is read once and used for all node lookups below.
				HostedObjectSelectionTreeViewState state = (HostedObjectSelectionTreeViewState)
					LUIMain.getFromSessionSafely(this.mSession, SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_WAREHOUSE_TREE.mTreeSessionKey);
				TreeViewTree tree = state.getmTree();
				
				try {
					// load available classic listserv lists
					((JobStatisticsReportResultSettingsViewData)this.mViewData).loadAvailableClassicListservLists(this.mCurrentUser);
					
					// A null filter means no warehouse restriction is configured and leads to the
					// NOT_RESTRICTED branch.
					ZWarehouseObjectFilter filter = 
						((JobStatisticsReportResultSettings)((SystemReportResultSettingsViewData) this.mViewData).getPeriodSettings()).getWarehouseObjectFilter();
	
					// set tree selection to currently configured filter node (if any)
					if (filter != null) {
						// A classic list name takes precedence over any sequence numbers in the
						// filter.
						if (filter.mClassicListservListName != null) {
							((JobStatisticsReportResultSettingsViewData) this.mViewData).setSelectedClassicListservList(filter.mClassicListservListName);
							state.setSelectedClassicListservList(filter.mClassicListservListName);
							state.setSelectionState(HostedObjectSelectionTreeViewState.SelectionState.SELECTED_CLASSIC_LIST);
						} else if (filter.mListContainerSeqNo < 0) {
							state.setSelectionState(HostedObjectSelectionTreeViewState.SelectionState.NO_SUBSCRIBER_LIST);
						}
						else {
							// Returns null when the container is not in the cache, which leaves
							// nodeSeqNo null and falls through to the root reset below.
							ListContainer container =
								LUIMain.getListContainerCache().getEntry(this.mCurrentUser, String.valueOf(filter.mListContainerSeqNo));
							String nodeSeqNo = null;
							if (container != null) {
								// For example, container 12 with list 5 selects the list node,
								// while container 12 with list -1 selects the container's anchor
								// node.
								if (filter.mListSeqNo > -1) {
									HostedListBase list = container.getHostedList(String.valueOf(filter.mListSeqNo));
									if (list != null) {
										// If the list is missing, the root is selected here and
										// nodeSeqNo stays null, so the branch below selects the
										// root again and marks the state NOT_RESTRICTED.
										nodeSeqNo = tree.getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(list));
									} else {
										// list not found --> reset selection to root-node
										state.selectNode(tree.getmRootSeqNo());
									}
								} else {
									nodeSeqNo = tree.getNodeSeqNoByContent(new DatasetTreeAnchorNodeContent(container));
								}
							}
							if (nodeSeqNo != null) {
								state.selectNode(nodeSeqNo);
								state.setSelectionState(HostedObjectSelectionTreeViewState.SelectionState.SELECTED_LIST_OR_GROUP);
							} else {
								// no node found for list or group
								// --> reset selection to root-node
								state.selectNode(tree.getmRootSeqNo());
								state.setSelectionState(HostedObjectSelectionTreeViewState.SelectionState.NOT_RESTRICTED);
							}
						}
					}
					else {
						// Clears the classic list choice on the view data so the dialog shows no
						// stale selection.
						state.setSelectionState(HostedObjectSelectionTreeViewState.SelectionState.NOT_RESTRICTED);
						((JobStatisticsReportResultSettingsViewData) this.mViewData).setSelectedClassicListservList(null);
					}
				} catch (TreeViewTree.NodeNotFoundException e) {
					// Any node lookup failure above falls back to the root node, keeping whatever
					// selection state was already set; failing to select the root as well is
					// turned into an Error.
					try {
						state.selectNode(state.getmTree().getmRootSeqNo());
					} catch (TreeViewTree.NodeNotFoundException ex) {
						throw new Error("Not supposed to happen");
					}
				}
			}
			
			return "warehouseObjectInputControls";
		});
	}

	/**
	 * Only non-admins get the tree synced; for them, the configured folder and recursion flag are
	 * pushed into the session tree state.
	 */
	public String prepareJobFolderSettingsDialog() {
		return execute(() -> {
			if (!mCurrentUser.isAdmin()) {
				JobFolderSelectionTreeViewState state = (JobFolderSelectionTreeViewState) LUIMain.getFromSessionSafely(
					    	mSession, SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_JOB_TREE.mTreeSessionKey);
				
				try {
					JobStatisticsReportResultSettings periodSettings = (JobStatisticsReportResultSettings) ((SystemReportResultSettingsViewData) this.mViewData).getPeriodSettings();
					state.selectNode(periodSettings.getFolderSeqNo());
					state.setRecursive(periodSettings.isJobFolderSelectionRecursive());
					// The restriction checkbox is derived from the tree state rather than stored
					// in the settings.
					state.setRestrictionEnabled(!state.isEffectivelyDisabled());
				}
				catch (TreeViewTree.NodeNotFoundException e) {
					try {
						state.selectNode(state.getmTree().getmRootSeqNo());
					}
					catch (TreeViewTree.NodeNotFoundException ex) {
						throw new Error("Not supposed to happen");
					}
				}
			}
			
			return "jobFolderInputControls";
		});
	}
	
	/**
	 * Performs a change of the scoping filter on the current report overview page
	 * but does not refresh the current report.
	 */
	public String applyOwnerChange() {
		// Example mappings: "All" gives IGNORE_RIGHTS, "NoOwner" gives OWNER_UNKNOWN, "U_42" gives
		// user 42 with USER_IS_OWNER, and "G_Sales" gives group "Sales". Any other key is treated
		// as a group after dropping its first two characters. The owner key must be non-null,
		// because startsWith is called on it.
		return this.executeAjax(result -> {		
			JobStatisticsReportResultSettings settings = (JobStatisticsReportResultSettings)
				((SystemReportResultSettingsViewData) this.mViewData).getPeriodSettings();

			// adopt new owner selection to JobList (overview page)
			JobList jobList = (JobList) LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
			// The owner key is also recorded on the JobList so the overview page shows the same
			// selection.
			jobList.setmCurrentOwnerKey(this.mOwnerKey);
	
			// set scope filter according to the selected owner key
			ZCacheScopeFilterSettings newScopeFilter;
			if ("All".equals(this.mOwnerKey)) {
				newScopeFilter = new ZCacheScopeFilterSettings(JobFilterType.IGNORE_RIGHTS);
			} else if ("NoOwner".equals(this.mOwnerKey)) {
				newScopeFilter = new ZCacheScopeFilterSettings(JobFilterType.OWNER_UNKNOWN);
			} else if (this.mOwnerKey.startsWith("U_")) {
				newScopeFilter = new ZCacheScopeFilterSettings(
					Integer.parseInt(this.mOwnerKey.substring("U_".length())),
					JobFilterType.USER_IS_OWNER);
			} else {
				newScopeFilter = new ZCacheScopeFilterSettings(
					this.mOwnerKey.substring("G_".length()),
					JobFilterType.OWNER_IS_IN_SELECTED_GROUP);	
			}
			// The settings must be changed before applySettings runs, so that the new scope filter
			// is what gets applied.
			settings.setScopeFilter(newScopeFilter);
			
			// Apply the settings but do not refresh the active report in the data base.
			this.applySettings(false);
			
			// update "textual" representation
			result.writeString("aggregationTypeText", ((JobStatisticsReportResultSettings)
					((SystemReportResultSettingsViewData) this.mViewData).getPeriodSettings()).getAggregationType().toString());
		});
	}

	/**
	 * Toggle rule: choosing the current column flips the direction, and choosing a new column
	 * selects it in descending order. For example, DATE descending clicked on DATE becomes
	 * ascending. If the value maps to no enum constant (null), the direction flips only when the
	 * settings also have no column; otherwise nothing changes.
	 */
	public String applyChangedOrderBy() {
		return this.executeAjax(result -> {
			PreferencesUser preferencesUser = PreferencesUser.getFromSession(this.mSession);
			// Non-admins whose tracking statistics tab is shown (shown by default) get the
			// tracking result resorted; everyone else gets the delivered recipients result.
			boolean forTrackingReportTab = 	!this.mCurrentUser.isAdmin() &&
				preferencesUser.get(PreferencesUser.Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE_TRACKING_STATISTICS,
						PreferencesUser.Entry.TAB_SHOWN, Boolean.TRUE).booleanValue();

			JobStatisticsReportResultSettings settings = (JobStatisticsReportResultSettings)
				((SystemReportResultSettingsViewData) this.mViewData).getPeriodSettings();
			SystemReportOrderByType newOrderBy = Util.safeValueOf(SystemReportOrderByType.class, this.mOrderBy);
			if (newOrderBy != null && newOrderBy != settings.getOrderBy()) {
				settings.setOrderBy(newOrderBy);
				settings.setOrderByAscending(false);			
			} else if (newOrderBy == settings.getOrderBy()) {
				settings.setOrderByAscending(!settings.isOrderByAscending());
			}
			// The new order is stored before the resort, so it persists even when no result is in
			// the session.
			settings.storeInRegistry();
		
			// resort current rows
			JobStatisticsReportResult reportResult = forTrackingReportTab ? 
				(JobStatisticsReportResult)this.mSession.getAttribute(TrackingStatisticsReportResult.SESSION_KEY) :
				(JobStatisticsReportResult)this.mSession.getAttribute(DeliveredRecipientsReportResult.SESSION_KEY);
			// If no result of that kind is in the session, only the stored settings change.
			if (reportResult != null) {
				reportResult.setOrderBy(settings.getOrderBy());
				reportResult.setOrderByAscending(settings.isOrderByAscending());
				// Sorting in place avoids a database reload; the flag passes whether multiple
				// owners are shown.
				reportResult.sort(this.isForMultipleOwners());
			}
			
			result.writeOk();
		});
	}

	/**
	 * Copies the popup's warehouse selection into the settings, then reloads the report.
	 */
	public String applyWarehouseObjectSelection() {
		return executeAjax(result -> {			
			JobStatisticsReportResultSettings jobStatisticsReportResultSettings = (JobStatisticsReportResultSettings)
					((SystemReportResultSettingsViewData) this.mViewData).getPeriodSettings();
			this.applySubsetDefinitionTree(jobStatisticsReportResultSettings, SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_WAREHOUSE_TREE);

			ZWarehouseObjectFilter warehouseObjectFilter = jobStatisticsReportResultSettings.getWarehouseObjectFilter();
			// The filter counts as a restriction when it names a classic list or has a container
			// number of zero or more; only then is LIST aggregation replaced by JOB_DETAILS.
			if (warehouseObjectFilter != null && (warehouseObjectFilter.mClassicListservListName != null || warehouseObjectFilter.mListContainerSeqNo > -1)) {
				if (jobStatisticsReportResultSettings.getAggregationType() == ReportResultPeriod.AggregationType.LIST) {
					jobStatisticsReportResultSettings.setAggregationType(ReportResultPeriod.AggregationType.JOB_DETAILS);
				}
			}
			this.applySettingsAndRefresh(result);
		});	
	}
	
	public String applyJobFolderSelection() {
		return executeAjax(result -> {	
			this.applySubsetDefinitionTree(
				(JobStatisticsReportResultSettings) ((SystemReportResultSettingsViewData) this.mViewData).getPeriodSettings(),
				SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_JOB_TREE);
			this.applySettingsAndRefresh(result);
		});
	}

	/**
	 * Order matters: the settings are persisted first, then the result is reloaded and recomputed
	 * under them, and finally the aggregation text and averages pane are written.
	 */
	private void applySettingsAndRefresh(DataAjaxResult aResult)
		throws InternalServerException, InvalidUsageException
	{
		// persist the changes made in the settings dialog
		this.applySettings(false);
		
		// just refresh report with new filter settings		
		JobStatisticsReportResult reportResult = this.getReportResult(this.mSession);
		// The result comes from the session and is re-read from the database, and its values are
		// collected afterwards so they reflect the new filters.
		reportResult.getFromDB();
		reportResult.collectValues(this.isForMultipleOwners());
		
		ReportResultPeriod.AggregationType newAggregationType = ((JobStatisticsReportResultSettings)
				((SystemReportResultSettingsViewData) this.mViewData).getPeriodSettings()).getAggregationType();
		// A null aggregation type leaves the text on the page unchanged.
		if (newAggregationType != null) {
			aResult.writeString("aggregationTypeText", newAggregationType.toString());
		}
			
		this.writeAveragesPaneContents(aResult);
		aResult.writeOk();
	}
	
	/**
	 * The popup dialog and the page each keep their own tree state under separate session keys;
	 * the popup's chosen node is copied into the page tree, falling back to the root if it is
	 * missing there.
	 */
	private void applySubsetDefinitionTree(JobStatisticsReportResultSettings jobStatisticsReportResultSettings, SelectJobSubsetAction.JobSubsetDefinitionTree subsetDefinitionTree ) throws InvalidUsageException
	{
		// copy selection state from popup dialog tree state to settings tree state
		SelectionAwareTreeViewState popupTreeState = (SelectionAwareTreeViewState)
			LUIMain.getFromSessionSafely(this.mSession, subsetDefinitionTree.mPopupDialogTreeSessionKey);
		
		SelectionAwareTreeViewState state = (SelectionAwareTreeViewState)
			LUIMain.getFromSessionSafely(this.mSession, subsetDefinitionTree.mTreeSessionKey);
		// The popup's selected node is also the source of the folder number written into the
		// settings below.
		TreeViewState.SelectedNode selectedNode = popupTreeState.getmSelectedNode();
		try {
			state.selectNode(selectedNode.getmNodeSeqNo());
		}
		catch (TreeViewTree.NodeNotFoundException e) {
			try {
				state.selectNode(state.getmTree().getmRootSeqNo());
			}
			catch (TreeViewTree.NodeNotFoundException ex) {
				throw new Error("Not supposed to happen");
			}
		}
		// For the job tree, a disabled restriction always stores the root folder, flagged as root
		// and recursive, whatever node was picked.
		if (subsetDefinitionTree == SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_JOB_TREE) {
			((JobFolderSelectionTreeViewState) state).setRecursive(((JobFolderSelectionTreeViewState) popupTreeState).isRecursive());
			
			if (!((JobFolderSelectionTreeViewState) state).isRestrictionEnabled()) {
				jobStatisticsReportResultSettings.setFolderSeqNo(state.getmTree().getmRootSeqNo());
				jobStatisticsReportResultSettings.setJobsRootFolderSelected(true);
				jobStatisticsReportResultSettings.setJobFolderSelectionRecursive(true);
			}
			else {
				jobStatisticsReportResultSettings.setFolderSeqNo(selectedNode.getmNodeSeqNo());
				// The root flag is computed from the chosen node, so picking the root with
				// restriction enabled still marks the root folder as selected.
				jobStatisticsReportResultSettings.setJobsRootFolderSelected(((JobFolderSelectionTreeViewState) state).getmTree().isRoot(selectedNode.getmNodeSeqNo()));
				jobStatisticsReportResultSettings.setJobFolderSelectionRecursive(((JobFolderSelectionTreeViewState) state).isRecursive());
			}
		}
		else {
			// For the warehouse tree, the filter is taken from the page tree state after the node
			// copy above.
			jobStatisticsReportResultSettings.setWarehouseObjectFilter(((HostedObjectSelectionTreeViewState) state).getWarehouseObjectFilter());
		}
	}
	
	/**
	 * Admins restore the previous period's owner key on the JobList and its scope filter on the
	 * result; for other users nothing changes.
	 */
	@Override
	protected void setScopeFilter(JobStatisticsReportResult reportResult, SystemReportResultSettingsViewData.ZPreviousReportPeriod aPeriod) throws InvalidUsageException
	{
		if (this.mCurrentUser.isAdmin()) {
			JobList jobList = (JobList) LUIMain.getFromSessionSafely(this.mSession, JobList.SESSION_KEY);
			jobList.setmCurrentOwnerKey(aPeriod.mOwnerKey);
			reportResult.setScopeFilter(aPeriod.mScopeFilter);
		}
	}
	
	@Override
	protected void setJobFolderFilter(JobStatisticsReportResultSettings settings, SystemReportResultSettingsViewData.ZPreviousReportPeriod aPeriod)
	{
		// Without saved folder settings in the previous period, the current folder settings stay
		// as they are.
		if (aPeriod.mJobFolderFilterSettings != null) {
			settings.setFolderSeqNo(aPeriod.mJobFolderFilterSettings.mFolderSeqNo);
			settings.setJobFolderSelectionRecursive(aPeriod.mJobFolderFilterSettings.mRecursive);
			settings.setJobsRootFolderSelected(aPeriod.mJobFolderFilterSettings.mRootFolderSelected);
		}
	}

	@Override
	protected void setWarehouseObjectFilter(JobStatisticsReportResultSettings settings, SystemReportResultSettingsViewData.ZPreviousReportPeriod aPeriod) throws InvalidUsageException
	{
		// The previous period's filter is copied even when null, which clears any current
		// warehouse restriction.
		settings.setWarehouseObjectFilter(aPeriod.mWarehouseObjectFilter);
	}
	
	@Override
	protected ZWarehouseObjectFilter getWarehouseObjectFilter(JobStatisticsReportResult reportResult)
	{
		return reportResult.getWarehouseObjectFilter();
	}
	
	@Override
	protected ZCacheScopeFilterSettings getScopeFilter(JobStatisticsReportResult reportResult)
	{
		return reportResult.getScopeFilter();
	}
	
	/**
	 * Returns null for admins; for others, the folder, root flag and recursion flag are bundled
	 * from the settings.
	 */
	@Override
	protected ZJobFolderFilterSettings getJobFolderFilter(User aUser, JobStatisticsReportResultSettings jobStatisticsReportResultSettings)
	{	
		ZJobFolderFilterSettings jobFolderFilter = null;
		if (!aUser.isAdmin()) {
			jobFolderFilter = new ZJobFolderFilterSettings(jobStatisticsReportResultSettings.getFolderSeqNo(), jobStatisticsReportResultSettings.isJobsRootFolderSelected(), jobStatisticsReportResultSettings.isJobFolderSelectionRecursive());
		}

		return jobFolderFilter;
	}

	@Override
	protected boolean checkAndDoDrillDownFromHostedList(JobStatisticsReportResult reportResult, JobStatisticsReportResultSettings jobStatisticsReportResultSettings) throws InternalServerException {
		boolean applied = false;
		
		if (this.mDrillDownFromList) {
			// The value -1 skips the cache lookup; otherwise the cache is queried with a null
			// user.
			ListContainer listContainer = this.mDrillDownSourceListContainerSeqNo == -1
				? null
				: LUIMain.getListContainerCache().getEntry(null, String.valueOf(this.mDrillDownSourceListContainerSeqNo));
			
			CacheScope type;
			SystemReportResult.RowKeyHostedObject key;
			if (listContainer != null) {
				String listName = null;
				// The list name stays null when no list number is given or the container has no
				// such list.
				if (this.mDrillDownListSeqNo > -1) {
					HostedListBase list = listContainer.getHostedList(String.valueOf(this.mDrillDownListSeqNo));
					listName = list == null ? null : list.getmName();
				}
				// The key uses the container's own owner and name; its last argument is true
				// unless the container's membership area mode is MULTIPLE.
				key = new SystemReportResult.RowKeyHostedObject(listContainer.getmOwner(), this.mDrillDownSourceListContainerSeqNo, this.mDrillDownListSeqNo, listContainer.getmName(), listName, null, listContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE);
			}
			else {
				// list container not found: use the current user's scope
				type = this.mCurrentUser.isGroupScope() ? new CacheScope(this.mCurrentUser.getmGroup()) : new CacheScope(this.mCurrentUser.getmRef());
				// The fallback key carries no names and false, keyed by the current user's group
				// when group-scoped and by the user reference otherwise.
				key = new SystemReportResult.RowKeyHostedObject(type , this.mDrillDownSourceListContainerSeqNo, this.mDrillDownListSeqNo, null, null, null, false);
			}
			
			// A key with no matching row yields null, and the period is then left unchanged.
			SystemReportResult.ReportRow row = reportResult.getReportRows().get(key);
			this.setReportPeriodToRowPeriod(jobStatisticsReportResultSettings, row);

			// The filter takes all three drill-down values, so a classic name set in the same
			// request is kept as well.
			jobStatisticsReportResultSettings.setWarehouseObjectFilter(new ZWarehouseObjectFilter(this.mDrillDownSourceListContainerSeqNo, this.mDrillDownListSeqNo, this.mDrillDownClassicListservListName));
			jobStatisticsReportResultSettings.setAggregationType(ReportResultPeriod.AggregationType.JOB_DETAILS);
			
			applied = true;
		}
		
		return applied;
	}

	/**
	 * Performs a drill-down to job statistics from a classic Listserv list.
	 */
	@Override
	protected boolean checkAndDoDrillDownFromClassicList(JobStatisticsReportResult reportResult, JobStatisticsReportResultSettings jobStatisticsReportResultSettings) {
		boolean applied = false;
		
		// Classic lists are keyed in the current user's scope with both sequence numbers at -1 and
		// only the list name.
		if (this.mDrillDownFromClassicList) {
			CacheScope type = this.mCurrentUser.isGroupScope() ? new CacheScope(this.mCurrentUser.getmGroup()) : new CacheScope(this.mCurrentUser.getmRef());
			SystemReportResult.RowKeyHostedObject key = new SystemReportResult.RowKeyHostedObject(type , -1L, -1L, null, null, this.mDrillDownClassicListservListName, false);

			SystemReportResult.ReportRow row = reportResult.getReportRows().get(key);
			this.setReportPeriodToRowPeriod(jobStatisticsReportResultSettings, row);
			// The filter likewise holds -1 for the container and list numbers and only the classic
			// list name.
			jobStatisticsReportResultSettings.setWarehouseObjectFilter(new ZWarehouseObjectFilter(-1, -1, this.mDrillDownClassicListservListName));
			jobStatisticsReportResultSettings.setAggregationType(ReportResultPeriod.AggregationType.JOB_DETAILS);
			
			applied = true;
		}
		
		return applied;
	}

	@Override
	protected boolean checkAndDoDrillDownFolder(JobStatisticsReportResult reportResult, JobStatisticsReportResultSettings jobStatisticsReportResultSettings) {
		boolean applied = false;
		
		// The row is looked up by folder number in the current user's scope.
		if (this.mDrillDownFromFolder) {
			CacheScope type = this.mCurrentUser.isGroupScope() ? new CacheScope(this.mCurrentUser.getmGroup()) : new CacheScope(this.mCurrentUser.getmRef());
			SystemReportResult.RowKeyJobFolder key = new SystemReportResult.RowKeyJobFolder(type, this.mDrillDownFolderSeqNo, null);

			SystemReportResult.ReportRow row = reportResult.getReportRows().get(key);
			this.setReportPeriodToRowPeriod(jobStatisticsReportResultSettings, row);
			jobStatisticsReportResultSettings.setFolderSeqNo(this.mDrillDownFolderSeqNo);
			// Recursion is turned off so the details cover only that folder, not its subfolders.
			jobStatisticsReportResultSettings.setJobFolderSelectionRecursive(false);
			jobStatisticsReportResultSettings.setAggregationType(ReportResultPeriod.AggregationType.JOB_DETAILS);
			
			applied = true;
		}
		
		return applied;
	}

	
	@Override
	protected boolean checkAndDoDrillDownFromScope(JobStatisticsReportResult reportResult, JobStatisticsReportResultSettings jobStatisticsReportResultSettings)
		throws InvalidUsageException
	{
		boolean applied = false;

		// For example, user reference 42 gives owner key "U_42" with USER_IS_OWNER, while group "A
		// B" gives "G_" plus the URL-encoded name with OWNER_IS_IN_SELECTED_GROUP.
		if (this.mDrillDownSourceUserRef > -1 || this.mDrillDownSourceGroup != null) {
			CacheScope type;
			String ownerKey;
			ZCacheScopeFilterSettings newScopeFilter;
			if (this.mDrillDownSourceUserRef > -1) {
				type = new CacheScope(Integer.valueOf(this.mDrillDownSourceUserRef));
				ownerKey = "U_" + this.mDrillDownSourceUserRef;
				newScopeFilter = new ZCacheScopeFilterSettings(this.mDrillDownSourceUserRef, JobFilterType.USER_IS_OWNER);
			}
			else {
				type = new CacheScope(this.mDrillDownSourceGroup);
				ownerKey = "G_" + Util.encodeURLString(this.mDrillDownSourceGroup);
				newScopeFilter = new ZCacheScopeFilterSettings(this.mDrillDownSourceGroup, JobFilterType.OWNER_IS_IN_SELECTED_GROUP);
			}
			
			// adopt new owner selection to JobList (overview page)
			JobList jobList = (JobList) LUIMain.getFromSessionSafely(this.mSession, JobList.SESSION_KEY);
			// The JobList owner key is updated so the overview page follows the drill-down.
			jobList.setmCurrentOwnerKey(ownerKey);

			// set scope filter for report to scope filter for drill down
			reportResult.setScopeFilter(newScopeFilter);
			
			// Searching for the fitting report row
			SystemReportResult.RowKeyJobOwnerScope rowKey = new SystemReportResult.RowKeyJobOwnerScope(type);
			SystemReportResult.ReportRow row = reportResult.getReportRows().get(rowKey);
			this.setReportPeriodToRowPeriod(jobStatisticsReportResultSettings, row);

			// use the drill-down target aggregation type if set, job details otherwise
			if (this.mDrillDownTargetAggregationType != null) {
				jobStatisticsReportResultSettings.setAggregationType(this.mDrillDownTargetAggregationType);
			}
			else {
				jobStatisticsReportResultSettings.setAggregationType(ReportResultPeriod.AggregationType.JOB_DETAILS);
			}
			
			applied = true;
		}
		
		return applied;
	}
	
	/**
	 * A null row leaves the period untouched. Otherwise, for example, earliest 10:00 and latest
	 * 10:30 in the user's time zone give a fixed period from 09:59 to 10:31.
	 */
	private void setReportPeriodToRowPeriod(JobStatisticsReportResultSettings jobStatisticsReportResultSettings, SystemReportResult.ReportRow row)
	{
		if (row != null) {
			ZonedDateTime periodFrom = CalendarUtil.createZonedDateTime(
					row.getEarliestJobSendTime(), 
					((SystemReportResultSettingsViewData) this.mViewData).getUserTimeZone())
				.minusMinutes(1); // create with "fuzzy period start"
			
			ZonedDateTime periodTo = CalendarUtil.createZonedDateTime(
					row.getLatestJobSendTime(), 
					((SystemReportResultSettingsViewData) this.mViewData).getUserTimeZone())
				.plusMinutes(1); // create with "fuzzy period end"

			// set fixed report period
			jobStatisticsReportResultSettings.setReportResultPeriod( new ReportResultPeriod(periodFrom, periodTo));
			// The period type is set to FIXED so the explicit bounds above are used.
			jobStatisticsReportResultSettings.setReportPeriodType(ReportPeriodType.FIXED);
		}
	}
	
	/**
	 * The inherited mOrderBy holds the raw column name that applyChangedOrderBy resolves.
	 */
	public String getOrderBy() {
		return this.mOrderBy;
	}
	
	public void setOrderBy(String anOrderBy)
	{
		this.mOrderBy = anOrderBy;
	}
	
	/**
	 * These setters take request values that the drill-down hooks read; the numeric ones keep -1
	 * when not provided.
	 */
	public void setDrillDownSourceListContainerSeqNo(int aDrillDownSourceListContainerSeqNo)
	{
		this.mDrillDownSourceListContainerSeqNo = aDrillDownSourceListContainerSeqNo;
	}

	public void setDrillDownListSeqNo(int aDrillDownListSeqNo)
	{
		this.mDrillDownListSeqNo = aDrillDownListSeqNo;
	}
	
	public void setDrillDownSourceUserRef(int aDrillDownSourceUserRef)
	{
		this.mDrillDownSourceUserRef = aDrillDownSourceUserRef;
	}
	
	/**
	 * A non-null group starts a scope drill-down only when no user reference is set.
	 */
	public void setDrillDownSourceGroup(String aDrillDownSourceGroup) {
		this.mDrillDownSourceGroup = aDrillDownSourceGroup;
	}

	/**
	 * A flag set here takes effect only if the matching hook is invoked.
	 */
	public void setDrillDownFromList(boolean aDrillDownFromList)
	{
		this.mDrillDownFromList = aDrillDownFromList;
	}

	/**
	 * @param fromClassicList the fromClassicList to set
	 */
	public void setDrillDownFromClassicList(boolean fromClassicList)
	{
		this.mDrillDownFromClassicList = fromClassicList;
	}

	/**
	 * @param classicListservListName the classicListservListName to set
	 */
	public void setDrillDownClassicListservListName(String classicListservListName)
	{
		this.mDrillDownClassicListservListName = classicListservListName;
	}

	/**
	 * @param fromFolder the fromFolder to set
	 */
	public void setDrillDownFromFolder(boolean fromFolder)
	{
		this.mDrillDownFromFolder = fromFolder;
	}

	/**
	 * @param folderSeqNo the folderSeqNo to set
	 */
	public void setDrillDownFolderSeqNo(String folderSeqNo)
	{
		this.mDrillDownFolderSeqNo = folderSeqNo;
	}

	/**
	 * Action setter method for property ownerKey, representing the currently selected
	 * scope filter.
	 *
	 * @param ownerKey represents the selected scope filter. Allows the following values:
	 * "All", "U_<ref>" for a user and "G_<groupname>" for a group.
	 */
	public void setOwnerKey(String ownerKey)
	{
		this.mOwnerKey = ownerKey;
	}
}
