/*
 * Extends the customizable-form contract to list options. An implementation can build control info
 * for an exposed list option and attach display details to one, in addition to the members
 * inherited from both parent interfaces.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.CustomizableObjectWithListOptions;
import com.mitevik.lui.hosted.model.ListOptionControlInfoBase;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;

import java.util.ResourceBundle;

public interface CustomizableObjectFormWithListOptions extends CustomizableObjectForm, CustomizableObjectWithListOptions {
    void setDisplayDetails(
            ExposedListOptionBase listOption,
            ZCustomizableControlDisplayDetails zCustomizableControlDisplayDetails);
    /**
     * Overloads the inherited getControlInfo, which takes a control, with a version keyed by a
     * list option that returns list-option control info.
     */
    ListOptionControlInfoBase getControlInfo(
            ExposedListOptionBase attr,
            ResourceBundle bundle,
            ResourceBundle subscriberPagesBundle);
    boolean isIndexAvailable();
}
