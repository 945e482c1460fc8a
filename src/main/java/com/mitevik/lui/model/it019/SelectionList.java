/*
 * Holds a list of selection entries in an Entries vector that supports edit-style access. Change
 * tracking combines a list-level flag with each entry's own flag, and setChanged pushes one value
 * down to all of them. Once the list or its entries are petrified, setValues refuses replacement,
 * and it also rejects lists longer than getMaxSelectionListSize. Entries adds a check that flags
 * any other entry sharing a display text or an internal value.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.EditableVector;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

import java.util.Iterator;

public class SelectionList extends PetrifiableModelBean implements ListEntryProvider  {

        static final long serialVersionUID = 6613889676799510347L;
        
        /**
         * @uml.property  name="mEntries"
         */
        private Entries mEntries;
        
        /**
         * @uml.property  name="mChanged"
         */
        private boolean mChanged;
        
        /**
         * Limit returned by the default getMaxSelectionListSize; setValues rejects anything
         * longer.
         */
        public static final int DEFAULT_MAX_SELECTION_LIST_SIZE = 1000;
        
        /**
         * Default Constructor
         */
        public SelectionList() {
                super();
                mEntries = new SelectionList.Entries();
        }
        
        /**
         * Copy Constructor
         */
        public SelectionList(SelectionList sl) {
                super();
                // The copy gets a clone of the entries; mChanged is not copied, so it starts
                // false.
                mEntries = (SelectionList.Entries) sl.mEntries.clone();
        }
        
        /**
         * Subclasses may override this; setValues and SQL population both read the limit from
         * here.
         */
        public int getMaxSelectionListSize() {
                return DEFAULT_MAX_SELECTION_LIST_SIZE;
        }
        
        /**
         * @return Returns the mChanged.
         * @uml.property name="mChanged"
         */
        public boolean isChanged() {
                // The list counts as changed if its own flag or any entry's flag is set.
                if (mChanged) return true;
                
                for (int i = 0; i < this.size(); i++) {
                        if (mEntries.elementAt(i).isChanged()) return true;
                }
        
                return false;
        }
        
        /**
         * @param aChanged
         *            The mChanged to set.
         * @uml.property name="mChanged"
         */
        public void setChanged(boolean aChanged) {
                mChanged = aChanged;
                // Every entry gets the same value, so after setChanged(false) isChanged returns
                // false.
                for (int i = 0; i < this.size(); i++) {
                        mEntries.elementAt(i).setChanged(aChanged);
                }
        }
        
        @Override
        public void petrify() {
                // Entries are petrified before the list itself.
                mEntries.petrify();
                super.petrify();
        }
        
        @Override
        public boolean ismPetrified() {
                // Either one being petrified counts, so petrified entries block setValues even
                // when the list flag is clear.
                return super.ismPetrified() || mEntries.ismPetrified();
        }
        
        @Override
        public Iterator<SelectionListEntry> getEntries() {
        return mEntries.iterator();
        }
        
        public int size() {
        return mEntries.size();
        }
        
        @Override
        public ListEntry getEntry(long aIndex) {
        // The long index is narrowed to int before lookup.
        return mEntries.elementAt((int) aIndex);
        }
        
        /**
         * @return Returns the mEntries.
         */
        public Entries getValues() {
        // Returns the live vector, so edits through it change this list.
        return mEntries;
        }
        
        /**
         * @param aValues
         *            The mEntries to set.
         */
        public void setValues(Entries aValues) throws TooManySelectionListEntriesException {
        
                if (mEntries.ismPetrified()) throw new PetrificationException();
        
                // E.g. with the default limit, 1001 entries are rejected before any comparison.
                if (aValues.size() > getMaxSelectionListSize()) {
                        throw new TooManySelectionListEntriesException();
                }
        
                // Entries are replaced only when not equal, so storing an equal set leaves all
                // changed flags as they were.
                if ((aValues == null) ? mEntries != null : !aValues.equals(mEntries)) {
                        mEntries = aValues;
                        // Marks the list and every entry of the new vector as changed.
                        this.setChanged(true);
                }
        }
        
        public boolean isComplete() {
                // Complete means at least one entry exists.
                return (mEntries != null) && !mEntries.isEmpty();
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object aSecond){
                // Only the entries are compared; the changed and petrified states are ignored.
                return (aSecond instanceof SelectionList) && Util.areObjectsEqual(((SelectionList) aSecond).mEntries, mEntries);
        }
        
        public static class TooManySelectionListEntriesException extends Exception {
                public TooManySelectionListEntriesException() {
                        super("");
                }
        }
        
        public static class AmbiguousSelectionListEntryException extends Exception {
                public final String mDisplayText;
                public final String mInternalValue;
                
                public AmbiguousSelectionListEntryException(String aDisplayText, String aInternalValue) {
                        super("");
                        mDisplayText = aDisplayText;
                        mInternalValue = aInternalValue;
                }
        }
        
        public static class Entries extends EditableVector<SelectionListEntry> {
        
                static final long serialVersionUID = -8379328246915216600L;
                
                public Entries() {
                        super(SelectionListEntry.class);
                }
                
                @Override
                protected SelectionListEntry initNewElement() {
                        return new SelectionListEntry();
                }
                
                /**
                 * Throws on the first other entry with the same display text or internal value,
                 * skipping the slot being edited so an entry never clashes with itself; e.g.
                 * entries ("A","1") and ("B","2") with ("C","2") edited at index 0 throw with "B"
                 * and "2".
                 */
                public void checkIfEntryIsAmbiguous(SelectionListEntry aEntry, int aIndexOfListEdit) throws AmbiguousSelectionListEntryException {
                        SelectionListEntry entry2;
                        for (int i = 0; i < size(); i++) {
                                if (i == aIndexOfListEdit) { // skip the element currently being edited
                                        continue;
                                }
        
                                entry2 = elementAt(i);
                                if (entry2.getmDisplayText().equals(aEntry.getmDisplayText()) || entry2.getmInternalValue().equals(aEntry.getmInternalValue())) {
                                        throw new AmbiguousSelectionListEntryException(entry2.getmDisplayText(), entry2.getmInternalValue());
                                }
                        }
                }
        
        }

        public boolean ismSuppliedManually() {
                // The base list is always manual; SQLSourceCapableSelectionList returns its stored
                // flag instead.
                return true;
        }
}
