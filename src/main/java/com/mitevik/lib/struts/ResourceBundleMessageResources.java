package com.mitevik.lib.struts;

import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

/**
 * Extension of Struts' message resources class that uses the Java resource bundle message keys directly.
 */
public class ResourceBundleMessageResources
    extends MessageResources
{
//------------------------------------------------------------------------------------------------------------------
// Constants
//------------------------------------------------------------------------------------------------------------------

    /** Explicitly defined the serial version UID */
    private static final long serialVersionUID = 2114068942823541448L;

//------------------------------------------------------------------------------------------------------------------
// Members
//------------------------------------------------------------------------------------------------------------------

    /** The resource bundles cached */
    private Hashtable<Locale, ResourceBundle> mResourceBundles = new Hashtable<Locale, ResourceBundle>();

//------------------------------------------------------------------------------------------------------------------
// Initialisation
//------------------------------------------------------------------------------------------------------------------

    /**
     * Constructor
     * @param factory - MessageResourcesFactory used to create this bundle
     * @param config - Configuration parameter for this bundle
     */
    public ResourceBundleMessageResources(MessageResourcesFactory factory, String config)
    {
        super(factory, config);
    }

    /**
     * @param factory Factory to be used by factory subclasses to create the MessageResources instance
     *                to be returned
     * @param config Configuration parameter (interpreted based on the factory subclass being used)
     * @param returnNull True if getMessage() should return null for unknown keys, or false
     *                   to return an error message string
     */
    public ResourceBundleMessageResources(MessageResourcesFactory factory, String config, boolean returnNull)
    {
        super(factory, config, returnNull);
    }

//------------------------------------------------------------------------------------------------------------------
// Base
//------------------------------------------------------------------------------------------------------------------

    public void clearFormatCache()
    {
        // Drops this instance's format cache and its cached bundles, so the next lookup calls
        // ResourceBundle.getBundle again. That call keeps its own cache, which is not touched
        // here.
        formats.clear();
        mResourceBundles.clear();
    }

//------------------------------------------------------------------------------------------------------------------
// MessageResources
//------------------------------------------------------------------------------------------------------------------

    @Override
    public String getMessage(Locale locale, String key)
    {
        // Bundles are cached per locale in a Hashtable. Two concurrent misses may both load and
        // put, and the later put simply replaces an equivalent bundle.
        ResourceBundle bundle = mResourceBundles.get(locale);
        if(bundle == null) {
            // getBundle throws MissingResourceException when no bundle is found. That exception is
            // not caught here and propagates out of getMessage.
            bundle = ResourceBundle.getBundle(config, locale);
            if(bundle == null){
                return getReturnNull() ? null : ("<<<Message key " + key + " not found!>>>");
            }
            mResourceBundles.put(locale, bundle);
        }

        String message = null;
        // A missing key is not an error here. It yields null or the placeholder text, depending on
        // returnNull.
        try {
            message = bundle.getString(key);
        }
        catch(MissingResourceException ex) {
            // do nothing
        }

        if (message == null && getReturnNull() == false) {
            return "<<<Message key " + key + " not found!>>>";
        }

        return message;
    }
}
