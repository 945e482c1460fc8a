/*
 * Conditional block that writes its inner body only when the profile field currently being
 * repeated has a description. defineReplacement resolves the enclosed content into mBody. It
 * returns the base replacement's content paired with the placeholders found in that body. At
 * render time, writeContent reads the render phase from the repeat info in the page context, tests
 * the description of the matching field or control, and hands mBody to the block tag for output.
 * writeContent uses mBody, so defineReplacement has to run on the same instance first.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ProfileFieldDescriptionPresentConditionPlaceholder extends ProfileEditFieldPlaceholderBase
{
	/**
	 * Resolved inner content; defineReplacement sets it, and writeContent writes it when the
	 * description test passes.
	 */
	private BlockContentBase mBody;

	protected ProfileFieldDescriptionPresentConditionPlaceholder( String name, String descriptionKey, boolean controlPreviewRequest, BlockTagBase blockTag )
	{
		super( name, true, false, descriptionKey, controlPreviewRequest, blockTag );
	}

	@Override
	protected BlockContent defineReplacement( ParsedAttributesBase attrs, PageBlockContentResolverBase contentResolver, PlaceholderBase placeholder, String content, boolean isUserPlaceholder, PlaceholderContainerTag placeholderTag, ListContainer cont, CustomizationInfoProvider custInfo, HttpServletRequest req, boolean isCustomizerRole, CustomizationId custId ) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException
	{
		try
		{
			// The given placeholder is passed as the parent when present; otherwise this instance
			// is used, so the body is always resolved with a parent.
			mBody = contentResolver.doReplacements( content, cont, isUserPlaceholder, placeholder != null ? placeholder : this, null, custId, placeholderTag, req, false, isCustomizerRole );
		}
		catch (DropInElementCache.DropInReplacementException e)
		{
			// Drop-in errors are not among the declared exceptions, so they are wrapped as an
			// internal server error.
			throw new InternalServerException( "Unexpected drop-in replacement errors", e );
		}

		BlockContentBase block = super.defineReplacement( attrs, contentResolver, placeholder, content, isUserPlaceholder, placeholderTag, cont, custInfo, req, isCustomizerRole, custId );
		// Keeps the base block's content but takes its placeholder list from the resolved body, so
		// the placeholders inside the body are the ones carried with this block.
		return new BlockContent( block.getmContent(), mBody.getmPlaceholders() );
	}

	@Override
	public void writeContent( JspWriter out, PageBlockContentResolverBase contentResolver, ListContainer cont, CustomizationId custId, PageContext pageContext ) throws JspException, IOException, InternalServerException
	{
		RepeatPlaceholderProfileFields.RepeatInfo repeatInfo = getRepeatInfo( pageContext );
		RepeatPlaceholderProfileFields.RenderPhase phase = repeatInfo.getRenderPhase();
		boolean neededWriting;

		// Fake phases carry a precomputed flag instead of a real field or control, so the
		// description check uses that flag directly.
		if ( phase.mFake )
		{
			neededWriting = phase.mFakeHasDescription;
		}
		else
		{
			if ( phase == RepeatPlaceholderProfileFields.RenderPhase.USER_COLUMNS )
			{
				neededWriting = repeatInfo.getUserColumn().getmDescription() != null;
			}
			else if ( phase == RepeatPlaceholderProfileFields.RenderPhase.SUBSCRIPTION_STATUS_CONTROL )
			{
				neededWriting =  repeatInfo.getSubscriptionStatusControlDisplayDetails().mDescription != null;

			}
			else if ( phase == RepeatPlaceholderProfileFields.RenderPhase.SUBSCRIPTION_TYPE_CONTROL )
			{
				neededWriting =  repeatInfo.getSubscriptionTypeControlDisplayDetails().mDescription != null;

			}
			else if ( phase == RepeatPlaceholderProfileFields.RenderPhase.MAIL_HEADER_STYLE_CONTROL )
			{
				neededWriting =  repeatInfo.getMailHeaderStyleControlDisplayDetails().mDescription != null;

			}
			else if ( phase == RepeatPlaceholderProfileFields.RenderPhase.ACKNOWLEDGE_STYLE_CONTROL )
			{
				neededWriting =  repeatInfo.getAcknowledgeStyleControlDisplayDetails().mDescription != null;

			}
			else if ( phase == RepeatPlaceholderProfileFields.RenderPhase.CONCEAL_CONTROL )
			{
				neededWriting =  repeatInfo.getConcealControlDisplayDetails().mDescription != null;

			}
			else
			{
				// Any other real phase falls through to the topics control details.
				neededWriting =  repeatInfo.getTopicsControlDisplayDetails().mDescription != null;
			}
		}

		// When the description is absent, nothing is written, not even an empty body.
		if ( neededWriting )
		{
			mBlockTag.writeContent( contentResolver, mBody, cont, custId, pageContext );
		}
	}
}
