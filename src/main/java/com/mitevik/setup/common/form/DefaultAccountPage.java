package com.mitevik.setup.common.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.win.RegistryException;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.SetupData;
import com.mitevik.setup.common.validation.MinimumStringLengthValidator;
import com.mitevik.setup.common.validation.NotEmptyValidator;
import com.mitevik.setup.common.validation.PageInputValidator;
import com.mitevik.setup.common.validation.PasswordComplexityValidator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class DefaultAccountPage
	extends InstallWizardPageBase {

	public DefaultAccountPage(InstallerBase installer) throws IOException, RegistryException {
		this(installer, "DefaultAccountPage");
	}

	protected DefaultAccountPage(InstallerBase installer, String page) {
		super(installer, page, true);
	}

	@Override
	protected GUIPageBase instantiateGUIPage(InstallerBase installer) {
		return new DefaultAccountPage.GUIPage(installer);
	}

	@Override
	public HeadlessPageExecuteResult executeShowHeadless() {
		mInstaller.showHeadlessPage(
			getText("headless.title"),
			getText("headless.msg"),
			getText("headless.press")
		);

		SetupData data = mInstaller.getmData();

		if (mInstaller.readHeadlessInputLine(getText((mInstaller.getmData().getmDefaultAccountName() != null) ? "headless.choice.YES" : "headless.choice.NO")).equalsIgnoreCase(getText("headless.choice.YES"))) {
			mInstaller.showHeadlessText(getText("headless.prompt.accountName"));

			while (true) {
				String name;

				name = mInstaller.readHeadlessInputLine(data.getmDefaultAccountName());
				if (name == null || name.isEmpty()) {
					mInstaller.showHeadlessText(
						getText("headless.err.emptyAccountName")
					);
					continue;
				}

				if ("admin".equalsIgnoreCase(name)) {
					mInstaller.showHeadlessText(getText("headless.err.reservedNameAdmin"));
					continue;
				}

				if ("sample".equalsIgnoreCase(name)) {
					mInstaller.showHeadlessText(getText("headless.err.reservedNameSample"));
					continue;
				}

				data.setmDefaultAccountName(name);

				data.setmDefaultAccountPassword(queryHeadlessPassword(
					"headless.prompt.accountPassword",
					false,
					false
				));

				break;
			} // while
		} else {
			data.setmDefaultAccountName(null);
			data.setmDefaultAccountPassword(null);
		}

		return HeadlessPageExecuteResult.CONTINUE;
	}

	protected class GUIPage
		extends InstallWizardPageBase.GUIPageBase {

		private JPanel mContent;
		private JTextPane mDescription;
		private JCheckBox mSpecifyDefaultAccount;
		private JPanel mAccountPanel;
		private JTextField mAccountName;
		private JPasswordField mPassword;
		private JPasswordField mPasswordRepeat;
		private JLabel mAccountNameLabel;
		private JLabel mPasswordLabel;
		private JLabel mPasswordRepeatLabel;
		private JTextPane mExplanation;


		protected GUIPage(InstallerBase installer) {
			$$$setupUI$$$();

			mDescription.setText(
				getText("msg.description")
			);

			Font font = mSpecifyDefaultAccount.getFont();
			Font boldFont = new Font(
				font.getName(),
				font.getStyle() | Font.BOLD,
				font.getSize()
			);

			mSpecifyDefaultAccount.setFont(boldFont);
			setButtonText(
				mSpecifyDefaultAccount,
				getText("label.specifyDefaultAccount")
			);

			mSpecifyDefaultAccount.addActionListener(e -> {
				if (mSpecifyDefaultAccount.isSelected()) {
					mAccountPanel.setVisible(true);

					boolean isOK =
							!mAccountName.getText().isEmpty()
							&& mPassword.getPassword().length >= 10
							&& PasswordUtil.isComplexPassword(new String(mPassword.getPassword()))
							&& mPasswordRepeat.getPassword().length >= 10
							&& PasswordUtil.isComplexPassword(new String(mPasswordRepeat.getPassword()));

					mInstaller.getmFrame().enableBack(isOK);
					mInstaller.getmFrame().enableNext(isOK);
				} else {
					mAccountPanel.setVisible(false);

					mInstaller.getmFrame().enableBack(true);
					mInstaller.getmFrame().enableNext(true);
				}
			});

			mAccountNameLabel.setText(
				getText("label.accountName")
			);
			mPasswordLabel.setText(
				getText("label.password")
			);
			mPasswordRepeatLabel.setText(
				getText("label.passwordRepeat")
			);

			PageInputValidator validator = new PageInputValidator(installer.getmFrame());
			validator.addValidator(new NotEmptyValidator(mAccountName));
			validator.addValidator(new MinimumStringLengthValidator(10, false, mPassword));
			validator.addValidator(new PasswordComplexityValidator(false, mPassword));
			validator.addValidator(new MinimumStringLengthValidator(10, false, mPasswordRepeat));
			validator.addValidator(new PasswordComplexityValidator(false, mPasswordRepeat));

			mAccountName.addKeyListener(validator);
			mPassword.addKeyListener(validator);
			mPasswordRepeat.addKeyListener(validator);

			mExplanation.setText(
				getText("msg.minimumPasswordLength")
			);

			font = mExplanation.getFont();
			boldFont = new Font(
				font.getName(),
				font.getStyle(),
				font.getSize() - 1
			);

			mExplanation.setFont(boldFont);
		}

		@Override
		public JPanel getGUIContent() {
			return mContent;
		}

		@Override
		public void saveGUIInputValues() {
			SetupData data = mInstaller.getmData();
			if (mSpecifyDefaultAccount.isSelected()) {
				data.setmDefaultAccountName(mAccountName.getText());
				data.setmDefaultAccountPassword(new String(mPassword.getPassword()));
			} else {
				data.setmDefaultAccountName(null);
				data.setmDefaultAccountPassword(null);
			}
		}

		@Override
		public void notifyGUIVisible() {
			String password = new String(mPassword.getPassword());
			String passwordRepeat = new String(mPasswordRepeat.getPassword());

			boolean isOK =
				!mSpecifyDefaultAccount.isSelected()
				||
				(
					!mAccountName.getText().isEmpty()
					&& password.length() >= 10
					&& PasswordUtil.isComplexPassword(password)
					&& passwordRepeat.length() >= 10
					&& PasswordUtil.isComplexPassword(passwordRepeat)
				);

			mInstaller.getmFrame().enableBack(isOK);
			mInstaller.getmFrame().enableNext(isOK);
		}

		@Override
		public boolean allowsNext() {
			if (mSpecifyDefaultAccount.isSelected()) {
				if (!Arrays.equals(mPassword.getPassword(), mPasswordRepeat.getPassword())) {
					mInstaller.showOKMessage(
						mInstaller.getmFrame(),
						getText("msg.passwordsDontMatch"),
						getText("title.passwordsDontMatch"),
						JOptionPane.ERROR_MESSAGE
					);

					return false;
				}
				if ("admin".equalsIgnoreCase(mAccountName.getText())) {
					mInstaller.showOKMessage(
						mInstaller.getmFrame(),
						getText("msg.reservedNameAdmin"),
						getText("title.reservedNameAdmin"),
						JOptionPane.ERROR_MESSAGE
					);

					return false;
				}
				if ("sample".equalsIgnoreCase(mAccountName.getText())) {
					mInstaller.showOKMessage(
						mInstaller.getmFrame(),
						getText("msg.reservedNameSample"),
						getText("title.reservedNameSample"),
						JOptionPane.ERROR_MESSAGE
					);

					return false;
				}
			}

			return true;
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
			mContent.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			mDescription = new JTextPane();
			mDescription.setEditable(false);
			mDescription.setEnabled(false);
			mDescription.setFocusCycleRoot(false);
			mDescription.setFocusable(false);
			mDescription.setMargin(new Insets(3, 0, 3, 3));
			mDescription.setOpaque(false);
			mDescription.setRequestFocusEnabled(false);
			mDescription.setText("Default account explanation...");
			mDescription.setVerifyInputWhenFocusTarget(false);
			mContent.add(mDescription, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 50), null));
			final Spacer spacer1 = new Spacer();
			mContent.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
			mSpecifyDefaultAccount = new JCheckBox();
			mSpecifyDefaultAccount.setSelected(true);
			mSpecifyDefaultAccount.setText("Yes, create account");
			mContent.add(mSpecifyDefaultAccount, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, 0, null, null, null));
			mAccountPanel = new JPanel();
			mAccountPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
			mAccountPanel.setVisible(true);
			mContent.add(mAccountPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
			mAccountNameLabel = new JLabel();
			mAccountNameLabel.setText("Account Name:");
			mAccountPanel.add(mAccountNameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			mPasswordLabel = new JLabel();
			mPasswordLabel.setText("Password:");
			mAccountPanel.add(mPasswordLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			mPasswordRepeatLabel = new JLabel();
			mPasswordRepeatLabel.setText("Repeat Password:");
			mAccountPanel.add(mPasswordRepeatLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			mAccountName = new JTextField();
			mAccountName.setMargin(new Insets(1, 1, 1, 1));
			mAccountPanel.add(mAccountName, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null));
			mPassword = new JPasswordField();
			mPassword.setMargin(new Insets(1, 1, 1, 1));
			mAccountPanel.add(mPassword, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null));
			mPasswordRepeat = new JPasswordField();
			mPasswordRepeat.setMargin(new Insets(1, 1, 1, 1));
			mAccountPanel.add(mPasswordRepeat, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null));
			mExplanation = new JTextPane();
			mExplanation.setMargin(new Insets(3, 0, 3, 3));
			mExplanation.setOpaque(false);
			mExplanation.setText("explanation");
			mAccountPanel.add(mExplanation, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
			final Spacer spacer2 = new Spacer();
			mAccountPanel.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
		}

		/**
		 * @noinspection ALL
		 */
		public JComponent $$$getRootComponent$$$() {
			return mContent;
		}
	}
}
