package com.mitevik.lui.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Stores some information about a folder in the tree: its name and description.
 */
@Deprecated
public class FolderNodeContent extends NodeContent {

  /*
   * The serialVersionUID identifies valid persistent representations of
   * instances of this class: FolderNodeContent instances which have been written
   * by serialization methods may only be deserialized if the serialization
   * methods provide code whose version matches the current class version or
   * for which code is available that can convert the written representation
   * into the current version.
   */
  private static final long serialVersionUID = -7284779722010541209L;

  /** The folder order value. */
  public static final int ORDER_VALUE = 0;

  /**
   * Serves as the tree label and as the compare attribute.
   */
  private String mFolderName;

  private String mDescription;

  /**
   * Constructor as of the serializable requirements for JavaBeans.
   */
  public FolderNodeContent() {
  }

  /**
   * Copies only references. Both fields are strings, so the clone shares nothing mutable.
   */
  private FolderNodeContent(String pFolderName, String pDescription) {
    // constructor only used for cloning
    this.mFolderName = pFolderName;
    this.mDescription = pDescription;
  }

  private FolderNodeContent(FolderNodeContent pNodeContent) {
    this(pNodeContent.mFolderName, pNodeContent.mDescription);
  }

  @Override
  public Object clone() {
    return new FolderNodeContent(this);
  }

  @Override
  public boolean equals(Object obj) {
    // Equal only to another folder content with matching name and description. Other node content
    // types are never equal.
    return obj instanceof FolderNodeContent &&
            Util.areObjectsEqual(((FolderNodeContent)obj).mFolderName, mFolderName) &&
            Util.areObjectsEqual(((FolderNodeContent)obj).mDescription, mDescription);
  }

  /**
   * This method is only required as equals is overridden.
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // The hash is 3 × name hash + description hash, or the name hash alone when the description is
    // null. Equal objects therefore hash equally. This expects a non-null folder name.
    return mDescription != null ? 3 * mFolderName.hashCode() + mDescription.hashCode() : mFolderName.hashCode();
  }

  public String getmFolderName() {
    return mFolderName;
  }

  public void setmFolderName(String pFolderName) {
    this.mFolderName = pFolderName;
  }

  public String getmDescription() {
    return mDescription;
  }

  public void setmDescription(String pDescription) {
    this.mDescription = pDescription;
  }

  /**
   * Delete referenced objects on the node content. Nothing to delete for folders.
   * Description see {@link TreeViewNodeContent#deleteReferencedObjects(HttpSession)}
   */
  public void deleteReferencedObjects(HttpSession pSession) throws InternalServerException, TreeViewNode.InnerContentException {
    // nothing here
  }

  /**
   * Every folder returns the same value, 0.
   */
  public int getOrderValue() {
    return ORDER_VALUE;
  }

  @Override
  public String getCompareAttribute() {
    return mFolderName;
  }

  /**
   * Get the label to be shown in the tree view. For folder that's the folder name
   * @param bundle
   */
  @Override
  public String getmLabel(ResourceBundle bundle) {
    return mFolderName;
  }

  /**
   * Not supported for folders.
   * @param pTreeViewState Node content state
   * @param pImagesPath Reference to the framework images path.
   */
  public String getImageKey(TreeViewState pTreeViewState, String pImagesPath) {
    // Folders have no image key, so callers must not ask for one.
    throw new UnsupportedOperationException();
  }

  /**
   * Tells if it is allowed to copy a node. Always true for folders.
   * @return true or false, depending on the node vs. content type
   */
  public boolean isNodeAllowedForCopy() {
    return true;
  }

  /**
   * Tells if it is allowed to copy a node subTree. Always true for folders.
   * @return true or false, depending on the node vs. content type
   */
  public boolean isNodeAllowedForCopySubTree() {
    return true;
  }

  /**
   * Tells if it is allowed to move a node. Always true for folders.
   * @return true or false, depending on the node vs. content type
   */
  public boolean isNodeAllowedForMove() {
    return true;
  }

  /**
   * True for folders
   * @return this method returns always true because the FolderNodeContents may contain children.
   */
  @Override
  public boolean isNodeCapableOfMoreChildren() {
    // Folders always accept more children.
    return true;
  }

  /**
   * Folders place no constraint relative to their parent.
   */
  public void validateConsistencyWithParentContent(TreeViewNodeContent pParentConent) throws TreeViewNode.ChildInvalidInParentException {
    // do nothing
  }

}
