package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.model.HostAndPortValueException;
import com.mitevik.lui.model.HostPortPair;
import com.mitevik.lui.model.PortNumberException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * White list of user database servers ("host:port" per line, "*" for any) for one settings level.
 * An empty list deletes the level's entry, so the level falls back to the application list (as
 * JDBCPlugin.openConnection reads it).
 */
public class SectionUserDatabaseServerWhiteListForm extends SectionUploadRestrictionsBaseForm
{
    @Override
    public void readFromRegistry()
    throws ZXObjectStoreException, ZXRemoteException
    {
        readFromRegistry(null, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST);
    }

    @Override
    public void storeInRegistry()
    throws ZXObjectStoreException, ZXRemoteException
    {
        if(isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup)==null)
        {
            //the group does not exist, nothing to store
            return;
        }
        storeInRegistry(null, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST);
    }

    /**
     * An entry is a host, or a host and port ("db1:3306") that must parse as HostPortPair.
     */
    @Override
    public void validate(ActionErrors errors, ActionMapping mapping, HttpServletRequest request)
    {
        if(mAllowedFilesPrefixes == null)
            return;
        for(String entry : mAllowedFilesPrefixes)
        {
            if(entry.indexOf(HostPortPair.HOST_AND_PORT_SEPARATOR) < 0)
                continue;
            try
            {
                new HostPortPair(entry);
            }catch(HostAndPortValueException | PortNumberException e)
            {
                errors.add("errors", new ActionError("plugin/LUI19/userDatabaseServerWhiteList.err.invalidHostAndPort", entry));
            }
        }
    }
}
