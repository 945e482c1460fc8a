/*
 * Holds an editable copy of one import column's mapping, seeded from a stored definition and
 * changed through setters, including string-typed usage accessors for form binding. validateInput
 * checks the current state and gathers localized error messages.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappingDefinition;
import com.mitevik.lui.recipients.model.it019.Headers;

import java.util.ResourceBundle;

public class ImportColumnMappingEditBuffer {
	public enum ImportColumnUsageType{
		IGNORED,
		MAPPED_TO_FIELD,
		MAPPED_TO_EMAIL,
		ADDITIONAL_MERGE_FIELD
	}	
	private final String mName;
	@NotNull
	private ImportColumnUsageType mUsageType; // must be @NotNull!
	private int mUserColumnIndex;
	private String mMergeFieldName;
	
	/**
	 * The usage type depends on hasPredefinedEmailColumn: if true, index 0 means email; if false,
	 * any index of 0 or more means mapped to a field. Otherwise the additional-merge-field flag
	 * decides, else the column is ignored. Example: index 3 with a predefined email column and the
	 * flag set gives ADDITIONAL_MERGE_FIELD.
	 */
	public ImportColumnMappingEditBuffer(ImportColumnMappingDefinition old, boolean hasPredefinedEmailColumn) {
		mName = old.getmName();
		mUserColumnIndex = old.getUserColumnIndex();
		if (hasPredefinedEmailColumn) {
			if (mUserColumnIndex == 0) {
				mUsageType = ImportColumnUsageType.MAPPED_TO_EMAIL;
			}
			else if (old.isUsedAsAdditionalMergeField()) {
				mUsageType = ImportColumnUsageType.ADDITIONAL_MERGE_FIELD;
			}
			else {
				mUsageType = ImportColumnUsageType.IGNORED;
			}
		}
		else {
			if (mUserColumnIndex >= 0) {
				mUsageType = ImportColumnUsageType.MAPPED_TO_FIELD;
			}
			else if (old.isUsedAsAdditionalMergeField()) {
				mUsageType = ImportColumnUsageType.ADDITIONAL_MERGE_FIELD;
			}
			else {
				mUsageType = ImportColumnUsageType.IGNORED;
			}
		}
		mMergeFieldName = old.getMergeFieldName();
		// When no merge field name is stored, the column's own name is used.
		if (mMergeFieldName == null  || mMergeFieldName.isEmpty() ) mMergeFieldName = mName;		
	}
	
	public String getmName() {
		return mName;
	}
	
	public ImportColumnUsageType getUsageType() {
		return mUsageType;
	}
	
	// struts compatibility
	public void setUsageType_String(String s) {
		// IGNORED is passed as the fallback for the string-to-enum lookup.
		mUsageType = Util.safeValueOf(ImportColumnUsageType.class, s, ImportColumnUsageType.IGNORED);
	}
	
	// struts compatibility
	public String getUsageType_String() {
		// The constructor sets mUsageType on every branch.
		return mUsageType.toString();
	}	
	
	public int getUserColumnIndex() {
		return mUserColumnIndex;
	}

	public void setUserColumnIndex(int userColumnIndex) {
		mUserColumnIndex = userColumnIndex;
	}

	public String getMergeFieldName() {
		return mMergeFieldName;
	}

	public void setMergeFieldName(String mergeFieldName) {
		mMergeFieldName = mergeFieldName;
	}	
	
	public StringBuilder validateInput(ResourceBundle bundle) {
		StringBuilder sb = new StringBuilder();
		// An index of -1 means no column was selected.
		if (mUsageType == ImportColumnUsageType.MAPPED_TO_FIELD && mUserColumnIndex == -1) {
			sb.append(bundle.getString("hosted/upload/importColumnSettings.err.pleaseSelectMappedColumn"));
		}
		if (mUsageType == ImportColumnUsageType.ADDITIONAL_MERGE_FIELD) {
			if (mMergeFieldName.isEmpty()) {
				sb.append(bundle.getString("hosted/upload/importColumnSettings.err.columMergeFieldNameMissing"));
			}
			else {				
				// The name is uppercased before the check, and the error reports the column name,
				// not the merge field name.
				int invalidCharIdx = Headers.indexOfFirstInvalidMergeFieldChar(mMergeFieldName.toUpperCase());
				if (invalidCharIdx > -1) {
					sb.append(Util.format(bundle, "hosted.err.columnNameContainsIllegalChars", new Object[]{mName}));	
				}
			}			
		}
		// An empty builder means the input is valid.
		return sb;
	}
}
