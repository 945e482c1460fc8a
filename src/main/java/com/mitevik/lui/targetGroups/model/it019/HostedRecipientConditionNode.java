/*
 * Models one leaf condition of a recipient filter tree: a left operand, an operator and an
 * optional right operand, plus a free label. Editing goes through setters that refuse changes once
 * the node is petrified and set the changed flag only when a value really differs; isChanged,
 * setChanged and petrify pass on to both operands, so node and operands move as one unit.
 * validateAndPopulate checks the operands against the tree's parameter list before use. isTrue
 * evaluates the condition for one recipient. getLabelForNode and getLogicAsString render it as
 * text from resource bundle patterns.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.temporal.WeekFields;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Leaf node of the condition tree: it reports that it cannot take children, so copy, move and
 * consistency checks need nothing beyond the node itself.
 */
public class HostedRecipientConditionNode extends HostedRecipientConditionBase
{
  private static final long serialVersionUID = -8355844460702011735L;

  /**
   * Enumeration-style operand kinds built on BaseType; the private constructor means the static
   * constants below are the only instances, so identity comparison with == is enough everywhere in
   * this class.
   */
  public static class OperandType extends BaseType
  {
    private static final long serialVersionUID = -2301455565019184513L;

    /**
     * True only for the five constants whose names end in Parameter; every other kind passes
     * false.
     */
    private boolean mParameter;

    private OperandType(String name, boolean isParameter)
    {
      super(name);
      mParameter = isParameter;
    }

    public boolean ismParameter()
    {
      return mParameter;
    }

    /**
     * The _String setters resolve operand kinds through this lookup, passing the same names given
     * to the constructors below.
     */
    public static OperandType getTypeByName(String value)
    {
      return (OperandType)BaseType.getTypeByName(OperandType.class, value);
    }

    public static final OperandType STRING_VALUE = new OperandType("singleString", false);
    public static final OperandType SUBSCRIPTION_ADDRESS = new OperandType("subscriptionAddress", false);
    public static final OperandType STRING_PARAMETER = new OperandType("singleStringParameter", true);
    public static final OperandType NUMBER_VALUE = new OperandType("singleNumber", false);
    public static final OperandType NUMBER_PARAMETER = new OperandType("singleNumberParameter", true);
    public static final OperandType BOOLEAN_VALUE = new OperandType("singleBoolean", false);
    public static final OperandType BOOLEAN_PARAMETER = new OperandType("singleBooleanParameter", true);
    public static final OperandType SINGLE_LIST_ENTRY_VALUE = new OperandType("singleListEntry", false);
    public static final OperandType SINGLE_LIST_ENTRY_PARAMETER = new OperandType("singleListEntryParameter", true);
    public static final OperandType MULTIPLE_LIST_ENTRY_VALUE = new OperandType("multipleListEntries", false);
    public static final OperandType MULTIPLE_LIST_ENTRY_PARAMETER = new OperandType("multipleListEntriesParameter", true);
    public static final OperandType FIELD = new OperandType("field", false);
    public static final OperandType SUBSCRIPTION_STATE = new OperandType("subscriptionState", false);
    public static final OperandType FORMULA = new OperandType("formula", false);

    public static final OperandType EMPTY = new OperandType("emptyValue", false);
    public static final OperandType EMPTY_LIST = new OperandType("emptyList", false);
  }

  /**
   * Enumeration-style operator kinds; each carries one flag saying whether it compares sets and
   * three flags saying which scalar value kinds it accepts. For example, LESS accepts numbers and
   * strings but not booleans, which matches ALLOWED_OPERATORS_FOR_BOOLEANS holding only EQUAL and
   * NOT_EQUAL.
   */
  public static class OperatorType extends BaseType
  {
    private static final long serialVersionUID = 897322034448780495L;

    /**
     * isTrue reads this flag to choose between scalar and set handling; it is true for exactly the
     * ten operators ELEMENT_OF_SET through NOT_INTERSECTION_SET.
     */
    private boolean mSetComparison;
    /**
     * These three flags are fixed per constant and say which scalar operand kinds the operator may
     * be used with.
     */
    private boolean mCompatibleToNumbers;
    private boolean mCompatibleToStrings;
    private boolean mCompatibleToBooleans;

    private OperatorType(String name, boolean isSetComparison, boolean isCompatibleToNumbers, boolean isCompatibleToStrings, boolean isCompatibleToBooleans)
    {
      super(name);
      mSetComparison = isSetComparison;
      mCompatibleToNumbers = isCompatibleToNumbers;
      mCompatibleToStrings = isCompatibleToStrings;
      mCompatibleToBooleans = isCompatibleToBooleans;
    }

    public boolean isSetComparison()
    {
      return mSetComparison;
    }

    public boolean isCompatibleToNumbers()
    {
      return mCompatibleToNumbers;
    }

    public boolean isCompatibleToStrings()
    {
      return mCompatibleToStrings;
    }

    public boolean isCompatibleToBooleans()
    {
      return mCompatibleToBooleans;
    }

    public static OperatorType getTypeByName(String value)
    {
      return (OperatorType)BaseType.getTypeByName(OperatorType.class, value);
    }

