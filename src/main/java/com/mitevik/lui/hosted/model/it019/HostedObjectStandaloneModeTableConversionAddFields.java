package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;

/**
 * StandaloneConversionMode mode conversion that lives with the {@code ListContainer}
 */
public class HostedObjectStandaloneModeTableConversionAddFields extends HostedObjectTableConversion {

	static final long serialVersionUID = 4912844634529685474L;

	/**
	 * Constructor for {@code ListContainer}
	 * @param listContainer {@code ListContainer} object
	 * @param currentColumns current
	 * @param targetColumns target
	 * @param genTIF {@code true} then generate {@code TableInfo}
	 */
	public HostedObjectStandaloneModeTableConversionAddFields(com.mitevik.lui.hosted.model.it030.ListContainer listContainer, @NotNull UserColumns currentColumns, @NotNull UserColumns targetColumns, boolean genTIF) {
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
	 */
	public HostedObjectStandaloneModeTableConversionAddFields(com.mitevik.lui.hosted.model.it030.HostedListBase hostedList, @NotNull UserColumns currentColumns, @NotNull UserColumns targetColumns, boolean genTIF) {
		// The container comes from the hosted list, so hostedList must not be null.
		this(hostedList.getListContainer(), hostedList, currentColumns, targetColumns, genTIF);
	}

	private HostedObjectStandaloneModeTableConversionAddFields(com.mitevik.lui.hosted.model.it030.ListContainer listContainer, com.mitevik.lui.hosted.model.it030.HostedListBase hostedList, @NotNull UserColumns currentColumns, @NotNull UserColumns targetColumns, boolean genTIF) {
		super(listContainer, hostedList);
		// The model starts as a copy of the current columns. Existing entries keep their indexes,
		// and new ones are appended.
		mNewColumnsToApplyToModel = (UserColumns)currentColumns.clone();
		mOldUserFullColumns = (UserColumns)currentColumns.clone();
		mOldUserFullColumns.petrify();

		mColumnMapping = new PetrifiableVector<MappedUserColumnInfo>(MappedUserColumnInfo.class);
		// Each existing column maps to its own index, so mapping k refers to current column k.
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
			// Example: target "Age" becomes "Age$". A finalize step later matches this suffix to
			// restore "Age".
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
			// The column joins the model even without genTIF. genTIF only decides whether a table
			// add is queued.
			if (genTIF) {
				mColumnsToAdd.add(mUDCToAddAsOptional);
			}
			// This mapping has no source index, because the column did not exist before.
			mColumnMapping.add(new MappedUserColumnInfo(mUDCToAddAsOptional.getmType()));
		}

		// keep the consent field at the end of the columns
		int ctiIdx = mNewColumnsToApplyToModel.getConsentFieldIndex();
		if (ctiIdx!=-1) {

			// The consent column is read before removal so it can be appended at the end. Example:
			// [A, Consent] plus B gives [A, B$, Consent].
			UserColumnDefinition parentUDC = mNewColumnsToApplyToModel.getFromAll(ctiIdx);

			// remove the consent column from its current position
			UserColumns.removeConsentField(mNewColumnsToApplyToModel, mColumnMapping);

			// append it again after the added fields
			mNewColumnsToApplyToModel.addElementForEdit(parentUDC);
			mNewColumnsToApplyToModel.applyEditBuffer();
			mColumnMapping.add(new MappedUserColumnInfo(ctiIdx, parentUDC.getmType()));
		}

		// and we're done
		mNewColumnsToApplyToModel.petrify();
		mColumnMapping.petrify();

		mMustReCalculateForDerivedFields = false;
	}
}
