/*
 * Represents recipients drawn from a LISTSERV list, with the list settings and headers each held
 * in a field. Both fields are replaced as whole objects that are petrified on the way in, and
 * mIsModified is set when the new value differs. validateAndPrepareForSending rejects old-style
 * hosted lists, then runs verifyListCompatibility under the write lock; that method compares the
 * stored headers and topics with LISTSERV's current details, name header and list header. Each
 * mismatch surfaces as its own exception type, which is then mapped to a user-facing
 * ValidateBeforeSendingException. getAllListservLists lists the user's owned lists and drops every
 * one recorded in HostedListservListNamesTable.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.hosted.model.ZXListMailMergeStateIncompatibleAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListMergeFieldsChangedAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListNowHostedByMaestroException;
import com.mitevik.lui.hosted.model.ZXListTopicsChangedAtLISTSERVException;
import com.mitevik.lui.hosted.model.it019.ZHostedListservListInfo;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservListHeaderUtil;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.it019.ZListservListNameAndTitle;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;

import java.sql.SQLException;
import java.util.Collection;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Recipients taken from a LISTSERV list.  The list settings are stored in the
 * mListservList field.
 *
 */
public class ListservListRecipients extends Recipients
{
	private static final long serialVersionUID = 595615877485976881L;

	/**
	 * Starts as default headers (the *TO email field and the NAME field) and is replaced only
	 * through setmHeaders.
	 */
	private volatile ListservListHeaders mListservListHeaders = new ListservListHeaders();
	
	private volatile ListservListSettings mListservList = new ListservListSettings();

	/**
	 * Non-null for an old-style HLL (hosted listserv list), which can no
	 * longer be sent to.
	 */
	@Deprecated
	private ZHostedListservListInfo mHostedListservListInfo;

	/**
	 * The settings and headers start at their defaults, so a new instance refers to no list until
	 * its settings are replaced.
	 */
	public ListservListRecipients(MailJob pMyJob) {
		super(pMyJob);
	}

	////////////////////////////////////////////////////////
	////////////////////// Recipients implementation ////////////////////
	@Override
	public boolean ismComplete() {
		// Completeness rests only on the list settings, checked with a null argument.
		return mListservList.isComplete(null);
	}

	@Override
	public Headers getmHeaders() {
		return mListservListHeaders;
	}

	@Override
	public void setmHeaders(Headers pHeaders) {
		// Under the write lock, the modified-flag update and the swap of headers happen together
		// for every other holder of the lock.
		try (Sync.Lock writeLock = Sync.getWriteLock(this)){
			//This line ensures that the job is modified if you edit these.
			this.mIsModified = mIsModified || !pHeaders.equals(mListservListHeaders);
			
			//Make sure that the stored headers can't be altered afterwards
			pHeaders.petrify();
			// The argument must be a ListservListHeaders, or a ClassCastException is thrown after
			// it has already been petrified.
			this.mListservListHeaders = (ListservListHeaders)pHeaders;
		} // try
	} // setmHeaders

	@Override
	public boolean isTrackingTypeSupported(TrackingType pTrackingType) {
		// BLIND tracking is always supported and ANONYMOUS never; any other type depends on the
		// headers and the contribution type.
		if (pTrackingType == TrackingType.BLIND) {
			return true;
		} else if (pTrackingType == TrackingType.ANONYMOUS) { 
			return false;
		} // if
		long myTimestamp;
		Headers headers;
		ListservListSettings listservList;
		// Reads the headers and settings without the lock, repeating the read until
		// mModificationTimestamp is the same before and after, so both values come from one
		// modification state.
		do {
			myTimestamp = mModificationTimestamp;
			headers = getmHeaders();
			listservList = mListservList;
		} while (myTimestamp != mModificationTimestamp); //Retry if mModificationTimestamp is changed by the getmHeaders() or the mListservList() call.
		// Example: DISTRIBUTE contribution supports the tracking type even with non-mail-merge
		// headers; STANDARD contribution needs MAILMERGE headers.
		return headers.getmHeaderUsageType() == HeaderUsageType.MAILMERGE
				|| listservList.getmListContributionType() == ListContributionType.DISTRIBUTE;
	} // isTrackingTypeSupported


	/**
	 * Deliberately does nothing.
	 */
	@Override
	public void replaceSourceJob(String pOldJobId, MailJob pNewJob, CacheScope pCacheScope) {
	} // replaceSourceJob

	@Override
	public Collection<String> getSourceJobIDs(@Nullable CacheScope pCacheScope) throws SQLException, InternalServerException {
		// Returns null rather than an empty collection.
		return null;
	} // getSourceJobIDs

	@Override
	public RecipientsSource getmSource() 
	{
		// The settings object doubles as the recipients source.
		return  mListservList;
	}

