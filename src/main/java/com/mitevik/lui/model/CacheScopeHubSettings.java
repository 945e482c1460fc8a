/*
 * Reads a cache scope's hub registry settings once, in the constructor, and serves them through
 * plain getters. Most values go through readEntry, which tries the scope's registry key, then the
 * application key, then a hard default. getActualEntryToRead first swaps an external-host entry
 * for the host entry that the matching use-external flag selects. A missing or zero limit becomes
 * Integer.MAX_VALUE or Long.MAX_VALUE, so callers compare against a number without a special case.
 * The bounce connection comes from one of three sources chosen by readBounceConnectionType. The
 * DKIM helpers combine the two stored flags with per-request input.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.HUBReg.Entry;
import com.mitevik.lui.HUBReg.Key;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ZListservConnectionInfo;
import com.mitevik.lui.servlet.LUIActionServlet;
import com.mitevik.lui.servlet.LuiFileUploadInterceptor;

import java.io.Serializable;

public class CacheScopeHubSettings
{
	/**
	 * Built from application entries, from the scope's own bounce entries only, or from the
	 * scope's listserv host with client credentials, depending on the bounce connection type.
	 */
	protected ZListservConnectionInfo mBounceConnectionInfo;
	protected ZListservConnectionInfo mListAdminConnectionInfo;
	protected String mPoolLetter;
	protected String mPoolLetterTestSend;
	protected String mTrackingBaseUrl;
	/**
	 * In bytes, or Long.MAX_VALUE when the registry has no value or "0".
	 */
	protected long mMaxMessageSize;
	protected long mMaxAttachmentSize;
	/**
	 * The configured string that produced mMaxAttachmentSize, kept as written so the UI can show
	 * it unconverted.
	 */
	protected String mMaxAttachmentSizeForDisplay;
	protected int mMaxNumberOfAttachments;
	/**
	 * True only when the stored setting equals 2.
	 */
	protected boolean mUseListservArchives;
	protected String mListservArchiveFolder;
	protected CacheScope mCacheScope;
	protected boolean mSignForDKIMByDefault;
	protected boolean mUserMayDecideAboutDKIMSigning;
	/**
	 * Hub access URL of this cache scope, or null if there is none.
	 */
	protected String mWAAccessURL;
	/**
	 * Both limits hold Integer.MAX_VALUE when the registry gives null or 0.
	 */
	protected int mDailyMailLimit;
	protected int mMonthlyMailLimit;

	public CacheScopeHubSettings(@NotNull CacheScope pCacheScope)
	{
		mCacheScope = pCacheScope;

		// Fields read with readEntry fall back to the application key when this scope's key has no
		// value.
		Key lRegKey = LUIMain.getHubRegKey(pCacheScope);
		HUBRegLocal lRegistry = LUIMain.getHubRegistry();

		mTrackingBaseUrl = readEntry(lRegistry, lRegKey, Entry.TRACKING_URL, null);

		String lMaxMessageSize = readEntry(lRegistry, lRegKey, Entry.MAX_MESSAGE_SIZE, null);
		// A missing value or the literal "0" means no limit; any other string goes through
		// getByteSize.
		mMaxMessageSize =
		(lMaxMessageSize == null) || "0".equals(lMaxMessageSize)
				? Long.MAX_VALUE
				: LuiFileUploadInterceptor.getByteSize(lMaxMessageSize);

		// The servlet-wide upload limit caps every scope, so a scope can lower it but never raise
		// it.
		@SuppressWarnings("deprecation")
		String lMaxAttachmentSizeStartup = LUIActionServlet.getThis().getMaxFileSize();
		long lMaxAttachmentSizeStartupLong = LuiFileUploadInterceptor.getByteSize(lMaxAttachmentSizeStartup);
		String lMaxAttachmentSizeScope = readEntry(lRegistry, lRegKey, Entry.MAX_ATTACHMENT_SIZE, "0");
		long lMaxAttachmentSizeScopeLong = LuiFileUploadInterceptor.getByteSize(lMaxAttachmentSizeScope);
		// The default "0" and any value above the startup limit both pick the startup limit.
		// Example: startup 10 and scope 20 give 10, while scope 5 gives 5.
		if ((lMaxAttachmentSizeScopeLong == 0L) || (lMaxAttachmentSizeScopeLong > lMaxAttachmentSizeStartupLong))
		{
			mMaxAttachmentSize = lMaxAttachmentSizeStartupLong;
			mMaxAttachmentSizeForDisplay = lMaxAttachmentSizeStartup;
		}
		else
		{
			mMaxAttachmentSize = lMaxAttachmentSizeScopeLong;
			mMaxAttachmentSizeForDisplay = lMaxAttachmentSizeScope;
		}

		String lNumberOfAttachments =
				readEntry(lRegistry, lRegKey, Entry.MAX_NUMBER_OF_ATTACHMENTS, null);
		// Integer.parseInt throws NumberFormatException for a non-numeric registry string.
		mMaxNumberOfAttachments = (lNumberOfAttachments == null) || "0".equals(lNumberOfAttachments)
				? Integer.MAX_VALUE 
				: Integer.parseInt(lNumberOfAttachments);

		mPoolLetter =
			readEntry(lRegistry, lRegKey, Entry.LISTSERV_POOL_LETTER, null);
			
		mPoolLetterTestSend =
			readEntry(lRegistry, lRegKey, Entry.LISTSERV_POOL_LETTER_TEST_SEND, null);

		Integer lUseListservArchives =
				readEntry(lRegistry, lRegKey, Entry.USE_LISTSERV_ARCHIVES, 1);
		// A scope value of 0 defers to the application value. A value missing on the scope already
		// fell back to the application inside readEntry. Example: scope 0 with application 2 gives
		// true, while scope 1 gives false.
		if (lUseListservArchives == 0)
		{
			lUseListservArchives =
					readEntry(lRegistry, Key.APPLICATION, Entry.USE_LISTSERV_ARCHIVES, 1);
		}
		mUseListservArchives = lUseListservArchives == 2;
		mListservArchiveFolder =
				readEntry(lRegistry, lRegKey, Entry.LISTSERV_ARCHIVE_FOLDER, null);

		// For EXTERNAL_LISTSERV_HOST, readEntry returns the external or the internal host name
		// according to the use-external flag. The port string defaults to "2306" before parsing.
		mListAdminConnectionInfo =
				new ZListservConnectionInfo(
				readEntry(lRegistry, lRegKey, Entry.LISTSERV_HOST, null),
				readEntry(lRegistry, lRegKey, Entry.EXTERNAL_LISTSERV_HOST, null),
				Integer.parseInt(readEntry(lRegistry, lRegKey, Entry.LISTSERV_TCPGUI_PORT, "2306")),
				readEntry(lRegistry, lRegKey, Entry.LISTSERV_POSTMASTER_ACCOUNT, null),
				readEntry(lRegistry, lRegKey, Entry.LISTSERV_POSTMASTER_PASSWORD, null));

		int lBounceConnectionType = readBounceConnectionType(lRegistry, lRegKey);
		switch (lBounceConnectionType)
		{
			case USE_APPLICATION_DEDICATED_SERVER:
				mBounceConnectionInfo =
						new ZListservConnectionInfo(
						readEntry(lRegistry, Key.APPLICATION, Entry.BOUNCE_HOST, null),
						readEntry(lRegistry, Key.APPLICATION, Entry.EXTERNAL_BOUNCE_HOST, null),
						Integer.parseInt(readEntry(lRegistry, Key.APPLICATION, Entry.BOUNCE_TCPGUI_PORT, "2306")),
						readEntry(lRegistry, Key.APPLICATION, Entry.BOUNCE_CLIENT_ACCOUNT, null),
						readEntry(lRegistry, Key.APPLICATION, Entry.BOUNCE_CLIENT_PASSWORD, null));
				break;

			// Uses only the scope's own entries, so a value missing on the scope becomes null or
			// the default port and is never taken from the application.
			case USE_INDIVIDUAL_DEDICATED_SERVER:
				mBounceConnectionInfo =
						new ZListservConnectionInfo(
						readStringEntryWithoutApplicationDefault(lRegistry, lRegKey, Entry.BOUNCE_HOST, null),
						readStringEntryWithoutApplicationDefault(lRegistry, lRegKey, Entry.EXTERNAL_BOUNCE_HOST, null),
						Integer.parseInt(readStringEntryWithoutApplicationDefault(lRegistry, lRegKey, Entry.BOUNCE_TCPGUI_PORT, "2306")),
						readStringEntryWithoutApplicationDefault(lRegistry, lRegKey, Entry.BOUNCE_CLIENT_ACCOUNT, null),
						readStringEntryWithoutApplicationDefault(lRegistry, lRegKey, Entry.BOUNCE_CLIENT_PASSWORD, null));
				break;

			// Reuses the scope's listserv host, but logs in with the client account instead of the
			// postmaster account that the list admin connection uses.
			case USE_STANDARD_LISTSERV_SERVER:
				mBounceConnectionInfo =
						new ZListservConnectionInfo(
						readEntry(lRegistry, lRegKey, Entry.LISTSERV_HOST, null),
						readEntry(lRegistry, lRegKey, Entry.EXTERNAL_LISTSERV_HOST, null),
						Integer.parseInt(readEntry(lRegistry, lRegKey, Entry.LISTSERV_TCPGUI_PORT, "2306")),
						readEntry(lRegistry, lRegKey, Entry.LISTSERV_CLIENT_ACCOUNT, null),
						readEntry(lRegistry, lRegKey, Entry.LISTSERV_CLIENT_PASSWORD, null));
				break;

			default:
				throw new IllegalStateException("Unexpected value: " + lBounceConnectionType);
		}

		mSignForDKIMByDefault =
				readEntry(lRegistry, lRegKey, Entry.SIGN_FOR_DKIM_BY_DEFAULT, false);
		mUserMayDecideAboutDKIMSigning =
				readEntry(lRegistry, lRegKey, Entry.USER_MAY_DECIDE_ABOUT_DKIM_SIGNING, false);

		//The HUB access URL is the interface link URL registered for the listserv host
		//of the list admin connection.
		mWAAccessURL =
				(String)lRegistry.get(Key.INTERFACE_LINKS.subkey(mListAdminConnectionInfo.mHost), Entry.INTERFACE_LINK_URL);

		Integer lDailyMailLimitRead =
				readEntry(lRegistry, lRegKey, Entry.EXTERNAL_DAILY_MAIL_DELIVERY_LIMIT, null);
		Integer lMonthlyMailLimitRead =
				readEntry(lRegistry, lRegKey, Entry.EXTERNAL_MONTHLY_MAIL_DELIVERY_LIMIT, null);
		// The non-external limit pair is read only when neither external limit is set. If one
		// external limit is set, the other stays null and so means no limit.
		if ((lDailyMailLimitRead == null) && (lMonthlyMailLimitRead == null))
		{
			lDailyMailLimitRead =
					readEntry(lRegistry, lRegKey, Entry.DAILY_MAIL_DELIVERY_LIMIT, null);
			lMonthlyMailLimitRead =
					readEntry(lRegistry, lRegKey, Entry.MONTHLY_MAIL_DELIVERY_LIMIT, null);
		}

		// Both null and 0 mean unlimited. The 0L comparison unboxes the Integer, which is safe
		// because null is tested first.
		if ((lDailyMailLimitRead == null) || (lDailyMailLimitRead == 0L))
		{
			mDailyMailLimit = Integer.MAX_VALUE;
		}
		else
		{
			mDailyMailLimit = lDailyMailLimitRead.intValue();
		}

		if ((lMonthlyMailLimitRead == null) || (lMonthlyMailLimitRead == 0L))
		{
			mMonthlyMailLimit = Integer.MAX_VALUE;
		}
		else
		{
			mMonthlyMailLimit = lMonthlyMailLimitRead.intValue();
		}
	}

	/**
	 * The cast to T is unchecked, so the registry must hold the type the caller's default implies.
	 * Otherwise the ClassCastException surfaces at the caller's assignment.
	 */
	protected static <T extends Serializable> T readEntry(HUBRegLocal pRegMgr, Key pKey, Entry pEntry, T pDefaultReturn)
	{
		Serializable lRetval = null;

		if (pKey != null)
		{
			//First check which entry value to be read from the registry!
			Entry lActualEntry;
			// A null result means the scope left the host choice unspecified, so nothing is read
			// from the scope.
			if ((lActualEntry = getActualEntryToRead(pRegMgr, pKey, pEntry)) != null)
			{
				lRetval = pRegMgr.get(pKey, lActualEntry);
				// Replacing pEntry makes the application fallback read the host entry the scope
				// chose. Example: scope flag 1 turns EXTERNAL_LISTSERV_HOST into LISTSERV_HOST for
				// both lookups.
				pEntry = lActualEntry;
			}
		}

		if (lRetval == null)
		{
			// For the application key a missing flag counts as internal, so a non-null entry is
			// expected here.
			Entry lActualEntry = getActualEntryToRead(pRegMgr, Key.APPLICATION, pEntry);
			assert (lActualEntry != null);
			lRetval = pRegMgr.get(Key.APPLICATION, lActualEntry);
			if (lRetval == null)
			{
				lRetval = pDefaultReturn;
			}
		}
		return (T)lRetval;
	}

	/**
	 * Same scope-level redirection as readEntry, but without the application step. The result is
	 * the scope's value or pDefaultReturn.
	 */
	private static String readStringEntryWithoutApplicationDefault(HUBRegLocal pRegMgr, Key pKey, Entry pEntry, String pDefaultReturn)
	{
		String lRetval = null;

		if (pKey != null)
		{
			//First check which entry value to be read from the registry!
			Entry lActualEntry = getActualEntryToRead(pRegMgr, pKey, pEntry);
			if (lActualEntry != null)
			{
				lRetval = (String)pRegMgr.get(pKey, lActualEntry);
			}
		}

		if (lRetval == null)
		{
			lRetval = pDefaultReturn;
		}

		return lRetval;
	}

	/**
	 * Only the two external-host entries are remapped, through their use-external flags: 2 selects
	 * the external entry, 0 gives null meaning unspecified, and any other value selects the
	 * internal host entry. A missing flag counts as 1 for the application key and 0 for a scope.
	 */
	protected static Entry getActualEntryToRead(HUBRegLocal pRegMgr, Key pKey, Entry pEntry)
	{
		if (pEntry == Entry.EXTERNAL_LISTSERV_HOST)
		{
			Integer lUseExternalListservHost =
					(Integer)pRegMgr.get(pKey, Entry.USE_EXTERNAL_LISTSERV_HOST);

			int lActualValue;
			if (lUseExternalListservHost != null)
			{
				lActualValue = lUseExternalListservHost.intValue();
			}
			else if (pKey == Key.APPLICATION)
			{
				// For the application, default to "use internal server name".
				// Otherwise, the "not specified" default stands.
				lActualValue = 1;
			}
			else
			{
				lActualValue = 0;
			}

			if (lActualValue == 2)//external host
			{
				return Entry.EXTERNAL_LISTSERV_HOST;
			}
			else if (lActualValue == 0)//not specified
			{
				assert (pKey != Key.APPLICATION);
				return null;
			}

			//else: internal host
			return Entry.LISTSERV_HOST;
		}
		else if (pEntry == Entry.EXTERNAL_BOUNCE_HOST)
		{
			Integer lUseExternalBounceHost =
					(Integer)pRegMgr.get(pKey, Entry.USE_EXTERNAL_BOUNCE_HOST);

			int lActualValue;
			if (lUseExternalBounceHost != null)
			{
				lActualValue = lUseExternalBounceHost.intValue();
			}
			else if (pKey == Key.APPLICATION)
			{
				// For the application, default to "use internal server name".
				// Otherwise, the "not specified" default stands.
				lActualValue = 1;
			}
			else
			{
				lActualValue = 0;
			}

			if (lActualValue == 2)//external host
			{
				return Entry.EXTERNAL_BOUNCE_HOST;
			}
			else if (lActualValue == 0)//not specified
			{
				assert (pKey != Key.APPLICATION);
				return null;
			}

			//else: internal host
			return Entry.BOUNCE_HOST;
		}

		// Every other entry is read under its own name.
		return pEntry;
	}

	/**
	 * These internal codes differ from the stored registry values; readBounceConnectionType maps
	 * between them.
	 */
	private static final int USE_STANDARD_LISTSERV_SERVER = 0;

	private static final int USE_APPLICATION_DEDICATED_SERVER = 1;

	private static final int USE_INDIVIDUAL_DEDICATED_SERVER = 2;

	private static int readBounceConnectionType(HUBRegLocal pRegMgr, Key pKey)
	{
		//see which method of bouncing is actually configured
		Integer lBounceConnectionType =
				(Integer)pRegMgr.get(pKey, Entry.BOUNCE_CONNECTION_TYPE);
		// A stored 1 maps to USE_STANDARD_LISTSERV_SERVER (0) and a stored 2 to
		// USE_INDIVIDUAL_DEDICATED_SERVER (2).
		switch ((lBounceConnectionType == null) ? 0 : lBounceConnectionType.intValue())
		{
			case 1:
				return USE_STANDARD_LISTSERV_SERVER;

			case 2:
				return USE_INDIVIDUAL_DEDICATED_SERVER;

			default://not specified for the cache scope, so the application setting decides
				Integer lApplicationBounceType =
						(Integer)pRegMgr.get(Key.APPLICATION, Entry.BOUNCE_CONNECTION_TYPE);
				// For the application, a missing value or 1 means the scope's listserv, and any
				// other value means the application-wide server. Example: application 2 gives
				// USE_APPLICATION_DEDICATED_SERVER.
				return ((lApplicationBounceType == null) ? 1 : lApplicationBounceType.intValue()) == 1
						? USE_STANDARD_LISTSERV_SERVER	//use listserv of cache scope admin
						: USE_APPLICATION_DEDICATED_SERVER;	//use application wide listserv
		}
	}

	/***
	Accessor Methods
	***/

	public CacheScope getmCacheScope()
	{
		return mCacheScope;
	}

	public ZListservConnectionInfo getmBounceConnectionInfo()
	{
		return mBounceConnectionInfo;
	}

	public ZListservConnectionInfo getListAdminConnection()
	{
		return mListAdminConnectionInfo;
	}

	public String getmPoolLetter()
	{
		return mPoolLetter;
	}

	public String getmPoolLetterTestSend()
	{
		return mPoolLetterTestSend;
	}

	public String getmTrackingBaseUrl()
	{
		return mTrackingBaseUrl;
	}

	public long getmMaxMessageSize()
	{
		return mMaxMessageSize;
	}

	public long getmMaxAttachmentSize()
	{
		return mMaxAttachmentSize;
	}

	public String getmMaxAttachmentSizeForDisplay()
	{
		return mMaxAttachmentSizeForDisplay;
	}

	public int getMaxNumberOfAttachmentsPerMail()
	{
		return mMaxNumberOfAttachments;
	}

	public boolean ismUseListservArchives()
	{
		return mUseListservArchives;
	}

	public String getmListservArchiveFolder()
	{
		return mListservArchiveFolder;
	}

	public boolean ismSignForDKIMByDefault()
	{
		return mSignForDKIMByDefault;
	}

	public boolean ismUserMayDecideAboutDKIMSigning()
	{
		return mUserMayDecideAboutDKIMSigning;
	}

	/**
	 * @param pUserIsCacheScopeAdmin Whether the user is an administrative user of the cache scope.
	 * @param pSuppliedAdminSettings The DKIM signing choice supplied by the user.
	 * @return pSuppliedAdminSettings if the user may decide about DKIM signing and is an administrative user of the cache scope, otherwise the default DKIM signing setting.
	 */
	public boolean isSignForDKIM(boolean pUserIsCacheScopeAdmin, boolean pSuppliedAdminSettings)
	{
		return mUserMayDecideAboutDKIMSigning && pUserIsCacheScopeAdmin
				? pSuppliedAdminSettings
				: mSignForDKIMByDefault;
	}

	public boolean isDKIMStateRelevantForScope()
	{
		// True if scope signing is on by default or the user may choose, in either case DKIM
		// settings affect this scope.
		return mSignForDKIMByDefault || mUserMayDecideAboutDKIMSigning;
	}

	public int getmDailyMailLimit()
	{
		return mDailyMailLimit;
	}

	public int getmMonthlyMailLimit()
	{
		return mMonthlyMailLimit;
	}

	public boolean ismWAAccessAllowed()
	{
		// Access is derived solely from whether an interface link URL was found for the list admin
		// host.
		return mWAAccessURL != null;
	}

	public String getmWAAccessURL()
	{
		return mWAAccessURL;
	}

	/***
	nested class DKIMValidationException
	***/

	public static class DKIMValidationException
			extends Exception
	{
		/**
		 * The key identifies the user-facing message; the optional merge value is inserted into
		 * it. No detail message reaches Exception, so getMessage returns null.
		 */
		private final String mMessageKey;
		private final String mMessageMergeValue;

		/**
		 * Constructor.
		 */
		public DKIMValidationException(String pMessageKey, String pMessageMergeValue)
		{
			mMessageKey = pMessageKey;
			mMessageMergeValue = pMessageMergeValue;
		}

		/**
		 * Constructor.
		 */
		public DKIMValidationException(String pMessageKey)
		{
			// Leaves the merge value null for messages that need none.
			this(pMessageKey, /* pMessageMergeValue = */ null);
		}

		/**
		 * @return The message key to be used in the error message shown to the user.
		 */
		public String getMessageKey()
		{
			return mMessageKey;
		}

		public String getMergeValue()
		{
			return mMessageMergeValue;
		}
	}//class DKIMValidationException
}
