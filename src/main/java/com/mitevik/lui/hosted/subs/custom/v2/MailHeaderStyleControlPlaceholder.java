package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.ListservListMailHeaderLayout;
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

/**
 * The placeholder that renders a control for selecting the mail header style
 */
public class MailHeaderStyleControlPlaceholder extends PropertyPlaceholderBase
{
   /**
    * normal text key
    */
   public static final String NORMAL_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextNormal";

   /**
    * subject text key
    */
   public static final String SUBJECT_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextSubject";

   /**
    * full822 text key
    */
   public static final String FULL822_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextFull822";

   /**
    * short822 text key
    */
   public static final String SHORT822_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextShort822";

   /**
    * dual text key
    */
   public static final String DUAL_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextDual";

   /**
    * IETF text key
    */
   public static final String IETF_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextIETF";

   /**
    * short text key
    */
   public static final String SHORT_TEXT_KEY = "hosted/subs.msg.mailHeaderStyleDefaultTextShort";


   /**
    * The default type for mail header styles
    */
   public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.dropdown;

   /**
    * The default separator for radio grids
    */
   protected static final String DEFAULT_SEPARATOR = "<br>";

   /**
    * the allowed list option types for this placeholder
    */
   public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(
      CustomizableControlType.dropdown,
      CustomizableControlType.radiobuttons
    );


   /**
    * Creates a new <code>MailHeaderStyleControlPlaceholder</code>
    *
    * @param name placeholder name
    * @param form the name of the form to handle this placeholder; must not be <code>null</code>
    * @param property the property to write the values in
    * @param required <code>true</code> if this placeholder must be present at the page
    * @param inputType the type of the placeholder input
    * @param disabled <code>true</code> if this placeholder is disabled
    * @param variableDisabledState <code>true</code> if the disabled state of the placeholder is variable
    * @param defaultAttributes default attributes in comma separated name-value pair format (e.g. foo=bar, moo=boo)
    * @param descriptionKey the message resource key for the description
    * @param draftNeeded <code>true</code> if customizations for draft pages might exist for this placeholder
    * @param blockTag the parent block tag; must not be <code>null</code>
    */
   public MailHeaderStyleControlPlaceholder(
         String name,
         String form,
         String property,
         boolean required,
         UserColumnInputType inputType,
         boolean disabled,
         boolean variableDisabledState,
         String defaultAttributes,
         String descriptionKey,
         boolean draftNeeded,
         BlockTagBase blockTag
         )
   {
      // The two null arguments are fixed for this placeholder; every other value is passed to the
      // base constructor unchanged and in order.
      super(
            name,
            form,
            property,
            required,
            inputType,
            disabled,
            null,
            null,
            variableDisabledState,
            defaultAttributes,
            descriptionKey,
            draftNeeded,
            blockTag
            );
   }


   /**
    * The validator gets the same name, input type and disabled flags as this placeholder, so
    * attribute checks follow the placeholder's own settings.
    */
   @Override
   protected AttributeValidatorBase createAttributeValidator()
   {
      return new MailHeaderStyleControlPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
   }

   /**
    * Builds the page content from the placeholder attributes. It never needs a list, so the output
    * is a dynamic placeholder marker rather than a rendered control.
    */
   @Override
   protected BlockContent defineReplacement(
         ParsedAttributesBase parsedAttributes,
         PageBlockContentResolverBase contentResolver,
         PlaceholderBase placeholder,
         String additionalErrorText,
         boolean errorListMarked,
         PlaceholderContainerTag ownerSubs,
         ListContainer list,
         CustomizationInfoProvider customizationInfoProvider,
         HttpServletRequest request,
         boolean live,
         CustomizationId listCustomizationId)
         throws ZXUnableToReplacePlaceholderException,
         PageBlockContentResolverBase.PlaceholderReplacementException,
         PageBlockContentResolverBase.InvalidPlaceholderException,
         InternalServerException
   {
      try
      {
         // With no attributes written on the page, the tag's default attribute string is parsed
         // instead. That string can fail validation the same way.
         if(parsedAttributes.isEmpty())
         {
            // use default attributes
            parsedAttributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
         }

         // Only enabled placeholders bound to a property reach this point. These checks run only
         // when assertions are enabled.
         assert mProperty != null;
         assert ! mDisabled;

         // replace with the dynamic content
         return getContent(mForm, mProperty, null, parsedAttributes, HostedUtil.getSubscriberPageBundle(list), null, null);
      }
      catch(AttributeValidationException e)
      {
         // Validation errors are carried over so the page reports them as a failed replacement.
         throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
      }
      catch (JspException e)
      {
         // getContent gets a null list container here, so it only builds the dynamic placeholder
         // and never renders a select tag or radio grid. Its checked exceptions are therefore not
         // declared and are wrapped in Error.
         throw new Error("Not supposed to happen", e);
      }
      catch (InternalServerException e)
      {
         throw new Error("Not supposed to happen", e);
      }
   }


