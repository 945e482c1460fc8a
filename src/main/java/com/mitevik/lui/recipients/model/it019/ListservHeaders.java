package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.recipients.form.HeaderFieldType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Headers type for recipients taken from a LISTSERV list: an EMAIL field, a
 * NAME field and optional additional merge fields.
 */
public abstract class ListservHeaders extends Headers {
	static final long serialVersionUID = 3251367231117664769L;
	
	protected ListservHeaders(Vector<HeaderField> headerFields) {
		super(headerFields);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Runs after the serialized fields are restored, so every deserialized instance goes
		// through convertValuesToHeaderFields.
		convertValuesToHeaderFields();
	}

	public boolean hasAdditionalMergeColumns() {
		// EMAIL and NAME take two places, so any third field counts as an additional merge column.
		return mHeaderFields != null && mHeaderFields.size() > 2;
	}
	
	//Remove the first NAME header field.
	public static void removeNameHeaderField(Vector<HeaderField> pHeaderFields) {
		// Changes the given vector in place and removes only the first NAME field found; later
		// ones stay.
		for (int i = 0; i < pHeaderFields.size(); i++) {
			if (pHeaderFields.get(i).type() == HeaderFieldType.NAME) {
				pHeaderFields.removeElementAt(i);
				break;
			} // if
		} // for
	} // removeNameHeaderField

	
    ///////////////////////////////////////////////////////////////////
    ///////////////////////// Model bean methods //////////////////////

    public String getmMergeHeaderNames()
    {
    	// Returns the other field names in order, separated by CRLF. For EMAIL, NAME, CITY, ZIP it
    	// gives "CITY\r\nZIP". The result is empty when there are none.
    	StringBuilder builder = new StringBuilder();
    	for (HeaderField field : mHeaderFields) {
    		if (field.type() != HeaderFieldType.EMAIL && field.type() != HeaderFieldType.NAME) {
    			if (!builder.isEmpty())
    				builder.append("\r\n");
    			builder.append(field.mergeFieldName());
    		} // if
    	} // for
    	return builder.toString();
    } // getmMergeHeaderNames

    public void setmMergeHeaderNames(String param)
    {
    	// Compared ignoring case, so input that differs only in case leaves the fields as they
    	// are. Null is ignored.
    	if (param == null || param.equalsIgnoreCase(getmMergeHeaderNames()))
    		return;

    	//Drop the existing additional merge fields before adding the new ones
    	removeAdditionalMergeFields();
    	
    	// Either CR or LF splits, so LF-only input works too. Whitespace-only lines are dropped.
    	// Names are upper-cased and used as both name and merge field name, and duplicates are
    	// kept.
    	StringTokenizer mergeFields = new StringTokenizer(param, "\r\n");
    	while (mergeFields.hasMoreTokens()) {
    		String field = mergeFields.nextToken().trim();
    		if (field.isEmpty())
    			continue;
    		
    		field = field.toUpperCase();
    		
    		mHeaderFields.add(new HeaderField(HeaderFieldType.ADDITIONAL_MERGE_FIELD, 
    				field, field));
    	} // while
    } // setmMergeHeaderNames

    //Clean out any additional merge fields, keeping only the EMAIL and NAME fields.
    public void removeAdditionalMergeFields()
    {
		setChanged(true);
		// A new vector is built rather than removing in place, so the previous vector is left
		// untouched.
		PetrifiableVector<HeaderField> pHeaderFields = new PetrifiableVector<HeaderField>(HeaderField.class);
		for (HeaderField headerField : mHeaderFields) {
			if (headerField.type() == HeaderFieldType.EMAIL || headerField.type() == HeaderFieldType.NAME)
				pHeaderFields.add(headerField);
		} // for
		mHeaderFields = pHeaderFields;
    } // removeAdditionalMergeFields
} // ListservHeaders
