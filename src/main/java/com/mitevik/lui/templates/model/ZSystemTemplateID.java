/*
 * Identifies a system template by entry name, but orders, compares and hashes only by its
 * looked-up display name, so two entry names sharing a display name count as equal.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.templates.model.it028.SystemTemplate;

public class ZSystemTemplateID implements Comparable<ZSystemTemplateID> {
  public final String mEntryName;
  public final String mDisplayName;

  public ZSystemTemplateID(@NotNull final String _entryName) {
    assert (!_entryName.isEmpty());
    mEntryName = _entryName;
    // compareTo, equals and hashCode read only this field.
    mDisplayName = SystemTemplate.getDisplayName(mEntryName);
  }

  public int compareTo(@NotNull ZSystemTemplateID that) {
    return mDisplayName.compareTo(that.mDisplayName);
  }

  @Override
  public boolean equals(Object obj) {
    // A null obj fails instanceof, so it returns false before the cast.
    return this == obj || obj instanceof ZSystemTemplateID && compareTo((ZSystemTemplateID) obj) == 0;
  }

  @Override
  public int hashCode() {
    return mDisplayName.hashCode();
  }
}
