/*
 * Session-held state behind the email-address list page: which leaf-through list is shown, the
 * options of the filter drop-down, and the operands the user typed. initLeafThroughList binds a
 * list, removes its filter and resets the input; the setters then receive the posted form values.
 * validateAndApplyFilter checks that every operand the chosen ColumnFilterType needs is non-empty,
 * builds a StringColumnValueComparisonCondition from the input and installs it on the bound list.
 * The enum's three flags drive both that validation and, through the is…Comparison methods, which
 * operand fields the page offers. initLeafThroughList has to run before validateAndApplyFilter,
 * which writes to the bound list.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.EmailAddressListLeafThroughList;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.StringColumnValueComparisonCondition;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 * View data for an email-address leaf-through list and its column filter.
 */
@SuppressWarnings("serial")
public class EmailAddressListViewData extends Struts2ViewData {


    /**
     * Evaluates to "EmailAddressListViewData.sessionKey"; the action hands it out as the session
     * attribute name for this object.
     */
    public static final String SESSION_KEY = EmailAddressListViewData.class.getSimpleName() + ".sessionKey";
    public static final String PAGE_CONTEXT_KEY = EmailAddressListViewData.class.getSimpleName() + ".pageContextKey";

    /**
     * Name of the session attribute holding the bound list; the action compares it against its
     * literal keys to decide whether to rebind.
     */
    private String mLeafThroughListSessionKey;
    /**
     * Rebuilt as a new vector by every initLeafThroughList call, so the options never pile up
     * across reloads.
     */
    private Vector<HTMLSelectOption> mAvailableColumnFilteringOptions;
    private EmailAddressListLeafThroughList mLeafThroughList;
    /**
     * Condition last built from the input; null means no filter is installed.
     */
    private StringColumnValueComparisonCondition mFilter;
    /**
     * Set to SHOW_ALL by initLeafThroughList and afterwards by the form setter; validation and the
     * is…Comparison methods read it.
     */
    private ColumnFilterType mColumnFilterType;
    private String mComparisonOperand;
    private String mLowerBoundaryOperand;
    private String mUpperBoundaryOperand;
    /**
     * Set to true at the end of a successful validateAndApplyFilter, so the page can tell an
     * applied filter from a rejected one.
     */
    private boolean mSettingsAppliedSuccessfully;



    /**
     * @param aBundle the resourcebundle for translated texts
     */
    public EmailAddressListViewData(ResourceBundle aBundle) {
        // mBundle, used below for the option labels, is inherited from the base class that
        // receives this bundle.
        super(aBundle);
    }

