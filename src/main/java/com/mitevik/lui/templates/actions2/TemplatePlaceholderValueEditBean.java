package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;

import java.io.File;
import java.io.IOException;

/**
 * Bean which holds all data related to edit of selected placeholder,
 * including changeable file upload fields.
 */
public class TemplatePlaceholderValueEditBean {
	// Shared settings.
	private TemplatePlaceholderValuesViewData.SharedSettings mSettings;

	// Key of edited placeholder (value collection is passed separately).
	private TemplatePlaceholderValueKey mKey;

	// Value of edited placeholder, or just current value of multi-value placeholder.
	// This can be EITHER TemplatePlaceholderValue OR TemplateHTMLBinaryPlaceholderValue!
	private TemplatePlaceholderValue mValue;

	// For TemplatePlaceholderMultiValue and TemplateHTMLBinaryPlaceholderMultiValue.
	private int mCurrentMultiValueIndex;

	// For binary placeholders.
	private TemplatePlaceholderValuesViewData.BinaryType mBinaryType = TemplatePlaceholderValuesViewData.BinaryType.EMPTY;
	private File mBinaryFile;
	private String mBinaryFileName;
	private String mBinaryFileContentType;
	private HTMLBinary mBinary;
	private TemplatePlaceholderValuesViewData.ZErrorInfo mBinaryValidationError;

	// Flag indicating that this value is currently selected for editing
	private boolean mSelected;

	// Edit box rows
	private int mEditBoxRows;

	// Flag indicating whether this placeholder is required
	private boolean mRequired;

	// Flag indicating whether title attribute is used with image
	private boolean mTitleAttributeUsed;

	// Name of this placeholder that will be displayed on editor label
	private String mPlaceholderDisplayName;

	// Preview text for this placeholder
	private String mPlaceholderPreviewText;

	// Original value of binary placeholder.
	// Used to restore state when "Cancel" button is clicked to revert all unsaved binary settings changes.
	private TemplatePlaceholderValue mOriBinaryValue;

	// Additional binary-specific properties that are saved/restored along with model of mOriBinaryValue.
	private TemplatePlaceholderValueEditBean mOriBinaryBean;


	/**
	 * CTOR.
	 */
	public TemplatePlaceholderValueEditBean(
		TemplatePlaceholderValuesViewData.SharedSettings aSettings,
		TemplatePlaceholderValueKey aKey,
		String aPlaceholderDisplayName,
		TemplatePlaceholderValue aValue,
		int aCurrentMultiValueIndex,
		boolean aSelected,
		int aEditBoxRows,
		boolean aRequired,
		boolean aTitleAttributeUsed,
		String aPlaceholderPreviewText) {
		// CTOR initializes fields and prepares this bean
		// from the placeholder which is currently selected

		mKey = aKey;
		mValue = aValue;
		mCurrentMultiValueIndex = aCurrentMultiValueIndex;
		mSelected = aSelected;
		mEditBoxRows = aEditBoxRows;
		mRequired = aRequired;
		mTitleAttributeUsed = aTitleAttributeUsed;
		mPlaceholderDisplayName = aPlaceholderDisplayName;
		mPlaceholderPreviewText = aPlaceholderPreviewText;
		mSettings = aSettings;

		// Must come after every field is assigned, because it reads mRequired, mValue and
		// mCurrentMultiValueIndex.
		prepareBeanFromSelectedBinaryPlaceholder();
	}

	/**
	 * CTOR for immutable values that are saved/restored along with mOriBinaryValue.
	 */
	private TemplatePlaceholderValueEditBean(
			TemplatePlaceholderValuesViewData.BinaryType aBinaryType,
			File aBinaryFile,
			String aBinaryFileName,
			String aBinaryFileContentType,
			HTMLBinary aBinary) {
		mBinaryType = aBinaryType;
		mBinaryFile = aBinaryFile;
		mBinaryFileName = aBinaryFileName;
		mBinaryFileContentType = aBinaryFileContentType;
		mBinary = aBinary;
	}

