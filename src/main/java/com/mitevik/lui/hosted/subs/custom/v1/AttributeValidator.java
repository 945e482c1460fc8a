/*
 * Validates the style attribute lists of V1 customizable placeholders and column default
 * attributes, building on a base validator that supplies parsing, error collection and the
 * parsed-attribute state. initMembersForValidation resolves the control type through initType,
 * which parses at most once and checks the type against the subclass's allowed set, falling back
 * to its default type. The remaining overrides shape error messages and value checks: only size
 * gets a value check, and no attribute is reported as required. handleKnownButNotAllowedStyles
 * strips class-based style attributes and records one error whose message depends on the field's
 * read-only or disabled state.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeResolverBase;
import com.mitevik.lui.hosted.subs.model.AttributeValidationError;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.EnumSet;
import java.util.ResourceBundle;

/**
 * Base class for placeholders' attribute validators
 */
abstract
public class AttributeValidator
	extends AttributeValidatorBase
	{

	public enum Context
		{
		DEFINE_REPLACEMENT,
		DEFINE_DEFAULT_ATTRIBUTES
		}

	/**
	 * These three errors differ only by the field's enabled state; handleKnownButNotAllowedStyles
	 * picks one of them.
	 */
	private static final AttributeValidationError INVALID_STYLE_IN_VARIABLE_DISABLED_FIELD
		= new AttributeValidationError( "hosted/customization.err.invalidStyleAttributeInVariableDisabledInPlaceholder" );

	private static final AttributeValidationError INVALID_STYLE_IN_ALWAYS_DISABLED_FIELD
		= new AttributeValidationError( "hosted/customization.err.invalidStyleAttributeInAlwaysDisabledInPlaceholder" );

	private static final AttributeValidationError INVALID_STYLE_IN_ALWAYS_ENABLED_FIELD
		= new AttributeValidationError( "hosted/customization.err.invalidStyleAttributeInAlwaysEnabledInPlaceholder" );

/**
 * Creates new attribute validator for columns' default attributes overriding redefined by end user
 *
 * @param	columnDef Column definition whose redefined default attributes have to be validated
 */
	protected AttributeValidator( UserColumnDefinition columnDef )
		{
		// Column defaults are validated with the column's own name and input type, as never
		// disabled, and with blank values allowed.
		this( columnDef.getmName(), columnDef.getmInputType(), false, true );
		}

/**
 * Creates new attribute validator
 *
 * @param	placeholderName		Placeholder's name
 * @param	inputType			Placeholder's input type
 * @param	disabled			Pass true if placeholder is disabled, false otherwise
 * @param	allowBlankValues	Pass true if blank values are allowed
 */
	protected AttributeValidator( String placeholderName, UserColumnInputType inputType, boolean disabled, boolean allowBlankValues )
		{
		// The base constructor takes the same values in a different order, so check the argument
		// order when changing this call.
		super( inputType, allowBlankValues, disabled, placeholderName );
		}

/**
 * Creates new attribute validator for validation of static and/or dynamic placeholders
 *
 * @param	placeholderName Placeholder's name
 */
	protected AttributeValidator( String placeholderName )
		{
		// Static and dynamic placeholders are treated as REQUIRED input, enabled, with blank
		// values allowed.
		this( placeholderName, UserColumnInputType.REQUIRED, false, true );
		}

	@Override
	protected AttributeResolverBase createResolver()
		{
		return new AttributeResolver();
		}

	@Override
	public boolean isShownWithPleaseSelectOption( final UserColumnDefinition columnDef, final String attributesValue )
		throws AttributeValidationException
		{
		// The given value is parsed together with the column's default attributes.
		ParsedAttributesBase parsedAttributes = parseAttributeList( attributesValue, columnDef.getmDefaultAttributes(), true );

		// CheckboxPlaceholder.DEFAULT_TYPE is passed as the fallback when the list has no usable
		// type value.
		CustomizableControlType type = Util.safeValueOf( CustomizableControlType.class, parsedAttributes.get( CustomizableControlStyleAttribute.type ), CheckboxPlaceholder.DEFAULT_TYPE );

		// The result is true only for a dropdown whose list sets the SELECT option's label
		// attribute; a list with type="dropdown" and no such label gives false.
		return type == CustomizableControlType.dropdown
			&& parsedAttributes.get( CheckboxPlaceholder.Option.SELECT.mLabelAttribute ) != null;
		}

	@Override
	protected boolean isAttributeRequired( final CustomizableControlStyleAttributeBase attribute )
		{
		// Returning false means the base never reports an attribute as missing for being required.
		return false;
		}

	@Override
	protected void initMembersForValidation()
		throws AttributeValidationException
		{
		// Passing null relies on mParsedAttributes already being set, because initType only parses
		// when it is still null.
		initType( null );
		}

	@Override
	protected void addMissingAttributeForTypeError( final CustomizableControlStyleAttributeBase attribute, final ResourceBundle bundle )
		{
		ZTypeAndAttributeText typeAndAttributeText = new ZTypeAndAttributeText( bundle, attribute );
		// The error message gets the localized text of both the type and the attribute.
		addError( AttributeValidationError.MISSING_ATTRIBUTE_FOR_TYPE, typeAndAttributeText.mTypeText, typeAndAttributeText.mAttributeText );
		}

	@Override
	protected void addUnknownAttributeForTypeError( StringBuilder unknownAttributesNames, StringBuilder allowedAttributesForType )
		{
		// The first argument renders as type="<current type>", for example type="dropdown", so
		// mType must already be set by initType.
		addError( AttributeValidationError.UNKNOWN_ATTRIBUTES_FOR_TYPE, CustomizableControlStyleAttribute.type + "=\"" + mType.toString() + "\"", unknownAttributesNames.toString(), allowedAttributesForType.toString() );
		}

	@Override
	protected void validateValue( final CustomizableControlStyleAttributeBase attribute, final String value, final ResourceBundle bundle )
		{
		// Only size is value-checked, and it must be a positive integer; all other values are
		// accepted as they are.
		if( attribute == CustomizableControlStyleAttribute.size )
			{
			validatePositiveIntValue( attribute, value, bundle );
			}
		}

/**
 * Initializes type
 *
 * @param	attributeList	Attribute list whose type has to be used
 *
 * @throws	AttributeValidationException Thrown if type is invalid
 */
	protected void initType( String attributeList )
		throws AttributeValidationException
		{
		// Attributes that were parsed earlier are reused, and in that case attributeList is
		// ignored.
		if( mParsedAttributes == null )
			{
			mParsedAttributes = parseAttributes( attributeList, DefaultLayoutVersion.V1 );
			}

		String type = mParsedAttributes.get( CustomizableControlStyleAttribute.type );

		if( type != null )
			{
			mType = Util.safeValueOf( CustomizableControlType.class, type );
			EnumSet<CustomizableControlType> allowedTypes = getAllowedTypes();
			// A type outside the allowed set stops validation with an ILLEGAL_VALUE error listing
			// the allowed types, separated by commas and quoted.
			if( !allowedTypes.contains( mType ) )
				{
				throw new AttributeValidationException( mValidationContext, AttributeValidationError.ILLEGAL_VALUE.getReplacementProblem( mValidationContext, mName, CustomizableControlStyleAttribute.type, type, Util.collectionToSeparatedList( allowedTypes, ", ", "\"" ) ) );
				}
			}
		else
			{
			// With no type attribute, the subclass's default type applies.
			mType = getDefaultType();
			}
		}

/**
 * Processes style attributes expressed with predefined styles
 */
	protected void handleKnownButNotAllowedStyles()
		{
		// An empty list has nothing to strip or report.
		if( mParsedAttributes.isEmpty() )
			{
			return;
			}

		boolean issueErrorAboutToIgnore = false;
		// All three attributes are removed whatever happens, so none of them reaches later checks;
		// the flag only records that at least one was present.
		if( mParsedAttributes.getAndRemove( CustomizableControlStyleAttribute.styleclass ) != null )
			{
			issueErrorAboutToIgnore = true;
			}

		if( mParsedAttributes.getAndRemove( CustomizableControlStyleAttribute.enabledclass ) != null )
			{
			issueErrorAboutToIgnore = true;
			}

		if( mParsedAttributes.getAndRemove( CustomizableControlStyleAttribute.disabledclass ) != null )
			{
			issueErrorAboutToIgnore = true;
			}

		if( !issueErrorAboutToIgnore )
			{
			return;
			}

		// Read-only takes precedence, then variable disabled state, then always disabled; a
		// disabled field with variable disabled state gets the variable-disabled message.
		AttributeValidationError error;
		if( mInputType == UserColumnInputType.READ_ONLY )
			{
			error = AttributeValidationError.INVALID_STYLE_READ_ONLY;
			}
		else if( mVariableDisabledState )
			{
			error = INVALID_STYLE_IN_VARIABLE_DISABLED_FIELD;
			}
		else if( mDisabled )
			{
			error = INVALID_STYLE_IN_ALWAYS_DISABLED_FIELD;
			}
		else
			{
			error = INVALID_STYLE_IN_ALWAYS_ENABLED_FIELD;
			}

		// One error is recorded however many of the attributes were removed, and it names all
		// three.
		addError( error, CustomizableControlStyleAttribute.styleclass.toString(), CustomizableControlStyleAttribute.disabledclass.toString(), CustomizableControlStyleAttribute.enabledclass.toString() );
		}
	}
