/*
 * Keeps a session copy of a site's unsubscribe links so they can be listed, added, edited and
 * removed before anything is stored. load reads the stored links into mLinks sorted by name.
 * setListEditIndex picks a row, selectForEdit copies that row or a blank one into the editable
 * bean, and validateLinkEdit and applyEdit write the bean back. removeFromList deletes the picked
 * row, and save merges mLinks into the stored links by reference number. The edit index is a
 * position in mLinks, so mLinks must stay in the same name order that getLinks shows.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.UnsubscribeLink;
import com.mitevik.lui.model.v06.UnsubscribeLinks;

import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds the view data for unsubscribe links list and detail.
 */
public class UnsubscribeLinksViewData extends Struts2ViewData {

    /**
     * Working list, kept sorted by name ignoring case, so a row index taken from the displayed
     * list addresses the same link here.
     */
    private Vector<UnsubscribeLinks.LinkInfo> mLinks; // loaded and changed in session
    /**
     * Row being edited or removed; a negative value means a new link.
     */
    private int mListEditIndex;
    /**
     * Editable copy of the selected link; null after applyEdit until the next selectForEdit.
     */
    private UnsubscribeLinkBean mSelectedLink; // UI, loaded from mLinks
    /**
     * Set once the list differs from what load read; only load clears it.
     */
    private boolean mChanged;
    private boolean mOpenUnsubscribeLinkDialogInJobContentScreen;
    private boolean mJobContentUnsubscribeLinksDialogLinkClicked;

    public UnsubscribeLinksViewData(ResourceBundle bundle) {
        super(bundle);
    }

    public boolean isChanged() {
        return mChanged;
    }

    public void load(User site) throws InternalServerException {
        UnsubscribeLinks links = UnsubscribeLinks.load(site);
        Vector<UnsubscribeLinks.LinkInfo> linkInfos;
        if (links != null) {
            linkInfos = links.getLinks();
        } else {
            linkInfos = new Vector<>();
        }
        // The TreeSet's case-insensitive name comparator both sorts the links and treats names
        // equal ignoring case as one entry, so only the first added is kept; for example, 'News'
        // and 'news' leave one row.
        TreeSet<UnsubscribeLinks.LinkInfo> links2 = new TreeSet<>(
                (i1, i2) -> i1.link().mName.compareToIgnoreCase(i2.link().mName));
        links2.addAll(linkInfos);
        // A fresh Vector replaces the old list, so no edit from before the reload survives.
        mLinks = new Vector<>();
        mLinks.addAll(links2);
        mChanged = false;
    }

    /**
     * Re-sorts mLinks by name after an edit, so an added or renamed link lands in its display
     * position and later indexes still match getLinks.
     */
    private void sort() {
        TreeSet<UnsubscribeLinks.LinkInfo> links2 = new TreeSet<>(
                (i1, i2) -> i1.link().mName.compareToIgnoreCase(i2.link().mName));
        links2.addAll(mLinks);
        mLinks = new Vector<>();
        mLinks.addAll(links2);
    }

    /**
     * Builds a new name-sorted set on each call and wraps its iterator read-only, so the view
     * cannot change mLinks through it.
     */
    public Iterator<UnsubscribeLinks.LinkInfo> getLinks() {
        TreeSet<UnsubscribeLinks.LinkInfo> links2 = new TreeSet<>(
                (i1, i2) -> i1.link().mName.compareToIgnoreCase(i2.link().mName));
        links2.addAll(mLinks);
        return new ReadOnlyIterator<>(links2.iterator());
    }

    public UnsubscribeLinkBean getSelectedLink() {
        return mSelectedLink;
    }

    public void selectForEdit() {
        if (mListEditIndex < 0) {
            // A negative index yields a blank bean with reference -1, which save later treats as a
            // new link.
            mSelectedLink = new UnsubscribeLinkBean(-1);
        } else {
            UnsubscribeLinks.LinkInfo info = mLinks.elementAt(mListEditIndex);
            // Copies the stored reference so that save updates the existing record instead of
            // adding one.
            mSelectedLink = new UnsubscribeLinkBean(info.linkRef(), info.link());
        }
    }

    public void applyEdit() throws InvalidUsageException {
        // All three fields must be non-empty or this throws; duplicate names are checked only in
        // validateLinkEdit.
        if (mSelectedLink.mName.isEmpty()
            || mSelectedLink.mURL.isEmpty()
            || mSelectedLink.mDescription.isEmpty()) {
            throw new InvalidUsageException();
        }
        UnsubscribeLinks.LinkInfo info = new UnsubscribeLinks.LinkInfo(
            mSelectedLink.mRef, new UnsubscribeLink(
            mSelectedLink.mName, mSelectedLink.mURL, mSelectedLink.mDescription));
        if (mListEditIndex < 0) {
            mLinks.add(info);
            mChanged = true;
        } else {
            UnsubscribeLinks.LinkInfo orgInfo = mLinks.get(mListEditIndex);
            // An edit marks the list changed only when the new LinkInfo differs from the old one
            // by equals, and never clears an earlier change.
            mChanged |= !Objects.equals(orgInfo, info);
            mLinks.setElementAt(info, mListEditIndex);
        }
        // Resetting the index and the bean ends the edit; selectForEdit must run again before the
        // next applyEdit or validateLinkEdit.
        mListEditIndex = -1;
        mSelectedLink = null;
        // Sorting last keeps mLinks in display order; for example, renaming 'Zeta' to 'Alpha'
        // moves that link to the front.
        sort();
    }