	////////////////////////////////////////////////////////
	/////////////////////// Model Getter/Setters ///////////
	public ListservListSettings getmListservList() {
		return mListservList;
	}
	/**
	 * Must be called with the write lock held.
	 * @param pListservList
	 */
	private void setmListservList(ListservListSettings pListservList) {
		// This check runs only when assertions are enabled.
		assert Sync.hasWriteLock(this);

		// Once set, the flag stays true even if a later call restores the old settings.
		this.mIsModified = mIsModified || !pListservList.equals(this.mListservList);
		
		//Make sure the stored settings can't be changed afterwards.
		pListservList.petrify();
		// The settings are petrified before being stored, so any later change needs a new settings
		// object.
		this.mListservList = pListservList;
	}

	public boolean isOldStyleHLL()
	{
		return mHostedListservListInfo != null;
	}	
    // throws ValidateBeforeSendingException if the list can't be sent to
    @Override
    public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(User pUser, boolean pRecipientsStillWriting) 
    	throws ValidateBeforeSendingException, InternalServerException
    {
        // The name is read before the lock is taken and is used only to fill in the error
        // messages.
        String listname = mListservList.getmListservListName();
        
    	try (Sync.Lock writeLock = Sync.getWriteLock(this)){
            
        	// Old-style hosted lists are refused whatever their state; the message depends on
        	// whether the job's outer recipients are a target group.
        	if(isOldStyleHLL()){
        		if(mMyJob.getmOuterRecipients() instanceof TargetGroupRecipients){
        			throw new ValidateBeforeSendingException( new MessageForUserException("app.err.sendExceptionOldStyleHLLTargetGroupNoLongerSupported",
        					new String[] { listname }));
        		} 
        		else {
        			throw new ValidateBeforeSendingException( new MessageForUserException("app.err.sendExceptionOldStyleHLLDeliveryNoLongerSupported",
        					new String[] { listname }));
        		}
        	}
        	
        	// The headers come from getmHeaders, so a subclass's override is what gets verified.
        	verifyListCompatibility(getmHeaders(), mListservList, pUser);
        } catch (InternalServerException e) {
        	// Wrapping adds context to failures from the LISTSERV connection or the table lookup.
        	throw new InternalServerException("Error validating LISTSERV list", e);
		} catch (ListservConnection.NoListservDefinedException e) {
			throw new ValidateBeforeSendingException(e.getMessageForUserException());
		} catch (ZXListNotFoundAtLISTSERVException e) {
			// The list name is HTML-encoded because it is inserted into a user-facing message.
			throw new ValidateBeforeSendingException(
					new MessageForUserException("app.err.sendExceptionUnknownList", new String[] { Util.encodeHTMLString(listname) }),true);
		} catch (ZXListNowHostedByMaestroException e) {
			throw new ValidateBeforeSendingException(
					new MessageForUserException("app.err.sendExceptionListservListNowHosted", new String[] { Util.encodeHTMLString(listname) }),true);
		} catch (ZXListMailMergeStateIncompatibleAtLISTSERVException imsiale) {
			throw new ValidateBeforeSendingException(new MessageForUserException(
					"app.err.sendExceptionHeadersIncompatibleWithMailMerge", new String[] { Util.encodeHTMLString(listname) }),true);
       } catch (ZXListMergeFieldsChangedAtLISTSERVException mfw) {
			throw new ValidateBeforeSendingException(new MessageForUserException(
					"app.err.sendExceptionHostedListservListHasBeenChanged", new String[] { Util.encodeHTMLString(listname) }),true);
    	} catch (ZXListTopicsChangedAtLISTSERVException listTopicsModifiedWarning) {
			// This message carries no list name.
			throw new ValidateBeforeSendingException(new MessageForUserException(
					"app.err.sendExceptionUnknownTopics"),true);
       } catch (ListservConnection.MissingListservPasswordException mlpe) {
		    // A missing password and a wrong password get different messages.
		    throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionNoLISTSERVPassword"), true);
	    } catch (ListservConnection.BadListservPasswordException lenfe) {
	    	throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionIncorrectLISTSERVPassword"),true);
	   }
        
	   // Every successful run reports OK_UNCHANGED with no error info; nothing is changed here.
	   return new Pair<>(ExternalResourceVerificationResult.OK_UNCHANGED,null);
	}

