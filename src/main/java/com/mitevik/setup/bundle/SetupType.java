/*
 * Enumerates two setup modes, express and custom, with no further state or behavior.
 */
package com.mitevik.setup.bundle;

public enum SetupType {

    EXPRESS,
    CUSTOM

}
