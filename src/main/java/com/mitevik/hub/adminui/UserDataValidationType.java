/*
 * Lists three kinds of user data validation; the constants hold no data or behavior.
 */
package com.mitevik.hub.adminui;

public enum UserDataValidationType
{

	STANDARD,

	IMPORT,

	GROUP_ADMIN

}
