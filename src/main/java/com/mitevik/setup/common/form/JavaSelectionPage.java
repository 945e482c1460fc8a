/*
 * Presents a wizard page where the user chooses between the OpenJDK option and a user-supplied
 * JDK. The choice is kept in SetupData as one boolean, where true means OpenJDK. In GUI mode the
 * inner page builds the form, seeds the radio buttons from isJavaSelected() and writes the OpenJDK
 * button's state back in saveGUIInputValues. Its executePrepareGUI answers false when SetupData
 * reports the page as not required. In headless mode executeShowHeadless prompts until the typed
 * word matches one of the two choice texts, then stores the same boolean.
 */
package com.mitevik.setup.common.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.SetupData;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

public class JavaSelectionPage
		extends InstallWizardPageBase {

	public JavaSelectionPage(
			final InstallerBase installer) {
		super(
				installer,
				"JavaSelectionPage",
				true);
	}

	@Override
	protected GUIPageBase instantiateGUIPage(
			final InstallerBase installer) {
		return new GUIPage();
	}

	private class GUIPage
			extends GUIPageBase {

		private JPanel mContent;
		private JTextPane mDescription;

		private JRadioButton mOpenJDK;
		private JTextPane mOpenJDKDescription;
		private JRadioButton mUserJDK;
		private JTextPane mUserJDKDescription;

		private GUIPage() {
			super();
			// The form must be built first, because every field used below is assigned only inside
			// $$$setupUI$$$; the setText calls would otherwise hit null fields.
			$$$setupUI$$$();

			this.mDescription.setText(getText("msg.description"));

			setButtonText(this.mOpenJDK, getText("label.openjdk"));
			this.mOpenJDKDescription.setText(getText("msg.openjdk"));

			setButtonText(this.mUserJDK, getText("label.userjdk"));
			this.mUserJDKDescription.setText(getText("msg.userjdk"));


			{
				// The group is formed before the initial selection is applied. $$$setupUI$$$
				// leaves OpenJDK selected, so without the group, selecting User JDK below would
				// leave both buttons on; with it, the group clears OpenJDK automatically.
				final ButtonGroup javaButtonsGroup = new ButtonGroup();
				javaButtonsGroup.add(this.mOpenJDK);
				javaButtonsGroup.add(this.mUserJDK);

				final Font openJDKFont = this.mOpenJDK.getFont();
				// OR-ing BOLD into the existing style keeps any italic flag: plain (0) becomes 1
				// and italic (2) becomes 3. The same font object goes to both buttons so they
				// match.
				final Font boldFont = new Font(openJDKFont.getName(), Font.BOLD | openJDKFont.getStyle(), openJDKFont.getSize());
				this.mOpenJDK.setFont(boldFont);
				this.mUserJDK.setFont(boldFont);

				//инициализация выбранности
				if(mInstaller.getmData().isJavaSelected()){
					// The form starts from the choice already stored in SetupData rather than the
					// designer default of OpenJDK.
					this.mOpenJDK.setSelected(true);
				}else{
					this.mUserJDK.setSelected(true);
				}
			}
		}

		public JPanel getGUIContent() {
			return this.mContent;
		}

		public boolean executePrepareGUI() {
			// When SetupData reports the page as not required, this answers false without running
			// the base preparation; otherwise the base decides.
			if (!mInstaller.getmData().isJavaSelectionPageRequired()) {
				//страница не нужна
				return false;
			}

			return super.executePrepareGUI();
		}

		public void saveGUIInputValues() {
			// Only the OpenJDK button is read; because both buttons share one group and one is
			// always selected, false here means User JDK is the selected one.
			mInstaller.getmData().setJavaSelected(this.mOpenJDK.isSelected());
		}

		// builds the form layout
		private void $$$setupUI$$$() {
			final JPanel panel = new JPanel();
			this.mContent = panel;
			// One column of six rows: description, OpenJDK button, its description, User JDK
			// button, its description, and a bottom spacer.
			panel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

			final JTextPane descriptionPane = new JTextPane();
			this.mDescription = descriptionPane;
			// The pane is read-only, disabled, unfocusable and transparent, so it acts as wrapped
			// label text that Tab skips; the constructor replaces the placeholder text from
			// resources.
			descriptionPane.setEditable(false);
			descriptionPane.setEnabled(false);
			descriptionPane.setFocusCycleRoot(false);
			descriptionPane.setFocusable(false);
			descriptionPane.setMargin(new Insets(3, 0, 3, 3));
			descriptionPane.setOpaque(false);
			descriptionPane.setRequestFocusEnabled(false);
			descriptionPane.setText("description");
			descriptionPane.setVerifyInputWhenFocusTarget(false);
			panel.add(descriptionPane, new GridConstraints(0, 0, 1, 1, 9, 1, 5, 0, null, new Dimension(-1, 10), null));

			// A vertical spacer in the last row wants to grow, so it takes the spare height and
			// keeps the controls packed at the top.
			panel.add(new Spacer(), new GridConstraints(5, 0, 1, 1, 0, 2, 1, 6, null, null, null));

			final JRadioButton openJDKButton = new JRadioButton();
			this.mOpenJDK = openJDKButton;
			// This is the designer default only; the constructor overrides it from SetupData once
			// the button group exists.
			openJDKButton.setSelected(true);
			openJDKButton.setText("OpenJDK");
			panel.add(openJDKButton, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

			final JRadioButton userJDKButton = new JRadioButton();
			this.mUserJDK = userJDKButton;
			userJDKButton.setSelected(false);
			userJDKButton.setText("User JDK");
			panel.add(userJDKButton, new GridConstraints(3, 0, 1, 1, 8, 0, 3, 0, null, null, null));

			final JTextPane openJDKDescriptionPane = new JTextPane();
			this.mOpenJDKDescription = openJDKDescriptionPane;
			openJDKDescriptionPane.setAlignmentX(0.5F);
			openJDKDescriptionPane.setEditable(false);
			openJDKDescriptionPane.setEnabled(false);
			openJDKDescriptionPane.setFocusCycleRoot(false);
			openJDKDescriptionPane.setFocusable(false);
			// The 23-pixel left margin indents the option description under its radio button.
			openJDKDescriptionPane.setMargin(new Insets(3, 23, 3, 3));
			openJDKDescriptionPane.setOpaque(false);
			openJDKDescriptionPane.setRequestFocusEnabled(false);
			openJDKDescriptionPane.setText("OpenJDK Description");
			openJDKDescriptionPane.setVerifyInputWhenFocusTarget(false);
			panel.add(openJDKDescriptionPane, new GridConstraints(2, 0, 1, 1, 1, 1, 5, 0, null, new Dimension(-1, 50), null));

			final JTextPane userJDKDescriptionPane = new JTextPane();
			this.mUserJDKDescription = userJDKDescriptionPane;
			userJDKDescriptionPane.setEditable(false);
			userJDKDescriptionPane.setEnabled(false);
			userJDKDescriptionPane.setFocusCycleRoot(false);
			userJDKDescriptionPane.setFocusable(false);
			userJDKDescriptionPane.setMargin(new Insets(3, 23, 3, 3));
			userJDKDescriptionPane.setOpaque(false);
			userJDKDescriptionPane.setRequestFocusEnabled(false);
			userJDKDescriptionPane.setText("User JDK Description");
			userJDKDescriptionPane.setVerifyInputWhenFocusTarget(false);
			panel.add(userJDKDescriptionPane, new GridConstraints(4, 0, 1, 1, 1, 1, 5, 0, null, new Dimension(-1, 50), null));
		}

		public JComponent $$$getRootComponent$$$() {
			return this.mContent;
		}
	}

	@Override
	public HeadlessPageExecuteResult executeShowHeadless() {
		// The heading is shown once before the loop. out1 and out2 are the same resource keys as
		// the accepted answers, so each prompt displays the text of the currently stored choice.
		this.mInstaller.showHeadlessPage(getText("headless.title"), getText("headless.msg"), getText("headless.press"));

		final SetupData data = this.mInstaller.getmData();

		String out1, out2;
		out1 = "headless.choice.OPENJDK";
		out2 = "headless.choice.MANUAL";

		while (true) {
			// This is evaluated on each pass, but data only changes on a valid answer, and a valid
			// answer also exits the loop.
			final String outMsg = getText(data.isJavaSelected() ? out1 : out2);
			final String choice = this.mInstaller.readHeadlessInputLine(outMsg);

			// Matching is case-insensitive against the localized choice texts. Any other input
			// prints the error and asks again, so the loop ends only on one of the two answers.
			if (choice.equalsIgnoreCase(getText("headless.choice.OPENJDK"))) {
				data.setJavaSelected(true);

			} else if (choice.equalsIgnoreCase(getText("headless.choice.MANUAL"))) {
				data.setJavaSelected(false);

			} else {
				this.mInstaller.showHeadlessText(getText("headless.err.incorrectChoice"));
				continue;
			}

			break;
		}
		// Headless mode always continues from here; this prompt offers no way to go back or quit.
		return HeadlessPageExecuteResult.CONTINUE;
	}
}
