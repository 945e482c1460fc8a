package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.gui.TreeViewNode.AddChildNotSupportedException;
import com.mitevik.lib.gui.TreeViewNode.ChildInvalidInParentException;
import com.mitevik.lib.gui.TreeViewTree.NodeNotFoundException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.HostedUtil.ZXValueNotSupportedInCharsetException;
import com.mitevik.lui.hosted.model.HostedUtil.ZXValueTooLongException;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.SelectionListEntryForUpdate;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.ZXDisplayValueEmptyException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.ZXDuplicateDisplayValueException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.ZXEntryNotFoundException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.ZXListFullException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.ZXPreviousDisplayValueModifiedException;
import com.mitevik.lui.hosted.model.it030.LookupTableFolderTree;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.Country;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionForm;

/**
 * Types of predefined Profile Fields
 */
public enum PredefinedProfileFieldType {
    US_STATE(
        "hosted.msg.profileField.usState",
        "hosted.msg.profileFieldDescription.usState",
        "hosted.msg.predefinedLookupTableDescription.usState",
        "hosted/subs/predefinedLookupTable.usState"
    ),
    COUNTRY(
        "hosted.msg.profileField.country",
        "hosted.msg.profileFieldDescription.country",
        "hosted.msg.predefinedLookupTableDescription.country",
        "hosted/subs/predefinedLookupTable.country"
    ),
    /**
     * BIRTHDAY and all later types pass null for both lookup table keys, so they have no lookup
     * table. For them the selection list getters return null, and getInternalDataType gives
     * STRING, except for TEXT_ONLY.
     */
    BIRTHDAY(
        "hosted.msg.profileField.birthday",
        "hosted.msg.profileFieldDescription.birthday",
        null,
        null
    ),
    GENDER(
        "hosted.msg.profileField.gender",
        "hosted.msg.profileFieldDescription.gender",
        "hosted.msg.predefinedLookupTableDescription.gender",
        "hosted/subs/predefinedLookupTable.gender"
    ),
    EMAIL_DOMAIN(
        "hosted.msg.profileField.emailDomain",
        "hosted.msg.profileFieldDescription.emailDomain",
        null,
        null
    ),
    EMAIL_ADDRESS(
        "hosted.msg.profileField.emailAddress",
        "hosted.msg.profileFieldDescription.emailAddress",
        null,
        null
    ),
    // text-only profile field type
    TEXT_ONLY(
        "hosted.msg.profileField.textOnly",
        "hosted.msg.profileFieldDescription.textOnly",
        null,
        null
    ),
    /**********************************************************************************************************
     * These types should be hidden by not appearing as selection entries in the subs/customization.msg.properties.
     * This enable them to support at least deleting them from universe tables if need be.
     */
    @Deprecated NAME(
        "hosted.msg.profileField.name",
        "hosted.msg.profileFieldDescription.name",
        null,
        null
    ),
    @Deprecated FIRST_NAME(
        "hosted.msg.profileField.firstName",
        "hosted.msg.profileFieldDescription.firstName",
        null,
        null
    ),
    @Deprecated LAST_NAME(
        "hosted.msg.profileField.lastName",
        "hosted.msg.profileFieldDescription.lastName",
        null,
        null
    ),
    @Deprecated ZIP_CODE(
        "hosted.msg.profileField.zipCode",
        "hosted.msg.profileFieldDescription.zipCode",
        null,
        null
    ),
    @Deprecated CITY(
        "hosted.msg.profileField.city",
        "hosted.msg.profileFieldDescription.city",
        null,
        null
    ),
    @Deprecated PHONE_NUMBER(
        "hosted.msg.profileField.phoneNumber",
        "hosted.msg.profileFieldDescription.phoneNumber",
        null,
        null
    );

    /**
     * Message key for the display name of the predefined Profile Field, e.g. "US State" or "Country".
     */
    public final @NotNull String mDisplayNameKey;

    /**
     * Message key for the description of the predefined Profile Field.
     */
    public final @NotNull String mDescriptionKey;

    /**
     * Message key for the description of the lookup table that supports the predefined field. <br>
     * Only non-null when the predefined field has an underlying lookup table.
     */
    public final @Nullable String mLookupTableDescriptionKey;

    /**
     * Prefix for the message keys of the lookup table support entries. Only non-null when the predefined field has an
     * underlying lookup table. <br>
     * For the entries, the key is this prefix followed by ".", followed by a sequence number 0...n-1, n therefore
     * being the number of lookup table entries. For entry "please select", the full key is this prefix
     * immediately followed by ".pleaseSelect".
     */
    public final @Nullable String mLookupTableEntryKeyPrefix;


