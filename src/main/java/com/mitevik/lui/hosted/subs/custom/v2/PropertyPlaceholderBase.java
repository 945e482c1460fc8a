/*
 * Abstract base for placeholders bound to a form property. It holds the form and property names,
 * the input type, the disabled state, the default attributes, and the empty-value and autocomplete
 * texts given at construction. Its static helpers read integer and string attributes with fallback
 * defaults and pick the enabled or disabled style class. They also append an error marker to an
 * HTML builder, either as a table cell or as a div.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

/**
====================================================================================

	Base for property placeholders

====================================================================================
*/
public abstract class PropertyPlaceholderBase extends CustomPlaceholderBase
{
	protected final String mProperty;
	protected final String mForm;
	protected final UserColumnInputType mInputType;

	protected String mEmptyValuePlaceholderText;
	protected String mAutoCompleteAttribute;

	protected final boolean mVariableDisabledState;
	protected final boolean mDisabled;
	protected final String mDefaultAttributes;

    public static final String PROFILE_FIELD_NAME_PREFIX = "profile";

	public static final String FORCE_VALUE_ATTRIBUTE_SUFFIX = "#forceValue";

	public static final String DEFAULT_TEXT_SIZE = "60";

	public static final String DEFAULT_NUMBER_SIZE = "10";


    /**
     * Returns defaultValue when the map is null, the name is absent or the text does not parse as
     * an int; for example "12" gives 12, while "12px" gives defaultValue.
     */
    public static int getIntAttribute( Map<String, String> attrs, String name, int defaultValue )
	{
        String strValue = attrs == null ? null : attrs.get( name );
        int intValue = defaultValue;

        if ( strValue != null )
        {
            try
            {
            	intValue = Integer.parseInt( strValue );
            }
            catch (NumberFormatException ignored )
            { // ignored
            }
        }

        return intValue;
    }

    public static String getStringAttribute( ParsedAttributesBase attrs, CustomizableControlStyleAttribute attr, String defaultValue )
	{
        // A null attribute set and a missing attribute both fall back to defaultValue, which may
        // itself be null.
        String strValue = attrs == null ? null : attrs.get( attr );
        if ( strValue == null )
        {
        	strValue = defaultValue;
        }
        return strValue;
    }

    /**
     * Picks disabledclass or enabledclass by the flag and falls back to styleclass when that one
     * is unset; for example, disabled with only styleclass "x" set gives "x".
     */
    public static String getStyleClass( ParsedAttributesBase parsedAttrs, boolean disabled )
	{
		CustomizableControlStyleAttribute attribute = disabled ? CustomizableControlStyleAttribute.disabledclass : CustomizableControlStyleAttribute.enabledclass;
		String defaultValue = parsedAttrs == null ? null : parsedAttrs.get( CustomizableControlStyleAttribute.styleclass );
		return PropertyPlaceholderBase.getStringAttribute( parsedAttrs, attribute, defaultValue );
	}

	/**
	 * Lists only styleclass; the linked set keeps insertion order for iteration.
	 */
	protected static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_READ_ONLY_VALUE = new LinkedHashSet<CustomizableControlStyleAttributeBase>(
			EnumSet.of(
					CustomizableControlStyleAttribute.styleclass
			)
	);

	protected PropertyPlaceholderBase( String name, String form, String property, boolean placeholderRequired, UserColumnInputType inputType, boolean disabled, String emptyValuePlaceholderText, String autoCompleteAttribute, boolean variableDisabledState, String defaultAttributes, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag )
	{
		// Property placeholders are always passed to the parent as non-optional.
		super( name, false, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag );

		mForm = form;
		mProperty = property;
		mInputType = inputType;
		mDisabled = disabled;
		mVariableDisabledState = variableDisabledState;
		mDefaultAttributes = defaultAttributes;
		mEmptyValuePlaceholderText = emptyValuePlaceholderText;
		mAutoCompleteAttribute = autoCompleteAttribute;
	}

	/**
	 * errorEntry takes precedence and is turned into an "#errors:" block tag; text is used only
	 * when errorEntry is null, and nothing is appended when both are null.
	 */
	public static void appendErrorFieldMarker( final StringBuilder html, final boolean edit, String errorEntry, String text )
	{
		if ( errorEntry != null )
		{
			appendErrorFieldMarker( edit, html, BlockTagBase.create( "#errors:", errorEntry ) );
		}
		else if ( text != null )
		{
			appendErrorFieldMarker( edit, html, text );
		}
	}

	/**
	 * Edit mode wraps the marker in a nowrap table cell, other modes in an outer div; for example,
	 * edit with text "X" appends "<td nowrap>", a space, the error span holding "X", then "</td>".
	 */
	private static void appendErrorFieldMarker( final boolean edit, final StringBuilder html, String text )
	{
		if ( edit )
		{
			html.append( "<td nowrap>" );
		}

		html.append( ' ' );

		if ( ! edit )
		{
			html.append( "<div class='mitevik_lma_errorMarkerOuter'>" );
		}
		html.append( "\t<span class=\"mitevik_lma_error\">" );
		html.append( text );
		html.append( "\t</span>" );

		if ( ! edit )
		{
			html.append( "</div>" );
		}

		if ( edit )
		{
			html.append( "</td>" );
		}
	}

	/**
	 * Uses the disabled state fixed at construction.
	 */
	protected String getStyleClass( ParsedAttributesBase parsedAttrs )
	{
		return getStyleClass( parsedAttrs, mDisabled );
	}
}
