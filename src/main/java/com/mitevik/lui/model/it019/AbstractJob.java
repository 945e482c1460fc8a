package com.mitevik.lui.model.it019;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.recipients.model.RejectionReason;

/**
 * Only mFullID stays stable across cache saves, since caches rewrite mID each time they store the
 * job. Anything kept for later lookup, such as a job reference, must therefore use getmFullID.
 * Rejected-recipient counters are kept per reason and can be set or reset. The overload without a
 * reason reports the total over all reasons. Implementors also serve as logging targets and Sync
 * read/write targets.
 */
public interface AbstractJob extends LoggingAwareObject, Sync.ReadWriteTarget
{
	/**
	 * The ID this job had when it was created. Caches reset the <code>mID</code> field of a job
	 * every time they save it -- this <code>mFullID</code> field does not make round-trips to
	 * cache unless the job gets modified.
	 * Objects that implement the <code>AbstractJob</code> interface <b>MUST</b> make the
	 * <code>mFullID</code> field accessible for persisting "useful" <code>AbstractJobRef</code>
	 * objects.
	 *
	 * Note: Even unpersisted (transient) jobs must have a "useful" <code>mID</code>.
	 */
	String getmFullID();

	/**
	 * The current cache ID of the job. Caches write their own (current) ID into the <code>mID</code>
	 * field of a job every time they save it.
	 * Note: This field's value is only "current" when the job is persistent (dirty or clean).
	 * When the job is newly created in RAM only (new), <code>mID</code> contains the value the
	 * object got when first being constructed.
	 */
	String getmID();

	/**
	 * The title of the job. Keep in mind that this value may be <code>null</code>, which should then
	 * be interpreted as equal to an empty string.
	 */
	String getmTitle();

	/**
	 * Stores a sync token to enable synchronisation of clients with the same session interface.
	 * This trigger may or may not be set, depending on how the job is created.
	 */
	String getmDeliveryTriggerToken();

	/**
	 * Indicates whether the job is deleted or not.
	 */
	boolean isDeleted();

	/**
	 * Callers should always use this method to evaluate the visibility of a job!
	 */
	boolean isVisibleToDisabledScope() throws InternalServerException;

	/**
	 * Returns the total number of recipients that were rejected from the delivery
	 * at any point in time.
	 */
	int getRejectedRecipientsCount();

	/**
	 * Returns the number of recipients that were rejected from the delivery due to a specific
	 * reason at any point in time.
	 */
	int getRejectedRecipientsCount(RejectionReason reason);

	/**
	 * Sets the number of recipients that were rejected from the delivery due to a specific reason.
	 */
	void setRejectedRecipientsCount(
		RejectionReason reason,
		int count);

	/**
	 * Resets all counters that hold the number of rejected recipients.
	 */
	void resetRejectedRecipientsCount();
}
