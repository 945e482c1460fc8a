/*
 * Turns each entry of a paged LDAP search, 500 entries per page, into a ParsedRecipientRow. The
 * values are taken in the order of the list's original header fields. hasNext relies on the base
 * class to move from page to page, and next reads the current batch. close releases the LDAP
 * context.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.SimpleCountingActivityReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.io.IOException;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LDAPSearchResultIterator
        extends LDAPSearchIteratorBase
        implements ExceptionAwareIterator<ParsedRecipientRow>, AutoCloseable
{
    private ListHeaders mListHeaders;

    public static final int PAGE_SIZE = 500;

    public LDAPSearchResultIterator(InitialLdapContext aCtx, String aBaseEntry,
                             String aSearchFilter, SearchControls aSearchControls,
                             ListHeaders aListHeaders, SimpleCountingActivityReporter aReporter)
            throws NamingException, IOException
    {
        super(aCtx, aSearchControls, aReporter, aBaseEntry, aSearchFilter, PAGE_SIZE);
        mListHeaders = aListHeaders;
        mCountingActivityReporter = aReporter;
        // This replaces the batch the base constructor already opened with a new search under the
        // same request controls.
        mResultsBatch = mContext.search(mBaseEntry, mSearchFilter, mSearchControls);
    }

    public boolean hasNext()
            throws IteratorException
    {
        // Unlike the preview iterator, there is no row cap. The iteration ends only when the
        // server runs out of results.
        return checkIfMoreResultsAreAvailable();
    }

    public ParsedRecipientRow next()
            throws IteratorException
    {
        SearchResult row = mResultsBatch.nextElement();
        Attributes attributeSet = row.getAttributes();

        Vector<String> aProfileValues = new Vector<String>();
        StringBuilder rawRow = new StringBuilder();

        // There is one value per header field, so the row lines up with the headers whatever
        // attributes the entry actually has.
        for (String originalField : mListHeaders.getHeaderFields().getOriginalFieldNames())
        {
            String val;
            try
            {
                Attribute attr = attributeSet.get(originalField);
                // A missing attribute or value becomes an empty string. Otherwise the first
                // value's toString is used, so non-string values are kept as text.
                Object value = attr == null? null: attr.get();
                val = value == null? "": value.toString(); //list header based
            }
            catch (NamingException nex)
            {
                throw new IteratorException(nex);
            }
            aProfileValues.add(val);
            // Every written value adds at least two quote characters, so the builder is empty only
            // before the first field. That keeps commas between fields only.
            if (!rawRow.isEmpty())
            {
                rawRow.append(',');
            }
            rawRow.append('"');
            rawRow.append(Util.escapeCSVQuote(val, '"'));
            rawRow.append('"');
        }
        if (mCountingActivityReporter != null)
        {
            mCountingActivityReporter.nextUnit();
        }
        return new ParsedRecipientRow(rawRow.toString(), aProfileValues, true);
    }

    public synchronized void close()
            throws Exception
    {
        if (mContext != null)
        {
            mContext.close();
            mContext = null;
            // Only the internal state is marked complete here. The external state is left to
            // checkIfMoreResultsAreAvailable when the end is reached.
            if (mCountingActivityReporter != null)
            {
                mCountingActivityReporter.setInternalComplete();
            }
        }
    }
}
