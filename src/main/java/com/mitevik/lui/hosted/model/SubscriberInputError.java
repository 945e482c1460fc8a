package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.subs.custom.v2.CustomizableControlStyleAttribute;
import com.mitevik.lui.hosted.subs.model.AttributeValidationContext;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.PlaceholderReplacer;

import java.util.ResourceBundle;

import org.apache.struts.action.ActionError;

/**
 * Represents a single error that was detected in subscriber (more formally: end user) provided input. Carries all
 * information necessary to ultimately display the error in an email or at the subscriber outline via the
 * application resources.
 */
public class SubscriberInputError {
	
	private SubscriberInputErrorType mErrorType;
	private String[] mPropertyNamesForFieldMarkers; 
	private String[] mMergeValues;
	private String mDisplayText;
	
	
	/**
	 * Leaves the field marker array null, so this error is listed only in the general error block
	 * and marks no field.
	 */
	public SubscriberInputError(SubscriberInputErrorType pErrorType, String... pMergeValues) { 
		
		this(null, pErrorType, pMergeValues); 
		
		}
	
				
	/**
	 * With no merge values given, Java passes an empty array, not null. The assert below then
	 * needs the type's mErrorTextMergeKeys to be a non-null array of length 0.
	 */
	public SubscriberInputError(String pPropertyName, SubscriberInputErrorType pErrorType, String... pMergeValues) { 
		
		super();
		
		if (pPropertyName != null) { mPropertyNamesForFieldMarkers = new String[] { pPropertyName }; }
		
		mErrorType = pErrorType;
		mMergeValues = pMergeValues; 
        // Merge values are matched to mErrorTextMergeKeys by index, so the two arrays must be null
        // together or have the same length.
        assert (mMergeValues == null && pErrorType.mErrorTextMergeKeys == null ||                 
                mMergeValues != null && mMergeValues.length == pErrorType.mErrorTextMergeKeys.length);
	
	}
	
