package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.SuppressionListTable;
import com.mitevik.lui.model.EmailAddressListLeafThroughList;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpSession;

/**
 * LeafThroughList subclass used for the suppression list administration actions.
 */

public class SuppressionListLeafThroughList extends EmailAddressListLeafThroughList
	{


	/*
	 **********************************************************************************
	 CONSTANTS
	 **********************************************************************************
	  */

	/**
	 Key for getting and setting this object on a user's session.
	 */
	public static final String SUPPRESSION_LIST_SESSION_KEY = "emailAddressesOnSuppressionList";



	/*
	 **********************************************************************************
	 INSTANCE VARIABLES
	 **********************************************************************************
	  */

	private int mSuppressionListSeqNo;


	
	
	
	/*
	 **********************************************************************************
	 FINAL VARIABLES
	 **********************************************************************************
	  */

	private final String mTitle;
	private final String mDescription;

	
	
	
	
	/*
	 **********************************************************************************
	 CONSTRUCTOR
	 **********************************************************************************
	  */

	/**
	 * Constructor.
	 *
	 * @param session used to access the current user and resource bundle
	 */

	public SuppressionListLeafThroughList(HttpSession session) throws InternalServerException
		{
		// The session must hold a User under SESSION_KEY; otherwise user.isAdmin() throws
		// NullPointerException.
		final User user = (User) session.getAttribute(User.SESSION_KEY);
		LUIResources bundle = LUIMain.getBundle(session);

		final SuppressionList suppressionList;
		
		// need to get at the right suppression list
		if (user.isAdmin())
			{
			// Admins see the list they selected, which must be stored on the session under
			// ADMIN_SESSION_KEY.
			suppressionList = (SuppressionList) session.getAttribute(SuppressionList.ADMIN_SESSION_KEY);
			
			// The name is HTML-encoded because it is inserted into the description. A null result
			// falls back to the default list label.
			String suppressionListName = Util.encodeHTMLString(suppressionList.getName());
			if (suppressionListName == null)
				{
				suppressionListName = bundle.getString("hosted/suppressionList/list_showAll.msg.defaultSuppressionList");
				}
			mDescription = Util.format(bundle, "hosted/suppressionList/listEntries_showAll.msg.addressesOnList",
					new Object[] { suppressionListName });
			}
		else // user is not admin, so make sure we're looking at the right list for the user
			{
			// Non-admins always get the list for their own scope, whatever is stored on the
			// session.
			suppressionList = LUIMain.getSuppressionListCache().getListForScope(user);
			final String scopeDesc = Util.encodeHTMLString(user.getUserInfoTextForDisplay(bundle));
			mDescription = Util.format(bundle, "hosted/suppressionList/listEntries_showAll.msg.suppressionList",
					new Object[] { scopeDesc });
			}

		// Only the sequence number is kept. All SQL built later filters on it.
		mSuppressionListSeqNo = suppressionList.getmSeqNo();
		mTitle = bundle.getString("hosted/suppressionList/listEntries_showAll.title.suppressionList");
		}

	
	
	
	
	/*
	 **********************************************************************************
	 PUBLIC METHODS
	 **********************************************************************************
	  */

	/**
	 * Returns the title of the record set.
	 *
	 * @return title
	 */

	@Override
	public String getTitle()
		{
		return mTitle;
		}



	
	
	
	
	/**
	 * Returns a description of the record set.
	 *
	 * @return description of record set
	 */

	@Override
	public String getDescription()
		{
		return mDescription;
		}


	
	
	
	

	/**
	 * Returns the sequence number of the suppression list being shown.
	 *
	 * @return suppression list sequence number
	 */

	public int getmSuppressionListSeqNo()
		{
		return mSuppressionListSeqNo;
		}


	
	
	
	

	/**
	 * Returns the database key that maps to column containing the email addresses in the list's database table.
	 *
	 * @return column name for the email addresses column
	 */

	@Override
	protected String getAddressColumnName()
		{
		return SuppressionListTable.Col.ADDRESS.name();
		}



	

	
	
	/**
	 * Returns the filter clause for the address filter, in just the expression itself, or null if no address filter is set.
	 *
	 * @return SQL filter clause, without "where" inside
	 */

	@Override
	public String getFilterClause()
		{
		// A null result means no address filter, so only the base statement is used.
		return mAddressFilter == null
				?	null
				:	mAddressFilter.getSQLClause(
							SuppressionListTable.Col.ADDRESS.name(),
							"ISO_8859_1",
							"GMT",
							true);
		}


	
	
	
	
	


	/**
	 * Return the part of the SQL statement necessary to access our records, up to but not including the filter clause.
	 *
	 * @param forCount whether to build a count statement or a full statement
	 *
	 * @return the beginning of our select statement
	 */

	@Override
	protected String getBaseAccessSQL(boolean forCount)
		{
		if (forCount)
			{
			// Both statements are limited to this list's rows. The sequence number is an int, so
			// only digits are concatenated: for list 7 the statement ends with "=7". The count
			// form returns a single row, while the other form selects only the address column.
			return "select count(*) from " + SuppressionListTable.name() + " where " + SuppressionListTable.Col.LIST_SEQ_NO + "=" + mSuppressionListSeqNo;
			}
		return "select " + getAddressColumnName() + " from " + SuppressionListTable.name() + " where " + SuppressionListTable.Col.LIST_SEQ_NO + "=" + mSuppressionListSeqNo;
		}



	}
