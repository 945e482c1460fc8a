/*
 * Holds the settings of a recipients source that reads its list with an SQL query against a
 * database, chosen by a plugin class name and its JDBC parameters. The setters for the plugin
 * class and parameters refuse changes once the object is petrified, and they mark it changed only
 * when the value differs. Deserialization turns legacy MySQL driver parameters into Connector/J
 * parameters and switches the plugin class to match. The copy constructor clones the parameters,
 * and isComplete requires both the parameters and a non-empty plugin class on top of the parent's
 * checks.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin;
import com.mitevik.lui.db.mysql.MySQLDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.Date;

/**
 * Implements a recipients provider using a database query for a classic on-premise UI list
 *
 */
@Deprecated
public class SQLSourceDBList extends SQLSource
{
    static final long serialVersionUID = 8038263290007618835L;
    
    /**
     * Starts as an empty string rather than null because isComplete and equals call methods on it,
     * and its setter ignores null.
     */
    private String mDatabasePluginClass = "";
    private JDBCPluginParameters mDatabaseParameters;
    private Date mExecuteTimestamp;
    private boolean mJustInTime;
    
    public SQLSourceDBList()
    {
    }
    
    public SQLSourceDBList(SQLSourceDBList pSource)
    {
        super(pSource);
        mDatabasePluginClass = pSource.getmDatabasePluginClass();
        JDBCPluginParameters dbParameters = pSource.getmDatabaseParameters();
        if (dbParameters != null)
        {
            // Cloned so the copy can change its parameters without affecting the source; the
            // timestamp on the next line is a shared Date reference.
            mDatabaseParameters = (JDBCPluginParameters)dbParameters.clone();
        }
        mExecuteTimestamp = pSource.getmExecuteTimestamp();
        mJustInTime = pSource.ismJustInTime();
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        ois.defaultReadObject();

        // convert legacy MySQL driver parameters to the Connector/J plugin
        if ((Object) mDatabaseParameters instanceof MySQLDriverParameters)
        {
            // The casts through Object let the compiler accept the type test and conversion that
            // the declared field type would not allow directly.
            mDatabaseParameters = new MySQLConnectorJDriverParameters((MySQLDriverParameters) (Object) mDatabaseParameters);
            // The plugin class name is switched along with the parameters so the name and the
            // parameter type stay matched.
            mDatabasePluginClass = MySQLConnectorJDriverPlugin.class.getName();
        }
    }

    @Override
    public boolean isComplete(final CacheScope wrkCS)
    {
        // A freshly constructed or reset instance fails here, since its parameters are null and
        // its plugin class is empty.
        return super.isComplete(wrkCS) && mDatabaseParameters != null
               && !mDatabasePluginClass.isEmpty();
    }

    /**
     * Reset to initial state.
     */
    public void reset()
    {
        // The plugin class and parameter setters throw PetrificationException on a petrified
        // object, so reset fails there.
        setmDatabasePluginClass("");
        setmDatabaseParameters(null);
        setmSQLStatement("");
        setmExecuteTimestamp(null);
        setmJustInTime(false);
    }

    @Override
    public boolean equals(final Object other)
    {
        // Compares the parent state, plugin class and parameters, treating two null parameter sets
        // as equal; the timestamp and just-in-time flag are ignored.
        return other instanceof SQLSourceDBList && super.equals(other)
            && ((SQLSourceDBList)other).getmDatabasePluginClass().equals(mDatabasePluginClass)
            && (((SQLSourceDBList)other).getmDatabaseParameters() == null
                ? mDatabaseParameters == null
                : ((SQLSourceDBList)other).getmDatabaseParameters().equals(mDatabaseParameters));
    }

    public void verify(final String pMessageKey, CacheScope cacheScope)
        throws SQLException, InternalServerException, HostAndPortNotOnUserDatabaseWhiteListException
    {
    }

    /**
     * @return Returns the mExecuteTimestamp.
     */
    public Date getmExecuteTimestamp()
    {
        return mExecuteTimestamp;
    }

    /**
     * @param pExecuteTimestamp The mExecuteTimestamp to set.
     */
    public void setmExecuteTimestamp(Date pExecuteTimestamp)
    {
        // Compares references, so a distinct Date holding the same time still marks the object
        // changed.
        if (pExecuteTimestamp != mExecuteTimestamp)
        {
            mExecuteTimestamp = pExecuteTimestamp;
            setChanged(true);
        }
    }

    @Override
    public boolean isHostedObjectSource()
    {
        return false;
    }

    @Override
    public StringBuilder appendLogMessagePart(@NotNull final StringBuilder pAppendTo, @NotNull final CacheScope pCacheScope)
    {
        // Produces text such as dbPlugin(name), sql(statement), appended to the caller's builder.
        pAppendTo
            .append("dbPlugin(")
            .append(mDatabasePluginClass)
            .append(')');
        pAppendTo
            .append(", sql(")
            .append(mSQLStatement)
            .append(')');

        return pAppendTo;
    }

    /**
     * @return Returns the mDatabaseParameters.
     */
    public JDBCPluginParameters getmDatabaseParameters()
    {
        return mDatabaseParameters;
    }

    /**
     * @param pDatabaseParameters The mDatabaseParameters to set.
     */
    public void setmDatabaseParameters(final JDBCPluginParameters pDatabaseParameters)
    {
        // The petrification check runs before the comparison, so even setting the current value
        // throws.
        if (ismPetrified())
        {
            throw new PetrificationException();
        }
        if (pDatabaseParameters != mDatabaseParameters)
        {
            mDatabaseParameters = pDatabaseParameters;
            setChanged(true);
        }
    }

    /**
     * @return true if the database parameters are set and have no invalid parameters.
     */
    public boolean ismDatabaseParametersValid()
    {
        // A null result from getInvalidParameters means no parameter was rejected.
        return mDatabaseParameters != null && mDatabaseParameters.getInvalidParameters() == null;
    }

    /**
     * @return Returns the databasePluginClass.
     */
    public String getmDatabasePluginClass()
    {
        return mDatabasePluginClass;
    }

    /**
     * @param pDatabasePluginClass The databasePluginClass to set.
     */
    public void setmDatabasePluginClass(final String pDatabasePluginClass)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }
        // Null is ignored, which keeps the field non-null; an equal string leaves the changed flag
        // untouched.
        if (pDatabasePluginClass != null && !pDatabasePluginClass.equals(mDatabasePluginClass))
        {
            mDatabasePluginClass = pDatabasePluginClass;
            setChanged(true);
        }
    }

    /**
     * @return Returns the mJustInTime.
     */
    public boolean ismJustInTime()
    {
        return mJustInTime;
    }

    /**
     * @param pJustInTime The mJustInTime to set.
     */
    public void setmJustInTime(final boolean pJustInTime)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }
        // No setChanged call here, so changing only this flag does not mark the object changed.
        mJustInTime = pJustInTime;
    }

    @Override
    public boolean isJustInTime()
    {
        return ismJustInTime();
    }
}
