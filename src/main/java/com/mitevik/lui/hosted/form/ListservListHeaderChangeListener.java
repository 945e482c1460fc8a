package com.mitevik.lui.hosted.form;

/**
 * Listener is notified when the list settings change.
 *
 */
public interface ListservListHeaderChangeListener {

    /**
     * Implementers rebuild their page fields from the provider's current list header here.
     */
    public void listSettingsChanged();
}
