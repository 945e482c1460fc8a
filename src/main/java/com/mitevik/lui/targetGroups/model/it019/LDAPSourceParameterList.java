package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

import java.util.Iterator;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * UI element list for search expression parameters referenced on an
 * LDAP source definition tab
 * 
 *
 */
public class LDAPSourceParameterList extends ExpressionParameterList {

	static final long serialVersionUID = -2541472565136629022L;


	/**
	 * Create an empty parameter list.
	 */
	public LDAPSourceParameterList() {
		super();
	}


	/**
	 * Copy constructor.
	 * @param aListToClone
	 */
	public LDAPSourceParameterList(LDAPSourceParameterList aListToClone) {
		super(aListToClone);
	}

	
	@Override
	public boolean equals(Object o) {
		// Identity short-circuits. Otherwise the parent comparison of elements and tags must hold
		// and the other object must also be an LDAPSourceParameterList.
		return o == this ||
				super.equals(o) && o instanceof LDAPSourceParameterList;
	}
	

	/**
	 * Substitute parameter values in a search expression, returning the result.
	 * The search expression may not be null. The parameter definitions must be
	 * complete and the parameter values must be supplied.
	 * 
	 * @param aExpressionWithPlaceholders
	 * @return the expression with all placeholders replaced by parameter values
	 */
	@Override
	public String substitutePlaceholdersWithAttributeValues(
			String aExpressionWithPlaceholders) {
		
		// These preconditions are checked only when assertions are enabled. Without them,
		// incomplete definitions or missing values pass through unnoticed.
		assert aExpressionWithPlaceholders != null : "Placeholders string may not be null";
		assert isParameterDefinitionComplete() : "Attribute definitions must be complete";
		assert areParameterValuesSupplied() : "Attribute values must be supplied";
		
		final String lSQLExpression = aExpressionWithPlaceholders;
		
		String lSQLExpressionWithParameters = lSQLExpression;

		// getParameters() may return null, so the loop guards against it before calling hasNext().
		for(Iterator p = getParameters();
				p != null && p.hasNext();
		) {
			ExpressionParameter lParameter = (ExpressionParameter) p.next();
			
			// With the default tags, a parameter named "unit" gives the search string "{{unit}}".
			String lSearchString =
					mPlaceholderOpeningTag +
					lParameter.getmName() +
					mPlaceholderClosingTag;
						
			// Every occurrence is replaced, and the search resumes after the inserted value.
			// Example: "(ou={{unit}})(o={{unit}})" with value "x" becomes
			// "(ou=x)(o=x)".
			for(int lSearchOffset = 0, lRestLength;
					(lSearchOffset =
						lSQLExpressionWithParameters.indexOf(lSearchString, lSearchOffset)) > -1;
				lRestLength =
					lSQLExpressionWithParameters.length() - lSearchOffset - lSearchString.length(),
				lSQLExpressionWithParameters =
					lSQLExpressionWithParameters.substring(0, lSearchOffset) +
					lParameter.getmValueForReplacement() +
					lSQLExpressionWithParameters.substring(
							lSearchOffset + lSearchString.length()),
				lSearchOffset = lSQLExpressionWithParameters.length() - lRestLength
			);
		}
		
		return lSQLExpressionWithParameters;
	}


