package com.mitevik.lui.model.v06;

/**
 * Represents a condition that compares string column value(s) with a constant value
 */
public class StringColumnValueComparisonCondition extends SQLColumnValueComparisonCondition {

    private static final long serialVersionUID = 2999240602131407456L;

	/**
     * constructor returns a new condition of type STRING
     */
    public StringColumnValueComparisonCondition() {
        // The condition type is always STRING. The copy constructor keeps whatever the source
        // holds.
        super(Type.STRING);
    }

    /**
     * @param aCopyFrom
     * copy constructor
     */
    protected StringColumnValueComparisonCondition(StringColumnValueComparisonCondition aCopyFrom) {
        super(aCopyFrom);
    }

    /**
     * clone method
     */
    @Override
    public StringColumnValueComparisonCondition clone() {
        // The copy is made through the copy constructor and returned with its own type, so callers
        // need no cast.
        return new StringColumnValueComparisonCondition(this);
    }

}
