/*
 * Filters job list rows by owner account refs, turning the selected owners into an SQL clause and
 * into a readable, HTML-encoded description. Owners are held as a vector of Integer refs, where
 * null means "no owner", and the string accessors map these to and from form values, using the
 * empty string for null. getSQLClause and getDescription both read mSelectedOwners, so it must be
 * set before either is called.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;
import java.util.Vector;

public class JobOwnerColumnComparisonCondition extends JobListColumnValueComparisonCondition
{
	private static final long serialVersionUID = 3268812901219557257L;

	/**
	 * Refs of the selected owner accounts.
	 * A null element stands for "no owner".
	 */
	private Vector<Integer> mSelectedOwners;

	public JobOwnerColumnComparisonCondition()
	{
		super(ColumnValueComparisonConditionBase.Type.LONG);
	}

	public JobOwnerColumnComparisonCondition(JobOwnerColumnComparisonCondition col)
	{
		super(col);
		// The copy gets its own vector, so changing the clone's selection does not touch the
		// original; a null selection stays null.
		if (col.mSelectedOwners != null)
		{
			mSelectedOwners = new Vector<Integer>();
			mSelectedOwners.addAll(col.mSelectedOwners);
		}
	}

	@Override
	public JobOwnerColumnComparisonCondition clone()
	{
		return new JobOwnerColumnComparisonCondition(this);
	}

	@Override
	protected String getSQLClause(boolean caseInsensitive, String databaseColumnName, char databaseQuoteCharacter, String databaseEncoding, SystemDatabasePlugin databasePlugin, String databaseSchema, boolean useEntityPrefix)
	{
		// Builds "IN" blocks joined by "or"; a null owner is encoded as "is null".

		boolean nullOwnerSelected = false;
		StringBuilder current;
		Vector<String> inOperatorList = new Vector<String>();
		// Counts the refs in the current chunk only; null owners are not counted.
		int count = 0;

		current = new StringBuilder();

		for (Integer owner : mSelectedOwners)
		{
			if (owner == null)
			{
				/* The owner "null" is translated to a "is null"
				 * block in LUI SQL queries.
				 */
				nullOwnerSelected = true;
			}
			else
			{
				if (current.length() > 0)
				{
					current.append(',');
				}

				current.append(owner.intValue());

				/* Split the "IN()" lists into chunks of 100 elements.
				 */
				count++;
				// Example: 250 non-null refs give chunks of 100, 100 and 50 refs, each becoming
				// its own IN list.
				if (count == 100)
				{
					inOperatorList.add(current.toString());
					current = new StringBuilder();
					count = 0;
				}
			}
		}

		// Keeps the last partial chunk, which the loop never flushes because it held fewer than
		// 100 refs.
		if (current.length() > 0)
		{
			inOperatorList.add(current.toString());
		}

		StringBuilder sb = new StringBuilder("(");

		if (nullOwnerSelected)
		{
			sb.append(databaseColumnName).append(" is null");
		}

		for (String current2 : inOperatorList)
		{
			// A length above 1 means a term already follows the opening parenthesis, so " or "
			// goes only between terms. Example: owners null, 5 and 7 on column c give "(c is null
			// or c in (5,7))".
			if (sb.length() > 1)
			{
				sb.append(" or ");
			}

			sb.append(databaseColumnName).append(" in (").append(current2).append(')');
		}

		sb.append(')');

		return sb.toString();
	}

	@Override
	public String getDescription(String resourcePrefix, ResourceBundle bundle, CacheScope volumeObject, SubscribersFilterCreateType createType, SubscribersFilterConditionGroup.DescriptionType descriptionType, HostedObjectBase hostedObject, boolean returnAllCurrentLanguagesIfEmpty, String hostedObjectValue) throws InternalServerException
	{
		StringBuilder sb = new StringBuilder();

		// Only the HTML description types get the heading; the other types get the name list
		// alone.
		if(descriptionType == SubscribersFilterConditionGroup.DescriptionType.HTML || descriptionType == SubscribersFilterConditionGroup.DescriptionType.HTML_FULL)
		{
			sb.append("<div style=\"padding-bottom:3px\">");
			sb.append(bundle.getString("explorer/jobList.label.selectedOwners"));
			sb.append("</div>");
		}

		try
		{
			// Account store and remote failures are wrapped as InternalServerException to fit this
			// method's throws clause.
			appendSelectedAccounts(volumeObject, sb, bundle);
		}
		catch (ZXObjectStoreException | ZXRemoteException e)
		{
			throw new InternalServerException("Unable to create description", e);
		}

		return sb.toString();
	}

	private void appendSelectedAccounts(CacheScope volumeObject,
		StringBuilder sb,
		ResourceBundle bundle) throws ZXObjectStoreException, ZXRemoteException
	{
		Vector<String> nameList = new Vector<String>();

		// Scopes that are not a User, and users who are not admins, take the plain branch below.
		if (volumeObject instanceof User && ((User) volumeObject).isAdmin())
		{
			/* Administrators also see the group name and the "no owner" entry.
			 */
			for (Integer accountRef : mSelectedOwners)
			{
				StringBuilder name = new StringBuilder();

				// A null ref is shown as the localized "no owner" label instead of being looked
				// up.
				if (accountRef == null)
				{
					name.append(Util.encodeHTMLString(bundle.getString("explorer/jobList.msg.noOwner")));
				}
				else
				{
					UserAccount account = LUIMain.getAccountValidator().getAccount(accountRef);

					// A ref with no account still adds an empty entry to the list in this branch.
					if (account != null)
					{
						if (account.getmGroupName() != null && !account.getmGroupName().isEmpty())
						{
							// Example: group "Sales" and user "ann" give "Sales - ann"; an empty
							// or null group name gives just "ann".
							name.append(Util.encodeHTMLString(account.getmGroupName())).append(" - ");
						}

						name.append(Util.encodeHTMLString(account.getmUserName()));
					}
				}

				nameList.add(name.toString());
			}
		}
		else
		{
			for (Integer accountRef : mSelectedOwners)
			{
				/* Just output the regular name without any extended information.
				 */
				UserAccount account = LUIMain.getAccountValidator().getAccount(accountRef);
				// Only refs that resolve to an account are listed here, so unknown refs leave no
				// entry.
				if (account != null)
				{
					nameList.add(Util.encodeHTMLString(account.getmUserName()));
				}
			}
		}

		// Entries are joined with ", " in selection order.
		sb.append(Util.collectionToSeparatedList(nameList, ", "));
	}

	public Vector<Integer> getSelectedOwners()
	{
		return mSelectedOwners;
	}

	public void setSelectedOwners(Vector<Integer> selectedOwners)
	{
		// Stores the caller's vector itself, so later changes the caller makes to it show through.
		mSelectedOwners = selectedOwners;
	}

	public String[] getSelectedOwners_String()
	{
		// A null selection gives an empty array, not null.
		if (mSelectedOwners == null)
		{
			return new String[0];
		}

		String[] stringArray = new String[mSelectedOwners.size()];

		for (int i = 0; i < stringArray.length; ++i)
		{
			Integer x = mSelectedOwners.elementAt(i);

			if (x != null)
			{
				stringArray[i] = String.valueOf(x);
			}
			else
			{
				// Null refs become "", the same encoding that setSelectedOwners_String reads back
				// as null.
				stringArray[i] = "";
			}
		}

		return stringArray;
	}

	public void setSelectedOwners_String(String[] selectedOwners)
	{
		// A null or empty array clears the selection to null rather than to an empty vector.
		if (selectedOwners == null || selectedOwners.length == 0)
		{
			mSelectedOwners = null;
			return;
		}

		mSelectedOwners = new Vector<Integer>();

		for (String x : selectedOwners)
		{
			if (x.isEmpty())
			{
				mSelectedOwners.add(null);
			}
			else
			{
				// Example: "12" becomes 12. A non-numeric entry makes parseInt throw
				// NumberFormatException, which leaves the selection partly filled.
				mSelectedOwners.add(Integer.valueOf(Integer.parseInt(x)));
			}
		}
	}
}
