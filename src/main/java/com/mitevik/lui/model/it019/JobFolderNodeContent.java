/*
 * Models one job folder in the explorer tree, identified by its folder name, which also serves as
 * its label, compare attribute, equality key and hash. Jobs are tied to a folder through the
 * folder column of the job summaries table, which holds the folder node's sequence number.
 * Removing or copying a folder therefore queries that table for the current user's jobs, filtered
 * by owner group or owner ref depending on the user's scope. It then deletes or copies each job
 * through the job cache and job actions. A variant job ID is mapped to its AB split parent, and a
 * set of parent IDs keeps the same parent from being deleted or copied twice.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.DeleteJobAction;
import com.mitevik.lui.actions2.CreateABSplitJobAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.CreateNewJobAction;
import com.mitevik.lui.actions2.JobListAction;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.form.ChangeJobForm;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.MailJobUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class JobFolderNodeContent extends NodeContent implements ExplorerTree.ExplorerTreeViewNodeContentWithChildren,ExplorerTree.ExplorerTreeViewFolderNodeContent {
	
	private static final long serialVersionUID = -2307558746259388802L;
	/**
	 * Folder name shown as the node label and used for equality; hashCode calls hashCode on it
	 * directly, so it must be non-null whenever the content is hashed.
	 */
	private String mFolderName;
	
	/**
	 * Returned by getOrderValue for every job folder node.
	 */
	public static final int ORDER_VALUE = 0;
	
	public JobFolderNodeContent(String folderName) {
		this.mFolderName = folderName;
	}
	
	
	/**
	 * Create a copy of a job with a given ID. If the source job is a variant,
	 * retrieves the parent AB Split job and creates a copy of it. 
	 * @param processedParentIDs  job IDs whose parent jobs have already been copied (using this method).
	 * This set will be updated to include the parent ID if the parent job is newly copied.
	 * @param replacementJobs map of source job IDs (keys) and replacement jobs (values).
	 * This information will be used to update any job lists that include the source jobs 
	 * but not the replacement jobs.
	 */
	public static AbstractJob createCopyOfJobWithId(User user, ResourceBundle bundle, JobCache jobCache, 
			TreeSet<String> processedParentIDs, String jobID, String folderSeqNo, HashMap<String, MailJob> 
			replacementJobs, HttpSession session) 
			throws InternalServerException, SQLException, CreateNewJobAction.JobCannotBeCopiedException {
		
		// Stays null when a plain job is not in the cache, when a variant's parent was already
		// handled, or when that parent is not in the cache.
		AbstractJob copy = null; 
		
		if (!ABSplitJob.isVariantJobID(jobID)) {
			MailJob sourceJob = jobCache.getJob(jobID);
			if (sourceJob != null) {
				MailJob newJob = CreateMailJobAction.copyJob(getIDPrefixForCopy(sourceJob.getmIDPrefix(), user), 
						MailJob.createTitle(bundle, "app.msg.copyOfForFirstCopy", sourceJob.getmTitle()), folderSeqNo, 
						null, jobID, user, session);
				// Records the source-to-copy pair so job lists can later be switched to the copy;
				// a null map skips this.
				if (replacementJobs != null) replacementJobs.put(jobID, newJob);
				copy = newJob;
			}
		}
		else {
			String parentJobID = ABSplitJob.getParentABSplitJobID(jobID);
			// The parent ID is added before the cache lookup, so a parent missing from the cache
			// is also not looked up again for its other variants.
			if (!processedParentIDs.contains(parentJobID)) {
				processedParentIDs.add(parentJobID);
				ABSplitJob sourceJob = jobCache.getABSplitJob(parentJobID);
				if (sourceJob != null) {
					// The replacement map is passed on to the AB split copy instead of being
					// filled here.
					AbstractJob newJob = CreateABSplitJobAction.copyJob(JobFolderNodeContent.getIDPrefixForCopy(sourceJob.getmIDPrefix(), user), 
							MailJob.createTitle(bundle, "app.msg.copyOfForFirstCopy", sourceJob.getmTitle()), folderSeqNo, null, 
							parentJobID, user, session, bundle, replacementJobs);				
					copy = newJob;
				}			
			}			
		}

		return copy;
	}
	
	
	/**
	 * Picks the ID prefix for a copied job from the user's prefix settings. FREE keeps the current
	 * prefix and SINGLE takes the first allowed prefix. LIST keeps the current prefix only if it
	 * is in the allowed set, otherwise it takes the set's first element. For example, with allowed
	 * prefixes whose first is "A" and a current prefix "C", LIST yields "A". Any other type, such
	 * as NONE, yields null.
	 */
	public static String getIDPrefixForCopy(String currentIDPrefix, User user) {
		String IDPrefixForCopy = null;
		
		ChangeJobForm.ZPrefixInfo prefixInfo = ChangeJobForm.getPrefixSettingsForUser(user);
		// Compared by reference against the shared constants of JobIDPrefixType.
		if (prefixInfo.mPrefixType == JobIDPrefixType.FREE) {
			IDPrefixForCopy = currentIDPrefix;			
		}
		else if (prefixInfo.mPrefixType == JobIDPrefixType.SINGLE) {
			IDPrefixForCopy = prefixInfo.mAllowedPrefixes.first();
		}
		else if (prefixInfo.mPrefixType == JobIDPrefixType.LIST) {
			if (currentIDPrefix != null && prefixInfo.mAllowedPrefixes.contains(currentIDPrefix)) {
				IDPrefixForCopy = currentIDPrefix;
			}
			else {
				IDPrefixForCopy = prefixInfo.mAllowedPrefixes.first();
			}
		}
		
		return IDPrefixForCopy;
	}
	


	public boolean hasContextMenu() {
		return true;
	}

	public boolean isNodeAllowedForDrag() {
		return true;
	}
	
	public boolean isDoubleClickStartsEdit() {
		return false;
	}
	
	
	/**
	 * Builds an independent content object with the same folder name through the private copy
	 * constructor.
	 */
	public Object clone() {
		return new JobFolderNodeContent(this);
	}
	
	private JobFolderNodeContent(JobFolderNodeContent other) {
		this(other.mFolderName);
	}
	
	/**
	 * Equality and hashCode depend only on the folder name, so a rename through setFolderName
	 * changes the hash of an object already stored in a hash-based collection.
	 */
	public boolean equals(Object other) {
		return (other instanceof JobFolderNodeContent) && 
				Util.areObjectsEqual(((JobFolderNodeContent)other).mFolderName, this.mFolderName);
	}
	
	public int hashCode() {
        return this.mFolderName.hashCode();
	}
	
	public String getmFolderName() {
		return mFolderName;
	}
	
	public String getFolderName() {
		return getmFolderName();
	}
    
    public void setFolderName(String folderName) {
    	mFolderName = folderName;
    }
    
    public boolean isFolderNode() { 
    	return true; 
    }
    
    
    
	/**
	 * Deletes every job in the folder identified by seqNo that the session user may delete. It
	 * goes through all rows before reporting. If any job could not be deleted, for lack of
	 * permission or because of its state, it throws NodeCannotBeDeletedException, but the jobs
	 * that could be deleted are already gone.
	 */
	public void doBeforeRemoveNode(HttpSession session, String seqNo)
			throws TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeDeletedException {
		
		User user;
		try {
			user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		} catch (InvalidUsageException e) {
			throw new TreeViewNode.InnerContentException(e);
		}

		// The second parameter depends on the user's scope: a group string for group scope,
		// otherwise the integer owner ref.
		try (Connection connection = LUIMain.getMainDBConnection();
				PreparedStatement statement = connection.prepareStatement("select job_id from " + JobSummariesTable.name() + " where folder=? and " + 
						(user.isGroupScope() ? "owner_group=?" : "owner_ref=?"))) {
			if (user.isGroupScope()) {
				statement.setString(2, user.getmGroup());
			}
			else {
				statement.setInt(2, user.getmRef());
			}
			statement.setString(1, seqNo); // folder ID is node seq no
			ResultSet resultSet = statement.executeQuery();
			
			JobCache jobCache = LUIMain.getJobCache();
			
			// keep track of AB split parents that are deleted in order to avoid a second attempt at 
			// deleting the already deleted parent
			TreeSet<String> deletedParentIDs = new TreeSet<String>();
			
			// A flag is used instead of throwing at once, so the remaining rows are still
			// processed.
			boolean notAllJobsDeleted = false;
			while (resultSet.next()) {
				
				String jobID = resultSet.getString(1);
				
				try {
					if (!ABSplitJob.isVariantJobID(jobID)) {
						if (DeleteJobAction.isJobDeleteAllowed(jobID, false, user)) {
							jobCache.deleteJob(jobID, false, user);
						}
						else {
							// the given user cannot delete this job
							notAllJobsDeleted = true;
						}
					}
					else {
						// A variant's row stands for its AB split parent, which is deleted as a
						// whole through deleteABSplitJob.
						jobID = ABSplitJob.getParentABSplitJobID(jobID);
						
						if (deletedParentIDs.contains(jobID)) {
							// Already deleted this parent
						}
						else if (DeleteJobAction.isJobDeleteAllowed(jobID, false, user)) {
							// The parent is recorded only when deletion is allowed; a refused
							// parent is checked again for each of its variants, which only sets
							// the flag again.
							deletedParentIDs.add(jobID);
							jobCache.deleteABSplitJob(jobID, false, user);						
						}
						else {
							// the given user cannot delete the parent
							notAllJobsDeleted = true;
						}
					}
				}
				catch(MailJobUtil.IncorrectJobStateException e) {
					// A job in the wrong state counts as not deleted and does not stop the loop.
					notAllJobsDeleted = true;
				}
			}
			
			if (notAllJobsDeleted) {
				throw new TreeViewNode.NodeCannotBeDeletedException(LUIMain.getBundle(session).getString("explorer/navigationPane.alert.notAllJobFoldersDeleted"));
			}
		}
		catch (SQLException | ExceptionAwareIterator.IteratorException | InternalServerException e) {
			// Database and job cache failures reach the tree as InnerContentException.
			throw new TreeViewNode.InnerContentException(e);
		}
	}
	
	
	
	
	/**
	 * Always throws; jobs of a folder are removed in doBeforeRemoveNode instead.
	 */
	public void deleteReferencedObjects(HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException {
		throw new UnsupportedOperationException();
	}
	
    
    
	
	public int getOrderValue() {
		return ORDER_VALUE;
	}
	
	
	/**
	 * The compare attribute is the folder name itself, so setting it renames the folder and
	 * changes its label.
	 */
	public String getCompareAttribute() {
		return mFolderName;
	}
	
	public void setCompareAttribute(String v) {
		setFolderName(v);
	}
	
	public void makeCompareAttributeUniqueInParent(TreeViewNode node, TreeViewNode parent,
			HttpSession session, boolean suffixOnly) 
			throws InternalServerException {
		ExplorerTree.makeCompareAttributeUniqueInParent(node, parent, session, suffixOnly);
	}
	
	
	/**
	 * Copies each job in the source folder into the folder of the new node, using node's sequence
	 * number as the target folder. Jobs that cannot be copied are silently skipped. After all rows
	 * are copied, job lists that held the source jobs are switched to the copies in one call.
	 */
	public void copyInnerContentToNewNode(HttpSession session, TreeViewTree tree, String sourceSeqNo, 
			TreeViewNode node, String destinationSeqNo) throws TreeViewNode.InnerContentException {
		ResourceBundle bundle = LUIMain.getBundle(session);
		User user;
		try {
			user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		} catch (InvalidUsageException e) {
			throw new TreeViewNode.InnerContentException(e);
		}

		try (Connection connection = LUIMain.getMainDBConnection();
				PreparedStatement statement = connection.prepareStatement("select job_id from " + JobSummariesTable.name() + " where folder=? and " + 
						(user.isGroupScope() ? "owner_group=?" : "owner_ref=?"))) {
			if (user.isGroupScope()) {
				statement.setString(2, user.getmGroup());
			}
			else {
				statement.setInt(2, user.getmRef());
			}
			statement.setString(1, sourceSeqNo);  // folder ID is node seq no
			ResultSet resultSet = statement.executeQuery();
			
			JobCache jobCache = LUIMain.getJobCache();
			TreeSet<String> processedParentIDs = new TreeSet<String>();
			HashMap<String, MailJob> replacementJobs = new HashMap<String, MailJob>();
			
			while (resultSet.next()) {
				try {
					// A job whose copy throws JobCannotBeCopiedException is left out, and the loop
					// continues with the next row.
					createCopyOfJobWithId(user, bundle, jobCache, processedParentIDs, resultSet.getString(1), node.getmSeqNo(), replacementJobs, session);
				}
				catch(CreateNewJobAction.JobCannotBeCopiedException jobCannotBeCopiedException) {
					// ignore any job that cannot be copied
				}
			}
			
			
			// Runs after the loop so that every source-to-copy pair from all rows is known.
			JobListAction.replaceAllSourceJobsWithReplacementJobs(replacementJobs, user);
		}
		catch (SQLException | ZXObjectStoreException | InternalServerException e) {
			throw new TreeViewNode.InnerContentException(e);
		}
	}
	
	

	/**
	 * The label is the raw folder name, not looked up in the bundle.
	 */
	public String getmLabel(ResourceBundle bundle) {
		return mFolderName;
	}
	
	/**
	 * Open and closed folders use different icon keys.
	 */
	public String getImageKey(TreeViewState state, String seqNo) {
		if (state.isNodeOpen(seqNo)) {
			return "svg:tree.jobFolderOpen";
		}
		else {
			return "svg:tree.jobFolder";
		}
	}
	
	public boolean isNodeAllowedForCopy() {
		return true;
	}
	
    public boolean isNodeAllowedForCopySubTree() {
    	return true;
    }
	
	public boolean isNodeAllowedForMove() {
		return true;
	}
    
    public boolean isNodeCapableOfMoreChildren() {
    	return true;
    }
    

	public void validateConsistencyWithParentContent(TreeViewNodeContent parentNodeContent)
			throws TreeViewNode.ChildInvalidInParentException {
		// do nothing 
	}
	
	
	public String verifyNodeReferencesBeforeView(HttpSession session) throws InvalidUsageException, InternalServerException {
		return null;
	}
	
	


	/**
	 * Selecting a folder shows the job list in the top right pane and the job pane at the bottom.
	 */
	public void prepareExplorerFramePanes(User user, ExplorerFrameState frameState) {
		frameState.setTopRightPane(ExplorerPaneContents.JOB_LIST);
		frameState.setBottomPane(ExplorerPaneContents.JOB);
	}

	/**
	 * Clears the job list selection and removes any current mail job and AB split job from the
	 * session, then logs the selection. It returns null.
	 */
	public Sync.ReadWriteTarget prepareNodeForView(HttpSession session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
		JobList jobList = (JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY);
		jobList.setSelectedJobs(null, false);
		session.removeAttribute(MailJob.SESSION_KEY);
		session.removeAttribute(ABSplitJob.SESSION_KEY);

		LUIMain.sLogger.logSessionActivity(session, "Job folder '" + mFolderName + "' selected");
		
		return null;
	}
	
	/**
	 * Allowed child types are JobRowItem and this class, so folders may nest; the folder name is
	 * not part of these properties.
	 */
	public String toExplorerTreeJavaScriptProperties() {
		return "\"myType\" : \"" + this.getClass().getSimpleName() + "\"," + 
			"\"supportedChildTypes\" : [\"JobRowItem\",\"" + this.getClass().getSimpleName() + "\"]," + 
			"\"datasetSeqNo\" : null";
	}
	

	public String createNewChild(HttpServletRequest request,
			TreeViewState treeState, String nodeSeqNo)
			throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, TreeViewNode.ChildInvalidInParentException {
		return createUniquelyNamedJobFolderNode(request, treeState);
	}
	
	
	/**
	 * Tries the bundle's default folder name, then the default name followed by " (2)", " (3)" and
	 * so on, until the tree accepts the child. The extension starts at 1 and is raised before it
	 * is first used, so no " (1)" is tried. If the base name and " (2)" exist, the third try
	 * succeeds with " (3)". The loop ends only on success or on an exception other than a
	 * duplicate name.
	 */
	public static String createUniquelyNamedJobFolderNode(HttpServletRequest request, TreeViewState treeState) 
			throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException {
		
		int extension = 1;
		String folderNameBase = LUIMain.getBundle(request.getSession()).getString("explorer/navigationPane.msg.defaultNameOfNewJobFolder");
		String folderName = folderNameBase;

		while (true) {
			JobFolderNodeContent newNodeContent = new JobFolderNodeContent(folderName);
			try {
				return treeState.createChildOfSelectedNode(newNodeContent);
			}
			catch(TreeViewNode.DuplicateSiblingCompareAttributeException dscae) {
				// keep trying possible variants in which we extend the proposed folder name with a 
				// progressive integer
				extension++;
				folderName = folderNameBase + " (" + extension + ")";
			}
		}
		
	}
	
}
