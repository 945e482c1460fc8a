/*
 * Names the two roles an instance can play in a scope migration.
 */
package com.mitevik.hub.adminui.actions2;

public enum MigrationInstanceType {
    SOURCE,
    TARGET;
}
