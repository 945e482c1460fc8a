/*
 * LDAP or Windows Active Directory kind of connection values: host, user, password and an optional
 * Windows domain, whose presence switches to Active Directory. The host becomes a single host:port
 * entry, with a default port added when none is given, and that entry feeds both the display name
 * and the white-list check. verify runs a preview query through the LDAP source, and setters
 * refuse changes once petrified.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.HostAndPortValueException;
import com.mitevik.lui.model.HostPortPair;
import com.mitevik.lui.model.PortNumberException;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.util.Iterator;
import java.util.TreeSet;

import javax.naming.NamingException;

public class DatabaseConnectionValuesLDAP extends DatabaseConnectionSettings.Values {
    private static final long serialVersionUID = -4391025568361213110L;
    @Nullable
    private String mHostName;
    @Nullable
    private String mPassword;
    @Nullable
    private String mUserName;
    /**
     * Null means plain LDAP; any non-null value, even an empty one, marks Active Directory.
     */
    @Nullable
    private String mWindowsDomain;

    public DatabaseConnectionValuesLDAP() {
    }

    /**
     * Field-by-field copy, including the password.
     */
    public DatabaseConnectionValuesLDAP(DatabaseConnectionValuesLDAP in_copy) {
        this.mHostName = in_copy.mHostName;
        this.mUserName = in_copy.mUserName;
        this.mWindowsDomain = in_copy.mWindowsDomain;
        this.mPassword = in_copy.mPassword;
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    @NotNull
    public Iterator<String> getHostAndPortList() {
        // The default port depends on the Windows domain: 389 with one set, 636 without.
        String default_port = isWindowsActiveDirectory() ? "389" : "636";
        try {
            // only parsed to find out whether the host name already carries a port
            new HostPortPair(this.mHostName);
            return new OneElementIterator(this.mHostName);
        } catch (HostAndPortValueException e) {
            return new OneElementIterator(this.mHostName + ':' + default_port);
        } catch (PortNumberException e2) {
            return new OneElementIterator(this.mHostName);
        }
    }

    public void verifyLdapHostWithWhiteList(CacheScope in_scope) throws HostAndPortNotOnUserDatabaseWhiteListException {
        // The scope-specific white list is used first, then the application-wide one when the
        // scope has none.
        TreeSet white_list_of_allowed_hosts_and_ports = (TreeSet) LUIMain.getHubRegistry().get(LUIMain.getHubRegKey(in_scope), HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST);
        if (white_list_of_allowed_hosts_and_ports == null) {
            white_list_of_allowed_hosts_and_ports = (TreeSet) LUIMain.getHubRegistry().get(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST);
        }
        String ldap_host_and_port = getHostAndPortList().next();
        // Accepted if the list holds, ignoring case, either the host:port form or the bare host;
        // with no list at all, every host is rejected. E.g. host "DirHost" without a domain passes
        // against an entry "dirhost:636".
        if (white_list_of_allowed_hosts_and_ports == null || (!Util.containsIgnoreCase(white_list_of_allowed_hosts_and_ports, ldap_host_and_port) && !Util.containsIgnoreCase(white_list_of_allowed_hosts_and_ports, this.mHostName))) {
            throw new HostAndPortNotOnUserDatabaseWhiteListException(ldap_host_and_port);
        }
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    public void verify(DatabaseSource db_source, String sql, CacheScope in_scope) throws InternalServerException, HostAndPortNotOnUserDatabaseWhiteListException, LDAPAuthenticationChecker.ZXLDAPAuthenticationException, NamingException {
        // Fails with ClassCastException unless the source is an LDAP source.
        DatabaseSourceLDAP db_source_ldap = (DatabaseSourceLDAP) db_source;
        // The preview, with fresh empty headers and UTF-8, exercises connection and query; its
        // result is discarded.
        db_source_ldap.createPreview(new ListHeaders(), null, sql, this, "UTF-8", in_scope);
    }

    @Nullable
    public String getHostName() {
        return this.mHostName;
    }

    public void setHostName(String mHostName) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        this.mHostName = mHostName;
    }

    @Nullable
    public String getUserName() {
        return this.mUserName;
    }

    public void setUserName(String mUserName) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        this.mUserName = mUserName;
    }

    @Nullable
    public String getWindowsDomain() {
        return this.mWindowsDomain;
    }

    public void setWindowsDomain(String mWindowsDomain) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        this.mWindowsDomain = mWindowsDomain;
    }

    @Nullable
    public String getPassword() {
        return this.mPassword;
    }

    public void setPassword(String mPassword) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        this.mPassword = mPassword;
    }

    public boolean isWindowsActiveDirectory() {
        return this.mWindowsDomain != null;
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    public String getName() {
        // E.g. user "admin" on host "dirhost" without a domain gives "LDAP:admin(dirhost:636)"
        // when the default port is added.
        return isWindowsActiveDirectory() ? "Windows AD:" + this.mUserName + '(' + getHostAndPortList().next() + ')' : "LDAP:" + this.mUserName + '(' + getHostAndPortList().next() + ')';
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    public boolean isComplete() {
        // Host, user and password must all be non-empty; the Windows domain is optional.
        return this.mHostName != null && !this.mHostName.isEmpty() && this.mUserName != null && !this.mUserName.isEmpty() && this.mPassword != null && !this.mPassword.isEmpty();
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    public boolean equalsIgnorePassword(DatabaseConnectionSettings.Values in_other) {
        return (in_other instanceof DatabaseConnectionValuesLDAP) && Util.areObjectsEqual(this.mHostName, ((DatabaseConnectionValuesLDAP) in_other).mHostName) && Util.areObjectsEqual(this.mUserName, ((DatabaseConnectionValuesLDAP) in_other).mUserName) && Util.areObjectsEqual(this.mWindowsDomain, ((DatabaseConnectionValuesLDAP) in_other).mWindowsDomain);
    }

    public boolean equals(Object in_other) {
        // Compares the same three fields as equalsIgnorePassword, so values that differ only in
        // password are equal.
        return (in_other instanceof DatabaseConnectionValuesLDAP) && Util.areObjectsEqual(((DatabaseConnectionValuesLDAP) in_other).mHostName, this.mHostName) && Util.areObjectsEqual(((DatabaseConnectionValuesLDAP) in_other).mUserName, this.mUserName) && Util.areObjectsEqual(((DatabaseConnectionValuesLDAP) in_other).mWindowsDomain, this.mWindowsDomain);
    }
}