   /**
    * Returns the content for this placeholder
    *
    * @param formName the form name for the placeholder
    * @param property the property for the placeholder
    * @param listContainer the list; might be <code>null</code>
    * @param attributes the attributes
    * @param bundle the message resource bundle
    * @param pageContext the page context; only needed if <code>listContainer</code> is provided
    * @param preselectedValueWrapper optional wrapper with a preselected value to use
    *
    * @return the content instance for this placeholder with the provided parameters
    */
   public static BlockContent getContent(
         String formName,
         String property,
         ListContainer listContainer,
         ParsedAttributesBase attributes,
         ResourceBundle bundle,
         PageContext pageContext,
         SelectionDescriptorBase.ZPreselectedValueWrapper preselectedValueWrapper
         ) throws InternalServerException, JspException
   {
      // determine the type
      String typeString = attributes.get(CustomizableControlStyleAttribute.type);
      // A missing type attribute means a dropdown.
      CustomizableControlType type;
      if(typeString == null)
      {
         type = DEFAULT_TYPE;
      }
      else
      {
         // valueOf is case-sensitive and throws IllegalArgumentException for any string that is
         // not a constant name.
         type = CustomizableControlType.valueOf(typeString);
      }

      // A missing styleid attribute is passed as null.
      SingleSelectionDescriptor descriptor = new SingleSelectionDescriptor(property, formName, attributes.get(CustomizableControlStyleAttribute.styleid));

      // add the options
      descriptor.addOptionParam(0, ListservListMailHeaderLayout.NORMAL.toString(), attributes.get(CustomizableControlStyleAttribute.normaltext), bundle, NORMAL_TEXT_KEY, false);
      // Indices 0 to 6 fix the option order, which differs from the order of the text-key
      // constants (IETF is third, dual fourth). Each option value is the layout constant's string.
      // Each text attribute is paired with the same bundle key used in getSystemDefaultAttributes,
      // so keep the two lists in step. The last flag is true only for SHORT and
      // INDIVIDUAL_TO_SHORT.
      descriptor.addOptionParam(1, ListservListMailHeaderLayout.WITH_SUBJECT_TAG.toString(), attributes.get(CustomizableControlStyleAttribute.subjecttext), bundle, SUBJECT_TEXT_KEY, false);
      descriptor.addOptionParam(2, ListservListMailHeaderLayout.IETF.toString(), attributes.get(CustomizableControlStyleAttribute.ietftext), bundle, IETF_TEXT_KEY, false);
      descriptor.addOptionParam(3, ListservListMailHeaderLayout.ADDITIONAL_IN_MAILBODY.toString(), attributes.get(CustomizableControlStyleAttribute.dualtext), bundle, DUAL_TEXT_KEY, false);
      descriptor.addOptionParam(4, ListservListMailHeaderLayout.SHORT.toString(), attributes.get(CustomizableControlStyleAttribute.shorttext), bundle, SHORT_TEXT_KEY, true);
      descriptor.addOptionParam(5, ListservListMailHeaderLayout.INDIVIDUAL_TO_FULL.toString(), attributes.get(CustomizableControlStyleAttribute.full822text), bundle, FULL822_TEXT_KEY, false);
      descriptor.addOptionParam(6, ListservListMailHeaderLayout.INDIVIDUAL_TO_SHORT.toString(), attributes.get(CustomizableControlStyleAttribute.short822text), bundle, SHORT822_TEXT_KEY, true);

      // A separator applies only to radio buttons and is ignored for dropdowns.
      if(type == CustomizableControlType.radiobuttons)
      {
         // add the separator
         String separator = attributes.get(CustomizableControlStyleAttribute.separator);
         // Only a missing attribute falls back to "<br>". An empty separator is kept as given.
         if(separator == null)
         {
            separator = DEFAULT_SEPARATOR;
         }
         descriptor.setRadioSeparator(separator);
      }

      // Without a list, only the dynamic placeholder is emitted, and pageContext and
      // preselectedValueWrapper are not used. The first flag tells it whether to produce a radio
      // grid.
      if(listContainer == null)
      {
         // just add the placeholder
         return new BlockContent(descriptor.getDynamicPlaceholder(type == CustomizableControlType.radiobuttons, false));
      }
      else
      {
         // render the control for the list
         if(type == CustomizableControlType.dropdown)
         {
            // The select tag must sit between appendWrapperStart and appendWrapperEnd. Changing
            // the order breaks the wrapper markup.
            StringBuilder builder = new StringBuilder();
            descriptor.appendWrapperStart(builder);
            builder.append(descriptor.getSelectTag(false, listContainer, null, pageContext, preselectedValueWrapper, null, false));
            descriptor.appendWrapperEnd(builder, null, null);

            return new BlockContent(builder.toString());
         }
         else
         {
            // The radio grid is returned without the wrapper used for dropdowns.
            return new BlockContent(descriptor.getRadioGrid(listContainer, null, pageContext, preselectedValueWrapper, null, false));
         }
      }
   }


