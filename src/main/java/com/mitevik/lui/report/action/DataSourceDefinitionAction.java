/*
 * Saves a report data source edited in a wizard, and prepares the session before that wizard
 * opens. prepareSessionForDataSourceWizard must run first: it stores the data source being edited
 * (or the EMPTY_SOURCE sentinel for a new one) and a fresh form in the session, and sets up the
 * job and warehouse selection trees through prepareJobSubsetSelection. For an existing source it
 * also checks per-job view rights in the database before filling the form. performAction then
 * reads the report and that session data source, checks edit rights and name uniqueness under the
 * report's write lock, and either adds a new data source and tree node or copies the form into the
 * existing one. Afterwards it saves the tree, drops cached run results and selects the node in the
 * explorer.
 */
package com.mitevik.lui.report.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.action.SelectJobSubsetAction;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.HostedObjectSelectionTreeViewState;
import com.mitevik.lui.model.JobFolderSelectionTreeViewState;
import com.mitevik.lui.model.RecipientWarehouseTree;
import com.mitevik.lui.model.SelectedReportNotFoundException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ReportDataSourceTreeNodeContent;
import com.mitevik.lui.model.v06.ReportFolderTree;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.report.form.DataSourceDefinitionForm;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DataSourceDefinitionAction extends ExceptionAwareAction {

    /**
     * Returns the "explorer" forward when it finishes normally, including on Cancel, which skips
     * every change. Missing rights throw an ActionException that forwards to "reports", and a
     * duplicate name throws an ActionUserInputException.
     */
    @Override
	public ActionForward performAction(
		ActionMapping mapping, 
		ActionForm form,
		HttpServletRequest req, HttpServletResponse res
		) 
		throws 
			InternalServerException, 
			IOException, 
			ServletException, 
			ActionUserInputException, 
			ActionException, 
			InvalidUsageException, SelectedObjectNotFoundException 
	{
	    HttpSession session = req.getSession();
        
	    // in case of Cancel button pressed we do nothing, just forward to the explorer
	    if (!isCancelled(req)) {
	    	// The gatekeeper stays entered for the whole save and is released by
	    	// try-with-resources, even when an exception leaves the block.
	    	try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
	    	    
	    	    
	    	    // get session variables
	    	    User user = (User)session.getAttribute(User.SESSION_KEY);
	    	    // Without a report in the session there is nothing to attach the data source to,
	    	    // so the action stops before any rights check.
	    	    Report report = (Report)session.getAttribute(Report.SESSION_KEY_REPORT);
	    	    if (report == null) {
	    	    	throw new SelectedReportNotFoundException( mapping);
	    	    }
	    	    
	    	    // check user rights
	    	    if (!user.hasRightForReport(report.getReportID(), UserRightType.EDIT_REPORT)) {
	    	        // add error to ActionErrors and forward to previous State on fail
	    	    	throw new ActionException(
	    				new ActionError("reports/reportList.err.insufficientRights"),
	    				mapping.findForward("reports")
	    				);
	    	    }
	    	    
	    	    // lock report
	    		try (Sync.Lock writeLock = Sync.getWriteLock(report)) {
	    		    // prepare needed data from session scope and casting
		    		ReportFolderTree reportFolderTree = (ReportFolderTree)ScopeSharedTreeType.REPORTS.get(user);
		    		// The report node's sequence number is looked up before any change, because a
		    		// new data source node is created under it.
		    		String reportNodeSeqNo = reportFolderTree.getNodeSeqNoByContent(new ReportTreeNodeContent(report));
		    		ReportEventDataSource dataSourceOfEdit = (ReportEventDataSource)session.getAttribute(ReportDataSource.SESSION_KEY);
		    		// The identity comparison against the sentinel stored by
		    		// prepareSessionForDataSourceWizard marks a create; otherwise the session copy
		    		// is used only for its ID.
		    		boolean isNewDataSource = dataSourceOfEdit == ReportEventDataSource.EMPTY_SOURCE;
		    		if (!isNewDataSource) {
		    		    // The source is re-read by ID from the locked report so that edits go to
		    		    // the report's own instance. If no source with that ID is found, null
		    		    // turns the edit into a create.
		    		    dataSourceOfEdit = report.getDataSourceByID(dataSourceOfEdit.getmID());
		    		    isNewDataSource = (dataSourceOfEdit == null);
		    		}
		    		
		    		// perform data source name uniqueness check
		    		DataSourceDefinitionForm dsf = (DataSourceDefinitionForm)form;
		    		String name = dsf.getmName();
		    		// The uniqueness check runs for creates and renames only, so keeping the same
		    		// name on edit does not match the source against itself. For example, saving
		    		// "Sales" as "Sales" passes, while renaming it to "Costs" fails if another
		    		// source is already named "Costs".
		    		if (dataSourceOfEdit == null || !name.equals(dataSourceOfEdit.getmName())) {
		        		if (report.containsDataSourceWithName(name)) {
		        		    // add error to ActionErrors and forward to previous State on fail
		        			ActionErrors ae = new ActionErrors();
		        			// The message goes under "errors" and a field marker goes under
		        			// "mName", so the page shows the text and highlights the name input.
		        			ae.add("errors", new ActionError("reports/dataSourceDefinition.err.duplicateDataSourceName", name));
		        			ae.add("mName", new ActionError("app.err.fieldMarker"));
		        			throw new ActionUserInputException(ae);
		        		}
		    		}
		    		
		    		// perform create or update
		    		ReportDataSourceTreeNodeContent content;
		    		if (isNewDataSource) {
		    		    ReportEventDataSource rs = new ReportEventDataSource();
		    		    // Form values are copied into the new model before it is added to the
		    		    // report.
		    		    rs.beanToModelStrict(form);
		    
		    		    report.addDataSource(rs);
		    		    
		    		    // save in memory and update structure
		    		    try {
		    		    	// The new source was appended, so its index is the count minus one; a
		    		    	// report holding 3 sources after the add gives index 2.
		    		    	content = new ReportDataSourceTreeNodeContent(report.getReportID(), report.getDataSourceCount() - 1, rs);
			    		    reportFolderTree.createNode(reportNodeSeqNo, content);
		    		    } catch (TreeViewNode.ChildInvalidInParentException e) {
		    		    	throw new Error("Not supposed to happen", e);
		    		    } catch (TreeViewNode.AddChildNotSupportedException e) {
		    		    	throw new Error("Not supposed to happen", e);
		    		    }
		    		    
		    		} else {
		    			// copy form values into the edited data source
		    		    dataSourceOfEdit.beanToModelStrict(form);
			    		
		    			// update structure
		    			content = (ReportDataSourceTreeNodeContent)reportFolderTree.getNode(
				    			    reportFolderTree.getNodeSeqNoByContent(new ReportDataSourceTreeNodeContent(report.getReportID(), dataSourceOfEdit.getmID()))
		    			    ).getmContent();
		    			// The existing node keeps its current index and is refreshed with the
		    			// edited source.
		    			content.update(report.getReportID(), content.getDataSourceIndex(), dataSourceOfEdit);
		    		}
		    
		    		// refresh cached  data in session scope objects
		    		report.resetAfterDataSourcesChange();
	
		    		// save tree changes
		    		reportFolderTree.getTreeType().saveForUser(user, reportFolderTree);
		
		    		// invalidate report run results
		    		ExplorerReportResultsManager reportResultsManager = (ExplorerReportResultsManager)
		    	        	LUIMain.getFromSessionSafely(session, ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
		    		// Stored run results for this report are removed because they were produced
		    		// from the previous data source definitions.
		    		reportResultsManager.removeReportResult(report.getReportID(), null);
	
		    		// select created node
		    	    TreeViewState tvs = ExplorerTreeUtil.getTreeViewFromSession(session);
		    		// Selecting by content, switching to VIEW mode and preparing the node make the
		    		// explorer forward open on the saved data source.
		    		TreeViewState.SelectedNode sn = tvs.selectNode(content);
		    		sn.setmDisplayMode(TreeViewState.DisplayMode.VIEW);
		    		((ExplorerTree.ExplorerTreeViewNodeContent)sn.getmNodeContent()).prepareNodeForView(session);
	    		}
	    	} catch (TreeViewTree.NodeNotFoundException e) {
	        	// A tree lookup that finds no node is rethrown as an Error rather than reported to
	        	// the user.
	        	throw new Error("Not supposed to happen", e);
	    	}
        }

	    return mapping.findForward("explorer");
	}

	/**
	 * Call before the wizard opens. Pass EMPTY_SOURCE to create a data source, or an existing
	 * source to edit it. Throws an ActionException that forwards to "explorer" when the user may
	 * not view a job the source uses.
	 */
	public static void prepareSessionForDataSourceWizard(ReportDataSource rs, ActionMapping mapping, HttpSession session) throws InternalServerException, InvalidUsageException, ActionException {
		// put Create Data Source wizard initial (empty) data in session
	    // is needed on wizard startup to distinguish whether it's "create new" or "update existing"
	    session.setAttribute(ReportDataSource.SESSION_KEY, rs);
	
	    // Each wizard start gets a new form, which stays empty for a new source.
	    DataSourceDefinitionForm dsf = new DataSourceDefinitionForm();
	    session.setAttribute("dataSourceDefinitionForm", dsf);
	
		User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		// selection used for event subset selection
		prepareJobSubsetSelection(session, user, SelectJobSubsetAction.JobSubsetDefinitionTree.DATA_SOURCE_DEFINITION_JOB_TREE);
		// selection used for warehouse subset selection
		prepareJobSubsetSelection(session, user, SelectJobSubsetAction.JobSubsetDefinitionTree.DATA_SOURCE_DEFINITION_WAREHOUSE_TREE);
		
		// Only an existing source has job references to check and a model to copy into the form.
		if (rs != ReportEventDataSource.EMPTY_SOURCE) {
    	    // checking if current user has view job rights to jobs used by dataSource
    	    if (user.isGroupScope() && !user.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE) && rs.getSelectedJobRefs().length > 0){
    	    	// access all job view in current scope hasn't been granted
    	    	// each job need to be checked individually
    	    	int[] jobRefs = rs.getSelectedJobRefs();
    	    	try (Connection connection = LUIMain.getMainDBConnection()) {
        	    	// The query returns one rights value for each referenced job that has a rights
        	    	// row for this user. The job refs are joined into the IN list as a
        	    	// comma-separated string.
        	    	try (PreparedStatement stmt = connection.prepareStatement(
        			        "select rights.job_right from " +
        			        JobRightsTable.name() + " rights, " + 
       						JobsTable.name() + " jobs " +
        			        " where jobs.ref in (" + Util.arrayToSeparatedList(jobRefs, ',') +
        			        ") and jobs.job_id=rights.job_id and rights.user_ref=?"
        			    )) {
        			    stmt.setInt(1, user.getmRef());
    
        			    ResultSet rs1 = stmt.executeQuery();
        			    int recordsdQty = 0;
        			    while (rs1.next()) {
        			    	recordsdQty++;
        			    	// The rights value is a bit set; any row without the VIEW_JOB bit
        			    	// rejects the whole wizard start.
        			    	int rights = rs1.getInt(1);
        			        // check right to view jobs
        			        if ((rights & UserRightType.VIEW_JOB.mValue) == 0) {
    							// add error to ActionErrors and forward to previous State on fail
    							throw new ActionException(
    							    new ActionError("reports/dataSourceDefinition.err.insufficientRights"),
    							    mapping.findForward("explorer")
    							    );
        			        }
        			    }
        			    // Fewer rows than job refs means some referenced jobs have no rights row
        			    // for this user, which is also rejected. For example, 3 refs and 2 rows
        			    // give an error.
        			    if (recordsdQty != jobRefs.length) {
							// add error to ActionErrors and forward to previous State on fail
							throw new ActionException(
							    new ActionError("reports/dataSourceDefinition.err.insufficientRights"),
							    mapping.findForward("explorer")
							    );
        			    }
        			}
    	    	} catch (SQLException e) {
    	    		// Database errors become an InternalServerException carrying the cause.
    	    		throw new InternalServerException("Error reading job rights", e);
    	    	}
    	    }
		    
			// prepare bean with dataSource state
		    rs.modelToBean(dsf);
		}
	}


	/**
	 * Makes sure the main and popup tree view states for this tree request exist in the session,
	 * creating any that are missing. It then points the popup's selection at the main state's
	 * selected node.
	 */
	private static void prepareJobSubsetSelection(HttpSession session, User user, SelectJobSubsetAction.JobSubsetDefinitionTree treeRequest) throws InternalServerException {
		// get tree from session if exists
		TreeViewState tvs = (TreeViewState)session.getAttribute(treeRequest.mTreeSessionKey);
		TreeViewState tvsPopup = (TreeViewState)session.getAttribute(treeRequest.mPopupDialogTreeSessionKey);
		// not exists - make new selection objects
		if (treeRequest.mTreeType == SelectJobSubsetAction.TreeType.JOBS_TREE) {
			TreeViewTree tree = ScopeSharedTreeType.JOBS.get(user);
			// An existing state is reused, so selections made earlier in the session survive a
			// restart of the wizard.
			if (tvs == null) {
				tvs = new JobFolderSelectionTreeViewState(tree, session, LUIMain.getBundle(session));
			    session.setAttribute(treeRequest.mTreeSessionKey, tvs);
			}
			if (tvsPopup == null) {
				tvsPopup = new JobFolderSelectionTreeViewState(tree, session, LUIMain.getBundle(session));
			    session.setAttribute(treeRequest.mPopupDialogTreeSessionKey, tvsPopup);
			}
		} else {
			RecipientWarehouseTree tree = new RecipientWarehouseTree(DatasetsTree.getForScope(user), user);
			if (tvs == null) {
				tvs = new HostedObjectSelectionTreeViewState(tree, session, LUIMain.getBundle(session));
			    session.setAttribute(treeRequest.mTreeSessionKey, tvs);
			}
			if (tvsPopup == null) {
				tvsPopup = new HostedObjectSelectionTreeViewState(tree, session, LUIMain.getBundle(session));
			    session.setAttribute(treeRequest.mPopupDialogTreeSessionKey, tvsPopup);
			}
		}
		// prepare to display
		try {
			// The popup opens on the node selected in the main state; if the popup's tree has no
			// such node, it falls back to the root.
			tvsPopup.selectNode(tvs.getmSelectedNode().getmNodeSeqNo());
		} catch (TreeViewTree.NodeNotFoundException e) {
			try {
				tvsPopup.selectNode(tvsPopup.getmTree().getmRootSeqNo());
    		} catch (TreeViewTree.NodeNotFoundException e1) {
    			// A tree without its own root node is treated as unreachable and rethrown as an
    			// Error.
    			throw new Error("Not supposed to happen");
    		}
		}
	}
}
