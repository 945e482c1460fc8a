/*
 * Iterates over the lines of a BufferedReader. hasNext reads one line ahead and next hands it out.
 * An IOException during the read is wrapped in an IteratorException.
 */
package com.mitevik.lib.io;

import com.mitevik.lib.util.ExceptionAwareIterator;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.NoSuchElementException;

public class TextFileLineIterator
    implements ExceptionAwareIterator<String> {

  private BufferedReader mIn;
  private String mNext;

  public TextFileLineIterator(BufferedReader pIn) {
    mIn = pIn;
  }

  @Override
  public boolean hasNext()
      throws IteratorException {
    // The line read ahead is kept until next clears it, so repeated hasNext calls skip no lines. A
    // null from readLine marks the end of input.
    if (mNext == null) {
      try {
        mNext = mIn.readLine();
      }
      catch (IOException e) {
        throw new IteratorException(e);
      }
    }
    return (mNext != null);
  }

  @Override
  public String next()
      throws IteratorException {
    if (hasNext()) {
      String lLine = mNext;
      mNext = null;
      return lLine;
    }
    throw new NoSuchElementException();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
