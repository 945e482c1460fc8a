/*
 * Lets the user choose what to do with an existing installation: modify, repair (recorded as
 * UPGRADE) or uninstall (recorded as REMOVE_ALL). Repair is offered only when the setup data holds
 * a root folder, and uninstall only on Windows; both the headless path and the GUI path use this
 * same four-way decision to pick their texts. Headless mode reads console answers until one
 * matches an offered choice. GUI mode builds radio buttons, asks for a yes/no confirmation in
 * allowsNext for repair or uninstall, and writes the choice to the shared AloneSetupData in
 * saveGUIInputValues.
 */
package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.util.Util;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.InstallationType;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.alone.SetupType;
import com.mitevik.setup.common.InstallerBase;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

public class MaintenanceSelectionPage extends AloneInstallWizardPageBase
{
	public MaintenanceSelectionPage(OakInstaller installer)
	{
		super(installer, "MaintenanceSelectionPage", true);
		// Once this page is constructed, the setup type is CUSTOM, so pages that test for CUSTOM,
		// such as TrackingURLPage, will prompt for their values.
		installer.getAloneSetupData().setmSetupType(SetupType.CUSTOM);
	}

	protected GUIPageBase instantiateGUIPage(InstallerBase ina)
	{
		return new GUIPage((OakInstaller)ina);
	}

	public HeadlessPageExecuteResult executeShowHeadless()
	{
		// Repair depends on a known root folder and uninstall on the OS; neither depends on
		// earlier answers.
		boolean canRepair = (mInstaller.getAloneSetupData().getmRootFolder() != null);
		boolean canUninstall = Util.isOSWindows();
		String msg;
		String input;
		if (canRepair && canUninstall)
		{
			msg = getText("headless.msg.modifyRepairUninstall");
			input = getText("headless.press.modifyRepairUninstall");
		}
		else
		{
			if (canRepair)
			{
				msg = getText("headless.msg.modifyRepair");
				input = getText("headless.press.modifyRepair");
			}
			else
			{
				if (canUninstall)
				{
					msg = getText("headless.msg.modifyUninstall");
					input = getText("headless.press.modifyUninstall");
				}
				else
				{
					msg = getText("headless.msg.modify");
					input = getText("headless.press.modify");
				}

				// This runs only when repair is unavailable: a blank line is added and then an
				// OS-specific explanation follows.
				msg += "\r\n\r\n";
				msg += getText(Util.isOSWindows() ? "headless.msg.repairNotPossibleWindows" : "headless.msg.repairNotPossibleLinux");
			}
		}

		mInstaller.showHeadlessPage(getText("headless.title"), msg, input);

		// With neither repair nor uninstall available, modify is the only choice. The user then
		// just enters a line, the answer is ignored and the installation type is left as it was.
		if ((canRepair) || (canUninstall))
		{
			AloneSetupData ad = mInstaller.getAloneSetupData();
			while (true)
			{
				// The MODIFY choice text is passed as the default. Answers are compared without
				// regard to case. An answer for a choice that is not offered is treated like an
				// unknown answer: for example, the REPAIR text with no root folder reshows the
				// prompt and asks again.
				String answer = mInstaller.readHeadlessInputLine(getText("headless.choice.MODIFY"));
				if (answer.equalsIgnoreCase(getText("headless.choice.MODIFY")))
				{
					ad.setmInstallationType(InstallationType.MODIFY);
					break;
				}
				if ((canRepair) && (answer.equalsIgnoreCase(getText("headless.choice.REPAIR"))))
				{
					// Repair is stored as UPGRADE, not as a separate type.
					ad.setmInstallationType(InstallationType.UPGRADE);
					break;
				}
				if ((canUninstall) && (answer.equalsIgnoreCase(getText("headless.choice.UNINSTALL"))))
				{
					ad.setmInstallationType(InstallationType.REMOVE_ALL);
					break;
				}

				mInstaller.showHeadlessText(input);
			}
		}
		else {
			mInstaller.readHeadlessInputLine(null);
		}

		return HeadlessPageExecuteResult.CONTINUE;
	}

	private class GUIPage extends GUIPageBase
	{
		public JPanel getGUIContent()
		{
			return this.mContent;
		}

		public void saveGUIInputValues()
		{
			AloneSetupData ad = MaintenanceSelectionPage.this.mInstaller.getAloneSetupData();
			// Modify is checked first, then repair; if neither is selected, REMOVE_ALL is
			// recorded.
			if (this.mModify.isSelected())
			{
				ad.setmInstallationType(InstallationType.MODIFY);
			}
			else
			{
				if (this.mRepair.isSelected())
					ad.setmInstallationType(InstallationType.UPGRADE);
				else
					ad.setmInstallationType(InstallationType.REMOVE_ALL);
			}
		}

