/*
 * Shared base for iterators over an LDAP search. It can fetch results page by page through the
 * LDAP paged-results control. The constructor sets the first page request, unless paging is
 * disabled in lui.ini, and runs the first search. checkIfMoreResultsAreAvailable moves on to the
 * next page when the current batch is used up. Subclasses read entries from mResultsBatch and must
 * call this check before each read, because the check is what replaces the batch.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.SimpleCountingActivityReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;

import java.io.IOException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class LDAPSearchIteratorBase
{
    protected final String mBaseEntry;

    protected final String mSearchFilter;

    protected final SearchControls mSearchControls;

    protected InitialLdapContext mContext;

    protected NamingEnumeration<SearchResult> mResultsBatch;

    protected SimpleCountingActivityReporter mCountingActivityReporter;

    /**
     * The cookie starts as null, which asks the server for the first page. It is then overwritten
     * with the value the server returns after each page.
     */
    protected byte[] mPagingCookie;

    private int mPageSize;

    private boolean mPagingDisabled;

    public LDAPSearchIteratorBase(InitialLdapContext aCtx, SearchControls aSearchControls,
                           SimpleCountingActivityReporter aReporter,
                           String aBaseEntry, String aSearchFilter,
                           int aPageSize)
            throws NamingException, IOException
    {
        mContext = aCtx;
        mBaseEntry = aBaseEntry;
        mSearchFilter = aSearchFilter;
        mSearchControls = aSearchControls;
        mPageSize = aPageSize;

        // The flag is read once, at construction, and holds for the whole life of the iterator.
        mPagingDisabled = LUIMain.sIniValues.getIniBoolean(
                LUIIni.Entry.LDAP_PAGING_DISABLED, false);
        // The control is marked critical, so a server that cannot page the search refuses it
        // rather than ignoring the control.
        if (!mPagingDisabled)
        {
            //Set initial control request
            mContext.setRequestControls(new Control[]{
                new PagedResultsControl(mPageSize, mPagingCookie, true)
            });
        }
        else
        {
            LUIMain.sLogger.log("WARNING: Performing LDAP search with paging disabled " +
                    "(Per the " + LUIIni.Entry.LDAP_PAGING_DISABLED.mName +
                    " setting in lui.ini). This may cause memory shortage!");
        }
        // This first search returns the first page, or every matching entry at once when paging is
        // off.
        mResultsBatch = mContext.search(mBaseEntry, mSearchFilter, mSearchControls);
        mCountingActivityReporter = aReporter;
    }

    public boolean checkIfMoreResultsAreAvailable()
            throws ExceptionAwareIterator.IteratorException
    {
        try
        {
            // Entries left in the current batch are served before any further page is requested.
            if (mResultsBatch != null && mResultsBatch.hasMore())
            {
                return true;
            }
            else if (!mPagingDisabled)
            {
                // The cookie comes from the response controls of the last search. A missing
                // PagedResultsResponseControl leaves the previous cookie in place.
                Control[] controls = mContext.getResponseControls();
                if (controls != null)
                {
                    for (Control control : controls)
                    {
                        if (control instanceof PagedResultsResponseControl)
                        {
                            PagedResultsResponseControl pagingControl = (PagedResultsResponseControl) control;
                            mPagingCookie = pagingControl.getCookie();
                        }
                    }
                }

                //Next batch
                mContext.setRequestControls(new Control[]{new PagedResultsControl(mPageSize, mPagingCookie, true)});
                // A null cookie means the server has no further pages. The used-up batch is kept,
                // so the check below fails and the method reports the end.
                if (mPagingCookie != null)
                {
                    mResultsBatch = mContext.search(mBaseEntry, mSearchFilter, mSearchControls);
                }
                if (mResultsBatch != null && mResultsBatch.hasMore())
                {
                    return true;
                }
            }
            // The reporter is marked complete on every call that returns false, not only on the
            // first one.
            if (mCountingActivityReporter != null)
            {
                mCountingActivityReporter.setInternalComplete();
                mCountingActivityReporter.setExternalComplete();
            }
            return false;
        }
        catch (NamingException | IOException nex)
        {
            throw new ExceptionAwareIterator.IteratorException(nex);
        }
    }
}
