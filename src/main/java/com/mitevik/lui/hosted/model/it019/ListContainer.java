/*
 * Holds the settings of a recipient list container in the older model and exists so that stored
 * objects can be loaded and converted. On deserialization, readObject first restores the fields,
 * upgrades the old subscriber page template into a member area customization, rebuilds the
 * subscriber table wrapper and checks in the main database whether the subscriber table exists.
 * Java then calls readResolve, which hands the fully restored object to the it030 ListContainer
 * and returns that instead. The accessors share the instance monitor. Most cache operations either
 * throw UnsupportedOperationException or do nothing.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedObjectStructureChangeState;
import com.mitevik.lui.hosted.model.it030.ListContainerWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * List container is a object, that contains all data and settings of a recipient list
 * and of its owner.<br>
 *
 * On deserialization this class is replaced by its it030 counterpart (see readResolve()).
 */
@Deprecated
public class ListContainer extends HostedObjectBase
		implements CacheBase.CachedEntry, LoggingAwareObject
{
	static final long serialVersionUID = 1016234310269350592L;
	/**
	 * A field initializer does not run when a Serializable object is deserialized, so readObject
	 * must assign this again before passing it to MemberAreaLayoutCustomization.
	 */
	private transient ListContainer mThis = this;

	private String mAdministrationMailFromAddress;
	private String mCharset;
	private transient HostedListCache mHostedListCache;
	private transient PageBlockContentResolver mPageBlockContentBuffer;
	private TreeViewTree mTree;
	private Locale mMemberAreaLocale;
	private MemberAreaLayoutCustomization mMemberAreaCustomization;
	private ListContainerCollaboration mCollaboration;
	private String[] mSubscriberPagesTemplate;
	private String mPasswordControlDefaultAttributes;
	private boolean mPasswordDefinedBySystem;
	private boolean mQuickLoginAllowed;
	private boolean mWAInterfaceLink;

	/**
	 * This field is transient and is not written to the stream, so readObject creates a fresh
	 * backlog for every loaded object.
	 */
	private transient ActivityBacklog mActivityBacklog;

	/**
	 * prefix of database table containing newsletter recipients
	 */
	public final static String SUBSCRIBER_TABLE_PREFIX = "LUI_LCSUBS"; //$NON-NLS-1$

	/**
	 * First part of the name of session keys belonging to this class.
	 */
	public final static String SESSION_KEY = ListContainer.class.toString();
	/**
	 * Position of the e-mail column among the user columns; ListContainerTableWrapper gives column
	 * 0 a unique index.
	 */
	public final static int EMAIL_COL_INDEX = 0;

	/**
	 * system columns of subscribers table
	 */
	protected static final ZColumnDefinition[] SUBSCRIBERS_TABLE_SYSTEM_COLS 
		= new ZColumnDefinition[7];
	/**
	 * The order of the slots must match the SYS_*_INDEX constants below. For example, slot 1 is
	 * UEMAIL, which SYS_UEMAIL_INDEX = 1 refers to.
	 */
	static
	{
		SUBSCRIBERS_TABLE_SYSTEM_COLS[0] 
		                     			  = new ZColumnDefinition(HostedObjectSystemColumn.SEQ_NO);
		SUBSCRIBERS_TABLE_SYSTEM_COLS[1] 
		                     			  = new ZColumnDefinition(HostedObjectSystemColumn.UEMAIL);
		SUBSCRIBERS_TABLE_SYSTEM_COLS[2] 
		                     			  = new ZColumnDefinition(HostedObjectSystemColumn.USER_PASSWORD);
		SUBSCRIBERS_TABLE_SYSTEM_COLS[3] 
		                     			  = new ZColumnDefinition(HostedObjectSystemColumn.SYSTEM_PASSWORD);
		SUBSCRIBERS_TABLE_SYSTEM_COLS[4] 
		                     			  = new ZColumnDefinition(HostedObjectSystemColumn.SUBSCRIBE_TIME);
		SUBSCRIBERS_TABLE_SYSTEM_COLS[5] 
		                     			  = new ZColumnDefinition(HostedObjectSystemColumn.CHANGED_MANUALLY);
		SUBSCRIBERS_TABLE_SYSTEM_COLS[6] 
		                     			  = new ZColumnDefinition(HostedObjectSystemColumn.UPLOAD_ID);
	}

	/**
	 * These are indices into SUBSCRIBERS_TABLE_SYSTEM_COLS. For example, SYS_UPLOAD_ID_INDEX = 6
	 * selects the UPLOAD_ID column definition.
	 */
	public final static int SYS_SEQ_NO_INDEX          = 0;
	public final static int SYS_UEMAIL_INDEX          = 1;
	public final static int SYS_PASSWORD_INDEX        = 2;
	public final static int SYS_SYSPASSWORD_INDEX     = 3;
	public final static int SYS_SUBSTIME_INDEX        = 4;
	public final static int SYS_CHANGED_MANUALLY_INDEX= 5;
	public final static int SYS_UPLOAD_ID_INDEX       = 6;

	protected ListContainer()
	{
	}

	/**
	 * This type has no cached compare state to rename, so the call is a no-op.
	 */
	@Override
	public void renameCompareAttribute(@NotNull final String fNewCompareAttribute, @NotNull final CacheScope fForObservedScope)
	{
		//nothing to do!
	}

	/**
	 * Replaces the deserialized object by a list container of the current model version.
	 * @return it030 list container created from this object
	 */
	private Object readResolve()
	{
		// readResolve runs after readObject, so the it030 object is built from the fully restored
		// state, including the table wrapper and mTableCreated.
		LUIMain.sLogger.log("Loading object in it019: " + this.getClass().getName()+": "+mSeqNo); //$NON-NLS-1$ //$NON-NLS-2$
		return com.mitevik.lui.hosted.model.it030.ListContainer
			.createFromOld(this);
	}

	@Override
	protected synchronized void setmName(final String fmContainerName)
	{
		// mTree and its root content must already exist. A null tree causes a
		// NullPointerException, and a root content of another type causes a ClassCastException.
		super.setmName(fmContainerName);
		//synchronize name also in tree node containing list container properties
		((ListContainerWarehouseTreeNodeContent)mTree.getRootNodeContent()).setmContainerName(
				fmContainerName);
	}

	/**
	 * return Tree object.
	 * @return Tree object
	 */
	public synchronized TreeViewTree getmTree()
	{
		return mTree;
	}

	/**
	 * read in attributes - override for database wrapper initialization
	 * @param fInputStream object from which to read the attributes
	 * @exception IOException if read fails
	 * @exception ClassNotFoundException if read fails
	 */
	private synchronized void readObject(final ObjectInputStream fInputStream)
	throws IOException, ClassNotFoundException
	{
		// The non-transient fields must be restored before the upgrade and wrapper steps below,
		// because those steps read mSubscriberPagesTemplate, mSeqNo and mUserColumns.
		fInputStream.defaultReadObject();
		mThis = this;
		//----- upgrade
		if(mSubscriberPagesTemplate != null)
		{
			if(mMemberAreaCustomization == null)
			{
				mMemberAreaCustomization = new MemberAreaLayoutCustomization(mThis);
			}
			mSubscriberPagesTemplate = null;
		}
		//-----
		mTableWrapper = new ListContainerTableWrapper();
		ExConnection fConn;
		try
		{
			// Builds the subscriber table definition for this seq-no from the stored user columns.
			mTableWrapper.initWrapper(mSeqNo
					, mUserColumns);
			// fConn must be definitely assigned before the next try, because its finally block
			// reads fConn even when getMainDBConnection throws.
			fConn = null;
		}
		catch   (final SQLException fException)
		{
			// readObject may throw only IOException or ClassNotFoundException, so the checked
			// exceptions are wrapped with their stack trace as text.
			throw new IOException("Error during load while trying to initialize table wrapper: " //$NON-NLS-1$
					+Util.getStackTrace(fException));
		}
		catch   (final ZXObjectStoreException fException)
		{
			throw new IOException("Error during load while trying to initialize table wrapper: " //$NON-NLS-1$
					+Util.getStackTrace(fException));
		}
		try
		{
			fConn = LUIMain.getMainDBConnection();
			// The table name is the prefix plus the seq-no. For example, seq-no "42" gives
			// LUI_LCSUBS42.
			mTableCreated = DBUtil.checkTableExists(SUBSCRIBER_TABLE_PREFIX + mSeqNo
					, fConn);
		}
		catch   (final SQLException fSQLException)
		{
			throw new IOException("Error loading list container object from store: "+ Util.getStackTrace(fSQLException)); //$NON-NLS-1$
		}
		finally
		{
			//close connection
			try
			{
				// Release errors are swallowed so that they cannot replace the exception or result
				// of the table check. If the connection was never obtained, null is passed here.
				LUIMain.releaseMainDBConnection(fConn);
			}
			catch   (final Exception fNeverOccurs)
			{
				//do nothing
			}
		}
		// The customization is null only if none was stored and the upgrade above did not create
		// one.
		if(mMemberAreaCustomization != null)
		{
			mMemberAreaCustomization.initAfterContainerLoad(mThis);
		}
		mActivityBacklog = new ActivityBacklog();
	}

	public synchronized boolean isLinkedToWA()
	{
		return mWAInterfaceLink;
	}

	public synchronized Locale getmMemberAreaLocale()
	{
		return mMemberAreaLocale;
	}

	private void setmMemberAreaLocale(final Locale fmMemberAreaLocale)
	{
		mMemberAreaLocale = fmMemberAreaLocale;
	}

	public synchronized String getmCharset()
	{
		return mCharset;
	}

	private synchronized void setmCharset(final String fmCharset)
	{
		mCharset = fmCharset;
	}

	/**
	 * return the from-address for mails submitted by the system for administration.
	 * @return from-address of administrator
	 */
	public synchronized String getmAdministrationMailFromAddress()
	{
		return mAdministrationMailFromAddress;
	}
	/**
	 * Set the from-address for administration mails
	 * @param fmAdministrationMailFromAddress new from-address for administration mails
	 */
	private synchronized void setmAdministrationMailFromAddress(
			final String fmAdministrationMailFromAddress)
	{
		mAdministrationMailFromAddress = fmAdministrationMailFromAddress;
	}

	public synchronized String getmPasswordControlDefaultAttributes()
	{
		// A missing value is reported as an empty string, never as null.
		return mPasswordControlDefaultAttributes == null ? "" : mPasswordControlDefaultAttributes; //$NON-NLS-1$
	}

	public synchronized boolean ismPasswordDefinedBySystem()
	{
		return mPasswordDefinedBySystem;
	}

	private synchronized void setmPasswordDefinedBySystem(
			final boolean fmPasswordDefinedBySystem)
	{
		mPasswordDefinedBySystem = fmPasswordDefinedBySystem;
	}

	public synchronized boolean ismQuickLoginAllowed()
	{
		return mQuickLoginAllowed;
	}

	private synchronized void setmQuickLoginAllowed(
			final boolean fmQuickLoginAllowed)
	{
		mQuickLoginAllowed = fmQuickLoginAllowed;
	}

	@Override
	public synchronized StringBuilder appendLogMessagePart(final StringBuilder fResult)
	{
		// Appends, for example, List Container 'News' (42).
		fResult.append("List Container ").append('\'').append(mName).append("' (").append(mSeqNo).append(')');
		return fResult;
	}

	public synchronized void setStringCharsetSafe(final PreparedStatement fPreparedStatement
			, final int fParameterIndex, final String fValue)
	throws SQLException, InternalServerException
	{
		// String encoding is delegated to DBUtil using the container's own charset.
		DBUtil.setStringCharsetSafe(fPreparedStatement, fParameterIndex, fValue, mCharset);
	}

	public synchronized String getStringCharsetSafe(final ResultSet fResultSet, final int fParameterIndex)
	throws SQLException, InternalServerException
	{
		return DBUtil.getStringCharsetSafe(fResultSet, fParameterIndex, mCharset);
	}

	@Override
	public synchronized HostedObjectStructureChangeState getChangeState()
	{
		// Always throws, so callers cannot obtain a change state from this type.
		throw new UnsupportedOperationException();
	}

	public synchronized MemberAreaLayoutCustomization getmMemberAreaCustomization()
	{
		return mMemberAreaCustomization;
	}

	public synchronized boolean hasRight(final User fUser, final ListContainerCollaboration.Right fRight)
	{
		// Without a collaboration object every right is denied. Unlike getmCollaboration, this
		// method does not create one.
		return (mCollaboration!=null) && mCollaboration.hasRight(fUser, fRight);
	}

	public synchronized ListContainerCollaboration getmCollaboration()
	{
		// The collaboration is created on first access, so this getter never returns null.
		if(mCollaboration == null)
		{
			mCollaboration = new ListContainerCollaboration();
		}
		return mCollaboration;
	}

	@Override
	public synchronized void moveToNewScope(
			@NotNull final CacheScope fOldScope
			, @NotNull final CacheScope fNewScope)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void delete(final boolean fCheckLocks) throws InternalServerException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized @NotNull String getCompareAttribute()
	{
		// The container name serves as the compare attribute.
		return mName;
	}

	@Override
	public synchronized void makeUniqueCompareAttribute(
			@NotNull final String fPrefix
			, @NotNull final String fSuffix)
	{
		// mName is assigned directly, so unlike setmName the tree root's container name is not
		// updated.
		mName = fPrefix + fSuffix;
	}

	@Override
	public synchronized @Nullable String getSeqNo()
	{
		return getmSeqNo();
	}

	@Override
	public synchronized CacheBase.CachedEntry store(@NotNull final CacheScope fForScope)
	{
		// Returns this object unchanged; nothing is written for the scope.
		return this;
	}

	public void detectPossibleDeadlock(final Sync.LockedObjectList fPath, final boolean fForRead)
	{

	}

	public ReentrantReadWriteLock getAccessLock()
	{
		// Returns null, so no read-write lock is available from this type.
		return null;
	}

}
