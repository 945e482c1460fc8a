/*
 * Builds one input control per ExposedListOption constant, in values() order, into the shared ALL
 * vector when the class loads. petrify is called only after every control is added. Each instance
 * exposes the option it wraps through a public final field.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.CustomizableInputControl;

public class ListOptionInputControl
    extends CustomizableInputControl
{
    public static final PetrifiableVector<CustomizableInputControl> ALL = new PetrifiableVector<>(CustomizableInputControl.class);

    static
    {
        for (ExposedListOption exposedListOption : ExposedListOption.values())
        {
            ALL.add(new ListOptionInputControl(exposedListOption));
        }

        ALL.petrify();
    }

    public final ExposedListOption mExposedListOption;

    public ListOptionInputControl(ExposedListOption exposedListOption)
    {
        mExposedListOption = exposedListOption;
    }
}
