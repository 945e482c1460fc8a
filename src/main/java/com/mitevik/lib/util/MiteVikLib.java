package com.mitevik.lib.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation for class that come from our library, not for our logic.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface MiteVikLib {
}
