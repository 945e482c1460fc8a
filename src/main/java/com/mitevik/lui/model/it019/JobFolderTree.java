/*
 * A tree of job folders whose nodes hold no jobs themselves: a job points at its folder through a
 * folder seq no, kept in the job cache and in the job summaries table. The no-argument constructor
 * installs a fixed root content, and the deprecated constructor rebuilds the folder subtree of an
 * older job tree under that root. When another tree is merged in, the seq no translation from the
 * base merge is applied to the folder of each job in the scope. Moving a folder's jobs and
 * checking whether a folder has jobs both work on the database, limited to the session user's
 * group or ref.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.SimpleReadOnlyTreeNodeContent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class JobFolderTree extends TreeViewTree implements ExplorerTree.PersistentTree {
	
	private static final long serialVersionUID = -9083366054706080282L;

	public JobFolderTree() {
		createRoot(new JobFolderTreeDummyRootNodeContent());
	}

	
	/**
	 * Copy the job folder nodes of an older version of the job tree.
	 */
	@Deprecated
	public JobFolderTree(JobTree oldJobTree) 
			throws TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException, TreeViewTree.NodeNotFoundException, TreeViewNode.InvalidNodeSeqNoException {
		
		this();
		
		// Each child of the old tree's jobs-by-folders node becomes a child of the new root, and
		// deeper levels follow through the recursion.
		for (Iterator<String> iter = oldJobTree.getChildSeqNos(JobTree.PredefinedNode.JOBS_BY_FOLDERS.mNodeSeqNo); iter.hasNext();) {
			copyJobTreeChildNodes(oldJobTree, iter.next(), this.getmRootSeqNo());
		}
		
	}
	
	
	@Deprecated
	private void copyJobTreeChildNodes(JobTree oldJobTree, String sourceNodeSeqNo, String destinationParentSeqNo)
			throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.InvalidNodeSeqNoException {
		
		TreeViewNodeContent content = oldJobTree.getNodeContent(sourceNodeSeqNo);
		// The copy keeps the source node's seq no, parsed as a long, so folder seq nos stored on
		// jobs still match; a non-numeric seq no throws NumberFormatException.
		createNode(destinationParentSeqNo, Long.parseLong(sourceNodeSeqNo), content);

		for (Iterator<String> iter = oldJobTree.getChildSeqNos(sourceNodeSeqNo); iter.hasNext();) {
			// Grandchildren go under sourceNodeSeqNo, which is a valid parent here because the
			// node was just created in this tree with that same seq no.
			copyJobTreeChildNodes(oldJobTree, iter.next(), sourceNodeSeqNo);
		}	
	}
	

	public ScopeSharedTreeType getTreeType() {
		return ScopeSharedTreeType.JOBS;
	}
	
	
	public synchronized Hashtable<String, String> integrateTree(TreeViewTree otherTree, CacheScope scope) throws InternalServerException {
		
		JobCache jobCache = LUIMain.getJobCache();
		// The returned table is keyed by node seq nos as they stood before the merge, and it is
		// handed back unchanged to the caller.
		Hashtable<String, String> translationHashtable = super.integrateTree(otherTree, scope);
		
		// set the folder of the scope's jobs to the translated node seq no; each job is translated
		// once, from its own folder, since a translated seq no can also be an original one
		for(Iterator<String> jobIter = (scope.isGroupScope() ? 
				JobCache.getJobs(new ZCacheScopeFilterSettings(scope.getmGroup(), JobFilterType.OWNER_IS_IN_SELECTED_GROUP)) :
				JobCache.getJobs(new ZCacheScopeFilterSettings(scope.getmRef(), JobFilterType.USER_IS_OWNER))); jobIter.hasNext();) {
			
			MailJob job = jobCache.getJob(jobIter.next());
			String originalNodeSeqNo = job.getmFolderSeqNo();
			// A job with no folder, or whose folder has no entry, keeps its folder; for example,
			// folder "12" mapped to "40" is rewritten to "40", while "12" mapped to "12" is
			// skipped by the next check.
			String translatedNodeSeqNo = originalNodeSeqNo == null ? null : translationHashtable.get(originalNodeSeqNo);
			
			if (translatedNodeSeqNo != null && !originalNodeSeqNo.equals(translatedNodeSeqNo)) {
				job.setmFolderSeqNo(translatedNodeSeqNo);
				// The new folder is saved through the job cache on the internal connection, one
				// job at a time.
				jobCache.updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);		
			}
		}
		
		
		return translationHashtable;
	}
	

	
	/**
	 * Move the jobs of the folder of the given node into the folder of the given parent node. 
	 */
	public synchronized void moveInnerContentToNewNode(TreeViewNode mTreeNode, TreeViewNode mParentNode, TreeViewNode mBeforeSiblingNode, HttpSession session) throws TreeViewNode.InnerContentException {
		
		// Nothing is done when either node is null or both share a seq no, since a folder's jobs
		// cannot move into the same folder.
		if (mTreeNode != null && mParentNode != null && !Util.areObjectsEqual(mTreeNode.getmSeqNo(), mParentNode.getmSeqNo())) {
			
			Connection connection = null;
			PreparedStatement preparedStatement = null;
			
			try {
				User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
				connection = LUIMain.getMainDBConnection();
				
				// Only rows owned by the user's group, or by the user's ref outside group scope,
				// are moved; setting parameter 3 before 1 and 2 is fine, as JDBC parameters are
				// bound by index.
				if (user.isGroupScope()) {
					preparedStatement = connection.prepareStatement("update " + JobSummariesTable.name() + " set folder=? where folder=? and owner_group=?");
					preparedStatement.setString(3, user.getmGroup());
				}
				else {
					preparedStatement = connection.prepareStatement("update " + JobSummariesTable.name() + " set folder=? where folder=? and owner_ref=?");
					preparedStatement.setInt(3, user.getmRef());					
				}
				
				preparedStatement.setString(1, mParentNode.getmSeqNo());
				preparedStatement.setString(2, mTreeNode.getmSeqNo());
				
				preparedStatement.executeUpdate();				
				// The update is committed explicitly before the connection is released in the
				// finally block.
				connection.commit();
				
			}
			catch (SQLException | InvalidUsageException e) {
				// Database and session failures both surface as InnerContentException, so the
				// caller handles one exception type.
				throw new TreeViewNode.InnerContentException(e);
			}
			finally {
				// Close failures are swallowed so the connection is still released.
				if (preparedStatement != null) try {preparedStatement.close();} catch(Exception e) {}
				try {
					LUIMain.releaseMainDBConnection(connection);
				} catch (Exception e) {
				}
			}
			
		}

	}


	public boolean isNodeHasInnerContent(String seqNo, HttpSession session) {
		
		// the database, not the tree, decides whether the folder holds any jobs
		
		int numJobsInFolder = 0;
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		
		try {
			User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			connection = LUIMain.getMainDBConnection();
			
			if (user.isGroupScope()) {
				preparedStatement = connection.prepareStatement("select count(*) from " + JobSummariesTable.name() + " where folder=? and owner_group=?");
				preparedStatement.setString(2, user.getmGroup());
			}
			else {
				preparedStatement = connection.prepareStatement("select count(*) from " + JobSummariesTable.name() + " where folder=? and owner_ref=?");
				preparedStatement.setInt(2, user.getmRef());					
			}
			
			preparedStatement.setString(1, seqNo);
			
			resultSet = preparedStatement.executeQuery();
			// count(*) always yields exactly one row, so the result of next() is not checked.
			resultSet.next();

			numJobsInFolder = resultSet.getInt(1);
		}
		catch (SQLException | InvalidUsageException e) {
			// Any database or session failure reports the folder as empty; the finally block still
			// runs before this return.
			return false;
		}
		finally {
			if (preparedStatement != null) try {preparedStatement.close();} catch(Exception e) {}
			try {
				LUIMain.releaseMainDBConnection(connection);
			} catch (Exception e) {
			}
		}
		
		
		// A count of 3 gives true and a count of 0 gives false.
		return numJobsInFolder > 0;
	}
	
	
	/**
	 * Every node of this tree may hold jobs, so inner content is always a possibility.
	 */
	public boolean isNodesMayHaveInnerContent() {
		return true;
	}
	
	
	public synchronized String getPathToNode(String seqNo, boolean includeItself, String separator) throws TreeViewTree.NodeNotFoundException {
		// Delegates to the four-argument base method with null as the last argument.
		return super.getPathToNode(seqNo, includeItself, separator, null);
	}



	
	
	/**
	 * Content of the root node: its label comes from the bundle, it has no context menu and no
	 * double-click editing, and its icon follows the node's open state.
	 */
	public static class JobFolderTreeDummyRootNodeContent extends SimpleReadOnlyTreeNodeContent implements ExplorerTree.ExplorerTreeViewNodeContent {

		private static final long serialVersionUID = -2847284470641602729L;

		private JobFolderTreeDummyRootNodeContent() {
			// The base content gets the label "dummy" and 0; the private constructor means only
			// the enclosing tree creates this content.
			super("dummy", 0);
		}

		public String getmLabel(ResourceBundle bundle) {
			return bundle.getString("explorer/navigationPane.msg.jobs");
		}

		
		public boolean hasContextMenu() {
			return false;
		}

		
		public String getImageKey(TreeViewState state, String seqNo) {
			if (state.isNodeOpen(seqNo)) {
				return "svg:tree.jobFolderOpen";
			}
			else {
				return "svg:tree.jobFolder";
			}
		}
		
		public boolean isDoubleClickStartsEdit() {
			return false;
		}

		
		/**
		 * The root adds nothing to the explorer frame panes and no script properties, and its
		 * reference check always passes with an empty string.
		 */
		public void prepareExplorerFramePanes(User user, ExplorerFrameState frameState) {
		}

		
		public String toExplorerTreeJavaScriptProperties() {
			return "";
		}

		
		public String verifyNodeReferencesBeforeView(HttpSession session) throws InvalidUsageException, InternalServerException {
			return "";
		}
		
	}
	
	
}