    //========================================================================================================================


    /**
     * String value to represent the female gender
     */
    public static final String GENDER_FEMALE_SEQ_NO = "0";

    /**
     * String value to represent the male gender
     */
    public static final String GENDER_MALE_SEQ_NO = "1";

    /**
     * All four arguments are message keys, not display texts. The getters test only the entry key
     * prefix, and the predefined action form reads only the description key, so a type with a
     * lookup table needs both set.
     */
    PredefinedProfileFieldType(@NotNull String predefinedFieldName, @NotNull String descriptionTag, @Nullable String lookupTableDescriptionTag, @Nullable String lookupTableTag) {
        mDisplayNameKey = predefinedFieldName;
        mDescriptionKey = descriptionTag;
        mLookupTableDescriptionKey = lookupTableDescriptionTag;
        mLookupTableEntryKeyPrefix = lookupTableTag;
    }

    //========================================================================================================================

    /**
     * @param subscriberPageBundle
     *        bundle that is used to retrieve the entries' display strings
     *
     * @return the display strings for all selection list entries, including the "Please Select" value, in natural
     *         string order. <code>null</code> if the predefined field has no associated lookup table.
     */
    public @Nullable TreeSet<String> getSelectionListDisplayTexts(@NotNull ResourceBundle subscriberPageBundle) {
        if (mLookupTableEntryKeyPrefix == null) {
            return null;
        } else {
            // A TreeSet in natural order keeps a duplicated display text only once. It also sorts
            // the "please select" text among the others rather than putting it first, unlike
            // getSelectionListEntries.
            TreeSet<String> newTOs = new TreeSet<String>();

            // A missing ".pleaseSelect" key throws MissingResourceException to the caller; only
            // the numbered keys below end quietly at a missing key.
            String pleaseSelectValue = subscriberPageBundle.getString(mLookupTableEntryKeyPrefix + ".pleaseSelect");
            newTOs.add(pleaseSelectValue);

            if (this == COUNTRY) {
                // For COUNTRY, every Country constant needs a key made of the prefix, "." and the
                // constant's toString(). A missing one throws instead of ending the list.
                for (Country country : Country.values()) {
                    String countryName = subscriberPageBundle.getString(mLookupTableEntryKeyPrefix + "." + country.toString());
                    newTOs.add(countryName);
                }
            } else {
                // Numbered keys are read from 0 up to the first gap. With keys .0, .1 and .3
                // present, only .0 and .1 are read; if .0 is missing, the set holds only the
                // "please select" text.
                long i = 0;
                while (true) {
                    String entryValue;
                    try {
                        entryValue = subscriberPageBundle.getString(mLookupTableEntryKeyPrefix + "." + i);
                    } catch (MissingResourceException noMoreEntries) {
                        break;
                    }
                    newTOs.add(entryValue);
                    ++i;
                }
            }
            return newTOs;
        }
    }

    /**
     * @return the localized selection list entry objects, beginning with the "Please Select" value, ordered according to
     *         predefined-field type specific rules. Those that have sort-value and/or seq-No set are fit for cloning a
     *         selection list. <code>null</code> if the predefined field has no associated lookup table.
     */
    public @Nullable Vector<SelectionListEntryForUpdate> getSelectionListEntries(@NotNull ResourceBundle subscriberPageBundle) {

        Vector<SelectionListEntryForUpdate> result;
        if (mLookupTableEntryKeyPrefix == null) {
            result = null;
        } else {
            result = new Vector<SelectionListEntryForUpdate>();


            String pleaseSelectValue = subscriberPageBundle.getString(mLookupTableEntryKeyPrefix + ".pleaseSelect");
            // The "please select" entry is always first and gets -1 for both numbers. Real entries
            // get their 0-based position for both.
            result.add(new SelectionListEntryForUpdate(pleaseSelectValue, null, -1L, -1L));

            long newSeqNo = 0;
            if (this == COUNTRY) {
                // Country names are sorted with a collator for the bundle's locale, so their
                // numbers follow the localized order rather than Country order. The same country
                // can therefore get a different number in another locale, and names the collator
                // ranks equal are kept once.
                Collator collator = Collator.getInstance(subscriberPageBundle.getLocale());
                TreeSet<String> tos = new TreeSet<String>(collator);
                for (Country country : Country.values()) {
                    String displayTextCountry = subscriberPageBundle.getString(mLookupTableEntryKeyPrefix + "." + country.toString());
                    tos.add(displayTextCountry);
                }
                for (String countryName : tos) {
                    SelectionListEntryForUpdate newTO = new SelectionListEntryForUpdate(countryName, null, newSeqNo, newSeqNo);
                    result.add(newTO);
                    ++newSeqNo;
                }
            } else {
                // Other types keep key order, with no sorting and no removal of duplicates. Each
                // entry's number equals its key suffix, e.g. key ".2" gives 2 and 2.
                while (true) {
                    String entryValue;
                    try {
                        entryValue = subscriberPageBundle.getString(mLookupTableEntryKeyPrefix + "." + newSeqNo);
                    } catch (MissingResourceException noMoreEntries) {
                        break;
                    }
                    SelectionListEntryForUpdate newTO = new SelectionListEntryForUpdate(entryValue, null, newSeqNo, newSeqNo);
                    result.add(newTO);
                    ++newSeqNo;
                }
            }
        }
        return result;
    }

