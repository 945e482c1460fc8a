/*
 * Lists the filter types a multi-select column offers, each with two flags: whether it needs an
 * operand, and whether it needs a multi-select choice.
 */
package com.mitevik.lui.hosted.actions2;

/**
 * Filter types available for a multi-select column.
 *
 */
enum HostedListMultiSelectColumnFilterType
{
    NULL(false, false),
    NOT_NULL(false, false),
    /**
     * The two membership types need an operand but no multi-select choice, unlike the four set
     * comparisons below.
     */
    ELEMENT_OF_SET(true, false),
	NOT_ELEMENT_OF_SET(true, false),
	SUPERSET(true, true),
	SUBSET(true, true),
	EQUAL_SET(true, true),
	INTERSECTION_SET(true, true);
    
    public final boolean mNeedsOperand;
    public final boolean mNeedsMultiSelectChoice;

    //~--- constructors -------------------------------------------------------

    HostedListMultiSelectColumnFilterType(boolean aNeedsOperand, boolean aNeedsMultiSelectChoice)
    {
        this.mNeedsOperand = aNeedsOperand;
        this.mNeedsMultiSelectChoice = aNeedsMultiSelectChoice;
	}
}
