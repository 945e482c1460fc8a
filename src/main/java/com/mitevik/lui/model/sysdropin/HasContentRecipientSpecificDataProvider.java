/*
 * Works out once, when the provider is built, whether a named drop-in is present and not empty,
 * and returns that same answer for every recipient. An empty drop-in name is rejected as an
 * incomplete has-content drop-in.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;

import java.sql.Connection;

@Deprecated
public class HasContentRecipientSpecificDataProvider extends RecipientSpecificDataProviderBase
{
	private RecipientSpecificDataString mResult;

	public HasContentRecipientSpecificDataProvider(
		@NotNull String pDropInToCheck
		, @NotNull String pDropInName
		, @Nullable DropInReplacer.DropInNotEmptyChecker pChecker
		)  throws DropInElementCache.DropInErrorsException
	{
		super("HasContentRecipientSpecificDataProvider:"+pDropInName);

		if (pDropInName.isEmpty())
		{
			// The error is raised before any checker call, so an empty name never reaches the
			// checker.
			throw new DropInElementCache.DropInErrorsException(pDropInToCheck, DropInElementCache.DropInError.INCOMPLETE_HAS_CONTENT_DROP_IN, pDropInToCheck);
		}
		else if (pChecker != null)
		{
			// The checker is asked only once, and its answer is stored as the string "true" or
			// "false".
			mResult = new RecipientSpecificDataString(Boolean.toString(pChecker.isPresentAndNotEmpty(pDropInName)));
		}
	}

	@Override
	public RecipientSpecificData getForRecipient(SendableMailData pMail, int pReferenceArrayIndex, MergeDataSupplier pRecipient, String pSelectedVersion, Connection pConnection)
	{
		// Every recipient gets the same object, and it is null when no checker was given to the
		// constructor.
		return mResult;
	}
}
