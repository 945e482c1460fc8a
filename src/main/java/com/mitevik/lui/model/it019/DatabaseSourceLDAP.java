/*
 * Holds the definition of a directory (LDAP) recipient search on top of DatabaseSource: the base
 * entry, the query filter, the query type (subtree or one level) and optional attribute-name
 * patterns, built from an LDAPSource or copied from another instance. Setters record changes in
 * transient flags that setChanged(false) clears. createPreview and both search methods follow one
 * path: check the host against the white list, log in either through Windows Active Directory
 * (GSSAPI inside Subject.doAs) or a standard LDAP login, install a counting progress reporter, and
 * return an iterator over the results. appendLogMessagePart and getDescription look up the
 * connection values in the settings cache to label the connection type.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.struts.SimpleCountingActivityReporter;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.recipients.model.LDAPSearchPreviewIterator;
import com.mitevik.lui.recipients.model.LDAPSearchResultIterator;
import com.mitevik.lui.recipients.model.it019.LDAPQueryType;
import com.mitevik.lui.recipients.model.it019.LDAPSource;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.security.auth.Subject;

/**
 * <code>DatabaseSourceLDAP</code> has functionality to manage directory sources properties.
 * It is based on <code>LDAPSource</code> and
 * serves as a bridge between the <code>LDAPSource</code> and <code>DatabaseSource</code> objects  
 */

public class DatabaseSourceLDAP extends DatabaseSource {

    /**
     * <code>serialVersionUID</code> 
     */
    private static final long serialVersionUID = -4256633976272210451L;

    /**
     * Search base; setBaseEntry stores it trimmed. Together with mQuery it decides isComplete, and
     * it is part of equals.
     */
    private volatile String mBaseEntry;
    /**
     * Transient, so it is not serialized; it is cleared whenever setChanged leaves the object
     * unchanged.
     */
    private transient volatile boolean mBaseEntryChanged; 
    /**
     * Only FULL_SUB_TREE gives a subtree search; any other value makes both preview and search use
     * one-level scope.
     */
    private volatile LDAPQueryType mQueryType;
    /**
     * List of patterns for matching attributes (is <code>null</code> if all attributes should be included) 
     */
    private Vector<String> mPatternsForMatchedAttributes;
    /**
     * Set only when setPatternsForMatchedAttributes actually replaces the pattern list; cleared
     * together with mBaseEntryChanged.
     */
    private transient volatile boolean mPatternsChanged;
    

    /**
     * Base entry and patterns stay null here, so the instance is not complete until a base entry
     * and a query are set.
     */
    public DatabaseSourceLDAP() {
        mQueryType = LDAPQueryType.FULL_SUB_TREE;
    }

    /**
     * The patterns are copied into a new Vector, so later changes to the source's vector do not
     * reach this object; a null list stays null and keeps the "all attributes" meaning.
     */
    public DatabaseSourceLDAP(String databaseConnectionSeqNo, LDAPSource source) {
        super(
            databaseConnectionSeqNo,
            source.getQuery(), 
            source.isJustInTime(),
            source.getExecuteTimestamp()
        );
        mBaseEntry = source.getBaseEntry();
        mQueryType = source.getmQueryType();
        
        final Vector<String> patternsForMatchedAttributes = source.getmPatternsForMatchedAttributes();
        if (patternsForMatchedAttributes != null) {
            mPatternsForMatchedAttributes = new Vector<>();
            mPatternsForMatchedAttributes.addAll(patternsForMatchedAttributes);
        }
    }
    
