/*
 * Base for pages of this installer type that keeps the installer as an OakInstaller, so subclasses
 * can reach its specific methods.
 */
package com.mitevik.setup.alone.form;

import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.common.form.InstallWizardPageBase;

public abstract class AloneInstallWizardPageBase extends InstallWizardPageBase {

    protected OakInstaller mInstaller;
    
    protected AloneInstallWizardPageBase(OakInstaller installer, String pageName, boolean visible) {
        super(installer, pageName, visible);
        mInstaller = installer;
    }
    
}
