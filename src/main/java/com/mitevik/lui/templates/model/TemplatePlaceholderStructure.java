/*
 * Builds groups of placeholder keys from a template's HTML source and plain text, where a group
 * collects placeholders that are filled together, mostly those inside one multi:repeat element.
 * The constructor scans both texts with addPlaceholdersRecursively. That method walks placeholder
 * occurrences, opens a group for each multi:repeat element, and adds, creates or merges groups as
 * placeholders are met. getGroupForPlaceholder finds a placeholder's existing group, so a repeated
 * placeholder is not grouped twice. A final pass moves non-multi placeholders out of each group
 * with more than one entry into groups of their own. mGroups stays null until the first group is
 * made, so getPlaceholderGroups can return null.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.Pair;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderOccurrenceIterator;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.util.Iterator;
import java.util.Vector;

/**
 * Contains the structure of the predefined placeholders in the source of a template.
 *
 */
public class TemplatePlaceholderStructure {
    //
    // Privates
    //
    /** Placeholder groups, created lazily */
    private Vector<TemplatePlaceholderGroup> mGroups;

    /**
     * Delimiters given to every TemplatePlaceholderOccurrenceIterator; they are set in the
     * constructor before any scan because the recursive walk reads them.
     */
    private String mOpeningTag;
    private String mClosingTag;



	//
	// Public
	//

    /**
     * Creates (fills) the necessary group structure for the placeholders in in_source
     */
    public TemplatePlaceholderStructure(TemplateSource in_source, String in_OPENING_TAG, String in_CLOSING_TAG) {
        super();

        mOpeningTag = in_OPENING_TAG;
        mClosingTag = in_CLOSING_TAG;

        // Both texts fill the same mGroups, so a placeholder used in both the HTML and the plain
        // text is found by getGroupForPlaceholder and ends up in one group.
        String sourceStr = in_source.getmHTMLSource();

        if(sourceStr != null) {
            addPlaceholdersRecursively(in_source, sourceStr, null);
            }

        sourceStr = in_source.getmPlainText();
        if(sourceStr != null) {
            addPlaceholdersRecursively(in_source, sourceStr, null);
            }

        // Split pass. For example, a group holding multi key A and single keys B and C has a count
        // of 3; B and C are removed, which leaves only A, and each of them gets a new group
        // appended to mGroups.
        if(mGroups != null) {
            for(int i = 0; i < mGroups.size(); i++) {
                TemplatePlaceholderGroup group = mGroups.get(i);
                if(group.getCount() > 1 /* => contains multi placeholders, due to how I add the placeholders to the groups */) {
                    Vector<Pair<TemplatePlaceholderValueKey, Boolean /* required */>> singlePlaceholderPairs =
                        group.removeAndReturnSinglePlaceholders();

                    for(Pair<TemplatePlaceholderValueKey, Boolean /* required */> innerPair : singlePlaceholderPairs) {

                        // If the group held only single placeholders, it is now empty, so the
                        // first returned key refills it instead of leaving an empty group. For
                        // example, required singles B and C come back as C then B, so C stays and
                        // B gets a new group.
                        if(group.getCount() == 0) {
                            group.addPlaceholderKey(innerPair.mFirst, innerPair.mSecond);
                            }
                        else {
                            TemplatePlaceholderGroup newGroup = new TemplatePlaceholderGroup();
                            newGroup.addPlaceholderKey(innerPair.mFirst, innerPair.mSecond);

                            // Appended groups hold one key each; the loop re-reads the size, so it
                            // reaches them but skips them because their count is 1.
                            mGroups.add(newGroup);
                            }
                        }
                    }
                }
            }
        }



