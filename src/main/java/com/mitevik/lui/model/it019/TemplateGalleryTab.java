/*
 * Lists the four tabs a template gallery can show.
 */
package com.mitevik.lui.model.it019;

public enum TemplateGalleryTab {
    SYSTEM_TEMPLATES,
    USER_TEMPLATES,
    CUSTOM_CONTENT,
    EXTERNAL_CONTENT;
}
