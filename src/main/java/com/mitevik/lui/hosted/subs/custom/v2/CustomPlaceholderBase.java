/*
 * Shared base for custom placeholders: it forwards either constructor shape to PlaceholderBase and
 * gives subclasses a default attribute validator built from the placeholder name.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

public abstract class CustomPlaceholderBase extends PlaceholderBase {

    /**
     * Also passes whether the placeholder may be top level. Note the argument order differs from
     * the other constructor, with the draft flag before the description key.
     */
    protected CustomPlaceholderBase(String pPlaceholderName, boolean pPlaceholderHasClosingCounterpart,
                                    boolean pPlaceholderRequired, boolean pDraftBlockContentResolverNeeded,
                                    String pDescriptionKey, boolean pAllowTopLevelPlaceholder, BlockTagBase pBlockTag) {
        super(pPlaceholderName, pPlaceholderHasClosingCounterpart, pPlaceholderRequired, pDraftBlockContentResolverNeeded,
              pDescriptionKey, pAllowTopLevelPlaceholder, pBlockTag);
    }

    protected CustomPlaceholderBase(String pPlaceholderName, boolean pPlaceholderHasClosingCounterpart,
                                    boolean pPlaceholderRequired, String pDescriptionKey,
                                    boolean pDraftBlockContentResolverNeeded, BlockTagBase pBlockTag) {
        super(pPlaceholderName, pPlaceholderHasClosingCounterpart, pPlaceholderRequired, pDescriptionKey,
              pDraftBlockContentResolverNeeded, pBlockTag);
    }

    @Override
    protected AttributeValidatorBase createAttributeValidator() {
        // Default validator built from the name alone; subclasses that accept attributes, such as
        // the submit button, override this with an allowed attribute set.
        return new SimpleAttributeListValidator(mName);
    }

}