    /**
     * @return the hosted user column internal data type to be used for user data columns that get their data from the
     *         value of a predefined field
     */
    public UserColumnDataType getInternalDataType() {
        // TEXT_ONLY has no lookup table either, so this check must come before the prefix test, or
        // TEXT_ONLY would map to STRING.
        if (this == TEXT_ONLY) {
            // text-only fields are stored as BOOLEAN
            return UserColumnDataType.BOOLEAN;
        } else {
            if (mLookupTableEntryKeyPrefix != null) {
                return UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST;
            } else {
                return UserColumnDataType.STRING;
            }
        }
    }

    /**
     * Look for an existing lookup table with the desired predefined field type. If found, return it. Otherwise, attempt
     * to create a new lookup table and populate it if successful.
     *
     * @param cs
     *        cache scope of the lookup table
     * @param servicekitCharset
     *        charset of the new lookup table
     * @param lookupTableInfo
     *        predefined field type and entries of the new table
     * @param subscriberPageBundle
     *        bundle used to retrieve the name, description and rename formats
     *
     * @return The object that really was stored
     *
     * @throws InternalServerException
     *         if the table could not be added to the cache or created in a database
     */
    public static DBSelectionList createAndPopulateLookupTable(CacheScope cs, String servicekitCharset, NewLookupTableInfo lookupTableInfo, final ResourceBundle subscriberPageBundle)
        throws InternalServerException {
        SelectionListCache selectionListCache = LUIMain.getSelectionListCache();

        // The lock stays held across the type search, the creation, the rename check and the
        // cleanup below.
        try (Sync.Lock validityLock = Sync.getLock(SelectionListCache.MULTI_SELECTION_LIST_LOCK, cs)) { // to make sure a unique name stays unique
            boolean reuseExisting = false;
            final Iterator<String> it = selectionListCache.getEntrySeqNosOrdered(cs);
            // The first table in seq-no order whose type matches is returned unchanged. Cache
            // entries that come back null are skipped.
            while (it.hasNext()) { // loop through the whole cache to find whether there is a field of the proper type
                DBSelectionList potentialType = selectionListCache.getEntry(cs, it.next());
                if (potentialType == null) {
                    continue;
                }
                if (potentialType.getPredefinedProfileFieldType() == lookupTableInfo.mPredefinedProfileFieldType) { // there is already a field of the proper type
                    reuseExisting = true;
                    return potentialType;
                }
            }
            if (!reuseExisting) { // the table didn't exist, create a new one

                String replacementNameFormat = null;
                DBSelectionList selectionList = new DBSelectionList(lookupTableInfo.mPredefinedProfileFieldType);

                // success turns true only after the commit. Until then, the finally block below
                // removes the already stored and cached table again.
                boolean success = false;
                DBSelectionList result;
                try {

                    MyActionForm actionForm = new MyActionForm(lookupTableInfo.mPredefinedProfileFieldType, servicekitCharset, subscriberPageBundle);
                    // create and store the new lookup table DB object

                    {
                        LookupTableTreeNodeContent newNode;
                        LookupTableFolderTree tree;
                        // The table is stored and added to the cache before its name is checked.
                        // The check excludes the table itself, so it never collides with its own
                        // name.
                        try (Sync.Lock l = Sync.getWriteLock(selectionList)){
                            selectionList.beanToModelStrict(actionForm);
                            selectionList.store(cs);
                            selectionListCache.addEntryToCache(selectionList, cs);

                            int copyCounter = 1;

                            newNode = new LookupTableTreeNodeContent(selectionList);
                            tree = (LookupTableFolderTree) ScopeSharedTreeType.LOOKUP_TABLES.get(cs);

                            // This key is read even when no rename is needed. If it is missing, it
                            // throws before the loop and the finally block removes the table.
                            replacementNameFormat = subscriberPageBundle.getString("app.msg.renamedForFirstMove");

                            // rename until the name is unique among the lookup tables

                            String nameBase = newNode.getCompareAttribute();
                            // Each new name is built from the original name, never from the
                            // previous attempt, so suffixes do not pile up. With "Country" taken,
                            // attempt 1 uses the first-move format with ("Country", 1); later
                            // attempts use the subsequent-move format with counters 2, 3 and so
                            // on.
                            while (selectionListCache.existsEntryWithCompareAttribute(cs, newNode.getCompareAttribute(), selectionList)){
                                String newName = Util.format(replacementNameFormat, new Object[] {nameBase, copyCounter});
                                newNode.setLookupTableName(newName);
                                selectionList.setmName(newNode.getCompareAttribute());
                                ++copyCounter;
                                if (copyCounter == 2) {
                                    replacementNameFormat = subscriberPageBundle.getString("app.msg.renamedForSubsequentMoves");
                                }
                            }
                        }

                        // add an entry in the tree
                        try {
                            // The node goes under this tree's own root, so these exceptions are
                            // treated as impossible and raised as Error. An Error also leaves
                            // success false, so the table is removed from the cache.
                            tree.createNode(tree.getmRootSeqNo(), newNode);
                            tree.getTreeType().saveForUser(cs, tree);
                        } catch(NodeNotFoundException nnfExcpt){
                            throw new Error("Not supposed to happen", nnfExcpt);
                        } catch (ChildInvalidInParentException ciipExcpt) {
                            throw new Error("Not supposed to happen", ciipExcpt);
                        } catch (AddChildNotSupportedException acnsExcpt) {
                            throw new Error("Not supposed to happen", acnsExcpt);
                        }
                    }

                    // populate the new DBSelectionList
                    try (Connection c = LUIMain.getMainDBConnection()){
                        try {
                            // populate and commit share one connection. If either throws, the
                            // rollback runs before the exception leaves, and result stays unset.
                            selectionList.populate(lookupTableInfo.mEntries, c);
                            c.commit();
                            success = true;
                            result = selectionList;
                        } finally {
                            if (!success) {
                                c.rollback();
                            }
                        }
                    }
                    return result;
                }

                catch (ZXPreviousDisplayValueModifiedException pvmExcpt) {
                    // Every checked failure is wrapped in InternalServerException with its cause
                    // kept; the finally block then removes the table.
                    throw new InternalServerException("Unable to create lookup table", pvmExcpt);
                } catch (ZXEntryNotFoundException enfExcpt) {
                    throw new InternalServerException("Unable to create lookup table", enfExcpt);
                } catch (ZXListFullException lfExcpt) {
                    throw new InternalServerException("Unable to create lookup table", lfExcpt);
                } catch (ZXValueNotSupportedInCharsetException vncicExcpt) {
                    throw new InternalServerException("Unable to create lookup table", vncicExcpt);
                } catch (ZXDuplicateDisplayValueException ddvExcpt) {
                    throw new InternalServerException("Unable to create lookup table", ddvExcpt);
                } catch (ZXValueTooLongException vtlExcpt) {
                    throw new InternalServerException("Unable to create lookup table", vtlExcpt);
                } catch (ZXDisplayValueEmptyException dveExcpt) {
                    throw new InternalServerException("Unable to create lookup table", dveExcpt);
                } catch (SQLException sqlExcpt) {
                    throw new InternalServerException("Unable to create lookup table", sqlExcpt);
                } finally {
                    if (!success) {
                        try {
                            // Cleanup errors are swallowed so they cannot replace the exception
                            // that made creation fail.
                            selectionListCache.deleteEntry(cs, selectionList.getmSeqNo(), true, false);
                        } catch (Throwable t) {
                            // try to silently delete the entity with the new name
                        }
                    }
                }
            }
        }

        // Every path above returns or throws, so this is never reached.
        throw new RuntimeException("Neither a new nor an existing selection list to return");
    }

