package com.mitevik.lib.acme;

import com.mitevik.lib.util.Util;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Stores information about an SSL certificate that can be used to issue an SSL certificate from an ACME provider.
 * <p>
 * There are fields for all Distinguished Name information required by the certificate.
 */
public class ZCertificateInfo implements Serializable {
    /**
     * Keep this value fixed so previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = -2607203781367256609L;

    /**
     * Alias if certificate is installed in key store.
     */
    public final String mAlias;

    /**
     * DN: CN Host name for which certificate has been issued.
     */
    public final String mMainHostName;

    /**
     * Additional host names to include in the certificate.
     */
    public final List<String> mAdditionalHostNames;

    /**
     * DN: OU Organizational unit.
     */
    public final String mOrganizationalUnit;

    /**
     * DN: O Organization.
     */
    public final String mOrganization;

    /**
     * DN: L City.
     */
    public final String mCity;

    /**
     * DN: ST State.
     */
    public final String mState;

    /**
     * DN: C Country code.
     */
    public final String mCountry;

    // constants
    public static final int CERTIFICATE_ALIAS_LENGTH = 20;

    public ZCertificateInfo(
            String alias, String mainHostName, List<String> additionalHostNames, String organizationalUnit, String organization, String city, String state, String country) {
        mAlias = alias;
        mMainHostName = mainHostName;
        // This is an unmodifiable view of the caller's list, so later changes to that list show
        // through. A null list stays null.
        mAdditionalHostNames = additionalHostNames == null ? null : Collections.unmodifiableList(additionalHostNames);
        mOrganizationalUnit = organizationalUnit;
        mOrganization = organization;
        mCity = city;
        mState = state;
        mCountry = country;
    }

    /**
     * Returns a copy of this certificate info with a new temporary alias.
     */
    public ZCertificateInfo getCopyWithTempAlias() {
        // The alias is a new random alias with "-temp" appended; every other field is shared with
        // this instance.
        return new ZCertificateInfo(
                getNewAlias() + "-temp",
                mMainHostName, mAdditionalHostNames, mOrganizationalUnit, mOrganization, mCity, mState, mCountry);
    }

    /**
     * Returns an array of all domains included in the certificate, including the main domain and all additional domains.
     */
    public String[] getDomainsAsArray() {
        // The main host is always at index 0, so the array has at least one entry even with a null
        // list. Two additional hosts give length 3.
        String[] retVal = new String[1 + (mAdditionalHostNames == null ? 0 : mAdditionalHostNames.size())];
        retVal[0] = mMainHostName;
        if (mAdditionalHostNames != null) {
            for (int i = 0; i < mAdditionalHostNames.size(); i++) {
                retVal[1 + i] = mAdditionalHostNames.get(i);
            }
        }
        return retVal;
    }

    /**
     * Returns a new random certificate alias.
     */
    public static String getNewAlias() {
        // Uppercased, so the alias never contains lowercase letters.
        return Util.createRandomPassword(CERTIFICATE_ALIAS_LENGTH).toUpperCase();
    }

}
