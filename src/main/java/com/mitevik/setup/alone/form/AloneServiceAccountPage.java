/*
 * Builds the service-account part of the summary: an unindented heading, then one indented line
 * with either the account name or a "no service account" label.
 */
package com.mitevik.setup.alone.form;

import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.ServiceAccountPage;

public class AloneServiceAccountPage extends ServiceAccountPage implements SummaryAware {

    public AloneServiceAccountPage(OakInstaller installer) {
        super(installer, "AloneServiceAccountPage", true);
    }

    @Override
    public String getmSummary(AloneSetupData setupData) {
        StringBuilder msg = new StringBuilder();
        final String indent = (InstallerBase.sHeadless) ? " " : "        ";
        // The heading carries no indent, which sets it apart from the detail line under it.
        msg.append(getText("label.summary.serviceAccount")).append(InstallerBase.LINEBREAK);
        // A null name selects the fallback label.
        if (setupData.getmServiceAccountName() != null) {
            msg.append(indent).append(getText("label.summary.serviceAccountName")).append(' ').append(setupData.getmServiceAccountName()).append(InstallerBase.LINEBREAK);
        } else {
            msg.append(indent).append(getText("label.summary.noServiceAccount")).append(InstallerBase.LINEBREAK);
        }
        return msg.toString();
    }

}
