/*
 * Collects the postmaster mail address and password for the installer's shared AloneSetupData,
 * either on the console or on a Swing panel. The console path loops until the address passes
 * EMailAddressValidator. It then asks whether the password already exists and reads either a
 * non-empty existing password or a new one through queryHeadlessPassword. GUIPage fills its fields
 * from the same setup data when built, checks them through a PageInputValidator registered as key
 * listener, and writes them back in saveGUIInputValues. A combo box choosing between an existing
 * and a to-be-registered password switches three extra password validators and a minimum-length
 * note on or off.
 */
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

public class ListservPostmasterAddressPage extends AloneInstallWizardPageBase implements SummaryAware {

    public ListservPostmasterAddressPage(OakInstaller installer) {
        // Uses a fixed page name and passes true as the clearCompletion flag to the base class.
        super(installer, "ListservPostmasterAddressPage", true);
    }

    /**
     * Lets a subclass supply its own page name and clearCompletion flag while reusing this page's
     * console and GUI logic.
     */
    protected ListservPostmasterAddressPage(OakInstaller installer, String name, boolean clearCompletion) {
        super(installer, name, clearCompletion);
    }

    @Override
    protected GUIPageBase instantiateGUIPage(InstallerBase installer) {
        // The installer is cast because GUIPage needs OakInstaller.getAloneSetupData; any other
        // InstallerBase here would throw ClassCastException.
        return new GUIPage((OakInstaller) installer);
    }

    @Override
    public HeadlessPageExecuteResult executeShowHeadless() {
        AloneSetupData setupData = mInstaller.getAloneSetupData();

        mInstaller.showHeadlessPage(
                getText("headless.postmasterAddress.title"),
                getText("headless.postmasterAddress.msg"),
                getText("headless.postmasterAddress.press"));
        // The loop has no exit until an address is accepted, so the console page cannot be left
        // with an invalid address stored. The stored address is handed to each read.
        while(true) {
            String address = mInstaller.readHeadlessInputLine(setupData.getmPostmasterAddress());
            if(EMailAddressValidator.isValidMailAddress(address)) {
                setupData.setmPostmasterAddress(address);
                break;
            }
            mInstaller.showHeadlessText(getText("headless.err.invalidEMailAddress"));
        }

        mInstaller.showHeadlessPage(
                getText("headless.passwordExistsQuery.title"),
                getText("headless.passwordExistsQuery.msg"),
                getText("headless.passwordExistsQuery.press"));
        // The argument is the YES text when the stored state says the password already exists
        // (must-be-registered false), and NO otherwise. Only an answer equal to the YES text,
        // ignoring case, counts as yes; any other reply is taken as no.
        boolean exists = mInstaller
                .readHeadlessInputLine(
                        setupData.ismPostmasterPasswordMustBeRegistered() ?
                            getText("headless.choice.NO") :
                            getText("headless.choice.YES")
                        )
                .equalsIgnoreCase(getText("headless.choice.YES"));
        // The flag is stored inverted: an answer of yes (password exists) stores false, meaning
        // nothing needs registering.
        setupData.setmPostmasterPasswordMustBeRegistered(!exists);

        if (exists) {
            mInstaller.showHeadlessPage(
                    getText("headless.passwordExists.title"),
                    getText("headless.passwordExists.msg"),
                    getText("headless.passwordExists.press"));
            while (true) {
                // Null is passed, so the stored password is not handed to the read; null or empty
                // replies are rejected and the prompt repeats.
                String password = mInstaller.readHeadlessInputLine(null);
                if (password == null || password.isEmpty()) {
                    mInstaller.showHeadlessText(getText("headless.err.passwordEmpty"));
                }
                else {
                    setupData.setmPostmasterPassword(password);
                    break;
                }
            }
        }
        else {
            mInstaller.showHeadlessPage(
                    getText("headless.passwordNotExists.title"),
                    getText("headless.passwordNotExists.msg"),
                    getText("headless.passwordNotExists.press"));
            // A password that must be registered is read through the base-class helper
            // queryHeadlessPassword instead of the plain non-empty loop used for an existing
            // password.
            setupData.setmPostmasterPassword(
                    queryHeadlessPassword(null, false, true));
       }

        return HeadlessPageExecuteResult.CONTINUE;
    }