    /**
     * Recursively fills a grouping structure with placeholders
     * <p>
     * May be initially called with in_currentPlaceholderGroup == null for 'the' root group
     */
    private void addPlaceholdersRecursively(TemplateSource in_source, String in_content, TemplatePlaceholderGroup in_currentPlaceholderGroup) {
        TemplatePlaceholderOccurrenceIterator.ZPlaceholderOccurrence currentPlaceholderOccurrence;

        TemplatePlaceholderOccurrenceIterator placeholderOccurrenceWalker = new TemplatePlaceholderOccurrenceIterator(in_content, mOpeningTag, mClosingTag);

        while(placeholderOccurrenceWalker.hasNext()) {
            currentPlaceholderOccurrence = placeholderOccurrenceWalker.next();

            // The repeat tag name is matched ignoring case; any other name is looked up as a
            // declared placeholder.
            if("multi:repeat".equalsIgnoreCase(currentPlaceholderOccurrence.mName)) {
                TemplatePlaceholderGroup newGroup = new TemplatePlaceholderGroup();
                if(mGroups == null) {
                    mGroups = new Vector<TemplatePlaceholderGroup>();
                    }
                // The group is added before recursing so that nested calls to
                // getGroupForPlaceholder can see keys placed in it.
                mGroups.add(newGroup);

                // fill newGroup with the contents of this element
                if(!currentPlaceholderOccurrence.mMultiRepeatBody.isEmpty()) { // body 'mode' (->recursive processing of body only)
                    addPlaceholdersRecursively(in_source, currentPlaceholderOccurrence.mMultiRepeatBody, newGroup);
                    }
                else { // tag mode (-> recursive processing of entire element)
                    addPlaceholdersRecursively(in_source, currentPlaceholderOccurrence.mFullContent, newGroup);
                    }

                if(newGroup.isEmpty()) { // don't have any use for multi-rep groups w/out placeholders
                    // A nested merge may already have cleared this group and removed it from
                    // mGroups; the remove then finds nothing and has no effect.
                    mGroups.remove(newGroup);
                    }
                }
            else { // standard predefined placeholder
                // Names that the source does not declare give null and are skipped without
                // creating a group.
                TemplatePlaceholder placeholder = in_source.getPlaceholder(currentPlaceholderOccurrence.mName);

                if(placeholder != null) {
                    TemplatePlaceholderGroup group = getGroupForPlaceholder(in_source, currentPlaceholderOccurrence.mName);

                    if(group == null) { // isn't yet in a group: add to a new group
                        TemplatePlaceholderValueKey phKey = new TemplatePlaceholderValueKey(currentPlaceholderOccurrence.mName, placeholder.getmValueType());

                        // A multi-valued placeholder inside a repeat joins the enclosing group; a
                        // single-valued one, or any placeholder outside a repeat, gets a group of
                        // its own.
                        if(in_currentPlaceholderGroup != null /* => contained in a multi repeat tag */
                        && phKey.getmValueType().mMulti) {
                            if(!in_currentPlaceholderGroup.isPlaceholderInGroup(phKey)) {
                                in_currentPlaceholderGroup.addPlaceholderKey(phKey, placeholder.ismRequired());
                                continue;
                                }
                            }
                        else {
                            TemplatePlaceholderGroup newGroup = new TemplatePlaceholderGroup();
                            newGroup.addPlaceholderKey(phKey, placeholder.ismRequired());
                            if(mGroups == null) {
                                mGroups = new Vector<TemplatePlaceholderGroup>();
                                }
                            mGroups.add(newGroup);
                            }
                        }
                    else if(in_currentPlaceholderGroup != null
                    && in_currentPlaceholderGroup != group
                    && placeholder.getmValueType().mMulti) {
                        // A multi placeholder already grouped elsewhere pulls the current repeat
                        // group into that earlier group. For example, if repeat 1 holds A and
                        // repeat 2 holds A then B, meeting A merges group 2 into group 1, and B,
                        // found next, is then added to group 1 through the reassigned parameter.
                        group.addPlaceholders(in_currentPlaceholderGroup);
                        in_currentPlaceholderGroup.clear();
                        // Removal is by identity, because the group class does not override
                        // equals.
                        mGroups.remove(in_currentPlaceholderGroup);
                        in_currentPlaceholderGroup = group;
                        }
                    }
                }
            }
        }



    /**
     * Returns the group containing the placeholder, or null if not in any group
     */
    public TemplatePlaceholderGroup getGroupForPlaceholder(TemplateSource in_source, String in_placeholderName) {
        // Scans the groups in order and returns the first one containing the key. The key pairs
        // the name with its declared value type, so the result is also null when the name is not
        // declared in the source.
        TemplatePlaceholder placeholder                 = null;
        TemplatePlaceholderValueKey placeholderInGroup  = null;

        if(mGroups != null) {
            for(TemplatePlaceholderGroup group : mGroups) {
                placeholder = in_source.getPlaceholder(in_placeholderName);

                if(placeholder != null) {
                    placeholderInGroup = new TemplatePlaceholderValueKey(in_placeholderName, placeholder.getmValueType());

                    if(group.isPlaceholderInGroup(placeholderInGroup)) {
                        return group;
                        }
                    }
                }
            }

        return null;
        }






    /**
     * Holds keys split into a required list and an optional list; the required flag given when a
     * key is added picks the list, and each list keeps insertion order.
     */
    public static class TemplatePlaceholderGroup {
        //
        // Privates
        //
        /** Required and optional placeholders in this group */
        private Vector<TemplatePlaceholderValueKey> mRequiredPlaceholdersInGroup;
        private Vector<TemplatePlaceholderValueKey> mOptionalPlaceholdersInGroup;

        public TemplatePlaceholderGroup() {
            super();

            mRequiredPlaceholdersInGroup    = new Vector<TemplatePlaceholderValueKey>();
            mOptionalPlaceholdersInGroup    = new Vector<TemplatePlaceholderValueKey>();
            }



        /**
         * Returns all placeholders in this group, first all required ones, then all optional ones.
         */
        public Iterator<TemplatePlaceholderValueKey> getPlaceholdersInGroup() {
            // Required keys are returned before optional ones because the optional iterator is
            // chained after the required one.
            IteratorChain retCollection =
                new IteratorChain(
                    mRequiredPlaceholdersInGroup.iterator());

            retCollection.addToChain(
                mOptionalPlaceholdersInGroup.iterator());

            return retCollection;
            }



