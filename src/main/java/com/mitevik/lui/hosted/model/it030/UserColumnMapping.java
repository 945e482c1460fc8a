package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;

/**
 * This class represents a mapping between a column in user data and a column in imported data. Instances of this class are normally used in the manual mapping
 * of columns when importing a data file.
 */
public class UserColumnMapping
	extends
		PetrifiableModelBean
{
	//
	// Instance variables
	//

	/**
	 * Index in imported file.
	 */
	private final int mImportColumnIndex;

	/**
	 * Index in user list.
	 */
	private int mUserColumnIndex;

	//
	// Constants
	//

	private static final long serialVersionUID = 7484781773448538790L;

	/**
	 * Main constructor.
	 * @param pFileColumnIndex Index of a column in the file containing the data that is to be imported.
	 * @param pUserColumnIndex Index of a column in the user's internal data store.
	 */
	public UserColumnMapping
	(
		final int pFileColumnIndex,
		final int pUserColumnIndex
	)
	{
		super();

		// The import column index is fixed for the life of the mapping; only the user column index
		// can be changed.
		this.mImportColumnIndex = pFileColumnIndex;
		this.mUserColumnIndex = pUserColumnIndex;
	}

	/**
	 * Builds a fresh instance from both indexes through the main constructor.
	 */
	public Object clone()
	{
		return new UserColumnMapping
		(
			this.mImportColumnIndex,
			this.mUserColumnIndex
		);
	}

	/**
	 * Setter for user column index.
	 * @param pUserColumnIndex Index of a column in the user's internal data store.
	 */
	public void setmUserColumnIndex(final int pUserColumnIndex)
	{
		// Once petrified, the mapping cannot be reassigned to another user column.
		if(this.ismPetrified())
		{
			throw new PetrificationException();
		}

		this.mUserColumnIndex = pUserColumnIndex;
	}

	/**
	 * Getter for user column index.
	 * @return  Value of user column index.
	 */
	public int getmUserColumnIndex()
	{
		return mUserColumnIndex;
	}

	/**
	 * Getter for file column index.
	 * @return  Value of file column index.
	 */
	public int getmFileColumnIndex()
	{
		// Same value as the constructor's pFileColumnIndex, stored as mImportColumnIndex.
		return this.mImportColumnIndex;
	}
}
