/*
 * Operand whose value is a fixed string typed into the condition, or a parameter when a parameter
 * name is set. Display quotes the string, the result is the raw string, and numeric comparisons
 * are refused.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.util.ResourceBundle;

public class HostedRecipientConditionStringValueOperand extends HostedRecipientConditionValueOperand
{
	static final long serialVersionUID = -7383837708782225277L;

	public HostedRecipientConditionStringValueOperand()
	{
		super(null);
	}

	public HostedRecipientConditionStringValueOperand(HostedRecipientConditionStringValueOperand pOther)
	{
		super(pOther);
	}
	
	public String getDisplayText(UserColumns pUserColumns, ParameterList pParameterList, ResourceBundle pResourceBundle)
	{
		if (mParameterName == null)
		{
			// With input abc this shows "abc" in double quotes.
			return "\"" + mStringInput + "\"";
		}
		else
		{
			return super.getDisplayText(pUserColumns, pParameterList, pResourceBundle);
		}
	}
	
	public Object getResult(CacheScope pCacheScope, UserColumns pUserColumns, SendableHostedRecipient pCurrentlyWorkedOnRecipient, int[] pPhoneOrAddressResult, ListSubscriptionStateCache pSubscriptionStateCache, Connection pConn, ListservListTopics pListservListTopics)
	{
		// Returns the stored string even when a parameter name is set; the name affects only
		// display here.
		return mStringInput;
	}
	
	public boolean isCompatibleWithNumbers(UserColumns pUserColumns)
	{
		// Only number compatibility is overridden; other compatibility answers come from the
		// parent class.
		return false;
	}
}
