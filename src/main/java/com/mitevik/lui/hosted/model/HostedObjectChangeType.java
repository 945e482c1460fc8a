/*
 * Names the kinds of change to a hosted object, one constant per kind, nine in all.
 */
package com.mitevik.lui.hosted.model;

public enum HostedObjectChangeType
{
    SWITCH_TO_CURRENT_DEFAULT_LAYOUT,
    FIRST_CATEGORY_ADDED,
    LAST_CATEGORY_DELETED,
    CONTAINER_FIELDS_CHANGED,
    LIST_FIELDS_CHANGED,
    JOIN_PASSWORD_COMPULSORY_INPUT_CHANGED,
    QUICK_LOGIN_ALLOWANCE_CHANGED,
	LINKED_TO_WA_CHANGED,
    UNEXPECTED_CHANGE
}
