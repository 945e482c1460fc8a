/*
 * A tree-view state that can describe its selection as text and take a selection back, either from
 * another resolved state or from a selection string. Subclasses supply all three operations.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InvalidUsageException;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public abstract class SelectionAwareTreeViewState extends TreeViewState
{
	protected SelectionAwareTreeViewState(TreeViewTree structure, HttpSession httpSession, ResourceBundle resourceBundle)
	{
		super(structure, httpSession, resourceBundle);
	}

	public abstract String getSelectionInfo(ResourceBundle resourceBundle)
	throws InvalidUsageException;
	
	public abstract void applyState(SelectionAwareTreeViewState resolvedState)
	throws TreeViewTree.NodeNotFoundException;
	
	public abstract void applyState(String selectionInfo);
}
