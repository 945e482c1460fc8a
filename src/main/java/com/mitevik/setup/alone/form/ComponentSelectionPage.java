package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.util.Util;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.alone.SetupType;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.form.InstallWizardPageBase;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class ComponentSelectionPage extends AloneInstallWizardPageBase implements SummaryAware {

    public ComponentSelectionPage(OakInstaller installer) {
        super(installer, "ComponentSelectionPage", true);
    }

    @Override
    protected GUIPageBase instantiateGUIPage(InstallerBase installer) {
        return new GUIPage((OakInstaller) installer);
    }

    @Override
    public HeadlessPageExecuteResult executeShowHeadless() {
        final AloneSetupData setupData = mInstaller.getAloneSetupData();
        
        //если не кастомная инсталляция - то LUI+DBMS+HUB+TRK
        if (mInstaller.getAloneSetupData().getmSetupType() != SetupType.CUSTOM) {
            setupData.setmLUISelected(true);
            setupData.setmMySQLSelected(true);
            setupData.setmHUBSelected(true);
            setupData.setmTRKSelected(true);
            return HeadlessPageExecuteResult.CONTINUE;
        }
        
        //в случае кастомной инсталляции - спрашиваем
        mInstaller.showHeadlessPage(getText("headless.title"), getText("headless.msg"), getText("headless.press"));

        while(true) {
            mInstaller.showHeadlessText(getText("headless.selectLUI"));
            final String inputValueLUI = mInstaller.readHeadlessInputLine((setupData.ismLUISelected()) ? getText("headless.choice.YES") : getText("headless.choice.NO"));
            setupData.setmLUISelected(inputValueLUI.equalsIgnoreCase(getText("headless.choice.YES")));
            mInstaller.showHeadlessText((setupData.ismLUISelected()) ? getText("headless.installLUI.yes") : getText("headless.installLUI.no"));
    
            if (setupData.ismLUISelected()) {
                System.out.println();
                mInstaller.showHeadlessText(getText("headless.selectMySQL", "8.0.25"));
                final String inputValueMySQL = mInstaller.readHeadlessInputLine((setupData.ismMySQLSelected()) ? getText("headless.choice.YES") : getText("headless.choice.NO"));
                setupData.setmMySQLSelected(inputValueMySQL.equalsIgnoreCase(getText("headless.choice.YES")));
                mInstaller.showHeadlessText((setupData.ismMySQLSelected()) ? getText("headless.installMySQL.yes") : getText("headless.installMySQL.no"));
            }
            else {
                setupData.setmMySQLSelected(false);
            }
    
            System.out.println();
            mInstaller.showHeadlessText(getText("headless.selectHUB"));
            final String inputValueHUB = mInstaller.readHeadlessInputLine((setupData.ismHUBSelected()) ? getText("headless.choice.YES") : getText("headless.choice.NO"));
            setupData.setmHUBSelected(inputValueHUB.equalsIgnoreCase(getText("headless.choice.YES")));
            mInstaller.showHeadlessText((setupData.ismHUBSelected()) ? getText("headless.installHUB.yes") : getText("headless.installHUB.no"));
    
            System.out.println();
            mInstaller.showHeadlessText(getText("headless.selectTRK"));
            final String inputValueTRK = mInstaller.readHeadlessInputLine((setupData.ismTRKSelected()) ? getText("headless.choice.YES") : getText("headless.choice.NO"));
            setupData.setmTRKSelected(inputValueTRK.equalsIgnoreCase(getText("headless.choice.YES")));
            mInstaller.showHeadlessText((setupData.ismTRKSelected()) ? getText("headless.installTRK.yes") : getText("headless.installTRK.no"));
    
            if (setupData.ismLUISelected() || setupData.ismHUBSelected() || setupData.ismTRKSelected() || setupData.ismMySQLSelected()) {
                break;
            }
            
            System.out.println();
            System.out.println();
    
            mInstaller.showHeadlessText(getText("headless.noComponentSelected"));
        }
    
        return HeadlessPageExecuteResult.CONTINUE;
    }

    @Override
    public String getmSummary(AloneSetupData setupData) {
        StringBuilder msg = new StringBuilder();
        final String indent = (InstallerBase.sHeadless) ? " " : "        ";
        msg.append(getText("label.summary.selectedComponents")).append(InstallerBase.LINEBREAK);
        if (setupData.ismLUISelected()) {
            if (setupData.ismMySQLSelected()) {
                msg.append(indent).append(getText("msg.summary.selectedLUIWithDB")).append(InstallerBase.LINEBREAK);
            } else {
                msg.append(indent).append(getText("msg.summary.selectedLUIWithoutDB")).append(InstallerBase.LINEBREAK);
            }
        }
        if (setupData.ismHUBSelected()) {
            msg.append(indent).append(getText("msg.summary.selectedHUB")).append(InstallerBase.LINEBREAK);
        }
        if (setupData.ismTRKSelected()) {
            msg.append(indent).append(getText("msg.summary.selectedTRK")).append(InstallerBase.LINEBREAK);
        }
        if (setupData.isJavaSelected()) {
            msg.append(indent).append(getText("msg.summary.selectedJava")).append(InstallerBase.LINEBREAK);
        }

    	/* removed components */
        if ((setupData.ismLUIInstalled() && (!setupData.ismLUISelected())) || (setupData.isAnyMySQLInstalled() && (!setupData.ismMySQLSelected()))
                || (setupData.ismHUBInstalled() && (!setupData.ismHUBSelected())) || (setupData.ismTRKInstalled() && (!setupData.ismTRKSelected()))
                || (setupData.isJavaInstalled() && (!setupData.isJavaSelected()))) {

            msg.append(SummaryPage.SEPARATOR);

            msg.append(getText("label.summary.removedComponents")).append(InstallerBase.LINEBREAK);

            if ((setupData.ismLUIInstalled()) && (!setupData.ismLUISelected())) {
                msg.append(indent).append(getText("msg.summary.selectedLUI")).append(InstallerBase.LINEBREAK);
            }
            
            if ((setupData.isAnyMySQLInstalled()) && (!setupData.ismMySQLSelected())) {
                msg.append(indent).append(getText("msg.summary.selectedDB")).append(InstallerBase.LINEBREAK);
            }

            if ((setupData.ismHUBInstalled()) && (!setupData.ismHUBSelected())) {
                msg.append(indent).append(getText("msg.summary.selectedHUB")).append(InstallerBase.LINEBREAK);
            }

            if ((setupData.ismTRKInstalled()) && (!setupData.ismTRKSelected())) {
                msg.append(indent).append(getText("msg.summary.selectedTRK")).append(InstallerBase.LINEBREAK);
            }

            if ((setupData.isJavaInstalled()) && (!setupData.isJavaSelected())) {
                msg.append(indent).append(getText("msg.summary.selectedJava")).append(InstallerBase.LINEBREAK);
            }
        }

        return msg.toString();
    }
    
    private class GUIPage extends GUIPageBase {
        
        private GUIPage(final OakInstaller installer) {
            $$$setupUI$$$();
            
            final Font lblFont = mLUI.getFont();
            final Font lblBold = new Font(lblFont.getName(), lblFont.getStyle() | Font.BOLD, lblFont.getSize());
            final Font msgFont = mLUIDescription.getFont();
            final Font msgSmall = new Font(msgFont.getName(), msgFont.getStyle(), msgFont.getSize()-1);

            mLUI.setText(getText("label.LUI"));
            mLUI.setMnemonic(getText("mnemonic.LUI").charAt(0));
            mLUI.setFont(lblBold);
            mLUIDescription.setText(getText("msg.LUI"));
            mLUIDescription.setFont(msgSmall);

            mHUB.setText(getText("label.HUB"));
            mHUB.setMnemonic(getText("mnemonic.HUB").charAt(0));
            mHUB.setFont(lblBold);
            mHUBDescription.setText(getText("msg.HUB"));
            mHUBDescription.setFont(msgSmall);

            mTRK.setText(getText("label.TRK"));
            mTRK.setMnemonic(getText("mnemonic.TRK").charAt(0));
            mTRK.setFont(lblBold);
            mTRKDescription.setText(getText("msg.TRK"));
            mTRKDescription.setFont(msgSmall);
            
            mMySQL.setText(getText("label.MySQL"));
            mMySQL.setMnemonic(getText("mnemonic.MySQL").charAt(0));
            mMySQL.setFont(lblBold);
            mMySQLDescription.setText(getText("msg.MySQL", "8.0.25"));
            mMySQLDescription.setFont(msgSmall);

            ActionListener actionListener = e -> mInstaller.getmFrame().enableNext(mLUI.isSelected() || mHUB.isSelected() || mTRK.isSelected());

            mLUI.addActionListener(actionListener);
            mHUB.addActionListener(actionListener);
            mTRK.addActionListener(actionListener);
    
            mLUI.addActionListener(e -> mMySQL.setEnabled(mLUI.isSelected()));

            final AloneSetupData setupData = installer.getAloneSetupData();
            mLUI.setSelected(setupData.ismLUISelected());
            mMySQL.setSelected(setupData.ismMySQLSelected());
            mHUB.setSelected(setupData.ismHUBSelected());
            mTRK.setSelected(setupData.ismTRKSelected());
            mMySQL.setEnabled(mLUI.isSelected());
        }
        
        @Override
        public JPanel getGUIContent() {
            return mContent;
        }
        
        @Override
        public boolean executePrepareGUI() {
            if (mInstaller.getAloneSetupData().getmSetupType() != SetupType.CUSTOM) {
                mLUI.setSelected(true);
                mMySQL.setSelected(true);
                mHUB.setSelected(true);
                mTRK.setSelected(true);
                return false;
            }
            return super.executePrepareGUI();
        }

        @Override
        public void saveGUIInputValues() {
            final AloneSetupData setupData = mInstaller.getAloneSetupData();
            setupData.setmLUISelected(mLUI.isSelected());
            setupData.setmHUBSelected(mHUB.isSelected());
            setupData.setmTRKSelected(mTRK.isSelected());
            setupData.setmMySQLSelected(mLUI.isSelected() && mMySQL.isSelected());
        }

        @Override
        public boolean allowsNext() {
            if (
                    Util.isOSWindows()
                    &&
                    !mInstaller.getAloneSetupData().isAnyMySQLInstalled()
                    &&
                    mLUI.isSelected()
                    &&
                    mMySQL.isSelected()
            ) {
                //на виндоуз для MySQL надо проверить наличие Visual C++ Redistributable Package
                return mInstaller.allowsNextAfterCheckIfVisualStudioRedistributableIsInstalled(ComponentSelectionPage.this);
            }
            
            return true;
        }

        private JPanel mContent;
        private JCheckBox mLUI;
        private JCheckBox mHUB;
        private JCheckBox mTRK;
        private JCheckBox mMySQL;
        private JTextPane mLUIDescription;
        private JTextPane mHUBDescription;
        private JTextPane mTRKDescription;
        private JTextPane mMySQLDescription;

        /**
         * Method generated by IntelliJ IDEA GUI Designer
         * >>> IMPORTANT!! <<<
         * DO NOT edit this method OR call it in your code!
         *
         * @noinspection ALL
         */
        private void $$$setupUI$$$() {
            mContent = new JPanel();
            mContent.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
            mContent.setOpaque(false);
            mContent.setRequestFocusEnabled(false);
            mLUI = new JCheckBox();
            mLUI.setMargin(new Insets(2, 2, 2, 2));
            mLUI.setSelected(true);
            mLUI.setText("LUI");
            mContent.add(mLUI, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mHUB = new JCheckBox();
            mHUB.setSelected(true);
            mHUB.setText("HUB");
            mContent.add(mHUB, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            mTRK = new JCheckBox();
            mTRK.setSelected(true);
            mTRK.setText("TRK");
            mContent.add(mTRK, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            final JPanel panel1 = new JPanel();
            panel1.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
            mContent.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.FILL_BOTH, null, null, null));
            mMySQL = new JCheckBox();
            mMySQL.setEnabled(true);
            mMySQL.setSelected(true);
            mMySQL.setText("MySQL");
            panel1.add(mMySQL, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            final JPanel panel2 = new JPanel();
            panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
            panel1.add(panel2, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.FILL_BOTH, null, null, null));
            final Spacer spacer1 = new Spacer();
            panel2.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(20, -1), null));
            mMySQLDescription = new JTextPane();
            mMySQLDescription.setEditable(false);
            mMySQLDescription.setEnabled(false);
            mMySQLDescription.setFocusCycleRoot(false);
            mMySQLDescription.setFocusable(false);
            mMySQLDescription.setMargin(new Insets(0, 3, 3, 3));
            mMySQLDescription.setOpaque(false);
            mMySQLDescription.setRequestFocusEnabled(false);
            mMySQLDescription.setText("MySQL description");
            mMySQLDescription.setVerifyInputWhenFocusTarget(false);
            panel2.add(mMySQLDescription, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final Spacer spacer2 = new Spacer();
            panel1.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(20, -1), null));
            mLUIDescription = new JTextPane();
            mLUIDescription.setEditable(false);
            mLUIDescription.setEnabled(false);
            mLUIDescription.setFocusCycleRoot(false);
            mLUIDescription.setFocusable(false);
            mLUIDescription.setMargin(new Insets(0, 3, 3, 3));
            mLUIDescription.setOpaque(false);
            mLUIDescription.setRequestFocusEnabled(false);
            mLUIDescription.setText("LUI description");
            mLUIDescription.setVerifyInputWhenFocusTarget(false);
            panel1.add(mLUIDescription, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final Spacer spacer3 = new Spacer();
            mContent.add(spacer3, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final JPanel panel3 = new JPanel();
            panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
            mContent.add(panel3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.FILL_BOTH, null, null, null));
            final Spacer spacer4 = new Spacer();
            panel3.add(spacer4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(20, -1), null));
            mHUBDescription = new JTextPane();
            mHUBDescription.setEditable(false);
            mHUBDescription.setEnabled(false);
            mHUBDescription.setFocusCycleRoot(false);
            mHUBDescription.setFocusable(false);
            mHUBDescription.setMargin(new Insets(0, 3, 3, 3));
            mHUBDescription.setOpaque(false);
            mHUBDescription.setRequestFocusEnabled(false);
            mHUBDescription.setText("HUB description");
            mHUBDescription.setVerifyInputWhenFocusTarget(false);
            panel3.add(mHUBDescription, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
            final JPanel panel4 = new JPanel();
            panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
            mContent.add(panel4, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.FILL_BOTH, null, null, null));
            final Spacer spacer5 = new Spacer();
            panel4.add(spacer5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(20, -1), null));
            mTRKDescription = new JTextPane();
            mTRKDescription.setEditable(false);
            mTRKDescription.setEnabled(false);
            mTRKDescription.setFocusCycleRoot(false);
            mTRKDescription.setFocusable(false);
            mTRKDescription.setMargin(new Insets(0, 3, 3, 3));
            mTRKDescription.setOpaque(false);
            mTRKDescription.setRequestFocusEnabled(false);
            mTRKDescription.setText("TRK description");
            mTRKDescription.setVerifyInputWhenFocusTarget(false);
            panel4.add(mTRKDescription, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mContent;
        }
    }

}
