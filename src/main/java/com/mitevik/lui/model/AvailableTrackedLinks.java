/*
 * Holds a sorted, duplicate-free list of tracked links built from ZLinkInfo records, and converts
 * between links and their positions in that order. Entries come in only through add(ZLinkInfo,
 * ...), which turns each record into a ZAvailableTrackedLink with a URL and alias; the generic add
 * and addAll are refused. The positions that getListPositions and getSelectedLinks use are indexes
 * in the comparator's iteration order, so both depend on the set not changing between the two
 * calls.
 */
package com.mitevik.lui.model;

import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.ZAvailableTrackedLink;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.ZLinkInfo;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

public class AvailableTrackedLinks implements Collection<ZAvailableTrackedLink> {

    /**
     * Ordered by LinkInfoComparator; that comparator, not equals, decides which entries count as
     * duplicates and what contains and remove match.
     */
    private TreeSet<ZAvailableTrackedLink> mLinks;

    public AvailableTrackedLinks() {
        mLinks = new TreeSet<ZAvailableTrackedLink>(new LinkInfoComparator());
    }

    public AvailableTrackedLinks(Vector<ZLinkInfo> sameLinksTracked, Headers headers, String hiddenTrackingServletPath, ResourceBundle resBundle) {
        // Creates the sorted set first, so every add below goes into comparator order.
        this();

        for (ZLinkInfo li : sameLinksTracked) {
            add(li, headers, hiddenTrackingServletPath, resBundle);
        }

    }

    /**
     * Links without an alias sort before aliased ones, and ties are broken by alias, then URL. Two
     * links with the same alias and URL compare equal, so the set keeps only the first of them.
     */
    private static class LinkInfoComparator implements Comparator<ZAvailableTrackedLink> {
        public int compare(ZAvailableTrackedLink o1, ZAvailableTrackedLink o2) {
            if (o1.mAlias == null || o2.mAlias == null) { // sort by number of aliases
                // Exactly one alias is null here: if it is o2's, o1 goes after o2.
                if (o1.mAlias != null || o2.mAlias != null) return (o2.mAlias == null) ? 1 : -1;
                return o1.mURL.compareTo(o2.mURL);
            }

            int aliasOrder = o1.mAlias.compareTo(o2.mAlias);
            if (aliasOrder != 0) return aliasOrder;

            return o1.mURL.compareTo(o2.mURL);
        }
    }

    /**
     * Maps each given link to its zero-based index in iteration order, found by equals. Links not
     * in the set are skipped, so the result can be shorter than the input, and a link given twice
     * yields its index twice. E.g. with set order [a, b, c], the input [c, x, a] gives [2, 0].
     */
    public int[] getListPositions(ZAvailableTrackedLink[] links) {
        if (links == null || links.length == 0) return new int[0];

        Vector<Integer> positions = new Vector<Integer>();
        int pos;

        for (ZAvailableTrackedLink link : links) {
            pos = 0;
            for (ZAvailableTrackedLink rstl : this) {
                if (rstl.equals(link)) {
                    positions.add(pos);
                    break;
                }
                else pos++;
            }
        }

        int[] positionsOutput = new int[positions.size()];
        for (int a = 0; a < positionsOutput.length; a++) {
            positionsOutput[a] = positions.get(a);
        }

        return positionsOutput;
    }

    /**
     * Returns the entries whose iteration index appears in selectedPositions, in set order rather
     * than array order. A null array, or one starting with -1, returns null; an empty array
     * returns an empty one; indexes outside the set match nothing. E.g. order [a, b, c] with [2,
     * 0, 7] gives [a, c].
     */
    public ZAvailableTrackedLink[] getSelectedLinks(int[] selectedPositions) {
        Vector<ZAvailableTrackedLink> links = new Vector<ZAvailableTrackedLink>();
        ZAvailableTrackedLink[] output = null;

        if (selectedPositions != null && (selectedPositions.length == 0 || selectedPositions[0] != -1)) {
            int pos = 0;
            for (ZAvailableTrackedLink rstl :  this) {
                if (isLinkSelected(pos, selectedPositions)) {
                    links.add(rstl);
                }
                pos++;
            }

            output = new ZAvailableTrackedLink[links.size()];

            links.toArray(output);
        }

        return output;
    }

    /**
     * Linear scan; repeated positions in the array change nothing.
     */
    private static boolean isLinkSelected(int pos, int[] selectedPositionsPrm) {
        for (int postnPrm : selectedPositionsPrm) {
            if (pos == postnPrm) return true;
        }

        return false;
    }

    public boolean add(ZLinkInfo linkInfo, Headers headers, String trackableLinksServletPath, ResourceBundle resBundle){

        // HTML links are unescaped with the header's merge field names; links from any other
        // location are used as stored.
        String url = (linkInfo.mLinkLocation == TrackedLinkLocationType.HTML)
                            ? URLTable.getUnescapedURL(linkInfo, headers.getHeaderFields().getMergeFieldNames()) : linkInfo.mUrl;

        // A non-null result marks the URL as special, and its display text then comes from the
        // resource bundle.
        SpecialUrlDetails sud = SpecialUrlDetails.fromURL(url, trackableLinksServletPath);
        
        if (sud != null) {
            // Returns false when an entry with the same alias and URL is already present.
            return mLinks.add(new ZAvailableTrackedLink(sud.getLinkDisplayText(resBundle), url, linkInfo.mAlias));
        }
        else {
            return mLinks.add(new ZAvailableTrackedLink(url, linkInfo.mAlias));
        }
    }

    /***********************************************************************************************************************************
     *                                                   COLLECTION METHODS                                                            *
     ***********************************************************************************************************************************/

    public int size() {
        return mLinks.size();
    }

    public boolean isEmpty() {
        return mLinks.isEmpty();
    }

    public boolean contains(Object o) {
        return mLinks.contains(o);
    }

    public Iterator<ZAvailableTrackedLink> iterator() {
        return mLinks.iterator();
    }

    public Object[] toArray() {
        return mLinks.toArray();
    }

    public <T> T[] toArray(T[] ts) {
        return mLinks.toArray(ts);
    }

    /**
     * Refused so that every entry is built from a ZLinkInfo by the add above.
     */
    public boolean add(ZAvailableTrackedLink zRecipientsSendToLink) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        return mLinks.remove(o);
    }

    public boolean containsAll(Collection<?> objects) {
        return mLinks.containsAll(objects);
    }

    public boolean addAll(Collection<? extends ZAvailableTrackedLink> zRecipientsSendToLinks) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> objects) {
        return mLinks.removeAll(objects);
    }

    public boolean retainAll(Collection<?> objects) {
        return mLinks.retainAll(objects);
    }

    public void clear() {
        mLinks.clear();
    }
}
