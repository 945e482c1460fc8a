package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBReg.Entry;
import com.mitevik.lui.HUBReg.Key;
import com.mitevik.lui.model.it019.JobIDPrefixType;

import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Settings form for the Job-ID prefix type and its prefixes. The single prefix and the prefix list
 * are held as separate sorted sets, but only one registry entry stores whichever matches the type.
 */
public class SectionJobIDPrefixForm extends SettingsSectionBaseForm {

    private JobIDPrefixType mType;
    private String mTypeText;
    private TreeSet<String> mSinglePrefix;
    private TreeSet<String> mPrefixList;

    /**
     * Start prefix string for test Job-IDs. If a Job-ID starts with this prefix
     * it is seen as a test Job-ID. This prefix is checked case insensitive
     * (that is much more friendly for the LUI users). So this prefix is saved
     * as uppercase string.
     */
    private static final String TEST_PREFIX_START = "TEST-";

    /**
     * Job ID prefixes and Job IDs may only contain the following characters. Any other char is illegal.
     * This is checked case insensitive. (Therefore it may contain 'a' or 'A', 'q' or 'Q', '-', etc.)
     */
    private static final String PREFIX_ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";


    /**
     * Implementation of {@link SettingsSectionBaseForm#readFromRegistry()}
     *
     * @throws ZXObjectStoreException
     * @throws ZXRemoteException
     */
    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        Key key = getRegKeyForCurrentFormState();
        assert !key.equals(Key.APPLICATION);

        mType = (JobIDPrefixType) reg.get(key, Entry.JOB_ID_PREFIX_TYPE);
        if (mType == null) {
            mType = Defaults.JOB_ID_PREFIX_TYPE;
        }
        mTypeText = mType.toString();

        TreeSet<String> prefix = (TreeSet<String>) reg.get(key, Entry.JOB_ID_PREFIX);

        // Both fields start as the same default set. Only the field that matches the stored type
        // takes the stored prefix, so for NONE or FREE the stored prefix is not shown.
        mSinglePrefix = Defaults.JOB_ID_PREFIX;
        mPrefixList = Defaults.JOB_ID_PREFIX;

