package com.mitevik.lui.hosted.subs.model;

/**
 * An error is just a message key. The shared constants can be reused because each problem is built
 * fresh by getReplacementProblem.
 */
public class AttributeValidationError {
	public static final AttributeValidationError ILLEGAL_VALUE = new AttributeValidationError("hosted/customization.err.illegalAttributeValue");
	public static final AttributeValidationError MISSING_ATTRIBUTE = new AttributeValidationError("hosted/customization.err.missingAttribute");
	public static final AttributeValidationError MISSING_ATTRIBUTE_FOR_TYPE = new AttributeValidationError("hosted/customization.err.missingAttributeForType");
	public static final AttributeValidationError NON_POSITIVE_NUMBER = new AttributeValidationError("hosted/customization.err.illegalNonPositiveAttributeValue");
	public static final AttributeValidationError INVALID_NUMBER = new AttributeValidationError("hosted/customization.err.invalidNumberForNumericAttribute");
	public static final AttributeValidationError UNKNOWN_ATTRIBUTES = new AttributeValidationError("hosted/customization.err.unknownAttributeNames");
	public static final AttributeValidationError NO_ATTRIBUTES_ALLOWED = new AttributeValidationError("hosted/customization.err.noAttributesAllowed");
	public static final AttributeValidationError UNKNOWN_ATTRIBUTES_FOR_TYPE = new AttributeValidationError("hosted/customization.err.unknownAttributeNamesForType");
	public static final AttributeValidationError INVALID_STYLE_READ_ONLY = new AttributeValidationError("hosted/customization.err.invalidStyleAttributeInReadOnlyField");

	private final String mErrorKey;
	/**
	 * The key is not checked here. It only takes effect in the ReplacementProblem, where the
	 * message arguments given by the caller are inserted.
	 */
	public AttributeValidationError(String errorKey) {
		mErrorKey = errorKey;
	}

	/**
	 * Returns the error as <code>ReplacementProblem</code> object. This object is used in case the replacement is
	 * corrupted and cannot therefore be processed.
	 *
	 * @param context
	 * 		used to distinguish between errors that occur while defining
	 * 		a replacement for a placeholder and those that are made when default values for the attributes are defined
	 * @param fieldName
	 * 		name of the field as defined by the user
	 * @param errorMessageArgs
	 * 		arguments that are inserted into the retrieved error message
	 * @return
	 */
	public PageBlockContentResolverBase.ReplacementProblem getReplacementProblem(
		AttributeValidationContext context,
		String fieldName,
		Object... errorMessageArgs){
		// Every call returns a new problem carrying the context, so errors from replacements and
		// from default definitions stay distinguishable.
		return new PageBlockContentResolverBase.ReplacementProblem(context,mErrorKey, fieldName, errorMessageArgs);
	}

}
