/*
 * Lets the user choose between a standard and a custom setup, either on a Swing panel or through a
 * console dialogue, and stores the choice in the installer's AloneSetupData as a SetupType. The
 * constructor presets STANDARD, so the headless prompt and the summary have a stored value before
 * any input arrives. The inner GUIPage builds the panel and writes the radio selection back on
 * save. On Windows it sends a standard choice through an extra installer check before the wizard
 * may move on. getmSummary renders the stored type as a heading line followed by an indented type
 * name.
 */
package com.mitevik.setup.alone.form;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.mitevik.lib.util.Util;
import com.mitevik.setup.alone.AloneSetupData;
import com.mitevik.setup.alone.OakInstaller;
import com.mitevik.setup.alone.SetupType;
import com.mitevik.setup.common.InstallerBase;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

public class ExpressSelectionPage extends AloneInstallWizardPageBase implements SummaryAware{

    public ExpressSelectionPage(
            OakInstaller mInstaller
            ) {
        super(
                mInstaller, 
                "ExpressSelectionPage", 
                true
                );
       
        // Presets the type, so the headless loop's switch and the summary find a value before the
        // user has chosen; the standard button that starts selected in the GUI matches this.
        mInstaller.getAloneSetupData().setmSetupType(SetupType.STANDARD);
    }

    @Override
    protected GUIPageBase instantiateGUIPage(InstallerBase mInstaller) {
        return new GUIPage();
    }

    /**
     * Loops until the typed line matches one of the two choice texts, ignoring case; any other
     * input prints an error and asks again, so CONTINUE is returned only after a valid choice is
     * stored.
     */
    public HeadlessPageExecuteResult executeShowHeadless() {
        mInstaller.showHeadlessPage(
            getText("headless.title"), 
            getText(Util.isOSWindows() ? "headless.msgWindows" : "headless.msgNonWindows"), 
            getText("headless.press")
            );
        
        AloneSetupData lAD = mInstaller.getAloneSetupData();
        while (true) {
            SetupType type = lAD.getmSetupType();
            
            // The prompt handed to readHeadlessInputLine is the choice text of the type currently
            // stored, e.g. the STANDARD text right after construction.
            String prompt;
            switch (type) {
                case STANDARD:
                    prompt = getText("headless.choice.STANDARD");
                    break;
                case CUSTOM:
                    prompt = getText("headless.choice.CUSTOM");
                    break;
                // A stored setup type other than the two handled here ends the page with an error
                // instead of prompting.
                default:
                    throw new IncompatibleClassChangeError();
            }
            
            String input = mInstaller.readHeadlessInputLine(prompt);
            // The same localized strings serve as prompt and as accepted answers; if the two texts
            // were equal, STANDARD would always win because it is checked first.
            if (input.equalsIgnoreCase(getText("headless.choice.STANDARD"))) {
                lAD.setmSetupType(SetupType.STANDARD);
                break;
            }
            
            if (input.equalsIgnoreCase(getText("headless.choice.CUSTOM"))) {
                lAD.setmSetupType(SetupType.CUSTOM);
                break;
            }
            
            mInstaller.showHeadlessText(getText("headless.err.incorrectChoice"));
        }
        
        return HeadlessPageExecuteResult.CONTINUE;
    }
    
    private class GUIPage extends GUIPageBase {
        
        private JPanel mContent;
        private JTextPane mDescription;
        private JRadioButton mExpressSetup;
        private JRadioButton mCustom;

