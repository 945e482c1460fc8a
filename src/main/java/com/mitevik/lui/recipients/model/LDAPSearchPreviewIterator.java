/*
 * Searches LDAP with a page size of 30 and stops once 30 entries have been returned. hasNext
 * enforces that cap on top of the base class's paging. Each next call turns one entry into a
 * case-insensitive map from attribute id to its string value. When patterns are given, only
 * attributes matching them are kept. All attribute ids that appear across the returned rows are
 * gathered into one sorted set for the caller.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.SimpleCountingActivityReporter;
import com.mitevik.lib.util.CaseIgnoringStringComparator;
import com.mitevik.lib.util.ExceptionAwareIterator;

import java.io.IOException;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

/**
 * Lazily builds preview rows as mapping attribute name -> attribute value
 * for a limited number of matching LDAP entries held in LDAP search result
 * (for a given base entry, search filter and search controls)
 */
public class LDAPSearchPreviewIterator
        extends LDAPSearchIteratorBase
        implements ExceptionAwareIterator<TreeMap<String, String>>, AutoCloseable
{
    /**
     * This counts the entries returned by next so far and is compared with PREVIEW_SCAN_COUNT.
     */
    private int mRowCount;

    /**
     * Holds the union of collected attribute ids over all rows. It stays null until the first call
     * to next.
     */
    private TreeSet<String> mAllSortedAttributesInPreview;

    private Vector<String> mPatternsOfMatchedAttributes;

    /**
     * Maximal number of LDAP entries in the preview, also used as page size.
     */
    private static final int PREVIEW_SCAN_COUNT = 30;

    public LDAPSearchPreviewIterator(InitialLdapContext aCtx, String aBaseEntry,
                              String aSearchFilter, SearchControls aSearchControls,
                              SimpleCountingActivityReporter aReporter,
                              Vector<String> aPatternsOfMatchedAttributes)
            throws NamingException, IOException
    {
        super(aCtx, aSearchControls, aReporter, aBaseEntry, aSearchFilter, PREVIEW_SCAN_COUNT);
        mPatternsOfMatchedAttributes = aPatternsOfMatchedAttributes;
    }

    public boolean hasNext()
            throws IteratorException
    {
        // When the cap is reached, the short-circuit skips the server check entirely. That is why
        // the reporter is marked complete here, and only if at least one row was returned.
        boolean result = mRowCount == PREVIEW_SCAN_COUNT || !checkIfMoreResultsAreAvailable();
        if (result && mCountingActivityReporter != null && mRowCount > 0)
        {
            mCountingActivityReporter.setInternalComplete();
            mCountingActivityReporter.setExternalComplete();
        }
        return !result;
    }

    public TreeMap<String, String> next()
            throws IteratorException
    {
        SearchResult row = mResultsBatch.nextElement();
        Attributes attributeSet = row.getAttributes();

        // The set is created on the first row only, so ids gathered from earlier rows are kept
        // across calls.
        if (mRowCount == 0)
        {
            mAllSortedAttributesInPreview = new TreeSet<String>(new CaseIgnoringStringComparator());
        }

        NamingEnumeration<String> allIds = attributeSet.getIDs();
        TreeMap<String, String> attributesToValues = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        Vector<String> targetRegexps = null;
        if (mPatternsOfMatchedAttributes != null)
        {
            targetRegexps = new Vector<String>();
            for (String attributeName : mPatternsOfMatchedAttributes)
            {
                // Patterns are upper-cased and each * becomes .*, so mail* becomes MAIL.* and
                // matches an id such as mailNickname. Other characters keep their usual regex
                // meaning.
                targetRegexps.add(attributeName.toUpperCase().replaceAll("\\*","\\.\\*"));
            }
        }

        while (allIds.hasMoreElements())
        {
            String id = allIds.nextElement();
            if (targetRegexps != null)
            {
                //only filtered (not ordered)
                for (String targetRegexp : targetRegexps)
                {
                    // The test is run once for each pattern. An id matching several patterns is
                    // stored again under the same key, so it appears only once.
                    if (id.toUpperCase().matches(targetRegexp))
                    {
                        collectAttributeValue(attributeSet, attributesToValues, id);
                    }
                }
            }
            else
            {
                collectAttributeValue(attributeSet, attributesToValues,id);
            }
        }
        mRowCount++;
        if (mCountingActivityReporter != null)
        {
            mCountingActivityReporter.nextUnit();
        }
        return attributesToValues;
    }

    public void collectAttributeValue(Attributes aAttributeSet,
                                      TreeMap<String, String> aAttributesToValues,
                                      String aCurrentId)
            throws IteratorException
    {
        try
        {
            Attribute attr = aAttributeSet.get(aCurrentId);
            if (attr != null)
            {
                // Only the attribute's first value is taken, and values that are not Strings are
                // skipped entirely, both from the row and from the sorted set.
                Object value = attr.get();
                //only String values are collected
                if (value instanceof String)
                {
                    mAllSortedAttributesInPreview.add(aCurrentId);
                    aAttributesToValues.put(aCurrentId, (String) value);
                }
            }
        }
        catch (NamingException nex)
        {
            throw new IteratorException(nex);
        }
    }

    public TreeSet<String> getAllSortedAttributesInPreview()
    {
        return mAllSortedAttributesInPreview;
    }

    public synchronized void close()
            throws Exception
    {
        // Nulling the context makes a second close do nothing.
        if (mContext != null)
        {
            mContext.close();
            mContext = null;
        }
    }
}
