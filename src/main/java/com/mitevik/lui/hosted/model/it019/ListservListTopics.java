/*
 * Keeps a list's topics in order: the topic at index i is selected by bit i + 1 of a selection
 * mask, and bit 0 stands for OTHER_TOPIC. Each topic's stored bit position records where it sat
 * before editing, or -1 if it was added since. refreshTopics uses these stored positions to remap
 * an old mask after topics are reordered, added or removed, and refreshTopicBitPositions then
 * makes the stored positions equal the indexes again. validate reports empty, reserved, malformed
 * and duplicate names into ActionErrors.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.EditableVector;
import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lib.util.Util;

import java.util.Iterator;
import java.util.TreeSet;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Contains vector of available topics in one list.
 */

public class ListservListTopics extends EditableVector<ListservListTopic> {
	
	static final long serialVersionUID = 6889980602023259306L;
	
    private static final String[] RESERVED_TOPIC_NAMES =
	new String[] {"OTHER", "OTHERS", "RE", "ALL", "NONE"};
    
    public static final String OTHER_TOPIC = RESERVED_TOPIC_NAMES[0];    
	
	/**
	 * The -1 marks the blank topic as new, so refreshTopics gives it pCheckNewTopics instead of an
	 * old selection bit.
	 */
	protected ListservListTopic initNewElement() {
		return new ListservListTopic(-1, "");
	}
	
	public ListservListTopics() {
		super(ListservListTopic.class);
	}
	
	public ListservListTopics (final CaseIgnoringStringList pTopics) {
	    this();
	    final Iterator<String> itr = pTopics.iterator();
	    while (itr.hasNext()) {
	        String locTopicName = itr.next();
	        add(new ListservListTopic(-1, locTopicName.toUpperCase()));
	    }
	    refreshTopicBitPositions();
	}

	public ListservListTopics (final ListservListTopics pTopics) {
		super(ListservListTopic.class);
		for (int i = 0; i < pTopics.size(); i++) {
			addElement((ListservListTopic)pTopics.elementAt(i).clone());
		}
		final ListservListTopic locEditBuffer = 
			pTopics.getmEditBuffer();

		if (locEditBuffer != null)
			addElementForEdit(locEditBuffer);

		setmListEditIndex(pTopics.getmListEditIndex());
	}
	
	public synchronized void refreshTopicBitPositions () {
	    for (int i = 0; i < size(); i++) {
	        elementAt(i).setmBitPosition(i);
	    }
	}
	
	/**
	 * A new topic, whose position is -1, always counts as moved.
	 */
	public synchronized boolean someTopicWasMoved() {
	    for (int i = 0; i < size(); i++) {
	        if (elementAt(i).getmBitPosition() != i) return true;
	    }
	    return false;
	}

	/**
	 * Returns the current index of the first topic whose stored position equals pOldBitPosition,
	 * or -1 when that topic was removed.
	 */
	public synchronized int getNewBitPosition(final int pOldBitPosition) {
		for (int i = 0; i < size(); i++) {
			if (elementAt(i).getmBitPosition() == pOldBitPosition) return i;
		}
		return -1;
	}
	    
	public synchronized String toOutput () {

		final StringBuilder locTopicsText = new StringBuilder();
		boolean locCommaRequired = false;
        
		for (int i = 0; i < size(); i++) {
			final ListservListTopic locTopic = elementAt(i);
			if (locCommaRequired) locTopicsText.append(", ");
			locTopicsText.append(locTopic.getmName());
			locCommaRequired = true;
		}
        
		return locTopicsText.toString(); 
	}
    
	public synchronized String [] getTopicNames () {
		final String[] locTopicNames = new String[size()];
		for (int i = 0; i < size(); i++) {
			final ListservListTopic locTopic = elementAt(i);
			locTopicNames[i] = locTopic.getmName();
		}
		return locTopicNames;
	}
	