    @Override
    public String getmSummary(AloneSetupData data) {
        // Console output is indented by one space, the GUI summary by eight, the same spacing as
        // the other summary pages.
        String spacing = InstallerBase.sHeadless ? " " : "        ";
        // The password itself is never shown: eight asterisks stand in for it, followed by a text
        // telling whether it will be registered or already exists.
        return
                spacing + getText("label.summary.postmasterAddress") + " " + data.getmPostmasterAddress() + InstallerBase.LINEBREAK +
                spacing + getText("label.summary.postmasterPassword") + " ******** " +
                getText(data.ismPostmasterPasswordMustBeRegistered() ? "msg.summary.passwordToBeRegistered" : "msg.summary.passwordExists") +
                InstallerBase.LINEBREAK;
    }

    /**
     * The combo box index carries the password mode throughout: 0 means an existing password, 1
     * means one that must be registered.
     */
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

        protected GUIPage(final OakInstaller installer) {
            super();
            // Must run before anything else in the constructor, because it creates every component
            // the following lines use; any field touched earlier would still be null.
            $$$setupUI$$$();

            mDescription.setText(getText("msg.description"));
            mAddressLabel.setText(getText("label.address"));
            mAddressComment.setText(getText("msg.address"));
            mPasswordLabel.setText(getText("label.password"));
            mPasswordDescription.setText(getText("msg.password"));
            mMinimumLengthNote.setText(getText("msg.minimumPasswordLength"));

            final AloneSetupData setupData = installer.getAloneSetupData();
            boolean passwordMustBeRegistered = setupData.ismPostmasterPasswordMustBeRegistered();

            // Each wrapper starts enabled only when a new password must be registered, so an
            // existing password only has to pass NotEmptyValidator. The minimum length of 10 here
            // matches the check in notifyGUIVisible.
            final OptionalValidatorWrapper minimumStringLengthValidator =
                    new OptionalValidatorWrapper(
                            new MinimumStringLengthValidator(10, false, mPassword), passwordMustBeRegistered);
            final OptionalValidatorWrapper listservPasswordValidator =
                    new OptionalValidatorWrapper(
                            new ListservPasswordValidator(false, mPassword), passwordMustBeRegistered);
            final OptionalValidatorWrapper passwordComplexityValidator =
                    new OptionalValidatorWrapper(
                            new PasswordComplexityValidator(false, mPassword), passwordMustBeRegistered);
            // Validators are added in this order and re-run on key events from the address and
            // password fields; the password-type combo box triggers them through its item listener
            // instead.
            PageInputValidator pageInputValidator = new PageInputValidator(installer.getmFrame());
            pageInputValidator.addValidator(new EMailAddressValidator(mAddress, false));
            pageInputValidator.addValidator(new NotEmptyValidator(mPassword));
            pageInputValidator.addValidator(minimumStringLengthValidator);
            pageInputValidator.addValidator(listservPasswordValidator);
            pageInputValidator.addValidator(passwordComplexityValidator);
            mAddress.addKeyListener(pageInputValidator);
            mPassword.addKeyListener(pageInputValidator);

            // Setting text programmatically fires no key events, so no validation runs here;
            // notifyGUIVisible works out the initial button state instead.
            mAddress.setText(setupData.getmPostmasterAddress());
            mPassword.setText(setupData.getmPostmasterPassword());

            mPasswordType.addItem(getText("msg.existingPassword"));
            mPasswordType.addItem(getText("msg.mustRegisterPassword"));
            // Index 1 is selected when the stored data says the password must be registered; the
            // minimum-length note is shown only in that mode.
            mPasswordType.setSelectedIndex(passwordMustBeRegistered ? 1 : 0);
            mMinimumLengthNote.setVisible(passwordMustBeRegistered);
            // Only SELECTED events are handled, because a selection change also fires DESELECTED
            // for the previous item. After switching the note and the three wrappers,
            // keyReleased(null) re-runs validation at once, so the Next button reflects the new
            // rules without a keystroke.
            mPasswordType.addItemListener( e -> {
                    if( e.getStateChange() == ItemEvent.SELECTED) {
                        boolean mustBeRegistered = mPasswordType.getSelectedIndex() == 1;
                        ListservPostmasterAddressPage.GUIPage.this.mMinimumLengthNote.setVisible(mustBeRegistered);
                        minimumStringLengthValidator.setEnabled(mustBeRegistered);
                        listservPasswordValidator.setEnabled(mustBeRegistered);
                        passwordComplexityValidator.setEnabled(mustBeRegistered);
                        pageInputValidator.keyReleased(null);
                    }
            });

            // Both fonts are derived from the address comment's font: hint texts get one point
            // less (for example 12 to 11) and labels get the same size with bold added. OR-ing
            // Font.BOLD keeps an italic style if present.
            Font createAccountHintFont = mAddressComment.getFont();
            Font newFont = new Font(createAccountHintFont.getName(), createAccountHintFont.getStyle(), createAccountHintFont.getSize() - 1);
            mAddressComment.setFont(newFont);
            mMinimumLengthNote.setFont(newFont);

            newFont = new Font(createAccountHintFont.getName(), Font.BOLD | createAccountHintFont.getStyle(), createAccountHintFont.getSize());
            mAddressLabel.setFont(newFont);
            mPasswordLabel.setFont(newFont);
        }

