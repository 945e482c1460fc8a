package com.mitevik.lui.model.v06;

import com.mitevik.lui.model.it019.TemplateGalleryTab;

/**
 * Different types of templates a user can specify, each with its gallery tab
 */
public enum TemplateGalleryType {
	
    /**
     * The user can only choose a design template
     */
    DESIGN_TEMPLATE(TemplateGalleryTab.SYSTEM_TEMPLATES),
    /**
     * same gallery tab as {@link #DESIGN_TEMPLATE}
     */
    EXPERT_TEMPLATE(TemplateGalleryTab.SYSTEM_TEMPLATES),
    /**
     * The user can only choose the own templates
     */
    USER_TEMPLATE(TemplateGalleryTab.USER_TEMPLATES),
    /**
     * The user can choose the own templates, or an existing design template and then clone the template.
     */
    USER_DESIGN_TEMPLATE(TemplateGalleryTab.USER_TEMPLATES),
    /**
     * The user can upload a zip file, but not create an empty content
     */
    UPLOAD(TemplateGalleryTab.CUSTOM_CONTENT),
    /**
     * Blank template
     */
    EMPTY(TemplateGalleryTab.CUSTOM_CONTENT),
    /**
     * Blank code template
     */
    EMPTY_CODE(TemplateGalleryTab.CUSTOM_CONTENT),
    /**
     * Plain blank template
     */
    EMPTY_PLAIN(TemplateGalleryTab.CUSTOM_CONTENT),
    /**
     * NO content template, uses the template of the email
     */
    COPY(TemplateGalleryTab.EXTERNAL_CONTENT);

    /**
     * The gallery tab is shared by several types. For example, DESIGN_TEMPLATE and EXPERT_TEMPLATE
     * both use SYSTEM_TEMPLATES, so the tab alone does not identify the type.
     */
    public final TemplateGalleryTab mTab;
    
    TemplateGalleryType(TemplateGalleryTab anTab) {
        mTab = anTab;
    }

}
