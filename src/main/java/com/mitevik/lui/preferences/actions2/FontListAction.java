/*
 * Runs the font list preferences page: each public method is a Struts2 action that reads or
 * changes the current user's FontList, with the submitted fields bound into mViewData. The Ajax
 * handlers end by rendering the list JSP into the result through prepareFontListInResult, so the
 * page always gets the list as it stands after the change. Changes go through storeFontList, which
 * writes inside the shared gatekeeper. setFont either stores the edited font or sends back the
 * edit dialog rendered with the errors that validate found.
 */
package com.mitevik.lui.preferences.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontDefinitionWeb;
import com.mitevik.lui.model.v06.FontList;

import java.util.Vector;

public class FontListAction extends LUIStruts2ModelDrivenAction<FontListViewData> {

	/**
	 * Key under which prepareFontListInResult writes the rendered list markup into the Ajax
	 * result.
	 */
	public static final String FONT_LIST = "fontsList";
	/**
	 * Key for the dialog markup that setFont returns when validation fails.
	 */
	public static final String DIALOG_BODY_WITH_ERRORS = "dialogBodyWithErrors";

	@Override
	protected FontListViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
		return new FontListViewData(mBundle);
	}

	public String list() {
		// The non-Ajax entry only returns the "list" result, and the mapped view renders the page.
		return execute(() -> "list");
	}

	public String refresh() {
		return executeAjax(this::prepareFontListInResult);
	}

	public String reset() {
		return executeAjax(result -> {
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
				// The user's stored list is deleted under the same gatekeeper that storeFontList
				// uses, and only then is the list rendered.
				FontList.delete(mCurrentUser);
			}

			prepareFontListInResult(result);
		});
	}

	public String deleteFont() {
		return executeAjax(result -> {
			// delete returns the list to be stored, so its result, not fontList, is passed to
			// storeFontList.
			FontList fontList = FontList.get(mCurrentUser);

			// keep at least one font in the list
			if (fontList.size() > 1)
				storeFontList(fontList.delete(mViewData.getFontName()));

			prepareFontListInResult(result);
		});
	}

	public String setDefaultFont() {
		return executeAjax(result -> {
			FontList fontList = FontList.get(mCurrentUser);
			// Unlike delete, setDefaultFont is called for its effect on fontList, and that same
			// object is stored.
			fontList.setDefaultFont(mViewData.getFontName());
			storeFontList(fontList);

			prepareFontListInResult(result);
		});
	}

	public String openFontDialog() {
		return execute(() -> {
			// When no font matches, the else branch sets up the dialog for a new entry: empty
			// fallback list, sans-serif default, standard font type and no original name.
			FontDefinition fontDefinition = FontList.get(mCurrentUser).getByFontName(mViewData.getFontName());

			if (fontDefinition != null) {
				mViewData.setFontName(fontDefinition.getFontName());
				mViewData.setFallbackList(fontDefinition.getFallbackList() != null ? fontDefinition.getFallbackList() : "");
				mViewData.setDefaultFallback(fontDefinition.getDefaultFallback());
				mViewData.setWebFont(fontDefinition instanceof FontDefinitionWeb);
				mViewData.setFontURL(fontDefinition instanceof FontDefinitionWeb
						? ((FontDefinitionWeb) fontDefinition).getFontURL() : null);
				// With the original name kept, validate accepts an unchanged name and setFont can
				// delete the old entry after a rename.
				mViewData.setOriFontName(fontDefinition.getFontName());
			} else {
				mViewData.setFallbackList("");
				mViewData.setDefaultFallback(FontDefinition.Fallback.SANS_SERIF);
				mViewData.setWebFont(false);
				mViewData.setFontURL(null);
				mViewData.setOriFontName(null);
			}

			// The URL check flag is cleared every time the dialog opens, so a web font fails
			// validation until the request sets the flag again.
			mViewData.setWebFontURLValid(false);

			return "input";
		});
	}

	public String setFont() {
		return executeAjax(result -> {
			FontList fontList = FontList.get(mCurrentUser);

			// validate also cleans the fields in mViewData in place, so add below receives the
			// cleaned name, fallback list and URL.
			Vector<ZErrorInfo> errors = mViewData.validate(fontList);

			if (errors.isEmpty()) {
				FontList newFontList = fontList.add(mViewData.getFontName(), mViewData.getFallbackList(),
						mViewData.getDefaultFallback(), mViewData.getFontURL());

				// On a rename, for example "Arial" to "Arial Narrow", the new entry is added first
				// and the old name deleted after. For a new font oriFontName is null and nothing
				// is deleted.
				if (mViewData.getOriFontName() != null && !mViewData.getOriFontName().equals(mViewData.getFontName()))
					newFontList = newFontList.delete(mViewData.getOriFontName());

				storeFontList(newFontList);
			} else {
				for (ZErrorInfo errorInfo : errors)
					errorInfo.addErrorAndInputFieldMarkers(this);

				// put this action into the session so its errors are available
				// to the fontList_showInput.action request below
				mSession.setAttribute(ACTION_ERRORS_PROXY_KEY, this);

				try {
					// The nested request renders the input view and reads its errors from the
					// action put into the session just above, so setAttribute has to come first.
					result.writeString(DIALOG_BODY_WITH_ERRORS,
							NetUtil.getResultFromURL("/fontList_showInput.action", mRequest, mResponse, LUIMain.getContext()));
				} catch (NetUtil.UnableToGetResponseFromURLException e) {
					throw new Struts2Action.UnableToWriteToAjaxResponseException(e);
				}
			}

			// writeOk is sent on both paths; a failure shows only in the extra dialog body entry.
			result.writeOk();
		});
	}

	/**
	 * A failed store is logged and notified but not rethrown, so the caller goes on to render the
	 * list and report success.
	 */
	private void storeFontList(FontList fontList) {
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			fontList.store(mCurrentUser);
		} catch (ZXObjectStoreException e) {
			LUIMain.sLogger.logAndNotify(mCurrentUser, "Error storing font list: " + Util.getStackTrace(e));
		}
	}

	/**
	 * Renders the list JSP inside the current request and embeds its output as CDATA. If the
	 * output cannot be fetched, that becomes an Ajax write exception.
	 */
	private void prepareFontListInResult(DataAjaxResult result) throws Struts2Action.UnableToWriteToAjaxResponseException {
		try {
			result.writeCData(FONT_LIST, NetUtil.getResultFromURL(
					"/JSP/userSettings/preferences/fontList.jsp", mRequest, mResponse, LUIMain.getContext()));
		} catch (NetUtil.UnableToGetResponseFromURLException e) {
			throw new Struts2Action.UnableToWriteToAjaxResponseException(e);
		}
	}

}
