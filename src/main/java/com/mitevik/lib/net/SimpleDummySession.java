package com.mitevik.lib.net;

import com.mitevik.lui.LUIMain;

import java.util.Enumeration;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * An HttpSession that keeps only attributes and the creation time in memory. The other methods do
 * nothing or return fixed values such as null, 0 or false.
 */
public class SimpleDummySession implements HttpSession {

    /**
     * Fixed when the object is built. There is no access tracking, so getLastAccessedTime always
     * returns 0.
     */
    private final long mCreationTime = System.currentTimeMillis();

    /**
     * TreeMap keeps names sorted and throws NullPointerException for a null name.
     */
    private final TreeMap<String,Object> mAttributes = new TreeMap<String, Object>();
    /**
     * Gets the creation time of the SimpleDummySession object
     *
     * @return The creationTime value
     */
    public long getCreationTime() {
        return mCreationTime;
    }

    /**
     * Gets an attribute of the SimpleDummySession object
     *
     * @param name The attribute name
     * @return The attribute value
     */
    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    /**
     * Sets an attribute of the SimpleDummySession object
     *
     * @param name The attribute name
     * @param value The new attribute value
     */
    public void setAttribute(String name, Object value) {
        // put replaces any earlier value for the same name; a null value is stored and reads back
        // as null.
        mAttributes.put(name, value);
    }

    /**
     * Gets the servlet context of the application
     * 
     * @return The servletContext value
     */
    public ServletContext getServletContext() {
        // The context comes from LUIMain, not from this session.
        return LUIMain.getContext();
    }

    public String getId() {
        return null;
    }

    public long getLastAccessedTime() {
        return 0;
    }

    public void setMaxInactiveInterval(int interval) {
    }

    public int getMaxInactiveInterval() {
        return 0;
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    /**
     * The legacy value methods are not tied to mAttributes: getValue returns null even for a name
     * set with setAttribute.
     */
    public Object getValue(String name) {
        return null;
    }

    public Enumeration<String> getAttributeNames() {
    	return null;
    }

    public String[] getValueNames() {
        return new String[0];
    }

    public void putValue(String name, Object value) {
    }

    /**
     * Does nothing, so attributes that are set stay for the life of the object.
     */
    public void removeAttribute(String name) {
    }

    public void removeValue(String name) {
    }

    public void invalidate() {
    }

    public boolean isNew() {
        return false;
    }
}
