/*
 * Operand that picks one entry from a selection list, or takes its value from a parameter when a
 * parameter name is set. Validation first checks the parameter name through the parent; with no
 * parameter name it loads the list from the selection list cache, fetches the chosen entry over a
 * main database connection and stores the entry's display text. That stored text then feeds
 * getDisplayText and getCompareAttribute, while getResult hands back the entry's sequence number.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class HostedRecipientConditionSingleListEntryOperand extends HostedRecipientConditionSelectionListSourceOperand
{
	static final long serialVersionUID = -4821654381331662169L;

	/**
	 * -1 means no entry chosen; getResult then returns null.
	 */
	private long mListEntrySeqNo = -1;
	private String mListEntryDisplayText;
	private boolean mDefaultChoiceHidden;

	public HostedRecipientConditionSingleListEntryOperand(SelectionListSource pSelectionListSource, boolean pDefaultChoiceHidden)
	{
		super(pSelectionListSource);
		this.mDefaultChoiceHidden = pDefaultChoiceHidden;
	}

	/**
	 * Copies only the parent state: the entry stays -1, the display text null and
	 * mDefaultChoiceHidden false.
	 */
	public HostedRecipientConditionSingleListEntryOperand(HostedRecipientConditionSelectionListSourceOperand pOther)
	{
		super(pOther);
	}

	public HostedRecipientConditionSingleListEntryOperand(HostedRecipientConditionSingleListEntryOperand pOther)
	{
		super(pOther);

		// pOther is dereferenced directly here, so this constructor needs a non-null source.
		this.mListEntrySeqNo = pOther.getmListEntrySeqNo();
		this.mListEntryDisplayText = pOther.getmListEntryDisplayText();
		this.mDefaultChoiceHidden = pOther.mDefaultChoiceHidden;
	}

	public ActionErrors validateAndPopulate(CacheScope pCacheScope, UserColumns pUserColumns, DatasetMembersSource pDatasetMembersSource, boolean pForceIgnoreParameterNameIsNULL, String pFieldNamePrefix, ParameterList pParameterList) throws InternalServerException
	{
		// Validate the parameter's name
		ActionErrors parameterValidationErrors = super.validateAndPopulate(pCacheScope, pUserColumns, pDatasetMembersSource, pForceIgnoreParameterNameIsNULL, pFieldNamePrefix, pParameterList);
		// A bad parameter name is reported on its own before any database work.
		if (parameterValidationErrors != null)
		{
			return parameterValidationErrors;
		}

		// Validate selection list and retrieve list entry values for display
		if (mParameterName == null)
		{
			ExConnection conn = null;
			try
			{
				// A missing list is treated as an internal error rather than a user error, since
				// the list is identified by the operand's source.
				DBSelectionList selectionList = LUIMain.getSelectionListCache().getEntry(pCacheScope, this.mSelectionListSource.getmSelectionListSeqNo());
				if (selectionList == null)
				{
					throw new InternalServerException("Could not find selection list " + this.mSelectionListSource.getmSelectionListSeqNo());
				}

				conn = LUIMain.getMainDBConnection();

				DBSelectionList.SelectionListEntryForUpdate entry = selectionList.getListEntry(mListEntrySeqNo, conn);
				// A null entry means the chosen entry no longer exists, so the user gets a field
				// marker on the entry plus a message instead of an exception.
				if (entry == null)
				{
					ActionErrors errors = new ActionErrors();
					errors.add(pFieldNamePrefix + ".mListEntrySeqNo", new ActionError("targetGroups.err.fieldMarker"));
					errors.add("errors", new ActionError("targetGroups.err.selectedListEntryOfFilterConditionHasBeenDeleted"));
					return errors;
				}
				else
				{
					// Goes through the setter, so this fails once the bean is petrified and marks
					// it changed when the text differs.
					this.setmListEntryDisplayText(entry.getmDisplayText());
				}
			}
			catch (SQLException e)
			{
				throw new InternalServerException("Error getting selection list entries", e);
			}
			finally
			{
				// Runs even if the cache lookup threw before a connection was taken, so conn may
				// still be null here; release errors are swallowed so they cannot replace the
				// result or exception of the try block.
				try
				{
					LUIMain.releaseMainDBConnection(conn);
				}
				catch (Exception e)
				{
					// Nothing
				}
			}
		}

		return null;
	}

	public String getDisplayText(UserColumns pUserColumns, ParameterList pParameterList, ResourceBundle pResourceBundle)
	{
		if (mParameterName == null)
		{
			// With display text Red this gives "Red" wrapped in double quotes.
			return "\"" + mListEntryDisplayText + "\"";
		}
		else
		{
			return super.getDisplayText(pUserColumns, pParameterList, pResourceBundle);
		}
	}

	public String getCompareAttribute(UserColumns pUserColumns)
	{
		// String.valueOf turns a not-yet-loaded display text into the string "null".
		return mParameterName != null ? mParameterName : String.valueOf(mListEntryDisplayText);
	}

	public Object getResult(CacheScope pCacheScope, UserColumns pUserColumns, SendableHostedRecipient pCurrentlyWorkedOnRecipient, int[] pOutOffsetOfTagValue, ListSubscriptionStateCache pSubscriptionStateCache, Connection pConn, ListservListTopics pListservListTopics)
	{
		if (mListEntrySeqNo != -1)
		{
			// Autoboxed to a Long, so callers get the sequence number rather than the display
			// text.
			return mListEntrySeqNo;
		}
		else
		{
			return null;
		}
	}

	public long getmListEntrySeqNo()
	{
		return mListEntrySeqNo;
	}

	public void setmListEntrySeqNo(long pListEntrySeqNo)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		// Plain primitive compare; setting the same sequence number does not mark the bean
		// changed.
		if (mListEntrySeqNo != pListEntrySeqNo)
		{
			this.mListEntrySeqNo = pListEntrySeqNo;
			setChanged(true);
		}
	}

	public String getmListEntryDisplayText()
	{
		return mListEntryDisplayText;
	}

	public void setmListEntryDisplayText(String pListEntryDisplayText)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		if (!Util.areObjectsEqual(this.mListEntryDisplayText, pListEntryDisplayText))
		{
			this.mListEntryDisplayText = pListEntryDisplayText;
			setChanged(true);
		}
	}

	public boolean ismDefaultChoiceHidden()
	{
		return mDefaultChoiceHidden;
	}
}
