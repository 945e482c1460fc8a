package com.mitevik.hub.adminui.res;

import com.mitevik.lib.util.ExtendablePropertyResourceBundle;

/**
 * The HUB admin web application's resource bundle. The plug-ins add their bundles to it
 * (SessionAwarePluginServlet), keys "plugin/<domain>/<key>" are looked up there.
 */
public class HUBAdminUIResources
    extends ExtendablePropertyResourceBundle
{
}
