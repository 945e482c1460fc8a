package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.validation.HostNameValidator;
import com.mitevik.setup.common.validation.PageInputValidator;
import com.mitevik.setup.common.validation.PortValidator;

import java.awt.Dimension;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class GeneralSettingsPage extends AloneInstallWizardPageBase implements SummaryAware{

    public GeneralSettingsPage(
            OakInstaller mInstaller
            ) {
        super(
            mInstaller, 
            "GeneralSettingsPage", 
            true);
    }

    @Override
    protected GUIPageBase instantiateGUIPage(InstallerBase mInstaller) {
        return new GUIPage(mInstaller);
    }

    @Override
    public HeadlessPageExecuteResult executeShowHeadless() {
        AloneSetupData data = mInstaller.getAloneSetupData();
        
        mInstaller.showHeadlessPage(
            getText("headless.title"), 
            getText("headless.msg"), 
            getText("headless.press")
            );
        
        mInstaller.showHeadlessText(getText("headless.hostName"));
        
        while (true) {
            // The currently stored host name is offered as the prompt text.
            String input = mInstaller.readHeadlessInputLine(data.getmConnectionHostName());
            // An empty line skips the syntax check and goes straight to the local-address test; a
            // syntactically invalid name is rejected here without any lookup.
            if (input.isEmpty() || NetUtil.isValidHostName(input)) {
                boolean isLocalHostName = false;
                try {
                    InetAddress addr = InetAddress.getByName(input);
                    isLocalHostName = "127.0.1.1".equals(addr.getHostAddress()) || NetworkInterface.getByInetAddress(addr) != null;
                }catch(SocketException | UnknownHostException se){
                    isLocalHostName = false;
                }

                if(isLocalHostName){
                    data.setmConnectionHostName(input);
                    
                    // The tracking host is set only while it is null: it becomes the connection
                    // host when ismTRKSelected is true and an empty string otherwise; a non-null
                    // value is left alone.
                    if (data.getmTrackingURLHost() == null) {
                        if (data.ismTRKSelected()) {
                            data.setmTrackingURLHost(data.getmConnectionHostName());                            
                        }else{
                            data.setmTrackingURLHost("");
                        }
                    }
                    
                    break;
                }
            } else {
                mInstaller.showHeadlessText(getText("headless.err.invalidHostName"));
                continue;
            }

            // Reached only when the name was well formed but not local; the loop then asks again.
            mInstaller.showHeadlessText(getText("headless.err.notLocalHostName"));
        }

        mInstaller.showHeadlessText(getText("headless.httpPort"));
        
        while (true) {
            // When no port is stored (-1), the prompt shows DEFAULT_HTTP_PORT instead.
            String input = mInstaller.readHeadlessInputLine(String.valueOf(data.getmHTTPPort() == -1 ? AloneSetupData.DEFAULT_HTTP_PORT : data.getmHTTPPort()));
            try {
                // validatePort signals bad input with NumberFormatException, which is caught below
                // to print the error and ask again.
                int val = PortValidator.validatePort(input);
                data.setmHTTPPort(val);

                // Same one-time setting as for the host: a tracking port of -2 becomes the HTTP
                // port just stored when ismTRKSelected, otherwise -1; e.g. port 8080 with tracking
                // selected gives a tracking port of 8080.
                if (data.getmTrackingURLPort() == -2) {
                    if (data.ismTRKSelected()) {
                        data.setmTrackingURLPort(data.getmHTTPPort());
                    } else {
                        data.setmTrackingURLPort(-1);
                    }
                }
                
                break;
            } catch(NumberFormatException nfe){
                mInstaller.showHeadlessText(getText("headless.err.invalidPort"));
            }
        }
        
        return HeadlessPageExecuteResult.CONTINUE;
    }
    
    private class GUIPage extends GUIPageBase {
        
        private JPanel mContent;
        private JTextPane mDescription;
        private JLabel mHostNameLabel;
        private JTextField mHostName;
        private JLabel mHTTPPortLabel;
        private JTextField mHTTPPort;

        /**
         * Receives the installer as InstallerBase and casts it to OakInstaller to read the setup
         * data, so it must be given an OakInstaller.
         */
        private GUIPage(InstallerBase mInstaller) {
            $$$setupUI$$$();
            
            this.mDescription.setText(getText("msg.description"));
            
            this.mHostNameLabel.setText(getText("label.hostName"));
            this.mHTTPPortLabel.setText(getText("label.httpPort"));
            
            AloneSetupData data = ((OakInstaller)mInstaller).getAloneSetupData();
            this.mHostName.setText(data.getmConnectionHostName());
            // -1 shows as an empty field, and saveGUIInputValues maps an empty field back to -1,
            // so an untouched default survives a save.
            this.mHTTPPort.setText(
                data.getmHTTPPort() == -1 ? 
                    "" : 
                    String.valueOf(data.getmHTTPPort()));
            
            // A single validator holds both the host-name check and the port check and is
            // registered as key listener on both fields, so it receives key events from either.
            PageInputValidator pageValidator = new PageInputValidator(mInstaller.getmFrame());
            pageValidator.addValidator(new HostNameValidator(this.mHostName, false));
            pageValidator.addValidator(new PortValidator(this.mHTTPPort, true));
            
            mHostName.addKeyListener(pageValidator);
            mHTTPPort.addKeyListener(pageValidator);
        }
        
        @Override
        public JPanel getGUIContent() {
            return this.mContent;
        }

        @Override
        public void saveGUIInputValues() {
            AloneSetupData data = mInstaller.getAloneSetupData();
            products:{
                // The field text is stored as typed; the local-address test is done separately in
                // allowsNext.
                data.setmConnectionHostName(this.mHostName.getText());

                if (data.getmTrackingURLHost() == null) {
                    if (data.ismTRKSelected()) {
                        data.setmTrackingURLHost(data.getmConnectionHostName());                            
                    }else{
                        data.setmTrackingURLHost("");
                    }
                }
            }
            ports:{
                int httpPort;
                String s = this.mHTTPPort.getText();
                // Empty text saves -1, the default marker; any other text is parsed as a decimal
                // integer.
                if (!s.isEmpty()) {
                    httpPort = Integer.parseInt(s);
                }else{
                    httpPort = -1;
                }
                
                data.setmHTTPPort(httpPort);
                
                // Matches the tracking-port setting in executeShowHeadless, applied only while the
                // stored tracking port is still -2.
                if (data.getmTrackingURLPort() == -2) {
                    if (data.ismTRKSelected()) {
                        data.setmTrackingURLPort(data.getmHTTPPort());
                    }else{
                        data.setmTrackingURLPort(-1);
                    }
                }
            }
        }
        
        /**
         * Does not defer to the base class: the result depends only on the host-name field, which
         * is resolved again on every call with the same local test as the headless path. On
         * failure it shows an error dialog on the installer frame and blocks the step; the port
         * field plays no part here.
         */
        public boolean allowsNext(){
            boolean isLocalHostName = false;
            try {
                InetAddress addr = InetAddress.getByName(this.mHostName.getText());
                isLocalHostName = "127.0.1.1".equals(addr.getHostAddress()) || NetworkInterface.getByInetAddress(addr) != null;
            }catch(SocketException | UnknownHostException se){
                isLocalHostName = false;
            }
            
            if(isLocalHostName){}else{
                mInstaller.showOKMessage(
                        mInstaller.getmFrame(), 
                        getText("msg.notLocalHostName"), 
                        getText("title.notLocalHostName"),
                        JOptionPane.ERROR_MESSAGE
                        );
                return false;
            }
            
            return true;
        }

        // IMPORTANT: The following code has been automatically generated by the UI Designer
        // in order to support GUI preview in the designer. If changes are made
        // to this file outside the designer it likely will be overwritten upon
        // compilation
        @SuppressWarnings("all")
        private void $$$setupUI$$$() {
            mContent = new JPanel();
            // Six rows in one column: description, host label, host field, port label, port field,
            // and a growing spacer at the bottom; the components are added out of row order, and
            // the row index in each GridConstraints decides where they appear.
            mContent.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1));
            mDescription = new JTextPane();
            mDescription.setEditable(false);
            mDescription.setEnabled(false);
            mDescription.setFocusCycleRoot(false);
            mDescription.setFocusable(false);
            mDescription.setMargin(new Insets(3, 0, 3, 3));
            mDescription.setOpaque(false);
            mDescription.setRequestFocusEnabled(false);
            mDescription.setText("General Settings description");
            mDescription.setVerifyInputWhenFocusTarget(false);
            mContent.add(mDescription, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(-1, 50), null));
            final Spacer spacer1 = new Spacer();
            mContent.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            mHTTPPortLabel = new JLabel();
            mHTTPPortLabel.setText("HTTP port:");
            mContent.add(mHTTPPortLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
            mHTTPPort = new JTextField();
            // The port field prefers a width of 80 pixels and the host field 150; both fill their
            // row horizontally.
            mContent.add(mHTTPPort, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(80, -1), null));
            mHostNameLabel = new JLabel();
            mHostNameLabel.setText("Host Name");
            mContent.add(mHostNameLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
            mHostName = new JTextField();
            mContent.add(mHostName, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mContent;
        }
    }

    @Override
    public String getmSummary(AloneSetupData data) {
        StringBuilder sb = new StringBuilder();
        
        // One space of indent for console output, eight for the GUI summary.
        String prefix = InstallerBase.sHeadless ? " " : "        ";
        
        sb.append(prefix).append(getText("label.summary.hostName")).append(' ');
        sb.append(data.getmConnectionHostName()).append(InstallerBase.LINEBREAK);
        
        sb.append(prefix).append(getText("label.summary.httpPort")).append(' ');
        // A port of -1 prints as DEFAULT_HTTP_PORT followed by the default-suffix text, so the
        // summary always shows a number; any other value prints as stored.
        if (data.getmHTTPPort() == -1) {
            sb.append(AloneSetupData.DEFAULT_HTTP_PORT).append(' ').append(getText("msg.summary.defaultSuffix")).append(InstallerBase.LINEBREAK);
        } else {
            sb.append(data.getmHTTPPort()).append(InstallerBase.LINEBREAK);
        }
        
        return sb.toString();
    }

}