        private Iterator<TemplatePlaceholderValueKey> getRequiredPlaceholdersInGroup() {
            return mRequiredPlaceholdersInGroup.iterator();
            }



        private Iterator<TemplatePlaceholderValueKey> getOptionalPlaceholdersInGroup() {
            return mOptionalPlaceholdersInGroup.iterator();
            }



        private boolean isPlaceholderInGroup(TemplatePlaceholderValueKey in_placeholderKey) {
            return mRequiredPlaceholdersInGroup.contains(in_placeholderKey) ||
                mOptionalPlaceholdersInGroup.contains(in_placeholderKey);
            }



        private boolean isEmpty() {
            return (mRequiredPlaceholdersInGroup.isEmpty() && mOptionalPlaceholdersInGroup.isEmpty());
            }



        private int getCount() {
            return mRequiredPlaceholdersInGroup.size() + mOptionalPlaceholdersInGroup.size();
            }



        private boolean containsMultiPlaceholders() {
            for(TemplatePlaceholderValueKey key : mRequiredPlaceholdersInGroup) {
                if(key.getmValueType().mMulti) {
                    return true;
                    }
                }

            for(TemplatePlaceholderValueKey key : mOptionalPlaceholdersInGroup) {
                if(key.getmValueType().mMulti) {
                    return true;
                    }
                }

            return false;
            }



        /**
         * Returns pairs of the form:
         * Pair.mFirst  == the removed singular placeholder,
         * Pair.mSecond == boolean indicating whether it is a required (true) or an optional (false) placeholder
         * .
         */
        private Vector<Pair<TemplatePlaceholderValueKey, Boolean /* required */>> removeAndReturnSinglePlaceholders() {
            Vector<Pair<TemplatePlaceholderValueKey, Boolean /* required */>> returnValue = new Vector<Pair<TemplatePlaceholderValueKey, Boolean /* required */>>();

            // Walks each list backwards so that remove(i) does not shift indices not yet visited;
            // the returned pairs list the required keys in reverse order, then the optional keys
            // in reverse order.
            for(int i = mRequiredPlaceholdersInGroup.size() - 1; i >= 0; i--) {
                TemplatePlaceholderValueKey key = mRequiredPlaceholdersInGroup.get(i);
                if(!key.getmValueType().mMulti) {
                    returnValue.add(new Pair<TemplatePlaceholderValueKey, Boolean /* required */>(key, true));
                    mRequiredPlaceholdersInGroup.remove(i);
                    }
                }

            for(int i = mOptionalPlaceholdersInGroup.size() - 1; i >= 0; i--) {
                TemplatePlaceholderValueKey key = mOptionalPlaceholdersInGroup.get(i);
                if(!key.getmValueType().mMulti) {
                    returnValue.add(new Pair<TemplatePlaceholderValueKey, Boolean /* required */>(key, false));
                    mOptionalPlaceholdersInGroup.remove(i);
                    }
                }

            return returnValue;
            }



        private void addPlaceholderKey(TemplatePlaceholderValueKey in_placeholderKey, boolean in_required) {
            if(in_required) {
                mRequiredPlaceholdersInGroup.add(in_placeholderKey);
                }
            else {
                mOptionalPlaceholdersInGroup.add(in_placeholderKey);
                }
            }



        /**
         * Adds group keys to this group, without inducing duplicates.
         */
        private void addPlaceholders(TemplatePlaceholderGroup in_group) {
            // Duplicate checks are made per list, so a key already in one list here can still be
            // added to the other.
            Iterator<TemplatePlaceholderValueKey> requiredIter = in_group.getRequiredPlaceholdersInGroup();
            while(requiredIter.hasNext()) {
                TemplatePlaceholderValueKey phKey = requiredIter.next();
                if(!mRequiredPlaceholdersInGroup.contains(phKey)) {
                    mRequiredPlaceholdersInGroup.add(phKey);
                    }
                }

            Iterator<TemplatePlaceholderValueKey> optionalIter = in_group.getOptionalPlaceholdersInGroup();
            while(optionalIter.hasNext()) {
                TemplatePlaceholderValueKey phKey = optionalIter.next();
                if(!mOptionalPlaceholdersInGroup.contains(phKey)) {
                    mOptionalPlaceholdersInGroup.add(phKey);
                    }
                }
            }



        private void clear() {
            mRequiredPlaceholdersInGroup.clear();
            mOptionalPlaceholdersInGroup.clear();
            }
        }



    /**
     * Returns the collection of TemplatePlaceholderGroup objects describing the groups of this template.
     */
    public Iterator<TemplatePlaceholderGroup> getPlaceholderGroups() {
        // Returns null rather than an empty iterator when no group was ever created, so callers
        // must check the result for null.
        return (mGroups == null) ? (Iterator<TemplatePlaceholderGroup>) null : mGroups.iterator();
        }
    }
