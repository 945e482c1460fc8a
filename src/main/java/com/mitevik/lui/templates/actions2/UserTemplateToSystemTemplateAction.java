/*
 * Handles overwriting system templates with user templates in two requests. showInput prepares the
 * view data from the session and the current user and returns "input" to show the form. convert
 * then performs the overwrite for the current user and returns "explorer". Tree-node and I/O
 * failures are rethrown as InternalServerException.
 */
package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;

import java.io.IOException;

/**
 * Действие, обрабатывающее запросы от системы в контексте конвертации пользовательских шаблонов в системные
 */
public class UserTemplateToSystemTemplateAction
    extends LUIStruts2ModelDrivenAction<UserTemplateToSystemTemplateViewData> {

    @Override
    protected UserTemplateToSystemTemplateViewData createNewViewData()
        throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException,
        InvalidUsageException {

        // Unlike the placeholder-values view data, this one is built from the bundle and the
        // request alone; the user is passed later to prepare and convert.
        return new UserTemplateToSystemTemplateViewData(mBundle, mRequest);
    }

    /**
     * Выводит форму перезаписи системных шаблонов пользовательскими
     * @return "input"
     */
    public String showInput() {
        return execute(
            () -> {

                try {
                    // Preparing can fail when a tree node it looks up is not found; that case is
                    // reported as an internal server error.
                    mViewData.prepare(mSession, mCurrentUser);
                }
                catch (TreeViewTree.NodeNotFoundException e) {
                    throw new InternalServerException("Node not found", e);
                }
                return "input";
            }
        );
    }

    /**
     * Производит перезапись системных шаблонов пользовательскими
     * @return "explorer"
     */
    public String convert() {
        return execute(
            () -> {

                try {
                    // The overwrite can raise an IOException, which is rethrown with its cause
                    // kept.
                    mViewData.convert(mCurrentUser);
                }
                catch (IOException e) {
                    throw new InternalServerException(
                        "Exception during conversion",
                        e
                    );
                }

                // After a successful overwrite the "explorer" result is returned.
                return "explorer";
            }
        );
    }
}
