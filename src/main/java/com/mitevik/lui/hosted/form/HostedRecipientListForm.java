/*
 * Struts form for a hosted recipient list, created new for a user, copied from another instance,
 * or converted from a listserv list form. Its customizable controls are listed in a fixed order.
 * Container controls come first for lists in a new style container or standalone lists, then user
 * column controls, then a subscription status control of the V1 or V2 kind matching the default
 * layout version. Control info is built locally only for the subscription status field; other
 * fields go to the container settings, and other controls go to the superclass.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.RecipientNameFieldEditor;
import com.mitevik.lui.hosted.action.HostedListWizardActionBase;
import com.mitevik.lui.hosted.model.CustomizableInputControl;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedProfileField;
import com.mitevik.lui.hosted.subs.custom.v2.ProfileFieldControlInfo;
import com.mitevik.lui.hosted.subs.custom.v2.ProfileFieldInputControl;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.hosted.subs.model.ProfileFieldControlInfoBase;
import com.mitevik.lui.model.it019.User;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class HostedRecipientListForm
        extends HostedListForm
        implements RecipientNameFieldEditor {
    public static final String NAME = "hostedRecipientListForm";

    /**
     * Records whether the advanced-lists check has been done; it is read and written only through
     * its accessors.
     */
    private boolean mAdvancedListsPossibleCheckPerformed;

    public HostedRecipientListForm(final boolean readOnly, final User user, final HttpSession session) throws InternalServerException {
        // Advanced mode follows the user's switch-lists-to-advanced setting for scope true.
        super(readOnly, user.isSwitchListsToAdvancedModeEnabledForScope(true), session);
    }

    public HostedRecipientListForm(final HostedRecipientListForm other) {
        // Besides the superclass copy, the profile field display details are copied, so clones
        // keep them.
        super(other);
        readProfileFieldDisplayDetailsFrom(other);
    }

    /**
     * Ctor called to convert listserv list to HLL one.
     *
     * @param httpSession
     * @param loginForm
     * @throws InternalServerException
     */
    public HostedRecipientListForm(final HttpSession httpSession,
            final HostedListservListForm loginForm)
            throws InternalServerException {
        // Conversion always starts in advanced mode and keeps the source form's edit restriction.
        super(loginForm.isEditRestricted(), true, httpSession);
        // When the source has no columns, this form keeps whatever the superclass constructor set
        // up.
        if (loginForm.mUserColumns != null) {
            mUserColumns = (UserColumns)loginForm.mUserColumns.clone();
        }
        cloneConsentField(loginForm);
        cloneColumnsToMoveOut(loginForm);
        ActionFormModelBase.beanToBean(loginForm, this, LUIMain.sLogger);

        mListForSingleListContainer = loginForm.mListForSingleListContainer;
        // TreeSet.clone gives a shallow copy, so later edits to either form's hidden pages leave
        // the other's set unchanged.
        mHiddenPages = (TreeSet<String>)loginForm.getHiddenPages().clone();
        readProfileFieldDisplayDetailsFrom(loginForm);
    }

    @Override
    public HostedListForm cloneForm() {
        // Uses the copy constructor, so the clone also carries the profile field display details.
        return new HostedRecipientListForm(this);
    }

    @Override
    public String getFormName() {
        return HostedRecipientListForm.NAME;
    }

    public boolean isAdvancedListsPossibleCheckPerformed() {
        return mAdvancedListsPossibleCheckPerformed;
    }

    public void setAdvancedListsPossibleCheckPerformed(final boolean editCheckPerformed) {
        mAdvancedListsPossibleCheckPerformed = editCheckPerformed;
    }

    @Override
    public String getListNameSuffix() {
        return "";
    }

    @Override
    public HostedObjectBaseForm.InputValidationSettingsForm getmInputValidationSettings() {
        return mInputValidationSettingsEditor;
    }

    @Override
    public void initSelectedTabIDs() {
        // Moves to the profile fields details page only when the currently selected tab is
        // invalid.
        getTabState().setDefaultSelectedTabIDIfCurrentInvalid(
                HostedListWizardActionBase.PROFILE_FIELDS_DETAILS_PAGE,
                0);
    }

    @Override
    public int getCountOfColumnsAllowingCustomValidation() {

        // count the non-empty columns that can be validated by software expressions
        int colCount = 0;

        // Example: a standalone list with columns 0 STRING, 1 LONG, 2 empty, 3 derived STRING and
        // 4 LONG skips column 0, counts columns 1 and 4, and returns 2.
        int firstCID = 0;
        // if the list is in a new style container or is standalone, skip the first column
        if (isListInNewContainerOrStandaloneList()) {
            firstCID = 1;
        }
        for (int cid = firstCID; cid < mUserColumns.sizeOfAll(); cid++) {
            UserColumnDefinition userCol = mUserColumns.getFromAll(cid);
            if (userCol.isEmpty()) {
                continue;
            } else {
                UserColumnDataType colType = userCol.getmType();
                // check if this column can be custom-validated
                if (!userCol.isDerivedColumn() && (colType == UserColumnDataType.STRING || colType == UserColumnDataType.LONG)) {
                    colCount ++;
                }
            }
        }

        return colCount;
    }

    @Override
    public Iterator<CustomizableInputControl> getCustomizableControls() {
        final Vector<CustomizableInputControl> controls = new Vector<CustomizableInputControl>();
        // container controls come first for lists in a new style container or standalone lists
        if (isListInNewContainerOrStandaloneList()) {
            final Iterator<CustomizableInputControl> it
                    = mContainerSettings.getCustomizableControls();
            while (it.hasNext()) {
                controls.add(it.next());
            }
        }

        // User column controls follow any container controls.
        controls.addAll(super.getUserColumnControls());

        // add the subscription status control
        if (getmDefaultLayoutVersion() == DefaultLayoutVersion.V2) {
            controls.add(
                new ProfileFieldInputControl(
                    ExposedProfileField.SUBSCRIPTION_STATUS));
        } else {
            // Any layout version other than V2 gets the v1 subscription status control.
            controls.add(
                new com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldInputControl(
                    com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.SUBSCRIPTION_STATUS));
        }

        // Callers receive an iterator over a fresh Vector built on each call.
        return new ReadOnlyIterator<CustomizableInputControl>(controls.iterator());
    }

    @Override
    public CustomizableControlInfo getControlInfo(final CustomizableInputControl ctrlDesc,
            final ResourceBundle jspResources, final ResourceBundle generalResources) {
        // Only a ProfileFieldInputControl of the same version as the layout is handled here. A v1
        // control under a V2 layout, or any other control, falls through to the superclass.
        if (getmDefaultLayoutVersion() == DefaultLayoutVersion.V2) {
            if (ctrlDesc instanceof ProfileFieldInputControl) {
                final ProfileFieldInputControl inputControl
                        = (ProfileFieldInputControl)ctrlDesc;
                return getControlInfo(inputControl.mExposedProfileField,
                    jspResources, generalResources);
            }
        } else {
            if (ctrlDesc instanceof com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldInputControl) {
                final com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldInputControl inputControl
                        = (com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldInputControl)ctrlDesc;
                return getControlInfo(inputControl.mExposedProfileField,
                    jspResources, generalResources);
            }            
        }
        return super.getControlInfo(ctrlDesc, jspResources, generalResources);
    }

    @Override
    public ProfileFieldControlInfoBase getControlInfo(final ExposedProfileFieldBase exposedProfileField,
            final ResourceBundle jspResources, final ResourceBundle generalResources) {
        // Stays null unless the field is the subscription status. In that case its info is built
        // from the shared mSubscriptionStatusControlDisplayDetails and a localized control name.
        ProfileFieldControlInfoBase result = null;
        if (getmDefaultLayoutVersion() == DefaultLayoutVersion.V2) {
            if (exposedProfileField.isSubscriptionStatus()) {
                // ResourceBundle.getString throws MissingResourceException if the control-name key
                // is absent from jspResources.
                final String controlName 
                    = jspResources.getString(
                        "hosted/editCustomizableControlDisplayDetails.msg.subscriptionStatusControlName");
                result = new ProfileFieldControlInfo(exposedProfileField,
                    controlName, mSubscriptionStatusControlDisplayDetails,
                    generalResources);
            }
        } else {
            if (exposedProfileField.isSubscriptionStatus()) {
                final String controlName 
                    = jspResources.getString(
                        "hosted/editCustomizableControlDisplayDetails.msg.subscriptionStatusControlName");
                result = new com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldControlInfo(exposedProfileField,
                    controlName, mSubscriptionStatusControlDisplayDetails,
                    generalResources);
            }            
        }
        if (result == null) {
            // Any other field is resolved by the container settings.
            result = mContainerSettings.getControlInfo(exposedProfileField,
                jspResources, generalResources);
        }
        return result;
    }

    @Override
    public ZCustomizableControlDisplayDetails getSubscriptionStatusFieldDisplayDetails() {
        // Returns the same instance used when building subscription status control info, not a
        // copy.
        return mSubscriptionStatusControlDisplayDetails;
    }

    @Override
    public boolean areFieldsComplete() {
        // Always reports complete for recipient lists.
        return true;
    }
}
