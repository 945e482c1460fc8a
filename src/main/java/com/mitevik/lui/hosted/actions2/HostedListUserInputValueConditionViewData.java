package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionProfileValue;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;

import java.util.Vector;

/**
 * View data object that stores filter condition parameters for string or
 * number columns.
 */
public abstract class HostedListUserInputValueConditionViewData extends HostedListColumnConditionViewData {


  /**
   * Filter type for the column for which this object stores parameters.
   */
  protected StringOrNumberColumnFilterType mStringOrNumberColumnFilterType;

  /**
   * Creates a view data object for the given condition group and column.
   * 
   * @param parentViewData View data object for the filter condition group this
   *          condition belongs to.
   * @param userColumnIndex Zero-based index of the user defined data column.
   */
  protected HostedListUserInputValueConditionViewData(SubscribersFilterConditionGroupViewData parentViewData,
                                                      int userColumnIndex) {
    super(parentViewData, userColumnIndex);
  } // HostedListUserInputValueConditionViewData()


  /** {@inheritDoc} */

  @Override
  public void modelToView(SubscribersFilterCondition condition)
    throws InternalServerException {
    
    super.modelToView(condition);
    UserColumnDefinition userColumnDefinition = mParentViewData.getUserColumnDefinition(mUserColumnIndex);

    // The NULL and NOT_NULL choices are offered only when the column input is optional. When they
    // are offered, they come before EQUAL and NOT_EQUAL in the option list.
    if (userColumnDefinition.getmInputType() == UserColumnInputType.OPTIONAL) {
      mAvailableFilterTypeOptions.add(
          new HTMLSelectOption(
              StringOrNumberColumnFilterType.NULL.toString(),
              mBundle.getString("hosted/subscribersList.msg.filterOnlyNullValues")
              )
          );
      
      mAvailableFilterTypeOptions.add(
          new HTMLSelectOption(
              StringOrNumberColumnFilterType.NOT_NULL.toString(),
              mBundle.getString("hosted/subscribersList.msg.filterOnlyNonNullValues")
              )
          );
      
    }

    mAvailableFilterTypeOptions.add(
        new HTMLSelectOption(
            StringOrNumberColumnFilterType.EQUAL.toString(),
            mBundle.getString("filteredResultSetList.msg.filterValuesEquals")
            )
        );
    
    mAvailableFilterTypeOptions.add(
        new HTMLSelectOption(
            StringOrNumberColumnFilterType.NOT_EQUAL.toString(),
            mBundle.getString("filteredResultSetList.msg.filterValuesNotThis")
            )
        );
    
    // With no stored condition, a default is chosen. STRING columns get CONTAINS. Other columns
    // get NULL if the input is optional, otherwise EQUAL. Returning early also keeps null away
    // from the cast below.
    if (condition == null) {
      
      if (userColumnDefinition.getmType() == UserColumnDataType.STRING) {
        mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.CONTAINS;
      }else{
        //numeric question
        if (userColumnDefinition.getmInputType() == UserColumnInputType.OPTIONAL){
          mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.NULL;
        }else{
          mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.EQUAL;
        }
      }
      
      return;
    }

    // The cast throws ClassCastException if a condition of any other type is passed in.
    SubscribersFilterConditionProfileValue profileValue = (SubscribersFilterConditionProfileValue) condition;
    
    if (profileValue.getComparisonOperator() == ComparisonOperator.NOT_EQUAL) {
      
      // A NOT_EQUAL condition with a null operand is how createModel stores NOT_NULL, so it has to
      // map back to NOT_NULL here and not to NOT_EQUAL.
      if (profileValue.getComparisonOperand() == null) {//это звучит как: NOT NULL
        
        mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.NOT_NULL;
        
      }else{//это звучит как: NOT X
        
        mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.NOT_EQUAL;
      }

    }else if (profileValue.getComparisonOperator() == ComparisonOperator.EQUAL ) {

      // Likewise, EQUAL with a null operand is the stored form of NULL. Only a non-null operand
      // means a real equality filter.
      if (profileValue.getComparisonOperand() != null) {//это звучит как: X
        
        mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.EQUAL;

      }else{//это звучит как: X EQUAL NULL
        
        mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.NULL;
      }

    }else if(profileValue.getComparisonOperator() == ComparisonOperator.BETWEEN) {
        mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.BETWEEN;

    }else if(profileValue.getComparisonOperator() == ComparisonOperator.LESS_OR_EQUAL){
      mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.LESS_OR_EQUAL;

    }else if(profileValue.getComparisonOperator() == ComparisonOperator.LESS ){
      mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.LESS;

    }else if(profileValue.getComparisonOperator() == ComparisonOperator.GREATER_OR_EQUAL ){
      mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.GREATER_OR_EQUAL;

    }else if(profileValue.getComparisonOperator() == ComparisonOperator.GREATER){
      mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.GREATER;

    }else if(profileValue.getComparisonOperator() == ComparisonOperator.STARTS_WITH){
      mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.STARTS_WITH;

    }else if(profileValue.getComparisonOperator() == ComparisonOperator.ENDS_WITH){
      mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.ENDS_WITH;

    }else if(profileValue.getComparisonOperator() == ComparisonOperator.CONTAINS){
      // If the operator matches none of these branches, the filter type keeps whatever value it
      // had before.
      mStringOrNumberColumnFilterType = StringOrNumberColumnFilterType.CONTAINS;
    }
    
  }// modelToView()



