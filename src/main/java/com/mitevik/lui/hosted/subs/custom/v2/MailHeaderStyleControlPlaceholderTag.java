package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.PropertyPlaceholderBaseTag;

/**
 * The tag for the placeholder that renders a control for selecting the mail header style
 */
public class MailHeaderStyleControlPlaceholderTag extends PropertyPlaceholderBaseTag
{
   /**
    * Creates a new <code>MailHeaderStyleControlPlaceholderTag</code>
    */
   public MailHeaderStyleControlPlaceholderTag()
   {
      // set the default for the mInputType field
      setInputType(UserColumnInputType.REQUIRED.toString());
   }


   /**
    * Tag attributes are passed in the constructor's parameter order. The input type is REQUIRED
    * unless the page sets it. Draft need and the block tag come from the enclosing page tag.
    */
   @Override
   public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentTag)
   {
      return new MailHeaderStyleControlPlaceholder(
            mName,
            mForm,
            mProperty,
            mPlaceholderRequired,
            mInputType,
            mDisabled,
            mVariableDisabledState,
            mDefaultAttributes,
            mDescriptionKey,
            mPageTag.isDraftBlockContentResolverNeeded(),
            mPageTag.getBlockTag()
            );
   }
}
