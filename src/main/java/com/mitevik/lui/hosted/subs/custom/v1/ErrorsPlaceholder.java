package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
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

/**
 * A class for substitution of &lt;errors&gt; tag inside mailing template.
 *
 */
public class ErrorsPlaceholder
    extends CustomPlaceholderBase
{
	/**
	 * Name used for this placeholder.
	 */
	private static final String NAME = "errors";

	/**
	 * Captured once when the class loads, so later changes to the JVM default locale are not
	 * reflected.
	 */
	final public static Locale DEFAULT_LOCALE = Locale.getDefault();


	/**
	 * Argument ctor.
    */
    public ErrorsPlaceholder(
    	final String aName,
        final boolean aPlaceholderRequired,
        final String aDescriptionKey,
        final boolean aDraft,
        final BlockTagBase aBlockTag
    )
    {
        // Not an empty tag; whether it is required comes from the caller.
        super(
            aName,
            false, // not an empty tag,
            aPlaceholderRequired,
            aDescriptionKey,
            aDraft,
            aBlockTag
        );
    }

    @Override
    protected BlockContentBase defineReplacement(
		final ParsedAttributesBase aPageTag,
		final PageBlockContentResolverBase aContentResolver,
		final PlaceholderBase aPlaceholder,
		final String aPageName,
		final boolean aHostedPage,
		final PlaceholderContainerTag aContainerTag,
		final ListContainer aListContainer,
		final CustomizationInfoProvider aCustomizationInfoProvider,
        final HttpServletRequest aRequest,
        final boolean aForMailIssue,
        final CustomizationId aCustomizationId
		) throws
        ZXUnableToReplacePlaceholderException,
        PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException,
        InternalServerException
    {
    	// The replacement is not error text but a block tag named "errors" with the "#errors:"
    	// marker. The actual messages are written when the page renders, through
    	// writeErrorsContent.
    	final String blockTag = BlockTagBase.create("#" + NAME + ":", NAME);
    	return new BlockContent(blockTag);
    }

    /**
     * A helper routine that writes the errors on form into <code>aWriter</code>
     * replacing the substring corresponding to the <code>errors</code> placeholder.
     *
     * @param aWriter - {@link JspWriter} that is obtained from editor's page context.
     * @param aTagName - the name of the tag to write,
     *        can be <code>errors</code> or <code>error[form-control-name]</code>.
     * @param aPageContext - page context.
     *
     * @throws IOException
     */
    static public void writeErrorsContent(
    	final JspWriter aWriter,
    	final String aTagName,
        final PageContext aPageContext) throws IOException
    {
        // The errors are read from request scope under SUBSCRIBER_INPUT_ERRORS_KEY. If no errors
        // were stored, nothing is written.
        final SubscriberInputErrors errors = (SubscriberInputErrors)aPageContext.
        	getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY,
        			PageContext.REQUEST_SCOPE);
    	if(errors != null) {
    		final StringBuffer errorsContent;
    		// Only the exact name "errors" writes the full display text. Any other tag name is
    		// passed unchanged to getFieldMarkerText.
    		if(NAME.equals(aTagName)) {
    			errorsContent = new StringBuffer(errors.getDisplayText());
    		} else {
    			errorsContent = new StringBuffer(errors.getFieldMarkerText(aTagName));
    		}
    		aWriter.write(errorsContent.toString());
    	}
    }
}
