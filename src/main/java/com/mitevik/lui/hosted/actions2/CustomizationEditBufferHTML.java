package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.HostedImagesView;

/**
 * HTML source content of existing hosted object layout components (other than singular fields) to be edited on page (POJO object)...
 * This class manages the splitting of an injected HTML source into text portions - body, raw element prefix / suffix -
 * and the composition of the pieces back into a single HTML document for storage.
 */
public class CustomizationEditBufferHTML extends CustomizationEditBufferBase
{
    @NotNull
    protected HtmlSource mHTMLSource;

    // whether the HTML preview tab is the active tab...
    private boolean mPreviewTabActive;

    public CustomizationEditBufferHTML(
        @NotNull String pBody)
    {
        this(pBody,
            false,// source is not split into prefix/body/suffix
            null, // no logo preview URL
            false);// no expert mode
    }

    public CustomizationEditBufferHTML(
        @NotNull String pBody,
        boolean pSplitSource,
        String pLogoPreviewURL,
        boolean pExpertMode)
    {
        boolean doSplit = pSplitSource && !pExpertMode; // splitting is disabled in expert mode

        mHTMLSource =
            new HtmlSource(pBody, doSplit, pLogoPreviewURL);
    }

    @Override
    public void postProcessHTMLForHostedImagesAfterGetFromModel(String pSource, HostedImagesView pCidMap)
    {
        mHTMLSource.postProcessHTMLForHostedImagesAfterGetFromModel(pCidMap,pSource);
    }

    @Override
    public boolean isChanged()
    {
        return mHTMLSource.isSourceChanged();
    }

    @Override
    public void setChanged(
        boolean pChanged)
    {
        mHTMLSource.setSourceChanged(pChanged);
    }

    public boolean isPreviewTabActive()
    {
        return mPreviewTabActive;
    }

    public void setPreviewTabActive(
        boolean pPreviewTabActive)
    {
        mPreviewTabActive = pPreviewTabActive;
    }

    @NotNull
    public HtmlSource getHTMLSource()
    {
        return mHTMLSource;
    }

// --- inner classes ---------------------------------------------------------

    /**
     * POJO class to hold the HTML source and present it to the HTML editor.
     * Supports merging/splitting behaviour for existing subcomponents of full-fledged
     * HTML docs.
     */
    public static class HtmlSource
    {
        /**
         * Prefix and suffix stay empty unless the source was split. The logo URL macro is expanded
         * only in the body, never in the prefix or suffix.
         */
        private String mPrefix;
        private String mBody;
        private String mSuffix;

        private boolean mSourceChanged;

        // logo URL shown in place of the logo URL macro while editing
        private String mLogoPreviewURL;

        protected HtmlSource(
            @NotNull String pBody,
            boolean pSplitSource,
            String pLogoPreviewURL)
        {
            // This must be set before the macro expansion at the end of the constructor, which
            // reads this field.
            mLogoPreviewURL = pLogoPreviewURL;

            if(pSplitSource)
            {
                // parts[0], parts[1] and parts[2] are the text before, inside and after the body
                // element.
                String[] parts = Util.splitAtTagBoundaries(pBody, "body");

                mPrefix = parts[0];
                mBody = parts[1];
                mSuffix = parts[2];
            }
            else
            {
                mPrefix = "";
                mSuffix = "";
                mBody = pBody;// no checks...
            }
            // expand logo URL macro for editing:
            if(mLogoPreviewURL != null)
            {
                mBody = getBody("{{maestro:logoURL}}", Util.encodeHTMLString(mLogoPreviewURL));// that's encoded for field content
            }
        }

        /**
         * Takes body, prefix and suffix from the converter and marks the source as changed.
         *
         * @param pConverter converter support (body and prefix/suffix provided by converter)
         */
        protected void convert(
            CustomizationModeConverter pConverter)
        {
            // The buffer is marked changed even if the converted text equals the old text.
            mBody = pConverter.getConvertedBody();
            mPrefix = pConverter.getPrefix();
            mSuffix = pConverter.getSuffix();
            mSourceChanged = true;// invalidate buffer for model-comparison
        }

        public String getBody()
        {
            return mBody;
        }

        public void setBody(
            String pBody)
        {
            // Change is flagged only when the text really differs, so resubmitting an unchanged
            // editor keeps the buffer unchanged.
            if(!Util.areObjectsEqual(mBody, pBody))
            {
                mBody = pBody;
                mSourceChanged = true;
            }
        }

        public String getPrefix()
        {
            return mPrefix;
        }

        public String getSuffix()
        {
            return mSuffix;
        }

        public boolean isSourceChanged()
        {
            return mSourceChanged;
        }

        public void setSourceChanged(
            boolean pSourceChanged)
        {
            mSourceChanged = pSourceChanged;
        }

        public String getFullSource()
        {
            // Only the body is collapsed back to the macro; the prefix and suffix go out as
            // stored.
            return mPrefix + getBodyForModel() + mSuffix;
        }

        /**
         * Processes prefix, body and suffix through the hosted images view, unless it is empty.
         *
         * @param pCidMap hosted images view used for processing
         * @param pSource source passed on to the hosted images view
         */
        public void postProcessHTMLForHostedImagesAfterGetFromModel(HostedImagesView pCidMap, String pSource)
        {
            // An empty view leaves all three parts untouched and does not mark the buffer changed.
            if(pCidMap.isEmpty())
            {
                return;
            }
            mPrefix = pCidMap.getProcessedSourceAfterGetFromModel(mPrefix,pSource);
            mBody = pCidMap.getProcessedSourceAfterGetFromModel(mBody,pSource);
            mSuffix = pCidMap.getProcessedSourceAfterGetFromModel(mSuffix,pSource);
        }

        public String getBodyForModel()
        {
            // Any text equal to the encoded preview URL becomes the macro, including occurrences
            // the user typed in.
            if(mLogoPreviewURL == null)
            {
                return mBody;
            }
            else
            {
                return getBody(Util.encodeHTMLString(mLogoPreviewURL), "{{maestro:logoURL}}");// collapse encoded GUI version back to the macro
            }
        }

        public String getLogoPreviewURL()
        {
            return mLogoPreviewURL;
        }

        /**
         * util body converter
         * @param pExpanded text to be replaced
         * @param pCollapsed replacement
         * @return converted body
         */
        private String getBody(String pExpanded, String pCollapsed)
        {
            return replaceAll(mBody, pExpanded, pCollapsed);
        }

        /**
         * Repeats until no match is left, because a replacement can form a new match. For example,
         * with "ab" replaced by "a", "aabb" becomes "aab" and then "aa".
         */
        private String replaceAll(String pBody, String pExpanded, String pCollapsed)
        {
            // an empty search text would never stop matching
            while(!pExpanded.isEmpty() && pBody.contains(pExpanded))
            {
                pBody =
                    pBody.replace(pExpanded, pCollapsed);
            }

            return pBody;
        }
    }
}
