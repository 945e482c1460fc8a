package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.MailJobComponent;
import com.mitevik.lui.model.it019.MailJobComponentType;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.form.ListservSelectRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.RecipientsFormModel;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

import org.apache.struts.action.ActionForm;

/**
 * Base model for recipients (recipients models expansions are concrete models for concrete recipients types).<p>
 * This model is typically composited to {@link MailJob} model to have recipients email addresses for sending related blasts.
 */
public abstract class RecipientsBase extends MailJobComponent implements RecipientsFormModel
{
	private static final long serialVersionUID = -1009626850513981045L;

	/** Prefix for recipients model session context store key */
	public static final String STORE_KEY_PREFIX = "it.Recipients.";

	/** Flag indicating that the recipients are completely defined. */
	private volatile boolean mComplete;

	/**
	 * On demand delivery settings, or <code>null</code> if not set.
	 */
	private volatile ZOnDemandDeliverySettings mOnDemandDeliverySettings;

	/**
	 * Constructs model for recipients managed by given job.
	 * @param i_job model of job intended to control model
	 */
	protected RecipientsBase(MailJob i_job)
	{
		super(i_job);
	}
	protected MailJobComponentType getComponentType()
	{
		return MailJobComponentType.RECIPIENTS;
	}


	/**
	 * Get type of models representing recipients regardless of it's actual state.
	 * @return type of recipients model
	 * @throws Error if this instance is of an unsupported recipients type
	 */
	public RecipientsType getmRecipientsType()
	{
		final RecipientsType result;
		// The checks run in this order and the first match wins, so a class matching two branches
		// gets the earlier type.
		if(this instanceof CSVListRecipients) {
			result = RecipientsType.CSV;
		}
		else if (this instanceof TargetGroupRecipients) {
			// A target group whose inner recipients are simple-send hosted recipients is reported
			// as SIMPLE_HOSTED, not TARGET_GROUP.
			final Recipients recipients = ((TargetGroupRecipients)this).getmInnerRecipients();
			if (recipients instanceof SimpleHostedRecipients && ((SimpleHostedRecipients)recipients).getSource().isSimpleSend()) {
				result = RecipientsType.SIMPLE_HOSTED;
			}
			else {
				result = RecipientsType.TARGET_GROUP;
			}
		}
		else if (this instanceof DBListRecipients) {
			result = RecipientsType.LUI_DB;
		}
		else if (this instanceof ListservListRecipients) {
			result = RecipientsType.LISTSERV_LIST;
		}
		else if (this instanceof ListservSelectRecipients) {
			result = RecipientsType.LISTSERV_SELECT;
		}
		else if (this instanceof JobResponseRecipients) {
			result = RecipientsType.JOB_RESPONSE;
		}
		else if (this instanceof HostedRecipientListRecipients) {
			result = RecipientsType.HOSTED_RECIPIENT_LIST;
		}
		else if (this instanceof DatasetMembersRecipients) {
			result = RecipientsType.DATASET;
		}
		else if (this instanceof ABSplitJobVariantRecipients) {
			result = RecipientsType.AB_VARIANT_RECIPIENTS;
		}
		else {
			// A recipients subclass with no branch here makes this method throw an Error rather
			// than a checked exception.
			throw new Error("Unsupported recipients type");
		}
		return result;
	}

	/**
	 * Validates and prepares recipients before sending. Does nothing by default; intended to be overridden.
	 * @throws InternalServerException
	 */
	public void validateAndPrepareBeforeSending() throws InternalServerException
	{}

	/**
	 * Cleans up recipients data for data protection. Does nothing by default; intended to be overridden.
	 */
	public void cleanupForDataProtection() throws InternalServerException
	{}

	/**
	 * Indicates if delivery stats table is used. Only sendable recipients use it, except hosted recipient lists with standard post source.
	 * @return true if delivery stats table is used
	 */
	public boolean isDeliveryStatsTableUsed()
	{
		boolean used = false;

		if(this instanceof SendableRecipientsInfo)
		{
			HostedRecipientListSource source = null;
			if(this instanceof HostedRecipientListRecipients){
				source = ((HostedRecipientListRecipients) this).getSource();
			}
			// Sendable recipients that are not hosted recipient lists always use the table,
			// because their source stays null.
			used = source == null || ! source.isStandardPost();
		}

		return used;
	}