	/**
	 * Example: with topics A and B and pSelectedTopics = 5 (bits 0 and 2), bit 2 picks B and bit 0
	 * adds OTHER, giving "B, OTHER"; OTHER always comes last.
	 */
	public synchronized String getSelectedTopics (final int pSelectedTopics) {

		final StringBuilder locTopicsText = new StringBuilder();
		boolean locCommaRequired = false;
        
		for (int i = 0; i < size(); i++) {
			final ListservListTopic locTopic = elementAt(i);
			if (Util.isBitSet(pSelectedTopics, i + 1)) {
				if (locCommaRequired) locTopicsText.append(", ");
				locTopicsText.append(locTopic.getmName());
				locCommaRequired = true;
			}
		}
        if (Util.isBitSet(pSelectedTopics, 0)) {
            if (locTopicsText.length() > 0) {
                locTopicsText.append(", ");
            }
            locTopicsText.append(OTHER_TOPIC);
        }
        
		return locTopicsText.toString(); 
	}

	public synchronized void validate (ActionErrors pErrors) {
		final TreeSet<String> locValidatedNames = new TreeSet<String>();
		final TreeSet<String> locMappedNames = new TreeSet<String>();
		// Ensures that only the first empty name produces an error.
		boolean locEmptyNameSignaled = false;

		SEARCH_LOOP:
		for (int i = 0; i < size(); i++) {
			final ListservListTopic locTopic = elementAt(i);
			final String locName = locTopic.getmName();

			if (locName.length() == 0) {
				if (!locEmptyNameSignaled) {
					pErrors.add("errors", new ActionError("hosted/listservList/topics.err.invalidEmptyTopicName"));
				}
				locEmptyNameSignaled = true;
			} else {
				for (String reservedTopicName : RESERVED_TOPIC_NAMES) {
					if (locName.equals(reservedTopicName)) {
						pErrors.add("errors", new ActionError("hosted/listservList/topics.err.topicIsReserved", locName));
						// A reserved name skips the character and duplicate checks; the match is
						// case-sensitive, so it relies on names already being upper case.
						continue SEARCH_LOOP;
					}
				}
				final int invalidCharacterCode = locTopic.validateName();
				if (invalidCharacterCode > -1) {
					pErrors.add("errors", 
						    new ActionError("hosted/listservList/topics.err.illegalTopicName",
								    Util.encodeHTMLString(locName), Util.encodeHTMLString(String.valueOf((char)invalidCharacterCode))));
				} else {
					// locMappedNames holds the names already reported as duplicates, so three
					// topics named X produce a single error.
					if (locValidatedNames.contains(locName) &&
					    !locMappedNames.contains(locName)) {
						pErrors.add("errors", new ActionError("hosted/listservList/topics.err.invalidDuplicateTopicName", locName));
						locMappedNames.add(locName);
					} else {
						locValidatedNames.add(locName);
					}
				}
			}
		}
	}

	/**
	 * Only the size of pOldTopics is read. Example: old topics [A, B] with mask 2 (A only), new
	 * order [B(1), A(0), C(-1)] and pCheckNewTopics false: bit 1 takes old bit 2 (0), bit 2 takes
	 * old bit 1 (1), bit 3 gets false and bit 0 is copied (0), giving 4. Removed topics lose their
	 * bits because only the new topics are walked.
	 */
	public static int refreshTopics (final int pSelectedTopics, final ListservListTopics pNewTopics,
								final ListservListTopics pOldTopics, final boolean pCheckNewTopics) {
		if (pNewTopics != null && (pNewTopics.size() != (pOldTopics == null? 0: pOldTopics.size()) || pNewTopics.someTopicWasMoved())) {

			int locReturnValue = Util.setBit(0, 0, Util.isBitSet(pSelectedTopics, 0));
			for (int i = 0; i < pNewTopics.size(); i++) {
				final int locOldBitPosition = pNewTopics.get(i).getmBitPosition();
				if (locOldBitPosition > -1) {
					locReturnValue = Util.setBit(locReturnValue, i + 1, Util.isBitSet(pSelectedTopics, locOldBitPosition + 1));
				} else {
					locReturnValue = Util.setBit(locReturnValue, i + 1, pCheckNewTopics);
				}
			}
			return locReturnValue;
		} else {
			// Same count and no topic moved, so the old mask still lines up.
			return pSelectedTopics;
		}
	}
}
