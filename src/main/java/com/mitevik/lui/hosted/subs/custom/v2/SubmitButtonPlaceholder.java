/*
 * Renders a customizable form button as a single HTML input tag (plus an optional script) in place
 * of a page placeholder, picking one of three shapes from settings fixed at construction. The
 * companion tag class supplies the button name, style class, disabled setting and a preview flag;
 * defineReplacement reads the button text from the parsed attributes and returns the markup as
 * BlockContent. A set preview flag yields a plain button whose click only shows a localized alert.
 * Otherwise a button name yields a submit button, disabled outright or through a dynamic variable,
 * and no name yields a plain button.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class SubmitButtonPlaceholder extends CustomPlaceholderBase
   {
    /**
     * Name of the submit input; when null and the preview flag is off, a plain non-submitting
     * button is emitted instead.
     */
    private String mButtonName;
      private String mButtonStyleClass;
      /**
       * Either "true"/"false" in any letter case or the name of a dynamic variable; null leaves
       * the button enabled.
       */
      private String mDisabled;
      /**
       * When true it takes priority over every other setting, so the button only shows an alert.
       */
      private boolean mDisabledInPreview;

      public SubmitButtonPlaceholder(
            final String pName,
            final String buttonName, final String buttonStyleClass, final String disabled, // can be simple true/false or dynamic variable
            final boolean disabledInPreview,
            final boolean pPlaceholderRequired, final String pDescriptionKey, final boolean pDraftResolverNeeded, final BlockTagBase blockTag
      )
      {
            super(pName, false, pPlaceholderRequired, pDescriptionKey, pDraftResolverNeeded, blockTag);
            mButtonName = buttonName;
            mButtonStyleClass = buttonStyleClass;
            mDisabled = disabled;
            mDisabledInPreview = disabledInPreview;
      }

      protected AttributeValidatorBase createAttributeValidator()
      {
            // The validator is built for the text attribute alone, the only attribute
            // defineReplacement reads.
            return new SimpleAttributeListValidator(mName, EnumSet.of(CustomizableControlStyleAttribute.text));
      }

      protected BlockContent defineReplacement(
            final ParsedAttributesBase attributes, final PageBlockContentResolverBase resolver, final PlaceholderBase nestedPlaceholder,
            final String pLevel2InsideOfSubscriberPageTag, final boolean useDoubles, final PlaceholderContainerTag container,
            final ListContainer listContainer,
            final CustomizationInfoProvider pSubscriberPageContainerTagBase, final HttpServletRequest request, final boolean draftResolverNeeded, final CustomizationId cid
            ) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {

          // The text is appended as-is into the value attribute in all three branches below.
          final String text = attributes.get(CustomizableControlStyleAttribute.text);

          final StringBuilder sb = new StringBuilder();
          // Checked before mButtonName, so even a named button becomes type="button" here; the
          // click handler returns false, so nothing is submitted.
          if (mDisabledInPreview)
          {
            final ResourceBundle rb = LUIMain.getBundle(request.getSession());
            // The message comes from the session's bundle and is encoded for JavaScript because it
            // sits inside a single-quoted alert string.
            final String message = rb.getString("hosted/customization.alert.buttonDisabledInPreview");
            sb.append("<input type=\"button\" value=\"").append(text).append('"');
            if (mButtonStyleClass != null)
            {
              sb.append(" class=\"").append(mButtonStyleClass).append('"');
            }
            sb.append(" onclick=\"alert('").append(Util.encodeStringForJavaScript(message)).append("'); return false\"");
            sb.append('>');
          }
          else if (mButtonName != null)
          {
            sb.append("<input type=\"submit\" name=\"").append(mButtonName).append('"');
            if (mButtonStyleClass != null)
            {
              sb.append(" class=\"").append(mButtonStyleClass).append('"');
            }
            sb.append(" value=\"").append(text).append('"');
            // Matching ignores case, so "TRUE" or "True" also disables the button with a static
            // attribute.
            if ("true".equalsIgnoreCase(mDisabled))
            {
              sb.append(" disabled");
            }
            else if (mDisabled != null && !"false".equalsIgnoreCase(mDisabled)) // dynamic variable
            {
              sb.append(' ').append(BlockTagBase.create("#dynbuttondisable:", mDisabled));
            }
            sb.append('>');

            // Same test as the dynamic branch, but the script is written after the closing '>' and
            // uses mDisabled as a form name under document, e.g. "subForm" and button "go" give
            // document.subForm.elements["go"].disabled=false.
            if (mDisabled != null && !"false".equalsIgnoreCase(mDisabled) && !"true".equalsIgnoreCase(mDisabled)) // with a dynamic variable, a script re-enables the button
            {
              sb.append("<script>document.").append(mDisabled).append(".elements[\"").append(mButtonName).append("\"].disabled=false;</script>");
            }
          }
          else
          {
            // Without a name only a literal "true" disables this button; a dynamic variable value
            // is not applied here.
            sb.append("<input type=\"button\" value=\"").append(text).append('"');
            if (mButtonStyleClass != null)
            {
              sb.append(" class=\"").append(mButtonStyleClass).append('"');
            }
            if ("true".equalsIgnoreCase(mDisabled))
            {
              sb.append(" disabled");
            }
            sb.append('>');
          }

          return new BlockContent(sb.toString());
      }
   }
