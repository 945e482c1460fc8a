package com.mitevik.lib.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Prohibit from removal: used by webframework.
 * The member must be visible with increased visibility (public), otherwise the "unused private member method" warning occurs. 
 */
@Retention(RetentionPolicy.SOURCE)
public @interface UsedByWebFramework {

}
