/*
 * Immutable holder for one tracked link, with its URL, alias, link text, location type and integer
 * URL reference.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lui.model.it019.TrackedLinkLocationType;

/**
 * Holds all known information about a tracked link.
 */
public class ZTrackedLinkInfo {
   public final String mUrl;
   public final String mAlias;
   public final String mLinkText;
   public final TrackedLinkLocationType mLinkLocation;
   public final int mUrlRef;
   
   /**
    * The integer reference is the first argument, and no argument is checked, so nulls are stored
    * as given.
    */
   public ZTrackedLinkInfo(int urlRef, String urlP, String aliasP, String linkTextP, TrackedLinkLocationType linkLocationP) {
      mUrl = urlP;
      mAlias = aliasP;
      mLinkText = linkTextP;
      mLinkLocation = linkLocationP;
      mUrlRef = urlRef;
   }
}
