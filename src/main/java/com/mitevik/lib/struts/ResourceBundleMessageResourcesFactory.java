package com.mitevik.lib.struts;

import java.util.Hashtable;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

/**
 * Extension of Struts' message resources factory that creates resources as subclass instances of
 * {@link ResourceBundleMessageResources} to allow direct use of Java's resource bundle message keys.
 */
public class ResourceBundleMessageResourcesFactory
    extends MessageResourcesFactory
{

//------------------------------------------------------------------------------------------------------------------
// Members
//------------------------------------------------------------------------------------------------------------------

    /** The resources created, by resources bundle name */
    private static Hashtable<String, ResourceBundleMessageResources> sResources = new Hashtable<String, ResourceBundleMessageResources>();

//------------------------------------------------------------------------------------------------------------------
// Interface
//------------------------------------------------------------------------------------------------------------------

    /**
     * Creates new resource bundle based message access.
     * @param config the resources bundle name
     */
    public MessageResources createResources(String config)
    {
        // Every instance is registered by bundle name in a static map shared by all factories. A
        // later instance for the same name replaces the earlier one, so clearFormatsForResources
        // reaches only the latest.
        ResourceBundleMessageResources resources = new ResourceBundleMessageResources(this, config);
        resources.setReturnNull(getReturnNull());
        sResources.put(config, resources);
        return resources;
    }

    /**
     * Clears the formats for the given bundle.
     * @param config the resources bundle name
     */
    public static void clearFormatsForResources(String config)
    {
        // An unknown bundle name is ignored.
        ResourceBundleMessageResources resources = sResources.get(config);
        if(resources != null) {
            resources.clearFormatCache();
        }
    }
}
