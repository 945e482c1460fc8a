package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;

/**
 * Remove fields for regular (o-list-in-container) StandaloneConversionMode mode:
 * DB objects are the same, but extra field(s) must be removed
 */
@Deprecated
public class HostedObjectStandaloneModeConversionRemoveFields extends HostedObjectConversionStepWithoutDependingListConversion {

	static final long serialVersionUID = 4912844634529685474L;

	/**
	 * Constructor
	 * @param currentColumns current
	 * @param targetColumns target
	 * @param genTIF {@code true} then generate {@code TableInfo}
	 */
	public HostedObjectStandaloneModeConversionRemoveFields(UserColumns currentColumns, @NotNull UserColumns targetColumns, boolean genTIF) {
		mNewColumnsToApplyToModel = new UserColumns();
		mColumnMapping = new PetrifiableVector<MappedUserColumnInfo>(MappedUserColumnInfo.class);

		mOldUserFullColumns = (UserColumns)currentColumns.clone();
		mOldUserFullColumns.petrify();
		UserColumnDefinition targetUDC;

		// FIXME: moving of field order is not considered
		for(int i=0; i < currentColumns.sizeOfAll() ; i++ ) {
			UserColumnDefinition oldUDC = currentColumns.getFromAll(i);
			// loop user fields - find field with same name
			targetUDC = targetColumns.getByName(oldUDC.getmName());
			assert(targetUDC == null || targetUDC.getmType() != UserColumnDataType.CONSENT_TO_TERMS) : "Caller must provide clean list of non-consent fields";
			if (targetUDC == null) {
				// not scheduled for removal - keep as is
				mNewColumnsToApplyToModel.addElementForEdit(oldUDC);
				mNewColumnsToApplyToModel.applyEditBuffer();
				// Kept columns record their old index, so the mapping skips removed ones. Example:
				// removing index 1 of 3 leaves mappings 0 and 2.
				mColumnMapping.add(new MappedUserColumnInfo(i, oldUDC.getmType()));
			} else {
				// A matched column leaves the model even when genTIF is false. genTIF only decides
				// whether its drop is queued.
				if (genTIF) {
					// there is such a name - only mark it
					if (oldUDC.getmType()!=UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
						// Multi-value fields must be ignored, because they map to 2 columns,
						// one is NY65, and the other is suffixed with _V
						// and this might cause problems if both columns are present,
						// which will cause errors due to non-uniqueness of field in SQL lang
						mNamesOfDeletedColumns.add(oldUDC.getmName());
					}
				}
			}
		}
	}

}
