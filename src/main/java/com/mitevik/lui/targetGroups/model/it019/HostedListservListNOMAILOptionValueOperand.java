/*
 * Supplies a per-recipient condition operand that is true when the recipient's list subscription
 * options have the NOMAIL flag set. getResult reads the recipient's subscription options string
 * from its system merge values, parses it with ListservListSubscriberOptions and returns that
 * object's no-mail flag. The operand declares itself usable only in boolean comparisons and never
 * constant, and it reports no parameters. Its validation yields no errors. Its compare attribute,
 * display text and logic merge value are all the NOMAIL name of
 * ListservListOptionsColumnValueType.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

public class HostedListservListNOMAILOptionValueOperand extends HostedRecipientConditionOperandBase
{
	private static final long serialVersionUID = -2979676106172512991L;
	
	/**
	 * This class declares no instance state of its own, so the pattern is not read and only the
	 * no-argument super constructor runs.
	 */
	public HostedListservListNOMAILOptionValueOperand(HostedListservListNOMAILOptionValueOperand pattern)
	{
		super();
	}
	
	public HostedListservListNOMAILOptionValueOperand()
	{
	}

	/** {@inheritDoc} */	
	public boolean isCompatibleWithNumbers(UserColumns columns)
	{
		return(false);
	}

	/** {@inheritDoc} */	
	public boolean isCompatibleWithStrings(UserColumns columns)
	{
		return(false);
	}

	/** {@inheritDoc} */	
	public boolean isCompatibleWithBooleans(UserColumns columns)
	{
		// Only booleans are accepted, matching the no-mail flag that getResult returns.
		return(true);
	}
	
	/** {@inheritDoc} */	
	public boolean isConstantValue()
	{
		// The result depends on each recipient's own subscription options, so it cannot be treated
		// as a fixed value.
		return(false);
	}
	
	/** {@inheritDoc} */	
	public ActionErrors validateAndPopulate(
			CacheScope 				scope,
			UserColumns 			columns, 
			DatasetMembersSource 	members,
			boolean 				testMode,
			String 					path, 
			ParameterList 			parameterList)
		throws InternalServerException
	{
		// Returning null rather than an ActionErrors object signals that there is nothing to
		// validate or populate.
		return(null);
	}

	/** {@inheritDoc} */	
	public boolean hasParameters(String referencedTable, String referencedField)
	{
		return(false);
	}
	
	/** {@inheritDoc} */	
	public boolean hasIncompleteParameters(HostedRecipientConditionTreeParameterList parameterList)
	{
		return(false);
	}

	/** {@inheritDoc} */	
	public Object getResult(			
			CacheScope					scope,
			UserColumns 				systemColumns, 
			SendableHostedRecipient		recipient, 
			int[] 						operandsIndexes,
			ListSubscriptionStateCache	subscriptionCache, 
			Connection					limsitConnection,
			ListservListTopics			listservListTopics) 
	throws InternalServerException, ZXObjectStoreException, SQLException
	{
		// The value is looked up by the ordinal of SUBSCRIPTION_OPTIONS and cast to String, so a
		// non-String merge value would raise ClassCastException here.
		String subscriberOptionsString = (String)recipient.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SUBSCRIPTION_OPTIONS.ordinal());
		ListservListSubscriberOptions options = new ListservListSubscriberOptions(subscriberOptionsString);
		return(options.ismNoMail());
	}

	/** {@inheritDoc} */	
	public String getCompareAttribute(UserColumns columns)
	{
		return(ListservListOptionsColumnValueType.NOMAIL.toString());
	}

	/** {@inheritDoc} */	
	public String getDisplayText(UserColumns columns, ParameterList parameterList, ResourceBundle resources)
	{
		return(ListservListOptionsColumnValueType.NOMAIL.toString());
	}

	/** {@inheritDoc} */	
	public String getLogicMergeValue(UserColumns columns, ParameterList parameterList)
	{
		// The merge value is the same as the display text; passing null resources is acceptable
		// because getDisplayText does not use them.
		return(getDisplayText(columns, parameterList, null));
	}
}
