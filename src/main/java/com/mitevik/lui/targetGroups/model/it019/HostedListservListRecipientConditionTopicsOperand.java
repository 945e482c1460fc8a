/*
 * Holds a fixed set of topic names as one side of a recipient condition and hands it out
 * unchanged. getResult ignores the recipient and returns the stored set. getCompareAttribute and
 * getLogicMergeValue render that set as text for comparison and for condition logic, and
 * getDisplayText reuses the logic form. The operand takes no parameters, matches no number, string
 * or boolean column and never reports a constant value. A null set and an empty set render the
 * same way in both text forms.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.apache.struts.action.ActionErrors;

public class HostedListservListRecipientConditionTopicsOperand extends HostedRecipientConditionOperandBase
{
	private static final long	serialVersionUID	= 4455096364859178647L;

	/** Selected topics, or null if no topics are selected. */
	private TreeSet<String>		mSelectedTopics;

	/**
	 * Constructor for HostedListservListRecipientConditionTopicsOperand class which offers no selection of topics.
	 */
	public HostedListservListRecipientConditionTopicsOperand()
	{
		super();
	}

	/**
	 * Constructor for the clone method.
	 * 
	 * @param operandToCopy Operand to copy
	 */
	public HostedListservListRecipientConditionTopicsOperand(HostedListservListRecipientConditionTopicsOperand operandToCopy)
	{
		// Deep copy topics
		if (operandToCopy.mSelectedTopics != null)
		{
			// Copying into a new TreeSet means later changes to either operand's set do not reach
			// the other; a null source leaves this copy's set null.
			mSelectedTopics = new TreeSet<String>();
			mSelectedTopics.addAll(operandToCopy.mSelectedTopics);
		}
	}

	@Override
	public boolean isCompatibleWithNumbers(UserColumns relatedColumn)
	{
		return false;
	}

	@Override
	public boolean isCompatibleWithStrings(UserColumns relatedColumn)
	{
		return false;
	}

	@Override
	public boolean isCompatibleWithBooleans(UserColumns relatedColumn)
	{
		return false;
	}

	@Override
	public boolean isConstantValue()
	{
		return false;
	}

	@Override
	public boolean hasParameters(String currentUserLang, String defaultLang)
	{
		return false;
	}

	@Override
	public boolean hasIncompleteParameters(HostedRecipientConditionTreeParameterList parameterList)
	{
		return false;
	}

	@Override
	public ActionErrors validateAndPopulate(	CacheScope aScope,
												UserColumns relatedColumn,
												DatasetMembersSource parentSource,
												boolean insideNullSensitiveFunction,
												String locale,
												ParameterList parameterList)
		throws InternalServerException
	{
		// Returns null without checking anything, since this operand has no parameters to
		// validate.
		return null;
	}

	@Override
	public String getCompareAttribute(UserColumns relatedColumn)
	{
		// Null and an empty set both give an empty string, because the loop below appends nothing
		// for an empty set.
		if (mSelectedTopics == null)
		{
			return "";
		}

		// The TreeSet keeps the topics sorted, so the concatenation of the topic names,
		// each preceded by a colon, can be compared directly.
		StringBuilder concatOfTopicsBuilder = new StringBuilder();
		// For the set {"b", "a"} the sorted walk yields ":a:b".
		for(String topic : mSelectedTopics)
		{
			concatOfTopicsBuilder.append(':').append(topic);
		}
		return concatOfTopicsBuilder.toString();
	}

	@Override
	public String getDisplayText(UserColumns relatedColumn, ParameterList parameters, ResourceBundle resourceBundle)
	{
		return getLogicMergeValue(relatedColumn, parameters);
	}

	@Override
	public String getLogicMergeValue(UserColumns usercol, ParameterList parameters)
	{
		if (mSelectedTopics == null)
		{
			// An empty set also ends as "()", because nothing is appended between the parentheses.
			return "()";
		}

		// Construct string representation for topic names
		StringBuilder results = new StringBuilder();
		for (String topic : mSelectedTopics)
		{
			// For {"a", "b"} the loop builds "'a', 'b'", which the return wraps as "('a', 'b')".
			if (results.length() > 0)
			{
				results.append(", ");
			}

			// Escape single quotes
			String escapedTopic = Util.escapeCSVQuote(topic, '\'');
			results.append('\'').append(escapedTopic).append('\'');
		}

		// Enclose string with parentheses
		return "(" + results + ")";
	}

	public TreeSet<String> getSelectedTopics()
	{
		return mSelectedTopics;
	}

	public void setSelectedTopics(TreeSet<String> selectedTopics)
	{
		// Stores the given set itself without copying, so later changes the caller makes to it
		// show up in this operand's results.
		mSelectedTopics = selectedTopics;
	}

	@Override
	public Object getResult(CacheScope aScope, UserColumns aUserCol, SendableHostedRecipient aRecipient, int[] aParentIDs,
          ListSubscriptionStateCache aListSubscriptionStateCache, Connection conn,
          ListservListTopics aTopicList)
	{
		// Returns the stored set itself, possibly null, whatever recipient, connection or topic
		// list is passed.
		return mSelectedTopics;
	}
}
