/*
 * Builds the pulldown menu that leads to the default team collaboration settings for jobs, reports
 * and dataset containers. Its prepareForDisplay reads the session user, shows the menu only to a
 * group-scope user, and records one permission flag per item. Each item's own prepareForDisplay
 * then copies its flag into its visibility, so the menu has to be prepared before its items in
 * each request.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.jsp.PageContext;

/**
 * An implementation of the pulldown menu for the default Team Collaboration preferences listing.
 */
public class DefaultTeamCollaborationMenu extends PulldownMenu
{
    /**
     * Menu identifier, passed to every item as its parent ID and returned by getID.
     */
    public static final String ID = "LUIDefaultTeamCollaborationMenu";

    /**
     * Item identifiers returned by the getID overrides of the three anonymous items, one per
     * target type.
     */
    public static final String DATASET = "dataset";
    public static final String JOB = "job";
    public static final String REPORT = "report";

    /**
     * Per-request permission flags, written by prepareForDisplay and read by the three anonymous
     * items; all three are reset to false at the start of each preparation.
     */
    private boolean  mMayEditDatasetTeamCollaboration,
                     mMayEditJobTeamCollaboration,
                     mMayEditReportTeamCollaboration;

    public DefaultTeamCollaborationMenu(String menuPrefix)
    {
        super("menu.teamCollaboration.menuName", "svg:menu.preferencesTeamCollboration", menuPrefix, false);

        // Job item: opens the default job collaboration page and is shown only when the user holds
        // the CREATE right.
        addItem(new MenuItem("menu.teamCollaboration.job",
                             "/changeDefaultJobCollaboration.do?prepare=true",
                             PulldownMenuItemBase.URLType.PAGE,
                             "showBusy()",
                             null, // target
                             null, // name
                             "svg:menu.preferencesTeamCollborationJobs",
                             ID)
        {
            public synchronized String getID()
            {
                return JOB;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                // Overwrites whatever visibility the base preparation produced, so the user right
                // alone decides.
                mVisible = mMayEditJobTeamCollaboration;
            }
        });

        // Report item: opens the default report collaboration page and is shown only when the user
        // holds the CREATE_REPORT right.
        addItem(new MenuItem("menu.teamCollaboration.report",
                             "/changeDefaultReportCollaboration.do?prepare=true",
                             PulldownMenuItemBase.URLType.PAGE,
                             "showBusy()",
                             null, // target
                             null, // name
                             "svg:menu.preferencesTeamCollborationReports",
                             ID)
        {
            public synchronized String getID()
            {
                return REPORT;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                mVisible = mMayEditReportTeamCollaboration;
            }
        });

        // Dataset item is a FORWARD to a named target rather than a page URL, and it is shown only
        // for users with ADMIN_DATASETS.
        addItem(new MenuItem("menu.teamCollaboration.listContainer",
                             "listContainerTeamCollaborationPreferences",
                             PulldownMenuItemBase.URLType.FORWARD,
                             "showBusy()",
                             null,  // target
                             null,  // name
                             "svg:menu.preferencesTeamCollborationDatasets",
                             ID)
        {
            public synchronized String getID()
            {
                return DATASET;
            }
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
            {
                super.prepareForDisplay(pageContext);
                mVisible = mMayEditDatasetTeamCollaboration;
            }
        });
    } // ctor

    public String getID()
    {
        return ID;
    }

    public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
    {
        // Reset first so that a failed session lookup, or a user outside group scope, leaves every
        // item hidden instead of keeping the rights from an earlier request.
        mMayEditDatasetTeamCollaboration = mMayEditJobTeamCollaboration = mMayEditReportTeamCollaboration = false;
        try
        {
            User us = (User) LUIMain.getFromSessionSafely(pageContext.getSession(), User.SESSION_KEY);

            // A user who is not in group scope gets no menu, and the base preparation is skipped.
            mVisible = us.isGroupScope();
            if (mVisible)
            {
                // Example: a user with CREATE and CREATE_REPORT but without ADMIN_DATASETS sees
                // the job and report items but not the dataset item.
                mMayEditJobTeamCollaboration       = us.hasUserRight(UserRightType.CREATE);
                mMayEditReportTeamCollaboration    = us.hasUserRight(UserRightType.CREATE_REPORT);
                mMayEditDatasetTeamCollaboration   = us.hasUserRight(UserRightType.ADMIN_DATASETS);

                super.prepareForDisplay(pageContext);
            }
        }
        catch (InvalidUsageException iuEx)
        {
            // An InvalidUsageException from the lookup hides the menu, and the flags stay false
            // from the reset above.
            mVisible = false;
        }
    } // prepareForDisplay
} // DefaultTeamCollaborationMenu
