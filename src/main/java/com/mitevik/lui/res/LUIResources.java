/*
 * Resource bundle that fills fixed application-name, version and list-type text into every value
 * handed to the parent bundle's postProcessValue hook.
 */
package com.mitevik.lui.res;

import com.mitevik.lib.util.ExtendablePropertyResourceBundle;

public class LUIResources
    extends ExtendablePropertyResourceBundle
{
    private static final String APPLICATION_NAME_PLACEHOLDER = "%APP_NAME%";
    private static final String APPLICATION_SHORT_NAME_PLACEHOLDER = "%APP_SHORT_NAME%";
    private static final String HLL_NAME_PLACEHOLDER = "%HLL_NAME%";

    private static final String APPLICATION_VERSION_PLACEHOLDER = "%APP_VERSION%";
    private static final String APPLICATION_VERSION_AND_BUILD_PLACEHOLDER = "%APP_VERSION_AND_BUILD%";

    @Override
    protected String postProcessValue(String value)
    {
        // Each replace swaps every occurrence and leaves text without the placeholder unchanged;
        // value must be non-null.
        value = value.replace(APPLICATION_NAME_PLACEHOLDER, "LISTSERV Maestro");
        value = value.replace(APPLICATION_SHORT_NAME_PLACEHOLDER, "Maestro");

        // Running this before the version-and-build swap is harmless: "%APP_VERSION%" needs a
        // percent sign right after VERSION, so it never matches inside "%APP_VERSION_AND_BUILD%".
        value = value.replace(APPLICATION_VERSION_PLACEHOLDER, "11.0");
        value = value.replace(APPLICATION_VERSION_AND_BUILD_PLACEHOLDER, "11.0-19");

        value = value.replace(HLL_NAME_PLACEHOLDER, "Hybrid Subscriber List");

        return value;
    }
}
