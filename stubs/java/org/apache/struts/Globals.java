/*
 * Stand-in (stubs/): the Globals class of the patched Struts 1 that the code was written for.
 * Struts 1.0.2, which the build uses, keeps these keys on org.apache.struts.action.Action; this
 * class names the same keys, so the values are shared with the Struts 1.0.2 classes.
 * Only the keys that the code uses are here.
 */
package org.apache.struts;

import org.apache.struts.action.Action;

public class Globals {

    /** Request/session attribute key of the ActionErrors. */
    public static final String ERROR_KEY = Action.ERROR_KEY;

    /** Session attribute key of the user's Locale. */
    public static final String LOCALE_KEY = Action.LOCALE_KEY;

    private Globals() {
    }
}
