/*
 * Changes the value of one profile field for either the subscribers or members picked in the
 * selection state, or for all those matched by the filter view data held in the session. The view
 * data is built from the single list or the list container found in the session, and is reused
 * only while those same session objects are still in place. prepareForModify loads the current
 * column values and shows the input page. modify checks the chosen field, validates a set-value
 * request, checks under read locks that the container and list still exist, and builds a set-value
 * or copy-value modifier. It then either updates the selected rows at once on one database
 * connection and commits, or starts a background thread that reports through a progress reporter
 * stored in the session.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ProfileStructureChangedByOtherUserException;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberModifyDetails;
import com.mitevik.lui.hosted.model.SubscriberValuesModifier;
import com.mitevik.lui.hosted.model.SubscriberValuesModifierCopyValue;
import com.mitevik.lui.hosted.model.SubscriberValuesModifierSetValue;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * mSession, mViewData and mCurrentUser are not declared here; they come from the inherited
 * model-driven base, and mViewData is the ModifyColumnValuesViewData made by createNewViewData.
 */
public class ModifyColumnValuesAction
    extends LUIStruts2ModelDrivenAction<ModifyColumnValuesViewData> {

    /**
     * Session attribute name under which the view data is kept, built from the simple class name,
     * so it reads "ModifyColumnValuesAction.sessionKey".
     */
    public static final String VALUES_SESSION_KEY = ModifyColumnValuesAction.class.getSimpleName() + ".sessionKey";

    @Override
    protected ModifyColumnValuesViewData createNewViewData()
        throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
        // A list in the session wins over a container: if both attributes are set, the view data
        // is built for the list. If neither is set, no view data can be built and the request is
        // refused with InvalidUsageException.
        ModifyColumnValuesViewData vdata = null;
        HostedListBase list = (HostedListBase)mSession.getAttribute(HostedListBase.SESSION_KEY);
        if (list != null) {
            vdata = new ModifyColumnValuesViewData(mSession, list);
        }
        else {
            ListContainer container = (ListContainer)mSession.getAttribute(ListContainer.SESSION_KEY);
            if (container != null) {
                vdata = new ModifyColumnValuesViewData(mSession, container);
            }
        }
        if (vdata == null) {
            throw new InvalidUsageException();
        }
        return vdata;
    }
    protected String getModelSessionKey() {
        return VALUES_SESSION_KEY;
    }
    /**
     * Decides whether view data already stored in the session may be reused; returning false lets
     * a fresh instance be built through createNewViewData.
     */
    protected boolean isValidViewDataInstance(Object _vdata, HttpSession session) {
        // make sure the datasets have not been changed
        if (_vdata == null) {
            return false;
        }
        ModifyColumnValuesViewData vdata = (ModifyColumnValuesViewData)_vdata;
        // Identity comparison: a container object that has been replaced in the session counts as
        // changed, even if it describes the same dataset.
        if (vdata.getListContainer() != (ListContainer)mSession.getAttribute(ListContainer.SESSION_KEY)) {
            return false;
        }
        HostedListBase list = (HostedListBase)mSession.getAttribute(HostedListBase.SESSION_KEY);
        HostedObjectBase hosted_obj = vdata.getHostedObject();
        // With a list in the session, the view data must target that exact list object. With no
        // list, the view data must target a container. Example: the session holds container C and
        // no list, but the view data was built for list L, so the second condition fails and false
        // is returned.
        return (list == null || list == hosted_obj) && (list != null || hosted_obj instanceof ListContainer);
    }
    @SkipValidation
    public String prepareForModify() {
        // Validation is skipped because nothing has been submitted yet. Each "gone" or "closed"
        // exception becomes an ActionException with a message key; a deleted or closed container
        // is reported with the list text in single-list mode and the dataset or container text
        // otherwise.
        return execute(() -> {
            try {
                mViewData.prepareColumnValues(mCurrentUser, mSession);
                return "input";
            }
            catch (HostedListActionBase.ListContainerHasBeenDeletedException ex) {
                if (mViewData.isSingleListMode()) {
                    throw new ActionException(new ActionError("hosted/modifyColumnValues.err.invalidList"));
                }
                throw new ActionException(new ActionError("hosted/modifyColumnValues.err.invalidDataset"));
            }
            catch (HostedListActionBase.ListContainerNowClosedForAdminException ex) {
                if (mViewData.isSingleListMode()) {
                    throw new ActionException(new ActionError("hosted.err.listNowClosedForAdmin"));
                }
                throw new ActionException(new ActionError("hosted.err.containerNowClosedForAdmin"));
            }
            catch (HostedListActionBase.ListHasBeenDeletedException ex) {
                throw new ActionException(new ActionError("hosted/modifyColumnValues.err.invalidList"));
            }
            catch (HostedListActionBase.ListNowInvalidException ex) {
                throw new ActionException(new ActionError("hosted/modifyColumnValues.err.invalidList"));
            }
            catch (HostedListActionBase.ListNowClosedForAdminException ex) {
                throw new ActionException(new ActionError("hosted.err.listNowClosedForAdmin"));
            }
        });
    }
    public String modify() {
        return execute(() -> {
            // The field index must be one of the keys offered by the view data, so a posted index
            // cannot reach a field that was never listed.
            if (!isModifiableProfileField(mViewData.getProfileField())) {
                throw new InvalidUsageException();
            }
            // Method 0 sets a typed value and is the only case whose input is validated; any other
            // value copies from a source field and is checked further down.
            if (mViewData.getModificationMethod() == 0) {
                // validate the subscriber values
                validateSubscriberValues("hosted/modifyColumnValues");
            }
            // Both read locks are taken container first, then the hosted object, and are closed in
            // reverse order when this try block ends.
            final HostedObjectBase hosted_obj = mViewData.getHostedObject();
            final ListContainer container = mViewData.getListContainer();
            // structure locks...
            try (Sync.Lock container_read_lock = Sync.getReadLock(container);
                Sync.Lock list_read_lock = Sync.getReadLock(hosted_obj)) {
                // make sure that no one has removed, closed
                // or converted the list, dataset or container since the listing for the explorer was created
                try {
                    // The container is verified for every target. The list itself is checked only in
                    // multiple membership area mode, because in single-list mode the container
                    // check covers it.
                    if (hosted_obj instanceof HostedListBase) {
                        HostedListActionBase.verifyExists(
                            container, CompletionVerification.YES, ConversionVerification.NONE, mCurrentUser);
                        // the list itself is only verified in multiple membership area mode
                        if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
                            // verify that the list has not been deleted or closed;
                            // no conversion should occur
                            HostedListActionBase.verifyExists(
                                (HostedListBase) hosted_obj, CompletionVerification.YES, ConversionVerification.NONE);
                        }
                    }
                    else {
                        // When the target is the container itself rather than a list, only the
                        // container is verified.
                        HostedListActionBase.verifyExists(
                            container, CompletionVerification.YES, ConversionVerification.NONE, mCurrentUser);
                    }
                }
                catch (HostedListActionBase.ListContainerHasBeenDeletedException ex) {
                    // A deleted container makes both session entries stale, so both are removed;
                    // the next request then fails in createNewViewData instead of reusing dead
                    // objects. The exception is rethrown so the outer catch can map it to a
                    // message.
                    mSession.removeAttribute(HostedListBase.SESSION_KEY);
                    mSession.removeAttribute(ListContainer.SESSION_KEY);
                    throw ex;
                }
                catch (HostedListActionBase.ListHasBeenDeletedException ex) {
                    // A deleted list only invalidates the list entry; the container entry stays in
                    // the session.
                    mSession.removeAttribute(HostedListBase.SESSION_KEY);
                    throw ex;
                }
                catch (HostedListActionBase.ListNowInvalidException ex) {
                    // An invalid list is mapped to its message right here, so the outer catches
                    // never see it.
                    mSession.removeAttribute(HostedListBase.SESSION_KEY);
                    throw new ActionException(new ActionError("hosted/modifyColumnValues.err.invalidList"));
                }
            }
            catch (HostedListActionBase.ListHasBeenDeletedException ex) {
                throw new ActionException(new ActionError("hosted/modifyColumnValues.err.invalidList"));
            }
            catch (HostedListActionBase.ListContainerHasBeenDeletedException ex) {
                if (mViewData.isSingleListMode()) {
                    throw new ActionException(new ActionError("hosted/modifyColumnValues.err.invalidList"));
                }
                throw new ActionException(new ActionError("hosted/modifyColumnValues.err.invalidDataset"));
            }
            catch (HostedListActionBase.ListContainerNowClosedForAdminException | HostedListActionBase.ListNowClosedForAdminException ex) {
                throw new ActionException(new ActionError("hosted.err.listNowClosedForAdmin"));
            }
            // create the modifier object
            final UserColumns uc = container.getmUserColumns();
            // create is true when the target index lies at or past the number of existing user
            // columns. Example: sizeOfAll() is 5, so index 5 gives true and index 3 gives false.
            final int p_field = mViewData.getProfileField();
            final boolean create = p_field >= uc.sizeOfAll();
            final SubscriberValuesModifier modifier;
            if (mViewData.getModificationMethod() == 0) {
                modifier = new SubscriberValuesModifierSetValue(
                    create, p_field, mViewData.getSubscriberValueForProfileField());
            }
            else {
                // Copy fields are looked up in the columns joined from the hosted object, not in
                // the container's uc. The source must index an existing column: with 6 columns, 0
                // to 5 pass and 6 is refused.
                final UserColumns uc2 = HostedUtil.joinUserColumns(hosted_obj);
                final int source_field = mViewData.getCopySourceField();
                if (source_field < 0 || source_field >= uc2.sizeOfAll()) {
                    throw new InvalidUsageException();
                }
                modifier = new SubscriberValuesModifierCopyValue(
                    create, p_field, uc2.getFromAll(p_field),
                    mViewData.getCopySourceField(), uc2.getFromAll(mViewData.getCopySourceField()),
                    mViewData.isCreateLookupTableEntries(), mCurrentUser);
            }
            // Selected rows are changed synchronously on one connection while the gatekeeper is
            // held. The commit is reached only if the modification call returns normally; any
            // exception skips it.
            if (mViewData.isModifySelectedValues()) {
                // start modifying selected members and subscribers
                try (Connection conn = LUIMain.getMainDBConnection();
                    Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
                    SubscribersOrMembersListSelectionState selection = SubscribersOrMembersListSelectionState.get(
                        mSession);
                    // The modifier decides the target: a list-level update needs the hosted object
                    // to be a list (asserted), and otherwise the container's members are modified.
                    if (modifier.mForListUpdate) {
                        assert hosted_obj instanceof HostedListBase;
                        ((HostedListBase) hosted_obj).modifyColumnValueForSelectedSubscribers(
                            selection, modifier, null,
                            conn, container.getUEMailColumnName(), container.getmCharset(), uc);
                    }
                    else {
                        container.modifyColumnValueForSelectedMembers(selection, modifier, null, conn);
                    }
                    conn.commit();
                }
                catch (SQLException | ZXObjectStoreException ex) {
                    // Database and object store failures become an internal server error that
                    // carries the cause.
                    throw new InternalServerException("Unable to delete selected subscribers", ex);
                }
                catch (ProfileStructureChangedByOtherUserException ex) {
                    // A field structure changed by another user sends the error to the explorer
                    // navigation action, which rebuilds the view of the selected node.
                    throw new ActionException(
                        new ActionError("hosted.err.fieldsChanged"),
                        new ActionForward("/explorerNavigation_prepareSelectedNodeForView.action", true));
                }
                return "explorer";
            }
            // Without a selection, the filtered set is modified in the background and the request
            // returns at once.
            return startModifyThreadForFilteredSubscribers(hosted_obj, container, modifier);
        });
    }
    /**
     * Runs the filtered modification on a new thread. The thread reads the filter view data from
     * the session, walks its recipients iterator and hands every exception or error to
     * progress_reporter.fail, so the reporter ends either complete or failed. The reporter is put
     * in the session after the thread starts, and the returned result picks between the explorer
     * and progress pages.
     */
    private String startModifyThreadForFilteredSubscribers(
        final HostedObjectBase _hosted_obj, final ListContainer _container,
        final SubscriberValuesModifier _modifier) {
        // start a progress reporter
        SubscriberModifyDetails.WriteableProgressReporter progress_reporter = new SubscriberModifyDetails.WriteableProgressReporter(
            "hosted/modifyColumnValues.msg.modifyingValues");
        // The reporter carries the pages shown once the work ends, one for success and one for
        // failure.
        progress_reporter.setAttribute(ProgressReporter.SUCCESS_URL_KEY, "/JSP/explorer/explorer.jsp");
        progress_reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/JSP/error.jsp");
        // create the thread
        Thread modifier_thread = new Thread(() -> {
            // The gatekeeper and the streaming connection are held for the whole run and closed
            // when the thread ends. The iterator reads through the streaming connection, while the
            // writes use conn.asNonStreaming().
            try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
                StreamingConnectionWrapper conn = new StreamingConnectionWrapper()) {
                // If no filter view data is stored under the NONE key, getCreateType throws a
                // NullPointerException, which the final Throwable catch reports as a failure.
                final SubscribersFilterViewData leaf_filter_data =
                    (SubscribersFilterViewData)mSession.getAttribute(
                        SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
                final SubscribersFilterCreateType create_type =
                    leaf_filter_data.getCreateType();
                final HostedRecipientsIterator subscribers_to_mod =
                    leaf_filter_data.getmLeafList().
                        getRecipientsIterator(mCurrentUser, conn, create_type);
                if (_modifier.mForListUpdate) {
                    ((HostedListBase)_hosted_obj).modifyColumnValueForFilteredSubscribers(
                        subscribers_to_mod, _modifier, progress_reporter,
                        conn.asNonStreaming(), _container.getmCharset(), _container.getmUserColumns());
                }
                else {
                    _container.modifyColumnValueForFilteredMembers(
                        subscribers_to_mod, _modifier, progress_reporter, conn.asNonStreaming());
                }
                // Marked complete only after the modification call returns normally; every failure
                // path calls fail instead.
                progress_reporter.setInternalComplete();
            }
            catch (HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException ex) {
                progress_reporter.fail(ex);
            }
            catch (HostedListBase.ListNotFoundException ex){ progress_reporter.fail(ex); }
            catch (SubscribersLeafThroughList.ZHostedObjectClosedBecauseOfConversionException ex){ progress_reporter.fail(ex); }
            catch (ListContainer.DatasetNotFoundException ex){ progress_reporter.fail(ex); }
            catch (DatasetMembersSource.SelectedDatasetIncompleteException ex){ progress_reporter.fail(ex); }
            catch (JobResponseRecipients.OriginalJobDeletedException ex){ progress_reporter.fail(ex); }
            catch (HostedRecipientListSource.SelectedHostedListIncompleteException ex){ progress_reporter.fail(ex); }
            catch (ProfileStructureChangedByOtherUserException ex) {
                // Wrapped like the synchronous path so the failure page can redirect to the
                // explorer navigation action.
                progress_reporter.fail(
                    new ActionException(
                        new ActionError("hosted.err.fieldsChanged"),
                        new ActionForward("/explorerNavigation_prepareSelectedNodeForView.action", true)));
            }
            catch (Throwable ex) {
                // report the failure through the progress reporter
                progress_reporter.fail(ex);
            }
        });
        // start the thread
        modifier_thread.start();
        // store the progress reporter in session
        mSession.setAttribute(ProgressReporter.SESSION_KEY, progress_reporter);
        // forward to the progress reporter JSP
        return progress_reporter.getCompletionResult("explorer", "progress");
    }
    /**
     * Leaves without changing any values and skips validation so partly filled input does not
     * block leaving.
     */
    @SkipValidation
    public final String cancel() {
        return "explorer";
    }
    private boolean isModifiableProfileField(final int _field) {
        final Map<Integer, String> fields = mViewData.getAvailableProfileFields();
        // A negative index or a missing field map always gives false. Example: with keys {0, 2,
        // 7}, field 7 passes and field 3 fails.
        return _field >= 0 && fields != null && fields.containsKey(_field);
    }
    private void validateSubscriberValues(final String _field_name_prefix)
        throws InternalServerException, InvalidUsageException, Struts2Action.StepFailedException {
        // Returns quietly when there are no errors; otherwise it records every error and always
        // ends by throwing StepFailedException.
        final SubscriberInputErrors errors = mViewData.validate();
        if (errors.isEmpty()) {
            return;
        }
        boolean sl_entries_missing = false;
        for (SubscriberInputError e : errors) {
            // Missing selection-list entries are remembered so the cached list values can be
            // reloaded before the form is shown again.
            if (e.getmErrorType() == SubscriberInputErrorType.REQUIRED_FIELD_LIST_ENTRY_MISSING
                || e.getmErrorType() == SubscriberInputErrorType.OPTIONAL_FIELD_LIST_ENTRY_MISSING) {
                sl_entries_missing = true;
            }
            final ActionError err = e.getActionError(_field_name_prefix);
            // Each message parameter is cast to String, so every parameter supplied by an input
            // error must be a String.
            final Object[] err_params = err.getValues();
            if (err_params != null) {
                final String[] string_err_params = new String[err_params.length];
                for (int i = 0; i < err_params.length; ++i) {
                    string_err_params[i] = (String) err_params[i];
                }
                addActionError(getText(err.getKey(), string_err_params));
            }
            else {
                addActionError(getText(err.getKey()));
            }
            // Only the first property name receives the field marker, so every error needs at
            // least one property name.
            addFieldError(e.getmPropertyNamesForFieldMarkers()[0], getText("app.err.fieldMarker"));
        }
        if (sl_entries_missing) {
            // The cache is refreshed once after the loop, however many list-entry errors were
            // found.
            mViewData.refreshSelectionListValuesCache();
        }
        throw new Struts2Action.StepFailedException();
    }
}