	/**
	 * Create model of recipients in form argument, preserving previous model if of preserved form recipients type,
	 * or creating new model if not.
	 * @param form should be some of *RecipientsForm type
	 * @return if previously existing model was preserved
	 * @throws InternalServerException
	 * @throws ActionFormModelBase.ModelExternallyModifiedException
	 */
	public boolean isFormOfModelRecipientsType(ActionForm form, @Nullable CacheScope i_actCacheScope)
			throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
	{
		// The write lock is held across the whole check-and-replace, so the job's recipients are
		// swapped within one locked section.
		try (Sync.Lock bl = Sync.getWriteLock(this))
		{
			Recipients newInstance = null;
			boolean isOfRequestedType = true;
			// A form of a type not listed below leaves isOfRequestedType true and keeps this
			// model.
			if(form instanceof CSVListRecipientsForm)
			{
				if(! (this instanceof CSVListRecipients)) {
					newInstance = new CSVListRecipients(mMyJob);
					isOfRequestedType = false;
				}
			}
			else if(form instanceof TargetGroupRecipientsForm)
			{
				if(! (this instanceof TargetGroupRecipients)) {
					newInstance = new TargetGroupRecipients(mMyJob);
					isOfRequestedType = false;
				}
			}
			else if(form instanceof DBListRecipientsForm)
			{
				if(! (this instanceof DBListRecipients)) {
					newInstance = new DBListRecipients(mMyJob);
					isOfRequestedType = false;
				}
			}
			else if(form instanceof ListservListRecipientsForm)
			{
				if(! (this instanceof ListservListRecipients)) {
					newInstance = new ListservListRecipients(mMyJob);
					isOfRequestedType = false;
				}
			}
			else if(form instanceof ListservSelectRecipientsForm)
			{
				if(! (this instanceof ListservSelectRecipients)) {
					newInstance = new ListservSelectRecipients(mMyJob);
					isOfRequestedType = false;
				}
			}
			else if(form instanceof JobResponseRecipientsForm)
			{
				if(! (this instanceof JobResponseRecipients)) {
					newInstance = new JobResponseRecipients(mMyJob);
					isOfRequestedType = false;
				}
			}

			// This branch is reached only when newInstance was just built, so it is never null
			// here.
			if(! isOfRequestedType) {
				final Vector<ReleaseDemander> jobList = new Vector<ReleaseDemander>();
				jobList.add(mMyJob);
				// This model is released from its job before the replacement is installed on that
				// job.
				this.release(jobList);
				mMyJob.setmRecipients(newInstance);
				// Uses forceChange true regardless of the caller. The new model matches the form
				// type, so its own type check keeps it and does not replace again.
				newInstance.beanToModel(form,  i_actCacheScope, true);
			}

			return isOfRequestedType;
		}
	}

	/**
	 * Replace mentions of old source job ID with new source job ID, and replace old source job object in this instance with new one.
	 * @param oldJobId
	 * @param newJob
	 * @param userCacheScope objects cache scope
	 * @throws InternalServerException
	 */
	public abstract void replaceSourceJob(String oldJobId, MailJob newJob, CacheScope userCacheScope)
		throws InternalServerException;

	/**
	 * Get IDs of jobs that this instance depends on - that means that those jobs can be referenced by this instance.
	 * @param uci
	 * @return dependent job IDs or null if dependent job IDs cannot be determined or this instance has no dependent jobs
	 */
	@Nullable
	public abstract Collection<String> getSourceJobIDs(@Nullable CacheScope uci)
		throws SQLException, InternalServerException;

	/**
	 * Propagates data from the form to this recipients instance, or to a new recipients instance
	 * if the form is of another recipients type.
	 */
	@Override
	public void beanToModel(ActionForm form, @Nullable CacheScope actCacheScope, boolean forceChange)
		throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
	{
		try (Sync.Lock bl = Sync.getWriteLock(this))
		{
			RecipientsForm recipientsForm = (RecipientsForm) form;
			// Rejects a form built from an older state of this model. Equal timestamps pass.
			if(recipientsForm.getmModificationTimestamp() < getmModificationTimestamp())
			{
				recipientsForm.setmModificationTimestamp(getmModificationTimestamp()); //to anticipate correct value on repeated call
				throw new ActionFormModelBase.ModelExternallyModifiedException("recipients.err.externallyModified");
			}

			// Runs after the staleness check, so a replacement model only receives form data
			// already checked against this model.
			if(!isFormOfModelRecipientsType(form, actCacheScope)) {
				return; //form data was already propagated to the newly created recipients model
			}

			// Set only when this instance keeps the form data. After a replacement, this instance
			// is no longer the job's recipients.
			mIsModified = true;
			super.beanToModel(form, actCacheScope, forceChange);
		}
	}


	/**
	 * returns on demand delivery settings or null, if on demand delivery is not set.
	 */
	public ZOnDemandDeliverySettings getmOnDemandDeliverySettings() {
		return mOnDemandDeliverySettings;
	}

	/**
	 * Sets on demand delivery settings, or null if on demand delivery is not set.
	 * The model is marked as modified only if the value changes.
	 */
	public void setmOnDemandDeliverySettings(ZOnDemandDeliverySettings onDemandDeliverySettings){

		try (Sync.Lock bl = Sync.getWriteLock(this)) {
			// Only a real change marks the model modified, so setting the same value again leaves
			// the flag untouched.
			if(! Util.areObjectsEqual(mOnDemandDeliverySettings,onDemandDeliverySettings)) {
				mOnDemandDeliverySettings = onDemandDeliverySettings;
				mIsModified=true;
			}
		}
	}

	/**
	 * Cleanups the recipients data after copy in object store
	 * @throws ZXObjectStoreException
	 * @throws InternalServerException
	 */
	public void cleanupAfterCopy() throws ZXObjectStoreException, InternalServerException{
		// Cleanup nothing by default.
		// Intended to be overridden in derived classes.
	}
	
	/**
	 * Sets value of the flag indicating completeness of recipients.
	 * @param isComplete
	 */
	public void setmComplete(boolean isComplete)
	{
		try (Sync.Lock bl = Sync.getWriteLock(this))
		{
			this.mComplete = isComplete;
		}
	}
	@Override
	public boolean ismComplete()
	{
		// Read without the lock. The field is volatile, so the last value written under the lock
		// is seen.
		return this.mComplete;
	}
}
