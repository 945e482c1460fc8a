package com.mitevik.hub.hubplugin.it004.form;

import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.backup.BackupSchedule;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.MitevikProperties;

import java.io.File;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * General settings for HUB engines
 */
public class ApplicationGeneralSettingsForm extends ActionForm {
    public static final String NAME = "hub4AppGeneralSettingsForm";

    private String mBackupTime;
    private String mAfterBackupSuccessCommand;
    private String mAfterBackupErrorCommand;
    private String mAfterBackupWorkFolder;
    private String mBackupFolder;
    private int mOldBackupsToKeep;

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // validate the fields user entered

        ActionErrors errors = new ActionErrors();

        if (mOldBackupsToKeep < 0) {
            errors.add("errors", new ActionError("plugin/HUB4/applicationGeneral.err.wrongBackupsToKeep"));
        }

        mBackupTime = mBackupTime.trim();
        mAfterBackupSuccessCommand = mAfterBackupSuccessCommand.trim();
        mAfterBackupErrorCommand = mAfterBackupErrorCommand.trim();
        mAfterBackupWorkFolder = mAfterBackupWorkFolder.trim();
        mBackupFolder = mBackupFolder.trim();

        // backup time is in correct form?

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            sdf.parse(mBackupTime);
        } catch (ParseException px) {
            errors.add("errors", new ActionError("plugin/HUB4/applicationGeneral.err.wrongBackupTime"));
        }


        if (errors.size() > 0) {
            // header and footer
            errors.add("header", new ActionError("plugin/HUB4/app.err.header"));
            errors.add("footer", new ActionError("plugin/HUB4/app.err.footer"));
        }

        return errors;
    }

    public String getmBackupTime() {
        return mBackupTime;
    }

    public void setmBackupTime(String mBackupTime) {
        this.mBackupTime = mBackupTime;
    }

    public String getmAfterBackupSuccessCommand() {
        return mAfterBackupSuccessCommand;
    }

    public void setmAfterBackupSuccessCommand(String mAfterBackupSuccessCommand) {
        this.mAfterBackupSuccessCommand = mAfterBackupSuccessCommand;
    }

    public String getmAfterBackupErrorCommand() {
        return mAfterBackupErrorCommand;
    }

    public void setmAfterBackupErrorCommand(String mAfterBackupErrorCommand) {
        this.mAfterBackupErrorCommand = mAfterBackupErrorCommand;
    }

    public String getmAfterBackupWorkFolder() {
        return mAfterBackupWorkFolder;
    }

    public void setmAfterBackupWorkFolder(String mAfterBackupWorkFolder) {
        this.mAfterBackupWorkFolder = mAfterBackupWorkFolder;
    }

    public String getmBackupFolder() {
        return mBackupFolder;
    }

    public void setmBackupFolder(String mBackupFolder) {
        this.mBackupFolder = mBackupFolder;
    }

    public int getmOldBackupsToKeep() {
        return mOldBackupsToKeep;
    }

    public void setmOldBackupsToKeep(int mOldBackupsToKeep) {
        this.mOldBackupsToKeep = mOldBackupsToKeep;
    }

    public void readDataFromRegistry(String domain) throws ZXObjectStoreException {
        MainRegistry registry = RegistryHub.getMainRegistry();

        mBackupFolder = (String) registry.get(domain, "application", "BackupBaseFolder");
        if (mBackupFolder == null) {
            mBackupFolder = "";
        }

        mAfterBackupSuccessCommand = (String) registry.get(domain, "application", "BackupSuccessCmd");
        if (mAfterBackupSuccessCommand == null) {
            mAfterBackupSuccessCommand = "";
        }

        mAfterBackupErrorCommand = (String) registry.get(domain, "application", "BackupErrorCmd");
        if (mAfterBackupErrorCommand == null) {
            mAfterBackupErrorCommand = "";
        }

        mAfterBackupWorkFolder = (String) registry.get(domain, "application", "BackupAfterWork");
        if (mAfterBackupWorkFolder == null) {
            mAfterBackupWorkFolder = "";
        }

        mBackupTime = (String) registry.get(domain, "application", "BackupTime");
        if (mBackupTime == null) {
            mBackupTime = "00:00";
        }

        Integer obtk = (Integer) registry.get(domain, "application", "OldBackupsToKeep");
        mOldBackupsToKeep = obtk != null ? obtk.intValue() : 7;

    }

    public void storeDataInRegistry(String domain) throws ZXObjectStoreException {
        // store data
        MainRegistry registry = RegistryHub.getMainRegistry();

        // BACKUP
        String originalBackupTime = (String) registry.get(domain, "application", "BackupTime");

        if ((originalBackupTime == null && mBackupTime != null) ||
            (originalBackupTime != null && !originalBackupTime.equals(mBackupTime))) {

            registry.put(domain, "application", "BackupTime", mBackupTime);

            try {
                RegistryHub.getBackupMaster().setBackupSchedule(new BackupSchedule(
                    mBackupTime,
                    15 * 60 * 1000,
                    3,
                    45 * 60 * 1000
                ));
            } catch (ParseException pex) {
                // ignore
            }

        }

        String originalSuccessCommand = (String) registry.get(domain, "application", "BackupSuccessCmd");
        if (mAfterBackupSuccessCommand.isEmpty() && originalSuccessCommand != null) {
            registry.delete(domain, "application", "BackupSuccessCmd");
            RegistryHub.getBackupMaster().setAfterSuccessCommand(null);
        } else if (!mAfterBackupSuccessCommand.isEmpty() && !mAfterBackupSuccessCommand.equals(originalSuccessCommand)) {
            registry.put(domain, "application", "BackupSuccessCmd", mAfterBackupSuccessCommand);
            RegistryHub.getBackupMaster().setAfterSuccessCommand(mAfterBackupSuccessCommand);
        }

        String originalErrorCommand = (String) registry.get(domain, "application", "BackupErrorCmd");
        if (mAfterBackupErrorCommand.isEmpty() && originalErrorCommand != null) {
            registry.delete(domain, "application", "BackupErrorCmd");
            RegistryHub.getBackupMaster().setAfterErrorCommand(null);
        } else if (!mAfterBackupErrorCommand.isEmpty() && !mAfterBackupErrorCommand.equals(originalErrorCommand)) {
            registry.put(domain, "application", "BackupErrorCmd", mAfterBackupErrorCommand);
            RegistryHub.getBackupMaster().setAfterErrorCommand(mAfterBackupErrorCommand);
        }

        String originalWorkFolder = (String) registry.get(domain, "application", "BackupAfterWork");
        if (mAfterBackupWorkFolder.isEmpty() && originalWorkFolder != null) {
            registry.delete(domain, "application", "BackupAfterWork");
            RegistryHub.getBackupMaster().setAfterWorkFolder(null);
        } else if (!mAfterBackupWorkFolder.isEmpty() && !mAfterBackupWorkFolder.equals(originalWorkFolder)) {
            registry.put(domain, "application", "BackupAfterWork", mAfterBackupWorkFolder);
            RegistryHub.getBackupMaster().setAfterWorkFolder(mAfterBackupWorkFolder);
        }

        // get original backup folder
        String originalBackupFolder = (String) registry.get(domain, "application", "BackupBaseFolder");
        if ((originalBackupFolder == null && mBackupFolder != null && !mBackupFolder.isEmpty()) ||
            (originalBackupFolder != null && !originalBackupFolder.equals(mBackupFolder))) {
            // folder has been changed; set it in registry

            String shownPath;

            if (!mBackupFolder.isEmpty()) {
                registry.put(domain, "application", "BackupBaseFolder", mBackupFolder);
                shownPath = mBackupFolder;
            } else {
                registry.delete(domain, "application", "BackupBaseFolder");
                shownPath = "backup";
            }

            // let's set the folder - we have to calculate absolute path first

            File f = new File(shownPath);
            String path;
            if (f.isAbsolute()) {
                path = f.getAbsolutePath();
            } else {
                path = RegistryHub.getHome().getAbsolutePath() + File.separator + shownPath;
            }

            synchronized (RegistryHub.getBackupSlave()) {
                RegistryHub.getBackupSlave().setBackupFolder(new File(path));
            }

            RegistryHub.sLogger.log("Backup folder changed to: " + path);


        }

        Integer oldBackupsToKeep = mOldBackupsToKeep;
        Integer originalOldBackupsToKeep = (Integer) registry.get(domain, "application", "OldBackupsToKeep");
        if (originalOldBackupsToKeep == null || !originalOldBackupsToKeep.equals(oldBackupsToKeep)) {
            // store it in this domain
            registry.put(domain, "application", "OldBackupsToKeep", oldBackupsToKeep);

            // propagate to the other components

            for (MitevikProperties plugin : SessionAwarePluginServlet.getPlugins()) {
                String registryDomain = plugin.getIniString("RegistryDomain", "");
                try {
                    if(registryDomain.equals(domain)){
                        continue;
                    }
                    RegistryHub.getRegistryProxy(
                        registryDomain,
                        plugin.getIniString("RegistryProxyKey", ""),
                        plugin.getIniString("RegistryProxyEntry", ""))
                        .put(registryDomain, "application", "OldBackupsToKeep", oldBackupsToKeep);

                } catch (RemoteException | ZXRemoteException ex) {
                    RegistryHub.sLogger.log("Could not set old backup to keep for component " + plugin.getIniString("DisplayName", "") + ". This might be because the component is not running. Exception was: " + ex);
                }
            }

            RegistryHub.getBackupSlave().setOldBackupsToKeep(mOldBackupsToKeep);

            RegistryHub.sLogger.log("Old backup to keep changed to: " + mOldBackupsToKeep);

        }
    }

}