  /** {@inheritDoc} */

  @Override
  public boolean isValueSupplied() {
    // && binds tighter than ||, so each line reads "not required, or non-null and non-empty". For
    // example, BETWEEN with lower "5" and upper "" gives false, while NULL and NOT_NULL always
    // give true. The filter type must be set, or this throws NullPointerException.
    return (!mStringOrNumberColumnFilterType.mRequiresComparisonOperand || mComparisonOperand != null && !mComparisonOperand.isEmpty())
        && (!mStringOrNumberColumnFilterType.mRequiresLowerBoundaryOperand || mLowerBoundaryOperand != null && !mLowerBoundaryOperand.isEmpty())
        && (!mStringOrNumberColumnFilterType.mRequiresUpperBoundaryOperand || mUpperBoundaryOperand != null && !mUpperBoundaryOperand.isEmpty());
  } // isValueSupplied()


  
  /**
   * Checks that all operands required by the selected filter type are supplied.
   * 
   * @param conditionIndex Index of the condition, used to build input field names.
   * @return Errors found, empty if none.
   */
  public Vector<ZErrorInfo> validate(int conditionIndex) {
    // The result is never null. An empty vector means the operands are complete.
    Vector<ZErrorInfo> result = new Vector<ZErrorInfo>();

    if (mStringOrNumberColumnFilterType.mRequiresComparisonOperand) {
        
      if (mComparisonOperand == null || mComparisonOperand.isEmpty()) {
          
        // Field names carry the condition index, so condition 2 reports on
        // "comparisonOperandInputField_2".
        result.add(
          new ZErrorInfo(
              "filteredResultSetList.err.emptyFilterValue", 
              null,
              "comparisonOperandInputField_" + conditionIndex
              )
            );
          
      }

    } else {

      // The boundary checks run only when no comparison operand is required. This covers every
      // filter type, because no constant in the enum requires both a comparison operand and a
      // boundary.
      if (mStringOrNumberColumnFilterType.mRequiresLowerBoundaryOperand && (mLowerBoundaryOperand == null || mLowerBoundaryOperand.isEmpty())) {
        
        result.add(
          new ZErrorInfo(
              "filteredResultSetList.err.emptyFilterValue", 
              null,
              "lowerBoundaryOperandInputField_" + conditionIndex
              )
            );
        
      }
      
      if (mStringOrNumberColumnFilterType.mRequiresUpperBoundaryOperand && (mUpperBoundaryOperand == null || mUpperBoundaryOperand.isEmpty())) {
        
        result.add(
          new ZErrorInfo(
              "filteredResultSetList.err.emptyFilterValue",
              null,
              "upperBoundaryOperandInputField_" + conditionIndex
              )
            );
        
      }
    }

    return result;
  } // validate()

  /**
   * Creates a model object for the given view parent_type.
   * 
   * @param parentType View parent_type for which the model is generated.
   * @return Model object.
   */
  protected SubscribersFilterConditionProfileValue createModel(ColumnValueComparisonConditionBase.Type parentType) {

    SubscribersFilterConditionProfileValue result = null;
    // The sequence number is read once, so the constructor and the system-column lookup both get
    // the same value.
    long conditionNumber = getConditionSeqNo();
    
    // Switching on a null filter type throws NullPointerException. Every constant has a case, so
    // for any non-null type the result is never null.
    switch (mStringOrNumberColumnFilterType) {
      
      case NULL:        
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        // NULL and NOT_NULL reuse EQUAL and NOT_EQUAL with an explicit null operand. modelToView
        // relies on that null to restore the filter type, so a non-null operand here would reload
        // as EQUAL or NOT_EQUAL.
        result.setComparisonOperator(ComparisonOperator.EQUAL);
        result.setComparisonOperand(null);
       break;

      case NOT_NULL:        
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.NOT_EQUAL);
        result.setComparisonOperand(null);
      break;

      case EQUAL:        
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.EQUAL);
        result.setComparisonOperand(mComparisonOperand);
      break;

