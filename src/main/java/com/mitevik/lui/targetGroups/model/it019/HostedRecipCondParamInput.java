/*
 * Holds one free-text parameter value for the condition tree and checks it against its validation
 * type before use. Values come in through the constructors or through setmValue, which marks the
 * object changed only when the new value differs. validateInput rejects an empty value, a value
 * Long cannot parse under integer validation, and a value that fails a non-lenient parse with the
 * stored pattern under date-time validation. Errors go into a caller-supplied ActionErrors,
 * created on demand, so several parameters can report into one set. One constructor turns a
 * single-value selection-list parameter into a free input with no value yet.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.text.ParseException;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Class for input of parameter values.
 *
 */
public class HostedRecipCondParamInput extends HostedRecipCondParamBase	implements UIElementEditField {

	static final long serialVersionUID = -4655649109027874777L;

	private String mValue;
	private UserParameterInputValidationType mValidationType;
    private String mDateFormatPattern;  // this member has only a meaning when mValidationType == UserParameterInputValidationType.DATETIME_VALIDATION

	public HostedRecipCondParamInput(HostedRecipCondParamSelectionListSingleValue paramWithSelectionListSingleValue) {
		// Keeps the list, name, label, description, validation type and value type of the
		// selection-list parameter, while value and date pattern start as null. isValueSupplied is
		// therefore false until a value is set.
		this(paramWithSelectionListSingleValue.getmParameterList(),
				paramWithSelectionListSingleValue.getmName(),
				paramWithSelectionListSingleValue.getmLabel(),
				paramWithSelectionListSingleValue.getmDescription(),
				null,
				paramWithSelectionListSingleValue.getmValidationType(),
				null,
				paramWithSelectionListSingleValue.getmValueType());
	}

	/**
	 * Clone constructor
	 *
	 * @param hrcpi clone source
	 */
	public HostedRecipCondParamInput(HostedRecipCondParamInput hrcpi) {
	    // Takes label, description, value and pattern straight from the source's fields; all are
	    // Strings or an enum, so the copy shares no mutable state through them.
	    this(hrcpi.getmParameterList(), hrcpi.getmName(), hrcpi.mLabel, hrcpi.mDescription,
	            hrcpi.mValue, hrcpi.mValidationType, hrcpi.mDateFormatPattern, hrcpi.getmValueType());
	}

	public HostedRecipCondParamInput(HostedRecipientConditionTreeParameterList pParent,
			String pParameterName, UserParameterInputValidationType pInputValidationType,
			UserParameterValueType pValueType) {
		// With date-time validation, an object built this way has a null pattern until
		// setmDateFormatPattern is called.
		this(pParent, pParameterName, null /* label */, null /* description */, null /* value */,
				pInputValidationType, null /* date format pattern */, pValueType);
	}

	public HostedRecipCondParamInput(HostedRecipientConditionTreeParameterList pParent,
			String pParameterName, String pLabel, String pDescription,
			String pValue, UserParameterInputValidationType pInputValidationType,
			String pDateFormatPattern, UserParameterValueType pValueType) {
		super(pParent, pParameterName, pLabel, pDescription, pValueType);
		// These fields are assigned directly rather than through setmValue, so these assignments
		// do not call setChanged.
		mDateFormatPattern = pDateFormatPattern;
		mValidationType = pInputValidationType;
		mValue = pValue;
	}

    /**
     * Returns the pattern to be used when validation is requested with validationType == DATETIME_VALIDATION
     *
     * @return date format pattern to be used
     */
    public String getmDateFormatPattern() {
        return mDateFormatPattern;
    }

    public void setmDateFormatPattern(String pDateFormatPattern) {
        mDateFormatPattern = pDateFormatPattern;
    }

	@Override
	public boolean equals(Object pObj) {
		if (!(pObj instanceof HostedRecipCondParamInput)) {
			return false;
		}
		// mValue is not compared here; beyond the type test, equality is left entirely to the base
		// class.
		return super.equals(pObj);
	}

	public UserParameterType getType() {
		return UserParameterType.SINGLE_INPUT;
	}

    public UserParameterInputValidationType getmValidationType() {
        return mValidationType;
    }

	public ActionErrors validateInput(ActionErrors pAndAddTo) {
		// Null and the empty string are treated alike: either adds the illegal-empty-input error
		// with the HTML-encoded label, and no type-specific check runs.
		if (this.mValue == null || this.mValue.isEmpty()) {
			if (pAndAddTo == null) {
	    		pAndAddTo = new ActionErrors();
	    	}
	    	pAndAddTo.add("errors", new ActionError("targetGroups.err.illegalEmptyInput", Util.encodeHTMLString(this.getmLabel())));
		} else {
	    	if (this.mValidationType == UserParameterInputValidationType.INTEGER_VALIDATION) {
	        	try {
	        		// The parsed number is discarded; only whether parsing throws matters. For
	        		// example "42" passes, while "4.2" or a value past the long range adds
	        		// unableToParseInteger with the encoded label and value.
	        		Long.parseLong(this.mValue);
	        	} catch (NumberFormatException nfe) {
	        		if (pAndAddTo == null) {
	        			pAndAddTo = new ActionErrors();
	        		}
	            	pAndAddTo.add("errors", new ActionError("targetGroups.err.unableToParseInteger",
	            			Util.encodeHTMLString(this.getmLabel()),
	            			Util.encodeHTMLString(this.mValue)));
	        	}
	    	} else if (this.mValidationType == UserParameterInputValidationType.DATETIME_VALIDATION) {
	        	try {
	        	    // The parse is non-lenient with a null locale. On failure the message shows
	        	    // the expected pattern, not the rejected value.
	        	    DateUtil.parseNonLenient(mDateFormatPattern, null /* locale */, mValue);
	        	} catch (ParseException e) {
	        		if (pAndAddTo == null) {
	        			pAndAddTo = new ActionErrors();
	        		}
	        		pAndAddTo.add("errors", new ActionError("targetGroups.err.illegalDateWithFormat",
	        		        Util.encodeHTMLString(this.getmLabel()),
	        		        Util.encodeHTMLString(mDateFormatPattern)));
	        	}
	    	}
		}
		// When nothing failed, the argument comes back unchanged, null included. A non-null result
		// after a null argument therefore means at least one error was added.
		return pAndAddTo;
	}

	public void resetValue() {
		// Resets to the empty string rather than null, and through the setter, so the changed flag
		// is set only if the value was not already empty.
		setmValue("");
	}

	public boolean isValueRequired() {
		return true;
	}

	public boolean isValueSupplied() {
		return mValue != null && !mValue.isEmpty();
	}

	public String getmDisplayTextForValue(ResourceBundle pResourceBundle) {
		// The raw value is shown as typed; the resource bundle is not used.
		return mValue;
	}

	public String getmValueForReplacement() {
		return mValue;
	}

	public String getmValue() {
		return mValue;
	}

	public void setmValue(String pValue) {
		// Setting the same value again, for example "5" twice, marks the object changed only once;
		// null-safe comparison covers null on either side.
		if (!Util.areObjectsEqual(mValue, pValue)) {
			setChanged(true);
			mValue = pValue;
		}
	}

}
