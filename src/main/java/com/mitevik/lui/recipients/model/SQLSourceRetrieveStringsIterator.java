package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class is responsible for taking a resultset and converting its elements
 * to Strings.
 * 
 */
public abstract class SQLSourceRetrieveStringsIterator<E> 
extends SQLSourceIteratorBase<E>
implements SQLSourceIteratorBase.ValueForVectorProducer<String> {
	private String mEncoding;

	protected SQLSourceRetrieveStringsIterator(ResultSet theResultSet, ProgressReporter theReporter, String theEncoding) throws SQLException {
		super(theResultSet, theReporter);
		mEncoding = theEncoding;
	}

	/**
	 * Returns a String for any column type. SQL NULL becomes an empty string, so null and empty
	 * values cannot be told apart afterwards.
	 */
	public synchronized String getValueFromResultSet(int theSQLSourceColumn) throws SQLException, InternalServerException {
		Object object = mResultSet.getObject(theSQLSourceColumn);
		String result;
		if (object instanceof Clob) {
			Clob clob = (Clob)object; // Cast, so we can then read its character stream
			Reader reader = clob.getCharacterStream();
			BufferedReader bufferedClobReader = new BufferedReader(reader);
			StringBuilder clobData = new StringBuilder();
			String line;
			boolean firstLine = true;
			try {
				// readLine drops each terminator, whether LF, CR or CRLF. Lines are rejoined with
				// CRLF and no trailing break is kept, e.g. "a\nb\n" becomes "a\r\nb".
				while ((line = bufferedClobReader.readLine()) != null) {
					if (!firstLine) {
					    // A CR/LF is needed to separate the data lines again
						clobData.append("\r\n");
					}
					clobData.append(line);
					firstLine = false;
				}
			} catch (IOException ex) {
				throw new InternalServerException("Unable to read CLOB from database", ex);
			} finally {
				try {
					bufferedClobReader.close();
				} catch (IOException ex) {
					// the data has been read or already failed; nothing more to do
				}
			}
			result = clobData.toString();
		}
		// Convert byte[] ourselves to a string using the configured encoding.
		else if (object instanceof byte[]) {
			byte[] bytes = (byte[])object;
			try {
				// Bytes are decoded with the encoding given at construction; an unknown encoding
				// name is treated as a fatal Error.
				result = new String(bytes, mEncoding);
			} catch (UnsupportedEncodingException ex) {
				throw new Error(mEncoding + " not supported", ex);
			}
		}
		else if (object != null) { //This should even be true for data other than strings
			result = object.toString();
		}
		else {//null value encountered
			result = "";
		}
		return result;
	}
}
