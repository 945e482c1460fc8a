/*
 * Builds the pulldown menu for the subscriber pages area, adding a deploy item, the inherited
 * go-to-website and page-URL items, and a copy-customization item, in that order.
 * prepareForDisplay first decides whether the menu appears at all. It then resolves the session's
 * list container and, outside multiple-list mode, the single hosted list into the inherited
 * mListContainer and mHostedList fields, and only after that delegates to the superclass. The
 * deploy item reads that mListContainer, so it relies on the menu's prepareForDisplay having set
 * it during the same display. Each item keeps its visibility, script and action in its own fields,
 * which its prepareForDisplay rewrites.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.actions2.PublicWebsiteSettingsViewDataBase;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.ApplicationArea;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Menu for the application when the
 * {@link ApplicationArea#SUBSCRIBER_PAGES} area is selected.
 */
public class SubscriberPagesMenu extends PublicWebsiteMenu
{
    public static final String ID = "LUISubscriberPagesMenu";

    public static final String DEPLOY_LAYOUT = "deploy";
    public static final String COPY_FULL_CUSTOMIZATION =
        "copyFullCustomization";



    @SuppressWarnings("serial")
    public SubscriberPagesMenu(String iconTextKey)
    {
        super(iconTextKey, true);

        // Deploy item: its link targets the deployAll action as a page URL, but when a
        // user-visible draft layout can be deployed, prepareForDisplay gives it a script to run on
        // click instead.
        addItem(new MenuItem("menu.listContainer.deployWebsiteLayout",
                             "/hosted/customization/" +
                                 "listContainerSubscriberPageTemplate_deployAll.action",
                             PulldownMenuItemBase.URLType.PAGE, null, null, null,
                             "svg:menu.deployToPublic",
                             ID)
        {
            public synchronized String getID()
            {
                return DEPLOY_LAYOUT;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);

                // The read lock on the list container is held across all three queries so the
                // layout versions and the deploy state are read together; try-with-resources
                // releases it even if a query throws.
                try (Sync.Lock readLock =
                         Sync.getReadLock(mListContainer)) {
                    // A layout version counts as deployable while its ordinal is below that of the
                    // last DefaultLayoutVersion constant; with three constants, ordinals 0 and 1
                    // give true and ordinal 2 gives false. The call with false feeds the draft
                    // flag and the call with true feeds the current flag.
                    boolean canDeployUserVisibleDraftLayout =
                        mListContainer.getDefaultLayoutVersion(false)
                        .ordinal() <
                        DefaultLayoutVersion.values().length - 1;
                    boolean canDeployCurrentLayout =
                        mListContainer.getDefaultLayoutVersion(true)
                        .ordinal() <
                        DefaultLayoutVersion.values().length - 1;
                    boolean hasElementsToDeploy =
                        mListContainer.hasLayoutToDeploy();

                    // mVisible is overwritten here, not combined with the superclass result. With
                    // a deployable draft, the item shows only if the current layout is already at
                    // the last version and the draft has no incompatible elements; otherwise it
                    // shows whenever the container reports layout to deploy.
                    if (canDeployUserVisibleDraftLayout)
                    {
                        mVisible =
                            !canDeployCurrentLayout &&
                            !mListContainer.
                                hasIncompatibleElementsInDraft();
                    }
                    else
                    {
                        mVisible = hasElementsToDeploy;
                    }

                    if (mVisible)
                    {
                        if (canDeployUserVisibleDraftLayout)
                        {
                            mOnClick =
                                "deployDraftsAndActivateCurrentLayout(); " +
                                "return false;";
                        }
                        else
                        {
                            // The onclick is cleared when no draft is deployable, so no script set
                            // on an earlier display remains and the item falls back to its page
                            // URL.
                            mOnClick = null;
                        }
                    }
                }
            }
        });

        addGoToWebsiteMenuItem();
        addPageURLsMenuItem();

        // Copy item is built with no URL; prepareForDisplay sets its action only when the item
        // will be shown.
        addItem(new MenuItem("menu.listContainer.copyFullCustomization",
                             null, PulldownMenuItemBase.URLType.PAGE,
                             "showBusy()", null, null,
                             "svg:menu.copyMembershipAreaLayout", ID)
        {
            public synchronized String getID()
            {
                return COPY_FULL_CUSTOMIZATION;
            }



            public synchronized void prepareForDisplay(PageContext pageContext)
                throws InternalServerException
            {
                super.prepareForDisplay(pageContext);

                // Hidden, on top of the superclass result, while the public website settings view
                // data has put its key into the page context.
                mVisible &=
                    pageContext.getAttribute(PublicWebsiteSettingsViewDataBase
                                             .PAGE_CONTEXT_KEY) ==
                    null;

                if (mVisible)
                {
                    mAction = "/hosted/customization/" +
                        "copyLayout_prepareForCopyFullDatasetCustomization.action";
                    // Any URL is cleared so that only the action path set just above remains.
                    mActionURL = null;
                }
            }
        });
    }



    /**
     * The customize layout item is not always shown for subscriber pages.
     */
    protected boolean isCustomizeLayoutItemAlwaysVisible()
    {
        return false;
    }



    public synchronized String getID()
    {
        return ID;
    }



    /**
     * In order for us to appear, the application area must be
     * {@link ApplicationArea#SUBSCRIBER_PAGES}, and there must be a current
     * list container.
     */
    public synchronized void prepareForDisplay(PageContext pageContext)
        throws InternalServerException
    {
        HttpSession session = pageContext.getSession();
        // Shown only in the subscriber pages area, and only when the customization workflow
        // actions menu's key is absent from the page context.
        mVisible = ApplicationArea.get(session) ==
                       ApplicationArea.SUBSCRIBER_PAGES &&
                   (pageContext
                    .getAttribute(CustomizationWorkflowActionsMenu.
                                  PAGE_CONTEXT_KEY) ==
                    null);

        if (mVisible)
        {
            mListContainer = (ListContainer)
                                 session.getAttribute(ListContainer.SESSION_KEY);
            // Without a list container in the session the menu stays hidden and the superclass is
            // not asked to prepare.
            if (mListContainer == null)
            {
                mVisible = false;
                return;
            }

            // Outside MULTIPLE mode the hosted list comes from the container, and a missing
            // required single list hides the menu; in MULTIPLE mode the session's selected hosted
            // list is used as is and may be null.
            if (mListContainer.getMembershipAreaMode() !=
                    MembershipAreaMode.MULTIPLE)
            {
                try
                {
                    mHostedList = mListContainer.getListForSingleListMode();
                }
                catch (ListContainer.RequiredListForSingleListModeNotFoundException ex)
                {
                    mVisible = false;
                    return;
                }
            }
            else
            {
                mHostedList =
                    (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
            }

            // Delegation happens only after both fields are assigned, since the deploy item reads
            // mListContainer.
            super.prepareForDisplay(pageContext);
        }
    }
}
