package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.function.ConsumerXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;

/**
 * Specific dialog handler for in-place editing of rich content. At this point
 * the purpose of this class is to provide basic methods for load and save.
 * ContentDialogAction also provides support to automatically refresh parts of
 * the page after a dialog closes, but most of the content refresh capability
 * gets defined in the subclasses.
 */
public abstract class ContentDialogAction<T> extends LUIStruts2ModelDrivenAction<T> {

	/**
	 * Id of content editing dialog.
	 */
	public static final String DIALOG_ID = "contentDialog";

	/**
	 * Id of content editing dialog form.
	 */
	public static final String FORM_ID = "contentDialogForm";

	/**
	 * Id of content editing dialog target.
	 */
	public static final String TARGET_ID = "contentDialogBody";

	/**
	 * Name of json key that specifies where an updated result should be written.
	 */
	public static final String RESULT_PANEL_SECTION_ID = "sectionID";

	/**
	 * Name of json key that specifies a more specific area to be updated in a
	 * result panel that has been identifies with the value of the constant
	 * RESULT_PANEL_SECTION_ID.
	 */
	public static final String RESULT_PANEL_CONTENT_ID = "contentID";

	/**
	 * Name of json key that specifies what new content will be inserted either
	 * into the panel as a whole, or into an inner div of the panel, depending on
	 * the value defined for RESULT_PANEL_CONTENT_ID.
	 */
	public static final String RESULT_PANEL_CONTENT = "newContent";

	/**
	 * Id of the panel that should be updated once the dialog closes. Set through
	 * the constructor.
	 */
	@NotNull
	private final String mSectionID;

	/**
	 * Id of content area to get updated in the page once the dialog closes. Set
	 * through the constructor.
	 */
	@NotNull
	private final String mContentID;

	/**
	 * The absolute path to the JSP file that defined the content to get rendered
	 * when the dialog closes and the page should get updated.
	 */
	@NotNull
	private final String mSectionContentJSPPath;

	/**
	 * Create a new content dialog.
	 *
	 * @param section_id
	 *            The id of the page section to update after the dialog closes.
	 * @param content_id
	 *            The id of the content area to update after the dialog closes.
	 * @param contentJSPPath
	 *            The absolute path of the JSP that at one time generated the initial
	 *            source for the content that shows up in the page section.
	 */
	protected ContentDialogAction(@NotNull String section_id, @NotNull String content_id, @NotNull String contentJSPPath) {

		// All three are stored unchecked. close() writes the first two into the result and renders
		// the JSP at the third path, so none may be null.
		this.mSectionID = section_id;
		this.mContentID = content_id;
		this.mSectionContentJSPPath = contentJSPPath;
	}

	/* "Abstract" methods ***********************************************************/

	/**
	 * Load data for display on the dialog, or perform validation before the dialog
	 * actually gets displayed.
	 *
	 * @throws InternalServerException
	 * @throws InvalidUsageException
	 */
	protected abstract void loadData() throws InternalServerException, InvalidUsageException;

	/**
	 * <p>
	 * Abstract method for saving the dialog data.
	 * </p>
	 *
	 * <p>
	 * Invoked from the {@link #close()} method.
	 * </p>
	 *
	 * @throws InternalServerException
	 */
	protected abstract void saveData() throws InternalServerException;

	/* Handlers *********************************************************************/

	/**
	 * Load dialog data.
	 */
	public String load() {

		return execute(() -> {
			// Subclasses fill or check mViewData here. An exception from loadData leaves the
			// lambda before "input" is returned.
			loadData();

			// Define context for the caller:
			return "input";
		});
	}

	/**
	 * Refresh some of the dialog data.
	 */
	public String refresh(ConsumerXA<T> operation) {

		return execute(() -> {
			// The operation changes the model in place before the dialog input is shown again.
			operation.accept(mViewData);

			// Define context for the caller:
			return "input";
		});
	}

	/**
	 * When the dialog gets closed, do as needed and then provide new content, if
	 * any, to get inserted into a specified panel on the page.
	 */
	public String close() {

		// Unlike load and refresh, close answers with data written to a DataAjaxResult rather than
		// a named result page.
		return executeAjax(result -> {
			// Saving comes first so the section JSP renders the saved state. If saveData throws,
			// nothing is written and writeOk is never reached.
			saveData();

			// Write result:
			writeToResult(result);
			// Only reached when saving and writing both succeeded.
			result.writeOk();
		});
	}

	/**
	 * If necessary, override this method to define how results get provided here.
	 * The default is to write the section id as RESULT_PANEL_SECTION_ID and the
	 * content id as RESULT_PANEL_CONTENT_ID, followed by the new section content
	 * as written by {@link #writeToResultPane(DataAjaxResult)}.
	 *
	 * @param result
	 *            The result that new data gets written to in order to have the data
	 *            show up appropriately in the page.
	 *
	 * @throws InternalServerException
	 */
	protected void writeToResult(DataAjaxResult result) throws InternalServerException {

		// Both ids go out before the content, under the key constants above. A subclass overriding
		// this method decides which keys the page receives.
		result.writeString(RESULT_PANEL_SECTION_ID, this.mSectionID);
		result.writeString(RESULT_PANEL_CONTENT_ID, this.mContentID);

		// The section JSP is rendered with the session's locale and written as CDATA, since it
		// holds markup.
		writeToResultPane(result);
	}

	/**
	 * Write new content that results from data edits on the dialog now that the
	 * dialog itself is about to get closed. The content gets rendered from the
	 * section's JSP and written as RESULT_PANEL_CONTENT. If something more complex
	 * needs to be done, then this method could get overridden in one of the
	 * subclasses.
	 *
	 * @param result
	 * @throws InternalServerException
	 */
	protected void writeToResultPane(DataAjaxResult result) throws InternalServerException {

		// Retrieve the section contents:
		String sectionContent = NetUtil.getResultFromJSP(this.mSectionContentJSPPath, null, IconTag.SVGWriter.SPRITE, LoginAction.getLocale(mSession), mRequest, LUIMain.getContext());

		// Write results:
		result.writeCData(RESULT_PANEL_CONTENT, sectionContent);
	}
}
