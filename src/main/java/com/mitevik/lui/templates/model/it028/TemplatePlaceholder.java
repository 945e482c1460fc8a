/*
 * Holds the definition of one template placeholder: its ID, display title, required flag, value
 * type, highlighting flag and the settings used to fill it with sample text or a sample image in
 * previews. The definition is filled either through the setters or in one pass by
 * parseSelfFromRequest from AJAX request parameters. Every mutator first checks ismPetrified and
 * throws PetrificationException once the bean is petrified. clone uses a private copy constructor,
 * and deserialization runs readObject, which maps the deprecated binary value types onto their
 * current equivalents.
 */
package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.io.AjaxRequestBean;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.LoremIpsumUtil;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.servlet.http.HttpServletRequest;

public class TemplatePlaceholder
extends PetrifiableModelBean
implements AjaxRequestBean{

	private String mID;
	private String mDisplayTitle;
	private boolean mRequired;
	private ValueType mValueType = ValueType.PLAIN;
	private boolean mPlaceholderHighlightingDisabled;

	/**
	 * Preview defaults: no auto image, a few words of sample text, no user text, and one
	 * repetition for multi types.
	 */
	private PreviewAutoImage mPreviewAutoImage = PreviewAutoImage.NONE;
	private PreviewAutoText mPreviewAutoText = PreviewAutoText.SOME_WORDS;
	private String mPreviewUserDefinedText;
	private int mPreviewMultiCount = 1;

	private static final long serialVersionUID = -3711921297747465140L;

	/**
	 * Request parameter names. parseSelfFromRequest reads every one of them except NAME.
	 */
	public static final String NAME = "placeholderName";
	public static final String TITLE = "placeholderTitle";
	public static final String REQUIRED = "placeholderRequired";
	public static final String VALUE_TYPE = "placeholderValueType";
	public static final String PREVIEW_AUTO_IMAGE = "placeholderBinaryPreviewImage";
	public static final String PREVIEW_AUTO_TEXT = "placeholderTextPreviewUnits";
	public static final String PREVIEW_USER_DEFINED = "placeholderPreviewTextUserDefined";
	public static final String PREVIEW_MULTI_COUNT = "previewMultiCount";

	/**
	 * Whitelist checked by containsInvalidPlaceholderNameChars. A name containing anything else,
	 * such as a space or a dot, counts as invalid.
	 */
	public static final String VALID_PLACEHOLDER_NAME_CHARS =
		"abcdefghijklmnopqrstuvwxyz" +
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		"0123456789" +
		"-_";

	/**
	 * Constructor arguments are in the order resource key suffix, binary, multi, HTML. The
	 * deprecated constants have a null suffix, and readObject replaces them with BINARY or
	 * BINARY_MULTI when a stored placeholder is loaded.
	 */
	public static enum ValueType{

		HTML("html",          false, false, true),
		HTML_MULTI("htmlMulti",      false, true,  true),
		PLAIN("plain",         false, false, false),
		PLAIN_MULTI("plainMulti",    false, true,  false),
		BINARY("binary",        true,  false, false),
		BINARY_MULTI("binaryMulti",   true,  true,  false),
		@Deprecated BINARY_LINKED  (null,  true,  false, false),
		@Deprecated BINARY_LINKED_MULTI(null, true,  true,  false),
		@Deprecated BINARY_INLINE  (null,  true,  false, false),
		@Deprecated BINARY_INLINE_MULTI(null, true, true,  false);

		public final boolean mBinary;
		public final boolean mMulti;
		public final boolean mHTML;
		public final String mResourceKeySuffix;

		ValueType(String pResourceKeySuffix, boolean pBinary, boolean pMulti, boolean pHTML){

			mResourceKeySuffix = pResourceKeySuffix;
			mBinary = pBinary;
			mMulti = pMulti;
			mHTML = pHTML;
		}

		/**
		 * For a non-binary selection, BINARY is still offered as the last option. For a binary
		 * selection, BINARY is the only option.
		 */
		public static ValueType[] orderedSelectOptionsSingle(boolean pBinary){

			return pBinary ?
				new ValueType[]{BINARY} :
				new ValueType[]{PLAIN, HTML, BINARY};
		}

		public static ValueType[] orderedSelectOptionsMulti(boolean pBinary){

			return pBinary ?
				new ValueType[]{BINARY_MULTI} :
				new ValueType[]{PLAIN_MULTI, HTML_MULTI, BINARY_MULTI};
		}

		/**
		 * The deprecated binary constants reach the default branch, so they also count as
		 * non-text.
		 */
		public boolean isTypeText(){

			switch(this){
				case PLAIN:
				case PLAIN_MULTI:
				case HTML:
				case HTML_MULTI:
					return true;
				case BINARY:
				case BINARY_MULTI:
					return false;
				default:
					return false;
			}
		}
	}

	public static enum PreviewAutoImage{

		/**
		 * NONE carries -1 as its width, unlike the positive widths of the other constants.
		 */
		NONE(                  "none",               -1),
		SQUARE_SMALL(          "squareSmall",         20),
		SQUARE_MEDIUM(         "squareMedium",       100),
		SQUARE_LARGE(          "squareLarge",        500),
		VERTICAL_SMALL(        "verticalSmall",       10),
		VERTICAL_MEDIUM(       "verticalMedium",      50),
		VERTICAL_LARGE(        "verticalLarge",      250),
		HORIZ_SMALL("horizontalSmall", 20),
		HORIZ_MEDIUM("horizontalMedium", 100),
		HORIZ_LARGE("horizontalLarge", 500),
		;
		public final String mResourceKeySuffix;
		public final int mWidth;

		PreviewAutoImage(String pResourceKeySuffix, int pWidth){

			mResourceKeySuffix = pResourceKeySuffix;
			mWidth = pWidth;
		}

		public static PreviewAutoImage[] orderedSelectOptions(){

			return new PreviewAutoImage[]{NONE, SQUARE_SMALL, SQUARE_MEDIUM, SQUARE_LARGE, VERTICAL_SMALL, VERTICAL_MEDIUM, VERTICAL_LARGE,
				HORIZ_SMALL, HORIZ_MEDIUM, HORIZ_LARGE };
		}

		/**
		 * Empty if NONE.
		 */
		public String getURL(){

			// All ten constants have a case here, so the Error in the default branch is reached
			// only by a constant added later without a matching case.
			switch(this){
				case HORIZ_LARGE:
					return "/lui/images/autoImageHorizontalLarge.png";
				case HORIZ_MEDIUM:
					return "/lui/images/autoImageHorizontalMedium.png";
				case HORIZ_SMALL:
					return "/lui/images/autoImageHorizontalSmall.png";
				case SQUARE_LARGE:
					return "/lui/images/autoImageSquareLarge.png";
				case SQUARE_MEDIUM:
					return "/lui/images/autoImageSquareMedium.png";
				case SQUARE_SMALL:
					return "/lui/images/autoImageSquareSmall.png";
				case VERTICAL_LARGE:
					return "/lui/images/autoImageVerticalLarge.png";
				case VERTICAL_MEDIUM:
					return "/lui/images/autoImageVerticalMedium.png";
				case VERTICAL_SMALL:
					return "/lui/images/autoImageVerticalSmall.png";
				case NONE:
					return "";
				default:
					throw new Error();
			}
		}
	}

	public static enum PreviewAutoText{

		SOME_WORDS("someWords"),
		SOME_DIGITS("someDigits"),
		SOME_LETTERS("someLetters"),

		SOME_SENTENCES("someSentences"),
		SOME_PARAGRAPHS("someParagraphs"),

		MANY_DIGITS("manyDigits"),
		MANY_LETTERS("manyLetters"),
		MANY_WORDS("manyWords"),
		MANY_SENTENCES("manySentences"),
		MANY_PARAGRAPHS("manyParagraphs"),


		SAMPLE_URL("sampleURL"),
		USER_DEFINED("userDefined");

		public final String mResourceKeySuffix;

		PreviewAutoText(String pResourceKeySuffix){

			mResourceKeySuffix = pResourceKeySuffix;
		}

		/**
		 * Lists all twelve constants, but in a different order from their declaration: word,
		 * sentence and paragraph options come first, then digits and letters.
		 */
		public static PreviewAutoText[] orderedSelectOptions(){

			return new PreviewAutoText[]{SOME_WORDS, SOME_SENTENCES, SOME_PARAGRAPHS, MANY_WORDS, MANY_SENTENCES, MANY_PARAGRAPHS, SOME_DIGITS, SOME_LETTERS, MANY_DIGITS, MANY_LETTERS, SAMPLE_URL, USER_DEFINED};
		}

		/**
		 * USER_DEFINED has no case and would throw Error. getPreviewText handles USER_DEFINED
		 * itself, so it never calls this method with that value. pHTML only changes the separator
		 * used between paragraphs.
		 */
		public String getText(boolean pHTML){

			switch(this){
				case SOME_WORDS:
					return LoremIpsumUtil.getWords(3, " ");
				case SOME_DIGITS:
					return("12345");
				case SOME_LETTERS:
					return("ABCDE");
				case SOME_SENTENCES:
					return LoremIpsumUtil.getSentences(3, " ");
				case SOME_PARAGRAPHS:
					// For HTML output each paragraph break gets a <br/> so it shows on the page;
					// plain output uses CRLF alone.
					return pHTML ? LoremIpsumUtil.getParagraphs(3, "<br/>\r\n") : LoremIpsumUtil.getParagraphs(3, "\r\n");
				case MANY_DIGITS:
					return("1234567890123456789012345678901234567890");
				case MANY_LETTERS:
					return("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
				case MANY_WORDS:
					return LoremIpsumUtil.getSentences(1, " ");
				case MANY_SENTENCES:
					return LoremIpsumUtil.getParagraphs(1, "");
				case MANY_PARAGRAPHS:
					return pHTML ? LoremIpsumUtil.getParagraphs(6, "<br/>\r\n") : LoremIpsumUtil.getParagraphs(6, "\r\n");
				case SAMPLE_URL:
					return("http://0.0.0.0/sampleURL");
				default:
					throw new Error();
			}
		}
	}

	public TemplatePlaceholder(){
	}

	public TemplatePlaceholder(String pID){

		mID = pID;
	}

	/**
	 * Copies all nine instance fields. A field added to the class must also be added here, or
	 * clone will drop it.
	 */
	private TemplatePlaceholder(TemplatePlaceholder pOther){

		mID = pOther.mID;
		mDisplayTitle = pOther.mDisplayTitle;
		mRequired = pOther.mRequired;
		mValueType = pOther.mValueType;
		mPreviewAutoImage = pOther.mPreviewAutoImage;
		mPreviewAutoText = pOther.mPreviewAutoText;
		mPreviewUserDefinedText = pOther.mPreviewUserDefinedText;
		mPreviewMultiCount = pOther.mPreviewMultiCount;
		mPlaceholderHighlightingDisabled = pOther.mPlaceholderHighlightingDisabled;
	}

	/**
	 * Runs after default deserialization and keeps the multi flag while replacing a deprecated
	 * type. For example, a stored BINARY_LINKED_MULTI becomes BINARY_MULTI and BINARY_INLINE
	 * becomes BINARY.
	 */
	private void readObject(ObjectInputStream pStream)
		throws IOException, ClassNotFoundException{

		pStream.defaultReadObject();

		//deprecated BINARY_LINKED and BINARY_INLINE types are replaced by BINARY.
		if (mValueType == ValueType.BINARY_INLINE || mValueType == ValueType.BINARY_LINKED){
			mValueType = ValueType.BINARY;
		}
		else if(mValueType == ValueType.BINARY_INLINE_MULTI || mValueType ==  ValueType.BINARY_LINKED_MULTI){
			mValueType = ValueType.BINARY_MULTI;
		}
	}

	/**
	 * Returns true at the first character that is not in the whitelist. An empty name returns
	 * false, and a null name throws NullPointerException when length() is called.
	 */
	public static boolean containsInvalidPlaceholderNameChars(String pName){

		for (int tI = 0; tI < pName.length(); tI++){
			if (VALID_PLACEHOLDER_NAME_CHARS.indexOf(pName.charAt(tI)) < 0){
				return true;
			}
		}
		return false;
	}

	public synchronized void parseSelfFromRequest(HttpServletRequest pRequest)
		throws InvalidAjaxRequestException{

		if (ismPetrified()){
			throw new PetrificationException();
		}
		// The assertion is checked only when assertions are enabled in the JVM.
		assert mID != null;

		mDisplayTitle = pRequest.getParameter(TITLE);
		// Only the exact string "true" sets the flag. A missing parameter or "TRUE" leaves it
		// false.
		mRequired = "true".equals(pRequest.getParameter(REQUIRED));

		// Any exception in this block becomes InvalidAjaxRequestException. This includes a
		// NumberFormatException from a missing or non-numeric multi count. Fields assigned before
		// the failure, such as the title or the value type, keep their new values.
		try{
			mValueType = ServletUtil.getRequestEnum(ValueType.class, VALUE_TYPE, pRequest);
			// The multi count is read only for multi types. For other types the previous count is
			// kept.
			if (mValueType.mMulti){
				mPreviewMultiCount = Integer.parseInt(pRequest.getParameter(PREVIEW_MULTI_COUNT));
			}

			// Only the preview settings that match the new type are updated. A binary type leaves
			// the text preview settings as they were, and a text type leaves the auto image as it
			// was.
			if (mValueType.mBinary){
				mPreviewAutoImage = ServletUtil.getRequestEnumOptional(PreviewAutoImage.class, PREVIEW_AUTO_IMAGE, pRequest);
			}
			else{
				mPreviewAutoText = ServletUtil.getRequestEnumOptional(PreviewAutoText.class, PREVIEW_AUTO_TEXT, pRequest);
				if (mPreviewAutoText == PreviewAutoText.USER_DEFINED){
					mPreviewUserDefinedText = pRequest.getParameter(PREVIEW_USER_DEFINED);
				}
				else{
					// Clears any earlier user text so it does not remain once an automatic preview
					// mode is chosen.
					mPreviewUserDefinedText = null;
				}
			}
		}
		catch(Exception tE){
			throw new InvalidAjaxRequestException();
		}
	}

	@Override
	public synchronized TemplatePlaceholder clone(){

		return(new TemplatePlaceholder(this));
	}

	/**
	 * For USER_DEFINED the result depends on two things: the requested output (pHTML) and whether
	 * the stored text is HTML (mValueType.mHTML). HTML output from an HTML type returns the text
	 * unchanged. HTML output from a plain type encodes markup and whitespace. Text output first
	 * converts HTML text to plain text, then encodes it. Every other mode generates sample text
	 * through PreviewAutoText.getText.
	 */
	public synchronized String getPreviewText(boolean pHTML){

		if (mPreviewAutoText == PreviewAutoText.USER_DEFINED){
			if (pHTML){
				if (mValueType.mHTML){
					return mPreviewUserDefinedText;
				}
				else{
					return Util.encodeHTMLStringAndWhitespace(mPreviewUserDefinedText);
				}
			}
			else{
				if (mValueType.mHTML){
					return Util.encodeHTMLString(ContentTransformationUtil.convertHTMLToText(mPreviewUserDefinedText, true));
				}
				else{
					return Util.encodeHTMLString(mPreviewUserDefinedText);
				}
			}
		}
		else{
			return mPreviewAutoText.getText(pHTML);
		}
	}

	public synchronized String getmID(){

		return mID;
	}

	public synchronized void setmID(String pID){

		if (ismPetrified()){
			throw new PetrificationException();
		}

		// Stores the ID trimmed, so " a-b " becomes "a-b". No character validation happens here,
		// and a null argument throws NullPointerException.
		mID = pID.trim();
	}

	public synchronized String getmDisplayName(){

		return(mDisplayTitle);
	}

	public void setmDisplayName(String pDisplayTitle){

		if (ismPetrified()){
			throw new PetrificationException();
		}

		mDisplayTitle = pDisplayTitle;
	}

	public boolean ismRequired(){

		return mRequired;
	}

	public void setmRequired(boolean pRequired){

		if (ismPetrified()){
			throw new PetrificationException();
		}

		mRequired = pRequired;
	}

	public ValueType getmValueType(){

		return mValueType;
	}

	public void setmValueType(ValueType pValueType){

		if (ismPetrified()){
			throw new PetrificationException();
		}

		mValueType = pValueType;
	}

	public boolean ismPlaceholderHighlightingDisabled(){

		return(mPlaceholderHighlightingDisabled);
	}

	public void setmPlaceholderHighlightingDisabled(boolean pPlaceholderHighlightingDisabled){

		if (ismPetrified()){
			throw new PetrificationException();
		}

		mPlaceholderHighlightingDisabled = pPlaceholderHighlightingDisabled;
	}

	public PreviewAutoImage getmPreviewAutoImage(){

		return mPreviewAutoImage;
	}

	public void setmPreviewAutoImage(PreviewAutoImage pPreviewAutoImage){

		if (ismPetrified()){
			throw new PetrificationException();
		}

		mPreviewAutoImage = pPreviewAutoImage;
	}

	public PreviewAutoText getmPreviewAutoText(){

		return mPreviewAutoText;
	}

	public void setmPreviewAutoText(PreviewAutoText pPreviewAutoText){

		if (ismPetrified()){
			throw new PetrificationException();
		}

		mPreviewAutoText = pPreviewAutoText;
	}

	public String getmPreviewUserDefinedText(){

		return mPreviewUserDefinedText;
	}

	public void setmPreviewUserDefinedText(String pPreviewUserDefinedText){

		if (ismPetrified()){
			throw new PetrificationException();
		}

		mPreviewUserDefinedText = pPreviewUserDefinedText;
	}

	public int getmPreviewMultiCount(){

		return mPreviewMultiCount;
	}

	public void setmPreviewMultiCount(int pPreviewMultiCount){

		if (ismPetrified()){
			throw new PetrificationException();
		}

		mPreviewMultiCount = pPreviewMultiCount;
	}

	/**
	 * Delegates to the value type, so binary and deprecated types give false.
	 */
	public boolean isTypeText(){

		return(mValueType.isTypeText());
	}
}
