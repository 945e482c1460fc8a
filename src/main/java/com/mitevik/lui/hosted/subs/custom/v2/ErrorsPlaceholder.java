package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

// This placeholder class is for support of Error Messages
public class ErrorsPlaceholder
extends CustomPlaceholderBase {

    /**
     * Captured once when the class loads; later changes to the JVM default locale are not
     * reflected here.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

	// This placeholder has no attributes. This is the actual name.
    private static final String NAME = "errors";

    public ErrorsPlaceholder(
        String name,
        boolean required,
        String descriptionKey,
        boolean draft,
        BlockTagBase blockTag){
            // Always created as non-attributed; whether it is required comes from the tag.
            super(name, false, required, descriptionKey, draft, blockTag);
        }

    /**
     * The marker always uses the fixed NAME rather than the name this instance was built with, so
     * every instance produces the same marker.
     */
    @Override
    protected BlockContent defineReplacement(
        ParsedAttributesBase parsedAttributes,
        PageBlockContentResolverBase pageBlockContentResolver,
        PlaceholderBase placeholder,
        String attributeWorkflowId,
        boolean forAdminPreview,
        PlaceholderContainerTag tagToReplace,
        ListContainer cl,
        CustomizationInfoProvider userColumnInfo,
        HttpServletRequest request,
        boolean outgoingMessage,
        CustomizationId customizationId)

    throws
        ZXUnableToReplacePlaceholderException,
        PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException,
        InternalServerException{

		// This placeholder gets replaced by a marker which looks like this:
		//
		//   #errors:errors
		//
		// The actual output is generated later by writeErrorsContent, which is
		// passed the name of the placeholder.
        return new BlockContent(
		    BlockTagBase.create(
                "#errors:",
                NAME));
    }

    // This method is not called from this class. It writes the error text
    // for the placeholder with the given name.
    public static void writeErrorsContent(JspWriter out, String fieldName, PageContext pageContext)
    throws IOException{

        // The SubscriberInputErrors object is looked up in request scope.
        SubscriberInputErrors subscriptionErrors = (SubscriberInputErrors)pageContext.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY, PageContext.REQUEST_SCOPE);

        // Nothing is written when request scope holds no input errors object.
        if(subscriptionErrors != null) {
            StringBuffer tempBuffer;

            // Handle the case of the errors placeholder which has no customized name
            if( ErrorsPlaceholder.NAME.equals(fieldName)) {

                // All the error messages are displayed in one block.
                tempBuffer = new StringBuffer(subscriptionErrors.getDisplayText());
            }

            else {
                // Otherwise this is an error placeholder with a customizable
                // name, so only the marker text for that field is written.
                tempBuffer = new StringBuffer(subscriptionErrors.getFieldMarkerText(fieldName));
            }

            // An IOException from the writer propagates to the caller.
            out.write(tempBuffer.toString());
        }
    }

}
