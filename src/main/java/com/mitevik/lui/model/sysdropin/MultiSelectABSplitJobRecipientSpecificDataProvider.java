/*
 * Returns the values a hosted recipient has selected in one multi-value column, as a vector of
 * strings. An empty vector is returned when the recipient's selection is marked as the default.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;

public class MultiSelectABSplitJobRecipientSpecificDataProvider extends RecipientSpecificDataProviderBase
{
	/**
	 * The column name is used both in the provider key and to look up the recipient's selection.
	 */
	private String mColumnName;

	public MultiSelectABSplitJobRecipientSpecificDataProvider(String pColumnName)
	{
		super("MultiSelectABSplitJobAdditionalDataProvider:"+pColumnName);
		this.mColumnName = pColumnName;
	}

	@Override
	public RecipientSpecificData getForRecipient(
			SendableMailData pMail
			,int pReferenceArrayIndex
			,MergeDataSupplier pRecipient
			,String pSelectedVersion
			,Connection pConnection
		) throws InternalServerException, MessageForUserException
	{
		RecipientSpecificDataVector<String> lData = new RecipientSpecificDataVector<String>();
		// The recipient must be a SendableHostedRecipient; any other MergeDataSupplier fails the
		// cast.
		MultiValueSelectionListSource.ZSelectedValuesInfo lSelectedValues = ((SendableHostedRecipient)pRecipient).getSelectedMultiValues(mColumnName);
		if(!lSelectedValues.mDefaultSelected)
		{
			// Values are copied only for explicit selections, so a default selection gives an
			// empty vector rather than the default values.
			lData.addAll(lSelectedValues.mSelectedValues);
		}
		return lData;
	}
}
