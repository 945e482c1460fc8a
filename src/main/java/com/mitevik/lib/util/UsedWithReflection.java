package com.mitevik.lib.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for marking objects as "used by reflection".
 * This prohibits finding that never is used and removing it.
 * 
 * The object must be visible with increased visibility (public), otherwise the "unused private member method" warning occurs. 
 */
@Retention(RetentionPolicy.SOURCE)
public @interface UsedWithReflection {
}
