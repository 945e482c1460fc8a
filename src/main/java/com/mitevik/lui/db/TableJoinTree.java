/*
 * Describes a join as a binary tree. Each node joins a left side and a right side, each either a
 * table-name String or a nested TableJoinTree, on pairwise column equalities plus an optional
 * extra condition, and it records an outer-join flag. The public constructors fix which child
 * types are allowed and wrap single columns into one-element arrays; they all funnel into one
 * private constructor that stores the values. getJoinConditions turns a node's column pairs into
 * condition strings.
 */
package com.mitevik.lui.db;

public class TableJoinTree
{
    /**
     * Typed as Object so that one field can hold either child kind, and readers must test it with
     * instanceof for String or TableJoinTree. The public constructors restrict it to those two
     * types, though a null argument still passes through.
     */
    public final Object mLeftChild;
    public final Object mRightChild;
    /**
     * Stored as given, not copied, so later changes to the caller's array change this node's
     * conditions. Element i pairs with element i of mRightJoinColumns.
     */
    public final String[] mLeftJoinColumns;
    public final String[] mRightJoinColumns;
    /**
     * Null means there is no extra condition, and getJoinConditions then returns exactly one entry
     * per column pair.
     */
    public final String mAdditionalJoinCondition;
    public final boolean mOuterJoin;

    // Overloads for each combination of String/TableJoinTree children and
    // single/multiple join columns, with or without an additional join condition.

    public TableJoinTree(String aLeftChild, String aRightChild, String[] aLeftJoinColumns, String[] aRightJoinColumns, boolean aOuterJoin)
    {
        this(aLeftChild, aRightChild, aLeftJoinColumns, aRightJoinColumns, null, aOuterJoin);
    }

    public TableJoinTree(String aLeftChild, String aRightChild, String[] aLeftJoinColumns, String[] aRightJoinColumns, String aAdditionalJoinCondition, boolean aOuterJoin)
    {
        // The casts to Object select the private constructor. Without them, this call would match
        // this same constructor's signature and fail to compile as a recursive constructor
        // invocation.
        this((Object)aLeftChild, (Object)aRightChild, aLeftJoinColumns, aRightJoinColumns, aAdditionalJoinCondition, aOuterJoin);
    }

    public TableJoinTree(TableJoinTree aLeftChild, String aRightChild, String[] aLeftJoinColumns, String[] aRightJoinColumns, boolean aOuterJoin)
    {
        this(aLeftChild, aRightChild, aLeftJoinColumns, aRightJoinColumns, null, aOuterJoin);
    }

    public TableJoinTree(TableJoinTree aLeftChild, String aRightChild, String[] aLeftJoinColumns, String[] aRightJoinColumns, String aAdditionalJoinCondition, boolean aOuterJoin)
    {
        this((Object)aLeftChild, (Object)aRightChild, aLeftJoinColumns, aRightJoinColumns, aAdditionalJoinCondition, aOuterJoin);
    }

    public TableJoinTree(String aLeftChild, TableJoinTree aRightChild, String[] aLeftJoinColumns, String[] aRightJoinColumns, boolean aOuterJoin)
    {
        this((Object)aLeftChild, (Object)aRightChild, aLeftJoinColumns, aRightJoinColumns, aOuterJoin);
    }

    public TableJoinTree(TableJoinTree aLeftChild, TableJoinTree aRightChild, String[] aLeftJoinColumns, String[] aRightJoinColumns, boolean aOuterJoin)
    {
        this((Object)aLeftChild, (Object)aRightChild, aLeftJoinColumns, aRightJoinColumns, aOuterJoin);
    }

    public TableJoinTree(String aLeftChild, String aRightChild, String aLeftJoinColumn, String aRightJoinColumn, boolean aOuterJoin)
    {
        this((Object)aLeftChild, (Object)aRightChild, new String[]{ aLeftJoinColumn }, new String[]{ aRightJoinColumn }, aOuterJoin);
    }

