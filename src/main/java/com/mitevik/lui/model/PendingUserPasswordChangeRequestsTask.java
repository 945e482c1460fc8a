/*
 * Deletes stale user password change requests during periodic cleanup and resends confirmation
 * mails for retry-flagged requests when mail delivery is initialised. Cleanup removes a request
 * when it is past expiry and not flagged for retry. It also removes a request when its account no
 * longer resolves to a user with a non-empty notification address. Both paths enumerate pending
 * sequence numbers and fetch each request from the registry. Cleanup logs failures without
 * throwing, while the init path turns object-store errors into InternalServerException.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserPasswordChangeRequest;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.util.Vector;

/**
 * Async task used for periodic processing of queued user password change requests.
 */
public class PendingUserPasswordChangeRequestsTask implements CleanupTask.Task, NotificationMailDeliveryWorker.InitTask
{
	private static PendingUserPasswordChangeRequestsTask sSingleton;

	private PendingUserPasswordChangeRequestsTask()
	{
	}

	/**
	 * Lazily creates the shared instance, and every later call returns the same object.
	 */
	public static PendingUserPasswordChangeRequestsTask getInstance()
	{
		if (sSingleton == null)
			sSingleton = new PendingUserPasswordChangeRequestsTask();

		return sSingleton;
	}

	@Override
	public void doCleanup()
	{
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
		{
			UserCache userCache = LUIMain.getUserCache();
			long now = System.currentTimeMillis();
			int numRemoved = 0;

			Vector<Integer> pendingSeqNos = UserPasswordChangeRequest.getSeqNosOfPendingEntries();
			if (pendingSeqNos != null)
			{
				for (Integer pendingSeqNo: pendingSeqNos)
				{
					UserPasswordChangeRequest req = UserPasswordChangeRequest.getFromRegistry(pendingSeqNo);

					// The comparison is strict: with now at 5000, an expire timestamp of 4999 is
					// removed and 5000 survives this test.
					if ((req != null) && !req.isMarkedForDeliveryRetry() && (req.getExpireTimestamp() < now))
					{
						req.delete();
						numRemoved++;
						// Skips the address check so that a request already deleted here is not
						// deleted and counted a second time.
						continue;
					}

					// Also remove requests whose user no longer has a notification address
					if (req != null)
					{
						// Retry-flagged and unexpired requests still reach this check, so they are
						// removed once the user is missing from the cache or has no notification
						// address.
						User user = userCache.getUser(req.getAccountRef());
						String mailAddress = (user == null)
							? null
							: user.getNotificationMailAddress(false);

						if ((mailAddress == null) || mailAddress.isEmpty())
						{
							req.delete();
							numRemoved++;
						}
					}
				}
			}

			// The count includes address-based removals, not only expired requests.
			if (numRemoved > 0)
				LUIMain.sLogger.log("Cleaned up " + numRemoved + " expired user password change requests");
			else
				LUIMain.sLogger.log("No expired user password change requests were found. Nothing to cleanup.");
		}
		catch (Throwable t)
		{
			// Log and notify, but do not rethrow
			LUIMain.sLogger.logAndNotify(
				"Error during cleanup of user password change requests: "
					+ Util.getStackTrace(t));
		}
	}

	@Override
	public void doInitMailDelivery() throws InternalServerException
	{
		try
		{
			Vector<Integer> seqNos = UserPasswordChangeRequest.getSeqNosOfPendingEntries();

			if (seqNos == null)
				return;

			for (int seqNo: seqNos)
			{
				UserPasswordChangeRequest request =  UserPasswordChangeRequest.getFromRegistry(seqNo);
				if (request.isMarkedForDeliveryRetry())
				{
					// Setup a confirmation message for the entry marked for retry
					QueuableUserPasswordChangeRequestConfirmationMailDelivery deliveryTask
						= new QueuableUserPasswordChangeRequestConfirmationMailDelivery(seqNo);

					try
					{
						// Try sending now; on failure the delivery is put to the pool for a later retry
						NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(deliveryTask, null);
					}
					catch (ListRecipients.InvalidZeroRecipientsException e)
					{
						// Only this entry is skipped, and later sequence numbers are still
						// processed.
						LUIMain.sLogger.logAndNotify("Error when retrying user password change confirmation email delivery, "
							+ "skipping this one and continuing with other entries. Error was: " + Util.getStackTrace(e));
					}
				}
			}
		}
		catch (ZXObjectStoreException e)
		{
			throw new InternalServerException(e);
		}
	}
}
