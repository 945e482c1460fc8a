/*
 * Keeps the LUI application's registry in step with its running state. Writes and deletes go
 * through RegistryProxy first, under this object's monitor and a LUIMain.GATEKEEPER pass; the
 * changed entry then updates live parts such as the backup folder, upload limits, send queue, UI
 * lock, statistics collector and e-mail notification. The plugin callbacks walk cached list
 * containers scope by scope when LISTSERV connection settings change, collect per-container
 * problems, write interface links once per host, and log the problems. One-time passwords are kept
 * in a static map shared by every instance and guarded by locking that map.
 */
package com.mitevik.lui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.RegistryProxy;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.res.RefreshableSubsResources;
import com.mitevik.lui.hubplugin.it019.model.HUBPluginCallbackForLUI;
import com.mitevik.lui.hubplugin.it019.model.ZSuppressionList;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.servlet.LUIActionServlet;
import com.mitevik.lui.servlet.LuiFileUploadInterceptor;

import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Registry proxy whose overrides react to changed settings only after the base class has stored or
 * removed the entry, so a failed store never triggers a reaction.
 */
public class HUBRegistryProxy
    extends RegistryProxy
    implements HUBPluginCallbackForLUI
{

    /**
     * Maps each issued one-time password to the admin sequence number it was made for. Every
     * access synchronizes on this map, and the map is created in the static block below.
     */
    private static final TreeMap<String, Integer> DISPOSABLE_PASSWORDS;
    /**
     * Counter appended to each token so two passwords differ even if the random tokens repeat; it
     * is read and incremented only while holding the DISPOSABLE_PASSWORDS lock.
     */
    private static int sDisposablePasswordIndex;

    public HUBRegistryProxy(String app, int listenPort, RemoteRegistry reg, String realm)
        throws RemoteException, ZXObjectStoreException, ZXRemoteException
    {
        // The hub address is the configured host plus RMI port, built before the object exists, so
        // it comes from a static helper.
        super(app, listenPort, reg, realm, determineHubHostAndRMIPort(), "hub.reg.main", LUIMain.getSSLFactoryProvider());
        // Publishes this proxy's RMI URL, e.g. host lui1, port 1099 and app "lui" give
        // "//lui1:1099/lui". The call dispatches to this class's put override, so it also enters
        // the gatekeeper and goes through the change logging.
        put("LUI", "application", "HubRegProxy", "//" + LUIMain.getHostName() + ":" + listenPort + "/" + app);
    }

    private static String determineHubHostAndRMIPort()
    {
        // Falls back to "localhost" when the ini has no hub host, e.g. with RMI port 1099 the
        // result is "localhost:1099".
        return LUIMain.sIniValues.getIniString(LUIIni.Entry.REGISTRY_HUB_HOST, "localhost") + ":" + LUIMain.determineHubRMIPort();
    }

    /**
     * Stores the value through the base proxy and then applies it. Because super.put runs first,
     * an exception there skips every reaction and leaves the running state unchanged.
     */
    public synchronized void put(String domain, String key, String name, Serializable value)
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
            (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
        {
            super.put(domain, key, name, value);
            // Reactions run while holding the shared LUIMain.STARTUP_SYNC monitor, so they do not
            // interleave with other code that synchronizes on it.
            synchronized (LUIMain.STARTUP_SYNC)
            {
                // Application-wide entries are handled here, the adminNotify key below, and every
                // other key falls to the per-key password and logging branches.
                if (key.equals(HUBReg.Key.APPLICATION.mName))
                {
                    // The value must be an Integer for this entry. The branch is skipped when no
                    // backup slave exists, so the setting is stored but not applied.
                    if (name.equals("OldBackupsToKeep") && LUIMain.getBackupSlave() != null)
                    {
                        LUIMain.getBackupSlave().setOldBackupsToKeep(((Integer) value).intValue());
                        LUIMain.sLogger.log("Old backups to keep changed to: " + value);
                    }else
                    if (name.equals(HUBReg.Entry.BACKUP_FOLDER.mName) && LUIMain.getBackupSlave() != null)
                    {
                        // A relative folder is resolved against the LUI home, e.g. "bk" with home
                        // /opt/lui becomes /opt/lui/bk; an absolute folder is kept as given.
                        File folder = new File((String) value);
                        String folderSpec;
                        if (folder.isAbsolute())
                        {
                            folderSpec = folder.getAbsolutePath();
                        } else
                        {
                            folderSpec = LUIMain.getHome().getAbsolutePath() + File.separator + value;
                        }
                        // Switching the folder while holding the backup slave's monitor keeps it
                        // from changing in the middle of any code that locks the same object.
                        synchronized (LUIMain.getBackupSlave())
                        {
                            LUIMain.getBackupSlave().setBackupFolder(new File(folderSpec));
                        }
                        LUIMain.sLogger.log("Backup folder changed to: " + folderSpec);
                    } else
                    if (name.equals(HUBReg.Entry.LISTSERV_CLIENT_PASSWORD.mName))
                    {
                        // Password entries are logged without their value.
                        LUIMain.sLogger.log("Default LISTSERV client password changed successfully");
                    } else
                    if (name.equals(HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD.mName))
                    {
                        LUIMain.sLogger.log("Default LISTSERV postmaster password changed successfully");
                    } else
                    if (name.equals(HUBReg.Entry.BOUNCE_CLIENT_PASSWORD.mName))
                    {
                        LUIMain.sLogger.log("Default LISTSERV bounce client password changed successfully");
                    } else
                    if (name.equals(HUBReg.Entry.QUEUE_DISABLED.mName) && LUIMain.getSendQueue() != null)
                    {
                        // Applied only when a send queue exists; the value must be a Boolean.
                        LUIMain.getSendQueue().setmDisabled(((Boolean) value).booleanValue());
                    } else
                    if (name.equals(HUBReg.Entry.UI_LOCK.mName))
                    {
                        LUIMain.setUILock(((Boolean) value).booleanValue());
                    } else
                    if (name.equals(HUBReg.Entry.ADMIN_INFO_MESSAGE.mName))
                    {
                        // Any newly written admin info message makes the message visible; deleting
                        // the entry hides it again.
                        LUIMain.setAdminInfoVisible(true);
                        LUIMain.sLogger.log("New value for " + name + ": " + value);
                    } else
                    if (name.equals(HUBReg.Entry.MAX_UPLOAD_SIZE.mName))
                    {
                        LUIMain.sLogger.log("Maximum file upload size changed to: " + value);
                        // The servlet and the upload interceptor get the same size string so both
                        // enforce one limit; deleting the entry resets both to "50M".
                        LUIActionServlet.getThis().setMaxFileSize((String) value);
                        LuiFileUploadInterceptor.setMaxFileSize((String) value);
                    } else
                    if (name.equals(HUBReg.Entry.UNLOCK_LOCKED_ACCOUNTS.mName))
                    {
                        LUIMain.sLogger.log("Unlocking all locked accounts");
                        // The written value is ignored; any write to this entry resets the stored
                        // login-attempt info of user and group accounts.
                        LUIMain.getUserAndGroupLoginAttemptManager().initLoginAttemptInfo();
                    } else
                    if (name.equals(HUBReg.Entry.UNLOCK_LOCKED_USER_DATABASES.mName))
                    {
                        LUIMain.sLogger.log("Unlocking all locked user databases");
                        // As above, any write resets the login-attempt info of user databases
                        // regardless of the value.
                        LUIMain.getUserDatabaseLoginAttemptManager().initLoginAttemptInfo();
                    } else
                    if (name.equals(HUBReg.Entry.REFRESH_SUBSCRIBER_RESOURCES.mName))
                    {
                        LUIMain.sLogger.log("Refreshing subscriber resources for all datasets");
                        // The global locale list and format cache are refreshed first, then each
                        // cached container's bundle.
                        RefreshableSubsResources.refreshSupportedLocalesAndClearFormatCache();
                        // The cache iterator can throw IteratorException; it is caught below, so
                        // containers handled before the failure keep their refreshed state and the
                        // rest are skipped.
                        ExceptionAwareIterator cacheIt = LUIMain.getListContainerCache().getEntryList();
                        try
                        {
                            // Tracks locales already refreshed so each shared bundle is refreshed
                            // only once. E.g. containers with locales en, de, en lead to two
                            // refresh calls, while all three containers still reset their page
                            // block content.
                            Vector<Locale> refreshedLocales = new Vector();
                            // A plain loop over hasNext, written as an endless loop that breaks
                            // when the iterator is exhausted.
                            do
                            {
                                if (!cacheIt.hasNext())
                                {
                                    break;
                                }
                                ListContainer container = (ListContainer) ((CacheBase.EntryInfo) cacheIt.next()).mEntry;
                                ResourceBundle subsRes = HostedUtil.getSubscriberPageBundle(container);
                                // Containers whose bundle is not refreshable are skipped entirely,
                                // including the page block reset.
                                if (subsRes instanceof RefreshableSubsResources)
                                {
                                    Locale locale = subsRes.getLocale();
                                    if (!refreshedLocales.contains(locale))
                                    {
                                        ((RefreshableSubsResources) subsRes).refresh();
                                        refreshedLocales.add(locale);
                                    }
                                    container.resetPageBlockContent();
                                }
                            } while (true);
                        }
                        catch (com.mitevik.lib.util.ExceptionAwareIterator.IteratorException e)
                        {
                            // The failure is logged and notified but not thrown, so put still
                            // returns normally after the value was stored.
                            LUIMain.sLogger.logAndNotify("Unable to refresh subscriber resources: " + Util.getStackTrace(e));
                        }
                    } else
                    if (name.equals(HUBReg.Entry.SYSTEM_STATISTICS_UPDATE_TIME.mName))
                    {
                        SystemStatisticsCollector ssc = LUIMain.getSystemStatisticsCollector();
                        // Without a statistics collector the new time is stored but neither
                        // applied nor logged.
                        if (null != ssc)
                        {
                            LUIMain.sLogger.log("New update time for system statistics: " + value);
                            ssc.setUpdateTime((String) value);
                        }
                    } else
                    if (name.equals(HUBReg.Entry.SYSTEM_STATISTICS_UPDATE_MAIL_ENABLED.mName))
                    {
                        SystemStatisticsCollector ssc = LUIMain.getSystemStatisticsCollector();
                        if (null != ssc)
                        {
                            // The value must be a Boolean; both states are logged before being
                            // handed to the collector.
                            if (((Boolean) value).booleanValue())
                            {
                                LUIMain.sLogger.log("System statistics update email notifications have been enabled, emails will be send if administrative email notifications are enabled");
                            } else
                            {
                                LUIMain.sLogger.log("System statistics update email notifications have been disabled");
                            }
                            ssc.setUpdateMailEnabled(((Boolean) value).booleanValue());
                        }
                    } else
                    if (name.equals(HUBReg.Entry.LUI_ACCESS_URL_ADMIN.mName) || name.equals(HUBReg.Entry.LUI_ACCESS_URL.mName))
                    {
                        // Either access URL change recomputes the server context URL. It is stored
                        // through super.put, which avoids re-entering this override, so there is
                        // no second round of reactions or logging.
                        super.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.SERVER_CONTEXT_URL.mName, LUIMain.getServerContext(null));
                    } else
                    {
                        // Any other application entry is only logged, value included.
                        LUIMain.sLogger.log("New value for " + name + ": " + value);
                    }
                } else
                if (key.equals("adminNotify"))
                {
                    // The adminNotify key uses its own names: sendTest, enabled, and anything
                    // else.
                    switch (name)
                    {
                    case "sendTest":
                        // Only a true value sends the test message; false is stored with no
                        // further effect.
                        if (((Boolean) value).booleanValue())
                        {
                            LUIMain.sLogger.logAndNotifyInformationMessage("This message is for testing that administrative e-mail notifications have been enabled correctly, there is no problem with the application!", "Test Notification");
                        }
                        break;
                    case "enabled":
                        // Notification is re-initialised for both true and false, with this proxy
                        // passed in after super.put has stored the new value, so any setting it
                        // reads back is current.
                        RegistryHub.initEMailNotify(this, "LUI", LUIMain.sLogger);
                        if (((Boolean) value).booleanValue())
                        {
                            LUIMain.sLogger.log("Administrative e-mail notifications have been enabled");
                        } else
                        {
                            LUIMain.sLogger.log("Administrative e-mail notifications have been disabled");
                        }
                        break;
                    default:
                        LUIMain.sLogger.log("New value for e-mail notification setting " + name + ": " + value);
                        break;
                    }
                } else
                if (name.equals(HUBReg.Entry.LISTSERV_CLIENT_PASSWORD.mName))
                {
                    LUIMain.sLogger.log("LISTSERV client password for key " + key + " changed successfully");
                } else
                if (name.equals(HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD.mName))
                {
                    LUIMain.sLogger.log("LISTSERV postmaster password for key " + key + " changed successfully");
                } else
                if (name.equals(HUBReg.Entry.BOUNCE_CLIENT_PASSWORD.mName))
                {
                    LUIMain.sLogger.log("LISTSERV bounce client password for key " + key + " changed successfully");
                } else
                if (HUBReg.Key.INTERFACE_LINKS.isParentOf(key) && name.equals(HUBReg.Entry.INTERFACE_LINK_PASSWORD.mName))
                {
                    LUIMain.sLogger.log("New value for domain " + domain + ", key " + key + ", name " + name);
                } else
                if (name.equals(HUBReg.Entry.JOB_DATA_EXPORT_ACTION_TOKEN.mName))
                {
                    // The export token itself is not logged, only the key it was set for.
                    LUIMain.sLogger.log("Job data export token " + key + " set successfully");
                } else
                {
                    // Every remaining entry is logged with its full location and value.
                    LUIMain.sLogger.log("New value for domain " + domain + ", key " + key + ", name " + name + ": " + value);
                }
            }
        }
    }

    /**
     * Removes a whole key with the same locking and gatekeeper pass as put, but with no follow-up
     * reaction.
     */
    public synchronized void delete(String domain, String key)
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
            (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
        {
            super.delete(domain, key);
        }
    }

    /**
     * Removes a whole domain under the same locking and gatekeeper pass, with no follow-up
     * reaction.
     */
    public synchronized void deleteDomain(String domain)
        throws RemoteException, ZXObjectStoreException, ZXRemoteException
    {
        try
            (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
        {
            super.deleteDomain(domain);
        }
    }

    /**
     * Removes one entry and, for application entries, restores the built-in default in the running
     * state. Unlike put, this runs without the STARTUP_SYNC monitor.
     */
    public synchronized void delete(String domain, String key, String name)
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
            (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
        {
            super.delete(domain, key, name);
            if (key.equals(HUBReg.Key.APPLICATION.mName))
            {
                if (name.equals(HUBReg.Entry.BACKUP_FOLDER.mName) && LUIMain.getBackupSlave() != null)
                {
                    // The default backup folder is "backup" under the LUI home, e.g.
                    // /opt/lui/backup.
                    String folderSpec = LUIMain.getHome().getAbsolutePath() + File.separator + "backup";
                    synchronized (LUIMain.getBackupSlave())
                    {
                        LUIMain.getBackupSlave().setBackupFolder(new File(folderSpec));
                    }
                    LUIMain.sLogger.log("Backup folder reset to default value: " + folderSpec);
                } else
                if (name.equals(HUBReg.Entry.MAX_UPLOAD_SIZE.mName))
                {
                    LUIMain.sLogger.log("Maximum file upload size reset to default");
                    // "50M" is the default limit, applied to both the servlet and the interceptor,
                    // matching how put sets them together.
                    LUIActionServlet.getThis().setMaxFileSize("50M");
                    LuiFileUploadInterceptor.setMaxFileSize("50M");
                } else
                if (name.equals(HUBReg.Entry.LUI_ACCESS_URL_ADMIN.mName) || name.equals(HUBReg.Entry.LUI_ACCESS_URL.mName))
                {
                    // With an access URL removed, the server context URL is recomputed and stored
                    // through super.put, so this override is not re-entered.
                    super.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.SERVER_CONTEXT_URL.mName, LUIMain.getServerContext(null));
                } else
                if (name.equals(HUBReg.Entry.ADMIN_INFO_MESSAGE.mName))
                {
                    LUIMain.setAdminInfoVisible(false);
                    LUIMain.sLogger.log("Value for " + name + " deleted");
                } else
                {
                    LUIMain.sLogger.log("Value for " + name + " deleted");
                }
            } else
            {
                // Deletions under keys other than the application key are only logged.
                LUIMain.sLogger.log("Value for domain " + domain + ", key " + key + ", name " + name + " deleted");
            }
        }
    }

    /**
     * True only when LUI is running and the UI lock, set through the UI_LOCK entry in put, is off.
     */
    public boolean isLUIRunningAndUnlocked()
    {
        return LUIMain.isRunning() && !LUIMain.isUILock();
    }

    /**
     * Called before a LISTSERV host change. Each WA-linked container in the relevant scopes is
     * updated in the cache without writing to WA, and the links are then written once for the
     * host.
     */
    public void notifyLISTSERVHostAboutToChange(Integer scopeSeqNo, String scopeName)
        throws ZXObjectStoreException
    {
        try
            (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
        {
            ListContainerCache cache = LUIMain.getListContainerCache();
            Iterator<CacheScope> scopes = getRelevantCacheScopes(scopeSeqNo, scopeName, cache);
            // The host stays null until a linked container is found; it is taken from the first
            // such container and reused for all later ones.
            String listservHost = null;
            while (scopes.hasNext())
            {
                CacheScope scope = scopes.next();
                try
                {
                    // Sequence numbers come in a fixed order, so the container that supplies the
                    // host is the first linked one in that order.
                    Iterator seqNos = cache.getEntrySeqNosOrdered(scope);
                    while (seqNos.hasNext())
                    {
                        ListContainer container = cache.getEntry(scope, (String) seqNos.next());
                        // The cache can return null for a sequence number; such entries are
                        // skipped, and so are containers not linked to WA.
                        if (container != null && container.isLinkedToWA())
                        {
                            // the host of the first linked container is used for all of them
                            if (listservHost == null)
                            {
                                listservHost = ScopeLevelListservConnector.getConnector(container.getmOwner())
                                    .getmListAdminConnection().getmConnectionInfo().mHost;
                            }
                            // Only the cache-side state changes here; the single WA write happens
                            // after every scope has been walked.
                            ListContainerCache.setContainerLinkedToWaWithoutWritingToWa(listservHost, container, false);
                        }
                    }
                }
                catch (InternalServerException e)
                {
                    // An internal error aborts the whole walk, and containers already handled keep
                    // their updated cache state.
                    throw new ZXObjectStoreException("Severe system error encountered when preparing for LISTSERV connection settings", e);
                }
            }
            // The WA write is skipped when no linked container was found or when no interface link
            // is defined for that host.
            if (listservHost != null && WAAccessManager.isInterfaceLinkDefined(listservHost))
            {
                try
                {
                    WAAccessManager.writeContainerLinksToWA_16_5(listservHost);
                }
                catch (ListservConnection.LISTSERVCommunicationFailedException e)
                {
                    // A communication failure is logged and notified, and the method returns
                    // normally.
                    LUIMain.sLogger.logAndNotify("There were problems preparing for the LISTSERV Connection change: " + Util.getStackTrace(e));
                }
                catch (InternalServerException e)
                {
                    throw new ZXObjectStoreException("Severe system error encountered when preparing for LISTSERV connection settings", e);
                }
            }
        }
    }

    /**
     * Called after the LISTSERV connection settings changed. Each cached container in the relevant
     * scopes is told about the change, and any problems it reports are collected per scope and
     * logged once at the end.
     */
    public void notifyLISTSERVConnectionSettingsChanged(Integer scopeSeqNo, String scopeName, boolean updateWaLinks)
        throws ZXObjectStoreException
    {
        try
            (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
        {
            ListContainerCache cache = LUIMain.getListContainerCache();
            Iterator<CacheScope> scopes = getRelevantCacheScopes(scopeSeqNo, scopeName, cache);
            String listservHost = null;
            // The per-scope and per-container tables are created lazily, so null means no problems
            // and logScopeProblems then writes nothing.
            Hashtable<CacheScope, Hashtable<ListContainer, ZContainerProblems>> scopeProblems = null;
            while (scopes.hasNext())
            {
                CacheScope scope = scopes.next();
                Hashtable<ListContainer, ZContainerProblems> containerProblems = null;
                try
                {
                    Iterator seqNos = cache.getEntrySeqNosOrdered(scope);
                    while (seqNos.hasNext())
                    {
                        ListContainer container = cache.getEntry(scope, (String) seqNos.next());
                        if (container != null)
                        {
                            // The host is resolved only when WA links are to be updated. Otherwise
                            // it stays null, is passed as null to every container, and the WA
                            // write below is skipped.
                            if (updateWaLinks && listservHost == null)
                            {
                                listservHost = ScopeLevelListservConnector.getConnector(container.getmOwner())
                                    .getmListAdminConnection().getmConnectionInfo().mHost;
                            }
                            // A null result means the container reported no problem.
                            ZContainerProblems problems = container.notifyAboutChangedLISTSERVConnection(scope, listservHost);
                            if (problems != null)
                            {
                                if (containerProblems == null)
                                {
                                    containerProblems = new Hashtable<>();
                                }
                                containerProblems.put(container, problems);
                            }
                        }
                    }
                }
                catch (InternalServerException e)
                {
                    // An internal error aborts the walk, and problems collected so far are not
                    // logged.
                    throw new ZXObjectStoreException("Severe system error encountered when applying LISTSERV connection settings", e);
                }
                if (containerProblems != null)
                {
                    if (scopeProblems == null)
                    {
                        scopeProblems = new Hashtable<>();
                    }
                    scopeProblems.put(scope, containerProblems);
                }
            }
            // The links are written once for the host taken from the first container, after all
            // scopes have been notified.
            if (listservHost != null && WAAccessManager.isInterfaceLinkDefined(listservHost))
            {
                try
                {
                    WAAccessManager.writeContainerLinksToWA_16_5(listservHost);
                }
                catch (ListservConnection.LISTSERVCommunicationFailedException e)
                {
                    LUIMain.sLogger.logAndNotify("There were problems applying the LISTSERV Connection change: " + Util.getStackTrace(e));
                }
                catch (InternalServerException e)
                {
                    throw new ZXObjectStoreException("Severe system error encountered when applying LISTSERV connection settings", e);
                }
            }
            // Problems are logged after the WA write, so a communication failure there produces
            // its own notification first.
            logScopeProblems(scopeProblems, "There were problems applying the LISTSERV Connection change:\r\n");
        }
    }

    /**
     * Builds one message with a line per failing container or list and sends it with logAndNotify.
     * Hashtable iteration has no defined order, so the order of the lines is not fixed. E.g.
     * dataset Sales (12) with list News (3) gives "Dataset Sales, List News (12.3): " followed by
     * the problem.
     */
    private void logScopeProblems(Hashtable<CacheScope, Hashtable<ListContainer, ZContainerProblems>> scopeProblems, String header)
    {
        if (scopeProblems != null)
        {
            StringBuilder msg = new StringBuilder();
            for (CacheScope scope : scopeProblems.keySet())
            {
                scope.appendLogMessagePart(msg);
                msg.append(":\r\n");
                Hashtable<ListContainer, ZContainerProblems> containerProblems = scopeProblems.get(scope);
                for (ListContainer container : containerProblems.keySet())
                {
                    ZContainerProblems problems = containerProblems.get(container);
                    // A container-level problem replaces the list lines for that container. A
                    // problem built with the String constructor has a null list table, and the
                    // continue keeps it from being read.
                    if (problems.mContainerLevelProblem != null)
                    {
                        msg.append("Dataset ").append(container.getmName());
                        msg.append(" (").append(container.getmSeqNo()).append("): ");
                        msg.append(problems.mContainerLevelProblem).append("\r\n");
                        continue;
                    }
                    for (HostedListBase list : problems.mListLevelProblems.keySet())
                    {
                        String problem = problems.mListLevelProblems.get(list);
                        msg.append("Dataset ").append(container.getmName());
                        msg.append(", List ").append(list.getDisplayName());
                        msg.append(" (").append(container.getmSeqNo()).append('.').append(list.getmSeqNo()).append("): ");
                        msg.append(problem).append("\r\n");
                    }
                }
            }
            // A header is always put in front of the built text, and nothing is sent when there
            // were no problems at all.
            LUIMain.sLogger.logAndNotify(header + msg);
        }
    }

    /**
     * A sequence number takes priority over a name, and each yields a single scope. With both
     * null, every owner in the cache that usesDefaultListservConnection accepts is returned,
     * filtered lazily as the iterator is consumed.
     */
    private Iterator<CacheScope> getRelevantCacheScopes(Integer scopeSeqNo, String scopeName, ListContainerCache cache)
        throws ZXObjectStoreException
    {
        Iterator scopes;
        if (scopeSeqNo != null)
        {
            scopes = new OneElementIterator(new CacheScope(scopeSeqNo));
        } else
        if (scopeName != null)
        {
            scopes = new OneElementIterator(new CacheScope(scopeName));
        } else
        {
            // all owners that have no own LISTSERV connection with archives
            scopes = new FilteredIterator(cache.getOwnerList(), scope -> usesDefaultListservConnection((CacheScope) scope));
        }
        return scopes;
    }

    public void defineWAInterfaceLink(String linkName, String host, String user, String port, String password, boolean force)
        throws ZXObjectStoreException, ListservConnection.NoListservDefinedException,
        ListservConnection.ListservIOException, ListservConnection.BadListservPasswordException,
        ListservConnection.BadListservCommandException,
        ListservConnection.WATemplateAlreadyDefinedByOtherInstanceException, InternalServerException,
        ListservConnection.MissingListservPasswordException, ListservConnection.MissingPostmasterPrivilegeException
    {
        // The port arrives as a string. A non-numeric value throws NumberFormatException before
        // WAAccessManager is reached.
        WAAccessManager.defineInterfaceLink(linkName, host, user, Integer.parseInt(port), password, force);
    }

    public void doAfterEnableImportedScope(int adminSeqNo, CacheScope scope)
        throws RemoteException, ZXRemoteException
    {
        try
        {
            // Jobs for users of the re-enabled scope are rescheduled, and an internal error is
            // wrapped in ZXRemoteException for the remote caller.
            LUIMain.getUserCache().scheduleJobsAfterReEnablingScope(scope);
        }
        catch (InternalServerException e)
        {
            throw new ZXRemoteException(e);
        }
    }

    /**
     * A password is valid once, and only for the admin it was created for. E.g. a password made
     * for admin 5 fails for admin 6 and stays stored, passes for admin 5, and is then removed, so
     * a second check fails.
     */
    public boolean isValidDisposablePassword(int adminSeqNo, String password)
    {
        synchronized (DISPOSABLE_PASSWORDS)
        {
            Integer uniqueIdentifier = DISPOSABLE_PASSWORDS.get(password);
            // An unknown password or a different admin leaves the map unchanged.
            if (uniqueIdentifier == null || uniqueIdentifier.intValue() != adminSeqNo)
            {
                return false;
            }
            DISPOSABLE_PASSWORDS.remove(password);
            return true;
        }
    }

    /**
     * Creates a one-time password bound to an admin; within this class, an entry is removed only
     * by a successful isValidDisposablePassword check.
     */
    public static String createDisposablePassword(int adminSeqNo)
    {
        String password;
        synchronized (DISPOSABLE_PASSWORDS)
        {
            // E.g. token "abc" with index 7 gives "abc-7", and the next password gets index 8; the
            // increment and the put happen under the same lock.
            password = HostedUtil.createRandomToken() + "-" + sDisposablePasswordIndex++;
            DISPOSABLE_PASSWORDS.put(password, adminSeqNo);
        }
        return password;
    }

    /**
     * Looks up the suppression list sequence number for a unique name under a gatekeeper pass.
     */
    public int getNewSuppressionListSeqNoForUniqueName(String uniqueName)
        throws ZXObjectStoreException, ZXRemoteException
    {
        int result;
        try
            (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
        {
            result = LUIMain.getSuppressionListCache().getUniqueSuppressionListNameSeqNo(uniqueName, false);
        }
        catch (SuppressionListCache.DuplicateSuppressionListNameException impossible)
        {
            // The duplicate-name exception is not expected for this call with false, so it is
            // wrapped in an Error instead of being declared.
            throw new Error("can not happen", impossible);
        }
        return result;
    }

    public Vector<ZSuppressionList> getAvailableSuppressionLists()
        throws ZXObjectStoreException, ZXRemoteException
    {
        // Delegates straight to the suppression list cache and returns its result as is.
        return LUIMain.getSuppressionListCache().getAvailableSuppressionLists();
    }

    /**
     * Creates the password map once when the class loads, before any instance or static method can
     * use it.
     */
    static
    {
        DISPOSABLE_PASSWORDS = new TreeMap();
    }

    /**
     * True when the scope's LISTSERV host or TCPGUI port is missing, or when the archives flag is
     * absent or 0. E.g. host and port set with the flag 1 gives false, so the scope is left out of
     * the all-scope walk.
     */
    private boolean usesDefaultListservConnection(CacheScope scope)
    {
        HUBReg.Key hubRegKey = LUIMain.getHubRegKey(scope);
        String host = (String) get("LUI", hubRegKey.mName, HUBReg.Entry.LISTSERV_HOST.mName);
        String port = (String) get("LUI", hubRegKey.mName, HUBReg.Entry.LISTSERV_TCPGUI_PORT.mName);
        Integer useArchives = (Integer) get("LUI", hubRegKey.mName, HUBReg.Entry.USE_LISTSERV_ARCHIVES.mName);
        if (useArchives == null)
        {
            // An absent archives flag counts as 0, meaning archives are not used.
            useArchives = 0;
        }
        return host == null || port == null || useArchives.intValue() == 0;
    }

    /**
     * A container's problem report, holding either one container-level message or a table of
     * messages per list. Each constructor sets one field and leaves the other null.
     */
    public static class ZContainerProblems
    {
        /**
         * Problem text per list; null when the report was built from a container-level message.
         */
        public final Hashtable<HostedListBase, String> mListLevelProblems;
        /**
         * Problem for the whole container; null when the report holds per-list problems.
         */
        public final String mContainerLevelProblem;

        public ZContainerProblems(Hashtable<HostedListBase, String> mListLevelProblems)
        {
            this.mListLevelProblems = mListLevelProblems;
            mContainerLevelProblem = null;
        }

        public ZContainerProblems(String mContainerLevelProblem)
        {
            mListLevelProblems = null;
            this.mContainerLevelProblem = mContainerLevelProblem;
        }
    }

}
