package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.IncompatibleOrMissingSourceJobException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorDate;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.ColumnValueComparisonConditionBase;
import com.mitevik.lui.model.v06.ComparisonOperator;
import com.mitevik.lui.model.v06.HostedRecipientDayOrTimeFilteringUnitType;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientFieldValueCondition;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBoolean;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamDBSelectionListMultiValueV2;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionFormulaOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionGroup;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Function;

import javax.servlet.http.HttpSession;

/**
 * Set of filter conditions combined by one operator. Being a condition itself, a group can be
 * nested in another group. The Collection methods expose only its direct conditions.
 */
public class SubscribersFilterConditionGroup
	implements SubscribersFilterCondition, Collection<SubscribersFilterCondition>
{
	// -----------------------------------------------------------------------------------------------------------------------
	//  CONSTANTS
	// -----------------------------------------------------------------------------------------------------------------------

	private static final long serialVersionUID = 454497259893449088L;

	// -----------------------------------------------------------------------------------------------------------------------
	//  INSTANCE VARIABLES
	// -----------------------------------------------------------------------------------------------------------------------

	protected Operator mOperator;
	/**
	 * Direct children in evaluation order; entries may be nested groups. The lookups below return
	 * the first match in this order.
	 */
	protected Vector<SubscribersFilterCondition> mConditions;
	/**
	 * Column set that the conditions' user column indexes refer to. The compatibility checks
	 * replace it when columns have moved.
	 */
	protected ZUserColumnsInfo mInfoAboutFullUserColumns;

	// Based on Java time zone ID.
	protected String mTimeZoneId;

	/**
	 * Largest condition seq no assigned in this group, starting at -1. add() does not raise it.
	 * The field-value conversion constructor draws seq nos from it, and the copy constructor
	 * carries it over.
	 */
	protected long mMaxConditionSeqNo = -1;

	/**
	 * Whether or not the week is considered to begin on Sunday; if false, weeks start on Monday.
	 */
	protected boolean mSundayFirstDayOfWeek;

	// -----------------------------------------------------------------------------------------------------------------------
	//  CONSTRUCTION
	// -----------------------------------------------------------------------------------------------------------------------

	/**
	 * Creates an empty group without operator.
	 */
	private SubscribersFilterConditionGroup()
	{
		this.mConditions = new Vector<>();
	}

	/**
	 * Creates condition group with specified initial operator.
	 *
	 * @param pOperator initial operator
	 * @param pInfoAboutFullUserColumns full user columns definition for the hosted object and time of this definition
	 * @param pCondition first condition to be contained by this new group
	 */
	public SubscribersFilterConditionGroup(
		final Operator pOperator,
		final ZUserColumnsInfo pInfoAboutFullUserColumns,
		final SubscribersFilterCondition pCondition)
	{
		this(pOperator, pInfoAboutFullUserColumns);

		// The condition may be dropped by add() if it is null or an empty group.
		add(pCondition);
	}

	/**
	 * Creates condition group with specified initial operator.
	 *
	 * @param pOperator initial operator
	 * @param pInfoAboutFullUserColumns full user columns definition for the hosted object and time of this definition
	 */
	public SubscribersFilterConditionGroup(
		final Operator pOperator,
		final ZUserColumnsInfo pInfoAboutFullUserColumns)
	{
		this(pOperator, pInfoAboutFullUserColumns, new ZTimeZoneSettings());
	}

	/**
	 * Creates condition group with specified initial operator, using user time zone
	 * preferences from HTTP session.
	 *
	 * @param pOperator initial operator
	 * @param pInfoAboutFullUserColumns full user columns definition for the hosted object and time of this definition
	 * @param pSession HTTP session with user time zone preferences
	 */
	public SubscribersFilterConditionGroup(
		final Operator pOperator,
		final ZUserColumnsInfo pInfoAboutFullUserColumns,
		final HttpSession pSession)
	{
		this(pOperator, pInfoAboutFullUserColumns, new ZTimeZoneSettings(pSession));
	}

	/**
	 * Creates condition group with specified initial operator and time zone settings
	 * preferences.
	 *
	 * @param pOperator initial operator
	 * @param pInfoAboutFullUserColumns full user columns definition for the hosted object and time of this definition
	 * @param pTimeZoneSettings time zone settings
	 */
	public SubscribersFilterConditionGroup(
		final Operator pOperator,
		final ZUserColumnsInfo pInfoAboutFullUserColumns,
		@NotNull
		final ZTimeZoneSettings pTimeZoneSettings)
	{
		this(
			pOperator,
			pInfoAboutFullUserColumns,
			pTimeZoneSettings.mTimeZoneId,
			pTimeZoneSettings.mSundayFirstDayOfWeek);
	}

	/**
	 * Creates condition group with specified initial operator, time zone ID and day of week
	 * display settings.
	 *
	 * @param pOperator initial operator
	 * @param pInfoAboutFullUserColumns full user columns definition for the hosted object and time of this definition
	 * @param pTimeZoneId Java time zone ID
	 * @param pSundayFirstDayOfWeek if true, first day of week is Sunday, otherwise Monday
	 */
	public SubscribersFilterConditionGroup(
		final Operator pOperator,
		final ZUserColumnsInfo pInfoAboutFullUserColumns,
		final String pTimeZoneId,
		final boolean pSundayFirstDayOfWeek)
	{
		this(pOperator);

		this.mInfoAboutFullUserColumns = pInfoAboutFullUserColumns;
		this.mTimeZoneId = pTimeZoneId;
		this.mSundayFirstDayOfWeek = pSundayFirstDayOfWeek;
	}

	/**
	 * Creates condition group with specified initial operator
	 * @param pOperator initial operator
	 */
	public SubscribersFilterConditionGroup(final Operator pOperator)
	{
		mOperator = pOperator;
		this.mConditions = new Vector<>();
	}

	/**
	 * Builds a one-condition wrapper. The operator stays null, which tree building tolerates only
	 * because a single condition skips the operator switch.
	 */
	private SubscribersFilterConditionGroup(
		final SubscribersFilterCondition pCondition,
		final ZUserColumnsInfo pInfoAboutFullUserColumns)
	{
		this();

		this.mInfoAboutFullUserColumns = pInfoAboutFullUserColumns;
		mConditions.add(pCondition);
	}

	/**
	 * Conditions are cloned one by one, null entries are kept as null, and column info is cloned
	 * only when present.
	 */
	protected SubscribersFilterConditionGroup(final SubscribersFilterConditionGroup pOther)
	{
		this();

		this.mOperator = pOther.mOperator;
		if (pOther.mInfoAboutFullUserColumns != null)
			this.mInfoAboutFullUserColumns = pOther.mInfoAboutFullUserColumns.clone();
		this.mTimeZoneId = pOther.mTimeZoneId;
		this.mSundayFirstDayOfWeek = pOther.mSundayFirstDayOfWeek;

		cloneConditions(pOther);

		// The seq no counter is copied, so conditions added to the copy get seq nos continuing
		// from the original's.
		this.mMaxConditionSeqNo = pOther.mMaxConditionSeqNo;
	}

	protected void cloneConditions(final SubscribersFilterConditionGroup pOther)
	{
		for (final SubscribersFilterCondition entry : pOther.mConditions)
		{
			if (entry == null)
				mConditions.add(null);
			else
				this.mConditions.add((SubscribersFilterCondition) entry.clone());
		}
	}

	@Override
	public SubscribersFilterConditionGroup clone()
	{
		return new SubscribersFilterConditionGroup(this);
	}

	@Override
	public boolean isAllowedAfterHostedObjectCopy(@NotNull HostedObjectBase pTarget)
	{
		for (SubscribersFilterCondition c : mConditions)
			if (!c.isAllowedAfterHostedObjectCopy(pTarget))
				return false;
		return true;
	}

	@Nullable
	public SubscribersFilterConditionGroup expand(
		final HostedObjectBase pHostedObject)
	{
		// A group holding only a base segment condition is replaced by that segment's expanded
		// conditions instead of being wrapped.
		if (mConditions.size() == 1 &&
			mConditions.firstElement() instanceof SubscribersFilterBaseSegmentCondition)
		{
			final SubscribersFilterBaseSegmentCondition condition2 =
				(SubscribersFilterBaseSegmentCondition)mConditions.firstElement();
			final SubscriberListSegment subscriberListSegment =
				((HostedListBase) pHostedObject).getSubscriberListSegment(condition2.getBaseSegmentSeqNo());
			if (subscriberListSegment == null)
			{
				// underlying subscriber list segment was deleted
				return null;
			}
			final SubscribersFilterConditionGroup conditionGroup =
				subscriberListSegment.getConditions().expand(pHostedObject);
			if (conditionGroup == null)
			{
				// expansion of the underlying condition was unsuccessful because of some issue - fail
				return null;
			}
			if (condition2.isNegated())
			{
				// must apply negation
				final SubscribersFilterConditionGroup wrapper =
					new SubscribersFilterConditionGroup(
						new SubscribersFilterConditionNegationWrapper(conditionGroup),
						mInfoAboutFullUserColumns.clone());
				wrapper.mTimeZoneId = mTimeZoneId;
				wrapper.mSundayFirstDayOfWeek = mSundayFirstDayOfWeek;
				return wrapper;
			}
			return conditionGroup;
		}

		else
		{
			final SubscribersFilterConditionGroup expandedSfcg =
				new SubscribersFilterConditionGroup(mOperator, mInfoAboutFullUserColumns.clone());
			expandedSfcg.mTimeZoneId = mTimeZoneId;
			expandedSfcg.mSundayFirstDayOfWeek = mSundayFirstDayOfWeek;

			// Rebuilds the group in order. Base segment references are replaced by their expanded
			// conditions, nested groups are expanded recursively, and other conditions are cloned.
			// add() skips parts that isEmpty judges empty.
			for (final SubscribersFilterCondition sfc : mConditions)
			{
				if (sfc instanceof SubscribersFilterBaseSegmentCondition)
				{
					SubscribersFilterBaseSegmentCondition condition2 = (SubscribersFilterBaseSegmentCondition) sfc;
					SubscriberListSegment subscriberListSegment =
						((HostedListBase) pHostedObject).getSubscriberListSegment(condition2.getBaseSegmentSeqNo());
					if (subscriberListSegment == null)
					{
						// underlying subscriber list segment was deleted
						return null;
					}
					SubscribersFilterConditionGroup conditionGroup = subscriberListSegment.getConditions().expand(pHostedObject);
					if (conditionGroup == null)
					{
						// expansion of the underlying condition was unsuccessful because of some issue - fail
						return null;
					}
					if (condition2.isNegated())
					{
						// must apply negation
						expandedSfcg.add(new SubscribersFilterConditionNegationWrapper(conditionGroup));
					}
					else
					{
						expandedSfcg.add(conditionGroup);
					}
				}
				else
				if (sfc instanceof SubscribersFilterConditionGroup)
				{
					final SubscribersFilterConditionGroup subExpanded = ((SubscribersFilterConditionGroup) sfc).expand(pHostedObject);
					if (subExpanded == null)
					{
						return null;
					}
					expandedSfcg.add(subExpanded);
				}
				else
				{
					expandedSfcg.add((SubscribersFilterCondition)sfc.clone());
				}
			}

			return expandedSfcg;
		}
	}

	/**
	 * Collects direct and nested references only; it does not follow references into the
	 * referenced segments.
	 */
	public TreeSet<Long> getBaseSegmentSeqNos()
	{
		final TreeSet<Long> treeSet = new TreeSet<>();
		mConditions.forEach(
			pSubscribersFilterCondition -> {

				if (pSubscribersFilterCondition instanceof SubscribersFilterBaseSegmentCondition)
				{
					final SubscribersFilterBaseSegmentCondition condition2 = (SubscribersFilterBaseSegmentCondition) pSubscribersFilterCondition;
					treeSet.add(condition2.getBaseSegmentSeqNo());
				}
				else
				if (pSubscribersFilterCondition instanceof SubscribersFilterConditionGroup)
				{
					treeSet.addAll(((SubscribersFilterConditionGroup) pSubscribersFilterCondition).getBaseSegmentSeqNos());
				}
			});
		return treeSet;
	}

	/**
	 * Checks all job references in this condition group and its descendants against
	 * source job settings.
	 *
	 * @param pConn database connection
	 * @param pForPreview flag passed on to job-related and base segment conditions
	 * @param pHostedObject hosted object containing this condition and segment list definitions
	 * referenced in the segments list conditions.
	 * @exception InternalServerException there was a technical error, like database failure
	 * @exception SourceOfFollowUpJobWasDeletedException source of follow-up job was deleted from job list
	 * @exception UrlRefNotFoundInSourceOfFollowUpJobException source of follow-up job does not have this tracked link
	 * @exception SourceOfFollowUpJobYetUndeliveredException source of follow-up job has not yet been delivered
	 * @exception SourceOfFollowUpJobNotPersonallyTrackedException source of follow-up job is not personally tracked
	 * @exception TrackedLinkNotFoundInSourceOfFollowUpJobException source of follow-up job does not have this tracked link in any form
	 * @exception SourceOfFollowUpJobNotSentToSameDatasetException source of follow-up job was not sent to the same dataset as containing list
	 * @exception SegmentNoLongerAvailableException segment containing a base segment condition no longer exist
	 */
	public void verifyAndPrepareForDelivery(
		final Connection pConn,
		final boolean pForPreview,
		final HostedObjectBase pHostedObject)
	throws
	InternalServerException,
	SourceOfFollowUpJobWasDeletedException,
	UrlRefNotFoundInSourceOfFollowUpJobException,
	SourceOfFollowUpJobYetUndeliveredException,
	SourceOfFollowUpJobNotPersonallyTrackedException,
	TrackedLinkNotFoundInSourceOfFollowUpJobException,
	SourceOfFollowUpJobNotSentToSameDatasetException,
	SubscriberListSegment.SegmentNoLongerAvailableException
	{
		try (final ConnectionGetter cg = new ConnectionGetter(pConn))
		{
			// Conditions are checked in order, and the first exception stops the remaining checks.
			// Database errors become InternalServerException.
			for (SubscribersFilterCondition condition : mConditions)
			{
				if (condition instanceof SubscribersFilterConditionGroup)
				{
					((SubscribersFilterConditionGroup) condition).verifyAndPrepareForDelivery(
						cg.mConn,
						pForPreview,
						pHostedObject);
				}
				else
				if (condition instanceof SubscribersFilterConditionJobDeliveryRelated)
				{
					((SubscribersFilterConditionJobDeliveryRelated) condition).verifyAndPrepareForDelivery(
						cg.mConn,
						pForPreview);
				}
				else
				if (condition instanceof SubscribersFilterBaseSegmentCondition)
				{
					((SubscribersFilterBaseSegmentCondition) condition).verifyAndPrepareForDelivery(
						cg.mConn,
						pForPreview,
						pHostedObject);
				}
			}
		}
		catch (final SQLException e)
		{
			// The SQLException is kept as the cause.
			throw new InternalServerException("Unable to check condition compatibility", e);
		}
	}

	public void prepareBaseSegmentLiveCondition(
		final HostedObjectBase pHostedObject)
		throws SubscriberListSegment.SegmentNoLongerAvailableException
	{
		for (SubscribersFilterCondition condition : mConditions)
		{
			if (condition instanceof SubscribersFilterConditionGroup)
			{
				((SubscribersFilterConditionGroup) condition).prepareBaseSegmentLiveCondition(pHostedObject);
			}
			else
			if (condition instanceof SubscribersFilterBaseSegmentCondition)
			{
				((SubscribersFilterBaseSegmentCondition) condition).prepareBaseSegmentLiveCondition(pHostedObject);
			}
		}
	}

	public void replaceSourceJob(
		final String pOldJobID,
		final MailJob pNewSourceJob,
		final HostedObjectBase pHostedObject)
	{
		for (SubscribersFilterCondition condition : mConditions)
		{
			if (condition instanceof SubscribersFilterBaseSegmentCondition)
			{
				final SubscribersFilterBaseSegmentCondition segmentCondition = (SubscribersFilterBaseSegmentCondition) condition;
				final HostedListBase hostedList = (HostedListBase) pHostedObject;
				final long seqNo = segmentCondition.getBaseSegmentSeqNo();
				// A null hosted object skips segment references. Otherwise the referenced
				// segment's conditions are changed in place.
				final SubscriberListSegment baseSegment = (hostedList == null) ? null : hostedList.getSubscriberListSegment(seqNo);
				if (baseSegment != null)
				{
					baseSegment.getConditions().replaceSourceJob(pOldJobID, pNewSourceJob, hostedList);
				}
			}
			else
			if (condition instanceof SubscribersFilterConditionJobDeliveryRelated)
			{
				final SubscribersFilterConditionJobDeliveryRelated jobCondition = (SubscribersFilterConditionJobDeliveryRelated)condition;
				// Only conditions whose job ID equals the old ID are changed. pOldJobID must not
				// be null.
				if (pOldJobID.equals(jobCondition.getJobID()))
				{
					jobCondition.replaceSourceJob(pOldJobID, pNewSourceJob);
				}
			}
			else
			if (condition instanceof SubscribersFilterConditionGroup)
			{
				((SubscribersFilterConditionGroup) condition).replaceSourceJob(
					pOldJobID,
					pNewSourceJob,
					pHostedObject);
			}
		}
	}

	@NotNull
	public TreeSet<String> getSourceJobIDs(@Nullable HostedObjectBase pHostedObject)
	{
		final TreeSet<String> treeSet = new TreeSet<>();
		for (SubscribersFilterCondition condition : mConditions)
		{
			if (condition instanceof SubscribersFilterBaseSegmentCondition)
			{
				final SubscribersFilterBaseSegmentCondition segmentCondition = (SubscribersFilterBaseSegmentCondition) condition;
				final HostedListBase hostedList = (HostedListBase) pHostedObject;
				final long seqNo = segmentCondition.getBaseSegmentSeqNo();
				final SubscriberListSegment baseSegment = (hostedList == null) ? null : hostedList.getSubscriberListSegment(seqNo);
				if (baseSegment != null)
				{
					treeSet.addAll(baseSegment.getConditions().getSourceJobIDs(hostedList));
				}
			}
			else
			if (condition instanceof SubscribersFilterConditionJobDeliveryRelated)
			{
				final SubscribersFilterConditionJobDeliveryRelated jobCondition = (SubscribersFilterConditionJobDeliveryRelated)condition;
				// Conditions without a job ID contribute nothing.
				if (jobCondition.getJobID() != null)
				{
					treeSet.add(jobCondition.getJobID());
				}
			}
			else
			if (condition instanceof SubscribersFilterConditionGroup)
			{
				treeSet.addAll(((SubscribersFilterConditionGroup) condition).getSourceJobIDs(pHostedObject));
			}
		}
		return treeSet;
	}

	/**
	 * Returns the first subscriber list segment condition referring to the segment with the given seq no.
	 *
	 * @param pBaseSegmentSeqNo seq no of the segment
	 * @return null if no such condition; otherwise first subscriber list segment condition referring to the segment with
	 *   the given seq no.
	 */
	@Override
	public SubscribersFilterBaseSegmentCondition getSegmentConditionReferringToGivenBaseSegment(
		final long pBaseSegmentSeqNo)
	{
		for (final SubscribersFilterCondition c : this)
		{
			final SubscribersFilterBaseSegmentCondition segmentCondition =
				c.getSegmentConditionReferringToGivenBaseSegment(pBaseSegmentSeqNo);
			if (segmentCondition != null)
				return segmentCondition;
		}
		return null;
	}

	public TreeMap<Long, SubscriberListSegment> getIncompatibleBaseSegments(
		final HostedListBase pHolder,
		final long pSeqNo)
	throws InternalServerException
	{
		final TreeMap<Long, SubscriberListSegment> result = new TreeMap<>();
		collectIncompatibleBaseSegments(pHolder, result, pSeqNo);
		return result;
	}

	private void collectIncompatibleBaseSegments(
		final HostedListBase pHolder,
		final TreeMap<Long, SubscriberListSegment> pAccumulatedBaseSegments,
		final long pContainingConditionSeqNo)
	throws InternalServerException
	{
		// Each call re-runs the full compatibility check on this group. The saver stores the
		// holder and logs when moved columns were adapted. Recursion into nested groups repeats
		// the check for the same containing seq no, and the map keeps one entry per seq no.
		final SubscriberListSegment containingConditionSegment = pHolder.getSubscriberListSegment(pContainingConditionSeqNo);
		// check the containing segment's own conditions first
		if (containingConditionSegment != null &&
			verifyCompatibilityAndRepairIfPossible(
			pHolder,
			() ->
			{
				pHolder.store();
				LUIMain.sLogger.log(pHolder, "Segment \"" +
					containingConditionSegment.getFullPathName(pHolder, pContainingConditionSeqNo) +
					"\": condition adapted to moved user columns, changes stored");
			}) != null)
		{
			pAccumulatedBaseSegments.put(pContainingConditionSeqNo, containingConditionSegment);
		}

		for (SubscribersFilterCondition condition : mConditions)
		{
			if (condition instanceof SubscribersFilterConditionGroup)
			{
				((SubscribersFilterConditionGroup) condition).collectIncompatibleBaseSegments(
					pHolder,
					pAccumulatedBaseSegments,
					pContainingConditionSeqNo);
			}
			else
			{
				final long baseSegmentSeqNo = condition.getBaseSegmentSeqNo();
				if (baseSegmentSeqNo > -1)
				{
					final SubscriberListSegment baseSegment = pHolder.getSubscriberListSegment(baseSegmentSeqNo);
					// Segments referenced directly or from nested groups count as incompatible
					// when their own check fails. A missing segment is skipped.
					if (baseSegment != null &&
						!baseSegment.checkCompatibilityAndRepairIfPossible(pHolder, baseSegmentSeqNo))
					{
						pAccumulatedBaseSegments.put(baseSegmentSeqNo, baseSegment);
					}
				}
			}
		}
	}

	@Override
	public boolean isEmpty()
	{
		return isEmpty(mInfoAboutFullUserColumns);
	}

	public boolean isEmpty(
		final ZUserColumnsInfo pInfoAboutFullUserColumns)
	{
		// Without column info every group counts as empty, even if it holds conditions.
		if (pInfoAboutFullUserColumns == null ||
			pInfoAboutFullUserColumns.mUserColumns == null)
		{
			return true;
		}
		// A group is non-empty if any condition belongs to a system column, or to a user column
		// still in the given info, or is a base segment condition, or is a non-empty nested group.
		// Other conditions alone leave it empty.
		for (final LeafThroughListSystemColumn ltlsc : LeafThroughListSystemColumn.values())
		{
			if (getConditionForLeafThroughListSystemColumn(ltlsc) != null)
				return false;
		}
		for (final Iterator<UserColumnDefinition> it = pInfoAboutFullUserColumns.mUserColumns.iteratorAll(); it.hasNext(); )
		{
			if (getCondition(it.next(), pInfoAboutFullUserColumns.mLatestTimeStamp) != null)
				return false;
		}
		for (final SubscribersFilterCondition cc : mConditions)
		{
			if (cc instanceof SubscribersFilterBaseSegmentCondition)
				return false;
			if (cc instanceof SubscribersFilterConditionGroup)
				if (!((SubscribersFilterConditionGroup) cc).isEmpty(pInfoAboutFullUserColumns))
					return false;
		}
		return true;
	}

	public SubscribersFilterCondition getCondition(
		final UserColumnDefinition pUserColumn,
		final long pLatestTimeStamp)
	{
		if (mInfoAboutFullUserColumns == null || mInfoAboutFullUserColumns.mUserColumns == null)
			return null;

		final int userColumnIndex = mInfoAboutFullUserColumns.mUserColumns.indexOfAll(pUserColumn.getmName());
		if (userColumnIndex == -1)
			return null;
		// When the column info versions differ, the condition only counts if the column's
		// definition is unchanged apart from the ignored attributes.
		if (mInfoAboutFullUserColumns.mLatestTimeStamp != pLatestTimeStamp &&
			!pUserColumn.equalsIgnoreAttributes(
				mInfoAboutFullUserColumns.mUserColumns.getByName(pUserColumn.getmName()),
				ZUserColumnsInfo.ATTRIBUTES_TO_IGNORE))
			return null;

		return getConditionForUserColumn(userColumnIndex);
	}

	@Override
	public LeafThroughListSystemColumn getLeafThroughListSystemColumn()
	{
		for (final SubscribersFilterCondition cc : mConditions)
		{
			final LeafThroughListSystemColumn ltlsc = cc.getLeafThroughListSystemColumn();
			if (ltlsc != null)
				return ltlsc;
		}
		return null;
	}

	@Override
	public int getUserColumnIndex()
	{
		for (final SubscribersFilterCondition cc : mConditions)
		{
			final int idx = cc.getUserColumnIndex();
			if (idx != -1)
				return idx;
		}
		return -1;
	}

	@Override
	public void updateColumnIndexAfterMove(final int pNewUserColumnIndex)
	{
		for (final SubscribersFilterCondition cc : mConditions)
		{
			// Every direct condition receives the same index, and nested groups pass it on to all
			// of theirs.
			cc.updateColumnIndexAfterMove(pNewUserColumnIndex);
		}
	}

	/**
	 * Returns seq no of the first subscribers list segment referenced by a condition in this group,
	 * or -1 if there is none.
	 */
	@Override
	public long getBaseSegmentSeqNo()
	{
		for (final SubscribersFilterCondition cc : mConditions)
		{
			final long segSeqNo = cc.getBaseSegmentSeqNo();
			if (segSeqNo != -1)
				return segSeqNo;
		}
		return -1;
	}

	public SubscribersFilterCondition getConditionForUserColumn(
		final int pUserColumnIndex)
	{
		for (final SubscribersFilterCondition cc : mConditions)
		{
			if (cc.getUserColumnIndex() == pUserColumnIndex)
				return cc;
		}
		return null;
	}

	public SubscribersFilterCondition getConditionForLeafThroughListSystemColumn(
		final LeafThroughListSystemColumn pLeafThroughListSystemColumn)
	{
		for (final SubscribersFilterCondition cc : mConditions)
		{
			if (cc.getLeafThroughListSystemColumn() == pLeafThroughListSystemColumn)
				return cc;
		}
		return null;
	}

	/**
	 * Returns the subscriber list segment condition of this group for the given seq no.
	 */
	public SubscribersFilterCondition getConditionForBaseSegmentSeqNo(
		final long pBaseSegmentSeqNo)
	{
		for (final SubscribersFilterCondition cc : mConditions)
		{
			if (cc instanceof SubscribersFilterBaseSegmentCondition &&
				cc.getBaseSegmentSeqNo() == pBaseSegmentSeqNo)
			{
				return cc;
			}
		}
		return null;
	}

	/**
	 * A user column index takes precedence over the system column. Only the first matching
	 * condition is removed, and with index -1 and no system column nothing happens.
	 */
	public void removeCondition(
		final int pUserColumnIndex,
		final LeafThroughListSystemColumn pLeafThroughListSystemColumn)
	{
		if (pUserColumnIndex > -1)
		{
			SubscribersFilterCondition conditionToDelete = null;
			for (final SubscribersFilterCondition cc : mConditions)
			{
				if (cc.getUserColumnIndex() == pUserColumnIndex)
				{
					conditionToDelete = cc;
					break;
				}
			}
			if (conditionToDelete != null)
				mConditions.remove(conditionToDelete);
		}
		else if (pLeafThroughListSystemColumn != null)
		{
			SubscribersFilterCondition conditionToDelete = null;
			for (final SubscribersFilterCondition cc : mConditions)
			{
				if (cc.getLeafThroughListSystemColumn() == pLeafThroughListSystemColumn)
				{
					conditionToDelete = cc;
					break;
				}
			}
			if (conditionToDelete != null)
				mConditions.remove(conditionToDelete);
		}
	}

	public void setCondition(final SubscribersFilterCondition pCondition)
	{
		// Replaces any existing condition for the same user column or system column before
		// appending. The new condition goes to the end, not into the old position.
		removeCondition(pCondition.getUserColumnIndex(), pCondition.getLeafThroughListSystemColumn());
		this.add(pCondition);
	}

	/**
	 * Checks whether conditions in this group are compatible with current user columns.
	 * If user columns have moved, column references in the conditions are updated and
	 * pSaver is run.
	 *
	 * @param pHostedObject hosted object containing this condition and segment list definitions
	 * referenced in the segments list conditions.
	 * @param pSaver code to be invoked after changes have been made
	 * @return either null if everything is OK, or error message codes which indicates some
	 * reasons of incompatibility
	 * @throws InternalServerException there was a technical error
	 */
	public ZErrorInfo verifyCompatibilityAndRepairIfPossible(
		final HostedObjectBase pHostedObject,
		final RunnableXA pSaver)
	throws InternalServerException
	{
		// Non-list hosted objects get a lookup that returns null for every seq no, so any base
		// segment reference there reports the segment as deleted.
		return verifyCompatibilityAndRepairIfPossible(
			pHostedObject instanceof HostedListBase
				? ((HostedListBase) pHostedObject)::getSubscriberListSegment
				: l -> null,
			pHostedObject.getListContainer().getMembershipAreaMode(),
			HostedUtil.getUserColumnsInfo(pHostedObject),
			pSaver,
			new Integer[mInfoAboutFullUserColumns == null ? 0 : mInfoAboutFullUserColumns.mUserColumns.sizeOfAll()],
			false);
	}

	/**
	 * Checks whether conditions in this group are compatible with the given user columns.
	 *
	 * @param pSegments map of all subscriber list segments contained in the list
	 * @param pListContainerMembershipAreaMode membership area mode of the list container
	 * @param pInfoAboutFullUserColumns full user columns to check against current column references
	 * @return either null if everything is OK, or error message codes which indicates some
	 * reasons of incompatibility
	 * @throws InternalServerException there was a technical error
	 */
	public ZErrorInfo verifyCompatibilityAndRepairIfPossible(
		@NotNull final HashMap<Long, SubscriberListSegment> pSegments,
		@NotNull final MembershipAreaMode pListContainerMembershipAreaMode,
		@NotNull final ZUserColumnsInfo pInfoAboutFullUserColumns)
	throws InternalServerException
	{
		// Runs with a no-op saver, so moved columns are rewritten in memory but nothing is stored.
		return verifyCompatibilityAndRepairIfPossible(((pSegments)::get), pListContainerMembershipAreaMode, pInfoAboutFullUserColumns,
			() -> {}, new Integer[mInfoAboutFullUserColumns == null ? 0 : mInfoAboutFullUserColumns.mUserColumns.sizeOfAll()], false);
	}

	public boolean areAllBaseSegmentsValid(final Vector<Long> pInvalidSegmentSeqNos)
	{
		for (final SubscribersFilterCondition cc : mConditions)
		{
			if (cc instanceof SubscribersFilterConditionGroup)
			{
				if (!((SubscribersFilterConditionGroup) cc).areAllBaseSegmentsValid(pInvalidSegmentSeqNos))
					return false;
			}
			else
			{
				final long segSeqNo = cc.getBaseSegmentSeqNo();
				// Nested groups are checked, but references are not followed into the segments
				// themselves.
				if (segSeqNo != -1 && pInvalidSegmentSeqNos.contains(segSeqNo))
					return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether conditions in this group are compatible with current user columns and collects new values for column references.
	 *
	 * @param pGetSegment lookup of subscriber list segments contained in the list by seq no
	 * @param pListContainerMembershipAreaMode membership area mode of the list container
	 * @param pInfoAboutFullUserColumns full user columns to be checked for current definition
	 * @param pSaverAfterFix code to be invoked after conditions with updated user column indexes are ready to be stored
	 * @param pNewUserColumnIndexes array with new column index for each old (this group) column index
	 * @param pBelowTopLevel is this conditions group deeper than top level in list definition? nested groups
	 * neither update indexes nor run the saver
	 * @return either null if everything is OK, or error message codes which indicates some
	 * reasons of incompatibility
	 * @throws InternalServerException there was a technical error
	 */
	private ZErrorInfo verifyCompatibilityAndRepairIfPossible(
		@NotNull final Function<Long, SubscriberListSegment> pGetSegment,
		@NotNull final MembershipAreaMode pListContainerMembershipAreaMode,
		@NotNull final ZUserColumnsInfo pInfoAboutFullUserColumns,
		@NotNull final RunnableXA pSaverAfterFix,
		@NotNull final Integer[] pNewUserColumnIndexes,
		final boolean pBelowTopLevel)
	throws InternalServerException
	{
		// Nested groups are checked first with pBelowTopLevel true. They record moved columns in
		// the shared array but leave their index updates to the top level. Each referenced
		// segment's conditions are checked as a top level of their own and run the saver
		// themselves. The first incompatibility found stops the whole check.
		for (final SubscribersFilterCondition cc : mConditions)
		{
			if (cc instanceof SubscribersFilterConditionGroup)
			{
				final ZErrorInfo reasonOfIncompatibility =
					((SubscribersFilterConditionGroup) cc).verifyCompatibilityAndRepairIfPossible(
						pGetSegment,
						pListContainerMembershipAreaMode,
						pInfoAboutFullUserColumns,
						pSaverAfterFix,
						pNewUserColumnIndexes,
						true);
				if (reasonOfIncompatibility != null)
					return reasonOfIncompatibility;
			}

			final int userColumnIndex = cc.getUserColumnIndex();
			if (userColumnIndex > -1)
			{
				// The condition's index refers to this group's current column info, and the column
				// is located in the new info by name. A missing column, or one that differs beyond
				// the ignored attributes, makes the condition incompatible.
				final UserColumnDefinition condColumn = mInfoAboutFullUserColumns.mUserColumns.getFromAll(userColumnIndex);
				final int newUserColumnIndex = pInfoAboutFullUserColumns.mUserColumns.indexOfAll(condColumn.getmName());
				final UserColumnDefinition newUserColumn = newUserColumnIndex == -1 ? null : pInfoAboutFullUserColumns.mUserColumns.getFromAll(newUserColumnIndex);
				if (newUserColumn == null ||
					!newUserColumn.equalsIgnoreAttributes(
						condColumn,
						ZUserColumnsInfo.ATTRIBUTES_TO_IGNORE))
				{
					// The message key depends on whether the list container uses a single
					// membership area.
					return new ZErrorInfo(
						pListContainerMembershipAreaMode == MembershipAreaMode.SINGLE ?
						"hosted.err.sendExceptionListDefinitionChanged" :
						"hosted.err.sendExceptionListOrGroupDefinitionChanged");
				}
				if (userColumnIndex != newUserColumnIndex)
				{
					// The array is indexed by old column index, and null means "not moved".
					// Example: old columns [A, B, C], new [B, A, C]. A condition on A (old 0) sets
					// entry 0 to 1, while C keeps a null entry.
					pNewUserColumnIndexes[userColumnIndex] = newUserColumnIndex;
				}
			}

			final long baseSegmentSeqNo = cc.getBaseSegmentSeqNo();
			if (baseSegmentSeqNo > -1)
			{
				final SubscriberListSegment baseSegment = pGetSegment.apply(baseSegmentSeqNo);
				if (baseSegment == null)
				{
					return new ZErrorInfo("app.err.listSegmentDeletedUnexpectedly");
				}
				final ZErrorInfo reasonOfIncompatibility =
					baseSegment.getConditions().verifyCompatibilityAndRepairIfPossible(
						pGetSegment,
						pListContainerMembershipAreaMode,
						pInfoAboutFullUserColumns,
						pSaverAfterFix,
						pNewUserColumnIndexes,
						false);
				if (reasonOfIncompatibility != null)
					return reasonOfIncompatibility;
			}

			if (cc instanceof SubscribersFilterConditionEventsActivity)
			{
				try
				{
					((SubscribersFilterConditionEventsActivity)cc).
						verifyCompatibilityWithSourceJobTrackingSettings();
				}
				catch (final IncompatibleOrMissingSourceJobException e)
				{
					// The exception's message key is returned with the job title and job ID as
					// message arguments.
					return new ZErrorInfo(e.getMessageKey(), e.mJobTitle, e.mJobID);
				}
			}
		}

		// Check whether indexes need to be changed.
		boolean needNewColumnReferences = false;
		for (final SubscribersFilterCondition cc : mConditions)
		{
			final int userColumnIndex = cc.getUserColumnIndex();
			if (userColumnIndex > -1 && pNewUserColumnIndexes[userColumnIndex] != null)
			{
				needNewColumnReferences = true;
				break;
			}
		}

		if (needNewColumnReferences)
		{
			// Column info is replaced at every level that has moved references. Only the top level
			// rewrites indexes and calls the saver, once per group.
			mInfoAboutFullUserColumns = pInfoAboutFullUserColumns;
			if (!pBelowTopLevel)
			{
				for (final SubscribersFilterCondition cc : mConditions)
				{
					final int userColumnIndex = cc.getUserColumnIndex();
					if (userColumnIndex > -1 && pNewUserColumnIndexes[userColumnIndex] != null)
					{
						final int newUserColumnIndex = pNewUserColumnIndexes[userColumnIndex];
						// For a nested group, getUserColumnIndex gives its first child's index,
						// and updateColumnIndexAfterMove passes the new index on to every child.
						cc.updateColumnIndexAfterMove(newUserColumnIndex);
					}
				}
				pSaverAfterFix.run();
			}
		}
		return null;
	}

	/**
	 * Removes conditions referring to user columns that no longer exist or have changed,
	 * and updates column references of conditions whose columns have moved.
	 *
	 * @param pUserColumns full field definitions
	 */
	public void removeIncompatibleConditions(ZUserColumnsInfo pUserColumns)
	{
		final Vector<SubscribersFilterCondition> badConditions = new Vector<>();

		// Removal is deferred until after the loop, because removing from a Vector inside its
		// forEach throws ConcurrentModificationException.
		mConditions.forEach(
			pSubscribersFilterCondition ->
			{
			int userColumnIndex = pSubscribersFilterCondition.getUserColumnIndex();
			if (userColumnIndex != -1)
			{
				UserColumnDefinition column = mInfoAboutFullUserColumns.mUserColumns.getFromAll(userColumnIndex);

				// If user column was deleted, whole condition is not valid anymore.
				int newColumnIndex = pUserColumns.mUserColumns.indexOfAll(column.getmName());
				UserColumnDefinition newColumn = pUserColumns.mUserColumns.getFromAll(newColumnIndex);
				if (newColumn == null ||
					!newColumn.equalsIgnoreAttributes(
						column, ZUserColumnsInfo.ATTRIBUTES_TO_IGNORE))
				{
					badConditions.add(pSubscribersFilterCondition);
				}
				else if (userColumnIndex != newColumnIndex)
				{
					// Column has moved: update the column reference.
					pSubscribersFilterCondition.updateColumnIndexAfterMove(newColumnIndex);
				}
			}
		});

		badConditions.forEach(pSubscribersFilterCondition -> mConditions.remove(pSubscribersFilterCondition));
		mInfoAboutFullUserColumns = pUserColumns;
	}

	/**
	 * @return operator
	 * @see Operator
	 */
	public synchronized Operator getOperator()
	{
		return mOperator;
	}

	/**
	 * Sets operator.
	 * @param pOperator new operator
	 * @see Operator
	 */
	public synchronized void setOperator(final Operator pOperator)
	{
		mOperator = pOperator;
	}

	/**
	 * Adds nodes for the conditions of this group below the user condition parent of the tree.
	 */
	public void addConditionNodesToTree(
		final HostedRecipientConditionTree pTree,
		final Connection pConn,
		final Collection<CleanupAfterProcessingCallback> pTreeProcessingCallbacks,
		final long pListObjectSeqNo)
	throws InternalServerException
	{
		// The false passed for the week start only reaches this group's overload. Nested
		// conditions still get mSundayFirstDayOfWeek.
		addConditionNodesToTree(
			pTree,
			pTree.getUserConditionParentSeqNo(),
			mInfoAboutFullUserColumns,
			mTimeZoneId,
			false,
			pConn,
			pTreeProcessingCallbacks,
			pListObjectSeqNo);
	}

	/**
	 * See {@link #addConditionNodesToTree(HostedRecipientConditionTree, Connection, Collection, long)}.
	 */
	@Override
	public void addConditionNodesToTree(
		final HostedRecipientConditionTree pTree,
		String pRootOfConditionsToAddSeqNo,
		final ZUserColumnsInfo pInfoAboutFullUserColumns,
		final String pTimeZoneId,
		final boolean pSundayFirstDayOfWeek,
		final Connection pConn,
		final Collection<CleanupAfterProcessingCallback> pTreeProcessingCallbacks,
		final long pListObjectSeqNo)
	throws InternalServerException
	{
		// Only groups with more than one condition get their own AND/OR node. NOT_OR is mapped to
		// OR here, and the NOT marker node is then created beneath it, so the conditions end up
		// under NOT(OR(...)). The switch has no default, so a null operator with several
		// conditions throws here.
		if (mConditions.size() > 1)
		{
			final HostedRecipientConditionGroup group = new HostedRecipientConditionGroup();
			switch (mOperator)
			{
				case AND:
					group.setmType(HostedRecipientConditionGroup.GroupType.AND);
					break;
				case OR:
				case NOT_OR:
					group.setmType(HostedRecipientConditionGroup.GroupType.OR);
					break;
			}
			try
			{
				pRootOfConditionsToAddSeqNo = pTree.createNode(pRootOfConditionsToAddSeqNo, group);
			}
			catch (final TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException e)
			{
				throw new InternalServerException("Unable to create condition tree for subscribers filter", e);
			}
		}

		// With a single condition and NOT_OR, only the marker node is created and the condition
		// goes directly below it.
		if (mOperator == Operator.NOT_OR)
		{
			// Must use this special marker.
			final HostedRecipientConditionGroup group = new HostedRecipientConditionGroup();
			group.setmType(HostedRecipientConditionGroup.GroupType.NOT_OR);
			try
			{
				pRootOfConditionsToAddSeqNo = pTree.createNode(pRootOfConditionsToAddSeqNo, group);
			}
			catch (final TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException e)
			{
				throw new InternalServerException("Unable to create condition tree for subscribers filter", e);
			}
		}

		for (SubscribersFilterCondition condition : mConditions)
		{
			try
			{
				// Children receive this group's own column info, time zone and week start, not the
				// values passed into this method.
				condition.addConditionNodesToTree(
					pTree,
					pRootOfConditionsToAddSeqNo,
					mInfoAboutFullUserColumns,
					mTimeZoneId,
					mSundayFirstDayOfWeek,
					pConn,
					pTreeProcessingCallbacks,
					pListObjectSeqNo);
			}
			catch (final TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException e)
			{
				throw new InternalServerException("Unable to create condition tree for subscribers filter", e);
			}
		}
	}

	public boolean checkColumnIndexesAfterListCopy(final int[] pNewUserColumnIndexes)
	{
		for (SubscribersFilterCondition condition : mConditions)
		{
			if (condition instanceof SubscribersFilterConditionGroup)
			{
				if (!((SubscribersFilterConditionGroup) condition).checkColumnIndexesAfterListCopy(pNewUserColumnIndexes))
					return false;
			}
			else
			{
				int oldUserColumnIndex = condition.getUserColumnIndex();
				// A -1 entry in the table marks a column that is not present after the copy. The
				// table must cover every index referenced by a condition.
				if (oldUserColumnIndex != -1 && pNewUserColumnIndexes[oldUserColumnIndex] == -1)
					return false;
			}
		}

		return true;
	}

	/**
	 * Updates user column references of all conditions using the given lookup table.
	 *
	 * @param pNewUserColumnIndexes lookup table with new user column indexes
	 * @see #checkColumnIndexesAfterListCopy(int[])
	 */
	public void updateColumnIndexesAfterListCopy(final int[] pNewUserColumnIndexes)
	{
		for (final SubscribersFilterCondition sfc : mConditions)
		{
			if (sfc instanceof SubscribersFilterConditionGroup)
			{
				((SubscribersFilterConditionGroup) sfc).updateColumnIndexesAfterListCopy(pNewUserColumnIndexes);
			}
			else
			{
				int oldUserColumnIndex = sfc.getUserColumnIndex();
				if (oldUserColumnIndex != -1)
				{
					// Call only after checkColumnIndexesAfterListCopy returned true; otherwise -1
					// entries would be written into conditions.
					sfc.updateColumnIndexAfterMove(pNewUserColumnIndexes[oldUserColumnIndex]);
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------
	//  OTHER NESTED CLASSES
	// -----------------------------------------------------------------------------------------------------------------------

	public enum Operator
	{
		/**
		 * AND between conditions.
		 */
		AND,
		/**
		 * OR between conditions.
		 */
		OR,
		/**
		 * Negated OR between conditions (NOT(c1 OR c2)).
		 */
		NOT_OR
	}

	/**
	 * @see #getDescription(ResourceBundle, CacheScope, SubscribersFilterCreateType, DescriptionType, HostedObjectBase, String, boolean)
	 */
	public enum DetailLevel
	{
		/**
		 * Shortest description.
		 */
		SHORT,
		/**
		 * Standard description.
		 */
		NORMAL,
		/**
		 * Full description.
		 */
		FULL
	}

	/**
	 * Markup style and detail level of a description.
	 *
	 * @see #getDescription(ResourceBundle, CacheScope, SubscribersFilterCreateType, DescriptionType, HostedObjectBase, String, boolean)
	 */
	public enum DescriptionType
	{
		/**
		 * Use HTML markup and produce short description.
		 */
		HTML_SHORT(true, DetailLevel.SHORT),
		/**
		 * Use HTML markup and produce standard description.
		 */
		HTML(true, DetailLevel.NORMAL),
		/**
		 * Use HTML markup and produce full description.
		 */
		HTML_FULL(true, DetailLevel.FULL),
		/**
		 * Do not use HTML markup and produce short description.
		 */
		PLAIN_SHORT(false, DetailLevel.SHORT),
		/**
		 * Do not use HTML markup and produce standard description.
		 */
		PLAIN(false, DetailLevel.NORMAL),
		/**
		 * Do not use HTML markup and produce full description.
		 */
		PLAIN_FULL(false, DetailLevel.FULL);

		public final boolean mHTML;
		public final DetailLevel mDetailLevel;

		DescriptionType(final boolean pHTML, final DetailLevel pDetailLevel)
		{
			mHTML = pHTML;
			mDetailLevel = pDetailLevel;
		}
	}

	/**
	 * @return true if the first condition supports parameters
	 */
	@Override
	public boolean isParameterSupported()
	{
		// Only the first condition is considered.
		return mConditions.firstElement().isParameterSupported();
	}

	@Override
	public long getConditionSeqNo()
	{
		// Return only sequence number of the first condition.
		return mConditions.firstElement().getConditionSeqNo();
	}

	/**
	 *
	 * Returns condition with the given sequence number, or null if no such condition.
	 *
	 * @param pConditionSeqNo condition sequence number
	 * @return condition with given number or null
	 */
	public SubscribersFilterCondition getCondition(final long pConditionSeqNo)
	{
		for (SubscribersFilterCondition c : mConditions)
		{
			if (c instanceof SubscribersFilterConditionGroup)
			{
				SubscribersFilterCondition nc = ((SubscribersFilterConditionGroup) c).getCondition(pConditionSeqNo);
				if (nc != null)
				{
					return nc;
				}
			}
			else
			{
				// Nested groups are searched, never matched themselves, since a group's seq no is
				// only its first child's. The search is depth-first in vector order.
				if (c.getConditionSeqNo() == pConditionSeqNo)
					return c;
			}
		}
		return  null;
	}

	/**
	 *
	 * Returns condition intro for condition with given sequence number, if exists.
	 *
	 * @param pConditionSeqNo condition sequence number
	 * @param pResourceBundle resource bundle
	 * @param pHostedObject containing hosted object
	 * @return condition intro, or null if no such condition exists
	 * @exception InternalServerException there was a technical error
	 */
	public String getConditionIntro(
		final long pConditionSeqNo,
		final ResourceBundle pResourceBundle,
		final HostedObjectBase pHostedObject)
	throws InternalServerException
	{
		for (SubscribersFilterCondition c : mConditions)
		{
			if (c instanceof SubscribersFilterConditionGroup)
			{
				String nci = ((SubscribersFilterConditionGroup) c).getConditionIntro(
					pConditionSeqNo,
					pResourceBundle,
					pHostedObject);
				if (nci != null)
				{
					return nci;
				}
			}
			else
			{
				if (c.getConditionSeqNo() == pConditionSeqNo)
					return c.getConditionIntro(mInfoAboutFullUserColumns, pResourceBundle, pHostedObject);
			}
		}

		return  null;
	}

	/**
	 * Adds default values for all conditions that support parameters to the parameter settings,
	 * using the given user column.
	 *
	 * @param pTarget parameter settings to be populated with default values; not null
	 * @param pUserColumnDefinition user column definition used for the defaults; not null
	 * @param pUserColumnIndexFromUserColumnsInfo index of the user column in the {@link ZUserColumnsInfo}
	 */
	public void setDefaultsInParameterSettings(
		@NotNull final SubscribersFilterParameterSettings pTarget,
		@NotNull final UserColumnDefinition pUserColumnDefinition,
		final int pUserColumnIndexFromUserColumnsInfo)
	{
		for (SubscribersFilterCondition condition : mConditions)
		{
			if (!condition.isParameterSupported())
				continue;

			// Keyed by condition seq no. Only direct conditions are handled, and nested groups are
			// not descended into.
			pTarget.setDefaultIfNotPresent(
				condition.getConditionSeqNo(),
				pUserColumnDefinition,
				pUserColumnIndexFromUserColumnsInfo,
				null);
		}
	}

	/**
	 * Adds default values for all conditions that support parameters to the parameter settings,
	 * using the given system column.
	 *
	 * @param pTarget parameter settings to be populated with default values; not null
	 * @param pLeafThroughListSystemColumn system column to be used by all parameterized conditions,
	 *  not null
	 */
	public void setDefaultsInParameterSettings(
		@NotNull final SubscribersFilterParameterSettings pTarget,
		@NotNull final LeafThroughListSystemColumn pLeafThroughListSystemColumn
		)
	{
		for (SubscribersFilterCondition condition : mConditions)
		{
			if (!condition.isParameterSupported())
				continue;

			pTarget.setDefaultIfNotPresent(
				condition.getConditionSeqNo(),
				null,
				-1,
				pLeafThroughListSystemColumn);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------
	//  COLLECTION INTERFACE
	// -----------------------------------------------------------------------------------------------------------------------

	/**
	 * Adds nested condition to group.
	 * @param pCondition new condition; condition groups with no conditions will not be added
	 * @return true if condition was added
	 */
	@Override
	public boolean add(final SubscribersFilterCondition pCondition)
	{
		// Null and empty nested groups are rejected by returning false. Emptiness is judged
		// against this group's column info, not the added group's.
		if (pCondition instanceof SubscribersFilterConditionGroup &&
			((SubscribersFilterConditionGroup)pCondition).isEmpty(mInfoAboutFullUserColumns))
		{
			return false;
		}
		// Unlike add(), conditions added by the private one-condition constructor bypass these
		// checks.
		return pCondition != null && mConditions.add(pCondition);
	}

	public synchronized Vector<SubscribersFilterCondition> getConditions()
	{
		return mConditions;
	}

	@Override
	public int size()
	{
		return mConditions.size();
	}

	@Override
	public boolean contains(final Object pO)
	{
		return mConditions.contains(pO);
	}

	@NotNull
	@Override
	public Iterator<SubscribersFilterCondition> iterator()
	{
		return mConditions.iterator();
	}

	@NotNull
	@Override
	public Object[] toArray()
	{
		return mConditions.toArray();
	}

	@NotNull
	@Override
	public <T> T[] toArray(@NotNull final T[] pArray)
	{
		return mConditions.toArray(pArray);
	}

	@Override
	public boolean remove(final Object pO)
	{
		return mConditions.remove(pO);
	}

	@Override
	public boolean containsAll(@NotNull final Collection<?> pC)
	{
		return mConditions.containsAll(pC);
	}

	@Override
	public boolean addAll(@NotNull final Collection<? extends SubscribersFilterCondition> pCs)
	{
		return false;
	}

	@Override
	public boolean removeAll(@NotNull final Collection<?> pC)
	{
		return mConditions.removeAll(pC);
	}

	@Override
	public boolean retainAll(@NotNull final Collection<?> pC)
	{
		return mConditions.retainAll(pC);
	}

	@Override
	public void clear()
	{
		mConditions.clear();
	}

	// -----------------------------------------------------------------------------------------------------------------------
	//  VECTOR-LIKE METHODS
	// -----------------------------------------------------------------------------------------------------------------------

	public SubscribersFilterCondition getCondition(
		final int pIndex)
	{
		return mConditions.elementAt(pIndex);
	}

	public void setCondition(
		final int pIndex,
		final SubscribersFilterCondition pCondition)
	{
		mConditions.set(pIndex, pCondition);
	}

	/**
	 * Finds condition in this condition group with given sequence number and replaces it
	 * with the given filter condition. If no matching condition was found, list of conditions
	 * in this group remains unmodified.
	 *
	 * @param pConditionSeqNo condition sequence number
	 * @param pNewContents new contents of found condition node
	 * @return true if a matching condition was found and replaced
	 */
	public boolean findConditionBySeqNoAndReplace(
		final long pConditionSeqNo,
		final SubscribersFilterCondition pNewContents)
	{
		for (int idx = 0; idx < mConditions.size(); ++idx)
		{
			final SubscribersFilterCondition content = mConditions.get(idx);
			if (content instanceof SubscribersFilterConditionGroup)
			{
				if (((SubscribersFilterConditionGroup)content).findConditionBySeqNoAndReplace(
					pConditionSeqNo,
					pNewContents))
				{
					return true;
				}
			}
			else
			{
				if (content.getConditionSeqNo() == pConditionSeqNo)
				{
					// Only the first match, depth-first, is replaced, in place at its original
					// position.
					mConditions.set(idx, pNewContents);
					return true;
				}
			}
		}
		return false;
	}

	public void removeCondition(final int pIndex)
	{
		mConditions.removeElementAt(pIndex);
	}

	/**
	 * Largest assigned condition sequence number
	 * @return largest sequence number assigned at this group
	 * @see #setMaxConditionSeqNo(long)
	 */
	public long getMaxConditionSeqNo()
	{
		return mMaxConditionSeqNo;
	}

	public void setMaxConditionSeqNo(
		final long pMaxConditionSeqNo)
	{
		this.mMaxConditionSeqNo = pMaxConditionSeqNo;
	}

	/**
	 * Returns whether this subscriber list filter has date and time zone settings
	 * equal to those of the current user account.
	 *
	 * @param pSession HTTP session object with logged in user data
	 * @return true if time zone settings for this condition group and logged in user are equal
	 */
	public boolean hasSameTimeZoneSettings(final HttpSession pSession)
	{
		ZTimeZoneSettings timeZoneSettings = new ZTimeZoneSettings(pSession);
		return timeZoneSettings.mSundayFirstDayOfWeek == mSundayFirstDayOfWeek &&
			Util.areObjectsEqual(mTimeZoneId, timeZoneSettings.mTimeZoneId);
	}

	/**
	 * Constructs condition group from a profile field value condition.
	 *
	 * @param pColumns full field definitions
	 * @param pTree condition tree of the field value condition
	 * @param pCondition profile field value condition to be converted
	 * @exception InternalServerException there was a technical error
	 */
	public SubscribersFilterConditionGroup(
		final UserColumns pColumns,
		final HostedRecipientConditionTree pTree,
		final HostedRecipientFieldValueCondition pCondition)
	throws InternalServerException
	{
		// Starts as an AND group with Monday as first day of week. Its time zone is taken from the
		// field value condition, and the formula parsing below may replace it.
		this(Operator.AND, new ZUserColumnsInfo(pColumns, -1), pCondition.getSelectedTimeZone(), false);

		final HostedRecipCondParamBase lowerBoundParameter = pCondition.getmConditionParameter();
		final boolean hasLowerBoundaryParameter = lowerBoundParameter != null && lowerBoundParameter.isValueSupplied();
		final HostedRecipCondParamBase upperBoundParameter = pCondition.getmUpperLimitParameter();
		final boolean hasUpperBoundaryParameter = upperBoundParameter != null && upperBoundParameter.isValueSupplied();
		final ZHostedListFilteredSubsetSettings subsetSettings = pCondition.getmSubsetSettings();

		String dateInputFormat = null;
		String formulaText = null;

		try
		{
			// Look for the condition node holding a formula operand.
			final Iterator<String> leavesSeqNos = pTree.getChildSeqNos(
				pTree.getChildSeqNos(pTree.getmRootSeqNo()).next());
			if (leavesSeqNos.hasNext())
			{
				final Iterator<String> conds = pTree.getChildSeqNos(leavesSeqNos.next());
				if (conds.hasNext())
				{
					HostedRecipientConditionNode freshCond =
						(HostedRecipientConditionNode) pTree.getNodeContent(conds.next());
					if (freshCond.getmLeftHandOperand() instanceof HostedRecipientConditionFormulaOperand ||
						freshCond.getmRightHandOperand() instanceof HostedRecipientConditionFormulaOperand)
					{
						// This is the node with the formula.
					}
					else
					{
						// Try again.
						if (conds.hasNext())
						{
							freshCond =
								(HostedRecipientConditionNode) pTree.getNodeContent(conds.next());
						}
					}
					if (freshCond.getmLeftHandOperand() instanceof HostedRecipientConditionFormulaOperand)
					{
						formulaText =
							((HostedRecipientConditionFormulaOperand) freshCond.getmLeftHandOperand()).getmFormulaText();
						// The left formula is kept only if it mentions one of the three time
						// functions the parsing below looks for. Otherwise the right-hand
						// operand's formula is used.
						if (!formulaText.contains("ToMillis") && !formulaText.contains("LastMidnightMillis") &&
							!formulaText.contains("ToDateText"))
						{
							formulaText =
								((HostedRecipientConditionFormulaOperand) freshCond.getmRightHandOperand()).getmFormulaText();
						}
					}
					else if (freshCond.getmRightHandOperand() instanceof HostedRecipientConditionFormulaOperand)
					{
						formulaText =
							((HostedRecipientConditionFormulaOperand) freshCond.getmRightHandOperand()).getmFormulaText();
					}
				}
			}
		}
		catch (final TreeViewTree.NodeNotFoundException e)
		{
			throw new InternalServerException("Unable to convert field value condition to subscribers filter", e);
		}

		if (formulaText != null)
		{
			// Reverse engineer time zone settings.
			int firstToMillis = formulaText.indexOf("ToMillis");
			if (firstToMillis > -1)
			{
				// Skips the function name and its opening parenthesis. For a formula starting
				// "ToMillis(a,b)" at index 0, firstBracket is 0 + 8 + 1 = 9, which points at "a",
				// and the closing parenthesis is searched from index 10 on.
				int firstBracket = firstToMillis + "ToMillis".length() + 1;
				int secondBracket = formulaText.indexOf(')', firstBracket + 1);
				if (secondBracket > -1)
				{
					final String inside = formulaText.substring(firstBracket, secondBracket);
					// Parameters are split on every comma with no regard for quoting, so the first
					// and second tokens are taken by position only.
					final Vector<String> parameters = Util.tokensToVector(new StringTokenizer(inside, ","));
					if (parameters.size() > 1)
					{
						final String secondParameter = parameters.elementAt(1).trim();
						int space = secondParameter.indexOf(' ');
						// A second parameter without a space gives only a date format; the time
						// zone then stays the one taken from the field value condition in the
						// constructor call above.
						if (space == -1)
						{
							// Insufficient information to reconstruct time zone.
							dateInputFormat = secondParameter;
						}

						else
						{
							// We can reconstruct time zone.
							dateInputFormat = secondParameter.substring(1, space);
							final String firstParameter = parameters.elementAt(0).trim();
							space = firstParameter.lastIndexOf(' ');
							if (space > -1)
							{
								// Takes the text after the last space of the first parameter,
								// minus its last character. The text is then matched against the
								// US-English display names of all Java zones, and the first zone
								// with an equal name wins. If no name matches, mTimeZoneId keeps
								// its earlier value.
								final String timeZoneName = firstParameter.substring(
									space + 1, firstParameter.length() - 1);
								final String[] availableTimeZoneIds = TimeZone.getAvailableIDs();
								for (String jtzId : availableTimeZoneIds)
								{
									final TimeZone jtz = TimeZone.getTimeZone(jtzId);
									if (timeZoneName.equals(jtz.getDisplayName(Locale.US)))
									{
										mTimeZoneId = jtzId;
										break;
									}
								}
							}
						}
					}
				}
			}

			// These run after the ToMillis step, so a ToDateText or LastMidnightMillis match
			// replaces any zone found there. LastMidnightMillis is only looked at when ToDateText
			// is absent.
			int firstToDateText = formulaText.indexOf("ToDateText");
			int firstPrevMidnight = formulaText.indexOf("LastMidnightMillis");
			if (firstToDateText > -1)
			{
				int firstBracket = firstToDateText + "ToDateText".length() + 1;
				int secondBracket = formulaText.indexOf(')', firstBracket + 1);
				if (secondBracket > -1)
				{
					final String inside = formulaText.substring(firstBracket, secondBracket);
					final Vector<String> parameters = Util.tokensToVector(new StringTokenizer(inside, ","));
					// Only a call with exactly three comma-separated parameters is used. The third
					// one is the zone ID in single quotes, e.g. "'Europe/Berlin'" becomes
					// "Europe/Berlin" after the first and last characters are removed.
					if (parameters.size() == 3)
					{
						mTimeZoneId = parameters.elementAt(2).trim();
						// Take out single quotes.
						mTimeZoneId = getTimeZoneId().substring(1, getTimeZoneId().length() - 1);
					}
				}
			}
			else
			if (firstPrevMidnight > -1)
			{
				int firstBracket = firstPrevMidnight + "LastMidnightMillis".length() + 1;
				int secondBracket = formulaText.indexOf(')', firstBracket + 1);
				if (secondBracket > -1)
				{
					final String inside = formulaText.substring(firstBracket, secondBracket);
					final Vector<String> parameters = Util.tokensToVector(new StringTokenizer(inside, ","));
					if (!parameters.isEmpty())
					{
						mTimeZoneId = parameters.elementAt(0).trim();
						// Take out single quotes.
						mTimeZoneId = getTimeZoneId().substring(1, getTimeZoneId().length() - 1);
					}
				}
			}
		}

		// Taken once, before any condition is added. It is shared by whichever wrapper group a
		// branch below creates.
		final ZUserColumnsInfo info = mInfoAboutFullUserColumns.clone();

		if (subsetSettings.mType == HostedListFilteredSubsetType.SUBSCRIBE_DATE)
		{
			final SubscribersFilterConditionSubscribeDayProfileValue fvc =
				new SubscribersFilterConditionSubscribeDayProfileValue(
					mMaxConditionSeqNo++);
			if (subsetSettings.mUseTimeSinceFiltering)
			{
				fvc.setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType.DAYS);
				String lowerBoundValue = hasLowerBoundaryParameter ? 
					lowerBoundParameter.getmValueForReplacement() : null;
				// A missing bound becomes Integer.MAX_VALUE only so that the sign test below
				// treats it as positive. The value is never used as a bound.
				int lowerBound = lowerBoundValue == null ? Integer.MAX_VALUE : Integer.parseInt(lowerBoundValue);
				boolean lowerBoundRelativeToBeforeNow = true;
				// A negative day count is stored as its absolute value with the "relative to
				// before now" flag cleared. "-3" becomes "3" with flag false, while "5" stays "5"
				// with flag true.
				if (lowerBound < 0)
				{
					lowerBound = - lowerBound;
					lowerBoundValue = String.valueOf(lowerBound);
					lowerBoundRelativeToBeforeNow = false;
				}
				String upperBoundValue = hasUpperBoundaryParameter ? 
					upperBoundParameter.getmValueForReplacement() : null;
				int upperBound = upperBoundValue == null ? Integer.MAX_VALUE : Integer.parseInt(upperBoundValue);
				boolean upperBoundRelativeToBeforeNow = true;
				if (upperBound < 0)
				{
					upperBound = - upperBound;
					upperBoundValue = String.valueOf(upperBound);
					upperBoundRelativeToBeforeNow = false;
				}
				// If no bound was supplied, none of these branches runs and no condition is added
				// for the subscribe date.
				if (hasLowerBoundaryParameter && hasUpperBoundaryParameter)
				{
					assert lowerBoundValue != null;
					assert upperBoundValue != null;

					// The comparison uses the texts after sign removal. Equal texts with equal
					// flags give a single EQUAL condition that carries that flag.
					if (lowerBoundValue.equals(upperBoundValue) &&
						lowerBoundRelativeToBeforeNow == upperBoundRelativeToBeforeNow)
					{
						fvc.setComparisonOperator(ComparisonOperator.EQUAL);
						fvc.setComparisonOperandRelativeToBeforeNow(lowerBoundRelativeToBeforeNow);
						fvc.setComparisonOperand(lowerBoundValue);
						fvc.setComparisonOperandForDisplay(lowerBoundValue);
					}
					else
					{
						fvc.setComparisonOperator(ComparisonOperator.BETWEEN);
						fvc.setLowerBoundaryOperandRelativeToBeforeNow(lowerBoundRelativeToBeforeNow);
						fvc.setLowerBoundaryOperand(lowerBoundValue);
						fvc.setLowerBoundaryOperandForDisplay(lowerBoundValue);
						fvc.setUpperBoundaryOperandRelativeToBeforeNow(upperBoundRelativeToBeforeNow);
						fvc.setUpperBoundaryOperand(upperBoundValue);
						fvc.setUpperBoundaryOperandForDisplay(upperBoundValue);
					}
					// Each condition is wrapped in its own one-condition group that uses the
					// column info copy taken above. setCondition first removes any existing
					// condition for the same column. add() then drops the wrapper if isEmpty
					// judges it empty.
					setCondition(new SubscribersFilterConditionGroup(fvc, info));
				}
				else
				if (hasLowerBoundaryParameter)
				{
					fvc.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
					fvc.setLowerBoundaryOperandRelativeToBeforeNow(lowerBoundRelativeToBeforeNow);
					fvc.setLowerBoundaryOperand(lowerBoundValue);
					fvc.setLowerBoundaryOperandForDisplay(lowerBoundValue);
					setCondition(new SubscribersFilterConditionGroup(fvc, info));
				}
				else
				if (hasUpperBoundaryParameter)
				{
					fvc.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
					fvc.setUpperBoundaryOperandRelativeToBeforeNow(upperBoundRelativeToBeforeNow);
					fvc.setUpperBoundaryOperand(upperBoundValue);
					fvc.setUpperBoundaryOperandForDisplay(upperBoundValue);
					setCondition(new SubscribersFilterConditionGroup(fvc, info));
				}
			}
			else
			{
				fvc.setDayInputFormat(dateInputFormat);
				fvc.setFilteringUnitType(HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM);
				if (hasLowerBoundaryParameter && hasUpperBoundaryParameter)
				{
					final String lowerBoundVerbatim =
						lowerBoundParameter.getmValueForReplacement();
					final String upperBoundVerbatim =
						upperBoundParameter.getmValueForReplacement();

					if (lowerBoundVerbatim.equals(upperBoundVerbatim))
					{
						fvc.setComparisonOperator(ComparisonOperator.EQUAL);
						fvc.setComparisonOperand(lowerBoundVerbatim);
						fvc.setComparisonOperandForDisplay(lowerBoundVerbatim);
					}
					else
					{
						fvc.setComparisonOperator(ComparisonOperator.BETWEEN);
						fvc.setLowerBoundaryOperand(lowerBoundVerbatim);
						fvc.setLowerBoundaryOperandForDisplay(lowerBoundVerbatim);
						fvc.setUpperBoundaryOperand(upperBoundVerbatim);
						fvc.setUpperBoundaryOperandForDisplay(upperBoundVerbatim);
					}
					setCondition(new SubscribersFilterConditionGroup(fvc, info));
				}

				else if (hasLowerBoundaryParameter)
				{
					fvc.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
					fvc.setLowerBoundaryOperand(lowerBoundParameter.getmValueForReplacement());
					fvc.setLowerBoundaryOperandForDisplay(lowerBoundParameter.getmValueForReplacement());
					setCondition(new SubscribersFilterConditionGroup(fvc, info));
				}
				else
				if (hasUpperBoundaryParameter)
				{
					fvc.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
					fvc.setUpperBoundaryOperand(upperBoundParameter.getmValueForReplacement());
					fvc.setUpperBoundaryOperandForDisplay(
						upperBoundParameter.getmValueForReplacement());
					setCondition(new SubscribersFilterConditionGroup(fvc, info));
				}
			}
		}
		else
		if (subsetSettings.mType == HostedListFilteredSubsetType.BY_FIELD_VALUE &&
			subsetSettings.mColumnIndex > -1 &&
			subsetSettings.mColumnIndex < pColumns.sizeOfAll())
		{
			// Only handle columns that are still in list.

			final UserColumnDefinition columnDef = pColumns.getFromAll(subsetSettings.mColumnIndex);

			if (columnDef.getmType().isBoolean())
			{
				if (lowerBoundParameter instanceof HostedRecipCondParamBoolean &&
					lowerBoundParameter.isValueSupplied())
				{
					SubscribersFilterConditionProfileValue pfvc =
						new SubscribersFilterConditionProfileValue(
							columnDef.getmType() == UserColumnDataType.BOOLEAN ?
							ColumnValueComparisonConditionBase.Type.BOOLEAN :
							ColumnValueComparisonConditionBase.Type.TRACKING_PERMISSION,
						mMaxConditionSeqNo++,
						subsetSettings.mColumnIndex,
						null);
					pfvc.setBooleanComparisonOperand(
						((HostedRecipCondParamBoolean)lowerBoundParameter).getmBooleanValue());
					pfvc.setComparisonOperator(ComparisonOperator.EQUAL);
					setCondition(new SubscribersFilterConditionGroup(pfvc, info));
				}
			}

			else if (columnDef.getmType() == UserColumnDataType.LONG)
			{
				SubscribersFilterConditionProfileValue pfvc =
					new SubscribersFilterConditionProfileValue(
						ColumnValueComparisonConditionBase.Type.LONG,
						mMaxConditionSeqNo++,
						subsetSettings.mColumnIndex,
						null);

				// The upper bound is set first, but the operator depends on both bounds: both give
				// BETWEEN, lower only gives GREATER_OR_EQUAL, upper only gives LESS_OR_EQUAL. With
				// neither, the condition is built but never added.
				if (hasUpperBoundaryParameter)
				{
					pfvc.setUpperBoundaryOperand(upperBoundParameter.getmValueForReplacement());
					pfvc.setUpperBoundaryOperandForDisplay(upperBoundParameter.getmValueForReplacement());
				}
				if (hasLowerBoundaryParameter)
				{
					pfvc.setLowerBoundaryOperand(lowerBoundParameter.getmValueForReplacement());
					pfvc.setLowerBoundaryOperandForDisplay(lowerBoundParameter.getmValueForReplacement());
					if (hasUpperBoundaryParameter)
					{
						pfvc.setComparisonOperator(ComparisonOperator.BETWEEN);
					}
					else
					{
						pfvc.setComparisonOperator(ComparisonOperator.GREATER_OR_EQUAL);
					}
				}
				else
				{
					pfvc.setComparisonOperator(ComparisonOperator.LESS_OR_EQUAL);
				}
				if (hasLowerBoundaryParameter || hasUpperBoundaryParameter)
				{
					setCondition(new SubscribersFilterConditionGroup(pfvc, info));
				}
			}

			else if (columnDef.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
			{
				// Profile value picked from a single-value suggestion list: imported as selected
				// set of values.

				if (hasLowerBoundaryParameter)
				{
					// Suggestion-list columns expect the lower-bound parameter to be a selection
					// list parameter. The cast fails for any other parameter type.
					final HostedRecipCondParamDBSelectionListMultiValueV2 multiParam =
						(HostedRecipCondParamDBSelectionListMultiValueV2)lowerBoundParameter;
					final long[] selectedEntryIndexes =
						multiParam.getmSelectedEntryIndexes();
					final String[] selectedEntryDisplayTexts = new String[selectedEntryIndexes.length];
					for (int selectedEntryNo = 0; selectedEntryNo < selectedEntryIndexes.length; ++selectedEntryNo)
					{
						selectedEntryDisplayTexts[selectedEntryNo] =
							multiParam.getEntry(selectedEntryIndexes[selectedEntryNo]).getmDisplayText();
					}

					SubscribersFilterConditionSingleSelectProfileValue pfvc =
						new SubscribersFilterConditionSingleSelectProfileValue(
							false,
							selectedEntryIndexes,
							true,
							selectedEntryDisplayTexts,
							mMaxConditionSeqNo++,
							subsetSettings.mColumnIndex);

					setCondition(new SubscribersFilterConditionGroup(pfvc, info));
				}
			}

			else if (columnDef.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
			{
				// Profile value picked from a multi-value suggestion list: imported as selected
				// set of values.

				if (hasLowerBoundaryParameter)
				{
					final HostedRecipCondParamDBSelectionListMultiValueV2 multiParam =
						(HostedRecipCondParamDBSelectionListMultiValueV2)lowerBoundParameter;
					final long[] selectedEntryIndexes =
						multiParam.getmSelectedEntryIndexes();
					final String[] selectedEntryDisplayTexts = new String[selectedEntryIndexes.length];
					for (int selectedEntryNo = 0; selectedEntryNo < selectedEntryIndexes.length; ++selectedEntryNo)
					{
						selectedEntryDisplayTexts[selectedEntryNo] =
							multiParam.getEntry(selectedEntryIndexes[selectedEntryNo]).getmDisplayText();
					}

					SubscribersFilterConditionMultiSelectProfileValue pfvc =
						new SubscribersFilterConditionMultiSelectProfileValue(
							selectedEntryIndexes,
							selectedEntryDisplayTexts,
							pCondition.getmMultiSetOperator(),
							mMaxConditionSeqNo++,
							subsetSettings.mColumnIndex);

					setCondition(new SubscribersFilterConditionGroup(pfvc, info));
				}
			}

			else if (columnDef.getmType() == UserColumnDataType.STRING /* date */)
			{
				assert lowerBoundParameter != null;
				assert upperBoundParameter != null;
				// Only string columns with a date validator are converted. Other string columns
				// add nothing.
				if (columnDef.getmInputValidator() instanceof UserColumnInputValidatorDate)
				{
					UserColumnInputValidatorDate validator = (UserColumnInputValidatorDate)
						columnDef.getmInputValidator();
					final SubscribersFilterConditionGroup len;
					// Birthday age filtering takes precedence over time-since filtering. It
					// applies only to the predefined birthday field.
					if (subsetSettings.mUseBirthdayAgeFiltering &&
						columnDef.getmPredefinedType() == PredefinedProfileFieldType.BIRTHDAY)
					{
						len =
							new SubscribersFilterConditionGroup(
								new SubscribersFilterConditionDateFieldProfileValue(
									validator.getmFormatPattern(),
									lowerBoundParameter.getmValueForReplacement(),
									upperBoundParameter.getmValueForReplacement(),
									null,
									true,
									false,
									null,
									mMaxConditionSeqNo++,
									subsetSettings.mColumnIndex),
								info);
					}
					else if (subsetSettings.mUseTimeSinceFiltering)
					{
						String lowerBoundValue = lowerBoundParameter.getmValueForReplacement();

						// A null or empty bound becomes Integer.MAX_VALUE, so its "before now"
						// flag below is true. A negative value such as "-7" is passed on as "7".
						final int lowerBound =
							lowerBoundValue == null || lowerBoundValue.isEmpty() ?
							Integer.MAX_VALUE : Integer.parseInt(lowerBoundValue);
						if (lowerBound < 0)
						{
							lowerBoundValue = String.valueOf(-lowerBound);
						}

						String upperBoundValue = upperBoundParameter.getmValueForReplacement();
						final int upperBound = upperBoundValue == null || upperBoundValue.isEmpty() ?
							Integer.MAX_VALUE : Integer.parseInt(upperBoundValue);
						if (upperBound < 0)
						{
							upperBoundValue = String.valueOf(-upperBound);
						}

						final SubscribersFilterConditionDateFieldProfileValue speTemp =
							new SubscribersFilterConditionDateFieldProfileValue(
								validator.getmFormatPattern(),
								lowerBoundValue,
								upperBoundValue,
								HostedRecipientDayOrTimeFilteringUnitType.DAYS,
								false,
								false,
								null,
								mMaxConditionSeqNo++,
								subsetSettings.mColumnIndex);

						// The single comparison operand takes its direction from the lower bound,
						// as do the lower boundary flags.
						speTemp.setComparisonOperandRelativeToBeforeNow(lowerBound >= 0);

						speTemp.setLowerBoundaryOperandRelativeToBeforeNow(lowerBound >= 0);
						speTemp.setUpperBoundaryOperandRelativeToBeforeNow(upperBound >= 0);

						len = new SubscribersFilterConditionGroup(speTemp, info);
					}
					else
					{
						len =
							new SubscribersFilterConditionGroup(
								new SubscribersFilterConditionDateFieldProfileValue(
									validator.getmFormatPattern(),
									lowerBoundParameter.getmValueForReplacement(),
									upperBoundParameter.getmValueForReplacement(),
									HostedRecipientDayOrTimeFilteringUnitType.PICKED_VERBATIM,
									false,
									false,
									null,
									mMaxConditionSeqNo++,
									subsetSettings.mColumnIndex),
								info);
					}
					// If there is a string date picker, no matter whether it contains since or absolute date,
					// it will use same time zone as parent condition group.
					len.mTimeZoneId = mTimeZoneId;
					setCondition(len);
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------
	//  GETTERS/SETTERS
	// -----------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns Java time zone ID.
	 *
	 * @return Java time zone ID
	 */
	public String getTimeZoneId()
	{
		return mTimeZoneId;
	}

	/**
	 * Returns whether the week is considered to begin on Sunday; otherwise it begins on Monday.
	 *
	 * @return whether the week is considered to begin on Sunday
	 */
	public boolean isSundayFirstDayOfWeek()
	{
		return mSundayFirstDayOfWeek;
	}

	/**
	 * Applies the user time zone preferences from the session to this group and its nested groups.
	 *
	 * @param pSession HTTP session that contains current time zone preferences
	 */
	public void applyTimeZoneUserPreferences(
		final HttpSession pSession)
	{
		setTimeZoneSettings(new ZTimeZoneSettings(pSession));
	}

	/**
	 * Sets the time zone settings of this group and its nested groups.
	 *
	 * @param pTimeZoneSettings current time zone settings
	 */
	public void setTimeZoneSettings(final ZTimeZoneSettings pTimeZoneSettings)
	{
		this.mSundayFirstDayOfWeek = pTimeZoneSettings.mSundayFirstDayOfWeek;
		this.mTimeZoneId = pTimeZoneSettings.mTimeZoneId;

		// Only nested groups are updated; referenced segments keep their own settings.
		stream()
			.filter(pSubscribersFilterCondition -> pSubscribersFilterCondition instanceof SubscribersFilterConditionGroup)
			.forEach(p -> ((SubscribersFilterConditionGroup)p).setTimeZoneSettings(pTimeZoneSettings));
	}

	@Override
	public String getConditionIntro(
		final ZUserColumnsInfo pInfoAboutFullUserColumns,
		final ResourceBundle pResourceBundle,
		final HostedObjectBase pHostedObject)
	{
		return "";
	}

	/**
	 * Returns human-readable contents of subscriber list filter in specified format.
	 *
	 * @param pResourceBundle resource bundle with message texts
	 * @param pCacheScope cache scope
	 * @param pCreateType create type of the filter
	 * @param pDescriptionType description type
	 * @param pHostedObject current hosted object
	 * @param pLinkPrefix link prefix
	 * @param pIncludeTimeZoneAlert if true and this condition is time zone-sensitive, displays warning
	 * @return human-readable contents of the filter
	 * @exception InternalServerException there was a technical error
	 */
	public String getDescription(
		final ResourceBundle pResourceBundle,
		final CacheScope pCacheScope,
		final SubscribersFilterCreateType pCreateType,
		final DescriptionType pDescriptionType,
		final HostedObjectBase pHostedObject,
		final String pLinkPrefix,
		final boolean pIncludeTimeZoneAlert)
	throws InternalServerException
	{
		final StringBuilder result = new StringBuilder(
			getDescription(
				pLinkPrefix,
				pResourceBundle,
				pCacheScope,
				pCreateType,
				pDescriptionType,
				pHostedObject,
				pIncludeTimeZoneAlert,
				""));

		boolean isTimeZoneRelevant = false;
		for (SubscribersFilterCondition condition : mConditions)
			isTimeZoneRelevant |= condition.isTimeZoneRelevant();

		// The red time zone warning is added only for HTML_FULL, when requested, and when some
		// condition depends on the time zone.
		if (pDescriptionType == DescriptionType.HTML_FULL &&
			pIncludeTimeZoneAlert && isTimeZoneRelevant)
		{
			result.append("<div style='padding-top:3px; color:red'>").
				append(pResourceBundle.getString("hosted/subscribersList.msg.timeZoneWarning")).
				append("</div>");
		}

		return result.toString();
	}

	/**
	 * @see #getDescription(ResourceBundle, CacheScope, SubscribersFilterCreateType, DescriptionType, HostedObjectBase, String, boolean)
	 */
	@Override
	public String getDescription(
		final String pLinkPrefix,
		final ResourceBundle pResourceBundle,
		final CacheScope pCacheScope,
		final SubscribersFilterCreateType pCreateType,
		final DescriptionType pDescriptionType,
		final HostedObjectBase pHostedObject,
		final boolean pIncludeTimeZoneAlert,
		final String pTimeZoneOverride)
	throws InternalServerException
	{
		// A group that isEmpty judges empty is described with the "actively subscribed" text
		// instead of its conditions.
		if (isEmpty(mInfoAboutFullUserColumns))
		{
			return pResourceBundle.getString("recipients/simpleHosted/sourceDetails.msg.activelySubscribed");
		}

		// In short mode, an intro shared by all conditions is left out of the condition descriptions.
		String commonLinkPrefix = null;

		// In short mode, if every condition has the same intro, all conditions are described with
		// an empty intro. With intros "a", "a" they get ""; with "a", "b" each gets its own. A
		// single condition always has a common intro. A nested group's intro is "".
		if (pDescriptionType.mDetailLevel == DetailLevel.SHORT)
		{
			for (final SubscribersFilterCondition sfc : mConditions)
			{
				final String linkPrefix =
					sfc.getConditionIntro(mInfoAboutFullUserColumns, pResourceBundle, pHostedObject);
				if (commonLinkPrefix != null && !commonLinkPrefix.equals(linkPrefix))
				{
					commonLinkPrefix = null;
					break;
				}
				commonLinkPrefix = linkPrefix;
			}
		}

		// Generate condition descriptions.
		Vector<StringBuilder> serializedConditions = new Vector<>();
		if (commonLinkPrefix == null)
		{
			for (final SubscribersFilterCondition sfc : mConditions)
			{
				final StringBuilder temp = new StringBuilder();
				// Plain texts with several conditions put each condition in parentheses, e.g.
				// "(c1) or (c2)" with the bundle's operator word.
				if (!pDescriptionType.mHTML && mConditions.size() > 1)
					temp.append('(');
				temp.append(
					sfc.getDescription(
						sfc.getConditionIntro(mInfoAboutFullUserColumns, pResourceBundle, pHostedObject),
						pResourceBundle,
						pCacheScope,
						pCreateType,
						pDescriptionType,
						pHostedObject,
						pIncludeTimeZoneAlert,
						mTimeZoneId));
				// Every condition is described with this group's own time zone, not with
				// pTimeZoneOverride.
				if (!pDescriptionType.mHTML && mConditions.size() > 1)
					temp.append(')');
				serializedConditions.add(temp);
			}
		}
		else
		{
			for (final SubscribersFilterCondition sfc : mConditions)
			{
				final StringBuilder temp = new StringBuilder();
				if (!pDescriptionType.mHTML && mConditions.size() > 1)
					temp.append('(');
				temp.append(
					sfc.getDescription(
						"",
						pResourceBundle,
						pCacheScope,
						pCreateType,
						pDescriptionType,
						pHostedObject,
						pIncludeTimeZoneAlert,
						mTimeZoneId));
				if (!pDescriptionType.mHTML && mConditions.size() > 1)
					temp.append(')');
				serializedConditions.add(temp);
			}
		}

		final StringBuilder result = new StringBuilder();

		// Prefix for multiple conditions.
		if (mConditions.size() > 1)
		{
			// Relies on the DetailLevel order SHORT, NORMAL, FULL. Only HTML of at least NORMAL
			// detail uses the prefix plus bullet list, which carries no operator words. HTML_SHORT
			// joins conditions inline like plain text but without parentheses.
			if (pDescriptionType.mHTML &&
				pDescriptionType.mDetailLevel.ordinal() > DetailLevel.SHORT.ordinal())
			{
				// Put prefix and start list.
				if (mOperator == Operator.AND)
					result.append(pResourceBundle.getString("hosted/subscribersList.msg.allFilterPrefix"));
				else
				if (mOperator == Operator.OR)
					result.append(pResourceBundle.getString("hosted/subscribersList.msg.anyFilterPrefix"));
				else
					result.append(pResourceBundle.getString("hosted/subscribersList.msg.noneFilterPrefix"));
				result.append("<ul style=\"padding:0 0 0 20px; margin:0;\">");
			}
			else
			if (mOperator == Operator.NOT_OR)
			{
				// Put prefix.
				result.append(
					pResourceBundle.
						getString(pDescriptionType.mHTML ?
							"hosted/subscribersList.msg.notFilterPrefixHTML" :
							"hosted/subscribersList.msg.notFilterPrefixPlain")).
					append(" (");
			}
		}

		boolean first = true;
		for (Iterator<StringBuilder> iter = serializedConditions.iterator();
			iter.hasNext(); )
		{
			final StringBuilder desc = iter.next();
			if (pDescriptionType.mHTML && pDescriptionType.mDetailLevel.ordinal() > DetailLevel.SHORT.ordinal())
			{
				if (serializedConditions.size() > 1)
					result.append("<li style=\"padding:2px; margin:0;\">");
			}
			else
			if (!first)
			{
				result.append(' ');
			}
			result.append(desc);
			if (pDescriptionType.mHTML && pDescriptionType.mDetailLevel.ordinal() > DetailLevel.SHORT.ordinal())
			{
				// Skip operators.
			}
			else
			{
				// NOT_OR is joined with the OR word; its negation comes from the prefix and
				// closing parenthesis.
				if (iter.hasNext())
					result.append(' ').
						append(
							pResourceBundle.
								getString(
									mOperator == Operator.AND ?
										"hosted/subscribersList.msg.operatorAnd" :
										"hosted/subscribersList.msg.operatorOr"));
			}
			first = false;
		}

		if (mConditions.size() > 1)
		{
			if (pDescriptionType.mHTML &&
				pDescriptionType.mDetailLevel.ordinal() > DetailLevel.SHORT.ordinal())
			{
				// Terminate list.
				result.append("</ul>");
			}
			else
			if (mOperator == Operator.NOT_OR)
			{
				// Close parenthesis.
				result.append(')');
			}
		}

		// A single negated condition gets the NOT prefix around the whole text, because the
		// multi-condition prefix above is skipped.
		if (mConditions.size() == 1 && mOperator == Operator.NOT_OR)
		{
			// Add prefix to whole.
			return pResourceBundle.
				getString(pDescriptionType.mHTML ?
					"hosted/subscribersList.msg.notFilterPrefixHTML" :
					"hosted/subscribersList.msg.notFilterPrefixPlain") + " (" + result + ")";
		}
		else
		{
			return result.toString();
		}
	}

	@Override
	public boolean isTimeZoneRelevant()
	{
		for (SubscribersFilterCondition condition : mConditions)
		{
			if (condition.isTimeZoneRelevant())
				return true;
		}
		return false;
	}

	/**
	 * Returns number of base conditions or condition groups in this condition. If a condition contains
	 * more conditions it will be counted as one top-level condition.
	 *
	 * @return number of base conditions or condition groups in this condition
	 */
	public int getSize()
	{
		return mConditions.size();
	}

	/**
	 * Creates a new subscriber list segment with this group as its conditions, adds a node for it
	 * below the selected tree node, stores the list and returns the created node content.
	 *
	 * @param pHostedObject1 hosted object to receive the new segment
	 * @param pSession HTTP session
	 * @param pSelectedNode node under which new condition node should be created
	 */
	public
		SubscribersListSegmentTreeNodeContent
		createSubscriberListSegment(
			final HostedListBase pHostedObject1,
			final HttpSession pSession,
			final TreeViewState.SelectedNode pSelectedNode)
	throws
		InternalServerException,
		com.mitevik.lib.gui.TreeViewTree.NodeNotFoundException,
		com.mitevik.lib.gui.TreeViewNode.AddChildNotSupportedException,
		com.mitevik.lib.gui.TreeViewNode.ChildInvalidInParentException
	{
		// The seq no is taken before anything is created. If tree node creation throws, the
		// segment is neither registered nor stored.
		final long seqNo = pHostedObject1.getNextSubscriberListSegmentSeqNo();
		final TreeViewTree tree = (pHostedObject1.getListContainer()).getmTree();
		final String parentNodeSeqNo =
			TreeOfTrees.extractInnermostSubtreeNodeSeqNo(pSelectedNode.getmNodeSeqNo());

		final SubscriberListSegment newSegment = new SubscriberListSegment(pHostedObject1, pSession);
		// The new segment holds this group itself as its conditions.
		newSegment.setConditions(this);
		final SubscribersListSegmentTreeNodeContent newNodeContent =
			new SubscribersListSegmentTreeNodeContent(pHostedObject1, newSegment, seqNo);
		tree.createNode(parentNodeSeqNo, newNodeContent);
		pHostedObject1.addSubscriberListSegment(seqNo, newSegment);

		// Store the list with the new segment.
		final ListContainer lc = pHostedObject1.getListContainer();
		pHostedObject1.store(
			pHostedObject1.getmOwner(),
			lc.getSeqNo(),
			lc.getmUserColumns());

		return newNodeContent;
	}

	/**
	 * Adds default parameter values for the nested condition groups to the parameter settings,
	 * then removes obsolete parameters.
	 *
	 * @param pTarget settings to be populated
	 * @param pSource source used to remove obsolete parameters
	 */
	public void setDefaultsInParameterSettings(
		final SubscribersFilterParameterSettings pTarget,
		final HostedObjectRecipientsSource pSource)
	{
		// Only nested groups get defaults; direct leaf conditions of this group are skipped. Each
		// group supplies defaults for all its parameterized conditions from its first user column,
		// or failing that its first system column. Obsolete parameters are removed after the
		// defaults are added.
		mConditions.stream()
			.filter(pSubscribersFilterCondition -> pSubscribersFilterCondition instanceof SubscribersFilterConditionGroup)
			.forEach(c -> {
				SubscribersFilterConditionGroup cf = (SubscribersFilterConditionGroup)c;
				int userColumnIndex = cf.getUserColumnIndex();
				if (userColumnIndex > -1)
					cf.setDefaultsInParameterSettings(
						pTarget,
						mInfoAboutFullUserColumns.mUserColumns.getFromAll(
							userColumnIndex),
						userColumnIndex);
				else
				{
					LeafThroughListSystemColumn ltlsc = cf.getLeafThroughListSystemColumn();
					if (ltlsc != null)
						cf.setDefaultsInParameterSettings(pTarget, ltlsc);
				}
			});

		pTarget.removeObsoleteParameters(pSource);
	}

	/**
	 * Replaces the condition with the same sequence number.
	 *
	 * @param pCondition condition to replace the original one with the same sequence number
	 */
	public void replaceConditionByConditionSeqNo(SubscribersFilterCondition pCondition)
	{
		findConditionBySeqNoAndReplace(pCondition.getConditionSeqNo(), pCondition);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	//  COMPARISON
	// -----------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object pObject)
	{
		if (!(pObject instanceof SubscribersFilterConditionGroup))
			return false;

		final SubscribersFilterConditionGroup sfc =
			(SubscribersFilterConditionGroup)pObject;
		// The operator, time zone and week start are not compared. Conditions must be equal in the
		// same order.
		return Util.areObjectsEqual(mInfoAboutFullUserColumns, sfc.mInfoAboutFullUserColumns) &&
			mConditions.equals(sfc.mConditions);
	}
}
