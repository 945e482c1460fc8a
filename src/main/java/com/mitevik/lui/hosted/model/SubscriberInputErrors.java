/*
 * Collects the errors found in subscriber input, which all belong to one error group, and turns
 * them into Struts ActionErrors or into display text built from an error display template. The add
 * override records the group from the first error, and that group gates the display methods.
 * prepareForDisplay has to run before getDisplayText and getFieldMarkerText, since it sets the
 * group title, the layout template and the field marker text those methods read.
 * verifyEMailAddress and the password indicator methods check or edit the list by error type.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.ErrorDisplayTemplate;
import com.mitevik.lui.hosted.model.it030.ErrorGroupTitle;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.text.NumberFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * A list of errors that was detected in subscriber provided input.
 */
public class SubscriberInputErrors extends Vector<SubscriberInputError> {
	
	
	/**
	 * Set from the first error passed to add. While no error has been added it stays null, and
	 * prepareForDisplay and getDisplayText then do nothing.
	 */
	private SubscriberInputErrorGroup mErrorGroup;
	
	
	/**
	 * Filled from the resource bundle by prepareForDisplay and returned by getFieldMarkerText; it
	 * stays null until preparation runs.
	 */
	public String mFieldMarkerText;
	
	public static final String TITLE_PLACEHOLDER_NAME = "groupTitle";
	public static final String TITLE_PLACEHOLDER = "{{maestro:" + TITLE_PLACEHOLDER_NAME + "}}";
	public static final String ERROR_PLACEHOLDER_NAME = "error";
	public static final String ERROR_PLACEHOLDER_OPEN = "{{maestro:" + ERROR_PLACEHOLDER_NAME + "}}";
	/**
	 * Drops the two leading characters of the open placeholder and prefixes "{{/", so
	 * "{{maestro:error}}" becomes "{{/maestro:error}}".
	 */
	public static final String ERROR_PLACEHOLDER_CLOSED = "{{/" + ERROR_PLACEHOLDER_OPEN.substring(2);
	public static final String ERROR_MESSAGE_PLACEHOLDER_NAME = "errorMessage";
	public static final String ERROR_MESSAGE_PLACEHOLDER = "{{maestro:" + ERROR_MESSAGE_PLACEHOLDER_NAME + "}}";
	
	
	private ErrorDisplayTemplate mLayoutTemplate;
	private String mGroupTitleText;
	
	
	/**
	 * Each error goes under the "errors" property from the "hosted" bundle. Each property it names
	 * for field marking also gets its own "app.err.fieldMarker" error, so the page can flag that
	 * input.
	 */
	public ActionErrors getActionErrors() {
		
		ActionErrors lRC = new ActionErrors();
		
		for (int lI = 0; lI < size(); lI++) {
			
			SubscriberInputError lError = elementAt(lI);
			
			lRC.add("errors", lError.getActionError("hosted"));
			
			String[] lPlaceholdersForMarkers = lError.getmPropertyNamesForFieldMarkers();
			
			// A null array means the error marks no field.
			if (lPlaceholdersForMarkers != null) {
				
				for (String lPlaceholder : lPlaceholdersForMarkers) {
			
					lRC.add(lPlaceholder, new ActionError("app.err.fieldMarker"));
					
				}
				
			}
				
		}
		
		return lRC;
			
		
	}
	