    /**
     * Describes a table to create. mEntries stays null until prePopulateLookupTable or a caller
     * sets it.
     */
    public static class NewLookupTableInfo {
        public String mNewLookupTableName;
        public final String mNameOfCreatorColumn;

        public Vector<SelectionListEntryForUpdate> mEntries;

        /**
         * Whether another entry (appearing as the last one) is supported that gets back all values that have been
         * entered by users assigning the related user data column a value that is not yet in the list.
         */
        public final boolean mAdditionalUserdefinedEntriesSupported;

        /**
         * Specifies the type of the predefined field that shall be mapped to a lookup table, or <code>null</code> if
         * the new lookup table shall have custom contents
         */
        public final PredefinedProfileFieldType mPredefinedProfileFieldType;

        public NewLookupTableInfo(String newLookupTableName, String nameOfCreatorColumn, boolean additionalUserdefinedEntriesSupported, PredefinedProfileFieldType predefinedProfileFieldType) {
            super();
            mNewLookupTableName = newLookupTableName;
            mNameOfCreatorColumn = nameOfCreatorColumn;
            mAdditionalUserdefinedEntriesSupported = additionalUserdefinedEntriesSupported;
            mPredefinedProfileFieldType = predefinedProfileFieldType;
        }

        public void prePopulateLookupTable(Locale usersLocale, CacheScope cs) throws InternalServerException {
                ExPropertyResourceBundle subscriberPageBundle = HostedUtil.getSubscriberPageBundle(usersLocale);
                // The values of the first cached table of this type are used. The bundle defaults
                // are loaded only when no table matched and mEntries was still null.
                if (mPredefinedProfileFieldType != null) {
                    SelectionListCache selectionListCache = LUIMain.getSelectionListCache();
                    Iterator<String> entrySeqNosOrdered = selectionListCache.getEntrySeqNosOrdered(cs);
                    while (entrySeqNosOrdered.hasNext()) {
                        String seqNo = entrySeqNosOrdered.next();
                        DBSelectionList selectionList = selectionListCache.getEntry(cs, seqNo);

                        if (selectionList != null && selectionList.getPredefinedProfileFieldType() == mPredefinedProfileFieldType) {
                            mEntries = selectionList.getmValues();
                            break;
                        }
                    }

                    if (mEntries == null) {
                        // For a predefined type without a lookup table this returns null, so
                        // mEntries stays null.
                        mEntries = mPredefinedProfileFieldType.getSelectionListEntries(subscriberPageBundle);
                    }
                } else {
                    // A custom table starts with just the generic "please select" entry, numbered
                    // -1 like the predefined ones.
                    mEntries = new Vector<SelectionListEntryForUpdate>();
                    String pleaseSelectValue = subscriberPageBundle.getString("hosted/customization.msg.pleaseSelect");
                    SelectionListEntryForUpdate newTO = new SelectionListEntryForUpdate(pleaseSelectValue, null, -1L, -1L);
                    mEntries.add(newTO);
                }
        }
    }

