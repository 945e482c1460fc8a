package com.mitevik.lui.model.v06;

/**
 * Objects that implement this interface provide two operands for comparison;
 * a lower and upper boundary. Objects may provide for single value equality
 * comparison by setting the lower and upper boundary to the same value.
 */
public interface ValueRangeComparisonCondition
{
    ComparisonOperator getComparisonOperator();

    void setComparisonOperator( ComparisonOperator comparisonOperator );

    String getComparisonOperand();

    void setComparisonOperand( String value );
  
    /**
     * No getter is declared for any display value; only the plain operand values can be read
     * through this interface.
     */
    void setComparisonOperandForDisplay( String value );

    void setLowerBoundaryOperandForDisplay( String value );

    void setUpperBoundaryOperandForDisplay( String value );

    String getLowerBoundaryOperand();
    
    void setLowerBoundaryOperand( String value );

    String getUpperBoundaryOperand();

    void setUpperBoundaryOperand( String value );
}
