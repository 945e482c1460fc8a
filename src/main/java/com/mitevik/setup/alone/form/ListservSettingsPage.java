/*
 * Gathers four optional LISTSERV connection settings: host, TCPGUI port, client address and client
 * password. Unset is stored as null for text values and -1 for the port, on both the console and
 * GUI paths. On the console, each setting first gets a yes/no question, and no clears it. Yes then
 * reads a value, and for host, port and address repeats until it is accepted. The GUI page has
 * four text fields, three of them checked as optional by a PageInputValidator. saveGUIInputValues
 * turns empty fields into the unset values, and getmSummary prints nothing when all four are
 * unset.
 */
package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.InstallWizardPageBase;
import com.mitevik.setup.common.validation.EMailAddressValidator;
import com.mitevik.setup.common.validation.HostNameValidator;
import com.mitevik.setup.common.validation.PageInputValidator;
import com.mitevik.setup.common.validation.PortValidator;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class ListservSettingsPage extends AloneInstallWizardPageBase implements SummaryAware {

    public ListservSettingsPage(OakInstaller installer) {
        super(installer, "ListservSettingsPage", true);
    }

    @Override
    protected GUIPageBase instantiateGUIPage(InstallerBase installer) {
        // Passes the installer uncast, because this GUIPage only needs InstallerBase.getmFrame.
        return new GUIPage(installer);
    }

    @Override
    public HeadlessPageExecuteResult executeShowHeadless() {
        mInstaller.showHeadlessPage(
                getText("headless.title"),
                getText("headless.msg"),
                getText("headless.press"));
        AloneSetupData setupData = mInstaller.getAloneSetupData();

        mInstaller.showHeadlessText(getText("headless.query.LISTSERVHost"));
        // The YES text is passed when a host is already stored, NO otherwise. Any reply other than
        // the YES text, ignoring case, clears the host to null.
        if (!mInstaller
                .readHeadlessInputLine(
                        setupData.getmLISTSERVHost() != null ?
                                getText("headless.choice.YES") :
                                getText("headless.choice.NO")
                )
                .equalsIgnoreCase(getText("headless.choice.YES"))) {
            setupData.setmLISTSERVHost(null);
        } else {
            mInstaller.showHeadlessText(getText("headless.prompt.LISTSERVHost"));
            while(true) {
                String host = mInstaller.readHeadlessInputLine(setupData.getmLISTSERVHost());
                // Null or empty input is accepted and stored as null, the same "unset" value the
                // GUI page uses.
                if(host == null || host.isEmpty() || NetUtil.isValidHostName(host)) {
                    setupData.setmLISTSERVHost(host == null || host.isEmpty() ? null : host);
                    break;
                }
                mInstaller.showHeadlessText(getText("headless.err.invalidHostName"));
            }
        }

        mInstaller.showHeadlessText(getText("headless.query.TCPGUIPort"));
        // Same yes/no pattern as the host; -1 is the port's unset value, so a no answer stores -1.
        if (!mInstaller
                .readHeadlessInputLine(
                        setupData.getmTCPGUIPort() != -1 ?
                                getText("headless.choice.YES") :
                                getText("headless.choice.NO")
                )
                .equalsIgnoreCase(getText("headless.choice.YES"))) {
            setupData.setmTCPGUIPort(-1);
        } else {
            mInstaller.showHeadlessText(getText("headless.prompt.TCPGUIPort"));
            while(true) {
                // When no port is stored, AloneSetupData.DEFAULT_TCPGUI_PORT is passed to the read
                // instead of -1.
                String port = mInstaller
                        .readHeadlessInputLine(
                                String.valueOf(setupData.getmTCPGUIPort() == -1 ? AloneSetupData.DEFAULT_TCPGUI_PORT : setupData.getmTCPGUIPort())
                        );
                try {
                    // validatePort converts the text; a NumberFormatException from it is reported
                    // and the prompt repeats, while other exceptions are not caught here.
                    setupData.setmTCPGUIPort(PortValidator.validatePort(port));
                    break;
                }
                catch (NumberFormatException e) {
                    mInstaller.showHeadlessText(getText("headless.err.invalidPort"));
                }
            }
        }

        mInstaller.showHeadlessText(getText("headless.query.clientAddress"));
        if (!mInstaller
                .readHeadlessInputLine(
                        setupData.getmClientAddress() != null ?
                                getText("headless.choice.YES") :
                                getText("headless.choice.NO")
                )
                .equalsIgnoreCase(getText("headless.choice.YES"))) {
            setupData.setmClientAddress(null);
        } else {
            mInstaller.showHeadlessText(getText("headless.prompt.clientAddress"));
            while(true) {
                String address = mInstaller.readHeadlessInputLine(setupData.getmClientAddress());
                // Follows the host's rule: null or empty becomes null, otherwise the address must
                // pass EMailAddressValidator.
                if(address == null || address.isEmpty() || EMailAddressValidator.isValidMailAddress(address)) {
                    setupData.setmClientAddress(address == null || address.isEmpty() ? null : address);
                    break;
                }
                mInstaller.showHeadlessText(getText("headless.err.invalidEMailAddress"));
            }
        }

        mInstaller.showHeadlessText(getText("headless.query.clientPassword"));
        if (!mInstaller
                .readHeadlessInputLine(
                        setupData.getmClientPassword() != null ?
                                getText("headless.choice.YES") :
                                getText("headless.choice.NO")
                )
                .equalsIgnoreCase(getText("headless.choice.YES"))) {
            setupData.setmClientPassword(null);
        } else {
            mInstaller.showHeadlessText(getText("headless.prompt.clientPassword"));
            // Null is passed, so the stored password is not handed to the read, and the reply is
            // stored as read without any check.
            setupData.setmClientPassword(mInstaller.readHeadlessInputLine(null));
        }

        return HeadlessPageExecuteResult.CONTINUE;
    }

    @Override
    public String getmSummary(AloneSetupData data) {
        // Returns an empty string when all four settings are unset, so the summary shows no lines
        // for this page at all.
        if (data.getmLISTSERVHost() == null && data.getmTCPGUIPort() == -1 && data.getmClientAddress() == null && data.getmClientPassword() == null) {
            return "";
        }
        StringBuilder summary = new StringBuilder();
        String spacing = InstallerBase.sHeadless ? " " : "        ";
        // The heading is added only when no LISTSERV main folder is set in the setup data;
        // otherwise the setting lines appear without it.
        if(data.getmListservMainFolder() == null) {
            summary.append(getText("label.summary.luiSettings")).append(InstallerBase.LINEBREAK);
        }
        if (data.getmLISTSERVHost() != null) {
            summary.append(spacing).append(getText("label.summary.listservHost")).append(' ').append(data.getmLISTSERVHost()).append(InstallerBase.LINEBREAK);
        }
        if (data.getmTCPGUIPort() != -1) {
            summary.append(spacing).append(getText("label.summary.tcpguiPort")).append(' ').append(data.getmTCPGUIPort()).append(InstallerBase.LINEBREAK);
        }
        if (data.getmClientAddress() != null) {
            summary.append(spacing).append(getText("label.summary.clientAddress")).append(' ').append(data.getmClientAddress()).append(InstallerBase.LINEBREAK);
        }
        if (data.getmClientPassword() != null) {
            // The password is masked: the summary is shown on screen and the console output may be logged.
            summary.append(spacing).append(getText("label.summary.clientPassword")).append(' ').append("********").append(InstallerBase.LINEBREAK);
        }
        return summary.toString();
    }

    private class GUIPage extends GUIPageBase {

        private JPanel mContent;

        private JTextPane mDescription;

        private JTextField mHost;

        private JTextField mTCPGUIPort;

        private JTextField mClientAddress;

        private JTextField mClientPassword;
        private JLabel mHostLabel;
        private JLabel mTCPGUIPortLabel;
        private JLabel mClientAddressLabel;
        private JLabel mClientPasswordLabel;

        /**
         * All three validators get true as their second argument, matching the optional fields;
         * the client password field has no validator and no key listener.
         */
        private GUIPage(InstallerBase installer) {
            super();
            $$$setupUI$$$();
            mDescription.setText(getText("msg.description"));
            mHostLabel.setText(getText("label.listservHost"));
            mTCPGUIPortLabel.setText(getText("label.tcpguiPort"));
            mClientAddressLabel.setText(getText("label.clientAddress"));
            mClientPasswordLabel.setText(getText("label.clientPassword"));

            PageInputValidator pageInputValidator = new PageInputValidator(installer.getmFrame());
            pageInputValidator.addValidator(new HostNameValidator(mHost, true));
            pageInputValidator.addValidator(new EMailAddressValidator(mClientAddress, true));
            pageInputValidator.addValidator(new PortValidator(mTCPGUIPort, true));
            mHost.addKeyListener(pageInputValidator);
            mClientAddress.addKeyListener(pageInputValidator);
            mTCPGUIPort.addKeyListener(pageInputValidator);
        }

        @Override
        public JPanel getGUIContent() {
            return mContent;
        }

        @Override
        public void saveGUIInputValues() {
            AloneSetupData setupData = mInstaller.getAloneSetupData();

            String host = mHost.getText();
            // An empty field stores null, the unset value the console path and getmSummary also
            // use.
            setupData.setmLISTSERVHost(!host.isEmpty() ? host : null);
            String port = mTCPGUIPort.getText();
            // The port text must be empty or a parseable integer: "" stores -1 and "8080" stores
            // 8080, while other text makes Integer.parseInt throw NumberFormatException.
            setupData.setmTCPGUIPort(!port.isEmpty() ? Integer.parseInt(port) : -1);
            String clientAddress = mClientAddress.getText();
            setupData.setmClientAddress(!clientAddress.isEmpty() ? clientAddress : null);
            String clientPassword = mClientPassword.getText();
            setupData.setmClientPassword(!clientPassword.isEmpty() ? clientPassword : null);
        }

        /**
         * Builds a 10-row, 1-column grid. Row 0 holds the description with a preferred height of
         * 50. Labels sit on rows 1, 3, 5 and 7 with their fields directly below on rows 2, 4, 6
         * and 8, and row 9 is a growing spacer. The placeholder texts are replaced by the
         * constructor.
         */
        private void $$$setupUI$$$() {
            JPanel panel = new JPanel();
            mContent = panel;
            panel.setLayout(new GridLayoutManager(10, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
            JTextPane pane = new JTextPane();
            mDescription = pane;
            pane.setEditable(false);
            pane.setEnabled(false);
            pane.setFocusCycleRoot(false);
            pane.setFocusable(false);
            pane.setMargin(new Insets(3, 0, 3, 3));
            pane.setOpaque(false);
            pane.setRequestFocusEnabled(false);
            pane.setText("description");
            pane.setVerifyInputWhenFocusTarget(false);
            panel.add(pane, new GridConstraints(0, 0, 1, 1, 9, 1, 5, 0, null, new Dimension(-1, 50), null));
            panel.add(new Spacer(), new GridConstraints(9, 0, 1, 1, 0, 2, 1, 6, null, null, null));
            JLabel label = new JLabel();
            mHostLabel = label;
            label.setText("Host");
            panel.add(label, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
            JLabel label1 = new JLabel();
            mTCPGUIPortLabel = label1;
            label1.setText("Port");
            panel.add(label1, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
            JLabel label2 = new JLabel();
            mClientAddressLabel = label2;
            label2.setText("Address");
            panel.add(label2, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
            JLabel label3 = new JLabel();
            mClientPasswordLabel = label3;
            label3.setText("Password");
            panel.add(label3, new GridConstraints(7, 0, 1, 1, 8, 0, 0, 0, null, null, null));
            JTextField field = new JTextField();
            mHost = field;
            panel.add(field, new GridConstraints(2, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
            JTextField field1 = new JTextField();
            mTCPGUIPort = field1;
            panel.add(field1, new GridConstraints(4, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
            JTextField field2 = new JTextField();
            mClientAddress = field2;
            panel.add(field2, new GridConstraints(6, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
            JTextField field3 = new JTextField();
            mClientPassword = field3;
            panel.add(field3, new GridConstraints(8, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
        }

        /**
         * Returns the same root panel as getGUIContent.
         */
        public JComponent $$$getRootComponent$$$() {
            return mContent;
        }
    }
}
