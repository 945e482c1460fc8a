package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.recipients.form.HeaderFieldType;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Headers type for recipients taken from a LISTSERV list.
 */
public class ListservListHeaders extends ListservHeaders {
	static final long serialVersionUID = -6951211688112471586L;

	public static final String NAME_HEADER="NAME";

	/**
	 * The email header; it is also the header that bypasses validation.
	 */
	public static final String TO_HEADER="*TO";

	/* DEFAULT_HEADER_VALUES is a shared static object.  It is petrified as soon
	 * as it is created, and cloned whenever the headers are reset.
     */
	private static final PetrifiableVector<HeaderField> DEFAULT_HEADER_VALUES = 
			new PetrifiableVector<HeaderField>(HeaderField.class);
    static {
		// EMAIL comes first and NAME second; hasAdditionalMergeColumns counts on these two places.
		DEFAULT_HEADER_VALUES.add(new HeaderField(HeaderFieldType.EMAIL, TO_HEADER, TO_HEADER));
		DEFAULT_HEADER_VALUES.add(new HeaderField(HeaderFieldType.NAME, NAME_HEADER, NAME_HEADER));
		// Petrified once here. reset hands out clones, so the shared defaults are never altered.
		DEFAULT_HEADER_VALUES.petrify();
   } // static

    /**
     * The type of headers that was used for this list.
     */
    private HeaderUsageType mHeaderUsageType;

	
    public ListservListHeaders() {
    	super(DEFAULT_HEADER_VALUES);
    }
    
    public ListservListHeaders(ListservListHeaders originalHeaders) {
    	super(originalHeaders.mHeaderFields);
    	// The header usage type is copied along with the fields.
    	this.mHeaderUsageType = originalHeaders.getmHeaderUsageType();
    } // constructor

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Java serialization first calls ListservHeaders.readObject as well, so
		// convertValuesToHeaderFields runs twice for each instance.
		convertValuesToHeaderFields();
	} // readObject

	@Override
	public HeaderUsageType getmHeaderUsageType() {
		return mHeaderUsageType;
	} // getmHeaderUsageType

	public void setmHeaderUsageType(HeaderUsageType pHeaderUsageType) {
		this.mHeaderUsageType = pHeaderUsageType;
	} // setHeaderUsageType

    //Replace the NAME header field if the name differs.
    public void setNameHeader(String pNameHeader) {
    	if (!getmNameHeader().equals(pNameHeader)) {
    		// The field is replaced at the NAME position, keeping the field order. An equal name
    		// leaves both the fields and the changed flag alone.
    		mHeaderFields.set(getmNameHeaderIndex(), 
    				new HeaderField(HeaderFieldType.NAME, pNameHeader, pNameHeader));
    		
    		setChanged(true);
    	}
    } // setNameHeader

	@Override
	public String headerToBypassValidation() {
		return TO_HEADER;
	} // headerToBypassValidation
	
	/**
	 * Only the fields are reset; mHeaderUsageType keeps its value.
	 */
	@Override
	public void reset() {
		//Use clone to prevent static variable DEFAULT_HEADER_VALUES from being messed up.
		setHeaderFields((PetrifiableVector<HeaderField>)DEFAULT_HEADER_VALUES.clone());
	} // reset
} // ListservListHeaders
