/*
 * Holds the properties form for a design stationery template kept in the session. init copies the
 * template's name, charset, drop-in settings, CSS inlining and code protection flag into the form
 * fields. save writes them back under locks and stores the template. Drop-in tags are kept only
 * while drop-ins are enabled.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class DesignStationeryPropertiesViewData extends TemplatePropertiesBaseViewData
{
	/**
	 * Evaluates to "DesignStationeryPropertiesViewData.sessionKey".
	 */
	public static final String SESSION_KEY = DesignStationeryPropertiesViewData.class.getSimpleName() + ".sessionKey";

	/**
	 * Form field; indicates edit code checkbox is checked
	 */
	private boolean mSourceCodeEditorUsed;

	public DesignStationeryPropertiesViewData(final ResourceBundle bundle)
	{
		super(bundle);
	}

	@Override
	public void init(final HttpSession session, final User currentUser) throws InternalServerException, InvalidUsageException
	{
		// init accepts any DesignStationery, but save casts to UserDesignStationery, so saving
		// needs that subtype in the session under the same key.
		DesignStationery tmpl = (DesignStationery) LUIMain.getFromSessionSafely(session, DesignStationery.SESSION_KEY);
		mName = tmpl.getmName();
		mCharset = tmpl.getmCharset();
		mUseDropIns = tmpl.ismUseDropIns();
		// With drop-ins off, the form starts with no tags, even if the template still holds some.
		mOpeningTag = mUseDropIns ? tmpl.getmDropInOpeningTag() : null;
		mClosingTag = mUseDropIns ? tmpl.getmDropInClosingTag() : null;
		mAutoCSSInlining = tmpl.ismAutoCSSInlining();
		// The code editor checkbox mirrors the template's code protection flag.
		mSourceCodeEditorUsed = tmpl.isCodeProtectionEnabled();
	}

	@Override
	public void save(final HttpSession session, final User currentUser) throws InternalServerException, InvalidUsageException, ExplorerTree.UnableToRenameException, ExplorerTree.InvalidEmptyNameException, ExplorerTree.InvalidTooLongNameException
	{
		UserDesignStationery tmpl = (UserDesignStationery) LUIMain.getFromSessionSafely(session, DesignStationery.SESSION_KEY);
		// The per-user multi-template lock is taken before the template's write lock and released
		// in reverse; keep this order when adding locks.
		try (Sync.Lock scopeLock = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, currentUser);
			Sync.Lock tmplLock = Sync.getWriteLock(tmpl))
		{
			// The rename runs first, so its exceptions leave the other properties unchanged.
			rename(session, currentUser, tmpl.getmName());
			tmpl.setmUseDropIns(mUseDropIns);
			if (mUseDropIns)
			{
				tmpl.setmDropInOpeningTag(mOpeningTag);
				tmpl.setmDropInClosingTag(mClosingTag);
			}
			else
			{
				// Tags typed into the form are dropped when drop-ins are disabled.
				tmpl.setmDropInOpeningTag(null);
				tmpl.setmDropInClosingTag(null);
			}
			tmpl.setmCharset(mCharset);
			tmpl.setmAutoCSSInlining(mAutoCSSInlining);
			tmpl.setCodeProtectionEnabled(mSourceCodeEditorUsed);
			// The template is logged as saved only after store returns.
			tmpl.store(currentUser);
			LUIMain.sLogger.log(tmpl, "Template properties saved");
		}
		catch (TreeViewTree.NodeNotFoundException ex)
		{
			// A missing tree node is wrapped as an internal server error.
			throw new InternalServerException("Error saving template properties", ex);
		}
	}

	public boolean isSourceCodeEditorUsed()
	{
		return mSourceCodeEditorUsed;
	}

	public void setSourceCodeEditorUsed(final boolean sourceCodeEditorUsed)
	{
		mSourceCodeEditorUsed = sourceCodeEditorUsed;
	}

}
