package com.mitevik.lib.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Dynamically extendable Property-Resources class
 */
public class ExtendablePropertyResourceBundle extends ExPropertyResourceBundle {

    private static final java.lang.String GENERIC_KEY_PREFIX = "app";
    private static final java.lang.String PLUGIN_KEY_PREFIX = "plugin";

    private static java.util.Hashtable<java.lang.String, java.lang.String> sPluginResources;

    /**
     * Allow Locale of Resource Bundle to be stored
     */
    protected Locale mLocale;

    /**
     * Add class names of resource bundles here.
     */
    public synchronized void addResources(java.lang.String pKey, java.lang.String pResourceClassName) {
        assert (pKey != null) : "Key may not be null here";
        assert (pResourceClassName != null) : "Resource class name may not be null here";
        synchronized (ExtendablePropertyResourceBundle.class) {
            if (sPluginResources == null) {
                sPluginResources = new java.util.Hashtable<java.lang.String, java.lang.String>();
            }
            sPluginResources.put(pKey, pResourceClassName);
        }
    }

    /**
     * Check for resources (=Plugins)
     */
    public synchronized boolean containsResources(java.lang.String pKey) {
        assert (pKey != null) : "Key may not be null here";
        return (sPluginResources != null) && (sPluginResources.containsKey(pKey));
    }

    /*
     * Gets an object for the given key from this resource bundle.
     * Keys of the form "plugin/<name>/<key>" are looked up in the
     * resource bundle registered for the plugin name.
     * Returns null if this resource bundle does not contain an
     * object for the given key.
     */
    @Override
    public Object handleGetObject(java.lang.String pKey) {
        ResourceBundle lBundle = null;
        if ((pKey != null) && (pKey.startsWith(PLUGIN_KEY_PREFIX))) {
            String lPluginName = null;
            int pluginTokenStart = PLUGIN_KEY_PREFIX.length() + 1;
            int pluginTokenEnd = -1;
            if (pluginTokenStart > -1) {
                pluginTokenEnd = pKey.indexOf('/', pluginTokenStart) + 1;
            }
            if ((pluginTokenStart > -1) && (pluginTokenEnd > 0)) {
                lPluginName = pKey.substring(pluginTokenStart, pluginTokenEnd - 1);
                pKey = pKey.substring(pluginTokenEnd);
            }
            java.lang.String lResourceClassName = null;
            synchronized (this) {
                if ((lPluginName != null) && (sPluginResources != null)) {
                    lResourceClassName = sPluginResources.get(lPluginName);
                }
            }
            if ((lResourceClassName != null) && (lBundle == null)) {
                if (mLocale == null) {
                    lBundle = ResourceBundle.getBundle(lResourceClassName);
                } else {
                    lBundle = ResourceBundle.getBundle(lResourceClassName, mLocale);
                }
            }
        }
        Object lObject;
        if (lBundle != null) {
            lObject = lBundle.containsKey(pKey) ? lBundle.getString(pKey) : null;
        } else {
            lObject = super.handleGetObject(pKey);
            if ((lObject == null) && (pKey != null)) {
                // Try app key: replace the part before the first dot with the generic prefix
                int lDot = pKey.indexOf('.');
                if (lDot > -1) {
                    pKey = GENERIC_KEY_PREFIX + pKey.substring(lDot);
                    lObject = super.handleGetObject(pKey);
                }
            }
        }

        return lObject;
    }
}
