package com.mitevik.lui.db.plugin;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Container for the parameter values necessary for connecting to a JDBC database.<br>
 * <br>
 * This is a flexible class that allows any number of "standard" (public) parameters as well as "hidden" (private) ones, according to
 * what is needed by the various database plugins. Subclasses are usually supposed to only provide accessor methods for commonly and
 * widespread used parameters as needed, but in general, you must be prepared to deal with the fact that the container will contain only
 * a few, possibly no standard parameters at all, depending on the used database plugin.<br>
 * <br>
 * Note: object instances of this class or any of its subclasses can be stored in persistent storage, depending on which database
 * settings are used. In order to avoid incompatibilities in the serialized data between new<->old LUI versions, all fields in these
 * instances must be serializable, if such compatibility is to be maintained.
 */
public abstract class JDBCPluginParameters implements Serializable {

    /** Parameter key "databaseHost". */
    public static final String KEY_HOST = "databaseHost";

    /** Parameter key "databasePort". */
    public static final String KEY_PORT = "databasePort";

    /**
     * Instances can be persisted, so this value must stay unchanged or stored settings can no
     * longer be deserialized.
     */
    static final long serialVersionUID = -8243240310148937859L;

    /**
     * Storage for parameters (including their associated value lists, if any).
     */
    private Hashtable<String, ZParameter> mParams = new Hashtable<>();

    /**
     * Array of (non-hidden) parameter names, in the order in which they were added. This is the order returned by {@link #getParameters()}.
     */
    private Vector<String> mParamNames;

    /**
     * Storage for hidden parameters.
     */
    private Hashtable<String, ZParameter> mHiddenParams;

    /**
     * clone looks up a constructor with exactly this signature on the runtime class. A subclass
     * without an accessible constructor taking one JDBCPluginParameters makes clone throw
     * RuntimeException.
     */
    private static final Class<?>[] CLONE_CTOR_ARGS_TYPES = new Class<?>[]{JDBCPluginParameters.class};

    /**
     * mParams is initialized at its declaration; the hidden map and the name order are created
     * here.
     */
    protected JDBCPluginParameters() {
        mHiddenParams = new Hashtable<String, ZParameter>();
        mParamNames = new Vector<String>();
    }

    /**
     * Copy constructor. Makes a complete copy of the source's parameters (standard and hidden).
     *
     * @param theSource object from which to copy
     */
    protected JDBCPluginParameters(JDBCPluginParameters theSource) {
        // Each entry gets a new ZParameter and a cloned value list, so editing the copy never
        // changes the source. The String values themselves are shared.
        for (String key : theSource.mParams.keySet()) {
            ZParameter param = theSource.mParams.get(key);
            mParams.put(key, new ZParameter(param.mValue, param.mValueList == null ? null : (Vector<String>) param.mValueList.clone(), param.mIsPassword));
        }
        mHiddenParams = new Hashtable<>();
        for (String key : theSource.mHiddenParams.keySet()) {
            ZParameter param = theSource.mHiddenParams.get(key);
            mHiddenParams.put(key, new ZParameter(param.mValue, param.mValueList == null ? null : (Vector<String>) param.mValueList.clone(), param.mIsPassword));
        }
        // Cloned so the copy keeps the same display order without sharing the vector.
        mParamNames = (Vector<String>) theSource.mParamNames.clone();
    }

    public abstract String getPluginClassName();

    /**
     * Return the display key for the default name for database connection settings (combination of host/port and other parameters like
     * SID or catalog, depending on the exact nature of database).
     *
     * @param theIsSystemDB true if this is used for database connection settings for the system database, false for user database
     * @return string resource key as described
     */
    public abstract String getConnectionSettingsDefaultName(boolean theIsSystemDB);


    /**
     * <p>Returns a vector of parameter names whose values make up the login key for this database.</p>
     * <p>Plugins whose parameter containers are in general comparable (see {@link #equals(Object)}) must only include constant elements in the
     * returned vector that must always be contained for the hash values of two equal objects to match.</p>
     * <p>The parameter values must be immutable, and objects in the vector must be properly comparable/ hashable ("equals" and "hashCode" must be
     * implemented).</p>
     *
     * @return vector (which may be empty for some plugins); implementations must always return the same elements in the same order
     */
    public abstract Vector<String> getLoginKeyComponents();

