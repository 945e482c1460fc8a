/*
 * Base of every node in the translation tree: it holds the parent twig link that getParent reports
 * to Swing, and leaves translation and import status to subclasses.
 */
package com.mitevik.utl.trans.model;

import javax.swing.tree.TreeNode;

public abstract class ResourceBundleNodeBase implements TreeNode {
	public abstract boolean isNotTranslated();
	protected ResourceBundleTwigNode mParent;

	protected void setParent(ResourceBundleTwigNode newParent) {
		mParent = newParent;	
	}

	public TreeNode getParent() {
		return mParent;
	}

	public abstract boolean isChangedByImport();
}