    public static final OperatorType EQUAL = new OperatorType("equal", false, true, true, true);
    public static final OperatorType NOT_EQUAL = new OperatorType("notEqual", false, true, true, true);
    public static final OperatorType LESS = new OperatorType("less", false, true, true, false);
    public static final OperatorType LESS_OR_EQUAL = new OperatorType("lessOrEqual", false, true, true, false);
    public static final OperatorType GREATER = new OperatorType("greater", false, true, true, false);
    public static final OperatorType GREATER_OR_EQUAL = new OperatorType("greaterOrEqual", false, true, true, false);
    public static final OperatorType BEGINS_WITH_STRING = new OperatorType("beginsWithString", false, false, true, false);
    public static final OperatorType CONTAINS_STRING = new OperatorType("containsString", false, false, true, false);
    public static final OperatorType ENDS_WITH_STRING = new OperatorType("endsWithString", false, false, true, false);
    public static final OperatorType ELEMENT_OF_SET = new OperatorType("elementOfSet", true, false, false, false);
    public static final OperatorType NOT_ELEMENT_OF_SET = new OperatorType("notElementOfSet", true, false, false, false);
    public static final OperatorType EQUAL_SET = new OperatorType("equalSet", true, false, false, false);
    public static final OperatorType SUBSET = new OperatorType("subSet", true, false, false, false);
    public static final OperatorType SUPERSET = new OperatorType("superSet", true, false, false, false);
    public static final OperatorType INTERSECTION_SET = new OperatorType("intersectionSet", true, false, false, false);
    public static final OperatorType NOT_EQUAL_SET = new OperatorType("notEqualSet", true, false, false, false);
    public static final OperatorType NOT_SUBSET = new OperatorType("notSubSet", true, false, false, false);
    public static final OperatorType NOT_SUPERSET = new OperatorType("notSuperSet", true, false, false, false);
    public static final OperatorType NOT_INTERSECTION_SET = new OperatorType("notIntersectionSet", true, false, false, false);
    /**
     * The eight subscription operators have all four flags false. isTrue answers the four
     * list-wide ones (any list, some or no records) straight from the subscription cache, without
     * evaluating either operand. It answers the four per-list ones by comparing the right-hand
     * result with a SubscriptionState constant.
     */
    public static final OperatorType IS_ACTIVELY_SUBSCRIBED = new OperatorType("isSubscribedTo", false, false, false, false);
    public static final OperatorType NOT_SUBSCRIBED = new OperatorType("notSubscribedTo", false, false, false, false);
    public static final OperatorType ANY_LIST_SUBSCRIBED = new OperatorType("subscribedToAnyList", false, false, false, false);
    public static final OperatorType NOT_ANY_LIST_SUBSCRIBED = new OperatorType("notSubscribedToAnyList", false, false, false, false);
    public static final OperatorType RECORD_FOR_LIST_FOUND = new OperatorType("recordForListFound", false, false, false, false);
    public static final OperatorType RECORD_FOR_LIST_NOT_FOUND = new OperatorType("recordForListNotFound", false, false, false, false);
    public static final OperatorType RECORDS_FOR_LISTS_SOME_FOUND = new OperatorType("recordsForListSomeFound", false, false, false, false);
    public static final OperatorType RECORDS_FOR_LISTS_NONE_FOUND = new OperatorType("recordsForListNoneFound", false, false, false, false);

  }

  /**
   * Column definitions of the list. The FIELD branch of getAllowedOperators reads it to find a
   * field's data type, and validation, display text and compare attributes hand it to the
   * operands; copies of this node share the same instance.
   */
  private UserColumns mColumnsOfList;
  /**
   * A new node starts as a FIELD operand compared EQUAL to a string value; the operand type fields
   * must be kept in line with the operand objects, because getAllowedOperators casts the operand
   * based on the type.
   */
  protected OperandType mLeftHandOperandType = OperandType.FIELD;
  protected HostedRecipientConditionOperandBase mLeftHandOperand = new HostedRecipientConditionFieldOperand();
  protected OperatorType mOperator = OperatorType.EQUAL;
  protected OperandType mRightHandOperandType = OperandType.STRING_VALUE;
  protected HostedRecipientConditionOperandBase mRightHandOperand = new HostedRecipientConditionStringValueOperand();
  /**
   * Free label set by the user; getLabelForNode does not use it and builds its text from the
   * operands and operator instead.
   */
  private String mLabel;

  /**
   * The ALLOWED_OPERATORS arrays are returned directly by getAllowedOperators, so every node and
   * caller gets the same array object; writing into one would change the choices for all nodes.
   */
  private static final OperatorType[] ALLOWED_OPERATORS_FOR_NUMBERS =
      { OperatorType.EQUAL, OperatorType.NOT_EQUAL,
      OperatorType.LESS, OperatorType.LESS_OR_EQUAL,
      OperatorType.GREATER, OperatorType.GREATER_OR_EQUAL };
  private static final OperatorType[] ALLOWED_OPERATORS_FOR_STRINGS =
      { OperatorType.EQUAL, OperatorType.NOT_EQUAL,
      OperatorType.LESS, OperatorType.LESS_OR_EQUAL,
      OperatorType.GREATER, OperatorType.GREATER_OR_EQUAL,
      OperatorType.BEGINS_WITH_STRING, OperatorType.ENDS_WITH_STRING,
      OperatorType.CONTAINS_STRING };
  /**
   * A subscription address on the left only allows the two per-list subscription tests.
   */
  private static final OperatorType[] ALLOWED_OPERATORS_FOR_SUBSCRIPTION_ADDRESSES =
      { OperatorType.IS_ACTIVELY_SUBSCRIBED, OperatorType.NOT_SUBSCRIBED };
  private static final OperatorType[] ALLOWED_OPERATORS_FOR_BOOLEANS =
      { OperatorType.EQUAL, OperatorType.NOT_EQUAL };
  /**
   * Used for SINGLE_VALUE_SUGGESTION_LIST columns: a single stored choice can be tested for
   * equality or for membership in a set of choices.
   */
  private static final OperatorType[] ALLOWED_OPERATORS_FOR_SINGLE_SELECT_FIELDS =
      { OperatorType.EQUAL, OperatorType.NOT_EQUAL, OperatorType.ELEMENT_OF_SET, OperatorType.NOT_ELEMENT_OF_SET };
  /**
   * Used for any FIELD column type that is not LONG, STRING, boolean or single-value suggestion
   * list.
   */
  private static final OperatorType[] ALLOWED_OPERATORS_FOR_MULTIPLE_SELECT_FIELDS =
      { OperatorType.EQUAL_SET, OperatorType.SUBSET, OperatorType.SUPERSET, OperatorType.INTERSECTION_SET,
      OperatorType.NOT_EQUAL_SET, OperatorType.NOT_SUBSET, OperatorType.NOT_SUPERSET, OperatorType.NOT_INTERSECTION_SET };

