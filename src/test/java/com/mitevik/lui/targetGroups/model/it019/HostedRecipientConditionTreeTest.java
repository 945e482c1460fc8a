package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lui.hosted.model.HostedRecipientConditionScanSeqNosInResultSetOperand;
import com.mitevik.lui.hosted.model.it019.SingleValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionSubscribedToList;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.recipients.model.HostedRecipientsSourceJobBasedRecipientInfo;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A target group's condition tree, as a dataset source builds it, picks the recipients whose field
 * values meet the conditions of its filter group (AND: all of them, OR: one of them).
 */
class HostedRecipientConditionTreeTest {

    @Test
    void filterGroupSelectsRecipientsByTheirFieldValues() throws Exception {
        UserColumns columns = new UserColumns();
        columns.addElementForEdit(new UserColumnDefinition("EMAIL", "E-mail", UserColumnDataType.STRING, UserColumnInputType.REQUIRED));
        columns.addElementForEdit(new UserColumnDefinition("AGE", "Age", UserColumnDataType.LONG, UserColumnInputType.OPTIONAL));

        HostedRecipientConditionTreeParameterList parameters = new HostedRecipientConditionTreeParameterList();
        DatasetMembersSource source = new DatasetMembersSource(parameters);
        // follow-up job on a fixed list: the user conditions' group is the root's only child
        source.prepareEmptyConditionTree(parameters, true);
        HostedRecipientConditionTree tree = source.getmConditionTree();
        String filterGroup = tree.getRootChildSeqNo();

        HostedRecipientConditionValueOperand eighteen = new HostedRecipientConditionNumberValueOperand().setStringInput("18");
        addCondition(tree, filterGroup, columns, 1, HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL, eighteen, source);
        HostedRecipientConditionValueOperand domain = new HostedRecipientConditionStringValueOperand().setStringInput("@EXAMPLE.org");
        addCondition(tree, filterGroup, columns, 0, HostedRecipientConditionNode.OperatorType.ENDS_WITH_STRING, domain, source);

        SendableHostedRecipient adult = recipient("ann@example.org", 30L);
        SendableHostedRecipient minor = recipient("bob@example.org", 12L);
        SendableHostedRecipient elsewhere = recipient("cid@example.com", 40L);
        SendableHostedRecipient noAge = recipient("dan@example.org", null);

        assertEquals(Arrays.asList(true, false, false, false), evaluate(tree, columns, adult, minor, elsewhere, noAge));
        // a condition pasted onto another condition, which takes no children, stays in its filter group
        Iterator<String> conditions = tree.getChildSeqNos(filterGroup);
        String first = conditions.next();
        String second = conditions.next();
        assertThrows(TreeViewNode.AddChildNotSupportedException.class, () -> tree.moveNode(first, second, true, null));
        assertEquals(Arrays.asList(true, false, false, false), evaluate(tree, columns, adult, minor, elsewhere, noAge));

        ((HostedRecipientConditionGroup) tree.getNodeContent(filterGroup)).setmType(HostedRecipientConditionGroup.GroupType.OR);
        assertEquals(Arrays.asList(true, true, true, true), evaluate(tree, columns, adult, minor, elsewhere, noAge));
        assertFalse(tree.isTrue(null, columns, recipient("eve@example.com", 5L), null, null, null, null, null, null));
    }