    /**
     * Copy constructor: after the superclass copy, mQuery is also assigned directly, and the
     * pattern list gets its own Vector holding the same String elements.
     */
    public DatabaseSourceLDAP(DatabaseSourceLDAP databaseSourceLDAP) {
        super(databaseSourceLDAP);
        mBaseEntry = databaseSourceLDAP.mBaseEntry;
        mQuery = databaseSourceLDAP.mQuery;
        mQueryType = databaseSourceLDAP.mQueryType;
        if (databaseSourceLDAP.mPatternsForMatchedAttributes != null) {
            mPatternsForMatchedAttributes = new Vector<>();
            mPatternsForMatchedAttributes.addAll(databaseSourceLDAP.mPatternsForMatchedAttributes);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Equality covers the connection number, base entry, query and just-in-time flag only; two
        // instances that differ only in query type or attribute patterns compare equal.
        return
            obj instanceof DatabaseSourceLDAP
            && Util.areObjectsEqual(((DatabaseSourceLDAP) obj).getDatabaseConnectionSeqNo(), getDatabaseConnectionSeqNo())
            && Util.areObjectsEqual(((DatabaseSourceLDAP) obj).mBaseEntry, mBaseEntry)
            && Util.areObjectsEqual(((DatabaseSourceLDAP) obj).mQuery, mQuery)
            && ((DatabaseSourceLDAP) obj).isJustInTime() == isJustInTime();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setChanged(boolean isChanged) {
        // The sub-flags are cleared based on what isChanged() reports after the superclass call,
        // not on the argument alone.
        super.setChanged(isChanged);
        // A reset to unchanged must also clear the base-entry and pattern flags, or
        // isBaseEntryChanged and isPatternsChanged would report stale edits.
        if (!isChanged()) {
            mPatternsChanged = false;
            mBaseEntryChanged = false;
        }
    }


    /**
     * Returns the current value of <code>mBaseEntry</code>.
     *
     * @return a <code>String</code> value
     */
    public String getBaseEntry() {
        return mBaseEntry;
    }


    /**
     * Sets the current value of <code>mBaseEntry</code>.
     * 
     * @param baseEntry a <code>String</code> value
     * @exception PetrificationException if the module is petrified
     */
    public void setBaseEntry(String baseEntry) {
        // A petrified instance rejects the call before anything is compared or changed.
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        
        // Null is ignored, and the comparison uses the trimmed value: with "ou=people" stored,
        // passing " ou=people " changes nothing and raises no flags.
        if (
            baseEntry != null 
            && !baseEntry.trim().equals(mBaseEntry)) {
            mBaseEntry = baseEntry.trim();
            setChanged(true);
            mBaseEntryChanged = true;
        }
    }


    /**
     * @return <code>mBaseEntryChanged</code>: whether the base entry has been changed
     */
    public boolean isBaseEntryChanged() {
        return mBaseEntryChanged;
    }


    /**
     * Sets patterns for matching attributes
     * 
     * @param patterns patterns as a string with comma separated pattern names
     */
    public void setPatternsForMatchedAttributes(String patterns) {
        // The input goes through a TreeSet, so the patterns come out sorted and any exact
        // duplicates are gone before each one is trimmed.
        final TreeSet<String> patternsSet = Util.separatedListToTreeSet(patterns, ",", true);
        Vector<String> patternsVector = new Vector<>();
        if (patternsSet != null) {
            for (String pattern : patternsSet) {
                patternsVector.add(pattern.trim());
            }
        }
        // An empty result is stored as null, the same value that means "include all attributes",
        // so clearing the field restores that default.
        if (patternsVector.isEmpty()) {
            patternsVector = null;
        }
        
        // Flags are raised only when the new list differs from the stored one, so setting the same
        // patterns again leaves the object unchanged.
        if (!Util.areObjectsEqual(mPatternsForMatchedAttributes, patternsVector)) {
            mPatternsForMatchedAttributes = patternsVector;
            setChanged(true);
            mPatternsChanged = true;
        }
    }

    /**
     * @return patterns for matching attributes as a string with comma separated pattern names
     */
    public String getPatternsForMatchedAttributes() {
        // Joins the patterns with ", "; a null list gives "", which
        // setPatternsForMatchedAttributes turns back into null, so the two methods round-trip.
        if (mPatternsForMatchedAttributes != null) {
            final StringBuilder result = new StringBuilder();
            for (String pattern : mPatternsForMatchedAttributes) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(pattern);
            }
            return result.toString();
        } else {
            return "";
        }
    }


    /**
     * @return <code>true</code> if the patterns definition is changed
     */
    public boolean isPatternsChanged() {
        return mPatternsChanged;
    }


    @Override
    public boolean isComplete(CacheScope scope) {
        // Only mQuery and mBaseEntry decide completeness; both must be non-null and non-empty. For
        // example, query "(cn=*)" with base entry "" is incomplete.
        return 
            mQuery != null
            &&
            !mQuery.isEmpty()
            &&
            mBaseEntry != null
            &&
            !mBaseEntry.isEmpty();
    }

    @Override
    public boolean isHostedObjectSource() {
        return false;
    }

    /**
     * Creates a preview of at most 10 rows of the directory search results.
     * Returns <code>null</code> if the search finds nothing.
     */
    @Override
    public Vector<VectorBean<String>> createPreview(final ListHeaders headerFields, ProgressReporter reporter, String queryString, DatabaseConnectionSettings.Values values, String contactListID, CacheScope scope) throws LDAPAuthenticationChecker.ZXLDAPAuthenticationException, InternalServerException, NamingException, HostAndPortNotOnUserDatabaseWhiteListException {
        // The reporter and values are cast to the LDAP-specific types, so callers must pass a
        // ProgressReporterContainer and DatabaseConnectionValuesLDAP; here queryString is the
        // filter that is run.
        final LDAPSearchPreviewIterator it = createPreviewIterator(
            (ProgressReporterContainer) reporter, 
            queryString,
            (DatabaseConnectionValuesLDAP) values,
            scope
        );
        
        Vector<VectorBean<String>> result = null;
        try {
            final Vector<TreeMap<String, String>> allRows = new Vector<TreeMap<String, String>>();
            // Every row the preview iterator yields is read before the 10-row limit applies, so
            // the iterator has seen all attributes by the time the header is built.
            while (it.hasNext()) {
                allRows.add(it.next());
            }
            // With no rows the method returns null before touching headerFields, which keeps their
            // earlier state.
            if(allRows.isEmpty()) {
                return null;
            }
            // The header is built from the sorted attribute names the iterator collected while
            // reading the preview rows.
            final PetrifiableVector<String> treeSet = new PetrifiableVector<String>(String.class);
            treeSet.addAll(it.getAllSortedAttributesInPreview());
            headerFields.initializeHeaderFields(treeSet, scope);
            
            result = new Vector<VectorBean<String>>();
            for (TreeMap<String, String> recipientTree : allRows) {
                final VectorBean<String> recipientVector = new VectorBean<>();
                // Each row follows the header order; a missing attribute becomes "". Example:
                // header [cn, mail] and row {cn=Ann} give ["Ann", ""].
                for (String header : headerFields.getHeaderFields().getOriginalFieldNames()) {
                    final String s = recipientTree.get(header);
                    recipientVector.add(s != null ? s : "");
                }
                result.add(recipientVector);
                // Stops after ten converted rows; the rest of allRows is dropped.
                if (result.size() == 10) {
                    break;
                }
            }
        } catch (ExceptionAwareIterator.IteratorException e) {
            // The iterator wraps directory errors, so the wrapped cause is rethrown to callers as
            // a NamingException.
            throw (NamingException) e.getCause();
        }
        
        return result;
    }
    
    /**
     * Logs in to the directory and creates an iterator over the preview search results.
     */
    private LDAPSearchPreviewIterator createPreviewIterator(final ProgressReporterContainer reporter, final String queryType, final DatabaseConnectionValuesLDAP values, CacheScope scope) throws InternalServerException, LDAPAuthenticationChecker.ZXLDAPAuthenticationException, NamingException, HostAndPortNotOnUserDatabaseWhiteListException {
        //compose the search controls
        final SearchControls sc = new SearchControls();
        // Same scope rule as in search: FULL_SUB_TREE gives SUBTREE_SCOPE, anything else gives
        // ONELEVEL_SCOPE.
        sc.setSearchScope(
            mQueryType == LDAPQueryType.FULL_SUB_TREE 
            ? SearchControls.SUBTREE_SCOPE 
            : SearchControls.ONELEVEL_SCOPE
        );
        // The white-list check comes before any login, so a host that is not allowed is never
        // contacted.
        values.verifyLdapHostWithWhiteList(scope);
        //compose the LDAP authentication checker
        final LDAPAuthenticationChecker checker =
            new LDAPAuthenticationChecker(
                values.getHostName(),
                values.getWindowsDomain(),
                values.getUserName()
            );

        //check whether this is the windows active directory
        if (values.isWindowsActiveDirectory()) { //LDAP iterator in private action
            // Windows login yields a JAAS Subject carrying the credentials that the GSSAPI bind
            // inside the action needs.
            final Subject subject =
                checker.performWindowsADLogin(
                    values.getPassword(),
                    LUIMain.sLogger
                );
            
            // The action runs under Subject.doAs, so the LDAP context it creates authenticates
            // with the subject's credentials instead of a password.
            final PrivilegedExceptionAction<LDAPSearchPreviewIterator> action =
                () -> {
                    final Hashtable<String, String> env = new Hashtable<String, String>();
                    // JNDI environment: the JDK LDAP provider, the configured host with no
                    // explicit port, and GSSAPI as the authentication mechanism.
                    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                    env.put(Context.PROVIDER_URL, "ldap://" + values.getHostName());
                    env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");

                    final InitialLdapContext ildc = new InitialLdapContext(env, null);
                    // With a reporter, a counting reporter replaces the container's current one
                    // before finish() is called; the iterator gets the local reporter so it can
                    // count rows as they are read.
                    SimpleCountingActivityReporter localReporter = null;
                    if (reporter != null) {
                        localReporter = new SimpleCountingActivityReporter(
                            "progress.msg.readingRecipientsFromDB",
                            "progress.msg.rows",
                            false
                        );
                        reporter.replaceProgressReporter(localReporter);
                        reporter.finish();
                    }
                    return new LDAPSearchPreviewIterator(
                        ildc,
                        mBaseEntry,
                        queryType,
                        sc,
                        localReporter,
                        mPatternsForMatchedAttributes
                    );
                };
       
             // Subject.doAs wraps checked exceptions from the action; directory errors are
             // unwrapped and rethrown as NamingException, and any other error becomes an
             // InternalServerException.
             try {
                return Subject.doAs(subject, action);
            } catch (PrivilegedActionException e) {
                if (e.getException() instanceof NamingException) {
                    throw (NamingException) e.getException();
                }
                else {
                    throw new InternalServerException("Unable to perform Windows Active Directory query", e.getException());
                }
            }
        }
        else {//not a Windows AD case
            // Standard LDAP binds with the user name and password through the checker; an
            // IOException from the login is reported as an InternalServerException.
            try {
                //perform LDAP login
                final InitialLdapContext ildc =
                    checker.performStandardLdapLogin(
                        values.getPassword(),
                        LUIMain.sLogger
                    );
                
                //and return search iterator
                SimpleCountingActivityReporter localReporter = null;
                if (reporter != null) {
                    localReporter = new SimpleCountingActivityReporter(
                        "progress.msg.readingRecipientsFromDB",
                        "progress.msg.rows",
                        false
                    );
                    reporter.replaceProgressReporter(localReporter);
                    reporter.finish();
                }
                return 
                    new LDAPSearchPreviewIterator(
                        ildc, 
                        mBaseEntry, 
                        queryType,
                        sc,
                        localReporter,
                        mPatternsForMatchedAttributes
                    );
            }
            catch(IOException e) {
                throw new InternalServerException("Unable to perform LDAP preview query", e);
            }
        }
    }
    
    /**
     * Runs the search with the stored query mQuery; the overload below does the work.
     */
    public LDAPSearchResultIterator search(
        final ListHeaders headerFields,
        ProgressReporterContainer reporter, 
        final DatabaseConnectionValuesLDAP values,
        CacheScope scope
    ) throws InternalServerException, LDAPAuthenticationChecker.ZXLDAPAuthenticationException, NamingException, HostAndPortNotOnUserDatabaseWhiteListException {
        return 
            search(
                headerFields, 
                mQuery, 
                reporter, 
                values,
                scope
            );
    }
    
    /**
     * Follows the same path as createPreviewIterator but returns an LDAPSearchResultIterator that
     * is given the header fields instead of the attribute patterns.
     */
    public LDAPSearchResultIterator search(
        final ListHeaders headerFields,
        String queryType, 
        ProgressReporterContainer reporter, 
        final DatabaseConnectionValuesLDAP values,
        CacheScope scope
    ) throws InternalServerException, LDAPAuthenticationChecker.ZXLDAPAuthenticationException, NamingException, HostAndPortNotOnUserDatabaseWhiteListException {
        //compose the search controls
        final SearchControls sc = new SearchControls();
        // Scope is taken from mQueryType on every call, so changing the query type affects the
        // next search without rebuilding anything else.
        sc.setSearchScope(
            mQueryType == LDAPQueryType.FULL_SUB_TREE 
            ? SearchControls.SUBTREE_SCOPE 
            : SearchControls.ONELEVEL_SCOPE
        );

        // Throws before any connection if the host is not on the white list for this scope.
        values.verifyLdapHostWithWhiteList(scope);
        
        //compose the LDAP authentication checker
        final LDAPAuthenticationChecker checker =
            new LDAPAuthenticationChecker(
                values.getHostName(),
                values.getWindowsDomain(),
                values.getUserName()
            );
        
        //check whether this is the windows active directory
        if (values.isWindowsActiveDirectory()) { //LDAP iterator in private action
            final Subject subject =
                checker.performWindowsADLogin(
                    values.getPassword(),
                    LUIMain.sLogger
                );
            
            // The context must be created inside the privileged action; created outside it, the
            // GSSAPI bind would not see the subject's credentials.
            final PrivilegedExceptionAction<LDAPSearchResultIterator> action =
                () -> {
                    final Hashtable<String, String> env = new Hashtable<String, String>();
                    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                    env.put(Context.PROVIDER_URL, "ldap://" + values.getHostName());
                    env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
                    final InitialLdapContext ildc = new InitialLdapContext(env, null);

                    // Same reporter swap as in the preview: the container gets the counting
                    // reporter and is finished, and the iterator reports row progress through it.
                    SimpleCountingActivityReporter localReporter = null;
                    if (reporter != null) {
                        localReporter = new SimpleCountingActivityReporter(
                            "progress.msg.readingRecipientsFromDB",
                            "progress.msg.rows",
                            false
                        );
                        reporter.replaceProgressReporter(localReporter);
                        reporter.finish();
                    }
                    
                    return
                        new LDAPSearchResultIterator(
                            ildc,
                            mBaseEntry,
                            queryType,
                            sc,
                            headerFields,
                            localReporter
                        );
                };
            
            // A NamingException keeps its type for callers; other failures inside the action are
            // wrapped with the Active Directory message.
            try {
                return Subject.doAs(subject, action);
            } catch (PrivilegedActionException e) {
                if (e.getException() instanceof NamingException) {
                    throw (NamingException) e.getException();
                }
                else {
                    throw new InternalServerException("Unable to perform Windows Active Directory query", e.getException());
                }
            }
        }
        else {//not a Windows AD case
            // Non-AD path: the checker returns a bound context directly, so no privileged action
            // is needed.
            try {
                //perform LDAP login
                final InitialLdapContext ildc =
                    checker.performStandardLdapLogin(
                        values.getPassword(),
                        LUIMain.sLogger
                    );

                //and return search iterator            
                SimpleCountingActivityReporter localReporter = null;
                if (reporter != null) {
                    localReporter = new SimpleCountingActivityReporter(
                        "progress.msg.readingRecipientsFromDB",
                        "progress.msg.rows",
                        false
                    );
                    reporter.replaceProgressReporter(localReporter);
                    reporter.finish();
                }
                return 
                    new LDAPSearchResultIterator(
                        ildc, 
                        mBaseEntry, 
                        queryType,
                        sc,
                        headerFields,
                        localReporter
                    );
            }
            catch(IOException e) {
                throw new InternalServerException("Unable to perform LDAP search", e);
            }
        }
    }

    /**
     * Builds a text like standardLDAP(ou=people), query((cn=*)), type(...), justInTime(false),
     * with the prefix chosen from the current connection settings.
     */
    @Override
    public StringBuilder appendLogMessagePart(@NotNull StringBuilder builder, @NotNull CacheScope scope) {
        DatabaseConnectionSettings.Values connectionValues = null;
        // A failed lookup is swallowed and leaves connectionValues null, which is then reported as
        // a deleted connection.
        try {
            connectionValues = 
                LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(
                    scope,
                    getDatabaseConnectionSeqNo()
                );
        }
        catch(InternalServerException ex) {
            //ignore this exception
        }
        
        // Both a missing connection and one that is not an LDAP connection end up in the "(DELETED
        // CONNECTION)" branch; query, type and justInTime are appended either way.
        if(connectionValues instanceof DatabaseConnectionValuesLDAP) {
            if(((DatabaseConnectionValuesLDAP) connectionValues).isWindowsActiveDirectory()) {
                builder.append("windowsActiveDirectory(").append(mBaseEntry).append(')');
            }
            else {
                builder.append("standardLDAP(").append(mBaseEntry).append(')');
            }
        }
        else {
            builder.append("(DELETED CONNECTION)");
        }
        builder.append(", query(").append(mQuery).append(')');
        builder.append(", type(").append(mQueryType).append(')');
        builder.append(", justInTime(").append(isJustInTime()).append(')');
        
        return builder;
    }
    
    /**
     * Returns the description of the object to be used in the user interface.
     * Description also depends on the connection settings.
     * 
     * @param scope
     * @param bundle
     * @return
     */
    public String getDescription(@NotNull CacheScope scope, @NotNull ResourceBundle bundle) {
        // As in appendLogMessagePart, a lookup failure leaves values null and the description
        // falls back to the deleted-connection text.
        DatabaseConnectionSettings.Values values = null;
        try {
            values = 
                LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(
                    scope,
                    getDatabaseConnectionSeqNo()
                );
        }
        catch(InternalServerException ex) {
            //ignore this exception
        }
        
        final StringBuilder sb = new StringBuilder();
        
        // The pattern binding gives the LDAP connection values without a separate cast; a null or
        // non-LDAP value does not match.
        if(values instanceof DatabaseConnectionValuesLDAP connectionValues) {
            final boolean activeDirectory = connectionValues.isWindowsActiveDirectory();
            
            // The connection type label comes from the bundle key chosen by the Active Directory
            // flag.
            sb.append(
                bundle.getString(
                    activeDirectory
                    ?
                    "recipients.msg.windowsActiveDirectory"
                    :
                    "recipients.msg.standardLDAP"
                )
            );
            
            // The host is labelled as a domain controller for Active Directory and as an LDAP host
            // otherwise.
            sb.append(
                ", " + 
                Util.format(
                    bundle,
                    (
                        activeDirectory
                        ?
                        "recipients.msg.windowsDomainController"
                        :
                        "recipients.msg.ldapHost"
                    ),
                    new Object[] {connectionValues.getHostName()}
                )
            );
            
            // For Active Directory, "@" and the Windows domain are appended after the formatted
            // user text, giving a user@domain form; standard LDAP shows the authentication
            // principal instead.
            if(activeDirectory) {
                sb.append(
                    ", " + 
                    Util.format(
                        bundle,
                        "recipients.msg.windowsUser",
                        new Object[] {connectionValues.getUserName()}
                    )
                ).append('@').append(connectionValues.getWindowsDomain());    
            }
            else {
                sb.append(
                    ", " +
                    Util.format(
                        bundle,
                        "recipients.msg.ldapAuthenticationPrincipal",
                        new Object[] {connectionValues.getUserName()}
                    )
                );
            }
        }
        else {
            sb.append(
                bundle.getString("recipients.msg.directoryConnectionDeleted")
            );
        }
        
        // Base DN and query are appended in every case, even when the connection is missing.
        sb.append(
            ", " +
            Util.format(
                bundle,
                "recipients.msg.ldapSearchBaseDN",
                new Object[] {mBaseEntry}
            )
        );
        
        sb.append(
            ", " +
            Util.format(
                bundle,
                "recipients.msg.ldapSearch",
                new Object[] {mQuery}
            )
        );
        
        return sb.toString();
    }
}
