/*
 * Holds the control settings for one exposed list option and supplies its system default style
 * attributes. The constructor hands the option to the base class, then calls
 * getSystemDefaultAttributesForType twice. The first call uses the current control type and its
 * result is stored as the defaults. The second passes no type, and the type attribute it returns
 * becomes the system default control type. The override picks the defaults by option kind: topics
 * are built here, the other known kinds are delegated to the matching placeholder class, and any
 * other kind fails with an Error.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.ListOptionControlInfoBase;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.HashMap;
import java.util.ResourceBundle;

public class ListOptionControlInfo 
    extends ListOptionControlInfoBase 
{
    //
    //
    // Constructor
    //
    //
    public ListOptionControlInfo(
        ExposedListOptionBase exposedListOption,
        String mailingListOptionName, 
        ZCustomizableControlDisplayDetails existingDetails, 
        ResourceBundle bundle, 
        boolean hasPendingChanges)
    {
        super(
            exposedListOption,
            mailingListOptionName, 
            exposedListOption.getAdminDescriptionResourceKey(), 
            existingDetails, 
            bundle, 
            /* isEmailTagOff */ false,
            /* defaultSizeOff */ false,
            /*appendTextBarToDefining*/ false,
            hasPendingChanges);
        
        //
        // Initialize system defaults
        //
        mSystemDefaultAttributeValues = 
            getSystemDefaultAttributesForType(
                getCustomControlType(), 
                bundle, 
                /*forCurrentsettings*/ true);
        
        // Passing null asks for the defaults with no control type chosen; for topics this falls
        // back to checkboxgrid, so the type read below becomes checkboxgrid.
        HashMap<CustomizableControlStyleAttributeBase, String> defaultDefaults = 
            this.getSystemDefaultAttributesForType(
                null,
                bundle, 
                /*forCurrentsettings*/ true);
        
        String typeString =
            defaultDefaults == null ?
                null : defaultDefaults.get(CustomizableControlStyleAttribute.type);
        // A null map or a missing type attribute leaves the system default control type null;
        // otherwise the string has to match a CustomizableControlType constant, or valueOf throws
        // IllegalArgumentException.
        mSystemDefaultControlType =  
            typeString == null ?
                null : CustomizableControlType.valueOf(typeString);
    }



    //
    //
    // Overriden methods
    //
    //
    @Override
    public ParsedAttributesBase createParsedAttributes()
    {
        // Each call returns a new ParsedAttributes instance.
        return new ParsedAttributes(null);
    }
    
    
    @Override
    protected HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributesForType(
        CustomizableControlType controlType, 
        ResourceBundle bundle, 
        boolean forCurrentSettings)
    {
        // Topics defaults are assembled in a fresh map on each call, so no two callers share the
        // returned map.
        if (mExposedListOption.isTopics())
        {
        	// A null control type falls back to checkboxgrid, the type used when no control type
        	// is given.
        	if (controlType == null)
            {
                controlType = CustomizableControlType.checkboxgrid;
            }
            HashMap<CustomizableControlStyleAttributeBase, String> systemDefaults = 
                new HashMap<CustomizableControlStyleAttributeBase, String>();
            
            //
            // First put the control type attribute
            //
            systemDefaults.
                put(CustomizableControlStyleAttribute.type, controlType.toString());
            
            //
            // Now put the specific attribute values
            //
            if (controlType == CustomizableControlType.list)
            {
                // A list control gets maxrows 6; every other type, including the checkboxgrid
                // fallback, gets responsivecols 3 instead, so a map never holds both.
                systemDefaults.
                    put(CustomizableControlStyleAttribute.maxrows, "6");
            }
            else
            {
                systemDefaults.
                    put(CustomizableControlStyleAttribute.responsivecols, "3");
            }
            
            //
            // Put the language-independent attributes
            //
            systemDefaults.put(CustomizableControlStyleAttribute.disabledclass, 
            				CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault);
            // The other-topic label is read from the bundle passed in, so it follows that bundle's
            // language; a missing key makes getString throw MissingResourceException.
            systemDefaults.
                put(
                    CustomizableControlStyleAttribute.othertopictext, 
                    bundle.getString("hosted/subs/list.msg.otherTopic"));
            
            return systemDefaults;
        }
        
        if (mExposedListOption.isSubscriptionStatus())
        {
            return SubscriptionStatusControlPlaceholder.getSystemDefaultAttributes(
                controlType,
                bundle);
        }
        
        if (mExposedListOption.isSubscriptionType())
        {
            return SubscriptionTypeControlPlaceholder.getSystemDefaultAttributes(
                controlType,
                bundle);
        }
        
        if (mExposedListOption.isAcknowledgeStyle())
        {
            return 
                AcknowledgeStyleControlPlaceholder.getSystemDefaultAttributes(controlType, bundle);
        }

        if (mExposedListOption.isMailHeaderLayout())
        {
            return 
                MailHeaderStyleControlPlaceholder.getSystemDefaultAttributes(controlType, bundle);
        }
        
        // Conceal ignores the controlType argument and uses this control's own type, even when
        // null was passed.
        if (mExposedListOption.isConceal())
        {
            return 
                CheckboxPlaceholder.getSystemDefaultAttributes(this.getCustomControlType());
        }
        
        // Reached when the option is none of the handled kinds; Error is unchecked, so the
        // constructor and other callers do not declare it.
        throw new Error("Invalid field type");
    }
}
