package com.mitevik.lui.model;

import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservListNameAndTitle;

import java.util.TreeSet;
import java.util.Vector;

/**
 * Class for encapsulating the details of connectors to LISTSERV at the user level.
 * 
 * The factory interface allows unit tests to supply mock connectors in place of real ones.
 */
public class UserLevelListservConnector extends ScopeLevelListservConnector {

	/**
	 * Hub settings are built before the send connection and the owner addresses because both are
	 * read from them. The admin connection used below comes from the superclass constructor.
	 */
	protected UserLevelListservConnector(User pUser) {
		super(pUser);
		mUserHubSettings = new UserHubSettings(pUser);
		mSendConnection = 
				createConnection(mUserHubSettings.getSendConnection(), ListservConnection.ConnectionType.STANDARD);
		mListOwnerAddresses = mUserHubSettings.getListOwnerAddresses();
	}
	
	protected UserHubSettings mUserHubSettings;
	protected ListservConnection mSendConnection;
	/**
	 * The list owner addresses from the user hub settings. It's used
	 * when querying LISTSERV for info identifying lists the user owns
	 */
	private final Vector<String> mListOwnerAddresses;
	
	/** 
	 * Gets the list header of the given list from the admin LISTSERV connection.
	 */
	public ListservListInfo getListHeaderFromAdminListserv(String forListName)
			throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException,
			ListservConnection.BadListservPasswordException, ZXListNotFoundAtLISTSERVException,
			ListservConnection.BadListservCommandException, ListservConnection.MissingListservPasswordException {
		return mListAdminConnection.getListservListHeader(forListName);
	}
	
	public TreeSet<ZListservListNameAndTitle> getNamesAndTitlesOfOwnedListservLists() throws 
	ListservConnection.ListservIOException, ListservConnection.BadListservPasswordException,
	ListservConnection.MissingListservPasswordException, ListservConnection.NoListservDefinedException {
		// Uses the owner addresses captured at construction. Later changes to the user's hub
		// settings are not seen by this connector.
		return mListAdminConnection.getNamesAndTitlesOfOwnedListservLists(mListOwnerAddresses);
	}

	/**
	 * @return the userHubSettings
	 */
	public UserHubSettings getmUserHubSettings() {
		return mUserHubSettings;
	}

	/**
	 * @return the sendConnection
	 */
	public ListservConnection getmSendConnection() {
		return mSendConnection;
	}
		
	public static interface UserLevelTestFactory {
		public UserLevelListservConnector getMockUserLevelConnector(User pUser);
	}
	/**
	 * Factory used in unit tests to supply mock connectors; null in normal operation
	 */
	protected static UserLevelTestFactory sUnitTestFactory;
	/**
	 * Returns a new connector, or one from the mock factory used in unit tests
	 */
	public static UserLevelListservConnector getConnector(User pUser) {
		if(sUnitTestFactory == null) {
			return new UserLevelListservConnector(pUser);
		}
		else {
			return sUnitTestFactory.getMockUserLevelConnector(pUser);
		}
	}
	 

}
