/*
 * Deprecated form of a recipient list, kept so that objects serialized in this form can still be
 * read. readResolve logs each load and replaces the deserialized instance with the it030
 * HostedRecipientList built by createFromOld. The class fixes the five system column types of a
 * recipient table, and its SYS_*_INDEX constants name their positions. Its lock and change-state
 * getters return null, and detectPossibleDeadlock always throws.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.hosted.model.HostedObjectStructureChangeState;

import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * List of recipients.
 */
@Deprecated
public class HostedRecipientList extends HostedListBase
{
	static final long serialVersionUID = -6740790329421151743L;
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// constants
	///////////////////////////////////////////////////////////////////////////////////////////
    protected final static HostedObjectSystemColumn[] DB_TABLE_SYSTEM_COLS;
    static
    {
    	// Array order matters, because each SYS_*_INDEX constant is a position here: for example,
    	// SYS_UPLOAD_ID_INDEX 3 selects UPLOAD_ID and SYS_NO_MAIL_INDEX 4 selects NO_MAIL.
    	DB_TABLE_SYSTEM_COLS = new HostedObjectSystemColumn[5];
    	DB_TABLE_SYSTEM_COLS[0] = HostedObjectSystemColumn.SEQ_NO;
    	DB_TABLE_SYSTEM_COLS[1] = HostedObjectSystemColumn.SUBSCRIBE_TIME;
    	DB_TABLE_SYSTEM_COLS[2] = HostedObjectSystemColumn.CHANGED_MANUALLY;
    	DB_TABLE_SYSTEM_COLS[3] = HostedObjectSystemColumn.UPLOAD_ID;
    	DB_TABLE_SYSTEM_COLS[4] = HostedObjectSystemColumn.NO_MAIL;
    }
    
    /** Seq no of the default target group */
    private String mSeqNoOfDefaultTargetGroup;
 
    /** Index of the system column */
    public static final int SYS_SEQ_NO_INDEX         = 0;
    
    /** Index of the system column */
    public static final int SYS_SUBSTIME_INDEX       = 1;
    
    /** Index of the system column */
    public static final int SYS_CHANGED_MANUALLY_INDEX  = 2;
    
    /** Index of the system column */
    public static final int SYS_UPLOAD_ID_INDEX      = 3;
    
    /** Index of the system column */
    public static final int SYS_NO_MAIL_INDEX      = 4;
    
    /** constant for recipient list count entry */
    public final static String COUNT_ENTRY_RECIPIENT_LIST = "recipList";

    
	public ReentrantReadWriteLock getAccessLock() {return null;}

	protected HostedRecipientList(){}
	
	/**
	 * Creates a new recipient list
	 * 
	 * @param aListContainer
	 * @throws SQLException 
	 * @throws ZXObjectStoreException 
	 * @throws InternalServerException 
	 */
	public HostedRecipientList(ListContainer aListContainer) throws SQLException, ZXObjectStoreException, InternalServerException
	{
		initListAfterLoad(aListContainer);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Serialization
	/////////////////////////////////////////////////////////////////////////////////////////////////////
    private Object readResolve()
    {
    	// Runs during deserialization, after the fields have been read, so the logged mSeqNo is
    	// the value from the stream.
    	LUIMain.sLogger.log("Loading object in it019: "+this.getClass().getName()+": "+mSeqNo);

    	// The returned it030 object takes the place of this instance wherever the stream
    	// referenced it.
    	return com.mitevik.lui.hosted.model.it030.HostedRecipientList.createFromOld(this);
    }
    
	public void detectPossibleDeadlock(Sync.LockedObjectList aLockedObjectList, boolean aWriteLock) 
	{
		// Always throws, whatever lock list or lock mode is passed.
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized HostedObjectStructureChangeState getChangeState() 
	{
		return null;
	}
}
