/*
 * Holds the definition of one user profile column: its name, labels, data type, input type,
 * selection list source, input validator, default style attributes, derivation rule and default
 * value. Every setter refuses changes once the bean is petrified and raises the change flag only
 * when the value really differs; isChanged and petrify also reach into the nested source,
 * validator and rule. Display and layout helpers choose between the v1 and v2 placeholder classes
 * by DefaultLayoutVersion. getColumnDetails maps the data type to a ZColumnDefinition for the
 * column's storage. readObject fills in the input type for serialized data that lacks it.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it030.DerivationRule;
import com.mitevik.lui.hosted.subs.custom.v2.CheckboxPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.CheckboxPlaceholderAttributeValidator;
import com.mitevik.lui.hosted.subs.custom.v2.MultiSelectPlaceholderAttributeValidator;
import com.mitevik.lui.hosted.subs.custom.v2.ParsedAttributes;
import com.mitevik.lui.hosted.subs.custom.v2.SingleSelectPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.SingleSelectPlaceholderAttributeValidator;
import com.mitevik.lui.hosted.subs.custom.v2.TextPlaceholderAttributeValidator;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * User column
 */

public class UserColumnDefinition extends PetrifiableModelBean {

    /**
     * Kept fixed so that data serialized before mInputType existed still deserializes and reaches
     * the upgrade step in readObject.
     */
    static final long serialVersionUID = -6159508085937627187L;

    /**
     * Stored trimmed and upper-cased when set through setmName; getColumnDetails uses it as the
     * column name.
     */
    private String mName;
    private String mDisplayName;
    private String mDescription;
    private UserColumnDataType mType;
    private PredefinedProfileFieldType mPredefinedType;

    private SelectionListSource mSelectionListSource;
    private UserColumnInputValidator mInputValidator;
    private String mDefaultAttributes;
    /**
     * Lazy parse of mDefaultAttributes, filled by getParsedDefaultAttributes and dropped by
     * setmDefaultAttributes; being transient it is null after deserialization and is parsed again
     * on first use.
     */
    private transient ParsedAttributesBase mParsedDefaultAttributes;
    private DerivationRule mDerivationRule;
    /**
     * Compared with Arrays.equals in equalsIgnoreAttributes and cloned by the copy constructor, so
     * copies do not share the array.
     */
    private int[] mDerivedColumns;

    /**
     * Its runtime type follows mType: getDefaultValueAsUserColumnString casts it to Boolean for
     * boolean and tracking permission columns and to String for the rest.
     */
    private Object mDefaultValue;
    private boolean mDefaultValueForImportedDataOnly;

    /**
     * Only this bean's own flag; the nested source, validator and rule keep their own flags, which
     * isChanged combines.
     */
    private transient boolean mChanged;
    /**
     * Filled only by refreshPrePopulatedLookupTableEntries; transient, so it is null again after
     * deserialization.
     */
    private transient PredefinedProfileFieldType.NewLookupTableInfo mNewLookupTableInfo;

    private UserColumnInputType mInputType;
    /**
     * Stored text form of a boolean value; getProfileValueDisplayTextForSubscriberPages treats
     * only this exact string as true.
     */
    public static final String TRUE = "T";
    public static final String FALSE = "F";
    public static final int COLUMN_NAME_MAX_LENGTH = 20;

    /**
     * Value written by getDefaultValueAsUserColumnString for a tracking permission column whose
     * default is not Boolean true.
     */
    public static final String NO_PERSONAL_TRACKING_MARKER = "*";

    // Legacy flags, only used in readObject to derive mInputType for old serialized data
    @Deprecated
    private boolean mRequired;
    @Deprecated
    private boolean mHidden;

    /**
     * Leaves description, predefined type, source, validator, attributes, rule and default value
     * null, and does not raise the change flag.
     */
    public UserColumnDefinition(String p_name, String p_displayName, UserColumnDataType type, UserColumnInputType inputType) {
        mName = p_name;
        mDisplayName = p_displayName;
        mType = type;
        mInputType = inputType;
    }

