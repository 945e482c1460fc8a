package com.mitevik.setup.bundle.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.bundle.OakInstaller;
import com.mitevik.setup.bundle.SetupType;
import com.mitevik.setup.bundle.components.InstallationStatus;
import com.mitevik.setup.bundle.components.SetupComponent;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.InstallWizardPageBase;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

public class SetupTypePage
        extends BundleInstallWizardPageBase {

    public SetupTypePage(OakInstaller installer) {
        super(installer, "SetupTypePage", true);
    }

    protected InstallWizardPageBase.GUIPageBase instantiateGUIPage(InstallerBase installer) throws IOException, RegistryException {
        return (new GUIPage((OakInstaller) installer));
    }


    private class GUIPage extends InstallWizardPageBase.GUIPageBase {
        private JPanel mContent;
        private JRadioButton mExpressSetup;
        private JTextPane mExpressSetupDescription;
        private JRadioButton mCustomSetup;
        private JTextPane mCustomSetupDescription;

        private GUIPage(OakInstaller installer) throws RegistryException, IOException{
            super();
            this.$$$setupUI$$$();

            boolean lFirstInstall = installer.getCurrentInstallationStatus() == InstallationStatus.STATUS_NOT_INSTALLED;

            Font font = this.mExpressSetup.getFont();
            Font boldFont = new Font(font.getName(), font.getStyle() | Font.BOLD, font.getSize());
            this.mExpressSetup.setFont(boldFont);

            InstallWizardPageBase.setButtonText(this.mExpressSetup, SetupTypePage.this.getText(lFirstInstall ? "label.expressOptionInstall" : "label.expressOptionUpgrade", new String[0]));

            /*
             * add description last
             */
            this.mExpressSetupDescription.setText(SetupTypePage.this.getText(lFirstInstall ? "msg.expressInstall" : "msg.expressUpgrade", new String[0]));

            if (!lFirstInstall) {
                //we need to display all components which should be upgraded
                Iterator components = installer.getBundleSetupData().getComponents();
                StringBuilder compMessageText = new StringBuilder(" ");

                while (components.hasNext()) {
                    SetupComponent component = (SetupComponent) components.next();
                    if (component.getInstallationStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION) {
                        if (compMessageText.length() > 1) {
                            compMessageText.append(", ");
                        }

                        compMessageText.append(SetupTypePage.this.getText("componentName." + component.getmName(), new String[0]));
                    }
                }

                this.mExpressSetupDescription.setText(this.mExpressSetupDescription.getText() + compMessageText);
            }

            ButtonGroup group = new ButtonGroup();
            group.add(this.mExpressSetup);
            group.add(this.mCustomSetup);

            this.mCustomSetup.setFont(boldFont);
            InstallWizardPageBase.setButtonText(this.mCustomSetup, SetupTypePage.this.getText("label.customOption", new String[0]));
            this.mCustomSetupDescription.setText(SetupTypePage.this.getText("msg.custom", new String[0]));

            SetupType lSetupType = installer.getBundleSetupData().getmSetupType();
            this.mExpressSetup.setSelected(lSetupType == SetupType.EXPRESS);
            this.mCustomSetup.setSelected(lSetupType == SetupType.CUSTOM);
        }

        public JPanel getGUIContent() {
            return this.mContent;
        }

        public void saveGUIInputValues() {
            if (this.mCustomSetup.isSelected()) {
                SetupTypePage.this.mInstaller.getBundleSetupData().setmSetupType(SetupType.CUSTOM);
            }
            else {
                SetupTypePage.this.mInstaller.getBundleSetupData().setmSetupType(SetupType.EXPRESS);
            }

        }

        @Override
        public boolean allowsNext() {
            //check for system requirements according to this setup type
            try {

                if (!Util.isOSWindows()) {
                    return true;
                } else if (this.mCustomSetup.isSelected()) {
                    return true;
                } else if (SetupTypePage.this.mInstaller.getCurrentInstallationStatus() != InstallationStatus.STATUS_NOT_INSTALLED) {
                    return true;
                } else {
                    return SetupTypePage.this.mInstaller.allowsNextAfterCheckIfVisualStudioRedistributableIsInstalled(SetupTypePage.this);
                }
            } catch (IOException | RegistryException e) {
                // Do not fail the installation or the other pages in the case of detection failure
            }
            return true;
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
            mContent.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), 0, 0, false, false));
            mContent.setDoubleBuffered(false);
            mContent.setEnabled(false);
            mContent.setFocusable(false);
            mContent.setOpaque(true);
            mContent.setRequestFocusEnabled(false);
            mContent.setVerifyInputWhenFocusTarget(false);
            mExpressSetupDescription = new JTextPane();
            mExpressSetupDescription.setAutoscrolls(false);
            mExpressSetupDescription.setEditable(false);
            mExpressSetupDescription.setEnabled(false);
            mExpressSetupDescription.setFocusCycleRoot(false);
            mExpressSetupDescription.setFocusable(false);
            mExpressSetupDescription.setMargin(new Insets(0, 0, 0, 0));
            mExpressSetupDescription.setOpaque(false);
            mExpressSetupDescription.setRequestFocusEnabled(false);
            mExpressSetupDescription.setText("Silent Setup Description");
            mExpressSetupDescription.setVerifyInputWhenFocusTarget(false);
            mExpressSetupDescription.setVisible(true);
            mContent.add(mExpressSetupDescription, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            mExpressSetup = new JRadioButton();
            mExpressSetup.setContentAreaFilled(false);
            mExpressSetup.setMargin(new Insets(0, 0, 0, 0));
            mExpressSetup.setOpaque(false);
            mExpressSetup.setText("Silent Setup");
            mExpressSetup.setVerticalAlignment(0);
            mContent.add(mExpressSetup, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            mCustomSetup = new JRadioButton();
            mCustomSetup.setBorderPainted(false);
            mCustomSetup.setContentAreaFilled(false);
            mCustomSetup.setMargin(new Insets(0, 0, 0, 0));
            mCustomSetup.setOpaque(false);
            mCustomSetup.setRequestFocusEnabled(true);
            mCustomSetup.setText("Custom Setup");
            mCustomSetup.setVerticalAlignment(0);
            mCustomSetup.setVerticalTextPosition(0);
            mContent.add(mCustomSetup, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            mCustomSetupDescription = new JTextPane();
            mCustomSetupDescription.setAutoscrolls(false);
            mCustomSetupDescription.setEditable(false);
            mCustomSetupDescription.setEnabled(false);
            mCustomSetupDescription.setFocusCycleRoot(false);
            mCustomSetupDescription.setFocusable(false);
            mCustomSetupDescription.setMargin(new Insets(0, 0, 0, 0));
            mCustomSetupDescription.setOpaque(false);
            mCustomSetupDescription.setRequestFocusEnabled(false);
            mCustomSetupDescription.setText("Custom Setup Description");
            mCustomSetupDescription.setVerifyInputWhenFocusTarget(false);
            mContent.add(mCustomSetupDescription, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            final Spacer spacer1 = new Spacer();
            mContent.add(spacer1, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            final Spacer spacer2 = new Spacer();
            mContent.add(spacer2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(20, -1), new Dimension(20, -1), new Dimension(20, -1)));
            final Spacer spacer3 = new Spacer();
            mContent.add(spacer3, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 20), new Dimension(-1, 20), new Dimension(-1, 20)));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mContent;
        }
    }
}
