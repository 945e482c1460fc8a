/*
 * Holds the suppression-list choice for one settings scope and moves it between the admin form and
 * the hub registry. At the application key the choice is the list type, stored as the enum
 * constant name. At any other key it is only a sequence number that points to a list. The string
 * getters and setters convert both fields for form binding. createAndUseEmptySuppressionList asks
 * the remote registry for a new sequence number under a localized name, then writes it straight
 * away through storeInRegistry.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.model.HUBPluginCallbackForLUI;
import com.mitevik.lui.hubplugin.it019.model.ZSuppressionList;

import java.rmi.RemoteException;
import java.util.ResourceBundle;
import java.util.Vector;

public class SuppressionListSettingsForm
    extends SettingsSectionBaseForm
{
    public static final String NAME = "lui19SuppressionListSettingsForm";

    /**
     * The constant names are the exact strings written under SUPPRESSION_LIST_TYPE and parsed back
     * with valueOf, so renaming a constant makes earlier stored values fail to load.
     */
    public enum SuppressionListType
    {
        // Group/user custom suppression list
        CUSTOM_SCOPE_LOCAL_LIST,
        // Use common suppression list
        SHARED_DEFAULT_LIST;
    }

    /**
     * Starting value, and also the value readFromRegistry falls back to when nothing is stored at
     * the application key.
     */
    private SuppressionListType mSuppressionListType =
        SuppressionListType.CUSTOM_SCOPE_LOCAL_LIST;
    /**
     * Null means no list is chosen, and storeInRegistry then writes nothing at user or group
     * scope. The string setter stores -1 for empty input, which is not null and so is written.
     */
    private Integer mSuppressionListSeqNo;
    private boolean mCreateNewCustomSuppressionList;

    public SuppressionListSettingsForm(String regDomain)
    {
        initialize(regDomain);
    }

    public SuppressionListSettingsForm(String regDomain, String group)
    {
        initialize(regDomain, group);
    }

    public SuppressionListSettingsForm(String regDomain, int userSeqNo)
    {
        initialize(regDomain, userSeqNo);
    }

    /**
     * The registry key comes from the scope set up by the constructor's initialize call, and that
     * key decides which of the two fields is loaded.
     */
    @Override
    public void readFromRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        HUBReg r = new HUBReg(RegistryHub.getMainRegistry());

        // Suppression list type is only defined for global settings.
        // User/group level has a different configuration area
        // with only a sequence number pointing to the appropriate list.
        HUBReg.Key regKey = this.getRegKeyForCurrentFormState();

        if (regKey.equals(HUBReg.Key.APPLICATION))
        {
            String value = (String) r.get(HUBReg.Key.APPLICATION,
                HUBReg.Entry.SUPPRESSION_LIST_TYPE);
            // A stored string that matches no constant makes valueOf throw
            // IllegalArgumentException.
            mSuppressionListType = value == null ? SuppressionListType.CUSTOM_SCOPE_LOCAL_LIST
                : SuppressionListType.valueOf(value);
        }
        else
        {
            // Assumes the stored entry is an Integer; when the entry is absent the field becomes
            // null.
            mSuppressionListSeqNo =
                (Integer) r.get(regKey, HUBReg.Entry.SUPPRESSION_LIST_SEQNO);
        }
    }

    /**
     * Writes through a registry proxy for mRegDomain, while reads go through the main registry.
     */
    @Override
    public void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        // There can be no custom settings for a group when the group was deleted
        if (isForGroupLevel()
            && RegistryHub.getUserList().getGroup(mGroup) == null)
        {
            // Returns without writing anything, so saving settings for a removed group has no
            // effect.
            return;
        }

        // Suppression list type is only defined for global settings.
        // User/group level has a different configuration area
        // with only a sequence number pointing to the appropriate list.
        RemoteRegistry registry = RegistryHub.getRegistryProxy(mRegDomain,
            "application", "HubRegProxy");
        HUBReg r = new HUBReg(registry);
        HUBReg.Key regKey = this.getRegKeyForCurrentFormState();

        if (regKey.equals(HUBReg.Key.APPLICATION))
        {
            r.put(regKey, HUBReg.Entry.SUPPRESSION_LIST_TYPE,
                mSuppressionListType.toString());
        }
        else if (mSuppressionListSeqNo != null)
        {
            // Skipped when no sequence number was read or set, so an existing entry is left
            // untouched.
            r.put(regKey, HUBReg.Entry.SUPPRESSION_LIST_SEQNO, mSuppressionListSeqNo);
        }
    }

    public Vector<ZSuppressionList> getAvailableSuppressionLists()
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
        {
            RemoteRegistry registry = RegistryHub.getRegistryProxy(mRegDomain,
                "application", "HubRegProxy");
            // The cast needs the proxy object to implement HUBPluginCallbackForLUI as well, or it
            // throws ClassCastException.
            HUBPluginCallbackForLUI callback = (HUBPluginCallbackForLUI) registry;

            return callback.getAvailableSuppressionLists();
        }
        catch (RemoteException e)
        {
            // Wraps the RMI failure so callers deal only with the declared ZXRemoteException.
            throw new ZXRemoteException(e);
        }
    }

    public SuppressionListType getmSuppressionListType()
    {
        return mSuppressionListType;
    }

    public Integer getmSuppressionListSeqNo()
    {
        return mSuppressionListSeqNo;
    }

    public String getmSuppressionListType_String()
    {
        return mSuppressionListType.toString();
    }

    public void setmSuppressionListType_String(String value)
    {
        // Throws IllegalArgumentException for a name that is not a constant, and
        // NullPointerException for null.
        mSuppressionListType = SuppressionListType.valueOf(value);
    }

    public String getmSuppressionListSeqNo_String()
    {
        // Null becomes an empty string so the form field shows blank instead of "null".
        return mSuppressionListSeqNo == null ? "" : String.valueOf(mSuppressionListSeqNo);
    }

    public void setmSuppressionListSeqNo_String(String value)
    {
        // Empty input gives -1, not null. Non-numeric text throws NumberFormatException, and null
        // throws NullPointerException.
        mSuppressionListSeqNo = value.isEmpty() ? -1 : Integer.parseInt(value);
    }

    public boolean ismCreateNewCustomSuppressionList()
    {
        return mCreateNewCustomSuppressionList;
    }

    public void setmCreateNewCustomSuppressionList(boolean createNewCustomSuppressionList)
    {
        mCreateNewCustomSuppressionList = createNewCustomSuppressionList;
    }

    /**
     * The user message is chosen when group is null, and the group message otherwise. Its "{0}" is
     * replaced case-insensitively, so "List for {0}" with group "sales" becomes "List for sales".
     */
    public void createAndUseEmptySuppressionList(ResourceBundle resb, String user,
        String group) throws ZXObjectStoreException, ZXRemoteException
    {
        // The gatekeeper is closed by try-with-resources even when the remote call or the store
        // throws.
        try (Gatekeeper g = RegistryHub.GATEKEEPER.enter())
        {
            RemoteRegistry registry = RegistryHub.getRegistryProxy(mRegDomain,
                "application", "HubRegProxy");
            String name;

            if (group == null)
            {
                String msg = resb.getString(
                    "plugin/LUI19/include/suppressionListSettingsUser.msg.suppressionListNameUser");
                name = Util.replaceStringIgnoreCase(msg, "{0}", user);
            }
            else
            {
                String msg = resb.getString(
                    "plugin/LUI19/include/suppressionListSettingsUser.msg.suppressionListNameGroup");
                name = Util.replaceStringIgnoreCase(msg, "{0}", group);
            }

            HUBPluginCallbackForLUI callback = (HUBPluginCallbackForLUI) registry;
            // Must be set before storeInRegistry, which writes this field. At the application key
            // the store writes the type instead of this number.
            mSuppressionListSeqNo = callback.getNewSuppressionListSeqNoForUniqueName(name);

            storeInRegistry();
        }
        catch (RemoteException e)
        {
            throw new ZXRemoteException(e);
        }
    }

}
