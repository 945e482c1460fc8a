/*
 * Holds the session state of a wizard that converts a LISTSERV list the user owns into a hosted
 * list inside a list container. One of the two prepare methods runs first. It fixes the container
 * and list user columns, the index of the name column, the user's listname suffix, the importable
 * lists and the selection-list values. readFullListDetails then stores the parsed header, the
 * description and an owner-derived administrator address, plus the subscriber data and import
 * messages when the list is not DBMS-backed. The static importSubscriber maps one subscription row
 * onto the column order and adds it to the container and list. The subscriber object carries a
 * transient reference that setSubscribers and session unbinding release.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListservListFullDetailsParser;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.ListservListSubscriptionRow;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservListNameAndTitle;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;

/**
 * Also serves as the provider that the nested UserColumnsDefaultValuesForm queries for column
 * types, names and selection-list state. It listens for session unbinding so that the subscriber
 * object's reference is released when the form leaves the session.
 */
public class ListservListMigrationForm extends ActionForm
	implements HttpSessionBindingListener, UserColumnsDefaultValuesForm.UserColumnsDefaultValuesProvider
{
	/**
	 * Session attribute name: valueUnbound releases the subscriber reference only when the unbound
	 * attribute has exactly this name.
	 */
	public static final String NAME = "listservListMigrationForm";

	/**
	 * Lists the user owns that are not hosted yet; refreshAvailableLists rebuilds it and
	 * getmListsAvailableForImport filters it against the names registered as unable to import.
	 */
	private Vector<ZListservListNameAndTitle> m_listsAvailableForImport = new Vector<ZListservListNameAndTitle>();
	private String m_originalNameOfImportedList = "";				/* "FOO" */
	private String m_nameOfNewList = "";							/* "FOO-Name" */
	private String m_listnameSuffix = "";							/* "-Name" */
	private String m_publicDescriptionOfImportedList = "";
	private ListservListHeaderWrapper m_importedSettings;
	private String m_originalUnparsedHeader; /* Just a backup */
	/**
	 * Container columns followed by list columns; the index given to getUserColumnDataType and
	 * getUserColumnName counts positions in this combined order.
	 */
	private UserColumns m_allUserColumns;
	private UserColumns m_listUserColumns;
	private UserColumns m_containerUserColumns;
	/**
	 * Position in the combined column order that receives each subscriber's real name; -1 means no
	 * name column, which getmNameColumnIndexes reports as null.
	 */
	private int m_nameColumnIndex = -1;
	/**
	 * True only when the name index is the single name column of an existing container, and false
	 * when a list-level name column was added for the import.
	 */
	private boolean m_useContainerNameFieldIndexes;
	/**
	 * While assigned it holds a transient reference locked by setSubscribers, released on
	 * replacement or when the form is unbound from the session.
	 */
	private PersistentLargeObject m_subscribers;
	private Vector<ListservListHeaderParser.ZImportMessage> m_importMessages;
	private boolean m_subscribersWithoutNameFound;
	private boolean m_subscribersWithInvalidNameFound;
	/**
	 * Built with this form as its provider, so its defaults follow this form's combined column
	 * order.
	 */
	private UserColumnsDefaultValuesForm m_defaultValuesForm = new UserColumnsDefaultValuesForm(this);
	/**
	 * When true, readFullListDetails takes no subscribers or messages and marks the list as unable
	 * to import.
	 */
	private boolean m_importedListDBMSBacked;
	private HostedListForm.ListContainerType m_listContainerType;
	private boolean m_listForSingleListContainer;
	private String m_administratorAddress;
	/**
	 * Created lazily by registerListUnableToImport, so null means no list is hidden from the
	 * import choice.
	 */
	private TreeSet<String> m_namesOfListUnableToImport;

	/**
	 * Clears the new list name, the imported settings and the subscriber reference so that data of
	 * a previously selected list does not carry over to the next one.
	 */
	public void resetBeforeReadingListHeaderDetails()
		throws InternalServerException
	{
		setNameOfNewList("");
		m_importedSettings = null;
		try
		{
			// Null locks nothing new and only releases the reference held on the previous
			// subscriber object; a release failure is rethrown as InternalServerException.
			setSubscribers(null);
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Unable to release old plo", e);
		}
	}
	/**
	 * Takes the parsed header of the chosen list; the subscriber object is stored through
	 * setSubscribers so that it gets a locked reference.
	 */
	public void readFullListDetails(ListservListFullDetailsParser listHeaderDetails)
		throws ZXObjectStoreException
	{
		ListservListHeaderWrapper listSettings = listHeaderDetails.getmListHeader();
		m_importedSettings = listSettings;
		m_originalUnparsedHeader = listHeaderDetails.getOriginalUnparsedHeader();
		m_publicDescriptionOfImportedList = listHeaderDetails.getmListHeader().getDescription();

		/* Try to get a valid mail admin address from the header */
		String ownerAddresses = listSettings.getmOwnerAddresses();
		String administratorAddress = "";
		if (ownerAddresses != null &&
			ownerAddresses.isEmpty() == false)
			administratorAddress = new StringTokenizer(ownerAddresses, ",").nextToken();
		if (MailUtil.isValidMailAddress(administratorAddress))
			setAdministratorAddress(administratorAddress);

		// A DBMS-backed list gets no subscribers; its original name is registered instead so that
		// later calls to getmListsAvailableForImport hide it.
		m_importedListDBMSBacked = listHeaderDetails.ismListDBMSBacked();
		if (m_importedListDBMSBacked == false)
		{
			setSubscribers(listHeaderDetails.getmSubscribers());
			m_importMessages = listHeaderDetails.getmImportMessages();
		}
		else
			registerListUnableToImport(getmOriginalNameOfImportedList());
	}

	/**
	 * Prepares only the list-level columns for the given cache scope, not the container columns.
	 */
	public void prepareUserColumnsForBeanToModelStrict(final CacheScope scope)
		throws InternalServerException
	{
		HostedObjectBaseForm.prepareUserColumns(scope, m_listUserColumns);
	}

	public HostedListForm.ListContainerType getListContainerType()
	{
		return m_listContainerType;
	}
	public void setListContainerType(HostedListForm.ListContainerType listContainerType)
	{
		m_listContainerType = listContainerType;
	}

	public String getAdministratorAddress()
	{
		return m_administratorAddress;
	}
	public void setAdministratorAddress(String administratorEmailAddress)
	{
		m_administratorAddress = administratorEmailAddress;
	}

	/**
	 * The index counts positions in container-then-list order, e.g. with two container columns,
	 * index 2 is the first list column.
	 */
	public UserColumnDataType getUserColumnDataType(final int index)
	{
		return m_allUserColumns.getFromAll(index).getmType();
	}
	public String getUserColumnName(final int index)
	{
		return m_allUserColumns.getFromAll(index).getmName();
	}
	public UserColumnsDefaultValuesForm getmDefaultValuesForm()
	{
		return m_defaultValuesForm;
	}
	/**
	 * Both provider answers are fixed: selection list sources always count as defined and no
	 * column is ever reported as mapped.
	 */
	public boolean areSelectionListsSourcesDefined()
	{
		return true;
	}
	public boolean isColumnMapped(final int columnIndex)
	{
		return false;
	}

	/**
	 * New container: email column at index 0 and name column at index 1, no list columns, and the
	 * name index does not come from a container.
	 */
	public void prepareForImportIntoNewContainer(final HostedListForm.ListContainerType listContainerType,
		final LUIResources luiResources,
		final User user)
		throws ListservConnection.ListservIOException,
			   InternalServerException,
			   ListservConnection.BadListservPasswordException,
			   ActionException,
			   ListservConnection.MissingListservPasswordException,
			   ListservConnection.NoListservDefinedException
	{
		UserColumns containerColumns = new UserColumns();
		// Email must be first, because importSubscriber always writes the subscriber address into
		// position 0.
		containerColumns.addElementForEdit(ListContainer.createDefaultEmailColumn(luiResources));
		containerColumns.addElementForEdit(ListContainer.createDefaultNameColumn(luiResources));
		UserColumns listColumns = new UserColumns();
		// Index 1 points at the default name column added just above.
		prepareForImport(listContainerType, containerColumns, listColumns, 1, user, false);
	}

	/**
	 * Reuses the container's columns; with exactly one container name column, subscriber names go
	 * there, otherwise a new list-level name column is added.
	 */
	public void prepareForImportIntoExistingContainer(final ListContainer listContainer,
		final LUIResources luiResources,
		final User user)
		throws ListservConnection.ListservIOException,
			   InternalServerException,
			   ListservConnection.BadListservPasswordException,
			   ActionException,
			   ListservConnection.MissingListservPasswordException,
			   ListservConnection.NoListservDefinedException
	{
		UserColumns containerColumns = listContainer.getmUserColumns();
		UserColumns listColumns = new UserColumns();
		int[] nameColumnIndexes = listContainer.getmNameColumnIndexes();
		/* The container's name column is used only if exactly one is defined */
		int nameColumnIndex = (nameColumnIndexes != null && nameColumnIndexes.length == 1) ?
			nameColumnIndexes[0] : -1;

		// No usable container name column, so a list column is added whose name is not used by any
		// container column: "NAME", then "NAME2", "NAME3"; e.g. if NAME and NAME2 exist, the loop
		// ends at NAME3.
		if (nameColumnIndex == -1)
		{
			String columnNameForName = "NAME";
			int counter = 1;
			while (containerColumns.getByName(columnNameForName) != null)
				columnNameForName = "NAME" + ++counter;

			listColumns.addElementForEdit(new UserColumnDefinition(columnNameForName,
				luiResources.getString("hosted/listContainer.msg.defaultNameColDisplayName"),
				UserColumnDataType.STRING, UserColumnInputType.OPTIONAL));
			// The new column is the only list column and list columns follow container columns, so
			// its combined index equals the container column count, e.g. 3 container columns give
			// index 3.
			prepareForImport(HostedListForm.ListContainerType.EXISTING, containerColumns, listColumns, containerColumns.sizeOfAll(), user, false);
		}
		else
			prepareForImport(HostedListForm.ListContainerType.EXISTING, containerColumns, listColumns, nameColumnIndex, user, true);
	}

	/**
	 * Columns are set first because setUserColumns may reinitialize the default values; then the
	 * suffix is set, and last come the available lists and the selection-list values.
	 */
	private void prepareForImport(final HostedListForm.ListContainerType listContainerType,
		final UserColumns containerColumns,
		final UserColumns listColumns,
		final int nameColumnIndex,
		final User user,
		final boolean useContainerNameFieldIndexes)
		throws InternalServerException,
			   ListservConnection.ListservIOException,
			   ListservConnection.BadListservPasswordException, ListservConnection.MissingListservPasswordException,
			   ListservConnection.NoListservDefinedException,
			   ActionException
	{
		/* Sets the user columns, the list container type etc. */
		setUserColumns(containerColumns, listColumns);
		setmNameColumnIndex(nameColumnIndex);
		setmUseContainerNameFieldIndexes(useContainerNameFieldIndexes);
		setListContainerType(listContainerType);

		try
		{
			// When no suffix is found, the error names the group for group-scoped users and the
			// user otherwise.
			String listnameSuffix = HostedListservList.getListnameSuffixForUser(user);
			setmListnameSuffix(listnameSuffix);
		}
		catch (HostedListservList.ListnameSuffixMissingException e)
		{
			/* Should never happen, illegal data in DB! */
			if (user.isGroupScope())
				throw new ActionException(new ActionError("hosted.err.illegallyMissingListnameSuffixForGroup",
					user.getmGroupName()));
			else
				throw new ActionException(new ActionError("hosted.err.illegallyMissingListnameSuffixForUser",
					user.getmName()));
		}

		try
		{
			// Both calls may throw SQLException, which is wrapped as InternalServerException.
			refreshAvailableLists(user);
			getmDefaultValuesForm().initSelectionListValues(user);
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to prepare for hosted LISTSERV list conversion", e);
		}
	}

	/**
	 * Static, so the form is passed in explicitly. The array size uses the hosted list's own
	 * columns, and positions follow the container-then-list order. Example: container columns
	 * EMAIL, NAME with nameColumnIndex 1 give {address, real name}. A real name containing "No
	 * Name Available" gets the default value for position 1 instead.
	 */
	static public void importSubscriber(ListservListMigrationForm migrationForm,
		final int nameColumnIndex,
		final HostedListservList hostedListservList,
		final ListContainer listContainer,
		final Connection connection,
		final ListservListSubscriptionRow subscriptionRow)
		throws SQLException,
			   InternalServerException,
			   HostedListBase.ZXCreateHostedListException,
			   ZXObjectStoreException,
			   HostedUtil.ZXSubscriberSeqNoChanged,
			   HostedUtil.ZXSeqNoNotInContainer
	{
		// Subscription options come from the row's options column.
		ListservListSubscriberOptions subscriberOptions =
			new ListservListSubscriberOptions(subscriptionRow.getmOptionsColumnValue());

		UserColumns listUserColumns = hostedListservList.getmUserColumns();
		Object[] userData = new Object[migrationForm.getmContainerUserColumns().sizeOfAll() + listUserColumns.sizeOfAll()];
		for (int userColCounter = 0; userColCounter < userData.length; userColCounter++)
		{
			// Position 0 always holds the address and is also used below to look up the existing
			// member.
			if (userColCounter == 0)
				userData[userColCounter] = subscriptionRow.getmAddress();
			else
				if (userColCounter == nameColumnIndex &&
					subscriptionRow.getmRealName().contains("No Name Available") == false)
					userData[userColCounter] = subscriptionRow.getmRealName();
				else
					userData[userColCounter] =
						migrationForm.getmDefaultValuesForm().getmDefaultValue(userColCounter);
		}

		// A pending confirmation, a suppression-list entry or an existing subscription raised by
		// either add path is swallowed, so such a row returns normally without being added.
		try
		{
			try
			{
				/* Fails with a ZXAddressAlreadyInContainer if the member already exists;
				   otherwise adds the member and subscribes it to the list. */
				listContainer.addMemberAndAddToList(hostedListservList, userData,
					listContainer.getMemberInfo((String) userData[0], connection),
					subscriberOptions, ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
					ZSubscriptionChangeSourceDetails.ADMIN_ADD,
					connection);
			}
			catch (HostedUtil.ZXAddressAlreadyInContainer e)
			{
				/* The member already exists in the container: add a subscription with the existing profile. */
				listContainer.addExistingMemberOrCandidateToList(hostedListservList,
					new ListContainer.ZMemberInfo(e.mSubscriberSeqNo),
					userData, subscriberOptions,
					ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
					ZSubscriptionChangeSourceDetails.ADMIN_ADD,
					connection,
					null);
			}
		}
		catch (HostedUtil.ZXAddressAlreadyPendingForConfirmation ignored)
		{ /* Silently ignore */ }
		catch (HostedUtil.ZXAddressOnSuppressionListException ignored)
		{ /* Silently ignore */ }
		catch (HostedUtil.ZXAlreadySubscribedToList ex)
		{ /* Silently ignore */ }
	}

	/**
	 * Get all LISTSERV lists for the current user that are not managed by HOSTED-LISTSERV yet
	 */
	public void refreshAvailableLists(final User user)
		throws ListservConnection.ListservIOException,
			   ListservConnection.NoListservDefinedException,
			   ListservConnection.BadListservPasswordException, ListservConnection.MissingListservPasswordException,
			   SQLException
	{
		/* Get all names of lists that belong to the user */
		TreeSet<ZListservListNameAndTitle> allListsForUser =
			UserLevelListservConnector.getConnector(user).getNamesAndTitlesOfOwnedListservLists();
		/* Eliminate those the user already manages by HOSTED-LISTSERV */
		TreeSet<String> hostedLists = HostedListservListNamesTable.get().getHostedListNames(user);

		// A new vector replaces the old one, so a vector handed out earlier by the getter is not
		// changed; matching against hosted lists uses mName only.
		m_listsAvailableForImport = new Vector<ZListservListNameAndTitle>();
		for (ZListservListNameAndTitle listnameAndTitle : allListsForUser)
			if (hostedLists.contains(listnameAndTitle.mName) == false)
				m_listsAvailableForImport.add(listnameAndTitle);
	}

	/**
	 * Returns the stored vector itself when nothing is registered; otherwise returns a new copy
	 * without the registered names.
	 */
	public Vector<ZListservListNameAndTitle> getmListsAvailableForImport()
	{
		/* Hide lists that we cannot import */
		if (m_namesOfListUnableToImport == null)
			return m_listsAvailableForImport;
		Vector<ZListservListNameAndTitle> listsVisibleForImport = new Vector<ZListservListNameAndTitle>();
		for (ZListservListNameAndTitle nameAndTitle : m_listsAvailableForImport)
			if (m_namesOfListUnableToImport.contains(nameAndTitle.mName) == false)
				listsVisibleForImport.add(nameAndTitle);
		return listsVisibleForImport;
	}

	public String getNameOfNewList()
	{
		return m_nameOfNewList;
	}

	public void setNameOfNewList(final String nameOfNewList)
	{
		m_nameOfNewList = nameOfNewList;
	}

	public String getmListnameSuffix()
	{
		return m_listnameSuffix;
	}

	public void setmListnameSuffix(final String listnameSuffix)
	{
		m_listnameSuffix = listnameSuffix;
	}

	public String getmOriginalNameOfImportedList()
	{
		return m_originalNameOfImportedList;
	}

	public void setmOriginalNameOfImportedList(String originalNameOfImportedList)
	{
		m_originalNameOfImportedList = originalNameOfImportedList;
	}

	public String getmOriginalUnparsedHeader()
	{
		return m_originalUnparsedHeader;
	}

	public String getmPublicDescriptionOfImportedList()
	{
		return m_publicDescriptionOfImportedList;
	}
	public void setmPublicDescriptionOfImportedList(String publicDescriptionOfImportedList)
	{
		m_publicDescriptionOfImportedList = publicDescriptionOfImportedList;
	}

	public Vector<ListservListHeaderParser.ZImportMessage> getmImportMessages()
	{
		return m_importMessages;
	}
	public void setmImportMessages(Vector<ListservListHeaderParser.ZImportMessage> importMessages)
	{
		m_importMessages = importMessages;
	}

	public void setImportedSettings(ListservListHeaderWrapper importedSettings)
	{
		m_importedSettings = importedSettings;
	}

	public ListservListHeaderWrapper getImportedSettings()
	{
		return m_importedSettings;
	}

	/**
	 * Repeated names collapse because the set is a TreeSet.
	 */
	public void registerListUnableToImport(String listName)
	{
		if (m_namesOfListUnableToImport == null)
			m_namesOfListUnableToImport = new TreeSet<String>();

		m_namesOfListUnableToImport.add(listName);
	}

	public PersistentLargeObject getSubscribers()
	{
		return m_subscribers;
	}
	/**
	 * Locks a transient reference on the incoming object, then releases the one held on the
	 * previous object, then stores the new one; null on either side skips that side's step.
	 */
	public void setSubscribers(PersistentLargeObject subscribers)
		throws ZXObjectStoreException
	{
		if (subscribers != null)
			subscribers.lockTransientRef();
		if (m_subscribers != null)
			m_subscribers.releaseTransientRef(LUIMain.sLogger);

		m_subscribers = subscribers;
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	/**
	 * Does nothing while a user switch is active or for attributes with a different name; release
	 * errors are logged and notified, not thrown, since this listener method declares no checked
	 * exceptions.
	 */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		if (LoginAction.isUserSwitchActive(event.getSession()))
			return;

		if (NAME.equals(event.getName()))
		{
			if (m_subscribers != null)
			{
				// Try-with-resources leaves the gatekeeper even when releasing throws.
				try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter())
				{
					m_subscribers.releaseTransientRef(LUIMain.sLogger);
				}
				catch (ZXObjectStoreException exc)
				{
					LUIMain.sLogger.logAndNotify(
						"Error releasing list subscribers source file PLO-references in bean (unbound): "
							+ Util.getStackTrace(exc));
				}
			}
		}
	}
	public boolean ismSubscribersWithInvalidNameFound()
	{
		return m_subscribersWithInvalidNameFound;
	}
	public void setmSubscribersWithInvalidNameFound(boolean subscribersWithInvalidNameFound)
	{
		m_subscribersWithInvalidNameFound = subscribersWithInvalidNameFound;
	}
	public boolean ismSubscribersWithoutNameFound()
	{
		return m_subscribersWithoutNameFound;
	}
	public void setmSubscribersWithoutNameFound(boolean subscribersWithoutNameFound)
	{
		m_subscribersWithoutNameFound = subscribersWithoutNameFound;
	}
	public UserColumns getmListUserColumns()
	{
		return m_listUserColumns;
	}
	public UserColumns getmContainerUserColumns()
	{
		return m_containerUserColumns;
	}
	public int getmNameColumnIndex()
	{
		return m_nameColumnIndex;
	}
	public void setmNameColumnIndex(int nameColumnIndex)
	{
		m_nameColumnIndex = nameColumnIndex;
	}
	public boolean ismUseContainerNameFieldIndexes()
	{
		return m_useContainerNameFieldIndexes;
	}
	public void setmUseContainerNameFieldIndexes(boolean useContainerNameFieldIndexes)
	{
		m_useContainerNameFieldIndexes = useContainerNameFieldIndexes;
	}
	/**
	 * Default values are reinitialized only when the combined columns differ from the last ones,
	 * so preparing again with the same columns keeps the entered defaults.
	 */
	public void setUserColumns(final UserColumns containerColumns,
		final UserColumns listColumns)
	{
		m_listUserColumns = listColumns;
		m_containerUserColumns = containerColumns;
		UserColumns allUserColumns = new UserColumns();
		allUserColumns.addAll(containerColumns);
		allUserColumns.addAll(listColumns);
		if (Util.areObjectsEqual(m_allUserColumns, allUserColumns) == false)
		{
			m_allUserColumns = allUserColumns;
			m_defaultValuesForm.initDefaultValuesFromHostedObject();
		}
	}

	public void setmImportedListDBMSBacked(boolean dbmsBacked)
	{
		m_importedListDBMSBacked = dbmsBacked;
	}
	public boolean ismImportedListDBMSBacked()
	{
		return m_importedListDBMSBacked;
	}

	/**
	 * Expose the imported list's original name and description through hosted-object style
	 * getters.
	 */
	public String getmName()
	{
		return getmOriginalNameOfImportedList();
	}
	public String getmPublicDescription()
	{
		return getmPublicDescriptionOfImportedList();
	}
	/**
	 * The import never requires explicit subscription consent.
	 */
	public boolean getmExplicitSubscriptionConsentRequired()
	{
		return false;
	}
	/**
	 * Builds a new combined object on each call, separate from the stored m_allUserColumns.
	 */
	public UserColumns getAllUserColumns()
	{
		UserColumns returnValue = new UserColumns();
		returnValue.addAll(m_containerUserColumns);
		returnValue.addAll(m_listUserColumns);
		return returnValue;
	}

	/**
	 * Returns only the list-level columns, without the container columns.
	 */
	public UserColumns getmUserColumns()
	{
		return m_listUserColumns;
	}

	public ListservListHeaderWrapper getmListservListHeader()
	{
		return m_importedSettings;
	}

	/**
	 * Wraps the single name index as an array; -1 gives null rather than an empty array.
	 */
	public int[] getmNameColumnIndexes()
	{
		int nameColumnIndex = getmNameColumnIndex();
		if (nameColumnIndex > -1)
			return new int[] { nameColumnIndex };
		else
			return null;
	}
}
