/*
 * Struts actions that load an image's bytes, content type and file name into fields the getters
 * expose. One looks up the current user's sharing icon for a social media application. The other
 * looks up a replaced drop-in binary in the HTML content of the session's mail job. Both return
 * success even when nothing is found, leaving the fields unset.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ImageAction
	extends LUIStruts2ActionBase {

	public final static String IMAGE_ID_PARAM = "imageId";

	/** The data of the image */
	private byte[] mImageData;
	/** The content type of the image */
	private String mImageContentType;
	/** The file name of the image */
	private String mImageFileName;

	public String getImageContentType() throws IOException {
		return mImageContentType;
	}
	public String getImageFileName() {
		return mImageFileName;
	}
	/**
	 * Never returns null: with no image loaded the stream is empty.
	 */
	public InputStream getImageInputStream() throws IOException {
		if (mImageData == null) {
			return new ByteArrayInputStream(new byte[0]);
		} else {
			return new ByteArrayInputStream(mImageData);
		}
	}

	public String socialMediaApplicationIcon() {

		return execute ( () -> {
			String id = mRequest.getParameter(IMAGE_ID_PARAM);
			// A missing parameter falls back to the email application; a non-numeric value makes
			// parseInt throw.
			int appId = id != null ? Integer.parseInt(id) : SocialMediaApplicationType.EMAIL.mRef;
			SocialMediaSharingApplicationSettings settings = LUIMain.getSocialMediaSettingsCache().getEntry(mCurrentUser).getSettingsBySharingApplicationRef(appId);
			SocialSharingIcon icon = settings == null ? null : settings.getIcon();
			if (icon != null) {
				mImageData = icon.getIconData();
				mImageContentType = icon.getIconContentType();
				// The name is built from the settings' unique id plus a png extension, whatever
				// the icon's content type.
				mImageFileName = settings.getUniqueID()+".png";
			}
			return "success";
		});
	}

  /**
   * Returns the HTML drop-in binary referenced by the id given in the image id parameter.
   *
   * @return should always be "success"
   */
  public String htmlContentReplacedDropInBinary() {

    return execute (() -> {
      // Get the drop-in id from the request
      String dropInId = mRequest.getParameter(IMAGE_ID_PARAM);

      // Any empty step (no job, non-HTML content, no drop-in table, unknown id) leaves the image
      // unset.
      MailJob mailJob = (MailJob)mSession.getAttribute(MailJob.SESSION_KEY);
      if (mailJob != null) {
        Content content = mailJob.getmContent();
        if (content instanceof HTMLContent) {
          HTMLContent htmlContent = (HTMLContent)content;
          Hashtable <String, HTMLBinary> htmlDropIn = htmlContent.getmHTMLBinariesForReplacedDropIns();
          if ( htmlDropIn != null ) {
            HTMLBinary hb = htmlDropIn.get(dropInId);
            if (hb != null) {
              mImageContentType = hb.getmContentType();
              mImageData= hb.getmData();
              mImageFileName = hb.getmFilename();
            }
          }
        }
      }
      return "success";
    });
  }
}
