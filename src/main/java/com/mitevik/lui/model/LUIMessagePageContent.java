/*
 * Holds what a simple message page shows: a title key, messages grouped into boxes and where the
 * confirm button leads. A confirm destination is given either as a forward name or as an
 * ActionForward object; the constructors set one and leave the other null. Messages are always
 * appended to the newest box, and beginNewBox starts the next one.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;

/**
 * Contains content to be displayed on a basic formatted message page, including
 * a title key, the contents of the text boxes, and where to go to continue.
 */
public class LUIMessagePageContent {
    /**
     * Evaluates to "LUIMessagePageContent.sessionKey", the attribute name used to store an
     * instance in the session.
     */
    public static final String SESSION_KEY = 
        LUIMessagePageContent.class.getSimpleName()
        + ".sessionKey";


    private String mTitleKey;
    private Vector<Vector<String>> mMessageBoxes;
    private ActionForward mConfirmForward;
    private String mConfirmForwardName;

    public LUIMessagePageContent(
        final String iTitleKey, 
        final String iConfirmForwardName) {
        this.mTitleKey = iTitleKey;
        this.mConfirmForwardName = iConfirmForwardName;
        this.mMessageBoxes = new Vector<>();
        // Opening the first box here keeps the box list non-empty, which addMessage depends on.
        this.beginNewBox();
    }

    public LUIMessagePageContent(
        final String iTitleKey,
        final ActionForward iConfirmForward) {
        // The cast picks the String-name constructor, because a bare null would match both
        // two-argument constructors; the forward name therefore stays null.
        this(iTitleKey, (String) null);
        this.mConfirmForward = iConfirmForward;
    }
    
    
    public LUIMessagePageContent(
        final String iTitleKey, 
        final String iConfirmForwardName,
        final String iContent
    ) {
        this(iTitleKey, iConfirmForwardName);
        this.addMessage(iContent);
    }

    public LUIMessagePageContent(
        final String iTitleKey,
        final ActionForward iConfirmForward,
        final String iContent
    ) {
        this(iTitleKey, iConfirmForward);
        this.addMessage(iContent);
    }

    /**
     * Returns the live vector, so changes made by a caller affect this object.
     */
    public Vector<Vector<String>> getMessageBoxes() {
        return this.mMessageBoxes;
    }

    public String getTitleKey() {
        return this.mTitleKey;
    }

    public ActionForward getConfirmForward() {
        return this.mConfirmForward;
    }

    public String getConfirmForwardName() {
        return this.mConfirmForwardName;
    }

    public void beginNewBox() {
        this.mMessageBoxes.add(
            new Vector<String>()
        );
    }

    /**
     * Resolves the error's key and values against the given bundle via Util.format and adds the
     * resulting text as a plain message.
     */
    public void addMessage(final ActionError iMessage, final ResourceBundle iResourceBundle) {
        this.addMessage(
            Util.format(
                iResourceBundle,
                iMessage.getKey(),
                iMessage.getValues()
            )
        );
    }

    public void addMessage(final String iContent) {
        // Appends to the last box, so messages added after beginNewBox go into that new box.
        this.mMessageBoxes.elementAt(this.mMessageBoxes.size() - 1).add(iContent);
    }
}
