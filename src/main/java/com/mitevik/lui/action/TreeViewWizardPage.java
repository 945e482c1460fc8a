package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.form.WizardForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for single wizard pages that use a tree view as a management 
 * interface. For every WizardPage subclass that uses a tree in the page flow 
 * there should be a corresponding TreeViewWizardPage, that parents the tree 
 * view in the page. 
 */
public abstract class TreeViewWizardPage extends WizardPage
	implements TreeViewer.TreeViewSelectionListener
{
	/** Handler for actions related to the tree view in this page. */
	protected TreeViewer mTreeViewHandler;
	

	/**
	 * A null forwardName makes the tree handler forward to the page's own name.
	 */
	protected TreeViewWizardPage(String name, String forwardName)
	{
		super(name);
		mTreeViewHandler = new TreeViewer((forwardName == null) ? name : forwardName, this);
		//By default, the forward name of the tree view handler and the page are the same.
	}
	
	
	/** @override Handles tree view actions. */
	public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response,
		WizardForm form, ActionMapping mapping)
		throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException	
	{
		// Every request goes to the tree handler. A null result means no tree action produced a
		// forward.
		return mTreeViewHandler.handleTreeAction(request, form, mapping);
	}
}
