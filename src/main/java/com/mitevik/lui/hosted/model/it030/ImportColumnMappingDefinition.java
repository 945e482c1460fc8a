/*
 * Holds one mapping from a column in the import file to a user column, plus an optional boolean
 * value mapping that only survives while the target user column is boolean. The name, user column
 * index and boolean mapping setters throw PetrificationException once petrified, and they set the
 * changed flag only when the value really differs. The user columns must be supplied through
 * setmUserColumns before any index-based type check. They must also be petrified before petrify is
 * called here. A missing merge field name falls back to the name, both at construction and after
 * deserialization.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A mapping between a file column and a user column.
 * 
 * Modifiable only while not petrified.
 */
public class ImportColumnMappingDefinition extends PetrifiableModelBean {

   private String mName;
   /**
    * Final, and never shared with a copy: the copy constructor builds a fresh one from the two
    * indices.
    */
   private final UserColumnMapping mUserColumnMapping;
   private BooleanValueMapping mBooleanValueMapping;
   /**
    * Not protected by petrification and not copied by clone, so a copy starts with false.
    */
   private boolean mBooleanGuessingUsed;
   /**
    * The same object is handed to every definition by ImportColumnMappings; getUserColumnDataType
    * dereferences it, so it must be set before any type lookup.
    */
   private UserColumns mUserColumns;
   private boolean mUsedAsAdditionalMergeField;
   private String mMergeFieldName;
   /**
    * Not copied by the copy constructor, so a clone starts unchanged.
    */
   private boolean mChanged;

   public ImportColumnMappingDefinition(final String pName, 
		   								final String pMergeFieldName,
         								final int pFileColumnIndex, 
         								final int pUserColumnIndex, 
         								final boolean pUsedAsAdditionalMergeField)
   {
      // Runs the four-argument constructor first, which leaves the merge flag false, then sets the
      // flag.
      this(pName, pMergeFieldName, pFileColumnIndex, pUserColumnIndex);
      mUsedAsAdditionalMergeField = pUsedAsAdditionalMergeField;
   }

   public ImportColumnMappingDefinition(final String pName, 
		   								final String pMergeFieldName,
		   								final int pFileColumnIndex,
		   								final int pUserColumnIndex)
   {
      mName = pName;
      // A null merge field name falls back to the name, e.g. ("Email", null, 2, 5) gives merge
      // field name "Email".
      mMergeFieldName = pMergeFieldName == null? mName : pMergeFieldName;
      mUserColumnMapping = new UserColumnMapping(pFileColumnIndex, pUserColumnIndex);
   }

   private ImportColumnMappingDefinition(final ImportColumnMappingDefinition pOther)
   {
      // The copy gets its own index mapping, shares the user columns, and gets a clone of the
      // boolean mapping; the changed and guessing flags start false.
      this(pOther.mName, 
    	   pOther.mMergeFieldName,
    	   pOther.mUserColumnMapping.getmFileColumnIndex(), 
    	   pOther.mUserColumnMapping.getmUserColumnIndex());
      mUserColumns = pOther.mUserColumns;
      mBooleanValueMapping = pOther.mBooleanValueMapping == null ? null : (BooleanValueMapping) pOther.mBooleanValueMapping.clone();
      mUsedAsAdditionalMergeField = pOther.mUsedAsAdditionalMergeField;
      // Copies the merge field name as it is, so a null in the source stays null instead of the
      // name fallback the chained constructor applied.
      mMergeFieldName = pOther.mMergeFieldName;
   }

