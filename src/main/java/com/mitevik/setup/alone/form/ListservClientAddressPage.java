package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.InstallWizardPageBase;
import com.mitevik.setup.common.validation.EMailAddressValidator;
import com.mitevik.setup.common.validation.ListservPasswordValidator;
import com.mitevik.setup.common.validation.MinimumStringLengthValidator;
import com.mitevik.setup.common.validation.NotEmptyValidator;
import com.mitevik.setup.common.validation.OptionalValidatorWrapper;
import com.mitevik.setup.common.validation.PageInputValidator;
import com.mitevik.setup.common.validation.PasswordComplexityValidator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class ListservClientAddressPage extends AloneInstallWizardPageBase implements SummaryAware {

    public ListservClientAddressPage(
        OakInstaller installer
        ) {
        super(
            installer,
            "ListservClientAddressPage",
            true
            );
    }

    protected ListservClientAddressPage(
        OakInstaller installer,
        String logicalName,
        boolean notifyNavigation
        ){
        super(
            installer,
            logicalName,
            notifyNavigation
            );
    }

    @Override
    protected GUIPageBase instantiateGUIPage(InstallerBase installer) {
        return new GUIPage((OakInstaller) installer);
    }

    @Override
    public HeadlessPageExecuteResult executeShowHeadless() {
        AloneSetupData data = mInstaller.getAloneSetupData();

        mInstaller.showHeadlessPage(
            getText("headless.clientAddress.title"),
            getText("headless.clientAddress.msg"),
            getText("headless.clientAddress.press")
            );

        while(true) {
            String clientAddress = mInstaller.readHeadlessInputLine(data.getmClientAddress());
            if(EMailAddressValidator.isValidMailAddress(clientAddress)){
                data.setmClientAddress(clientAddress);
                break;
            }

            mInstaller.showHeadlessText(getText("headless.err.invalidEMailAddress"));
        }

        mInstaller.showHeadlessPage(
            getText("headless.passwordExistsQuery.title"),
            getText("headless.passwordExistsQuery.msg"),
            getText("headless.passwordExistsQuery.press")
            );

        boolean clientPasswordMustBeRegistered = !mInstaller.readHeadlessInputLine(
            data.ismClientPasswordMustBeRegistered() ? getText("headless.choice.NO") : getText("headless.choice.YES")
            ).equalsIgnoreCase(getText("headless.choice.YES"));
        data.setmClientPasswordMustBeRegistered(clientPasswordMustBeRegistered);

        String password;
        if (!clientPasswordMustBeRegistered) {
            mInstaller.showHeadlessPage(
                getText("headless.passwordExists.title"),
                getText("headless.passwordExists.msg"),
                getText("headless.passwordExists.press")
                );

            while(true) {
                password = mInstaller.readHeadlessInputLine(null);
                if(password != null && !password.isEmpty()){
                    break;
                }

                mInstaller.showHeadlessText(getText("headless.err.passwordEmpty"));
            }
        } else {
            mInstaller.showHeadlessPage(
                getText("headless.passwordNotExists.title"),
                getText("headless.passwordNotExists.msg"),
                getText("headless.passwordNotExists.press")
                );

            password = queryHeadlessPassword(
                null,
                false,
                true
                );
        }
        data.setmClientPassword(password);

        return InstallWizardPageBase.HeadlessPageExecuteResult.CONTINUE;
    }

    @Override
    public String getmSummary(AloneSetupData aloneSetupData) {
        String space = InstallerBase.sHeadless ? " " : "        ";

        return space + getText("label.summary.clientAddress") + " " + aloneSetupData.getmClientAddress() + InstallerBase.LINEBREAK +
            space + getText("label.summary.clientPassword") + " ******** " + (aloneSetupData.ismClientPasswordMustBeRegistered() ? getText("msg.summary.passwordToBeRegistered") : getText("msg.summary.passwordExists")) + InstallerBase.LINEBREAK;
    }

    protected class GUIPage extends GUIPageBase {
        private JPanel mContent;
        private JTextPane mDescription;
        private JLabel mAddressLabel;
        private JTextField mAddress;
        private JTextPane mAddressComment;
        private JLabel mPasswordLabel;
        private JTextPane mPasswordDescription;
        private JComboBox<String> mPasswordType;
        private JTextField mPassword;
        private JTextPane mMinimumLengthNote;

        protected GUIPage(OakInstaller installer) {
            super();
            $$$setupUI$$$();

            // set the texts
            mDescription.setText(ListservClientAddressPage.this.getText("msg.description"));
            mAddressLabel.setText(ListservClientAddressPage.this.getText("label.address"));
            mAddressComment.setText(ListservClientAddressPage.this.getText("msg.address"));
            mPasswordLabel.setText(ListservClientAddressPage.this.getText("label.password"));
            mPasswordDescription.setText(ListservClientAddressPage.this.getText("msg.password"));
            mMinimumLengthNote.setText(ListservClientAddressPage.this.getText("msg.minimumPasswordLength"));

            // get the aloneSetupData
            AloneSetupData data = installer.getAloneSetupData();
            boolean exists = data.ismClientPasswordMustBeRegistered();

            // add the complex validator about the password. The user can choose to register a new password,
            // hence the password must be complex. Otherwise (if already exists), there is no way of knowing how complex it is
            OptionalValidatorWrapper lengthValidator = new OptionalValidatorWrapper(
                new MinimumStringLengthValidator(10, false, mPassword),
                exists
                );
            
            OptionalValidatorWrapper listservValidator = new OptionalValidatorWrapper(
                new ListservPasswordValidator(false, mPassword),
                exists
                );

            OptionalValidatorWrapper complexityValidator = new OptionalValidatorWrapper(
                new PasswordComplexityValidator(false, mPassword),
                exists
                );

            PageInputValidator pageInputValidator = new PageInputValidator(
                installer.getmFrame()
                );
            pageInputValidator.addValidator(new EMailAddressValidator(mAddress, false));
            pageInputValidator.addValidator(new NotEmptyValidator(mPassword));
            pageInputValidator.addValidator(lengthValidator);
            pageInputValidator.addValidator(listservValidator);
            pageInputValidator.addValidator(complexityValidator);
            mAddress.addKeyListener(pageInputValidator);
            mPassword.addKeyListener(pageInputValidator);

            // initialize the data into the GUI
            mAddress.setText(data.getmClientAddress());
            mPassword.setText(data.getmClientPassword());
            mPasswordType.addItem(ListservClientAddressPage.this.getText("msg.existingPassword"));
            mPasswordType.addItem(ListservClientAddressPage.this.getText("msg.mustRegisterPassword"));
            mPasswordType.setSelectedIndex(exists ? 1 : 0);
            mMinimumLengthNote.setVisible(exists);
            mPasswordType.addItemListener(e -> {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    // the event can be from deselected to selected
                    boolean enable = mPasswordType.getSelectedIndex() == 1;

                    mMinimumLengthNote.setVisible(enable);
                    lengthValidator.setEnabled(enable);
                    listservValidator.setEnabled(enable);
                    complexityValidator.setEnabled(enable);
                    pageInputValidator.keyReleased(null);
                }
            });

            // change the font of the comment
            Font comment = mAddressComment.getFont();
            Font newCommentFont = new Font(comment.getName(), comment.getStyle(), comment.getSize() - 1);
            mAddressComment.setFont(newCommentFont);

            // change the font of the minimum length note
            mMinimumLengthNote.setFont(newCommentFont);

            // change the fonts of the labels
            Font newLabelFont = new Font(comment.getName(), comment.getStyle() | Font.BOLD, comment.getSize());
            mAddressLabel.setFont(newLabelFont);
            mPasswordLabel.setFont(newLabelFont);
        }

        @Override
        public JPanel getGUIContent() {
            return mContent;
        }

        @Override
        public void saveGUIInputValues() {
            AloneSetupData data = ListservClientAddressPage.this.mInstaller.getAloneSetupData();
            data.setmClientAddress(mAddress.getText());
            data.setmClientPassword(mPassword.getText());
            data.setmClientPasswordMustBeRegistered(mPasswordType.getSelectedIndex() == 1);
        }

        @Override
        public void notifyGUIVisible() {
            String password = mPassword.getText();
            boolean passwordOK = mPasswordType.getSelectedIndex() == 0 ?
                !password.isEmpty() :
                password.length() >= 10 && PasswordUtil.isComplexPassword(password);

            boolean enable = EMailAddressValidator.isValidMailAddress(mAddress.getText()) && passwordOK;

            ListservClientAddressPage.this.mInstaller.getmFrame().enableBack(enable);
            ListservClientAddressPage.this.mInstaller.getmFrame().enableNext(enable);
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
            mContent.setLayout(new GridLayoutManager(10, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
            final Spacer spacer1 = new Spacer();
            mContent.add(spacer1, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
            mAddressLabel = new JLabel();
            mAddressLabel.setText("Address:");
            mContent.add(mAddressLabel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            mAddress = new JTextField();
            mAddress.setMargin(new Insets(1, 1, 1, 1));
            mContent.add(mAddress, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
            mAddressComment = new JTextPane();
            mAddressComment.setEditable(false);
            mAddressComment.setEnabled(false);
            mAddressComment.setFocusCycleRoot(false);
            mAddressComment.setFocusable(false);
            mAddressComment.setMargin(new Insets(3, 0, 3, 3));
            mAddressComment.setOpaque(false);
            mAddressComment.setRequestFocusEnabled(false);
            mAddressComment.setText("explanation about SITE.CFG");
            mAddressComment.setVerifyInputWhenFocusTarget(false);
            mContent.add(mAddressComment, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
            mPasswordLabel = new JLabel();
            mPasswordLabel.setText("Password:");
            mContent.add(mPasswordLabel, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            mPasswordDescription = new JTextPane();
            mPasswordDescription.setEditable(false);
            mPasswordDescription.setEnabled(false);
            mPasswordDescription.setFocusCycleRoot(false);
            mPasswordDescription.setFocusable(false);
            mPasswordDescription.setMargin(new Insets(3, 0, 3, 3));
            mPasswordDescription.setOpaque(false);
            mPasswordDescription.setRequestFocusEnabled(false);
            mPasswordDescription.setText("explanation about password");
            mPasswordDescription.setVerifyInputWhenFocusTarget(false);
            mContent.add(mPasswordDescription, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
            mPasswordType = new JComboBox<>();
            mContent.add(mPasswordType, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            mPassword = new JTextField();
            mPassword.setMargin(new Insets(1, 1, 1, 1));
            mContent.add(mPassword, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
            mDescription = new JTextPane();
            mDescription.setEditable(false);
            mDescription.setEnabled(false);
            mDescription.setFocusCycleRoot(false);
            mDescription.setFocusable(false);
            mDescription.setMargin(new Insets(3, 0, 3, 3));
            mDescription.setOpaque(false);
            mDescription.setRequestFocusEnabled(false);
            mDescription.setText("Client address explanation...");
            mDescription.setVerifyInputWhenFocusTarget(false);
            mContent.add(mDescription, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
            final Spacer spacer2 = new Spacer();
            mContent.add(spacer2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), null, 0, false));
            mMinimumLengthNote = new JTextPane();
            mMinimumLengthNote.setEditable(false);
            mMinimumLengthNote.setEnabled(false);
            mMinimumLengthNote.setFocusCycleRoot(false);
            mMinimumLengthNote.setFocusable(false);
            mMinimumLengthNote.setMargin(new Insets(0, 0, 3, 3));
            mMinimumLengthNote.setOpaque(false);
            mMinimumLengthNote.setRequestFocusEnabled(false);
            mMinimumLengthNote.setText("minimum length note");
            mMinimumLengthNote.setVerifyInputWhenFocusTarget(false);
            mContent.add(mMinimumLengthNote, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mContent;
        }
    }
}
