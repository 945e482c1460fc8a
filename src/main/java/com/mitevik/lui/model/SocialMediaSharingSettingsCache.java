/*
 * Keeps the social media sharing settings for each scope, holding them in memory through soft
 * references and storing them in the persistent registry. getEntry looks in memory first, then in
 * the registry, and otherwise builds defaults from the applications in the hub registry. It then
 * binds each setting to its current application and removes settings whose application has gone.
 * updateEntry and deleteEntry change the registry and drop the memory copy, so the next getEntry
 * reloads it. socialMediaApplicationWasChanged updates settings already in memory, and the static
 * helpers look up applications in the hub registry without touching the cache.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hubplugin.it019.model.ForwardToFriend;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class SocialMediaSharingSettingsCache 
{
    //only one instance is allowed.
    private static boolean sIsCreated = false;
        
    //hash to keep applications settings
    private final SoftRefHashtable<CacheScope, SocialMediaSharingSettings> mEntries;

    /**
     * Sets the flag before anything else, so every later getInstance call fails.
     */
    private SocialMediaSharingSettingsCache()
    {
        sIsCreated = true;
        
        mEntries = new SoftRefHashtable<CacheScope, SocialMediaSharingSettings>(); 
    }
    
    /**
     * Only the first call succeeds, because the flag is never reset. The caller has to keep the
     * returned instance, since it cannot be fetched again.
     */
    public static SocialMediaSharingSettingsCache getInstance() 
        throws SingletonException
    {
        if (sIsCreated){
            throw new SingletonException(
                SocialMediaSharingSettingsCache.class.getSimpleName() +
                " may be instantiated only once");
        }
        
        return new SocialMediaSharingSettingsCache();
    }
    
    /**
     * Refs below 500 pass through unchanged, for example 42 returns 42. For a higher ref such as
     * 600, the application's type ref is returned when the application is registered and has a
     * type. Otherwise 600 itself comes back.
     */
    public static int toPublishMediaRef(int aRef)
    {
        //refs below 500 are already publish media refs
        if (aRef < 500)
            return aRef;
        
        SocialSharingBase app = getSocialMediaSharingApplication(aRef);
        
        SocialMediaApplicationType type = app == null ? null : app.getType();
        
        return type != null ? type.mRef : aRef;
    }
    
    /**
     * The e-mail ref is looked up under the APPLICATION key as the forward-to-friend entry. Every
     * other ref is looked up under SOCIAL_MEDIA_APPLICATION, with the ref as the entry name. The
     * result is null when the registry has no such entry.
     */
    public static SocialSharingBase getSocialMediaSharingApplication(int aRef)
    {
        HUBRegLocal hubReg = LUIMain.getHubRegistry();
        
        if (aRef == SocialMediaApplicationType.EMAIL.mRef)
        {
            return (SocialSharingBase) hubReg.get(
                HUBReg.Key.APPLICATION, HUBReg.Entry.FORWARD_TO_FRIEND_APPLICATION);
        }
        
        return (SocialSharingBase) hubReg.get(
            HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(aRef));
    }
    
    /**
     * Never returns null. When the registry has nothing for the ref, a new default application is
     * built with empty arguments. It is not added to the registry.
     */
    public static SocialSharingBase getSocialMediaSharingApplicationForArchiveOrMigration(int aRef)
    {
        SocialSharingBase result = getSocialMediaSharingApplication(aRef);

        if (result != null)
        {
            //Application found in registry.
            return result;
        }
        else if (aRef == SocialMediaApplicationType.EMAIL.mRef)
        {
            //Application not found in registry. Create default e-mail app.
            return new ForwardToFriend(null, null, false);
        }
        else
        {
            //Application not found in registry. Create a default social media sharing app here.
            return new SocialMediaSharingApplication(aRef, null, null, null, null, false);
        }
    }
    
    /**
     * Keys are the registry entry names read as ints. Entries whose lookup returns null are left
     * out of the map.
     */
    public static HashMap<Integer, SocialMediaSharingApplication> getSocialMediaSharingApplications()
    {
        Vector<HUBReg.Entry> entries = LUIMain.getHubRegistry().getEntries(HUBReg.Key.SOCIAL_MEDIA_APPLICATION);
        HashMap<Integer, SocialMediaSharingApplication> retMap = new HashMap<Integer, SocialMediaSharingApplication>();
        
        for (HUBReg.Entry entry : entries)
        {
            int ref = entry.nameAsInt();
            SocialSharingBase app = getSocialMediaSharingApplication(ref);
            if (app != null)
            {
                retMap.put(ref, (SocialMediaSharingApplication)app);
            }
        }
        
        return retMap;
    }

    /**
     * The memory check alone is not enough, because a soft reference may have been cleared. The
     * registry lookup covers that case, but this method does not load the entry back into memory.
     */
    public synchronized boolean isExistingEntry(CacheScope aScope)
        throws ZXObjectStoreException
    {
        //First check the memory is there any entry defined.
        if (mEntries.getRefObject(aScope) != null)
        {
            return true;
        }
        
        //couldn't find in memory cache. Try to search in registry.
        LUIReg registry = LUIMain.getRegistry();
        
        // The group or single subkey plus the scope ID form the registry key. getEntry,
        // updateEntry and deleteEntry build the same key, and all four must stay in step.
        return registry.get(
            aScope.isGroupScope() ? LUIReg.Key.SOCIAL_MEDIA_SHARING_SETTINGS.subkeyForGroup() : LUIReg.Key.SOCIAL_MEDIA_SHARING_SETTINGS.subkeyForSingle(),
            LUIReg.Entry.make(aScope.getScopeID())
        ) != null;
    }
    
    /**
     * Only settings still held in memory are patched, and only the first match in each list,
     * because of the break. Settings that are not in memory are bound again when getEntry reloads
     * them.
     */
    public synchronized void socialMediaApplicationWasChanged(SocialMediaSharingApplication aApp)
    {
        Iterator<SocialMediaSharingSettings> iMemorySharings = mEntries.getValuesInMemory();
        
        while (iMemorySharings.hasNext())
        {
            SocialMediaSharingSettings se = iMemorySharings.next();
            
            for (SocialMediaSharingApplicationSettings setting : se.getApplicationSettings())
            {
                if (setting.getRef() == aApp.getRef())
                {
                    setting.setSharingApplication(aApp);
                    
                    break;
                }
            }
            
            for (SocialMediaSharingApplicationSettings setting : se.getSocialMediaSysDropInContents())
            {
                if (setting.getRef() == aApp.getRef())
                {
                    setting.setSharingApplication(aApp);
                    
                    break;
                }
            }
        }        
    }
    
    /**
     * Never returns null. With a null scope, fresh defaults are built every time and are never
     * cached.
     */
    @NotNull
    public synchronized SocialMediaSharingSettings getEntry(@Nullable CacheScope aScope)
        throws ZXObjectStoreException
    {
        SocialMediaSharingSettings se = aScope == null ? null : mEntries.getRefObject(aScope);
        
        // A TreeMap makes the default settings below get added in ascending ref order.
        TreeMap<Integer, SocialSharingBase> apps = new TreeMap<Integer, SocialSharingBase>();
        Vector<HUBReg.Entry> appEntries = LUIMain.getHubRegistry().getEntries(HUBReg.Key.SOCIAL_MEDIA_APPLICATION);
        for (int i = 0; i < appEntries.size(); i++)
        {
            int ref = appEntries.elementAt(i).nameAsInt();
            SocialSharingBase app = getSocialMediaSharingApplication(ref);
            if (app != null)
            {
                apps.put(ref, app);
            }
        }
        
        // The binding steps run only on a cache miss. A cache hit keeps the applications bound
        // when it was loaded, or set later by socialMediaApplicationWasChanged.
        if (se == null)
        {
            //Its something not in cache, get it from registry.
            LUIReg registry = LUIMain.getRegistry();
            
            se = aScope == null ? null : (SocialMediaSharingSettings)registry.get(
                aScope.isGroupScope() ? LUIReg.Key.SOCIAL_MEDIA_SHARING_SETTINGS.subkeyForGroup() : LUIReg.Key.SOCIAL_MEDIA_SHARING_SETTINGS.subkeyForSingle(),
                LUIReg.Entry.make(aScope.getScopeID())
            );

            //get e-mail app from registry            
            ForwardToFriend e2f = (ForwardToFriend)getSocialMediaSharingApplication(SocialMediaApplicationType.EMAIL.mRef);
            
            // When no saved settings exist, the defaults are the e-mail entry first, if an e-mail
            // app is registered, then one entry per registered application in ascending ref order.
            // A ref that already has settings is skipped.
            if (se == null)
            {
                se = new SocialMediaSharingSettings();
                
                if (se.getForwardToFriendSettings() == null && e2f != null)
                {
                    //Add forward to friend app to settings list.
                    se.addApplicationSettings(
                        new SocialMediaSharingApplicationSettings(e2f)
                    );
                }
                
                //get apps from registry. Add them to settings list.
                Iterator<Integer> iApps = apps.keySet().iterator();
                while (iApps.hasNext())
                {
                    int ref = iApps.next();
                    SocialSharingBase app = getSocialMediaSharingApplication(ref);
                    
                    if (app != null && se.getSettingsBySharingApplicationRef(ref) == null)
                    {
                        se.addApplicationSettings(
                            new SocialMediaSharingApplicationSettings(app)
                        );
                    }
                }
            }
            
            //Match settings and apps in registry.
            Vector<SocialMediaSharingApplicationSettings> list = se.getApplicationSettings();
            // An e-mail setting with no registered e-mail app is removed only after the loop.
            // Removing it inside the for-each would disturb the iteration.
            SocialMediaSharingApplicationSettings don = null;
            for (SocialMediaSharingApplicationSettings setting : list)
            {
                if (SocialMediaApplicationType.EMAIL.mRef == setting.getRef())
                {
                    if (e2f != null)
                    {
                        setting.setSharingApplication(e2f);
                    }
                    else
                    {
                        don = setting;
                    }
                }
                else
                {
                    // This is null when the ref is no longer registered. Such settings are removed
                    // by the pruning step further down.
                    setting.setSharingApplication(apps.get(setting.getRef()));
                }
            }

            if (don != null)
            {
                list.remove(don);
            }
            
            //Match sys drop-in contents and apps in registry.
            for (SocialMediaSharingApplicationSettings setting : se.getSocialMediaSysDropInContents())
            {
                // In the drop-in contents, an e-mail setting stays even without an e-mail app. It
                // just keeps its previous application.
                if (SocialMediaApplicationType.EMAIL.mRef == setting.getRef())
                {
                    if (e2f != null)
                    {
                        setting.setSharingApplication(e2f);
                    }
                }
                else
                {
                    setting.setSharingApplication(apps.get(setting.getRef()));
                }
            }
            
            // Only a non-null scope is cached, which keeps null-scope defaults out of memory.
            if (aScope != null)
            {
                //remember the settings in cache.
                mEntries.putRefObject(aScope, se);
            }
        }
        
        // Pruning runs on every call, including cache hits, because applications can be
        // unregistered after settings were cached. E-mail settings are never pruned here. Refs are
        // collected first and deleted afterwards so the list is not changed while it is being
        // iterated. For example, with settings for 501 and 502 and only 501 registered, 502 is
        // removed from the application settings and from the drop-in contents.
        final Vector<Integer> deletedList = new Vector<Integer>();
        
        Vector<SocialMediaSharingApplicationSettings> list = se.getApplicationSettings();
        
        for (SocialMediaSharingApplicationSettings setting : list)
        {
            //collect settings whose application no longer exists in the registry
            if (SocialMediaApplicationType.EMAIL.mRef != setting.getRef() && !apps.containsKey(setting.getRef()))
            {
                deletedList.add(setting.getRef());
            }
        }
        
        if (!deletedList.isEmpty())
        {
            for (Integer ref : deletedList)
            {
                SocialMediaSharingApplicationSettings setting = se.getSettingsBySharingApplicationRef(ref);
                
                if (setting != null)
                {
                    se.deleteApplicationSettings(ref);
                    se.removeSettingsFromSysDropInContents(setting);
                }
            }
        }
        
        // This is the cached object itself. Changes the caller makes show up in memory at once,
        // but reach the registry only through updateEntry.
        return se;
    }
    
    /**
     * Writes to the registry. The in-memory entry for this scope is dropped, so the next
     * getEntry reads the saved settings back from the registry.
     */
    public synchronized void updateEntry(CacheScope aScope, SocialMediaSharingSettings aSettings)
        throws ZXObjectStoreException
    {
        LUIReg registry = LUIMain.getRegistry();
        
        registry.put(
            aScope.isGroupScope() ? LUIReg.Key.SOCIAL_MEDIA_SHARING_SETTINGS.subkeyForGroup() : LUIReg.Key.SOCIAL_MEDIA_SHARING_SETTINGS.subkeyForSingle(),
            LUIReg.Entry.make(aScope.getScopeID()), aSettings
        );

        //drop the cached settings so they are reloaded from registry
        mEntries.remove(aScope);
    }
    
    /**
     * After deletion, a later getEntry for this scope finds nothing in the registry and builds
     * fresh defaults.
     */
    public synchronized void deleteEntry(CacheScope aScope)
        throws ZXObjectStoreException
    {
        LUIReg registry = LUIMain.getRegistry();
        
        registry.delete(
            aScope.isGroupScope() ? LUIReg.Key.SOCIAL_MEDIA_SHARING_SETTINGS.subkeyForGroup() : LUIReg.Key.SOCIAL_MEDIA_SHARING_SETTINGS.subkeyForSingle(),
            LUIReg.Entry.make(aScope.getScopeID())
        );

        //drop the cached settings as well
        mEntries.remove(aScope);
    }

}
