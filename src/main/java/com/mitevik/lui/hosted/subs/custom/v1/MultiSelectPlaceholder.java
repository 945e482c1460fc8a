/*
 * Placeholder for a multi-value selection control, rendered either as a multi-select list or as a
 * checkbox grid. defineReplacement falls back to the default attribute string when no attributes
 * are given and reads the control type from the attributes. It then builds a
 * MultiSelectionDescriptor whose dynamic placeholder becomes the replacement, with the selection
 * values taken from a request attribute. Static helpers give the default attribute map for each
 * type and the set of style attributes each variant supports, filtered for the default-style GUI.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.servlet.http.HttpServletRequest;

public class MultiSelectPlaceholder
    extends SelectionTypePropertyPlaceholder
{
    ///////////////////
    //
    // constants
    //
    ///////////////////

    public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.list;

    /**
     * A string because it goes straight into the attribute map. getSystemDefaultAttributes adds it
     * only for the list type.
     */
    protected static final String DEFAULT_MAX_ROWS = "6"; /*NON-NLS*/

    /**
     * The two types a multi-select placeholder can take. defineReplacement itself treats every
     * type other than checkboxgrid as a list.
     */
    public static final EnumSet<CustomizableControlType> ALLOWED_TYPES =
        EnumSet.of(
            CustomizableControlType.list,
            CustomizableControlType.checkboxgrid
        );

    /**
     * The LinkedHashSet keeps the EnumSet's iteration order, which follows the enum's declaration
     * order and not necessarily the order written here.
     */
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_CHECKBOX_GRID =
        new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.order,
            CustomizableControlStyleAttribute.maxrows,
            CustomizableControlStyleAttribute.maxcols,
            CustomizableControlStyleAttribute.rowsandcols,
            CustomizableControlStyleAttribute.tablestyleclass,
            CustomizableControlStyleAttribute.rowstyleclass,
            CustomizableControlStyleAttribute.evenrowstyleclass,
            CustomizableControlStyleAttribute.oddrowstyleclass,
            CustomizableControlStyleAttribute.cellstyleclass
        ));

    /**
     * List attributes when the disabled state is fixed, with a single style class.
     */
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_MULTI_SELECT_LIST_WITH_FIXED_DISABLED_STATE =
        new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.maxrows,
            CustomizableControlStyleAttribute.styleclass
        ));
    /**
     * List attributes when the disabled state can vary, with separate disabled and enabled classes
     * instead of one style class.
     */
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_MULTI_SELECT_LIST_WITH_VARIABLE_DISABLED_STATE =
        new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.maxrows,
            CustomizableControlStyleAttribute.disabledclass,
            CustomizableControlStyleAttribute.enabledclass
        ));


    ///////////////////
    //
    // constructors
    //
    ///////////////////

    public MultiSelectPlaceholder(
        String aName,
        String aDescriptionKey,
        String aProperty,
        String aForm,
        boolean aRequired,
        boolean aVariableDisabledState,
        String aForceValueAttr,
        boolean aExplicitlyDisabledProperty,
        UserColumnInputType aInputType,
        String aDefaultAttributes,
        String aAttrName,
        boolean aDraftBlockContentResolverNeeded,
        BlockTagBase aBlockTag
    )
        {
        // The superclass takes these arguments in a different order than this constructor. The
        // force-value attribute, disabled property and input type come before the required and
        // variable-disabled flags, and the attribute name comes before the default attributes. Any
        // reordering of either parameter list must keep the two aligned.
        super(
            aName,
            aDescriptionKey,
            aProperty,
            aForm,
            aForceValueAttr,
            aExplicitlyDisabledProperty,
            aInputType,
            aRequired,
            aVariableDisabledState,
            aAttrName,
            aDefaultAttributes,
            aDraftBlockContentResolverNeeded,
            aBlockTag
        );
        }


    ///////////////////
    //
    // protected methods
    //
    ///////////////////

    @Override
    protected AttributeValidatorBase createAttributeValidator()
    {
        // Each placeholder gets its own validator, configured with its name, input type and both
        // disabled settings.
        return new MultiSelectPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
    }

    @Override
    protected BlockContentBase defineReplacement(
        ParsedAttributesBase aAttributes,
        PageBlockContentResolverBase aPageBlockContentResolver,
        PlaceholderBase aTargetPlaceholder,
        String aFullPropertyName,
        boolean aFinalVersionResolver,
        PlaceholderContainerTag aContainerTag,
        ListContainer aListContainer,
        CustomizationInfoProvider aProvider,
        HttpServletRequest aRequest,
        boolean aIgnoreSubscriberOverridesServerSide,
        CustomizationId aCustomizationId)
        throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException
    {
        try
        {
            // When the placeholder is used without attributes, the default attribute string is
            // parsed instead, so the type and style settings come from it.
            if (aAttributes.isEmpty())
            {
                aAttributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
            }
        }
        catch (AttributeValidationException e)
        {
            // A malformed default attribute string becomes a replacement failure carrying the
            // validation errors.
            throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
        }

        // DEFAULT_TYPE is the fallback given to safeValueOf for the type attribute. For example,
        // type "checkboxgrid" takes the grid path and type "list" takes the list path.
        final CustomizableControlType type = Util.safeValueOf(CustomizableControlType.class, aAttributes.get(CustomizableControlStyleAttribute.type), DEFAULT_TYPE);
        // Only checkboxgrid takes the grid path. List and any other parsed type go to the
        // multi-select list below.
        if (type == CustomizableControlType.checkboxgrid)
        {
            // The selection values come from the request attribute named mAttrName. If that
            // attribute is absent, null is passed through.
            return
                getBlockContentForCheckboxGrid(
                    aAttributes,
                    (SelectionValuesProducer)aRequest.getAttribute(mAttrName));
        }

        return
            getBlockContentForMultiSelectionList(
                aAttributes,
                (SelectionValuesProducer)aRequest.getAttribute(mAttrName));
    }


    ///////////////////
    //
    // public methods
    //
    ///////////////////

    public BlockContentBase getBlockContentForMultiSelectionList(
        ParsedAttributesBase aParsedAttributes,
        SelectionValuesProducer aUserLegalonValuesProducer)
        throws InternalServerException
    {
        // A property is required unless the placeholder is disabled. This is checked only when
        // assertions are enabled.
        assert mProperty != null || mDisabled;

        MultiSelectionDescriptor descriptor = new MultiSelectionDescriptor(
            mProperty,
            mForm,
            mForceValueAttr,
            aParsedAttributes,
            mDisabled,
            aUserLegalonValuesProducer);

        // This method and the grid method differ only in this flag: false here, true for the grid.
        return
            new BlockContent(
                descriptor.getDynamicPlaceholder(false)
            );
    }

    public BlockContentBase getBlockContentForCheckboxGrid(
        ParsedAttributesBase aParsedAttributes,
        SelectionValuesProducer aUserLegalonValuesProducer)
        throws InternalServerException
    {
        assert mProperty != null || mDisabled;

        MultiSelectionDescriptor descriptor = new MultiSelectionDescriptor(
            mProperty,
            mForm,
            mForceValueAttr,
            aParsedAttributes,
            mDisabled,
            aUserLegalonValuesProducer);

        return
            new BlockContent(
                descriptor.getDynamicPlaceholder(true)
            );
    }

    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes()
    {
        // Shorthand for the DEFAULT_TYPE map.
        return getSystemDefaultAttributes(null);
    }

    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(CustomizableControlType aType)
    {
        // Null means DEFAULT_TYPE, so both overloads return the same map when no type is given.
        if (aType == null)
        {
            aType = DEFAULT_TYPE;
        }

        // Example: for list, the map holds type "list" (via toString), maxrows "6" and
        // disabledclass with its language-independent default. For checkboxgrid, it holds type,
        // disabledclass and order from DEFAULT_GRID_ORDER, but no maxrows.
        HashMap<CustomizableControlStyleAttributeBase, String> map = new HashMap<>();
        map.put(CustomizableControlStyleAttribute.type, aType.toString());
        if (aType == CustomizableControlType.list)
        {
            map.put(CustomizableControlStyleAttribute.maxrows, DEFAULT_MAX_ROWS);
        }
        map.put(CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault);
        if (aType == CustomizableControlType.checkboxgrid)
        {
            map.put(CustomizableControlStyleAttribute.order, DEFAULT_GRID_ORDER.toString());
        }

        // A new map is built on every call, so callers may change it.
        return map;
    }

    public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(
        CustomizableControlType aType,
        boolean aVariableDisabledState,
        boolean aDefaultStyleAttributesGui)
    {
        // work on a copy so that the shared constant sets are not modified
        final HashSet<CustomizableControlStyleAttributeBase> set;
        // Checkbox grid takes precedence regardless of aVariableDisabledState. For lists, the flag
        // picks between the disabled/enabled class pair and the single style class.
        if (aType == CustomizableControlType.checkboxgrid)
        {
            set = new LinkedHashSet<>(ATTRIBUTES_FOR_CHECKBOX_GRID);
        }
        else if(aVariableDisabledState)
        {
            set = new LinkedHashSet<>(ATTRIBUTES_FOR_MULTI_SELECT_LIST_WITH_VARIABLE_DISABLED_STATE);
        }
        else
        {
            set = new LinkedHashSet<>(ATTRIBUTES_FOR_MULTI_SELECT_LIST_WITH_FIXED_DISABLED_STATE);
        }
        // Outside the default-style GUI, attributes flagged as GUI-only are removed, and removing
        // one that is not in the set changes nothing. With aDefaultStyleAttributesGui true, the
        // loop leaves the set as copied.
        for (CustomizableControlStyleAttribute sa : CustomizableControlStyleAttribute.values())
        {
            if (!aDefaultStyleAttributesGui)
            {
                if(sa.mOnlyForDefaultStyleAttributesGUI)
                {
                    set.remove(sa);
                }
            }
        }
        return set;
    }


}
