package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.UserDataInputError;
import com.mitevik.hub.adminui.UserDataInputException;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;

import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Action for creating an administrator (/admin/editAdmin_prepareForCreate.action) and for editing one
 * (/admin/editAdmin_prepareForEdit.action?seqNo=), through UserList.addAdministrator and changeAdministrator.
 */
public class EditAdministratorAction extends HUBStruts2ActionBase {

	public static final String
		PREPARE_FOR_EDIT	=	"prepareForEdit"	,
		CANCEL				=	"cancel"			;

	// Input; a sequence number of -1 stands for a new administrator
	private int mSeqNo = -1;
	private String mUserName;
	private long mLastChangeTime;

	@SkipValidation
	public String prepareForCreate() {
		return execute(() -> {
			mSeqNo = -1;
			mUserName = null;
			mLastChangeTime = 0;

			return PREPARE_FOR_EDIT;
		});
	}

	@SkipValidation
	public String prepareForEdit() {
		// Copies the administrator's stored values into the input fields, together with its change
		// time, which Administrator.applyChanges checks when the page is saved.
		return execute(() -> {
			if (UserList.isSystemAdministrator(mSeqNo)) {
				throw new InvalidUsageException();
			}
			Administrator admin = RegistryHub.getUserList().getAdministrator(mSeqNo);
			if (admin == null) {
				new UserDataInputException(UserDataInputError.Type.USER_DELETED_EXTERNALLY).addActionErrors(this, "administrator");
				mSeqNo = -1;
				throw new StepFailedException();
			}
			mUserName = admin.getmUserName();
			mLastChangeTime = admin.getmLastChangeTime();

			return PREPARE_FOR_EDIT;
		});
	}

	public String save() {
		return execute(() -> {
			AdministratorViewData data = new AdministratorViewData(mBundle);
			data.setSeqNo(mSeqNo);
			data.setUserName(mUserName);
			data.setLastChangeTime(mLastChangeTime);
			Administrator executingUser = (Administrator) mSession.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);

			try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
				if (mSeqNo == -1) {
					mSeqNo = RegistryHub.getUserList().addAdministrator(data, executingUser).getmSeqNo();
				}
				else {
					RegistryHub.getUserList().changeAdministrator(data, executingUser);
				}
				return SUCCESS;
			}
			catch (UserDataInputException e) {
				// The view data may carry a newer change time or seqNo -1 for a deleted administrator: the page
				// shows the errors and saves against those.
				mSeqNo = data.getSeqNo();
				mLastChangeTime = data.getLastChangeTime();
				e.addActionErrors(this, "administrator");
				throw new StepFailedException();
			}
		});
	}

	@SkipValidation
	public String cancel() {
		return execute(() -> CANCEL);
	}

	public int getSeqNo() {
		return mSeqNo;
	}

	public void setSeqNo(int aSeqNo) {
		mSeqNo = aSeqNo;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String aUserName) {
		mUserName = (aUserName == null ? null : aUserName.trim());
	}

	public long getLastChangeTime() {
		return mLastChangeTime;
	}

	public void setLastChangeTime(long aLastChangeTime) {
		mLastChangeTime = aLastChangeTime;
	}
}
