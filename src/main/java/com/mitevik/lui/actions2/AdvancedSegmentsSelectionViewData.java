/*
 * Holds the state of a dialog that selects segments of a hosted subscriber list and one of three
 * ways to combine them. toView fills the state from an existing condition group. The setters take
 * the posted form strings, and createSegmentsCondition turns the selection back into a
 * SubscribersFilterConditionGroup. ANY maps to OR, ALL maps to AND, and NONE maps to AND with
 * every segment condition negated. toView reverses this mapping and treats any negated member as
 * NONE. Segment sequence numbers travel as decimal strings in option keys and selection arrays.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment.SegmentNoLongerAvailableException;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterBaseSegmentCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup.Operator;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

public class AdvancedSegmentsSelectionViewData extends Struts2ViewData
{
	public enum ConditionsOperator
	{
		ANY, ALL, NONE
	}

	public static final String SESSION_KEY =
		AdvancedSegmentsSelectionViewData.class.getSimpleName() + ".sessionKey";

	private ConditionsOperator mConditionsOperator;
	private Vector<HTMLSelectOption> mAvailableConditionOperators = new Vector<HTMLSelectOption>();
	private Vector<HTMLSelectOption> mAvailableSegments;
	/**
	 * Stays null until toView or setSelectedSegments runs, and getSelectedSegments and
	 * createSegmentsCondition need it set.
	 */
	private Long[] mSelectedSegments;
	private String mTargetGroupFormName;
	private boolean mSettingsAppliedSuccessfully;

	public AdvancedSegmentsSelectionViewData(ResourceBundle pBundle)
	{
		super(pBundle);

		// Adds one option per constant in declaration order, keyed by the constant name, with a
		// label from the bundle key suffixed by that name, such as
		// "editAdvancedSegmentsSelection.msg.operator.NONE".
		for (ConditionsOperator operator : ConditionsOperator.values())
		{
			mAvailableConditionOperators.add(new HTMLSelectOption(operator.toString(), mBundle
				.getString("editAdvancedSegmentsSelection.msg.operator." + operator)));
		}
	}

	public void toView(HostedListBase hostedList,
		SubscribersFilterConditionGroup baseSegmentsCondition, String targetGroupFormName)
	{
		mSettingsAppliedSuccessfully = false;
		mTargetGroupFormName = targetGroupFormName;

		reloadAvailableSegments(hostedList);

		boolean segmentsAreExcluded = false;

		Vector<Long> selectedSegmentsVector = new Vector<Long>();

		// A null group leaves the selection empty and the operator at ANY.
		if (baseSegmentsCondition != null)
		{
			for (SubscribersFilterCondition condition : baseSegmentsCondition)
			{
				// Every member must be a base segment condition, or the cast throws
				// ClassCastException.
				SubscribersFilterBaseSegmentCondition baseSegmentCondition =
					(SubscribersFilterBaseSegmentCondition)condition;
				selectedSegmentsVector.add(baseSegmentCondition.getBaseSegmentSeqNo());
				// A single negated member is enough to select NONE.
				segmentsAreExcluded |= baseSegmentCondition.isNegated();
			}
		}

		mSelectedSegments = selectedSegmentsVector.toArray(new Long[selectedSegmentsVector.size()]);

		// Example: AND with any negated member gives NONE, AND with none negated gives ALL, and OR
		// gives ANY.
		if (segmentsAreExcluded)
		{
			mConditionsOperator = ConditionsOperator.NONE;
		}
		else if (baseSegmentsCondition != null
			&& baseSegmentsCondition.getOperator() == Operator.AND)
		{
			mConditionsOperator = ConditionsOperator.ALL;
		}
		else
		{
			mConditionsOperator = ConditionsOperator.ANY;
		}
	}

	public void reloadAvailableSegments(HostedListBase hostedList)
	{
		mAvailableSegments = new Vector<HTMLSelectOption>();

		for (Iterator<Long> iterator = hostedList.getSubscriberListSegmentSeqNos(); iterator
			.hasNext();)
		{
			long segmentSeqno = iterator.next();
			SubscriberListSegment segment = hostedList.getSubscriberListSegment(segmentSeqno);

			// Sequence numbers whose segment lookup returns null are left out of the choices.
			if (segment != null)
			{
				mAvailableSegments.add(new HTMLSelectOption(String.valueOf(segmentSeqno), segment
					.getFullPathName(hostedList, segmentSeqno)));
			}
		}
	}

	public String getTargetGroupFormName()
	{
		return mTargetGroupFormName;
	}

	public boolean isSettingsAppliedSuccessfully()
	{
		return mSettingsAppliedSuccessfully;
	}

	public void setSettingsAppliedSuccessfully(boolean settingsAppliedSuccessfully)
	{
		mSettingsAppliedSuccessfully = settingsAppliedSuccessfully;
	}

	public Vector<HTMLSelectOption> getAvailableConditionOperators()
	{
		return mAvailableConditionOperators;
	}

	public Vector<HTMLSelectOption> getAvailableSegments()
	{
		return mAvailableSegments;
	}

	public SubscribersFilterConditionGroup createSegmentsCondition(HostedListBase hostedList)
		throws SegmentNoLongerAvailableException
	{
		Operator operator;
		boolean inverse;

		// NONE and ALL both use AND and differ only in the inverse flag set on each segment
		// condition.
		if (mConditionsOperator == ConditionsOperator.NONE)
		{
			operator = Operator.AND;
			inverse = true;
		}
		else if (mConditionsOperator == ConditionsOperator.ALL)
		{
			operator = Operator.AND;
			inverse = false;
		}
		else
		{
			operator = Operator.OR;
			inverse = false;
		}

		SubscribersFilterConditionGroup subscribersFilterConditionGroup =
			new SubscribersFilterConditionGroup(operator,
				HostedUtil.getUserColumnsInfo(hostedList));

		for (long segmentSeqNo : mSelectedSegments)
		{
			SubscriberListSegment segment = hostedList.getSubscriberListSegment(segmentSeqNo);

			// A missing segment that was offered in mAvailableSegments throws with its display
			// name. A missing one that was never offered is skipped and adds no condition.
			if (segment == null)
			{
				for (HTMLSelectOption htmlSelectOption : mAvailableSegments)
				{
					// The key parses back because reloadAvailableSegments wrote it with
					// String.valueOf of the same number.
					if (segmentSeqNo == Long.parseLong(htmlSelectOption.getKey()))
					{
						throw new SegmentNoLongerAvailableException(htmlSelectOption.getDisplayText());
					}
				}
			}

			if (segment != null)
			{
				// Each condition gets the same inverse flag, which toView later reads back through
				// isNegated.
				subscribersFilterConditionGroup.add(new SubscribersFilterBaseSegmentCondition(-1L,
					segmentSeqNo, segment.getFullPathName(hostedList, segmentSeqNo), inverse));
			}
		}

		return subscribersFilterConditionGroup;
	}

	public String getConditionsOperator()
	{
		return mConditionsOperator.toString();
	}

	public void setConditionsOperator(String conditionsOperator)
	{
		// Enum valueOf throws IllegalArgumentException for a name other than ANY, ALL or NONE.
		mConditionsOperator = ConditionsOperator.valueOf(conditionsOperator);
	}

	public void setSelectedSegments(String[] selectedSegments)
	{
		// A non-numeric entry makes Long.parseLong throw NumberFormatException and stops the
		// conversion.
		mSelectedSegments = new Long[selectedSegments.length];

		for (int index = 0; index < selectedSegments.length; index++)
		{
			mSelectedSegments[index] = Long.parseLong(selectedSegments[index]);
		}
	}

	public String[] getSelectedSegments()
	{
		// Needs mSelectedSegments set by toView or setSelectedSegments first.
		String[] selectedSegments = new String[mSelectedSegments.length];

		for (int index = 0; index < mSelectedSegments.length; index++)
		{
			selectedSegments[index] = String.valueOf(mSelectedSegments[index]);
		}

		return selectedSegments;
	}
}
