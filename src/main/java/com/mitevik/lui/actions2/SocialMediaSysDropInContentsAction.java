/*
 * Struts2 action for the ordered list of social media sharing settings for sys drop-in contents;
 * its view data is kept in the session under the view data's SESSION_KEY. prepareForEdit builds
 * the list from the cached settings, the two move handlers swap neighbouring rows in that list,
 * and saveSettings writes the list back. The move and save handlers work on the list that
 * prepareForEdit built. Each handler runs its work through execute and returns a result name.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.UserRightType;

import org.apache.struts.action.ActionError;

public class SocialMediaSysDropInContentsAction extends LUIStruts2ModelDrivenAction<SocialMediaSysDropInContentsViewData> {

    /**
     * Raw position posted by the page and parsed with Integer.parseInt in the move handlers, so
     * text that is not a number makes parseInt throw inside execute.
     */
    private String mPosToReorder;

    protected String getModelSessionKey() {
        return SocialMediaSysDropInContentsViewData.SESSION_KEY;
    }

    @Override
    protected SocialMediaSysDropInContentsViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException {
        return new SocialMediaSysDropInContentsViewData(mBundle);
    }

    public String prepareForEdit() {
        return execute(
            () -> {
                mViewData.modelToView(mCurrentUser);

                return "input";
            }
        );
    }

    public String saveSettings() {
        return execute(
            () -> {
                try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
                    // The right is checked before viewToModel, so a user without it changes
                    // nothing; only saving is guarded, while reordering changes the in-session
                    // list alone.
                    if (!mCurrentUser.hasUserRight(UserRightType.EDIT_SCOPE_WIDE_SETTINGS)) {
                        throw new ActionException(new ActionError("app.err.insufficientRights"));
                    }

                    mViewData.viewToModel(mCurrentUser);

                    return "success";
                }
            }
        );
    }

    public String moveSettingsUp() {
        return execute(
            () -> {
                mViewData.reorderApplicationSettings(Integer.parseInt(mPosToReorder), false);

                return "input";
            }
        );
    }

    public String moveSettingsDown() {
        return execute(
            () -> {
                mViewData.reorderApplicationSettings(Integer.parseInt(mPosToReorder), true);

                return "input";
            }
        );
    }

    public void setPosToReorder(String posToReorder) {
        mPosToReorder = posToReorder;
    }
}