    /**
     * Sets the leaf-through list, removes its filter and resets the filter input to its defaults.
     */
    public void initLeafThroughList(EmailAddressListLeafThroughList aLeafThroughList) {
        // clear internal representation
        mLeafThroughList = aLeafThroughList;
        // A list reused from the session may still carry an earlier filter, so it is cleared to
        // match the reset input below.
        mLeafThroughList.setAddressFilter(null);

        // Reset the filter input
        //
        mFilter = null;
        mComparisonOperand = null;
        mLowerBoundaryOperand = null;
        mUpperBoundaryOperand = null;
        // SHOW_ALL needs no operand, so the reset state passes validation without any input.
        mColumnFilterType = ColumnFilterType.SHOW_ALL;

        // Fill available filtering options
        mAvailableColumnFilteringOptions = new Vector<HTMLSelectOption>();
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.SHOW_ALL.toString(), mBundle.getString("filteredResultSetList.msg.doNotFilter")));
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.CONTAINS.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesContainSearchString")));
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.EQUAL.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesEquals")));
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.NOT_EQUAL.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesNotThis")));
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.LESS.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesStrictlyBefore")));
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.LESS_OR_EQUAL.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesBeforeOrEqualTo")));
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.GREATER.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesStrictlyAfter")));
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.GREATER_OR_EQUAL.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesAfterOrEqualTo")));
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.STARTS_WITH.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesStartWithSearchString")));
        mAvailableColumnFilteringOptions.add(new HTMLSelectOption(ColumnFilterType.ENDS_WITH.toString(), mBundle.getString("filteredResultSetList.msg.filterValuesEndWithSearchString")));
    }


    public String getLeafThroughListSessionKey() {
        return mLeafThroughListSessionKey;
    }
    public void setLeafThroughListSessionKey(String theValue) {
        mLeafThroughListSessionKey = theValue;
    }
    public EmailAddressListLeafThroughList getLeafThroughList() {
        return mLeafThroughList;
    }

    public String getColumnFilterType_String() {
        return mColumnFilterType.toString();
    }
    public void setColumnFilterType_String(final String aColumnFilterType_String) {
        // Parses the posted option value back to its constant, with SHOW_ALL passed as the
        // default.
        mColumnFilterType = Util.safeValueOf(ColumnFilterType.class, aColumnFilterType_String, ColumnFilterType.SHOW_ALL);
    }
    public ColumnFilterType getColumnFilterType() {
        return mColumnFilterType;
    }

    public String getComparisonOperand() {
        return mComparisonOperand;
    }
    public void setComparisonOperand(final String aComparisonOperand) {
        this.mComparisonOperand = aComparisonOperand;
    }

    public String getLowerBoundaryOperand() {
        return mLowerBoundaryOperand;
    }
    public void setLowerBoundaryOperand(final String aLowerBoundaryOperand) {
        this.mLowerBoundaryOperand = aLowerBoundaryOperand;
    }

    public String getUpperBoundaryOperand() {
        return mUpperBoundaryOperand;
    }
    public void setUpperBoundaryOperand(final String aUpperBoundaryOperand) {
        this.mUpperBoundaryOperand = aUpperBoundaryOperand;
    }

    public Vector<HTMLSelectOption> getAvailableColumnFilteringOptions() {
        return mAvailableColumnFilteringOptions;
    }



    public boolean isSingleValueComparison() {
        // True for EQUAL, NOT_EQUAL, STARTS_WITH, ENDS_WITH and CONTAINS, the types built with a
        // comparison operand in validateAndApplyFilter.
        return mColumnFilterType.mRequiresComparisonOperand;
    }
    public boolean isLowerBoundaryOnlyComparison() {
        // These are exactly the two types whose lower-boundary flag is set.
        return (mColumnFilterType == ColumnFilterType.GREATER_OR_EQUAL) || (mColumnFilterType == ColumnFilterType.GREATER);
    }
    public boolean isUpperBoundaryOnlyComparison() {
        // These are exactly the two types whose upper-boundary flag is set.
        return (mColumnFilterType == ColumnFilterType.LESS_OR_EQUAL) || (mColumnFilterType == ColumnFilterType.LESS);
    }




    //----- filtering : setter/getter ------------------------------------------------------------------------



    public boolean isSettingsAppliedSuccessfully() {
        return mSettingsAppliedSuccessfully;
    }

    public void setSettingsAppliedSuccessfully(boolean isSuccessful) {
        mSettingsAppliedSuccessfully = isSuccessful;
    }


    //----- filtering logic ---------------------------------------------------------------------------------------------------------------

    /**
     * Validates the user's input for this column condition and converts it into a corresponding StringColumnValueComparisonCondition.
     */
    public Vector<ZErrorInfo> validateAndApplyFilter() {
        // Errors are collected rather than returned at the first one, so every missing field is
        // marked in a single round trip.
        Vector<ZErrorInfo> theErrors = new Vector<ZErrorInfo>();

        // validate user input
        //
        if (mColumnFilterType.mRequiresComparisonOperand && ((mComparisonOperand == null) || mComparisonOperand.isEmpty())) {
            theErrors.add(new ZErrorInfo("filteredResultSetList.err.emptyFilterValue", null, "comparisonOperandInputField"));
        }
        if (mColumnFilterType.mRequiresLowerBoundaryOperand && ((mLowerBoundaryOperand == null) || mLowerBoundaryOperand.isEmpty())) {
            theErrors.add(new ZErrorInfo("filteredResultSetList.err.emptyFilterValue", null, "lowerBoundaryOperandInputField"));
        }
        if (mColumnFilterType.mRequiresUpperBoundaryOperand && ((mUpperBoundaryOperand == null) || mUpperBoundaryOperand.isEmpty())) {
            theErrors.add(new ZErrorInfo("filteredResultSetList.err.emptyFilterValue", null, "upperBoundaryOperandInputField"));
        }
        if (!theErrors.isEmpty()) {
            // Returning here leaves the list's earlier filter and the applied flag untouched.
            return theErrors;
        }

        // Convert validated user input to a filter object and apply it
        //
        if (mColumnFilterType == ColumnFilterType.SHOW_ALL) {
            // A null filter later removes any filter from the bound list.
            mFilter = null;
        } else {
            // Each case builds a fresh condition; single-value types set the comparison operand,
            // the GREATER types set only the lower boundary and the LESS types only the upper one.
            switch(mColumnFilterType) {
                case CONTAINS:
                    mFilter = new StringColumnValueComparisonCondition();
                    mFilter.setComparisonOperator(ComparisonOperator.CONTAINS);
                    mFilter.setComparisonOperand(mComparisonOperand);
                    break;

                case ENDS_WITH:
                    mFilter = new StringColumnValueComparisonCondition();
                    mFilter.setComparisonOperator(ComparisonOperator.ENDS_WITH);
                    mFilter.setComparisonOperand(mComparisonOperand);
                    break;

                case STARTS_WITH:
                    mFilter = new StringColumnValueComparisonCondition();
                    mFilter.setComparisonOperator(ComparisonOperator.STARTS_WITH);
                    mFilter.setComparisonOperand(mComparisonOperand);
                    break;

                case EQUAL:
                    mFilter = new StringColumnValueComparisonCondition();
                    mFilter.setComparisonOperator(ComparisonOperator.EQUAL);
                    mFilter.setComparisonOperand(mComparisonOperand);
                    break;

                case GREATER:
                    mFilter = new StringColumnValueComparisonCondition();
                    mFilter.setComparisonOperator(ComparisonOperator.GREATER);
                    mFilter.setLowerBoundaryOperand(mLowerBoundaryOperand);
                    break;

                case GREATER_OR_EQUAL:
                    mFilter = new StringColumnValueComparisonCondition();
                    mFilter.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
                    mFilter.setLowerBoundaryOperand(mLowerBoundaryOperand);
                    break;

                case LESS:
                    mFilter = new StringColumnValueComparisonCondition();
                    mFilter.setComparisonOperator(ComparisonOperator.LESS);
                    mFilter.setUpperBoundaryOperand(mUpperBoundaryOperand);
                    break;

                case LESS_OR_EQUAL:
                    mFilter = new StringColumnValueComparisonCondition();
                    mFilter.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
                    mFilter.setUpperBoundaryOperand(mUpperBoundaryOperand);
                    break;

                case NOT_EQUAL:
                    mFilter = new StringColumnValueComparisonCondition();
                    mFilter.setComparisonOperator(ComparisonOperator.NOT_EQUAL);
                    mFilter.setComparisonOperand(mComparisonOperand);
                    break;

                // Every constant other than SHOW_ALL has its own case above; a new constant
                // without one would leave mFilter at its previous value here.
                default:
                    break;
            }
        }
        // display operand values
        if (isSingleValueComparison()) {
            mFilter.setComparisonOperandForDisplay(mComparisonOperand);
        } else {
            if (isLowerBoundaryOnlyComparison()) {
                mFilter.setLowerBoundaryOperandForDisplay(mLowerBoundaryOperand);
            }
            if (isUpperBoundaryOnlyComparison()) {
                mFilter.setUpperBoundaryOperandForDisplay(mUpperBoundaryOperand);
            }
        }
        // Installs the new condition, or null for SHOW_ALL, on the list bound by
        // initLeafThroughList.
        mLeafThroughList.setAddressFilter(mFilter);
        setSettingsAppliedSuccessfully(true);

        // Returned empty, which the action treats as success.
        return theErrors;
    }



    /**
     * The enumeration of selectable column filter conditions and their requirements to operands.
     */
    public enum ColumnFilterType {
        /**
         * Uses the no-argument constructor, so all three flags are false.
         */
        SHOW_ALL,
        EQUAL(true,false,false),
        NOT_EQUAL(true,false,false),
        /**
         * The LESS types need only an upper boundary; the GREATER types below need only a lower
         * one.
         */
        LESS(false,false,true),
        LESS_OR_EQUAL(false,false,true),
        GREATER(false,true,false),
        GREATER_OR_EQUAL(false,true,false),
        STARTS_WITH(true,false,false),
        ENDS_WITH(true,false,false),
        CONTAINS(true,false,false);



        /**
         * Private, yet read directly by the enclosing view data class, which Java allows within
         * one top-level class.
         */
        private final boolean mRequiresComparisonOperand;
        private final boolean mRequiresLowerBoundaryOperand;
        private final boolean mRequiresUpperBoundaryOperand;


        ColumnFilterType() {
            // SHOW_ALL requires no operand
            mRequiresComparisonOperand = false;
            mRequiresLowerBoundaryOperand = false;
            mRequiresUpperBoundaryOperand = false;
        }


        ColumnFilterType(boolean anInRequiresComparisonOperand, boolean anInRequiresLowerBoundaryOperand, boolean anInRequiresUpperBoundaryOperand) {
            this.mRequiresComparisonOperand = anInRequiresComparisonOperand;
            this.mRequiresLowerBoundaryOperand = anInRequiresLowerBoundaryOperand;
            this.mRequiresUpperBoundaryOperand = anInRequiresUpperBoundaryOperand;
        }
    }
}
