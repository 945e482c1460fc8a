/*
 * Renders a recipient's multi-select values as one string joined by a separator. It substitutes a
 * default text when there are no values and a "more" text once the output would exceed 800
 * characters. Depending on the constructor, the data comes from a standard job's list, segment and
 * field or from an AB-split selection.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.model.DropInElementCache;

@Deprecated
public class SysDropInSeparatedBy extends SysDropInRecipientSpecific {
    private String mSeparator;
    private String mDefaultValue;
    private String mMoreValue;
    public static final String DEFAULT_MORE_VALUE = "...";
    private static final String MORE_VALUE_COUNT_PLACEHOLDER = "#COUNT";

    public SysDropInSeparatedBy(String abSplitSelectAsJson, String listID, HostedObjectBase smartSegment, String fieldName, String separator, String defaultValue, String moreValue) throws DropInElementCache.DropInErrorsException, InternalServerException {

        super(new MultiSelectStandardJobRecipientSpecificDataProvider(abSplitSelectAsJson, listID, null, fieldName, smartSegment, null));

        this.mSeparator = separator;
        this.mDefaultValue = defaultValue;
        this.mMoreValue = moreValue;
    }

    public SysDropInSeparatedBy(String abSplitSelectAsJson, String separator, String defaultValue, String moreValue) {
        super(new MultiSelectABSplitJobRecipientSpecificDataProvider(abSplitSelectAsJson));

        this.mSeparator = separator;
        this.mDefaultValue = defaultValue;
        this.mMoreValue = moreValue;
    }

    @Override
    public String getProcessedMergeValue(RecipientSpecificData data) {
        // With no selected values, the default text is returned unchanged.
        if (((RecipientSpecificDataVector) data).isEmpty()) {
            return this.mDefaultValue;
        }

        StringBuilder sb = new StringBuilder();
        String tmp;
        for (int i = 0; i < (((RecipientSpecificDataVector) data)).size(); i++) {
            // The separator is appended before the next item is checked. The length test therefore
            // includes it, and a cut-off leaves a trailing separator before the more text.
            if (!sb.isEmpty()) {
                sb.append(mSeparator);
            }

            tmp = (String) (((RecipientSpecificDataVector) data)).elementAt(i);
            // Example: with five items, if the fourth (i = 3) would push the output past 800
            // characters, #COUNT becomes 5 - 3 = 2, covering the fourth and fifth items. A first
            // item over 800 characters gives the full count.
            if (sb.length() + tmp.length() <= 800) {
                sb.append(tmp);
            } else {
                // This appends the "more" text - the count placeholder is the number of items left (not their sum of lengths!).
                sb.append(this.mMoreValue.replace(MORE_VALUE_COUNT_PLACEHOLDER, String.valueOf((((RecipientSpecificDataVector) data)).size() - i)));
                break;
            }
        }

        return sb.toString();
    }

    /**
     * A match requires the same class and equal separator, default and more texts.
     */
    @Override
    public boolean isLogicallyEqualProcessor(RecipientSpecificDataToMergeValueProcessor dropIn2) {
        // AB-split: choose data items in the split of the 2 variants of tag list: separator=ABC = separator=ABC
        return
            dropIn2 instanceof SysDropInSeparatedBy &&
            this.mSeparator.equals(((SysDropInSeparatedBy) dropIn2).mSeparator) &&
            this.mDefaultValue.equals(((SysDropInSeparatedBy) dropIn2).mDefaultValue) &&
            this.mMoreValue.equals(((SysDropInSeparatedBy) dropIn2).mMoreValue);
    }
}
