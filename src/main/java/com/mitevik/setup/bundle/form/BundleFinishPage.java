/*
 * Builds the bundle installer's last wizard page, which shows the setup result and records how
 * each installed component should be started. instantiateGUIPage picks one of three inner Swing
 * pages: an error page when Maestro's standalone setup failed, and otherwise a standard or an
 * advanced startup page, chosen by mShowAdvancedOptions. The standard and advanced pages are built
 * once, as a pair. Each switches to the other by flipping that flag, assigning mGUIPage and asking
 * the frame to show this same wizard page again. Every variant shows the text from getResultText,
 * disables Back and Cancel when prepared, and writes a startup type into the BundleSetupData
 * components in saveGUIInputValues.
 */
package com.mitevik.setup.bundle.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.setup.bundle.BundleSetupData;
import com.mitevik.setup.bundle.OakInstaller;
import com.mitevik.setup.bundle.components.InstallationStatus;
import com.mitevik.setup.bundle.components.SetupComponent;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.InstallWizardFrame;
import com.mitevik.setup.common.form.InstallWizardPageBase;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;

public class BundleFinishPage extends BundleInstallWizardPageBase {

    /**
     * Chooses which of the two success pages instantiateGUIPage returns. The Advanced and Hide
     * Advanced buttons flip it, so the choice holds whenever the page is rebuilt.
     */
    private boolean mShowAdvancedOptions;
    /**
     * The three pages are created lazily and cached, so checkbox and radio selections survive
     * switching between the standard and advanced views.
     */
    private GUIPageAdvanced mPageAdvanced;
    private GUIPageStandard mPageStandard;
    private GUIPageError mPageError;


    public BundleFinishPage(OakInstaller setup) {
        // The last argument is showBannerPanel, so this page is shown without the banner panel.
        super(setup, "BundleFinishPage", false);
    }

    protected GUIPageBase instantiateGUIPage(InstallerBase setup) {
        OakInstaller installer2 = (OakInstaller)setup;
        final BundleSetupData bundleData = installer2.getBundleSetupData();

        // Success here depends only on Maestro's flag (see areAllIndividualSetupsSuccessful). A
        // LISTSERV failure alone still leads to a startup page.
        if (areAllIndividualSetupsSuccessful(bundleData)) {
            // Both success pages are created together because each one's toggle button refers to
            // the other through mPageAdvanced or mPageStandard. Creating only one would leave that
            // reference null when the button is pressed.
            if (mPageAdvanced == null) {
                mPageAdvanced = new GUIPageAdvanced(installer2);
                mPageStandard = new GUIPageStandard(installer2);
            }

            return mShowAdvancedOptions ? mPageAdvanced : mPageStandard;
        }
        else {
            // The error page is chosen whenever the check fails, whatever the value of
            // mShowAdvancedOptions.
            if (mPageError == null)
                mPageError = new GUIPageError(installer2);
            return mPageError;
        }
    }

    //////////////////////////////////////////////////////////////////

    private abstract class FinishGUIPageBase extends GUIPageBase {

        private FinishGUIPageBase() {
            super();
        }

        /**
         * Calls the base preparation first and then disables Back and Cancel on the shared frame.
         * Once setup has run, the finish page can only be left forward.
         */
        public boolean executePrepareGUI() {
            super.executePrepareGUI();

            InstallWizardFrame frame2 = mInstaller.getmFrame();
            frame2.enableBack(false);
            frame2.enableCancel(false);

            return true;
        }
    }

    //////////////////////////////////////////////////////////////////

