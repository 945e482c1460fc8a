package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.InstallWizardPageBase;
import com.mitevik.setup.common.validation.HostNameValidator;
import com.mitevik.setup.common.validation.PageInputValidator;
import com.mitevik.setup.common.validation.PortValidator;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class HubSettingsPage extends AloneInstallWizardPageBase implements SummaryAware {

	public HubSettingsPage(OakInstaller installer) {
		super(installer, "HubSettingsPage", true);
	}

	@Override
	protected InstallWizardPageBase.GUIPageBase instantiateGUIPage(InstallerBase installer) {
		OakInstaller aloneInstaller = (OakInstaller) installer;
		return new GUIPage(aloneInstaller);
	}

	@Override
	public String getSubtitleText() {
		if (isHTTPPortRequired(mInstaller.getAloneSetupData()))
			return getText("msg.subtitleWithPort");
		else
			return getText("msg.subtitleWithoutPort");
	}

	@Override
	public InstallWizardPageBase.HeadlessPageExecuteResult executeShowHeadless() {
		AloneSetupData setupData = mInstaller.getAloneSetupData();
		
		mInstaller.showHeadlessPage(
				getText("headless.title"),
				isHTTPPortRequired(setupData)? getText("headless.msg.withPort") : getText("headless.msg.withoutPort"),
				isHTTPPortRequired(setupData)? getText("headless.press.withPort") : getText("headless.press.withoutPort")
				);
		mInstaller.showHeadlessText(getText("headless.hubHost"));
		String enteredHostName;
		do {
			enteredHostName = mInstaller.readHeadlessInputLine(setupData.getmHubHost()==null? "" : setupData.getmHubHost());
			
			if(!enteredHostName.isEmpty() && !NetUtil.isValidHostName(enteredHostName)) {
				mInstaller.showHeadlessText(getText("headless.err.invalidHostName"));
			}
			else {
				break;
			}
		}
		while(true);
		setupData.setmHubHost(enteredHostName);
		
		if(isHTTPPortRequired(setupData)) {
			mInstaller.showHeadlessText(getText("headless.hubHTTPPort"));
			int enteredPort;
			do {
				enteredPort = setupData.getmHubHTTPPort() == -1 ? AloneSetupData.DEFAULT_HTTP_PORT : setupData.getmHubHTTPPort();
				String input = mInstaller.readHeadlessInputLine(String.valueOf(enteredPort));
				try {
					enteredPort = PortValidator.validatePort(input);
					break;
				}
				catch(NumberFormatException e) {
					mInstaller.showHeadlessText(getText("headless.err.invalidPort"));
				}
			}
			while(true);
			setupData.setmHubHTTPPort(enteredPort);
		}
		
		return InstallWizardPageBase.HeadlessPageExecuteResult.CONTINUE;
	}

	@Override
	public String getmSummary(AloneSetupData setupData) {
		StringBuilder sb = new StringBuilder();
		String padding = InstallerBase.sHeadless ? " " : "        ";

		sb
			.append(getText("label.summary.hubSettings"))
			.append(InstallerBase.LINEBREAK)
			.append(padding)
			.append(getText("label.summary.hubHostName"))
			.append(' ')
			.append(setupData.getmHubHost())
			.append(InstallerBase.LINEBREAK)
			;
		if(isHTTPPortRequired(setupData)) {
			sb
				.append(padding)
				.append(getText("label.summary.hubHTTPPort"))
				.append(' ')
			;
			if(setupData.getmHubHTTPPort() == -1) {
				sb
					.append(AloneSetupData.DEFAULT_HTTP_PORT)
					.append(' ')
					.append(getText("msg.summary.defaultSuffix"))
					.append(InstallerBase.LINEBREAK)
				;
			} else {
				sb
					.append(setupData.getmHubHTTPPort())
					.append(InstallerBase.LINEBREAK)
				;
			}
		}
		return sb.toString();
	}

	public static boolean isHTTPPortRequired(AloneSetupData setupData) {
		//LUI is not installed yet and has been selected for installation
		return !setupData.ismLUIInstalled() && setupData.ismLUISelected();
	}

	private class GUIPage extends InstallWizardPageBase.GUIPageBase {
		private JPanel mContent;
		private JTextPane mDescription;
		private JLabel mHostLabel;
		private JTextField mHost;
		private JLabel mHTTPPortLabel;
		private JTextField mHTTPPort;
		
		private GUIPage(OakInstaller installer) {
			super();
			
			$$$setupUI$$$();
			
			AloneSetupData setupData = installer.getAloneSetupData();

			if (isHTTPPortRequired(setupData))
				mDescription.setText(HubSettingsPage.this.getText("msg.descriptionWithPort"));
			else
				mDescription.setText(HubSettingsPage.this.getText("msg.descriptionWithoutPort"));

			mHostLabel.setText(HubSettingsPage.this.getText("label.hubHost"));
			mHTTPPortLabel.setText(HubSettingsPage.this.getText("label.hubPort"));
			
			mHost.setText(setupData.getmHubHost());
			if(isHTTPPortRequired(setupData)) {
				mHTTPPort.setText(
						setupData.getmHubHTTPPort() == -1
						? ""
						: String.valueOf(setupData.getmHubHTTPPort())
					);
			}
			
			PageInputValidator validator = new PageInputValidator(installer.getmFrame());
			validator.addValidator(
					new HostNameValidator(mHost, false)
				);
			validator.addValidator(
					new PortValidator(mHTTPPort, true)
				);
			mHost.addKeyListener(validator);
			mHTTPPort.addKeyListener(validator);
		}
		
		@Override
		public boolean executePrepareGUI() {
			super.executePrepareGUI();
			
			if(isHTTPPortRequired(HubSettingsPage.this.mInstaller.getAloneSetupData())) {
				mHTTPPort.setVisible(true);
				mHTTPPortLabel.setVisible(true);
			}
			else {
				mHTTPPort.setVisible(false);
				mHTTPPortLabel.setVisible(false);
			}
			
			return true;
		}

		@Override
		public JPanel getGUIContent() {
			return mContent;
		}

		@Override
		public void saveGUIInputValues() {
			AloneSetupData setupData = HubSettingsPage.this.mInstaller.getAloneSetupData();
			
			setupData.setmHubHost(mHost.getText());
		
			if(isHTTPPortRequired(setupData)) {
				String port = mHTTPPort.getText();
				setupData.setmHubHTTPPort(
						! port.isEmpty()
						? Integer.parseInt(port)
						: -1
				);
			}
			else {
				setupData.setmHubHTTPPort(-1);
			}
		}
		
		@Override
		public void notifyGUIVisible() {
			boolean enabled = !mHost.getText().isEmpty();
			HubSettingsPage.this.mInstaller.getmFrame().enableBack(enabled);
			HubSettingsPage.this.mInstaller.getmFrame().enableNext(enabled);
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
			mContent.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			final Spacer spacer1 = new Spacer();
			mContent.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
			mHostLabel = new JLabel();
			mHostLabel.setText("Host");
			mContent.add(mHostLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			mHTTPPortLabel = new JLabel();
			mHTTPPortLabel.setText("Port");
			mContent.add(mHTTPPortLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			mHost = new JTextField();
			mContent.add(mHost, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
			mHTTPPort = new JTextField();
			mContent.add(mHTTPPort, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
			mDescription = new JTextPane();
			mDescription.setEditable(false);
			mDescription.setEnabled(false);
			mDescription.setFocusCycleRoot(false);
			mDescription.setFocusable(false);
			mDescription.setMargin(new Insets(3, 0, 3, 3));
			mDescription.setOpaque(false);
			mDescription.setRequestFocusEnabled(false);
			mDescription.setText("description");
			mDescription.setVerifyInputWhenFocusTarget(false);
			mContent.add(mDescription, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 50), null));
		}

		/**
		 * @noinspection ALL
		 */
		public JComponent $$$getRootComponent$$$() {
			return mContent;
		}

	}

}
