package com.mitevik.lib.struts;

/*
 * A marker interface: the fields of an implementing object are scanned for BuddyForm,
 * BuddyFormCollection and nested BuddyFormContainer members when data is copied
 * between forms and models.
 */
public interface BuddyFormContainer {}