	/**
	 * @throws InternalServerException 
	 * @throws UnknownPlaceholderException 
	 * @throws InvalidPlaceholderException 
	 */
	public void prepareForDisplay(@NotNull ListContainer pListContainer, CustomizationVersion pCustomizationVersion, CustomizationVersion pLayoutTemplateVersion, boolean pShowIncompleteChanges, CustomizationEditBufferErrorGroup pErrorGroup, HttpServletRequest pRequest) 
			throws PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, PageBlockContentResolverBase.UnknownPlaceholderException {
	
		if (mErrorGroup != null) { // in an actual validation error situation there is at least one item in this group
		
			ResourceBundle lR = HostedUtil.getSubscriberPageBundle(pListContainer);
			
			MemberAreaLayoutCustomization lMemberAreaCustomization = pListContainer.getmMemberAreaCustomization();
			
			ErrorGroupTitle lEGT;
			
			// In edit mode with an edit buffer group, the title comes from the buffer's custom
			// text. Otherwise it comes from the customization, unless there is none or incomplete
			// changes are shown, in which case it is null.
			if(pErrorGroup != null && pCustomizationVersion == CustomizationVersion.EDIT){
				lEGT = new ErrorGroupTitle(pErrorGroup.getErrorTitle().getCustomText()); 
			}else{
			
				lEGT = (lMemberAreaCustomization != null && !pShowIncompleteChanges ? lMemberAreaCustomization.getErrorGroupTitle(mErrorGroup, pCustomizationVersion) : null);
			
			}
			// A null title falls back to the group's default title key in the subscriber page
			// bundle.
			mGroupTitleText = (lEGT == null ? lR.getString(mErrorGroup.mDefaultErrorGroupTitleKey) : lEGT.getTitleText());
			
			if (pLayoutTemplateVersion == null) { pLayoutTemplateVersion = pCustomizationVersion; }
			
			// Showing incomplete changes or having no customization leaves the template null,
			// which forces the default below.
			mLayoutTemplate = (lMemberAreaCustomization == null || pShowIncompleteChanges ? null : lMemberAreaCustomization.getErrorDisplayTemplate(pLayoutTemplateVersion));
			
			if (mLayoutTemplate == null) { 
				
				mLayoutTemplate = ErrorDisplayTemplate.getDefault(pListContainer.getDefaultLayoutVersion(pLayoutTemplateVersion), pRequest); // fall back to the default template of the applicable default layout version
				
			}
			
			for (int lI = 0; lI < size(); lI++) {
				
				// Every error prepares its own display text with the same bundle, versions and
				// flags, so getDisplayText can then read it.
				elementAt(lI).prepareForDisplay(lMemberAreaCustomization, lR, pCustomizationVersion, pListContainer, pShowIncompleteChanges, pErrorGroup);
				
			}
			
			mFieldMarkerText = lR.getString("app.err.fieldMarker");
			
		}
		
		
	} 
	
	
	public String getDisplayText() {
		// Passing -1 skips the "more errors" line, and false skips the intro, so the null bundle
		// and number format are never touched.
		return getDisplayText(false, -1, null, null);
	}
	
	/**
	 * Splits the template around the error open and close placeholders into a title part, a
	 * representative part and a trailing part. The representative part is repeated once per line
	 * with the error message placeholder replaced. For example,
	 * "<h3>{{maestro:groupTitle}}</h3>{{maestro:error}}<p>{{maestro:errorMessage}}</p>{{/maestro:error}}"
	 * with two errors gives the heading followed by two paragraphs. The bundle must be non-null
	 * when an intro or a more line is written, and the number format must be non-null when
	 * pMoreErrorsInGroup is positive.
	 */
	public String getDisplayText(boolean pAddListIntro, int pMoreErrorsInGroup, ResourceBundle pDummyListResourceBundle, NumberFormat pNf) {
		
		if (mErrorGroup != null) { // in an actual validation error situation there is at least one item in this group
		
			StringBuilder lBuilder = new StringBuilder();
			String[] lSplitted;
			
			try {
				lSplitted = Util.splitAtDelim(mLayoutTemplate.getTemplate(), ERROR_PLACEHOLDER_OPEN);
				String lTitlePart = lSplitted[0];
				String lRemainder = lSplitted[1];
				
				lSplitted = Util.splitAtDelim(lRemainder, ERROR_PLACEHOLDER_CLOSED);
				
				String lRepresentativeErrorPart = lSplitted[0];
				lRemainder = lSplitted[1];
				
				// Counts the errors defined for the whole group, not the ones in this list, so the
				// intro can appear even when this list holds a single error.
				int lActualErrorInGroupCount = mErrorGroup.getErrorsInGroup().size();
				
				if (pAddListIntro && lActualErrorInGroupCount > 1) {
					
					lBuilder.append(lRepresentativeErrorPart.replace(ERROR_MESSAGE_PLACEHOLDER, pDummyListResourceBundle.getString("hosted/customization/editErrorDisplayTemplate.msg.dummyErrorsListIntro")));
				
				}
				
				for (int lI = 0; lI < size(); lI++) {
					
					lBuilder.append(lRepresentativeErrorPart.replace(ERROR_MESSAGE_PLACEHOLDER, elementAt(lI).getDisplayText()));
					
				}
				
				if (pMoreErrorsInGroup > 0) { 
					
					lBuilder.append(lRepresentativeErrorPart.replace(ERROR_MESSAGE_PLACEHOLDER, Util.format(pDummyListResourceBundle, "hosted/customization/editErrorDisplayTemplate.msg.dummyMoreErrorsInGroup", new Object[] { pNf.format(pMoreErrorsInGroup) })));
					
				}
				
			
				// lSplitted[1] is the text after the close placeholder and is appended unchanged.
				return lTitlePart.replace(TITLE_PLACEHOLDER, mGroupTitleText) + lBuilder + lSplitted[1];
			} catch (Util.MissingOrMisplacedDelimitersException e) {
				
				// A template lacking either placeholder, or having them out of order, ends up here
				// and is rethrown as an Error.
				throw new Error("Not supposed to happen with properly formatted template", e);
				
			}
	
			
		}
		
		return "";
			
	}

	
	/**
	 * Returns the shared marker text when any error marks the named field, otherwise "".
	 */
	public String getFieldMarkerText(String pFieldName) { 
		
		for (int lI = 0; lI < size(); lI++) {
			
			if (elementAt(lI).isFieldToMark(pFieldName)) { return mFieldMarkerText; }
			
		}
		
		return ""; 
		
	}
	
