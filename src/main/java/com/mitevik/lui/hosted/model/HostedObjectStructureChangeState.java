/*
 * Compares the user columns held by two states of a hosted object to tell whether a structure
 * change matters, with this instance as one side and the aStateOnCallee argument as the other.
 * Columns are compared two ways: ignoring display name and description for the user-columns check,
 * and in full for the affected pages.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;

import java.util.Collection;
import java.util.EnumSet;

/**
 * State object that has the information needed to assess how a change affects the Subscribe and Edit Profile pages.
 */
public class HostedObjectStructureChangeState implements StructureChangeState {

    /**
     * Column definitions this state was built from; both comparisons read this field on this
     * object and on the other state directly.
     */
    private UserColumns mUserColumns;

    public HostedObjectStructureChangeState(UserColumns aUserColumns) {
        super();
        mUserColumns = aUserColumns;
    }

    @Override
    public boolean areUserColumnsAffectedByChange(StructureChangeState aStateOnCallee) {
        // The argument must be a HostedObjectStructureChangeState, otherwise the cast throws
        // ClassCastException.
        HostedObjectStructureChangeState stateOnCallee = (HostedObjectStructureChangeState) aStateOnCallee;

        // True when the columns match apart from display name and description, so renaming or
        // re-describing a column alone does not count as affecting the columns.
        boolean merged =
                mUserColumns.equalsIgnoreAttributes(stateOnCallee.mUserColumns,
                                                    UserColumnDefinition.Attribute.DISPLAY_NAME,
                                                    UserColumnDefinition.Attribute.DESCRIPTION);

        return !merged;
    }

    @Override
    public Collection<ExposedListOptionBase> getListOptionsAffectedByChange(StructureChangeState aStateOnCallee) {
        return null;
    }

    public Collection<ExposedProfileFieldBase> getProfileFieldsAffectedByChange() {
        return null;
    }

    /**
     * Determines what pages are affected by the change; null if none are.
     */
    public EnumSet<PageKey> getPagesAffectedByChange(HostedObjectStructureChangeState aStateOnCallee) {
        EnumSet<PageKey> keysAffectedByChange = null;

        // Full equality here, so a change to display name or description alone still marks all
        // three pages as affected.
        if (!this.mUserColumns.equals(aStateOnCallee.mUserColumns)) {
            keysAffectedByChange =
                    EnumSet.of(PageKey.EDIT_PROFILE_PAGE, PageKey.SUBSCRIBE_PAGE_STEP1, PageKey.SUBSCRIBE_PAGE_STEP2);
        }
        return keysAffectedByChange;
    }
}
