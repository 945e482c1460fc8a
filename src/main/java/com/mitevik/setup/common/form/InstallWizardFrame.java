package com.mitevik.setup.common.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.setup.common.InstallerBase;
import com.mitevik.setup.common.laf.SetupTheme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;

/**
 * The wizard window frame including header, footer and content panel.
 */
public class InstallWizardFrame extends JFrame {

    private InstallerBase mInstaller;

    static {
        SetupTheme.initTheme();
    }

    public enum ShowDirection {
        SAME_PAGE,
        NEXT,
        BACK,
    }

    public static final Dimension DIMENSION_HIGH = new Dimension(700, 540);
    public static final Dimension DIMENSION_LOW = new Dimension(640, 480);

    private final Dimension mDimension;

    private JPanel mFramePanel;
    private JPanel mTitlePanel;
    private JLabel mTitle;
    private JTextPane mSubtitle;
    private JButton mBack;
    private JButton mNext;
    private JButton mCancel;
    private JLabel mSetupLogo;
    private JLabel mCompanyLogo;
    private JPanel mHeader;
    private JPanel mContent;
    private JPanel mFooter;

    private boolean mClosingAllowed;
    private InstallWizardPageBase mCurrentPage;

    public InstallWizardFrame(final InstallerBase installer) throws IOException {
        super(installer.getText("title.frame"));
        $$$setupUI$$$();
        mInstaller = installer;
        mClosingAllowed = true;
        if (mInstaller.isHighResolution()) {
            mDimension = DIMENSION_HIGH;
            mSetupLogo.setVisible(true);
            mSetupLogo.setText(null);
            mSetupLogo.setIcon(mInstaller.getIcon("setupLogo"));
            mCompanyLogo.setVisible(true);
            mCompanyLogo.setText(null);
            mCompanyLogo.setIcon(mInstaller.getIcon("companyLogo"));
            mTitlePanel.setBackground(SetupTheme.MEDIUM_BLUE);
        } else {
            mDimension = DIMENSION_LOW;
            mSetupLogo.setVisible(false);
            mCompanyLogo.setVisible(false);
        }

        setIconImage(mInstaller.getImage("setupIcon"));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        InstallWizardPageBase.setButtonText(mBack, mInstaller.getText("caption.back"));
        mBack.addActionListener(event -> {
            if (mInstaller.getmWizardLogic().getCurrentPage().allowsBack()) {
                mInstaller.goBack();
            }
        });
        InstallWizardPageBase.setButtonText(mNext, mInstaller.getText("caption.next"));
        mNext.addActionListener(event -> {
            if (mInstaller.getmWizardLogic().getCurrentPage().allowsNext()) {
                mInstaller.goNext();
            }
        });
        InstallWizardPageBase.setButtonText(mCancel, mInstaller.getText("caption.cancel"));
        mCancel.addActionListener(event -> {
            if (mInstaller.getmWizardLogic().getCurrentPage().allowsCancel()) {
                processWindowEvent(new WindowEvent(InstallWizardFrame.this, WindowEvent.WINDOW_CLOSING));
            }
        });
        final Rectangle rect = getGraphicsConfiguration().getBounds();
        setLocation(rect.x + (rect.width - mDimension.width) / 2, rect.y + (rect.height - mDimension.height) / 2);
        setResizable(false);
        setContentPane(mFramePanel);
        getRootPane().setDefaultButton(mNext);
    }

