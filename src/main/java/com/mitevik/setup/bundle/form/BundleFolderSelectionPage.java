/*
 * Adds a second target folder field, for LISTSERV, to the shared folder selection page.
 * instantiateGUIPage creates a fresh panel on each call; the panel fills the field from
 * BundleSetupData, lets Browse repeat the folder dialog until isSelectedFolderInvalid accepts the
 * choice, and on save stores the field after the base class saves its own values.
 */
package com.mitevik.setup.bundle.form;

import com.mitevik.lib.util.Util;
import com.mitevik.setup.bundle.BundleSetupData;
import com.mitevik.setup.bundle.OakInstaller;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.FolderSelectionPage;
import com.mitevik.setup.common.form.InstallWizardPageBase;

import java.awt.event.ActionEvent;

import javax.swing.border.TitledBorder;

public class BundleFolderSelectionPage extends FolderSelectionPage {
    public BundleFolderSelectionPage(OakInstaller installer) {
        // The true argument is the showBannerPanel flag, so this page shows a banner.
        super(installer, "BundleFolderSelectionPage", true);
    }

    protected GUIPageBase instantiateGUIPage(InstallerBase installer) {
        return new BundleGUIPage();
    }

    protected class BundleGUIPage extends GUIPage {

        protected BundleGUIPage() {
            super();

            ((TitledBorder)mTargetFolderPanel2.getBorder()).setTitle(getText("title.border2"));
            mBrowse2.addActionListener(new BrowseButtonListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    boolean goAgain;

                    // The dialog reopens from the unchanged field text until a valid folder is
                    // chosen; only a valid choice is written to the field.
                    do {
                        String choice = mInstaller.selectFolder(mTargetFolder2.getText());
                        goAgain = isSelectedFolderInvalid(choice);

                        if (!goAgain)
                            mTargetFolder2.setText(choice);
                    } while (goAgain);
                }
            });
            setButtonText(mBrowse2, getText("caption.browse"));

            final BundleSetupData bundleData = (BundleSetupData)mInstaller.getmData();

            final String listservFolder = bundleData.getmListservTargetFolder();

            mTargetFolder2.setBorder(null);
            // A null stored folder shows as an empty field.
            mTargetFolder2.setText((listservFolder != null) ? listservFolder : "");

            if (Util.isOSWindows()) {
                // re-apply the border's own title color and font
                ((TitledBorder)mTargetFolderPanel2.getBorder()).setTitleColor(((TitledBorder)mTargetFolderPanel2.getBorder()).getTitleColor());
                ((TitledBorder)mTargetFolderPanel2.getBorder()).setTitleFont(((TitledBorder)mTargetFolderPanel2.getBorder()).getTitleFont());
            }

            mTargetFolderPanel2.setVisible(true);
        }

        /**
         * The base values are saved first; the LISTSERV folder is then stored as the raw field
         * text.
         */
        public void saveGUIInputValues() {
            super.saveGUIInputValues();

            ((BundleSetupData)mInstaller.getmData()).setmListservTargetFolder(mTargetFolder2.getText());
        }
    }
}
