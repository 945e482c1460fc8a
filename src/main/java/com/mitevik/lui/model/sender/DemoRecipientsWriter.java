package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writer of "DEMO" recipients
 * But with special "mode", where a special data (opcode or file-based records)
 * will be written to listserv
 */
public class DemoRecipientsWriter extends ListRecipientsWriter {

	/**
	 * Set only by writeDemoStream. writeToDD writes through this field, so writeToDD must not run
	 * before a demo stream has been given.
	 */
	private DataOutputStream mDemoSendSMTPStream;
	/**
	 * Non-null only when the address-list constructor was used. In that case writeDemoStream
	 * writes opcode lines for these addresses instead of the list recipients.
	 */
	private String[] mAddressList;

	/**
	 * Ctr for recipients taken from the recipients info
	 * 
	 * @param pWriter
	 * @param pRecipients
	 * @param pInfo
	 * @param pUserData
	 * @param pDoAntiVirusCheck
	 */
	public DemoRecipientsWriter(MailJobSender pWriter, SendableMailData pRecipients, SendableRecipientsInfo pInfo, User pUserData,
									boolean pDoAntiVirusCheck)
	{
		super(pWriter, pRecipients, pInfo, pUserData, pDoAntiVirusCheck, false);
	}

	public DemoRecipientsWriter(MailJobSender pWriter, SendableMailData pRecipients, String[] pAddressList, User pUserData,
									boolean pDoAntiVirusCheck)
	{
		super(pWriter, pRecipients, null, pUserData, pDoAntiVirusCheck, false);
		this.mAddressList = pAddressList;
	}


	@Override
	public String writeRecipientsDD(Integer megaJobNumber) {
		// Demo sending builds the whole job in writeDemoStream, so the DD-based path is not
		// available here.
		throw new UnsupportedOperationException();
	}

	/**
	 * Writes the demo job header, the recipients and the epilog to the given stream
	 * 
	 * @param os
	 * @return number of written recipients, 0 if the recipients could not be determined
	 * @throws ListservConnection.NoListservDefinedException 
	 * @throws MessageForUserException 
	 * @throws InternalServerException 
	 * @throws ZXObjectStoreException 
	 * @throws ListservConnection.ListservIOException 
	 * @throws ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException 
	 * @throws ExceptionAwareIterator.IteratorException 
	 */
	public int writeDemoStream(DataOutputStream os)
			throws ExceptionAwareIterator.IteratorException, ListservConnection.ListservIOException,
						IOException, ListservConnection.NoListservDefinedException, InternalServerException, MessageForUserException,
						ZXObjectStoreException, ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException
	{
	// Must be stored before any recipient line is written, because writeToDD writes to this
	// stream.
	this.mDemoSendSMTPStream = os;
	try {
		mDemoSendSMTPStream.writeBytes("//" + mFullJobID + "-" + LUIMain.getInstanceID() + " JOB ECHO=NO" + "\r\n");
		mDemoSendSMTPStream.writeBytes("DISTRIBUTE MAIL-MERGE FROM=" + getDefaultBounceAddress());
		if (mDoAntiVirusCheck) {
			mDemoSendSMTPStream.writeBytes(" AV=YES");
		}
		mDemoSendSMTPStream.writeBytes(" PW=" + mUserHubSettings.getSendConnection().mClientPassword + "\r\n");
		mDemoSendSMTPStream.writeBytes("//TO DD *" + "\r\n");
	} catch (IOException e) {
		throw new ListservConnection.ListservIOException("Unable to perform demo sending", mUserHubSettings.getSendConnection(), e);
	}

	int count;
	if (this.mAddressList != null)
	{
		/*
		 *	OPCODE BASED RECIPIENTS
		 */
		
		@SuppressWarnings("deprecation")
		final String encoding = StandardCharsets.US_ASCII.name();
		for (String address : this.mAddressList)
		{
			// Each address gives two lines. For an address A, the first is *XDFN EMAIL="A" and the
			// second is A PROBE.
			this.writeToDD("*XDFN EMAIL=\"" + address + "\"", encoding, true);
			this.writeToDD(address + " PROBE", encoding, true);
		}

		// Every array entry counts, duplicates included. An empty array returns 0, but the header
		// and epilog are still written.
		count = this.mAddressList.length;
	}
	else
	{
		/*
		 *	REGULAR BASED RECIPIENTS
		 */

		try
		{
			count = this.writeListRecipients(false, -1);
		}
		catch (Recipients.ValidateBeforeSendingException | HostedListBase.ListNotFoundException
					| ListContainer.DatasetNotFoundException e)
		{
			// Log the error and report no recipients
			LUIMain.sLogger.log("Error while performing demo sending, returning 0. Error was: \r\n" + Util.getStackTrace(e));
			// Returning here skips the epilog, so the stream ends right after the //TO DD * line.
			return 0;
		}
		
	}


	try {
		// Put out the delimiters for the demo set
		mDemoSendSMTPStream.writeBytes("/*" + "\r\n" + "//DATA DD *,EOF" + "\r\n");
		// the message's To header first, as the DATA of a job given through data sets has it
		writeToHeader();
	} catch (IOException e) {
		throw new ListservConnection.ListservIOException("Unable to complete epilog for demo sending", e);
	}

	return count;
	}

	/*
	*	Special writer to demo OUT stream
	*
	*	(non-Javadoc)
	*	@see com.mitevik.lui.model.sender.RecipientsWriterBase#writeToDD(java.lang.String, java.lang.String, boolean)
	*/
	@Override
	protected void writeToDD(String pBuffer, String pEncoding, boolean pWriteCRLF) throws IOException {
		// An unknown encoding name fails here with an IOException before any byte is written.
		this.mDemoSendSMTPStream.write(pBuffer.getBytes(pEncoding));
		if (pWriteCRLF) {
		   this.mDemoSendSMTPStream.writeBytes("\r\n");
		}
	}

}