    private String getResultText(BundleSetupData bundleData) {
        String message;

        // The error text is used when Maestro's setup ran (Maestro was not installed or at a
        // previous version) and failed. When it did not run, its success flag stays false and the
        // install or upgrade text is used.
        if ((bundleData.getMaestroComponent().getmOriginalInstallStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION
                || bundleData.getMaestroComponent().getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED)
            && !areAllIndividualSetupsSuccessful(bundleData)) {

            // If Maestro's original status is neither of the two checked values, a failed Maestro
            // setup falls through to the install or upgrade text below instead.
            message = getText("msg.finishWithError");
        }
        else if (bundleData.getmOriginalInstallStatus() == InstallationStatus.STATUS_NOT_INSTALLED) {
            // For a fresh bundle install both components are listed, each on its own line after a
            // CRLF and a "- " bullet. The result is the install message followed by two bullet
            // lines.
            message = getText("msg.finishInstall")
                + "\r\n- " + getText("componentNameWithVersion.Maestro")
                + "\r\n- " + getText("componentNameWithVersion.LISTSERV");
        }
        else {
            // Upgrade path: only components whose original status was a previous version are
            // appended. Example: Maestro at a previous version and LISTSERV not upgraded gives the
            // upgrade message plus a single "- " line for Maestro. If neither was at a previous
            // version, only the bare upgrade message remains.
            message = getText("msg.finishUpgrade");

            if (bundleData.getMaestroComponent().getmOriginalInstallStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION) {
                message += "\r\n- " + getText("componentNameWithVersion.Maestro");
            }
            if (bundleData.getListservComponent().getmOriginalInstallStatus() == InstallationStatus.STATUS_PREVIOUS_VERSION) {
                message += "\r\n- " + getText("componentNameWithVersion.LISTSERV");
            }
        }

        return message;
    }

    /**
     * Returns Maestro's standalone-setup flag alone. The LISTSERV component's result is not
     * consulted, despite the plural name.
     */
    private boolean areAllIndividualSetupsSuccessful(BundleSetupData bundleData) {
        return bundleData.getMaestroComponent().ismAloneSetupSuccessful();
    }

    ////////////////////////////////////////////////////////////////////////
    // GUI Pages

    private class GUIPageError extends FinishGUIPageBase {
        private JPanel mContent;
        private JTextPane mMessage;

        private GUIPageError(OakInstaller installer2) {
            super();
            // Must run before any field is used: mMessage and mContent stay null until the
            // designer code creates them.
            $$$setupUI$$$();
            // Replaces the designer's placeholder "Text" with the result message computed from the
            // current bundle data.
            mMessage.setText(getResultText(installer2.getBundleSetupData()));
        }

        public JPanel getGUIContent() {
            return mContent;
        }

        public void saveGUIInputValues() {
            // After a failed setup, every component in the bundle is marked as not to be started,
            // and the user is offered no choice.
            BundleSetupData bundleData = mInstaller.getBundleSetupData();
            Iterator it = bundleData.getComponents();
            while (it.hasNext()) {
                SetupComponent component = (SetupComponent)it.next();
                component.setmStartupType(BundleSetupData.STARTUP_NOT);
            }
        }

        // Generated by the IntelliJ GUI Designer; change the form rather than this method.
        private void $$$setupUI$$$() {
            mContent = new JPanel();
            // Two rows in one column: the message sits in row 0, and a vertical spacer in row 1
            // takes up the spare height so the text stays at the top.
            mContent.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 0, 0, false, false));
            mContent.setDoubleBuffered(false);
            mContent.setEnabled(false);
            mContent.setFocusable(false);
            mContent.setOpaque(false);
            mContent.setRequestFocusEnabled(false);
            mContent.setVerifyInputWhenFocusTarget(false);
            mMessage = new JTextPane();
            mMessage.setAutoscrolls(false);
            mMessage.setEditable(false);
            mMessage.setEnabled(false);
            mMessage.setFocusCycleRoot(false);
            mMessage.setFocusable(false);
            mMessage.setMargin(new Insets(0, 0, 0, 0));
            mMessage.setOpaque(false);
            mMessage.setRequestFocusEnabled(false);
            mMessage.setText("Text");
            mMessage.setVerifyInputWhenFocusTarget(false);
            mContent.add(mMessage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            final Spacer spacer1 = new Spacer();
            mContent.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        }

