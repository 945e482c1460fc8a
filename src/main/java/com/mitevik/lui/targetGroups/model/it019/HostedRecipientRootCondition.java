/*
 * Serves as the root of a recipient condition tree; it is labeled with the name of its list and
 * holds at most one child condition. Most tree questions are answered by the root itself with
 * fixed values. getLogicAsString and getJobBaseRequirements, however, find the single child
 * through getChildSeqNo and delegate to it. As a result, the whole tree's logic text and
 * source-job requirement come from that child's subtree.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Root of a condition tree; expected to have at most one child node.
 */
public class HostedRecipientRootCondition
  extends
    HostedRecipientConditionBase
  {

    private static final long serialVersionUID = -360362484258464524L;

    /**
     * List name shown in the label; it is set through setmListName and is not taken over by the
     * copy constructor.
     */
    private String  mListName;


    public HostedRecipientRootCondition()
      {
        super( null );
      }



    public HostedRecipientRootCondition(
      final HostedRecipientRootCondition  source
    )
      {
        super( source );
      }



    public void setmListName(String mListName)
      {
        this.mListName = mListName;
      }



    /**
     * Replaces the literal {0} in the message with the list name in double quotes; a list named
     * Members yields "Members", and a null name yields "null" in quotes.
     */
    @Override
    public String getmLabel(
      final ResourceBundle bundle
    )
      {
        final String result =
          bundle.getString( "targetGroups.msg.hostedRecipientRootConditionForList" ).replace( "{0}", "\"" + mListName + "\"" );
        return result;
      }



    /**
     * Every root has the same empty compare attribute.
     */
    @Override
    public String getCompareAttribute()
      {
        return "";
      }



    public boolean isNodeAllowedForCopy()
      {
        return true;
      }



    public boolean isNodeAllowedForCopySubTree()
      {
        return true;
      }



    public boolean isNodeAllowedForMove()
      {
        return true;
      }



    /**
     * Children are accepted, though getChildSeqNo and its callers expect at most one.
     */
    @Override
    public boolean isNodeCapableOfMoreChildren()
      {
        return true;
      }



    public void validateConsistencyWithParentContent(
      final TreeViewNodeContent parentContent
    ) throws
        TreeViewNode.ChildInvalidInParentException
      {
        // Nothing
      }



    /**
     * Fixed order value 0; job-based condition nodes return 2.
     */
    public int getOrderValue()
      {
        return 0;
      }



    public String getImageKey(
      final TreeViewState  viewState,
      final String         seqNo
    )
      {
        return "svg:hosted.subscriberList";
      }



    public void deleteReferencedObjects(
      final HttpSession  session
    ) throws
        InternalServerException,
        TreeViewNode.InnerContentException
      {
        // Nothing
      }



    /**
     * Returns the first child's sequence number, or null when there is none. The assertion
     * enforces the single-child rule when assertions are enabled. A missing node is treated as
     * impossible and, with assertions off, also yields null.
     */
    private String getChildSeqNo(
      final HostedRecipientConditionTree tree,
      final String nodeSeqNo
    )
      {
        try
          {
            final Iterator childIt = tree.getChildSeqNos( nodeSeqNo );
            final boolean hasChildren = childIt.hasNext();
            if (hasChildren == false)
              {
                return null;
              }
            final String childSeqNo = (String) childIt.next();
            assert childIt.hasNext() == false;

            return childSeqNo;
          }
        catch (
          final TreeViewTree.NodeNotFoundException e1
        )
          {
            assert false: "Can not happen in a locally maintained tree";
          }

        return null;
      }



    @Override
    public String getLogicAsString(
      final HostedRecipientConditionTree tree,
      final String nodeSeqNo,
      final UserColumns userColumns,
      final ResourceBundle resourceBundle
    )
      {
        try
          {
            final String childSeqNo = getChildSeqNo( tree, nodeSeqNo );
            // With no child, the logic text is the empty string.
            if (childSeqNo == null)
              {
                return "";
              }
            final HostedRecipientConditionBase childNodeContent = (HostedRecipientConditionBase) tree.getNodeContent( childSeqNo );

            String childRepresentation = childNodeContent.getLogicAsString( tree, childSeqNo, userColumns, resourceBundle );
            /***********************************************
            * Strip the parentheses enclosing the whole
            * representation of the child
            ***********************************************/
            if (
                childRepresentation.charAt( 0 ) == '(' &&
                childRepresentation.charAt( childRepresentation.length() - 1 ) == ')'
              )
              {
                // Both ends are dropped together, so "(A and B)" becomes "A and B".
                childRepresentation = childRepresentation.substring( 1, childRepresentation.length() - 1 );
              }

            return childRepresentation;
          }
        catch (
          final TreeViewTree.NodeNotFoundException e1
        )
          {
            assert false: "Can not happen in a locally maintained tree";
          }

        return null;
      }


    /**
     * The root carries no user parameters.
     */
    @Override
    public boolean hasParameters()
      {
        return false;
      }



    /**
     * The root has no requirement of its own; it reports whatever the single child's subtree
     * requires.
     */
    @Override
    public SourceJobRequirementsType getJobBaseRequirements(
      final HostedRecipientConditionTree  tree,
      final String  nodeSeqNo
    )
      {
        try
          {
            final String childSeqNo = getChildSeqNo( tree, nodeSeqNo );
            final HostedRecipientConditionBase childNodeContent = (HostedRecipientConditionBase) tree.getNodeContent( childSeqNo );

            return childNodeContent.getJobBaseRequirements( tree, childSeqNo );
          }
        catch (
          final TreeViewTree.NodeNotFoundException e1
        )
          {
            assert false: "Can not happen in a locally maintained tree";
          }

        return null;
      }
  }