    /**
     * Method to be used to compare two parameter objects (e.g. for detection of unsaved changes).<br>
     * <br>
     * Implementation classes must override this method to correctly handle password fields.
     *
     * @param other object to be compared
     * @return true if "this" object represents the same database connection parameters as "other" object (except passwords)
     */
    public abstract boolean equalsIgnorePassword(JDBCPluginParameters other);

    /**
     * Verify that host + port (or the host alone) of this connection appear on the user database host/port white list.
     * @param theUserDatabaseWhiteList the list, or null
     * @throws HostAndPortNotOnUserDatabaseWhiteListException if the list is null or contains neither host + port nor host
     */
    public void verifyAgainstWhiteList(TreeSet<String> theUserDatabaseWhiteList)
            throws HostAndPortNotOnUserDatabaseWhiteListException
    {
        String host = getParameterValue(JDBCPluginParameters.KEY_HOST);
        String port = getParameterValue(JDBCPluginParameters.KEY_PORT);
        // A null list rejects every connection. Matching is case-insensitive on "host:port" or on
        // the host alone. For example, "db1" admits db1:5000, but "db1:5001" does not.
        if (theUserDatabaseWhiteList == null ||
                !(Util.containsIgnoreCase(theUserDatabaseWhiteList, host + ":" + port) ||
                        Util.containsIgnoreCase(theUserDatabaseWhiteList, host))) {
            throw new HostAndPortNotOnUserDatabaseWhiteListException(host + ":" + port);
        }
    }

    /**
     * Not all plugins allow connections using hosts names and ports.
     * @return true if regular host/port connections are supported
     */
    public boolean isHostAndPortConnectionSupported() {
        return true;
    }

    /**
     * Returns true if database connection parameters point to the internal database.
     *
     * @return as described
     */
    public boolean isInternalDB() {
        return false;
    }

    @NotNull
    public Iterator<String> getHostAndPortList() {
        // Always exactly one entry. Null host or port values show up as "null" in the text.
        final String host = getParameterValue(JDBCPluginParameters.KEY_HOST);
        final String port = getParameterValue(JDBCPluginParameters.KEY_PORT);
        return new OneElementIterator(host + ":" + port);
    }

