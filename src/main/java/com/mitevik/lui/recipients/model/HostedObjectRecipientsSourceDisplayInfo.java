package com.mitevik.lui.recipients.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;

/**
 * Supplies the texts and objects needed to show a hosted-object recipients source: type, label and
 * subset texts from a ResourceBundle, the selected object's display name, its user columns, and
 * the hosted object itself.
 */
public interface HostedObjectRecipientsSourceDisplayInfo {

	public String getTypeInfoText(ResourceBundle resourceBundle);
    public String getSelectedObjectLabelText(ResourceBundle resourceBundle);
    public String getSelectedObjectNameForDisplay(CacheScope cacheScope);
    public String getRecipientsSubsetLabelText(ResourceBundle resourceBundle);

	public String getRecipientsSubsetDescription(ResourceBundle resourceBundle, User user)
			throws HostedListBase.ListNotFoundException, InternalServerException;
    
    public UserColumns getHostedObjectUserColumns();
    
	/**
	 * Its throws list differs from getHostedObject in HostedObjectRecipientsSource: it includes
	 * ZXObjectStoreException and omits OriginalJobDeletedException.
	 */
	public HostedObjectBase getHostedObject(CacheScope baseDataCacheScope) throws ZXObjectStoreException, InternalServerException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException;
}
