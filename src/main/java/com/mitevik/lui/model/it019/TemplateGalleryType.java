/*
 * Deprecated set of template gallery kinds, carrying only name and order.
 */
package com.mitevik.lui.model.it019;

@Deprecated
public enum TemplateGalleryType {
    BASIC_TEMPLATE,
    DESIGN_TEMPLATE,
    EXPERT_TEMPLATE,
    USER_TEMPLATE,
    USER_DESIGN_TEMPLATE,
    UPLOAD,
    EMPTY,
    EMPTY_PLAIN,
    COPY;
}
