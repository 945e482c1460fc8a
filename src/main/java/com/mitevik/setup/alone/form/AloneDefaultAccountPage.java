/*
 * Builds the summary line for the default-account step, showing either the chosen account name or
 * a "no default account" label.
 */
package com.mitevik.setup.alone.form;

import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.DefaultAccountPage;

public class AloneDefaultAccountPage extends DefaultAccountPage implements SummaryAware {

    public AloneDefaultAccountPage(OakInstaller installer) {
        super(installer, "AloneDefaultAccountPage");
    }

    @Override
    public String getmSummary(AloneSetupData setupData) {
        StringBuilder msg = new StringBuilder();
        // Headless output uses a single space of indent and the GUI uses eight spaces.
        String indent = (InstallerBase.sHeadless) ? " " : "        ";
        // A null account name means none was chosen, so the fallback label is shown instead.
        if (setupData.getmDefaultAccountName() != null) {
            msg.append(indent).append(getText("label.summary.defaultAccount")).append(' ').append(setupData.getmDefaultAccountName()).append(InstallerBase.LINEBREAK);
        } else {
            msg.append(indent).append(getText("label.summary.noDefaultAccount")).append(InstallerBase.LINEBREAK);
        }
        return msg.toString();
    }

}
