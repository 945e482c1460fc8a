/*
 * Shows subscribers using the filter view data stored under the session key of create type NONE.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;

public class SubscribersListAction extends ViewSubscribersAction {
    protected String getModelSessionKey() {
        return SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey();
    }
}
