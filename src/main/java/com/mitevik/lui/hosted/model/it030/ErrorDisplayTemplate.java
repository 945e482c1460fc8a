/*
 * Holds an unwrapped error display template string and turns it into preview HTML for the member
 * area customization screen. getDefault builds an instance from a version-specific JSP. The
 * request-based getHTMLCodeForPreview takes the container's page layout, splits it at the body
 * placeholder, resolves drop-ins in header and footer, and puts the output of the inner
 * getHTMLCodeForPreview between them. The inner variant either formats the real errors of the
 * selected group or, when none remain, cuts the template at its error block delimiters to show a
 * single dummy error under a group title. Cloning, equality and image placeholder rewriting all
 * work on the one template string, and its setter is blocked once the object is petrified.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferErrorGroup;
import com.mitevik.lui.hosted.actions2.CustomizationSettings;
import com.mitevik.lui.hosted.actions2.CustomizedErrorTextBean;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.subs.custom.v1.LogoURLPlaceholder;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverCustomValuesOnly;
import com.mitevik.lui.hosted.subs.model.PageTag;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Encapsulates an error display template or its custom version. Provides methods
 *  to load the default error display template and generate HTML for preview from
 *  a template.
 */
public class ErrorDisplayTemplate
  extends CustomizableLayoutPart
  implements CustomizableLayoutPartWithDefaultBody
{
  /** Required by Serializable implementation */
  private static final long serialVersionUID = -8388107547770553676L;
  
  //
  // Fields
  //
  
  private @NotNull String /* unwrapped */ mTemplate;

  /**
   * The template is stored as given, in its unwrapped form; the string operations below (contains,
   * splitAtDelim, replace) rely on it being non-null, as the annotation requires.
   */
  public ErrorDisplayTemplate (@NotNull /* unwrapped */ String i_template) {
    mTemplate = i_template;
  }
  
  @Override
  public String getDefaultBody() {
    // The template itself serves as the default body, so getDefaultBody and getTemplate return the
    // same string.
    return mTemplate;
  }

  //
  // Static methods
  //

  /**
   *  Returns an instance representing the system-default template.
   */
  public static ErrorDisplayTemplate getDefault (DefaultLayoutVersion i_version, HttpServletRequest i_req) throws InternalServerException {
    // Any version other than V2, including null, falls back to the V1 JSP.
    String jsp = (i_version == DefaultLayoutVersion.V2) ? "/V2/JSP/defaultSubscriberErrorMessageTemplate.jsp"
                                                        : "/V1/JSP/defaultSubscriberErrorMessageTemplate.jsp";
    
    // The JSP is rendered against the current request and the list context, and its output text
    // becomes the template.
    return new ErrorDisplayTemplate(
        NetUtil.getResultFromJSP(
            jsp, null, IconTag.SVGWriter.SPRITE, null, i_req, LUIMain.getListContext()));
  }

  //
  // Public methods    
  //
  
  @Override
  public CustomizableLayoutPart cloneInternal() {
    // Only the template string is passed to the new instance, through the constructor.
    return new ErrorDisplayTemplate(mTemplate);
  }

  @Override
  public boolean isImageReferenced(String i_containerSeqNo, String i_previewUrl) {
    // Because && binds tighter than ||, this reads as (sequence number given and found) or
    // (preview URL found); with a null container sequence number only the preview URL is searched
    // for.
    return i_containerSeqNo != null && mTemplate.contains(i_containerSeqNo)
        || mTemplate.contains(i_previewUrl);
  }

  @Override
  public void replaceImagePreviewUrlsWithPlaceholders(String i_baseURL, Hashtable<String, PersistentLargeObject> i_images,
      HostedImageServlet.ImageType i_restrictTo, String i_previewURL) {
    // The helper returns the rewritten text, which replaces the stored template, so later
    // getTemplate calls see placeholders where preview URLs were.
    mTemplate = getWithPreviewURLsReplacedWithPlaceholders(mTemplate, i_baseURL, i_images, i_restrictTo, i_previewURL);
  }

  /**
   * Return the <i>unwrapped</i> template.
   */
  public @NotNull synchronized /* unwrapped */ String getTemplate() {
    // Synchronized on the instance, the same monitor as setTemplate.
    return mTemplate;
  }

  /**
   * Set the <i>unwrapped</i> template.
   */
  public synchronized void setTemplate(@NotNull /* unwrapped */ String i_template) {
    // A petrified instance is read-only, so changing its template raises PetrificationException
    // and leaves the old value in place.
    if (ismPetrified()) {
      throw new PetrificationException();
    }

    mTemplate = i_template;
  }

  /**
   *  Returns the code to display an error template in the member area preview.
   *  
   *  @param i_container              The container, and thus the customization, being previewed.
   *  @param i_errorGroup             Submission error group to display errors from. Can be null,
   *                                  in which case a dummy error is shown.
   *  @param i_selectedVersion        The version of the member area to preview.
   *  @param i_otherVersion           The version of the member area to compare with the previewed one.
   *  @param i_drawAttention          If set, only error types having a customized text are shown.
   *  @param i_bundle                 Resource bundle with texts needed for the error display, including
   *                                  the dummy error message.
   *  @param i_nf                     Number format with which to format the error display text.
   *  @throws Util.MissingOrMisplacedDelimitersException
   *                                  Thrown if the page layout template lacks the {{maestro:body}}
   *                                  placeholder, or if it contains this placeholder more than once.
   *  @throws InternalServerException If the drop-in replacement fails.
   */
  public String getHTMLCodeForPreview (
      HttpServletRequest i_request, HttpServletResponse i_response,
      ListContainer i_container,
      SubscriberInputErrorGroup i_errorGroup,
      CustomizationVersion i_selectedVersion,
      CustomizationVersion i_otherVersion,
      CustomizationVersion i_computedVersion,
      boolean i_drawAttention,
      ResourceBundle i_bundle,
      NumberFormat i_nf)
    throws Util.MissingOrMisplacedDelimitersException, InternalServerException
  {
    // This bundle is later passed to the inner method as the source of default group titles.
    ExPropertyResourceBundle b = HostedUtil.getSubscriberPageBundle(i_container);
    MemberAreaLayoutCustomization commonLayout = i_container.getmMemberAreaCustomization();
    // Without a member-area customization there is no custom layout, so l stays null and the
    // system default below is used.
    PageLayout l = commonLayout == null
        ? null
        : commonLayout.getTemplate(TemplateKey.CONTAINER_TEMPLATE, i_computedVersion);
    // The draft flag selects both the default layout version and the content resolver, so the
    // fallback template and the header and footer replacements come from the same draft or
    // non-draft set.
    boolean draftDefaultLayoutRequested = PageTag.isDraftDefaultLayoutRequested(i_request);
    
    // Fallback when no customized container template exists for the computed version.
    if (l == null) {
      l = new PageLayout(i_container.getSystemDefaultTemplate(
          i_container.getDefaultLayoutVersion(draftDefaultLayoutRequested),
          i_request));
    }
    
    // Index 0 is the text before the body placeholder and index 1 the text after it; for example
    // "<p>A[body]B</p>" gives "<p>A" and "B</p>".
    String firstAndLastParts[] = Util.splitAtDelim(l.getmInnerBody(), "{{maestro:body}}");
    
    // Strip enclosing <p>s from both header and footer so that surrounding paragraphs are not wrongly joined.
    
    firstAndLastParts[0] = TemplatePart.HEADER.stripEnclosingParagraphTag(firstAndLastParts[0]);
    // The footer is stripped with FOOTER rules, just as the header above uses HEADER rules.
    firstAndLastParts[1] = TemplatePart.FOOTER.stripEnclosingParagraphTag(firstAndLastParts[1]);
    
    StringBuilder html = new StringBuilder();
    
    // The resolver is chosen with the same draft flag as the default layout.
    PageBlockContentResolverBase replacer =
      i_container.getPageBlockContentResolver(draftDefaultLayoutRequested);

    try {
      // Header and footer go through this resolver separately, before assembly, so the error HTML
      // inserted between them is not processed by it; the inner method resolves that part with its
      // own resolver.
      firstAndLastParts[0] = replacer.doReplacements(firstAndLastParts[0], i_container, false, null, null, null, null, i_request, true, false).getmContent();
      firstAndLastParts[1] = replacer.doReplacements(firstAndLastParts[1], i_container, false, null, null, null, null, i_request, true, false).getmContent();
      html.append(firstAndLastParts[0]);

      // The session settings decide whether an edit buffer is used: only when the selected object
      // is an error group is its buffer passed on, otherwise editBufferGroup stays null and the
      // stored layout texts apply.
      CustomizationSettings customizationSettings = (CustomizationSettings)i_request.getSession().getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY);
      CustomizationEditBufferErrorGroup editBufferGroup = null;
      if (customizationSettings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.ERROR_GROUP) {
        editBufferGroup = (CustomizationEditBufferErrorGroup)customizationSettings.getEditBuffer();
      }
      
      // The IGNORE_CUSTOMIZATION parameter only has to be present; any value, even an empty one,
      // sets the flag that suppresses edit buffer content.
      html.append(getHTMLCodeForPreview(i_container, i_errorGroup, i_selectedVersion, i_otherVersion, i_drawAttention, i_bundle, i_nf, b, commonLayout, i_request.getParameter(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION) != null, editBufferGroup, i_request));
      html.append(firstAndLastParts[1]);
      // Simple system drop-ins between {{ and }} are replaced once over the assembled page,
      // covering header, error block and footer together.
      SysDropInBaseSimple.replaceSimpleSystemDropIns(html, "{{", "}}", null, i_container.getmOwner(), null, SysDropInBaseSimple.LAYOUT_CUSTOMIZATION, "dummy", SysDropInReplacer.ContentPart.MAIN_BODY, true);
    } catch (DropInElementCache.DropInReplacementException | PageBlockContentResolverBase.InvalidPlaceholderException | PageBlockContentResolverBase.PlaceholderReplacementException | InvalidRecursiveReplacementException | AttributeValidationException exc) {
      // Every checked replacement exception from the steps above is wrapped in a single
      // InternalServerException.
      throw new InternalServerException("Unexpected drop-in replacement errors", exc);
    }
    
    // Image placeholders are turned back into viewable URLs only when a customization exists; the
    // URLs carry the encoded cache scope, the container sequence number and the session's
    // customization ticket.
    if (commonLayout != null) {
      commonLayout.prepareHTMLWithImagePlaceholdersForView(
          HostedImageServlet.getPreviewBaseUrl(i_container.getmOwner(), i_response),
          html, "&s=" + CacheScope.encodeCacheScope(i_container.getmOwner())
              + "&ds=" + i_container.getSeqNo(),
        ((CustomizationStatus)i_request.getSession().getAttribute(CustomizationStatus.SESSION_KEY)).getmTicket());
    }
    
    return html.toString();
  }
  
  /**
   *  Single error page, part of the page preview.
   */
  public String getHTMLCodeForPreview(
      ListContainer i_container,
      SubscriberInputErrorGroup errorGroup,
      CustomizationVersion i_requestedVersion,
      CustomizationVersion i_otherVersion,
      boolean i_drawAttention,
      ResourceBundle i_bundle,
      NumberFormat i_nf,
      ResourceBundle i_groupTitleBundle,
      MemberAreaLayoutCustomization i_layout,
      boolean i_doNotShowEditBufferContent,
      CustomizationEditBufferErrorGroup i_editBufferErrorGroup,
      HttpServletRequest i_request
  )
    throws InternalServerException
  {   
    // The logo URL is looked up first and substituted for the logo placeholder after all other
    // replacements are done.
    String logoURL = LogoURLPlaceholder.getInstance(false).getLogoURL(i_container.getmOwner());
    StringBuilder result = new StringBuilder();
    
    try {
      SubscriberInputErrors errors = new SubscriberInputErrors();
      // Counts error types left out of the list; the count is passed to getDisplayText.
      int omitted = 0;
      
      // A null group leaves errors empty, which leads to the dummy error branch below.
      if (errorGroup != null) {
        // With an edit buffer, its error message map decides which error types are listed, instead
        // of the group's own types.
        if (i_editBufferErrorGroup != null) {
          EnumMap<SubscriberInputErrorType, CustomizedErrorTextBean> errorMessages = i_editBufferErrorGroup.getErrorMessages();
          for (SubscriberInputErrorType e : errorMessages.keySet()) {
            CustomizedErrorTextBean errTextBean = errorMessages.get(e);
            // An entry marked for deletion is still listed if the production layout has a text for
            // that type; otherwise it is skipped and counted. Example: two entries, one marked
            // with no production text, give one listed error and omitted = 1.
            if (errTextBean.isMarkedForDelete()) {
              if (i_layout != null && i_layout.getErrorText(e, CustomizationVersion.PRODUCTION) != null) {
                // error text will be displayed
              } else {
                // error text will not be displayed
                ++omitted;
                continue;
              }
            }
            errors.add(new SubscriberInputError(e, e.mErrorTextMergeKeys));
          }
        }
        else {
          // Without an edit buffer, every error type of the group is a candidate.
          for (SubscriberInputErrorType e : errorGroup.getErrorsInGroup()) {
            // When drawing attention, a type is skipped and counted if there is no layout, or if
            // neither its PRODUCTION nor its EDIT version has a custom text.
            if (i_drawAttention && (i_layout == null
                || i_layout.getErrorText(e, CustomizationVersion.PRODUCTION) == null && i_layout.getErrorText(e, CustomizationVersion.EDIT) == null)) {
              ++omitted;
              continue;
            }
            errors.add(new SubscriberInputError(e, e.mErrorTextMergeKeys));
          }
        }
      }
      
      // prepareForDisplay runs before getDisplayText, which receives the omitted count.
      if (!errors.isEmpty()) {
        errors.prepareForDisplay(i_container, i_requestedVersion, i_otherVersion, i_doNotShowEditBufferContent, i_editBufferErrorGroup, i_request);
        result.append(errors.getDisplayText(true, omitted, i_bundle, i_nf));
      }
      else {
        // no errors to display - we will produce one single-line dummy error
        try {
          StringBuilder singleErrorText = new StringBuilder();
          {
            // The template is cut at the opening and closing error delimiters. Example: for
            // "H[open]<li>M</li>[close]F", parts[0] is "H", lastParts[0] is "<li>M</li>" and
            // lastParts[1] is "F"; the group title placeholder is expected in parts[0].
            String parts[] = Util.splitAtDelim(mTemplate, "{{maestro:error}}");
            String lastParts[] = Util.splitAtDelim(parts[1], "{{/maestro:error}}");
            singleErrorText.append(
                lastParts[0].replace(
                    "{{maestro:errorMessage}}", i_bundle.getString("hosted/customization/editErrorDisplayTemplate.msg.dummyErrorMessage")));
            
            // A layout title is looked up only when both a group and a layout are present.
            ErrorGroupTitle errGroupTitle =
              errorGroup != null && i_layout != null ? i_layout.getErrorGroupTitle(errorGroup, i_requestedVersion) : null;
            String groupTitleContent;
            // While editing the EDIT version, the edit buffer's custom title takes precedence,
            // even over a title stored in the layout.
            if (i_editBufferErrorGroup != null && i_requestedVersion == CustomizationVersion.EDIT) {
              groupTitleContent = i_editBufferErrorGroup.getErrorTitle().getCustomText();
            }
            else {
              // Otherwise the layout title is used; without one, the dummy intro is shown for a
              // null group and the group's default title from the bundle for a real one.
              groupTitleContent = errGroupTitle == null
                  ? (   errorGroup == null
                      ? i_bundle.getString("hosted/customization/editErrorDisplayTemplate.msg.dummyGroupIntro")
                      : i_groupTitleBundle.getString(errorGroup.mDefaultErrorGroupTitleKey)
                     )
                  : errGroupTitle.getTitleText();
            }
            // Output order: the text before the error block with its title filled in, a single
            // copy of the error block, then the text after the closing delimiter.
            result
              .append(parts[0].replace("{{maestro:groupTitle}}", groupTitleContent))
              .append(singleErrorText)
              .append(lastParts[1]);
          }
        }
        // not supposed to happen (never for properly formatted template)
        catch (Util.MissingOrMisplacedDelimitersException exc1) {
          // A template missing the error delimiters is raised as an Error rather than as a checked
          // exception.
          throw new Error("Not supposed to happen with properly formatted template", exc1);
        }
      }

      // Custom-value placeholders are resolved over the whole error HTML, both in the real-errors
      // case and in the dummy case.
      StringBuilder b = new StringBuilder(new PageBlockContentResolverCustomValuesOnly().doReplacements(result.toString(), false, false, i_container, i_request, null));

      // The text is encoded to the container's charset and decoded back with that same charset, so
      // the preview holds only what survives that encoding; an unknown charset name raises
      // UnsupportedEncodingException.
      return
        new String(b
          .toString()
          .replace("{{maestro:logoURL}}", logoURL)
          .getBytes(i_container.getmCharset()),
        i_container.getmCharset());
      
    } catch (PageBlockContentResolverBase.InvalidPlaceholderException | PageBlockContentResolverBase.UnknownPlaceholderException | UnsupportedEncodingException | AttributeValidationException exc) {
      // The checked exceptions are rethrown as an Error.
      throw new Error("can not happen", exc);
    }
  }
  
  @Override
  public boolean equals (Object i_other) {
    // Equality depends only on the template text, compared null-safely.
    return (i_other instanceof ErrorDisplayTemplate) && Util.areObjectsEqual(mTemplate, ((ErrorDisplayTemplate)i_other).mTemplate);
  }
}
