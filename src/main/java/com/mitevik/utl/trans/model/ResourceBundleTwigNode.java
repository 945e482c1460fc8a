/*
 * Models a branch in a tree of resource-bundle nodes: it holds a label, optional root package and
 * class names, a properties object and an ordered list of child nodes. The child list is created
 * only when the first child is added. Adding a child also sets that child's parent to this node.
 * The two status checks are true when any child reports true, and nested twigs apply the same
 * rule, so a flag anywhere below makes every ancestor report it.
 */
package com.mitevik.utl.trans.model;

import com.mitevik.lib.util.MitevikProperties;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class ResourceBundleTwigNode extends ResourceBundleNodeBase {

    private String mNodeLabel;

    private String mRootPackageName;

    private String mRootClass;

    /**
     * Null until the first addChild; insertion order is the index order used by getChildAt and
     * getIndex.
     */
    private LinkedList<ResourceBundleNodeBase> mChildren;

    protected MitevikProperties mResources;

    public ResourceBundleTwigNode() {
    }

    protected ResourceBundleTwigNode(MitevikProperties p, String nodeLabel) {
        this(p, null, null, nodeLabel);
    }

    /**
     * Copies only the properties reference, package, class and label of the template; its children
     * are not carried over.
     */
    protected ResourceBundleTwigNode(ResourceBundleTwigNode template) {
        this(template.mResources, template.mRootPackageName, template.mRootClass, template.mNodeLabel);
    }

    protected ResourceBundleTwigNode(MitevikProperties p, String rootPackageName, String rootClass, String nodeLabel) {
        mResources = p;
        mRootPackageName = rootPackageName;
        mRootClass = rootClass;
        mNodeLabel = nodeLabel;
    }

    @Override
    public String toString() {
        return mNodeLabel;
    }

    public String getmNodeLabel() {
        return mNodeLabel;
    }

    public String getmRootPackageName() {
        return mRootPackageName;
    }

    public String getmRootClass() {
        return mRootClass;
    }

    protected void setResources(MitevikProperties resources) {
        mResources = resources;
    }

    public void addChild(ResourceBundleNodeBase child) {
        if (mChildren == null) {
            mChildren = new LinkedList<>();
        }
        mChildren.add(child);
        child.setParent(this);
    }

    public void removeChild(ResourceBundleNodeBase child) {
        // Only childless nodes may be removed; a child that has children throws an Error and the
        // list is left unchanged.
        if (child.getChildCount() > 0) {
            throw new Error("Unable to remove child node with children");
        }
        if (mChildren != null) {
            mChildren.remove(child);
        }
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return mChildren.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return mChildren != null ? mChildren.size() : 0;
    }

    @Override
    public int getIndex(TreeNode node) {
        return mChildren != null ? mChildren.indexOf(node) : -1;
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        // A twig with no children counts as a leaf, even though getAllowsChildren is always true.
        return getChildCount() == 0;
    }

    // Returns null rather than an empty enumeration when there are no children
    @Override
    public Enumeration children() {
        Vector<ResourceBundleNodeBase> children = null;
        if (mChildren != null) {
            for (ResourceBundleNodeBase child : mChildren) {
                if (children == null) {
                    children = new Vector<>();
                }
                children.add(child);

            }
        }
        return children != null ? children.elements() : null;
    }

    @Override
    public boolean isNotTranslated() {
        // Checks children in insertion order and stops at the first untranslated one; the null
        // check covers the case where children() returns null, so an empty twig gives false.
        Enumeration enumeration = children();
        while ((enumeration != null) && enumeration.hasMoreElements()) {
            ResourceBundleNodeBase prop = (ResourceBundleNodeBase)enumeration.nextElement();
            if(prop.isNotTranslated()){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isChangedByImport() {
        // Same early-exit scan as isNotTranslated, and likewise false when there are no children.
        Enumeration enumeration = children();
        while ((enumeration != null) && enumeration.hasMoreElements()) {
            ResourceBundleNodeBase prop = (ResourceBundleNodeBase)enumeration.nextElement();
            if(prop.isChangedByImport()){
                return true;
            }
        }
        return false;
    }

}
