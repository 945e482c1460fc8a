/*
 * Struts form that holds a deploy level of ALL, MULTI or SINGLE, starting at SINGLE, which can be
 * set from its name as a string or derived from two flags.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.Util;

import org.apache.struts.action.ActionForm;

public class DeployLayoutForm
        extends ActionForm {

    public enum Level { ALL, MULTI, SINGLE; }

    public static final String NAME = "deployLayoutForm";

    /**
     * Cannot be null or all other refs to it must be null checked.
     */
    private Level mLevel = Level.SINGLE;

    public Level getmLevel() {
        return mLevel;
    }

    public void setmLevel_String(final String level) {
        mLevel = Util.safeValueOf(Level.class, level);
    }

    public String getmLevel_String() {
        return mLevel.toString();
    }

    /**
     * The first true flag wins, so (true, true) gives ALL and (false, true) gives MULTI.
     */
    public void initLevel(final boolean allListContainers, final boolean allLists) {
        if (allListContainers) {
            mLevel = Level.ALL;
        } else if (allLists) {
            mLevel = Level.MULTI;
        } else {
            mLevel = Level.SINGLE;
        }
    }
}