      case NOT_EQUAL:        
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.NOT_EQUAL);
        result.setComparisonOperand(mComparisonOperand);
      break;

        
      // LESS and LESS_OR_EQUAL carry their value as the upper boundary, matching the enum flags
      // and isUpperBoundaryOnlyComparison.
      case LESS:        
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.LESS);
        result.setUpperBoundaryOperand(mUpperBoundaryOperand);
      break;

      case LESS_OR_EQUAL:
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
        result.setUpperBoundaryOperand(mUpperBoundaryOperand);
      break;


      // GREATER and GREATER_OR_EQUAL carry their value as the lower boundary, matching the enum
      // flags and isLowerBoundaryOnlyComparison.
      case GREATER:
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.GREATER);
        result.setLowerBoundaryOperand(mLowerBoundaryOperand);
      break;

      case GREATER_OR_EQUAL:
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
        result.setLowerBoundaryOperand(mLowerBoundaryOperand);
      break;


      case BETWEEN:
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.BETWEEN);
        result.setLowerBoundaryOperand(mLowerBoundaryOperand);
        result.setUpperBoundaryOperand(mUpperBoundaryOperand);
      break;


      case STARTS_WITH:
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.STARTS_WITH);
        result.setComparisonOperand(mComparisonOperand);
      break;

      case ENDS_WITH:
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.ENDS_WITH);
        result.setComparisonOperand(mComparisonOperand);
      break;

      case CONTAINS:
        result = new SubscribersFilterConditionProfileValue(
                        parentType,
                        conditionNumber,
                        mUserColumnIndex,
                        mParentViewData.getLeafThroughListSystemColumn(conditionNumber)
                        );
        result.setComparisonOperator(ComparisonOperator.CONTAINS);
        result.setComparisonOperand(mComparisonOperand);
        break;

    } // switch()

    return result;
  } // createModel()



  /** {@inheritDoc} */

  @Override
  public String getFilterType_String() {
    return  mStringOrNumberColumnFilterType.toString();
  } // getFilterType_String()



  /** {@inheritDoc} */

  @Override
  public void setFilterType_String(String filterType_String) {
    // values()[0] is NULL with the current declaration order of the enum. Reordering the constants
    // changes this value.
    mStringOrNumberColumnFilterType = Util.safeValueOf(
                                        StringOrNumberColumnFilterType.class,
                                        filterType_String,
                                        StringOrNumberColumnFilterType.values()[0]
                                        );
  } // setFilterType_String()



  /** {@inheritDoc} */

  @Override
  public String getFilterTypeInfo() {
    
    // NULL, NOT_NULL and NOT_EQUAL have no case here and fall through to return null.
    switch (mStringOrNumberColumnFilterType) {
    case EQUAL:
      return mBundle.getString("filteredResultSetList.msg.filterValuesEquals");

    case LESS:
      return mBundle.getString("filteredResultSetList.msg.filterValuesLessThan");

    case LESS_OR_EQUAL:
      return mBundle.getString("filteredResultSetList.msg.filterValuesLessOrEqualTo");

    case GREATER:
      return mBundle.getString("filteredResultSetList.msg.filterValuesGreaterThan");
    
    case GREATER_OR_EQUAL:
      return mBundle.getString("filteredResultSetList.msg.filterValuesGreaterOrEqualTo");
    
    case BETWEEN:
      return mBundle.getString("filteredResultSetList.msg.filterValuesBetween");

    case STARTS_WITH:
      return mBundle.getString("filteredResultSetList.msg.filterValuesStartWithSearchString");
    
    case ENDS_WITH:
      return mBundle.getString("filteredResultSetList.msg.filterValuesEndWithSearchString");
    
    case CONTAINS:
      return mBundle.getString("filteredResultSetList.msg.filterValuesContainSearchString");
    }

    // Reached for NULL, NOT_NULL and NOT_EQUAL.
    return null;
  } // getFilterTypeInfo()



  /** {@inheritDoc} */

  @Override
  public boolean isLowerBoundaryOnlyComparison() {
    return mStringOrNumberColumnFilterType == StringOrNumberColumnFilterType.GREATER_OR_EQUAL
        || mStringOrNumberColumnFilterType == StringOrNumberColumnFilterType.GREATER;
  } // isLowerBoundaryOnlyComparison()



  /** {@inheritDoc} */

  @Override
  public boolean isUpperBoundaryOnlyComparison() {
    return mStringOrNumberColumnFilterType == StringOrNumberColumnFilterType.LESS_OR_EQUAL 
        || mStringOrNumberColumnFilterType == StringOrNumberColumnFilterType.LESS;
  } // isUpperBoundaryOnlyComparison()



  /** {@inheritDoc} */

  @Override
  public boolean isRangeComparison() {
    // BETWEEN is the only type that requires both boundaries.
    return mStringOrNumberColumnFilterType == StringOrNumberColumnFilterType.BETWEEN;
  } // isRangeComparison()



  /** {@inheritDoc} */

  @Override
  public boolean isComparisonWithoutFurtherInput() {
    // These are the only two constants built with the no-argument constructor, so they need no
    // operand.
    return mStringOrNumberColumnFilterType == StringOrNumberColumnFilterType.NOT_NULL
        || mStringOrNumberColumnFilterType == StringOrNumberColumnFilterType.NULL;
  } // isComparisonWithoutFurtherInput()



  /** {@inheritDoc} */

  @Override
  public boolean isSingleOperandValueComparison() {
    // True for EQUAL, NOT_EQUAL, STARTS_WITH, ENDS_WITH and CONTAINS, which are exactly the
    // constants built with the first flag set.
    return mStringOrNumberColumnFilterType.mRequiresComparisonOperand;
  } // isSingleOperandValueComparison()



  /**
   * Possible filter types on string or number columns.
   */
  protected enum StringOrNumberColumnFilterType {
    /**
     * filter only null values
     */
    NULL,
    /**
     * filter only non-null values
     */
    NOT_NULL, 
    /**
     * Filter on equality with a value.
     */
    EQUAL(true, false, false), 
    /**
     * Filter on inequality with a value.
     */
    NOT_EQUAL(true, false, false), 
    /**
     * Filter on only having an upper limit for values.
     */
    LESS(false, false, true), 
    /**
     * Filter on only having an upper limit for values, inclusive.
     */
    LESS_OR_EQUAL(false, false, true),
    /**
     * Filter on only having a lower limit for values.
     */
    GREATER(false, true, false), 
    /**
     * Filter on only having a lower limit for values, inclusive.
     */
    GREATER_OR_EQUAL(false, true, false), 
    /**
     * Filter on having a lower and an upper limit for values.
     */
    BETWEEN(false, true, true), 
    /**
     * Filter on values that start with a certain character sequence.
     */
    STARTS_WITH(true, false, false), 
    /**
     * Filter on values that end with a certain character sequence.
     */
    ENDS_WITH(true, false, false),
    /**
     * Filter on values that contain a certain character sequence.
     */
    CONTAINS(true, false, false);

    /**
     * True if a comparison value must be supplied for this filter type.
     */
    public final boolean mRequiresComparisonOperand;

    /**
     * True if a lower boundary must be supplied for this filter type.
     */
    public final boolean mRequiresLowerBoundaryOperand;

    /**
     * True if an upper boundary must be supplied for this filter type.
     */
    public final boolean mRequiresUpperBoundaryOperand;

    /**
     * Instantiates an enum value without requiring any operands for this filter
     * type.
     */
    private StringOrNumberColumnFilterType() {
      // Used by NULL and NOT_NULL. With all three flags false, isValueSupplied is always true and
      // validate reports no errors for them.
      this.mRequiresComparisonOperand = false;
      this.mRequiresLowerBoundaryOperand = false;
      this.mRequiresUpperBoundaryOperand = false;
    } // StringOrNumberColumnFilterType()

    /**
     * Instantiates an enum value with the given operands.
     * 
     * @param requiresComparisonOperand True if a comparison value must be
     *          supplied for this filter type.
     * @param requiresLowerBoundaryOperand True if a lower boundary must be
     *          supplied for this filter type.
     * @param requiresUpperBoundaryOperand True if an upper boundary must be
     *          supplied for this filter type.
     */
    private StringOrNumberColumnFilterType(
        boolean requiresComparisonOperand,
        boolean requiresLowerBoundaryOperand,
        boolean requiresUpperBoundaryOperand
        ) {
      // The argument order is comparison operand, lower boundary, upper boundary. For example,
      // GREATER(false, true, false) requires only a lower boundary.
      this.mRequiresComparisonOperand = requiresComparisonOperand;
      this.mRequiresLowerBoundaryOperand = requiresLowerBoundaryOperand;
      this.mRequiresUpperBoundaryOperand = requiresUpperBoundaryOperand;
    } // StringOrNumberColumnFilterType()

  } // StringOrNumberColumnFilterType

} // HostedListUserInputValueConditionViewData
