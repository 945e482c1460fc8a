/*
 * Edits the auto-archive age, which is stored as a string in the hub registry under the key from
 * getRegKeyForCurrentFormState(). readFromRegistry loads the age, validate checks the submitted
 * field, and storeInRegistry reads the old value from the main registry but sends changes through
 * a registry proxy. getDefaultArchiveAgeText describes the application-level age that other levels
 * fall back on.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SectionAutoArchiveSettingsForm extends SettingsSectionBaseForm
{
    private String mAutoArchiveThreshold;

    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        mAutoArchiveThreshold = (String) new HUBReg(RegistryHub.getMainRegistry()).get(getRegKeyForCurrentFormState(), HUBReg.Entry.AUTO_ARCHIVE_AGE);
        if (mAutoArchiveThreshold == null) {
            // After a read the field is never null, so validate and storeInRegistry can call
            // String methods on it.
            mAutoArchiveThreshold = "";
        }
    }

    @Override
    public void validate(ActionErrors errors, ActionMapping mapping, HttpServletRequest request) {
        try {
            // An empty field passes. Otherwise the text must parse to an int of zero or more, so
            // "30" passes while "-3" and "abc" fail.
            if (!mAutoArchiveThreshold.isEmpty() && Integer.parseInt(mAutoArchiveThreshold) < 0) {
                // Sends negative numbers to the same catch block as unparsable text, so both get
                // the same error reporting.
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            errors.add("errors", new ActionError("plugin/LUI19/include/autoArchiveSettings.err.invalidAge"));
            errors.add("mAutoArchive.mAutoArchiveThreshold", new ActionError("plugin/LUI19/app.err.fieldMarker"));
        }
    }

    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
        // work only for existing groups or applications- level or for user level,
        // if the group is not found then we simply return OK without any errors
        if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null) {
            // A group-level edit for a group the user list does not know writes nothing and
            // reports no error.
            return;
        }

        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        HUBReg proxyReg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
        HUBReg.Key regKey = getRegKeyForCurrentFormState();

        // This is null when nothing is stored. Empty input then deletes only an existing entry,
        // and non-empty input is written only when it differs.
        String oldAutoArchiveThreshold = (String) reg.get(regKey, HUBReg.Entry.AUTO_ARCHIVE_AGE);

        // Trimming first makes " 30 " equal to a stored "30", so no write happens.
        mAutoArchiveThreshold = mAutoArchiveThreshold.trim();

        // remove the entry when the field has been cleared,
        // store it when it differs from the stored value
        if (mAutoArchiveThreshold.isEmpty() && oldAutoArchiveThreshold != null) {
            // undefine
            proxyReg.delete(regKey, HUBReg.Entry.AUTO_ARCHIVE_AGE);
        } else if (!mAutoArchiveThreshold.isEmpty() && !mAutoArchiveThreshold.equals(oldAutoArchiveThreshold)) {
            // save
            proxyReg.put(regKey, HUBReg.Entry.AUTO_ARCHIVE_AGE, mAutoArchiveThreshold);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // public method for the JSP page to get the text describing the inherited default age.

    public String getDefaultArchiveAgeText(ResourceBundle bundle) throws ZXObjectStoreException, ZXRemoteException {
        if (mUserSeqNo == null && mGroup == null) {
            // running at application level
            return bundle.getString("plugin/LUI19/include/autoArchiveSettings.msg.noAgeDefault");
        } else {
            HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
            String defaultAge = (String) reg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.AUTO_ARCHIVE_AGE);
            // A missing value and the exact string "0" both mean no default. Any other stored
            // value, such as "30", fills the positive-age message.
            if (defaultAge == null || "0".equals(defaultAge)) {
                return bundle.getString("plugin/LUI19/include/autoArchiveSettings.msg.noAgeDefault");
            } else {
                return Util.format(bundle, "plugin/LUI19/include/autoArchiveSettings.msg.positiveAgeDefault", new Object[]{defaultAge});
            }
        }
    }

    public String getmAutoArchiveThreshold() {
        return mAutoArchiveThreshold;
    }

    public void setmAutoArchiveThreshold(String mAutoArchiveThreshold) {
        this.mAutoArchiveThreshold = mAutoArchiveThreshold;
    }

}
