/*
 * Deprecated layout part holding the wrapped header and footer HTML around an error group;
 * ErrorGroupTitle.createFromOld reads its header text. It is built from the older nested class by
 * copying base-class data with initFromOld and then copying the two strings. Image handling is not
 * supported here: isImageReferenced throws and placeholder replacement does nothing.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.util.Hashtable;

@Deprecated
public class ErrorHeaderAndFooter extends CustomizableLayoutPart {
    
    /** Required by implementation of Serializable. */
    static final long serialVersionUID = -4381254156030408910L;

    //
    // Fields
    //
    
    private String /* wrapped */ mHeader;

    private String /* wrapped */ mFooter;

    /**
     *  Constructor to be called by code wishing to create a fresh object.
     */
    public ErrorHeaderAndFooter (String i_header, String i_footer) {
      mHeader = i_header;
      mFooter = i_footer;
    }
    
    //
    // Static factory methods.
    //

    /**
     *  Create from old.
     */
    public static Object createFromOld (com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.ErrorHeaderAndFooter i_old) {
      // The header and footer are set directly through the fields after initFromOld, so the
      // setters' petrification check does not apply here.
      ErrorHeaderAndFooter result = new ErrorHeaderAndFooter(null, null);
    
      initFromOld(result, i_old);
      result.mHeader = i_old.getmHeader();
      result.mFooter = i_old.getmFooter();      
      
      return result;
    }

    //
    // Public methods    
    //
    
    @Override
    public ErrorHeaderAndFooter cloneInternal() {
      return new ErrorHeaderAndFooter(mHeader, mFooter);
    }

    @Override
    public boolean isImageReferenced(String i_containerSeqNo, String i_previewUrl) {
      // Every call throws UnsupportedOperationException, so code that checks parts for image
      // references must not reach this type.
      throw new UnsupportedOperationException();
    }

    @Override
    public void replaceImagePreviewUrlsWithPlaceholders(String i_containerSeqNo,
        Hashtable<String, PersistentLargeObject> i_images, HostedImageServlet.ImageType i_restrictTo, String i_previewURL) {
      // nothing happens here
    }
    
    public String getmHeader () {  return mHeader;  }

    public void setmHeader (String i_val) {
      // A petrified instance rejects header changes with PetrificationException.
      if (ismPetrified()) {
        throw new PetrificationException();
      }
    
      mHeader = i_val;
    }

    public String getmFooter () {  return mFooter;  }

    public void setmFooter (String i_val) {
      // Same petrification rule as for the header.
      if (ismPetrified()) {
        throw new PetrificationException();
      }
    
      mFooter = i_val;
    }
    
    @Override
    public boolean equals (Object i_other) {
      // Both header and footer must match, each compared null-safely.
      return
        (i_other instanceof ErrorHeaderAndFooter)
        && Util.areObjectsEqual(mHeader, ((ErrorHeaderAndFooter)i_other).mHeader)
        && Util.areObjectsEqual(mFooter, ((ErrorHeaderAndFooter)i_other).mFooter);
    }

}
