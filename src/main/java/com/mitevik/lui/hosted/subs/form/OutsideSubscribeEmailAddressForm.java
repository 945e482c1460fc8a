/*
 * Holds the email address entered on the first subscribe step and checks it against a list
 * container. The setter trims the address, a null address is rejected as a usage error, and a
 * malformed address is reported as subscriber input errors thrown together in one exception.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class OutsideSubscribeEmailAddressForm extends ListBaseForm {
	public static final String NAME = "emailAddressForm";

	/**
	 * Passed to verifyEMailAddress as the field name; it matches the name of the mAddress
	 * property.
	 */
	public static final String ADDRESS_PARAM = "mAddress";

	/** The email address the user enters */
	private String mAddress;
	/** indicates if this form is used for OutsideQuickSubscribeAction */
	private boolean mOutsideQuickSubscribe;

	public OutsideSubscribeEmailAddressForm(){
		super(null);
	}

	public OutsideSubscribeEmailAddressForm(HostedListBase list){
		super(list);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request){
		super.reset(mapping, request);
		initListCustomizationId(null);
	}

	public boolean isOutsideQuickSubscribe(){
		return mOutsideQuickSubscribe;
	}

	public void setOutsideQuickSubscribe(boolean value){
		mOutsideQuickSubscribe = value;
	}

	public String getmAddress(){
		return mAddress;
	}

	public void setmAddress(String address){
		mAddress = address;
		if (mAddress != null){
			mAddress = mAddress.trim();
		}
	}

	/**
	 * Validates the user input, i.e. the pre-printed email address field for the subscription.
	 * 
	 * @throws InvalidUsageException
	 * @throws SubscriberInputException
	 */
	public void validateEmailAddressInput(
		ListContainer container,
		ActionMapping mapping,
		HttpServletRequest request)
			throws InternalServerException,
				InvalidUsageException,
				SubscriberInputException{
		// Null means no address was set on the form, so this is treated as a usage error rather
		// than an error shown to the subscriber.
		if (mAddress == null){
			throw new InvalidUsageException();
		} else{

			SubscriberInputErrors errors = new SubscriberInputErrors();

			// validate the email address

			errors.verifyEMailAddress(
				mAddress,
				OutsideSubscribeEmailAddressForm.ADDRESS_PARAM,
				container.getmUserColumns().getFromAll(0).getmDisplayName());

			// Collected errors are thrown only when at least one was found; otherwise the method
			// returns normally.
			if (!errors.isEmpty()){
				// throw the subscriber input exception
				throw new SubscriberInputException(errors);
			}
		}
	}

}
