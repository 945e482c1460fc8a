/*
 * Keeps one hosted mailing list in step with its LISTSERV header and its own subscriber table.
 * Form application (beanToModel, initFromMigrationForm, rename) checks the new LISTSERV name
 * against the shared name registry and the LISTSERV server, stores the model, creates the backing
 * table and then pushes the generated header. getAndSyncHeaderWithLISTSERV compares the header
 * found on the server with the text and connection of the last PUT to decide whether to push,
 * adopt remote edits or report a conflict. Subscriber rows keep fixed system column offsets after
 * the user columns, and a pending subscriber has null options and a UEMAIL of "." plus its seq no.
 * Changes run under the Sync write lock of this object, and name registration runs while holding
 * the monitor of the names table.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.backup.BackupRestorer;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.BatchProcessor;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Null;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.ReflectionUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.PublicWebsiteSettingsViewDataBase;
import com.mitevik.lui.db.CSVFileRowDataTransformer;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.form.ListservListMigrationForm;
import com.mitevik.lui.hosted.form.RenameHostedListservListForm;
import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.CustomizableListservList;
import com.mitevik.lui.hosted.model.CustomizableObjectWithListOptions;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForAdmin;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForSubscriber;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXUnableToRenameWhileSubscribersExistException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveIntervalType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListImportPhase;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.ListservListType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservListHeaderUtil;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservConnectionInfo;
import com.mitevik.lui.recipients.model.it019.ListservListNameSuffixType;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.struts.action.ActionError;

/**
 * Hosted LISTSERV list model class.
 */
