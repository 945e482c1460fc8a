package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.NotificationMailTemplate;
import com.mitevik.lui.hosted.model.it030.NotificationMailTemplate.TemplateMode;
import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.hosted.subs.custom.v1.LogoURLPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.CustomizableStyleSheet;
import com.mitevik.lui.hosted.subs.custom.v2.DefaultSpacingStyleSheetLinkPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.NotificationMailColorsFontsLinkPlaceholder;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase.InfoPlaceholder;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase.InvalidPlaceholderException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase.PlaceholderReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase.UnknownPlaceholderException;
import com.mitevik.lui.model.DropInElementCache.DropInReplacementException;
import com.mitevik.lui.model.RecursivePlaceholderReplacer;
import com.mitevik.lui.model.SysDropInReplacer.ContentPart;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;
import com.mitevik.lui.servlet.CSSInliner;

import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

public class ListContainerMailData extends HostedObjectMailData<MemberAreaLayoutCustomization> {
	
	public ListContainerMailData (ListContainer lc, ListContainerNotificationMailType type, ResourceBundle bundle, String recipientEMailAddress) throws InternalServerException {
		super(lc,lc.getmMemberAreaCustomization(),type,recipientEMailAddress,getSenderAddress(lc),bundle.getString(type.mSubjectResourceKey),bundle.getString(type.mContentResourceKey));
	}
	
	public ListContainerMailData (ListContainer lc, ListContainerNotificationMailType type) throws UndefinedMailContentException, InternalServerException {
		super(lc,lc.getmMemberAreaCustomization(),type);
	}
		
