/*
 * Decides which style attributes a textarea placeholder accepts, based on its input type and on
 * whether its disabled state can change. Read-only fields use the shared read-only set. Editable
 * ones use one of two sets that differ only in how classes are given: a single styleclass for a
 * fixed state, or separate disabledclass and enabledclass for a variable state.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class TextareaPlaceholderAttributeValidator extends AttributeValidator {

    /**
     * Used when the disabled state does not change, so one styleclass covers it.
     */
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_FIXED_DISABLED_STATE = new LinkedHashSet<CustomizableControlStyleAttributeBase> (EnumSet.of(
        // these ones are not used for the read-only state
        CustomizableControlStyleAttribute.cols, 
        CustomizableControlStyleAttribute.rows, 

        // single class for a fixed disabled state
        CustomizableControlStyleAttribute.styleclass,

        CustomizableControlStyleAttribute.styleid, 
        CustomizableControlStyleAttribute.emptyvalueplaceholdertext
    ));

    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_VARIABLE_DISABLED_STATE = new LinkedHashSet<CustomizableControlStyleAttributeBase> (EnumSet.of(
        // these ones are not used for the read-only state
        CustomizableControlStyleAttribute.cols, 
        CustomizableControlStyleAttribute.rows, 

        // separate classes for the disabled and the enabled state
        CustomizableControlStyleAttribute.disabledclass, 
        CustomizableControlStyleAttribute.enabledclass,
        
        CustomizableControlStyleAttribute.styleid, 
        CustomizableControlStyleAttribute.emptyvalueplaceholdertext
    ));

    /**
     * TextareaPlaceholderBase calls this with a null input type and a false variable state, which
     * makes getSupportedAttributes return the fixed-disabled-state set.
     */
    protected TextareaPlaceholderAttributeValidator(String aName, UserColumnInputType aInputType, boolean aDisabled, boolean aVariableDisabledState) {
        super(aName, aInputType, aDisabled, aVariableDisabledState);
    }

    public TextareaPlaceholderAttributeValidator(UserColumnDefinition mUserColumn) {
        super(mUserColumn);
    }

    public TextareaPlaceholderAttributeValidator(String aName) {

        super(aName);

    }

    @Override
    protected void initMembersForValidation() { }

    @Override
    protected EnumSet<CustomizableControlType> getAllowedTypes() {
        return null;
    }

    @Override
    public CustomizableControlType getDefaultType() {
        return null;
    }

    @Override
    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
        // The tests run in order: READ_ONLY wins even when the disabled state is variable. A null
        // input type falls through to the disabled-state test.
        if( mInputType == UserColumnInputType.READ_ONLY ) {
            return PropertyPlaceholderBase.ATTRIBUTES_FOR_READ_ONLY_VALUE;
        }else if( mVariableDisabledState ){
            return ATTRIBUTES_FOR_VARIABLE_DISABLED_STATE;
        }else{
            return ATTRIBUTES_FOR_FIXED_DISABLED_STATE;
        }
    }

    @Override
    protected void handleNotAllowedAttributes() {
        // Known styles outside the supported set are handled before the superclass handles the
        // rest.
        handleKnownButNotAllowedStyles();

        super.handleNotAllowedAttributes();
    }

}
