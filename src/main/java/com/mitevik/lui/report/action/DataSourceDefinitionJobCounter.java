/*
 * Counts the jobs in one job-tree folder that are in HANDLED_OK state and visible to the user,
 * leaving out jobs already in a selection. The constructors build that exclusion set, keyed by job
 * ref, either from variant strings or from plain refs. getCount joins jobs with summaries. Without
 * scope-wide view access it also joins job rights and tests the VIEW_JOB bit. It then appends the
 * folder filter, runs the query and counts the returned refs that are not in the set.
 */
package com.mitevik.lui.report.action;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.report.form.DataSourceDefinitionForm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class DataSourceDefinitionJobCounter {
	
	/**
	 * Keys are the job refs to exclude; the values are variant arrays, null when built from plain
	 * refs. getCount reads only the keys, and a null map excludes nothing.
	 */
	protected HashMap<Integer, int[]> mSelectedVariants;

	/**
	 * The strings are joined with "," and handed to the form's parser to get the ref-to-variants
	 * map.
	 */
	public DataSourceDefinitionJobCounter(String[] selectedVariants) {
		// DataSource Subset data for conditional count in selected folders
		mSelectedVariants = DataSourceDefinitionForm.getVariantsAsMap(Util.arrayToSeparatedList(selectedVariants, ","));
	}
	
	public DataSourceDefinitionJobCounter(int[] selectedJobRefs) {
		// A null array leaves the map null, so getCount then counts every matching job.
		if (selectedJobRefs != null) {
			mSelectedVariants = new HashMap<Integer, int[]>();
			for(int jobRef : selectedJobRefs){
				mSelectedVariants.put(jobRef, null);
			}
		}
	}

	public long getCount(TreeViewTree folderTree, TreeViewState.SelectedNode node, boolean recursive, User user) throws InternalServerException {
		// With no selected node, 0 is returned without touching the database.
		if (node == null) {
			return 0;
		}
		
		// checking if current user has view job rights
		boolean accessAllHasBeenGranted = user.isGroupScope() && user.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE);
		TableJoinTree fullQuery = new TableJoinTree(
			JobsTable.name() + " " + "jobs", 
			JobSummariesTable.name() + " summaries ", 
			"jobs." + JobsTable.Col.FULL_JOB_ID,
			"summaries." + JobSummariesTable.Col.FULL_JOB_ID,
			false
			);
		String sqlQuery = null;
		// The scope-wide query filters on the owner group as a bound parameter. The other branch
		// puts the user ref directly into the SQL text and adds no placeholder for it.
		if (accessAllHasBeenGranted) {
			sqlQuery = LUIMain.getMainDBPlugin().getJoin(
					"jobs.ref",
					fullQuery,
					"summaries." + JobSummariesTable.Col.STATE + " = ? and summaries." + JobSummariesTable.Col.OWNER_GROUP + " = ? "
					);
		} else {
			TableJoinTree joinRights = new TableJoinTree(
				fullQuery,
				JobRightsTable.name() + " rights ",
				"summaries." + JobSummariesTable.Col.JOB_ID,
				"rights." + JobRightsTable.Col.JOB_ID,
				false
				);
			sqlQuery = LUIMain.getMainDBPlugin().getJoin(
				"jobs.ref",
				joinRights,
					"summaries." + JobSummariesTable.Col.STATE + " = ? and " +
				    "rights." + JobRightsTable.Col.USER_REF + " = " + user.getmRef() + " and " +
				    LUIMain.getMainDBPlugin().getBitTestString(
				            "rights." + JobRightsTable.Col.JOB_RIGHT, 
				            Integer.toString(UserRightType.VIEW_JOB.mValue)
				            ) + " > 0"
				);
		}
		// add filter by job folder
        Pair<String, String> whereFoldersCondition = 
    		new ZJobFolderFilterSettings(node.getmNodeSeqNo(), folderTree.isRoot(node.getmNodeSeqNo()), recursive).getSQLCondition("summaries.folder", user);
        // The folder condition is appended only when it is non-empty; its optional value is bound
        // later.
        if (!whereFoldersCondition.mFirst.isEmpty()) {
        	sqlQuery += " and " + whereFoldersCondition.mFirst;
        }

		try (Connection con = LUIMain.getMainDBConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(sqlQuery)) {

				// Bind order must follow the placeholders: state first, then the group (scope-wide
				// case only), then the folder value. For example, scope-wide access with a folder
				// filter binds 3 parameters.
				int paramCount = 1;
				stmt.setString(paramCount, StateType.HANDLED_OK.toString());
				if (accessAllHasBeenGranted) {
					stmt.setString(++paramCount, user.getmGroup());
					if (!whereFoldersCondition.mFirst.isEmpty() && whereFoldersCondition.mSecond != null) {
						stmt.setString(++paramCount, whereFoldersCondition.mSecond);
					}
				} else {
					if (!whereFoldersCondition.mFirst.isEmpty() && whereFoldersCondition.mSecond != null) {
						stmt.setString(++paramCount, whereFoldersCondition.mSecond);
					}
				}

				ResultSet results = stmt.executeQuery();
				
				int entityCounter = 0;
				
				// Rows are counted in Java rather than with SQL COUNT so that refs in the
				// exclusion map can be skipped. For example, 5 rows with 2 excluded refs gives 3.
				while (results.next()) {
					int jobRef = results.getInt(1);
					// skip jobs contained in the variant subset selection
					if (mSelectedVariants != null && mSelectedVariants.containsKey(jobRef)) {
						continue;
					}
					entityCounter++;
				}
				// The int counter is widened to the long return type.
				return entityCounter;
			}
			
		} catch (SQLException e) {
			throw new InternalServerException("Unable to prepare job count", e);
		}
	}

}
