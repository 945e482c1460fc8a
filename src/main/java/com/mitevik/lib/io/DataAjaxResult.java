/*
 * Builds an AJAX response as XML fragments. The write methods append named elements to mData,
 * writeUserError appends to mUserErrors, and setSystemError records one error text with optional
 * parameters. Rendering through toXML or writeXML produces exactly one of three forms: the system
 * error wrapped in data if one was set, otherwise the user errors wrapped in usererror if any
 * exist, otherwise the collected data wrapped in data. Array, collection and stream writers emit
 * one element per item under the same name, so repeated elements form a list.
 */
package com.mitevik.lib.io;

import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.stream.Stream;

public class DataAjaxResult implements AjaxResult{

	/**
	 * Concatenated element fragments without the enclosing data tag. It is emptied after writeXML,
	 * and when toXML renders a system error.
	 */
	private StringBuilder mData = new StringBuilder();

	/**
	 * Kept apart from mData and never cleared in this class, so user errors recorded once appear
	 * in every later rendering.
	 */
	private StringBuilder mUserErrors = new StringBuilder();
	/**
	 * When this is non-null, the system-error form wins over both user errors and data.
	 */
	private String mSystemError;
	private String mSystemErrorAdditionalParameters;

	public static final String SYSERROR = "syserror";
	public static final String SYSERROR_PARAMS = "syserrorparams";
	public static final String USERERROR = "usererror";
	public static final String DATA = "data";
	public static final String NUMBER = "number";
	public static final String BOOLEAN = "boolean";
	public static final String STRING = "string";
	public static final String NUMBERARRAY = "numberarray";
	public static final String BOOLEANARRAY = "booleanarray";
	public static final String STRINGARRAY = "stringarray";
	public static final String CDATA = "cdata";
	public static final String ERROR = "error";
	public static final String NAME_ATTR = "name";

	@Override
    public String toXML(){
		String result;
		// mData is reused here as the output buffer, so any data collected so far is discarded.
		if(this.mSystemError != null){
			mData.setLength(0);

    		mData.append("<"). append(DATA). append(">");
			// The error text and parameters are appended as given, without Util.encodeXMLString,
			// so the caller supplies them in the form they should take in the XML.
			mData.append("<").append(SYSERROR).append(">").append(this.mSystemError).append("</").append(SYSERROR).append(">");
			if(this.mSystemErrorAdditionalParameters != null){
				mData.append("<").append(SYSERROR_PARAMS).append(">").append(this.mSystemErrorAdditionalParameters).append("</").append(SYSERROR_PARAMS).append(">");
			}
    		mData.append("</"). append(DATA). append(">");

    		result = mData.toString();
		}else{
			// Example: after writeInt("n", 1) and writeUserError("f", "bad"), the output is only
			// the usererror element and the number is dropped.
			if(!this.mUserErrors.isEmpty()){
	    		result = "<"+ USERERROR +">" + this.mUserErrors + "</"+ USERERROR +">";
			}else{
	    		result = "<"+ DATA +">" + mData + "</"+ DATA +">";
			}
		}

		return result;
    }

	@Override
	public void writeXML(Writer aWriter) throws IOException {
        if(this.mSystemError != null){
            aWriter.write("<" + DATA + ">");
            aWriter.write("<" + SYSERROR + ">");
            aWriter.write(this.mSystemError);
            aWriter.write("</" + SYSERROR + ">");

            if(this.mSystemErrorAdditionalParameters != null){
                aWriter.write("<" + SYSERROR_PARAMS + ">");
                aWriter.write(this.mSystemErrorAdditionalParameters);
                aWriter.write("</" + SYSERROR_PARAMS + ">");
            }

            aWriter.write("</" + DATA + ">");
        }else{
            if(!this.mUserErrors.isEmpty()){
                aWriter.write("<"+ USERERROR +">" + this.mUserErrors + "</"+ USERERROR +">");
            }else{
                aWriter.write("<"+ DATA +">" + mData + "</"+ DATA +">");
            }
        }

        //обнулить
        mData.setLength(0);
	}

