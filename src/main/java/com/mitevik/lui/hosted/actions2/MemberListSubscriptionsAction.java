/*
 * Handles requests from the member list subscriptions view that remove selected dataset members
 * from one hosted list, or add them to it, and writes the outcome as a JSON string under RESULT.
 * The view data supplies the session's ListContainer and the target list's seq no. The selection
 * state's count chooses among three paths: more than one selected id, exactly one, or zero, which
 * stands for every row of the session's leaf-through list for SubscribersFilterCreateType.NONE.
 * Writes run on the non-streaming connection of a StreamingConnectionWrapper, inside the
 * gatekeeper, a container read lock and the container's database write lock. Adding goes through
 * subscribeMember, which retries when the container reports a changed subscriber seq no.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.action.AddSubscriberAction;
import com.mitevik.lui.hosted.form.AddSubscriberForm;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForAdmin;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ProfileStructureChangedByOtherUserException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

/**
 * Model-driven action whose view data is kept in the session under getModelSessionKey. Stored view
 * data is accepted only while it is valid for the current explorer tree view and selection state.
 */
public class MemberListSubscriptionsAction extends LUIStruts2ModelDrivenAction<MemberListSubscriptionsViewData> {
    // Name of the variable in the JSON response.
    public static final String RESULT = "result";

    // Plain outcome values written to the JSON response.
    public static final String SUBSCRIBED = "subscribed";
    /**
     * Written only by the single-selection removal path; the other removal paths write formatted
     * messages instead.
     */
    public static final String UNSUBSCRIBED = "unsubscribed";
    /**
     * Written only on the single-selection add path, when the list guard returns a reason for the
     * address; the form's bounce and previously-unsubscribed flags tell which reason applied.
     */
    public static final String PROTECTED_AGAINST_ADD = "protectedAgainstAdd";
    /**
     * Written only on the single-selection add path, when the list has user columns, so the member
     * cannot be added without further profile input.
     */
    public static final String ADDITIONAL_PROFILE_NEEDED = "additionalProfileNeeded";

    @Override
    protected String getModelSessionKey() {
        // Session key under which the view data for this action is stored.
        return MemberListSubscriptionsViewData.SESSION_KEY;
    }

    @Override
    protected boolean isValidViewDataInstance(Object model, HttpSession session) throws InternalServerException, InvalidUsageException {
        // A null or foreign object fails the instanceof test, so it is rejected before isValid is
        // reached; otherwise the view data judges itself against the tree view and selection state
        // read from this session.
        return model instanceof MemberListSubscriptionsViewData && ((MemberListSubscriptionsViewData) model).isValid(ExplorerTreeUtil.getTreeViewFromSession(session), SubscribersOrMembersListSelectionState.get(session));
    }

