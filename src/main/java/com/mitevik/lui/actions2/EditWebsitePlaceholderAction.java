/*
 * A model-driven action for editing a website placeholder value whose view data is expected to be
 * in the session already under a fixed key. saveChanges applies the edit through the hosted object
 * of the read-only public website settings view data, also taken from the session. It turns any
 * returned errors into action errors and fails the step. applySettings only redirects back to the
 * input.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;

import org.apache.struts.action.ActionErrors;

public class EditWebsitePlaceholderAction extends LUIStruts2ModelDrivenAction<EditWebsitePlaceholderViewData>{

    protected String getModelSessionKey() {
        return EditWebsitePlaceholderViewData.SESSION_KEY;
    }

    @Override
    protected EditWebsitePlaceholderViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
        // view data is expected to be prefilled in the session
        return (EditWebsitePlaceholderViewData) mSession.getAttribute(getModelSessionKey());
    }
    
    public String saveChanges() {
        return execute(()->{

            ReadOnlyPublicWebsiteSettingsViewData placeholderSourceObjectViewData = (ReadOnlyPublicWebsiteSettingsViewData) mSession.getAttribute(ReadOnlyPublicWebsiteSettingsViewData.SESSION_KEY);
            
            ActionErrors errors = placeholderSourceObjectViewData.getHostedObject().applyCustomValueEdit(mRequest, mViewData);
            
            // A null or empty error set counts as success.
            if (errors != null && !errors.empty()) {
                Struts2ActionBase.applyActionErrors(errors, this, this);
                // The errors are copied onto this action first so the input page can show them;
                // throwing then stops the step before "success" is returned.
                throw new Struts2Action.StepFailedException();
            }

            return "success";
        });
    }
    
    public String applySettings() {
        return execute(()->{
            return "redirectToInput";
        });
    }
    
}
