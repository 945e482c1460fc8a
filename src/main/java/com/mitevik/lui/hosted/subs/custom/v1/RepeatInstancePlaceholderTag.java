/*
 * Implements a JSP tag that turns its "type" attribute into the matching concrete repeat-step
 * placeholder. setType maps the attribute string to a Type constant through each constant's
 * mTypeName. doStartTag records whether the request is a customization preview and then defers to
 * the base tag. createPlaceholder switches on the stored Type and builds the placeholder from the
 * tag's name, required flag and description key, plus the page tag's draft-resolver flag and block
 * tag. The setters must run before createPlaceholder, because it reads mType and
 * mDisabledInPreview.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

import javax.servlet.jsp.JspException;

/**
 * Drop-in tag building repeat instance placeholders.
 */
public class RepeatInstancePlaceholderTag
    extends PlaceholderBaseTag {

    /**
     * Each constant carries the exact attribute value that selects it; the two deprecated
     * constants still build working placeholders below.
     */
    public enum Type {
        PARENT_CATEGORIES( "parentCategories" ),
        SUB_CATEGORIES( "subCategories" ),
        LIST_NAME( "listName" ),
        LIST_DESCRIPTION( "listDescription" ),
        @Deprecated UNABLE_TO_DETERIMINE_SUBSCRIPTION_STATE( "unableToDetermineSubscriptionState" ),
        @Deprecated UNKNOWN_SUBSCRIPTION_STATE( "unknownSubscriptionState" ),
        LIST_SUBSCRIBED( "listSubscribed" ),
        LIST_NOT_SUBSCRIBED( "listNotSubscribed" ),
        SUBSCRIBE_LINK( "subscribeLink" ),
        EDIT_PROFILE_LINK( "editProfileLink" ),
        UNSUBSCRIBE_LINK( "unsubscribeLink" ),
        UNSUBSCRIBE_CONTROL( "unsubscribeControl" ),
        LIST_RESTRICTED( "listRestricted" ),

        // external profile fields
        PROFILE_FIELD_LABEL( "profileFieldLabel" ),
        PROFILE_FIELD_DESCRIPTION( "profileFieldDescription" ),
        PROFILE_FIELD_CONTROL( "profileFieldControl" ),
        PROFILE_FIELD_DESCRIPTION_PRESENT( "profileFieldDescriptionPresent" );

        /**
         * Compared with equals, so matching is case-sensitive: "listName" selects LIST_NAME, while
         * "ListName" matches nothing.
         */
        public final String mTypeName;

        Type(
            String aTypeName
        ) {
            mTypeName = aTypeName;
        }

        /**
         * Scans the constants linearly and returns the first whose name equals the argument. It
         * returns null for an unknown or null name, because equals(null) is false.
         */
        private static Type getByName(
            String name
        ) {
            for( Type type : Type.values() ) {
                if( type.mTypeName.equals( name ) ) {
                    return type;
                }
            }

            return null;
        }
    }


    /**
     * Stays null when setType received an unrecognized name; switching on a null enum throws
     * NullPointerException before any case or the default is reached.
     */
    private Type mType;

    /**
     * Has an effect only for the three link types, and only together with the preview flag.
     */
    private boolean mDisabledInPreview;

    /**
     * Recomputed on every doStartTag, so a reused tag instance never keeps the value from a
     * previous request.
     */
    private boolean mRequestForCustomizationPreview;

    public RepeatInstancePlaceholderTag(
    ) {
        super(
        );
    }

    @Override
    public int doStartTag(
    ) throws JspException {
        // Set before the base doStartTag runs, so anything that call triggers already sees the
        // current request's preview state.
        mRequestForCustomizationPreview = CustomizationActionBase.isRequestForCustomizationPreview(
            pageContext.getRequest()
        );

        return super.doStartTag();
    }

    @Override
    public PlaceholderBase createPlaceholder(
        PlaceholderContainerTag aParentTag
    ) {
        // Every one of the seventeen Type constants has a case, so the default branch is reached
        // only if a constant is added without one.
        switch( mType ) {
            case EDIT_PROFILE_LINK :
                // The three link types share this class and differ only in the action type. The
                // disabled flag is true only when both flags hold: a preview request with
                // disabledInPreview false still yields an active link.
                return new ListActionLinkPlaceholder(
                    mName,
                    ListActionLinkPlaceholder.Type.EDIT_PROFILE,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mRequestForCustomizationPreview && mDisabledInPreview,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case LIST_DESCRIPTION :
                return new ListDescriptionPlaceholder(
                    mName,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case LIST_NAME :
                return new ListNamePlaceholder(
                    mName,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            // The same condition class serves both states; false here selects "not subscribed",
            // and LIST_SUBSCRIBED passes true.
            case LIST_NOT_SUBSCRIBED :
                return new ListSubscribedConditionPlaceholder(
                    mName,
                    false,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case LIST_RESTRICTED :
                return new ListRestrictedConditionPlaceholder(
                    mName,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case LIST_SUBSCRIBED :
                return new ListSubscribedConditionPlaceholder(
                    mName,
                    true,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case PARENT_CATEGORIES :
                return new ParentCategoryPlaceholder(
                    mName,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            // None of the four profile-field placeholders takes the required flag, so
            // mPlaceholderRequired is ignored for these types.
            case PROFILE_FIELD_CONTROL :
                return new ExternalProfileEditFieldControlPlaceholder(
                    mName,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case PROFILE_FIELD_DESCRIPTION :
                return new ExternalProfileEditFieldDescriptionPlaceholder(
                    mName,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case PROFILE_FIELD_DESCRIPTION_PRESENT :
                return new ExternalProfileFieldDescriptionPresentConditionPlaceholder(
                    mName,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case PROFILE_FIELD_LABEL :
                // Only the label placeholder also receives the placeholder of the enclosing
                // container tag, so aParentTag must be non-null for this type.
                return new ExternalProfileEditFieldLabelPlaceholder(
                    mName,
                    mDescriptionKey,
                    aParentTag.getPlaceholder(),
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case SUBSCRIBE_LINK :
                return new ListActionLinkPlaceholder(
                    mName,
                    ListActionLinkPlaceholder.Type.SUBSCRIBE,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mRequestForCustomizationPreview && mDisabledInPreview,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case SUB_CATEGORIES :
                return new SubCategoryPlaceholder(
                    mName,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case UNABLE_TO_DETERIMINE_SUBSCRIPTION_STATE :
                return new UnableToDetermineSubscriptionStateConditionPlaceholder(
                    mName,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case UNKNOWN_SUBSCRIPTION_STATE :
                return new UnknownSubscriptionStateConditionPlaceholder(
                    mName,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case UNSUBSCRIBE_CONTROL :
                return new ListUnsubscribeControlPlaceholder(
                    mName,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );

            case UNSUBSCRIBE_LINK :
                return new ListActionLinkPlaceholder(
                    mName,
                    ListActionLinkPlaceholder.Type.UNSUBSCRIBE,
                    mPlaceholderRequired,
                    mDescriptionKey,
                    mRequestForCustomizationPreview && mDisabledInPreview,
                    mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag()
                );


            default:
                // An Error rather than an exception, so callers that catch only checked exceptions
                // will not absorb it.
                throw new Error( "invalid placeholder requested" );
        }
    }

    public void setType(
        String aType
    ) {
        // Resolves the name immediately; an unknown value is not rejected here and surfaces only
        // later, in createPlaceholder.
        mType = Type.getByName( aType );
    }

    public void setDisabledInPreview(
        boolean aDisabledInPreview
    ) {
        mDisabledInPreview = aDisabledInPreview;
    }

}