        private GUIPage() {
            // Creates every component field; all the lines below dereference them, so this call
            // has to come first.
            $$$setupUI$$$();
            
            // Replaces the designer's placeholder text with the platform-specific description.
            this.mDescription.setText(getText(
                    Util.isOSWindows() ?
                    "msg.descriptionWindows" :
                    "msg.descriptionNonWindows"                            
                    ));
            
            setButtonText(mExpressSetup, getText("label.standard"));
            setButtonText(mCustom, getText("label.custom"));
            
            // Grouping makes the two buttons mutually exclusive, which is what lets
            // saveGUIInputValues infer standard from custom not being selected.
            ButtonGroup lgroup = new ButtonGroup();
            lgroup.add(this.mExpressSetup);
            lgroup.add(this.mCustom);
            
            Font lFont = this.mExpressSetup.getFont();
            // OR-ing in BOLD keeps any italic already in the style while adding bold, at the same
            // font name and size.
            Font lNewFont = new Font(lFont.getName(), lFont.getStyle() | Font.BOLD, lFont.getSize());
            
            mExpressSetup.setFont(lNewFont);
            mCustom.setFont(lNewFont);
        }
        
        @Override
        public JPanel getGUIContent() {
            return this.mContent;
        }

        @Override
        public void saveGUIInputValues() {
            AloneSetupData lAD = mInstaller.getAloneSetupData();
            // Anything other than a selected custom button, including no selection at all, is
            // saved as STANDARD.
            if (this.mCustom.isSelected()) {
                lAD.setmSetupType(SetupType.CUSTOM);
            }else{
                lAD.setmSetupType(SetupType.STANDARD);
            }
        }
        
        @Override
        public boolean allowsNext(){
            // A standard choice on Windows hands the decision to the installer, passing the outer
            // page; every other case falls back to the base class rule.
            if(
                Util.isOSWindows() 
                    &&
                !mCustom.isSelected()
            ){
                //специальный вызов - нужно удостовериться что visual studio redistributable установлен
                return mInstaller.allowsNextAfterCheckIfVisualStudioRedistributableIsInstalled(
                    ExpressSelectionPage.this
                    );
            }else{
                return super.allowsNext();
            }
        }

        // IMPORTANT: The following code has been automatically generated by the UI Designer
        // in order to support GUI preview in the designer. If changes are made
        // to this file outside the designer it likely will be overwritten upon
        // compilation
        @SuppressWarnings("all")
        private void $$$setupUI$$$() {
            mContent = new JPanel();
            // Four rows in one column: description, standard button, custom button, and a
            // vertically growing spacer that keeps the rest at the top.
            mContent.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
            mDescription = new JTextPane();
            mDescription.setEditable(false);
            mDescription.setEnabled(false);
            mDescription.setFocusCycleRoot(false);
            mDescription.setFocusable(false);
            mDescription.setMargin(new Insets(3, 0, 3, 3));
            mDescription.setOpaque(false);
            mDescription.setRequestFocusEnabled(false);
            mDescription.setText("description");
            mDescription.setVerifyInputWhenFocusTarget(false);
            mContent.add(mDescription, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(-1, 50), null));
            final Spacer spacer1 = new Spacer();
            mContent.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            mExpressSetup = new JRadioButton();
            // Standard starts selected, in line with the STANDARD preset in the page constructor.
            mExpressSetup.setSelected(true);
            mExpressSetup.setText("Standard");
            mContent.add(mExpressSetup, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
            mCustom = new JRadioButton();
            mCustom.setSelected(false);
            mCustom.setText("Custom");
            mContent.add(mCustom, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return mContent;
        }
    }

    @Override
    public String getmSummary(AloneSetupData lData) {
        StringBuilder lSb = new StringBuilder();
        // Console output indents entries by one space, the GUI summary by eight.
        String lPrefix = InstallerBase.sHeadless ? " " : "        ";
        
        lSb.append(getText("label.summary.setupType")).append(InstallerBase.LINEBREAK);
        
        // Yields the heading line, then the indented type name and a line break; a type other than
        // the two cases adds only the heading and the break.
        switch (lData.getmSetupType()) {
            case STANDARD:
                lSb.append(lPrefix).append(getText("label.summary.typeStandard"));
                break;
            case CUSTOM:
                lSb.append(lPrefix).append(getText("label.summary.typeCustom"));
                break;
        }
        
        lSb.append(InstallerBase.LINEBREAK);
        
        return lSb.toString();
    }

}