	/**
	 * (Re)Prepares this bean from selected placeholder value (binary placeholder only).
	 * Binary-specific data is cleared.
	 */
	public void prepareBeanFromSelectedBinaryPlaceholder() {
		// Prepare binary-specific data for selected placeholder
		mBinaryFile = null;
		mBinaryFileName = null;
		mBinaryFileContentType = null;
		mBinary = null;
		mBinaryValidationError = null;
		// Detect type of binary placeholder: if it has imported binary,
		// or external URL set, or neither
		if (mRequired && mValue.isEmpty(false)) {
			// Treat empty but required binary as imported
			mBinaryType = TemplatePlaceholderValuesViewData.BinaryType.IMPORTED;
		} else if (mValue instanceof TemplateHTMLBinaryPlaceholderMultiValue) {
			TemplateHTMLBinaryPlaceholderMultiValue multiValue = (TemplateHTMLBinaryPlaceholderMultiValue) mValue;
			if (multiValue.getBinary(mCurrentMultiValueIndex) != null)
				mBinaryType = TemplatePlaceholderValuesViewData.BinaryType.IMPORTED;
			else {
				String URL = multiValue.getURL(mCurrentMultiValueIndex);
				if (URL != null && !URL.isEmpty())
					mBinaryType = TemplatePlaceholderValuesViewData.BinaryType.EXTERNAL;
				else
					mBinaryType = TemplatePlaceholderValuesViewData.BinaryType.EMPTY;
			}
		} else if (mValue instanceof TemplateHTMLBinaryPlaceholderValue) {
			TemplateHTMLBinaryPlaceholderValue singleValue = (TemplateHTMLBinaryPlaceholderValue) mValue;
			if (singleValue.getmBinary() != null)
				mBinaryType = TemplatePlaceholderValuesViewData.BinaryType.IMPORTED;
			else if (singleValue.getmTextValue() != null && !singleValue.getmTextValue().isEmpty())
				mBinaryType = TemplatePlaceholderValuesViewData.BinaryType.EXTERNAL;
			else
				mBinaryType = TemplatePlaceholderValuesViewData.BinaryType.EMPTY;
		}

		// Remember original state for later restore
		mOriBinaryValue = mValue.clone();
		mOriBinaryValue.setmChanged(mValue.ismChanged());
		mOriBinaryBean = new TemplatePlaceholderValueEditBean(
				mBinaryType,
				mBinaryFile,
				mBinaryFileName,
				mBinaryFileContentType,
				mBinary);
	}

	/** Restores original state of selected binary placeholder value. */
	public void restoreOriginalBinaryPlaceholderValues() {
		// Copies into the existing value object rather than replacing mValue, so other holders of
		// that object also see the restored state. mBinaryValidationError is not part of the
		// snapshot and is left as it is.
		mValue.copyFromOther(mOriBinaryValue);

		// Restore additional binary data
		mBinaryType = mOriBinaryBean.mBinaryType;
		mBinaryFile = mOriBinaryBean.mBinaryFile;
		mBinaryFileName = mOriBinaryBean.mBinaryFileName;
		mBinaryFileContentType = mOriBinaryBean.mBinaryFileContentType;
		mBinary = mOriBinaryBean.mBinary;
	}

	/** Getter. */
	public TemplatePlaceholderValue getValue() {
		return mValue;
	}

	/** Getter. */
	public int getCurrentMultiValueIndex() {
		return mCurrentMultiValueIndex;
	}

	/** Setter. */
	public void setCurrentMultiValueIndex(int aCurrentMultiValueIndex) {
		mCurrentMultiValueIndex = aCurrentMultiValueIndex;
	}

	/**
	 * Checks that {@link #mKey} field of this bean matches provided key of
	 * displayed placeholder.
	 * Also checks mCurrentMultiValueIndex.
	 * Sets the selected flag accordingly.
	 *
	 * @param aKey Key to compare with.
	 * @param aCurrentMultiValueIndex Multi value index to compare with.
	 *
	 * @return Whether this bean is edited.
	 */
	public boolean checkIfBeanCorrectAndSelect(
		TemplatePlaceholderValueKey aKey,
		int aCurrentMultiValueIndex) {
		// Keys are compared by reference, not with equals(), so aKey must be the same instance
		// this bean was built with.
		mSelected = (mKey == aKey) && (mCurrentMultiValueIndex == aCurrentMultiValueIndex);
		return mSelected;
	}

	/** Returns whether selected placeholder is HTML or simple text type. */
	public boolean isHTML() {
		return mKey.getmValueType().mHTML;
	}

	/**
	 * Returns whether logo binary option should be present in select listbox.
	 */
	public boolean isLogoBinarySupported() throws InternalServerException {
		return mSettings.isCustomLogoDefined();
	}

