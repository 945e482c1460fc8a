/*
 * Form bean for editing, per user, the state each collaboration role holds. The rows are loaded
 * once at construction from TeamCollaboration.initStates for a cache scope and source scope
 * number. Each row is addressed by its position in that list. The page-facing _Page accessors turn
 * a role's state into its string form and back, and all writes pass through setState, which
 * records in mChanged whether any row actually changed. The form also keeps the forward to return
 * to and one SourceJobForm for its whole life.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.model.TeamCollaboration;
import com.mitevik.lui.model.TeamCollaboration.Role;
import com.mitevik.lui.model.TeamCollaboration.State;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.Vector;

import org.apache.struts.action.ActionForm;

public class EditMultiJobTeamCollaborationForm extends ActionForm
{
    public static final String NAME = "editMultiJobTeamCollaborationForm";

    /**
     * Rows in the order initStates returned them; every accessor indexes into this list, and an
     * index outside 0..getCount()-1 makes elementAt throw.
     */
    private final Vector<TeamCollaboration> mTeamCollaboration;

    private final String mReturnForward;

    private final SourceJobForm mSourceJobForm = new SourceJobForm();

    private boolean mChanged;

    /**
     * If loading fails with the store or remote exception, the exception propagates and no form is
     * created.
     */
    public EditMultiJobTeamCollaborationForm( CacheScope cacheScope, int sourceScopeSeqNo, String returnForward )
            throws ZXObjectStoreException, ZXRemoteException
    {
        mReturnForward = returnForward;
        mTeamCollaboration = TeamCollaboration.initStates( cacheScope, sourceScopeSeqNo );
    }

    public String getmReturnForward()
    {
        return mReturnForward;
    }

    public boolean ismChanged()
    {
        return mChanged;
    }

    /**
     * The only way to clear the change flag, since setState never sets it back to false.
     */
    public void setmChanged( boolean b )
    {
        mChanged = b;
    }

    public int getCount()
    {
        return mTeamCollaboration.size();
    }

    public int getUserSeqNo( int index )
    {
        return mTeamCollaboration.elementAt( index ).getUserSeqNo();
    }

    public String getUsername( int index )
    {
        return mTeamCollaboration.elementAt( index ).getUsername();
    }

    public State getState( int index, Role role )
    {
        return mTeamCollaboration.elementAt( index ).getState( role );
    }

    public void setState( int index, Role role, State state )
    {
        // The row reports whether the state really differed; an unchanged write leaves mChanged as
        // it was, so a flag raised by one row survives later no-op writes.
        boolean changed = mTeamCollaboration.elementAt( index ).setState( role, state );
        if ( changed )
            mChanged |= changed;
    }

    /**
     * Each role has a get/set pair taking the row index, so the page can bind one field per user
     * and role; the getter returns the state's toString and the setter resolves the posted name
     * with State.valueOf.
     */
    public String getJobEditorState_Page( int index )
    {
        return getState( index, Role.JOB_EDITOR ).toString();
    }

    public void setJobEditorState_Page( int index, String stateName )
    {
        setState( index, Role.JOB_EDITOR, State.valueOf( stateName ) );
    }

    public String getAddressorState_Page( int index )
    {
        return getState( index, Role.ADDRESSOR ).toString();
    }

    public void setAddressorState_Page( int index, String stateName )
    {
        setState( index, Role.ADDRESSOR, State.valueOf( stateName ) );
    }

    public String getAuthorState_Page( int index )
    {
        return getState( index, Role.AUTHOR ).toString();
    }

    public void setAuthorState_Page( int index, String stateName )
    {
        setState( index, Role.AUTHOR, State.valueOf( stateName ) );
    }

    public String getTrackerState_Page( int index )
    {
        return getState( index, Role.TRACKER ).toString();
    }

    public void setTrackerState_Page( int index, String stateName )
    {
        setState( index, Role.TRACKER, State.valueOf( stateName ) );
    }

    public String getSchedulerState_Page( int index )
    {
        return getState( index, Role.SCHEDULER ).toString();
    }

    public void setSchedulerState_Page( int index, String stateName )
    {
        setState( index, Role.SCHEDULER, State.valueOf( stateName ) );
    }

    public String getTestSenderState_Page( int index )
    {
        return getState( index, Role.TEST_SENDER ).toString();
    }

    public void setTestSenderState_Page( int index, String stateName )
    {
        setState( index, Role.TEST_SENDER, State.valueOf( stateName ) );
    }

    public String getSendAuthorizerState_Page( int index )
    {
        return getState( index, Role.SEND_AUTHORIZER ).toString();
    }

    public void setSendAuthorizerState_Page( int index, String stateName )
    {
        setState( index, Role.SEND_AUTHORIZER, State.valueOf( stateName ) );
    }

    public String getViewJobState_Page( int index )
    {
        return getState( index, Role.VIEW_JOB ).toString();
    }

    public void setViewJobState_Page( int index, String stateName )
    {
        setState( index, Role.VIEW_JOB, State.valueOf( stateName ) );
    }

    public boolean isViewAllInScopeAllowed( int index )
    {
        return mTeamCollaboration.elementAt( index ).isViewAllInScopeAllowed();
    }

    /**
     * The same SourceJobForm instance is returned on every call; it is created with the form and
     * never replaced.
     */
    public SourceJobForm getmSourceJobForm()
    {
        return mSourceJobForm;
    }

    public boolean isKeepAllRights( int index )
    {
        return mTeamCollaboration.elementAt( index ).isKeepAllRights();
    }
}
