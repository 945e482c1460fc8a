/*
 * Gives a hosted recipient condition the set of topic names a recipient has selected on a list.
 * getResult reads the recipient's subscription-options string and parses it into options. It then
 * maps each set bit of the topic mask to a topic name from the given topic list, and adds the
 * shared other-topic name when bit 0 is set. The operand holds no state, takes no parameters and
 * reports itself incompatible with number, string and boolean comparisons. Its compare attribute,
 * display text and logic merge value are all the same SELECTED_TOPICS label.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListTopic;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.apache.struts.action.ActionErrors;

/**
 * Operand for communicating the currently selected topics of a recipient.
 */
public class HostedListservListSelectedTopicsOperand extends HostedRecipientConditionOperandBase 
{
	private static final long	serialVersionUID	= -2979676106172512991L;

	/**
	 * Constructor for HostedListservListSelectedTopicsOperand class
	 */
	public HostedListservListSelectedTopicsOperand() 
    {
		super();
	}

	/**
	 * Constructor for the copy method.
	 * 
	 * @param opToClone Operand from which to copy values
	 */
	public HostedListservListSelectedTopicsOperand( HostedListservListSelectedTopicsOperand opToClone ) 
	{
        /*
         * This operand stores no data of its own, so there is nothing to copy.
         */
	}

	/**
	 * The result is a set of names rather than a scalar, so no scalar comparison type is accepted
	 * here or in the two checks below.
	 */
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

	/**
	 * Not constant, because the value is computed per recipient from that recipient's subscription
	 * options.
	 */
	@Override
	public boolean isConstantValue()
	{
		return false;
	}
    
    @Override
    public ActionErrors validateAndPopulate(
            CacheScope aScope,
            UserColumns aUserColumn,
            DatasetMembersSource aDataSource,
            boolean aParentIsNullSensitive,
            String aLocale,
            ParameterList aParameterList)
        throws InternalServerException
    {
         // The operand has no parameters to read or check, so it fills nothing and returns null in
         // place of an error collection.
         return null;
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
    public Object getResult(CacheScope aScope, UserColumns aUserCol, SendableHostedRecipient aRecipient, int[] aParentIDs,
            ListSubscriptionStateCache lsl, Connection conn, ListservListTopics aTopicList) 
                throws InternalServerException, ZXObjectStoreException, SQLException 
    {
        // from member properties
        String subscriberOptions = (String)aRecipient.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SUBSCRIPTION_OPTIONS.ordinal());
        // The raw options string comes from the recipient's system merge values and is parsed here
        // into a topic bitmask.
        ListservListSubscriberOptions options = new ListservListSubscriberOptions(subscriberOptions);
        int selectedTopics = options.getmTopics();
        
        // A TreeSet keeps the names sorted and drops duplicates, so two topics with the same name
        // yield one entry.
        TreeSet<String> result = new TreeSet<String>();
        // The topic at list index i maps to bit i+1. With bits 0 and 2 set, this loop adds only
        // the name at index 1, and bit 0 is handled after the loop.
        for( int i=0; i < aTopicList.size(); ++i )
        {
            if( Util.isBitSet(selectedTopics, i+1) )
            {
                result.add(aTopicList.elementAt( i ).getmName());
            }
        }
        // Bit 0 stands for the "other" topic.
        if( Util.isBitSet(selectedTopics, 0) )
        {
            result.add(ListservListTopics.OTHER_TOPIC);
        }
        
        return result;
    }
	
	@Override
	public String getCompareAttribute(UserColumns relatedColumn)
	{
		// The same label serves as compare attribute, display text and merge value.
		return ListservListOptionsColumnValueType.SELECTED_TOPICS.toString();
	}

	@Override
	public String getDisplayText(UserColumns relatedColumn, ParameterList parameters, ResourceBundle resourceBundle)
	{
		return ListservListOptionsColumnValueType.SELECTED_TOPICS.toString();
	}

	@Override
	public String getLogicMergeValue(UserColumns usercol, ParameterList parameters)
	{
		// getDisplayText does not use its resource bundle, so null can be passed for it.
		return getDisplayText(usercol, parameters, null);
	}
}
