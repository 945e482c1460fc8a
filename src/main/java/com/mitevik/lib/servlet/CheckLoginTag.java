/*
 * JSP tag that guards a page with a session attribute. doStartTag skips any body, and doEndTag
 * decides from the attribute stored under the name key whether the user counts as logged in. From
 * that result and from whether reuse is set, it lets the page continue, redirects to the reuse
 * URL, or redirects to the login page and stops the page. release restores the defaults the
 * constructor sets, because JSP containers may pool and reuse tag instances.
 */
package com.mitevik.lib.servlet;

import com.mitevik.lib.struts.LoginValidator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.RequestUtils;

// Taglib helper to validate user logged in.
public final class CheckLoginTag extends TagSupport {

    // Constructor
    public CheckLoginTag() {
        super();
        // Default session key and login page, which the setters can override; reuse starts null,
        // so the tag takes the continue-or-login path.
        mName = "com.mitevik.lib.LoginForm$sessionKey";
        mPage = "/index.jsp";
        mReuse = null;
    }

    public String getName() {
        return mName;
    }

    public void setName( String pName ) {
        this.mName = pName;
    }

    public String getPage() {
        return mPage;
    }

    public void setPage( String pPage ) {
        this.mPage = pPage;
    }

    public String getReuse() {
        return mReuse;
    }

    public void setReuse( String pReuse ) {
        this.mReuse = pReuse;
    }


    // URL to redirect to when the user is valid
    private String mReuse;


    // Session key to use
    private String mName;

    // Sign in URI to redirect in case of invalid
    private String mPage;

    // Start tag handler
    public int doStartTag() {
        // Any body between the tags is ignored; all decisions are made in doEndTag.
        return ( SKIP_BODY );
    }

    // End tag handler
    public int doEndTag()
    	throws JspException {

        // Starts false, so a missing session or a missing attribute counts as not logged in.
        boolean v_isUserValid = false;
        HttpSession t_session = pageContext.getSession();
        try {
            // pageContext.getSession() returns null on a page without a session, which is checked
            // before reading the attribute.
            Object v_formData = t_session != null ? t_session.getAttribute( mName ) : null;
            if( v_formData != null) {
                // An attribute that is not a LoginValidator counts as logged in just by being
                // present; a LoginValidator must also report isUserValid as true.
                if( ( v_formData instanceof LoginValidator ) && !( (LoginValidator) v_formData ).isUserValid() ) {
                    v_isUserValid = false;
                }
                else {
                    v_isUserValid = true;
                }
            }
        }
        catch( java.lang.IllegalStateException ex ) {
            // getAttribute on an invalidated session throws IllegalStateException, which is
            // treated as logged out.
            v_isUserValid = false;
        }

        if( v_isUserValid ) {
            if( mReuse == null ) {
                // Logged in and no reuse URL: the rest of the page renders normally.
                return EVAL_PAGE;
            }
            // Redirect to the new location
            try {
                HttpServletResponse t_response = (HttpServletResponse) pageContext.getResponse();
                // mReuse goes through Struts' RequestUtils.computeURL with the redirect flag true,
                // then through session URL encoding; SKIP_PAGE stops the rest of the JSP after the
                // redirect.
                t_response.sendRedirect( t_response.encodeRedirectURL( RequestUtils.computeURL( pageContext, mReuse, null, null, null, null, true ) ) );
                return SKIP_PAGE;
            } catch (Exception e) {
                // Any failure in computing the URL or redirecting reaches the page only as the
                // exception's toString text.
                throw new JspException( e.toString() );
            }

        }
        else {

            if( mReuse == null ) {
                // Redirect to new URL
                try {

                    HttpServletRequest t_request = (HttpServletRequest) pageContext.getRequest();
                    HttpServletResponse t_response = (HttpServletResponse) pageContext.getResponse();

                    // get context-relative-URL defined for login page
                    String v_loginPage = pageContext.getServletContext().getInitParameter( "loginPage" );

                    // The context init parameter loginPage takes priority over mPage; with context
                    // path "/app" and no parameter, the target is "/app/index.jsp".
                    if( v_loginPage == null ) {
                        // if it is not defined in configuration, use 'default' defined above.
                        v_loginPage = mPage;
                    }

                    String v_path = t_request.getContextPath() + v_loginPage;

                    t_response.sendRedirect( t_response.encodeRedirectURL( v_path ) );

                }
                catch( Exception t_e ) {
                    throw new JspException( t_e.toString() );
                }
                return SKIP_PAGE;
            }

            // With reuse set, a user who is not logged in gets no redirect and the rest of the
            // page still renders.
            return EVAL_PAGE;

        }
    }

    // Reset the tag attributes to their defaults
    @Override
    public void release() {
        super.release();
        // Same defaults as the constructor, so a reused instance does not carry attributes over
        // from an earlier tag.
        mName = "com.mitevik.lib.LoginForm$sessionKey";
        mPage = "/index.jsp";
        mReuse = null;
    }

}