        @Override
        public JPanel getGUIContent() {
            return mContent;
        }

        @Override
        public void saveGUIInputValues() {
            AloneSetupData setupData = mInstaller.getAloneSetupData();

            setupData.setmPostmasterAddress(mAddress.getText());
            setupData.setmPostmasterPassword(mPassword.getText());
            // Persists the mode as a boolean: index 1 (must register) becomes true, index 0
            // (existing) false.
            setupData.setmPostmasterPasswordMustBeRegistered(mPasswordType.getSelectedIndex() == 1);
        }

        @Override
        public void notifyGUIVisible() {
            // Repeats the validators' rules directly rather than running them. In existing mode
            // any non-empty password is enough; in register mode it needs at least 10 characters
            // and PasswordUtil.isComplexPassword. For example "abc" enables the buttons in mode 0
            // but not in mode 1.
            String password = mPassword.getText();
            boolean enable =
                    EMailAddressValidator.isValidMailAddress(mAddress.getText()) &&
                    (
                            mPasswordType.getSelectedIndex() == 0 ?
                            !password.isEmpty() :
                            password.length() >= 10 && PasswordUtil.isComplexPassword(password)
                    );
            // Back and Next are switched together, so the user cannot go back from this page while
            // its input is invalid.
            mInstaller.getmFrame().enableBack(enable);
            mInstaller.getmFrame().enableNext(enable);
        }

