package com.mitevik.lui.hosted.form;

/**
 * tabbed view of source and template usages, either src is selected or tu
 */
public enum TabDisplayState {
    /**
     * Only two tabs exist, and a state selects exactly one of them.
     */
    SOURCE, // user selected tab for edition of source fields
    TEMPLATE_USAGES  // user selected tab for edition of template usages
}
