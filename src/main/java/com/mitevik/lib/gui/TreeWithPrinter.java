package com.mitevik.lib.gui;

import com.mitevik.lib.struts.InternalServerException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public interface TreeWithPrinter {

	/**
	 * Receives the printer together with the node's sequence number and the current request.
	 */
	public static interface NodePrinter {
		void delegateToPrinter(TreeViewPrinter printer, String seqNo, Boolean indent, HttpServletRequest request)
				throws TreeViewTree.NodeNotFoundException, IOException, InternalServerException, JspException;
		
	}
	
    /**
     * Get a node printer specific to a node in this tree.
     * 
     * @return The printer object, or null by default.
     */
    public default NodePrinter getNodePrinter(TreeViewTree tree) {
    	// Implementations without a custom printer return null, so callers must handle null.
    	return null;
    }
}