	/** Returns flag whether last validation of binary data resulted in found error. */
	public boolean isBinaryValidationErrorFound() {
		return mBinaryValidationError != null;
	}

	/** Returns last found error message. */
	public String getBinaryValidationError() {
		// Call only when isBinaryValidationErrorFound() is true; mBinaryValidationError is
		// dereferenced directly.
		return Util.format(mSettings.mBundle, mBinaryValidationError.mErrorKey, (Object[]) mBinaryValidationError.mMergeValues);
	}

	/** Returns whether this bean corresponds to selected placeholder. */
	public boolean isSelected() {
		return mSelected;
	}

	/** Returns whether this bean displays binary placeholder. */
	public boolean isBinaryPlaceholder() {
		return mKey.getmValueType().mBinary;
	}

	/** Getter. */
	public int getEditBoxRows() {
		return mEditBoxRows;
	}

	/** Returns whether value of placeholder is empty. */
	public boolean isEmpty() {
		if (mValue instanceof TemplatePlaceholderMultiValue) {
			String aValue = ((TemplatePlaceholderMultiValue) mValue).getValue(mCurrentMultiValueIndex);
			// For multi text values, null is always empty, but "" counts as empty only when the
			// placeholder is required.
			return aValue == null || mRequired && aValue.isEmpty();
		}
		if (mValue instanceof TemplateHTMLBinaryPlaceholderMultiValue) {
			TemplateHTMLBinaryPlaceholderMultiValue multiValue = (TemplateHTMLBinaryPlaceholderMultiValue) mValue;
			String URL = multiValue.getURL(mCurrentMultiValueIndex);
			HTMLBinary binary = multiValue.getBinary(mCurrentMultiValueIndex);
			// For binary multi values, emptiness does not depend on mRequired; only a missing URL
			// and a missing binary together make it empty.
			return ((URL == null) || URL.isEmpty()) && binary == null;
		}
		return mValue.isEmpty(!mRequired);
	}

	/** Returns whether this placeholder value corresponds to required image placeholder. */
	public boolean isRequiredImage() {
		return isRequired() && mKey.getmValueType().mBinary;
	}

	/** Getter. */
	public boolean isRequired() {
		return mRequired;
	}

	/** Getter. */
	public boolean isTitleAttributeUsed() {
		return mTitleAttributeUsed;
	}

	/** Returns name of placeholder. */
	public String getPlaceholderName() {
		return mKey.getmPlaceholderName();
	}

	/** Returns human-readable name of placeholder. */
	public String getPlaceholderDisplayName() {
		return mPlaceholderDisplayName;
	}

	/** Returns preview text which will be displayed as edit box's placeholder */
	public String getPlaceholderPreviewText() {
		return mPlaceholderPreviewText;
	}

	/**
	 * Returns value of currently-selected text placeholder to display in editbox,
	 * or the preview text if there is no value.
	 */
	public String getTextValue() {
		// For binary placeholders, this method returns the URL (or empty)
		String aValue;
		if (mValue instanceof TemplatePlaceholderMultiValue)
			aValue = ((TemplatePlaceholderMultiValue) mValue).getValue(mCurrentMultiValueIndex);
		else
			aValue = mValue.getmTextValue();
		// A null value always shows the preview text. An empty value shows it only when the
		// placeholder is required; an optional empty value is returned as "".
		return aValue != null && (!mRequired || !aValue.isEmpty()) ? aValue : mPlaceholderPreviewText;
	}

	/**
	 * Updates text value of currently-selected placeholder with text supplied by user.
	 */
	public void setTextValue(String aTextValue) {
		// For binary placeholders it sets URL

		// Preview text filtering: if provided text matches preview text (ignoring surrounding whitespace
		// and line ending style), then keep value as null.
		if (aTextValue.trim().replace("\r\n", "\n").equals(mPlaceholderPreviewText))
			aTextValue = null;

		// Set value
		if (mValue instanceof TemplatePlaceholderMultiValue)
			((TemplatePlaceholderMultiValue) mValue).setValue(mCurrentMultiValueIndex, aTextValue);
		else
			mValue.setmTextValue(aTextValue);
	}