	/**
	 * Validates a HTML body and custom template
	 * 
	 * @param lc
	 * @param body
	 * @param template
	 * @param type
	 * @param ignoredHTMLCommentPrefixes
	 * @param isProfileOrPreferencesChangeConfirmationMail
	 * 
	 * @throws InvalidRecursiveReplacementException 
	 * @throws PlaceholderReplacementException 
	 * @throws InternalServerException 
	 */
	public static void validateBodyAndCustomTemplate (
		ListContainer lc,
		final String body,
		final String template,
		ListContainerNotificationMailType type,
		Collection<String> ignoredHTMLCommentPrefixes,
		boolean isProfileOrPreferencesChangeConfirmationMail
	) throws PlaceholderReplacementException, InternalServerException, InvalidRecursiveReplacementException {
		// If we get an InvalidPlaceholderException or UnknownPlaceholderException below, it basically means there is a bug in our code so we just wrap them in Errors and throw
		try {
			// TreeSet keeps the names sorted and reports a name only once, even when it is missing
			// from both the template and the body.
			TreeSet<String> missingPlaceholders = new TreeSet<String>();
			
			TemplateMode mode = NotificationMailTemplate.getTemplateModeFor(lc,isProfileOrPreferencesChangeConfirmationMail);
			
			/*
			 * If the user is currently editing the notification template:
			 * 1. Check if required placeholders are missing from the template
			 */
			if (template!=null) {
				Iterator<NotificationMailMergeKey> i = NotificationMailTemplate.getMergeKeys(mode);
				while (i.hasNext()) {
					NotificationMailMergeKey k = i.next();
					if (k.mRequired) {
						// Is the placeholder referenced in the template?
						int index = template.contains("{{maestro:"+k.mPlaceholder.mName+"}}") ? 0 : -1;
						if (index<0) missingPlaceholders.add(k.mPlaceholder.mName);
					}
				}
			}
			
			/*
			 * 2. Check if required placeholders are missing from the body
			 */
			NotificationMailMergeKey mergeKeys[] = type.getContentMergeKeys(CustomDesignUtil.isCustomLogoDefined(lc.getmOwner()),false);
			NotificationMailMergeKeyIterator i = new NotificationMailMergeKeyIterator(mergeKeys);
			// Collects every problem found below. The first exception becomes the base and later
			// ones are joined into it, so all errors are reported together.
			PlaceholderReplacementException pre = null;
			
			while (i.hasNext()) {
				NotificationMailMergeKey k = i.next();
				if (k.mRequired) {
					// Is the placeholder referenced in the HTML code?
					int index = body.contains("{{maestro:"+k.mPlaceholder.mName+"}}") ? 0 : -1;
					if (index<0) missingPlaceholders.add(k.mPlaceholder.mName);
				}
			}
			if (!missingPlaceholders.isEmpty()) {
				pre = new PlaceholderReplacementException(
					null /* unknownPlaceholderNames */,
					missingPlaceholders,
					null /* missingPlaceholderDetailsInEntryLinks */,
					null /* unknownPlaceholderNamesInEntryLinks */,
					null /* replacementErrors */,
					null /* invalidNestedSystemDropIns */
				);
			}
			
			// Both test replacements below use this same layout version.
			DefaultLayoutVersion defaultLayoutVersion = lc.getDefaultLayoutVersion(true);
			
			/*
			 * If the user is currently editing the notification template, run a test replacement of the template with the new placeholder substitution map
			 */
			if (template!=null) {
				// The template is tested with values built only from the mode. List-specific
				// values are not needed here.
				try {
					getBodyReplacementText(
						null /* baseURL */,
						template,
						true /* isBody */,
						new NotificationMailPlaceholderValues(mode),
						isProfileOrPreferencesChangeConfirmationMail,
						defaultLayoutVersion,
						lc,
						null /* id */
					);
				}
				catch (PlaceholderReplacementException e) {
					if (pre!=null) {
						pre.joinWithErrorsFromPreviousException(e);
					}
					else {
						pre = e;
					}
				}
				catch (DropInReplacementException e) {
					PlaceholderReplacementException pre1 = PlaceholderReplacementException.wrapDropInReplacementException(e);
					
					if (pre!=null) {
						pre.joinWithErrorsFromPreviousException(pre1);
					}
					else {
						pre = pre1;
					}
				}
			}
			
			/*
			 * Run a test replacement of the body with the new placeholder substitution map
			 */
			NotificationMailPlaceholderValues values = new NotificationMailPlaceholderValues(
				type /* type */,
				lc /* list or group it */,
				false /* includePublicViewLink */
			);
			try {
				// This type needs the dedicated replacer. In preview mode it never reads the label
				// or value arrays, so passing null for them is fine.
				if (type==ListContainerNotificationMailType.CONFIRM_EXTERNAL_PROFILE_EDIT) {
					// NB: Not much to test here as we use very complex replacements in here
					getReplacementTextForExternalProfileEditConfirmationMail(
						lc,
						null /* baseURL */,
						body,
						null /* replacementFieldLabels */,
						null /* replacementFieldValues */,
						true /* previewOnly */,
						values,
						isProfileOrPreferencesChangeConfirmationMail,
						defaultLayoutVersion,
						null /* id */
					);
				}
				else {
					getBodyReplacementText(
							null /* baseURL */,
							body,
							true /* isBody */,
							values,
							isProfileOrPreferencesChangeConfirmationMail,
							defaultLayoutVersion,
							lc,
							null /* id */
					);
				}
			}
			catch (PlaceholderReplacementException e) {
				if (pre!=null) {
					pre.joinWithErrorsFromPreviousException(e);
				}
				else {
					pre = e;
				}
			}
			catch (DropInReplacementException e) {
				PlaceholderReplacementException pre1 = PlaceholderReplacementException.wrapDropInReplacementException(e);
				
				if (pre!=null) {
					pre.joinWithErrorsFromPreviousException(pre1);
				}
				else {
					pre = pre1;
				}
			}
			
			// Now check the body for nested drop-ins not matching any ignored prefix

			// Send back invalid nested drop-ins not recognised as such
			TreeSet<String> invalidNestedDropIns = new TreeSet<String>();
			// Nested drop-ins are written as {{*...}}. An unterminated one ends the scan without
			// being reported.
			String remainder = body;
			int index;
			int commentStartIndex = remainder.indexOf("{{*");
			
			while (commentStartIndex>=0) {
				// Skip the opening braces only, the leading asterisk is kept
				remainder = remainder.substring(commentStartIndex+2);
				index = remainder.indexOf("}}");
				
				if (index<0) {
					break;
				}
				else {
					// The collected name keeps its leading asterisk, so ignored prefixes must
					// include the asterisk to match.
					String placeholder = remainder.substring(0,index);
					
					boolean ignoredPrefix = false;
					
					for (String prefix:ignoredHTMLCommentPrefixes) {
						if (remainder.startsWith(prefix)) {
							ignoredPrefix = true;
							break;
						}
					}
					
					if (!ignoredPrefix) {
						invalidNestedDropIns.add(placeholder);
					}
				}

				// The search continues from just after the current opening braces. A {{* inside
				// the current tag's content is therefore found again as a separate entry.
				commentStartIndex = remainder.indexOf("{{*");
			}

			if (!invalidNestedDropIns.isEmpty()) {
				PlaceholderReplacementException pre1 = new PlaceholderReplacementException(
					null /* unknownPlaceholderNames */,
					null /* missingPlaceholders */,
					null /* missingPlaceholderDetailsInEntryLinks */,
					null /* unknownPlaceholderNamesInEntryLinks */,
					null /* replacementErrors */,
					invalidNestedDropIns
				);
				
				if (pre!=null) {
					pre.joinWithErrorsFromPreviousException(pre1);
				}
				else {
					pre = pre1;
				}
			}
			
			// Thrown only after every check has run, so the user sees missing placeholders,
			// replacement errors and invalid drop-ins at once.
			if (pre!=null) throw pre;
		}
		catch (InvalidPlaceholderException | UnknownPlaceholderException e) {
			// This should never happen
			throw new Error(e);
		}
	}
	
