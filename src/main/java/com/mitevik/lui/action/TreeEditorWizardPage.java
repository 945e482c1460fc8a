package com.mitevik.lui.action;

/**
 * Base class for single wizard pages that use a tree view as a management 
 * interface and must provide facilities for user data entry. Subclasses 
 * implement hooks that are called to prepare for a data entry form. For every 
 * WizardPage subclass that uses a tree in the page flow there should be a 
 * corresponding TreeEditorWizardPage subclass, that parents the tree view in
 * the page. 
 */
public abstract class TreeEditorWizardPage extends TreeViewWizardPage
	implements TreeEditor.EditorPage
{
	protected TreeEditorWizardPage(String name, String forwardName)
	{
		super(name, forwardName);
		// This replaces the TreeViewer set by the super constructor. The editor always forwards to
		// name, and this page serves as both state provider and editor hooks.
		mTreeViewHandler = new TreeEditor(name, this, this);
	}
}
