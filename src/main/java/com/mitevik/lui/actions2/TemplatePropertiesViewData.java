package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.TemplateSource;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateTree;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Adds content type, alt text and placeholder highlighting to the shared template properties.
 */
public class TemplatePropertiesViewData extends TemplatePropertiesBaseViewData
{

	private boolean mHtmlEmail;
	private boolean mHasAltText;

	private TemplateSource.PlaceholderHighlightingColor mHighlightingColor;

	public static final String SESSION_KEY = TemplatePropertiesViewData.class.getSimpleName() + ".sessionKey";

	public TemplatePropertiesViewData(ResourceBundle bundle)
	{
		super(bundle);
	}

	/**
	 * Loads the properties of the template stored in the session.
	 */
	@Override
	public void init(HttpSession session, User user) throws InternalServerException, InvalidUsageException
	{
		// The session must hold a Template under Template.SESSION_KEY.
		Template template = (Template) LUIMain.getFromSessionSafely(session, Template.SESSION_KEY);
		mName = template.getmName();
		mCharset = template.getmTemplateCharset();
		mUseDropIns = template.ismUseDropIns();
		mOpeningTag = template.getmOpeningTag();
		mClosingTag = template.getmClosingTag();
		mHtmlEmail = template.getmContentType() == TemplateContentType.HTML;
		mHasAltText = template.ismHasAltText();
		mHighlightingColor = template.getmTemplateSource().getmHighlightingColor();
		mAutoCSSInlining = template.getmTemplateSource().ismAutoCSSInlining();
	}

	/**
	 * Saves the edited properties into the user template stored in the session.
	 */
	@Override
	public void save(HttpSession session, User user) throws InternalServerException, InvalidUsageException, ExplorerTree.UnableToRenameException,
			ExplorerTree.InvalidEmptyNameException, ExplorerTree.InvalidTooLongNameException
	{
		// Only a UserTemplate can be saved; any other template in the session throws
		// ClassCastException.
		UserTemplate template = (UserTemplate) LUIMain.getFromSessionSafely(session, Template.SESSION_KEY);

		// The template's write lock is held for the rename, the property changes, the store and
		// the tree update together.
		try
		(
			Sync.Lock scopeLock = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, user);
			Sync.Lock lock = Sync.getWriteLock(template);
		)
		{
			// We rename first in order to abort in case of a name collision and leave the template unchanged in case of faulty
			// destination names
			rename(session, user, template.getmName());

			template.setmTemplateCharset(mCharset);
			template.setmUseDropIns(mUseDropIns);
			template.setmOpeningTag(mOpeningTag);
			template.setmClosingTag(mClosingTag);
			template.setmContentType(mHtmlEmail ? TemplateContentType.HTML : TemplateContentType.PLAIN);
			// Alt text survives only for HTML content, so switching to plain text clears it.
			template.setmHasAltText(mHtmlEmail && mHasAltText);
			// Our clone goes into a sandbox first
			TemplateSource templateSourceClone = template.getmTemplateSource().clone();
			// The edit goes into a copy that replaces the source as a whole, leaving the previous
			// TemplateSource object unchanged.
			templateSourceClone.setmHighlightingColor(mHighlightingColor);
			// CSS inlining, like alt text, is kept only for HTML content.
			templateSourceClone.setmAutoCSSInlining(mHtmlEmail && mAutoCSSInlining);
			template.setmTemplateSource(templateSourceClone);

			// Store the modified template before syncing the node contents
			template.store(user);

			// Before saving the user trees, make sure to modify the template instance in them
			UserTemplateTree userTree = (UserTemplateTree) ScopeSharedTreeType.USER_TEMPLATES.get(user);

			// The node is looked up by content matching a fresh wrapper of the template, so that
			// node must already be in the user's tree.
			String nodeSeqNo = userTree.getNodeSeqNoByContent(new UserTemplateNodeContent(template));
			try
			{
				((UserTemplateNodeContent) userTree.getNodeContent(nodeSeqNo)).update(template);
				userTree.getTreeType().saveForUser(user, userTree);
			}
			catch (TreeViewTree.NodeNotFoundException e)
			{
				// This can't be happening!
				throw new Error(e);
			}

			LUIMain.sLogger.log(template, "Template properties saved");
		}
		catch (TreeViewTree.NodeNotFoundException e)
		{
			// A node lookup failure during the rename ends up here.
			throw new InternalServerException("Error saving template properties", e);
		}
	}

	/**
	 * @return the htmlEmail
	 */
	public boolean isHtmlEmail()
	{
		return mHtmlEmail;
	}

	/**
	 * @param htmlEmail
	 * the htmlEmail to set
	 */
	public void setHtmlEmail(boolean htmlEmail)
	{
		mHtmlEmail = htmlEmail;
	}

	/**
	 * @return the hasAltText
	 */
	public boolean isHasAltText()
	{
		return mHasAltText;
	}

	/**
	 * @param hasAltText
	 * the hasAltText to set
	 */
	public void setHasAltText(boolean hasAltText)
	{
		mHasAltText = hasAltText;
	}

	/**
	 * @return the highlightingColor
	 */
	public String getHighlightingColor()
	{
		// Throws NullPointerException if init has not set a color yet.
		return mHighlightingColor.toString();
	}

	/**
	 * @param highlightingColor
	 * the highlightingColor to set
	 */
	public void setHighlightingColor(String highlightingColor)
	{
		// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
		// constant.
		mHighlightingColor = TemplateSource.PlaceholderHighlightingColor.valueOf(highlightingColor);
	}
}
