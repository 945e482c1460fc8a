/*
 * Base for this application's action form models; their logging goes to the shared LUIMain logger.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lui.LUIMain;

import java.util.logging.Logger;

public abstract class LUIActionFormModelBase extends ActionFormModelBase {
    protected Logger getLogger() {
        return LUIMain.sLogger;
    }
}
