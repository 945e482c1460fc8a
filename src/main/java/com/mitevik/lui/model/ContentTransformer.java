package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.sender.ContentTransformerBase;
import com.mitevik.lui.model.sender.ContentTransformerResultInfo;
import com.mitevik.trk.TrackingReferenceIDs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.Supplier;

/**
 * Base for transformers that restore merge-field drop-ins which URL or HTML encoding of the
 * content has altered.
 */
public abstract class ContentTransformer<T extends ContentTransformerResultInfo> extends ContentTransformerBase<T>
{

	protected final Supplier<Collection<String>> mIllegallyEncodedMergeFieldsSupplier;
	
	protected ContentTransformer(TrackedLinkLocationType pTransformationsFor, TrackingReferenceIDs.BodyType pBodyType, Supplier<Collection<String>> illegallyEncodedMergeFieldsSupplier)
	{
		super(pTransformationsFor, pBodyType);
		mIllegallyEncodedMergeFieldsSupplier = illegallyEncodedMergeFieldsSupplier;
	}

	
    /**
     * <p>For every illegally encoded merge field, replaces the URL-encoded and HTML-encoded forms of
     * its <b>&*URLENCODE(&field;)</b> drop-in and of its <b>&field;</b> drop-in in the given content
     * with the raw drop-in text.
     * 
     * @param pString the content to process
     * @return the content with the drop-ins restored
     */
    @NotNull
    protected String getUnescapedHtml(@NotNull final String pString)
    {
        final StringBuilder sb = new StringBuilder (pString);
        
        // The supplier is queried on every call, so the field list may change between calls; it
        // must not be null here.
        for (final String mergeFieldValue : mIllegallyEncodedMergeFieldsSupplier.get())
        {
        	final String uriEncodedOriginal     = "&*URLENCODE(&" + 
        			                              mergeFieldValue + 
        			                              ";)";
            final String unescapedReplacement = "&" + 
            		                            mergeFieldValue + 
            		                            ";";

        	//unescaped pre-encoded values:
        	Util.replaceStringBuilder(sb, URLEncoder.encode(uriEncodedOriginal, StandardCharsets.UTF_8), uriEncodedOriginal);
        	// The URLENCODE form is restored before the plain form because the encoded plain form
        	// is a substring of it. For field NAME, "%26NAME%3B" sits inside
        	// "%26*URLENCODE%28%26NAME%3B%29". Reversing the order would break the outer match.
        	Util.replaceStringBuilder(sb, Util.encodeHTMLString(uriEncodedOriginal), uriEncodedOriginal);
        	//unescaped values:
        	Util.replaceStringBuilder(sb, URLEncoder.encode(unescapedReplacement, StandardCharsets.UTF_8), unescapedReplacement);
        	Util.replaceStringBuilder(sb, Util.encodeHTMLString(unescapedReplacement), unescapedReplacement);
        }
        
        return sb.toString();
    }

}
