/*
 * Backs a multi-page wizard that edits a hosted object: its name, public description and an
 * ordered list of user-defined columns (profile fields). The working columns in mUserColumns, the
 * mapping in mUserColumnsMapping and the per-column imported-data-only flags are addressed by the
 * same list index. Every insert, delete or move must therefore update them together, and
 * mNameColumnIndexes is shifted to follow. Edits to one column go through the edit buffer of
 * mUserColumns and only reach the list when applied. Derivation rules are checked level by level
 * and searched for circular references. Two inner forms read and write per-column input
 * validators.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.hosted.model.ChangedHostedObjectModelData;
import com.mitevik.lui.hosted.model.CustomizableInputControl;
import com.mitevik.lui.hosted.model.CustomizableObjectWithUserColumns;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.GenericProfileFieldType;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.UserColumnInputControl;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidationType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorDate;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorEmailAddress;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorFullName;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorNumericRange;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorRange;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorStringLengthRange;
import com.mitevik.lui.hosted.model.it019.UserColumnMoveInfo;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.DerivationRule;
import com.mitevik.lui.hosted.model.it030.DerivationRuleFormulaBased;
import com.mitevik.lui.hosted.model.it030.DerivationRuleSecondaryValueBased;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.custom.v1.UserColumnControlInfo;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.Headers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Form for a generic Hosted Object.
 */
