/*
 * Interface for builders that set up tree anchors, register scope-editable trees and return the
 * resulting ExplorerTree.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;

import java.util.ResourceBundle;

public interface TreeBuilder
{
    public void defineTreeAnchors();
    
    public void registerScopeEditableTrees(final ResourceBundle pBundle) throws InternalServerException;
    
    public ExplorerTree getTree();
}
