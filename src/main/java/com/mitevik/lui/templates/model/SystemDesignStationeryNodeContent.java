/*
 * Tree node content for one system design stationery, identified by its stationery ID. For a
 * preview it clears the template session slot, loads the stationery read-only, and replaces tips
 * in its HTML with lorem ipsum. It returns the stationery, which the base class stores under the
 * stationery session key.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.templates.actions2.UserTemplateToSystemTemplateViewData;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.Template;

import javax.servlet.http.HttpSession;

public class SystemDesignStationeryNodeContent
	extends SystemTemplateNodeContent
{
	private String mStationeryID;

	public SystemDesignStationeryNodeContent(String stationeryID, String label,
											 String templateKey, boolean enabled)
	{
		super(label, templateKey, enabled);
		mStationeryID = stationeryID;
	}

	@Override
	protected String getTemplateSessionKey()
	{
		return DesignStationery.SESSION_KEY;
	}

	@Override
	protected LoggingAwareObject prepareTemplateForView(User user, HttpSession session)
		throws InternalServerException
	{
		// Removing the template key leaves only the stationery preview object in the session.
		session.removeAttribute(Template.SESSION_KEY);
		DesignStationery stationery = DesignStationeryCache.getSystemDesignStationery(mStationeryID, true);
		HTMLPage content = stationery.getmHTMLPage();
		StringBuilder sb = new StringBuilder(content.getmHTMLCode());
		UserTemplateToSystemTemplateViewData.replaceTipsWithLoremIpsum(sb);
		String html = sb.toString();
		// The edited HTML is written back into the loaded page, so the returned stationery carries
		// the placeholder text.
		content.setmHTMLCode(html);
		return stationery;
	}

	public String getmStationeryID()
	{
		return mStationeryID;
	}

	@Override
	public Object clone()
	{
		// Builds a new instance from the same field values.
		return new SystemDesignStationeryNodeContent(mStationeryID, mTemplateName, mTemplateKey, mEnabled);
	}

	@Override
	public boolean equals(Object otherObject)
	{
		if (!(otherObject instanceof SystemDesignStationeryNodeContent))
			return false;

		SystemDesignStationeryNodeContent other = (SystemDesignStationeryNodeContent)otherObject;
		// Equality depends only on the stationery ID; label, key and enabled flag are ignored.
		return other.mStationeryID.equals(mStationeryID);

	}

}