    /**
     * Deep-copies the selection list source, input validator, derivation rule and derived-column
     * array through clone, but shares strings, enums, default attributes and the default value.
     * The parsed-attribute cache and lookup table info are not copied, and mChanged starts out
     * false.
     */
    public UserColumnDefinition(UserColumnDefinition p_source) {
        this.mName = p_source.getmName();
        this.mDisplayName = p_source.getmDisplayName();
        this.mDescription = p_source.getmDescription();
        this.mType = p_source.getmType();
        this.mPredefinedType = p_source.mPredefinedType;
        this.mInputType = p_source.mInputType;
        if (p_source.getmSelectionListSource() != null) {
            this.mSelectionListSource = (SelectionListSource) p_source.getmSelectionListSource().clone();
        }
        if (p_source.getmInputValidator() != null) {
            this.mInputValidator = (UserColumnInputValidator) p_source.getmInputValidator().clone();
        }
        this.mDefaultAttributes = p_source.mDefaultAttributes;

        if (p_source.getmDerivationRule() != null) {
            this.mDerivationRule = (DerivationRule) p_source.getmDerivationRule().clone();
        }
        if (p_source.getmDerivedColumns() != null) {
            this.mDerivedColumns = p_source.getmDerivedColumns().clone();
        }
        this.mDefaultValue = p_source.mDefaultValue;
        this.mDefaultValueForImportedDataOnly = p_source.mDefaultValueForImportedDataOnly;
    }

    /**
     * Turns a stored profile value into text. Null gives a placeholder text from the bundle. A
     * single-value list expects a String holding an entry sequence number. A multi-value list
     * expects a long[] and joins the entries' display texts with ", ", leaving an empty slot for a
     * missing entry, so {5, 9} with 9 missing gives "Red, ". Boolean types map "T" to a true label
     * and anything else to a false label. Every other type returns the value cast to String.
     */
    public String getProfileValueDisplayTextForSubscriberPages(Object value, CacheScope cacheScope, ResourceBundle bundle, Connection connection,
                                                               DefaultLayoutVersion layoutVersion) throws SQLException, InternalServerException {
        // Wraps the given connection; try-with-resources closes the wrapper on every return path,
        // and list lookups below go through getter.mConn.
        try (ConnectionGetter getter = new ConnectionGetter(connection);) {
            if (value == null) {
                return bundle.getString("hosted/customization.dummyReplacement.profileValue");
            }
            // Read from the application-wide selection list cache by scope and list sequence
            // number; stays null when the column has no source.
            DBSelectionList selectionList = mSelectionListSource == null
                    ? null
                    : LUIMain.getSelectionListCache().getEntry(cacheScope, mSelectionListSource.getmSelectionListSeqNo());

            if (mType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                if (selectionList == null) {
                    return "";
                }
                // Long.parseLong throws NumberFormatException if the stored text is not a number;
                // a sequence number absent from the list gives empty text.
                DBSelectionList.SelectionListEntryForUpdate entry = selectionList.getListEntry(Long.parseLong((String) value), getter.mConn);
                return (entry == null)
                        ? ""
                        : entry.getmDisplayText();
            } else if (mType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                StringBuilder displayValueBuilder = new StringBuilder();
                if (selectionList != null) {
                    long[] entrySeqNos = (long[]) value;
                    for (int i = 0; i < entrySeqNos.length; i++) {
                        if (i > 0) {
                            displayValueBuilder.append(", ");
                        }
                        DBSelectionList.SelectionListEntryForUpdate entry = selectionList.getListEntry(entrySeqNos[i], getter.mConn);
                        displayValueBuilder.append(entry == null ? "" : entry.getmDisplayText());
                    }
                }
                return displayValueBuilder.toString();
            } else if (mType.isBoolean()) {
                String trueLabel = null;
                String falseLabel = null;

                try {
                    // Labels come from the column's default style attributes, parsed by the
                    // validator for the layout version. If the attributes fail validation, both
                    // labels stay null and fall back to the bundle below.
                    ParsedAttributesBase attributes = getProfileFieldStyleValidator(layoutVersion).parseAttributeList(mName, mDefaultAttributes, true);
                    // V1 and v2 checkbox placeholders name their yes and no label attributes
                    // through separate Option enums, so the lookup must match the layout version.
                    if (layoutVersion == DefaultLayoutVersion.V2) {
                        trueLabel = attributes.get(CheckboxPlaceholder.Option.YES.mLabelAttribute);
                        falseLabel = attributes.get(CheckboxPlaceholder.Option.NO.mLabelAttribute);
                    }
                    else {
                        trueLabel = attributes.get(com.mitevik.lui.hosted.subs.custom.v1.CheckboxPlaceholder.Option.YES.mLabelAttribute);
                        falseLabel = attributes.get(com.mitevik.lui.hosted.subs.custom.v1.CheckboxPlaceholder.Option.NO.mLabelAttribute);
                    }
                }
                catch (AttributeValidationException ignored) {
                }
                // For the TEXT_ONLY predefined field the two values stand for plain and HTML mail
                // format, so those labels replace the generic yes and no.
                if (trueLabel == null) {
                    trueLabel = mPredefinedType == PredefinedProfileFieldType.TEXT_ONLY
                            ? bundle.getString("hosted/subs.msg.mailFormatPlain")
                            : bundle.getString("hosted/subs.msg.yes");
                }
                if (falseLabel == null) {
                    falseLabel = mPredefinedType == PredefinedProfileFieldType.TEXT_ONLY
                            ? bundle.getString("hosted/subs.msg.mailFormatHTML")
                            : bundle.getString("hosted/subs.msg.no");
                }
                // "F", empty text and any other non-null value all show the false label.
                return TRUE.equals(value) ? trueLabel : falseLabel;
            }
            return (String) value;
        }
    }