    @Override
    protected MemberListSubscriptionsViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
        // Built from the resource bundle, the ListContainer fetched from the session and the
        // current selection state; the list seq no later used by the actions comes from this
        // object.
        return new MemberListSubscriptionsViewData(
                mBundle,
                (ListContainer) LUIMain.getFromSessionSafely(mSession, ListContainer.SESSION_KEY),
                SubscribersOrMembersListSelectionState.get(mSession));
    }

    public String prepare() {
        // Returns a result name only; no session or database state is touched.
        return "redirectToInput";
    }

    /**
     * Unsubscribes the selected members, or with an empty selection every row of the session's
     * leaf-through list, and reports a plain token or a formatted count message. Failures of the
     * SQL, object store or iterator layers surface as InternalServerException naming the list seq
     * no.
     */
    public String removeMembersFromList() {
        return executeAjax(
                result -> {
                    // The list is looked up by the seq no stored in the view data, before any lock
                    // is taken.
                    ListContainer container = mViewData.getListContainer();
                    HostedListBase list = container.getHostedList(mViewData.getListSeqNo());

                    // The gatekeeper is held for the whole removal; the connection wrapper closes
                    // when this try block ends, whichever branch was taken.
                    try (
                            Gatekeeper gk = LUIMain.GATEKEEPER.enter();
                            StreamingConnectionWrapper cw = new StreamingConnectionWrapper()
                    ) {
                        SubscribersOrMembersListSelectionState selectionState = SubscribersOrMembersListSelectionState.get(mSession);
                        // Zero selected does not mean nothing to do: it falls into the final
                        // branch, which works on the whole leaf-through list.
                        int selectedCount = selectionState.getCountOfSelectedSubscribers();
                        int unsubscribedCount = 0;
                        int alreadyInactiveCount = 0;
                        Iterator<Long> ids = selectionState.getSelectedSubscriberSeqNos(false);
                        NumberFormat nf = LUIMain.getNumberFormatter(mSession);
                        // Several ids: each one is checked and deleted, and the number actually
                        // removed is counted against the number already inactive.
                        if (selectedCount > 1) {
                            while (ids.hasNext()) {
                                // The container read lock and write lock are taken and released
                                // around each subscriber rather than around the whole loop, while
                                // the single commit comes after the loop.
                                try (
                                        Sync.Lock lr = Sync.getReadLock(container);
                                        Sync.Lock lw = container.getDatabaseWriteLock()
                                ) {
                                    long subscriberSeqNo = ids.next();
                                    // Ids not currently subscribed are only counted. Example: 5
                                    // selected, 3 subscribed and 2 not gives unsubscribedCount 3
                                    // and alreadyInactiveCount 2, which selects the mixed message
                                    // with 5, 3, 2.
                                    if (list.isSubscribed(subscriberSeqNo, cw.asNonStreaming())) {
                                        list.deleteSingleSubscriber(subscriberSeqNo, cw.asNonStreaming(), container.getSeqNo(), container.getUEMailColumnName(), container.getmCharset(), ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
                                        unsubscribedCount++;
                                    } else {
                                        alreadyInactiveCount++;
                                    }
                                }
                            }
                            // One commit covers every deletion made by the loop; an exception
                            // before this point leaves them uncommitted.
                            cw.commitNonStreamingConnection();
                            // The all-removed message is chosen only when every selected id was
                            // subscribed; any already inactive id switches to the mixed message.
                            if (selectedCount == unsubscribedCount) {
                                result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.allSelectedMembersUnSubscribed", new Object[]{nf.format(selectedCount), list.getDisplayName()}));
                            } else {
                                result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.someSelectedMembersUnSubscribedSomePreviouslyUnSubscribed", new Object[]{nf.format(selectedCount), nf.format(unsubscribedCount), nf.format(alreadyInactiveCount), list.getDisplayName()}));
                            }
                        } else if (selectedCount == 1) {
                            // The only selected id is deleted directly, without the isSubscribed
                            // check the other paths make.
                            long subscriberSeqNo = ids.next();
                            try (
                                    Sync.Lock lr = Sync.getReadLock(container);
                                    Sync.Lock lw = container.getDatabaseWriteLock()
                            ) {
                                list.deleteSingleSubscriber(subscriberSeqNo, cw.asNonStreaming(), container.getSeqNo(), container.getUEMailColumnName(), container.getmCharset(), ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
                                cw.commitNonStreamingConnection();
                            }
                            // A bare token rather than a formatted message, so the client handles
                            // this case on its own.
                            result.writeString(RESULT, UNSUBSCRIBED);
                        } else {
                            // With no explicit selection, the rows come from the filter view data
                            // stored for SubscribersFilterCreateType.NONE; either that view data
                            // or its leaf list may be missing.
                            final SubscribersFilterViewData subscribersFilterViewData = (SubscribersFilterViewData)mSession.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
                            final SubscribersLeafThroughList leafThroughList = subscribersFilterViewData == null ? null : subscribersFilterViewData.getmLeafList();
                            // The expected count is the total row count when the custom search
                            // condition is empty, otherwise the filtered count. Example: 1,000
                            // total rows, 250 matching a non-empty condition, gives 250. It is 0
                            // when either session object is absent.
                            final int subscribersCount = subscribersFilterViewData == null || leafThroughList == null ? 0 :
                                subscribersFilterViewData.getCustomSearchCondition().isEmpty()?leafThroughList.getmTotalResultRowCount():leafThroughList.getmFilteredResultRowCount();
                            try {
                                // Without a leaf list the iterator stays null, the loop never
                                // runs, both counts stay 0 and, with subscribersCount also 0, the
                                // all-removed message reports 0.
                                HostedRecipientsIterator iterator = leafThroughList == null ? null :
                                        leafThroughList.getRecipientsIterator(mCurrentUser, cw, SubscribersFilterCreateType.NONE);
                                // Rows are streamed through the wrapper itself, while reads and
                                // deletions go through its non-streaming connection.
                                while (iterator != null && iterator.hasNext()) {
                                    final long subscriberSeqNo = iterator.next().getSubscriberSeqNo();
                                    try (
                                            Sync.Lock lr = Sync.getReadLock(container);
                                            Sync.Lock lw = container.getDatabaseWriteLock()
                                    ) {
                                        // Same per-row check as the multiple-selection path: rows
                                        // not subscribed are counted as already inactive.
                                        if (list.isSubscribed(subscriberSeqNo, cw.asNonStreaming())) {
                                            list.deleteSingleSubscriber(subscriberSeqNo, cw.asNonStreaming(), container.getSeqNo(), container.getUEMailColumnName(), container.getmCharset(), ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
                                            unsubscribedCount++;
                                        } else {
                                            alreadyInactiveCount++;
                                        }
                                    }
                                }
                                // Single commit after the whole streamed loop.
                                cw.commitNonStreamingConnection();
                                // The expected row count comes from the leaf list, not from the
                                // rows iterated, so any difference between them shows up as the
                                // mixed message.
                                if (subscribersCount == unsubscribedCount) {
                                    result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.allSelectedMembersUnSubscribed", new Object[]{nf.format(subscribersCount), list.getDisplayName()}));
                                } else {
                                    result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.someSelectedMembersUnSubscribedSomePreviouslyUnSubscribed", new Object[]{nf.format(subscribersCount), nf.format(unsubscribedCount), nf.format(alreadyInactiveCount), list.getDisplayName()}));
                                }
                            } catch (HostedListBase.ListNotFoundException
                                    |ListContainer.DatasetNotFoundException
                                    |SubscriberListSegment.SegmentNoLongerAvailableException
                                    |SourceOfFollowUpJobNotSentToSameDatasetException
                                    |SourceOfFollowUpJobNotPersonallyTrackedException
                                    |UrlRefNotFoundInSourceOfFollowUpJobException
                                    |TrackedLinkNotFoundInSourceOfFollowUpJobException
                                    |SourceOfFollowUpJobYetUndeliveredException
                                    |SourceOfFollowUpJobWasDeletedException
                                    |SubscribersLeafThroughList.InvalidCyclicSegmentReferenceException
                                    |SubscribersLeafThroughList.ZHostedObjectClosedBecauseOfConversionException
                                    |ProfileStructureChangedByOtherUserException
                                    |HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException
                                    |HostedRecipientListSource.SelectedHostedListIncompleteException
                                    |JobResponseRecipients.OriginalJobDeletedException
                                    |DatasetMembersSource.SelectedDatasetIncompleteException e) {
                                // Every failure from building or walking the recipients iterator
                                // is wrapped into one internal error naming the list seq no.
                                throw new InternalServerException("Error removing members from list " + list.getmSeqNo(), e);
                            }
                        }
                    } catch (SQLException
                            |ZXObjectStoreException
                            |ExceptionAwareIterator.IteratorException e) {
                        // Catches failures from every branch above, including those from acquiring
                        // the connection wrapper and the gatekeeper.
                        throw new InternalServerException("Error removing members from list " + list.getmSeqNo(), e);
                    }
                    // No result beyond what the branches wrote.
                    return;
                });
    }

    /**
     * Returns a result name only; the view data already carries what the next page needs.
     */
    public String prepareForEditListProfileOfMember() {
        return execute(
                () -> {
                    return "editMemberListValues";
                });
    }

    /**
     * Returns a result name only; no state is changed here.
     */
    public String addProtectedMemberToList() {
        return execute(
                () -> {
                    return "addProtectedMemberToList";
                });
    }

    /**
     * Returns a result name only; no state is changed here.
     */
    public String prepareForAddMemberToList() {
        return execute(
                () -> 
                {
                    return "addMemberToList";
                });
    }

    /**
     * Subscribes the selected members, or every row of the session's leaf-through list when
     * nothing is selected, to the hosted list, skipping members already subscribed and addresses
     * the list guard protects. It leaves the list and a prepared AddSubscriberForm in the session
     * for paths that need further input.
     */
    public String prepareForAddMembersToList() {
        return executeAjax(
                result -> {
                    ListContainer container = mViewData.getListContainer();
                    HostedListBase list = container.getHostedList(mViewData.getListSeqNo());
                    // Stored for later steps. Removed on the success paths below, but left in
                    // place on the protected, profile-needed and missing-default outcomes, and on
                    // exceptions.
                    mSession.setAttribute(HostedListBase.SESSION_KEY, list);
                    AddSubscriberForm form;
                    // Listserv lists get the admin variant of the exposed user values; every other
                    // list type gets the HRL variant.
                    if (list instanceof HostedListservList) {
                        form = new AddSubscriberForm(list, new ExposedHLLUserValuesForAdmin());
                    } else {
                        form = new AddSubscriberForm(list, new ExposedHRLUserValues());
                    }
                    // The same form instance is stored and then filled in below, so values set
                    // later are visible through the session.
                    mSession.setAttribute("addSubscriberForm", form);
                    NumberFormat nf = LUIMain.getNumberFormatter(mSession);
                    
                    try (StreamingConnectionWrapper cw = new StreamingConnectionWrapper();) {
                            SubscribersOrMembersListSelectionState selectionState = SubscribersOrMembersListSelectionState.get(mSession);
                            // Used only by the single-selection path to decide whether the member
                            // can be added without asking for input.
                            int userColumnCount = list.getUserColumnCount();
                            int selectedCount = selectionState.getCountOfSelectedSubscribers();
                            // Several ids: defaults are prepared once, then each id is subscribed,
                            // skipped as already subscribed, or counted as protected.
                            if (selectedCount > 1) { // Multiple
                                int justNowSubscribedCount = 0;
                                int alreadySubscribedCount = 0;
                                int protectedCount = 0;
                                UserColumns userColumns = list.getmUserColumns();
                                int containerUserColumnCount = container.getUserColumnCount();
                                // Fills list column defaults into the form after the container's
                                // columns. Example: a container with 4 user columns puts list
                                // column 0 at form index 4. A required non-boolean column without
                                // a default aborts the whole add, so no member is subscribed.
                                for (int userColumnSeqNo = 0; userColumnSeqNo < userColumns.sizeOfAll(); userColumnSeqNo++) {
                                    UserColumnDefinition ucd = userColumns.getFromAll(userColumnSeqNo);
                                    Object defaultValue = ucd.getDefaultValue();
                                    if (defaultValue == null && !ucd.getmType().isBoolean() && ucd.getmInputType() == UserColumnInputType.REQUIRED) {
                                        // Can't supply defaults for all the required user columns of the list
                                        result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.noneOfSelectedSubscribedDueToMandatoryFieldsWithoutDefaults", new Object[]{nf.format(selectedCount), list.getDisplayName()}));
                                        return;
                                    }
                                    form.setmUserColumnValue(containerUserColumnCount + userColumnSeqNo, defaultValue);
                                }

                                // The order of ids is whatever the selection state yields; the
                                // counts below do not depend on it.
                                Iterator<Long> ids = selectionState.getSelectedSubscriberSeqNos(false);
                                // Unlike the removal paths, the gatekeeper and both container
                                // locks are held across the entire loop and its commit.
                                try (
                                    Gatekeeper gk = LUIMain.GATEKEEPER.enter();
                                    Sync.Lock lr = Sync.getReadLock(container);
                                    Sync.Lock lw = container.getDatabaseWriteLock()
                                ) {
                                    while (ids.hasNext()) {
                                        long subscriberSeqNo = ids.next();
                                        // Element 0 of the USER_ALL values is used as the address
                                        // for the guard and member lookups.
                                        Object[] subscriberValues = container.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, cw.asNonStreaming());
                                        String address = (String) subscriberValues[0];
                                        // One form is reused for every subscriber, so the seq no
                                        // and transferred container values are overwritten on each
                                        // pass.
                                        form.setmSubscriberSeqNo(subscriberSeqNo);
                                        // An extra read lock on the list is taken inside the
                                        // container locks for each subscriber.
                                        try (Sync.Lock lr1 = Sync.getReadLock(list)) {
                                            if (!list.isSubscribed(subscriberSeqNo, cw.asNonStreaming())) {
                                                // Container values are copied into the form before
                                                // the guard check, so even a protected address
                                                // leaves its values in the session form.
                                                AddSubscriberAction.transferContainerValuesToForm(list, subscriberSeqNo, form, cw.asNonStreaming());
                                                // A null reason means the guard holds nothing for
                                                // this address under the container's owner and may
                                                // subscribe it.
                                                ListGuardTable.Reason reason = ListGuardTable.getReasonForAddress(container.getmOwner(), list, address, cw.asNonStreaming());
                                                if (reason == null) {// Not 'protected'
                                                    ListContainer.ZMemberInfo zmi = container.getMemberInfo(address, cw.asNonStreaming());
                                                    subscribeMember(form, container, list, cw.asNonStreaming(), zmi);
                                                    justNowSubscribedCount++;
                                                } else {
                                                    protectedCount++;
                                                }
                                            } else {
                                                alreadySubscribedCount++;
                                            }
                                        }
                                    }
                                    // One commit for every member subscribed in the loop.
                                    cw.commitNonStreamingConnection();
                                }
                                mSession.removeAttribute(HostedListBase.SESSION_KEY);
                                // Example with 10 selected: 10 new gives the all-subscribed
                                // message; 6 new and 4 already gives the already-subscribed
                                // message; 6 new, 3 already and 1 protected gives the protected
                                // message.
                                if (selectedCount == justNowSubscribedCount) {
                                    result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.allSelectedMembersSubscribed", new Object[]{nf.format(selectedCount), list.getDisplayName()}));
                                } else if (selectedCount == justNowSubscribedCount + alreadySubscribedCount) {
                                    result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.someSelectedMembersSubscribedSomeAlreadySubscribed", new Object[]{nf.format(selectedCount), nf.format(justNowSubscribedCount), nf.format(alreadySubscribedCount), list.getDisplayName()}));
                                } else {
                                    result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.someSubscribedSomeProtected", new Object[]{nf.format(selectedCount), nf.format(justNowSubscribedCount), nf.format(alreadySubscribedCount), nf.format(protectedCount), list.getDisplayName()}));
                                }
                            } else if (selectedCount == 1) { // Single
                                // The single id comes from getFirstSelectedSubscriberSeqNo rather
                                // than from the id iterator.
                                long subscriberSeqNo = selectionState.getFirstSelectedSubscriberSeqNo();
                                Object[] subscriberValues = container.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, cw.asNonStreaming());
                                String address = (String) subscriberValues[0];
                                // Set before the locks so the form refers to this subscriber
                                // whichever outcome follows.
                                form.setmSubscriberSeqNo(subscriberSeqNo);
                                try (
                                        Gatekeeper gk = LUIMain.GATEKEEPER.enter();
                                        Sync.Lock lr = Sync.getReadLock(container);
                                        Sync.Lock lw = container.getDatabaseWriteLock()
                                ) {
                                    // TO DO - Note the absence of locking on 'list'. Deadlock potential if the order of
                                    // locking 'list' and 'container' was the other way round anywhere.
                                    if (!list.isSubscribed(subscriberSeqNo, cw.asNonStreaming())) {
                                        AddSubscriberAction.transferContainerValuesToForm(list, subscriberSeqNo, form, cw.asNonStreaming());
                                        // Only a list without user columns is added straight away;
                                        // otherwise the client is told to collect profile values
                                        // through the form.
                                        if (userColumnCount == 0) {// No input required
                                            // Refuse to re-add an address that the list guard protects.
                                            ListGuardTable.Reason reason = ListGuardTable.getReasonForAddress(container.getmOwner(), list, address, cw.asNonStreaming());
                                            if (reason == null) // Not 'protected'
                                            {
                                                ListContainer.ZMemberInfo zmi = container.getMemberInfo(address, cw.asNonStreaming());
                                                subscribeMember(form, container, list, cw.asNonStreaming(), zmi); // May throw SQLException etc
                                                // Committed at once, before the result is written,
                                                // so a SUBSCRIBED reply means the row is persisted.
                                                cw.commitNonStreamingConnection();
                                                result.writeString(RESULT, SUBSCRIBED);
                                                // Cleared only here and for an already subscribed
                                                // member; the protected and profile-needed outcomes
                                                // keep the list in the session.
                                                mSession.removeAttribute(HostedListBase.SESSION_KEY);
                                            } else if (reason == ListGuardTable.Reason.BOUNCE) {// removed due to bounce
                                                // Flags tell the follow-up view that the address was
                                                // protected because of a bounce.
                                                form.setmBouncedAddress(true);
                                                form.setmPreviouslyUnsubscribedAddressInProtectedList(false);
                                                result.writeString(RESULT, PROTECTED_AGAINST_ADD);
                                            } else // unsubscribed
                                            {
                                                // Any non-null reason other than BOUNCE is reported
                                                // as a previous unsubscription.
                                                form.setmBouncedAddress(false);
                                                form.setmPreviouslyUnsubscribedAddressInProtectedList(true);
                                                result.writeString(RESULT, PROTECTED_AGAINST_ADD);
                                            }
                                        } else {
                                            // The form keeps the transferred container values, and
                                            // the list stays in the session, for the input step.
                                            result.writeString(RESULT, ADDITIONAL_PROFILE_NEEDED);
                                        }
                                    } else {
                                        // An already subscribed member is reported with the same
                                        // token as a fresh subscription.
                                        mSession.removeAttribute(HostedListBase.SESSION_KEY);
                                        result.writeString(RESULT, SUBSCRIBED);
                                    }
                                }
                            } else { // All
                                // Same expected-count rule as in removal: total rows with an empty
                                // custom condition, else filtered rows, and 0 when the view data
                                // or leaf list is missing.
                                final SubscribersFilterViewData subscribersFilterViewData = (SubscribersFilterViewData)mSession.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
                                final SubscribersLeafThroughList leafThroughList = subscribersFilterViewData == null ? null : subscribersFilterViewData.getmLeafList();
                                final int subscribersCount = subscribersFilterViewData == null || leafThroughList == null ? 0 :
                                    subscribersFilterViewData.getCustomSearchCondition().isEmpty()?leafThroughList.getmTotalResultRowCount():leafThroughList.getmFilteredResultRowCount();
                                int justNowSubscribedCount = 0;
                                int alreadySubscribedCount = 0;
                                int protectedCount = 0;
                                UserColumns userColumns = list.getmUserColumns();
                                int containerUserColumnCount = container.getUserColumnCount();
                                // Same default preparation as the multiple-selection path; the
                                // refusal message reports the expected row count instead of the
                                // selection count.
                                for (int userColumnSeqNo = 0; userColumnSeqNo < userColumns.sizeOfAll(); userColumnSeqNo++) {
                                    UserColumnDefinition ucd = userColumns.getFromAll(userColumnSeqNo);
                                    Object defaultValue = ucd.getDefaultValue();
                                    if (defaultValue == null && !ucd.getmType().isBoolean() && ucd.getmInputType() == UserColumnInputType.REQUIRED) {
                                        // Can't supply defaults for all the required user columns of the list
                                        result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.noneOfSelectedSubscribedDueToMandatoryFieldsWithoutDefaults", new Object[]{nf.format(subscribersCount), list.getDisplayName()}));
                                        return;
                                    }
                                    form.setmUserColumnValue(containerUserColumnCount + userColumnSeqNo, defaultValue);
                                }

                                try {
                                    // The iterator streams over the wrapper while subscriber
                                    // values, guard checks and writes use its non-streaming
                                    // connection.
                                    HostedRecipientsIterator iterator = leafThroughList == null ? null :
                                            leafThroughList.getRecipientsIterator(mCurrentUser, cw, SubscribersFilterCreateType.NONE);
                                    while (iterator != null && iterator.hasNext()) {
                                        final long subscriberSeqNo = iterator.next().getSubscriberSeqNo();
                                        Object[] subscriberValues = container.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, cw.asNonStreaming());
                                        String address = (String) subscriberValues[0];
                                        form.setmSubscriberSeqNo(subscriberSeqNo);
                                        // Here the gatekeeper and both container locks are taken
                                        // per row, not around the whole loop.
                                        try (
                                                Gatekeeper gk = LUIMain.GATEKEEPER.enter();
                                                Sync.Lock lr = Sync.getReadLock(container);
                                                Sync.Lock lw = container.getDatabaseWriteLock()
                                        ) {
                                            if (!list.isSubscribed(subscriberSeqNo, cw.asNonStreaming())) {
                                                AddSubscriberAction.transferContainerValuesToForm(list, subscriberSeqNo, form, cw.asNonStreaming());
                                                ListGuardTable.Reason reason = ListGuardTable.getReasonForAddress(container.getmOwner(), list, address, cw.asNonStreaming());
                                                if (reason == null) { // Not 'protected'
                                                    ListContainer.ZMemberInfo zmi = container.getMemberInfo(address, cw.asNonStreaming());
                                                    subscribeMember(form, container, list, cw.asNonStreaming(), zmi);
                                                    // Each new subscription is committed on its own, so
                                                    // rows added before a later failure stay committed.
                                                    cw.commitNonStreamingConnection();
                                                    justNowSubscribedCount++;
                                                } else {
                                                    protectedCount++;
                                                }
                                            } else {
                                                alreadySubscribedCount++;
                                            }
                                        }
                                    }
                                    mSession.removeAttribute(HostedListBase.SESSION_KEY);
                                    // Compared with the leaf list's row count, not the rows
                                    // actually iterated, so a mismatch falls through to the
                                    // protected message.
                                    if (subscribersCount == justNowSubscribedCount) {
                                        result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.allSelectedMembersSubscribed", new Object[]{nf.format(subscribersCount), list.getDisplayName()}));
                                    } else if (subscribersCount == justNowSubscribedCount + alreadySubscribedCount) {
                                        result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.someSelectedMembersSubscribedSomeAlreadySubscribed", new Object[]{nf.format(subscribersCount), nf.format(justNowSubscribedCount), nf.format(alreadySubscribedCount), list.getDisplayName()}));
                                    } else {
                                        result.writeString(RESULT, Util.format(mBundle, "explorer/jobDetails.msg.someSubscribedSomeProtected", new Object[]{nf.format(subscribersCount), nf.format(justNowSubscribedCount), nf.format(alreadySubscribedCount), nf.format(protectedCount), list.getDisplayName()}));
                                    }
                                } catch (HostedListBase.ListNotFoundException
                                        |ListContainer.DatasetNotFoundException
                                        |SubscriberListSegment.SegmentNoLongerAvailableException
                                        |SourceOfFollowUpJobNotSentToSameDatasetException
                                        |SourceOfFollowUpJobNotPersonallyTrackedException
                                        |UrlRefNotFoundInSourceOfFollowUpJobException
                                        |TrackedLinkNotFoundInSourceOfFollowUpJobException
                                        |SourceOfFollowUpJobYetUndeliveredException
                                        |SourceOfFollowUpJobWasDeletedException
                                        |SubscribersLeafThroughList.InvalidCyclicSegmentReferenceException
                                        |SubscribersLeafThroughList.ZHostedObjectClosedBecauseOfConversionException
                                        |ProfileStructureChangedByOtherUserException
                                        |HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException
                                        |HostedRecipientListSource.SelectedHostedListIncompleteException
                                        |JobResponseRecipients.OriginalJobDeletedException
                                        |DatasetMembersSource.SelectedDatasetIncompleteException e) {
                                    // All recipients-source failures become one internal error
                                    // naming the list seq no.
                                    throw new InternalServerException("Error adding members to list " + list.getmSeqNo(), e);
                                }
                            }
                    } catch (SQLException
                            |ZXObjectStoreException
                            |ExceptionAwareIterator.IteratorException e) {
                        // Covers every branch, including failures while reading subscriber values
                        // or taking the gatekeeper.
                        throw new InternalServerException("Error adding members to list " + list.getmSeqNo(), e);
                    }
                    catch (HostedListBase.ZXCreateHostedListException e) {
                        // A message key is turned into a user-facing ActionException; an
                        // ActionException cause is rethrown unchanged; anything else becomes an
                        // internal error naming the list seq no.
                        if (e.mMessageKey != null)
							throw new ActionException(new ActionError(e.mMessageKey));
						if (e.getCause() instanceof ActionException)
							throw (ActionException)e.getCause();
						throw new InternalServerException("Error creating hosted list " + list.getmSeqNo() + " for subscriber", e);
					}
                });
    }

    /**
     * Adds the member to the list, retrying while the subscriber seq no keeps changing.
     */
    private void subscribeMember(AddSubscriberForm formObtainedFromUser, ListContainer container, HostedListBase list, Connection cn, ListContainer.ZMemberInfo zmi)
            throws HostedListBase.ZXCreateHostedListException, SQLException, InternalServerException, ActionException, ZXObjectStoreException {
        // Set on every path that leaves the loop without throwing.
        boolean retry;

        do {
            try {
                // Passes the form's calculated subscriber values and additional list values; the
                // callback ignores its key and writes the value it receives into form column 0.
                container.addExistingMemberOrCandidateToList(list, zmi, formObtainedFromUser.getCalculatedSubscriberValues(), formObtainedFromUser.getmAdditionalUserValues(),
                        ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, ZSubscriptionChangeSourceDetails.ADMIN_ADD, cn,
                        (k, v) -> formObtainedFromUser.setmUserColumnValue(0, v));

                // Reached only when the add throws nothing, ending the loop.
                retry = false;
            } catch (HostedUtil.ZXSubscriberSeqNoChanged e) {
                // The container reported a new seq no for this member; the form takes it and the
                // add is tried again with it.
                formObtainedFromUser.setmSubscriberSeqNo(e.mSubscriberSeqNo);
                retry = true;
            } catch (HostedUtil.ZXSeqNoNotInContainer e) {
                // The member is no longer in the container, so the form's seq no is set to -1
                // before it is reset.
                formObtainedFromUser.setmSubscriberSeqNo(-1);
                // Column 0 is read before the reset so the address survives it and can appear in
                // the error message.
                Object email = formObtainedFromUser.getmUserColumnValue(0);

                // reset the form
                formObtainedFromUser.resetContainerValues();

                // and restore the 1st column
                formObtainedFromUser.setmUserColumnValue(0, email);

                // The list's display name is HTML-encoded before it goes into the error, while the
                // address is passed as it stands.
                throw new ActionException(
                        new ActionError(
                                "explorer/hosted/datasets/memberListSubscriptions.err.addressRemovedFromContainer",
                                email,
                                Util.encodeHTMLString(list.getDisplayName())));
            } catch (HostedUtil.ZXAlreadySubscribedToList e) {
                // Treated as a normal finish; the callers count the member as just now subscribed
                // in this case as well.
                retry = false;
            }
        } while (retry);
    }

    public String cancel() {
        // Returns a result name only.
        return "explorer";
    }

    public String showInput() {
        // Returns a result name only.
        return "input";
    }
}
