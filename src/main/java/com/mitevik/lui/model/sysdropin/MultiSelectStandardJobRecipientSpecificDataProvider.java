/*
 * Validates, when it is built, a multi-value drop-in against the user columns of a hosted object,
 * then supplies each recipient's selected values for that column. The constructor joins the
 * object's user columns and finds the named column. It checks that the column is a multi-value
 * suggestion list, that the isEmpty operation is not used on a required column, and that each
 * given list entry exists among the column's selection texts. getForRecipient reuses the stored
 * column and joined columns. It picks a cache scope from the mail's recipient list or dataset and
 * reads the selection in a way that depends on the recipient type. It returns the selected values
 * as a vector of strings.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.hosted.model.ForwardToFriendRecipientList;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

public class MultiSelectStandardJobRecipientSpecificDataProvider extends RecipientSpecificDataProviderBase
{
	private UserColumnDefinition mColumn;
	private UserColumns mColumnsOfList;


	public MultiSelectStandardJobRecipientSpecificDataProvider(
		String pDropInToCheck
		,String pDropInName
		,String pOperation
		,String pColumnName
		,HostedObjectBase pHostedObject
		,TreeSet<String> pListEntries
	) throws DropInElementCache.DropInErrorsException, InternalServerException
	{
		super("MultiSelectStandardJobAdditionalDataProvider:"+pColumnName);

		// The joined columns are kept because getForRecipient passes them to hosted recipients
		// when reading their selection.
		mColumnsOfList = HostedUtil.joinUserColumns(pHostedObject);

		if (mColumn == null)
		{
			mColumn = mColumnsOfList.getByName(pColumnName);
		}

		// A missing column and a column of another data type both raise the same
		// not-in-hosted-list error.
		if (mColumn == null || mColumn.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
		{
			throw new DropInElementCache.DropInErrorsException(pDropInToCheck, DropInElementCache.DropInError.MULTI_NOT_IN_HOSTED_LIST, pDropInName);
		}

		if (mColumn.getmInputType() == UserColumnInputType.REQUIRED && "isEmpty".equals(pOperation))
		{
			// Only the combination of a REQUIRED input type and the "isEmpty" operation is
			// rejected; other operations on required columns pass.
			throw new DropInElementCache.DropInErrorsException(pDropInToCheck, DropInElementCache.DropInError.MULTI_IS_EMPTY_INVALID_FOR_MANDATORY_FIELD, pDropInName);
		}

		// Without list entries, the selection-text check is skipped entirely.
		if (pListEntries != null)
		{
			try
			{
				Iterator<String> iterateEntries = pListEntries.iterator();
				// The selection texts are read once, for the hosted object's owner, before the
				// loop compares any entries.
				Vector lEntries = mColumn.getmSelectionListSource().getSelectionListTexts(pHostedObject.getmOwner());
				while( iterateEntries.hasNext() )
				{
					if (!lEntries.contains(iterateEntries.next()) )
					{
						// The first unknown entry stops validation; for entries {"a","x"} against
						// texts ["a","b"], "a" passes and "x" throws.
						throw new DropInElementCache.DropInErrorsException(pDropInToCheck, DropInElementCache.DropInError.MULTI_VALUE_LIST_ENTRY_NOT_FOUND, pDropInName);
					}
				}
			}
			catch (SQLException e)
			{
				// An SQL failure while reading the texts becomes an InternalServerException naming
				// the column and the hosted object.
				throw new InternalServerException("Unable to get list entries for column " + pColumnName + " of "+ pHostedObject.getmName(), e);
			}
		}
	}

	@Override
	public RecipientSpecificData getForRecipient(SendableMailData pMail, int pReferenceArrayIndex, MergeDataSupplier pRecipient, String pSelectedVersion, Connection pConnection) throws InternalServerException, MessageForUserException
	{
		try
		{
			CacheScope lScope = null;
			// The scope is the owner of the recipients' hosted list if there is one, otherwise the
			// owner of the recipients' dataset, and null if the mail has neither.
			HostedListBase lList = pMail.getRecipientsHostedList();
			if (lList != null)
			{
				lScope = lList.getmOwner();
			}
			else
			{
				ListContainer lContainer = pMail.getRecipientsDataset();
				if (lContainer != null)
				{
					lScope = lContainer.getmOwner();
				}
			}

			MultiValueSelectionListSource.ZSelectedValuesInfo lSelected = null;

			if (pRecipient instanceof ForwardToFriendRecipientList.ForwardToFriendRecipient)
			{
				// Forward-to-friend recipients are looked up by their original subscriber number,
				// together with the selections the recipient object holds.
				long lSubscriberID = ((ForwardToFriendRecipientList.ForwardToFriendRecipient)pRecipient).getmOriginalSubscriberSeqNo();
				Hashtable lStoredInSession = ((ForwardToFriendRecipientList.ForwardToFriendRecipient)pRecipient).getmSelectedMultiValues();
				lSelected = SendableHostedRecipient.getSelectedMultiValues(lSubscriberID, mColumn, lStoredInSession, lScope, pConnection);
			}
			else if(pRecipient instanceof SendableHostedRecipient)
			{
				lSelected = ((SendableHostedRecipient)pRecipient).getSelectedMultiValues(mColumnsOfList, mColumn, lScope, pConnection);
			}

			RecipientSpecificDataVector<String> lData = new RecipientSpecificDataVector<String>();
			// lSelected stays null for recipient types matched by neither branch; that case and a
			// default selection both return an empty vector.
			if (lSelected != null && !lSelected.mDefaultSelected)
			{
				lData.addAll(lSelected.mSelectedValues);
			}

			return lData;
		}
		catch (ZXObjectStoreException | NumberFormatException | HostedListBase.ListNotFoundException | SQLException e)
		{
			// Storage, number-parsing, missing-list and SQL failures are all reported as internal
			// server errors.
			throw new InternalServerException("Error getting additional system-drop-in data for recipient", e);
		}
		catch (ListContainer.DatasetNotFoundException e)
		{
			// A missing dataset is shown to the user through a message key instead of as an
			// internal error.
			throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
		}
	}
}
