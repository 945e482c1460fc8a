package com.mitevik.lib.util;

import java.util.Iterator;

/**
 * This wrapper around a java.util.Iterator disables modifications through it: remove always throws an
 * UnsupportedOperationException.
 */
public class ReadOnlyIterator<E> implements Iterator<E>
{
  //================================================================================================================
  /**
   * The actual iterator, this one is just wrapped up.
   */
  private Iterator<E> mOriginalIterator;
  //================================================================================================================
  /**
   * Constructor. Takes the actual iterator.
   */
  public ReadOnlyIterator(final Iterator<E> pOriginalIterator)
  {
    // The iterator is wrapped, not copied. It still reflects its collection and keeps its own
    // fail-fast behaviour.
    mOriginalIterator = pOriginalIterator;
  }
  //================================================================================================================
  public E next()
  {
    return mOriginalIterator.next();
  }
  //================================================================================================================
  public boolean hasNext()
  {
    return mOriginalIterator.hasNext();
  }
  //================================================================================================================
  public void remove()
  {
    // Never forwarded, so removal is possible only through the original iterator.
    throw new UnsupportedOperationException("This iterator is read only.");
  }
  //================================================================================================================
}
