/*
 * JSP tag that turns a type name into one concrete repeat-instance placeholder. setType maps the
 * tag's type string to a Type constant, and setDisabledInPreview records whether links should be
 * inactive in a preview. doStartTag notes whether the current request is a customization preview
 * before the base start-tag processing runs. createPlaceholder then switches on the stored type
 * and builds the matching placeholder from the name, the description key, and the page tag's
 * draft-resolver flag and block tag. Some types also get the required flag, the preview-disabled
 * state or the enclosing tag's placeholder. The preview flag is set only in doStartTag, so link
 * placeholders see the current request only when createPlaceholder runs after it.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import javax.servlet.jsp.JspException;

public class RepeatInstancePlaceholderTag extends PlaceholderBaseTag
{
	/**
	 * Type for this instance
	 */
	private Type mType;

	/**
	 * If link or form input must be disabled in preview 
	 */
	private boolean mDisabledInPreview;

	/**
	 * Indicates that current request is for customization preview
	 */
    private boolean mRequestForCustomizationPreview;

	/**
	 * Each constant carries the exact type name used in the tag attribute; matching is
	 * case-sensitive, so "listname" does not find LIST_NAME.
	 */
	public enum Type
	{
		PARENT_CATEGORIES( "parentCategories" )
		,SUB_CATEGORIES( "subCategories" )
		,LIST_NAME( "listName" )
		,LIST_DESCRIPTION( "listDescription" )
		,UNKNOWN_SUBSCRIPTION_STATE( "unknownSubscriptionState" )
		,LIST_SUBSCRIBED( "listSubscribed" )
		,LIST_NOT_SUBSCRIBED( "listNotSubscribed" )
		,SUBSCRIBE_LINK( "subscribeLink" )
		,EDIT_PROFILE_LINK( "editProfileLink" )
		,UNSUBSCRIBE_LINK( "unsubscribeLink" )
		,UNSUBSCRIBE_CONTROL( "unsubscribeControl" )
		,LIST_RESTRICTED( "listRestricted" )

		,PROFILE_FIELD_STYLE_ID( "profileFieldStyleId" )
		,PROFILE_FIELD_LABEL( "profileFieldLabel" )
		,PROFILE_FIELD_DESCRIPTION( "profileFieldDescription" )
		,EXTERNAL_PROFILE_FIELD_CONTROL( "externalProfileFieldControl" )
		,SUBSCRIPTION_PROFILE_FIELD_CONTROL( "subscriptionProfileFieldControl" )
		,INTERNAL_PROFILE_FIELD_CONTROL( "internalProfileFieldControl" )
		,PROFILE_FIELD_VALUE( "profileFieldValue" )
		,PROFILE_FIELD_DESCRIPTION_PRESENT( "profileFieldDescriptionPresent" )
		,PROFILE_FIELD_MANDATORY_MARKER( "mandatoryFieldMarker" )

		,LIST_SUBSCRIPTION_ACTIVE( "listSubscriptionActive" )
		,LIST_SUBSCRIPTION_SUSPENDED( "listSubscriptionSuspended" )
		;

		/**
		 * Compared with equals against the string passed to setType.
		 */
		public final String mTypeName;

		private Type( String name )
		{
			mTypeName = name;
		}
		
		/**
		 * Linear scan over all constants; a null or unknown name returns null, which leaves mType
		 * null, and the switch in createPlaceholder then throws NullPointerException.
		 */
		private static Type getByName( String name )
		{
			Type[] arr = Type.values();

			for ( Type t : arr )
			{
				if ( t.mTypeName.equals( name ) )
				{
					return t;
				}
			}

			return null;
		}
	}

	@Override
	public PlaceholderBase createPlaceholder( final PlaceholderContainerTag placeholderTag )
	{
		// Every current constant has a case, so the default branch is reached only by a constant
		// added without one.
		switch ( mType )
		{
			case EDIT_PROFILE_LINK :
			{
				// The link is built disabled only when the request is a customization preview and
				// the tag asked to be disabled in preview; outside a preview it is never disabled.
				return new ListActionLinkPlaceholder(
						mName,
						ListActionLinkPlaceholder.Type.EDIT_PROFILE,
						mPlaceholderRequired,
						mDescriptionKey,
						mRequestForCustomizationPreview && mDisabledInPreview,
	            		mPageTag.isDraftBlockContentResolverNeeded(),
						mPageTag.getBlockTag()
				);
			}
			case LIST_NAME :
			{
				return new ListNamePlaceholder( mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case LIST_DESCRIPTION :
			{
				return new ListDescriptionPlaceholder( mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case LIST_NOT_SUBSCRIBED :
			{
				// Subscribed and not-subscribed share one placeholder class, told apart by the
				// boolean, which is false here and true for LIST_SUBSCRIBED.
				return new ListSubscribedConditionPlaceholder( mName, false, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case LIST_RESTRICTED :
			{
				return new ListRestrictedConditionPlaceholder( mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case LIST_SUBSCRIBED :
			{
				return new ListSubscribedConditionPlaceholder( mName, true, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case LIST_SUBSCRIPTION_ACTIVE :
			{
				// Active and suspended share one class, with true here and false for suspended;
				// neither receives the required flag.
				return new ListSubscriptionActiveConditionPlaceholder( mName, true, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case LIST_SUBSCRIPTION_SUSPENDED :
			{
				return new ListSubscriptionActiveConditionPlaceholder( mName, false, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case PARENT_CATEGORIES :
			{
				return new ParentCategoryPlaceholder( mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case EXTERNAL_PROFILE_FIELD_CONTROL :
			{
				// The profile-field placeholders, here and in the following cases up to
				// PROFILE_FIELD_LABEL, are built without the required flag.
				return new ExternalProfileEditFieldControlPlaceholder( mName, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case SUBSCRIPTION_PROFILE_FIELD_CONTROL :
			{
				return new SubscribeProfileFieldControlPlaceholder( mName, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case INTERNAL_PROFILE_FIELD_CONTROL :
			{
				return new InternalProfileEditFieldControlPlaceholder( mName, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case PROFILE_FIELD_VALUE :
			{
				return new ProfileEditFieldValuePlaceholder( mName, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case PROFILE_FIELD_DESCRIPTION :
			{
				return new ProfileEditFieldDescriptionPlaceholder( mName, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case PROFILE_FIELD_DESCRIPTION_PRESENT :
			{
				return new ProfileFieldDescriptionPresentConditionPlaceholder( mName, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case PROFILE_FIELD_MANDATORY_MARKER :
			{
				// The mandatory marker also receives the enclosing container tag's placeholder, as
				// does the style id placeholder below.
				return new ProfileEditFieldMandatoryMarkerPlaceholder( mName, mDescriptionKey, placeholderTag.getPlaceholder(), mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case PROFILE_FIELD_STYLE_ID :
			{
				return new ProfileEditFieldStyleIdPlaceholder( mName, mDescriptionKey, placeholderTag.getPlaceholder(), mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case PROFILE_FIELD_LABEL :
			{
				return new ProfileEditFieldLabelPlaceholder( mName, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case SUBSCRIBE_LINK :
			{
				// Same disabled rule as the edit-profile link, with the subscribe action.
				return new ListActionLinkPlaceholder(
						mName,
						ListActionLinkPlaceholder.Type.SUBSCRIBE,
						mPlaceholderRequired,
						mDescriptionKey,
						mRequestForCustomizationPreview && mDisabledInPreview,
	            		mPageTag.isDraftBlockContentResolverNeeded(),
						mPageTag.getBlockTag()
				);
			}
			case SUB_CATEGORIES :
			{
				return new SubCategoryPlaceholder( mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case UNKNOWN_SUBSCRIPTION_STATE :
			{
				return new UnknownSubscriptionStateConditionPlaceholder( mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case UNSUBSCRIBE_CONTROL :
			{
				return new ListUnsubscribeControlPlaceholder( mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag() );
			}
			case UNSUBSCRIBE_LINK :
			{
				// Same disabled rule again, with the unsubscribe action.
				return new ListActionLinkPlaceholder(
						mName,
						ListActionLinkPlaceholder.Type.UNSUBSCRIBE,
						mPlaceholderRequired,
						mDescriptionKey,
						mRequestForCustomizationPreview && mDisabledInPreview,
	            		mPageTag.isDraftBlockContentResolverNeeded(),
						mPageTag.getBlockTag()
				);
			}
			default :
			{
				throw new Error( "invalid placeholder requested" );
			}
		}
	}

    /**
     * An unrecognised name stores null rather than failing here; the failure surfaces later in
     * createPlaceholder.
     */
    public void setType( final String name )
    {
        mType = Type.getByName( name );
    }

	public void setDisabledInPreview( boolean disabledInPreview )
	{
		mDisabledInPreview = disabledInPreview;
	}

	@Override
	public int doStartTag() throws JspException
	{
        // Recomputed on every tag start from the current request, before the base start-tag
        // processing runs.
        mRequestForCustomizationPreview = CustomizationActionBase.isRequestForCustomizationPreview( pageContext.getRequest() );
        
        return super.doStartTag();
	}
}
