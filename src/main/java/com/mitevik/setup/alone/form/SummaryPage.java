/*
 * Builds a text summary of the chosen settings from the shared AloneSetupData and shows it for
 * confirmation before installing or modifying. getSummary starts with the target folder, then
 * walks the wizard's pages in order and appends the section of each page that implements
 * SummaryAware. After the component selection page's section it adds a separator and a
 * general-settings heading. Headless mode substitutes the summary into a message and maps the
 * answer to continue, quit or back; the GUI rebuilds the summary into a read-only text area each
 * time the page is prepared.
 */
package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.InstallationType;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.InstallWizardPageBase;

import java.awt.Insets;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

public class SummaryPage extends AloneInstallWizardPageBase
{
	/**
	 * Underscores followed by the installer's line break; ends the target-folder block and the
	 * component block.
	 */
	public static final String SEPARATOR = "____________________________________________________________" + InstallerBase.LINEBREAK;
	public static final String SHORT_TAB = " ";
	public static final String LONG_TAB = "        ";

	public SummaryPage(OakInstaller installer)
	{
		super(installer, "SummaryPage", true);
	}

	protected GUIPageBase instantiateGUIPage(InstallerBase ina)
	{
		return new GUIPage((OakInstaller)ina);
	}

	public String getNextButtonText()
	{
		// Fresh installs get the install caption; every other installation type gets the modify
		// caption.
		if (this.mInstaller.getAloneSetupData().getmInstallationType() == InstallationType.FRESH_INSTALL) {
			return getText("caption.nextInstall");
		}
		return getText("caption.nextModify");
	}

	public HeadlessPageExecuteResult executeShowHeadless()
	{
		this.mInstaller.showHeadlessPage(getText("headless.title"), getText("headless.msg").replace("#SUMMARY#", getSummary()), getText("headless.press"));

		// NO is the default answer. Only YES continues and only QUIT quits; NO and any
		// unrecognized text go back to the previous page.
		String answer = this.mInstaller.readHeadlessInputLine(getText("headless.choice.NO"));
		if (answer.equalsIgnoreCase(getText("headless.choice.YES")))
			return HeadlessPageExecuteResult.CONTINUE;
		if (answer.equalsIgnoreCase(getText("headless.choice.QUIT"))) {
			return HeadlessPageExecuteResult.QUIT;
		}
		return HeadlessPageExecuteResult.BACK_TO_PREVIOUS;
	}

	private String getSummary()
	{
		StringBuilder b = new StringBuilder();
		AloneSetupData ad = this.mInstaller.getAloneSetupData();

		// A single space in headless mode, eight spaces in the GUI; these literals equal SHORT_TAB
		// and LONG_TAB.
		String tab = InstallerBase.sHeadless ? " " : "        ";

		b.append(getText("label.targetFolder")).append(InstallerBase.LINEBREAK);
		b.append(tab).append(ad.getmMaestroTargetFolder()).append(InstallerBase.LINEBREAK);
		b.append(SEPARATOR);

		// Sections follow the wizard's page order, and pages that do not implement SummaryAware
		// add nothing.
		Iterator pageIt = this.mInstaller.getmWizardLogic().getPagesInWizard();
		while (pageIt.hasNext())
		{
			InstallWizardPageBase page = (InstallWizardPageBase)pageIt.next();
			if (page instanceof SummaryAware)
			{
				b.append(((SummaryAware)page).getmSummary(ad));

				// Sections from pages after ComponentSelectionPage therefore appear under the
				// general-settings heading.
				if (page instanceof ComponentSelectionPage) {
					b.append(SEPARATOR);

					b.append(getText("label.generalSettings")).append(InstallerBase.LINEBREAK);
				}
			}
		}
		return b.toString();
	}

	private class GUIPage extends GUIPageBase
	{
		@Override
		public boolean executePrepareGUI()
		{
			// The summary is rebuilt on every prepare, so edits made on earlier pages show up when
			// the user returns. Resetting the caret scrolls back to the top. The method returns
			// true in every case.
			super.executePrepareGUI();
			SummaryPage.GUIPage.this.mSummaryDisplay.setText(SummaryPage.this.getSummary());
			SummaryPage.GUIPage.this.mSummaryDisplay.setCaretPosition(0);
			return true;
		}

		@Override
		public JPanel getGUIContent()
		{
			return this.mContent;
		}

		private GUIPage(OakInstaller installer)
		{
			$$$setupUI$$$();
			// The description is chosen once, from the installation type at construction time, and
			// is not refreshed on later prepares.
			if (installer.getAloneSetupData().getmInstallationType() == InstallationType.FRESH_INSTALL)
				this.mDescription.setText(SummaryPage.this.getText("msg.descriptionInstall"));
			else {
				this.mDescription.setText(SummaryPage.this.getText("msg.descriptionModify"));
			}
			this.mSummaryTitle.setText(SummaryPage.this.getText("label.currentSettings"));
		}

		private JPanel mContent;
		private JTextPane mDescription;
		private JLabel mSummaryTitle;
		private JTextArea mSummaryDisplay;

		/**
		 * Three grid rows: the description at row 0, the title label at row 1, and the scrollable
		 * summary area at row 2.
		 */
		private void $$$setupUI$$$()
		{
			this.mContent = new JPanel();
			this.mContent.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			this.mContent.setDoubleBuffered(false);
			this.mContent.setEnabled(false);
			this.mContent.setFocusable(false);
			this.mContent.setRequestFocusEnabled(false);
			this.mContent.setVerifyInputWhenFocusTarget(false);
			JScrollPane scrollPane1 = new JScrollPane();
			scrollPane1.setAutoscrolls(true);
			this.mContent.add(scrollPane1, new GridConstraints(2, 0, 1, 1, 9, 3, 5, 5, null, null, null));
			this.mSummaryDisplay = new JTextArea();
			this.mSummaryDisplay.setEditable(false);
			this.mSummaryDisplay.setMargin(new Insets(3, 3, 3, 3));
			this.mSummaryDisplay.setRows(0);
			scrollPane1.setViewportView(this.mSummaryDisplay);
			this.mSummaryTitle = new JLabel();
			this.mSummaryTitle.setText("Summarytitle");
			this.mContent.add(this.mSummaryTitle, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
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
			this.mContent.add(this.mDescription, new GridConstraints(0, 0, 1, 1, 8, 1, 5, 2, null, null, null));
		}

		public JComponent $$$getRootComponent$$$()
		{
			return this.mContent;
		}
	}
}
