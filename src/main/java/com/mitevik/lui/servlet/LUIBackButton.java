/*
 * Builds a page back button that, after toPrevious is called, takes its target from the previous
 * page stored in the session when apply runs, and records the application area to return to.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.gui.PageBackButton;
import com.mitevik.lib.gui.PageUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ApplicationPageHistory;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class LUIBackButton extends PageBackButton
{
	private boolean					mIsBackToPrevious = false;
	private ApplicationArea			mReturnToArea;

	public LUIBackButton toPrevious()
	{
		this.mIsBackToPrevious = true;
		return this;
	}
	
	@Override
	public void apply(@NotNull PageContext context)
	{
		if (this.mIsBackToPrevious)
		{
			HttpSession session = context.getSession();
			String prevPage = (String)session.getAttribute(ApplicationPageHistory.PREVIOUS_PAGE_SESSION_KEY);
			// A missing previous page, or one ending in explorer.jsp, sends the button to the
			// explorer instead.
			if (prevPage != null && !prevPage.endsWith("explorer.jsp"))
			{
				this.page(prevPage);
			}
			else
			{
				forward("explorer");
			}
			this.mOnClick = null;
			this.mReturnToArea = (ApplicationArea)session.getAttribute(ApplicationPageHistory.PREVIOUS_APPLICATION_AREA_SESSION_KEY);
			ApplicationPageHistory.setPageWithoutReturnURL(context);
		}
		super.apply(context);
	}
	
	/**
	 * Null until apply runs with toPrevious set, and also null when the session holds no previous
	 * area.
	 */
	public ApplicationArea getReturnToArea()
	{
		return this.mReturnToArea;
	}

	public static LUIBackButton createBack()
	{
		return PageUtil.createBack(LUIBackButton.class);
	}
}
