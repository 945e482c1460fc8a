package com.mitevik.lib.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation to exclude something from inspection.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NoInspection {
}
