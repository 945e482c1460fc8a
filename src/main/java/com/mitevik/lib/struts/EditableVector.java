/*
 * Keeps a list of petrifiable entries together with one edit cursor and a working copy of the
 * entry under it. The cursor ranges from 0 to size(), where size() is an append slot that holds no
 * entry yet, and -1 means no cursor. Callers place the cursor with setmListEditIndex or
 * addElementForEdit, edit the copy from getmEditBuffer, then call applyEditBuffer to write it
 * back. Every standard mutator overridden here clears the cursor, while the edit methods call the
 * superclass directly so they keep it. mChanged records that the edit methods altered the list.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.PetrifiableVector;

import java.util.Collection;

public abstract class EditableVector<E extends Petrifiable> extends PetrifiableVector<E>
{
	private static final long serialVersionUID = -7850757863262955851L;

	/**
	 * Working copy of the entry at the cursor; being transient, it is null after deserialization
	 * until getmEditBuffer rebuilds it.
	 */
	private transient E mEditBuffer;

	/**
	 * Not set by the constructor, so a new list starts at cursor 0 rather than -1.
	 */
	private transient int mListEditIndex;

    private transient boolean mChanged;

	protected EditableVector(Class<E> aEntryClass) {
		super(aEntryClass);

		mEditBuffer = initNewElement();
    }

	protected abstract E initNewElement();

	public void resetEditIndex() {
		mListEditIndex = -1;
	}

	public boolean isChanged() {
		return mChanged;
	}

	public void setChanged(boolean aChanged) {
		mChanged = aChanged;
	}

	public synchronized void addElementForEdit() {
		// Cursor goes to the append slot, so the next call inserts at the end.
		setmListEditIndex( size() );
		addElementForEdit(initNewElement());
	}

	public synchronized void addElementForEdit(E aNewEntry) {
		assert mListEditIndex > -1 : "Illegal current edit index";

		// The buffer is a clone, so edits to it do not reach the stored entry until
		// applyEditBuffer copies them back.
		mEditBuffer = (E) aNewEntry.clone();

		if(mListEditIndex == size()) {
			super.add( aNewEntry );
		} else {
			super.insertElementAt( aNewEntry, mListEditIndex );
		}

		setChanged( true );
	}

	@Override
	public synchronized void setElementAt( E obj, int index )
	{
		super.setElementAt( obj, index );

		resetEditIndex();
	}

	@Override
	public synchronized void removeElementAt( int index )
	{
		super.removeElementAt( index );

		resetEditIndex();
	}

	@Override
	public synchronized void insertElementAt( E obj, int index )
	{
		super.insertElementAt( obj, index );

		resetEditIndex();
	}

	@Override
	public synchronized void addElement( E obj )
	{
		super.addElement( obj );

		resetEditIndex();
	}

	@Override
	public synchronized boolean removeElement( Object obj )
	{
		// Positions may shift after an outside change, so the cursor is dropped rather than left
		// pointing at a different entry.
		resetEditIndex();

		return super.removeElement( obj );
	}

	@Override
	public synchronized void removeAllElements()
	{
        resetEditIndex();

		super.removeAllElements();
	}

	@Override
	public synchronized E set( int index, E element )
	{
		resetEditIndex();

		return super.set( index, element );
	}

	@Override
	public synchronized boolean add( E e )
	{
		resetEditIndex();

		return super.add( e );
	}

	@Override
	public boolean remove( Object o ) {
		resetEditIndex();

		return super.remove( o );
	}

	@Override
	public void add( int index, E element ) {
		super.add( index, element );

		resetEditIndex();
	}

	@Override
	public synchronized E remove( int index ) {
		resetEditIndex();

		return super.remove( index );
	}

	@Override
	public synchronized boolean addAll( Collection<? extends E> c ) {
        resetEditIndex();

        return super.addAll( c );
    }

	@Override
	public synchronized boolean removeAll( Collection<?> c )
	{
		resetEditIndex();

		return super.removeAll( c );
	}

	@Override
	public synchronized boolean retainAll( Collection<?> c )
	{
		resetEditIndex();

		return super.retainAll( c );
	}

	@Override
	public synchronized boolean addAll( int index, Collection<? extends E> c )
	{
        resetEditIndex();

        return super.addAll( index, c );
    }

	@Override
	protected void removeRange( int fromIndex, int toIndex )
	{
        resetEditIndex();

        super.removeRange( fromIndex, toIndex );
    }

	public void applyEditBuffer() {
		if (mListEditIndex < 0) {
            return;
        }

		assert mEditBuffer != null : "Invalid empty edit buffer";

		// At the append slot the buffer is not in the list yet, so it is added instead of
		// compared.
		if (mListEditIndex == size()) {
			super.addElement((E) mEditBuffer.clone());
			setChanged(true);
		} else {
			E oldEntry = elementAt(mListEditIndex);

			// Writes back only when the buffer differs by equals, so an unedited entry leaves
			// mChanged untouched; a clone is stored so the buffer stays separate from the list.
			if (!mEditBuffer.equals(oldEntry)) {
				super.set(mListEditIndex, (E) mEditBuffer.clone());
				setChanged(true);
            }
        }
    }

	/**
	 * Discards unsaved edits by reloading the buffer from the entry at the cursor, or from a new
	 * element at the append slot.
	 */
	public void resetEditBuffer() {
		assert mListEditIndex > -1 : "Invalid edit index";

        if (mListEditIndex < size()) {
			mEditBuffer = (E) elementAt(mListEditIndex).clone();
        } else {
			mEditBuffer = initNewElement();
        }
    }

    /**
     * Moves the cursor to the target, deletes there, then restores the old cursor shifted for the
     * removal: old 5, delete 2 gives cursor 4 on the same entry. If the old cursor was the deleted
     * one, or -1, the cursor stays where deleteCurrentEntry left it.
     */
    public void deleteEntryAt(int aEntryIndex) {
		int oldIndex = mListEditIndex;

		setmListEditIndex(aEntryIndex);
		deleteCurrentEntry();

		if (oldIndex > -1 && oldIndex < aEntryIndex) {
			setmListEditIndex(oldIndex);
			resetEditBuffer();
		} else if (oldIndex > aEntryIndex) {
			setmListEditIndex(oldIndex - 1);
			resetEditBuffer();
        }
    }

    public void deleteCurrentEntry() {
		assert mListEditIndex > -1 : "Invalid edit index";

		// At the append slot there is no stored entry, so nothing is deleted.
		if (mListEditIndex < size()) {
            setChanged(true);
			super.removeElementAt(mListEditIndex);

			// After removing the last entry the cursor steps back one: size 3, cursor 2 becomes
			// size 2, cursor 1. An emptied list keeps cursor 0 with a fresh buffer.
			if (mListEditIndex == size() && mListEditIndex > 0) {
				--mListEditIndex;
            }

			if (mListEditIndex > -1 && mListEditIndex < size()) {
				mEditBuffer = (E) elementAt(mListEditIndex).clone();
            } else {
				mEditBuffer = initNewElement();
            }
        }
    }

	public void moveCurrentEntry(boolean aMoveToRight) {
		assert mListEditIndex > -1;
		assert mListEditIndex < size();
		assert mEditBuffer != null;

		// Unsaved edits are dropped before the swap; the buffer then matches the entry, which the
		// cursor follows to its new position.
		resetEditBuffer();

        setChanged(true);

		if (aMoveToRight) {
			assert mListEditIndex < size() - 1 : "Unable to move last element to the right";

			E firstEntry = elementAt(mListEditIndex + 1);

			super.set(mListEditIndex + 1, elementAt(mListEditIndex));
			super.set(mListEditIndex, firstEntry);

			++mListEditIndex;
		} else {
			assert mListEditIndex > 0 : "Unable to move first element to the left";

			E firstEntry = elementAt(mListEditIndex - 1);

			super.set(mListEditIndex - 1, elementAt(mListEditIndex));
			super.set(mListEditIndex, firstEntry);

			--mListEditIndex;
		}
	}

	public int getmListEditIndex() {
		return mListEditIndex;
	}

	public void setmListEditIndex(int mListEditIndex) {
		assert mListEditIndex > -1;
		assert mListEditIndex <= size();

		this.mListEditIndex = mListEditIndex;
	}

	public E getmEditBuffer() {
		assert mListEditIndex > -1 : "Invalid edit index or edit buffer";

        if (mEditBuffer == null) {
			// After deserialization the int cursor reads 0, the only case expected here.
			assert mListEditIndex == 0 : "Unexptected non-zero edit index";

            if (size() > 0) {
				mEditBuffer = (E) elementAt(0).clone();
            } else {
				mEditBuffer = initNewElement();
            }
        }

        return mEditBuffer;
    }

	@Override
	public synchronized Object clone()
	{
		EditableVector theClone = (EditableVector) super.clone();

		// The copy starts with its cursor on the first entry, or on the append slot if empty.
		theClone.setmListEditIndex( 0 );
		theClone.resetEditBuffer();

		return theClone;
	}
}
