/*
 * Base for actions whose Struts 2 model is view data for one suppression list. getModel resolves
 * the list once per action instance: an admin gets the list stored in the session under
 * ADMIN_SESSION_KEY, and any other user gets the list the cache returns for their scope. It then
 * reuses the view data the subclass keeps in the session. Fresh view data is built and stored when
 * none is stored, or when the stored data belongs to a different list number.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.opensymphony.xwork2.ModelDriven;

import org.apache.struts2.interceptor.validation.SkipValidation;

public abstract class SuppressionListEntriesActionBase<T extends SuppressionListViewData> extends LUIStruts2ActionBase implements ModelDriven<T> {
    public static final String ADDRESS_LIST = "addressList";
    public static final String SHOW_ADDRESSES = "showAddresses";

    @Override
    public T getModel() {
        // Returns null while the user or session is not yet set.
        if (mCurrentUser == null || mSession == null) {
            return null;
        }

        // get the appropriate suppression list
        if (mSuppressionList == null) {
            if (mCurrentUser.isAdmin()) {
                mSuppressionList = (SuppressionList) mSession.getAttribute(SuppressionList.ADMIN_SESSION_KEY);

            } else {
                try {
                    mSuppressionList = LUIMain.getSuppressionListCache().getListForScope(mCurrentUser);
                } catch (InternalServerException e) {
                    // A lookup failure goes through handleInternalServerException, and the model
                    // is null.
                    handleInternalServerException(e);
                    return null;
                }
            }
        }

        if (mViewData == null) {
            mViewData = getViewDataFromSession();

            // For example, if the session holds view data for list 5 but the admin has now
            // selected list 8, the numbers differ, so new view data replaces the stored data.
            if (mViewData == null || mViewData.getSuppressionListSeqNo() != mSuppressionList.getmSeqNo()) {
                try {
                    mViewData = createViewData();
                } catch (InternalServerException e) {
                    handleInternalServerException(e);
                    return null;
                }
                // The view data is stored only after it was created successfully.
                setViewDataInSession();
            }
        }

        return mViewData;
    }

    protected abstract T getViewDataFromSession();

    public abstract void setViewDataInSession();

    protected abstract T createViewData() throws InternalServerException;

    @SkipValidation
    public final String cancel() {
        // Returns to the address view without calling execute or running validation.
        return SHOW_ADDRESSES;
    }

    protected SuppressionList mSuppressionList;
    protected T mViewData;
}
