/*
 * Resolves a custom-value placeholder tag into the text stored under its key. The constructor cuts
 * the "{{maestro:" prefix and the "}}" suffix, parses the remaining attributes with the resolver
 * from the subclass, turns every parse failure into an AttributeValidationException, validates the
 * attributes, and lets the subclass pull out the key. getValue looks that key up in the
 * customization info provider when there is one, and otherwise in the list for the customization
 * id and then in the list container. defineReplacement sends the value back through the page block
 * resolver, so placeholders inside it are expanded too. getCustomValueFromTag chooses the V1 or V2
 * subclass by layout version.
 */
package com.mitevik.lui.hosted.subs.custom;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.AttributeParseUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.custom.v1.CustomValuePlaceholder;
import com.mitevik.lui.hosted.subs.model.AttributeParser;
import com.mitevik.lui.hosted.subs.model.AttributeResolverBase;
import com.mitevik.lui.hosted.subs.model.AttributeValidationContext;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;

import javax.servlet.http.HttpServletRequest;

public abstract class CustomValuePlaceholderBase extends PlaceholderBase {

    /**
     * Shared by the super constructor call and by the prefix-length calculation in the
     * constructor.
     */
    public static final String PLACEHOLDER_NAME = PageBlockContentResolverBase.InfoPlaceholder.CUSTOM_VALUE.getName();
    /**
     * Checked one character at a time with indexOf, so only underscore, ASCII letters and digits
     * pass.
     */
    public static final String VALID_KEY_CHARACTERS = "_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; //alphanumeric symbols and '_'

    /**
     * Final and assigned once, at the end of the constructor, by the subclass's getValueKey; the
     * lookup, display text, drop-in tag and equals all read it.
     */
    protected final String mValueKey;