	public 	void writeOk(){
		this.mData.append("<ok/>");
	}

	public void writeInt(String aName, int aValue)
	{
		// Example: writeInt("count", 5) appends <number name="count">5</number>. aName goes into
		// the attribute as given.
		this.mData.append("<"). append(NUMBER). append(" "). append(NAME_ATTR). append("=\""). append(aName).
			append("\">"). append(aValue). append("</"). append(NUMBER). append(">");
	}

	public void writeLong(String aName, long aValue)
	{
		this.mData.append("<"). append(NUMBER). append(" "). append(NAME_ATTR). append("=\""). append(aName).
			append("\">"). append(aValue). append("</"). append(NUMBER). append(">");
	}

	public void writeFloat(String aName, float aValue)
	{
		// Int, long, float and double all share the number element, so the tag does not tell them
		// apart. The value text comes from StringBuilder.append; for example, 1.5f gives 1.5.
		this.mData.append("<"). append(NUMBER). append(" "). append(NAME_ATTR). append("=\""). append(aName).
			append("\">"). append(aValue). append("</"). append(NUMBER). append(">");
	}

	public void writeDouble(String aName, double aValue)
	{
		this.mData.append("<"). append(NUMBER). append(" "). append(NAME_ATTR). append("=\""). append(aName).
			append("\">"). append(aValue). append("</"). append(NUMBER). append(">");
	}

	public void writeBoolean(String aName, boolean aValue)
	{
		this.mData.append("<"). append(BOOLEAN). append(" "). append(NAME_ATTR). append("=\""). append(aName).
			append("\">"). append(aValue). append("</"). append(BOOLEAN). append(">");
	}

	public void writeString(String aName, String aValue)
	{
		// Only the value passes through Util.encodeXMLString; the name is appended unchanged.
		this.mData.append("<"). append(STRING). append(" "). append(NAME_ATTR). append("=\""). append(aName).
			append("\">"). append(Util.encodeXMLString(aValue)). append("</"). append(STRING). append(">");
	}

	public void writeCData(String aName, String aValue)
	{
		this.mData.append("<"). append(CDATA). append(" "). append(NAME_ATTR). append("=\""). append(aName).
			append("\"><![CDATA[");

		// The value is placed inside a CDATA section through Util.appendSanitizedXMLCData instead
		// of being encoded with Util.encodeXMLString.
		Util.appendSanitizedXMLCData(mData, aValue);

		this.mData.append("]]></"). append(CDATA). append(">");
	}

    public void writeCData(
            String aName,
            String aValue,
            Writer aWriter
    )
            throws IOException {
        // Writes straight to aWriter and never touches mData, so this element is absent from this
        // object's toXML and writeXML output.
        aWriter.write("<" + CDATA + " " + NAME_ATTR + "=\"");
        aWriter.write(aName);
        aWriter.write("\"><![CDATA[");

        Util.writeSanitizedXMLCData(aValue, aWriter);

        aWriter.write("]]></" + CDATA + ">");
    }

