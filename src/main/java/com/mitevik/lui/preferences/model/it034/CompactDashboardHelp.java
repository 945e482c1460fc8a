/*
 * Deprecated serializable holder that maps each help Task to an Integer through an EnumMap. Task
 * lists the dashboard help topics in groups, and the private constructor means only this class can
 * create instances.
 */
package com.mitevik.lui.preferences.model.it034;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * Help task state for the compact dashboard.
 */
@Deprecated
public class CompactDashboardHelp
    implements Serializable {

    /**
     * The fixed serialVersionUID keeps earlier serialized instances readable; changing it makes
     * their deserialization fail.
     */
    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 7212424138310380724L;

    @Deprecated
    public enum Task {
        BACK_TO_DASHBOARD,
        CREATE_MAIL_JOB,
        SELECT_MAIL_JOB,

        VIEW_RECIPIENTS,
        ADD_SINGLE_RECIPIENT,
        IMPORT_RECIPIENTS,

        EDIT_LIST_SETTINGS,
        EDIT_PROFILE_FIELDS,
        MAKE_LIST_PUBLIC,

        CUSTOM_DESIGN_CONTACT_FIELDS,
        CUSTOM_DESIGN_LOGO,
        CUSTOM_DESIGN_COLORS,

        SOCIAL_MEDIA
    }

    private CompactDashboardHelp()
    {
    }

    /**
     * Keyed by Task, so each task has at most one Integer value.
     */
    private EnumMap<Task, Integer> mTasks;
}
