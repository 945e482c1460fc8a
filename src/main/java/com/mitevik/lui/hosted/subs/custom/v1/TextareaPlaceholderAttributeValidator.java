/*
 * Validates a textarea placeholder's style attributes. Read-only columns get the inherited
 * read-only set. Other columns get cols and rows, plus either styleclass when the disabled state
 * is fixed or separate enabled and disabled classes when it varies. The three constructors take
 * their context from explicit values, a user column definition, or a list name. No control types
 * are declared, and nothing extra is initialised.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class TextareaPlaceholderAttributeValidator extends AttributeValidator
{
    /**
     * These sets are shared static instances returned directly by `getSupportedAttributes`, so
     * callers must not modify them. Insertion order follows the enum declaration.
     */
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_FIXED_DISABLED_STATE =
            new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.cols,
                                                                                CustomizableControlStyleAttribute.rows,
                                                                                CustomizableControlStyleAttribute.styleclass));
    private static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_VARIABLE_DISABLED_STATE =
            new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.cols,
                                                                                CustomizableControlStyleAttribute.rows,
                                                                                CustomizableControlStyleAttribute.disabledclass,
                                                                                CustomizableControlStyleAttribute.enabledclass));

    protected TextareaPlaceholderAttributeValidator(String errorContext, UserColumnInputType inputType, boolean disabled, boolean variableDisabledState)
    {
        super(errorContext, inputType, disabled, variableDisabledState);
    }

    public TextareaPlaceholderAttributeValidator(UserColumnDefinition userColumnDefinition)
    {
        super(userColumnDefinition);
    }

    public TextareaPlaceholderAttributeValidator(String listName)
    {
        super(listName);
    }

    protected void initMembersForValidation()
    {
    }

    protected EnumSet<CustomizableControlType> getAllowedTypes()
    {
        return null;
    }

    public CustomizableControlType getDefaultType()
    {
        return null;
    }

    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
    {
        // With the null input type and false variable state passed by `TextareaPlaceholder`, this
        // returns the fixed-state set {cols, rows, styleclass}.
        if(mInputType == UserColumnInputType.READ_ONLY)
            return PropertyPlaceholderBase.ATTRIBUTES_FOR_READ_ONLY_VALUE;
        else
            return mVariableDisabledState ? ATTRIBUTES_FOR_VARIABLE_DISABLED_STATE : ATTRIBUTES_FOR_FIXED_DISABLED_STATE;
    }

    protected void handleNotAllowedAttributes()
    {
        // Known style attributes that are not allowed are handled first, then the base handling
        // runs.
        handleKnownButNotAllowedStyles();
        super.handleNotAllowedAttributes();
    }
}
