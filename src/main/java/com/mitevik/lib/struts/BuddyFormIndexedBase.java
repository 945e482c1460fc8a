package com.mitevik.lib.struts;

/*
 * Base for BuddyForm objects with an owner index which should be used when the owner of this
 * object keeps its objects in some type of collection.
 */
public abstract class BuddyFormIndexedBase implements BuddyForm {
    // Index of the buddy in the owner's collection.
    protected int mBuddyIndex;

    protected BuddyFormIndexedBase(int inBuddyIndex) {
        mBuddyIndex = inBuddyIndex;
    }
}
