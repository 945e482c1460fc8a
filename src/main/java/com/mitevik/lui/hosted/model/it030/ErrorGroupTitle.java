/*
 * Holds an error group title as plain text, a layout part that can be cloned, compared, and have
 * its image preview URLs turned into placeholders. createFromOld converts a deprecated header and
 * footer object by parsing its header as HTML and keeping only the extracted text.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.util.Hashtable;

public class ErrorGroupTitle extends CustomizableLayoutPart {
  /** Required by Serializable implementation. */
  private static final long serialVersionUID = 4272512362172651253L;
  
  private String mTitleText;
  
  public ErrorGroupTitle (String i_titleText) {
    mTitleText = i_titleText;
  }

  public static ErrorGroupTitle createFromOld (ErrorHeaderAndFooter i_obj) {
    // Only the header's text content is kept: tags are dropped and the footer is ignored, so
    // "<b>Errors</b>" becomes "Errors".
    return new ErrorGroupTitle(ContentTransformationUtil.parseHtmlAsJSoup(i_obj.getmHeader()).text());
  }
  
  @Override
  public ErrorGroupTitle cloneInternal() {
    return new ErrorGroupTitle(mTitleText);
  }

  public String getTitleText() {
    return mTitleText;
  }
  
  @Override
  public boolean isImageReferenced(String i_containerSeqNo, String i_previewUrl) {
    // This is read as (sequence number given and found) or (preview URL found).
    return i_containerSeqNo != null && mTitleText.contains(i_containerSeqNo)
        || mTitleText.contains(i_previewUrl);
  }

  @Override
  public void replaceImagePreviewUrlsWithPlaceholders(String i_baseURL, Hashtable<String, PersistentLargeObject> i_images,
      HostedImageServlet.ImageType i_restrictTo, String i_previewURL) {
    // The rewritten text replaces the stored title.
    mTitleText = getWithPreviewURLsReplacedWithPlaceholders(mTitleText, i_baseURL, i_images, i_restrictTo, i_previewURL);
  }

  @Override
  public boolean equals (Object i_other) {
    return (i_other instanceof ErrorGroupTitle) && Util.areObjectsEqual(mTitleText, ((ErrorGroupTitle)i_other).mTitleText);
  }
}
