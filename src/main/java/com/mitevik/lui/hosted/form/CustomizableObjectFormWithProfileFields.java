package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.hosted.subs.model.ProfileFieldControlInfoBase;

import java.util.ResourceBundle;

/**
 * Form for a customizable object that also exposes profile fields. Display details are stored per
 * exposed field, and each field's control descriptor is built from the two resource bundles passed
 * in.
 */
public interface CustomizableObjectFormWithProfileFields
        extends CustomizableObjectForm, CustomizableObjectWithProfileFields {

    /**
     * Sets submitted values to the specified field.
     * 
     * @param exposedProfileField
     * @param profileFieldVisibility display details for the field
     */
    void setDisplayDetails(final ExposedProfileFieldBase exposedProfileField,
        final ZCustomizableControlDisplayDetails profileFieldVisibility);

    /**
     * Returns descriptor of the control for the specified field.
     * 
     * @param exposedProfileField field this info describes.
     * @param jspResources
     * @param generalResources
     */
    ProfileFieldControlInfoBase getControlInfo(final ExposedProfileFieldBase exposedProfileField,
        final ResourceBundle jspResources, final ResourceBundle generalResources);
}
