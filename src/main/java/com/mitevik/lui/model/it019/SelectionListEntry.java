/*
 * Holds one choice of a selection list as a pair of display text and internal value. Its setters
 * refuse changes once the bean is petrified and record whether a value really changed.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

public class SelectionListEntry extends PetrifiableModelBean implements ListEntry
{
  static final long serialVersionUID = -7451241970840424313L;

  private String   mDisplayText;
  private String   mInternalValue;
  /**
   * Transient, so default serialization does not carry it; a deserialized entry reads false until
   * a setter changes a value.
   */
  private transient boolean mChanged;

  public SelectionListEntry(String displayText, String internalValue)
  {
    mDisplayText = displayText;
    mInternalValue = internalValue;
  }

  public SelectionListEntry(SelectionListEntry source)
  {
    this(source.getmDisplayText(), source.getmInternalValue());
  }

  public SelectionListEntry()
  {
    // Both fields start as empty strings, not null.
    this("", "");
  }

  @Override
  public boolean equals(Object o)
  {
    // Two entries are equal when both strings match, where null matches only null; the changed
    // flag plays no part.
    return
      (
        (o instanceof SelectionListEntry)
        &&
        (
          (((SelectionListEntry)o).getmDisplayText() == null ? (mDisplayText == null) : ((SelectionListEntry)o).getmDisplayText().equals(mDisplayText))
        )
        &&
        (
          (((SelectionListEntry)o).getmInternalValue() == null ? (mInternalValue == null) : ((SelectionListEntry)o).getmInternalValue().equals(mInternalValue))
        )
      );
  }

  public boolean isChanged()
  {
    return mChanged;
  }

  public void setChanged(boolean changed)
  {
    mChanged = changed;
  }

  @Override
  public String getmDisplayText()
  {
    return mDisplayText;
  }

  public void setmDisplayText(String displayText)
  {
    if (ismPetrified())
    {
      throw new PetrificationException();
    }
    // Setting the same value again, including null over null, leaves the changed flag untouched.
    if (!Util.areObjectsEqual(mDisplayText, displayText))
    {
      mDisplayText = displayText;
      setChanged(true);
    }
  }

  @Override
  public String getmInternalValue()
  {
    return mInternalValue;
  }

  public void setmInternalValue(String internalValue)
  {
    if (ismPetrified())
    {
      throw new PetrificationException();
    }
    if (!Util.areObjectsEqual(mInternalValue, internalValue))
    {
      mInternalValue = internalValue;
      setChanged(true);
    }
  }
}