    public StringBuilder validateLinkEdit() {
        // Every failing check appends its message to one builder with no separator, so an empty
        // result means the edit passed.
        StringBuilder result = new StringBuilder();
        if (mSelectedLink.mName.isEmpty()) {
            result.append(mBundle.getString("customDesign/unsubscribeLinks.err.linkNameRequired"));
        }
        if (mSelectedLink.mURL.isEmpty()) {
            result.append(mBundle.getString("customDesign/unsubscribeLinks.err.linkURLRequired"));
        }
        if (mSelectedLink.mDescription.isEmpty()) {
            result.append(mBundle.getString("customDesign/unsubscribeLinks.err.linkDescriptionRequired"));
        }
        boolean duplicatedName = false;
        for (int i = 0; i < mLinks.size(); i++) {
            // Skips the row being edited, so keeping its own name is not a duplicate; for a new
            // link the negative index skips nothing.
            if (i != mListEditIndex
                && mSelectedLink.mName.equalsIgnoreCase(mLinks.elementAt(i).link().mName)
                ) {
                duplicatedName = true;
                break;
            }
        }
        if (duplicatedName) {
            result.append(Util.format(
                mBundle, "customDesign/unsubscribeLinks.err.invalidDuplicateLinkName", mSelectedLink.mName));
        }
        return result;
    }

    public void removeFromList() {
        // No re-sort is needed here because removing a row keeps the order of the rest.
        mLinks.removeElementAt(mListEditIndex);
        mListEditIndex = -1;
        mChanged = true;
    }

    public void save(User site) throws InternalServerException {
        // The whole read-merge-write runs inside the gatekeeper, which try-with-resources releases
        // even when loading or saving throws.
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
            UnsubscribeLinks links = UnsubscribeLinks.load(site);
            if (links == null) {
                links = new UnsubscribeLinks();
            }
            // Stored references that are absent from mLinks are collected first and removed after
            // the loop, so the stored list is not changed while it is iterated.
            Vector<Integer> toRemove = new Vector<>();
            for (UnsubscribeLinks.LinkInfo info: links.getLinks()) {
                boolean remove = true;
                for (UnsubscribeLinks.LinkInfo info2: mLinks) {
                    if (info.linkRef() == info2.linkRef()) {
                        remove = false;
                        break;
                    }
                }
                if (remove) {
                    // remove
                    toRemove.add(info.linkRef());
                }
            }
            for (Integer ref: toRemove) {
                links.remove(ref);
            }

            for (UnsubscribeLinks.LinkInfo info: mLinks) {
                // A negative reference marks a link added in this session, which gets a new
                // record; any other link overwrites the record with its reference.
                if (info.linkRef() < 0) {
                    // new
                    links.add(info.link());
                } else {
                    // update
                    links.put(info.linkRef(), info.link());
                }
            }

            links.save(site);
        }
    }

    // parameter

    public void setListEditIndex(int listEditIndex) {
        mListEditIndex = listEditIndex;
    }

    // view

    public static class UnsubscribeLinkBean {
        public UnsubscribeLinkBean(int ref, UnsubscribeLink data) {
            mRef = ref;
            mName = data.mName;
            mURL = data.mURL;
            mDescription = data.mDescription;
        }
        public UnsubscribeLinkBean(int ref) {
            mRef = ref;
            mName = "";
            mURL = "";
            mDescription = "";
        }
        private final int mRef;
        private String mName;
        private String mURL;
        private String mDescription;

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getURL() {
            return mURL;
        }

        public void setURL(String URL) {
            mURL = URL;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }
    }

    public boolean isOpenUnsubscribeLinkDialogInJobContentScreen() {
        return mOpenUnsubscribeLinkDialogInJobContentScreen;
    }

    public void setJobContentUnsubscribeLinksDialogLinkClicked(boolean jobContentUnsubscribeLinksDialogLinkClicked) {
        mJobContentUnsubscribeLinksDialogLinkClicked = jobContentUnsubscribeLinksDialogLinkClicked;
    }

    public void setOpenUnsubscribeLinkDialogInJobContentScreen(boolean openUnsubscribeLinkDialogInJobContentScreen) {
        mOpenUnsubscribeLinkDialogInJobContentScreen = openUnsubscribeLinkDialogInJobContentScreen;
    }

    public boolean isJobContentUnsubscribeLinksDialogLinkClicked() {
        return mJobContentUnsubscribeLinksDialogLinkClicked;
    }
}
