/*
 * Supplies a customization's id, custom-list password column name, placeholder values, and hosted
 * object name and description.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lui.hosted.model.CustomizationId;

public interface CustomizationInfoProvider {
    CustomizationId getCustomizationId();

    String getCustomListSysPasswordColumnName();

    String getCustomPlaceholderValue(String str);

    String getHostedObjectDescription();

    String getHostedObjectName();
}
