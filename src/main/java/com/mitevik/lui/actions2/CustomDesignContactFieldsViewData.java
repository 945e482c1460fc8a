package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.ActionModelBase;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.ContactField;
import com.mitevik.lui.model.it019.User;

import java.util.EnumMap;
import java.util.ResourceBundle;

/**
 * ViewData for "Contact Fields" page.
 */
public class CustomDesignContactFieldsViewData extends Struts2ViewData {
	/** session key for view data */
	public static final String SESSION_KEY = CustomDesignContactFieldsViewData.class.getSimpleName() + ".sessionKey";

	/** current user */
	private User mCurrentUser;

	/** map with values */
	private EnumMap<ContactField, String> mValues;

	/**
	 * @param bundle
	 * @param currentUser
	 * @throws InternalServerException
	 */
	public CustomDesignContactFieldsViewData(ResourceBundle bundle, User currentUser) throws InternalServerException {
		super(bundle);

		mCurrentUser = currentUser;

	    modelToView();
	}

	/**
	 * Get available instances of {@code ContactField}.
	 *
	 * @return array of enum items to work with.
	 */
	public ContactField[] getAvailableContactFields() {
		return ContactField.values();
	}

	/**
	 * Save data to persistent storage.
	 *
	 * @throws InternalServerException
	 */
	public void viewToModel() throws InternalServerException {
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			LUIMain.getContactDataCache().updateEntry(mCurrentUser, this);
			LUIMain.getListContainerCache().resetAllPageBlockContentBuffers(mCurrentUser);
		}
	}

	/**
	 * Load data from persistent storage into view object.
	 *
	 * @throws InternalServerException
	 */
	public void modelToView() throws InternalServerException {
		readFrom(LUIMain.getContactDataCache().getEntry(mCurrentUser));
	}

	/**
	 * Name.
	 */
	public String getName() {
		return getValue(ContactField.NAME);
	}

	public void setName(String name) {
		setValue(ContactField.NAME, name);
	}

	/**
	 * Address.
	 */
	public String getAddress() {
		return getValue(ContactField.ADDRESS);
	}

	public void setAddress(String address) {
		setValue(ContactField.ADDRESS, address);
	}

	/**
	 * Phone number.
	 */
	public String getPhone() {
		return getValue(ContactField.PHONE);
	}

	public void setPhone(String phone) {
		setValue(ContactField.PHONE, phone);
	}

	/**
	 * E-Mail address.
	 */
	public String getEmail() {
		return getValue(ContactField.EMAIL);
	}

	public void setEmail(String email) {
		setValue(ContactField.EMAIL, email);
	}

	/**
	 * Website URL.
	 */
	public String getWebsiteURL() {
		return getValue(ContactField.WEBSITE_URL);
	}

	public void setWebsiteURL(String websiteURL) {
		setValue(ContactField.WEBSITE_URL, websiteURL);
	}

	/**
	 * Legal data.
	 */
	public String getLegal() {
		return getValue(ContactField.LEGAL);
	}

	public void setLegal(String legal) {
		setValue(ContactField.LEGAL, legal);
	}

	/**
	 * Get value for field.
	 *
	 * @param contactField the field to get value for.
	 *
	 * @return the current value of the field.
	 */
	private String getValue(ContactField contactField) {
		String result = mValues.get(contactField);
		if (null == result) {
			result = "";
		}

		return result;
	}

	/**
	 * Set field value.
	 *
	 * Data is trimmed before saving - no leading and trailing whitespaces on endpoints.
	 * If the trimmed value is empty, the field value is removed.
	 *
	 * @param contactField the field to set value for.
	 * @param data String to associate with the enum instance.
	 */
	private void setValue(ContactField contactField, String data) {
		if (null != data) {
			data = data.trim();
			if (data.isEmpty()) {
				data = null;
			}
		}

		if (null == data) {
			mValues.remove(contactField);
		} else {
			mValues.put(contactField, data);
		}
	}

	/**
	 * Is value defined?
	 *
	 * @param contactField field to query
	 *
	 * @return {@code true} if and only if the given field has associated data.
	 */
	public boolean isValueDefined(ContactField contactField) {
		return mValues.containsKey(contactField);
	}

	/**
	 * Get map of user values.
	 *
	 * @return {@code EnumMap<ContactField, String>} of fields and values stored.
	 */
	@ActionModelBase.IsGetterWithRequiredSetter(methodName = "setmValues")
	public EnumMap<ContactField, String> getmValues() {
		return mValues;
	}

	/**
	 * Set map of user values.
	 *
	 * @param values the map.
	 */
	public void setmValues(EnumMap<ContactField, String> values) {
		mValues = values;
	}

}
