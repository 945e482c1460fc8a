/*
 * Specialises subscriber modification details for lists by fixing the row type to ZRowToModify.
 * Both constructors pass their arguments straight to the base: one reads rows through a recipient
 * iterator, the other through a connection and two where clauses. The two createFrom methods are
 * the factory hooks through which rows are built, either from explicit values or from a data
 * stream.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;

public class ListSubscriberModifyDetails extends SubscriberModifyDetails<ListSubscriberModifyDetails.ZRowToModify>
{
    public ListSubscriberModifyDetails(
            HostedRecipientsIterator recipientIterator, UserColumns previousUserColumns, UserColumns currentUserColumns)
            throws InternalServerException
    {
        super(recipientIterator, previousUserColumns, currentUserColumns);
    }


    public ListSubscriberModifyDetails(
        Connection con,
        String listWhereClause,
        String combinedWhereClause,
        UserColumns previousUserColumns,
        UserColumns currentUserColumns)
                throws InternalServerException
    {
    	super(con, listWhereClause, combinedWhereClause, previousUserColumns, currentUserColumns);
    }
    
    /**
     * Builds a row from explicit values: row id, custom-field email, id of the updating user and
     * change source.
     */
    ZRowToModify createFrom(long rowID, String customFieldEmail, long updateUserID, SubscriptionChangeSource updateSource)
    {
        return new ZRowToModify(rowID, customFieldEmail, updateUserID, updateSource);
    }

    /**
     * Builds a row by reading it from the stream; an IOException from the read propagates to the
     * caller.
     */
    ZRowToModify createFrom(DataInputStream hostedObjectInStream) throws IOException
    {
        return new ZRowToModify(hostedObjectInStream);
    }
    
    /**
     * List row type; it adds nothing beyond the generic hosted-object row, and both of its
     * constructors delegate unchanged.
     */
    public static class ZRowToModify extends ZHostedObjectRowToModify
    {
        public ZRowToModify(long rowID, String customFieldEmail, long updateUserID, SubscriptionChangeSource updateSource)
        {
            super(rowID, customFieldEmail, updateUserID, updateSource);               
        }

        public ZRowToModify(DataInputStream hostedObjectInStream) throws IOException
        {
            super(hostedObjectInStream);
        }
    } // end of inner class ZRowToModify
}
