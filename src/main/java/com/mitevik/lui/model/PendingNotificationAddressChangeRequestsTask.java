/*
 * Deletes expired notification address change requests during periodic cleanup and, when mail
 * delivery is initialised, resends confirmation mails for requests flagged for delivery retry.
 * Both paths read the pending sequence numbers and then fetch each request from the registry by
 * number. Cleanup never deletes a retry-flagged request, so such requests stay until a delivery
 * attempt handles them. Cleanup runs inside the gatekeeper and logs any failure instead of
 * throwing, while the init path turns object-store errors into InternalServerException.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.NotificationAddressChangeRequest;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.util.Vector;

/**
 * Async task used for periodic processing of queued user notification address change requests.
 */
public class PendingNotificationAddressChangeRequestsTask implements CleanupTask.Task, NotificationMailDeliveryWorker.InitTask
{
	private static PendingNotificationAddressChangeRequestsTask sSingleton;

	private PendingNotificationAddressChangeRequestsTask()
	{
	}

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static PendingNotificationAddressChangeRequestsTask getInstance()
	{
		if (sSingleton == null)
			sSingleton = new PendingNotificationAddressChangeRequestsTask();

		return sSingleton;
	}

	@Override
	public void doCleanup()
	{
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
		{
			long now = System.currentTimeMillis();
			int numRemoved = 0;

			Vector<Integer> pendingSeqNos = NotificationAddressChangeRequest.getSeqNosOfPendingEntries();
			if (pendingSeqNos != null)
			{
				for (Integer pendingSeqNo: pendingSeqNos)
				{
					NotificationAddressChangeRequest req = NotificationAddressChangeRequest.getFromRegistry(pendingSeqNo);

					// A request is removed only when it is found, not flagged for retry and
					// strictly past expiry: with now at 5000, an expire timestamp of 4999 is
					// deleted but 5000 is kept.
					if ((req != null) && !req.isMarkedForDeliveryRetry() && (req.getExpireTimestamp() < now))
					{
						req.delete();
						numRemoved++;
					}
				}
			}

			if (numRemoved > 0)
				LUIMain.sLogger.log("Cleaned up " + numRemoved + " expired user notification address change requests");
			else
				LUIMain.sLogger.log("No expired user notification address change requests were found. Nothing to cleanup.");
		}
		catch (Throwable t)
		{
			// Log and notify, but do not rethrow
			LUIMain.sLogger.logAndNotify(
				"Error during cleanup of user notification address change requests: "
					+ Util.getStackTrace(t));
		}
	}

	@Override
	public void doInitMailDelivery() throws InternalServerException
	{
		try
		{
			Vector<Integer> seqNos = NotificationAddressChangeRequest.getSeqNosOfPendingEntries();
			if (seqNos == null)
				return;

			for (int seqNo: seqNos)
			{
				NotificationAddressChangeRequest request = NotificationAddressChangeRequest.getFromRegistry(seqNo);
				// Only retry-flagged entries get a new delivery here; all other entries are left
				// untouched by this pass.
				if (request.isMarkedForDeliveryRetry())
				{
					// Setup a confirmation message for the entry marked for retry
					QueuableNotificationAddressConfirmationMailDelivery deliveryTask
						= new QueuableNotificationAddressConfirmationMailDelivery(seqNo);

					try
					{
						// Try sending now; on failure the delivery is put to the pool for a later retry
						NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(deliveryTask, null);
					}
					catch (ListRecipients.InvalidZeroRecipientsException e)
					{
						// A zero-recipient failure affects only this entry, and the loop goes on
						// with the next sequence number.
						LUIMain.sLogger.logAndNotify("Error when retrying notification address change confirmation email delivery, "
							+ "skipping this one and continuing with other entries. Error was: " + Util.getStackTrace(e));
					}
				}
			}
		}
		catch (ZXObjectStoreException e)
		{
			// Unlike a per-entry delivery error, a store error ends the whole pass.
			throw new InternalServerException(e);
		}
	}
}
