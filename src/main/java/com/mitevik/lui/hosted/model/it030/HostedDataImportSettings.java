package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.HostedDataImportSettingsProvider;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;

import java.util.Arrays;
import java.util.Vector;

/**
 * Settings used to extract subscriber data from an import source.
 */
public class HostedDataImportSettings extends HostedDataImportSettingsBase implements HostedDataImportSettingsProvider
{
	/**
	 * Copies matching properties from the form, then from its default values subform, into this
	 * object. getImportedRecipientsForSending performs the reverse direction.
	 */
	public HostedDataImportSettings(UploadSubscribersForm aForm) throws InternalServerException
	{
		ActionFormModelBase.beanToModel(aForm, this, LUIMain.sLogger);
		ActionFormModelBase.beanToModel(aForm.getmDefaultValuesForm(), this, LUIMain.sLogger);
	}

	@Override
	public boolean isContainerInsertsAllowedOptionAvailable()
	{
		// The option depends only on whether the modification type inserts data.
		return mModificationType.mInsertsData;
	}

	@Override
	public boolean isContainerUpdatesAllowedOptionAvailable(int aMASProjectGroupCount)
	{
		// Updating containers is only offered when the modification type updates data and there is
		// more than one project group.
		return mModificationType.mUpdatesData && (aMASProjectGroupCount > 1);
	}

	@Override
	public boolean isOverwriteManualChangesAllowedOptionAvailable()
	{
		// Requires mappings with more than one user column. Null mappings mean the option is not
		// offered.
		return mModificationType.mUpdatesData && (mImportColumnMappings != null)
		        && (mImportColumnMappings.getmUserColumns().sizeOfAll() > 1);
	}

	@Override
	public boolean isComplete()
	{
		// Null mappings and mappings left empty, for example by data protection cleanup, both
		// count as incomplete.
		return (mImportColumnMappings != null) && !mImportColumnMappings.isEmpty();
	}

	/**
	 * Checks whether the column mappings still match the user column definition of the target list
	 * @param aTargetList HostedListBase into which the data is to be imported
	 * @return null if the settings are compatible, otherwise non-null object describing the problem
	 * @throws InternalServerException when the compatibility check fails internally
	 */
	@Override
	public ZErrorInfo verifyCompatibility(@NotNull HostedListBase aTargetList) throws InternalServerException
	{
		// A changed user column definition makes the stored mappings unusable. The returned error
		// carries a message key for display.
		boolean lChanged = UploadSubscribersForm.isUserColumnDefinitionChanged(mImportColumnMappings, aTargetList);
		if (lChanged)
			return new ZErrorInfo("app.err.listImportSettingsTargetListHasChanged");

		return null;
	}

	// /////////////////
	// Simple accessors
	// /////////////////

	public boolean ismBooleanGuessingUsed()
	{
		return mBooleanGuessingUsed;
	}

	private synchronized void setmBooleanGuessingUsed(boolean aBooleanGuessingUsed)
	{
		mBooleanGuessingUsed = aBooleanGuessingUsed;
	}

	@Override
	public synchronized ModificationType getmModificationType()
	{
		return mModificationType;
	}

	@Override
	public ImportType getmImportType(boolean aLimboList)
	{
		// The same import type is returned whatever aLimboList is.
		return ImportType.SUBSCRIBERS_RECIPIENTS;
	}

	private synchronized void setmModificationType(ModificationType aModificationType)
	{
		mModificationType = aModificationType;
	}

	@Override
	public synchronized ImportColumnMappings getmImportColumnMappings()
	{
		return mImportColumnMappings;
	}

	private synchronized void setmImportColumnMappings(ImportColumnMappings aImportColumnMappings)
	{
		mImportColumnMappings = aImportColumnMappings;
		// The given object itself is petrified, not a copy, so the caller's reference becomes
		// read-only too. A null argument fails here with NullPointerException.
		mImportColumnMappings.petrify();
	}

	@Override
	public synchronized boolean ismOverwriteManualChangesAllowed()
	{
		return mOverwriteManualChangesAllowed;
	}

	private synchronized void setmOverwriteManualChangesAllowed(boolean aOverwriteManualChangesAllowed)
	{
		mOverwriteManualChangesAllowed = aOverwriteManualChangesAllowed;
	}

	@Override
	public synchronized boolean ismContainerInsertsAllowed()
	{
		return mContainerInsertsAllowed;
	}

	public synchronized void setmContainerInsertsAllowed(boolean aContainerInsertsAllowed)
	{
		mContainerInsertsAllowed = aContainerInsertsAllowed;
	}

	@Override
	public synchronized boolean ismContainerUpdatesAllowed()
	{
		return mContainerUpdatesAllowed;
	}

