/*
 * Struts action that lets the current user set a new notification mail address, keeping the form
 * data in session-scoped DefineNewNotificationAddressViewData. prepareForInput resets the form and
 * redirects to showInput. changeNotificationAddress validates the entered address, then, inside
 * the global gatekeeper, stores a change request and queues a confirmation mail. It then redirects
 * to showSuccess.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.QueuableNotificationAddressConfirmationMailDelivery;
import com.mitevik.lui.model.it019.NotificationAddressChangeRequest;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

public class DefineNewNotificationAddressAction
extends LUIStruts2ModelDrivenAction<DefineNewNotificationAddressViewData>
{
	protected String getModelSessionKey()
	{
		return DefineNewNotificationAddressViewData.SESSION_KEY;
	}

	@Override
	protected DefineNewNotificationAddressViewData createNewViewData() throws
	InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException
	{
		return new DefineNewNotificationAddressViewData(mBundle, mCurrentUser);
	}

	public String showInput()
	{
		return execute(
				() -> "input");
	}

	/**
	 * Reloading clears any address typed earlier before the input page is shown again.
	 */
	public String prepareForInput()
	{
		return execute(
				() -> {
					mViewData.load();
					return "redirectToInput";
				});
	}

	public String showSuccess()
	{
		return "success";
	}

	public String changeNotificationAddress()
	{
		return execute(
				() -> {
					// Validation errors are added to this action, so hasActionErrors sees them and
					// the step stops before anything is stored.
					mViewData.validate(this);
					if (hasActionErrors())
					{
						throw new Struts2Action.StepFailedException();
					}
					try (Gatekeeper tGatekeeped = LUIMain.GATEKEEPER.enter())
					{
						// A user or group in a scope-disabled state gets a migration message
						// naming the group or the user, and nothing is stored.
						if (mCurrentUser.isScopeDisabled())
						{
							addActionError(mCurrentUser.isGroupScope() ?
									getText("userSettings/pushService/defineNewNotificationAddress.err.groupMigrationInProgress", mCurrentUser.getmGroupName()) :
									getText("userSettings/pushService/defineNewNotificationAddress.err.userMigrationInProgress", mCurrentUser.getmUserName()));
							throw new Struts2Action.StepFailedException();
						}
						else
						{
							Integer tUserRef = mCurrentUser.getmRef();
							// The change request is stored before the confirmation mail is built,
							// since the delivery only receives the user reference.
							new NotificationAddressChangeRequest(
									tUserRef,
									mViewData.getNotificationAddress()).store();
							QueuableNotificationAddressConfirmationMailDelivery tDelivery = new QueuableNotificationAddressConfirmationMailDelivery(
									tUserRef);
							// On a sending error the delivery is added to the worker's pool
							// instead of failing this step.
							NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(
									tDelivery,
									null);
						}
					}
					catch (RuntimeException | Error inCaughtError)
					{
						throw new InternalServerException("Error storing notification address", inCaughtError);
					}
					catch (ListRecipients.InvalidZeroRecipientsException inCaughtError)
					{
						addActionError(getText("userSettings/pushService/defineNewNotificationAddress.err.unableToSendToNewAddress", mViewData.getNotificationAddress()));
						throw new Struts2Action.StepFailedException();
					}
					return "redirectToSuccess";
				});
	}
}