    /**
     * Returns the position of the first character not in VALID_KEY_CHARACTERS, or -1 if every
     * character is valid. For example, "my-key" gives 2, and an empty key gives -1.
     */
    public static int indexOfFirstInvalidValueKeyChar(String key) {
        for (int i = 0; i < key.length(); ++i) {
            char c = key.charAt(i);

            if (VALID_KEY_CHARACTERS.indexOf(c) == -1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds a placeholder from raw tag text and resolves its value in one step; a missing key
     * yields an empty string rather than null.
     */
    public static String getCustomValueFromTag(
        String tag,
        @NotNull DefaultLayoutVersion version,
        boolean convertToText,
        CustomizationId id,
        ListContainer mListContainer,
        CustomizationInfoProvider infoProvider
    ) throws ZXUnableToReplacePlaceholderException, InternalServerException {
        CustomValuePlaceholderBase placeholder = null;

        try {
            // V1 selects the v1 class and every other version selects v2; constructor validation
            // errors are rethrown with the same error list as a
            // ZXUnableToReplacePlaceholderException.
            placeholder = version == DefaultLayoutVersion.V1
                ? new CustomValuePlaceholder(tag)
                : new com.mitevik.lui.hosted.subs.custom.v2.CustomValuePlaceholder(tag);
        } catch (AttributeValidationException e) {
            throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
        }

        return placeholder.getValue(infoProvider, id, mListContainer, convertToText);
    }


    /**
     * Rebuilds the drop-in form of the tag; for example, key abc gives the drop-in name followed
     * by key="abc".
     */
    public String getSysDropInTag() {
        return SysDropIn.CUSTOM_VALUE.mName + " key=\"" + mValueKey + "\"";
    }

    // Extracts the quoted value following "key=" and strips the surrounding quotes
    public static String parseValueKey(String tag) {
        // Takes the text after the first "key=" and before any second one; for example, key="abc"
        // splits into an empty string and "abc" with its quotes.
        String quotedKey = tag.split("key=")[1];
        // Drops the first and last characters, so "abc" with quotes becomes abc; this works only
        // when the quoted value is the last thing in the tag.
        return quotedKey.substring(1, quotedKey.length() - 1);
    }

    /**
     * Subclass-specific mapping from attribute names to attribute constants, used by the parser
     * below.
     */
    protected abstract AttributeResolverBase createAttributeResolver();

    protected CustomValuePlaceholderBase(String tag) throws AttributeValidationException {
        super(PLACEHOLDER_NAME, false, false, "hosted/customization.msg.customValuePlaceholderHelptext", false, null);

        // Assumes the tag starts with "{{maestro:" plus the name and ends with "}}"; for example,
        // {{maestro:NAME key="x"}} leaves key="x" after trimming.
        String attributeString = tag.substring(("{{maestro:" + PLACEHOLDER_NAME).length(), tag.length() - "}}".length()).trim();
        AttributeParser attributeParser = new AttributeParser(createAttributeResolver(), false);
        ParsedAttributesBase attributes = null;

        // Each of the five parse exceptions maps to its own validation error code and keeps the
        // attribute list and indexes, so callers handle one exception type.
        try {
            attributes = attributeParser.parseAttributes(attributeString);
        } catch (AttributeParseUtil.DuplicateAttributeException e) {
            throw new AttributeValidationException(AttributeValidationContext.DEFINE_REPLACEMENT, AttributeValidatorBase.DUPLICATE_ATTRIBUTE, PLACEHOLDER_NAME, e.mErrorDetails.mAttributeList, e.mErrorDetails.mStartIndex, e.mErrorDetails.mCurrentIndex);
        } catch (AttributeParseUtil.MissingValueException e) {
            throw new AttributeValidationException(AttributeValidationContext.DEFINE_REPLACEMENT, AttributeValidatorBase.VALUE_MISSING, PLACEHOLDER_NAME, e.mErrorDetails.mAttributeList, e.mErrorDetails.mStartIndex, e.mErrorDetails.mCurrentIndex);
        } catch (AttributeParseUtil.OpeningQuoteMissingException e) {
            throw new AttributeValidationException(AttributeValidationContext.DEFINE_REPLACEMENT, AttributeValidatorBase.OPENING_QUOTE_MISSING, PLACEHOLDER_NAME, e.mErrorDetails.mAttributeList, e.mErrorDetails.mStartIndex, e.mErrorDetails.mCurrentIndex);
        } catch (AttributeParseUtil.EqualsSignMissingException e) {
            throw new AttributeValidationException(AttributeValidationContext.DEFINE_REPLACEMENT, AttributeValidatorBase.EQUALS_SIGN_MISSING, PLACEHOLDER_NAME, e.mErrorDetails.mAttributeList, e.mErrorDetails.mStartIndex, e.mErrorDetails.mCurrentIndex);
        } catch (AttributeParseUtil.ClosingQuoteMissingException e) {
            throw new AttributeValidationException(AttributeValidationContext.DEFINE_REPLACEMENT, AttributeValidatorBase.CLOSING_QUOTE_MISSING, PLACEHOLDER_NAME, e.mErrorDetails.mAttributeList, e.mErrorDetails.mStartIndex, e.mErrorDetails.mCurrentIndex);
        }

        // Validation runs before the key is read, so getValueKey only sees attributes that passed
        // validation.
        AttributeValidatorBase attributeValidator = createAttributeValidator();

        attributeValidator.validate(attributes, AttributeValidationContext.DEFINE_REPLACEMENT, LUIMain.getDefaultBundle());
        mValueKey = getValueKey(attributes);
    }

    @Override
    public String getNameForDisplay() {
        // Same shape as getSysDropInTag, but it uses the placeholder's own name.
        return getmName() + " key=\"" + mValueKey + "\"";
    }

    protected abstract String getValueKey(ParsedAttributesBase attributes);


    @Override
    public boolean equals(Object obj) {
        // The cast is only reached when super.equals returned true; two placeholders with
        // different keys are unequal.
        return super.equals(obj)
                && Util.areObjectsEqual(((CustomValuePlaceholderBase) obj).mValueKey, mValueKey);
    }

    @Override
    protected BlockContentBase defineReplacement(ParsedAttributesBase attributes, PageBlockContentResolverBase pageBlockContentResolver, PlaceholderBase parentPlaceholder, String nestedText, boolean convertToText, PlaceholderContainerTag parentPlaceholderTag,
                                                 ListContainer listContainer, CustomizationInfoProvider infoProvider, HttpServletRequest request, boolean isDraft, CustomizationId customId)
            throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException, DropInElementCache.DropInReplacementException {

        // getValue already turns a missing value into an empty string.
        String replacement = getValue(infoProvider, customId, listContainer, convertToText);

        if (replacement == null || replacement.isEmpty()) {
            // An empty value skips the resolver and returns whatever empty content the subclass
            // defines.
            return getEmptyContent();
        }

        // When there is no parent, this placeholder becomes the parent of any placeholders nested
        // in the value.
        return pageBlockContentResolver.doReplacements(replacement, listContainer, convertToText, parentPlaceholder == null ? this : parentPlaceholder, infoProvider, customId, parentPlaceholderTag, request, false, isDraft);

    }

    protected abstract BlockContentBase getEmptyContent();

    /**
     * An info provider, when given, is the only source, even if it returns empty. Without one, the
     * list for customId is tried first, and the container is used when that gives null or empty.
     * For example, if the list holds "" and the container holds "x", the result is "x". In that
     * branch listContainer is dereferenced, so it must not be null.
     */
    public String getValue(CustomizationInfoProvider infoProvider, CustomizationId customId, ListContainer listContainer, boolean convertToText) throws InternalServerException {
        String value = null;
        if (infoProvider != null) {
            value = infoProvider.getCustomPlaceholderValue(mValueKey);
        } else {
            if (customId != null) {
                // The list may not exist for this id; in that case value stays null and the
                // container is asked.
                HostedListBase list = listContainer.getList(customId);

                if (list != null) {
                    value = list.getCustomPlaceholderValue(mValueKey);
                }
            }

            if (value == null || value.isEmpty()) {
                value = listContainer.getCustomPlaceholderValue(mValueKey);
            }
        }

        // Callers never see null from this method before conversion.
        if (value == null) {
            value = "";
        }

        if (convertToText) {
            value = ContentTransformationUtil.convertHTMLToText(value, false, false, false);
        }

        return value;
    }
}
