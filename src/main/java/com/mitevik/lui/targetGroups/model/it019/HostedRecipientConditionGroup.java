/*
 * Represents one group node in a recipient filter condition tree, which combines the results of
 * its child nodes with AND, OR, NOT AND or NOT OR. The children are not held in fields of this
 * class; every method takes the tree and this group's own sequence number and reads the children
 * from there. isTrue walks those children in tree order and dispatches on their type: nested
 * groups recurse, plain condition nodes test the recipient, and any other content is evaluated as
 * a job-based node. The walk stops as soon as the result is decided. getLogicAsString and
 * getJobBaseRequirements walk the children in the same way to build a localized expression and a
 * combined source-job requirement. GroupType supplies the four modes, which also select the label,
 * the icon and the compare key.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.HostedRecipientsSourceJobBasedRecipientInfo;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.temporal.WeekFields;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class HostedRecipientConditionGroup extends HostedRecipientConditionBase
{
    private static final long serialVersionUID = 8652049964817005918L;

    /**
     * Combination mode of this group. It is compared by identity against the GroupType constants
     * throughout the class.
     */
    private GroupType mType;

    public HostedRecipientConditionGroup()
    {
        // A new group defaults to AND and has no parameter list.
        this(GroupType.AND, null);
    }

    public HostedRecipientConditionGroup(GroupType pType,
                                         HostedRecipientConditionTreeParameterList pParameterList)
    {

        // The base is built without a template; the parameter list is then applied through its
        // setter.
        super(null);

        mType = pType;
        setmParameterList(pParameterList);
    }

    public GroupType getmType()
    {
        return mType;
    }

    public void setmType(GroupType pType)
    {
        // A petrified object rejects changes, so this throws before anything is modified.
        if (ismPetrified()) throw new PetrificationException();

        // The changed flag is only raised on a real change, so setting the same mode again leaves
        // the object clean.
        if (mType != pType)
        {
            mType = pType;
            setChanged(true);
        }
    }

    public String getmType_String()
    {
        return mType.toString();
    }

    public void setmType_String(String pName)
    {
        // Resolves the mode from its registered name, for example "orConditionGroup" gives OR, and
        // then goes through setmType so the petrification and change rules still apply.
        setmType(GroupType.getTypeByName(pName));
    }

    public HostedRecipientConditionGroup(HostedRecipientConditionGroup pTemplate)
    {
        super(pTemplate);

        // Copying the reference is enough because GroupType values are shared constants.
        mType = pTemplate.mType;
    }

    @Override
    public String getCompareAttribute()
    {
        // The key is the type digit followed by this object's hashCode(); an OR group whose hash
        // is 12345 yields "112345". Two distinct groups of the same type therefore get different
        // keys whenever their hash codes differ.
        return mType.getCompareAttributePart() + hashCode();
    }

    /**
     * pTreeNodeSeqNo must be this group's own node in pConditionTree, because the children are
     * read from there. For an empty group the loop never runs, so AND gives true, NOT_AND false,
     * OR false and NOT_OR true.
     */
    public boolean isTrue(CacheScope pCacheScope,
                          TreeViewTree pConditionTree,
                          String pTreeNodeSeqNo,
                          UserColumns pUserColumns,
                          SendableHostedRecipient pRecipient,
                          int[] pIntParameters,
                          HostedRecipientsSourceJobBasedRecipientInfo pOriginatingJobRecipientInfo,
                          ListSubscriptionStateCache pListSubscriptionStateCache,
                          Connection pDBConnection,
                          ListservListTopics pListservListTopics,
                          WeekFields pWeekFields)
        throws InternalServerException, MessageForUserException
    {
        try
        {
            Iterator<String> iChildTreeNodeSeqNos = pConditionTree.getChildSeqNos(pTreeNodeSeqNo);
            // Only AND and NOT_AND take this branch; OR and NOT_OR are handled in the else branch
            // with the opposite start value.
            if (mType == GroupType.AND || mType == GroupType.NOT_AND)
            {
                boolean cont = true;
                // This short-circuits on the first false child. With children true, false, true
                // only the first two are evaluated and the result is false, so any database work
                // of later children is skipped.
                while (cont && iChildTreeNodeSeqNos.hasNext())
                {
                    String iCurrChildTreeNodeSeqNo = iChildTreeNodeSeqNos.next();
                    TreeViewNodeContent iCurrChild =
                        pConditionTree.getNodeContent(iCurrChildTreeNodeSeqNo);

                    // Nested groups receive their own sequence number and the full argument set,
                    // while plain nodes get only the recipient data. The last branch casts
                    // anything else to HostedRecipientJobBasedConditionNode, so other content
                    // types raise ClassCastException.
                    if (iCurrChild instanceof HostedRecipientConditionGroup)
                    {
                        cont = ((HostedRecipientConditionGroup) iCurrChild).isTrue(pCacheScope,
                                                                                   pConditionTree,
                                                                                   iCurrChildTreeNodeSeqNo,
                                                                                   pUserColumns,
                                                                                   pRecipient,
                                                                                   pIntParameters,
                                                                                   pOriginatingJobRecipientInfo,
                                                                                   pListSubscriptionStateCache,
                                                                                   pDBConnection,
                                                                                   pListservListTopics,
                                                                                   pWeekFields);
                    }
                    else if (iCurrChild instanceof HostedRecipientConditionNode)
                    {
                        try
                        {
                            cont = ((HostedRecipientConditionNode) iCurrChild).isTrue(pCacheScope,
                                                                                      pUserColumns,
                                                                                      pRecipient,
                                                                                      pIntParameters,
                                                                                      pListSubscriptionStateCache,
                                                                                      pDBConnection,
                                                                                      pListservListTopics,
                                                                                      pWeekFields);
                        }
                        catch (ZXObjectStoreException e)
                        {
                            // Object store failures are wrapped so callers only have to deal with
                            // InternalServerException.
                            throw new InternalServerException("Error evaluating condition child", e);
                        }
                    }
                    else
                    {
                        cont = ((HostedRecipientJobBasedConditionNode) iCurrChild).evaluate(pOriginatingJobRecipientInfo);
                    }
                }

                // Negation is applied after the loop, so NOT_AND is true as soon as at least one
                // child is false.
                if (mType == GroupType.NOT_AND)
                {
                    cont = !cont;
                }

                return cont;
            }
            else
            {
                boolean cont = false;
                // This short-circuits on the first true child. With children false, true, false
                // the third child is never evaluated.
                while (!cont && iChildTreeNodeSeqNos.hasNext())
                {
                    String iCurrChildTreeNodeSeqNo = iChildTreeNodeSeqNos.next();
                    TreeViewNodeContent iCurrChild =
                        pConditionTree.getNodeContent(iCurrChildTreeNodeSeqNo);

                    if (iCurrChild instanceof HostedRecipientConditionGroup)
                    {
                        cont = ((HostedRecipientConditionGroup) iCurrChild).isTrue(pCacheScope,
                                                                                   pConditionTree,
                                                                                   iCurrChildTreeNodeSeqNo,
                                                                                   pUserColumns,
                                                                                   pRecipient,
                                                                                   pIntParameters,
                                                                                   pOriginatingJobRecipientInfo,
                                                                                   pListSubscriptionStateCache,
                                                                                   pDBConnection,
                                                                                   pListservListTopics,
                                                                                   pWeekFields);
                    }
                    else if (iCurrChild instanceof HostedRecipientConditionNode)
                    {
                        try
                        {
                            cont = ((HostedRecipientConditionNode) iCurrChild).isTrue(pCacheScope,
                                                                                      pUserColumns,
                                                                                      pRecipient,
                                                                                      pIntParameters,
                                                                                      pListSubscriptionStateCache,
                                                                                      pDBConnection,
                                                                                      pListservListTopics,
                                                                                      pWeekFields);
                        }
                        catch (ZXObjectStoreException e)
                        {
                            throw new InternalServerException("Error evaluating condition child", e);
                        }
                    }
                    else
                    {
                        cont = ((HostedRecipientJobBasedConditionNode) iCurrChild).evaluate(pOriginatingJobRecipientInfo);
                    }
                }

                // NOT_OR is true only when no child was true, which includes an empty group.
                if (mType == GroupType.NOT_OR)
                {
                    cont = !cont;
                }

                return cont;
            }



        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            // A missing node is treated as impossible. With assertions disabled the group
            // evaluates to false, so the recipient does not match.
            assert false : "Can not happen because the tree is a local clone";
            return false; // will never happen
        }
        catch (SQLException e)
        {
            // SQL errors raised while a child runs are wrapped here rather than inside each
            // branch.
            throw new InternalServerException("Error evaluating condition", e);
        }
    }

    @Override
    public String getLogicAsString(HostedRecipientConditionTree pConditionTree,
                                   String pTreeNodeSeqNo,
                                   UserColumns pUserColumns,
                                   ResourceBundle pLocaleSpecificText)
    {
        try
        {
            // Builds text such as "(a AND b)" or "NOT (a OR b)", using the bundle's words for AND,
            // OR and NOT. An empty group gives "()".
            Iterator<String> iChildTreeNodeSeqNos = pConditionTree.getChildSeqNos(pTreeNodeSeqNo);

            StringBuilder iChildConditionsString = new StringBuilder();

            while (iChildTreeNodeSeqNos.hasNext())
            {
                String iCurrChildTreeNodeSeqNo = iChildTreeNodeSeqNos.next();
                HostedRecipientConditionBase iCurrChild =
                    (HostedRecipientConditionBase) pConditionTree.getNodeContent(iCurrChildTreeNodeSeqNo);

                // The child's text is built before the inclusion check, so even a childless
                // subgroup is rendered before it is discarded.
                String iCurrChildConditionString =
                    iCurrChild.getLogicAsString(pConditionTree,
                                                iCurrChildTreeNodeSeqNo,
                                                pUserColumns,
                                                pLocaleSpecificText);
                // Leaf nodes are always included, and subgroups only when they have children, so
                // empty nested groups leave no "()" fragment in the output.
                if (iCurrChild instanceof HostedRecipientConditionNode
                    || iCurrChild instanceof HostedRecipientJobBasedConditionNode
                    || pConditionTree.hasChildren(iCurrChildTreeNodeSeqNo))
                {
                    // OK, we want to add that (group or valid node)

                    if (iChildConditionsString.length() > 0)
                    {
                        // There are previous condition entries
                        if (mType == GroupType.NOT_AND || mType == GroupType.AND)
                        {
                            iChildConditionsString.append(' ')
                                                  .append(pLocaleSpecificText.getString("targetGroups.msg.conditionAND"))
                                                  .append(' ')
                                                  .append(iCurrChildConditionString);
                        }
                        else
                        {
                            iChildConditionsString.append(' ')
                                                  .append(pLocaleSpecificText.getString("targetGroups.msg.conditionOR"))
                                                  .append(' ')
                                                  .append(iCurrChildConditionString);
                        }
                    }
                    else
                    {
                        // No previous entries
                        iChildConditionsString.append(iCurrChildConditionString);
                    }
                }
            }

            // Negated types put the localized NOT word outside the parentheses.
            if (mType == GroupType.NOT_AND || mType == GroupType.NOT_OR)
            {
                return pLocaleSpecificText.getString("targetGroups.msg.conditionNOT")
                       + " ("
                       + iChildConditionsString + ")";
            }
            else
            {
                return "(" + iChildConditionsString + ")";
            }
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            assert false : "Can not happen in a locally maintained tree";
            // With assertions disabled this returns null to the caller.
            return null; // will never happen
        }
    }

    @Override
    public boolean hasParameters()
    {
        // The group itself carries no parameters; any parameters live in its child conditions.
        return false;
    }

    @Override
    public SourceJobRequirementsType getJobBaseRequirements(HostedRecipientConditionTree pConditionTree,
                                                            String pTreeNodeSeqNo)
    {
        try
        {
            Iterator<String> iChildTreeNodeSeqNos = pConditionTree.getChildSeqNos(pTreeNodeSeqNo);

            // An empty group requires no job. Each child's requirement is merged through
            // getCombinedType, in tree order.
            SourceJobRequirementsType iCurrType = SourceJobRequirementsType.NO_JOB;

            // The loop ends early once the combined value is OPEN_UP_AND_CLICK_JOB, and the
            // remaining children are not examined.
            while (iChildTreeNodeSeqNos.hasNext()
                   && iCurrType != SourceJobRequirementsType.OPEN_UP_AND_CLICK_JOB)
            {
                String iCurrChildTreeNodeSeqNo = iChildTreeNodeSeqNos.next();
                HostedRecipientConditionBase iCurrChild =
                    (HostedRecipientConditionBase) pConditionTree.getNodeContent(iCurrChildTreeNodeSeqNo);

                iCurrType = SourceJobRequirementsType.getCombinedType(iCurrType,
                                                                      iCurrChild.getJobBaseRequirements(pConditionTree,
                                                                                                        iCurrChildTreeNodeSeqNo));
            }

            return iCurrType;
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            assert false : "Can not happen in a locally maintained tree";
            // With assertions disabled, a missing node yields null instead of a requirement.
            return null; // will never happen
        }

    }

    @Override
    public String getmLabel(ResourceBundle pLocaleSpecificMessages)
    {
        // Any mode that matches none of the first three checks falls through to the NOT OR label.
        if (mType == GroupType.AND)
        {
            return pLocaleSpecificMessages.getString("targetGroups.msg.conditionGroupAnd");
        }
        else if (mType == GroupType.OR)
        {
            return pLocaleSpecificMessages.getString("targetGroups.msg.conditionGroupOr");
        }
        else if (mType == GroupType.NOT_AND)
        {
            return pLocaleSpecificMessages.getString("targetGroups.msg.conditionGroupNotAnd");
        }
        else
        {
            return pLocaleSpecificMessages.getString("targetGroups.msg.conditionGroupNotOr");
        }
    }

    /**
     * A group may be copied alone or with its subtree, may be moved, and always accepts further
     * children.
     */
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

    public boolean isNodeCapableOfMoreChildren()
    {
        return true;
    }

    public void validateConsistencyWithParentContent(TreeViewNodeContent pPredecessorNodeContent)
        throws TreeViewNode.ChildInvalidInParentException
    {
        // A group may only sit directly under the root condition or under another group. Any other
        // parent is rejected with ChildInvalidInParentException.
        if (!(pPredecessorNodeContent instanceof HostedRecipientRootCondition)
            && !(pPredecessorNodeContent instanceof HostedRecipientConditionGroup))
        {
            throw new TreeViewNode.ChildInvalidInParentException(pPredecessorNodeContent);
        }
    }

    public int getOrderValue()
    {
        return 0;
    }

    public String getImageKey(TreeViewState pTreeViewState, String pSeqNo)
    {
        // The suffix defaults to "And"; NOT_OR, for example, yields "svg:hosted.conditionNotOr".
        String iImageKey = "And";

        if (mType == GroupType.OR)
        {
            iImageKey = "Or";
        }
        else if (mType == GroupType.NOT_AND)
        {
            iImageKey = "NotAnd";
        }
        else if (mType == GroupType.NOT_OR)
        {
            iImageKey = "NotOr";
        }

        return "svg:hosted.condition" + iImageKey;
    }

    public void deleteReferencedObjects(HttpSession pHttpSession)
        throws InternalServerException,
               TreeViewNode.InnerContentException
    {
    }


    /**
     * Named modes built on BaseType. All code here compares modes with ==, so instances must come
     * from these constants or getTypeByName. A freshly constructed GroupType("andConditionGroup")
     * would not equal AND.
     */
    public static class GroupType extends BaseType
    {
        private static final long serialVersionUID = -3562500837469146034L;

        public static final GroupType AND = new GroupType("andConditionGroup");
        public static final GroupType OR = new GroupType("orConditionGroup");
        public static final GroupType NOT_AND = new GroupType("notAndConditionGroup");
        public static final GroupType NOT_OR = new GroupType("notOrConditionGroup");

        public GroupType(String pName)
        {
            super(pName);
        }

        public static GroupType getTypeByName(String pTypeName)
        {
            // Delegates the name lookup to BaseType, keyed by this class.
            return (GroupType) BaseType.getTypeByName(GroupType.class,
                                                      pTypeName);
        }

        public String getCompareAttributePart()
        {
            // Maps each mode to one digit for the compare key. Anything other than AND, OR or
            // NOT_AND maps to "3".
            if (this == AND)
            {
                return "0";
            }
            else if (this == OR)
            {
                return "1";
            }
            else if (this == NOT_AND)
            {
                return "2";
            }
            else
            {
                return "3";
            }
        }

        public boolean isNegated()
        {
            // True for the two modes whose combined result is inverted.
            return this == NOT_AND || this == NOT_OR;
        }
    }

}