	/** Returns textbox value that should be used as a TITLE attribute for currently-selected binary placeholder. */
	public String getBinaryTitle() {
		if (mValue instanceof TemplateHTMLBinaryPlaceholderMultiValue)
			return ((TemplateHTMLBinaryPlaceholderMultiValue) mValue).getTitle(mCurrentMultiValueIndex);
		else
			return ((TemplateHTMLBinaryPlaceholderValue) mValue).getmTitle();
	}

	/** Updates title property of currently-selected binary placeholder. */
	public void setBinaryTitle(String aTitle) {
		if (mValue instanceof TemplateHTMLBinaryPlaceholderMultiValue)
			((TemplateHTMLBinaryPlaceholderMultiValue) mValue).setTitle(mCurrentMultiValueIndex, aTitle);
		else
			((TemplateHTMLBinaryPlaceholderValue) mValue).setmTitle(aTitle);
	}

	/**
	 * Returns preview URL of currently-selected binary placeholder, intended to use as SRC
	 * when rendering image preview.
	 */
	public String getBinaryPreviewURL() {
		if (mValue instanceof TemplateHTMLBinaryPlaceholderMultiValue) {
			// Multi-value placeholder
			TemplateHTMLBinaryPlaceholderMultiValue multiValue = (TemplateHTMLBinaryPlaceholderMultiValue) mValue;
			if (multiValue.getBinary(mCurrentMultiValueIndex) != null)
				return getImportedBinaryPreviewURL() + "&dummySeqNo="
						+ TemplatePlaceholderValuesViewData.sDummyUrlSeqNo++; // defeat cache
			else
				return multiValue.getURL(mCurrentMultiValueIndex);
		} else {
			// Simple placeholder
			TemplateHTMLBinaryPlaceholderValue singleValue = (TemplateHTMLBinaryPlaceholderValue) mValue;
			if (singleValue.getmBinary() != null)
				return getImportedBinaryPreviewURL() + "&dummySeqNo="
						+ TemplatePlaceholderValuesViewData.sDummyUrlSeqNo++; // defeat cache
			else
				return mValue.getmTextValue();
		}
	}

	/**
	 * Returns URL of currently-selected binary placeholder.
	 */
	public String getBinaryURL() {
		if (mValue instanceof TemplateHTMLBinaryPlaceholderMultiValue)
			return ((TemplateHTMLBinaryPlaceholderMultiValue) mValue).getURL(mCurrentMultiValueIndex);
		else
			return mValue.getmTextValue();
	}

	/** Updates URL of currently-selected binary placeholder. */
	public void setBinaryURL(String aValue) {
		// An empty string and null are treated alike, so later null checks cover both.
		if (aValue != null && aValue.isEmpty())
			aValue = null; // Empty value is stored as null
		if (mValue instanceof TemplateHTMLBinaryPlaceholderMultiValue)
			((TemplateHTMLBinaryPlaceholderMultiValue) mValue).setURL(mCurrentMultiValueIndex, aValue);
		else {
			// The single value is written only when the URL differs from the current text value.
			if (!Util.areObjectsEqual(aValue, mValue.getmTextValue())) {
				mValue.setmTextValue(aValue);
			}
		}
	}

	/** Binary accessor. */
	public File getBinaryFile() {
		return mBinaryFile;
	}

	/** Binary setter. Allows file upload framework to set uploaded file. */
	public void setBinaryFile(File aBinaryFile) {
		mBinaryFile = aBinaryFile;
	}

	/** Returns file name of last uploaded file. */
	public String getBinaryFileName() {
		return mBinaryFileName;
	}

	/** Returns string containing name of enum value describing type of currently-selected binary placeholder. */
	public String getBinaryType_String() {
		return mBinaryType.toString();
	}

	/** Setter. As a side effect, it clears the URL of current placeholder when the type changes. */
	public void setBinaryType_String(String aValue) {
		TemplatePlaceholderValuesViewData.BinaryType aType = TemplatePlaceholderValuesViewData.BinaryType.valueOf(aValue);
		if (aType != mBinaryType) {
			mBinaryType = aType;
			// Switching type clears the URL, so text from the previous type's field does not carry
			// over. Picking the same type leaves it alone. valueOf throws IllegalArgumentException
			// for an unknown name.
			this.setBinaryURL(""); // Clean up data otherwise existing in GUI fields
		}
	}

	/** Getter. */
	public TemplatePlaceholderValuesViewData.BinaryType getBinaryType() {
		return mBinaryType;
	}

