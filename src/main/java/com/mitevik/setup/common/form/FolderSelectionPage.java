/*
 * Lets the user choose the installation target folder, in a text console or in a Swing wizard
 * page, and stores the choice in the installer's SetupData. Both paths apply the same checks: an
 * existing path must be a directory, on Windows an existing directory must also be empty, and a
 * path that does not exist must pass IOUtil.canCreateDir. The console path repeats its prompt
 * until a path passes and then saves the absolute path. The GUI page shows the current folder in a
 * read-only field, changes it only through the Browse dialog, and writes it back to SetupData when
 * saveGUIInputValues is called.
 */
package com.mitevik.setup.common.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.SetupData;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;

/**
 * Wizard page for the target folder; the outer class drives console mode and creates the inner
 * GUIPage for windowed mode.
 */
public class FolderSelectionPage extends InstallWizardPageBase {

    /**
     * Uses the fixed page name "FolderSelectionPage" and passes true for fShowInLeftPanel.
     */
    public FolderSelectionPage(final InstallerBase installer) {
        super(installer, "FolderSelectionPage", true);
    }

    /**
     * Lets subclasses reuse this page's logic under their own page name and left-panel setting.
     */
    protected FolderSelectionPage(
        InstallerBase installer,
        final String pageName,
        final boolean fShowInLeftPanel
    ) {
        super(installer, pageName, fShowInLeftPanel);
    }

    /**
     * The installer argument is not used, because the inner GUIPage reaches the installer through
     * the enclosing page instance.
     */
    @Override
    protected GUIPageBase instantiateGUIPage(InstallerBase installer) {
        return new GUIPage();
    }

    /**
     * Console flow: prints the OS-specific instructions once, then reads lines until a path passes
     * every check, and always returns CONTINUE.
     */
    @Override
    public HeadlessPageExecuteResult executeShowHeadless() {

        /*
         * Show the page
         */
        mInstaller.showHeadlessPage(
            this.getText("headless.title"),
            this.getText(
                Util.isOSWindows() ? "headless.msg.windows" : "headless.msg.linux"
            ),
            this.getText("headless.press")
        );

        // The same SetupData object supplies the default answer and receives the accepted folder.
        SetupData data = mInstaller.getmData();


        /*
         * Reading input
         */
        while (true) {
            // The currently stored target folder is passed as the default, so the prompt offers it
            // again on every retry.
            String fileString = mInstaller.readHeadlessInputLine(
                data.getmMaestroTargetFolder()
            );

            // A relative answer such as "inst" is resolved against the process working directory,
            // both here and in getAbsolutePath below.
            File file = new File(fileString);
            // An existing path and a missing path take different checks; a missing folder is
            // accepted if it could be created.
            if (file.exists()) {

                //the folder is exists

                if (!file.isDirectory()) {

                    //this name belongs to the file - not folder
                    //selected folder is invalid
                    mInstaller.showHeadlessText(
                        this.getText("headless.err.selectedFolderIsAFile")
                    );

                    // Retries the prompt without changing the stored folder.
                    continue;
                }

                // The emptiness check runs only on Windows, so elsewhere an existing directory is
                // accepted even if it has content.
                if(Util.isOSWindows() && (Objects.requireNonNull(file.list()).length > 0)) {

                    //folder is not empty
                    //it is not accepted in Windows
                    mInstaller.showHeadlessText(
                        this.getText("headless.err.selectedFolderIsNotEmpty")
                    );

                    // Retries after the not-empty message.
                    continue;
                }
            }
            else {
                //the folder is not exists

                if(!IOUtil.canCreateDir(file)) {

                    //can't create
                    mInstaller.showHeadlessText(
                        this.getText("headless.err.selectedFolderIsInvalid")
                    );

                    // Retries when the path can neither be found nor created.
                    continue;
                }
            }

            //ok - correct folder name

            data.setmMaestroTargetFolder(file.getAbsolutePath());

            // Leaves the loop only after a valid path has been stored; no answer ends the loop
            // without being stored.
            break;
        }

        //return the result
        return HeadlessPageExecuteResult.CONTINUE;
    }

    /**
     * Swing form holding a description, a titled panel with a read-only folder field and a Browse
     * button, plus a second copy of that panel that stays hidden.
     */
    protected class GUIPage extends GUIPageBase {

