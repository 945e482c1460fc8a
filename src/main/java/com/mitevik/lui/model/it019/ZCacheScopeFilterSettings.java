package com.mitevik.lui.model.it019;

import com.mitevik.hub.adminui.GroupIdSupplier;
import com.mitevik.lib.util.Util;

import java.io.Serializable;
import java.util.Objects;

/**
 * class for filtering cached items based on {@link CacheScope} and a type of job stored in {@link #mFilterType}
 */
public class ZCacheScopeFilterSettings implements Serializable, GroupIdSupplier
{
	/** case of group - or <code>null</code> for the server login's default group or to find in all or as single user */
	public final String mGroup;
	/** case of single user - or <code>-1</code> to find in group or as server login */
	public final int mUserRef;

	/** the type of the job whose settings should be returned */
	public final JobFilterType mFilterType;

	private static final long serialVersionUID = 5704464356081875770L;

	/**
	 * -1 means no user and a null group means no group. The public cstrs never set both.
	 */
	private ZCacheScopeFilterSettings(final String group, final int userRef, final JobFilterType filterType)
	{
		mGroup = group;
		mUserRef = userRef;
		mFilterType = filterType;
	}

	/** without group and user */
	public ZCacheScopeFilterSettings(final JobFilterType filterType)
	{
		this(null, -1, filterType);
	}

	/** for a group */
	public ZCacheScopeFilterSettings(final String group, final JobFilterType filterType)
	{
		this(group, -1, filterType);
	}

	/** for a single user reference */
	public ZCacheScopeFilterSettings(final int userRef, final JobFilterType filterType)
	{
		this(null, userRef, filterType);
	}

	/** for the given user's reference */
	private ZCacheScopeFilterSettings(final User user, final JobFilterType filterType)
	{
		// The user reference is unboxed, so a user without a reference throws here.
		this(null, user.getmRef().intValue(), filterType);
	}

	// operations ----------------------------------------------------------

	/**
	 * @return group filter if the user may view all jobs in its group scope, otherwise filter on the user's own rights
	 */
	public static ZCacheScopeFilterSettings createForUser(final User user)
	{
		// The group filter applies only when both hold. A group-scope user without
		// VIEW_ALL_IN_SCOPE is filtered by their own rights.
		if (user.isGroupScope() && user.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE))
		{
			return new ZCacheScopeFilterSettings(user.getmGroup(), JobFilterType.OWNER_IS_IN_SELECTED_GROUP);
		}
		else
		{
			return new ZCacheScopeFilterSettings(user, JobFilterType.USER_HAS_ANY_RIGHT);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getUniqueGroupId()
	{
		return mGroup;
	}

	/** per value */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ZCacheScopeFilterSettings))
		{
			return false;
		}
		final ZCacheScopeFilterSettings other = (ZCacheScopeFilterSettings) obj;
		// The filter type is compared by identity. The group comparison is null-safe.
		return Util.areObjectsEqual(mGroup, other.mGroup) && mUserRef == other.mUserRef && mFilterType == other.mFilterType;
	}

	/** per value, consistent with {@link #equals(Object)} */
	@Override
	public int hashCode()
	{
		return Objects.hash(mGroup, Integer.valueOf(mUserRef), mFilterType);
	}

}
