/*
 * Base for validators that parse and check attribute lists of the form name="value". Parsing
 * builds an AttributeParser around the resolver the subclass supplies, and maps each parser
 * exception to an AttributeValidationException that highlights the offending range. validate
 * resets the error state and initializes the parsed attributes. It then calls the subclass hooks
 * in a fixed order: members, supported attributes, illegal combinations, per-value checks,
 * leftover attributes. Errors pile up in mutable fields shared by these steps, and all of them are
 * thrown together at the end, so each instance runs one validation at a time.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.util.AttributeParseUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.custom.v2.SimpleAttributeListValidator;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

public abstract class AttributeValidatorBase {
	/**
	 * Errors raised by parseAttributeList when the low-level parser rejects the text; each wraps a
	 * resource key for its message.
	 */
	public static final AttributeValidationError OPENING_QUOTE_MISSING = new AttributeValidationError("hosted/customization.err.missingOpeningQuoteForAttributeInPlaceholder");
	public static final AttributeValidationError CLOSING_QUOTE_MISSING = new AttributeValidationError("hosted/customization.err.missingClosingQuoteForAttributeInPlaceholder");
	public static final AttributeValidationError EQUALS_SIGN_MISSING = new AttributeValidationError("hosted/customization.err.missingEqualSignForAttributeInPlaceholder");
	public static final AttributeValidationError VALUE_MISSING = new AttributeValidationError("hosted/customization.err.missingAttributeValueInPlaceholder");
	public static final AttributeValidationError DUPLICATE_ATTRIBUTE = new AttributeValidationError("hosted/customization.err.duplicateAttributeValueInPlaceholder");
	protected static final AttributeValidationError ILLEGAL_EMPTY_VALUE = new AttributeValidationError("hosted/customization.err.illegalEmptyValueInPlaceholder");
	/**
	 * Set by validate before any error is recorded; addError and ZTypeAndAttributeText read it, so
	 * errors built before validate see whatever context was left from earlier.
	 */
	protected AttributeValidationContext mValidationContext;
	/**
	 * Created lazily by the addError overloads; validate treats null as no errors and only throws
	 * when it is non-null.
	 */
	protected Vector<PageBlockContentResolverBase.ReplacementProblem> mErrorDetails;
	protected HashSet<CustomizableControlStyleAttributeBase> mAllowedAttributes;
	/**
	 * Only the attribute overload of addError fills this; the varargs overload records a problem
	 * without naming an attribute.
	 */
	protected HashSet<CustomizableControlStyleAttributeBase> mAttributesWithErrors;
	public final String mName;
	/**
	 * When null, missing and unknown attribute errors are phrased generically; once set through
	 * setType, the type-specific subclass hooks build those errors instead.
	 */
	protected CustomizableControlType mType;
	protected final UserColumnInputType mInputType;
	protected final boolean mDisabled;
	protected final boolean mVariableDisabledState;
	/**
	 * Consumed during validate: each allowed attribute is removed as it is checked, so whatever
	 * remains afterwards is reported as not allowed.
	 */
	protected ParsedAttributesBase mParsedAttributes;

	protected AttributeValidatorBase(
			UserColumnInputType inputType,
			boolean variableDisabledState,
			boolean disabled,
			String name){
		mInputType = inputType;
		mVariableDisabledState = variableDisabledState;
		mDisabled = disabled;
		mName = name;
	}
	/**
	 * This method delivers an attribute parser which can be used to parse the attributes of legacy sub templates..
	 * The defaultLayoutVersion specifies if the old V1 or the new V2 layout should be used. This parser does not need
	 * a set of elements to search for in the <code>textWithPlaceholders</code> param.
	 *
	 * @param textWithPlaceholders
	 * @param defaultLayoutVersion
	 * @return
	 * @throws AttributeValidationException
	 */
	public static ParsedAttributesBase parseAttributes(String textWithPlaceholders, DefaultLayoutVersion defaultLayoutVersion) throws AttributeValidationException {
		return parseAttributes("",textWithPlaceholders,defaultLayoutVersion);
	}

	/**
	 * This method delivers an attribute parser which can be used to parse the attributes of legacy sub templates.
	 * The defaultLayoutVersion specifies if the old V1 or the new V2 layout should be used.
	 * The prefix is used to determine the starting point of the attributes within the text.
	 *
	 * @param prefix
	 * @param textWithPlaceholders
	 * @param defaultLayoutVersion
	 * @return
	 * @throws AttributeValidationException
	 */
	public static ParsedAttributesBase parseAttributes(String prefix, String textWithPlaceholders, DefaultLayoutVersion defaultLayoutVersion) throws AttributeValidationException{
		// For prefix "{{x" in {{x a="1"}}, start is 0+3=3; the loop below then skips the space,
		// leaving the list a="1" up to the first "}}".
		int start = prefix.isEmpty()? 0 : textWithPlaceholders.indexOf(prefix) + prefix.length();
		// Trimming only happens when closing braces are present; otherwise start is unused and the
		// whole text, prefix included, is parsed.
		if(textWithPlaceholders.contains("}}")){
			while(Character.isWhitespace(textWithPlaceholders.charAt(start))){
				start++;
			}
			textWithPlaceholders = textWithPlaceholders.substring(start,textWithPlaceholders.indexOf("}}"));			
		}
		// Any version other than V2 uses the v1 parser; the DUMMY validators serve only for their
		// parser, and "dummy" becomes the context named in any error.
		if(defaultLayoutVersion == DefaultLayoutVersion.V2){
			return SimpleAttributeListValidator.DUMMY.parseAttributeList("dummy", textWithPlaceholders, false);
		}else{
			return com.mitevik.lui.hosted.subs.custom.v1.SimpleAttributeListValidator.DUMMY.parseAttributeList("dummy", textWithPlaceholders, false);
		}
	}

	protected abstract AttributeResolverBase createResolver();
	/**
	 * This method parses an attribute list using the attribute parser provided by <code>createResolver()</code>.
	 * The attribute list is passed in a string in the form <code>Attribute1="Value1" ... AttributeN="ValueN"</code>.
	 *
	 * @param contextInfo
	 * 		used to describe the place where the error occurred if an error is
	 * 		raised. Used for the exceptions that are passed to the admin interface.
	 * @param line
	 * 		contains the attribute list
	 * @return
	 * @throws AttributeValidationException
	 */
	public ParsedAttributesBase parseAttributeList(String contextInfo, String line, boolean allowDeprecatedAttributes) throws AttributeValidationException {
		// A new parser is built on each call around a newly created resolver, so the subclass
		// decides which attribute names are recognized.
		AttributeParser parser = new AttributeParser(
				createResolver(),
				allowDeprecatedAttributes
				);
		// Each parser exception maps to its matching error constant, and the parser's start and
		// current indexes mark the range of line that is highlighted in the message.
		try {
			return parser.parseAttributes(line);
		} catch (AttributeParseUtil.DuplicateAttributeException e) {
			throw new AttributeValidationException(
					AttributeValidationContext.DEFINE_REPLACEMENT,
					AttributeValidatorBase.DUPLICATE_ATTRIBUTE,
					contextInfo,
					line,
					e.mErrorDetails.mStartIndex,
					e.mErrorDetails.mCurrentIndex);
		} catch (AttributeParseUtil.MissingValueException e) {
			throw new AttributeValidationException(
					AttributeValidationContext.DEFINE_REPLACEMENT,
					AttributeValidatorBase.VALUE_MISSING,
					contextInfo,
					line,
					e.mErrorDetails.mStartIndex,
					e.mErrorDetails.mCurrentIndex);
		} catch (AttributeParseUtil.OpeningQuoteMissingException e) {
			throw new AttributeValidationException(
					AttributeValidationContext.DEFINE_REPLACEMENT,
					AttributeValidatorBase.OPENING_QUOTE_MISSING,
					contextInfo,
					line,
					e.mErrorDetails.mStartIndex,
					e.mErrorDetails.mCurrentIndex);
		} catch (AttributeParseUtil.EqualsSignMissingException e) {
			throw new AttributeValidationException(
					AttributeValidationContext.DEFINE_REPLACEMENT,
					AttributeValidatorBase.EQUALS_SIGN_MISSING,
					contextInfo,
					line,
					e.mErrorDetails.mStartIndex,
					e.mErrorDetails.mCurrentIndex);
		} catch (AttributeParseUtil.ClosingQuoteMissingException e) {
			throw new AttributeValidationException(
					AttributeValidationContext.DEFINE_REPLACEMENT,
					AttributeValidatorBase.CLOSING_QUOTE_MISSING,
					contextInfo,
					line,
					e.mErrorDetails.mStartIndex,
					e.mErrorDetails.mCurrentIndex);
		}

	}
	/**
	 * Message arguments are the type text, the attribute text, then attribute2's name if given,
	 * then the caller's extra arguments; with attribute2 null and one extra argument, the array is
	 * [type, attribute, arg]. Both attributes are recorded as failed.
	 */
	protected void addError(AttributeValidationError validationError, ResourceBundle resourceBundle, CustomizableControlType controlType, CustomizableControlStyleAttributeBase attribute, CustomizableControlStyleAttributeBase attribute2, String... errorMessageArgs){
		if(mErrorDetails == null){
			mErrorDetails = new Vector<PageBlockContentResolverBase.ReplacementProblem>();
		}
		Object[] allErrorMessageArguments;
		if(attribute2 != null){
			allErrorMessageArguments = new Object[3 + errorMessageArgs.length];
		}else{
			allErrorMessageArguments = new Object[2 + errorMessageArgs.length];
		}
		ZTypeAndAttributeText typeAndAttribute = new ZTypeAndAttributeText(resourceBundle,attribute, controlType);
		allErrorMessageArguments[0] = typeAndAttribute.mTypeText;
		allErrorMessageArguments[1] = typeAndAttribute.mAttributeText;
		if(attribute2 != null){
			allErrorMessageArguments[2] = attribute2.toString();
			System.arraycopy(errorMessageArgs,0,allErrorMessageArguments,3,errorMessageArgs.length);
		}else{
			System.arraycopy(errorMessageArgs,0,allErrorMessageArguments,2,errorMessageArgs.length);
		}
		mErrorDetails.add(validationError.getReplacementProblem(mValidationContext, mName, allErrorMessageArguments));
		if(mAttributesWithErrors == null){
			mAttributesWithErrors = new HashSet<CustomizableControlStyleAttributeBase>();
		}
		mAttributesWithErrors.add(attribute);
		if(attribute2 != null){
			mAttributesWithErrors.add(attribute2);
		}
	}

	/**
	 * This method parses the attributes contained in a given string that contains placeholders.
	 * This string is the field or filter value. Look for placeholders and then parse the attributes which are contained in the first placeholder.
	 *
	 * @param startMarker
	 * @param formula
	 * @return
	 */
	public ParsedAttributesBase parsePlaceholderTagAttributes(String startMarker, String formula, boolean allowDeprecatedAttributes) throws ZXUnableToReplacePlaceholderException {
		// The list runs from after the start marker and any following whitespace up to the first
		// "}}" in formula.
		int valueStartIndex = formula.indexOf(startMarker) + startMarker.length();
		while(Character.isWhitespace(formula.charAt(valueStartIndex))){
			valueStartIndex++;
		}
		try{
			// The start marker doubles as the context named in error messages.
			return AttributeValidatorBase.this.parseAttributeList(startMarker,formula.substring(valueStartIndex,formula.indexOf("}}")), allowDeprecatedAttributes);
		}catch(AttributeValidationException ave){
			// Only the problem list is carried over; the context and failed-attribute set are
			// dropped.
			throw new ZXUnableToReplacePlaceholderException(ave.mValidationErrors);
		}
	}

	public void validate(ParsedAttributesBase parsedAttributes, AttributeValidationContext mode, ResourceBundle resourceBundle) throws AttributeValidationException{
		// Error state is reset so that problems from an earlier validate call on this instance do
		// not carry into this one.
		mErrorDetails = null;
		mAttributesWithErrors = null;
		AttributeResolverBase defaultAttributeResolver = createResolver();
		// From here on, the resolver's initialized attributes, not the argument, are what gets
		// read and consumed.
		mParsedAttributes = defaultAttributeResolver.initializeAttributes(parsedAttributes);
		// The context must be set before the hooks run, because addError and ZTypeAndAttributeText
		// read it.
		mValidationContext = mode;
		initMembersForValidation();
		// Supported attributes are fetched after initMembersForValidation, so a subclass can make
		// the set depend on state prepared there.
		mAllowedAttributes = getSupportedAttributes();
		handleIllegalAttributeCombinations();
		Iterator<CustomizableControlStyleAttributeBase> knownAttributes = mAllowedAttributes.iterator();
		while(knownAttributes.hasNext()){
			CustomizableControlStyleAttributeBase attribute = knownAttributes.next();
			// Removing each value as it is read leaves only attributes outside the allowed set for
			// handleNotAllowedAttributes.
			String value = mParsedAttributes.getAndRemove(attribute);
			// An empty value counts as absent: optional attributes are skipped, and required ones
			// get a missing-attribute error, generic when no type is set and type-specific
			// otherwise.
			if(value == null || value.isEmpty()){
				if(!isAttributeRequired(attribute)){
					continue;
				}
				if(mType == null){
					ZTypeAndAttributeText typeAndAttribute = new ZTypeAndAttributeText(resourceBundle,attribute);
					addError(AttributeValidationError.MISSING_ATTRIBUTE,typeAndAttribute.mAttributeText);
				}else{
					addMissingAttributeForTypeError(attribute,resourceBundle);
				}
				continue;
			}
			validateValue(attribute,value,resourceBundle);
		}
		// Runs after the loop so it sees only leftovers; errors from every step are then thrown
		// together in one exception.
		handleNotAllowedAttributes();
		if(mErrorDetails != null){
			throw new AttributeValidationException(mode,mErrorDetails,mAttributesWithErrors);
		}
	}

	/**
	 * Initializes the members that are needed for the validation. It is called by <code>validate()</code>
	 * before the supported attributes are determined.
	 */
	protected abstract void initMembersForValidation() throws AttributeValidationException;

	public void setType(CustomizableControlType newType) {
		mType = newType;
	}

	protected abstract void addMissingAttributeForTypeError(CustomizableControlStyleAttributeBase attribute, ResourceBundle resourceBundle);
	public abstract boolean isShownWithPleaseSelectOption(UserColumnDefinition defaultLayoutColumn, String controlTypeStyleString) throws AttributeValidationException;
	protected void handleIllegalAttributeCombinations(){}
	protected abstract void validateValue(CustomizableControlStyleAttributeBase attribute, String value, ResourceBundle resourceBundle);
	/**
	 * Returns all supported attributes.
	 * 
	 * @return
	 */
	public abstract HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes();
	protected abstract EnumSet<CustomizableControlType> getAllowedTypes();
	public abstract CustomizableControlType getDefaultType();
	/**
	 * Values below 1, such as "0" or "-3", give NON_POSITIVE_NUMBER; text Integer.parseInt
	 * rejects, such as "1.5" or a number beyond int range, gives INVALID_NUMBER with the value
	 * echoed.
	 */
	protected void validatePositiveIntValue(CustomizableControlStyleAttributeBase attribute, String value, ResourceBundle resourceBundle) {
		ZTypeAndAttributeText typeAndAttribute = new ZTypeAndAttributeText(resourceBundle, attribute);
		try{
			if(Integer.parseInt(value) < 1){
				addError(AttributeValidationError.NON_POSITIVE_NUMBER,typeAndAttribute.mAttributeText);
			}
		}catch(NumberFormatException nfe){
			addError(AttributeValidationError.INVALID_NUMBER,typeAndAttribute.mAttributeText,value);
		}
	}

	/**
	 * A null result from Util.safeValueOf is taken as an unknown name; the error then also lists
	 * the enum type's names, joined with ", " and quote marks.
	 */
	protected void validateEnumValue(String attributeName, String value, Class<? extends Enum> enumType){
		Enum<?> enumValue = Util.safeValueOf(enumType,value);
		if(enumValue == null){
			addError(AttributeValidationError.ILLEGAL_VALUE,attributeName,value,Util.collectionToSeparatedList(enumType, ", ", "\""));
		}
	}

	/**
	 * Unlike the attribute overload, this marks no attribute as failed and passes the arguments
	 * through unchanged.
	 */
	protected void addError(AttributeValidationError validationError, String... errorMessageArgs){
		if(mErrorDetails == null){
			mErrorDetails = new Vector<PageBlockContentResolverBase.ReplacementProblem>();
		}
		mErrorDetails.add(validationError.getReplacementProblem(mValidationContext, mName, (Object[])errorMessageArgs));
	}
	/**
	 * Leftovers come in two kinds: names the resolver did not recognize, and recognized attributes
	 * that stayed in mParsedAttributes because they are not in the allowed set. Both kinds are
	 * joined into one quoted, comma-separated list such as "foo", "bar".
	 */
	protected void handleNotAllowedAttributes() {
		Iterator<String> unknownAttributes = mParsedAttributes.getUnknownAttributes();
		Iterator<CustomizableControlStyleAttributeBase> wrongAttributes = mParsedAttributes.getAttributes();
		// A null iterator means there are none of that kind; when both are null, no error is
		// added.
		if(unknownAttributes != null || wrongAttributes != null){
			StringBuilder invalidAttributeNamesList = new StringBuilder();
			if(unknownAttributes != null){
				while(unknownAttributes.hasNext()){
					String invalidAttribute = unknownAttributes.next();
					if(invalidAttributeNamesList.length() > 0){
						invalidAttributeNamesList.append(", ");
					}
					invalidAttributeNamesList.append('"').append(invalidAttribute).append('"');
				}
			}
			if(wrongAttributes != null){
				while(wrongAttributes.hasNext()){
					CustomizableControlStyleAttributeBase invalidAttribute = wrongAttributes.next();
					if(invalidAttributeNamesList.length() > 0){
						invalidAttributeNamesList.append(", ");
					}
					invalidAttributeNamesList.append('"').append(invalidAttribute).append('"');
				}
			}
			StringBuilder validAttributeNamesList = new StringBuilder();
			Iterator<CustomizableControlStyleAttributeBase> validAttributes = mAllowedAttributes.iterator();
			while(validAttributes.hasNext()){
				CustomizableControlStyleAttributeBase validAttribute = validAttributes.next();
				if(validAttributeNamesList.length() > 0){
					validAttributeNamesList.append(", ");
				}
				validAttributeNamesList.append('"').append(validAttribute).append('"');
			}
			if(mType == null){
				// With no type set, an empty allowed set gives a no-attributes-allowed error
				// instead of listing valid names.
				if(mAllowedAttributes.isEmpty()){
					addError(AttributeValidationError.NO_ATTRIBUTES_ALLOWED);
				}else{
					addError(AttributeValidationError.UNKNOWN_ATTRIBUTES,invalidAttributeNamesList.toString(),validAttributeNamesList.toString());
				}
			}
			else{
				addUnknownAttributeForTypeError(invalidAttributeNamesList,validAttributeNamesList);
			}
		}
	}

	/**
	 * Builds the type and attribute wording for messages. In the DEFINE_DEFAULT_ATTRIBUTES context
	 * both are localized through resource keys formed from the type and attribute names; otherwise
	 * the raw names are used. The type text is null when no type is given. It reads the outer
	 * validator's context, so it is meant to be created after validate has set it.
	 */
	public final class ZTypeAndAttributeText{

		public final String mTypeText;
		public final String mAttributeText;
		public ZTypeAndAttributeText(ResourceBundle resourceBundle, CustomizableControlStyleAttributeBase attribute, CustomizableControlType usedType){
			if(mValidationContext == AttributeValidationContext.DEFINE_DEFAULT_ATTRIBUTES){
				if(usedType == null){
					mTypeText = null;
				}else{
					mTypeText = Util.format(resourceBundle,"hosted/customization.msg.ofTypeInputControl",new Object[]{resourceBundle.getString("hosted/customization.msg.type." + usedType)});
				}
				mAttributeText = resourceBundle.getString("hosted/customization.msg.attribute." + attribute);
			}else{
				if(usedType == null){
					mTypeText = null;
				}else{
					mTypeText = Util.format(resourceBundle,"hosted/customization.msg.ofTypeAttributeValue",new Object[]{usedType.toString()});
				}
				mAttributeText = attribute.toString();
			}
		}
		public ZTypeAndAttributeText(ResourceBundle resourceBundle, CustomizableControlStyleAttributeBase attribute){
			// Falls back to the validator's current type, which may be null.
			this(resourceBundle,attribute,mType);
		}
	}
	protected abstract void addUnknownAttributeForTypeError(StringBuilder invalidAttributeNamesList, StringBuilder validAttributeNamesList);
	protected abstract boolean isAttributeRequired(CustomizableControlStyleAttributeBase attribute);
	/**
	 * Uses the validator's name as the error context and always allows deprecated attributes.
	 */
	protected ParsedAttributesBase parseAndValidateAttributeList(String line) throws AttributeValidationException {
		return parseAttributeList(mName, line,true);
	}
}
