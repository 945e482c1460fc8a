/*
 * Holds one column's header mapping as an editable bean: the original name is fixed, while the
 * type and merge name can change, and each setter raises mChanged only when the new value differs.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.recipients.model.it019.Headers;

/**
 * Bean representation of a {@link com.mitevik.lui.recipients.model.it019.Headers.HeaderField}
 * instance
 */
public class HeaderFieldBean
{
	private HeaderFieldType mFieldType;
	private final String mOriginalFieldName;
	private String mMergeFieldName;
	
	private boolean mChanged;
	
	public HeaderFieldBean(Headers.HeaderField pHeaderField)
	{
		mFieldType = pHeaderField.type();
		mOriginalFieldName = pHeaderField.originalFieldName();
		mMergeFieldName = pHeaderField.mergeFieldName();
	}

	public HeaderFieldType getFieldType()
	{
		return mFieldType;
	}
	
	public String getFieldType_String()
	{
		return mFieldType.toString();
	}
	
	public void setFieldType_String(String pNew)
	{
		// The string is converted by Util.safeValueOf with IGNORED passed as its default.
		setFieldType(Util.safeValueOf(HeaderFieldType.class, pNew, HeaderFieldType.IGNORED));
	}

	public void setFieldType(HeaderFieldType pFieldType)
	{
		if (pFieldType != mFieldType)
		{
			mFieldType = pFieldType;
			mChanged = true;
		}
	}

	public String getOriginalFieldName()
	{
		return mOriginalFieldName;
	}

	public String getMergeFieldName()
	{
		return mMergeFieldName;
	}

	public void setMergeFieldName(String pMergeFieldName)
	{
		if (!Util.areObjectsEqual(mMergeFieldName, pMergeFieldName))
		{
			mMergeFieldName = pMergeFieldName;
			mChanged = true;
		}
	}


	public boolean isChanged()
	{
		return mChanged;
	}

	public void setChanged(boolean pChanged)
	{
		// Callers can clear the flag after saving; the setters only ever set it.
		mChanged = pChanged;
	}
}