	/** Returns whether binary value of placeholder is supplied, and flag is rendered using actual image
	 * rather than plus icon. */
	public boolean isBinarySupplied() {
		// Null means nothing to show. An empty URL counts as supplied only for a non-required
		// placeholder whose type is EMPTY.
		String URL = getBinaryPreviewURL();
		return (URL != null)
				&& (!URL.isEmpty() || !mRequired && isBinaryEmpty());
	}

	/** Returns selector flag indicating if binary is empty. */
	public boolean isBinaryEmpty() {
		return mBinaryType == TemplatePlaceholderValuesViewData.BinaryType.EMPTY;
	}

	/** Returns selector flag indicating if binary is imported. */
	public boolean isBinaryImported() {
		return mBinaryType == TemplatePlaceholderValuesViewData.BinaryType.IMPORTED;
	}

	/** Returns selector flag indicating if placeholder binary is contained in external file. */
	public boolean isBinaryExternal() {
		return mBinaryType == TemplatePlaceholderValuesViewData.BinaryType.EXTERNAL;
	}

	/** Sets name of currently-uploaded file. Allows file upload framework to call the setter. */
	public void setBinaryFileFileName(String aBinaryFileName) {
		mBinaryFileName = aBinaryFileName;
	}

	/** Returns MIME type of last uploaded file. */
	public String getBinaryFileContentType() {
		return mBinaryFileContentType;
	}

	/** Sets MIME type of last uploaded file. Allows file upload framework to call the setter. */
	public void setBinaryFileContentType(String aBinaryFileContentType) {
		mBinaryFileContentType = aBinaryFileContentType;
	}

