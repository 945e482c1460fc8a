/*
 * Holds the editable state of one filter condition group for a subscribers-filter dialog: the
 * operator, the ordered list of per-condition view data, the highest condition sequence number
 * issued so far, and the rendered intro message. init must run first, because it creates the
 * condition list that the other list methods and each new condition's constructor read. Conditions
 * are added, deleted and renumbered here, and they draw new sequence numbers from
 * mMaxConditionSeqNo. validateAndApply turns them back into a model group and passes that group to
 * applyToFilterViewData only when no condition reported errors. Subclasses supply the formatting,
 * the column lookups, the time zone and the empty model group to fill.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;

import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public abstract class SubscribersFilterConditionGroupViewData extends Struts2ViewData
{
	/**
	 * Session attribute name for this view data; SubscribersFilterParameterValuesAction returns it
	 * as its model session key.
	 */
	public static final String SESSION_KEY = SubscribersFilterConditionGroupViewData.class.getSimpleName() + ".sessionKey";

	protected SubscribersFilterCreateType mCreateType;

	protected User mCurrentUser;
	protected SubscribersFilterViewData mSubscribersFilterViewData;
	/**
	 * Operator that combines the conditions; init resets it to OR when there is no group, and
	 * setOperator_String replaces it with the submitted operator_String value.
	 */
	protected SubscribersFilterConditionGroup.Operator mOperator = SubscribersFilterConditionGroup.Operator.OR;
	protected Vector<SubscribersFilterConditionViewData> mConditions;
	/**
	 * Highest sequence number issued so far; -1 means none has been issued, so the first
	 * getAndIncrementConditionSeqNo call yields 0.
	 */
	protected long mMaxConditionSeqNo = -1;
	protected String mIntroMessage;
	/**
	 * Index of the condition that a dialog reload targets; the action's reload passes it to
	 * getCondition.
	 */
	protected int mConditionIndex;
	protected boolean mSettingsAppliedSuccessfully;

	protected SubscribersFilterConditionGroupViewData(ResourceBundle bundle, User currentUser, SubscribersFilterViewData subscribersFilterViewData, SubscribersFilterCreateType createType)
	{
		super(bundle);
		mCurrentUser = currentUser;
		mSubscribersFilterViewData = subscribersFilterViewData;
		mCreateType = createType;
	}

	public SubscribersFilterCreateType getCreateType()
	{
		return mCreateType;
	}

	/**
	 * Rebuilds the condition list from scratch, dropping any earlier conditions. The list must
	 * exist before createViewDataForCondition runs, because each condition's constructor takes its
	 * list index from getConditionCount: adding three conditions in turn gives them indices 0, 1
	 * and 2.
	 */
	public void init(SubscribersFilterConditionGroup conditionGroup, long maxConditionSeqNo) throws InternalServerException
	{
		mConditions = new Vector<>();
		if (conditionGroup == null)
		{
			mOperator = SubscribersFilterConditionGroup.Operator.OR;
			// With no group, only segment editing starts with one blank condition; every other
			// create type starts with an empty list.
			if (mCreateType == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT)
			{
				addCondition();
			}
		}
		else
		{
			mOperator = conditionGroup.getOperator();
			for (SubscribersFilterCondition scondition : conditionGroup.getConditions())
				mConditions.add(createViewDataForCondition(scondition));
		}
		mMaxConditionSeqNo = maxConditionSeqNo;
	}

	public void refreshIntroMessage()
	{
		// Builds an HTML select whose option values are the operator enum names that
		// setOperator_String accepts; the option for the current operator is marked selected.
		String operatorMenuHTMLStringIgnored = "<select name=\"operator_String\">"
			+ "<option value=\"OR\"" + (mOperator == SubscribersFilterConditionGroup.Operator.OR ? " selected" : "") + ">" + Util.encodeHTMLString(mBundle.getString("hosted/subscribersList.msg.multiConditionOperatorOr")) + "</option>"
			+ "<option value=\"AND\"" + (mOperator == SubscribersFilterConditionGroup.Operator.AND ? " selected" : "") + ">" + Util.encodeHTMLString(mBundle.getString("hosted/subscribersList.msg.multiConditionOperatorAnd")) + "</option>"
			+ "<option value=\"NOT_OR\"" + (mOperator == SubscribersFilterConditionGroup.Operator.NOT_OR ? " selected" : "") + ">" + Util.encodeHTMLString(mBundle.getString("hosted/subscribersList.msg.multiConditionOperatorNotOr")) + "</option>"
			+ "</select>";
		// The localized intro text is HTML-encoded first and only then has its {0} placeholder
		// replaced, so the select markup goes in unencoded. Hosted lists use the list text,
		// everything else the dataset text.
		if (isHostedList())
			mIntroMessage = Util.replaceStringIgnoreCase(Util.encodeHTMLStringNotNull(mBundle.getString("hosted/subscribersList.msg.filterIntroList")), "{0}", operatorMenuHTMLStringIgnored);
		else
			mIntroMessage = Util.replaceStringIgnoreCase(Util.encodeHTMLStringNotNull(mBundle.getString("hosted/subscribersList.msg.filterIntroDataset")), "{0}", operatorMenuHTMLStringIgnored);
	}

	/**
	 * Returns false when either the selected base segment or the custom search is non-empty and
	 * reports the same time zone settings as the session. Otherwise it returns true only if some
	 * condition was loaded as time-zone relevant, so an empty list yields false.
	 */
	public boolean isTimeZoneProblematic()
	{
		SubscribersFilterConditionGroup baseSegmentCondition = mSubscribersFilterViewData.getSelectedSegmentCondition();
		SubscribersFilterConditionGroup customSearch = mSubscribersFilterViewData.getCustomSearchCondition();
		HttpSession session = mSubscribersFilterViewData.getSession();
		if ((baseSegmentCondition != null && !baseSegmentCondition.isEmpty() && baseSegmentCondition.hasSameTimeZoneSettings(session))
			|| (customSearch != null && !customSearch.isEmpty() && customSearch.hasSameTimeZoneSettings(session)))
			return false;
		for (SubscribersFilterConditionViewData condition : mConditions)
		{
			if (condition.isTimeZoneRelevant())
				return true;
		}
		return false;
	}

	public String getClassForTargetGroupParameters()
	{
		return (isEditingTargetGroupCondition() ? "targetGroupParameter" : "");
	}

	/**
	 * Operator precedence groups this as (not a parameter-values instance AND HRL target group) OR
	 * dataset target group. A dataset target group therefore counts even for
	 * SubscribersFilterParameterValuesViewData, while an HRL target group does not.
	 */
	public boolean isEditingTargetGroupCondition()
	{
		SubscribersFilterCreateType type = mSubscribersFilterViewData.getCreateType();
		return (!(this instanceof SubscribersFilterParameterValuesViewData) && type == SubscribersFilterCreateType.EDIT_HRL_TARGET_GROUP) || type == SubscribersFilterCreateType.EDIT_DATASET_TARGET_GROUP;
	}

	public abstract boolean isFullConditionEditingAllowed();

	public boolean isAddConditionAllowed()
	{
		return true;
	}

	public boolean isDeleteConditionAllowed()
	{
		return true;
	}

	public abstract NumberFormat getNumberFormatter();

	public abstract UserColumnDefinition getUserColumnDefinition(int fieldIndex);

	public abstract LeafThroughListSystemColumn getLeafThroughListSystemColumn(long systemColumnType);

	public abstract String getDayInputFormat();

	public abstract User getCurrentUser();

	public abstract HttpSession getSession();

	public abstract String getSubscribersFilterTimeZoneId();

	public boolean isConditionListWithParameterGroupHeadings()
	{
		return false;
	}

	/**
	 * A null id falls back to GMT; TimeZone.getTimeZone also returns GMT for an id it does not
	 * recognize.
	 */
	public TimeZone getSubscribersFilterTimeZone()
	{
		String subscribersFilterTimeZoneId = getSubscribersFilterTimeZoneId();
		return subscribersFilterTimeZoneId == null ? TimeZone.getTimeZone("GMT") : TimeZone.getTimeZone(subscribersFilterTimeZoneId);
	}

	public abstract Locale getLocale();

	public abstract ZonedDateTime getLatest();

	public abstract ZonedDateTime getEarliest();

	public String getConditionIntro(int conditionIndex)
	{
		return getCondition(conditionIndex).getConditionIntro();
	}

	/**
	 * True for any HostedListBase, and for a ListContainer whose membership area mode is anything
	 * but MULTIPLE; any other hosted object, including null, gives false.
	 */
	public boolean isHostedList()
	{
		HostedObjectBase hostedObject = getHostedObject();
		return (hostedObject instanceof HostedListBase)
			|| (hostedObject instanceof ListContainer && ((ListContainer)hostedObject).getMembershipAreaMode() != MembershipAreaMode.MULTIPLE);
	}

	public abstract boolean isForMailJobDelivery();

	public HostedObjectBase getHostedObject()
	{
		return mSubscribersFilterViewData.getmHostedObject();
	}

	public String getIntroMessage()
	{
		return mIntroMessage;
	}

	public abstract SubscribersFilterConditionViewData createViewDataForCondition(SubscribersFilterCondition condition) throws InternalServerException;

	public String getOperator_String()
	{
		return mOperator.toString();
	}

	/**
	 * Enum.valueOf needs the exact constant name, such as OR, AND or NOT_OR from the intro select;
	 * any other string throws IllegalArgumentException, and null throws NullPointerException.
	 */
	public void setOperator_String(String operatorString)
	{
		mOperator = SubscribersFilterConditionGroup.Operator.valueOf(operatorString);
	}

	/**
	 * Increments before returning, so the value returned is the new maximum: with the field at 5,
	 * the call returns 6 and leaves 6 stored.
	 */
	public long getAndIncrementConditionSeqNo()
	{
		return ++mMaxConditionSeqNo;
	}

	public int getConditionIndex()
	{
		return mConditionIndex;
	}

	public void setConditionIndex(int conditionIndex)
	{
		mConditionIndex = conditionIndex;
	}

	public Vector<SubscribersFilterConditionViewData> getConditions()
	{
		return mConditions;
	}

	public int getConditionCount()
	{
		return mConditions.size();
	}

	public SubscribersFilterConditionViewData getCondition(int conditionIndex)
	{
		return mConditions.get(conditionIndex);
	}

	public void addCondition() throws InternalServerException
	{
		mConditions.add(createViewDataForCondition(null));
	}

	/**
	 * Each condition caches its own list index, which getConditionIntro uses, so the remaining
	 * conditions are renumbered from 0. Deleting index 1 of three conditions moves the former
	 * index 2 to index 1.
	 */
	public void deleteCondition(int conditionIndex)
	{
		mConditions.remove(conditionIndex);
		int conditionListIndex = 0;
		for (SubscribersFilterConditionViewData condition : mConditions)
		{
			condition.setConditionListIndex(conditionListIndex++);
		}
	}

	public boolean isSettingsAppliedSuccessfully()
	{
		return mSettingsAppliedSuccessfully;
	}

	public boolean isBaseSegmentConditionGroup()
	{
		return false;
	}

	public void setSettingsAppliedSuccessfully(boolean settingsAppliedSuccessfully)
	{
		mSettingsAppliedSuccessfully = settingsAppliedSuccessfully;
	}

	abstract void applyToFilterViewData(@NotNull SubscribersFilterConditionGroup conditionGroup, long maxConditionSeqNo);

	@NotNull
	public abstract SubscribersFilterConditionGroup createConditionGroup(@NotNull ZTimeZoneSettings sourceTimeZone);

	/**
	 * Converts every condition even after one fails, so all validation errors are returned
	 * together; the model group is applied only when that list is empty.
	 */
	public Vector<ZErrorInfo> validateAndApply(@NotNull ZTimeZoneSettings sourceTimeZone) throws InternalServerException, ActionException, InvalidUsageException
	{
		Vector<ZErrorInfo> errors = new Vector<>();
		SubscribersFilterConditionGroup conditionGroup = createConditionGroup(sourceTimeZone);
		for (int conditionIndex = 0; conditionIndex < mConditions.size(); conditionIndex++)
		{
			SubscribersFilterConditionViewData conditionViewData = mConditions.get(conditionIndex);
			try
			{
				SubscribersFilterCondition condition = conditionViewData.viewToModel(conditionIndex);
				conditionGroup.add(condition);
			}
			catch (SubscribersFilterConditionViewData.ValidationErrorsException ex)
			{
				errors.addAll(ex.mErrors);
			}
			catch (SubscriberListSegment.SegmentNoLongerAvailableException ex)
			{
				errors.add(new ZErrorInfo("recipients/simpleHosted.err.segmentDeletedUnexpectedly"));
			}
		}

		if (errors.isEmpty())
		{
			// Segment editing refuses an empty group: it returns a separate one-error vector and
			// leaves the filter view data and the applied flag untouched.
			if (mCreateType == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT
				&& conditionGroup.isEmpty(mSubscribersFilterViewData.getInfoAboutUserColumns()))
			{
				Vector<ZErrorInfo> errorsOfSegmentValue = new Vector<>();
				errorsOfSegmentValue.add(new ZErrorInfo("filteredResultSetList.err.emptyListOfConditions"));
				return errorsOfSegmentValue;
			}

			applyToFilterViewData(conditionGroup, mMaxConditionSeqNo);
			setSettingsAppliedSuccessfully(true);
		}

		return errors;
	}

	public boolean isChanged()
	{
		for (SubscribersFilterConditionViewData condition : mConditions)
		{
			if (condition.isChanged())
				return true;
		}
		return false;
	}

	public void resetChangedFlag()
	{
		for (SubscribersFilterConditionViewData condition : mConditions)
		{
			condition.setChanged(false);
		}
	}
}
