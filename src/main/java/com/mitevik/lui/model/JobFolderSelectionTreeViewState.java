/*
 * Tree selection state for restricting a job set to one folder, optionally with its subfolders,
 * plus an on/off restriction flag. Selecting the root recursively covers every folder, so the
 * constructor and applyState switch the restriction off in that case. getSelectionInfo turns the
 * flag, the selected node and the recursive choice into a localized description.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class JobFolderSelectionTreeViewState
	extends SelectionAwareTreeViewState {

	/**
	 * Defaults to recursive, so a fresh state on the root counts as effectively disabled.
	 */
	private boolean mRecursive = true;
	private boolean mRestrictionEnabled;

	public JobFolderSelectionTreeViewState(final TreeViewTree tree, final HttpSession mailJobsSection, final ResourceBundle localeResources) {
		super(tree, mailJobsSection, localeResources);
		if (this.isEffectivelyDisabled()) {
			this.setRestrictionEnabled(false);
		}
	}

	public boolean isRestrictionEnabled() {
		return mRestrictionEnabled;
	}

	public void setRestrictionEnabled(final boolean restrictionEnabled) {
		mRestrictionEnabled = restrictionEnabled;
	}

	@Override
	public void applyState(final SelectionAwareTreeViewState state)
		throws TreeViewTree.NodeNotFoundException {
		// The argument must be a JobFolderSelectionTreeViewState; another subtype fails the cast
		// with ClassCastException.
		JobFolderSelectionTreeViewState stateForJobs = (JobFolderSelectionTreeViewState) state;
		this.setRestrictionEnabled(stateForJobs.isRestrictionEnabled());
		if (this.isRestrictionEnabled()) {
			// Copies selection and recursion, then drops the restriction again if the source was
			// root-recursive; a node missing from this tree throws NodeNotFoundException.
			this.selectNode(stateForJobs.getmSelectedNode().getmNodeSeqNo());
			this.setRecursive(stateForJobs.isRecursive());
			if (stateForJobs.isEffectivelyDisabled()) {
				this.setRestrictionEnabled(false);
			}
		} else {
			// Without a restriction the selection resets to the root, recursive.
			this.selectNode(this.getmTree().getmRootSeqNo());
			this.setRecursive(true);
		}
	}

	@Override
	public void applyState(final String state) {
		// Sets only the flag: "true" in any letter case enables it, anything else, null included,
		// disables it; the selected node is left as it was.
		this.setRestrictionEnabled(Boolean.parseBoolean(state));
	}

	@Override
	public String getSelectionInfo(final ResourceBundle localeResources)
		throws InvalidUsageException {
		try {
			return getSelectionInfo(localeResources, this.isRestrictionEnabled(), this.getmTree(), this.isRecursive(),
				this.getmSelectedNode().getmNodeSeqNo(), false);
		} catch (TreeViewTree.NodeNotFoundException e) {
			// A selected node no longer in the tree is reported as invalid usage.
			throw new InvalidUsageException();
		}
	}

	public static String getSelectionInfo(final ResourceBundle localeResources, final boolean isRestrictionEnabled, final TreeViewTree mainJobFolderTree, final boolean isRecursive, final String selectedNodeSeqNo, final boolean needsFullPath)
		throws TreeViewTree.NodeNotFoundException {
		// Disabled restriction and root-recursive both read as any folder; the root alone reads as
		// the root folder; other nodes show their HTML-encoded label, or their full path when
		// needsFullPath.
		if (!isRestrictionEnabled) {
			return localeResources.getString("reports/jobSelectionSubset.msg.anyFolder");
		}
		if (mainJobFolderTree.isRoot(selectedNodeSeqNo)) {
			if (isRecursive) {
				return localeResources.getString("reports/jobSelectionSubset.msg.anyFolder");
			} else {
				return localeResources.getString("reports/jobSelectionSubset.msg.rootFolder");
			}
		} else {
			if (!needsFullPath) {
				if (isRecursive) {
					return Util.format(localeResources, "reports/jobSelectionSubset.msg.jobsInFolderRecursively", Util.encodeHTMLString(mainJobFolderTree.getNodeLabel(selectedNodeSeqNo, localeResources)));
				} else {
					return Util.format(localeResources, "reports/jobSelectionSubset.msg.jobsInFolder", Util.encodeHTMLString(mainJobFolderTree.getNodeLabel(selectedNodeSeqNo, localeResources)));
				}
			} else {
				if (isRecursive) {
					return Util.format(localeResources, "reports/jobSelectionSubset.msg.jobsInFolderRecursively", Util.encodeHTMLString(mainJobFolderTree.getPathToNode(selectedNodeSeqNo, false, null, localeResources)));
				} else {
					return Util.format(localeResources, "reports/jobSelectionSubset.msg.jobsInFolder", Util.encodeHTMLString(mainJobFolderTree.getPathToNode(selectedNodeSeqNo, false, null, localeResources)));
				}
			}
		}
	}

	public boolean isEffectivelyDisabled() {
		return this.isRecursive()
			&& this.isNodeSelected(this.getmTree().getmRootSeqNo());
	}

	public boolean isRecursive() {
		return mRecursive;
	}

	public void setRecursive(final boolean recursive) {
		mRecursive = recursive;
	}
}
