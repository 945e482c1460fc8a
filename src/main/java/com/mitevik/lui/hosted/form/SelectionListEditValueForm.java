package com.mitevik.lui.hosted.form;

import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.form.ModelFormBase;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;

import java.util.Vector;

/**
 * Form for editing one selection list entry and its secondary columns. An upload form travels with
 * it.
 */
public class SelectionListEditValueForm
	extends ModelFormBase {
	// =============================================================================================
	// STATIC AND CONSTANT DATA
	// =============================================================================================
	public static final String NAME = "selectionListEditValueForm";
	// =============================================================================================
	// INSTANCE DATA
	// =============================================================================================
	private int mEditIndex = -1;
	private DBSelectionList.SelectionListEntryForUpdate mSelectedEntry;
	private boolean mOverwriteAsynchronousModification;
	private Vector<DBSelectionList.SecondaryColumn> mSecondaryColumnsOfLists;
	private FileUploadForm mUploadForm = new FileUploadForm();
	// =========================================================================================
	// CONSTRUCTORS
	// =========================================================================================
	public SelectionListEditValueForm(Vector<DBSelectionList.SecondaryColumn> secondaryColumns) {
		super();
		// Held by reference. Null is allowed and counts as zero columns, but the index accessors
		// then throw.
		this.mSecondaryColumnsOfLists = secondaryColumns;
	}
	// =========================================================================================
	// ACCESSOR

	/**
	 * Returns the SelectionListEntryForUpdate to be modified.
	 */
	public DBSelectionList.SelectionListEntryForUpdate getmSelectedEntry() {
		return mSelectedEntry;
	}

	/**
	 * Initializes the data in the form for editing one entry.
	 * @param paramSelectedEntry the entry itself
	 * @param paramIndex the index of the entry
	 */
	public void setmSelectedEntry(DBSelectionList.SelectionListEntryForUpdate paramSelectedEntry, int paramIndex) {
		this.mSelectedEntry = paramSelectedEntry;
		// mEditIndex is -1 until an entry is selected.
		mEditIndex = paramIndex;
	}

	/**
	 * Returns the count of additional columns of the list.
	 */
	public int getCountOfAdditionalColumns() {
		return mSecondaryColumnsOfLists == null ? 0 : mSecondaryColumnsOfLists.size();
	}

	/**
	 * Returns the display name of an additional list field.
	 * @param index the index of additional list field: [0,getCountOfAdditionalColumns())
	 */
	public String getmDisplayNameOfAdditionalColumn(int index) {
		// index must lie in [0, getCountOfAdditionalColumns()), or elementAt throws
		// ArrayIndexOutOfBoundsException.
		return mSecondaryColumnsOfLists.elementAt(index).getmLabel();
	}

	/**
	 * Returns the value for an additional column of the list.
	 * @param paramIndex the index of additional list field: [0,getCountOfAdditionalColumns())
	 */
	public String getmValueForAdditionalColumn(int paramIndex) {
		// setmSelectedEntry must have been called first. The value is found by column name, not by
		// position in the entry.
		return mSelectedEntry.getSecondaryColumnValue(mSecondaryColumnsOfLists.elementAt(paramIndex).getmName());
	}

	/**
	 * Sets the value for an additional column on the selected entry.
	 * @param paramIndex the index of additional list field: [0,getCountOfAdditionalColumns())
	 * @param paramValue the value to be set
	 */
	public void setmValueForAdditionalColumn(int paramIndex, String paramValue) {
		// Writes straight into the selected entry object.
		mSelectedEntry.setmAdditionalColumnValue(mSecondaryColumnsOfLists.elementAt(paramIndex).getmName(), paramValue);
	}

	/**
	 * Returns whether the flag 'overwriteAsynchronousModification' is set or unset.
	 */
	public boolean ismOverwriteAsynchronousModification() {
		return mOverwriteAsynchronousModification;
	}

	public void setmOverwriteAsynchronousModification(boolean b) {
		mOverwriteAsynchronousModification = b;
	}

	/**
	 * Returns the edit index.
	 */
	public int getmEditIndex() {
		return mEditIndex;
	}

	/**
	 * Never null.
	 */
	public FileUploadForm getmUploadForm() {
		return mUploadForm;
	}
}
