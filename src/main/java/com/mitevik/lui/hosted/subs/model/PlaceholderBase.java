/*
 * Abstract placeholder definition: holds a name, body and required flags, a description key and a
 * block tag, plus an attribute validator built by the subclass during construction. The public
 * defineReplacement turns raw attribute text into parsed attributes with that validator, checks
 * them only in publish mode, and hands the result to the subclass's abstract overload. Any
 * AttributeValidationException raised along that path reaches the caller as a
 * ZXUnableToReplacePlaceholderException. Two placeholders are equal only when they have the same
 * runtime class and the same name.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Represents a placeholder.
 */
public abstract class PlaceholderBase {
	
	// properties

	protected String mName;
	/**
	 * Whether the placeholder may have a body; the shorter constructor also makes the body
	 * required whenever this is true.
	 */
	protected boolean mBodySupported;
	protected boolean mBodyRequired;
	protected boolean mPlaceholderRequired;
	protected String mDescriptionKey;
	protected PlaceholderBase mParent;
	protected AttributeValidatorBase mAttributeValidator;
	protected boolean mDraftBlockContentResolverNeeded;
	protected BlockTagBase mBlockTag;


	

	// operations

	protected PlaceholderBase(String name, boolean bodySupported, boolean placeholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded,
					BlockTagBase blockTag) {
		// body required whenever it is supported
		this(name, bodySupported, bodySupported, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}
	
	/**
	 * Full constructor; the shorter one passes bodySupported twice, so there bodyRequired always
	 * equals bodySupported.
	 */
	protected PlaceholderBase(String name, boolean bodySupported, boolean bodyRequired, boolean placeholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded,
					BlockTagBase blockTag) {
		mName = name;
		mBodySupported = bodySupported;
		mBodyRequired = bodyRequired;
		mPlaceholderRequired = placeholderRequired;
		mDescriptionKey = descriptionKey;
		// createAttributeValidator runs before mDraftBlockContentResolverNeeded and mBlockTag are
		// assigned and before any subclass field initializers, so an implementation sees those
		// fields as false or null.
		mAttributeValidator = createAttributeValidator();
		mDraftBlockContentResolverNeeded = draftBlockContentResolverNeeded;
		mBlockTag = blockTag;
	}
	
	/**
	 * Called once from the constructor; the returned validator is kept for parsing and validating
	 * in defineReplacement.
	 */
	protected abstract AttributeValidatorBase createAttributeValidator();
	
	@Override
	public boolean equals(Object obj) {
		// Comparing getClass() rather than using instanceof means two different subclasses with
		// the same name are never equal; a null name on both sides is left to
		// Util.areObjectsEqual.
		return obj != null && obj.getClass() == this.getClass() && Util.areObjectsEqual(((PlaceholderBase)obj).mName, mName);
	}
	
	// needs to be implemented by all deriving classes
	protected abstract BlockContentBase defineReplacement(
			ParsedAttributesBase attributesForDefinedPlaceholders,
			PageBlockContentResolverBase blockContentResolver, PlaceholderBase parentPlaceholderThatThisBlockShouldBeNestedIn, String replaceWith, boolean replaceWithExplicitelyAssigned, PlaceholderContainerTag tag, ListContainer listContainer, CustomizationInfoProvider layoutProvider, HttpServletRequest request, boolean publishMode, CustomizationId id) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException, DropInElementCache.DropInReplacementException;
	
	/**
	 * Entry point for callers: parses attributeText, validates in publish mode, then delegates to
	 * the abstract overload with the parsed attributes.
	 */
	public BlockContentBase defineReplacement(
			String attributeText, 
			String replaceWith, boolean replaceWithExplicitelyAssigned, PageBlockContentResolverBase blockContentResolver, 
			@NotNull PlaceholderBase parentPlaceholderThatThisBlockShouldBeNestedIn, PlaceholderContainerTag tag, 
			ListContainer listContainer, CustomizationInfoProvider layoutProvider, 
			HttpServletRequest request, boolean publishMode, CustomizationId id) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, DropInElementCache.DropInReplacementException {
		try {
			ParsedAttributesBase attributesForDefinedPlaceholders = 
				mAttributeValidator.parsePlaceholderTagAttributes(mName, attributeText, !publishMode);
			// Full validation happens only when publishing, using the resource bundle of the
			// request's session; request must therefore be non-null in publish mode.
			if(publishMode) {
				mAttributeValidator.validate(attributesForDefinedPlaceholders, AttributeValidationContext.DEFINE_REPLACEMENT, LUIMain.getBundle(request.getSession()));
			}
			return defineReplacement(attributesForDefinedPlaceholders, blockContentResolver, parentPlaceholderThatThisBlockShouldBeNestedIn, replaceWith, replaceWithExplicitelyAssigned, tag, listContainer, layoutProvider, request, publishMode, id);
		} catch (AttributeValidationException e) {
			// The try also covers the delegate call, so an AttributeValidationException thrown by
			// a subclass is wrapped the same way, carrying its validation errors.
			throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
		}
	}

	/**
	 * Get the parent placeholder.
	 */
	public PlaceholderBase getmParent() {
		return mParent;
	}

	public String getmName() {
		return mName;
	}
	
	/**
	 * Defaults to the raw name; subclasses can override to show something else.
	 */
	public String getNameForDisplay() {
		return getmName();
	}

	public boolean isBodySupported() {
		return mBodySupported;
	}

	public boolean isBodyRequired() {
		return mBodyRequired;
	}

	public boolean isPlaceholderRequired() {
		return mPlaceholderRequired;
	}

	public String getmDescriptionKey() {
		return mDescriptionKey;
	}
}
