package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;

import java.util.Vector;

/**
 * Removes column referenced by {@code UDC}
 */
public class HostedObjectStandaloneModeTableConversionRemoveFields extends HostedObjectTableConversion {

	static final long serialVersionUID = 4912844634529685474L;

	/**
	 * Constructor for {@code ListContainer}
	 * @param listContainer {@code ListContainer} object
	 * @param currentColumns current
	 * @param targetColumns target
	 * @param genTIF {@code true} then generate {@code TableInfo}
	 */
	public HostedObjectStandaloneModeTableConversionRemoveFields(com.mitevik.lui.hosted.model.it030.ListContainer listContainer, UserColumns currentColumns, @NotNull UserColumns targetColumns, boolean genTIF) {
		// With no hosted list, the conversion belongs to the container alone, and null is passed
		// for the list.
		this(listContainer, (com.mitevik.lui.hosted.model.it030.HostedListBase)null, currentColumns, targetColumns, genTIF);
	}

	/**
	 * Constructor for {@code HostedListBase} instances that works with {@code ListContainer}'s that I belong to
	 * @param hostedList {@code HostedListBase} object
	 * @param currentColumns current
	 * @param targetColumns target
	 * @param genTIF {@code true} then generate {@code TableInfo}
	 * @param columnsToPrepareForRemove columns to be prepared for move
	 */
	public HostedObjectStandaloneModeTableConversionRemoveFields(com.mitevik.lui.hosted.model.it030.HostedListBase hostedList, UserColumns currentColumns, @NotNull UserColumns targetColumns, boolean genTIF, Vector<UserColumnMoveInfo> columnsToPrepareForRemove) {
		// The container is read from the hosted list, so hostedList must not be null.
		this(hostedList.getListContainer(), hostedList, currentColumns, targetColumns, genTIF);
		// Only this constructor sets the columns to prepare for move. The container-only
		// constructor leaves that field as the base class has it.
		this.mColumnsToPrepareForMove = columnsToPrepareForRemove;
	}

	private HostedObjectStandaloneModeTableConversionRemoveFields(com.mitevik.lui.hosted.model.it030.ListContainer listContainer, com.mitevik.lui.hosted.model.it030.HostedListBase hostedList, UserColumns currentColumns, @NotNull UserColumns targetColumns, boolean genTIF) {
		super(listContainer, hostedList);
		// The model is rebuilt from scratch and keeps only columns not named in targetColumns.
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
				// A kept column records its old index, so gaps appear where columns were dropped.
				// Example: removing index 1 of 3 leaves mappings 0 and 2.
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