public abstract class HostedObjectBaseForm extends TabAwareWizardForm
		implements UserColumnsChangeDetector, ChangedHostedObjectModelData, CustomizableObjectWithUserColumns,
		CustomizableObjectFormWithProfileFields {

	/**
	 * Type check applied when a column's type changes in applyUserColumnEditBuffer: a column whose
	 * new type is outside this list is dropped from the name columns.
	 */
	public static final UserColumnDataType ALLOWED_TYPES_FOR_NAME_FIELDS[] = new UserColumnDataType[] {
			UserColumnDataType.STRING, UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST };

	/**
	 * Kept trimmed by setmName; an empty value fails validateGeneralInfo and
	 * isGeneralInfoComplete.
	 */
	private String mName = "";
	/**
	 * Never null after a setter call, because setmPublicDescription stores "" for null.
	 */
	private String mPublicDescription = "";
	/**
	 * Working copy of the columns; it also holds the current edit index and edit buffer used by
	 * the column editor methods.
	 */
	protected UserColumns mUserColumns = new UserColumns();
	/**
	 * One entry per column, built by prepareForDefaultValuesDetailsTab: null when the column has
	 * no default, otherwise the column's imported-data-only setting. It is only rebuilt there, not
	 * on insert or delete, so readers guard against it being shorter than the column list.
	 */
	private Vector<Boolean> mUserColumnsForImportedDataOnly;
	/**
	 * Snapshot of the columns as first given to initializeNewUserColumnsAndDependingSettings; it
	 * is reached through the original indexes stored in the mapping.
	 */
	protected UserColumns mOriginalUserColumns;
	/**
	 * Holds exactly one entry per column in mUserColumns, at the same position, with the column's
	 * original index (-1 for a column added in this form) and its tracked type.
	 */
	protected PetrifiableVector<MappedUserColumnInfo> mUserColumnsMapping = new PetrifiableVector<MappedUserColumnInfo>(
			MappedUserColumnInfo.class);
	private boolean mTableCreated;
	/**
	 * Fixed at construction; in restricted mode new columns and some changed columns must get
	 * defaults, and incomplete derivation rules become errors.
	 */
	private final boolean mEditRestricted;
	/**
	 * Source of the current User, looked up under User.SESSION_KEY and used as the cache scope for
	 * selection list and derivation rule lookups.
	 */
	protected HttpSession mSession;
	/**
	 * Selection lists offered for columns, keyed by selection list sequence number;
	 * refreshAvailableSelectionLists replaces the whole table.
	 */
	protected Hashtable<String, LookupTableInfo> mAvailableSelectionLists = new Hashtable<String, LookupTableInfo>();

	/**
	 * Inner-class instances bound to this form, so they always work on the current mUserColumns
	 * even after it is replaced.
	 */
	protected InputValidationSettingsForm mInputValidationSettings = new InputValidationSettingsForm();
	protected InputValidationSettingsEditorForm mInputValidationSettingsEditor = new InputValidationSettingsEditorForm();

	protected long mUserColumnsTimeStamp;

	/**
	 * Values produced by getmSelectedColumnType_String and parsed back by
	 * setmSelectedColumnType_String, e.g. "derived", "pre:BIRTHDAY" or "generic:DATE".
	 */
	public static final String DERIVED_COLUMN = "derived";
	public static final String PREDEFINED_TYPE_PREFIX = "pre:";
	public static final String GENERIC_TYPE_PREFIX = "generic:";

	private boolean mShowAdvancedOnGeneralPage;
	/**
	 * Columns taken out by moveCurrentUserColumn, each with its original index, so
	 * undoMoveUserColumn can restore them; null until the first move.
	 */
	private Vector<UserColumnMoveInfo> mColumnsToMoveOut;
	/**
	 * When set, a required column needs a default even if it is neither new nor subject to the
	 * restricted-mode rule in isUserColumnDefaultValueRequired.
	 */
	protected boolean mDefaultsForMandatoryColumnsRequired;

	/**
	 * Positions in mUserColumns of the columns used as name fields, or null for none; every delete
	 * and move shifts these numbers to keep them pointing at the same columns.
	 */
	protected int[] mNameColumnIndexes;

	protected HostedObjectBaseForm(final boolean pEditRestricted,
			final HttpSession pSession) {
		super();
		mEditRestricted = pEditRestricted;
		mSession = pSession;
	}

	@SuppressWarnings("this-escape")
	protected HostedObjectBaseForm(final HostedObjectBaseForm pForm) {
		super(pForm);
		mSession = pForm.mSession;
		mName = pForm.mName;
		mPublicDescription = pForm.mPublicDescription;
		cloneUserColumnsAndRelatedSettings(pForm);
		mTableCreated = pForm.mTableCreated;
		mEditRestricted = pForm.isEditRestricted();
		mAvailableSelectionLists = pForm.mAvailableSelectionLists;
		mUserColumnsTimeStamp = pForm.mUserColumnsTimeStamp;
		cloneColumnsToMoveOut(pForm);
		mDefaultsForMandatoryColumnsRequired = pForm.mDefaultsForMandatoryColumnsRequired;

		// A fresh array is needed because decrement and move edit the array in place and would
		// otherwise change the source form too.
		if (pForm.mNameColumnIndexes == null) {
			mNameColumnIndexes = null;
		} else {
			mNameColumnIndexes = new int[pForm.mNameColumnIndexes.length];
			System.arraycopy(pForm.mNameColumnIndexes, 0, mNameColumnIndexes,
					0, mNameColumnIndexes.length);
		}
	}

	public void setDefaultsForMandatoryColumnsRequired(boolean required) {
		// Only stores the flag and does not mark the form as changed.
		mDefaultsForMandatoryColumnsRequired = required;
	}

	/**
	 * Switches the secondary column references of formula-based derivation rules
	 * to their label form.
	 */
	static void prepareUserColumns(final CacheScope pCacheScope, final UserColumns pColumns)
			throws InternalServerException {

		// init cache for LookupTable schema info
		SelectionListSource.LookupTableSecondaryColumnDefinitionCache cache =
				new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(
						pCacheScope, pColumns);

		// One lookup-table cache serves every column. Only the columns returned by iteratorSingle
		// are visited, and only formula-based rules are switched to label references.
		Iterator<UserColumnDefinition> iter = pColumns.iteratorSingle();
		while(iter.hasNext()) {
			UserColumnDefinition col = iter.next();
			DerivationRule rule = col.getmDerivationRule();
			if (rule instanceof DerivationRuleFormulaBased) {
				((DerivationRuleFormulaBased)rule).switchSecondaryColumnLabelsAndDatabaseNames(cache,
						SecondaryColumnReferenceType.LABEL);
			}
		}
	}

	public int[] getmNameColumnIndexes() {
		// Returns the live array, so a caller that edits it changes this form's name columns
		// without marking it changed.
		return mNameColumnIndexes;
	}

	public void setmNameColumnIndexes(int[] pNameColumnIndexes) {
		// Arrays.equals treats two nulls as equal and compares contents otherwise, so the form is
		// marked changed only on a real difference; the caller's array is then kept by reference.
		if (!Arrays.equals(mNameColumnIndexes, pNameColumnIndexes)) {
			mNameColumnIndexes = pNameColumnIndexes;
			setChanged(true);
		}
	}

	public long getmUserColumnsTimeStamp() {
		return mUserColumnsTimeStamp;
	}

	/**
	 * @see #getmNameColumnIndexes()
	 */
	public String getmNameColumnIndexes_String() {
		// Joins the indexes with ';', e.g. {2, 5} gives "2;5"; a null array gives null and an
		// empty array gives "".
		int[] name_col_indexes = getmNameColumnIndexes();
		if (name_col_indexes == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (int i : name_col_indexes) {
			if (!first) builder.append(';');
			builder.append(i);
			first = false;
		}
		return builder.toString();
	}

	/**
	 * @see #setmNameColumnIndexes(int[])
	 */
	public void setmNameColumnIndexes_String(String pNameColumnIndexes) {
		// Null leaves the indexes untouched. Otherwise the string is trimmed and split at ';',
		// e.g. " 2;5 " gives {2, 5}. A string without tokens, such as "" or ";", yields null and
		// clears the name columns. A token that Integer.parseInt rejects, such as " 5" with an
		// inner space, throws NumberFormatException before anything is stored.
		if (pNameColumnIndexes != null) {
			pNameColumnIndexes = pNameColumnIndexes.trim();
			int[] name_col_indexes = null;
			int idx = 0;
			for (StringTokenizer tokenizer =
				new StringTokenizer(pNameColumnIndexes, ";");
					tokenizer.hasMoreTokens();) {
				if (name_col_indexes == null) {
					// countTokens is called before the first nextToken, so it counts every token
					// and sizes the array exactly.
					name_col_indexes = new int[tokenizer.countTokens()];
				}
				name_col_indexes[idx++] = Integer.parseInt(tokenizer.nextToken());
			}
			setmNameColumnIndexes(name_col_indexes);
		}
	}

	public void setmUserColumnsTimeStamp(long pUserColumnsTimeStamp) {
		mUserColumnsTimeStamp = pUserColumnsTimeStamp;
	}

	public void cloneColumnsToMoveOut(HostedObjectBaseForm pForm) {
		// Each entry is cloned, so undoing a move in the copy does not alter the source form's
		// list.
		if (pForm.mColumnsToMoveOut != null) {
			mColumnsToMoveOut = new Vector<UserColumnMoveInfo>();
			for (UserColumnMoveInfo info : pForm.mColumnsToMoveOut) {
				mColumnsToMoveOut.add(info.clone());
			}
		} else {
			mColumnsToMoveOut = null;
		}
	}

	/**
	 * Just for read access.
	 */
	public Vector<UserColumnMoveInfo> getColumnsToMoveOut() {
		return mColumnsToMoveOut;
	}

	public InputValidationSettingsForm getmInputValidationSettings() {
		return mInputValidationSettings;
	}

	@Override
	public boolean isChanged() {
		// Besides this form's own flag, the form counts as changed if the columns or any mapping
		// entry report a change; the loop stops at the first changed entry.
		boolean result = super.isChanged() || mUserColumns.isChanged();
		int iterator = 0;
		while (!result && iterator < mUserColumnsMapping.size()) {
			result = mUserColumnsMapping.elementAt(iterator).isChanged();
			iterator++;
		}
		return result;
	}

	@Override
	public void setChanged(final boolean pChanged) {
		// Setting true only touches this form's flag, but clearing also resets the flags of the
		// columns and of every mapping entry, because isChanged reads all of them.
		super.setChanged(pChanged);
		if (!pChanged) {
			mUserColumns.setChanged(false);
			for (int i = 0; i < mUserColumnsMapping.size(); i++) {
				mUserColumnsMapping.elementAt(i).setChanged(false);
			}
		}
	}

	public boolean isEditRestricted() {
		return mEditRestricted;
	}

	public boolean isNewUserColumn(int index) {
		// An original index of -1 marks a column added in this form rather than loaded from the
		// original columns.
		return mUserColumnsMapping.elementAt(index).getmOriginalIndex() == -1;
	}

	public boolean areDefaultsRequired() {
		// Outside restricted mode this always answers false, whatever the columns require.
		if (isEditRestricted()) {
			for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
				if (isUserColumnDefaultValueRequired(i)) {
					return true;
				}
			}
		}
		return false;
	}

	public void addUserColumn() {
		// The mapping entry is appended with the column's type so the mapping stays one entry per
		// column at the same position.
		UserColumnDefinition column = mUserColumns.initNewElement();
		mUserColumns.addElementForEdit(column);
		mUserColumnsMapping.add(new MappedUserColumnInfo(column.getmType()));
	}

	public void removeUserColumn(final int pListIndex, CacheScope scope) throws InternalServerException {
		// Pending edits are applied first so the entry deleted at pListIndex is the stored one and
		// the edit buffer no longer refers to it.
		mUserColumns.applyEditBuffer();
		mUserColumns.deleteEntryAt(pListIndex);
		mUserColumnsMapping.remove(pListIndex);
		// The removed column leaves the name columns and later ones move down, e.g. name indexes
		// {1, 3, 4} with column 3 removed become {1, 4} and then {1, 3}.
		removeIndexFromNameColumnIndexes(pListIndex);
		decrementFollowingNameColumnIndexes(pListIndex + 1);

		// Revalidation recomputes the derivation rules since one may have referenced the removed
		// column; its returned errors are not used here.
		validateDerivationRules(scope);
		initSelectedTabIDs();
	}

	public void currentUserColumnUpOrDown(boolean down) {
		// The mapping entry moves in step with the column, so the target position idx+1 or idx-1
		// must lie inside the list.
		int idx = mUserColumns.getmListEditIndex();
		MappedUserColumnInfo mapped = mUserColumnsMapping.remove(idx);
		if (down) {
			mUserColumnsMapping.add(idx + 1, mapped);
		} else {
			mUserColumnsMapping.add(idx - 1, mapped);
		}
		mUserColumns.moveCurrentEntry(down);

		// Swaps the name index of the moved column with its neighbour's, see moveNameColumnIndex.
		moveNameColumnIndex(idx, down);
	}

	public void undoMoveUserColumn(int pMoveListIdx) {
		// The restored column is appended at the end, not put back at its old position. Its
		// mapping keeps the original index, so it still counts as an existing column.
		UserColumnMoveInfo moveInfo = mColumnsToMoveOut.get(pMoveListIdx);
		mUserColumns.addElementForEdit(moveInfo.mColumnToMove);
		MappedUserColumnInfo mapping = new MappedUserColumnInfo(moveInfo.mOriginalColumnIndex, moveInfo.mColumnToMove.getmType());
		mUserColumnsMapping.add(mapping);

		mUserColumns.applyEditBuffer();
		mUserColumns.resetEditIndex();

		mColumnsToMoveOut.remove(pMoveListIdx);
	}

	public void moveCurrentUserColumn(CacheScope scope) throws InternalServerException, ColumnNotAvailableForMoveOutException {
		// Only columns that take part in neither selection list dependencies nor derivation rules
		// may be moved out, see isAvailableForMoveOut; otherwise the exception carries the
		// column's name.
		int idx = mUserColumns.getmListEditIndex();
		UserColumnDefinition col = mUserColumns.getFromAll(idx);

		if (isAvailableForMoveOut(idx)) {
		    if (mColumnsToMoveOut == null) {
		        mColumnsToMoveOut = new Vector<UserColumnMoveInfo>();
		    }

	        mUserColumns.applyEditBuffer();

			// The move info reads the mapping at idx for the original index, so it must be built
			// before the mapping entry is removed below.
			UserColumnMoveInfo moveInfo = createMoveInfoForColumn(idx, col);
			mColumnsToMoveOut.add(moveInfo);

			// Same bookkeeping as removeUserColumn: columns, mapping and name indexes are kept
			// aligned, then derivation rules and tabs are refreshed.
			mUserColumns.deleteEntryAt(idx);
			mUserColumnsMapping.remove(idx);
			removeIndexFromNameColumnIndexes(idx);
			decrementFollowingNameColumnIndexes(idx+1);

			validateDerivationRules(scope);
			initSelectedTabIDs();
		} else {
			String colName = col.getmName();
			throw new ColumnNotAvailableForMoveOutException(colName);
		}
	}

	/**
	 * Thrown by moveCurrentUserColumn; mColumnName is the name of the column that could not be
	 * moved.
	 */
	public static class ColumnNotAvailableForMoveOutException extends Exception {

		public final String mColumnName;

		public ColumnNotAvailableForMoveOutException(String pColumnName) {
			mColumnName = pColumnName;
		}
	}

	protected UserColumnMoveInfo createMoveInfoForColumn(int idx,
			UserColumnDefinition col) {
		// Overridable hook: records the column together with its original index from the mapping,
		// which is -1 for a column added in this form.
		UserColumnMoveInfo moveInfo = new UserColumnMoveInfo(col,
				mUserColumnsMapping.get(idx).getmOriginalIndex());
		return moveInfo;
	}

	public void resetUserColumnEditBuffer() {
		// Nothing is reset while no column is selected, i.e. the edit index is -1.
		if (mUserColumns.getmListEditIndex() > -1) {
			mUserColumns.resetEditBuffer();
		}
	}

	public void applyUserColumnEditBuffer() {
		int idx = mUserColumns.getmListEditIndex();

		// Applies only when something changed and the edit index points at a stored column; an
		// index equal to the column count applies nothing here.
		if (mUserColumns.isChanged() && idx > -1
				&& idx < mUserColumns.sizeOfAll()) {
			UserColumnDefinition mEditBuffer = mUserColumns.getmEditBuffer();
			UserColumnDefinition originalColumn = mUserColumns.getFromAll(idx);

			// Example: a STRING name column changed to LONG loses its validator and is removed
			// from the name columns before the buffer is written back.
			if (mEditBuffer.getmType() != originalColumn.getmType()) {
				// delete the input validator if the datatype has been changed
				// and keep it only if the datatype is still the same
				mEditBuffer.setmInputValidator(null);

				// The column stays in place, so the other name indexes need no shifting. A column
				// whose previous type was STRING, or whose new type is not allowed for name fields,
				// is taken out of the name columns here.
				if (originalColumn.getmType() == UserColumnDataType.STRING
						|| !Arrays.asList(ALLOWED_TYPES_FOR_NAME_FIELDS).contains(mEditBuffer.getmType())) {
					removeIndexFromNameColumnIndexes(idx);
				}
			}

			mUserColumns.applyEditBuffer();
		}
	}

	public void selectUserColumnForEdit(final int pListIndex)
			throws InvalidUsageException {

		// Only an index greater than the column count is rejected, so the index equal to the count
		// passes and is selected.
		if (mUserColumns.sizeOfAll() < pListIndex) {
			throw new InvalidUsageException();
		}

		mUserColumns.setmListEditIndex(pListIndex);
		mUserColumns.resetEditBuffer();
	}

	public void removeEmptyUserColumns() {
		// The index advances only when nothing was deleted, because a deletion shifts the next
		// column into position i.
		int i = 0;
		while (i < mUserColumns.sizeOfAll()) {
			// Only new columns that are empty are dropped; columns loaded from the original set
			// stay even when empty.
			if (mUserColumns.getFromAll(i).isEmpty() && isNewUserColumn(i)) {
				mUserColumns.deleteEntryAt(i);
				mUserColumnsMapping.remove(i);
				removeIndexFromNameColumnIndexes(i);
				decrementFollowingNameColumnIndexes(i + 1);
			} else {
				i++;
			}
		}
		initSelectedTabIDs();
	}

	/**
	 * Removes selection list subset source column names of columns where the source column
	 * does not actually reference a column with the same lookup table (or it does not exist at all).
	 */
	public void removeInvalidSelectionListSubsetDependencies() {
		for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
			SelectionListSource selectionListSource = mUserColumns.getFromAll(i).getmSelectionListSource();
			// Only sources with subset sequence number -1, meaning the subset is driven by another
			// field, name a source field to verify; an invalid one is reset to subset 0 with no
			// source field.
			if (selectionListSource != null && selectionListSource.getmSubsetSeqNo() == -1
					&& selectionListSource.getmSubsetSourceFieldName() != null) {
				// something to verify...
				UserColumnDefinition sourceCol = mUserColumns.getByName(selectionListSource.getmSubsetSourceFieldName());
				// The source is invalid when the named column is missing, has no selection list,
				// or uses a selection list other than the one recorded for it.
				if (sourceCol == null || sourceCol.getmSelectionListSource() == null ||
						!Util.areObjectsEqual(sourceCol.getmSelectionListSource().getmSelectionListSeqNo(),
							selectionListSource.getmSubsetSourceFieldSelectionListSeqNo())) {
					// source field name is effectively invalid
					selectionListSource.setmSubsetSeqNo(0);
					selectionListSource.setmSubsetSourceFieldName(null);
					selectionListSource.setmSubsetSourceFieldSelectionListSeqNo(null);
				}
			}
		}
	}

	/**
	 * Synchronizes the column types tracked in the column mapping with the
	 * current types of the user columns.
	 */
	public void applyColumnChangesToDefaultValues() {
		// Mapping entries are matched by position, so this relies on the mapping having one entry
		// per column in the same order.
		for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
			mUserColumnsMapping.get(i).setUserColumnType(mUserColumns.getFromAll(i).getmType());
		}
	}

	public void applyDefaultValuesToUserColumns() {
		// does nothing in this base class
	}

	public void resetUserColumnEditIndex() {
		mUserColumns.resetEditIndex();
	}

	public void setDisplayDetails(int index, ZCustomizableControlDisplayDetails pDisplayDetails) {
		// Copies the label, description and default style attributes from the details into the
		// column at index.
		UserColumnDefinition col = mUserColumns.getFromAll(index);
		col.setmDisplayName(pDisplayDetails.mLabel);
		col.setmDescription(pDisplayDetails.mDescription);
		col.setmDefaultAttributes(pDisplayDetails.mDefaultStyleAttributes);
	}

	public AttributeValidatorBase getProfileFieldStyleValidator(int index) {
		// The validator depends on the form's default layout version as well as on the column.
		return mUserColumns.getFromAll(index).getProfileFieldStyleValidator(getmDefaultLayoutVersion());
	}

	public String getmName() {
		return mName;
	}

	/**
	 * Same as {@link #getmName()}.
	 */
	@Override
	public String getName() {
		return getmName();
	}

	public void setmName(final String pName) {
		// pName must not be null; the trimmed value is stored, and the form is marked changed only
		// when it differs.
		final String p_name = pName.trim();

		if (!p_name.equals(mName)) {
			mName = p_name;
			setChanged(true);
		}
	}

	public String getmPublicDescription() {
		return mPublicDescription;
	}

	public void setmPublicDescription(final String pPublicDescription) {
		// Null and blank input both end up as "", so the stored value is never null.
		final String p_public_description = (pPublicDescription == null)
				? ""
				: pPublicDescription.trim();

		if (!p_public_description.equals(mPublicDescription)) {
			mPublicDescription = p_public_description;
			setChanged(true);
		}
	}

	public void initializeNewUserColumnsAndDependingSettings(final UserColumns pUserColumns)
			throws InternalServerException {
		// Loads new columns: the working copy is cloned and formula rule references are switched
		// to label-or-database-name form. The original copy is cloned from the unswitched input.
		// Each column is mapped to its own index, so every column starts as existing and unmoved.
		mUserColumns = (UserColumns) pUserColumns.clone();

		// switch secondary column references of formula-based derivation rules
		Iterator<UserColumnDefinition> iter = mUserColumns.iteratorSingle();
		while(iter.hasNext()) {
			UserColumnDefinition col = iter.next();
			DerivationRule rule = col.getmDerivationRule();
			if (rule instanceof DerivationRuleFormulaBased) {
				// The user and a new lookup-table cache are fetched for each formula-based column.
				User user = (User)mSession.getAttribute(User.SESSION_KEY);

				SelectionListSource.LookupTableSecondaryColumnDefinitionCache cache =
						new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(
								user, mUserColumns);

				((DerivationRuleFormulaBased)rule).switchSecondaryColumnLabelsAndDatabaseNames(cache,
						SecondaryColumnReferenceType.LABEL_OR_DBNAME);
			}
		}

		// Cloned from the parameter rather than from mUserColumns, so the original columns keep
		// the references exactly as given.
		mOriginalUserColumns = (UserColumns) pUserColumns.clone();

		// A new mapping replaces the old one, with original index i and the column's type for each
		// position i.
		mUserColumnsMapping = new PetrifiableVector<MappedUserColumnInfo>(
				MappedUserColumnInfo.class);
		for (int i = 0; i < mOriginalUserColumns.sizeOfAll(); i++) {
			UserColumnDefinition column = mOriginalUserColumns.getFromAll(i);
			mUserColumnsMapping.add(new MappedUserColumnInfo(i, column.getmType()));
		}

		// Rebuilds the imported-data-only flags for the new columns; the default value accessors
		// read those flags by index.
		prepareForDefaultValuesDetailsTab();
	}

	@SuppressWarnings("unchecked")
	public void cloneUserColumnsAndRelatedSettings(final HostedObjectBaseForm pForm) {
		// Clones the working and original columns and copies the mapping entry by entry, so later
		// edits on either form stay separate.
		mUserColumns = (UserColumns) pForm.mUserColumns.clone();
		mOriginalUserColumns = (UserColumns) pForm.mOriginalUserColumns.clone();
		mUserColumnsMapping = cloneColumnMapping(pForm.mUserColumnsMapping);
	}

	public void prepareForDefaultValuesDetailsTab() {
		// initialize mUserColumnsForImportedDataOnly
		mUserColumnsForImportedDataOnly = new Vector<Boolean>();
		for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
			UserColumnDefinition col = mUserColumns.getFromAll(i);
			if (col.getDefaultValue() == null) {
				mUserColumnsForImportedDataOnly.add(null);
			} else {
				mUserColumnsForImportedDataOnly.add(col.isDefaultValueForImportedDataOnly());
			}
		}
	}

	/**
	 * @return an independent clone of the column index mapping
	 */
	public static PetrifiableVector<MappedUserColumnInfo> cloneColumnMapping(
			final PetrifiableVector<MappedUserColumnInfo> pOriginalMapping) {
		// Each entry is rebuilt with the MappedUserColumnInfo copy constructor, so the result
		// shares no entries with the original mapping.
		final PetrifiableVector<MappedUserColumnInfo> result =
				new PetrifiableVector<MappedUserColumnInfo>(MappedUserColumnInfo.class);
		for (final MappedUserColumnInfo ui : pOriginalMapping) {
			result.add(new MappedUserColumnInfo(ui));
		}
		return result;
	}

	/**
	 * Prepares the user columns of this form, see
	 * {@link #prepareUserColumns(CacheScope, UserColumns)}.
	 */
	public void prepareUserColumnsForBeanToModelStrict() throws InternalServerException {
		// The session's User serves as the cache scope for the label switch in prepareUserColumns.
		prepareUserColumns((User) mSession.getAttribute(User.SESSION_KEY), mUserColumns);
	}

	public UserColumns getmUserColumns() {
		return mUserColumns;
	}

	public UserColumns getmUserColumns_Bean2Bean() {
		return mUserColumns;
	}

	/**
	 * Stores a clone.
	 */
	public void setmUserColumns_Bean2Bean(UserColumns pObj) {
		// A clone is stored, so the caller's object and this form's columns stay independent.
		mUserColumns = (UserColumns)pObj.clone();
	}

	public UserColumns getmOriginalUserColumns_Bean2Bean() {
		return mOriginalUserColumns;
	}

	/**
	 * Stores a clone, or <code>null</code>.
	 */
	private void setmOriginalUserColumns_Bean2Bean(UserColumns pObj) {
		// Null stays null instead of being cloned.
		mOriginalUserColumns = (pObj == null) ? null : (UserColumns)pObj.clone();
	}

	@Override
	public UserColumns getUserColumns() {
		return getmUserColumns();
	}

	public int getColumnCount() {
		return mUserColumns.sizeOfAll();
	}

	public abstract int getCountOfColumnsAllowingCustomValidation();

	public int getMultiColumnCount() {
		return mUserColumns.sizeOfMulti();
	}

	public String getmColumnName(final int pListIndex) {
		return mUserColumns.getFromAll(pListIndex).getmName();
	}

	public String getmColumnDescription(final int pListIndex) {
		return mUserColumns.getFromAll(pListIndex).getmDescription();
	}

	public void setmColumnDescription(final int pListIndex,
			final String pDescription) {
		mUserColumns.getFromAll(pListIndex).setmDescription(pDescription);
	}

	public boolean isDerivedColumn(final int pListIndex) {
		UserColumnDefinition col = mUserColumns.getFromAll(pListIndex);
		// A column counts as derived if it has a derivation rule or the EMAIL_DOMAIN predefined
		// type, which needs no rule.
		return col.getmDerivationRule() != null
				|| col.getmPredefinedType() == PredefinedProfileFieldType.EMAIL_DOMAIN;
	}

	public String getmColumnDerivationRuleFormulaText_Page(final int pListIndex) {
		DerivationRule rule = mUserColumns.getFromAll(pListIndex).getmDerivationRule();
		// Null unless the column's rule is formula based.
		if (! (rule instanceof DerivationRuleFormulaBased)) {
			return null;
		}
		return ((DerivationRuleFormulaBased) rule).getmFormulaText();
	}

	public void setmColumnDerivationRuleFormulaText_Page(final int pListIndex, final String pFormulaText) {
		// A column with no rule or a secondary-value rule gets a new formula rule first, so
		// setting the text discards the previous rule.
		UserColumnDefinition col = mUserColumns.getFromAll(pListIndex);
		DerivationRule rule = col.getmDerivationRule();
		if (! (rule instanceof DerivationRuleFormulaBased)) {
			rule = new DerivationRuleFormulaBased();
			col.setmDerivationRule(rule);
		}
		((DerivationRuleFormulaBased) rule).setmFormulaText(pFormulaText);
	}

	public boolean getmColumnDerivationRuleFormulaBased_Page(final int pListIndex) {
		try {
			// Formula mode is shown when no single-select column offers secondary values or when
			// the column already has a formula rule; a lookup failure is logged and treated as
			// false.
			CacheScope scope = (CacheScope)mSession.getAttribute(User.SESSION_KEY);
			return !areSingleSelectColumnsWithSecondaryValuesAvailable(scope)
					|| mUserColumns.getFromAll(pListIndex).getmDerivationRule() instanceof DerivationRuleFormulaBased ;
		} catch (InternalServerException e) {
			e.logException(LUIMain.sLogger, "Unable to determine secondary columns");
			return false;
		}
	}

	public String getmColumnDerivationRuleBaseColumnName_Page(final int pListIndex) {
		DerivationRule rule = mUserColumns.getFromAll(pListIndex).getmDerivationRule();
		// Null unless the column's rule is secondary-value based.
		if (! (rule instanceof DerivationRuleSecondaryValueBased)) {
			return null;
		}
		return ((DerivationRuleSecondaryValueBased) rule).getmBaseColumnName();
	}

	public void setmColumnDerivationRuleBaseColumnName_Page(final int pListIndex,
			final String pBaseColumnName) {
		// A column without a secondary-value rule gets a fresh one, replacing any formula rule,
		// before the base column name is set.
		UserColumnDefinition col = mUserColumns.getFromAll(pListIndex);
		DerivationRule rule = col.getmDerivationRule();
		if (! (rule instanceof DerivationRuleSecondaryValueBased)) {
			rule = new DerivationRuleSecondaryValueBased();
			col.setmDerivationRule(rule);
		}
		((DerivationRuleSecondaryValueBased) rule).setmBaseColumnName(pBaseColumnName);
	}

	public String getmColumnDerivationRuleSecondaryColumnDatabaseName_Page(final int pListIndex) {
		DerivationRule rule = mUserColumns.getFromAll(pListIndex).getmDerivationRule();
		if (! (rule instanceof DerivationRuleSecondaryValueBased)) {
			return null;
		}
		return ((DerivationRuleSecondaryValueBased) rule).getmSecondaryColumnDatabaseName();
	}

	public void setmColumnDerivationRuleSecondaryColumnDatabaseName_Page(final int pListIndex,
			final String pSecondaryColumnDatabaseName) {
		// Same replacement as above: any formula rule is discarded before the secondary column
		// name is stored.
		UserColumnDefinition col = mUserColumns.getFromAll(pListIndex);
		DerivationRule rule = col.getmDerivationRule();
		if (! (rule instanceof DerivationRuleSecondaryValueBased)) {
			rule = new DerivationRuleSecondaryValueBased();
			col.setmDerivationRule(rule);
		}
		((DerivationRuleSecondaryValueBased) rule).setmSecondaryColumnDatabaseName(pSecondaryColumnDatabaseName);
	}

	public String getmOriColumnName(final int pListIndex) {
		// The assertion runs only with assertions enabled. A new column, with original index -1,
		// shows "---" instead of an original name.
		assert isEditRestricted();

		int origIdx = mUserColumnsMapping.get(pListIndex).getmOriginalIndex();
		if (origIdx > -1) {
			return mOriginalUserColumns.getFromAll(origIdx).getmName();
		} else {
			return "---";
		}
	}

	public boolean isExistingColumn(final int pListIndex) {
		// True for columns loaded from the original set, including ones restored by
		// undoMoveUserColumn.
		return mUserColumnsMapping.get(pListIndex).getmOriginalIndex() > -1;
	}

	public String getmColumnDisplayName(final int pListIndex) {
		return mUserColumns.getFromAll(pListIndex).getmDisplayName();
	}

	public String getmColumnType_String(final int pListIndex) {
		return mUserColumns.getFromAll(pListIndex).getmType().toString();
	}

	public MappedUserColumnInfo getUserColumnMapping(final int pListIndex) {
		return mUserColumnsMapping.get(pListIndex);
	}

	public PetrifiableVector<MappedUserColumnInfo> getmUserColumnsMapping() {
		return mUserColumnsMapping;
	}

	public void setmUserColumnsMapping(
			final PetrifiableVector<MappedUserColumnInfo> pUserColumnsMapping) {
		// Entries are rebuilt from their original index and type only, so the stored mapping
		// shares no entries with the argument and other entry state is not carried over.
		if (pUserColumnsMapping == null) {
			mUserColumnsMapping = null;
		} else {
			mUserColumnsMapping =
					new PetrifiableVector<MappedUserColumnInfo>(MappedUserColumnInfo.class);
			mUserColumnsMapping.addAll(
					pUserColumnsMapping
							.stream().map(umi -> new MappedUserColumnInfo(umi.getmOriginalIndex(),
									umi.getUserColumnType()))
							.collect(Collectors.toList()));
		}
	}

	public UserColumns getOriginalUserColumns() {
		return mOriginalUserColumns;
	}

	@Override
	public PetrifiableVector<MappedUserColumnInfo> getUserColumnsMapping() {
		return getmUserColumnsMapping();
	}

	public abstract boolean isDefaultValuesTabVisible();

	public boolean areAllRequiredUserColumnDefaultsDefined() {
		// Fails as soon as one column needs a default and has none, see
		// isUserColumnDefaultDefined.
		for (int i = 0; i < getColumnCount(); i++) {
			if (isUserColumnDefaultValueRequired(i) && !isUserColumnDefaultDefined(i)) {
				return false;
			}
		}
		return true;
	}

	public boolean isUserColumnDefaultDefined(final int pListIndex) {
		// Derived columns count as defined. In restricted mode a new column without an
		// imported-data-only setting counts as undefined. Otherwise a BOOLEAN or
		// TRACKING_PERMISSION column, judged by the type tracked in the mapping, always counts as
		// defined, and any other column needs a non-null default.
		if (isDerivedColumn(pListIndex)) {
			// derived columns need no default
			return true;
		}
		final MappedUserColumnInfo mapped_column = mUserColumnsMapping.get(pListIndex);
		final Object obj = mUserColumns.getFromAll(pListIndex).getDefaultValue();

		// The size check covers columns added after prepareForDefaultValuesDetailsTab last built
		// the flag vector.
		if (isEditRestricted() && mapped_column.getmOriginalIndex() == -1
		&& (mUserColumnsForImportedDataOnly.size() <= pListIndex || mUserColumnsForImportedDataOnly.elementAt(pListIndex) == null)) {

			// restricted edit mode and new column without imported data only setting
			return false;
		}

		return mapped_column.getUserColumnType() == UserColumnDataType.BOOLEAN
				|| mapped_column.getUserColumnType() == UserColumnDataType.TRACKING_PERMISSION
				|| obj != null;
	}

	public String getDefaultValueForImportedDataOnly_Page(final int pListIndex) {
		// Unset gives "", otherwise "true" or "false" for the page.
		if (mUserColumnsForImportedDataOnly.elementAt(pListIndex) == null) {
			return "";
		} else {
			return Boolean.toString(mUserColumnsForImportedDataOnly.elementAt(pListIndex).booleanValue());
		}
	}

	public void setDefaultValueForImportedDataOnly_Page(final int pListIndex, final String pMode) {
		// An empty or null mode clears both the setting and the column's default. Any other mode
		// is parsed with Boolean.parseBoolean, so only "true" in any case gives true. The form is
		// marked changed only when the stored value really changes.
		final Boolean b = mUserColumnsForImportedDataOnly.get(pListIndex);
		if (pMode == null || pMode.isEmpty()) {
			if (b != null) {
				setChanged(true);
				mUserColumnsForImportedDataOnly.setElementAt(null, pListIndex);
				getUserColumn(pListIndex).setDefaultValue(null);
			}
		} else {
			final boolean mode_value = Boolean.parseBoolean(pMode);
			if (!Util.areObjectsEqual(b, mode_value)) {
				setChanged(true);
				mUserColumnsForImportedDataOnly.setElementAt(mode_value, pListIndex);
			}
		}
	}

	public Boolean getDefaultValueForImportedDataOnly(final int pListIndex) {
		return mUserColumnsForImportedDataOnly.get(pListIndex);
	}

	public String getmDefaultValue_String(final int pListIndex) {
		// Default values of STRING, LONG and single-selection columns are kept as strings, which
		// is why the Long and Single accessors below delegate here.
		return (String) getUserColumn(pListIndex).getDefaultValue();
	}

	public void setmDefaultValue_String(final int pListIndex, final String pValue) {
		getUserColumn(pListIndex).setDefaultValue(pValue);
	}

	public String getmDefaultValue_Long(final int pListIndex) {
		return getmDefaultValue_String(pListIndex);
	}

	public void setmDefaultValue_Long(final int pListIndex, final String pValue) {
		setmDefaultValue_String(pListIndex, pValue);
	}

	public String getmDefaultValue_Single(final int pListIndex) {
		return getmDefaultValue_String(pListIndex);
	}

	public void setmDefaultValue_Single(final int pListIndex, final String pValue) {
		setmDefaultValue_String(pListIndex, pValue);
	}

	public long[] getmDefaultValue_Multi(final int pListIndex) {
		// Multi-selection defaults are kept as an array of long values.
		return (long[]) getUserColumn(pListIndex).getDefaultValue();
	}

	public void setmDefaultValue_Multi(final int pListIndex, final long[] pValue) {
		getUserColumn(pListIndex).setDefaultValue(pValue);
	}

	public void setmDefaultValue_Boolean(final int pListIndex, final Boolean pValue) {
		UserColumnDefinition column = getUserColumn(pListIndex);
		// TRACKING_PERMISSION defaults are stored as "T" for true and "*" for false; other columns
		// store the Boolean itself, and a null pValue throws here.
		if (column.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
			column.setDefaultValue(pValue.booleanValue() ? "T" : "*");
		} else {
			column.setDefaultValue(pValue);
		}		
	}

	public Boolean getmDefaultValue_Boolean(final int pListIndex) {
		UserColumnDefinition column = getUserColumn(pListIndex);
		if (column.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
			// Reverses the mapping above: only "T" reads as true, so "*" or no default reads as
			// false.
			return "T".equals(column.getDefaultValue());
		} else {
			return (Boolean) column.getDefaultValue();
		}		
	}

	public void resetUserColumnDefault(final int pListIndex, HttpServletRequest pRequest) {
		// In restricted mode, puts a column's default back in line with its imported-data-only
		// flag: with no flag the default is dropped. With a flag, the flag is copied to the
		// column, and for multi-select and boolean columns a placeholder default is set when the
		// request lacks the field and a default already counts as defined. For example, a boolean
		// column with no "mDefaultValue_Boolean[2]" parameter gets FALSE, or "*" for tracking
		// permission.
		assert isEditRestricted();

		final UserColumnDefinition column = getUserColumn(pListIndex);
		if (mUserColumnsForImportedDataOnly.elementAt(pListIndex) == null) {
			column.setDefaultValue(null);
		} else {
			column.setDefaultValueForImportedDataOnly(
					mUserColumnsForImportedDataOnly.elementAt(pListIndex).booleanValue());

			final UserColumnDataType t = column.getmType();
			if (t == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
				if (pRequest.getParameter("mDefaultValue_Multi[" + pListIndex + "]") == null
				    && isUserColumnDefaultDefined(pListIndex)) {
					// no value submitted yet
					setmDefaultValue_Multi(
							pListIndex,
							new long[]{-1L});
				}
			} else if (t.isBoolean()) {
				// same as above...
				if (pRequest.getParameter("mDefaultValue_Boolean[" + pListIndex + "]") == null
				    && isUserColumnDefaultDefined(pListIndex)) {
					if (t == UserColumnDataType.TRACKING_PERMISSION) {
						setmDefaultValue_String(pListIndex, "*");
					} else {
						setmDefaultValue_Boolean(pListIndex, Boolean.FALSE);
					}
				}
			}
		}
	}

	public int getSelectionListUserColumnCount() {
		return mUserColumns.sizeOfSelectionListColumns();
	}

	public int getPredefinedTypeSingleSelectUserColumnCount() {
		return mUserColumns.sizeOfPredefinedTypeSingleSelectColumns();
	}

	public int getDerivedUserColumnCount() {
		return mUserColumns.sizeOfDerivedColumns(true);
	}

	public UserColumnDefinition getUserColumn(int index) {
		return mUserColumns.getFromAll(index);
	}

	public abstract UserColumnDefinition getContainerUserColumn(int index);

	public MultiValueSelectionListSource getMultiColumnSource(int index) {
		return (MultiValueSelectionListSource)mUserColumns.getFromMulti(index).getmSelectionListSource();
	}

	public int getUserColumnEditIndex() {
		return mUserColumns.getmListEditIndex();
	}

	public void setUserColumnEditIndex(int listIndex) {
		// The buffer is reset only when the selection really changes, so selecting the same column
		// again keeps its pending edits.
		if (mUserColumns.getmListEditIndex() != listIndex) {
			mUserColumns.setmListEditIndex(listIndex);
			mUserColumns.resetEditBuffer();
		}
	}

	public void refreshAvailableSelectionLists(CacheScope scope) throws InternalServerException {
		// A new table replaces the old one rather than updating it. Lists bound to a predefined
		// profile field type, and lists without display text for the default value entry, are left
		// out. An SQLException is rethrown as InternalServerException.
		mAvailableSelectionLists = new Hashtable<String, LookupTableInfo>();
		SelectionListCache cache = LUIMain.getSelectionListCache();
		try {
			Iterator<String> iter = cache.getEntrySeqNosOrdered(scope);
			while (iter.hasNext()) {
				final String seq_no = iter.next();
				final DBSelectionList entry = cache.getEntry(scope, seq_no);

				// skip lists of predefined profile field types
				// and those without display text for the default value entry
				if (entry != null && entry.getPredefinedProfileFieldType() == null &&
						entry.isDisplayTextForDefaultValueEntryDefined(DummyConnection.GET_INTERNAL_CONNECTION)) {
					mAvailableSelectionLists.put(seq_no, new LookupTableInfo(entry));
				}
			}
		} catch (SQLException exc) {
			throw new InternalServerException("Unable to refresh available selection lists", exc);
		}
	}

	/**
	 * Removes the secondary column references of secondary value based derivation rules
	 * which are no longer valid.
	 */
	public void cleanupDerivationRulesWithSecondaryColumns() throws InternalServerException {
		// Only single-value columns are checked; an invalid reference is cleared but the rule
		// itself stays on the column.
		for (int i = 0; i < mUserColumns.sizeOfSingle(); i++) {
			UserColumnDefinition col = mUserColumns.getFromSingle(i);
			DerivationRule rule = col.getmDerivationRule();
			if (rule instanceof DerivationRuleSecondaryValueBased) {
				if (!((DerivationRuleSecondaryValueBased)rule).isSecondaryColumnReferenceValid(mUserColumns,
						(CacheScope)mSession.getAttribute(User.SESSION_KEY))) {
					((DerivationRuleSecondaryValueBased)rule).setmSecondaryColumnDatabaseName(null);
				}
			}
		}
	}

	public Iterator<LookupTableInfo> getAvailableSelectionLists() {
		// Iterates the table's values in no fixed order.
		return mAvailableSelectionLists.values().iterator();
	}

	public int getAvailableSelectionListCount() {
		return mAvailableSelectionLists.size();
	}

	public Hashtable<String, LookupTableInfo> getmAvailableSelectionLists() {
		return mAvailableSelectionLists;
	}

	/**
	 * Stores a copy, or <code>null</code>.
	 */
	private void setmAvailableSelectionLists(
			Hashtable<String, LookupTableInfo> pAvailableSelectionLists) {
		if (pAvailableSelectionLists == null) {
			mAvailableSelectionLists = null;
		} else {
			mAvailableSelectionLists = new Hashtable<String, LookupTableInfo>();
			mAvailableSelectionLists.putAll(pAvailableSelectionLists);
		}
	}

	public LookupTableInfo getLookupTableInfo(String seqNo) {
		return mAvailableSelectionLists.get(seqNo);
	}

	public UserColumnDefinition getSelectedUserColumn() {
		// The edit buffer is returned only while an existing column is selected, see
		// isExistingColumnEdited.
		return isExistingColumnEdited() ? mUserColumns.getmEditBuffer() : null;
	}

	public boolean areSingleSelectColumnsWithSecondaryValuesAvailable(final CacheScope scope) throws InternalServerException {
		// True at the first single-value column whose selection list is in the available table and
		// whose cached list offers secondary columns for derived fields; lists left out of the
		// table never count.
		for (int i = 0; i < mUserColumns.sizeOfSingle(); i++) {
			UserColumnDefinition col = mUserColumns.getFromSingle(i);
			SelectionListSource src = col.getmSelectionListSource();
			if (src != null && src.getmSelectionListSeqNo() != null) {
				LookupTableInfo tinfo = mAvailableSelectionLists.get(src.getmSelectionListSeqNo());
				if (tinfo != null) {
					SelectionListCache cache = LUIMain.getSelectionListCache();
					DBSelectionList list = cache.getEntry(scope, tinfo.mLookupTableSeqNo);
					if (list != null && list.getSecondaryColumnsAvailableForDerivedFields() != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tells whether an existing column is currently edited.
	 */
	public boolean isExistingColumnEdited() {
		// The edit index must point at a stored column; -1 means none selected and the column
		// count is out of range.
		return mUserColumns.getmListEditIndex() > -1
				&& mUserColumns.getmListEditIndex() < mUserColumns.sizeOfAll();
	}

	public boolean ismTableCreated() {
		return mTableCreated;
	}

	public void setmTableCreated(final boolean pTableCreated) {
		// Marks the form changed only when the flag really flips.
		if (mTableCreated != pTableCreated) {
			mTableCreated = pTableCreated;
			setChanged(true);
		}
	}

	/**
	 * @return the given errors, with errors in basic properties added
	 */
	public ActionErrors validateGeneralInfo(final ActionErrors pErrors) {
		// Adds a general error plus a field marker keyed "mName" so the page can highlight the
		// name input.
		if (mName == null || mName.isEmpty()) {
			pErrors.add("errors",
					new ActionError("hosted.err.emptyName"));
			pErrors.add("mName", new ActionError("hosted.err.fieldMarker"));
		}

		return pErrors;
	}

	public enum ColumnNameError {
		EMPTY, ILLEGAL_CHARS, TOO_LONG, RESERVED_WORD, DUPLICATE
	}

	/**
	 * Collects column name errors for one validation run and reports the empty-name error only
	 * once, however many columns have no name.
	 */
	private static class ErrorHandler {
		private boolean mErrorsFound = false;
		private boolean mEmptyNameErrorAlreadyHandled = false;

		/**
		 * Will generate error message based on columnNameError and add it to
		 * errors. Also sets mErrorsFound if an error has been added. Does not
		 * add an error if columnNameError is EMPTY and such an error has already
		 * been added before.
		 */
		public void handleError(ActionErrors errors,
				UserColumnDefinition aColumn, ColumnNameError columnNameError) {
			ActionError actionError = null;

			if (columnNameError != null) {
				switch (columnNameError) {
				case EMPTY:
					if (!mEmptyNameErrorAlreadyHandled) {
						actionError = new ActionError("hosted.err.columNameMissing");
						mEmptyNameErrorAlreadyHandled = true;
					}
					break;
				case ILLEGAL_CHARS:
					actionError = new ActionError("hosted.err.columnNameContainsIllegalChars",
							Util.encodeHTMLString(aColumn.getmName()));
					break;
				case TOO_LONG:
					actionError = new ActionError("hosted.err.columnNameTooLong",
							Util.encodeHTMLString(aColumn.getmName()),
							String.valueOf(20));
					break;
				case RESERVED_WORD:
					actionError = new ActionError("hosted.err.columnNameIsReservedWord",
							Util.encodeHTMLString(aColumn.getmName()));
					break;
				case DUPLICATE:
					actionError = new ActionError("hosted.err.columnNameAlreadyExists",
							Util.encodeHTMLString(aColumn.getmName()));
					break;
				}

				if (actionError != null) {
					errors.add("errors", actionError);
					mErrorsFound = true;
				}
			}
		}
	}

	/**
	 * Checks in order and returns the first failure, or null. Names are compared in upper case, so
	 * "Age" and "AGE" clash. The reserved word check is skipped for multi-selection columns. A
	 * duplicate is reported once per name: for "Age", "AGE", "age" the first is accepted, the
	 * second is DUPLICATE, and the third passes without error. Only names without an error are
	 * added to allColumnNames.
	 */
	private ColumnNameError validateColumnName(
			TreeSet<String> allColumnNames,
			TreeSet<String> columnNamesWithReportedDuplicates,
			Connection conn, UserColumnDefinition aColumn) throws SQLException {
		String uc_name = aColumn.getmName().toUpperCase();

		ColumnNameError columnNameError = null;
		if (uc_name.isEmpty()) {
			columnNameError = ColumnNameError.EMPTY;
		} else if (Headers.indexOfFirstInvalidMergeFieldChar(uc_name) > -1) {
			columnNameError = ColumnNameError.ILLEGAL_CHARS;
		} else if (uc_name.length() > 20) {
			columnNameError = ColumnNameError.TOO_LONG;
		} else if (aColumn.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST
				&& LUIMain.getMainDBPlugin().isReservedWord(uc_name, conn)) {
			columnNameError = ColumnNameError.RESERVED_WORD;
		} else if (allColumnNames.contains(uc_name) && !columnNamesWithReportedDuplicates.contains(uc_name)) {
			columnNameError = ColumnNameError.DUPLICATE;
			columnNamesWithReportedDuplicates.add(uc_name);
		} else {
			allColumnNames.add(uc_name);
		}
		return columnNameError;
	}

	/**
	 * Validates the names of this object's columns and of the given auxiliary
	 * columns. If no errors were found, every column gets a unique display name,
	 * derived from the column's name if missing.
	 */
	protected void validateColumns(final ActionErrors pErrors,
			final Vector<UserColumnDefinition> aGeneralVector,
			final Vector<UserColumnDefinition> anAuxiliaryVector) {
		// Names of the general columns are seeded so that this form's columns may not reuse them;
		// the general columns themselves are not checked here.
		final TreeSet<String> allColumnNames = new TreeSet<String>();
		final TreeSet<String> columnNamesWithReportedDuplicates = new TreeSet<String>();

		if (aGeneralVector != null) {
			for (final UserColumnDefinition column : aGeneralVector) {
				allColumnNames.add(column.getmName().toUpperCase());
			}
		}

		final ErrorHandler errorHandler = new ErrorHandler();
		// The connection is used for the reserved-word check and closed by try-with-resources. An
		// SQLException ends the checking and is dropped, and the display name step below then
		// still runs if no error was recorded so far.
		try (final Connection conn = LUIMain.getMainDBConnection()) {

			for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
				UserColumnDefinition aColumn = mUserColumns.getFromAll(i);
				ColumnNameError columnNameError = validateColumnName(
						allColumnNames, columnNamesWithReportedDuplicates, conn,
						aColumn);
				errorHandler.handleError(pErrors, aColumn, columnNameError);
			}

			if (anAuxiliaryVector != null) {
				for (final UserColumnDefinition column : anAuxiliaryVector) {
					ColumnNameError columnNameError = validateColumnName(
							allColumnNames, columnNamesWithReportedDuplicates,
							conn, column);
					errorHandler.handleError(pErrors, column, columnNameError);
				}
			}
		} catch (final SQLException exc) {
			// database errors are ignored here
		}


		// Display names are created only when every name passed; the set is cleared and seeded
		// with the general columns' display names, so generated ones avoid those too.
		if (!errorHandler.mErrorsFound) {
			allColumnNames.clear();
			if (aGeneralVector != null) {
				for (final UserColumnDefinition column : aGeneralVector) {
					String displayName = column.getmDisplayName();
					if (displayName == null) {
						displayName = "";
					}
					allColumnNames.add(displayName.toUpperCase());
				}
			}

			for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
				UserColumnDefinition aColumn = mUserColumns.getFromAll(i);
				createUniqueDisplayNameForColumn(allColumnNames, aColumn);
			}

			if (anAuxiliaryVector != null) {
				for (final UserColumnDefinition column : anAuxiliaryVector) {
					createUniqueDisplayNameForColumn(allColumnNames, column);
				}
			}
		}
	}

	/**
	 * Counts possible name fields, skipping the first column and empty ones. Single-selection
	 * columns count only when at least one STRING column exists. For example, columns X, STRING,
	 * single, single give 1 + 2 = 3, while X, single gives 0.
	 */
	protected int getNameFieldCandidateCount(Iterator<UserColumnDefinition> iterator) {
		int idx = -1;
		int candidates = 0;
		int preDefCandidates = 0;
		while (iterator.hasNext()) {

			final UserColumnDefinition column = iterator.next();
			idx++;

			// the first column and empty columns are no candidates
			if (idx == 0 || column.isEmpty()) {
				continue;
			}

			if (column.getmType() == UserColumnDataType.STRING) {
				candidates++;
			} else  if (column.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
				preDefCandidates++;
			}
		}
		return candidates > 0 ? candidates + preDefCandidates : 0;
	}

	/**
	 * Does nothing when the index is not present. The last remaining index leaves null rather than
	 * an empty array. The new array is one shorter, so each index must appear at most once.
	 */
	public void removeIndexFromNameColumnIndexes(int pIndex) {
		if (mNameColumnIndexes == null) {
			return;
		}
		boolean found = false;
		for (int i = 0; !found && i < mNameColumnIndexes.length; i++) {
			found = mNameColumnIndexes[i] == pIndex;
		}
		if (!found) {
			return;
		}
		if (mNameColumnIndexes.length == 1) {
			mNameColumnIndexes = null;
		} else {
			int[] name_col_indexes = new int[mNameColumnIndexes.length - 1];
			int idx = 0;
			for (int i : mNameColumnIndexes) {
				if (i != pIndex) {
					name_col_indexes[idx++] = i;
				}
			}
			mNameColumnIndexes = name_col_indexes;
		}
	}

	/**
	 * Used after a delete: every index at or beyond pFirstIndex moves down by one, in place.
	 */
	public void decrementFollowingNameColumnIndexes(int pFirstIndex) {
		if (mNameColumnIndexes == null) {
			return;
		}
		for (int i = 0; i < mNameColumnIndexes.length; i++) {
			if (mNameColumnIndexes[i] >= pFirstIndex) {
				mNameColumnIndexes[i]--;
			}
		}
	}

	/**
	 * Swaps the moved column's index with its neighbour's, e.g. moving column 2 down turns name
	 * index 2 into 3 and name index 3 into 2.
	 */
	public void moveNameColumnIndex(int pIndex, boolean down) {
		if (mNameColumnIndexes == null) {
			return;
		}
		for (int i = 0; i < mNameColumnIndexes.length; i++) {
			if (mNameColumnIndexes[i] == pIndex) {
				mNameColumnIndexes[i] += down ? 1 : -1;
			} else if (down && mNameColumnIndexes[i] == pIndex + 1) {
				mNameColumnIndexes[i]--;
			} else if (!down && mNameColumnIndexes[i] == pIndex - 1) {
				mNameColumnIndexes[i]++;
			}
		}
	}

	/**
	 * Assigns a display name derived from the column's name if the column has
	 * none, appending a number in parentheses if needed to make it unique among
	 * the given upper case display names. The column's display name is then
	 * added to the given set.
	 */
	private void createUniqueDisplayNameForColumn(
			final TreeSet<String> pAllExistingDisplayNames, final UserColumnDefinition pColumn) {
		// initialize with display name of column
		String display_name = pColumn.getmDisplayName();
		if (display_name == null) {
			display_name = "";
		}
		// Existing display names are only upper-cased for the set; just generated names are
		// written back to the column.
		display_name = display_name.toUpperCase();

		// if not given, generate
		if (display_name.isEmpty()) {
			// Runs only when validateColumns found no name errors, so the name has at least one
			// character for charAt(0).
			final String name = pColumn.getmName();
			if (name.indexOf('_') < 0) {
				// A name without underscores keeps its first character and lowers the rest, e.g.
				// "AGE" gives "Age".
				display_name = name.charAt(0) + name.substring(1).toLowerCase();
			} else {
				StringBuilder sb = new StringBuilder();
				// Underscore-separated parts become words, e.g. "FIRST_NAME" gives "First Name";
				// consecutive underscores give no empty words.
				for (StringTokenizer tokenizer = new StringTokenizer(name, "_"); tokenizer.hasMoreTokens();) {
					String token = tokenizer.nextToken();
					if (token.isEmpty()) {
						continue;
					}

					if (sb.length() > 0) {
						sb.append(' ');
					}

					sb.append(token.charAt(0));
					if (token.length() > 1) {
						sb.append(token.substring(1).toLowerCase());
					}
				}

				display_name = sb.toString();
			}

			String base = display_name;
			int i = 1;
			// Numbers are tried from 1 until the upper-case form is unused, e.g. "Age", then "Age
			// (1)", then "Age (2)".
			while (pAllExistingDisplayNames.contains(display_name.toUpperCase())) {
				display_name = base + " (" + (i++) + ")";
			}
			pColumn.setmDisplayName(display_name);
		}

		pAllExistingDisplayNames.add(display_name.toUpperCase());
	}

	public boolean isGeneralInfoComplete() {
		// Complete only when the name is non-empty, matching validateGeneralInfo.
		return getmName() != null && !getmName().isEmpty();
	}

	public abstract boolean areFieldsComplete();

	public boolean areSelectionListColumnsComplete() {
		for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
			if (isSelectionListDefinitionForColumnIncomplete(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same as areSelectionListColumnsComplete, but the column currently being edited is skipped.
	 */
	public boolean areAllButSelectedSelectionListColumnsComplete() {
		for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
			if (i != mUserColumns.getmListEditIndex()) {
				if (isSelectionListDefinitionForColumnIncomplete(i)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Columns with a predefined type are never incomplete, whatever their selection list source
	 * holds.
	 */
	private boolean isSelectionListDefinitionForColumnIncomplete(int listIndex) {
		UserColumnDefinition col = mUserColumns.getFromAll(listIndex);
		SelectionListSource src = col.getmSelectionListSource();
		return col.getmPredefinedType() == null && !isSelectionListSourceComplete(src);
	}

	/**
	 * A missing source counts as complete.
	 */
	public boolean isSelectionListSourceComplete(SelectionListSource pSource) {
		// Complete when a list other than "-1" is chosen and either a subset other than -1 is set
		// or, for a field-driven subset, both the source field and its mapping are given.
		return pSource == null
				|| (pSource.getmSelectionListSeqNo() != null
						&& !"-1".equals(pSource.getmSelectionListSeqNo())
						&& (pSource.getmSubsetSeqNo() != -1
								|| (pSource.getmSubsetSourceFieldName() != null
										&& pSource.getmSubsetSourceMapping() != null)));
	}

	/**
	 * Checks the selection lists of the columns against the selection list cache,
	 * see {@link #refreshAndVerifySelectionLists(User, UserColumns)}.
	 */
	public ActionErrors validateInputValidationSettings(User user) throws InternalServerException {
		return refreshAndVerifySelectionLists(user, null);
	}

	/**
	 * Each own column whose selection list is no longer cached loses its default value; the extra
	 * columns are only checked. The available lists are reloaded when any error was found.
	 */
	protected ActionErrors refreshAndVerifySelectionLists(User user, UserColumns allColumns) throws InternalServerException {
		ActionErrors pErrors = new ActionErrors();

		for (int i = 0; i < getColumnCount(); i++) {
			if (!checkAndRefreshSelectionListOfColumn(user, pErrors, getUserColumn(i))) {
				// delete defaults in case the selection list is no longer available
				mUserColumns.getFromAll(i).setDefaultValue(null);
			}
		}

		// also check the given additional columns, if any
		for (int i = 0; allColumns != null && i < allColumns.sizeOfAll(); i++) {
			checkAndRefreshSelectionListOfColumn(user, pErrors, allColumns.getFromAll(i));
		}

		if (!pErrors.empty()) {
			refreshAvailableSelectionLists(user);
		}

		return pErrors;
	}

	/**
	 * A list missing from the cache is unlinked from the column and reported; false tells the
	 * caller the column's default is no longer valid.
	 */
	private boolean checkAndRefreshSelectionListOfColumn(CacheScope cached,
			ActionErrors pErrors, UserColumnDefinition col) throws InternalServerException {
		SelectionListSource src = col.getmSelectionListSource();
		final String seq_no = src == null ? null : src.getmSelectionListSeqNo();
		if (seq_no != null) {
		    try {
		    	src.refreshNameFromCache(cached);
		    } catch (SelectionListSource.ZXListNotFoundInCacheException exc) {
		    	src.setmSelectionListSeqNo(null);
		    	pErrors.add("errors",
		    			new ActionError("hosted.err.selectionListForFieldDeletedExternally",
		    					Util.encodeHTMLString(col.getmName())));
		    	return false;
		    }
		}
		return true;
	}

	/**
	 * Tells whether the column is a derived one or is referenced by a
	 * derivation rule of another column.
	 */
	private boolean isDerivedOrSourceOfDerivedField(int productColumnIndex) throws InternalServerException {
		// With no derived columns at all, no column can be derived or referenced by a rule.
		if (mUserColumns.sizeOfDerivedColumns(false) == 0) {
			return false;
		}

		UserColumnDefinition productCol = mUserColumns.getFromAll(productColumnIndex);
		if (productCol.isDerivedColumn()) {
			return true;
		}

		for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
			UserColumnDefinition ucol = mUserColumns.getFromAll(i);
			DerivationRule rule = ucol.getmDerivationRule();
			if (rule != null) {
				// Referenced names are compared with the column name by exact, case-sensitive
				// equality.
				for (Iterator<String> iter = rule.getNamesOfReferencedUserColumns(); iter.hasNext(); ) {
					if (iter.next().equals(productCol.getmName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isSourceOrTargetOfDependentSelection(int productColumnIndex) {
		UserColumnDefinition productCol = mUserColumns.getFromAll(productColumnIndex);
		final String productColName = productCol.getmName();
		SelectionListSource productSrc = productCol.getmSelectionListSource();
		if (productSrc == null) {
			// no selection list, so it can't be part of a selection list dependency
			return false;
		}
		// A column whose list subset is driven by another field depends on that field.
		if (productSrc.getmSubsetSourceFieldName() != null) {
			// oh we have a parent...
			return true;
		}

		// check if some child assigned
		for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
			UserColumnDefinition pcol = mUserColumns.getFromAll(i);
			SelectionListSource src = pcol.getmSelectionListSource();
			String parent_name =  src == null ? null : src.getmSubsetSourceFieldName();
			if (Util.areObjectsEqual(parent_name, productColName)) {
				return true;
			}
		}
		return false;
	}

	public boolean isAvailableForMoveOut(int productColumnIndex) throws InternalServerException {
		return !isSourceOrTargetOfDependentSelection(productColumnIndex)
				&& !isDerivedOrSourceOfDerivedField(productColumnIndex);
	}

	/**
	 * Validates the derivation rules of the derived columns and sets their
	 * result data types.
	 * Returns <code>null</code> if there are no derived columns.
	 */
	public ActionErrors validateDerivationRules(CacheScope scope)
			throws InternalServerException {
		// Initializes derived columns in passes, one dependency level at a time. For C referring
		// to B and B to A, the first pass readies A only, because names become initialized after a
		// pass ends; B follows in pass two and C in pass three. A pass with validation errors
		// stops the loop, and a pass that readies nothing means circular references.
		if (mUserColumns.sizeOfDerivedColumns(false) == 0) {
			return null;
		}

		Vector<UserColumnDefinition> notYetInitializedDerivedColumns = new Vector<UserColumnDefinition>();
		Vector<UserColumnDefinition> toBeInitializedDerivedColumns = new Vector<UserColumnDefinition>();
		Vector<String> initializedDerivedColumnNames = new Vector<String>();
		ActionErrors errors = null;

		// collect derived columns with complete derivation rules
		for (int i = 0; i < mUserColumns.sizeOfAll(); i++) {
			UserColumnDefinition aColumn = mUserColumns.getFromAll(i);
			if (aColumn.isDerivedColumn()) {
				if (aColumn.getmDerivationRule().isComplete()) {
					notYetInitializedDerivedColumns.add(aColumn);
				} else {
					// Outside restricted mode an incomplete rule is not an error and its column
					// counts as initialized, so columns referring to it can proceed.
					if (!isEditRestricted()) {
						// incomplete derived columns are treated as initialized
						initializedDerivedColumnNames.add(aColumn.getmName());
					} else {
						if (errors == null) {
							errors = new ActionErrors();
						}
						errors.add("errors", new ActionError(
								"hosted.err.noDerivationRuleDefined",
								aColumn.getmName()));
					}
				}
			}
		}

		// initialize the columns step by step, one dependency level at a time
		while (!notYetInitializedDerivedColumns.isEmpty()) {

			// collect all ready and validated profile fields for initialization
			for (UserColumnDefinition colDef : notYetInitializedDerivedColumns) {
				DerivationRule rule = colDef.getmDerivationRule();

				// Every remaining column is validated again in each pass, since validateAndInit
				// sees the types set in earlier passes.
				ActionError error = rule.validateAndInit(mUserColumns, colDef.getmName(), scope);
				if (error != null) {
					if (errors == null) {
						errors = new ActionErrors();
					}
					errors.add("errors", error);
				} else {
					// now also check if dependent columns are all ready, so that this column can be initialized
					boolean all_dependencies_initialized = true;
					Iterator<UserColumnDefinition> deps = rule.getReferencedDerivedUserColumns();
					while (all_dependencies_initialized && deps != null && deps.hasNext()) {
						UserColumnDefinition col = deps.next();
						all_dependencies_initialized = initializedDerivedColumnNames.contains(col.getmName());
					}

					if (all_dependencies_initialized) {
						// Setting the result type now lets later passes see the correct type of
						// this column.
						toBeInitializedDerivedColumns.add(colDef);
						// make sure type is correct for later steps
						colDef.setmType(rule.getResultDataType());
					}
				}
			}

			// report validation errors
			if (errors != null) {
				break;
			}

			// if there exists no column which has no dependencies, we must have some recursive references
			if (toBeInitializedDerivedColumns.isEmpty()) {
				// No pass can follow without progress, so the columns left must form cycles.
				// Errors is still null at this point, since any earlier error leads to the break
				// above, so only the cycle errors are returned.
				return getRecursiveReferencesErrors(notYetInitializedDerivedColumns);
			}

			for (UserColumnDefinition colDef : toBeInitializedDerivedColumns) {
				initializedDerivedColumnNames.add(colDef.getmName());
				notYetInitializedDerivedColumns.remove(colDef);
			}

			toBeInitializedDerivedColumns.clear();
		}

		return errors;
	}

	private synchronized ActionErrors getRecursiveReferencesErrors(
			Vector<UserColumnDefinition> pDerivedColumns) throws InternalServerException {
		final ActionErrors errors = new ActionErrors();
		// Each detected chain becomes one error message; a null list yields an empty error set.
		Vector<String> chains = getRecursiveReferencesChains(pDerivedColumns);
		if (chains != null) {
			for (final String chain : chains) {
				errors.add("errors", new ActionError(
						"hosted.err.illegalCircularReferenceInDerivationRules",
						Util.encodeHTMLString(chain)));
			}
		}
		return errors;
	}

	/**
	 * Returns the recursive reference chains among the given derived columns,
	 * or <code>null</code> if no recursion can be detected.
	 */
	public static Vector<String> getRecursiveReferencesChains(
			Vector<UserColumnDefinition> pDerivedColumns) throws InternalServerException {
		// Runs a depth-first search from each column in turn, sharing one list of finished
		// columns, so each column is explored once. For A referring to B and B to A, the search
		// from A returns "A -> B -> A" and the search from B returns nothing.
		Vector<String> chains = null;
		Vector<String> processedColumnsMap = new Vector<String>();
		for (UserColumnDefinition rootColumn : pDerivedColumns) {
			String chain = getRecursiveReferenceChain(
			        rootColumn, processedColumnsMap, null);
			if (chain != null) {
				if (chains == null) {
					chains = new Vector<String>();
				}
				chains.add(chain);
			}
		}
		return chains;
	}

	/**
	 * A recursion exists if a column already on the current reference path
	 * is visited again while following the references down.
	 */
	private static String getRecursiveReferenceChain(UserColumnDefinition aColumn,
			Vector<String> processedColumnsMap, Stack<String> currentReferencesWay)
					throws InternalServerException {
		// A finished column cannot start a new cycle, so its branch is skipped.
		if (processedColumnsMap.contains(aColumn.getmName())) {
			// already done, no need to go down this branch again
			return null;
		}

		if (currentReferencesWay == null) {
			currentReferencesWay = new Stack<String>();
		} else if (currentReferencesWay.contains(aColumn.getmName())) {

			// found path crossing again here
			final StringBuilder sb = new StringBuilder();
			// The chain starts where the repeated column first appears on the current path and
			// ends with that column again.
			for (int i = currentReferencesWay.indexOf(aColumn.getmName()); i < currentReferencesWay.size(); i++) {
				sb.append(currentReferencesWay.elementAt(i)).append(" -> ");
			}
			sb.append(aColumn.getmName());
			return sb.toString();
		}

		try {
			currentReferencesWay.push(aColumn.getmName());
			for (Iterator<UserColumnDefinition> iter = aColumn.getmDerivationRule().getReferencedDerivedUserColumns();
					iter != null && iter.hasNext();) {
				String result = getRecursiveReferenceChain(iter.next(),
				        processedColumnsMap, currentReferencesWay);
				if (result != null) {
					return result;
				}
			}

			// nothing found down this path
			return null;
		} finally {
			// Runs even when a chain is returned, so the path stays balanced and the column is
			// marked finished.
			currentReferencesWay.pop();
			processedColumnsMap.add(aColumn.getmName());
		}
	}

	public void updateColumnReferences() throws InternalServerException {
		mUserColumns.updateColumnReferences();
	}

	public ActionErrors validateInputValidationSettings() {
		return mInputValidationSettingsEditor.validateSettings();
	}

	/**
	 * Validates and normalizes the defaults of non-derived columns: a missing required default is
	 * reported, and a present LONG, selection or STRING default is checked and replaced by its
	 * normalized form. Other types pass unchecked. Each problem adds a general error and a marker
	 * keyed "[i]". The result is null when nothing is wrong.
	 */
	public ActionErrors validateColumnDefaultValues(User pUser)
			throws InternalServerException, InvalidUsageException {
		ActionErrors result = null;

		// Do the most generic column default value validation of completed
		// columns.
		ExConnection conn = null;
		try {
			conn = LUIMain.getMainDBConnection();
			for (int i = 0; i < getColumnCount(); i++) {
				UserColumnDefinition col = getUserColumn(i);
				if (col.isDerivedColumn()) {
					continue;
				}

				UserColumnDataType dataType = col.getmType();
				if (!isDefaultValueSupplied(i) && isUserColumnDefaultValueRequired(i)) {
					if (result == null) {
						result = new ActionErrors();
					}
					result.add("errors", new ActionError(
							"hosted.err.defaultMissingForNewField",
							Util.encodeHTMLString(col.getmName())));
					result.add("[" + i + "]", new ActionError("app.err.fieldMarker"));
					continue;
				}

				// A column without a default, not required to have one, is not checked further.
				if (col.getDefaultValue() == null) {
					continue;
				}

				Object obj = col.getDefaultValue();
				try {
					if (dataType == UserColumnDataType.LONG) {
						setmDefaultValue_Long(i, UserColumnInputValidator
								.transformAndValidateLongValue(col, (String) obj,
										false));
					} else if (dataType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
						setmDefaultValue_Multi(
								i,
								UserColumnInputValidator
										.transformAndValidateMultiSelectionValue(
												col, (long[]) obj, pUser, conn,
												false, true));
					} else if (dataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
						setmDefaultValue_Single(
								i,
								UserColumnInputValidator
										.transformAndValidateSingleSelectionValue(
												col, (String) obj, pUser, conn,
												false, true));
					} else if (dataType == UserColumnDataType.STRING) {
						String strValue = (String) obj;
						// A blank string is replaced by "" before validation.
						if (strValue.trim().isEmpty()) {
							strValue = "";
						}
						setmDefaultValue_String(
								i,
								UserColumnInputValidator
										.transformAndValidateStringValue(
												col, strValue, getCharset(),
												100, false,
												"hosted.msg.dateFormat.",
												LUIMain.getDefaultBundle()));
					}
				} catch (final ZXUserColumnInputValidationException exc) {
					// A failed check of one column is recorded and the loop moves on, so all
					// columns are reported at once.
					if (result == null) {
						result = new ActionErrors();
					}
					result.add("errors", exc.mError.getActionError("hosted"));
					result.add("[" + i + "]", new ActionError("app.err.fieldMarker"));
				}
			}
		} catch (final SQLException exc) {
			throw new InternalServerException(
					"Error validating default values for new profile fields", exc);
		} finally {
			// The connection is released even after an error; problems during release are ignored.
			try {
				LUIMain.releaseMainDBConnection(conn);
			} catch (Exception exc) {
				// ignore silently
			}
		}
		return result;
	}

	@Override
	public boolean isUserColumnsChanged(final UserColumns pUserColumns) {
		// Also true when the columns are equal but any column is moved or new, e.g. a mapping with
		// original indexes 0, 2, 1 differs at position 1.
		if (!Util.areObjectsEqual(mUserColumns, pUserColumns)) {
			return true;
		}
		for (int i = 0; i < mUserColumnsMapping.size(); i++) {
			MappedUserColumnInfo u = mUserColumnsMapping.elementAt(i);
			if (u.getmOriginalIndex() != i) {
				return true;
			}
		}
		return false;
	}

	public String getmSelectedColumnInputType_String() {
		// Reads the edit buffer, so it reflects pending, unapplied edits.
		if (mUserColumns.getmListEditIndex() > -1
				&& mUserColumns.getmEditBuffer() != null) {
			return mUserColumns.getmEditBuffer().getmInputType().toString();
		}
		return null;
	}

	public UserColumnInputType getColumnOriInputType(int listIndex) {
		// Null for a new column, which has no original input type.
		int origIdx = mUserColumnsMapping.get(listIndex).getmOriginalIndex();
		if (origIdx > -1) {
			return mOriginalUserColumns.getFromAll(origIdx).getmInputType();
		} else {
			return null;
		}
	}

	/**
	 * Tells whether a default value is required for the column.
	 */
	public boolean isUserColumnDefaultValueRequired(int listIndex) {
		// The selected column is read from its edit buffer, so pending changes count, and the
		// first column never requires a default. A non-derived column that is REQUIRED or boolean
		// needs one when the flag is set or it is new. In restricted mode it also needs one when
		// it was not REQUIRED before and is not boolean, e.g. an existing optional STRING column
		// made REQUIRED.
		UserColumnDefinition col = null;
		if (listIndex == mUserColumns.getmListEditIndex()) {
			col = mUserColumns.getmEditBuffer();
		} else {
			col = mUserColumns.getFromAll(listIndex);
		}
		if (col == null || listIndex == 0) {
			return false;
		}

		UserColumnInputType colInputType = col.getmInputType();
		return !col.isDerivedColumn()
				&& (colInputType == UserColumnInputType.REQUIRED
						|| col.getmType().isBoolean())
                && (mDefaultsForMandatoryColumnsRequired
                    || isNewUserColumn(listIndex)
                    || (isEditRestricted()
                            && getColumnOriInputType(listIndex) != UserColumnInputType.REQUIRED
                            && !col.getmType().isBoolean())
			);
	}

	public boolean isDefaultValueSupplied(int index) {
		// A multi-selection default counts once set; others count only when their string form is
		// non-empty.
		UserColumnDefinition col = mUserColumns.getFromAll(index);

		// special handling for multi-selection list columns
		if (col.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
			return col.getDefaultValue() != null;
		}

		String value = col.getDefaultValueAsUserColumnString();
		return value != null && !value.isEmpty();
	}

	public void setmSelectedColumnInputType_String(String pType) {
		// Null is ignored; a name that UserColumnInputType.valueOf does not know throws
		// IllegalArgumentException.
		if (pType != null) {
			mUserColumns.getmEditBuffer().setmInputType(UserColumnInputType.valueOf(pType));
		}
	}

	private UserColumnDefinition getSelectedColumn() {
		if (mUserColumns.getmListEditIndex() == -1) {
			return null;
		}
		return mUserColumns.getmEditBuffer();
	}

	/**
	 * Tracking permission and consent types are checked before the predefined type and the
	 * derivation rule, so they report their own name, e.g. "TRACKING_PERMISSION", not "pre:..." or
	 * "derived".
	 */
	public String getmSelectedColumnType_String() {
		if (mUserColumns.getmListEditIndex() > -1) {
			UserColumnDefinition col = getSelectedColumn();
			if (col != null) {
				if (col.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
					return UserColumnDataType.TRACKING_PERMISSION.toString();
				} else if (col.getmType() == UserColumnDataType.CONSENT_TO_TERMS) {
					return UserColumnDataType.CONSENT_TO_TERMS.toString();
				} else if (col.getmPredefinedType() != null) {
					return PREDEFINED_TYPE_PREFIX + col.getmPredefinedType();
				} else if (col.getmDerivationRule() != null) {
					return DERIVED_COLUMN;
				} else {
					return GENERIC_TYPE_PREFIX
							+ GenericProfileFieldType.forUserColum(col)
									.toString();
				}
			}
		}
		return null;
	}

	public void setmSelectedColumnType_String(String pType) {
		final UserColumnDefinition col = getSelectedColumn();
		if (col == null) {
			return;
		}
		// An already derived column keeps its rule; only a non-derived one gets a new formula rule
		// as a STRING column with no validator or predefined type.
		if (DERIVED_COLUMN.equals(pType)) {
			if (!col.isDerivedColumn()) {
				col.setmDerivationRule(new DerivationRuleFormulaBased());
				col.setmType(UserColumnDataType.STRING);
				col.setmInputValidator(null);
				col.setmPredefinedType(null);
			}
		} else if (UserColumnDataType.TRACKING_PERMISSION.toString().equals(pType)) {
			col.setmType(UserColumnDataType.TRACKING_PERMISSION);
			col.setmDerivationRule(null);
			col.setmInputValidator(null);
			col.setmPredefinedType(null);
		} else if (UserColumnDataType.CONSENT_TO_TERMS.toString().equals(pType)) {
			col.setmType(UserColumnDataType.CONSENT_TO_TERMS);
			col.setmDerivationRule(null);
			col.setmInputValidator(null);
			col.setmPredefinedType(null);
		} else if (pType != null) {
			col.setmDerivationRule(null);
			// A generic type sets the column's data type, keeps an existing date validator for
			// DATE and drops any validator otherwise; valueOf throws for an unknown type name.
			if (pType.startsWith(GENERIC_TYPE_PREFIX)) {
				col.setmPredefinedType(null);
				final GenericProfileFieldType genericType = GenericProfileFieldType
						.valueOf(pType.substring(GENERIC_TYPE_PREFIX.length()));
				col.setmType(genericType.mInternalDataType);

				if (genericType == GenericProfileFieldType.DATE) {
					if (!(col.getmInputValidator() instanceof UserColumnInputValidatorDate)) {
						col.setmInputValidator(new UserColumnInputValidatorDate());
					}
				} else {
					col.setmInputValidator(null);
				}
			} else if (pType.startsWith(PREDEFINED_TYPE_PREFIX)) {
				final PredefinedProfileFieldType predefinedType = PredefinedProfileFieldType
						.valueOf(pType.substring(PREDEFINED_TYPE_PREFIX.length()));
				// A predefined type keeps or creates a date validator for BIRTHDAY and an email
				// validator for EMAIL_ADDRESS, drops other validators, then takes the predefined
				// type's internal data type.
				col.setmPredefinedType(predefinedType);

				if (predefinedType == PredefinedProfileFieldType.BIRTHDAY) {
					if (!(col.getmInputValidator() instanceof UserColumnInputValidatorDate)) {
						col.setmInputValidator(new UserColumnInputValidatorDate());
					}
				} else if (predefinedType == PredefinedProfileFieldType.EMAIL_ADDRESS) {
					if (!(col.getmInputValidator() instanceof UserColumnInputValidatorEmailAddress)) {
						col.setmInputValidator(new UserColumnInputValidatorEmailAddress());
					}
				} else {
					col.setmInputValidator(null);
				}

				col.setmType(predefinedType.getInternalDataType());
			} else {
				// A string with neither prefix only clears the derivation rule and validator; the
				// data type and predefined type stay.
				col.setmInputValidator(null);
			}
		} else {
			// reset the entire field type definition
			col.setmDerivationRule(null);
			// A null type clears the whole type definition of the selected column.
			col.setmType(null);
			col.setmInputValidator(null);
			col.setmPredefinedType(null);
		}
	}

	protected Vector<CustomizableInputControl> getUserColumnControls() {
		// One control per column, each referring to the column by its list index.
		int numUserColumns = mUserColumns.sizeOfAll();
		Vector<CustomizableInputControl> result = new Vector<CustomizableInputControl>();
		for (int i = 0; i < numUserColumns; i++) {
			result.add(new UserColumnInputControl(i));
		}
		return result;
	}

	@Override
	public CustomizableControlInfo getControlInfo(
			CustomizableInputControl pControl, ResourceBundle pCoreBundle,
			ResourceBundle pHostedObjectBundle) {
		// Controls here must be UserColumnInputControl; the core bundle is not used.
		UserColumnInputControl udcc = (UserColumnInputControl) pControl;
		return getControlInfo(udcc.mColumnIndex, pHostedObjectBundle);
	}

	public CustomizableControlInfo getControlInfo(int index, ResourceBundle pHostedObjectBundle) {
		// V1 layout uses the v1 control info; every other layout version uses the v2 one.
		if (getmDefaultLayoutVersion() == DefaultLayoutVersion.V1) {
			return new UserColumnControlInfo(index, mUserColumns.getFromAll(index), pHostedObjectBundle);
		}

		return new com.mitevik.lui.hosted.subs.custom.v2.UserColumnControlInfo(
				index, mUserColumns.getFromAll(index), pHostedObjectBundle);
	}

	public abstract void validateFields(ActionErrors errors);

	public boolean ismShowAdvancedOnGeneralPage() {
		return mShowAdvancedOnGeneralPage;
	}

	public void setmShowAdvancedOnGeneralPage(boolean pShowAdvancedOnGeneralPage) {
        this.mShowAdvancedOnGeneralPage = pShowAdvancedOnGeneralPage;
    }

	public abstract void initSelectedTabIDs();

	/**
	 * Read-only access for the validation settings page, reading each column's validator by list
	 * index.
	 */
	public class InputValidationSettingsForm {

		public String getmColumnInputValidationType_String(int listIndex) {
			UserColumnInputValidator validator = mUserColumns.getFromAll(
					listIndex).getmInputValidator();
			if (validator != null) {
				return validator.getmValidationType().toString();
			} else {
				return null;
			}
		}

		public String getmColumnNumberValueMin_Page(int listIndex) {
			return getMinValueForInputValidator(listIndex);
		}

		public String getmColumnNumberValueMax_Page(int listIndex) {
			return getMaxValueForInputValidator(listIndex);
		}

		public String getmColumnStringLengthMin_Page(int listIndex) {
			return getMinValueForInputValidator(listIndex);
		}

		public String getmColumnStringLengthMax_Page(int listIndex) {
			return getMaxValueForInputValidator(listIndex);
		}

		/**
		 * Returns the raw text last entered for the range's minimum, not the parsed value; null
		 * for non-range validators.
		 */
		private String getMinValueForInputValidator(int listIndex) {
			UserColumnInputValidator validator = mUserColumns.getFromAll(
					listIndex).getmInputValidator();
			if (validator instanceof UserColumnInputValidatorRange
					&& ((UserColumnInputValidatorRange) validator)
							.getmBufferedInputForMinValue() != null) {
				return ((UserColumnInputValidatorRange) validator)
						.getmBufferedInputForMinValue();
			}
			return null;
		}

		private String getMaxValueForInputValidator(int listIndex) {
			UserColumnInputValidator validator = mUserColumns.getFromAll(
					listIndex).getmInputValidator();
			if (validator instanceof UserColumnInputValidatorRange
					&& ((UserColumnInputValidatorRange) validator)
							.getmBufferedInputForMaxValue() != null) {
				return ((UserColumnInputValidatorRange) validator)
						.getmBufferedInputForMaxValue();
			}
			return null;
		}

		public String getmColumnDateValidationFormat_Page(int listIndex) {
			UserColumnInputValidator validator = mUserColumns.getFromAll(
					listIndex).getmInputValidator();
			if (validator instanceof UserColumnInputValidatorDate) {
				return ((UserColumnInputValidatorDate) validator)
						.getmFormatPattern();
			} else {
				return null;
			}
		}
	}

	public class InputValidationSettingsEditorForm extends
			InputValidationSettingsForm {

		/**
		 * An empty type removes the validator. A validator of the matching class is kept, so its
		 * settings survive, and range validators are switched to the new subtype. Any other type
		 * keeps the column's current validator unchanged.
		 */
		public void setmColumnInputValidationType_String(int listIndex,
				String type) {
			UserColumnDefinition col = mUserColumns.getFromAll(listIndex);
			UserColumnInputValidator validator;
			if (type.isEmpty()) {
				validator = null;
			} else {
				UserColumnInputValidationType evType = UserColumnInputValidationType.getTypeByName(type);
				validator = col.getmInputValidator();
				if (evType == UserColumnInputValidationType.DATE) {
					if (!(validator instanceof UserColumnInputValidatorDate)) {
						validator = new UserColumnInputValidatorDate();
					}
				} else if (evType == UserColumnInputValidationType.FULL_NAME) {
					if (!(validator instanceof UserColumnInputValidatorFullName)) {
						validator = new UserColumnInputValidatorFullName();
					}
				} else if (evType == UserColumnInputValidationType.NUMERIC_MIN_VALUE
						|| evType == UserColumnInputValidationType.NUMERIC_MAX_VALUE
						|| evType == UserColumnInputValidationType.NUMERIC_RANGE) {
					if (!(validator instanceof UserColumnInputValidatorNumericRange)) {
						validator = new UserColumnInputValidatorNumericRange(
								evType);
					} else {
						((UserColumnInputValidatorNumericRange) validator)
								.resetForValidationType(evType);
					}
				} else if (evType == UserColumnInputValidationType.STRING_LENGTH_MIN_VALUE
						|| evType == UserColumnInputValidationType.STRING_LENGTH_MAX_VALUE
						|| evType == UserColumnInputValidationType.STRING_LENGTH_RANGE) {
					if (!(validator instanceof UserColumnInputValidatorStringLengthRange)) {
						validator = new UserColumnInputValidatorStringLengthRange(
								evType);
					} else {
						((UserColumnInputValidatorStringLengthRange) validator)
								.resetForValidationType(evType);
					}
				}
			}
			col.setmInputValidator(validator);
		}

		public void setmColumnNumberValueMin_Page(int listIndex, String value) {
			// Entering a bound replaces any validator that is not a numeric range, e.g. a date
			// validator, with a new NUMERIC_RANGE one.
			setAndGetNumericValidatorAtPosition(listIndex)
					.setmBufferedInputForMinValue(value);
		}

		public void setmColumnNumberValueMax_Page(int listIndex, String value) {
			setAndGetNumericValidatorAtPosition(listIndex)
					.setmBufferedInputForMaxValue(value);
		}

		public void setmColumnStringLengthMin_Page(int listIndex, String value) {
			// Same as for numeric bounds, but with a STRING_LENGTH_RANGE validator.
			setAndGetStringLengthValidatorAtPosition(listIndex).setmBufferedInputForMinValue(value);
		}

		public void setmColumnStringLengthMax_Page(int listIndex, String value) {
			setAndGetStringLengthValidatorAtPosition(listIndex).setmBufferedInputForMaxValue(value);
		}

		private UserColumnInputValidatorNumericRange
				setAndGetNumericValidatorAtPosition(int listIndex) {
			UserColumnDefinition col = mUserColumns.getFromAll(listIndex);
			if (!(col.getmInputValidator() instanceof UserColumnInputValidatorNumericRange)) {
				col.setmInputValidator(new UserColumnInputValidatorNumericRange(
						UserColumnInputValidationType.NUMERIC_RANGE));
			}
			return (UserColumnInputValidatorNumericRange) col
					.getmInputValidator();
		}

		private UserColumnInputValidatorStringLengthRange setAndGetStringLengthValidatorAtPosition(
				int listIndex) {
			UserColumnDefinition col = mUserColumns.getFromAll(listIndex);
			if (!(col.getmInputValidator() instanceof UserColumnInputValidatorStringLengthRange)) {
				col.setmInputValidator(new UserColumnInputValidatorStringLengthRange(
						UserColumnInputValidationType.STRING_LENGTH_RANGE));
			}
			return (UserColumnInputValidatorStringLengthRange) col
					.getmInputValidator();
		}

		public void setmColumnDateValidationFormat_Page(int listIndex,
				String formatPattern) {
			UserColumnDefinition col = mUserColumns.getFromAll(listIndex);
			// A missing or different validator is replaced by a date validator before the pattern
			// is stored.
			if (!(col.getmInputValidator() instanceof UserColumnInputValidatorDate)) {
				col.setmInputValidator(new UserColumnInputValidatorDate());
			}
			((UserColumnInputValidatorDate) col.getmInputValidator())
					.setmFormatPattern(formatPattern);
		}

		/**
		 * Checks range validators of single-value columns. Non-empty bounds are parsed into long
		 * values and stored. String length bounds must lie in 1 to 100. A numeric range needs min
		 * below max, while a string length range allows them equal: min 5 and max 5 is rejected
		 * for numbers but accepted for lengths. Field markers use the column's position among
		 * single-value columns. The result is null when there are no errors.
		 */
		public ActionErrors validateSettings() {
			ActionErrors errors = null;

			for (int p = 0; p < mUserColumns.sizeOfSingle(); p++) {
				UserColumnDefinition column = mUserColumns.getFromSingle(p);
				UserColumnInputValidator validator = column
						.getmInputValidator();
				UserColumnInputValidationType evType = null;
				if (validator != null) {
					evType = validator.getmValidationType();
				}
				String errorFieldPrefix = null;
				if (validator instanceof UserColumnInputValidatorNumericRange) {
					errorFieldPrefix = "mInputValidationSettings.mColumnNumberValue";
				} else if (validator instanceof UserColumnInputValidatorStringLengthRange) {
					errorFieldPrefix = "mInputValidationSettings.mColumnStringLength";
				} else if (validator instanceof UserColumnInputValidatorDate) {
					errorFieldPrefix = "mInputValidationSettings.mColumnDateValidationFormat";
				}

				if (validator instanceof UserColumnInputValidatorRange) {
					UserColumnInputValidatorRange range = (UserColumnInputValidatorRange) validator;
					String minStr = range.getmBufferedInputForMinValue();
					String maxStr = range.getmBufferedInputForMaxValue();

					boolean uevErrorFound = false;
					// validate individual minimum as input
					if (minStr != null && !minStr.isEmpty()) {
						try {
							// The parsed value is stored before the range check, so an
							// out-of-range length is still kept on the validator.
							range.setmMinValue(Long.parseLong(minStr));

							if (evType == UserColumnInputValidationType.STRING_LENGTH_MIN_VALUE
									|| evType == UserColumnInputValidationType.STRING_LENGTH_RANGE) {
								// runs only in case of no NumberFormatException
								long l = range.getmMinValue();
								if (l < 1 || l > 100) {
									if (errors == null) {
										errors = new ActionErrors();
									}
									errors.add("errors", new ActionError(
											"hosted.err.invalidValueForMinimumInStringCol",
											Util.encodeHTMLString(column.getmName()),
											Integer.valueOf(100)));
									errors.add(errorFieldPrefix + "Min_Page[" + p + "]",
											new ActionError("hosted.err.fieldMarker"));
									uevErrorFound = true;
								}
							}
						} catch (NumberFormatException nfe) {
							if (errors == null) {
								errors = new ActionErrors();
							}
							errors.add("errors", new ActionError(
									"hosted.err.invalidNumberAsMinimum",
									Util.encodeHTMLString(column.getmName())));
							errors.add(errorFieldPrefix + "Min_Page[" + p + "]",
									new ActionError("hosted.err.fieldMarker"));
							uevErrorFound = true;
						}
					}

					// validate individual maximum as input
					if (maxStr != null && !maxStr.isEmpty()) {
					    try {
							range.setmMaxValue(Long.parseLong(maxStr));

							if (evType == UserColumnInputValidationType.STRING_LENGTH_MAX_VALUE
									|| evType == UserColumnInputValidationType.STRING_LENGTH_RANGE) {
								// runs only in case of no NumberFormatException
								long l = range.getmMaxValue();
								if (l < 1 || l > 100) {
									if (errors == null) {
										errors = new ActionErrors();
									}
									errors.add("errors", new ActionError(
											"hosted.err.invalidValueForMaximumInStringCol",
											Util.encodeHTMLString(column.getmName()),
											Integer.valueOf(100)));
									errors.add(errorFieldPrefix + "Max_Page[" + p + "]",
											new ActionError("hosted.err.fieldMarker"));
									uevErrorFound = true;
								}
							}
						} catch (NumberFormatException nfe) {
							if (errors == null) {
								errors = new ActionErrors();
							}
							errors.add("errors", new ActionError(
									"hosted.err.invalidNumberAsMaximum",
									Util.encodeHTMLString(column.getmName())));
							errors.add(errorFieldPrefix + "Max_Page[" + p + "]",
									new ActionError("hosted.err.fieldMarker"));
							uevErrorFound = true;
						}
					}

					// check both values together if neither individual value was wrong
					if (!uevErrorFound) {
						if (evType == UserColumnInputValidationType.NUMERIC_RANGE) {
							if (range.getmMinValue() != null && range.getmMaxValue() != null) {
								// we are really dealing with the range case
								if (range.getmMinValue() >= range.getmMaxValue()) {
									// wrong conditions
									if (errors == null) {
										errors = new ActionErrors();
									}
									errors.add("errors", new ActionError(
											"hosted.err.minimumMustBeSmallerThanMaximum",
											Util.encodeHTMLString(column.getmName())));
									errors.add(errorFieldPrefix + "Min_Page[" + p + "]",
											new ActionError("hosted.err.fieldMarker"));
									errors.add(errorFieldPrefix + "Max_Page[" + p + "]",
											new ActionError("hosted.err.fieldMarker"));
								}
							}
						} else if (evType == UserColumnInputValidationType.STRING_LENGTH_RANGE) {
							if (range.getmMinValue() != null && range.getmMaxValue() != null) {
								// we are really dealing with the range case
								if (range.getmMinValue() > range.getmMaxValue()) {
									// wrong conditions
									if (errors == null) {
										errors = new ActionErrors();
									}
									errors.add("errors", new ActionError(
											"hosted.err.maximumMayNotBeSmallerThanMinimum",
											Util.encodeHTMLString(column.getmName())));
									errors.add(errorFieldPrefix + "Min_Page[" + p + "]",
											new ActionError("hosted.err.fieldMarker"));
									errors.add(errorFieldPrefix + "Max_Page[" + p + "]",
											new ActionError("hosted.err.fieldMarker"));
								}
							}
						}
					}
				}
			}

			return errors;
		}
	}

	/**
	 * Denotes the info on a selection list available in the selection list cache.
	 */
	public static class LookupTableInfo {
		/**
		 * Snapshot of a cached selection list's sequence number, name and description, taken when
		 * the available lists are refreshed.
		 */
		final public String mLookupTableSeqNo;
		final public String mLookupTableName;
		final public String mLookupTableDescription;

		public LookupTableInfo(final DBSelectionList pList) {
			mLookupTableSeqNo = pList.getmSeqNo();
			mLookupTableName = pList.getmName();
			mLookupTableDescription = pList.getmDescription();
		}
	}

	/**
	 * Supplies the charset passed to string default validation in validateColumnDefaultValues.
	 */
	public abstract String getCharset();
}