  /**
   * The base is built from null, meaning there is no node to copy from, unlike the copy
   * constructor, which passes its source to the same base constructor.
   */
  public HostedRecipientConditionNode(UserColumns columnsOfList)
  {
    super(null);
    mColumnsOfList = columnsOfList;
  }

  /**
   * Deep-copies both operands by clone so later edits to the copy cannot reach the original.
   * Operator and operand kinds are shared singleton constants and the label is an immutable
   * String, so plain assignment is enough for those.
   */
  public HostedRecipientConditionNode(HostedRecipientConditionNode nodeToCopyFrom)
  {
    super(nodeToCopyFrom);
    HostedRecipientConditionOperandBase hrco = nodeToCopyFrom.getmLeftHandOperand();
    mLeftHandOperand = (hrco == null) ? null : (HostedRecipientConditionOperandBase)hrco.clone();
    hrco = nodeToCopyFrom.getmRightHandOperand();
    mRightHandOperand = (hrco == null) ? null : (HostedRecipientConditionOperandBase)hrco.clone();
    mOperator = nodeToCopyFrom.getmOperator();
    mLeftHandOperandType = nodeToCopyFrom.getmLeftHandOperandType();
    mRightHandOperandType = nodeToCopyFrom.getmRightHandOperandType();
    mColumnsOfList = nodeToCopyFrom.mColumnsOfList;    // instance is shared, not copied
    mLabel = nodeToCopyFrom.mLabel;
  }

  /**
   * Unlike the other setters, this one never calls setChanged, so swapping the column definitions
   * leaves isChanged unchanged.
   */
  public void setmColumnsOfList(UserColumns value)
  {
    if(ismPetrified())
    {
      throw new PetrificationException();
    }
    mColumnsOfList = value;
  }

  /**
   * A node counts as changed if the base or either non-null operand reports a change, so an edit
   * made directly on an operand object is still seen here.
   */
  public boolean isChanged()
  {
    return super.isChanged() ||
        (mLeftHandOperand != null && mLeftHandOperand.isChanged()) ||
        (mRightHandOperand != null && mRightHandOperand.isChanged());
  }
  /**
   * Passes the flag on to both operands; without this, resetting the node after a save would leave
   * isChanged reporting true through an operand.
   */
  public void setChanged(boolean isChanged)
  {
    super.setChanged(isChanged);
    if(mLeftHandOperand != null)
    {
      mLeftHandOperand.setChanged(isChanged);
    }
    if(mRightHandOperand != null)
    {
      mRightHandOperand.setChanged(isChanged);
    }
  }
  /**
   * Freezes both operands together with the node, so the whole condition becomes read-only at
   * once.
   */
  public void petrify()
  {
    super.petrify();
    if(mLeftHandOperand != null)
    {
      mLeftHandOperand.petrify();
    }
    if(mRightHandOperand != null)
    {
      mRightHandOperand.petrify();
    }
  }

