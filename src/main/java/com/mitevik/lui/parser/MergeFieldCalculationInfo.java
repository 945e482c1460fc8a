/*
 * Calculation context that answers merge-value lookups by index from a single recipient's merge
 * data.
 */
package com.mitevik.lui.parser;

import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;

public class MergeFieldCalculationInfo extends FieldCalculationInfo
   {
   protected final MergeDataSupplier mRecipient;

   public MergeFieldCalculationInfo(
      final MergeDataSupplier aRecipient
      )
      {
      // The base receives null; merge lookups go to the recipient through the override below.
      super(null);
      mRecipient = aRecipient;
      }

   public MergeDataSupplier getmRecipient()
      {
      return mRecipient;
      }

   @Override
   public Object getMergeValue(final int aMergeFieldIndex)
      {
      return mRecipient.getMergeValue(aMergeFieldIndex);
      }

   }