	public static void validateSubject (String subject, ListContainerNotificationMailType type) throws PlaceholderReplacementException, InternalServerException {
		// If we get an UnknownPlaceholderException below, it basically means there is a bug in our code so we just wrap it up in an Error and throw it
		try {
			// Passing null values makes the replacer return null for every merge placeholder, so
			// only the syntax and known names are checked.
			getSubjectReplacementText(subject,type,true /* previewOnly */,null /* values */);
		}
		catch (InvalidPlaceholderException | UnknownPlaceholderException | InvalidRecursiveReplacementException | DropInReplacementException e) {
			// This should never happen
			throw new Error(e);
		}
	}
	
	/**
	 * Prepares the e-mail by replacing all placeholders in the email subject, body text and optionally the HTML part
	 * @param lc
	 * @param fieldLabels
	 * @param fieldValues
	 * @param placeholderValues
	 * @param id
	 * 
	 * @throws InvalidPlaceholderException
	 * @throws PlaceholderReplacementException
	 * @throws InternalServerException
	 * @throws UnknownPlaceholderException
	 */
	public void prepareForDeliveryOfExternalProfileEditConfirmationMail (ListContainer lc, String fieldLabels[], final String fieldValues[], NotificationMailPlaceholderValues placeholderValues, CustomizationId id) throws InvalidPlaceholderException, PlaceholderReplacementException, InternalServerException, UnknownPlaceholderException {
		try {
			// Checked only when assertions are enabled. Otherwise unsupplied values surface later
			// as replacement errors.
			assert(placeholderValues.checkAllValuesSupplied());
			
			mSubject = getSubjectReplacementText(mSubject,mMailType,false,placeholderValues);
			
			// Delivery always uses the current layout version. The stored lc setting is not
			// consulted.
			DefaultLayoutVersion defaultLayoutVersion = DefaultLayoutVersion.CURRENT;
			
			/*
			 * Prepare main body
			 */
			mBody = getReplacementTextForExternalProfileEditConfirmationMail(
				lc,
				mServerContext,
				mBody,
				fieldLabels,
				fieldValues,
				false /* previewOnly */,
				placeholderValues,
				true /* isProfileOrPreferencesChangeConfirmationMail */,
				defaultLayoutVersion,
				id
			);
			
			/*
			 * Optionally prepare the HTML part
			 */
			if (mHTMLPage!=null) {
				// The HTML part passes false, so placeholders marked mMustEncodeForHTML are
				// HTML-encoded here.
				String htmlMessage = getReplacementTextForExternalProfileEditConfirmationMail(
					lc,
					mServerContext,
					mHTMLPage.getmHTMLCode(),
					fieldLabels,
					fieldValues,
					false /* previewOnly */,
					placeholderValues,
					false /* isProfileOrPreferencesChangeConfirmationMail */,
					DefaultLayoutVersion.CURRENT,
					id
				);
				
				// Optionally inline CSS
				try {
					// If inlining fails with a user message, the replaced HTML is kept without
					// inlined CSS rather than failing delivery.
					htmlMessage = CSSInliner.getInlinedCodeIfPossible(this,new StringBuilder(htmlMessage)).toString();
				}
				catch (MessageForUserException e) {
					// Cannot inline CSS - deliver as is
				}
				
				mHTMLPage.setmHTMLCode(htmlMessage);
			}
		}
		catch (DropInReplacementException | InvalidRecursiveReplacementException e) {
			// This should never happen
			throw new InternalServerException("Error during system drop-in replacement in notification email",e);
		}
	}
	
