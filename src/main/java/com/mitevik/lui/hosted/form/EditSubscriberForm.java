/*
 * Staff-side form for editing one subscriber's profile values, built either for a list, whose
 * container and list columns are joined, or for a container alone. Each constructor records the
 * user column timestamps it saw. The verify methods later compare those timestamps with the live
 * objects and throw an ActionException that forwards to "explorer" when the columns have changed
 * meanwhile. reset clears checkbox and multi-select values before Struts repopulates the form, so
 * deselected inputs, which browsers do not send, still take effect.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForSubscriber;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

/**
 * This form is used for staff's editing subscriber values and subscriber
 * delivery/general information
 */
public class EditSubscriberForm
        extends ListSubscriberForm
        implements HttpSessionBindingListener {


    public static final String FORM_NAME_EDIT_CONTAINER_VALUES = "editSubscriberContainerValuesForm";
    public static final String FORM_NAME_EDIT_LIST_VALUES = "editSubscriberListValuesForm";


    /**
     * Ctor
     * 
     * @param list
     * @param pRecipientID
     * @param profileFields
     * @param userValues
     */
    public EditSubscriberForm(final HostedListBase list, final long pRecipientID,
            final Object[] profileFields, ExposedUserValues userValues) {
        // The public list variant always builds a non-subscription form.
        this(list, pRecipientID, false, profileFields, userValues);
    }

    /**
     * Ctor
     * 
     * @param list
     * @param pRecipientID
     * @param forSubscription
     * @param profileFields
     * @param userValues
     */
    protected EditSubscriberForm(final HostedListBase list, final long pRecipientID,
            final boolean forSubscription,
            final Object[] profileFields, ExposedUserValues userValues) {

        // The value set spans the joined container and list columns, and the container column
        // count is passed alongside.
        super(list, pRecipientID,
                profileFields, userValues,
                HostedUtil.joinUserColumns(list),
                list.getListContainer().getUserColumnCount(),
                forSubscription, false);
        // Both timestamps are snapshots taken at construction, and verifyExternalListChanges
        // compares against them.
        mContainerColumnsTimeStamp
                = list.getListContainer().getmUserColumnsTimeStamp();
        mListColumnsTimeStamp
                = list.getmUserColumnsTimeStamp();
    }

    /**
     * Ctor
     * 
     * @param container
     * @param pRecipientID
     * @param profileFields
     */
    public EditSubscriberForm(final ListContainer container,
            final long pRecipientID,
            final Object[] profileFields) {
        // Container-only form: it has no list and no exposed user values, and
        // mListColumnsTimeStamp keeps its default of 0.
        super(null, pRecipientID,
                profileFields, null,
                container.getmUserColumns(),
                container.getUserColumnCount(),
                false, false);
        mContainerColumnsTimeStamp
                = container.getmUserColumnsTimeStamp();
    }

// HttpSessionBindingListener implementation
    @Override
    public void valueBound(final HttpSessionBindingEvent event) {
        //do nothing
    }

    @Override
    public void valueUnbound(final HttpSessionBindingEvent event) {
    }

    @Override
    public void reset(final ActionMapping mapping, final HttpServletRequest request) {
        // Runs before request parameters are applied, over every column position.
        for (int pos = 0; pos < mSubscriberValues.getSizeOfAll(); ++pos) {
            final UserColumnDefinition colDef
                    = mSubscriberValues.getUserColumn(pos);

            if (colDef.getmType().isBoolean()) {
                // clear any previous value only if page submit allowing
                // clearing is received
                if (
                    request.getParameter("__checkbox_mUserColumnValue_Boolean[" + pos + "]")
                                != null) {
                    // The marker parameter shows the checkbox was on the submitted page, so
                    // presetting "F" means an unchecked box, which is absent from the request,
                    // ends up false. For position 3 the marker is
                    // "__checkbox_mUserColumnValue_Boolean[3]".
                    mSubscriberValues.setValue(pos, "F");
                }
            } else if (colDef.getmType()
                                == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                if (
                    request.getParameter("__multiselect_mUserColumnValue_Multi[" + pos + "]")
                                != null) {
                    // Same idea for multi-selects: with the marker present and no option chosen,
                    // the value stays null.
                    mSubscriberValues.setValue(pos, null);
                }
            }
        }

        resetSelectedTopics(request);

        // HLL-specific exposed values have their own request-driven reset.
        if (mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber) {
            ((ExposedHLLUserValuesForSubscriber)mExposedUserValues).reset(request);
        }
    }

    public void verifyExternalListChanges(final HostedListBase list,
            final String errResourceKeyPrefix,
            final ActionMapping mapping)
            throws ActionException {
        // A change to either the list's or the container's columns invalidates the form. The error
        // key here is fixed rather than built from the prefix.
        if (list.getmUserColumnsTimeStamp() != mListColumnsTimeStamp
                    || list.getListContainer().getmUserColumnsTimeStamp()
                               != mContainerColumnsTimeStamp) {
            throw new ActionException(errResourceKeyPrefix,
                    new ActionError("hosted/editSubscriberListValues.err.profileFieldsChanged"),
                    mapping.findForward("explorer"));
        }
    }

    public void verifyExternalContainerChanges(final ListContainer container,
            final String errResourceKeyPrefix,
            final ActionMapping mapping)
            throws ActionException {
        if (container.getmUserColumnsTimeStamp()
                    != mContainerColumnsTimeStamp) {
            throw new ActionException(errResourceKeyPrefix,
                    new ActionError(errResourceKeyPrefix + ".profileFieldsChanged"),
                    mapping.findForward("explorer"));
        }
    }

    @Override
    protected boolean isEntryAvailable(final long listId,
            final DBSelectionList.Subset subset, final boolean all, final long... args) {
        // An entry is available here when this is not a new subscription, listId is among args and
        // all is false; otherwise the superclass decides. Example: args {5, 7}, listId 7, all
        // false and an existing subscription give true without consulting the superclass.
        return (!ismNewSubscription()
                    && Util.contains(args, listId) && !all)
                || super.isEntryAvailable(listId, subset, all, args);
    }

//variables
    private long mContainerColumnsTimeStamp;
    private long mListColumnsTimeStamp;
}
