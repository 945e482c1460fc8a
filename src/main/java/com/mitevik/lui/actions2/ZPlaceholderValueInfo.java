/*
 * Describes one placeholder value by key, with an optional group-level default and a customized
 * flag. Instances order by key ignoring case, and a null default means the value has no
 * group-level default.
 */
package com.mitevik.lui.actions2;

public class ZPlaceholderValueInfo implements Comparable<ZPlaceholderValueInfo> {

    private final String mGroupLevelDefaultValue;
    private final String mValueKey;
    /**
     * Public and mutable, unlike the other two fields.
     */
    public boolean mCustomized;

    public ZPlaceholderValueInfo(String groupLevelDefaultValue, String aValueKey, boolean aCustomized) {
        mGroupLevelDefaultValue = groupLevelDefaultValue;
        mValueKey = aValueKey;
        mCustomized = aCustomized;
    }

    @Override
    public int compareTo(ZPlaceholderValueInfo info) {
        return mValueKey.compareToIgnoreCase(info.mValueKey);
    }

    public String getKey() {
        return mValueKey;
    }

    public boolean isCustomized() {
        return mCustomized;
    }

    public boolean isValueWithGroupLevelDefault() {
        return mGroupLevelDefaultValue != null;
    }

    public String getGroupLevelDefaultValue() {
        return mGroupLevelDefaultValue;
    }
}
