/*
 * The two modes a template form can be created with.
 */
package com.mitevik.lui.templates.form;

public enum ViewMode
{
	EDIT_USER_TEMPLATE,
	VIEW_SYSTEM_TEMPLATE
}