	public synchronized void setmContainerUpdatesAllowed(boolean aContainerUpdatesAllowed)
	{
		mContainerUpdatesAllowed = aContainerUpdatesAllowed;
	}

	public char getmSecondaryQuote()
	{
		return mSecondaryQuote;
	}

	private synchronized void setmSecondaryQuote(char aSecondaryQuote)
	{
		mSecondaryQuote = aSecondaryQuote;
	}

	public synchronized boolean ismSecondaryQuoteUsed()
	{
		return mSecondaryQuoteUsed;
	}

	private synchronized void setmSecondaryQuoteUsed(boolean aSecondaryQuoteUsed)
	{
		mSecondaryQuoteUsed = aSecondaryQuoteUsed;
	}

	public synchronized char getmSecondarySeparator()
	{
		return mSecondarySeparator;
	}

	private synchronized void setmSecondarySeparator(char aSecondarySeparator)
	{
		mSecondarySeparator = aSecondarySeparator;
	}

	public synchronized boolean ismSecondarySeparatorUsed()
	{
		return mSecondarySeparatorUsed;
	}

	private synchronized void setmSecondarySeparatorUsed(boolean aSecondarySeparatorUsed)
	{
		mSecondarySeparatorUsed = aSecondarySeparatorUsed;
	}

	public synchronized Object[] getmDefaultValues()
	{
		return mDefaultValues;
	}

	private synchronized void setmDefaultValues(Object[] aDefaultValues)
	{
		mDefaultValues = aDefaultValues;
	}

	@Override
	public DatabaseConnectionSettings.Values getConnectionValues(User aUser) throws InternalServerException
	{
		// Fails with NullPointerException when no database source is set.
		return LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(aUser,
		        getmDatabaseSource().getDatabaseConnectionSeqNo());
	}

	@Override
	public DatabaseSource getmDatabaseSource()
	{
		return mDatabaseSource;
	}

	private void setmDatabaseSource(DatabaseSource aDatabaseSource)
	{
		// The source is petrified in place before being stored. Null is accepted and clears the
		// field.
		if (aDatabaseSource != null)
			aDatabaseSource.petrify();

		mDatabaseSource = aDatabaseSource;
	}

	@Override
	public synchronized Vector<VectorBean<String>> getmPreview()
	{
		return mPreview;
	}

	private synchronized void setmPreview(Vector<VectorBean<String>> aPreview)
	{
		mPreview = aPreview;
	}

	/**
	 * Retrieves import results as a PLO of imported recipients for sending.
	 * @param aTargetList HostedListBase into which the data is imported
	 * @param aUser current User
	 * @param aTargetedRecipientList recipient list source, not used here
	 * @return import results as a PLO transformed for sending, of imported recipients
	 * @throws InternalServerException when the imported data cannot be retrieved from this object
	 * @throws TriggerableAction.ActionNotExecutableException when the import cannot be executed
	 * @throws MessageForUserException when the imported recipients could not be compiled due to an error message fit for display
	 *             to the user
	 */
	@Override
	public PersistentLargeObject getImportedRecipientsForSending(@NotNull HostedListBase aTargetList, @NotNull User aUser,
	        HostedRecipientListSource aTargetedRecipientList) throws InternalServerException,
	        TriggerableAction.ActionNotExecutableException, MessageForUserException
	{
		try
		{
			// The form is prepared for the target list, then filled from this model and its
			// default values subform before processing.
			UploadSubscribersForm ldUsForm = UploadSubscribersForm.prepareForSendingToListImporter(aTargetList);
			modelToBean(ldUsForm);
			modelToBean(ldUsForm.getmDefaultValuesForm());
			ldUsForm.processSubscribers(null, null, null, null, null, aTargetList, aUser, null, true);

			// A missing upload result means the import did not complete. It is reported with a
			// message fit for the user.
			if (ldUsForm.getSubscriberUploadResult() == null)
				throw new MessageForUserException("app.err.sendExceptionHostedRecipientListImportFailed");

			return ldUsForm.getImportedHostedListRecipients().getPLO();
		} catch (ActionUserInputException e)
		{
			// Input and action errors are not expected on this path, so they are rethrown as Error
			// rather than declared.
			throw new Error("not supposed to happen");
		} catch (ActionException e)
		{
			throw new Error("not supposed to happen");
		} catch (ZXObjectStoreException e)
		{
			throw new InternalServerException("Unable to create imported recipients PLO before sending.", e);
		}
	}

	/**
	 * Checks if data protection cleanup is needed. If it is, the column mappings and preview are cleared
	 * @return whether cleanup was needed
	 * @throws InternalServerException when the base cleanup check fails
	 */
	@Override
	public boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary() throws InternalServerException
	{
		boolean lDoCleanup = super.checkIfDataProtectionCleanupNeededAndCleanupIfNecessary();
		if (lDoCleanup)
		{
			// The mappings are cloned before clearing, as the original instance may still be referenced elsewhere
			if (mImportColumnMappings != null)
			{
				mImportColumnMappings = mImportColumnMappings.clone();
				mImportColumnMappings.clear();
			}
			// The preview holds values read from the import source, so it is dropped along with
			// the mappings.
			mPreview = null;
		}
		return lDoCleanup;
	}

