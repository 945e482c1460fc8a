/*
 * Backs the edit form for a hosted object's public website settings. It builds the select options
 * the page shows, takes the submitted values through setters, then validates and stores them. The
 * constructor fills the maintenance-status and visibility lists once. initFromSession rebuilds the
 * password and member-area locale lists, because they depend on the current user, the link state
 * and the session's login locale. modelToView reinitialises from the session and fills the view
 * while holding the gatekeeper and both write locks. viewToModel checks the sender address first,
 * then the placeholders in the description, and applies the settings only when both checks pass.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.VisibilityState;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverCustomValuesOnly;
import com.mitevik.lui.hosted.subs.res.RefreshableSubsResources;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.res.LUIResources;

import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class EditPublicWebsiteSettingsViewData extends PublicWebsiteSettingsViewDataBase{
    /**
     * The option values are the states' toString text, which setVisibilityType_Page turns back
     * into a state with VisibilityState.valueOf, so the two must stay in step.
     */
    protected Vector<HTMLSelectOption> mVisibilityTypes;
    /**
     * Final and built once: the values "false" and "true" are the text form of the
     * closed-for-maintenance flag, with "false" listed first.
     */
    private final Vector<HTMLSelectOption> mRuntimeStatusOptions;
    /**
     * Replaced on each initFromSession call, so the member-defined choice can appear or vanish as
     * the link state changes.
     */
    private Vector<HTMLSelectOption> mPasswordOptions;
    /**
     * The first entry uses Locale.US.getCountry(), that is "US", as a marker for the default
     * locale; setMemberAreaLocale_String maps that marker back.
     */
    private Vector<HTMLSelectOption> mMemberAreaLocaleOptions;
    
    public EditPublicWebsiteSettingsViewData(ResourceBundle bundle, User currentUser, HttpSession session) {
        super(bundle, currentUser);
        mRuntimeStatusOptions = new Vector<HTMLSelectOption>();
        mRuntimeStatusOptions.add(new HTMLSelectOption("false", mBundle.getString("hosted/editPublicWebsiteSettings.msg.notClosedForMaintenance")));
        mRuntimeStatusOptions.add(new HTMLSelectOption("true", mBundle.getString("hosted/editPublicWebsiteSettings.msg.closedForMaintenance")));
        
        mVisibilityTypes = new Vector<HTMLSelectOption>();
        mVisibilityTypes.add(new HTMLSelectOption(VisibilityState.VISIBLE_TO_ALL.toString(),
                mBundle.getString("hosted/editPublicWebsiteSettings.msg.visibleToAll")));
        mVisibilityTypes.add(new HTMLSelectOption(VisibilityState.VISIBLE_TO_SUBSCRIBED_USERS_ONLY.toString(),
                mBundle.getString("hosted/editPublicWebsiteSettings.msg.visibleToSubscribedUsersOnly")));
        mVisibilityTypes.add(new HTMLSelectOption(VisibilityState.HIDDEN_FROM_ALL.toString(),
                mBundle.getString("hosted/editPublicWebsiteSettings.msg.hiddenFromAll")));
        
        // The session-dependent lists are built last, after super has been given the bundle and
        // the user that initFromSession reads.
        initFromSession(session);
    }
                                    
    /**
     * Runs from the constructor and again on every modelToView, and it creates fresh lists each
     * time rather than appending, so repeated calls leave no duplicate options.
     */
    public void initFromSession(HttpSession session) {
        super.initFromSession(session);
        
        mPasswordOptions = new Vector<HTMLSelectOption>();
        mPasswordOptions.add(new HTMLSelectOption("true", mBundle.getString("hosted/editPublicWebsiteSettings.msg.optionSystemGenerated")));
        // The member-defined option is dropped only when an interface link is defined for the user
        // and the object is also linked; if either is false, both options are offered.
        if (!WAAccessManager.isInterfaceLinkDefined(mCurrentUser) ||
                !isLinkedToWA()) {
            mPasswordOptions.add(new HTMLSelectOption("false", mBundle.getString("hosted/editPublicWebsiteSettings.msg.optionMemberDefined")));
        }
        
        mMemberAreaLocaleOptions = new Vector<HTMLSelectOption>();
        mMemberAreaLocaleOptions.add(new HTMLSelectOption(Locale.US.getCountry(),
                mBundle.getString("hosted/editPublicWebsiteSettings.label.defaultLocale")));
                                
        // Raw iterator; each element is cast to Locale in the loop below.
        Iterator supportedLocales = RefreshableSubsResources.getSupportedLocales();

        // The classes are compared by simple name only. When the bundle is LUIResources itself,
        // there is no login locale and the JVM default is used to name languages.
        if (mBundle.getClass().getSimpleName().equals(LUIResources.class.getSimpleName())) {
            // no login locale - so use the system locale
            mLocaleForLocaleDisplay = Locale.getDefault();
        } else {
            mLocaleForLocaleDisplay = LoginAction.getLocale(session);
        }

        // Each supported locale becomes one option whose value is locale.toString(). For example,
        // locale "de" with an English display locale gives the value "de" and the label "German".
        while (supportedLocales.hasNext()) {
            Locale locale = (Locale) supportedLocales.next();
            String localeDescription;
            // Every English variant (en, en_US, en_GB) gets the same bundle label instead of its
            // display name.
            if ("en".equals(locale.getLanguage())) {
                // English uses a custom label instead of the locale's display language
                localeDescription = mBundle.getString("hosted/publicWebsiteSettings.label.customEnglish");
            } else {
                localeDescription = locale.getDisplayLanguage(mLocaleForLocaleDisplay);
            }
            mMemberAreaLocaleOptions.add(new HTMLSelectOption(locale.toString(), localeDescription));
        }
    }

    public boolean isInterfaceLinksEnabled() {
        return mCurrentUser.hasUserRight(UserRightType.ADMIN_WA_INTERFACE_LINKS);
    }

    /**
     * Throws the same exceptions as the base class's modelToView, which runs inside the locks.
     */
    public void modelToView(HttpSession session) throws InternalServerException, ActionException {
        // the object of this request, not the one that the view data kept from an earlier one (null after a failed prepare)
        initFromSession(session);
        // The locks are taken on the list container first, then on the hosted object, and are held
        // while the base class copies the model into the view. Try-with-resources releases them
        // and the gatekeeper in reverse order, even if the copy throws.
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
             Sync.Lock ll1 = Sync.getWriteLock(mHostedObject.getListContainer());
             Sync.Lock ll2 = Sync.getWriteLock(mHostedObject)) {
            super.modelToView(session);
        }
    }
    
    /**
     * Assumes the setters have already stored the submitted values. It returns all errors found;
     * an empty result means the settings were applied.
     */
    public ActionErrors viewToModel(HttpServletRequest req) throws InternalServerException {
        ActionErrors errors = new ActionErrors();
        // A sender address is required only for a ListContainer that is not hidden from all. For
        // example, a visible container with an empty address gets the "missing" error, and a
        // hidden one skips the check. Each failure adds two errors: a marker on the field and a
        // message under "errors".
        if (getVisibilityType() != VisibilityState.HIDDEN_FROM_ALL
            && (mHostedObject instanceof ListContainer)) {
            if (mAdministrationMailFromAddress != null && !mAdministrationMailFromAddress.isEmpty()) {
                if (!MailUtil.isValidMailAddress(mAdministrationMailFromAddress)) {
                    errors.add("administrationMailFromAddress", new ActionError("app.err.fieldMarker"));
                    errors.add("errors", new ActionError("hosted/editPublicWebsiteSettings.err.invalidConfirmationMailFromAddress"));
                }
            } else {
                errors.add("administrationMailFromAddress", new ActionError("app.err.fieldMarker"));
                errors.add("errors", new ActionError("hosted/editPublicWebsiteSettings.err.missingConfirmationMailFromAddress"));
            }
        }

        // The placeholder check runs only when the address passed, so at most one group of errors
        // is shown at a time.
        if (errors.empty()) {
            try {
                PageBlockContentResolverCustomValuesOnly placeholderValidator = new PageBlockContentResolverCustomValuesOnly();
                // The provider answers the resolver from the unsaved form state: the description
                // is the edited mPublicDescription, not the stored one, and there is no
                // customization id or password column.
                placeholderValidator.validateCustomPlaceholderValue(errors, mPublicDescription, getListContainer(), new CustomizationInfoProvider(){
                    @Override
                    public String getHostedObjectName() {
                        return mHostedObject.getmName();
                    }

                    @Override
                    public String getHostedObjectDescription() {
                        return mPublicDescription;
                    }

                    @Override
                    public CustomizationId getCustomizationId() {
                        return null;
                    }

                    @Override
                    public String getCustomListSysPasswordColumnName() {
                        return null;
                    }

                    @Override
                    public String getCustomPlaceholderValue(String placeholderName) {
                        // Values come from the object first. A list without its own value falls
                        // back to its container's value; when the object is the container, there
                        // is no second lookup.
                        String placeholderValue = mHostedObject.getCustomPlaceholderValue(placeholderName);
                        
                        if (placeholderValue == null
                            && mHostedObject != mHostedObject.getListContainer()) {
                            placeholderValue = mHostedObject.getListContainer().getCustomPlaceholderValue(placeholderName);
                        }
                        
                        return placeholderValue;
                    }
                    
                }, null, req, null);
            } catch (InvalidRecursiveReplacementException e) {
                // The offending placeholder name is passed as the message argument.
                errors.add("errors", new ActionError("hosted/customization.err.invalidCyclicReferenceInPlaceholderValue", e.mPlaceholder));
            }
        }

        if (errors.empty()) {
            try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
                // When mForList is false, the object is cast to ListContainer and its returned
                // errors replace the empty list. Otherwise the HostedListBase call returns
                // nothing, so errors stays empty.
                if(!mForList) {
                    errors = ((ListContainer) mHostedObject).applyPublicWebsiteSettingsAndStore(req, this);
                } else {
                    ((HostedListBase) mHostedObject).applyPublicWebsiteSettingsAndStore(this, mHostedObject.getListContainer(), mCurrentUser);
                }
            }
        }

        return errors;
    }
    
    public Vector<HTMLSelectOption> getRuntimeStatusOptions() {
        return mRuntimeStatusOptions;
    }
    
    public Vector<HTMLSelectOption> getVisibilityTypes() {
        return mVisibilityTypes;
    }

    /**
     * Maps one visibility choice onto two flags. HIDDEN_FROM_ALL clears mOpenForSubscribers and
     * leaves mRestrictedToSubscribedUsers as it was. The other two states open the site and set
     * the restriction to true or false.
     */
    public void setVisibilityType_Page(String visibilityType_String) {
        VisibilityState visibilityState = VisibilityState.valueOf(visibilityType_String);
        if (visibilityState == VisibilityState.HIDDEN_FROM_ALL) {
            mOpenForSubscribers = false;
        } else if (visibilityState == VisibilityState.VISIBLE_TO_SUBSCRIBED_USERS_ONLY) {
            mOpenForSubscribers = true;
            mRestrictedToSubscribedUsers = true;
        } else {
            // VisibilityState.VISIBLE_TO_ALL
            assert visibilityState == VisibilityState.VISIBLE_TO_ALL;
            mOpenForSubscribers = true;
            mRestrictedToSubscribedUsers = false;
        }
    }

    public void setClosedForMaintenance(boolean closedForMaintenance) {
        mClosedForMaintenance = closedForMaintenance;
    }
    
    public void setAdministrationMailFromAddress(String mailFromAddress) {
        mAdministrationMailFromAddress = mailFromAddress;
    }

    public void setAdministrationMailFromName(String mailFromName) {
        mAdministrationMailFromName = mailFromName;
    }
    
    public Vector<HTMLSelectOption> getMemberAreaLocaleOptions() {
        return mMemberAreaLocaleOptions;
    }
    
    /**
     * The "US" marker from the option list selects HostedUtil's default locale. Any other value is
     * passed whole to new Locale(...) as the language.
     */
    public void setMemberAreaLocale_String(String memberAreaLocale) {
        if (Locale.US.getCountry().equals(memberAreaLocale)) {
            // default locale
            setMemberAreaLocale(HostedUtil.getDefaultLocale());
        } else {
            setMemberAreaLocale(new Locale(memberAreaLocale));
        }
    }
    
    /**
     * The description is checked for placeholder cycles in viewToModel before it is stored.
     */
    public void setPublicDescription(String description) {
        mPublicDescription = description;
    }
    
    /**
     * Rebuilt by each initFromSession, so it reflects the latest link state.
     */
    public Vector<HTMLSelectOption> getPasswordOptions() {
        return mPasswordOptions;
    }

}
