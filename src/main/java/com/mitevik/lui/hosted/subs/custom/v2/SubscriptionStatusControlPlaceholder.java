/*
 * Builds a mail/no-mail choice control bound to a form property, rendered as a dropdown or as
 * radio buttons. The constructor forwards its settings to PropertyPlaceholderBase;
 * defineReplacement falls back to the default attributes when none were given and delegates to the
 * static getContent. getContent builds a SingleSelectionDescriptor with two options and returns
 * either a dynamic placeholder, when no list container is given, or concrete select or radio
 * markup. getSystemDefaultAttributes produces a matching attribute map with localized option texts
 * for a given or default control type.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class SubscriptionStatusControlPlaceholder extends PropertyPlaceholderBase
   {
	    /**
	     * Bundle keys for the option labels, passed to addOptionParam together with the attribute
	     * texts and used to seed getSystemDefaultAttributes.
	     */
	    public static final String MAIL_TEXT_KEY = "hosted/subs.msg.subscriptionStatusDefaultTextMail";
	    public static final String NOMAIL_TEXT_KEY = "hosted/subs.msg.subscriptionStatusDefaultTextNoMail";

	    /**
	     * Values are inverted against the labels: the mail option posts "false" and the no-mail
	     * option posts "true".
	     */
	    protected static final String MAIL_VALUE = "false";
	    protected static final String NOMAIL_VALUE = "true";
	    public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.dropdown;
	    protected static final String DEFAULT_SEPARATOR = " ";

	    /**
	     * Supported control types; getContent itself distinguishes only dropdown from any other
	     * type.
	     */
	    public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(CustomizableControlType.dropdown, CustomizableControlType.radiobuttons);


	    public SubscriptionStatusControlPlaceholder(
            final String name,
	          final String pForm,
	          final String pProperty,
	          final boolean pPlaceholderRequired,
	          final UserColumnInputType pInputType,
	          final boolean disabled,
	          final boolean readonly,
	          final String pVariableDisabledState,
	          final String pDescriptionKey, final boolean pDraftResolverNeeded, final BlockTagBase blockTag
	          )
	      {
	          super(name, pForm, pProperty, pPlaceholderRequired, pInputType, disabled, null, null, readonly, pVariableDisabledState, pDescriptionKey, pDraftResolverNeeded, blockTag);
	      }

	      protected AttributeValidatorBase createAttributeValidator()
	      {
	          return new SubscriptionStatusControlPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
	      }

	      protected BlockContent defineReplacement(
	              ParsedAttributesBase resolvedAttributes
	              , PageBlockContentResolverBase resolvedCallerPageBlockContentResolver
	              , PlaceholderBase pCallerPlaceholder
	              , String pLevel2InsideOfSubscriberPageTag
	              , boolean useDoubles, PlaceholderContainerTag container
	              , ListContainer listContainer
	              , CustomizationInfoProvider pSubscriberPageContainerTagBase, HttpServletRequest request, boolean draftResolverNeeded, CustomizationId mColumnIds) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, com.mitevik.lib.struts.InternalServerException
	          {

	              BlockContent result = null;

	              try
	              {
	                  // A placeholder written without attributes gets the parsed
	                  // mDefaultAttributes instead, so getContent always sees a type and texts.
	                  if (resolvedAttributes.isEmpty())
	                  {
	                      resolvedAttributes = mAttributeValidator.parseAttributeList(
	                              mName
	                              , mDefaultAttributes
	                              , true
	                      );
	                  }

	                  // Checked only when assertions are enabled: a property must be set and the
	                  // control must not be disabled.
	                  assert mProperty != null;
	                  assert !mDisabled;

	                  // No list container or page context is passed, so getContent always takes
	                  // its dynamic-placeholder branch here; only the bundle is derived from
	                  // listContainer.
	                  result = getContent(mForm, mProperty, resolvedAttributes, HostedUtil.getSubscriberPageBundle(listContainer), null, null);
	              }
	              catch (AttributeValidationException e)
	              {
	                  // Attribute validation failures surface as an unable-to-replace error
	                  // carrying the validation errors.
	                  throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
	              }
	              catch (JspException | InternalServerException e)
	              {
	                  // These checked exceptions are treated as impossible on this path and
	                  // wrapped in an Error.
	                  throw new Error("Does not happen", e);
	              }

	              return result;
	          }

	          public static BlockContent getContent(
	                  String form, String property, ParsedAttributesBase resolvedAttributes,
	                  ResourceBundle rb, ListContainer listContainer, PageContext pageContext
	          ) throws com.mitevik.lib.struts.InternalServerException, JspException
	          {
	              BlockContent result;
	              String typeString = resolvedAttributes.get(CustomizableControlStyleAttribute.type);
	              // A missing type means dropdown; a name that is not a CustomizableControlType
	              // constant makes valueOf throw IllegalArgumentException.
	              final CustomizableControlType type = (typeString == null ? DEFAULT_TYPE : CustomizableControlType.valueOf(typeString));
	              final SingleSelectionDescriptor ssd = new SingleSelectionDescriptor(property, form, resolvedAttributes.get(CustomizableControlStyleAttribute.styleid));
	              // Option 0 is mail and option 1 is no-mail; each gets its value, the attribute
	              // text, the bundle and the fallback key.
	              ssd.addOptionParam(0, MAIL_VALUE, resolvedAttributes.get(CustomizableControlStyleAttribute.mailtext), rb, MAIL_TEXT_KEY, false);
	              ssd.addOptionParam(1, NOMAIL_VALUE, resolvedAttributes.get(CustomizableControlStyleAttribute.nomailtext), rb, NOMAIL_TEXT_KEY, false);

	              // A separator is set only for radio buttons, defaulting to a single space when
	              // the attribute is absent.
	              if (type == CustomizableControlType.radiobuttons)
	              {
	                  String sep = resolvedAttributes.get(CustomizableControlStyleAttribute.separator);
	                  if (sep != null)
	                  {
	                      ssd.setRadioSeparator(sep);
	                  }
	                  else
	                  {
	                      ssd.setRadioSeparator(DEFAULT_SEPARATOR);
	                  }
	              }

	              // Without a list container a dynamic placeholder is returned; its first flag is
	              // true for any type other than dropdown.
	              if (listContainer == null)
	              {
	                  result = new BlockContent(ssd.getDynamicPlaceholder(type != CustomizableControlType.dropdown, false));
	              }
	              else
	              {
	                  // With a list container a dropdown is assembled in one builder as wrapper
	                  // start, select tag, then wrapper end.
	                  if (type == CustomizableControlType.dropdown)
	                  {
	                      StringBuilder wrapperStart = new StringBuilder();
	                      ssd.appendWrapperStart(wrapperStart);
	                      wrapperStart.append(ssd.getSelectTag(
	                              false
                                        , listContainer
                                        , null
                                        , pageContext
                                        , null
                                        , null
                                        , false
	                              )
	                      );
	                      ssd.appendWrapperEnd(wrapperStart, null, null);
	                      result = new BlockContent(wrapperStart.toString());
	                  }
	                  else
	                  {
	                      // Any type other than dropdown renders as a radio grid.
	                      result = new BlockContent(ssd.getRadioGrid(listContainer, null, pageContext, null, null, false));
	                  }
	              }

	              return result;
	          }

	          public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(ResourceBundle rb)
	          {
	              return getSystemDefaultAttributes(null, rb);
	          }

	          /**
	           * A null type falls back to dropdown; e.g. radiobuttons yields four entries (type,
	           * mailtext, nomailtext, separator " "), dropdown three.
	           */
	          public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(CustomizableControlType type, ResourceBundle rb)
	          {
	              if (type == null)
	              {
	                  type = DEFAULT_TYPE;
	              }

	              HashMap<CustomizableControlStyleAttributeBase, String> attributes = new HashMap<>();
	              attributes.put(CustomizableControlStyleAttribute.type, type.toString());
	              // Both texts come from the bundle, so a missing key makes getString throw
	              // MissingResourceException.
	              attributes.put(CustomizableControlStyleAttribute.mailtext, rb.getString(MAIL_TEXT_KEY));
	              attributes.put(CustomizableControlStyleAttribute.nomailtext, rb.getString(NOMAIL_TEXT_KEY));

	              if (type == CustomizableControlType.radiobuttons)
	              {
	                  attributes.put(CustomizableControlStyleAttribute.separator, DEFAULT_SEPARATOR);
	              }

	              return attributes;
	          }
	   }
