/*
 * Reads a LISTSERV full-details response. Lines starting with "*" are collected as header until
 * the first subscriber row; the header is then checked and parsed for title, DBMS backing,
 * description and import messages. The constructor rejects responses that start with an
 * unexpected-error message, lists missing at the server, lists this instance already holds in a
 * cached container, and headers that carry a list-ID marker or are flagged disabled. The first row
 * is parsed eagerly and the rest stream lazily through an iterator handed to the persistent large
 * object. Name counters grow as rows are parsed, and the reader is closed once rows end.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorFullName;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservListHeaderUtil;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.IOException;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ListservListFullDetailsParser {
	
	public static class LISTSERVListAlreadyInThisListContainerException extends Exception {}
	/**
	 * Exception indicating that the LISTSERV list has been found, but is not allowed because
	 * it has been exported by this application instance previously
	 */
	public static class LISTSERVListNotAllowedForConversionException extends Exception {}
	
	private ListservListHeaderWrapper			mListHeader;
	private String								mOriginalUnparsedHeader;
	private boolean								mListDBMSBacked;
	private String								mListTitle;
	private final PersistentLargeObject			mSubscribers;
	private Vector<ListservListHeaderParser.
		ZImportMessage>							mImportMessages;
	private long								mSubscribersWithoutName;
	private long								mSubscribersWithInvalidName;
	private final UserColumnInputValidatorFullName	mNameValidator=
		new UserColumnInputValidatorFullName();
	
	//the reader to be used to further read subscribers lazily
	private ListservConnection.TCPGUIResponseReader		mReader;
	/**
	 * Row read ahead but not yet handed out; null means the next row must still be read from
	 * mReader.
	 */
	private ListservListSubscriptionRow					mCurrent;
	
	public ListservListFullDetailsParser(String fullDetailsResult, 
			ListservConnection.TCPGUIResponseReader fullDetailsResultReader, 
			String listName, CacheScope scope, CacheScopeHubSettings settings)
				throws IOException, ExceptionAwareIterator.IteratorException, 
					ListservListHeaderParser.ZXIncompatibleListHeaderException,
					ZXListNotFoundAtLISTSERVException, 
					ListservConnection.ListservIOException,
					LISTSERVListNotAllowedForConversionException,
					ZXObjectStoreException, 
					LISTSERVListAlreadyInThisListContainerException, 
					InternalServerException {
		
		// A missing or empty name is treated as a caller error and thrown as an Error, not as a
		// checked exception.
		if (listName == null || listName.isEmpty())
			throw new Error("Invalid empty list name - caller should have checked this");
		
		mReader= fullDetailsResultReader;
			
		StringBuilder header= new StringBuilder();
		boolean firstLineRead= false, checkedForListNotPresent= false;
		StringBuilder onUnexpectedErrorMsg= null;
		String line;
		
		while ((line= mReader.readLine()) != null) {
			// Only a first line starting with the error text switches to error mode. From then on
			// every remaining line is appended, and the collected message is thrown after the
			// loop.
			if (!firstLineRead && onUnexpectedErrorMsg == null && 
				line.startsWith("An unexpected error occurred")) {
				
				//collect the error message with all following lines
				onUnexpectedErrorMsg= new StringBuilder(line);
				continue;
			}
			if (onUnexpectedErrorMsg != null) {
				onUnexpectedErrorMsg.append("\r\n").append(line);
				continue;
			}
			
			// Only the first non-error line is tested for the not-found message, because
			// checkedForListNotPresent is set right after it.
			if (!checkedForListNotPresent && (line.startsWith("There is no "+listName+" list")))
				throw new ZXListNotFoundAtLISTSERVException();
			
			checkedForListNotPresent= true;
			
			firstLineRead= true;
			
			// The first line not starting with "*" is taken as the first subscriber row and ends
			// header collection.
			if (line.startsWith("*")) {
				header.append(line).append("\r\n");
			} else {
				if (mListHeader != null)
					continue;
				
				//rather exact check if this list is already in this list container
				String parsedID= ListservListHeaderUtil.parseIDFromListHeader(header.toString());
				String instanceIDPrefix= LUIMain.getInstanceID()+".";
				// Example: with instance ID "A" and parsed ID "A.7.42", the prefix "A." matches,
				// idPart is "7" and listID is "42". If container "7" is cached for this scope and
				// holds list "42", the import is refused.
				if (parsedID != null && parsedID.startsWith(instanceIDPrefix)) {
					//this list has an import ID from this instance
					int idSeperatorPos= parsedID.indexOf('.', instanceIDPrefix.length());
					// An ID with no second dot gives no container part, so no container lookup
					// happens.
					String idPart= (idSeperatorPos == -1 ? null : 
						parsedID.substring(instanceIDPrefix.length(), idSeperatorPos));
					
					ListContainer container= idPart == null ? null :
						LUIMain.getListContainerCache().getEntry(scope, idPart);

					String listID= parsedID.substring(idSeperatorPos+1);
					if (container != null) {
						//compatible container with this import ID was found... locate list ID
						if (container.getHostedList(listID) != null)
							throw new LISTSERVListAlreadyInThisListContainerException();
					}
				}
				
				//create list header parser
				parseHeader(header, listName, settings);
				
				//grab first result line
				mCurrent= getCurrentFromResultLine(line);
				break;
			}
		}
		
		if (onUnexpectedErrorMsg != null) {
			throw new ListservConnection.ListservIOException(
				"Unexpected error when trying to parse header for " +
				listName+":\r\n"+onUnexpectedErrorMsg);
		}
		
		// These rejections run after the loop, even when the header was already parsed at the
		// first row.
		if (header.toString().contains("Maestro-List-ID: ") || 
				ListservListHeaderWrapper.isDisabledHeader(header.toString()))
			throw new LISTSERVListNotAllowedForConversionException();
		
		// If the response held only header lines, the loop never reached parseHeader, and mCurrent
		// is still null.
		if (mListHeader == null) {
			//header was not parsed yet since no subscriber row followed it
			parseHeader(header, listName, settings);
		}

		ExceptionAwareIterator<ListservListSubscriptionRow> iterator= 
			new ExceptionAwareIterator<ListservListSubscriptionRow>() {
				private boolean	mEndDetected;
				
				@Override
				public boolean hasNext() throws IteratorException {
					// After finishWork the reader is null, so this flag must stop any further
					// read.
					if (mEndDetected)
						return false;
					
					if (mCurrent == null) {
						try {
							// Reads one line ahead. A line that does not split into exactly three
							// fields yields null, which ends the iteration.
							mCurrent= getCurrentFromResultLine(mReader.readLine());
						} catch (IOException e) {
							// On a read failure the reader is closed and the end is marked before
							// the wrapped exception is thrown.
							finishWork();
							throw new IteratorException(e);
						}
					}
					boolean res= mCurrent != null;
					if (!res)
						finishWork();
					return res;
				}
				
				@Override
				public ListservListSubscriptionRow next() throws IteratorException {
					// next also works without a prior hasNext call, because it triggers the read
					// itself.
					if (mCurrent == null && !hasNext())
						throw new NoSuchElementException();
					//here we _surely_ have a current row!
					ListservListSubscriptionRow res= mCurrent;
					// Clearing the buffered row makes the following hasNext read a new line.
					mCurrent= null;
					return res;
				}
				
				// Errors while closing are ignored, so ending the iteration never throws.
				private void finishWork() {
					try {
						mReader.close();
					} catch (Exception e) {
						//ignore
					}
					mReader= null;
					mEndDetected= true;
				}};
		
		mSubscribers= new PersistentLargeObject(iterator, false, "subscriber rows");
	}
	
	private void parseHeader(StringBuilder header, String listName, CacheScopeHubSettings settings) 
		throws ListservListHeaderParser.ZXIncompatibleListHeaderException {
		
		ListservListHeaderParser parser= new ListservListHeaderParser(
			listName, header.toString(), settings);
		
		// The raw header text is kept next to the parsed wrapper.
		mOriginalUnparsedHeader= header.toString();
		parser.parseKeywordSemanticsForImport();

		mListDBMSBacked= parser.ismListDBMSBacked();
		mListHeader= parser.getmListHeader();
		mListTitle= parser.getmTitle();
		
		String description= parser.getListDescription();
		// A description found by the parser replaces the wrapper's description; otherwise the
		// wrapper's own one stays.
		if (description != null)
			mListHeader.setDescription(description);
		
		mImportMessages= parser.getmImportMessages();
	}
	
	private ListservListSubscriptionRow getCurrentFromResultLine(String lineRead) {
		Vector<String> splittedLine;
		try {
			// Splits on commas, honoring double-quoted fields. Any count other than three returns
			// null, which the iterator treats as the end of rows.
			splittedLine= Util.splitQuotedSmart(lineRead, '\"', ',');
			if (splittedLine.size() != 3)
				return null;
		} catch (ParseException e) {
			// An unparsable quoted row is reported with notification and also ends the iteration.
			LUIMain.sLogger.logAndNotify(
				"Unable to parse imported LISTSERV list subscriber row: "+
				Util.getStackTrace(e));
			return null;
		}
		
		ListservListSubscriptionRow res= new ListservListSubscriptionRow(
			splittedLine.elementAt(0), splittedLine.elementAt(1), 
			splittedLine.elementAt(2));

		//NPEs should not happen here
		if ("No Name Available".equals(res.getmRealName()))
			mSubscribersWithoutName++;
		
		try {
			// The transformed value is discarded; only a validation failure is counted.
			mNameValidator.transformAndValidateValueInput("NAME", res.getmRealName(), 
				"hosted.msg.dateFormat.", LUIMain.getDefaultBundle());
		} catch (ZXUserColumnInputValidationException uciiue) {
			mSubscribersWithInvalidName++;
		}
		
		return res;
	}

	public ListservListHeaderWrapper getmListHeader() {
		return mListHeader;
	}

	public String getOriginalUnparsedHeader() {
		return mOriginalUnparsedHeader;
	}

	public String getmListTitle() {
		return mListTitle;
	}

	public PersistentLargeObject getmSubscribers() {
		return mSubscribers;
	}

	public long getmSubscribersWithInvalidName() {
		return mSubscribersWithInvalidName;
	}

	public long getmSubscribersWithoutName() {
		return mSubscribersWithoutName;
	}

	public Vector<ListservListHeaderParser.ZImportMessage> getmImportMessages() {
		return mImportMessages;
	}

	public boolean ismListDBMSBacked() {
		return mListDBMSBacked;
	}

}
