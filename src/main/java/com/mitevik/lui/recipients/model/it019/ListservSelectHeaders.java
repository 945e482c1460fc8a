/*
 * Keeps mail-merge header fields with one email and one name entry, starting from a frozen
 * template of empty values. Each setter trims the given header and compares it, ignoring case,
 * with the stored merge field name; only a differing header flags a change and replaces that entry
 * with the upper-cased header. Reset swaps in a clone of the template.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.recipients.form.HeaderFieldType;

@SuppressWarnings("serial")
public class ListservSelectHeaders extends ListservHeaders
{
	static final long serialVersionUID = -5159199264233021372L;

	/**
	 * Petrified during static initialisation and shared by every default-constructed instance.
	 */
	private static final PetrifiableVector<HeaderField> EMPTY_HEADERS = new PetrifiableVector<HeaderField>(HeaderField.class);
	static
	{
		EMPTY_HEADERS.add(new HeaderField(HeaderFieldType.EMAIL, "", ""));
		EMPTY_HEADERS.add(new HeaderField(HeaderFieldType.NAME, "", ""));
		EMPTY_HEADERS.petrify();
	}

	public ListservSelectHeaders()
	{
		super(EMPTY_HEADERS);
	}

	public ListservSelectHeaders(ListservSelectHeaders pToCopy)
	{
		super(pToCopy.mHeaderFields);
	}

	@Override
	public HeaderUsageType getmHeaderUsageType()
	{
		return HeaderUsageType.MAILMERGE;
	}

	@Override
	public String headerToBypassValidation()
	{
		return null;
	}

	public void setmEMailHeader(String pHeader)
	{
		// A null header leaves the field unchanged, and so does " email " when EMAIL is already
		// stored, since trimming and a case-insensitive compare make them equal.
		if (pHeader != null)
		{
			pHeader = pHeader.trim();
			for (int i = 0; i < mHeaderFields.size(); i++)
			{
				HeaderField hf = mHeaderFields.get(i);
				if (hf.type() == HeaderFieldType.EMAIL)
				{
					if (!pHeader.equalsIgnoreCase(hf.mergeFieldName()))
					{
						setChanged(true);
						pHeader = pHeader.toUpperCase();
						mHeaderFields.set(i, new HeaderField(HeaderFieldType.EMAIL, pHeader, pHeader));
						break;
					}
				}
			}
		}
	}

	public void setmNameHeader(String pHeader)
	{
		if (pHeader != null)
		{
			pHeader = pHeader.trim();
			for (int i = 0; i < mHeaderFields.size(); i++)
			{
				HeaderField hf = mHeaderFields.get(i);
				if (hf.type() == HeaderFieldType.NAME)
				{
					if (!pHeader.equalsIgnoreCase(hf.mergeFieldName()))
					{
						setChanged(true);
						pHeader = pHeader.toUpperCase();
						mHeaderFields.set(i, new HeaderField(HeaderFieldType.NAME, pHeader, pHeader));
						break;
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void reset()
	{
		// Cloning gives this instance its own list rather than the shared template.
		setHeaderFields((PetrifiableVector)EMPTY_HEADERS.clone());
	}
}