		public boolean allowsNext()
		{
			// Repair and uninstall each need confirmation. A dialog result of 0 lets the wizard
			// advance; any other result keeps the user on this page. Modify needs no confirmation.
			if (this.mRepair.isSelected())
			{
				int res = MaintenanceSelectionPage.this.mInstaller.showYesNoMessage(MaintenanceSelectionPage.this.mInstaller.getmFrame(), MaintenanceSelectionPage.this.getText("msg.reallyRepair"), MaintenanceSelectionPage.this.getText("title.reallyRepair"), 0, 3);

				return 0 == res;
			}
			if (this.mUninstall.isSelected())
			{
				int res = MaintenanceSelectionPage.this.mInstaller.showYesNoMessage(MaintenanceSelectionPage.this.mInstaller.getmFrame(), MaintenanceSelectionPage.this.getText("msg.reallyUninstall"), MaintenanceSelectionPage.this.getText("title.reallyUninstall"), 0, 2);

				return 0 == res;
			}

			return true;
		}

		private GUIPage(OakInstaller installer)
		{
			// Must run first, because it creates every component the rest of the constructor
			// configures.
			$$$setupUI$$$();
			boolean canRepair = installer.getAloneSetupData().getmRootFolder() != null;
			boolean canUninstall = Util.isOSWindows();
			String txt;
			if ((canRepair) && (canUninstall))
				txt = MaintenanceSelectionPage.this.getText("msg.description.modifyRepairUninstall");
			else if (canRepair)
				txt = MaintenanceSelectionPage.this.getText("msg.description.modifyRepair");
			else
			{
				if (canUninstall)
				{
					txt = MaintenanceSelectionPage.this.getText("msg.description.modifyUninstall");
				}
				else
				{
					txt = MaintenanceSelectionPage.this.getText("msg.description.modify");
				}

				txt = txt + "\r\n\r\n";
				txt = txt + MaintenanceSelectionPage.this.getText(Util.isOSWindows() ? "msg.description.repairNotPossibleWindows" : "msg.description.repairNotPossibleLinux");
			}

			this.mDescription.setText(txt);

			// Modify always joins the group. Repair joins only when it is possible; otherwise it
			// stays visible but disabled. Uninstall is hidden entirely off Windows, and it gets
			// its text and mnemonic only when it is shown.
			ButtonGroup group = new ButtonGroup();
			group.add(this.mModify);
			this.mModify.setText(MaintenanceSelectionPage.this.getText("label.modify"));
			// The mnemonic is the first character of the localized mnemonic text.
			this.mModify.setMnemonic(MaintenanceSelectionPage.this.getText("mnemonic.modify").charAt(0));

			this.mRepair.setText(MaintenanceSelectionPage.this.getText("label.repair"));
			this.mRepair.setMnemonic(MaintenanceSelectionPage.this.getText("mnemonic.repair").charAt(0));
			if (canRepair)
				group.add(this.mRepair);
			else {
				this.mRepair.setEnabled(false);
			}
			if (canUninstall)
			{
				group.add(this.mUninstall);
				this.mUninstall.setText(MaintenanceSelectionPage.this.getText("label.uninstall"));
				this.mUninstall.setMnemonic(MaintenanceSelectionPage.this.getText("mnemonic.uninstall").charAt(0));
			}
			else {
				this.mUninstall.setVisible(false);
			}
		}



		private JPanel mContent;
		private JTextPane mDescription;
		private JRadioButton mModify;
		private JRadioButton mRepair;
		private JRadioButton mUninstall;

		/**
		 * Lays out one column of five grid rows: the description at row 0, modify, repair and
		 * uninstall at rows 1 to 3, and a spacer at row 4. The placeholder texts set here are
		 * replaced in the constructor.
		 */
		private void $$$setupUI$$$()
		{
			this.mContent = new JPanel();
			this.mContent.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			this.mDescription = new JTextPane();
			this.mDescription.setEditable(false);
			this.mDescription.setEnabled(false);
			this.mDescription.setFocusCycleRoot(false);
			this.mDescription.setFocusable(false);
			this.mDescription.setMargin(new Insets(3, 0, 3, 3));
			this.mDescription.setOpaque(false);
			this.mDescription.setRequestFocusEnabled(false);
			this.mDescription.setText("description");
			this.mDescription.setVerifyInputWhenFocusTarget(false);
			this.mContent.add(this.mDescription, new GridConstraints(0, 0, 1, 1, 9, 1, 5, 0, null, new Dimension(-1, 50), null));

			Spacer spacer1 = new Spacer();
			this.mContent.add(spacer1, new GridConstraints(4, 0, 1, 1, 0, 2, 1, 6, null, null, null));

			this.mModify = new JRadioButton();
			// Modify starts selected, so the group always has a selection and an untouched page
			// saves MODIFY.
			this.mModify.setSelected(true);
			this.mModify.setText("RadioButton");
			this.mContent.add(this.mModify, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
			this.mUninstall = new JRadioButton();
			this.mUninstall.setText("RadioButton");
			this.mContent.add(this.mUninstall, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));

			this.mRepair = new JRadioButton();
			this.mRepair.setText("RadioButton");
			this.mContent.add(this.mRepair, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
		}

		public JComponent $$$getRootComponent$$$()
		{
			return this.mContent;
		}
	}
}
