/*
 * Maps four acknowledgement settings of a Listserv list to pairs of option keywords and back.
 * addToValues appends one acknowledgement keyword and one copy keyword, and getOptionValue joins
 * them with blanks, so MESSAGE_COPY yields "NoAck Repro". parseFromValues reverses the mapping
 * from the option list of a list.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lib.util.Util;

import java.io.Serializable;
import java.util.Vector;

public enum ListservListAcknowledgeType implements Serializable, ListservListDefaultOptionsSetting
{
	NONE,
	SHORT_CONFIRMATION,
	MESSAGE_COPY,
	MESSAGE_COPY_AND_CONFIRMATION;

	@Override
	public void addToValues(final Vector<String> fValues)
	{
		// Each constant appends exactly two values. The first states whether a confirmation is
		// sent, and the second whether the sender gets a copy.
		switch(this)
		{
			case NONE:
			{
				fValues.add("NoAck"); //$NON-NLS-1$
				fValues.add("NoRepro"); //$NON-NLS-1$
				break;
			}
			case SHORT_CONFIRMATION:
			{
				fValues.add("Ack"); //$NON-NLS-1$
				fValues.add("NoRepro"); //$NON-NLS-1$
				break;
			}
			case MESSAGE_COPY:
			{
				fValues.add("NoAck"); //$NON-NLS-1$
				fValues.add("Repro"); //$NON-NLS-1$
				break;
			}
			case MESSAGE_COPY_AND_CONFIRMATION:
			{
				fValues.add("Ack"); //$NON-NLS-1$
				fValues.add("Repro"); //$NON-NLS-1$
				break;
			}
			default:
				break;
		}
	}

	/**
	 * @return option values of this type separated by blanks
	 */
	public String getOptionValue()
	{
		final Vector<String> fValues = new Vector<String>();
		addToValues(fValues);
		return Util.collectionToSeparatedList(fValues, " "); //$NON-NLS-1$
	}

	public static ListservListAcknowledgeType parseFromValues(final CaseIgnoringStringList fValues)
	{
		// Both keywords must be tested before the single ones; otherwise a list with REPRO and ACK
		// would be parsed as MESSAGE_COPY.
		if(fValues.contains("REPRO") && fValues.contains("ACK")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return MESSAGE_COPY_AND_CONFIRMATION;
		}
		if(fValues.contains("REPRO")) //$NON-NLS-1$
		{
			return MESSAGE_COPY;
		}
		if(fValues.contains("ACK")) //$NON-NLS-1$
		{
			return SHORT_CONFIRMATION;
		}
		// NONE is returned when neither keyword is present, including for an empty list.
		return NONE;
	}
}
