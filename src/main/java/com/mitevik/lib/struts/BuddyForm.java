package com.mitevik.lib.struts;

/*
 * By implementing this interface, the Controller module's copying facility will automatically copy data
 * between the object returned from getBuddy() and this object.
 */
public interface BuddyForm {
    // The value (probably a Model object) to copy to/from this object.
    Object getBuddy();
}
