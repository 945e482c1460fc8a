/*
 * Turns a demographics report selection (the chosen columns plus the indexes of the chosen result
 * bars) into a target group whose condition tree matches the recipients behind those bars. Both
 * public builders work the same way. A ListContainer dataset gets a dataset-members target group
 * and any other dataset a hosted-recipient-list target group. Each builder then finds the
 * demographics condition group in the new source's tree, registers this object as its demographics
 * condition unless told not to, and adds one condition node per selected value through
 * addConditionNode. The multi-column builder reads mSelectedResultBarIndexes, so that field must
 * be set before it is called.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportViewData;
import com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportViewData.ZDemographicGroup;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.SecondaryColumn;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.SecondaryColumns;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.SelectionListEntryForUpdate;
import com.mitevik.lui.hosted.model.it019.SingleValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.parser.SecondaryValueHandler;
import com.mitevik.lui.report.model.SubscriberDemographicsReportResult;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBooleanOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFieldOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNumberValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSingleListEntryOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionStringValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Object holding the selected columns of a subscriber demographics report
 * and a subset of the result bars of the report based on those columns.
 *
 */
public class HostedObjectDemographicsCondition
    extends PetrifiableModelBean
    implements ChangeAware
{
    private static final long serialVersionUID = 1746385486549549274L;

    /**
     * The selected result bar indexes.
     */
    private int[] mSelectedResultBarIndexes;
    
    /**
     * The selected columns.
     */
    private String[] mSelectedColumns;

    /**
     * changed flag.
     */
    private boolean mChanged;

    /**
     * Constructor.
     */
    public HostedObjectDemographicsCondition()
    {
        // Both arrays start null and the changed flag starts false;
        // createTargetGroupFromDemographicsSelection fails on a null bar index array, so callers
        // set it first.
        super();
    }
    
    /**
     * Copies both arrays into fresh arrays, so later writes into the source's arrays don't reach
     * this object; the changed flag is not copied and starts false.
     */
    public HostedObjectDemographicsCondition(HostedObjectDemographicsCondition source)
    {
        // A null array in the source stays null here instead of becoming an empty array.
        if (source.mSelectedResultBarIndexes != null)
        {
            mSelectedResultBarIndexes = new int[source.mSelectedResultBarIndexes.length];
            System.arraycopy(source.mSelectedResultBarIndexes, 0, mSelectedResultBarIndexes, 0, source.mSelectedResultBarIndexes.length);
        }
        if (source.mSelectedColumns != null)
        {
            mSelectedColumns = new String[source.mSelectedColumns.length];
            System.arraycopy(source.mSelectedColumns, 0, mSelectedColumns, 0, source.mSelectedColumns.length);
        }
    }

    /**
     * Sets the result bar indexes property.
     *
     * @param selectedResultBarIndexes
     *        the new selected result value contdition indexes
     */
    public void setmSelectedResultBarIndexes(
        int[] selectedResultBarIndexes
        )
    {
        // Arrays.equals compares contents and treats two nulls as equal, so replacing [1, 2] with
        // a new [1, 2] leaves mChanged as it was; only a real difference stores the new array (by
        // reference) and marks the change.
        if (!Arrays.equals(mSelectedResultBarIndexes, selectedResultBarIndexes))
        {
            mSelectedResultBarIndexes = selectedResultBarIndexes;
            mChanged = true;
        }
    }

    /**
     * Gets the result bar indexes property.
     *
     * @return Returns the selected result bar indexes.
     */
    public int[] getmSelectedResultBarIndexes()
    {
        // Returns the stored array itself, so writes into it do not set the changed flag.
        return mSelectedResultBarIndexes;
    }
    
    /**
     * Gets the selected columns property.
     *
     * @return Returns the selected columns.
     */
    public String[] getmSelectedColumns()
    {
        return mSelectedColumns;
    }
    
    /**
     * Unlike the bar index setter, this stores the array without comparing it and never touches
     * the changed flag.
     */
    public void setmSelectedColumns(String[] aColumns) {
        mSelectedColumns = aColumns;
    }

    /**
     * Creates a target group from a single-field demographics selection
     *
     * @param pSession
     *        the HttpSession object to extract user/login info, user preferences from
     * @param pReport
     *        the single-field demographics report data
     * @param pDataset
     *        the dataset the report was created against
     * @param pSuppressCondition
     *        if <code>true</code>, only the columns will be set in the target group and not the condition
     * @return the created target group
     * @throws InternalServerException to be thrown if unexpected situations come up
     * @throws SelectedDatasetIncompleteException   "    "
     * @throws SelectedHostedListIncompleteException
     * @throws SQLException
     */
    public TargetGroupWithParameters createTargetGroupFromSingleFieldDemographicsSelection(
        HttpSession pSession, 
        SingleFieldDemographicsReportViewData pReport,
        HostedObjectBase pDataset,
        boolean pSuppressCondition
        ) 
            throws InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException, HostedRecipientListSource.SelectedHostedListIncompleteException, SQLException
    {
        // Assigned in both branches below, depending on whether the dataset is a ListContainer.
        TargetGroupWithParameters result;
        GeneralInfo generalInfo = new GeneralInfo();
        // In the ListContainer branch this stays null when no child of the first root child is a
        // condition group.
        String demographicsConditionNodeSeqNo = null;
        try
        {
            
            DatasetMembersSource datasetMembersSource = null;
            HostedRecipientConditionTree conditionTree = null;
            SubscribersFilterConditionGroup listSearchCondition = null;

            // Indexes below the size of the report's value distribution select a regular bar;
            // larger ones select an entry of the "other" bucket.
            final int[] valueIndexes = pReport.getSelectedResultValueIndexes();
            // Any dataset that is not a ListContainer is cast to HostedListBase in the else
            // branch.
            if (pDataset instanceof ListContainer)
            {
                result = new TargetGroupDatasetMembers(generalInfo);
                ((TargetGroupDatasetMembers) result).setmHeaders(ListContainer.determineHeaders((ListContainer) pDataset, null));
                datasetMembersSource = (DatasetMembersSource) result.getSource();
                conditionTree = datasetMembersSource.getmConditionTree();
                // For dataset members, the root's first child is a container; the demographics
                // group is the first HostedRecipientConditionGroup among that container's
                // children.
                String demographicsConditionParentNodeSeqNo = conditionTree.getChildSeqNos(conditionTree.getmRootSeqNo()).next();
                Iterator<String> conditionNodeSeqNos = conditionTree.getChildSeqNos(demographicsConditionParentNodeSeqNo);
                while (conditionNodeSeqNos.hasNext())
                {
                    String nodeSeqNo = conditionNodeSeqNos.next();
                    if (conditionTree.getNodeContent(nodeSeqNo) instanceof HostedRecipientConditionGroup)
                    {
                        demographicsConditionNodeSeqNo = nodeSeqNo;
                        break;
                    }
                }
                // The dataset is defined only after the demographics node has been located in the
                // freshly created tree.
                datasetMembersSource.defineDataset((ListContainer) pDataset);
                // The second column is the literal "{COUNT}", paired with the single report
                // column.
                setmSelectedColumns(new String[]{pReport.getSelectedColumnName(), "{COUNT}"});
                setmSelectedResultBarIndexes(valueIndexes);
                // The bar index setter may have just set the flag; clearing it makes this freshly
                // built selection start unchanged.
                setChanged(false);
                if (!pSuppressCondition)
                {
                    // Registers this object itself, not a copy, so later changes to its columns or
                    // bar indexes are seen by the source.
                    datasetMembersSource.setmDemographicsCondition(this);
                }
                listSearchCondition = datasetMembersSource.getCustomSearchCondition();
            }
            else
            {
                // The boolean tells the target group whether the dataset is a listserv list.
                result = new TargetGroupHostedRecipientList(generalInfo, pDataset instanceof HostedListservList);
                ((TargetGroupHostedRecipientList) result).setmHeaders(HostedListBase.determineHeaders((HostedListBase) pDataset, null, false, true));
                HostedRecipientListSource listMembersSource = (HostedRecipientListSource) result.getSource();
                conditionTree = listMembersSource.getmConditionTree();
                // For hosted lists, the demographics group is the root's first child itself, with
                // no container level between.
                demographicsConditionNodeSeqNo = conditionTree.getChildSeqNos(conditionTree.getmRootSeqNo()).next();
                listMembersSource.defineHostedList((HostedListBase) pDataset);
                setmSelectedColumns(new String[]{pReport.getSelectedColumnName(), "{COUNT}"});
                setmSelectedResultBarIndexes(valueIndexes);
                setChanged(false);
                if (!pSuppressCondition)
                {
                    listMembersSource.setmDemographicsCondition(this);
                }
                listSearchCondition = listMembersSource.getCustomSearchCondition();
            }
            
            // Every new target group starts with an empty parameter list.
            result.setmParameterSettings(new HostedRecipientConditionTreeParameterList());

            // apply the user's time zone preferences to the list search condition
            if (listSearchCondition != null)
            {
                listSearchCondition.applyTimeZoneUserPreferences(pSession);
            }

            // now we create a condition for each value contained in the demographics report, one for each data bar selected
            User user = (User) pSession.getAttribute(User.SESSION_KEY);
            // The first vector holds the regular bars and the second the values folded into the
            // "other" bar, in index order after the regular ones.
            @SuppressWarnings("unchecked") Vector<ZDemographicGroup> data = pReport.getColumnValueDistribution();
            @SuppressWarnings("unchecked") Vector<ZDemographicGroup> other = pReport.getValuesInOtherBucket();
            // More than one selected bar switches the group to OR, so a recipient matching any bar
            // qualifies; with a single bar the group type is left as created, and an empty index
            // array fails at valueIndexes[0].
            if (valueIndexes.length > 1)
            {
                // for multiple bars, apply an OR condition for multiple bars
                ((HostedRecipientConditionGroup) conditionTree.getNodeContent(demographicsConditionNodeSeqNo)).setmType(HostedRecipientConditionGroup.GroupType.OR);

                for (int i : valueIndexes)
                {
                    ZDemographicGroup demographicGroup  = null;
                    // Example: with 5 regular bars, index 6 is past the end and reads
                    // other.elementAt(1).
                    if (i >= data.size())
                    {
                        // "other" bar selected
                    }
                    else
                    {
                        demographicGroup = data.elementAt(i);
                    }
                    // A regular bar whose element is null gives a null value, which
                    // addConditionNode turns into an EMPTY condition.
                    String value = i >= data.size() ? other.elementAt(i - data.size()).mProfileValue : (demographicGroup == null ? null : demographicGroup.mProfileValue);
                    // The report's joined user columns resolve the column name to an index for the
                    // field operand.
                    addConditionNode(conditionTree, demographicsConditionNodeSeqNo, pReport.getJoinedUserColumns(), user, value, pReport.getSelectedColumnName());
                }
            }
            else
            {
                final int valueIndex = valueIndexes[0];
                ZDemographicGroup field;
                String value = null;
                if (valueIndex >= data.size())
                {
                    // "other" bar selected
                    field = null;
                }
                else
                {
                    field = data.elementAt(valueIndex);
                    value = field == null ? null : field.mProfileValue;
                }
                // Only the "other" case reaches this lookup, using the same offset as above: index
                // minus the number of regular bars.
                if (value == null && valueIndex >= data.size())
                {
                    value = other.elementAt(valueIndex - data.size()).mProfileValue;
                }

                addConditionNode(conditionTree, demographicsConditionNodeSeqNo, pReport.getJoinedUserColumns(), user, value, pReport.getSelectedColumnName());
            }
        }
        catch (TreeViewTree.NodeNotFoundException ex)
        {
            // The node sequence numbers come from the tree itself, so a missing node is treated as
            // an internal failure.
            throw new Error("not supposed to happen", ex);
        }

        return result;
    }

    /**
     * Creates a target group from a demographics report selection.
     *
     * @param pSession
     *        the HttpSession object to extract user/login info, user preferences from
     * @param pReport
     *        the subscriber demographics report result
     * @param pDataset
     *        the dataset the report was created against
     * @param pSuppressCondition
     *        if <code>true</code>, only the columns will be set in the target group and not the condition
     * @return the created target group
     * @throws InternalServerException to be thrown if unexpected situations come up
     * @throws SelectedDatasetIncompleteException   "    "
     * @throws SelectedHostedListIncompleteException
     * @throws SQLException
     */
    public TargetGroupWithParameters createTargetGroupFromDemographicsSelection(
        HttpSession pSession, 
        SubscriberDemographicsReportResult pReport,
        HostedObjectBase pDataset,
        boolean pSuppressCondition
        ) 
            throws InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException, HostedRecipientListSource.SelectedHostedListIncompleteException, SQLException
    {
        TargetGroupWithParameters result;
        GeneralInfo generalInfo = new GeneralInfo();
        String demographicsConditionNodeSeqNo = null;
        try
        {
            // Takes the report's column array by reference, without comparing it and without
            // setting the changed flag.
            mSelectedColumns = pReport.getmSelectedColumns();

            // The joined columns of the dataset are used to map report column names to column
            // indexes.
            final UserColumns userColumns = HostedUtil.joinUserColumns(pDataset);
          
            DatasetMembersSource datasetMembersSource = null;
            HostedRecipientConditionTree conditionTree = null;
            SubscribersFilterConditionGroup listSearchCondition = null;

            if (pDataset instanceof ListContainer)
            {
                result = new TargetGroupDatasetMembers(generalInfo);
                ((TargetGroupDatasetMembers) result).setmHeaders(ListContainer.determineHeaders((ListContainer) pDataset, null));
                datasetMembersSource = (DatasetMembersSource) result.getSource();
                conditionTree = datasetMembersSource.getmConditionTree();
                // Same lookup as in the single-field builder: the demographics group is the first
                // condition group under the root's first child.
                String demographicsConditionParentNodeSeqNo = conditionTree.getChildSeqNos(conditionTree.getmRootSeqNo()).next();
                Iterator<String> conditionNodeSeqNos = conditionTree.getChildSeqNos(demographicsConditionParentNodeSeqNo);
                while (conditionNodeSeqNos.hasNext())
                {
                    String nodeSeqNo = conditionNodeSeqNos.next();
                    if (conditionTree.getNodeContent(nodeSeqNo) instanceof HostedRecipientConditionGroup)
                    {
                        demographicsConditionNodeSeqNo = nodeSeqNo;
                        break;
                    }
                }
                datasetMembersSource.defineDataset((ListContainer) pDataset);
                if (!pSuppressCondition)
                {
                    datasetMembersSource.setmDemographicsCondition(this);
                }
                listSearchCondition = datasetMembersSource.getCustomSearchCondition();
            }
            else
            {
                result = new TargetGroupHostedRecipientList(generalInfo, pDataset instanceof HostedListservList);
                ((TargetGroupHostedRecipientList) result).setmHeaders(HostedListBase.determineHeaders((HostedListBase) pDataset, null, false, true));
                HostedRecipientListSource listMembersSource = (HostedRecipientListSource) result.getSource();
                conditionTree = listMembersSource.getmConditionTree();
                // For hosted lists, the root's first child is the demographics group itself.
                demographicsConditionNodeSeqNo = conditionTree.getChildSeqNos(conditionTree.getmRootSeqNo()).next();
                listMembersSource.defineHostedList((HostedListBase) pDataset);
                if (!pSuppressCondition)
                {
                    listMembersSource.setmDemographicsCondition(this);
                }
                listSearchCondition = listMembersSource.getCustomSearchCondition();
            }
       
            // Every new target group starts with an empty parameter list.
            result.setmParameterSettings(new HostedRecipientConditionTreeParameterList());

            // apply the user's time zone preferences to the list search condition
            if (listSearchCondition != null)
            {
                listSearchCondition.applyTimeZoneUserPreferences(pSession);
            }

            // now we create a condition for each value contained in the demographics report, one for each data bar selected
            User user = (User) pSession.getAttribute(User.SESSION_KEY);
            // Each bar index selects a row of getmTop100Profiles, holding one value per selected
            // column; several bars make the demographics group an OR.
            if (mSelectedResultBarIndexes.length > 1)
            {
                // for multiple bars, apply an OR condition for multiple bars
                ((HostedRecipientConditionGroup) conditionTree.getNodeContent(demographicsConditionNodeSeqNo)).setmType(HostedRecipientConditionGroup.GroupType.OR);
                for (int selectedBarIndex : mSelectedResultBarIndexes)
                {
                    String[] barProfiles = pReport.getmTop100Profiles()[selectedBarIndex];
                    // A bar built from several column values gets its own child group, so its
                    // values stay together as one alternative under the OR group.
                    if (barProfiles.length > 1)
                    {
                        // for bars with multiple column values selected, put them into a nested condition group
                        String groupNodeSeqNo = conditionTree.createNode(demographicsConditionNodeSeqNo, new HostedRecipientConditionGroup());
                        addConditionsForSelectedDataBar(conditionTree, groupNodeSeqNo, userColumns, user, barProfiles, pReport);
                    }
                    else
                    {
                        // for data bars with only one selected column value, don't apply a condition group (append them instead to the top-level demographics condition)
                        addConditionsForSelectedDataBar(conditionTree, demographicsConditionNodeSeqNo, userColumns, user, barProfiles, pReport);
                    }
                }
            }
            else
            {
                // A single bar adds its values straight into the demographics group, whose type is
                // left as created.
                addConditionsForSelectedDataBar(conditionTree, demographicsConditionNodeSeqNo, userColumns, user, pReport.getmTop100Profiles()[mSelectedResultBarIndexes[0]], pReport);
            }
        }
        catch (TreeViewTree.NodeNotFoundException ex)
        {
            // Nodes come from the tree just built, so none of these tree exceptions is expected;
            // each is wrapped in an Error.
            throw new Error("not supposed to happen", ex);
        }
        catch (TreeViewNode.ChildInvalidInParentException ex)
        {
            throw new Error("not supposed to happen", ex);
        }
        catch (TreeViewNode.AddChildNotSupportedException ex)
        {
            throw new Error("not supposed to happen", ex);
        }

        return result;
    }
    
    /**
     * Pairs position i of the bar's values with the report's i-th column name and adds one
     * condition node for each pair; for example, values ["DE", "F"] with columns Country and
     * Gender give two nodes under the parent.
     */
    private static void addConditionsForSelectedDataBar(HostedRecipientConditionTree conditionTree, String parentNodeSeqNo, 
        UserColumns pUserColumns, CacheScope pUser, String[] profiles, SubscriberDemographicsReportResult pReport
        ) 
            throws SQLException, InternalServerException
    {
        for (int i = 0 ; i < profiles.length ; i++)
        {
            String columnName = pReport.getProfileValueColumnName(i);
            addConditionNode(conditionTree, parentNodeSeqNo, pUserColumns, pUser, profiles[i], columnName);
        }
    }

    /**
     * Adds one condition node comparing a user column with a value. Nothing is added when the
     * column name does not resolve, or when a suggestion-list value finds no matching entry. The
     * right operand depends on the column type.
     */
    private static void addConditionNode(
        HostedRecipientConditionTree conditionTree, 
        String parentNodeSeqNo,
        UserColumns pJoinedUserColumns, 
        CacheScope pUser,
        String value, 
        String columnName
        ) 
            throws InternalServerException, SQLException
    {
        // A name such as "Region:Code" splits at the first colon into column "Region" and
        // secondary column label "Code"; a name without a colon keeps a null label.
        int secondaryColumnsSeparatorIndex = columnName.indexOf(":");
        String secondaryColumnLabel = null;
        if (secondaryColumnsSeparatorIndex > -1)
        {
            secondaryColumnLabel = columnName.substring(secondaryColumnsSeparatorIndex + 1);
            columnName = columnName.substring(0, secondaryColumnsSeparatorIndex);
        }
        final UserColumnDefinition userColumn = pJoinedUserColumns.getByName(columnName);
        // The index among all joined columns is what the field operand stores; an unknown name
        // gives -1.
        final int columnIndex = userColumn == null ? -1 : pJoinedUserColumns.indexOfAll(userColumn);
        // An unresolved column silently adds no node.
        if (columnIndex > -1)
        {
            HostedRecipientConditionNode node = new HostedRecipientConditionNode(pJoinedUserColumns);
            HostedRecipientConditionOperandBase conditionOperand = null;
            
            HostedRecipientConditionFieldOperand userColumnOperand = new HostedRecipientConditionFieldOperand();
            userColumnOperand.setmColIndex(columnIndex);
            node.setmLeftHandOperandType(HostedRecipientConditionNode.OperandType.FIELD);
            node.setmLeftHandOperand(userColumnOperand);
            
            boolean criteriaSet = false;
            
            // A null value becomes an EMPTY comparison; conditionOperand stays null, so the node's
            // right operand is set to null.
            if (value == null)
            {
                node.setmRightHandOperandType(HostedRecipientConditionNode.OperandType.EMPTY);
                criteriaSet = true;
            }
            else if (userColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
            {
                // Loads the list entries for the user and looks up the cached list's secondary
                // columns; a missing list, missing secondary columns or a null label all leave
                // secondaryCol null and fall back to display text matching.
                SingleValueSelectionListSource selectionListSource = (SingleValueSelectionListSource) userColumn.getmSelectionListSource();
                @SuppressWarnings("unchecked") Vector<SelectionListEntryForUpdate> values = selectionListSource.getSelectionListEntries(pUser);
                String listSeqNo = selectionListSource.getmSelectionListSeqNo();
                
                DBSelectionList selectionList = LUIMain.getSelectionListCache().getEntry(pUser, listSeqNo);
                SecondaryColumns secondaryColumns = selectionList == null ? null : selectionList.getmSecondaryColumns();
                SecondaryColumn secondaryCol = secondaryColumns == null ? null : secondaryColumns.getByLabel(secondaryColumnLabel);
                
                // list selection: if we can find the matching selection entry, use its ID; for a secondary column,
                // match its value and create a formula condition
                for (SelectionListEntryForUpdate lle : values)
                {
                    // Display text matching has no break, so if several entries share the text,
                    // the last one sets the operand.
                    if (secondaryCol == null)
                    {
                        if (lle.getmDisplayText().equals(value))
                        {
                            // An entry with sequence number -1 stands for the empty choice and
                            // gives an EMPTY comparison.
                            if (lle.getmSeqNo() == -1L)
                            {
                                // empty value instead of list entry
                                node.setmRightHandOperandType(HostedRecipientConditionNode.OperandType.EMPTY);
                            }
                            else
                            {
                                // The operand is told whether the column is a required input.
                                conditionOperand = new HostedRecipientConditionSingleListEntryOperand(selectionListSource, userColumn.getmInputType() == UserColumnInputType.REQUIRED);
                                node.setmRightHandOperandType(HostedRecipientConditionNode.OperandType.SINGLE_LIST_ENTRY_VALUE);
                                ((HostedRecipientConditionSingleListEntryOperand) conditionOperand).setmListEntrySeqNo(lle.getmSeqNo());
    
                                // set display text as the text which we are looking for, not the one found until the value is actually evaluated
                                ((HostedRecipientConditionSingleListEntryOperand) conditionOperand).setmListEntryDisplayText(value);
                            }
                            // Without any matching entry this flag stays false and the node is
                            // dropped at the end.
                            criteriaSet = true;
                        }
                    }
                    else
                    {
                        // TODO, this is not exactly efficient to do it this way
                        if (value.equals(lle.getSecondaryColumnValue(secondaryCol.getmName())))
                        {
                            // value is secondary column of list selection, define string value condition, which will get complemented with
                            // a secondary column lookup by the formula
                            node.setmLeftHandOperandType(HostedRecipientConditionNode.OperandType.STRING_VALUE);
                            // The node is turned around: the string value goes on the left and a
                            // formula that looks up the secondary column of the field goes on the
                            // right; the first matching entry ends the loop.
                            HostedRecipientConditionStringValueOperand stringOperand = new HostedRecipientConditionStringValueOperand();
                            stringOperand.setmStringInput(value);
                            node.setmLeftHandOperand(stringOperand);
                            
                            node.setmRightHandOperandType(HostedRecipientConditionNode.OperandType.FORMULA);
                            conditionOperand = new HostedRecipientConditionFormulaOperand();
                            ((HostedRecipientConditionFormulaOperand) conditionOperand).setmFormulaText(SecondaryValueHandler.createFunctionSyntax(userColumn, secondaryColumnLabel));
    
                            criteriaSet = true;
                            break;
                        }
                    }
                }
            }
            else if (userColumn.getmType().isBoolean())
            {
                // Only the exact string "T" gives true; any other value, including an empty
                // string, gives false.
                conditionOperand = new HostedRecipientConditionBooleanOperand();
                node.setmRightHandOperandType(HostedRecipientConditionNode.OperandType.BOOLEAN_VALUE);
                ((HostedRecipientConditionBooleanOperand) conditionOperand).setmBooleanValue("T".equals(value));
                criteriaSet = true;
            }
            else if (userColumn.getmType() == UserColumnDataType.LONG)
            {
                // An empty string becomes an EMPTY comparison instead of being parsed.
                if (value.isEmpty())
                {
                    node.setmRightHandOperandType(HostedRecipientConditionNode.OperandType.EMPTY);
                    criteriaSet = true;
                }
                else
                {
                    // Long.parseLong throws NumberFormatException for text that is not a whole
                    // number; the original text is also kept as string input.
                    conditionOperand = new HostedRecipientConditionNumberValueOperand();
                    node.setmRightHandOperandType(HostedRecipientConditionNode.OperandType.NUMBER_VALUE);
                    ((HostedRecipientConditionNumberValueOperand) conditionOperand).setmLong(Long.parseLong(value));
                    ((HostedRecipientConditionNumberValueOperand) conditionOperand).setmStringInput(value);
                    criteriaSet = true;
                }
            }
            else if (userColumn.getmType() == UserColumnDataType.STRING)
            {
                // String columns compare against the value text unchanged.
                conditionOperand = new HostedRecipientConditionStringValueOperand();
                ((HostedRecipientConditionStringValueOperand) conditionOperand).setmStringInput(value);
                node.setmRightHandOperandType(HostedRecipientConditionNode.OperandType.STRING_VALUE);
                criteriaSet = true;
            }
            else
            {
                // Column types not handled above end in an Error without a message.
                throw new Error();
            }
            
            // False only when a suggestion-list value matched no entry, so no node is created.
            if (criteriaSet)
            {
                node.setmRightHandOperand(conditionOperand);
                try
                {
                    // The node becomes a child of the given parent, which is the demographics
                    // group or a per-bar nested group.
                    conditionTree.createNode(parentNodeSeqNo, node);
                }
                catch (TreeViewTree.NodeNotFoundException ex)
                {
                    throw new Error("not supposed to happen", ex);
                }
                catch (TreeViewNode.AddChildNotSupportedException ex)
                {
                    throw new Error("not supposed to happen", ex);
                }
                catch (TreeViewNode.ChildInvalidInParentException ex)
                {
                    throw new Error("not supposed to happen", ex);
                }
            }
        }
    }

    /**
     * Sets the changed flag.
     *
     * @param pChanged
     *        the changed status
     */
    @Override
    public void setChanged(boolean pChanged)
    {
        // Plain assignment required by ChangeAware; the builders use it to clear the flag after
        // setting up a selection.
        mChanged = pChanged;
    }

    /**
     * Gets the changed flag.
     *
     * @return Returns the changed.
     */
    public boolean isChanged()
    {
        // Set by the bar index setter when the content differs and cleared through setChanged.
        return mChanged;
    }
}
