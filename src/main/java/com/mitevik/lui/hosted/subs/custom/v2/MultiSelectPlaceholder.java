/*
 * Defines a multi-selection placeholder whose control is either a list or a checkbox grid, with
 * list as the default. The constructor only forwards its arguments to
 * SelectionTypePropertyPlaceholder, and validation is delegated to
 * MultiSelectPlaceholderAttributeValidator. That validator reads ALLOWED_TYPES, DEFAULT_TYPE and
 * getSupportedAttributes from here. The static helpers give the default style attribute values and
 * the supported attribute set for each control type. Block replacement through defineReplacement
 * always throws.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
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
    public MultiSelectPlaceholder(String aName,
                                  String aDisplayName,
                                  String aDescription,
                                  boolean aDoEvaluateBlockTagAttributesForPreview,
                                  boolean aDisabled,
                                  String aDefaultText,
                                  boolean aRequired,
                                  UserColumnInputType aInputType,
                                  String aDependentSelectionListName,
                                  String aColor,
                                  boolean aActive,
                                  BlockTagBase content)
    {
        // The superclass takes these in a different order than this constructor. Default text,
        // required flag and input type come before the preview and disabled flags, and color comes
        // before the dependent selection list name.
        super(aName,
                aDisplayName,
                aDescription,
                aDefaultText,
                aRequired,
                aInputType,
                aDoEvaluateBlockTagAttributesForPreview,
                aDisabled,
                aColor,
                aDependentSelectionListName,
                aActive,
                content);
    }

    @Override
    protected AttributeValidatorBase createAttributeValidator()
    {
        // Besides the fields set by the constructor, the validator also gets the inherited
        // mVariableDisabledState.
        return new MultiSelectPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
    }

    public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.list;

    /**
     * The only control types the validator accepts for this placeholder.
     */
    public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(CustomizableControlType.list, CustomizableControlType.checkboxgrid);

    /**
     * Kept as a string because the default-attribute map holds string values. It is applied only
     * to the list type.
     */
    protected static final String DEFAULT_MAX_ROWS = "6";
    /**
     * Ordered set of style attributes a checkbox grid supports. getSupportedAttributes copies it
     * before removing entries, so those removals never change this set.
     */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_CHECKBOX_GRID = new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.responsivecols,
            CustomizableControlStyleAttribute.tablestyleclass,
            CustomizableControlStyleAttribute.rowstyleclass,
            CustomizableControlStyleAttribute.cellstyleclass));

    /**
     * Style attributes a multi-select list supports. They differ from the grid set by using
     * maxrows and styleclass instead of the column and table classes.
     */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_MULTI_SELECT_LIST = new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.maxrows,
            CustomizableControlStyleAttribute.styleclass));

    @Override
    protected BlockContent defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase blockContentResolver, PlaceholderBase placeholder, String siteName, boolean isDefaultSite, PlaceholderContainerTag pageTag, ListContainer listContainer, CustomizationInfoProvider customizationInfoProvider, HttpServletRequest request, boolean preview, CustomizationId listCustomizationId)
            throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException
    {
        // Always throws UnsupportedOperationException, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes()
    {
        // Passing null selects DEFAULT_TYPE in the overload below.
        return getSystemDefaultAttributes(null);
    }

    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(CustomizableControlType aType)
    {
        // Example: null or list gives type "list", maxrows "6" and disabledclass. Checkboxgrid
        // gives only type "checkboxgrid" and disabledclass.
        CustomizableControlType type = aType;
        if (type == null)
        {
            type = DEFAULT_TYPE;
        }

        HashMap<CustomizableControlStyleAttributeBase, String> returnValue = new HashMap<>();
        returnValue.put(CustomizableControlStyleAttribute.type, type.toString());
        if (type == CustomizableControlType.list)
        {
            returnValue.put(CustomizableControlStyleAttribute.maxrows, DEFAULT_MAX_ROWS);
        }
        returnValue.put(CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault);

        return returnValue;
    }

    public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(CustomizableControlType aType, boolean aHaveGUIToDisplayAdvancedAttributes)
    {
        // Any type other than checkboxgrid, including null, gets a copy of the list attribute set.
        HashSet<CustomizableControlStyleAttributeBase> returnValue = new LinkedHashSet<CustomizableControlStyleAttributeBase>(aType == CustomizableControlType.checkboxgrid
                ? ATTRIBUTES_FOR_CHECKBOX_GRID
                : ATTRIBUTES_FOR_MULTI_SELECT_LIST);
        for(CustomizableControlStyleAttribute csa : CustomizableControlStyleAttribute.values())
        {
            // Without a GUI for advanced attributes, every attribute flagged
            // mOnlyForDefaultStyleAttributesGUI is dropped. Removing one that is not in the set
            // changes nothing.
            if( ! aHaveGUIToDisplayAdvancedAttributes && csa.mOnlyForDefaultStyleAttributesGUI )
            {
                returnValue.remove(csa);
            }
        }
        return returnValue;
    }
}