	/**
	 * Parse a list of LDAP search parameters from an expression and
	 * add those which are not yet in the list.
	 * If currently placed parameters are missing in the expression,
	 * they are deleted from the list. The list selection element is
	 * placed at position 0 after calling this method.
	 * 
	 * @param aPlaceholdersString
	 * @param aRemoveEmptyLabelParameters
	 * @param aRemoveUnavailableUserAttributes
	 * @param aRemoveInternalParameters
	 * @param aRemoveUnsortedParameters
	 * @param aRemoveDuplicateParameters
	 * @return Validation errors generated for illegal parameter names found, or null
	 * @throws com.mitevik.lui.targetGroups.model.it019.ParameterList.IllegalDuplicateParameterException 
	 */
	@Override
	public ActionErrors createAttributesFromPlaceholderString(
			String aPlaceholdersString,
			boolean aRemoveEmptyLabelParameters,
			boolean aRemoveUnavailableUserAttributes,
			boolean aRemoveInternalParameters,
			boolean aRemoveUnsortedParameters,
			boolean aRemoveDuplicateParameters)
			throws IllegalDuplicateParameterException {
		
		// A petrified list must not be modified, so the whole merge is refused.
		if(ismPetrified()) {
			throw new PetrificationException();
		}
		
		ActionErrors lValidationErrors = null;
		
		// An empty tag would match at every offset of the expression, so both tags must be
		// non-empty.
		assert !mPlaceholderOpeningTag.isEmpty() :
			"Opening tag must have length > 0";
		assert !mPlaceholderClosingTag.isEmpty() :
			"Closing tag must have length > 0";

		// Collect all placeholders
		Vector<ExpressionParameter> lParameters = parseAttributesFromExpression(
				aPlaceholdersString);
		
		// With this flag the existing elements are discarded first, so every parsed parameter is
		// added again from scratch and the selection starts at the top.
		if(mUIElements != null && aRemoveDuplicateParameters) {
			mUIElements.clear();
			mUIElements.setmListEditIndex(0);
		}
		
		if(lParameters != null) {
			// Check wether all placeholders exist in uielements
			// and add them if not
			for(ExpressionParameter lParameter: lParameters) {
				
				boolean lParameterExists = false;
				
				if(mUIElements != null) {
					for(int i = 0; i < mUIElements.size(); ++i) {
						UIElement lUIElement = mUIElements.elementAt(i);
	
						// A match needs both the same name and the same value type. A same-named
						// parameter of another type is treated as new.
						if(lUIElement instanceof UserParameter &&
								((UserParameter)lUIElement).getmName().equals(
										lParameter.getmName()) &&
								((UserParameter)lUIElement).getmValueType()
								== lParameter.getmValueType()) {
							lParameterExists = true;
							break;
						}
					}
				}
				
				if(!lParameterExists) {
					// Parameters with invalid names are reported and never added to the list.
					if(!lParameter.ismNameValid(aRemoveInternalParameters)) {
						
						if(lValidationErrors == null) {
							lValidationErrors = new ActionErrors();
						}

						// The error key differs depending on whether internal names are being
						// removed. The name is HTML-encoded before it goes into the message.
						if (!aRemoveInternalParameters) {
							lValidationErrors.add(
									"errors",
									new ActionError(
											"targetGroups.err.illegalParameterName",
											Util.encodeHTMLString(lParameter.getmName())
									));
						}
						else {
							lValidationErrors.add(
									"errors",
									new ActionError(
											"targetGroups.err.illegalParameterNameOrWrongPrefix",
											Util.encodeHTMLString(lParameter.getmName())
									));
						}
						
						continue;
					}
					
					// Adding a new parameter
					if(mUIElements == null) {
						// The element vector is created lazily, on the first valid parameter to
						// add.
						mUIElements = new UIElementsWithGroupHeadings();
					}
					mUIElements.addElementForEdit(lParameter);
				}
			}
			// Check for parameters which miss in the expression:
			// delete them
			if(mUIElements != null) {
				// The loop runs backwards so that deleting entry i does not shift entries not yet
				// visited.
				for(int i = mUIElements.size() - 1; i >= 0; --i) {
					UIElement lUIElement = mUIElements.elementAt(i);

					boolean lParameterExists = false;
					
					for(int j = 0; j < lParameters.size(); ++j) {
						ExpressionParameter lParameter = lParameters.elementAt(j);

						// Only UserParameter elements can match. Every other element, such as a
						// group heading, is removed by this pass.
						if(lUIElement instanceof UserParameter &&
								((UserParameter)lUIElement).getmName().equals(
										lParameter.getmName()) &&
								((UserParameter)lUIElement).getmValueType()
								== lParameter.getmValueType()) {
							lParameterExists = true;
							break;
						}
					}
					
					if (!lParameterExists) {

						// Deletion works on the edit index, so the selection moves here and is
						// reset to the top afterwards.
						mUIElements.setmListEditIndex(i);
						mUIElements.deleteCurrentEntry();
					}
				}

				//set the selection to top of the list
				mUIElements.setmListEditIndex(0);
			}				
		}
		else {
			// A null or empty expression, or one without placeholders, drops all elements.
			mUIElements = null;
		}
		
		// This is null when every new parameter name was valid.
		return lValidationErrors;
	}



	/**
	 * Parse LDAP search parameters from the placeholders of an
	 * expression and return them in a vector. Each parameter
	 * name is contained only once.
	 * 
	 * @param aPlaceholderString
	 * @return the parameters found, or null if the expression is
	 * 			null or empty or contains no placeholders
	 */
	public Vector<ExpressionParameter> parseAttributesFromExpression(
			String aPlaceholderString)
			throws IllegalDuplicateParameterException {
		
		Vector<ExpressionParameter> lReturnVector = null;
		
		// A null or empty expression gives null, not an empty vector.
		if(aPlaceholderString == null || aPlaceholderString.isEmpty()) {
			return null;
		}
		
		// The closing tag is searched for only after the opening tag, and scanning resumes after
		// the closing tag. An opening tag with no closing tag after it ends the scan. Example:
		// "(cn={{user}})(ou={{unit}})" yields "user" and "unit", and "{{}}" yields an empty name.
		for (int lSearchOffset = 0,
				lFoundStart = 0, lFoundEnd = 0,
				lOpeningTagLength = mPlaceholderOpeningTag.length(),
				lClosingTagLength = mPlaceholderClosingTag.length();
			(lFoundStart = aPlaceholderString.indexOf(
				mPlaceholderOpeningTag,lSearchOffset)) > -1 &&
			(lFoundEnd = aPlaceholderString.indexOf(
				mPlaceholderClosingTag,lFoundStart + lOpeningTagLength)) > -1;
			lSearchOffset = lFoundEnd + lClosingTagLength
		) {
			if (lReturnVector == null) {
				lReturnVector =
					new Vector<ExpressionParameter>();
			}
			
			String lParameterName =
				aPlaceholderString.substring(
					lFoundStart + lOpeningTagLength, lFoundEnd);
			// Every placeholder becomes a free-input, single-string LDAPQueryParameterSingleEditField.
			LDAPQueryParameterSingleEditField lParameter =
				new LDAPQueryParameterSingleEditField(this, lParameterName, UserParameterInputValidationType.FREE, UserParameterValueType.SINGLE_STRING);
			// For repeated names, only the first occurrence is kept.
			if(getParameterByName(lReturnVector, lParameterName) == null) {
				lReturnVector.addElement(lParameter);
			}
		}
		
		return lReturnVector;
	}
}
