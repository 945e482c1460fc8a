/*
 * Form model for a subscriber's profile page, built on ListSubscriberForm's subscriber values and
 * adding the container sequence number and owner scope required by ContainerAwareForm. The
 * constructors choose which user columns the values are built from: in multiple-list mode the
 * container's own columns, otherwise the single-list-mode list's columns joined through
 * HostedUtil.joinUserColumns. reset clears checkbox and multi-select values before request
 * parameters are applied. handleExternalChanges compares the form with a freshly loaded container
 * or list, rebuilds subscriber values and topic, digest and index state when they differ, and
 * returns errors telling the user so.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.ListSubscriberForm;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForSubscriber;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriptionType;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SubscriberProfileForm extends ListSubscriberForm
	implements ContainerAwareForm

{
	public static final String NAME = "subscriberProfileForm";


	// address of subscriber
	private String mSubscriberAddress;

	/**
	 * Kept as the string form used by getmContainer and setmContainer.
	 */
	private String mContainerSeqNo;
	/**
	 * Stored decoded; getmOwner and setmOwner encode and decode it through CacheScope, so the two
	 * round-trip.
	 */
	private CacheScope mOwner;
	private boolean mQuickLoginEnabled;


	protected SubscriberProfileForm()
	{
	}

	public SubscriberProfileForm(ListContainer iContainer,
								 long iSubscriberSeqNo,
								 Object[] iWorkPackageSeqNos,
								 boolean iChangeSettingsFromLastOptinSend)
		throws InternalServerException,
			   ListContainer.RequiredListForSingleListModeNotFoundException
	{
		// The exposed user values come from the first list; in multiple-list mode getFirstList
		// returns null, so they are null too.
		this(iContainer,
			 iSubscriberSeqNo,
			 iWorkPackageSeqNos,
			 getExposedUserValues(getFirstList(iContainer)),
			 iChangeSettingsFromLastOptinSend);
	}

	public SubscriberProfileForm(
		ListContainer iContainer,
		long iSubscriberSeqNo,
		Object[] iWorkPackageSeqNos,
		ExposedUserValues iExposedUserValuesReference,
		boolean iChangeSettingsFromLastOptinSend)
		throws InternalServerException,
			   ListContainer.RequiredListForSingleListModeNotFoundException
	{
		// Columns and count both come from the container, so the count always matches the
		// container's own user columns.
		super(
			getFirstList(iContainer),
			iSubscriberSeqNo,
			iWorkPackageSeqNos,
			iExposedUserValuesReference,
			getUserColumns(iContainer),
			iContainer.getUserColumnCount(),
			iChangeSettingsFromLastOptinSend,
			true);

		mContainerSeqNo = iContainer.getmSeqNo();
		mOwner = iContainer.getmOwner();
	}

	public SubscriberProfileForm(
		HostedListBase iList,
		long iSubscriberSeqNo,
		String iSubscriberAddress,
		Object[] iWorkPackageSeqNos,
		boolean iChangeSettingsFromLastOptinSend,
		ExposedUserValues iExposedUserValuesReference,
		boolean iShowParentListUserColumns)
	{
		// Only when parent-list columns are requested, the container is in multiple-list mode and
		// the subscriber is known (sequence number above -1) are the list's own columns used with
		// count 0; otherwise the joined columns with the container's count. A new subscriber (-1)
		// therefore always gets the joined columns.
		super(iList,
			  iSubscriberSeqNo,
			  iWorkPackageSeqNos,
			  iExposedUserValuesReference,
			  (iShowParentListUserColumns
				   && iList.getListContainer().getMembershipAreaMode() == MembershipAreaMode.MULTIPLE
				   && iSubscriberSeqNo > -1)
				  ? iList.getmUserColumns() : HostedUtil.joinUserColumns(iList),
			  (iShowParentListUserColumns
				   && iList.getListContainer().getMembershipAreaMode() == MembershipAreaMode.MULTIPLE
				   && iSubscriberSeqNo > -1)
				  ? 0 : iList.getListContainer().getUserColumnCount(),
			  iChangeSettingsFromLastOptinSend,
			  true);

		mSubscriberAddress = iSubscriberAddress;
		mContainerSeqNo = iList.getListContainerSeqNo();
		mOwner = iList.getmOwner();
	}

	private static HostedListBase getFirstList(
		ListContainer iContainer)
		throws InternalServerException,
			   ListContainer.RequiredListForSingleListModeNotFoundException
	{
		// Null in multiple-list mode; callers treat null as "use the container".
		return iContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE
			   ? null
			   : iContainer.getListForSingleListMode();
	}

	private static UserColumns getUserColumns(
		ListContainer iContainer)
		throws InternalServerException,
			   ListContainer.RequiredListForSingleListModeNotFoundException
	{
		HostedListBase list = getFirstList(iContainer);
		return list != null
			   ? HostedUtil.joinUserColumns(list)
			   : iContainer.getmUserColumns();
	}

	private static ExposedUserValues getExposedUserValues(HostedListBase iList)
	{
		if (iList == null)
			return null;

		// A HostedListservList gets ExposedHLLUserValuesForSubscriber, which reset and
		// handleExternalChanges check for; any other list gets ExposedHRLUserValues.
		return iList instanceof HostedListservList
			   ? new ExposedHLLUserValuesForSubscriber()
			   : new ExposedHRLUserValues();
	}

	@Override
	public void reset(ActionMapping iMapping,
					  HttpServletRequest iRequest)
	{
		if (ismSessionWasInvalid())
			return;

		for (int i = 0; i < mSubscriberValues.getSizeOfAll(); i++)
		{
			UserColumnDefinition uc = mSubscriberValues.getUserColumn(i);

			if (uc.getmType().isBoolean())
			{
				// An unchecked checkbox sends no value in HTML, so when its marker parameter shows
				// the box was on the page the value is preset to "F" and a checked box then
				// overwrites it; for column 3 the marker is
				// "__checkbox_mUserColumnValue_Boolean[3]".
				if (iRequest.getParameter("__checkbox_mUserColumnValue_Boolean[" + i + "]") != null ||
					iRequest.getParameter("__checkbox_mUserColumnValue_BooleanNoChoiceAware[" + i + "]") != null)
				{
					mSubscriberValues.setValue(i,
											   "F");
				}
			}
			else if (uc.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
			{
				// A "doNoReset" parameter equal to "true" for this index keeps the current
				// selection as it is.
				if (!"true".equals(iRequest.getParameter("doNoReset" + i)))
				{
					if (iRequest.getParameter("__multiselect_mUserColumnValue_Multi[" + i + "]") != null)
					{
						// Cleared only when the multi-select was on the page, so an empty
						// selection is not lost.
						mSubscriberValues.setValue(i,
												   null);
					}
				}
			}
		}


		// Topic choices and listserv-specific values are reset with the same request before it is
		// applied.
		resetSelectedTopics(iRequest);

		if (mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber)
			((ExposedHLLUserValuesForSubscriber)mExposedUserValues).reset(iRequest);
	}

	public String getmSubscriberAddress()
	{
		return mSubscriberAddress;
	}

	public void setmSubscriberAddress(String iSubscriberAddress)
	{
		mSubscriberAddress = iSubscriberAddress;
	}

	@Override
	public String getmContainer()
	{
		return mContainerSeqNo;
	}

	@Override
	public void setmContainer(String iContainerSeqNo)
	{
		mContainerSeqNo = iContainerSeqNo;
	}

	@Override
	public String getmOwner()
	{
		return CacheScope.encodeCacheScope(mOwner);
	}

	@Override
	public void setmOwner(String iOwner)
	{
		mOwner = CacheScope.decodeCacheScope(iOwner);
	}

	@Override
	public CacheScope getmOwnerScope()
	{
		return mOwner;
	}

	public boolean ismQuickLoginEnabled()
	{
		return mQuickLoginEnabled;
	}

	public void setmQuickLoginEnabled(boolean iQuickLoginEnabled)
	{
		mQuickLoginEnabled = iQuickLoginEnabled;
	}

	public SubscriberInputErrors handleExternalChanges(HostedObjectBase iObject)
		throws InternalServerException
	{
		SubscriberInputErrors errors = new SubscriberInputErrors();

		// No fresh object means nothing to compare, so no errors.
		if (iObject == null)
		{
			return errors;
		}

		// Saved before mSubscriberValues may be replaced below.
		long seqNo = mSubscriberValues.getmSubscriberSeqNo();

		UserColumns freshUserColumns;
		int freshUserColumnsForSubscriberValuesCount;

		// For a container, its own columns and count are used directly.
		if (iObject instanceof ListContainer)
		{
			freshUserColumns = iObject.getmUserColumns();
			freshUserColumnsForSubscriberValuesCount = iObject.getUserColumnCount();
		}
		else
		{
			ListContainer freshContainer = iObject.getListContainer();

			// The same choice as the third constructor: a known subscriber in multiple-list mode
			// with version 1 layout keeps the list's own columns with count 0.
			if (seqNo > -1 &&
				freshContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE &&
				freshContainer.getDefaultLayoutVersion(false) == DefaultLayoutVersion.V1)
			{
				// list view of a member in multiple list mode (only in version 1)
				freshUserColumns = iObject.getmUserColumns();
				freshUserColumnsForSubscriberValuesCount = 0;
			}
			else
			{
				// joined (container + list/group) user columns
				freshUserColumns = HostedUtil.joinUserColumns(iObject);
				freshUserColumnsForSubscriberValuesCount = freshContainer.getUserColumnCount();
			}
		}

		// if user columns changed
		if (!mSubscriberValues.getmUserColumns().equals(freshUserColumns))
		{
			// if no subscriber known yet
			if (seqNo == -1)
			{
				// remember login value first
				String loginValue = (String)mSubscriberValues.getValue(0);

				// create fresh subscriber values with fresh user columns
				mSubscriberValues = new SubscriberValues(freshUserColumns,
														 freshUserColumnsForSubscriberValuesCount);

				// set login value
				mSubscriberValues.setValue(0,
										   loginValue);
			}
			else
			{
				// create fresh subscriber values with fresh user columns
				mSubscriberValues = new SubscriberValues(freshUserColumns,
														 freshUserColumnsForSubscriberValuesCount);

				// restore subscriber sequence number
				mSubscriberValues.setmSubscriberSeqNo(seqNo);
			}

			// Raised after any rebuild, so the user knows the fields on the page have changed.
			errors.add(new SubscriberInputError(SubscriberInputErrorType.USER_COLUMNS_EXTERNALLY_CHANGED));
		}

		// Topics, digest and index are handled only for a listserv list whose form holds the
		// matching exposed values.
		if (iObject instanceof HostedListservList &&
			mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber)
		{
			HostedListservList list = (HostedListservList)iObject;

			ListContainer container = list.getListContainer();

			ListservListHeaderWrapper hr = list.getmListservListHeader();

			ListservListTopics topics = hr.getmListTopics();
			// A list without topics gives null names; Arrays.equals treats two nulls as equal, so
			// no topics before and after counts as no change.
			String[] freshListTopicNames = topics == null ? null : topics.getTopicNames();

			if (!Arrays.equals(mListTopicNames,
							   freshListTopicNames))
			{
				mListTopicNames = freshListTopicNames;

				if (mSubscriberValues.getmSubscriberSeqNo() > -1)
				{
					try (Connection connection = LUIMain.getMainDBConnection())
					{
						// For a known subscriber the topic choices are read again from the stored
						// SYSTEM values, whose element 2 is parsed as subscriber options.
						Object[] subscriberValues = list.getSubscriberValues(mSubscriberValues.getmSubscriberSeqNo(),
																			 SubscriberValuesType.SYSTEM,
																			 container.getmUserColumns(),
																			 container.getmCharset(),
																			 container.getmOwner(),
																			 connection);
						setmSelectedTopics(new ListservListSubscriberOptions((String)subscriberValues[2]).getmTopics());
					}
					catch (SQLException ex)
					{
						throw new InternalServerException("Error refreshing subscriber topic choices",
														  ex);
					}
				}
				else
				{
					// all topic bits set
					setmSelectedTopics(16777215);
				}

				// The error is raised only when the list still has topics; if they were all
				// removed, the change is silent.
				if (mListTopicNames != null)
				{
					errors.add(new SubscriberInputError(SubscriberInputErrorType.TOPICS_EXTERNALLY_CHANGED));
				}
			}

			// Without digest neither digest nor index is offered, so any other subscription type
			// falls back to NORMAL.
			if (!hr.ismDigest())
			{
				mDigestAvailable = false;
				mIndexAvailable = false;

				if (getmSubscriptionType() != ListservListSubscriptionType.NORMAL)
				{
					initSubscriptionType(ListservListSubscriptionType.NORMAL);
				}
			}
			else if (!hr.isIndex())
			{
				// With digest but no index, only the two index types fall back to NORMAL; digest
				// types are kept.
				mIndexAvailable = false;

				ListservListSubscriptionType subcriptionType = getmSubscriptionType();

				if (subcriptionType == ListservListSubscriptionType.INDEX_HTML ||
					subcriptionType == ListservListSubscriptionType.INDEX_TEXT)
				{
					initSubscriptionType(ListservListSubscriptionType.NORMAL);
				}
			}
		}

		// May hold both a user-column error and a topics error.
		return errors;
	}
}