   public void setmUserColumns(final UserColumns pUserColumns)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      mUserColumns = pUserColumns;
   }

   public boolean ismChanged()
   {
      return mChanged;
   }

   public void setmChanged(final boolean pChanged)
   {
      this.mChanged = pChanged;
   }

   @Override
   public void petrify()
   {
      // With assertions enabled, this fails unless the user columns were petrified first;
      // ImportColumnMappings.petrify petrifies them before its definitions.
      super.petrify();
      assert mUserColumns.ismPetrified() : "must first petrify the user columns";
      mUserColumnMapping.petrify();
      if (mBooleanValueMapping != null) {
         mBooleanValueMapping.petrify();
      }
   }

   @Override
   public ImportColumnMappingDefinition clone()
   {
      return new ImportColumnMappingDefinition(this);
   }

   public String getmName()
   {
      return mName;
   }

   public void setmName(final String pName)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      // Only a different name marks the definition changed; setting the same name again is a
      // no-op.
      if (!Util.areObjectsEqual(mName, pName)) {
         mName = pName;
         setmChanged(true);
      }
   }

   /**
    * Looks up the user column by index among all user columns; needs mUserColumns to be set.
    */
   private UserColumnDataType getUserColumnDataType(final int pUserColumnIndex)
   {
      return mUserColumns.getFromAll(pUserColumnIndex).getmType();
   }

   public boolean isMappedToBooleanUserColumn()
   {
      final int userColumnIndex = mUserColumnMapping.getmUserColumnIndex();
      // Indices of 0 or below count as unmapped and skip the lookup, e.g. index -1 gives false
      // without touching mUserColumns.
      return userColumnIndex > 0 && getUserColumnDataType(userColumnIndex).isBoolean();
   }

   public boolean isMappedToMultiValueColumn()
   {
      final int userColumnIndex = mUserColumnMapping.getmUserColumnIndex();
      // Same short-circuit as the boolean check: non-positive indices never reach the type lookup.
      return userColumnIndex > 0 && getUserColumnDataType(userColumnIndex) == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST;
   }

   public BooleanValueMapping getmBooleanValueMapping()
   {
      return mBooleanValueMapping;
   }

   public boolean isBooleanGuessingUsed()
   {
      return mBooleanGuessingUsed;
   }

   public void setBooleanGuessingUsed(final boolean pBooleanGuessingUsed)
   {
      mBooleanGuessingUsed = pBooleanGuessingUsed;
   }

   /**
    * Returns the held mapping object itself, not a copy.
    */
   public UserColumnMapping getmColumnMapping()
   {
      return mUserColumnMapping;
   }

   public int getUserColumnIndex()
   {
      return mUserColumnMapping.getmUserColumnIndex();
   }

   public void setUserColumnIndex(final int pUserColumnIndex)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      else if (pUserColumnIndex == mUserColumnMapping.getmUserColumnIndex()) {
         return;
      }
      mUserColumnMapping.setmUserColumnIndex(pUserColumnIndex);
      // Switching from one boolean column to another keeps the boolean mapping, while switching to
      // index -1 drops it.
      if (pUserColumnIndex < 0 || !getUserColumnDataType(pUserColumnIndex).isBoolean()) {
         // reset the existing boolean value mapping if new user column is not a boolean one
         mBooleanValueMapping = null;
      }
      setmChanged(true);
   }

   public void setmBooleanValueMapping(final BooleanValueMapping pBooleanValueMapping)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      // There are three outcomes: clearing an existing mapping, storing a different one, or doing
      // nothing when the new value is equal or both are null.
      if (pBooleanValueMapping == null 
            && mBooleanValueMapping != null) 
      {
         mBooleanValueMapping = null;
         setmChanged(true);
      }
      else if (pBooleanValueMapping != null
               && (mBooleanValueMapping == null || !mBooleanValueMapping.equals(pBooleanValueMapping))) 
      {
         // Stores a clone rather than the caller's object.
         mBooleanValueMapping = (BooleanValueMapping) pBooleanValueMapping.clone();
         setmChanged(true);
      }
   }

   public boolean isUsedAsAdditionalMergeField()
   {
      return mUsedAsAdditionalMergeField;
   }
   
   public boolean isIgnored()
   {
	   // Ignored only when the index is exactly -1 and the column is not an extra merge field;
	   // index -1 with the merge flag set still takes part.
	   return mUserColumnMapping.getmUserColumnIndex() == -1 && !mUsedAsAdditionalMergeField;
   }

   /**
    * Unlike the other setters, this neither checks petrification nor marks the definition changed.
    */
   public void setUsedAsAdditionalMergeField(final boolean pUsedAsAdditionalMergeField)
   {
      mUsedAsAdditionalMergeField = pUsedAsAdditionalMergeField;
   }
   
   public String getMergeFieldName()
   {
	   return mMergeFieldName;
   }
   
   public void setMergeFieldName(final String pMergeFieldName)
   {
	   mMergeFieldName = pMergeFieldName;
   }
   
   	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   	{
   		// Deserialized data that has a name but no merge field name gets the same fallback as the
   		// constructor.
   		in.defaultReadObject();
   		
   		if (mName != null && mMergeFieldName == null)
   			mMergeFieldName = mName;
   	}

   private static final long serialVersionUID = 1753563203434208439L;

}
