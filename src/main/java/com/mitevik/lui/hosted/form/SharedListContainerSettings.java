/*
 * Holds the settings that a Struts form edits for a shared list container: the page charset, an
 * optional mail limit (a maximum and a day count), the layout version, and display details for up
 * to four profile-field controls (login address, login password, subscribe password, password
 * confirmation). Built either from the session's subscriber language, which fills in default
 * display details, or by copying another instance. The layout version decides which controls are
 * listed, which control-info classes are built and which details a copy reads. The "_Page" and
 * "_String" setters set mChanged only when the value actually differs, and validate checks the
 * mail limit strings before the int getters parse them.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lui.hosted.model.CustomizableInputControl;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.custom.v2.ExposedProfileField;
import com.mitevik.lui.hosted.subs.custom.v2.ProfileFieldControlInfo;
import com.mitevik.lui.hosted.subs.custom.v2.ProfileFieldInputControl;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.hosted.subs.model.ProfileFieldControlInfoBase;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;

public class SharedListContainerSettings extends ActionForm implements UserColumnsChangeDetector, CustomizableObjectFormWithProfileFields {
    /**
     * Shared by getCharset, getmCharset and getmCharset_Page, which all return it; it starts as
     * ISO-8859-1 until a setter replaces it.
     */
    protected String mCharset = "ISO-8859-1";

    private boolean mMailLimitEnabled;
    /**
     * Kept as text rather than int so that input which does not parse can still be stored and then
     * reported by validate instead of failing on set.
     */
    private String mMailLimitMaximum = "0";
    private String mMailLimitDayCount = "0";

    /**
     * Set to true only by the page-facing setters when a value really changes; it is never reset
     * here except through setChanged, and the copy constructor leaves it false.
     */
    private boolean mChanged;

    /**
     * Volatile, so a reference assigned by one thread is seen by others; each of the four detail
     * fields is read by getDisplayDetails and getControlInfo.
     */
    private volatile ZCustomizableControlDisplayDetails mSubscribePasswordControlDisplayDetails;
    private volatile ZCustomizableControlDisplayDetails mPasswordConfirmationControlDisplayDetails;
    private volatile ZCustomizableControlDisplayDetails mLoginPasswordControlDisplayDetails;
    private volatile ZCustomizableControlDisplayDetails mLoginAddressControlDisplayDetails;

    /**
     * Decides between the V2 and V1 control sets in getCustomizableControls, getControlInfo and
     * readProfileFieldDisplayDetailsFrom.
     */
    private DefaultLayoutVersion mDefaultLayoutVersion = DefaultLayoutVersion.CURRENT;

    public SharedListContainerSettings(
        HttpSession session
    ) {
        // The subscriber language comes from the user's stored preference, falling back to the
        // default customization locale, and picks the bundle used for the default labels.
        ExPropertyResourceBundle xBundle = HostedUtil.getSubscriberPageBundle(
            PreferencesUser.getFromSession(session).getDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE, HostedUtil.getDefaultCustomizationLocale())
        );
        // Each control gets default display details built from its label key in that bundle, so
        // all four fields are non-null after this constructor whatever the layout version.
        mSubscribePasswordControlDisplayDetails = ListContainer.getDefaultControlDisplayDetails(xBundle, "hosted/subs.label.subscribePassword", null);
        mLoginPasswordControlDisplayDetails = ListContainer.getDefaultControlDisplayDetails(xBundle, "hosted/subs.label.loginPassword", null);
        mLoginAddressControlDisplayDetails = ListContainer.getDefaultControlDisplayDetails(xBundle, "hosted/subs.label.emailAddress", null);
        mPasswordConfirmationControlDisplayDetails = ListContainer.getDefaultControlDisplayDetails(xBundle, "hosted/subs.label.passwordConfirmation", null);
    }

    /**
     * Copies the scalar settings but not mChanged, so the copy starts unchanged.
     */
    public SharedListContainerSettings(
        SharedListContainerSettings src
    ) {
        mCharset = src.mCharset;

        mMailLimitEnabled = src.mMailLimitEnabled;
        mMailLimitMaximum = src.mMailLimitMaximum;
        mMailLimitDayCount = src.mMailLimitDayCount;

        // Must be copied before the read below, because readProfileFieldDisplayDetailsFrom
        // branches on this form's own layout version.
        mDefaultLayoutVersion = src.mDefaultLayoutVersion;

        // Reads details through src.getDisplayDetails; with a V1 layout only the
        // subscribe-password field is filled, so the other three detail fields of the copy stay
        // null.
        readProfileFieldDisplayDetailsFrom(src);
    }

    public DefaultLayoutVersion getmDefaultLayoutVersion() {
        return this.mDefaultLayoutVersion;
    }

    public void setmDefaultLayoutVersion(DefaultLayoutVersion pDefaultLayoutVersion) {
        this.mDefaultLayoutVersion = pDefaultLayoutVersion;
    }

    /**
     * V2 lists four controls in the order login address, login password, subscribe password,
     * confirmation; any other version lists the single V1 password control.
     */
    public Iterator<CustomizableInputControl> getCustomizableControls() {
        Vector<CustomizableInputControl> xCustomizableControlList = new Vector<CustomizableInputControl>();

        if (mDefaultLayoutVersion == DefaultLayoutVersion.V2) {
            xCustomizableControlList.add(new ProfileFieldInputControl(ExposedProfileField.LOGIN_ADDRESS));
            xCustomizableControlList.add(new ProfileFieldInputControl(ExposedProfileField.LOGIN_PASSWORD));
            xCustomizableControlList.add(new ProfileFieldInputControl(ExposedProfileField.SUBSCRIBE_PASSWORD));
            xCustomizableControlList.add(new ProfileFieldInputControl(ExposedProfileField.PASSWORD_CONFIRMATION));
        }
        else {
            xCustomizableControlList.add(new com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldInputControl(com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.PASSWORD));
        }

        // Returns the list through ReadOnlyIterator rather than handing out the Vector's own
        // iterator.
        return (new ReadOnlyIterator(xCustomizableControlList.iterator()));
    }

    /**
     * Only the profile-field overload below is supported; calling this one always throws.
     */
    public CustomizableControlInfo getControlInfo(
        CustomizableInputControl pCustomizableInputControl,
        ResourceBundle pResourceBundle,
        ResourceBundle pMessageBundle
    ) {
        throw new UnsupportedOperationException();
    }

    /**
     * Pairs a profile field with its localized control name and the current display details for
     * that field, building the V2 info class for a V2 layout and the V1 class otherwise. The
     * resource bundle must hold the matching control-name key, or getString throws
     * MissingResourceException.
     */
    public ProfileFieldControlInfoBase getControlInfo(
        ExposedProfileFieldBase pProfileField,
        ResourceBundle pResourceBundle,
        ResourceBundle pMessageBundle
    ) {
        // Tests run in the order subscribe password, confirmation, login address, login password;
        // the first predicate that holds wins.
        if (mDefaultLayoutVersion == DefaultLayoutVersion.V2) {
            if (pProfileField.isSubscribePassword()) {
                return (new ProfileFieldControlInfo(
                    pProfileField,
                    pResourceBundle.getString("hosted/editCustomizableControlDisplayDetails.msg.subscribePasswordControlName"),
                    mSubscribePasswordControlDisplayDetails,
                    pMessageBundle
                ));
            }
            else
            if (pProfileField.isPasswordConfirmation()) {
                return (new ProfileFieldControlInfo(
                        pProfileField,
                        pResourceBundle.getString("hosted/editCustomizableControlDisplayDetails.msg.passwordConfirmationControlName"),
                        mPasswordConfirmationControlDisplayDetails,
                        pMessageBundle
                ));
            }
            else
            if (pProfileField.isLoginAddress()) {
                return (new ProfileFieldControlInfo(
                        pProfileField,
                        pResourceBundle.getString("hosted/editCustomizableControlDisplayDetails.msg.loginAddressControlName"),
                        mLoginAddressControlDisplayDetails,
                        pMessageBundle
                ));
            }
            else
            if (pProfileField.isLoginPassword()) {
                return (new ProfileFieldControlInfo(
                        pProfileField,
                        pResourceBundle.getString("hosted/editCustomizableControlDisplayDetails.msg.loginPasswordControlName"),
                        mLoginPasswordControlDisplayDetails,
                        pMessageBundle
                ));
            }
        }
        else {
            // Same field-to-key mapping as the V2 branch, differing only in which
            // ProfileFieldControlInfo class is created.
            if (pProfileField.isSubscribePassword()) {
                return (new com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldControlInfo(
                    pProfileField,
                    pResourceBundle.getString("hosted/editCustomizableControlDisplayDetails.msg.subscribePasswordControlName"),
                    mSubscribePasswordControlDisplayDetails,
                    pMessageBundle
                ));
            }
            else
                if (pProfileField.isPasswordConfirmation()) {
                    return (new com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldControlInfo(
                            pProfileField,
                            pResourceBundle.getString("hosted/editCustomizableControlDisplayDetails.msg.passwordConfirmationControlName"),
                            mPasswordConfirmationControlDisplayDetails,
                            pMessageBundle
                    ));
                }
                else
                if (pProfileField.isLoginAddress()) {
                    return (new com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldControlInfo(
                            pProfileField,
                            pResourceBundle.getString("hosted/editCustomizableControlDisplayDetails.msg.loginAddressControlName"),
                            mLoginAddressControlDisplayDetails,
                            pMessageBundle
                    ));
                }
                else
                if (pProfileField.isLoginPassword()) {
                    return (new com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldControlInfo(
                            pProfileField,
                            pResourceBundle.getString("hosted/editCustomizableControlDisplayDetails.msg.loginPasswordControlName"),
                            mLoginPasswordControlDisplayDetails,
                            pMessageBundle
                    ));
                }
        }

        // Reached when none of the four predicates holds, in either layout version.
        throw new Error("Unsupported profile field type: " + pProfileField);
    }

    /**
     * Copies the display details of each control that the current layout version exposes from
     * another object.
     */
    public void readProfileFieldDisplayDetailsFrom(CustomizableObjectWithProfileFields pCustomizableObject) {
        if (mDefaultLayoutVersion == DefaultLayoutVersion.V2) {
            mLoginAddressControlDisplayDetails = pCustomizableObject.getDisplayDetails(ExposedProfileField.LOGIN_ADDRESS);
            mLoginPasswordControlDisplayDetails = pCustomizableObject.getDisplayDetails(ExposedProfileField.LOGIN_PASSWORD);
            mSubscribePasswordControlDisplayDetails = pCustomizableObject.getDisplayDetails(ExposedProfileField.SUBSCRIBE_PASSWORD);
            mPasswordConfirmationControlDisplayDetails = pCustomizableObject.getDisplayDetails(ExposedProfileField.PASSWORD_CONFIRMATION);
        }
        else {
            // V1 has one password field, whose details are stored in the subscribe-password slot;
            // the other three slots keep their previous values.
            mSubscribePasswordControlDisplayDetails = pCustomizableObject.getDisplayDetails(com.mitevik.lui.hosted.subs.custom.v1.ExposedProfileField.PASSWORD);
        }
    }


    /**
     * Not supported by this form; any call throws.
     */
    public ZCustomizableControlDisplayDetails getSubscriptionStatusFieldDisplayDetails() {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps a field to its stored details with no check of the layout version, so in V1 a field may
     * map to details that were never read from the source. A field matching none of the four
     * predicates raises an Error.
     */
    public ZCustomizableControlDisplayDetails getDisplayDetails(ExposedProfileFieldBase pProfileField) {
        if (pProfileField.isLoginAddress()) {
            return (mLoginAddressControlDisplayDetails);
        }
        else
        if (pProfileField.isLoginPassword()) {
            return (mLoginPasswordControlDisplayDetails);
        }
        else
        if (pProfileField.isSubscribePassword()) {
            return (mSubscribePasswordControlDisplayDetails);
        }
        else
        if (pProfileField.isPasswordConfirmation()) {
            return (mPasswordConfirmationControlDisplayDetails);
        }
        else {
            throw new Error("Invalid control type");
        }
    }

    /**
     * Stores details for one of the four fields; a field matching none raises an Error and nothing
     * is changed.
     */
    public void setDisplayDetails(ExposedProfileFieldBase pProfileField, ZCustomizableControlDisplayDetails pDisplayDetails) {
        if (pProfileField.isSubscribePassword()) {
            mSubscribePasswordControlDisplayDetails = pDisplayDetails;
        }
        else
        if (pProfileField.isLoginAddress()) {
            mLoginAddressControlDisplayDetails = pDisplayDetails;
        }
        else
        if (pProfileField.isLoginPassword()) {
            mLoginPasswordControlDisplayDetails = pDisplayDetails;
        }
        else
        if (pProfileField.isPasswordConfirmation()) {
            mPasswordConfirmationControlDisplayDetails = pDisplayDetails;
        }
        else {
            throw new Error("Invalid control type");
        }
    }

    /**
     * This form has no user columns, so it never reports a change to them.
     */
    public boolean isUserColumnsChanged(UserColumns pUserColumns) {
        return false;
    }

    public boolean isChanged() {
        return (mChanged);
    }

    public void setChanged(boolean pChanged) {
        mChanged = pChanged;
    }

    public String getCharset() {
        return mCharset;
    }

    /**
     * Same value as getCharset, exposed under the property names the form uses.
     */
    public String getmCharset() {
        return mCharset;
    }

    public String getmCharset_Page() {
        return mCharset;
    }

    /**
     * Checks the mail limit only when it is enabled, adding errors to pErrors, or to a new
     * ActionErrors if pErrors is null. With the limit disabled, or both values valid, a null
     * pErrors is returned as null.
     */
    public ActionErrors validate(ActionErrors pErrors) {
        if (mMailLimitEnabled) {
            // Text that does not parse leaves -1, so "abc" gives -1 and "0" gives 0, and both fail
            // the check below; "5" passes.
            int xMaximum = -1;
            try {
                xMaximum = Integer.parseInt(mMailLimitMaximum);
            }
            catch (NumberFormatException pEx) {
            }
            if (xMaximum < 1) {
                if (pErrors == null) {
                    pErrors = new ActionErrors();
                }
                pErrors.add("mMailLimit", new ActionError("hosted/listContainer/general.err.fieldMarker"));
                pErrors.add("errors", new ActionError("hosted/listContainer/general.err.invalidMailLimitMaximumValue"));
            }

            int xDayCount = -1;
            try {
                xDayCount = Integer.parseInt(mMailLimitDayCount);
            }
            catch (NumberFormatException pEx) {
            }
            if (xDayCount < 1) {
                if (pErrors == null) {
                    pErrors = new ActionErrors();
                }
                // Adds the field marker only if the maximum check has not already added one, so a
                // form with both values invalid gets one marker and two messages.
                if (!pErrors.get("mMailLimit").hasNext()) {
                    pErrors.add("mMailLimit", new ActionError("hosted/listContainer/general.err.fieldMarker"));
                }
                pErrors.add("errors", new ActionError("hosted/listContainer/general.err.invalidMailLimitDayCountValue"));
            }
        }

        return (pErrors);
    }

    /**
     * equals decides whether anything changed, e.g. "UTF-8" over "ISO-8859-1" stores it and marks
     * the form changed, while resubmitting the same charset does not. A null argument is never
     * equal, so it is stored and marks the form changed.
     */
    public void setmCharset_Page(String pCharset) {
        if (!mCharset.equals(pCharset)) {
            mCharset = pCharset;
            setChanged(true);
        }
    }

    /**
     * Unlike setmCharset_Page, this setter never marks the form changed.
     */
    public void setmCharset(String pString) {
        mCharset = pString;
    }

    public boolean ismMailLimitEnabled() {
        return mMailLimitEnabled;
    }

    /**
     * Toggling the flag marks the form changed; setting it to its current value does not.
     */
    public void setmMailLimitEnabled(boolean pMailLimitEnabled) {
        if (mMailLimitEnabled != pMailLimitEnabled) {
            mMailLimitEnabled = pMailLimitEnabled;
            setChanged(true);
        }
    }

    /**
     * A disabled limit reads as 0 whatever text is stored.
     */
    public int getmMailLimitMaximum() {
        if (!mMailLimitEnabled) {
            return 0;
        }
        // parseInt throws NumberFormatException on text such as "abc", so callers need validate to
        // have passed while the limit is enabled.
        return Integer.parseInt(mMailLimitMaximum);
    }

    /**
     * Stores the decimal text, e.g. 25 becomes "25", without marking the form changed.
     */
    public void setmMailLimitMaximum(int pMailLimitMaximum) {
        mMailLimitMaximum = Integer.toString(pMailLimitMaximum);
    }

    public int getmMailLimitDayCount() {
        if (!mMailLimitEnabled) {
            return 0;
        }
        return Integer.parseInt(mMailLimitDayCount);
    }

    public void setmMailLimitDayCount(int pMailLimitDayCount) {
        mMailLimitDayCount = Integer.toString(pMailLimitDayCount);
    }

    public String getmMailLimitMaximum_String() {
        return mMailLimitMaximum;
    }

    /**
     * A null argument throws NullPointerException from equals; an equal string leaves mChanged as
     * it was.
     */
    public void setmMailLimitMaximum_String(String pMailLimitMaximum) {
        if (!pMailLimitMaximum.equals(mMailLimitMaximum)) {
            mMailLimitMaximum = pMailLimitMaximum;
            setChanged(true);
        }
    }

    public String getmMailLimitDayCount_String() {
        return mMailLimitDayCount;
    }

    /**
     * Same rules as setmMailLimitMaximum_String: it stores the text without parsing it, and marks
     * the form changed only when the text differs.
     */
    public void setmMailLimitDayCount_String(String pMailLimitDayCount) {
        if (!pMailLimitDayCount.equals(mMailLimitDayCount)) {
            mMailLimitDayCount = pMailLimitDayCount;
            setChanged(true);
        }
    }
}