   /**
    * Gets the system default attributes for this list attribute placeholder control
    *
    * @param bundle the message resource bundle
    *
    * @return system default attributes for this list attribute placeholder
    */
   public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(ResourceBundle bundle)
   {
      // A null type falls back to DEFAULT_TYPE (dropdown), so the result never contains a
      // separator.
      return getSystemDefaultAttributes(null, bundle);

   }


   /**
    * Gets the system default attributes for this list attribute placeholder control
    *
    * @param type the type
    * @param bundle the message resource bundle
    *
    * @return system default attributes for this list attribute placeholder
    */
   public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(CustomizableControlType type, ResourceBundle bundle)
   {
      // Defaults mirror what getContent reads: the type name, one text per option and, for radio
      // buttons only, the separator.
      if(type == null)
      {
         type = DEFAULT_TYPE;
      }
      // Each getString call throws MissingResourceException if the bundle lacks that key, so all
      // seven text keys must exist.
      HashMap<CustomizableControlStyleAttributeBase, String> attributes = new HashMap<CustomizableControlStyleAttributeBase, String>();

      // add the type
      attributes.put(CustomizableControlStyleAttribute.type, type.toString());

      // add the option params
      attributes.put(CustomizableControlStyleAttribute.normaltext, bundle.getString(NORMAL_TEXT_KEY));
      attributes.put(CustomizableControlStyleAttribute.subjecttext, bundle.getString(SUBJECT_TEXT_KEY));
      attributes.put(CustomizableControlStyleAttribute.ietftext, bundle.getString(IETF_TEXT_KEY));
      attributes.put(CustomizableControlStyleAttribute.dualtext, bundle.getString(DUAL_TEXT_KEY));
      attributes.put(CustomizableControlStyleAttribute.shorttext, bundle.getString(SHORT_TEXT_KEY));
      attributes.put(CustomizableControlStyleAttribute.full822text, bundle.getString(FULL822_TEXT_KEY));
      attributes.put(CustomizableControlStyleAttribute.short822text, bundle.getString(SHORT822_TEXT_KEY));

      // Same "<br>" default that getContent uses when the separator attribute is absent.
      if(type == CustomizableControlType.radiobuttons)
      {
         // add the separator
         attributes.put(CustomizableControlStyleAttribute.separator, DEFAULT_SEPARATOR);
      }

      return attributes;
   }
}