        /**
         * Root panel that the wizard embeds; it is also returned by both getGUIContent and
         * $$$getRootComponent$$$.
         */
        private JPanel mContent;
        private JTextPane mDescription;
        /**
         * Shows the selected folder; it is not editable, so only the Browse listener and the
         * constructor set its text.
         */
        private JTextPane mTargetFolder1;
        private JButton mBrowse1;

        /**
         * $$$setupUI$$$ must run first because the steps that follow dereference the components it
         * creates.
         */
        protected GUIPage() {

            super();

            this.$$$setupUI$$$();

            // The description text is picked per OS, in line with the Windows-only emptiness rule.
            if(Util.isOSWindows()) {
                this.mDescription.setText(FolderSelectionPage.this.getText("msg.description.windows"));
            }
            else {
                this.mDescription.setText(FolderSelectionPage.this.getText("msg.description.linux"));
            }
            ((TitledBorder) mTargetFolderPanel1.getBorder()).setTitle(FolderSelectionPage.this.getText("title.border"));

            // The listener replaces the folder text only after a dialog choice passes validation.
            this.mBrowse1.addActionListener(new BrowseButtonListener());
            InstallWizardPageBase.setButtonText(this.mBrowse1, FolderSelectionPage.this.getText("caption.browse"));
            // Reads the folder stored so far, which is the console answer or a value from an
            // earlier visit to this page.
            String mMaestroTargetFolder = FolderSelectionPage.this.mInstaller.getmData().getmMaestroTargetFolder();


            // Removes the text pane's own border so that only the panel's titled border frames the
            // path.
            mTargetFolder1.setBorder(null);

            // A missing stored folder shows as an empty field instead of failing.
            mTargetFolder1.setText(mMaestroTargetFolder != null ? mMaestroTargetFolder : "");

            if (Util.isOSWindows()) {
                ((TitledBorder) mTargetFolderPanel1.getBorder()).setTitleColor(((TitledBorder) mTargetFolderPanel1.getBorder()).getTitleColor());
                ((TitledBorder) mTargetFolderPanel1.getBorder()).setTitleFont(((TitledBorder) mTargetFolderPanel1.getBorder()).getTitleFont());
            }

            // Only the first folder panel is used; the second is built by $$$setupUI$$$ but never
            // shown here.
            mTargetFolderPanel2.setVisible(false);
        }

        @Override
        public JPanel getGUIContent() {
            return mContent;
        }

        /**
         * Copies the field text into SetupData unchanged, so an empty field stores an empty
         * string; no validation runs here, since Browse has already validated the text.
         */
        @Override
        public void saveGUIInputValues() {

            String targetFolder1 = mTargetFolder1.getText();

            FolderSelectionPage.this.mInstaller.getmData().setmMaestroTargetFolder(targetFolder1);
        }


