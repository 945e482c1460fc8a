/*
 * Holds the state of an image-insertion dialog and turns the user's choice into an image source
 * URL and a pixel width. Each public processImage overload picks where image bytes are stored
 * (hosted image store for preview, landing pages, template placeholder values, an HTML page,
 * design stationery, or a template's page). It passes a byte consumer to the private synchronized
 * processImage, which resolves the bytes according to mImageType and hands them to that consumer,
 * which sets mImageSrcUrl. Callers set fields through the setters first, call processImage, then
 * read getImageSrcUrl, getImageWidth and getErrorMessage; errors the user can correct are reported
 * in mErrorMessage rather than thrown.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.ConsumerXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.actions2.CustomizationSettings;
import com.mitevik.lui.hosted.subs.custom.v1.LogoURLPlaceholder;
import com.mitevik.lui.model.HostedImagesView;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.servlet.HTMLPageServlet;
import com.mitevik.lui.servlet.HostedImageServlet;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

public class HTMLImageTypeViewData
{
	/**
	 * Selects which branch of the private processImage resolves the image.
	 */
	public enum ImageType
	{
		IMPORTED,
		EXTERNAL,
		YOUTUBE,
		LOGO,
		PLACEHOLDER;
	}

	/**
	 * Maps each size to the thumbnail file name requested from img.youtube.com.
	 */
	public enum VideoThumbnailSize
	{
		DEFAULT("default.jpg"),
		MEDIUM("mqdefault.jpg"),
		HIGH("hqdefault.jpg"),
		STANDARD("sddefault.jpg");

		private VideoThumbnailSize(String thumbnailFileName)
		{
			mThumbnailFileName = thumbnailFileName;
			// The enum name is already set when this body runs, so HIGH gets the key
			// "content/imageDialog.option.sizeHIGH".
			mOptionKey = "content/imageDialog.option.size" + this;
		}

		private final String mThumbnailFileName;
		public final String mOptionKey;
	}

	private File mImage;
	private int mImageWidth;
	private String
		mImageContentType,
		mImageFileName,
		mErrorMessage;
	private String mImageSrcUrl;
	private ImageType mImageType = ImageType.IMPORTED;
	private String mVideoID, mVideoTitle, mVideoURL;
	private VideoThumbnailSize mVideoThumbnailSize = VideoThumbnailSize.DEFAULT;
	private String mPlaceholder; //selected placeholder ID or the empty string if no placeholder is selected
	private User mCurrentUser;

	/**
	 * Entry 0 is always the "new placeholder" option with an empty value; initForDialog truncates
	 * back to it before adding template placeholders.
	 */
	private Vector<HTMLSelectOption> mAvailablePlaceholders;

	public HTMLImageTypeViewData(User currentUser, ResourceBundle mBundle)
	{
		mCurrentUser = currentUser;
  		mAvailablePlaceholders = new Vector<>();
  		mAvailablePlaceholders.add(
  			new HTMLSelectOption("", mBundle.getString("content/imageDialog.msg.newPlaceholder")));
	}
	
	/**
	 * Preview variant: stores the bytes in the hosted image store and points mImageSrcUrl at a
	 * preview URL carrying the customization ticket; isPreview is true, so a LOGO image gets its
	 * preview URL without any bytes being stored.
	 */
	public void processImage(
		final ResourceBundle bundle,
		final CustomizationSettings settings) 
		throws InternalServerException
	{
		processImage(bundle, true, bytes -> {
			 try
			 {
			  try (
				  ByteArrayInputStream bais = 
					  new ByteArrayInputStream(bytes))
			  {
				PersistentLargeObject plo =
					new PersistentLargeObject(
							bais, 
							false, 
							mImageContentType + ";" + mImageFileName);
				HostedImagesView view = 
					settings.getHostedImages();
				String imageID = 
					view.getIdForImage(plo);
				mImageSrcUrl = 
					HostedImageServlet.getImageUrlForPreview(
						view.getBaseURL(),
						imageID,
						mImageFileName,
						HostedImageServlet.ImageType.SUBSCRIBER_PAGE_EDIT_IMAGE,
						settings.getCustomizationStatus().getmTicket());
			  }
			 }
			 catch (IOException | ZXObjectStoreException e)
			 {
			  // Both checked failures from storing the image are rethrown as
			  // InternalServerException.
			  throw new InternalServerException("Error processing image", e);
			 } 
		 });
	}

	/**
	 * Stores the image as a binary in the form's current content and sets a viewable URL for its
	 * content ID; the target is the landing pages, the template placeholder values, or the plain
	 * HTML page, in that order of checks.
	 */
	public void processImage(
		final ResourceBundle bundle,
		final String requestBaseURL, 
		final ContentBaseForm form) 
		throws InternalServerException
	{
		processImage(bundle, false, bytes -> {
			HTMLBinary binary = new HTMLBinary(
				mImageFileName, mImageContentType, bytes);

			if (form.getCurrentEditorTab() == ContentBaseForm.EditorTab.LANDING_PAGES)
			{
				LandingPages lps = form.getmLandingPages();
				String contentID = lps.addBinary(binary);

				HTMLPageServlet.CIDConverter converter = new
					HTMLPageServlet.CIDConverter(lps);
				mImageSrcUrl = converter.convertCIDToViewableURL(
					requestBaseURL, HTMLPageServlet.BinarySource.LANDING_PAGE, contentID, true);
			}
			else
			{
				// When the tab is not LANDING_PAGES and the form is not an HTMLContentForm, the
				// bytes are not stored and mImageSrcUrl keeps its prior value.
				if (form instanceof HTMLContentForm c)
				{
					if (c.getTemplateSource() != null)
					{
						TemplatePlaceholderValues tpv = c.getmPlaceholderValues();
						// Placeholder values are created lazily and read back from the form so the
						// binary lands in the instance the form holds.
						if (tpv==null)
						{
							c.setmPlaceholderValues(new TemplatePlaceholderValues());
							tpv = c.getmPlaceholderValues();
						}
		
						String contentID = tpv.addAdditionalInlineBinary(binary);
		
						HTMLPageServlet.CIDConverter converter = new HTMLPageServlet.CIDConverter(tpv);
						mImageSrcUrl =
							converter.convertCIDToViewableURL(requestBaseURL,
									HTMLPageServlet.BinarySource.HTML_BODY, contentID, true);
					}
					else
					{
						//no template source: the image goes into the plain HTML page
						HTMLPage page = c.getmHTMLPage();
						String contentID = page.addBinary(binary);
		
						HTMLPageServlet.CIDConverter converter = new HTMLPageServlet.CIDConverter(page);
						mImageSrcUrl = converter.convertCIDToViewableURL(requestBaseURL,
								HTMLPageServlet.BinarySource.HTML_BODY, contentID, true);
					}
				}
			}
		});
	}

	/**
	 * Design stationery variant: the binary always goes into the model's HTML page and the URL
	 * uses the DESIGN_STATIONERY source.
	 */
	public void processImage(
		final ResourceBundle bundle,
		final String requestBaseURL, 
		final DesignStationeryViewData model) 
		throws InternalServerException
	{
		processImage(bundle, false, bytes -> {
			HTMLBinary binary = new HTMLBinary(
				mImageFileName, mImageContentType, bytes);

			final HTMLPage page = model.getHTMLPage();
			String contentID = page.addBinary(binary);

			HTMLPageServlet.CIDConverter converter = new HTMLPageServlet.CIDConverter(page);
			mImageSrcUrl = converter.convertCIDToViewableURL(
				requestBaseURL, HTMLPageServlet.BinarySource.DESIGN_STATIONERY, contentID, true);
		});
	}

	/**
	 * Template editor variant: no viewable URL is built; the page HTML gets a cid: reference to
	 * the stored binary.
	 */
	public void processImage(
		final ResourceBundle bundle,
		final EditTemplateForm form) 
		throws InternalServerException
	{
		processImage(bundle, false, bytes -> {
			HTMLBinary binary = new HTMLBinary(
				mImageFileName, mImageContentType, bytes);

			final TemplateSource source = form.getmTemplateSource();
			final HTMLPage page = source.getmHTMLPage();
			String contentID = page.addBinary(binary);
			// The ampersands are written as the HTML entity "&amp;" because the reference is
			// placed into markup.
			mImageSrcUrl = "cid:" + contentID + "?&amp;name=" +
				Util.encodeURLString(binary.getmFilename()) + "&amp;";
		});
	}

	/**
	 * Synchronized on this object so concurrent requests cannot interleave the field updates
	 * below; the Gatekeeper is entered for the whole call and closed by try-with-resources.
	 */
	private synchronized void processImage(
		final ResourceBundle bundle, 
		final boolean isPreview,
		final ConsumerXA<byte[]> processor) 
		throws InternalServerException
	{
		try(Gatekeeper g = LUIMain.GATEKEEPER.enter())
		{
			// Reset first so a width from an earlier call never survives a failed or widthless
			// one.
			mImageWidth = 0;
			
			if(mImageType == ImageType.YOUTUBE)
			{
				if(mVideoID != null && !mVideoID.isEmpty())
				{
					String idPrefix, idSuffix;
					int pos;

					idPrefix = "watch?v=";
					
					pos = mVideoID.indexOf(idPrefix);
					if(pos > -1)
						mVideoID = mVideoID.substring(pos + idPrefix.length());
					else
					{
						pos = mVideoID.lastIndexOf('/');
						if(pos > -1)
							mVideoID = mVideoID.substring(pos + 1);
					}
					
					mVideoURL = "https://youtu.be/" + mVideoID;
					mImageFileName = mVideoThumbnailSize.mThumbnailFileName;
					idSuffix = "/" + mImageFileName;
					
					try
					{
						String url, s;
						URL u;
						
						url = "https://img.youtube.com/vi/" + mVideoID + idSuffix;

						// The oEmbed lookup both validates the ID and supplies the video title; it
						// runs before the thumbnail is fetched.
						s = "https://youtube.com/oembed?url=https://www.youtube.com/watch?v=" + mVideoID + "&format=json";
						try
						{
							u = new URL(s);
							s = "";
							s = NetUtil.getResultFromURL(u, "UTF-8");

							s = new JSONObject(s).getString("title");
							mVideoTitle = s;
						}
						catch(NetUtil.HttpURLConnectionException e)
						{
							// 404, 401 and 400 mean the ID is wrong, so the user gets a message
							// and the processor is never called; any other status is rethrown to
							// the outer catch.
							if(e.mResponseCode == HttpURLConnection.HTTP_NOT_FOUND || e.mResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED || e.mResponseCode == HttpURLConnection.HTTP_BAD_REQUEST)
							{
								mErrorMessage = Util.format(bundle, "content/imageDialog.err.videoIdOrURLInvalid", new Object[]{mVideoID});
								return;
							}
							throw e;
						}
						catch(JSONException e)
						{
							// Reached when the oEmbed body is not JSON or has no "title"; the body
							// is included in the message.
							mErrorMessage = Util.format(bundle, "content/imageDialog.err.unexpectedOrEmptyResponseFromYouTube", new Object[]{mVideoID, s});
							return;
						}

						URLConnection connection;
						connection = new URL(url).openConnection();
						this.mImageContentType = connection.getContentType();
						try (InputStream inputStream = connection.getInputStream())
						{
							BufferedImage image = ImageIO.read(inputStream);
							// ImageIO.read returns null when no registered reader recognises the
							// data.
							if (image == null)
								throw new InternalServerException(
									"Unable to fetch thumbnail image for YouTube video, was using URL " + url);
							else
							{
								int x, y, backgroundWidth, backgroundHeight, placeholderWidth, placeholderHeight;
								BufferedImage overlay, background;

								backgroundWidth = image.getWidth();
								backgroundHeight = image.getHeight();
								mImageWidth = backgroundWidth;

								// The play icon scales with the thumbnail: a 120-wide default.jpg
								// gets the 24px icon, a 480-wide hqdefault.jpg the 48px one, 640
								// and wider the 128px one.
								if(backgroundWidth < 320)
									s = "/images/YouTube-social-icon_red_24px.png";
								else if(backgroundWidth < 640)
									s = "/images/YouTube-social-icon_red_48px.png";
								else
									s = "/images/YouTube-social-icon_red_128px.png";

								overlay = ImageIO.read(new File(LUIMain.getContext().getRealPath(s)));
								placeholderWidth = overlay.getWidth();
								placeholderHeight = overlay.getHeight();
								// Centres the icon; for a 480-wide thumbnail and a 48-wide icon, x
								// = (480 - 48) / 2 = 216.
								x = (backgroundWidth - placeholderWidth) / 2;
								y = (backgroundHeight - placeholderHeight) / 2;

								// An ARGB canvas lets the icon's transparent pixels blend over the
								// thumbnail.
								background = new BufferedImage(backgroundWidth, backgroundHeight, BufferedImage.TYPE_INT_ARGB);

								Graphics graphics = background.getGraphics();
								graphics.drawImage(image, 0, 0, null);
								graphics.drawImage(overlay, x, y, placeholderWidth, placeholderHeight, null);
								graphics.dispose();

								try (ByteArrayOutputStream bais = new ByteArrayOutputStream())
								{
									ImageIO.write(background, "png", bais);
									// The composited image is re-encoded as PNG before it reaches
									// the destination consumer.
									processor.accept(bais.toByteArray());
								}
							}
						}
					}
					catch(IOException | NetUtil.HttpURLConnectionException | RuntimeException | Error e)
					{
						mErrorMessage = Util.format(bundle, "content/imageDialog.err.problemAccessingYouTube", new Object[]{mVideoID});
						mVideoThumbnailSize = VideoThumbnailSize.DEFAULT;
						mVideoURL = null;
						mVideoTitle = null;
						mImageWidth = 0;

						//Exceptions are only logged; Errors are logged with stack trace and notified
						if (e instanceof Exception)
							LUIMain.sLogger.log("Unable to fetch information for YouTube video, error was: " + e);
						else
							LUIMain.sLogger.logAndNotify(
								"Unable to fetch information for YouTube video, error was:\r\n" + Util.getStackTrace(e));
					}
				}
				else
					mErrorMessage = bundle.getString("content/imageDialog.err.videoIdRequired");
			}
			else
			{
				// Video fields are cleared for every non-YouTube type so stale video data is not
				// reported.
				mVideoID = null;
				mVideoThumbnailSize = VideoThumbnailSize.DEFAULT;
				mVideoURL = null;
				mVideoTitle = null;

				if(mImageType == ImageType.EXTERNAL)
				{
					if(mImageSrcUrl != null && !mImageSrcUrl.isEmpty())
					{
						try 
						{
							URL imageURL = new URL(mImageSrcUrl);
							// Only http or https URLs whose host resolves solely to public
							// addresses are opened.
							if (!isFetchableImageURL(imageURL))
								throw new IOException("Unsupported image URL: " + mImageSrcUrl);
							URLConnection conn = imageURL.openConnection();
							if (conn instanceof HttpURLConnection httpConn)
								httpConn.setInstanceFollowRedirects(false);
							// Five-second connect and read limits keep a slow remote host from
							// holding this synchronized method.
							conn.setConnectTimeout(5000);
							conn.setReadTimeout(5000);
							mImageContentType = conn.getContentType();
							try (InputStream is = conn.getInputStream())
							{
								BufferedImage img = ImageIO.read(is);
								// Only the width is taken from an external image; the processor is
								// never called, so mImageSrcUrl stays the URL the user entered,
								// and an undecodable image leaves the width at 0.
								if (img != null) 
								{
									mImageWidth = img.getWidth();
								}
							}
						} 
						catch (IOException e) 
						{
							//tolerate any exceptions, the image will still be inserted into the page
							mImageWidth = 100; //reasonable enough if we can't determine the image width
						}
					}
					else
						mErrorMessage = bundle.getString("content/imageDialog.err.missingURL");
				}
				else if (mImageType == ImageType.PLACEHOLDER)
				{
					// The empty selection (the "new placeholder" option) yields the literal "{0}";
					// otherwise the placeholder ID itself becomes the source.
					if (mPlaceholder.isEmpty())
						mImageSrcUrl = "{0}";
					else	
						mImageSrcUrl = mPlaceholder;
				}
				else if (mImageType == ImageType.LOGO && isPreview)
				{
					//NOTE: use the preview URL
					mImageSrcUrl = LogoURLPlaceholder.getPreviewURL(mCurrentUser);
				}
				else
				{
					try
					{
						// Only IMPORTED, or LOGO when not previewing, reaches this point.
						if (mImageType == ImageType.IMPORTED)
						{
							if (mImage != null && mImage.exists())
							{
								BufferedImage bim;
								try (FileInputStream imageIn = new FileInputStream(mImage))
								{
									// The file is decoded first to validate it and read its width;
									// the original file bytes, not a re-encoding, are then passed
									// on.
									bim = ServletUtil.readBufferedImage(imageIn);
								}
								mImageWidth = bim.getWidth();
								processor.accept(IOUtil.readByteData(mImage));
							}
							else
								mErrorMessage = bundle.getString("content/imageDialog.err.missingFile");
						}
						else
						{
							HTMLBinary logo = CustomDesignUtil
									.getCustomLogoBinary(mCurrentUser);
							if(logo != null)
							{
								mImageFileName = logo.getmFilename();
								mImageContentType = logo.getmContentType();
								BufferedImage bim = ServletUtil
										.readBufferedImage(new ByteArrayInputStream(logo.
												getmData()));
								mImageWidth = bim.getWidth();
								processor.accept(logo.getmData());
							}
							else
								mErrorMessage = bundle.getString("content/imageDialog.err.noPersonalizedLogoDefined");
						}
					}
					catch (IOException e)
					{
						// "Unsupported Image Type" is a user error and is not logged; any other
						// IOException is logged and notified.
						if (!"Unsupported Image Type".equals(e.getMessage()))
							LUIMain.sLogger.logAndNotify(
									"Unable to process uploaded image: " + Util.getStackTrace(e));
	
						mErrorMessage = Util.format(bundle, "content/imageDialog.err.invalidImageFile", new Object[]{mImageFileName});
					}
					catch (ServletUtil.UnableToReadBufferedImageException e)
					{
						mErrorMessage = Util.format(bundle, "content/imageDialog.err.invalidImageFileAdditionalInfo", 
							new Object[]{mImageFileName, e.getCauseMessage()});
					}
				}
			}
		}
	}

	/**
	 * Rejects non-http(s) URLs, empty hosts, and hosts where any resolved address is loopback,
	 * wildcard, link-local, site-local (e.g. 10.x, 192.168.x) or multicast; an unresolvable host
	 * throws, which the caller treats like a failed fetch and sets width 100.
	 */
	private static boolean isFetchableImageURL(URL url)
		throws IOException
	{
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
			return false;
		String host = url.getHost();
		if (host == null || host.isEmpty())
			return false;
		for (InetAddress address : InetAddress.getAllByName(host))
		{
			if (address.isLoopbackAddress() || address.isAnyLocalAddress()
				|| address.isLinkLocalAddress() || address.isSiteLocalAddress()
				|| address.isMulticastAddress())
				return false;
		}
		return true;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	public void setErrorMessage(String msg)
	{
		mErrorMessage = msg;
	}

	/**
	 * Prepares the dialog: always clears the uploaded file, and when placeholders are wanted reads
	 * the template form from the session and lists its non-text placeholders after entry 0.
	 */
	public synchronized void initForDialog(boolean hasPlaceholders, HttpSession session)
		throws InvalidUsageException
	{
		setImage(null);
		
		if(hasPlaceholders)
		{
		    mAvailablePlaceholders.setSize(1);
		    mPlaceholder = "";
		    EditTemplateForm tf = (EditTemplateForm) LUIMain
		            .getFromSessionSafely(session, "templateForm");
		
		    final String openingTag = tf.getmOpeningTag_Page();
		    final String closingTag = tf.getmClosingTag_Page();
		    TemplateSource source =
		        tf.getmTemplateSource();
		
		    Iterator<String> placeholderIDs = source.getPlaceholderIDs();
		    if (placeholderIDs != null)
		    {
		        while (placeholderIDs.hasNext())
		        {
		            String id = placeholderIDs.next();
		            TemplatePlaceholder tp = source.getPlaceholder(id);
		            if (!tp.isTypeText())
		            {
		                // Label wraps the ID in the page's tags, e.g. opening "{{", closing "}}"
		                // and ID "logo" give "{{#logo}}"; the option value is the bare ID.
		                mAvailablePlaceholders.add(new HTMLSelectOption(tp.getmID(), openingTag
		                        + "#" + tp.getmID() + closingTag));
		            }
		        }
		    }
		}
	}

	public synchronized void setImage(File image)
	{
		mImage = image;
	}

	/**
	 * Trimming lets a pasted ID or link carry surrounding spaces.
	 */
	public void setVideoID(String videoID)
	{
		if(videoID != null)
			videoID = videoID.trim();
		mVideoID = videoID;
	}

	/**
	 * DEFAULT is passed to Util.safeValueOf as the fallback value.
	 */
	public void setVideoThumbnailSize(String size)
	{
		mVideoThumbnailSize = Util.safeValueOf(VideoThumbnailSize.class, size, VideoThumbnailSize.DEFAULT);
	}

	public String getVideoTitle()
	{
		return mVideoTitle;
	}

	public String getVideoID()
	{
		return mVideoID;
	}

	public String getVideoURL()
	{
		return mVideoURL;
	}

	/**
	 * Returns the constant name, e.g. "HIGH", not the thumbnail file name.
	 */
	public String getVideoThumbnailSize()
	{
		return mVideoThumbnailSize.toString();
	}

	public VideoThumbnailSize[] getAvailableVideoThumbnailSizes()
	{
		return VideoThumbnailSize.values();
	}

	public void setPlaceholder(String placeholder)
	{
		mPlaceholder = placeholder;
	}
	
	public String getPlaceholder()
	{
		return mPlaceholder;
	}

	/**
	 * Returns the live vector, which initForDialog resizes in place.
	 */
	public Collection<HTMLSelectOption> getAvailablePlaceholders()
	{
		return mAvailablePlaceholders;
	}

	public void setImageContentType(String imageContentType)
	{
		mImageContentType = imageContentType;
	}

	public void setImageFileName(String imageFileName)
	{
		mImageFileName = imageFileName;
	}

	public String getImageType_String()
	{
		return mImageType.toString();
	}
	/**
	 * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
	 * for null.
	 */
	public void setImageType_String(String imageType)
	{
		mImageType = ImageType.valueOf(imageType);
	}
	public ImageType getImageType()
	{
		return mImageType;
	}

	public String getImageSrcUrl()
	{
		return mImageSrcUrl;
	}

	/**
	 * 0 when no width was determined; 100 when an external image could not be fetched.
	 */
	public int getImageWidth()
	{
		return mImageWidth;
	}
	/**
	 * The parameter shadows the field, so the assignment needs this.
	 */
	public void setImageSrcUrl(String mImageSrcUrl)
	{
		this.mImageSrcUrl = mImageSrcUrl;
	}
}
