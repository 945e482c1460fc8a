/*
 * Enum of template gallery categories, each pairing a gallery type with the bundle key of its
 * label. getTitleForJavaScript looks up that label and encodes it for use in JavaScript. Two
 * categories use DESIGN_TEMPLATE and one uses EXPERT_TEMPLATE.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.v06.TemplateGalleryType;

import java.util.ResourceBundle;

public enum TemplateCategory {

    NEWSLETTERS(TemplateGalleryType.DESIGN_TEMPLATE, "templateGallery/systemTemplates.option.category.newsletters")
    , ANNOUNCEMENTS(TemplateGalleryType.DESIGN_TEMPLATE, "templateGallery/systemTemplates.option.category.announcements")
    , CLICK_AND_FILL(TemplateGalleryType.EXPERT_TEMPLATE, "templateGallery/systemTemplates.option.category.clickAndFill");

    public final TemplateGalleryType mType;
    public final String mLabelKey;

    private TemplateCategory(TemplateGalleryType mType, String mLabelKey) {
        this.mType = mType;
        this.mLabelKey = mLabelKey;
    }

    /**
     * ResourceBundle.getString throws MissingResourceException when the bundle lacks the label
     * key.
     */
    public String getTitleForJavaScript(ResourceBundle bundle) {
        return Util.encodeStringForJavaScript(bundle.getString(mLabelKey));
    }

}
