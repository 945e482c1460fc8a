package com.mitevik.lui.db.plugin;

/**
 * <p>Interface that must be implemented by retired former system database plugins, i.e. plugins that are no longer used
 * for the system databases.</p>
 */
public interface RetiredFormerSystemDatabasePlugin {

    /**
     * JDBCPlugin.isVendorDriverClassAvailable returns false for plugins implementing this
     * interface.
     */
    public String getMessageIfPluginFound();
}
