/*
 * Describes a form that owns customizable input controls: it lists them, builds a
 * CustomizableControlInfo for one control using the given resource bundles, and exposes its
 * default layout version. Change tracking comes from ChangeAware.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lui.hosted.model.CustomizableInputControl;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;

import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * form that contains customizable controls and their customization within
 *
 * @see com.mitevik.lui.hosted.model.CustomizableInputControl
 * @see com.mitevik.lui.hosted.subs.model.CustomizableControlInfo
 */
public interface CustomizableObjectForm extends ChangeAware
{
    public Iterator<CustomizableInputControl> getCustomizableControls();
    public CustomizableControlInfo getControlInfo(CustomizableInputControl bic, ResourceBundle bundle, ResourceBundle subscriberPagesBundle);
    public DefaultLayoutVersion getmDefaultLayoutVersion();
}
