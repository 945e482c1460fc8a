package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it019.ListservListTopic;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionListservListTopicsValue;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;

import java.util.TreeSet;
import java.util.Vector;

/**
 * This view data class is used for presentation and editing of HostedListColumnFilterConditions
 * whose operand is a Listserv List Topics multi select object (<code>ListservListTopics</code>).
 */
public class HostedListservListTopicsConditionViewData
	extends
	HostedListColumnConditionViewData
{
	/**
	 * Select option whose value is the topic sequence number as a string. getSeqNo returns the
	 * same number as a long.
	 */
	public static class TopicOption
		extends
		HTMLSelectOption
	{
		private long mSeqNo;

		public TopicOption(long i,
			String name)
		{
			super(String.valueOf(i),
				name);

			mSeqNo = i;
		}

		public long getSeqNo()
		{
			return (mSeqNo);
		}
	}					// end class

	private HostedListMultiSelectColumnFilterType mMultiSelectColumnFilterType;
								/**
    	 * The lookup table for the drop down combo box.
    	 */
	protected Vector<HTMLSelectOption> mLookupTableOptions;
								/**
	 * The selected entries.
	 */
	protected long [] mSelectedMultiEntries;

								/**
	 * The data for the selection of the Listserv List Topics.
	 */
	protected final ListservListTopics mListservListTopics;

	/**
	 * The constructor.
	 *
	 * @param parentViewData the parent view data object.
	 * @param condition the associated condition, or null if we are creating a new condition.
	 * @throws InternalServerException
	 *             Creating the view data object failed for some other (system) reason.
	 */
	protected HostedListservListTopicsConditionViewData(
		SubscribersFilterConditionGroupViewData		parentViewData,
		SubscribersFilterCondition					condition)
		throws InternalServerException
	{
		super(parentViewData, -1);

								/**
		 * Set up all multi-select operator options.
		 */
		mAvailableFilterTypeOptions
			.add(new HTMLSelectOption(
				HostedListMultiSelectColumnFilterType.ELEMENT_OF_SET
					.toString(),
				mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET)));
		mAvailableFilterTypeOptions
			.add(new HTMLSelectOption(
				HostedListMultiSelectColumnFilterType.NOT_ELEMENT_OF_SET
					.toString(),
				mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET)));
		mAvailableFilterTypeOptions
			.add(new HTMLSelectOption(
				HostedListMultiSelectColumnFilterType.SUPERSET
					.toString(),
				mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.SUPERSET)));
		mAvailableFilterTypeOptions
			.add(new HTMLSelectOption(
				HostedListMultiSelectColumnFilterType.SUBSET
					.toString(),
				mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.SUBSET)));
		mAvailableFilterTypeOptions
			.add(new HTMLSelectOption(
				HostedListMultiSelectColumnFilterType.EQUAL_SET
					.toString(),
				mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.EQUAL_SET)));
		mAvailableFilterTypeOptions
			.add(new HTMLSelectOption(
				HostedListMultiSelectColumnFilterType.INTERSECTION_SET
					.toString(),
				mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.INTERSECTION_SET)));

		// The parent's hosted object must be a HostedListservList, or this cast throws
		// ClassCastException. The topics must be read before modelToView runs, because it matches
		// names against them.
		mListservListTopics =
			((HostedListservList) mParentViewData.getHostedObject())
				.getmListservListHeader()
				.getmListTopics();

								/**
		 * Set up lookup table option list. The first entry is the "other"
		 * topic with sequence number -1, followed by the defined Listserv
		 * List topics numbered from 0, so the i'th topic sits at lookup
		 * index i + 1.
		 */
		mLookupTableOptions = new Vector<HTMLSelectOption>();
		// Index 0 is the "other" topic with sequence number -1, so every sequence number s sits at
		// lookup index s + 1.
		mLookupTableOptions
			.add(new TopicOption(
				-1,
				ListservListTopics.OTHER_TOPIC));

		int i = 0;
		for (ListservListTopic lsListTopic: mListservListTopics)
		{
			// The topic at position i gets sequence number i. For example, with three topics the
			// lookup holds -1, 0, 1, 2 at indices 0 to 3.
			mLookupTableOptions
				.add(new TopicOption(
					i++,
					lsListTopic.getmName()));
		}

		// This runs last because modelToView reads mListservListTopics.
		modelToView(condition);

	}

	/**
	 * {@inheritDoc}
	 */
	public void modelToView(
		SubscribersFilterCondition	condition)
		throws InternalServerException
	{
		super.modelToView(condition);

		// A new condition starts with the first declared filter type and no selected topics.
		if(condition == null)
		{
			mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.values()[0];
			mSelectedMultiEntries = new long[0];
		}
		else
		{
			// A non-null condition must be a SubscribersFilterConditionListservListTopicsValue, or
			// this cast throws ClassCastException.
			SubscribersFilterConditionListservListTopicsValue slstc = (SubscribersFilterConditionListservListTopicsValue)condition;

			if(slstc.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET)
			{
				mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.ELEMENT_OF_SET;
			}
			else if(slstc.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET)
			{
				mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.NOT_ELEMENT_OF_SET;
			}

			// If the operator matches none of these cases, the filter type keeps its previous
			// value.
			if(slstc.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.SUBSET)
			{
				mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.SUBSET;
			}
			else if(slstc.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.EQUAL_SET)
			{
				mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.EQUAL_SET;
			}
			else if(slstc.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.INTERSECTION_SET)
			{
				mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.INTERSECTION_SET;
			}
			else if(slstc.getMultiSetOperator() == HostedRecipientConditionNode.OperatorType.SUPERSET)
			{
				mMultiSelectColumnFilterType = HostedListMultiSelectColumnFilterType.SUPERSET;
			}							// end if
								/**
			 * The condition stores topic names; match them against our topic
			 * data structure and convert them into the index of the
			 * corresponding topic.
			 */					
			Vector<Integer> vMatchingIndices = new Vector<Integer>();
			String [] topicNames =
				mListservListTopics.getTopicNames();

			// Each stored index is the topic's sequence number (-1 for the "other" topic, else its
			// position k), not its lookup index. A stored name that matches no topic is dropped.
			if(slstc.getSelectedTopicNames().contains(ListservListTopics.OTHER_TOPIC))
			{
				vMatchingIndices.add(-1);
			}
			for(int k = 0; k < topicNames.length; k++)
			{
				if(slstc.getSelectedTopicNames().contains(topicNames[k]))
				{
					vMatchingIndices.add(k);
				}
			}

			// The indices stay in topic order, not in the order of the stored names.
			mSelectedMultiEntries = new long[vMatchingIndices.size()];
			for(int k = 0; k < mSelectedMultiEntries.length; k++)
			{
				mSelectedMultiEntries[k] = vMatchingIndices
					.get(k).intValue();
			}						// end for
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void resetValue()
	{
		// Only the selection is cleared; the filter type is kept.
		mSelectedMultiEntries = new long[0];
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValueSupplied()
	{
		return ((mSelectedMultiEntries != null)
			&& (mSelectedMultiEntries.length > 0));
	}

	/**
	 * {@inheritDoc}
	 */
	public SubscribersFilterCondition viewToModel(
		final int	targetGroupVersionId)
		throws SubscribersFilterConditionViewData.ValidationErrorsException,
			InternalServerException,
			ActionException
	{
		// The sequence number is assigned before validation, so this also happens when validation
		// throws.
		assignNewConditionSeqNo();

		Vector vErrors = new Vector();

		// An empty or null selection is rejected with an error tied to the operand field. For
		// example, version id 7 gives "comparisonOperandInputField_7".
		if ((mSelectedMultiEntries == null)
			|| (mSelectedMultiEntries.length == 0))
		{
			vErrors
				.add(new ZErrorInfo(
					"filteredResultSetList.err.emptyFilterValue",	//$NON-NLS-1$
					null,
					"comparisonOperandInputField_"	//$NON-NLS-1$
						+ targetGroupVersionId));

			throw (new SubscribersFilterConditionViewData.ValidationErrorsException(vErrors));
		}

		SubscribersFilterConditionListservListTopicsValue condition2;
								/**
		 * Convert everything chosen into a tree set. First convert the
		 * selected indices into the topics, then put those into a tree set for
		 * storage.
		 */
		TreeSet<String> selectedEntries =	// sorted selection
			new TreeSet<String>();
		// Adding 1 turns a sequence number into its lookup index. For example, entry 2 reads
		// element 3 and entry -1 reads the "other" topic. An index outside the lookup makes
		// elementAt throw. Duplicate names collapse in the TreeSet.
		for (long entry: mSelectedMultiEntries)
		{
			selectedEntries
				.add(mLookupTableOptions
					.elementAt((int)(entry + 1)).getDisplayText());
		}						// end for

		// A null filter type makes this switch throw NullPointerException.
		switch (mMultiSelectColumnFilterType)
		{
			case ELEMENT_OF_SET:
				condition2 =
					new SubscribersFilterConditionListservListTopicsValue(
						selectedEntries,
						HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET,
						getConditionSeqNo());
				break;

			case NOT_ELEMENT_OF_SET:
				condition2 =
					new SubscribersFilterConditionListservListTopicsValue(
						selectedEntries,
						HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET,
						getConditionSeqNo());
				break;

			case SUPERSET:
				condition2 =
					new SubscribersFilterConditionListservListTopicsValue(
						selectedEntries,
						HostedRecipientConditionNode.OperatorType.SUPERSET,
						getConditionSeqNo());
				break;

			case SUBSET:
				condition2 =
					new SubscribersFilterConditionListservListTopicsValue(
						selectedEntries,
						HostedRecipientConditionNode.OperatorType.SUBSET,
						getConditionSeqNo());
				break;

			case EQUAL_SET:
				condition2 =
					new SubscribersFilterConditionListservListTopicsValue(
						selectedEntries,
						HostedRecipientConditionNode.OperatorType.EQUAL_SET,
						getConditionSeqNo());
				break;

			case INTERSECTION_SET:
				condition2 =
					new SubscribersFilterConditionListservListTopicsValue(
						selectedEntries,
						HostedRecipientConditionNode.OperatorType.INTERSECTION_SET,
						getConditionSeqNo());
				break;

			default:
				throw new Error("Invalid/unsupported filter type: "	//$NON-NLS-1$
					+ mMultiSelectColumnFilterType);
		}						// end switch

		return (condition2);
	}

	/**
	 * @return the lookup table options for the topic selection.
	 */
	public Vector<HTMLSelectOption> getLookupTableOptions()
	{
		return (mLookupTableOptions);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSingleSelectOperandComparison()
	{
		// This depends on a non-null filter type.
		return (!mMultiSelectColumnFilterType.mNeedsMultiSelectChoice);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMultiSelectOperandComparison()
	{
		return (mMultiSelectColumnFilterType.mNeedsMultiSelectChoice);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSingleOperandValueComparison()
	{
		return (true);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getFilterType_String()
	{
		return (mMultiSelectColumnFilterType.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFilterType_String(
		String	filterType_String)
	{
		// values()[0] is passed as the fallback, the same default a new condition gets.
		mMultiSelectColumnFilterType =
			Util
				.safeValueOf(
					HostedListMultiSelectColumnFilterType.class,
					filterType_String,
					HostedListMultiSelectColumnFilterType.values()[0]);
	};

	/**
	 * {@inheritDoc}
	 */
	public String getFilterTypeInfo()
	{
		switch(mMultiSelectColumnFilterType)
		{
			case ELEMENT_OF_SET:
				return (mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.ELEMENT_OF_SET));

			case NOT_ELEMENT_OF_SET:
				return (mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.NOT_ELEMENT_OF_SET));

			case SUPERSET:
				return (mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.SUPERSET));

			case SUBSET:
				return (mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.SUBSET));

			case EQUAL_SET:
				return (mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.EQUAL_SET));

			case INTERSECTION_SET:
				return (mBundle.getString("filteredResultSetList.msg.multiSetOperator."	//$NON-NLS-1$
					+ HostedRecipientConditionNode.OperatorType.INTERSECTION_SET));

			default:
				// Filter types not listed above give null.
				return (null);
		}						// end switch
	}							// end method

	/**
	 * @return Returns the selected indices of the topic selection list.
	 */
	public long [] getSelectedMultiEntries()
	{
		// This returns the stored array itself, so changes made by the caller alter this object's
		// state.
		return (mSelectedMultiEntries);
	}

	/** 
	 * Assigns the selected indices of the topic selection list. 
	 *
	 * @param selectedIndices the indices of the selected topics.
	 */
	public void setSelectedMultiEntries(
		long [] selectedIndices)
	{
		// The changed flag is set only when Util.areObjectsEqual reports a difference. The
		// caller's array is then kept as it is.
		if (!Util.areObjectsEqual(
			mSelectedMultiEntries,
			selectedIndices))
		{
			mSelectedMultiEntries = selectedIndices;

			setChanged(true);
		}
	}							// end method
}							// end class