    public TableJoinTree(String aLeftChild, String aRightChild, String aLeftJoinColumn, String aRightJoinColumn, String aAdditionalJoinCondition, boolean aOuterJoin)
    {
        this((Object)aLeftChild, (Object)aRightChild, new String[]{ aLeftJoinColumn }, new String[]{ aRightJoinColumn }, aAdditionalJoinCondition, aOuterJoin);
    }

    public TableJoinTree(TableJoinTree aLeftChild, String aRightChild, String aLeftJoinColumn, String aRightJoinColumn, boolean aOuterJoin)
    {
        this((Object)aLeftChild, (Object)aRightChild, new String[]{ aLeftJoinColumn }, new String[]{ aRightJoinColumn }, aOuterJoin);
    }

    public TableJoinTree(TableJoinTree aLeftChild, String aRightChild, String aLeftJoinColumn, String aRightJoinColumn, String aAdditionalJoinCondition, boolean aOuterJoin)
    {
        this((Object)aLeftChild, (Object)aRightChild, new String[]{ aLeftJoinColumn }, new String[]{ aRightJoinColumn }, aAdditionalJoinCondition, aOuterJoin);
    }

    public TableJoinTree(String aLeftChild, TableJoinTree aRightChild, String aLeftJoinColumn, String aRightJoinColumn, boolean aOuterJoin)
    {
        this((Object)aLeftChild, (Object)aRightChild, new String[]{ aLeftJoinColumn }, new String[]{ aRightJoinColumn }, aOuterJoin);
    }

    public TableJoinTree(TableJoinTree aLeftChild, TableJoinTree aRightChild, String aLeftJoinColumn, String aRightJoinColumn, boolean aOuterJoin)
    {
        this((Object)aLeftChild, (Object)aRightChild, new String[]{ aLeftJoinColumn }, new String[]{ aRightJoinColumn }, aOuterJoin);
    }

    /**
     * Supplies a null additional condition for the overloads that take none.
     */
    private TableJoinTree(Object aLeftChild, Object aRightChild, String[] aLeftJoinColumns, String[] aRightJoinColumns, boolean aOuterJoin)
    {
        this(aLeftChild, aRightChild, aLeftJoinColumns, aRightJoinColumns, null, aOuterJoin);
    }

    private TableJoinTree(Object aLeftChild, Object aRightChild, String[] aLeftJoinColumns, String[] aRightJoinColumns, String aAdditionalJoinCondition, boolean aOuterJoin)
    {
        mLeftChild = aLeftChild;
        mRightChild = aRightChild;
        mLeftJoinColumns = aLeftJoinColumns;
        // Checked only when assertions are enabled. If lengths differ, a shorter right array makes
        // getJoinConditions throw ArrayIndexOutOfBoundsException, and extra right entries are
        // ignored, because the loop runs over the left length.
        assert aRightJoinColumns.length == aLeftJoinColumns.length : "Lengths of left and right join column lists must match";
        mRightJoinColumns = aRightJoinColumns;
        mAdditionalJoinCondition = aAdditionalJoinCondition;
        mOuterJoin = aOuterJoin;
    }

    public String[] getJoinConditions()
    {
        // Allocates one slot per column pair, plus one for the extra condition when present. For
        // example, left {"a.id","a.x"}, right {"b.id","b.x"} and extra "b.flag=1" give a length-3
        // array: "a.id=b.id", "a.x=b.x", "b.flag=1".
        String[] joinConditions = new String[mLeftJoinColumns.length + (mAdditionalJoinCondition == null ? 0 : 1)];

        for(int i = 0; i < mLeftJoinColumns.length; i++)
            joinConditions[i] = mLeftJoinColumns[i] + "=" + mRightJoinColumns[i];

        if(mAdditionalJoinCondition != null)
            joinConditions[mLeftJoinColumns.length] = mAdditionalJoinCondition;

        return joinConditions;
    }
}
