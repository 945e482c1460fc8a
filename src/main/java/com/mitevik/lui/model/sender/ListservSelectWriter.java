/*
 * Builds the DD parts and the DISTRIBUTE command for recipients that LISTSERV selects with an SQL
 * statement or an LDAP query. writeRecipientsDD writes the statement as one DD part and records
 * its identifier in mDDIdentifiersTO. It then opens a second part holding the To header and
 * returns the command line, whose selection clause depends on whether LDAP is used.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ListservSelectRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.SQLSourceListservSelect;

import java.io.IOException;
import java.io.StringReader;

/**
 * Writer of listserv-select recipients (DISTRIBUTE DBMS=YES or LDAP=YES)
 */
public class ListservSelectWriter
		extends RecipientsWriterBase
{
	private ListservSelectRecipients mRecipients;

	public ListservSelectWriter(MailJobSender pWriter, SendableMailData pRecipients, ListservSelectRecipients pRecips, User pUserData,
									boolean pDoAntiVirusCheck, boolean pDoBackgroundDistribute)
	{
		super(pWriter, pRecipients, pUserData, pDoAntiVirusCheck, pDoBackgroundDistribute);
		
		this.mRecipients = pRecips;
	}

	@Override
	protected RecipientsBase getRecipientsForDKIMValidate()
	{
		// DKIM validation works on the select recipients passed to the constructor.
		return this.mRecipients;
	}


	@Override
	public String writeRecipientsDD(Integer megaJobNumber) throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, IOException {
	  // Write SQL query
	  startNewDDPart(null);
	  SQLSourceListservSelect theSQL = this.mRecipients.getmSQLSourceListservSelect();
	  this.writeToDDMultiLineAsISO1(new StringReader(theSQL.getmSQLStatement()));
	  this.mDDIdentifiersTO.add(finishDDPart());

	  // Write the To header
	  startNewDDPart(null);
	  // A job-level override wins. Otherwise, when the recipients have names, the header takes a
	  // merged form: for name header NAME it is To: &NAME; <&*TO;>. Without names only the address
	  // variable is used.
	  String senderToHeaderOverride = this.mJob.getSenderToHeaderOverride();
	  if (senderToHeaderOverride != null) {
	     this.writeToDDAsISO1("To: " + senderToHeaderOverride, true);
	  } else if (this.mRecipients.hasRecipientNames(this.mSendAuthorizer)) {
	     this.writeToDDAsISO1("To: &" + this.mRecipients.getmHeaders().getmNameHeader() + "; <&*TO;>", true);
	  } else {
	     this.writeToDDAsISO1("To: &*TO;", true);
	  }

	  // SERVER= is added only for a non-null, non-empty server name: with email header EMAIL,
	  // server DB1 and no background, the clause reads DBMS=YES(EMAIL=EMAIL,SERVER=DB1).
	  String destName = theSQL.getmDatabaseServerName();
	  if (theSQL.ismLDAPUsed())
	  {
		  // The LDAP form differs from the DBMS form below only in its selection clause, LDAP=YES
		  // with the key E-MAIL instead of EMAIL. POOL, AV and DKIM follow in the same order in
		  // both.
		  return "DISTRIBUTE MAIL-MERGE MAESTRO=YES BACKGROUND=" + (this.mDoBackgroundDistribute ? "YES" : "NO")
				  + " LDAP=YES(E-MAIL=" + this.mRecipients.getmHeaders().getmEMailHeader()
				  + (((destName != null) && !destName.isEmpty()) ? ",SERVER=" + destName : "") + ") FROM=" + getDefaultBounceAddress()
				  + (this.mUserHubSettings.getmPoolLetter() != null ? " POOL="+this.mUserHubSettings.getmPoolLetter() : "")
				  + (this.mDoAntiVirusCheck ? " AV=YES" : "")
				  + (isSignForDKIM() ? " DKIM=YES" : "");
	  }

	  return "DISTRIBUTE MAIL-MERGE MAESTRO=YES BACKGROUND="
					   + (this.mDoBackgroundDistribute ? "YES" : "NO") + " DBMS=YES(EMAIL=" + this.mRecipients.getmHeaders().getmEMailHeader()
					   + (((destName != null) && !destName.isEmpty()) ? ",SERVER=" + destName : "") + ") FROM=" + getDefaultBounceAddress()
					   + (this.mUserHubSettings.getmPoolLetter() != null ? " POOL=" + this.mUserHubSettings.getmPoolLetter() : "")
					   + (this.mDoAntiVirusCheck ? " AV=YES" : "")
					   + (isSignForDKIM() ? " DKIM=YES" : "");
	}

}
