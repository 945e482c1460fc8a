/*
 * Backs a page for editing the values of one group of template placeholders, for one of three
 * session forms: HTML content, plain content or a template. setPrepareType and setPlaceholderName
 * must be called before modelToView. modelToView reads the form from the session and copies the
 * group's values into per-key maps. It then builds one list of edit beans per value index, and the
 * page's add, move, delete and cleanup calls change those copies. viewToModel writes the copies
 * back into the same session form and, for content forms, autosaves the mail job's content under a
 * write lock.
 */
package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.TemplatePlaceholderStructure;
import com.mitevik.lui.templates.model.it028.MultiValueProvider;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class TemplatePlaceholderValuesViewData extends Struts2ViewData
{
	/**
	 * Resolves to the simple class name plus a suffix, i.e.
	 * "TemplatePlaceholderValuesViewData.sessionKey".
	 */
	public static final String SESSION_KEY = TemplatePlaceholderValuesViewData.class.getSimpleName() + ".sessionKey";

	private SharedSettings mSharedSettings;
	/**
	 * Keys of the selected group, in group order, limited to placeholders that the template source
	 * uses in its HTML or its plain text body; every group-wide loop runs over this list.
	 */
	private Vector<TemplatePlaceholderValueKey> mListOfPlaceholdersInSelectedGroup;
	private TemplatePlaceholderValueKey mSelectedPlaceholder;
	/**
	 * Values per key as edited on the page: clones of the form's values, or fresh empty values of
	 * the key's type, so edits reach the form only through viewToModel.
	 */
	private HashMap<TemplatePlaceholderValueKey, TemplatePlaceholderValue> mValues;
	private HashMap<TemplatePlaceholderValueKey, String> mDisplayTitles;
	private HashMap<TemplatePlaceholderValueKey, String> mPreviewTexts;
	private HashMap<TemplatePlaceholderValueKey, Integer> mEditBoxRowCounts;
	private HashMap<TemplatePlaceholderValueKey, Boolean> mOptional;
	private HashMap<TemplatePlaceholderValueKey, Boolean> mTitleAttributeUsed;
	private String mPlaceholderName;
	/**
	 * -1 means no index was chosen yet; modelToView turns it into 0.
	 */
	private int mMultiValueIndex = -1;
	/**
	 * Number of value rows in the group: the largest value count among the group's values, and at
	 * least 1 once a key is included.
	 */
	private int mValueCount = -1;
	/**
	 * One list per value index; element i holds the edit beans of every group placeholder for row
	 * i.
	 */
	private Vector<TemplatePlaceholderGroupValueListEditBean> mGroupEditBeans;

	private TemplatePlaceholderValueEditBean mSelectedEditBean;
	private boolean mMultiValuesSupported;
	private TemplateUsageType mPrepareType;

	/**
	 * Tells cleanupBinaryValue which parts of a binary value to clear; LOGO clears nothing there.
	 */
	public enum BinaryType
	{
		EMPTY,
		IMPORTED,
		LOGO,
		EXTERNAL
	}

	/**
	 * Class holding common settings required by all edit beans
	 */
	public static class SharedSettings
	{
		public final String mServerContext;
		public final String mSessionId;
		public final ResourceBundle mBundle;
		private final User mCurrentUser;

		/**
		 * Private, so only the outer constructor creates it; every edit bean receives this one
		 * instance.
		 */
		private SharedSettings(String pServerContext, String pSessionId, User pCurrentUser, ResourceBundle pBundle)
		{
			mServerContext = pServerContext;
			mSessionId = pSessionId;
			mCurrentUser = pCurrentUser;
			mBundle = pBundle;
		}

		/**
		 * @return true if customer has logo binary defined, false if it has not
		 */
		public boolean isCustomLogoDefined()
			throws InternalServerException
		{
			// Looked up from the user each time it is called, not cached.
			return CustomDesignUtil.isCustomLogoDefined(mCurrentUser);
		}

		/**
		 *	Retrieves custom logo binary
		 */
		public HTMLBinary getCustomLogoBinary()
			throws InternalServerException
		{
			return CustomDesignUtil.getCustomLogoBinary(mCurrentUser);
		}
	}

	public String getPlaceholderName()
	{
		return mPlaceholderName;
	}

	public void setPlaceholderName(String pPlaceholderName)
	{
		mPlaceholderName = pPlaceholderName;
	}

	public int getMultiValueIndex()
	{
		return mMultiValueIndex;
	}

	public TemplateUsageType getPrepareType()
	{
		return mPrepareType;
	}

	public void setMultiValueIndex(int pMultiValueIndex)
	{
		mMultiValueIndex = pMultiValueIndex;
	}

	/**
	 * Calling getSession() on the request creates a session if none exists, so the session id is
	 * always available here.
	 */
	public TemplatePlaceholderValuesViewData(ResourceBundle pBundle, HttpServletRequest pRequest, User pCurrentUser)
	{
		super(pBundle);

		mSharedSettings =
			new SharedSettings(LUIMain.getServerContext(pCurrentUser), pRequest.getSession().getId(), pCurrentUser, pBundle);
	}

	/**
	 * Reads the session form selected by mPrepareType, which must already be set; a null type
	 * fails on the switch.
	 */
	public void modelToView(HttpSession pSession)
		throws InternalServerException
	{
		String tOpeningTag, tClosingTag;
		TemplateSource tSource;
		TemplatePlaceholderValues tPlaceholderValues;
		HTMLContentForm tHTMLContentForm = null;

		// setup the common properties
		switch (mPrepareType)
		{
			case EDIT_HTML_CONTENT:
				// The cast form is kept because the inline CID conversion further down needs its
				// base URL.
				tHTMLContentForm = (HTMLContentForm)pSession.getAttribute("htmlContentForm");
				tSource = tHTMLContentForm.getmSelectedTemplate().getmTemplateSource();
				tPlaceholderValues = tHTMLContentForm.getmPlaceholderValues();
				tOpeningTag = tHTMLContentForm.getmDropInOpeningTag();
				tClosingTag = tHTMLContentForm.getmDropInClosingTag();
				break;
			case EDIT_PLAIN_CONTENT:
				PlainContentForm tPlainContentForm = (PlainContentForm)pSession.getAttribute("plainContentForm");
				tSource = tPlainContentForm.getmSelectedTemplate().getmTemplateSource();
				tPlaceholderValues = tPlainContentForm.getmPlaceholderValues();
				tOpeningTag = tPlainContentForm.getmDropInOpeningTag();
				tClosingTag = tPlainContentForm.getmDropInClosingTag();
				break;
			case EDIT_TEMPLATE:
				EditTemplateForm tEditTemplateForm = (EditTemplateForm)pSession.getAttribute("templateForm");
				tSource = tEditTemplateForm.getmTemplateSource();
				tPlaceholderValues = tEditTemplateForm.getmPlaceholderValues();
				tOpeningTag = tEditTemplateForm.getmOpeningTag_Page();
				tClosingTag = tEditTemplateForm.getmClosingTag_Page();
				break;
			default:
				// Every TemplateUsageType other than the three handled cases ends here.
				throw new Error();
		}
		// The group is found by mPlaceholderName, so that name must be set before this call.
		TemplatePlaceholderStructure tStructure =
			new TemplatePlaceholderStructure(tSource, tOpeningTag, tClosingTag);

		// All per-key maps are recreated, so a second call rebuilds the view from the session form
		// and drops unsaved edits.
		mValues = new HashMap<>();
		mDisplayTitles = new HashMap<>();
		mPreviewTexts = new HashMap<>();
		mEditBoxRowCounts = new HashMap<>();
		mOptional = new HashMap<>();
		mTitleAttributeUsed = new HashMap<>();

		// fill in global variables

		Iterator<TemplatePlaceholderValueKey> tIt = tStructure.getGroupForPlaceholder(tSource, mPlaceholderName).getPlaceholdersInGroup();
		mValueCount = 0;

		mListOfPlaceholdersInSelectedGroup = new Vector<>();
		mMultiValuesSupported = false;
		while (tIt.hasNext())
		{
			TemplatePlaceholderValueKey tKey = tIt.next();
			TemplatePlaceholder tHolder = tSource.getPlaceholder(tKey.getmPlaceholderName());
			// A placeholder that appears in neither body gets no row, no map entries and no edit
			// beans.
			boolean tUsedInHTML = tSource.isPlaceholderUsedInHTML(tHolder.getmID());
			boolean tUsedInPlainText = tSource.isPlaceholderUsedInPlainText(tHolder.getmID());
			if (!tUsedInHTML && !tUsedInPlainText)
				// placeholder not used in the selected related body - do not include it into the list
				continue;
			mListOfPlaceholdersInSelectedGroup.add(tKey);

			if (tKey.getmPlaceholderName().equals(mPlaceholderName))
				mSelectedPlaceholder = tKey;

			// The form may hold no values at all; then every key falls through to an empty default
			// value below.
			TemplatePlaceholderValue tValue = tPlaceholderValues == null ? null : tPlaceholderValues.get(tKey);

			// Becomes true as soon as any included placeholder has a multi value type.
			mMultiValuesSupported |= tHolder.getmValueType().mMulti;

			mDisplayTitles.put(tKey, tHolder.getmDisplayName());

			String tRawText = tHolder.getmPreviewAutoText() == TemplatePlaceholder.PreviewAutoText.USER_DEFINED ?
					tHolder.getmPreviewUserDefinedText() : tHolder.getmPreviewAutoText().getText(tHolder.getmValueType().mHTML);
			// Normalising CRLF to LF keeps the preview text in the same line ending form as text
			// coming from a browser text area.
			String tText = tRawText.replace("\r\n", "\n");
			mPreviewTexts.put(tKey, tText);

			// Stored inverted, so true means the placeholder is not required.
			mOptional.put(tKey, !tHolder.ismRequired());

			TemplatePlaceholder.ValueType tPlaceholderValueType = tKey.getmValueType();
			// Only binary keys can be true here; for any other type this map always holds false.
			mTitleAttributeUsed.put(tKey,
				tPlaceholderValueType.mBinary && tSource.isTitleAttributeUsed(tHolder.getmID(), tOpeningTag, tClosingTag));

			// Larger auto texts get taller edit boxes: user defined and many paragraphs get 28
			// rows, some paragraphs 21, many sentences 12, some sentences 6, and anything else 3.
			switch (tHolder.getmPreviewAutoText())
			{
				case USER_DEFINED:
				case MANY_PARAGRAPHS:
					mEditBoxRowCounts.put(tKey, 28);
					break;
				case SOME_PARAGRAPHS:
					mEditBoxRowCounts.put(tKey, 21);
					break;
				case MANY_SENTENCES:
					mEditBoxRowCounts.put(tKey, 12);
					break;
				case SOME_SENTENCES:
					mEditBoxRowCounts.put(tKey, 6);
					break;
				default:
					mEditBoxRowCounts.put(tKey, 3);
					break;
			}

			// fill actual placeholder value

			if (tValue != null)
			{
				// For example, a multi value holding 3 entries followed by a single value gives
				// max(0, 3) = 3 and then max(3, 1) = 3.
				if (tValue instanceof TemplatePlaceholderMultiValue)
					mValueCount = Math.max(mValueCount, ((TemplatePlaceholderMultiValue)tValue).getValueCount());
				else if (tValue instanceof TemplateHTMLBinaryPlaceholderMultiValue)
					mValueCount = Math.max(mValueCount, ((TemplateHTMLBinaryPlaceholderMultiValue)tValue).getValueCount());
				else
					mValueCount = Math.max(mValueCount, 1);

				// Cloned before any change, so the CID conversion below does not alter the value
				// stored in the session form.
				tValue = tValue.clone();

				// in case of HTML content editing, convert inline CIDs to viewable URLs
				if (mPrepareType == TemplateUsageType.EDIT_HTML_CONTENT)
				{
					assert tHTMLContentForm != null;

					// Inline images are referenced by CID in the stored HTML; they are rewritten
					// to URLs under the form's base URL so the browser editor can show them, and
					// viewToModel converts them back.
					Collection<String> tInlines = tPlaceholderValues.getAdditionalInlineBinaryCIDs();
					if (tInlines != null)
					{
						if (tPlaceholderValueType == TemplatePlaceholder.ValueType.HTML)
						{
							StringBuilder tSB = new StringBuilder(tValue.getmTextValue());
							ContentTransformationUtil.convertCIDsToViewableURLs(tInlines,
								tHTMLContentForm.getmBaseURL(), HTMLPageServlet.BinarySource.HTML_BODY, tSB, new HTMLPageServlet.CIDConverter(tPlaceholderValues));
							tValue.setmTextValue(tSB.toString());
						}
						else if (tPlaceholderValueType == TemplatePlaceholder.ValueType.HTML_MULTI)
						{
							assert tValue instanceof TemplatePlaceholderMultiValue;
							TemplatePlaceholderMultiValue tMultiValue = (TemplatePlaceholderMultiValue)tValue;
							for (int tI = 0; tI < tMultiValue.getValueCount(); tI++)
							{
								String tMultiText = tMultiValue.getValue(tI);
								StringBuilder tSB = new StringBuilder(tMultiText == null ? "" : tMultiText);
								ContentTransformationUtil.convertCIDsToViewableURLs(tInlines, tHTMLContentForm.getmBaseURL(),
									HTMLPageServlet.BinarySource.HTML_BODY, tSB, new HTMLPageServlet.CIDConverter(tPlaceholderValues));
								tMultiValue.setValue(tI, tSB.toString());
							}
						}
					}
				}

				mValues.put(tKey, tValue);
			}
			else
			{
				// A key without a stored value still counts as one row, so the group always has at
				// least one row.
				mValueCount = Math.max(mValueCount, 1);

				// The empty value matches the key's type, so later casts to MultiValueProvider and
				// to the binary value classes hold.
				switch (tPlaceholderValueType)
				{
					case PLAIN:
					case HTML:
						mValues.put(tKey, new TemplatePlaceholderValue(null));
						break;
					case PLAIN_MULTI:
					case HTML_MULTI:
						mValues.put(tKey, new TemplatePlaceholderMultiValue(null));
						break;
					case BINARY:
						mValues.put(tKey, new TemplateHTMLBinaryPlaceholderValue(null, null, ""));
						break;
					case BINARY_MULTI:
						mValues.put(tKey, new TemplateHTMLBinaryPlaceholderMultiValue(null, null, ""));
						break;
					default:
						throw new Error();
				}
			}

			// Each list built here reads mListOfPlaceholdersInSelectedGroup and the maps as they
			// stand at this point.
			mGroupEditBeans = new Vector<>();
			for (int i = 0; i < mValueCount; i++)
				mGroupEditBeans.add(new TemplatePlaceholderGroupValueListEditBean(i));
		}

		// in case we don't have selected placeholder, use the first one
		if (mMultiValueIndex == -1)
		{
			// With multi values the page starts with no placeholder selected; with only single
			// values the placeholder named by the request stays selected.
			mMultiValueIndex = 0;
			if (mMultiValuesSupported)
			{
				mSelectedPlaceholder = null;
				mPlaceholderName = "";
			}
		}

		// and underlying placeholder edit bean
		prepareForEdit();
	}

	public boolean isMergeFieldsAvailable()
	{
		// Requires a selected placeholder; text placeholders always allow merge fields, binary
		// ones only when the source uses their title attribute.
		return !mSelectedPlaceholder.getmValueType().mBinary || mTitleAttributeUsed.get(mSelectedPlaceholder);
	}

	/**
	 * Transfers the placeholder values from edit fields to the form.
	 */
	private void transferPlaceholderValues(TemplatePlaceholderValues.ValuesForm pForm)
	{
		// The form may have no value set yet, so a new one is created to collect the page's
		// values.
		TemplatePlaceholderValues tPlaceholderValues = pForm.getmPlaceholderValues();
		if (tPlaceholderValues == null)
			tPlaceholderValues = new TemplatePlaceholderValues();
		for (Map.Entry<TemplatePlaceholderValueKey, TemplatePlaceholderValue> tEntry : mValues.entrySet())
		{
			TemplatePlaceholderValueKey tKey = tEntry.getKey();
			TemplatePlaceholderValue tValue = tEntry.getValue();
			// isEmpty receives the optional flag; a required value that is empty is removed rather
			// than stored, and everything else is stored as a clone of both key and value.
			if (!mOptional.get(tKey) && tValue.isEmpty(mOptional.get(tKey)))
				tPlaceholderValues.remove(tKey);
			else
				tPlaceholderValues.put(tKey.clone(), tValue.clone());
		}

		// if all relevant placeholder values are empty, delete all of them
		boolean tAllOptionalAndEmpty = true;
		// Values are read back from the form's set, which may also hold keys from outside this
		// group, and only this group's keys are checked.
		for (TemplatePlaceholderValueKey tKey : mListOfPlaceholdersInSelectedGroup)
		{
			TemplatePlaceholderValue tValue = tPlaceholderValues.get(tKey);
			if (tValue != null && !tValue.isEmpty(mOptional.get(tKey)))
			{
				tAllOptionalAndEmpty = false;
				break;
			}
		}

		if (tAllOptionalAndEmpty)
			for (TemplatePlaceholderValueKey tKey : mListOfPlaceholdersInSelectedGroup)
				tPlaceholderValues.remove(tKey);

		// A set with no entries is stored as null, which is the same state as a form that never
		// had values.
		if (tPlaceholderValues.getCount() == 0)
			tPlaceholderValues = null;

		pForm.setmPlaceholderValues(tPlaceholderValues);

	}

	public void viewToModel(HttpServletRequest pRequest)
		throws InvalidUsageException, InternalServerException
	{
		// Each case fetches the form under the same session attribute name that modelToView read,
		// and marks that form as changed.
		HttpSession tSession = pRequest.getSession();

		TemplatePlaceholderValues.ValuesForm tValuesForm = null;
		switch (mPrepareType)
		{
			case EDIT_HTML_CONTENT:
				tValuesForm = (TemplatePlaceholderValues.ValuesForm)tSession.getAttribute("htmlContentForm");
				transferPlaceholderValues(tValuesForm);
				((HTMLContentForm)tValuesForm).setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
				break;
			case EDIT_PLAIN_CONTENT:
				tValuesForm = (TemplatePlaceholderValues.ValuesForm)tSession.getAttribute("plainContentForm");
				transferPlaceholderValues(tValuesForm);
				((PlainContentForm)tValuesForm).setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
				break;
			case EDIT_TEMPLATE:
				tValuesForm = (TemplatePlaceholderValues.ValuesForm)tSession.getAttribute("templateForm");
				transferPlaceholderValues(tValuesForm);
				((EditTemplateForm)tValuesForm).setmChanged(true);
				break;
		}

		// Reverses the CID to URL rewriting of modelToView on the values just stored in the form,
		// since transferPlaceholderValues stored clones that still hold URLs.
		if (mPrepareType == TemplateUsageType.EDIT_HTML_CONTENT)
		{
			assert tValuesForm instanceof HTMLContentForm;

			TemplatePlaceholderValues tPlaceholderValues = tValuesForm.getmPlaceholderValues();
			if (tPlaceholderValues != null && tPlaceholderValues.getAdditionalInlineBinaryCIDs() != null)
			{
				for (TemplatePlaceholderValueKey tKey : mListOfPlaceholdersInSelectedGroup)
				{
					TemplatePlaceholderValue tValue = tPlaceholderValues.get(tKey);
					if (tValue != null)
					{
						TemplatePlaceholder.ValueType tPlaceholderValueType = tKey.getmValueType();
						if (tPlaceholderValueType == TemplatePlaceholder.ValueType.HTML)
						{
							String tText = tValue.getmTextValue();
							if (tText != null)
							{
								StringBuilder tSB = new StringBuilder(tText);
								ContentTransformationUtil.convertInlineImageURLsToCIDs(tSB, ((HTMLContentForm)tValuesForm).getmBaseURL(), false);
								tValue.setmTextValue(tSB.toString());
							}

						}
						else if (tPlaceholderValueType == TemplatePlaceholder.ValueType.HTML_MULTI)
						{
							TemplatePlaceholderMultiValue tMultiValue = (TemplatePlaceholderMultiValue)tValue;
							for (int tI = 0; tI < tMultiValue.getValueCount(); tI++)
							{
								String tText = tMultiValue.getValue(tI);
								if (tText != null)
								{
									StringBuilder tSB = new StringBuilder(tText);
									ContentTransformationUtil.convertInlineImageURLsToCIDs(tSB, ((HTMLContentForm)tValuesForm).getmBaseURL(), false);
									tMultiValue.setValue(tI, tSB.toString());
								}
							}
						}
					}
				}
			}
		}

		// finally let's make autosave
		if (tValuesForm instanceof ContentBaseForm)
		{
			// Both objects are read from the session; the write lock on the mail job serialises
			// the autosave with other writers of that job.
			MailJob tMailJob = (MailJob)LUIMain.getFromSessionSafely(tSession, MailJob.SESSION_KEY);
			User tCurrentUser = (User)LUIMain.getFromSessionSafely(tSession, User.SESSION_KEY);

			try (Gatekeeper tG = LUIMain.GATEKEEPER.enter())
			{
				try (Sync.Lock tWriteLock = Sync.getWriteLock(tMailJob))
				{
					tMailJob.getmContent().autoSave((ContentBaseForm)tValuesForm, tCurrentUser);
				}
			}
		}
	}

	public boolean isMultiValuesSupported()
	{
		return mMultiValuesSupported;
	}

	public boolean isOnlyOnePlaceholderInGroup()
	{
		// Counts only placeholders used in a body, not all placeholders of the group.
		return mListOfPlaceholdersInSelectedGroup.size() == 1;
	}

	public void selectNewPlaceholder()
	{
		// If no included key has the current name, the selection is left cleared.
		mSelectedPlaceholder = null;

		for (final TemplatePlaceholderValueKey tKey : mListOfPlaceholdersInSelectedGroup)
		{
			if (mPlaceholderName.equals(tKey.getmPlaceholderName()))
			{
				mSelectedPlaceholder = tKey;
				break;
			}
		}
	}

	/**
	 * Requires a neighbour on the chosen side: pIndex - 1 must exist when moving up and pIndex + 1
	 * when moving down, otherwise Vector.elementAt throws.
	 */
	public void moveMultiValue(int pIndex, boolean pMoveUp)
	{
		// Index of the neighbour that swaps places with pIndex.
		int tAfterIndex = pMoveUp ? pIndex - 1 : pIndex + 1;

		// for all relevant placeholders, move values up or down
		for (TemplatePlaceholderValueKey tKey : mListOfPlaceholdersInSelectedGroup)
		{
			// Every group value must implement MultiValueProvider; the second argument passed is
			// the inverse of pMoveUp.
			MultiValueProvider tValue = (MultiValueProvider)mValues.get(tKey);
			tValue.moveValue(pIndex, !pMoveUp);
		}

		// move bean elements up or down and set correct multi-value index
		TemplatePlaceholderGroupValueListEditBean tBean = mGroupEditBeans.elementAt(pIndex);
		if (pMoveUp)
		{
			TemplatePlaceholderGroupValueListEditBean tBeanBefore = mGroupEditBeans.elementAt(pIndex - 1);

			mGroupEditBeans.set(pIndex - 1, tBean);
			tBean.setMultiValueEditIndex(pIndex - 1);

			mGroupEditBeans.set(pIndex, tBeanBefore);
			// After the swap each list is told its new row index; for example, moving row 2 up
			// puts the old row 1 list at index 2.
			tBeanBefore.setMultiValueEditIndex(pIndex);

			// if this was selected (or the one to which we moved), adjust it too
			if (pIndex == mMultiValueIndex)
				mMultiValueIndex--;
			else if (tAfterIndex == mMultiValueIndex)
				mMultiValueIndex++;
		}
		else
		{
			// Same as moving up, mirrored: with pIndex 2 and selected row 3, the selection moves
			// to row 2.
			TemplatePlaceholderGroupValueListEditBean tBeanBefore = mGroupEditBeans.elementAt(pIndex + 1);

			mGroupEditBeans.set(pIndex + 1, tBean);
			tBean.setMultiValueEditIndex(pIndex + 1);

			mGroupEditBeans.set(pIndex, tBeanBefore);
			tBeanBefore.setMultiValueEditIndex(pIndex);

			// if this was selected (or the one to which we moved), adjust it too
			if (pIndex == mMultiValueIndex)
				mMultiValueIndex++;
			else if (tAfterIndex == mMultiValueIndex)
				mMultiValueIndex--;
		}
	}

	/**
	 * The shorter values are skipped, so pIndex may lie beyond some values; it must still exist in
	 * mGroupEditBeans. For example, with rows 0 to 3 and row 3 selected, deleting row 1 moves the
	 * selection to row 2 and renumbers the lists that followed the deleted one.
	 */
	public void deleteMultiValue(int pIndex)
	{
		// for all relevant placeholders, delete selected value
		for (TemplatePlaceholderValueKey tKey : mListOfPlaceholdersInSelectedGroup)
		{
			MultiValueProvider tValue = (MultiValueProvider)mValues.get(tKey);
			if (tValue.getValueCount() > pIndex)
				tValue.deleteValue(pIndex);
		}
		// delete the bean corresponding to the value
		mGroupEditBeans.remove(pIndex);

		// adjust selected index value
		if (pIndex < mMultiValueIndex)
			// if value before the selected one was deleted, decrease selected index
			mMultiValueIndex--;
		else if (pIndex == mMultiValueIndex)
		{
			// if selected one was deleted, deselect it
			mPlaceholderName = "";
			// The index itself stays, so prepareForEdit finds no bean to select afterwards.
			mSelectedPlaceholder = null;
		}
		// else selected one unchanged

		// decrease total number of values
		mValueCount--;

		// all subsequent value beans must decrement their multi-value index
		for (int i = pIndex; i < mValueCount; i++)
			mGroupEditBeans.elementAt(i).setMultiValueEditIndex(mGroupEditBeans.elementAt(i).getMultiValueEditIndex() - 1);
	}

	/**
	 * Holds the placeholder name, an error key and the values to merge into its message.
	 */
	public static class ZErrorInfo
	{
		public final String mPlaceholderName;
		public final String mErrorKey;
		public final String[] mMergeValues;

		public ZErrorInfo(String pPlaceholderName, String pErrorKey, String... pMergeValues)
		{
			mPlaceholderName = pPlaceholderName;
			mErrorKey = pErrorKey;
			mMergeValues = pMergeValues;
		}
	}

	/**
	 * Adds new value to the multi-value edit group. The new value is added to all bodies and placeholders in the group.
	 */
	public void addMultiValue()
	{
		// Adds one empty entry to every group value, so all values keep the same count.
		mValueCount++;
		for (TemplatePlaceholderValueKey tKey : mListOfPlaceholdersInSelectedGroup)
			((MultiValueProvider)mValues.get(tKey)).addEmptyValue();
		// The new list gets the last index, matching the entry just appended.
		mGroupEditBeans.add(new TemplatePlaceholderGroupValueListEditBean(mValueCount - 1));
	}

	public int getValueCount()
	{
		return mValueCount;
	}

	public Collection<TemplatePlaceholderGroupValueListEditBean> getMultiPlaceholderValues()
	{
		return mGroupEditBeans;
	}

	public TemplatePlaceholderValueEditBean getSelectedValue()
	{
		return mSelectedEditBean;
	}

	/**
	 * An inner class, so it reads the outer maps, the group list and the current selection when it
	 * is constructed.
	 */
	public class TemplatePlaceholderGroupValueListEditBean extends Vector<TemplatePlaceholderValueEditBean>
	{
		public TemplatePlaceholderGroupValueListEditBean(int pMultiValueIndex)
		{
			// Tracks the largest entry count among the multi values seen, so all of them can be
			// padded to the same length.
			int tMaxValueCount = -1;

			for (TemplatePlaceholderValueKey tKey : mListOfPlaceholdersInSelectedGroup)
			{
				// The bean is marked selected only for the same key object as mSelectedPlaceholder
				// (compared by identity) at the selected row.
				TemplatePlaceholderValueEditBean tBean = new TemplatePlaceholderValueEditBean(mSharedSettings,
					tKey, mDisplayTitles.get(tKey), mValues.get(tKey), pMultiValueIndex,
					tKey == mSelectedPlaceholder && pMultiValueIndex == mMultiValueIndex,
					mEditBoxRowCounts.get(tKey), !mOptional.get(tKey), mTitleAttributeUsed.get(tKey), mPreviewTexts.get(tKey));

				TemplatePlaceholderValue tValue = tBean.getValue();
				if (tValue instanceof MultiValueProvider)
					tMaxValueCount = Math.max(tMaxValueCount, ((MultiValueProvider)tValue).getValueCount());

				add(tBean);
			}

			// For example, if one placeholder has 2 entries and another 4, the first one gets two
			// empty entries appended.
			for (TemplatePlaceholderValueEditBean tBean : this)
			{
				TemplatePlaceholderValue tValue = tBean.getValue();
				if (tValue instanceof MultiValueProvider)
				{
					MultiValueProvider tMultiValue = (MultiValueProvider)tValue;

					while (tMultiValue.getValueCount() < tMaxValueCount)
						tMultiValue.addEmptyValue();
				}
			}
		}

		private void setMultiValueEditIndex(int pMultiValueIndex)
		{
			for (TemplatePlaceholderValueEditBean tValue : this)
				tValue.setCurrentMultiValueIndex(pMultiValueIndex);
		}

		/**
		 * Reads the index from the first edit bean, so the list must hold at least one.
		 */
		private int getMultiValueEditIndex()
		{
			return elementAt(0).getCurrentMultiValueIndex();
		}
	}

	public static final String DUMMY_URL_SUFFIX = "&dummySeqNo=";
	public static int sDummyUrlSeqNo;

	/**
	 * Clears the previous selection first, then scans every list of every row.
	 */
	public synchronized void prepareForEdit()
	{
		// If nothing matches below, no edit bean is selected.
		mSelectedEditBean = null;

		// in case multi value selected index > number of values, deselect it
		if (isMultiValuesSupported() && mMultiValueIndex > mValueCount - 1)
		{
			mPlaceholderName = "";
			mSelectedPlaceholder = null;
		}

		// find and select the bean holding the selected placeholder
		for (int tIndex = 0; tIndex < mValueCount; tIndex++)
		{
			// checkIfBeanCorrectAndSelect is called on every bean, not only until a match, and the
			// last bean for which it returns true becomes the selected one.
			TemplatePlaceholderGroupValueListEditBean tBean = mGroupEditBeans.elementAt(tIndex);
			for (int tPlaceholderIndex = 0; tPlaceholderIndex < tBean.size(); tPlaceholderIndex++)
			{
				TemplatePlaceholderValueEditBean tPlaceholderEditBean = tBean.elementAt(tPlaceholderIndex);
				if (tPlaceholderEditBean.checkIfBeanCorrectAndSelect(mSelectedPlaceholder, mMultiValueIndex))
					mSelectedEditBean = tPlaceholderEditBean;
			}
		}
	}

	/**
	 * Requires a selected edit bean that holds a binary value; anything that is not a binary multi
	 * value is cast to the single binary value class.
	 */
	public synchronized void cleanupBinaryValue()
	{
		TemplatePlaceholderValue tValue = mSelectedEditBean.getValue();

		BinaryType tType = mSelectedEditBean.getBinaryType();

		if (tValue instanceof TemplateHTMLBinaryPlaceholderMultiValue)
		{
			final TemplateHTMLBinaryPlaceholderMultiValue tMultiValue = (TemplateHTMLBinaryPlaceholderMultiValue)tValue;
			final int tIndex = mSelectedEditBean.getCurrentMultiValueIndex();
			// EXTERNAL keeps only the URL and the title, IMPORTED keeps only the binary and the
			// title, EMPTY clears all three, and LOGO leaves the value unchanged.
			if (tType == BinaryType.EXTERNAL || tType == BinaryType.EMPTY)
				tMultiValue.setBinary(tIndex, null);
			if (tType == BinaryType.IMPORTED || tType == BinaryType.EMPTY)
				tMultiValue.setURL(tIndex, "");
			if (tType == BinaryType.EMPTY)
				tMultiValue.setTitle(tIndex, "");
		}
		else
		{
			// In the single value the URL is kept as the text value, so IMPORTED and EMPTY clear
			// the text.
			TemplateHTMLBinaryPlaceholderValue tSingleValue = (TemplateHTMLBinaryPlaceholderValue)tValue;
			if (tType == BinaryType.EXTERNAL || tType == BinaryType.EMPTY)
				tSingleValue.setmBinary(null);
			if (tType == BinaryType.IMPORTED || tType == BinaryType.EMPTY)
				tSingleValue.setmTextValue("");
			if (tType == BinaryType.EMPTY)
				tSingleValue.setmTitle("");
		}
	}

	@Nullable
	public HTMLBinary getBinary(@NotNull String pImageID)
	{
		// Drops the CID prefix, so pImageID must be at least CID_PREFIX_LENGTH characters long or
		// substring throws.
		final String tImageID = pImageID.substring(HTMLBinaryUtil.CID_PREFIX_LENGTH);

		// HashMap order is not defined, so if several values know the same image id, any one of
		// their binaries may be returned.
		for (TemplatePlaceholderValueKey tKey : mValues.keySet())
		{
			final TemplatePlaceholderValue tValue = mValues.get(tKey);
			if (tValue instanceof TemplateHTMLBinaryPlaceholderValue)
			{
				final HTMLBinary tBinary = ((TemplateHTMLBinaryPlaceholderValue)tValue).getBinaryForImageID(tImageID);
				if (tBinary != null)
					return tBinary;
			}
		}
		return null;
	}

	public void setPrepareType(String pType)
	{
		// valueOf is case sensitive and throws IllegalArgumentException for a name that is not a
		// constant.
		mPrepareType = TemplateUsageType.valueOf(pType);
	}
}
