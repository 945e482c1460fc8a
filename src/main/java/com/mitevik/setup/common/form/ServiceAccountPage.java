package com.mitevik.setup.common.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.win.ShellException;
import com.mitevik.lib.win.ShellUtil;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.SetupData;
import com.mitevik.setup.common.validation.NotEmptyValidator;
import com.mitevik.setup.common.validation.PageInputValidator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class ServiceAccountPage extends InstallWizardPageBase {

    public ServiceAccountPage(final InstallerBase installer) {
        this(installer, "ServiceAccountPage", true);
    }

    protected ServiceAccountPage(final InstallerBase installer, final String pageName, final boolean allowsBack) {
        super(installer, pageName, allowsBack);
    }

    protected GUIPageBase instantiateGUIPage(final InstallerBase mInstaller) {
        return new GUIPage(mInstaller);
    }

    public HeadlessPageExecuteResult executeShowHeadless() {
        this.mInstaller.showHeadlessPage(getText("headless.title"), getText("headless.msg"), getText("headless.press"));
        final SetupData data = this.mInstaller.getmData();
        l1: while (true) {
            final String number = this.mInstaller.readHeadlessInputLine(this.mInstaller.getmData().getmServiceAccountName() != null ? this.getText("headless.choice.YES") : this.getText("headless.choice.NO"));

            if (number.equalsIgnoreCase(getText("headless.choice.YES"))) {
                //yes
                this.mInstaller.showHeadlessText(getText("headless.prompt.accountName"));
                while (true) {
                    final String createAccountName = this.mInstaller.readHeadlessInputLine(data.getmServiceAccountName());
                    if (createAccountName == null || createAccountName.isEmpty()) {
                        this.mInstaller.showHeadlessText(getText("headless.err.emptyAccountName"));
                        continue;
                    }

                    this.mInstaller.showHeadlessText(getText("headless.prompt.accountPassword"));
                    while (true) {
                        final String createAccountPassword = this.mInstaller.readHeadlessInputLine(null);
                        if (createAccountPassword == null || createAccountPassword.isEmpty()) {
                            this.mInstaller.showHeadlessText(getText("headless.err.emptyPassword"));
                            continue;
                        }

                        //check account, ask whether to go on if it does not exist
                        try {
                            if (!ShellUtil.windowsUserExists(createAccountName)) {
                                final int result = this.mInstaller.showYesNoMessage(
                                    this.mInstaller.getmFrame(),
                                    this.getText("msg.userDoesNotExist"),
                                    this.getText("title.userDoesNotExist"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE
                                );
                                if (result != JOptionPane.YES_OPTION) {
                                    this.mInstaller.showHeadlessPage(getText("headless.title"), getText("headless.msg.defineDifferentAccount"), getText("headless.press"));
                                    continue l1;
                                }
                            }

                            //so, here is all ok
                            data.setmServiceAccountName(createAccountName);
                            data.setmServiceAccountPassword(createAccountPassword);
                            break;
                        }
                        catch (final ShellException e) {
                            throw new RuntimeException(e);
                        }
                    }//while

                    break;
                }//while

            }//if yes
            else {
                //no
                data.setmServiceAccountName(null);
                data.setmServiceAccountPassword(null);
            }

            break;
        }//while

        return HeadlessPageExecuteResult.CONTINUE;
    }

    protected class GUIPage extends GUIPageBase {
        private JPanel mContent;
        private JTextPane mDescription;
        private JCheckBox mSpecifyServiceAccount;
        private JPanel mAccountPanel;
        private JTextField mAccountName;
        private JPasswordField mPassword;
        private JPasswordField mPasswordRepeat;
        private JLabel mAccountNameLabel;
        private JLabel mPasswordLabel;
        private JLabel mPasswordRepeatLabel;
        private JTextPane mExplanation;


        protected GUIPage(
            final InstallerBase mInstaller
        ) {
            super();

            $$$setupUI$$$();

            this.mDescription.setText(getText("msg.description"));

            Font font = this.mSpecifyServiceAccount.getFont();
            font = new Font(font.getName(), font.getStyle() | Font.BOLD, font.getSize());
            this.mSpecifyServiceAccount.setFont(font);

            setButtonText(this.mSpecifyServiceAccount, getText("label.specifyServiceAccount"));
            this.mSpecifyServiceAccount.addActionListener(event-> {

                if(mSpecifyServiceAccount.isSelected()) {
                    mAccountPanel.setVisible(true);

                    final boolean isEnabled = !mAccountName.getText().isEmpty() && mPassword.getPassword().length > 0 && mPasswordRepeat.getPassword().length > 0;
                    ServiceAccountPage.this.mInstaller.getmFrame().enableBack(isEnabled);
                    ServiceAccountPage.this.mInstaller.getmFrame().enableNext(isEnabled);
                }
                else {
                    mAccountPanel.setVisible(false);
                    ServiceAccountPage.this.mInstaller.getmFrame().enableBack(true);
                    ServiceAccountPage.this.mInstaller.getmFrame().enableNext(true);
                }

            });

            this.mAccountNameLabel.setText(getText("label.accountName"));

            this.mPasswordLabel.setText(getText("label.password"));

            this.mPasswordRepeatLabel.setText(getText("label.passwordRepeat"));

            final PageInputValidator validator = new PageInputValidator(mInstaller.getmFrame());
            validator.addValidator(new NotEmptyValidator(this.mAccountName));
            validator.addValidator(new NotEmptyValidator(this.mPassword));
            validator.addValidator(new NotEmptyValidator(this.mPasswordRepeat));
            this.mAccountName.addKeyListener(validator);
            this.mPassword.addKeyListener(validator);
            this.mPasswordRepeat.addKeyListener(validator);

            this.mExplanation.setText(getText("msg.alreadyExists"));
        }

        public JPanel getGUIContent() {
            return this.mContent;
        }

        public void saveGUIInputValues() {
            final SetupData data = mInstaller.getmData();
            if(this.mSpecifyServiceAccount.isSelected()) {
                data.setmServiceAccountName(this.mAccountName.getText());
                data.setmServiceAccountPassword(new String(this.mPassword.getPassword()));
            }
            else {
                //not need in service account
                data.setmServiceAccountName(null);
                data.setmServiceAccountPassword(null);
            }

        }

        @Override
        public void notifyGUIVisible() {
            final boolean isEnabled = !this.mSpecifyServiceAccount.isSelected() || !mAccountName.getText().isEmpty() && mPassword.getPassword().length > 0 && mPasswordRepeat.getPassword().length > 0;
            mInstaller.getmFrame().enableBack(isEnabled);
            mInstaller.getmFrame().enableNext(isEnabled);
        }

        public boolean allowsNext() {
            if (this.mSpecifyServiceAccount.isSelected()) {
                if(!Arrays.equals(this.mPassword.getPassword(), this.mPasswordRepeat.getPassword())) {
                    mInstaller.showOKMessage(
                        mInstaller.getmFrame(),
                        getText("msg.passwordsDontMatch"),
                        getText("title.passwordsDontMatch"),
                        JOptionPane.OK_OPTION
                    );
                    return false;
                }

                else {
                    try {
                        if(!ShellUtil.windowsUserExists(this.mAccountName.getText())) {
                            //create account
                            final int result = mInstaller.showYesNoMessage(
                                    mInstaller.getmFrame(),
                                    getText("msg.userDoesNotExist"),
                                    getText("title.userDoesNotExist"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE
                            );
                            if(result != JOptionPane.YES_OPTION) {
                                return false;
                            }
                            else {
                                try {
                                    ShellUtil.createWindowsUser(
                                        this.mAccountName.getText(),
                                        new String(this.mPassword.getPassword()),
                                        "LISTSERV Maestro setup testing account"
                                    );
                                }
                                catch (final ShellException e) {
                                    mInstaller.showOKMessage(
                                            mInstaller.getmFrame(),
                                            getText("msg.userCanNotBeCreated", e.getMessage()),
                                            getText("title.userCanNotBeCreated"),
                                            JOptionPane.OK_OPTION
                                    );
                                    return false;
                                }

                                //the account was only created to test that it can be; remove it again
                                ShellUtil.deleteWindowsUser(this.mAccountName.getText());
                            }
                        }
                    }
                    catch (final ShellException e) {
                        throw new RuntimeException(e);
                    }
                }

                return true;
            }

            final int result = mInstaller.showYesNoMessage(
                    mInstaller.getmFrame(),
                    getText("msg.reallyUseSystemAccount"),
                    getText("title.reallyUseSystemAccount"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );
            return result == JOptionPane.YES_OPTION;
        }


        /**
         * Method generated by IntelliJ IDEA GUI Designer
         * >>> IMPORTANT!! <<<
         * DO NOT edit this method OR call it in your code!
         *
         * @noinspection ALL
         */
        private void $$$setupUI$$$() {
            mContent = new JPanel();
            mContent.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
            mDescription = new JTextPane();
            mDescription.setEditable(false);
            mDescription.setEnabled(false);
            mDescription.setFocusCycleRoot(false);
            mDescription.setFocusable(false);
            mDescription.setMargin(new Insets(3, 0, 3, 3));
            mDescription.setOpaque(false);
            mDescription.setRequestFocusEnabled(false);
            mDescription.setText("Service account explanation...");
            mDescription.setVerifyInputWhenFocusTarget(false);
            mContent.add(mDescription, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 50), null));
            final Spacer spacer1 = new Spacer();
            mContent.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            mSpecifyServiceAccount = new JCheckBox();
            mSpecifyServiceAccount.setSelected(true);
            mSpecifyServiceAccount.setText("Yes, create service account");
            mContent.add(mSpecifyServiceAccount, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mAccountPanel = new JPanel();
            mAccountPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
            mAccountPanel.setVisible(true);
            mContent.add(mAccountPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            mAccountNameLabel = new JLabel();
            mAccountNameLabel.setText("Account Name:");
            mAccountPanel.add(mAccountNameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mPasswordLabel = new JLabel();
            mPasswordLabel.setText("Password:");
            mAccountPanel.add(mPasswordLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mPasswordRepeatLabel = new JLabel();
            mPasswordRepeatLabel.setText("Repeat Password:");
            mAccountPanel.add(mPasswordRepeatLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mAccountName = new JTextField();
            mAccountName.setMargin(new Insets(1, 1, 1, 1));
            mAccountPanel.add(mAccountName, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null));
            mPassword = new JPasswordField();
            mPassword.setMargin(new Insets(1, 1, 1, 1));
            mAccountPanel.add(mPassword, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null));
            mPasswordRepeat = new JPasswordField();
            mPasswordRepeat.setMargin(new Insets(1, 1, 1, 1));
            mAccountPanel.add(mPasswordRepeat, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null));
            mExplanation = new JTextPane();
            mExplanation.setMargin(new Insets(3, 0, 3, 3));
            mExplanation.setOpaque(false);
            mExplanation.setText("explanation");
            mAccountPanel.add(mExplanation, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
            final Spacer spacer2 = new Spacer();
            mAccountPanel.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mContent;
        }
    }
}
