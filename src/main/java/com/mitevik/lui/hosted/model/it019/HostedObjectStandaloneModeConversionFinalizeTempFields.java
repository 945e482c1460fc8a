package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.SerializablePair;

import java.util.TreeMap;

/**
 * Punch names with appr rules for StandaloneConversionMode mode
 */
public class HostedObjectStandaloneModeConversionFinalizeTempFields extends HostedObjectTableConversion {
	private static final long serialVersionUID = 7009203471097131188L;

	/**
	 * Constructor for {@code ListContainer}
	 * @param listContainer {@code ListContainer}
	 * @param currentColumns current list of column fulls
	 * @param targetColumns target list of column fulls (names with temp $ modifier)
	 * @param genTIF {@code true} then generate {@code TableInfo}
	 */
	public HostedObjectStandaloneModeConversionFinalizeTempFields(com.mitevik.lui.hosted.model.it030.ListContainer listContainer, UserColumns currentColumns, UserColumns targetColumns, boolean genTIF) {
		// With no hosted list, the conversion is tied to the container alone, and null is passed
		// for the list.
		this(listContainer, (com.mitevik.lui.hosted.model.it030.HostedListBase)null, currentColumns, targetColumns, genTIF);
	}

	/**
	 * Constructor for {@code HostedListBase} instances that works with {@code ListContainer}'s that I belong to
	 * @param hostedList {@code HostedListBase} object
	 * @param currentColumns current list of column fulls
	 * @param targetColumns target list of column fulls (names with temp $ modifier)
	 * @param genTIF {@code true} then generate {@code TableInfo}
	 */
	public HostedObjectStandaloneModeConversionFinalizeTempFields(com.mitevik.lui.hosted.model.it030.HostedListBase hostedList, UserColumns currentColumns, UserColumns targetColumns, boolean genTIF) {
		// The container is read from the hosted list, so hostedList must not be null here.
		this(hostedList.getListContainer(), hostedList, currentColumns, targetColumns, genTIF);
	}

	/**
	 * Internal constructor
	 */
	private HostedObjectStandaloneModeConversionFinalizeTempFields(com.mitevik.lui.hosted.model.it030.ListContainer listContainer, com.mitevik.lui.hosted.model.it030.HostedListBase hostedList, UserColumns currentColumns, UserColumns targetColumns, boolean genTIF) {
		super(listContainer, hostedList);
		mNewColumnsToApplyToModel = new UserColumns();
		mColumnMapping = new PetrifiableVector<MappedUserColumnInfo>(MappedUserColumnInfo.class);

		// The snapshot of the pre-conversion columns is taken from a clone, so petrifying it
		// leaves currentColumns itself as it was.
		mOldUserFullColumns = (UserColumns)currentColumns.clone();
		mOldUserFullColumns.petrify();

		// sort out oldFieldIndex->UDC translation table
		int i,j;
		// The key is the index in currentColumns. Only current columns that still carry the
		// temporary "$" suffix get an entry.
		TreeMap<Integer, UserColumnDefinition> translationTable = new TreeMap<Integer, UserColumnDefinition>();

		// generate old->new translation table:
		// first, put-in into map only that UDC that are present in old columns
		for(i=0; i < targetColumns.sizeOfAll(); i++) {
			UserColumnDefinition targetColumn = targetColumns.getFromAll(i);
			// Example: target "Age" matches current column "Age$". A target without such a temp
			// column is skipped.
			UserColumnDefinition oldColumn = currentColumns.getByName(targetColumn.getmName() + "$");
			if (oldColumn != null) {
				// list of column definitions mentions changed field
				j = currentColumns.indexOf(oldColumn);
				// If two targets hit the same current column, the later one overwrites the earlier
				// entry.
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
				// Without genTIF the model still takes the target definition, but no rename or
				// modify step is queued.
				if (genTIF) {
					// multi-value fields feature two columns - so we must not modify them
					if (newColumn.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST
					    &&
					    newColumn.getmType() != UserColumnDataType.CONSENT_TO_TERMS
					    ) {

						// The rename goes from the temp name, such as "Age$", to the target's full
						// column details rather than its bare name.
						mColumnRenameSteps.add(new SerializablePair<>(oldColumn.getmName(), newColumn.getColumnDetails(false, 100)));
						mColumnsToModify.add(new ZModifyColumnInformation(newColumn, oldColumn));
					}
				}
			}

			// new defn remains unchanged
			// or changed but is properly saved to mColumnsToModify list...
			mNewColumnsToApplyToModel.addElementForEdit(newColumn);
			// The output keeps the current order, so model entry k maps back to current index k.
			mNewColumnsToApplyToModel.applyEditBuffer();
			mColumnMapping.add(new MappedUserColumnInfo(i, newColumn.getmType()));
		}

		// and we're done
		mNewColumnsToApplyToModel.petrify();
		mColumnMapping.petrify();
	}


}
