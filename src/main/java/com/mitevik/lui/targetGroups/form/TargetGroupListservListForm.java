/*
 * Backs a web form for a target group whose source is a LISTSERV list. The form wraps a
 * TargetGroupListservList, takes a list name from the page, then fetches that list's header info
 * through the current user's LISTSERV connection and caches it in mSelectedListInfo. The set of
 * selectable lists is loaded separately by refreshAvailableListservLists and kept sorted.
 * Parameter editing goes to one of two sub-forms, chosen by the list's contribution type.
 * verifySource resets headers and the cached list info when verification asks for a full reset or
 * throws.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservListHeaderUtil;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservListNameAndTitle;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListservHeaders;
import com.mitevik.lui.recipients.model.it019.ListservListHeaders;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;

import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

public class TargetGroupListservListForm
	extends TargetGroupWithParameterSettingsForm
	implements ParameterSettingsProvider {

	public static final String NAME = "targetGroupListservListForm";

	private ParameterListForm mParameterListForm;

	private TopicsParameterSettingsForm mTopicsParameterSettingsForm;

	private ListservListInfo mSelectedListInfo;

	//sorted list of available listserv lists.
	private TreeSet<ZListservListNameAndTitle> mAvailableListservLists;

	/**
	 * Both sub-forms are built before setmTargetGroup runs, because the override below reads
	 * mParameterListForm when the group holds an expression parameter list.
	 */
	public TargetGroupListservListForm(User aCurrentUser) throws InternalServerException {
		super(aCurrentUser);
		mParameterListForm = new ParameterListForm(this);
		mTopicsParameterSettingsForm = new TopicsParameterSettingsForm(this);

		setmTargetGroup(new TargetGroupListservList());
	}

	@Override
	public String getFormName() {
		return NAME;
	}

	/**
	 * The cast assumes the current target group is a TargetGroupListservList; any other group type
	 * gives a ClassCastException.
	 */
	public ListservListSettings getmListservList() {
		return ((TargetGroupListservList) getmTargetGroup()).getmListservList();
	}

	public ListHeaders getmListHeaders() {
		// Always throws; headers of this form are reached through getmListservHeaders.
		throw new UnsupportedOperationException();
	}

	public ListservHeaders getmListservHeaders() {
		return (ListservHeaders) getmTargetGroup().getmHeaders();
	}

	public void verifySource(HttpSession aHttpSession)
		throws InternalServerException,
			ListOrGroupFieldsNowIncompatibleException {
		// Starting from FULL_RESET_REQUIRED means that if verifyExternalReferences throws, the
		// finally block still resets the form before the exception propagates.
		ExternalResourceVerificationResult verificationResult = ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
		try {
			verificationResult = getmTargetGroup().verifyExternalReferences(aHttpSession, false);
		} finally {
			if (verificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED) {
				reset();
			}
		}
	}

	public boolean isSourceComplete() {
		// A null name and an empty name both count as no source chosen.
		return (getmListservList().getmListservListName() != null
			&& (!getmListservList().getmListservListName().isEmpty()));
	}

	public boolean isSourceDetailsComplete() {
		return getmListservList().isComplete(null);
	}

	public ParameterSettingsForm getmParameterSettingsForm() {
		// STANDARD lists edit topics; every other contribution type uses the parameter list form.
		if (getmListservList().getmListContributionType() == ListContributionType.STANDARD) {
			return mTopicsParameterSettingsForm;
		} else {
			return mParameterListForm;
		}
	}

	public String getmListservListName_Page() {
		return getmListservList().getmListservListName();
	}

	public void setmListservListName_Page(String aSelection) throws InternalServerException {
		// A null selection is ignored, so the previous name stays; an empty string is stored and
		// later treated as no list.
		if (aSelection != null) {
			getmListservList().setmListservListName(aSelection);
		}
	}

	public void doAfterSelectListservListName()
		throws ListservConnection.BadListservCommandException,
			ZXListNotFoundAtLISTSERVException,
			ListservConnection.MissingListservPasswordException,
			ListservConnection.NoListservDefinedException,
			ListservConnection.BadListservPasswordException,
			InternalServerException {
		ListservListSettings settings = getmListservList();
		// With no list chosen, the cached info is dropped rather than querying LISTSERV with an
		// empty name.
		if (settings.getmListservListName() == null || settings.getmListservListName().isEmpty()) {
			mSelectedListInfo = null;
		} else {
			ListservConnection c =
				UserLevelListservConnector.getConnector(mCurrentUser).getmSendConnection();

			try {
				mSelectedListInfo = c.getListservListHeader(settings.getmListservListName());
				// Merge header names are cleared only after the new list's header info loads, so a
				// failed fetch leaves them as they were.
				getmListservHeaders().setmMergeHeaderNames("");
			} catch (ListservConnection.ListservIOException e) {
				// Only I/O failures are wrapped; the other LISTSERV exceptions propagate as
				// declared.
				throw new InternalServerException("Unable to get hosted list info from database", e);
			}
		}

	}

	public String getmListContributionType_String() {
		return getmListservList().getmListContributionType().toString();
	}

	public void setmListContributionType_String(String aString) {
		getmListservList().setmListContributionType(ListContributionType.getTypeByName(aString));
	}

	public String getmListservListTopicsType_String() {
		return getmListservList().getmListservListTopicsType().toString();
	}

	public void setmListservListTopicsType_String(String aString) {
		getmListservList().setmListservListTopicsType(ListservListTopicsType.getTypeByName(aString));
	}

	public void refreshAvailableListservLists(final HttpSession aHttpSession)
		throws ListservConnection.NoListservDefinedException,
			InternalServerException,
			ListservConnection.ListservIOException,
			ListservConnection.BadListservPasswordException,
			ListservConnection.BadListservCommandException,
			ListservConnection.MissingListservPasswordException {
		// Uses the user stored in the session under User.SESSION_KEY, not mCurrentUser.
		User user = (User) aHttpSession.getAttribute(User.SESSION_KEY);
		// The field is nulled first so that, if the fetch throws, it holds no stale lists from an
		// earlier call.
		mAvailableListservLists = null;
		mAvailableListservLists = ListservListRecipients.getAllListservLists(user);
	}

	/**
	 * @return the topics of the selected list
	 */
	public String[] getAvailableTopicsOfSelectedList() {
		// Relies on list info already loaded by doAfterSelectListservListName or
		// setmListservListInfo; with none cached this dereferences null.
		return getmListservListInfo().getmTopics();
	}

	/**
	 * @return the mAvailableListservLists
	 */
	public TreeSet<ZListservListNameAndTitle> getmAvailableListservLists() {
		return mAvailableListservLists;
	}

	public String prepareExpressionWithSelectionLinks() {
		// Builds the expression text from the selected list's conditions, passing this form's NAME
		// to the parameter list form.
		return getmParameterListForm().prepareExpressionWithSelectionLinks(
			getmListservList().getmListservListConditions(),
			NAME);
	}

	public void setmTargetGroup(TargetGroup aTargetGroup) throws InternalServerException {
		super.setmTargetGroup(aTargetGroup);
		// Only an expression parameter list preselects a parameter, and only its first one; a null
		// or empty iterator leaves the current selection unchanged.
		if (aTargetGroup != null
			&& ((TargetGroupWithParameters) aTargetGroup).getmParameterSettings() instanceof ExpressionParameterList) {
			ExpressionParameterList epl =
				(ExpressionParameterList) ((TargetGroupWithParameters) aTargetGroup).getmParameterSettings();
			if (epl != null) {
				Iterator<UserParameter> itUserParameters = (Iterator<UserParameter>) epl.getParameters();
				if (itUserParameters != null && itUserParameters.hasNext()) {
					UserParameter up = itUserParameters.next();
					getmParameterListForm().setmSelectedParameter(up);
				}
			}
		}
	}

	public ParameterListForm getmParameterListForm() {
		return mParameterListForm;
	}

	/**
	 * @return the mTopicsParameterSettingsForm
	 */
	public TopicsParameterSettingsForm getmTopicsParameterSettingsForm() {
		return mTopicsParameterSettingsForm;
	}

	/**
	 * Fetches the name header for the currently stored list name with the current user's connector
	 * and writes it into the headers, which must be ListservListHeaders for the cast to succeed.
	 */
	public void refreshNameHeaderAccordingToList()
		throws ListservConnection.ListservIOException,
			ListservConnection.NoListservDefinedException,
			ZXListNotFoundAtLISTSERVException,
			ListservConnection.BadListservPasswordException,
			ListservConnection.BadListservCommandException,
			ListservConnection.MissingListservPasswordException,
			HostedListBase.ListNotFoundException,
			InternalServerException,
			ZXObjectStoreException {
		((ListservListHeaders) getmListservHeaders())
			.setNameHeader(ListservListHeaderUtil.getNameHeaderForList(getmListservList()
				.getmListservListName(), UserLevelListservConnector.getConnector(mCurrentUser)));
	}

	public void reset() {
		// Clears headers and the cached list info and flags the form changed; the chosen list name
		// and the available lists are kept.
		super.resetHeaders();
		setmListservListInfo(null);
		setChanged(true);
	}

	/**
	 * @return the mSelectedListInfo
	 */
	public ListservListInfo getmListservListInfo() {
		return mSelectedListInfo;
	}

	/**
	 * @param aSelectedListInfo the mSelectedListInfo to set
	 */
	public void setmListservListInfo(ListservListInfo aSelectedListInfo) {
		mSelectedListInfo = aSelectedListInfo;
	}

}
