/*
 * A Struts settings form for choosing which database plugins stay hidden from users at one
 * registry level: the default application, a group, or a level below a group. The hidden set is
 * stored as a set of plugin class names. readFromRegistry and reloadInheritedSettings load that
 * set, falling back to group or application values, and setCheckboxes turns it into one visibility
 * flag per plugin. storeInRegistry later turns the flags back into a set, or deletes the entry
 * when inheriting. Flags are matched to plugins by their position in
 * SystemDatabasePlugin.getAllPlugins(), so that order must be the same on every call.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;

import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SectionHiddenUserDatabasePluginsForm extends SettingsSectionBaseForm
{
    /**
     * One checkbox flag per plugin, sized once from the plugin count; getAllPlugins() must yield
     * no more plugins than this.
     */
    private final boolean[] mPluginVisible = new boolean[SystemDatabasePlugin.getCountOfAllPlugins()];
    private boolean mInherit;

    private TreeSet<String> mHiddenUserDatabasePlugins;

    @Override
    @SuppressWarnings("unchecked")
    public void readFromRegistry()
    throws ZXObjectStoreException, InternalServerException, ZXRemoteException
    {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());

        mHiddenUserDatabasePlugins = (TreeSet<String>)
            reg.get(getRegKeyForCurrentFormState(), HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS);

        // The default application level never inherits; other levels inherit only when they have
        // no stored value of their own.
        mInherit = mHiddenUserDatabasePlugins==null && !isForDefaultApplicationLevel();
        if(mHiddenUserDatabasePlugins == null)
        {
            if(isForGroupLevel())
            {
                mHiddenUserDatabasePlugins = (TreeSet<String>) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS);
            }else if(!isForDefaultApplicationLevel())
            {
                // Below group level the fallback order is the group's value, then the
                // application's value.
                if(mGroup != null && mHiddenUserDatabasePlugins==null)
                {
                    mHiddenUserDatabasePlugins = (TreeSet<String>) reg.get(HUBReg.Key.GROUP.subkey(mGroup), HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS);
                }
                if(mHiddenUserDatabasePlugins==null)
                {
                    mHiddenUserDatabasePlugins = (TreeSet<String>) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS);
                }
            }
        }

        setCheckboxes();
    }

    private void setCheckboxes()
    throws InternalServerException
    {
        int index = 0;
        for(Iterator iter = SystemDatabasePlugin.getAllPlugins(); iter.hasNext(); index++)
        {
            SystemDatabasePlugin plugin = (SystemDatabasePlugin) iter.next();

            // A null set hides nothing, so every plugin starts out visible.
            mPluginVisible[index] = mHiddenUserDatabasePlugins == null || !mHiddenUserDatabasePlugins.contains(plugin.getClass().getName());

            if(mPluginVisible[index])
            {
                try
                {
                    // A plugin whose vendor driver class is not available shows as unchecked, so a
                    // later save writes it into the hidden set. If loading the driver throws, the
                    // flag keeps the value from the hidden list.
                    if(!plugin.isVendorDriverClassAvailable(true))
                    {
                        mPluginVisible[index] = false;
                    }
                }catch (JDBCPlugin.UnableToLoadVendorDriverClassException e)
                {
                    //do nothing
                }
            }
        }
    }

    /**
     * Reloads the parent level's value while ignoring any value stored at the current key, then
     * recomputes the flags. It leaves mInherit unchanged, and at the default application level it
     * only recomputes the flags.
     */
    @SuppressWarnings("unchecked")
    public void reloadInheritedSettings()
    throws InternalServerException, ZXObjectStoreException, ZXRemoteException
    {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        if(isForGroupLevel())
        {
            mHiddenUserDatabasePlugins = (TreeSet<String>) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS);
        }else if(!isForDefaultApplicationLevel())
        {
            if(mGroup != null)
            {
                mHiddenUserDatabasePlugins = (TreeSet<String>) reg.get(HUBReg.Key.GROUP.subkey(mGroup), HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS);
            }
            if(mGroup == null || mHiddenUserDatabasePlugins == null)
            {
                mHiddenUserDatabasePlugins = (TreeSet<String>) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS);
            }
        }
        setCheckboxes();
    }

    @Override
    public void storeInRegistry()
    throws ZXObjectStoreException, ZXRemoteException
    {
        // At group level nothing is written for a group that is no longer in the user list.
        if(isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup)==null)
        {
            //the group does not exist, nothing to store
            return;
        }
        HUBReg reg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
        HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();
        if(mInherit)
        {
            reg.delete(regKeyForCurrentFormState, HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS);
        }else{
            // The set is rebuilt from scratch, so it holds exactly the unchecked plugins. For
            // example, with flags true, false, true it holds only the second plugin's class name.
            mHiddenUserDatabasePlugins = new TreeSet<String>();

            int index = 0;
            for(Iterator iter = SystemDatabasePlugin.getAllPlugins(); iter.hasNext(); index++)
            {
                SystemDatabasePlugin plugin = (SystemDatabasePlugin) iter.next();

                if(!mPluginVisible[index])
                {
                    mHiddenUserDatabasePlugins.add(plugin.getClass().getName());
                }
            }

            reg.put(regKeyForCurrentFormState, HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS, mHiddenUserDatabasePlugins);
        }
    }

    public boolean isInherit()
    {
        return mInherit;
    }

    public void setInherit(boolean inherit)
    {
        mInherit = inherit;
    }

    /**
     * pluginID is the position in getAllPlugins(); a value outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean getPluginVisible(int pluginID)
    {
        return mPluginVisible[pluginID];
    }

    public void setPluginVisible(int pluginID, boolean visible)
    {
        mPluginVisible[pluginID] = visible;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Browsers submit nothing for unchecked boxes, so any flag whose parameter is missing is
        // cleared before population. On requests with a "reload" parameter the flags are left as
        // they are.
        if(request.getParameter("reload") == null)
        {
            for(int pluginId=0; pluginId<mPluginVisible.length; pluginId++)
            {
                // For pluginId 2 the parameter checked is
                // "mHiddenDatabasePlugins.pluginVisible[2]".
                if(request.getParameter("mHiddenDatabasePlugins.pluginVisible[" + pluginId + "]") == null)
                {
                    mPluginVisible[pluginId] = false;
                }
            }
        }
    }
}
