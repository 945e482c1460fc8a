package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.setup.alone.OakInstaller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

public class ListservCleanupItemsDialog {

	private TreeMap<String, MyCheckBox> mChoices = new TreeMap<String, MyCheckBox>();

	public ListservCleanupItemsDialog() {
	}

	public void showHeadless(OakInstaller installer) {
		installer.showHeadlessPage(
			installer.getText("cleanupListservDialog.headless.title"),
			installer.getText("cleanupListservDialog.headless.msg"),
			installer.getText("cleanupListservDialog.headless.press")
			);
		
		for(String key: mChoices.keySet()) {
			MyCheckBox box = mChoices.get(key);
			
			String text;
			switch(key) {
			case "#1":
				text = installer.getText("cleanupListservDialog.headless.msg.embeddedMergeWillBeSetToOff");
				break;
			case "#2":
				text = installer.getText("cleanupListservDialog.headless.msg.emailWillBeDeletedFromDistAllowed", box.getmChoiceInfo());
				break;
			case "#3":
				text = installer.getText("cleanupListservDialog.headless.msg.emailWillBeDeletedFromPostmaster", box.getmChoiceInfo());
				break;
			case "#4":
				text = installer.getText("cleanupListservDialog.headless.msg.odbcWillBeDeleted");
				break;
			case "#5":
			case "#6":
				text = installer.getText("cleanupListservDialog.headless.msg.passwordWillBeUnregistered", box.getmChoiceInfo());
				break;
			default:
				text = installer.getText("cleanupListservDialog.headless.msg.listWillBeDeleted", box.getmChoiceInfo());
				break;
			}
			
			installer.showHeadlessText(text);
			
			String yesChoice = installer.getText("headless.choice.YES");
			String input = installer.readHeadlessInputLine(yesChoice);
			
			box.setSelected(input.equalsIgnoreCase(yesChoice));
		}

	}
	
	public void showGUI(OakInstaller installer, Frame frame) {
		MyDialog dlg = new MyDialog(installer, frame);
		dlg.setVisible(true);
	}

	public void addChoice(String key, String choiceInfo) {
		MyCheckBox checkBox = new MyCheckBox(choiceInfo);
		this.mChoices.put(key, checkBox);
	}

	public int getChoicesCount() {
		return this.mChoices.size();
	}

	public boolean isSelected(String key) {
		return this.mChoices.get(key).isSelected();
	}

	public Iterator<String> getSelectedChoices() {
		Vector<String> keys = new Vector<String>();
		for(String key : this.mChoices.keySet()) {
			if(this.isSelected(key)) {
				keys.add(key);
			}
		}
		return keys.iterator();
	}
	
	private static class MyCheckBox extends JCheckBox {
		private String mChoiceInfo;

		private MyCheckBox(String choiceInfo) {
			super("", true);

			this.mChoiceInfo = choiceInfo;
		}

		/**
		 * @return the mChoiceInfo
		 */
		public String getmChoiceInfo() {
			return mChoiceInfo;
		}
	}

	private static class MyLayout implements LayoutManager {

		@Override
		public void addLayoutComponent(String name, Component comp) {
			//do nothing
		}

		@Override
		public void removeLayoutComponent(Component comp) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Dimension preferredLayoutSize(Container root) {
			int totalHeight = 0;
			for(Component comp : root.getComponents()) {
				totalHeight += comp.getPreferredSize().height;
			}
			
			return new Dimension(
					root.getWidth(),
					totalHeight
				);
		}

		@Override
		public Dimension minimumLayoutSize(Container root) {
			return preferredLayoutSize(root);
		}
		
		@Override
		public void layoutContainer(Container root) {
			int ypos = 0;
			int width = root.getSize().width;
			
			for(Component comp : root.getComponents()) {
				comp.setLocation(0, ypos);
				int prefHeight = comp.getPreferredSize().height;
				comp.setSize(width, prefHeight);
				ypos += prefHeight;
			}
		}
		
	}
	
	private class MyDialog extends JDialog {
		private JPanel mContentPane;
		private JButton mOKButton;
		private JTextPane mDescription;
		private JPanel mListPanel;

