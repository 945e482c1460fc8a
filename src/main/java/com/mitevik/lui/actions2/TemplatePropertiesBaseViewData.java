/*
 * Holds a template's editable properties as form-backed view data for the properties dialog.
 * Subclasses fill the fields in init before editing and write them back in save. The shared rename
 * helper renames the node selected in the session's explorer tree to mName. It then flags that
 * node and its siblings for resorting and saves the tree for the user.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public abstract class TemplatePropertiesBaseViewData extends Struts2ViewData
{

	/**
	 * Form values shared by subclasses: init loads them from the stored template and the setters
	 * take the submitted input.
	 */
	protected String mName;
	protected String mCharset;
	protected boolean mUseDropIns;
	protected String mOpeningTag;
	protected String mClosingTag;
	protected boolean mAutoCSSInlining;

	protected TemplatePropertiesBaseViewData(ResourceBundle bundle)
	{
		super(bundle);
	}

	/**
	 * init and save both take the session holding the template being edited; save may also throw
	 * the explorer tree's rename and name-validation exceptions.
	 */
	abstract void init(HttpSession session, User currentUser) throws InternalServerException, InvalidUsageException;

	abstract void save(HttpSession session, User currentUser) throws InternalServerException, InvalidUsageException,
			ExplorerTree.UnableToRenameException, ExplorerTree.InvalidEmptyNameException, ExplorerTree.InvalidTooLongNameException;

	/**
	 * The node is renamed to mName. The newName argument is only compared against it, so a caller
	 * passes the template's current name and nothing happens when the two match.
	 */
	protected void rename(HttpSession session, User currentUser, String newName) throws InvalidUsageException, ExplorerTree.UnableToRenameException,
			TreeViewTree.NodeNotFoundException, InternalServerException, ExplorerTree.InvalidEmptyNameException, ExplorerTree.InvalidTooLongNameException
	{
		// When the names match, neither the rename nor the tree save runs. mName must be non-null
		// here or this throws NullPointerException.
		if (!mName.equals(newName))
		{
			ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
			TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
			TreeViewNodeContent nodeContent = selectedNode.getmNodeContent();
			// The selected node's content is cast to the renameable type, so this only works while
			// the selected node holds such content. The three confirmation and suffix exceptions
			// are turned into an Error rather than declared.
			try
			{
				((ExplorerTree.RenameableExplorerTreeViewNodeContent) nodeContent).rename(mName, currentUser, session, false);
			}
			catch (HostedListservList.ListnameSuffixMissingException | ZXRenameOfRevertableHLLRequiresConfirmationException | ExplorerTree.RenameRequiresConfirmationException e)
			{
				// Not supposed to happen
				throw new Error("Not supposed to happen", e);
			}
			// The resort flag is set before the tree is saved for the user; both use the selected
			// node's sequence number.
			ExplorerTree explorerTree = (ExplorerTree) treeViewState.getmTree();
			explorerTree.setMustResortNodeAndSiblings(selectedNode.getmNodeSeqNo());
			explorerTree.saveForUser(currentUser, selectedNode.getmNodeSeqNo());
		}
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * @param name
	 * the name to set
	 */
	public void setName(String name)
	{
		mName = name;
	}

	/**
	 * @return the useDropIns
	 */
	public boolean isUseDropIns()
	{
		return mUseDropIns;
	}

	/**
	 * @param useDropIns
	 * the useDropIns to set
	 */
	public void setUseDropIns(boolean useDropIns)
	{
		mUseDropIns = useDropIns;
	}

	/**
	 * @return the openingTag
	 */
	public String getOpeningTag()
	{
		return mOpeningTag;
	}

	/**
	 * @param openingTag
	 * the openingTag to set
	 */
	public void setOpeningTag(String openingTag)
	{
		mOpeningTag = openingTag;
	}

	/**
	 * @return the closingTag
	 */
	public String getClosingTag()
	{
		return mClosingTag;
	}

	/**
	 * @param closingTag
	 * the closingTag to set
	 */
	public void setClosingTag(String closingTag)
	{
		mClosingTag = closingTag;
	}

	/**
	 * @return the charset
	 */
	public String getCharset()
	{
		return mCharset;
	}

	/**
	 * @param charset
	 * the charset to set
	 */
	public void setCharset(String charset)
	{
		mCharset = charset;
	}

	public boolean isAutoCSSInlining()
	{
		return mAutoCSSInlining;
	}

	public void setAutoCSSInlining(boolean autoCSSiniling)
	{
		mAutoCSSInlining = autoCSSiniling;
	}
}