    /**
     * Creates a copy using the copy constructor of the actual class.
     */
    @Override
    public Object clone() {
        try {
            // getClass() picks the copy constructor of the actual subclass, so subclass fields are
            // copied too.
            Constructor<? extends Object> ctor = getClass().getDeclaredConstructor(CLONE_CTOR_ARGS_TYPES);
            return ctor.newInstance(this);
        } catch (Exception ex) {
            throw new RuntimeException("Error during clone: " + ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // obj must be an instance of this object's runtime class. Passwords are compared as well,
        // and the name vector comparison makes insertion order part of equality.
        return (getClass().isInstance(obj) &&
                ((JDBCPluginParameters) obj).mParams.equals(mParams) &&
                ((JDBCPluginParameters) obj).mHiddenParams.equals(mHiddenParams) &&
                ((JDBCPluginParameters) obj).mParamNames.equals(mParamNames));
    }

    public String getKeyPrefix() {
        // E.g. plugin class name X gives "dbPlugin/X/", and the label key for userName becomes
        // "dbPlugin/X/label.userName".
        return "dbPlugin/" + getPluginClassName() + "/";
    }

    /**
     * Get names of standard (not hidden) parameters.
     *
     * @return iterator of non-hidden parameter names
     */
    public final Iterator<String> getParameters() {
        // Hidden parameters are never included.
        return mParamNames.iterator();
    }

    /**
     * Return resource key of label for an individual database connection parameter.
     *
     * @param theParameterName name of the parameter
     * @return resource key for label
     */
    public final String getParameterLabelKey(String theParameterName) {
        return getKeyPrefix() + "label." + theParameterName;
    }

    /**
     * Return the String "value" of the specified (standard or hidden) JDBC parameter. Only some of the returned values are actually used as-is
     * as parameters, in most cases the returned values must be converted to int or whatever.<br>
     * <br>
     * Standard parameters are looked up first, then hidden ones.
     *
     * @param theParameterName name of parameter, parameter must exist
     * @return value of parameter (may be null)
     */
    public final String getParameterValue(String theParameterName) {
        // The add methods keep names unique across both maps, so at most one lookup can succeed.
        // An unknown name throws, which keeps it distinct from a parameter whose value is null.
        ZParameter z = mParams.get(theParameterName);
        if (z == null) {
            z = mHiddenParams.get(theParameterName);
            if (z == null) {
                throw new IllegalArgumentException("Parameter " + theParameterName + " not found");
            }
        }
        return z.mValue;
    }

    /**
     * Determine whether a standard parameter with the specified name exists. Note that hidden parameters will not be found with this method.
     *
     * @param theParameterName name of the parameter
     * @return true if an entry with the {@code theParameterName} exists in the list of standard parameters.
     */
    public boolean hasParameter(String theParameterName) {
        // Only the standard name vector is searched, so hidden parameters give false.
        return mParamNames.contains(theParameterName);
    }

    /**
     * Return whether value is a password. If it is a password, its value and related GUI elements must be protected (e.g. obscured by
     * asterisks).
     *
     * @param theParameterName name of parameter, must be a standard parameter
     * @return true if the value is a password
     */
    public final boolean isPasswordValue(String theParameterName) {
        // Only standard parameters are looked up; a hidden name throws here even though it exists.
        ZParameter z = mParams.get(theParameterName);
        if (z == null) {
            throw new IllegalArgumentException("Parameter " + theParameterName + " not found");
        }
        return z.mIsPassword;
    }

    /**
     * Returns true if the specified (standard) parameter has a value list. See description of {@link #addStandardParameter(String, String, java.util.Vector)}.
     *
     * @param theParameterName name of parameter, must be a standard parameter
     * @return true if the parameter has a value list
     */
    public final boolean hasValueList(String theParameterName) {
        ZParameter z = mParams.get(theParameterName);
        if (z == null) {
            throw new IllegalArgumentException("Parameter " + theParameterName + " not found");
        }
        return z.mValueList != null;
    }

    /**
     * Return values for combo box to change value of a standard parameter, or null if this parameter does not have value list (in which case the
     * GUI element should be a text field). For description of value list, see {@link #addStandardParameter(String, String, java.util.Vector) addStandardParameter(theParameterName, theValue, theValueList)}.
     *
     * @param theParameterName name of standard parameter, parameter must exist
     * @return iterator of select options in defined order with internal value & display text if value list has been defined for the specified parameter, or {@code null} if not
     */
    public final Iterator<SelectOption> getParameterSelectOptions(String theParameterName) {
        ZParameter z = mParams.get(theParameterName);
        if (z == null) {
            throw new IllegalArgumentException("Parameter " + theParameterName + " not found");
        }
        // Null tells the GUI to show a text field instead of a select box.
        if (z.mValueList == null) {
            return null;
        } else {
            return getSelectOptions(theParameterName, z.mValueList).iterator();
        }
    }

    /**
     * This method is called internally by {@link #getParameterSelectOptions(String)}. It determines what the user sees for the internal values
     * stored in {@code theValueList}. The default implementation is simply that each potential value of the select option is displayed as such
     * on the GUI.
     *
     * @param theParameterName name of parameter, guaranteed to exist and have a value list
     * @param theValueList value list that will be used internally by the calling method
     * @return vector whose elements correspond to the elements of theValueList. The returned elements will appear as select options on the GUI.
     */
    protected Vector<SelectOption> getSelectOptions(String theParameterName, Vector<String> theValueList) {
        Vector<SelectOption> result = new Vector<SelectOption>();
        for (String val : theValueList) {
            // A null display key makes getDisplayText show the raw value.
            result.add(new SelectOption(val, null));
        }
        return result;
    }

    /**
     * Public alias of {@link #setParameterValue(String, String)}.
     *
     * @param parameterName name of (standard or hidden) parameter to be set
     * @param value new value of parameter
     */
    public void setParameter(String parameterName, String value) {
        setParameterValue(parameterName, value);
    }

    /**
     * Set the specified (standard or hidden) parameter's value (a String or null representing a non-set value).
     *
     * @param theParameterName name of the parameter
     * @param theValue new value of parameter; if value list exists and the value is not null, it must be from it
     */
    private void setParameterValue(String theParameterName, String theValue) {
        ZParameter z = mParams.get(theParameterName);
        if (z == null) {
            z = mHiddenParams.get(theParameterName);
            if (z == null) {
                throw new IllegalArgumentException("Parameter " + theParameterName + " not found");
            }
        }
        // Null is always accepted, even for parameters with a value list. Other values must match
        // a list entry exactly, by equals.
        if (theValue != null && z.mValueList != null && !z.mValueList.contains(theValue)) {
            throw new IllegalArgumentException("value not found in valueList for parameter " + theParameterName);
        }
        z.mValue = theValue;
    }

    /**
     * Method to be implemented by subclasses to validate a parameter value. Used by {@link #getInvalidParameters()}.
     *
     * @param theParameterName name of parameter
     * @param theValue value of the parameter
     * @return if the value is invalid, a String key that describes the error message to be presented to the user, or null if the value is valid
     */
    protected abstract String getParameterError(String theParameterName, String theValue);

    /**
     * Returns the errors associated with invalid parameter values, or null if all of the parameters are okay. All standard and hidden
     * parameters are checked with {@link #getParameterError(String, String)}.<br>
     * <br>
     * The error message parameters must not be localized, since they may end up in GUI pages sent to the browser, but may also end up in log
     * files. If users will ever see these error messages, the default locale must be used.
     *
     * @return as described above
     */
    public final Vector<ZParameterError> getInvalidParameters() {
        // Stays null when nothing is invalid. Callers test for null, not for an empty vector, as
        // openConnection's assertion does.
        Vector<ZParameterError> result = null;
        for (String key : mParams.keySet()) {
            String errorKey = getParameterError(key, getParameterValue(key));
            if (errorKey != null) {
                if (result == null) {
                    result = new Vector<ZParameterError>();
                }
                result.add(new ZParameterError(key, errorKey));
            }
        }
        // Hidden parameters are checked after standard ones. Order within each group follows
        // Hashtable iteration, not insertion order.
        for (String key : mHiddenParams.keySet()) {
            String errorKey = getParameterError(key, getParameterValue(key));
            if (errorKey != null) {
                if (result == null) {
                    result = new Vector<ZParameterError>();
                }
                result.add(new ZParameterError(key, errorKey));
            }
        }
        return result;
    }

    /**
     * Method to be called by subclasses to add a parameter without value list (this corresponds to the standard text box for entering parameter
     * values on the GUI).
     *
     * @param theParameterName parameter name, may not already exist
     * @param theValue value of this parameter, may be {@code null}
     * @param pwd true if the value is a password
     */
    protected final void addStandardParameter(String theParameterName, String theValue, boolean pwd) {
        if (theParameterName == null || theParameterName.isEmpty()) {
            throw new IllegalArgumentException("name may not be null or empty");
        }
        // Names must be unique across standard and hidden parameters, which the lookups in
        // getParameterValue and setParameterValue depend on.
        if (mParams.containsKey(theParameterName) || mHiddenParams.containsKey(theParameterName)) {
            throw new IllegalArgumentException("name may not already exist");
        }
        // Null means "not set"; an empty string is rejected so there is only one representation of
        // "no value".
        if (theValue != null && theValue.isEmpty()) {
            throw new IllegalArgumentException("value may not be empty (null is allowed)");
        }
        mParams.put(theParameterName, new ZParameter(theValue, null, pwd));
        mParamNames.add(theParameterName);
    }

    protected final boolean containsStandardParameter(String theParameterName) {
        return mParams.containsKey(theParameterName);
    }

    /**
     * Method to be called by subclasses to add a parameter with value list (this corresponds to a combo box for entering parameter values on the
     * GUI, rather than the standard text box).
     *
     * @param theParameterName parameter name, may not already exist
     * @param theValue value of this parameter, may be {@code null}
     * @param theValueList vector of allowed values; the value list defines two things: First, the allowed values of the parameter (the current
     * value must be one of the allowed values!), and second, what the user will see as a description of each of the allowed values
     */
    protected final void addStandardParameter(String theParameterName, String theValue, Vector<String> theValueList) {
        if (theParameterName == null || theParameterName.isEmpty()) {
            throw new IllegalArgumentException("name may not be null or empty");
        }
        if (mParams.containsKey(theParameterName) || mHiddenParams.containsKey(theParameterName)) {
            throw new IllegalArgumentException("name may not already exist");
        }
        if (theValueList == null || theValueList.isEmpty()) {
            throw new IllegalArgumentException("valueList may not be null or empty");
        }
        for (int i = 0; i < theValueList.size(); i++) {
            if (theValueList.elementAt(i).isEmpty()) {
                throw new IllegalArgumentException("valueList may not contain empty Strings");
            }
        }
        if (theValue != null && theValue.isEmpty()) {
            throw new IllegalArgumentException("value may not be empty (null is allowed)");
        }
        if (theValue != null && !theValueList.contains(theValue)) {
            throw new IllegalArgumentException("value must appear in valueList");
        }
        // The caller's value list is stored without copying. Parameters with a value list are
        // never passwords.
        mParams.put(theParameterName, new ZParameter(theValue, theValueList, false));
        mParamNames.add(theParameterName);
    }

    /**
     * Removing an unknown name does nothing, and hidden parameters are not affected.
     */
    protected final void removeStandardParameter(String name) {
        mParams.remove(name);
        mParamNames.remove(name);
    }

    /**
     * Add an entry with the specified name and value string to the list of hidden parameters. Note that hidden parameter doesn't have a value list.
     *
     * @param theParameterName unique name of the parameter
     * @param theValue value of the parameter, may be null to indicate a non-set value
     */
    protected final void addHiddenParameter(String theParameterName, String theValue) {
        if (theParameterName == null || theParameterName.isEmpty()) {
            throw new IllegalArgumentException("name may not be null or empty");
        }
        if (mParams.containsKey(theParameterName) || mHiddenParams.containsKey(theParameterName)) {
            throw new IllegalArgumentException("name may not already exist");
        }
        if (theValue != null && theValue.isEmpty()) {
            throw new IllegalArgumentException("value may not be empty (null is allowed)");
        }
        // Hidden parameters never have a value list and are never passwords.
        mHiddenParams.put(theParameterName, new ZParameter(theValue, null, false));
    }

    /**
     * Returns all of the standard parameters as a convenient String that can be displayed on LUI's status page. Password parameters are omitted.
     * Parameters are returned in the order in which they were added.
     *
     * @return database parameters (standard non-password ones), or null if these are not available
     */
    @Override
    public final String toString() {
        // Without a name vector there is nothing to show, so null is returned.
        if (mParamNames == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String paramName : mParamNames) {
            // Password parameters are skipped. The result has a trailing space, e.g.
            // "databaseHost:db1 databasePort:5000 ", and unset values print as "null".
            if (!isPasswordValue(paramName)) {
                sb.append(paramName).append(':');
                sb.append(getParameterValue(paramName)).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Pairs a parameter name with the error key returned by getParameterError.
     */
    public static class ZParameterError {
        public final String mParameter;
        public final String mErrorKey;

        public ZParameterError(String theParameter, String theErrorKey) {
            mParameter = theParameter;
            mErrorKey = theErrorKey;
        }
    }

    /**
     * Single parameter. Provides an optional vector of allowed values; if this vector is not {@code null}, the value must be contained in the vector.
     */
    private static class ZParameter implements Serializable {

        /**
         * Stored inside persisted containers, so it must stay unchanged for the same reason as the
         * outer class's value.
         */
        static final long serialVersionUID = -4757223354954999663L;

        public String mValue;
        public Vector<String> mValueList;
        public boolean mIsPassword;

        /**
         * The value list is kept by reference; the copy constructor is what clones it.
         */
        private ZParameter(String theValue, Vector<String> theValueList, boolean theIsPassword) {
            mValue = theValue;
            mValueList = theValueList;
            mIsPassword = theIsPassword;
        }

        /**
         * Implement equals() by comparing each member with equals() (needed to detect unsaved changes).
         *
         * @param theObject object to be compared
         * @return see {@link Object#equals(Object)}
         */
        @Override
        public boolean equals(Object theObject) {
            // Two parameters are equal only if value, value list and password flag all match, with
            // null equal only to null.
            return ((theObject instanceof ZParameter) &&
                    (mValue != null ? mValue.equals(((ZParameter) theObject).mValue) : ((ZParameter) theObject).mValue == null) &&
                    (mValueList != null ? mValueList.equals(((ZParameter) theObject).mValueList) : ((ZParameter) theObject).mValueList == null) &&
                    (mIsPassword == ((ZParameter) theObject).mIsPassword));
        }
    }

    /**
     * Trivial class for value list of parameter with list of candidate values that can be displayed in a select box on GUI.
     * Here: one line in value list, with internal value and (optionally) resource key for display text.
     */
    public static class SelectOption {
        public final String mValue;
        private final String mDisplayKey;

        public SelectOption(String theValue, String theDisplayKey) {
            mValue = theValue;
            mDisplayKey = theDisplayKey;
        }

        public String getDisplayText(ResourceBundle theBundle) {
            // The display key is resolved through the bundle; ResourceBundle.getString throws
            // MissingResourceException for an unknown key.
            return mDisplayKey != null ? theBundle.getString(mDisplayKey) : mValue;
        }
    }
}
