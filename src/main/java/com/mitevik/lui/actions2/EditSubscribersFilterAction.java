/*
 * A Struts2 model-driven action for editing a subscribers filter whose view data is kept in the
 * HTTP session. createNewViewData reads the create type from the request and takes the filter
 * consumer stored in the session under that type's consumer key. It loads the consumer's hosted
 * list or dataset container and stores new view data under the type's view-data key. The AJAX
 * handlers change the selected segment condition, applyToConsumer passes the edited condition back
 * to the consumer, and cancelEdit only returns the consumer's result name.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;

import javax.servlet.http.HttpSession;

public class EditSubscribersFilterAction extends SubscribersListActionBase {

    public String getBaseActionURLPath() {
        return "/editSubscribersFilter";
    }
    
    @Override
    protected SubscribersFilterViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
        // evaluate the context we (the initial GET request) come from
        SubscribersFilterCreateType filterContext = SubscribersFilterCreateType.getFromRequest(mRequest);

        // The consumer must already be in the session under this context's key; if the attribute
        // is absent, getAttribute yields null and the call on it throws NullPointerException.
        HostedObjectRecipientsSource recipientsSource = ((SubscribersFilterCreateType.FilterConsumer) mSession.getAttribute(filterContext.mFilterConsumerSessionKey)).getHostedObjectRecipientsSource();

        HostedObjectBase hostedObject;
        // Any source that is not a HostedRecipientListSource is cast to DatasetMembersSource, so a
        // third source type would throw ClassCastException here.
        if (recipientsSource instanceof HostedRecipientListSource) {
            try {
                hostedObject = ((HostedRecipientListSource) recipientsSource).getmHostedList(mCurrentUser);
            } catch (HostedListBase.ListNotFoundException e) {
                // A list or dataset that can't be found aborts model creation instead of building
                // view data with no hosted object.
                throw new Struts2ModelDrivenActionBase.GetModelAbortedException();
            }
        } else {
            try {
                hostedObject = ((DatasetMembersSource) recipientsSource).getmListContainer(mCurrentUser);
            } catch (ListContainer.DatasetNotFoundException e) {
                throw new Struts2ModelDrivenActionBase.GetModelAbortedException();
            }
        }
        SubscribersFilterViewData ret = new SubscribersFilterViewData(mSession, hostedObject, filterContext, -1L);
        SubscribersFilterConditionGroup customSearchCondition = recipientsSource.getCustomSearchCondition();
        // A custom search condition already held by the source is loaded into the leaf list so the
        // editor opens showing it.
        if (customSearchCondition != null) {
            ret.getmLeafList().applyCustomSearchCondition(customSearchCondition);
        }

        // This is the same key that getModelSessionKey derives from the request, so later requests
        // in this context look up this instance.
        mSession.setAttribute(filterContext.getFilterViewDataSessionKey(), ret);
        return ret;
    }
    
    public String showInput() {
        return "input";
    }
    
    public String applyToConsumer() {
        return execute(()-> {
            // evaluate the context we (the initial GET request) come from
            SubscribersFilterCreateType filterConext = mViewData.getCreateType();
            
            SubscribersFilterViewData filterViewData = (SubscribersFilterViewData) LUIMain.getFromSessionSafely(mSession, filterConext.getFilterViewDataSessionKey());
            SubscribersFilterCreateType.FilterConsumer filterConsumer = (SubscribersFilterCreateType.FilterConsumer)
                    LUIMain.getFromSessionSafely(mSession, filterConext.mFilterConsumerSessionKey);
            
            ZErrorInfo errorInfo;
            // Segment editing hands over the selected segment condition; every other create type
            // hands over the custom search condition.
            if (filterConext == SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT) {
                errorInfo = filterConsumer.applyChangedFilter(filterViewData.getSelectedSegmentCondition(), mSession);
            } else {
                errorInfo = filterConsumer.applyChangedFilter(filterViewData.getCustomSearchCondition(), mSession);
            }
            
            // A non-null error info from the consumer sends the user back to the input page;
            // otherwise control goes to the result named by the create type.
            if (errorInfo != null) {
                return "redirectToInput";
            } else {
                return filterConext.mFilterConsumerReturnResultName;
            }
        });
    }
    
    public String deleteCondition() {
        return executeAjax((DataAjaxResult ajaxResult)->{
            SubscribersFilterConditionGroup conditionGroup = mViewData.getSelectedSegmentCondition();
            
            // This always edits the selected segment group, whatever the create type, and removes
            // the entry at the index held in the view data.
            conditionGroup.getConditions().removeElementAt(mViewData.getConditionIndex());
            
            ajaxResult.writeOk();
        });
    }

    public String applyOperator() {
        return executeAjax((DataAjaxResult ajaxResult)->{
            SubscribersFilterConditionGroup conditionGroup = mViewData.getSelectedSegmentCondition();
            
            conditionGroup.setOperator(mViewData.getOperator());
            
            ajaxResult.writeOk();
        });
    }

    public String cancelEdit() {
        return execute(()-> {
            // evaluate the context we (the initial GET request) come from
            SubscribersFilterCreateType filterConext = mViewData.getCreateType();
            
            return filterConext.mFilterConsumerReturnResultName;
        });
    }

    /**
     * The key depends on the create type in the request, so each filter context gets its own
     * session slot.
     */
    protected String getModelSessionKey() {
        return SubscribersFilterCreateType.getFromRequest(mRequest).getFilterViewDataSessionKey();
    }
    /**
     * Stored view data is accepted only if it has the right class, belongs to the request's create
     * type, and its leaf list reports an unchanged profile structure.
     */
    protected boolean isValidViewDataInstance(Object viewData, HttpSession session) {
        return (viewData instanceof SubscribersFilterViewData)
               && ((SubscribersFilterViewData) viewData).getCreateType() == SubscribersFilterCreateType.getFromRequest(mRequest)
               && ((SubscribersFilterViewData) viewData).getmLeafList().isProfileStructureUnchanged();
    }
}