    public void show(final InstallWizardPageBase page, final ShowDirection direction) {
        mCurrentPage = page;
        mTitle.setText(mCurrentPage.getTitleText());
        final Font font = mTitle.getFont();
        mTitle.setFont(new Font(font.getName(), font.getStyle() | Font.BOLD, font.getSize()));
        mSubtitle.setText(mCurrentPage.getSubtitleText());
        InstallWizardPageBase.setButtonText(mNext, mCurrentPage.getNextButtonText());
        final Dimension contentSize = getContentSize();
        mCurrentPage.getGUIContent().setPreferredSize(contentSize);
        mCurrentPage.getGUIContent().setSize(getContentSize());

        mContent.removeAll();
        mContent.setLayout(new BorderLayout());
        mContent.add(mCurrentPage.getGUIContent(), BorderLayout.NORTH);
        if (mCurrentPage.executePrepareGUI()) {
            setSize(mDimension);
            setVisible(true);
            mCurrentPage.setGUIInitialFocus();
            if (page instanceof WelcomePage) {
                mTitlePanel.setPreferredSize(mTitlePanel.getSize());
            }
            mCurrentPage.notifyGUIVisible();
        } else if (direction == ShowDirection.NEXT) {
            mInstaller.goNext();
        } else if (direction == ShowDirection.BACK) {
            mInstaller.goBack();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public Dimension getContentSize() {
        Dimension headerSize = mHeader.getSize();
        Dimension footerSize = mFooter.getSize();
        int w = mDimension.width - headerSize.width - footerSize.width - 20;
        int h = mDimension.height - headerSize.height - footerSize.height - 80;
        if (mInstaller.isHighResolution()) {
            try {
                w = w - mInstaller.getIcon("setupLogo").getIconWidth();
            } catch (IOException e) {
                // Keep the width unadjusted if the icon cannot be loaded
            }
        }
        return new Dimension(w, h);
    }

    public void enableBack(final boolean enable) {
        mBack.setEnabled(enable);
    }

    public void enableNext(final boolean enable) {
        mNext.setEnabled(enable);
    }

    public void enableCancel(final boolean enable) {
        mCancel.setEnabled(enable);
    }

    public void enableClosing(final boolean enable) {
        mClosingAllowed = enable;
    }

    @Override
    public void processWindowEvent(final WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            if (!mClosingAllowed) {
                return;
            } else if ((mCurrentPage != null) && mCurrentPage.mClosingMustBeConfirmed && (JOptionPane.YES_OPTION != mInstaller.showYesNoMessage(InstallWizardFrame.this, mInstaller.getText("msg.cancel"), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))) {
                return;
            }

            mInstaller.close();
        } else {
            super.processWindowEvent(e);
        }
    }

    public void setFocusOnNext() {
        mNext.requestFocus();
    }

    public InstallWizardPageBase getmCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mFramePanel = new JPanel();
        mFramePanel.setLayout(new GridLayoutManager(3, 1, new Insets(10, 0, 10, 10), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mFramePanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        mSetupLogo = new JLabel();
        mSetupLogo.setFocusable(false);
        mSetupLogo.setRequestFocusEnabled(false);
        mSetupLogo.setText("Setup-Logo");
        mSetupLogo.setVerifyInputWhenFocusTarget(false);
        mSetupLogo.setVisible(true);
        panel2.add(mSetupLogo, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, 1, 1, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        panel1.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        mContent = new JPanel();
        panel3.add(mContent, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        mHeader = new JPanel();
        mHeader.setLayout(new GridLayoutManager(1, 1, new Insets(0, 10, 0, 0), -1, -1, false, false));
        mHeader.setDoubleBuffered(false);
        mHeader.setEnabled(false);
        mHeader.setFocusable(false);
        mHeader.setRequestFocusEnabled(false);
        mHeader.setVerifyInputWhenFocusTarget(false);
        mFramePanel.add(mHeader, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mTitlePanel = new JPanel();
        mTitlePanel.setLayout(new GridLayoutManager(3, 2, new Insets(5, 5, 5, 5), -1, -1, false, false));
        mTitlePanel.setDoubleBuffered(false);
        mTitlePanel.setEnabled(false);
        mTitlePanel.setFocusable(false);
        mTitlePanel.setOpaque(true);
        mTitlePanel.setRequestFocusEnabled(false);
        mTitlePanel.setVerifyInputWhenFocusTarget(false);
        mHeader.add(mTitlePanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mTitlePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        mSubtitle = new JTextPane();
        mSubtitle.setAutoscrolls(false);
        mSubtitle.setEditable(false);
        mSubtitle.setEnabled(false);
        mSubtitle.setFocusCycleRoot(false);
        mSubtitle.setFocusable(false);
        mSubtitle.setMargin(new Insets(0, 20, 0, 0));
        mSubtitle.setOpaque(false);
        mSubtitle.setRequestFocusEnabled(false);
        mSubtitle.setText("ToDo: Subtitle");
        mSubtitle.setVerifyInputWhenFocusTarget(false);
        mTitlePanel.add(mSubtitle, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        mTitle = new JLabel();
        mTitle.setFocusable(false);
        mTitle.setRequestFocusEnabled(false);
        mTitle.setText("ToDo: Page title");
        mTitle.setToolTipText("");
        mTitle.setVerifyInputWhenFocusTarget(false);
        mTitlePanel.add(mTitle, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer1 = new Spacer();
        mTitlePanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        mCompanyLogo = new JLabel();
        mCompanyLogo.setEnabled(true);
        mCompanyLogo.setFocusable(false);
        mCompanyLogo.setRequestFocusEnabled(false);
        mCompanyLogo.setText("Company");
        mCompanyLogo.setVerifyInputWhenFocusTarget(false);
        mCompanyLogo.setVisible(true);
        mTitlePanel.add(mCompanyLogo, new GridConstraints(0, 1, 3, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        mFooter = new JPanel();
        mFooter.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, true, false));
        mFooter.setEnabled(false);
        mFramePanel.add(mFooter, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel4.setDoubleBuffered(false);
        panel4.setEnabled(false);
        panel4.setFocusable(false);
        panel4.setRequestFocusEnabled(false);
        panel4.setVerifyInputWhenFocusTarget(false);
        mFooter.add(panel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        mBack = new JButton();
        mBack.setDefaultCapable(false);
        mBack.setEnabled(true);
        mBack.setHorizontalAlignment(0);
        mBack.setHorizontalTextPosition(11);
        mBack.setMargin(new Insets(2, 4, 2, 4));
        mBack.setText("Back");
        panel4.add(mBack, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(70, -1), new Dimension(70, -1), null));
        mNext = new JButton();
        mNext.setDefaultCapable(false);
        mNext.setHorizontalAlignment(0);
        mNext.setMargin(new Insets(2, 4, 2, 4));
        mNext.setText("Next");
        panel4.add(mNext, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(70, -1), new Dimension(70, -1), null));
        final Spacer spacer2 = new Spacer();
        panel4.add(spacer2, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer3 = new Spacer();
        panel4.add(spacer3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel5.setDoubleBuffered(false);
        panel5.setEnabled(false);
        panel5.setFocusable(false);
        panel5.setOpaque(false);
        panel5.setRequestFocusEnabled(false);
        panel5.setVerifyInputWhenFocusTarget(false);
        mFooter.add(panel5, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        mCancel = new JButton();
        mCancel.setDefaultCapable(false);
        mCancel.setMargin(new Insets(2, 4, 2, 4));
        mCancel.setText("Cancel");
        panel5.add(mCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(70, -1), new Dimension(70, -1), null));
        final Spacer spacer4 = new Spacer();
        panel5.add(spacer4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel6.setDoubleBuffered(false);
        panel6.setEnabled(false);
        panel6.setFocusable(false);
        panel6.setOpaque(true);
        panel6.setRequestFocusEnabled(false);
        panel6.setVerifyInputWhenFocusTarget(false);
        mFooter.add(panel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer5 = new Spacer();
        panel6.add(spacer5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mFramePanel;
    }

}