        if (mType == JobIDPrefixType.SINGLE && prefix != null) {
            mSinglePrefix = prefix;
        } else if (mType == JobIDPrefixType.LIST && prefix != null) {
            mPrefixList = prefix;
        }
    }


    /**
     * Implementation of {@link SettingsSectionBaseForm#storeInRegistry()}
     *
     * @throws ZXObjectStoreException
     * @throws ZXRemoteException
     */
    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
        if (isForGroupLevel()) {
            if (RegistryHub.getUserList().getGroup(mGroup) == null) {
                // The group is not used anymore. So there's no need to store something.
                return;
            }
        }

        HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
        // Reads go to the main registry and writes go through the proxy for mRegDomain.
        HUBReg proxyReg = new HUBReg(RegistryHub.getRegistryProxy(mRegDomain, "application", "HubRegProxy"));
        Key key = getRegKeyForCurrentFormState();
        assert !key.equals(Key.APPLICATION);

        /*
           Type has only been changed, if previous type is null or is different from current type
        */
        boolean typeChanged = false;
        JobIDPrefixType oldType = (JobIDPrefixType) reg.get(key, Entry.JOB_ID_PREFIX_TYPE);
        // The type is written only when it differs from the stored one. typeChanged then forces
        // the prefix below to be rewritten as well.
        if (oldType == null || oldType != mType) {
            typeChanged = true;
            proxyReg.put(key, Entry.JOB_ID_PREFIX_TYPE, mType);
        }

        /*
           Prefix has only been changed, if previous prefix is null or is different from current prefix
        */
        TreeSet<String> oldPrefix = (TreeSet<String>) reg.get(key, Entry.JOB_ID_PREFIX);
        if (mType == JobIDPrefixType.SINGLE) {
            // On a type change the prefix is written even if it is equal, so the stored prefix
            // always belongs to the newly stored type.
            if (typeChanged || oldPrefix == null || !oldPrefix.equals(mSinglePrefix)) {
                proxyReg.put(key, Entry.JOB_ID_PREFIX, mSinglePrefix);
            }
        } else if (mType == JobIDPrefixType.LIST) {
            if (typeChanged || oldPrefix == null || !oldPrefix.equals(mPrefixList)) {
                proxyReg.put(key, Entry.JOB_ID_PREFIX, mPrefixList);
            }
        } else {
            // For NONE and FREE the prefix is reset to the default only when the type changes.
            // Otherwise it is left as it is.
            if (typeChanged) {
                // Old type is different from current one. So also reset the prefix to default value
                proxyReg.put(key, Entry.JOB_ID_PREFIX, Defaults.JOB_ID_PREFIX);
            }
        }

    }

    /**
     * Implementation of {@link SettingsSectionBaseForm#validate(org.apache.struts.action.ActionErrors, org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)}
     *
     * @param actionErrors
     * @param actionMapping
     * @param httpServletRequest
     */
    @Override
    public void validate(ActionErrors actionErrors, ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // Branches on mTypeText, which the form sets through setmTypeText, not on mType.
        if (JobIDPrefixType.SINGLE.toString().equals(mTypeText)) {
            String prefix;
            // The setter splits on line breaks, so a "single" prefix may hold several entries.
            // Every entry is checked, stopping at the first bad one. Blank input gives
            // an empty set.
            if (mSinglePrefix.isEmpty()) {
                actionErrors.add("errors", new ActionError("plugin/LUI19/include/jobIDPrefix.err.emptySinglePrefix"));
                actionErrors.add("mJobIDPrefix.mSinglePrefix", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            } else {
                for (String entry : mSinglePrefix) {
                    prefix = entry.toUpperCase();
                    if (prefix.equals("TEST") || prefix.startsWith(TEST_PREFIX_START)) {
                        actionErrors.add("errors", new ActionError("plugin/LUI19/include/jobIDPrefix.err.singlePrefixContainsTestPrefix", "TEST"));
                        actionErrors.add("mJobIDPrefix.mSinglePrefix", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                        break;
                    }

                    int failingChar = validateIDPrefix(prefix);
                    if (failingChar >= 0) {
                        // The offending character is HTML-encoded because it is inserted into the
                        // error message shown on the page.
                        actionErrors.add("errors", new ActionError("plugin/LUI19/include/jobIDPrefix.err.singlePrefixContainsInvalidIDPrefix", Util.encodeHTMLString(String.valueOf((char) failingChar))));
                        actionErrors.add("mJobIDPrefix.mSinglePrefix", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                        break;
                    }
                }
            }
        } else if (JobIDPrefixType.LIST.toString().equals(mTypeText)) {
            if (mPrefixList.isEmpty()) {
                actionErrors.add("errors", new ActionError("plugin/LUI19/include/jobIDPrefix.err.emptyPrefixList"));
                actionErrors.add("mJobIDPrefix.mPrefixList", new ActionError("plugin/LUI19/app.err.fieldMarker"));
            } else {
                // Prefixes are checked in sorted order, and the loop stops at the first bad one,
                // so at most one error is reported per list.
                for (String prefix : mPrefixList) {
                    String upperPrefix = prefix.toUpperCase();
                    if (upperPrefix.equals("TEST") || upperPrefix.startsWith(TEST_PREFIX_START)) {
                        actionErrors.add("errors", new ActionError("plugin/LUI19/include/jobIDPrefix.err.prefixListContainsTestPrefix", "TEST"));
                        actionErrors.add("mJobIDPrefix.mPrefixList", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                        break;
                    }
                    int failingChar = validateIDPrefix(upperPrefix);
                    if (failingChar >= 0) {
                        actionErrors.add("errors", new ActionError("plugin/LUI19/include/jobIDPrefix.err.prefixListContainsInvalidIDPrefix", Util.encodeHTMLString(prefix), Util.encodeHTMLString(String.valueOf((char) failingChar))));
                        actionErrors.add("mJobIDPrefix.mPrefixList", new ActionError("plugin/LUI19/app.err.fieldMarker"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Converts the string specifying a prefix list into a sorted
     * <code>TreeSet</code>. Leading and trailing whitespaces are removed
     * from the prefixes. Furthermore all prefixes containing onyl whitespaces
     * (or the empty string "") are not included. All prefixes will be
     * uppercased. At the end duplicate prefixes are removed.
     *
     * @param prefixList The string containing the the prefix list. Each line
     *          in the string might contain a prefix. Special chars between
     *          adjacent prefixes are "\r" and "\n".
     *
     * @return The resulting prefix list.
     */
    private TreeSet<String> convertPrefixListToTreeSet(String prefixList) {
        // \r and \n are both delimiters, and runs of them count as one separator, so blank lines
        // yield no tokens. "ab \r\n\r\n cd\nAB" becomes {"AB", "CD"}, because entries that match
        // after uppercasing collapse into one.
        StringTokenizer stringTokenizer = new StringTokenizer(prefixList, "\r\n");
        TreeSet<String> prefixSet = new TreeSet<String>();
        while (stringTokenizer.hasMoreTokens()) {
            String prefix = stringTokenizer.nextToken().trim();
            if (!prefix.isEmpty()) {
                prefixSet.add(prefix.toUpperCase());
            }
        }
        return prefixSet;
    }

    /**
     * Converts a prefix list into a string suitable for editing in a
     * <code>textarea</code> or displaying in a <code>textarea</code>.
     * Each line contains a prefix. The container <code>prefixSet</code>
     * contains all prefixes uppercased already. So the order of the prefixes
     * in this container is suitable for displaying it in the browser.
     *
     * @param prefixSet The container containing all prefixes
     *
     * @return The resulting string containint the prefix list
     */
    private String convertTreeSetToPrefixList(TreeSet<String> prefixSet) {
        // Line breaks go only between entries, with none at the end. An empty set gives "".
        StringBuilder prefixList = new StringBuilder();
        for (String prefix : prefixSet) {
            if (prefixList.length() > 0) {
                prefixList.append("\r\n");
            }
            prefixList.append(prefix);
        }
        return prefixList.toString();
    }

    /**
     * This method returns the (first) illegal character inside an Job-ID-prefix.
     * A Job-ID-prefix might only contain those character specified by
     * {@link #PREFIX_ALLOWED_CHARS}. This check is performed case insensitive.
     * That is, for example the Job-ID prefix "mixB" is a valid prefix. "a$s" is
     * no valid job id prefix because "$" does not appear inside the
     * {@link #PREFIX_ALLOWED_CHARS} string.
     *
     * @param jobIDPrefix The Job-ID-Prefix
     *
     * @return Returns the illegal character. If no illegal character could be found,
     * <code>-1</code> will be returned.
     */
    private int validateIDPrefix(String jobIDPrefix) {
        // Returns an int so that -1 can mean "none", since char values are never negative. "A$S"
        // returns '$'.
        int failingChar = -1;
        for (int i = 0; i < jobIDPrefix.length(); i++) {
            if (PREFIX_ALLOWED_CHARS.indexOf(jobIDPrefix.charAt(i)) < 0) {
                failingChar = jobIDPrefix.charAt(i);
                break;
            }
        }
        return failingChar;
    }

    /**
     * The single prefix is rendered like a list, so every entry in the set shows up as its own
     * line.
     */
    public String getmSinglePrefix() {
        return convertTreeSetToPrefixList(mSinglePrefix);
    }

    public void setmSinglePrefix(String prefix) {
        mSinglePrefix = convertPrefixListToTreeSet(prefix);
    }

    public String getmPrefixList() {
        return convertTreeSetToPrefixList(mPrefixList);
    }

    public void setmPrefixList(String prefixList) {
        mPrefixList = convertPrefixListToTreeSet(prefixList);
    }

    public JobIDPrefixType getmType() {
        return mType;
    }

    public void setmType(JobIDPrefixType type) {
        this.mType = type;
        // Keeps mTypeText in step with mType.
        mTypeText = this.mType.toString();
    }

    public String getmTypeText() {
        return mTypeText;
    }

    /**
     * Accepts only the toString() of the four types. Any other value, including null, throws
     * IllegalArgumentException.
     */
    public void setmTypeText(String type) {
        mTypeText = type;
        if (JobIDPrefixType.NONE.toString().equals(mTypeText)) {
            setmType(JobIDPrefixType.NONE);
        } else if (JobIDPrefixType.FREE.toString().equals(mTypeText)) {
            setmType(JobIDPrefixType.FREE);
        } else if (JobIDPrefixType.SINGLE.toString().equals(mTypeText)) {
            setmType(JobIDPrefixType.SINGLE);
        } else if (JobIDPrefixType.LIST.toString().equals(mTypeText)) {
            setmType(JobIDPrefixType.LIST);
        } else {
            throw new IllegalArgumentException("The parameter does not represent a valid Job-ID-Prefix-Type");
        }
    }

}
