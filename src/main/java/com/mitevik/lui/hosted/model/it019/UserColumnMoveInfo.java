/*
 * Records a column being moved: a copy of its definition made at construction, the index it held
 * before the move and, optionally, the hosted lists that should receive it. clone copies the
 * definition again and puts the list names in a new TreeSet, so the copy's set can be edited
 * without changing the source.
 */
package com.mitevik.lui.hosted.model.it019;

import java.io.Serializable;
import java.util.TreeSet;

@SuppressWarnings({"UnusedDeclaration"})
public class UserColumnMoveInfo implements Serializable
{
    private static final long serialVersionUID = 111822117069438205L;

    // Holds the result of clone() on the passed definition, not the caller's reference.
    public final UserColumnDefinition mColumnToMove;

    // Index the column had before the move.
    public final int mOriginalColumnIndex;

    // Hosted lists that are to receive the column; may be null.
    public TreeSet<String> mHostedListsToReceiveColumn;

    public UserColumnMoveInfo(final UserColumnDefinition columnToMove, final int originalColumnIndex)
    {
        super();

        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        mColumnToMove = (UserColumnDefinition)columnToMove.clone();
        mOriginalColumnIndex = originalColumnIndex;
    }

    private UserColumnMoveInfo(final UserColumnMoveInfo source)
    {
        super();

        // ---------------------------------------------------------------------
        // Set fields.
        // ---------------------------------------------------------------------
        mColumnToMove = (UserColumnDefinition)source.mColumnToMove.clone();
        mOriginalColumnIndex = source.mOriginalColumnIndex;
        // A null target set stays null in the copy.
        if (source.mHostedListsToReceiveColumn != null)
        {
            mHostedListsToReceiveColumn = new TreeSet<String>(source.mHostedListsToReceiveColumn);
        }
    }

    @Override
    public UserColumnMoveInfo clone()
    {
        return new UserColumnMoveInfo(this);
    }
}
