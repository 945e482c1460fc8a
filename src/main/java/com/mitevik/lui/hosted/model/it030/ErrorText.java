/*
 * Holds one customizable error text string of a layout customization. createFromOld converts the
 * older nested ErrorText by copying base-class data through initFromOld and then copying its text.
 * Cloning, equality and image placeholder rewriting all work on that one string, and the setter is
 * blocked once the object is petrified.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.util.Hashtable;

/**
 *  Error text of a layout customization.
 */
public class ErrorText extends CustomizableLayoutPart {
    
    /** Required by implementation of Serializable. */
    static final long serialVersionUID = -7127808275452322816L;

    //
    // Fields
    //
    
    private @NotNull String mText;

    /**
     *  @param i_text The error text, not null.
     */
    public ErrorText (@NotNull String i_text) {
      mText = i_text;
    }
    
    //
    // Static factory methods.
    //

    /**
     *  Create from old.
     */
    public static Object createFromOld (com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.ErrorText i_old) {
      // The empty string only satisfies the not-null constructor until the old text is copied in
      // after initFromOld.
      ErrorText result = new ErrorText("");
    
      initFromOld(result, i_old);
      result.mText = i_old.getmText();
      
      return result;
    }

    //
    // Public methods    
    //
    
    @Override
    public CustomizableLayoutPart cloneInternal() {
      return new ErrorText(mText);
    }

    @Override
    public boolean isImageReferenced(String i_containerSeqNo, String i_previewUrl) {
      // This is read as (sequence number given and found) or (preview URL found); a null sequence
      // number limits the search to the preview URL.
      return i_containerSeqNo != null && mText.contains(i_containerSeqNo)
          || mText.contains(i_previewUrl);
    }

    @Override
    public void replaceImagePreviewUrlsWithPlaceholders(String i_baseURL, Hashtable<String, PersistentLargeObject> i_images,
        HostedImageServlet.ImageType i_restrictTo, String i_previewURL) {
      // The rewritten text replaces the stored one, so getmText afterwards returns placeholders
      // where preview URLs were.
      mText = getWithPreviewURLsReplacedWithPlaceholders(mText, i_baseURL, i_images, i_restrictTo, i_previewURL);
    }
    
    public String getmText () {  return mText;  }

    public void setmText (String i_val) {
      // A petrified instance rejects text changes with PetrificationException.
      if (ismPetrified()) {
        throw new PetrificationException();
      }
    
      mText = i_val;
    }

    @Override
    public boolean equals (Object i_other) {
      // Equality depends only on the text, compared null-safely.
      return
        (i_other instanceof ErrorText)
        && Util.areObjectsEqual(mText, ((ErrorText)i_other).mText);
    }

}
