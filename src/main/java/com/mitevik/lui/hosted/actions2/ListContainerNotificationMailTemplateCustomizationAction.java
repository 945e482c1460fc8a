/*
 * Runs the Struts2 action that edits a list container's notification mail template.
 * getFromModelOrDefault builds an edit buffer from the stored template or from a system default,
 * together with the container's fonts, colors and base font. The show and save handlers switch
 * between the HTML part and the plain-text part. applyToModel calls validateSources on the shown
 * part and writes the buffer into the member-area customization only when no errors come back.
 * storeChanges then persists the container, and all steps share the inherited mSettings,
 * mContainer, mCurrentUser and mRequest.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedObjectMailData;
import com.mitevik.lui.hosted.model.NotificationMailMergeKey;
import com.mitevik.lui.hosted.model.NotificationMailPlaceholderValues;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.NotificationMailTemplate;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PageTag;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.ZFontInfo;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListContainerNotificationMailTemplateCustomizationAction extends CustomizationActionBase implements
                                                                                                      ListContainerNotificationMailCustomizationActionBase
{
	@Override
	public CustomizationSettings.SelectedObjectType getSelectedObjectType()
	{
		return CustomizationSettings.SelectedObjectType.MAIL_TEMPLATE;
	}
	
	public String saveHTMLAndShowPlainTextEditor()
	{
		// Both Ajax handlers call the same toggle helper and differ only in the boolean they pass;
		// each requires a logged-in session.
		return executeAjax(result -> toggleMailPartTabsDuringEdit(true, mSettings, result), Struts2Action.SessionMode.REQUIRE_LOGIN);
	}
	
	public String saveTextAndShowHTMLEditor()
	{
		return executeAjax(result -> toggleMailPartTabsDuringEdit(false, mSettings, result), Struts2Action.SessionMode.REQUIRE_LOGIN);
	}
	
	public String showHTMLPart()
	{
		return execute(() -> selectMailPart(false));
	}
	
	public String showPlainTextPart()
	{
		return execute(() -> selectMailPart(true));
	}
	
	private String selectMailPart(boolean pPlainText)
	{
		mSettings.setPlainTextPartShown(pPlainText);
		
		// While the compare view is open the "compare" result is kept, so choosing a part does not
		// leave the comparison.
		return mSettings.isShowingCompareView()
		        ? "compare"
		        : getResult();
	}
	
	@Override
	public void handleDeleteDraft()
	{
		// Only the EDIT version of the template is removed; other versions stay in the
		// customization.
		mContainer.getmMemberAreaCustomization().removeMailTemplate(CustomizationVersion.EDIT);
	}
	
	@Override
	public CustomizationEditBufferNotificationMail getFromModelOrDefault(
	        ListContainer pContainer, HostedListBase pPage,
	        CustomizationVersion pVersion, HttpServletRequest pRequest, boolean pDraftDefault)
	        throws InternalServerException, InvalidUsageException
	{
		MemberAreaLayoutCustomization customization = pContainer.getmMemberAreaCustomization();
		
		NotificationMailTemplate template;
		
		// An explicit draft-default request, or a container without any customization, takes the
		// default from the session's container via the method below rather than from pContainer.
		if (pDraftDefault || customization == null)
		{
			template = getSystemDefaultNotificationMailTemplate(pRequest, pDraftDefault);
		}
		else
		{
			NotificationMailTemplate stored = customization.getNotificationMailTemplate(pVersion);
			// The buffer is built from a clone, not from the instance held by the customization.
			if (stored != null)
				template = (NotificationMailTemplate) stored.clone();
			else
				template = pContainer.getSystemDefaultNotificationMailTemplate(
				        PageTag.isDraftDefaultLayoutRequested(pRequest), pRequest);
		}
		
		FontList fonts = FontList.get(mCurrentUser);
		// addAllNotPresent returns the merged list, so the result must be reassigned; the user's
		// fonts are extended with the web fonts the container's mails use in this version.
		fonts = fonts.addAllNotPresent(pContainer.getNotificationMailsWebFonts(pVersion));
		
		// Sources and expert mode come from the chosen template, while colors and base font come
		// from the container for the same version.
		CustomizationEditBufferNotificationMail buffer =
		        new CustomizationEditBufferNotificationMail(
		                "",
		                template.getmHTMLTemplate(),
		                true,
		                template.getmPlainTemplate(),
		                false,
		                pContainer.getNotificationMailsColors(pVersion),
		                pContainer.getNotificationMailsBaseFont(pVersion),
		                fonts,
		                template.isExpertMode(),
		                mSettings.getLogoPreviewURL());
		
		return buffer;
	}
	
	public NotificationMailTemplate getSystemDefaultNotificationMailTemplate(HttpServletRequest pRequest,
	        boolean pDraftDefault)
	        throws InternalServerException
	{
		HttpSession session = pRequest.getSession();
		// Expects the session to hold a ListContainer under SESSION_KEY.
		ListContainer parent = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
		
		// The draft default is used when the caller asks for it or when the request asks for it.
		return parent.getSystemDefaultNotificationMailTemplate(
		        pDraftDefault || PageTag.isDraftDefaultLayoutRequested(pRequest), pRequest);
	}
	
	@Override
	public CustomizableLayoutPartWithDefaultBody getSystemDefaultLayout(HttpServletRequest pRequest,
	        CustomizationVersion pVersion, boolean pDraftDefault)
	        throws InternalServerException
	{
		// Only the request's draft-default flag decides which default is returned here.
		return mSettings.getListContainer().getSystemDefaultNotificationMailTemplate(
		        PageTag.isDraftDefaultLayoutRequested(pRequest), pRequest);
	}
	
	@Override
	protected ActionErrors applyToModel(MemberAreaLayoutCustomization pCustomization)
	        throws InternalServerException
	{
		HttpSession session = mRequest.getSession();
		
		ActionErrors errors = validateSources();
		// Stores only when validation found nothing; the errors are returned to the caller in both
		// cases.
		if (errors == null || errors.empty())
		{
			NotificationMailTemplate newTemplate = (NotificationMailTemplate) getEditBufferInModelFormat();
			CustomizationEditBufferNotificationMail editBuffer =
			        (CustomizationEditBufferNotificationMail) mSettings.getEditBuffer();
			
			// The stored simple-mode flag is the inverse of the buffer's expert mode.
			newTemplate.setSimpleMode(!editBuffer.isExpertMode());
			
			ZFontInfo baseFont = editBuffer.getBaseFont();
			
			// Only web fonts in use in the HTML source, judged against the base font family, are
			// stored with the template.
			pCustomization.setNotificationMailTemplate(newTemplate, baseFont, editBuffer.getFonts().getWebFontsInUse(
			        editBuffer.getHTMLSource().getFullSource(), baseFont.mFamily), editBuffer.getColors());
			
			LUIMain.sLogger.logSessionActivity(session, "Storing new edit version",
			        mContainer, newTemplate);
		}
		
		return errors;
	}
	
	@Override
	protected ActionErrors validateSources()
	        throws InternalServerException
	{
		ActionErrors errors = new ActionErrors();
		
		try
		{
			CustomizationEditBufferNotificationMail editBuffer =
			        (CustomizationEditBufferNotificationMail) mSettings.getEditBuffer();
			
			// The body placeholder may appear only once in the shown part.
			
			String source = !mSettings.isPlainTextPartShown()
			        ? editBuffer.getHTMLSource().getFullSource()
			        : editBuffer.getPlainTextSource();
			
			// The second search starts just past the first hit. For a source with
			// "{{maestro:body}}" at 0 and again at 19, it searches from 16, finds 19, and reports
			// an error whose argument is substring(2, 14), that is "maestro:body".
			int hitIndex = source.indexOf("{{maestro:body}}");
			if (hitIndex > -1 && source.indexOf("{{maestro:body}}",
			        hitIndex + "{{maestro:body}}".length()) > -1)
				errors.add("errors", new ActionError("hosted/customization.err.duplicateBeginMarker",
				        "{{maestro:body}}".substring(2,
				                "{{maestro:body}}".length() - 2)));
			else
			{
				// Collect the required placeholders that are missing from the shown part.
				
				NotificationMailTemplate.TemplateMode templateMode = NotificationMailTemplate.getTemplateModeFor(
				        mContainer, mSettings.isPlainTextPartShown());
				// Only keys marked mRequired count. The TreeSet keeps the missing names sorted and
				// drops duplicates.
				Iterator<NotificationMailMergeKey> mandatory = NotificationMailTemplate.getMergeKeys(templateMode);
				TreeSet<String> missing = new TreeSet<String>();
				while (mandatory.hasNext())
				{
					NotificationMailMergeKey reqKey = mandatory.next();
					if (reqKey.mRequired &&
					        !source.contains("{{maestro:" + reqKey.mPlaceholder.mName + "}}"))
					{
						missing.add(reqKey.mPlaceholder.mName);
					}
				}
				
				if (!missing.isEmpty())
				{
					// Throwing here routes the missing names through the same catch that turns
					// replacement failures into action errors.
					throw new PageBlockContentResolverBase.PlaceholderReplacementException(null, missing, null, null, null, null);
				}
				
				// A trial replacement with sample values for the template mode; its text is
				// discarded, and only the exceptions it raises matter.
				HostedObjectMailData.getBodyReplacementText(null, source, true, new NotificationMailPlaceholderValues(
				        templateMode),
				        mSettings.isPlainTextPartShown(), mContainer.getDefaultLayoutVersion(true), mContainer, null);
			}
			
		}
		catch (PageBlockContentResolverBase.PlaceholderReplacementException prx)
		{
			// Replaces the error list so that it holds only the messages from the exception.
			errors = new ActionErrors();
			prx.appendActionErrors(errors,
			        PageBlockContentResolverBase.PlaceholderReplacementException.ValidationContext.STANDARD);
		}
		catch (DropInElementCache.DropInReplacementException dx)
		{
			errors = new ActionErrors();
			// A drop-in failure is wrapped as a placeholder exception so that it yields errors in
			// the same form.
			PageBlockContentResolverBase.PlaceholderReplacementException.wrapDropInReplacementException(dx).appendActionErrors(errors,
			        PageBlockContentResolverBase.PlaceholderReplacementException.ValidationContext.STANDARD);
		}
		catch (PageBlockContentResolverBase.InvalidPlaceholderException
                | PageBlockContentResolverBase.UnknownPlaceholderException
                | InvalidRecursiveReplacementException x)
		{
			// These three exceptions do not become user-facing errors; they are rethrown as an
			// Error.
			throw new Error(x);
		}
		
		return errors;
	}
	
	@Override
	protected void storeChanges()
	        throws InternalServerException
	{
		// Clears the changed flag first, then persists the whole container for the current user.
		mSettings.setChanged(false);
		mContainer.store(mCurrentUser);
	}
}
