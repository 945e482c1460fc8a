/*
 * Supplies the explorer-tree content for the system-template anchor node and for each template
 * folder node beneath it. The constructor that is used sets the anchor type and decides whether
 * mCategory is set. Before showing a node, prepareNodeForView runs verifyNodeReferencesBeforeView
 * and turns a non-null reason into NodeNotFoundException. prepareExplorerFramePanes then picks the
 * overview pane for the anchor or the folder pane for a folder, and always empties the bottom
 * pane. Neither kind of node accepts children or starts editing on double click, and both report
 * an empty list of supported child types to the client script.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.TemplateCategory;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Anchor tree node content for System Templates
 * <p>
 * Used both for the anchor node, and for the folder nodes:
 * - for a folder node, mCategory points to the template category, otherwise mCategory == null,
 *   used to distinguish the two types of nodes
 * .
 *
 */
public class SystemTemplateTreeAnchorNodeContent
extends ExplorerTreeAnchorNodeContent {
    //
    // Publics
    //
    /**
     * Category of the template folder that is to be opened
     * <p>
     * May be null for the Anchor node
     */
    public final TemplateCategory mCategory;

    /**
     * Anchor-node constructor: the label is passed on as given, the anchor type is
     * SYSTEM_TEMPLATES, and mCategory stays null.
     */
    public SystemTemplateTreeAnchorNodeContent(@NotNull String in_label, int in_order) {
        super(null, in_label, false, false, true, false, ExplorerTreeAnchorType.SYSTEM_TEMPLATES, in_order);

        mCategory = null;
        }

    /**
     * Folder-node constructor: the label comes from the category's mLabelKey and the anchor type
     * is SYSTEM_TEMPLATE_FOLDER, so in_category must not be null.
     */
    public SystemTemplateTreeAnchorNodeContent(@NotNull TemplateCategory in_category, int in_order) {
        super(null, in_category.mLabelKey, false, false, true, false, ExplorerTreeAnchorType.SYSTEM_TEMPLATE_FOLDER, in_order);

        mCategory = in_category;
        }



    @Override
    public boolean isDoubleClickStartsEdit() {
        return false;
	}


	@Override
	public boolean equals(Object in_obj) {
        // The cast runs only after super.equals has returned true, so it relies on that check
        // having already rejected objects of other types. Comparing the categories as well keeps
        // the anchor (null category) apart from the folders, and each folder apart from the
        // others.
        return super.equals(in_obj)
            && Util.areObjectsEqual(((SystemTemplateTreeAnchorNodeContent) in_obj).mCategory, mCategory);
		}



	@Override
	public synchronized String getImageKey(TreeViewState in_state, String in_myKey) {
        // The icon depends only on whether this key is open in the tree state, so the anchor and
        // the folders share the same pair of icons.
        return in_state.isNodeOpen(in_myKey) ? "svg:tree.templateFolderOpen" : "svg:tree.templateFolder";
        }



    @Override
    public boolean hasContextMenu() {
        return true;
        }



    /**
     * Always throws: nodes not allowed as children
     */
    @Override
    public String createNewChild(
        HttpServletRequest in_request,
        TreeViewState      in_state,
        String             in_myKey)

    throws
        TreeViewNode.AddChildNotSupportedException,
        TreeViewTree.NodeNotFoundException,
        InvalidUsageException,
        TreeViewNode.ChildInvalidInParentException {

        // Throws the unchecked UnsupportedOperationException rather than any of the declared
        // checked exceptions.
        throw new UnsupportedOperationException();
        }



    @Override
    public String verifyNodeReferencesBeforeView(HttpSession in_session) throws InvalidUsageException, InternalServerException {
        // Null means no invalid reference was found, so prepareNodeForView below never throws for
        // this class.
        return null; // dummy, nothing to do
        }



    @Override
    public Sync.ReadWriteTarget prepareNodeForView(HttpSession in_session)
    throws
        InternalServerException,
        InvalidUsageException,
        TreeViewTree.NodeNotFoundException {

        String invalReason = verifyNodeReferencesBeforeView(in_session);

        if(invalReason != null) {
            throw new TreeViewTree.NodeNotFoundException();
            }

        // Null tells the caller that there is no lock target to hold while the node is viewed.
        return null; // dummy, no need to lock anything
        }



    @Override
    public void prepareExplorerFramePanes(User in_loginUser, ExplorerFrameState in_state) {
        // mAnchorType was fixed by the constructor, so this branch tells the anchor node apart
        // from a folder node.
        if(mAnchorType == ExplorerTreeAnchorType.SYSTEM_TEMPLATES) {
            in_state.setTopRightPane(ExplorerPaneContents.SYSTEM_TEMPLATES_OVERVIEW);
            }
        else {
            in_state.setTopRightPane(ExplorerPaneContents.SYSTEM_TEMPLATES_FOLDER);
            }

        in_state.setBottomPane(ExplorerPaneContents.EMPTY);
        }



    @Override
    public String toExplorerTreeJavaScriptProperties() {
        // Builds property pairs without enclosing braces for the client script, with an empty
        // supportedChildTypes array and a null datasetSeqNo.
        return
            "\"myType\" : \"" + getClass().getSimpleName() + "\""
           + ",\"supportedChildTypes\" : []"
           + ",\"datasetSeqNo\" : null"
           ;
        }
    }
