/*
 * Validates style attributes for a topics selection control, which can be a list or a checkbox
 * grid and defaults to the grid. It builds on the selection-type validator base: othertopictext is
 * added to whatever the base marks as required. After the base initialization runs, the chosen
 * type is mapped to a grid or list display type. The supported attributes are a copy of a shared
 * per-type set, with attributes flagged for the default-style GUI removed unless showAll is set.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class TopicsControlAttributeValidator extends SelectionTypePropertyPlaceholderAttributeValidator
{
    /**
     * The only two types this control may take; getAllowedTypes returns this shared set.
     */
    public final static EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(
        CustomizableControlType.list,
        CustomizableControlType.checkboxgrid
        );

    protected TopicsControlAttributeValidator() {
        super(null, UserColumnInputType.OPTIONAL, false, false);
    }

    @Override
    protected EnumSet<CustomizableControlType> getAllowedTypes() {
        return ALLOWED_TYPES;
    }

    @Override
    public CustomizableControlType getDefaultType() {
        return CustomizableControlType.checkboxgrid;
    }

    @Override
    protected boolean isAttributeRequired(CustomizableControlStyleAttributeBase attr) {
        // othertopictext is required whatever the base class decides; every other attribute falls
        // through to the base rule.
        return (attr == CustomizableControlStyleAttribute.othertopictext || super.isAttributeRequired(attr));
    }
    
    @Override
    protected void initMembersForValidation() throws AttributeValidationException {
        // The base initialization runs before the display type is chosen from mType; any type
        // other than checkboxgrid, list included, maps to LIST.
        super.initMembersForValidation();
        
        if (mType == CustomizableControlType.checkboxgrid) {
            mDisplayType = DisplayType.GRID;
        } else {
            mDisplayType = DisplayType.LIST;
        }
    }
    
    @Override
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
        // The instance form uses the validated mType and never includes the GUI-only attributes.
        return getSupportedAttributes(mType, false);
    }
    
    /**
     * Example: for type list with showAll false, the result is the multi-select list set minus
     * each attribute whose mOnlyForDefaultStyleAttributesGUI flag is set; any other type, null
     * included, starts from the checkbox grid set.
     */
    public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(CustomizableControlType type, boolean showAll) {
        HashSet<CustomizableControlStyleAttributeBase> res;
        
        // work on a copy so the shared attribute sets are not modified
        if (type == CustomizableControlType.list) {
            res = new HashSet<CustomizableControlStyleAttributeBase>(ExposedListOption.ATTRIBUTES_FOR_TOPICS_MULTI_SELECT_LIST);
        } else {
            res = new HashSet<CustomizableControlStyleAttributeBase>(ExposedListOption.ATTRIBUTES_FOR_TOPICS_CHECKBOX_GRID);
        }

        // With showAll true nothing is removed, so the full copy is returned; removing an
        // attribute that is not in the set has no effect.
        for (CustomizableControlStyleAttribute attr: CustomizableControlStyleAttribute.values()) {
            if (!showAll && attr.mOnlyForDefaultStyleAttributesGUI) {
                res.remove(attr);
            }
        }

        return res;
    }
}