  /**
   * Picks the operator list from the left operand kind, testing in this order: numbers,
   * subscription address, strings, booleans, field, formula. For FIELD, the column type decides
   * instead; for example, a LONG column yields the six comparison operators, while a
   * multiple-select column falls through to the set operators.
   */
  public OperatorType[] getAllowedOperators()
  {
    if(mLeftHandOperandType == OperandType.NUMBER_VALUE || mLeftHandOperandType == OperandType.NUMBER_PARAMETER)
    {
      return ALLOWED_OPERATORS_FOR_NUMBERS;
    }
    if(mLeftHandOperandType == OperandType.SUBSCRIPTION_ADDRESS)
    {
      return ALLOWED_OPERATORS_FOR_SUBSCRIPTION_ADDRESSES;
    }
    if(mLeftHandOperandType == OperandType.STRING_VALUE || mLeftHandOperandType == OperandType.STRING_PARAMETER)
    {
      return ALLOWED_OPERATORS_FOR_STRINGS;
    }
    if(mLeftHandOperandType == OperandType.BOOLEAN_VALUE || mLeftHandOperandType == OperandType.BOOLEAN_PARAMETER)
    {
      return ALLOWED_OPERATORS_FOR_BOOLEANS;
    }
    if(mLeftHandOperandType == OperandType.FIELD)
    {
      // Precondition: when the kind is FIELD, the left operand must be a field operand and
      // mColumnsOfList must be set, or this cast or the lookup below fails.
      HostedRecipientConditionFieldOperand hrcfo = (HostedRecipientConditionFieldOperand)mLeftHandOperand;
      UserColumnDataType type = mColumnsOfList.getFromAll(hrcfo.getmColIndex()).getmType();
      if(type == UserColumnDataType.LONG)
      {
        return ALLOWED_OPERATORS_FOR_NUMBERS;
      }
      if(type == UserColumnDataType.STRING)
      {
        return ALLOWED_OPERATORS_FOR_STRINGS;
      }
      if(type.isBoolean())
      {
        return ALLOWED_OPERATORS_FOR_BOOLEANS;
      }
      if(type == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
      {
        return ALLOWED_OPERATORS_FOR_SINGLE_SELECT_FIELDS;
      }
      else
      {
        return ALLOWED_OPERATORS_FOR_MULTIPLE_SELECT_FIELDS;
      }
    }
    // A formula's result type is not known here, so it is offered the broadest scalar list, the
    // string operators including ordering.
    if(mLeftHandOperandType == OperandType.FORMULA)
    {
      return ALLOWED_OPERATORS_FOR_STRINGS;
    }
    // Any other kind, such as SINGLE_LIST_ENTRY_VALUE, EMPTY or SUBSCRIPTION_STATE, trips the
    // assertion when assertions are enabled; otherwise callers receive null and must handle it.
    assert(false);
    return null;
  }

  /**
   * Without a parameter list there are no placeholder tags to look for, so the answer is false;
   * otherwise either operand may report parameters using the list's opening and closing tags.
   */
  public boolean hasParameters()
  {
    HostedRecipientConditionTreeParameterList paramList = getmParameterList();
    return paramList != null &&
        ((mLeftHandOperand != null && mLeftHandOperand.hasParameters(paramList.getmPlaceholderOpeningTag(), paramList.getmPlaceholderClosingTag())) ||
            (mRightHandOperand != null && mRightHandOperand.hasParameters(paramList.getmPlaceholderOpeningTag(), paramList.getmPlaceholderClosingTag())));
  }

  /**
   * A plain condition never needs a source job, whatever tree or brand is passed.
   */
  public SourceJobRequirementsType getJobBaseRequirements(HostedRecipientConditionTree conditionTree, String brandID)
  {
    return SourceJobRequirementsType.NO_JOB;
  }

  /**
   * Same shape as hasParameters: false without a parameter list, otherwise true if either operand
   * reports a parameter without a usable value.
   */
  public boolean hasIncompleteParameters()
  {
    HostedRecipientConditionTreeParameterList paramList = getmParameterList();
    return paramList != null &&
        ((mLeftHandOperand != null && mLeftHandOperand.hasIncompleteParameters(paramList)) ||
            (mRightHandOperand != null && mRightHandOperand.hasIncompleteParameters(paramList)));
  }

  /**
   * instanceof is false for null, so a missing operand never counts as an invalid formula.
   */
  public boolean hasInvalidFormulas()
  {
    return (mLeftHandOperand instanceof HostedRecipientConditionFormulaOperand && ((HostedRecipientConditionFormulaOperand)mLeftHandOperand).ismFormulaInvalid()) ||
           (mRightHandOperand instanceof HostedRecipientConditionFormulaOperand && ((HostedRecipientConditionFormulaOperand)mRightHandOperand).ismFormulaInvalid());
  }

  /**
   * Collects names left side first, then right side, with no de-duplication; for example, both
   * sides using parameter x yields [x, x]. A parameter operand whose name is null adds nothing,
   * and formula operands are scanned for placeholders.
   */
  public Vector<String> getParameterNames()
  {
    Vector<String> result = new Vector<String>();
    if(mLeftHandOperand instanceof HostedRecipientConditionParameterOperand &&
       ((HostedRecipientConditionParameterOperand)mLeftHandOperand).getmParameterName() != null)
    {
      result.addElement(((HostedRecipientConditionParameterOperand)mLeftHandOperand).getmParameterName());
    }
    else if(mLeftHandOperand instanceof HostedRecipientConditionFormulaOperand)
    {
      addNamesFromText(((HostedRecipientConditionFormulaOperand)mLeftHandOperand).getmFormulaText(), result);
    }
    if(mRightHandOperand instanceof HostedRecipientConditionParameterOperand &&
       ((HostedRecipientConditionParameterOperand)mRightHandOperand).getmParameterName() != null)
    {
      result.addElement(((HostedRecipientConditionParameterOperand)mRightHandOperand).getmParameterName());
    }
    else if(mRightHandOperand instanceof HostedRecipientConditionFormulaOperand)
    {
      addNamesFromText(((HostedRecipientConditionFormulaOperand)mRightHandOperand).getmFormulaText(), result);
    }
    return result;
  }

  /**
   * Appends every name found between the list's opening and closing placeholder tags, scanning
   * left to right. With tags [[ and ]] and the text a[[x]]b[[y]], the first tag is at index 1 and
   * its closing tag at 4, which adds x and resumes at 6; the next pair, at 7 and 10, adds y.
   * Precondition: text must not be null, since isEmpty is called on it. An empty pair [[]] adds an
   * empty name.
   */
  private void addNamesFromText(String text, Vector<String> result)
  {
    if(!text.isEmpty())
    {
      int pos = 0;
      HostedRecipientConditionTreeParameterList paramList = getmParameterList();
      if(paramList != null)
      {
        while((pos = text.indexOf(paramList.getmPlaceholderOpeningTag(), pos)) > -1)
        {
          // The closing tag is searched from the opening tag's start; each name is the text
          // between the end of the opening tag and the start of the closing tag.
          int pos2 = text.indexOf(paramList.getmPlaceholderClosingTag(), pos);
          if(pos2 > -1)
          {
            result.addElement(text.substring(pos + paramList.getmPlaceholderOpeningTag().length(), pos2));
            pos = pos2 + paramList.getmPlaceholderClosingTag().length();
          }
          else
          {
            // unclosed placeholder: no further names can follow
            break;
          }
        }
      }
    }
  }

  public String getmLabel()
  {
    return mLabel;
  }

  /**
   * The changed flag is set only when Util.areObjectsEqual reports a difference, so setting the
   * same label again leaves the node unchanged.
   */
  public void setmLabel(String value)
  {
    if(ismPetrified())
    {
      throw new PetrificationException();
    }
    if(!Util.areObjectsEqual(mLabel, value))
    {
      mLabel = value;
      setChanged(true);
    }
  }

  public OperandType getmLeftHandOperandType()
  {
    return mLeftHandOperandType;
  }

  /**
   * Changing the kind does not replace mLeftHandOperand; callers must set a matching operand too,
   * because getAllowedOperators casts the operand according to this kind.
   */
  public void setmLeftHandOperandType(OperandType value)
  {
    if(ismPetrified())
    {
      throw new PetrificationException();
    }
    if(mLeftHandOperandType != value)
    {
      mLeftHandOperandType = value;
      setChanged(true);
    }
  }

  public String getmLeftHandOperandType_String()
  {
    return mLeftHandOperandType.toString();
  }

  public void setmLeftHandOperandType_String(String value)
  {
    setmLeftHandOperandType(OperandType.getTypeByName(value));
  }

  public HostedRecipientConditionOperandBase getmLeftHandOperand()
  {
    return mLeftHandOperand;
  }

  /**
   * The given operand object is stored as is, not cloned, so the caller and this node then share
   * it; the changed flag is set only when Util.areObjectsEqual reports a difference.
   */
  public void setmLeftHandOperand(HostedRecipientConditionOperandBase value)
  {
    if(ismPetrified())
    {
      throw new PetrificationException();
    }
    if(!Util.areObjectsEqual(mLeftHandOperand, value))
    {
      mLeftHandOperand = value;
      setChanged(true);
    }
  }

  public OperandType getmRightHandOperandType()
  {
    return mRightHandOperandType;
  }

  /**
   * As for the left side, the right operand object is not replaced here and must be set to match.
   */
  public void setmRightHandOperandType(OperandType value)
  {
    if(ismPetrified())
    {
      throw new PetrificationException();
    }
    if(mRightHandOperandType != value)
    {
      mRightHandOperandType = value;
      setChanged(true);
    }
  }

  public String getmRightHandOperandType_String()
  {
    return mRightHandOperandType.toString();
  }

  public void setmRightHandOperandType_String(String value)
  {
    setmRightHandOperandType(OperandType.getTypeByName(value));
  }

  public HostedRecipientConditionOperandBase getmRightHandOperand()
  {
    return mRightHandOperand;
  }

  /**
   * Stored without cloning, like the left operand; setting null leaves a node that isTrue and the
   * label builders treat as an empty-value test.
   */
  public void setmRightHandOperand(HostedRecipientConditionOperandBase value)
  {
    if(ismPetrified())
    {
      throw new PetrificationException();
    }
    if(!Util.areObjectsEqual(mRightHandOperand, value))
    {
      mRightHandOperand = value;
      setChanged(true);
    }
  }

  /**
   * Returns the first error set found, checking in this order: the left operand, then the right
   * operand, then the constant check, then formula compatibility. With no parameter list nothing
   * is checked and null is returned. The two path strings passed down tell the operands which side
   * an error belongs to.
   */
  public ActionErrors validateAndPopulate(CacheScope cacheScope, boolean addToFormulaSetIfFormula, DatasetMembersSource selectedDatasetSource)
      throws InternalServerException, DatasetMembersSource.SelectedDatasetIncompleteException
  {
    HostedRecipientConditionTreeParameterList paramList = getmParameterList();
    ActionErrors errors = null;
    if(paramList != null)
    {
      errors = (mLeftHandOperand == null) ? null : mLeftHandOperand.validateAndPopulate(cacheScope, mColumnsOfList, selectedDatasetSource, addToFormulaSetIfFormula, "mCurrentNode.mLeftHandOperand", paramList);
      // The right operand is validated only when the left produced no errors, so the user sees the
      // errors of one side at a time.
      if(errors == null && mRightHandOperand != null)
      {
        errors = mRightHandOperand.validateAndPopulate(cacheScope, mColumnsOfList, selectedDatasetSource, addToFormulaSetIfFormula, "mCurrentNode.mRightHandOperand", paramList);
        if(errors == null && mLeftHandOperand != null)
        {
          // Outside formula-set collection, comparing two constants is rejected; for example, a
          // constant formula against a literal string yields this error instead of a condition
          // that is always true or always false.
          if(!addToFormulaSetIfFormula && mLeftHandOperand.isConstantValue() && mRightHandOperand.isConstantValue())
          {
            errors = new ActionErrors();
            errors.add("errors",
                new ActionError("targetGroups.err.invalidUsageOfConstantFormulaWithConstantOperand"));
          }
          else
          {
            // Only one formula side is checked: if both operands are formulas, only the left one
            // verifies compatibility against the right, and its result is returned directly.
            if(mLeftHandOperand instanceof HostedRecipientConditionFormulaOperand && !addToFormulaSetIfFormula)
            {
              return ((HostedRecipientConditionFormulaOperand)mLeftHandOperand).verifyCompatibilityWith(mRightHandOperand, mOperator, "mCurrentNode.mLeftHandOperand", mColumnsOfList);
            }
            else if(mRightHandOperand instanceof HostedRecipientConditionFormulaOperand && !addToFormulaSetIfFormula)
            {
              return ((HostedRecipientConditionFormulaOperand)mRightHandOperand).verifyCompatibilityWith(mLeftHandOperand, mOperator, "mCurrentNode.mRightHandOperand", mColumnsOfList);
            }
          }
        }
      }
    }
    return errors;
  }

  /**
   * Evaluates the condition for one recipient in stages: list-wide subscription operators first;
   * then the left operand and its column type; then the empty-value test when there is no right
   * operand; then null results; then number and string mixing; then comparison by the runtime type
   * of the left result. It uses the columnsOfList argument rather than mColumnsOfList.
   */
  public boolean isTrue(CacheScope cacheScope,
      UserColumns columnsOfList, SendableHostedRecipient recipient, int[] context, ListSubscriptionStateCache cacheToUse, Connection conForCache, ListservListTopics listTopics, WeekFields weekNumFormat)
      throws InternalServerException, SQLException, ZXObjectStoreException,
      MessageForUserException
  {
    // These four branches pass null as the list argument to the cache and never evaluate an
    // operand; cacheToUse must be non-null for them.
    if(mOperator == OperatorType.ANY_LIST_SUBSCRIBED)
    {
      return cacheToUse.isSubscribedAndWantsMail(null, conForCache);
    }
    else if(mOperator == OperatorType.NOT_ANY_LIST_SUBSCRIBED)
    {
      return !cacheToUse.isSubscribedAndWantsMail(null, conForCache);
    }
    else if(mOperator == OperatorType.RECORDS_FOR_LISTS_SOME_FOUND)
    {
      return cacheToUse.getSubscriptionState(null, conForCache) != ListSubscriptionStateCache.SubscriptionState.NO_PROFILE_FOUND;
    }
    else if(mOperator == OperatorType.RECORDS_FOR_LISTS_NONE_FOUND)
    {
      return cacheToUse.getSubscriptionState(null, conForCache) ==ListSubscriptionStateCache. SubscriptionState.NO_PROFILE_FOUND;
    }
    
    Object leftResult = (mLeftHandOperand == null) ? null : mLeftHandOperand.getResult(cacheScope,
        columnsOfList, recipient, context, cacheToUse, conForCache, listTopics);
    // The column type decides below whether an empty string counts as empty or only null does.
    UserColumnDataType colDataType = (mLeftHandOperand == null) ? null : mLeftHandOperand.getColumnDataType(columnsOfList);
    if(mRightHandOperand == null)
    {
      // if there is no right hand side operand, then we are testing for <empty> value
      if(!mOperator.isSetComparison())
      {
        // Example: on a STRING column, a value of "" satisfies EQUAL with no right operand, while
        // on a LONG column only a null value does.
        if(mOperator == OperatorType.EQUAL)
        {
          if(colDataType == UserColumnDataType.STRING)
          {
            // tests for empty string
            return (leftResult == null || ((String)leftResult).isEmpty());
          }
          else
          {
            // tests for null
            return (leftResult == null);
          }
        }
        else if(mOperator == OperatorType.NOT_EQUAL)
        {
          if(colDataType == UserColumnDataType.STRING)
          {
            // tests for non-empty string
            return (leftResult != null && !((String)leftResult).isEmpty());
          }
          else
          {
            // tests for non-null
            return (leftResult != null);
          }
        }
        else
        {
          // Ordering and text operators have nothing to compare against without a right operand,
          // so they never match.
          return false;
        }
      }
      else   // set comparison
      {
        // Without a right operand, only EQUAL_SET and NOT_EQUAL_SET have a meaning here, both
        // measured against the default-choice set; any other set operator yields false.
        if(mOperator == OperatorType.EQUAL_SET)
        {
          // tests for being equal to set that contains only the "default choice"
          return HostedRecipientConditionMultiListEntryOperand.DEFAULT_CHOICE_SET.equals(leftResult);
        }
        else if(mOperator == OperatorType.NOT_EQUAL_SET)
        {
          // tests for NOT being equal to set that contains only the "default choice"
          return !HostedRecipientConditionMultiListEntryOperand.DEFAULT_CHOICE_SET.equals(leftResult);
        }
        else
        {
          return false;
        }
      }
    }
    Object rightResult = mRightHandOperand.getResult(cacheScope,
        columnsOfList, recipient, context, cacheToUse, conForCache, listTopics);
    // Inside this branch at least one result is null: EQUAL holds only when both are null, and
    // NOT_EQUAL holds unless both are. The subscription tests compare the right result by identity
    // with a SubscriptionState constant, and ELEMENT_OF_SET compares it with the default-choice
    // set; every other operator gives false.
    if(leftResult == null || rightResult == null)
    {
      if(mOperator == OperatorType.EQUAL)
      {
        return (rightResult == null && leftResult == null);
      }
      else if(mOperator == OperatorType.NOT_EQUAL)
      {
        return (rightResult != null || leftResult != null);
      }
      else if(mOperator == OperatorType.IS_ACTIVELY_SUBSCRIBED)
      {
        return(rightResult == ListSubscriptionStateCache.SubscriptionState.SUBSCRIBED_MAIL);
      }
      else if(mOperator == OperatorType.RECORD_FOR_LIST_FOUND)
      {
        return(rightResult != ListSubscriptionStateCache.SubscriptionState.NO_PROFILE_FOUND);
      }
      else if(mOperator == OperatorType.RECORD_FOR_LIST_NOT_FOUND)
      {
        return(rightResult == ListSubscriptionStateCache.SubscriptionState.NO_PROFILE_FOUND);
      }
      else if(mOperator == OperatorType.NOT_SUBSCRIBED)
      {
        return(rightResult == ListSubscriptionStateCache.SubscriptionState.NOT_ACTIVELY_SUBSCRIBED);
      }
      else if(mOperator == OperatorType.ELEMENT_OF_SET)
      {
        // tests for being equal to set that contains only the "default choice"
        return HostedRecipientConditionMultiListEntryOperand.DEFAULT_CHOICE_SET.equals(rightResult);
      }
      return false;
    }
    // A number may meet a string only when the number comes from a formula whose result type is
    // RUNTIME_NUMBER_OR_STRING; it is then turned into text, so 42 against "42" is compared as
    // "42" against "42" by the string rules below. Any other mix throws a message for the user
    // that carries the other side's formula text and the recipient's address.
    if(leftResult instanceof Number)
    {
      if(rightResult instanceof String)
      {
        // left hand side value is a number, while right hand side value is a string
        if((mLeftHandOperand instanceof HostedRecipientConditionFormulaOperand) && ((HostedRecipientConditionFormulaOperand)mLeftHandOperand).getmFormulaTree().getResultType() == ResultType.RUNTIME_NUMBER_OR_STRING)
        {
          // left hand side formula can return both numeric and string type: accept conversion of left hand value to string
          leftResult = leftResult.toString();
        }
        else
        {
          throw new MessageForUserException("targetGroups.err.invalidFormulaOperandReturnTypeForSubscriber",
            new String[] {
                mRightHandOperand.getFormulaTextWithErrorHighlighted(
                    ((HostedRecipientConditionFormulaOperand)mRightHandOperand).getmFormulaText(),
                    0, -1),
                recipient.getAddress(),
            });
        }
      }
    }
    else if(leftResult instanceof String)
    {
      if(rightResult instanceof Number)
      {
        // left hand side value is a string, while right hand side value is a number
        if((mRightHandOperand instanceof HostedRecipientConditionFormulaOperand) && ((HostedRecipientConditionFormulaOperand)mRightHandOperand).getmFormulaTree().getResultType() == ResultType.RUNTIME_NUMBER_OR_STRING)
        {
          // right hand side formula can return both numeric and string type: accept conversion of right hand value to string
          rightResult = rightResult.toString();
        }
        else
        {
          throw new MessageForUserException("targetGroups.err.invalidFormulaOperandReturnTypeForSubscriber",
              new String[] {
                  mLeftHandOperand.getFormulaTextWithErrorHighlighted(
                      ((HostedRecipientConditionFormulaOperand)mLeftHandOperand).getmFormulaText(),
                      0, -1),
                  recipient.getAddress(),
              });
        }
      }
    }
    // Numbers are compared as long values, so fractions are truncated: 2.9 against 2 satisfies
    // EQUAL. Any scalar operator not listed falls through to the final inequality test, which is
    // how NOT_EQUAL is handled.
    if(leftResult instanceof Number)
    {
      long leftValue = ((Number)leftResult).longValue();
      if(!mOperator.isSetComparison())
      {
        long rightValue = ((Number)rightResult).longValue();
        if(mOperator == OperatorType.EQUAL)
        {
          return (leftValue == rightValue);
        }
        else if(mOperator == OperatorType.GREATER)
        {
          return(leftValue > rightValue);
        }
        else if(mOperator == OperatorType.GREATER_OR_EQUAL)
        {
          return(leftValue >= rightValue);
        }
        else if(mOperator == OperatorType.LESS)
        {
          return(leftValue < rightValue);
        }
        else if(mOperator == OperatorType.LESS_OR_EQUAL)
        {
          return(leftValue <= rightValue);
        }
        return (leftValue != rightValue);
      }
      // A number on the left with a set operator expects a TreeSet on the right; ELEMENT_OF_SET
      // returns membership, and every other set operator returns its negation.
      TreeSet<Object> rightValueSet = (TreeSet<Object>)rightResult;
      boolean contains = rightValueSet.contains(leftResult);
      if(mOperator == OperatorType.ELEMENT_OF_SET)
      {
        return contains;
      }
      return !contains;
    }
    // String tests ignore case: "Abc" EQUAL "aBC" holds, and "apple" LESS "Banana" holds because
    // 'a' sorts before 'b' once case is folded. Operators not listed fall through to the final
    // case-insensitive inequality.
    if(leftResult instanceof String)
    {
      String leftValue = (String)leftResult;
      if(!mOperator.isSetComparison())
      {
        String rightValue = (String)rightResult;
        if(mOperator == OperatorType.CONTAINS_STRING)
        {
          // A match means Util.indexIn found the right text somewhere in the left, returning an
          // index above -1.
          return Util.indexIn(leftValue, rightValue, 0, true) > -1;
        }
        else if(mOperator == OperatorType.EQUAL)
        {
          return leftValue.equalsIgnoreCase(rightValue);
        }
        else if(mOperator == OperatorType.BEGINS_WITH_STRING)
        {
          return Util.startsWithIgnoreCase(leftValue, rightValue);
        }
        else if(mOperator == OperatorType.ENDS_WITH_STRING)
        {
          return Util.endsWithIgnoreCase(leftValue, rightValue);
        }
        else if(mOperator == OperatorType.GREATER)
        {
          return(leftValue.compareToIgnoreCase(rightValue) > 0);
        }
        else if(mOperator == OperatorType.GREATER_OR_EQUAL)
        {
          return(leftValue.compareToIgnoreCase(rightValue) >= 0);
        }
        else if(mOperator == OperatorType.LESS)
        {
          return(leftValue.compareToIgnoreCase(rightValue) < 0);
        }
        else if(mOperator == OperatorType.LESS_OR_EQUAL)
        {
          return(leftValue.compareToIgnoreCase(rightValue) <= 0);
        }
        return ! leftValue.equalsIgnoreCase(rightValue);
      }
      // A string on the left with a set operator tests membership of the left value in the
      // right-hand TreeSet; any set operator other than ELEMENT_OF_SET returns the negation.
      assert(rightResult instanceof TreeSet);
      TreeSet<String> rightValueSet = (TreeSet<String>)rightResult;
      boolean contains = rightValueSet.contains(leftValue);
      if(mOperator == OperatorType.ELEMENT_OF_SET)
      {
        return contains;
      }
      return !contains;
    }
    // For booleans, EQUAL uses equals and any other operator is treated as not-equal.
    if(leftResult instanceof Boolean)
    {
      if(mOperator == OperatorType.EQUAL)
      {
        return (leftResult.equals(rightResult));
      }
      return (!leftResult.equals(rightResult));
    }
    // What remains are multi-choice values: both results must be TreeSets here.
    assert(rightResult instanceof TreeSet);
    TreeSet<Object> leftValueSet = (TreeSet<Object>)leftResult;
    TreeSet<Object> rightValueSet = (TreeSet<Object>)rightResult;
    if(mOperator == OperatorType.ELEMENT_OF_SET || mOperator == OperatorType.NOT_ELEMENT_OF_SET)
    {
      // The element operators take the left set's first element, so the left set must not be
      // empty; TreeSet.first throws NoSuchElementException otherwise.
      Object leftValue = leftValueSet.first();
      return (mOperator == OperatorType.ELEMENT_OF_SET) ?
          rightValueSet.contains(leftValue) :
          !rightValueSet.contains(leftValue);
    }
    else if(mOperator == OperatorType.EQUAL_SET)
    {
      return (leftValueSet.equals(rightValueSet));
    }
    else if(mOperator == OperatorType.SUBSET)
    {
      // An empty left set is never a subset here, and therefore always satisfies NOT_SUBSET.
      // Example: left {a} and right {a, b} satisfy SUBSET but not SUPERSET.
      return !leftValueSet.isEmpty() && rightValueSet.containsAll(leftValueSet);
    }
    else if(mOperator == OperatorType.SUPERSET)
    {
      // Mirrors SUBSET: an empty right set never satisfies SUPERSET, and therefore always
      // satisfies NOT_SUPERSET.
      return !rightValueSet.isEmpty() && leftValueSet.containsAll(rightValueSet);
    }
    else if(mOperator == OperatorType.INTERSECTION_SET)
    {
      return Util.isSetIntersection(leftValueSet, rightValueSet);
    }
    else if(mOperator == OperatorType.NOT_EQUAL_SET)
    {
      return (!leftValueSet.equals(rightValueSet));
    }
    else if(mOperator == OperatorType.NOT_SUBSET)
    {
      return (leftValueSet.isEmpty() || !rightValueSet.containsAll(leftValueSet));
    }
    else if(mOperator == OperatorType.NOT_SUPERSET)
    {
      return (rightValueSet.isEmpty() || !leftValueSet.containsAll(rightValueSet));
    }
    else  // last remaining cases: NOT_INTERSECTION_SET
    {
      // Any set operator not matched above also lands in this branch.
      return !Util.isSetIntersection(leftValueSet, rightValueSet);
    }
  }

  /**
   * The bundle key is chosen by whether a right operand exists, operatorType. or
   * operatorTypeEmpty. followed by the operator name, and {0} and {1} are filled in with
   * String.replace rather than message formatting. With a pattern "{0} is {1}" and texts Age and
   * 18 the result is "Age is 18". A null operand text leaves its placeholder in place, and a
   * missing key makes getString throw MissingResourceException.
   */
  public String getLabelForNode(ResourceBundle bundle)
  {
    HostedRecipientConditionTreeParameterList paramList = getmParameterList();
    String leftText =
        (mLeftHandOperand == null) ? null : mLeftHandOperand.getDisplayText(mColumnsOfList, paramList, bundle);
    if(mRightHandOperand != null)
    {
      String rightText = mRightHandOperand.getDisplayText(mColumnsOfList, paramList, bundle);
      String result = bundle.getString("targetGroups.msg.conditionLogic.operatorType." + mOperator.toString());
      if(leftText != null)
      {
        result = result.replace("{0}", leftText);
      }
      if(rightText != null)
      {
        result = result.replace("{1}", rightText);
      }
      return result;
    }
    else
    {
      String result = bundle.getString("targetGroups.msg.conditionLogic.operatorTypeEmpty." + mOperator.toString());
      if(leftText != null)
      {
        result = result.replace("{0}", leftText);
      }
      return result;
    }
  }

  /**
   * The bundle is ignored; the stored label is returned as is.
   */
  public String getmLabel(ResourceBundle bundle)
  {
    return mLabel;
  }

  /**
   * Concatenates the left attribute, the operator name and the right attribute, with a missing
   * operand contributing an empty string, so two nodes with the same condition produce the same
   * text.
   */
  public String getCompareAttribute()
  {
    return ((mLeftHandOperand == null) ? "" : mLeftHandOperand.getCompareAttribute(mColumnsOfList)) +
           mOperator.toString() +
           ((mRightHandOperand == null) ? "" : mRightHandOperand.getCompareAttribute(mColumnsOfList));
  }

  /**
   * Like getLabelForNode, but uses the operands' logic merge values and the columns passed in
   * rather than mColumnsOfList. {1} is replaced before {0}, so a right-hand text that itself
   * contains {0} would also receive the left text.
   */
  public String getLogicAsString(HostedRecipientConditionTree conditionTree, String lineBreak, UserColumns columnsOfList, ResourceBundle bundle)
  {
    String operatorName = mOperator.toString();
    String result;
    if(mRightHandOperand == null)
    {
      result = bundle.getString("targetGroups.msg.conditionLogic.operatorTypeEmpty." + operatorName);
    }
    else
    {
      result = bundle.getString("targetGroups.msg.conditionLogic.operatorType." + operatorName);
    }
    HostedRecipientConditionTreeParameterList paramList = getmParameterList();
    String leftText =
        (mLeftHandOperand == null) ? null : mLeftHandOperand.getLogicMergeValue(columnsOfList, paramList);
    if(mRightHandOperand != null)
    {
      String rightText = mRightHandOperand.getLogicMergeValue(columnsOfList, paramList);
      result = result.replace("{1}", rightText);
    }
    if(leftText != null)
    {
      result = result.replace("{0}", leftText);
    }
    return result;
  }

  public OperatorType getmOperator()
  {
    return mOperator;
  }

  /**
   * Compared by identity because operators exist only as constants; the new operator is not
   * checked against getAllowedOperators here.
   */
  public void setmOperator(OperatorType value)
  {
    if(ismPetrified())
    {
      throw new PetrificationException();
    }
    if(mOperator != value)
    {
      mOperator = value;
      setChanged(true);
    }
  }

  public String getmOperator_String()
  {
    return mOperator.toString();
  }

  public void setmOperator_String(String value)
  {
    setmOperator(OperatorType.getTypeByName(value));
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
   * Always false, which is why validateConsistencyWithParentContent has nothing to check.
   */
  public boolean isNodeCapableOfMoreChildren()
  {
    return false;
  }
  public void validateConsistencyWithParentContent(TreeViewNodeContent parentContent) throws TreeViewNode.ChildInvalidInParentException
  {
    return;   // since this type of node can't have any children, no special checks are needed
  }

  /**
   * Only ANY_LIST_SUBSCRIBED gets the maximum value; its negation NOT_ANY_LIST_SUBSCRIBED and
   * every other operator get 1.
   */
  public int getOrderValue()
  {
    if(mOperator == OperatorType.ANY_LIST_SUBSCRIBED)
    {
      // such nodes should appear at the end
      return Integer.MAX_VALUE;
    }
    else
    {
      return 1;
    }
  }

  /**
   * The same icon key is returned whatever the tree state or image path.
   */
  public String getImageKey(TreeViewState treeViewState, String imagePath)
  {
    return "svg:hosted.conditionNode";
  }

  /**
   * Operands are not asked to delete anything either, so removing this node leaves no related
   * objects in the session to clean up.
   */
  public void deleteReferencedObjects(HttpSession session)
      throws InternalServerException, TreeViewNode.InnerContentException
  {
    // nothing to do
  }

}
