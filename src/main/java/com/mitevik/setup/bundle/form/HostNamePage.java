/*
 * Shows a wizard page where the user enters the connection host name, stored in the installer's
 * shared bundle setup data. The inner GUI page builds its Swing layout first, then replaces the
 * placeholder texts with looked-up texts, pre-fills the field from the setup data and attaches a
 * key-driven validator. allowsNext blocks leaving the page unless the name resolves to an address
 * of this machine. saveGUIInputValues writes the field back into the same setup data object the
 * constructor read it from.
 */
package com.mitevik.setup.bundle.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.setup.bundle.BundleSetupData;
import com.mitevik.setup.bundle.OakInstaller;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.validation.HostNameValidator;
import com.mitevik.setup.common.validation.PageInputValidator;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class HostNamePage
	extends BundleInstallWizardPageBase 
{

    public HostNamePage(
    	final OakInstaller installer
    	) 
    {
        super(installer, "HostNamePage", true);
    }

    @Override
    protected GUIPageBase instantiateGUIPage(
    	final InstallerBase installer
    	) throws IOException
    {
        return new GUIPage(installer);
    }

    private class GUIPage 
    	extends GUIPageBase
    {

        private JPanel mContent;
        private JTextPane mDescription;
        private JLabel mHostNameLabel;
        private JTextField mHostName;

        private GUIPage(
        	final InstallerBase installer
        	) 
        {
            super();
            // Must run before the lines below, because it is what assigns the component fields
            // they use.
            setupUI();
            mDescription.setText(getText("msg.description"));
            mHostNameLabel.setText(getText("label.hostName"));
            // The cast throws ClassCastException if the installer passed in is not an
            // OakInstaller.
            BundleSetupData bsdm = ((OakInstaller)installer).getBundleSetupData();
            mHostName.setText(bsdm.getmConnectionHostName());
    	    // The validator is a key listener, so it is triggered by key events in the field
    	    // rather than by the Next check below.
    	    mHostName.addKeyListener(
    	    		new PageInputValidator(
    	    				installer.getmFrame(), 
    	    				new HostNameValidator(
    	    						mHostName, 
    	    						false)));
        }

        public JPanel getGUIContent(
        	) 
        {
            return mContent;
        }

    	public void saveGUIInputValues(
    		)
    	{
    		BundleSetupData bsdm = mInstaller.getBundleSetupData();
    		// Copies the field text as typed, with no trimming, so an empty field is stored as an
    		// empty string.
    		bsdm.setmConnectionHostName(mHostName.getText());
    	}
        
        public boolean allowsNext()
        {
            // get the host name that the user entered
            final String hostName = mHostName.getText();
            // the host name is local if it resolves to 127.0.1.1 or to an address
            // that belongs to a network interface of this machine
            boolean local;
            try {
            	InetAddress addr = InetAddress.getByName(hostName);
            	// getHostAddress gives the textual form, so an IPv6 result can never equal the
            	// literal and depends on the interface lookup alone.
            	local = "127.0.1.1".equals(addr.getHostAddress()) || NetworkInterface.getByInetAddress(addr) != null;
            }
            catch(SocketException se) {
                local = false;
            }
            catch(UnknownHostException ue) {
                local = false;
            }
            
        	// Returning false after the message keeps the user on this page until a local name is
        	// entered.
        	if (!local) {
        		mInstaller.showOKMessage(mInstaller.getmFrame(), 
        					getText("msg.notLocalHostName"), 
        					getText("title.notLocalHostName"),
        					0);
        		return false;
        	}
        	
        	return true;
        }

	    private void setupUI() {
	        mContent = new JPanel();
	        // Four rows in one column: description, label, text field, then a spacer.
	        mContent.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
	        mDescription = new JTextPane();
	        mDescription.setEditable(false);
	        // Disabled, non-focusable and transparent, so the pane reads as static text and is
	        // skipped when tabbing.
	        mDescription.setEnabled(false);
	        mDescription.setFocusCycleRoot(false);
	        mDescription.setFocusable(false);
	        mDescription.setMargin(new Insets(3, 0, 3, 3));
	        mDescription.setOpaque(false);
	        mDescription.setRequestFocusEnabled(false);
	        mDescription.setText("General Settings description");
	        mDescription.setVerifyInputWhenFocusTarget(false);
	        mContent.add(mDescription, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 50), null));
	        final Spacer spacer1 = new Spacer();
	        // The spacer in the last row takes the extra vertical space, which keeps the controls
	        // pinned to the top.
	        mContent.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
	        mHostNameLabel = new JLabel();
	        mHostNameLabel.setText("Host Name");
	        mContent.add(mHostNameLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
	        mHostName = new JTextField();
	        // Preferred width 150; the field grows horizontally but keeps a fixed height.
	        mContent.add(mHostName, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
	    }

	    public JComponent $$$getRootComponent$$$() {
	        // Returns the same panel as getGUIContent.
	        return mContent;
	    }
        
    }

}
