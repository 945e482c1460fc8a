/*
 * Gives code working within one cache scope access to that scope's LISTSERV server. The
 * constructor reads the scope's hub settings and builds two connection objects from them: a
 * postmaster-type one for list administration and a bounce-type one. Header reads and writes go
 * through the first. The static helpers obtain an instance through getConnector, which builds a
 * fresh connector on every call unless a test factory is installed. getListservListHeader turns
 * each connection failure into a user-facing message key.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.model.ListservConnection.BadListservCommandException;
import com.mitevik.lui.model.ListservConnection.BadListservPasswordException;
import com.mitevik.lui.model.ListservConnection.ConnectionType;
import com.mitevik.lui.model.ListservConnection.ListservIOException;
import com.mitevik.lui.model.ListservConnection.MissingListservPasswordException;
import com.mitevik.lui.model.ListservConnection.MissingPostmasterPrivilegeException;
import com.mitevik.lui.model.ListservConnection.NoListservDefinedException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ZListservConnectionInfo;

public class ScopeLevelListservConnector
{
	protected CacheScopeHubSettings mScopeHubSettings;
	
	protected ListservConnection mListAdminConnection;
	protected ListservConnection mBounceConnection;

	/**
	 * The settings field must be assigned first, since both connections take their connection info
	 * from it.
	 */
	protected ScopeLevelListservConnector(CacheScope cacheScope)
	{
		mScopeHubSettings = new CacheScopeHubSettings(cacheScope);
		
		mListAdminConnection = createConnection(
				mScopeHubSettings.getListAdminConnection(),
				ListservConnection.ConnectionType.POSTMASTER);
		
		mBounceConnection = createConnection(
				mScopeHubSettings.getmBounceConnectionInfo(),
				ListservConnection.ConnectionType.BOUNCE);
	}
	
	/**
	 * Non-static and public so a subclass can supply its own connection object; an override runs
	 * from this constructor, before any subclass field initialisers.
	 */
	public ListservConnection createConnection(ZListservConnectionInfo info, ConnectionType type){
		return new ListservConnection(info, type);
	}

	public CacheScopeHubSettings getmScopeHubSettings() {
		return mScopeHubSettings;
	}

	public ListservListInfo getListHeaderFromListAdminListserv(String listName)
	throws ListservIOException,  NoListservDefinedException, BadListservPasswordException, ZXListNotFoundAtLISTSERVException, BadListservCommandException, MissingListservPasswordException
	{
		return mListAdminConnection.getListservListHeader(listName);
	}
	
	public void sendListHeaderToListAdminListserv(String listName, String headerText)
	throws BadListservPasswordException, ListservIOException, BadListservCommandException, HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException, NoListservDefinedException, HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException,  MissingListservPasswordException, MissingPostmasterPrivilegeException
	{
		// Besides the list name and header text, the connection receives the scope and its
		// LISTSERV archive folder from the hub settings.
		mListAdminConnection.sendListHeaderToListserv(
			listName, headerText, mScopeHubSettings.getmCacheScope(), mScopeHubSettings.getmListservArchiveFolder());
	}
	
	public ListservConnection getmListAdminConnection() {
		return mListAdminConnection;
	}

	public void setmListAdminConnection(ListservConnection mListAdminConnection) {
		this.mListAdminConnection = mListAdminConnection;
	}
	
	public static String getAdminHostForScope(CacheScope scope){
		// Builds a complete new connector, with both connections, just to read the host from the
		// list-admin connection info.
		return getConnector(scope).getmListAdminConnection().getmConnectionInfo().mHost;
	}
	
	@NotNull
	public static ListservListInfo getListservListHeader(@NotNull CacheScope scope, @NotNull String listName)
	throws MessageForUserException
	{
		// get the header from LISTSERV
		try
		{
			// The header comes from the postmaster connection of a connector made for this call
			// alone, so nothing is reused between calls.
			return getConnector(scope).getmListAdminConnection().getListservListHeader(listName);
		
		}catch(NoListservDefinedException e){
			// Here the message key is taken from the exception itself instead of being a fixed
			// key.
			throw new MessageForUserException(e.mReasonKey);
		}
		catch (ListservIOException | BadListservCommandException e)
		{
			// I/O failures and rejected commands both map to the same message.
			throw new MessageForUserException("app.err.unableToTalkToLISTSERV");
		}
		catch (BadListservPasswordException e)
		{
			throw new MessageForUserException("app.err.incorrectLISTSERVPassword");
		}
		catch (MissingListservPasswordException e)
		{
			throw new MessageForUserException("app.err.noLISTSERVPassword");
		}
		catch (ZXListNotFoundAtLISTSERVException e)
		{
			throw new MessageForUserException("app.err.sendExceptionClassicListservListNotFound");
		}
	}
	
	/**
	 * Null by default; when set, getConnector asks this factory for the connector instead of
	 * constructing one.
	 */
	protected static ScopeLevelTestFactory sUnitTestFactory = null;
	
	public static ScopeLevelListservConnector getConnector(CacheScope cacheScope){
		if (sUnitTestFactory == null) return new ScopeLevelListservConnector(cacheScope);
		else return sUnitTestFactory.getMockScopeLevelConnector(cacheScope);
	}
	
	public interface ScopeLevelTestFactory{
		ScopeLevelListservConnector getMockScopeLevelConnector(CacheScope cacheScope);
	}
}
