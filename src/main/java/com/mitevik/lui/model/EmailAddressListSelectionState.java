/*
 * Holds one HTTP session's set of selected email addresses plus a touch multi-select flag, and can
 * write that selection as an entry in a zip stream. The static get method creates the state on
 * first use and stores it in the session, so later calls on the same session share one instance.
 */
package com.mitevik.lui.model;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;

public class EmailAddressListSelectionState {

    private static final String SESSION_KEY = EmailAddressListSelectionState.class.getSimpleName() + ".sessionKey";
    public static final String SELECTED_ADDRESS_SEPARATOR = ";";

    /**
     * TreeSet merges duplicate addresses and returns them in case-sensitive String order; adding
     * null throws NullPointerException.
     */
    private TreeSet<String> mSelectedEmailAddresses;

    private boolean mIsTouchMultiSelectActive;

    public EmailAddressListSelectionState() {
        mSelectedEmailAddresses = new TreeSet<>();
    }

    public static EmailAddressListSelectionState get(HttpSession session) {
        EmailAddressListSelectionState state = (EmailAddressListSelectionState)session.getAttribute(SESSION_KEY);
        if (state == null) {
            state = new EmailAddressListSelectionState();
            session.setAttribute(SESSION_KEY, state);
        }

        return state;
    }

    public boolean isEmailAddressSelected(String emailAddress) {
        return mSelectedEmailAddresses.contains(emailAddress);
    }

    /**
     * The flush must come before closeEntry so the writer's buffered text lands in this entry;
     * finish then ends the whole archive, so no entry can follow.
     */
    public void writeDownloadableEntries(ZipOutputStream zos, String fileName) throws IOException {
        zos.putNextEntry(new ZipEntry(fileName));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(zos));
        Iterator<String> i = getSelectedEmailAddresses();
        out.println("EMAIL");
        while (i.hasNext()) {
            out.println(i.next());
        }

        out.flush();
        zos.closeEntry();
        zos.finish();
    }

    public Iterator<String> getSelectedEmailAddresses() {
        return mSelectedEmailAddresses.iterator();
    }

    public void setEmailAddressSelected(String emailAddress) {
        mSelectedEmailAddresses.add(emailAddress);
    }

    public int getCountOfSelectedEmailAddresses() {
        return mSelectedEmailAddresses.size();
    }

    /**
     * Throws NoSuchElementException when nothing is selected, so check the count first.
     */
    public String getFirstSelectedEmailAddress() {
        return mSelectedEmailAddresses.first();
    }

    public boolean ismIsTouchMultiSelectActive() {
        return mIsTouchMultiSelectActive;
    }

    public void setmIsTouchMultiSelectActive(boolean mIsTouchMultiSelectActive) {
        this.mIsTouchMultiSelectActive = mIsTouchMultiSelectActive;
    }

    /**
     * Resets the flag as well as the selection.
     */
    public void clear() {
        mSelectedEmailAddresses.clear();
        mIsTouchMultiSelectActive = false;
    }
}
