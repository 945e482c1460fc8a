package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.FunctionXA;
import com.mitevik.lui.dataConversion.ToV47Converter;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.it019.HTMLBinary;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

public class TemplateHTMLBinaryPlaceholderValue
extends TemplatePlaceholderValue{

	private HTMLBinary mBinary;
	private String mMaestroLinkedImageId;
	private String mTitle;

	private transient Integer mImageWidth;

	private static final long serialVersionUID = -4057176574131619253L;

	public static enum MimeType{
		IMAGE_PJPEG("image/pjpeg"),
		IMAGE_JPEG("image/jpeg"),
		IMAGE_GIF("image/gif"),
		IMAGE_PNG("image/png"),
		IMAGE_X_PNG("image/x-png"),
		@Deprecated AUDIO_MIDI("audio/mid");
		public final String mRFCCode;
		MimeType(String RFCCode){
			mRFCCode = RFCCode;
		}
	}

	protected TemplateHTMLBinaryPlaceholderValue(){}

	public TemplateHTMLBinaryPlaceholderValue(
		String pValue,
		HTMLBinary pBinary,
		String pTitle){

		super(pValue);
		mBinary = pBinary;
		mMaestroLinkedImageId = (mBinary != null ? HTMLBinaryUtil.generateImageID() : null);
		mTitle = pTitle;
	}

	protected TemplateHTMLBinaryPlaceholderValue(TemplateHTMLBinaryPlaceholderValue pBinaryPlaceholderValue){

		copyFromOther(pBinaryPlaceholderValue);
	}

	@Override
	public void copyFromOther(TemplatePlaceholderValue pOther){
		super.copyFromOther(pOther);
		TemplateHTMLBinaryPlaceholderValue tBinaryPlaceholderOther = (TemplateHTMLBinaryPlaceholderValue)pOther;
		mBinary = tBinaryPlaceholderOther.mBinary;
		mMaestroLinkedImageId = tBinaryPlaceholderOther.mMaestroLinkedImageId;
		mTitle = tBinaryPlaceholderOther.mTitle;
		mImageWidth = null;
	}

	@Override
	public synchronized TemplateHTMLBinaryPlaceholderValue clone(){

		return new TemplateHTMLBinaryPlaceholderValue(this);
	}

	@Override
	public synchronized void setmTextValue(String pValue){

		if (!Util.areObjectsEqual(mTextValue, pValue)){
			mImageWidth = null;
		}
		super.setmTextValue(pValue);
	}

	public synchronized HTMLBinary getmBinary(){

		return mBinary;
	}

	public synchronized void setmBinary(HTMLBinary pBinary){

		if (ismPetrified()){
			throw new PetrificationException();
		}
		if (!Util.areObjectsEqual(mBinary, pBinary)){
			mBinary = pBinary;
			mMaestroLinkedImageId = (mBinary != null ? HTMLBinaryUtil.generateImageID() : null);
			mImageWidth = null;
			mChanged = true;
		}
	}

	/**
	 * Useful for putting this value in an HTML page. To get the actual image data, use {@link #getBinaryForImageID} with
	 * this return value as an argument.
	 *
	 * Will return null if there is no image currently set; in that case, <code>&lt;img src='null'&gt;</code> should NOT
	 * appear on the page.
	 */
	@Nullable
	public synchronized String getImageCID(){

		if (mMaestroLinkedImageId != null){
			return(HTMLBinaryUtil.CID_PREFIX + mMaestroLinkedImageId);
		}
		else{
			return(null);
		}
	}

	/**
	 * Take the image ID corresponding to this binary value, and return the corresponding binary. If the requested image
	 * ID does not correspond to this binary, null is returned.
	 */
	@Nullable
	public synchronized HTMLBinary getBinaryForImageID(@NotNull String pImageID){

		if (pImageID.equals(mMaestroLinkedImageId)){
			return mBinary;
		}
		else{
			return(null);
		}
	}

	public synchronized String getmTitle(){

		return(mTitle == null ? "" : mTitle);
	}

	public synchronized void setmTitle(String pTitle){

		if (ismPetrified()){
			throw new PetrificationException();
		}else if(pTitle != null && pTitle.isEmpty()){
			pTitle = null;
		}

		if (!Util.areObjectsEqual(mTitle, pTitle)){
			mTitle = pTitle;
			mChanged = true;
		}
	}

	public synchronized String getmTitle_Page(){

		return(getmTitle());
	}

	public synchronized void setmTitle_Page(String pTitle){

		if (ismPetrified()){
			throw new PetrificationException();
		}
		pTitle = (pTitle.isEmpty() ? null : ServletUtil.decodePseudoUTFString(pTitle));
		if (!Util.areObjectsEqual(mTitle, pTitle)){
			mTitle = pTitle;
			mChanged = true;
		}
	}

	public synchronized int getmImageWidth(){

		if (mImageWidth == null)
			mImageWidth = determineImageWidth(mBinary, mTextValue);
		return(mImageWidth);
	}

	protected static int determineImageWidth(HTMLBinary pBinary, String pURL){

		BufferedImage tImage = null;
		try{
			if (pBinary != null){
				tImage = ServletUtil.readBufferedImage(new ByteArrayInputStream(pBinary.getmData()));
			}
			else{
				URL tURL = new URL(pURL);
				String tProtocol = tURL.getProtocol();
				if ("http".equalsIgnoreCase(tProtocol) || "https".equalsIgnoreCase(tProtocol)){
					try(InputStream tStream = tURL.openConnection().getInputStream()){
						tImage = ServletUtil.readBufferedImage(tStream);
					}
				}
			}
		}
		catch (ServletUtil.UnableToReadBufferedImageException e){}
		catch (IOException e){}
		if (tImage != null){
			return tImage.getWidth();
		}
		else{
			return -1;
		}
	}

	/**
	 * Does this placeholder have any user-inputted content?
	 *
	 * If <tt>pAllowEmptyText</tt> is false, text placeholders (<tt>mTextValue</tt>) will be considered to be empty if
	 * they are the empty string. If this option is true, they will only be considered empty if they are null.
	 */
	@Override
	public synchronized boolean isEmpty(boolean pAllowEmptyText){

		return
			(mTextValue == null || (!pAllowEmptyText && mTextValue.isEmpty())) &&
			(mBinary == null || mBinary.getSize() == 0);
	}

	@Override
	public synchronized boolean isComplete(boolean pAllowEmptyText){

		return
			(mTextValue != null && (pAllowEmptyText || !mTextValue.isEmpty())) ||
			(mBinary != null && mBinary.getSize() > 0);
	}

	@Override
	public synchronized boolean convertToV47(
		FunctionXA<String,HTMLBinary> pBinaryLookup,
		BiConsumer<String,HTMLBinary> pUncontentedBinaryHandler,
		Pattern pImagePattern)
		throws InternalServerException{

		if(mMaestroLinkedImageId != null){
			//this is linked image, leave mTextValue untouched
			mBinary = pBinaryLookup.apply(mMaestroLinkedImageId);
			return true;
		}
		else if(mBinary != null){
			//it is embedded image => make it linked image
			mMaestroLinkedImageId = ToV47Converter.generateCIDWithoutPrefix();
			return true;
		}
		else{
			return false;
		}
	}
}