	public static String getReplacementTextForExternalProfileEditConfirmationMail (
		ListContainer lc,
		String baseURL,
		final String text,
		final String replacementFieldLabels[],
		final String replacementFieldValues[],
		final boolean previewOnly,
		final NotificationMailPlaceholderValues placeholderValues,
		final boolean isProfileOrPreferencesChangeConfirmationMail,
		final DefaultLayoutVersion defaultLayoutVersion,
		final CustomizationId id
	) throws InvalidPlaceholderException, PlaceholderReplacementException, InternalServerException, DropInReplacementException, UnknownPlaceholderException, InvalidRecursiveReplacementException {
		
		final String notificationType = "notification mail "+ListContainerNotificationMailType.CONFIRM_EXTERNAL_PROFILE_EDIT.toString();
		
		RecursivePlaceholderReplacer replacer = new RecursivePlaceholderReplacer(
			notificationType /* replacerName */,
			(String name, String fullTag, String tagContent, int index, String parentNamespace) -> {
				// With no values available, every tag is left to the replacer's null handling,
				// whatever its name.
				if (placeholderValues==null) {
					return null;
				}
				
				NotificationMailPlaceholder p = NotificationMailPlaceholder.byName(name);
				// pp is the enclosing repeater scope, when parentNamespace names a known
				// placeholder.
				NotificationMailPlaceholder pp = NotificationMailPlaceholder.byName(parentNamespace);
				
				if (p!=null) {
					if (previewOnly) {
						// Here we handle preview placeholder replacements. If the placeholder is unknown in current scope, the result depends on its scope (replace by empty string or keep intact)
						
						if (name.equals(NotificationMailMergeKey.PROFILE_FIELDS.mPlaceholder.mName)) {
							// This is safe - as the profile fields placeholder repeater can only be nested inside other placeholder repeaters, not inside regular placeholders
							return fullTag;
						}
						
						// A known placeholder inside a namespace other than the list name or
						// subscriber address is not handled here. It falls through to the
						// custom-value check and then to null.
						if (placeholderValues.isKnownPlaceholder(p)) {
							// Current scope is other than "profile fields", this placeholder shall be replaced by empty string
							if (pp==null || p==NotificationMailPlaceholder.LIST_OR_GROUP_NAME || p==NotificationMailPlaceholder.SUBSCRIBER_ADDRESS) {
								// Placeholder does not have a namespace, or it has current scope, or it has the list name as namespace - in all cases the placeholder shall the replaced by an empty string when used outside the right placeholder repeater scope
								return "";
							}
						}
						else if ((p==NotificationMailPlaceholder.PROFILE_FIELD_LABEL || p==NotificationMailPlaceholder.PROFILE_FIELD_VALUE) && pp==NotificationMailPlaceholder.PROFILE_FIELDS) {
							// Current namespace is profile fields, this placeholder shall be replaced by empty string
							return "";
						}
					}
					else {
						// Here we handle real (destination) placeholder replacements (with actual values)
						try {
							String value;
							
							switch (p) {
								case CONFIRM_LINK:
									// The value is URL-encoded because it goes into a query
									// string. c carries the list container's sequence number.
									value = baseURL+"/confirmExternalProfileChanges.do?id="+Util.encodeURLString(placeholderValues.get(p))+"&c="+lc.getmSeqNo();
									break;
								case LOGIN_LINK:
									value = baseURL+placeholderValues.get(p);
									break;
								case PROFILE_FIELDS:
									// NB: The full tag is repeated once per profile field, as this placeholder does have neither name nor value per se
									StringBuilder s1 = new StringBuilder();
									// One copy is appended per label. Three labels give three
									// copies, and an empty array gives none.
									for (int i1=0; i1<replacementFieldLabels.length; i1++) s1.append(fullTag);
									value = s1.toString();
									break;
								case PROFILE_FIELD_LABEL:
									// index is 1-based within the repeater: the tag in the first
									// copy reads element 0. It must not exceed the array length.
									value = replacementFieldLabels[index-1];
									break;
								case PROFILE_FIELD_VALUE:
									value = replacementFieldValues[index-1];
									break;
								case LOGO_URL:
									value = LogoURLPlaceholder.getInstance(false).getLogoURL(lc.getmOwner());
									break;
								case DEFAULT_CSS:
									value = CustomizableStyleSheet.getCss(lc.getPagesColors(CustomizationVersion.PRODUCTION),lc.getPagesBaseFont(CustomizationVersion.PRODUCTION));
									break;
								case COLORS_FONTS_CSS_LINK:
									value = NotificationMailColorsFontsLinkPlaceholder.getInstance(false).getLinkURL(
										lc,
										true /* production*/,
										CustomizationVersion.PRODUCTION,
										false /*kludge1*/
									).toString();
									break;
								case DEFAULT_SPACING_CSS_LINK:
									value = DefaultSpacingStyleSheetLinkPlaceholder.getInstance(false).getLinkURL(lc);
									break;
								default:
									value = placeholderValues.get(p);
							}
								
							// Alt-text mails and placeholders that do not need encoding are
							// inserted raw. All others are HTML-encoded.
							return (isProfileOrPreferencesChangeConfirmationMail || !p.mMustEncodeForHTML) ? value : Util.encodeHTMLString(value);
						}
						catch (NotificationMailPlaceholderValues.UnknownPlaceholderException e) {
							// This should never happen
							throw new InternalServerException("Unable to prepare notification e-mail",e);
						}
					}
				}
				
				if (InfoPlaceholder.CUSTOM_VALUE.getName().equals(name)) {
					String customValueHTMLText = CustomValuePlaceholderBase.getCustomValueFromTag(
						tagContent,
						defaultLayoutVersion,
						isProfileOrPreferencesChangeConfirmationMail,
						id,
						lc,
						null /* cde */
					);
					
					// Text produced by a custom value may contain placeholders itself, so it is
					// resolved again with the same settings.
					return getBodyReplacementText(
							baseURL /* baseURL */,
							customValueHTMLText /* htmlText */,
							previewOnly,
							placeholderValues,
							isProfileOrPreferencesChangeConfirmationMail,
							defaultLayoutVersion,
							lc,
							id
						);
				}
				
				return null; // This is an unknown or custom placeholder, we shall ignore
			}
		);
		
		// Resolve placeholders
		String htmlText = replacer.getReplacementText(text,previewOnly,null /* cde */);
		
		StringBuilder v = new StringBuilder(htmlText);
		SysDropInBaseSimple.replaceSimpleSystemDropIns(
			v,
			"{{",
			"}}",
			null /* cde */,
			lc.getmOwner(),
			null /* le */,
			SysDropInBaseSimple.LAYOUT_CUSTOMIZATION,
			"dropIns/dropInReplacement.err.replacement.edit",
			isProfileOrPreferencesChangeConfirmationMail ? ContentPart.ALT_TEXT : ContentPart.MAIN_BODY,
			true /* resolve nested drop-ins */
		);
		
		return v.toString();
	}
}
