/*
 * Runs the installation through InstallerBase.doSetup and shows its progress. In GUI mode,
 * executePrepareGUI disables Next, Back, Cancel and window closing. notifyGUIVisible then starts a
 * thread that runs doSetup under a wait cursor and calls goNext, or on any Throwable reports it
 * and closes the installer. In headless mode executeShowHeadless runs doSetup on the calling
 * thread and returns CONTINUE or QUIT. The public progress setters forward to the GUI page; in
 * headless mode they print messages and ignore progress updates.
 */
package com.mitevik.setup.common.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.setup.common.InstallerBase;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;

public class ProcessingInstallationPage
		extends InstallWizardPageBase {

	public ProcessingInstallationPage(
			final InstallerBase installer) {
		super(
				installer,
				"ProcessingInstallationPage",
				true);
	}

	@Override
	protected GUIPageBase instantiateGUIPage(
			final InstallerBase installer) {
		return new GUIPage();
	}

	@Override
	public HeadlessPageExecuteResult executeShowHeadless() {
		this.mInstaller.showHeadlessPage(getText("headless.title"), getText("headless.msg"), getText("headless.press"));

		try {
			// doSetup runs synchronously here. Any Throwable, errors included, is reported and
			// turned into QUIT instead of propagating.
			this.mInstaller.doSetup();

			return HeadlessPageExecuteResult.CONTINUE;
		} catch (Throwable e) {
			new InstallerBase.GeneralExceptionHandler().handle(e);

			return HeadlessPageExecuteResult.QUIT;
		}
	}

	public void setProcessingMessage(
			final String message) {
		// sHeadless chooses the target. In GUI mode the cast expects mGUIPage to already hold the
		// GUIPage made by instantiateGUIPage.
		if (!InstallerBase.sHeadless) {
			((GUIPage) this.mGUIPage).setProcessingMessage(message);
		} else {
			this.mInstaller.showHeadlessText(message);
		}
	}

	public void setIndeterminate(
			final boolean b) {
		// Progress bar settings have no headless counterpart, so they are ignored in headless
		// mode.
		if (!InstallerBase.sHeadless) {
			((GUIPage) this.mGUIPage).setIndeterminate(b);
		}
	}

	public void setProgressMax(
			final int max) {
		if (!InstallerBase.sHeadless) {
			((GUIPage) this.mGUIPage).setProgressMax(max);
		}
	}

	public void setProgressValue(
			final int value) {
		if (!InstallerBase.sHeadless) {
			((GUIPage) this.mGUIPage).setProgressValue(value);
		}
	}

	private class GUIPage
			extends InstallWizardPageBase.GUIPageBase {

		private JPanel mContent;

		private JTextPane mMessage;

		private JPanel mProgressPanel;

		private JProgressBar mProgressBar;

		private GUIPage() {
			super();
			$$$setupUI$$$();
			this.mMessage.setText(getText("msg.default"));

			// The bar is created in code after the form is built and fills the designer's empty
			// progress panel through BorderLayout.CENTER.
			this.mProgressBar = new JProgressBar();
			this.mProgressPanel.setLayout(new BorderLayout());
			this.mProgressPanel.add(BorderLayout.CENTER, this.mProgressBar);
		}

		@Override
		public boolean executePrepareGUI() {
			// The base result is ignored and this always returns true. All navigation and closing
			// are disabled so doSetup cannot be interrupted; the worker thread advances the wizard
			// itself.
			super.executePrepareGUI();

			final InstallWizardFrame frame = ProcessingInstallationPage.this.mInstaller.getmFrame();
			frame.enableNext(false);
			frame.enableBack(false);
			frame.enableCancel(false);
			frame.enableClosing(false);

			return true;
		}

		@Override
		public void notifyGUIVisible() {
			// run it in separate thread
			new Thread(() -> {
				// doSetup runs off the thread that called notifyGUIVisible, which therefore
				// returns at once.
				try {
					// run the installation
					final InstallWizardFrame frame = ProcessingInstallationPage.this.mInstaller.getmFrame();
					try {
						// set the busy cursor
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						// The finally block restores the default cursor whether doSetup returns or
						// throws, before goNext or the error handler runs.
						ProcessingInstallationPage.this.mInstaller.doSetup();

					} finally {
						// set the default cursor
						frame.setCursor(Cursor.getDefaultCursor());
					}

					// forward
					ProcessingInstallationPage.this.mInstaller.goNext();

				} catch (Throwable e) {
					// report the error and close the installer
					new InstallerBase.GeneralExceptionHandler().handle(e);

					// Any Throwable from doSetup or goNext ends up here. After reporting it, the
					// installer is closed rather than left on a page whose buttons are all
					// disabled.
					ProcessingInstallationPage.this.mInstaller.close();
				}
			})
			.start();
		}

		@Override
		public JPanel getGUIContent() {
			return this.mContent;
		}

		public void setProcessingMessage(
				final String message) {
			this.mMessage.setText(message);
		}

		public void setIndeterminate(
				final boolean b) {
			this.mProgressBar.setIndeterminate(b);
		}

		public void setProgressMax(
				final int max) {
			this.mProgressBar.setMaximum(max);
		}

		public void setProgressValue(
				final int value) {
			this.mProgressBar.setValue(value);
		}

		// builds the form layout
		private void $$$setupUI$$$() {
			final JPanel panel = new JPanel();
			this.mContent = panel;
			// Four rows: a top spacer with a preferred height of 100, the message, the progress
			// panel with a preferred height of 20, and a growing bottom spacer.
			panel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			panel.setDoubleBuffered(false);
			panel.setEnabled(false);
			panel.setFocusable(false);
			panel.setOpaque(true);
			panel.setRequestFocusEnabled(false);
			panel.setVerifyInputWhenFocusTarget(false);
			panel.setVisible(true);

			panel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 100), null));

			final JTextPane messagePane = new JTextPane();
			this.mMessage = messagePane;
			messagePane.setAutoscrolls(false);
			messagePane.setEditable(false);
			messagePane.setEnabled(false);
			messagePane.setFocusCycleRoot(false);
			messagePane.setFocusable(false);
			messagePane.setMargin(new Insets(0, 0, 0, 0));
			messagePane.setOpaque(false);
			messagePane.setRequestFocusEnabled(false);
			messagePane.setText("Processing Message");
			messagePane.setVerifyInputWhenFocusTarget(false);
			panel.add(messagePane, new GridConstraints(1, 0, 1, 1, 9, 1, 1, 1, null, null, null));

			final JPanel progressPanel = new JPanel();
			this.mProgressPanel = progressPanel;
			progressPanel.setVisible(true);
			// The panel is left empty here; the constructor adds the progress bar to it.
			panel.add(progressPanel, new GridConstraints(2, 0, 1, 1, 0, 3, 7, 3, null, new Dimension(-1, 20), null));

			panel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
		}

		public JComponent $$$getRootComponent$$$() {
			return this.mContent;
		}
	}

}