    @Test
    void subscribersFilterOfATargetGroupKeepsItsSubscribedToListCondition() throws Exception {
        UserColumns columns = new UserColumns();
        columns.addElementForEdit(new UserColumnDefinition("EMAIL", "E-mail", UserColumnDataType.STRING, UserColumnInputType.REQUIRED));
        HostedRecipientConditionTreeParameterList parameters = new HostedRecipientConditionTreeParameterList();
        DatasetMembersSource source = new DatasetMembersSource(parameters);
        source.prepareEmptyConditionTree(parameters, true);
        HostedRecipientConditionTree tree = source.getmConditionTree();
        // the target group wizard's finish page builds the tree from the filter without a connection
        new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, new ZUserColumnsInfo(columns),
                new SubscribersFilterConditionSubscribedToList("7", "Offers", false)).addConditionNodesToTree(tree, null, null, -1L);
        Iterator<String> conditions = tree.getChildSeqNos(tree.getUserConditionParentSeqNo());
        HostedRecipientConditionNode node = (HostedRecipientConditionNode) tree.getNodeContent(conditions.next());
        assertEquals(HostedRecipientConditionNode.OperatorType.RECORD_FOR_LIST_FOUND, node.getmOperator());
        assertEquals("7", ((HostedRecipientConditionSubscribedToListOperand) node.getmRightHandOperand()).getmListSeqNo());
    }

    @Test
    void copiedTreeFindsTheSubscribersThatItsOriginalHasReadFromTheQuery() throws Exception {
        UserColumns columns = new UserColumns();
        columns.addElementForEdit(new UserColumnDefinition("EMAIL", "E-mail", UserColumnDataType.STRING, UserColumnInputType.REQUIRED));
        HostedRecipientConditionTreeParameterList parameters = new HostedRecipientConditionTreeParameterList();
        DatasetMembersSource source = new DatasetMembersSource(parameters);
        source.prepareEmptyConditionTree(parameters, true);
        HostedRecipientConditionTree tree = source.getmConditionTree();
        // the subscribers 3, 7 and 12 as a filter condition's query gives them (each row goes before those inserted so far)
        CachedRowSet seqNos = RowSetProvider.newFactory().createCachedRowSet();
        RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
        meta.setColumnCount(1);
        meta.setColumnType(1, Types.INTEGER);
        seqNos.setMetaData(meta);
        for (int seqNo : new int[] {12, 7, 3}) {
            seqNos.moveToInsertRow();
            seqNos.updateInt(1, seqNo);
            seqNos.insertRow();
            seqNos.moveToCurrentRow();
        }
        seqNos.beforeFirst();
        // true == "subscriber among the rows", as the filter conditions build it
        HostedRecipientConditionNode node = new HostedRecipientConditionNode(columns);
        HostedRecipientConditionBooleanOperand trueOperand = new HostedRecipientConditionBooleanOperand();
        trueOperand.setmBooleanValue(true);
        node.setmLeftHandOperand(trueOperand);
        node.setmOperator(HostedRecipientConditionNode.OperatorType.EQUAL);
        node.setmRightHandOperand(new HostedRecipientConditionScanSeqNosInResultSetOperand(seqNos, "scan"));
        tree.createNode(tree.getRootChildSeqNo(), node);
        HostedRecipientConditionTree copy = (HostedRecipientConditionTree) tree.clone();

        assertTrue(tree.isTrue(null, columns, subscriber(12L), null, null, null, null, null, null));
        assertTrue(copy.isTrue(null, columns, subscriber(7L), null, null, null, null, null, null));
        assertFalse(copy.isTrue(null, columns, subscriber(8L), null, null, null, null, null, null));
    }

    @Test
    void notAnySharingClicksLeavesOutARecipientWhoClickedASharingLink() throws Exception {
        HostedRecipientJobBasedConditionNode node = new HostedRecipientJobBasedConditionNode();
        node.setmTrackBehavior(HostedRecipientJobBasedConditionNode.TrackBehaviorType.NOT_ANY_SHARING_CLICKS);
        // a recipient of the source job who clicked one of its sharing links and triggered no action
        HostedRecipientsSourceJobBasedRecipientInfo sharer = new HostedRecipientsSourceJobBasedRecipientInfo(7L, null, new long[0], new long[] {1L}) {
            @Override
            public boolean isRecipientOfSourceJob() {
                return true;
            }

            @Override
            public boolean isAnySharingClickGeneratedForRecipient(long[] pURLRefs, String pURLParameterName) {
                return true;
            }

            @Override
            public boolean isAllActionsGeneratedForRecipient(long[] pActionRefs, String pActionParameterName) {
                return false;
            }
        };
        assertFalse(node.evaluate(sharer));
    }

    @Test
    void optionalSelectionListParameterLeftUnselectedShowsNoValue() {
        // a parameter of a condition on a single selection list field, its optional choice reset
        HostedRecipCondParamDBSelectionListSingleValueV2 country = new HostedRecipCondParamDBSelectionListSingleValueV2(
                new HostedRecipientConditionTreeParameterList(), "country", null, new SingleValueSelectionListSource(), false);
        country.resetValue();
        assertNull(country.getmDisplayTextForValue(null));
    }

    /** Adds "column operator value" to the group and validates it as the target group editor does. */
    private static void addCondition(HostedRecipientConditionTree tree, String group, UserColumns columns, int columnIndex,
            HostedRecipientConditionNode.OperatorType operator, HostedRecipientConditionValueOperand value,
            DatasetMembersSource source) throws Exception {
        HostedRecipientConditionNode node = new HostedRecipientConditionNode(columns);
        HostedRecipientConditionFieldOperand field = new HostedRecipientConditionFieldOperand();
        field.setmColIndex(columnIndex);
        node.setmLeftHandOperand(field);
        node.setmOperator(operator);
        node.setmRightHandOperand(value);
        node.setmParameterList(((HostedRecipientConditionBase) tree.getNodeContent(group)).getmParameterList());
        assertNull(node.validateAndPopulate(null, false, source));
        tree.createNode(group, node);
    }

    private static SendableHostedRecipient recipient(String email, Long age) {
        return new SendableHostedRecipient(new Vector<Object>(Arrays.asList(email, age)), new Vector<Object>(), -1, 2);
    }

    private static SendableHostedRecipient subscriber(long seqNo) {
        return new SendableHostedRecipient(new Vector<Object>(Arrays.asList("ann@example.org")), new Vector<Object>(Arrays.asList(seqNo)), -1, 1);
    }

    private static Vector<Boolean> evaluate(HostedRecipientConditionTree tree, UserColumns columns,
            SendableHostedRecipient... recipients) throws Exception {
        Vector<Boolean> result = new Vector<>();
        for (SendableHostedRecipient r : recipients) {
            result.add(tree.isTrue(null, columns, r, null, null, null, null, null, null));
        }
        return result;
    }
}
