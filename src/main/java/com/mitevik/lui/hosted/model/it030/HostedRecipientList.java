/*
 * Models a subscriber list backed by its own database table, whose rows hold the list's user
 * columns followed by a fixed block of six system columns: sequence number, subscribe time,
 * manual-change flag, upload id, no-mail flag and subscription change source. The constructors
 * build the list from a container, from a LISTSERV list or as a copy, and each installs the table
 * wrapper that the column-position and column-name methods read. Adding a subscriber creates the
 * table when it is missing, fills the system columns at their fixed offsets, adjusts the confirmed
 * or unconfirmed count and commits. Updating a subscriber skips rows that were changed manually
 * unless the change source allows overwriting them. The class also builds SQL conditions that
 * split confirmed from unconfirmed subscribers and sends the legacy welcome mail.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Null;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedObjectMailData;
import com.mitevik.lui.hosted.model.ListMailData;
import com.mitevik.lui.hosted.model.NotificationMailPlaceholder;
import com.mitevik.lui.hosted.model.NotificationMailPlaceholderValues;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedProfileField;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;

public class HostedRecipientList extends HostedListBase
		implements
			CustomizableObjectWithProfileFields
{
	private static final long serialVersionUID = -6740790329421151743L;

	/**
	 * Builds a list under the given container, and installs a recipients table wrapper bound to
	 * this list before the load-time initialization runs with the parent.
	 */
	public HostedRecipientList(ListContainer a_parent)
			throws InternalServerException
	{
		mTableWrapper = new RecipientsListTableWrapper(this);
		initListAfterLoad(a_parent);
	}

	/** Creates a standard subscriber list from a LISTSERV subscriber list. */
	public HostedRecipientList(HostedListservList list)
			throws InternalServerException
	{

		// The base constructor takes over the LISTSERV list's state; the steps below decide
		// whether the new list also takes over its table.
		super(list);

		ListContainer parent = list.getListContainer();
		// The connection and this list's write lock are both released when the block ends,
		// whichever way it ends.
		try (Connection lConnection = LUIMain.getMainDBConnection();
				Sync.Lock l = Sync.getWriteLock(this))
		{
			// The sequence number, timestamp, owner, customization id and table are taken over
			// only from a completely defined LISTSERV list; any other source leaves the new list
			// marked as having no table.
			if (list.isCompletelyDefined() == true)
			{
				this.mSeqNo = list.mSeqNo;
				this.mModificationTimestamp = list.mModificationTimestamp;
				this.setmOwner(list.getmOwner());
				// The customization id is keyed to the sequence number just copied, so the new
				// list shares its customization with that sequence number.
				this.mCustomizationId = new CustomizationId(
						CustomizationId.ObjectType.HOSTED_LIST, mSeqNo);
				// Table existence is checked through the source list's wrapper on the open
				// connection, before this list's own wrapper is created.
				this.mTableCreated = list.getmTableWrapper()
						.checkIsTableCreated(lConnection);
				// Unlike the other constructors, this one uses a LISTSERV table wrapper, and it is
				// initialized with the parent's sequence number and user columns.
				this.mTableWrapper = new ListservListTableWrapper(this);
				mTableWrapper.initWrapper(parent.getmSeqNo(),
						parent.getmUserColumns());
			}
			else
			{
				this.mTableCreated = false;
			}
			if (mTableCreated)
			{
				// The join tree is built only when a backing table exists.
				initJoinTree();
			}
		}
		catch (SQLException sql)
		{
			// A database failure during the conversion is rethrown as an InternalServerException
			// that keeps the SQL cause.
			throw new InternalServerException(
					"Unable to create standard subscriber list from LISTSERV subscriber list",
					sql);
		}
		// The after-load initialization runs only once the connection and write lock have been
		// released.
		super.initAfterLoad();
	}

	/**
	 * Copy constructor. Used with {@link #clone()}.
	 * 
	 * @param a_orig
	 */
	private HostedRecipientList(@NotNull HostedRecipientList a_orig)
	{
		super(a_orig);
		// The copy gets a fresh wrapper bound to itself rather than sharing the original's, so
		// table operations on the clone act through the clone.
		mTableWrapper = new RecipientsListTableWrapper(this);
	}

	/**
	 * Leaves every field unset; createFromOld fills the instance through initFromOld.
	 */
	private HostedRecipientList()
	{
		// Empty
	}

	/** The sequence number column index among a list's system columns */
	static public final int SYS_SEQ_NO_INDEX = 0;
	/** The subscribe time column index among a list's system columns */
	static public final int SYS_SUBSTIME_INDEX = 1;
	/** The changed manually column index among a list's system columns */
	static public final int SYS_CHANGED_MANUALLY_INDEX = 2;
	/** The upload id column index among a list's system columns */
	static public final int SYS_UPLOAD_ID_INDEX = 3;
	/** The no mail column index among a list's system columns */
	static public final int SYS_NO_MAIL_INDEX = 4;

	/**
	 * Method used during upgrade from the old list model.
	 * 
	 * @param a_listservList the old recipient list to upgrade
	 * @return the upgraded HostedRecipientList
	 */
	public static Object createFromOld(
			com.mitevik.lui.hosted.model.it019.HostedRecipientList a_listservList)
	{
		// Create the list
		HostedRecipientList result = new HostedRecipientList();
		// Initialize
		initFromOld(result, a_listservList);
		// done
		return result;
	}

	/** The subscription change source column index among a list's system columns */
	static public final int SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX = 5;

	protected HostedRecipientList clone()
	{
		// Delegates to the private copy constructor, which also gives the clone its own table
		// wrapper.
		return new HostedRecipientList(this);
	}

	/**
	 * Sets the list name to the container's name if the container has a single
	 * membership area, otherwise to a numbered copy name of the original list
	 * name that is not yet in use.
	 */
	protected void initListDuringCopy(@NotNull HostedListBase a_old,
			@NotNull User a_user, @NotNull ResourceBundle a_resources)
			throws InternalServerException
	{
		ListContainer parent = getListContainer();
		if (parent.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
		{
			setmName(parent.getmName());
		}
		else
		{
			String oNm = getmName();
			int copyNum = 1;
			String copyTemplate = a_resources
					.getString("app.msg.copyOfForFirstCopy");
			String newName = oNm;
			// The first candidate is the original name; for each name already in use, the next
			// candidate is formatted from the original name and a counter that starts at 1. For
			// example, if "News" is taken, "News" with copy number 1 is tried; if that is taken
			// too, the subsequent-copy text with number 2 follows, and so on.
			while (isListnameAlreadyInUse(newName))
			{
				newName = Util.format(copyTemplate, new Object[] { oNm,
						copyNum });
				// The template switches after the first formatted attempt, so only copy number 1
				// uses the first-copy wording.
				if (copyNum == 1)
				{
					copyTemplate = a_resources
							.getString("app.msg.copyOfForSubsequentCopies");
				}
				copyNum++;
			}
			setmName(newName);
		}
		return;
	}

	public void defineTableWrapper()
	{
		// The wrapper is swapped under the list's write lock, so the swap is serialized with other
		// holders of this list's lock.
		try (Sync.Lock l = Sync.getWriteLock(this))
		{
			mTableWrapper = new RecipientsListTableWrapper(this);
		}
	}

	public boolean isSameListName(String a_listName)
	{
		// The comparison ignores case, so "News" and "NEWS" count as the same name; a list whose
		// name is null throws here.
		return mName.equalsIgnoreCase(a_listName);
	}

	/**
	 * Performs no check for this list type.
	 */
	protected void verifyOpenForAdminWhenSubscribersExist(
			HostedListForm a_context)
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitevik.lui.hosted.model.it030.HostedListBase#getColumnIndex(com.mitevik
	 * .lui.hosted.model.ColumnDescriptionType)
	 */
	public int getColumnIndex(ColumnDescriptionType a_guide)
	{
		// Positions here count in the full user-column set (sizeOfAll), and the system block
		// starts right after it. For example, with 3 user columns in all, the first system column
		// and the sequence-number column are both at 3.
		if (a_guide == ColumnDescriptionType.FIRST_LIST_USER_COL)
		{
			return 0;
		}
		else if (a_guide == ColumnDescriptionType.FIRST_SYSTEM_COL)
		{
			return mTableWrapper.getmActualDatabaseUserColumns()
					.sizeOfAll();
		}
		else if (a_guide == ColumnDescriptionType.SEQ_NO_COL)
		{
			return mTableWrapper.getmActualDatabaseUserColumns()
					.sizeOfAll() + SYS_SEQ_NO_INDEX;
		}
		else if (a_guide == ColumnDescriptionType.UEMAIL_COL)
		{
			// This list type has no e-mail column of its own, so with assertions disabled this
			// case and any unknown type return 0.
			assert false : "Must never ask UEMAIL_COL for HostedRecipientList!";
			return 0;
		}
		else
		{
			assert false;
			return 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitevik.lui.hosted.model.it030.HostedListBase#getColumnIndexInTable(com
	 * .mitevik.lui.hosted.model.ColumnDescriptionType)
	 */
	public int getColumnIndexInTable(ColumnDescriptionType a_guide)
	{
		// Positions here count only the user columns physically stored in this list's table
		// (sizeOfSingle). The column-name getters below add the SYS_* offsets to this base; for
		// example, with 4 such columns the no-mail column sits at 4 + 4 = 8.
		if (a_guide == ColumnDescriptionType.FIRST_LIST_USER_COL)
		{
			return 0;
		}
		else if (a_guide == ColumnDescriptionType.FIRST_SYSTEM_COL)
		{
			return mTableWrapper.getmActualDatabaseUserColumns()
					.sizeOfSingle();
		}
		else if (a_guide == ColumnDescriptionType.SEQ_NO_COL)
		{
			return mTableWrapper.getmActualDatabaseUserColumns()
					.sizeOfSingle() + SYS_SEQ_NO_INDEX;
		}
		else if (a_guide == ColumnDescriptionType.UEMAIL_COL)
		{
			assert false : "Must never ask UEMAIL_COL for HostedRecipientList!";
			return 0;
		}
		else
		{
			assert false;
			return 0;
		}
	}

	/**
	 * Positions are 1-based for JDBC, and the container's own single user columns come before this
	 * list's columns in the result set. For example, with 2 container columns and 3 list columns,
	 * the first list user column is at 3 and the first system column is at 3 + 2 + 1 = 6. The cast
	 * fails if the wrapper is not a HostedListTableWrapper.
	 */
	public int getColumnIndexInResultSet(ColumnDescriptionType a_guide)
	{
		if (a_guide == ColumnDescriptionType.FIRST_LIST_USER_COL)
		{
			return ((HostedListTableWrapper) mTableWrapper)
					.getmContainerUserColumnCountOfSingle() + 1;
		}
		else if (a_guide == ColumnDescriptionType.FIRST_SYSTEM_COL)
		{
			return mTableWrapper.getmActualDatabaseUserColumns()
							.sizeOfSingle()
					+ ((HostedListTableWrapper) mTableWrapper)
							.getmContainerUserColumnCountOfSingle() + 1;
		}
		else if (a_guide == ColumnDescriptionType.SEQ_NO_COL)
		{
			return mTableWrapper.getmActualDatabaseUserColumns()
							.sizeOfSingle()
					+ ((HostedListTableWrapper) mTableWrapper)
							.getmContainerUserColumnCountOfSingle()
					+ SYS_SEQ_NO_INDEX + 1;
		}
		else if (a_guide == ColumnDescriptionType.UEMAIL_COL)
		{
			assert false : "Must never ask UEMAIL_COL for HostedRecipientList!";
			return 0;
		}
		else
		{
			assert false;
			return 0;
		}
	}

	protected void createTableForList(Connection a_connection)
			throws ZXCreateHostedListException
	{
		// Callers must only reach this when database writes are allowed for this list.
		assert (ListContainer.checkIfDatabaseWriteAllowed(this));
		try
		{
			// The attempt and its success are both logged against the owner, so a missing second
			// entry shows that table creation failed.
			LUIMain.sLogger.log(this, getmOwner(),
					"Trying to create backing table for subscriber list '"
							+ getDisplayName() + "'");
			createTable(a_connection);
			LUIMain.sLogger.log(this, getmOwner(),
					"Backing table for subscriber list '" + getDisplayName()
							+ "' created successfully");
		}
		catch (InternalServerException isx)
		{
			// Internal failures are rethrown as the list-creation exception that callers of this
			// method declare.
			throw new ZXCreateHostedListException(isx);
		}
	}

	public void addSubscriberToList(long a_subscriberSeqNo,
			Object[] a_sortDescriptions, int a_autoInstantiationSubscrListIdx,
			ExposedUserValues a_exposedUserValues, String a_ipAddress,
			boolean a_isConfirmedSub,
			ZProfileChangeSourceDetails a_changeSourceDetails,
			Connection a_connection, String a_changedBy, String a_locale,
			ZSubscriptionChangeSourceDetails a_subscriptionChangeSourceDetails)
			throws ZXCreateHostedListException, SQLException,
			InternalServerException, ZXObjectStoreException
	{
		// Inserts one subscriber row and its multi-values and adjusts the subscriber count. All of
		// this runs on one connection getter and is committed together; when the table was created
		// by this call and a SQL or internal error occurs, the table is dropped again.
		assert (ListContainer.checkIfDatabaseWriteAllowed(this));
		boolean tableWasCreated = false;
		try (ConnectionGetter lConGetter = new ConnectionGetter(a_connection))
		{
			// The table is created lazily on the first subscriber, and the flag records that this
			// call created it so the failure path can remove it.
			if (mTableCreated == false)
			{
				createTableForList(lConGetter.mConn);
				tableWasCreated = true;
			}
			// The array is sized from the wrapper's system column count, and the fixed indices
			// below assume that count is at least six.
			Object[] sysColValues = new Object[mTableWrapper
					.getmSystemColumns().length];
			sysColValues[SYS_SEQ_NO_INDEX] = a_subscriberSeqNo;
			// Without exposed user values the subscribe time is the current time in milliseconds;
			// otherwise the supplied value is kept, for example when subscriptions are carried
			// over.
			sysColValues[SYS_SUBSTIME_INDEX] = a_exposedUserValues == null
					? System.currentTimeMillis()
					: a_exposedUserValues.getSubscribeTime();
			// Both change-source details are dereferenced without a null check, so callers must
			// always pass them.
			sysColValues[SYS_CHANGED_MANUALLY_INDEX] = a_changeSourceDetails.mChangeSource
					.isManualChange();
			sysColValues[SYS_UPLOAD_ID_INDEX] = a_changeSourceDetails.mChangeSource
					.getUploadID();
			// Only HRL values carry a no-mail flag; any other values, including null, store FALSE.
			if (a_exposedUserValues instanceof ExposedHRLUserValues)
			{
				sysColValues[SYS_NO_MAIL_INDEX] = ((ExposedHRLUserValues) a_exposedUserValues).mNOMAIL;
			}
			else
			{
				sysColValues[SYS_NO_MAIL_INDEX] = Boolean.FALSE;
			}
			sysColValues[SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX] = a_subscriptionChangeSourceDetails.mChangeSource
					.toString();
			mTableWrapper.insertSubscriberTableRow(a_locale,
					mTableWrapper.getmActualDatabaseUserColumns(),
					a_sortDescriptions, a_autoInstantiationSubscrListIdx,
					sysColValues, lConGetter.mConn);
			// Multi-value data is inserted after the main row, inside the same uncommitted unit of
			// work.
			insertSubscriberMultiValues(a_subscriberSeqNo, a_sortDescriptions,
					a_autoInstantiationSubscrListIdx, lConGetter.mConn);
			if (a_isConfirmedSub == true)
			{
				// The first sort description is taken as the subscriber's address and must be a
				// String. The consent log receives suppliers, so the data and column count are
				// computed only when the logger asks for them.
				LUIMain.sChangeLogger.log(a_subscriptionChangeSourceDetails,
						a_changedBy, mSeqNo, (String) a_sortDescriptions[0]);
				
				LUIMain.sChangeLogger.logConsent(a_changeSourceDetails, this, (String) a_sortDescriptions[0], 
						() -> a_sortDescriptions, () -> getListContainer().getmUserColumns().sizeOfAll());
				
				// A confirmed subscription raises the confirmed count by one, and any other raises
				// the unconfirmed count, so each insert changes exactly one counter.
				adjustConfirmedSubscriberCount(lConGetter.mConn, 1);
			}
			else
			{
				adjustUnconfirmedSubscriberCount(lConGetter.mConn, 1);
			}
			lConGetter.commit();
		}
		catch (SQLException | InternalServerException sx)
		{
			// remove a table created for this call again
			if (tableWasCreated == true)
			{
				// A failure while dropping the table is ignored so that the original exception
				// reaches the caller.
				try
				{
					dropTable(false);
				}
				catch (SQLException e)
				{
					// nothing
				}
			}
			// Only SQL and internal exceptions reach this cleanup; other exceptions leave the
			// table as created.
			throw sx;
		}
	}

	public boolean checkIfUpdateableAndUpdateSubscriberInList(
			long a_subscriberSeqNo, String a_subscriber, Object[] a_newUserData,
			int a_autoInstantiationSubscrListIdx,
			ExposedUserValues a_exposedUserValues, boolean a_updateSubscribeTime,
			ZProfileChangeSourceDetails a_changeSourceDetails,
			UserColumns a_expectedSourceUserColumns, CacheScope a_cacheScope,
			String a_locale, Connection a_connection)
			throws SQLException, InternalServerException,
			ZXObjectStoreException
	{
		// Returns false only when the subscriber was changed manually and the change source may
		// not overwrite that; in every other case it returns true. The table must already exist.
		assert (ListContainer.checkIfDatabaseWriteAllowed(this));
		assert (mTableCreated == true);
		// An index of -1 means there is nothing to update, so true is returned without touching
		// the database.
		if (a_autoInstantiationSubscrListIdx == -1)
		{
			return true;
		}
		// There is no catch block, so any exception leaves the work uncommitted and propagates to
		// the caller.
		try (ConnectionGetter lConGetter = new ConnectionGetter(a_connection))
		{
			if (a_changeSourceDetails.mChangeSource
					.allowsOverwriteOfManualChanges() == false)
			{
				// we should NOT change data changed manually, so first check if
				// the subscriber's data was changed manually:
				Object[] oldSysColValues = getSubscriberValues(a_subscriberSeqNo,
						SubscriberValuesType.SYSTEM,
						a_expectedSourceUserColumns, a_locale, a_cacheScope,
						lConGetter.mConn);
				// The manual-change flag is compared as the string "true". If no system values are
				// found, the check is skipped and the update goes ahead.
				if (oldSysColValues != null && "true".equals(
						oldSysColValues[SYS_CHANGED_MANUALLY_INDEX]) == true)
				{
					// subscriber changed manually, so we do not change his data
					return false;
				}
			}
			// The prerequisites for performing the update are fulfilled:
			Object[] sysColValues = new Object[mTableWrapper
					.getmSystemColumns().length];
			// Null.NULL marks system columns this update leaves untouched; the sequence number is
			// never rewritten because it identifies the row to update.
			sysColValues[SYS_SEQ_NO_INDEX] = Null.NULL;
			// The subscribe time is reset to now only when the caller requests it.
			sysColValues[SYS_SUBSTIME_INDEX] = a_updateSubscribeTime == true
					? Long.valueOf(System.currentTimeMillis())
					: Null.NULL;
			// The manual-change flag and upload id are rewritten only when the change source says
			// it requires that; otherwise their stored values stay.
			sysColValues[SYS_CHANGED_MANUALLY_INDEX] = a_changeSourceDetails.mChangeSource
					.requireManualChangeFlagUpdate()
							? a_changeSourceDetails.mChangeSource
									.isManualChange()
							: Null.NULL;
			sysColValues[SYS_UPLOAD_ID_INDEX] = a_changeSourceDetails.mChangeSource
					.requireUploadIDUpdate()
							? a_changeSourceDetails.mChangeSource
									.getUploadID()
							: Null.NULL;
			if (a_exposedUserValues instanceof ExposedHRLUserValues)
			{
				sysColValues[SYS_NO_MAIL_INDEX] = ((ExposedHRLUserValues) a_exposedUserValues).mNOMAIL;
			}
			else
			{
				// Unlike the insert, which stores FALSE, an update without HRL values keeps the
				// stored no-mail flag.
				sysColValues[SYS_NO_MAIL_INDEX] = Null.NULL;
			}
			sysColValues[SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX] = Null.NULL /* just an info column, so ignore */;
			mTableWrapper.updateSubscriberTableRow(a_locale,
					mTableWrapper.getmActualDatabaseUserColumns(), a_newUserData,
					a_autoInstantiationSubscrListIdx, sysColValues,
					getSeqNoColumnName(), a_subscriberSeqNo, lConGetter.mConn);
			updateSubscriberMultiValues(a_subscriberSeqNo, a_newUserData,
					a_autoInstantiationSubscrListIdx, lConGetter.mConn);
			// The commit comes before consent logging, so consent is recorded only for an update
			// that was committed.
			lConGetter.commit();
                        
                        LUIMain.sChangeLogger.logConsent(a_changeSourceDetails, this, a_subscriber, 
                                        () -> a_newUserData, () -> getListContainer().getmUserColumns().sizeOfAll());
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitevik.lui.hosted.model.it030.HostedListBase#getConfirmedSubscribersWhereSQL
	 * ()
	 */
	public String getConfirmedSubscribersWhereSQL()
	{
		// A subscriber is confirmed when the container's e-mail column compares greater than the
		// literal; the unconfirmed condition below uses less-than-or-equal, so every row with a
		// non-null e-mail value matches exactly one of the two, and SQL nulls match neither.
		return "(cont." + getListContainer().getUEMailColumnName()
				+ ">'.9999999999999999999')";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitevik.lui.hosted.model.it030.HostedListBase#getUnconfirmedSubscribersWhereSQL
	 * ()
	 */
	public String getUnconfirmedSubscribersWhereSQL()
	{
		return "(cont." + getListContainer().getUEMailColumnName()
				+ "<='.9999999999999999999')";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitevik.lui.hosted.model.it030.HostedListBase#isCompletelyDefined()
	 */
	@Override
	public boolean isCompletelyDefined()
	{
		// A list without a container is never completely defined.
		ListContainer lc = getListContainer();
		if (lc == null)
		{
			return false;
		}
		// The container's read lock is held while the container and this list's user columns are
		// checked.
		try (Sync.Lock l = Sync.getReadLock(lc))
		{
			if (lc.isCompletelyDefined() == false)
			{
				return false;
			}
			// Check user columns:
			for (int i = 0; i < mUserColumns.sizeOfAll(); i++)
			{
				UserColumnDefinition definition = mUserColumns
						.getFromAll(i);
				SelectionListSource selectionListSource = definition
						.getmSelectionListSource();
				// A selection-list column is incomplete when its source has no selection list
				// sequence number or has "-1".
				if (selectionListSource != null
						&& (selectionListSource.getmSelectionListSeqNo() == null
								|| "-1".equals(selectionListSource
										.getmSelectionListSeqNo())))
				{
					return false;
				}
				// A derived column is incomplete until its derivation rule reports that it is
				// complete.
				if (definition.isDerivedColumn() == true
						&& definition.getmDerivationRule()
								.isComplete() != true)
				{
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Sends the welcome mail to the subscriber if the list has a pages layout.
	 * 
	 * @param a_subscriberAddress
	 * 
	 */
	public void sendLegacyV1LayoutWelcomeMail(String a_subscriberAddress)
			throws InternalServerException
	{
		// Lists without a pages layout send nothing. A missing mail content is swallowed, so no
		// mail is sent either; send failures and zero-recipient errors are logged with a
		// notification, and placeholder or object-store errors are rethrown as
		// InternalServerException.
		if (getmListPagesLayout() != null)
		{
			ListContainerNotificationMailType notificationMailType = ListContainerNotificationMailType.WELCOME_MAIL;
			// The read lock covers both building and sending the mail.
			try (Sync.Lock l = Sync.getReadLock(this))
			{
				ListMailData mailData = new ListMailData(this,
						notificationMailType);
				NotificationMailPlaceholderValues placeholderValues = new NotificationMailPlaceholderValues(
						notificationMailType, this, true);
				placeholderValues.put(
						NotificationMailPlaceholder.SUBSCRIBER_ADDRESS,
						a_subscriberAddress);
				// The dataset and list-or-group placeholders both get the container's name, while
				// the list-name placeholder gets this list's own name.
				placeholderValues.put(NotificationMailPlaceholder.DATASET_NAME,
						getListContainer().getmName());
				placeholderValues.put(
						NotificationMailPlaceholder.LIST_OR_GROUP_NAME,
						getListContainer().getmName());
				placeholderValues.put(NotificationMailPlaceholder.LIST_NAME,
						getmName());
				mailData.prepareForDelivery(this, placeholderValues);
				// The mail goes to the given address and is sent for the user cached under this
				// list's owner.
				MailJobSender.sendSimpleMailData(mailData,
						LUIMain.getUserCache()
								.getUserForScope(getmOwner()),
						a_subscriberAddress);
			}
			catch (HostedObjectMailData.UndefinedMailContentException umcx)
			{
				// swallow
			}
			catch (MailJobSender.ZXNotificationMailSendException nmse)
			{
				LUIMain.sLogger.logAndNotify(this,
						"Unable to send notification mail \""
								+ notificationMailType
								+ "\" to subscriber: "
								+ Util.getStackTrace(nmse));
			}
			catch (PageBlockContentResolverBase.InvalidPlaceholderException ipx)
			{
				throw new InternalServerException(
						"Problem sending notification mail \""
								+ notificationMailType
								+ "\" to subscriber",
						ipx);
			}
			catch (PageBlockContentResolverBase.UnknownPlaceholderException upx)
			{
				throw new InternalServerException(
						"Problem sending notification mail \""
								+ notificationMailType
								+ "\" to subscriber",
						upx);
			}
			catch (NotificationMailPlaceholderValues.UnknownPlaceholderException upx)
			{
				throw new InternalServerException(
						"Problem sending notification mail \""
								+ notificationMailType
								+ "\" to subscriber",
						upx);
			}
			catch (ListRecipients.InvalidZeroRecipientsException izrx)
			{
				// Should never happen
				LUIMain.sLogger.logAndNotify(this,
						"Unable to send notification mail \""
								+ notificationMailType
								+ "\" to subscriber: "
								+ Util.getStackTrace(izrx));
			}
			catch (PageBlockContentResolverBase.PlaceholderReplacementException prx)
			{
				throw new InternalServerException(
						"Problem sending notification mail \""
								+ notificationMailType
								+ "\" to subscriber",
						prx);
			}
			catch (ZXObjectStoreException osx)
			{
				throw new InternalServerException(
						"Problem sending notification mail \""
								+ notificationMailType
								+ "\" to subscriber",
						osx);
			}
		}
	}

	public String getSeqNoColumnName()
	{
		// Column names come from the table definition at the in-table position of the system block
		// plus the column's SYS_* offset; the getters below use the same lookup for their columns.
		return mTableWrapper.getmDatabaseTable().getTableDefinition().mColumns[getColumnIndexInTable(
				ColumnDescriptionType.FIRST_SYSTEM_COL) + SYS_SEQ_NO_INDEX].mName;
	}

	public String getNoMailColumnName()
	{
		return mTableWrapper.getmDatabaseTable().getTableDefinition().mColumns[getColumnIndexInTable(
				ColumnDescriptionType.FIRST_SYSTEM_COL) + SYS_NO_MAIL_INDEX].mName;
	}

	public ZCustomizableControlDisplayDetails getSubscriptionStatusFieldDisplayDetails()
	{
		// Lists whose container uses the V2 default layout in production resolve the v2
		// subscription-status field; all others use the v1 field.
		if (getListContainer()
				.getDefaultLayoutVersion(
						CustomizationVersion.PRODUCTION) == DefaultLayoutVersion.V2)
		{
			return getDisplayDetails(ExposedProfileField.SUBSCRIPTION_STATUS);
		}
		else
		{
			return getDisplayDetails(
					com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.SUBSCRIPTION_STATUS);
		}
	}

	public String getSystemMergeFieldColumnNameWithTableAlias(
			SendableHostedRecipient.SystemMergeField a_mergeField)
	{
		// Only the password column is qualified with the container's table alias; the other
		// supported fields use this list's alias, and any other merge field throws an Error.
		switch (a_mergeField)
		{
			case SEQ_NO :
				return getTableAlias() + "." + getSeqNoColumnName();
			case SYS_PASSWORD :
				return getListContainer().getTableAlias() + "."
						+ getListContainer().getSysPasswordColumnName();
			case SUBSCRIBE_TIME :
				return getTableAlias() + "." + getSubscribeTimeColumnName();
			case SUBSCRIPTION_CHANGE_SOURCE :
				return getTableAlias() + "."
						+ getSubscriptionChangeSourceColumnName();
			default :
				throw new Error("Invalid/unsupported merge field: "
						+ a_mergeField);
		}
	}

	public String getSubscribeTimeColumnName()
	{
		return mTableWrapper.getmDatabaseTable().getTableDefinition().mColumns[getColumnIndexInTable(
				ColumnDescriptionType.FIRST_SYSTEM_COL) + SYS_SUBSTIME_INDEX].mName;
	}

	public String getSubscriptionChangeSourceColumnName()
	{
		return mTableWrapper.getmDatabaseTable().getTableDefinition().mColumns[getColumnIndexInTable(
				ColumnDescriptionType.FIRST_SYSTEM_COL)
				+ SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX].mName;
	}

	public String getUploadIDColumnName()
	{
		return mTableWrapper.getmDatabaseTable().getTableDefinition().mColumns[getColumnIndexInTable(
				ColumnDescriptionType.FIRST_SYSTEM_COL)
				+ SYS_UPLOAD_ID_INDEX].mName;
	}
}
