package com.mitevik.lui.hosted.model;

import java.sql.Connection;

/**
 * Modifier for subscriber column values. Sets the value of a subscriber column to the given value.
 */
public class SubscriberValuesModifierSetValue extends SubscriberValuesModifier {

  private int mColumnIndex;
  private Object mValue;

  public SubscriberValuesModifierSetValue(boolean pRecordChange, int pColumnIndex, Object pValue) {
    super(pRecordChange);

    mColumnIndex = pColumnIndex;
    mValue = pValue;
  }

  @Override
  public int getTargetColumnIndex() {
    return mColumnIndex;
  }

  @Override
  public void modifyValues(Object[] pValues, Connection pConnection) {
    // The same value object is stored as given, without conversion or validation, for every row
    // modified.
    pValues[mColumnIndex] = mValue;
  }

}