	/**
	 * Returns the names and titles of all LISTSERV lists owned by the user
	 * that are not hosted lists.
	 */
	public static TreeSet<ZListservListNameAndTitle> getAllListservLists(User pUser) 
			throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException,
			ListservConnection.BadListservPasswordException, ListservConnection.MissingListservPasswordException,
			InternalServerException {
		// The connector may return null, and then null is returned as is.
		TreeSet<ZListservListNameAndTitle> allLists =
			UserLevelListservConnector.getConnector(pUser).getNamesAndTitlesOfOwnedListservLists();
		
		//Remove all elements from the TreeSet of allLists that are already hosted lists
		if (allLists != null) {
			// Hosted entries are gathered first and removed after the loop, because removing from
			// the TreeSet while iterating it would throw ConcurrentModificationException.
			Vector<ZListservListNameAndTitle> hostedLists = new Vector<>();
			for (ZListservListNameAndTitle listName: allLists) {
				try {
					if (HostedListservListNamesTable.get().getHostedListDetails(pUser, listName.mName) != null)
						hostedLists.add(listName);
				} catch (SQLException e) {
					// The first lookup failure aborts the whole listing, and no partial set is
					// returned.
					throw new InternalServerException("Unable to refresh available LISTSERV lists", e);
				}
			}
			allLists.removeAll(hostedLists);
		}
		return allLists;
	}

	private static boolean isValidTopicsList(String pHeader, String[] pTopics) {
		// With no selected topics there is nothing to check, so the topic list counts as valid.
		if (pTopics == null)
		{
			return true;
		}
		
		CaseIgnoringStringList maestroTopics = ListservListHeaderUtil.getTopicsFromHeader(pHeader);
		
		// Every selected topic must appear in the header's topics; e.g. header topics A and B with
		// A selected passes, C selected fails, and a header without topics fails.
		return maestroTopics != null && maestroTopics.containsAll(Util.arrayToVector(pTopics));
	}
	
	/**
	 * Check that header and list topics definitions line up with what is at LISTSERV.
	 */
	public static void verifyListCompatibility(Headers pHeadersToVerify, 
			ListservListSettings pListservList, User pUser) 
			throws InternalServerException, ListservConnection.NoListservDefinedException, 
			ListservConnection.BadListservPasswordException, ZXListNotFoundAtLISTSERVException, 
			ZXListMailMergeStateIncompatibleAtLISTSERVException, ZXListMergeFieldsChangedAtLISTSERVException, 
			ZXListTopicsChangedAtLISTSERVException, ListservConnection.MissingListservPasswordException,
			ZXListNowHostedByMaestroException {
		try {
			//The list name may not be set yet, in which case quietly ignore.
			String listName = pListservList.getmListservListName();
			// A null or empty name returns before LISTSERV is contacted, so a new job with no list
			// passes the check.
			if (listName == null || listName.isEmpty())
				return;
			
			// The checks that follow run in order: found, not hosted, and, for STANDARD
			// contribution only, header mail-merge usage equal to the list's mail-merge flag (both
			// true or both false).
			ListservListInfo listservListDetails = pListservList.getSelectedListDetails(pUser);
			
			//The list was not found.
			if (listservListDetails == null)
				throw new ZXListNotFoundAtLISTSERVException();
			
			//The list is hosted now.
			if (listservListDetails.isHosted())
				throw new ZXListNowHostedByMaestroException();
			
			//For standard contribution, the mail merge state of the headers must match the list.
			if (pListservList.getmListContributionType() == ListContributionType.STANDARD
					&& !(pHeadersToVerify.getmHeaderUsageType() == HeaderUsageType.MAILMERGE == listservListDetails.ismMailMerge()))
				throw new ZXListMailMergeStateIncompatibleAtLISTSERVException();
			
			UserLevelListservConnector listservConnector = UserLevelListservConnector.getConnector(pUser);
			// The stored NAME header must still equal the one LISTSERV now reports for the list;
			// any difference is treated as changed merge fields.
			if (!pHeadersToVerify.getmNameHeader().equals(
					ListservListHeaderUtil.getNameHeaderForList(listName, listservConnector)))
				throw new ZXListMergeFieldsChangedAtLISTSERVException();
			
			// The list header is fetched only after the earlier checks pass, and it is used only
			// for the topics check.
			String listservHeader = listservConnector.getListHeaderFromAdminListserv(listName).getmHeader();
			
			// Topics are compared only when specific topics were selected.
			if (pListservList.getmListservListTopicsType() == ListservListTopicsType.SPECIFIED_TOPICS)
				if (!isValidTopicsList(listservHeader, 
						pListservList.getmSelectedTopics()))
					throw new ZXListTopicsChangedAtLISTSERVException();
		} catch (ListservConnection.BadListservCommandException e) {
			// Command errors and I/O errors become InternalServerException, which
			// validateAndPrepareForSending wraps once more.
			throw new InternalServerException("Error verifying list compatibility", e);
		} catch (ListservConnection.ListservIOException e) {
			throw new InternalServerException("Error verifying list compatibility", e);
		}
	}
	
}
