/*
 * Collects the host and port of a tracking URL during setup, from either console prompts or a
 * Swing form, and stores them in the installer's AloneSetupData. In non-custom setups the console
 * path copies the general host name and stores port -1, while the GUI page's prepare step returns
 * false. The value -1 means "default HTTP port" throughout: the console prompt offers the default
 * instead, the form shows an empty field, and the summary prints the default with a suffix. The
 * form loads stored values in executePrepareGUI and writes them back in saveGUIInputValues, with
 * key-driven validators checking both fields.
 */
package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.alone.SetupType;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.validation.HostNameValidator;
import com.mitevik.setup.common.validation.PageInputValidator;
import com.mitevik.setup.common.validation.PortValidator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class TrackingURLPage extends AloneInstallWizardPageBase
  implements SummaryAware
{
	public TrackingURLPage(OakInstaller installer)
	{
		super(installer, "TrackingURLPage", true);
	}

	protected GUIPageBase instantiateGUIPage(InstallerBase ina)
	{
		// The cast means the installer passed in must be an OakInstaller, or this throws
		// ClassCastException.
		return new GUIPage((OakInstaller)ina);
	}

	public HeadlessPageExecuteResult executeShowHeadless()
	{
		AloneSetupData as = this.mInstaller.getAloneSetupData();
		// Non-custom setups are not prompted: the tracking host becomes the general host name, and
		// -1 marks the port as the default HTTP port.
		if (this.mInstaller.getAloneSetupData().getmSetupType() != SetupType.CUSTOM) {
			as.setmTrackingURLHost(as.getmHostName());
			as.setmTrackingURLPort(-1);
			return HeadlessPageExecuteResult.CONTINUE;
		}

		this.mInstaller.showHeadlessPage(getText("headless.title"), getText("headless.msg"), getText("headless.press"));

		this.mInstaller.showHeadlessText(getText("headless.trackingHost"));
		String hName;
		// Repeats until the entry is empty or a valid host name, so an empty line is accepted and
		// stored as the tracking host.
		do
		{
			hName = this.mInstaller.readHeadlessInputLine(as.getmTrackingURLHost());
			if ((!hName.isEmpty()) && (!NetUtil.isValidHostName(hName)))
				this.mInstaller.showHeadlessText(getText("headless.err.invalidHostName"));
		}

		while ((!hName.isEmpty()) && (!NetUtil.isValidHostName(hName)));

		as.setmTrackingURLHost(hName);

		this.mInstaller.showHeadlessText(getText("headless.trackingPort"));
		String trkPort;
		do
		{
			// A stored -1 is offered as DEFAULT_HTTP_PORT rather than as the raw -1. Once the user
			// accepts that value, the validated number is stored explicitly, so -1 is no longer
			// kept.
			int trkPortInt = as.getmTrackingURLPort() == -1 ? AloneSetupData.DEFAULT_HTTP_PORT : as.getmTrackingURLPort();
			trkPort = this.mInstaller.readHeadlessInputLine(String.valueOf(trkPortInt));
			try
			{
				trkPortInt = PortValidator.validatePort(trkPort);
				as.setmTrackingURLPort(trkPortInt);
			}
			catch (NumberFormatException nfe)
			{
				this.mInstaller.showHeadlessText(getText("headless.err.invalidPort"));
				// A null port marks a rejected entry and makes the loop prompt again; only a port
				// that passes validatePort ends the loop.
				trkPort = null;
			}
		}
		while (trkPort == null);

		return HeadlessPageExecuteResult.CONTINUE;
	}

	public String getmSummary(AloneSetupData ad)
	{
		StringBuilder b = new StringBuilder();

		// Headless summaries indent with one space and GUI summaries with eight.
		String tabPrefix = InstallerBase.sHeadless ? " " : "        ";
		b.append(tabPrefix).append(getText("label.summary.trackingURLHost")).append(' ');
		// Only null selects the no-host message; an empty host string prints as nothing after the
		// label.
		if (ad.getmTrackingURLHost() == null)
			b.append(getText("msg.summary.noHost")).append(InstallerBase.LINEBREAK);
		else {
			b.append(ad.getmTrackingURLHost()).append(InstallerBase.LINEBREAK);
		}
		b.append(tabPrefix).append(getText("label.summary.trackingURLPort")).append(' ');

		// For example, -1 prints as DEFAULT_HTTP_PORT followed by the default suffix, while any
		// other value prints as the number alone.
		if (ad.getmTrackingURLPort() == -1)
			b.append(AloneSetupData.DEFAULT_HTTP_PORT).append(' ').append(getText("msg.summary.defaultSuffix")).append(InstallerBase.LINEBREAK);
		else {
			b.append(ad.getmTrackingURLPort()).append(InstallerBase.LINEBREAK);
		}
		return b.toString();
	}

	private class GUIPage extends GUIPageBase
	{
		@Override
		public JPanel getGUIContent()
		{
			return this.mContent;
		}

		@Override
		public boolean executePrepareGUI()
		{
			AloneSetupData as = TrackingURLPage.this.mInstaller.getAloneSetupData();
			TrackingURLPage.GUIPage.this.mHost.setText(as.getmTrackingURLHost());
			int port = as.getmTrackingURLPort();
			// -1 is shown as an empty field, which saveGUIInputValues turns back into -1, so an
			// untouched default survives a round trip.
			TrackingURLPage.GUIPage.this.mHTTPPort.setText(port == -1 ? "" : String.valueOf(as.getmTrackingURLPort()));

			// Because of the short-circuit, super.executePrepareGUI runs only for custom setups.
			return (as.getmSetupType() == SetupType.CUSTOM) && (super.executePrepareGUI());
		}

		@Override
		public void saveGUIInputValues()
		{
			AloneSetupData as = TrackingURLPage.this.mInstaller.getAloneSetupData();
			as.setmTrackingURLHost(TrackingURLPage.GUIPage.this.mHost.getText());
			// Seeds the Trk host from the tracking host only while none is set and TRK is not
			// selected, so an existing Trk host is never overwritten.
			if ((as.getmTrkHost() == null) && (!as.ismTRKSelected()))
			{
				as.setmTrkHost(as.getmTrackingURLHost());
			}
			String hp = TrackingURLPage.GUIPage.this.mHTTPPort.getText();
			// Empty input maps back to -1; non-numeric text would make parseInt throw
			// NumberFormatException here.
			as.setmTrackingURLPort(!hp.isEmpty() ? Integer.parseInt(hp) : -1);
		}

		private GUIPage(OakInstaller installer)
		{
			// Must run first, because every field used below is created in $$$setupUI$$$; the
			// texts it sets are then replaced with localized ones.
			$$$setupUI$$$();

			this.mDescription.setText(TrackingURLPage.this.getText("msg.description"));

			this.mNote.setText(TrackingURLPage.this.getText("msg.note"));
			this.mHostLabel.setText(TrackingURLPage.this.getText("label.trackingHost"));
			this.mHTTPPortLabel.setText(TrackingURLPage.this.getText("label.trackingPort"));

			// Both validators listen to key events on their fields and report through the
			// installer's frame.
			PageInputValidator validator = new PageInputValidator(installer.getmFrame());
			validator.addValidator(new HostNameValidator(this.mHost, true));
			validator.addValidator(new PortValidator(this.mHTTPPort, true));

			this.mHost.addKeyListener(validator);
			this.mHTTPPort.addKeyListener(validator);

			Font oldFont = this.mNote.getFont();
			// Shrinks the note's font by one point while keeping its name and style.
			Font smallerFont = new Font(oldFont.getName(), oldFont.getStyle(), oldFont.getSize() - 1);
			this.mNote.setFont(smallerFont);
		}

		private JPanel mContent;
		private JTextPane mDescription;
		private JLabel mHostLabel;
		private JTextField mHost;
		private JLabel mHTTPPortLabel;
		private JTextField mHTTPPort;
		private JTextPane mNote;

		private void $$$setupUI$$$()
		{
			this.mContent = new JPanel();
			// The layout has nine rows in one column: description, spacer, note, spacer, host
			// label, host field, port label, port field, and a last spacer that takes the leftover
			// height.
			this.mContent.setLayout(new GridLayoutManager(9, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			Spacer spacer1 = new Spacer();
			this.mContent.add(spacer1, new GridConstraints(8, 0, 1, 1, 0, 2, 1, 6, null, null, null));
			this.mHostLabel = new JLabel();
			this.mHostLabel.setText("Host");
			this.mContent.add(this.mHostLabel, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
			this.mHTTPPortLabel = new JLabel();
			this.mHTTPPortLabel.setText("Port");
			this.mContent.add(this.mHTTPPortLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null));
			this.mHost = new JTextField();
			this.mContent.add(this.mHost, new GridConstraints(5, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
			this.mHTTPPort = new JTextField();
			this.mContent.add(this.mHTTPPort, new GridConstraints(7, 0, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
			this.mDescription = new JTextPane();
			// The description pane is read-only, unfocusable and transparent, so it reads as plain
			// text on the panel.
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

			Spacer spacer2 = new Spacer();
			this.mContent.add(spacer2, new GridConstraints(1, 0, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 10), null));

			Spacer spacer3 = new Spacer();
			this.mContent.add(spacer3, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 10), null));

			this.mNote = new JTextPane();
			this.mNote.setEditable(false);
			this.mNote.setEnabled(false);
			this.mNote.setFocusCycleRoot(false);
			this.mNote.setFocusable(false);
			this.mNote.setMargin(new Insets(3, 0, 3, 3));
			this.mNote.setOpaque(false);
			this.mNote.setRequestFocusEnabled(false);
			this.mNote.setText("note");
			this.mNote.setVerifyInputWhenFocusTarget(false);
			this.mContent.add(this.mNote, new GridConstraints(2, 0, 1, 1, 9, 1, 5, 0, null, new Dimension(-1, 50), null));
		}

		/**
		 * Returns the same panel as getGUIContent.
		 */
		public JComponent $$$getRootComponent$$$()
		{
			return this.mContent;
		}
	}
}
