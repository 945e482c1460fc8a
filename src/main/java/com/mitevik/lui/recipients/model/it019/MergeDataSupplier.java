package com.mitevik.lui.recipients.model.it019;

import java.util.Iterator;

/**
 * Common access to recipient/supplemental merge values.
 */
public interface MergeDataSupplier
{
   /**
    * Iterates the merge values.
    */
   public Iterator<?> getMergeValues();

   /**
    * Returns the merge value at position pIndex.
    */
   public Object getMergeValue(int pIndex);
}
