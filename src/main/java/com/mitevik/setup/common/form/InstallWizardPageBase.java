/*
 * Defines one wizard page, which can run headless or drive a Swing page through its inner
 * GUIPageBase. The frame calls the public delegates such as allowsNext, executePrepareGUI and
 * getGUIContent, and each one forwards to mGUIPage. That object exists only after
 * instantiateGUIPage has run in non-headless mode, so those delegates need that call first. In
 * headless mode only executeShowHeadless and queryHeadlessPassword are usable. Page texts are
 * looked up through the installer, with this page passed along with the key.
 */
package com.mitevik.setup.common.form;

import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.common.InstallerBase;

import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * Represents one page of the wizard.
 */
public abstract class InstallWizardPageBase {

    /**
     * queryHeadlessPassword rejects any entered password shorter than this.
     */
    public static final int MINIMUM_PASSWORD_LENGTH = 10;

    public enum HeadlessPageExecuteResult {
        CONTINUE,
        QUIT,
        BACK_TO_PREVIOUS
    }

    protected InstallerBase mInstaller;

    public final String mPageKeyPrefix;
    /**
     * InstallWizardFrame.processWindowEvent reads this directly; when it is true, closing the
     * window first asks the user to confirm.
     */
    protected boolean mClosingMustBeConfirmed;
    protected GUIPageBase mGUIPage;

    protected InstallWizardPageBase(final InstallerBase installer, final String pageKeyPrefix, final boolean closingMustBeConfirmed) {
        mInstaller = installer;
        mPageKeyPrefix = pageKeyPrefix;
        mClosingMustBeConfirmed = closingMustBeConfirmed;
    }

    /**
     * In headless mode mGUIPage stays null, so the GUI delegates below must not be called there.
     */
    public void instantiateGUIPage() throws IOException, RegistryException {
        if (!InstallerBase.sHeadless) {
            mGUIPage = instantiateGUIPage(mInstaller);
        }
    }

    public abstract HeadlessPageExecuteResult executeShowHeadless();

    protected abstract GUIPageBase instantiateGUIPage(final InstallerBase installer) throws IOException, RegistryException;

    public void setClosingMustBeConfirmed(final boolean b) {
        mClosingMustBeConfirmed = b;
    }

    public boolean allowsNext() {
        return mGUIPage.allowsNext();
    }

    public boolean allowsBack() {
        return mGUIPage.allowsBack();
    }

    public boolean allowsCancel() {
        return mGUIPage.allowsCancel();
    }

    public final boolean executePrepareGUI() {
        return mGUIPage.executePrepareGUI();
    }

    public final void notifyGUIVisible() {
        mGUIPage.notifyGUIVisible();
    }

    public final JPanel getGUIContent() {
        return mGUIPage.getGUIContent();
    }

    public final void saveGUIInputValues() {
        mGUIPage.saveGUIInputValues();
    }

    public final void setGUIInitialFocus() {
        mGUIPage.setGUIInitialFocus();
    }

    /**
     * Passes this page, the key and any format arguments to the installer, which resolves the
     * text.
     */
    protected String getText(final String key, final String... args) {
        return mInstaller.getText(this, key, args);
    }

    public String getTitleText() {
        return getText("title.page");
    }

    public String getSubtitleText() {
        return getText("msg.subtitle");
    }

    public String getNextButtonText() {
        return getText("caption.next");
    }

    /**
     * Loops until an entry passes every check, showing headless.err.passwordInvalid after each
     * failed entry. For example, "abc" fails because its length of 3 is under 10, so the user is
     * asked again. With allowEmpty set, a null or empty line returns null at once.
     */
    public String queryHeadlessPassword(final String headlessMessageKey, final boolean allowEmpty, final boolean verifyListservCompatibility) {
        String password = null;
        if (headlessMessageKey != null) {
            mInstaller.showHeadlessText(getText(headlessMessageKey));
        }
        while (true) {
            password = mInstaller.readHeadlessInputLine(null);
            if (allowEmpty && ((password == null) || password.isEmpty())) {
                return null;
            }
            if ((password != null) && (password.length() >= MINIMUM_PASSWORD_LENGTH) && (!verifyListservCompatibility || PasswordUtil.isValidListservPassword(password)) && PasswordUtil.isComplexPassword(password)) {
                break;
            }
            mInstaller.showHeadlessText(getText("headless.err.passwordInvalid"));
        }
        return password;
    }

    public abstract class GUIPageBase {

        public abstract JPanel getGUIContent();

        /**
         * Turns all three buttons and window closing back on, undoing any disabling by an earlier
         * page; returning false makes the frame skip this page in the current direction.
         */
        public boolean executePrepareGUI() {
            final InstallWizardFrame frame = mInstaller.getmFrame();
            frame.enableNext(true);
            frame.enableBack(true);
            frame.enableCancel(true);
            frame.enableClosing(true);
            return true;
        }

        public void notifyGUIVisible() {
        }

        public void saveGUIInputValues() {
        }

        public void setGUIInitialFocus() {
            mInstaller.getmFrame().setFocusOnNext();
        }

        /**
         * The frame's Back, Next and Cancel handlers check these before acting; subclasses
         * override them to block navigation.
         */
        public boolean allowsNext() {
            return true;
        }

        public boolean allowsBack() {
            return true;
        }

        public boolean allowsCancel() {
            return true;
        }

    }

    /**
     * Sets the button text and mnemonic and mnemonic index from a string. The method supports mnemonics prefix with the
     * ampersand sign.
     *
     * @param button the button to set the text and mnemonic.
     * @param text   the text of the button with or without mnemonic.
     */
    public static void setButtonText(final AbstractButton button, String text) {
        // '&' also serves as the "no mnemonic" marker: when the text has no ampersand, only the
        // text is set. For "&Next", index is 0, the text becomes "Next", and the mnemonic is 'N'
        // shown at index 0.
        char mnemonic = '&';
        int index = text.indexOf(mnemonic);
        if (index > -1) {
            text = text.substring(0, index) + text.substring(index + 1);
            mnemonic = text.charAt(index);
        }
        button.setText(text);
        if (mnemonic != '&') {
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(index);
        }
    }

}
