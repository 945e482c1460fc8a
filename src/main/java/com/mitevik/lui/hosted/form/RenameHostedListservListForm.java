/*
 * A hosted list form that supports only a list name and a list name suffix, and offers the suffix
 * to HostedListservList through ListNameProvider. Every other method declared here throws
 * UnsupportedOperationException: cloning, control info, customizable controls, display details,
 * column queries, tab setup, field completeness and the form name. Callers must therefore use only
 * the name and suffix properties. The superclass receives false and true together with the
 * session.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.CustomizableInputControl;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.hosted.subs.model.ProfileFieldControlInfoBase;

import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class RenameHostedListservListForm
	extends HostedListForm
	implements HostedListservList.ListNameProvider {
	// =============================================================================================
	// STATIC AND CONSTANT DATA
	// =============================================================================================
	public static final String NAME = "renameHostedListservListForm";
	// =============================================================================================
	// INSTANCE DATA
	// =============================================================================================
	private String mListnameSuffix;
	// =============================================================================================
	// METHODS
	// =============================================================================================

	public RenameHostedListservListForm(HttpSession currentSession) {
		super(false, true, currentSession);
	}
	// =============================================================================================
	// OVERRIDES: HostedListForm

	public HostedListForm cloneForm() {
		// Any code path that copies a HostedListForm through cloneForm fails on this subclass.
		throw new UnsupportedOperationException();
	}
	// =============================================================================================
	// OVERRIDES: HostedCategoryForm

	/**
	 * Stores the trimmed, upper-cased listname.
	 */
	public void setmName(String input) {
		// The input is trimmed, then upper-cased; for example, " mylist " becomes "MYLIST", and a
		// null input throws NullPointerException.
		String v = input.trim().toUpperCase();
		// super.setmName runs only when the normalized value differs from the current name, so
		// repeating the same name does not call the superclass setter again.
		if (!v.equals(getmName())) {
			super.setmName(v);
		}
		
	}
	// =============================================================================================
	// IMPLEMENTATION: EditableHostedObject

	public ProfileFieldControlInfoBase getControlInfo(ExposedProfileFieldBase paramControlHolder, ResourceBundle paramAppResources, ResourceBundle paramCR) {
		// The control-related methods below all throw, so this form cannot serve as a source of
		// profile field controls.
		throw new UnsupportedOperationException();
	}
	// =============================================================================================
	// IMPLEMENTATION: CustomizableControlSource

	public Iterator<CustomizableInputControl> getCustomizableControls() {
		throw new UnsupportedOperationException();
	}

	public ZCustomizableControlDisplayDetails getDisplayDetails(ExposedProfileFieldBase paramControl) {
		throw new UnsupportedOperationException();
	}

	public void setDisplayDetails(ExposedProfileFieldBase paramControl, ZCustomizableControlDisplayDetails paramCcdd) {
		throw new UnsupportedOperationException();
	}

	public ZCustomizableControlDisplayDetails getSubscriptionStatusFieldDisplayDetails() {
		throw new UnsupportedOperationException();
	}
	// =============================================================================================
	// IMPLEMENTATION: HostedListservList.ListNameProvider

	public String getListNameSuffix() {
		// Returns null until setmListnameSuffix has been called.
		return getmListnameSuffix();
	}
	// =============================================================================================
	// PROPERTY ACCESSORS and HELPER METHODS

	/**
	 * Returns the suffix of the listname.
	 */
	public String getmListnameSuffix() {
		return mListnameSuffix;
	}

	/**
	 * Sets the suffix of the listname.
	 */
	public void setmListnameSuffix(String v) {
		// Stored exactly as given, without the trimming and upper-casing applied to the name.
		mListnameSuffix = v;
	}
	// =============================================================================================
	// HELPER METHODS

	public String getFormName() {
		throw new UnsupportedOperationException();
	}

	public int getCountOfColumnsAllowingCustomValidation() {
		throw new UnsupportedOperationException();
	}

	public UserColumnDefinition getContainerUserColumn(int paramI) {
		throw new UnsupportedOperationException();
	}

	public void initSelectedTabIDs() {
		throw new UnsupportedOperationException();
	}

	protected UserColumnDataType[] getAllowedTypesForNameFields() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Completeness checks from the base form's flow cannot run on this form.
	 */
	public boolean areFieldsComplete() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The selected column type cannot be read or written through this form.
	 */
	public String getmSelectedColumnType_String() {
		throw new UnsupportedOperationException();
	}

	public void setmSelectedColumnType_String(String paramSelectedColumnType) {
		throw new UnsupportedOperationException();
	}
}
