package com.mitevik.lui.hosted.subs.res;

import com.mitevik.lib.util.ExPropertyResourceBundle;

/**
 * Resource bundle of the subscriber pages, read from the res_toc.properties of the "default"
 * folder next to this class. Bundles for custom languages extend RefreshableSubsResources.
 */
public class SubsResources extends ExPropertyResourceBundle {
}
