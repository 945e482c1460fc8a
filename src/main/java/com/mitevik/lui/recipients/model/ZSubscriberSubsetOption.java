package com.mitevik.lui.recipients.model;

import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;

import java.util.ResourceBundle;

/*
 * Encapsulates the key and the display text for a subset option.
 */
public class ZSubscriberSubsetOption {

    /*
     * This field contains the key for the option. It may be used as an internal identifier for the
     * option.
     */
    public final String mSubsetKey;

    /*
     * This field is a simply convenience field to the display code requesting this object, and
     * contains text to be used when displaying the option.
     */
    public final String mSubsetDisplayText;

    public final HostedListFilteredSubsetType mSubsetOptionType;

    /*
     * Creates the option from its type, looking up the display text in the given resources
     */
    public ZSubscriberSubsetOption(HostedListFilteredSubsetType option, ResourceBundle resources) {
        mSubsetOptionType = option;
        // The key is the type's string form. The display text is looked up under the prefix plus
        // that type, so every subset type needs a resource entry, or ResourceBundle throws
        // MissingResourceException.
        mSubsetKey = mSubsetOptionType.toString();
        mSubsetDisplayText = resources.getString("recipients/simpleHosted/sourceDetails.msg.subsetType."+mSubsetOptionType);
    }

    public String getSubsetKey() {
        return mSubsetKey;
    }

    public String getSubsetDisplayText() {
        return mSubsetDisplayText;
    }

    public static final String TYPE_AND_COLUMN_NAME_SEPARATOR = ":";
}
