package com.mitevik.lui.hosted.form;

import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

/**
 * One user's row in a container collaboration: the user, a combined-rights int, and a
 * view-all-in-scope flag read once at construction. Rows sort by user name.
 */
public class ContainerCollaborationMember implements Comparable<ContainerCollaborationMember>
{
	public final User mUser;
	private int mCombinedRight;
	/**
	 * Read from the user's rights only at construction; later changes to the user are not
	 * reflected.
	 */
	private boolean mViewAllInScopeAllowed;
	
	public ContainerCollaborationMember(User user)
	{
		// Starts with combined rights of 0.
		this(user, 0);
	}
	
	public ContainerCollaborationMember(User user, int combinedRight)
	{
		assert(user != null) : "User may not be null here.";
		mUser = user;
		mCombinedRight = combinedRight;
		mViewAllInScopeAllowed = user.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE);
	}
	
	public int getmCombinedRight()
	{
		return mCombinedRight;
	}

	public void setmCombinedRight(int mCombinedRight)
	{
		this.mCombinedRight = mCombinedRight;
	}

	public boolean isViewAllInScopeAllowed()
	{
		return mViewAllInScopeAllowed;
	}

	@Override
	public int compareTo(ContainerCollaborationMember o)
	{
		// Plain String comparison, case-sensitive, so "Bob" sorts before "alice".
		return mUser.getmName().compareTo(o.mUser.getmName());
	}
}
