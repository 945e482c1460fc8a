/*
 * Four help section kinds: hidden, or shown to new, V101 or old users.
 */
package com.mitevik.lui.preferences.model.it034;

public enum HelpSectionType {
    HIDDEN, NEW_USER, V101_USER, OLD_USER;
}
