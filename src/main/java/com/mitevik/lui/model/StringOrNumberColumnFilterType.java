/*
 * Lists the filter types for a string or number column, each flagging which of three operands it
 * needs: a comparison value, a lower boundary or an upper boundary.
 */
package com.mitevik.lui.model;

/**
 * An enum of the filter types that can be applied to a column that contains string or number data.
 */
public enum StringOrNumberColumnFilterType {
    /**
     * These three use the no-argument constructor, so they need no operand.
     */
    SHOW_ALL,
    NULL,
    NOT_NULL,
    EQUAL(true, false, false),
    NOT_EQUAL(true, false, false),
    /**
     * Less-than filters take only the upper boundary, while greater-than filters take only the
     * lower one.
     */
    LESS(false, false, true),
    LESS_OR_EQUAL(false, false, true),
    GREATER(false, true, false),
    GREATER_OR_EQUAL(false, true, false),
    /**
     * BETWEEN is the only type needing both boundaries.
     */
    BETWEEN(false, true, true),
    STARTS_WITH(true, false, false),
    ENDS_WITH(true, false, false),
    CONTAINS(true, false, false);

    public final boolean mRequiresComparisonOperand;
    public final boolean mRequiresLowerBoundaryOperand;
    public final boolean mRequiresUpperBoundaryOperand;

    StringOrNumberColumnFilterType() {
        this(false, false, false);
    }

    StringOrNumberColumnFilterType(boolean pRequiresComparisonOperand, boolean pRequiresLowerBoundaryOperand, boolean pRequiresUpperBoundaryOperand) {
        mRequiresComparisonOperand = pRequiresComparisonOperand;
        mRequiresLowerBoundaryOperand = pRequiresLowerBoundaryOperand;
        mRequiresUpperBoundaryOperand = pRequiresUpperBoundaryOperand;
    }
}
