/*
 * Describes the control for one exposed list option and works out its system defaults when it is
 * built. After the base constructor runs, the default attribute map for the control's type is
 * stored. The default control type is then read from the "type" attribute of the map fetched with
 * a null type. getSystemDefaultAttributesForType dispatches on the kind of list option to the
 * static defaults of the matching placeholder class.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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
   
    public ListOptionControlInfo(ExposedListOptionBase exposedListOption, String displayName, ZCustomizableControlDisplayDetails details, ResourceBundle bundle)
        
    {
        super(exposedListOption, displayName, exposedListOption.getAdminDescriptionResourceKey(), details, bundle, false, false, false, false);

        mSystemDefaultAttributeValues = getSystemDefaultAttributesForType(getCustomControlType(), bundle, true);

        // The override below does not read controlType, so this null-type request returns the same
        // kind of map as the call above.
        HashMap<CustomizableControlStyleAttributeBase, String> defaultAttributes= getSystemDefaultAttributesForType(null, bundle, true);


        // A null map or a missing type attribute leaves the default control type null.
        String defaultType= defaultAttributes == null ? null : defaultAttributes.get(CustomizableControlStyleAttribute.type);


        // valueOf needs the exact constant name, so a stored value that names no
        // CustomizableControlType constant throws IllegalArgumentException from the constructor.
        mSystemDefaultControlType= (defaultType == null) ? null : CustomizableControlType.valueOf(defaultType);
    }


    @Override
    public ParsedAttributesBase createParsedAttributes()
    {
        return new ParsedAttributes(null);
    }

    /**
     * Neither controlType nor defaultStyle is read; every branch uses getCustomControlType().
     */
    @Override
    protected HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributesForType(CustomizableControlType controlType, ResourceBundle bundle, boolean defaultStyle)
    {
        // The kind checks run in this order and the first match wins, so an option reporting two
        // kinds gets the earlier kind's defaults.
        if (mExposedListOption.isSubscriptionStatus())
        {
            return SubscriptionStatusControlPlaceholder.getSystemDefaultAttributes(getCustomControlType(), bundle);
        }
        else if (mExposedListOption.isSubscriptionType())
        {
            return SubscriptionTypeControlPlaceholder.getSystemDefaultAttributes(bundle, getCustomControlType());
        }
        else if (mExposedListOption.isAcknowledgeStyle())
        {
            return AcknowledgeStyleControlPlaceholder.getSystemDefaultAttributes(bundle, getCustomControlType());
        }
        else if (mExposedListOption.isMailHeaderLayout())
        {
            return MailHeaderStyleControlPlaceholder.getSystemDefaultAttributes(bundle, getCustomControlType());
        }
        else if (mExposedListOption.isConceal())
        {
            return CheckboxPlaceholder.getSystemDefaultAttributes(getCustomControlType());
        }

        // An option of none of the five kinds raises an Error rather than an exception, and
        // because the constructor calls this method, construction fails.
        throw new Error("Invalid field type");
    }
}
