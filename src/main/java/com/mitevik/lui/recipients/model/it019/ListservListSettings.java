/*
 * Holds the settings for choosing recipients from a Listserv list: the list name, subscriber
 * conditions, delivery options, who may contribute, which topics are read, and bounce handling.
 * Every setter throws once the bean is petrified, ignores a value equal to the current one, and
 * otherwise stores the value and marks the bean changed. isChanged therefore reports whether any
 * setting moved since the flag was last cleared. Changing the list name also resets the topic
 * settings. isComplete decides whether enough is set, and the two getSelectedListDetails methods
 * turn the chosen name into list details, from the hosted table, the Listserv connection or a
 * given set.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

@SuppressWarnings("serial")
public class ListservListSettings extends PetrifiableModelBean implements ChangeAware, RecipientsSource
{
	private static final long serialVersionUID = 7068476274136505928L;

	// ListServ List Name
	private String mListservListName = "";

	// Conditions to apply based on subscriber info
	private String mListservListConditions = "";

	// Determines which option to pick up
	public static final String OPTION_MAIL   = "MAIL";
	public static final String OPTION_INDEX  = "INDEX";
	public static final String OPTION_DIGEST = "DIGEST";
	public static final String OPTION_NOMAIL = "NOMAIL";

	/**
	 * Assigned by reference, not copied, both here and in reset, so fresh instances share this one
	 * array.
	 */
	public static final String[] DEFAULT_LIST_OPTIONS = { OPTION_MAIL };
	private String[] mListservListOptions = DEFAULT_LIST_OPTIONS;

	// ListServ list "Who Can Contribute" settings
	public static final ListContributionType DEFAULT_LIST_CONTRIBUTION_TYPE = ListContributionType.DISTRIBUTE;
	private ListContributionType mListContributionType = DEFAULT_LIST_CONTRIBUTION_TYPE;

	// ListServ list "Who Can Read" setting (only relevant when the contribution type is not ListContributionType.DISTRIBUTE)
	public static final ListservListTopicsType DEFAULT_LIST_TOPICS_TYPE = ListservListTopicsType.ALL_TOPIC;
	private ListservListTopicsType mListservListTopicsType = DEFAULT_LIST_TOPICS_TYPE;

	// This goes together w/ mListservListTopicsType == ListservListTopicsType.SPECIFIED_TOPICS
	private String[] mSelectedTopics;
	// Whether the topics are defined in the XLSV header
	private boolean mTopicsDefinedInXLSVHeader = true;

	// Do we want Maestro to handle bounces or should the List serv take care of them automatically?
	private boolean mAutomaticBounceHandlingInMaestro;

	public ListservListSettings()
	{
		super();
	}

	/**
	 * Arrays are read through the getters, so they are fresh copies only when pToCopy is
	 * petrified; otherwise both objects hold the same arrays. The changed flag is not copied and
	 * starts false.
	 */
	public ListservListSettings(ListservListSettings pToCopy)
	{
		super();

		mListservListName = pToCopy.getmListservListName();
		mListservListConditions = pToCopy.getmListservListConditions();
		mListservListOptions = pToCopy.getmListservListOptions();
		mListContributionType = pToCopy.getmListContributionType();
		mListservListTopicsType = pToCopy.getmListservListTopicsType();
		mSelectedTopics = pToCopy.getmSelectedTopics();
		mTopicsDefinedInXLSVHeader = pToCopy.ismTopicsDefinedInXLSVHeader();
		mAutomaticBounceHandlingInMaestro = pToCopy.ismAutomaticBounceHandlingInMaestro();
	}

	@Override
	public boolean isComplete(CacheScope pCacheScope)
	{
		// Needs a non-empty name and, unless the contribution type is DISTRIBUTE, either
		// ALL_TOPIC, NO_TOPICS or a non-empty selected list; e.g. name "news", a non-DISTRIBUTE
		// type, SPECIFIED_TOPICS and an empty array gives false.
		return mListservListName != null && !mListservListName.isEmpty()
		    && (mListContributionType == ListContributionType.DISTRIBUTE ||
		        mListservListTopicsType == ListservListTopicsType.ALL_TOPIC ||
		        mListservListTopicsType == ListservListTopicsType.NO_TOPICS ||
		        (mSelectedTopics != null && mSelectedTopics.length > 0));
	}

	/**
	 * Keeps the name and contribution type, and resets only the settings that apply to that type:
	 * conditions and options for DISTRIBUTE, topics type and selected topics for the rest.
	 */
	public void resetKeepListAndContributionType()
	{
		if (mListContributionType == ListContributionType.DISTRIBUTE)
		{
			setmListservListConditions("");
			setmListservListOptions(DEFAULT_LIST_OPTIONS);
		}
		else
		{
			setmListservListTopicsType(DEFAULT_LIST_TOPICS_TYPE);
			setmSelectedTopics(null);
		}
	}

	/**
	 * When the name was not already empty, setmListservListName also clears selected topics and
	 * sets the XLSV header flag to true; the bounce handling flag is left as it is.
	 */
	public void reset()
	{
		setmListservListName("");
		setmListservListConditions("");
		setmListservListOptions(DEFAULT_LIST_OPTIONS);
		setmListContributionType(DEFAULT_LIST_CONTRIBUTION_TYPE);
		setmListservListTopicsType(DEFAULT_LIST_TOPICS_TYPE);
	}

	@Override
	public boolean isHostedObjectSource()
	{
		return false;
	}

	@Override
	public boolean isJustInTime()
	{
		return true;
	}

	// following 2 methods required for ChangeAware
	protected boolean mChanged;

	public boolean isChanged()
	{
		return mChanged;
	}

	/**
	 * Unlike the other setters, this has no petrification check, so the flag can still be cleared
	 * on a petrified bean.
	 */
	@Override
	public void setChanged(boolean pModifiedState)
	{
		mChanged = pModifiedState;
	}

	@Override
	public StringBuilder appendLogMessagePart(@NotNull StringBuilder pLogMsg, @NotNull CacheScope pCacheScope)
	{
		// Writes lsvList(name, type) using the contribution type's toString; pCacheScope is not
		// used.
		pLogMsg.append("lsvList(").append(mListservListName).append(", ").append(mListContributionType.toString()).append(')');
		return pLogMsg;
	}

	// Gets subscriber list details for the currently selected list name
	public ListservListInfo getSelectedListDetails(User pUser) throws ListservConnection.NoListservDefinedException, InternalServerException, ListservConnection.BadListservCommandException, ListservConnection.ListservIOException, ListservConnection.BadListservPasswordException, ListservConnection.MissingListservPasswordException
	{
		// Hosted lists come first: only a null result from the hosted-list table falls through to
		// asking Listserv over the user's send connection. SQL failures from the table are wrapped
		// in InternalServerException, and the Listserv exceptions pass straight to the caller.
		try
		{
			// Check if it's a List serv hosted list
			ListservListInfo listInfo = HostedListservListNamesTable.get().getHostedListDetails(pUser, mListservListName);
			if (listInfo != null)
				return listInfo;
			else
			{
				// List serv list, retrieve from ListSERV
				UserLevelListservConnector ulsc = UserLevelListservConnector.getConnector(pUser);
				ListservConnection send = ulsc.getmSendConnection();
				return send.getListservListDetails(mListservListName);
			}
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Error getting list details", e);
		}
	}

	// Looks up the currently selected list name in the given set of available lists; null if not found
	public ListservListInfo getSelectedListDetails(TreeSet<ListservListInfo> pAvailableLists)
	{
		ListservListInfo listInfo = null;
		if (pAvailableLists != null)
		{
			// Scans linearly, matching by exact, case-sensitive equals on the name rather than
			// using the set's ordering; a null set or no match yields null.
			final Iterator<ListservListInfo> iter = pAvailableLists.iterator();
			while (iter.hasNext())
			{
				listInfo = iter.next();
				if (mListservListName.equals(listInfo.getmName()))
					return listInfo;
			}
		}
		return null;
	}

	public String getmListservListName()
	{
		return mListservListName;
	}

	public void setmListservListName(String pListservListName)
	{
		if (ismPetrified())
			throw new PetrificationException();

		// Util.areObjectsEqual decides equality, so setting the same name again leaves the topic
		// settings below untouched.
		if (!Util.areObjectsEqual(pListservListName, mListservListName))
		{
			setChanged(true);
			mListservListName = pListservListName;
			// When the list name is changed we need to reset the topics type
			setmListservListTopicsType(ListservListSettings.DEFAULT_LIST_TOPICS_TYPE);
			setmSelectedTopics(null);

			setmTopicsDefinedInXLSVHeader(true);
		}
	}

	public String getmListservListConditions()
	{
		return mListservListConditions;
	}

	public void setmListservListConditions(String pListservListConditions)
	{
		if (ismPetrified())
			throw new PetrificationException();

		if (!Util.areObjectsEqual(pListservListConditions, mListservListConditions))
		{
			setChanged(true);
			mListservListConditions = pListservListConditions;
		}
	}

	public String[] getmListservListOptions()
	{
		// Once petrified, callers get a copy and cannot alter the frozen array through it; before
		// that the stored array itself is returned, and null stays null.
		if (ismPetrified() && mListservListOptions != null)
		{
			final String[] copy = new String[mListservListOptions.length];
			System.arraycopy(mListservListOptions, 0, copy, 0, mListservListOptions.length);
			return copy;
		}
		else
			return mListservListOptions;
	}

   public void setmListservListOptions(String[] pListservListOptions)
   {
      if (ismPetrified())
         throw new PetrificationException();

		// Arrays.equals compares contents and treats two nulls as equal, so a different array with
		// the same elements keeps the stored reference and leaves the changed flag alone.
		if (!Arrays.equals(mListservListOptions, pListservListOptions))
		{
			setChanged(true);
			mListservListOptions = pListservListOptions;
		}
   }

   public ListContributionType getmListContributionType()
	{
		return mListContributionType;
	}

	public void setmListContributionType(ListContributionType pListContributionType)
	{
		if (ismPetrified())
			throw new PetrificationException();

		if (mListContributionType != pListContributionType)
		{
			setChanged(true);
			mListContributionType = pListContributionType;
		}
	}

	public ListservListTopicsType getmListservListTopicsType()
	{
		return mListservListTopicsType;
	}

	public void setmListservListTopicsType(ListservListTopicsType pListservListTopicsType)
	{
		if (ismPetrified())
			throw new PetrificationException();

		// Compared by identity; ListservListTopicsType has a private constructor, so its values
		// are its shared constants.
		if (mListservListTopicsType != pListservListTopicsType)
		{
			setChanged(true);
			mListservListTopicsType = pListservListTopicsType;
		}
	}

	public String[] getmSelectedTopics()
	{
		// Same copy-on-read rule as getmListservListOptions.
		if (ismPetrified() && mSelectedTopics != null)
		{
			final String[] copy = new String[mSelectedTopics.length];
			System.arraycopy(mSelectedTopics, 0, copy, 0, mSelectedTopics.length);
			return copy;
		}
		else
			return mSelectedTopics;
	}

	public void setmSelectedTopics(String[] pSelectedTopics)
	{
		if (ismPetrified())
			throw new PetrificationException();

		// Content comparison as in setmListservListOptions; null and an empty array count as
		// different, so switching between them marks the bean changed.
		if (!Arrays.equals(mSelectedTopics, pSelectedTopics))
		{
			setChanged(true);
			mSelectedTopics = pSelectedTopics;
		}
	}

	// Returns a string for the object which is a comma separated display of the selected topics.
	public String getSelectedTopicsAsPrefix()
	{
		// Joins with ", ", e.g. {"sports", "news"} gives "sports, news"; null or empty gives "".
		if (mSelectedTopics != null && mSelectedTopics.length != 0)
		{
			final StringBuffer prefix = new StringBuffer(mSelectedTopics[0]);
			for( int i=1; i<mSelectedTopics.length; i++)
			{
				prefix.append(", ");
				prefix.append(mSelectedTopics[i]);
			}
			return prefix.toString();
		}
		return "";
	}

	public boolean ismTopicsDefinedInXLSVHeader()
	{
		return mTopicsDefinedInXLSVHeader;
	}

	public void setmTopicsDefinedInXLSVHeader(boolean pTopicsDefinedInXLSVHeader)
	{
		if (ismPetrified())
			throw new PetrificationException();

		if (mTopicsDefinedInXLSVHeader != pTopicsDefinedInXLSVHeader)
		{
			setChanged(true);
			mTopicsDefinedInXLSVHeader = pTopicsDefinedInXLSVHeader;
		}
	}

	public boolean ismAutomaticBounceHandlingInMaestro()
	{
		return mAutomaticBounceHandlingInMaestro;
	}
	
	public void setmAutomaticBounceHandlingInMaestro(boolean pAutomaticBounceHandlingInMaestro)
	{
		if (ismPetrified())
			throw new PetrificationException();
		
		if (mAutomaticBounceHandlingInMaestro != pAutomaticBounceHandlingInMaestro)
		{
			setChanged(true);
			mAutomaticBounceHandlingInMaestro = pAutomaticBounceHandlingInMaestro;
		}
	}
}