	public SubscriberInputErrorType getErrorType() {
		return mErrorType;
	}
	
	
	/**
	 * The message key is the prefix plus the type's suffix, for example "hosted" followed by
	 * mErrorTextKeySuffix. Only the first four merge values reach the ActionError; any later ones
	 * are not passed.
	 */
	public ActionError getActionError(String pPropertyPrefix) {
		
		String lPropertyName = pPropertyPrefix + mErrorType.mErrorTextKeySuffix;
		
		ActionError lRC = (mMergeValues == null || mMergeValues.length == 0 ? 
							new ActionError(lPropertyName) :					
							mMergeValues.length == 1 ? 							// ActionError has no variable argument list constructor, so branch on the number of merge values.
							new ActionError(lPropertyName, mMergeValues[0]) : 
							mMergeValues.length == 2 ? 
							new ActionError(lPropertyName, mMergeValues[0], mMergeValues[1]) :
							mMergeValues.length == 3 ? 
							new ActionError(lPropertyName, mMergeValues[0], mMergeValues[1], mMergeValues[2]) :
							new ActionError(lPropertyName, mMergeValues[0], mMergeValues[1], mMergeValues[2], mMergeValues[3]));
		
		return lRC;
		
	}

	
	/**
	 * Returns property names for Struts ActionErrors objects referencing placeholders in the originating JSP where a 
	 * marker for this error shall be placed. May be null to indicate that this error should not cause a marker and should
	 * be listed in the general error block only.
	 */
	public String[] getmPropertyNamesForFieldMarkers() { return mPropertyNamesForFieldMarkers; }
	
	
	public String[] getMergeValues() { 
		
		return mMergeValues; 
		
	}
	
	
	/**
	 * @param pPropertyNamesForFieldMarkers pPropertyNamesForFieldMarkers property names for Struts
	 * 		  ActionErrors objects referencing placeholders in the originating JSP where a 
	 * 		  marker for this error shall be placed. May be null to indicate that this error should not cause a marker and should
	 * 		  be listed in the general error block only. 
	 */
	public void setmPropertyNamesForFieldMarkers(String... pPropertyNamesForFieldMarkers) {
		
		mPropertyNamesForFieldMarkers = pPropertyNamesForFieldMarkers;
		
	}
	
	
	/**
	 * @param pMergeValues Values to be merged into error message text.
	 */
	public void setMergeValues(String[] pMergeValues) { 
		
		mMergeValues = pMergeValues; 
		
	}

	
	/**
	 * Called before error is displayed. Will compose actual error message taking into account customization and template
	 * type as well as merge values. Subsequent calls to getDisplayText will return the result of the current (!!!)
	 * preparation step (i.e. the last call of prepareForDisplay).
	 * 
	 * @param pResourceBundle Resource bundle for current user, passed for convenience.
	 * @param pCustomizationVersion The current customization version.
	 * @param pListContainer Contains the list settings for this list in this edit session.
	 * @throws InternalServerException 
	 * @throws UnknownPlaceholderException 
	 * @throws InvalidPlaceholderException 
	 */
	public void prepareForDisplay(MemberAreaLayoutCustomization pMemberAreaCustomization, ResourceBundle pResourceBundle, CustomizationVersion pCustomizationVersion, ListContainer pListContainer, boolean pShowIncompleteChanges, CustomizationEditBufferErrorGroup pErrorGroup) 
			throws PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, PageBlockContentResolverBase.UnknownPlaceholderException { 
				
		String lDisplayTextTemplate = null;
		
		// In the EDIT version with an edit buffer, the buffer's custom text takes precedence.
		// getErrorMessages() is expected to hold an entry for this error type.
		if(pErrorGroup != null && pCustomizationVersion == CustomizationVersion.EDIT){
			
			lDisplayTextTemplate =  pErrorGroup.getErrorMessages().get(mErrorType).getCustomText();
			
		}else{
			
			// Customized text is used only when a customization exists and incomplete changes are
			// not being shown.
			lDisplayTextTemplate = (pMemberAreaCustomization != null&& !pShowIncompleteChanges ? pMemberAreaCustomization.getErrorText(mErrorType, pCustomizationVersion) : null);
			
		}
		
		// The bundle key uses the same suffix as getActionError, with "hosted/subs" in place of
		// the prefix.
		if (lDisplayTextTemplate == null) { lDisplayTextTemplate = pResourceBundle.getString("hosted/subs" + mErrorType.mErrorTextKeySuffix); }
		
		try {
			 // If one of the caught exceptions occurs while assertions are disabled, mDisplayText
			 // keeps the value from the previous call.
			 mDisplayText = getReplacementText(lDisplayTextTemplate,	mErrorType,	mMergeValues, false, pListContainer.getDefaultLayoutVersion(pCustomizationVersion));
		} catch (PageBlockContentResolverBase.PlaceholderReplacementException | InvalidRecursiveReplacementException | DropInElementCache.DropInReplacementException e) { assert (false) : "can only happen during input validation"; }
		
		
	} 
	
	
	public String getDisplayText() { 
		
		return mDisplayText; 
		
	}
	
	
	/**
	 * A null marker array never marks a field. Each non-null array entry must itself be non-null.
	 */
	public boolean isFieldToMark(String pFieldName) {
		
		for (int lI = 0; mPropertyNamesForFieldMarkers != null && lI < mPropertyNamesForFieldMarkers.length; lI++) {
			
			if (mPropertyNamesForFieldMarkers[lI].equals(pFieldName)) { return true; }
			
		}
		
		return false;
		
	}
	
	
	/**
	 * Runs the replacement in validation mode without merge values, only to surface
	 * PlaceholderReplacementException for a bad template. The result text is discarded.
	 */
	public static void validateErrorText(String pErrorTextTemplate, SubscriberInputErrorType pErrorType, DefaultLayoutVersion pDefaultLayoutVersion) 
			throws PageBlockContentResolverBase.PlaceholderReplacementException, InternalServerException {
		
		try {
			
			getReplacementText(pErrorTextTemplate, pErrorType, null, true, pDefaultLayoutVersion);
			
		} catch (PageBlockContentResolverBase.InvalidPlaceholderException | PageBlockContentResolverBase.UnknownPlaceholderException | InvalidRecursiveReplacementException | DropInElementCache.DropInReplacementException e) { assert (false) : "can not happen during input validation"; }
			
		
	}
	
	
	/**
	 * Placeholder names are looked up in pErrorType.mErrorTextMergeKeys, and the matching index
	 * selects the merge value. In validation mode every known placeholder becomes "".
	 */
	private static String getReplacementText(String pReplacementText, final SubscriberInputErrorType pErrorType, final String[] pMergeValues, final boolean pForInputValidation, final DefaultLayoutVersion pDefaultLayoutVersion)
			throws PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, PageBlockContentResolverBase.UnknownPlaceholderException, InvalidRecursiveReplacementException, DropInElementCache.DropInReplacementException {
		
		PlaceholderReplacer lR = new PlaceholderReplacer("subscriber input error " + pErrorType.toString(), new PlaceholderReplacer.OccurrenceHandler() {
					
																					@Override
																					public String getReplacement(String pPlaceholderName, String pAttributeText, String pOptionalText) throws ZXUnableToReplacePlaceholderException {
																					
																						// Requires mErrorTextMergeKeys to be non-null
																						// whenever the template contains a placeholder.
																						for (int lI = 0; lI < pErrorType.mErrorTextMergeKeys.length; lI++) {
																						
																							if (pPlaceholderName.equals(pErrorType.mErrorTextMergeKeys[lI])) {
																							
																							// loginLink combines a merge value with the
																							// placeholder's own "text" attribute. The attribute
																							// is parsed with the set that matches the default
																							// layout version.
																							if ("loginLink".equals(pPlaceholderName)) {
																								
																								ParsedAttributesBase lSpecificAttributes;
																								
																								try {
																									
																									lSpecificAttributes = AttributeValidatorBase.parseAttributes(pPlaceholderName, pAttributeText, pDefaultLayoutVersion);
																									
																								}
																								catch (AttributeValidationException e) {
																									
																									throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors); 
																									
																								}
																							
																								String lRawMemberLoginUrl = lSpecificAttributes.get(pDefaultLayoutVersion == DefaultLayoutVersion.V2 ? CustomizableControlStyleAttribute.text : com.mitevik.lui.hosted.subs.custom.v1.CustomizableControlStyleAttribute.text);
																								
																								// A missing "text" attribute is reported in
																								// validation mode as well, because this check runs
																								// before pForInputValidation is consulted.
																								if (lRawMemberLoginUrl == null) {
																									
																									throw new ZXUnableToReplacePlaceholderException(AttributeValidationContext.DEFINE_REPLACEMENT, 
																																									"hosted/customization.err.missingAttribute", 
																																									pPlaceholderName, 
																																									"text");
																									 
																								}
																								
																								if (!pForInputValidation) {
																								
																									// The merge value is not HTML-encoded here and must
																									// supply the opening of the link. Example: merge
																									// value "X" and text "Y" give "XY</a>".
																									if (pMergeValues != null && lI < pMergeValues.length) { return pMergeValues[lI] + lRawMemberLoginUrl + "</a>" /* todo: Is the </a> OK in text format? */; }
																									
																									// A missing merge value is logged and notified, and
																									// an empty replacement is used so display still
																									// proceeds.
																									LUIMain.sLogger.logAndNotify("Invalid or missing merge values for subscriber input error type " + pErrorType + ", using dummy replacement values instead. Stack trace was: \r\n\r\n" + Util.getStackTrace());
																									
																									return "";
																								
																								}
																								else { // in inputValidation we never generate email
																									
																									return "";
																									
																								}
																								
																							}
																							else {
																							
																								if (!pForInputValidation) {
																								
																									// Ordinary merge values are HTML-encoded before
																									// insertion.
																									if (pMergeValues != null && lI < pMergeValues.length) { return Util.encodeHTMLString(pMergeValues[lI]); }
																									
																									LUIMain.sLogger.logAndNotify("Invalid or missing merge values for subscriber input error type " + pErrorType + ", using dummy replacement values instead. Stack trace was: \r\n\r\n" + Util.getStackTrace());
																									
																									return "";
																						
																								}
																								else { // in inputValidation we never generate email
																									
																									return "";
																									
																								}
																							
																							
																							}
																							
																							}
																							
																						}
																						
																						// null means this handler has no replacement for a
																						// placeholder that is not one of the type's merge
																						// keys.
																						return null;
																						
																					}
																				
																				});
			
		return lR.getReplacementText(pReplacementText, pForInputValidation, null); 
		
		
	}

	public SubscriberInputErrorType getmErrorType() {
		return mErrorType;
	}
	
	/**
	 * SubscriberInputErrors uses this group to keep all its errors within a single group.
	 */
	public SubscriberInputErrorGroup getErrorGroup(){
		return mErrorType.mErrorGroup;
	}
	
	
}
