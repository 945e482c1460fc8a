/*
 * Builds notification mail data for a list by passing its container, its list-pages layout and the
 * mail type to the generic hosted-object mail data.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.ListLayoutCustomization;

public class ListMailData extends HostedObjectMailData<ListLayoutCustomization>
{
    public ListMailData(HostedRecipientList hr, ListContainerNotificationMailType mailType)
        throws UndefinedMailContentException, InternalServerException
    {
        super(hr.getListContainer(), hr.getmListPagesLayout(), mailType);
    }
}
