package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.SerializablePair;

import java.util.TreeMap;

/**
 * Punch names with appr rules for StandaloneConversionMode mode
 */
@Deprecated
public class HostedObjectStandaloneModeConversionStepFinalizeTempFields extends HostedObjectConversionStepWithoutDependingListConversion {
	private static final long serialVersionUID = 7009203471097131188L;

	/**
	 * Constructor
	 * @param currentColumns current list of column fulls
	 * @param targetColumns target list of column fulls (names with temp $ modifier)
	 * @param genTIF {@code true} then generate {@code TableInfo}
	 */
	public HostedObjectStandaloneModeConversionStepFinalizeTempFields(UserColumns currentColumns, UserColumns targetColumns, boolean genTIF) {
		// The model is rebuilt from scratch, one entry per current column, in the current order.
		mNewColumnsToApplyToModel = new UserColumns();
		mColumnMapping = new PetrifiableVector<MappedUserColumnInfo>(MappedUserColumnInfo.class);

		mOldUserFullColumns = (UserColumns)currentColumns.clone();
		mOldUserFullColumns.petrify();

		// sort out oldFieldIndex->UDC translation table
		int i,j;
		// Keyed by index in currentColumns. Only current columns named target name plus "$" get an
		// entry, and a later duplicate overwrites an earlier one.
		TreeMap<Integer, UserColumnDefinition> translationTable = new TreeMap<Integer, UserColumnDefinition>();

		// generate old->new translation table:
		// first, put-in into map only that UDC that are present in old columns
		for(i=0; i < targetColumns.sizeOfAll(); i++) {
			UserColumnDefinition targetColumn = targetColumns.getFromAll(i);
			// Example: target "Age" pairs with current "Age$". Targets without a temp counterpart
			// add nothing.
			UserColumnDefinition oldColumn = currentColumns.getByName(targetColumn.getmName() + "$");
			if (oldColumn != null) {
				// list of column definitions mentions changed field
				j = currentColumns.indexOf(oldColumn);
				translationTable.put(j, targetColumn);
			}
		}

		// second, for each column from current list of columns
		// insert curr defn if it's not changed
		// or insert new defn if it's changed
		for(i=0; i < currentColumns.sizeOfAll() ; i++ ) {
			UserColumnDefinition oldColumn = currentColumns.getFromAll(i);
			UserColumnDefinition newColumn;

			if (!translationTable.containsKey(i)) {
				// list of column definitions does not mention changed field
				// therefore this field will remain intact
				newColumn = oldColumn;
			} else {
				// list of column definitions mentions changed field
				// thus, it's schedule for mColumnsToModify list
				newColumn = translationTable.get(i);
				// Without genTIF the model still switches to the target definition, but no rename
				// or modify step is queued.
				if (genTIF) {
					// multi-value fields feature two columns - so we must not modify them
					if (newColumn.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST
						&&
						newColumn.getmType() != UserColumnDataType.CONSENT_TO_TERMS
					) {

						// The rename goes from the temp name to the bare target name, for example
						// "Age$" to "Age".
						mColumnRenameSteps.add(new SerializablePair<String, String>(oldColumn.getmName(), newColumn.getmName()));
						mColumnsToModify.add(new HostedObjectConversionStepAlterTable.ZModifyColumnInformation(newColumn, oldColumn));
					}
				}
			}

			// new defn remains unchanged
			// or changed but is properly saved to mColumnsToModify list...
			mNewColumnsToApplyToModel.addElementForEdit(newColumn);
			mNewColumnsToApplyToModel.applyEditBuffer();
			// Entry k of the new model maps to current index k, because the order is never changed
			// here.
			mColumnMapping.add(new MappedUserColumnInfo(i, newColumn.getmType()));
		}

		// and we're done
		mNewColumnsToApplyToModel.petrify();
		mColumnMapping.petrify();
	}


}
