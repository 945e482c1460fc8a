package com.mitevik.lui.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.HostedImageReferenceHolder;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSessionBindingEvent;

/**
 * Holds the images of one view, keyed by generated id. Every entry owns one transient ref on its
 * PLO. Image placeholders in HTML are resolved to preview URLs built from mBaseURL and mImageType.
 */
public class HostedImagesView
{
    /**
     * Null when no image has been added yet, or after the last entry was released as unneeded.
     */
    private Hashtable<String, PersistentLargeObject> mPLOs;
    private final String mBaseURL;
    private final HostedImageServlet.ImageType mImageType;

    /** Global image index - will ensure that image ids are unique. */
    private static int sImageIndex = 0;

    public HostedImagesView(final String baseURL, final HostedImageServlet.ImageType imageType)
    {
        super();

        mBaseURL = baseURL;
        mImageType = imageType;
    }

    public boolean isEmpty()
    {
        return (mPLOs == null || mPLOs.isEmpty());
    }

    public void clear() throws InternalServerException
    {
        setPLOs(null);
    }

    /** Replaces image placeholders by image urls in the given html code. */
    public String getProcessedSourceAfterGetFromModel(final String source, final String searchstring)
    {
        final StringBuilder sb = new StringBuilder(source);
        postProcessHTMLAfterGetFromModel(sb, searchstring);
        return sb.toString();
    }

    /** Replaces image placeholders by image urls in the given html code. */
    public void postProcessHTMLAfterGetFromModel(final StringBuilder sb, final String searchstring)
    {
        // Nothing is replaced when there are no images or the builder is null or empty.
        if (mPLOs != null && sb != null && sb.length() != 0)
        {
            for (String imageId : mPLOs.keySet())
            {
                final String searchToken = HostedImageServlet.getImageUrlPlaceholder(imageId);
                final PersistentLargeObject plo = mPLOs.get(imageId);
                String filename = HostedImageServlet.getFileNameFromImagePLO(plo);
                final String url = HostedImageServlet.getImageUrlForPreview(mBaseURL, imageId, filename, mImageType, searchstring);

                // replace every occurrence of searchToken by url
                final int searchTokenLen = searchToken.length();
                int index = -1;
                int found;
                // Replaces occurrences of the placeholder until no further match is found from the
                // resume position.
                while ((found = Util.indexIn(sb, searchToken, index + 1)) > -1)
                {
                    sb.replace(found, found + searchTokenLen, url);
                    index = found + searchTokenLen;
                }
            }
        }
    }

    public String getBaseURL()
    {
        return mBaseURL;
    }

    public Hashtable<String, PersistentLargeObject> getPLOs()
    {
        return mPLOs;
    }

    /**
     * Locks refs on the new PLOs before releasing the old ones. A PLO present in both tables
     * therefore never loses its last transient ref in between.
     */
    public void setPLOs(Hashtable<String, PersistentLargeObject> newPlos) throws InternalServerException
    {
        try
        {
            if (newPlos != null)
            {
                for (PersistentLargeObject plo: newPlos.values())
                {
                    plo.lockTransientRef();
                }
            }
            if (mPLOs != null)
            {
                for (PersistentLargeObject plo: mPLOs.values())
                {
                    plo.releaseTransientRef(LUIMain.sLogger);
                }

            }
        }
        catch(ZXObjectStoreException e)
        {
            throw new InternalServerException("Unable to maintain plo refs", e);
        }

        if (newPlos != null)
        {
            // Stored as a copy, so later changes to the caller's table do not affect this view.
            mPLOs = new Hashtable<>();
            mPLOs.putAll(newPlos);
        }
        else
        {
            mPLOs = null;
        }
    }

    /**
     * Generates an id for this image.
     */
    private static synchronized String generateImageId()
    {
        // The counter is static and the method synchronized, so two ids made in the same
        // millisecond still differ. For example, millis 255 and index 10 give "ff" + "a" = "ffa".
        return Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(sImageIndex++);
    }



    /**
     * Adds an image to this beans image collection.
     *
     * @param plo an image
     * @return the ID of the given image (of an identical image, if one has been stored earlier)
     * @throws IOException if something goes wrong
     */
    @NotNull
    public String getIdForImage(PersistentLargeObject plo) throws IOException, ZXObjectStoreException
    {
        // An image with the same data as a stored one reuses that id. No second entry or ref is
        // created for it.
        String id = getIdForImageIfFound(plo);
        if (id == null)
        {
            id = generateImageId();
            addImage(id, plo);
        }
        return id;
    }

    /**
     * Checks if the given <code>plo</code> has the same data as an
     * entry in this beans plo collection.
     */
    private String getIdForImageIfFound(PersistentLargeObject plo) throws IOException, ZXObjectStoreException
    {
        if (mPLOs != null)
        {
            for (Map.Entry<String, PersistentLargeObject> e: mPLOs.entrySet())
            {
                // Linear scan comparing data, so the cost grows with the number of stored images.
                if (plo.hasSameData(e.getValue()))
                {
                    return e.getKey();  // found
                }
            }
        }
        return null;    // not found
    }

    /**
     * Adds a plo / id pair to the beans image collection for later retrieval via
     * <code>HostedImageServlet</code>.
     */
    private void addImage(String id, PersistentLargeObject plo) throws ZXObjectStoreException
    {
        // This ref is owned by the map entry. It is released by releaseTransientRefs or when the
        // entry is dropped as unneeded.
        plo.lockTransientRef();

        if (mPLOs == null)
        {
            mPLOs = new Hashtable<String, PersistentLargeObject>();
        }

        mPLOs.put(id, plo);
    }

