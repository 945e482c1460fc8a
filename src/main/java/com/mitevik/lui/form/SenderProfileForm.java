package com.mitevik.lui.form;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/** Form for editing a sender profile */
public class SenderProfileForm extends SenderInfoForm
{
	public static final String NAME = "senderProfileForm";

	/** Sender profile title to display in the profile list */
	private String mTitle = "";
	
	public SenderProfileForm()
	{
		super();
	}
	
	public SenderProfileForm(final SenderInfoForm form)
	{
		super(form);
	}
	
	@Override
	public String getmTitle()
	{
		return mTitle;
	}

	public void setmTitle(final String newTitle)
	{
		this.mChanged |= (!this.mTitle.equals(newTitle));
		this.mTitle = newTitle;
	}

	@Override
	public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request)
	{
		// skip this validation when switching advanced settings mode, adding an XHeader or changing DKIM settings
		if( request.getParameter(ADVANCED_SETTINGS) != null ||
				request.getParameter(ADD_XHEADER) != null ||
				request.getParameter(DKIM_SETTINGS) != null )
			return null; 

		// Unlike the parent, this does not skip a copyFromProfile request. The parent then returns
		// null, so only the title is checked.
		ActionErrors myErrors = new ActionErrors();

		// check for empty title
		if( mTitle == null || mTitle.isEmpty() )
		{
			myErrors.add("errors", new ActionError("senderProfiles/editProfile.err.emptyTitle"));
			myErrors.add("mTitle", new ActionError("senderProfiles/editProfile.err.fieldMarker"));
		}
		
		// Parent errors are merged except its header and footer, which the profile-specific ones
		// below replace. The result is null when nothing failed.
		final ActionErrors errors = super.validate(mapping, request);
		if( errors != null )
		{
			final Iterator<?> it = errors.properties();
			while( it.hasNext() )
			{
				final String key = (String)it.next();
				if( !"header".equals(key) && !"footer".equals(key) )
				{
					for( final Iterator<?> kt = errors.get(key); kt.hasNext(); )
						myErrors.add(key, (ActionError)kt.next());
				}
			}
		}
		
		if (!myErrors.empty())
		{
			// profile-specific header and footer replace those of the sender form
			myErrors.add("header", new ActionError("senderProfiles/editProfile.err.header"));
			myErrors.add("footer", new ActionError("senderProfiles/editProfile.err.footer"));
		}
		else
		{
			myErrors = null;
		}
		return myErrors;
	}

}
