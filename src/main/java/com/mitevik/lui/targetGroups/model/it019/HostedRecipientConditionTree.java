/*
 * Holds a target-group filter as a petrifiable tree of condition groups and condition nodes, and
 * evaluates it for one recipient. The root has a single child group under which the user's
 * conditions live; isTrue starts from that child, while getLogicAsString starts from the root
 * itself. normalizeTree simplifies groups bottom-up. It deletes empty groups, lifts the child of a
 * non-negated single-child group, and merges a non-negated group into a parent of the same type.
 * It leaves alone the root, fixed groups and groups whose parent is fixed or is the root. Other
 * operations refresh node labels, wrap a condition in a new group and collect formula operands.
 * clone yields a copy whose changed flags start cleared, including that of the source job info.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.PetrifiableTree;
import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.HostedRecipientsSourceJobBasedRecipientInfo;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.time.temporal.WeekFields;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class HostedRecipientConditionTree
    extends PetrifiableTree
{
	private static final long serialVersionUID = -1607008071474541883L;

	/**
	 * Deep-cloned by the copy constructor; clearing the tree's changed flag also clears this
	 * object's flag.
	 */
	private HostedRecipientConditionSourceJobInfo mSourceJobInfo;

    public HostedRecipientConditionTree()
    {
        super();
    }

    protected HostedRecipientConditionTree(
        HostedRecipientConditionTree other
    )
    {
        super(other);
        if (null != other.mSourceJobInfo)
        {
            // Cloned so that the copy and the original do not share one mutable job info.
            this.mSourceJobInfo = (HostedRecipientConditionSourceJobInfo)other.mSourceJobInfo.clone();
        }
    }

    public void refreshLabels(
        ResourceBundle resourceBundle
    )
    {
        try
        {
            // Visits every node, but only condition nodes get a new label; groups are left as they
            // are.
            Iterator allSeqNoIterator = getNodeSeqNos();
            while (allSeqNoIterator.hasNext())
            {
                TreeViewNodeContent nodeContent = getNodeContent(
                    (String)allSeqNoIterator.next()
                );
                if (nodeContent instanceof HostedRecipientConditionNode)
                {
                    HostedRecipientConditionNode node = (HostedRecipientConditionNode)nodeContent;
                    node.setmLabel(
                        node.getLabelForNode(
                            resourceBundle
                        )
                    );
                }
            }
        }
        catch (TreeViewTree.NodeNotFoundException impossibleException)
        {
            // Because the catch sits outside the loop, a missing node would end the refresh for
            // all remaining nodes. With assertions disabled, it does so silently.
            assert false : "Can not happen in a locally maintained tree";
        }

    }

    public String getUserConditionParentSeqNo()
        throws InternalServerException
    {
        try
        {
            // The user conditions' parent is taken to be the root's first child. If the root has
            // no children, next() throws NoSuchElementException, which is not wrapped here.
            Iterator rootIterator = getChildSeqNos(
                getmRootSeqNo()
            );
            return (String)rootIterator.next();
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            throw new InternalServerException("Unable to create tree from subscribers filter", e);
        }
    }

    public void normalizeTree()
        throws InternalServerException
    {
        normalizeSubTree(getmRootSeqNo());
    }

    private void normalizeSubTree(
        String parentSeqNo
    )
        throws InternalServerException
    {
        try
        {
            // Every node visited here must hold HostedRecipientConditionBase content, or the cast
            // throws ClassCastException.
            HostedRecipientConditionBase parentContent = (HostedRecipientConditionBase)getNodeContent(parentSeqNo);
            // Read before the children are processed. For the root it is never used, because the
            // isRoot check below short-circuits first.
            String grandParentSeqNo = getParentSeqNo(parentSeqNo);
            // Normalizing a child can delete it or move its children into this node, which changes
            // the list being iterated. On ConcurrentModificationException the scan restarts from
            // the first child, so children already visited are normalized again.
            while (true) // this loop is here for exclusively rare case of sub-tree changes, while we iterating on children
            {
                try
                {
                    Iterator childIterator = getChildSeqNos(parentSeqNo);
                    while (childIterator.hasNext())
                    {
                        String childSeqNo = (String)childIterator.next();
                        TreeViewNodeContent nodeContent = getNodeContent(
                            childSeqNo
                        );
                        if (nodeContent instanceof HostedRecipientConditionGroup)
                        {
                            normalizeSubTree(childSeqNo);
                        }
                    }
                    break;
                }
                catch (ConcurrentModificationException ex) // concurrent modification
                {
                    continue;
                }
            }

            // Children are handled first, so a group emptied by its children's cleanup is judged
            // here on the same pass. Treating the root as fixed in isParentFixed keeps the root's
            // direct child in place.
            if ( // it can be a group
                !isRoot(parentSeqNo) // cannot affect root since it cannot be deleted
                && !isParentFixed(grandParentSeqNo) // cannot jump over fixed level
                && parentContent instanceof HostedRecipientConditionGroup // it must be a group
                && !parentContent.ismFixed() // and not fixed
                )
            {
                if (!hasChildren(parentSeqNo))
                {
                    // delete empty group
                    deleteNode(
                        parentSeqNo,
                        null,
                        false
                    );
                }
                else if (hasExactlyOneChild(parentSeqNo))
                {
                    // a non-negated group with a single child is redundant
                    if (!((HostedRecipientConditionGroup)parentContent).getmType().isNegated())
                    {
                        // Only a non-negated group is lifted; a negated group with one child
                        // stays, because removing it would drop the negation.
                        moveNodeChildrenUp(parentSeqNo);
                    }
                }
                else if (!((HostedRecipientConditionGroup)parentContent).getmType().isNegated() // it cannot be negated one
                         && ((HostedRecipientConditionGroup)parentContent).getmType() == ((HostedRecipientConditionGroup)getNodeContent(grandParentSeqNo)).getmType())
                {
                    // do trivial spring cleaning
                    // surely, a and b and (c and d) -> a and b and c and d, if brackets are implicit
                    moveNodeChildrenUp(parentSeqNo);
                }
            }

        }
        catch (
            TreeViewTree.NodeNotFoundException |
            TreeViewNode.AddChildNotSupportedException |
            TreeViewNode.NodeCannotBeDeletedException |
            TreeViewNode.InnerContentException e
        )
        {
            // this cannot happen as long as the algorithm of untying nodes does its work correctly
            throw new Error(e);
        }
    }

    private boolean isParentFixed(
        String parentSeqNo
    )
        throws TreeViewTree.NodeNotFoundException
    {
        // The root counts as fixed, so nothing is ever lifted into the root.
        if (isRoot(parentSeqNo))
        {
            return true;
        }
        TreeViewNodeContent parentContent = getNodeContent(parentSeqNo);
        // Content that is not a condition base counts as not fixed.
        return parentContent instanceof HostedRecipientConditionBase && ((HostedRecipientConditionBase)parentContent).ismFixed();
    }

    private void moveNodeChildrenUp(
        String seqNo
    )
        throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, InternalServerException
    {
        // This is the parent of the node being dissolved, and it receives the node's children.
        String grandParentSeqNo = getParentSeqNo(seqNo);

        // move all children of rubbish node to grandparent
        Iterator childIterator = getChildSeqNos(seqNo);
        while (childIterator.hasNext())
        {
            try
            {
                // A child the grandparent rejects is skipped and stays under this node.
                registerAsChild(
                    grandParentSeqNo,
                    (String)childIterator.next()
                );
            }
            catch (TreeViewNode.ChildInvalidInParentException ignored)
            {
            }
        }

        // delete node itself
        try
        {
            // Deletion comes after the move so that the node is empty when it is removed.
            deleteNode(
                seqNo,
                null,
                false
            );
        }
        catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.InnerContentException e)
        {
            // it cannot be delete, since it does not have children
            // and cannot be a root
            throw new Error(e);
        }
    }

    public boolean isTrue(
        CacheScope cacheScope,
        UserColumns userColumns,
        SendableHostedRecipient sendableHostedRecipient,
        int[] selectedUserColumnIndexes,
        HostedRecipientsSourceJobBasedRecipientInfo hostedRecipientsSourceJobBasedRecipientInfo,
        ListSubscriptionStateCache listSubscriptionStateCache,
        Connection conn,
        ListservListTopics listservListTopics,
        WeekFields localeWeeks
    )
        throws InternalServerException, MessageForUserException
    {
        // Evaluation starts at the root's child group, not at the root.
        String condRootSeqNo = getRootChildSeqNo();
        TreeViewNodeContent content = null;
        try
        {
            content = getNodeContent(condRootSeqNo);
        }
        catch (TreeViewTree.NodeNotFoundException nfe)
        {
            // With assertions disabled, content stays null here and the call below throws
            // NullPointerException.
            assert false : "Can not happen here, tree is local clone";
        }
        // The child content must be a group, and it gets the tree and its own sequence number so
        // that it can walk its children.
        return ((HostedRecipientConditionGroup)content).isTrue(
            cacheScope,
            this,
            condRootSeqNo,
            userColumns,
            sendableHostedRecipient,
            selectedUserColumnIndexes,
            hostedRecipientsSourceJobBasedRecipientInfo,
            listSubscriptionStateCache,
            conn,
            listservListTopics,
            localeWeeks
        );
    }

    public String getLogicAsString(
        UserColumns userColumns,
        ResourceBundle resourceBundle
    )
    {
        try
        {
            // Logic text starts at the root, unlike isTrue, which starts at the root's child.
            String rootSeqNo = getmRootSeqNo();
            HostedRecipientConditionBase logicNode = (HostedRecipientConditionBase)getNodeContent(rootSeqNo);
            return logicNode.getLogicAsString(this, rootSeqNo, userColumns, resourceBundle);
        }
        catch (TreeViewTree.NodeNotFoundException nfe)
        {
            // root is present always, it is the only way to access other nodes
            assert false : "Can not happen in a locally maintained tree";
            // Reached only with assertions disabled.
            return null;
        }
    }

    public String createGroupFromConditionNode(
        String operandSeqNo,
        HostedRecipientConditionGroup.GroupType insertedGroupType,
        HttpSession currentHttpSession
    )
        throws
        TreeViewTree.NodeNotFoundException,
        TreeViewNode.ChildInvalidInParentException,
        TreeViewNode.AddChildNotSupportedException,
        InternalServerException,
        InvalidUsageException
    {
        // Wraps a condition: it removes the node from its parent, creates a new group there with
        // the condition's parameter list, reattaches the same content under that group and returns
        // the group's sequence number.
        String parentParenSeqNo = getParentSeqNo(operandSeqNo);
        TreeViewNodeContent nodeContent = getNodeContent(operandSeqNo);

        try
        {
            // The node must be detached before the group is created, so that the content is not
            // left in two places.
            deleteChildOfNode(parentParenSeqNo, operandSeqNo, currentHttpSession);
        }
        catch (
            TreeViewNode.NodeCannotBeDeletedException |
            TreeViewNode.InnerContentException e
        )
        {
            // this cannot happen as long as the algorithm of untying nodes does its work correctly
            throw new Error(e);
        }

        String childParenSeqNo = createNode(
            parentParenSeqNo,
            new HostedRecipientConditionGroup(
                insertedGroupType,
                ((HostedRecipientConditionBase)nodeContent).getmParameterList()
            )
        );
        createNode(
            childParenSeqNo,
            nodeContent
        );
        return childParenSeqNo;
    }

    /**
     * cloning of a tree with setting changed flag to false
     */
    @Override
    public Object clone()
    {
        HostedRecipientConditionTree clone = new HostedRecipientConditionTree(this);
        // The clone starts clean; through setChanged this also clears the copied source job info's
        // flag.
        clone.setChanged(false);
        return clone;
    }

    @Override
    public synchronized void setChanged(
        boolean dirty
    )
    {
        super.setChanged(dirty);
        // Only clearing is passed on; marking the tree dirty leaves the job info's flag as it is.
        if (!dirty && mSourceJobInfo != null)
        {
            mSourceJobInfo.setChanged(false);
        }
    }

    public HostedRecipientConditionSourceJobInfo getmSourceJobInfo()
    {
        return mSourceJobInfo;
    }

    public void setmSourceJobInfo(
        HostedRecipientConditionSourceJobInfo sourceJobInfo
    )
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }
        // Replacing the job info does not set the tree's changed flag.
        this.mSourceJobInfo = sourceJobInfo;
    }

    /**
     * collects all formula operands currently existing in tree
     */
    public Iterator<HostedRecipientConditionFormulaOperand> getFormulaOperands()
    {
        Iterator nodeSeqNoIterator = getNodeSeqNos();
        // Created only when a match is found, so the method returns null rather than an empty
        // iterator when the tree has no formula operands. Callers must check for null.
        Vector<HostedRecipientConditionFormulaOperand> operands = null;
        while (nodeSeqNoIterator.hasNext())
        {
            String nodeSeqNo = (String)nodeSeqNoIterator.next();
            try
            {
                TreeViewNodeContent node = getNodeContent(nodeSeqNo);
                if (node instanceof HostedRecipientConditionNode)
                {
                    HostedRecipientConditionNode conditionNode = (HostedRecipientConditionNode)node;
                    // Pass 0 checks the left operand and pass 1 the right, so a node can
                    // contribute up to two operands, in that order.
                    for (int i = 0; i < 2; i++)
                    {
                        HostedRecipientConditionOperandBase operand = i == 0 ? conditionNode.getmLeftHandOperand() : conditionNode.getmRightHandOperand();
                        if (operand instanceof HostedRecipientConditionFormulaOperand)
                        {
                            if (null == operands)
                            {
                                operands = new Vector<>();
                            }
                            operands.add((HostedRecipientConditionFormulaOperand)operand);
                        }
                    }
                }
            }
            catch (TreeViewTree.NodeNotFoundException e)
            {
                throw new Error(e); // cannot happen while tree is local
            }
        }
        return null == operands ? null : operands.iterator();
    }
}
