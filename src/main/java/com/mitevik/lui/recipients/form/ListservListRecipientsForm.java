/*
 * Wizard form that keeps a LISTSERV list as the recipients source. It holds a ListservListSettings
 * for the chosen list, its contribution type, topics and options, and the parent keeps
 * ListservListHeaders for it. Change tracking is spread out: isChanged ORs this form's flag with
 * the headers and the list settings, and setChanged pushes one value to all three.
 * verifyExternalReferences checks the stored list against LISTSERV, then reloads its header info
 * through doAfterSelectListservListName. If the list is gone or no longer compatible, it resets
 * the form instead of failing.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.ZXListMailMergeStateIncompatibleAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListMergeFieldsChangedAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListNowHostedByMaestroException;
import com.mitevik.lui.hosted.model.ZXListTopicsChangedAtLISTSERVException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservListHeaderUtil;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservListNameAndTitle;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListHeaders;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;

import java.util.TreeSet;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

/**
 * Page's form for JSP page to be shown for providing details on new Broadcast.
 */

public class ListservListRecipientsForm extends ListservRecipientsForm {

	/** Property name for this class as it appears in struts-config.xml. */
	public static final String NAME = "listservListRecipientsForm";

	// LISTSERV List select type
	private ListservListSettings mListservList =
		new ListservListSettings();

	/**
	 * Header info fetched from LISTSERV for the selected list; null when no list name is set or
	 * after reset, and read by refreshNameHeaderAccordingToList.
	 */
	private ListservListInfo mListservListInfo;

	/**
	 * Lists the user may choose from; null until refreshAvailableListservLists fills it.
	 */
	private TreeSet<ZListservListNameAndTitle> mAvailableListservLists;

	/**
	 * Fixed at construction; header lookups use this user's connector, while the compatibility
	 * check in verifyExternalReferences uses the user stored in the session.
	 */
	private final User mCurrentUser;

	/** Constructor. */

	public ListservListRecipientsForm(User pCurrentUser) {
		// Starts with empty ListservListHeaders, so the casts to ListservListHeaders elsewhere in
		// this class hold.
		super(new ListservListHeaders());
		this.mCurrentUser = pCurrentUser;
	}


	/**
	 * A distribution list without Maestro bounce handling forces setChanged(true), which also
	 * reaches the headers and list settings.
	 */
	public void doAfterModelToBean() {
		/*
		 *  A distribution list without automatic bounce handling in Maestro
		 *  marks the form as changed.
		 */

			if (this.mListservList.getmListContributionType() == ListContributionType.DISTRIBUTE &&
					!mListservList.ismAutomaticBounceHandlingInMaestro()
			) {
				setChanged(true);
				}

	}


	public String getFormName() {
		return NAME;
	}

	public void setmHeaders(Headers pHeaders) {
		// The cast throws ClassCastException for any other Headers subtype; setChanged(true) flags
		// the form even when the new headers equal the old ones.
		this.mListservHeaders = new ListservListHeaders((ListservListHeaders) pHeaders);
		setChanged(true);

	}

	public boolean isChanged() {
		return super.isChanged() || this.mListservList.isChanged();
	}

	public void setChanged(boolean pChanged) {
		super.setChanged(pChanged);
		this.mListservList.setChanged(pChanged);
	}

	/**
	 * setmHeaders runs last, so its setChanged(true) also reaches the fresh settings object and
	 * leaves the whole reset form marked changed.
	 */
	public void reset() {
		setmListservListInfo(null);
		setmListservList(new ListservListSettings());
		setmHeaders(new ListservListHeaders());
	}

	public RecipientsSource getSource() {
		return this.mListservList;
	}

	/**
	 * A null or empty name is incomplete; a name of only spaces still counts as complete.
	 */
	public boolean isSourceComplete() {
		return this.mListservList.getmListservListName() != null &&
		 	   !this.mListservList.getmListservListName().isEmpty();
	}

	public boolean isSourceDetailsComplete() {

		// DISTRIBUTE passes regardless of topics, and so does any topics type other than
		// SPECIFIED_TOPICS; SPECIFIED_TOPICS with a null or zero-length selection returns false.
		return
		this.mListservList.getmListContributionType() == ListContributionType.DISTRIBUTE ||
		this.mListservList.getmListservListTopicsType() != ListservListTopicsType.SPECIFIED_TOPICS ||
		(this.mListservList.getmSelectedTopics() != null &&
				this.mListservList.getmSelectedTopics().length > 0);
	}

	/**
	 * Checks only the source and its topics, not the header fields.
	 */
	public boolean ismComplete() {
		return isSourceComplete() && isSourceDetailsComplete();
	}