    // Rebuilds the pre-populated lookup table entries for a predefined field type
    public void refreshPrePopulatedLookupTableEntries(Locale p_loc, CacheScope cacheScope) throws InternalServerException {
        // For a predefined field type, builds new lookup table info for this column name and fills
        // it for the locale and cache scope. Otherwise it clears any earlier result, so
        // getPrePopulatedLookupTableEntries returns null.
        if (mPredefinedType != null) {
            mNewLookupTableInfo = new PredefinedProfileFieldType.NewLookupTableInfo("", getmName(), true, mPredefinedType);
            mNewLookupTableInfo.prePopulateLookupTable(p_loc, cacheScope);
        } else {
            mNewLookupTableInfo = null;
        }
    }

    /**
     * Returns the entries from the last refresh, or null if no refresh has run since construction
     * or deserialization. The Vector returned is the one held by the lookup table info, not a
     * copy.
     */
    public Vector<DBSelectionList.SelectionListEntryForUpdate> getPrePopulatedLookupTableEntries() {
        return mNewLookupTableInfo == null ? null : mNewLookupTableInfo.mEntries;
    }

    /**
     * Uses Util.areObjectsEqual, so setting the same value again leaves the change flag untouched.
     */
    public void setDefaultValue(Object defaultValue) {
        if (!Util.areObjectsEqual(mDefaultValue, defaultValue)) {
            mDefaultValue = defaultValue;
            setChanged(true);
        }
    }

    /**
     * Gives the default value in stored-column form. For example, a TRACKING_PERMISSION column
     * with Boolean.TRUE gives "T" and with null or FALSE gives "*". A BOOLEAN column with null
     * gives "F", and a string column with null gives empty text. Multi-value lists are excluded by
     * the assertion because their value is not a single string.
     */
    public String getDefaultValueAsUserColumnString() {
        assert mType != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST;

        if (mType == UserColumnDataType.TRACKING_PERMISSION) {
            return (mDefaultValue instanceof Boolean && (Boolean) mDefaultValue)
                    ? TRUE
                    : NO_PERSONAL_TRACKING_MARKER;
        } else if (mType != null && mType.isBoolean()) {
            // A null default counts as false; a non-Boolean default would throw ClassCastException
            // from the cast.
            return (mDefaultValue != null && (Boolean) mDefaultValue) ? TRUE : FALSE;
        }
        return mDefaultValue == null ? "" : (String) mDefaultValue;
    }

    // It is expected that the Object's type corresponds with the column type. Otherwise some exceptions may appear
    public Object getDefaultValue() {
        return mDefaultValue;
    }

    public boolean isDefaultValueForImportedDataOnly() {
        return mDefaultValueForImportedDataOnly;
    }

    public void setDefaultValueForImportedDataOnly(boolean defaultValueForImportedDataOnly) {
        mDefaultValueForImportedDataOnly = defaultValueForImportedDataOnly;
    }