	public  void writeIntArray(String aName, int[] aInts) {
        // Example: writeIntArray("ids", new int[]{3, 4}) appends two numberarray elements named
        // ids. An empty array appends nothing, so no element with that name appears.
        for(int value: aInts){
            this.mData.append("<"). append(NUMBERARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(NUMBERARRAY). append(">");
        }
	}

	public  void writeLongArray(String aName, long[] aLongs) {
        for (long value : aLongs){
            this.mData.append("<"). append(NUMBERARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(NUMBERARRAY). append(">");
        }
	}

	public  void writeFloatArray(String aName, float[] aFloats) {
        for (float value : aFloats){
            this.mData.append("<"). append(NUMBERARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(NUMBERARRAY). append(">");
        }
	}

	public  void writeDoubleArray(String aName, double[] aDoubles) {
        for (double value : aDoubles){
            this.mData.append("<"). append(NUMBERARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(NUMBERARRAY). append(">");
        }
	}

	public void writeBooleanArray(String aName, boolean[] aBooleans) {
        for (boolean value : aBooleans){
            this.mData.append("<"). append(BOOLEANARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(BOOLEANARRAY). append(">");
        }
	}

	public void writeStringArray(String aName, String[] aStrings) {
        for (String value : aStrings){
            this.mData.append("<"). append(STRINGARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(Util.encodeXMLString(value)). append("</"). append(STRINGARRAY). append(">");
        }
	}

    public void     writeIntCollection(
            String              aName,
            Collection<Integer> aInts
    ) {
        // Each entry is unboxed to int, so a null entry throws NullPointerException partway
        // through and leaves earlier items already appended.
        for(int value : aInts){
            this.mData.append("<"). append(NUMBERARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(NUMBERARRAY). append(">");
        }
    }

    public void     writeLongCollection(
            String          aName,
            Collection<Long>    aLongs
    ) {
        for (long value : aLongs){
            this.mData.append("<"). append(NUMBERARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(NUMBERARRAY). append(">");
        }
    }

    public void     writeFloatCollection(
            String              aName,
            Collection<Float>   aFloats
    ) {
        for (float value : aFloats){
            this.mData.append("<"). append(NUMBERARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(NUMBERARRAY). append(">");
        }
    }

    public void     writeDoubleCollection(
            String              aName,
            Collection<Double>   aDoubles
    ) {
        for (double value : aDoubles){
            this.mData.append("<"). append(NUMBERARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(NUMBERARRAY). append(">");
        }
    }

    public void     writeBooleanCollection(
            String              aName,
            Collection<Boolean> aBooleans
    ) {
        for (boolean value : aBooleans){
            this.mData.append("<"). append(BOOLEANARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(value). append("</"). append(BOOLEANARRAY). append(">");
        }
    }

    public void     writeStringCollection(
            String          aName,
            Collection<String>  aStrings
    ) {
        for (String value : aStrings){
            this.mData.append("<"). append(STRINGARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                    append("\">"). append(Util.encodeXMLString(value)). append("</"). append(STRINGARRAY). append(">");
        }
    }

    public void writeIntStream(
            String aName,
            Stream<Integer> aIntegers
    ) {
        // forEachOrdered is a terminal operation, so it consumes the caller's stream. Items go
        // through append(Object), so a null item becomes the text null instead of failing.
        aIntegers.forEachOrdered(item ->
                this.mData.append("<"). append(NUMBERARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                        append("\">"). append(item). append("</"). append(NUMBERARRAY). append(">")
        );
    }

    public void writeStringStream(
            String aName,
            Stream<String> aStrings
    ) {
        aStrings.forEachOrdered(item ->
                this.mData.append("<"). append(STRINGARRAY). append(" "). append(NAME_ATTR). append("=\""). append(aName).
                        append("\">"). append(Util.encodeXMLString(item)). append("</"). append(STRINGARRAY). append(">")
        );
    }

    public void writeUserError(String aName, String aErrorText) {
		// User errors collect in their own buffer and, once any exist, replace the data in the
		// rendered result.
		this.mUserErrors.append("<"). append(ERROR). append(" "). append(NAME_ATTR). append("=\""). append(aName).
			append("\">"). append(Util.encodeXMLString(aErrorText)). append("</"). append(ERROR). append(">");
	}

	public void setSystemError(String aSystemError){
        // The single-argument form also resets any previously set parameters to null.
        setSystemError(aSystemError, null);
	}

    public void setSystemError(String aSystemError, String aSystemErrorAdditionalParameters){
        this.mSystemError = aSystemError;
        this.mSystemErrorAdditionalParameters = aSystemErrorAdditionalParameters;
    }

}