    /**
     * Runs when the view is removed from the HTTP session.
     */
    public void valueUnbound(HttpSessionBindingEvent event)
    {
        // during a user switch the plos stay referenced
        if(LoginAction.isUserSwitchActive(event.getSession()))
        {
            return;
        }

        releaseTransientRefs();
    }

    public void releaseTransientRefs()
    {
        // Releases happen under the gatekeeper, as in releaseRefsToUnnecessaryImagePLOs. Errors
        // are only logged, because this also runs from session unbinding.
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
        {
            if (isEmpty())
            {
                return;
            }

            try
            {
                for (PersistentLargeObject plo: mPLOs.values())
                {
                    plo.releaseTransientRef(LUIMain.sLogger);
                }
            }
            catch(ZXObjectStoreException e)
            {
                LUIMain.sLogger.logAndNotify("Error releasing mail binary PLO-reference in bean: " + Util.getStackTrace(e));
            }
        }
    }

    /**
     * Drops entries whose image is no longer referenced by the model. An emptied map is reset to
     * null so the null checks treat it as "no images".
     */
    public void releaseTransientRefsToUnnecessaryImagePLOs(@NotNull HostedImageReferenceHolder model, String searchstring) throws InternalServerException
    {
        if (mPLOs != null)
        {
            // get rid of plos which are no longer needed
            releaseRefsToUnnecessaryImagePLOs(mPLOs, true, model, mBaseURL, mImageType, searchstring);
            if (mPLOs.isEmpty())
            {
                mPLOs = null;
            }
        }
    }

    /**
     * Goes through all images in the given image map and releases image reference that are not contained in the given model.
     *
     * @param plos the image map
     * @param transients true: releases transient ref, false: releases persistent ref
     * @param model The model bean
     * @throws InternalServerException if releasing references fails
     */
    public static void releaseRefsToUnnecessaryImagePLOs(Hashtable<String, PersistentLargeObject> plos, boolean transients, @NotNull HostedImageReferenceHolder model, String baseURL, HostedImageServlet.ImageType imageType, String searchstring) throws InternalServerException
    {
        if (plos == null)
        {
            return;
        }

        // go through images and see if the model still has these images in
        // its html

        final Vector<String> obsoleteImages = new Vector<String>();
        for (String id: plos.keySet())
        {
            PersistentLargeObject plo = plos.get(id);
            final String fileName = HostedImageServlet.getFileNameFromImagePLO(plo);
            // check for the fully qualified preview url and the placeholder
            String searchString = searchstring == null ? null : HostedImageServlet.getImageUrlForPreview(baseURL, id, fileName, imageType, searchstring);
            String placeholderSrc = HostedImageServlet.getImageUrlPlaceholder(id);
            boolean referenced = model.isImageReferenced(searchString, placeholderSrc);
            if (!referenced)
            {
                obsoleteImages.add(id);
            }
        }

        // The first failing release throws and ends the loop. Obsolete ids not yet handled stay in
        // the map with their refs.
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
        {
            // finally remove every obsolete image
            for (String id: obsoleteImages)
            {
                PersistentLargeObject plo = plos.get(id);
                if (plo != null)
                {
                    if (transients)
                    {
                        try
                        {
                            plo.releaseTransientRef(LUIMain.sLogger);
                        }
                        catch(ZXObjectStoreException zose)
                        {
                            throw new InternalServerException("Unable to release transient ref when preparing for apply to model", zose);
                        }
                    }
                    else
                    {
                        try
                        {
                            plo.releasePersistentRef(LUIMain.sLogger);
                        }
                        catch(ZXObjectStoreException zose)
                        {
                            throw new InternalServerException("Unable to release transient ref when preparing for apply to model", zose);
                        }
                    }
                    // An entry is removed only after its ref was released, so the map and the refs
                    // stay in step.
                    plos.remove(id);
                }
            }
        }
    }

    /**
     * Replaces URLs refering to images by img placeholder tags.
     */
    public void replaceImagePreviewUrlsWithPlaceholders(@NotNull HostedImageReferenceHolder model, String searchstring)
    {
        model.replaceImagePreviewUrlsWithPlaceholders(mBaseURL, mPLOs, mImageType, searchstring);
    }

    /**
     * Returns null for an unknown id or when no images are stored.
     */
    public PersistentLargeObject getPLO(String imageIdentifier)
    {
        if (mPLOs == null)
        {
            return null;
        }

        return mPLOs.get(imageIdentifier);
    }

    /**
     * Model entries overwrite entries with the same id. As in addImage, a transient ref is locked
     * for each model entry that this view does not hold yet, so that every entry owns one.
     */
    public void mergeImagesWithModel(MemberAreaLayoutCustomization model) throws InternalServerException
    {
        final Hashtable<String, PersistentLargeObject> modelPLOs = model.getmImages();
        if (modelPLOs != null)
        {
            try
            {
                for (Map.Entry<String, PersistentLargeObject> e: modelPLOs.entrySet())
                {
                    if (mPLOs == null || mPLOs.get(e.getKey()) != e.getValue())
                    {
                        e.getValue().lockTransientRef();
                    }
                }
            }
            catch(ZXObjectStoreException e)
            {
                throw new InternalServerException("Unable to maintain plo refs", e);
            }
            if (mPLOs != null)
            {
                mPLOs.putAll(modelPLOs);
            }
            else
            {
                // Copied, so later additions do not change the model's table.
                mPLOs = new Hashtable<>(modelPLOs);
            }
        }
    }
}
