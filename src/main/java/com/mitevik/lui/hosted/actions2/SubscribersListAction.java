package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.action.SelectListContainerAction;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;

public class SubscribersListAction extends ViewSubscribersAction {
    /**
     * View data for this action is stored under the NONE create type's session key.
     */
    protected String getModelSessionKey() {
        return SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey();
    }

    /**
     * The view data of the list (else the dataset) selected in the session, as selecting it makes it (e.g. after the
     * dataset's fields changed).
     */
    @Override
    protected SubscribersFilterViewData createNewViewData() throws InternalServerException, InvalidUsageException {
        return new SubscribersFilterViewData(mSession, SelectListContainerAction.getHostedObjectFromSession(mSession), SubscribersFilterCreateType.NONE, -1);
    }
}
