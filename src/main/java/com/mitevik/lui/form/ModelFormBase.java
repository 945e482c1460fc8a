package com.mitevik.lui.form;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

import org.apache.struts.action.ActionForm;

/**
 * Base class for model form beans.
 * <br>
 * It provides a modification timestamp for optimistic locking.
 * <br>
 * It additionally holds edit lock information.
 */
public class ModelFormBase extends ActionForm
{
	/**
	 * The modification timestamp used for optimistic concurrency locking.
	 */
	private long mModificationTimestamp;

	/**
	 * Holds the name of the locking account if the edit lock for the document is held by another user.
	 * Otherwise, this field is <code>null</code>.
	 */
	private String mNameOfEditLockHolderAccount;

	/**
	 * Use this flag to identify that an edit lock for the document is active in another browser session.
	 */
	private boolean mContentEditLockActiveInOtherBrowserSession;

	///////

	protected ModelFormBase()
	{
		// use the current system time as the initial timestamp
		mModificationTimestamp = System.currentTimeMillis();
	}

	/**
	 * Copies the state of another instance.
	 */
	protected ModelFormBase(
			final ModelFormBase initializer)
	{
		// The copy keeps the same modification timestamp, so it carries the same optimistic-lock
		// version as the source.
		mModificationTimestamp = initializer.mModificationTimestamp;
		mNameOfEditLockHolderAccount = initializer.mNameOfEditLockHolderAccount;
		mContentEditLockActiveInOtherBrowserSession = initializer.mContentEditLockActiveInOtherBrowserSession;
	}

	///////

	public void setmModificationTimestamp(final long modificationTimestamp) {
		mModificationTimestamp = modificationTimestamp;
	}
	public long getmModificationTimestamp() {
		return mModificationTimestamp;
	}

	///////

	public String getNameOfEditLockHolderAccount() {
		return mNameOfEditLockHolderAccount;
	}
	/**
	 * @param name The null value is treated as "no lock" flag.
	 */
	public void setNameOfEditLockHolderAccount(final String name) {
		mNameOfEditLockHolderAccount = name;
	}
	
	///////

	public boolean isContentEditLockActiveInOtherBrowserSession() {
		return mContentEditLockActiveInOtherBrowserSession;
	}
	public void setContentEditLockActiveInOtherBrowserSession(
			final boolean contentEditLockActiveInOtherBrowserSession)
	{
		mContentEditLockActiveInOtherBrowserSession = contentEditLockActiveInOtherBrowserSession;
	}

	///////

	private void writeObject(final ObjectOutputStream stream) throws IOException {
		// Java serialization calls this private hook for this class in any subclass's hierarchy.
		// Throwing here makes every attempt to serialize a form fail.
		throw new NotSerializableException("Do not serialize an ActionForm bean! (Not safe for versioning.)");
	}
}