public class HostedListservList extends HostedListBase
	implements CustomizableListservList
	{
	private static final long serialVersionUID = 8805048957426197434L;

	/**
	 * Appended after LISTNAME_SUFFIX_SEPARATOR to form the name used at LISTSERV;
	 * getLISTSERVListName returns the bare name when it is null or empty.
	 */
	private volatile String mListnameSuffix;
	/**
	 * Parsed header settings. Replaced only through setmListservListHeader, which petrifies the
	 * new wrapper, so a change is made on a copy and the copy is then set.
	 */
	private volatile ListservListHeaderWrapper mListservListHeader = new ListservListHeaderWrapper();
	/**
	 * Raw header text kept from an import. delete() sends it back to LISTSERV while the revert
	 * window is open, and a confirmed rename clears it.
	 */
	protected volatile String mOriginalUnparsedHeaderBeforeConversionToAdvancedList;
	/**
	 * Start of the revert window; set only once by setmOriginalUnparsedHeader and read by
	 * getUndoAbilityExpirationTimeStamp.
	 */
	protected volatile Long mTimeStampOfOriginalUnparsedHeader;
	/**
	 * Cached deadline computed from the timestamp above; being transient, it is computed again
	 * after the object is deserialized.
	 */
	private transient volatile Long mTimeUntilRevertToClassicIsPossible;

	/**
	 * Exact header text last sent to or adopted from LISTSERV. getAndSyncHeaderWithLISTSERV
	 * compares the server's text with it to tell whether the header was edited at LISTSERV since
	 * then.
	 */
	private volatile String		mListHeaderOfLastPUT;
	/**
	 * Connection of the last PUT, null when no header is known to be on a server. Its host is
	 * compared with the current one to find a move to another instance, and delete() uses it to
	 * reach the old list.
	 */
	private volatile ZListservConnectionInfo	mListservConnectionOfLastPUT;
	/**
	 * Null outside an import. While set, the name conflict checks of beanToModel and
	 * initFromMigrationForm are skipped, putCurrentHeader sends nothing, and the sync acts
	 * according to the phase.
	 */
	private volatile ListservListImportPhase 	mImportPhase;

	/**
	 * Display details of the list options; a null field makes the matching getter fall back to the
	 * list container's default details.
	 */
	private	volatile ZCustomizableControlDisplayDetails mTopicsControlDisplayDetails;
	private	volatile ZCustomizableControlDisplayDetails mSubscriptionTypeControlDisplayDetails;
	private	volatile ZCustomizableControlDisplayDetails mMailHeaderLayoutControlDisplayDetails;
	private	volatile ZCustomizableControlDisplayDetails mAcknowledgeStyleControlDisplayDetails;	
	private	volatile ZCustomizableControlDisplayDetails	mConcealControlDisplayDetails;

	/**
	 * Legacy display attributes, migrated into the display details by {@link #initDisplayDetails()}.
	 */
	@Deprecated()
	private volatile String		mSubscriptionTypeControlDefaultAttributes;

	/**
	 * Like the field above: filled by createFromOld, moved into
	 * mMailHeaderLayoutControlDisplayDetails by initDisplayDetails and then set to null.
	 */
	@Deprecated()
	private volatile String		mMailHeaderLayoutControlDefaultAttributes;

	/**
	 * Filled by createFromOld; initDisplayDetails turns it into
	 * mAcknowledgeStyleControlDisplayDetails and then sets it to null.
	 */
	@Deprecated()
	private volatile String	mAcknowledgeStyleControlDefaultAttributes;

	/**
	 * Filled by createFromOld; initDisplayDetails turns it into mConcealControlDisplayDetails and
	 * then sets it to null.
	 */
	@Deprecated()
	private volatile String	mConcealControlDefaultAttributes;

	/**
	 * Joins both the suffix and the copy counter to a name, e.g. "NEWS" with suffix "M3" becomes
	 * "NEWS-M3", and the first copy in initListDuringCopy tries "NEWS-1" before the suffix is
	 * added.
	 */
	public static final String	LISTNAME_SUFFIX_SEPARATOR = "-";
	/**
	 * getListnameSuffixForUser returns this prefix followed by the seed, e.g. seed 7 gives "M7".
	 */
	private static final String AUTO_SUFFIX_PREFIX = "M";
	
	/**
	 * isInvalidLISTSERVListName checks each character of the final name against this set, so
	 * lower-case letters fail; setmName upper-cases names for that reason.
	 */
	public static final String VALID_LIST_NAME_CHARACTERS = "-_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; // all upper case

	/**
	 * Combined with the instance ID in the SERVER(...) value that getDbmsKeywordValues puts into
	 * the DBMS keyword.
	 */
	public static final String	MAESTRO_DB_PREFIX = "MAESTRODB_";
	public static final String	LINEBREAK = "\r\n";
	/**
	 * The epilog writes this key followed by getListID();
	 * ListservListHeaderUtil.parseIDFromListHeader reads it back to tell whether a header on the
	 * server belongs to this list.
	 */
	public static final String	LIST_ID_KEY = "Maestro-List-ID: ";
	/**
	 * Appended by getEnabledListHeader after the settings, with "#LISTID#" replaced by
	 * getListID(); every line is a "*" comment line ending in CRLF.
	 */
	public static final String	LIST_HEADER_EPILOG
		= "*"+LINEBREAK+"* ------------------------------------------------------------------"+LINEBREAK
		+"* ATTENTION! Please read the following carefully."+LINEBREAK
		+"*"+LINEBREAK
		+"* This LISTSERV list header is managed by LISTSERV Maestro."+LINEBREAK
		+"*"+LINEBREAK
		+"* When making any edits, then you MUST ABSOLUTELY AVOID TO:"+LINEBREAK
		+"*"+LINEBREAK
		+"* - Delete or modify the values of the keyword \"DBMS=\""+LINEBREAK
		+"* - Add the following keywords: \"Sub-Lists=\", \"List-Id=\", \"New-List=\", \"Peers=\""+LINEBREAK
		+"* - Use \"NoPW\" among the values of \"Validate=\""+LINEBREAK
		+"* - Use \"RESPECT_EMAIL_CASE\" among the values of \"Misc-Options=\""+LINEBREAK
		+"* - Delete or modify the Maestro list ID which follows below:"+LINEBREAK
		+"*"+LINEBREAK
		+"* "+LIST_ID_KEY+"#LISTID#"+LINEBREAK
		+"* ------------------------------------------------------------------"+LINEBREAK;

	/**
	 * Offsets of the system columns counted from the first system column, which follows the user
	 * columns; e.g. with 5 user columns in the table, UEMAIL is table column 5+1 = 6 (0-based).
	 */
	public static final int		SYS_SEQ_NO_INDEX = 0;
	public static final int		SYS_UEMAIL_INDEX = 1;
	public static final int		SYS_OPTIONS_INDEX = 2;
	public static final int		SYS_SUBSTIME_INDEX = 3;
	public static final int		SYS_SYSPASSWORD_INDEX = 4;
	public static final int		SYS_CHANGED_MANUALLY_INDEX = 5;
	public static final int		SYS_UPLOAD_ID_INDEX = 6;
	public static final int		SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX = 7;
	public static final int		SYS_FULLNAME_INDEX = 8;
	
	/**
	 * Starts every header line produced by getEnabledListHeader, including each line of the public
	 * description.
	 */
	public static final String			LINE_PREFIX = "* ";
	public static final int			MAX_LENGTH_OF_LIST_TITLE = 40;
	public static final int			MAX_LENGTH_OF_HEADER_ROW = 100;
	public static final String			VALUE_SEPARATOR = ",";
	public static final String			ADDRESS_LIST_SEPARATOR = ", ";

	public static final String	INTERNAL_CHECK_LIST_NAME_PREFIX = "INTERNAL_USE_";
	public static final String	INTERNAL_CHECK_LIST_TITLE = "List for internal use by LISTSERV Maestro. DO NOT SEND TO THIS LIST!";
	

	/**
	 * Mode of getAndSyncHeaderWithLISTSERV: TRANSFER_CHANGES adopts a header edited at LISTSERV
	 * into this model and stores it, STANDARD only returns the server text.
	 */
	public enum HeaderSyncMode
		{
		STANDARD,
		TRANSFER_CHANGES
		}

	/**
	 * The actual name change operation, performed by {@link #applyListNameChange} after the checks.
	 */
	private interface ListNameChangeApplier
		{
		/**
		 * Called by applyListNameChange after the old list was deleted at LISTSERV and before the
		 * name registration is refreshed; callers pass super.rename or super.beanToModel as a
		 * lambda.
		 */
		void apply() throws ActionFormModelBase.ModelExternallyModifiedException
			, HostedObjectBase.HostedObjectIsBeingBackedUpException, InternalServerException
			, HostedListBase.ZXRequiredDataMissingException, HostedUtil.ZXHostedObjectNotEditable
			, ListservConnection.NoListservDefinedException, ZXConflictingListFoundException
			, ZXListHeaderNotAcceptedByLISTSERVException, ZXMaximumNumberOfLISTSERVListsReachedException
			, ZXListservCommunicationException, ZXUnableToRenameWhileSubscribersExistException
			, ZXRenameOfRevertableHLLRequiresConfirmationException
			, ListservListHeaderParser.ZXIncompatibleListHeaderException;
		}
	
	
	/**
	 * Loads the list from its container, then defineTableWrapper installs a
	 * ListservListTableWrapper as table wrapper.
	 */
	public HostedListservList(ListContainer pListContainer) throws InternalServerException
		{
		initListAfterLoad(pListContainer);
		defineTableWrapper();
		}

	/**
	 * Converts a standard subscriber list into a LISTSERV list; the name is upper-cased so it can
	 * pass the VALID_LIST_NAME_CHARACTERS check.
	 */
	public HostedListservList(HostedRecipientList pSourceList)
			throws InternalServerException
		{
		super(pSourceList);
		mName = pSourceList.getmName().toUpperCase();
		mOpenForSubscribers = pSourceList.ismOpenForSubscribers();
		mRestrictedToSubscribedUsers = pSourceList.ismRestrictedToSubscribedUsers();
		ListContainer theListContainer = pSourceList.getListContainer();
		// The database connection is needed to check the source's table, and the write lock guards
		// the fields set below.
		try(Connection theConnection = LUIMain.getMainDBConnection();
			Sync.Lock theLock = Sync.getWriteLock(this))
			{
			// Only a completely defined source has a seq no, an owner and a table that can be
			// taken over.
			if (pSourceList.isCompletelyDefined())
				{
				mSeqNo = pSourceList.mSeqNo;
				mModificationTimestamp = pSourceList.mModificationTimestamp;
				setmOwner(pSourceList.getmOwner());
				mCustomizationId = new CustomizationId(CustomizationId.ObjectType.HOSTED_LIST, mSeqNo);

				// Get afore created table
				mTableCreated = pSourceList.getmTableWrapper().checkIsTableCreated(theConnection);
				mTableWrapper = new RecipientsListTableWrapper(this);
				// The wrapper is built from the container's seq no and user columns so the columns
				// line up with the container.
				mTableWrapper.initWrapper(theListContainer.getmSeqNo(), theListContainer.getmUserColumns());
				}
			else
				{
				mTableCreated = false;
				}
			if (mTableCreated)
				{
				// The join tree needs the table, so it is built only when the table exists.
				initJoinTree();
				}
			}
		catch (SQLException e)
			{
			throw new InternalServerException("Unable to create LISTSERV subscriber list from standard subscriber list", e);
			}
		// Runs after the lock and connection are released.
		super.initAfterLoad();
		}



	/**
	 * Used by clone(). The header and all display details are cloned so the copy does not share
	 * mutable objects with the original. PUT state and import phase are reset, so the copy counts
	 * as never sent to LISTSERV and the next putCurrentHeader treats it as new.
	 */
	private HostedListservList(@NotNull HostedListservList pOriginalList)
		{
		super(pOriginalList);
		mListnameSuffix = pOriginalList.mListnameSuffix;
		mListservListHeader = (ListservListHeaderWrapper)pOriginalList.mListservListHeader.clone();
		// Do not overtake mOriginalUnparsedHeaderBeforeConversionToAdvancedList here
		// Do not overtake import phase
		mListHeaderOfLastPUT = null;
		mListservConnectionOfLastPUT = null;
		mImportPhase = null;
		
		mTopicsControlDisplayDetails = pOriginalList.mTopicsControlDisplayDetails != null
			? pOriginalList.mTopicsControlDisplayDetails.clone() : null;
		mSubscriptionTypeControlDisplayDetails = pOriginalList.mSubscriptionTypeControlDisplayDetails != null
			? pOriginalList.mSubscriptionTypeControlDisplayDetails.clone() : null;
		mMailHeaderLayoutControlDisplayDetails = pOriginalList.mMailHeaderLayoutControlDisplayDetails != null
			? pOriginalList.mMailHeaderLayoutControlDisplayDetails.clone() : null;
		mAcknowledgeStyleControlDisplayDetails = pOriginalList.mAcknowledgeStyleControlDisplayDetails != null
			? pOriginalList.mAcknowledgeStyleControlDisplayDetails.clone() : null;
		mConcealControlDisplayDetails = pOriginalList.mConcealControlDisplayDetails != null
			? pOriginalList.mConcealControlDisplayDetails.clone() : null;

		mTableWrapper = new ListservListTableWrapper(this);
		}

	/**
	 * Only for createFromOld, which fills every field itself.
	 */
	private HostedListservList()
		{}


	/**
	 * Creates an instance of this class from an instance of the older model class.
	 */
	public static Object createFromOld(com.mitevik.lui.hosted.model.it019.HostedListservList pOldList)
		{
		HostedListservList theNewList = new HostedListservList();
		HostedListBase.initFromOld(theNewList, pOldList);
		theNewList.mListnameSuffix = pOldList.getmListnameSuffix();
		theNewList.mListservListHeader = pOldList.getmListservListHeader();
		theNewList.mListHeaderOfLastPUT = pOldList.getmListHeaderOfLastPUT();
		theNewList.mListservConnectionOfLastPUT = pOldList.getmListservConnectionOfLastPUT();
		// The old subscription status attribute becomes the subscription type attribute of this
		// class.
		theNewList.mSubscriptionTypeControlDefaultAttributes = pOldList.getmSubscriptionStatusControlDefaultAttributes();
		theNewList.mImportPhase = pOldList.getmImportPhase();
		try
			{
			// These three fields are read by field name through reflection; any failure there is
			// turned into an Error.
			theNewList.mMailHeaderLayoutControlDefaultAttributes = (String)ReflectionUtil.getPrivateField(pOldList,
				"mMailHeaderLayoutControlDefaultAttributes");
			theNewList.mAcknowledgeStyleControlDefaultAttributes = (String)ReflectionUtil.getPrivateField(pOldList,
				"mAcknowledgeStyleControlDefaultAttributes");
			theNewList.mConcealControlDefaultAttributes = (String)ReflectionUtil.getPrivateField(pOldList,
				"mConcealControlDefaultAttributes");
			return theNewList;
			}
		catch (Exception e)
			{
			throw new Error(e);
			}
		}


	@Override
	protected HostedListservList clone()
		{
		// Goes through the copy constructor, so PUT state, import phase and original unparsed
		// header are not copied.
		return new HostedListservList(this);
		}


	/**
	 * Generate a new LISTSERV list with a unique name based
	 * on the name of the original list.
	 * @param pBean The bean that contains the reference to the model object which is being created by deep-copying another model object
	 * @param pCallingUser The user creating the list
	 * @param pResourceBundle used for providing list names 
	 * @throws InternalServerException When unable to register the new name
	 */
	@Override
	protected void initListDuringCopy(@NotNull HostedListBase pBean, @NotNull User pCallingUser
		, @NotNull ResourceBundle pResourceBundle) throws InternalServerException
		{
		try
			{
			// The container is read once, because in SINGLE membership area mode its name is
			// changed along with the list's.
			ListContainer theListContainer = getListContainer();
			ScopeLevelListservConnector theConnector = ScopeLevelListservConnector.getConnector(pCallingUser);
			HostedListservListNamesTable theTable = HostedListservListNamesTable.get();
			String theNewName;
			// Holding the table's monitor across check and registration keeps another registration
			// from taking the same name in between.
			synchronized (theTable)
				{
				try (Connection theMainDBConnection = LUIMain.getMainDBConnection())
					{
					String theLISTSERVHub = theConnector.getmScopeHubSettings().getListAdminConnection().mHost;
					ListservConnection theListAdminConnection = theConnector.getmListAdminConnection();
					String theStandardNewName = getmName();
					// The loop ends only when a free name is found. E.g. with name "NEWS" and
					// suffix "M3", "NEWS-1" is tried as "NEWS-1-M3"; if it is used in this
					// program, in the registry or at LISTSERV, "NEWS-2" is tried next.
					int theCopyCounter = 1;
					// Find the first numbered name that is free in Maestro, in the name registry and at LISTSERV
					while(true)
						{
						theNewName = theStandardNewName+LISTNAME_SUFFIX_SEPARATOR+theCopyCounter;
						if (!isListnameAlreadyInUse(theNewName))
							{
							String theFullNewName
								= getLISTSERVListName(theNewName, getmListnameSuffix());
							if (!theTable.isListFoundInTable(theLISTSERVHub, theFullNewName, null,
								theMainDBConnection))
								{
								ListservListInfo theListDetails = theListAdminConnection.getListservListDetails(theFullNewName);
								if (theListDetails == null)
									{
									break;
									}
								}
							}
						theCopyCounter++;
						}
					// The chosen full name is registered for this hub and committed before the
					// model is renamed.
					theTable.registerListName(theLISTSERVHub, getLISTSERVListName(theNewName, getmListnameSuffix()),
						getmSeqNo(), theListContainer.getmSeqNo(), false, pCallingUser, theMainDBConnection);
					theMainDBConnection.commit();
					}
				}
			setmName(theNewName);
			if (theListContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
				{
				theListContainer.setmName(theNewName);
				}
			// The header is pushed under the new name; every failure in this method becomes an
			// InternalServerException.
			putCurrentHeader(theConnector);
			}
		catch (SQLException | ListservConnection.NoListservDefinedException
			| ListservConnection.BadListservCommandException | ListservConnection.BadListservPasswordException
			| ZXConflictingListFoundException | ZXListHeaderNotAcceptedByLISTSERVException
			| ListservConnection.ListservIOException | ZXMaximumNumberOfLISTSERVListsReachedException
			| ListservConnection.MissingListservPasswordException 
			| ListservConnection.MissingPostmasterPrivilegeException  e)
			{
			throw new InternalServerException("Unable to register name of copied LISTSERV list", e);
			}
		}

	/**
	 * During the initialization after loading, transfer information from the
	 * legacy attributes to the display details (and then permanently throw it away).
	 */
	@Override
	protected void initDisplayDetails()
		{
		// The superclass runs first. Each legacy string below becomes the third argument of new
		// display details with the first two null, and is then set to null so the migration
		// happens only once.
		super.initDisplayDetails();

		// If necessary and possible, migrate obsolete display details
		if (mSubscriptionTypeControlDefaultAttributes != null)
			{
			// Migrate default details from legacy, no longer loaded attributes
			mSubscriptionTypeControlDisplayDetails
				= new ZCustomizableControlDisplayDetails(null, null, mSubscriptionTypeControlDefaultAttributes);
			mSubscriptionTypeControlDefaultAttributes = null;
			}
		if (mMailHeaderLayoutControlDefaultAttributes != null)
			{
			// Migrate default details from legacy, no longer loaded attributes
			mMailHeaderLayoutControlDisplayDetails
				= new ZCustomizableControlDisplayDetails(null, null, mMailHeaderLayoutControlDefaultAttributes);
			mMailHeaderLayoutControlDefaultAttributes = null;
			}
		if (mAcknowledgeStyleControlDefaultAttributes != null)
			{
			// Migrate default details from legacy, no longer loaded attributes
			mAcknowledgeStyleControlDisplayDetails
				= new ZCustomizableControlDisplayDetails(null, null, mAcknowledgeStyleControlDefaultAttributes);
			mAcknowledgeStyleControlDefaultAttributes = null;
			}
		if (mConcealControlDefaultAttributes != null)
			{
			// Migrate default details from legacy, no longer loaded attributes
			mConcealControlDisplayDetails = new ZCustomizableControlDisplayDetails(null, null, mConcealControlDefaultAttributes);
			mConcealControlDefaultAttributes = null;
			}
		}


	@Override
	public void defineTableWrapper()
		{
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			// Replaces whatever wrapper the load or superclass installed with the LISTSERV
			// variant.
			mTableWrapper = new ListservListTableWrapper(this);
			}
		}
	
	@Override
	protected void setmName(String pName)
		{
		assert Sync.hasWriteLock(this);
		// Names are kept upper case so they match VALID_LIST_NAME_CHARACTERS and compare with
		// names at LISTSERV; null is passed on unchanged.
		super.setmName(pName == null ? null : pName.toUpperCase());
		}


	@Override
	public boolean isSameListName(String pListName)
		{
		// Case is ignored because the stored name is upper case while callers may pass any case.
		return mName.equalsIgnoreCase(pListName);
		}


	public boolean hasTopics()
		{
		// A header without a topics object means the list offers no topics.
		return mListservListHeader.getmListTopics() != null;
		}
	
	
	@Override
	public int getColumnIndex(ColumnDescriptionType pColumnType)
		{
		// Indexes counted over all user columns: container columns first, then the list's own,
		// then the system columns. E.g. with 4 columns in all, SEQ_NO is 4 and UEMAIL is 5. Any
		// other type fails the assertion and returns 0.
		if (pColumnType == ColumnDescriptionType.FIRST_LIST_USER_COL)
			{
			return ((HostedListTableWrapper)mTableWrapper).getmContainerUserColumnCountOfAll();
			}
		if (pColumnType == ColumnDescriptionType.FIRST_SYSTEM_COL)
			{
			return mTableWrapper.getmActualDatabaseUserColumns().sizeOfAll();
			}
		if (pColumnType == ColumnDescriptionType.SEQ_NO_COL)
			{
			return mTableWrapper.getmActualDatabaseUserColumns().sizeOfAll()+SYS_SEQ_NO_INDEX;
			}
		if (pColumnType == ColumnDescriptionType.UEMAIL_COL)
			{
			return mTableWrapper.getmActualDatabaseUserColumns().sizeOfAll()+SYS_UEMAIL_INDEX;
			}
		assert(false);
		return 0;
		}


	@Override
	public int getColumnIndexInTable(ColumnDescriptionType pColumnType)
		{
		// Same layout, but counted over the columns physically in this list's table
		// (sizeOfSingle), e.g. 2 own columns put SEQ_NO at 2 and UEMAIL at 3.
		if (pColumnType == ColumnDescriptionType.FIRST_LIST_USER_COL)
			{
			return ((HostedListTableWrapper)mTableWrapper).getmContainerUserColumnCountOfSingle();
			}
		if (pColumnType == ColumnDescriptionType.FIRST_SYSTEM_COL)
			{
			return mTableWrapper.getmActualDatabaseUserColumns().sizeOfSingle();
			}
		if (pColumnType == ColumnDescriptionType.SEQ_NO_COL)
			{
			return mTableWrapper.getmActualDatabaseUserColumns().sizeOfSingle()+SYS_SEQ_NO_INDEX;
			}
		if (pColumnType == ColumnDescriptionType.UEMAIL_COL)
			{
			return mTableWrapper.getmActualDatabaseUserColumns().sizeOfSingle()+SYS_UEMAIL_INDEX;
			}
		assert(false);
		return 0;
		}

	@Override
	public int getColumnIndexInResultSet(ColumnDescriptionType pColumnType)
		{
		// Example: FIRST_SYSTEM_COL at table index 2 is result set column 3.
		return getColumnIndexInTable(pColumnType)+1;  // Result set column indexes start at 1
		}

	
	@Override
	public void moveToNewScope(@NotNull CacheScope pOldOwner, @NotNull CacheScope pNewOwner)
		throws ZXObjectStoreException, InternalServerException
		{
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			try
				{
				// The name registration moves to the new owner first, so the header sync below
				// runs against the new owner's LISTSERV.
				HostedListservListNamesTable.get().refreshOwnerRegistration(pNewOwner, mSeqNo, getListContainerSeqNo(), DummyConnection.GET_INTERNAL_CONNECTION);
				String theProblem = notifyAboutChangedLISTSERVConnection(pNewOwner);
				// A LISTSERV problem is only logged, so the move to the new scope still completes.
				if (theProblem != null)
					{
					LUIMain.sLogger.logAndNotify(this, pNewOwner, "Problem when trying to adjust LISTSERV connection while moving list to new owner: "+theProblem);
					}
				}
			catch(SQLException e)
				{
				throw new ZXObjectStoreException(e);
				}
			// The superclass move runs last, still under this write lock.
			super.moveToNewScope(pOldOwner, pNewOwner);
			}
		}


	/**
	 * Initialize hosted LISTSERV list from the given migration form, register its name,
	 * create its backing table and transfer the header to LISTSERV.
	 * @param pListservListForm The migration form
	 * @param pParentsUserColumns The user columns of the list container
	 * @param pParentObjectSeqNo The seq no of the list container
	 * @param pCallingUser The scope calling the operation
	 */
	public void initFromMigrationForm(ListservListMigrationForm pListservListForm
		, UserColumns pParentsUserColumns, String pParentObjectSeqNo, CacheScope pCallingUser)
		throws ListservConnection.NoListservDefinedException
		, InternalServerException, ZXConflictingListFoundException
		, ZXListHeaderNotAcceptedByLISTSERVException
		, ZXMaximumNumberOfLISTSERVListsReachedException, ZXListservCommunicationException
		{
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			// Topic bit positions are recomputed before the settings are stored.
			if (pListservListForm.getImportedSettings().getmListTopics() != null)
				{
				pListservListForm.getImportedSettings().getmListTopics().refreshTopicBitPositions();
				}
			
			ScopeLevelListservConnector theConnector = ScopeLevelListservConnector.getConnector(pCallingUser);
			try
				{
				String theLISTSERVHub = theConnector.getmScopeHubSettings().getListAdminConnection().mHost;
				String theLISTserverListName 
					= getLISTSERVListName(pListservListForm.getNameOfNewList(), pListservListForm.getmListnameSuffix());
				HostedListservListNamesTable theTable = HostedListservListNamesTable.get();
				// The conflict check and the store share the names table monitor so no other
				// registration runs in between.
				synchronized (theTable)
					{
					Connection theConnection = LUIMain.getMainDBConnection(); 
					try
						{
						// Outside an import phase, a name already in the registry or present at
						// LISTSERV is a conflict; during an import phase the check is skipped.
						if (mImportPhase == null)
							{
							if (theTable.isListFoundInTable(theLISTSERVHub, theLISTserverListName, null,
								theConnection)
								|| theConnector.getmListAdminConnection().getListservListDetails(theLISTserverListName) != null)
								{
								throw new ZXConflictingListFoundException();
								}
							}

						// Sync write locks are taken again here while the outer one is held, so
						// they have to be reentrant.
						try (Sync.Lock theWriteLock = Sync.getWriteLock(this))
							{
							pListservListForm.prepareUserColumnsForBeanToModelStrict(pCallingUser);
				
							mModificationTimestamp = System.currentTimeMillis();
							// The previous user columns are kept so the selection list cache can
							// replace their column references with the new ones.
							UserColumns theOldUserColumns = mUserColumns;
							super.beanToModelStrict(pListservListForm);
							store(pCallingUser, pParentObjectSeqNo, pParentsUserColumns);
							LUIMain.getSelectionListCache().registerColumnRefs(getListContainer().getmName(), getListContainerSeqNo(),
								getDisplayName(), mSeqNo, mUserColumns, theOldUserColumns, pCallingUser);
							}
						}
					finally
						{
						try
							{
							theConnection.close();
							}
						finally
							{
							// The connection variable is cleared even when close fails.
							theConnection = null;
							}
						}
					}

				
				// Create table
				Connection theConnection = LUIMain.getMainDBConnection();
				try
					{
					LUIMain.sLogger.log(this, pCallingUser, "Trying to create backing table for LISTSERV list '"+getDisplayName()+"'");
					createTable(theConnection);
					LUIMain.sLogger.log(this, pCallingUser, "Backing table for LISTSERV list '"+getDisplayName()+"' created successfully");
					mTableCreated = true;
					}
				finally
					{
					try
						{
						theConnection.close();
						}
					finally
						{
						theConnection = null;
						}
					}
				}
			catch (SQLException | ListservConnection.BadListservCommandException e)
				{
				// LISTSERV communication failures are mapped to message keys; SQL and command
				// errors become InternalServerException.
				throw new InternalServerException("Error saving hosted LISTSERV list", e);
				}
			catch(ListservConnection.ListservIOException io)
				{
				LUIMain.sLogger.logAndNotify(pCallingUser, "Error saving hosted LISTSERV list: "+Util.getStackTrace(io));
				throw new ZXListservCommunicationException("app.err.unableToTalkToLISTSERV");
				}
			catch(ListservConnection.MissingListservPasswordException noPW)
				{
				LUIMain.sLogger.logAndNotify(pCallingUser, "Error saving hosted LISTSERV list: "+Util.getStackTrace(noPW));
				throw new ZXListservCommunicationException("app.err.noLISTSERVPassword");
				}
			catch(ListservConnection.BadListservPasswordException wrongPW)
				{
				LUIMain.sLogger.logAndNotify(pCallingUser, "Error saving hosted LISTSERV list: "+Util.getStackTrace(wrongPW));
				throw new ZXListservCommunicationException("app.err.incorrectLISTSERVPassword");
				}

			// From here the model and table exist, so failing to push the header is only logged
			// and the method returns normally.
			try
				{
				putCurrentHeader(theConnector);
				}
			catch (ListservConnection.BadListservCommandException e)
				{
				LUIMain.sLogger.logAndNotify(this, pCallingUser, "Unable to transfer list header to LISTSERV: "+Util.getStackTrace(e));
				}
			catch (ZXConflictingListFoundException e)
				{
				// Ignored
				}
			catch (ListservConnection.MissingPostmasterPrivilegeException e)
				{
				LUIMain.sLogger.logAndNotify(this, pCallingUser, "Unable to transfer list header to LISTSERV: "+Util.getStackTrace(e));
				}
			catch (ListservConnection.ListservIOException e)
				{
				LUIMain.sLogger.logAndNotify(this, pCallingUser, "Unable to transfer list header to LISTSERV: "+Util.getStackTrace(e));
				}
			catch (ListservConnection.ListservPasswordException e)
				{
				LUIMain.sLogger.logAndNotify(this, pCallingUser, "Unable to transfer list header to LISTSERV: "+Util.getStackTrace(e));
				}
			}
		}


	/**
	 * Applies the given form to this list. A new list gets its name registered and its backing table
	 * created; for an existing list a changed LISTSERV list name is applied as rename. Afterwards the
	 * current header is transferred to LISTSERV unless pFromImport is set.
	 */
	@Override
	public void beanToModel(HostedListForm pListForm, UserColumns pUserColumns
		, String pListContainerSeqNo, User pCallingUser, boolean pNoWritesAtAll, boolean pFromImport
		, RunnableXA pRestoreOperation, boolean pAllowNoChanges)
		throws ActionFormModelBase.ModelExternallyModifiedException
		, HostedObjectBase.HostedObjectIsBeingBackedUpException
		, ListservConnection.NoListservDefinedException, InternalServerException
		, HostedUtil.ZXHostedObjectNotEditable, HostedListBase.ZXRequiredDataMissingException
		, ZXConflictingListFoundException, ZXListHeaderNotAcceptedByLISTSERVException, ZXMaximumNumberOfLISTSERVListsReachedException
		, ZXListservCommunicationException, ActionUserInputException, ZXUnableToRenameWhileSubscribersExistException
		, ZXRenameOfRevertableHLLRequiresConfirmationException, ListservListHeaderParser.ZXIncompatibleListHeaderException
		{
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			// Topic bit positions in the form are recomputed before the form is applied.
			if (pListForm instanceof HostedListservListForm)
				{
				HostedListservListForm theForm = (HostedListservListForm)pListForm;
				if (theForm.getmListservListHeader().getmListTopics() != null)
					{
					theForm.getmListservListHeader().getmListTopics().refreshTopicBitPositions();
					}
				}
			// The form must implement ListNameProvider, which supplies the suffix; another form
			// type fails with a ClassCastException here.
			ListNameProvider theForm = (ListNameProvider)pListForm;
			ScopeLevelListservConnector theConnector = ScopeLevelListservConnector.getConnector(pCallingUser);
			try
				{
				// Index 0 is skipped; the other container columns that are required or boolean
				// must have a default value, or the list cannot be created.
				for (int i=1; i<pUserColumns.sizeOfAll();i++)
					{
					UserColumnDefinition theColumn = pUserColumns.getFromAll(i);
					if (theColumn.getmInputType() == UserColumnInputType.REQUIRED || theColumn.getmType().isBoolean())
						{
						if (theColumn.getDefaultValue() == null)
							{
							// Required and boolean container columns need a default value
							throw new ActionUserInputException(new ActionError("hosted/listservList.err.unableToCreateWithMissingDefaultsInContainer",
								mMyListContainer.getmName()));
							}
						}
					}					
				
				// A null seq no means the list is new and gets its name registered and its table
				// created; otherwise the list already exists.
				if (mSeqNo == null)
					{
					// Check list name availability at LISTSERV
					String theLISTSERVHub = theConnector.getmScopeHubSettings().getListAdminConnection().mHost;
					String theLISTserverListName 
						= getLISTSERVListName(pListForm.getmName(), theForm.getmListnameSuffix());
					HostedListservListNamesTable theTable = HostedListservListNamesTable.get();
					synchronized (theTable)
						{
						Connection theConnection = LUIMain.getMainDBConnection(); 
						try
							{
							// Not checked during the import phase
							if (mImportPhase == null && (
								theTable.isListFoundInTable(theLISTSERVHub, theLISTserverListName, null,
											theConnection)
								|| theConnector.getmListAdminConnection().getListservListDetails(theLISTserverListName) != null)
								)
								{
								throw new ZXConflictingListFoundException();
								}

							// The superclass assigns the seq no, which the registration needs, so
							// it must run before registerListName.
							super.beanToModel(pListForm, pUserColumns, pListContainerSeqNo, pCallingUser, pNoWritesAtAll, pFromImport, pRestoreOperation, pAllowNoChanges);
							// Registration and the model write are committed together while the
							// names table monitor is held.
							theTable.registerListName(theLISTSERVHub, theLISTserverListName, mSeqNo, pListContainerSeqNo, false, pCallingUser, theConnection);
							theConnection.commit();
							}
						finally
							{
							try
								{
								theConnection.close();
								}
							finally
								{
								theConnection = null;
								}
							}
						}
					// Create table. store defines it for a completely defined list only; a new list not yet completely
					// defined (a selection field of its new dataset without its selection list, no owner yet) gets it here
					if (!isCompletelyDefined())
						{
						mTableWrapper.initWrapper(pListContainerSeqNo, pUserColumns);
						}
					// The owner of the list, not the calling user, is used for the table creation
					// log entries.
					CacheScope callingScope = getmOwner();
					Connection theConnection = LUIMain.getMainDBConnection();
					try
						{
						LUIMain.sLogger.log(this, callingScope, "Trying to create backing table for LISTSERV list '"+getDisplayName()+"'");
						createTable(theConnection);
						LUIMain.sLogger.log(this, callingScope, "Backing table for LISTSERV list '"+getDisplayName()+"' created successfully");
						mTableCreated = true;
						}
					finally
						{
						try
							{
							theConnection.close();
							}
						finally
							{
							theConnection = null;
							}
						}
					}
				else
					{
					String theLISTserverListName 
						= getLISTSERVListName(pListForm.getmName(), theForm.getmListnameSuffix());
					// An unchanged LISTSERV name means no rename: only the superclass update runs.
					if (theLISTserverListName.equals(getLISTSERVListName()))
						{
						boolean theCompletelyDefinedBefore = isCompletelyDefined();
						super.beanToModel(pListForm, pUserColumns, pListContainerSeqNo, pCallingUser, pNoWritesAtAll, pFromImport, pRestoreOperation, pAllowNoChanges);

						// If the list is no longer completely defined, delete its header at LISTSERV
						if (theCompletelyDefinedBefore && !isCompletelyDefined())
							{
							// The PUT state is cleared and stored before the list is deleted at
							// LISTSERV, so a later sync does not assume a header is still there.
							mModificationTimestamp = System.currentTimeMillis();
							mListservConnectionOfLastPUT = null;
							mListHeaderOfLastPUT = null;
							store(pCallingUser, pListContainerSeqNo, pUserColumns);
							deleteListAtListserv(theConnector.getmListAdminConnection());
							}
						}
					else
						{
						// A changed name goes through applyListNameChange.
						// ActionUserInputException is not declared by ListNameChangeApplier, so
						// the lambda wraps it in an Error; pAllowNoChanges is passed as
						// pSkipLISTSERVSync.
						applyListNameChange(theLISTserverListName, pCallingUser, theConnector
							, () ->
								{
								try
									{
									super.beanToModel(pListForm, pUserColumns, pListContainerSeqNo, pCallingUser, pNoWritesAtAll, pFromImport
										, pRestoreOperation, pAllowNoChanges);
									}
								catch (ActionUserInputException e)
									{
									throw new Error("not supposed to happen", e);
									}
								}
							, pListForm.isConfirmRenameOfImportedHLL()
							, pAllowNoChanges);
						}
					}
				}
			catch (SQLException pException)
				{
				throw new InternalServerException("Error saving hosted LISTSERV list", pException);
				}
			catch (ListservConnection.BadListservCommandException e)
				{
				throw new InternalServerException("Error saving hosted LISTSERV list", e);
				}
			catch(ListservConnection.ListservIOException io)
				{
				LUIMain.sLogger.logAndNotify(pCallingUser, "Error saving hosted LISTSERV list: "+Util.getStackTrace(io));
				throw new ZXListservCommunicationException("app.err.unableToTalkToLISTSERV");
				}
			catch(ListservConnection.MissingListservPasswordException noPW)
				{
				LUIMain.sLogger.logAndNotify(pCallingUser, "Error saving hosted LISTSERV list: "+Util.getStackTrace(noPW));
				throw new ZXListservCommunicationException("app.err.noLISTSERVPassword");
				}
			catch(ListservConnection.BadListservPasswordException wrongPW)
				{
				LUIMain.sLogger.logAndNotify(pCallingUser, "Error saving hosted LISTSERV list: "+Util.getStackTrace(wrongPW));
				throw new ZXListservCommunicationException("app.err.incorrectLISTSERVPassword");
				}
			catch(ListservConnection.MissingPostmasterPrivilegeException noPostmaster)
				{
				LUIMain.sLogger.logAndNotify(pCallingUser, "Error saving hosted LISTSERV list: "+Util.getStackTrace(noPostmaster));
				throw new ZXListservCommunicationException("app.err.missingPostmasterPrivilege");
				}
			// An import sends its header through its own steps, so the push is skipped then; push
			// failures here are logged and do not undo the stored change.
			if (!pFromImport)
				{
				try
					{
					putCurrentHeader(theConnector);
					}
				catch (ListservConnection.BadListservCommandException e)
					{
					LUIMain.sLogger.logAndNotify(this, pCallingUser, "Unable to transfer list header to LISTSERV: "+Util.getStackTrace(e));
					}
				catch (ZXConflictingListFoundException e)
					{
					// Ignored
					}
				catch (ListservConnection.MissingPostmasterPrivilegeException e)
					{
					LUIMain.sLogger.logAndNotify(this, pCallingUser, "Unable to transfer list header to LISTSERV: "+Util.getStackTrace(e));
					}
				catch (ListservConnection.ListservIOException e)
					{
					LUIMain.sLogger.logAndNotify(this, pCallingUser, "Unable to transfer list header to LISTSERV: "+Util.getStackTrace(e));
					}
				catch (ListservConnection.ListservPasswordException e)
					{
					LUIMain.sLogger.logAndNotify(this, pCallingUser, "Unable to transfer list header to LISTSERV: "+Util.getStackTrace(e));
					}
				}
			}
		}

	/**
	 * Return topics control display details if set, else list container's default display details.
	 */
	public ZCustomizableControlDisplayDetails getTopicsControlDisplayDetails()
		{
		// The volatile field is read once into a local, so the null check and the returned value
		// see the same object; the other getters below follow the same pattern.
		ZCustomizableControlDisplayDetails theDetails = mTopicsControlDisplayDetails;
		return theDetails != null
			? theDetails : getListContainer().getDefaultTopicsControlDisplayDetails();
		}


	/**
	 * Return subscription type control display details if set, else list container's default display details.
	 */
	public ZCustomizableControlDisplayDetails getSubscriptionTypeControlDisplayDetails()
		{
		ZCustomizableControlDisplayDetails theDetails = mSubscriptionTypeControlDisplayDetails;
		return theDetails != null
			? theDetails : getListContainer().getDefaultSubscriptionTypeControlDisplayDetails();
		}


	/**
	 * Return mail header layout control display details if set, else list container's default display details.
	 */
	public ZCustomizableControlDisplayDetails getMailHeaderLayoutControlDisplayDetails()
		{
		ZCustomizableControlDisplayDetails theDetails = mMailHeaderLayoutControlDisplayDetails;
		return theDetails != null
			? theDetails : getListContainer().getDefaultMailHeaderStyleControlDisplayDetails();
		}


	/**
	 * Return acknowledge style control display details if set, else list container's default display details.
	 */
	public ZCustomizableControlDisplayDetails getAcknowledgeStyleControlDisplayDetails()
		{
		ZCustomizableControlDisplayDetails theDetails = mAcknowledgeStyleControlDisplayDetails;
		return theDetails != null
			? theDetails : getListContainer().getDefaultAcknowledgeStyleControlDisplayDetails();
		}


	/**
	 * Return conceal control display details if set, else list container's default display details.
	 */
	public ZCustomizableControlDisplayDetails getConcealControlDisplayDetails()
		{
		ZCustomizableControlDisplayDetails theDetails = mConcealControlDisplayDetails;
		return theDetails != null
			? theDetails : getListContainer().getDefaultConcealControlDisplayDetails();
		}


	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public ZCustomizableControlDisplayDetails getDisplayDetails(ExposedListOptionBase pVersionAgnosticOption)
		{
		// Checked in this order; the subscription status details come from the superclass, and an
		// option of any other kind raises an Error.
		if (pVersionAgnosticOption.isTopics())
			{
			return getTopicsControlDisplayDetails();
			}
		else if (pVersionAgnosticOption.isSubscriptionStatus())
			{
			return getSubscriptionStatusControlDisplayDetails();
			}
		else if (pVersionAgnosticOption.isSubscriptionType())
			{
			return getSubscriptionTypeControlDisplayDetails();
			}
		else if (pVersionAgnosticOption.isAcknowledgeStyle())
			{
			return getAcknowledgeStyleControlDisplayDetails();
			}
		else if (pVersionAgnosticOption.isMailHeaderLayout())
			{
			return getMailHeaderLayoutControlDisplayDetails();
			}
		else if (pVersionAgnosticOption.isConceal())
			{
			return getConcealControlDisplayDetails();
			}
		else
			{
			throw new Error("Invalid control type");
			}
		}


	/**
	 * Read list option display details from the given customizable object, using the v2 options
	 * if the list container's default layout version is V2, else the v1 options.
	 * 
	 * @param pCustomizableObject Customizable object to load display details from.
	 */
	@Override
	public void readListOptionDisplayDetailsFrom(CustomizableObjectWithListOptions pCustomizableObject)
		{
		// The V1 branch has no topics option, so mTopicsControlDisplayDetails keeps its previous
		// value there.
		if (getListContainer().getDefaultLayoutVersion(false) == DefaultLayoutVersion.V2)
			{
			mTopicsControlDisplayDetails = pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption.TOPICS);
			mSubscriptionStatusControlDisplayDetails
				= pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption.SUBSCRIPTION_STATUS);
			mSubscriptionTypeControlDisplayDetails = pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption.SUBSCRIPTION_TYPE);
			mAcknowledgeStyleControlDisplayDetails = pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption.ACKNOWLEDGE_STYLE);
			mMailHeaderLayoutControlDisplayDetails = pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption.MAIL_HEADER_LAYOUT);
			mConcealControlDisplayDetails = pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v2.ExposedListOption.CONCEAL);
			}
		else
			{
			mSubscriptionStatusControlDisplayDetails
				= pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.SUBSCRIPTION_STATUS);
			mSubscriptionTypeControlDisplayDetails
				= pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.SUBSCRIPTION_TYPE);
			mAcknowledgeStyleControlDisplayDetails
				= pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.ACKNOWLEDGE_STYLE);
			mMailHeaderLayoutControlDisplayDetails
				= pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.MAIL_HEADER_LAYOUT);
			mConcealControlDisplayDetails = pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedListOption.CONCEAL);
			}
		}


	/**
	 * Synchronizes on the object's monitor, not on the Sync lock used elsewhere.
	 */
	public synchronized void applyNewCustomArchiveLocation(String pNewFolderName)
		throws ActionException, InternalServerException
		{
		// The current header is petrified, so the new location is set on a copy, which
		// setmListservListHeader then petrifies and installs.
		ListservListHeaderWrapper theClone = new ListservListHeaderWrapper(getmListservListHeader());
		theClone.setCustomArchiveLocation(pNewFolderName);
		setmListservListHeader(theClone);
		try
			{
			// TRANSFER_CHANGES pushes the changed header when the server still has the last PUT;
			// if the header was edited at LISTSERV, the remote version is adopted instead.
			getAndSyncHeaderWithLISTSERV(ScopeLevelListservConnector.getConnector(getmOwner()), HeaderSyncMode.TRANSFER_CHANGES);
			}
		catch(ZXConflictingListFoundException e)
			{
			assert false : "Not supposed to happen here";
			}
		catch (ListservConnection.NoListservDefinedException e)
			{ // Rethrow a more appropriate exception
			// Each LISTSERV failure is logged and turned into an ActionException with a matching
			// message key; an incompatible header is ignored.
			throw e.getActionException();
			}
		catch (ListservConnection.ListservIOException | ListservConnection.BadListservCommandException ioException)
			{
			LUIMain.sLogger.log(this, "Unable to apply new archive location to hosted listserv list: "+Util.getStackTrace(ioException));
			throw new ActionException("hosted.err", new ActionError("app.err.unableToTalkToLISTSERV"));
			}
		catch (ListservConnection.MissingListservPasswordException ioException)
			{
			LUIMain.sLogger.log(this, "Unable to apply new archive location to hosted listserv list: "+Util.getStackTrace(ioException));
			throw new ActionException("hosted.err", new ActionError("app.err.noLISTSERVPassword"));
			}
		catch (ListservConnection.MissingPostmasterPrivilegeException ioException)
			{
			LUIMain.sLogger.log(this, "Unable to apply new archive location to hosted listserv list: "+Util.getStackTrace(ioException));
			throw new ActionException("hosted.err", new ActionError("app.err.missingPostmasterPrivilege"));
			}
		catch (ListservConnection.BadListservPasswordException ioException)
			{
			LUIMain.sLogger.log(this, "Unable to apply new archive location to hosted listserv list: "+Util.getStackTrace(ioException));
			throw new ActionException("hosted.err", new ActionError("app.err.incorrectLISTSERVPassword"));
			}
		catch (ZXListHeaderNotAcceptedByLISTSERVException ioException)
			{
			LUIMain.sLogger.log(this, "Unable to apply new archive location to hosted listserv list: "+Util.getStackTrace(ioException));
			throw new ActionException("hosted.err", new ActionError("app.err.listHeaderNotAcceptedByLISTSERV"));
			}
		catch (ZXMaximumNumberOfLISTSERVListsReachedException ioException)
			{
			LUIMain.sLogger.log(this, "Unable to apply new archive location to hosted listserv list: "+Util.getStackTrace(ioException));
			throw new ActionException("hosted.err", new ActionError("app.err.listHeaderNotAcceptedByLISTSERVBecauseLimitReached"));
			}
		catch (ListservListHeaderParser.ZXIncompatibleListHeaderException e)
			{
			// Ignored
			}
		}

	/**
	 * Common routine used in rename and rename during model update: checks the preconditions and the
	 * availability of the new name, deletes the old list at LISTSERV, performs the given change and
	 * refreshes the list name registration.
	 * @param pListName new List name to be moved to
	 * @param pCallingUser The user calling the operation
	 * @param pConnector The connector to the list admin LISTSERV
	 * @param pLogic the actual change operation
	 * @param pConfirmedImportedRevertable true if the admin confirmed giving up the ability to revert to the imported header
	 * @param pSkipLISTSERVSync true to skip synchronizing the header with LISTSERV beforehand
	 */
	private void applyListNameChange(String pListName, CacheScope pCallingUser, ScopeLevelListservConnector pConnector
		, ListNameChangeApplier pLogic, boolean pConfirmedImportedRevertable, boolean pSkipLISTSERVSync)
		throws SQLException, ListservConnection.BadListservPasswordException, ListservConnection.MissingListservPasswordException
		, ListservConnection.BadListservCommandException, ListservConnection.ListservIOException
		, ListservConnection.NoListservDefinedException, ZXConflictingListFoundException
		, ZXListHeaderNotAcceptedByLISTSERVException, InternalServerException, ActionFormModelBase.ModelExternallyModifiedException
		, HostedObjectBase.HostedObjectIsBeingBackedUpException, HostedListBase.ZXRequiredDataMissingException, ZXUnableToRenameWhileSubscribersExistException
		, ZXListservCommunicationException, ZXMaximumNumberOfLISTSERVListsReachedException, HostedUtil.ZXHostedObjectNotEditable
		, ZXRenameOfRevertableHLLRequiresConfirmationException
		, ListservListHeaderParser.ZXIncompatibleListHeaderException
		, ListservConnection.MissingPostmasterPrivilegeException
		{
		// Callers must hold the write lock, as both rename and beanToModel do.
		assert(Sync.hasWriteLock(this));
		// Do not allow renaming a list in case it has subscribers
		if (getTotalSubscriberCount(DummyConnection.GET_INTERNAL_CONNECTION) > 0)
			{
			throw new ZXUnableToRenameWhileSubscribersExistException();
			}
		else
			{
			// Require confirmation while reverting to the originally imported header is still possible
			if (!pConfirmedImportedRevertable && isRevertToOriginalImportedClassicListservListPossible())
				{
				throw new ZXRenameOfRevertableHLLRequiresConfirmationException();
				}
			}
			
		// Stays true unless the sync finds the old name taken by another list.
		boolean theOldNameIsOurs = true;
		// The sync runs before the rename so edits made at LISTSERV are taken over first. It is
		// skipped when pSkipLISTSERVSync is set or while a header import waits for its
		// subscribers.
		if (!pSkipLISTSERVSync && mImportPhase != ListservListImportPhase.HEADER_IMPORTED_SUBSCRIBERS_PENDING)
			{
			// Update header from LISTSERV, not while subscribers of a header import are pending
			try
				{
				getAndSyncHeaderWithLISTSERV(pConnector, HeaderSyncMode.TRANSFER_CHANGES);
				}
			catch (ZXConflictingListFoundException e)
				{
				// The old name is another list's at LISTSERV (the rename of a conflicting list): that
				// list is neither synced nor deleted; the new name is checked below
				theOldNameIsOurs = false;
				}
			}
		ListContainer theListContainer = getListContainer();

		// Check list name availability at LISTSERV
		String theLISTSERVHub = pConnector.getmScopeHubSettings().getListAdminConnection().mHost;
		HostedListservListNamesTable theTable = HostedListservListNamesTable.get();
		synchronized (theTable)
			{
			Connection theConnection = LUIMain.getMainDBConnection(); 
			try
				{
				// mSeqNo is passed so the list's own registration does not count as a conflict;
				// the name is also checked directly at LISTSERV.
				if (theTable.isListFoundInTable(theLISTSERVHub, pListName, mSeqNo, // Ignoring self
					theConnection)
					|| pConnector.getmListAdminConnection().getListservListDetails(pListName) != null)
					{
					throw new ZXConflictingListFoundException();
					}

				// Completeness is taken before the change, so the check after pLogic.apply() can
				// tell whether the change made the list incomplete.
				boolean theCompletelyDefinedBefore = isCompletelyDefined();
				// Only the list's own, completely defined header is deleted at LISTSERV;
				// deleteListAtListserv also checks the list ID.
				if (theOldNameIsOurs && isCompletelyDefined())
					{
					// Delete old list
					deleteListAtListserv(pConnector.getmListAdminConnection());
					}

				// Renames the model; the new header is not sent here, since rename and beanToModel
				// push it afterwards.
				pLogic.apply();

				// If the list is no longer completely defined, forget about the last PUT
				if (theCompletelyDefinedBefore && !isCompletelyDefined())
					{
					mModificationTimestamp = System.currentTimeMillis();
					mListservConnectionOfLastPUT = null;
					mListHeaderOfLastPUT = null;
					store(pCallingUser, theListContainer.getmSeqNo(), theListContainer.getmUserColumns());
					}
				
				// Confirmation ends the revert window, so a later delete() cannot send the old
				// header back under a name it no longer matches.
				if (pConfirmedImportedRevertable)
					{
					// Confirmed: give up the ability to revert to the original header
					mOriginalUnparsedHeaderBeforeConversionToAdvancedList = null;
					mTimeStampOfOriginalUnparsedHeader = null;
					}
				// The registry takes the new name and everything is committed while the names
				// table monitor is still held.
				theTable.refreshListNameRegistration(pListName, mSeqNo, theListContainer.getmSeqNo(),
					theConnection);
				theConnection.commit();
				}
			finally
				{
				try
					{
					theConnection.close();
					}
				finally
					{
					theConnection = null;
					}
				}
			}
		}

	
	public void putCurrentHeader(ScopeLevelListservConnector pConnector) throws ListservConnection.NoListservDefinedException
		, InternalServerException, ListservConnection.BadListservCommandException, ListservConnection.BadListservPasswordException
		, ZXConflictingListFoundException, ZXListHeaderNotAcceptedByLISTSERVException
		, ListservConnection.ListservIOException, ZXMaximumNumberOfLISTSERVListsReachedException
		, ListservConnection.MissingListservPasswordException, ListservConnection.MissingPostmasterPrivilegeException
		{
		// Sends nothing while the list is incomplete or an import phase is set. Otherwise the
		// header is sent, and its text, connection and a new modification time are recorded and
		// stored so later syncs can detect edits at LISTSERV.
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			if (isCompletelyDefined())
				{
				ZListservConnectionInfo theCurrentConnection = pConnector.getmScopeHubSettings().getListAdminConnection();
				String theNewHeader = getEnabledListHeader(pConnector);
				if (mImportPhase == null)
					{
					pConnector.sendListHeaderToListAdminListserv(getLISTSERVListName(), theNewHeader);
					mListservConnectionOfLastPUT = theCurrentConnection;
					mListHeaderOfLastPUT = theNewHeader;
					mModificationTimestamp = System.currentTimeMillis();
					ListContainer theListContainer = getListContainer();
					store(getmOwner(), theListContainer.getmSeqNo(), theListContainer.getmUserColumns());
					}
				}
			}
		}


	/**
	 * Deletes the current list at the given LISTSERV instance.
	 * Only deletes in case the list's header there contains an equal Maestro-List-ID; otherwise
	 * the list is left untouched.
	 * @param pConnection The LISTSERV connection to use
	 */
	public void deleteListAtListserv(ListservConnection pConnection)
		throws ListservConnection.NoListservDefinedException, ListservConnection.ListservIOException
		, ListservConnection.BadListservPasswordException, InternalServerException
		, ZXListHeaderNotAcceptedByLISTSERVException, ListservConnection.MissingListservPasswordException 
		{
		// The write lock is held across fetching the header, comparing IDs and deleting.
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{			
			String theListnameLISTSERV = getLISTSERVListName();
			
			ListservListInfo theListHeaderInfo;
			try
				{
				theListHeaderInfo = pConnection.getListservListHeader(theListnameLISTSERV);
				// The ID has the form instance.container.seq, e.g. "A.12.34"; a header carrying
				// another ID belongs to another list and is left alone.
				String theListID = getListID();
				String theInPlaceListID = ListservListHeaderUtil.parseIDFromListHeader(theListHeaderInfo.getmHeader());
				if (theListID.equals(theInPlaceListID))
					{
					String theMessage = pConnection.deleteList(theListnameLISTSERV);
					// The response is logged without its first three characters.
					LUIMain.sLogger.log(this, "Header deleted successfully at LISTSERV, response was:"+LINEBREAK+theMessage.substring(3));
					}
				else
					{
					LUIMain.sLogger.log(this, "Header not deleted at LISTSERV, because the header contains a different Maestro-List-ID.\r\nExpected ID: '"+theListID+"'\r\n"
						+"ID Found: '"+theInPlaceListID+"'");
					}
				}
			catch (ZXListNotFoundAtLISTSERVException e)
				{
				// A missing list counts as already deleted.
				LUIMain.sLogger.log(this, "Header does not exist at LISTSERV, no header to delete");
				}
			}
		catch (ListservConnection.BadListservCommandException e)
			{
			throw new InternalServerException("Error when trying to delete hosted list "+getmSeqNo(), e);
			}
		}


	/**
	 * After an import, deletes the list at LISTSERV if its header carries this list's ID for the given
	 * instance ID, then synchronizes the header with LISTSERV.
	 */
	public void postProcessListHeaderAfterImport(ScopeLevelListservConnector pConnector, String pSavingUserSeqNo)
		throws ListservConnection.BadListservPasswordException, ListservConnection.MissingListservPasswordException
		, ListservConnection.NoListservDefinedException, ListservConnection.ListservIOException
		, InternalServerException, ZXListHeaderNotAcceptedByLISTSERVException, ZXMaximumNumberOfLISTSERVListsReachedException
		, ZXConflictingListFoundException, ListservConnection.MissingPostmasterPrivilegeException
		, ListservListHeaderParser.ZXIncompatibleListHeaderException
		{
		// The container read lock is taken before this list's write lock.
		try (Sync.Lock theParentLock = Sync.getReadLock(getListContainer());
			Sync.Lock theLock = Sync.getWriteLock(this)
			)
			{
			if (isCompletelyDefined())
				{
				try
					{
					String theLISTserverListName = getLISTSERVListName();
					ListservConnection theConnection = pConnector.getmListAdminConnection();				
					ListservListInfo theListHeaderInfo = theConnection.getListservListHeader(theLISTserverListName);
					
					// pSavingUserSeqNo takes the instance ID position, so the header written under
					// that ID is recognised instead of one written under this instance's ID.
					String theListID = getListID(pSavingUserSeqNo, getListContainerSeqNo(), getmSeqNo());
					String theInPlaceListID = ListservListHeaderUtil.parseIDFromListHeader(theListHeaderInfo.getmHeader());
					if (theListID.equals(theInPlaceListID))
						{
						// After deletion the sync finds no list and puts a fresh header, unless
						// the name is tentative in the registry or a header import is still
						// pending.
						theConnection.deleteList(theLISTserverListName);
						getAndSyncHeaderWithLISTSERV(pConnector, HeaderSyncMode.TRANSFER_CHANGES);
						}
					}
				catch (ZXListNotFoundAtLISTSERVException e)
					{
					// the list does not exist - nothing to delete
					}
				catch (ListservConnection.BadListservCommandException e)
					{
					throw new InternalServerException("Error when trying to delete hosted list "+getmSeqNo(), e);
					}
				}
			}
		}
	

	/**
	 * Overwritten from base version to also rename the list at LISTSERV.
	 */
	@Override
	public void rename(String pNewName, CacheScope pCallingUser, boolean pConfirmRenameOfImportedHLL)
		throws InternalServerException, ZXConflictingListFoundException, ZXUnableToRenameWhileSubscribersExistException
		, ZXRenameOfRevertableHLLRequiresConfirmationException, ListservListHeaderParser.ZXIncompatibleListHeaderException
		{
		try
			{
			// The write lock covers the name change and the following header push, so no sync can
			// run between them.
			try (Sync.Lock theLock = Sync.getWriteLock(this))
				{			
				ScopeLevelListservConnector theConnector = ScopeLevelListservConnector.getConnector(pCallingUser);

				// The superclass rename is the change applied after the old list was deleted at
				// LISTSERV; the sync beforehand is not skipped.
				applyListNameChange(pNewName, pCallingUser, theConnector
					, () -> super.rename(pNewName, pCallingUser, pConfirmRenameOfImportedHLL), pConfirmRenameOfImportedHLL, false);
				
				// The header goes out only after the registry holds the new name.
				putCurrentHeader(theConnector);
				}
			}
		catch(SQLException
			| ListservConnection.BadListservPasswordException
			| ListservConnection.ListservIOException
			| ListservConnection.MissingListservPasswordException
			| ListservConnection.NoListservDefinedException
			| ZXListHeaderNotAcceptedByLISTSERVException
			| ZXListservCommunicationException  
			| ActionFormModelBase.ModelExternallyModifiedException
			| HostedObjectBase.HostedObjectIsBeingBackedUpException
			| HostedUtil.ZXHostedObjectNotEditable
			| HostedListBase.ZXRequiredDataMissingException
			| ListservConnection.MissingPostmasterPrivilegeException
			| ZXMaximumNumberOfLISTSERVListsReachedException
			| ListservConnection.BadListservCommandException e)
			{
			// All checked failures other than the conflict, subscriber and confirmation exceptions
			// are wrapped together.
			throw new InternalServerException("Unable to change name of HLL", e);
			}
		}


	/**
	 * Overwritten from base version to also remove (or revert) the list at LISTSERV, drop the table
	 * and unregister the list name.
	 * @throws InternalServerException 
	 */
	@Override
	public void delete(boolean pDeleteFiles) throws InternalServerException
		{
		try
			{
			try (Sync.Lock theLock = Sync.getWriteLock(this))
				{			
				try 
					{
					try
						{
						// While the imported header can still be restored, it is sent back to
						// LISTSERV in place of deleting the list.
						if (mOriginalUnparsedHeaderBeforeConversionToAdvancedList != null
							&& isRevertToOriginalImportedClassicListservListPossible())
							{ // Revert to the originally imported header while this still is possible
							ScopeLevelListservConnector theConnector = ScopeLevelListservConnector.getConnector(getmOwner());
							theConnector.sendListHeaderToListAdminListserv(getLISTSERVListName(), getOriginalUnparsedHeaderBeforeConversionToAdvancedList());
							}
						else if (pDeleteFiles)
							{
							ListservConnection theConnection = new ListservConnection(
								new CacheScopeHubSettings(getmOwner()).getListAdminConnection(), ListservConnection.ConnectionType.POSTMASTER);
							deleteListAtListserv(theConnection);
							}
						else if (mListservConnectionOfLastPUT != null)
							{
							ListservConnection theConnection
								= new ListservConnection(mListservConnectionOfLastPUT, ListservConnection.ConnectionType.POSTMASTER);
							deleteListAtListserv(theConnection);
							}
						}
					catch (ListservConnection.NoListservDefinedException | ListservConnection.MissingListservPasswordException
						| ZXListHeaderNotAcceptedByLISTSERVException | ListservConnection.BadListservPasswordException
						| ListservConnection.ListservIOException | ListservConnection.BadListservCommandException
						| ZXMaximumNumberOfLISTSERVListsReachedException
						| ListservConnection.MissingPostmasterPrivilegeException e)
						{
						// LISTSERV problems only lead to a notification, so the deletion in this
						// program goes on.
						LUIMain.sLogger.logAndNotify(this, "LISTSERV problem encountered while performing HLL deletion.\r\n"
							+"Due to this, the list header still is present at LISTSERV while LISTSERV Maestro proceeded "
							+"deleting the list.\r\n"
							+"Please delete the list manually at LISTSERV.\r\n"
							+"Problem was:\r\n"
							+Util.getStackTrace(e));
						}
					super.delete(pDeleteFiles);
					// Drop table
					try (Connection theConnection = LUIMain.getMainDBConnection())
						{
						// Only a completely defined list has its table dropped here.
						if (isCompletelyDefined())
							{
							LUIMain.getMainDBPlugin().dropTable(mTableWrapper.getmDatabaseTable(), theConnection);
							}
						}
					}
				finally
					{
					// Unregister list name
					HostedListservListNamesTable theTable = HostedListservListNamesTable.get();
					// In a finally block, so the name is unregistered even when deletion or the
					// table drop fails.
					theTable.unregisterListName(mSeqNo, getListContainerSeqNo(), DummyConnection.GET_INTERNAL_CONNECTION);
					}
				}
			}
		catch (SQLException e)
			{
			throw new InternalServerException("Error when trying to delete hosted list "+getmSeqNo(), e);
			}
		}

	@Override
	protected void dropTable(boolean pPerformDrop)
		throws SQLException
		{
		// With pPerformDrop false nothing is dropped.
		assert(ListContainer.checkIfDatabaseWriteAllowed(this));
		if (pPerformDrop)
			{
			super.dropTable(true);
			}
		}
	

	/**
	 * Initializes the table; if this fails while the table exists, the table is dropped and
	 * the initialization is retried.
	 */
	@Override
	protected void initTable(DatabaseTable pDatabaseTable, Connection pConnection) throws SQLException, InternalServerException
		{
		assert ListContainer.checkIfDatabaseWriteAllowed(this);

		// A failed init is retried after the existing table is dropped; when no table exists the
		// SQLException is rethrown.
		while (true)
			{
			try
				{
				super.initTable(pDatabaseTable, pConnection);
				break;
				}
			catch (SQLException e)
				{
				// Drop an existing table and retry
				if (pDatabaseTable.existsTable(pConnection))
					{
					LUIMain.getMainDBPlugin().dropTable(pDatabaseTable, pConnection);
					}
				else
					{
					throw e;
					}
				}
			}
		}


	@Override
	public boolean isSubscribed(long pSubscriberSeqNo, Connection pConnection) throws SQLException
		{
		try (Sync.Lock l = Sync.getReadLock(this))
			{
			// Without a table nobody can be subscribed.
			if (!mTableCreated)
				{
				return false;
				}
			// Matches a confirmed row (options set) or the pending row of this subscriber, whose
			// UEMAIL is "." plus the seq no, e.g. ".42" for 42. A row with null options and a real
			// address does not count.
			try (ConnectionGetter theConnectionGetter = new ConnectionGetter(pConnection);
				PreparedStatement theSelect = theConnectionGetter.mConn.prepareStatement("select "
					+getSeqNoColumnName()+" from "+mTableWrapper.getmDatabaseTable().getName()
					+" where "+getSeqNoColumnName()+"=? "
					+" and ("+getOptionsColumnName()+" is not null"
					+" or "+getOptionsColumnName()+" is null and "+getUEMailColumnName()+"=?)"))
				{
				theSelect.setLong(1, pSubscriberSeqNo);
				theSelect.setString(2, "."+pSubscriberSeqNo);

				ResultSet theSelected = theSelect.executeQuery();
				return theSelected.next();
				}
			}
		}


	/**
	 * Adds a subscriber to this list, replacing an existing entry with the same seq no.
	 * @param pValues The user column values, the first one being the e-mail address
	 * @param pDoubleOptinConfirmedForSubscriber If true, the subscription is confirmed, else pending
	 */
	@Override
	public void addSubscriberToList(long pSubscriberSeqNo, Object[] pValues, int pLeadingColumnsToSkip
		, ExposedUserValues pAdditionalUserValues, String pChangeSourceDescription, boolean pDoubleOptinConfirmedForSubscriber
		, ZProfileChangeSourceDetails pProfileChangeSourceDetails, Connection pConnection
		, String pRequestingUser, String pChangeSourceDetails, ZSubscriptionChangeSourceDetails pSubscriptionSource)
		throws HostedListBase.ZXCreateHostedListException, InternalServerException, SQLException, ZXObjectStoreException
		{
		assert ListContainer.checkIfDatabaseWriteAllowed(this);

		try (ConnectionGetter theConnectionGetter = new ConnectionGetter(pConnection))
			{
			// Filled in order of the SYS_* offsets and written after the user values.
			Object[] theSystemColumnValues = new Object[mTableWrapper.getmSystemColumns().length];
			theSystemColumnValues[SYS_SEQ_NO_INDEX]			// SYS_SEQ_NO
				= pSubscriberSeqNo;
			// Confirmed subscribers store the upper-cased address from pValues[0]; pending ones
			// store "." plus the seq no, which keeps them out of the confirmed and e-mail
			// unsubscribe filters.
			theSystemColumnValues[SYS_UEMAIL_INDEX] // SYS_UEMAIL
				= pDoubleOptinConfirmedForSubscriber
					? ((String)pValues[0]/*First column's value is EMAIL*/).toUpperCase()
						// Initial pending status here
					: "."+String.valueOf(pSubscriberSeqNo);
			// Explicit options win. Values exposed to the subscriber, or a confirmed add not
			// issued by the subscriber, get the header's default options. Everything else keeps
			// null options.
			if (pAdditionalUserValues instanceof ListservListSubscriberOptions)
				{ // ... when the admin gave appropriate options right from the beginning
				theSystemColumnValues[SYS_OPTIONS_INDEX] = ((ListservListSubscriberOptions)pAdditionalUserValues).getOptionsValue();
				}
			else if (pAdditionalUserValues instanceof ExposedHLLUserValuesForSubscriber
				|| (pDoubleOptinConfirmedForSubscriber && !pSubscriptionSource.mChangeSource.mIssuedBySubscriber))
				{
				theSystemColumnValues[SYS_OPTIONS_INDEX]	// SYS_OPTIONS
					= getDefaultOptionsSetting(pAdditionalUserValues);
				}
			else
				{ // No options
				theSystemColumnValues[SYS_OPTIONS_INDEX] = null;
				}
			// Without additional values the subscribe time is now.
			theSystemColumnValues[SYS_SUBSTIME_INDEX] // SYS_SUBSTIME
				= pAdditionalUserValues == null ? System.currentTimeMillis()
					: pAdditionalUserValues.getSubscribeTime();
			// The change source description is written to the SYSPASSWORD column.
			theSystemColumnValues[SYS_SYSPASSWORD_INDEX] // SYS_SYSPASSWORD
				= pChangeSourceDescription;
			theSystemColumnValues[SYS_CHANGED_MANUALLY_INDEX] // SYS_CHANGED_MANUALLY
				= pProfileChangeSourceDetails.mChangeSource.isManualChange();
			theSystemColumnValues[SYS_UPLOAD_ID_INDEX] // SYS_UPLOAD_ID
				= pProfileChangeSourceDetails.mChangeSource.getUploadID();
			theSystemColumnValues[SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX] // SYS_CHANGE_SOURCE
				= pSubscriptionSource.mChangeSource.toString(); 
			theSystemColumnValues[SYS_FULLNAME_INDEX] // SYS_FULLNAME
				= assembleFullName(pValues, getmNameColumnIndexes(), theConnectionGetter.mConn);

			// Allow overwriting of an existing pending-type entry 
            try(PreparedStatement theDelete = theConnectionGetter.mConn.prepareStatement("delete from "+mTableWrapper.getmDatabaseTable().getName()
				+" where "+getSeqNoColumnName()+"=?");)
				{
				theDelete.setLong(1, pSubscriberSeqNo);
				theDelete.executeUpdate();
				}

			// Reinsert the subscriber row into the list's table
			mTableWrapper.insertSubscriberTableRow(pChangeSourceDetails
				, mTableWrapper.getmActualDatabaseUserColumns(), pValues, 0
				, theSystemColumnValues, theConnectionGetter.mConn
				);

			// Reinsert multi-value column values
			insertSubscriberMultiValues(pSubscriberSeqNo, pValues, pLeadingColumnsToSkip, theConnectionGetter.mConn);
			// Confirmed and unconfirmed counters are kept apart, so each add increments exactly
			// one of them.
			if (pDoubleOptinConfirmedForSubscriber)
				{
				adjustConfirmedSubscriberCount(theConnectionGetter.mConn, 1);

				// Only adds not issued by the subscriber are logged here, with the consent record.
				if (!pSubscriptionSource.mChangeSource.mIssuedBySubscriber)
					{
					LUIMain.sChangeLogger.log(pSubscriptionSource, pRequestingUser, mSeqNo, (String)pValues[0]);
					LUIMain.sChangeLogger.logConsent(pProfileChangeSourceDetails, this, (String)pValues[0], () -> pValues
						, () -> getListContainer().getmUserColumns().sizeOfAll());
					}
				}
			else
				{
				adjustUnconfirmedSubscriberCount(theConnectionGetter.mConn, 1);
				}

			// Everything above is committed through the connection getter.
			theConnectionGetter.commit();
			}
		}
	
	

	/**
	 * Updates a subscriber of this list unless manual changes must not be overwritten.
	 * @param pValues The user column values, the first one being the e-mail address
	 * @param pLeadingColumnsToSkip -1 to complete the values from the database, else the leading columns to skip for multi values
	 * @param pOverwrite If true, the subscribe time is set to the current time
	 * @return false if the subscriber was not updated because of manual changes, else true
	 */
	@Override
	public boolean checkIfUpdateableAndUpdateSubscriberInList(long pSubscriberSeqNo, String pRecipientEMailAddress
		, Object[] pValues, int pLeadingColumnsToSkip, ExposedUserValues pAdditionalUserValues
		, boolean pOverwrite
		, ZProfileChangeSourceDetails pProfileChangeSourceDetails
		, UserColumns pAllColumns, CacheScope pSystemCallerScope
		, String pRequestingUser, Connection pSelectionRequestingConnection
		) throws SQLException, InternalServerException, ZXObjectStoreException
		{
		assert(ListContainer.checkIfDatabaseWriteAllowed(this));
		assert(mTableCreated);

		try (ConnectionGetter theConnectionGetter = new ConnectionGetter(pSelectionRequestingConnection))
			{
			// Current system values of the row; null when the subscriber has no row, which the
			// checks below handle.
			Object[] theSystemColumnValues = getSubscriberValues(pSubscriberSeqNo, SubscriberValuesType.SYSTEM, pAllColumns
				, pRequestingUser, pSystemCallerScope, theConnectionGetter.mConn);
			// Don't overwrite manually changed values unless the change source allows it
			if (!pProfileChangeSourceDetails.mChangeSource.allowsOverwriteOfManualChanges() && theSystemColumnValues != null
				&& "true".equals(theSystemColumnValues[SYS_CHANGED_MANUALLY_INDEX]))
				{
				return false;
				}
			String theSubscribeSummary = "";
			String theEMailValue = (String)pValues[0];
			// A leading "." marks a pending subscriber: only the options in the pending
			// confirmations table change, and the options column is written as null.
			if (theEMailValue.charAt(0) == '.')
				{ // Pending subscriber - change the options on the pending record
				String theDefaultOptions = getDefaultOptionsSetting(pAdditionalUserValues);
				PendingDoubleOptinConfirmationsTableTask.refreshLISTSERVOptionsForSubscriber(pSubscriberSeqNo
					, getListContainerSeqNo(), mSeqNo, theDefaultOptions, theConnectionGetter.mConn);
				theSubscribeSummary = null;
				}
			else if (pAdditionalUserValues instanceof ExposedHLLUserValuesForAdmin)
				{
				// Step 1: Get current user options
				ListservListSubscriberOptions theOptionsNow = theSystemColumnValues == null
					? new ListservListSubscriberOptions()
					: new ListservListSubscriberOptions((String)theSystemColumnValues[SYS_OPTIONS_INDEX]);
				// Changes of mail receipt or subscription type are found only for values that are
				// also ExposedHLLUserValuesForSubscriber.
				boolean theZMailReceiptChanged = pAdditionalUserValues instanceof ExposedHLLUserValuesForSubscriber
					&& theOptionsNow.ismNoMail() != ((ExposedHLLUserValuesForSubscriber)pAdditionalUserValues).mNOMAIL;
				boolean theZSubscriptionTypeChanged = pAdditionalUserValues instanceof ExposedHLLUserValuesForSubscriber
					&& theOptionsNow.getmSubscriptionType() != ((ExposedHLLUserValuesForSubscriber)pAdditionalUserValues).mSubscriptionType;
				if (theZMailReceiptChanged || theZSubscriptionTypeChanged)
					{ // Step 2: Apply the changed settings at LISTSERV
					ListservConnection theConnection = ScopeLevelListservConnector.getConnector(getmOwner()).getmListAdminConnection();
					try
						{
						// A null argument leaves that setting unchanged at LISTSERV.
						theConnection.setOptionsAtListserv(this, theEMailValue
							, theZMailReceiptChanged ? Boolean.valueOf(((ExposedHLLUserValuesForSubscriber)pAdditionalUserValues).mNOMAIL) : null
							, theZSubscriptionTypeChanged ? ((ExposedHLLUserValuesForSubscriber)pAdditionalUserValues).mSubscriptionType : null
							);
						}
					catch (ListservConnection.ListservIOException
						| ListservConnection.NoListservDefinedException
						| ListservConnection.ListservPasswordException e)
						{
						throw new InternalServerException("Unable to update mail receipt settings", e);
						}
					}
				// Step 3: Apply the admin values to the options
				((ExposedHLLUserValuesForAdmin)pAdditionalUserValues).applyToListservOptions(theOptionsNow);
				theSubscribeSummary = theOptionsNow.getOptionsValue();
				}
			else if (pAdditionalUserValues instanceof ListservListSubscriberOptions)
				{
				theSubscribeSummary = ((ListservListSubscriberOptions)pAdditionalUserValues).getOptionsValue();
				}
			// In any other case the summary stays empty, and the options column is left unchanged.
			Object[] theAllValues = pValues;
			// With -1 the passed values are container values only, and the list's own values are
			// read from the database and appended; e.g. 3 container columns and 2 list values give
			// 5 entries. No row means nothing to update and returns true.
			if (pLeadingColumnsToSkip == -1)
				{ // Complete the passed container values with the list's values from the database
				Object[] theNonMultivalueValues = getSubscriberValues(pSubscriberSeqNo, SubscriberValuesType.USER_ALL, pAllColumns
					, pRequestingUser, pSystemCallerScope, theConnectionGetter.mConn);
				if (theNonMultivalueValues == null)
					{
					return true;
					}
				int theListColumnCount = getListContainer().getmUserColumns().sizeOfAll();
				theAllValues = new Object[theListColumnCount+theNonMultivalueValues.length];
				System.arraycopy(pValues, 0, theAllValues, 0, theListColumnCount);
				System.arraycopy(theNonMultivalueValues, 0, theAllValues, theListColumnCount, theNonMultivalueValues.length);
				}
			// Null.NULL marks a column as unchanged, while a plain null writes null.
			Object[] theSystemColumnsToWrite = new Object[mTableWrapper.getmSystemColumns().length];
			theSystemColumnsToWrite[SYS_SEQ_NO_INDEX]			// SYS_SEQ_NO
				= Null.NULL; // No change here
			theSystemColumnsToWrite[SYS_UEMAIL_INDEX] // SYS_UEMAIL
				= theEMailValue.toUpperCase();
			if (theSubscribeSummary == null)
				{
				theSystemColumnsToWrite[SYS_OPTIONS_INDEX] = null;
				}
			else
				{
				// An empty summary keeps the stored options, a non-empty one replaces them.
				theSystemColumnsToWrite[SYS_OPTIONS_INDEX]	 // SYS_OPTIONS, empty means no change
					= (theSubscribeSummary.isEmpty() ? Null.NULL : theSubscribeSummary);
				}
			// pOverwrite sets the subscribe time to now; otherwise it stays.
			theSystemColumnsToWrite[SYS_SUBSTIME_INDEX] // SYS_SUBSTIME
				= pOverwrite ? Long.valueOf(System.currentTimeMillis()) : Null.NULL;
			theSystemColumnsToWrite[SYS_SYSPASSWORD_INDEX] // SYS_SYSPASSWORD
				= Null.NULL;
			// The manual change flag and upload ID are written only when the change source
			// requires it.
			theSystemColumnsToWrite[SYS_CHANGED_MANUALLY_INDEX] // SYS_CHANGED_MANUALLY
				= pProfileChangeSourceDetails.mChangeSource.requireManualChangeFlagUpdate()
					? pProfileChangeSourceDetails.mChangeSource.isManualChange() : Null.NULL;
			theSystemColumnsToWrite[SYS_UPLOAD_ID_INDEX] // SYS_UPLOAD_ID
				= pProfileChangeSourceDetails.mChangeSource.requireUploadIDUpdate()
					? pProfileChangeSourceDetails.mChangeSource.getUploadID() : Null.NULL;
			theSystemColumnsToWrite[SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX] // SYS_SUBSCRIPTION_CHANGE_SOURCE
				= Null.NULL; // No change here
			theSystemColumnsToWrite[SYS_FULLNAME_INDEX] // SYS_FULLNAME
				= assembleFullName(theAllValues, getmNameColumnIndexes(), theConnectionGetter.mConn);
			// Values start at index 0 because theAllValues already holds every column.
			mTableWrapper.updateSubscriberTableRow(pRequestingUser
				, mTableWrapper.getmActualDatabaseUserColumns(), theAllValues
				, 0 // Accept no leading columns to skip
				, theSystemColumnsToWrite, getSeqNoColumnName(), pSubscriberSeqNo, theConnectionGetter.mConn
				);

			// Multi values are updated only when the caller passed a skip count, not when values
			// were completed from the database.
			if (pLeadingColumnsToSkip > -1)
				{
				updateSubscriberMultiValues(pSubscriberSeqNo, theAllValues, pLeadingColumnsToSkip, theConnectionGetter.mConn);
				}
			theConnectionGetter.commit();
			// A final copy so the consent logger's lambda can capture it.
			final Object[] theCompletePassedValues = theAllValues;
			LUIMain.sChangeLogger.logConsent(pProfileChangeSourceDetails, this, pRecipientEMailAddress, () -> theCompletePassedValues
				, () -> getListContainer().getmUserColumns().sizeOfAll());
			return true;			
			}
		}



	/**
	 * Deletes the subscribers that unsubscribed via LISTSERV.
	 * @return Number of records deleted
	 */
	public long cleanupEMailUnsubscribes(Connection pConnection, String pRequestingUser, String pFromDateForTransferToHostMap
		, String pRunUntilDateForTransferToHostMap)
		throws SQLException, InternalServerException
		{
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			// Lists closed for conversion are left alone and report 0.
			if (ismClosedForConversion())
				{
				return 0;
				}
			return deleteFilteredSubscribers(getEMailUnsubscribedSubscribersWhereSQL(), null, pConnection
				, pRequestingUser, pFromDateForTransferToHostMap, pRunUntilDateForTransferToHostMap
				, new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_DELETE, "0.0.0.0", "Unsubscribe via LISTSERV")
				);
			}
		}

	/**
	 * Adds the rows without subscriber seq no (subscribed outside of Maestro) as members and subscribers.
	 * @param pConnection
	 * @return Number of subscribers added
	 * @throws SQLException
	 * @throws InternalServerException
	 */
	public long addEmailAndWASubscribes(Connection pConnection) throws SQLException, InternalServerException
		{
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			if (ismClosedForConversion())
				{
				return 0;
				}

			// Rows are collected first and the add runs after the result set is closed.
			Vector<String[]> theAffectedRows = new Vector<String[]>();

			String theSystemColumnName = getSeqNoColumnName();

			// Collect all user column names for the select
			StringBuilder theUserColumnsSB = new StringBuilder();
			UserColumns theAllColumns = HostedUtil.joinUserColumns(this);
			int theColumnCount = theAllColumns.sizeOfAll(); 
			// The select takes options first and then the columns physically present in this
			// list's table.
			for (int i=0;i<theAllColumns.sizeOfSingle();i++)
				{
				theUserColumnsSB.append(", ").append(theAllColumns.getFromSingle(i).getmName());
				}

			// Read the rows without seq no
			try (Statement theSelect = pConnection.createStatement();
				ResultSet theSelected = theSelect.executeQuery("select "+getOptionsColumnName()+theUserColumnsSB
					+" from "+mTableWrapper.getmDatabaseTable().getName()+" where "+theSystemColumnName+" is null"))
				{
				while(theSelected.next())
					{
					// Index 0 holds the options and index i+1 the column i of all columns; multi
					// value columns are not read and stay null.
					String[] theRowValues = new String[theColumnCount+1/*for options*/];
					theRowValues[0] = theSelected.getString(1/*First column*/);
					for (int i=0;i<theAllColumns.sizeOfAll();i++)
						{
						UserColumnDefinition theColumnDefinition = theAllColumns.getFromAll(i);
						if (theColumnDefinition.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
							{
							theRowValues[i+1] = null;
							continue;
							}
						theRowValues[i+1] = theSelected.getString(theColumnDefinition.getmName());
						}
					theAffectedRows.add(theRowValues);
					}
				}

			// Delete the matching records
			if (!theAffectedRows.isEmpty())
				{
				// All rows without seq no are deleted before the re-add, so the add creates them
				// again with seq no.
				try (Statement theDelete = pConnection.createStatement())
					{
					theDelete.executeUpdate("delete from "+mTableWrapper.getmDatabaseTable().getName()
						+" where "+theSystemColumnName+" is null ");
					}
				}

			long theOverallAffectedSubscribersCount = 0;
			for (String[] theRowValues: theAffectedRows)
				{
				// The options the row had at LISTSERV are kept for the new subscription.
				ListservListSubscriberOptions theNewSubscriberOptions = new ListservListSubscriberOptions(theRowValues[0/*0 is options always, 1 first user col...*/]);
				Object[] theValues = new Object[theColumnCount];
				System.arraycopy(theRowValues, 1, theValues, 0, theValues.length);

				try
					{
					try
						{
						String theEMail = (String)theValues[0];
						ListContainer.ZMemberInfo theMemberInfo = mMyListContainer.getMemberInfo(theEMail, pConnection);
						mMyListContainer.addMemberAndAddToList(this
							, theValues, theMemberInfo, theNewSubscriberOptions
							, ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_ADD)
							, pConnection
							);
						}
					catch (HostedUtil.ZXAddressAlreadyInContainer e)
						{
						ListContainer.ZMemberInfo theMemberInfo = new ListContainer.ZMemberInfo(e.mSubscriberSeqNo);
						mMyListContainer.addExistingMemberOrCandidateToList(this
							, theMemberInfo, theValues
							, theNewSubscriberOptions, ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN
							, new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_ADD)
							, pConnection, null);
						}
					// Each row is committed on its own, so rows handled before a later failure
					// stay added.
					theOverallAffectedSubscribersCount++;
					pConnection.commit();
					}
				catch (HostedUtil.ZXAddressOnSuppressionListException e)
					{
					// Skipped
					}
				catch (HostedUtil.ZXAlreadySubscribedToList e)
					{
					// Nothing to do here
					}
				catch (HostedUtil.ZXAddressAlreadyPendingForConfirmation e)
					{
					// Skipped
					}
                catch (HostedUtil.ZXSubscriberSeqNoChanged e)
                    {
                    // Skipped
                    }
                catch (HostedUtil.ZXSeqNoNotInContainer e)
                    {
                    // Skipped
                    }
                catch (HostedListBase.ZXCreateHostedListException e)
					{
					// Only these two are fatal; the other exceptions above skip the row without
					// counting it.
					throw new InternalServerException(e);
					}
				catch (ZXObjectStoreException e)
					{
					throw new InternalServerException(e);
					}
				}

			return theOverallAffectedSubscribersCount;
			}
		}



	/**
	 * Transfers e-mail addresses changed in this list's table to the list container's table
	 * and to the tables of the other LISTSERV lists of the container.
	 * @param pConnection 
	 * @return Number of rows updated
	 * @throws InternalServerException 
	 * @throws SQLException 
	 */
	public long updateChangedEmailAddresses(Connection pConnection) throws SQLException, InternalServerException
		{
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			if (ismClosedForConversion())
				{
				return 0;
				}

			Vector<String[]> theAffectedRows = new Vector<String[]>();

			String theSystemColumnName = getSeqNoColumnName();


			ListContainer theListContainer = getListContainer(); 
			// The container's first single column holds the e-mail and is also used as column name
			// in the other lists' updates.
			String theEMailColumnName = theListContainer.getmUserColumns().getFromSingle(0).getmName();
			// Joins container "cont" and this list "list" on seq no, so a changed address shows up
			// as a difference between the two e-mail columns.
			TableJoinTree theJoinTree = new TableJoinTree(theListContainer.getmTableWrapper().getmDatabaseTable().getName()+" cont"
				, mTableWrapper.getmDatabaseTable().getName()+" list", "cont."+theListContainer.getSeqNoColumnName() 
					, "list."+theSystemColumnName, false);

			String theJoin = LUIMain.getMainDBPlugin().getJoin("list."+getEMailColumnName()
				+", list."+theSystemColumnName
				, theJoinTree, "cont."+theEMailColumnName+"<>list."+theEMailColumnName);

			try (Statement theSelect = pConnection.createStatement();
				ResultSet theSelected = theSelect.executeQuery(theJoin))
				{
				while(theSelected.next())
					{
					String[] theRowValues = new String[2];
					theRowValues[0] = theSelected.getString(1);
					theRowValues[1] = theSelected.getString(2);
					theAffectedRows.add(theRowValues);					
					}
				}

			long theOverallAffectedSubscribersCount = 0;
			if (!theAffectedRows.isEmpty())
				{
				// Change container record
				try (PreparedStatement theUpdateContainerStat = pConnection.prepareStatement("update "
					+theListContainer.getmTableWrapper().getmDatabaseTable().getName()
					+" set "+theEMailColumnName+"=?, "+theListContainer.getUEMailColumnName()+"=?"
					+" where "+theSystemColumnName+"=?");)
					{
					for (String[] theRowValues: theAffectedRows)
						{
						theUpdateContainerStat.setString(1, theRowValues[0]/*new email*/);
						theUpdateContainerStat.setString(2, theRowValues[0]/*new email*/.toUpperCase());
						theUpdateContainerStat.setString(3, theRowValues[1]/*seqno*/);
						theOverallAffectedSubscribersCount += theUpdateContainerStat.executeUpdate();
						}
					pConnection.commit();

					// Change eMail on each attached list
					for (String[] theRowValues: theAffectedRows)
						{
						Iterator theHostedLists = theListContainer.getHostedLists();
						while (theHostedLists.hasNext())
							{
							HostedListBase theList = (HostedListBase)theHostedLists.next();
							if (theList != this && theList instanceof HostedListservList)
								{
								HostedListservList theListservList = (HostedListservList)theList;
								try (PreparedStatement theUpdateListStat = pConnection.prepareStatement(""
									+"update "+theList.getmTableWrapper().getmDatabaseTable().getName()
									+" set "+theEMailColumnName+"=?, "
									+theListservList.getUEMailColumnName()+"=?"
									+" where "+theSystemColumnName+"=?");)
									{
									theUpdateListStat.setString(1, theRowValues[0]/*new email*/);
									theUpdateListStat.setString(2, theRowValues[0]/*new email*/.toUpperCase());
									theUpdateListStat.setString(3, theRowValues[1]/*seqno*/);
									theOverallAffectedSubscribersCount += theUpdateListStat.executeUpdate();
									}
								}
							}
						}
					pConnection.commit();
					}
				}
			// else: No changed eMail addresses for the list

			return theOverallAffectedSubscribersCount;
			}
		}
	

	/**
	 * Refreshes the LISTSERV instance registration and synchronizes the header with the LISTSERV
	 * instance of the given scope.
	 * @param pCallingScope 
	 * @return A problem message, or null if there was no problem
	 */
	public String notifyAboutChangedLISTSERVConnection(CacheScope pCallingScope) throws InternalServerException
		{
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			ScopeLevelListservConnector theConnector = ScopeLevelListservConnector.getConnector(pCallingScope);
			CacheScopeHubSettings theScopeHubSettings = theConnector.getmScopeHubSettings();

			String theLISTSERVHub = theScopeHubSettings.getListAdminConnection().mHost;
			HostedListservListNamesTable theTable = HostedListservListNamesTable.get();
			try
				{
				// The registration moves to the current hub before any header sync.
				theTable.refreshListservInstanceRegistration(theLISTSERVHub, mSeqNo, getListContainerSeqNo(), DummyConnection.GET_INTERNAL_CONNECTION);
				}
			catch (SQLException e)
				{
				throw new InternalServerException("Unable to refresh LISTSERV instance registration", e);
				}


			// An incomplete list has no header to sync.
			if (isCompletelyDefined())
				{
				try
					{
					String theArchiveFolder = theScopeHubSettings.getmListservArchiveFolder();
					// A hub that has an archive folder but does not use LISTSERV archives gets a
					// custom archive location per list; applyNewCustomArchiveLocation also syncs.
					if (!theScopeHubSettings.ismUseListservArchives() && theArchiveFolder != null && mListservListHeader.getCustomArchiveLocation() == null)
						{
						applyNewCustomArchiveLocation(ListservListArchiveIntervalType.getArchiveFolderNameForList(theArchiveFolder, getLISTSERVListName()));
						}
					else
						{
						getAndSyncHeaderWithLISTSERV(theConnector, HeaderSyncMode.TRANSFER_CHANGES);
						}
					}
				catch (ZXConflictingListFoundException
					| ActionException
					| ListservListHeaderParser.ZXIncompatibleListHeaderException e)
					{
					// Ignored
					}
				catch (ListservConnection.NoListservDefinedException
					| ZXMaximumNumberOfLISTSERVListsReachedException
					| ZXListHeaderNotAcceptedByLISTSERVException
					| ListservConnection.BadListservCommandException
					| ListservConnection.MissingPostmasterPrivilegeException
					| ListservConnection.ListservPasswordException
					| ListservConnection.ListservIOException e)
					{
					return e.getMessage();
					}
				catch (InternalServerException e)
					{
					LUIMain.sLogger.log(this, e.getLogMessage("Error while trying to notify list about new LISTSERV connection"));
					return e.getMessage();
					}
				}
			return null;
			}
		}


	/**
	 * @return SQL where clause fragment reduced to targeting unconfirmed subscribers
	 * The alias used for the united table is "list"
	 */
	@Override
	public String getUnconfirmedSubscribersWhereSQL()
		{
		// Pending rows have null options and UEMAIL "." plus digits, which compares at or below
		// ".9999999999999999999", e.g. ".42" is below it because '4' sorts before '9'.
		return "(list."+getOptionsColumnName()+" is null and list."+getUEMailColumnName()+"<='.9999999999999999999')";
		}

	/**
	 * @return SQL where clause fragment reduced to include only confirmed subscribers
	 * The alias used for the united table is "list"
	 */
	@Override
	public String getConfirmedSubscribersWhereSQL()
		{
		// Any row with options counts as confirmed.
		return "(list."+getOptionsColumnName()+" is not null)";
		}

	/**
	 * @return SQL where clause fragment reduced to include only subscribers that unsubscribed via e-mail
	 * The alias used for the united table is "list"
	 */
	public String getEMailUnsubscribedSubscribersWhereSQL()
		{
		// The rest of the null-options rows, e.g. an upper-case address, since 'A' sorts after
		// '.'.
		return "(list."+getOptionsColumnName()+" is null and list."+getUEMailColumnName()+">'.9999999999999999999')";
		}


	@Override
	public String getDisplayName()
		{
		// The name as used at LISTSERV, including the suffix.
		return getLISTSERVListName();
		}

	
	/**
	 * Also true while the legacy subscription type attributes are set.
	 */
	@Override
	public boolean hasCustomizedLayoutElements()
		{
		// Only the legacy subscription type attribute is taken into account here.
		return super.hasCustomizedLayoutElements()
			|| mSubscriptionTypeControlDefaultAttributes != null;
		}


	public String getLISTSERVListName()
		{
		// E.g. name "NEWS" with suffix "M3" gives "NEWS-M3".
		return getLISTSERVListName(getmName(), mListnameSuffix);
		}


	@Override
	public boolean isCompletelyDefined()
		{
		// Without a container the list cannot be complete.
		ListContainer theListContainer = getListContainer();
		if (theListContainer == null)
			{
			return false;
			}
		try (Sync.Lock theListContainerReadLock = Sync.getReadLock(theListContainer))
			{
			// The container must be complete, the header must not be incomplete, and every derived
			// column needs a complete rule.
			if (!theListContainer.isCompletelyDefined() || isListHeaderIncomplete(mListservListHeader)) 
				{
				return false;
				}
			UserColumns theUserColumns = mUserColumns;
			for (int i=0; i<theUserColumns.sizeOfAll(); i++)
				{
				UserColumnDefinition theColumnDefinition = theUserColumns.getFromAll(i);
				if (theColumnDefinition.isDerivedColumn() && !theColumnDefinition.getmDerivationRule().isComplete())
					{
					return false;
					}
				}
			return true;
			}
		}


	/**
	 * Returns true if the passed list header is incomplete from Maestro's perspective.
	 * @param pListHeader
	 */
	public static boolean isListHeaderIncomplete(ListservListHeaderWrapper pListHeader)
		{
		return getListHeaderIncompleteReason(pListHeader) != null;
		}

	public enum IncompleteHeaderReason
		{
		OWNER_MISSING,
		MODERATOR_MISSING,
		SEND_KEYWORD_MISSING
		}
	
	/**
	 * Returns the reason why the passed list header is incomplete from Maestro's perspective,
	 * or null if it is complete.
	 * @param pListHeader
	 */
	public static IncompleteHeaderReason getListHeaderIncompleteReason(ListservListHeaderWrapper pListHeader)
		{
		// Checked in this order, so a header missing both owner and moderator reports
		// OWNER_MISSING. ADVANCED lists also need the SEND keyword in their custom settings.
		if (!pListHeader.isOwnerSupplied())
			{
			return IncompleteHeaderReason.OWNER_MISSING;
			}
		if (pListHeader.getmListType() == ListservListType.MODERATED_DISCUSSION)
			{
			if (!pListHeader.isModeratorSupplied())
				{
				return IncompleteHeaderReason.MODERATOR_MISSING;
				}
			}
		if (pListHeader.getmListType() == ListservListType.ADVANCED)
			{
			if (pListHeader.getmCustomSettings() == null || pListHeader.getmCustomSettings().getValuesForKeyword(ListservListHeaderKeyword.SEND) == null)
				{
				return IncompleteHeaderReason.SEND_KEYWORD_MISSING;
				}
			}
		return null;
		}
	

	@Override
	public String getSeqNoColumnName()
		{
		// Table index of the system column: own user columns plus offset, e.g. 3 own columns put
		// SEQ_NO at 3; the getters below follow the same rule with their offsets.
		return mTableWrapper.getmDatabaseTable().getTableDefinition()
			.mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_SEQ_NO_INDEX].mName;
		}

	public String getUEMailColumnName()
		{
		return mTableWrapper.getmDatabaseTable().getTableDefinition()
			.mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_UEMAIL_INDEX].mName;
		}

	public String getFullNameColumnName()
		{
		return mTableWrapper.getmDatabaseTable().getTableDefinition()
			.mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_FULLNAME_INDEX].mName;
		}

	
	/** 
	 * Returns the column name representing the argument, prefixed with the table alias.
	 */
	@Override
	public String getSystemMergeFieldColumnNameWithTableAlias(SendableHostedRecipient.SystemMergeField pMergeField)
		{
		// The system password comes from the list container's table and alias; an unsupported
		// field raises an Error.
		switch (pMergeField)
			{
			case SEQ_NO:
				return getTableAlias()+"."+getSeqNoColumnName(); 
			case SYS_PASSWORD:
				// Uses the list container's system password column
				return getListContainer().getTableAlias()+"."+getListContainer().getSysPasswordColumnName(); 
			case SUBSCRIBE_TIME:
				return getTableAlias()+"."+getSubscribeTimeColumnName(); 
			case SUBSCRIPTION_OPTIONS:
				return getTableAlias()+"."+getOptionsColumnName(); 
			case SUBSCRIPTION_CHANGE_SOURCE:
				return getTableAlias()+"."+getSubscriptionChangeSourceColumnName(); 
			default:
				throw new Error("Invalid/unsupported merge field: "+pMergeField);
			}
		}
	
	
	public String getOptionsColumnName()
		{
		return mTableWrapper.getmDatabaseTable().getTableDefinition()
			.mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_OPTIONS_INDEX].mName;
		}

	@Override
	public String getSubscribeTimeColumnName()
		{
		return mTableWrapper.getmDatabaseTable().getTableDefinition()
			.mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_SUBSTIME_INDEX].mName;
		}

	@Override
	public String getSubscriptionChangeSourceColumnName()
		{
		return mTableWrapper.getmDatabaseTable().getTableDefinition()
			.mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_SUBSCRIPTION_CHANGE_SOURCE_INDEX].mName;
		}

	/**
	 * Returns the name of the table's last column.
	 */
	public String getNameColumnName()
		{
		try (Sync.Lock theLock = Sync.getReadLock(this))
			{
			// The table definition's last column; getDbmsKeywordValues passes it as NAME(...).
			ZTable theStructure = mTableWrapper.getmDatabaseTable().getTableDefinition(); 
			return theStructure.mColumns[theStructure.mColumns.length-1].mName;
			}
		}
	
	public String getEMailColumnName()
		{
		// Column 0 of the table is the e-mail column, passed as EMAIL(...) in the DBMS keyword.
		return mTableWrapper.getmDatabaseTable().getTableDefinition()
			.mColumns[0].mName;
		}

	public String getSysPasswordColumnName()
		{
		return mTableWrapper.getmDatabaseTable().getTableDefinition()
			.mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_SYSPASSWORD_INDEX].mName;
		}

	@Override
	public String getUploadIDColumnName()
		{
		return mTableWrapper.getmDatabaseTable().getTableDefinition()
			.mColumns[getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_UPLOAD_ID_INDEX].mName;
		}

	/**
	 * Generates the list header to be sent to LISTSERV for this hosted LISTSERV list.
	 * @param pConnector The listadmin connector to be used for this operation
	 */
	public String getEnabledListHeader(ScopeLevelListservConnector pConnector)
		{
		try (Sync.Lock theLock = Sync.getReadLock(this))
			{
			// Lines in order: title, ".HH ON", the settings with DBMS values and archive folder,
			// the epilog with the list ID, ".HH OFF", then each public description line with "* ".
			// The exact text is compared by the sync, so any change of order changes what counts
			// as edited.
			String theArchiveFolderName = pConnector.getmScopeHubSettings().getmListservArchiveFolder();
			assert(mListnameSuffix != null): "Listname Suffix may not be null";
			
			StringBuffer theReturn = new StringBuffer();
			theReturn.append(LINE_PREFIX).append(getTitleForLISTSERV()).append(LINEBREAK).append(LINE_PREFIX)
				.append(".HH ON").append(LINEBREAK);
			CaseIgnoringStringList theDBMSValues = getDbmsKeywordValues(); 
			mListservListHeader.appendSettings(theReturn, getLISTSERVListName(), theArchiveFolderName, theDBMSValues.iterator());
			theReturn.append(LIST_HEADER_EPILOG.replace("#LISTID#", getListID()));
			theReturn.append(LINE_PREFIX).append(".HH OFF");
			if (mPublicDescription != null)
				{
				// The tokenizer drops empty lines, e.g. "a\r\n\r\nb" gives two lines; without a
				// description the header ends right after ".HH OFF".
				StringTokenizer theLines = new StringTokenizer(mPublicDescription, "\r\n");
				for (; theLines.hasMoreTokens();)
					{
					theReturn.append(LINEBREAK).append(LINE_PREFIX).append(theLines.nextToken());
					}
				}
			return theReturn.toString();
			}
		}

	@Override
	public void applyPublicWebsiteSettingsAndStore(PublicWebsiteSettingsViewDataBase pPublicSettingsBean
		, ListContainer pListContainer, User pCallingUser)
		throws InternalServerException
		{
        // Container write lock first, then this list's, the same order as in
        // postProcessListHeaderAfterImport.
        try (Sync.Lock theParentLock = Sync.getWriteLock(pListContainer);
			Sync.Lock theLock = Sync.getWriteLock(this))
			{
			String theOldDescription = mPublicDescription;
			super.applyPublicWebsiteSettingsAndStore(pPublicSettingsBean, pListContainer, pCallingUser);
			// The description is part of the header, so only a changed description requires a new
			// push.
			if (!Util.areObjectsEqual(theOldDescription, mPublicDescription))
				{
				// Write new description into list header
				ScopeLevelListservConnector theConnector = ScopeLevelListservConnector.getConnector(pCallingUser);
				try
					{
					putCurrentHeader(theConnector);
					}
				catch (ListservConnection.BadListservPasswordException
					| ListservConnection.ListservIOException
					| ListservConnection.MissingListservPasswordException
					| ListservConnection.NoListservDefinedException
					| ZXListHeaderNotAcceptedByLISTSERVException
					| ListservConnection.MissingPostmasterPrivilegeException 
					| ZXMaximumNumberOfLISTSERVListsReachedException 
					| ListservConnection.BadListservCommandException e)
					{
					LUIMain.sLogger.logAndNotify(this, pCallingUser, "Unable to transfer list header to LISTSERV: "+Util.getStackTrace(e));
					}
				catch (ZXConflictingListFoundException e)
					{
					// Ignored
					}
				}
			}
		}
	
	@NotNull
	public CaseIgnoringStringList getDbmsKeywordValues()
		{
		// E.g. TABLE(tablename), EMAIL, UEMAIL, NAME and OPTIONS columns, and SERVER with
		// MAESTRO_DB_PREFIX and the instance ID; the sync also verifies edited headers against
		// these values.
		CaseIgnoringStringList theDBMSValues = new CaseIgnoringStringList(); 
		theDBMSValues.add("Yes");
		theDBMSValues.add("TABLE("+mTableWrapper.getmDatabaseTable().getName()+")");
		theDBMSValues.add("EMAIL("+getEMailColumnName()+")");
		theDBMSValues.add("UEMAIL("+getUEMailColumnName()+")");
		theDBMSValues.add("NAME("+getNameColumnName()+")");
		theDBMSValues.add("OPTIONS("+getOptionsColumnName()+")");
		theDBMSValues.add("SERVER("+MAESTRO_DB_PREFIX+LUIMain.getInstanceID()+")");
		return theDBMSValues;
		}
	

	/**
	 * Returns the Maestro list ID of this list as written into its LISTSERV list header.
	 */
	public String getListID()
		{
		// Uses this instance's ID, the container seq no and the list seq no.
		return getListID(LUIMain.getInstanceID(), getListContainerSeqNo(), mSeqNo);
		}

	
	private static String getListID(String pInstanceID, String pContainerSeqNo, String pObjectSeqNo)
		{
		// E.g. "A", "12" and "34" give "A.12.34".
		return pInstanceID+"."+pContainerSeqNo+"."+pObjectSeqNo;
		}





	public String getmListnameSuffix()
		{
		return mListnameSuffix;
		}

	private void setmListnameSuffix(String mListnameSuffix)
		{
		assert Sync.hasWriteLock(this);
		this.mListnameSuffix = mListnameSuffix;
		}
	

	public ListservListHeaderWrapper getmListservListHeader()
		{
		return mListservListHeader;
		}

	private void setmListservListHeader(ListservListHeaderWrapper pListservListHeader)
		{
		assert Sync.hasWriteLock(this);
		// Petrified before it is installed, so readers never see it change; changes go through a
		// copy.
		pListservListHeader.petrify();
		mListservListHeader = pListservListHeader;
		}

	private void setmOriginalUnparsedHeader(String pOriginalUnparsedHeaderBeforeConversionToAdvancedList)
		{
		assert Sync.hasWriteLock(this);
		// Null or empty text is ignored, and the timestamp is set only once, so storing again does
		// not extend the revert window.
		if (pOriginalUnparsedHeaderBeforeConversionToAdvancedList != null && !pOriginalUnparsedHeaderBeforeConversionToAdvancedList.isEmpty())
			{
			mOriginalUnparsedHeaderBeforeConversionToAdvancedList = pOriginalUnparsedHeaderBeforeConversionToAdvancedList;
			if (mTimeStampOfOriginalUnparsedHeader == null)
				{
				mTimeStampOfOriginalUnparsedHeader = System.currentTimeMillis();
				}
			}
		}

	public String getmOriginalUnparsedHeader()
		{
		return mOriginalUnparsedHeaderBeforeConversionToAdvancedList;
		}

	public long getUndoAbilityExpirationTimeStamp()
		throws RevertToOriginalImportedClassicListservListNotPossibleException
		{
		// No imported header means no revert. The deadline is the stored time plus the configured
		// days in the owner's preferred zone (GMT for non-users), moved past a weekend, at 23:59.
		// E.g. Friday plus 1 day is Saturday, moved to Monday 23:59; the seconds are kept.
		if (mTimeStampOfOriginalUnparsedHeader == null)
			{
			throw new RevertToOriginalImportedClassicListservListNotPossibleException();
			}
		if (mTimeUntilRevertToClassicIsPossible == null)
			{
			ZoneId theZoneID = getmOwner() instanceof User ? TimeZoneUtil.getPreferredTimeZone(((User)getmOwner())).toZoneId() : TimeZone.getTimeZone("GMT").toZoneId();
			int theUndoDays = LUIMain.sIniValues.getIniInteger(LUIIni.Entry.UNDO_LISTSERV_LIST_IMPORT_ABILITY_DAYS, Defaults.UNDO_LISTSERV_LIST_IMPORT_ABILITY_DAYS);
			ZonedDateTime theDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(mTimeStampOfOriginalUnparsedHeader), theZoneID).plusDays(theUndoDays);
			// Skip weekend days
			while (theDate.getDayOfWeek() == DayOfWeek.SUNDAY || theDate.getDayOfWeek() == DayOfWeek.SATURDAY)
				{
				theDate = theDate.plusDays(1);
				}
			theDate = theDate.withHour(23).withMinute(59);
			mTimeUntilRevertToClassicIsPossible = theDate.toInstant().toEpochMilli();
			}
		// Past the deadline the revert is no longer possible, although the cached deadline stays.
		if (System.currentTimeMillis() > mTimeUntilRevertToClassicIsPossible)
			{
			throw new RevertToOriginalImportedClassicListservListNotPossibleException();
			}
		return mTimeUntilRevertToClassicIsPossible;
		}

	public boolean isRevertToOriginalImportedClassicListservListPossible()
		{
		// The exception marks the window as closed or never opened.
		try
			{
			getUndoAbilityExpirationTimeStamp();
			return true;
			}
		catch (RevertToOriginalImportedClassicListservListNotPossibleException e)
			{
			return false;
			}
		}

	public String getOriginalUnparsedHeaderBeforeConversionToAdvancedList()
		{
		return mOriginalUnparsedHeaderBeforeConversionToAdvancedList;
		}

	public String getmListHeaderOfLastPUT()
		{
		return mListHeaderOfLastPUT;
		}

	public ListservListImportPhase getmImportPhase()
		{
		return mImportPhase;
		}

	public void markImportPhase(ListservListImportPhase pImportPhase)
		{
		// The caller must hold the write lock.
		assert Sync.hasWriteLock(this);
		mImportPhase = pImportPhase;
		}


	/**
	 * Detects conflicts and synchronizes the list header with the current LISTSERV instance,
	 * deleting the list on a previously used instance where applicable.
	 * @param pConnector 
	 * @param pMode With TRANSFER_CHANGES, changes found at LISTSERV are transferred to this list
	 *
	 * @return The current list header at LISTSERV.
	 */
	public String getAndSyncHeaderWithLISTSERV(ScopeLevelListservConnector pConnector, HeaderSyncMode pMode)
		throws ListservConnection.NoListservDefinedException, ListservConnection.ListservIOException
		, ZXConflictingListFoundException, ListservConnection.BadListservPasswordException
		, ListservConnection.BadListservCommandException, InternalServerException
		, ZXListHeaderNotAcceptedByLISTSERVException, ZXMaximumNumberOfLISTSERVListsReachedException
		, ListservConnection.MissingListservPasswordException, ListservConnection.MissingPostmasterPrivilegeException
		, ListservListHeaderParser.ZXIncompatibleListHeaderException
		{
		try (Sync.Lock theLock = Sync.getWriteLock(this))
			{
			CacheScopeHubSettings theScopeHubSettings = pConnector.getmScopeHubSettings();
			ZListservConnectionInfo theCurrentConnection = theScopeHubSettings.getListAdminConnection();
			// The header generated now; compared with the server text and with the last PUT.
			String theNewEnabledHeader = getEnabledListHeader(pConnector);
			String theNewLISTSERVListName = getLISTSERVListName();

			try
				{
				// First, check if the last PUT went to the same host
				if (mListservConnectionOfLastPUT != null
					&& theCurrentConnection.mHost != null && mListservConnectionOfLastPUT.mHost != null
					&& theCurrentConnection.mHost.equalsIgnoreCase(mListservConnectionOfLastPUT.mHost))
					{
					try
						{
						String theActualCurrentListHeader = pConnector.getListHeaderFromListAdminListserv(theNewLISTSERVListName).getmHeader();
						// A header missing this list's ID belongs to another list, which is
						// reported as a conflict.
						if (isHeaderWithoutListID(theActualCurrentListHeader))
							{
							throw new ZXConflictingListFoundException();
							}
						// Unchanged since our PUT: the new header is pushed only if it differs,
						// and then recorded.
						if (theActualCurrentListHeader.equals(mListHeaderOfLastPUT))
							{ // The header was put by us and not changed since
							if (!mListHeaderOfLastPUT.equals(theNewEnabledHeader))
								{
								pConnector.sendListHeaderToListAdminListserv(theNewLISTSERVListName, theNewEnabledHeader);
								mListHeaderOfLastPUT = theNewEnabledHeader;
								mListservConnectionOfLastPUT = theCurrentConnection;
								store(getmOwner(), getListContainerSeqNo(), getListContainer().getmUserColumns());
								}
							return theNewEnabledHeader;
							}
						else
							{ // The header was changed at LISTSERV
							// Edited at LISTSERV: an incompatible header throws; with
							// TRANSFER_CHANGES the parsed header and description are adopted and
							// the server text becomes the last PUT.
							ListservListHeaderParser theParser
								= new ListservListHeaderParser(theNewLISTSERVListName
									, theActualCurrentListHeader, theScopeHubSettings);
							theParser.verifyKeywordSemanticsForCompatibility(getDbmsKeywordValues());
							if (pMode == HeaderSyncMode.TRANSFER_CHANGES)
								{
								setmListservListHeader(theParser.getmListHeader());
								mListHeaderOfLastPUT = theActualCurrentListHeader;
								mPublicDescription = theParser.getListDescription();
								store(getmOwner(), getListContainerSeqNo(), getListContainer().getmUserColumns());
								}
							return theActualCurrentListHeader;
							}
						}
					catch (ZXListNotFoundAtLISTSERVException e)
						{
						// A tentative registered name lost its list, so it counts as a conflict;
						// otherwise the header is put again.
						if (HostedListservListNamesTable.get().isTentativeListName(mSeqNo, getListContainerSeqNo(), DummyConnection.GET_INTERNAL_CONNECTION))
							{
							throw new ZXConflictingListFoundException();
							}
						else
							{ // The list is missing at LISTSERV, so put it again
							pConnector.sendListHeaderToListAdminListserv(theNewLISTSERVListName, theNewEnabledHeader);
							if (!mListHeaderOfLastPUT.equals(theNewEnabledHeader))
								{
								mListHeaderOfLastPUT = theNewEnabledHeader;
								mListservConnectionOfLastPUT = theCurrentConnection;
								store(getmOwner(), getListContainerSeqNo(), getListContainer().getmUserColumns());
								}
							return theNewEnabledHeader;
							}
						}
					}
				else  if (mListservConnectionOfLastPUT != null)
					{ // Delete the list on the previously used instance if it still has our header
					try
						{
						ListservConnection theCustomConnection = pConnector.createConnection(mListservConnectionOfLastPUT
							, ListservConnection.ConnectionType.POSTMASTER);
						String theActualCurrentListHeader = theCustomConnection.getListservListHeader(theNewLISTSERVListName).getmHeader();
						if (mImportPhase != ListservListImportPhase.HEADER_IMPORTED_SUBSCRIBERS_PENDING
							&& theActualCurrentListHeader.equals(mListHeaderOfLastPUT))
							{ 
							deleteListAtListserv(theCustomConnection);
							}
						}
					catch (ZXListNotFoundAtLISTSERVException e)
						{
						// Nothing to do as the list does not exist anyway
						}
					catch (ListservConnection.ListservIOException | ListservConnection.BadListservCommandException
						| ListservConnection.ListservPasswordException | ListservConnection.NoListservDefinedException e)
						{
						// Failure there is only reported, and the current instance is handled
						// anyway.
						LUIMain.sLogger.logAndNotify(this, "Unable to delete list on old listserv instance "
							+mListservConnectionOfLastPUT.mHost+". Please remove the file "+theNewLISTSERVListName+".LIST manually"
							+" from LISTSERV. Problem was: "+Util.getStackTrace(e));
						}
					}

				// Handle the list at the current instance
				try
					{
					String theActualCurrentListHeader = pConnector.getListHeaderFromListAdminListserv(theNewLISTSERVListName).getmHeader();
					// Without an import phase: a foreign header is a conflict, an identical one is
					// just recorded, and any other is parsed and, with TRANSFER_CHANGES, adopted
					// and stored.
					if (mImportPhase == null)
						{
						if (isHeaderWithoutListID(theActualCurrentListHeader))
							{
							throw new ZXConflictingListFoundException();
							}
						if (theActualCurrentListHeader.equals(theNewEnabledHeader))
							{
							mListHeaderOfLastPUT = theNewEnabledHeader;
							mListservConnectionOfLastPUT = theCurrentConnection;
							store(getmOwner(), getListContainerSeqNo(), getListContainer().getmUserColumns());
							return theNewEnabledHeader;
							}
						mListHeaderOfLastPUT = theActualCurrentListHeader;
						mListservConnectionOfLastPUT = theCurrentConnection;
						ListservListHeaderParser theParser = new ListservListHeaderParser(theNewLISTSERVListName
							, theActualCurrentListHeader, theScopeHubSettings);
						theParser.parseKeywordSemanticsForImport();
						if (pMode == HeaderSyncMode.TRANSFER_CHANGES)
							{
							setmListservListHeader(theParser.getmListHeader());
							store(getmOwner(), getListContainerSeqNo(), getListContainer().getmUserColumns());
							}
						return theActualCurrentListHeader;
						}
					else if (mImportPhase == ListservListImportPhase.SUBSCRIBERS_IMPORTED_HEADER_PUT_PENDING)
						{
						pConnector.sendListHeaderToListAdminListserv(theNewLISTSERVListName, theNewEnabledHeader);
						mListHeaderOfLastPUT = theNewEnabledHeader;
						mListservConnectionOfLastPUT = theCurrentConnection;
						store(getmOwner(), getListContainerSeqNo(), getListContainer().getmUserColumns());
						}
					// In other import phases nothing is sent and the generated header is returned.
					return theNewEnabledHeader;
					}
				catch (ZXListNotFoundAtLISTSERVException e)
					{
					// A tentative name means a conflict. Otherwise the header is put, unless a
					// header import waits for subscribers, and recorded in either case.
					if (HostedListservListNamesTable.get().isTentativeListName(mSeqNo, getListContainerSeqNo(), DummyConnection.GET_INTERNAL_CONNECTION))
						{
						throw new ZXConflictingListFoundException();
						}
					else if (mImportPhase != ListservListImportPhase.HEADER_IMPORTED_SUBSCRIBERS_PENDING)
						{
						pConnector.sendListHeaderToListAdminListserv(theNewLISTSERVListName, theNewEnabledHeader);
						}
					mListHeaderOfLastPUT = theNewEnabledHeader;
					mListservConnectionOfLastPUT = theCurrentConnection;
					store(getmOwner(), getListContainerSeqNo(), getListContainer().getmUserColumns());
					return theNewEnabledHeader;
					}
				}
			catch (SQLException e)
				{
				throw new InternalServerException("Unable to synchronize list header", e);
				}
			}
		}


	private boolean isHeaderWithoutListID(String pLISTSERVListHeader)
		{
		// True when the ID in the header differs or is missing; the log tells which.
		String theInPlaceListID = ListservListHeaderUtil.parseIDFromListHeader(pLISTSERVListHeader);
		String theListID = getListID();
		if (!theListID.equals(theInPlaceListID))
			{
			if (theInPlaceListID != null)
				{
				LUIMain.sLogger.log(this, getmOwner(), "Incompatible list ID in header of list "+getLISTSERVListName()+", expected '"+theListID+"'"
					+", but found '"+theInPlaceListID+"'"); 
				}
			else
				{
				LUIMain.sLogger.log(this, getmOwner(), "No list ID found in header of list "+getLISTSERVListName()+", expected '"+theListID+"'."); 
				}
			return true;
			}
		return false;
		}

	
	@Override
	protected void verifyOpenForAdminWhenSubscribersExist(HostedListForm pListForm) throws HostedListBase.ZXRequiredDataMissingException
		{
		try (Sync.Lock theLock = Sync.getReadLock(this))
			{
			// Rename forms are skipped; once the table exists, owner and then moderator addresses
			// must stay supplied.
			if (!(pListForm instanceof RenameHostedListservListForm)
				&& mTableCreated)
				{
				ListservListHeaderWrapper theListForm = ((HostedListservListForm)pListForm).getmListservListHeader();
				if (!theListForm.isOwnerSupplied())
					{
					throw new ListHasSubscribersButOwnerIsMissingException();
					}
				if (theListForm.getmListType() == ListservListType.MODERATED_DISCUSSION && !theListForm.isModeratorSupplied())
					{
					throw new ListHasSubscribersButModeratorIsMissingException();
					}
				}
			}
		}

	/**
	 * Keeps digest, archive interval and topics settings of this list in the form where the form's
	 * changes would require them to be changed.
	 */
	@Override
	protected void prepareFormForFollowingTableConversion(HostedObjectBaseForm pBaseForm) throws InternalServerException
		{
		super.prepareFormForFollowingTableConversion(pBaseForm);

		// The form must be a HostedListservListForm; name column indexes are copied into it.
		HostedListservListForm theHostedListForm = (HostedListservListForm)pBaseForm;
		ListservListHeaderWrapper theMaestroListSettings = getmListservListHeader();
		ListservListHeaderWrapper theFormListSettings = theHostedListForm.getmListservListHeader();
		theHostedListForm.setmNameColumnIndexes(getmNameColumnIndexes());

		// Digest and archive interval keep the list's values when the form would switch off
		// digests or the index.
		if (theHostedListForm.changesWillSwitchOffPossibilityOfDigests(theMaestroListSettings)
			|| theHostedListForm.changesWillSwitchOffPossibilityOfIndex(theMaestroListSettings))
			{
			theFormListSettings.setmDigest(theMaestroListSettings.ismDigest());
			theFormListSettings.setmArchiveIntervalType(theMaestroListSettings.getmArchiveIntervalType());
			}

		// Topics keep the list's values when the form would require a topics update.
		ListservListTopics theExistingTopics = theMaestroListSettings.getmListTopics();
		if (theHostedListForm.changesWillRequireTopicsUpdate(theExistingTopics))
			{
			theFormListSettings.setmListTopics(theExistingTopics);			
			}
		}

	public String getDefaultOptionsSetting(ExposedUserValues pExposedUserValues)
		{
		// Work on a copy of the header's default options
		ListservListSubscriberOptions theOptions = (ListservListSubscriberOptions)mListservListHeader.getmDefaultOptions().clone();
		theOptions.updateFromAdditionalUserValues(pExposedUserValues);
		return theOptions.getOptionsValue();	
		}

	public void convertObjectNewListservListHeader(ListservListHeaderWrapper pNewFromOldListservListHeader)
		{
		// Installs the converted header under the write lock that setmListservListHeader asserts.
		try(Sync.Lock l = Sync.getWriteLock(this))
			{
			setmListservListHeader(pNewFromOldListservListHeader);
			}
		}
	

	/**
	 * @param pSubscriberTableFile
	 * @param pConnection
	 */
	@Override
	public void restoreFromBackup(File pSubscriberTableFile, String pCallingUserSeqNo, BackupRestorer.ZVersionNumber pVersionNumber, Connection pConnection)
			throws IOException, SQLException, BatchProcessor.WorkerException, ExceptionAwareIterator.IteratorException, InternalServerException
		{
		try (Sync.Lock l = Sync.getWriteLock(this))
			{
			// Table index of the system password column, e.g. 3 own columns gives 3+4 = 7; rows
			// with an empty value there are skipped.
			final int theSysPasswordColumn = getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_SYSPASSWORD_INDEX;
			// Insert only subscribers having a sys password
			restoreFromBackup(pSubscriberTableFile, pCallingUserSeqNo, new CSVFileRowDataTransformer() {
				@Override
				public boolean isRowAccepted(Vector<String> pRow)
					{
					return !pRow.get(theSysPasswordColumn).isEmpty();
					}
				
				}
				, pVersionNumber, pConnection);
			}
		}


	/**
	 * Transfers only the rows having a sys password.
	 */
	@Override
	public void transferDatabase(String pTargetTableName, Connection pSourceDatabase, Connection pTargetDatabaseConnection
		, SystemDatabasePlugin pTargetPlugin) throws SQLException, InternalServerException
		{
		try (Sync.Lock l = Sync.getWriteLock(this))
			{
			// Result set indexes start at 1; rows with a null or empty system password are
			// skipped.
			final int theSysPasswordColumnIndex = getColumnIndexInResultSet(ColumnDescriptionType.FIRST_SYSTEM_COL)+SYS_SYSPASSWORD_INDEX;
			
			transferDatabase(pTargetTableName, pSourceDatabase, pTargetDatabaseConnection, pTargetPlugin, (theResultSet)->
				{
				String theSysPassword = theResultSet.getString(theSysPasswordColumnIndex);
				return theSysPassword != null && !theSysPassword.isEmpty();
				});
			}
		}
	
	
	
	/**
	 * Returns the name of the list at LISTSERV.
	 * 
	 * @param pName Name of the list
	 * @param pListnameSuffix suffix string to append to list name to avoid name conflicts at LISTSERV 
	 */
	public static String getLISTSERVListName(String pName, String pListnameSuffix)
		{
		assert pName != null : "Name may not be null.";
		// A null or empty suffix returns the name unchanged.
		if (pListnameSuffix == null || pListnameSuffix.isEmpty())
			{
			return pName;
			}
		return pName+LISTNAME_SUFFIX_SEPARATOR+pListnameSuffix;
		}


	/**
	 * Assembles the value for the full name column from the values of the name columns.
	 */
	@NotNull
	public String assembleFullName(@NotNull Object[] pValues, @Nullable int[] pNameColumnIndexes, @NotNull Connection pConnection) throws SQLException, InternalServerException
		{
		StringBuilder theStringBuilder = new StringBuilder();
		// Null indexes give an empty string.
		if (pNameColumnIndexes != null)
			{
			UserColumns theAllUserColumns = getListContainer().getmUserColumns();
			int theUserColumnCount = theAllUserColumns.sizeOfAll();
			for (int theColumnIndex:pNameColumnIndexes)
				{
				String theColumnValueStringRepresentation = (String)pValues[theColumnIndex];
				UserColumnDefinition theColumnDefinition
					/*Container columns come first, followed by the list's columns*/
					= theColumnIndex < theUserColumnCount
						? theAllUserColumns.getFromAll(theColumnIndex)
						: mUserColumns.getFromAll(theColumnIndex-theUserColumnCount);
				// Single value suggestion columns hold an entry seq no; its display text is used,
				// and an empty value becomes -1.
				if (theColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
					{
					// Extract list entry name
					DBSelectionList.DBSelectionListEntry theSelectedEntry = null;
					DBSelectionList theDBSelectionList
						= LUIMain.getSelectionListCache().getEntry(getmOwner(), theColumnDefinition.getmSelectionListSource().getmSelectionListSeqNo());
					if (theDBSelectionList != null)
						{
						theSelectedEntry = theDBSelectionList.getListEntry(theColumnValueStringRepresentation==null || theColumnValueStringRepresentation.isEmpty()
							? -1 : Long.parseLong(theColumnValueStringRepresentation), pConnection);
						}
					theColumnValueStringRepresentation = theSelectedEntry != null ? theSelectedEntry.getmDisplayText() : null;
					}
				// Empty values are skipped, and the remaining ones are joined by single spaces,
				// e.g. "Ann", "", "Lee" gives "Ann Lee".
				if (theColumnValueStringRepresentation == null || theColumnValueStringRepresentation.isEmpty())
					{
					continue;
					}
				if (theStringBuilder.length() > 0)
					{
					theStringBuilder.append(' ');
					}
				theStringBuilder.append(theColumnValueStringRepresentation);
				}
			}
		return theStringBuilder.toString();
		}


	/**
	 * Returns the list name suffix for the given user according to the configured suffix type,
	 * assigning an automatic suffix if none is assigned yet.
	 * @param pCallingUser 
	 * @throws InternalServerException 
	 */
	public static String getListnameSuffixForUser(User pCallingUser) throws ListnameSuffixMissingException, InternalServerException
		{
		HUBRegLocal theHubRegistry = LUIMain.getHubRegistry();
		ListservListNameSuffixType theSuffixType = (ListservListNameSuffixType)theHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.HOSTED_LISTSERV_LIST_SUFFIX_TYPE);
		// A missing suffix type falls back to the default.
		if (theSuffixType == null)
			{
			theSuffixType = Defaults.HOSTED_LISTSERV_LIST_SUFFIX_TYPE;
			}
		// MANUAL reads the user's suffix; a missing suffix throws ListnameSuffixMissingException.
		if (theSuffixType == ListservListNameSuffixType.MANUAL)
			{
			String theSuffix = (String)theHubRegistry.get(LUIMain.getHubRegKey(pCallingUser), HUBReg.Entry.MANUAL_HOSTED_LISTSERV_LIST_SUFFIX);
			if (theSuffix == null)
				{
				throw new ListnameSuffixMissingException();
				}
			return theSuffix;
			}
		else if (theSuffixType == ListservListNameSuffixType.AUTO)
			{
			HUBReg.Key theUserHubRegKey = LUIMain.getHubRegKey(pCallingUser);
			// The class lock makes reading and advancing the shared seed atomic, so two users
			// cannot get the same seed.
			synchronized (HostedListservList.class)
				{
				Integer theSuffixSeed = (Integer)theHubRegistry.get(theUserHubRegKey, HUBReg.Entry.AUTO_HOSTED_LISTSERV_LIST_SUFFIX);
				// A user keeps the first seed assigned; a new user takes the next seed (0 if
				// unset) and the next seed is advanced, e.g. next 5 gives "M5" and becomes 6.
				if (theSuffixSeed == null)
					{
					theSuffixSeed = (Integer)theHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_AUTO_HOSTED_LISTSERV_LIST_SUFFIX);
					if (theSuffixSeed == null)
						{
						theSuffixSeed = 0;
						}
					try
						{
						theHubRegistry.put(theUserHubRegKey, HUBReg.Entry.AUTO_HOSTED_LISTSERV_LIST_SUFFIX, theSuffixSeed);
						theHubRegistry.put(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_AUTO_HOSTED_LISTSERV_LIST_SUFFIX, theSuffixSeed+1);
						}
					catch (ZXObjectStoreException | ZXRemoteException e)
						{
						throw new InternalServerException("Error when trying to updated next auto HLSVL name suffix", e);
						}
					}
				return AUTO_SUFFIX_PREFIX+theSuffixSeed;
				}
			}
		// Any other suffix type means no suffix.
		return "";
		}


	/**
	 * Checks if a list name together with a suffix does not match the rules
	 * LISTSERV expects the list name to conform.
	 * <p>- Resulting name needs to have the length of at least 1 - boils down to the unsuffixed name length
	 */
	public static boolean isInvalidLISTSERVListName(String pListNameWithoutSuffix, String pSuffix)
		{
		// Empty names fail; each character of the final name must be in
		// VALID_LIST_NAME_CHARACTERS. E.g. "NEWS" with "M3" gives a valid "NEWS-M3", "news" fails
		// on lower case, and "OWNER-X", "X-REQUEST", "X-SERVER" fail on the reserved forms.
		if (pListNameWithoutSuffix == null || pListNameWithoutSuffix.isEmpty())
			{
			return true;
			}
		String theFinalListName = getLISTSERVListName(pListNameWithoutSuffix, pSuffix);
		for (int i=0; i<theFinalListName.length(); i++)
			{
			if (VALID_LIST_NAME_CHARACTERS.indexOf(theFinalListName.charAt(i)) < 0)
				{
				return true;
				}
			}
		return theFinalListName.startsWith("OWNER-") || theFinalListName.endsWith("-REQUEST")
			|| theFinalListName.endsWith("-SERVER");
		}


	/**
	 * Thrown by getUndoAbilityExpirationTimeStamp when no original header exists or the deadline
	 * has passed.
	 */
	public static class RevertToOriginalImportedClassicListservListNotPossibleException extends Exception
		{}


	public static class ListnameSuffixMissingException extends Exception
		{}
	
	public static class ListHasSubscribersButOwnerIsMissingException extends HostedListBase.ZXRequiredDataMissingException
		{
		
		public ListHasSubscribersButOwnerIsMissingException()
			{
			// The message key of the error shown.
			super("hosted/listservList.err.ownerAddressesMissing");
            }

		}

	public static class ListHasSubscribersButModeratorIsMissingException extends HostedListBase.ZXRequiredDataMissingException
		{
		
		public ListHasSubscribersButModeratorIsMissingException()
			{
			super("hosted/listservList.err.moderatorAddressesMissing");
			}
	
		}

	public static class ZXListHeaderNotAcceptedByLISTSERVException extends Exception
		{
		public ZXListHeaderNotAcceptedByLISTSERVException(String pMessage)
			{
			super(pMessage);
			}
		}

	public static class ZXMaximumNumberOfLISTSERVListsReachedException extends Exception
		{
		public ZXMaximumNumberOfLISTSERVListsReachedException(String pMessage)
			{
			super(pMessage);
			}
		}

	/**
	 * Carries a message key such as "app.err.unableToTalkToLISTSERV" as its message.
	 */
	public static class ZXListservCommunicationException extends Exception
		{
		public ZXListservCommunicationException(String pMessageKey)
			{
			super(pMessageKey);
			}

		public String getMessageKey()
			{
			return super.getMessage();
			}
		}


	public String getTitleForLISTSERV()
		{
		// The title comes from the header settings; getEnabledListHeader writes it on the first
		// line.
		return getmListservListHeader().getmTitle();
		}
	
	/**
	 * beanToModel casts its form to this type to read the suffix.
	 */
	public static interface ListNameProvider
		{
		void setmName(String pNewName);
		String getmListnameSuffix();
		}

	
	public PetrifiableVector<String> getMergeHeaderValues()
		{
		// "*TO" comes first, then every user column name except column 0 (the address) and the
		// multi value columns.
		PetrifiableVector<String> r = new PetrifiableVector<>(String.class);
		r.add("*TO");
		UserColumns theAllColumns = getmTableWrapper().getmActualDatabaseUserColumns();
		for (int i = 1; i < theAllColumns.sizeOfAll(); i++) // Leave out first column address
			{
			UserColumnDefinition theColumn = theAllColumns.getFromAll(i);
			if (theColumn.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
				{
				r.add(theColumn.getmName());
				}
			}
		return r;
		}
	
	public void makeSafeForSandboxBackup() throws InternalServerException
		{
		try (Sync.Lock h = Sync.getWriteLock(this))
			{
			// Forget the LISTSERV connection of the last PUT
			if (mListservConnectionOfLastPUT != null)
				{
				mListservConnectionOfLastPUT = null;
	
				store(getmOwner(), getListContainerSeqNo(), getListContainer().getmUserColumns());
				LUIMain.sLogger.log("HostedListservList "+mName+" prepared for safe usage after test-bed backup restore"); 
				}
			}
		}

	}
