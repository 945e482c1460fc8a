/*
 * Session-scoped Struts form for picking a target group as the recipients source. It keeps the
 * chosen group's sequence number, timestamp and folder, a tree view of the groups, and a
 * replaceable details form. Most recipient queries (source, headers, tracking, staggering,
 * just-in-time counts) are delegated to that details form, and the staggering and counting ones
 * only when it is stagger-aware. The details form may hold a transient reference on a list, CSV
 * group or hosted source. That reference is locked when a details form is installed and released
 * when the form is replaced or removed from the session under its own name.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.TreeViewTag;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.TreeOfEnabledTargetGroups;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;
import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterBoolean;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionMapping;

public class TargetGroupRecipientsForm
    extends RecipientsForm
    implements StaggerAwareRecipientsForm, JustInTimeCountAwareRecipientsForm, HttpSessionBindingListener, TreeViewTag.StateHolder, SubscribersFilterCreateType.FilterConsumer
{
    /**
     * Key passed to the tree view tag; getTreeViewState ignores the name it is given, so this is
     * the only tree the form serves.
     */
    public static final String TARGET_GROUPS_TREE_VIEW = "targetGroupsTreeView";

    public static final String NAME = "targetGroupRecipientsForm";

    // bw ref
    protected HttpSession mSession;

    /**
     * Built by initTargetGroupsTreeView and kept until the next successful rebuild; it stays null
     * until the first call that finds any cached group.
     */
    private TreeViewState mTargetGroupsTreeViewState;
    private String mTargetGroupFolderSeqNo; //for new
    private String mTargetGroupSeqNo; //for existing
    private boolean mPreviousTargetGroupChanged;

    /**
     * Sent together with mTargetGroupSeqNo to the details form when just-in-time recipients are
     * counted.
     */
    private long mTargetGroupTimestamp;

    /**
     * Replaced through setmTargetGroupDetails, which moves the transient lock from the old details
     * form to the new one.
     */
    private TargetGroupDetailsForm mTargetGroupDetails;
    
    /**
     * Plain flag stored for callers; nothing in this form reads it.
     */
    private boolean mDifferentFromModel;   
    
    private boolean mTargetGroupIsIncompatible;
    private boolean mMustPrepareTargetGroupWithParameters;

    public HttpSession getSession()
    {
        return mSession;
    }

    public boolean isTargetGroupIncompatible()
    {
        return mTargetGroupIsIncompatible;
    }
    
    public void setTargetGroupIsIncompatible(boolean isIncompatible)
    {
        mTargetGroupIsIncompatible = isIncompatible;
    }
    
    public boolean isMustPrepareTargetGroupWithParameters()
    {
        return mMustPrepareTargetGroupWithParameters;
    }
    
    public void setMustPrepareTargetGroupWithParameters(boolean isMust)
    {
        mMustPrepareTargetGroupWithParameters = isMust;
    }

    public TargetGroupRecipientsForm(HttpSession session)
    {
        mSession = session;
        // Starts with a plain details form, which none of the transient-reference branches in
        // releaseTransientRefOfDetails match.
        mTargetGroupDetails = new TargetGroupDetailsForm();
    }

    //
    // source object must be unlocked whenever the form is removed from the session
    //
    @Override
    public void valueUnbound(HttpSessionBindingEvent event)
    {
        // While a user switch is active the form is dropped without releasing anything, so the
        // held references stay locked.
        if (LoginAction.isUserSwitchActive(event.getSession()))
        {
            return;
        }
        // Only an unbind under this form's own attribute name releases the reference; the same
        // object bound under any other name is ignored.
        if (NAME.equals(event.getName()))
        {
            try
            {
                // The release runs inside the gatekeeper, and exit sits in finally so it is paired
                // with enter even when the release fails.
                LUIMain.GATEKEEPER.enter();
                releaseTransientRefOfDetails();
            }
            catch (InternalServerException e)
            {
                // valueUnbound cannot throw checked exceptions, so a failed release is only logged
                // and the unbind goes ahead.
                e.logException(LUIMain.sLogger,
                    "Error while trying to release transient ref in TargetGroupRecipientsForm");
            }
            finally
            {
                LUIMain.GATEKEEPER.exit();
            }
        }
    }

    /**
     * Releases the transient ref that the current details form holds: the DB list recipients, the
     * CSV target group or the hosted list's source.
     */
    private void releaseTransientRefOfDetails() throws InternalServerException
    {
        // Each kind of details form keeps its reference in a different place. Any other details
        // type holds nothing here and is left alone.
        if (mTargetGroupDetails instanceof TargetGroupDBListRecipientsDetailsForm)
        {
            ((TargetGroupDBListRecipientsDetailsForm) mTargetGroupDetails).getmRecipients()
                .releaseTransientRef();
        }
        else if (mTargetGroupDetails instanceof TargetGroupCSVRecipientsDetailsForm)
        {
            // A CSV details form is expected to hold a TargetGroupCSV. Before a group is chosen it
            // holds none, hence the null check.
            TargetGroupCSV targetGroupCSV = (TargetGroupCSV) mTargetGroupDetails.getmTargetGroup();
            if (targetGroupCSV != null)
            {
                targetGroupCSV.releaseTransientRef();
            }
        }
        else if (mTargetGroupDetails instanceof TargetGroupHostedRecipientListRecipientsDetailsForm)
        {
            TargetGroupHostedRecipientList targetGroupHostedRecipientList = (TargetGroupHostedRecipientList) mTargetGroupDetails
                .getmTargetGroup();
            if (targetGroupHostedRecipientList != null)
            {
                // Nulls are checked at both levels, so a hosted list form without a group or
                // without a source releases nothing.
                HostedRecipientListSource src = (HostedRecipientListSource) targetGroupHostedRecipientList
                    .getSource();
                if (src != null)
                {
                    src.releaseTransientRef();
                }
            }
        }
    }

    @Override
    public void cleanupAfterCopy() throws InternalServerException
    {
        // Post-copy cleanup is left wholly to the current details form.
        mTargetGroupDetails.cleanupAfterCopy();
    }

    // nothing to do
    @Override
    public void valueBound(HttpSessionBindingEvent event)
    {
    }

    @Override
    public String getFormName()
    {
        return NAME;
    }

    @Override
    public boolean isChanged()
    {
        // The form counts as changed if its base, its details form or the selected group is
        // flagged. Without a group, only the first two count.
        TargetGroup t = mTargetGroupDetails.getmTargetGroup();
        return super.isChanged() || mTargetGroupDetails.isChanged()
            || (t != null && t.isChanged());
    }

    @Override
    public void setChanged(boolean changed)
    {
        // The flag is pushed down to the details form and the group too, so setChanged(false)
        // clears every place isChanged reads.
        super.setChanged(changed);
        mTargetGroupDetails.setChanged(changed);
        // the target group itself is marked as well
        if (mTargetGroupDetails.getmTargetGroup() != null)
        {
            mTargetGroupDetails.getmTargetGroup().setChanged(changed);
        }
    }

    /**
     * Complete means a group is chosen and, for a parameterized group, every parameter value is
     * supplied. A group without parameters is complete as soon as it is selected.
     */
    public boolean ismComplete()
    {
        TargetGroup targetGroup = mTargetGroupDetails.getmTargetGroup();
        return targetGroup != null
            && (!(targetGroup instanceof TargetGroupWithParameters) || ((TargetGroupWithParameters) targetGroup)
                .getmParameterSettings().areParameterValuesSupplied());
    }

    // HTML checkbox reset hack: unchecked boolean parameters are not submitted
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest request)
    {
        // Only a submit of the sourceDetails page carries the checkboxes. Requests with a
        // progressRunning parameter are skipped so their values are not cleared.
        String currentPage = request.getParameter("currentPage");
        if (currentPage != null && currentPage.equals("sourceDetails"))
        {
            if (request.getParameter("progressRunning") == null)
            {
                TargetGroup targetGroup = mTargetGroupDetails.getmTargetGroup();
                if (targetGroup instanceof TargetGroupWithParameters)
                {
                    TargetGroupParameterSettings paramList = ((TargetGroupWithParameters) targetGroup)
                        .getmParameterSettings();
                    // Only condition-tree parameter lists are handled. Other parameter settings
                    // keep their boolean values as they are.
                    if (paramList instanceof HostedRecipientConditionTreeParameterList)
                    {
                        Iterator i = paramList.getParameters();
                        int count = 0;
                        // A null iterator is treated as an empty parameter list.
                        while (i != null && i.hasNext())
                        {
                            UserParameter p = (UserParameter) i.next();
                            if (p instanceof ExpressionParameterBoolean)
                            {
                                // The index advances on every parameter. For parameters
                                // [text, bool, bool] the fields checked are mParameter[1] and
                                // mParameter[2]. A missing field means the checkbox was unchecked.
                                if (request
                                    .getParameter("mTargetGroupDetails.mTargetGroup.mParameterSettings.mParameter["
                                        + count + "].mBooleanValue") == null)
                                {
                                    ((ExpressionParameterBoolean) p).setmBooleanValue(false);
                                }
                            }
                            count++;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void verifyExternalReferences(HttpSession session) throws InternalServerException
    {
        // Starts at full reset, so having no target group, or an exception not caught below,
        // clears the selection in finally.
        ExternalResourceVerificationResult result = ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
        TargetGroup targetGroup = mTargetGroupDetails.getmTargetGroup();
        try
        {
            if (targetGroup != null)
            {
                result = targetGroup.verifyExternalReferences(session, false);
                // After verifying, the tree is rebuilt so its selection matches the current
                // sequence number.
                this.prepareForUser((User) session.getAttribute(User.SESSION_KEY), session);
            }
        }
        catch (ListOrGroupFieldsNowIncompatibleException ex)
        {
            // A CSV group whose fields no longer match is kept as unchanged. For any other type
            // the result is still full reset, because the exception comes before result is
            // assigned.
            if (targetGroup instanceof TargetGroupCSV)
            {
                result = ExternalResourceVerificationResult.OK_UNCHANGED;
            }
            else
            {
                //this base content type is now incompatible
            }
        }
        catch (HostedListBase.ListNotFoundException e)
        {
            // Prepared for the user with these two exceptions treated as impossible; both are
            // turned into an Error rather than a reset.
            throw new Error("not supposed to happen");
        }
        catch (ListContainer.DatasetNotFoundException e)
        {
            throw new Error("not supposed to happen");
        }
        finally
        {
            if (result == ExternalResourceVerificationResult.FULL_RESET_REQUIRED)
            {
                // The setter marks the form changed if a sequence number was set. The group and
                // the folder selection are cleared with it.
                setmTargetGroupSeqNo(null);
                getmTargetGroupDetails().setmTargetGroup(null);
                setSelectedTargetGroupFolderSeqNo(null);
            }
            else if (result == ExternalResourceVerificationResult.OK_CHANGED)
            {
                // A changed result assumes hosted-object details and drops the cached count and
                // sample recipients, which were computed before the references changed.
                TargetGroupHostedObjectRecipientsDetailsForm details = (TargetGroupHostedObjectRecipientsDetailsForm) getmTargetGroupDetails();
                details.setmJustInTimeRecipientsCount(null);
                details.setmSampleRecipients(null);
            }
        }
    }

    @Override
    public HostedObjectRecipientsSource getHostedObjectRecipientsSource()
    {
        // Assumes the current details source is a hosted-object source; any other source makes the
        // cast fail.
        return (HostedObjectRecipientsSource) getmTargetGroupDetails().getSource();
    }

    @Override
    public TargetGroupParameterSettings getmParameterSettings()
    {
        // Assumes the selected group has parameters; a group without them, or no group at all,
        // fails here.
        TargetGroupWithParameters target = (TargetGroupWithParameters) getmTargetGroupDetails().getmTargetGroup();
        return target.getmParameterSettings();
    }

    @Override
    public ZErrorInfo applyChangedFilter(SubscribersFilterConditionGroup filter,
        HttpSession session)
    {
        // The user's time zone is applied to the filter before the filter is set on the source.
        filter.applyTimeZoneUserPreferences(session);
        HostedObjectRecipientsSource recipients = (HostedObjectRecipientsSource) getSource();
        recipients.setCustomSearchCondition(filter, false);
        // Always returns null, so a filter change never reports an error.
        return null;
    }

    
    public boolean ismDifferentFromModel()
    {
        return mDifferentFromModel;
    }
    
    public void setmDifferentFromModel(boolean isDifferentFromModel)
    {
        mDifferentFromModel = isDifferentFromModel;
    }
    
   public String getSelectedTargetGroupFolderSeqNo()
    {
        return mTargetGroupFolderSeqNo;
    }

    public void setSelectedTargetGroupFolderSeqNo(String seqno)
    {
        mTargetGroupFolderSeqNo = seqno;
    }

    public void prepareForUser(User inUser, HttpSession session) throws InternalServerException,
        HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException
    {
        TargetGroupContainer selectTarget = null;
        // Without an existing group's sequence number, the tree is built with no node selected.
        if (mTargetGroupSeqNo != null)
        {
            selectTarget = LUIMain.getTargetGroupCache().getEntry(inUser, mTargetGroupSeqNo);
        }
        this.initTargetGroupsTreeView(inUser, session, selectTarget);
    }

    public void initTargetGroupsTreeView(User inUser, HttpSession session,
        TargetGroupContainer selectTarget) throws InternalServerException
    {
        // If the cache has no groups for the user, the previous tree state, possibly null, is kept
        // unchanged.
        Iterator<?> i = LUIMain.getTargetGroupCache().getEntryList(inUser, true);
        if (i.hasNext())
        {
            TreeViewState treeViewState = null;
            try
            {
                TreeOfEnabledTargetGroups treeOfTargetGroups = new TreeOfEnabledTargetGroups(
                    ScopeSharedTreeType.TARGET_GROUPS.get(inUser), inUser);
                treeViewState = new TreeViewState(treeOfTargetGroups, session,
                    LUIMain.getBundle(session));
                if (selectTarget != null)
                {
                    String selectSeqNo = treeOfTargetGroups
                        .getNodeSeqNoByContent(new TargetGroupNodeContent(selectTarget, inUser));
                    // The node is selected only when the group appears in the tree of enabled
                    // groups. A disabled or missing group leaves nothing selected.
                    if (selectSeqNo != null)
                    {
                        treeViewState.selectNode(selectSeqNo);
                    }
                }
            }
            catch (TreeViewTree.NodeNotFoundException ex)
            {
            }
            // If NodeNotFoundException was thrown, whatever state was built is still stored. That
            // is null if it came before the TreeViewState existed, or a state without a selection
            // if it came after.
            mTargetGroupsTreeViewState = treeViewState;
        }
    }

    @Override
    public TreeViewState getTreeViewState(String stateName)
    {
        // A single tree serves every state name.
        return mTargetGroupsTreeViewState;
    }

    public String getmTargetGroupSeqNo()
    {
        return mTargetGroupSeqNo;
    }

    public void setmTargetGroupSeqNo(String aScopeSeqNo)
    {
        // Setting an equal value again leaves the changed flag alone; only a real change marks the
        // form changed.
        if (!Util.areObjectsEqual(mTargetGroupSeqNo, aScopeSeqNo))
        {
            mTargetGroupSeqNo = aScopeSeqNo;
            setChanged(true);
        }
    }

    public long getmTargetGroupTimestamp()
    {
        return mTargetGroupTimestamp;
    }

    public void setmTargetGroupTimestamp(long aScopeTimestamp)
    {
        // As with the sequence number, only a different timestamp marks the form changed.
        if (mTargetGroupTimestamp != aScopeTimestamp)
        {
            mTargetGroupTimestamp = aScopeTimestamp;
            setChanged(true);
        }
    }

    public boolean ismPreviousTargetGroupChanged()
    {
        return mPreviousTargetGroupChanged;
    }

    public void setmPreviousTargetGroupChanged(boolean aPreviousTargetGroupChanged)
    {
        mPreviousTargetGroupChanged = aPreviousTargetGroupChanged;
    }

    public TargetGroupDetailsForm getmTargetGroupDetails()
    {
        return mTargetGroupDetails;
    }

    public void setmTargetGroupDetails(TargetGroupDetailsForm aTargetGroupDetails)
        throws InternalServerException
    {
        // The new hosted list source is locked before the old details form is released. If the
        // release throws, the field still points to the old form while the new source stays
        // locked.
        if (aTargetGroupDetails instanceof TargetGroupHostedRecipientListRecipientsDetailsForm)
        {
            HostedRecipientListSource src = (HostedRecipientListSource) aTargetGroupDetails
                .getSource();
            if (src != null)
            {
                src.lockTransientRef();
            }
        }
        releaseTransientRefOfDetails();
        mTargetGroupDetails = aTargetGroupDetails;

    }

    @Override
    public Headers getmHeaders()
    {
        // Headers live in the details form, so replacing it also replaces the headers.
        return mTargetGroupDetails.getmHeaders();
    }

    @Override
    public void setmHeaders(Headers aHeaders)
    {
        mTargetGroupDetails.setmHeaders(aHeaders);
    }

    @Override
    public RecipientsSource getSource()
    {
        return mTargetGroupDetails.getSource();
    }

    @Override
    public boolean isTrackingTypeSupported(TrackingType type)
    {
        // Which tracking types are allowed depends entirely on the kind of details form.
        return mTargetGroupDetails.isTrackingTypeSupported(type);
    }

    public HttpSession getmSession()
    {
        return mSession;
    }

    @Override
    public ZStaggeredSendingSettings getmStaggeredSendingSettings()
    {
        // Details forms that are not stagger-aware have no staggering settings: the getter returns
        // null and the setter below does nothing.
        if (mTargetGroupDetails instanceof StaggerAwareTargetGroupDetailsForm)
        {
            return ((StaggerAwareTargetGroupDetailsForm) mTargetGroupDetails)
                .getmStaggeredSendingSettings();
        }
        return null;
    }

    @Override
    public void setmStaggeredSendingSettings(ZStaggeredSendingSettings staggeredSendingSettings)
    {
        if (mTargetGroupDetails instanceof StaggerAwareTargetGroupDetailsForm)
        {
            ((StaggerAwareTargetGroupDetailsForm) mTargetGroupDetails)
                .setmStaggeredSendingSettings(staggeredSendingSettings);
        }
    }

    @Override
    public boolean isStaggeredSendingSupported()
    {
        // Both conditions are needed: the details form must be stagger-aware and must report that
        // staggering is supported.
        return (mTargetGroupDetails instanceof StaggerAwareTargetGroupDetailsForm && ((StaggerAwareTargetGroupDetailsForm) mTargetGroupDetails)
            .isStaggeredSendingSupported());
    }

    @Override
    public boolean isJustInTimeRecipientsCountSupported() throws InternalServerException
    {
        // Counting is offered only through a stagger-aware details form; every other kind reports
        // it as unsupported.
        if (mTargetGroupDetails instanceof StaggerAwareTargetGroupDetailsForm)
        {
            StaggerAwareTargetGroupDetailsForm stdf = (StaggerAwareTargetGroupDetailsForm) mTargetGroupDetails;
            return stdf.isJustInTimeRecipientsCountSupported();
        }
        return false;
    }

    @Override
    public ZJustInTimeRecipientsCount getJustInTimeRecipientsCount()
    {
        if (mTargetGroupDetails instanceof StaggerAwareTargetGroupDetailsForm)
        {
            StaggerAwareTargetGroupDetailsForm stdf = (StaggerAwareTargetGroupDetailsForm) mTargetGroupDetails;
            // Null is returned when the details form is not stagger-aware, and also whenever that
            // form itself returns null.
            return stdf.getJustInTimeRecipientsCount();
        }
        return null;
    }

    @Override
    public void countJustInTimeRecipients(@NotNull User pUser, @NotNull HttpSession pSession)
        throws InternalServerException, InvalidUsageException
    {
        if (mTargetGroupDetails instanceof StaggerAwareTargetGroupDetailsForm)
        {
            StaggerAwareTargetGroupDetailsForm stdf = (StaggerAwareTargetGroupDetailsForm) mTargetGroupDetails;
            // The count is tied to this form's selected group sequence number and timestamp rather
            // than to the details form's own group. A non-aware details form makes the call do
            // nothing.
            stdf.countJustInTimeRecipients(pUser, mTargetGroupSeqNo, mTargetGroupTimestamp,
                pSession);
        }
    }

    @Override
    public String getJustInTimeRecipientsCountErrorKey()
    {
        // Error key and merge value come from the details form for any type, unlike the count
        // itself.
        return mTargetGroupDetails.getJustInTimeRecipientsCountErrorKey();
    }

    @Override
    public String getJustInTimeRecipientsCountErrorMergeValue()
    {
        return mTargetGroupDetails.getJustInTimeRecipientsCountErrorMergeValue();
    }

    @Override
    public void resetJustInTimeRecipientsCountError()
    {
        // Resetting the error only touches the details form's error key.
        mTargetGroupDetails.resetJustInTimeRecipientsCountErrorKey();
    }

    @Override
    public ProgressReporter countJustInTimeRecipientsAsynchronously(@NotNull User pUser,
        @NotNull HttpSession pSession) throws InternalServerException, InvalidUsageException
    {
        // Callers must handle a null reporter, which is returned when the details form is not
        // stagger-aware and no asynchronous count is started.
        if (mTargetGroupDetails instanceof StaggerAwareTargetGroupDetailsForm)
        {
            StaggerAwareTargetGroupDetailsForm stdf = (StaggerAwareTargetGroupDetailsForm) mTargetGroupDetails;
            return stdf.countJustInTimeRecipientsAsynchronously(pUser, mTargetGroupSeqNo,
                mTargetGroupTimestamp, pSession);
        }
        return null;
    }
}
