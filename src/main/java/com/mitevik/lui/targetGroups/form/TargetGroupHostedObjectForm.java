/*
 * Extends the target-group wizard form for groups whose recipients come from a hosted object, and
 * works out what a condition editor may offer for the node in mCurrentNode. The node's left
 * operand drives three linked checks: isDataTypeAllowedForRightHandOperand matches column data
 * types, the two right-hand field methods use it to filter the hosted object's columns, and
 * getAllowedRightHandOperandTypes builds the operand list from both. mCurrentNode must be set to a
 * HostedRecipientConditionNode before these run, and the target group must be a
 * TargetGroupDatasetMembers whose source is a HostedObjectRecipientsSource. The form also applies
 * an edited subscribers filter to the source and subset selection, and turns formula placeholders
 * into parameter-selection links.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.TreeViewTag;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase.ListNotFoundException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer.DatasetNotFoundException;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup.DescriptionType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients.OriginalJobDeletedException;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBooleanOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFieldOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode.OperandType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode.OperatorType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNumberValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionOperandBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSingleListEntryOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionStringValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientJobBasedConditionNode;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class TargetGroupHostedObjectForm extends TargetGroupWithParameterListForm
                                                            implements
                                                            TreeViewTag.StateHolder,
                                                            SubscribersFilterCreateType.FilterConsumer {


  /**
   * Editing mode for the condition; SUBSCRIBERS_FILTER is both the field's initial value and the
   * value setConditionType_String passes to Util.safeValueOf as its default.
   */
  public enum ConditionType {
    STANDARD_POST,
    SUBSCRIBERS_FILTER,
    CONDITION_TREE
    }

  /**
   * Node being edited; the right-hand operand helpers cast it to HostedRecipientConditionNode, so
   * it must be of that type whenever they are called.
   */
  protected HostedRecipientConditionBase mCurrentNode;

  protected ConditionType mConditionType = ConditionType.SUBSCRIBERS_FILTER;
  /**
   * Keeps its own change flag, which isChanged also checks.
   */
  protected HostedObjectSubsetSelectionViewData mSubsetSelection;


  protected TargetGroupHostedObjectForm(User currentUser, ResourceBundle bundle) {
    super(currentUser);
    mSubsetSelection = new HostedObjectSubsetSelectionViewData(bundle);
  }

  @Override
  public boolean isChanged() {
    // Either the subset selection or the wizard and model state being changed counts as a change;
    // setChanged is not overridden here, so it does not touch the subset selection's flag.
    return mSubsetSelection.isChanged() || super.isChanged();
  }

  public HostedObjectSubsetSelectionViewData getSubsetSelection() {
    return mSubsetSelection;
  }

  public UserColumns getColumnsOfHostedObject() {
    // The cast requires the target group to be a TargetGroupDatasetMembers.
    return ((TargetGroupDatasetMembers)getmTargetGroup()).getColumnsOfHostedObject();
  }

  public HostedRecipientConditionBase getmCurrentNode() {
    return mCurrentNode;
  }
  public void setmCurrentNode(HostedRecipientConditionBase currentNode) {
    mCurrentNode = currentNode;
  }
  public abstract void handleHostedObjectDeletedAfterItWasSelected(HttpSession session, ActionForward forward) throws InternalServerException, ActionUserInputException;
  public abstract boolean isViewedObjectDifferentFromSelectedObject();
  public abstract void initRepositoryTreeView(User currentUser, HttpSession session, HostedObjectBase hostedObject) throws InternalServerException;
  public abstract OperandType[] getAllowedLeftHandOperandTypes();

  @Override
  public void reset(ActionMapping mapping, HttpServletRequest request) {
    // Only the parameter list subform is reset; the superclass reset is not called.
    getmParameterListForm().reset(request);
  }

  /**
   * Example: with a LONG field on the left that is not REQUIRED and the operator EQUAL, the result
   * is FIELD (when another LONG column exists), NUMBER_PARAMETER, NUMBER_VALUE, EMPTY and FORMULA,
   * in that order.
   */
  public Vector<OperandType> getAllowedRightHandOperandTypes() {
    Vector<OperandType> result = new Vector<OperandType>();
    // FIELD is offered only when at least one column passes the same filter as
    // getAvailableFieldsForRightHandFieldOperand.
    if (areFieldsForRightHandFieldOperandAvailable()) {
      result.add(OperandType.FIELD);
    }
    HostedRecipientConditionNode currentNode = ((HostedRecipientConditionNode)mCurrentNode);
    OperandType leftHandOperandType = currentNode.getmLeftHandOperandType();
    if (leftHandOperandType == OperandType.FIELD) {
      int leftHandColIndex = ((HostedRecipientConditionFieldOperand)currentNode.getmLeftHandOperand()).getmColIndex();
      UserColumnDefinition leftHandColumn = getColumnsOfHostedObject().getFromAll(leftHandColIndex);
      OperatorType operator = currentNode.getmOperator();

      // Branches are tried in the order LONG, STRING, boolean, single list, multi list, and each
      // check compares against the left column's type. A left field of another type matches no
      // branch and can only get FIELD.
      if (isDataTypeAllowedForRightHandOperand(UserColumnDataType.LONG)) {
        result.add(OperandType.NUMBER_PARAMETER);
        result.add(OperandType.NUMBER_VALUE);
        // EMPTY is offered only for columns that are not REQUIRED, and only under EQUAL or
        // NOT_EQUAL.
        if (leftHandColumn.getmInputType() != UserColumnInputType.REQUIRED
            && (operator == OperatorType.EQUAL || operator == OperatorType.NOT_EQUAL)) {
          result.add(OperandType.EMPTY);
        }
        result.add(OperandType.FORMULA);
      } else if (isDataTypeAllowedForRightHandOperand(UserColumnDataType.STRING)) {
        result.add(OperandType.STRING_PARAMETER);
        result.add(OperandType.STRING_VALUE);
        if (leftHandColumn.getmInputType() != UserColumnInputType.REQUIRED
            && (operator == OperatorType.EQUAL || operator == OperatorType.NOT_EQUAL)) {
          result.add(OperandType.EMPTY);
        }
        result.add(OperandType.FORMULA);
      } else if (isDataTypeAllowedForRightHandOperand(UserColumnDataType.BOOLEAN)
                 || isDataTypeAllowedForRightHandOperand(UserColumnDataType.TRACKING_PERMISSION)) {
        result.add(OperandType.BOOLEAN_PARAMETER);
        result.add(OperandType.BOOLEAN_VALUE);
        result.add(OperandType.FORMULA);
      } else if (isDataTypeAllowedForRightHandOperand(UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)) {
        result.add(OperandType.SINGLE_LIST_ENTRY_PARAMETER);
        result.add(OperandType.SINGLE_LIST_ENTRY_VALUE);
        if (leftHandColumn.getmInputType() != UserColumnInputType.REQUIRED
            && (operator == OperatorType.EQUAL || operator == OperatorType.NOT_EQUAL)) {
          result.add(OperandType.EMPTY);
        }
      } else if (isDataTypeAllowedForRightHandOperand(UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)) {
        result.add(OperandType.MULTIPLE_LIST_ENTRY_PARAMETER);
        result.add(OperandType.MULTIPLE_LIST_ENTRY_VALUE);
        // For multi-value lists, the empty comparison uses EMPTY_LIST and the set operators
        // EQUAL_SET or NOT_EQUAL_SET.
        if (leftHandColumn.getmInputType() != UserColumnInputType.REQUIRED
            && (operator == OperatorType.EQUAL_SET || operator == OperatorType.NOT_EQUAL_SET)) {
          result.add(OperandType.EMPTY_LIST);
        }
      }
    } else if (leftHandOperandType == OperandType.SUBSCRIPTION_ADDRESS) {
      // A subscription address on the left pairs only with SUBSCRIPTION_STATE, besides FIELD.
      result.add(OperandType.SUBSCRIPTION_STATE);
    } else {
      // Any other left operand, such as a value or a formula, adds only FORMULA after a possible
      // FIELD.
      result.add(OperandType.FORMULA);
    }
    return result;
  }



  /**
   * Returns at the first column that passes the filter, so the result is true exactly when
   * getAvailableFieldsForRightHandFieldOperand would return a non-empty list.
   */
  public boolean areFieldsForRightHandFieldOperandAvailable() {
    UserColumnDefinition leftHandColumn = null;
    // A left column is resolved only for field operands; otherwise it stays null, which turns off
    // both the same-name exclusion and the selection-list-source check.
    HostedRecipientConditionOperandBase leftHandOperand = ((HostedRecipientConditionNode)mCurrentNode).getmLeftHandOperand();
    if (leftHandOperand instanceof HostedRecipientConditionFieldOperand) {
      int leftHandColIndex = ((HostedRecipientConditionFieldOperand)leftHandOperand).getmColIndex();
      leftHandColumn = getColumnsOfHostedObject().getFromAll(leftHandColIndex);
    }
    for (int i = 0;  i < getColumnsOfHostedObject().sizeOfAll();  i ++) {
      UserColumnDefinition column = getColumnsOfHostedObject().getFromAll(i);
      UserColumnDataType colType = column.getmType();

      // A formula on the left accepts any LONG, STRING or boolean column. Any other left side needs an
      // allowed data type and excludes the left-hand column itself, matched by name.
      if ((leftHandOperand instanceof HostedRecipientConditionFormulaOperand
                  && (colType == UserColumnDataType.LONG || colType == UserColumnDataType.STRING || colType.isBoolean()))
          || (!(leftHandOperand instanceof HostedRecipientConditionFormulaOperand)
                  && isDataTypeAllowedForRightHandOperand(colType)
                  && (leftHandColumn == null || !leftHandColumn.getmName().equals(column.getmName())))) {

        // When the left column has a selection list source, the right column must have an equal
        // one; a right column with a null source then fails because equals is called on the left's
        // source.
        if (leftHandColumn == null
                || leftHandColumn.getmSelectionListSource() == null                        // may be null
                || leftHandColumn.getmSelectionListSource().equals(column.getmSelectionListSource())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Collects, in column order, every column that passes the filter, e.g. for a left STRING field
   * the other STRING columns with a compatible selection list source.
   */
  public Vector<UserColumnDefinition> getAvailableFieldsForRightHandFieldOperand() {
    UserColumnDefinition leftHandColumn = null;
    Vector<UserColumnDefinition> result = new Vector<UserColumnDefinition>();
    HostedRecipientConditionOperandBase leftHandOperand = ((HostedRecipientConditionNode)mCurrentNode).getmLeftHandOperand();
    if (leftHandOperand instanceof HostedRecipientConditionFieldOperand) {
      int leftHandColIndex = ((HostedRecipientConditionFieldOperand)leftHandOperand).getmColIndex();
      leftHandColumn = getColumnsOfHostedObject().getFromAll(leftHandColIndex);
    }
    for (int i = 0;  i < getColumnsOfHostedObject().sizeOfAll();  i ++) {
      UserColumnDefinition column = getColumnsOfHostedObject().getFromAll(i);
      UserColumnDataType colType = column.getmType();

      // Same filter as areFieldsForRightHandFieldOperandAvailable.
      if ((leftHandOperand instanceof HostedRecipientConditionFormulaOperand
                  && (colType == UserColumnDataType.LONG || colType == UserColumnDataType.STRING || colType.isBoolean()))
          || (!(leftHandOperand instanceof HostedRecipientConditionFormulaOperand)
              && isDataTypeAllowedForRightHandOperand(colType)
              && (leftHandColumn == null || !leftHandColumn.getmName().equals(column.getmName())))) {

        if (leftHandColumn == null
                || leftHandColumn.getmSelectionListSource() == null                        // may be null
                || leftHandColumn.getmSelectionListSource().equals(column.getmSelectionListSource())) {
          result.add(column);
        }
      }
    }
    return result;
  }


  /**
   * Example: a left LONG field accepts LONG and rejects STRING; a left single-value list field
   * under a set operator accepts only MULTI_VALUE_SUGGESTION_LIST.
   */
  public boolean isDataTypeAllowedForRightHandOperand(UserColumnDataType rightHandType) {
    HostedRecipientConditionNode currentNode = (HostedRecipientConditionNode)mCurrentNode;
    HostedRecipientConditionOperandBase leftHandOperand = currentNode.getmLeftHandOperand();
    if (leftHandOperand instanceof HostedRecipientConditionFieldOperand) {
      int leftHandColIndex = ((HostedRecipientConditionFieldOperand)leftHandOperand).getmColIndex();
      UserColumnDataType leftHandType = getColumnsOfHostedObject().getFromAll(leftHandColIndex).getmType();
      // A column without a data type is treated as a broken invariant and stops with an Error
      // instead of returning false.
      if (leftHandType == null) throw new Error();
      if (leftHandType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST
          && currentNode.getmOperator().isSetComparison()){
        return rightHandType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST;
      }
      // Boolean types match each other through isBoolean rather than by identity; every other type
      // must equal the left column's type.
      if (rightHandType.isBoolean()) {
        return leftHandType.isBoolean();
      } else {
        return rightHandType == leftHandType;
      }
    } else if (leftHandOperand instanceof HostedRecipientConditionNumberValueOperand) {
      return rightHandType == UserColumnDataType.LONG;
    } else if (leftHandOperand instanceof HostedRecipientConditionStringValueOperand) {
      return rightHandType == UserColumnDataType.STRING;
    } else if (leftHandOperand instanceof HostedRecipientConditionBooleanOperand) {
      return rightHandType.isBoolean();
    } else if (leftHandOperand instanceof HostedRecipientConditionSingleListEntryOperand) {
      return rightHandType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST;
    } else {
      // Any other left operand, including a null one, accepts only multi-value list columns.
      return rightHandType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST;
    }
  }


  @Override
  public HostedObjectRecipientsSource getHostedObjectRecipientsSource() {
    // The cast requires the target group's source to be a HostedObjectRecipientsSource.
    return (HostedObjectRecipientsSource)getmTargetGroup().getSource();
  }


  @Override
  public ZErrorInfo applyChangedFilter(SubscribersFilterConditionGroup customSubscribersSearchCondition,
                                       HttpSession httpSession)
  {
    // Time zone preferences are applied to the incoming condition before the source stores it.
    customSubscribersSearchCondition.applyTimeZoneUserPreferences(httpSession);

    HostedObjectRecipientsSource source = getHostedObjectRecipientsSource();
    source.setCustomSearchCondition(customSubscribersSearchCondition, false);
    // The condition is read back from the source instead of using the argument, so parameter
    // defaults and the subset selection work on what the source now holds.
    SubscribersFilterConditionGroup newFilter = source.getCustomSearchCondition();
    newFilter.setDefaultsInParameterSettings((SubscribersFilterParameterSettings)getmParameterSettings(), source);
    mSubsetSelection.setCustomSubscribersSearchCondition(newFilter);
    setChanged(true);
    // null signals that no error occurred.
    return null;
  }


  public ConditionType getConditionType() {
    return mConditionType;
  }

  public void setConditionType(ConditionType conditionType) {
    // Only an actual change of mode marks the form changed.
    if (mConditionType != conditionType) {
      mConditionType = conditionType;
      setChanged(true);
    }
  }

  public String getConditionType_String() {
    return mConditionType.toString();
  }

  public void setConditionType_String(String name) {
    setConditionType(Util.safeValueOf(ConditionType.class, name, ConditionType.SUBSCRIBERS_FILTER));
  }


  public String getSubscribersFilterDescription(ResourceBundle bundle, User currentUser) throws DatasetNotFoundException, OriginalJobDeletedException, ListNotFoundException, InternalServerException {
    HostedObjectRecipientsSource source = getHostedObjectRecipientsSource();
    SubscribersFilterConditionGroup searchCondition = source.getCustomSearchCondition();
    // A null search condition means no filter, so the bundle's text for the whole set of
    // subscribers is returned.
    return
         searchCondition == null ?
             bundle.getString("recipients/simpleHosted/sourceDetails.msg.subsetType.ALL")
             : searchCondition.getDescription(bundle, currentUser, SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS, DescriptionType.PLAIN, source.getHostedObject(currentUser), "", false);
  }


  /**
   * Each placeholder, tags included, is wrapped in a link that submits selectParameter with the
   * placeholder's name. Example: for text X, opening tag, p, closing tag, Y, where parameter p is
   * complete, the result is X, anchor start, opening tag, p, closing tag, anchor end, Y. An
   * incomplete p also gets the textmarker span inside the anchor.
   */
  public String prepareFormulaTextWithSelectionLinks(String formulaHTML) {
    String highlightOpeningTag = "<span class='textmarker'>";
    String highlightClosingTag = "</span>";
    StringBuilder html = new StringBuilder(formulaHTML);
    int currPos = 0;
    int openingTagPos;
    ParameterList paramList = (ParameterList)getmParameterSettings();

    while ((openingTagPos = html.indexOf(paramList.getmPlaceholderOpeningTag(), currPos)) > -1) {
      int closingTagPos = html.indexOf(paramList.getmPlaceholderClosingTag(), openingTagPos);
      if (closingTagPos > -1) {
        String parameterName = html.substring(openingTagPos + paramList.getmPlaceholderOpeningTag().length(), closingTagPos);
        String openingScript = "<a href=\"\" onclick=\"submitForm(targetGroupHostedRecipientListForm, 'selectParameter=" + parameterName + "'); return false\">";
        String closingTag = "</a>";
        if (!paramList.getmParameter(parameterName).isDefinitionComplete()) {
          openingScript = openingScript + highlightOpeningTag;
          closingTag = highlightClosingTag + closingTag;
        }
        html.insert(openingTagPos, openingScript);
        // The closing position moves by the inserted prefix length, so the anchor end goes right
        // after the closing placeholder tag and the search resumes there, past the text already
        // wrapped.
        closingTagPos += openingScript.length();
        html.insert(closingTagPos + paramList.getmPlaceholderClosingTag().length(), closingTag);
        currPos = closingTagPos + paramList.getmPlaceholderClosingTag().length();
      } else {
        // unclosed placeholder: continue searching after its opening tag
        currPos = openingTagPos + paramList.getmPlaceholderOpeningTag().length();
      }
    }
    return html.toString();
  }

  /**
   * Keeps the parameter list subform's selection in step with the node: a node with parameters
   * selects one by name and copies its type, and a node without parameters clears both.
   */
  public void refreshSelectedParameter(HostedRecipientConditionBase currentNode) {
    if (currentNode.hasParameters()) {
      String statusCheckURLParameterName;
      if (currentNode instanceof HostedRecipientConditionNode)
      {
        Vector<String> paramNames = ((HostedRecipientConditionNode)currentNode).getParameterNames();
        // Condition nodes select their first parameter name, or null when the list is empty.
        statusCheckURLParameterName = paramNames.isEmpty() ? null : paramNames.elementAt(0);
      }
      else
      {
        // Every node that is not a HostedRecipientConditionNode is cast to the job-based type and
        // selects its user-defined URL list parameter.
        statusCheckURLParameterName = ((HostedRecipientJobBasedConditionNode)currentNode).getmUserDefinedURLListParameter();
      }
      getmParameterListForm().setmSelectedParameter_String(statusCheckURLParameterName);
      getmParameterListForm().setmSelectedParameterType(getmParameterListForm().getmSelectedParameter().getType());
    } else {
      getmParameterListForm().setmSelectedParameter(null);
      getmParameterListForm().setmSelectedParameterType(null);
    }
  }

}
