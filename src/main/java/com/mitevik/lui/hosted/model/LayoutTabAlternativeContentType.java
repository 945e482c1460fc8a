/*
 * Two content choices for a layout tab; neither has data or behaviour.
 */
package com.mitevik.lui.hosted.model;

public enum LayoutTabAlternativeContentType {
    SHOW_CUSTOMIZATION_OVERVIEW,
    SHOW_DEFAULT_ATTRIBUTES;
}
