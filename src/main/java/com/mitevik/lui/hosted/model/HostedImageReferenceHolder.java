/*
 * Lets objects that hold hosted image references report whether an image file is referenced and
 * rewrite image preview URLs into placeholders. VectorBase passes both operations on to a list of
 * holders, while StringBase applies them to one StringBuilder. The default string method copies
 * its input into a fresh builder, so the given string itself stays unchanged.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.util.Hashtable;
import java.util.Vector;

public interface HostedImageReferenceHolder {

    public boolean isImageReferenced(String filename, String previewFilename);


    public void replaceImagePreviewUrlsWithPlaceholders(String imageUrlPrefix, Hashtable<String, PersistentLargeObject> imageRegistry, HostedImageServlet.ImageType imageType, String containerSeqNo);

    /**
     * Returns the builder's content after the servlet call, so any rewrite that call makes to the
     * builder appears in the result.
     */
    public default String getWithPreviewURLsReplacedWithPlaceholders(String toReplace, String imageUrlPrefix, Hashtable<String, PersistentLargeObject> registry, HostedImageServlet.ImageType imageType, String containerSeqNo) {
        StringBuilder result = new StringBuilder(toReplace);
        HostedImageServlet.replaceImagePreviewUrlsWithPlaceholders(result, imageUrlPrefix, registry, imageType, containerSeqNo);
        return result.toString();
    }

    public static class VectorBase implements HostedImageReferenceHolder {
        private Vector<HostedImageReferenceHolder> mReferenceHolders = new Vector<>();

        /**
         * Null holders are dropped here, so the loops below never meet a null element; duplicates
         * are kept and visited twice.
         */
        public void add(@Nullable HostedImageReferenceHolder referenceHolder) {
            if (referenceHolder != null) {
                mReferenceHolders.add(referenceHolder);
            }
        }

        @Override
        public boolean isImageReferenced(String filename, String previewFilename) {
            // Stops at the first holder that reports a reference; with no holders added the result
            // is false.
            for (HostedImageReferenceHolder referenceHolder : mReferenceHolders) {
                if (referenceHolder.isImageReferenced(filename, previewFilename)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void replaceImagePreviewUrlsWithPlaceholders(String imageUrlPrefix, Hashtable<String, PersistentLargeObject> imageRegistry, HostedImageServlet.ImageType imageType, String containerSeqNo) {
            for (HostedImageReferenceHolder referenceHolder : mReferenceHolders) {
                referenceHolder.replaceImagePreviewUrlsWithPlaceholders(imageUrlPrefix, imageRegistry, imageType, containerSeqNo);
            }
        }
    }

    public static class StringBase implements HostedImageReferenceHolder {
        private StringBuilder mSource;

        /**
         * Keeps the caller's builder, not a copy, so rewrites made through this holder show up in
         * that builder.
         */
        public StringBase(StringBuilder source) {
            mSource = source;
        }

        @Override
        public boolean isImageReferenced(String filename, String previewFilename) {
            // A null filename skips that search and only the preview name is looked for; e.g.
            // source "x img_p.png", filename null, preview "img_p.png" gives indexOf 2, so true.
            return (filename != null && mSource.indexOf(filename) > -1) || mSource.indexOf(previewFilename) > -1;
        }

        @Override
        public void replaceImagePreviewUrlsWithPlaceholders(String imageUrlPrefix, Hashtable<String, PersistentLargeObject> imageRegistry, HostedImageServlet.ImageType imageType, String containerSeqNo) {
            HostedImageServlet.replaceImagePreviewUrlsWithPlaceholders(mSource, imageUrlPrefix, imageRegistry, imageType, containerSeqNo);
        }
    }
}