    //========================================================================================================================

    public static class MyActionForm extends ActionForm {

        private final @NotNull String mName;
        private final @NotNull String mDescription;
        private final @NotNull String mCharset;

        /**
         * Used only for predefined types: the name is the localized field name, and the
         * description comes from the lookup table description key. The type must therefore have a
         * lookup table; with assertions off, a null key makes getString throw
         * NullPointerException.
         */
        private MyActionForm(@NotNull PredefinedProfileFieldType predefinedProfileFieldType, @NotNull String charset, @NotNull ResourceBundle subscriberPageBundle) {
            super();
            mName = subscriberPageBundle.getString(predefinedProfileFieldType.mDisplayNameKey);

            assert predefinedProfileFieldType.mLookupTableDescriptionKey != null; // must not be null here for display strings to exist
            mDescription = subscriberPageBundle.getString(predefinedProfileFieldType.mLookupTableDescriptionKey);
            mCharset = charset;
        }

        public MyActionForm(@NotNull String name, @NotNull String charset, @NotNull ResourceBundle subscriberPageBundle) {
            super();
            mName = name;
            // The description is the generic format with the name as its only argument.
            mDescription = Util.format(subscriberPageBundle, "hosted.msg.genericLookupTableDescription", new Object[]{mName});
            mCharset = charset;
        }

        public @NotNull String getmName() {
            return mName;
        }

        public @NotNull String getmCharset() {
            return mCharset;
        }

        public @NotNull String getmDescription() {
            return mDescription;
        }
    }
}
