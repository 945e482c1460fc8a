/*
 * Exposes the shared list header's visibility as a string property for a form; populateAndValidate
 * has nothing to check and returns null, meaning no errors.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.it019.ListservListVisibility;

import org.apache.struts.action.ActionErrors;

public class ListservListVisibilityForm
	extends ListservListNestedSettingsFormBase {
	// =============================================================================================
	// METHODS
	// =============================================================================================

	protected ListservListVisibilityForm(ListservListSettingsProvider provider) {
		super(provider);
	}
	// =============================================================================================
	// IMPLEMENTATION: AbstractModelForm

	public ActionErrors populateAndValidate() {
		return null;
	}
	// =============================================================================================
	// PROPERTY ACCESSORS

	public String getmVisibility_String() {
		// Throws NullPointerException if the header has no visibility yet.
		return getmListservListHeader().getmVisibility().toString();
	}

	public void setmVisibility_String(String v) {
		// valueOf needs an exact constant name and throws IllegalArgumentException otherwise.
		getmListservListHeader().setmVisibility(ListservListVisibility.valueOf(v));
	}
}
