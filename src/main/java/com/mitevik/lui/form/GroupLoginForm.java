package com.mitevik.lui.form;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.LoginForm;
import com.mitevik.lib.struts.LoginValidator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class GroupLoginForm extends LoginForm implements LoginValidator, HttpSessionBindingListener, LoggingAwareObject
{
    /**
     * The keys are built from the class's toString, so each one begins with "class " and the full
     * name, e.g. "class com.mitevik.lui.form.GroupLoginForm#SESSION".
     */
    public static final String SESSION_KEY           = GroupLoginForm.class + "#SESSION";
    public static final String SESSION_KEY_WA_WINDOW_NAME = GroupLoginForm.class + "#SESSION_WA_WINDOW_NAME";
    public static final String SESSION_KEY_TARGET   = GroupLoginForm.class + "#TARGET";

    /**
     * The administrator name passed on from the login dialog.
     */
    private String              mAdminName;

    /**
     * Value TRUE if login is only prepared; the login is then not validated.
     */
    private boolean             mPrepareForLogin;

    /**
     * The group name passed on from the login dialog.
     */
    private String              mGroupName;

    private String				mWindowName;

    /**
     * -1 means no peer account; any value of 0 or more makes validate() skip all checks.
     */
    private int                 mPeerAccountSeqNo = -1;

    private boolean             mTouchUsedForLogin;

    /**
     * The start page for the user after login.
     */
    private String              mStartPage;

    private boolean             mManualLogoutPerformed;
    private boolean             mUserSwitchPerformed;
    private boolean             mHideGroup;
    /**
     * Transient, and writeObject below refuses serialization outright, so these references only
     * ever live in memory.
     */
    private transient User      mUser;
    private transient Administrator      mAdmin;

    private String mTargetAfterLogin;

    public GroupLoginForm()
    {
        super( "login.err" );
    }

    public String getmAdminName()
    {
        return mAdminName;
    }

    public void setmAdminName( String mAdminName )
    {
        // Surrounding whitespace is trimmed and null is kept; the group and window name setters
        // follow the same rule.
        if ( mAdminName != null )
        {
            mAdminName = mAdminName.trim();
        }
        this.mAdminName = mAdminName;
    }

    public boolean ismPrepareForLogin()
    {
        return mPrepareForLogin;
    }

    public void setmPrepareForLogin( boolean mPrepareForLogin )
    {
        this.mPrepareForLogin = mPrepareForLogin;
    }

    public String getmGroupName()
    {
        return mGroupName;
    }

    public void setmGroupName( String mGroupName )
    {
        if ( mGroupName != null )
        {
            mGroupName = mGroupName.trim();
        }
        this.mGroupName = mGroupName;
    }

    public String getmWindowName()
    {
        return mWindowName;
    }

    public void setmWindowName( String s )
    {
        if ( s != null )
        {
            s = s.trim();
        }
        this.mWindowName = s;
    }

    public int getmPeerAccountSeqNo()
    {
        return mPeerAccountSeqNo;
    }

    public void setmPeerAccountSeqNo( int seqNo )
    {
        mPeerAccountSeqNo = seqNo;
    }

    public String getmStartPage()
    {
        return mStartPage;
    }

    public void setmStartPage( String href )
    {
        mStartPage = href;
    }

    /**
     * Bind a user to this authentication form.
     *
     * @param user
     *            the user instance, or {@code null}
     */
    public void initUser( User user )
    {
        mUser = user;
    }

    public void initAdministrator( Administrator admin )
    {
        mAdmin = admin;
    }

    public Administrator getAdministrator()
    {
        return mAdmin;
    }

    public boolean ismTouchUsedForLogin()
    {
        return mTouchUsedForLogin;
    }

    public void setmTouchUsedForLogin( boolean mTouchUsedForLogin )
    {
        this.mTouchUsedForLogin = mTouchUsedForLogin;
    }

    @Override
    public StringBuilder appendLogMessagePart( StringBuilder buffer )
    {
        // With a bound user, the user writes its own log part; otherwise the entered name is
        // logged, with "/group" appended only for a non-empty group, e.g. "User u1/g1".
        if ( mUser != null )
        {
            return mUser.appendLogMessagePart( buffer );
        }
        else
        {
            buffer.append( "User " ).append( getmUsername() );
            if ( mGroupName != null && !mGroupName.isEmpty() )
            {
                buffer.append( '/' ).append( mGroupName );
            }
            return buffer;
        }
    }

    public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
    {
        // getSession() creates a session if none exists, even when validation is then skipped.
        HttpSession session = request.getSession();

        // A request carrying a target parameter, or a login through a peer account, is not
        // validated at all; null means no errors.
        if ( request.getParameter( "target" ) != null )
        {
            return null; // do not validate
        }
        else if ( mPeerAccountSeqNo > -1 )
        {
            return null; // do not validate
        }
        else
        {
            // When every check passes, an empty ActionErrors is returned, not null.
            ActionErrors errors = new ActionErrors();
            String username = getmUsername();
            if ( username == null || username.isEmpty() )
            {
                // In prepare mode an empty username is accepted; otherwise the password is cleared
                // before the error is added.
                if ( !mPrepareForLogin )
                {
                    setmPassword( "" );
                    // The same message key is used for a missing username and a missing password,
                    // so both cases show an identical message.
                    errors.add( "errors", new ActionError( mHideGroup ? "login.err.loginFailedHideGroup" : "login.err.loginFailed" ) );
                }
            }
            // The password is only checked once the username has passed, so at most one error is
            // ever reported.
            if ( errors.size() == 0 )
            {
                if ( getmPassword() == null || getmPassword().isEmpty() )
                {
                    // An empty password is accepted if the session already holds a "password"
                    // attribute, or in prepare mode.
                    if ( session.getAttribute( "password" ) == null && !mPrepareForLogin )
                    {
                        errors.add( "errors", new ActionError(
                                mHideGroup ? "login.err.loginFailedHideGroup" : "login.err.loginFailed" ) );
                    }
                }
            }
            return errors;
        }
    }

    /**
     * @return a string that uniquely identifies this form's account
     *         information
     */
    public String getAccountSpecificKey()
    {
        return getAccountSpecificKey( mUser );
    }

    public static String getAccountSpecificKey( User u )
    {
        // A NUL character separates group and name, e.g. group "g" and name "u" give "g\0u"; a
        // null user gives null.
        return ( u == null ) ? null : u.getmGroup() + "\0" + u.getmName();
    }

    /**
     * Called when a SessionBindingEvent is created for binding.
     */
    public void valueBound( HttpSessionBindingEvent v )
    {
    }

    /**
     * When the login form is removed from the session under the login key,
     * the user is logged out.
     */
    @Override
    public void valueUnbound( HttpSessionBindingEvent v )
    {
        // Only an unbind under this exact attribute name logs the user out; this also fires when
        // the session is invalidated, since all attributes are unbound then.
        if ( v.getName().equals( "com.mitevik.lib.LoginForm$sessionKey" ) )
        {
            LoginAction.userLogsOut( this, v.getSession() );
        }
    }

    /**
     * It is NOT allowed to serialize an ActionForm. They are not safe for
     * version changes.
     *
     * @param stream
     *            the stream
     * @throws IOException
     *             always
     */
    private void writeObject( ObjectOutputStream stream ) throws IOException
    {
        throw new NotSerializableException( "Do not serialize an ActionForm bean! (Not save for versioning.)" );
    }

    public boolean ismManualLogoutPerformed()
    {
        return mManualLogoutPerformed;
    }

    public void setmManualLogoutPerformed( boolean mManualLogoutPerformed )
    {
        this.mManualLogoutPerformed = mManualLogoutPerformed;
    }

    public boolean ismUserSwitchPerformed()
    {
        return mUserSwitchPerformed;
    }

    public void setmUserSwitchPerformed( boolean mUserSwitchPerformed )
    {
        this.mUserSwitchPerformed = mUserSwitchPerformed;
    }

    public boolean ismHideGroup()
    {
        return mHideGroup;
    }

    public void setmHideGroup( boolean mHideGroup )
    {
        this.mHideGroup = mHideGroup;
    }

    public String getTargetAfterLogin()
    {
        return mTargetAfterLogin;
    }

    /**
     * @param target
     *            the encoded URL that is the target for redirection after
     *            login; {@code null} or empty means no target. An invalid
     *            encoding leaves the current target unchanged.
     */
    public void setTargetAfterLogin( String target )
    {
        try
        {
            this.mTargetAfterLogin = (target == null || target.isEmpty()) ? null : Util.decodeURLString( target );
        }
        catch ( IllegalArgumentException e ) { }
    }

    @Override
    public boolean isUserValid()
    {
        // A user whose scope is disabled counts as invalid, even when bound.
        return mUser != null && !mUser.isScopeDisabled();
    }

    public static String getWindowName( HttpSession session )
    {
        Object o = session.getAttribute( "com.mitevik.lib.LoginForm$sessionKey" );
        // Null when nothing is stored under the login key or the stored object is of another type.
        return (o instanceof GroupLoginForm) ? ((GroupLoginForm) o).getmWindowName() : null;
    }
}
