package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;

/**
 * Standalone mode conversion step: add new field(s) to application model
 */
@Deprecated
public class HostedObjectStandaloneModeConversionStepAddFields extends HostedObjectConversionStepWithoutDependingListConversion {

	static final long serialVersionUID = 4912844634529685474L;

	/**
	 * Constructor
	 * @param currentColumns current
	 * @param targetColumns target
	 * @param genTIF {@code true} then generate {@code TableInfo}
	 */
	public HostedObjectStandaloneModeConversionStepAddFields(@NotNull UserColumns currentColumns, @NotNull UserColumns targetColumns, boolean genTIF) {
		// The new model starts as a copy of the current columns, so existing entries keep their
		// positions and added ones follow them.
		mNewColumnsToApplyToModel = (UserColumns)currentColumns.clone();
		mOldUserFullColumns = (UserColumns)currentColumns.clone();
		mOldUserFullColumns.petrify();

		mColumnMapping = new PetrifiableVector<MappedUserColumnInfo>(MappedUserColumnInfo.class);
		for(int i=0; i < currentColumns.sizeOfAll(); i++) {
			// all current entries are copied AS IS, hence they map to themselves
			mColumnMapping.add(new MappedUserColumnInfo(i, currentColumns.getFromAll(i).getmType()));
		}

		UserColumnDefinition mUDCToAddAsOptional;
		for(int i=0; i < targetColumns.sizeOfAll() ; i++ ) {
			UserColumnDefinition clonedUDC = targetColumns.getFromAll(i);
			assert(clonedUDC.getmType() != UserColumnDataType.CONSENT_TO_TERMS) : "Caller must provide clean list of non-consent fields";

			// create new column from definition that is contained in field
			mUDCToAddAsOptional = new UserColumnDefinition(clonedUDC);
			// Example: target "Age" is added as "Age$". The finalize step later finds it by this
			// suffix and maps it back to "Age".
			mUDCToAddAsOptional.setmName(mUDCToAddAsOptional.getmName() + "$");
			// The new column gets a temporary "$" name and is made optional,
			// so that it can be created while existing records have no value for it;
			// the "$" can be cleared later once no NULLs remain
			if (mUDCToAddAsOptional.getmInputType() == UserColumnInputType.REQUIRED)
				mUDCToAddAsOptional.setmInputType(UserColumnInputType.OPTIONAL);

			// save modified and
			// accumulate changes
			mNewColumnsToApplyToModel.addElementForEdit(mUDCToAddAsOptional);
			mNewColumnsToApplyToModel.applyEditBuffer();
			if (genTIF) {
				mColumnsToAdd.add(mUDCToAddAsOptional);
			}
			// This mapping has no source index, because the column has no counterpart among the
			// current columns.
			mColumnMapping.add(new MappedUserColumnInfo(mUDCToAddAsOptional.getmType()));
		}

		// keep the consent field at the end of the columns
		int ctiIdx = mNewColumnsToApplyToModel.getConsentFieldIndex();
		if (ctiIdx != -1) {
			// The consent column is read before removal so it can be appended again. Example: [A,
			// Consent] plus B gives [A, B$, Consent].
			UserColumnDefinition ctiAddUDC = mNewColumnsToApplyToModel.getFromAll(ctiIdx);

			// 1) remove the consent column from its current position
			UserColumns.removeConsentField(mNewColumnsToApplyToModel, mColumnMapping);

			// 2) append it again after the added fields
			mNewColumnsToApplyToModel.addElementForEdit(ctiAddUDC);
			mNewColumnsToApplyToModel.applyEditBuffer();
			mColumnMapping.add(new MappedUserColumnInfo(ctiIdx, ctiAddUDC.getmType()));
		}

		// and we're done
		mNewColumnsToApplyToModel.petrify();
		mColumnMapping.petrify();
		
		mMustReCalculateForDerivedFields = false;
	}
}
