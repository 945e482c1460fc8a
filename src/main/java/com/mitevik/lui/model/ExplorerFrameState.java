package com.mitevik.lui.model;

import com.mitevik.lui.preferences.PreferencesUser;

/**
 * Per-session layout of the explorer frame: pane contents, separator positions and navigation
 * scroll positions. Some of these are persisted in user preferences.
 */
public class ExplorerFrameState {

    /**
     * The class's toString form, including its "class " prefix, is used as the key.
     */
    public static final String SESSION_KEY = ExplorerFrameState.class.toString();

    // Pane contents.
    private ExplorerPaneContents mTopLeftPane;
    private ExplorerPaneContents mTopRightPane;
    private ExplorerPaneContents mBottomPane;

    // Vertical (top) portion separator position (stored in user prefs).
    private int mVerticalSeparatorPos;

    // We store two sets of horizontal (bottom) portion separator positions (for top and bottom) -- one set for the
    // current view (mTopPaneHeight and mBottomPaneHeight), and one set for the JOB bottom pane
    // (mJobFolderTopPaneHeight and mJobFolderBottomPaneHeight).
    private int mTopPaneHeight;
    private int mBottomPaneHeight;
    private int mJobFolderTopPaneHeight;
    private int mJobFolderBottomPaneHeight;

    // Navigation pane scroll positions (horizontal and vertical scroll bar positions within the navigation pane div).
    private int mNavigationPaneHorizontalScrollPosition;
    private int mNavigationPaneVerticalScrollPosition;

    public ExplorerFrameState(PreferencesUser userPrefs) {

        // Set the separator position, but make sure it's at least MIN_PANE_SIZE.
        mVerticalSeparatorPos = userPrefs.get(PreferencesUser.Key.EXPLORER_FRAME, PreferencesUser.Entry.VERTICAL_SEPARATOR_POS, -1);
        // A missing preference comes back as -1 and so is also raised to the minimum.
        if (mVerticalSeparatorPos < MIN_PANE_SIZE) {
            mVerticalSeparatorPos = MIN_PANE_SIZE;
        }

        // Load the JOB pane heights from user prefs, resetting them if they are out of range.
        mJobFolderTopPaneHeight = userPrefs.get(PreferencesUser.Key.EXPLORER_FRAME__JOB_PANE__TOP, PreferencesUser.Entry.PANE_HEIGHT, -1);
        mJobFolderBottomPaneHeight = userPrefs.get(PreferencesUser.Key.EXPLORER_FRAME__JOB_PANE__BOTTOM, PreferencesUser.Entry.PANE_HEIGHT, -1);
        // Both heights are reset together if either is below 175 or their sum exceeds 1080. For
        // example, 600 and 500 give 1100 and are reset to 175 and -1. Missing preferences (-1)
        // also trigger the reset.
        if (mJobFolderTopPaneHeight < MIN_PANE_SIZE ||
            mJobFolderBottomPaneHeight < MIN_PANE_SIZE ||
            mJobFolderTopPaneHeight + mJobFolderBottomPaneHeight > 1080) {
            mJobFolderTopPaneHeight = MIN_PANE_SIZE;
            mJobFolderBottomPaneHeight = -1;
        }

        // Arbitrarily pick the default views.  These can change if the user reorganized the panes.
        mTopLeftPane     = ExplorerPaneContents.NAVIGATION_TREE;
        mTopRightPane    = ExplorerPaneContents.JOB_LIST;
        mBottomPane      = ExplorerPaneContents.JOB;
        // The bottom pane starts as JOB, so the current heights start as the JOB set.
        mTopPaneHeight = mJobFolderTopPaneHeight;
        mBottomPaneHeight = mJobFolderBottomPaneHeight;

        // Only save the scroll positions if we find them in the pref store.
        Integer hScroll = (Integer)userPrefs.get(PreferencesUser.Key.EXPLORER_FRAME__NAVIGATION_PANE, PreferencesUser.Entry.HORIZONTAL_SCROLL_POS);
        // Missing preferences leave the scroll positions at 0.
        if (null != hScroll) {
            mNavigationPaneHorizontalScrollPosition = hScroll;
        }
        Integer vScroll = (Integer)userPrefs.get(PreferencesUser.Key.EXPLORER_FRAME__NAVIGATION_PANE, PreferencesUser.Entry.VERTICAL_SCROLL_POS);
        if (null != vScroll) {
            mNavigationPaneVerticalScrollPosition = vScroll;
        }
    }

