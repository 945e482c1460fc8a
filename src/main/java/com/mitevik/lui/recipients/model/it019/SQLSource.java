package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.model.it019.CacheScope;

/**
 * Recipients source based on an SQL statement.
 */
public abstract class SQLSource extends PetrifiableModelBean implements ChangeAware, RecipientsSource {
    static final long serialVersionUID = 3383014903790483290L;

    protected SQLSource() {}

    /**
     * Copies only the statement; change flags start false in the copy.
     */
    protected SQLSource(SQLSource pSource) {
        mSQLStatement = pSource.getmSQLStatement();
    }

	/**
	 * Compares statement and just-in-time setting only; change flags are ignored.
	 */
	public boolean equals(Object pOther) {
		return ( pOther instanceof SQLSource )
            && ( ( (SQLSource) pOther ).getmSQLStatement().equals(mSQLStatement) )
            && ( ( (SQLSource) pOther ).isJustInTime() == this.isJustInTime() );
	}

    // ------------------------ ChangeAware methods ------------------------ //

	protected boolean mChanged;

	public boolean isChanged() {
           return mChanged;
	}

	/**
	 * Resetting the changed flag also resets the SQL statement changed flag.
	 */
	public void setChanged(boolean pChanged) {
           mChanged = pChanged;
		   // Clearing mChanged also clears the statement flag, but setting it true leaves that
		   // flag as it was.
		   if (! mChanged) {
			   mSQLStatementChanged = false;
		   }
	}

    /**
     * The SQL statement.
     */
    protected String mSQLStatement = "";

    public String getmSQLStatement(){
        return mSQLStatement;
    }

    /**
	 * Set the SQL statement (trimmed) and mark it as changed.
     * @throws PetrificationException If petrified
	 */
    public void setmSQLStatement(String pSQLStatement) {
        // Throws when petrified even for null or unchanged values.
        if ( ismPetrified() ) {
            throw new PetrificationException();
        }
        // ignore null and unchanged values
        if (pSQLStatement != null && ! pSQLStatement.equals(mSQLStatement)) {
            mSQLStatement = pSQLStatement.trim();
            setChanged(true);
            mSQLStatementChanged = true;
        }
    }

	/**
	 * Transient, so after deserialization this reads false even if the statement was changed
	 * earlier.
	 */
	private transient volatile boolean mSQLStatementChanged;

	/**
	 * Whether the SQL statement changed since the changed flag was last reset.
	 */
	public boolean isSQLStatementChanged() {
		return mSQLStatementChanged;
	}

    /** Cf {@link RecipientsSource#isComplete(com.mitevik.lui.model.it019.CacheScope)} */
    public boolean isComplete(CacheScope pScope) {
        // The setter trims, so a whitespace-only statement ends up empty and counts as incomplete.
        return mSQLStatement != null && mSQLStatement.length() > 0;
    }
}
