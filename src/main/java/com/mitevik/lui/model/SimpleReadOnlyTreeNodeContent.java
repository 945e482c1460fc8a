package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Base for fixed tree nodes whose label comes from a resource bundle key. They cannot be cloned,
 * copied, dragged, moved or deleted.
 */
abstract public class SimpleReadOnlyTreeNodeContent extends TreeViewNodeContent
{
    /**
     * Changing this breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 4003937032795138646L;
    //
	// Instance variables
	//
	private	String	mLabelResourceKey;
	private	int	mOrderValue;
	//
	// Constructors
	//
	protected SimpleReadOnlyTreeNodeContent(
		String labelResourceKey,
		int orderValue
		)
	{
		mLabelResourceKey = labelResourceKey;
		mOrderValue = orderValue;
	}


	@Override
	public Object clone()
	{
		// Read only anchor nodes are immutable, so no clone possible/necessary
		throw new UnsupportedOperationException();
	}

	public int getOrderValue()
	{
		return mOrderValue;
	}

	/**
	 * Returns the label key as the compare attribute.
	 * @return the label key
	 */
	@Override
	public String getCompareAttribute()
	{
		// Comparison uses the resource key, not the translated label, so it does not depend on the
		// bundle's language.
		return mLabelResourceKey;
	}

	@Override
	public String getmLabel(
		ResourceBundle resourceBundle
		)
	{
        
		// ResourceBundle.getString throws MissingResourceException if the bundle lacks this key.
		return resourceBundle.getString(mLabelResourceKey);
	}


	/**
	* Read only nodes are immutable, so deleting their underlying data is not supported.
	*/
	public void deleteReferencedObjects(HttpSession session)
		throws InternalServerException,
		TreeViewNode.InnerContentException
	{
		throw new UnsupportedOperationException();
	}

	
	public void validateConsistencyWithParentContent(
	    TreeViewNodeContent parentNodeContent
	    ) throws
	        TreeViewNode.ChildInvalidInParentException
	{
	    // do nothing - no parent/child restrictions
	}
	
    /**
     * Copying explorer trees is not allowed.
     */
	public boolean isNodeAllowedForCopy()
	{
		return false;
	}
    /**
     * Copying explorer trees is not allowed.
     */
	public boolean isNodeAllowedForCopySubTree()
	{
		return false;
	}
    /**
     * Dragging explorer nodes is not allowed.
     */
	public boolean isNodeAllowedForDrag()
	{
		return false;
	}
    /**
     * Moving explorer trees / nodes is not allowed.
     */
	public boolean isNodeAllowedForMove()
	{
		return false;
	}
	
	/**
	 * A read-only anchor node is not self-contained
	 */
	@Override
	public boolean isNodeCapableOfMoreChildren()
	{
	    // Returning true lets the anchor accept children, even though the node itself is
	    // read-only.
	    return true;
	}
	
	/**
	 * Get the CSS class for rendering the node row
	 * @param treeViewState the tree view state
	 * @param nodeID the node ID
	 * @return the CSS class
	 */
	public String getRowClass(
			TreeViewState treeViewState,
			String nodeID
			)
	{
		String rowClass;
		
		// Only selection changes the row class. Open or closed state does not affect it.
		if( treeViewState.isNodeSelected(nodeID) )
		{
			rowClass = "treeViewSelected";
		}
		else
		{
			rowClass = "treeView";
		}

		return rowClass;
	}
}