		private MyDialog(OakInstaller installer, Frame frame) {
			super(
				frame,
				installer.getText("cleanupListservDialog.title"),
				true
			);
			
			$$$setupUI$$$();

			setContentPane(mContentPane);
			getRootPane().setDefaultButton(mOKButton);

			mOKButton.addActionListener(e ->
				dispose()
			);

			Rectangle frameRect = frame.getBounds();
			
			final int width = 640;
			final int height = 480;
			
			setLocation(
				frameRect.x + (frameRect.width - width) / 2,
				frameRect.y + (frameRect.height - height) / 2
				);
			
			setResizable(false);
			
			this.setSize(width, height);

			mDescription.setText(installer.getText("cleanupListservDialog.description"));
			Font f = mDescription.getFont();
			Font boldFont = new Font(f.getName(), f.getStyle() | Font.BOLD, f.getSize());
			mDescription.setFont(boldFont);

			mListPanel.setLayout(new MyLayout());
			
			this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			
			for(String key : mChoices.keySet()) {
				MyCheckBox checkBox = mChoices.get(key);
				
				JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				
				panel.add(checkBox);
				
				JTextPane messagePane = new JTextPane();
				messagePane.setOpaque(false);
				messagePane.setEditable(false);
				messagePane.setEnabled(false);
	
				String message;
				switch(key) {
				case "#1":
					message = installer.getText("cleanupListservDialog.msg.embeddedMergeWillBeSetToOff");
					break;
				case "#2":
					message = installer.getText("cleanupListservDialog.msg.emailWillBeDeletedFromDistAllowed", checkBox.getmChoiceInfo());
					break;
				case "#3":
					message = installer.getText("cleanupListservDialog.msg.emailWillBeDeletedFromPostmaster", checkBox.getmChoiceInfo());
					break;
				case "#4":
					message = installer.getText("cleanupListservDialog.msg.odbcWillBeDeleted");
					break;
				case "#5":
				case "#6":
					message = installer.getText("cleanupListservDialog.msg.passwordWillBeUnregistered", checkBox.getmChoiceInfo());
					break;
				default:
					message = installer.getText("cleanupListservDialog.msg.listWillBeDeleted", checkBox.getmChoiceInfo());
					break;
				}
				
				FontMetrics fm = messagePane.getFontMetrics(messagePane.getFont());
				
				messagePane.setText(breakString(message, 550, fm));
				
				panel.add(messagePane);
				mListPanel.add(panel);
			}
			
		}

		/**
		 * Method generated by IntelliJ IDEA GUI Designer
		 * >>> IMPORTANT!! <<<
		 * DO NOT edit this method OR call it in your code!
		 *
		 * @noinspection ALL
		 */
		private void $$$setupUI$$$() {
			mContentPane = new JPanel();
			mContentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
			final JPanel panel1 = new JPanel();
			panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
			mContentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
			final Spacer spacer1 = new Spacer();
			panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
			mOKButton = new JButton();
			mOKButton.setText("OK");
			panel1.add(mOKButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
			final JPanel panel2 = new JPanel();
			panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			mContentPane.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
			mDescription = new JTextPane();
			mDescription.setEditable(false);
			mDescription.setEnabled(false);
			mDescription.setFocusCycleRoot(false);
			mDescription.setFocusable(false);
			mDescription.setOpaque(false);
			mDescription.setRequestFocusEnabled(false);
			mDescription.setText("description");
			panel2.add(mDescription, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
			final JScrollPane scrollPane1 = new JScrollPane();
			scrollPane1.setHorizontalScrollBarPolicy(31);
			panel2.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
			mListPanel = new JPanel();
			mListPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
			mListPanel.setAutoscrolls(false);
			scrollPane1.setViewportView(mListPanel);
		}

		/**
		 * @noinspection ALL
		 */
		public JComponent $$$getRootComponent$$$() {
			return mContentPane;
		}

	}
	
	private static String breakString(String s, int maxWidth, FontMetrics fm) {
		StringBuilder result = new StringBuilder();
		StringTokenizer st = new StringTokenizer(s, " ");
		String newLine = "";
		while (st.hasMoreTokens()) {
			String word = st.nextToken();
			String tempPhrase = newLine.isEmpty()
				? word
				: newLine + " " + word;
			if (fm.stringWidth(tempPhrase) > maxWidth) {
				if(!result.isEmpty()) {
					result.append("\r\n");
				}
				result.append(newLine);
				newLine = word;
			} else
				newLine = tempPhrase;
		}
		
		if(!newLine.isEmpty()) {
			if(!result.isEmpty()) {
				result.append("\r\n");
			}
			result.append(newLine);
		}
		
		return result.toString();
	}


}