    /**
     * Names the parts that equalsIgnoreAttributes can skip. SELECTION_LIST_SUBSET does not skip
     * the source but compares it with equalsIgnoreSubset. DERIVATION_RULE covers both the rule and
     * the derived-column array.
     */
    public static enum Attribute {
        NAME,
        DISPLAY_NAME,
        INPUT_TYPE,
        SELECTION_LIST,
        SELECTION_LIST_SUBSET,
        INPUT_VALIDATION,
        DESCRIPTION,
        DERIVATION_RULE,
        TYPE,
        DEFAULT_STYLE_ATTRIBUTES,
        DEFAULT_VALUE,
        PREDEFINED_TYPE;
    }

    /**
     * Runs after the default field read. When mInputType was absent from the stream, it derives it
     * from the deprecated flags. A BOOLEAN column becomes HIDDEN or else REQUIRED, regardless of
     * mRequired. Any other column becomes REQUIRED if mRequired is set, even when mHidden is also
     * set, then HIDDEN, then OPTIONAL. Transient fields come back as false or null.
     */
    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (mInputType == null) {
            if (mType == UserColumnDataType.BOOLEAN) {
                if (mHidden) {
                    mInputType = UserColumnInputType.HIDDEN;
                } else {
                    mInputType = UserColumnInputType.REQUIRED;
                }
            } else if (mRequired) {
                mInputType = UserColumnInputType.REQUIRED;
            } else if (mHidden) {
                mInputType = UserColumnInputType.HIDDEN;
            } else {
                mInputType = UserColumnInputType.OPTIONAL;
            }
        }
    }

    /**
     * A change made directly on a nested source, validator or rule shows up here without
     * setChanged being called on this bean.
     */
    public synchronized boolean isChanged() {
        return mChanged
                || (mSelectionListSource != null && mSelectionListSource.isChanged())
                || (mInputValidator != null && mInputValidator.isChanged())
                || (mDerivationRule != null && mDerivationRule.isChanged());
    }

    /**
     * Passing true sets only this bean's flag. Passing false also clears each nested flag, so
     * isChanged returns false afterward.
     */
    public synchronized void setChanged(boolean changed) {
        mChanged = changed;
        if (!changed && mSelectionListSource != null) {
            mSelectionListSource.setChanged(false);
        }
        if (!changed && mInputValidator != null) {
            mInputValidator.setChanged(false);
        }
        if (!changed && mDerivationRule != null) {
            mDerivationRule.setChanged(false);
        }
    }

    @Override
    public synchronized void petrify() {
        super.petrify();
        if (mSelectionListSource != null) {
            mSelectionListSource.petrify();
        }
        if (mInputValidator != null) {
            mInputValidator.petrify();
        }
        if (mDerivationRule != null) {
            mDerivationRule.petrify();
        }
    }

    public synchronized SelectionListSource getmSelectionListSource() {
        return mSelectionListSource;
    }

    /**
     * Throws PetrificationException on a frozen bean. When the value differs, the assertions, if
     * enabled, require a selection-based type and the source class that matches it, for example
     * MultiValueSelectionListSource for MULTI_VALUE_SUGGESTION_LIST.
     */
    public synchronized void setmSelectionListSource(SelectionListSource p_lookupTable) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (!Util.areObjectsEqual(mSelectionListSource, p_lookupTable)) {
            assert mType.isSelectionListBased() : "Must be selectable type";
            assert mType != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST
                    || p_lookupTable instanceof MultiValueSelectionListSource : "Wrong selection source type";
            assert mType != UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST
                    || p_lookupTable instanceof SingleValueSelectionListSource : "Wrong selection source type";
            mSelectionListSource = p_lookupTable;
            setChanged(true);
        }
    }

    /**
     * Uses the User argument as the cache scope; returns null when the column has no source or the
     * list is not in the cache.
     */
    public synchronized DBSelectionList.SecondaryColumns getSecondaryLookupTableColumns(User cacheScope) throws InternalServerException {
        DBSelectionList selectionList = mSelectionListSource == null
                ? null
                : LUIMain.getSelectionListCache().getEntry(cacheScope, mSelectionListSource.getmSelectionListSeqNo());
        return selectionList == null ? null : selectionList.getmSecondaryColumns();
    }

    public synchronized UserColumnInputValidator getmInputValidator() {
        return mInputValidator;
    }

    /**
     * Same freeze check and equality-based change flag as the other setters; the validator is
     * stored as passed, not cloned.
     */
    public synchronized void setmInputValidator(UserColumnInputValidator p_inputValidator) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (!Util.areObjectsEqual(mInputValidator, p_inputValidator)) {
            mInputValidator = p_inputValidator;
            setChanged(true);
        }
    }

    public synchronized String getmName() {
        return mName;
    }

    /**
     * Normalises before comparing, so " age " becomes "AGE", and setting "Age" on a column named
     * AGE raises no change. A null argument throws NullPointerException at trim.
     */
    public synchronized void setmName(String p_name) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        String name = p_name.trim().toUpperCase();
        if (!Util.areObjectsEqual(mName, name)) {
            mName = name;
            setChanged(true);
        }
    }

    public synchronized String getmDescription() {
        return mDescription;
    }

    /**
     * Whitespace-only text is stored as null, so clearing an absent description does not count as
     * a change.
     */
    public synchronized void setmDescription(String p_desc) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        String desc = p_desc.trim();
        if (desc.isEmpty()) {
            desc = null;
        }
        if (!Util.areObjectsEqual(mDescription, desc)) {
            mDescription = desc;
            setChanged(true);
        }
    }

    public synchronized String getmDisplayName() {
        return mDisplayName;
    }

    /**
     * Trimmed, but empty text is kept as "" rather than null; isEmpty and isComplete treat "" and
     * null alike.
     */
    public synchronized void setmDisplayName(String p_displayName) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        p_displayName = p_displayName.trim();
        if (!Util.areObjectsEqual(mDisplayName, p_displayName)) {
            mDisplayName = p_displayName;
            setChanged(true);
        }
    }

    public synchronized UserColumnDataType getmType() {
        return mType;
    }

    /**
     * Multi-value lists always count as multi-line. Types other than boolean and single-value list
     * never do. Otherwise the control type comes from the default style attributes, falling back
     * to the layout version's default placeholder type. Only radiogrid and checkboxgrid count.
     */
    public synchronized boolean isMultiLineInputControl(DefaultLayoutVersion layoutVersion) {
        if (mType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
            return true;
        }
        if (!mType.isBoolean() && mType != UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            return false;
        }
        // The object returned may be the cached parse held in mParsedDefaultAttributes, so the
        // cleanup on the next line acts on that cached object.
        ParsedAttributesBase attributes = getParsedDefaultAttributes(layoutVersion);
        attributes.cleanupAttributesForDataAdminPage();
        // A null result is treated as no type given and is replaced by the default below.
        CustomizableControlType controlType = Util
                .safeValueOf(CustomizableControlType.class, attributes.getTypeAttributeValue());

        if (layoutVersion == DefaultLayoutVersion.V2) {
            if (controlType == null) {
                controlType = mType.isBoolean() ? CheckboxPlaceholder.DEFAULT_TYPE : SingleSelectPlaceholder.DEFAULT_TYPE;
            }
        }
        else {
            if (controlType == null) {
                controlType = mType.isBoolean() ? com.mitevik.lui.hosted.subs.custom.v1.CheckboxPlaceholder.DEFAULT_TYPE : com.mitevik.lui.hosted.subs.custom.v1.SingleSelectPlaceholder.DEFAULT_TYPE;
            }
        }
        return controlType == CustomizableControlType.radiogrid || controlType == CustomizableControlType.checkboxgrid;
    }

    public synchronized PredefinedProfileFieldType getmPredefinedType() {
        return mPredefinedType;
    }

    /**
     * Maps the data type to storage. Single-value lists store the entry sequence number as a LONG
     * that is never nullable. LONG, BOOLEAN and plain string columns are NOT NULL only when
     * REQUIRED. Tracking permission, consent and the email column are always NOT NULL. Multi-value
     * lists and dates fall into the string branch, and columnWidth is used only for string
     * storage.
     */
    public synchronized ZColumnDefinition getColumnDetails(boolean isEmailColumn, int columnWidth) {
        if (mType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            return new ZColumnDefinition(getmName(),
                    JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "User Column");
        } else if (mType == UserColumnDataType.LONG) {
            return new ZColumnDefinition(getmName(),
                    JDBCPluginDataType.LONG, 0, 0, mInputType == UserColumnInputType.REQUIRED
                    ? NullableType.NO
                    : NullableType.AS_NULL, "User Column");
        } else if (mType == UserColumnDataType.BOOLEAN) {
            return new ZColumnDefinition(getmName(), JDBCPluginDataType.CHAR, 0, 0, mInputType == UserColumnInputType.REQUIRED
                    ? NullableType.NO
                    : NullableType.AS_NULL, "User Column");
        } else if (mType == UserColumnDataType.TRACKING_PERMISSION) {
            return new ZColumnDefinition(getmName(), JDBCPluginDataType.STRING, columnWidth, 0, NullableType.NO, "Tracking Permission Column");
        } else if (mType == UserColumnDataType.CONSENT_TO_TERMS) {
            return new ZColumnDefinition(getmName(), JDBCPluginDataType.CHAR, 0, 0, NullableType.NO, "Consent to Terms Column");
        } else {
            if (isEmailColumn) {
                return new ZColumnDefinition(getmName(), JDBCPluginDataType.STRING, columnWidth, 0, NullableType.NO,
                        "EMAIL Column");
            } else {
                return new ZColumnDefinition(getmName(), JDBCPluginDataType.STRING, columnWidth, 0, mInputType == UserColumnInputType.REQUIRED
                        ? NullableType.NO
                        : NullableType.AS_NULL, "User Column");
            }
        }
    }

    /**
     * Returns early if the type is unchanged, so an existing source and validator survive.
     * Otherwise the source is reset. Boolean types also lose the validator. List types get a
     * fresh, empty source of the matching class and lose the validator, so STRING to
     * SINGLE_VALUE_SUGGESTION_LIST drops a date validator. Other types keep the validator. The
     * change flag is always raised.
     */
    public synchronized void setmType(UserColumnDataType mType) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (this.mType == mType) {
            return;
        }
        this.mType = mType;
        mSelectionListSource = null;
        if (this.mType.isBoolean()) {
            mSelectionListSource = null;
            mInputValidator = null;
        } else if (this.mType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            mSelectionListSource = new SingleValueSelectionListSource();
        } else if (this.mType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
            mSelectionListSource = new MultiValueSelectionListSource();
        }
        if (mSelectionListSource != null) {
            mInputValidator = null;
        }
        setChanged(true);
    }

    /**
     * Enum values compare by identity, so != is enough to detect a change.
     */
    public synchronized void setmPredefinedType(PredefinedProfileFieldType mPredefinedType) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (this.mPredefinedType != mPredefinedType) {
            this.mPredefinedType = mPredefinedType;
            setChanged(true);
        }
    }

    /**
     * Decided by the rule alone; mDerivedColumns is not consulted.
     */
    public synchronized boolean isDerivedColumn() {
        return mDerivationRule != null;
    }

    /**
     * Both name and display name must be blank, while isComplete needs both filled, so a row with
     * only one of them is neither empty nor complete.
     */
    public synchronized boolean isEmpty() {
        return (mName == null || mName.isEmpty())
                && (mDisplayName == null || mDisplayName.isEmpty());
    }

    public synchronized boolean isComplete() {
        return mName != null
                && !mName.isEmpty()
                && mDisplayName != null
                && !mDisplayName.isEmpty();
    }

    public UserColumnInputType getmInputType() {
        return mInputType;
    }

    /**
     * Raises the change flag only when the enum value differs; a frozen bean throws first.
     */
    public void setmInputType(UserColumnInputType inputType) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (mInputType != inputType) {
            mInputType = inputType;
            setChanged(true);
        }
    }

    public DerivationRule getmDerivationRule() {
        return mDerivationRule;
    }

    /**
     * The rule is stored as passed, not cloned, so later edits to it still reach this column
     * through isChanged.
     */
    public void setmDerivationRule(DerivationRule derivationRule) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (!Util.areObjectsEqual(mDerivationRule, derivationRule)) {
            mDerivationRule = derivationRule;
            setChanged(true);
        }
    }

    public synchronized int[] getmDerivedColumns() {
        return mDerivedColumns;
    }

    /**
     * The array is kept by reference, and the getter returns that same array.
     */
    public synchronized void setmDerivedColumns(int[] derivedColumns) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (!Util.areObjectsEqual(mDerivedColumns, derivedColumns)) {
            mDerivedColumns = derivedColumns;
            setChanged(true);
        }
    }

    /**
     * Never returns null. The setter stores empty text as null, so both read back as empty text
     * here.
     */
    public String getmDefaultAttributes() {
        return mDefaultAttributes == null ? "" : mDefaultAttributes;
    }

    /**
     * Dropping the cached parse forces getParsedDefaultAttributes to parse the new text on its
     * next call.
     */
    public void setmDefaultAttributes(String defaultAttributes) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        if (defaultAttributes != null && defaultAttributes.isEmpty()) {
            defaultAttributes = null;
        }
        if (!Util.areObjectsEqual(mDefaultAttributes, defaultAttributes)) {
            mDefaultAttributes = defaultAttributes;
            mParsedDefaultAttributes = null;
            setChanged(true);
        }
    }

    @NotNull
    public ParsedAttributesBase getParsedDefaultAttributes(DefaultLayoutVersion layoutVersion) {
        if (mParsedDefaultAttributes == null && mDefaultAttributes != null) {
            try {
                mParsedDefaultAttributes = AttributeValidatorBase.parseAttributes(mDefaultAttributes, layoutVersion);
            }
            catch (AttributeValidationException ignored) {
            }
        }
        if(layoutVersion == DefaultLayoutVersion.V2) {
            return mParsedDefaultAttributes == null
                    ? new ParsedAttributes(null)
                    : mParsedDefaultAttributes;
        }
        return mParsedDefaultAttributes == null
                ? new com.mitevik.lui.hosted.subs.custom.v1.ParsedAttributes(null)
                : mParsedDefaultAttributes;
    }

    @Override
    public synchronized boolean equals(Object obj) {
        return obj instanceof UserColumnDefinition && equalsIgnoreAttributes((UserColumnDefinition) obj);

    }

    /**
     * Collects the attributes to skip in an EnumSet and tolerates a null varargs array. Then it
     * compares each remaining part in turn. For example, ignoring NAME makes columns "AGE" and
     * "YEARS" equal when all else matches. SELECTION_LIST takes precedence over
     * SELECTION_LIST_SUBSET. With SUBSET, a null source on the other side matches only a null
     * source here.
     */
    public synchronized boolean equalsIgnoreAttributes(UserColumnDefinition other, Attribute... attributes) {
        if (other == null) {
            return false;
        }
        EnumSet<Attribute> ignoredAttributes = EnumSet.noneOf(Attribute.class);
        if (attributes != null) {
            Collections.addAll(ignoredAttributes, attributes);
        }
        return (ignoredAttributes.contains(Attribute.TYPE) || other.mType == mType)
                && (ignoredAttributes.contains(Attribute.PREDEFINED_TYPE) || other.mPredefinedType == mPredefinedType)
                && (ignoredAttributes.contains(Attribute.DISPLAY_NAME) || Util.areObjectsEqual(other.getmDisplayName(), mDisplayName))
                && (ignoredAttributes.contains(Attribute.DESCRIPTION) || Util.areObjectsEqual(other.getmDescription(), mDescription))
                && (ignoredAttributes.contains(Attribute.INPUT_TYPE) || other.mInputType == mInputType)
                && (ignoredAttributes.contains(Attribute.NAME) || Util.areObjectsEqual(other.getmName(), mName))
                && (ignoredAttributes.contains(Attribute.DEFAULT_STYLE_ATTRIBUTES) || Util.areObjectsEqual(other.mDefaultAttributes, mDefaultAttributes))
                && (ignoredAttributes.contains(Attribute.SELECTION_LIST)
                || (ignoredAttributes.contains(Attribute.SELECTION_LIST_SUBSET)
                ? (other.mSelectionListSource == null
                ? mSelectionListSource == null
                : other.mSelectionListSource.equalsIgnoreSubset(mSelectionListSource))
                : Util.areObjectsEqual(other.mSelectionListSource, mSelectionListSource)))
                && (ignoredAttributes.contains(Attribute.INPUT_VALIDATION) || Util.areObjectsEqual(other.mInputValidator, mInputValidator))
                && (ignoredAttributes.contains(Attribute.DERIVATION_RULE)
                || Util.areObjectsEqual(other.mDerivationRule, mDerivationRule) && Arrays.equals(other.mDerivedColumns, mDerivedColumns))
                && (ignoredAttributes.contains(Attribute.DEFAULT_VALUE) || Util.areObjectsEqual(other.mDefaultValue, mDefaultValue));
    }

    /**
     * READ_ONLY and HIDDEN columns are not editable by subscribers, while isVisibleForSubscriber
     * hides only HIDDEN, so a READ_ONLY column is shown but not editable.
     */
    public synchronized boolean isEditableForSubscriber() {
        return (mInputType == UserColumnInputType.REQUIRED) || (mInputType == UserColumnInputType.OPTIONAL);
    }

    public synchronized boolean isVisibleForSubscriber() {
        return (mInputType != UserColumnInputType.HIDDEN);
    }

    /**
     * Checks in order of precedence: a predefined type wins over a derivation rule, which wins
     * over the data type. A STRING column with a date validator is shown as a date. A type not
     * listed here throws Error.
     */
    public synchronized String getDataTypeForDisplay(ResourceBundle bundle) {
        if (mPredefinedType != null) {
            return bundle.getString(mPredefinedType.mDisplayNameKey);
        }
        if (mDerivationRule != null) {
            return bundle.getString("hosted.msg.dataType.derived");
        }
        if (mType == UserColumnDataType.BOOLEAN) {
            return bundle.getString("hosted.msg.dataType.boolean");
        } else if (mType == UserColumnDataType.LONG) {
            return bundle.getString("hosted.msg.dataType.long");
        } else if (mType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            return bundle.getString("hosted.msg.dataType.singleSelection");
        } else if (mType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
            return bundle.getString("hosted.msg.dataType.multipleSelection");
        } else if (mType == UserColumnDataType.STRING) {
            if (mInputValidator instanceof UserColumnInputValidatorDate) {
                return bundle.getString("hosted.msg.dataType.date");
            } else {
                return bundle.getString("hosted.msg.dataType.string");
            }
        } else if (mType == UserColumnDataType.TRACKING_PERMISSION) {
            return bundle.getString("hosted.msg.dataType.trackingPermission");
        } else if (mType == UserColumnDataType.CONSENT_TO_TERMS) {
            return bundle.getString("hosted.msg.dataType.consentToTerms");
        } else {
            throw new Error("Invalid data type");
        }
    }

    /**
     * Switching on a null mInputType throws NullPointerException. REQUIRED uses a different label
     * for boolean columns than for others.
     */
    public synchronized String getInputTypeForDisplay(ResourceBundle bundle) {
        switch (mInputType) {
            case OPTIONAL:
                return bundle.getString("hosted.msg.inputType.optional");
            case READ_ONLY:
                return bundle.getString("hosted.msg.inputType.readOnly");
            case HIDDEN:
                return bundle.getString("hosted.msg.inputType.hidden");
            case REQUIRED:
                if (mType.isBoolean()) {
                    return bundle.getString("hosted.msg.inputType.requiredBoolean");
                } else {
                    return bundle.getString("hosted.msg.inputType.requiredNonBoolean");
                }
            default:
                throw new Error("Invalid input type");
        }
    }

    /**
     * Builds a new validator on each call: a checkbox validator for boolean types, select
     * validators built from this column for list types, and a text validator for everything else,
     * each taken from the v2 or v1 package to match the layout version.
     */
    public synchronized AttributeValidatorBase getProfileFieldStyleValidator(DefaultLayoutVersion layoutVersion) {
        if (layoutVersion == DefaultLayoutVersion.V2) {
            if (mType.isBoolean()) {
                return new CheckboxPlaceholderAttributeValidator(mName, mInputType, false, mInputType != UserColumnInputType.REQUIRED, false, false);
            }
            else if (mType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                return new MultiSelectPlaceholderAttributeValidator(this);
            }
            else if (mType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                return new SingleSelectPlaceholderAttributeValidator(this);
            }
            else {
                return new TextPlaceholderAttributeValidator(mName, mInputType, false, true);
            }
        }
        else {
            if (mType.isBoolean()) {
                return new com.mitevik.lui.hosted.subs.custom.v1.CheckboxPlaceholderAttributeValidator(mName, mInputType, false, mInputType != UserColumnInputType.REQUIRED, false, false);
            }
            else if (mType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                return new com.mitevik.lui.hosted.subs.custom.v1.MultiSelectPlaceholderAttributeValidator(this);
            }
            else if (mType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                return new com.mitevik.lui.hosted.subs.custom.v1.SingleSelectPlaceholderAttributeValidator(this);
            }
            else {
                return new com.mitevik.lui.hosted.subs.custom.v1.TextPlaceholderAttributeValidator(mName, mInputType, false, true);
            }
        }
    }
}
