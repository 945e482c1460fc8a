/*
 * Abstract anchor content whose identity rests only on its concrete class and anchor type. Title,
 * icon, flags and order key go to the superclass and play no part in equals or hashCode.
 */
package com.mitevik.lui.model;

/**
 * Anchor node content of the {@link ExplorerTree}, identified by its {@link ExplorerTreeAnchorType}.
 */
public abstract class ExplorerTreeAnchorNodeContent
    extends TreeOfTrees.TreeAnchorNodeContent
    implements ExplorerTree.ExplorerTreeViewNodeContentWithChildren
{
    public final ExplorerTreeAnchorType mAnchorType;

    public ExplorerTreeAnchorNodeContent(
        String treeAnchorTitle,
        String treeAnchorIconPath,
        boolean treeAnchorReadWrite,
        boolean treeAnchorVolatile,
        boolean treeAnchorScoped,
        boolean treeAnchorAsync,
        ExplorerTreeAnchorType anchorType,
        int orderKey)
    {
        super(treeAnchorTitle, treeAnchorIconPath, treeAnchorReadWrite, treeAnchorVolatile, treeAnchorScoped, treeAnchorAsync, orderKey);
        mAnchorType = anchorType;
    }

    @Override
    public boolean equals(
        Object other)
    {
        // Two instances of the same subclass with the same anchor type are equal even when their
        // titles or order keys differ.
        return other != null
            && getClass() == other.getClass()
            && mAnchorType == ((ExplorerTreeAnchorNodeContent) other).mAnchorType;
    }

    @Override
    public int hashCode()
    {
        // A null anchor type adds 0, so two same-class nulls hash alike, matching equals.
        return 31 * getClass().hashCode() + (mAnchorType == null ? 0 : mAnchorType.hashCode());
    }
}
