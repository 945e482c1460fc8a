/*
 * Abstract base for condition operands whose value can come from a named parameter instead of
 * being fixed in the condition. When mParameterName is non-null, the operand compares, displays
 * and merges as that parameter: validation checks the name, the compare attribute is the name, and
 * display text wraps it in the placeholder tags of the given ParameterList. Subclasses add their
 * own fixed value and fall back to these methods only when a parameter name is set. Every setter
 * refuses changes once the bean is petrified and raises the changed flag only on a real change.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public abstract class HostedRecipientConditionParameterOperand extends HostedRecipientConditionOperandBase
{
	static final long serialVersionUID = -7766507365517873864L;

	/**
	 * Null means the operand holds its own value; non-null names the parameter that supplies it.
	 */
	protected String mParameterName;

	protected HostedRecipientConditionParameterOperand()
	{
		// Nothing here
	}
	public boolean isCompatibleWithNumbers(UserColumns pUserColumns)
	{
		return true;
	}

	public boolean isCompatibleWithStrings(UserColumns pUserColumns)
	{
		return true;
	}

	public boolean isCompatibleWithBooleans(UserColumns pUserColumns)
	{
		return false;
	}

	public boolean isConstantValue()
	{
		return false;
	}

	public boolean hasParameters (String pParameterGroupName, String pParameterGroupName18)
	{
		return mParameterName != null;
	}

	/**
	 * Looks the parameter up by name in the tree's parameter list and reports it incomplete when
	 * its definition is not complete; without a parameter name it is never incomplete.
	 */
	public boolean hasIncompleteParameters(HostedRecipientConditionTreeParameterList pParameterList)
	{
		return mParameterName != null && !pParameterList.getmParameter(mParameterName).isDefinitionComplete();
	}

	/**
	 * A null source leaves the name null, so the copy starts as a non-parameter operand.
	 */
	protected HostedRecipientConditionParameterOperand(HostedRecipientConditionParameterOperand pOther)
	{
		if (pOther != null)
		{
			this.mParameterName = pOther.getmParameterName();
		}
	}

	public ActionErrors validateAndPopulate(CacheScope pCacheScope, UserColumns pUserColumns, DatasetMembersSource pDatasetMembersSource, boolean pForceIgnoreParameterNameIsNULL, String pFieldNamePrefix, ParameterList pParameterList) throws InternalServerException
	{
		// Null names pass both checks and return no errors; an empty name, e.g. "", yields a field
		// marker plus invalidEmptyParameterName unless the caller forces this check off.
		if (!pForceIgnoreParameterNameIsNULL && mParameterName != null && mParameterName.length() == 0)
		{
			ActionErrors errors = new ActionErrors();
			errors.add(pFieldNamePrefix + ".mParameterName", new ActionError("targetGroups.err.fieldMarker"));
			errors.add("errors", new ActionError("targetGroups.err.invalidEmptyParameterName"));
			return errors;
		}

		if (mParameterName != null && !UserParameter.isParameterNameValid(mParameterName))
		{
			ActionErrors errors = new ActionErrors();
			errors.add(pFieldNamePrefix + ".mParameterName", new ActionError("targetGroups.err.fieldMarker"));
			// The name is HTML-encoded before it goes into the message, since it is user input
			// shown back in the page.
			errors.add("errors", new ActionError("targetGroups.err.illegalParameterName", Util.encodeHTMLString(mParameterName)));
			return errors;
		}

		return null;
	}

	/**
	 * Calling this on a subclass that does not override it fails at run time.
	 */
	public Object getResult(CacheScope pCacheScope, UserColumns pUserColumns, SendableHostedRecipient pCurrentlyWorkedOnRecipient, int[] pPhoneOrAddressResult, ListSubscriptionStateCache pSubscriptionStateCache, Connection pConn, ListservListTopics pListservListTopics)
	{
		throw new UnsupportedOperationException();
	}

	public String getCompareAttribute(UserColumns pUserColumns)
	{
		return mParameterName;
	}


	public String getDisplayText(UserColumns pUserColumns, ParameterList pParameterList, ResourceBundle pResourceBundle)
	{
		// With tags "[" and "]", a parameter named age displays as "[age]".
		return pParameterList.getmPlaceholderOpeningTag() + mParameterName + pParameterList.getmPlaceholderClosingTag();
	}


	public String getLogicMergeValue(UserColumns pUserColumns, ParameterList pParameterList)
	{
		// The bundle is passed as null, so any getDisplayText override reached through this call
		// gets no bundle.
		return getDisplayText(pUserColumns, pParameterList, null);
	}
	public String getmParameterName()
	{
		return mParameterName;
	}

	public void setmParameterName(String pParameterName)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

		// Compares with Util.areObjectsEqual so that setting the same name again does not mark the
		// bean changed.
		if (!Util.areObjectsEqual(this.mParameterName, pParameterName))
		{
			this.mParameterName = pParameterName;
			setChanged(true);
		}
	}

}
