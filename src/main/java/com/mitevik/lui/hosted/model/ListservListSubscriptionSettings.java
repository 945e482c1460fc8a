package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;

/**
 * Class to hold a single subscription from a listserv list.
 */
public class ListservListSubscriptionSettings
{
	/**
	 * This is the address for this subscription
	 */
	private String mAddress;

	/**
	 * This is the full name of the subscriber
	 */
	private String mFullName;

	/**
	 * This is the underlying subscriber settings
	 */
	private CaseIgnoringStringList mSubscriptionOptions;

	/**
	 * These are the topics of this subscription
	 */
	private CaseIgnoringStringList mTopics;

	/**
	 * The time that this user first subscribed to this list.
	 */
	private long mSubscribeTime;

	public ListservListSubscriptionSettings(String address,
											String fullName,
											CaseIgnoringStringList subscriptionOptions,
											CaseIgnoringStringList topics,
											long subscribeTime)
	{
		this.mAddress = address;
		this.mFullName = fullName;
		this.mSubscriptionOptions = subscriptionOptions;
		this.mTopics = topics;
		this.mSubscribeTime = subscribeTime;
	}

	/**
	 * Convert the underlying option flags to a rich object view
	 */
	public ListservListSubscriberOptions getOptions(ListservListTopics topics)
	{
		// Loads the queried option flags first, then the topics.
		ListservListSubscriberOptions options = new ListservListSubscriberOptions();
		options.updateFromQueriedValues(this.mSubscriptionOptions);
		options.updateFromTopics(topics, this.mTopics);
		// Clears the change flag after loading, so the freshly built object does not report the
		// load as an edit.
		options.setChanged(false);
		return options;
	}

	public String getmAddress()
	{
		return mAddress;
	}

	public String getmFullName()
	{
		return mFullName;
	}

	/**
	 * Returns the held list itself, so changes made through it are visible here.
	 */
	public CaseIgnoringStringList getmSubscriptionOptions()
	{
		return mSubscriptionOptions;
	}

	public CaseIgnoringStringList getmTopics()
	{
		return mTopics;
	}

	public long getmSubscribeTime()
	{
		return mSubscribeTime;
	}
}
