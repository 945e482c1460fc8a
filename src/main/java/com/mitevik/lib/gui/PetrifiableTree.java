package com.mitevik.lib.gui;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.PetrificationException;

import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * Tree whose structure can be set to be immutable.
 */
public class PetrifiableTree
	extends TreeViewTree
	implements Petrifiable,
			   ChangeAware {


	/**
	 * Change state of the tree (programmatically, not content based).
	 */
	private boolean mChanged;

	


	/**
	 * Creates an empty tree.
	 */
	public PetrifiableTree() {
		super();
	}
	
	

	/**
	 * Constructs a tree unfolding the full input tree with clones but
	 * without petrification.<br/>
	 * This is used by the {@link #clone()} method.
	 */
	protected PetrifiableTree(
		final PetrifiableTree pTree) {
		super();
		// Copies the source depth first from its root. The overridden createRoot and createNode
		// run on this new, unpetrified instance, so each insert also sets the changed flag.
		// clone() clears it afterwards.
		addNodeSubTreeClonesToParent(pTree, pTree.getmRootSeqNo(), null);
	}

	
	
	/**
	 * Adds a clone of the source node under pParentSeqNo, or as root when pParentSeqNo is null,
	 * then recurses into its children in iteration order. A parent is always created before its
	 * children.
	 */
	private void addNodeSubTreeClonesToParent(
		final PetrifiableTree pTree,
		final String pNodeSeqNo,
		final String pParentSeqNo) {
		try {
			final String ownNodeSeqNo;
			if (pParentSeqNo == null) {
				createRoot((TreeViewNodeContent) pTree.getNodeContent(pNodeSeqNo).clone());
				ownNodeSeqNo = getmRootSeqNo();
			} else {
				ownNodeSeqNo = createNode(pParentSeqNo, (TreeViewNodeContent) pTree.getNodeContent(pNodeSeqNo).clone());
			}
			final Iterator<String> iter = pTree.getChildSeqNos(pNodeSeqNo);
			while (iter.hasNext()) {
				final String childSeqNo = iter.next();
				addNodeSubTreeClonesToParent(pTree, childSeqNo, ownNodeSeqNo);
			}
		} catch (NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException nnfe) {
			// The copy follows a tree that already holds these nodes, so these exceptions are
			// treated as unreachable and rethrown as Error.
			throw new Error("Can not happen here", nnfe);
		}
	}



	/*
	 ****** Block: Methods which provide itemwise access on the data target and throw PetrificationException *****
	 */
	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public void createRoot(
		final TreeViewNodeContent pContent) {
		// All structural mutators below follow this pattern: refuse while petrified, delegate,
		// then mark changed. The flag is set only after the delegate returns, so a call that
		// throws leaves it as it was.
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			super.createRoot(pContent);
			// setChanged(true) also marks every ChangeAware node content, which costs one pass
			// over all nodes.
			setChanged(true);
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public synchronized void deleteNode(
		final String pNodeSeqNo,
		final HttpSession pSession)
		throws NodeNotFoundException, InternalServerException, TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeDeletedException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			super.deleteNode(pNodeSeqNo, pSession);
			setChanged(true);
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public synchronized void deleteNode(
		final String pNodeSeqNo,
		final HttpSession pSession,
		final boolean pInvolvingContent)
		throws NodeNotFoundException, InternalServerException, TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeDeletedException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			super.deleteNode(pNodeSeqNo, pSession, pInvolvingContent);
			setChanged(true);
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public void removeAllChildrenKeepReferencedObjects(
		final String pNodeSeqNo)
		throws NodeNotFoundException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			super.removeAllChildrenKeepReferencedObjects(pNodeSeqNo);
			setChanged(true);
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public void removeSubtreeKeepReferencedObjects(
		final String pNodeSeqNo)
		throws NodeNotFoundException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			super.removeSubtreeKeepReferencedObjects(pNodeSeqNo);
			setChanged(true);
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public synchronized String createNode(
		final String pParentSeqNo,
		final TreeViewNodeContent pContent)
		throws NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			final String result = super.createNode(pParentSeqNo, pContent);
			setChanged(true);
			return result;
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public String moveNode(
		final String pNodeSeqNo,
		final String pNewParentSeqNo,
		final boolean pEqualizesPositionKeys,
		final HttpSession pSession)
		throws NodeNotFoundException, TreeViewNode.ChildInvalidInParentException, TreeViewNode.MoveNodeNotSupportedException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.InnerContentException, InternalServerException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			final String result = super.moveNode(pNodeSeqNo, pNewParentSeqNo, pEqualizesPositionKeys, pSession);
			setChanged(true);
			return result;
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public synchronized TreeViewNode copyNodeRecursive(
		final String pNodeSeqNo,
		final String pNewParentSeqNo,
		final boolean pEqualizesPositionKeys,
		final HttpSession pSession)
		throws TreeViewNode.ChildInvalidInParentException, NodeNotFoundException, TreeViewNode.CopyNodeNotSupportedException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeCopiedException, InternalServerException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			final TreeViewNode result = super.copyNodeRecursive(pNodeSeqNo, pNewParentSeqNo, pEqualizesPositionKeys, pSession);
			setChanged(true);
			return result;
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public synchronized void deleteChildOfNode(
		final String pParentSeqNo,
		final String pChildSeqNo,
		final HttpSession pSession)
		throws NodeNotFoundException, InternalServerException, TreeViewNode.InnerContentException, TreeViewNode.NodeCannotBeDeletedException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			super.deleteChildOfNode(pParentSeqNo, pChildSeqNo, pSession);
			setChanged(true);
		}
	}



	/**
	 * Sets the mMustResort flag of the node to true as well as those of all the
	 * siblings of the node.
	 *
	 * @param pNodeSeqNo sequence number of the node
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public synchronized void setMustResortNodeAndSiblings(
		final String pNodeSeqNo)
		throws NodeNotFoundException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			// Only the resort flags change here, yet the tree is still marked changed.
			super.setMustResortNodeAndSiblings(pNodeSeqNo);
			setChanged(true);
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public synchronized void recreateSelectedNodeWithAncestors(
			final TreeViewState.SelectedNode pSelectedNode,
			final TreeViewNodeContent pContent)
		throws TreeViewNode.ChildInvalidInParentException, TreeViewNode.AddChildNotSupportedException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			super.recreateSelectedNodeWithAncestors(pSelectedNode, pContent);
			setChanged(true);
		}
	}



	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public synchronized void registerAsChild(
		final String pNodeSeqNo,
		final String pChildSeqNo)
		throws NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			super.registerAsChild(pNodeSeqNo, pChildSeqNo);
			setChanged(true);
		}
	}





	/**
	 * {@inheritDoc}
	 *
	 * @throws PetrificationException <TT>this</TT> instance is already {@link Petrifiable#ismPetrified() mPetrified}
	 */
	@Override
	public synchronized void setNodeContent(
		final String pNodeSeqNo,
		final TreeViewNodeContent pContent)
		throws NodeNotFoundException, TreeViewNode.ChildInvalidInParentException {
		if (ismPetrified()) {
			throw new PetrificationException();
		} else {
			super.setNodeContent(pNodeSeqNo, pContent);
			setChanged(true);
		}
	}
	/*
	 ****** EndBlock: Methods which provide itemwise access on the data target and throw PetrificationException *****
	 */
	
	
	
	/*
	 ****** Block: Methods of ChangeAware ******
	 */	
	/**
	 * {@inheritDoc}
	 *<br/>
	 * <I>Affects all inner items of type {@link ChangeAware} too.</I>
	 */
	@Override
	public synchronized void setChanged(
		final boolean pChanged) {
		// The flag is pushed to every node content implementing ChangeAware, so clearing it on the
		// tree clears it on the contents too.
		mChanged = pChanged;
		final Iterator<String> iter = getNodeSeqNos();
		while (iter.hasNext()) {
			final String nodeSeqNo = iter.next();
			try {
				if (getNodeContent(nodeSeqNo) instanceof ChangeAware) {
					((ChangeAware) getNodeContent(nodeSeqNo)).setChanged(pChanged);
				}
			} catch (NodeNotFoundException nnfe) {
				assert false : "Can not happen because of synchronized node access";
			}
		}
	}



	/**
	 * {@inheritDoc}
	 *<br/>
	 * <I>Examines all inner items of type {@link ChangeAware} too.</I><br/>
	 */
	@Override
	public synchronized boolean isChanged() {
		boolean result = false;
		// The own flag short-circuits. Otherwise the first changed ChangeAware content decides,
		// and the scan stops there.
		if (mChanged) {
			result = true;
		} else {
			final Iterator<String> iter = getNodeSeqNos();
			while (iter.hasNext()) {
				final String nodeSeqNo = iter.next();
				try {
					if (getNodeContent(nodeSeqNo) instanceof ChangeAware && ((ChangeAware) getNodeContent(nodeSeqNo)).isChanged()) {
						result = true;
						break;
					}
				} catch (NodeNotFoundException nnfe) {
					assert false : "Can not happen because of synchronized node access";
				}
			}
		}
		return result;
	}
	/*
	 ****** EndBlock: Methods of ChangeAware ******
	 */
	
	
	
	/*
	 ****** Block: Methods of Petrifiable ******
	 */	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean ismPetrified() {
		return mPetrified;
	}
	
	

	/**
	 * {@inheritDoc}
	 *<br/>
	 * <I>Affects all inner items too, which must be {@link Petrifiable}.</I><br/>
	 */
	@Override
	public synchronized void petrify() {
		// One-way: nothing here clears mPetrified. Every node content must implement Petrifiable.
		// Otherwise the cast throws ClassCastException after the tree flag and earlier contents
		// are already set.
		mPetrified = true;
		final Iterator<String> iter = getNodeSeqNos();
		while (iter.hasNext()) {
			try {
				((Petrifiable) getNodeContent(iter.next())).petrify();
			} catch (NodeNotFoundException nnfe) {
				assert false : "Can not happen because of synchronized node access";
			}
		}
	}

	
	
	/**
	 * Petrification state of the tree structure.
	 */
	private boolean mPetrified;
	/*
	 ****** EndBlock: Methods of Petrifiable ******
	 */
	
	
	
	/**
	 * The deep clone of the object, not petrified and not changed.
	 * 
	 * @see #PetrifiableTree(PetrifiableTree)
	 */
	@Override
	public Object clone() {
		// The copy constructor leaves every node marked changed. This reset yields an unchanged,
		// unpetrified tree with cloned node contents, whatever the state of this tree.
		final PetrifiableTree result = new PetrifiableTree(this);
		result.setChanged(false);
		return result;
	}


	/**
	 * The serial version of the class.
	 */
	private static final long serialVersionUID = 1223748251296159310L;
}
