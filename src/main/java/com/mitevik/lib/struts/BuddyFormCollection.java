package com.mitevik.lib.struts;

import java.util.Vector;

/*
 * A parent class to provide support for arrays of BuddyForm-like objects.
 */
public abstract class BuddyFormCollection {
    private Vector<BuddyForm> mBuddyForms = new Vector<>();

    // Assist the object in determining how many objects need to be created.
    public abstract int getFormCount();

    // Facility to make provision of any type of new, empty form.
    protected abstract BuddyForm getNewForm();

    // Create the number of forms needed.
    public void prepareForms() {
        int formCount = getFormCount();
        while (formCount < mBuddyForms.size())
            mBuddyForms.remove(mBuddyForms.size() - 1);
        while (formCount > mBuddyForms.size())
            mBuddyForms.add(getNewForm());
    }

    // Provide access to the nth BuddyForm object.
    public BuddyForm getBuddyForm(int inFormIndex) {
        return mBuddyForms.elementAt(inFormIndex);
    }
}
