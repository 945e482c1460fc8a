package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lui.hosted.model.NotificationMailMergeKey;
import com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver;

import java.io.Serializable;

/**
 * A type of notification mail.
 */
public interface NotificationMailType
        extends Serializable {
    /**
     * @param pPlaceholder a placeholder recognized in v1 templates
     * @return the merge key that replaces the given placeholder
     */
    NotificationMailMergeKey getLegacyV1PlaceholderReplacementMergeKey(PageBlockContentResolver.V1InfoPlaceholder pPlaceholder);
}