        /**
         * Builds the Swing components of the page.
         *
         * @noinspection ALL
         */
        private void $$$setupUI$$$() {
            // A four-row, one-column grid: description in row 0, a vertical spacer in row 1, and
            // the two folder panels in rows 2 and 3.
            mContent = new JPanel();
            mContent.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
            mContent.setDoubleBuffered(false);
            mContent.setEnabled(false);
            mContent.setFocusable(false);
            mContent.setOpaque(false);
            mContent.setRequestFocusEnabled(false);
            mContent.setVerifyInputWhenFocusTarget(false);
            // Insets (top 0, left 3, bottom 8, right 3) and a horizontal gap of 10 separate the
            // folder field from the button.
            mTargetFolderPanel1 = new JPanel();
            mTargetFolderPanel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 3, 8, 3), 10, 0, false, false));
            mTargetFolderPanel1.setDoubleBuffered(false);
            mTargetFolderPanel1.setEnabled(false);
            mTargetFolderPanel1.setFocusable(false);
            mTargetFolderPanel1.setOpaque(false);
            mTargetFolderPanel1.setRequestFocusEnabled(false);
            mTargetFolderPanel1.setVerifyInputWhenFocusTarget(false);
            mContent.add(mTargetFolderPanel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            // The border title "Test" is replaced in the constructor with the localized
            // "title.border" text.
            mTargetFolderPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Test", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            mBrowse1 = new JButton();
            mBrowse1.setBorderPainted(true);
            mBrowse1.setContentAreaFilled(true);
            mBrowse1.setDefaultCapable(false);
            mBrowse1.setFocusCycleRoot(false);
            mBrowse1.setFocusPainted(true);
            mBrowse1.setHorizontalAlignment(0);
            mBrowse1.setHorizontalTextPosition(11);
            mBrowse1.setIconTextGap(0);
            mBrowse1.setMargin(new Insets(0, 0, 0, 0));
            mBrowse1.setName("Browse");
            mBrowse1.setRolloverEnabled(true);
            mBrowse1.setText("Browse");
            mBrowse1.setVerifyInputWhenFocusTarget(true);
            // The button is locked at 77 by 25 pixels for its minimum, preferred and maximum size,
            // so the field column takes all the remaining width.
            mTargetFolderPanel1.add(mBrowse1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(77, 25), new Dimension(77, 25), new Dimension(77, 25)));
            mTargetFolder1 = new JTextPane();
            mTargetFolder1.setAutoscrolls(false);
            mTargetFolder1.setEditable(false);
            // Disabled and unfocusable, so the user cannot type a path and Browse is the only way
            // to change it.
            mTargetFolder1.setEnabled(false);
            mTargetFolder1.setFocusCycleRoot(false);
            mTargetFolder1.setFocusable(false);
            mTargetFolder1.setMargin(new Insets(3, 3, 3, 3));
            mTargetFolder1.setOpaque(false);
            mTargetFolder1.setRequestFocusEnabled(false);
            mTargetFolder1.setText("Targetfolder");
            mTargetFolder1.setVerifyInputWhenFocusTarget(false);
            // WANT_GROW lets the field take the width that the fixed-size button leaves in column
            // 1.
            mTargetFolderPanel1.add(mTargetFolder1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            final Spacer spacer1 = new Spacer();
            // The spacer grows vertically, pushing the folder panels toward the bottom of the
            // page, below the description.
            mContent.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            mDescription = new JTextPane();
            mDescription.setEditable(false);
            mDescription.setEnabled(false);
            mDescription.setFocusCycleRoot(false);
            mDescription.setFocusable(false);
            mDescription.setMargin(new Insets(3, 0, 3, 3));
            mDescription.setOpaque(false);
            mDescription.setRequestFocusEnabled(false);
            mDescription.setText("ToDo: Description");
            mDescription.setVerifyInputWhenFocusTarget(false);
            // The description spans the top row; its text is set by the constructor.
            mContent.add(mDescription, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            // The second panel repeats the first one's layout and widgets; it is protected so
            // subclasses can reach it, but its border title and field text keep the values set
            // here, and the constructor hides it.
            mTargetFolderPanel2 = new JPanel();
            mTargetFolderPanel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 3, 8, 3), 10, 0, false, false));
            mTargetFolderPanel2.setDoubleBuffered(false);
            mTargetFolderPanel2.setEnabled(false);
            mTargetFolderPanel2.setFocusable(false);
            mTargetFolderPanel2.setOpaque(false);
            mTargetFolderPanel2.setRequestFocusEnabled(false);
            mTargetFolderPanel2.setVerifyInputWhenFocusTarget(false);
            mContent.add(mTargetFolderPanel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
            mTargetFolderPanel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Test", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            mBrowse2 = new JButton();
            mBrowse2.setBorderPainted(true);
            mBrowse2.setContentAreaFilled(true);
            mBrowse2.setDefaultCapable(false);
            mBrowse2.setFocusCycleRoot(false);
            mBrowse2.setFocusPainted(true);
            mBrowse2.setHorizontalAlignment(0);
            mBrowse2.setHorizontalTextPosition(11);
            mBrowse2.setIconTextGap(0);
            mBrowse2.setMargin(new Insets(0, 0, 0, 0));
            mBrowse2.setName("Browse");
            mBrowse2.setRolloverEnabled(true);
            mBrowse2.setText("Browse");
            mBrowse2.setVerifyInputWhenFocusTarget(true);
            mTargetFolderPanel2.add(mBrowse2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(77, 25), new Dimension(77, 25), new Dimension(77, 25)));
            mTargetFolder2 = new JTextPane();
            mTargetFolder2.setAutoscrolls(false);
            mTargetFolder2.setEditable(false);
            mTargetFolder2.setEnabled(false);
            mTargetFolder2.setFocusCycleRoot(false);
            mTargetFolder2.setFocusable(false);
            mTargetFolder2.setMargin(new Insets(3, 3, 3, 3));
            mTargetFolder2.setOpaque(false);
            mTargetFolder2.setRequestFocusEnabled(false);
            mTargetFolder2.setText("Targetfolder");
            mTargetFolder2.setVerifyInputWhenFocusTarget(false);
            mTargetFolderPanel2.add(mTargetFolder2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            // Returns the same root panel as getGUIContent.
            return mContent;
        }

        private JPanel mTargetFolderPanel1;
        /**
         * These second-panel members are protected and declared after $$$setupUI$$$, unlike the
         * private first-panel members above.
         */
        protected JPanel mTargetFolderPanel2;
        protected JTextPane mTargetFolder2;
        protected JButton mBrowse2;

        /**
         * Opens the folder dialog again after each rejected choice, until one passes
         * isSelectedFolderInvalid.
         */
        protected class BrowseButtonListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent ae) {

                String folder;
                // Each retry opens the dialog at the field's current text, which is still the last
                // accepted folder, not the rejected choice.
                do {
                    //open the folder dialog
                    folder = FolderSelectionPage.this.mInstaller.selectFolder(
                            GUIPage.this.mTargetFolder1.getText()
                    );

                    // An invalid choice has already shown its message inside
                    // isSelectedFolderInvalid, so the loop only needs to reopen the dialog.
                    if (!isSelectedFolderInvalid(folder)) {
                        break;
                    }
                }
                while (true);

                //all ok
                GUIPage.this.mTargetFolder1.setText(folder);
            }

            /**
             * Returns true, after showing an error dialog, when the path is a file, a non-empty
             * existing directory on Windows, or a missing path that cannot be created; otherwise
             * it returns false.
             */
            public boolean isSelectedFolderInvalid(final String selectedFolderString) {
                File selectedFolder = new File(selectedFolderString);

                // Same order of checks as the console loop, but each failure shows a modal message
                // instead of printing text.
                if (selectedFolder.exists()) {
                    //the selected folder is exists

                    if (selectedFolder.isFile()) {
                        //this name belongs to the file - not folder
                        //selected folder is invalid

                        FolderSelectionPage.this.mInstaller.showOKMessage(
                            FolderSelectionPage.this.mInstaller.getmFrame(),
                            FolderSelectionPage.this.getText("msg.selectedFolderIsFile"),
                            FolderSelectionPage.this.getText("title.selectedFolderIsFile"),
                            0
                        );

                        // True means rejected, so the caller reopens the dialog.
                        return true;
                    }

                    // A directory counts as non-empty when list() returns at least one entry,
                    // hidden files included.
                    if (
                        Util.isOSWindows() &&
                            (Objects.requireNonNull(selectedFolder.list()).length > 0)
                    ) {
                        //folder is not empty
                        //it is not accepted in Windows

                        FolderSelectionPage.this.mInstaller.showOKMessage(
                            FolderSelectionPage.this.mInstaller.getmFrame(),
                            FolderSelectionPage.this.getText("msg.selectedFolderNotEmpty"),
                            FolderSelectionPage.this.getText("title.selectedFolderNotEmpty"),
                            0
                        );

                        // Rejects a non-empty folder, but only on Windows.
                        return true;
                    }

                }
                else {
                    //the folder is not exists

                    if (!IOUtil.canCreateDir(selectedFolder)) {
                        //can't create
                        FolderSelectionPage.this.mInstaller.showOKMessage(
                            FolderSelectionPage.this.mInstaller.getmFrame(),
                            FolderSelectionPage.this.getText("msg.selectedFolderCanNotBeCreated"),
                            FolderSelectionPage.this.getText("title.selectedFolderCanNotBeCreated"),
                            0
                        );

                        // Rejects a path that does not exist and cannot be created.
                        return true;
                    }

                }

                // Accepted paths are an existing directory (empty on Windows) or a missing path
                // that can be created.
                return false;
            }
        }
    }

}