    // This method is needed since the value needs to be written as a style property value in the containiner and there
    // may not be a bottom pane to set the first size on in which case the first pane should just size to fill
    // everything.
    public String getHorizontalSplitTopPaneSize() {
        // The bottom pane must be set. When it is empty, the top pane takes the full height.
        if (!mBottomPane.isEmpty()) {
            return getTopPaneHeight() + "px";
        }
        else {
            return "100%";
        }
    }

    // This method is needed since the value needs to be written as a style property value in the vertical split
    // layout container.
    public String getVerticalSplitLeftPaneSize() {
        // For example, a position of 250 gives "250px".
        return getVerticalSeparatorPos() + "px";
    }

    public ExplorerPaneContents getTopLeftPane() {
        return mTopLeftPane;
    }

    public ExplorerPaneContents getTopRightPane() {
        return mTopRightPane;
    }

    public ExplorerPaneContents getBottomPane() {
        return mBottomPane;
    }

    public void setTopLeftPane(ExplorerPaneContents topLeftPane) {
        mTopLeftPane = topLeftPane;
    }

    public void setTopRightPane(ExplorerPaneContents topRightPane) {
        mTopRightPane = topRightPane;
    }

    public void setBottomPane(ExplorerPaneContents bottomPane) {
        mBottomPane = bottomPane;

        // Computed heights need to reflect folder status.
        if (mBottomPane == ExplorerPaneContents.JOB) {
            mTopPaneHeight = mJobFolderTopPaneHeight;
            mBottomPaneHeight = mJobFolderBottomPaneHeight;
        }
    }

    public int getVerticalSeparatorPos() {
        return mVerticalSeparatorPos;
    }

    public void setVerticalSeparatorPos(int verticalSeparatorPos, PreferencesUser userPrefs) {
        // The value is stored as given. The minimum is applied only when the state is next built
        // from preferences.
        mVerticalSeparatorPos = verticalSeparatorPos;

        // Also store in user prefs for next session.
        userPrefs.put(PreferencesUser.Key.EXPLORER_FRAME, PreferencesUser.Entry.VERTICAL_SEPARATOR_POS, verticalSeparatorPos);
    }

    public int getTopPaneHeight() {
        return mTopPaneHeight;
    }

    public int getBottomPaneHeight() {
        return mBottomPaneHeight;
    }

    public void setHorizontalSeparatorPos(int topHeight, int bottomHeight, PreferencesUser userPrefs) {

        mTopPaneHeight = topHeight;
        mBottomPaneHeight = bottomHeight;

        // Heights are remembered and persisted only while the bottom pane is JOB. For other panes
        // they last only for this session.
        if (mBottomPane == ExplorerPaneContents.JOB) {
            // Record the new positions.
            mJobFolderTopPaneHeight = topHeight;
            mJobFolderBottomPaneHeight = bottomHeight;

            // Also store in user prefs for next session.
            userPrefs.put(PreferencesUser.Key.EXPLORER_FRAME__JOB_PANE__TOP, PreferencesUser.Entry.PANE_HEIGHT, mTopPaneHeight);
            userPrefs.put(PreferencesUser.Key.EXPLORER_FRAME__JOB_PANE__BOTTOM, PreferencesUser.Entry.PANE_HEIGHT, mBottomPaneHeight);
        }
    }

    public int getJobFolderTopPaneHeight() {
        return mJobFolderTopPaneHeight;
    }

    public int getJobFolderBottomPaneHeight() {
        return mJobFolderBottomPaneHeight;
    }

    public void setNavigationPaneScrollPositions(int hScroll, int vScroll, PreferencesUser userPrefs) {
        mNavigationPaneHorizontalScrollPosition = hScroll;
        mNavigationPaneVerticalScrollPosition = vScroll;

        // Also store in user prefs so we can try to restore it when we show the pane for the first time again per user.
        userPrefs.put(PreferencesUser.Key.EXPLORER_FRAME__NAVIGATION_PANE, PreferencesUser.Entry.HORIZONTAL_SCROLL_POS, hScroll);
        userPrefs.put(PreferencesUser.Key.EXPLORER_FRAME__NAVIGATION_PANE, PreferencesUser.Entry.VERTICAL_SCROLL_POS, vScroll);
    }

    public int getNavigationPaneHorizontalScrollPosition() {
        return mNavigationPaneHorizontalScrollPosition;
    }

    public int getNavigationPaneVerticalScrollPosition() {
        return mNavigationPaneVerticalScrollPosition;
    }

    /**
     * Minimum pane size in pixels, applied when values are loaded from preferences.
     */
    public static final int MIN_PANE_SIZE = 175;
}
