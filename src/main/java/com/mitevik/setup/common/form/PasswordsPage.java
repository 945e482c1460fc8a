/*
 * Collects a mandatory admin password and an optional sample password, each typed twice, and
 * stores them in SetupData. In GUI mode, each of the four fields gets its own key-listener
 * validator chain for length and complexity. notifyGUIVisible enables Back and Next only when the
 * admin password passes the 10-character and complexity test and the sample password is empty or
 * passes it too. allowsNext rejects mismatched repeats with an error dialog, and
 * saveGUIInputValues copies the first field of each pair. In headless mode both passwords come
 * from queryHeadlessPassword.
 */
package com.mitevik.setup.common.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.SetupData;
import com.mitevik.setup.common.validation.MinimumStringLengthValidator;
import com.mitevik.setup.common.validation.PageInputValidator;
import com.mitevik.setup.common.validation.PasswordComplexityValidator;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextPane;

public class PasswordsPage
		extends InstallWizardPageBase {

	public PasswordsPage(
			final InstallerBase installer) {
		super(
				installer,
				"PasswordsPage",
				true);
	}

	@Override
	protected GUIPageBase instantiateGUIPage(
			final InstallerBase installer) {
		// The installer is handed to GUIPage because its constructor builds validators around
		// installer.getmFrame().
		return new GUIPage(installer);
	}

	private class GUIPage
			extends GUIPageBase {

		private JPanel mContent;

		private JTextPane mDescription;

		private JLabel mAdminPasswordTitle;
		private JPasswordField mAdminPassword;
		private JLabel mAdminPasswordLabel;
		private JPasswordField mAdminPasswordRepeat;
		private JLabel mAdminPasswordRepeatLabel;

		private JLabel mSamplePasswordTitle;
		private JPasswordField mSamplePassword;
		private JLabel mSamplePasswordLabel;
		private JPasswordField mSamplePasswordRepeat;
		private JLabel mSamplePasswordRepeatLabel;

		private GUIPage(
				final InstallerBase installer) {
			super();
			// The form must be built before any of the labels or fields below are touched, since
			// they are assigned only there.
			$$$setupUI$$$();

			this.mDescription.setText(getText("msg.description"));


			// admin password
			// зададим надписи
			this.mAdminPasswordTitle.setText(getText("title.adminPassword"));
			this.mAdminPasswordLabel.setText(getText("label.password"));

			// зададим валидаторы
			{
				// Each field gets its own validator chain: a 10-character minimum and a complexity
				// rule, both fed by the field's key events. The second constructor argument is
				// false for the mandatory admin fields and true for the optional sample fields
				// below.
				final PageInputValidator v = new PageInputValidator(installer.getmFrame());
				v.addValidator(new MinimumStringLengthValidator(10, false, this.mAdminPassword));
				v.addValidator(new PasswordComplexityValidator(false, this.mAdminPassword));

				this.mAdminPassword.addKeyListener(v);
			}

			// повторно
			this.mAdminPasswordRepeatLabel.setText(getText("label.passwordRepeat"));

			// зададим валидаторы
			{
				final PageInputValidator v = new PageInputValidator(installer.getmFrame());
				// The repeat field gets an identical chain of its own; whether it equals the first
				// field is checked only in allowsNext.
				v.addValidator(new MinimumStringLengthValidator(10, false, this.mAdminPasswordRepeat));
				v.addValidator(new PasswordComplexityValidator(false, this.mAdminPasswordRepeat));

				this.mAdminPasswordRepeat.addKeyListener(v);
			}

			// sample password
			// зададим надписи
			this.mSamplePasswordTitle.setText(getText("title.samplePassword"));
			this.mSamplePasswordLabel.setText(getText("label.password"));

			// зададим валидаторы
			{
				final PageInputValidator v = new PageInputValidator(installer.getmFrame());
				// The sample pair uses the same rules as the admin pair, but with the flag set to
				// true; notifyGUIVisible likewise accepts an empty sample password.
				v.addValidator(new MinimumStringLengthValidator(10, true, this.mSamplePassword));
				v.addValidator(new PasswordComplexityValidator(true, this.mSamplePassword));

				this.mSamplePassword.addKeyListener(v);
			}

			// повторно
			this.mSamplePasswordRepeatLabel.setText(getText("label.passwordRepeat"));

			// зададим валидаторы
			{
				final PageInputValidator v = new PageInputValidator(installer.getmFrame());
				v.addValidator(new MinimumStringLengthValidator(10, true, this.mSamplePasswordRepeat));
				v.addValidator(new PasswordComplexityValidator(true, this.mSamplePasswordRepeat));

				this.mSamplePasswordRepeat.addKeyListener(v);
			}
		}

		@Override
		public JPanel getGUIContent() {
			return this.mContent;
		}

		public void saveGUIInputValues() {
			final SetupData data = PasswordsPage.this.mInstaller.getmData();

			// String.valueOf builds a new String from the field's char array; only the first field
			// of the pair is saved, because allowsNext has already required the repeat to match.
			data.setmAdminPassword(String.valueOf(this.mAdminPassword.getPassword()));

			final String sampleInput = String.valueOf(this.mSamplePassword.getPassword());
			// An empty sample field is stored as null rather than an empty string, marking that no
			// sample password was given.
			data.setmSamplePassword(sampleInput.isEmpty() ? null : sampleInput);
		}

		@Override
		public void notifyGUIVisible() {
			final String adminPassword = new String(this.mAdminPassword.getPassword());
			final String samplePassword = new String(this.mSamplePassword.getPassword());

			// This applies the same rules as the validators. For example, a 9-character admin
			// password or a 5-character sample password disables the buttons, while an empty
			// sample field with a valid admin password enables them.
			boolean enable = adminPassword.length() >= 10 && PasswordUtil.isComplexPassword(adminPassword);
			enable = enable && (samplePassword.isEmpty() ||
							samplePassword.length() >= 10 && PasswordUtil.isComplexPassword(samplePassword));
			// Back and Next are both set from the same flag when the page becomes visible.
			PasswordsPage.this.mInstaller.getmFrame().enableBack(enable);
			PasswordsPage.this.mInstaller.getmFrame().enableNext(enable);
		}

		@Override
		public boolean allowsNext() {
			// валидация пароля
			if (!Arrays.equals(this.mAdminPassword.getPassword(), this.mAdminPasswordRepeat.getPassword())) {
				// The char arrays are compared with Arrays.equals. The admin pair is checked
				// first, so only one error dialog appears per attempt, even when both pairs
				// differ.
				PasswordsPage.this.mInstaller.showOKMessage(
						PasswordsPage.this.mInstaller.getmFrame(),
						getText("msg.adminPasswordsDontMatch"),
						getText("title.adminPasswordsDontMatch"),
						JOptionPane.ERROR_MESSAGE);

				return false;
			}

			if (!Arrays.equals(this.mSamplePassword.getPassword(), this.mSamplePasswordRepeat.getPassword())) {
				// Two empty sample fields compare equal, so leaving the optional password out
				// passes this check.
				PasswordsPage.this.mInstaller.showOKMessage(
						PasswordsPage.this.mInstaller.getmFrame(),
						getText("msg.samplePasswordsDontMatch"),
						getText("title.samplePasswordsDontMatch"),
						JOptionPane.ERROR_MESSAGE);

				return false;
			}

			// Both pairs match at this point; length and complexity are covered by the validators
			// and notifyGUIVisible.
			return true;
		}

		// builds the form layout
		private void $$$setupUI$$$() {
			final JPanel panel = new JPanel();
			this.mContent = panel;
			// The outer grid has three rows: description, the nested 7x2 password grid, and a
			// growing bottom spacer.
			panel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

			final JTextPane descriptionPane = new JTextPane();
			this.mDescription = descriptionPane;
			descriptionPane.setEditable(false);
			descriptionPane.setEnabled(false);
			descriptionPane.setFocusCycleRoot(false);
			descriptionPane.setFocusable(false);
			descriptionPane.setMargin(new Insets(3, 0, 3, 3));
			descriptionPane.setOpaque(false);
			descriptionPane.setRequestFocusEnabled(false);
			descriptionPane.setText("Passwords Description");
			descriptionPane.setVerifyInputWhenFocusTarget(false);
			panel.add(descriptionPane, new GridConstraints(0, 0, 1, 1, 9, 1, 5, 0, null, new Dimension(-1, 50), null));

			panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

			final Container container = new JPanel();
			// Rows 0 to 3 hold the admin title, password, repeat and a 10-pixel gap; rows 4 to 6
			// hold the sample title, password and repeat. Components are added out of row order,
			// because each position comes from its GridConstraints, not from add order.
			container.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
			panel.add(container, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 3, null, null, null));

			final JLabel adminPasswordLabel = new JLabel();
			this.mAdminPasswordLabel = adminPasswordLabel;
			adminPasswordLabel.setText("Password:");
			container.add(adminPasswordLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));

			final JPasswordField adminPasswordField = new JPasswordField();
			this.mAdminPassword = adminPasswordField;
			// The preferred size fixes the width at 200, while -1 leaves the height to the
			// component.
			container.add(adminPasswordField, new GridConstraints(1, 1, 1, 1, 8, 0, 0, 0, null, new Dimension(200, -1), null));

			final JLabel samplePasswordLabel = new JLabel();
			this.mSamplePasswordLabel = samplePasswordLabel;
			samplePasswordLabel.setText("Password:");
			container.add(samplePasswordLabel, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));

			final JPasswordField samplePasswordField = new JPasswordField();
			this.mSamplePassword = samplePasswordField;
			container.add(samplePasswordField, new GridConstraints(5, 1, 1, 1, 8, 0, 0, 0, null, new Dimension(200, -1), null));

			final JLabel adminPasswordRepeatLabel = new JLabel();
			this.mAdminPasswordRepeatLabel = adminPasswordRepeatLabel;
			adminPasswordRepeatLabel.setText("Repeat Password:");
			container.add(adminPasswordRepeatLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));

			final JLabel samplePasswordRepeatLabel = new JLabel();
			this.mSamplePasswordRepeatLabel = samplePasswordRepeatLabel;
			samplePasswordRepeatLabel.setText("Repeat Password:");
			container.add(samplePasswordRepeatLabel, new GridConstraints(6, 0, 1, 1, 8, 0, 0, 0, null, null, null));

			final JPasswordField adminPasswordRepeatField = new JPasswordField();
			this.mAdminPasswordRepeat = adminPasswordRepeatField;
			container.add(adminPasswordRepeatField, new GridConstraints(2, 1, 1, 1, 8, 0, 0, 0, null, new Dimension(200, -1), null));

			final JPasswordField samplePasswordRepeatField = new JPasswordField();
			this.mSamplePasswordRepeat = samplePasswordRepeatField;
			container.add(samplePasswordRepeatField, new GridConstraints(6, 1, 1, 1, 8, 0, 0, 0, null, new Dimension(200, -1), null));

			// Minimum, preferred and maximum heights are all 10, so the gap between the admin and
			// sample groups stays fixed.
			container.add(new Spacer(),
					new GridConstraints(3, 0, 1, 1, 0, 2, 1, 0, new Dimension(-1, 10), new Dimension(-1, 10),
					new Dimension(-1, 10)));

			final JLabel adminPasswordTitle = new JLabel();
			this.mAdminPasswordTitle = adminPasswordTitle;
			adminPasswordTitle.setText("Admin Password (mandatory):");
			// Titles span both columns, so they sit above the label and field pairs.
			container.add(adminPasswordTitle, new GridConstraints(0, 0, 1, 2, 0, 1, 0, 0, null, null, null));

			final JLabel samplePasswordTitle = new JLabel();
			this.mSamplePasswordTitle = samplePasswordTitle;
			samplePasswordTitle.setText("Sample Password (optional):");
			container.add(samplePasswordTitle, new GridConstraints(4, 0, 1, 2, 0, 1, 0, 0, null, null, null));
		}

		public JComponent $$$getRootComponent$$$() {
			return this.mContent;
		}
	}

	@Override
	public HeadlessPageExecuteResult executeShowHeadless() {
		final SetupData data = this.mInstaller.getmData();

		// The heading is shown first, then the admin and sample prompts in that order.
		this.mInstaller.showHeadlessPage(getText("headless.title"), getText("headless.msg"), getText("headless.press"));

		// push the admin password
		{
			// queryHeadlessPassword receives the resource key and two flags. The first flag is
			// false for the mandatory admin password and true for the optional sample one below,
			// and the returned string goes straight into SetupData.
			final String pwd = queryHeadlessPassword("headless.query.adminPassword", false, false);
			data.setmAdminPassword(pwd);
		}

		// push the sample password (optional)
		{
			final String pwd = queryHeadlessPassword("headless.query.samplePassword", true, false);
			data.setmSamplePassword(pwd);
		}

		// This always continues; there is no quit path from these prompts.
		return HeadlessPageExecuteResult.CONTINUE;
	}
}