	/**
	 * Tries to verify external references inside Job, such as verifying if
	 * LISTSERV list still exists.
	 *
	 *
	 * @param pSession
	 *            HTTP session.
	 * @throws InternalServerException
	 *             for unexpected errors.
	 * @throws ExternalReferenceVerificationException
	 *             if external references are wrong and must be refreshed.
	 * @throws ActionException
	 */
	public void verifyExternalReferences(HttpSession pSession)
			throws InternalServerException,
			ExternalReferenceVerificationException, ActionException{
		try {
			// Throws the ZX exceptions caught below when the list moved to Maestro, vanished, or
			// changed merge fields, mail-merge state or topics.
			ListservListRecipients.verifyListCompatibility(
					getmHeaders(), this.mListservList,
					(User) pSession.getAttribute(User.SESSION_KEY));
			// A NoListservDefinedException thrown here becomes an ActionException, so the outer
			// catch for it only sees exceptions from verifyListCompatibility.
			try {
				doAfterSelectListservListName();
			} catch (ListservConnection.NoListservDefinedException exc) {
				throw exc.getActionException();
			} catch (ListservConnection.ListservIOException exc) {
				// LISTSERV I/O failures reach the user as the app.err.unableToTalkToLISTSERV
				// message.
				ActionError error = new ActionError(
						"app.err.unableToTalkToLISTSERV");
				throw new ActionException(error);
			} catch (ListservConnection.BadListservCommandException bceExc){
				throw new InternalServerException("Unable to prepare recipients wizard", bceExc);
			}

		} catch (ListservConnection.NoListservDefinedException
				|ListservConnection.ListservPasswordException exc) {
			// A missing LISTSERV or password problem tells the caller that the references must be
			// refreshed.
			throw new ExternalReferenceVerificationException(exc);
		} catch (ZXListNowHostedByMaestroException
				|ZXListNotFoundAtLISTSERVException
				|ZXListMailMergeStateIncompatibleAtLISTSERVException
				|ZXListMergeFieldsChangedAtLISTSERVException
				|ZXListTopicsChangedAtLISTSERVException e) {
			// An incompatible list returns normally, with cleared settings, headers and info, and
			// the form marked changed.
			reset();
		}
	}



	public ListservListSettings getmListservList() {
		return mListservList;
	}

	public void setmListservList(ListservListSettings pListservList) {
		// Stores a new ListservListSettings built from the argument rather than the argument
		// itself.
		this.mListservList = new ListservListSettings(pListservList);
	}

	public String getmListservListName() {
		return mListservList.getmListservListName();
	}

	public void setmListservListName(String pListservListName) {
		mListservList.setmListservListName(pListservListName);
	}

	public String getmListservListName_Page() {
		return getmListservListName();
	}

	/**
	 * Page alias that writes the same list name as setmListservListName.
	 */
	public void setmListservListName_Page(String pListservListName) {
		mListservList.setmListservListName(pListservListName);
	}

	public String[] getmListservListOptions() {
		return mListservList.getmListservListOptions();
	}

	public void setmListservListOptions(String[] pListservListOptions) {
		mListservList.setmListservListOptions(pListservListOptions);
	}

	public ListservListInfo getmListservListInfo() {
		return mListservListInfo;
	}

	public void setmListservListInfo(ListservListInfo pListservListInfo) {
		mListservListInfo = pListservListInfo;
	}

	public String getmListservListConditions() {
		return mListservList.getmListservListConditions();
	}

	public void setmListservListConditions(String pListservListConditions) {
		mListservList.setmListservListConditions(pListservListConditions);
	}

	/**
	 * Returns null while no contribution type is set; the setter maps the name back through
	 * getTypeByName.
	 */
	public String getmListContributionType_String() {
		if(mListservList.getmListContributionType() != null)
		return mListservList.getmListContributionType().toString();
		else return null;

	}

	public void setmListContributionType_String(String pContributionType) {
		mListservList.setmListContributionType(ListContributionType.getTypeByName(pContributionType));
	}

	public void refreshAvailableListservLists(User pUser)
			throws ListservConnection.NoListservDefinedException,
			ListservConnection.BadListservPasswordException, InternalServerException,
			ListservConnection.ListservIOException, ListservConnection.MissingListservPasswordException {
		// Cleared first so that, if the fetch throws, the field is null instead of holding the
		// previous lists.
		mAvailableListservLists = null;
		mAvailableListservLists = ListservListRecipients.getAllListservLists(pUser);
	}

	public void doAfterSelectListservListName()
			throws ListservConnection.BadListservCommandException,
			ZXListNotFoundAtLISTSERVException,
			ListservConnection.MissingListservPasswordException,
			ListservConnection.NoListservDefinedException, ListservConnection.BadListservPasswordException,
			ListservConnection.ListservIOException, InternalServerException {
		// A null or empty name clears the info; otherwise the header comes from the current user's
		// send connection, and failures propagate, leaving the old info in place.
		if (this.mListservList.getmListservListName() == null ||
				this.mListservList.getmListservListName().isEmpty()) {
			this.mListservListInfo = null;
		} else {
			this.mListservListInfo = UserLevelListservConnector.getConnector(
						this.mCurrentUser).getmSendConnection()
							.getListservListHeader(
									mListservList.getmListservListName());
		}
	}

	public TreeSet<ZListservListNameAndTitle> getmAvailableListservLists() {
		return mAvailableListservLists;
	}

	public String getmListservListSendType_Page() {
		return mListservList.getmListservListTopicsType().toString();
	}

	public void setmListservListSendType_Page(String pListservListTopicsType) {
		mListservList.setmListservListTopicsType(
				ListservListTopicsType.getTypeByName(pListservListTopicsType));
	}

	public void refreshNameHeaderAccordingToList(User pUser)
			throws InternalServerException, HostedListBase.ListNotFoundException {
		// Reads the cached list info, so doAfterSelectListservListName must have loaded it first.
		String name = ListservListHeaderUtil
				.getNameFromListInfo(mListservListInfo);
		((ListservListHeaders) this.mListservHeaders).setNameHeader(name);
	}

	public boolean isTrackingTypeSupported(TrackingType pType) {
		// BLIND is always allowed and ANONYMOUS never is; any other type needs mail-merge headers
		// or a DISTRIBUTE list, e.g. a discussion list with plain headers returns false.
		if (pType == TrackingType.BLIND) {
			return true;
		} else if (pType == TrackingType.ANONYMOUS) {
			return false;
		} else {
			return getmHeaders().getmHeaderUsageType() ==
						HeaderUsageType.MAILMERGE
					|| this.mListservList.getmListContributionType() ==
						ListContributionType.DISTRIBUTE;
		}
	}
}
