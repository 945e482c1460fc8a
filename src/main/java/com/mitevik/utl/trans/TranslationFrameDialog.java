package com.mitevik.utl.trans;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Base class for frame dialogs
 */
public class TranslationFrameDialog extends JDialog {
    public TranslationFrameDialog(Frame frame)
        throws HeadlessException {
        super(frame);
    }

    /**
     * Centers and shows the dialog in the center of the parent frame
     */
    public void makeVisible() {
        // center dialog to parent window
        this.pack();
        Window parent = getOwner();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        // Example: owner 800 wide, dialog 300 wide gives offset 250; a dialog larger than its
        // owner gets a negative offset.
        int xOffset = (parentWidth - getWidth()) / 2;
        int yOffset = (parentHeight - getHeight()) / 2;

        // The offsets are added to the owner's position.
        this.setLocation((int)parent.getLocation().getX() + xOffset, (int)parent.getLocation().getY() + yOffset);

        // show the dialog
        this.setVisible(true);
    }
}
