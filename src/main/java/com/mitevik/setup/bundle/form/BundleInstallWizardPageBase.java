/*
 * Base of the bundle wizard pages: it keeps the installer typed as OakInstaller in mInstaller and
 * makes headless execution of each such page return QUIT.
 */
package com.mitevik.setup.bundle.form;

import com.mitevik.setup.bundle.OakInstaller;
import com.mitevik.setup.common.form.InstallWizardPageBase;

public abstract class BundleInstallWizardPageBase extends InstallWizardPageBase {
    protected OakInstaller mInstaller;

    protected BundleInstallWizardPageBase(OakInstaller installer, String id, boolean showBannerPanel) {
        super(installer, id, showBannerPanel);
        mInstaller = installer;
    }

    public HeadlessPageExecuteResult executeShowHeadless() {
        return HeadlessPageExecuteResult.QUIT;
    }
}
