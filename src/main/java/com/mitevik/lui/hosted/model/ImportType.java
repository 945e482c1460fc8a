/*
 * Maps each import flow to the message-resource keys its upload wizard shows, along with the kind
 * of target it imports into and an upload-now flag. Each constant fixes a title key, an intro key,
 * a label and description key pair for each modification type, and four link keys. Callers read
 * the title, intro and link keys straight from the public fields. They get the option keys through
 * the two getters, which pick the pair that matches a ModificationType. Where a constant passed
 * null for a key, the matching field and getter result are null.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it030.ModificationType;

public enum ImportType {
    /**
     * Imports into a container, with uploadNow set, and uses the general upload and select link
     * keys.
     */
    IMPORT_MEMBERS_NOW(
            "hosted/upload.title.modifyListGroupMembers",
            "hosted/upload.msg.listGroupMembersImportExplanation",
            "hosted/upload.optionLabel.addToListGroup",
            "hosted/upload.optionDescription.addToListGroup",
            "hosted/upload.optionLabel.updateInListGroup",
            "hosted/upload.optionDescription.updateInListGroup",
            "hosted/upload.optionLabel.synchronizeListGroup",
            "hosted/upload.optionDescription.synchronizeListGroup",
            "hosted/upload.optionLabel.readOnlyListGroup",
            "hosted/upload.optionDescription.readOnlyListGroup",
            "hosted/upload.optionLabel.removeFromListGroup",
            "hosted/upload.optionDescription.removeFromListGroup",
            "hosted/upload.optionLabel.fullSynchronizeListGroup",
            "hosted/upload.optionDescription.fullSynchronizeListGroup",
            "hosted/upload.link.clickHereToUploadNew",
            "hosted/upload.link.clickHereToUploadDifferent",
            "hosted/upload.link.clickHereToSelectNew",
            "hosted/upload.link.clickHereToSelectDifferent",
            ImportTargetType.CONTAINER,
            true),
    /**
     * Shares every option key with IMPORT_MEMBERS_NOW, but has its own title key, uses the
     * sample-file link keys and sets uploadNow to false.
     */
    MEMBERS_IMPORTER(
            "hosted/upload.title.editSubscriberImporter",
            "hosted/upload.msg.listGroupMembersImportExplanation",
            "hosted/upload.optionLabel.addToListGroup",
            "hosted/upload.optionDescription.addToListGroup",
            "hosted/upload.optionLabel.updateInListGroup",
            "hosted/upload.optionDescription.updateInListGroup",
            "hosted/upload.optionLabel.synchronizeListGroup",
            "hosted/upload.optionDescription.synchronizeListGroup",
            "hosted/upload.optionLabel.readOnlyListGroup",
            "hosted/upload.optionDescription.readOnlyListGroup",
            "hosted/upload.optionLabel.removeFromListGroup",
            "hosted/upload.optionDescription.removeFromListGroup",
            "hosted/upload.optionLabel.fullSynchronizeListGroup",
            "hosted/upload.optionDescription.fullSynchronizeListGroup",
            "hosted/upload.link.clickHereToUploadNewSampleFile",
            "hosted/upload.link.clickHereToUploadDifferentSampleFile",
            "hosted/upload.link.clickHereToSelectNewSampleFile",
            "hosted/upload.link.clickHereToSelectDifferentSampleFile",
            ImportTargetType.CONTAINER,
            false),
    /**
     * The LIST-target counterpart of IMPORT_MEMBERS_NOW, with list-level title, intro and option
     * keys.
     */
    IMPORT_SUBSCRIBERS_NOW(
            "hosted/upload.title.modifyListSubscribers",
            "hosted/upload.msg.listSubscriberImportExplanation",
            "hosted/upload.optionLabel.addToList",
            "hosted/upload.optionDescription.addToList",
            "hosted/upload.optionLabel.updateInList",
            "hosted/upload.optionDescription.updateInList",
            "hosted/upload.optionLabel.synchronizeList",
            "hosted/upload.optionDescription.synchronizeList",
            "hosted/upload.optionLabel.readOnlyList",
            "hosted/upload.optionDescription.readOnlyList",
            "hosted/upload.optionLabel.removeFromList",
            "hosted/upload.optionDescription.removeFromList",
            "hosted/upload.optionLabel.fullSynchronizeList",
            "hosted/upload.optionDescription.fullSynchronizeList",
            "hosted/upload.link.clickHereToUploadNew",
            "hosted/upload.link.clickHereToUploadDifferent",
            "hosted/upload.link.clickHereToSelectNew",
            "hosted/upload.link.clickHereToSelectDifferent",
            ImportTargetType.LIST,
            true),
    /**
     * Uses the same title key as MEMBERS_IMPORTER with list-level option keys; like the other
     * importer constant it uses sample-file links and sets uploadNow to false.
     */
    SUBSCRIBERS_IMPORTER(
            "hosted/upload.title.editSubscriberImporter",
            "hosted/upload.msg.listSubscriberImportExplanation",
            "hosted/upload.optionLabel.addToList",
            "hosted/upload.optionDescription.addToList",
            "hosted/upload.optionLabel.updateInList",
            "hosted/upload.optionDescription.updateInList",
            "hosted/upload.optionLabel.synchronizeList",
            "hosted/upload.optionDescription.synchronizeList",
            "hosted/upload.optionLabel.readOnlyList",
            "hosted/upload.optionDescription.readOnlyList",
            "hosted/upload.optionLabel.removeFromList",
            "hosted/upload.optionDescription.removeFromList",
            "hosted/upload.optionLabel.fullSynchronizeList",
            "hosted/upload.optionDescription.fullSynchronizeList",
            "hosted/upload.link.clickHereToUploadNewSampleFile",
            "hosted/upload.link.clickHereToUploadDifferentSampleFile",
            "hosted/upload.link.clickHereToSelectNewSampleFile",
            "hosted/upload.link.clickHereToSelectDifferentSampleFile",
            ImportTargetType.LIST,
            false),
    /**
     * Passes null for the remove and full-synchronize key pairs and for both select link keys, so
     * both getters return null for REMOVE and FULL_SYNCHRONIZE here and mSelectJITLinkKey is null.
     */
    SUBSCRIBERS_RECIPIENTS(
            "hosted/upload.title.sendToImportedListSubscribers",
            "hosted/upload.msg.sendToImportedListSubscribersExplanation",
            "hosted/upload.optionLabel.sendToAddedSubscribers",
            "hosted/upload.optionDescription.sendToAddedSubscribers",
            "hosted/upload.optionLabel.sendToUpdatedSubscribers",
            "hosted/upload.optionDescription.sendToUpdatedSubscribers",
            "hosted/upload.optionLabel.sendToSynchronizedSubscribers",
            "hosted/upload.optionDescription.sendToSynchronizedSubscribers",
            "hosted/upload.optionLabel.sendToImportedSubscribers",
            "hosted/upload.optionDescription.sendToImportedSubscribers",
            null,
            null,
            null,
            null,
            "hosted/upload.link.clickHereToUploadNew",
            "hosted/upload.link.clickHereToUploadDifferent",
            null,
            null,
            ImportTargetType.LIST,
            true);

    /**
     * CONTAINER for the two member constants and LIST for the three subscriber constants.
     */
    public final ImportTargetType mImportTargetType;
    public final String mWizardTitleKey;
    public final String mWizardBodyIntroKey;
    /**
     * The twelve option fields below hold one label key and one description key for each of six
     * modification types; the getters choose among them.
     */
    public final String mInsertOptionLabelKey;
    public final String mInsertOptionDescriptionKey;
    public final String mUpdateOptionLabelKey;
    public final String mUpdateOptionDescriptionKey;
    public final String mSynchronizeOptionLabelKey;
    public final String mSynchronizeOptionDescriptionKey;
    public final String mReadOnlyOptionLabelKey;
    public final String mReadOnlyOptionDescriptionKey;
    public final String mRemoveOptionLabelKey;
    public final String mRemoveOptionDescriptionKey;
    public final String mFullSynchronizeOptionLabelKey;
    public final String mFullSynchronizeOptionDescriptionKey;
    public final String mUploadLinkKey;
    public final String mUploadDifferentLinkKey;
    /**
     * Null for SUBSCRIBERS_RECIPIENTS, as is mSelectDifferentJITLinkKey.
     */
    public final String mSelectJITLinkKey;
    public final String mSelectDifferentJITLinkKey;
    /**
     * True for the two *_NOW constants and SUBSCRIBERS_RECIPIENTS, and false for the two importer
     * constants.
     */
    public final boolean mUploadNow;

    /**
     * The eighteen Strings are bound by position: title, intro, then label and description pairs
     * for insert, update, synchronize, read-only, remove and full-synchronize, then upload,
     * upload-different, select and select-different links. The compiler can't catch two swapped
     * keys, so each constant's literals must keep this order.
     */
    ImportType(
            String wizardTitleKey,
            String wizardBodyIntroKey,
            String insertOptionLabelKey,
            String insertOptionDescriptionKey,
            String updateOptionLabelKey,
            String updateOptionDescriptionKey,
            String synchronizeOptionLabelKey,
            String synchronizeOptionDescriptionKey,
            String readOnlyOptionLabelKey,
            String readOnlyOptionDescriptionKey,
            String removeOptionLabelKey,
            String removeOptionDescriptionKey,
            String fullSynchronizeOptionLabelKey,
            String fullSynchronizeOptionDescriptionKey,
            String uploadLinkKey,
            String uploadDifferentLinkKey,
            String selectJITLinkKey,
            String selectDifferentJITLinkKey,
            ImportTargetType importTargetType,
            boolean uploadNow) {
        mWizardTitleKey = wizardTitleKey;
        mWizardBodyIntroKey = wizardBodyIntroKey;
        mInsertOptionLabelKey = insertOptionLabelKey;
        mInsertOptionDescriptionKey = insertOptionDescriptionKey;
        mUpdateOptionLabelKey = updateOptionLabelKey;
        mUpdateOptionDescriptionKey = updateOptionDescriptionKey;
        mSynchronizeOptionLabelKey = synchronizeOptionLabelKey;
        mSynchronizeOptionDescriptionKey = synchronizeOptionDescriptionKey;
        mReadOnlyOptionLabelKey = readOnlyOptionLabelKey;
        mReadOnlyOptionDescriptionKey = readOnlyOptionDescriptionKey;
        mFullSynchronizeOptionLabelKey = fullSynchronizeOptionLabelKey;
        mFullSynchronizeOptionDescriptionKey = fullSynchronizeOptionDescriptionKey;
        mUploadLinkKey = uploadLinkKey;
        mUploadDifferentLinkKey = uploadDifferentLinkKey;
        mSelectJITLinkKey = selectJITLinkKey;
        mSelectDifferentJITLinkKey = selectDifferentJITLinkKey;
        // The remove pair is assigned after the link keys even though it is passed before the
        // full-synchronize pair; each field is set exactly once, so the order of assignment has no
        // effect.
        mRemoveOptionLabelKey = removeOptionLabelKey;
        mRemoveOptionDescriptionKey = removeOptionDescriptionKey;
        mImportTargetType = importTargetType;
        mUploadNow = uploadNow;
    }

    /**
     * Returns the label key for the given type; for example, INSERT on IMPORT_SUBSCRIBERS_NOW
     * gives "hosted/upload.optionLabel.addToList". A null argument makes the enum switch throw a
     * NullPointerException.
     */
    public String getModificationTypeOptionLabelKey(ModificationType modificationType) {
        switch (modificationType) {
            case REMOVE:
                return mRemoveOptionLabelKey;
            case INSERT:
                return mInsertOptionLabelKey;
            case UPDATE:
                return mUpdateOptionLabelKey;
            case SYNCHRONIZE:
                return mSynchronizeOptionLabelKey;
            case READ_ONLY:
                return mReadOnlyOptionLabelKey;
            case FULL_SYNCHRONIZE:
                return mFullSynchronizeOptionLabelKey;
        }
        // Reached only for a ModificationType constant that none of the six cases names, so the
        // method throws instead of returning a key.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Mirrors getModificationTypeOptionLabelKey case for case, returning the description key for
     * the same type.
     */
    public String getModificationTypeOptionDescriptionKey(ModificationType modificationType) {
        switch (modificationType) {
            case REMOVE:
                return mRemoveOptionDescriptionKey;
            case INSERT:
                return mInsertOptionDescriptionKey;
            case UPDATE:
                return mUpdateOptionDescriptionKey;
            case SYNCHRONIZE:
                return mSynchronizeOptionDescriptionKey;
            case READ_ONLY:
                return mReadOnlyOptionDescriptionKey;
            case FULL_SYNCHRONIZE:
                return mFullSynchronizeOptionDescriptionKey;
        }
        throw new IncompatibleClassChangeError();
    }
}
