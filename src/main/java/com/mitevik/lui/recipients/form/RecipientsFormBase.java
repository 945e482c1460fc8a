/*
 * Common base for recipients wizard forms. It holds the recipients type, an enabled flag, a
 * restrictions checker and a plain changed flag. The constructor picks the type from the runtime
 * subclass. Subclasses that override isChanged and setChanged call super so that this flag stays
 * part of the result.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

public abstract class RecipientsFormBase extends WizardForm {

	/** Property name for this class as it appears in struts-config.xml. */
	public static final String NAME = "recipientsForm";

    private boolean mRecipientsTypeEnabled = true;

	protected RecipientsFormBase() {
		// instanceof sees the runtime class even before subclass fields are set.
		// SimpleHostedRecipientsForm is tested only inside the TargetGroupRecipientsForm branch.
		// Any form matching no test, such as ListservSelectRecipientsForm, gets LISTSERV_SELECT.
		if (this instanceof CSVListRecipientsForm) {
			mRecipientsType = RecipientsType.CSV;
		} else if (this instanceof TargetGroupRecipientsForm) {
			if(this instanceof SimpleHostedRecipientsForm){
				mRecipientsType = RecipientsType.SIMPLE_HOSTED;
			}else{
				mRecipientsType = RecipientsType.TARGET_GROUP;
			}
		} else if (this instanceof  DBListRecipientsForm) {
			mRecipientsType = RecipientsType.LUI_DB;
		}else if (this instanceof ListservListRecipientsForm) {
			mRecipientsType = RecipientsType.LISTSERV_LIST;
		}else if (this instanceof JobResponseRecipientsForm) {
			mRecipientsType = RecipientsType.JOB_RESPONSE;
		}else{
			mRecipientsType = RecipientsType.LISTSERV_SELECT;
		}

	}

	private RecipientsType.RestrictionsChecker mRecipientsRestrictions;

	public RecipientsType.RestrictionsChecker getmRecipientsRestrictions() {
		return mRecipientsRestrictions;
	}

	public void setmRecipientsRestrictions(RecipientsType.RestrictionsChecker mRecipientsRestrictions) {
		this.mRecipientsRestrictions = mRecipientsRestrictions;
	}

	public abstract String getFormName();

	public boolean ismRecipientsTypeEnabled() {
		return mRecipientsTypeEnabled;
	}

	/**
	 * Returns the same flag as ismRecipientsTypeEnabled.
	 */
	public boolean getmRecipientsTypeEnabled() {
		return mRecipientsTypeEnabled;
	}

	public void setmRecipientsTypeEnabled(boolean pEnabled) {
		mRecipientsTypeEnabled = pEnabled;
	}

	/**
	 * Determines if data has been changed.
	 *
	 * @return Flag.
	 */
	public boolean isChanged() {
		return mChanged;
	}

	/**
	 * Sets flag of changing data.
	 *
	 * @param pChanged
	 *            Flag.
	 */
	public void setChanged(boolean pChanged) {
		mChanged = pChanged;
	}

	private boolean mChanged;

	private RecipientsType mRecipientsType;

	public RecipientsType getmRecipientsType() {
		return mRecipientsType;
	}

	public void setmRecipientsType(RecipientsType pRecipientsType) {
		mRecipientsType = pRecipientsType;
	}

	public String getmRecipientsType_Page() {
		return getmRecipientsType().toString();
	}

	public void setmRecipientsType_Page(String pRecipientsType) {
		// Maps a page value to the type through getTypeByName.
		setmRecipientsType(RecipientsType.getTypeByName(pRecipientsType));
	}
	/**
	 * Empty hook that subclasses may override to clear state after a form is copied.
	 */
	public void cleanupAfterCopy() throws InternalServerException {

	}
}
