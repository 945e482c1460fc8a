/*
 * Provides an input control for every exposed list option except topics, collected once into the
 * static ALL vector when the class loads; each control just records its option.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.CustomizableInputControl;

public class ListOptionInputControl
    extends CustomizableInputControl
{
    //
    //
    // Members
    //
    //
    public final ExposedListOption mExposedListOption;

    

    //
    //
    // Statics
    //
    //
    public final static PetrifiableVector<CustomizableInputControl> ALL = 
        new PetrifiableVector<CustomizableInputControl>(CustomizableInputControl.class); 

    /**
     * Runs at class load: one control is added per ExposedListOption in values() order, topics are
     * skipped, and ALL is petrified only after the loop has added every entry.
     */
    static 
    {
        //
        // Initialize static ALL
        //
        for (ExposedListOption exposedListOption : ExposedListOption.values())
        {
            if (!exposedListOption.isTopics())
            {
                ALL.add(new ListOptionInputControl(exposedListOption));
            }
        }
        
        ALL.petrify();
    }

    
    
    //
    //
    // Constructors
    //
    //
    public ListOptionInputControl(ExposedListOption exposedListOption)
    {
        mExposedListOption = exposedListOption;
    }
}
