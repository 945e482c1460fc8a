/*
 * Holds the settings of one directory-based recipient source: host, credentials, search base,
 * filter, scope, matched-attribute patterns and a just-in-time flag. Each setter refuses edits
 * once the bean is petrified and raises the general and, for some fields, a field-specific changed
 * flag only when the value really differs. createPreview and search both log in either through a
 * Windows Active Directory Kerberos subject, with the JNDI context built inside Subject.doAs, or
 * through a plain LDAP bind, and hand the context to an iterator. createPreview then reads every
 * entry, lets the list headers be built from all attributes seen, and returns at most ten rows in
 * header order.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.struts.SimpleCountingActivityReporter;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.LDAPSearchPreviewIterator;
import com.mitevik.lui.recipients.model.LDAPSearchResultIterator;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Hashtable;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.security.auth.Subject;

@Deprecated
public class LDAPSource extends PetrifiableModelBean implements ChangeAware, RecipientsSource {

    private static final long serialVersionUID = -4256633976272210451L;

    /**
     * General dirty flag, raised by every setter that stores a different value; clearing it
     * through setChanged(false) also clears the three field-specific flags below.
     */
    private volatile boolean mChanged;

    private volatile String mHostName;
    private volatile String mAuthenticationPrincipal;
    private volatile String mPassword;
    private volatile boolean mWindowsActiveDirectory;
    private volatile String mBaseEntry;
    /**
     * Transient, so it is not serialized and reads false again after deserialization, as do the
     * other transient change flags.
     */
    private transient volatile boolean mBaseEntryChanged;
    /**
     * Starts as the empty string and setQuery only ever stores a non-null trimmed value, which
     * lets equals call mQuery.equals and isComplete treat the empty string as "no query".
     */
    private volatile String mQuery = "";
    /**
     * FULL_SUB_TREE becomes SUBTREE_SCOPE in the search controls; any other value becomes
     * ONELEVEL_SCOPE.
     */
    private volatile LDAPQueryType mQueryType = LDAPQueryType.FULL_SUB_TREE;
    private volatile boolean mJustInTime;

    private volatile Date mExecuteTimestamp;

    private transient volatile boolean mQueryChanged;
    /**
     * Null rather than empty when there are no patterns, so that an unset list and a blank input
     * compare as equal.
     */
    private Vector<String> mPatternsForMatchedAttributes;
    private transient volatile boolean mPatternsChanged;

    public LDAPSource()
    {
    }

    /**
     * Copies every setting, and copies the pattern list into a new Vector so that later pattern
     * changes on either object leave the other alone; the change flags are not copied and start
     * false, and the timestamp is the same Date object.
     */
    public LDAPSource(final LDAPSource sourceToCopy)
    {
        mAuthenticationPrincipal = sourceToCopy.mAuthenticationPrincipal;
        mPassword = sourceToCopy.mPassword;
        mHostName = sourceToCopy.mHostName;
        mBaseEntry = sourceToCopy.mBaseEntry;
        mQuery = sourceToCopy.mQuery;
        mQueryType = sourceToCopy.mQueryType;
        mJustInTime = sourceToCopy.mJustInTime;
        mWindowsActiveDirectory = sourceToCopy.mWindowsActiveDirectory;
        mExecuteTimestamp = sourceToCopy.mExecuteTimestamp;

        if (sourceToCopy.mPatternsForMatchedAttributes != null)
        {
            mPatternsForMatchedAttributes = new Vector<String>();
            mPatternsForMatchedAttributes.addAll(sourceToCopy.mPatternsForMatchedAttributes);
        }
    }

    @Override
    public boolean equals(final Object obj)
    {
        // A null argument also fails instanceof and returns false; query type, Active Directory
        // flag, patterns and timestamp are not compared.
        if (!(obj instanceof LDAPSource))
        {
            return false;
        }

        final LDAPSource other = (LDAPSource)obj;

        // mQuery is compared without a null check because it is never null on either side.
        return Objects.equals(other.mHostName, mHostName)
            && Objects.equals(other.mAuthenticationPrincipal, mAuthenticationPrincipal)
            && Objects.equals(other.mPassword, mPassword)
            && Objects.equals(other.mBaseEntry, mBaseEntry)
            && other.mQuery.equals(mQuery)
            && other.isJustInTime() == isJustInTime();
    }

    public boolean isChanged()
    {
        return mChanged;
    }

    /**
     * Setting true leaves the field-specific flags as they are; only setting false resets them, so
     * callers clear all tracking at once after saving.
     */
    @Override
    public void setChanged(final boolean changed)
    {
        mChanged = changed;

        if (!mChanged)
        {
            mQueryChanged = false;
            mPatternsChanged = false;
            mBaseEntryChanged = false;
        }
    }

    @Override
    public boolean isJustInTime()
    {
        return mJustInTime;
    }

    public void setJustInTime(final boolean justInTime)
    {
        // Every setter except the pattern and timestamp setters starts with this check, so a
        // petrified bean rejects edits with PetrificationException.
        if (ismPetrified())
        {
            throw new PetrificationException();
        }

        // Only a real change raises the dirty flag, so repeated form submissions of the same value
        // leave the bean clean.
        if (justInTime != mJustInTime)
        {
            mJustInTime = justInTime;
            setChanged(true);
        }
    }

    public String getHostName()
    {
        return mHostName;
    }

    public void setHostName(final String hostName)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }

        // don't back out when user deletes value
        if (hostName != null && !hostName.equals(mHostName))
        {
            // The comparison uses the untrimmed input, so passing " host" while "host" is stored
            // counts as a change and raises the flag even though the stored value ends up the
            // same.
            mHostName = hostName.trim();
            setChanged(true);
        }
    }

    public String getAuthenticationPrincipal()
    {
        return mAuthenticationPrincipal;
    }

    public void setAuthenticationPrincipal(final String authenticationPrincipal)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }

        // don't back out when user deletes value
        if (authenticationPrincipal != null && !authenticationPrincipal.equals(mAuthenticationPrincipal))
        {
            mAuthenticationPrincipal = authenticationPrincipal.trim();
            setChanged(true);
        }
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(final String password)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }

        // don't back out when user deletes value
        if (password != null && !password.equals(mPassword))
        {
            // Unlike the other text settings, the password is stored exactly as given, without
            // trimming.
            mPassword = password;
            setChanged(true);
        }
    }

    public String getBaseEntry()
    {
        return mBaseEntry;
    }

    public void setBaseEntry(final String baseEntry)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }

        // don't back out when user deletes value
        if (baseEntry != null && !baseEntry.equals(mBaseEntry))
        {
            mBaseEntry = baseEntry.trim();
            setChanged(true);
            // Raised in addition to the general flag so callers can tell that specifically the
            // search base moved.
            mBaseEntryChanged = true;
        }
    }

    public boolean isBaseEntryChanged()
    {
        return mBaseEntryChanged;
    }

    public String getQuery()
    {
        return mQuery;
    }

    public void setQuery(final String query)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }

        // don't back out when user deletes value
        if (query != null && !query.equals(mQuery))
        {
            mQuery = query.trim();
            setChanged(true);
            // Raised alongside the general flag; it is cleared only by setChanged(false).
            mQueryChanged = true;
        }
    }

    public boolean isQueryChanged()
    {
        return mQueryChanged;
    }

    public boolean isWindowsActiveDirectory()
    {
        return mWindowsActiveDirectory;
    }

    /**
     * Returns {@code false}: an LDAP source is never a hosted object source.
     */
    @Override
    public boolean isHostedObjectSource()
    {
        return false;
    }

    public void setWindowsActiveDirectory(final boolean windowsActiveDirectory)
    {
        if (ismPetrified())
        {
            throw new PetrificationException();
        }

        if (windowsActiveDirectory != mWindowsActiveDirectory)
        {
            mWindowsActiveDirectory = windowsActiveDirectory;
            setChanged(true);
        }
    }

    /**
     * This is the setter that will be used whenever the user sets a new value
     * for the patterns.  It defers the actual setting of the member
     * until we know we have a change.
     */
    public void setPatternsForMatchedAttributes(final String patterns)
    {
        // The input is split on commas into a TreeSet, so duplicates among the split items are
        // dropped and the order follows the set's sorting; each item is then trimmed.
        final TreeSet<String> tempPatterns = Util.separatedListToTreeSet(patterns, ",", true);
        Vector<String> newPatterns = new Vector<String>();

        if (tempPatterns != null)
        {
            for (final String pattern : tempPatterns)
            {
                newPatterns.add(pattern.trim());
            }
        }

        // Normalising an empty result to null keeps a single form for "no patterns", so clearing
        // an already-unset list is not reported as a change.
        if (newPatterns.isEmpty())
        {
            newPatterns = null;
        }

        // Only a differing list replaces the stored one and raises both the general and the
        // pattern flag.
        if (!Util.areObjectsEqual(mPatternsForMatchedAttributes, newPatterns))
        {
            mPatternsForMatchedAttributes = newPatterns;
            setChanged(true);
            mPatternsChanged = true;
        }
    }

    public LDAPQueryType getmQueryType()
    {
        return mQueryType;
    }

    public Vector<String> getmPatternsForMatchedAttributes()
    {
        return mPatternsForMatchedAttributes;
    }

    /**
     * Joins the stored patterns with ", ", e.g. ["cn", "mail"] gives "cn, mail"; a null list gives
     * the empty string, which fed back to the setter yields null again.
     */
    public String getPatternsForMatchedAttributes()
    {
        final StringBuilder sb = new StringBuilder();

        if (mPatternsForMatchedAttributes != null)
        {
            for (final String pattern : mPatternsForMatchedAttributes)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }

                sb.append(pattern);
            }
        }

        return sb.toString();
    }

    public boolean isPatternsChanged()
    {
        return mPatternsChanged;
    }

    public Date getExecuteTimestamp()
    {
        return mExecuteTimestamp;
    }

    public void setExecuteTimestamp(final Date executeTimestamp)
    {
        // Compares references, so passing a new Date for the same instant still counts as a
        // change; there is no petrification check here.
        if (executeTimestamp != mExecuteTimestamp)
        {
            mExecuteTimestamp = executeTimestamp;
            setChanged(true);
        }
    }

    @Override
    public boolean isComplete(final CacheScope cacheScope)
    {
        // Only the filter and the search base have to be non-empty; the cache scope, host and
        // credentials are not consulted.
        return mQuery != null && !mQuery.isEmpty() && mBaseEntry != null && !mBaseEntry.isEmpty();
    }

    /**
     * Returns null when the search yields no entries at all, otherwise up to ten rows of string
     * cells whose columns match the header fields initialised from the preview.
     */
    public Vector<Vector<String>> createPreview(final ListHeaders listHeaders,
        final ProgressReporterContainer container,
        final String preferredLDAPAttrsList,
        final CacheScope cacheScope)
        throws LDAPAuthenticationChecker.ZXLDAPAuthenticationException, InternalServerException, NamingException
    {
        final LDAPSearchPreviewIterator iterator = createPreviewIterator(container, preferredLDAPAttrsList);
        final Vector<Vector<String>> result = new Vector<Vector<String>>();

        try
        {
            final Vector<TreeMap<String, String>> maps = new Vector<TreeMap<String, String>>();

            // Every entry is read before any row is built, because the header fields depend on all
            // attributes seen across all entries, not just the first ten.
            while (iterator.hasNext())
            {
                maps.add(iterator.next());
            }

            if (maps.isEmpty())
            {
                return null;
            }

            final PetrifiableVector<String> allAttrs = new PetrifiableVector<String>(String.class);
            // Called after the iterator is exhausted so the attribute list covers every entry
            // read.
            allAttrs.addAll(iterator.getAllSortedAttributesInPreview());

            listHeaders.initializeHeaderFields(allAttrs, cacheScope);

            for (final TreeMap<String, String> map : maps)
            {
                final Vector<String> line = new Vector<String>();

                // Column order comes from the header fields, so each row lines up with the
                // headers; an attribute an entry lacks becomes an empty cell.
                for (final String column : listHeaders.getHeaderFields().getOriginalFieldNames())
                {
                    String value = map.get(column);
                    if (value == null)
                    {
                        value = "";
                    }

                    line.add(value);
                }

                result.add(line);

                // the preview shows at most 10 rows
                if (result.size() == 10)
                {
                    break;
                }
            }
        }
        catch (ExceptionAwareIterator.IteratorException e)
        {
            // The iterator wraps failures during hasNext or next; the wrapped cause is rethrown as
            // a NamingException so callers get the same type as a failed login or search setup.
            throw (NamingException)e.getCause();
        }

        return result;
    }

    /**
     * Opens a connection with the stored settings and returns an iterator over the matching
     * entries, restricted by the matched-attribute patterns.
     */
    private LDAPSearchPreviewIterator createPreviewIterator(final ProgressReporterContainer container,
        final String preferredLDAPAttrsList)
        throws InternalServerException, LDAPAuthenticationChecker.ZXLDAPAuthenticationException, NamingException
    {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(mQueryType == LDAPQueryType.FULL_SUB_TREE ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);

        if (mWindowsActiveDirectory)
        {
            final Subject subject = new LDAPAuthenticationChecker(mHostName,
                mAuthenticationPrincipal.substring(mAuthenticationPrincipal.indexOf('@') + 1),
                mAuthenticationPrincipal).performWindowsADLogin(mPassword, LUIMain.sLogger);
            // Built as an action so the context is created while running as the logged-in subject,
            // letting GSSAPI use that subject's Kerberos credentials instead of a password.
            PrivilegedExceptionAction<LDAPSearchPreviewIterator> privilegedExceptionAction = () ->
            {
                final Hashtable<String, String> env = new Hashtable<>();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                // The URL holds only the host name, so the default LDAP port applies unless the
                // host setting carries one.
                env.put(Context.PROVIDER_URL, "ldap://" + mHostName);
                env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");

                InitialLdapContext ctx = new InitialLdapContext(env, null);

                SimpleCountingActivityReporter reporter = null;

                if (container != null)
                {
                    // The reporter is put into the container before the iterator exists and is
                    // passed to it, so rows read during iteration are counted against the
                    // container's current reporter.
                    reporter = new SimpleCountingActivityReporter(
                        "progress.msg.readingRecipientsFromDB",
                        "progress.msg.rows",
                        false);

                    container.replaceProgressReporter(reporter);
                    container.finish();
                }

                return new LDAPSearchPreviewIterator(ctx, mBaseEntry, mQuery, searchControls, reporter, mPatternsForMatchedAttributes);
            };

            try
            {
                // Subject.doAs wraps any checked exception thrown by the action in a
                // PrivilegedActionException.
                return Subject.doAs(subject, privilegedExceptionAction);
            }
            catch (PrivilegedActionException pae)
            {
                // A NamingException is unwrapped so callers see the same exception type as on the
                // standard path; anything else becomes an InternalServerException.
                if (pae.getException() instanceof NamingException)
                {
                    throw (NamingException)pae.getException();
                }
                throw new InternalServerException("Unable to perform Windows Active Directory query", pae.getException());
            }
        }

        // The standard path passes no domain and binds with the principal and password directly.
        LDAPAuthenticationChecker checker =
            new LDAPAuthenticationChecker(mHostName, null, mAuthenticationPrincipal);
        try
        {
            InitialLdapContext ctx = checker.performStandardLdapLogin(mPassword, LUIMain.sLogger);

            SimpleCountingActivityReporter reporter = null;

            if (container != null)
            {
                reporter = new SimpleCountingActivityReporter("progress.msg.readingRecipientsFromDB",
                    "progress.msg.rows",
                    false);

                container.replaceProgressReporter(reporter);
                container.finish();
            }

            return new LDAPSearchPreviewIterator(ctx, mBaseEntry, mQuery, searchControls, reporter, mPatternsForMatchedAttributes);
        }
        catch (IOException exc)
        {
            // I/O failures during the bind are reported as server errors; naming and
            // authentication exceptions propagate unchanged.
            throw new InternalServerException("Unable to perform LDAP preview query", exc);
        }
    }

    /**
     * Follows the same login and reporter steps as createPreviewIterator but returns an iterator
     * that maps entries through the given list headers and does not apply the matched-attribute
     * patterns.
     */
    public LDAPSearchResultIterator search(final ListHeaders listHeaders,
        final ProgressReporterContainer container)
        throws InternalServerException, LDAPAuthenticationChecker.ZXLDAPAuthenticationException, NamingException
    {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(mQueryType == LDAPQueryType.FULL_SUB_TREE ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);

        if (mWindowsActiveDirectory)
        {
            final Subject subject = new LDAPAuthenticationChecker(mHostName,
                mAuthenticationPrincipal.substring(mAuthenticationPrincipal.indexOf('@') + 1),
                mAuthenticationPrincipal).performWindowsADLogin(mPassword, LUIMain.sLogger);
            PrivilegedExceptionAction<LDAPSearchResultIterator> privilegedExceptionAction = () ->
            {
                final Hashtable<String, String> env = new Hashtable<>();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.PROVIDER_URL, "ldap://" + mHostName);
                env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");

                InitialLdapContext ctx = new InitialLdapContext(env, null);

                SimpleCountingActivityReporter reporter = null;

                if (container != null)
                {
                    reporter = new SimpleCountingActivityReporter(
                        "progress.msg.readingRecipientsFromDB",
                        "progress.msg.rows",
                        false);

                    container.replaceProgressReporter(reporter);
                    container.finish();
                }

                return new LDAPSearchResultIterator(ctx, mBaseEntry, mQuery, searchControls, listHeaders, reporter);
            };

            try
            {
                return Subject.doAs(subject, privilegedExceptionAction);
            }
            catch (PrivilegedActionException pae)
            {
                if (pae.getException() instanceof NamingException)
                {
                    throw (NamingException)pae.getException();
                }
                throw new InternalServerException("Unable to perform Windows Active Directory query", pae.getException());
            }
        }

        LDAPAuthenticationChecker checker =
            new LDAPAuthenticationChecker(mHostName, null, mAuthenticationPrincipal);
        try
        {
            InitialLdapContext ctx = checker.performStandardLdapLogin(mPassword, LUIMain.sLogger);

            SimpleCountingActivityReporter reporter = null;

            if (container != null)
            {
                reporter = new SimpleCountingActivityReporter("progress.msg.readingRecipientsFromDB",
                    "progress.msg.rows",
                    false);

                container.replaceProgressReporter(reporter);
                container.finish();
            }

            return new LDAPSearchResultIterator(ctx, mBaseEntry, mQuery, searchControls, listHeaders, reporter);
        }
        catch (IOException exc)
        {
            throw new InternalServerException("Unable to perform LDAP search", exc);
        }
    }

    @Override
    public StringBuilder appendLogMessagePart(@NotNull final StringBuilder _sb, @NotNull final CacheScope _cacheScope)
    {
        // Produces a fragment such as "standardLDAP(ou=people), query(...), type(...),
        // justInTime(false)"; host, principal and password are left out of the log text.
        if (mWindowsActiveDirectory)
        {
            _sb.append("windowsActiveDirectory").append('(').append(mBaseEntry).append(')');
        }
        else
        {
            _sb.append("standardLDAP").append('(').append(mBaseEntry).append(')');
        }

        _sb.append(", query").append('(').append(mQuery).append(')');
        _sb.append(", type").append('(').append(mQueryType).append(')');
        _sb.append(", justInTime").append('(').append(mJustInTime).append(')');

        return _sb;
    }

    /**
     * Builds a localised one-line summary; the Active Directory flag picks the resource keys for
     * the kind, host and user labels, and the password is never included.
     */
    public String getDescription(final ResourceBundle bundle)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(bundle.getString(mWindowsActiveDirectory
            ? "recipients.msg.windowsActiveDirectory"
            : "recipients.msg.standardLDAP"));
        sb.append(", ");

        sb.append(Util.format(bundle,
            mWindowsActiveDirectory
                ? "recipients.msg.windowsDomainController"
                : "recipients.msg.ldapHost",
            new Object[]{mHostName}));
        sb.append(", ");

        sb.append(Util.format(bundle,
            mWindowsActiveDirectory
                ? "recipients.msg.windowsUser"
                : "recipients.msg.ldapAuthenticationPrincipal",
            new Object[]{mAuthenticationPrincipal}));
        sb.append(", ");

        sb.append(Util.format(bundle, "recipients.msg.ldapSearchBaseDN",
            new Object[]{mBaseEntry}));
        sb.append(", ");

        sb.append(Util.format(bundle, "recipients.msg.ldapSearch", new Object[]{mQuery}));
        return sb.toString();
    }
}
