package com.mitevik.lui.targetGroups.model.it019;

import java.util.ResourceBundle;

/**
 * This class represents the root condition of a dataset member list.
 */
public class DatasetMemberRootCondition extends HostedRecipientRootCondition
{
	private String mDatasetName;

	/**
	 * Constructor.
	 */
	public DatasetMemberRootCondition()
	{
		// No source is copied. The dataset name stays null until set.
		super(null);
	}

	/**
	 * Constructor for making a copy.
	 */
	public DatasetMemberRootCondition(DatasetMemberRootCondition pCopyFrom)
	{
		super(pCopyFrom);
		if (pCopyFrom != null)
		{
			mDatasetName = pCopyFrom.mDatasetName;
		}
	}

	public void setmDatasetName(String pDatasetName)
	{
		mDatasetName = pDatasetName;
	}

	@Override
	public String getmLabel(ResourceBundle pResources)
	{
		// The name is wrapped in double quotes and substituted for {0} by plain text replacement,
		// so any other placeholders are left as they are.
		return pResources
			.getString("targetGroups.msg.hostedRecipientRootConditionForDataset")
			.replace("{0}", "\"" + mDatasetName + "\"");
	}
}