	/**
	 * Retrieves the count of additional merge fields defined by the column mappings of this import.
	 * @return count of additional merge fields
	 */
	@Override
	public int getAdditionalMergeFieldCount()
	{
		// Assumes mappings are set. Null mappings throw NullPointerException here.
		return mImportColumnMappings.getAdditionalMergeFieldCount();
	}

	/**
	 * This bean is always usable for delivery
	 * @return whether it is usable for delivery
	 */
	@Override
	public boolean isUsableForDelivery()
	{
		return true;
	}

	/**
	 * Column mappings from imported columns to user-defined fields and additional merge columns, or nothing. Once defined, the
	 * definitions cannot be modified
	 */
	private ImportColumnMappings mImportColumnMappings;

	/**
	 * Whether new container entities can be created
	 */
	private boolean mContainerInsertsAllowed;

	/**
	 * Whether existing container entities can be updated
	 */
	private boolean mContainerUpdatesAllowed;

	/**
	 * Whether manual data changes are to be overwritten by data from a new import
	 */
	private boolean mOverwriteManualChangesAllowed;

	/**
	 * Default values for additional merge fields, or null
	 */
	private Object[] mDefaultValues;

	/**
	 * Type of actions allowed after the initial import
	 */
	private ModificationType mModificationType;

	/**
	 * Whether or not data importer should try to guess boolean field content
	 */
	private boolean mBooleanGuessingUsed;

	/** Whether secondary quote is used */
	private boolean mSecondaryQuoteUsed = true;

	/** Secondary quote */
	private char mSecondaryQuote = '\'';

	/** Whether secondary separator is used */
	private boolean mSecondarySeparatorUsed = true;

	/** Secondary separator */
	private char mSecondarySeparator = ',';

	/**
	 * Volatile rather than guarded by synchronized, since the accessors for this field are
	 * unsynchronized. This keeps a newly set source visible to other threads.
	 */
	private volatile DatabaseSource mDatabaseSource;

	/**
	 * Preview values read from the import source, or null.
	 */
	private Vector<VectorBean<String>> mPreview;

	public HostedDataImportSettings(HostedDataImportSettings aOriginal)
	{
		// The base class copies only the import source type and the CSV file.
		super(aOriginal.getmImportSourceType(), aOriginal.getmCSVFile());
		mModificationType = aOriginal.mModificationType;
		mSecondaryQuoteUsed = aOriginal.mSecondaryQuoteUsed;
		mSecondaryQuote = aOriginal.mSecondaryQuote;
		mSecondarySeparatorUsed = aOriginal.mSecondarySeparatorUsed;
		mSecondarySeparator = aOriginal.mSecondarySeparator;
		mContainerInsertsAllowed = aOriginal.mContainerInsertsAllowed;
		mContainerUpdatesAllowed = aOriginal.mContainerUpdatesAllowed;
		mOverwriteManualChangesAllowed = aOriginal.mOverwriteManualChangesAllowed;
		mBooleanGuessingUsed = aOriginal.mBooleanGuessingUsed;
		// Mappings and database source are cloned, so the copy does not share them with the
		// original.
		mImportColumnMappings = (aOriginal.mImportColumnMappings == null) ? null : aOriginal.mImportColumnMappings.clone();
		mDatabaseSource = (aOriginal.mDatabaseSource == null) ? null : (DatabaseSource) aOriginal.mDatabaseSource.clone();

		// Copy the preview rows so that later changes to the original do not affect this copy
		if (aOriginal.mPreview != null)
		{
			mPreview = new Vector<VectorBean<String>>();
			for(VectorBean<String> originalNode : aOriginal.mPreview)
				mPreview.add(new VectorBean<String>(originalNode));
		}

		if (aOriginal.mDefaultValues != null)
		{
			mDefaultValues = new Object[aOriginal.mDefaultValues.length];
			for(int pos = 0; pos < aOriginal.mDefaultValues.length; pos++)
			{

				Object lOrigVal = aOriginal.mDefaultValues[pos];

				// Only long[] entries are copied. Any other default value is shared with the
				// original.
				if (lOrigVal instanceof long[])
				{
					mDefaultValues[pos] = Arrays.copyOf((long[]) lOrigVal, ((long[]) lOrigVal).length);
				} else
				{
					mDefaultValues[pos] = lOrigVal;
				}
			}
		}
	}

	private static final long serialVersionUID = 1150079452512455276L;

}
