/*
 * Holds a topics value that is copied into, or compared with, a ListservListSubscriberOptions; the
 * no-argument constructor starts from 0xffffff.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;

public class ExposedHLLUserValuesForAdmin implements ExposedHLLUserValues
{
	public int mTopics;

	public ExposedHLLUserValuesForAdmin(int topics)
	{
		mTopics = topics;
	}

	public ExposedHLLUserValuesForAdmin()
	{
		this(0xffffff);
	}

	public void applyToListservOptions(ListservListSubscriberOptions listservOptions)
	{
		listservOptions.setmTopics(mTopics);
	}

	/**
	 * Compares only the topics value, so differences in any other option still give false.
	 */
	public boolean valuesChanged(ListservListSubscriberOptions listservOptions)
	{
		return listservOptions.getmTopics() != mTopics;
	}
}
