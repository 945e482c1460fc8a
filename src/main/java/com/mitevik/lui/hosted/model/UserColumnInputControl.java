package com.mitevik.lui.hosted.model;

/**
 * Control used to set up a select userColumn tag.
 */

public class UserColumnInputControl extends CustomizableInputControl
	{
	/**
	 * Stored as given; no range check is made here.
	 */
	public final int mColumnIndex;



	/**
	 * Constructor.
	 *
	 * @param columnIndex column index
	 */

	public UserColumnInputControl(int columnIndex)
		{
		mColumnIndex = columnIndex;
		}

	}
