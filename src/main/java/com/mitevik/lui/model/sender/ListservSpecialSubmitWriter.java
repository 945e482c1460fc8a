/*
 * Builds the DD parts and the DISTRIBUTE command that send a job to a LISTSERV list selected with
 * DBMS=LIST. writeRecipientsDD writes the list's selection condition as the first DD part and
 * records its identifier in mDDIdentifiersTO. It then opens a second part holding the To header
 * and returns the command line. The command's FROM address comes from the job, or is derived from
 * the bounce connection when the job's address is empty.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

import java.io.IOException;

/**
 * Writer of 'regular' *LISTSERV lists as recipients
 */
public class ListservSpecialSubmitWriter extends RecipientsWriterBase  {

	private ListservListRecipients mRecipients;

	/**
	 * Ctr
	 * @param pWriter
	 * @param pRecipients
	 * @param pRecips
	 * @param pUserData
	 * @param pDoAntiVirusCheck
	 * @param pDoBackgroundDistribute
	 */
	public ListservSpecialSubmitWriter (MailJobSender pWriter, SendableMailData pRecipients, ListservListRecipients pRecips, User pUserData,
		boolean pDoAntiVirusCheck, boolean pDoBackgroundDistribute)
	{
		super(pWriter, pRecipients, pUserData, pDoAntiVirusCheck, pDoBackgroundDistribute);

		this.mRecipients = pRecips;
	}


	@Override
	protected RecipientsBase getRecipientsForDKIMValidate() {
		// DKIM validation uses the list recipients passed to the constructor.
		return this.mRecipients;
	}


	@Override
	public String writeRecipientsDD(Integer megaJobNumber) throws ListservConnection.ListservIOException,
			ListservConnection.NoListservDefinedException, IOException
	{
		 // Generate DD for list-select, conditions written on a single line
		 startNewDDPart(null);
		  ListservListSettings theList = this.mRecipients.getmListservList();
		  String listCondition = theList.getmListservListConditions();
		  // A null or empty condition is written as the literal 1, so the condition DD part is
		  // never empty.
		  if ((listCondition == null) || listCondition.isEmpty())
		  {
		  	listCondition = "1";
		  }
		  // Line breaks turn into spaces so the condition stays on one line: A=1, CR, LF, B=2
		  // becomes A=1  B=2.
		  this.writeToDDAsISO1(listCondition.replace('\r',' ').replace('\n',' '), true);
		  this.mDDIdentifiersTO.add(finishDDPart());

		 // Write the To header
		  startNewDDPart(null);
		  String senderToHeaderOverride = this.mJob.getSenderToHeaderOverride();
		  if (senderToHeaderOverride != null)
		  {
		    this.writeToDDAsISO1("To: " + senderToHeaderOverride, true);
		  }
		  else
		  {
		     this.writeToDDAsISO1("To: &*TOFIELD;", true);
		  }

		  StringBuilder distributeLine = new StringBuilder("DISTRIBUTE MAIL-MERGE MAESTRO=YES BACKGROUND=");
		  distributeLine.append(this.mDoBackgroundDistribute ? "YES" : "NO");
		  distributeLine.append(" DBMS=LIST(");
		  distributeLine.append(theList.getmListservListName());
		  String[] listOptions = theList.getmListservListOptions();
		  // Each option follows the list name after a comma, so list NEWS with options X and Y
		  // gives DBMS=LIST(NEWS,X,Y). A null options array leaves just the name.
		  for (int i = 0; (listOptions != null) && (i < listOptions.length); i++)
		  {
			  distributeLine.append(',');
			  distributeLine.append(listOptions[i]);
		  }
		  distributeLine.append(") FROM=");

		  // Calculate From line - use bounce account on job, failing that an owner address on the bounce host
		  String bounceAcct = this.mJob.getSenderBounceAddress();
		  if (bounceAcct.isEmpty())
		  {
			  // With automatic bounce handling, the address embeds the job ID and the instance ID
			  // as owner-nolist-<job>-<instance>. Otherwise it is owner- plus the list name. In
			  // both cases it is at the bounce connection's external host.
			  if (this.mRecipients.getmListservList().ismAutomaticBounceHandlingInMaestro())
			  {
				bounceAcct = "owner-nolist-" + this.mFullJobID + '-' + LUIMain.getInstanceID() + '@'
						+ getHostNameForEMailAddress(this.mUserHubSettings.getmBounceConnectionInfo().mExternalHost);
			  }
			  else
			  {
				// Use EXTERNAL hostname for owner-...
				bounceAcct = "owner-" + this.mRecipients.getmListservList().getmListservListName() + '@'
						+ getHostNameForEMailAddress(this.mUserHubSettings.getmBounceConnectionInfo().mExternalHost);
			  }
		  }
		  distributeLine.append(bounceAcct);

		  // POOL, AV and DKIM are appended in this fixed order, each only when its setting
		  // applies.
		  if (this.mUserHubSettings.getmPoolLetter() != null)
		  {
			  distributeLine.append(" POOL=").append(this.mUserHubSettings.getmPoolLetter());
		  }
		  if (this.mDoAntiVirusCheck)
		  {
			  distributeLine.append(" AV=YES");
		  }
		  if (isSignForDKIM())
		  {
			  distributeLine.append(" DKIM=YES");
		  }

		  return distributeLine.toString();
	}

}