	public boolean containsEMailAddressError() {
		
		for (int lI = 0; lI < size(); lI++) {
			
			if (elementAt(lI).getmErrorType() == SubscriberInputErrorType.INVALID_SUBSCRIBER_EMAIL_ADDRESS || elementAt(lI).getmErrorType() == SubscriberInputErrorType.EMPTY_SUBSCRIBER_EMAIL_ADDRESS) { return true; }
			
		}

		return false;
		
	}
	
	public boolean isShowPasswordIndicatorPresent() {
		
		for (int lI = 0; lI < size(); lI++) {
			
			if (elementAt(lI).getmErrorType() == SubscriberInputErrorType.MUST_SHOW_PASSWORD_FOR_STEP1 
				|| elementAt(lI).getmErrorType() == SubscriberInputErrorType.MUST_SHOW_SUBSCRIBER_PASSWORD_FOR_STEP1) { return true; }
			
		}
		
		return false;
	}
	
	
	/**
	 * Removes only the first matching indicator and returns at once, so the index shift after
	 * remove never causes an element to be skipped.
	 */
	public void removeShowPasswordIndicator() {
		
		for (int lI = 0; lI < size(); lI++) {
			
			if (elementAt(lI).getmErrorType() == SubscriberInputErrorType.MUST_SHOW_PASSWORD_FOR_STEP1 
					|| elementAt(lI).getmErrorType() == SubscriberInputErrorType.MUST_SHOW_SUBSCRIBER_PASSWORD_FOR_STEP1) { remove(lI); return;}
				
		}
		
	}
	
	
	/**
	 * Adds at most one email error, and only when none is present yet. An empty address records
	 * the merge value, and an invalid one records the address itself, with the field name set for
	 * marking. A null address throws InvalidUsageException; in every other case the input comes
	 * back unchanged.
	 */
	public String verifyEMailAddress(String pEMailToCheck, String pFieldName, String pEmptyIssueMergeValue) 
			throws InvalidUsageException {
		
		String lSanitizedEMail;
	
		if (pEMailToCheck == null) { throw new InvalidUsageException(); }
		
		else if (!containsEMailAddressError()) {
		
			SubscriberInputError lDetectedError = null;
			
			if (pEMailToCheck.isEmpty()) {
				
				lDetectedError = new SubscriberInputError(SubscriberInputErrorType.EMPTY_SUBSCRIBER_EMAIL_ADDRESS, pEmptyIssueMergeValue);
				 	
			}
			else if (!MailUtil.isValidMailAddress(pEMailToCheck)) {
				
				lDetectedError = new SubscriberInputError(SubscriberInputErrorType.INVALID_SUBSCRIBER_EMAIL_ADDRESS, pEMailToCheck);
				 	
			}
			
			lSanitizedEMail = pEMailToCheck;
				
			if (lDetectedError != null) { lDetectedError.setmPropertyNamesForFieldMarkers(pFieldName); add(lDetectedError); }
			
		}
		else { lSanitizedEMail = pEMailToCheck;  }
		
		return lSanitizedEMail;
		
		
	}
	@Override
	public boolean add(SubscriberInputError e) {
		// The first error fixes the group for the list. Later errors are checked against it only
		// when assertions are enabled.
		if(mErrorGroup == null){
			mErrorGroup = e.getErrorGroup();
		}else{
			assert(mErrorGroup == e.getErrorGroup()) : "Only add errors that are caused by " + mErrorGroup.toString();
		}
		
		return super.add(e);
	}
	
	

	
}
