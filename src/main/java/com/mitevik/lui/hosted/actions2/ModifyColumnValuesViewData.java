/*
 * Holds the form state for the bulk column-modification page. prepareColumnValues first verifies
 * under read locks that the container still exists and, in multiple membership area mode, that the
 * list does too. It then resets the form, building one input control per non-derived column of the
 * joined column set. All controls share one SubscriberValues holder and one selection-list cache,
 * and every such column except index 0 is offered as a choosable field. The setters receive the
 * submitted form, and validate and getSubscriberValueForProfileField then read at the chosen field
 * index, so both rely on prepareColumnValues having run.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.SubscriberValueValidationType;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.it019.CacheScope;
import com.opensymphony.xwork2.conversion.annotations.Conversion;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

@Conversion
public class ModifyColumnValuesViewData
    extends Struts2ViewData {

    private boolean mModifySelectedValues;
    // the hosted list or container this action belongs to
    private HostedObjectBase mHostedObject;
    /**
     * Fixed at construction: true unless the container uses MULTIPLE membership area mode. It
     * decides both whether the list itself is verified and how error messages are worded.
     */
    private boolean mSingleListMode;
    // the form
    private int mProfileField;
    /**
     * Insertion-ordered so that the -1 placeholder stays first, followed by columns in index
     * order.
     */
    private LinkedHashMap<Integer, String> mAvailableProfileFields;
    /**
     * One of the keys -1, 0 or 1 of MODIFICATION_METHOD_OPTIONS. Only 0 (set value) triggers
     * validation.
     */
    private int mModificationMethod;

    private SubscriberValues mSubscriberValues;
    /**
     * Keyed by column index in sorted order. Derived columns have no entry, so looking one up
     * returns null.
     */
    private Map<Integer, SubscriberValueInputControl> mSubscriberValueInputControls;
    private SubscriberValueInputControl.SelectionListValuesCacheImpl mSelectionListValuesCache;

    private int mCopySourceField;
    private boolean mCreateLookupTableEntries;

    // the modification method options
    private static final LinkedHashMap<Integer, String> MODIFICATION_METHOD_OPTIONS = new LinkedHashMap<Integer, String>();
    // this block MUST be placed after the MODIFICATION_METHOD_OPTIONS initialization
    static {
        MODIFICATION_METHOD_OPTIONS.put(-1, "hosted/modifyColumnValues.msg.pleaseSelect");
        MODIFICATION_METHOD_OPTIONS.put(0, "hosted/modifyColumnValues.msg.setValue");
        MODIFICATION_METHOD_OPTIONS.put(1, "hosted/modifyColumnValues.msg.copyValue");
    }

    /**
     * The hosted object may be a list or the container itself, and the membership mode is read
     * once here.
     */
    public ModifyColumnValuesViewData(final HttpSession _session, final HostedObjectBase _hosted_obj) {
        super(LUIMain.getBundle(_session));
        mHostedObject = _hosted_obj;
        mSingleListMode = (_hosted_obj.getListContainer().getMembershipAreaMode() != MembershipAreaMode.MULTIPLE);
    }
    public void prepareColumnValues(final CacheScope _cache_scope, final HttpSession _session)
        throws InternalServerException,
        HostedListActionBase.ListContainerHasBeenDeletedException, HostedListActionBase.ListContainerNowClosedForAdminException,
        HostedListActionBase.ListNowClosedForAdminException, HostedListActionBase.ListHasBeenDeletedException,
        HostedListActionBase.ListNowInvalidException {
        final ListContainer container = getListContainer();
        // structure read locks...
        try (Sync.Lock container_read_lock = Sync.getReadLock(container);
            Sync.Lock list_read_lock = Sync.getReadLock(mHostedObject)) {
            // make sure that no one has removed, closed
            // or converted the list, dataset or container since the listing for the explorer was created
            try {
                HostedListActionBase.verifyExists(
                    container, CompletionVerification.YES, ConversionVerification.NONE, _cache_scope);
                // the list itself is only verified in multiple membership area mode
                if (mHostedObject instanceof HostedListBase && !mSingleListMode) {
                    // verify that the list has not been deleted or closed;
                    // no conversion should occur
                    HostedListActionBase.verifyExists(
                        (HostedListBase) mHostedObject, CompletionVerification.YES, ConversionVerification.NONE);
                }
            }
            catch (HostedListActionBase.ListContainerHasBeenDeletedException ex) {
                // Stale session entries are dropped before rethrowing, so that the next request
                // cannot rebuild view data around a deleted object.
                _session.removeAttribute(HostedListBase.SESSION_KEY);
                _session.removeAttribute(ListContainer.SESSION_KEY);
                throw ex;
            }
            catch (HostedListActionBase.ListHasBeenDeletedException ex) {
                _session.removeAttribute(HostedListBase.SESSION_KEY);
                throw ex;
            }
            catch (HostedListActionBase.ListNowInvalidException ex) {
                _session.removeAttribute(HostedListBase.SESSION_KEY);
                throw ex;
            }
            // fetch the columns
            final UserColumns uc = HostedUtil.joinUserColumns(mHostedObject);
            // reset the form and wipe the cache
            mSubscriberValueInputControls = new TreeMap<Integer, SubscriberValueInputControl>();
            mSelectionListValuesCache = new SubscriberValueInputControl.SelectionListValuesCacheImpl();
            mAvailableProfileFields = new LinkedHashMap<Integer, String>();
            mAvailableProfileFields.put(-1, mBundle.getString("hosted/modifyColumnValues.msg.pleaseSelect"));
            // Both selections return to -1 so that a repeated prepare shows the form in its
            // "please select" state.
            mProfileField = -1;
            mModificationMethod = -1;
            // create the subscriber values
            mSubscriberValues = new SubscriberValues(uc, container.getUserColumnCount());
            // build input controls and available fields list
            if (uc.sizeOfAll() > 0) {
                // Derived columns are skipped entirely, so they get neither an input control nor a
                // place in the field list.
                for (int i = 0; i < uc.sizeOfAll(); ++i) {
                    UserColumnDefinition cdef = uc.getFromAll(i);
                    if (cdef.isDerivedColumn()) {
                        continue;
                    }
                    SubscriberValueInputControl ctrl =
                        new SubscriberValueInputControl(
                            container.getmOwner(), mSubscriberValues, i, (i == 0), null, mSelectionListValuesCache);
                    // Selection-list based columns are filled with their entries now, from the
                    // shared cache.
                    if (cdef.getmType().isSelectionListBased()) {
                        try {
                            ctrl.populateAvailableSelectionListEntries();
                        }
                        catch (SubscriberValueInputControlBase.SelectionListFoundDeletedException ex) {
                            throw new Error(ex);
                        }
                    }
                    mSubscriberValueInputControls.put(i, ctrl);
                    // add it to the form as well
                    if (i != 0) {
                        mAvailableProfileFields.put(i, cdef.getmDisplayName());
                    }
                }
            }
        }
    }
    public void refreshSelectionListValuesCache() throws InternalServerException {
        // The shared cache is reinitialised first, then only single- and multiple-select controls
        // reload their entries from it.
        mSelectionListValuesCache.initValuesAndSubsets();
        try {
            for (SubscriberValueInputControl input_ctrl : mSubscriberValueInputControls.values()) {
                if (!input_ctrl.isSingleSelect() && !input_ctrl.isMultipleSelect()) {
                    continue;
                }
                input_ctrl.populateAvailableSelectionListEntries();
            }
        }
        catch (SubscriberValueInputControlBase.SelectionListFoundDeletedException ex) {
            throw new Error("can not happen", ex);
        }
    }
    public HostedObjectBase getHostedObject() {
        return mHostedObject;
    }
    public ListContainer getListContainer() {
        return mHostedObject.getListContainer();
    }
    public Map<Integer, SubscriberValueInputControl> getSubscriberValueInputControls() {
        return mSubscriberValueInputControls;
    }
    public Object getSubscriberValueForProfileField() throws InternalServerException {
        // All values are calculated and then indexed by the chosen field. For example, field 3
        // returns element 3 of the calculated array.
        return mSubscriberValues.getCalculatedValues(
            SubscriberValues.CalculationType.ALL, null, DummyConnection.GET_INTERNAL_CONNECTION)[mProfileField];
    }
    public SubscriberInputErrors validate() throws InternalServerException, InvalidUsageException  {
        // Returns null in copy mode or before prepareColumnValues has run. Otherwise it returns
        // the errors from the chosen field's control alone.
        if (mModificationMethod == 0
            && mSubscriberValueInputControls != null) {
            // execute the appropriate controls
            ExConnection main_conn = null;
            try {
                main_conn = LUIMain.getMainDBConnection();
                SubscriberInputErrors errors = new SubscriberInputErrors();
                SubscriberValueInputControl ctrl = mSubscriberValueInputControls.get(mProfileField);
                // A negative subscriber sequence number means the values belong to no stored
                // subscriber, so validation runs as an add; otherwise it runs as an edit.
                ctrl.validate(errors, getListContainer(), main_conn, (mSubscriberValues.getmSubscriberSeqNo() < 0 ? SubscriberValueValidationType.ADD_BY_SUBSCRIBER : SubscriberValueValidationType.EDIT_BY_SUBSCRIBER));
                return errors;
            }
            catch (SQLException ex) {
                throw new InternalServerException("Unable to validate column values", ex);
            }
            finally {
                // The connection is released even when validation throws, and any failure while
                // releasing it is ignored.
                try {
                    LUIMain.releaseMainDBConnection(main_conn);
                }
                catch (Exception ignore) {
                }
            }
        }
        return null;
    }

    public int getProfileField() {
        return mProfileField;
    }
    public void setProfileField(int _profile_field) {
        mProfileField = _profile_field;
    }
    public int getModificationMethod() {
        return mModificationMethod;
    }
    public void setModificationMethod(int _modification_method) {
        mModificationMethod = _modification_method;
    }
    public int getCopySourceField() {
        return mCopySourceField;
    }
    public void setCopySourceField(int _source_profile_field) {
        mCopySourceField = _source_profile_field;
    }
    public boolean isCreateLookupTableEntries() {
        return mCreateLookupTableEntries;
    }
    public void setCreateLookupTableEntries(boolean _create_lookup_table_entries) {
        mCreateLookupTableEntries = _create_lookup_table_entries;
    }

    public Map<Integer, String> getAvailableProfileFields() {
        return mAvailableProfileFields;
    }
    public Map<Integer, String> getModificationMethodOptions() {
        return MODIFICATION_METHOD_OPTIONS;
    }
    public void setModifySelectedValues(boolean _modify_selected_values) {
        mModifySelectedValues = _modify_selected_values;
    }
    public boolean isModifySelectedValues() {
        return mModifySelectedValues;
    }
    public boolean isSingleListMode() {
        return mSingleListMode;
    }
}