	/**
	 * Checks and applies binary settings.
	 */
	public boolean checkAndApplyBinarySettings()
			throws InternalServerException {
		// Empty placeholder - trivial case
		if (isBinaryEmpty())
			return true;

		// Logo placeholders are imported from customization
		if (mBinaryType == TemplatePlaceholderValuesViewData.BinaryType.LOGO) {
			mBinary = mSettings.getCustomLogoBinary();
			// The type changes before the apply block below, so the logo is stored exactly like an
			// uploaded binary.
			mBinaryType = TemplatePlaceholderValuesViewData.BinaryType.IMPORTED;

			mBinaryValidationError = null;
			if (mBinary == null) {
				mBinaryValidationError = new TemplatePlaceholderValuesViewData.ZErrorInfo(mKey.getmPlaceholderName(),
						"templates/editPlaceholderValue.err.noPersonalizedLogoDefined");
			}
		}

		// External binaries currently have no additional settings.
		else if (isBinaryExternal()) {
			mBinaryValidationError = null; // No validation errors for external binaries
		}

		// Apply uploaded file
		if (mBinaryValidationError == null) {
			if (mBinaryType == TemplatePlaceholderValuesViewData.BinaryType.IMPORTED) {
				// Apply new binary
				if (mValue instanceof TemplateHTMLBinaryPlaceholderMultiValue) {
					TemplateHTMLBinaryPlaceholderMultiValue multiValue = (TemplateHTMLBinaryPlaceholderMultiValue) mValue;
					multiValue.setBinary(mCurrentMultiValueIndex, mBinary);
					// An imported binary and an external URL are exclusive, so storing the binary
					// clears the URL.
					multiValue.setURL(mCurrentMultiValueIndex, null);
				} else {
					TemplateHTMLBinaryPlaceholderValue singleValue = (TemplateHTMLBinaryPlaceholderValue) mValue;
					singleValue.setmBinary(mBinary);
					singleValue.setmTextValue(null);
				}
			} else if (mBinaryType == TemplatePlaceholderValuesViewData.BinaryType.EXTERNAL) {
				// Verify for external URL
				String URL = getBinaryURL();
				if (URL == null || URL.isEmpty()) {
					mBinaryValidationError = new TemplatePlaceholderValuesViewData.ZErrorInfo(mKey.getmPlaceholderName(),
							"templates/editPlaceholderValue.err.urlRequiredForLinkedBinary");
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Validates uploaded binary data and sets mBinaryValidationError field.
	 *
	 * @return
	 * 		Valid binary data read from uploaded file. It is returned only if there are no validation errors.
	 */
	private byte[] validateUploadedBinaryFile()
			throws IOException {
		TemplatePlaceholderValuesViewData.ZErrorInfo aError = null;

		try {
			// Verify file and its contents
			if (mBinaryFileName == null || mBinaryFileName.isEmpty()) {
				aError = new TemplatePlaceholderValuesViewData.ZErrorInfo(mKey.getmPlaceholderName(),
						"templates/editPlaceholderValue.err.noFileSelected");
				return null;
			}
			if (mBinaryFile == null || !mBinaryFile.exists()) {
				aError = new TemplatePlaceholderValuesViewData.ZErrorInfo(mKey.getmPlaceholderName(),
						"templates/editPlaceholderValue.err.uploadedFileEmptyOrInvalid", mBinaryFileName);
				// The file name is cleared here and for a wrong content type, but not for a
				// zero-length file.
				mBinaryFileName = null;
				return null;
			}

			// Read uploaded data
			byte[] data = IOUtil.readByteData(mBinaryFile);
			if (data.length < 1) {
				aError = new TemplatePlaceholderValuesViewData.ZErrorInfo(mKey.getmPlaceholderName(),
						"templates/editPlaceholderValue.err.uploadedFileEmptyOrInvalid", mBinaryFileName);
				return null;
			}

			// Verify content type
			if (!isBinaryWithValidContentType(mBinaryFileContentType)) {
				// Build comma-separated list of supported MIME types
				StringBuilder aListString = new StringBuilder();
				for (TemplateHTMLBinaryPlaceholderValue.MimeType aType : TemplateHTMLBinaryPlaceholderValue.MimeType.values()) {
					if (aListString.length() > 0)
						aListString.append(", ");
					// Builds the list in enum order, separated by ", ", for example "A, B, C", for
					// the error message.
					aListString.append(aType.mRFCCode);
				}
				aError = new TemplatePlaceholderValuesViewData.ZErrorInfo(mKey.getmPlaceholderName(),
						"templates/editPlaceholderValue.err.invalidContentTypeOfUploadedFileMulti", mPlaceholderDisplayName,
						mBinaryFileName, mBinaryFileContentType, aListString.toString());
				mBinaryFileName = null;
				return null;
			}

			return data;
		} finally {
			// Runs on every exit, so each call replaces the last error. A valid file clears it,
			// and so does an IOException from reading, because aError is still null when the read
			// throws.
			mBinaryValidationError = aError;
		}
	}

	/** Processes uploaded file that has been set to this bean via setters,
	 * and stores it as mBinary. If it does not have valid content type or has zero size,
	 * creates validation error instead. */
	public void processUploadedFile()
			throws IOException {
		// Cleared first so a rejected upload leaves no earlier binary behind to be applied.
		mBinary = null;
		byte[] data = validateUploadedBinaryFile();
		if (data != null) {
			// Store uploaded data as binary
			mBinary = new HTMLBinary(mBinaryFileName, mBinaryFileContentType, data);
		}
	}

	/** Returns URL through which preview of binary placeholder whose name is passed via
	 * CID parameter, can be obtained. The placeholder must be imported. */
	private String getImportedBinaryPreviewURL() {
		if (mBinaryType == TemplatePlaceholderValuesViewData.BinaryType.IMPORTED) {
			// Work only for imported binaries
			String aURL =
					mSettings.mServerContext
							+ "/html"
							+ ";jsessionid=" + mSettings.mSessionId
							+ "?";
			String aImageCID = (mKey.getmValueType().mMulti)
					? ((TemplateHTMLBinaryPlaceholderMultiValue) mValue).getImageCID(mCurrentMultiValueIndex)
					: ((TemplateHTMLBinaryPlaceholderValue) mValue).getImageCID();
			aURL += "binarySource=" + HTMLPageServlet.BinarySource.TEMPLATE_PLACEHOLDER_VALUES_EDIT
					+ "&cid=" + aImageCID;
			return aURL;
		} else {
			// Cannot obtain preview URL for external and empty binaries
			return null;
		}
	}

	/**
	 * Validates whether specified MIME type is present in enumeration of supported content types
	 * for binaries.
	 */
	public static boolean isBinaryWithValidContentType(String aMIMEType) {
		boolean aValid = false;
		for (TemplateHTMLBinaryPlaceholderValue.MimeType aType : TemplateHTMLBinaryPlaceholderValue.MimeType.values()) {
			// Exact, case-sensitive match against mRFCCode. A null MIME type never matches.
			if (aType.mRFCCode.equals(aMIMEType)) {
				aValid = true;
				break;
			}
		}
		return aValid;
	}
}
