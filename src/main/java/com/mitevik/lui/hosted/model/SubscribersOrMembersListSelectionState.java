package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Util;

import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

/**
 * Subscriber or member selection state of the administrator's list view, kept in the HTTP session.
 */
public class SubscribersOrMembersListSelectionState
{
	private static final String SESSION_KEY
		= SubscribersOrMembersListSelectionState.class.getSimpleName()+ ".sessionKey";
	
	//state for the context of what is selected
	private String mListContainerSeqNo;
	private String mListSeqNo;
	/**
	 * Starts at 0 until the first prepareForView call stores a segment.
	 */
	private long mSegmentSeqNo;
	//state for actual information about what is selected
	private TreeSet<Long> mSelectedSubscriberSeqNos = new TreeSet<>();
	private boolean mIsTouchMultiSelectActive;
	
	/**
	 * Returns the instance stored under SESSION_KEY, creating and storing one on first use, so
	 * later calls in the same session share its state.
	 */
	public static SubscribersOrMembersListSelectionState get(HttpSession httpSession)
	{
		SubscribersOrMembersListSelectionState ret
			= (SubscribersOrMembersListSelectionState)httpSession.getAttribute(SESSION_KEY);
		if (ret == null)
			{ret = new SubscribersOrMembersListSelectionState(); httpSession.setAttribute(SESSION_KEY, ret);}
		return ret;
	}

	public boolean isSubscriberSelected(long subscriberOrMemberSeqNo)
		{return mSelectedSubscriberSeqNos.contains(subscriberOrMemberSeqNo);}
	
	/**
	 * @param sort if true, iterates over a copy of the current selection instead of the live set
	 */
	public Iterator<Long> getSelectedSubscriberSeqNos(boolean sort)
		{if (sort)
			{
				// The clone is a shallow copy, so later selection changes do not affect this
				// iterator. Both paths yield ascending order because the set is a TreeSet.
				@SuppressWarnings("unchecked")
				TreeSet<Long> mSelectedSubscriberSeqNosClone = (TreeSet<Long>)mSelectedSubscriberSeqNos.clone();
				return mSelectedSubscriberSeqNosClone.iterator();
			}
			else
				{return mSelectedSubscriberSeqNos.iterator();}}
			
	public void setSubscriberSelected(long subscriberOrMemberSeqNo)
		{mSelectedSubscriberSeqNos.add(subscriberOrMemberSeqNo);}

	public int getCountOfSelectedSubscribers()
		{return mSelectedSubscriberSeqNos.size();}
	
	/**
	 * @pre -- there must be at least one selection, or NoSuchElementException will be thrown
	 */
	public long getFirstSelectedSubscriberSeqNo()
		{return mSelectedSubscriberSeqNos.first();}
	
	public boolean ismIsTouchMultiSelectActive()
		{return mIsTouchMultiSelectActive;}
	
	public void setmIsTouchMultiSelectActive(boolean isTouchMultiSelectActive)
		{mIsTouchMultiSelectActive = isTouchMultiSelectActive;}

	/**
	 * Drops the whole selection and turns touch multi-select off.
	 */
	public void clear()
		{mSelectedSubscriberSeqNos.clear();
			// The touch multi-select flag is reset with the selection, so a cleared state never
			// stays in multi-select mode.
			mIsTouchMultiSelectActive = false;}
	
	/**
	 * Clears the selection when the list container, list or segment differs from the one viewed before,
	 * and remembers the new one.
	 */
	public void prepareForView(String listContainerSeqNo, String listSeqNo, long segmentSeqNo)
		{if (!Util.areObjectsEqual(listContainerSeqNo, mListContainerSeqNo)
			 || !Util.areObjectsEqual(listSeqNo, mListSeqNo)
			 || segmentSeqNo != mSegmentSeqNo){
				// The selection is dropped before the new context is stored, so seq nos selected
				// in one list or segment never carry into another.
				clear();
				mListContainerSeqNo = listContainerSeqNo;
				mListSeqNo = listSeqNo;
				mSegmentSeqNo = segmentSeqNo;}}

	public static final String SELECTED_SUBSCRIBER_SEQ_NO_SEPARATOR = ";";
}
