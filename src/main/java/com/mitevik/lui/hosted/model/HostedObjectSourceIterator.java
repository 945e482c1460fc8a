/*
 * Abstract base for iterators over a JDBC ResultSet: it passes result set and progress reporter to
 * SQLSourceIteratorBase and keeps the charset and column types for subclasses.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.recipients.model.SQLSourceIteratorBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class HostedObjectSourceIterator<E>
extends SQLSourceIteratorBase<E>
{
    /** The charset used by this iterator. **/
    protected String mCharset;

    /**
     * Column data types, stored as given; this class does not copy or check them.
     */
    protected JDBCPluginDataType[] mColumnsOfHostedObject;

    protected HostedObjectSourceIterator(ResultSet i_ResultSet, ProgressReporter i_ProgressReporter, String i_Charset, JDBCPluginDataType[] i_ColumnsOfHostedObject)
    throws SQLException
    {
        super(i_ResultSet, i_ProgressReporter);

        mCharset = i_Charset;

        mColumnsOfHostedObject = i_ColumnsOfHostedObject;
    }
}