        /**
         * Builds a 10-row, 2-column grid. The rows are: 0 address label, 1 description, 2 address
         * field, 3 address comment, 4 a 20-pixel spacer, 5 password label, 6 password description,
         * 7 combo box and password field, 8 minimum-length note under the password field, and 9 a
         * growing spacer. The placeholder texts are replaced by the constructor.
         */
        private void $$$setupUI$$$() {
            JPanel panel = new JPanel();
            mContent = panel;
            panel.setLayout(new GridLayoutManager(10, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
            panel.add(new Spacer(), new GridConstraints(9, 1, 1, 1, 0, 2, 1, 6, null, null, null));
            JLabel label = new JLabel();
            mAddressLabel = label;
            label.setText("Address:");
            panel.add(label, new GridConstraints(0, 0, 1, 2, 8, 0, 0, 0, null, null, null));
            JTextField field = new JTextField();
            mAddress = field;
            field.setMargin(new Insets(1, 1, 1, 1));
            panel.add(field, new GridConstraints(2, 0, 1, 2, 8, 1, 6, 0, null, new Dimension(150, -1), null));
            // Text panes are set read-only, unfocusable and non-opaque so they show multi-line
            // text like a label on the panel background; the same settings repeat for each pane
            // below.
            JTextPane pane = new JTextPane();
            mAddressComment = pane;
            pane.setEditable(false);
            pane.setEnabled(false);
            pane.setFocusCycleRoot(false);
            pane.setFocusable(false);
            pane.setMargin(new Insets(3, 0, 3, 3));
            pane.setOpaque(false);
            pane.setRequestFocusEnabled(false);
            pane.setText("explanation about SITE.CFG");
            pane.setVerifyInputWhenFocusTarget(false);
            panel.add(pane, new GridConstraints(3, 0, 1, 2, 0, 3, 5, 2, null, null, null));
            JLabel label1 = new JLabel();
            mPasswordLabel = label1;
            label1.setText("Password:");
            panel.add(label1, new GridConstraints(5, 0, 1, 2, 8, 0, 0, 0, null, null, null));
            JTextPane pane1 = new JTextPane();
            mPasswordDescription = pane1;
            pane1.setEditable(false);
            pane1.setEnabled(false);
            pane1.setFocusCycleRoot(false);
            pane1.setFocusable(false);
            pane1.setMargin(new Insets(3, 0, 3, 3));
            pane1.setOpaque(false);
            pane1.setRequestFocusEnabled(false);
            pane1.setText("explanation about password");
            pane1.setVerifyInputWhenFocusTarget(false);
            panel.add(pane1, new GridConstraints(6, 0, 1, 2, 0, 3, 5, 2, null, null, null));
            JComboBox<String> box = new JComboBox<>();
            mPasswordType = box;
            panel.add(box, new GridConstraints(7, 0, 1, 1, 8, 1, 2, 0, null, null, null));
            JTextField field1 = new JTextField();
            mPassword = field1;
            field1.setMargin(new Insets(1, 1, 1, 1));
            panel.add(field1, new GridConstraints(7, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
            JTextPane pane2 = new JTextPane();
            mDescription = pane2;
            pane2.setEditable(false);
            pane2.setEnabled(false);
            pane2.setFocusCycleRoot(false);
            pane2.setFocusable(false);
            pane2.setMargin(new Insets(3, 0, 3, 3));
            pane2.setOpaque(false);
            pane2.setRequestFocusEnabled(false);
            pane2.setText("Postmaster address explanation...");
            pane2.setVerifyInputWhenFocusTarget(false);
            panel.add(pane2, new GridConstraints(1, 0, 1, 2, 9, 1, 5, 1, null, null, null));
            panel.add(new Spacer(), new GridConstraints(4, 0, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 20), null));
            JTextPane pane3 = new JTextPane();
            mMinimumLengthNote = pane3;
            pane3.setEditable(false);
            pane3.setEnabled(false);
            pane3.setFocusCycleRoot(false);
            pane3.setFocusable(false);
            pane3.setMargin(new Insets(0, 0, 3, 3));
            pane3.setOpaque(false);
            pane3.setRequestFocusEnabled(false);
            pane3.setText("minimum length note");
            pane3.setVerifyInputWhenFocusTarget(false);
            panel.add(pane3, new GridConstraints(8, 1, 1, 1, 0, 3, 5, 2, null, null, null));
        }

        /**
         * Returns the same root panel as getGUIContent.
         */
        public JComponent $$$getRootComponent$$$() {
            return mContent;
        }
    }
}
