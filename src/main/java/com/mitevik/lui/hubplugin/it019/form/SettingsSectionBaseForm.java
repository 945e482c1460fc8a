package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.HUBReg;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * One section of a settings page, bound to the HUB registry at one of three levels: the
 * application default (HUBReg.Key.APPLICATION), a group (HUBReg.Key.GROUP + group id) or a user
 * (HUBReg.Key.USER + seq no). A setting missing at a level inherits the value of the level above
 * (user, then the user's group, then the application); storing "inherit" deletes the entry at the
 * form's level.
 */
public abstract class SettingsSectionBaseForm extends ActionForm implements SettingsSection {

    /**
     * Choice for a boolean setting that may also inherit from the level above.
     */
    public enum InheritTrueFalse {
        INHERIT,
        TRUE,
        FALSE
    }

    /**
     * The level the form reads and writes.
     */
    public enum FormState {
        APPLICATION,
        GROUP,
        USER
    }

    /** Registry domain of the LUI plug-in; its proxy ("application", "HubRegProxy") takes the writes. */
    protected String mRegDomain;

    /** Group id at group level; at user level the user's group (null for a single user). */
    protected String mGroup;

    /** User seq no at user level, null otherwise. */
    protected Integer mUserSeqNo;

    /**
     * Binds the form to the application default level.
     */
    public void initialize(String regDomain) {
        mRegDomain = regDomain;
        mGroup = null;
        mUserSeqNo = null;
    }

    /**
     * Binds the form to the given group.
     */
    public void initialize(String regDomain, String group) {
        mRegDomain = regDomain;
        mGroup = group;
        mUserSeqNo = null;
    }

    /**
     * Binds the form to the given user. The user's group is kept as well, as the level the user
     * inherits from.
     */
    public void initialize(String regDomain, int userSeqNo) {
        mRegDomain = regDomain;
        mUserSeqNo = userSeqNo;
        User user = RegistryHub.getUserList().getUser(userSeqNo);
        mGroup = user != null ? user.getmGroup() : null;
    }

    public FormState getCurrentFormState() {
        if (mUserSeqNo != null)
            return FormState.USER;
        if (mGroup != null)
            return FormState.GROUP;
        return FormState.APPLICATION;
    }

    /**
     * Returns the registry key of the form's level.
     */
    public HUBReg.Key getRegKeyForCurrentFormState() {
        switch (getCurrentFormState()) {
            case USER:
                return HUBReg.Key.USER.subkey(mUserSeqNo);
            case GROUP:
                return HUBReg.Key.GROUP.subkey(mGroup);
            default:
                return HUBReg.Key.APPLICATION;
        }
    }

    public boolean isForGroupLevel() {
        return getCurrentFormState() == FormState.GROUP;
    }

    public boolean isForDefaultApplicationLevel() {
        return getCurrentFormState() == FormState.APPLICATION;
    }

    /**
     * Loads the section's values for the form's level from the main HUB registry.
     */
    public abstract void readFromRegistry()
        throws ZXObjectStoreException, ZXRemoteException, InternalServerException;

    @Override
    public abstract void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException, InternalServerException, UserDataActionException;

    /**
     * Adds the section's input errors to the page's errors; a section without checks adds none.
     */
    public void validate(ActionErrors errors, ActionMapping mapping, HttpServletRequest request)
        throws InternalServerException, ActionException {
    }

    @Override
    public void doAfterStoreInRegistry(ActionMapping mapping)
        throws ActionException, InternalServerException {
    }

    /**
     * Called for a submit that stays on the page; nothing to do by default.
     */
    public void doAfterFormSubmit()
        throws ZXObjectStoreException, ZXRemoteException {
    }
}