        /** @noinspection ALL */
        public JComponent $$$getRootComponent$$$() { return mContent; }
    }

    private class GUIPageStandard extends FinishGUIPageBase {
        private JPanel mContent;
        private JTextPane mMessage;
        private JCheckBox mStartServer;
        private JButton mAdvanced;
        private JPanel mStartupOptionsPanel;

        private GUIPageStandard(OakInstaller installer2) {
            super();
            $$$setupUI$$$();

            // The designer strings for the message, border title and buttons are placeholders.
            // They are replaced here with localized text from getText.
            mMessage.setText(getResultText(installer2.getBundleSetupData()));
            ((TitledBorder)mStartupOptionsPanel.getBorder()).setTitle(getText("label.startupOptions"));

            // A single checkbox stands for all components at once. Its state decides the startup
            // type of each of them in saveGUIInputValues.
            setButtonText(mStartServer, getText("label.startAll"));


            setButtonText(mAdvanced, getText("caption.advanced"));

            // Switches to the advanced view. The flag makes later rebuilds return mPageAdvanced,
            // mGUIPage is set directly so the current instance shows the new content, and the
            // frame re-shows this page in place rather than moving forward or back.
            mAdvanced.addActionListener(mActionEvent -> {

                mShowAdvancedOptions = true;
                mGUIPage = mPageAdvanced;
                mInstaller.getmFrame().show(BundleFinishPage.this, InstallWizardFrame.ShowDirection.SAME_PAGE);
            });

        }

        public JPanel getGUIContent() {
            return mContent;
        }

        /**
         * Every component in the bundle gets the same type: service when the box is checked, not
         * started otherwise. Per-component choices are only possible on the advanced page.
         */
        public void saveGUIInputValues() {
            BundleSetupData bundleData = mInstaller.getBundleSetupData();
            Iterator it = bundleData.getComponents();
            while (it.hasNext()) {
                SetupComponent component = (SetupComponent)it.next();
                // startup type: 1 = as a service, 0 = not started
                component.setmStartupType(mStartServer.isSelected() ? BundleSetupData.STARTUP_SERVICE : BundleSetupData.STARTUP_NOT);
            }
        }

        // Generated by the IntelliJ GUI Designer; change the form rather than this method.
        private void $$$setupUI$$$() {
            mContent = new JPanel();
            // Four rows: message, a fixed 30-pixel gap, the titled startup-options panel, and a
            // growing spacer that pushes everything up.
            mContent.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), 0, 0, false, false));
            mContent.setDoubleBuffered(false);
            mContent.setEnabled(false);
            mContent.setFocusable(false);
            mContent.setOpaque(false);
            mContent.setRequestFocusEnabled(false);
            mContent.setVerifyInputWhenFocusTarget(false);
            mMessage = new JTextPane();
            mMessage.setAutoscrolls(false);
            mMessage.setEditable(false);
            mMessage.setEnabled(false);
            mMessage.setFocusCycleRoot(false);
            mMessage.setFocusable(false);
            mMessage.setMargin(new Insets(0, 0, 0, 0));
            mMessage.setOpaque(false);
            mMessage.setRequestFocusEnabled(false);
            mMessage.setText("Text");
            mMessage.setVerifyInputWhenFocusTarget(false);
            mContent.add(mMessage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            final Spacer spacer1 = new Spacer();
            mContent.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            final Spacer spacer2 = new Spacer();
            // A height of 30 is given as the minimum, preferred and maximum size, and the size
            // policy is fixed, so this gap never stretches.
            mContent.add(spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 30), new Dimension(-1, 30), new Dimension(-1, 30)));
            mStartupOptionsPanel = new JPanel();
            // One row with two cells: the start checkbox anchored west and the Advanced button
            // anchored east, inside a border padded 5 pixels on the left, right and bottom.
            mStartupOptionsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 5, 5, 5), -1, -1));
            mContent.add(mStartupOptionsPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            mStartupOptionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Startup Options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            mStartServer = new JCheckBox();
            // Starting the server is the default, so an untouched page leads to every component
            // being started as a service.
            mStartServer.setSelected(true);
            mStartServer.setText("Start the LISTSERV Maestro Server now");
            mStartupOptionsPanel.add(mStartServer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mAdvanced = new JButton();
            mAdvanced.setText("Advanced >");
            mStartupOptionsPanel.add(mAdvanced, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        }

        /** @noinspection ALL */
        public JComponent $$$getRootComponent$$$() { return mContent; }
    }

    private class GUIPageAdvanced extends FinishGUIPageBase {
        private JPanel mContent;
        private JTextPane mMessage;
        private JCheckBox mMaestroStart;
        private JRadioButton mMaestroService;
        private JRadioButton mMaestroConsole;
        private JCheckBox mLISTSERVStart;
        private JRadioButton mLISTSERVService;
        private JRadioButton mLISTSERVConsole;
        private JButton mHideAdvanced;
        private JPanel mStartupOptionsPanel;

        private GUIPageAdvanced(OakInstaller installer2) {
            super();
            $$$setupUI$$$();

            BundleSetupData bundleData = installer2.getBundleSetupData();

            // The text is computed once, at construction. Later changes to the bundle data are not
            // reflected on this cached page.
            mMessage.setText(getResultText(bundleData));
            ((TitledBorder)mStartupOptionsPanel.getBorder()).setTitle(getText("label.startupOptions"));

            setButtonText(mMaestroStart, getText("label.startMaestro"));
            setButtonText(mMaestroService, getText("label.startAsService1"));
            setButtonText(mMaestroConsole, getText("label.startInConsole1"));
            setButtonText(mLISTSERVStart, getText("label.startLISTSERV"));
            setButtonText(mLISTSERVService, getText("label.startAsService2"));
            setButtonText(mLISTSERVConsole, getText("label.startInConsole2"));
            setButtonText(mHideAdvanced, getText("caption.hideAdvanced"));

            // Mirror of the standard page's Advanced button: it clears the flag, points mGUIPage
            // back to the standard page and re-shows the same wizard page.
            mHideAdvanced.addActionListener(mActionEvent -> {

                mShowAdvancedOptions = false;
                mGUIPage = mPageStandard;
                mInstaller.getmFrame().show(BundleFinishPage.this, InstallWizardFrame.ShowDirection.SAME_PAGE);
            });

            // Start controls are wired only for components that need starting after finish. The
            // other component's three controls are hidden instead.
            if (bundleData.getMaestroComponent().requiresStartAfterFinish()) {
                // Enables the two mode buttons only while the start box is ticked. The listener
                // fires only on user action; at first the box is checked, so both buttons start
                // enabled.
                mMaestroStart.addActionListener(mActionEvent -> {
                    mMaestroService.setEnabled(mMaestroStart.isSelected());
                    mMaestroConsole.setEnabled(mMaestroStart.isSelected());
                });

                // Grouping makes the service and console buttons mutually exclusive. The designer
                // pre-selects the service button.
                ButtonGroup group = new ButtonGroup();
                group.add(mMaestroService);
                group.add(mMaestroConsole);
            }
            else {
                mMaestroStart.setVisible(false);
                mMaestroService.setVisible(false);
                mMaestroConsole.setVisible(false);
            }

            // Same wiring as for Maestro, applied to LISTSERV's checkbox and its own pair of mode
            // buttons.
            if (bundleData.getListservComponent().requiresStartAfterFinish()) {
                mLISTSERVStart.addActionListener(mActionEvent -> {

                    mLISTSERVService.setEnabled(mLISTSERVStart.isSelected());
                    mLISTSERVConsole.setEnabled(mLISTSERVStart.isSelected());
                });

                ButtonGroup group = new ButtonGroup();
                group.add(mLISTSERVService);
                group.add(mLISTSERVConsole);
            }
            else {
                mLISTSERVStart.setVisible(false);
                mLISTSERVService.setVisible(false);
                mLISTSERVConsole.setVisible(false);
            }
        }

        public JPanel getGUIContent() {
            return mContent;
        }

        /**
         * When a start checkbox is cleared, that component's startup type is set to 0.
         */
        public void saveGUIInputValues() {
            // Each component is decided on its own. Example: Maestro checked with console selected
            // and LISTSERV unchecked gives STARTUP_CONSOLE for Maestro and STARTUP_NOT for
            // LISTSERV.
            BundleSetupData bundleData = mInstaller.getBundleSetupData();
            // startup type: 0 = not started, 1 = as a service, 2 = in a console
            if (mMaestroStart.isSelected())
                bundleData.getMaestroComponent().setmStartupType(
                    mMaestroService.isSelected() ? BundleSetupData.STARTUP_SERVICE : BundleSetupData.STARTUP_CONSOLE);
            else
                bundleData.getMaestroComponent().setmStartupType(BundleSetupData.STARTUP_NOT);
            // Any mode other than service counts as console, because the two radio buttons are
            // grouped and one of them is always pre-selected.
            if (mLISTSERVStart.isSelected())
                bundleData.getListservComponent().setmStartupType(
                    mLISTSERVService.isSelected() ? BundleSetupData.STARTUP_SERVICE : BundleSetupData.STARTUP_CONSOLE);
            else
                bundleData.getListservComponent().setmStartupType(BundleSetupData.STARTUP_NOT);
        }

        // Generated by the IntelliJ GUI Designer; change the form rather than this method.
        private void $$$setupUI$$$() {
            mContent = new JPanel();
            // Same outer layout as the standard page: message, fixed 30-pixel gap, options panel
            // and a growing bottom spacer.
            mContent.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), 0, 0, false, false));
            mContent.setDoubleBuffered(false);
            mContent.setEnabled(false);
            mContent.setFocusable(false);
            mContent.setOpaque(false);
            mContent.setRequestFocusEnabled(false);
            mContent.setVerifyInputWhenFocusTarget(false);
            final Spacer spacer1 = new Spacer();
            mContent.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 30), new Dimension(-1, 30), new Dimension(-1, 30)));
            final Spacer spacer2 = new Spacer();
            mContent.add(spacer2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            mStartupOptionsPanel = new JPanel();
            // Four-by-four grid. Row 0 holds the Maestro checkbox (spanning three columns) and the
            // Hide Advanced button. Row 1 holds Maestro's mode buttons. Row 2 holds the LISTSERV
            // checkbox across all four columns. Row 3 holds LISTSERV's mode buttons.
            mStartupOptionsPanel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 5, 2, 5), -1, -1));
            mContent.add(mStartupOptionsPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            mStartupOptionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Startup Options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            mMaestroStart = new JCheckBox();
            mMaestroStart.setSelected(true);
            mMaestroStart.setText("Start LISTSERV Maestro");
            mStartupOptionsPanel.add(mMaestroStart, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mLISTSERVStart = new JCheckBox();
            mLISTSERVStart.setSelected(true);
            mLISTSERVStart.setText("Start LISTSERV");
            mStartupOptionsPanel.add(mLISTSERVStart, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mMaestroService = new JRadioButton();
            mMaestroService.setSelected(true);
            mMaestroService.setText("As a service");
            mStartupOptionsPanel.add(mMaestroService, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mLISTSERVService = new JRadioButton();
            mLISTSERVService.setSelected(true);
            mLISTSERVService.setText("As a service");
            mStartupOptionsPanel.add(mLISTSERVService, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            final Spacer spacer3 = new Spacer();
            // A fixed 20-pixel spacer in column 0 indents the mode buttons under their checkbox.
            mStartupOptionsPanel.add(spacer3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, 1, new Dimension(20, -1), new Dimension(20, -1), new Dimension(20, -1)));
            mLISTSERVConsole = new JRadioButton();
            mLISTSERVConsole.setText("In a console");
            mStartupOptionsPanel.add(mLISTSERVConsole, new GridConstraints(3, 2, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mHideAdvanced = new JButton();
            mHideAdvanced.setText("< Hide Advanced");
            mStartupOptionsPanel.add(mHideAdvanced, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mMaestroConsole = new JRadioButton();
            mMaestroConsole.setText("In a console");
            mStartupOptionsPanel.add(mMaestroConsole, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            final Spacer spacer4 = new Spacer();
            // A growing spacer in column 3 of row 1 takes the spare width, so the mode buttons
            // stay to the left and Hide Advanced is pushed to the right edge.
            mStartupOptionsPanel.add(spacer4, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
            mMessage = new JTextPane();
            mMessage.setAutoscrolls(false);
            mMessage.setEditable(false);
            mMessage.setEnabled(false);
            mMessage.setFocusCycleRoot(false);
            mMessage.setFocusable(false);
            mMessage.setMargin(new Insets(0, 0, 0, 0));
            mMessage.setOpaque(false);
            mMessage.setRequestFocusEnabled(false);
            mMessage.setText("Text");
            mMessage.setVerifyInputWhenFocusTarget(false);
            mContent.add(mMessage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        }

        /** @noinspection ALL */
        public JComponent $$$getRootComponent$$$() { return mContent; }
    }
}
